/*
 * Holds four ceilings for a coarse engineering request, rejects any value outside fixed hard caps
 * when built, and derives a SHA-256 fingerprint from the chosen values.
 */
package com.ixnovik.roadnetwork.planning.corridor;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

/** Declared bounds for a fully enumerated coarse engineering request. */
public record GenerationBoundCoarseEngineeringLimits(int maxEdges, long maxTotalTerrainCells,
        long maxTotalCrossingEvidence, long maxWorkUnits) {

    public static final int BUDGET_VERSION = 1;
    public static final int HARD_MAX_EDGES = 262_144;
    public static final long HARD_MAX_TOTAL_TERRAIN_CELLS = 16L * 1024L * 1024L;
    public static final long HARD_MAX_TOTAL_CROSSING_EVIDENCE = 1024L * 1024L;
    public static final long HARD_MAX_WORK_UNITS = 100_000_000_000L;

    public GenerationBoundCoarseEngineeringLimits {
        // Edges and work units must be at least 1 and terrain cells at least 2, while crossing
        // evidence may be 0; each upper cap is inclusive, so maxEdges 262_144 passes but 262_145
        // throws.
        if (maxEdges <= 0 || maxEdges > HARD_MAX_EDGES
                || maxTotalTerrainCells < 2
                || maxTotalTerrainCells > HARD_MAX_TOTAL_TERRAIN_CELLS
                || maxTotalCrossingEvidence < 0
                || maxTotalCrossingEvidence > HARD_MAX_TOTAL_CROSSING_EVIDENCE
                || maxWorkUnits <= 0 || maxWorkUnits > HARD_MAX_WORK_UNITS) {
            throw new IllegalArgumentException(
                    "INVALID_BOUND_COARSE_ENGINEERING_LIMITS");
        }
    }

    /**
     * Each default stays below its hard cap, for example 4 Mi terrain cells against 16 Mi.
     */
    public static GenerationBoundCoarseEngineeringLimits defaults() {
        return new GenerationBoundCoarseEngineeringLimits(
                65_536, 4L * 1024L * 1024L, 256L * 1024L, 10_000_000_000L);
    }

    /**
     * Hashes the domain tag, then BUDGET_VERSION widened to long, then the four fields in
     * declaration order, so changing that order or the version alters the input to the digest.
     */
    public String rootSha256() {
        return new CanonicalSha256(
                "dtc-road-network:generation-bound-coarse-engineering-limits:v1")
                .put((long) BUDGET_VERSION).put(maxEdges).put(maxTotalTerrainCells)
                .put(maxTotalCrossingEvidence).put(maxWorkUnits).finish();
    }
}
