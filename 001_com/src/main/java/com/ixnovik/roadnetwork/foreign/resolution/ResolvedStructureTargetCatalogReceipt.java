/*
 * Records the counts and SHA-256 roots from one structure-target catalog resolution run, and
 * rejects any set of values that breaks the run's accounting. The compact constructor checks the
 * inputs in a fixed order: null checks and optional-root format first, then the count relations,
 * then the required roots, then completeness for a successful outcome, and finally a recomputed
 * root compared against rootSha256. create is the package-level way to build one: it fixes the
 * budget version at 1, zeroes the six world and runtime counters, and computes the matching root.
 * calculateRoot is the single hash recipe that both paths share, so both always agree.
 */
package com.ixnovik.roadnetwork.foreign.resolution;

import com.ixnovik.roadnetwork.foreign.catalog.StructureEnumerationBindingKind;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;
import java.util.Optional;

/**
 * The six counters from worldReads through worldWrites are carried as fields but must be zero, so
 * a receipt can never record world, chunk, locate, registry or write activity.
 */
public record ResolvedStructureTargetCatalogReceipt(
		int budgetVersion,
		ResolvedStructureTargetCatalogFailure outcome,
		StructureEnumerationBindingKind enumerationBindingKind,
		long resourceReloadRevision,
		Optional<String> resourceSnapshotPairRootSha256,
		int submittedStarts,
		int submittedFacts,
		int copiedFacts,
		int selections,
		int exactLookups,
		int exactProfiles,
		int reusableAttempts,
		int reusableProfiles,
		int unresolved,
		long sortWorkUnits,
		long resolutionWorkReservations,
		long workUnits,
		int worldReads,
		int neighbourChunkAccesses,
		int chunkTickets,
		int locateCalls,
		int runtimeRegistryLookups,
		int worldWrites,
		String enumerationSemanticRootSha256,
		String enumerationProvenanceRootSha256,
		String enumerationLimitsRootSha256,
		String worldScopeRootSha256,
		String startLimitsRootSha256,
		String exactRegistryRootSha256,
		String templateRegistryRootSha256,
		String submittedFactsSetRootSha256,
		String selectionSetRootSha256,
		String resolutionLimitsRootSha256,
		String limitsRootSha256,
		String catalogLimitsRootSha256,
		Optional<String> effectiveRegistryRootSha256,
		Optional<String> delegatedCatalogReceiptRootSha256,
		Optional<String> delegatedCatalogRootSha256,
		String rootSha256) {
	/**
	 * Any failed check throws IllegalArgumentException with a fixed code, except a null reference
	 * or null Optional, which throws NullPointerException named after the field.
	 */
	public ResolvedStructureTargetCatalogReceipt {
		Objects.requireNonNull(outcome, "outcome");
		Objects.requireNonNull(enumerationBindingKind, "enumerationBindingKind");
		// requireOptionalRoot hands back the same Optional after checking its format, and these
		// locals feed the later completeness and root checks.
		var reload = requireOptionalRoot(resourceSnapshotPairRootSha256, "resourceSnapshotPairRootSha256");
		var effective = requireOptionalRoot(effectiveRegistryRootSha256, "effectiveRegistryRootSha256");
		var delegated = requireOptionalRoot(delegatedCatalogReceiptRootSha256, "delegatedCatalogReceiptRootSha256");
		var catalog = requireOptionalRoot(delegatedCatalogRootSha256, "delegatedCatalogRootSha256");
		// Because > binds tighter than !=, the reload clause requires the snapshot pair root to be
		// present exactly when the revision is positive: revision 0 needs it empty, revision 3
		// needs it present. Selections must split exactly into exactProfiles + reusableProfiles +
		// unresolved, for example 5 = 2 + 1 + 2. sortWorkUnits and resolutionWorkReservations are
		// each capped by workUnits on their own, not as a sum. A RAW_SUBMISSION binding kind is
		// always rejected.
		if (budgetVersion != 1 || enumerationBindingKind == StructureEnumerationBindingKind.RAW_SUBMISSION
				|| resourceReloadRevision < 0 || resourceReloadRevision > 0 != reload.isPresent()
				|| submittedStarts < 0
				|| submittedFacts < 0
				|| copiedFacts < 0 || copiedFacts > submittedFacts
				|| selections < 0 || selections > submittedStarts
				|| exactLookups < 0 || exactLookups > submittedStarts
				|| exactProfiles < 0 || exactProfiles > exactLookups || exactProfiles > selections
				|| reusableAttempts < 0 || reusableAttempts > submittedStarts
				|| reusableProfiles < 0 || reusableProfiles > reusableAttempts
				|| reusableProfiles > selections
				|| unresolved < 0
				|| exactProfiles + reusableProfiles + unresolved != selections
				|| sortWorkUnits < 0 || sortWorkUnits > workUnits
				|| resolutionWorkReservations < 0 || resolutionWorkReservations > workUnits
				|| workUnits < 0 || worldReads != 0 || neighbourChunkAccesses != 0
				|| chunkTickets != 0 || locateCalls != 0
				|| runtimeRegistryLookups != 0 || worldWrites != 0) {
			throw new IllegalArgumentException("INVALID_RESOLVED_STRUCTURE_TARGET_CATALOG_COUNTS");
		}
		// Every required root must pass CanonicalSha256.isSha256; only the four Optional roots may
		// be absent.
		requireRoot(enumerationSemanticRootSha256);
		requireRoot(enumerationProvenanceRootSha256);
		requireRoot(enumerationLimitsRootSha256);
		requireRoot(worldScopeRootSha256);
		requireRoot(startLimitsRootSha256);
		requireRoot(exactRegistryRootSha256);
		requireRoot(templateRegistryRootSha256);
		requireRoot(submittedFactsSetRootSha256);
		requireRoot(selectionSetRootSha256);
		requireRoot(resolutionLimitsRootSha256);
		requireRoot(limitsRootSha256);
		requireRoot(catalogLimitsRootSha256);
		requireRoot(rootSha256);
		// A NONE outcome means a complete run: every submitted fact copied, every start selected,
		// and all three registry and delegation roots present. Other outcomes may stop partway.
		if (outcome == ResolvedStructureTargetCatalogFailure.NONE
				&& (copiedFacts != submittedFacts || selections != submittedStarts
					|| effective.isEmpty() || delegated.isEmpty() || catalog.isEmpty())) {
			throw new IllegalArgumentException("INCOMPLETE_RESOLVED_STRUCTURE_TARGET_CATALOG");
		}
		// A delegated catalog root may appear only alongside its receipt root, though a receipt
		// root alone is allowed.
		if (catalog.isPresent() && delegated.isEmpty()) {
			throw new IllegalArgumentException("DELEGATED_CATALOG_ROOT_WITHOUT_RECEIPT");
		}
		// The six zero counters are not passed in because calculateRoot hashes literal zeros in
		// their place. Changing any hashed field without recomputing rootSha256 makes construction
		// fail.
		if (!calculateRoot(budgetVersion, outcome, enumerationBindingKind, resourceReloadRevision,
				reload, submittedStarts, submittedFacts, copiedFacts, selections,
				exactLookups, exactProfiles, reusableAttempts, reusableProfiles, unresolved,
				sortWorkUnits, resolutionWorkReservations, workUnits,
				enumerationSemanticRootSha256, enumerationProvenanceRootSha256,
				enumerationLimitsRootSha256, worldScopeRootSha256, startLimitsRootSha256,
				exactRegistryRootSha256, templateRegistryRootSha256, submittedFactsSetRootSha256,
				selectionSetRootSha256, resolutionLimitsRootSha256, limitsRootSha256,
				catalogLimitsRootSha256, effective, delegated, catalog).equals(rootSha256)) {
			throw new IllegalArgumentException("RESOLVED_STRUCTURE_TARGET_CATALOG_RECEIPT_ROOT_MISMATCH");
		}
	}

	/**
	 * Builds a receipt whose root matches by construction, so the constructor can still fail only
	 * on the count, format or completeness rules.
	 */
	static ResolvedStructureTargetCatalogReceipt create(
			ResolvedStructureTargetCatalogFailure outcome,
			StructureEnumerationBindingKind enumerationBindingKind,
			long resourceReloadRevision,
			Optional<String> resourceSnapshotPairRootSha256,
			int submittedStarts,
			int submittedFacts,
			int copiedFacts,
			int selections,
			int exactLookups,
			int exactProfiles,
			int reusableAttempts,
			int reusableProfiles,
			int unresolved,
			long sortWorkUnits,
			long resolutionWorkReservations,
			long workUnits,
			String enumerationSemanticRootSha256,
			String enumerationProvenanceRootSha256,
			String enumerationLimitsRootSha256,
			String worldScopeRootSha256,
			String startLimitsRootSha256,
			String exactRegistryRootSha256,
			String templateRegistryRootSha256,
			String submittedFactsSetRootSha256,
			String selectionSetRootSha256,
			String resolutionLimitsRootSha256,
			String limitsRootSha256,
			String catalogLimitsRootSha256,
			Optional<String> effectiveRegistryRootSha256,
			Optional<String> delegatedCatalogReceiptRootSha256,
			Optional<String> delegatedCatalogRootSha256) {
		return new ResolvedStructureTargetCatalogReceipt(1, outcome, enumerationBindingKind,
				resourceReloadRevision,
				resourceSnapshotPairRootSha256, submittedStarts, submittedFacts, copiedFacts,
				selections, exactLookups, exactProfiles, reusableAttempts, reusableProfiles,
				unresolved, sortWorkUnits, resolutionWorkReservations, workUnits, 0, 0, 0, 0, 0,
				0, enumerationSemanticRootSha256, enumerationProvenanceRootSha256,
				enumerationLimitsRootSha256, worldScopeRootSha256, startLimitsRootSha256,
				exactRegistryRootSha256, templateRegistryRootSha256, submittedFactsSetRootSha256,
				selectionSetRootSha256, resolutionLimitsRootSha256, limitsRootSha256,
				catalogLimitsRootSha256, effectiveRegistryRootSha256,
				delegatedCatalogReceiptRootSha256, delegatedCatalogRootSha256,
				calculateRoot(1, outcome, enumerationBindingKind, resourceReloadRevision,
					resourceSnapshotPairRootSha256, submittedStarts, submittedFacts, copiedFacts,
					selections, exactLookups, exactProfiles, reusableAttempts, reusableProfiles,
					unresolved, sortWorkUnits, resolutionWorkReservations, workUnits,
					enumerationSemanticRootSha256, enumerationProvenanceRootSha256,
					enumerationLimitsRootSha256, worldScopeRootSha256, startLimitsRootSha256,
					exactRegistryRootSha256, templateRegistryRootSha256, submittedFactsSetRootSha256,
					selectionSetRootSha256, resolutionLimitsRootSha256, limitsRootSha256,
					catalogLimitsRootSha256, effectiveRegistryRootSha256,
					delegatedCatalogReceiptRootSha256, delegatedCatalogRootSha256));
	}

	/**
	 * The order of the put calls and the placeholder strings are part of the hash: reordering
	 * them, renaming an enum constant, or changing a placeholder changes every root.
	 */
	private static String calculateRoot(
			int budgetVersion,
			ResolvedStructureTargetCatalogFailure outcome,
			StructureEnumerationBindingKind enumerationBindingKind,
			long resourceReloadRevision,
			Optional<String> resourceSnapshotPairRootSha256,
			int submittedStarts,
			int submittedFacts,
			int copiedFacts,
			int selections,
			int exactLookups,
			int exactProfiles,
			int reusableAttempts,
			int reusableProfiles,
			int unresolved,
			long sortWorkUnits,
			long resolutionWorkReservations,
			long workUnits,
			String enumerationSemanticRootSha256,
			String enumerationProvenanceRootSha256,
			String enumerationLimitsRootSha256,
			String worldScopeRootSha256,
			String startLimitsRootSha256,
			String exactRegistryRootSha256,
			String templateRegistryRootSha256,
			String submittedFactsSetRootSha256,
			String selectionSetRootSha256,
			String resolutionLimitsRootSha256,
			String limitsRootSha256,
			String catalogLimitsRootSha256,
			Optional<String> effectiveRegistryRootSha256,
			Optional<String> delegatedCatalogReceiptRootSha256,
			Optional<String> delegatedCatalogRootSha256) {
		// The domain tag keeps these roots apart from other record kinds. Absent Optionals hash as
		// distinct placeholders, so an empty receipt root cannot collide with an empty catalog
		// root. The six put(0L) calls stand for the zero world counters.
		return new CanonicalSha256("dtc-road-network:resolved-structure-target-catalog-receipt:v1")
			.put(budgetVersion).put(outcome.name()).put(enumerationBindingKind.name())
			.put(resourceReloadRevision)
			.put(resourceSnapshotPairRootSha256.orElse("<unpaired>"))
			.put(submittedStarts).put(submittedFacts).put(copiedFacts).put(selections)
			.put(exactLookups).put(exactProfiles).put(reusableAttempts).put(reusableProfiles)
			.put(unresolved).put(sortWorkUnits).put(resolutionWorkReservations)
			.put(workUnits).put(0L).put(0L).put(0L).put(0L).put(0L).put(0L)
			.put(enumerationSemanticRootSha256)
			.put(enumerationProvenanceRootSha256)
			.put(enumerationLimitsRootSha256)
			.put(worldScopeRootSha256)
			.put(startLimitsRootSha256).put(exactRegistryRootSha256)
			.put(templateRegistryRootSha256)
			.put(submittedFactsSetRootSha256).put(selectionSetRootSha256)
			.put(resolutionLimitsRootSha256)
			.put(limitsRootSha256)
			.put(catalogLimitsRootSha256)
			.put(effectiveRegistryRootSha256.orElse("<no-effective-registry>"))
			.put(delegatedCatalogReceiptRootSha256.orElse("<no-delegated-receipt>"))
			.put(delegatedCatalogRootSha256.orElse("<no-delegated-catalog>"))
			.finish();
	}

	/**
	 * A null Optional is rejected, an empty one passes, and a present value must be a valid
	 * SHA-256 root.
	 */
	private static Optional<String> requireOptionalRoot(
			Optional<String> value, String name) {
		var checked = Objects.requireNonNull(value, name);
		checked.ifPresent(ResolvedStructureTargetCatalogReceipt::requireRoot);
		return checked;
	}

	/**
	 * Format checking is left entirely to CanonicalSha256.isSha256.
	 */
	private static void requireRoot(String value) {
		if (!CanonicalSha256.isSha256(value)) {
			throw new IllegalArgumentException("INVALID_RESOLVED_STRUCTURE_TARGET_CATALOG_ROOT");
		}
	}
}
