/*
 * Holds the counts and work totals from one viewpoint physical shape pass as an immutable record.
 * It rejects inconsistent combinations at construction and reduces the receipt to one canonical
 * SHA-256 digest that also covers the limits hash.
 */
package com.ixnovik.roadnetwork.viewpoint.physical.shape;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

public record ViewpointPhysicalShapeReceipt(
		int inputIntents,
		int inputSourceClaims,
		int inputActiveClaims,
		int inputTransitions,
		int inputChunks,
		int accessPlans,
		int accessCells,
		int sourceClaimsAttested,
		int activeClaimsAttested,
		int transitionIntents,
		int outputIntents,
		int exactForms,
		int reservationOnly,
		int guardProfiles,
		int unresolvedRamps,
		int unresolvedMerges,
		int outputChunks,
		long reservedWorkUnits,
		long workUnits,
		String limitsRootSha256) {
	public ViewpointPhysicalShapeReceipt {
		// Beyond non-negativity, each attested or derived count is capped by its source count. For
		// example, 5 input intents allow at most 5 output intents, and those cap exact forms,
		// reservation-only, unresolved ramps and merges. Guard profiles are capped by exact forms,
		// and work units by reserved work units.
		if (inputIntents < 0 || inputSourceClaims < 0 || inputActiveClaims < 0
				|| inputTransitions < 0 || inputChunks < 0 || accessPlans < 0
				|| accessCells < 0 || sourceClaimsAttested < 0
				|| activeClaimsAttested < 0 || transitionIntents < 0
				|| outputIntents < 0 || exactForms < 0 || reservationOnly < 0
				|| guardProfiles < 0 || unresolvedRamps < 0
				|| unresolvedMerges < 0 || outputChunks < 0
				|| reservedWorkUnits < 0L || workUnits < 0L
				|| workUnits > reservedWorkUnits
				|| sourceClaimsAttested > inputSourceClaims
				|| activeClaimsAttested > inputActiveClaims
				|| transitionIntents > inputTransitions
				|| outputIntents > inputIntents
				|| exactForms > outputIntents
				|| reservationOnly > outputIntents
				|| guardProfiles > exactForms
				|| unresolvedRamps > outputIntents
				|| unresolvedMerges > outputIntents
				|| !CanonicalSha256.isSha256(limitsRootSha256)) {
			throw new IllegalArgumentException("invalid viewpoint physical shape receipt");
		}
	}

	public int exactBlockStatesResolved() {
		return 0;
	}

	public int exactWritesResolved() {
		return 0;
	}

	public String rootSha256() {
		// Fields go in declaration order under a fixed domain label, then two constant zero longs,
		// then the limits hash, so reordering any put changes every digest.
		return new CanonicalSha256(
				"dtc-road-network:viewpoint-physical-shape-receipt:v1")
				.put(inputIntents).put(inputSourceClaims).put(inputActiveClaims)
				.put(inputTransitions).put(inputChunks).put(accessPlans)
				.put(accessCells).put(sourceClaimsAttested)
				.put(activeClaimsAttested).put(transitionIntents)
				.put(outputIntents).put(exactForms).put(reservationOnly)
				.put(guardProfiles).put(unresolvedRamps)
				.put(unresolvedMerges).put(outputChunks)
				.put(reservedWorkUnits).put(workUnits)
				.put(0L)
				.put(0L)
				.put(limitsRootSha256).finish();
	}
}
