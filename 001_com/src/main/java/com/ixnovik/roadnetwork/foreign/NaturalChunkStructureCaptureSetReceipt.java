/*
 * Holds the counts and SHA-256 roots reported for one natural-structure callback capture set, and
 * seals them under a receipt root computed from the other fields. Callers build it through create,
 * which fixes the budget version at 1, zeroes the six world-access counters and computes the root.
 * The canonical constructor then recomputes that root and rejects the record if it differs, so a
 * hand-built receipt with any altered count or root fails. Both paths share calculateRoot, so the
 * hashed field order stays the same for each.
 */
package com.ixnovik.roadnetwork.foreign;

import com.ixnovik.roadnetwork.profile.ResourceId;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;

/** Receipt for the natural-structure callback set, bound to its counts and roots by a SHA-256 root. */
public record NaturalChunkStructureCaptureSetReceipt(
        int budgetVersion, NaturalChunkStructureCaptureSetFailure outcome, int submittedCallbacks,
        int copiedCallbacks, int examinedCallbacks, int uniqueChunks, int duplicateReplays,
        int totalStarts, int instanceIdentityChecks, long sortWorkUnits, long workUnits,
        int worldReads, int neighbourChunkAccesses, int chunkTickets, int locateCalls,
        int registryLookups, int worldWrites, String dimension, String worldScopeRootSha256,
        String startLimitsRootSha256, String limitsRootSha256, String captureSetRootSha256,
        String callbackProvenanceSetRootSha256, String receiptRootSha256) {

    /**
     * Checks run in this order: count ranges, completeness for a NONE outcome, root format, then
     * the recomputed root; the first check that fails decides which message is thrown.
     */
    public NaturalChunkStructureCaptureSetReceipt {
        Objects.requireNonNull(outcome, "outcome");
        ResourceId.of(dimension);
        // The counts form a narrowing chain: copied ≤ submitted, examined ≤ copied, and unique
        // chunks plus duplicate replays ≤ examined. Instance identity checks must stay within
        // total starts, and sort work within total work. Any nonzero world-access counter is
        // rejected.
        if (budgetVersion != 1
                || submittedCallbacks < 0 || copiedCallbacks < 0 || copiedCallbacks > submittedCallbacks
                || examinedCallbacks < 0 || examinedCallbacks > copiedCallbacks
                || uniqueChunks < 0 || uniqueChunks > examinedCallbacks
                || duplicateReplays < 0 || duplicateReplays > examinedCallbacks
                || uniqueChunks + duplicateReplays > examinedCallbacks || totalStarts < 0
                || instanceIdentityChecks < 0 || instanceIdentityChecks > totalStarts
                || sortWorkUnits < 0L || sortWorkUnits > workUnits || workUnits < 0L
                || worldReads != 0 || neighbourChunkAccesses != 0 || chunkTickets != 0
                || locateCalls != 0 || registryLookups != 0 || worldWrites != 0) {
            throw new IllegalArgumentException("INVALID_NATURAL_CHUNK_STRUCTURE_CAPTURE_SET_COUNTS");
        }
        // A NONE outcome must have handled every callback. With 5 submitted, copied and examined
        // must both be 5, and unique plus duplicates must total 5 (say 3 and 2). Counts of 3 and 1
        // would throw here, while the same counts under a failure outcome pass.
        if (outcome == NaturalChunkStructureCaptureSetFailure.NONE && (
                copiedCallbacks != submittedCallbacks || examinedCallbacks != submittedCallbacks
                        || uniqueChunks + duplicateReplays != submittedCallbacks
                        || instanceIdentityChecks != totalStarts)) {
            throw new IllegalArgumentException("INCOMPLETE_NATURAL_CHUNK_STRUCTURE_CAPTURE_SET");
        }
        requireRoot(worldScopeRootSha256);
        requireRoot(startLimitsRootSha256);
        requireRoot(limitsRootSha256);
        requireRoot(captureSetRootSha256);
        requireRoot(callbackProvenanceSetRootSha256);
        requireRoot(receiptRootSha256);
        // The supplied receipt root must equal the hash of the other fields, so changing any
        // counted field or root without recomputing the root makes construction fail.
        if (!calculateRoot(outcome, submittedCallbacks, copiedCallbacks, examinedCallbacks,
                uniqueChunks, duplicateReplays, totalStarts, instanceIdentityChecks, sortWorkUnits,
                workUnits, dimension, worldScopeRootSha256, startLimitsRootSha256, limitsRootSha256,
                captureSetRootSha256, callbackProvenanceSetRootSha256).equals(receiptRootSha256)) {
            throw new IllegalArgumentException(
                    "NATURAL_CHUNK_STRUCTURE_CAPTURE_SET_RECEIPT_ROOT_MISMATCH");
        }
    }

    /**
     * Passes the literal 1 and six zeroes to the constructor, so the values it validates are the
     * same constants that calculateRoot hashes.
     */
    static NaturalChunkStructureCaptureSetReceipt create(
            NaturalChunkStructureCaptureSetFailure outcome, int submittedCallbacks,
            int copiedCallbacks, int examinedCallbacks, int uniqueChunks, int duplicateReplays,
            int totalStarts, int instanceIdentityChecks, long sortWorkUnits, long workUnits,
            String dimension, String worldScopeRootSha256, String startLimitsRootSha256,
            String limitsRootSha256, String captureSetRootSha256,
            String callbackProvenanceSetRootSha256) {
        String root = calculateRoot(outcome, submittedCallbacks, copiedCallbacks, examinedCallbacks,
                uniqueChunks, duplicateReplays, totalStarts, instanceIdentityChecks, sortWorkUnits,
                workUnits, dimension, worldScopeRootSha256, startLimitsRootSha256,
                limitsRootSha256, captureSetRootSha256, callbackProvenanceSetRootSha256);
        return new NaturalChunkStructureCaptureSetReceipt(
                1, outcome, submittedCallbacks,
                copiedCallbacks, examinedCallbacks, uniqueChunks, duplicateReplays, totalStarts,
                instanceIdentityChecks, sortWorkUnits, workUnits, 0, 0, 0, 0, 0, 0, dimension,
                worldScopeRootSha256, startLimitsRootSha256, limitsRootSha256, captureSetRootSha256,
                callbackProvenanceSetRootSha256, root);
    }

    /**
     * Hashes under a fixed v1 domain string. The budget version goes in as the constant 1L rather
     * than as a parameter, which matches because the constructor only accepts version 1.
     */
    private static String calculateRoot(
            NaturalChunkStructureCaptureSetFailure outcome, int submittedCallbacks,
            int copiedCallbacks, int examinedCallbacks, int uniqueChunks, int duplicateReplays,
            int totalStarts, int instanceIdentityChecks, long sortWorkUnits, long workUnits,
            String dimension, String worldScopeRootSha256, String startLimitsRootSha256,
            String limitsRootSha256, String captureSetRootSha256,
            String callbackProvenanceSetRootSha256) {
        // The six zeroes stand for the world-access counters, which must always be zero.
        return new CanonicalSha256("dtc-road-network:natural-chunk-structure-capture-set-receipt:v1")
                .put(1L).put(outcome.name())
                .put(submittedCallbacks).put(copiedCallbacks).put(examinedCallbacks)
                .put(uniqueChunks).put(duplicateReplays).put(totalStarts).put(instanceIdentityChecks)
                .put(sortWorkUnits).put(workUnits).put(0L).put(0L).put(0L).put(0L).put(0L)
                .put(0L).put(dimension).put(worldScopeRootSha256).put(startLimitsRootSha256)
                .put(limitsRootSha256).put(captureSetRootSha256)
                .put(callbackProvenanceSetRootSha256).finish();
    }

    /**
     * Only checks the string's form through CanonicalSha256.isSha256; whether it matches any
     * content is not checked here.
     */
    private static void requireRoot(String root) {
        if (!CanonicalSha256.isSha256(root)) {
            throw new IllegalArgumentException(
                    "INVALID_NATURAL_CHUNK_STRUCTURE_CAPTURE_SET_ROOT");
        }
    }
}
