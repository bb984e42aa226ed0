package com.ixnovik.roadnetwork.planning;

/** Engineering strategy for realizing a route, with its evaluation priority. */
public enum EngineeringStrategy {
  PRIMARY_SURFACE(0),
  ALTERNATIVE_SURFACE(1),
  BRIDGE(2),
  TUNNEL(3),
  TRAIL(5),
  COMPOSITE(4);

  /**
   * EngineeringSelector uses its own fixed order and does not read this priority.
   */
  private final int evaluationPriority;

  EngineeringStrategy(int evaluationPriority) {
    this.evaluationPriority = evaluationPriority;
  }

  public int evaluationPriority() {
    return evaluationPriority;
  }
}
