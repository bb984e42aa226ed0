/*
 * Records the counts, outcome and input roots of one native evidence-expansion attempt, and seals
 * them under a SHA-256 root that the constructor recomputes and checks. create() derives the root
 * with calculateRoot and hands it to the constructor. The constructor checks versions, count
 * ranges and root formats, then the root match, then completeness rules for an accepted outcome.
 * Failed attempts only need bounded, consistent counts. UNAVAILABLE_ROOT stands for a root that
 * was never produced, and an accepted receipt may not use it for its two demand roots.
 */
package com.ixnovik.roadnetwork.structure.physical.evidence;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;

/** Audit record of a native evidence-expansion attempt. */
public record CompleteNativeEvidenceDemandReceipt(
        int formatVersion,
        int budgetVersion,
        long routeRevision,
        int archiveChunksSubmitted,
        int archiveDemandsSubmitted,
        int archiveDemandsExamined,
        int physicalCellsSubmitted,
        int physicalCellsExamined,
        int archivedCellsSubmitted,
        int archivedCellsExamined,
        int outputChunks,
        int outputCells,
        int outputColumns,
        int outputIntervals,
        long outputPurposeAssignments,
        long workUnits,
        CompleteNativeEvidenceDemandFailure outcome,
        String planManifestRootSha256,
        String chunkArchiveRootSha256,
        String archivePreflightRootSha256,
        String physicalPlanRootSha256,
        String preparedPhysicalDemandRootSha256,
        String evidencePolicyRootSha256,
        String evidenceLimitsRootSha256,
        String nativeCaptureLimitsRootSha256,
        String completeLimitsRootSha256,
        String archivedWriteDemandSetRootSha256,
        String outputDemandRootSha256,
        String rootSha256) {

    /**
     * Computed once from a domain string with no fields. It therefore passes the isSha256 format
     * checks like any real root and is recognised only by equality.
     */
    static final String UNAVAILABLE_ROOT = new CanonicalSha256(
            "dtc-road-network:complete-native-evidence-unavailable:v1").finish();

    public CompleteNativeEvidenceDemandReceipt(
            int formatVersion,
            int budgetVersion,
            long routeRevision,
            int archiveChunksSubmitted,
            int archiveDemandsSubmitted,
            int archiveDemandsExamined,
            int physicalCellsSubmitted,
            int physicalCellsExamined,
            int archivedCellsSubmitted,
            int archivedCellsExamined,
            int outputChunks,
            int outputCells,
            int outputColumns,
            int outputIntervals,
            long outputPurposeAssignments,
            long workUnits,
            CompleteNativeEvidenceDemandFailure outcome,
            String planManifestRootSha256,
            String chunkArchiveRootSha256,
            String archivePreflightRootSha256,
            String physicalPlanRootSha256,
            String preparedPhysicalDemandRootSha256,
            String evidencePolicyRootSha256,
            String evidenceLimitsRootSha256,
            String nativeCaptureLimitsRootSha256,
            String completeLimitsRootSha256,
            String archivedWriteDemandSetRootSha256,
            String outputDemandRootSha256,
            String rootSha256) {
        // The checks run in this order: counts, outcome, root formats, root match, completeness.
        // Each examined count must lie between zero and its submitted count; for example, 5
        // demands submitted allows 0 to 5 examined. Archived cells are bounded by the
        // physical-cell hard maximum, and archive demands by the archive-chunk maximum.
        if (formatVersion != 1 || budgetVersion != CompleteNativeEvidenceDemandLimits.BUDGET_VERSION
                || routeRevision < 1L
                || !within(archiveChunksSubmitted,
                CompleteNativeEvidenceDemandLimits.HARD_MAX_ARCHIVE_CHUNKS)
                || !within(archiveDemandsSubmitted,
                CompleteNativeEvidenceDemandLimits.HARD_MAX_ARCHIVE_CHUNKS)
                || archiveDemandsExamined < 0
                || archiveDemandsExamined > archiveDemandsSubmitted
                || !within(physicalCellsSubmitted,
                CompleteNativeEvidenceDemandLimits.HARD_MAX_PHYSICAL_CELLS)
                || physicalCellsExamined < 0
                || physicalCellsExamined > physicalCellsSubmitted
                || !within(archivedCellsSubmitted,
                CompleteNativeEvidenceDemandLimits.HARD_MAX_PHYSICAL_CELLS)
                || archivedCellsExamined < 0
                || archivedCellsExamined > archivedCellsSubmitted
                || !within(outputChunks,
                CompleteNativeEvidenceDemandLimits.HARD_MAX_OUTPUT_CHUNKS)
                || !within(outputCells,
                CompleteNativeEvidenceDemandLimits.HARD_MAX_MERGED_CELLS)
                || !within(outputColumns,
                CompleteNativeEvidenceDemandLimits.HARD_MAX_MERGED_COLUMNS)
                || !within(outputIntervals,
                CompleteNativeEvidenceDemandLimits.HARD_MAX_MERGED_INTERVALS)
                || outputPurposeAssignments < 0L
                || outputPurposeAssignments
                > CompleteNativeEvidenceDemandLimits.HARD_MAX_PURPOSE_ASSIGNMENTS
                || workUnits < 0L
                || workUnits > CompleteNativeEvidenceDemandLimits.HARD_MAX_WORK_UNITS) {
            throw new IllegalArgumentException("INVALID_COMPLETE_NATIVE_RECEIPT_COUNTS");
        }
        // The null check must come before calculateRoot, which reads outcome.name().
        Objects.requireNonNull(outcome, "outcome");
        // All twelve roots, including the claimed rootSha256 itself, must be well formed before
        // the recomputation compares against them.
        for (String root : new String[]{planManifestRootSha256, chunkArchiveRootSha256,
                archivePreflightRootSha256, physicalPlanRootSha256,
                preparedPhysicalDemandRootSha256, evidencePolicyRootSha256,
                evidenceLimitsRootSha256, nativeCaptureLimitsRootSha256,
                completeLimitsRootSha256, archivedWriteDemandSetRootSha256,
                outputDemandRootSha256, rootSha256}) {
            if (!CanonicalSha256.isSha256(root)) {
                throw new IllegalArgumentException("INVALID_COMPLETE_NATIVE_RECEIPT_ROOT");
            }
        }
        // Every field except the two versions and rootSha256 feeds the recomputation. The versions
        // are already pinned to 1 and BUDGET_VERSION, so a receipt is rejected if any of its
        // counts, its outcome or any input root differs from what was hashed.
        if (!calculateRoot(routeRevision, archiveChunksSubmitted, archiveDemandsSubmitted,
                archiveDemandsExamined, physicalCellsSubmitted, physicalCellsExamined,
                archivedCellsSubmitted, archivedCellsExamined, outputChunks, outputCells,
                outputColumns, outputIntervals, outputPurposeAssignments, workUnits,
                outcome, planManifestRootSha256, chunkArchiveRootSha256,
                archivePreflightRootSha256, physicalPlanRootSha256,
                preparedPhysicalDemandRootSha256, evidencePolicyRootSha256,
                evidenceLimitsRootSha256, nativeCaptureLimitsRootSha256,
                completeLimitsRootSha256, archivedWriteDemandSetRootSha256,
                outputDemandRootSha256).equals(rootSha256)) {
            throw new IllegalArgumentException("COMPLETE_NATIVE_RECEIPT_ROOT_MISMATCH");
        }
        // Only the accepted outcome must be complete. Every submitted demand and cell must have
        // been examined, with one demand per archive chunk. Output chunks must be at least the
        // archive chunks, and output cells at least either cell source. Columns and intervals may
        // not exceed cells, and each cell needs at least one purpose assignment. Example: 4
        // chunks, 10 physical and 12 archived cells need outputCells of at least 12 and purpose
        // assignments of at least outputCells.
        if (outcome == CompleteNativeEvidenceDemandFailure.NONE
                && (archiveDemandsSubmitted != archiveChunksSubmitted
                || archiveDemandsExamined != archiveDemandsSubmitted
                || physicalCellsExamined != physicalCellsSubmitted
                || archivedCellsExamined != archivedCellsSubmitted
                || outputChunks < archiveChunksSubmitted
                || outputCells < physicalCellsSubmitted
                || outputCells < archivedCellsSubmitted
                || outputColumns > outputCells
                || outputIntervals > outputCells
                || outputPurposeAssignments < outputCells
                || archivedWriteDemandSetRootSha256.equals(UNAVAILABLE_ROOT)
                || outputDemandRootSha256.equals(UNAVAILABLE_ROOT))) {
            throw new IllegalArgumentException("INCOMPLETE_ACCEPTED_NATIVE_RECEIPT");
        }
        this.formatVersion = formatVersion;
        this.budgetVersion = budgetVersion;
        this.routeRevision = routeRevision;
        this.archiveChunksSubmitted = archiveChunksSubmitted;
        this.archiveDemandsSubmitted = archiveDemandsSubmitted;
        this.archiveDemandsExamined = archiveDemandsExamined;
        this.physicalCellsSubmitted = physicalCellsSubmitted;
        this.physicalCellsExamined = physicalCellsExamined;
        this.archivedCellsSubmitted = archivedCellsSubmitted;
        this.archivedCellsExamined = archivedCellsExamined;
        this.outputChunks = outputChunks;
        this.outputCells = outputCells;
        this.outputColumns = outputColumns;
        this.outputIntervals = outputIntervals;
        this.outputPurposeAssignments = outputPurposeAssignments;
        this.workUnits = workUnits;
        this.outcome = outcome;
        this.planManifestRootSha256 = planManifestRootSha256;
        this.chunkArchiveRootSha256 = chunkArchiveRootSha256;
        this.archivePreflightRootSha256 = archivePreflightRootSha256;
        this.physicalPlanRootSha256 = physicalPlanRootSha256;
        this.preparedPhysicalDemandRootSha256 = preparedPhysicalDemandRootSha256;
        this.evidencePolicyRootSha256 = evidencePolicyRootSha256;
        this.evidenceLimitsRootSha256 = evidenceLimitsRootSha256;
        this.nativeCaptureLimitsRootSha256 = nativeCaptureLimitsRootSha256;
        this.completeLimitsRootSha256 = completeLimitsRootSha256;
        this.archivedWriteDemandSetRootSha256 = archivedWriteDemandSetRootSha256;
        this.outputDemandRootSha256 = outputDemandRootSha256;
        this.rootSha256 = rootSha256;
    }

    /**
     * It derives the root first and passes the literal 1 for both format and budget version. It
     * therefore succeeds only while BUDGET_VERSION equals 1 and every constructor rule holds for
     * the given values; any breach surfaces as the constructor's IllegalArgumentException.
     */
    static CompleteNativeEvidenceDemandReceipt create(
            long routeRevision,
            int archiveChunksSubmitted,
            int archiveDemandsSubmitted,
            int archiveDemandsExamined,
            int physicalCellsSubmitted,
            int physicalCellsExamined,
            int archivedCellsSubmitted,
            int archivedCellsExamined,
            int outputChunks,
            int outputCells,
            int outputColumns,
            int outputIntervals,
            long outputPurposeAssignments,
            long workUnits,
            CompleteNativeEvidenceDemandFailure failure,
            String planManifestRootSha256,
            String chunkArchiveRootSha256,
            String archivePreflightRootSha256,
            String physicalPlanRootSha256,
            String preparedPhysicalDemandRootSha256,
            String evidencePolicyRootSha256,
            String evidenceLimitsRootSha256,
            String nativeCaptureLimitsRootSha256,
            String completeLimitsRootSha256,
            String archivedWriteDemandSetRootSha256,
            String outputDemandRootSha256) {
        String root = calculateRoot(routeRevision, archiveChunksSubmitted, archiveDemandsSubmitted,
                archiveDemandsExamined, physicalCellsSubmitted, physicalCellsExamined,
                archivedCellsSubmitted, archivedCellsExamined, outputChunks, outputCells,
                outputColumns, outputIntervals, outputPurposeAssignments, workUnits,
                failure, planManifestRootSha256, chunkArchiveRootSha256,
                archivePreflightRootSha256, physicalPlanRootSha256,
                preparedPhysicalDemandRootSha256, evidencePolicyRootSha256,
                evidenceLimitsRootSha256, nativeCaptureLimitsRootSha256,
                completeLimitsRootSha256, archivedWriteDemandSetRootSha256,
                outputDemandRootSha256);
        return new CompleteNativeEvidenceDemandReceipt(1, 1, routeRevision,
                archiveChunksSubmitted, archiveDemandsSubmitted, archiveDemandsExamined,
                physicalCellsSubmitted, physicalCellsExamined, archivedCellsSubmitted,
                archivedCellsExamined, outputChunks, outputCells, outputColumns,
                outputIntervals, outputPurposeAssignments, workUnits, failure,
                planManifestRootSha256, chunkArchiveRootSha256, archivePreflightRootSha256,
                physicalPlanRootSha256, preparedPhysicalDemandRootSha256,
                evidencePolicyRootSha256, evidenceLimitsRootSha256,
                nativeCaptureLimitsRootSha256, completeLimitsRootSha256,
                archivedWriteDemandSetRootSha256, outputDemandRootSha256, root);
    }

    /**
     * Builds the sealed root from a versioned domain string and a fixed field order. The outcome
     * enters by its enum name, so renaming a CompleteNativeEvidenceDemandFailure constant changes
     * every receipt root. The receipt's own root is not an input, which lets the constructor
     * compare the result against it.
     */
    private static String calculateRoot(
            long routeRevision,
            int archiveChunksSubmitted,
            int archiveDemandsSubmitted,
            int archiveDemandsExamined,
            int physicalCellsSubmitted,
            int physicalCellsExamined,
            int archivedCellsSubmitted,
            int archivedCellsExamined,
            int outputChunks,
            int outputCells,
            int outputColumns,
            int outputIntervals,
            long outputPurposeAssignments,
            long workUnits,
            CompleteNativeEvidenceDemandFailure failure,
            String planManifestRootSha256,
            String chunkArchiveRootSha256,
            String archivePreflightRootSha256,
            String physicalPlanRootSha256,
            String preparedPhysicalDemandRootSha256,
            String evidencePolicyRootSha256,
            String evidenceLimitsRootSha256,
            String nativeCaptureLimitsRootSha256,
            String completeLimitsRootSha256,
            String archivedWriteDemandSetRootSha256,
            String outputDemandRootSha256) {
        return new CanonicalSha256("dtc-road-network:complete-native-evidence-demand-receipt:v1")
                .put(1L)
                .put(CompleteNativeEvidenceDemandLimits.BUDGET_VERSION)
                .put(routeRevision)
                .put(archiveChunksSubmitted)
                .put(archiveDemandsSubmitted)
                .put(archiveDemandsExamined)
                .put(physicalCellsSubmitted)
                .put(physicalCellsExamined)
                .put(archivedCellsSubmitted)
                .put(archivedCellsExamined)
                .put(outputChunks)
                .put(outputCells)
                .put(outputColumns)
                .put(outputIntervals)
                .put(outputPurposeAssignments)
                .put(workUnits)
                .put(failure.name())
                .put(planManifestRootSha256)
                .put(chunkArchiveRootSha256)
                .put(archivePreflightRootSha256)
                .put(physicalPlanRootSha256)
                .put(preparedPhysicalDemandRootSha256)
                .put(evidencePolicyRootSha256)
                .put(evidenceLimitsRootSha256)
                .put(nativeCaptureLimitsRootSha256)
                .put(completeLimitsRootSha256)
                .put(archivedWriteDemandSetRootSha256)
                .put(outputDemandRootSha256)
                .finish();
    }

    /**
     * The range is inclusive from zero, so counts of zero pass here; the route revision is checked
     * separately and must be at least 1.
     */
    private static boolean within(int value, int max) {
        return value >= 0 && value <= max;
    }
}
