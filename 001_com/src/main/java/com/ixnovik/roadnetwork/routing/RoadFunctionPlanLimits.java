/*
 * Holds four planning budgets, each checked in the canonical constructor against its hard maximum,
 * and hashes them under either a v1 or a v2 domain tag. defaults() builds the largest allowed
 * budget from the hard maxima.
 */
package com.ixnovik.roadnetwork.routing;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

public record RoadFunctionPlanLimits(
        int maxEdges,
        int maxTotalDestinations,
        int maxDestinationsPerDirection,
        long maxWorkUnits) {
    /**
     * Receipts accept only these two budget versions; format-1 plan data requires 1 and format-2
     * plan data requires 2.
     */
    public static final int BUDGET_VERSION = 1;
    public static final int TOPOLOGY_BUDGET_VERSION = 2;
    public static final int HARD_MAX_EDGES = 65_536;
    /**
     * 1 << 20 is 1,048,576.
     */
    public static final int HARD_MAX_TOTAL_DESTINATIONS = 1 << 20;
    public static final int HARD_MAX_DESTINATIONS_PER_DIRECTION = 4_096;
    public static final long HARD_MAX_WORK_UNITS = 8_388_608L;

    public RoadFunctionPlanLimits {
        require(maxEdges, HARD_MAX_EDGES, "maxEdges");
        require(maxTotalDestinations, HARD_MAX_TOTAL_DESTINATIONS, "maxTotalDestinations");
        require(maxDestinationsPerDirection, HARD_MAX_DESTINATIONS_PER_DIRECTION,
                "maxDestinationsPerDirection");
        // Work units use the same 1-to-max rule as require, written out separately because the
        // value is a long.
        if (maxWorkUnits <= 0 || maxWorkUnits > HARD_MAX_WORK_UNITS) {
            throw new IllegalArgumentException("invalid maxWorkUnits");
        }
    }

    public static RoadFunctionPlanLimits defaults() {
        return new RoadFunctionPlanLimits(HARD_MAX_EDGES, HARD_MAX_TOTAL_DESTINATIONS,
                HARD_MAX_DESTINATIONS_PER_DIRECTION, HARD_MAX_WORK_UNITS);
    }

    public String rootSha256() {
        // Format-v1 budget root; topologyAwareRootSha256 uses a separate v2 domain tag.
        return new CanonicalSha256("dtc-road-network:road-function-plan-limits:v1")
                .put(1L)
                .put(maxEdges)
                .put(maxTotalDestinations)
                .put(maxDestinationsPerDirection)
                .put(maxWorkUnits)
                .finish();
    }

    /**
     * Hashes the same fields as rootSha256 but with a v2 tag and a leading 2L, so the same limits
     * give two different roots.
     */
    public String topologyAwareRootSha256() {
        return new CanonicalSha256("dtc-road-network:road-function-plan-limits:v2")
                .put(2L)
                .put(maxEdges)
                .put(maxTotalDestinations)
                .put(maxDestinationsPerDirection)
                .put(maxWorkUnits)
                .finish();
    }

    /**
     * The accepted range is 1 through max inclusive, so zero is rejected.
     */
    private static void require(int value, int max, String name) {
        if (value <= 0 || value > max) {
            throw new IllegalArgumentException("invalid " + name);
        }
    }
}
