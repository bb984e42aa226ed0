/*
 * Holds the single proof value that both localized plan types require at issue, so those plans can
 * only be built through these bind methods. The two-argument overloads attach destination names to
 * a logical plan, or attach road designations to such a result. The three-argument overload chains
 * the two steps.
 */
package com.ixnovik.roadnetwork.signage.junction.localized;

import com.ixnovik.roadnetwork.routing.localized.LocalizedRoadDesignationSet;
import com.ixnovik.roadnetwork.signage.junction.TopologyBoundSignPlan;

import java.util.Objects;

/** Binds sign plans to destination names and road designations. */
public final class LocalizedJunctionSignBinder {
    /**
     * One shared instance; the private constructor of BindIssueProof means only this class can
     * create it.
     */
    private static final BindIssueProof BIND_ISSUE_PROOF = new BindIssueProof();

    static final class BindIssueProof
            implements LocalizedTopologyBoundSignPlan.IssueProof,
            FullyLocalizedTopologyBoundSignPlan.IssueProof {
        private BindIssueProof() { }
    }

    /**
     * Null-checks both inputs here before issuing; a null plan is reported under the name
     * "logicalPlan".
     */
    public LocalizedTopologyBoundSignPlan bind(TopologyBoundSignPlan plan,
                                               LocalizedJunctionSignNameSet names) {
        return LocalizedTopologyBoundSignPlan.issue(
                BIND_ISSUE_PROOF, Objects.requireNonNull(plan, "logicalPlan"),
                Objects.requireNonNull(names, "names"));
    }

    /** Binds already-localized road designations to a destination presentation. */
    public FullyLocalizedTopologyBoundSignPlan bind(
            LocalizedTopologyBoundSignPlan destinationPresentation,
            LocalizedRoadDesignationSet roadDesignations) {
        return FullyLocalizedTopologyBoundSignPlan.issue(
                BIND_ISSUE_PROOF,
                Objects.requireNonNull(destinationPresentation,
                        "destinationPresentation"),
                Objects.requireNonNull(roadDesignations, "roadDesignations"));
    }

    public FullyLocalizedTopologyBoundSignPlan bind(TopologyBoundSignPlan plan,
            LocalizedJunctionSignNameSet destinations,
            LocalizedRoadDesignationSet roadDesignations) {
        // The inner bind runs first, so the destination-name checks finish before any
        // road-designation binding is attempted.
        return bind(bind(plan, destinations), roadDesignations);
    }
}
