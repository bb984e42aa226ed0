/*
 * Records the counters, roots and outcome of one planning run, validates how they relate, and
 * hashes them into a receipt root. The short constructor passes an empty topology root to the full
 * one, which enforces every rule before assigning the fields. Budget version 1 must have no
 * topology root and version 2 must have one. rootSha256 picks its hash layout by budget version.
 * Plan data and results then compare these fields against their own state.
 */
package com.ixnovik.roadnetwork.routing;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;
import java.util.Optional;

public record RoadFunctionPlanningReceipt(
        int budgetVersion,
        long routeRevision,
        int assignmentsSubmitted,
        int assignmentsExamined,
        int assignmentsIssued,
        int destinationsSubmitted,
        int destinationsExamined,
        int graphNodesExamined,
        int graphEdgesExamined,
        long workUnits,
        RoadFunctionPlanningFailure outcome,
        String graphRootSha256,
        String engineeringRootSha256,
        String limitsRootSha256,
        Optional<String> topologyRootSha256) {
    /**
     * Because it supplies an empty topology root, this form only succeeds with budget version 1.
     */
    public RoadFunctionPlanningReceipt(
            int budgetVersion,
            long routeRevision,
            int assignmentsSubmitted,
            int assignmentsExamined,
            int assignmentsIssued,
            int destinationsSubmitted,
            int destinationsExamined,
            int graphNodesExamined,
            int graphEdgesExamined,
            long workUnits,
            RoadFunctionPlanningFailure outcome,
            String graphRootSha256,
            String engineeringRootSha256,
            String limitsRootSha256) {
        this(budgetVersion, routeRevision, assignmentsSubmitted, assignmentsExamined,
                assignmentsIssued, destinationsSubmitted, destinationsExamined, graphNodesExamined,
                graphEdgesExamined, workUnits, outcome, graphRootSha256, engineeringRootSha256,
                limitsRootSha256, Optional.empty());
    }

    public RoadFunctionPlanningReceipt(
            int budgetVersion,
            long routeRevision,
            int assignmentsSubmitted,
            int assignmentsExamined,
            int assignmentsIssued,
            int destinationsSubmitted,
            int destinationsExamined,
            int graphNodesExamined,
            int graphEdgesExamined,
            long workUnits,
            RoadFunctionPlanningFailure outcome,
            String graphRootSha256,
            String engineeringRootSha256,
            String limitsRootSha256,
            Optional<String> topologyRootSha256) {
        Optional<String> optionalTopologyRoot =
                Objects.requireNonNull(topologyRootSha256, "topologyRootSha256");
        boolean budgetV1 = budgetVersion == RoadFunctionPlanLimits.BUDGET_VERSION;
        boolean budgetV2 =
                budgetVersion == RoadFunctionPlanLimits.TOPOLOGY_BUDGET_VERSION;
        // Counts must form a chain: assignments issued ≤ examined ≤ submitted and destinations
        // examined ≤ submitted, with all counters and work units non-negative. Every root must be
        // accepted by isSha256, and the topology root is checked only for version 2. Revision 0
        // passes here and is rejected only for outcome NONE.
        if ((!budgetV1 && !budgetV2)
                || (budgetV1 && optionalTopologyRoot.isPresent())
                || (budgetV2
                        && (optionalTopologyRoot.isEmpty()
                        || !CanonicalSha256.isSha256(optionalTopologyRoot.orElseThrow())))
                || routeRevision < 0
                || assignmentsSubmitted < 0
                || assignmentsExamined < 0
                || assignmentsExamined > assignmentsSubmitted
                || assignmentsIssued < 0
                || assignmentsIssued > assignmentsExamined
                || destinationsSubmitted < 0
                || destinationsExamined < 0
                || destinationsExamined > destinationsSubmitted
                || graphNodesExamined < 0
                || graphEdgesExamined < 0
                || workUnits < 0
                || outcome == null
                || !CanonicalSha256.isSha256(graphRootSha256)
                || !CanonicalSha256.isSha256(engineeringRootSha256)
                || !CanonicalSha256.isSha256(limitsRootSha256)) {
            throw new IllegalArgumentException("invalid road-function planning receipt");
        }
        // An accepted outcome requires a revision of at least 1 and every submitted item examined
        // and issued; for example, 5 submitted, 5 examined and 4 issued is rejected, while the
        // same counts pass with a failure outcome.
        if (outcome == RoadFunctionPlanningFailure.NONE
                && (routeRevision < 1
                || assignmentsSubmitted != assignmentsIssued
                || assignmentsExamined != assignmentsIssued
                || destinationsSubmitted != destinationsExamined)) {
            throw new IllegalArgumentException("incomplete accepted road-function receipt");
        }
        this.budgetVersion = budgetVersion;
        this.routeRevision = routeRevision;
        this.assignmentsSubmitted = assignmentsSubmitted;
        this.assignmentsExamined = assignmentsExamined;
        this.assignmentsIssued = assignmentsIssued;
        this.destinationsSubmitted = destinationsSubmitted;
        this.destinationsExamined = destinationsExamined;
        this.graphNodesExamined = graphNodesExamined;
        this.graphEdgesExamined = graphEdgesExamined;
        this.workUnits = workUnits;
        this.outcome = outcome;
        this.graphRootSha256 = graphRootSha256;
        this.engineeringRootSha256 = engineeringRootSha256;
        this.limitsRootSha256 = limitsRootSha256;
        this.topologyRootSha256 = optionalTopologyRoot;
    }

    /**
     * The v2 layout inserts the topology root between the engineering and limits roots; the
     * constructor has already ensured it is present for this version. The outcome is hashed by its
     * enum name, so renaming a constant changes every root.
     */
    public String rootSha256() {
        if (budgetVersion == RoadFunctionPlanLimits.TOPOLOGY_BUDGET_VERSION) {
            return new CanonicalSha256(
                    "dtc-road-network:road-function-planning-receipt:v2")
                    .put(budgetVersion)
                    .put(routeRevision)
                    .put(assignmentsSubmitted)
                    .put(assignmentsExamined)
                    .put(assignmentsIssued)
                    .put(destinationsSubmitted)
                    .put(destinationsExamined)
                    .put(graphNodesExamined)
                    .put(graphEdgesExamined)
                    .put(workUnits)
                    .put(outcome.name())
                    .put(graphRootSha256)
                    .put(engineeringRootSha256)
                    .put(topologyRootSha256.orElseThrow())
                    .put(limitsRootSha256)
                    .finish();
        }
        // The v1 layout hashes the same counters without any topology root.
        return new CanonicalSha256("dtc-road-network:road-function-planning-receipt:v1")
                .put(budgetVersion)
                .put(routeRevision)
                .put(assignmentsSubmitted)
                .put(assignmentsExamined)
                .put(assignmentsIssued)
                .put(destinationsSubmitted)
                .put(destinationsExamined)
                .put(graphNodesExamined)
                .put(graphEdgesExamined)
                .put(workUnits)
                .put(outcome.name())
                .put(graphRootSha256)
                .put(engineeringRootSha256)
                .put(limitsRootSha256)
                .finish();
    }
}
