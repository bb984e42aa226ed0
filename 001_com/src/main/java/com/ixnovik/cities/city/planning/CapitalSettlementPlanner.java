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
import com.ixnovik.cities.capital.planning.CapitalTerrainSample;
import com.ixnovik.cities.city.model.CityLandUse;
import com.ixnovik.cities.city.model.CitySizeClass;
import com.ixnovik.cities.city.model.FlatCapitalBorderContract;
import com.ixnovik.cities.city.runtime.CapitalTerrainTransitionSelector;
import com.ixnovik.cities.city.surface.FlatCapitalHaloOwnership;
import com.ixnovik.cities.city.surface.FlatCapitalProceduralHalo;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Optional;
import java.util.Set;
import java.util.HashSet;
import com.ixnovik.cities.capital.planning.CapitalHydrology;
import com.ixnovik.cities.city.model.PrimaryTraderSite;
import com.ixnovik.cities.city.surface.CitySurfaceGeometry;
import java.util.LinkedHashSet;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import com.ixnovik.cities.city.model.CityBuildingPlacement;
import java.util.ArrayDeque;
import com.ixnovik.cities.city.model.CityBlockPoint;
import com.ixnovik.cities.city.model.TraderRoadConnection;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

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

/*
 * Plans where a capital city sits and what it writes. A base capital shape is built from the world
 * seed, layout seed, catalog root hash and city id. Center offsets around the anchor's chunk are
 * then searched, and shapes are carved and checked against a structure-conflict scan and terrain
 * samples before a city and its road exit are assembled. The conflict-aware path tries the survey
 * planners first when the terrain sampler supports them, then a terrain-fit pass bounded by new
 * samples, then a diagnostic fallback without terrain-fit checks, and throws with counts if
 * nothing assembles. Static helpers turn a planned city into mine-intervention chunks, map a
 * forecast status to a disposition token, and list rescue offsets to retry after a conflict.
 */

    /**
     * Pairs an assembled city with its road-exit selection; the planned(...) helpers read the
     * certified flag from the selection.
     */
    private record AssembledCapital(CapitalCity city,
            RoadExitSelection exitSelection) {}

    /**
     * Per-exit checks used during assembly; the fixed-anchor paths and planCapital pass
     * UNRESTRICTED, while the conflict-aware passes build one from the scan and terrain sampler
     * via exitPreflight(...).
     */
    private interface ExitPreflight {
        /** Accepts every road exit without structure or terrain checks. */
        ExitPreflight UNRESTRICTED = new ExitPreflight() {
            @Override
            public boolean structureClear(CapitalCity.RoadExit exit) {
                return true;
            }

            @Override
            public GatewayTerrainFailure terrainFailure(CapitalCity.RoadExit exit) {
                return GatewayTerrainFailure.NONE;
            }
        };

        /**
         * True when the exit passes the structure check.
         */
        boolean structureClear(CapitalCity.RoadExit exit);

        /**
         * Returns NONE when the exit's terrain passes, otherwise the kind of failure.
         */
        GatewayTerrainFailure terrainFailure(CapitalCity.RoadExit exit);
    }

    /**
     * Collects the chunks a planned city will write, keyed by world chunk in a LinkedHashMap so
     * that overlaps can be detected. Inner chunks give whole-chunk interventions and exterior
     * chunks give row-mask interventions. If an exterior chunk is already claimed, by the inner
     * pass or by an earlier exterior entry, the method throws rather than merging masks.
     */
    static Set<PotentialStructureConflictProbe.InterventionChunk> plannedMineInterventions(
            CapitalSettlementLayout layout, CapitalCity city) {
        CapitalCityDecisionResolver decisions = new CapitalCityDecisionResolver(layout);
        Map<PotentialStructureConflictProbe.Chunk,
                PotentialStructureConflictProbe.InterventionChunk> writes =
                new LinkedHashMap<>();
        // Sorting fixes the insertion order no matter how the shape stores its chunks.
        for (CityChunk localChunk : city.shape().chunks().stream().sorted().toList()) {
            // Only chunks with EMPTY land use can get a terrain transition; built-on chunks never
            // become interventions here.
            if (city.landUse(localChunk) != CityLandUse.EMPTY) {
                continue;
            }
            // Local chunk offsets become world chunk coordinates before the transition lookup and
            // before keying the map.
            int worldChunkX = city.absoluteChunkX(localChunk);
            int worldChunkZ = city.absoluteChunkZ(localChunk);
            if (CapitalTerrainTransitionSelector.select(layout, decisions,
                    worldChunkX, worldChunkZ).isPresent()) {
                PotentialStructureConflictProbe.Chunk chunk =
                        new PotentialStructureConflictProbe.Chunk(worldChunkX, worldChunkZ);
                writes.put(chunk,
                        PotentialStructureConflictProbe.InterventionChunk.full(chunk));
            }
        }
        /* Revision 16 and later take the exterior rows from the border contract;
           earlier revisions use the procedural halo columns. */
        if (layout.plannerRevision() >= 16) {
            // A revision-16+ city without a border contract throws NoSuchElementException here;
            // requireExactCity then checks that the contract matches this city.
            FlatCapitalBorderContract contract = city.borderContract().orElseThrow();
            contract.requireExactCity(city);
            for (FlatCapitalBorderContract.ChunkRows rows
                    : contract.exteriorChunks()) {
                PotentialStructureConflictProbe.Chunk chunk =
                        new PotentialStructureConflictProbe.Chunk(
                                rows.chunkX(), rows.chunkZ());
                // For example, if inner chunk (5,7) was already marked full and the contract also
                // lists (5,7), putIfAbsent returns the existing entry and the method throws naming
                // "5,7".
                if (writes.putIfAbsent(chunk,
                        new PotentialStructureConflictProbe.InterventionChunk(
                                chunk, rows.rowMasks())) != null) {
                    throw new IllegalArgumentException(
                            "Inner/exterior intervention ownership overlaps at "
                                    + chunk.x() + "," + chunk.z());
                }
            }
        } else {
            // Older revisions recompute the exterior columns from the layout and city id with the
            // value 32 instead of reading a stored contract.
            for (FlatCapitalHaloOwnership.ChunkColumns ownership
                    : FlatCapitalHaloOwnership.proceduralExteriorColumns(
                    layout, city.id(), 32)) {
                PotentialStructureConflictProbe.Chunk chunk =
                        new PotentialStructureConflictProbe.Chunk(
                                ownership.chunkX(), ownership.chunkZ());
                if (writes.putIfAbsent(chunk,
                        new PotentialStructureConflictProbe.InterventionChunk(
                                chunk, ownership.rowMasks())) != null) {
                    throw new IllegalArgumentException(
                            "Inner/exterior intervention ownership overlaps at "
                                    + chunk.x() + "," + chunk.z());
                }
            }
        }
        // The map keys already removed duplicates, so the copy holds one intervention per chunk.
        return Set.copyOf(writes.values());
    }

    /**
     * Maps each status to a fixed token, and a null status throws NullPointerException with the
     * message "mine forecast status". The switch expression has no default, so every enum constant
     * must have a case for it to compile.
     */
    static String mineForecastDisposition(
            PotentialStructureConflictProbe.MineInterventionStatus status) {
        return switch (Objects.requireNonNull(status, "mine forecast status")) {
            case DEFINITE_CONFLICT -> "definite_conflict";
            case NO_DEFINITE_CONFLICT -> "no_definite_forecast_conflict_writer_guard_required";
            case UNKNOWN -> "unknown_plan_rejected_writer_guard_still_required";
        };
    }

    /**
     * Lists up to four alternative site offsets near strongestOffset, stepping in multiples of 8
     * chunks along the axes. Each candidate must stay inside a square bound that is at least 64
     * and never smaller than the original offset's larger coordinate, so the original itself is
     * always in bound.
     */
    static List<CityChunk> mineConflictRescueOffsets(CityChunk strongestOffset,
            int centerChunkX, int centerChunkZ,
            Optional<PotentialStructureConflictProbe.Chunk> witness) {
        Objects.requireNonNull(strongestOffset, "original site offset");
        Objects.requireNonNull(witness, "mine conflict witness");

        final List<CityChunk> rescue = new ArrayList<>(4);
        // For example, an original offset (70,-3) gives a bound of 70, and (10,5) gives 64.
        final int maxOffset = Math.max(
                64,
                Math.max(Math.abs(strongestOffset.x()), Math.abs(strongestOffset.z())));
        final PotentialStructureConflictProbe.Chunk sanitized = witness.orElse(null);
        // A mutable copy, because the witness branch sorts it in place.
        final List<CityChunk> cardinalDirections = new ArrayList<>(List.of(
                new CityChunk(-1, 0),
                new CityChunk(0, -1),
                new CityChunk(0, 1),
                new CityChunk(1, 0)));
        // For example, original (60,0) with bound 64 gives (52,0), (60,-8) and (60,8); (68,0)
        // exceeds the bound and is dropped, so three offsets come back.
        if (sanitized == null) {
            /*
             * Without a witness, step eight chunks once in each cardinal
             * direction, in the fixed order above.
             */
            for (final CityChunk direction : cardinalDirections) {
                // addExact and multiplyExact throw ArithmeticException on int overflow instead of
                // wrapping into a far-off candidate.
                final CityChunk candidate = new CityChunk(
                        Math.addExact(
                                strongestOffset.x(),
                                Math.multiplyExact(direction.x(), 8)),
                        Math.addExact(
                                strongestOffset.z(),
                                Math.multiplyExact(direction.z(), 8)));
                if (Math.abs(candidate.x()) <= maxOffset && Math.abs(candidate.z()) <= maxOffset) {
                    rescue.add(candidate);
                }
            }
            return List.copyOf(rescue);
        }

        /*
         * Order the cardinal directions by their projection onto the
         * center-to-witness vector, so directions pointing away from the
         * conflict come first; ties break on x, then z.
         */
        cardinalDirections.sort(Comparator
                .comparingLong((final CityChunk direction) ->
                        (long) direction.x()
                                * ((long) sanitized.x() - centerChunkX)
                                + (long) direction.z()
                                * ((long) sanitized.z() - centerChunkZ))
                .thenComparingInt(CityChunk::x)
                .thenComparingInt(CityChunk::z));
        // The projection is computed in long, so the subtraction and product cannot overflow. For
        // example, with center (0,0) and witness (10,3), the projections are -10 for (-1,0), -3
        // for (0,-1), 3 for (0,1) and 10 for (1,0), which gives that order.
        for (final CityChunk direction : cardinalDirections) {
            // Distances 8, 16, 24 and 32 are tried in one direction before moving to the next.
            // When all four are in bound, the first direction alone fills the list: original (0,0)
            // with the witness east gives (-8,0), (-16,0), (-24,0) and (-32,0).
            for (int step = 1; step <= 4; step++) {
                final int distance = 8 * step;
                final CityChunk candidate = new CityChunk(
                        Math.addExact(
                                strongestOffset.x(),
                                Math.multiplyExact(direction.x(), distance)),
                        Math.addExact(
                                strongestOffset.z(),
                                Math.multiplyExact(direction.z(), distance)));
                if (Math.abs(candidate.x()) <= maxOffset
                        && Math.abs(candidate.z()) <= maxOffset) {
                    rescue.add(candidate);
                    // Stops at four candidates, so later directions contribute only when earlier
                    // steps fall outside the bound.
                    if (rescue.size() == 4) {
                        return List.copyOf(rescue);
                    }
                }
            }
        }
        return List.copyOf(rescue);
    }

    /**
     * Rebuilds the city with ground Y one below surface Y and copies the other listed fields;
     * subtractExact throws if surface Y is Integer.MIN_VALUE.
     */
    private static CapitalCity withSiteGroundY(CapitalCity city) {
        return new CapitalCity(city.id(), city.biomeRole(), city.centerChunkX(),
                city.centerChunkZ(), city.surfaceY(),
                Math.subtractExact(city.surfaceY(), 1), city.shape(), city.streets(),
                city.footpaths(), city.parking(), city.plazas(),
                city.parks(), city.buildings(), city.primaryTrader(), city.roadExit());
    }

    /**
     * Builds a procedural halo at ground Y + 1, captures a border contract from the halo's
     * row-mask and blend-width functions, and then checks the captured contract against those same
     * functions before attaching it. A mismatch throws instead of attaching the contract.
     */
    private static CapitalCity attachBorderContract(CapitalCity city, int maxWidthBlocks,
            long borderSeed) {
        FlatCapitalProceduralHalo halo = new FlatCapitalProceduralHalo(city.shape(),
                city.centerChunkX(), city.centerChunkZ(), maxWidthBlocks,
                Math.addExact(city.cityGroundY(), 1), borderSeed, city.id());
        FlatCapitalBorderContract contract = FlatCapitalBorderContract.captureProcedural(
                city, maxWidthBlocks, halo::haloRowMasks, halo::localBlendWidthAt);
        contract.requireExactProceduralField(halo::haloRowMasks,
                halo::localBlendWidthAt);
        return city.withBorderContract(contract);
    }

    /**
     * Plans a capital at the anchor's chunk with no structure or terrain checks. floorDiv rounds
     * toward negative infinity, so block x = -1 maps to chunk -1 and x = -17 to chunk -2, where
     * plain division would give 0 and -1. The anchor's Y is passed as the surface.
     */
    private CapitalCity planCapital(CapitalLayout layout, CityLayoutPolicy policy,
            List<CityBuildingCandidate> buildings, CapitalAnchor anchor,
            long layoutSeed) {
        String cityId = anchor.id().toString();
        CityShape shape = shapePlanner.planCapital(layout.worldSeed(), layoutSeed,
                layout.catalogRootSha256(), cityId, policy);
        return assembleCapitalFromStreetPortfolio(buildings, anchor,
                new PlanningIdentity(layout.worldSeed(), layoutSeed,
                        layout.catalogRootSha256(), policy.rootSha256(), cityId),
                shape,
                Math.floorDiv(anchor.position().getX(), 16),
                Math.floorDiv(anchor.position().getZ(), 16),
                anchor.position().getY(), ExitPreflight.UNRESTRICTED);
    }

    /**
     * Plans the base shape and delegates to the overload that takes a prescribed shape.
     */
    private CapitalCity planCapitalAtFixedAnchorGround(CapitalLayout layout,
            CityLayoutPolicy policy, List<CityBuildingCandidate> buildings,
            CapitalAnchor anchor, long layoutSeed) {
        String cityId = anchor.id().toString();
        CityShape shape = shapePlanner.planCapital(layout.worldSeed(), layoutSeed,
                layout.catalogRootSha256(), cityId, policy);
        return planCapitalAtFixedAnchorGround(layout, policy, buildings, anchor,
                layoutSeed, shape);
    }

    /**
     * Requires a CAPITAL-sized shape and assembles at the anchor's chunk with surface Y equal to
     * the anchor's Y and ground Y one below it.
     */
    private CapitalCity planCapitalAtFixedAnchorGround(CapitalLayout layout,
            CityLayoutPolicy policy, List<CityBuildingCandidate> buildings,
            CapitalAnchor anchor, long layoutSeed, CityShape prescribedShape) {
        String cityId = anchor.id().toString();
        PlanningIdentity identity = new PlanningIdentity(layout.worldSeed(),
                layoutSeed, layout.catalogRootSha256(), policy.rootSha256(), cityId);
        CityShape shape = Objects.requireNonNull(prescribedShape,
                "prescribed capital shape");
        if (shape.sizeClass() != CitySizeClass.CAPITAL) {
            throw new IllegalArgumentException("Prescribed fixed-anchor shape is not a capital");
        }
        int anchorGroundY = anchor.position().getY();
        return assembleCapitalFromStreetPortfolio(buildings, anchor, identity,
                shape, Math.floorDiv(anchor.position().getX(), 16),
                Math.floorDiv(anchor.position().getZ(), 16),
                anchorGroundY, Math.subtractExact(anchorGroundY, 1),
                ExitPreflight.UNRESTRICTED);
    }

    /**
     * The certified flag comes from the exit selection, and no border width is recorded.
     */
    private static PlannedCapital planned(AssembledCapital capital) {
        return new PlannedCapital(capital.city(),
                capital.exitSelection().certified(), OptionalInt.empty());
    }

    /**
     * Same as above, but it records the border width the survey used.
     */
    private static PlannedCapital planned(AssembledCapital capital, int borderMaxWidth) {
        return new PlannedCapital(capital.city(),
                capital.exitSelection().certified(), OptionalInt.of(borderMaxWidth));
    }

    /**
     * Tries the survey planners, then a terrain-fit search over ranked offsets, then a diagnostic
     * fallback, and returns the first city that assembles. Every pass shares one terrain cache and
     * one structure scan, and the method throws with counts when all passes fail.
     */
    private PlannedCapital planConflictAwareCapital(CapitalLayout layout,
            CityLayoutPolicy policy, List<CityBuildingCandidate> buildings,
            CapitalAnchor anchor, PotentialStructureConflictProbe sanitizedStructureProbe,
            CapitalTerrainSampler terrainSampler, long layoutSeed) {
        String cityId = anchor.id().toString();
        PlanningIdentity identity = new PlanningIdentity(layout.worldSeed(),
                layoutSeed, layout.catalogRootSha256(), policy.rootSha256(), cityId);
        CityShape shape = shapePlanner.planCapital(layout.worldSeed(), layoutSeed,
                layout.catalogRootSha256(), cityId, policy);
        // The first portfolio shape feeds the survey planners and the diagnostic offsets; the
        // terrain-fit pass tries at most the first two.
        List<CityShape> portfolio = capitalShapePortfolio(shape, policy);
        int defaultCenterChunkX = Math.floorDiv(anchor.position().getX(), 16);
        int defaultCenterChunkZ = Math.floorDiv(anchor.position().getZ(), 16);
        // Shared by every pass in this call; its size also serves as the sample counter, because
        // each newly sampled chunk adds one entry.
        Map<CityChunk, CapitalTerrainSample> terrainCache = new HashMap<>();
        // Layout revision 5 and later require gateway certification from the survey planners.
        final boolean gatewayCertificationRequired =
                layout.plannerRevision() >= 5;
        // Exact revision-16 mode depends on the sampler's capability, not on the layout's planner
        // revision.
        final boolean exactRevision16Placement =
                terrainSampler.supportsFlatCapitalBorderContractPlanning();

        // Samplers with a site survey use the survey planners instead of the search below.
        PlannedCapital surveyedCandidate = terrainSampler.supportsExtendedSiteSurvey()
                ? planBestOfTerrainCapital(buildings, anchor,
                        identity, policy, portfolio.getFirst(), defaultCenterChunkX,
                        defaultCenterChunkZ, sanitizedStructureProbe, terrainSampler,
                        terrainCache, gatewayCertificationRequired)
                : terrainSampler.supportsClimateSiteSurvey()
                ? planClimateFilteredCapital(buildings, anchor,
                        identity, policy, portfolio.getFirst(), defaultCenterChunkX,
                        defaultCenterChunkZ, sanitizedStructureProbe, terrainSampler,
                        terrainCache, gatewayCertificationRequired)
                : null;
        // In exact mode a survey result must be both gateway-certified and carry a border width;
        // otherwise it throws rather than falling through to the search.
        if (surveyedCandidate != null) {
            if (exactRevision16Placement
                    && (!surveyedCandidate.gatewayCertified()
                    || surveyedCandidate.borderMaxWidth().isEmpty())) {
                throw new IllegalArgumentException(
                        "No fully certified revision-16 site for " + cityId
                                + " (gateway/border contract incomplete)");
            }
            return surveyedCandidate;
        }
        // Exact mode never reaches the uncertified search below, because those passes cannot
        // produce a border width.
        if (exactRevision16Placement) {
            throw new IllegalArgumentException(
                    "No dry, protected-content-free revision-16 flat-capital site "
                            + "within the existing bounded portfolio for " + cityId);
        }

        // The scan rectangle is derived from the default center and the whole portfolio, so every
        // center and shape tried below is checked against the same scan.
        PotentialStructureConflictProbe.Scan scan = requireExactScan(
                sanitizedStructureProbe, searchRectangle(defaultCenterChunkX,
                        defaultCenterChunkZ, portfolio));
        // Offsets come back ranked by terrain preference; samples taken while ranking go into the
        // shared cache.
        List<CityChunk> offsets = terrainPreferredCenterOffsets(identity,
                shape, anchor, defaultCenterChunkX,
                defaultCenterChunkZ, scan, terrainSampler, terrainCache);

        // These counters feed the final exception message and count only the diagnostic pass; the
        // fit* counters below feed the log lines.
        int candidateCount = 0;
        int blockedCount = 0;
        int unsuitableTerrainCount = 0;
        int unusableShapeCount = 0;
        int assemblyFailureCount = 0;
        long fitStartedAtNanos = System.nanoTime();
        int fitSampledStart = terrainCache.size();
        int fitCenters = 0;
        int fitAttempts = 0;
        int fitRejected = 0;
        int fitAssemblyFailures = 0;
        int fitBlocked = 0;
        int fitWrongRole = 0;
        int fitWetCenters = 0;
        int fitUnusable = 0;
        int fitWetWitnesses = 0;
        int fitWorstDelta = 0;
        Map<CapitalTerrainFit.Failure, Integer> fitRejectionReasons =
                new EnumMap<>(CapitalTerrainFit.Failure.class);
        boolean fitBudgetReached = false;

        // Terrain-fit pass: stops once it has sampled 256 new terrain chunks.
        for (CityChunk offset : terrainFitCenterOffsets(offsets, shape,
                defaultCenterChunkX, defaultCenterChunkZ, anchor.role(),
                scan, terrainSampler, terrainCache)) {
            // Only samples added after ranking count toward the budget: if the cache held 40
            // entries at the start, the pass stops once it reaches 296.
            if (terrainCache.size() - fitSampledStart >= 256) {
                fitBudgetReached = true;
                break;
            }
            fitCenters++;
            int centerChunkX = Math.addExact(defaultCenterChunkX, offset.x());
            int centerChunkZ = Math.addExact(defaultCenterChunkZ, offset.z());
            // A blocked center is skipped before sampling, so it costs none of the budget.
            if (scan.blocks(centerChunkX, centerChunkZ)) {
                fitBlocked++;
                continue;
            }
            CapitalTerrainSample siteSample = sampleTerrain(terrainSampler, terrainCache,
                    new CityChunk(centerChunkX, centerChunkZ));
            // A center whose role does not match is rejected, but a wet center is only counted
            // here; CapitalTerrainFit.assess decides whether wetness rejects the site.
            if (!siteSample.matches(anchor.role())) {
                fitWrongRole++;
                continue;
            }
            if (!siteSample.isDryLand()) {
                fitWetCenters++;
            }

            // At most the first two portfolio shapes are tried at each center.
            for (int shapeIndex = 0; shapeIndex < Math.min(2, portfolio.size());
                 shapeIndex++) {
                // Checked again for each shape, because assess can add samples to the cache.
                if (terrainCache.size() - fitSampledStart >= 256) {
                    fitBudgetReached = true;
                    break;
                }
                // The shape is carved against the scan at this center; an empty result counts as
                // unusable and the next shape is tried.
                Optional<CityShape> carved = carveShape(portfolio.get(shapeIndex),
                        centerChunkX, centerChunkZ, scan, policy);
                if (carved.isEmpty()) {
                    fitUnusable++;
                    continue;
                }
                CityShape fittedShape = carved.orElseThrow();

                fitAttempts++;
                CapitalTerrainFit.Assessment assessment =
                        CapitalTerrainFit.assess(fittedShape, centerChunkX,
                                centerChunkZ, anchor.role(), terrainSampler, terrainCache);
                // Kept as maxima across all assessed attempts, including rejected ones, for the
                // logs.
                fitWetWitnesses = Math.max(fitWetWitnesses, assessment.wetCount());
                fitWorstDelta = Math.max(fitWorstDelta, assessment.worstDelta());
                if (!assessment.acceptable()) {
                    // The EnumMap tallies each rejection by its failure kind.
                    fitRejectionReasons.merge(assessment.failure(), 1, Integer::sum);
                    fitRejected++;
                    continue;
                }
                // Assembly uses the center sample's surface Y, with ground one below it, for both
                // the city and the exit preflight.
                try {
                    CapitalCity city = assembleCapitalFromStreetPortfolio(
                            buildings, anchor, identity, fittedShape,
                            centerChunkX, centerChunkZ, siteSample.surfaceY(),
                            Math.subtractExact(siteSample.surfaceY(), 1),
                            exitPreflight(scan, terrainSampler, centerChunkX,
                                    centerChunkZ, anchor.role(),
                                    Math.subtractExact(siteSample.surfaceY(), 1)));
                    // drift_blocks is the offset length in blocks: offset (3,4) has length 5
                    // chunks, which logs as 80. terrain_boundary_certified is always logged as
                    // false on this path.
                    LOGGER.info("DTC best-effort flat capital {} envelope={}x{} "
                                    + "lots={} attempts={} rejected={} samples={} "
                                    + "fit_ms={} center_chunk={},{} anchor_chunk={},{} "
                                    + "drift_blocks={} terrain_boundary_certified={} "
                                    + "wet_witnesses={} worst_delta={}", cityId,
                            fittedShape.widthChunks(), fittedShape.depthChunks(),
                            city.buildings().size(), fitAttempts, fitRejected,
                            terrainCache.size(),
                            (System.nanoTime() - fitStartedAtNanos) / 1_000_000L,
                            centerChunkX, centerChunkZ, defaultCenterChunkX,
                            defaultCenterChunkZ,
                            Math.round(16.0D * Math.hypot(offset.x(), offset.z())),
                            false, assessment.wetCount(), assessment.worstDelta());
                    // Returned uncertified with no border width.
                    return new PlannedCapital(city);
                } catch (IllegalArgumentException ignored) {
                    fitAssemblyFailures++;
                }
            }
            // Passes the budget stop from the shape loop out to the center loop.
            if (fitBudgetReached) {
                break;
            }
        }

        // Diagnostic fallback: the first portfolio shape, then the remaining ones, without terrain-fit checks.
        IllegalArgumentException lastFailure = null;
        // Only the most recent assembly failure is kept, and it becomes the cause of the final
        // exception.
        int fallbackShapeEvaluations = 0;
        int fallbackUnusableShapes = 0;
        int fallbackAssemblyFailures = 0;
        // Offsets for the diagnostic pass are derived from the first portfolio shape and the
        // policy.
        for (CityChunk offset : diagnosticCenterOffsets(offsets,
                portfolio.getFirst(), defaultCenterChunkX, defaultCenterChunkZ,
                anchor.role(), scan, policy, terrainSampler, terrainCache)) {
            candidateCount++;
            int centerChunkX = Math.addExact(defaultCenterChunkX, offset.x());
            int centerChunkZ = Math.addExact(defaultCenterChunkZ, offset.z());
            if (scan.blocks(centerChunkX, centerChunkZ)) {
                blockedCount++;
                continue;
            }
            CapitalTerrainSample diagnosticSite = sampleTerrain(terrainSampler,
                    terrainCache, new CityChunk(centerChunkX, centerChunkZ));
            if (!diagnosticSite.matches(anchor.role())) {
                unsuitableTerrainCount++;
                continue;
            }
            // Every shape is tried here. Failures of shape 0 go to the primary counters and
            // failures of later shapes go to the fallback counters.
            for (int shapeIndex = 0; shapeIndex < portfolio.size(); shapeIndex++) {
                CityShape diagnosticShape = portfolio.get(shapeIndex);
                if (shapeIndex > 0) fallbackShapeEvaluations++;
                Optional<CityShape> carved = carveShape(diagnosticShape,
                        centerChunkX, centerChunkZ, scan, policy);
                if (carved.isEmpty()) {
                    if (shapeIndex == 0) {
                        unusableShapeCount++;
                    } else {
                        fallbackUnusableShapes++;
                    }
                    continue;
                }
                try {
                    CityShape carvedShape = carved.orElseThrow();
                    CapitalCity city = assembleCapitalFromStreetPortfolio(
                            buildings, anchor, identity, carvedShape,
                            centerChunkX, centerChunkZ,
                            diagnosticSite.surfaceY(),
                            Math.subtractExact(diagnosticSite.surfaceY(), 1),
                            exitPreflight(scan, terrainSampler, centerChunkX,
                                    centerChunkZ, anchor.role(),
                                    Math.subtractExact(diagnosticSite.surfaceY(), 1)));
                    // Logged as a warning with the terrain-fit statistics, because this city skips
                    // the terrain-fit checks.
                    LOGGER.warn("DTC diagnostic capital fallback {} envelope={}x{} lots={} "
                                    + "fit_attempts={} fit_rejected={} fit_assembly_failures={} "
                                    + "fit_centers={} blocked_centers={} wrong_role_centers={} "
                                    + "wet_centers={} unusable_shapes={} fit_wet_witnesses={} "
                                    + "fit_worst_delta={} boundary_failures={} "
                                    + "sample_budget_reached={} terrain_samples={} fit_ms={}; "
                                    + "terrain boundary is NOT certified", cityId,
                            carvedShape.widthChunks(), carvedShape.depthChunks(),
                            city.buildings().size(), fitAttempts, fitRejected,
                            fitAssemblyFailures, fitCenters, fitBlocked, fitWrongRole,
                            fitWetCenters, fitUnusable, fitWetWitnesses, fitWorstDelta,
                            fitRejectionReasons, fitBudgetReached, terrainCache.size(),
                            (System.nanoTime() - fitStartedAtNanos) / 1_000_000L);
                    return new PlannedCapital(city);
                } catch (IllegalArgumentException exception) {
                    if (shapeIndex == 0) {
                        assemblyFailureCount++;
                    } else {
                        fallbackAssemblyFailures++;
                    }
                    lastFailure = exception;
                }
            }
        }

        // fallback_shapes is the portfolio size minus one, so three shapes report 2.
        throw new IllegalArgumentException("No finite conflict-free matching physical center for "
                        + cityId + " [candidates=" + candidateCount + ", blocked_centers="
                        + blockedCount + ", unsuitable_terrain=" + unsuitableTerrainCount
                        + ", unusable_shapes=" + unusableShapeCount
                        + ", assembly_failures=" + assemblyFailureCount
                        + ", fallback_shapes=" + (portfolio.size() - 1)
                        + ", fallback_shape_evaluations=" + fallbackShapeEvaluations
                        + ", fallback_unusable_shapes=" + fallbackUnusableShapes
                        + ", fallback_assembly_failures=" + fallbackAssemblyFailures + "]",
                lastFailure);
    }

/*
 * Chooses where a capital city is centred near an anchor origin and builds its plan. Candidate
 * offsets come from bestOfSiteOffsets and are ranked by cheap coarse terrain scores, with climate
 * hints also used in the climate-filtered path. Only two or three of them get the detailed
 * assessTerrainFinalist pass. Strong finalists are assembled at once, the rest are sorted with a
 * mode-specific comparator and assembled in order, and the first plan with a certified gateway is
 * returned. Otherwise the first uncertified plan goes to rescueCertifiedGateway; if that also
 * fails, the plan is logged and returned. Every terrain lookup passes the caller's terrainCache
 * map to sampleTerrain and terrainScore.
 */
    /**
     * Offset with its climate rank from climateHintRank; ordinal is its position in the
     * bestOfSiteOffsets list, used as the last tie-breaker.
     */
    private record ClimateSite(CityChunk offset, int hintRank, int ordinal) {}
    /**
     * Because record equality compares the score array by reference, list removal of a candidate
     * finds only that exact instance.
     */
    private record TerrainCandidate(CityChunk offset, long[] score, int ordinal) {}

    /**
     * Returns the first gateway-certified plan, else a rescued or uncertified plan, or null when
     * no finalist could be assembled.
     */
    private PlannedCapital planClimateFilteredCapital(List<CityBuildingCandidate> buildingCandidates, CapitalAnchor anchor,
            PlanningIdentity identity, CityLayoutPolicy layoutPolicy, CityShape stenciledShape, int originX, int originZ,
            PotentialStructureConflictProbe compatibility, CapitalTerrainSampler terrainSampler,
            Map<CityChunk, CapitalTerrainSample> terrainCache, boolean constructionCompatibilityMode) {
        long mapPlanningStartedAtNanos = System.nanoTime();
        List<CityChunk> offsets = bestOfSiteOffsets();
        // Climate ranks are computed for every offset up front so the selection loops below can
        // prefer target-biome sites before any terrain sampling.
        List<ClimateSite> orderedSites = new ArrayList<>(29);
        int order = 0;
        for (CityChunk offset : offsets) {
            int centerX = Math.addExact(originX, offset.x());
            int centerZ = Math.addExact(originZ, offset.z());
            CapitalTerrainSampler.BiomeHint hint = terrainSampler.biomeHint(anchor.role(),
                    centerBlock(centerX), centerBlock(centerZ), CapitalTerrainSampler.SampleDomain.CITY_STENCIL);
            orderedSites.add(new ClimateSite(offset, climateHintRank(hint), order++));
        }
        // Sort order: best climate rank, then nearest by Manhattan distance from the anchor, then
        // original list position, so ties resolve deterministically.
        orderedSites.sort(Comparator.comparingInt(ClimateSite::hintRank)
                .thenComparingInt(site -> Math.abs(site.offset().x()) + Math.abs(site.offset().z()))
                .thenComparingInt(ClimateSite::ordinal));
        List<CityChunk> considered = new ArrayList<>(13);
        // The anchor offset is always considered, whatever its climate.
        considered.add(new CityChunk(0, 0));
        // Picks at most one site per cardinal direction per ring. A site qualifies when its
        // forward distance lies in [distance-8, distance] and its sideways drift is at most 32.
        // Example for distance 32, direction +x: offset (28,-16) has forward 28 and tangent 16,
        // giving remote 32-28+16=20, while (32,0) has remote 0.
        for (int distance : new int[]{32, 64}) {
            for (int[] direction : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                ClimateSite selected = null;
                int selectedRemote = Integer.MAX_VALUE;
                for (ClimateSite candidate : orderedSites) {
                    CityChunk offset = candidate.offset();
                    // Skipping offsets already chosen keeps a site from filling two directions.
                    if (considered.contains(offset)) continue;
                    int forward = direction[0] * offset.x() + direction[1] * offset.z();
                    int tangent = direction[0] != 0 ? Math.abs(offset.z()) : Math.abs(offset.x());
                    if (forward < distance - 8 || forward > distance || tangent > 32) continue;
                    int remote = distance - forward + tangent;
                    // Climate rank beats nearness: a rank-0 site with remote 20 wins over a rank-2
                    // site with remote 0. On equal rank and remote, the earlier site in
                    // orderedSites is kept.
                    if (selected == null || candidate.hintRank() < selected.hintRank()
                            || candidate.hintRank() == selected.hintRank() && remote < selectedRemote) {
                        selected = candidate;
                        selectedRemote = remote;
                    }
                }
                if (selected != null) considered.add(selected.offset());
            }
        }
        // For each diagonal quadrant, chooses between the (±8,±8) and (±16,±16) offsets. The
        // cardinal windows never accept these, because their forward distance is at most 16. That
        // caps the list at 13 entries.
        for (int zSign : new int[]{-1, 1}) for (int xSign : new int[]{-1, 1}) {
            int selectedX = xSign * 8;
            int selectedZ = zSign * 8;
            ClimateSite diagonal = orderedSites.stream()
                    .filter(entry -> entry.offset().x() == selectedX && entry.offset().z() == selectedZ
                            || entry.offset().x() == xSign * 16 && entry.offset().z() == zSign * 16)
                    .min(Comparator.comparingInt(ClimateSite::hintRank)
                            .thenComparingInt(site -> -Math.abs(site.offset().x()))).orElseThrow();
            considered.add(diagonal.offset());
        }
        List<TerrainCandidate> scoredCandidates = new ArrayList<>(considered.size());
        List<CityChunk> coarseStencil = coarseTerrainSurvey(stenciledShape);
        for (CityChunk offset : considered) {
            int centerX = Math.addExact(originX, offset.x());
            int centerZ = Math.addExact(originZ, offset.z());
            // Sites whose centre sample does not match the anchor's biome role are dropped before
            // scoring, including the anchor itself.
            if (!sampleTerrain(terrainSampler, terrainCache,
                    new CityChunk(centerX, centerZ)).matches(anchor.role())) continue;
            scoredCandidates.add(new TerrainCandidate(offset, terrainScore(centerX, centerZ,
                    coarseStencil, terrainSampler, terrainCache), offsets.indexOf(offset)));
        }
        scoredCandidates.sort(CapitalSettlementPlanner::compareTerrainCandidates);
        // An anchor site that meets the mode's anchor threshold jumps to the front, so it is among
        // the two sites given full assessment.
        scoredCandidates.stream()
                .filter(candidate -> candidate.offset().equals(new CityChunk(0, 0)))
                .filter(candidate -> constructionCompatibilityMode
                        ? viableV5AnchorScore(candidate.score()) : adequateAnchorScore(candidate.score()))
                .findFirst()
                .ifPresent(anchorCandidate -> {
                    scoredCandidates.remove(anchorCandidate);
                    scoredCandidates.addFirst(anchorCandidate);
                });
        List<TerrainFinalist> finalists = new ArrayList<>(2);
        PlannedCapital bestUnpublishable = null;
        Map<CityChunk, TerrainFinalist> finalistAssessments = new LinkedHashMap<>();
        Set<CityChunk> assessedOffsets = new HashSet<>();
        int assessedSites = 0;
        for (TerrainCandidate scored : scoredCandidates) {
            // Only the first two ranked sites are assessed; a null assessment still uses up one of
            // the two slots.
            if (assessedSites == 2) break;
            assessedSites++;
            assessedOffsets.add(scored.offset());
            TerrainFinalist finalist = assessTerrainFinalist(stenciledShape, anchor, layoutPolicy,
                    scored.offset(), originX, originZ, compatibility, terrainSampler, terrainCache, scored.ordinal());
            if (finalist == null) { continue; }
            // putIfAbsent keeps the first assessment recorded for each offset; this map is later
            // handed to the gateway rescue.
            finalistAssessments.putIfAbsent(finalist.offset(), finalist);
            // In construction mode, a suitable anchor site is assembled right away instead of
            // joining the sorted finalists. Suitability there uses the looser edge-based test.
            if (constructionCompatibilityMode && scored.offset().equals(new CityChunk(0, 0))
                    && suitableNearAnchorFinalist(finalist, stenciledShape, true)) {
                PlannedCapital assembled = assembleTerrainFinalist(buildingCandidates, anchor, identity,
                        finalist, terrainSampler, terrainCache, mapPlanningStartedAtNanos, assessedSites);
                if (assembled != null) {
                    // The first uncertified plan is kept as the fallback; later uncertified plans
                    // never replace it.
                    if (assembled.gatewayCertified()) return assembled;
                    if (bestUnpublishable == null) bestUnpublishable = assembled;
                }
                continue;
            }
            // Non-anchor sites need only sufficientClimateFinalist. The anchor site must also pass
            // suitableNearAnchorFinalist, which additionally rejects protected chunks.
            if (sufficientClimateFinalist(finalist, stenciledShape)
                    && (!scored.offset().equals(new CityChunk(0, 0))
                    || suitableNearAnchorFinalist(finalist, stenciledShape, constructionCompatibilityMode))) {
                PlannedCapital assembled = assembleTerrainFinalist(buildingCandidates, anchor, identity,
                        finalist, terrainSampler, terrainCache, mapPlanningStartedAtNanos, assessedSites);
                if (assembled != null) {
                    if (assembled.gatewayCertified()) return assembled;
                    if (bestUnpublishable == null) bestUnpublishable = assembled;
                }
                continue;
            }
            // Only sites that were not assembled early reach the sorted pass, so no site is
            // assembled twice here.
            finalists.add(finalist);
        }
        // When no finalist passes preferredEdgeFinalist, the far-site rescue pass runs with the
        // finalists list, and this path passes true as its last argument.
        if (finalists.stream().noneMatch(finalist -> preferredEdgeFinalist(finalist, stenciledShape))) {
            rescueFarTerrainSites(finalists, stenciledShape, anchor, layoutPolicy, originX, originZ,
                    compatibility, terrainSampler, terrainCache, true);
        }
        for (TerrainFinalist finalist : finalists) finalistAssessments.putIfAbsent(finalist.offset(), finalist);
        finalists.sort(constructionCompatibilityMode ? CapitalSettlementPlanner::compareV5TerrainFinalists
                : CapitalSettlementPlanner::compareTerrainFinalists);
        for (TerrainFinalist finalist : finalists) {
            PlannedCapital assembled = assembleTerrainFinalist(buildingCandidates, anchor, identity,
                    finalist, terrainSampler, terrainCache, mapPlanningStartedAtNanos, assessedSites);
            if (assembled == null) continue;
            if (assembled.gatewayCertified()) return assembled;
            if (bestUnpublishable == null) bestUnpublishable = assembled;
        }
        // The gateway rescue runs only when an uncertified plan exists. It receives all scored
        // candidates, the recorded assessments, the assessed offsets and the anchor offset as its
        // reference.
        PlannedCapital result = bestUnpublishable == null ? null : rescueCertifiedGateway(
                buildingCandidates, anchor, identity, layoutPolicy, stenciledShape, originX, originZ,
                compatibility, terrainSampler, terrainCache, scoredCandidates, finalistAssessments,
                assessedOffsets, false, new CityChunk(0, 0));
        if (result != null) return result;
        // If the rescue yields nothing, the uncertified plan is logged and returned so the city
        // can still be placed.
        if (bestUnpublishable != null) logUnpublishableExactSite(identity, bestUnpublishable, assessedSites);
        return bestUnpublishable;
    }

    // Lower rank is better: target role, then unknown, then other known biomes, then native rivers.
    private static int climateHintRank(CapitalTerrainSampler.BiomeHint hint) {
        if (hint.targetRole()) return 0;
        if (!hint.known()) return 1;
        return hint.nativeRiver() ? 3 : 2;
    }

    /**
     * Full-shape finalists only: no ocean or river chunks and outerScore[0] must be zero.
     * outerScore[2] is added to both wet counts, and outerScore[1] is pooled with the relief
     * values. Example: wet counts 1 and 2 with outerScore[2]=1 give 4 and pass, while any relief
     * value of 13 fails.
     */
    private static boolean sufficientClimateFinalist(TerrainFinalist finalist, CityShape requestedShape) {
        FlatCapitalSiteAssessment.Assessment site = finalist.site();
        long blockingWater = site.wetCount() + finalist.fit().wetCount()
                + finalist.outerScore()[2];
        long outerRelief = Math.max(finalist.outerScore()[1], Math.max(site.maxRelief(),
                finalist.fit().worstDelta()));
        return finalist.shape().chunks().size() == requestedShape.chunks().size()
                && site.oceanCount() == 0
                && site.riverCount() == 0
                && finalist.outerScore()[0] == 0L
                && blockingWater <= 4L
                && outerRelief <= 12L;
    }

    /**
     * The stricter anchor gate: score[1] at most 12 and score[2] at most 2. For example {0,12,2}
     * passes.
     */
    private static boolean adequateAnchorScore(long[] score) {
        return score[0] == 0L && score[1] <= 12L && score[2] <= 2L;
    }

    /**
     * The looser construction-mode gate: {0,20,3} passes here but fails adequateAnchorScore, while
     * {0,24,0} fails both.
     */
    private static boolean viableV5AnchorScore(long[] score) {
        return score[0] == 0L && score[1] < 24L
                && score[2] <= 4L;
    }

    /**
     * Protected chunks in the site or in the outer ring, or a shape that lost chunks, always
     * disqualify. Outside construction mode the climate test applies. In construction mode the
     * test needs a preferred edge, outer water at most 4 and relief at most 24, double the climate
     * limit.
     */
    private static boolean suitableNearAnchorFinalist(TerrainFinalist finalist,
            CityShape requestedShape, boolean constructionCompatibilityMode) {
        if (finalist.site().protectedCount() != 0 || finalist.outerProtected() != 0
                || finalist.shape().chunks().size() != requestedShape.chunks().size()) {
            return false;
        }
        if (!constructionCompatibilityMode) {
            return sufficientClimateFinalist(finalist, requestedShape);
        }
        long outerRelief = Math.max(finalist.outerScore()[1],
                Math.max(finalist.site().maxRelief(), finalist.fit().worstDelta()));
        return preferredEdgeFinalist(finalist, requestedShape)
                && finalist.outerScore()[2] <= 4L
                && outerRelief <= 24L;
    }

    /**
     * Anchor-first planning: the anchor is assessed before any other site, then the top
     * coarse-scored sites are refined and assessed. Plans assembled early are cached per offset so
     * the final loop reuses them.
     */
    private PlannedCapital planBestOfTerrainCapital(
            List<CityBuildingCandidate> buildingCandidates, CapitalAnchor anchor,
            PlanningIdentity identity, CityLayoutPolicy layoutPolicy, CityShape stenciledShape,
            int originX, int originZ, PotentialStructureConflictProbe compatibility,
            CapitalTerrainSampler terrainSampler, Map<CityChunk, CapitalTerrainSample> terrainCache,
            boolean constructionCompatibilityMode) {
        long mapPlanningStartedAtNanos = System.nanoTime();
        List<CityChunk> refinedSurvey = refinedTerrainSurvey(stenciledShape);
        TerrainFinalist anchorFinalist = null;
        PlannedCapital bestUnpublishable = null;
        Map<CityChunk, PlannedCapital> assembledBySite = new HashMap<>();
        Map<CityChunk, TerrainFinalist> finalistAssessments = new LinkedHashMap<>();
        Set<CityChunk> assessedOffsets = new HashSet<>();
        if (sampleTerrain(terrainSampler, terrainCache, new CityChunk(originX, originZ)).matches(anchor.role())) {
            long[] anchorScore = terrainScore(originX, originZ, refinedSurvey, terrainSampler, terrainCache);
            List<CityChunk> coarseSurvey = coarseTerrainSurvey(stenciledShape);
            long[] anchorCoarseScore = terrainScore(originX, originZ, coarseSurvey, terrainSampler, terrainCache);
            // Neighbours 64 chunks away on each axis are compared on coarse scores. Outside
            // construction mode, the anchor is taken early only if no matching neighbour sorts
            // before it. Neighbours with another biome role are ignored.
            boolean preservesNeighborhoodCenter = true;
            for (CityChunk neighbor : List.of(new CityChunk(-64, 0), new CityChunk(64, 0),
                    new CityChunk(0, -64), new CityChunk(0, 64))) {
                int neighborX = Math.addExact(originX, neighbor.x());
                int neighborZ = Math.addExact(originZ, neighbor.z());
                if (!sampleTerrain(terrainSampler, terrainCache, new CityChunk(neighborX, neighborZ))
                        .matches(anchor.role())) continue;
                preservesNeighborhoodCenter &= compareTerrainScores(terrainScore(neighborX, neighborZ,
                        coarseSurvey, terrainSampler, terrainCache), anchorCoarseScore) >= 0;
            }
            // Construction mode uses only the looser score gate. The other mode needs both the
            // neighbourhood check and the stricter gate.
            if (constructionCompatibilityMode && viableV5AnchorScore(anchorScore)
                    || !constructionCompatibilityMode && preservesNeighborhoodCenter
                    && adequateAnchorScore(anchorScore)) {
                assessedOffsets.add(new CityChunk(0, 0));
                anchorFinalist = assessTerrainFinalist(stenciledShape, anchor, layoutPolicy, new CityChunk(0, 0),
                        originX, originZ, compatibility, terrainSampler, terrainCache, 0);
                if (anchorFinalist != null) finalistAssessments.put(anchorFinalist.offset(), anchorFinalist);
                if (anchorFinalist != null && suitableNearAnchorFinalist(anchorFinalist,
                        stenciledShape, constructionCompatibilityMode)) {
                    PlannedCapital assembled = assembleTerrainFinalist(buildingCandidates, anchor, identity,
                            anchorFinalist, terrainSampler, terrainCache, mapPlanningStartedAtNanos, 1);
                    if (assembled != null) {
                        assembledBySite.put(anchorFinalist.offset(), assembled);
                        if (assembled.gatewayCertified()) return assembled;
                        // No earlier plan can exist here, so the anchor plan becomes the fallback
                        // outright.
                        bestUnpublishable = assembled;
                    }
                }
            }
        }
        List<TerrainCandidate> preliminary = new ArrayList<>(29);
        List<CityChunk> coarseSurvey = coarseTerrainSurvey(stenciledShape);
        int ordinal = 0;
        for (CityChunk offset : bestOfSiteOffsets()) {
            int centerX = Math.addExact(originX, offset.x());
            int centerZ = Math.addExact(originZ, offset.z());
            if (sampleTerrain(terrainSampler, terrainCache, new CityChunk(centerX, centerZ))
                    .matches(anchor.role())) {
                preliminary.add(new TerrainCandidate(offset, terrainScore(centerX, centerZ,
                        coarseSurvey, terrainSampler, terrainCache), ordinal));
            }
            // The ordinal advances for every offset, including ones skipped for role mismatch, so
            // it matches the offset's index in the site list.
            ordinal++;
        }
        preliminary.sort(CapitalSettlementPlanner::compareTerrainCandidates);
        List<TerrainCandidate> candidates = new ArrayList<>(6);
        for (TerrainCandidate candidate : preliminary) {
            // Only the best two (construction mode) or five coarse candidates are rescored on the
            // refined survey.
            if (candidates.size() == (constructionCompatibilityMode ? 2 : 5)) break;
            candidates.add(refineTerrainCandidate(candidate, originX, originZ, refinedSurvey,
                    terrainSampler, terrainCache));
        }
        // The anchor is always refined when it matched the role, even outside the top group, so
        // the list can reach six entries.
        if (preliminary.stream().anyMatch(candidate -> candidate.offset().equals(new CityChunk(0, 0)))
                && candidates.stream().noneMatch(candidate -> candidate.offset().equals(new CityChunk(0, 0)))) {
            candidates.add(refineTerrainCandidate(preliminary.stream()
                    .filter(candidate -> candidate.offset().equals(new CityChunk(0, 0))).findFirst().orElseThrow(),
                    originX, originZ, refinedSurvey, terrainSampler, terrainCache));
        }
        // Re-sorted because refined scores can reorder the coarse ranking.
        candidates.sort(CapitalSettlementPlanner::compareTerrainCandidates);
        List<TerrainFinalist> finalists = new ArrayList<>(3);
        // In construction mode an assessed anchor is seeded as a finalist, counts as one
        // assessment, and is skipped in the loop below so it is not assessed twice.
        if (constructionCompatibilityMode && anchorFinalist != null) {
            finalists.add(anchorFinalist);
        }
        int assessedSites = constructionCompatibilityMode && anchorFinalist != null ? 1 : 0;
        for (TerrainCandidate scored : candidates) {
            if (constructionCompatibilityMode && anchorFinalist != null
                    && scored.offset().equals(new CityChunk(0, 0))) {
                continue;
            }
            // At most three detailed assessments in total, including the seeded anchor.
            if (assessedSites == 3) break;
            assessedSites++;
            assessedOffsets.add(scored.offset());
            TerrainFinalist finalist = assessTerrainFinalist(stenciledShape, anchor, layoutPolicy,
                    scored.offset(), originX, originZ, compatibility, terrainSampler, terrainCache, scored.ordinal());
            if (finalist == null) { continue; }
            finalistAssessments.putIfAbsent(finalist.offset(), finalist);
            // Outside construction mode, excellent sites are assembled at once and cached in
            // assembledBySite.
            if (!constructionCompatibilityMode && excellentTerrainFinalist(finalist, stenciledShape)) {
                PlannedCapital assembled = assembleTerrainFinalist(buildingCandidates, anchor, identity,
                        finalist, terrainSampler, terrainCache, mapPlanningStartedAtNanos, assessedSites);
                if (assembled != null) {
                    assembledBySite.put(finalist.offset(), assembled);
                    if (assembled.gatewayCertified()) return assembled;
                    if (bestUnpublishable == null) bestUnpublishable = assembled;
                }
                continue;
            }
            finalists.add(finalist);
        }
        boolean radioactiveWasteland = constructionCompatibilityMode
                && anchor.role() == DtcBiomeRole.RADIOACTIVE_WASTELAND;
        // Construction-mode radioactive wasteland gets an extra half-step search when every
        // finalist's worst delta exceeds 24.
        if (radioactiveWasteland && finalists.stream().noneMatch(finalist ->
                finalistWorstDelta(finalist) <= 24L)) {
            rescueWastelandHalfStepSites(finalists, stenciledShape, anchor, layoutPolicy, originX, originZ,
                    compatibility, terrainSampler, terrainCache, refinedSurvey, assessedOffsets);
        }
        // Here the far-site rescue is passed false, unlike the climate-filtered path.
        if (finalists.stream().noneMatch(finalist -> preferredEdgeFinalist(finalist, stenciledShape))) {
            rescueFarTerrainSites(finalists, stenciledShape, anchor, layoutPolicy, originX, originZ,
                    compatibility, terrainSampler, terrainCache, false);
        }
        for (TerrainFinalist finalist : finalists) finalistAssessments.putIfAbsent(finalist.offset(), finalist);
        // Wasteland finalists use a comparator that also takes the requested shape; the other
        // modes use the V5 or standard comparator.
        finalists.sort(radioactiveWasteland
                ? (left, right) -> compareWastelandTerrainFinalists(left, right, stenciledShape)
                : constructionCompatibilityMode ? CapitalSettlementPlanner::compareV5TerrainFinalists
                : CapitalSettlementPlanner::compareTerrainFinalists);
        for (TerrainFinalist finalist : finalists) {
            // A cached plan is reused. It cannot be certified, because certified plans were
            // returned when first assembled.
            PlannedCapital assembled = assembledBySite.get(finalist.offset());
            if (assembled == null) {
                assembled = assembleTerrainFinalist(buildingCandidates, anchor, identity,
                        finalist, terrainSampler, terrainCache, mapPlanningStartedAtNanos, assessedSites);
            }
            if (assembled == null) continue;
            if (assembled.gatewayCertified()) return assembled;
            if (bestUnpublishable == null) bestUnpublishable = assembled;
        }
        // The fallback's centre converted back to an offset from the origin. For example, centre
        // chunk (130,-40) with origin (100,-8) gives (30,-32). The (0,0) default is never used,
        // because the rescue is skipped when there is no fallback.
        CityChunk bestOffset = bestUnpublishable == null ? new CityChunk(0, 0) : new CityChunk(
                bestUnpublishable.city().centerChunkX() - originX,
                bestUnpublishable.city().centerChunkZ() - originZ);
        // Unlike the climate path, this passes the preliminary coarse list and the wasteland flag
        // to the gateway rescue.
        PlannedCapital result = bestUnpublishable == null ? null : rescueCertifiedGateway(
                buildingCandidates, anchor, identity, layoutPolicy, stenciledShape, originX, originZ,
                compatibility, terrainSampler, terrainCache, preliminary, finalistAssessments,
                assessedOffsets, radioactiveWasteland, bestOffset);
        if (result != null) return result;
        if (bestUnpublishable != null) logUnpublishableExactSite(identity, bestUnpublishable, assessedSites);
        return bestUnpublishable;
    }

    /**
     * Requires the city to have a road exit, since orElseThrow throws otherwise. Emits a single
     * warning with key=value fields giving the city id, centre chunk, exit street chunk, direction
     * and the number of exact assessments.
     */
    private static void logUnpublishableExactSite(PlanningIdentity identity, PlannedCapital capital, int assessedSites) {
        CapitalCity city = capital.city();
        CapitalCity.RoadExit exit = city.roadExit().orElseThrow();
        LOGGER.warn("UNPUBLISHABLE_FLAT_EXIT city_id={} center_chunk={},{} nominal_street={},{} direction={} "
                        + "reason=no_certified_gateway_across_existing_exact_sites exact_assessments={} "
                        + "city_remains_playable=true road_connected=false",
                identity.cityId(), city.centerChunkX(), city.centerChunkZ(), exit.streetChunk().x(),
                exit.streetChunk().z(), exit.outwardDirection(), assessedSites);
    }

/*
 * Chooses a fallback site for a flat capital whose road gateway could not be certified at the site
 * assessed first. rescueCertifiedGateway first re-runs gateway assembly on the finalists it
 * already has. Only if all of them fail does it build a shortlist of fresh offsets, ranked by how
 * many road exits pass a cheap terrain hint, and survey them one at a time. Every attempt draws on
 * the same preflight-chunk budget and survey budget. A growing set of chunks already proven
 * blocked lets later offsets be rejected before a survey is spent. The class also supplies fixed
 * grids of candidate site offsets.
 */
/*
 * Holds only static planning helpers and nested value types; nothing is instantiated.
 */

    /**
     * At most six exact surveys and three admissible sites per rescue, and maySurvey stops as soon
     * as either count is reached.
     */
    private static final int GATEWAY_RESCUE_EXACT_SURVEY_LIMIT = 6;
    private static final int GATEWAY_RESCUE_ADMISSIBLE_LIMIT = 3;
    /**
     * Total preflight chunks for one rescue. Each allowance is capped by the reserve below, so a
     * fresh budget offers 32, never all 64 at once.
     */
    private static final int GATEWAY_RESCUE_PREFLIGHT_CHUNK_BUDGET = 64;
    private static final int GATEWAY_RESCUE_STAGED_PREFLIGHT_RESERVE = 32;
    /**
     * Cap on the fresh-site shortlist, and also the largest limit
     * gatewayRescueSiteOffsetsByPotential accepts.
     */
    private static final int GATEWAY_RESCUE_FILL_OFFSET_LIMIT = 49;
    /**
     * Applied to each axis separately, so admissible offsets fill a square of chunks from -64 to
     * 64.
     */
    private static final int GATEWAY_RESCUE_SEARCH_RADIUS = 64;
    /**
     * Minimum spacing between chosen sites, measured as the larger of the x and z distances
     * (Chebyshev distance).
     */
    private static final int GATEWAY_RESCUE_SEPARATION = 24;
    /**
     * Exits are kept per outward direction, so with the four directions the switches handle there
     * are at most twelve hint exits.
     */
    private static final int GATEWAY_HINT_EXIT_LIMIT = 3;
    static final int GATEWAY_FIRST_WAVE_CANDIDATES = 6;

    /**
     * Shared by every supplier in one rescue, so the sum of remaining and checked always stays at
     * 64.
     */
    static final class GatewayRescueBudget {
        private int remaining = GATEWAY_RESCUE_PREFLIGHT_CHUNK_BUDGET;
        private int checked;

        /**
         * Example: with 64 remaining the allowance is 32, with 20 it is 20, and at 0 every rescue
         * supplier gives up and returns null.
         */
        int allowance() {
            return Math.min(GATEWAY_RESCUE_STAGED_PREFLIGHT_RESERVE, remaining);
        }

        /**
         * Rejects a negative request or one larger than what is left, so remaining can never go
         * below zero.
         */
        void consume(int requested) {
            if (requested < 0 || requested > remaining) {
                throw new IllegalStateException("Gateway rescue exceeded its preflight budget");
            }
            remaining -= requested;
            checked += requested;
        }
    }

    static final class GatewayRescueSiteBudget {
        private int surveys;
        private int admissible;

        /**
         * Both limits must still be open. Once three sites are admissible, no further surveys run,
         * even if fewer than six have been made.
         */
        boolean maySurvey() {
            return surveys < GATEWAY_RESCUE_EXACT_SURVEY_LIMIT
                    && admissible < GATEWAY_RESCUE_ADMISSIBLE_LIMIT;
        }

        /**
         * Returns the new survey count starting at 1; the rescue adds it to its base ordinal.
         */
        int recordSurvey() {
            if (!maySurvey()) {
                throw new IllegalStateException("Gateway site budget exhausted");
            }
            surveys++;
            return surveys;
        }

        /**
         * Admissible sites can never outnumber surveys. Calling this twice for one survey throws,
         * as does passing the limit.
         */
        void recordAdmissible() {
            if (admissible >= surveys || admissible == GATEWAY_RESCUE_ADMISSIBLE_LIMIT) {
                throw new IllegalStateException("Gateway admissible site budget exceeded");
            }
            admissible++;
        }

        int surveys() {
            return surveys;
        }

        int admissible() {
            return admissible;
        }
    }

    /**
     * LEGACY uses seven in every direction, with no directions value and no large lot.
     */
    record StreetTopology(
            int west,
            int east,
            int north,
            int south,
            int directions,
            int largeLot) {
        static final StreetTopology LEGACY = new StreetTopology(7, 7, 7, 7, 0, 0);

        /**
         * largeLot 1 means both east and north, 2 means north only, and 3 means east only. Zero or
         * any other value means neither.
         */
        boolean largeLotEast() {
            return largeLot == 1 || largeLot == 3;
        }

        boolean largeLotNorth() {
            return largeLot == 1 || largeLot == 2;
        }

        /**
         * The bounds are exclusive. With north = 7 this covers rows -6 to -1. Any nonzero largeLot
         * that is not north-facing uses rows 1 to south - 1.
         */
        boolean inLargeLotRows(int z) {
            return largeLot != 0 && (largeLotNorth()
                    ? -north < z && z < 0
                    : 0 < z && z < south);
        }
    }

    /**
     * Returns the first plan that assembleGatewayRescue produces, or null once both phases are
     * exhausted. The budgets and knownBlocked are shared by the lambdas, so suppliers that run
     * later see what earlier ones used up.
     */
    private static PlannedCapital rescueCertifiedGateway(
            List<CityBuildingCandidate> candidates,
            CapitalAnchor anchor,
            PlanningIdentity identity,
            CityLayoutPolicy policy,
            CityShape baseShape,
            int spawnX,
            int spawnZ,
            PotentialStructureConflictProbe structureProbe,
            CapitalTerrainSampler sampler,
            Map<CityChunk, CapitalTerrainSample> samples,
            List<TerrainCandidate> terrainCandidates,
            Map<CityChunk, TerrainFinalist> coarseResults,
            Set<CityChunk> tried,
            boolean includeHalfStepOffsets,
            CityChunk planningOffset) {
        GatewayRescueBudget budget = new GatewayRescueBudget();
        GatewayRescueSiteBudget sites = new GatewayRescueSiteBudget();
        // Seeded from every coarse finalist's scan. It grows as fresh surveys run, so a later
        // offset that overlaps a proven-protected chunk is rejected without using a survey.
        Set<PotentialStructureConflictProbe.Chunk> knownBlocked = new HashSet<>();
        for (TerrainFinalist result : coarseResults.values()) {
            knownBlocked.addAll(result.scan().blockedChunks());
        }
        // First retry the already assessed finalists, then survey fresh gateway-aware sites.
        PlannedCapital capital = firstSuccessInGatewayRescuePhases(
                coarseResults.values().stream().<Supplier<PlannedCapital>>map(result -> () ->
                        budget.allowance() == 0 ? null : assembleGatewayRescue(
                                candidates,
                                anchor,
                                identity,
                                result,
                                sampler,
                                budget,
                                true)).toList(),
                () -> {
                    // This runs only after the whole first wave has failed. If that wave used up
                    // the preflight budget, the costly shortlist is never built.
                    if (budget.allowance() == 0) {
                        return List.of();
                    }
                    // Copied so that adding half-step candidates never changes the caller's list.
                    List<TerrainCandidate> rescueCandidates = new ArrayList<>(terrainCandidates);
                    if (includeHalfStepOffsets) {
                        // Seeded with the existing offsets, so refined.add returns false for a
                        // half-step offset already present and it is not added twice.
                        Set<CityChunk> refined = new HashSet<>();
                        for (TerrainCandidate candidate : rescueCandidates) {
                            refined.add(candidate.offset());
                        }
                        // Fixed survey pattern used to score each added half-step origin the same
                        // way as the other candidates.
                        List<CityChunk> offsets = coarseTerrainSurvey(baseShape);
                        // Evaluates to 29. The ordinal advances for every half-step offset,
                        // whether or not it is added, so each offset keeps a fixed position.
                        int ordinal = 37 - Byte.SIZE;
                        for (CityChunk offset : wastelandHalfStepOffsets(planningOffset)) {
                            if (refined.add(offset) && !tried.contains(offset)) {
                                // addExact throws ArithmeticException on overflow instead of
                                // wrapping to a far-off chunk.
                                int originX = Math.addExact(spawnX, offset.x());
                                int originZ = Math.addExact(spawnZ, offset.z());
                                CapitalTerrainSample sample = sampleTerrain(
                                        sampler, samples, new CityChunk(originX, originZ));
                                if (sample.matches(anchor.role())) {
                                    rescueCandidates.add(new TerrainCandidate(
                                            offset,
                                            terrainScore(originX, originZ, offsets, sampler, samples),
                                            ordinal));
                                }
                            }
                            ordinal++;
                        }
                        // Re-sorting merges the new half-step entries into the terrain ranking
                        // before hints are computed.
                        rescueCandidates.sort(CapitalSettlementPlanner::compareTerrainCandidates);
                    }
                    return gatewayAwareRescueSiteOffsets(
                                    rescueCandidates,
                                    tried,
                                    baseShape,
                                    identity,
                                    anchor.role(),
                                    spawnX,
                                    spawnZ,
                                    sampler,
                                    samples).stream()
                            .<Supplier<PlannedCapital>>map(siteOffset -> () -> {
                                // Checked when the supplier runs, not when it is built. After
                                // exhaustion, the remaining shortlist entries cost nothing more
                                // than this test.
                                if (budget.allowance() == 0 || !sites.maySurvey()) {
                                    return null;
                                }
                                // Rejecting an overlap with known blocked chunks here means
                                // recordSurvey is never called for that offset.
                                if (knownBlockedRequiredSite(
                                        baseShape,
                                        Math.addExact(spawnX, siteOffset.x()),
                                        Math.addExact(spawnZ, siteOffset.z()),
                                        knownBlocked)) {
                                    LOGGER.info(
                                            "DTC flat capital {} gateway rescue exact offset={},{} accepted=false reason=previously_proven_protected survey_consumed=false",
                                            anchor.id(),
                                            siteOffset.x(),
                                            siteOffset.z());
                                    return null;
                                }
                                // recordSurvey runs while the arguments are evaluated, before the
                                // assessment. A survey is therefore counted even when the result
                                // is null, and the first survey gets ordinal 30.
                                TerrainFinalist result = assessTerrainFinalist(
                                        baseShape,
                                        anchor,
                                        policy,
                                        siteOffset,
                                        spawnX,
                                        spawnZ,
                                        structureProbe,
                                        sampler,
                                        samples,
                                        37 - Byte.SIZE + sites.recordSurvey());
                                if (result == null) {
                                    LOGGER.info(
                                            "DTC flat capital {} gateway rescue exact offset={},{} accepted=false reason=site_fit_or_structure_scan",
                                            anchor.id(),
                                            siteOffset.x(),
                                            siteOffset.z());
                                    return null;
                                }
                                // Added before the acceptance test, so even a site rejected below
                                // still teaches later candidates which chunks are blocked.
                                knownBlocked.addAll(result.scan().blockedChunks());
                                // A rescue site must keep every chunk of the base shape and have
                                // no protected chunks inside or around it. Any loss or conflict
                                // rejects it.
                                if (result.shape().chunks().size() != baseShape.chunks().size()
                                        || result.site().protectedCount() != 0
                                        || result.outerProtected() != 0) {
                                    LOGGER.info(
                                            "DTC flat capital {} gateway rescue exact offset={},{} accepted=false reason=shape_or_protected retained_chunks={}/{} protected={} outer_protected={}",
                                            anchor.id(),
                                            siteOffset.x(),
                                            siteOffset.z(),
                                            result.shape().chunks().size(),
                                            baseShape.chunks().size(),
                                            result.site().protectedCount(),
                                            result.outerProtected());
                                    return null;
                                }
                                // Counted before assembly, so a site that passes these checks uses
                                // an admissible slot even if assembly then returns null.
                                sites.recordAdmissible();
                                return assembleGatewayRescue(
                                        candidates,
                                        anchor,
                                        identity,
                                        result,
                                        sampler,
                                        budget,
                                        false);
                            }).toList();
                }
        );
        if (capital != null) {
            return capital;
        }
        // Reached only when no supplier in either phase returned a plan.
        LOGGER.info(
                "DTC flat capital {} gateway rescue certified=false additional_exact_surveys={} admissible_sites={} additional_preflights={} remaining_preflight_budget={}",
                anchor.id(),
                sites.surveys(),
                sites.admissible(),
                budget.checked,
                budget.remaining);
        return null;
    }

    /**
     * Suppliers run strictly in list order and may have side effects, such as budget use. The
     * rescue list is requested only after every first-wave supplier has returned null. Returns
     * null if every supplier does.
     */
    static <T> T firstSuccessInGatewayRescuePhases(
            List<Supplier<T>> firstWave,
            Supplier<List<Supplier<T>>> rescuePhase) {
        for (Supplier<T> candidate : firstWave) {
            T admitted = candidate.get();
            if (admitted != null) {
                return admitted;
            }
        }
        for (Supplier<T> candidate : rescuePhase.get()) {
            T admitted = candidate.get();
            if (admitted != null) {
                return admitted;
            }
        }
        return null;
    }

    /**
     * Drops tried offsets and those outside the search square, removes duplicates while keeping
     * first order, then picks at most three sites.
     */
    static List<CityChunk> gatewayRescueSiteOffsets(
            List<CityChunk> candidateOffsets,
            Set<CityChunk> tried) {
        List<CityChunk> candidates = candidateOffsets.stream()
                .filter(offset -> !tried.contains(offset))
                .filter(offset -> Math.abs(offset.x()) <= GATEWAY_RESCUE_SEARCH_RADIUS
                        && Math.abs(offset.z()) <= GATEWAY_RESCUE_SEARCH_RADIUS)
                .distinct()
                .toList();
        List<CityChunk> selected = new ArrayList<>(GATEWAY_RESCUE_ADMISSIBLE_LIMIT);
        Set<Integer> quadrants = new HashSet<>();
        // Pass 0 wants separated sites in distinct quadrants, pass 1 only separation, pass 2 takes any.
        for (int pass = 0; pass < 3 && selected.size() < GATEWAY_RESCUE_ADMISSIBLE_LIMIT; pass++) {
            for (CityChunk candidate : candidates) {
                if (selected.contains(candidate)) {
                    continue;
                }
                // The origin (0, 0) gets its own quadrant, 4. Otherwise negative x gives 0 or 1
                // and non-negative x gives 2 or 3, with +1 for non-negative z. Example: (-32, 0)
                // is quadrant 1.
                int quadrant = candidate.x() == 0 && candidate.z() == 0
                        ? 4
                        : (candidate.x() < 0 ? 0 : 2) + (candidate.z() < 0 ? 0 : 1);
                // Example: with (0, 0) already chosen, (8, 8) is 8 away and fails, while (32, -32)
                // is 32 away and passes. An empty selection is always separated.
                boolean separated = selected.stream().allMatch(point ->
                        Math.max(
                                Math.abs(candidate.x() - point.x()),
                                Math.abs(candidate.z() - point.z())) >= GATEWAY_RESCUE_SEPARATION);
                if (pass == 0 && (!separated || quadrants.contains(quadrant))) {
                    continue;
                }
                if (pass == 1 && !separated) {
                    continue;
                }
                selected.add(candidate);
                // Quadrants are recorded in later passes too, although only pass 0 reads them.
                quadrants.add(quadrant);
                if (selected.size() == GATEWAY_RESCUE_ADMISSIBLE_LIMIT) {
                    break;
                }
            }
        }
        return List.copyOf(selected);
    }

    static List<CityChunk> gatewayRescueSiteOffsetsByPotential(
            List<CityChunk> candidateOffsets,
            Set<CityChunk> tried,
            Map<CityChunk, Integer> hintsByOffset) {
        return gatewayRescueSiteOffsetsByPotential(
                candidateOffsets, tried, hintsByOffset, GATEWAY_RESCUE_ADMISSIBLE_LIMIT);
    }

    /**
     * Fills the shortlist in three stages: first offsets with positive hints, then a spread pick
     * from the rest, then the remaining offsets in ranked order. Example with limit 4 and hints
     * A=2, B=1, C=D=E=0: the result starts A, B, then adds the spread picks from C, D and E until
     * four are chosen.
     */
    static List<CityChunk> gatewayRescueSiteOffsetsByPotential(
            List<CityChunk> candidateOffsets,
            Set<CityChunk> tried,
            Map<CityChunk, Integer> hintsByOffset,
            int limit) {
        if (limit < 1 || limit > GATEWAY_RESCUE_FILL_OFFSET_LIMIT) {
            throw new IllegalArgumentException("Invalid gateway rescue shortlist bound");
        }
        // putIfAbsent keeps each offset's earliest index. Every offset in the sorted list comes
        // from candidateOffsets, so the get used as a tiebreak never returns null.
        Map<CityChunk, Integer> sourceOrder = new HashMap<>();
        for (int index = 0; index < candidateOffsets.size(); index++) {
            sourceOrder.putIfAbsent(candidateOffsets.get(index), index);
        }
        // Higher hint counts come first, and ties keep the original order. An offset with no map
        // entry counts as 0.
        List<CityChunk> ordered = candidateOffsets.stream()
                .distinct()
                .filter(offset -> !tried.contains(offset))
                .filter(offset -> Math.abs(offset.x()) <= GATEWAY_RESCUE_SEARCH_RADIUS
                        && Math.abs(offset.z()) <= GATEWAY_RESCUE_SEARCH_RADIUS)
                .sorted(Comparator.comparingInt((CityChunk offset) ->
                                hintsByOffset.getOrDefault(offset, 0))
                        .reversed()
                        .thenComparingInt(sourceOrder::get))
                .toList();
        List<CityChunk> selected = new ArrayList<>(limit);
        for (CityChunk candidate : ordered) {
            // The list is sorted in descending order, so the first non-positive hint means none of
            // the rest are positive either.
            if (hintsByOffset.getOrDefault(candidate, 0) <= 0) {
                break;
            }
            selected.add(candidate);
            if (selected.size() == limit) {
                return List.copyOf(selected);
            }
        }
        // Passing the chosen offsets as tried excludes them from the spread pick, which itself
        // returns at most three offsets.
        for (CityChunk candidate : gatewayRescueSiteOffsets(ordered, new HashSet<>(selected))) {
            if (!selected.contains(candidate)) {
                selected.add(candidate);
            }
            if (selected.size() == limit) {
                return List.copyOf(selected);
            }
        }
        // Tops up in ranked order until the limit is reached or the candidates run out.
        for (CityChunk candidate : ordered) {
            if (!selected.contains(candidate)) {
                selected.add(candidate);
            }
            if (selected.size() == limit) {
                return List.copyOf(selected);
            }
        }
        return List.copyOf(selected);
    }

    /**
     * Counts, for each eligible candidate origin, how many hint exits pass quickGatewayHint, then
     * ranks the candidates with up to 49 entries. The survey limit still caps how many of them are
     * actually surveyed.
     */
    private static List<CityChunk> gatewayAwareRescueSiteOffsets(
            List<TerrainCandidate> candidates,
            Set<CityChunk> tried,
            CityShape baseShape,
            PlanningIdentity identity,
            DtcBiomeRole role,
            int spawnX,
            int spawnZ,
            CapitalTerrainSampler sampler,
            Map<CityChunk, CapitalTerrainSample> samples) {
        // Exits depend only on shape and identity, so they are computed once and tested against
        // every origin.
        List<CapitalCity.RoadExit> exits = gatewayHintExits(baseShape, identity);
        Map<CityChunk, Integer> hints = new HashMap<>();
        for (TerrainCandidate candidate : candidates) {
            CityChunk offset = candidate.offset();
            if (tried.contains(offset)
                    || Math.abs(offset.x()) > GATEWAY_RESCUE_SEARCH_RADIUS
                    || Math.abs(offset.z()) > GATEWAY_RESCUE_SEARCH_RADIUS) {
                continue;
            }
            int originX = Math.addExact(spawnX, offset.x());
            int originZ = Math.addExact(spawnZ, offset.z());
            CapitalTerrainSample origin = sampleTerrain(
                    sampler, samples, new CityChunk(originX, originZ));
            // Origins with the wrong role or ocean hydrology stay in the ranking with hint 0. They
            // are placed after every positive candidate rather than dropped.
            if (!origin.matches(role) || origin.hydrology() == CapitalHydrology.OCEAN) {
                hints.put(offset, 0);
                continue;
            }
            // The external columns must sit between floorY - 2 and floorY + 3, which is surfaceY -
            // 3 to surfaceY + 2 at the origin.
            int floorY = Math.subtractExact(origin.surfaceY(), 1);
            int countedHints = 0;
            for (CapitalCity.RoadExit exit : exits) {
                if (quickGatewayHint(
                        sampler, role, originX, originZ, floorY, exit)) {
                    countedHints++;
                }
            }
            hints.put(offset, countedHints);
        }
        List<CityChunk> rescue = gatewayRescueSiteOffsetsByPotential(
                candidates.stream().map(TerrainCandidate::offset).toList(),
                tried,
                hints,
                GATEWAY_RESCUE_FILL_OFFSET_LIMIT);
        // Logs only the first six sites and their hint counts; the full shortlist size goes into
        // candidate_count.
        LOGGER.info(
                "DTC flat capital {} gateway rescue shortlist first_sites={} first_quick_potential={} candidate_count={} max_surveys={} max_admissible={}",
                identity.cityId(),
                rescue.subList(
                        0,
                        Math.min(rescue.size(), GATEWAY_FIRST_WAVE_CANDIDATES)),
                rescue.stream()
                        .limit(GATEWAY_FIRST_WAVE_CANDIDATES)
                        .map(hints::get)
                        .toList(),
                rescue.size(),
                GATEWAY_RESCUE_EXACT_SURVEY_LIMIT,
                GATEWAY_RESCUE_ADMISSIBLE_LIMIT);
        return rescue;
    }

    /**
     * Returns true if any chunk of the shape, or of secondExteriorSurvey's chunk list, falls on a
     * blocked chunk once moved to the origin. requireNonNull throws NullPointerException with the
     * given message.
     */
    static boolean knownBlockedRequiredSite(
            CityShape shape,
            int originX,
            int originZ,
            Set<PotentialStructureConflictProbe.Chunk> blocked) {
        Objects.requireNonNull(shape, "city shape");
        Objects.requireNonNull(blocked, "known blocked chunks");
        for (CityChunk offset : shape.chunks()) {
            if (blocked.contains(new PotentialStructureConflictProbe.Chunk(
                    Math.addExact(originX, offset.x()),
                    Math.addExact(originZ, offset.z())))) {
                return true;
            }
        }
        for (CityChunk offset : secondExteriorSurvey(shape)) {
            if (blocked.contains(new PotentialStructureConflictProbe.Chunk(
                    Math.addExact(originX, offset.x()),
                    Math.addExact(originZ, offset.z())))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gathers street graphs from the portfolio plus four routed variants, skipping equal sets. It
     * keeps every exit that hasRoadOwnedTakeoverPlane accepts, with the LinkedHashSet removing
     * duplicates. For each direction it sorts by the seeded rank, breaking ties by street chunk,
     * and keeps the first three.
     */
    private static List<CapitalCity.RoadExit> gatewayHintExits(
            CityShape shape,
            PlanningIdentity identity) {
        List<Set<CityChunk>> graphs = new ArrayList<>(
                streetGraphPortfolio(shape, identity));
        StreetTopology topology = streetTopology(identity);
        for (int candidate = 0; candidate < 4; candidate++) {
            Set<CityChunk> routed = routedStreetGraph(
                    shape, candidate, topology, false);
            if (!graphs.contains(routed)) {
                graphs.add(routed);
            }
        }
        Set<CapitalCity.RoadExit> unique = new LinkedHashSet<>();
        for (Set<CityChunk> street : graphs) {
            for (CityChunk chunk : street) {
                for (PrimaryTraderSite.Direction direction : PrimaryTraderSite.Direction.values()) {
                    CapitalCity.RoadExit exit = new CapitalCity.RoadExit(
                            chunk, direction);
                    if (hasRoadOwnedTakeoverPlane(shape, exit)) {
                        unique.add(exit);
                    }
                }
            }
        }
        List<CapitalCity.RoadExit> selected = new ArrayList<>();
        for (PrimaryTraderSite.Direction direction : PrimaryTraderSite.Direction.values()) {
            selected.addAll(unique.stream()
                    .filter(exit -> exit.outwardDirection() == direction)
                    .sorted(Comparator.comparingInt((CapitalCity.RoadExit exit) -> rank(
                                    identity,
                                    "vehicle-exit:" + direction.name(),
                                    exit.streetChunk().x(),
                                    exit.streetChunk().z()))
                            .thenComparing(CapitalCity.RoadExit::streetChunk))
                    .limit(GATEWAY_HINT_EXIT_LIMIT)
                    .toList());
        }
        return List.copyOf(selected);
    }

    /**
     * Cheap terrain check of one exit at one origin, with no structure scan. The outward chunk's
     * center and all four edges must be buildable gateway body. Three columns just beyond the
     * outward edge must be dry land of the right role, near the interior floor. Any failure
     * returns false at once.
     */
    static boolean quickGatewayHint(
            CapitalTerrainSampler sampler,
            DtcBiomeRole role,
            int originX,
            int originZ,
            int interiorFloorY,
            CapitalCity.RoadExit exit) {
        CityChunk chunk = exit.outwardChunk();
        // World chunk index times 16 gives the block coordinate of the chunk's minimum corner;
        // multiplyExact throws on overflow.
        int originBlockX = Math.multiplyExact(Math.addExact(originX, chunk.x()), 16);
        int originBlockZ = Math.multiplyExact(Math.addExact(originZ, chunk.z()), 16);
        // Example: for an EAST exit whose outward chunk starts at block (160, 320), the probe is
        // at (176, 327), one block past the east edge near its middle.
        int probeX = switch (exit.outwardDirection()) {
            case WEST -> originBlockX - 1;
            case EAST -> originBlockX + 16;
            case NORTH, SOUTH -> originBlockX + 7;
        };
        int probeZ = switch (exit.outwardDirection()) {
            case NORTH -> originBlockZ - 1;
            case SOUTH -> originBlockZ + 16;
            case EAST, WEST -> originBlockZ + 7;
        };
        if (!quickGatewayBodyColumn(
                sampler.sample(originBlockX + 8, originBlockZ + 8), role)
                || !quickGatewayExternalColumn(
                        sampler.sample(probeX, probeZ), role, interiorFloorY)) {
            return false;
        }
        // Five laterals on each of four edges gives twenty body columns. Columns at offset 0 and
        // 15 are the west and east edges, or the north and south edges.
        for (int lateral : GATEWAY_HINT_EDGE_LATERALS) {
            if (!quickGatewayBodyColumn(
                            sampler.sample(originBlockX, originBlockZ + lateral), role)
                    || !quickGatewayBodyColumn(
                            sampler.sample(originBlockX + 15, originBlockZ + lateral), role)
                    || !quickGatewayBodyColumn(
                            sampler.sample(originBlockX + lateral, originBlockZ), role)
                    || !quickGatewayBodyColumn(
                            sampler.sample(originBlockX + lateral, originBlockZ + 15), role)) {
                return false;
            }
        }
        // These land one block outside the outward edge, at offsets 1 and 13 along it. The south
        // and west forms list the same two columns in reverse order.
        for (int lateral : GATEWAY_HINT_EXTERNAL_LATERALS) {
            int hintX = switch (exit.outwardDirection()) {
                case WEST -> originBlockX - 1;
                case EAST -> originBlockX + 16;
                case NORTH -> originBlockX + 1 + lateral;
                case SOUTH -> originBlockX + 13 - lateral;
            };
            int hintZ = switch (exit.outwardDirection()) {
                case NORTH -> originBlockZ - 1;
                case SOUTH -> originBlockZ + 16;
                case EAST -> originBlockZ + 1 + lateral;
                case WEST -> originBlockZ + 13 - lateral;
            };
            if (!quickGatewayExternalColumn(sampler.sample(hintX, hintZ), role, interiorFloorY)) {
                return false;
            }
        }
        return true;
    }

    private static boolean quickGatewayBodyColumn(
            CapitalTerrainSample sample,
            DtcBiomeRole role) {
        return CitySurfaceGeometry.flatGatewayBodyMaterializable(sample, role);
    }

    /**
     * Example: with floor 63, the surface must lie between 61 and 66, besides matching the role
     * and being dry land.
     */
    private static boolean quickGatewayExternalColumn(
            CapitalTerrainSample sample,
            DtcBiomeRole role,
            int interiorFloorY) {
        Objects.requireNonNull(sample, "Gateway search hint terrain sample");
        return sample.matches(role)
                && sample.isDryLand()
                && sample.surfaceY() >= interiorFloorY - 2
                && sample.surfaceY() <= interiorFloorY + 3;
    }

    /**
     * Rescores the broad candidate's origin against the given survey, keeping its offset and
     * ordinal.
     */
    private static TerrainCandidate refineTerrainCandidate(
            TerrainCandidate broad,
            int spawnX,
            int spawnZ,
            List<CityChunk> survey,
            CapitalTerrainSampler sampler,
            Map<CityChunk, CapitalTerrainSample> samples) {
        return new TerrainCandidate(
                broad.offset(),
                terrainScore(
                        Math.addExact(spawnX, broad.offset().x()),
                        Math.addExact(spawnZ, broad.offset().z()),
                        survey,
                        sampler,
                        samples),
                broad.ordinal());
    }

    /**
     * A 5 by 5 grid at 32-chunk steps from -64 to 64 without its four corners gives 21 offsets.
     * Adding the four diagonals at ±8 and at ±16 makes 29, matching the initial capacity. The grid
     * runs z-major, with x rising within each row.
     */
    static List<CityChunk> bestOfSiteOffsets() {
        List<CityChunk> offsets = new ArrayList<>(29);
        for (int z = -64; z <= 64; z += 32) {
            for (int x = -64; x <= 64; x += 32) {
                if (Math.abs(x) != 64 || Math.abs(z) != 64) {
                    offsets.add(new CityChunk(x, z));
                }
            }
        }
        for (int radius : new int[]{8, 16}) {
            for (int z : new int[]{-radius, radius}) {
                for (int x : new int[]{-radius, radius}) {
                    offsets.add(new CityChunk(x, z));
                }
            }
        }
        return List.copyOf(offsets);
    }

    /**
     * Eight offsets at distance 96 along the axes and diagonals. All lie beyond the 64-chunk
     * rescue search square, so gatewayRescueSiteOffsets would filter every one of them out.
     */
    static List<CityChunk> farSiteOffsets() {
        int far = 96;
        return List.of(
                new CityChunk(-far, 0),
                new CityChunk(far, 0),
                new CityChunk(0, -far),
                new CityChunk(0, far),
                new CityChunk(-far, -far),
                new CityChunk(far, -far),
                new CityChunk(-far, far),
                new CityChunk(far, far));
    }

/*
 * Adds rescue candidates to a caller's list of capital city site finalists by screening chunk
 * offsets from a baseline chunk in stages. Each candidate's centre sample must first pass the role
 * match. Survivors are ranked by a terrain score over a nine-point coarse survey, and the leaders
 * are re-scored on a refined survey. Only the final two or three get an exact assessment, which
 * carves the shape, checks terrain fit, protected structures and ocean, and scores the second
 * exterior ring. Every stage reads and fills one shared map of terrain samples keyed by absolute
 * chunk, so later stages reuse what earlier ones sampled.
 */

    /**
     * With climateOnly, each far site is first ranked by the biome hint at its centre block, and
     * only the four best ranks go on, list order breaking ties; otherwise every far site goes on.
     * Sites whose centre sample fails the role match are dropped. The rest are scored on the
     * coarse survey, the top two are re-scored on the refined survey, and each refined runner gets
     * an exact assessment before it can be admitted.
     */
    private static void rescueFarTerrainSites(
        List<TerrainFinalist> terrainFinalists,
        CityShape shape,
        CapitalAnchor capital,
        CityLayoutPolicy policy,
        int minimumChunkX,
        int minimumChunkZ,
        PotentialStructureConflictProbe probe,
        CapitalTerrainSampler sampler,
        Map<CityChunk, CapitalTerrainSample> terrainSamples,
        boolean climateOnly
    ) {
        final var farSites = farSiteOffsets();
        final List<CityChunk> farOffsets;
        if (climateOnly) {
            final var climateSites = new ArrayList<ClimateSite>(farSites.size());
            for (int index = 0; index < farSites.size(); index++) {
                final CityChunk site = farSites.get(index);
                final var hint = sampler.biomeHint(
                    capital.role(),
                    centerBlock(Math.addExact(minimumChunkX, site.x())),
                    centerBlock(Math.addExact(minimumChunkZ, site.z())),
                    CapitalTerrainSampler.SampleDomain.CITY_STENCIL
                );
                climateSites.add(new ClimateSite(
                    site,
                    climateHintRank(hint),
                    index
                ));
            }
            climateSites.sort(Comparator
                .comparingInt(ClimateSite::hintRank)
                .thenComparingInt(ClimateSite::ordinal));
            farOffsets = climateSites.stream()
                .limit(4L)
                .map(ClimateSite::offset)
                .toList();
        } else {
            farOffsets = farSites;
        }
        // The survey holds chunks relative to a centre; terrainScore places it on each candidate's
        // absolute centre.
        final var coarseProbe = coarseTerrainSurvey(shape);
        final var candidates = new ArrayList<TerrainCandidate>(
            farOffsets.size());
        for (final var site : farOffsets) {
            // Offsets are relative to the minimum chunk, so the absolute centre is their sum;
            // addExact throws rather than wrapping on int overflow.
            final var centerX = Math.addExact(minimumChunkX, site.x());
            final var centerZ = Math.addExact(minimumChunkZ, site.z());
            final var center = new CityChunk(centerX, centerZ);
            if (!sampleTerrain(sampler, terrainSamples, center)
                .matches(capital.role())) {
                continue;
            }
            // The ordinal is 29 plus the site's position in the full far-site list, so it does not
            // depend on whether the climate filter ran.
            candidates.add(new TerrainCandidate(
                site,
                terrainScore(centerX, centerZ, coarseProbe, sampler,
                    terrainSamples),
                29 + farSiteOffsets().indexOf(site)
            ));
        }
        candidates.sort(CapitalSettlementPlanner::compareTerrainCandidates);

        final var refinedProbe = refinedTerrainSurvey(shape);
        final var refined = new ArrayList<TerrainCandidate>(2);
        // Only the two coarse leaders are refined, and the refined list is sorted again on the
        // scores those candidates now carry.
        for (int index = 0; index < Math.min(2, candidates.size()); index++) {
            refined.add(refineTerrainCandidate(
                candidates.get(index),
                minimumChunkX,
                minimumChunkZ,
                refinedProbe,
                sampler,
                terrainSamples
            ));
        }
        refined.sort(CapitalSettlementPlanner::compareTerrainCandidates);
        int exactSites = 0;
        int improvements = 0;
        // A far site is only admitted when it beats the best existing edge tier,
        // or matches it with at least 8 blocks less witnessed relief.
        final int championTier = terrainFinalists.stream().mapToInt(
            CapitalSettlementPlanner::edgePreferenceTier).min()
            .orElse(Integer.MAX_VALUE);
        // Both champion values are taken once, from the finalists present before this pass, and
        // are not updated as far sites are admitted, so every runner faces the same bar.
        final long championRelief = terrainFinalists.stream().mapToLong(
            CapitalSettlementPlanner::witnessedEdgeRelief).min()
            .orElse(Long.MAX_VALUE);
        for (final var runner : refined) {
            // Caps exact assessments at two per pass.
            if (exactSites == 2) {
                break;
            }
            exactSites++;
            final var finalist = assessTerrainFinalist(
                shape,
                capital,
                policy,
                runner.offset(),
                minimumChunkX,
                minimumChunkZ,
                probe,
                sampler,
                terrainSamples,
                runner.ordinal()
            );
            // Rejects a runner when its exact assessment failed, when carving dropped any chunk of
            // the requested shape, or when a protected structure lies inside the site or on its
            // second exterior ring.
            if (finalist == null
                || finalist.shape().chunks().size() != shape.chunks().size()
                || finalist.site().protectedCount() != 0
                || finalist.outerProtected() != 0
            ) {
                continue;
            }
            // Example: with a best existing tier of 1 and best relief 20, a tier-1 runner passes
            // only with relief 12 or less, a tier-0 runner passes at any relief, and a tier-2
            // runner is skipped.
            if (!terrainFinalists.isEmpty()
                && (edgePreferenceTier(finalist) > championTier
                || edgePreferenceTier(finalist) == championTier
                && witnessedEdgeRelief(finalist)
                > championRelief - 8L)
            ) {
                continue;
            }
            terrainFinalists.add(finalist);
            improvements++;
        }
        // preferred_sites counts every finalist in the list, including those present before this
        // pass.
        LOGGER.info(
            "DTC flat capital {} far-site rescue climate_only={} coarse_sites={}"
                + " exact_sites={} improved_sites={} preferred_sites={}",
            capital.id(),
            climateOnly,
            candidates.size(),
            exactSites,
            improvements,
            terrainFinalists.stream()
                .filter(finalist -> preferredEdgeFinalist(finalist, shape))
                .count()
        );
    }

    /**
     * Builds a 5 by 5 grid of offsets at 16-chunk steps from -32 to 32 on each axis. It then adds
     * the eight offsets 16 chunks around the rough finalist, kept only within 64 chunks of the
     * baseline on each axis. Offsets in bestOfSiteOffsets are left out of both. The linked set
     * drops duplicates while keeping grid offsets first, and more than 20 results raises
     * IllegalStateException.
     */
    static List<CityChunk> wastelandHalfStepOffsets(
        CityChunk roughFinalist
    ) {
        Objects.requireNonNull(roughFinalist, "rough Wasteland finalist");
        final int halfStep = 16;
        final var existingOffsets = new HashSet<>(bestOfSiteOffsets());
        final var offsets = new LinkedHashSet<CityChunk>();
        for (int z = -2 * halfStep; z <= 2 * halfStep; z += halfStep) {
            for (int x = -2 * halfStep; x <= 2 * halfStep; x += halfStep) {
                final var offset = new CityChunk(x, z);
                if (!existingOffsets.contains(offset)) {
                    offsets.add(offset);
                }
            }
        }
        // Example: around a rough finalist at (48,16) the neighbours span x 32..64 and z 0..32;
        // the three with x = 32 are grid points, already added or excluded, so at most five new
        // offsets follow. Around (0,0) every neighbour is a grid point and nothing is appended.
        for (int z = -halfStep; z <= halfStep; z += halfStep) {
            for (int x = -halfStep; x <= halfStep; x += halfStep) {
                if (x == 0 && z == 0) {
                    continue;
                }
                final var offset = new CityChunk(
                    Math.addExact(roughFinalist.x(), x),
                    Math.addExact(roughFinalist.z(), z)
                );
                // addExact throws on int overflow before the 64-chunk limit is tested.
                if (Math.abs(offset.x()) <= 64
                    && Math.abs(offset.z()) <= 64
                    && !existingOffsets.contains(offset)
                ) {
                    offsets.add(offset);
                }
            }
        }
        if (offsets.size() > 20) {
            throw new IllegalStateException(
                "Wasteland half-step budget exceeded");
        }
        return List.copyOf(offsets);
    }

    /**
     * Runs around the best finalist under compareV5TerrainFinalists, or around the baseline when
     * the list is empty. Offsets that pass the role match are coarse-scored, up to eight are
     * refined and up to three get an exact assessment. Every assessed offset is recorded in
     * exactSites, whether or not it is admitted.
     */
    private static void rescueWastelandHalfStepSites(
        List<TerrainFinalist> finalists,
        CityShape shape,
        CapitalAnchor capital,
        CityLayoutPolicy policy,
        int minimumChunkX,
        int minimumChunkZ,
        PotentialStructureConflictProbe probe,
        CapitalTerrainSampler sampler,
        Map<CityChunk, CapitalTerrainSample> samples,
        List<CityChunk> refinedSurvey,
        Set<CityChunk> exactSites
    ) {
        final var rough = finalists.stream()
            .min(CapitalSettlementPlanner::compareV5TerrainFinalists)
            .orElse(null);
        final var anchor = rough == null ? new CityChunk(0, 0) : rough.offset();
        final var coarseSurvey = coarseTerrainSurvey(shape);
        final var candidates = new ArrayList<TerrainCandidate>();
        // The ordinal advances for every offset, matched or not, so it reflects the offset's
        // position in the half-step list.
        int ordinal = 29;
        for (final var offset : wastelandHalfStepOffsets(anchor)) {
            final var x = Math.addExact(minimumChunkX, offset.x());
            final var z = Math.addExact(minimumChunkZ, offset.z());
            if (sampleTerrain(sampler, samples, new CityChunk(x, z))
                .matches(capital.role())
            ) {
                candidates.add(new TerrainCandidate(
                    offset,
                    terrainScore(x, z, coarseSurvey, sampler, samples),
                    ordinal
                ));
            }
            ordinal++;
        }
        candidates.sort(CapitalSettlementPlanner::compareTerrainCandidates);
        // The four best coarse candidates come first. The set is then topped up to eight from a
        // second ordering that puts zero-first-element scores first, rising by the second element;
        // all other candidates follow in normal order.
        final var finalProbe = new LinkedHashSet<TerrainCandidate>();
        for (final var candidate : candidates) {
            if (finalProbe.size() == 4) {
                break;
            }
            finalProbe.add(candidate);
        }
        // Duplicates are found because both lists hold the same record instances, since the
        // record's long[] component compares by reference.
        final var byNearestSeaFirst = new ArrayList<>(candidates);
        byNearestSeaFirst.sort(Comparator
            .comparingLong((TerrainCandidate candidate) ->
                candidate.score()[0] == 0
                    ? candidate.score()[1]
                    : Long.MAX_VALUE)
            .thenComparing(CapitalSettlementPlanner::compareTerrainCandidates));
        for (final var candidate : byNearestSeaFirst) {
            if (finalProbe.size() == 8) {
                break;
            }
            finalProbe.add(candidate);
        }
        final var refined = new ArrayList<TerrainCandidate>(finalProbe.size());
        for (final var candidate : finalProbe) {
            refined.add(refineTerrainCandidate(
                candidate,
                minimumChunkX,
                minimumChunkZ,
                refinedSurvey,
                sampler,
                samples
            ));
        }
        refined.sort(CapitalSettlementPlanner::compareTerrainCandidates);
        // The exact set takes the two best refined runners, then the one with a zero first score
        // element and the lowest second element, then fills to three in refined order. Example: if
        // that runner is already in the top two, the set ignores it and the third refined runner
        // takes the last slot.
        final var exactRunners = new LinkedHashSet<TerrainCandidate>();
        for (final var runner : refined) {
            if (exactRunners.size() == 2) {
                break;
            }
            exactRunners.add(runner);
        }
        refined.stream()
            .filter(runner -> runner.score()[0] == 0)
            .min(Comparator
                .comparingLong((TerrainCandidate runner) -> runner.score()[1])
                .thenComparing(CapitalSettlementPlanner::compareTerrainCandidates))
            .ifPresent(exactRunners::add);
        for (final var runner : refined) {
            if (exactRunners.size() == 3) {
                break;
            }
            exactRunners.add(runner);
        }
        int exactSiteCount = 0;
        int improvements = 0;
        // With no rough finalist the bar is Long.MAX_VALUE, which admissibleWastelandRescue treats
        // as requiring no improvement; the summary log prints -1 instead.
        final long roughDelta = rough == null
            ? Long.MAX_VALUE
            : finalistWorstDelta(rough);
        for (final var runner : exactRunners) {
            exactSiteCount++;
            exactSites.add(runner.offset());
            final var finalist = assessTerrainFinalist(
                shape,
                capital,
                policy,
                runner.offset(),
                minimumChunkX,
                minimumChunkZ,
                probe,
                sampler,
                samples,
                runner.ordinal()
            );
            // Extrema feed only the log line and are computed for rejected runners too.
            final long[] extrema = sampledTerrainExtrema(
                shape, Math.addExact(minimumChunkX, runner.offset().x()),
                Math.addExact(minimumChunkZ, runner.offset().z()), samples);
            if (finalist != null) {
                LOGGER.info(
                    "DTC Wasteland rescue exact offset={},{} min_sample_y={} "
                        + "max_sample_y={} worst_delta={} wet={} ocean={} "
                        + "protected={} retained_chunks={}/{}",
                    runner.offset().x(), runner.offset().z(), extrema[0],
                    extrema[1], finalistWorstDelta(finalist),
                    finalist.site().wetCount() + finalist.fit().wetCount()
                        + finalist.outerScore()[2],
                    finalist.site().oceanCount() + finalist.outerOcean(),
                    finalist.site().protectedCount() + finalist.outerProtected(),
                    finalist.shape().chunks().size(), shape.chunks().size());
            } else {
                LOGGER.info(
                    "DTC Wasteland rescue exact offset={},{} min_sample_y={} "
                        + "max_sample_y={} rejected_by_existing_exact_checks",
                    runner.offset().x(), runner.offset().z(), extrema[0], extrema[1]);
            }
            // Only runners that pass admissibleWastelandRescue, measured against the rough
            // finalist's worst delta, join the caller's finalists.
            if (finalist == null
                || !admissibleWastelandRescue(
                    finalist, shape, roughDelta)
            ) {
                continue;
            }
            finalists.add(finalist);
            improvements++;
        }
        LOGGER.info(
            "DTC Wasteland half-step rescue center_candidates={} refined_sites={}"
                + " exact_sites={} improved_sites={} original_worst_delta={}",
            candidates.size(),
            refined.size(),
            exactSiteCount,
            improvements,
            rough == null ? -1 : roughDelta
        );
    }

    /**
     * Finds the lowest and highest surfaceY among cached samples inside the shape's bounding box
     * widened by two chunks around the origin. It scans the whole map and samples nothing new, so
     * only chunks that earlier stages sampled count, and it returns {-1, -1} when none fall
     * inside. Keys are widened to long before subtraction so the difference cannot overflow, and
     * an empty shape throws NoSuchElementException.
     */
    private static long[] sampledTerrainExtrema(
        CityShape shape, int originX, int originZ,
        Map<CityChunk, CapitalTerrainSample> samples
    ) {
        final int minX = shape.chunks().stream().mapToInt(CityChunk::x).min()
            .orElseThrow() - 2;
        final int maxX = shape.chunks().stream().mapToInt(CityChunk::x).max()
            .orElseThrow() + 2;
        final int minZ = shape.chunks().stream().mapToInt(CityChunk::z).min()
            .orElseThrow() - 2;
        final int maxZ = shape.chunks().stream().mapToInt(CityChunk::z).max()
            .orElseThrow() + 2;
        long low = Long.MAX_VALUE;
        long high = Long.MIN_VALUE;
        for (final var entry : samples.entrySet()) {
            final long localX = (long) entry.getKey().x() - originX;
            final long localZ = (long) entry.getKey().z() - originZ;
            if (localX < minX || localX > maxX
                || localZ < minZ || localZ > maxZ
            ) {
                continue;
            }
            low = Math.min(low, entry.getValue().surfaceY());
            high = Math.max(high, entry.getValue().surfaceY());
        }
        return low == Long.MAX_VALUE
            ? new long[] {-1L, -1L}
            : new long[] {low, high};
    }

    /**
     * Needs every requested chunk kept, no protected structure or ocean inside or on the exterior
     * ring, a zero first outer score element, and a worst delta of at most 32. When a rough
     * finalist exists, the delta must also beat its worst delta by at least 12. Example: rough
     * delta 40 needs 28 or less, rough delta 20 needs 8 or less, and rough delta 50 leaves the cap
     * of 32 as the binding limit.
     */
    private static boolean admissibleWastelandRescue(
        TerrainFinalist finalist,
        CityShape shape,
        long roughWorstDelta
    ) {
        return finalist.shape().chunks().size() == shape.chunks().size()
            && finalist.site().protectedCount() == 0
            && finalist.outerProtected() == 0
            && finalist.site().oceanCount() == 0
            && finalist.outerOcean() == 0
            && finalist.outerScore()[0] == 0
            && finalistWorstDelta(finalist) <= 32
            && (roughWorstDelta == Long.MAX_VALUE
                || finalistWorstDelta(finalist)
                <= roughWorstDelta - 12L);
    }

    /**
     * The stricter Wasteland test, ranked first in compareWastelandTerrainFinalists, with a relief
     * cap of 24.
     */
    private static boolean suitableWastelandSite(
        TerrainFinalist finalist, CityShape requested
    ) {
        return wastelandSiteWithinRelief(finalist, requested, 24);
    }

    /**
     * The same checks as admissibleWastelandRescue without the improvement over the rough
     * finalist, with the relief cap passed in.
     */
    private static boolean wastelandSiteWithinRelief(
        TerrainFinalist finalist, CityShape requested, int relief
    ) {
        return finalist.shape().chunks().size() == requested.chunks().size()
            && finalist.site().protectedCount() == 0
            && finalist.outerProtected() == 0
            && finalist.site().oceanCount() == 0
            && finalist.outerOcean() == 0
            && finalist.outerScore()[0] == 0
            && finalistWorstDelta(finalist) <= relief;
    }

    /**
     * Takes the worst of the outer score's second element, the site's max relief and the fit's
     * worst delta; for example 10, 18 and 14 give 18.
     */
    private static long finalistWorstDelta(
        TerrainFinalist finalist
    ) {
        return Math.max(finalist.outerScore()[1], Math.max(
            finalist.site().maxRelief(), finalist.fit().worstDelta()));
    }

    /**
     * Ranks finalists within relief 24 first, then those within 32, then by
     * compareV5TerrainFinalists. The flags are negated because Boolean.compare orders false before
     * true, so passing sites sort first.
     */
    private static int compareWastelandTerrainFinalists(
        TerrainFinalist left,
        TerrainFinalist right,
        CityShape requested
    ) {
        var ordering = Boolean.compare(
            !suitableWastelandSite(left, requested),
            !suitableWastelandSite(right, requested)
        );
        if (ordering == 0) {
            ordering = Boolean.compare(
                !wastelandSiteWithinRelief(left, requested, 32),
                !wastelandSiteWithinRelief(right, requested, 32)
            );
        }
        return ordering != 0 ? ordering
            : compareV5TerrainFinalists(left, right);
    }

    /**
     * Lower sorts first under compareTerrainScores. Centrality is the offset's Manhattan distance,
     * so (16,-32) measures 48 and loses a tie to (32,0) at 32.
     */
    private static int compareTerrainCandidates(
        TerrainCandidate left,
        TerrainCandidate right
    ) {
        final var score = compareTerrainScores(left.score(), right.score());
        if (score != 0) {
            return score;
        }
        // Equal scores go to the offset closest to the baseline, then to the earlier ordinal.
        final var centrality = Integer.compare(
            Math.abs(left.offset().x()) + Math.abs(left.offset().z()),
            Math.abs(right.offset().x()) + Math.abs(right.offset().z())
        );
        return centrality != 0
            ? centrality
            : Integer.compare(left.ordinal(), right.ordinal());
    }

    /**
     * True when elements 0, 2 and 3 are zero, element 1 is at most 1 and element 4 is within
     * maximumDelta; an array shorter than five elements throws.
     */
    private static boolean nearIdeal(long[] score, int maximumDelta) {
        return score[0] == 0
            && score[1] <= 1
            && score[2] == 0
            && score[3] == 0
            && score[4] <= maximumDelta;
    }

    /**
     * Returns nine relative chunks: the centre, the four corners of the shape's bounding box, and
     * one axis point two chunks beyond each box edge. Example: a box of x -3..4 and z -2..2 gives
     * axis points (-5,0), (6,0), (0,-4) and (0,4). An empty shape throws NoSuchElementException.
     */
    static List<CityChunk> coarseTerrainSurvey(CityShape shape) {
        final int minimumX = shape.chunks().stream()
            .mapToInt(CityChunk::x).min().orElseThrow();
        final int maximumX = shape.chunks().stream()
            .mapToInt(CityChunk::x).max().orElseThrow();
        final int minimumZ = shape.chunks().stream()
            .mapToInt(CityChunk::z).min().orElseThrow();
        final int maximumZ = shape.chunks().stream()
            .mapToInt(CityChunk::z).max().orElseThrow();
        return List.of(
            new CityChunk(0, 0),
            new CityChunk(minimumX, minimumZ),
            new CityChunk(maximumX, minimumZ),
            new CityChunk(minimumX, maximumZ),
            new CityChunk(maximumX, maximumZ),
            new CityChunk(Math.subtractExact(minimumX, 2), 0),
            new CityChunk(Math.addExact(maximumX, 2), 0),
            new CityChunk(0, Math.subtractExact(minimumZ, 2)),
            new CityChunk(0, Math.addExact(maximumZ, 2))
        );
    }

    /**
     * Returns null at the first failed check: a centre role mismatch, an ocean centre, a centre
     * blocked by the exact structure scan, carving that yields nothing, an unacceptable terrain
     * fit, or a second exterior ring of more than 512 chunks. The one scan is reused for carving,
     * the site assessment and the exterior protected count.
     */
    private static TerrainFinalist assessTerrainFinalist(
        CityShape shape,
        CapitalAnchor capital,
        CityLayoutPolicy policy,
        CityChunk offset,
        int minimumChunkX,
        int minimumChunkZ,
        PotentialStructureConflictProbe probe,
        CapitalTerrainSampler sampler,
        Map<CityChunk, CapitalTerrainSample> terrainSamples,
        int ordinal
    ) {
        final var centerX = Math.addExact(minimumChunkX, offset.x());
        final var centerZ = Math.addExact(minimumChunkZ, offset.z());
        final var center = new CityChunk(centerX, centerZ);
        final var sample = sampleTerrain(sampler, terrainSamples, center);
        if (!sample.matches(capital.role())) {
            return null;
        }
        // Ocean centres are never accepted.
        if (sample.hydrology()
            == com.ixnovik.cities.capital.planning.CapitalHydrology.OCEAN
        ) {
            return null;
        }

        // The scan covers the rectangle from localSiteRectangle, which includes the site and a
        // margin around it.
        final var anchorScan = requireExactScan(
            probe,
            localSiteRectangle(centerX, centerZ, shape)
        );
        if (anchorScan.blocks(centerX, centerZ)) {
            return null;
        }

        final var carved = carveShape(
            shape,
            centerX,
            centerZ,
            anchorScan,
            policy
        );
        if (carved.isEmpty()) {
            return null;
        }

        final var carvedShape = carved.orElseThrow();
        final var fit = CapitalTerrainFit.assess(
            carvedShape,
            centerX,
            centerZ,
            capital.role(),
            sampler,
            terrainSamples,
            sample.surfaceY()
        );
        if (!fit.acceptable()) {
            return null;
        }

        // The site assessment rejects nothing here; callers read its protected, ocean and wet
        // counts and its relief.
        final var site = FlatCapitalSiteAssessment.assess(
            carvedShape,
            centerX,
            centerZ,
            capital.role(),
            sampler,
            anchorScan::blocks,
            terrainSamples,
            sample.surfaceY()
        );
        final var exteriorSurvey = secondExteriorSurvey(carvedShape);
        if (exteriorSurvey.size() > 512) {
            return null;
        }
        final var outerScore = terrainScore(
            centerX,
            centerZ,
            exteriorSurvey,
            sampler,
            terrainSamples
        );
        int outerProtected = 0;
        int outerOcean = 0;
        // Each exterior chunk is tested against the same scan and sampled through the shared
        // cache, adding to the protected and ocean counts.
        for (final var relative : exteriorSurvey) {
            final var x = Math.addExact(centerX, relative.x());
            final var z = Math.addExact(centerZ, relative.z());
            if (anchorScan.blocks(x, z)) {
                outerProtected++;
            }
            final var exterior = sampleTerrain(
                sampler,
                terrainSamples,
                new CityChunk(x, z)
            );
            if (exterior.hydrology()
                == com.ixnovik.cities.capital.planning.CapitalHydrology.OCEAN
            ) {
                outerOcean++;
            }
        }
        return new TerrainFinalist(
            offset,
            centerX,
            centerZ,
            sample.surfaceY(),
            carvedShape,
            anchorScan,
            fit,
            site,
            outerScore,
            outerProtected,
            outerOcean,
            ordinal
        );
    }

    /**
     * Collects chunks exactly two neighbour steps outside the carved shape, as orderedNeighbors
     * defines them. The first ring is every neighbour of a border chunk outside the interior; the
     * second is every neighbour of the first ring in neither set. Hash sets drop duplicates, and
     * the sort by CityChunk's natural order gives a fixed list order.
     */
    static List<CityChunk> secondExteriorSurvey(CityShape carvedShape) {
        final var interior = carvedShape.chunks();
        final var firstExteriorRing = new HashSet<CityChunk>();
        for (final var border : carvedShape.borderChunks()) {
            for (final var neighbour : orderedNeighbors(border)) {
                if (!interior.contains(neighbour)) {
                    firstExteriorRing.add(neighbour);
                }
            }
        }
        final var secondExteriorRing = new HashSet<CityChunk>();
        for (final var exterior : firstExteriorRing) {
            for (final var neighbour : orderedNeighbors(exterior)) {
                if (!interior.contains(neighbour)
                    && !firstExteriorRing.contains(neighbour)
                ) {
                    secondExteriorRing.add(neighbour);
                }
            }
        }
        return secondExteriorRing.stream().sorted().toList();
    }

    /**
     * Builds the absolute chunk rectangle for the structure scan by moving the shape's bounding
     * box onto the centre and widening it on every side by materialRadius, floorDiv(79, 16) + 1 =
     * 5. Example: centre x 100 with shape x -3..3 spans x 92..108.
     */
    private static PotentialStructureConflictProbe.Rectangle localSiteRectangle(
        int centerX,
        int centerZ,
        CityShape shape
    ) {
        final int minimumX = shape.chunks().stream()
            .mapToInt(CityChunk::x).min().orElseThrow();
        final int maximumX = shape.chunks().stream()
            .mapToInt(CityChunk::x).max().orElseThrow();
        final int minimumZ = shape.chunks().stream()
            .mapToInt(CityChunk::z).min().orElseThrow();
        final int maximumZ = shape.chunks().stream()
            .mapToInt(CityChunk::z).max().orElseThrow();
        final int materialRadius = Math.floorDiv(79, 16) + 1;
        return new PotentialStructureConflictProbe.Rectangle(
            Math.subtractExact(Math.addExact(centerX, minimumX),
                materialRadius),
            Math.subtractExact(Math.addExact(centerZ, minimumZ),
                materialRadius),
            Math.addExact(Math.addExact(centerX, maximumX),
                materialRadius),
            Math.addExact(Math.addExact(centerZ, maximumZ),
                materialRadius)
        );
    }

/*
 * Picks and builds a flat capital site near an anchor by ranking nearby center offsets, ranking
 * the terrain finalists built on them, and turning one finalist into a CapitalCity. The offset
 * search builds a fixed grid of offsets, then reorders it by height and water seen in the
 * direction of greatest local contrast and by terrain scores. The two finalist comparators order
 * candidates by protected overlap, edge tier and terrain risk. assembleTerrainFinalist builds the
 * city from the street portfolio with an exit preflight and, when the sampler supports border
 * contracts, also requires a border width and an admissible exterior border. Every terrain lookup
 * goes through sampleTerrain with one shared evaluatedChunks map, whose size is logged as the
 * sample count.
 */
/*
 * Stateless holder of static planning steps; the only static field is the logger.
 */

    /** Orders finalists by protected overlap, edge tier and terrain risk, then by the remaining tie-breakers. */
    private static int compareTerrainFinalists(final TerrainFinalist first, final TerrainFinalist second) {
        final FlatCapitalSiteAssessment.Assessment firstSite = first.site();
        final FlatCapitalSiteAssessment.Assessment secondSite = second.site();
        // The first key is total protected overlap, counting the site and the outer ring together;
        // any protected chunk outweighs every terrain difference.
        int comparison = Integer.compare(
                firstSite.protectedCount() + first.outerProtected(),
                secondSite.protectedCount() + second.outerProtected());
        if (comparison == 0) {
            comparison = Integer.compare(
                    edgePreferenceTier(first),
                    edgePreferenceTier(second));
        }
        // Relief is the worst of three witnesses, namely outer relief (outerScore[1]), site max
        // relief and fit worst delta. For example 5, 9 and 4 give 9.
        final long firstRelief = Math.max(
                first.outerScore()[1],
                Math.max(firstSite.maxRelief(), first.fit().worstDelta()));
        final long secondRelief = Math.max(
                second.outerScore()[1],
                Math.max(secondSite.maxRelief(), second.fit().worstDelta()));
        // Hazards add site ocean, site river and outer hazards (outerScore[0]); wetness adds site,
        // fit and outer wet counts (outerScore[2]).
        final long firstHazards = firstSite.oceanCount()
                + firstSite.riverCount()
                + first.outerScore()[0];
        final long secondHazards = secondSite.oceanCount()
                + secondSite.riverCount()
                + second.outerScore()[0];
        final long firstWetness = firstSite.wetCount()
                + first.fit().wetCount()
                + first.outerScore()[2];
        final long secondWetness = secondSite.wetCount()
                + second.fit().wetCount()
                + second.outerScore()[2];
        // The combined risk is compared first, then each of its parts on its own, so two finalists
        // tie only when all of them match.
        if (comparison == 0) {
            comparison = Long.compare(
                    terrainRisk(firstHazards, firstRelief, firstWetness),
                    terrainRisk(secondHazards, secondRelief, secondWetness));
        }
        if (comparison == 0) {
            comparison = Long.compare(firstHazards, secondHazards);
        }
        if (comparison == 0) {
            comparison = Long.compare(firstRelief, secondRelief);
        }
        if (comparison == 0) {
            comparison = Long.compare(firstWetness, secondWetness);
        }
        if (comparison == 0) {
            comparison = Long.compare(
                    firstSite.totalCityRelief() + firstSite.totalRelief(),
                    secondSite.totalCityRelief() + secondSite.totalRelief());
        }
        if (comparison == 0) {
            // A smaller Manhattan drift from the default center wins. For example offset (8,-16)
            // scores 24 and offset (0,16) scores 16.
            comparison = Integer.compare(Math.abs(first.offset().x()) + Math.abs(first.offset().z()),
                    Math.abs(second.offset().x()) + Math.abs(second.offset().z()));
        }
        if (comparison == 0) {
            // The arguments are swapped on purpose, so a shape with more chunks sorts first.
            comparison = Integer.compare(second.shape().chunks().size(), first.shape().chunks().size());
        }
        // The ordinal is the last tie-breaker, so finalists with distinct ordinals always get a
        // strict, repeatable order.
        return comparison != 0 ? comparison : Integer.compare(first.ordinal(), second.ordinal());
    }

    /**
     * Alternate ordering that folds the offset drift into the risk value itself. It also counts
     * site ocean twice, once in hazards and once in the ocean sum, and it has no total-relief or
     * shape-size tie-breakers.
     */
    private static int compareV5TerrainFinalists(final TerrainFinalist first, final TerrainFinalist second) {
        int comparison = Integer.compare(
                first.site().protectedCount() + first.outerProtected(),
                second.site().protectedCount() + second.outerProtected());
        if (comparison == 0) {
            comparison = Integer.compare(
                    edgePreferenceTier(first),
                    edgePreferenceTier(second));
        }
        final int firstOcean = first.site().oceanCount() + first.outerOcean();
        final int secondOcean = second.site().oceanCount() + second.outerOcean();
        final long firstRelief = Math.max(first.outerScore()[1],
                Math.max(first.site().maxRelief(), first.fit().worstDelta()));
        final long secondRelief = Math.max(second.outerScore()[1],
                Math.max(second.site().maxRelief(), second.fit().worstDelta()));
        final long firstWetness = first.site().wetCount() + first.fit().wetCount() + first.outerScore()[2];
        final long secondWetness = second.site().wetCount() + second.fit().wetCount() + second.outerScore()[2];
        final long firstHazards = first.site().oceanCount() + first.site().riverCount()
                + first.outerScore()[0];
        final long secondHazards = second.site().oceanCount() + second.site().riverCount()
                + second.outerScore()[0];
        // Risk adds the Manhattan drift. For example, a risk of 40 at offset (8,8) becomes 56, so
        // a slightly riskier site closer to the center can win.
        final long firstRisk = terrainRisk(firstHazards + firstOcean, firstRelief, firstWetness)
                + Math.abs(first.offset().x()) + Math.abs(first.offset().z());
        final long secondRisk = terrainRisk(secondHazards + secondOcean, secondRelief, secondWetness)
                + Math.abs(second.offset().x()) + Math.abs(second.offset().z());
        if (comparison == 0) {
            comparison = Long.compare(firstRisk, secondRisk);
        }
        if (comparison == 0) {
            comparison = Long.compare(firstRelief, secondRelief);
        }
        if (comparison == 0) {
            comparison = Long.compare(firstWetness, secondWetness);
        }
        return comparison != 0 ? comparison : Integer.compare(first.ordinal(), second.ordinal());
    }

    /**
     * Edge relief is the largest of the boundary cut, site max relief and outer relief. Fit worst
     * delta is left out.
     */
    private static long witnessedEdgeRelief(final TerrainFinalist finalist) {
        return Math.max(
                finalist.site().maxBoundaryCut(),
                Math.max(finalist.site().maxRelief(), finalist.outerScore()[1]));
    }

    private static int edgePreferenceTier(final TerrainFinalist finalist) {
        // Two or more ocean witnesses put a finalist in the worst tier, whatever its relief; a
        // single ocean witness is tolerated.
        if (finalist.site().oceanCount() + finalist.outerOcean() > 1) {
            return 3;
        }
        // Lower relief gives a better tier: at most 12 gives 0, 13 to 24 gives 1, above 24 gives
        // 2. For example, relief 20 with one ocean witness gives tier 1.
        final long witnessedRelief = witnessedEdgeRelief(finalist);
        if (witnessedRelief <= 12L) {
            return 0;
        }
        if (witnessedRelief <= 24L) {
            return 1;
        }
        return 2;
    }

    /**
     * True only for a full-size shape with no protected overlap at all and the best edge tier.
     */
    private static boolean preferredEdgeFinalist(final TerrainFinalist finalist, final CityShape requestedShape) {
        return finalist.shape().chunks().size() == requestedShape.chunks().size()
                && finalist.site().protectedCount() == 0
                && finalist.outerProtected() == 0
                && edgePreferenceTier(finalist) == 0;
    }

    /**
     * Stricter than the edge preference: the shape must be full size, have no water, wet,
     * protected or hazard witnesses anywhere, and every relief witness must be at most 3.
     */
    private static boolean excellentTerrainFinalist(
            final TerrainFinalist finalist,
            final CityShape shape) {
        final FlatCapitalSiteAssessment.Assessment site = finalist.site();
        return finalist.shape().chunks().size() == shape.chunks().size()
                && site.oceanCount() == 0
                && site.riverCount() == 0
                && site.wetCount() == 0
                && finalist.fit().wetCount() == 0
                && site.protectedCount() == 0
                && finalist.outerProtected() == 0
                && finalist.outerScore()[0] == 0L
                && finalist.outerScore()[2] == 0L
                && site.maxRelief() <= 3
                && finalist.fit().worstDelta() <= 3
                && finalist.outerScore()[1] <= 3L;
    }

    /**
     * Returns null to reject the finalist. That happens when border planning is on but no border
     * width is allowed, when the assembled border area fails, or when assembly throws
     * IllegalArgumentException. Otherwise it returns the planned capital, with the border width
     * when border planning is on.
     */
    private static PlannedCapital assembleTerrainFinalist(
            final List<CityBuildingCandidate> candidates,
            final CapitalAnchor anchor,
            final PlanningIdentity identity,
            final TerrainFinalist finalist,
            final CapitalTerrainSampler terrainSampler,
            final Map<CityChunk, CapitalTerrainSample> evaluatedChunks,
            final long startedNanos,
            final int finalists) {
        // Border-contract planning is switched on by the sampler's capability, not by a parameter.
        // The width check runs before assembly, so costly assembly is skipped for sites that
        // cannot get a border.
        final boolean revision16 = terrainSampler.supportsFlatCapitalBorderContractPlanning();
        final OptionalInt revision16BorderWidth = revision16
                ? revision16BorderWidth(finalist)
                : OptionalInt.empty();
        if (revision16 && revision16BorderWidth.isEmpty()) {
            return null;
        }
        try {
            final AssembledCapital assembled = assembleGatewayPreferredCapitalFromStreetPortfolio(
                    candidates,
                    anchor,
                    identity,
                    finalist.shape(),
                    finalist.centerX(),
                    finalist.centerZ(),
                    finalist.surfaceY(),
                    Math.subtractExact(finalist.surfaceY(), 1),
                    exitPreflight(
                            finalist.scan(),
                            terrainSampler,
                            finalist.centerX(),
                            finalist.centerZ(),
                            anchor.role(),
                            Math.subtractExact(finalist.surfaceY(), 1)));
            final CapitalCity capital = assembled.city();
            // The border is checked against the assembled city, because the halo is built from its
            // final shape, center and ground level.
            if (revision16
                    && !revision16BorderAreaIsAdmissible(
                            capital,
                            revision16BorderWidth.orElseThrow(),
                            identity.worldSeed(),
                            finalist.scan(),
                            terrainSampler,
                            evaluatedChunks)) {
                return null;
            }
            LOGGER.info(
                    "DTC best-of flat capital {} envelope={}x{} lots={} terrain_sites={} exact_finalists={} "
                            + "samples={} site_ms={} center_chunk={},{} anchor_chunk={},{} drift_blocks={} "
                            + "wet_witnesses={} ocean_witnesses={} worst_delta={} boundary_relief={} "
                            + "exterior_relief={} edge_preference_tier={} gateway_certified={}",
                    anchor.id(),
                    finalist.shape().widthChunks(),
                    finalist.shape().depthChunks(),
                    capital.buildings().size(),
                    29,
                    finalists,
                    evaluatedChunks.size(),
                    (System.nanoTime() - startedNanos) / 1_000_000L,
                    finalist.centerX(),
                    finalist.centerZ(),
                    Math.floorDiv(anchor.position().getX(), 16),
                    Math.floorDiv(anchor.position().getZ(), 16),
                    Math.round(16.0D * Math.hypot(finalist.offset().x(), finalist.offset().z())),
                    finalist.site().wetCount() + finalist.outerScore()[2],
                    finalist.site().oceanCount() + finalist.outerOcean(),
                    Math.max(finalist.outerScore()[1],
                            Math.max(finalist.site().maxRelief(), finalist.fit().worstDelta())),
                    finalist.site().maxBoundaryCut(),
                    Math.max(finalist.site().maxRelief(), finalist.outerScore()[1]),
                    edgePreferenceTier(finalist),
                    assembled.exitSelection().certified());
            return revision16
                    ? planned(assembled, revision16BorderWidth.orElseThrow())
                    : planned(assembled);
        } catch (final IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Gives a border width only for a site that passed assessment with no wet, ocean or river
     * witness inside or outside, no outer protected chunk and a recommended radius. Site-level
     * protected count is not checked here.
     */
    private static OptionalInt revision16BorderWidth(final TerrainFinalist finalist) {
        final FlatCapitalSiteAssessment.Assessment site = finalist.site();
        if (site.failure() != FlatCapitalSiteAssessment.Failure.NONE
                || site.wetCount() > 0
                || site.oceanCount() > 0
                || site.riverCount() > 0
                || finalist.fit().wetCount() > 0
                || finalist.outerProtected() > 0
                || finalist.outerOcean() > 0
                || finalist.outerScore()[0] > 0L
                || finalist.outerScore()[2] > 0L
                || site.recommendedRadiusBlocks().isEmpty()) {
            return OptionalInt.empty();
        }
        // The width is at least 32 and at most 64. For example, radius 20 gives 32, radius 48
        // gives 48, and radius 70 gives empty, which rejects the site.
        final int width = Math.max(32, site.recommendedRadiusBlocks().orElseThrow());
        return width <= 64 ? OptionalInt.of(width) : OptionalInt.empty();
    }

    /** Every exterior border chunk must have been scanned, be free of blocking structures and be dry land. */
    private static boolean revision16BorderAreaIsAdmissible(
            final CapitalCity capital,
            final int maximumWidthBlocks,
            final long worldSeed,
            final PotentialStructureConflictProbe.Scan structureScan,
            final CapitalTerrainSampler terrainSampler,
            final Map<CityChunk, CapitalTerrainSample> evaluatedChunks) {
        // The halo is built one block above city ground, with the border width and the world seed,
        // so it is the same for the same city and seed.
        final FlatCapitalProceduralHalo halo = new FlatCapitalProceduralHalo(
                capital.shape(),
                capital.centerChunkX(),
                capital.centerChunkZ(),
                maximumWidthBlocks,
                Math.addExact(capital.cityGroundY(), 1),
                worldSeed,
                capital.id());
        // The contract is captured from the halo's row masks and blend widths, then checked again
        // against the same functions before any exterior chunk is inspected.
        final FlatCapitalBorderContract border = FlatCapitalBorderContract.captureProcedural(
                capital,
                maximumWidthBlocks,
                halo::haloRowMasks,
                halo::localBlendWidthAt);
        border.requireExactProceduralField(halo::haloRowMasks, halo::localBlendWidthAt);
        for (final FlatCapitalBorderContract.ChunkRows exteriorChunk : border.exteriorChunks()) {
            final PotentialStructureConflictProbe.Chunk chunk =
                    new PotentialStructureConflictProbe.Chunk(exteriorChunk.chunkX(), exteriorChunk.chunkZ());
            // A chunk the structure scan never asked about counts as a failure, like one that is
            // blocked, so the scan must already cover the whole border.
            if (!structureScan.requestedChunks().contains(chunk)
                    || structureScan.blocks(exteriorChunk.chunkX(), exteriorChunk.chunkZ())) {
                return false;
            }
            // Terrain goes through the shared map, so chunks already sampled during the offset
            // search are read from there.
            final CapitalTerrainSample terrain = sampleTerrain(
                    terrainSampler,
                    evaluatedChunks,
                    new CityChunk(exteriorChunk.chunkX(), exteriorChunk.chunkZ()));
            // The first chunk that is not dry land rejects the whole border; there is no partial
            // acceptance.
            if (!terrain.isDryLand()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds up to 25 offsets in survey order. First come those whose axes are each 0 or ±16, then
     * any other offset on an 8-chunk grid. If the survey holds every offset from -16 to 16, the
     * result is the full 5x5 grid with those 9 coarse points first.
     */
    private static List<CityChunk> terrainFitCenterOffsets(final List<CityChunk> survey) {
        final List<CityChunk> ordered = new ArrayList<>(25);
        for (final CityChunk offset : survey) {
            if ((offset.x() == 0 || Math.abs(offset.x()) == 16)
                    && (offset.z() == 0 || Math.abs(offset.z()) == 16)) {
                ordered.add(offset);
            }
        }
        final int spacing = 8;
        for (final CityChunk offset : survey) {
            // floorMod keeps negative offsets on the grid: -8 mod 8 is 0, where the % operator
            // would also give 0 but -3 would give -3 instead of 5.
            if (Math.floorMod(offset.x(), spacing) == 0
                    && Math.floorMod(offset.z(), spacing) == 0
                    && !ordered.contains(offset)) {
                ordered.add(offset);
            }
        }
        // The cap applies after both passes, so the first-pass points are never dropped in favour
        // of grid points.
        return List.copyOf(ordered.subList(0, Math.min(25, ordered.size())));
    }

    /**
     * Reorders the grid offsets for a requested shape: offsets with usable centers come first,
     * ranked by water and height, then the best of them are ranked again by full terrain score. If
     * nothing gives enough contrast, the grid order is kept.
     */
    private static List<CityChunk> terrainFitCenterOffsets(
            final List<CityChunk> survey,
            final CityShape requestedShape,
            final int defaultX,
            final int defaultZ,
            final DtcBiomeRole role,
            final PotentialStructureConflictProbe.Scan structureScan,
            final CapitalTerrainSampler terrainSampler,
            final Map<CityChunk, CapitalTerrainSample> evaluatedChunks) {
        final List<CityChunk> fallback = new ArrayList<>(terrainFitCenterOffsets(survey));
        CityChunk contrastDirection = null;
        long contrastRelief = -1L;
        // Only the first offset whose center is unblocked and matches the biome role is used to
        // find the contrast direction; the break below stops after that center.
        for (final CityChunk fallbackOffset : fallback) {
            final int centerX = Math.addExact(defaultX, fallbackOffset.x());
            final int centerZ = Math.addExact(defaultZ, fallbackOffset.z());
            if (structureScan.blocks(centerX, centerZ)) {
                continue;
            }
            final CapitalTerrainSample center = sampleTerrain(
                    terrainSampler,
                    evaluatedChunks,
                    new CityChunk(centerX, centerZ));
            if (!center.matches(role)) {
                continue;
            }
            for (final CityChunk offset : shapeAwareTerrainSurvey(requestedShape)) {
                final CapitalTerrainSample sampled = sampleTerrain(
                        terrainSampler,
                        evaluatedChunks,
                        new CityChunk(
                                Math.addExact(centerX, offset.x()),
                                Math.addExact(centerZ, offset.z())));
                // Contrast is the height difference plus 256 for ground that is not dry land, so
                // any wet neighbour outranks height alone. For example, a 10-block drop onto water
                // scores 266.
                final long relief = Math.abs((long) sampled.surfaceY() - (long) center.surfaceY())
                        + (sampled.isDryLand() ? 0L : 256L);
                if (relief > contrastRelief) {
                    contrastRelief = relief;
                    contrastDirection = offset;
                }
            }
            break;
        }
        // With no usable center, or at most 3 blocks of contrast, the grid order is returned as
        // is.
        if (contrastDirection == null || contrastRelief <= 3L) {
            return List.copyOf(fallback);
        }
        // fallbackOrder keeps the original grid positions, and the sort below falls back on them
        // for ties.
        final Map<CityChunk, Integer> fallbackOrder = new HashMap<>();
        final Map<CityChunk, long[]> legitimacySignals = new HashMap<>();
        for (int index = 0; index < fallback.size(); index++) {
            final CityChunk candidate = fallback.get(index);
            fallbackOrder.put(candidate, index);
            final int centerX = Math.addExact(defaultX, candidate.x());
            final int centerZ = Math.addExact(defaultZ, candidate.z());
            if (structureScan.blocks(centerX, centerZ)) {
                continue;
            }
            final CapitalTerrainSample center = sampleTerrain(
                    terrainSampler,
                    evaluatedChunks,
                    new CityChunk(centerX, centerZ));
            if (!center.matches(role)) {
                continue;
            }
            final CapitalTerrainSample opposite = sampleTerrain(
                    terrainSampler,
                    evaluatedChunks,
                    new CityChunk(
                            Math.addExact(centerX, contrastDirection.x()),
                            Math.addExact(centerZ, contrastDirection.z())));
            // Height signal is the larger distance from 72 of the center and the point in the
            // contrast direction.
            final long absoluteLand = Math.max(
                    Math.abs((long) center.surfaceY() - 72L),
                    Math.abs((long) opposite.surfaceY() - 72L));
            final int waterKind = waterRank(center, opposite);
            // Land tolerance is 0 for at most 3, 1 for at most 20, and 2 otherwise. For example,
            // heights 75 and 90 give absoluteLand 18 and tolerance 1.
            final int landTolerance = absoluteLand <= 3L ? 0 : absoluteLand <= 20L ? 1 : 2;
            legitimacySignals.put(candidate, new long[] {waterKind, landTolerance, absoluteLand});
        }
        // Offsets with signals sort before those without. Among them the order is water rank, then
        // tolerance, and raw height only when tolerance is not 0, so near-level sites keep grid
        // order.
        fallback.sort((Comparator<CityChunk>) (first, second) -> {
            final long[] firstSignal = legitimacySignals.get(first);
            final long[] secondSignal = legitimacySignals.get(second);
            if (firstSignal != null && secondSignal != null) {
                int comparison = Long.compare(firstSignal[0], secondSignal[0]);
                if (comparison != 0) {
                    return comparison;
                }
                comparison = Long.compare(firstSignal[1], secondSignal[1]);
                if (comparison != 0) {
                    return comparison;
                }
                if (firstSignal[1] != 0L) {
                    comparison = Long.compare(firstSignal[2], secondSignal[2]);
                    if (comparison != 0) {
                        return comparison;
                    }
                }
            } else if (firstSignal != null) {
                return -1;
            } else if (secondSignal != null) {
                return 1;
            }
            return Integer.compare(fallbackOrder.get(first), fallbackOrder.get(second));
        });
        // Only the top 8 offsets with signals get a full terrain score, which bounds the sampling
        // work.
        final List<CityChunk> candidates = fallback.stream()
                .filter(legitimacySignals::containsKey)
                .limit(8L)
                .collect(Collectors.toCollection(ArrayList::new));
        final CityChunk defaultOffset = new CityChunk(0, 0);
        // The default offset (0,0) is always scored when it has a signal, so at most 9 offsets are
        // scored.
        if (legitimacySignals.containsKey(defaultOffset) && !candidates.contains(defaultOffset)) {
            candidates.add(defaultOffset);
        }
        final List<CityChunk> shapeAwareSurvey = shapeAwareTerrainSurvey(requestedShape);
        final Map<CityChunk, long[]> finalistScores = new HashMap<>();
        for (final CityChunk candidate : candidates) {
            finalistScores.put(candidate, terrainScore(
                    Math.addExact(defaultX, candidate.x()),
                    Math.addExact(defaultZ, candidate.z()),
                    shapeAwareSurvey,
                    terrainSampler,
                    evaluatedChunks));
        }
        // Rebuilt from the fallback list after its sort, so ties in terrain score keep the signal
        // order rather than the raw grid order.
        final Map<CityChunk, Integer> finalistOrder = new HashMap<>();
        for (int index = 0; index < fallback.size(); index++) {
            finalistOrder.put(fallback.get(index), index);
        }
        candidates.sort((Comparator<CityChunk>) (first, second) -> {
            final int comparison = compareTerrainScores(
                    finalistScores.get(first),
                    finalistScores.get(second));
            return comparison != 0
                    ? comparison
                    : Integer.compare(
                            finalistOrder.get(first),
                            finalistOrder.get(second));
        });
        // The result holds the scored offsets in score order, then every other offset in signal
        // order; no offset is dropped.
        final List<CityChunk> ordered = new ArrayList<>(fallback.size());
        ordered.addAll(candidates);
        for (final CityChunk fallbackOffset : fallback) {
            if (!candidates.contains(fallbackOffset)) {
                ordered.add(fallbackOffset);
            }
        }
        return List.copyOf(ordered);
    }

    /**
     * Rank 2 if either sample is ocean or river, 0 if both are dry land, and 1 otherwise, such as
     * wet ground that is neither.
     */
    private static int waterRank(
            final CapitalTerrainSample first,
            final CapitalTerrainSample second) {
        if (first.hydrology() == CapitalHydrology.OCEAN
                || first.hydrology() == CapitalHydrology.RIVER
                || second.hydrology() == CapitalHydrology.OCEAN
                || second.hydrology() == CapitalHydrology.RIVER) {
            return 2;
        }
        return first.isDryLand() && second.isDryLand() ? 0 : 1;
    }

/*
 * Plans the layout of a capital city on a carved chunk shape. It can first re-rank candidate
 * centre offsets by terrain score and carved size. The layout pass then places the primary trader,
 * one building for each required category pool, the public and open land, and the infill
 * buildings, then assigns functional parking, plazas and parks and picks a road exit. One mutable
 * occupied set runs through all these steps, so their order decides which step gets which chunks.
 * Each step reads what the earlier ones claimed.
 */

    /**
     * Result of the road-exit search: the chosen exit, whether it passed certification, and
     * counters for how many candidates were seen, rejected by ownership or structures, or checked,
     * plus a tally of terrain failures and whether the candidate cap stopped the search.
     */
    private record RoadExitSelection(
            CapitalCity.RoadExit exit,
            boolean certified,
            int candidateCount,
            int ownershipRejected,
            int structureRejected,
            int checkedCandidates,
            Map<GatewayTerrainFailure, Integer> terrainFailures,
            boolean candidateCapHit) {}

    /**
     * Outcome of a gateway terrain check; NONE means the exit passed, and every other value names
     * the area and the test that failed.
     */
    enum GatewayTerrainFailure {
        NONE,
        EXTERNAL_BIOME,
        EXTERNAL_WET,
        EXTERNAL_GRADE,
        STENCIL_BIOME,
        STENCIL_WET,
        STENCIL_GRADE,
        STENCIL_UNWRITABLE,
        GATEWAY_BODY_BIOME,
        GATEWAY_BODY_WET,
        GATEWAY_BODY_GRADE,
        GATEWAY_BODY_UNWRITABLE
    }

    private record PlacedBuilding(
            CityBuildingCandidate candidate, CityBuildingPlacement placement) {}

    /**
     * Public land claimed before infill; outward can lie outside the shape, which is why the
     * caller checks containment before occupying it.
     */
    private record PublicLandUses(
            Set<CityChunk> footpaths, Set<CityChunk> parking, Set<CityChunk> plazas,
            Set<CityChunk> parks, CityChunk outward) {}

    private record PlacedTrader(CityBuildingPlacement placement, PrimaryTraderSite site) {}

    /**
     * Returns the fallback order untouched when the first usable offset already carves well;
     * otherwise it ranks every clear, biome-matching offset by terrain score and carved size, with
     * the remaining offsets after them in their original order.
     */
    private static List<CityChunk> diagnosticCenterOffsets(
            List<CityChunk> fallback, CityShape shape, int originChunkX, int originChunkZ,
            DtcBiomeRole role, PotentialStructureConflictProbe.Scan structures,
            CityLayoutPolicy layoutPolicy, CapitalTerrainSampler terrain, Map<CityChunk, CapitalTerrainSample> samples) {
        // Both passes walk this terrain-fit order, and its positions serve as the final
        // tie-breaker.
        List<CityChunk> legacy = terrainFitCenterOffsets(fallback);
        Map<CityChunk, Integer> snappedSize = new HashMap<>();
        Map<CityChunk, long[]> terrainScore = new HashMap<>();

        // Only the first clear, matching offset is checked: if it carves at least 85% of the
        // shape, the fallback order is kept unchanged.
        for (CityChunk level3 : legacy) {
            int cx = Math.addExact(originChunkX, level3.x());
            int cz = Math.addExact(originChunkZ, level3.z());
            CapitalTerrainSample sample = samples.get(new CityChunk(cx, cz));
            if (structures.blocks(cx, cz) || sample == null || !sample.matches(role)) {
                continue;
            }
            Optional<CityShape> carved = carveShape(shape, cx, cz, structures, layoutPolicy);
            // Widened to long before multiplying; e.g. a 40-chunk shape carved to 34 gives 3400 >=
            // 3400 and keeps the fallback, while 33 chunks gives 3300 and falls through to
            // ranking. A failed carve also falls through.
            if (carved.isPresent() && carved.orElseThrow().chunks().size() * 100L
                    >= shape.chunks().size() * 85L) {
                return fallback;
            }
            break;
        }

        // Offsets that are blocked, unsampled, of the wrong biome or impossible to carve get no
        // score and no size entry.
        for (CityChunk offset : legacy) {
            int cx = Math.addExact(originChunkX, offset.x());
            int cz = Math.addExact(originChunkZ, offset.z());
            CapitalTerrainSample sample = samples.get(new CityChunk(cx, cz));
            if (structures.blocks(cx, cz) || sample == null || !sample.matches(role)) {
                continue;
            }
            Optional<CityShape> carved = carveShape(shape, cx, cz, structures, layoutPolicy);
            if (carved.isEmpty()) {
                continue;
            }
            CityShape selected = carved.orElseThrow();
            snappedSize.put(offset, selected.chunks().size());
            terrainScore.put(offset, terrainScore(cx, cz, diagnosticFivePointSurvey(selected), terrain, samples));
        }

        // Original position of each offset, used when scores tie or are absent.
        Map<CityChunk, Integer> index = new HashMap<>();
        for (int i = 0; i < legacy.size(); i++) {
            index.put(legacy.get(i), i);
        }
        // Scored offsets first, ordered by terrain score, then larger carved shape, then original order.
        List<CityChunk> ranked = new ArrayList<>(legacy);
        ranked.sort((left, right) -> {
            long[] leftScore = terrainScore.get(left);
            long[] rightScore = terrainScore.get(right);
            // An offset with a score always sorts before one without; two unscored offsets keep
            // their legacy order.
            if (leftScore == null || rightScore == null) {
                return leftScore != null ? -1 : rightScore != null ? 1
                        : Integer.compare(index.get(left), index.get(right));
            }
            int compare = Long.compare(leftScore[0], rightScore[0]);
            if (compare == 0) {
                // Compares only whether the second score component exceeds 20, so every value up
                // to 20 ties here and later keys decide.
                compare = Long.compare(leftScore[1] > 20L ? 1L : 0L,
                        rightScore[1] > 20L ? 1L : 0L);
            }
            if (compare == 0) {
                compare = Long.compare(leftScore[2], rightScore[2]);
            }
            // Reached only when both second components are above 20, since the bucket compare
            // tied; then the smaller value wins before carved size is looked at.
            if (compare == 0 && leftScore[1] > 20L) {
                compare = Long.compare(leftScore[1], rightScore[1]);
            }
            if (compare == 0) {
                // Arguments reversed so the larger carved shape sorts first.
                compare = Integer.compare(snappedSize.get(right), snappedSize.get(left));
            }
            if (compare == 0) {
                compare = Long.compare(leftScore[1], rightScore[1]);
            }
            return compare != 0 ? compare : Integer.compare(index.get(left), index.get(right));
        });

        // Ranked already holds every legacy offset; fallback entries missing from it are appended,
        // so no candidate is dropped.
        Set<CityChunk> selected = new HashSet<>(ranked);
        List<CityChunk> complete = new ArrayList<>(fallback.size());
        complete.addAll(ranked);
        for (CityChunk candidate : fallback) {
            if (!selected.contains(candidate)) {
                complete.add(candidate);
            }
        }
        return List.copyOf(complete);
    }

    /**
     * Samples the origin plus four survey points at the start, quarter, three-quarter and end
     * positions; for a survey of 10 these are indices 0, 2, 7 and 9. The linked set drops repeats,
     * so short surveys give fewer than five points, and the survey must not be empty.
     */
    private static List<CityChunk> diagnosticFivePointSurvey(CityShape shape) {
        List<CityChunk> survey = shapeAwareTerrainSurvey(shape);
        Set<CityChunk> points = new LinkedHashSet<>();
        points.add(new CityChunk(0, 0));
        for (int index : List.of(0, survey.size() / 4, survey.size() * 3 / 4, survey.size() - 1)) {
            points.add(survey.get(index));
        }
        return List.copyOf(points);
    }

    /**
     * Same preflight with a fixed city ground height of 71.
     */
    private static ExitPreflight exitPreflight(
            PotentialStructureConflictProbe.Scan structures, CapitalTerrainSampler terrain,
            int chunkOriginX, int chunkOriginZ, DtcBiomeRole role) {
        return exitPreflight(structures, terrain, chunkOriginX, chunkOriginZ, role, 71);
    }

    private static ExitPreflight exitPreflight(
            PotentialStructureConflictProbe.Scan structures, CapitalTerrainSampler terrain,
            int chunkOriginX, int chunkOriginZ, DtcBiomeRole cityBiome, int cityGroundY) {
        return new ExitPreflight() {
            @Override
            public boolean structureClear(CapitalCity.RoadExit exit) {
                CityChunk chunk = exit.outwardChunk();
                int x = Math.addExact(chunkOriginX, chunk.x());
                int z = Math.addExact(chunkOriginZ, chunk.z());
                int outsideX = Math.addExact(x, exit.outwardDirection().chunkOffsetX());
                int outsideZ = Math.addExact(z, exit.outwardDirection().chunkOffsetZ());
                // Both the exit chunk and the next chunk past it must lie in the probe's requested
                // chunks and be unblocked; a chunk the scan never requested counts as not clear.
                return structures.requestedChunks().contains(new PotentialStructureConflictProbe.Chunk(x, z))
                        && structures.requestedChunks().contains(new PotentialStructureConflictProbe.Chunk(outsideX, outsideZ))
                        && !structures.blocks(x, z)
                        && !structures.blocks(outsideX, outsideZ);
            }

            @Override
            public GatewayTerrainFailure terrainFailure(CapitalCity.RoadExit exit) {
                CityChunk chunk = exit.outwardChunk();
                return gatewayTerrainFailure(
                        terrain, cityBiome, Math.addExact(chunkOriginX, chunk.x()),
                        Math.addExact(chunkOriginZ, chunk.z()), exit.outwardDirection(), cityGroundY);
            }
        };
    }

    /**
     * Order matters: gate and reserved large lots are claimed first, then the trader, then one
     * building per required pool, then public land, then infill, functional open space and the
     * exit. Each step sees only the chunks earlier steps left free.
     */
    private static AssembledCapital assembleCapital(
            List<CityBuildingCandidate> catalog, CapitalAnchor anchor, PlanningIdentity identity, CityShape shape,
            Set<CityChunk> gatePlatform, int centreX, int centreZ, int chunkOriginX, int chunkOriginZ,
            ExitPreflight exitPreflight, int exitSignatureCandidateCap) {
        Set<CityChunk> occupied = new HashSet<>(gatePlatform);
        List<CityBuildingPlacement> placements = new ArrayList<>();
        // Large lots are held back so the trader, required pools and public land cannot take them;
        // they are released again just before infill.
        Set<CityChunk> reservedLargeLots = largeLotCells(shape, gatePlatform, streetTopology(identity));
        occupied.addAll(reservedLargeLots);

        // The trader must be this exact pinned id, allowed in trader towns and carrying trader
        // metadata; otherwise planning fails at once.
        CityBuildingCandidate traderCandidate = catalog.stream()
                .filter(candidate -> "b7_cities:haendler1".equals(candidate.buildingId()))
                .filter(CityBuildingCandidate::allowedInTraderTown)
                .filter(candidate -> candidate.traderMetadata().isPresent())
                .findFirst().orElseThrow(() -> new IllegalArgumentException(
                        "Pinned catalog lacks the authorized primary trader building"));
        PlacedTrader trader = placeTrader(
                identity, anchor, shape, gatePlatform, occupied, traderCandidate,
                centreX, centreZ, chunkOriginZ);
        placements.add(trader.placement());
        occupied.addAll(trader.placement().footprint());

        Set<String> selectedBuildings = new HashSet<>();
        selectedBuildings.add(traderCandidate.buildingId());
        Map<String, Integer> capGroupCounts = new HashMap<>();
        Map<String, Integer> categoryCounts = new HashMap<>();
        capGroupCounts.put(traderCandidate.capGroup(), 1);
        recordSelectedCap(traderCandidate, categoryCounts);

        // Rank 0 is implied for the trader, so required pools start at 1 and infill continues from
        // wherever the pools stop.
        int rankIndex = 1;
        for (CategoryPool pool : REQUIRED_POOLS) {
            // Copied into an effectively final local because rankIndex changes each pass and the
            // lambdas below capture it.
            int candidateRankIndex = rankIndex;
            PlacedBuilding placed = orderedPool(catalog, identity, pool, candidateRankIndex)
                    .stream()
                    .filter(CapitalSettlementPlanner::eligibleForRequiredPool)
                    .filter(candidate -> !selectedBuildings.contains(candidate.buildingId()))
                    .filter(candidate -> withinCap(candidate, capGroupCounts, categoryCounts))
                    .map(candidate -> placeBuilding(identity, shape, gatePlatform, occupied, candidate, candidateRankIndex))
                    .flatMap(Optional::stream)
                    .findFirst().orElseThrow(() -> new IllegalArgumentException(
                            "Pinned catalog cannot fill required capital pool " + pool));
            placements.add(placed.placement());
            occupied.addAll(placed.placement().footprint());
            selectedBuildings.add(placed.candidate().buildingId());
            capGroupCounts.merge(placed.candidate().capGroup(), 1, Math::addExact);
            recordSelectedCap(placed.candidate(), categoryCounts);
            rankIndex++;
        }

        Set<CityChunk> remaining = shape.chunks().stream()
                .filter(chunk -> !occupied.contains(chunk)).collect(Collectors.toUnmodifiableSet());
        // Public and open uses need at least 12 free chunks; fewer aborts the whole plan.
        if (remaining.size() < 12) {
            throw new IllegalArgumentException("Capital has no room for public/open land uses");
        }
        PublicLandUses uses = publicLandUses(identity, shape, gatePlatform, remaining);
        occupied.addAll(uses.footpaths());
        occupied.addAll(uses.parking());
        occupied.addAll(uses.plazas());
        occupied.addAll(uses.parks());
        if (shape.chunks().contains(uses.outward())) {
            occupied.add(uses.outward());
        }
        // Releases the held large lots so infill can place large buildings there; chunks other
        // steps claimed stay occupied.
        occupied.removeAll(reservedLargeLots);
        infillCapital(catalog, identity, shape, gatePlatform, occupied, placements,
                selectedBuildings, capGroupCounts, categoryCounts, rankIndex);
        // Runs after infill so it only sees chunks no building took; its open space is merged with
        // the public-land sets when the city is built.
        FunctionalInfill functional = functionalInfill(
                identity, anchor.role(), shape, gatePlatform, uses.footpaths(), occupied, placements);
        // The exit is chosen last, from the final shape and gate, and its diagnostics travel with
        // the city.
        RoadExitSelection exitSelection = selectRoadExit(
                identity, shape, gatePlatform, exitPreflight,
                exitSignatureCandidateCap);

        CapitalCity capital = new CapitalCity(
                identity.cityId(), anchor.role(), centreX, centreZ, chunkOriginX, chunkOriginZ,
                shape, gatePlatform, uses.footpaths(), union(uses.parking(), functional.parking()),
                union(uses.plazas(), functional.plazas()), union(uses.parks(), functional.parks()),
                placements, trader.site(), Optional.of(
                exitSelection.exit()));
        return new AssembledCapital(capital, exitSelection);
    }

    private static void infillCapital(
            List<CityBuildingCandidate> catalog, PlanningIdentity identity, CityShape shape,
            Set<CityChunk> gatePlatform, Set<CityChunk> occupied,
            List<CityBuildingPlacement> placements, Set<String> selectedBuildings,
            Map<String, Integer> capGroupCounts, Map<String, Integer> categoryCounts, int rankIndex) {
        // Budget is 96% of the non-gate chunks, rounded up by adding 99 before the floor division;
        // e.g. 50 chunks with a 4-chunk gate gives (46*96+99)/100 = 4515/100 = 45.
        int budget = Math.floorDiv(
                Math.addExact(Math.multiplyExact(shape.chunks().size() - gatePlatform.size(), 96), 99), 100);
        // Starts from the area the trader and required buildings already cover, so the budget
        // counts them.
        int area = placements.stream().mapToInt(placement -> placement.footprint().size()).sum();
        Map<String, List<RankedTopLeft>> orderedLots = new HashMap<>();
        // Only capitals that pass this id check may use buildings that are not ordinary-capital
        // eligible.
        boolean includeLargeLots = largeLotCapital(identity.cityId());
        // Largest footprints are tried first, residential before other categories at equal size,
        // then by seeded rank and finally by id for a stable order.
        for (CityBuildingCandidate candidate : catalog.stream()
                .filter(CapitalSettlementPlanner::eligibleForCapitalInfill)
                .filter(item -> includeLargeLots || eligibleForOrdinaryCapital(item))
                .filter(candidate -> !selectedBuildings.contains(candidate.buildingId()))
                .sorted(Comparator.comparingInt((CityBuildingCandidate item) -> -footprintChunks(item))
                        .thenComparingInt(item -> residential(item) ? 0 : 1)
                        .thenComparingInt(item -> rank(identity, "infill-priority:" + item.buildingId(), 0, 0))
                        .thenComparing(CityBuildingCandidate::buildingId))
                .toList()) {
            // Stops once the building limits are reached or 64 distinct buildings are chosen; each
            // building id is placed at most once.
            if (infillComplete(placements.size(), area, budget)
                    || selectedBuildings.size() >= 64) {
                return;
            }
            if (!withinCap(candidate, capGroupCounts, categoryCounts)) {
                continue;
            }
            // Ranked lots are cached per building id, so a repeated id reuses the same order
            // rather than ranking again.
            Optional<PlacedBuilding> placed = placeBuildingAlong(
                    identity, shape, gatePlatform, occupied, candidate, rankIndex,
                    orderedLots.computeIfAbsent(
                            candidate.buildingId(),
                            id -> rankedTopLefts(shape, candidate, identity, "infill-lot:repeat:" + id)));
            if (placed.isEmpty()) {
                continue;
            }
            PlacedBuilding value = placed.orElseThrow();
            placements.add(value.placement());
            occupied.addAll(value.placement().footprint());
            selectedBuildings.add(candidate.buildingId());
            capGroupCounts.merge(candidate.capGroup(), 1, Math::addExact);
            recordSelectedCap(candidate, categoryCounts);
            // Rank index and area move forward only on a successful placement, so skipped
            // candidates use no rank.
            area += value.placement().footprint().size();
            rankIndex++;
        }
    }

    /**
     * Done at 120 buildings, or once there are at least 64 and the covered area meets the budget;
     * && binds tighter than ||.
     */
    private static boolean infillComplete(int buildingCount, int occupiedArea, int budget) {
        return buildingCount >= 120 || buildingCount >= 64 && occupiedArea >= budget;
    }

    /**
     * Assigns leftover chunks to parking, plazas and parks. Paired candidates must touch a
     * reachable chunk (gate or footpath) and a building, with per-use limits that depend on the
     * biome; every other reachable leftover chunk is then assigned with no limit.
     */
    private static FunctionalInfill functionalInfill(
            PlanningIdentity identity, DtcBiomeRole role, CityShape shape, Set<CityChunk> gatePlatform,
            Set<CityChunk> footpaths, Set<CityChunk> occupied, List<CityBuildingPlacement> placements) {
        Set<CityChunk> reachable = new HashSet<>(gatePlatform);
        reachable.addAll(footpaths);
        // Maps each building chunk to its category; where footprints overlap, the later placement
        // wins.
        Map<CityChunk, Set<String>> districts = new HashMap<>();
        for (CityBuildingPlacement placement : placements) {
            for (CityChunk chunk : placement.footprint()) {
                districts.put(chunk, Set.of(placement.category()));
            }
        }
        Set<CityChunk> free = new HashSet<>(shape.chunks());
        free.removeAll(occupied);
        // Pair candidates must touch both the reachable network and at least one building chunk.
        free.removeIf(chunk -> !adjacentTo(reachable, chunk) || !adjacentTo(districts.keySet(), chunk));
        Set<CityChunk> parking = new LinkedHashSet<>();
        Set<CityChunk> plazas = new LinkedHashSet<>();
        Set<CityChunk> parks = new LinkedHashSet<>();
        // The switches cover every biome role, so each role has a fixed order in which the uses
        // claim chunks.
        List<InfillUse> priority = switch (role) {
            case PINE_FOREST, SNOW -> List.of(InfillUse.PARK, InfillUse.PLAZA, InfillUse.PARKING);
            case DESERT -> List.of(InfillUse.PLAZA, InfillUse.PARKING, InfillUse.PARK);
            case BURNT_FOREST, RADIOACTIVE_WASTELAND -> List.of(InfillUse.PARKING, InfillUse.PLAZA, InfillUse.PARK);
        };
        for (InfillUse use : priority) {
            // Caps this use's set at 6, 4 or 2 chunks; the weights total 12, matching the budget
            // check below, and since chunks are added in pairs an even weight is never exceeded.
            int weight = switch (role) {
                case PINE_FOREST -> use == InfillUse.PARK ? 6 : use == InfillUse.PLAZA ? 4 : 2;
                case SNOW -> use == InfillUse.PLAZA ? 6 : use == InfillUse.PARK ? 4 : 2;
                case DESERT -> use == InfillUse.PLAZA ? 6 : use == InfillUse.PARKING ? 4 : 2;
                case BURNT_FOREST, RADIOACTIVE_WASTELAND -> use == InfillUse.PARKING ? 6 : use == InfillUse.PLAZA ? 4 : 2;
            };
            Set<CityChunk> target = switch (use) {
                case PARKING -> parking;
                case PLAZA -> plazas;
                case PARK -> parks;
            };
            List<CityChunk> candidates = free.stream()
                    .filter(chunk -> hasDistrictNeighbor(chunk, districts, use))
                    .sorted(Comparator.comparingInt((CityChunk chunk) -> rank(
                                    identity, "functional-" + use.name(), chunk.x(), chunk.z()))
                            .thenComparing(CityChunk::compareTo))
                    .toList();
            // Pair partners come only from this use's own candidates that are still unpaired.
            Set<CityChunk> unused = new HashSet<>(candidates);
            for (CityChunk chunk : candidates) {
                if (target.size() >= weight) {
                    break;
                }
                if (!unused.contains(chunk)) {
                    continue;
                }
                // Picks the lowest-ranked unused neighbour as the partner; a chunk with none is
                // skipped, so uses are only added two adjacent chunks at a time.
                CityChunk second = orderedNeighbors(chunk).stream()
                        .filter(unused::contains)
                        .min(Comparator.comparingInt((CityChunk item) -> rank(
                                identity, "functional-pair-" + use.name(), item.x(), item.z()))
                                .thenComparing(CityChunk::compareTo))
                        .orElse(null);
                if (second == null) {
                    continue;
                }
                target.add(chunk);
                target.add(second);
                unused.remove(chunk);
                unused.remove(second);
                free.remove(chunk);
                free.remove(second);
            }
        }
        // Counts only the paired chunks; the leftover pass below runs after this check and is not
        // limited by it.
        if (parking.size() + plazas.size() + parks.size() > 12) {
            throw new IllegalStateException("Functional public infill exceeded its fixed budget");
        }

        // Leftovers include free chunks that did not touch a building and any chunk that found no
        // partner.
        Set<CityChunk> unassigned = new HashSet<>(shape.chunks());
        unassigned.removeAll(occupied);
        unassigned.removeAll(parking);
        unassigned.removeAll(plazas);
        unassigned.removeAll(parks);
        // Sorted so the assignment order is deterministic; chunks with no reachable neighbour stay
        // unassigned.
        for (CityChunk chunk : unassigned.stream().sorted().toList()) {
            if (!adjacentTo(reachable, chunk)) {
                continue;
            }
            // A chunk next to a parking district becomes parking only when its seeded rank is
            // even; odd ranks fall through to the plaza and park tests.
            if (hasDistrictNeighbor(chunk, districts, InfillUse.PARKING)
                    && Math.floorMod(rank(identity, "leftover-parking", chunk.x(), chunk.z()), 2) == 0) {
                parking.add(chunk);
            } else if (hasDistrictNeighbor(chunk, districts, InfillUse.PLAZA)) {
                plazas.add(chunk);
            } else {
                parks.add(chunk);
            }
        }
        return new FunctionalInfill(Set.copyOf(parking), Set.copyOf(plazas), Set.copyOf(parks));
    }

    /**
     * True when any neighbouring building chunk has a category that suits the use; chunks with no
     * building map to an empty set.
     */
    private static boolean hasDistrictNeighbor(
            CityChunk chunk, Map<CityChunk, Set<String>> districts, InfillUse use) {
        for (CityChunk neighbor : orderedNeighbors(chunk)) {
            for (String category : districts.getOrDefault(neighbor, Set.of())) {
                boolean accepted = switch (use) {
                    // TRADER counts for parking and plazas, so the trader's footprint attracts
                    // both.
                    case PARKING -> Set.of("COMMERCIAL", "MEDICAL", "INDUSTRIAL", "WAREHOUSE", "TRADER").contains(category);
                    case PLAZA -> Set.of("COMMERCIAL", "MEDICAL", "LANDMARK", "TRADER").contains(category);
                    case PARK -> category.startsWith("RESIDENTIAL");
                };
                if (accepted) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns an unmodifiable union without changing either input.
     */
    private static Set<CityChunk> union(Set<CityChunk> first, Set<CityChunk> second) {
        Set<CityChunk> result = new HashSet<>(first);
        result.addAll(second);
        return Set.copyOf(result);
    }

    /**
     * The three open-space uses the functional pass can assign.
     */
    private enum InfillUse {
        PARKING, PLAZA, PARK
    }

    /**
     * Functional open space merged with the public-land sets when the city is built.
     */
    private record FunctionalInfill(
            Set<CityChunk> parking, Set<CityChunk> plazas, Set<CityChunk> parks) {}

/*
 * Builds capital-city plans: it screens building candidates for capital lots, derives an ordered
 * list of candidate shapes and a padded search rectangle around them, and assembles a city from
 * each street graph in a portfolio until one yields a certified gateway exit. Every assembly
 * checks exits through an ExitPreflight, and the rescue path wraps that preflight so each terrain
 * check draws on a shared GatewayRescueBudget. When no street graph certifies, the first
 * uncertified assembly is still returned and logged, and planning fails only when every graph
 * throws. Footpaths and amenity lots are ordered by ranks taken from the PlanningIdentity, with
 * fixed tie-breaks, so the same inputs always give the same plan.
 */
/*
 * Plans capital settlements: candidate shape portfolios, street-graph assembly
 * with gateway preflight, and the public land uses around footpaths.
 */
    private record Direction(int x, int z) {}
    /**
     * A three-chunk path leading away from a street chunk in one direction, plus the chunk just
     * past its far end.
     */
    private record FootpathCandidate(CityChunk street, Direction direction, List<CityChunk> path,
                                     CityChunk outward) {}
    /**
     * Same prefix test as the RESIDENTIAL pool.
     */
    private static boolean residential(final CityBuildingCandidate candidate) {
        return candidate.category().startsWith("RESIDENTIAL");
    }
    /**
     * Chunk area of the footprint; multiplyExact throws ArithmeticException instead of wrapping on
     * overflow.
     */
    private static int footprintChunks(final CityBuildingCandidate candidate) {
        return Math.multiplyExact(candidate.widthChunks(), candidate.depthChunks());
    }
    /**
     * Infill lots must pass the lot-pool rules and must not sit in the WILDERNESS band; a null
     * band passes the equals test.
     */
    static boolean eligibleForCapitalInfill(final CityBuildingCandidate candidate) {
        return infillLotAuthorized(candidate) && !"WILDERNESS".equals(candidate.placementBand());
    }
    /**
     * Required-pool candidates need only ordinary-capital eligibility outside the WILDERNESS band,
     * with no category or trader checks.
     */
    static boolean eligibleForRequiredPool(final CityBuildingCandidate candidate) {
        return eligibleForOrdinaryCapital(candidate) && !"WILDERNESS".equals(candidate.placementBand());
    }
    /** Large lots: at least 48 chunks, at most 8 chunks wide and 7 deep. */
    static boolean eligibleForCapitalLargeLot(final CityBuildingCandidate candidate) {
        // Example: 8 by 6 gives 48 and qualifies, 7 by 7 gives 49 and qualifies, 6 by 8 fails on
        // depth, 8 by 5 gives 40 and fails.
        final int footprint = Math.multiplyExact(candidate.widthChunks(), candidate.depthChunks());
        return candidate.allowedInCapital() && footprint >= 48 && candidate.widthChunks() <= 8
                && candidate.depthChunks() <= 7;
    }
    /** Ordinary or large-lot candidates without trader metadata whose category belongs to a lot pool. */
    static boolean infillLotAuthorized(final CityBuildingCandidate candidate) {
        // Residential is tested through the helper; the other three pools go through CategoryPool,
        // so a category outside every pool is refused even when size eligibility holds.
        return (eligibleForOrdinaryCapital(candidate) || eligibleForCapitalLargeLot(candidate))
                && candidate.traderMetadata().isEmpty()
                && (residential(candidate) || CategoryPool.COMMERCIAL.accepts(candidate.category())
                || CategoryPool.INDUSTRIAL.accepts(candidate.category())
                || CategoryPool.LANDMARK.accepts(candidate.category()));
    }

    /**
     * Convenience overload that fixes the city ground height at 71.
     */
    private static CapitalCity assembleCapitalFromStreetPortfolio(
            final List<CityBuildingCandidate> candidates, final CapitalAnchor anchor,
            final PlanningIdentity identity, final CityShape baseShape,
            final int centerX, final int centerZ, final int surfaceY, final ExitPreflight exitPreflight) {
        return nominalCityFromStreetPortfolio(candidates, anchor, identity, baseShape, centerX, centerZ, surfaceY, 71, exitPreflight);
    }

    /**
     * Overload with an explicit ground height; the rescue path passes the surface height minus one
     * here.
     */
    private static CapitalCity assembleCapitalFromStreetPortfolio(
            final List<CityBuildingCandidate> candidates, final CapitalAnchor anchor,
            final PlanningIdentity identity, final CityShape baseShape,
            final int centerX, final int centerZ, final int surfaceY,
            final int cityGroundY, final ExitPreflight exitPreflight) {
        return nominalCityFromStreetPortfolio(candidates, anchor, identity, baseShape, centerX, centerZ, surfaceY,
                cityGroundY, exitPreflight);
    }

    /**
     * Returns the gateway-preferred assembly's city whether or not its exit is certified; the only
     * difference an uncertified exit makes is the warning.
     */
    private static CapitalCity nominalCityFromStreetPortfolio(
            final List<CityBuildingCandidate> candidates, final CapitalAnchor anchor,
            final PlanningIdentity identity, final CityShape baseShape,
            final int centerX, final int centerZ, final int surfaceY,
            final int cityGroundY, final ExitPreflight exitPreflight) {
        final AssembledCapital nominal = assembleGatewayPreferredCapitalFromStreetPortfolio(
                candidates, anchor, identity, baseShape, centerX, centerZ, surfaceY, cityGroundY, exitPreflight);
        // The RoadExit is still read from an uncertified selection, so the selection always
        // carries a nominal exit.
        if (!nominal.exitSelection().certified()) {
            final CapitalCity.RoadExit exit = nominal.exitSelection().exit();
            // Without a certified gateway the city is still returned; the nominal exit is only logged.
            LOGGER.warn("UNPUBLISHABLE_FLAT_EXIT city_id={} center_chunk={},{} nominal_street={},{} direction={} reason=no_certified_gateway_in_bounded_street_portfolio city_remains_playable=true road_connected=false",
                    identity.cityId(), centerX, centerZ, exit.streetChunk().x(), exit.streetChunk().z(),
                    exit.outwardDirection());
        }
        return nominal.city();
    }

    /**
     * Walks the street-graph portfolio in order and returns the first assembly whose exit is
     * certified, else the first uncertified one; it throws only when every graph throws
     * IllegalArgumentException.
     */
    private static AssembledCapital assembleGatewayPreferredCapitalFromStreetPortfolio(
            final List<CityBuildingCandidate> candidates, final CapitalAnchor anchor,
            final PlanningIdentity identity, final CityShape baseShape,
            final int centerX, final int centerZ, final int surfaceY,
            final int cityGroundY, final ExitPreflight exitPreflight) {
        // Kept so the final exception can carry the last rejection as its cause.
        IllegalArgumentException lastFailure = null;
        AssembledCapital firstUncertified = null;
        int topologiesAssembled = 0;
        int totalCheckedCandidates = 0;
        // Portfolio order decides which graph wins, so the first certified graph in the list
        // always beats later ones.
        for (final Set<CityChunk> streetChunks : streetGraphPortfolio(baseShape, identity)) {
            try {
                // Each assembly may check at most 32 gateway candidates.
                final AssembledCapital planned = assembleCapital(candidates, anchor, identity, baseShape,
                        streetChunks, centerX, centerZ, surfaceY, cityGroundY, exitPreflight, 32);
                topologiesAssembled++;
                totalCheckedCandidates += planned.exitSelection().checkedCandidates();
                if (!planned.exitSelection().certified()) {
                    // Keep the first uncertified assembly as the fallback result.
                    firstUncertified = firstUncertified == null ? planned : firstUncertified;
                    continue;
                }
                // Logged only when an earlier graph was uncertified, so the message marks a
                // certification found on a later graph.
                if (firstUncertified != null) {
                    LOGGER.info("DTC flat capital {} found a certified gateway in the existing street fallback checked_gateway_candidates={} assembled_topologies={}",
                            identity.cityId(), totalCheckedCandidates, topologiesAssembled);
                }
                return planned;
            } catch (final IllegalArgumentException exception) {
                lastFailure = exception;
                LOGGER.info("DTC capital {} assembly rejected streets={} reason={}",
                        identity.cityId(), streetChunks.size(), exception.getMessage());
            }
        }
        // Reached when no graph certified; falls back to the first uncertified assembly and logs
        // its diagnostics.
        if (firstUncertified != null) {
            final RoadExitSelection selected = firstUncertified.exitSelection();
            LOGGER.debug("UNCERTIFIED_FLAT_EXIT_CANDIDATE city_id={} nominal_street={},{} direction={} reason=no_certified_3_7_3_y71_external_plane candidate_count={} ownership_rejected={} structure_rejected={} checked_candidates={} preflight_failures={} candidate_cap_hit={} assembled_topologies={} total_checked_candidates={} site_candidate_playable=true gateway_certified=false",
                    identity.cityId(), selected.exit().streetChunk().x(), selected.exit().streetChunk().z(),
                    selected.exit().outwardDirection(),
                    selected.candidateCount(), selected.ownershipRejected(), selected.structureRejected(),
                    selected.checkedCandidates(), selected.terrainFailures(), selected.candidateCapHit(),
                    topologiesAssembled, totalCheckedCandidates);
            return firstUncertified;
        }
        // Every graph threw, so there is no city to return.
        throw new IllegalArgumentException("Capital cannot be assembled with its bounded street-topology portfolio",
                lastFailure);
    }

    /** Retries the street graphs of the gateway rescue portfolio under a shared preflight budget. */
    private static PlannedCapital assembleGatewayRescue(
            final List<CityBuildingCandidate> candidates, final CapitalAnchor anchor,
            final PlanningIdentity identity, final TerrainFinalist finalist,
            final CapitalTerrainSampler sampler, final GatewayRescueBudget budget,
            final boolean skipPrimaryGraph) {
        // Built only so its size tells how many leading rescue-portfolio graphs to skip.
        final List<Set<CityChunk>> primary = streetGraphPortfolio(finalist.shape(), identity);
        // The preflight works one block below the surface, the same height later passed as city
        // ground.
        final ExitPreflight base = exitPreflight(finalist.scan(), sampler, finalist.centerX(), finalist.centerZ(),
                anchor.role(), Math.subtractExact(finalist.surfaceY(), 1));
        final List<Set<CityChunk>> portfolio = gatewayRescueStreetGraphPortfolio(finalist.shape(), identity,
                primary, base, sampler, anchor.role(), finalist.centerX(), finalist.centerZ(),
                Math.subtractExact(finalist.surfaceY(), 1));
        // Delegates to the base preflight but charges one budget unit per terrain check, so every
        // terrain test counts against the shared limit while structure checks stay free.
        final ExitPreflight preflight = new ExitPreflight() {
            @Override public boolean structureClear(final CapitalCity.RoadExit exit) {
                return base.structureClear(exit);
            }

            // Consume runs before the check, so a check that would go over budget throws before
            // any terrain is read.
            @Override public GatewayTerrainFailure terrainFailure(final CapitalCity.RoadExit exit) {
                budget.consume(1);
                return base.terrainFailure(exit);
            }
        };
        // With skipPrimaryGraph the loop starts after the first primary.size() entries; it also
        // stops as soon as the budget allowance reaches zero.
        for (int graph = skipPrimaryGraph ? primary.size() : 0;
             graph < portfolio.size() && budget.allowance() > 0; graph++) {
            try {
                // The per-assembly candidate cap is the current allowance, at most 32 and never
                // more than what remains.
                final AssembledCapital planned = assembleCapital(candidates, anchor, identity,
                        finalist.shape(), portfolio.get(graph), finalist.centerX(), finalist.centerZ(),
                        finalist.surfaceY(), Math.subtractExact(finalist.surfaceY(), 1), preflight,
                        budget.allowance());
                if (planned.exitSelection().certified()) {
                    LOGGER.info("DTC flat capital {} certified by bounded gateway rescue center_chunk={},{} graph_index={} checked_extra={}",
                            anchor.id(), finalist.centerX(), finalist.centerZ(), graph, budget.checked);
                    // Only a certified assembly ends the rescue; uncertified ones are dropped and
                    // the next graph is tried.
                    return planned(planned);
                }
            } catch (final IllegalArgumentException ignored) {
                // Try the next street graph.
            }
        }
        // Null signals that no graph in the rescue portfolio certified within the budget.
        return null;
    }

    /**
     * Picks the first footpath, in ranked order, that has at least nine accessible amenity lots,
     * and splits the first nine into parking, plazas and parks.
     */
    private static PublicLandUses publicLandUses(
            final PlanningIdentity identity, final CityShape shape,
            final Set<CityChunk> streetChunks, final Set<CityChunk> lotChunks) {
        final List<FootpathCandidate> footpaths = new ArrayList<>();
        // The four axis directions; every street chunk is tried in each of them.
        final List<Direction> directions = List.of(
                new Direction(1, 0), new Direction(0, 1), new Direction(-1, 0), new Direction(0, -1));
        // Example: street (0,0) going (1,0) gives path (1,0), (2,0), (3,0), far end (3,0) and
        // outward chunk (4,0).
        for (final CityChunk street : streetChunks) {
            for (final Direction direction : directions) {
                final List<CityChunk> path = new ArrayList<>(3);
                for (int i = 1; i <= 3; i++) {
                    path.add(new CityChunk(street.x() + direction.x() * i,
                            street.z() + direction.z() * i));
                }
                final CityChunk far = path.getLast();
                final CityChunk outward = new CityChunk(far.x() + direction.x(),
                        far.z() + direction.z());
                // The whole path must be lot chunks, the far end must touch no other street or
                // path cell, and the outward chunk must either leave the shape or be a lot.
                if (lotChunks.containsAll(path)
                        && isSoleFootpathNeighbor(far, path, streetChunks)
                        && (!shape.chunks().contains(outward) || lotChunks.contains(outward))) {
                    footpaths.add(new FootpathCandidate(street, direction, List.copyOf(path), outward));
                }
            }
        }
        // Primary key is the identity-seeded rank for the direction and street; ties fall back to
        // street order and then the direction components, so the order is fixed.
        footpaths.sort(Comparator.comparingInt((final FootpathCandidate path) -> rank(identity,
                        "footpath:" + path.direction().x() + ":" + path.direction().z(),
                        path.street().x(), path.street().z()))
                .thenComparing(FootpathCandidate::street)
                .thenComparingInt(path -> path.direction().x())
                .thenComparingInt(path -> path.direction().z()));

        // Footpaths are tried in rank order; the first with enough amenities is used even if a
        // later one has more.
        for (final FootpathCandidate footpath : footpaths) {
            final Set<CityChunk> footpathSet = Set.copyOf(footpath.path());
            // Lots next to a street or to this footpath count as accessible.
            final Set<CityChunk> approachable = new HashSet<>(streetChunks);
            approachable.addAll(footpathSet);
            // Candidates exclude the footpath cells and the outward chunk, and are ordered by an
            // identity-seeded rank with chunk order as the tie-break.
            final List<CityChunk> amenities = lotChunks.stream()
                    .filter(chunk -> !footpathSet.contains(chunk))
                    .filter(chunk -> !chunk.equals(footpath.outward()))
                    .filter(chunk -> adjacentTo(approachable, chunk))
                    .sorted(Comparator.comparingInt((CityChunk chunk) -> rank(identity,
                                    "amenity", chunk.x(), chunk.z()))
                            .thenComparing(CityChunk::compareTo))
                    .toList();
            // Example: with 12 accessible lots, positions 0 to 2 become parking, 3 to 5 plazas, 6
            // to 8 parks, and the rest stay as lots.
            if (amenities.size() >= 9) {
                return new PublicLandUses(footpathSet,
                        Set.copyOf(amenities.subList(0, 3)),
                        Set.copyOf(amenities.subList(3, 6)),
                        Set.copyOf(amenities.subList(6, 9)),
                        footpath.outward());
            }
        }
        // Reached when no candidate footpath exists or none has nine accessible lots; callers
        // catch IllegalArgumentException to move to another street graph.
        throw new IllegalArgumentException("Capital has no connected three-cell footpath with nine accessible amenities");
    }

    /** True when the far end touches exactly one street or path cell and that cell lies on the path. */
    private static boolean isSoleFootpathNeighbor(
            final CityChunk far, final List<CityChunk> path, final Set<CityChunk> streetChunks) {
        // Counts neighbours that are street or path cells and remembers the last one found.
        int neighbors = 0;
        CityChunk perpendicular = null;
        for (final CityChunk neighbor : orderedNeighbors(far)) {
            if (streetChunks.contains(neighbor) || path.contains(neighbor)) {
                neighbors++;
                perpendicular = neighbor;
            }
        }
        // With exactly one such neighbour, it must be a path cell, which rules out a far end
        // sitting against a street.
        return neighbors == 1 && path.contains(perpendicular);
    }

    private static PotentialStructureConflictProbe.Rectangle searchRectangle(
            final int centerX, final int centerZ, final List<CityShape> shapes) {
        // Null throws NullPointerException with the given message; the copy is then checked for
        // emptiness.
        final List<CityShape> portfolio = List.copyOf(Objects.requireNonNull(shapes, "capital shape portfolio"));
        if (portfolio.isEmpty()) {
            throw new IllegalArgumentException("Capital shape portfolio is empty");
        }
        // Bounds of all portfolio shapes, padded by 17 chunks on every side.
        final int minX = portfolio.stream().flatMap(shape -> shape.chunks().stream())
                .mapToInt(CityChunk::x).min().orElseThrow();
        final int maxX = portfolio.stream().flatMap(shape -> shape.chunks().stream())
                .mapToInt(CityChunk::x).max().orElseThrow();
        final int minZ = portfolio.stream().flatMap(shape -> shape.chunks().stream())
                .mapToInt(CityChunk::z).min().orElseThrow();
        final int maxZ = portfolio.stream().flatMap(shape -> shape.chunks().stream())
                .mapToInt(CityChunk::z).max().orElseThrow();
        // Example: shapes spanning x -5 to 5 and z -4 to 6 around centre (100, 200) give a
        // rectangle from (78, 179) to (122, 223).
        return new PotentialStructureConflictProbe.Rectangle(
                Math.addExact(centerX, Math.subtractExact(minX, 17)),
                Math.addExact(centerZ, Math.subtractExact(minZ, 17)),
                Math.addExact(centerX, Math.addExact(maxX, 17)),
                Math.addExact(centerZ, Math.addExact(maxZ, 17)));
    }

    /**
     * Candidate capital shapes: the minimum and 33-chunk compact trims, the base shape, then the
     * base shape grown one neighbour layer at a time inside the centered maximum square.
     */
    private static List<CityShape> capitalShapePortfolio(final CityShape baseShape,
                                                         final CityLayoutPolicy layoutPolicy) {
        final CityShape base = Objects.requireNonNull(baseShape, "capital base shape");
        final CitySizeRule rule = Objects.requireNonNull(layoutPolicy, "city layout policy")
                .rule(CitySizeClass.CAPITAL);
        // Centres the maximum square on zero; for a maximum of 9 it runs from -4 to 4, and for 10
        // from -5 to 4.
        final int origin = -Math.floorDiv(rule.maximumChunks(), 2);
        final int maximum = Math.addExact(origin, rule.maximumChunks() - 1);
        final int end = maximum;
        final List<CityShape> shapes = new ArrayList<>();
        // Trim to the rule's minimum edge; a trim that breaks the rule comes back as the base
        // shape itself.
        final CityShape minimumShape = compactCapitalShape(
                base, rule, rule.minimumChunks());
        final CityShape compactShape = compactCapitalShape(base, rule, 33);
        shapes.add(minimumShape);
        // Duplicates are skipped so the compact trim and the base shape appear only when they
        // differ from the shape before them.
        if (!compactShape.equals(minimumShape)) shapes.add(compactShape);
        if (!compactShape.equals(base)) shapes.add(base);
        // Insertion order is kept so each grown layer, and the shape built from it, comes out the
        // same on every run.
        Set<CityChunk> grown = new LinkedHashSet<>(base.chunks());
        // Bounded by the maximum edge so growth cannot run without end, even if the shape never
        // reaches the full square.
        for (int side = 0; side < rule.maximumChunks(); side++) {
            final Set<CityChunk> next = new LinkedHashSet<>(grown);
            for (final CityChunk chunk : grown) {
                for (final CityChunk neighbour : orderedNeighbors(chunk)) {
                    if (neighbour.x() >= origin && neighbour.x() <= end
                            && neighbour.z() >= origin && neighbour.z() <= end) {
                        next.add(neighbour);
                    }
                }
            }
            // No neighbour inside the square was added, so further layers would repeat this one.
            if (next.equals(grown)) break;
            grown = next;
            // Bounding-box extents of the grown layer give the width and depth passed to
            // CityShape.
            final int minX = grown.stream().mapToInt(CityChunk::x).min().orElseThrow();
            final int maxX = grown.stream().mapToInt(CityChunk::x).max().orElseThrow();
            final int minZ = grown.stream().mapToInt(CityChunk::z).min().orElseThrow();
            final int maxZ = grown.stream().mapToInt(CityChunk::z).max().orElseThrow();
            final int width = Math.addExact(Math.subtractExact(maxX, minX), 1);
            final int depth = Math.addExact(Math.subtractExact(maxZ, minZ), 1);
            try {
                // Each accepted layer is one larger candidate shape in the portfolio.
                shapes.add(new CityShape(CitySizeClass.CAPITAL, width, depth, grown));
            } catch (final IllegalArgumentException ignored) {
                // Layers that CityShape rejects are skipped.
            }
            // Stops once the layer spans the whole maximum square in both directions.
            if (width == rule.maximumChunks() && depth == rule.maximumChunks()) break;
        }
        // The returned list cannot be modified.
        return List.copyOf(shapes);
    }

    /**
     * Trims the base shape to a centered square whose edge is clamped to the size rule. A trim
     * that fills its bounding box loses its four corners; a trim outside the rule yields the base shape.
     */
    private static CityShape compactCapitalShape(final CityShape baseShape, final CitySizeRule rule, final int edge) {
        // Example: with a rule of 5 to 41, an edge of 33 stays 33 and the square runs from -16 to
        // 16; an edge of 50 would clamp to 41.
        final int clamped = Math.max(rule.minimumChunks(), Math.min(edge, rule.maximumChunks()));
        final int minimum = -Math.floorDiv(clamped, 2);
        final int maximum = Math.addExact(minimum, clamped - 1);
        // Keeps base-shape chunks inside the square in their original order; if none fall inside,
        // the width calculation below throws NoSuchElementException.
        final Set<CityChunk> chunks = baseShape.chunks().stream()
                .filter(chunk -> chunk.x() >= minimum && chunk.x() <= maximum
                        && chunk.z() >= minimum && chunk.z() <= maximum)
                .collect(Collectors.toCollection(LinkedHashSet::new));
        // Width and depth come from the trimmed chunks, not from the square, so a base shape
        // narrower than the square keeps its own extent.
        final int width = Math.addExact(chunks.stream().mapToInt(CityChunk::x).max().orElseThrow()
                - chunks.stream().mapToInt(CityChunk::x).min().orElseThrow(), 1);
        final int depth = Math.addExact(chunks.stream().mapToInt(CityChunk::z).max().orElseThrow()
                - chunks.stream().mapToInt(CityChunk::z).min().orElseThrow(), 1);
        // Any extent outside the size rule falls back to the untrimmed base shape.
        if (!rule.contains(width) || !rule.contains(depth)) {
            return baseShape;
        }
        // Example: a full 33 by 33 trim holds 1089 chunks and loses its four corners, leaving
        // 1085; a trim already missing cells keeps its corners.
        if (chunks.size() == (long) width * depth) {
            final int minimumX = chunks.stream().mapToInt(CityChunk::x).min().orElseThrow();
            final int maximumX = chunks.stream().mapToInt(CityChunk::x).max().orElseThrow();
            final int minimumZ = chunks.stream().mapToInt(CityChunk::z).min().orElseThrow();
            final int maximumZ = chunks.stream().mapToInt(CityChunk::z).max().orElseThrow();
            chunks.remove(new CityChunk(minimumX, minimumZ));
            chunks.remove(new CityChunk(minimumX, maximumZ));
            chunks.remove(new CityChunk(maximumX, minimumZ));
            chunks.remove(new CityChunk(maximumX, maximumZ));
        }
        // Width and depth are still those of the bounding box, since removing only the corners
        // leaves every row and column in use.
        return new CityShape(CitySizeClass.CAPITAL, width, depth, chunks);
    }

/*
 * Works out where a capital settlement sits relative to an anchor chunk, and how a road leaves it.
 * Center offsets up to 16 chunks from the anchor are ordered by Manhattan distance and by rank for
 * the planning identity; a few are then moved to the front by sampled terrain scores. Terrain
 * samples are stored per chunk in a map the caller supplies, so the coarse survey, the refined
 * survey and overlapping candidates share samples. A structure-conflict scan decides which chunks
 * are blocked: carving keeps the unblocked chunks reachable from the center, and exit selection
 * tries boundary streets in rank order against a capped gateway terrain test.
 */
    /**
     * Center offsets span -16..16 on each axis, which gives 33 × 33 = 1089 offsets. Only the nine
     * offsets whose coordinates are each 0 or ±16 are ever scored by terrain.
     */
    private static final int CENTER_RADIUS_CHUNKS = 16;
    /**
     * Caps how many non-center candidates get the costlier refined survey; the physical center is
     * scored on top of these when it qualifies.
     */
    private static final int PREFERRED_TERRAIN_CANDIDATE_LIMIT = 3;

    /**
     * Rejects a null scan, and a scan whose requested rectangle or structure policy root differs
     * from the request and the probe. Its blocks() answers can then be read as covering exactly
     * the asked-for rectangle under the probe's current policy.
     */
    private static PotentialStructureConflictProbe.Scan requireExactScan(
        PotentialStructureConflictProbe structureProbe,
        PotentialStructureConflictProbe.Rectangle requested
    ) {
        final var scan = Objects.requireNonNull(
            structureProbe.scan(requested),
            "Potential structure conflict probe returned null"
        );
        if (!requested.equals(scan.requestedChunks())
            || !structureProbe.structurePolicyRootSha256().equals(scan.structurePolicyRootSha256())) {
            throw new IllegalArgumentException(
                "Potential structure conflict scan differs from its exact request or policy root"
            );
        }
        return scan;
    }

    /**
     * Sorts by Manhattan distance, then by rank under the "physical-center" label, then by
     * CityChunk natural order, so the order is total and repeatable. For example, (0,0) is always
     * first at distance 0, and the four distance-1 offsets follow in rank order. With a radius of
     * 16, addExact cannot overflow here.
     */
    private static List<CityChunk> orderedCenterOffsets(PlanningIdentity identity) {
        final List<CityChunk> offsets = new ArrayList<>();
        for (int dz = -CENTER_RADIUS_CHUNKS; dz <= CENTER_RADIUS_CHUNKS; dz++) {
            for (int dx = -CENTER_RADIUS_CHUNKS; dx <= CENTER_RADIUS_CHUNKS; dx++) {
                offsets.add(new CityChunk(dx, dz));
            }
        }
        offsets.sort(Comparator
            .comparingInt(
                (CityChunk offset) -> Math.addExact(Math.abs(offset.x()), Math.abs(offset.z()))
            )
            .thenComparingInt(offset -> rank(
                identity,
                "physical-center",
                offset.x(),
                offset.z()
            ))
            .thenComparing(CityChunk::compareTo));
        return List.copyOf(offsets);
    }

    /**
     * The coarse pass scores each qualifying candidate with five samples: the candidate itself
     * plus the shape's extreme x and z offsets along each axis. The best three non-center
     * candidates, and the center if it qualified, are then rescored with the refined survey and
     * moved to the front. When no non-center candidate survives, the plain distance/rank order
     * comes back unchanged.
     */
    private static List<CityChunk> terrainPreferredCenterOffsets(
        PlanningIdentity identity,
        CityShape shape,
        CapitalAnchor anchor,
        int anchorChunkX,
        int anchorChunkZ,
        PotentialStructureConflictProbe.Scan structureScan,
        CapitalTerrainSampler terrainSampler,
        Map<CityChunk, CapitalTerrainSample> terrainCache
    ) {
        final List<CityChunk> originalOffsets = orderedCenterOffsets(identity);
        // These bounds come from the shape's own offsets, so an empty shape throws
        // NoSuchElementException from orElseThrow.
        final int minOffsetX = shape.chunks().stream().mapToInt(CityChunk::x).min().orElseThrow();
        final int maxOffsetX = shape.chunks().stream().mapToInt(CityChunk::x).max().orElseThrow();
        final int minOffsetZ = shape.chunks().stream().mapToInt(CityChunk::z).min().orElseThrow();
        final int maxOffsetZ = shape.chunks().stream().mapToInt(CityChunk::z).max().orElseThrow();
        // Fast pass: lightweight 5-sample axis survey for initial ranking
        final List<CityChunk> survey = List.of(
            new CityChunk(0, 0),
            new CityChunk(minOffsetX, 0),
            new CityChunk(maxOffsetX, 0),
            new CityChunk(0, minOffsetZ),
            new CityChunk(0, maxOffsetZ)
        );
        final Map<CityChunk, long[]> scores = new HashMap<>();
        final List<CityChunk> candidates = new ArrayList<>();
        for (CityChunk offset : originalOffsets) {
            // Only offsets whose coordinates are each zero or at the full radius are ranked by terrain.
            if ((offset.x() != 0 && Math.abs(offset.x()) != CENTER_RADIUS_CHUNKS)
                || (offset.z() != 0 && Math.abs(offset.z()) != CENTER_RADIUS_CHUNKS)) {
                continue;
            }
            final int candidateX = Math.addExact(anchorChunkX, offset.x());
            final int candidateZ = Math.addExact(anchorChunkZ, offset.z());
            // A blocked candidate is dropped before any terrain sample is taken for it.
            if (structureScan.blocks(candidateX, candidateZ)) {
                continue;
            }
            final var sample = sampleTerrain(
                terrainSampler,
                terrainCache,
                new CityChunk(candidateX, candidateZ)
            );
            // The candidate's own chunk must match the anchor's biome role; only then are survey
            // samples spent on it.
            if (!sample.matches(anchor.role())) {
                continue;
            }
            final long[] terrainScore = terrainScore(
                candidateX,
                candidateZ,
                survey,
                terrainSampler,
                terrainCache
            );
            scores.put(offset, terrainScore);
            candidates.add(offset);
        }
        // Every offset in candidates has a score entry, so the comparator never sees a null array.
        candidates.sort((first, second) -> compareTerrainScores(
            scores.get(first),
            scores.get(second)
        ));
        // Refined pass: shape-aware survey for the top 3 candidates
        final CityChunk physicalCenter = new CityChunk(0, 0);
        // The center is left out here so that three alternatives are chosen; the center competes
        // separately below, and only if it passed the block and role checks.
        final List<CityChunk> topCandidates = candidates.stream()
            .filter(offset -> !offset.equals(physicalCenter))
            .limit(PREFERRED_TERRAIN_CANDIDATE_LIMIT)
            .toList();
        if (!topCandidates.isEmpty()) {
            final List<CityChunk> refinedSurvey = refinedTerrainSurvey(shape);
            final Map<CityChunk, long[]> refinedScores = new HashMap<>();
            // A center that was blocked or failed the role check gets no refined score. It then
            // falls behind every promoted offset in the result.
            if (scores.containsKey(physicalCenter)) {
                refinedScores.put(physicalCenter, terrainScore(
                    anchorChunkX,
                    anchorChunkZ,
                    refinedSurvey,
                    terrainSampler,
                    terrainCache
                ));
            }
            for (CityChunk offset : topCandidates) {
                refinedScores.put(offset, terrainScore(
                    Math.addExact(anchorChunkX, offset.x()),
                    Math.addExact(anchorChunkZ, offset.z()),
                    refinedSurvey,
                    terrainSampler,
                    terrainCache
                ));
            }
            return promoteRefinedTerrainSites(originalOffsets, refinedScores);
        }
        return originalOffsets;
    }


    /**
     * Puts the keys of refinedScores first, ordered by compareTerrainScores with ties broken by
     * their index in offsets, and then appends every other offset in its original order. Example:
     * with offsets [A,B,C,D] and refined scores where C beats A, the result is [C,A,B,D].
     */
    static List<CityChunk> promoteRefinedTerrainSites(
        List<CityChunk> offsets,
        Map<CityChunk, long[]> refinedScores
    ) {
        final var promotedRanks = new ArrayList<>(refinedScores.keySet());
        promotedRanks.sort((first, second) -> {
            final int scoreOrder = compareTerrainScores(
                refinedScores.get(first),
                refinedScores.get(second)
            );
            return scoreOrder != 0 ? scoreOrder : Integer.compare(
                offsets.indexOf(first),
                offsets.indexOf(second)
            );
        });
        final var reordered = new ArrayList<CityChunk>(offsets.size());
        reordered.addAll(promotedRanks);
        for (CityChunk offset : offsets) {
            if (!refinedScores.containsKey(offset)) {
                reordered.add(offset);
            }
        }
        return List.copyOf(reordered);
    }


    /**
     * Builds a 5 × 5 grid of target points from fivePointAxis on each axis and snaps each point to
     * the nearest shape chunk by squared distance, with ties going to natural order. The
     * LinkedHashSet drops repeats and keeps first-seen order (z outer, x inner), so the result has
     * at most 25 chunks, all inside the shape.
     */
    static List<CityChunk> shapeAwareTerrainSurvey(CityShape shape) {
        final List<CityChunk> shapeChunks = shape.chunks().stream().sorted().toList();
        final int minX = shapeChunks.stream().mapToInt(CityChunk::x).min().orElseThrow();
        final int maxX = shapeChunks.stream().mapToInt(CityChunk::x).max().orElseThrow();
        final int minZ = shapeChunks.stream().mapToInt(CityChunk::z).min().orElseThrow();
        final int maxZ = shapeChunks.stream().mapToInt(CityChunk::z).max().orElseThrow();
        final List<Integer> xSamples = fivePointAxis(minX, maxX);
        final List<Integer> zSamples = fivePointAxis(minZ, maxZ);
        final Set<CityChunk> sampleChunks = new LinkedHashSet<>();
        for (int sampleZ : zSamples) {
            for (int sampleX : xSamples) {
                sampleChunks.add(shapeChunks.stream()
                    .min(Comparator
                        .comparingLong((CityChunk chunk) -> squaredDistance(chunk, sampleX, sampleZ))
                        .thenComparing(CityChunk::compareTo))
                    .orElseThrow());
            }
        }
        return List.copyOf(sampleChunks);
    }

    /**
     * Interior samples come first, followed by FlatCapitalSiteAssessment's coarse exterior
     * witnesses; any witness already present is dropped by the set.
     */
    static List<CityChunk> refinedTerrainSurvey(CityShape shape) {
        final var survey = new LinkedHashSet<>(shapeAwareTerrainSurvey(shape));
        survey.addAll(FlatCapitalSiteAssessment.coarseExteriorWitnesses(shape));
        return List.copyOf(survey);
    }

    /**
     * Example: min -6 and max 9 give [-6, -3, 0, 4, 9]. floorDiv rounds toward negative infinity,
     * so min -7 gives -4 as its midpoint.
     */
    private static List<Integer> fivePointAxis(int min, int max) {
        return List.of(min, Math.floorDiv(min, 2), 0, Math.floorDiv(max, 2), max);
    }

    private static long squaredDistance(CityChunk chunk, int x, int z) {
        // Both coordinates are widened to long before subtracting, so the difference and its
        // square cannot overflow int.
        final long dx = chunk.x() - (long) x;
        final long dz = chunk.z() - (long) z;
        return dx * dx + dz * dz;
    }

    /** Lower score is better. The first entry counts river or ocean samples. */
    private static long[] terrainScore(
        int chunkX,
        int chunkZ,
        List<CityChunk> surveyOffsets,
        CapitalTerrainSampler terrainSampler,
        Map<CityChunk, CapitalTerrainSample> terrainCache
    ) {
        // The reference height is the candidate's own surfaceY minus 1. Each survey sample is
        // compared using its oceanFloorY minus 1; for example, surfaceY 70 with a sample
        // oceanFloorY of 64 gives a delta of |63 − 69| = 6. Survey offsets are relative to the
        // candidate, and the candidate's own chunk counts only if the survey contains (0,0).
        final long targetY = Math.subtractExact(
            sampleTerrain(terrainSampler, terrainCache, new CityChunk(chunkX, chunkZ)).surfaceY(),
            1
        );
        long waterOrFloodChunks = 0;
        long nonLandChunks = 0;
        long maxElevationDelta = 0;
        long sumAbsoluteDelta = 0;
        long minLocalHeight = Long.MAX_VALUE;
        long maxLocalHeight = Long.MIN_VALUE;
        for (CityChunk offset : surveyOffsets) {
            final CapitalTerrainSample sample = sampleTerrain(
                terrainSampler,
                terrainCache,
                new CityChunk(
                    Math.addExact(chunkX, offset.x()),
                    Math.addExact(chunkZ, offset.z())
                )
            );
            final long localWalkY = sample.oceanFloorY() - 1L;
            final long elevationDelta = Math.abs(localWalkY - targetY);
            maxElevationDelta = Math.max(maxElevationDelta, elevationDelta);
            sumAbsoluteDelta += elevationDelta;
            minLocalHeight = Math.min(minLocalHeight, localWalkY);
            maxLocalHeight = Math.max(maxLocalHeight, localWalkY);
            if (!sample.isDryLand()) {
                nonLandChunks++;
            }
            if (sample.hydrology() == CapitalHydrology.OCEAN
                || sample.hydrology() == CapitalHydrology.RIVER) {
                waterOrFloodChunks++;
            }
        }
        // Layout: [river/ocean count, largest delta, non-dry-land count, height range, sum of
        // deltas]. compareTerrainScores and terrainRisk index into this order.
        return new long[]{
            waterOrFloodChunks,
            maxElevationDelta,
            nonLandChunks,
            maxLocalHeight - minLocalHeight,
            sumAbsoluteDelta
        };
    }

    /**
     * Orders first by the combined risk of the first three entries, and only on equal risk by
     * comparing all five entries in turn. Both arrays are assumed to have the same length.
     */
    private static int compareTerrainScores(long[] first, long[] second) {
        final int riskOrder = Long.compare(
            terrainRisk(first[0], first[1], first[2]),
            terrainRisk(second[0], second[1], second[2])
        );
        if (riskOrder != 0) {
            return riskOrder;
        }
        for (int index = 0; index < first.length; index++) {
            final int order = Long.compare(first[index], second[index]);
            if (order != 0) {
                return order;
            }
        }
        return 0;
    }

    /**
     * Example: 1 river sample, a delta of 15 and 2 non-land samples give 25 + 15 + 6 + 4 = 50. No
     * water with a delta of 20 gives 20 + 16 = 36, so the dry but steeper site ranks ahead.
     */
    static long terrainRisk(
        long waterOrFloodChunks,
        long maxElevationDelta,
        long nonLandChunks
    ) {
        // One river or ocean sample outweighs twelve blocks of local relief; relief beyond
        // twelve blocks counts triple.
        return 25L * waterOrFloodChunks
            + maxElevationDelta
            + 2L * Math.max(0, maxElevationDelta - 12)
            + 2L * nonLandChunks;
    }

    /**
     * Each chunk is sampled at its center block the first time it is seen, and the stored sample
     * is reused after that. A null sample throws out of computeIfAbsent, so nothing is stored for
     * that chunk.
     */
    private static CapitalTerrainSample sampleTerrain(
        CapitalTerrainSampler terrainSampler,
        Map<CityChunk, CapitalTerrainSample> cache,
        CityChunk chunk
    ) {
        return cache.computeIfAbsent(chunk, key -> Objects.requireNonNull(
            terrainSampler.sample(centerBlock(key.x()), centerBlock(key.z())),
            "Capital terrain sampler returned null"
        ));
    }

    /**
     * Returns empty when the anchor chunk itself is blocked, when (0,0) is not among the open
     * offsets, when the bounding box width or depth falls outside the capital size rule, or when
     * CityShape rejects the result. Width and depth are bounding-box spans, so a ring of chunks
     * from x -3 to 4 has width 8 even if its middle is blocked.
     */
    private static Optional<CityShape> carveShape(
        CityShape oversizedCapital,
        int anchorChunkX,
        int anchorChunkZ,
        PotentialStructureConflictProbe.Scan structureScan,
        CityLayoutPolicy layoutPolicy
    ) {
        final CityChunk physicalCenter = new CityChunk(0, 0);
        if (structureScan.blocks(anchorChunkX, anchorChunkZ)) {
            return Optional.empty();
        }
        final Set<CityChunk> open = new HashSet<>();
        for (CityChunk offset : oversizedCapital.chunks()) {
            final int worldChunkX = Math.addExact(anchorChunkX, offset.x());
            final int worldChunkZ = Math.addExact(anchorChunkZ, offset.z());
            if (!structureScan.blocks(worldChunkX, worldChunkZ)) {
                open.add(offset);
            }
        }
        // Blocked chunks split the shape, and only the part reachable from the physical center is
        // kept; open chunks cut off from it are discarded.
        final Set<CityChunk> connected = connectedComponent(physicalCenter, open);
        if (connected.isEmpty()) {
            return Optional.empty();
        }
        final int minX = connected.stream().mapToInt(CityChunk::x).min().orElseThrow();
        final int maxX = connected.stream().mapToInt(CityChunk::x).max().orElseThrow();
        final int minZ = connected.stream().mapToInt(CityChunk::z).min().orElseThrow();
        final int maxZ = connected.stream().mapToInt(CityChunk::z).max().orElseThrow();
        final int width = Math.addExact(Math.subtractExact(maxX, minX), 1);
        final int depth = Math.addExact(Math.subtractExact(maxZ, minZ), 1);
        final CitySizeRule capitalRule = layoutPolicy.rule(CitySizeClass.CAPITAL);
        if (!capitalRule.contains(width) || !capitalRule.contains(depth)) {
            return Optional.empty();
        }
        try {
            return Optional.of(new CityShape(
                CitySizeClass.CAPITAL,
                width,
                depth,
                connected
            ));
        } catch (IllegalArgumentException malformedSettlement) {
            return Optional.empty();
        }
    }

    /**
     * Breadth-first search from start over allowed chunks, using orderedNeighbors for adjacency. A
     * chunk can be queued twice before it is visited, so the seen.add check skips the repeat. The
     * returned set is immutable, and its iteration order is not the visit order.
     */
    private static Set<CityChunk> connectedComponent(CityChunk start, Set<CityChunk> allowed) {
        if (!allowed.contains(start)) {
            return Set.of();
        }
        final Set<CityChunk> seen = new LinkedHashSet<>();
        final ArrayDeque<CityChunk> pending = new ArrayDeque<>();
        pending.add(start);
        while (!pending.isEmpty()) {
            final CityChunk current = pending.removeFirst();
            if (!seen.add(current)) {
                continue;
            }
            for (CityChunk neighbor : orderedNeighbors(current)) {
                if (allowed.contains(neighbor) && !seen.contains(neighbor)) {
                    pending.addLast(neighbor);
                }
            }
        }
        return Set.copyOf(seen);
    }

    /**
     * Lists every (street chunk, direction) pair whose outward chunk and the chunk beyond it both
     * lie outside the shape. These are sorted by rank under a per-direction label, then by street
     * chunk, then by direction ordinal, and up to maxChecks structure-clear candidates are
     * terrain-tested in that order. If none passes, the first structure-clear candidate is
     * returned uncertified, or the first candidate at all when none is structure-clear.
     */
    private static RoadExitSelection selectRoadExit(
        PlanningIdentity identity,
        CityShape shape,
        Set<CityChunk> connectedShape,
        ExitPreflight exitPreflight,
        int maxChecks
    ) {
        final List<CapitalCity.RoadExit> candidates = new ArrayList<>();
        int ownershipRejectedCandidates = 0;
        for (CityChunk street : connectedShape.stream().sorted().toList()) {
            for (PrimaryTraderSite.Direction direction : PrimaryTraderSite.Direction.values()) {
                final var candidate = new CapitalCity.RoadExit(street, direction);
                if (hasRoadOwnedTakeoverPlane(shape, candidate)) {
                    candidates.add(candidate);
                } else if (!shape.chunks().contains(candidate.outwardChunk())) {
                    ownershipRejectedCandidates++;
                }
            }
        }
        candidates.sort(Comparator
            .comparingInt((CapitalCity.RoadExit candidate) -> rank(
                identity,
                "vehicle-exit:" + candidate.outwardDirection().name(),
                candidate.streetChunk().x(),
                candidate.streetChunk().z()
            ))
            .thenComparing(CapitalCity.RoadExit::streetChunk)
            .thenComparingInt(candidate -> candidate.outwardDirection().ordinal()));
        if (candidates.isEmpty()) {
            throw new IllegalArgumentException(
                "Connected capital street graph has no shape-boundary vehicle exit"
            );
        }
        final List<CapitalCity.RoadExit> structureClear = candidates.stream()
            .filter(exitPreflight::structureClear)
            .toList();
        int checked = 0;
        final EnumMap<GatewayTerrainFailure, Integer> terrainFailures =
            new EnumMap<>(GatewayTerrainFailure.class);
        for (CapitalCity.RoadExit candidate : structureClear) {
            // Structure-clear candidates past the cap are never terrain-tested. With maxChecks 0
            // the loop stops at once and the fallback is returned.
            if (checked >= maxChecks) {
                break;
            }
            checked++;
            final GatewayTerrainFailure failure = exitPreflight.terrainFailure(candidate);
            if (failure == GatewayTerrainFailure.NONE) {
                return new RoadExitSelection(
                    candidate,
                    true,
                    candidates.size(),
                    ownershipRejectedCandidates,
                    candidates.size() - structureClear.size(),
                    checked,
                    Map.copyOf(terrainFailures),
                    false
                );
            }
            // Counts each failure kind among the tested candidates; the tally is copied into the
            // selection, whether it certifies an exit or not.
            terrainFailures.merge(failure, 1, Integer::sum);
        }
        return new RoadExitSelection(
            structureClear.isEmpty() ? candidates.getFirst() : structureClear.getFirst(),
            false,
            candidates.size(),
            ownershipRejectedCandidates,
            candidates.size() - structureClear.size(),
            checked,
            Map.copyOf(terrainFailures),
            structureClear.size() > maxChecks
        );
    }

    /**
     * Let O be the exit's outward chunk and B be O plus the direction's chunk offset. The exit
     * qualifies only when neither O nor B is in the shape, so a strip two chunks deep outside the
     * boundary is free for the road.
     */
    static boolean hasRoadOwnedTakeoverPlane(CityShape shape, CapitalCity.RoadExit exit) {
        Objects.requireNonNull(shape, "capital shape");
        Objects.requireNonNull(exit, "capital road exit");
        final CityChunk outward = exit.outwardChunk();
        final var beyond = new CityChunk(
            Math.addExact(outward.x(), exit.outwardDirection().chunkOffsetX()),
            Math.addExact(outward.z(), exit.outwardDirection().chunkOffsetZ())
        );
        return !shape.chunks().contains(outward) && !shape.chunks().contains(beyond);
    }

    /**
     * Boolean form of the five-argument failure check: true exactly when it reports NONE.
     */
    static boolean gatewayTerrainSuitable(
        CapitalTerrainSampler sampler,
        DtcBiomeRole role,
        int streetChunkX,
        int streetChunkZ,
        PrimaryTraderSite.Direction gateDirection
    ) {
        return gatewayTerrainFailure(
            sampler,
            role,
            streetChunkX,
            streetChunkZ,
            gateDirection
        ) == GatewayTerrainFailure.NONE;
    }

    /**
     * Boolean form with an explicit delta limit, passed straight to the failure check.
     */
    static boolean gatewayTerrainSuitable(
        CapitalTerrainSampler sampler,
        DtcBiomeRole role,
        int streetChunkX,
        int streetChunkZ,
        PrimaryTraderSite.Direction gateDirection,
        int maxDeltaBlocks
    ) {
        return gatewayTerrainFailure(
            sampler,
            role,
            streetChunkX,
            streetChunkZ,
            gateDirection,
            maxDeltaBlocks
        ) == GatewayTerrainFailure.NONE;
    }

    /**
     * Uses 71 as maxDeltaBlocks when the caller gives no limit.
     */
    static GatewayTerrainFailure gatewayTerrainFailure(
        CapitalTerrainSampler sampler,
        DtcBiomeRole role,
        int streetChunkX,
        int streetChunkZ,
        PrimaryTraderSite.Direction gateDirection
    ) {
        return gatewayTerrainFailure(
            sampler,
            role,
            streetChunkX,
            streetChunkZ,
            gateDirection,
            71
        );
    }

    /**
     * Runs three phases and returns the first failure found: 13 columns just past the outward
     * edge, six fixed stencil columns, then all 256 columns of the street chunk. The stencil
     * columns are also inside the body, so a failing key column is reported under a STENCIL value
     * before the full scan starts.
     */
    static GatewayTerrainFailure gatewayTerrainFailure(
        CapitalTerrainSampler sampler,
        DtcBiomeRole role,
        int streetChunkX,
        int streetChunkZ,
        PrimaryTraderSite.Direction gateDirection,
        int maxDeltaBlocks
    ) {
        // multiplyExact throws ArithmeticException instead of wrapping for chunk coordinates far
        // enough out to overflow a block coordinate.
        final int streetOriginX = Math.multiplyExact(streetChunkX, 16);
        final int streetOriginZ = Math.multiplyExact(streetChunkZ, 16);
        // Walk the 13 columns just outside the gateway chunk's outward edge.
        for (int step = 0; step < 13; step++) {
            // Each direction covers local offsets 1 to 13 along its edge. For example, NORTH runs
            // x from origin+1 to origin+13 at z = origin−1, while SOUTH runs x from origin+13 down
            // to origin+1 at z = origin+16. EAST and WEST do the same along z at x = origin+16 and
            // origin−1.
            final int outsideX = switch (gateDirection) {
                case NORTH -> streetOriginX + 1 + step;
                case SOUTH -> streetOriginX + 13 - step;
                case EAST -> streetOriginX + 16;
                case WEST -> streetOriginX - 1;
            };
            final int outsideZ = switch (gateDirection) {
                case NORTH -> streetOriginZ - 1;
                case SOUTH -> streetOriginZ + 16;
                case EAST -> streetOriginZ + 1 + step;
                case WEST -> streetOriginZ + 13 - step;
            };
            final var outsideSample = Objects.requireNonNull(
                sampler.sample(outsideX, outsideZ),
                "Capital external gateway terrain sampler returned null"
            );
            final var outsideFailure = classifyGatewayColumn(
                outsideSample,
                role,
                GatewayTerrainPhase.EXTERNAL,
                maxDeltaBlocks
            );
            if (outsideFailure != GatewayTerrainFailure.NONE) {
                return outsideFailure;
            }
        }
        // Local columns within the street chunk: the center (8,8), four points inset two or three
        // blocks from the corners, and the far corner (15,15).
        for (int[] column : new int[][]{{8, 8}, {2, 2}, {13, 2}, {2, 13}, {13, 13}, {15, 15}}) {
            final var failure = gatewayColumnFailure(
                sampler,
                role,
                streetChunkX,
                streetChunkZ,
                column[0],
                column[1],
                GatewayTerrainPhase.STENCIL,
                maxDeltaBlocks
            );
            if (failure != GatewayTerrainFailure.NONE) {
                return failure;
            }
        }
        // Scans x outer and z inner over the whole chunk, stopping at the first failing column.
        for (int localX = 0; localX < 16; localX++) {
            for (int localZ = 0; localZ < 16; localZ++) {
                final var gatewayFailure = classifyGatewayColumn(
                    Objects.requireNonNull(sampler.sample(
                        Math.addExact(Math.multiplyExact(streetChunkX, 16), localX),
                        Math.addExact(Math.multiplyExact(streetChunkZ, 16), localZ)
                    ), "Capital gateway terrain sampler returned null"),
                    role,
                    GatewayTerrainPhase.GATEWAY_BODY,
                    maxDeltaBlocks
                );
                if (gatewayFailure != GatewayTerrainFailure.NONE) {
                    return gatewayFailure;
                }
            }
        }
        return GatewayTerrainFailure.NONE;
    }

    /**
     * Turns a local column into world block coordinates as chunk × 16 + local, and classifies that
     * column's sample under the given phase.
     */
    private static GatewayTerrainFailure gatewayColumnFailure(
        CapitalTerrainSampler sampler,
        DtcBiomeRole role,
        int streetChunkX,
        int streetChunkZ,
        int localX,
        int localZ,
        GatewayTerrainPhase phase,
        int maxDeltaBlocks
    ) {
        return classifyGatewayColumn(
            Objects.requireNonNull(sampler.sample(
                Math.addExact(Math.multiplyExact(streetChunkX, 16), localX),
                Math.addExact(Math.multiplyExact(streetChunkZ, 16), localZ)
            ), "Capital gateway terrain sampler returned null"),
            role,
            phase,
            maxDeltaBlocks
        );
    }

    /**
     * Given to classifyGatewayColumn with each sample, matching the prefixes of the
     * GatewayTerrainFailure values.
     */
    private enum GatewayTerrainPhase { EXTERNAL, STENCIL, GATEWAY_BODY }

/*
 * Plans the street network of a capital and places its primary trader and its other buildings on a
 * chunk grid centred on chunk (0,0). A seeded StreetTopology sets the street rules: ring offsets,
 * pattern side roads and an optional large lot. routedStreetGraph then joins every chosen street
 * chunk to the centre by breadth-first search. streetGraphPortfolio offers the seeded graph plus a
 * legacy fallback, and gatewayRescueStreetGraphPortfolio can add two more graphs ranked by how
 * many road exits pass cheap gateway checks. classifyGatewayColumn rates one terrain sample by
 * gateway phase. Lots are chosen from ranked positions: first-fit for the trader, and scored by
 * band distance, strip avoidance and contact for other buildings. The street and reserved sets are
 * only read, so callers have to record each placement themselves.
 */
/*
 * Holds no instance state: every method is static, and the street and reserved sets passed in are
 * never changed.
 */
    /**
     * The only road profile a primary trader's metadata may name; placeTrader rejects any other.
     */
    private static final String ROAD_PROFILE = "b7_cities:owned_test_road";

    /**
     * A ranked lot position; only position and bandDistance are read here, and bandDistance is the
     * first sort key in placeBuildingAlong.
     */
    private record RankedTopLeft(CityChunk position, int centerBand, int districtBias, int salt, int bandDistance) {
    }

    /** Classify one terrain sample of a gateway column for the given phase. */
    private static GatewayTerrainFailure classifyGatewayColumn(
            CapitalTerrainSample sample,
            DtcBiomeRole role,
            GatewayTerrainPhase phase,
            int targetY
    ) {
        // External columns get the strictest test: biome, then dry land, then grade. The first
        // failing check decides the reason, so a wet column in the wrong biome reports
        // EXTERNAL_BIOME.
        if (phase == GatewayTerrainPhase.EXTERNAL) {
            if (!sample.matches(role)) {
                // Inside this branch the phase is EXTERNAL, so each switch yields its EXTERNAL_
                // value.
                return switch (phase) {
                    case EXTERNAL -> GatewayTerrainFailure.EXTERNAL_BIOME;
                    case STENCIL -> GatewayTerrainFailure.STENCIL_BIOME;
                    case GATEWAY_BODY -> GatewayTerrainFailure.GATEWAY_BODY_BIOME;
                };
            }
            if (!sample.isDryLand()) {
                return switch (phase) {
                    case EXTERNAL -> GatewayTerrainFailure.EXTERNAL_WET;
                    case STENCIL -> GatewayTerrainFailure.STENCIL_WET;
                    case GATEWAY_BODY -> GatewayTerrainFailure.GATEWAY_BODY_WET;
                };
            }
            // The surface may sit at most two blocks below or three above the target: with targetY
            // 64, surfaceY 62 through 67 passes, while 61 or 68 gives EXTERNAL_GRADE.
            if (sample.surfaceY() < targetY - 2 || sample.surfaceY() > targetY + 3) {
                return switch (phase) {
                    case EXTERNAL -> GatewayTerrainFailure.EXTERNAL_GRADE;
                    case STENCIL -> GatewayTerrainFailure.STENCIL_GRADE;
                    case GATEWAY_BODY -> GatewayTerrainFailure.GATEWAY_BODY_GRADE;
                };
            }
            return GatewayTerrainFailure.NONE;
        }
        // Stencil and gateway-body columns skip the wet and grade checks; they only need the right
        // biome and a surface the flat gateway body can be written onto.
        if (!sample.matches(role)) {
            return phase == GatewayTerrainPhase.STENCIL
                    ? GatewayTerrainFailure.STENCIL_BIOME
                    : GatewayTerrainFailure.GATEWAY_BODY_BIOME;
        }
        // The same materializable test serves both inner phases; only the reported reason differs.
        if (!CitySurfaceGeometry.flatGatewayBodyMaterializable(sample, role)) {
            return phase == GatewayTerrainPhase.STENCIL
                    ? GatewayTerrainFailure.STENCIL_UNWRITABLE
                    : GatewayTerrainFailure.GATEWAY_BODY_UNWRITABLE;
        }
        return GatewayTerrainFailure.NONE;
    }

    /**
     * Deterministic graph portfolio: the seeded street graph, followed by the legacy graph
     * as a fallback when the two differ.
     */
    private static List<Set<CityChunk>> streetGraphPortfolio(CityShape shape, PlanningIdentity identity) {
        // The first pattern is always 0 to 3, even for a negative rank, because floorMod takes the
        // sign of the divisor.
        int firstPattern = Math.floorMod(rank(identity, "street-pattern", 0, 0), 4);
        Set<CityChunk> primary =
                routedStreetGraph(shape, firstPattern, streetTopology(identity), false);
        // The legacy graph ignores the pattern and uses the fixed LEGACY topology with the
        // pinwheel rule. Set equality drops it when both graphs come out as the same cell set.
        Set<CityChunk> legacy =
                routedStreetGraph(shape, 0, StreetTopology.LEGACY, true);
        return primary.equals(legacy) ? List.of(primary) : List.of(primary, legacy);
    }

    /**
     * Add up to two further street graphs, chosen among the four patterns by how many of their
     * exits pass the quick gateway hint.
     */
    private static List<Set<CityChunk>> gatewayRescueStreetGraphPortfolio(
            CityShape shape,
            PlanningIdentity identity,
            List<Set<CityChunk>> existing,
            ExitPreflight preflight,
            CapitalTerrainSampler sampler,
            DtcBiomeRole role,
            int anchorY,
            int offsetA,
            int offsetB
    ) {
        // Copies the caller's list so it is left unchanged. Patterns that give a graph already in
        // it, or the same cell set as an earlier pattern, are skipped, so no graph is added twice.
        List<Set<CityChunk>> result = new ArrayList<>(existing);
        StreetTopology topology = streetTopology(identity);
        List<GatewayGraphHint> hints = new ArrayList<>();
        // Shared across all four patterns, so an exit that appears in several graphs is sampled by
        // quickGatewayHint only once.
        Map<CapitalCity.RoadExit, Boolean> hintCache = new HashMap<>();
        for (int pattern = 0; pattern < 4; pattern++) {
            Set<CityChunk> streets = routedStreetGraph(shape, pattern, topology, false);
            if (result.contains(streets) || hints.stream().anyMatch(hint -> hint.streets().equals(streets))) {
                continue;
            }
            int quickPotential = 0;
            // Every street chunk is tried in every direction. The && short-circuits, so the plane
            // and structure checks run before any terrain sampling or cache lookup.
            for (CityChunk chunk : streets) {
                for (PrimaryTraderSite.Direction direction : PrimaryTraderSite.Direction.values()) {
                    CapitalCity.RoadExit exit = new CapitalCity.RoadExit(chunk, direction);
                    if (hasRoadOwnedTakeoverPlane(shape, exit)
                            && preflight.structureClear(exit)
                            && hintCache.computeIfAbsent(
                                    exit,
                                    candidate -> quickGatewayHint(
                                            sampler,
                                            role,
                                            anchorY,
                                            offsetA,
                                            offsetB,
                                            candidate)
                            )) {
                        quickPotential++;
                    }
                }
            }
            hints.add(new GatewayGraphHint(streets, quickPotential, pattern));
        }
        // Highest potential comes first. The reversal applies only to the potential, so ties go to
        // the lower pattern number. Example: potentials 3, 5, 5 for patterns 0, 1, 2 give the
        // order 1, 2, 0, and graphs 1 and 2 are added.
        hints.sort(Comparator
                .comparingInt(GatewayGraphHint::quickPotential).reversed()
                .thenComparingInt(GatewayGraphHint::pattern));
        for (int i = 0; i < Math.min(2, hints.size()); i++) {
            result.add(hints.get(i).streets());
        }
        // Immutable result: the existing graphs first, then at most two rescue graphs.
        return List.copyOf(result);
    }

    /**
     * One candidate graph, the count of its exits that passed all three checks, and its pattern
     * for tie-breaking.
     */
    private record GatewayGraphHint(Set<CityChunk> streets, int quickPotential, int pattern) {
    }

    /**
     * Collects the large-lot quadrant's chunks: those on its side of column 0 (column 0 itself
     * excluded), inside the lot rows and not in excluded. Returns an empty set when the topology
     * has no large lot, otherwise an immutable copy.
     */
    static Set<CityChunk> largeLotCells(CityShape shape, Set<CityChunk> excluded, StreetTopology topology) {
        if (topology.largeLot() == 0) {
            return Set.of();
        }
        Set<CityChunk> cells = new HashSet<>();
        for (CityChunk chunk : shape.chunks()) {
            boolean east = chunk.x() > 0;
            if ((topology.largeLotEast() ? east : chunk.x() < 0) && topology.inLargeLotRows(chunk.z())
                    && !excluded.contains(chunk)) {
                cells.add(chunk);
            }
        }
        return Set.copyOf(cells);
    }

    /**
     * Only capitals whose id ends in one of these three exact, case-sensitive suffixes get a large
     * lot.
     */
    static boolean largeLotCapital(String cityId) {
        return cityId.endsWith("/desert") || cityId.endsWith("/snow")
                || cityId.endsWith("/radioactive_wasteland");
    }

    /**
     * Each side offset is 6, 7 or 8. A large-lot capital draws a quadrant from 1 to 4 and sets
     * that quadrant's north or south ring to 8, which leaves lot rows seven deep. The directions
     * value is the raw rank, and isDiverseStreet tests only its four low bits.
     */
    static StreetTopology streetTopology(PlanningIdentity identity) {
        int west = sideOffset(identity, "west");
        int east = sideOffset(identity, "east");
        int north = sideOffset(identity, "north");
        int south = sideOffset(identity, "south");
        int largeLot = 0;
        if (largeLotCapital(identity.cityId())) {
            largeLot = 1 + Math.floorMod(rank(identity, "street-large-lot", 0, 0), 4);
            // Large lots on the north side push the north street out, otherwise the south one.
            if (largeLot == 1 || largeLot == 2) {
                north = 8;
            } else {
                south = 8;
            }
        }
        return new StreetTopology(
                west,
                east,
                north,
                south,
                rank(identity, "street-directions", 0, 0),
                largeLot);
    }

    private static int sideOffset(PlanningIdentity identity, String side) {
        // 6 plus the rank modulo 3, so the result is always 6 to 8.
        return Math.addExact(6, Math.floorMod(rank(identity, "street-offset:" + side, 0, 0), 3));
    }

    /**
     * Picks street chunks by rule, then sorts them by Manhattan distance from (0,0), breaking ties
     * by CityChunk order. Each one in turn adds its shortest path to the network built so far, so
     * nearer streets form the trunk that farther ones join. Throws if a street chunk has no path
     * through the shape's chunks.
     */
    private static Set<CityChunk> routedStreetGraph(CityShape shape, int pattern, StreetTopology topology,
                                                    boolean legacy) {
        List<CityChunk> loose = shape.chunks().stream()
                .filter(chunk -> legacy ? isLegacyStreet(chunk)
                        : isDiverseStreet(chunk, pattern, topology))
                .collect(Collectors.toUnmodifiableSet()).stream()
                .sorted(Comparator.comparingInt((CityChunk c) ->
                        Math.addExact(Math.abs(c.x()), Math.abs(c.z()))).thenComparing(CityChunk::compareTo))
                .toList();
        Set<CityChunk> streets = new LinkedHashSet<>();
        // The centre is seeded even if the shape lacks it, because shortestPathToNetwork stops on
        // any network cell without checking shape membership.
        streets.add(new CityChunk(0, 0));
        for (CityChunk chunk : loose) {
            streets.addAll(shortestPathToNetwork(chunk, streets, shape.chunks()));
        }
        // The immutable copy drops insertion order; graphs are compared with Set equality, which
        // ignores order anyway.
        return Set.copyOf(streets);
    }

    /**
     * The axes, plus the ring at 7 covered in a pinwheel: each side keeps only the half that runs
     * from the axis one way. For example, z = -7 counts only for x <= 0, and x = 7 only for z <=
     * 0.
     */
    private static boolean isLegacyStreet(CityChunk chunk) {
        return chunk.x() == 0 || chunk.z() == 0
                || chunk.z() == -7 && chunk.x() <= 0
                || chunk.z() == 7 && chunk.x() >= 0
                || chunk.x() == -7 && chunk.z() >= 0
                || chunk.x() == 7 && chunk.z() <= 0;
    }

    /**
     * The axes are always streets. The large-lot exclusion comes next, then the ring, the fixed
     * rows at |z| 14 and 21, and finally the pattern's side roads.
     */
    static boolean isDiverseStreet(CityChunk chunk, int pattern, StreetTopology topology) {
        int x = chunk.x();
        int z = chunk.z();
        if (x == 0 || z == 0) {
            return true;
        }
        // Inside the lot rows, the lot's edge column (east offset or negative west offset) and
        // column 11 on the same side are not streets, so the lot stays unbroken. This runs before
        // the ring check and overrides it. Example: largeLot 3 with east 7 and south 8 removes x =
        // 7 and x = 11 for z 1 to 7.
        if (topology.inLargeLotRows(z)) {
            int lotEdge = topology.largeLotEast() ? topology.east() : -topology.west();
            int lotEdgeMirror = topology.largeLotEast() ? 11 : -11;
            if (x == lotEdge || x == lotEdgeMirror) {
                return false;
            }
        }
        if (x == -topology.west() || x == topology.east() || z == -topology.north() || z == topology.south()) {
            return true;
        }
        // These rows are streets for every pattern, including pattern 0, which adds no side roads.
        if (Math.abs(z) == 14 || Math.abs(z) == 21) {
            return true;
        }
        // Patterns 1 and 3 add the x = -11/11 roads, patterns 2 and 3 the z = -11/11 roads;
        // pattern 3 keeps only the half of each road selected by the direction bits.
        boolean xSideRoads = pattern == 1 || pattern == 3;
        boolean zSideRoads = pattern == 2 || pattern == 3;
        boolean limitedToDirections = pattern == 3;
        // Example for pattern 3 with directions 5 (bits 1 and 4): x = -11 only where z >= 0, x =
        // 11 only where z <= 0, z = -11 only where x >= 0, and z = 11 only where x <= 0.
        int directions = topology.directions();
        if (xSideRoads && x == -11 && (!limitedToDirections || directed(z, (directions & 1) != 0))) {
            return true;
        }
        if (xSideRoads && x == 11 && (!limitedToDirections || directed(z, (directions & 2) != 0))) {
            return true;
        }
        if (zSideRoads && z == -11 && (!limitedToDirections || directed(x, (directions & 4) != 0))) {
            return true;
        }
        return zSideRoads && z == 11 && (!limitedToDirections || directed(x, (directions & 8) != 0));
    }

    /**
     * A set bit keeps the non-negative half and a clear bit the non-positive half; both include
     * coordinate 0.
     */
    private static boolean directed(int coordinate, boolean positive) {
        return positive ? coordinate >= 0 : coordinate <= 0;
    }

    /**
     * Breadth-first search from chunk through available cells until a neighbour lies in the
     * network. Returns the path without that network cell, starting with the cell next to the
     * network and ending with chunk itself. Returns an empty list when chunk is already in the
     * network.
     */
    private static List<CityChunk> shortestPathToNetwork(
            CityChunk chunk,
            Set<CityChunk> network,
            Set<CityChunk> available
    ) {
        if (network.contains(chunk)) {
            return List.of();
        }
        ArrayDeque<CityChunk> queue = new ArrayDeque<>();
        Map<CityChunk, CityChunk> parents = new HashMap<>();
        Set<CityChunk> visited = new HashSet<>();
        queue.add(chunk);
        visited.add(chunk);
        CityChunk reached = null;
        while (!queue.isEmpty() && reached == null) {
            CityChunk current = queue.removeFirst();
            // Neighbours come in the fixed order north, east, south, west, so among equally short
            // paths the same one is always chosen.
            for (CityChunk neighbor : orderedNeighbors(current)) {
                // Network cells are tested before availability, so a network cell outside
                // available, such as a centre missing from the shape, can still be reached.
                if (network.contains(neighbor)) {
                    parents.put(neighbor, current);
                    reached = neighbor;
                    break;
                }
                // visited.add returns false for seen cells, so each cell is queued at most once.
                if (available.contains(neighbor) && visited.add(neighbor)) {
                    parents.put(neighbor, current);
                    queue.addLast(neighbor);
                }
            }
        }
        // The search ran out of cells connected to chunk without touching the network.
        if (reached == null) {
            throw new IllegalArgumentException("Capital street segment cannot reach its center");
        }
        List<CityChunk> path = new ArrayList<>();
        CityChunk step = parents.get(reached);
        // Walks parents back from the network side. Chunk has no parent, and the equality check
        // also stops the walk there.
        while (step != null) {
            path.add(step);
            if (step.equals(chunk)) {
                break;
            }
            step = parents.get(step);
        }
        return List.copyOf(path);
    }

    private static List<CityChunk> orderedNeighbors(CityChunk chunk) {
        return List.of(chunk.north(), chunk.east(), chunk.south(), chunk.west());
    }

    /**
     * Block coordinate of a chunk's centre: 16 blocks per chunk plus 8. Chunk -1 gives -8 and
     * chunk 2 gives 40. Exact arithmetic throws rather than wraps on overflow.
     */
    static int centerBlock(int chunkCoord) {
        return Math.addExact(Math.multiplyExact(chunkCoord, 16), 8);
    }

    /**
     * Places the primary trader in the first ranked lot that fits and whose road-access chunk is
     * already a street. It then builds the site, converting trader and entrance points to absolute
     * coordinates with the origin and turns. Throws when trader metadata is missing, the
     * south-facing contract is broken, or no lot qualifies.
     */
    private static PlacedTrader placeTrader(
            PlanningIdentity identity,
            CapitalAnchor anchor,
            CityShape shape,
            Set<CityChunk> streets,
            Set<CityChunk> reserved,
            CityBuildingCandidate candidate,
            int originX,
            int originZ,
            int turns
    ) {
        CityBuildingCandidate.TraderMetadata metadata = candidate.traderMetadata().orElseThrow();
        // The metadata must name ROAD_PROFILE, face south for both frontage and entrance, and
        // allow a NORTH rotation; anything else is rejected before any lot is searched.
        if (!ROAD_PROFILE.equals(metadata.requiredRoadProfileId())
                || metadata.frontageDirection() != PrimaryTraderSite.Direction.SOUTH
                || metadata.entranceDirection() != PrimaryTraderSite.Direction.SOUTH
                || !metadata.allowedRotations().contains(PrimaryTraderSite.Direction.NORTH)) {
            throw new IllegalArgumentException(
                    "Primary trader must retain its typed south-facing local-road frontage");
        }
        // First ranked lot whose footprint is allowed and whose road access lies on a street.
        CityChunk lot = orderedTopLefts(shape, candidate, identity, "trader").stream()
                .filter(position -> footprintAllowed(shape, reserved, candidate, position))
                .filter(position -> streets.contains(roadAccess(position, candidate, metadata)))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Capital has no internal lot for its primary trader"));
        // Unlike the lot-indexed ids of other buildings, this placement id depends only on the
        // city id.
        CityBuildingPlacement placement =
                candidate.place(identity.cityId() + "/building/primary_trader", lot);
        CityChunk access = roadAccess(lot, candidate, metadata);
        CityBlockPoint traderPoint =
                absolutePoint(originX, originZ, lot, metadata.traderPoint(), turns);
        CityBlockPoint entrancePoint =
                absolutePoint(originX, originZ, lot, metadata.entrancePoint(), turns);
        // The connection is built from the same lot, access chunk, origin and turns as the two
        // points, so all three share one frame.
        TraderRoadConnection connection = roadConnection(originX, originZ, lot, access, metadata, turns);
        PrimaryTraderSite site = new PrimaryTraderSite(
                PrimaryTraderSite.idFor(anchor.role()),
                identity.cityId(),
                anchor.role(),
                placement.placementId(),
                placement.buildingId(),
                metadata.traderAnchorId(),
                traderPoint,
                metadata.entranceAnchorId(),
                entrancePoint,
                metadata.entranceDirection(),
                metadata.frontageId(),
                metadata.frontageDirection(),
                access,
                connection,
                true,
                0
        );
        return new PlacedTrader(placement, site);
    }

    /**
     * Places a regular, non-infill building.
     */
    private static Optional<PlacedBuilding> placeBuilding(
            PlanningIdentity identity,
            CityShape shape,
            Set<CityChunk> streets,
            Set<CityChunk> reserved,
            CityBuildingCandidate candidate,
            int lotIndex
    ) {
        return placeBuilding(identity, shape, streets, reserved, candidate, lotIndex, false);
    }

    private static Optional<PlacedBuilding> placeBuilding(
            PlanningIdentity identity,
            CityShape shape,
            Set<CityChunk> streets,
            Set<CityChunk> reserved,
            CityBuildingCandidate candidate,
            int lotIndex,
            boolean infill
    ) {
        // The purpose key combines the infill flag, the lot index and the building id, e.g. lot 3
        // of building "x" ranks under "lot:3:x", or "infill-lot:3:x" for infill.
        String purpose = (infill ? "infill-lot:" : "lot:") + lotIndex + ":" + candidate.buildingId();
        return placeBuildingAlong(
                identity,
                shape,
                streets,
                reserved,
                candidate,
                lotIndex,
                rankedTopLefts(shape, candidate, identity, purpose));
    }

    /**
     * Choose the best currently legal footprint from a prepared ranked candidate sequence.
     */
    private static Optional<PlacedBuilding> placeBuildingAlong(
            PlanningIdentity identity,
            CityShape shape,
            Set<CityChunk> streets,
            Set<CityChunk> reserved,
            CityBuildingCandidate candidate,
            int lotIndex,
            List<RankedTopLeft> rankedCandidates
    ) {
        // Only allowed footprints next to a street qualify. They are ordered by band distance,
        // then lots that leave no single strip, then more contact, then the original rank index;
        // the first one that gets an aligned road connection is placed.
        List<ScoredTopLeft> adjacent = new ArrayList<>();
        // The loop index records each position's rank for the final tie-break.
        for (int index = 0; index < rankedCandidates.size(); index++) {
            RankedTopLeft ranked = rankedCandidates.get(index);
            CityChunk topLeft = ranked.position();
            if (!footprintAllowed(shape, reserved, candidate, topLeft)
                    || !footprintAdjacentToStreet(streets, candidate, topLeft)) {
                continue;
            }
            adjacent.add(new ScoredTopLeft(
                    topLeft,
                    ranked.bandDistance(),
                    leavesSingleStrip(shape, streets, reserved, candidate, topLeft),
                    contactCells(shape, streets, reserved, candidate, topLeft),
                    index));
        }
        // Booleans sort false first, so lots that leave no strip come before ones that do; contact
        // is negated so it sorts descending.
        adjacent.sort(Comparator
                .comparingInt((ScoredTopLeft scored) ->
                        scored.bandDistance()).thenComparing(ScoredTopLeft::leavesStrip)
                .thenComparingInt(scored -> -scored.contact())
                .thenComparingInt(ScoredTopLeft::index));
        for (ScoredTopLeft scored : adjacent) {
            CityChunk topLeft = scored.position();
            // A placement is built for each lot tried, but only one whose aligned road connection
            // plans successfully, with offsets 0 and 0, is returned.
            CityBuildingPlacement placement =
                    candidate.place(identity.cityId() + "/building/lot_" + lotIndex, topLeft);
            if (BuildingRoadConnectionPlanner.plan(
                    candidate,
                    placement,
                    0,
                    0,
                    streets,
                    BuildingRoadConnectionPlanner.ALIGNED_ROAD).isPresent()) {
                return Optional.of(new PlacedBuilding(candidate, placement));
            }
        }
        // Nothing is recorded in reserved or streets for any placement returned here.
        return Optional.empty();
    }

    /**
     * Sort keys for one street-adjacent lot in placeBuildingAlong.
     */
    private record ScoredTopLeft(
            CityChunk position,
            int bandDistance,
            boolean leavesStrip,
            int contact,
            int index
    ) {
    }

    /**
     * Count the cells around the footprint's perimeter that are not free: outside the city,
     * street or reserved.
     */
    static int contactCells(CityShape shape, Set<CityChunk> streets, Set<CityChunk> reserved,
                                         CityBuildingCandidate candidate, CityChunk topLeft) {
        // Corners are not counted: a footprint 2 wide and 3 deep has 2 + 2 + 3 + 3 = 10 perimeter
        // cells, so its contact ranges from 0 to 10.
        int widthChunks = candidate.widthChunks();
        int depthChunks = candidate.depthChunks();
        int contact = 0;
        for (int i = 0; i < widthChunks; i++) {
            if (!freeCell(shape, streets, reserved, new CityChunk(topLeft.x() + i, topLeft.z() - 1))) contact++;
            if (!freeCell(shape, streets, reserved, new CityChunk(topLeft.x() + i, topLeft.z() + depthChunks))) contact++;
        }
        for (int i = 0; i < depthChunks; i++) {
            if (!freeCell(shape, streets, reserved, new CityChunk(topLeft.x() - 1, topLeft.z() + i))) contact++;
            if (!freeCell(shape, streets, reserved, new CityChunk(topLeft.x() + widthChunks, topLeft.z() + i))) contact++;
        }
        return contact;
    }

    /**
     * Detect whether the footprint would leave a free strip only one cell wide along any of its sides.
     */
    static boolean leavesSingleStrip(CityShape shape, Set<CityChunk> streets, Set<CityChunk> reserved,
                                                  CityBuildingCandidate candidate, CityChunk topLeft) {
        int widthChunks = candidate.widthChunks();
        int depthChunks = candidate.depthChunks();
        // Each perimeter cell is probed one step further outward, away from the footprint; corners
        // are again skipped.
        for (int i = 0; i < widthChunks; i++) {
            if (singleStrip(shape, streets, reserved, topLeft.x() + i, topLeft.z() - 1, 0, -1)
                    || singleStrip(shape, streets, reserved, topLeft.x() + i, topLeft.z() + depthChunks, 0, 1)) {
                return true;
            }
        }
        for (int i = 0; i < depthChunks; i++) {
            if (singleStrip(shape, streets, reserved, topLeft.x() - 1, topLeft.z() + i, -1, 0)
                    || singleStrip(shape, streets, reserved, topLeft.x() + widthChunks, topLeft.z() + i, 1, 0)) {
                return true;
            }
        }
        return false;
    }

    private static boolean singleStrip(CityShape shape, Set<CityChunk> streets, Set<CityChunk> reserved,
                                       int x, int z, int dx, int dz) {
        // A blocked perimeter cell is no strip. Example: with the footprint's top row at z 5, a
        // free cell at z 4 and a street at z 3 form a strip.
        if (!freeCell(shape, streets, reserved, new CityChunk(x, z))) {
            return false;
        }
        // The free cell is a single strip when the next cell further out is not free.
        return !freeCell(shape, streets, reserved, new CityChunk(x + dx, z + dz));
    }

    /**
     * A cell is free only when it is inside the shape and neither a street nor reserved, so cells
     * outside the shape count as blocked.
     */
    private static boolean freeCell(CityShape shape, Set<CityChunk> streets, Set<CityChunk> reserved, CityChunk chunk) {
        return shape.chunks().contains(chunk) && !streets.contains(chunk) && !reserved.contains(chunk);
    }

/*
 * Plans a capital city's buildings on a chunk grid and is fully deterministic: every ordering
 * comes from a SHA-256 rank keyed by the planning identity, a slot string and coordinates.
 * Candidate buildings are filtered into category pools and shuffled by rank. Top-left positions
 * for a footprint are ordered by distance from a preferred ring around the origin. They are then
 * checked against the city shape, the occupied chunks and the streets. Caps, inventory rules and
 * trader road paths are checked with exceptions rather than fallbacks. No mutable static state is
 * kept; callers pass in the occupied sets and count maps.
 */

    /**
     * Keeps only candidates whose category the pool accepts and sorts them by a hash of pool name,
     * instance and building ID. Each instance number therefore gives a different but repeatable
     * shuffle, and equal ranks fall back to building ID, so the order is total.
     */
    private static List<CityBuildingCandidate> orderedPool(
            List<CityBuildingCandidate> candidates,
            PlanningIdentity identity,
            CategoryPool pool,
            int instance) {
        return candidates.stream()
                .filter(candidate -> pool.accepts(candidate.category()))
                .sorted(
                        Comparator.comparingInt(
                                        (CityBuildingCandidate candidate) -> rank(
                                                identity,
                                                "pool:" + pool + ":" + instance + ":"
                                                        + candidate.buildingId(),
                                                0,
                                                0))
                                .thenComparing(CityBuildingCandidate::buildingId))
                .toList();
    }

    /**
     * Drops the ranking data and keeps only the positions, in the same order as rankedTopLefts.
     */
    private static List<CityChunk> orderedTopLefts(
            CityShape shape,
            CityBuildingCandidate candidate,
            PlanningIdentity identity,
            String slot) {
        return rankedTopLefts(shape, candidate, identity, slot).stream()
                .map(RankedTopLeft::position)
                .toList();
    }

    /**
     * Enumerates every top-left corner whose footprint fits inside the shape's bounding box. It
     * does not check shape membership; footprintAllowed does that later. An empty shape makes
     * orElseThrow fail. A footprint wider or deeper than the box yields an empty list.
     */
    private static List<RankedTopLeft> rankedTopLefts(
            CityShape shape,
            CityBuildingCandidate candidate,
            PlanningIdentity identity,
            String slot) {
        int minX = shape.chunks().stream().mapToInt(CityChunk::x).min().orElseThrow();
        int maxX = shape.chunks().stream().mapToInt(CityChunk::x).max().orElseThrow();
        int minZ = shape.chunks().stream().mapToInt(CityChunk::z).min().orElseThrow();
        int maxZ = shape.chunks().stream().mapToInt(CityChunk::z).max().orElseThrow();
        List<RankedTopLeft> result = new ArrayList<>();
        Map<CityChunk, Integer> infillDistrictBiases = new HashMap<>();
        for (int z = minZ; z <= maxZ - candidate.depthChunks() + 1; z++) {
            for (int x = minX; x <= maxX - candidate.widthChunks() + 1; x++) {
                CityChunk topLeft = new CityChunk(x, z);
                // Doubled footprint centre, so odd sizes stay on whole numbers.
                int centerX2 = 2 * x + candidate.widthChunks() - 1;
                int centerZ2 = 2 * z + candidate.depthChunks() - 1;
                // District keys use floorDiv of the doubled centre by 10, so each district is a 5
                // by 5 chunk cell. Negative centres are not folded onto the positive side. Each
                // district's bias is computed once per call and is always 0, 1 or 2.
                int districtBias = infillDistrictBiases.computeIfAbsent(
                        new CityChunk(
                                Math.floorDiv(centerX2, 10),
                                Math.floorDiv(centerZ2, 10)),
                        key -> Math.floorMod(
                                rank(identity, "infill-district", key.x(), key.z()), 3));
                // The ring index is the Chebyshev distance of the centre from the origin in
                // 5-chunk steps. Example: x=3 with width 4 gives centerX2=9, and 9/10=0. A centre
                // at exactly 5 chunks gives 10/10=1.
                int centerBand = Math.max(Math.abs(centerX2), Math.abs(centerZ2)) / 10;
                result.add(new RankedTopLeft(topLeft, centerBand, districtBias,
                        rank(identity, slot, x, z), 0));
            }
        }
        // The hash salt comes first and position breaks ties, so equal salts still sort the same
        // way on every run.
        Comparator<RankedTopLeft> order = Comparator
                .comparingInt(RankedTopLeft::salt)
                .thenComparing(RankedTopLeft::position);
        int preferredBand = preferredPlacementBand(candidate);
        // Each entry is rebuilt with its distance from the preferred ring. The first pass stores 0
        // there because the preferred band is not known until this point.
        List<RankedTopLeft> bandAwareOrder = new ArrayList<>(result.size());
        for (RankedTopLeft entry : result) {
            bandAwareOrder.add(new RankedTopLeft(
                    entry.position(), entry.centerBand(), entry.districtBias(),
                    entry.salt(), Math.abs(entry.centerBand() - preferredBand)));
        }
        // Only infill lots sort by district bias ahead of the salt. Lots in low-bias districts
        // therefore come first and cluster together within the same ring distance.
        boolean packBlocks = slot.startsWith("infill-lot:");
        bandAwareOrder.sort(Comparator
                .comparingInt(RankedTopLeft::bandDistance)
                .thenComparingInt(entry -> packBlocks ? entry.districtBias() : 0)
                .thenComparing(order));
        return List.copyOf(bandAwareOrder);
    }

    /**
     * Central uses want ring 0 and outer uses ring 3. A NEIGHBORHOOD footprint of 36 chunks or
     * more, such as 6x6, wants ring 2, while 5x7=35 wants ring 1. Unknown bands default to ring 1.
     */
    private static int preferredPlacementBand(CityBuildingCandidate candidate) {
        return switch (candidate.placementBand()) {
            case "CIVIC_CORE",
                    "BUSINESS" -> 0;
            case "PERIMETER",
                    "WILDERNESS" -> 3;
            case "NEIGHBORHOOD" -> Math.multiplyExact(
                    candidate.widthChunks(), candidate.depthChunks()) >= 36 ? 2 : 1;
            default -> 1;
        };
    }

    /**
     * Every chunk of the width by depth footprint must lie in the shape and be unoccupied. The
     * first failing chunk ends the check.
     */
    private static boolean footprintAllowed(
            CityShape shape,
            Set<CityChunk> occupied,
            CityBuildingCandidate candidate,
            CityChunk topLeft) {
        for (int x = 0; x < candidate.widthChunks(); x++) {
            for (int z = 0; z < candidate.depthChunks(); z++) {
                CityChunk filter = new CityChunk(topLeft.x() + x, topLeft.z() + z);
                if (!shape.chunks().contains(filter) || occupied.contains(filter)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * True when any footprint chunk has a street among its four direct neighbours. A street chunk
     * inside the footprint counts only through its neighbours.
     */
    private static boolean footprintAdjacentToStreet(
            Set<CityChunk> streets,
            CityBuildingCandidate candidate,
            CityChunk topLeft) {
        for (int x = 0; x < candidate.widthChunks(); x++) {
            for (int z = 0; z < candidate.depthChunks(); z++) {
                CityChunk filter = new CityChunk(topLeft.x() + x, topLeft.z() + z);
                if (streets.contains(filter.north())
                        || streets.contains(filter.east())
                        || streets.contains(filter.south())
                        || streets.contains(filter.west())) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean adjacentTo(Set<CityChunk> streets, CityChunk chunk) {
        return streets.contains(chunk.north())
                || streets.contains(chunk.east())
                || streets.contains(chunk.south())
                || streets.contains(chunk.west());
    }

    /**
     * Converts the local frontage block to a chunk inside the footprint, clamped to the last
     * column and row. It then steps one chunk offset outward. Example: frontage x=37 in a 2-wide
     * building gives floorDiv 2, clamped to 1.
     */
    private static CityChunk roadAccess(
            CityChunk topLeft,
            CityBuildingCandidate candidate,
            CityBuildingCandidate.TraderMetadata trader) {
        int relativeX = Math.min(candidate.widthChunks() - 1,
                Math.floorDiv(trader.frontagePoint().x(), 16));
        int relativeZ = Math.min(candidate.depthChunks() - 1,
                Math.floorDiv(trader.frontagePoint().z(), 16));
        return new CityChunk(
                topLeft.x() + relativeX + trader.frontageDirection().chunkOffsetX(),
                topLeft.z() + relativeZ + trader.frontageDirection().chunkOffsetZ());
    }

    /**
     * Block coordinate equals (origin chunk + top-left chunk) * 16 + local offset. Example: origin
     * 10, top-left 2, local 5 gives 197. Any overflow throws ArithmeticException.
     */
    private static CityBlockPoint absolutePoint(
            int originChunkX,
            int originChunkZ,
            CityChunk topLeft,
            CityBuildingCandidate.LocalPoint local,
            int originY) {
        int x = Math.addExact(Math.multiplyExact(
                Math.addExact(originChunkX, topLeft.x()), 16), local.x());
        int z = Math.addExact(Math.multiplyExact(
                Math.addExact(originChunkZ, topLeft.z()), 16), local.z());
        int y = Math.addExact(originY, local.y());
        return new CityBlockPoint(x, y, z);
    }

    /**
     * Builds the trader's walking path from entrance to frontage, then straight out to the edge of
     * the access chunk. It rejects layouts where the road is not flat or lies too close.
     */
    private static TraderRoadConnection roadConnection(
            int originChunkX,
            int originChunkZ,
            CityChunk topLeft,
            CityChunk access,
            CityBuildingCandidate.TraderMetadata trader,
            int originY) {
        CityBlockPoint entrance = absolutePoint(
                originChunkX, originChunkZ, topLeft, trader.entrancePoint(), originY);
        CityBlockPoint frontage = absolutePoint(
                originChunkX, originChunkZ, topLeft, trader.frontagePoint(), originY);
        // Entrance and frontage must stand one block above the road surface, so roadSurfaceY + 1
        // is the walking level.
        int roadY = Math.addExact(originY, Math.addExact(trader.roadSurfaceY(), 1));
        if (entrance.y() != roadY || frontage.y() != roadY) {
            throw new IllegalArgumentException(
                    "Primary trader entrance/frontage differs from the local road surface");
        }
        CityBlockPoint accessPoint = roadAccessPoint(
                originChunkX, originChunkZ, access, frontage,
                trader.frontageDirection(), roadY);
        int roadDistance = directedDistance(
                frontage, accessPoint, trader.frontageDirection());
        // The street edge must be at least as far out as the declared road-edge distance.
        // Otherwise the approach point would fall beyond the street the path reaches.
        if (roadDistance < trader.distanceToRoadEdge()) {
            throw new IllegalArgumentException(
                    "Primary trader road edge lies beyond its adjacent city street");
        }
        CityBlockPoint approach = shift(frontage, trader.frontageDirection(),
                trader.distanceToRoadEdge());
        List<CityBlockPoint> path = new ArrayList<>();
        path.add(entrance);
        // The path walks x first, then z, to the frontage. It then adds one block per step
        // outward; the equality check stops the same block from being added twice.
        appendAxisPath(path, frontage);
        for (int step = 1; step <= roadDistance; step++) {
            CityBlockPoint next = shift(frontage, trader.frontageDirection(), step);
            if (!next.equals(path.getLast())) {
                path.add(next);
            }
        }
        return new TraderRoadConnection(
                TraderRoadConnection.accessAnchorIdFor(trader.frontageId()),
                trader.requiredRoadProfileId(), frontage, trader.connectionCategory(),
                trader.connectorWidth(), trader.requiredLotWidth(),
                trader.distanceToRoadEdge(), trader.roadSurfaceY(),
                trader.allowedRotations(), PrimaryTraderSite.Direction.NORTH,
                approach, accessPoint, path);
    }

    /**
     * Picks the block on the near edge of the access chunk. That is its last row for NORTH, its
     * first row for SOUTH, and likewise for EAST and WEST. The frontage's other coordinate is kept
     * so the path stays straight.
     */
    private static CityBlockPoint roadAccessPoint(
            int originChunkX,
            int originChunkZ,
            CityChunk access,
            CityBlockPoint frontage,
            PrimaryTraderSite.Direction frontageDirection,
            int roadY) {
        int chunkX = Math.multiplyExact(
                Math.addExact(originChunkX, access.x()), 16);
        int chunkZ = Math.multiplyExact(
                Math.addExact(originChunkZ, access.z()), 16);
        return switch (frontageDirection) {
            case NORTH -> new CityBlockPoint(frontage.x(), roadY, chunkZ + 15);
            case SOUTH -> new CityBlockPoint(frontage.x(), roadY, chunkZ);
            case EAST -> new CityBlockPoint(chunkX, roadY, frontage.z());
            case WEST -> new CityBlockPoint(chunkX + 15, roadY, frontage.z());
        };
    }

    /**
     * The sign convention follows the cases here: NORTH and WEST measure toward smaller z and x.
     * The result must be at least 1 and the two points must share the cross axis. A point level
     * with the frontage or behind it is rejected.
     */
    private static int directedDistance(
            CityBlockPoint frontage,
            CityBlockPoint streetEntry,
            PrimaryTraderSite.Direction frontageDirection) {
        if (frontage.y() != streetEntry.y()) {
            throw new IllegalArgumentException(
                    "Trader road connection changes vertical level");
        }
        int distance = switch (frontageDirection) {
            case NORTH -> frontage.z() - streetEntry.z();
            case SOUTH -> streetEntry.z() - frontage.z();
            case EAST -> streetEntry.x() - frontage.x();
            case WEST -> frontage.x() - streetEntry.x();
        };
        boolean aligned = switch (frontageDirection) {
            case NORTH, SOUTH -> frontage.x() == streetEntry.x();
            case EAST, WEST -> frontage.z() == streetEntry.z();
        };
        if (!aligned || distance < 1) {
            throw new IllegalArgumentException(
                    "Trader frontage does not point into its adjacent city street");
        }
        return distance;
    }

    /**
     * Extends the path one block at a time from its last point. Example: from (0,y,0) to (2,y,-1)
     * it adds (1,y,0), (2,y,0) and (2,y,-1). An empty path fails on getLast.
     */
    private static void appendAxisPath(
            List<CityBlockPoint> path,
            CityBlockPoint target) {
        CityBlockPoint cursor = path.getLast();
        if (cursor.y() != target.y()) {
            throw new IllegalArgumentException(
                    "Trader entrance/frontage changes vertical level");
        }
        while (cursor.x() != target.x()) {
            int step = Integer.signum(target.x() - cursor.x());
            cursor = new CityBlockPoint(
                    cursor.x() + step, cursor.y(), cursor.z());
            path.add(cursor);
        }
        while (cursor.z() != target.z()) {
            int step = Integer.signum(target.z() - cursor.z());
            cursor = new CityBlockPoint(
                    cursor.x(), cursor.y(), cursor.z() + step);
            path.add(cursor);
        }
    }

    /**
     * Moves the point by the direction's offset times the distance and leaves y unchanged.
     * Overflow throws.
     */
    private static CityBlockPoint shift(
            CityBlockPoint point,
            PrimaryTraderSite.Direction direction,
            int distance) {
        return new CityBlockPoint(
                Math.addExact(point.x(),
                        Math.multiplyExact(direction.chunkOffsetX(), distance)),
                point.y(),
                Math.addExact(point.z(),
                        Math.multiplyExact(direction.chunkOffsetZ(), distance)));
    }

    /**
     * Only candidates with a positive per-building limit are recorded. When the group already has
     * an entry, the smaller value is kept.
     */
    private static void recordSelectedCap(
            CityBuildingCandidate candidate,
            Map<String, Integer> selectedCounts) {
        if (candidate.capLimit() > 0) {
            selectedCounts.merge(candidate.capGroup(), candidate.capLimit(), Math::min);
        }
    }

    /**
     * A limit of 0 means no limit. When the global limit and the candidate's own limit are both
     * set, the smaller one applies. Example: global 3, own 2 and one selected gives an effective
     * limit of 2, and 1 < 2 passes.
     */
    static boolean withinCap(
            CityBuildingCandidate candidate,
            Map<String, Integer> selectedCounts,
            Map<String, Integer> singleCityLimits) {
        int selected = selectedCounts.getOrDefault(candidate.capGroup(), 0);
        int globalLimit = singleCityLimits.getOrDefault(candidate.capGroup(), 0);
        int effectiveLimit = globalLimit;
        if (candidate.capLimit() > 0) {
            effectiveLimit = effectiveLimit == 0
                    ? candidate.capLimit()
                    : Math.min(effectiveLimit, candidate.capLimit());
        }
        return effectiveLimit == 0 || selected < effectiveLimit;
    }

    /**
     * A candidate joins the ordinary capital pool only if it is allowed in the capital and its
     * footprint covers fewer than 48 chunks.
     */
    static boolean eligibleForOrdinaryCapital(CityBuildingCandidate candidate) {
        Objects.requireNonNull(candidate, "city building candidate");
        // multiplyExact throws on overflow, so a huge footprint cannot wrap into a small count.
        int chunks = Math.multiplyExact(
                candidate.widthChunks(), candidate.depthChunks());
        return candidate.allowedInCapital()
                && chunks < 48;
    }

    /**
     * The inventory must be non-empty, contain no null entries, and have no duplicate IDs. It must
     * include the primary trader ID and have at least one eligible candidate for every required
     * pool. Any breach throws before planning.
     */
    private static void requireInventory(List<CityBuildingCandidate> candidates) {
        if (candidates.isEmpty()) {
            throw new IllegalArgumentException("Pinned city building inventory is empty");
        }
        Set<String> identities = new HashSet<>();
        for (CityBuildingCandidate candidate : candidates) {
            if (!identities.add(Objects.requireNonNull(candidate, "city building candidate").buildingId())) {
                throw new IllegalArgumentException("Duplicate city building candidate ID");
            }
        }
        if (candidates.stream().noneMatch(
                candidate -> "b7_cities:haendler1".equals(candidate.buildingId()))) {
            throw new IllegalArgumentException("Pinned city inventory has no primary trader");
        }
        // When several pools are absent, the set's iteration order decides which one the message
        // names.
        for (CategoryPool pool : Set.copyOf(REQUIRED_POOLS)) {
            if (candidates.stream().noneMatch(candidate ->
                    eligibleForRequiredPool(candidate) && pool.accepts(candidate.category()))) {
                throw new IllegalArgumentException("Pinned city inventory lacks required pool " + pool);
            }
        }
    }

    /**
     * Seeds are hashed as 8 big-endian bytes and x and z as 4 bytes. Strings are hashed as UTF-8
     * ending in a zero byte, which stops "ab"+"c" from matching "a"+"bc". The first four digest
     * bytes form a signed int. Each call uses its own digest, so calls share no state.
     */
    private static int rank(
            PlanningIdentity identity,
            String slot,
            int x,
            int z) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(DOMAIN);
            digest.update(ByteBuffer.allocate(Long.BYTES).putLong(identity.worldSeed()).array());
            digest.update(ByteBuffer.allocate(Long.BYTES).putLong(identity.layoutSeed()).array());
            update(digest, identity.catalogRootSha256());
            update(digest, identity.policyRootSha256());
            update(digest, identity.cityId());
            update(digest, slot);
            digest.update(ByteBuffer.allocate(Integer.BYTES).putInt(x).array());
            digest.update(ByteBuffer.allocate(Integer.BYTES).putInt(z).array());
            return ByteBuffer.wrap(digest.digest()).getInt();
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("JVM has no SHA-256 implementation", exception);
        }
    }

    private static void update(MessageDigest digest, String text) {
        digest.update(text.getBytes(StandardCharsets.UTF_8));
        digest.update((byte) 0);
    }

    /**
     * Accepts exactly 64 lowercase hex characters. Uppercase or short values are rejected.
     */
    private static String requireSha256(String value, String name) {
        Objects.requireNonNull(value, name);
        if (!value.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException(name + " is not a lowercase SHA-256 digest");
        }
        return value;
    }
}
