/*
 * Bounds the sizes and total work a bridge support verification may accept, checks each bound
 * against a hard ceiling, and hashes the chosen values so receipts can record which limits
 * applied.
 */
package com.ixnovik.roadnetwork.structure.physical.support;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

/** Ceilings and abstract-work budget for bridge support verification. */
public record BridgeSupportVerificationLimits(
    int maxObservations,
    int maxProfiles,
    int maxChunks,
    long maxWork
) {
    public static final int BUDGET_VERSION = 1;
    public static final int HARD_MAX_OBSERVATIONS = 16_777_216;
    public static final int HARD_MAX_PROFILES = 1_048_576;
    public static final int HARD_MAX_CHUNKS = 262_144;
    public static final long HARD_MAX_WORK = 64L * 1_048_576L;

    /**
     * Counts may be zero, which rejects any demand with more than zero of that item, but maxWork
     * must be at least 1; any value above its hard ceiling throws IllegalArgumentException.
     */
    public BridgeSupportVerificationLimits(
        int maxObservations,
        int maxProfiles,
        int maxChunks,
        long maxWork
    ) {
        require(maxObservations, HARD_MAX_OBSERVATIONS, "maxObservations");
        require(maxProfiles, HARD_MAX_PROFILES, "maxProfiles");
        require(maxChunks, HARD_MAX_CHUNKS, "maxChunks");
        if (maxWork < 1 || maxWork > HARD_MAX_WORK) throw new IllegalArgumentException("invalid maxWork");
        this.maxObservations = maxObservations;
        this.maxProfiles = maxProfiles;
        this.maxChunks = maxChunks;
        this.maxWork = maxWork;
    }

    /**
     * With these defaults, a demand at all three ceilings needs 2*16,777,216 + 1,048,576 + 262,144
     * = 34,865,152 work units, below the 67,108,864 work ceiling.
     */
    public static BridgeSupportVerificationLimits defaults() {
        return new BridgeSupportVerificationLimits(
            HARD_MAX_OBSERVATIONS,
            HARD_MAX_PROFILES,
            HARD_MAX_CHUNKS,
            HARD_MAX_WORK
        );
    }

    /**
     * The budget version is hashed ahead of the four values, so changing it changes the root even
     * for identical limits.
     */
    public String rootSha256() {
        return new CanonicalSha256("dtc-road-network:bridge-support-verification-limits:v1")
            .put((long) BUDGET_VERSION)
            .put(maxObservations)
            .put(maxProfiles)
            .put(maxChunks)
            .put(maxWork)
            .finish();
    }

    private static void require(int value, int hardMaximum, String name) {
        if (value < 0 || value > hardMaximum) throw new IllegalArgumentException("invalid " + name);
    }
}
