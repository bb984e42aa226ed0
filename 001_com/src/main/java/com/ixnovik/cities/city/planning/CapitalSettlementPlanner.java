package com.ixnovik.cities.city.planning;

import com.ixnovik.cities.biome.DtcBiomeRole;
import com.ixnovik.cities.capital.model.CapitalAnchor;
import com.ixnovik.cities.capital.model.CapitalLayout;
import com.ixnovik.cities.capital.planning.CapitalTerrainSampler;
import com.ixnovik.cities.city.model.CapitalCity;
import com.ixnovik.cities.city.model.CapitalSettlementLayout;
import com.ixnovik.cities.city.model.CityChunk;
import com.ixnovik.cities.city.model.CityShape;
import com.ixnovik.cities.city.runtime.CapitalCityDecisionResolver;
import com.ixnovik.cities.compat.PotentialStructureConflictProbe;
import com.ixnovik.cities.natural.persistence.CapitalAnchorRoot;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.OptionalInt;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CapitalSettlementPlanner {
	private static final Logger LOGGER = LoggerFactory.getLogger(CapitalSettlementPlanner.class);
	public static final int REVISION = 16;
	public static final int NATIVE_CITY_LEVEL = 0;
	public static final int NATIVE_GROUND_LEVEL = 71;
	public static final int LARGE_POI_MINIMUM_FOOTPRINT_CHUNKS = 48;
	public static final String PRIMARY_TRADER_BUILDING_ID = "b7_cities:haendler1";
	public static final String LOCAL_ROAD_PROFILE_ID = "b7_cities:owned_test_road";
	private static final int BRANCH_OFFSET = 7;
	static final int MINIMUM_DIVERSE_BRANCH_OFFSET = 6;
	static final int DIVERSE_BRANCH_OFFSET_COUNT = 3;
	static final int RING_DISTANCE = 11;
	private static final int STREET_PATTERN_COUNT = 4;

	private static final int MAX_GATEWAY_TERRAIN_PREFLIGHTS = 32;
	private static final int MAX_ADDITIONAL_GATEWAY_PREFLIGHTS = 64;

	private static final int MAX_ADDITIONAL_STREET_GRAPHS = 2;
	private static final int MAX_ADDITIONAL_EXACT_SITES = 3;
	private static final int MAX_ADDITIONAL_EXACT_SURVEYS = 6;
	private static final int GATEWAY_TERRAIN_STENCIL_COLUMNS = 6;
	private static final int GATEWAY_EXTERNAL_PROFILE_COLUMNS = 13;
	private static final int[] GATEWAY_HINT_EDGE_LATERALS = {0, 4, 8, 12, 15};
	private static final int[] GATEWAY_HINT_EXTERNAL_LATERALS = {0, 12};
	public static final int GATEWAY_MIN_FIRST_FREE_Y = 69;
	public static final int GATEWAY_MAX_FIRST_FREE_Y = 74;
	public static final int MAX_CAPITAL_BUILDING_LOTS = 120;
	private static final int MAX_DISTINCT_CAPITAL_BUILDINGS = 64;
	private static final int MINIMUM_DENSE_BUILDING_LOTS = 64;
	private static final int CAPITAL_BUILDABLE_COVERAGE_PERCENT = 96;
	private static final int MAX_FUNCTIONAL_INFILL_CHUNKS = 12;
	private static final int COMPACT_CAPITAL_SPAN_CHUNKS = 33;
	private static final int MAX_TERRAIN_FIT_CENTERS = 25;
	private static final int MAX_TERRAIN_FIT_CACHED_SAMPLES = 256;

	private static final int BEST_OF_SITE_RADIUS_CHUNKS = 64;
	private static final int BEST_OF_SITE_STEP_CHUNKS = 32;
	private static final int BEST_OF_INTERLEAVED_OFFSET_CHUNKS = BEST_OF_SITE_STEP_CHUNKS / 4;
	private static final int BEST_OF_SITE_COUNT = 29;
	private static final int BEST_OF_REFINED_SITES = 5;
	private static final int BEST_OF_EXACT_FINALISTS = 3;
	private static final int BEST_OF_EXTERIOR_CHUNKS = 2;
	private static final int BEST_OF_MAX_SECOND_RING_CHUNKS = 512;

	private static final int MAX_MINE_CONFLICT_RESCUE_SITES = 4;
	private static final int MINE_CONFLICT_RESCUE_STEP_CHUNKS = 8;
	private static final int MINE_CONFLICT_RESCUE_RINGS = 4;
	private static final int PREFERRED_EDGE_MAX_DELTA = 12;

	private static final int FAR_SITE_RADIUS_CHUNKS = 96;
	private static final int FAR_CLIMATE_COARSE_SITES = 4;
	private static final int FAR_REFINED_SITES = 2;
	private static final int FAR_EXACT_SITES = 2;
	private static final int WASTELAND_HALF_STEP_CHUNKS = BEST_OF_SITE_STEP_CHUNKS / 2;
	private static final int WASTELAND_MAX_HALF_STEP_SITES = 20;
	private static final int MAX_ADDITIONAL_SHORTLIST_SITES = 49;
	private static final int WASTELAND_MAX_REFINED_RESCUE_SITES = 8;
	private static final int WASTELAND_MAX_EXACT_RESCUE_SITES = 3;
	private static final int WASTELAND_PREFERRED_MAX_RELIEF = 24;
	private static final int WASTELAND_ADMISSIBLE_MAX_RELIEF = 32;
	private static final int WASTELAND_MIN_RESCUE_IMPROVEMENT = 12;

	private static final int CLIMATE_COARSE_SITES = 13;
	private static final int CLIMATE_EXACT_FINALISTS = 2;
	private static final int MAX_DIAGNOSTIC_SITE_SCORE_SAMPLES = 125;
	private static final int DIAGNOSTIC_MIN_RETAINED_PERCENT = 85;
	private static final int MAX_REFINED_TERRAIN_ALTERNATIVES = 3;
	static final int CENTER_SEARCH_RADIUS_CHUNKS = 16;

	static final int MAX_TERRAIN_PREFERENCE_SAMPLES_PER_CAPITAL = 161;
	static final int MAX_TERRAIN_FIT_SAMPLES_PER_CAPITAL = 18616;

	private static final byte[] DOMAIN = "dtc-cities:capital-settlement-plan:v6\u0000".getBytes(StandardCharsets.UTF_8);

	private static final List<CategoryPool> REQUIRED_POOLS = List.of(
			CategoryPool.RESIDENTIAL,
			CategoryPool.COMMERCIAL,
			CategoryPool.INDUSTRIAL,
			CategoryPool.RESIDENTIAL,
			CategoryPool.COMMERCIAL,
			CategoryPool.INDUSTRIAL,
			CategoryPool.LANDMARK,
			CategoryPool.RESIDENTIAL,
			CategoryPool.INDUSTRIAL,
			CategoryPool.COMMERCIAL
	);

	private final CityShapePlanner shapePlanner;

	static final String WILDERNESS_PLACEMENT_BAND = "WILDERNESS";
	static final int LARGE_LOT_DEPTH_OFFSET = 8;
	static final int LARGE_LOT_MAX_WIDTH_CHUNKS = 8;
	static final int LARGE_LOT_MAX_DEPTH_CHUNKS = 7;

	public CapitalSettlementPlanner() {
		this(new CityShapePlanner());
	}

	CapitalSettlementPlanner(CityShapePlanner shapePlanner) {
		this.shapePlanner = Objects.requireNonNull(shapePlanner, "city shape planner");
	}

	public CapitalSettlementLayout plan(
			CapitalLayout capitals,
			CityLayoutPolicy policy,
			String nativeAssetRootSha256,
			String structurePolicyRootSha256,
			List<CityBuildingCandidate> candidates
	) {
		Objects.requireNonNull(capitals, "capital anchors");
		return plan(capitals, policy, nativeAssetRootSha256, structurePolicyRootSha256, candidates, capitals.worldSeed());
	}

	public CapitalSettlementLayout plan(
			CapitalLayout capitals,
			CityLayoutPolicy policy,
			String nativeAssetRootSha256,
			String structurePolicyRootSha256,
			List<CityBuildingCandidate> candidates,
			long layoutSeed
	) {
		Objects.requireNonNull(capitals, "capital anchors");
		Objects.requireNonNull(policy, "city layout policy");
		requireSha256(nativeAssetRootSha256, "native asset root");
		requireSha256(structurePolicyRootSha256, "structure policy root");
		List<CityBuildingCandidate> candidateList = List.copyOf(Objects.requireNonNull(candidates, "city building candidates"));
		requireInventory(candidateList);

		List<CapitalCity> planned = new ArrayList<>(capitals.anchors().size());
		long started = System.nanoTime();
		for (CapitalAnchor anchor : capitals.anchors()) {
			planned.add(planCapital(capitals, policy, candidateList, anchor, layoutSeed));
		}
		LOGGER.info(
				"DTC capital layout planned capitals={} buildings={} ms={}",
				planned.size(),
				planned.stream().mapToInt(city -> city.buildings().size()).sum(),
				(System.nanoTime() - started) / 1_000_000L
		);
		return new CapitalSettlementLayout(12, capitals.worldSeed(), capitals.catalogRootSha256(),
				CapitalAnchorRoot.sha256(capitals), policy.rootSha256(), nativeAssetRootSha256,
				structurePolicyRootSha256, planned);
	}

	public CapitalSettlementLayout planAtFixedAnchorGrounds(
			CapitalLayout capitals,
			CityLayoutPolicy policy,
			String nativeAssetRootSha256,
			String structurePolicyRootSha256,
			List<CityBuildingCandidate> candidates,
			long layoutSeed
	) {
		return planAtFixedAnchorGrounds(capitals, policy, nativeAssetRootSha256, structurePolicyRootSha256, candidates,
				layoutSeed, Map.of());
	}

	/**
	 * Fixed-ground planning with an explicit primary shape for each covered biome
	 * role. Roles without a prescribed shape use the default selection.
	 */
	public CapitalSettlementLayout planAtFixedAnchorGrounds(
			CapitalLayout capitals,
			CityLayoutPolicy policy,
			String nativeAssetRootSha256,
			String structurePolicyRootSha256,
			List<CityBuildingCandidate> candidates,
			long layoutSeed,
			Map<DtcBiomeRole, CityShape> primaryShapesByBiomeRole
	) {
		Objects.requireNonNull(capitals, "capital anchors");
		Objects.requireNonNull(policy, "city layout policy");
		requireSha256(nativeAssetRootSha256, "native asset root");
		requireSha256(structurePolicyRootSha256, "structure policy root");
		List<CityBuildingCandidate> candidateList = List.copyOf(Objects.requireNonNull(candidates, "city building candidates"));
		requireInventory(candidateList);
		Map<DtcBiomeRole, CityShape> primaryShapes = Map.copyOf(Objects.requireNonNull(
				primaryShapesByBiomeRole, "prescribed capital shapes"));
		List<CapitalCity> planned = new ArrayList<>(capitals.anchors().size());
		for (CapitalAnchor anchor : capitals.anchors()) {
			CityShape primaryShape = primaryShapes.get(anchor.role());
			planned.add(primaryShape == null
					? planCapitalAtFixedAnchorGround(capitals, policy, candidateList, anchor, layoutSeed)
					: planCapitalAtFixedAnchorGround(capitals, policy, candidateList, anchor, layoutSeed, primaryShape));
		}
		return new CapitalSettlementLayout(15, capitals.worldSeed(), capitals.catalogRootSha256(),
				CapitalAnchorRoot.sha256(capitals), policy.rootSha256(), nativeAssetRootSha256,
				structurePolicyRootSha256, planned);
	}

	public CapitalSettlementLayout plan(
			CapitalLayout capitals,
			CityLayoutPolicy policy,
			String nativeAssetRootSha256,
			String structurePolicyRootSha256,
			List<CityBuildingCandidate> candidates,
			PotentialStructureConflictProbe conflictProbe,
			CapitalTerrainSampler terrainSampler
	) {
		Objects.requireNonNull(capitals, "capital anchors");
		return plan(capitals, policy, nativeAssetRootSha256, structurePolicyRootSha256, candidates,
				conflictProbe, terrainSampler, capitals.worldSeed());
	}

	public CapitalSettlementLayout plan(
			CapitalLayout capitals,
			CityLayoutPolicy policy,
			String nativeAssetRootSha256,
			String structurePolicyRootSha256,
			List<CityBuildingCandidate> candidates,
			PotentialStructureConflictProbe conflictProbe,
			CapitalTerrainSampler terrainSampler,
			long layoutSeed
	) {
		Objects.requireNonNull(capitals, "capital anchors");
		Objects.requireNonNull(policy, "city layout policy");
		requireSha256(nativeAssetRootSha256, "native asset root");
		requireSha256(structurePolicyRootSha256, "structure policy root");
		PotentialStructureConflictProbe probe = Objects.requireNonNull(
				conflictProbe, "potential structure conflict probe");
		CapitalTerrainSampler sampler = Objects.requireNonNull(terrainSampler, "capital terrain sampler");
		if (!structurePolicyRootSha256.equals(probe.structurePolicyRootSha256())) {
			throw new IllegalArgumentException("Structure conflict probe differs from the pinned policy root");
		}
		List<CityBuildingCandidate> candidateList = List.copyOf(
				Objects.requireNonNull(candidates, "city building candidates"));
		requireInventory(candidateList);

		boolean flatContractPlanning = sampler.supportsFlatCapitalBorderContractPlanning();
		List<CapitalCity> planned = new ArrayList<>(capitals.anchors().size());
		for (CapitalAnchor anchor : capitals.anchors()) {
			PlannedCapital capital = planConflictAwareCapital(capitals, policy, candidateList, anchor, probe, sampler, layoutSeed);
			CapitalCity city = withSiteGroundY(capital.city());
			if (flatContractPlanning) {
				if (!capital.gatewayCertified() || capital.borderMaxWidth().isEmpty()) {
					throw new IllegalArgumentException("Revision-16 capital lacks a certified gateway or exact border plan: "
							+ city.id());
				}
				city = attachBorderContract(city, capital.borderMaxWidth().orElseThrow(), capitals.worldSeed());
			}
			planned.add(city);
		}
		CapitalSettlementLayout certified = new CapitalSettlementLayout(flatContractPlanning ? REVISION
				: 15, capitals.worldSeed(), capitals.catalogRootSha256(), CapitalAnchorRoot.sha256(capitals),
				policy.rootSha256(), nativeAssetRootSha256, structurePolicyRootSha256, planned);
		return resolveDefiniteMineTransitionConflicts(certified, capitals, policy, candidateList,
				probe, sampler, layoutSeed);
	}

	/**
	 * Moves each capital with a definite projected mineshaft conflict to another
	 * bounded site, keeping its shape size, and re-checks the whole layout.
	 */
	private static CapitalSettlementLayout resolveDefiniteMineTransitionConflicts(
			CapitalSettlementLayout input,
			CapitalLayout layout,
			CityLayoutPolicy policy,
			List<CityBuildingCandidate> candidates,
			PotentialStructureConflictProbe probe,
			CapitalTerrainSampler sampler,
			long layoutSeed
	) {
		CapitalSettlementLayout current = input;
		for (int capitalIndex = 0; capitalIndex < current.capitals().size(); capitalIndex++) {
			CapitalCity city = current.capitals().get(capitalIndex);
			PotentialStructureConflictProbe.MineInterventionResult projected = definiteMineConflict(current, city, probe);
			if (projected.status() == PotentialStructureConflictProbe.MineInterventionStatus.NO_DEFINITE_CONFLICT) {
				continue;
			}

			CapitalAnchor anchor = layout.anchors().get(capitalIndex);
			CityChunk baseOffset = new CityChunk(
					Math.subtractExact(city.centerChunkX(), Math.floorDiv(anchor.position().getX(), 16)),
					Math.subtractExact(city.centerChunkZ(), Math.floorDiv(anchor.position().getZ(), 16))
			);
			PlanningIdentity identity = new PlanningIdentity(layout.worldSeed(), layoutSeed,
					layout.catalogRootSha256(), policy.rootSha256(), city.id());
			Map terrainCache = new HashMap<>();
			CapitalSettlementLayout rescued = null;
			int attemptCount = 0;
			for (CityChunk offset : mineConflictRescueOffsets(baseOffset, city.centerChunkX(), city.centerChunkZ(),
					projected.conflictChunk())) {
				attemptCount++;
				TerrainFinalist finalist = assessTerrainFinalist(city.shape(), anchor, policy, offset,
						Math.floorDiv(anchor.position().getX(), 16), Math.floorDiv(anchor.position().getZ(), 16),
						probe, sampler, terrainCache, BEST_OF_SITE_COUNT + attemptCount);
				if (finalist == null) {
					LOGGER.info("DTC flat capital {} mine-forecast rescue rejected offset={},{} attempt={} reason=terrain_or_structure",
							city.id(), offset.x(), offset.z(), attemptCount);
					continue;
				}
				// The rescue must keep the capital's shape size.
				if (finalist.shape().chunks().size() != city.shape().chunks().size()) {
					LOGGER.info("DTC flat capital {} mine-forecast rescue rejected offset={},{} attempt={} reason=shape_changed",
							city.id(), offset.x(), offset.z(), attemptCount);
					continue;
				}
				PlannedCapital replacement = assembleTerrainFinalist(candidates, anchor, identity, finalist,
						sampler, terrainCache, System.nanoTime(), attemptCount);
				if (replacement == null || !replacement.gatewayCertified()) {
					LOGGER.info("DTC flat capital {} mine-forecast rescue rejected offset={},{} attempt={} reason={}",
							city.id(), offset.x(), offset.z(), attemptCount,
							replacement == null ? "assembly" : "gateway_uncertified");
					continue;
				}

				CapitalCity shiftedCity = withSiteGroundY(replacement.city());
				if (current.plannerRevision() >= REVISION) {
					if (replacement.borderMaxWidth().isEmpty()) {
						LOGGER.info("DTC flat capital {} mine-forecast rescue rejected offset={},{} attempt={} reason=border_contract_absent",
								city.id(), offset.x(), offset.z(), attemptCount);
						continue;
					}
					shiftedCity = attachBorderContract(shiftedCity, replacement.borderMaxWidth().orElseThrow(), current.worldSeed());
				}
				List<CapitalCity> planned = new ArrayList<>(current.capitals());
				planned.set(capitalIndex, shiftedCity);
				CapitalSettlementLayout candidateLayout = new CapitalSettlementLayout(current.plannerRevision(),
						current.worldSeed(), current.catalogRootSha256(), current.capitalAnchorRootSha256(),
						current.cityPolicyRootSha256(), current.nativeAssetRootSha256(),
						current.structurePolicyRootSha256(), planned);
				try {
					new CapitalCityDecisionResolver(candidateLayout);
				} catch (IllegalArgumentException overlap) {
					LOGGER.info("DTC flat capital {} mine-forecast rescue rejected offset={},{} attempt={} reason=capital_overlap",
							city.id(), offset.x(), offset.z(), attemptCount);
					continue;
				}
				PotentialStructureConflictProbe.MineInterventionResult shiftedProjection =
						definiteMineConflict(candidateLayout, shiftedCity, probe);
				if (shiftedProjection.status() == PotentialStructureConflictProbe.MineInterventionStatus
						.NO_DEFINITE_CONFLICT) {
					LOGGER.info("DTC flat capital {} mine-conflict site rescue old_center={},{} new_center={},{} attempts={} initial_conflict={} shifted_mine_status={} mine_clearance={} gateway_certified=true",
							city.id(), city.centerChunkX(), city.centerChunkZ(), shiftedCity.centerChunkX(),
							shiftedCity.centerChunkZ(), attemptCount, projected.conflictChunk(),
							shiftedProjection.status(), mineForecastDisposition(shiftedProjection.status()));
					rescued = candidateLayout;
					break;
				}
				LOGGER.info("DTC flat capital {} mine-forecast rescue rejected offset={},{} attempt={} reason=mine_forecast_{} detail={}",
						city.id(), offset.x(), offset.z(), attemptCount,
						shiftedProjection.status(), shiftedProjection.reason());
			}
			if (rescued == null) {
				throw new IllegalArgumentException("No bounded flat site with a conclusive mine/write forecast result for "
						+ city.id() + " at " + city.centerChunkX() + "," + city.centerChunkZ()
						+ " mine_root=" + projected.conflictChunk() + " reason=" + projected.reason());
			}
			current = rescued;
		}
		return current;
	}

	private static PotentialStructureConflictProbe.MineInterventionResult definiteMineConflict(
			CapitalSettlementLayout layout,
			CapitalCity city,
			PotentialStructureConflictProbe probe
	) {
		return probe.definiteMineshaftConflict(plannedMineInterventions(layout, city), city.cityGroundY());
	}

	private record PlannedCapital(CapitalCity city, boolean gatewayCertified, OptionalInt borderMaxWidth) {
		private PlannedCapital(CapitalCity city) {
			this(city, false, OptionalInt.empty());
		}
	}

	private record TerrainFinalist(
			CityChunk offset,
			int centerX,
			int centerZ,
			int surfaceY,
			CityShape shape,
			PotentialStructureConflictProbe.Scan scan,
			CapitalTerrainFit.Assessment fit,
			FlatCapitalSiteAssessment.Assessment site,
			long[] outerScore,
			int outerProtected,
			int outerOcean,
			int ordinal
	) {
	}

	private enum CategoryPool {
		RESIDENTIAL,
		COMMERCIAL,
		INDUSTRIAL,
		LANDMARK;

		boolean accepts(String placementCategory) {
			return switch (this) {
				case RESIDENTIAL -> placementCategory.startsWith("RESIDENTIAL");
				case COMMERCIAL -> placementCategory.equals("COMMERCIAL")
						|| placementCategory.equals("MEDICAL");
				case INDUSTRIAL -> placementCategory.equals("INDUSTRIAL")
						|| placementCategory.equals("WAREHOUSE")
						|| placementCategory.equals("FARM");
				case LANDMARK -> placementCategory.equals("LANDMARK");
			};
		}
	}

	private record PlanningIdentity(
			long worldSeed,
			long layoutSeed,
			String catalogRootSha256,
			String policyRootSha256,
			String cityId
	) {
	}
}
