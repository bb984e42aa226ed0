/*
 * Holds the counts, outcome and source hashes of one overpass clearance snapshot capture, and
 * seals them with a SHA-256 root over every field. create computes that root from its arguments
 * and hands it to the canonical constructor. The constructor recomputes the root through
 * calculateRoot and rejects any receipt whose stored root differs, so every instance carries a
 * root that agrees with its fields. The counts form a chain: examined never exceeds submitted, and
 * captured never exceeds examined. A NONE outcome additionally requires every stage to have
 * reached its submitted total.
 */
package com.ixnovik.roadnetwork.structure.physical.evidence.junction;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;

public record OverpassClearanceSnapshotReceipt(
    int formatVersion,
    int budgetVersion,
    int demandFormatVersion,
    int sourceFormatVersion,
    long routeRevision,
    int demandChunksSubmitted,
    int demandedCellsSubmitted,
    int observationsSubmitted,
    int observationsExamined,
    int demandChunksExamined,
    int demandCellsExamined,
    int chunksCaptured,
    int cellsCaptured,
    long workUnits,
    OverpassClearanceSnapshotFailure outcome,
    String demandRootSha256,
    String demandReceiptRootSha256,
    String demandChunkIndexRootSha256,
    String junctionSetRootSha256,
    String junctionArtifactSha256,
    String verifiedTopologyRootSha256,
    String graphRootSha256,
    String engineeringRootSha256,
    String alignmentRootSha256,
    String physicalPlanRootSha256,
    String physicalChunkIndexRootSha256,
    String physicalManifestSetRootSha256,
    String demandLimitsRootSha256,
    String sourceDescriptorRootSha256,
    String snapshotLimitsRootSha256,
    String rootSha256) {

  public OverpassClearanceSnapshotReceipt {
    Objects.requireNonNull(outcome, "outcome");
    // Each of the sixteen hash fields, the stored root included, must pass
    // CanonicalSha256.isSha256 before anything is hashed.
    for (String root : new String[] {demandRootSha256, demandReceiptRootSha256,
        demandChunkIndexRootSha256, junctionSetRootSha256, junctionArtifactSha256,
        verifiedTopologyRootSha256, graphRootSha256, engineeringRootSha256,
        alignmentRootSha256, physicalPlanRootSha256, physicalChunkIndexRootSha256,
        physicalManifestSetRootSha256, demandLimitsRootSha256, sourceDescriptorRootSha256,
        snapshotLimitsRootSha256, rootSha256}) {
      if (!CanonicalSha256.isSha256(root)) {
        throw new IllegalArgumentException("invalid overpass clearance snapshot root");
      }
    }
    // Work units count every examined and captured item.
    long totalAttempts = Math.addExact(
        Math.addExact((long) observationsExamined, demandChunksExamined),
        Math.addExact(Math.addExact((long) demandCellsExamined, chunksCaptured),
            cellsCaptured));
    // Complete means one observation per demanded cell and every examined or captured count equal
    // to its submitted total. For example, with 2 chunks and 8 cells submitted,
    // observationsSubmitted, observationsExamined, demandCellsExamined and cellsCaptured must all
    // be 8, and the two chunk counts must be 2.
    boolean complete = observationsSubmitted == demandedCellsSubmitted
        && observationsExamined == observationsSubmitted
        && demandChunksExamined == demandChunksSubmitted
        && demandCellsExamined == demandedCellsSubmitted
        && chunksCaptured == demandChunksSubmitted
        && cellsCaptured == demandedCellsSubmitted;
    // Every version must be 1, the revision at least 1, chunks 1 to 262144 and cells 1 to 1048576.
    // Each stage must pass partial against the stage before it, and workUnits must equal the sum
    // and stay within HARD_MAX_WORK_UNITS. Because && binds tighter than ||, the last clause
    // rejects only a NONE outcome that is not complete; a failure outcome may carry partial
    // counts.
    if (formatVersion != 1 || budgetVersion != 1 || demandFormatVersion != 1
        || sourceFormatVersion != 1 || routeRevision < 1
        || demandChunksSubmitted < 1
        || demandChunksSubmitted > 262144
        || demandedCellsSubmitted < 1
        || demandedCellsSubmitted > 1048576
        || observationsSubmitted < 0 || !partial(observationsSubmitted, observationsExamined)
        || !partial(demandChunksSubmitted, demandChunksExamined)
        || !partial(demandedCellsSubmitted, demandCellsExamined)
        || !partial(demandChunksExamined, chunksCaptured)
        || !partial(demandCellsExamined, cellsCaptured) || workUnits != totalAttempts
        || workUnits < 0 || workUnits > OverpassClearanceSnapshotLimits.HARD_MAX_WORK_UNITS
        || outcome == OverpassClearanceSnapshotFailure.NONE && !complete) {
      throw new IllegalArgumentException("invalid overpass clearance snapshot receipt");
    }
    // The four version fields are not passed here, because calculateRoot hashes them as constant
    // 1s. That matches only because the previous check already forced each version to be 1.
    if (!calculateRoot(routeRevision, demandChunksSubmitted, demandedCellsSubmitted,
        observationsSubmitted, observationsExamined, demandChunksExamined,
        demandCellsExamined, chunksCaptured, cellsCaptured, workUnits, outcome,
        demandRootSha256, demandReceiptRootSha256, demandChunkIndexRootSha256,
        junctionSetRootSha256, junctionArtifactSha256, verifiedTopologyRootSha256,
        graphRootSha256, engineeringRootSha256, alignmentRootSha256,
        physicalPlanRootSha256, physicalChunkIndexRootSha256,
        physicalManifestSetRootSha256, demandLimitsRootSha256,
        sourceDescriptorRootSha256, snapshotLimitsRootSha256).equals(rootSha256)) {
      throw new IllegalArgumentException("overpass clearance snapshot receipt root mismatch");
    }
  }

  /**
   * Computes the root before construction and fixes every version at 1, so the constructor's
   * recomputation matches. All other validation still runs in the constructor, so bad counts or
   * hashes throw IllegalArgumentException from here too.
   */
  static OverpassClearanceSnapshotReceipt create(long routeRevision,
      int demandChunksSubmitted, int demandedCellsSubmitted,
      int observationsSubmitted, int observationsExamined, int demandChunksExamined,
      int demandCellsExamined, int chunksCaptured, int cellsCaptured, long workUnits,
      OverpassClearanceSnapshotFailure outcome, String demandRootSha256,
      String demandReceiptRootSha256, String demandChunkIndexRootSha256,
      String junctionSetRootSha256, String junctionArtifactSha256,
      String verifiedTopologyRootSha256, String graphRootSha256,
      String engineeringRootSha256, String alignmentRootSha256,
      String physicalPlanRootSha256, String physicalChunkIndexRootSha256,
      String physicalManifestSetRootSha256, String demandLimitsRootSha256,
      String sourceDescriptorRootSha256, String snapshotLimitsRootSha256) {
    String root = calculateRoot(routeRevision, demandChunksSubmitted,
        demandedCellsSubmitted, observationsSubmitted, observationsExamined,
        demandChunksExamined, demandCellsExamined, chunksCaptured, cellsCaptured,
        workUnits, outcome, demandRootSha256, demandReceiptRootSha256,
        demandChunkIndexRootSha256, junctionSetRootSha256, junctionArtifactSha256,
        verifiedTopologyRootSha256, graphRootSha256, engineeringRootSha256,
        alignmentRootSha256, physicalPlanRootSha256, physicalChunkIndexRootSha256,
        physicalManifestSetRootSha256, demandLimitsRootSha256,
        sourceDescriptorRootSha256, snapshotLimitsRootSha256);
    return new OverpassClearanceSnapshotReceipt(1, 1, 1, 1, routeRevision,
        demandChunksSubmitted, demandedCellsSubmitted, observationsSubmitted,
        observationsExamined, demandChunksExamined, demandCellsExamined,
        chunksCaptured, cellsCaptured, workUnits, outcome, demandRootSha256,
        demandReceiptRootSha256, demandChunkIndexRootSha256, junctionSetRootSha256,
        junctionArtifactSha256, verifiedTopologyRootSha256, graphRootSha256,
        engineeringRootSha256, alignmentRootSha256, physicalPlanRootSha256,
        physicalChunkIndexRootSha256, physicalManifestSetRootSha256,
        demandLimitsRootSha256, sourceDescriptorRootSha256,
        snapshotLimitsRootSha256, root);
  }

  /**
   * Hashes a domain label, four constant 1s for the versions, the ten counts, the outcome's enum
   * name, and then the fifteen source hashes in fixed order. The stored root is not an input.
   * Changing the label or the order, or renaming an enum constant, changes every root.
   */
  private static String calculateRoot(long routeRevision, int demandChunks,
      int demandCells, int submitted, int observationsExamined, int chunksExamined,
      int cellsExamined, int chunksCaptured, int cellsCaptured, long workUnits,
      OverpassClearanceSnapshotFailure outcome, String demandRoot,
      String demandReceiptRoot, String demandChunkIndexRoot, String junctionSetRoot,
      String junctionArtifactRoot, String topologyRoot, String graphRoot,
      String engineeringRoot, String alignmentRoot, String planRoot,
      String planChunkIndexRoot, String planManifestSetRoot, String demandLimitsRoot,
      String sourceRoot, String limitsRoot) {
    return new CanonicalSha256("dtc-road-network:overpass-clearance-snapshot-receipt:v1")
        .put(1L)
        .put(1L)
        .put(1L)
        .put(1L)
        .put(routeRevision)
        .put(demandChunks).put(demandCells).put(submitted)
        .put(observationsExamined).put(chunksExamined).put(cellsExamined)
        .put(chunksCaptured).put(cellsCaptured).put(workUnits)
        .put(outcome.name()).put(demandRoot).put(demandReceiptRoot)
        .put(demandChunkIndexRoot).put(junctionSetRoot).put(junctionArtifactRoot)
        .put(topologyRoot).put(graphRoot).put(engineeringRoot).put(alignmentRoot)
        .put(planRoot).put(planChunkIndexRoot).put(planManifestSetRoot)
        .put(demandLimitsRoot).put(sourceRoot).put(limitsRoot)
        .finish();
  }

  /**
   * Requires both counts to be non-negative and examined not to exceed submitted. For example,
   * partial(5, 5) and partial(0, 0) are true, while partial(5, 6) is false.
   */
  private static boolean partial(int submitted, int examined) {
    return submitted >= 0 && examined >= 0 && examined <= submitted;
  }
}
