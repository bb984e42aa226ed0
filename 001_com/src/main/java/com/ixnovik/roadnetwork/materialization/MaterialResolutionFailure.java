package com.ixnovik.roadnetwork.materialization;

/** Deterministic reasons that prevent an initial material snapshot. */
public enum MaterialResolutionFailure {
  /**
   * NONE is the only code that comes with a snapshot.
   */
  NONE,
  NO_REQUIRED_ROLES,
  ROLE_LIMIT_EXCEEDED,
  CANDIDATE_LIMIT_EXCEEDED,
  PROBE_BUDGET_EXCEEDED,
  UNRESOLVED_ROLE,
  SLOT_LIMIT_EXCEEDED,
  UNRESOLVED_SLOT
}
