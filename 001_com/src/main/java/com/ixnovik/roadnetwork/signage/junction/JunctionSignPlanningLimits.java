/*
 * Immutable set of caps on junction-sign planning work: site, destination and target counts,
 * topology size, and per-site, per-target and total counters for queue, arc and relaxation steps.
 * The compact constructor checks every field against a fixed hard maximum and checks that each
 * per-site or per-target cap does not exceed its total. defaults supplies a valid preset, and
 * rootSha256 digests the whole set so that results can be tied to the exact limits used.
 */
package com.ixnovik.roadnetwork.signage.junction;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

public record JunctionSignPlanningLimits(
        int maxSites, int maxNamedDestinations, int maxTargetsPerSite,
        int maxTotalTargets, int maxTopologyNodes, int maxTopologyArcs,
        int maxTopologyRoutes, long maxQueuePopsPerSite,
        long maxTotalQueuePops, long maxQueuePushesPerSite,
        long maxTotalQueuePushes, long maxArcExaminationsPerSite,
        long maxTotalArcExaminations, long maxRelaxationsPerSite,
        long maxTotalRelaxations, int maxPathArcsPerTarget,
        long maxTotalPathArcs, long maxWorkUnits) {
    /**
     * Put first into rootSha256, so changing it changes every limits root even when the field
     * values stay the same.
     */
    public static final int BUDGET_VERSION = 2;
    public static final int HARD_MAX_SITES = 4_096;
    public static final int HARD_MAX_NAMED_DESTINATIONS = 16_384;
    public static final int HARD_MAX_TARGETS_PER_SITE = 8;
    public static final int HARD_MAX_TOTAL_TARGETS = 16_384;
    public static final int HARD_MAX_TOPOLOGY_NODES = 131_072;
    public static final int HARD_MAX_TOPOLOGY_ARCS = 524_288;
    public static final int HARD_MAX_TOPOLOGY_ROUTES = 262_144;
    public static final long HARD_MAX_QUEUE_POPS_PER_SITE = 524_289L;
    public static final long HARD_MAX_TOTAL_QUEUE_POPS = 16_781_312L;
    public static final long HARD_MAX_QUEUE_PUSHES_PER_SITE = 524_289L;
    public static final long HARD_MAX_TOTAL_QUEUE_PUSHES = 16_781_312L;
    /**
     * Evaluates to 1_048_576, twice the arc cap.
     */
    public static final long HARD_MAX_ARC_EXAMINATIONS_PER_SITE =
            Math.multiplyExact(HARD_MAX_TOPOLOGY_ARCS, 2L);
    public static final long HARD_MAX_TOTAL_ARC_EXAMINATIONS = 33_554_432L;
    public static final long HARD_MAX_RELAXATIONS_PER_SITE = 524_288L;
    public static final long HARD_MAX_TOTAL_RELAXATIONS = 16_777_216L;
    public static final int HARD_MAX_PATH_ARCS_PER_TARGET = 2_048;
    public static final long HARD_MAX_TOTAL_PATH_ARCS = 16_777_216L;
    public static final long HARD_MAX_WORK_UNITS = 67_108_864L;

    /**
     * Range checks run first, so a field out of its own range reports "invalid <field>" before the
     * per-item versus total comparison runs.
     */
    public JunctionSignPlanningLimits {
        require(maxSites, HARD_MAX_SITES, "maxSites");
        require(maxNamedDestinations, HARD_MAX_NAMED_DESTINATIONS,
                "maxNamedDestinations");
        require(maxTargetsPerSite, HARD_MAX_TARGETS_PER_SITE,
                "maxTargetsPerSite");
        require(maxTotalTargets, HARD_MAX_TOTAL_TARGETS,
                "maxTotalTargets");
        require(maxTopologyNodes, HARD_MAX_TOPOLOGY_NODES,
                "maxTopologyNodes");
        require(maxTopologyArcs, HARD_MAX_TOPOLOGY_ARCS,
                "maxTopologyArcs");
        require(maxTopologyRoutes, HARD_MAX_TOPOLOGY_ROUTES,
                "maxTopologyRoutes");
        require(maxQueuePopsPerSite, HARD_MAX_QUEUE_POPS_PER_SITE,
                "maxQueuePopsPerSite");
        require(maxTotalQueuePops, HARD_MAX_TOTAL_QUEUE_POPS,
                "maxTotalQueuePops");
        require(maxQueuePushesPerSite, HARD_MAX_QUEUE_PUSHES_PER_SITE,
                "maxQueuePushesPerSite");
        require(maxTotalQueuePushes, HARD_MAX_TOTAL_QUEUE_PUSHES,
                "maxTotalQueuePushes");
        require(maxArcExaminationsPerSite,
                HARD_MAX_ARC_EXAMINATIONS_PER_SITE,
                "maxArcExaminationsPerSite");
        require(maxTotalArcExaminations,
                HARD_MAX_TOTAL_ARC_EXAMINATIONS,
                "maxTotalArcExaminations");
        require(maxRelaxationsPerSite, HARD_MAX_RELAXATIONS_PER_SITE,
                "maxRelaxationsPerSite");
        require(maxTotalRelaxations, HARD_MAX_TOTAL_RELAXATIONS,
                "maxTotalRelaxations");
        require(maxPathArcsPerTarget, HARD_MAX_PATH_ARCS_PER_TARGET,
                "maxPathArcsPerTarget");
        require(maxTotalPathArcs, HARD_MAX_TOTAL_PATH_ARCS,
                "maxTotalPathArcs");
        require(maxWorkUnits, HARD_MAX_WORK_UNITS, "maxWorkUnits");
        // Equal values pass. For example, maxQueuePopsPerSite 20_000 with maxTotalQueuePops 10_000
        // is within both hard ranges but throws here.
        if (maxQueuePopsPerSite > maxTotalQueuePops
                || maxQueuePushesPerSite > maxTotalQueuePushes
                || maxArcExaminationsPerSite
                > maxTotalArcExaminations
                || maxRelaxationsPerSite
                > maxTotalRelaxations
                || maxPathArcsPerTarget
                > maxTotalPathArcs) {
            throw new IllegalArgumentException(
                    "per-item sign limit exceeds total limit");
        }
    }

    /**
     * Topology, path-arc-per-target and work-unit caps sit at their hard maximum; the others are
     * smaller, e.g. 3_072 total targets is 1_024 sites times 3 targets, and 16_384 pops per site
     * is below the 4_194_304 total.
     */
    public static JunctionSignPlanningLimits defaults() {
        return new JunctionSignPlanningLimits(
                1_024,
                4_096,
                3,
                3_072,
                HARD_MAX_TOPOLOGY_NODES,
                HARD_MAX_TOPOLOGY_ARCS,
                HARD_MAX_TOPOLOGY_ROUTES,
                16_384L,
                4_194_304L,
                16_384L,
                4_194_304L,
                65_536L,
                16_777_216L,
                16_384L,
                4_194_304L,
                HARD_MAX_PATH_ARCS_PER_TARGET,
                4_194_304L,
                HARD_MAX_WORK_UNITS);
    }

    /**
     * The order of the puts defines the encoding, so reordering, adding or removing a field
     * changes every root. The version is cast to long so that the long overload of put is used.
     */
    public String rootSha256() {
        return new CanonicalSha256(
                "dtc-road-network:junction-sign-planning-limits:v2")
                .put((long) BUDGET_VERSION).put(maxSites)
                .put(maxNamedDestinations).put(maxTargetsPerSite)
                .put(maxTotalTargets).put(maxTopologyNodes)
                .put(maxTopologyArcs).put(maxTopologyRoutes)
                .put(maxQueuePopsPerSite).put(maxTotalQueuePops)
                .put(maxQueuePushesPerSite).put(maxTotalQueuePushes)
                .put(maxArcExaminationsPerSite)
                .put(maxTotalArcExaminations)
                .put(maxRelaxationsPerSite).put(maxTotalRelaxations)
                .put(maxPathArcsPerTarget).put(maxTotalPathArcs)
                .put(maxWorkUnits).finish();
    }

    /**
     * Zero and negative values are rejected, and the hard maximum is inclusive: maxSites 4_096
     * passes, while 4_097 throws "invalid maxSites".
     */
    private static void require(
            int value, int hard_max, String field_name) {
        if (value <= 0 || value > hard_max) {
            throw new IllegalArgumentException("invalid " + field_name);
        }
    }

    private static void require(
            long value, long hard_max, String field_name) {
        if (value <= 0 || value > hard_max) {
            throw new IllegalArgumentException("invalid " + field_name);
        }
    }
}
