/*
 * Holds the summary of one batch compile: counts, byte and work totals, four component roots and a
 * root hashed over all of them. create fills the fixed version and zero-read fields, computes the
 * root with calculateRoot and passes everything to the canonical constructor. That constructor
 * checks ranges and count nesting, then recomputes the same hash and rejects a mismatch. Both
 * paths hash the same fields in the same order, so a record built with any field changed from what
 * create used fails construction.
 */
package com.ixnovik.roadnetwork.profile;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;

public record StructureProfileResourceBatchReceipt(
    int formatVersion,
    int budgetVersion,
    StructureProfileResourceBatchFailure outcome,
    int resourcesSubmitted,
    int resourcesCopied,
    int resourcesExamined,
    int resourcesAccepted,
    int resourcesSkipped,
    long totalBytes,
    int largestResourceBytes,
    long workUnits,
    int fileReads,
    int resourceManagerQueries,
    int worldReads,
    int worldWrites,
    String limitsRootSha256,
    String resourceSetRootSha256,
    String dispositionSetRootSha256,
    String acceptedProfileSetRootSha256,
    String rootSha256
) {
    public StructureProfileResourceBatchReceipt {
        Objects.requireNonNull(outcome, "outcome");
        // Counts must nest: copied within submitted, examined within copied, and accepted and
        // skipped, each alone and together, within examined. Totals stay under fixed ceilings, and
        // the four read and write counters must be zero and both versions 1, the constants
        // calculateRoot hashes.
        if (formatVersion != 1 || budgetVersion != 1
            || resourcesSubmitted < 0
            || resourcesCopied < 0 || resourcesCopied > resourcesSubmitted
            || resourcesExamined < 0 || resourcesExamined > resourcesCopied
            || resourcesAccepted < 0 || resourcesAccepted > resourcesExamined
            || resourcesSkipped < 0 || resourcesSkipped > resourcesExamined
            || resourcesAccepted + resourcesSkipped > resourcesExamined
            || totalBytes < 0
            || totalBytes > 134221824L
            || largestResourceBytes < 0
            || largestResourceBytes > 32769
            || workUnits < 0
            || workUnits > 140000000L
            || fileReads != 0
            || resourceManagerQueries != 0
            || worldReads != 0
            || worldWrites != 0) {
            throw new IllegalArgumentException(
                "INVALID_STRUCTURE_PROFILE_RESOURCE_BATCH_COUNTS");
        }
        // A failed batch may stop partway, so only a NONE outcome requires every submitted
        // resource to be copied, examined and counted as either accepted or skipped.
        if (outcome == StructureProfileResourceBatchFailure.NONE && (
            resourcesCopied != resourcesSubmitted
                || resourcesExamined != resourcesSubmitted
                || resourcesAccepted + resourcesSkipped != resourcesSubmitted)) {
            throw new IllegalArgumentException(
                "INCOMPLETE_STRUCTURE_PROFILE_RESOURCE_BATCH");
        }
        requireRoot(limitsRootSha256);
        requireRoot(resourceSetRootSha256);
        requireRoot(dispositionSetRootSha256);
        requireRoot(acceptedProfileSetRootSha256);
        requireRoot(rootSha256);
        // Recomputing here means no receipt can exist whose root disagrees with its fields,
        // whether it was built through create or directly.
        String expected = calculateRoot(
            outcome,
            resourcesSubmitted,
            resourcesCopied,
            resourcesExamined,
            resourcesAccepted,
            resourcesSkipped,
            totalBytes,
            largestResourceBytes,
            workUnits,
            limitsRootSha256,
            resourceSetRootSha256,
            dispositionSetRootSha256,
            acceptedProfileSetRootSha256);
        if (!expected.equals(rootSha256)) {
            throw new IllegalArgumentException("STRUCTURE_PROFILE_RESOURCE_BATCH_RECEIPT_ROOT_MISMATCH");
        }
    }

    /**
     * Computes the root first and then calls the constructor, so the constructor's own
     * recomputation agrees whenever the other checks pass.
     */
    static StructureProfileResourceBatchReceipt create(
            StructureProfileResourceBatchFailure outcome,
            int resourcesSubmitted,
            int resourcesCopied,
            int resourcesExamined,
            int resourcesAccepted,
            int resourcesSkipped,
            long totalBytes,
            int largestResourceBytes,
            long workUnits,
            String limitsRootSha256,
            String resourceSetRootSha256,
            String dispositionSetRootSha256,
            String acceptedProfileSetRootSha256) {
        String root = calculateRoot(
            outcome,
            resourcesSubmitted,
            resourcesCopied,
            resourcesExamined,
            resourcesAccepted,
            resourcesSkipped,
            totalBytes,
            largestResourceBytes,
            workUnits,
            limitsRootSha256,
            resourceSetRootSha256,
            dispositionSetRootSha256,
            acceptedProfileSetRootSha256);
        return new StructureProfileResourceBatchReceipt(
            1,
            1,
            outcome,
            resourcesSubmitted,
            resourcesCopied,
            resourcesExamined,
            resourcesAccepted,
            resourcesSkipped,
            totalBytes,
            largestResourceBytes,
            workUnits,
            0,
            0,
            0,
            0,
            limitsRootSha256,
            resourceSetRootSha256,
            dispositionSetRootSha256,
            acceptedProfileSetRootSha256,
            root);
    }

    /**
     * The versions are written as constant 1 and the four read and write counters as constant 0,
     * which is why the constructor insists on exactly those values.
     */
    private static String calculateRoot(
            StructureProfileResourceBatchFailure outcome,
            int resourcesSubmitted,
            int resourcesCopied,
            int resourcesExamined,
            int resourcesAccepted,
            int resourcesSkipped,
            long totalBytes,
            int largestResourceBytes,
            long workUnits,
            String limitsRootSha256,
            String resourceSetRootSha256,
            String dispositionSetRootSha256,
            String acceptedProfileSetRootSha256) {
        return new CanonicalSha256(
            "dtc-road-network:structure-profile-resource-batch-receipt:v1")
            .put(1L)
            .put(1L)
            .put(outcome.name())
            .put(resourcesSubmitted)
            .put(resourcesCopied)
            .put(resourcesExamined)
            .put(resourcesAccepted)
            .put(resourcesSkipped)
            .put(totalBytes)
            .put(largestResourceBytes)
            .put(workUnits)
            .put(0L)
            .put(0L)
            .put(0L)
            .put(0L)
            .put(limitsRootSha256)
            .put(resourceSetRootSha256)
            .put(dispositionSetRootSha256)
            .put(acceptedProfileSetRootSha256)
            .finish();
    }

    /**
     * Rejects any string that CanonicalSha256.isSha256 does not accept; all five root fields pass
     * through it before the root comparison.
     */
    private static void requireRoot(String candidate) {
        if (!CanonicalSha256.isSha256(candidate)) {
            throw new IllegalArgumentException(
                "INVALID_STRUCTURE_PROFILE_RESOURCE_BATCH_ROOT");
        }
    }
}
