/*
 * Caps each count a topology verification may reach, keeping every limit between one and a fixed
 * hard maximum. defaults() yields the widest legal budget. rootSha256() fingerprints the chosen
 * limits together with BUDGET_VERSION, so two budgets match only if every limit and the version
 * agree.
 */
package com.ixnovik.roadnetwork.access.topology;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

/** Hard public budgets. */
public record AccessTopologyLimits(int maxPlans, int maxCells, int maxChunks,
        int maxReferences, int maxAttachments, int maxGraphNodes,
        int maxGraphEdges, int maxEngineeredRoutes,
        int maxAlignmentStations, long maxWorkUnits) {
    /**
     * Hashed first in rootSha256, so raising this changes every budget root, even when the limits
     * are unchanged.
     */
    public static final int BUDGET_VERSION = 1;
    public static final int HARD_MAX_PLANS = 4096;
    public static final int HARD_MAX_CELLS = 512 * 1024;
    public static final int HARD_MAX_CHUNKS = 128 * 1024;
    public static final int HARD_MAX_REFERENCES = 4096;
    public static final int HARD_MAX_ATTACHMENTS = 8192;
    public static final int HARD_MAX_GRAPH_NODES = 64 * 1024;
    public static final int HARD_MAX_GRAPH_EDGES = 256 * 1024;
    public static final int HARD_MAX_ENGINEERED_ROUTES = 256 * 1024;
    public static final int HARD_MAX_ALIGNMENT_STATIONS = 2 * 1024 * 1024;
    /**
     * Long because it is compared against maxWorkUnits, the only long limit.
     */
    public static final long HARD_MAX_WORK_UNITS = 8L * 1024 * 1024;

    public AccessTopologyLimits {
        require(maxPlans, HARD_MAX_PLANS, "maxPlans");
        require(maxCells, HARD_MAX_CELLS, "maxCells");
        require(maxChunks, HARD_MAX_CHUNKS, "maxChunks");
        require(maxReferences, HARD_MAX_REFERENCES, "maxReferences");
        require(maxAttachments, HARD_MAX_ATTACHMENTS, "maxAttachments");
        require(maxGraphNodes, HARD_MAX_GRAPH_NODES, "maxGraphNodes");
        require(maxGraphEdges, HARD_MAX_GRAPH_EDGES, "maxGraphEdges");
        require(maxEngineeredRoutes, HARD_MAX_ENGINEERED_ROUTES,
                "maxEngineeredRoutes");
        require(maxAlignmentStations, HARD_MAX_ALIGNMENT_STATIONS,
                "maxAlignmentStations");
        // Checked inline because require takes ints; the accepted range is 1 to 8,388,608 work
        // units.
        if (maxWorkUnits <= 0L || maxWorkUnits > HARD_MAX_WORK_UNITS) {
            throw new IllegalArgumentException("invalid maxWorkUnits");
        }
    }

    /**
     * Every limit is set to its hard maximum, which the constructor accepts since each range
     * includes its upper bound.
     */
    public static AccessTopologyLimits defaults() {
        return new AccessTopologyLimits(HARD_MAX_PLANS, HARD_MAX_CELLS,
                HARD_MAX_CHUNKS, HARD_MAX_REFERENCES, HARD_MAX_ATTACHMENTS,
                HARD_MAX_GRAPH_NODES, HARD_MAX_GRAPH_EDGES,
                HARD_MAX_ENGINEERED_ROUTES, HARD_MAX_ALIGNMENT_STATIONS,
                HARD_MAX_WORK_UNITS);
    }

    /**
     * The version is cast to long to pick the long put overload; the limits follow in declaration
     * order, and reordering them changes the root.
     */
    public String rootSha256() {
        return new CanonicalSha256("dtc-road-network:access-topology-budgets:v1")
                .put((long) BUDGET_VERSION)
                .put(maxPlans)
                .put(maxCells)
                .put(maxChunks)
                .put(maxReferences)
                .put(maxAttachments)
                .put(maxGraphNodes)
                .put(maxGraphEdges)
                .put(maxEngineeredRoutes)
                .put(maxAlignmentStations)
                .put(maxWorkUnits)
                .finish();
    }

    /**
     * The range is 1 to hardMax inclusive: for maxPlans, 4096 passes while 0 and 4097 throw.
     */
    private static void require(int value, int hardMax, String name) {
        if (value <= 0 || value > hardMax) {
            throw new IllegalArgumentException("invalid " + name);
        }
    }
}
