/*
 * Records what one hot path call did and validates it on construction. Negative counts, a badly
 * formed reason, a negative elapsed time, or counters outside the shared budgets all throw, so no
 * such receipt can exist.
 */
package com.ixnovik.roadnetwork.materialization;

import java.util.Objects;
import java.util.OptionalLong;

/** Bounded evidence of I/O and exact work actually attempted. */
public record ChunkHotPathReceipt(
        int indexLookups,
        int sliceReads,
        int sliceBytesRead,
        int decodeAttempts,
        int decodedSlices,
        int plannedWrites,
        int neighbourChunkAccesses,
        int registryLookups,
        int chunkTickets,
        int fullCatalogScans,
        String rejectionReasonCode,
        OptionalLong elapsedNanos) {
    public static final String NO_REJECTION = "NONE";

    public ChunkHotPathReceipt {
        if (indexLookups < 0 || sliceReads < 0 || sliceBytesRead < 0
                || decodeAttempts < 0 || decodedSlices < 0 || plannedWrites < 0
                || neighbourChunkAccesses < 0 || registryLookups < 0
                || chunkTickets < 0 || fullCatalogScans < 0) {
            throw new IllegalArgumentException("NEGATIVE_HOTPATH_RECEIPT");
        }
        Objects.requireNonNull(rejectionReasonCode, "rejectionReasonCode");
        // A reason must be an uppercase letter followed by up to 127 uppercase letters, digits or
        // underscores, so the longest valid code has 128 characters and an empty string is
        // refused.
        if (!rejectionReasonCode.matches("[A-Z][A-Z0-9_]{0,127}")) {
            throw new IllegalArgumentException("INVALID_HOTPATH_REJECTION_REASON");
        }
        Objects.requireNonNull(elapsedNanos, "elapsedNanos");
        if (elapsedNanos.isPresent() && elapsedNanos.getAsLong() < 0L) {
            throw new IllegalArgumentException("NEGATIVE_HOTPATH_NANOS");
        }
        // Budget and consistency checks run last, after the sign, reason and elapsed-time checks
        // have passed.
        ChunkHotPathBudgets.requireWithinLimits(
                indexLookups, sliceReads, sliceBytesRead, decodeAttempts,
                decodedSlices, plannedWrites, neighbourChunkAccesses,
                registryLookups, chunkTickets, fullCatalogScans);
    }

    public boolean rejected() {
        // Only the exact code NONE counts as not rejected, and a receipt for a missing slice also
        // carries NONE.
        return !NO_REJECTION.equals(rejectionReasonCode);
    }
}
