/*
 * Records the counters of one candidate search; only their signs are checked here.
 */
package com.ixnovik.roadnetwork.planning;

/** Counters proving whether the engineering search stayed bounded. */
public record EngineeringBudgetReceipt(
    int submittedCandidates,
    long sampledStations,
    int evaluatedCandidates,
    int costEvaluations,
    int rejectedCandidates
) {
    /** Rejects negative search counters. */
    public EngineeringBudgetReceipt {
        // Counters are not compared with each other; evaluated above submitted still passes.
        if (
            submittedCandidates < 0
                || sampledStations < 0L
                || evaluatedCandidates < 0
                || costEvaluations < 0
                || rejectedCandidates < 0
        ) {
            // Any negative counter throws.
            throw new IllegalArgumentException("budget counters cannot be negative");
        }
    }
}
