/*
 * Bundles validated search limits and objective weights for terrain optimization, and derives a
 * digest over them. Construction checks the ranges of both nested records, so any existing policy
 * already satisfies them. canonicalRootSha256 then writes the schema tag, followed by every limit
 * and every weight in a fixed order, into TerrainDigests.hash.
 */
package com.ixnovik.cities.city.terrain;

import java.util.Objects;

/**
 * Versioned, finite objective policy. Weights are part of the canonical behavior root.
 */
public record TerrainOptimizationPolicy(TerrainOptimizationPolicy.Limits limits,
                                        TerrainOptimizationPolicy.Weights weights) {
    /**
     * Written first into the digest, so changing this tag changes every root even when all numbers
     * stay the same.
     */
    public static final String ROOT_SCHEMA = "dtc-cities:terrain-optimization-policy:v1";

    public TerrainOptimizationPolicy {
        // Rejecting nulls here makes a missing part fail at construction rather than later inside
        // canonicalRootSha256.
        Objects.requireNonNull(limits);
        Objects.requireNonNull(weights);
    }

    public String canonicalRootSha256() {
        // The order of the put calls is part of the root: reordering them, or adding or dropping a
        // field, changes the result for unchanged values.
        return TerrainDigests.hash(digest -> {
            TerrainDigests.put(digest, ROOT_SCHEMA);
            TerrainDigests.put(digest, limits.maxColumns());
            TerrainDigests.put(digest, limits.maxLayers());
            TerrainDigests.put(digest, limits.maxPads());
            TerrainDigests.put(digest, limits.maxOriginsPerPad());
            TerrainDigests.put(digest, limits.maxHeightsPerOrigin());
            TerrainDigests.put(digest, limits.beamWidth());
            TerrainDigests.put(digest, limits.maxEvaluations());
            TerrainDigests.put(digest, limits.maxCellVisits());
            TerrainDigests.put(digest, limits.maxCutDepth());
            TerrainDigests.put(digest, limits.maxFillDepth());
            TerrainDigests.put(digest, limits.maxWallHeight());
            TerrainDigests.put(digest, limits.maxTotalCut());
            TerrainDigests.put(digest, limits.maxTotalFill());
            TerrainDigests.put(digest, limits.maxGrossForm());
            TerrainDigests.put(digest, limits.minimumUsableArea());
            TerrainDigests.put(digest, limits.macroSpan());
            TerrainDigests.put(digest, weights.earthwork());
            TerrainDigests.put(digest, weights.balance());
            TerrainDigests.put(digest, weights.grossForm());
            TerrainDigests.put(digest, weights.wallArea());
            TerrainDigests.put(digest, weights.wallLength());
            TerrainDigests.put(digest, weights.unusableRemainder());
        });
    }

    public record Limits(int maxColumns, int maxLayers, int maxPads, int maxOriginsPerPad,
                         int maxHeightsPerOrigin, int beamWidth, int maxEvaluations,
                         long maxCellVisits, int maxCutDepth, int maxFillDepth,
                         int maxWallHeight, long maxTotalCut, long maxTotalFill,
                         long maxGrossForm, int minimumUsableArea, int macroSpan) {
        public Limits {
            // Counts and budgets must be at least 1, while depth and total caps may be 0. Wall
            // height must lie within 0..32, and macroSpan must be at least 2. For example,
            // beamWidth 0 or maxWallHeight 33 throws.
            if (maxColumns < 1 || maxLayers < 1 || maxPads < 1 || maxOriginsPerPad < 1
                    || maxHeightsPerOrigin < 1 || beamWidth < 1 || maxEvaluations < 1
                    || maxCellVisits < 1L || maxCutDepth < 0 || maxFillDepth < 0
                    || maxWallHeight < 0 || maxWallHeight > 32
                    || maxTotalCut < 0L || maxTotalFill < 0L || maxGrossForm < 0L
                    || minimumUsableArea < 1 || macroSpan < 2) {
                throw new IllegalArgumentException("Invalid finite terrain optimization policy");
            }
        }
    }

    /** Balance must weigh strictly less than earthwork. */
    public record Weights(long earthwork, long balance, long grossForm,
                          long wallArea, long wallLength, long unusableRemainder) {
        public Weights {
            // Earthwork must be positive, and balance must lie in [0, earthwork). For example,
            // earthwork 10 allows a balance of 0 to 9, and balance 10 throws. The remaining
            // weights only need to be non-negative.
            if (earthwork <= 0L || balance < 0L || balance >= earthwork
                    || grossForm < 0L || wallArea < 0L || wallLength < 0L
                    || unusableRemainder < 0L) {
                throw new IllegalArgumentException("Balance must be strictly weaker than total earthwork");
            }
        }
    }
}
