/*
 * Records the roots and counts that a completed junction topology check produced, and commits them
 * all to one digest. Instances come only from issue, which needs a non-null IssueProof. That
 * sealed interface permits only JunctionTopologyVerifier.TopologyIssueProof, so only a holder of
 * such a value can issue evidence. The constructor requires every root to pass the SHA-256 check
 * and every count to be non-negative. It also requires the receipt's tallies to equal the counts,
 * then computes rootSha256 once. The four authorization queries all return false.
 */
package com.ixnovik.roadnetwork.junction.topology;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;

/** Evidence of a verified junction topology, issuable only with the verifier's proof. */
public final class VerifiedJunctionTopology {
    private final String junctionSetRootSha256;
    private final String junctionArtifactSha256;
    private final String graphRootSha256;
    private final String engineeringRootSha256;
    private final String alignmentRootSha256;
    private final String routeBindingSetRootSha256;
    private final String chunkBindingSetRootSha256;
    private final int planCount;
    private final int junctionCount;
    private final int legCount;
    private final int writeCount;
    private final int chunkCount;
    private final int graphNodeCount;
    private final int graphEdgeCount;
    private final int engineeredRouteCount;
    private final int routeSegmentCount;
    private final int alignmentRouteCount;
    private final int alignmentStationCount;
    private final JunctionTopologyLimits limits;
    private final JunctionTopologyReceipt receipt;
    /**
     * Computed once in the constructor and returned as is. Every input field is final, so it
     * cannot drift from them.
     */
    private final String rootSha256;

    private VerifiedJunctionTopology(JunctionTopologyArtifactRoots artifacts,
            String graphRoot, String engineeringRoot, String alignmentRoot,
            String routeBindingSetRoot, String chunkBindingSetRoot,
            int plans, int junctions, int legs, int writes, int chunks,
            int graphNodes, int graphEdges, int engineeringRoutes,
            int segments, int alignmentRoutes, int alignmentStations,
            JunctionTopologyLimits limits, JunctionTopologyReceipt receipt) {
        // The artifact roots were already validated by JunctionTopologyArtifactRoots, so only null
        // is checked here.
        var checkedArtifacts = Objects.requireNonNull(artifacts, "artifacts");
        junctionSetRootSha256 = checkedArtifacts.junctionSetRootSha256();
        junctionArtifactSha256 = checkedArtifacts.junctionArtifactSha256();
        graphRootSha256 = requireRoot(graphRoot, "graphRootSha256");
        engineeringRootSha256 = requireRoot(engineeringRoot, "engineeringRootSha256");
        alignmentRootSha256 = requireRoot(alignmentRoot, "alignmentRootSha256");
        routeBindingSetRootSha256 = requireRoot(routeBindingSetRoot,
                "routeBindingSetRootSha256");
        chunkBindingSetRootSha256 = requireRoot(chunkBindingSetRoot,
                "chunkBindingSetRootSha256");
        // Counts may be zero, and only negatives are rejected. The counts are not compared against
        // limits here.
        requireCount(plans, "planCount");
        requireCount(junctions, "junctionCount");
        requireCount(legs, "legCount");
        requireCount(writes, "writeCount");
        requireCount(chunks, "chunkCount");
        requireCount(graphNodes, "graphNodeCount");
        requireCount(graphEdges, "graphEdgeCount");
        requireCount(engineeringRoutes, "engineeredRouteCount");
        requireCount(segments, "routeSegmentCount");
        requireCount(alignmentRoutes, "alignmentRouteCount");
        requireCount(alignmentStations, "alignmentStationCount");
        planCount = plans;
        junctionCount = junctions;
        legCount = legs;
        writeCount = writes;
        chunkCount = chunks;
        graphNodeCount = graphNodes;
        graphEdgeCount = graphEdges;
        engineeredRouteCount = engineeringRoutes;
        routeSegmentCount = segments;
        alignmentRouteCount = alignmentRoutes;
        alignmentStationCount = alignmentStations;
        this.limits = Objects.requireNonNull(limits, "limits");
        this.receipt = Objects.requireNonNull(receipt, "receipt");
        // The receipt must report exactly the given counts. Both submitted and verified plans must
        // equal plans, and likewise for junctions. writes must match both writesChecked and
        // chunkPlacementsChecked. legs must match legsChecked and both the center and boundary
        // station checks, so legs of 12 needs 12 center and 12 boundary checks. Any mismatch
        // throws, so a partial receipt never yields evidence.
        if (receipt.submittedPlans() != plans || receipt.verifiedPlans() != plans
                || receipt.submittedJunctions() != junctions
                || receipt.verifiedJunctions() != junctions
                || receipt.legsChecked() != legs
                || receipt.writesChecked() != writes
                || receipt.chunkSlicesChecked() != chunks
                || receipt.chunkPlacementsChecked() != writes
                || receipt.graphNodesAvailable() != graphNodes
                || receipt.graphEdgesIndexed() != graphEdges
                || receipt.engineeredRoutesIndexed() != engineeringRoutes
                || receipt.routeSegmentsIndexed() != segments
                || receipt.alignmentRoutesAvailable() != alignmentRoutes
                || receipt.alignmentStationsAvailable() != alignmentStations
                || receipt.centerStationsChecked() != legs
                || receipt.boundaryStationsChecked() != legs) {
            throw new IllegalArgumentException("incomplete junction topology receipt");
        }
        // The artifact pair enters through its combined root rather than its two fields. Next come
        // the five other roots and the eleven counts in constructor order, then the limits and
        // receipt roots, so every field of the evidence feeds the digest.
        rootSha256 = new CanonicalSha256(
                "dtc-road-network:verified-junction-topology:v1")
                .put(checkedArtifacts.rootSha256())
                .put(graphRootSha256).put(engineeringRootSha256)
                .put(alignmentRootSha256).put(routeBindingSetRootSha256)
                .put(chunkBindingSetRootSha256)
                .put(plans).put(junctions).put(legs).put(writes).put(chunks)
                .put(graphNodes).put(graphEdges).put(engineeringRoutes)
                .put(segments).put(alignmentRoutes).put(alignmentStations)
                .put(limits.rootSha256()).put(receipt.rootSha256())
                .finish();
    }

    /**
     * This package-private interface is sealed with a single permitted implementation. As a
     * result, any IssueProof value is a JunctionTopologyVerifier.TopologyIssueProof.
     */
    sealed interface IssueProof
            permits JunctionTopologyVerifier.TopologyIssueProof {
    }

    static VerifiedJunctionTopology issue(IssueProof proof,
            JunctionTopologyArtifactRoots artifacts, String graphRoot,
            String engineeringRoot, String alignmentRoot,
            String routeBindingSetRoot, String chunkBindingSetRoot,
            int plans, int junctions, int legs, int writes, int chunks,
            int graphNodes, int graphEdges, int engineeringRoutes,
            int segments, int alignmentRoutes, int alignmentStations,
            JunctionTopologyLimits limits, JunctionTopologyReceipt receipt) {
        // proof is only null-checked and never read further, so its type alone gates issuance.
        Objects.requireNonNull(proof, "proof");
        return new VerifiedJunctionTopology(artifacts, graphRoot, engineeringRoot,
                alignmentRoot, routeBindingSetRoot, chunkBindingSetRoot,
                plans, junctions, legs, writes, chunks, graphNodes, graphEdges,
                engineeringRoutes, segments, alignmentRoutes, alignmentStations,
                limits, receipt);
    }

    public String junctionSetRootSha256() { return junctionSetRootSha256; }
    public String junctionArtifactSha256() { return junctionArtifactSha256; }
    public String graphRootSha256() { return graphRootSha256; }
    public String engineeringRootSha256() { return engineeringRootSha256; }
    public String alignmentRootSha256() { return alignmentRootSha256; }
    public String routeBindingSetRootSha256() { return routeBindingSetRootSha256; }
    public String chunkBindingSetRootSha256() { return chunkBindingSetRootSha256; }
    public int planCount() { return planCount; }
    public int junctionCount() { return junctionCount; }
    public int legCount() { return legCount; }
    public int writeCount() { return writeCount; }
    public int chunkCount() { return chunkCount; }
    public int graphNodeCount() { return graphNodeCount; }
    public int graphEdgeCount() { return graphEdgeCount; }
    public int engineeredRouteCount() { return engineeredRouteCount; }
    public int routeSegmentCount() { return routeSegmentCount; }
    public int alignmentRouteCount() { return alignmentRouteCount; }
    public int alignmentStationCount() { return alignmentStationCount; }
    /**
     * Limits are exposed only through their root, not as the record itself.
     */
    public String limitsRootSha256() { return limits.rootSha256(); }
    public JunctionTopologyReceipt receipt() { return receipt; }
    public String rootSha256() { return rootSha256; }

    /**
     * These are constant false, so this evidence grants no persistence, world access, chunk
     * loading or materialization.
     */
    public boolean persistenceAuthorized() { return false; }
    public boolean worldAccessAuthorized() { return false; }
    public boolean chunkLoadingAuthorized() { return false; }
    public boolean materializationAuthorized() { return false; }

    /**
     * Returns the value so it can be assigned inline to a final field.
     */
    private static String requireRoot(String value, String name) {
        if (!CanonicalSha256.isSha256(value)) {
            throw new IllegalArgumentException(name + " must be a lowercase SHA-256 root");
        }
        return value;
    }

    /**
     * Zero passes, so a topology with no chunks gives a chunkCount of 0.
     */
    private static void requireCount(int value, String name) {
        if (value < 0) {
            throw new IllegalArgumentException("negative " + name);
        }
    }
}
