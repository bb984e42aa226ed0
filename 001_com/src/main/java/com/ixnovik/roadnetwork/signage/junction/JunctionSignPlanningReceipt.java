/*
 * Holds the counters and input root hashes of one junction sign planning attempt as an immutable
 * value, and reduces the whole record to one canonical SHA-256 root. The constructor checks in
 * three stages: plain count rules, then a non-null outcome and the eight roots, then rules that
 * depend on whether the outcome is success or failure.
 */
package com.ixnovik.roadnetwork.signage.junction;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;

/** Counters and input root hashes for one planning attempt. */
public record JunctionSignPlanningReceipt(
    int budgetVersion,
    long routeRevision,
    int submittedSites,
    int examinedSites,
    int issuedSigns,
    int submittedNames,
    int namesIndexed,
    int submittedTargets,
    int examinedTargets,
    int renderedTargets,
    int topologyNodesAvailable,
    int topologyArcsAvailable,
    int topologyRoutesAvailable,
    long queuePops,
    long queuePushes,
    long settledStates,
    long arcExaminations,
    long relaxations,
    long pathArcs,
    long graphNodeLookups,
    long topologyNodeLookups,
    long topologyArcLookups,
    long topologyRouteLookups,
    long alignmentStationLookups,
    long nameLookups,
    long workUnits,
    JunctionSignPlanningFailure outcome,
    String graphRootSha256,
    String engineeringRootSha256,
    String alignmentRootSha256,
    String junctionRoutingTopologyRootSha256,
    String roadFunctionPlanRootSha256,
    String roadFunctionSignBindingSetRootSha256,
    String nameSetRootSha256,
    String limitsRootSha256) {

  public JunctionSignPlanningReceipt {
    // Every count must be non-negative, and each stage may not exceed the one feeding it:
    // submitted sites ≥ examined ≥ issued signs, submitted targets ≥ examined ≥ rendered, and
    // indexed names ≤ submitted names. Settled states may not outnumber queue pops, nor
    // relaxations queue pushes. The budget version must equal the current limits constant, and the
    // route revision starts at 1.
    if (budgetVersion != JunctionSignPlanningLimits.BUDGET_VERSION
        || routeRevision < 1L
        || submittedSites < 0
        || examinedSites < 0
        || issuedSigns < 0
        || submittedNames < 0
        || namesIndexed < 0
        || submittedTargets < 0
        || examinedTargets < 0
        || renderedTargets < 0
        || topologyNodesAvailable < 0
        || topologyArcsAvailable < 0
        || topologyRoutesAvailable < 0
        || queuePops < 0L
        || queuePushes < 0L
        || settledStates < 0L
        || arcExaminations < 0L
        || relaxations < 0L
        || pathArcs < 0L
        || graphNodeLookups < 0L
        || topologyNodeLookups < 0L
        || topologyArcLookups < 0L
        || topologyRouteLookups < 0L
        || alignmentStationLookups < 0L
        || nameLookups < 0L
        || workUnits < 0L
        || examinedSites > submittedSites
        || issuedSigns > examinedSites
        || namesIndexed > submittedNames
        || examinedTargets > submittedTargets
        || renderedTargets > examinedTargets
        || settledStates > queuePops
        || relaxations > queuePushes) {
      throw new IllegalArgumentException("invalid junction sign planning receipt");
    }
    // The outcome must be non-null because the branch below compares it against NONE.
    Objects.requireNonNull(outcome, "outcome");
    JunctionSignText.requireRoot(graphRootSha256, "graphRootSha256");
    JunctionSignText.requireRoot(engineeringRootSha256, "engineeringRootSha256");
    JunctionSignText.requireRoot(alignmentRootSha256, "alignmentRootSha256");
    JunctionSignText.requireRoot(
        junctionRoutingTopologyRootSha256, "junctionRoutingTopologyRootSha256");
    JunctionSignText.requireRoot(roadFunctionPlanRootSha256, "roadFunctionPlanRootSha256");
    JunctionSignText.requireRoot(
        roadFunctionSignBindingSetRootSha256, "roadFunctionSignBindingSetRootSha256");
    JunctionSignText.requireRoot(nameSetRootSha256, "nameSetRootSha256");
    JunctionSignText.requireRoot(limitsRootSha256, "limitsRootSha256");
    // A successful receipt must show every submitted site, name and target fully processed, and
    // exactly one queue push per submitted site on top of the relaxations. For example, 3 sites
    // and 10 relaxations require queuePushes to be 13. Math.addExact throws ArithmeticException
    // instead of wrapping if that sum overflows a long.
    if (outcome == JunctionSignPlanningFailure.NONE) {
      if (examinedSites != submittedSites
          || issuedSigns != submittedSites
          || namesIndexed != submittedNames
          || examinedTargets != submittedTargets
          || renderedTargets != submittedTargets
          || queuePushes != Math.addExact(relaxations, (long) submittedSites)) {
        throw new IllegalArgumentException("incomplete successful junction sign planning receipt");
      }
    } else if (issuedSigns != 0 || renderedTargets != 0) {
      throw new IllegalArgumentException("failed junction sign planning exposed output");
    }
  }

  /**
   * Feeds every component under a fixed domain tag in declaration order, with the outcome as its
   * constant name. Reordering the put calls, adding a field or renaming an outcome constant
   * therefore changes the root for the same values.
   */
  public String rootSha256() {
    return new CanonicalSha256("dtc-road-network:junction-sign-planning-receipt:v2")
        .put(budgetVersion)
        .put(routeRevision)
        .put(submittedSites)
        .put(examinedSites)
        .put(issuedSigns)
        .put(submittedNames)
        .put(namesIndexed)
        .put(submittedTargets)
        .put(examinedTargets)
        .put(renderedTargets)
        .put(topologyNodesAvailable)
        .put(topologyArcsAvailable)
        .put(topologyRoutesAvailable)
        .put(queuePops)
        .put(queuePushes)
        .put(settledStates)
        .put(arcExaminations)
        .put(relaxations)
        .put(pathArcs)
        .put(graphNodeLookups)
        .put(topologyNodeLookups)
        .put(topologyArcLookups)
        .put(topologyRouteLookups)
        .put(alignmentStationLookups)
        .put(nameLookups)
        .put(workUnits)
        .put(outcome.name())
        .put(graphRootSha256)
        .put(engineeringRootSha256)
        .put(alignmentRootSha256)
        .put(junctionRoutingTopologyRootSha256)
        .put(roadFunctionPlanRootSha256)
        .put(roadFunctionSignBindingSetRootSha256)
        .put(nameSetRootSha256)
        .put(limitsRootSha256)
        .finish();
  }
}
