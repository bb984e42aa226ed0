/*
 * Five caller-chosen positive budgets, each capped by its matching HARD_MAX constant. The compact
 * constructor rejects zero, negative and above-ceiling values. defaults() picks values within
 * those ceilings, and rootSha256 digests the budget version together with all five values. The
 * binding set and receipt carry this root as limitsRootSha256.
 */
package com.ixnovik.roadnetwork.signage.function;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

/**
 * Caller-selected budgets for semantic sign adaptation. Every value has an independent hard ceiling.
 */
public record RoadFunctionSignLimits(int maxIntents, int maxTargetsPerIntent,
  int maxTotalTargets, int maxGraphEdges, long maxWorkUnits) {
  /**
   * RoadFunctionSignReceipt accepts only receipts whose budgetVersion equals this value. The value
   * is also hashed into the limits root.
   */
  public static final int BUDGET_VERSION = 1;
  public static final int HARD_MAX_INTENTS = 4_096;
  public static final int HARD_MAX_TARGETS_PER_INTENT = 8;
  public static final int HARD_MAX_TOTAL_TARGETS = 16_384;
  public static final int HARD_MAX_GRAPH_EDGES = 65_536;
  public static final long HARD_MAX_WORK_UNITS = 8_388_608L;

  public RoadFunctionSignLimits {
    require(maxIntents, HARD_MAX_INTENTS, "maxIntents");
    require(maxTargetsPerIntent, HARD_MAX_TARGETS_PER_INTENT, "maxTargetsPerIntent");
    require(maxTotalTargets, HARD_MAX_TOTAL_TARGETS, "maxTotalTargets");
    require(maxGraphEdges, HARD_MAX_GRAPH_EDGES, "maxGraphEdges");
    if (maxWorkUnits <= 0L || maxWorkUnits > HARD_MAX_WORK_UNITS) {
      throw new IllegalArgumentException("invalid maxWorkUnits");
    }
  }

  /**
   * With 1,024 intents at 3 targets each, the most an adaptation can request is 3,072 targets,
   * which is exactly maxTotalTargets. Edges and work units are set to their hard ceilings.
   */
  public static RoadFunctionSignLimits defaults() {
    return new RoadFunctionSignLimits(1_024, 3, 3_072, HARD_MAX_GRAPH_EDGES,
      HARD_MAX_WORK_UNITS);
  }

  /**
   * The digest is recomputed on every call. The version is widened to long before hashing, unlike
   * the four int budgets.
   */
  public String rootSha256() {
    return new CanonicalSha256("dtc-road-network:road-function-sign-limits:v1")
      .put((long) BUDGET_VERSION).put(maxIntents).put(maxTargetsPerIntent)
      .put(maxTotalTargets).put(maxGraphEdges).put(maxWorkUnits).finish();
  }

  /**
   * The valid range is 1 to hard inclusive. For example, maxTargetsPerIntent accepts 8 and rejects
   * 9 and 0.
   */
  private static void require(int value, int hard, String name) {
    if (value <= 0 || value > hard) throw new IllegalArgumentException("invalid " + name);
  }
}
