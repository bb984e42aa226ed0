/*
 * Records the inputs, limits and work counts of one physical OVERPASS/tunnel planning pass and
 * reduces them to a single canonical SHA-256 root. The compact constructor rejects any receipt
 * whose counts are negative or disagree with each other, so every receipt that exists is
 * internally consistent. rootSha256 then hashes the receipt version and every component in
 * declaration order.
 */
package com.ixnovik.roadnetwork.materialization.core;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

/** Canonical work and source receipt for physical OVERPASS/tunnel planning. */
public record CoreJunctionPhysicalMergeReceipt(
    String basePlanRootSha256,
    String physicalPlanRootSha256,
    String physicalChunkIndexRootSha256,
    String limitsRootSha256,
    int planChunksSubmitted,
    int planClaimsSubmitted,
    int underpassesSubmitted,
    int underpassesBound,
    int affectedPhysicalChunksExamined,
    int affectedPhysicalClaimsExamined,
    int physicalOccurrencesExamined,
    int physicalOccurrencesBound,
    int tunnelFloorBindings,
    int tunnelInteriorBindings,
    int tunnelSideLiningBindings,
    int tunnelRoofLiningBindings,
    int tunnelPortalRingBindings,
    long workUnits
) {
  public static final int RECEIPT_VERSION = 1;

  /**
   * Checks that all four input roots are well-formed SHA-256 values before any count is checked.
   */
  public CoreJunctionPhysicalMergeReceipt {
    requireRoot(basePlanRootSha256, "basePlanRootSha256");
    requireRoot(physicalPlanRootSha256, "physicalPlanRootSha256");
    requireRoot(physicalChunkIndexRootSha256, "physicalChunkIndexRootSha256");
    requireRoot(limitsRootSha256, "limitsRootSha256");
    // The five tunnel binding counts are summed as a long so large ints cannot overflow. The sum
    // must equal physicalOccurrencesBound; for example, 2 floor + 5 interior + 1 side + 1 roof + 1
    // portal bindings need exactly 10 bound occurrences.
    long bindings =
        (long) tunnelFloorBindings
            + tunnelInteriorBindings
            + tunnelSideLiningBindings
            + tunnelRoofLiningBindings
            + tunnelPortalRingBindings;
    // Work is charged once per examined chunk, claim and occurrence; for example, 3 chunks + 12
    // claims + 40 occurrences require workUnits of exactly 55.
    long expectedWork =
        (long) affectedPhysicalChunksExamined
            + affectedPhysicalClaimsExamined
            + physicalOccurrencesExamined;
    if (planChunksSubmitted < 0
        || planClaimsSubmitted < 0
        || !partial(underpassesSubmitted, underpassesBound)
        || affectedPhysicalChunksExamined < 0
        || affectedPhysicalClaimsExamined < 0
        || !partial(physicalOccurrencesExamined, physicalOccurrencesBound)
        || tunnelFloorBindings < 0
        || tunnelInteriorBindings < 0
        || tunnelSideLiningBindings < 0
        || tunnelRoofLiningBindings < 0
        || tunnelPortalRingBindings < 0
        || bindings != physicalOccurrencesBound
        || workUnits != expectedWork) {
      throw new IllegalArgumentException("invalid physical junction merge receipt");
    }
  }

  /**
   * The version is hashed as a long ahead of the fields, so changing RECEIPT_VERSION changes every
   * root.
   */
  public String rootSha256() {
    return new CanonicalSha256("dtc-road-network:core-junction-physical-merge-receipt:v1")
        .put((long) RECEIPT_VERSION)
        .put(basePlanRootSha256)
        .put(physicalPlanRootSha256)
        .put(physicalChunkIndexRootSha256)
        .put(limitsRootSha256)
        .put(planChunksSubmitted)
        .put(planClaimsSubmitted)
        .put(underpassesSubmitted)
        .put(underpassesBound)
        .put(affectedPhysicalChunksExamined)
        .put(affectedPhysicalClaimsExamined)
        .put(physicalOccurrencesExamined)
        .put(physicalOccurrencesBound)
        .put(tunnelFloorBindings)
        .put(tunnelInteriorBindings)
        .put(tunnelSideLiningBindings)
        .put(tunnelRoofLiningBindings)
        .put(tunnelPortalRingBindings)
        .put(workUnits)
        .finish();
  }

  /**
   * A bound count may not exceed its submitted count; 5 submitted with 3 bound passes, 0 and 0
   * passes, and 3 submitted with 5 bound fails.
   */
  private static boolean partial(int submitted, int bound) {
    return submitted >= 0 && bound >= 0 && bound <= submitted;
  }

  private static void requireRoot(String value, String name) {
    if (!CanonicalSha256.isSha256(value)) {
      throw new IllegalArgumentException("invalid " + name);
    }
  }
}
