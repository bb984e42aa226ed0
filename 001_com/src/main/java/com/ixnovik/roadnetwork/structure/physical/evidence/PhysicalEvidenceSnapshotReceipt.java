/*
 * Records the counts and input roots for one physical evidence snapshot, plus a root digest over
 * all of them. The compact constructor checks ranges, the format of each root, that an accepted
 * outcome captured everything it was asked for, and that rootSha256 matches a fresh calculateRoot
 * over the other fields, so a receipt whose root disagrees with its contents cannot be built.
 * create computes that root first and then passes it through the same constructor. Both paths
 * share calculateRoot, so they always agree on field order and domain label.
 */
package com.ixnovik.roadnetwork.structure.physical.evidence;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;

public record PhysicalEvidenceSnapshotReceipt(int formatVersion, int budgetVersion, int sourceFormatVersion,
                                              long routeRevision, int demandChunksSubmitted, int demandColumnsSubmitted,
                                              int demandedCellsSubmitted, int observationsSubmitted,
                                              int observationsExamined, int chunksCaptured, int columnsCaptured,
                                              int cellsCaptured, long workOperations,
                                              PhysicalEvidenceSnapshotFailure outcome,
                                              String demandRootSha256, String demandReceiptRootSha256,
                                              String demandColumnIndexRootSha256, String demandChunkIndexRootSha256,
                                              String physicalPlanRootSha256, String evidencePolicyRootSha256,
                                              String evidenceLimitsRootSha256, String sourceDescriptorRootSha256,
                                              String snapshotLimitsRootSha256, String rootSha256) {
    public PhysicalEvidenceSnapshotReceipt {
        // The three versions must be exactly 1 and routeRevision at least 1. Submitted chunks,
        // columns and cells are capped at 512, 131072 and 4000000. Each captured count may not
        // exceed its submitted count, and examined observations may not exceed submitted ones or
        // 4000000. workOperations runs from 0 to 32000000. observationsSubmitted has only a lower
        // bound here; its upper bound comes from the accepted-outcome check below. For example,
        // chunksCaptured 3 with demandChunksSubmitted 2 throws.
        if (formatVersion != 1 || budgetVersion != 1 || sourceFormatVersion != 1 || routeRevision < 1 ||
                demandChunksSubmitted < 0 || demandChunksSubmitted > 512 ||
                demandColumnsSubmitted < 0 || demandColumnsSubmitted > 131072 ||
                demandedCellsSubmitted < 0 || demandedCellsSubmitted > 4000000 ||
                observationsSubmitted < 0 || observationsExamined < 0 || observationsExamined > observationsSubmitted ||
                observationsExamined > 4000000 || chunksCaptured < 0 ||
                chunksCaptured > demandChunksSubmitted || columnsCaptured < 0 || columnsCaptured > demandColumnsSubmitted ||
                cellsCaptured < 0 || cellsCaptured > demandedCellsSubmitted || workOperations < 0 ||
                workOperations > 32000000L) {
            throw new IllegalArgumentException("invalid physical evidence snapshot counts");
        }
        // Counts are checked first, so a receipt with bad counts and a null outcome fails on the
        // counts.
        Objects.requireNonNull(outcome, "outcome");
        // All ten roots, including the claimed rootSha256, must pass the format check before any
        // digest is compared.
        for (String root : new String[]{demandRootSha256, demandReceiptRootSha256, demandColumnIndexRootSha256,
                demandChunkIndexRootSha256, physicalPlanRootSha256, evidencePolicyRootSha256, evidenceLimitsRootSha256,
                sourceDescriptorRootSha256, snapshotLimitsRootSha256, rootSha256}) {
            if (!CanonicalSha256.isSha256(root)) {
                throw new IllegalArgumentException("invalid physical evidence snapshot root");
            }
        }
        // A NONE outcome means a complete capture: one observation per demanded cell, every
        // observation examined, and every chunk, column and cell captured. With 10 demanded cells
        // and 9 observations, NONE is rejected, while a failure outcome may carry such partial
        // counts.
        if (outcome == PhysicalEvidenceSnapshotFailure.NONE && (observationsSubmitted != demandedCellsSubmitted ||
                observationsExamined != observationsSubmitted || chunksCaptured != demandChunksSubmitted ||
                columnsCaptured != demandColumnsSubmitted || cellsCaptured != demandedCellsSubmitted)) {
            throw new IllegalArgumentException("incomplete accepted physical evidence snapshot");
        }
        // The versions are not passed because calculateRoot writes constant 1s, which match the
        // version values already forced to 1 above.
        String expected = calculateRoot(routeRevision, demandChunksSubmitted, demandColumnsSubmitted, demandedCellsSubmitted,
                observationsSubmitted, observationsExamined, chunksCaptured, columnsCaptured, cellsCaptured, workOperations,
                outcome, demandRootSha256, demandReceiptRootSha256, demandColumnIndexRootSha256, demandChunkIndexRootSha256,
                physicalPlanRootSha256, evidencePolicyRootSha256, evidenceLimitsRootSha256, sourceDescriptorRootSha256,
                snapshotLimitsRootSha256);
        // Any field changed after the root was computed produces a different expected value and
        // fails here.
        if (!expected.equals(rootSha256)) {
            throw new IllegalArgumentException("physical evidence snapshot receipt root mismatch");
        }
    }

    /**
     * Supplies the fixed versions and the computed root so callers provide only the data. The
     * constructor still runs every check, so out-of-range counts or an incomplete NONE outcome
     * still throw.
     */
    static PhysicalEvidenceSnapshotReceipt create(long routeRevision, int demandChunksSubmitted,
                                                  int demandColumnsSubmitted, int demandedCellsSubmitted,
                                                  int observationsSubmitted, int observationsExamined,
                                                  int chunksCaptured, int columnsCaptured, int cellsCaptured,
                                                  long workOperations, PhysicalEvidenceSnapshotFailure outcome,
                                                  String demandRootSha256, String demandReceiptRootSha256,
                                                  String demandColumnIndexRootSha256, String demandChunkIndexRootSha256,
                                                  String physicalPlanRootSha256, String evidencePolicyRootSha256,
                                                  String evidenceLimitsRootSha256, String sourceDescriptorRootSha256,
                                                  String snapshotLimitsRootSha256) {
        String root = calculateRoot(routeRevision, demandChunksSubmitted, demandColumnsSubmitted, demandedCellsSubmitted,
                observationsSubmitted, observationsExamined, chunksCaptured, columnsCaptured, cellsCaptured, workOperations,
                outcome, demandRootSha256, demandReceiptRootSha256, demandColumnIndexRootSha256, demandChunkIndexRootSha256,
                physicalPlanRootSha256, evidencePolicyRootSha256, evidenceLimitsRootSha256, sourceDescriptorRootSha256,
                snapshotLimitsRootSha256);
        return new PhysicalEvidenceSnapshotReceipt(1, 1, 1, routeRevision, demandChunksSubmitted, demandColumnsSubmitted,
                demandedCellsSubmitted, observationsSubmitted, observationsExamined, chunksCaptured, columnsCaptured,
                cellsCaptured, workOperations, outcome, demandRootSha256, demandReceiptRootSha256,
                demandColumnIndexRootSha256, demandChunkIndexRootSha256, physicalPlanRootSha256, evidencePolicyRootSha256,
                evidenceLimitsRootSha256, sourceDescriptorRootSha256, snapshotLimitsRootSha256, root);
    }

    /**
     * The order of the put calls defines the root, so reordering or adding inputs changes every
     * receipt root. The outcome enters by its enum name, so renaming a constant changes roots too.
     * The receipt's own root is not an input.
     */
    private static String calculateRoot(long routeRevision, int chunksSubmitted, int columnsSubmitted,
                                        int cellsSubmitted, int observationsSubmitted, int observationsExamined,
                                        int chunksCaptured, int columnsCaptured, int cellsCaptured, long workOperations,
                                        PhysicalEvidenceSnapshotFailure outcome, String demandRootSha256,
                                        String demandReceiptRootSha256, String demandColumnIndexRootSha256,
                                        String demandChunkIndexRootSha256, String physicalPlanRootSha256,
                                        String evidencePolicyRootSha256, String evidenceLimitsRootSha256,
                                        String sourceDescriptorRootSha256, String snapshotLimitsRootSha256) {
        return new CanonicalSha256("dtc-road-network:physical-evidence-snapshot-receipt:v1")
                .put(1L)
                .put(1L)
                .put(1L)
                .put(routeRevision)
                .put(chunksSubmitted)
                .put(columnsSubmitted)
                .put(cellsSubmitted)
                .put(observationsSubmitted)
                .put(observationsExamined)
                .put(chunksCaptured)
                .put(columnsCaptured)
                .put(cellsCaptured)
                .put(workOperations)
                .put(outcome.name())
                .put(demandRootSha256)
                .put(demandReceiptRootSha256)
                .put(demandColumnIndexRootSha256)
                .put(demandChunkIndexRootSha256)
                .put(physicalPlanRootSha256)
                .put(evidencePolicyRootSha256)
                .put(evidenceLimitsRootSha256)
                .put(sourceDescriptorRootSha256)
                .put(snapshotLimitsRootSha256)
                .finish();
    }
}
