/*
 * Holds one fixed set of path-width, player-size, slope, guard, routing and graph/index size
 * limits, and refuses construction unless every value sits in its allowed range. Several bounds
 * depend on other fields, so a preset must be checked as a whole, and publicMainPaths supplies one
 * preset that passes.
 */
package com.ixnovik.cities.city.walkability;

/** Fixed safety contract and graph/index bounds for public main paths. */
public record WalkabilityPolicy(
        int mainWidth16,
        int playerWidth16,
        int playerHeight16,
        int maxStepRise16,
        int maxRampRisePerBlock16,
        int maxPoseGap16,
        int maxOpenDrop16,
        int minGuardHeight16,
        int minLandingSize16,
        int longWallThreshold16,
        int maxCrosslinkSpacing16,
        int maxWallDetour16,
        double maxRouteRatio,
        int maxRouteDetour16,
        int maxNodes,
        int maxLinks,
        int maxPosesPerLink,
        int maxShapes,
        int maxShapeExtent16,
        int maxCoordinateAbs16,
        int maxIndexEntries,
        int maxQueries,
        int maxCandidateComparisons) {

    public WalkabilityPolicy {
        // Some bounds depend on other fields: landing size, long-wall threshold, crosslink spacing
        // and shape extent must each be at least mainWidth16, twice maxWallDetour16 must reach
        // maxCrosslinkSpacing16, and maxIndexEntries must cover maxShapes. The isFinite test
        // rejects NaN, which would otherwise slip past both ratio comparisons.
        if (mainWidth16 < 48
                || mainWidth16 > 128
                || playerWidth16 < 10
                || playerWidth16 > 24
                || playerHeight16 < 29
                || playerHeight16 > 64
                || maxStepRise16 < 1
                || maxStepRise16 > 8
                || maxRampRisePerBlock16 < 1
                || maxRampRisePerBlock16 > 4
                || maxPoseGap16 != 1
                || maxOpenDrop16 < 0
                || maxOpenDrop16 > 16
                || minGuardHeight16 < 16
                || minGuardHeight16 > 32
                || minLandingSize16 < mainWidth16
                || longWallThreshold16 < mainWidth16
                || maxCrosslinkSpacing16 < mainWidth16
                || maxWallDetour16 * 2 < maxCrosslinkSpacing16
                || !Double.isFinite(maxRouteRatio)
                || maxRouteRatio < 1.0
                || maxRouteRatio > 8.0
                || maxRouteDetour16 < 0
                || maxNodes < 1
                || maxNodes > 16_384
                || maxLinks < 1
                || maxLinks > 32_768
                || maxPosesPerLink < 2
                || maxPosesPerLink > 2_048
                || maxShapes < 1
                || maxShapes > 32_768
                || maxShapeExtent16 < mainWidth16
                || maxShapeExtent16 > 4_096
                || maxCoordinateAbs16 < 1_024
                || maxCoordinateAbs16 > 500_000_000
                || maxIndexEntries < maxShapes
                || maxIndexEntries > 2_000_000
                || maxQueries < 1
                || maxQueries > 4_000_000
                || maxCandidateComparisons < 1
                || maxCandidateComparisons > 8_000_000) {
            // One message covers every failed check, so it does not say which field was rejected.
            throw new IllegalArgumentException("Invalid bounded walkability policy");
        }
    }

    public static WalkabilityPolicy publicMainPaths() {
        // Arguments follow component order. Some values sit exactly on a limit: landing size 48
        // equals mainWidth16 48, and wall detour 64 × 2 = 128 equals crosslink spacing 128. Others
        // fit within their caps, such as 480_000_000 under 500_000_000.
        return new WalkabilityPolicy(
                48, 10, 29, 8, 2, 1, 16, 16, 48, 192, 128, 64, 2.5, 64,
                2_048, 4_096, 512, 8_192, 512, 480_000_000,
                250_000, 1_000_000, 4_000_000);
    }
}
