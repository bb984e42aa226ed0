/*
 * Records the counters, outcome and input roots of one junction sign adaptation, and enforces
 * their consistency when built. The compact constructor requires the current budget version,
 * non-negative counts, examined or indexed counts no larger than their submitted or available
 * totals, and six valid SHA-256 roots. A NONE outcome further requires every paired count to be
 * complete, while any other outcome forbids issued bindings. rootSha256 digests all fields, so a
 * binding set can fold this receipt into its own root.
 */
package com.ixnovik.roadnetwork.signage.junction.function;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;

public record JunctionRoadFunctionSignReceipt(
        int budgetVersion,
        int submittedIntents,
        int examinedIntents,
        int issuedBindings,
        int submittedTargets,
        int examinedTargets,
        int graphEdgesAvailable,
        int graphEdgesIndexed,
        int engineeringRoutesAvailable,
        int engineeringRoutesIndexed,
        int engineeringSegmentsAvailable,
        int engineeringSegmentsExamined,
        int topologyNodesAvailable,
        int topologyRoutesAvailable,
        int topologyArcsAvailable,
        int functionAssignmentsAvailable,
        int functionAssignmentsIndexed,
        int functionDestinationsAvailable,
        int functionDestinationsIndexed,
        long workUnits,
        JunctionRoadFunctionSignFailure outcome,
        String graphRootSha256,
        String engineeringRootSha256,
        String alignmentRootSha256,
        String junctionRoutingTopologyRootSha256,
        String roadFunctionPlanRootSha256,
        String limitsRootSha256
) {
    public JunctionRoadFunctionSignReceipt {
        // Each examined or indexed counter is capped by its submitted or available partner, and
        // issued bindings by examined intents. The topology counts and workUnits only need to be
        // non-negative. For example, submittedIntents 4 with examinedIntents 5 is rejected.
        if (budgetVersion != JunctionRoadFunctionSignLimits.BUDGET_VERSION
                || submittedIntents < 0 || examinedIntents < 0 || issuedBindings < 0
                || submittedTargets < 0 || examinedTargets < 0
                || graphEdgesAvailable < 0 || graphEdgesIndexed < 0
                || engineeringRoutesAvailable < 0 || engineeringRoutesIndexed < 0
                || engineeringSegmentsAvailable < 0 || engineeringSegmentsExamined < 0
                || topologyNodesAvailable < 0 || topologyRoutesAvailable < 0 || topologyArcsAvailable < 0
                || functionAssignmentsAvailable < 0 || functionAssignmentsIndexed < 0
                || functionDestinationsAvailable < 0 || functionDestinationsIndexed < 0
                || workUnits < 0L || examinedIntents > submittedIntents
                || issuedBindings > examinedIntents || examinedTargets > submittedTargets
                || graphEdgesIndexed > graphEdgesAvailable
                || engineeringRoutesIndexed > engineeringRoutesAvailable
                || engineeringSegmentsExamined > engineeringSegmentsAvailable
                || functionAssignmentsIndexed > functionAssignmentsAvailable
                || functionDestinationsIndexed > functionDestinationsAvailable) {
            throw new IllegalArgumentException("invalid junction sign receipt counters");
        }
        Objects.requireNonNull(outcome, "outcome");
        requireRoot(graphRootSha256, "graphRootSha256");
        requireRoot(engineeringRootSha256, "engineeringRootSha256");
        requireRoot(alignmentRootSha256, "alignmentRootSha256");
        requireRoot(junctionRoutingTopologyRootSha256, "junctionRoutingTopologyRootSha256");
        requireRoot(roadFunctionPlanRootSha256, "roadFunctionPlanRootSha256");
        requireRoot(limitsRootSha256, "limitsRootSha256");
        // NONE marks success: with 4 submitted intents, 4 examined and 4 issued passes, while 3
        // issued throws the incomplete error. Any other outcome must report 0 issued bindings, so
        // a failed run cannot claim results.
        if (outcome == JunctionRoadFunctionSignFailure.NONE) {
            if (issuedBindings != submittedIntents || examinedIntents != submittedIntents
                    || examinedTargets != submittedTargets
                    || graphEdgesIndexed != graphEdgesAvailable
                    || engineeringRoutesIndexed != engineeringRoutesAvailable
                    || engineeringSegmentsExamined != engineeringSegmentsAvailable
                    || functionAssignmentsIndexed != functionAssignmentsAvailable
                    || functionDestinationsIndexed != functionDestinationsAvailable) {
                throw new IllegalArgumentException("incomplete successful junction sign receipt");
            }
        } else if (issuedBindings != 0) {
            throw new IllegalArgumentException("failed junction sign adaptation exposed bindings");
        }
    }

    /**
     * The outcome is hashed by its constant name, so renaming a failure constant changes the root
     * while reordering the enum does not. The puts follow the record's field order.
     */
    public String rootSha256() {
        return new CanonicalSha256("dtc-road-network:junction-road-function-sign-receipt:v2")
                .put(budgetVersion).put(submittedIntents).put(examinedIntents).put(issuedBindings)
                .put(submittedTargets).put(examinedTargets).put(graphEdgesAvailable).put(graphEdgesIndexed)
                .put(engineeringRoutesAvailable).put(engineeringRoutesIndexed)
                .put(engineeringSegmentsAvailable).put(engineeringSegmentsExamined)
                .put(topologyNodesAvailable).put(topologyRoutesAvailable).put(topologyArcsAvailable)
                .put(functionAssignmentsAvailable).put(functionAssignmentsIndexed)
                .put(functionDestinationsAvailable).put(functionDestinationsIndexed)
                .put(workUnits).put(outcome.name()).put(graphRootSha256).put(engineeringRootSha256)
                .put(alignmentRootSha256).put(junctionRoutingTopologyRootSha256)
                .put(roadFunctionPlanRootSha256).put(limitsRootSha256).finish();
    }

    /**
     * Only validates and returns nothing, because the compact constructor assigns the record
     * fields itself after its body runs.
     */
    private static void requireRoot(String value, String name) {
        if (!CanonicalSha256.isSha256(value)) {
            throw new IllegalArgumentException("invalid " + name);
        }
    }
}
