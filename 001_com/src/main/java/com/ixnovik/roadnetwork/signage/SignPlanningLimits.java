/*
 * Holds the six per-job caps that SignPlanner enforces. The constructor checks that each cap lies
 * between 1 and its fixed hard maximum and throws IllegalArgumentException otherwise.
 */
package com.ixnovik.roadnetwork.signage;

/** Explicit, hard caps for a bounded planning job. */
public record SignPlanningLimits(
        int maxSites,
        int maxNamedDestinations,
        int maxDestinationsPerSite,
        int maxVisitedNodesPerSite,
        int maxPathEdges,
        int maxTotalTargets
) {
    public static final int HARD_MAX_SITES = 4096;
    public static final int HARD_MAX_NAMED_DESTINATIONS = 16384;
    public static final int HARD_MAX_DESTINATIONS_PER_SITE = 8;
    public static final int HARD_MAX_VISITED_NODES_PER_SITE = 8192;
    public static final int HARD_MAX_PATH_EDGES = 2048;
    public static final int HARD_MAX_TOTAL_TARGETS = 16384;

    /**
     * Example: a maxDestinationsPerSite of 0 or 9 throws, since its allowed range is 1 to 8.
     */
    public SignPlanningLimits {
        requireBound(maxSites, HARD_MAX_SITES, "maxSites");
        requireBound(maxNamedDestinations, HARD_MAX_NAMED_DESTINATIONS,
                "maxNamedDestinations");
        requireBound(maxDestinationsPerSite,
                HARD_MAX_DESTINATIONS_PER_SITE, "maxDestinationsPerSite");
        requireBound(maxVisitedNodesPerSite,
                HARD_MAX_VISITED_NODES_PER_SITE, "maxVisitedNodesPerSite");
        requireBound(maxPathEdges, HARD_MAX_PATH_EDGES, "maxPathEdges");
        requireBound(maxTotalTargets, HARD_MAX_TOTAL_TARGETS, "maxTotalTargets");
    }

    /** Default limits, well below the hard caps. */
    public static SignPlanningLimits defaults() {
        // Defaults: 1024 sites, 4096 named destinations, 3 destinations per site, 4096 settled
        // nodes per site, 1024 path edges and 3072 total targets.
        return new SignPlanningLimits(1024, 4096,
                3, 4096, 1024, 3072);
    }

    private static void requireBound(int value, int hardMax, String name) {
        // Both ends of the range are inclusive.
        if (value < 1 || value > hardMax) {
            throw new IllegalArgumentException(name
                    + " must be in [1," + hardMax + "]");
        }
    }
}
