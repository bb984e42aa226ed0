/*
 * Bounds how much a commit certificate check may read, and the constructor keeps each limit
 * between a floor and a fixed hard maximum.
 */
package com.ixnovik.roadnetwork.persistence;

/** Hard bounds for verifying a durable commit certificate. */
public record RoadPlanCommitVerificationLimits(
        int maxArtifacts, long maxMarkerBytes, long maxTotalArtifactBytes, int maxPathCharacters) {
    /**
     * One artifact per constant of RoadPlanCommitArtifact is the most a check may cover.
     */
    public static final int HARD_MAX_ARTIFACTS = RoadPlanCommitArtifact.values().length;
    public static final long HARD_MAX_MARKER_BYTES = 64L * 1024L;
    /**
     * Sums to 800 MiB, or 838,860,800 bytes, across all artifacts together.
     */
    public static final long HARD_MAX_TOTAL_ARTIFACT_BYTES = 64L * 1024L * 1024L + 736L * 1024L * 1024L;
    public static final int HARD_MAX_PATH_CHARACTERS = 32_767;

    public RoadPlanCommitVerificationLimits {
        // Floors are 1 for counts and byte sizes and 64 for path length, and any value out of
        // range rejects the whole set.
        if (maxArtifacts < 1 || maxArtifacts > HARD_MAX_ARTIFACTS
                || maxMarkerBytes < 1 || maxMarkerBytes > HARD_MAX_MARKER_BYTES
                || maxTotalArtifactBytes < 1
                || maxTotalArtifactBytes > HARD_MAX_TOTAL_ARTIFACT_BYTES
                || maxPathCharacters < 64
                || maxPathCharacters > HARD_MAX_PATH_CHARACTERS) {
            throw new IllegalArgumentException("INVALID_COMMIT_VERIFICATION_LIMITS");
        }
    }

    public static RoadPlanCommitVerificationLimits defaults() {
        // Takes every hard maximum except path length, which is held at 4,096 rather than 32,767.
        return new RoadPlanCommitVerificationLimits(
                HARD_MAX_ARTIFACTS, HARD_MAX_MARKER_BYTES,
                HARD_MAX_TOTAL_ARTIFACT_BYTES, 4_096);
    }
}
