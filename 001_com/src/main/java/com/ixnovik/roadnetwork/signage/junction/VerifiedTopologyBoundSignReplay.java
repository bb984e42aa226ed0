/*
 * Records a sign replay that has passed verification by tying a topology-bound sign plan's route
 * revision and upstream SHA-256 roots, the replay limits root and the accepted receipt into one
 * value with its own root hash. Instances come only from the package-private issue method, which
 * needs an IssueProof; that interface is sealed to the verifier's ReplayIssueProof. The
 * constructor first checks the plan's roots, then rejects a receipt that failed, names another
 * plan or limits root, exceeds the work cap, or reports work other than the verifier's expected
 * count. None of the authorization queries returns true.
 */
package com.ixnovik.roadnetwork.signage.junction;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;

public final class VerifiedTopologyBoundSignReplay {
    private final long routeRevision;
    private final String planRootSha256;
    private final String graphRootSha256;
    private final String engineeringRootSha256;
    private final String alignmentRootSha256;
    private final String topologyRootSha256;
    private final String roadFunctionPlanRootSha256;
    private final String bindingSetRootSha256;
    private final String nameSetRootSha256;
    private final String planningLimitsRootSha256;
    private final String replayLimitsRootSha256;
    private final TopologyBoundSignReplayReceipt receipt;
    private final String rootSha256;

    private VerifiedTopologyBoundSignReplay(IssueProof proof, TopologyBoundSignPlan plan,
                                             TopologyBoundSignReplayLimits limits,
                                             TopologyBoundSignReplayReceipt receipt) {
        // The proof is only null-checked and never stored; being able to pass it is what limits
        // who can issue.
        Objects.requireNonNull(proof, "proof");
        Objects.requireNonNull(plan, "plan");
        Objects.requireNonNull(limits, "limits");
        this.routeRevision = plan.routeRevision();
        // Each plan root must be a SHA-256 string, or construction fails before the receipt is
        // looked at.
        this.planRootSha256 = requireRoot(plan.rootSha256());
        this.graphRootSha256 = requireRoot(plan.graphRootSha256());
        this.engineeringRootSha256 = requireRoot(plan.engineeringRootSha256());
        this.alignmentRootSha256 = requireRoot(plan.alignmentRootSha256());
        this.topologyRootSha256 = requireRoot(plan.junctionRoutingTopologyRootSha256());
        this.roadFunctionPlanRootSha256 = requireRoot(plan.roadFunctionPlanRootSha256());
        this.bindingSetRootSha256 = requireRoot(plan.roadFunctionSignBindingSetRootSha256());
        this.nameSetRootSha256 = requireRoot(plan.nameSetRootSha256());
        this.planningLimitsRootSha256 = requireRoot(plan.limitsRootSha256());
        this.replayLimitsRootSha256 = limits.rootSha256();
        this.receipt = Objects.requireNonNull(receipt, "receipt");
        // The fields are assigned first so the receipt is compared against the stored roots. A
        // receipt whose work units equal the expected work but exceed limits.maxWorkUnits is still
        // rejected, and so is one within the cap whose count differs from expectedWork by even one
        // unit.
        if (receipt.outcome() != TopologyBoundSignReplayFailure.NONE
                || !receipt.planRootSha256().equals(planRootSha256)
                || !receipt.limitsRootSha256().equals(replayLimitsRootSha256)
                || receipt.workUnits() > limits.maxWorkUnits()
                || receipt.workUnits() != TopologyBoundSignReplayVerifier.expectedWork(receipt.submittedNames(),
                        receipt.submittedSigns(), receipt.submittedTargets(), receipt.submittedPathArcs())) {
            throw new IllegalArgumentException("invalid verified sign replay receipt");
        }
        // The root covers the revision, every plan root, the replay limits root and the receipt
        // root in this fixed order under a versioned domain string, so reordering the puts or
        // changing the string changes every issued root.
        this.rootSha256 = new CanonicalSha256(
                "dtc-road-network:verified-topology-bound-sign-replay:v1").put(routeRevision)
                .put(planRootSha256).put(graphRootSha256).put(engineeringRootSha256).put(alignmentRootSha256)
                .put(topologyRootSha256).put(roadFunctionPlanRootSha256).put(bindingSetRootSha256)
                .put(nameSetRootSha256).put(planningLimitsRootSha256).put(replayLimitsRootSha256)
                .put(receipt.rootSha256()).finish();
    }

    static VerifiedTopologyBoundSignReplay issue(IssueProof proof, TopologyBoundSignPlan plan,
                                                 TopologyBoundSignReplayLimits limits,
                                                 TopologyBoundSignReplayReceipt receipt) {
        return new VerifiedTopologyBoundSignReplay(proof, plan, limits, receipt);
    }

    public long routeRevision() { return routeRevision; }
    public String planRootSha256() { return planRootSha256; }
    public String graphRootSha256() { return graphRootSha256; }
    public String engineeringRootSha256() { return engineeringRootSha256; }
    public String alignmentRootSha256() { return alignmentRootSha256; }
    public String topologyRootSha256() { return topologyRootSha256; }
    public String roadFunctionPlanRootSha256() { return roadFunctionPlanRootSha256; }
    public String bindingSetRootSha256() { return bindingSetRootSha256; }
    public String nameSetRootSha256() { return nameSetRootSha256; }
    public String planningLimitsRootSha256() { return planningLimitsRootSha256; }
    public String replayLimitsRootSha256() { return replayLimitsRootSha256; }
    public TopologyBoundSignReplayReceipt receipt() { return receipt; }
    public String rootSha256() { return rootSha256; }
    /**
     * These five flags are constant false, so a verified replay by itself grants no persistence,
     * placement, materialization, world access or chunk loading.
     */
    public boolean persistenceAuthorized() { return false; }
    public boolean physicalPlacementAuthorized() { return false; }
    public boolean materializationAuthorized() { return false; }
    public boolean worldAccessAuthorized() { return false; }
    public boolean chunkLoadingAuthorized() { return false; }

    /**
     * Throws IllegalArgumentException for any value CanonicalSha256.isSha256 rejects, otherwise
     * returns it unchanged.
     */
    private static String requireRoot(String value) {
        if (!CanonicalSha256.isSha256(value)) {
            throw new IllegalArgumentException("invalid sign replay root");
        }
        return value;
    }

    sealed interface IssueProof permits TopologyBoundSignReplayVerifier.ReplayIssueProof {}
}
