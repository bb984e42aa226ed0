/*
 * Holds the size and work budgets for junction routing compilation, each checked to lie between 1
 * and a fixed hard cap. The whole set is fingerprinted as a SHA-256 root tagged with
 * BUDGET_VERSION. defaults() returns the caps themselves, which is the largest budget this record
 * accepts.
 */
package com.ixnovik.roadnetwork.junction.routing;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

public record JunctionRoutingLimits(int maxPlans, int maxJunctions, int maxLegs,
        int maxGraphNodes, int maxRoutes, int maxAlignmentStations, int maxRoutingNodes,
        int maxCutPoints, int maxArcs, long maxArcStationSteps, long maxWorkUnits) {
    /**
     * Hashed first in rootSha256, so changing it changes the root of every budget even when no
     * limit moves.
     */
    public static final int BUDGET_VERSION = 1;
    public static final int HARD_MAX_PLANS = 4_096;
    public static final int HARD_MAX_JUNCTIONS = 16_384;
    public static final int HARD_MAX_LEGS = 65_536;
    public static final int HARD_MAX_GRAPH_NODES = 65_536;
    public static final int HARD_MAX_ROUTES = 262_144;
    public static final int HARD_MAX_ALIGNMENT_STATIONS = 8_388_608;
    public static final int HARD_MAX_ROUTING_NODES = 131_072;
    public static final int HARD_MAX_CUT_POINTS = 1_048_576;
    public static final int HARD_MAX_ARCS = 524_288;
    public static final long HARD_MAX_ARC_STATION_STEPS = 8_388_608L;
    public static final long HARD_MAX_WORK_UNITS = 33_554_432L;

    /**
     * Worked case: a maxArcs of 0 or 524_289 throws, while any value from 1 through 524_288
     * passes.
     */
    public JunctionRoutingLimits {
        require(maxPlans, HARD_MAX_PLANS, "maxPlans");
        require(maxJunctions, HARD_MAX_JUNCTIONS, "maxJunctions");
        require(maxLegs, HARD_MAX_LEGS, "maxLegs");
        require(maxGraphNodes, HARD_MAX_GRAPH_NODES, "maxGraphNodes");
        require(maxRoutes, HARD_MAX_ROUTES, "maxRoutes");
        require(maxAlignmentStations, HARD_MAX_ALIGNMENT_STATIONS,
                "maxAlignmentStations");
        require(maxRoutingNodes, HARD_MAX_ROUTING_NODES, "maxRoutingNodes");
        require(maxCutPoints, HARD_MAX_CUT_POINTS, "maxCutPoints");
        require(maxArcs, HARD_MAX_ARCS, "maxArcs");
        require(maxArcStationSteps, HARD_MAX_ARC_STATION_STEPS,
                "maxArcStationSteps");
        require(maxWorkUnits, HARD_MAX_WORK_UNITS, "maxWorkUnits");
    }

    public static JunctionRoutingLimits defaults() {
        return new JunctionRoutingLimits(HARD_MAX_PLANS, HARD_MAX_JUNCTIONS, HARD_MAX_LEGS,
                HARD_MAX_GRAPH_NODES, HARD_MAX_ROUTES, HARD_MAX_ALIGNMENT_STATIONS,
                HARD_MAX_ROUTING_NODES, HARD_MAX_CUT_POINTS, HARD_MAX_ARCS,
                HARD_MAX_ARC_STATION_STEPS, HARD_MAX_WORK_UNITS);
    }

    public String rootSha256() {
        return new CanonicalSha256("dtc-road-network:junction-routing-budgets:v1")
                .put((long) BUDGET_VERSION)
                .put(maxPlans).put(maxJunctions).put(maxLegs)
                .put(maxGraphNodes).put(maxRoutes).put(maxAlignmentStations)
                .put(maxRoutingNodes).put(maxCutPoints).put(maxArcs)
                .put(maxArcStationSteps).put(maxWorkUnits)
                .finish();
    }

    /**
     * The int overload serves the int components; the long overload below serves
     * maxArcStationSteps and maxWorkUnits.
     */
    private static void require(int value, int max, String name) {
        if (value <= 0 || value > max) {
            throw new IllegalArgumentException("invalid " + name);
        }
    }

    private static void require(long value, long max, String name) {
        if (value <= 0L || value > max) {
            throw new IllegalArgumentException("invalid " + name);
        }
    }
}
