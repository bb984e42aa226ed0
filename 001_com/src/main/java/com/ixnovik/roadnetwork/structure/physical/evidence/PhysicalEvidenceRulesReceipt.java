/*
 * Seals the result of one physical evidence rules run. It holds fixed version numbers, the route
 * revision, and counts submitted, examined and evaluated. It also holds the work performed, the
 * outcome, and the roots of every input and index involved, all bound by a root over everything
 * else. The constructor rechecks each count range, the form of every root, completeness when the
 * outcome is NONE, and that rootSha256 equals a fresh recomputation. A receipt rebuilt from stored
 * fields therefore loads only if every field is unchanged. create and the constructor share
 * calculateRoot, so both always hash the same fields in the same order.
 */
package com.ixnovik.roadnetwork.structure.physical.evidence;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;

public record PhysicalEvidenceRulesReceipt(int formatVersion, int budgetVersion, int ruleVersion,
        long routeRevision, int planWritesSubmitted, int evidenceChunksSubmitted, int evidenceColumnsSubmitted,
        int evidenceCellsSubmitted, long purposeAssignmentsSubmitted, int planWritesExamined, int chunksExamined,
        int columnsExamined, int cellsExamined, long purposeAssignmentsExamined, int chunksEvaluated,
        int cellsEvaluated, long workOperations, PhysicalEvidenceRulesFailure outcome,
        String physicalPlanRootSha256, String physicalReceiptRootSha256, String physicalChunkIndexRootSha256,
        String demandRootSha256, String demandReceiptRootSha256, String demandColumnIndexRootSha256,
        String demandChunkIndexRootSha256, String snapshotRootSha256, String snapshotReceiptRootSha256,
        String snapshotColumnIndexRootSha256, String snapshotChunkIndexRootSha256,
        String sourceDescriptorRootSha256, String evidencePolicyRootSha256, String evidenceLimitsRootSha256,
        String rulesLimitsRootSha256, String evaluatedChunkIndexRootSha256, String rootSha256) {
    /**
     * Versions are pinned to format 1, the limits budget version and rule version 2. calculateRoot
     * hashes the same constants, so changing one here without changing it there makes every
     * receipt fail its root check.
     */
    public PhysicalEvidenceRulesReceipt {
        if (formatVersion != 1 || budgetVersion != PhysicalEvidenceRulesLimits.BUDGET_VERSION ||
                ruleVersion != 2 || routeRevision < 1 ||
                planWritesSubmitted < 0 || planWritesSubmitted > PhysicalEvidenceRulesLimits.HARD_MAX_PLAN_WRITES ||
                evidenceChunksSubmitted < 0 || evidenceChunksSubmitted > PhysicalEvidenceRulesLimits.HARD_MAX_CHUNKS ||
                evidenceColumnsSubmitted < 0 || evidenceColumnsSubmitted > PhysicalEvidenceRulesLimits.HARD_MAX_COLUMNS ||
                evidenceCellsSubmitted < 0 || evidenceCellsSubmitted > PhysicalEvidenceRulesLimits.HARD_MAX_CELLS ||
                purposeAssignmentsSubmitted < evidenceCellsSubmitted ||
                purposeAssignmentsSubmitted > PhysicalEvidenceRulesLimits.HARD_MAX_PURPOSE_ASSIGNMENTS ||
                planWritesExamined < 0 || planWritesExamined > planWritesSubmitted ||
                chunksExamined < 0 || chunksExamined > evidenceChunksSubmitted ||
                columnsExamined < 0 || columnsExamined > evidenceColumnsSubmitted ||
                cellsExamined < 0 || cellsExamined > evidenceCellsSubmitted ||
                purposeAssignmentsExamined < 0 || purposeAssignmentsExamined > purposeAssignmentsSubmitted ||
                chunksEvaluated < 0 || chunksEvaluated > evidenceChunksSubmitted ||
                cellsEvaluated < 0 || cellsEvaluated > evidenceCellsSubmitted ||
                workOperations < 0 || workOperations > PhysicalEvidenceRulesLimits.HARD_MAX_WORK)
            throw new IllegalArgumentException("invalid physical evidence rules counts");
        Objects.requireNonNull(outcome, "outcome");
        String[] roots = { physicalPlanRootSha256, physicalReceiptRootSha256, physicalChunkIndexRootSha256,
                demandRootSha256, demandReceiptRootSha256, demandColumnIndexRootSha256, demandChunkIndexRootSha256,
                snapshotRootSha256, snapshotReceiptRootSha256, snapshotColumnIndexRootSha256,
                snapshotChunkIndexRootSha256, sourceDescriptorRootSha256, evidencePolicyRootSha256,
                evidenceLimitsRootSha256, rulesLimitsRootSha256, evaluatedChunkIndexRootSha256, rootSha256 };
        // All seventeen roots, including rootSha256 itself, must pass CanonicalSha256.isSha256
        // before any hashing takes place.
        for (String root : roots) if (!CanonicalSha256.isSha256(root))
            throw new IllegalArgumentException("invalid physical evidence rules root");
        // An accepted receipt must show every submitted item examined and every submitted chunk
        // and cell evaluated. A receipt with a failure outcome may report partial counts, and work
        // is not compared for completeness.
        if (outcome == PhysicalEvidenceRulesFailure.NONE && (planWritesExamined != planWritesSubmitted ||
                chunksExamined != evidenceChunksSubmitted || columnsExamined != evidenceColumnsSubmitted ||
                cellsExamined != evidenceCellsSubmitted ||
                purposeAssignmentsExamined != purposeAssignmentsSubmitted ||
                chunksEvaluated != evidenceChunksSubmitted || cellsEvaluated != evidenceCellsSubmitted))
            throw new IllegalArgumentException("incomplete accepted evidence rules receipt");
        // The root is recomputed from every field except rootSha256, which is the value being
        // checked against it.
        String expected = calculateRoot(routeRevision, planWritesSubmitted, evidenceChunksSubmitted,
                evidenceColumnsSubmitted, evidenceCellsSubmitted, purposeAssignmentsSubmitted,
                planWritesExamined, chunksExamined, columnsExamined, cellsExamined, purposeAssignmentsExamined,
                chunksEvaluated, cellsEvaluated, workOperations, outcome, physicalPlanRootSha256,
                physicalReceiptRootSha256, physicalChunkIndexRootSha256, demandRootSha256, demandReceiptRootSha256,
                demandColumnIndexRootSha256, demandChunkIndexRootSha256, snapshotRootSha256,
                snapshotReceiptRootSha256, snapshotColumnIndexRootSha256, snapshotChunkIndexRootSha256,
                sourceDescriptorRootSha256, evidencePolicyRootSha256, evidenceLimitsRootSha256,
                rulesLimitsRootSha256, evaluatedChunkIndexRootSha256);
        // Altering any field after creation, for example raising cellsEvaluated from 5 to 6,
        // yields a different expected root and throws here.
        if (!expected.equals(rootSha256)) throw new IllegalArgumentException("physical evidence rules receipt root mismatch");
    }

    /**
     * Computes the root first and then builds the receipt through the constructor, which computes
     * the same root a second time to verify it. Count and root-format checks run only in the
     * constructor, so invalid input still throws, but only after hashing.
     */
    static PhysicalEvidenceRulesReceipt create(long routeRevision, int planWritesSubmitted,
            int evidenceChunksSubmitted, int evidenceColumnsSubmitted, int evidenceCellsSubmitted,
            long purposeAssignmentsSubmitted, int planWritesExamined, int chunksExamined, int columnsExamined,
            int cellsExamined, long purposeAssignmentsExamined, int chunksEvaluated, int cellsEvaluated,
            long workOperations, PhysicalEvidenceRulesFailure outcome, String physicalPlanRootSha256,
            String physicalReceiptRootSha256, String physicalChunkIndexRootSha256, String demandRootSha256,
            String demandReceiptRootSha256, String demandColumnIndexRootSha256, String demandChunkIndexRootSha256,
            String snapshotRootSha256, String snapshotReceiptRootSha256, String snapshotColumnIndexRootSha256,
            String snapshotChunkIndexRootSha256, String sourceDescriptorRootSha256,
            String evidencePolicyRootSha256, String evidenceLimitsRootSha256, String rulesLimitsRootSha256,
            String evaluatedChunkIndexRootSha256) {
        String root = calculateRoot(routeRevision, planWritesSubmitted, evidenceChunksSubmitted,
                evidenceColumnsSubmitted, evidenceCellsSubmitted, purposeAssignmentsSubmitted,
                planWritesExamined, chunksExamined, columnsExamined, cellsExamined, purposeAssignmentsExamined,
                chunksEvaluated, cellsEvaluated, workOperations, outcome, physicalPlanRootSha256,
                physicalReceiptRootSha256, physicalChunkIndexRootSha256, demandRootSha256, demandReceiptRootSha256,
                demandColumnIndexRootSha256, demandChunkIndexRootSha256, snapshotRootSha256,
                snapshotReceiptRootSha256, snapshotColumnIndexRootSha256, snapshotChunkIndexRootSha256,
                sourceDescriptorRootSha256, evidencePolicyRootSha256, evidenceLimitsRootSha256,
                rulesLimitsRootSha256, evaluatedChunkIndexRootSha256);
        // The literals 1 and 2 must stay equal to the versions the constructor demands; otherwise
        // every call to create throws.
        return new PhysicalEvidenceRulesReceipt(1, PhysicalEvidenceRulesLimits.BUDGET_VERSION,
                2, routeRevision, planWritesSubmitted, evidenceChunksSubmitted,
                evidenceColumnsSubmitted, evidenceCellsSubmitted, purposeAssignmentsSubmitted, planWritesExamined,
                chunksExamined, columnsExamined, cellsExamined, purposeAssignmentsExamined, chunksEvaluated,
                cellsEvaluated, workOperations, outcome, physicalPlanRootSha256, physicalReceiptRootSha256,
                physicalChunkIndexRootSha256, demandRootSha256, demandReceiptRootSha256,
                demandColumnIndexRootSha256, demandChunkIndexRootSha256, snapshotRootSha256,
                snapshotReceiptRootSha256, snapshotColumnIndexRootSha256, snapshotChunkIndexRootSha256,
                sourceDescriptorRootSha256, evidencePolicyRootSha256, evidenceLimitsRootSha256,
                rulesLimitsRootSha256, evaluatedChunkIndexRootSha256, root);
    }

    /**
     * Takes every receipt field except the versions and the root itself; the versions are hashed
     * as fixed values inside.
     */
    private static String calculateRoot(long routeRevision, int planWritesSubmitted, int evidenceChunksSubmitted,
            int evidenceColumnsSubmitted, int evidenceCellsSubmitted, long purposeAssignmentsSubmitted,
            int planWritesExamined, int chunksExamined, int columnsExamined, int cellsExamined,
            long purposeAssignmentsExamined, int chunksEvaluated, int cellsEvaluated, long workOperations,
            PhysicalEvidenceRulesFailure outcome, String physicalPlanRootSha256, String physicalReceiptRootSha256,
            String physicalChunkIndexRootSha256, String demandRootSha256, String demandReceiptRootSha256,
            String demandColumnIndexRootSha256, String demandChunkIndexRootSha256, String snapshotRootSha256,
            String snapshotReceiptRootSha256, String snapshotColumnIndexRootSha256,
            String snapshotChunkIndexRootSha256, String sourceDescriptorRootSha256,
            String evidencePolicyRootSha256, String evidenceLimitsRootSha256, String rulesLimitsRootSha256,
            String evaluatedChunkIndexRootSha256) {
        // The order of the puts defines the root: reordering, adding or removing one changes every
        // root and makes stored receipts fail the constructor check. The outcome is hashed by its
        // name(), so renaming a constant also changes roots.
        return new CanonicalSha256("dtc-road-network:physical-evidence-rules-receipt:v1")
                .put(1L).put((long) PhysicalEvidenceRulesLimits.BUDGET_VERSION).put(2L)
                .put(routeRevision).put(planWritesSubmitted).put(evidenceChunksSubmitted)
                .put(evidenceColumnsSubmitted).put(evidenceCellsSubmitted).put(purposeAssignmentsSubmitted)
                .put(planWritesExamined).put(chunksExamined).put(columnsExamined).put(cellsExamined)
                .put(purposeAssignmentsExamined).put(chunksEvaluated).put(cellsEvaluated).put(workOperations)
                .put(outcome.name()).put(physicalPlanRootSha256).put(physicalReceiptRootSha256)
                .put(physicalChunkIndexRootSha256).put(demandRootSha256).put(demandReceiptRootSha256)
                .put(demandColumnIndexRootSha256).put(demandChunkIndexRootSha256).put(snapshotRootSha256)
                .put(snapshotReceiptRootSha256).put(snapshotColumnIndexRootSha256).put(snapshotChunkIndexRootSha256)
                .put(sourceDescriptorRootSha256).put(evidencePolicyRootSha256).put(evidenceLimitsRootSha256)
                .put(rulesLimitsRootSha256).put(evaluatedChunkIndexRootSha256).finish();
    }
}
