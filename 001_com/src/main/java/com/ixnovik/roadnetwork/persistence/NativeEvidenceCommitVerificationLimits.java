/*
 * Holds the caps used when verifying a committed evidence marker and its artifacts. The
 * constructor rejects any value outside its floor or hard ceiling, and defaults() builds the
 * loosest allowed set. Some ceilings come from the marker codec, the artifact enum and the
 * road-plan limits, so changing those shifts what is accepted here.
 */
package com.ixnovik.roadnetwork.persistence;

/** Finite limits for verifying a committed evidence marker and its artifacts. */
public record NativeEvidenceCommitVerificationLimits(int maxArtifacts,
                                                     long maxMarkerBytes,
                                                     long maxManifestBytes,
                                                     long maxTotalArtifactBytes,
                                                     long maxBaseCertificateBytes,
                                                     int maxPathCharacters) {
    /**
     * There is one artifact slot per enum constant, so adding a constant raises this ceiling.
     */
    public static final int HARD_MAX_ARTIFACTS = NativeEvidenceCommitArtifact.values().length;
    public static final long HARD_MAX_MARKER_BYTES = 64L * 1024L;
    public static final long HARD_MAX_MANIFEST_BYTES = 64L * 1024L;
    public static final long HARD_MAX_TOTAL_ARTIFACT_BYTES =
        NativeEvidenceCommitMarkerCodec.HARD_MAX_TOTAL_ARTIFACT_BYTES;
    /**
     * A full marker (65,536 bytes) plus the road-plan artifact ceiling; addExact throws
     * ArithmeticException during class initialisation if the sum overflows.
     */
    public static final long HARD_MAX_BASE_CERTIFICATE_BYTES = Math.addExact(
        HARD_MAX_MARKER_BYTES, RoadPlanCommitVerificationLimits.HARD_MAX_TOTAL_ARTIFACT_BYTES);
    public static final int HARD_MAX_PATH_CHARACTERS = 32_767;

    public NativeEvidenceCommitVerificationLimits {
        // The path floor is 64 characters, while every other limit has a floor of 1.
        if (maxArtifacts < 1 || maxArtifacts > HARD_MAX_ARTIFACTS
            || maxMarkerBytes < 1L || maxMarkerBytes > HARD_MAX_MARKER_BYTES
            || maxManifestBytes < 1L || maxManifestBytes > HARD_MAX_MANIFEST_BYTES
            || maxTotalArtifactBytes < 1L || maxTotalArtifactBytes > HARD_MAX_TOTAL_ARTIFACT_BYTES
            || maxBaseCertificateBytes < 1L
            || maxBaseCertificateBytes > HARD_MAX_BASE_CERTIFICATE_BYTES
            || maxPathCharacters < 64 || maxPathCharacters > HARD_MAX_PATH_CHARACTERS) {
            throw new IllegalArgumentException("INVALID_NATIVE_EVIDENCE_COMMIT_VERIFICATION_LIMITS");
        }
    }

    /**
     * Every ceiling is at its hard maximum except path length, which is 4,096 characters rather
     * than 32,767.
     */
    public static NativeEvidenceCommitVerificationLimits defaults() {
        return new NativeEvidenceCommitVerificationLimits(HARD_MAX_ARTIFACTS,
            HARD_MAX_MARKER_BYTES, HARD_MAX_MANIFEST_BYTES, HARD_MAX_TOTAL_ARTIFACT_BYTES,
            HARD_MAX_BASE_CERTIFICATE_BYTES, 4_096);
    }
}
