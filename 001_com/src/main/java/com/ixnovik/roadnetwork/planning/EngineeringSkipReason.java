package com.ixnovik.roadnetwork.planning;

/** Reason an engineering selection was skipped. */
public enum EngineeringSkipReason {
  /**
   * Never passed to a skipped decision by EngineeringSelector.
   */
  NONE,
  ROAD_CLASS_NONE,
  NO_CANDIDATES,
  NO_SAFE_VARIANT,
  BUDGET_EXCEEDED
}
