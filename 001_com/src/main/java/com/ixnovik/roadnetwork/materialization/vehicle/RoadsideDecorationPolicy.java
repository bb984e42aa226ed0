/*
 * Immutable, range-checked spacing rules for roadside decorations: the constructor rejects
 * out-of-range values, defaults() supplies a valid set, minimumSpacing picks the spacing for a
 * kind, and rootSha256 digests every field in a fixed order.
 */
package com.ixnovik.roadnetwork.materialization.vehicle;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

/** Versioned deterministic per-kind spacing policy. */
public record RoadsideDecorationPolicy(int schemaVersion, int endpointClearanceStations,
        int turnClearanceStations, int emptyShoulderGapBlocks, int maximumLateralOffsetBlocks,
        int minimumLitterSpacingStations, int minimumBinSpacingStations,
        int minimumContainerSpacingStations, int minimumWreckSpacingStations,
        int maximumDecorationsPerChunk) {
    public static final int CURRENT_SCHEMA_VERSION = 1;

    public RoadsideDecorationPolicy {
        // All bounds are inclusive; turn clearance and shoulder gap may be zero, while every other
        // field must be at least 1.
        if (schemaVersion != CURRENT_SCHEMA_VERSION || endpointClearanceStations < 1
                || endpointClearanceStations > 128 || turnClearanceStations < 0
                || turnClearanceStations > 64 || emptyShoulderGapBlocks < 0
                || emptyShoulderGapBlocks > 16 || maximumLateralOffsetBlocks < 1
                || maximumLateralOffsetBlocks > 128 || minimumLitterSpacingStations < 1
                || minimumLitterSpacingStations > 1024 || minimumBinSpacingStations < 1
                || minimumBinSpacingStations > 2048 || minimumContainerSpacingStations < 1
                || minimumContainerSpacingStations > 4096 || minimumWreckSpacingStations < 1
                || minimumWreckSpacingStations > 8192 || maximumDecorationsPerChunk < 1
                || maximumDecorationsPerChunk > 64) {
            throw new IllegalArgumentException("invalid roadside decoration policy");
        }
    }

    public static RoadsideDecorationPolicy defaults() {
        // Values follow component order: clearances 8 and 2, gap 1, offset 16, spacings 12, 32,
        // 96, 128, and 4 per chunk.
        return new RoadsideDecorationPolicy(CURRENT_SCHEMA_VERSION, 8, 2, 1, 16, 12, 32, 96, 128, 4);
    }

    public int minimumSpacing(RoadsideDecorationKind kind) {
        // With no default branch, a new kind without a case here fails compilation; a null kind
        // throws NullPointerException.
        return switch (kind) {
            case LITTER -> minimumLitterSpacingStations;
            case GARBAGE_BIN -> minimumBinSpacingStations;
            case CARGO_CONTAINER -> minimumContainerSpacingStations;
            case VEHICLE_WRECK -> minimumWreckSpacingStations;
        };
    }

    public String rootSha256() {
        // Any change to the domain string or the put order yields a different digest for the same
        // policy.
        return new CanonicalSha256("dtc-road-network:roadside-decoration-policy:v1")
                .put(schemaVersion).put(endpointClearanceStations).put(turnClearanceStations)
                .put(emptyShoulderGapBlocks).put(maximumLateralOffsetBlocks)
                .put(minimumLitterSpacingStations).put(minimumBinSpacingStations)
                .put(minimumContainerSpacingStations).put(minimumWreckSpacingStations)
                .put(maximumDecorationsPerChunk).finish();
    }
}
