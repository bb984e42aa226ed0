/*
 * Immutable receipt of the counts from compiling physical intents for a viewpoint, checked when it
 * is built and reducible to a SHA-256 root. The compact constructor rejects negative counts and
 * counts above their source totals. rootSha256 hashes the fields in declaration order under a
 * fixed domain tag.
 */
package com.ixnovik.roadnetwork.viewpoint.physical;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

public record ViewpointPhysicalIntentReceipt(
    int inputUnits, int inputSourceClaims, int inputActiveClaims,
    int inputUniqueCells, int inputTransitions, int inputChunks,
    int sourceClaimsAttested, int intentsCompiled, int transitionIntents,
    int unresolvedMixedIntents, int outputChunks, long reservedWorkUnits,
    long workUnits, String limitsRootSha256) {
  public ViewpointPhysicalIntentReceipt {
    // Cross-field bounds: work used cannot exceed work reserved, attested claims cannot exceed
    // source claims, compiled intents cannot exceed unique cells, and unresolved mixed intents
    // cannot exceed transition intents. For example, transitionIntents 3 allows at most 3
    // unresolved.
    if (inputUnits < 0
        || inputSourceClaims < 0 || inputActiveClaims < 0
        || inputUniqueCells < 0 || inputTransitions < 0 || inputChunks < 0
        || sourceClaimsAttested < 0 || intentsCompiled < 0
        || transitionIntents < 0 || unresolvedMixedIntents < 0
        || outputChunks < 0 || reservedWorkUnits < 0L || workUnits < 0L
        || workUnits > reservedWorkUnits
        || sourceClaimsAttested > inputSourceClaims
        || intentsCompiled > inputUniqueCells
        || transitionIntents > inputTransitions
        || unresolvedMixedIntents > transitionIntents
        || !CanonicalSha256.isSha256(limitsRootSha256)) {
      throw new IllegalArgumentException("invalid viewpoint physical intent receipt");
    }
  }

  /**
   * Always returns zero, since no field records exact writes.
   */
  public int exactWritesResolved() {
    return 0;
  }

  public String rootSha256() {
    // The hash covers the field order, the literal 0L and the tag. Changing any of these changes
    // the root for the same receipt.
    return new CanonicalSha256("dtc-road-network:viewpoint-physical-intent-receipt:v1")
        .put(inputUnits).put(inputSourceClaims).put(inputActiveClaims)
        .put(inputUniqueCells).put(inputTransitions).put(inputChunks)
        .put(sourceClaimsAttested).put(intentsCompiled)
        .put(transitionIntents).put(unresolvedMixedIntents)
        .put(outputChunks).put(reservedWorkUnits).put(workUnits)
        .put(0L).put(limitsRootSha256).finish();
  }
}
