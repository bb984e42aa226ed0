/*
 * Declares a fixed set of failure codes as plain enum constants with no fields or methods, so only
 * their names and declaration order carry meaning.
 */
package com.ixnovik.roadnetwork.materialization.vehicle;

public enum VehicleEnvelopeCompatibilityFailure {
  /**
   * Inserting or reordering constants shifts every later ordinal() value.
   */
  NONE,
  NO_CANDIDATES,
  CANDIDATE_LIMIT_EXCEEDED,
  UNSTABLE_CANDIDATES,
  DUPLICATE_VEHICLE_ID,
  BODY_WIDTH_EXCEEDED,
  BODY_HEIGHT_EXCEEDED,
  LATERAL_CLEARANCE_EXCEEDED,
  VERTICAL_CLEARANCE_EXCEEDED,
  GROUND_CLEARANCE_INSUFFICIENT,
  WHEELBASE_EXCEEDED,
  FRONT_OVERHANG_EXCEEDED,
  REAR_OVERHANG_EXCEEDED,
  TURN_RADIUS_EXCEEDED
}
