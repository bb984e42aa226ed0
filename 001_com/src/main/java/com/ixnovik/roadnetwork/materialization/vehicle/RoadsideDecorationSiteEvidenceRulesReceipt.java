/*
 * Records the result of checking decoration-site evidence against rules. It holds the counts
 * submitted by demand and snapshot, the counts actually examined, work units, an outcome, root
 * hashes of the inputs and evaluated indexes, two proof flags and several authority flags. The
 * compact constructor rejects any combination that breaks the receipt's rules and recomputes the
 * root over every other component. So a receipt can exist only with a root that matches its
 * contents. create fills the fixed versions and flags, derives the root with the same
 * calculateRoot, and then passes through that constructor.
 */
package com.ixnovik.roadnetwork.materialization.vehicle;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;

/**
 * Component order matters, because calculateRoot hashes the components in this order. rootSha256
 * is left out of the hash because it is the hash's result.
 */
public record RoadsideDecorationSiteEvidenceRulesReceipt(
        int formatVersion,
        int rulesVersion,
        int budgetVersion,
        int demandChunksSubmitted,
        int demandUniqueCellsSubmitted,
        int demandRequirementsSubmitted,
        int demandPurposeAssignmentsSubmitted,
        int snapshotChunksSubmitted,
        int snapshotCellsSubmitted,
        long exactStateCharactersSubmitted,
        int chunksExamined,
        int cellsExamined,
        int requirementsExamined,
        int purposeAssignmentsExamined,
        long exactStateCharactersExamined,
        long workUnits,
        RoadsideDecorationSiteEvidenceRulesFailure outcome,
        String demandRootSha256,
        String demandReceiptRootSha256,
        String demandChunkIndexRootSha256,
        String snapshotRootSha256,
        String snapshotReceiptRootSha256,
        String snapshotObservationIndexRootSha256,
        String snapshotChunkIndexRootSha256,
        String sourceDescriptorRootSha256,
        String snapshotLimitsRootSha256,
        String rulesPolicyRootSha256,
        String rulesLimitsRootSha256,
        String evaluatedExactStateIndexRootSha256,
        String evaluatedPurposeIndexRootSha256,
        String evaluatedCellIndexRootSha256,
        String evaluatedChunkIndexRootSha256,
        boolean siteEvidenceCaptured,
        boolean siteRulesSatisfied,
        boolean sourceAuthenticated,
        boolean runtimeWorldIdentityVerified,
        boolean persistenceAuthorized,
        boolean publicationAuthorized,
        boolean materializationAuthorized,
        boolean worldAccessAuthorized,
        boolean chunkLoadingAuthorized,
        boolean trustedAuthenticatedRuntimeCaptureRequired,
        String rootSha256) {
    public static final int FORMAT_VERSION = 1;

    // Checks run in a fixed order and the first failure throws. A receipt with a bad version and
    // bad counters therefore reports only the version error.
    public RoadsideDecorationSiteEvidenceRulesReceipt {
        // rulesVersion is fixed at 1 and budgetVersion must equal
        // RoadsideDecorationSiteEvidenceRulesLimits.BUDGET_VERSION, so no receipt for another
        // budget version can be built.
        if (formatVersion != FORMAT_VERSION
                || rulesVersion != 1
                || budgetVersion
                != RoadsideDecorationSiteEvidenceRulesLimits.BUDGET_VERSION) {
            throw new IllegalArgumentException(
                    "unsupported decoration-site rules receipt version");
        }
        // Submitted counts are bounded by the hard ceilings of the rules limits, not by any
        // caller's chosen budget. Any value from zero up to the ceiling inclusive passes.
        requireCount(demandChunksSubmitted,
                RoadsideDecorationSiteEvidenceRulesLimits.HARD_MAX_CHUNKS,
                "demand chunks");
        requireCount(demandUniqueCellsSubmitted,
                RoadsideDecorationSiteEvidenceRulesLimits.HARD_MAX_UNIQUE_CELLS,
                "demand cells");
        requireCount(demandRequirementsSubmitted,
                RoadsideDecorationSiteEvidenceRulesLimits
                        .HARD_MAX_REQUIREMENT_OCCURRENCES,
                "demand requirements");
        requireCount(demandPurposeAssignmentsSubmitted,
                RoadsideDecorationSiteEvidenceRulesLimits
                        .HARD_MAX_PURPOSE_ASSIGNMENTS,
                "demand purposes");
        requireCount(snapshotChunksSubmitted,
                RoadsideDecorationSiteEvidenceRulesLimits.HARD_MAX_CHUNKS,
                "snapshot chunks");
        requireCount(snapshotCellsSubmitted,
                RoadsideDecorationSiteEvidenceRulesLimits.HARD_MAX_UNIQUE_CELLS,
                "snapshot cells");
        // Each examined count must lie between zero and its submitted count. Snapshot counts are
        // not compared with examined counts here. Work units are only held under the hard ceiling
        // at this point; accepted receipts get an exact check further down.
        if (exactStateCharactersSubmitted < 0L
                || exactStateCharactersSubmitted
                > RoadsideDecorationSiteEvidenceRulesLimits
                .HARD_MAX_EXACT_STATE_CHARACTERS
                || chunksExamined < 0 || chunksExamined > demandChunksSubmitted
                || cellsExamined < 0 || cellsExamined > demandUniqueCellsSubmitted
                || requirementsExamined < 0
                || requirementsExamined > demandRequirementsSubmitted
                || purposeAssignmentsExamined < 0
                || purposeAssignmentsExamined
                > demandPurposeAssignmentsSubmitted
                || exactStateCharactersExamined < 0L
                || exactStateCharactersExamined
                > exactStateCharactersSubmitted
                || workUnits < 0L
                || workUnits
                > RoadsideDecorationSiteEvidenceRulesLimits.HARD_MAX_WORK_UNITS) {
            // One message covers every range failure in this group, so it does not say which
            // counter broke.
            throw new IllegalArgumentException(
                    "invalid decoration-site rules receipt counters");
        }
        // The outcome must be present because its enum name is part of the hash.
        Objects.requireNonNull(outcome, "outcome");
        // All sixteen hashes, including the receipt's own rootSha256, must be well-formed SHA-256
        // strings as judged by CanonicalSha256.isSha256 before the root is recomputed.
        for (String root : new String[] { demandRootSha256, demandReceiptRootSha256,
                demandChunkIndexRootSha256, snapshotRootSha256,
                snapshotReceiptRootSha256, snapshotObservationIndexRootSha256,
                snapshotChunkIndexRootSha256, sourceDescriptorRootSha256,
                snapshotLimitsRootSha256, rulesPolicyRootSha256,
                rulesLimitsRootSha256, evaluatedExactStateIndexRootSha256,
                evaluatedPurposeIndexRootSha256, evaluatedCellIndexRootSha256,
                evaluatedChunkIndexRootSha256, rootSha256 }) {
            if (!CanonicalSha256.isSha256(root)) {
                throw new IllegalArgumentException(
                        "invalid decoration-site rules receipt root");
            }
        }
        // No receipt grants authority. All seven authentication, verification and authorization
        // flags must be false, and the runtime-capture requirement must stay true, whatever the
        // outcome.
        if (sourceAuthenticated || runtimeWorldIdentityVerified
                || persistenceAuthorized || publicationAuthorized
                || materializationAuthorized || worldAccessAuthorized
                || chunkLoadingAuthorized
                || !trustedAuthenticatedRuntimeCaptureRequired) {
            throw new IllegalArgumentException(
                    "decoration-site rules receipt grants authority");
        }
        // True only when all five examined counters equal their submitted counts. For example, 4
        // demand chunks with 3 examined leaves it false.
        boolean exhausted = chunksExamined == demandChunksSubmitted
                && cellsExamined == demandUniqueCellsSubmitted
                && requirementsExamined == demandRequirementsSubmitted
                && purposeAssignmentsExamined == demandPurposeAssignmentsSubmitted
                && exactStateCharactersExamined == exactStateCharactersSubmitted;
        // An accepted receipt must be exhausted and carry both proof flags. Demand and snapshot
        // must agree on chunk and cell counts. Work units must equal exactly what
        // RoadsideDecorationSiteEvidenceRulesCompiler.requiredWork returns for the submitted
        // counts. With 3 demand chunks against 2 snapshot chunks it throws even if every other
        // field agrees.
        if (outcome == RoadsideDecorationSiteEvidenceRulesFailure.NONE) {
            if (!exhausted || !siteEvidenceCaptured || !siteRulesSatisfied
                    || demandChunksSubmitted != snapshotChunksSubmitted
                    || demandUniqueCellsSubmitted != snapshotCellsSubmitted
                    || workUnits != RoadsideDecorationSiteEvidenceRulesCompiler
                    .requiredWork(demandChunksSubmitted,
                            demandUniqueCellsSubmitted,
                            demandRequirementsSubmitted,
                            demandPurposeAssignmentsSubmitted,
                            exactStateCharactersSubmitted)) {
                // One message covers every accepted-receipt failure, from an unexhausted counter
                // to a wrong work figure.
                throw new IllegalArgumentException(
                        "incomplete accepted decoration-site rules receipt");
            }
        } else if (siteEvidenceCaptured || siteRulesSatisfied) {
            // For any outcome other than NONE the counters may show partial progress and are not
            // checked further. Setting either proof flag on such a receipt throws here.
            throw new IllegalArgumentException(
                    "rejected decoration-site rules receipt retained proof");
        }
        // Recomputes the root from every other component through the same calculateRoot that
        // create uses. Any altered component, or a root copied from another receipt, makes the
        // strings differ.
        String expected = calculateRoot(formatVersion, rulesVersion, budgetVersion,
                demandChunksSubmitted, demandUniqueCellsSubmitted,
                demandRequirementsSubmitted,
                demandPurposeAssignmentsSubmitted,
                snapshotChunksSubmitted, snapshotCellsSubmitted,
                exactStateCharactersSubmitted, chunksExamined, cellsExamined,
                requirementsExamined, purposeAssignmentsExamined,
                exactStateCharactersExamined, workUnits, outcome,
                demandRootSha256, demandReceiptRootSha256,
                demandChunkIndexRootSha256, snapshotRootSha256,
                snapshotReceiptRootSha256, snapshotObservationIndexRootSha256,
                snapshotChunkIndexRootSha256, sourceDescriptorRootSha256,
                snapshotLimitsRootSha256, rulesPolicyRootSha256,
                rulesLimitsRootSha256, evaluatedExactStateIndexRootSha256,
                evaluatedPurposeIndexRootSha256, evaluatedCellIndexRootSha256,
                evaluatedChunkIndexRootSha256, siteEvidenceCaptured,
                siteRulesSatisfied, sourceAuthenticated,
                runtimeWorldIdentityVerified, persistenceAuthorized,
                publicationAuthorized, materializationAuthorized,
                worldAccessAuthorized, chunkLoadingAuthorized,
                trustedAuthenticatedRuntimeCaptureRequired);
        // The stored root must equal the recomputed string exactly.
        if (!expected.equals(rootSha256)) {
            throw new IllegalArgumentException(
                    "decoration-site rules receipt root mismatch");
        }
    }

    // Builds a receipt with versions 1, 1 and BUDGET_VERSION, both proof flags set to satisfied,
    // every authority flag false and the capture requirement true. The caller must pass satisfied
    // true exactly when outcome is NONE. Satisfied true with a failure outcome trips the
    // retained-proof check, and satisfied false with NONE trips the accepted-receipt check.
    // Counters, work units and hashes are taken as given and only validated by the constructor.
    static RoadsideDecorationSiteEvidenceRulesReceipt create(
            int demandChunksSubmitted,
            int demandUniqueCellsSubmitted,
            int demandRequirementsSubmitted,
            int demandPurposeAssignmentsSubmitted,
            int snapshotChunksSubmitted,
            int snapshotCellsSubmitted,
            long exactStateCharactersSubmitted,
            int chunksExamined,
            int cellsExamined,
            int requirementsExamined,
            int purposeAssignmentsExamined,
            long exactStateCharactersExamined,
            long workUnits,
            RoadsideDecorationSiteEvidenceRulesFailure outcome,
            String demandRootSha256,
            String demandReceiptRootSha256,
            String demandChunkIndexRootSha256,
            String snapshotRootSha256,
            String snapshotReceiptRootSha256,
            String snapshotObservationIndexRootSha256,
            String snapshotChunkIndexRootSha256,
            String sourceDescriptorRootSha256,
            String snapshotLimitsRootSha256,
            String rulesPolicyRootSha256,
            String rulesLimitsRootSha256,
            String evaluatedExactStateIndexRootSha256,
            String evaluatedPurposeIndexRootSha256,
            String evaluatedCellIndexRootSha256,
            String evaluatedChunkIndexRootSha256,
            boolean satisfied) {
        // The root is computed first from the same arguments the constructor will receive, so the
        // constructor's recomputation yields an identical string.
        String root = calculateRoot(FORMAT_VERSION,
                1,
                RoadsideDecorationSiteEvidenceRulesLimits.BUDGET_VERSION,
                demandChunksSubmitted, demandUniqueCellsSubmitted,
                demandRequirementsSubmitted,
                demandPurposeAssignmentsSubmitted,
                snapshotChunksSubmitted, snapshotCellsSubmitted,
                exactStateCharactersSubmitted, chunksExamined, cellsExamined,
                requirementsExamined, purposeAssignmentsExamined,
                exactStateCharactersExamined, workUnits, outcome,
                demandRootSha256, demandReceiptRootSha256,
                demandChunkIndexRootSha256, snapshotRootSha256,
                snapshotReceiptRootSha256, snapshotObservationIndexRootSha256,
                snapshotChunkIndexRootSha256, sourceDescriptorRootSha256,
                snapshotLimitsRootSha256, rulesPolicyRootSha256,
                rulesLimitsRootSha256, evaluatedExactStateIndexRootSha256,
                evaluatedPurposeIndexRootSha256, evaluatedCellIndexRootSha256,
                evaluatedChunkIndexRootSha256, satisfied, satisfied, false,
                false, false, false, false, false, false, true);
        // Going through the canonical constructor keeps every invariant enforced. Bad counters,
        // hashes or a mismatched outcome throw IllegalArgumentException from this call.
        return new RoadsideDecorationSiteEvidenceRulesReceipt(FORMAT_VERSION,
                1,
                RoadsideDecorationSiteEvidenceRulesLimits.BUDGET_VERSION,
                demandChunksSubmitted, demandUniqueCellsSubmitted,
                demandRequirementsSubmitted,
                demandPurposeAssignmentsSubmitted,
                snapshotChunksSubmitted, snapshotCellsSubmitted,
                exactStateCharactersSubmitted, chunksExamined, cellsExamined,
                requirementsExamined, purposeAssignmentsExamined,
                exactStateCharactersExamined, workUnits, outcome,
                demandRootSha256, demandReceiptRootSha256,
                demandChunkIndexRootSha256, snapshotRootSha256,
                snapshotReceiptRootSha256, snapshotObservationIndexRootSha256,
                snapshotChunkIndexRootSha256, sourceDescriptorRootSha256,
                snapshotLimitsRootSha256, rulesPolicyRootSha256,
                rulesLimitsRootSha256, evaluatedExactStateIndexRootSha256,
                evaluatedPurposeIndexRootSha256, evaluatedCellIndexRootSha256,
                evaluatedChunkIndexRootSha256, satisfied, satisfied, false,
                false, false, false, false, false, false, true, root);
    }

    // The one definition of the receipt hash, shared by the constructor check and create. It takes
    // every component except rootSha256, in declaration order.
    private static String calculateRoot(
            int formatVersion,
            int rulesVersion,
            int budgetVersion,
            int demandChunksSubmitted,
            int demandUniqueCellsSubmitted,
            int demandRequirementsSubmitted,
            int demandPurposeAssignmentsSubmitted,
            int snapshotChunksSubmitted,
            int snapshotCellsSubmitted,
            long exactStateCharactersSubmitted,
            int chunksExamined,
            int cellsExamined,
            int requirementsExamined,
            int purposeAssignmentsExamined,
            long exactStateCharactersExamined,
            long workUnits,
            RoadsideDecorationSiteEvidenceRulesFailure outcome,
            String demandRootSha256,
            String demandReceiptRootSha256,
            String demandChunkIndexRootSha256,
            String snapshotRootSha256,
            String snapshotReceiptRootSha256,
            String snapshotObservationIndexRootSha256,
            String snapshotChunkIndexRootSha256,
            String sourceDescriptorRootSha256,
            String snapshotLimitsRootSha256,
            String rulesPolicyRootSha256,
            String rulesLimitsRootSha256,
            String evaluatedExactStateIndexRootSha256,
            String evaluatedPurposeIndexRootSha256,
            String evaluatedCellIndexRootSha256,
            String evaluatedChunkIndexRootSha256,
            boolean siteEvidenceCaptured,
            boolean siteRulesSatisfied,
            boolean sourceAuthenticated,
            boolean runtimeWorldIdentityVerified,
            boolean persistenceAuthorized,
            boolean publicationAuthorized,
            boolean materializationAuthorized,
            boolean worldAccessAuthorized,
            boolean chunkLoadingAuthorized,
            boolean trustedAuthenticatedRuntimeCaptureRequired) {
        // A versioned domain string comes first. The outcome enters by its enum name, so renaming
        // a constant changes every root that used it, while reordering the constants does not. The
        // flags follow in the same order as the record's boolean components.
        return new CanonicalSha256(
                "dtc-road-network:roadside-decoration-site-evidence-rules-receipt:v1")
                .put(formatVersion).put(rulesVersion).put(budgetVersion)
                .put(demandChunksSubmitted)
                .put(demandUniqueCellsSubmitted)
                .put(demandRequirementsSubmitted)
                .put(demandPurposeAssignmentsSubmitted)
                .put(snapshotChunksSubmitted)
                .put(snapshotCellsSubmitted)
                .put(exactStateCharactersSubmitted)
                .put(chunksExamined).put(cellsExamined)
                .put(requirementsExamined).put(purposeAssignmentsExamined)
                .put(exactStateCharactersExamined).put(workUnits)
                .put(outcome.name())
                .put(demandRootSha256).put(demandReceiptRootSha256)
                .put(demandChunkIndexRootSha256).put(snapshotRootSha256)
                .put(snapshotReceiptRootSha256)
                .put(snapshotObservationIndexRootSha256)
                .put(snapshotChunkIndexRootSha256).put(sourceDescriptorRootSha256)
                .put(snapshotLimitsRootSha256).put(rulesPolicyRootSha256)
                .put(rulesLimitsRootSha256)
                .put(evaluatedExactStateIndexRootSha256)
                .put(evaluatedPurposeIndexRootSha256)
                .put(evaluatedCellIndexRootSha256)
                .put(evaluatedChunkIndexRootSha256)
                .put(siteEvidenceCaptured).put(siteRulesSatisfied)
                .put(sourceAuthenticated)
                .put(runtimeWorldIdentityVerified)
                .put(persistenceAuthorized).put(publicationAuthorized)
                .put(materializationAuthorized).put(worldAccessAuthorized)
                .put(chunkLoadingAuthorized)
                .put(trustedAuthenticatedRuntimeCaptureRequired)
                .finish();
    }

    // Inclusive range check shared by the submitted counters. A negative value or one above the
    // ceiling throws with the counter's label in the message.
    private static void requireCount(int value,
                                     int ceiling,
                                     String name) {
        if (value < 0 || value > ceiling) {
            throw new IllegalArgumentException("invalid " + name);
        }
    }
}
