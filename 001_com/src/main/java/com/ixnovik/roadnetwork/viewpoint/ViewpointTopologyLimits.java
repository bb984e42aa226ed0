/*
 * Bounds the amount of viewpoint, access, platform, graph, route and chunk work, keeping each
 * limit between 1 and a fixed hard maximum, and gives the whole set a single hash. defaults()
 * fills every field with its hard maximum. rootSha256 hashes BUDGET_VERSION followed by all twelve
 * limits, so a change to the version or to any limit yields a different root.
 */
package com.ixnovik.roadnetwork.viewpoint;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

/** Versioned hard caps for viewpoint, access, and traversal resources. */
public record ViewpointTopologyLimits(
        int maxViewpointPlans,
        int maxCandidates,
        int maxSelections,
        int maxReferences,
        int maxAccessPlans,
        int maxAccessCells,
        int maxPlatformCells,
        int maxGraphNodes,
        int maxGraphEdges,
        int maxRouteSegments,
        int maxChunks,
        long maxGeometryChecks) {
    public static final int BUDGET_VERSION = 1;
    public static final int HARD_MAX_VIEWPOINT_PLANS = 1024;
    public static final int HARD_MAX_CANDIDATES = 32_768;
    public static final int HARD_MAX_SELECTIONS = 32_768;
    public static final int HARD_MAX_REFERENCES = 32_768;
    public static final int HARD_MAX_ACCESS_PLANS = 4096;
    /**
     * 512 * 1024 = 524,288 cells; the platform cell cap below has the same value.
     */
    public static final int HARD_MAX_ACCESS_CELLS = 512 * 1024;
    public static final int HARD_MAX_PLATFORM_CELLS = 512 * 1024;
    public static final int HARD_MAX_GRAPH_NODES = 65_536;
    public static final int HARD_MAX_GRAPH_EDGES = 256 * 1024;
    /**
     * 2 * 1024 * 1024 = 2,097,152 segments.
     */
    public static final int HARD_MAX_ROUTE_SEGMENTS = 2 * 1024 * 1024;
    public static final int HARD_MAX_CHUNKS = 256 * 1024;
    /**
     * 8L * 1024 * 1024 = 8,388,608, computed as a long to match the long field.
     */
    public static final long HARD_MAX_GEOMETRY_CHECKS = 8L * 1024 * 1024;

    /**
     * Each int limit must be at least 1 and at most its HARD_MAX constant, so zero, negative
     * values, or for example 524,289 access cells all throw.
     */
    public ViewpointTopologyLimits {
        require(maxViewpointPlans, HARD_MAX_VIEWPOINT_PLANS, "maxViewpointPlans");
        require(maxCandidates, HARD_MAX_CANDIDATES, "maxCandidates");
        require(maxSelections, HARD_MAX_SELECTIONS, "maxSelections");
        require(maxReferences, HARD_MAX_REFERENCES, "maxReferences");
        require(maxAccessPlans, HARD_MAX_ACCESS_PLANS, "maxAccessPlans");
        require(maxAccessCells, HARD_MAX_ACCESS_CELLS, "maxAccessCells");
        require(maxPlatformCells, HARD_MAX_PLATFORM_CELLS, "maxPlatformCells");
        require(maxGraphNodes, HARD_MAX_GRAPH_NODES, "maxGraphNodes");
        require(maxGraphEdges, HARD_MAX_GRAPH_EDGES, "maxGraphEdges");
        require(maxRouteSegments, HARD_MAX_ROUTE_SEGMENTS, "maxRouteSegments");
        require(maxChunks, HARD_MAX_CHUNKS, "maxChunks");
        if (maxGeometryChecks <= 0L || maxGeometryChecks > HARD_MAX_GEOMETRY_CHECKS)
            throw new IllegalArgumentException("invalid maxGeometryChecks");
    }

    public static ViewpointTopologyLimits defaults() {
        return new ViewpointTopologyLimits(HARD_MAX_VIEWPOINT_PLANS, HARD_MAX_CANDIDATES,
                HARD_MAX_SELECTIONS, HARD_MAX_REFERENCES, HARD_MAX_ACCESS_PLANS, HARD_MAX_ACCESS_CELLS,
                HARD_MAX_PLATFORM_CELLS, HARD_MAX_GRAPH_NODES, HARD_MAX_GRAPH_EDGES,
                HARD_MAX_ROUTE_SEGMENTS, HARD_MAX_CHUNKS, HARD_MAX_GEOMETRY_CHECKS);
    }

    /**
     * The cast sends the version through the long overload of put, as maxGeometryChecks is, while
     * the other limits use the int overload.
     */
    public String rootSha256() {
        return new CanonicalSha256("dtc-road-network:viewpoint-topology-budgets:v1")
                .put((long) BUDGET_VERSION).put(maxViewpointPlans).put(maxCandidates).put(maxSelections)
                .put(maxReferences).put(maxAccessPlans).put(maxAccessCells).put(maxPlatformCells)
                .put(maxGraphNodes).put(maxGraphEdges).put(maxRouteSegments).put(maxChunks)
                .put(maxGeometryChecks).finish();
    }

    private static void require(int value, int maximum, String name) {
        if (value <= 0 || value > maximum) throw new IllegalArgumentException("invalid " + name);
    }
}
