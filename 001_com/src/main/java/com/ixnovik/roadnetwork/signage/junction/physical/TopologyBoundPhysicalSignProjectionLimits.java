/*
 * Checks the three projection limits (signs, targets and work units) on construction and provides
 * default values. rootSha256 hashes the budget version and the three limits, in that order, into a
 * SHA-256 root for the limits in force.
 */
package com.ixnovik.roadnetwork.signage.junction.physical;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

/** Deterministic resource bounds for the logical-to-geometry projection. */
public record TopologyBoundPhysicalSignProjectionLimits(
        int maxSigns,
        int maxTargets,
        long maxWorkUnits) {
    public static final int BUDGET_VERSION = 1;
    public static final int HARD_MAX_SIGNS = 4_096;
    public static final int HARD_MAX_TARGETS = 16_384;
    public static final long HARD_MAX_WORK_UNITS = 20_480L;

    public TopologyBoundPhysicalSignProjectionLimits {
        // Each limit must be above zero and at most its hard cap; for example, maxSigns of 5000
        // exceeds 4096 and throws.
        if (maxSigns <= 0 || maxSigns > HARD_MAX_SIGNS
                || maxTargets <= 0 || maxTargets > HARD_MAX_TARGETS
                || maxWorkUnits <= 0L || maxWorkUnits > HARD_MAX_WORK_UNITS) {
            throw new IllegalArgumentException(
                    "invalid topology-bound physical-sign projection limits");
        }
    }

    public static TopologyBoundPhysicalSignProjectionLimits defaults() {
        // Each default is under its cap: 1024 ≤ 4096, 3072 ≤ 16384, and 4096 ≤ 20480.
        return new TopologyBoundPhysicalSignProjectionLimits(1_024, 3_072, 4_096L);
    }

    public String rootSha256() {
        // The version is cast to long, so it is put as a long, the same as maxWorkUnits.
        return new CanonicalSha256(
                "dtc-road-network:topology-bound-physical-sign-projection-limits:v1")
                .put((long) BUDGET_VERSION)
                .put(maxSigns)
                .put(maxTargets)
                .put(maxWorkUnits)
                .finish();
    }
}
