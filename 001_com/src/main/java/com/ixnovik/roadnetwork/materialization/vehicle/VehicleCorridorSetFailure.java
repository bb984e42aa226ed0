package com.ixnovik.roadnetwork.materialization.vehicle;

/** Public reason family for bounded compilation of every vehicle route. */
public enum VehicleCorridorSetFailure {
  /**
   * `NONE` marks an issued set; every other constant names why no set was issued.
   */
  NONE,
  SOURCE_PLAN_ROOT_MISMATCH,
  ROUTE_BUDGET_EXCEEDED,
  VEHICLE_ROUTE_BUDGET_EXCEEDED,
  STATION_BUDGET_EXCEEDED,
  CLAIM_BUDGET_EXCEEDED,
  SOURCE_LOOKUP_BUDGET_EXCEEDED,
  WORK_BUDGET_EXCEEDED,
  MISSING_ROUTE_HEIGHT_PROFILE,
  ROUTE_COMPILATION_REJECTED,
  UNSTABLE_INPUT
}
