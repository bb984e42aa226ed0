/*
 * Records how many intents and targets one adaptation run was given and examined, how many
 * bindings it issued, the edges, routes and work units it consumed, its outcome and four input
 * roots. The compact constructor requires the current budget version and non-negative counters. It
 * enforces issued ≤ examined ≤ submitted intents and examined ≤ submitted targets. A successful
 * outcome must cover all submitted work, and a failed one must report no bindings.
 * RoadFunctionSignBindingSet accepts only a successful receipt.
 */
package com.ixnovik.roadnetwork.signage.function;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;

public record RoadFunctionSignReceipt(int budgetVersion, int submittedIntents,
  int examinedIntents, int issuedBindings, int submittedTargets, int examinedTargets,
  int graphEdgesExamined, int engineeringRoutesExamined, long workUnits,
  RoadFunctionSignFailure outcome, String graphRootSha256,
  String engineeringRootSha256, String roadFunctionPlanRootSha256,
  String limitsRootSha256) {
  public RoadFunctionSignReceipt {
    // The edge, route and work-unit counters are only required to be non-negative here. They are
    // not compared with any RoadFunctionSignLimits values.
    if (budgetVersion != RoadFunctionSignLimits.BUDGET_VERSION
      || submittedIntents < 0 || examinedIntents < 0 || issuedBindings < 0
      || submittedTargets < 0 || examinedTargets < 0 || graphEdgesExamined < 0
      || engineeringRoutesExamined < 0
      || workUnits < 0L || examinedIntents > submittedIntents
      || issuedBindings > examinedIntents || examinedTargets > submittedTargets) {
      throw new IllegalArgumentException("invalid road-function sign receipt counters");
    }
    Objects.requireNonNull(outcome, "outcome");
    requireRoot(graphRootSha256, "graphRootSha256");
    requireRoot(engineeringRootSha256, "engineeringRootSha256");
    requireRoot(roadFunctionPlanRootSha256, "roadFunctionPlanRootSha256");
    requireRoot(limitsRootSha256, "limitsRootSha256");
    // Success with 5 submitted intents and 7 submitted targets needs 5 examined intents, 5 issued
    // bindings and 7 examined targets. Any failure outcome with even 1 issued binding is rejected.
    if (outcome == RoadFunctionSignFailure.NONE) {
      if (issuedBindings != submittedIntents || examinedIntents != submittedIntents
        || examinedTargets != submittedTargets) {
        throw new IllegalArgumentException("incomplete successful sign adaptation receipt");
      }
    } else if (issuedBindings != 0) {
      throw new IllegalArgumentException("failed sign adaptation exposed bindings");
    }
  }

  /**
   * The outcome is hashed by its enum name, so renaming a constant changes every receipt root and,
   * through them, every binding-set root.
   */
  public String rootSha256() {
    return new CanonicalSha256("dtc-road-network:road-function-sign-receipt:v1")
      .put(budgetVersion).put(submittedIntents).put(examinedIntents)
      .put(issuedBindings).put(submittedTargets).put(examinedTargets)
      .put(graphEdgesExamined).put(engineeringRoutesExamined).put(workUnits)
      .put(outcome.name())
      .put(graphRootSha256).put(engineeringRootSha256)
      .put(roadFunctionPlanRootSha256).put(limitsRootSha256).finish();
  }

  private static void requireRoot(String root, String name) {
    if (!CanonicalSha256.isSha256(root)) throw new IllegalArgumentException("invalid " + name);
  }
}
