/*
 * Ties the five per-role capital plans to a planner revision and five SHA-256 root strings, and
 * validates them together. The compact constructor checks that the revision is in the supported
 * range and that each root is 64 lowercase hex characters. It also checks that the capitals follow
 * `DtcBiomeRole.ordered()` exactly, one per role, with unique capital and trader IDs. The revision
 * decides whether each capital must have a road exit and a border contract, and any contract
 * present is checked against its own city.
 */
package com.ixnovik.cities.city.model;

import com.ixnovik.cities.biome.DtcBiomeRole;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * A versioned plan of the five biome capitals, bound to the SHA-256 roots of
 * the catalog, anchors and policies it was planned from.
 */
public record CapitalSettlementLayout(
		int plannerRevision,
		long worldSeed,
		String catalogRootSha256,
		String capitalAnchorRootSha256,
		String cityPolicyRootSha256,
		String nativeAssetRootSha256,
		String structurePolicyRootSha256,
		List<CapitalCity> capitals) {
	/**
	 * Accepted revisions run from 5 through `MAXIMUM_SUPPORTED_PLANNER_REVISION` (16), inclusive.
	 */
	public static final int MINIMUM_SUPPORTED_PLANNER_REVISION = 5;

	/** First revision whose capitals carry an explicit road exit. */
	public static final int ROAD_EXIT_PLANNER_REVISION = 9;

	public static final int DENSE_CAPITAL_PLANNER_REVISION = 10;

	public static final int TERRAIN_FIT_PLANNER_REVISION = 11;

	public static final int FUNCTIONAL_INFILL_DIAGNOSTIC_REVISION = 12;

	public static final int FUNCTIONAL_INFILL_TERRAIN_FIT_REVISION = 13;

	public static final int HALO_PREPARED_PLANNER_REVISION = 14;

	public static final int PER_CITY_GROUND_PLANNER_REVISION = 15;

	/** First revision whose capitals carry an exact border contract. */
	public static final int BORDER_CONTRACT_PLANNER_REVISION = 16;

	public static final int MAXIMUM_SUPPORTED_PLANNER_REVISION =
			BORDER_CONTRACT_PLANNER_REVISION;
	/**
	 * The maximum, current and `PLANNER_REVISION` values all equal 16.
	 */
	public static final int CURRENT_PLANNER_REVISION = MAXIMUM_SUPPORTED_PLANNER_REVISION;
	public static final int PLANNER_REVISION = CURRENT_PLANNER_REVISION;
	public CapitalSettlementLayout {
		if (plannerRevision < MINIMUM_SUPPORTED_PLANNER_REVISION
				|| plannerRevision > MAXIMUM_SUPPORTED_PLANNER_REVISION) {
			throw new IllegalArgumentException(
					"Unsupported capital settlement planner revision: " + plannerRevision);
		}
		catalogRootSha256 = requireSha256(catalogRootSha256, "catalog");
		capitalAnchorRootSha256 = requireSha256(capitalAnchorRootSha256, "capital anchor");
		cityPolicyRootSha256 = requireSha256(cityPolicyRootSha256, "city policy");
		nativeAssetRootSha256 = requireSha256(nativeAssetRootSha256, "native asset");
		structurePolicyRootSha256 = requireSha256(structurePolicyRootSha256, "structure policy");
		// `List.copyOf` fixes the list so that later changes to the caller's list cannot affect
		// it.
		capitals = List.copyOf(Objects.requireNonNull(capitals, "capital cities"));
		List<DtcBiomeRole> expectedOrder = DtcBiomeRole.ordered();
		// One capital per role is required, so the count must equal the number of ordered roles.
		if (capitals.size() != expectedOrder.size()) {
			throw new IllegalArgumentException("Layout must contain exactly five biome capitals");
		}
		Set<String> capitalIds = new HashSet<>();
		Set<String> traderIds = new HashSet<>();
		for (int index = 0; index < expectedOrder.size(); index++) {
			CapitalCity capital = Objects.requireNonNull(capitals.get(index), "capital city");
			if (capital.biomeRole() != expectedOrder.get(index)
					|| !capitalIds.add(capital.id())
					|| !traderIds.add(capital.primaryTrader().id())) {
				throw new IllegalArgumentException(
						"Capital cities must use canonical role order and unique public IDs");
			}
			// A road exit must be present exactly when the revision is 9 or later: revision 8
			// forbids one, while revision 9 requires one.
			if (capital.roadExit().isPresent() != (plannerRevision >= ROAD_EXIT_PLANNER_REVISION)) {
				throw new IllegalArgumentException(plannerRevision >= ROAD_EXIT_PLANNER_REVISION
						? "Current capital plan lacks its explicit vehicle exit"
						: "Legacy capital plan cannot contain a future vehicle exit");
			}
			// The same rule, applied to the border contract from revision 16.
			if (capital.borderContract().isPresent()
					!= (plannerRevision >= BORDER_CONTRACT_PLANNER_REVISION)) {
				throw new IllegalArgumentException(plannerRevision >= BORDER_CONTRACT_PLANNER_REVISION
						? "Revision-16 capital lacks its exact border contract"
						: "Legacy capital cannot contain a revision-16 border contract");
			}
			// Rechecks each contract, so a layout cannot pair a city with a contract built for a
			// different city.
			capital.borderContract().ifPresent(contract -> contract.requireExactCity(capital));
		}
	}

	public CapitalSettlementLayout(
			long worldSeed,
			String catalogRootSha256,
			String capitalAnchorRootSha256,
			String cityPolicyRootSha256,
			String nativeAssetRootSha256,
			String structurePolicyRootSha256,
			List<CapitalCity> capitals) {
		// New layouts always take the current revision.
		this(CURRENT_PLANNER_REVISION, worldSeed, catalogRootSha256, capitalAnchorRootSha256,
				cityPolicyRootSha256, nativeAssetRootSha256, structurePolicyRootSha256, capitals);
	}

	/** True only for the revisions that certify a flat terrain fit. */
	public static boolean hasCertifiedFlatTerrainFit(int plannerRevision) {
		// Only revisions 11 and 13 qualify; 12 and 14 through 16 return false.
		return plannerRevision == TERRAIN_FIT_PLANNER_REVISION
				|| plannerRevision == FUNCTIONAL_INFILL_TERRAIN_FIT_REVISION;
	}

	private static String requireSha256(String value, String label) {
		Objects.requireNonNull(value, label + " root");
		// `matches` tests the whole string, so uppercase hex, surrounding whitespace or any other
		// length is rejected.
		if (!value.matches("[0-9a-f]{64}")) {
			throw new IllegalArgumentException(label + " root is not SHA-256");
		}
		return value;
	}
}
