/*
 * Carries the six caller-chosen budgets for evaluating decoration-site evidence against rules.
 * Each is checked against a fixed hard ceiling when the record is built. A hash fingerprints both
 * the ceilings and the chosen values. Three integer ceilings are taken from
 * RoadsideDecorationSiteLimits, so those limits stay equal across both classes.
 */
package com.ixnovik.roadnetwork.materialization.vehicle;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

public record RoadsideDecorationSiteEvidenceRulesLimits(
        int maxChunks,
        int maxUniqueCells,
        int maxRequirementOccurrences,
        int maxPurposeAssignments,
        long maxExactStateCharacters,
        long maxWorkUnits) {
    public static final int BUDGET_VERSION = 1;
    public static final int HARD_MAX_CHUNKS = 250_000;
    public static final int HARD_MAX_UNIQUE_CELLS =
            RoadsideDecorationSiteLimits.HARD_MAX_UNIQUE_CELLS;
    public static final int HARD_MAX_REQUIREMENT_OCCURRENCES =
            RoadsideDecorationSiteLimits.HARD_MAX_REQUIREMENTS;
    public static final int HARD_MAX_PURPOSE_ASSIGNMENTS =
            RoadsideDecorationSiteLimits.HARD_MAX_PURPOSE_ASSIGNMENTS;
    public static final long HARD_MAX_EXACT_STATE_CHARACTERS = 128_000_000L;
    public static final long HARD_MAX_WORK_UNITS = 512_000_000L;

    /**
     * Every limit may be zero. A value below zero or above its hard ceiling throws
     * IllegalArgumentException naming the field, and the first failing check wins.
     */
    public RoadsideDecorationSiteEvidenceRulesLimits {
        require(maxChunks, HARD_MAX_CHUNKS, "maxChunks");
        require(maxUniqueCells, HARD_MAX_UNIQUE_CELLS, "maxUniqueCells");
        require(maxRequirementOccurrences,
                HARD_MAX_REQUIREMENT_OCCURRENCES,
                "maxRequirementOccurrences");
        require(maxPurposeAssignments, HARD_MAX_PURPOSE_ASSIGNMENTS,
                "maxPurposeAssignments");
        if (maxExactStateCharacters < 0L
                || maxExactStateCharacters > HARD_MAX_EXACT_STATE_CHARACTERS) {
            throw new IllegalArgumentException(
                    "invalid maxExactStateCharacters");
        }
        if (maxWorkUnits < 0L || maxWorkUnits > HARD_MAX_WORK_UNITS) {
            throw new IllegalArgumentException("invalid maxWorkUnits");
        }
    }

    /**
     * Default budgets sit below their ceilings, for example 50,000 of 250,000 chunks and
     * 32,000,000 of 128,000,000 state characters. They still pass through the compact
     * constructor's checks.
     */
    public static RoadsideDecorationSiteEvidenceRulesLimits defaults() {
        return new RoadsideDecorationSiteEvidenceRulesLimits(
                50_000, 500_000, 500_000, 2_000_000,
                32_000_000L, 256_000_000L);
    }

    /**
     * Hashes the budget version and all hard ceilings before the six chosen values. Changing a
     * ceiling or the version therefore changes the root even when the chosen limits stay the same.
     */
    public String rootSha256() {
        return new CanonicalSha256(
                "dtc-road-network:roadside-decoration-site-evidence-rules-limits:v1")
                .put((long) BUDGET_VERSION)
                .put((long) HARD_MAX_CHUNKS)
                .put(HARD_MAX_UNIQUE_CELLS)
                .put(HARD_MAX_REQUIREMENT_OCCURRENCES)
                .put(HARD_MAX_PURPOSE_ASSIGNMENTS)
                .put(HARD_MAX_EXACT_STATE_CHARACTERS)
                .put(HARD_MAX_WORK_UNITS)
                .put(maxChunks)
                .put(maxUniqueCells)
                .put(maxRequirementOccurrences)
                .put(maxPurposeAssignments)
                .put(maxExactStateCharacters)
                .put(maxWorkUnits)
                .finish();
    }

    /**
     * Both ends are inclusive, so a value equal to its ceiling is accepted.
     */
    private static void require(int value, int ceiling, String name) {
        if (value < 0 || value > ceiling) {
            throw new IllegalArgumentException("invalid " + name);
        }
    }
}
