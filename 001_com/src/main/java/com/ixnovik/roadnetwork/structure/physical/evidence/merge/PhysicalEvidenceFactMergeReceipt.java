/*
 * Records the counts, outcome and digest roots of one fact merge attempt for one chunk, and seals
 * them with rootSha256. create computes the root from the supplied fields and builds the record
 * with the current format version and budget version 1. The compact constructor enforces ranges
 * and progress rules, then recomputes the same root and rejects any mismatch. A receipt with any
 * field altered therefore cannot be built unless its root is recalculated to match.
 */
package com.ixnovik.roadnetwork.structure.physical.evidence.merge;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;

/**
 * Digest of a bounded fact merge attempt.
 */
public record PhysicalEvidenceFactMergeReceipt(
        int formatVersion,
        int budgetVersion,
        long routeRevision,
        int demandedCells,
        int nativeFactsSubmitted,
        int supplementsSubmitted,
        int nativeFactsExamined,
        int supplementsExamined,
        int cellsMerged,
        long stateCharactersExamined,
        long workUnits,
        PhysicalEvidenceFactMergeFailure outcome,
        String dimension,
        int chunkX,
        int chunkZ,
        String demandRootSha256,
        String sliceRootSha256,
        String limitsRootSha256,
        String nativeFactIndexRootSha256,
        String supplementIndexRootSha256,
        String substrateIndexRootSha256,
        String protectionIndexRootSha256,
        String foreignStructureIndexRootSha256,
        String mergedObservationIndexRootSha256,
        String rootSha256
) {
    public PhysicalEvidenceFactMergeReceipt {
        // Accepted ranges: routeRevision at least 1; demandedCells and the submitted counts
        // between 0 and 4097; the examined counts between 0 and 4096; cellsMerged no greater than
        // demandedCells; stateCharactersExamined at most 262,144; workUnits at most 8,000,000. The
        // format version must equal the merged chunk's FORMAT_VERSION, and the budget version must
        // be 1.
        if (formatVersion != MergedDetachedPhysicalEvidenceChunk.FORMAT_VERSION
                || budgetVersion != 1
                || routeRevision < 1L
                || demandedCells < 0 || demandedCells > 4097
                || nativeFactsSubmitted < 0
                || nativeFactsSubmitted > 4097
                || supplementsSubmitted < 0
                || supplementsSubmitted > 4097
                || nativeFactsExamined < 0
                || nativeFactsExamined > 4096
                || supplementsExamined < 0
                || supplementsExamined > 4096
                || cellsMerged < 0 || cellsMerged > demandedCells
                || stateCharactersExamined < 0
                || stateCharactersExamined > 262_144L
                || workUnits < 0 || workUnits > 8_000_000L) {
            throw new IllegalArgumentException(
                    "invalid physical evidence fact merge counts");
        }
        Objects.requireNonNull(outcome, "outcome");
        // The same namespace:path rule and 256-character limit that
        // DetachedPhysicalEvidenceSupplement applies.
        if (dimension == null || dimension.length() > 256
                || !dimension.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
            throw new IllegalArgumentException("invalid fact merge dimension");
        }
        // All ten roots, including the receipt's own root, must pass CanonicalSha256.isSha256.
        for (String value : new String[]{
                demandRootSha256, sliceRootSha256, limitsRootSha256,
                nativeFactIndexRootSha256, supplementIndexRootSha256,
                substrateIndexRootSha256, protectionIndexRootSha256,
                foreignStructureIndexRootSha256,
                mergedObservationIndexRootSha256, rootSha256}) {
            if (!CanonicalSha256.isSha256(value)) {
                throw new IllegalArgumentException(
                        "invalid physical evidence fact merge root");
            }
        }
        // Nothing can be examined beyond what was both submitted and demanded. With 10 demanded
        // cells and 7 native facts submitted, nativeFactsExamined may be at most 7.
        if (nativeFactsExamined
                > Math.min(nativeFactsSubmitted, demandedCells)
                || supplementsExamined
                > Math.min(supplementsSubmitted, demandedCells)) {
            throw new IllegalArgumentException(
                    "impossible physical evidence merge progress");
        }
        // An accepted outcome needs every count to equal demandedCells. With 64 demanded cells,
        // NONE with cellsMerged 63 is rejected. A failure outcome may carry partial counts.
        if (outcome == PhysicalEvidenceFactMergeFailure.NONE
                && (nativeFactsSubmitted != demandedCells
                || supplementsSubmitted != demandedCells
                || nativeFactsExamined != demandedCells
                || supplementsExamined != demandedCells
                || cellsMerged != demandedCells)) {
            throw new IllegalArgumentException(
                    "incomplete accepted physical evidence fact merge");
        }
        // The stored root must equal the digest recomputed from every other field. This is what
        // ties the root to the field values.
        if (!calculateRoot(
                routeRevision, demandedCells, nativeFactsSubmitted,
                supplementsSubmitted, nativeFactsExamined,
                supplementsExamined, cellsMerged,
                stateCharactersExamined, workUnits, outcome, dimension,
                chunkX, chunkZ, demandRootSha256, sliceRootSha256,
                limitsRootSha256, nativeFactIndexRootSha256,
                supplementIndexRootSha256, substrateIndexRootSha256,
                protectionIndexRootSha256,
                foreignStructureIndexRootSha256,
                mergedObservationIndexRootSha256).equals(rootSha256)) {
            throw new IllegalArgumentException(
                    "physical evidence fact merge receipt root mismatch");
        }
    }

    /**
     * Callers provide everything except the two versions and the root. The versions are fixed
     * here, and the root is calculated before construction so that the constructor's recheck
     * passes.
     */
    static PhysicalEvidenceFactMergeReceipt create(
            long routeRevision,
            int demandedCells,
            int nativeFactsSubmitted,
            int supplementsSubmitted,
            int nativeFactsExamined,
            int supplementsExamined,
            int cellsMerged,
            long stateCharactersExamined,
            long workUnits,
            PhysicalEvidenceFactMergeFailure outcome,
            String dimension,
            int chunkX,
            int chunkZ,
            String demandRootSha256,
            String sliceRootSha256,
            String limitsRootSha256,
            String nativeFactIndexRootSha256,
            String supplementIndexRootSha256,
            String substrateIndexRootSha256,
            String protectionIndexRootSha256,
            String foreignStructureIndexRootSha256,
            String mergedObservationIndexRootSha256) {
        String root = calculateRoot(
                routeRevision, demandedCells, nativeFactsSubmitted,
                supplementsSubmitted, nativeFactsExamined,
                supplementsExamined, cellsMerged,
                stateCharactersExamined, workUnits, outcome, dimension,
                chunkX, chunkZ, demandRootSha256, sliceRootSha256,
                limitsRootSha256, nativeFactIndexRootSha256,
                supplementIndexRootSha256, substrateIndexRootSha256,
                protectionIndexRootSha256,
                foreignStructureIndexRootSha256,
                mergedObservationIndexRootSha256);
        return new PhysicalEvidenceFactMergeReceipt(
                MergedDetachedPhysicalEvidenceChunk.FORMAT_VERSION,
                1,
                routeRevision, demandedCells, nativeFactsSubmitted,
                supplementsSubmitted, nativeFactsExamined,
                supplementsExamined, cellsMerged,
                stateCharactersExamined, workUnits, outcome, dimension,
                chunkX, chunkZ, demandRootSha256, sliceRootSha256,
                limitsRootSha256, nativeFactIndexRootSha256,
                supplementIndexRootSha256, substrateIndexRootSha256,
                protectionIndexRootSha256,
                foreignStructureIndexRootSha256,
                mergedObservationIndexRootSha256, root);
    }

    /**
     * Digests the fixed format and budget versions, then every field in declaration order, with
     * the outcome by enum name. Changing the order, the tag or any field changes every receipt
     * root, and existing roots then fail the constructor's recheck.
     */
    private static String calculateRoot(
            long routeRevision,
            int demandedCells,
            int nativeFactsSubmitted,
            int supplementsSubmitted,
            int nativeFactsExamined,
            int supplementsExamined,
            int cellsMerged,
            long stateCharactersExamined,
            long workUnits,
            PhysicalEvidenceFactMergeFailure outcome,
            String dimension,
            int chunkX,
            int chunkZ,
            String demandRootSha256,
            String sliceRootSha256,
            String limitsRootSha256,
            String nativeFactIndexRootSha256,
            String supplementIndexRootSha256,
            String substrateIndexRootSha256,
            String protectionIndexRootSha256,
            String foreignStructureIndexRootSha256,
            String mergedObservationIndexRootSha256) {
        return new CanonicalSha256(
                "dtc-road-network:physical-evidence-fact-merge-receipt:v1")
                .put((long) MergedDetachedPhysicalEvidenceChunk.FORMAT_VERSION)
                .put(1L)
                .put(routeRevision)
                .put(demandedCells)
                .put(nativeFactsSubmitted)
                .put(supplementsSubmitted)
                .put(nativeFactsExamined)
                .put(supplementsExamined)
                .put(cellsMerged)
                .put(stateCharactersExamined)
                .put(workUnits)
                .put(outcome.name())
                .put(dimension)
                .put(chunkX)
                .put(chunkZ)
                .put(demandRootSha256)
                .put(sliceRootSha256)
                .put(limitsRootSha256)
                .put(nativeFactIndexRootSha256)
                .put(supplementIndexRootSha256)
                .put(substrateIndexRootSha256)
                .put(protectionIndexRootSha256)
                .put(foreignStructureIndexRootSha256)
                .put(mergedObservationIndexRootSha256)
                .finish();
    }

    /**
     * Fixed at false. A receipt neither authenticates its sources nor authorizes materialization.
     */
    public boolean sourceAuthenticated() { return false; }

    public boolean materializationAuthorized() { return false; }
}
