/*
 * Holds the file and hashing counters a road plan commit reports, and the constructor rejects any
 * receipt with a negative counter or nonzero runtime work.
 */
package com.ixnovik.roadnetwork.persistence;

/** Work counters of a commit; runtime world work must be zero. */
public record RoadPlanCommitReceipt(
        int markerFilesRead,
        long markerBytesRead,
        int artifactsHashed,
        long artifactBytesHashed,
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
    public RoadPlanCommitReceipt {
        // All fourteen counters are checked here, so a filesOpened of -1 fails with
        // NEGATIVE_COMMIT_RECEIPT before the runtime-work rule is reached.
        if (markerFilesRead < 0 || markerBytesRead < 0 || artifactsHashed < 0
                || artifactBytesHashed < 0 || filesOpened < 0 || filesCreated < 0
                || existingFilesVerified < 0 || fileIdentityChecks < 0 || pathChecks < 0
                || replanningOperations < 0 || worldAccesses < 0 || registryLookups < 0
                || neighbourChunkAccesses < 0 || chunkTickets < 0) {
            throw new IllegalArgumentException("NEGATIVE_COMMIT_RECEIPT");
        }
        // Only these five counters must be exactly zero; file and hashing counters may hold any
        // non-negative value.
        if (replanningOperations != 0 || worldAccesses != 0 || registryLookups != 0
                || neighbourChunkAccesses != 0 || chunkTickets != 0) {
            throw new IllegalArgumentException("FORBIDDEN_COMMIT_RUNTIME_WORK");
        }
    }
}
