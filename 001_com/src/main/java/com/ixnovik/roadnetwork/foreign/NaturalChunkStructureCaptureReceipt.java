/*
 * Records the counts and hash roots of one natural-chunk structure capture attempt, and refuses to
 * exist unless the counts are consistent and the stored receipt root matches a hash recomputed
 * from the other fields. The compact constructor checks ranges, then the complete-outcome rule,
 * then the digest form of each root, then the recomputed root. create computes that root first and
 * supplies the fixed version and the four zero access counters. The constructor then accepts the
 * result whenever the caller's counts obey its range rules. Both paths share calculateRoot, so the
 * same field order feeds the hash each time.
 */
package com.ixnovik.roadnetwork.foreign;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.profile.ResourceId;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;

public record NaturalChunkStructureCaptureReceipt(
        int budgetVersion,
        NaturalChunkStructureCaptureFailure outcome,
        boolean newChunk,
        int declaredStarts,
        int copiedStarts,
        int preflightedStarts,
        long aggregatePieces,
        int captureCalls,
        int stabilityChecks,
        int registryOperationWorkReservation,
        long workUnits,
        int neighbourChunkAccesses,
        int chunkTickets,
        int locateCalls,
        int worldWrites,
        String dimension,
        ChunkKey chunk,
        String limitsRootSha256,
        String startLimitsRootSha256,
        String worldAuthorityRootSha256,
        String worldScopeRootSha256,
        String startMapRootSha256,
        String receiptRootSha256
) {

    public NaturalChunkStructureCaptureReceipt {
        Objects.requireNonNull(outcome, "outcome");
        // Called only for its checks; the returned identifier is discarded, so construction fails
        // on whatever dimension string ResourceId.of refuses.
        ResourceId.of(dimension);
        Objects.requireNonNull(chunk, "chunk");
        // The counts must form a chain: declared >= copied >= preflighted >= captureCalls, with
        // stabilityChecks no more than copied. The four world-access counters must be zero. For
        // example, declared 3, copied 3, preflighted 2 and captureCalls 3 fails because
        // captureCalls exceeds preflighted.
        if (budgetVersion != 1
                || declaredStarts < 0
                || copiedStarts < 0
                || copiedStarts > declaredStarts
                || preflightedStarts < 0
                || preflightedStarts > copiedStarts
                || aggregatePieces < 0
                || captureCalls < 0
                || captureCalls > preflightedStarts
                || stabilityChecks < 0
                || stabilityChecks > copiedStarts
                || registryOperationWorkReservation < 0
                || workUnits < 0
                || neighbourChunkAccesses != 0
                || chunkTickets != 0
                || locateCalls != 0
                || worldWrites != 0) {
            throw new IllegalArgumentException("INVALID_NATURAL_CHUNK_STRUCTURE_CAPTURE_COUNTS");
        }
        // A complete capture handles every declared start and reserves nine work units per start plus one.
        if (outcome == NaturalChunkStructureCaptureFailure.NONE
                && (copiedStarts != declaredStarts
                || preflightedStarts != declaredStarts
                || captureCalls != declaredStarts
                || stabilityChecks != declaredStarts
                || registryOperationWorkReservation != Math.addExact(
                        Math.multiplyExact(declaredStarts, 9), 1))) {
            // For declaredStarts 4 the reservation must be exactly 37. A very large declaredStarts
            // makes multiplyExact throw ArithmeticException instead of wrapping, so construction
            // fails with that exception rather than this one.
            throw new IllegalArgumentException("INCOMPLETE_NATURAL_CHUNK_STRUCTURE_CAPTURE");
        }
        // Root shapes are checked after the counts, so a bad count is reported first, and
        // calculateRoot only ever hashes roots of valid digest form.
        requireRoot(limitsRootSha256);
        requireRoot(startLimitsRootSha256);
        requireRoot(worldAuthorityRootSha256);
        requireRoot(worldScopeRootSha256);
        requireRoot(startMapRootSha256);
        requireRoot(receiptRootSha256);
        // The recomputation hashes budgetVersion and the four access counters as the constants 1
        // and 0, which still binds them because the checks above force exactly those values.
        // Changing any other field without rebuilding the root fails here.
        if (!calculateRoot(outcome, newChunk, declaredStarts, copiedStarts,
                preflightedStarts, aggregatePieces, captureCalls, stabilityChecks,
                registryOperationWorkReservation, workUnits, dimension, chunk, limitsRootSha256,
                startLimitsRootSha256, worldAuthorityRootSha256, worldScopeRootSha256, startMapRootSha256)
                .equals(receiptRootSha256)) {
            throw new IllegalArgumentException("NATURAL_CHUNK_STRUCTURE_CAPTURE_RECEIPT_ROOT_MISMATCH");
        }
    }

    /**
     * Callers supply neither the version, the access counters nor the receipt root; all are filled
     * in here, so the only failures left are those from the range, completeness and root-shape
     * checks.
     */
    static NaturalChunkStructureCaptureReceipt create(
            NaturalChunkStructureCaptureFailure outcome,
            boolean newChunk,
            int declaredStarts,
            int copiedStarts,
            int preflightedStarts,
            long aggregatePieces,
            int captureCalls,
            int stabilityChecks,
            int registryOperationWorkReservation,
            long workUnits,
            String dimension,
            ChunkKey chunk,
            String limitsRootSha256,
            String startLimitsRootSha256,
            String worldAuthorityRootSha256,
            String worldScopeRootSha256,
            String startMapRootSha256
    ) {
        // The root is computed from the same arguments before construction, so the constructor's
        // own recomputation equals it.
        String receiptRootSha256 = calculateRoot(outcome, newChunk,
                declaredStarts, copiedStarts, preflightedStarts, aggregatePieces,
                captureCalls, stabilityChecks, registryOperationWorkReservation,
                workUnits, dimension, chunk, limitsRootSha256,
                startLimitsRootSha256, worldAuthorityRootSha256,
                worldScopeRootSha256, startMapRootSha256);
        return new NaturalChunkStructureCaptureReceipt(1, outcome,
                newChunk, declaredStarts, copiedStarts, preflightedStarts, aggregatePieces,
                captureCalls, stabilityChecks, registryOperationWorkReservation, workUnits,
                0, 0, 0, 0, dimension, chunk, limitsRootSha256,
                startLimitsRootSha256, worldAuthorityRootSha256, worldScopeRootSha256,
                startMapRootSha256, receiptRootSha256);
    }

    /**
     * Field order and the domain tag are part of the digest. Reordering the puts or changing the
     * tag gives a different root for the same data, and receipts built the other way would fail
     * the constructor's comparison.
     */
    private static String calculateRoot(
            NaturalChunkStructureCaptureFailure outcome,
            boolean newChunk,
            int declaredStarts,
            int copiedStarts,
            int preflightedStarts,
            long aggregatePieces,
            int captureCalls,
            int stabilityChecks,
            int registryOperationWorkReservation,
            long workUnits,
            String dimension,
            ChunkKey chunk,
            String limitsRootSha256,
            String startLimitsRootSha256,
            String worldAuthorityRootSha256,
            String worldScopeRootSha256,
            String startMapRootSha256
    ) {
        // The outcome enters by enum name, so renaming a constant changes every root for that
        // outcome. The chunk contributes its x and z as two separate values.
        return new CanonicalSha256("dtc-road-network:natural-chunk-structure-capture-receipt:v2")
                .put(1L)
                .put(outcome.name())
                .put(newChunk)
                .put(declaredStarts)
                .put(copiedStarts)
                .put(preflightedStarts)
                .put(aggregatePieces)
                .put(captureCalls)
                .put(stabilityChecks)
                .put(registryOperationWorkReservation)
                .put(workUnits)
                .put(0L)
                .put(0L)
                .put(0L)
                .put(0L)
                .put(dimension)
                .put(chunk.x())
                .put(chunk.z())
                .put(limitsRootSha256)
                .put(startLimitsRootSha256)
                .put(worldAuthorityRootSha256)
                .put(worldScopeRootSha256)
                .put(startMapRootSha256)
                .finish();
    }

    /**
     * All six roots share one message, so the exception does not say which root was malformed.
     */
    private static void requireRoot(String value) {
        if (!CanonicalSha256.isSha256(value)) {
            throw new IllegalArgumentException("INVALID_NATURAL_CHUNK_CAPTURE_ROOT");
        }
    }
}
