/*
 * Bounds a junction sign adaptation run. Each configured limit must lie between 1 and a fixed hard
 * maximum, and defaults supplies a preset within those bounds. rootSha256 digests the budget
 * version with every limit, so other records can refer to this exact budget by one SHA-256 string.
 */
package com.ixnovik.roadnetwork.signage.junction.function;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

public record JunctionRoadFunctionSignLimits(
        int maxIntents,
        int maxTargetsPerIntent,
        int maxTotalTargets,
        int maxGraphEdges,
        int maxEngineeringSegments,
        int maxTopologyNodes,
        int maxTopologyRoutes,
        int maxTopologyArcs,
        int maxFunctionDestinations,
        long maxWorkUnits
) {
    /**
     * Version of this budget layout; the receipt constructor requires its budgetVersion to equal
     * it, and it is hashed into the limits root.
     */
    public static final int BUDGET_VERSION = 2;
    public static final int HARD_MAX_INTENTS = 4096;
    public static final int HARD_MAX_TARGETS_PER_INTENT = 8;
    public static final int HARD_MAX_TOTAL_TARGETS = 16384;
    public static final int HARD_MAX_GRAPH_EDGES = 65536;
    public static final int HARD_MAX_ENGINEERING_SEGMENTS = 2097152;
    public static final int HARD_MAX_TOPOLOGY_NODES = 131072;
    public static final int HARD_MAX_TOPOLOGY_ROUTES = 262144;
    public static final int HARD_MAX_TOPOLOGY_ARCS = 524288;
    public static final int HARD_MAX_FUNCTION_DESTINATIONS = 1048576;
    public static final long HARD_MAX_WORK_UNITS = 33554432L;

    /**
     * Rejects any value of 0 or less, or above its hard maximum; for example maxTargetsPerIntent 8
     * passes and 9 fails. maxWorkUnits is a long, so it has its own check with the same rule.
     */
    public JunctionRoadFunctionSignLimits {
        require(maxIntents, HARD_MAX_INTENTS, "maxIntents");
        require(maxTargetsPerIntent, HARD_MAX_TARGETS_PER_INTENT, "maxTargetsPerIntent");
        require(maxTotalTargets, HARD_MAX_TOTAL_TARGETS, "maxTotalTargets");
        require(maxGraphEdges, HARD_MAX_GRAPH_EDGES, "maxGraphEdges");
        require(maxEngineeringSegments, HARD_MAX_ENGINEERING_SEGMENTS, "maxEngineeringSegments");
        require(maxTopologyNodes, HARD_MAX_TOPOLOGY_NODES, "maxTopologyNodes");
        require(maxTopologyRoutes, HARD_MAX_TOPOLOGY_ROUTES, "maxTopologyRoutes");
        require(maxTopologyArcs, HARD_MAX_TOPOLOGY_ARCS, "maxTopologyArcs");
        require(maxFunctionDestinations, HARD_MAX_FUNCTION_DESTINATIONS, "maxFunctionDestinations");
        if (maxWorkUnits <= 0L || maxWorkUnits > HARD_MAX_WORK_UNITS) {
            throw new IllegalArgumentException("invalid maxWorkUnits");
        }
    }

    /**
     * Uses the hard maximum for every limit except intents, targets per intent and total targets,
     * where 1024 intents times 3 targets gives the 3072 total.
     */
    public static JunctionRoadFunctionSignLimits defaults() {
        return new JunctionRoadFunctionSignLimits(
                1024, 3, 3072, 65536, 2_097_152, 131_072, 262_144, 524_288,
                HARD_MAX_FUNCTION_DESTINATIONS, HARD_MAX_WORK_UNITS
        );
    }

    /**
     * Hashes the version and the ten limits in declaration order under a fixed label, so
     * reordering the puts or adding a field changes the root.
     */
    public String rootSha256() {
        return new CanonicalSha256("dtc-road-network:junction-road-function-sign-limits:v2")
                .put((long) BUDGET_VERSION)
                .put(maxIntents)
                .put(maxTargetsPerIntent)
                .put(maxTotalTargets)
                .put(maxGraphEdges)
                .put(maxEngineeringSegments)
                .put(maxTopologyNodes)
                .put(maxTopologyRoutes)
                .put(maxTopologyArcs)
                .put(maxFunctionDestinations)
                .put(maxWorkUnits)
                .finish();
    }

    private static void require(int value, int hardMaximum, String name) {
        if (value <= 0 || value > hardMaximum) {
            throw new IllegalArgumentException("invalid " + name);
        }
    }
}
