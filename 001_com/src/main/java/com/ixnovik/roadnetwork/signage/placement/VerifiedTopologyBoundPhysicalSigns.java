/*
 * Records one successful cross-check between a set of physical sign plans and their topology-bound
 * authorizations, together with the SHA-256 roots of every input the check covered. Only the
 * nested proof type of TopologyBoundPhysicalSignVerifier can stand for IssueProof, and issue is
 * package-private, so instances come only from the placement package through that proof. The
 * constructor checks every root's format, the positive counts, and the receipt's totals against
 * the counts and the work limit. It then folds all values into one domain-separated digest. The
 * object is immutable and reports constant answers for which later actions it authorizes.
 */
package com.ixnovik.roadnetwork.signage.placement;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;
import java.util.Optional;

/** Verified binding of physical sign plans to their topology-bound authorizations. */
public final class VerifiedTopologyBoundPhysicalSigns {
    /**
     * Sentinel stored in physicalArtifactSha256 when no artifact was persisted; it is checked by
     * string equality wherever the artifact hash is read.
     */
    private static final String NO_PERSISTED_ARTIFACT = "NONE";

    private final long routeRevision;
    private final String physicalPlanSetRootSha256;
    private final String physicalArtifactSha256;
    private final String topologyReferenceSetRootSha256;
    private final String authorizationBindingRootSha256;
    private final String topologySignPlanRootSha256;
    private final String projectionRootSha256;
    private final String localizedLayoutPlanRootSha256;
    private final String replayRootSha256;
    private final String routingTopologyRootSha256;
    private final String graphRootSha256;
    private final String engineeringRootSha256;
    private final String alignmentRootSha256;
    /**
     * Only the limits' own root is kept; the limits object itself is read just once, for
     * maxWorkUnits during construction.
     */
    private final String limitsRootSha256;
    private final int physicalPlanCount;
    private final int authorizationCount;
    private final int targetCount;
    private final TopologyBoundPhysicalSignVerificationReceipt receipt;
    private final String rootSha256;

    private VerifiedTopologyBoundPhysicalSigns(
            IssueProof proof,
            long routeRevision,
            String physicalPlanSetRootSha256,
            String physicalArtifactSha256,
            String topologyReferenceSetRootSha256,
            String authorizationBindingRootSha256,
            String topologySignPlanRootSha256,
            String projectionRootSha256,
            String localizedLayoutPlanRootSha256,
            String replayRootSha256,
            String routingTopologyRootSha256,
            String graphRootSha256,
            String engineeringRootSha256,
            String alignmentRootSha256,
            TopologyBoundPhysicalSignVerificationLimits limits,
            int physicalPlanCount,
            int authorizationCount,
            int targetCount,
            TopologyBoundPhysicalSignVerificationReceipt receipt) {
        // The proof is only checked for being non-null and is not read further; its sealed type is
        // what limits who can call this constructor.
        Objects.requireNonNull(proof, "proof");
        // A successful verification must cover at least one revision, plan, authorization and
        // target, so a zero count is rejected as a malformed result rather than treated as an
        // empty success.
        if (routeRevision < 1L || physicalPlanCount < 1 || authorizationCount < 1 || targetCount < 1) {
            throw new IllegalArgumentException("invalid verified topology-bound physical-sign counts");
        }
        this.routeRevision = routeRevision;
        this.physicalPlanSetRootSha256 = requireRoot(physicalPlanSetRootSha256, "physical plan set");
        // The artifact hash is the one root that may also be the sentinel, so it cannot go through
        // requireRoot; the null check follows because the sentinel comparison alone does not
        // reject null.
        if (!NO_PERSISTED_ARTIFACT.equals(physicalArtifactSha256)
                && !CanonicalSha256.isSha256(physicalArtifactSha256)) {
            throw new IllegalArgumentException("invalid physical artifact root");
        }
        this.physicalArtifactSha256 = Objects.requireNonNull(physicalArtifactSha256,
                "physicalArtifactSha256");
        this.topologyReferenceSetRootSha256 = requireRoot(topologyReferenceSetRootSha256,
                "topology reference set");
        this.authorizationBindingRootSha256 = requireRoot(authorizationBindingRootSha256,
                "authorization binding");
        this.topologySignPlanRootSha256 = requireRoot(topologySignPlanRootSha256,
                "topology sign plan");
        this.projectionRootSha256 = requireRoot(projectionRootSha256, "projection");
        this.localizedLayoutPlanRootSha256 = requireRoot(localizedLayoutPlanRootSha256,
                "localized layout plan");
        this.replayRootSha256 = requireRoot(replayRootSha256, "replay");
        this.routingTopologyRootSha256 = requireRoot(routingTopologyRootSha256,
                "routing topology");
        this.graphRootSha256 = requireRoot(graphRootSha256, "graph");
        this.engineeringRootSha256 = requireRoot(engineeringRootSha256, "engineering");
        this.alignmentRootSha256 = requireRoot(alignmentRootSha256, "alignment");
        // The limits null check happens here, before limits.maxWorkUnits() is read in the receipt
        // check below.
        this.limitsRootSha256 = Objects.requireNonNull(limits, "limits").rootSha256();
        this.physicalPlanCount = physicalPlanCount;
        this.authorizationCount = authorizationCount;
        this.targetCount = targetCount;
        this.receipt = Objects.requireNonNull(receipt, "receipt");
        // Work units are the sum of the three counts and the receipt's structure cells, bound
        // chunks and evidence lookups, using exact long additions so an overflow throws instead of
        // wrapping; for example, 3 plans, 2 authorizations, 4 targets, 10 cells, 5 chunks and 12
        // lookups give 36.
        long workUnits = Math.addExact(Math.addExact(Math.addExact(
                        (long) physicalPlanCount, (long) authorizationCount), Math.addExact((long) targetCount,
                (long) receipt.structureCellsChecked())), Math.addExact((long) receipt.chunksBound(),
                (long) receipt.evidenceLookups()));
        // The receipt must describe exactly this result: every submitted plan examined, every
        // submitted authorization verified, all targets checked, six evidence lookups per
        // authorization (2 authorizations need 12), a work total equal to the sum above, and that
        // total within the configured limit.
        if (receipt.submittedPhysicalPlans() != physicalPlanCount
                || receipt.examinedPhysicalPlans() != physicalPlanCount
                || receipt.submittedAuthorizations() != authorizationCount
                || receipt.verifiedAuthorizations() != authorizationCount
                || receipt.targetsChecked() != targetCount
                || receipt.evidenceLookups() != authorizationCount * 6
                || receipt.workUnits() != workUnits
                || receipt.workUnits() > limits.maxWorkUnits()) {
            throw new IllegalArgumentException(
                    "invalid successful topology-bound physical-sign receipt");
        }
        // The root hashes every stored value under a fixed label and in a fixed order, with the
        // receipt represented by its own root. Reordering these puts, adding a field or changing
        // the label changes every root produced.
        this.rootSha256 = new CanonicalSha256("dtc-road-network:verified-topology-bound-physical-signs:v1")
                .put(routeRevision)
                .put(this.physicalPlanSetRootSha256)
                .put(this.physicalArtifactSha256)
                .put(this.topologyReferenceSetRootSha256)
                .put(this.authorizationBindingRootSha256)
                .put(this.topologySignPlanRootSha256)
                .put(this.projectionRootSha256)
                .put(this.localizedLayoutPlanRootSha256)
                .put(this.replayRootSha256)
                .put(this.routingTopologyRootSha256)
                .put(this.graphRootSha256)
                .put(this.engineeringRootSha256)
                .put(this.alignmentRootSha256)
                .put(this.limitsRootSha256)
                .put(physicalPlanCount)
                .put(authorizationCount)
                .put(targetCount)
                .put(receipt.rootSha256())
                .finish();
    }

    /**
     * Package-private factory that forwards unchanged to the constructor, so all validation
     * happens there.
     */
    static VerifiedTopologyBoundPhysicalSigns issue(
            IssueProof proof,
            long routeRevision,
            String physicalPlanSetRootSha256,
            String physicalArtifactSha256,
            String topologyReferenceSetRootSha256,
            String authorizationBindingRootSha256,
            String topologySignPlanRootSha256,
            String projectionRootSha256,
            String localizedLayoutPlanRootSha256,
            String replayRootSha256,
            String routingTopologyRootSha256,
            String graphRootSha256,
            String engineeringRootSha256,
            String alignmentRootSha256,
            TopologyBoundPhysicalSignVerificationLimits limits,
            int physicalPlanCount,
            int authorizationCount,
            int targetCount,
            TopologyBoundPhysicalSignVerificationReceipt receipt) {
        return new VerifiedTopologyBoundPhysicalSigns(
                proof,
                routeRevision,
                physicalPlanSetRootSha256,
                physicalArtifactSha256,
                topologyReferenceSetRootSha256,
                authorizationBindingRootSha256,
                topologySignPlanRootSha256,
                projectionRootSha256,
                localizedLayoutPlanRootSha256,
                replayRootSha256,
                routingTopologyRootSha256,
                graphRootSha256,
                engineeringRootSha256,
                alignmentRootSha256,
                limits,
                physicalPlanCount,
                authorizationCount,
                targetCount,
                receipt);
    }

    public long routeRevision() {
        return routeRevision;
    }

    public String physicalPlanSetRootSha256() {
        return physicalPlanSetRootSha256;
    }

    /**
     * Turns the sentinel back into an empty Optional, so callers never see the stored sentinel
     * string.
     */
    public Optional<String> physicalArtifactSha256() {
        return NO_PERSISTED_ARTIFACT.equals(physicalArtifactSha256)
                ? Optional.empty()
                : Optional.of(physicalArtifactSha256);
    }

    public String topologyReferenceSetRootSha256() {
        return topologyReferenceSetRootSha256;
    }

    public String authorizationBindingRootSha256() {
        return authorizationBindingRootSha256;
    }

    public String topologySignPlanRootSha256() {
        return topologySignPlanRootSha256;
    }

    public String projectionRootSha256() {
        return projectionRootSha256;
    }

    public String localizedLayoutPlanRootSha256() {
        return localizedLayoutPlanRootSha256;
    }

    public String replayRootSha256() {
        return replayRootSha256;
    }

    public String routingTopologyRootSha256() {
        return routingTopologyRootSha256;
    }

    public String graphRootSha256() {
        return graphRootSha256;
    }

    public String engineeringRootSha256() {
        return engineeringRootSha256;
    }

    public String alignmentRootSha256() {
        return alignmentRootSha256;
    }

    public String limitsRootSha256() {
        return limitsRootSha256;
    }

    public int physicalPlanCount() {
        return physicalPlanCount;
    }

    public int authorizationCount() {
        return authorizationCount;
    }

    public int targetCount() {
        return targetCount;
    }

    public TopologyBoundPhysicalSignVerificationReceipt receipt() {
        return receipt;
    }

    public String rootSha256() {
        return rootSha256;
    }

    /**
     * Returns true for every instance, because construction throws unless all the checks above
     * pass.
     */
    public boolean topologyCrossBindingVerified() {
        return true;
    }

    public boolean physicalPlacementAuthorized() {
        return true;
    }

    /**
     * True only when a real artifact hash was supplied instead of the sentinel.
     */
    public boolean persistedArtifactBound() {
        return !NO_PERSISTED_ARTIFACT.equals(physicalArtifactSha256);
    }

    /**
     * This and the three methods below return false for every instance, whether or not an artifact
     * is bound.
     */
    public boolean persistenceAuthorized() {
        return false;
    }

    public boolean materializationAuthorized() {
        return false;
    }

    public boolean worldAccessAuthorized() {
        return false;
    }

    public boolean chunkLoadingAuthorized() {
        return false;
    }

    /**
     * Shared format check for every mandatory root; the error message names the root that failed.
     */
    private static String requireRoot(String value, String name) {
        if (!CanonicalSha256.isSha256(value)) {
            throw new IllegalArgumentException("invalid " + name + " root");
        }
        return value;
    }

    /**
     * The permits clause is what restricts issuing to the verifier's nested proof type.
     */
    sealed interface IssueProof permits TopologyBoundPhysicalSignVerifier.VerificationIssueProof {
    }
}
