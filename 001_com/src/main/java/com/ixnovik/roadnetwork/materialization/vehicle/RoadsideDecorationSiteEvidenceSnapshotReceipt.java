/*
 * Records the counts, source digests and outcome of one attempt to capture roadside
 * decoration-site evidence, and seals them with a root digest. The canonical constructor checks
 * every component: count bounds, digest format, authority flags that must all be false, capture
 * rules that depend on the outcome, and a root that must match a recomputation. create fills in
 * the fixed versions and the false flags, computes the root with calculateRoot and passes it to
 * the constructor. The constructor then repeats every check, so a receipt built either way has
 * passed them all.
 */
package com.ixnovik.roadnetwork.materialization.vehicle;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;

/**
 * Counters, outcome, eight digest strings, seven booleans and the sealing rootSha256, in the same
 * order that calculateRoot hashes them.
 */
public record RoadsideDecorationSiteEvidenceSnapshotReceipt(
        int formatVersion,
        int budgetVersion,
        int sourceFormatVersion,
        int demandRequirementsSubmitted,
        int demandUniqueCellsSubmitted,
        int demandChunksSubmitted,
        int observationsSubmitted,
        int observationsExamined,
        long stateCharactersExamined,
        int cellsCaptured,
        int chunksCaptured,
        long workUnits,
        RoadsideDecorationSiteEvidenceSnapshotFailure outcome,
        String demandRootSha256,
        String demandReceiptRootSha256,
        String demandChunkIndexRootSha256,
        String sourceDescriptorRootSha256,
        String snapshotLimitsRootSha256,
        String observationIndexRootSha256,
        String chunkIndexRootSha256,
        boolean siteEvidenceCaptured,
        boolean sourceAuthenticated,
        boolean safetyVerified,
        boolean persistenceAuthorized,
        boolean materializationAuthorized,
        boolean worldAccessAuthorized,
        boolean chunkLoadingAuthorized,
        String rootSha256
) {
    public RoadsideDecorationSiteEvidenceSnapshotReceipt {
        // All three version fields must equal 1, and every count must be non-negative and under
        // its cap. Examined observations cannot exceed submitted ones or HARD_MAX_CELLS. Captured
        // cells and chunks cannot exceed what the demand submitted; for example, 10 unique cells
        // demanded with cellsCaptured 11 is rejected. The chunk cap of 250_000 has the same value
        // as RoadsideDecorationSiteLimits.HARD_MAX_CHUNKS.
        if (formatVersion != 1
                || budgetVersion != 1
                || sourceFormatVersion != 1
                || demandRequirementsSubmitted < 0
                || demandRequirementsSubmitted > RoadsideDecorationSiteLimits.HARD_MAX_REQUIREMENTS
                || demandUniqueCellsSubmitted < 0
                || demandUniqueCellsSubmitted > RoadsideDecorationSiteEvidenceSnapshotLimits.HARD_MAX_CELLS
                || demandChunksSubmitted < 0
                || demandChunksSubmitted > 250_000
                || observationsSubmitted < 0
                || observationsExamined < 0
                || observationsExamined > observationsSubmitted
                || observationsExamined > RoadsideDecorationSiteEvidenceSnapshotLimits.HARD_MAX_CELLS
                || stateCharactersExamined < 0L
                || stateCharactersExamined > 128_000_000L
                || cellsCaptured < 0
                || cellsCaptured > demandUniqueCellsSubmitted
                || chunksCaptured < 0
                || chunksCaptured > demandChunksSubmitted
                || workUnits < 0L
                || workUnits > 256_000_000L) {
            throw new IllegalArgumentException("invalid decoration-site evidence snapshot counts");
        }
        // outcome must be non-null here because calculateRoot below reads outcome.name().
        Objects.requireNonNull(outcome, "outcome");
        // Every digest field, including the sealing rootSha256 itself, must pass
        // CanonicalSha256.isSha256 before any hashing is attempted.
        for (String root : new String[] {
                demandRootSha256,
                demandReceiptRootSha256,
                demandChunkIndexRootSha256,
                sourceDescriptorRootSha256,
                snapshotLimitsRootSha256,
                observationIndexRootSha256,
                chunkIndexRootSha256,
                rootSha256
        }) {
            if (!CanonicalSha256.isSha256(root)) {
                throw new IllegalArgumentException("invalid decoration-site evidence snapshot root");
            }
        }
        // A receipt with any of the six authority flags set is rejected, so every constructed
        // receipt carries false for all of them.
        if (sourceAuthenticated
                || safetyVerified
                || persistenceAuthorized
                || materializationAuthorized
                || worldAccessAuthorized
                || chunkLoadingAuthorized) {
            throw new IllegalArgumentException("decoration-site evidence snapshot grants authority");
        }
        // An accepted outcome needs a complete capture: the flag is set, there is one observation
        // per unique cell, all of them were examined, and every demanded cell and chunk was
        // captured. For example, 4 unique cells in 2 chunks needs observationsSubmitted 4,
        // observationsExamined 4, cellsCaptured 4 and chunksCaptured 2.
        if (outcome == RoadsideDecorationSiteEvidenceSnapshotFailure.NONE) {
            if (!siteEvidenceCaptured
                    || observationsSubmitted != demandUniqueCellsSubmitted
                    || observationsExamined != observationsSubmitted
                    || cellsCaptured != demandUniqueCellsSubmitted
                    || chunksCaptured != demandChunksSubmitted) {
                throw new IllegalArgumentException("incomplete accepted decoration-site evidence snapshot");
            }
        } else if (siteEvidenceCaptured || cellsCaptured != 0 || chunksCaptured != 0) {
            throw new IllegalArgumentException("rejected decoration-site evidence snapshot retained capture");
        }
        // The root is recomputed with literal false for the authority flags. The check above
        // already forced the fields to false, so this equals hashing the actual fields.
        String expected = calculateRoot(
                demandRequirementsSubmitted,
                demandUniqueCellsSubmitted,
                demandChunksSubmitted,
                observationsSubmitted,
                observationsExamined,
                stateCharactersExamined,
                cellsCaptured,
                chunksCaptured,
                workUnits,
                outcome,
                demandRootSha256,
                demandReceiptRootSha256,
                demandChunkIndexRootSha256,
                sourceDescriptorRootSha256,
                snapshotLimitsRootSha256,
                observationIndexRootSha256,
                chunkIndexRootSha256,
                siteEvidenceCaptured,
                false,
                false,
                false,
                false,
                false,
                false
        );
        // A mismatch means that a component differs from the values the root was computed over.
        if (!expected.equals(rootSha256)) {
            throw new IllegalArgumentException("decoration-site evidence snapshot receipt root mismatch");
        }
    }

    /**
     * Package-private factory that fixes the version fields to 1 and the authority flags to false.
     * It computes the root from exactly the arguments it passes on. An out-of-range count or a bad
     * digest still throws, because the constructor validates everything again.
     */
    static RoadsideDecorationSiteEvidenceSnapshotReceipt create(
            int demandRequirementsSubmitted,
            int demandUniqueCellsSubmitted,
            int demandChunksSubmitted,
            int observationsSubmitted,
            int observationsExamined,
            long stateCharactersExamined,
            int cellsCaptured,
            int chunksCaptured,
            long workUnits,
            RoadsideDecorationSiteEvidenceSnapshotFailure outcome,
            String demandRootSha256,
            String demandReceiptRootSha256,
            String demandChunkIndexRootSha256,
            String sourceDescriptorRootSha256,
            String snapshotLimitsRootSha256,
            String observationIndexRootSha256,
            String chunkIndexRootSha256,
            boolean siteEvidenceCaptured
    ) {
        String root = calculateRoot(
                demandRequirementsSubmitted,
                demandUniqueCellsSubmitted,
                demandChunksSubmitted,
                observationsSubmitted,
                observationsExamined,
                stateCharactersExamined,
                cellsCaptured,
                chunksCaptured,
                workUnits,
                outcome,
                demandRootSha256,
                demandReceiptRootSha256,
                demandChunkIndexRootSha256,
                sourceDescriptorRootSha256,
                snapshotLimitsRootSha256,
                observationIndexRootSha256,
                chunkIndexRootSha256,
                siteEvidenceCaptured,
                false,
                false,
                false,
                false,
                false,
                false
        );
        return new RoadsideDecorationSiteEvidenceSnapshotReceipt(
                1,
                1,
                1,
                demandRequirementsSubmitted,
                demandUniqueCellsSubmitted,
                demandChunksSubmitted,
                observationsSubmitted,
                observationsExamined,
                stateCharactersExamined,
                cellsCaptured,
                chunksCaptured,
                workUnits,
                outcome,
                demandRootSha256,
                demandReceiptRootSha256,
                demandChunkIndexRootSha256,
                sourceDescriptorRootSha256,
                snapshotLimitsRootSha256,
                observationIndexRootSha256,
                chunkIndexRootSha256,
                siteEvidenceCaptured,
                false,
                false,
                false,
                false,
                false,
                false,
                root
        );
    }

    /**
     * Feeds the fields in a fixed order into a builder tagged with a v1 domain string, writing the
     * three versions as the constant 1L and the outcome by its enum name. Reordering the puts or
     * renaming an outcome constant changes every root, and existing receipts would then fail the
     * constructor's comparison.
     */
    private static String calculateRoot(
            int demandRequirementsSubmitted,
            int demandUniqueCellsSubmitted,
            int demandChunksSubmitted,
            int observationsSubmitted,
            int observationsExamined,
            long stateCharactersExamined,
            int cellsCaptured,
            int chunksCaptured,
            long workUnits,
            RoadsideDecorationSiteEvidenceSnapshotFailure outcome,
            String demandRootSha256,
            String demandReceiptRootSha256,
            String demandChunkIndexRootSha256,
            String sourceDescriptorRootSha256,
            String snapshotLimitsRootSha256,
            String observationIndexRootSha256,
            String chunkIndexRootSha256,
            boolean siteEvidenceCaptured,
            boolean sourceAuthenticated,
            boolean safetyVerified,
            boolean persistenceAuthorized,
            boolean materializationAuthorized,
            boolean worldAccessAuthorized,
            boolean chunkLoadingAuthorized
    ) {
        return new CanonicalSha256("dtc-road-network:roadside-decoration-site-evidence-snapshot-receipt:v1")
                .put(1L)
                .put(1L)
                .put(1L)
                .put(demandRequirementsSubmitted)
                .put(demandUniqueCellsSubmitted)
                .put(demandChunksSubmitted)
                .put(observationsSubmitted)
                .put(observationsExamined)
                .put(stateCharactersExamined)
                .put(cellsCaptured)
                .put(chunksCaptured)
                .put(workUnits)
                .put(outcome.name())
                .put(demandRootSha256)
                .put(demandReceiptRootSha256)
                .put(demandChunkIndexRootSha256)
                .put(sourceDescriptorRootSha256)
                .put(snapshotLimitsRootSha256)
                .put(observationIndexRootSha256)
                .put(chunkIndexRootSha256)
                .put(siteEvidenceCaptured)
                .put(sourceAuthenticated)
                .put(safetyVerified)
                .put(persistenceAuthorized)
                .put(materializationAuthorized)
                .put(worldAccessAuthorized)
                .put(chunkLoadingAuthorized)
                .finish();
    }
}
