/*
 * Holds the ceilings used when a version 2 sign plan is replayed. The compact constructor bounds
 * each value between 1 and its hard cap and requires each per-item ceiling to be no larger than
 * its aggregate. rootSha256 condenses the values into a digest tagged with the budget version.
 * defaults() takes its values from the planning defaults, except for the work-unit ceiling.
 */
package com.ixnovik.roadnetwork.signage.junction;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

/** Replay ceiling for a v2 topology-bound sign plan. */
public record TopologyBoundSignReplayLimits(int maxNamedDestinations, int maxSigns,
                                            int maxTargetsPerSign, int maxTotalTargets,
                                            int maxPathArcsPerTarget, long maxTotalPathArcs,
                                            long maxWorkUnits) {
    /**
     * Appears both in the hash label and as the first hashed value, so changing it changes every
     * replay-limits root.
     */
    public static final int BUDGET_VERSION = 1;
    public static final int HARD_MAX_NAMED_DESTINATIONS = 16_384;
    public static final int HARD_MAX_SIGNS = 4096;
    public static final int HARD_MAX_TARGETS_PER_SIGN = 8;
    public static final int HARD_MAX_TOTAL_TARGETS = 16_384;
    public static final int HARD_MAX_PATH_ARCS_PER_TARGET = 2048;
    public static final long HARD_MAX_TOTAL_PATH_ARCS = 16_777_216L;
    public static final long HARD_MAX_WORK_UNITS = 67_108_864L;

    public TopologyBoundSignReplayLimits {
        require(maxNamedDestinations, HARD_MAX_NAMED_DESTINATIONS, "maxNamedDestinations");
        require(maxSigns, HARD_MAX_SIGNS, "maxSigns");
        require(maxTargetsPerSign, HARD_MAX_TARGETS_PER_SIGN, "maxTargetsPerSign");
        require(maxTotalTargets, HARD_MAX_TOTAL_TARGETS, "maxTotalTargets");
        require(maxPathArcsPerTarget, HARD_MAX_PATH_ARCS_PER_TARGET, "maxPathArcsPerTarget");
        // A long argument selects the long overload of require, so the cap comparison is not
        // narrowed to int.
        require(maxTotalPathArcs, HARD_MAX_TOTAL_PATH_ARCS, "maxTotalPathArcs");
        require(maxWorkUnits, HARD_MAX_WORK_UNITS, "maxWorkUnits");
        // For example, maxPathArcsPerTarget 2048 with maxTotalPathArcs 1000 throws, because one
        // target alone would exceed the total.
        if (maxTargetsPerSign > maxTotalTargets || maxPathArcsPerTarget > maxTotalPathArcs) {
            throw new IllegalArgumentException("per-sign replay limit exceeds aggregate limit");
        }
    }

    /**
     * Planning maxSites becomes maxSigns and maxTargetsPerSite becomes maxTargetsPerSign. If any
     * planning default exceeds a cap here, the constructor throws.
     */
    public static TopologyBoundSignReplayLimits defaults() {
        var planning = JunctionSignPlanningLimits.defaults();
        return new TopologyBoundSignReplayLimits(planning.maxNamedDestinations(),
                planning.maxSites(), planning.maxTargetsPerSite(), planning.maxTotalTargets(),
                planning.maxPathArcsPerTarget(), planning.maxTotalPathArcs(),
                HARD_MAX_WORK_UNITS);
    }

    /**
     * Recomputed on every call. The fields go in a fixed order after the version, so both the
     * order and the version affect the digest.
     */
    public String rootSha256() {
        return new CanonicalSha256("dtc-road-network:topology-bound-sign-replay-limits:v"
                + BUDGET_VERSION)
                .put((long) BUDGET_VERSION).put(maxNamedDestinations).put(maxSigns)
                .put(maxTargetsPerSign).put(maxTotalTargets).put(maxPathArcsPerTarget)
                .put(maxTotalPathArcs).put(maxWorkUnits).finish();
    }

    /**
     * Both overloads accept values from 1 up to max inclusive; zero and negative values are
     * rejected.
     */
    private static void require(int value, int max, String name) {
        if (value <= 0 || value > max) throw new IllegalArgumentException("invalid " + name);
    }

    private static void require(long value, long max, String name) {
        if (value <= 0 || value > max) throw new IllegalArgumentException("invalid " + name);
    }
}
