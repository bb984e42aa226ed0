/*
 * Records five work counters for one resolution run. The constructor rejects any negative count,
 * and requiredSlots and resolvedSlots return the role counts under slot names.
 */
package com.ixnovik.roadnetwork.materialization;

/** Work evidence for resolving the required material slots. */
public record MaterialResolutionReceipt(
    int requiredRoles,
    int exactRegistryProbes,
    int rejectedCandidates,
    int resolvedRoles,
    int registryTraversals
) {
  /**
   * Zero is accepted for every counter.
   */
  public MaterialResolutionReceipt {
    if (requiredRoles < 0 || exactRegistryProbes < 0 || rejectedCandidates < 0
        || resolvedRoles < 0 || registryTraversals < 0) {
      throw new IllegalArgumentException("NEGATIVE_MATERIAL_RESOLUTION_RECEIPT");
    }
  }

  public int requiredSlots() {
    return requiredRoles;
  }

  public int resolvedSlots() {
    return resolvedRoles;
  }
}
