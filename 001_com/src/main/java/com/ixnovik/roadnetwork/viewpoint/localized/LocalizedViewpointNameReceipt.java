/*
 * Holds the accounting of one localized viewpoint-name run as an immutable record: counters of
 * submitted and examined inputs, work-unit totals, side-effect counters that must be zero, and
 * SHA-256 roots of the inputs and outputs. The compact constructor rejects any inconsistent
 * combination and applies stricter equalities when the outcome is NONE. rootSha256 folds every
 * component plus eight fixed capability flags into one canonical digest, so receipts with equal
 * components hash the same.
 */
package com.ixnovik.roadnetwork.viewpoint.localized;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;

/** Unauthorized receipt for localized viewpoint names. */
public record LocalizedViewpointNameReceipt(int budgetVersion, LocalizedViewpointNameFailure outcome,
		long worldSeed, int plansSubmitted, int plansExamined, int selectionsSubmitted, int selectionsExamined,
		int namedSelections, int evidenceEntriesSubmitted, int evidenceEntriesExamined,
		int baseRequestsSubmitted, int baseCityRequests, int baseEntriesReverified,
		int totalRequestsPrepared, int viewpointRequestsPrepared, int bindingsPrepared,
		long outerWorkUnits, long plannerWorkUnits, long workUnits, long requiredWorkUnits,
		int worldReads, int chunkLoads, int registryLookups, int storeWrites, int worldWrites,
		String graphRootSha256, String viewpointSetRootSha256, String viewpointArtifactSha256,
		String verifiedViewpointTopologyRootSha256, String basePreparedSetRootSha256,
		String baseRequestSetRootSha256, String baseLocalizedNamePlanRootSha256,
		String biomeEvidenceIndexRootSha256, String biomeEvidenceSourceRootSha256, String limitsRootSha256,
		String extendedRequestSetRootSha256, String finalLocalizedNamePlanRootSha256, String bindingSetRootSha256) {
	/**
	 * Checks run in a fixed order: null outcome, work-unit sum overflow, ranges and orderings,
	 * root formats, then the extra rules for a NONE outcome; the first failure throws
	 * IllegalArgumentException.
	 */
	public LocalizedViewpointNameReceipt {
		Objects.requireNonNull(outcome, "outcome");
		long addExact;
		try {
			// requiredWorkUnits must equal this sum; addExact turns a long overflow, such as
			// Long.MAX_VALUE plus 1, into the same accounting error code, keeping the
			// ArithmeticException as its cause.
			addExact = Math.addExact(outerWorkUnits, plannerWorkUnits);
		} catch (ArithmeticException arithmeticException) {
			throw new IllegalArgumentException("INVALID_LOCALIZED_VIEWPOINT_NAME_RECEIPT_ACCOUNTING",
					arithmeticException);
		}
		// Each examined count is capped by its submitted count, named selections by examined
		// selections, and viewpoint requests and bindings by named selections. Work units must
		// satisfy workUnits <= requiredWorkUnits == outer + planner <= HARD_MAX_WORK_UNITS; for
		// example, outer 10 and planner 5 require 15 and allow workUnits from 0 to 15. All five
		// world and store counters must be exactly zero.
		if (budgetVersion != 1 || plansSubmitted < 0 || plansSubmitted > 1024 || plansExamined < 0
				|| plansExamined > plansSubmitted || selectionsSubmitted < 0
				|| selectionsSubmitted > 32_768 || selectionsExamined < 0
				|| selectionsExamined > selectionsSubmitted || namedSelections < 0
				|| namedSelections > selectionsExamined || evidenceEntriesSubmitted < 0
				|| evidenceEntriesSubmitted > 16_384 || evidenceEntriesExamined < 0
				|| evidenceEntriesExamined > evidenceEntriesSubmitted || baseRequestsSubmitted < 0
				|| baseRequestsSubmitted > 16_384 || baseCityRequests < 0
				|| baseCityRequests > baseRequestsSubmitted || baseEntriesReverified < 0
				|| baseEntriesReverified > baseRequestsSubmitted || totalRequestsPrepared < 0
				|| totalRequestsPrepared > 16_384 || viewpointRequestsPrepared < 0
				|| viewpointRequestsPrepared > namedSelections || bindingsPrepared < 0
				|| bindingsPrepared > namedSelections || outerWorkUnits < 0L || plannerWorkUnits < 0L
				|| workUnits < 0L || requiredWorkUnits < 0L || workUnits > requiredWorkUnits
				|| requiredWorkUnits != addExact
				|| requiredWorkUnits > LocalizedViewpointNameLimits.HARD_MAX_WORK_UNITS || worldReads != 0
				|| chunkLoads != 0 || registryLookups != 0 || storeWrites != 0 || worldWrites != 0) {
			throw new IllegalArgumentException("INVALID_LOCALIZED_VIEWPOINT_NAME_RECEIPT_ACCOUNTING");
		}
		// These ten roots are mandatory and must pass CanonicalSha256.isSha256.
		requireRoot(graphRootSha256, "graphRootSha256");
		requireRoot(viewpointSetRootSha256, "viewpointSetRootSha256");
		requireRoot(viewpointArtifactSha256, "viewpointArtifactSha256");
		requireRoot(verifiedViewpointTopologyRootSha256, "verifiedViewpointTopologyRootSha256");
		requireRoot(basePreparedSetRootSha256, "basePreparedSetRootSha256");
		requireRoot(baseRequestSetRootSha256, "baseRequestSetRootSha256");
		requireRoot(baseLocalizedNamePlanRootSha256, "baseLocalizedNamePlanRootSha256");
		requireRoot(biomeEvidenceIndexRootSha256, "biomeEvidenceIndexRootSha256");
		requireRoot(biomeEvidenceSourceRootSha256, "biomeEvidenceSourceRootSha256");
		requireRoot(limitsRootSha256, "limitsRootSha256");
		// These three may be empty but never null; rejecting null here lets the isEmpty calls in
		// the next check run without a null check, and that check forbids empty values when the
		// outcome is NONE.
		requireOptionalRoot(extendedRequestSetRootSha256, "extendedRequestSetRootSha256");
		requireOptionalRoot(finalLocalizedNamePlanRootSha256, "finalLocalizedNamePlanRootSha256");
		requireOptionalRoot(bindingSetRootSha256, "bindingSetRootSha256");
		// A NONE receipt must show everything consumed: all plans, selections and evidence
		// examined, one evidence entry, viewpoint request and binding per named selection, every
		// base request reverified, and total requests equal to base plus named (3 base and 2 named
		// require 5). Work units must be fully spent and match the compiler's formulas for the
		// same counts.
		if (outcome == LocalizedViewpointNameFailure.NONE
				&& (plansExamined != plansSubmitted || selectionsExamined != selectionsSubmitted
				|| evidenceEntriesExamined != evidenceEntriesSubmitted
				|| evidenceEntriesSubmitted != namedSelections
				|| baseEntriesReverified != baseRequestsSubmitted
				|| viewpointRequestsPrepared != namedSelections
				|| bindingsPrepared != namedSelections
				|| totalRequestsPrepared != (long) baseRequestsSubmitted + namedSelections
				|| workUnits != requiredWorkUnits
				|| outerWorkUnits != LocalizedViewpointNameCompiler.outerWorkUnits(plansSubmitted,
						selectionsSubmitted, baseRequestsSubmitted, namedSelections)
				|| plannerWorkUnits != LocalizedViewpointNameCompiler.plannerWorkUnits(
						baseRequestsSubmitted, namedSelections, baseCityRequests)
				|| requiredWorkUnits != LocalizedViewpointNameCompiler.requiredWorkUnits(plansSubmitted,
						selectionsSubmitted, baseRequestsSubmitted, namedSelections, baseCityRequests)
				|| extendedRequestSetRootSha256.isEmpty()
				|| finalLocalizedNamePlanRootSha256.isEmpty()
				|| bindingSetRootSha256.isEmpty())) {
			throw new IllegalArgumentException(
					"INCOMPLETE_ACCEPTED_LOCALIZED_VIEWPOINT_NAME_RECEIPT");
		}
	}

	public String rootSha256() {
		// Components are fed in declaration order, followed by the values of the eight flag
		// accessors below in their order (true, false, true, then five false); reordering or
		// adding a component changes every digest, and any change to a flag accessor must be
		// mirrored here.
		return new CanonicalSha256("dtc-road-network:localized-viewpoint-name-receipt:v1")
				.put(budgetVersion).put(outcome.name()).put(worldSeed).put(plansSubmitted)
				.put(plansExamined).put(selectionsSubmitted).put(selectionsExamined)
				.put(namedSelections).put(evidenceEntriesSubmitted).put(evidenceEntriesExamined)
				.put(baseRequestsSubmitted).put(baseCityRequests).put(baseEntriesReverified)
				.put(totalRequestsPrepared).put(viewpointRequestsPrepared).put(bindingsPrepared)
				.put(outerWorkUnits).put(plannerWorkUnits).put(workUnits).put(requiredWorkUnits)
				.put(worldReads).put(chunkLoads).put(registryLookups).put(storeWrites)
				.put(worldWrites).put(graphRootSha256).put(viewpointSetRootSha256)
				.put(viewpointArtifactSha256).put(verifiedViewpointTopologyRootSha256)
				.put(basePreparedSetRootSha256).put(baseRequestSetRootSha256)
				.put(baseLocalizedNamePlanRootSha256).put(biomeEvidenceIndexRootSha256)
				.put(biomeEvidenceSourceRootSha256).put(limitsRootSha256)
				.put(extendedRequestSetRootSha256).put(finalLocalizedNamePlanRootSha256)
				.put(bindingSetRootSha256)
				.put(true).put(false).put(true).put(false).put(false).put(false).put(false)
				.put(false).finish();
	}

	/**
	 * Fixed for every receipt regardless of outcome; the same values are hashed by rootSha256.
	 */
	public boolean descriptiveOnly() { return true; }
	public boolean sourceAuthenticated() { return false; }
	public boolean citiesAuthenticationRequired() { return true; }
	public boolean persistenceAuthorized() { return false; }
	public boolean publicationAuthorized() { return false; }
	public boolean materializationAuthorized() { return false; }
	public boolean worldAccessAuthorized() { return false; }
	public boolean chunkLoadingAuthorized() { return false; }

	private static void requireRoot(String value, String name) {
		if (!CanonicalSha256.isSha256(value)) throw new IllegalArgumentException("invalid " + name);
	}

	/**
	 * Treats empty as absent, but rejects null and any non-empty string that fails isSha256.
	 */
	private static void requireOptionalRoot(String value, String name) {
		if (value == null || (!value.isEmpty() && !CanonicalSha256.isSha256(value))) {
			throw new IllegalArgumentException("invalid " + name);
		}
	}
}
