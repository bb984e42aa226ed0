/*
 * Limits the encoded manifest size, the artifact format version, and the size of one artifact and
 * of all artifacts together. Each value is checked against a hard ceiling when the record is
 * built. The two artifact ceilings come from hardMaximumBytes of the NativeEvidenceBundleArtifact
 * constants, so adding a constant can raise them.
 */
package com.ixnovik.roadnetwork.persistence;

import java.util.Arrays;

/**
 * Hard, configuration-supplied bounds for the native evidence closure sidecar
 * and every artifact it may bind.
 */
public record NativeEvidenceBundleManifestLimits(
		int maxEncodedBytes,
		int maxArtifactFormatVersion,
		long maxSingleArtifactBytes,
		long maxTotalArtifactBytes) {
	public static final int HARD_MAX_ENCODED_BYTES = 64 * 1024;
	public static final int HARD_MAX_ARTIFACT_FORMAT_VERSION = 65_535;
	/**
	 * The largest per-artifact maximum. orElseThrow fails class initialisation if the enum has no
	 * constants.
	 */
	public static final long HARD_MAX_SINGLE_ARTIFACT_BYTES = Arrays.stream(
			NativeEvidenceBundleArtifact.values())
			.mapToLong(NativeEvidenceBundleArtifact::hardMaximumBytes).max()
			.orElseThrow();
	/**
	 * The sum of every per-artifact maximum. Math::addExact throws ArithmeticException on long
	 * overflow instead of wrapping to a negative ceiling.
	 */
	public static final long HARD_MAX_TOTAL_ARTIFACT_BYTES = Arrays.stream(
			NativeEvidenceBundleArtifact.values())
			.mapToLong(NativeEvidenceBundleArtifact::hardMaximumBytes)
			.reduce(0L, Math::addExact);

	public NativeEvidenceBundleManifestLimits {
		// Each bound must be at least 1 and at most its ceiling. For example, maxEncodedBytes
		// 65537 is rejected because 64 * 1024 is 65536.
		if (maxEncodedBytes < 1 || maxEncodedBytes > HARD_MAX_ENCODED_BYTES
				|| maxArtifactFormatVersion < 1
				|| maxArtifactFormatVersion > HARD_MAX_ARTIFACT_FORMAT_VERSION
				|| maxSingleArtifactBytes < 1
				|| maxSingleArtifactBytes > HARD_MAX_SINGLE_ARTIFACT_BYTES
				|| maxTotalArtifactBytes < 1
				|| maxTotalArtifactBytes > HARD_MAX_TOTAL_ARTIFACT_BYTES) {
			throw new IllegalArgumentException(
					"INVALID_NATIVE_EVIDENCE_MANIFEST_LIMITS");
		}
	}

	/**
	 * Uses every ceiling as its value, so the constructor check always passes.
	 */
	public static NativeEvidenceBundleManifestLimits defaults() {
		return new NativeEvidenceBundleManifestLimits(HARD_MAX_ENCODED_BYTES,
				HARD_MAX_ARTIFACT_FORMAT_VERSION, HARD_MAX_SINGLE_ARTIFACT_BYTES,
				HARD_MAX_TOTAL_ARTIFACT_BYTES);
	}
}
