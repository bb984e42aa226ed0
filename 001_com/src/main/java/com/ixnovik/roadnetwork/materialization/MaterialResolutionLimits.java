/*
 * Holds three caller budgets that are range-checked when built, so an instance exists only with
 * every value inside its bounds.
 */
package com.ixnovik.roadnetwork.materialization;

/** Caller-supplied input and probe budgets. The resolver contains no runtime defaults. */
public record MaterialResolutionLimits(
    int maxRequiredRoles,
    int maxCandidatesPerRole,
    int maxExactProbes
) {
  public MaterialResolutionLimits {
    // Each budget must be at least one; roles are capped by MaterialSlot.MAX_SLOTS, candidates per
    // role by 64, and exact probes by 4096.
    if (maxRequiredRoles <= 0 || maxRequiredRoles > MaterialSlot.MAX_SLOTS
        || maxCandidatesPerRole <= 0 || maxCandidatesPerRole > 64
        || maxExactProbes <= 0 || maxExactProbes > 4096) {
      throw new IllegalArgumentException("INVALID_MATERIAL_RESOLUTION_LIMITS");
    }
  }

  public int maxRequiredSlots() {
    return maxRequiredRoles;
  }
}
