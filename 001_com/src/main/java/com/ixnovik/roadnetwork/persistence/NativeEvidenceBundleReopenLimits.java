/*
 * Groups the limits for reopening a bundle. These are the nested base-bundle, commit and
 * route-surface limits, plus counts of routes, physical chunks, demand chunks and demand cells,
 * and a semantic work budget. Construction rejects null nested limits and any count outside its
 * fixed range.
 */
package com.ixnovik.roadnetwork.persistence;

import com.ixnovik.roadnetwork.materialization.RouteSurfaceBundleCodecLimits;
import com.ixnovik.roadnetwork.structure.physical.evidence.CompleteNativeEvidenceDemandLimits;

import java.util.Objects;

/**
 * Explicit limits for complete artifact-byte and end-to-end semantic reopen.
 */
public record NativeEvidenceBundleReopenLimits(
		RoadPlanBundleVerificationLimits baseBundleLimits,
		NativeEvidenceCommitVerificationLimits commitLimits,
		RouteSurfaceBundleCodecLimits routeSurfaceLimits,
		int maxRoutes,
		int maxPhysicalChunks,
		int maxDemandChunks,
		int maxDemandCells,
		long maxSemanticWork) {
	public static final long HARD_MAX_SEMANTIC_WORK = 32_000_000L;

	public NativeEvidenceBundleReopenLimits {
		Objects.requireNonNull(baseBundleLimits, "baseBundleLimits");
		Objects.requireNonNull(commitLimits, "commitLimits");
		Objects.requireNonNull(routeSurfaceLimits, "routeSurfaceLimits");
		// Routes and semantic work must be at least 1, while chunk and cell counts may be 0. The
		// upper bounds are 4096 routes, 262144 physical chunks, HARD_MAX_OUTPUT_CHUNKS demand
		// chunks, 4,000,000 cells and HARD_MAX_SEMANTIC_WORK.
		if (maxRoutes < 1 || maxRoutes > 4_096
				|| maxPhysicalChunks < 0 || maxPhysicalChunks > 262_144
				|| maxDemandChunks < 0
				|| maxDemandChunks > CompleteNativeEvidenceDemandLimits.HARD_MAX_OUTPUT_CHUNKS
				|| maxDemandCells < 0 || maxDemandCells > 4_000_000
				|| maxSemanticWork < 1
				|| maxSemanticWork > HARD_MAX_SEMANTIC_WORK) {
			throw new IllegalArgumentException(
					"INVALID_NATIVE_BUNDLE_SEMANTIC_REOPEN_LIMITS");
		}
	}

	/**
	 * Takes each nested type's defaults and sets every count to its upper bound, which the
	 * constructor accepts.
	 */
	public static NativeEvidenceBundleReopenLimits defaults() {
		return new NativeEvidenceBundleReopenLimits(
				RoadPlanBundleVerificationLimits.defaults(),
				NativeEvidenceCommitVerificationLimits.defaults(),
				RouteSurfaceBundleCodecLimits.defaults(),
				4_096, 262_144, CompleteNativeEvidenceDemandLimits.HARD_MAX_OUTPUT_CHUNKS,
				4_000_000, HARD_MAX_SEMANTIC_WORK);
	}
}
