/*
 * Lists the refusal categories that a geometry compilation can report, with one constant each for
 * budget, counter-overflow, collection-stability, evidence, dimension and segment-geometry checks.
 * NONE is included as an ordinary constant.
 */
package com.ixnovik.roadnetwork.alignment;

/** Stable refusal categories for geometry compilation. */
public enum RouteAlignmentCompilationFailure {
  NONE,
  ROUTE_BUDGET_EXCEEDED,
  SEGMENT_BUDGET_EXCEEDED,
  STATION_BUDGET_EXCEEDED,
  STEP_BUDGET_EXCEEDED,
  COUNTER_OVERFLOW,
  UNSTABLE_ROUTE_COLLECTION,
  UNSTABLE_SEGMENT_COLLECTION,
  ROUTE_EVIDENCE_MISMATCH,
  DIMENSION_MISMATCH,
  DISCONTINUOUS_SEGMENT,
  NON_AXIS_ALIGNED_SEGMENT,
  SEGMENT_LENGTH_MISMATCH,
  SEGMENT_RISE_EXCEEDS_LENGTH,
  DUPLICATE_STATION_POSITION,
  SELF_INTERSECTION,
  SEGMENT_ENDPOINT_MISMATCH
}
