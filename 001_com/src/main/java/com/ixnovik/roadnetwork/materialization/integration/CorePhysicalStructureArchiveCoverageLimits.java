/*
 * Holds three caller ceilings for physical archive coverage verification and reduces them to one
 * SHA-256 root. The constructor checks each ceiling against its hard maximum. The hard work
 * ceiling is taken from the compiler's requiredWorkUnits for the largest allowed index count, so
 * the limits and the compiler's cost model agree.
 */
package com.ixnovik.roadnetwork.materialization.integration;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

/** Immutable caller ceilings; every default is a hard verifier limit. */
public record CorePhysicalStructureArchiveCoverageLimits(int maxCoverageIndexesCopied,
        int maxPhysicalClaims, long maxWorkUnits) {
    public static final int BUDGET_VERSION = 1;
    public static final int HARD_MAX_COVERAGE_INDEXES = 1 << 18;
    public static final int HARD_MAX_PHYSICAL_CLAIMS = 32_000_000;
    /**
     * This is the compiler's cost for 1 << 18 = 262144 indexes, evaluated once at class
     * initialization.
     */
    public static final long HARD_MAX_WORK_UNITS = CorePhysicalStructureArchiveCoverageCompiler
            .requiredWorkUnits(HARD_MAX_COVERAGE_INDEXES);

    public CorePhysicalStructureArchiveCoverageLimits {
        require(maxCoverageIndexesCopied, HARD_MAX_COVERAGE_INDEXES,
                "maxCoverageIndexesCopied");
        require(maxPhysicalClaims, HARD_MAX_PHYSICAL_CLAIMS, "maxPhysicalClaims");
        // Checked inline because require takes an int. Zero is accepted for every ceiling.
        if (maxWorkUnits < 0L || maxWorkUnits > HARD_MAX_WORK_UNITS) {
            throw new IllegalArgumentException("invalid maxWorkUnits");
        }
    }

    public static CorePhysicalStructureArchiveCoverageLimits defaults() {
        return new CorePhysicalStructureArchiveCoverageLimits(
                HARD_MAX_COVERAGE_INDEXES,
                HARD_MAX_PHYSICAL_CLAIMS,
                HARD_MAX_WORK_UNITS);
    }

    /**
     * Hashes the version (widened to long) and each ceiling in field order under a fixed domain
     * tag.
     */
    public String rootSha256() {
        return new CanonicalSha256(
                "dtc-road-network:core-physical-structure-archive-coverage-limits:v1")
                .put((long) BUDGET_VERSION).put(maxCoverageIndexesCopied)
                .put(maxPhysicalClaims).put(maxWorkUnits).finish();
    }

    private static void require(int value, int max, String name) {
        if (value < 0 || value > max) throw new IllegalArgumentException("invalid " + name);
    }
}
