/*
 * Holds the work ceilings for one reachability search, each validated to lie between one and its
 * hard maximum. defaults() uses the hard maximums themselves. rootSha256() digests the whole
 * budget, version included, so a receipt or result can name the exact limits used.
 */
package com.ixnovik.roadnetwork.connectivity;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

/** Exact, auditable work ceilings for one reachability graph search. */
public record NetworkReachabilityLimits(
        int maxGraphNodes,
        int maxGraphEdges,
        int maxEngineeredRoutes,
        int maxGatewayPublications,
        int maxGatewayEndpoints,
        int maxAccessPlans,
        int maxAccessAttachments,
        long maxWorkUnits) {

    /**
     * Hashed first in rootSha256 as a long, so changing it changes the digest for the same limits.
     */
    public static final int BUDGET_VERSION = 1;
    public static final int HARD_MAX_GRAPH_NODES = 65_536;
    public static final int HARD_MAX_GRAPH_EDGES = 262_144;
    public static final int HARD_MAX_ENGINEERED_ROUTES = 262_144;
    public static final int HARD_MAX_GATEWAY_PUBLICATIONS = 16_384;
    public static final int HARD_MAX_GATEWAY_ENDPOINTS = 65_536;
    public static final int HARD_MAX_ACCESS_PLANS = 4_096;
    public static final int HARD_MAX_ACCESS_ATTACHMENTS = 8_192;
    public static final long HARD_MAX_WORK_UNITS = 1_048_576L;

    /**
     * Zero and negative limits are rejected as well as those above a ceiling. maxWorkUnits is
     * checked inline because it is a long and require takes ints.
     */
    public NetworkReachabilityLimits {
        require(maxGraphNodes, HARD_MAX_GRAPH_NODES, "maxGraphNodes");
        require(maxGraphEdges, HARD_MAX_GRAPH_EDGES, "maxGraphEdges");
        require(maxEngineeredRoutes, HARD_MAX_ENGINEERED_ROUTES, "maxEngineeredRoutes");
        require(maxGatewayPublications, HARD_MAX_GATEWAY_PUBLICATIONS, "maxGatewayPublications");
        require(maxGatewayEndpoints, HARD_MAX_GATEWAY_ENDPOINTS, "maxGatewayEndpoints");
        require(maxAccessPlans, HARD_MAX_ACCESS_PLANS, "maxAccessPlans");
        require(maxAccessAttachments, HARD_MAX_ACCESS_ATTACHMENTS, "maxAccessAttachments");
        if (maxWorkUnits <= 0 || maxWorkUnits > HARD_MAX_WORK_UNITS) {
            throw new IllegalArgumentException("invalid maxWorkUnits");
        }
    }

    public static NetworkReachabilityLimits defaults() {
        return new NetworkReachabilityLimits(
                HARD_MAX_GRAPH_NODES,
                HARD_MAX_GRAPH_EDGES,
                HARD_MAX_ENGINEERED_ROUTES,
                HARD_MAX_GATEWAY_PUBLICATIONS,
                HARD_MAX_GATEWAY_ENDPOINTS,
                HARD_MAX_ACCESS_PLANS,
                HARD_MAX_ACCESS_ATTACHMENTS,
                HARD_MAX_WORK_UNITS);
    }

    /**
     * Field order is part of the digest: swapping two puts gives a different root for the same
     * values.
     */
    public String rootSha256() {
        return new CanonicalSha256("dtc-road-network:reachability-budgets:v1")
                .put((long) BUDGET_VERSION).put(maxGraphNodes).put(maxGraphEdges).put(maxEngineeredRoutes)
                .put(maxGatewayPublications).put(maxGatewayEndpoints).put(maxAccessPlans)
                .put(maxAccessAttachments).put(maxWorkUnits).finish();
    }

    /**
     * Accepts 1 through ceiling inclusive. For nodes, 65_536 passes and 65_537 throws.
     */
    private static void require(final int value, final int ceiling, final String name) {
        if (value <= 0 || value > ceiling) throw new IllegalArgumentException("invalid " + name);
    }
}
