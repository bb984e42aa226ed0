/*
 * Holds per-run cost bounds for junction planning, each checked against a fixed hard ceiling, and
 * hashes the chosen bounds into a fingerprint.
 */
package com.ixnovik.roadnetwork.junction;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

/** Upper bounds on junction planning and verification cost. */
public record JunctionPlanningLimits(int maxEncounters, int maxLegs, int maxWrites, int maxChunks,
                                     int maxProtectedVolumes, long maxProtectionChecks) {
    public static final int BUDGET_VERSION = 1;
    public static final int HARD_MAX_ENCOUNTERS = 4096, HARD_MAX_LEGS = 16384, HARD_MAX_WRITES = 262144;
    public static final int HARD_MAX_CHUNKS = 65536, HARD_MAX_PROTECTED_VOLUMES = 16384;
    public static final long HARD_MAX_PROTECTION_CHECKS = 4194304L;

    public JunctionPlanningLimits {
        // Encounters, legs, writes and chunks must be at least 1, while protected volumes and
        // protection checks may be 0; none may exceed its HARD_MAX constant.
        if (maxEncounters <= 0 || maxEncounters > HARD_MAX_ENCOUNTERS || maxLegs <= 0 || maxLegs > HARD_MAX_LEGS
                || maxWrites <= 0 || maxWrites > HARD_MAX_WRITES || maxChunks <= 0 || maxChunks > HARD_MAX_CHUNKS
                || maxProtectedVolumes < 0 || maxProtectedVolumes > HARD_MAX_PROTECTED_VOLUMES
                || maxProtectionChecks < 0 || maxProtectionChecks > HARD_MAX_PROTECTION_CHECKS)
            throw new IllegalArgumentException("invalid junction planning limits");
    }
    /**
     * Every default equals its hard maximum, so these are the loosest bounds the constructor
     * accepts.
     */
    public static JunctionPlanningLimits defaults() { return new JunctionPlanningLimits(4096, 16384, 262144, 65536, 16384, 4194304L); }
    public String rootSha256() {
        // The version goes in first as a long, then the fields in declaration order; reordering
        // them or changing the domain string changes the hash.
        return new CanonicalSha256("dtc-road-network:junction-budgets:v1").put((long) BUDGET_VERSION).put(maxEncounters)
                .put(maxLegs).put(maxWrites).put(maxChunks).put(maxProtectedVolumes).put(maxProtectionChecks).finish();
    }
}
