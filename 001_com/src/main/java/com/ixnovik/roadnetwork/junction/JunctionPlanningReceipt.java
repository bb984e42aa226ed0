/*
 * Records the counts one junction planning run actually used, checked on construction.
 */
package com.ixnovik.roadnetwork.junction;

public record JunctionPlanningReceipt(int submittedEncounters, int validatedEncounters, int legs, int writes,
                                      int protectedVolumes, long protectionChecks, int chunks) {
    public JunctionPlanningReceipt {
        // Validated encounters may not exceed submitted ones, so 3 submitted with 4 validated
        // throws; every count must be non-negative.
        if (submittedEncounters < 0 || validatedEncounters < 0 || validatedEncounters > submittedEncounters
                || legs < 0 || writes < 0 || protectedVolumes < 0 || protectionChecks < 0 || chunks < 0)
            throw new IllegalArgumentException("invalid junction planning receipt");
    }
}
