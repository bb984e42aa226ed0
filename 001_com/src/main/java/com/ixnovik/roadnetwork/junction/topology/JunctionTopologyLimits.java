/*
 * Bounds the verifier's work with eleven limits, each capped by its HARD_MAX constant, and commits
 * to a chosen set through a versioned digest. defaults() takes every hard cap as is. The
 * constructor rejects any limit at or below zero or above its cap, so no instance can exceed the
 * hard ceilings.
 */
package com.ixnovik.roadnetwork.junction.topology;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

/**
 * Inclusive limits governing the complete verifier.
 */
public record JunctionTopologyLimits(int maxPlans,
        int maxJunctions,
        int maxLegs,
        int maxWrites,
        int maxChunkSlices,
        int maxGraphNodes,
        int maxGraphEdges,
        int maxEngineeredRoutes,
        int maxRouteSegments,
        int maxAlignmentStations,
        long maxWorkUnits) {

    /**
     * BUDGET_VERSION is hashed ahead of the limits, so the budget format version is committed to
     * alongside the values.
     */
    public static final int BUDGET_VERSION = 1;
    public static final int HARD_MAX_PLANS = 4096;
    public static final int HARD_MAX_JUNCTIONS = 16384;
    public static final int HARD_MAX_LEGS = 65536;
    public static final int HARD_MAX_WRITES = 1_048_576;
    public static final int HARD_MAX_CHUNK_SLICES = 262_144;
    public static final int HARD_MAX_GRAPH_NODES = 65_536;
    public static final int HARD_MAX_GRAPH_EDGES = 262_144;
    public static final int HARD_MAX_ENGINEERED_ROUTES = 262_144;
    public static final int HARD_MAX_ROUTE_SEGMENTS = 2_097_152;
    public static final int HARD_MAX_ALIGNMENT_STATIONS = 8_388_608;
    public static final long HARD_MAX_WORK_UNITS = 16_777_216L;

    /**
     * Limits are inclusive and must be positive. For example, maxPlans of 4096 passes, while 4097
     * or 0 throws.
     */
    public JunctionTopologyLimits {
        require(maxPlans, HARD_MAX_PLANS, "maxPlans");
        require(maxJunctions, HARD_MAX_JUNCTIONS, "maxJunctions");
        require(maxLegs, HARD_MAX_LEGS, "maxLegs");
        require(maxWrites, HARD_MAX_WRITES, "maxWrites");
        require(maxChunkSlices, HARD_MAX_CHUNK_SLICES, "maxChunkSlices");
        require(maxGraphNodes, HARD_MAX_GRAPH_NODES, "maxGraphNodes");
        require(maxGraphEdges, HARD_MAX_GRAPH_EDGES, "maxGraphEdges");
        require(maxEngineeredRoutes, HARD_MAX_ENGINEERED_ROUTES, "maxEngineeredRoutes");
        require(maxRouteSegments, HARD_MAX_ROUTE_SEGMENTS, "maxRouteSegments");
        require(maxAlignmentStations, HARD_MAX_ALIGNMENT_STATIONS, "maxAlignmentStations");
        // maxWorkUnits is a long, so it is checked inline rather than through the int-only
        // require, under the same rule: 1 up to 16,777,216.
        if (maxWorkUnits <= 0L || maxWorkUnits > HARD_MAX_WORK_UNITS) {
            throw new IllegalArgumentException("invalid maxWorkUnits");
        }
    }

    public static JunctionTopologyLimits defaults() {
        return new JunctionTopologyLimits(HARD_MAX_PLANS, HARD_MAX_JUNCTIONS,
                HARD_MAX_LEGS, HARD_MAX_WRITES, HARD_MAX_CHUNK_SLICES,
                HARD_MAX_GRAPH_NODES, HARD_MAX_GRAPH_EDGES,
                HARD_MAX_ENGINEERED_ROUTES, HARD_MAX_ROUTE_SEGMENTS,
                HARD_MAX_ALIGNMENT_STATIONS, HARD_MAX_WORK_UNITS);
    }

    /**
     * The version is cast to long and maxWorkUnits is already long, while the other limits go in
     * as ints. They are put in component order, and that order is part of the hashed input.
     */
    public String rootSha256() {
        return new CanonicalSha256("dtc-road-network:junction-topology-budgets:v1")
                .put((long) BUDGET_VERSION)
                .put(maxPlans).put(maxJunctions).put(maxLegs).put(maxWrites)
                .put(maxChunkSlices).put(maxGraphNodes).put(maxGraphEdges)
                .put(maxEngineeredRoutes).put(maxRouteSegments)
                .put(maxAlignmentStations).put(maxWorkUnits)
                .finish();
    }

    /**
     * Shared check for the int limits: the value must lie in 1..hard. The message names only the
     * field, not the offending value.
     */
    private static void require(int value, int hard, String name) {
        if (value <= 0 || value > hard) {
            throw new IllegalArgumentException("invalid " + name);
        }
    }
}
