/*
 * Records the counters from one complete reopen together with the base bundle's receipt. On
 * construction it checks that the counters are consistent with each other. The last seven counters
 * cover operations a reopen must not perform, so any nonzero value among them is rejected.
 */
package com.ixnovik.roadnetwork.persistence;

import java.util.Objects;

/**
 * Concrete I/O and deterministic-work evidence for complete artifact reopen.
 */
public record NativeEvidenceBundleReopenReceipt(
		RoadPlanBundleReopenReceipt baseBundleReceipt,
		int certifiedPathsChecked,
		int filesOpened,
		long bytesRead,
		int artifactsHashed,
		long bytesHashed,
		int fileIdentityChecks,
		int manifestsDecoded,
		int sidecarsDecoded,
		int semanticBindingPasses,
		long semanticWorkUnits,
		int directoryScans,
		int latestLookups,
		int replanningOperations,
		int worldAccesses,
		int registryLookups,
		int neighbourChunkAccesses,
		int chunkTickets) {
	public NativeEvidenceBundleReopenReceipt {
		Objects.requireNonNull(baseBundleReceipt, "baseBundleReceipt");
		// The counters form a chain. Files opened cannot exceed certified paths checked, which is
		// capped at the NativeEvidenceCommitArtifact count plus one. Artifacts hashed cannot
		// exceed files opened, and bytes hashed cannot exceed bytes read. For example, with four
		// commit artifacts at most five paths may be checked. At most one manifest may be decoded
		// and at most six binding passes made. Sidecars are capped by the
		// NativeEvidenceBundleArtifact count. Identity checks and work units need only be
		// non-negative.
		if (certifiedPathsChecked < 0
				|| certifiedPathsChecked
						> NativeEvidenceCommitArtifact.values().length + 1
				|| filesOpened < 0 || filesOpened > certifiedPathsChecked
				|| bytesRead < 0 || artifactsHashed < 0
				|| artifactsHashed > filesOpened || bytesHashed < 0
				|| bytesHashed > bytesRead || fileIdentityChecks < 0
				|| manifestsDecoded < 0 || manifestsDecoded > 1
				|| sidecarsDecoded < 0
				|| sidecarsDecoded > NativeEvidenceBundleArtifact.values().length
				|| semanticBindingPasses < 0
				|| semanticBindingPasses > 6
				|| semanticWorkUnits < 0 || directoryScans != 0
				|| latestLookups != 0 || replanningOperations != 0
				|| worldAccesses != 0 || registryLookups != 0
				|| neighbourChunkAccesses != 0 || chunkTickets != 0) {
			throw new IllegalArgumentException(
					"INVALID_NATIVE_BUNDLE_REOPEN_RECEIPT");
		}
	}
}
