/*
 * Holds one connection's terrain figures, rejecting out-of-range values at construction and
 * deriving whether a local corridor is usable.
 */
package com.ixnovik.roadnetwork.profile;

/** Data-declared terrain costs and restrictions. */
public record TerrainConstraints(int connectionDistance, int slopePerMille, boolean safeSurface,
        boolean protectedAreaConflict, boolean requiresLargeScaleGrading) {
    public TerrainConstraints {
        // Both bounds are inclusive, so a slope of 1000 per mille, where rise equals run, still
        // passes.
        if (connectionDistance < 0 || connectionDistance > 131_072
                || slopePerMille < 0 || slopePerMille > 1_000) {
            throw new IllegalArgumentException("invalid terrain constraints");
        }
    }

    public boolean hasSafeLocalCorridor() {
        return safeSurface && !protectedAreaConflict && !requiresLargeScaleGrading;
    }
}
