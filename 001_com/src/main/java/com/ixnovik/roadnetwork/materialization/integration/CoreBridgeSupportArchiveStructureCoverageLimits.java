/*
 * Carries three caller-chosen budgets for the coverage closure, each checked against a fixed hard
 * ceiling, and hashes them with the budget version into a root that can be recorded next to a
 * result.
 */
package com.ixnovik.roadnetwork.materialization.integration;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

/** Bounded budgets for archive support-coverage closure. */
public record CoreBridgeSupportArchiveStructureCoverageLimits(
        int maxCoverageIndexesCopied,
        int maxBridgeSupportBindings,
        long maxWorkUnits) {
    public static final int BUDGET_VERSION = 1;
    public static final int HARD_MAX_COVERAGE_INDEXES = 262144;
    public static final int HARD_MAX_BRIDGE_SUPPORT_BINDINGS = 16777216;
    /**
     * Derived from the compiler's work formula at the index ceiling rather than written as a
     * literal, so it follows any change to requiredWorkUnits.
     */
    public static final long HARD_MAX_WORK_UNITS =
            CoreBridgeSupportArchiveStructureCoverageCompiler.requiredWorkUnits(
                    HARD_MAX_COVERAGE_INDEXES);

    public CoreBridgeSupportArchiveStructureCoverageLimits {
        require(maxCoverageIndexesCopied, HARD_MAX_COVERAGE_INDEXES, "maxCoverageIndexesCopied");
        require(maxBridgeSupportBindings, HARD_MAX_BRIDGE_SUPPORT_BINDINGS,
                "maxBridgeSupportBindings");
        // Zero is accepted for all three budgets; only negatives and values above their ceiling
        // are rejected.
        if (maxWorkUnits < 0 || maxWorkUnits > HARD_MAX_WORK_UNITS) {
            throw new IllegalArgumentException("invalid maxWorkUnits");
        }
    }

    public static CoreBridgeSupportArchiveStructureCoverageLimits defaults() {
        return new CoreBridgeSupportArchiveStructureCoverageLimits(
                HARD_MAX_COVERAGE_INDEXES, HARD_MAX_BRIDGE_SUPPORT_BINDINGS,
                HARD_MAX_WORK_UNITS);
    }

    public String rootSha256() {
        // BUDGET_VERSION is cast so it goes through the long overload of put, as maxWorkUnits
        // does, while the two int budgets use the int overload.
        return new CanonicalSha256(
                "dtc-road-network:core-bridge-support-archive-structure-coverage-limits:v1")
                .put((long) BUDGET_VERSION).put(maxCoverageIndexesCopied)
                .put(maxBridgeSupportBindings).put(maxWorkUnits).finish();
    }

    private static void require(int value, int upper, String field) {
        if (value < 0 || value > upper) throw new IllegalArgumentException("invalid " + field);
    }
}
