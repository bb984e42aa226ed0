/*
 * Holds the five work budgets for coverage-set compilation: core chunks, coverage indexes, total
 * claims, source-coverage work units and compilation work units. The constructor keeps each budget
 * between zero and its hard maximum. defaults() returns every hard maximum. rootSha256 hashes
 * BUDGET_VERSION together with the five values, so any budget change gives a different limits
 * root.
 */
package com.ixnovik.roadnetwork.materialization.core.coverage;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

/**
 * Explicit work budgets for CORE-write coverage set compilation.
 */
public record CorePreparedChunkWriteCoverageSetLimits(
        int maxCoreChunksExamined,
        int maxCoverageIndexesCopied,
        int maxTotalClaimsExamined,
        long maxSourceCoverageWorkUnits,
        long maxCompilationWorkUnits) {
    /**
     * Version of the budget model, hashed into the limits root.
     */
    public static final int BUDGET_VERSION = 1;

    /**
     * Upper bound for the number of CORE chunks examined.
     */
    public static final int HARD_MAX_CORE_CHUNKS = 262_144;

    /**
     * Upper bound for the number of coverage indexes copied.
     */
    public static final int HARD_MAX_COVERAGE_INDEXES =
            HARD_MAX_CORE_CHUNKS;

    /**
     * Upper bound for the total number of claims examined.
     */
    public static final int HARD_MAX_TOTAL_CLAIMS = 32_000_000;

    /**
     * Upper bound for source-coverage work units.
     */
    public static final long HARD_MAX_SOURCE_COVERAGE_WORK_UNITS =
            Math.multiplyExact(2L, HARD_MAX_TOTAL_CLAIMS);

    /**
     * Upper bound for compilation work units.
     */
    public static final long HARD_MAX_COMPILATION_WORK_UNITS = 16_777_216L;

    /**
     * Zero is accepted for every budget, and each upper bound is inclusive. For example,
     * maxTotalClaimsExamined of 32,000,000 passes and 32,000,001 throws.
     * maxSourceCoverageWorkUnits may reach 64,000,000, which is twice the claim maximum.
     */
    public CorePreparedChunkWriteCoverageSetLimits {
        require(maxCoreChunksExamined, HARD_MAX_CORE_CHUNKS,
                "maxCoreChunksExamined");
        require(maxCoverageIndexesCopied, HARD_MAX_COVERAGE_INDEXES,
                "maxCoverageIndexesCopied");
        require(maxTotalClaimsExamined, HARD_MAX_TOTAL_CLAIMS,
                "maxTotalClaimsExamined");
        require(maxSourceCoverageWorkUnits,
                HARD_MAX_SOURCE_COVERAGE_WORK_UNITS,
                "maxSourceCoverageWorkUnits");
        require(maxCompilationWorkUnits,
                HARD_MAX_COMPILATION_WORK_UNITS,
                "maxCompilationWorkUnits");
    }

    /**
     * Passes each hard maximum as its own budget, so the result always passes the constructor's
     * range checks.
     */
    public static CorePreparedChunkWriteCoverageSetLimits defaults() {
        return new CorePreparedChunkWriteCoverageSetLimits(
                HARD_MAX_CORE_CHUNKS,
                HARD_MAX_COVERAGE_INDEXES,
                HARD_MAX_TOTAL_CLAIMS,
                HARD_MAX_SOURCE_COVERAGE_WORK_UNITS,
                HARD_MAX_COMPILATION_WORK_UNITS);
    }

    /**
     * The BUDGET_VERSION cast selects the long overload of put. The three int budgets go through
     * the int overload and the two work-unit budgets through the long one. Changing a field's type
     * or the put order changes the root.
     */
    public String rootSha256() {
        return new CanonicalSha256(
                "dtc-road-network:core-prepared-chunk-write-coverage-set-limits:v1")
                .put((long) BUDGET_VERSION)
                .put(maxCoreChunksExamined)
                .put(maxCoverageIndexesCopied)
                .put(maxTotalClaimsExamined)
                .put(maxSourceCoverageWorkUnits)
                .put(maxCompilationWorkUnits)
                .finish();
    }

    /**
     * Int overload used for the three count budgets; a negative value or one above maximum throws
     * "invalid " plus the label.
     */
    private static void require(
            int value,
            int maximum,
            String label) {
        if (value < 0 || value > maximum) {
            throw new IllegalArgumentException("invalid " + label);
        }
    }

    /**
     * Long overload for the two work-unit budgets, with the same inclusive range rule as the int
     * version.
     */
    private static void require(
            long value,
            long maximum,
            String label) {
        if (value < 0 || value > maximum) {
            throw new IllegalArgumentException("invalid " + label);
        }
    }
}
