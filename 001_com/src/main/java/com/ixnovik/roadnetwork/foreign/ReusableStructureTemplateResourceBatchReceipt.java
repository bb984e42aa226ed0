/*
 * Immutable, hash-bound record of one template batch run: its outcome, stage counters, byte and
 * work totals, and the roots of the limits, resource set, dispositions and accepted templates. The
 * compact constructor enforces count ordering, fixed upper bounds, zero file, resource-manager and
 * world counters, SHA-256 format for every root, and a rootSha256 equal to a hash recomputed from
 * the fields. create computes that root first and then constructs the record, so any instance
 * carries a root consistent with its contents.
 */
package com.ixnovik.roadnetwork.foreign;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;

/** Root-bound bounded-operation receipt without files, resource managers, or world mutation. */
public record ReusableStructureTemplateResourceBatchReceipt(int formatVersion,
        ReusableStructureTemplateResourceBatchFailure outcome,
        int resourcesSubmitted, int resourcesCopied, int resourcesExamined,
        int resourcesAccepted, int resourcesSkipped, long totalBytes,
        int largestResourceBytes, long workUnits, int fileReads,
        int resourceManagerQueries, int worldReads, int worldWrites,
        String limitsRootSha256, String resourceSetRootSha256,
        String dispositionSetRootSha256, String acceptedTemplateSetRootSha256,
        String rootSha256) {
    /**
     * Hashed as the first field after the domain string, and required to match exactly by the
     * constructor.
     */
    public static final int FORMAT_VERSION = 1;

    public ReusableStructureTemplateResourceBatchReceipt {
        Objects.requireNonNull(outcome, "outcome");
        // Requires submitted ≥ copied ≥ examined ≥ accepted + skipped, all non-negative. The byte
        // and work caps are fixed constants, checked independently of any batch limits. The four
        // I/O counters must be zero.
        if (formatVersion != FORMAT_VERSION || resourcesSubmitted < 0
                || resourcesCopied < 0 || resourcesCopied > resourcesSubmitted
                || resourcesExamined < 0
                || resourcesExamined > resourcesCopied
                || resourcesAccepted < 0
                || resourcesAccepted > resourcesExamined
                || resourcesSkipped < 0
                || resourcesSkipped > resourcesExamined
                || resourcesAccepted + resourcesSkipped > resourcesExamined
                || totalBytes < 0L
                || totalBytes > 134221824L
                || largestResourceBytes < 0
                || largestResourceBytes > 32769
                || workUnits < 0L
                || workUnits > 140000000L
                || fileReads != 0 || resourceManagerQueries != 0
                || worldReads != 0 || worldWrites != 0) {
            throw new IllegalArgumentException("INVALID_REUSABLE_TEMPLATE_BATCH_COUNTS");
        }
        // A successful receipt must account for every submitted resource. For example, 3
        // submitted, 2 accepted and 1 skipped passes, while 2 accepted and 0 skipped throws.
        if (outcome == ReusableStructureTemplateResourceBatchFailure.NONE
                && (resourcesCopied != resourcesSubmitted
                || resourcesExamined != resourcesSubmitted
                || resourcesAccepted + resourcesSkipped != resourcesSubmitted)) {
            throw new IllegalArgumentException("INCOMPLETE_REUSABLE_TEMPLATE_BATCH");
        }
        // Each root must pass CanonicalSha256.isSha256 before the overall root is recomputed.
        requireRoot(limitsRootSha256);
        requireRoot(resourceSetRootSha256);
        requireRoot(dispositionSetRootSha256);
        requireRoot(acceptedTemplateSetRootSha256);
        requireRoot(rootSha256);
        // Recomputes the root from the fields, so a receipt built with any field changed but the
        // old root throws a mismatch.
        if (!calculateRoot(outcome, resourcesSubmitted, resourcesCopied,
                resourcesExamined, resourcesAccepted, resourcesSkipped,
                totalBytes, largestResourceBytes, workUnits, limitsRootSha256,
                resourceSetRootSha256, dispositionSetRootSha256,
                acceptedTemplateSetRootSha256).equals(rootSha256)) {
            throw new IllegalArgumentException("REUSABLE_TEMPLATE_BATCH_RECEIPT_ROOT_MISMATCH");
        }
    }

    /**
     * Package-private factory that fixes the format version and the four zero counters, then
     * hashes before constructing so the constructor's root check passes.
     */
    static ReusableStructureTemplateResourceBatchReceipt create(
            final ReusableStructureTemplateResourceBatchFailure outcome,
            final int submitted, final int copied, final int examined,
            final int accepted, final int skipped, final long totalBytes,
            final int largestResourceBytes, final long workUnits,
            final String limitsRootSha256, final String resourceSetRootSha256,
            final String dispositionSetRootSha256,
            final String acceptedTemplateSetRootSha256) {
        final String rootSha256 = calculateRoot(outcome, submitted, copied,
                examined, accepted, skipped, totalBytes, largestResourceBytes,
                workUnits, limitsRootSha256, resourceSetRootSha256,
                dispositionSetRootSha256, acceptedTemplateSetRootSha256);
        return new ReusableStructureTemplateResourceBatchReceipt(
                FORMAT_VERSION, outcome, submitted, copied, examined, accepted,
                skipped, totalBytes, largestResourceBytes, workUnits, 0, 0, 0,
                0, limitsRootSha256, resourceSetRootSha256,
                dispositionSetRootSha256, acceptedTemplateSetRootSha256,
                rootSha256);
    }

    private static String calculateRoot(
            final ReusableStructureTemplateResourceBatchFailure outcome,
            final int submitted, final int copied, final int examined,
            final int accepted, final int skipped, final long totalBytes,
            final int largestResourceBytes, final long workUnits,
            final String limitsRootSha256, final String resourceSetRootSha256,
            final String dispositionSetRootSha256,
            final String acceptedTemplateSetRootSha256) {
        // The four I/O counters are hashed as literal 0L rather than read from fields; this
        // matches because the constructor forces them to zero. Field order here defines the root,
        // so reordering changes every receipt root.
        return new CanonicalSha256("dtc-road-network:reusable-template-resource-batch-receipt:v1")
                .put((long) FORMAT_VERSION)
                .put(outcome.name())
                .put(submitted).put(copied).put(examined).put(accepted)
                .put(skipped).put(totalBytes).put(largestResourceBytes)
                .put(workUnits).put(0L).put(0L).put(0L).put(0L)
                .put(limitsRootSha256).put(resourceSetRootSha256)
                .put(dispositionSetRootSha256)
                .put(acceptedTemplateSetRootSha256).finish();
    }

    private static void requireRoot(final String value) {
        if (!CanonicalSha256.isSha256(value)) {
            throw new IllegalArgumentException(
                    "INVALID_REUSABLE_TEMPLATE_BATCH_ROOT");
        }
    }
}
