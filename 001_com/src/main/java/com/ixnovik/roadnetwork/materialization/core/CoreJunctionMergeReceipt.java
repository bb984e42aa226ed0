/*
 * Records which roots a direct-junction merge was bound to and how much it submitted, examined and
 * retained, and refuses to exist unless those counts agree. The compact constructor checks the
 * five roots, then the arithmetic between counts. rootSha256 hashes the version and every
 * component in declaration order.
 */
package com.ixnovik.roadnetwork.materialization.core;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

/** Root-bound work and retention evidence for a direct-junction core merge. */
public record CoreJunctionMergeReceipt(
    String basePlanRootSha256,
    String junctionSetRootSha256,
    String junctionArtifactSha256,
    String verifiedJunctionTopologyRootSha256,
    String limitsRootSha256,
    int plansSubmitted,
    int plansExamined,
    int junctionsSubmitted,
    int junctionsExamined,
    int writeOccurrencesSubmitted,
    int writeOccurrencesExamined,
    int sourceChunkSlicesSubmitted,
    int sourceChunkSlicesExamined,
    int affectedCoreClaimsExamined,
    int affectedReservationsExamined,
    int claimsRetained,
    int roadSurfaceClaimsRetained,
    int pedestrianSurfaceClaimsRetained,
    int clearanceClaimsRetained,
    int markingClaimsRetained,
    int supportClaimsRetained,
    int tunnelShellClaimsRetained,
    int outputChunksCompiled,
    long workUnits) {
  public static final int RECEIPT_VERSION = 1;

  public CoreJunctionMergeReceipt {
    requireRoot(basePlanRootSha256, "basePlanRootSha256");
    requireRoot(junctionSetRootSha256, "junctionSetRootSha256");
    requireRoot(junctionArtifactSha256, "junctionArtifactSha256");
    requireRoot(
        verifiedJunctionTopologyRootSha256, "verifiedJunctionTopologyRootSha256");
    requireRoot(limitsRootSha256, "limitsRootSha256");
    // The long cast widens the whole sum, so seven int counts cannot overflow. For example, 1
    // plan, 2 junctions, 3 slices, 10 writes, 40 core claims, 5 reservations and 4 retained give
    // 65, which workUnits must equal exactly.
    long examinedSum =
        plansExamined
            + (long) junctionsExamined
            + sourceChunkSlicesExamined
            + writeOccurrencesExamined
            + affectedCoreClaimsExamined
            + affectedReservationsExamined
            + claimsRetained;
    // The six per-kind retention counts must add up to claimsRetained; summing in long keeps large
    // counts from wrapping into a false match.
    long retainedSum =
        roadSurfaceClaimsRetained
            + (long) pedestrianSurfaceClaimsRetained
            + clearanceClaimsRetained
            + markingClaimsRetained
            + supportClaimsRetained
            + tunnelShellClaimsRetained;
    // Examined never exceeds submitted for the four paired counts, retained claims never exceed
    // examined writes, and compiled output chunks never exceed retained claims, so zero retained
    // forces zero chunks. Core-claim and reservation counts only need to be non-negative.
    if (!partial(plansSubmitted, plansExamined)
        || !partial(junctionsSubmitted, junctionsExamined)
        || !partial(writeOccurrencesSubmitted, writeOccurrencesExamined)
        || !partial(sourceChunkSlicesSubmitted, sourceChunkSlicesExamined)
        || affectedCoreClaimsExamined < 0
        || affectedReservationsExamined < 0
        || claimsRetained < 0
        || claimsRetained > writeOccurrencesExamined
        || retainedSum != claimsRetained
        || roadSurfaceClaimsRetained < 0
        || pedestrianSurfaceClaimsRetained < 0
        || clearanceClaimsRetained < 0
        || markingClaimsRetained < 0
        || supportClaimsRetained < 0
        || tunnelShellClaimsRetained < 0
        || outputChunksCompiled < 0
        || outputChunksCompiled > claimsRetained
        || workUnits != examinedSum) {
      throw new IllegalArgumentException("invalid core junction merge receipt");
    }
  }

  /**
   * Recomputed on each call; changing the tag, RECEIPT_VERSION or the order of the puts changes
   * every receipt root.
   */
  public String rootSha256() {
    return new CanonicalSha256("dtc-road-network:core-junction-merge-receipt:v1")
        .put((long) RECEIPT_VERSION)
        .put(basePlanRootSha256)
        .put(junctionSetRootSha256)
        .put(junctionArtifactSha256)
        .put(verifiedJunctionTopologyRootSha256)
        .put(limitsRootSha256)
        .put(plansSubmitted)
        .put(plansExamined)
        .put(junctionsSubmitted)
        .put(junctionsExamined)
        .put(writeOccurrencesSubmitted)
        .put(writeOccurrencesExamined)
        .put(sourceChunkSlicesSubmitted)
        .put(sourceChunkSlicesExamined)
        .put(affectedCoreClaimsExamined)
        .put(affectedReservationsExamined)
        .put(claimsRetained)
        .put(roadSurfaceClaimsRetained)
        .put(pedestrianSurfaceClaimsRetained)
        .put(clearanceClaimsRetained)
        .put(markingClaimsRetained)
        .put(supportClaimsRetained)
        .put(tunnelShellClaimsRetained)
        .put(outputChunksCompiled)
        .put(workUnits)
        .finish();
  }

  /**
   * True when both counts are non-negative and examined is at most submitted: 5 submitted with 3
   * examined passes, while 6 examined fails.
   */
  private static boolean partial(int submitted, int examined) {
    return submitted >= 0 && examined >= 0 && examined <= submitted;
  }

  private static void requireRoot(String value, String field) {
    if (!CanonicalSha256.isSha256(value)) {
      throw new IllegalArgumentException("invalid " + field);
    }
  }
}
