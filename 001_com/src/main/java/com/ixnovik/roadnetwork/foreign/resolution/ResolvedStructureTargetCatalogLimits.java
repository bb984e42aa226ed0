/*
 * Holds three budget limits for catalog formation and checks them against fixed hard maxima at
 * construction. It offers two preset instances and a SHA-256 digest of the limits that also takes
 * in BUDGET_VERSION.
 */
package com.ixnovik.roadnetwork.foreign.resolution;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

/** Budget controls for catalog formation. A zero limit is legal and bounded above by the
 *  hard maxima. */
public record ResolvedStructureTargetCatalogLimits(int maxSubmittedFacts,
        int maxReusableResolutions, long maxWorkUnits) {
    public static final int BUDGET_VERSION = 1;
    public static final int HARD_MAX_SUBMITTED_FACTS = 4_096;
    public static final int HARD_MAX_REUSABLE_RESOLUTIONS = 4_096;
    public static final long HARD_MAX_WORK_UNITS = 1_000_000L;

    /**
     * Rejects any negative limit or one above its hard maximum with the same message, so every
     * instance holds 0 to 4,096 facts, 0 to 4,096 resolutions and 0 to 1,000,000 work units.
     */
    public ResolvedStructureTargetCatalogLimits {
        if (maxSubmittedFacts < 0
                || maxSubmittedFacts > HARD_MAX_SUBMITTED_FACTS
                || maxReusableResolutions < 0
                || maxReusableResolutions > HARD_MAX_REUSABLE_RESOLUTIONS
                || maxWorkUnits < 0
                || maxWorkUnits > HARD_MAX_WORK_UNITS) {
            throw new IllegalArgumentException(
                    "RESOLVED_STRUCTURE_TARGET_CATALOG_LIMIT_OUT_OF_RANGE");
        }
    }

    /**
     * Same as hardLimits except for work units, which are 750,000 rather than 1,000,000.
     */
    public static ResolvedStructureTargetCatalogLimits defaults() {
        return new ResolvedStructureTargetCatalogLimits(
                HARD_MAX_SUBMITTED_FACTS, HARD_MAX_REUSABLE_RESOLUTIONS, 750_000L);
    }

    public static ResolvedStructureTargetCatalogLimits hardLimits() {
        return new ResolvedStructureTargetCatalogLimits(
                HARD_MAX_SUBMITTED_FACTS, HARD_MAX_REUSABLE_RESOLUTIONS,
                HARD_MAX_WORK_UNITS);
    }

    /**
     * Feeds the domain string, then BUDGET_VERSION, then the three limits in declaration order
     * into the digest.
     */
    public String rootSha256() {
        return new CanonicalSha256(
                "dtc-road-network:resolved-structure-target-catalog-limits:v1")
                .put((long) BUDGET_VERSION).put(maxSubmittedFacts)
                .put(maxReusableResolutions).put(maxWorkUnits).finish();
    }
}
