/*
 * Holds the counts from one topology-bound sign replay: submitted versus examined names, signs,
 * targets and path arcs, the lookup tallies, the work units, the outcome and two SHA-256 roots.
 * The compact constructor rejects counts that cannot belong together. rootSha256 hashes every
 * component in declaration order under a fixed domain tag.
 */
package com.ixnovik.roadnetwork.signage.junction;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;

/** Deterministic v2 replay meter. It contains no timing. */
public record TopologyBoundSignReplayReceipt(
        int budgetVersion, int submittedNames, int examinedNames, int submittedSigns,
        int examinedSigns, int submittedTargets, int examinedTargets, long submittedPathArcs,
        long examinedPathArcs, long graphNodeLookups, long topologyNodeLookups,
        long topologyArcLookups, long alignmentStationLookups, long workUnits,
        TopologyBoundSignReplayFailure outcome, String planRootSha256, String limitsRootSha256) {
    /** @param budgetVersion v1 @param submittedNames @param examinedNames @param submittedSigns
     *  @param examinedSigns @param submittedTargets @param examinedTargets @param submittedPathArcs
     *  @param examinedPathArcs @param graphNodeLookups @param topologyNodeLookups
     *  @param topologyArcLookups @param alignmentStationLookups @param workUnits @param outcome
     *  @param planRootSha256 plan root @param limitsRootSha256 replay limits root */
    public TopologyBoundSignReplayReceipt {
        // Every count must be non-negative and no examined count may exceed its submitted count,
        // so a replay that stopped early still passes. The budget version must equal
        // TopologyBoundSignReplayLimits.BUDGET_VERSION.
        if (budgetVersion != TopologyBoundSignReplayLimits.BUDGET_VERSION
                || submittedNames < 0 || examinedNames < 0 || submittedSigns < 0
                || examinedSigns < 0 || submittedTargets < 0 || examinedTargets < 0
                || submittedPathArcs < 0L || examinedPathArcs < 0L
                || graphNodeLookups < 0L || topologyNodeLookups < 0L
                || topologyArcLookups < 0L || alignmentStationLookups < 0L
                || workUnits < 0L || examinedNames > submittedNames
                || examinedSigns > submittedSigns || examinedTargets > submittedTargets
                || examinedPathArcs > submittedPathArcs) {
            throw new IllegalArgumentException("invalid sign replay receipt");
        }
        // The outcome is checked before the success test below and before rootSha256 reads
        // outcome.name().
        Objects.requireNonNull(outcome, "outcome");
        JunctionSignText.requireRoot(planRootSha256, "planRootSha256");
        JunctionSignText.requireRoot(limitsRootSha256, "limitsRootSha256");
        // A NONE outcome needs full examination and exact lookup totals. For example, 3 names, 2
        // signs, 4 targets and 10 arcs require 3 graph-node, 6 topology-node, 12 topology-arc and
        // 6 alignment-station lookups. The long casts keep the sums from overflowing int.
        // workUnits is not checked here.
        if (outcome == TopologyBoundSignReplayFailure.NONE
                && (examinedNames != submittedNames || examinedSigns != submittedSigns
                || examinedTargets != submittedTargets || examinedPathArcs != submittedPathArcs
                || graphNodeLookups != submittedNames
                || topologyNodeLookups != (long) submittedSigns + submittedTargets
                || topologyArcLookups != (long) submittedSigns + submittedPathArcs
                || alignmentStationLookups != (long) submittedSigns + submittedTargets)) {
            throw new IllegalArgumentException("incomplete successful sign replay");
        }
    }

    /** @return canonical receipt root */
    public String rootSha256() {
        // Changing the order of the put calls, or the outcome's enum name, changes every root.
        return new CanonicalSha256("dtc-road-network:topology-bound-sign-replay-receipt:v1")
                .put(budgetVersion).put(submittedNames).put(examinedNames).put(submittedSigns)
                .put(examinedSigns).put(submittedTargets).put(examinedTargets)
                .put(submittedPathArcs).put(examinedPathArcs).put(graphNodeLookups)
                .put(topologyNodeLookups).put(topologyArcLookups).put(alignmentStationLookups)
                .put(workUnits).put(outcome.name()).put(planRootSha256).put(limitsRootSha256).finish();
    }
}
