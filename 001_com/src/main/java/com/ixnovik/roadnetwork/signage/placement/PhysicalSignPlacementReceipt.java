/*
 * Records non-negative counts for one planning command, and the constructor rejects any set of
 * counts that contradicts itself.
 */
package com.ixnovik.roadnetwork.signage.placement;

/** Counts recorded for one planning command. */
public record PhysicalSignPlacementReceipt(
        int submittedRequests,
        int validatedRequests,
        int targets,
        int panels,
        int lines,
        int textCodePoints,
        int structureCells,
        int probeCells,
        long probeChecks,
        int topologyCrossBindingsRequired,
        int chunks
) {
    public PhysicalSignPlacementReceipt {
        // Validated requests cannot exceed submitted ones, and probe checks cannot exceed probe
        // cells; for example, 5 submitted with 6 validated throws.
        if (submittedRequests < 0
                || validatedRequests < 0
                || targets < 0
                || panels < 0
                || lines < 0
                || textCodePoints < 0
                || structureCells < 0
                || probeCells < 0
                || probeChecks < 0
                || topologyCrossBindingsRequired < 0
                || chunks < 0
                || validatedRequests > submittedRequests
                || probeChecks > probeCells) {
            throw new IllegalArgumentException("invalid physical sign planning receipt");
        }
        // Each validated request needs exactly one topology cross-binding, so 4 validated requests
        // with 3 bindings throws.
        if (topologyCrossBindingsRequired != validatedRequests) {
            throw new IllegalArgumentException("topology cross-binding count must be explicit");
        }
    }
}
