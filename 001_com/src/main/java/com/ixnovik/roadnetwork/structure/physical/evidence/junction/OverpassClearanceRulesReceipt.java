/*
 * Records a sealed receipt of one overpass clearance rules run: how many demand and snapshot
 * chunks and cells were submitted, how many were examined and evaluated, the work spent, the
 * outcome, and twenty upstream SHA-256 roots. The last component, rootSha256, is a canonical hash
 * over every other value. create computes that hash through calculateRoot and passes it to the
 * compact constructor. The constructor then checks every range, cross-count rule and root format,
 * and recomputes the hash itself. As a result, every instance, however it was built, carries a
 * root that matches its fields.
 */
package com.ixnovik.roadnetwork.structure.physical.evidence.junction;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;

public record OverpassClearanceRulesReceipt(
        int formatVersion,
        int budgetVersion,
        int ruleVersion,
        int demandFormatVersion,
        int snapshotFormatVersion,
        long routeRevision,
        int demandChunksSubmitted,
        int demandCellsSubmitted,
        int snapshotChunksSubmitted,
        int snapshotCellsSubmitted,
        int chunksExamined,
        int cellsExamined,
        int chunksEvaluated,
        int cellsEvaluated,
        long workUnits,
        OverpassClearanceRulesFailure outcome,
        String demandRootSha256,
        String demandReceiptRootSha256,
        String demandChunkIndexRootSha256,
        String snapshotRootSha256,
        String snapshotReceiptRootSha256,
        String snapshotChunkIndexRootSha256,
        String sourceDescriptorRootSha256,
        String snapshotLimitsRootSha256,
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
        String rulesLimitsRootSha256,
        String evaluatedChunkIndexRootSha256,
        String rootSha256) {

    /**
     * Runs for every construction, including the one in create, so the checks below cannot be
     * skipped by building the record directly.
     */
    public OverpassClearanceRulesReceipt {
        Objects.requireNonNull(outcome, "outcome");
        // The array also holds rootSha256, so all 21 string components must pass
        // CanonicalSha256.isSha256 before any hashing happens.
        for (String root : new String[] {demandRootSha256, demandReceiptRootSha256,
                demandChunkIndexRootSha256, snapshotRootSha256, snapshotReceiptRootSha256,
                snapshotChunkIndexRootSha256, sourceDescriptorRootSha256,
                snapshotLimitsRootSha256, junctionSetRootSha256, junctionArtifactSha256,
                verifiedTopologyRootSha256, graphRootSha256, engineeringRootSha256,
                alignmentRootSha256, physicalPlanRootSha256, physicalChunkIndexRootSha256,
                physicalManifestSetRootSha256, demandLimitsRootSha256,
                rulesLimitsRootSha256, evaluatedChunkIndexRootSha256, rootSha256}) {
            if (!CanonicalSha256.isSha256(root)) {
                throw new IllegalArgumentException("invalid overpass clearance rules root");
            }
        }
        // The four counts are widened to long before adding, so their sum fits without wrapping.
        // For example, 3 chunks and 10 cells examined plus 2 chunks and 7 cells evaluated give 22,
        // which workUnits must equal exactly.
        long outstanding = Math.addExact(Math.addExact((long) chunksExamined, (long) cellsExamined),
                Math.addExact((long) chunksEvaluated, (long) cellsEvaluated));
        // Complete means the demand and snapshot submissions agree and every submitted demand
        // chunk and cell was both examined and evaluated.
        boolean complete = demandChunksSubmitted == snapshotChunksSubmitted
                && demandCellsSubmitted == snapshotCellsSubmitted
                && chunksExamined == demandChunksSubmitted
                && cellsExamined == demandCellsSubmitted
                && chunksEvaluated == demandChunksSubmitted
                && cellsEvaluated == demandCellsSubmitted;
        // All five versions are pinned to 1. Demand counts must be at least 1, while snapshot
        // counts may be 0. Chunks are capped at 262144 and cells at 1048576. The partial checks
        // chain so that evaluated ≤ examined ≤ submitted. A failure outcome may carry partial
        // counts, but NONE requires the complete state.
        if (formatVersion != 1
                || budgetVersion != 1
                || ruleVersion != 1
                || demandFormatVersion != 1
                || snapshotFormatVersion != 1
                || routeRevision < 1
                || !hardCount(demandChunksSubmitted, 262144)
                || demandChunksSubmitted < 1
                || !hardCount(demandCellsSubmitted, 1048576)
                || demandCellsSubmitted < 1
                || !hardCount(snapshotChunksSubmitted, 262144)
                || !hardCount(snapshotCellsSubmitted, 1048576)
                || !partial(demandChunksSubmitted, chunksExamined)
                || !partial(demandCellsSubmitted, cellsExamined)
                || !partial(chunksExamined, chunksEvaluated)
                || !partial(cellsExamined, cellsEvaluated)
                || workUnits != outstanding
                || workUnits < 0
                || workUnits > OverpassClearanceRulesLimits.HARD_MAX_WORK_UNITS
                || (outcome == OverpassClearanceRulesFailure.NONE && !complete)) {
            throw new IllegalArgumentException("invalid overpass clearance rules receipt");
        }
        // Recomputing the hash from the received fields means a receipt whose counts, outcome or
        // any root was altered after sealing is rejected here.
        String computed = calculateRoot(routeRevision, demandChunksSubmitted,
                demandCellsSubmitted, snapshotChunksSubmitted, snapshotCellsSubmitted,
                chunksExamined, cellsExamined, chunksEvaluated, cellsEvaluated,
                workUnits, outcome, demandRootSha256, demandReceiptRootSha256,
                demandChunkIndexRootSha256, snapshotRootSha256,
                snapshotReceiptRootSha256, snapshotChunkIndexRootSha256,
                sourceDescriptorRootSha256, snapshotLimitsRootSha256,
                junctionSetRootSha256, junctionArtifactSha256, verifiedTopologyRootSha256,
                graphRootSha256, engineeringRootSha256, alignmentRootSha256,
                physicalPlanRootSha256, physicalChunkIndexRootSha256,
                physicalManifestSetRootSha256, demandLimitsRootSha256,
                rulesLimitsRootSha256, evaluatedChunkIndexRootSha256);
        if (!computed.equals(rootSha256)) {
            throw new IllegalArgumentException(
                    "overpass clearance rules receipt root mismatch");
        }
    }

    /**
     * Fixes all five versions at 1 and seals the receipt with its computed root. Bad counts or
     * malformed roots are not caught here; they surface as IllegalArgumentException from the
     * constructor, which also recomputes the same hash.
     */
    static OverpassClearanceRulesReceipt create(long routeRevision,
            int demandChunksSubmitted, int demandCellsSubmitted,
            int snapshotChunksSubmitted, int snapshotCellsSubmitted,
            int chunksExamined, int cellsExamined, int chunksEvaluated,
            int cellsEvaluated, long workUnits, OverpassClearanceRulesFailure outcome,
            String demandRootSha256, String demandReceiptRootSha256,
            String demandChunkIndexRootSha256, String snapshotRootSha256,
            String snapshotReceiptRootSha256, String snapshotChunkIndexRootSha256,
            String sourceDescriptorRootSha256, String snapshotLimitsRootSha256,
            String junctionSetRootSha256, String junctionArtifactSha256,
            String verifiedTopologyRootSha256, String graphRootSha256,
            String engineeringRootSha256, String alignmentRootSha256,
            String physicalPlanRootSha256, String physicalChunkIndexRootSha256,
            String physicalManifestSetRootSha256, String demandLimitsRootSha256,
            String rulesLimitsRootSha256, String evaluatedChunkIndexRootSha256) {
        String root = calculateRoot(routeRevision, demandChunksSubmitted,
                demandCellsSubmitted, snapshotChunksSubmitted, snapshotCellsSubmitted,
                chunksExamined, cellsExamined, chunksEvaluated, cellsEvaluated, workUnits,
                outcome, demandRootSha256,
                demandReceiptRootSha256, demandChunkIndexRootSha256, snapshotRootSha256,
                snapshotReceiptRootSha256, snapshotChunkIndexRootSha256,
                sourceDescriptorRootSha256, snapshotLimitsRootSha256,
                junctionSetRootSha256, junctionArtifactSha256, verifiedTopologyRootSha256,
                graphRootSha256, engineeringRootSha256, alignmentRootSha256,
                physicalPlanRootSha256, physicalChunkIndexRootSha256,
                physicalManifestSetRootSha256, demandLimitsRootSha256,
                rulesLimitsRootSha256, evaluatedChunkIndexRootSha256);
        return new OverpassClearanceRulesReceipt(
                1,
                1,
                1,
                1,
                1, routeRevision,
                demandChunksSubmitted, demandCellsSubmitted, snapshotChunksSubmitted,
                snapshotCellsSubmitted, chunksExamined, cellsExamined,
                chunksEvaluated, cellsEvaluated, workUnits, outcome, demandRootSha256,
                demandReceiptRootSha256, demandChunkIndexRootSha256, snapshotRootSha256,
                snapshotReceiptRootSha256, snapshotChunkIndexRootSha256,
                sourceDescriptorRootSha256, snapshotLimitsRootSha256,
                junctionSetRootSha256, junctionArtifactSha256, verifiedTopologyRootSha256,
                graphRootSha256, engineeringRootSha256, alignmentRootSha256,
                physicalPlanRootSha256, physicalChunkIndexRootSha256,
                physicalManifestSetRootSha256, demandLimitsRootSha256,
                rulesLimitsRootSha256, evaluatedChunkIndexRootSha256, root);
    }

    /**
     * Hashes under a fixed domain label, so these values cannot collide with a hash taken under
     * another label. The versions enter as literal 1L, which matches the record only because the
     * constructor rejects any other value. The outcome is hashed by its enum name, so renaming a
     * constant changes every root. The put order defines the root, so reordering or inserting a
     * field invalidates every existing receipt. rootSha256 is left out because it is the output.
     */
    private static String calculateRoot(long routeRevision, int demandChunksSubmitted,
            int demandCellsSubmitted, int snapshotChunksSubmitted,
            int snapshotCellsSubmitted, int chunksExamined, int cellsExamined,
            int chunksEvaluated, int cellsEvaluated, long workUnits,
            OverpassClearanceRulesFailure outcome, String demandRootSha256,
            String demandReceiptRootSha256, String demandChunkIndexRootSha256,
            String snapshotRootSha256, String snapshotReceiptRootSha256,
            String snapshotChunkIndexRootSha256, String sourceDescriptorRootSha256,
            String snapshotLimitsRootSha256, String junctionSetRootSha256,
            String junctionArtifactSha256, String verifiedTopologyRootSha256,
            String graphRootSha256, String engineeringRootSha256,
            String alignmentRootSha256, String physicalPlanRootSha256,
            String physicalChunkIndexRootSha256, String physicalManifestSetRootSha256,
            String demandLimitsRootSha256, String rulesLimitsRootSha256,
            String evaluatedChunkIndexRootSha256) {
        return new CanonicalSha256(
                "dtc-road-network:overpass-clearance-rules-receipt:v1")
                .put(1L)
                .put(1L)
                .put(1L)
                .put(1L)
                .put(1L)
                .put(routeRevision).put(demandChunksSubmitted)
                .put(demandCellsSubmitted).put(snapshotChunksSubmitted)
                .put(snapshotCellsSubmitted).put(chunksExamined).put(cellsExamined)
                .put(chunksEvaluated).put(cellsEvaluated).put(workUnits).put(outcome.name())
                .put(demandRootSha256).put(demandReceiptRootSha256)
                .put(demandChunkIndexRootSha256).put(snapshotRootSha256)
                .put(snapshotReceiptRootSha256).put(snapshotChunkIndexRootSha256)
                .put(sourceDescriptorRootSha256).put(snapshotLimitsRootSha256)
                .put(junctionSetRootSha256).put(junctionArtifactSha256)
                .put(verifiedTopologyRootSha256).put(graphRootSha256)
                .put(engineeringRootSha256).put(alignmentRootSha256)
                .put(physicalPlanRootSha256).put(physicalChunkIndexRootSha256)
                .put(physicalManifestSetRootSha256).put(demandLimitsRootSha256)
                .put(rulesLimitsRootSha256).put(evaluatedChunkIndexRootSha256).finish();
    }

    /**
     * Inclusive range check from 0 to maximum: 262144 passes for chunks, while 262145 and -1 fail.
     */
    private static boolean hardCount(int value, int maximum) {
        return value >= 0 && value <= maximum;
    }

    /**
     * True when processed lies between 0 and submitted inclusive. For example, submitted 5 with
     * processed 5 passes and processed 6 fails. Applying it first to submitted/examined and then
     * to examined/evaluated yields the ordering the constructor relies on.
     */
    private static boolean partial(int submitted, int processed) {
        return submitted >= 0 && processed >= 0 && processed <= submitted;
    }
}
