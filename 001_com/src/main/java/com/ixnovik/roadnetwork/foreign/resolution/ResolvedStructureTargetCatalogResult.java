/*
 * Wraps the outcome of a catalog resolution as an optional verified catalog, a failure code, a
 * short detail text, and the receipt for the run. The constructor ties these together: the output
 * is present exactly when the failure is NONE, the receipt's outcome must equal the failure, and a
 * present output must carry the same receipt root. provenanceRootSha256 hashes the failure,
 * detail, receipt root and output root into one value.
 */
package com.ixnovik.roadnetwork.foreign.resolution;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;
import java.util.Optional;

public record ResolvedStructureTargetCatalogResult(
		Optional<VerifiedResolvedStructureTargetCatalog> output,
		ResolvedStructureTargetCatalogFailure failure,
		String detail,
		ResolvedStructureTargetCatalogReceipt receipt) {
	public ResolvedStructureTargetCatalogResult {
		var checkedOutput = Objects.requireNonNull(output, "output");
		Objects.requireNonNull(failure, "failure");
		Objects.requireNonNull(detail, "detail");
		Objects.requireNonNull(receipt, "receipt");
		// With no output there is nothing to compare, so this defaults to true and the
		// failure/output rule decides instead.
		boolean rootsMatch = checkedOutput.map(
				value -> value.receipt().rootSha256().equals(receipt.rootSha256())
			).orElse(true);
		// The detail is limited to 512 UTF-16 chars, as counted by String.length, and may contain
		// no ISO control code points such as newline or tab.
		if (detail.length() > 512
				|| detail.codePoints().anyMatch(Character::isISOControl)
				|| checkedOutput.isPresent()
					!= (failure == ResolvedStructureTargetCatalogFailure.NONE)
				|| !rootsMatch
				|| receipt.outcome() != failure) {
			throw new IllegalArgumentException("INVALID_RESOLVED_STRUCTURE_TARGET_CATALOG_RESULT");
		}
	}

	public boolean accepted() {
		return output.isPresent();
	}

	/**
	 * Hashes failure, detail, receipt root, then output root, using "<no-output>" for a rejected
	 * result.
	 */
	public String provenanceRootSha256() {
		return new CanonicalSha256(
				"dtc-road-network:resolved-structure-target-catalog-result:v1"
			)
			.put(failure.name())
			.put(detail)
			.put(receipt.rootSha256())
			.put(output.map(VerifiedResolvedStructureTargetCatalog::rootSha256)
				.orElse("<no-output>"))
			.finish();
	}
}
