/*
 * Declares a closed set of outcome values for one compile attempt, in which every constant other
 * than NONE names a single rejection reason.
 */
package com.ixnovik.roadnetwork.viewpoint.physical;

/** Rejection reasons reported by the physical intent compiler; NONE marks success. */
public enum ViewpointPhysicalIntentFailure {
  /**
   * As the first constant, NONE has ordinal 0, and reordering or inserting constants changes every
   * later ordinal() value.
   */
  NONE,
  UNIT_LIMIT_EXCEEDED,
  SOURCE_CLAIM_LIMIT_EXCEEDED,
  ACTIVE_CLAIM_LIMIT_EXCEEDED,
  UNIQUE_CELL_LIMIT_EXCEEDED,
  TRANSITION_LIMIT_EXCEEDED,
  CHUNK_LIMIT_EXCEEDED,
  ACTIVE_CLAIMS_PER_CHUNK_LIMIT_EXCEEDED,
  INTENTS_PER_CHUNK_LIMIT_EXCEEDED,
  WORK_LIMIT_EXCEEDED,
  SOURCE_ADDRESS_MISMATCH,
  DUPLICATE_TRANSITION_POSITION,
  TRANSITION_COVERAGE_MISMATCH,
  UNPROVED_MULTI_CLAIM_CELL,
  UNKNOWN_OR_INCOMPATIBLE_ROLE,
  OUTPUT_INVARIANT_MISMATCH,
  ARITHMETIC_OVERFLOW
}
