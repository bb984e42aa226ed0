/*
 * Holds caps on how many plans, selections, named viewpoints, evidence entries and requests
 * viewpoint name preparation may handle, plus a work-unit cap. Each cap must fall between zero and
 * its hard maximum, and cross-field rules keep the caps consistent with each other. defaults()
 * uses every hard maximum, and rootSha256 digests the budget version together with all seven caps.
 */
package com.ixnovik.roadnetwork.viewpoint.localized;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

/**
 * Canonical resource limits for viewpoint name preparation.
 */
public record LocalizedViewpointNameLimits(
        int maxPlansExamined, int maxSelectionsExamined, int maxNamedViewpoints,
        int maxEvidenceEntriesExamined, int maxBaseRequestsReverified,
        int maxTotalRequestsPrepared, long maxWorkUnits) {
    public static final int BUDGET_VERSION = 1;
    public static final int HARD_MAX_PLANS = 1_024;
    public static final int HARD_MAX_SELECTIONS = 32_768;
    public static final int HARD_MAX_NAMED_VIEWPOINTS = 16_384;
    public static final int HARD_MAX_EVIDENCE_ENTRIES = 16_384;
    public static final int HARD_MAX_BASE_REQUESTS = 16_384;
    public static final int HARD_MAX_TOTAL_REQUESTS = 16_384;
    /**
     * Derived from LocalizedViewpointNameCompiler.requiredWorkUnits, using the hard plan,
     * selection and named-viewpoint maxima with zero for the other two arguments. The value is
     * fixed when this class is initialized.
     */
    public static final long HARD_MAX_WORK_UNITS =
            LocalizedViewpointNameCompiler.requiredWorkUnits(
                    HARD_MAX_PLANS, HARD_MAX_SELECTIONS, 0, HARD_MAX_NAMED_VIEWPOINTS, 0);

    /**
     * Each cap may be zero. A value above its hard maximum, or any negative value, throws.
     */
    public LocalizedViewpointNameLimits {
        require(maxPlansExamined, HARD_MAX_PLANS, "maxPlansExamined");
        require(maxSelectionsExamined, HARD_MAX_SELECTIONS, "maxSelectionsExamined");
        require(maxNamedViewpoints, HARD_MAX_NAMED_VIEWPOINTS, "maxNamedViewpoints");
        require(maxEvidenceEntriesExamined, HARD_MAX_EVIDENCE_ENTRIES,
                "maxEvidenceEntriesExamined");
        require(maxBaseRequestsReverified, HARD_MAX_BASE_REQUESTS,
                "maxBaseRequestsReverified");
        require(maxTotalRequestsPrepared, HARD_MAX_TOTAL_REQUESTS,
                "maxTotalRequestsPrepared");
        require(maxWorkUnits, HARD_MAX_WORK_UNITS, "maxWorkUnits");
        // Every named viewpoint needs a selection, an evidence entry and a prepared request, and
        // reverified base requests count toward the total. For example, 100 named viewpoints with
        // only 50 total requests throws.
        if (maxNamedViewpoints > maxSelectionsExamined
                || maxNamedViewpoints > maxEvidenceEntriesExamined
                || maxNamedViewpoints > maxTotalRequestsPrepared
                || maxBaseRequestsReverified > maxTotalRequestsPrepared) {
            throw new IllegalArgumentException("incoherent localized-viewpoint name limits");
        }
    }

    /**
     * The hard maxima pass the coherence rule: 16,384 named viewpoints ≤ 32,768 selections, and
     * all the 16,384 caps are equal.
     */
    public static LocalizedViewpointNameLimits defaults() {
        return new LocalizedViewpointNameLimits(
                HARD_MAX_PLANS, HARD_MAX_SELECTIONS, HARD_MAX_NAMED_VIEWPOINTS,
                HARD_MAX_EVIDENCE_ENTRIES, HARD_MAX_BASE_REQUESTS,
                HARD_MAX_TOTAL_REQUESTS, HARD_MAX_WORK_UNITS);
    }

    /**
     * The budget version is digested first, so changing it changes the root even when every cap
     * stays the same.
     */
    public String rootSha256() {
        return new CanonicalSha256(
                "dtc-road-network:localized-viewpoint-name-limits:v1")
                .put((long) BUDGET_VERSION).put(maxPlansExamined)
                .put(maxSelectionsExamined).put(maxNamedViewpoints)
                .put(maxEvidenceEntriesExamined).put(maxBaseRequestsReverified)
                .put(maxTotalRequestsPrepared).put(maxWorkUnits).finish();
    }

    /**
     * Takes long so that the int caps and the long work-unit cap share one range check.
     */
    private static void require(long value, long maximum, String field) {
        if (value < 0L || value > maximum) {
            throw new IllegalArgumentException("invalid " + field);
        }
    }
}
