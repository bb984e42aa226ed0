/*
 * Records the file and hashing work that one commit-marker verification performed. It also rejects
 * any receipt that reports runtime world activity. The compact constructor enforces this, so every
 * instance holds non-negative counters, and the replanning, world, registry, neighbour-chunk and
 * chunk-ticket counters are all exactly zero.
 */
package com.ixnovik.roadnetwork.persistence;

/** Counts of commit-marker verification work; runtime world work must stay zero. */
public record NativeEvidenceCommitReceipt(int markerFilesRead,
                                          long markerBytesRead,
                                          int artifactsHashed,
                                          long artifactBytesHashed,
                                          int baseFilesHashed,
                                          long baseBytesHashed,
                                          int filesOpened,
                                          int filesCreated,
                                          int existingFilesVerified,
                                          int fileIdentityChecks,
                                          int pathChecks,
                                          int replanningOperations,
                                          int worldAccesses,
                                          int registryLookups,
                                          int neighbourChunkAccesses,
                                          int chunkTickets) {
    /**
     * The sign check runs first, so a negative world counter fails with the negative-receipt error
     * rather than the forbidden-work one.
     */
    public NativeEvidenceCommitReceipt {
        if (markerFilesRead < 0 || markerBytesRead < 0L || artifactsHashed < 0
            || artifactBytesHashed < 0L || baseFilesHashed < 0 || baseBytesHashed < 0L
            || filesOpened < 0 || filesCreated < 0 || existingFilesVerified < 0
            || fileIdentityChecks < 0 || pathChecks < 0 || replanningOperations < 0
            || worldAccesses < 0 || registryLookups < 0 || neighbourChunkAccesses < 0
            || chunkTickets < 0) {
            throw new IllegalArgumentException("NEGATIVE_NATIVE_EVIDENCE_COMMIT_RECEIPT");
        }
        // Only these five counters must be zero; file and hashing counters such as filesCreated =
        // 3 still pass.
        if (replanningOperations != 0 || worldAccesses != 0 || registryLookups != 0
            || neighbourChunkAccesses != 0 || chunkTickets != 0) {
            throw new IllegalArgumentException("FORBIDDEN_NATIVE_EVIDENCE_COMMIT_RUNTIME_WORK");
        }
    }
}
