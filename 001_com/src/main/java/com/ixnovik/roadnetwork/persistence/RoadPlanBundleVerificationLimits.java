/*
 * Holds the ceilings that bound one complete road-plan bundle verification: byte sizes per
 * artifact and in total, item counts, preflight work and routing effort. The compact constructor
 * rejects an instance if any single component is outside its fixed range. defaults() builds an
 * instance with every component at its own upper bound. preflightLimits() passes five of these
 * values on as the budget for chunk-archive preflight, after first requiring a nonzero
 * slice-decode budget.
 */
package com.ixnovik.roadnetwork.persistence;

import com.ixnovik.roadnetwork.materialization.ChunkArchivePreflightLimits;

/**
 * Hard ceilings for one complete bundle verification.
 */
public record RoadPlanBundleVerificationLimits(
    long maxEngineeredGraphBytes,
    long maxEngineeringArtifactBytes,
    long maxNamePlanBytes,
    long maxSignPlanBytes,
    long maxStructureArtifactBytes,
    long maxJunctionArtifactBytes,
    long maxAccessArtifactBytes,
    long maxArchiveBytes,
    long maxTotalBytes,
    int maxStructureManifests,
    int maxJunctionPlans,
    int maxJunctions,
    int maxJunctionWrites,
    int maxJunctionChunks,
    int maxAccessPlans,
    int maxAccessCells,
    int maxAccessRequestStations,
    int maxAccessChunks,
    int maxArchiveSliceDecodes,
    long maxCrossArtifactProtectionChecks,
    long maxPreflightWrites,
    long maxPreflightStructureBindings,
    long maxPreflightOwnershipChecks,
    int maxGatewayBatches,
    int maxGatewayEndpoints,
    int maxRoutingVisitedNodesPerSign,
    long maxRoutingVisitedNodesTotal,
    long maxRoutingEdgesExaminedPerSign,
    long maxRoutingEdgesExaminedTotal,
    int maxRoutingPathEdgesPerTarget
) {
    /**
     * Hard maximum sign-plan decode ceiling for one bundle.
     */
    public static final long HARD_MAX_SIGN_PLAN_BYTES = 64L << 20;

    /**
     * Total byte ceiling for the bundle (736 MiB).
     */
    public static final long HARD_MAX_TOTAL_BYTES = 771751936L;

    /**
     * These constants are the upper bounds for their components and also the values defaults()
     * uses; other ceilings use inline literals in both places, so changing one bound means editing
     * both spots. 16384 here caps structure manifests.
     */
    public static final int HARD_MAX_STRUCTURE_MANIFESTS = 16384;
    public static final long HARD_MAX_CROSS_ARTIFACT_PROTECTION_CHECKS = 67108864L;
    public static final long HARD_MAX_ROUTING_VISITED_NODES_TOTAL = 33554432L;
    public static final long HARD_MAX_ROUTING_EDGES_EXAMINED_PER_SIGN = 1048576L;
    /**
     * 4294967296 is 2^32, above the int range, so this constant and its component must stay long.
     */
    public static final long HARD_MAX_ROUTING_EDGES_EXAMINED_TOTAL = 4294967296L;

    /**
     * Each component is checked on its own and no relation between fields is enforced, so
     * maxTotalBytes may be smaller than a per-artifact ceiling. Byte ceilings need at least 1
     * (total at least 8), routing ceilings need at least 1, and count ceilings may be 0.
     */
    public RoadPlanBundleVerificationLimits {
        // A zero count ceiling is accepted here. For example, maxArchiveSliceDecodes = 0 builds a
        // valid instance that still fails later in preflightLimits().
        if (
            maxEngineeredGraphBytes < 1
            || maxEngineeredGraphBytes > 67108864L
            || maxEngineeringArtifactBytes < 1
            || maxEngineeringArtifactBytes > 134217728L
            || maxNamePlanBytes < 1
            || maxNamePlanBytes > 33554432L
            || maxSignPlanBytes < 1
            || maxSignPlanBytes > HARD_MAX_SIGN_PLAN_BYTES
            || maxStructureArtifactBytes < 1
            || maxStructureArtifactBytes > 134217728L
            || maxJunctionArtifactBytes < 1
            || maxJunctionArtifactBytes > 134217728L
            || maxAccessArtifactBytes < 1
            || maxAccessArtifactBytes > 67108864L
            || maxArchiveBytes < 1
            || maxArchiveBytes > 134217728L
            || maxTotalBytes < 8
            || maxTotalBytes > HARD_MAX_TOTAL_BYTES
            || maxStructureManifests < 0
            || maxStructureManifests > HARD_MAX_STRUCTURE_MANIFESTS
            || maxJunctionPlans < 0
            || maxJunctionPlans > 4096
            || maxJunctions < 0
            || maxJunctions > 16384
            || maxJunctionWrites < 0
            || maxJunctionWrites > 1048576
            || maxJunctionChunks < 0
            || maxJunctionChunks > 262144
            || maxAccessPlans < 0
            || maxAccessPlans > 4096
            || maxAccessCells < 0
            || maxAccessCells > 524288
            || maxAccessRequestStations < 0
            || maxAccessRequestStations > 262144
            || maxAccessChunks < 0
            || maxAccessChunks > 131072
            || maxArchiveSliceDecodes < 0
            || maxArchiveSliceDecodes > 262144
            || maxCrossArtifactProtectionChecks < 0
            || maxCrossArtifactProtectionChecks
                > HARD_MAX_CROSS_ARTIFACT_PROTECTION_CHECKS
            || maxPreflightWrites < 1
            || maxPreflightWrites > 134217728L
            || maxPreflightStructureBindings < 1
            || maxPreflightStructureBindings > 134217728L
            || maxPreflightOwnershipChecks < 1
            || maxPreflightOwnershipChecks > 16777216L
            || maxGatewayBatches < 0
            || maxGatewayBatches > 16384
            || maxGatewayEndpoints < 0
            || maxGatewayEndpoints > 262144
            || maxRoutingVisitedNodesPerSign < 1
            || maxRoutingVisitedNodesPerSign > 8192
            || maxRoutingVisitedNodesTotal < 1
            || maxRoutingVisitedNodesTotal
                > HARD_MAX_ROUTING_VISITED_NODES_TOTAL
            || maxRoutingEdgesExaminedPerSign < 1
            || maxRoutingEdgesExaminedPerSign
                > HARD_MAX_ROUTING_EDGES_EXAMINED_PER_SIGN
            || maxRoutingEdgesExaminedTotal < 1
            || maxRoutingEdgesExaminedTotal
                > HARD_MAX_ROUTING_EDGES_EXAMINED_TOTAL
            || maxRoutingPathEdgesPerTarget < 1
            || maxRoutingPathEdgesPerTarget > 2048
        ) {
            // Every violation gives the same message, so a caller cannot tell which component was
            // out of range.
            throw new IllegalArgumentException("INVALID_BUNDLE_VERIFICATION_LIMITS");
        }
    }

    /**
     * Every argument equals the upper bound its component is checked against, so this is the most
     * permissive instance the constructor accepts.
     */
    public static RoadPlanBundleVerificationLimits defaults() {
        // Arguments are positional and must follow the record component order exactly; many share
        // a type, so swapping two would still compile.
        return new RoadPlanBundleVerificationLimits(
            67108864L,
            134217728L,
            33554432L,
            HARD_MAX_SIGN_PLAN_BYTES,
            134217728L,
            134217728L,
            67108864L,
            134217728L,
            HARD_MAX_TOTAL_BYTES,
            HARD_MAX_STRUCTURE_MANIFESTS,
            4096,
            16384,
            1048576,
            262144,
            4096,
            524288,
            262144,
            131072,
            262144,
            HARD_MAX_CROSS_ARTIFACT_PROTECTION_CHECKS,
            134217728L,
            134217728L,
            16777216L,
            16384,
            262144,
            8192,
            HARD_MAX_ROUTING_VISITED_NODES_TOTAL,
            HARD_MAX_ROUTING_EDGES_EXAMINED_PER_SIGN,
            HARD_MAX_ROUTING_EDGES_EXAMINED_TOTAL,
            2048
        );
    }

    /**
     * Package-private bridge that turns these limits into the budget for chunk-archive preflight.
     */
    ChunkArchivePreflightLimits preflightLimits() {
        // The constructor allows zero slice decodes, but preflight needs at least one. Zero
        // therefore fails here with an IllegalStateException, not at construction time.
        if (maxArchiveSliceDecodes < 1) {
            throw new IllegalStateException("PREFLIGHT_CHUNK_BUDGET_EXHAUSTED");
        }
        // Passes the slice-decode count, the archive byte ceiling, and the three preflight
        // ceilings positionally. The order must match the parameter order of
        // ChunkArchivePreflightLimits.
        return new ChunkArchivePreflightLimits(
            maxArchiveSliceDecodes,
            maxArchiveBytes,
            maxPreflightWrites,
            maxPreflightStructureBindings,
            maxPreflightOwnershipChecks
        );
    }
}
