/*
 * Records the counters and SHA-256 roots from one prepared-chunk work assembly attempt, and
 * rejects any combination that could not have come from a real run. The compact constructor checks
 * the counts first, then the four roots, then the extra rules for an accepted outcome. rootSha256
 * condenses every field into one digest, so two receipts that differ in any value hash
 * differently.
 */
package com.ixnovik.roadnetwork.materialization;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;

public record PreparedChunkWorkAssemblyReceipt(
    PreparedChunkWorkAssemblyFailure outcome, int coreChunksSubmitted, int coreChunksExamined,
    int packagesAssembled, long coreClaimsSubmitted, long coreClaimsExamined,
    int producerVolumesSubmitted, int producerVolumesExamined, long projectedVolumes,
    int manifestsSubmitted, int manifestsExamined, long manifestPartsSubmitted,
    long manifestPartsExamined, int physicalCoverageAttempts, int physicalCoverageAccepted,
    long physicalClaimsBound, int structureProofsIssued, long reservedWorkUnits, long workUnits,
    int worldReads, int worldWrites, int chunkLoads, int chunkTickets,
    String bindingRootSha256, String limitsRootSha256, String chunkPlanRootSha256,
    String processedPrefixRootSha256) {
  public PreparedChunkWorkAssemblyReceipt {
    Objects.requireNonNull(outcome, "outcome");
    // Counts form nested bounds. For example, with 10 chunks submitted and 8 examined, packages
    // and coverage attempts are capped at 8, accepted coverage at attempts, and proofs at
    // accepted. Any world read, world write, chunk load or ticket makes the receipt invalid.
    if (coreChunksSubmitted < 0 || coreChunksExamined < 0 || coreChunksExamined > coreChunksSubmitted
        || packagesAssembled < 0 || packagesAssembled > coreChunksExamined
        || coreClaimsSubmitted < 0L || coreClaimsExamined < 0L || coreClaimsExamined > coreClaimsSubmitted
        || producerVolumesSubmitted < 0 || producerVolumesExamined < 0
        || producerVolumesExamined > producerVolumesSubmitted || projectedVolumes < 0L
        || manifestsSubmitted < 0 || manifestsExamined < 0 || manifestsExamined > manifestsSubmitted
        || manifestPartsSubmitted < 0L || manifestPartsExamined < 0L
        || manifestPartsExamined > manifestPartsSubmitted || physicalCoverageAttempts < 0
        || physicalCoverageAttempts > coreChunksExamined || physicalCoverageAccepted < 0
        || physicalCoverageAccepted > physicalCoverageAttempts || physicalClaimsBound < 0L
        || structureProofsIssued < 0 || structureProofsIssued > physicalCoverageAccepted
        || reservedWorkUnits < 0L || workUnits < 0L || workUnits > reservedWorkUnits
        || worldReads != 0 || worldWrites != 0 || chunkLoads != 0 || chunkTickets != 0) {
      throw new IllegalArgumentException("INVALID_WORK_ASSEMBLY_RECEIPT");
    }
    // Roots are checked after the counters, so a receipt with both bad counts and a bad root fails
    // with INVALID_WORK_ASSEMBLY_RECEIPT.
    requireRoot(bindingRootSha256, "bindingRootSha256");
    requireRoot(limitsRootSha256, "limitsRootSha256");
    requireRoot(chunkPlanRootSha256, "chunkPlanRootSha256");
    requireRoot(processedPrefixRootSha256, "processedPrefixRootSha256");
    // A NONE outcome must show a finished run: at least one chunk, every input examined, each
    // chunk packaged, covered and proved, and nonzero work. projectedVolumes and
    // physicalClaimsBound only need to be non-negative.
    if (outcome == PreparedChunkWorkAssemblyFailure.NONE && (coreChunksSubmitted == 0
        || coreChunksExamined != coreChunksSubmitted || packagesAssembled != coreChunksSubmitted
        || coreClaimsExamined != coreClaimsSubmitted
        || producerVolumesExamined != producerVolumesSubmitted
        || manifestsExamined != manifestsSubmitted
        || manifestPartsExamined != manifestPartsSubmitted
        || physicalCoverageAttempts != coreChunksSubmitted
        || physicalCoverageAccepted != coreChunksSubmitted
        || structureProofsIssued != coreChunksSubmitted || workUnits == 0L)) {
      throw new IllegalArgumentException("INCOMPLETE_ACCEPTED_WORK_ASSEMBLY_RECEIPT");
    }
  }

  /**
   * Fields go in after a versioned domain label, in declaration order, so reordering or adding a
   * put changes every digest.
   */
  public String rootSha256() {
    return new CanonicalSha256("dtc-road-network:prepared-chunk-work-assembly-receipt:v1")
        .put(outcome.name()).put(coreChunksSubmitted).put(coreChunksExamined)
        .put(packagesAssembled).put(coreClaimsSubmitted).put(coreClaimsExamined)
        .put(producerVolumesSubmitted).put(producerVolumesExamined).put(projectedVolumes)
        .put(manifestsSubmitted).put(manifestsExamined).put(manifestPartsSubmitted)
        .put(manifestPartsExamined).put(physicalCoverageAttempts)
        .put(physicalCoverageAccepted).put(physicalClaimsBound)
        .put(structureProofsIssued).put(reservedWorkUnits).put(workUnits)
        .put(worldReads).put(worldWrites).put(chunkLoads).put(chunkTickets)
        .put(bindingRootSha256).put(limitsRootSha256).put(chunkPlanRootSha256)
        .put(processedPrefixRootSha256).finish();
  }

  private static void requireRoot(String sha256, String name) {
    if (!CanonicalSha256.isSha256(sha256)) {
      throw new IllegalArgumentException("invalid " + name);
    }
  }
}
