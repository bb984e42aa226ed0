package com.ixnovik.roadnetwork.planning;

/** Hard bounds for one fail-early candidate search. */
public record EngineeringBudget(
    int maxCandidates,
    int maxSampledStations,
    int maxCostEvaluations
) {
    /** Absolute ceiling for submitted candidates. */
    public static final int HARD_MAX_CANDIDATES = 64;
    /** Absolute ceiling for sampled stations. */
    public static final int HARD_MAX_SAMPLED_STATIONS = 8_192;
    /** Bounds objective evaluation independently from candidate shape. */
    public static final int HARD_MAX_COST_EVALUATIONS = 64;

    /** Rejects non-positive or unbounded candidate search. */
    public EngineeringBudget {
        // Each budget must lie between 1 and its ceiling, inclusive. For example, maxCandidates 64
        // passes while 65 or 0 throws.
        if (
            maxCandidates <= 0
                || maxCandidates > HARD_MAX_CANDIDATES
                || maxSampledStations <= 0
                || maxSampledStations > HARD_MAX_SAMPLED_STATIONS
                || maxCostEvaluations <= 0
                || maxCostEvaluations > HARD_MAX_COST_EVALUATIONS
        ) {
            throw new IllegalArgumentException(
                "engineering budgets must be positive and within hard ceilings"
            );
        }
    }
}
