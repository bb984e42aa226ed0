/*
 * Records how one captured structure instance was matched to a profile: an exact profile, a
 * reusable profile reached through a template, or no profile at all. The pair of selection and
 * reason decides which of the four optional roots must be present or absent, and the constructor
 * also checks that rootSha256 matches a recomputed hash. create computes that root from the other
 * fields. Instances sort by capture root, then by instance identity root.
 */
package com.ixnovik.roadnetwork.foreign.resolution;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;
import java.util.Optional;

public record StructureProfileSelectionDisposition(
		String captureRootSha256,
		String instanceIdentityRootSha256,
		Selection selection,
		Reason reason,
		Optional<String> submittedFactsRootSha256,
		Optional<String> templateRootSha256,
		Optional<String> profileRootSha256,
		Optional<String> resolutionEvidenceRootSha256,
		String rootSha256) implements Comparable<StructureProfileSelectionDisposition> {
	/**
	 * These three values match the exact, reusable and unresolved tallies that the catalog receipt
	 * requires to sum to its selection count.
	 */
	public enum Selection { EXACT_PROFILE, REUSABLE_PROFILE, UNRESOLVED }

	public enum Reason {
		EXACT_PROFILE,
		UNCONSUMED_EXACT_FACTS,
		RESOLVED_REUSABLE,
		MISSING_INSTANCE_FACTS,
		RESOLUTION_UNKNOWN_TEMPLATE,
		RESOLUTION_REJECTED,
		CAPTURE_NOT_PROFILE_ELIGIBLE
	}

	/**
	 * Format checks come first, then the selection and reason table, then the root comparison.
	 */
	public StructureProfileSelectionDisposition {
		requireRoot(captureRootSha256);
		requireRoot(instanceIdentityRootSha256);
		Objects.requireNonNull(selection, "selection");
		Objects.requireNonNull(reason, "reason");
		var facts = requireOptionalRoot(submittedFactsRootSha256, "submittedFactsRootSha256");
		var template = requireOptionalRoot(templateRootSha256, "templateRootSha256");
		var profile = requireOptionalRoot(profileRootSha256, "profileRootSha256");
		var resolution = requireOptionalRoot(
			resolutionEvidenceRootSha256, "resolutionEvidenceRootSha256");
		requireRoot(rootSha256);
		// EXACT_PROFILE needs a profile and no template or resolution, with facts present only for
		// UNCONSUMED_EXACT_FACTS. REUSABLE_PROFILE needs all four roots. UNRESOLVED needs no
		// profile or template, and then the reason decides the facts and resolution roots.
		boolean valid = switch (selection) {
			case EXACT_PROFILE -> profile.isPresent() && template.isEmpty() && resolution.isEmpty()
				&& (reason == Reason.EXACT_PROFILE || reason == Reason.UNCONSUMED_EXACT_FACTS)
				&& (reason == Reason.UNCONSUMED_EXACT_FACTS) == facts.isPresent();
			case REUSABLE_PROFILE -> reason == Reason.RESOLVED_REUSABLE
				&& facts.isPresent() && template.isPresent() && profile.isPresent()
				&& resolution.isPresent();
			case UNRESOLVED -> profile.isEmpty() && template.isEmpty() && switch (reason) {
				case MISSING_INSTANCE_FACTS -> facts.isEmpty() && resolution.isEmpty();
				case RESOLUTION_UNKNOWN_TEMPLATE,
					RESOLUTION_REJECTED -> facts.isPresent() && resolution.isPresent();
				// An ineligible capture may have facts or not, but never has resolution evidence.
				case CAPTURE_NOT_PROFILE_ELIGIBLE -> resolution.isEmpty();
				// EXACT_PROFILE, UNCONSUMED_EXACT_FACTS and RESOLVED_REUSABLE never pair with
				// UNRESOLVED.
				default -> false;
			};
		};
		// A bad combination and a root mismatch throw the same code.
		if (!valid || !calculateRoot(captureRootSha256, instanceIdentityRootSha256, selection,
				reason, facts, template, profile, resolution).equals(rootSha256)) {
			throw new IllegalArgumentException("INVALID_STRUCTURE_PROFILE_SELECTION_DISPOSITION");
		}
	}

	public static StructureProfileSelectionDisposition create(
			String captureRootSha256, String instanceIdentityRootSha256, Selection selection,
			Reason reason, Optional<String> submittedFactsRootSha256,
			Optional<String> templateRootSha256, Optional<String> profileRootSha256,
			Optional<String> resolutionEvidenceRootSha256) {
		return new StructureProfileSelectionDisposition(captureRootSha256,
			instanceIdentityRootSha256, selection, reason, submittedFactsRootSha256,
			templateRootSha256, profileRootSha256, resolutionEvidenceRootSha256,
			calculateRoot(captureRootSha256, instanceIdentityRootSha256, selection, reason,
				submittedFactsRootSha256, templateRootSha256, profileRootSha256,
				resolutionEvidenceRootSha256));
	}

	/**
	 * Each absent Optional hashes as its own placeholder, so a missing template and a missing
	 * profile give different roots.
	 */
	private static String calculateRoot(
			String captureRootSha256, String instanceIdentityRootSha256, Selection selection,
			Reason reason, Optional<String> submittedFactsRootSha256,
			Optional<String> templateRootSha256, Optional<String> profileRootSha256,
			Optional<String> resolutionEvidenceRootSha256) {
		return new CanonicalSha256("dtc-road-network:structure-profile-selection-disposition:v1")
			.put(captureRootSha256).put(instanceIdentityRootSha256).put(selection.name())
			.put(reason.name()).put(submittedFactsRootSha256.orElse("<no-facts>"))
			.put(templateRootSha256.orElse("<no-template>"))
			.put(profileRootSha256.orElse("<no-profile>"))
			.put(resolutionEvidenceRootSha256.orElse("<no-resolution>")).finish();
	}

	/**
	 * Only the two identity roots decide the order, so two dispositions with the same capture and
	 * instance roots compare as 0 even when their selections differ.
	 */
	@Override
	public int compareTo(StructureProfileSelectionDisposition other) {
		int byCapture = captureRootSha256.compareTo(other.captureRootSha256);
		return byCapture != 0 ? byCapture
			: instanceIdentityRootSha256.compareTo(other.instanceIdentityRootSha256);
	}

	private static Optional<String> requireOptionalRoot(Optional<String> value, String name) {
		var checked = Objects.requireNonNull(value, name);
		checked.ifPresent(StructureProfileSelectionDisposition::requireRoot);
		return checked;
	}

	private static void requireRoot(String value) {
		if (!CanonicalSha256.isSha256(value)) {
			throw new IllegalArgumentException("INVALID_STRUCTURE_PROFILE_SELECTION_ROOT");
		}
	}
}
