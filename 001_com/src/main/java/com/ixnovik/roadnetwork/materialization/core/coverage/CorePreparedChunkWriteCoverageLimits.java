/*
 * Holds the per-check budgets for Core/prepared chunk write coverage, each bounded by a hard
 * maximum. It hashes them into a limits root that receipts carry and that the index data compares
 * against.
 */
package com.ixnovik.roadnetwork.materialization.core.coverage;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

public record CorePreparedChunkWriteCoverageLimits(int maxCoreClaimsExamined,
                                                   int maxPreparedWritesExamined,
                                                   long maxWorkUnits) {
    public static final int BUDGET_VERSION = 1;
    public static final int HARD_MAX_CORE_CLAIMS = 262_144;
    public static final int HARD_MAX_PREPARED_WRITES = 262_144;
    /**
     * This is 524,288: one unit per core claim plus one per prepared write at the hard maxima. The
     * cast makes the addition a long one.
     */
    public static final long HARD_MAX_WORK_UNITS = HARD_MAX_CORE_CLAIMS + (long) HARD_MAX_PREPARED_WRITES;

    /**
     * Zero is accepted for every budget; negative values and values above the hard maximum throw.
     */
    public CorePreparedChunkWriteCoverageLimits {
        require(maxCoreClaimsExamined, HARD_MAX_CORE_CLAIMS, "maxCoreClaimsExamined");
        require(maxPreparedWritesExamined, HARD_MAX_PREPARED_WRITES, "maxPreparedWritesExamined");
        if (maxWorkUnits < 0L || maxWorkUnits > HARD_MAX_WORK_UNITS) {
            throw new IllegalArgumentException("invalid maxWorkUnits");
        }
    }

    public static CorePreparedChunkWriteCoverageLimits defaults() {
        return new CorePreparedChunkWriteCoverageLimits(
                HARD_MAX_CORE_CLAIMS, HARD_MAX_PREPARED_WRITES, HARD_MAX_WORK_UNITS);
    }

    /**
     * Recomputed on each call. BUDGET_VERSION is hashed first, so bumping it changes the root even
     * for identical budgets.
     */
    public String rootSha256() {
        return new CanonicalSha256(
                "dtc-road-network:core-prepared-chunk-write-coverage-limits:v1")
                .put((long) BUDGET_VERSION).put(maxCoreClaimsExamined)
                .put(maxPreparedWritesExamined).put(maxWorkUnits)
                .finish();
    }

    private static void require(int value, int max, String name) {
        if (value < 0 || value > max) throw new IllegalArgumentException("invalid " + name);
    }
}
