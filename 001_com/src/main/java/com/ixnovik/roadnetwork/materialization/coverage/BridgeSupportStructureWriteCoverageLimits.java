/*
 * Sets how many core claims, extension claims and foundation bindings one bridge-support coverage
 * run may examine, how many distinct foundations it may touch, and a total work budget. Each value
 * is bounded by a fixed hard cap. The constructor does all validation, defaults sets every field
 * to its cap, and rootSha256 binds the budget and its version into one hash.
 */
package com.ixnovik.roadnetwork.materialization.coverage;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

/** Proof budget for bridge-support structure write coverage. */
public record BridgeSupportStructureWriteCoverageLimits(int maxCoreClaimsExamined,
        int maxExtensionClaimsExamined, int maxFoundationBindingsExamined,
        int maxDistinctFoundations, long maxWorkUnits) {
    public static final int BUDGET_VERSION = 1;
    public static final int HARD_MAX_CORE_CLAIMS = 262_144;
    public static final int HARD_MAX_EXTENSION_CLAIMS = 262_144;
    public static final int HARD_MAX_FOUNDATION_BINDINGS = 262_144;
    public static final int HARD_MAX_DISTINCT_FOUNDATIONS = 262_144;
    /**
     * Work units count examined core claims, extension claims and foundation bindings, so this cap
     * is the three caps added as longs: 3 × 262,144 = 786,432. Distinct foundations are not part
     * of the sum.
     */
    public static final long HARD_MAX_WORK_UNITS = Math.addExact(Math.addExact(
            (long) HARD_MAX_CORE_CLAIMS, HARD_MAX_EXTENSION_CLAIMS),
            HARD_MAX_FOUNDATION_BINDINGS);

    /**
     * Each count may be zero and at most its cap. A negative or larger value throws
     * IllegalArgumentException naming the field.
     */
    public BridgeSupportStructureWriteCoverageLimits {
        require(maxCoreClaimsExamined, HARD_MAX_CORE_CLAIMS,
                "maxCoreClaimsExamined");
        require(maxExtensionClaimsExamined, HARD_MAX_EXTENSION_CLAIMS,
                "maxExtensionClaimsExamined");
        require(maxFoundationBindingsExamined, HARD_MAX_FOUNDATION_BINDINGS,
                "maxFoundationBindingsExamined");
        require(maxDistinctFoundations, HARD_MAX_DISTINCT_FOUNDATIONS,
                "maxDistinctFoundations");
        if (maxWorkUnits < 0L || maxWorkUnits > HARD_MAX_WORK_UNITS) {
            throw new IllegalArgumentException("invalid maxWorkUnits");
        }
    }

    public static BridgeSupportStructureWriteCoverageLimits defaults() {
        return new BridgeSupportStructureWriteCoverageLimits(HARD_MAX_CORE_CLAIMS,
                HARD_MAX_EXTENSION_CLAIMS, HARD_MAX_FOUNDATION_BINDINGS,
                HARD_MAX_DISTINCT_FOUNDATIONS, HARD_MAX_WORK_UNITS);
    }

    public String rootSha256() {
        return new CanonicalSha256(
                "dtc-road-network:bridge-support-structure-write-coverage-limits:v1")
                .put((long) BUDGET_VERSION).put(maxCoreClaimsExamined)
                .put(maxExtensionClaimsExamined)
                .put(maxFoundationBindingsExamined)
                .put(maxDistinctFoundations).put(maxWorkUnits).finish();
    }

    private static void require(int value, int max, String name) {
        if (value < 0 || value > max) {
            throw new IllegalArgumentException("invalid " + name);
        }
    }
}
