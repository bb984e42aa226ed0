/*
 * Binds a junction-bound write plan to the physical structure plan that its base plan refers to,
 * together with a receipt for the physical merge. The constructor checks that the base plan's
 * physical root matches the given physical plan and that the receipt names the same base plan,
 * physical plan, chunk index and limits. It also checks that the receipt's counts agree with the
 * physical plan and stay within limits, and only then hashes the bound parts. Instances come only
 * from the package-private issue method with an IssueProof.
 */
package com.ixnovik.roadnetwork.materialization.core;

import com.ixnovik.roadnetwork.structure.physical.PhysicalStructurePlan;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;

/**
 * Junction-bound write plan bound to its physical structure plan. No world access, persistence, chunk loading, or materialization is authorized.
 */
public final class PhysicalStructureBoundCoreJunctionPlan {
    private final JunctionBoundCoreRoadWritePlan junctionPlan;
    private final PhysicalStructurePlan physicalPlan;
    /**
     * Only the limits digest is kept; the limits object is read during construction and not
     * stored.
     */
    private final String limitsRootSha256;
    private final CoreJunctionPhysicalMergeReceipt receipt;
    private final String rootSha256;

    /**
     * Proof of issuance.
     *
     * <p>The only permitted implementation is the nested proof class in {@link CoreJunctionPhysicalClaimCompiler}.</p>
     */
    sealed interface IssueProof permits CoreJunctionPhysicalClaimCompiler.PhysicalIssueProof {}

    private PhysicalStructureBoundCoreJunctionPlan(JunctionBoundCoreRoadWritePlan junctionPlan,
            PhysicalStructurePlan physicalPlan, CoreJunctionPhysicalMergeLimits limits,
            CoreJunctionPhysicalMergeReceipt receipt) {
        this.junctionPlan = Objects.requireNonNull(junctionPlan, "junctionPlan");
        this.physicalPlan = Objects.requireNonNull(physicalPlan, "physicalPlan");
        Objects.requireNonNull(limits, "limits");
        this.limitsRootSha256 = limits.rootSha256();
        this.receipt = Objects.requireNonNull(receipt, "receipt");
        // The first check ties the pair together: the base plan under the junction plan must
        // record this physical plan's root. The rest require the receipt to name the same roots,
        // to report the physical plan's chunk count and total writes as submitted, and to bind
        // every submitted underpass and every examined occurrence. Examined counts and work units
        // must also stay within the limits.
        if (!junctionPlan.basePlan().physicalStructurePlanRootSha256().equals(physicalPlan.rootSha256())
                || !junctionPlan.basePlan().rootSha256().equals(receipt.basePlanRootSha256())
                || !physicalPlan.rootSha256().equals(receipt.physicalPlanRootSha256())
                || !physicalPlan.chunkIndexRootSha256().equals(receipt.physicalChunkIndexRootSha256())
                || !limitsRootSha256.equals(receipt.limitsRootSha256())
                || physicalPlan.chunkCount() != receipt.planChunksSubmitted()
                || physicalPlan.totalWrites() != receipt.planClaimsSubmitted()
                || receipt.underpassesBound() != receipt.underpassesSubmitted()
                || receipt.physicalOccurrencesBound() != receipt.physicalOccurrencesExamined()
                || receipt.affectedPhysicalChunksExamined() > limits.maxAffectedPhysicalChunks()
                || receipt.affectedPhysicalClaimsExamined() > limits.maxAffectedPhysicalClaims()
                || receipt.physicalOccurrencesBound() > limits.maxPhysicalBackedOccurrences()
                || receipt.workUnits() > limits.maxWorkUnits()) {
            throw new IllegalArgumentException("incomplete physical junction binding");
        }
        // Computed only after all checks pass, combining the junction plan root, physical plan
        // root, limits root and receipt root in that order.
        this.rootSha256 = new CanonicalSha256("dtc-road-network:physical-structure-bound-core-junction-plan:v1")
                .put(junctionPlan.rootSha256()).put(physicalPlan.rootSha256()).put(limitsRootSha256)
                .put(receipt.rootSha256()).finish();
    }

    /**
     * Construction is reachable only through this method. The sealed IssueProof allows a single
     * implementation, and a null proof is refused.
     */
    static PhysicalStructureBoundCoreJunctionPlan issue(IssueProof proof, JunctionBoundCoreRoadWritePlan junctionPlan,
            PhysicalStructurePlan physicalPlan, CoreJunctionPhysicalMergeLimits limits,
            CoreJunctionPhysicalMergeReceipt receipt) {
        Objects.requireNonNull(proof, "proof");
        return new PhysicalStructureBoundCoreJunctionPlan(junctionPlan, physicalPlan, limits, receipt);
    }

    public JunctionBoundCoreRoadWritePlan junctionPlan() {
        return junctionPlan;
    }

    public PhysicalStructurePlan physicalPlan() {
        return physicalPlan;
    }

    public String limitsRootSha256() {
        return limitsRootSha256;
    }

    public CoreJunctionPhysicalMergeReceipt receipt() {
        return receipt;
    }

    public String rootSha256() {
        return rootSha256;
    }

    /**
     * Delegates to the junction plan, which in turn delegates to its base plan.
     */
    public boolean vehicleCapable() {
        return junctionPlan.vehicleCapable();
    }

    /**
     * Fixed false, like the world access, chunk loading and materialization queries below.
     */
    public boolean persistenceAuthorized() {
        return false;
    }

    public boolean worldAccessAuthorized() {
        return false;
    }

    public boolean chunkLoadingAuthorized() {
        return false;
    }

    public boolean materializationAuthorized() {
        return false;
    }
}
