/*
 * Holds a finished gateway-backbone plan: the sparse graph, its gateway stubs, the roots of the
 * world, graph, policy and limits it was built from, two receipts, and a digest over them.
 * Instances come only through the package-private issue(), which needs a non-null IssueProof. The
 * constructor checks the roots, sorts the stubs into a fixed order and rejects an empty set, then
 * hashes the result. The capability queries return constant answers that do not depend on the
 * stored data.
 */
package com.ixnovik.roadnetwork.gateway.backbone;

import com.ixnovik.roadnetwork.model.SparseRoadGraph;
import com.ixnovik.roadnetwork.planning.GraphBudgetReceipt;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/** Issuer-private, immutable backbone planning capability value. */
public final class VerifiedGatewayBackbonePlan {
    private final long worldSeed;
    private final String worldIdentityRootSha256;
    private final String backboneGraphRootSha256;
    private final SparseRoadGraph graph;
    private final List<GatewayStub> stubs;
    private final String graphPolicyRootSha256;
    private final String limitsRootSha256;
    private final GraphBudgetReceipt graphBudgetReceipt;
    private final GatewayBackboneReceipt receipt;
    private final String rootSha256;

    private VerifiedGatewayBackbonePlan(IssueProof proof, long worldSeed,
                                        String worldIdentityRootSha256,
                                        String backboneGraphRootSha256,
                                        SparseRoadGraph graph,
                                        List<GatewayStub> stubs,
                                        String graphPolicyRootSha256,
                                        String limitsRootSha256,
                                        GraphBudgetReceipt graphBudgetReceipt,
                                        GatewayBackboneReceipt receipt) {
        // Only nullness is checked; the proof's content is never read, so its type alone limits
        // who can create a plan.
        Objects.requireNonNull(proof, "issue proof");
        this.worldSeed = worldSeed;
        this.worldIdentityRootSha256 = requireRoot(worldIdentityRootSha256,
                "world identity root");
        this.backboneGraphRootSha256 = requireRoot(backboneGraphRootSha256,
                "backbone graph root");
        this.graph = Objects.requireNonNull(graph, "graph");
        // Sorting by gateway id and then by gateway root makes the stub order, and so rootSha256,
        // independent of input order. toList() returns an unmodifiable list, and a null stubs
        // argument throws NullPointerException here.
        this.stubs = stubs.stream()
                .sorted(Comparator.comparing(GatewayStub::gatewayId)
                        .thenComparing(GatewayStub::gatewayRootSha256))
                .toList();
        // Checked after sorting, so an empty list fails even when every other argument is valid.
        if (this.stubs.isEmpty()) {
            throw new IllegalArgumentException(
                    "gateway backbone has no productive stubs");
        }
        this.graphPolicyRootSha256 = requireRoot(graphPolicyRootSha256,
                "graph policy root");
        this.limitsRootSha256 = requireRoot(limitsRootSha256, "limits root");
        this.graphBudgetReceipt = Objects.requireNonNull(
                graphBudgetReceipt, "graphBudgetReceipt");
        this.receipt = Objects.requireNonNull(receipt, "receipt");
        // The digest uses the graph's deterministicDigest rather than the graph object, and puts
        // the stub count before the stub roots. Neither receipt is hashed, so two plans that
        // differ only in receipts share rootSha256.
        CanonicalSha256 sha = new CanonicalSha256(
                "dtc-road-network:verified-gateway-backbone:v1")
                .put(worldSeed).put(this.worldIdentityRootSha256)
                .put(this.backboneGraphRootSha256)
                .put(graph.deterministicDigest())
                .put(this.graphPolicyRootSha256).put(this.limitsRootSha256)
                .put(this.stubs.size());
        this.stubs.forEach(stub -> sha.put(stub.rootSha256()));
        rootSha256 = sha.finish();
    }

    /**
     * Only forwards to the private constructor; all validation happens there.
     */
    static VerifiedGatewayBackbonePlan issue(IssueProof proof, long worldSeed,
            String worldIdentityRootSha256, String backboneGraphRootSha256,
            SparseRoadGraph graph, List<GatewayStub> stubs,
            String graphPolicyRootSha256, String limitsRootSha256,
            GraphBudgetReceipt graphBudgetReceipt,
            GatewayBackboneReceipt receipt) {
        return new VerifiedGatewayBackbonePlan(proof, worldSeed,
                worldIdentityRootSha256, backboneGraphRootSha256, graph,
                stubs, graphPolicyRootSha256, limitsRootSha256,
                graphBudgetReceipt, receipt);
    }

    public long worldSeed() { return worldSeed; }
    public String worldIdentityRootSha256() { return worldIdentityRootSha256; }
    public String backboneGraphRootSha256() { return backboneGraphRootSha256; }
    public SparseRoadGraph graph() { return graph; }
    public List<GatewayStub> stubs() { return stubs; }
    public String graphPolicyRootSha256() { return graphPolicyRootSha256; }
    public String limitsRootSha256() { return limitsRootSha256; }
    public GraphBudgetReceipt graphBudgetReceipt() { return graphBudgetReceipt; }
    public GatewayBackboneReceipt receipt() { return receipt; }
    public String rootSha256() { return rootSha256; }

    /**
     * Always reports every submitted gateway as a leaf, without inspecting the stubs or graph.
     */
    public boolean allSubmittedGatewaysAreLeaves() { return true; }

    /**
     * Always false, whatever the plan holds.
     */
    public boolean globalCityCensusVerified() { return false; }

    /**
     * These four permissions are each always false, so holding a plan never grants persistence,
     * world access, chunk loading or materialization.
     */
    public boolean persistenceAuthorized() { return false; }
    public boolean worldAccessAuthorized() { return false; }
    public boolean chunkLoadingAuthorized() { return false; }
    public boolean materializationAuthorized() { return false; }

    /**
     * Returns the input unchanged when CanonicalSha256.isSha256 accepts it; otherwise it throws
     * with the field name in the message.
     */
    private static String requireRoot(String sha256, String name) {
        if (!CanonicalSha256.isSha256(sha256)) {
            throw new IllegalArgumentException("invalid " + name);
        }
        return sha256;
    }

    /**
     * A package-private marker with no methods; code outside this package cannot name it, so it
     * cannot declare or build a proof for issue().
     */
    interface IssueProof {}
}
