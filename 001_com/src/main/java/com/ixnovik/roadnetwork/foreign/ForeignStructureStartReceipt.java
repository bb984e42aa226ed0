/*
 * Records the outcome of one verification, the counts spent on it and the digests of the inputs it
 * was checked against, plus a receipt root over all of these. create takes the counts from the
 * observation and the limits digest from the limits. The canonical constructor then checks ranges
 * and formats, recomputes the root and requires it to match. The verifier builds one receipt for
 * every accepted or rejected verdict.
 */
package com.ixnovik.roadnetwork.foreign;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;

/** Sanitized receipt for one foreign structure start verification. */
public record ForeignStructureStartReceipt(int budgetVersion, ForeignStructureStartFailure outcome,
                                            int submittedPieces, int examinedPieceBoundingBoxes,
                                            int profileLookups, ChunkKey expectedStartChunk,
                                            String limitsRootSha256, String observationRootSha256,
                                            String profileSha256, String profileRegistrySha256,
                                            String receiptRootSha256) {
    public ForeignStructureStartReceipt {
        // Only budget version 1 is accepted. The count ranges match the observation's, so any
        // observation's counts fit. profileLookups is 0 or 1 because a verification performs at
        // most one registry lookup.
        if (budgetVersion != 1
                || submittedPieces < 0
                || submittedPieces > 4097
                || examinedPieceBoundingBoxes < 0
                || examinedPieceBoundingBoxes > 4096
                || examinedPieceBoundingBoxes > submittedPieces
                || profileLookups < 0 || profileLookups > 1) {
            throw new IllegalArgumentException(
                    "INVALID_FOREIGN_STRUCTURE_RECEIPT_COUNTS");
        }
        Objects.requireNonNull(outcome, "outcome");
        Objects.requireNonNull(expectedStartChunk, "expectedStartChunk");
        if (!CanonicalSha256.isSha256(limitsRootSha256)
                || !CanonicalSha256.isSha256(observationRootSha256)
                || !CanonicalSha256.isSha256(profileSha256)
                || !CanonicalSha256.isSha256(profileRegistrySha256)
                || !CanonicalSha256.isSha256(receiptRootSha256)) {
            throw new IllegalArgumentException(
                    "INVALID_FOREIGN_STRUCTURE_RECEIPT_ROOT");
        }
        // The recomputation ties receiptRootSha256 to the other ten components, so a receipt with
        // an altered outcome or count fails here.
        String expected = calculateRoot(
                budgetVersion, outcome, submittedPieces,
                examinedPieceBoundingBoxes, profileLookups,
                expectedStartChunk, limitsRootSha256, observationRootSha256,
                profileSha256, profileRegistrySha256);
        if (!expected.equals(receiptRootSha256)) {
            throw new IllegalArgumentException(
                    "FOREIGN_STRUCTURE_RECEIPT_ROOT_MISMATCH");
        }
    }

    /**
     * submittedPieces is taken from the observation's pieceCount, and the limits are kept only as
     * their canonical digest.
     */
    static ForeignStructureStartReceipt create(
            ForeignStructureStartFailure outcome,
            ForeignStructureStartObservation observation, int profileLookups,
            ChunkKey expectedStartChunk, ForeignStructureStartLimits limits,
            String profileSha256, String profileRegistrySha256) {
        String root = calculateRoot(
                1, outcome,
                observation.pieceCount(),
                observation.examinedPieceBoundingBoxes(),
                profileLookups, expectedStartChunk, limits.canonicalSha256(),
                observation.observationRootSha256(), profileSha256,
                profileRegistrySha256);
        return new ForeignStructureStartReceipt(
                1, outcome,
                observation.pieceCount(),
                observation.examinedPieceBoundingBoxes(), profileLookups,
                expectedStartChunk, limits.canonicalSha256(),
                observation.observationRootSha256(), profileSha256,
                profileRegistrySha256, root);
    }

    private static String calculateRoot(
            int budgetVersion, ForeignStructureStartFailure outcome,
            int submittedPieces, int examinedPieceBoundingBoxes,
            int profileLookups, ChunkKey expectedStartChunk,
            String limitsRootSha256, String observationRootSha256,
            String profileSha256, String profileRegistrySha256) {
        // The tag and field order fix the root. The outcome is hashed by its enum name, so
        // renaming a failure constant changes the root of every receipt with that outcome.
        return new CanonicalSha256(
                "dtc-road-network:foreign-structure-start-receipt:v1")
                .put(budgetVersion).put(outcome.name())
                .put(submittedPieces).put(examinedPieceBoundingBoxes)
                .put(profileLookups).put(expectedStartChunk.x())
                .put(expectedStartChunk.z()).put(limitsRootSha256)
                .put(observationRootSha256).put(profileSha256)
                .put(profileRegistrySha256).finish();
    }
}
