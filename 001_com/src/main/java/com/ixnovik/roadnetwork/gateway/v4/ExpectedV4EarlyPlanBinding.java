/*
 * Checks the identity that a Cities snapshot is compared against: seed, a lowercase resource-ID
 * dimension, a SHA-256 provider root, a positive plan version, and three clearances. The compact
 * constructor forces each clearance to equal the pinned value and the three to equal each other.
 */
package com.ixnovik.roadnetwork.gateway.v4;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;

/**
 * Independently pinned identity that must match the complete mandatory Cities snapshot.
 */
public record ExpectedV4EarlyPlanBinding(
        long worldSeed,
        String dimensionId,
        String providerRootSha256,
        int providerPlanVersion,
        int requiredHydrologyClearanceBlocks,
        int requiredReliefClearanceBlocks,
        int requiredOpenBreakClearanceBlocks) {

    /**
     * Every clearance field must equal this value, so a binding with 1 for hydrology throws from
     * requirePinned.
     */
    public static final int REQUIRED_ENVIRONMENT_CLEARANCE_BLOCKS = 0;

    public ExpectedV4EarlyPlanBinding {
        String canonicalDimensionId = requireIdentifier(dimensionId, "dimensionId");
        if (!CanonicalSha256.isSha256(providerRootSha256)) {
            throw new IllegalArgumentException("providerRootSha256 is not canonical SHA-256");
        }
        if (providerPlanVersion <= 0) {
            throw new IllegalArgumentException("providerPlanVersion must be positive");
        }
        requirePinned(requiredHydrologyClearanceBlocks, "hydrology");
        requirePinned(requiredReliefClearanceBlocks, "relief");
        requirePinned(requiredOpenBreakClearanceBlocks, "open-break");
        if (requiredHydrologyClearanceBlocks != requiredReliefClearanceBlocks
                || requiredHydrologyClearanceBlocks != requiredOpenBreakClearanceBlocks) {
            throw new IllegalArgumentException(
                    "V4 water, relief and open-break clearances must be identical");
        }
        dimensionId = canonicalDimensionId;
    }

    /**
     * Throws with the clearance name in the message, for example "relief clearance must be exactly
     * 0".
     */
    private static void requirePinned(int clearanceBlocks, String clearanceName) {
        if (clearanceBlocks != REQUIRED_ENVIRONMENT_CLEARANCE_BLOCKS) {
            throw new IllegalArgumentException(clearanceName + " clearance must be exactly "
                    + REQUIRED_ENVIRONMENT_CLEARANCE_BLOCKS);
        }
    }

    private static String requireIdentifier(String value, String name) {
        Objects.requireNonNull(value, name);
        // Accepts a lowercase namespace:path of at most 256 characters; "minecraft:overworld"
        // passes, while "Overworld" fails because it has no colon and uses uppercase.
        if (value.length() > 256 || !value.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
            throw new IllegalArgumentException(name + " is not a canonical resource ID");
        }
        return value;
    }
}
