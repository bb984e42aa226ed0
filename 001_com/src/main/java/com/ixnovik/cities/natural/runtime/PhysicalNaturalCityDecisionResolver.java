/*
 * Answers, for each chunk of one bound world, whether it belongs to a natural city and what that
 * chunk holds. It also serves as the city planner's site evaluator, pricing candidate sites. For a
 * chunk query, the planner is run over that chunk's 16-block bounds, and the published or deferred
 * city whose radius covers the chunk centre is chosen. That city's settlement layout is then
 * fetched or planned through the plan repository, and the chunk's land use is mapped to a
 * decision. Site pricing has two modes: revision 5 uses a cheap coarse terrain survey, and other
 * revisions use an exact, budget-pruned certification of a planned layout, optionally run in
 * parallel on a shared pool. Size-capped access-ordered caches of layouts, deferred decisions and
 * coarse costs are shared across calls, and abandon() stops new certification, projection and
 * publication.
 */
package com.ixnovik.cities.natural.runtime;

import com.ixnovik.cities.capital.model.CapitalLayout;
import com.ixnovik.cities.city.gateway.NaturalSettlementGatewayTerminals;
import com.ixnovik.cities.city.model.CityBuildingPlacement;
import com.ixnovik.cities.city.model.CityChunk;
import com.ixnovik.cities.city.model.CityLandUse;
import com.ixnovik.cities.city.model.NaturalSettlementLayout;
import com.ixnovik.cities.city.persistence.NaturalSettlementPlan;
import com.ixnovik.cities.city.persistence.NaturalSettlementPlanRepository;
import com.ixnovik.cities.city.planning.CityBuildingCandidate;
import com.ixnovik.cities.city.planning.CityLayoutPolicy;
import com.ixnovik.cities.city.planning.NaturalSettlementPlanner;
import com.ixnovik.cities.city.terrain.v4.DtcV4AdditionalCityTerrainPlan;
import com.ixnovik.cities.compat.PotentialStructureConflictProbe;
import com.ixnovik.cities.natural.model.NaturalBounds;
import com.ixnovik.cities.natural.model.NaturalCell;
import com.ixnovik.cities.natural.model.NaturalCity;
import com.ixnovik.cities.natural.model.NaturalCityPlan;
import com.ixnovik.cities.natural.model.NaturalPoint;
import com.ixnovik.cities.natural.persistence.CapitalAnchorRoot;
import com.ixnovik.cities.natural.persistence.NaturalCityField;
import com.ixnovik.cities.natural.persistence.NaturalCityFieldBindingException;
import com.ixnovik.cities.natural.planning.NaturalBiomeProbe;
import com.ixnovik.cities.natural.planning.NaturalCityPlanner;
import com.ixnovik.cities.natural.planning.NaturalCityPlanningRequest;
import com.ixnovik.cities.natural.planning.NaturalTerrainProbe;
import com.mojang.logging.LogUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Logger;

/**
 * Physical-city decision authority for one bound world/layout/catalog generation. It resolves a
 * queried chunk to its parent natural city, joining city planning, terrain evidence, settlement
 * layouts and chunk assignments.
 */
public final class PhysicalNaturalCityDecisionResolver
		implements
		NaturalCityChunkDecisionSource,
		NaturalCityPlanner.BoundedSiteEvaluator,
		NaturalCityPlanner.CoarseSiteEvaluator {
	/**
	 * Caps both the layout cache and the deferred-decision cache. Because both maps are
	 * access-ordered, removing the first key evicts the least recently read or written city.
	 */
	static final int MAX_CACHED_LAYOUTS = 128;
	/**
	 * Every materialized identity built here uses this level.
	 */
	static final int NATIVE_CITY_LEVEL = 0;
	private static final int CHUNK_SIZE = 16;
	/**
	 * Block-coordinate bound for supported chunks. A chunk is supported only if its whole 16-block
	 * span lies inside it. For example, chunk 1_874_998 spans 29_999_968..29_999_984 and is kept,
	 * while chunk 1_874_999 ends at 30_000_000 and is reported outside.
	 */
	private static final int SUPPORTED_HORIZONTAL_LIMIT = 29_999_984;
	// Diagnostic tracing of site certification work, enabled by a system property.
	private static final boolean TRACE_WORK =
			Boolean.getBoolean("dtc.cities.traceAdditionalCityWork");
	private static final Logger LOGGER = LogUtils.getLogger();
	private final NaturalCityPlanner cityPlanner;
	private final NaturalSettlementPlanner settlementPlanner;
	private final NaturalCityField field;
	/**
	 * Horizontal X/Z of each capital anchor, passed into every planning request so the planner
	 * sees the same capitals the field was bound to.
	 */
	private final List<NaturalPoint> capitalAnchors;
	private final NaturalBiomeProbe biomeProbe;
	private final CityLayoutPolicy layoutPolicy;
	private final List<CityBuildingCandidate> candidates;
	private final Optional<PotentialStructureConflictProbe> structureConflicts;
	private final NaturalSettlementPlanRepository planRepository;
	/**
	 * Holds this resolver itself. It is handed to the planner only when the field's revision uses
	 * planned sites; otherwise null is passed.
	 */
	private final java.util.function.ToLongFunction<NaturalCity> plannedSiteEvaluator;
	/**
	 * Keyed by city id. Optional.empty() is cached as well, so a city known to have no layout is
	 * not re-resolved. It is read and written only under this object's lock.
	 */
	private final Map<String, Optional<NaturalSettlementLayout>> layouts =
			new LinkedHashMap<>(MAX_CACHED_LAYOUTS + 1, 0.75F, true);
	/**
	 * Keyed by city id and filled from persisted or newly persisted terrain-deferred decisions. It
	 * is guarded by this object's lock.
	 */
	private final Map<String, NaturalSettlementPlan.Decision> deferredDecisions =
			new LinkedHashMap<>(MAX_CACHED_LAYOUTS + 1, 0.75F, true);
		/**
		 * Keyed by "id@x,z" and guarded by synchronizing on the map itself rather than on this
		 * resolver. Coarse pricing therefore does not contend with the layout lock.
		 */
		private final Map<String, Long> coarseCosts =
			new LinkedHashMap<>(64, 0.75F, true);
		/**
		 * Spacing in blocks between coarse survey points on both axes.
		 */
		static final int COARSE_GRID_BLOCKS = 48;
		/**
		 * Upper bound on what one survey point can add. Unknown terrain is charged this full
		 * amount.
		 */
		static final int COARSE_MAX_POINT_COST = 64;
		/// Capacity of the coarse-cost cache.
		private static final int COARSE_CACHE = 512;
	/**
	 * Hand-off from planInitialLayout to layout(). While the repository resolves a city, it
	 * records the layout just planned against the bound structure probe, so layout() can skip
	 * re-scanning that same instance. It is cleared before and after each resolve.
	 */
	private NaturalSettlementLayout prevalidatedDuringResolve;
	/**
	 * Incremented under this object's lock each time blockedLocalChunks completes a scan that
	 * passed its checks.
	 */
	private long structureClearanceScanCount;
	/**
	 * Volatile so that abandon() on one thread is seen by requireLive on pool or caller threads.
	 */
	private volatile boolean abandoned;

	/** World-binding constructor without a potential-structure conflict probe. */
	public PhysicalNaturalCityDecisionResolver(
			NaturalCityPlanner cityPlanner,
			NaturalSettlementPlanner planner,
			NaturalCityField field,
			CapitalLayout capitalLayout,
			NaturalBiomeProbe biomeProbe,
			CityLayoutPolicy layoutPolicy,
			List<CityBuildingCandidate> candidates,
			NaturalSettlementPlanRepository planRepository) {
		// Delegates with an empty probe, so no structure-clearance checks or blocked-cell
		// avoidance happen in this resolver.
		this(
				cityPlanner,
				planner,
				field,
				capitalLayout,
				biomeProbe,
				layoutPolicy,
				candidates,
				Optional.empty(),
				planRepository);
	}

	/**
	 * World-binding constructor with a potential-structure conflict probe.
	 */
	public PhysicalNaturalCityDecisionResolver(
			NaturalCityPlanner cityPlanner,
			NaturalSettlementPlanner planner,
			NaturalCityField field,
			CapitalLayout capitalLayout,
			NaturalBiomeProbe biomeProbe,
			CityLayoutPolicy layoutPolicy,
			List<CityBuildingCandidate> candidates,
			PotentialStructureConflictProbe structureConflicts,
			NaturalSettlementPlanRepository planRepository) {
		// The null check happens here so a null probe fails immediately instead of silently
		// becoming Optional.empty().
		this(
				cityPlanner,
				planner,
				field,
				capitalLayout,
				biomeProbe,
				layoutPolicy,
				candidates,
				Optional.of(Objects.requireNonNull(
						structureConflicts, "potential-structure conflict probe")),
				planRepository);
	}

	/**
	 * Every public constructor ends here. Dependencies are validated first, then the field, the
	 * capital layout and the probe are checked to share one identity before any anchors are
	 * captured.
	 */
	private PhysicalNaturalCityDecisionResolver(
			NaturalCityPlanner cityPlanner,
			NaturalSettlementPlanner planner,
			NaturalCityField field,
			CapitalLayout capitalLayout,
			NaturalBiomeProbe biomeProbe,
			CityLayoutPolicy layoutPolicy,
			List<CityBuildingCandidate> candidates,
			Optional<PotentialStructureConflictProbe> structureConflicts,
			NaturalSettlementPlanRepository planRepository) {
		this.cityPlanner = Objects.requireNonNull(cityPlanner, "natural city planner");
		this.settlementPlanner = Objects.requireNonNull(planner, "natural settlement planner");
		this.field = Objects.requireNonNull(field, "natural city field");
		// The capital layout is only read in this constructor, for the identity checks and the
		// anchor projection; it is not stored.
		Objects.requireNonNull(capitalLayout, "capital anchors");
		this.biomeProbe = Objects.requireNonNull(biomeProbe, "biome probe");
		this.layoutPolicy = Objects.requireNonNull(layoutPolicy, "city layout policy");
		this.candidates = List.copyOf(Objects.requireNonNull(candidates,
				"catalog building candidates"));
		this.structureConflicts = Objects.requireNonNull(
				structureConflicts, "potential-structure conflicts");
		// Runs after the null check, so a provisional capital-planning-only probe is refused
		// before the remaining fields are assigned.
		if (this.structureConflicts.filter(
				PotentialStructureConflictProbe::isCapitalPlanningOnly
		).isPresent()) {
			// A capital-planning-only probe view is provisional and cannot back materialization.
			throw new NaturalCityFieldBindingException(
					"Natural materialization cannot bind a provisional capital planning view");
		}
		this.planRepository = Objects.requireNonNull(
				planRepository, "persisted natural settlement plan repository");
		this.plannedSiteEvaluator = this;
		// Rejects an empty catalog outright. Layout planning always passes these candidates, and
		// the repository lookups do too.
		if (this.candidates.isEmpty()) {
			throw new IllegalArgumentException("Physical natural cities need catalog buildings");
		}
		// The world seed, catalog root and capital-anchor root of the field must all match the
		// capital layout. Any mismatch means the persisted field belongs to a different world
		// binding.
		if (field.worldSeed() != capitalLayout.worldSeed()
				|| !field.catalogRootSha256().equals(capitalLayout.catalogRootSha256())
				|| !field.capitalAnchorRootSha256().equals(
						CapitalAnchorRoot.sha256(capitalLayout))) {
			throw new NaturalCityFieldBindingException(
					"Natural-city field and persisted capital layout do not share one identity");
		}
		// A bound probe must scan under the same structure-policy root the field persisted. Later
		// scans re-check the root on every result.
		if (this.structureConflicts.isPresent()
				&& !this.structureConflicts.orElseThrow().structurePolicyRootSha256()
				.equals(field.structurePolicyRootSha256())) {
			throw new NaturalCityFieldBindingException(
					"Natural-city conflict probe differs from the persisted structure-policy root");
		}
		// Only X and Z of each anchor position are kept; the Y coordinate is dropped.
		this.capitalAnchors = capitalLayout.anchors().stream()
				.map(anchor -> new NaturalPoint(
						anchor.position().getX(), anchor.position().getZ()))
				.toList();
	}

	/**
	 * Blocks new site certification, regional projection and plan publication, and closes the
	 * plan repository for new writes. Work already in progress is not interrupted.
	 */
	public void abandon() {
		// The flag is set before the repository is closed, so any requireLive check that runs
		// after this point throws rather than reaching a closed repository.
		abandoned = true;
		planRepository.closeForNewWrites();
	}

	private void requireLive(String operation) {
		if (abandoned) {
			// Cancellation is reported as an unchecked CancellationException naming the operation
			// that was refused.
			throw new java.util.concurrent.CancellationException("Natural-city " + operation
					+ " abandoned: its world binding closed");
		}
	}

	@Override
	public NaturalCityChunkDecision decisionFor(int chunkX, int chunkZ) {
		// Unsupported chunks are answered before any planning. This also guarantees that
		// planForChunk's toIntExact conversions cannot overflow.
		if (!supportedChunk(chunkX, chunkZ)) {
			return NaturalCityChunkDecision.outside();
		}
		// Plans only over this chunk's 16x16 block bounds. Both published and deferred cities
		// reachable from those bounds come back in the plan.
		NaturalCityPlan plan = planForChunk(chunkX, chunkZ);
		// Published cities take precedence. Deferred cities are only consulted when no published
		// city covers the chunk centre.
		Optional<NaturalCity> city = cityCovering(plan, chunkX, chunkZ);
		if (city.isEmpty()) {
			Optional<NaturalCity> deferredCity = cityCovering(plan.deferredCities(), chunkX, chunkZ);
			if (deferredCity.isEmpty()) {
				return NaturalCityChunkDecision.outside();
			}
			// A DEFERRED_TERRAIN decision keeps the chunk reserved, and REJECTED_STRUCTURE leaves
			// it outside. Any other persisted decision lets the deferred city act as the parent
			// and proceed to layout lookup.
			NaturalSettlementPlan.Decision deferredDecision = persistedDeferredDecision(deferredCity.orElseThrow());
			if (deferredDecision == NaturalSettlementPlan.Decision.DEFERRED_TERRAIN) {
				return NaturalCityChunkDecision.reserved();
			}
			if (deferredDecision == NaturalSettlementPlan.Decision.REJECTED_STRUCTURE) {
				return NaturalCityChunkDecision.outside();
			}
			city = deferredCity;
		}
		NaturalCity parent = city.orElseThrow();
		// An empty layout, cached or newly resolved, means the city produced no settlement, so the
		// chunk is outside.
		Optional<NaturalSettlementLayout> optionalLayout = layout(parent);
		if (optionalLayout.isEmpty()) {
			return NaturalCityChunkDecision.outside();
		}
		NaturalSettlementLayout layout = optionalLayout.orElseThrow();
		// A covering city whose layout has no plan for this chunk treats the chunk as outside,
		// even though the chunk centre lies inside the city radius.
		Optional<NaturalSettlementLayout.ChunkPlan> optionalChunk = layout.chunkPlan(chunkX, chunkZ);
		if (optionalChunk.isEmpty()) {
			return NaturalCityChunkDecision.outside();
		}
		NaturalSettlementLayout.ChunkPlan chunk = optionalChunk.orElseThrow();
		// EMPTY land use inside the layout is reserved, not outside, so nothing else is placed
		// there. It is handled before the switch so the switch never needs an identity for it.
		if (chunk.landUse() == CityLandUse.EMPTY) {
			return NaturalCityChunkDecision.reserved();
		}
		MaterializedCityIdentity identity = MaterializedCityIdentity.physicalNatural(
				parent, NATIVE_CITY_LEVEL);
		return switch (chunk.landUse()) {
			case EMPTY -> throw new AssertionError("EMPTY was handled before dispatch");
			case STREET -> NaturalCityChunkDecision.street(identity);
			// The footpath asset depends on how many of the four neighbours are streets or
			// footpaths; footpathPart computes that in local chunk coordinates.
			case FOOTPATH -> NaturalCityChunkDecision.footpath(
					identity,
					NativeAssetSelection.footpath(footpathPart(
							chunk.localChunk(), layout.streets(), layout.footpaths()))
			);
			case PARK -> NaturalCityChunkDecision.park(identity);
			case PARKING -> NaturalCityChunkDecision.parking(identity);
			case PLAZA -> NaturalCityChunkDecision.plaza(identity);
			// Building chunks need their placement to find the multibuilding tile and the offset
			// inside its footprint.
			case BUILDING -> buildingDecision(identity, layout, chunk);
		};
	}

	/**
	 * Reports the current layout-cache size, which is at most MAX_CACHED_LAYOUTS because of
	 * eviction after each insert.
	 */
	synchronized int cachedLayoutCount() {
		return layouts.size();
	}

	/** Number of structure-clearance scans performed. */
	synchronized long structureClearanceScanCount() {
		return structureClearanceScanCount;
	}

	/**
	 * Verifies that the given probe is the very structure probe this resolver checks against,
	 * bound to the field's structure-policy root.
	 */
	synchronized void requireExactStructurePrevalidationProbe(
			PotentialStructureConflictProbe expectedProbe) {
		// Fails with IllegalStateException when this resolver was built without a probe.
		PotentialStructureConflictProbe configuredProbe =
				structureConflicts.orElseThrow(
						() -> new IllegalStateException(
								"Physical natural-city decisions have no prepared structure probe"));
		// Requires the very same instance (reference comparison, not equals) and that its root
		// still equals the field's structure-policy root.
		if (configuredProbe != Objects.requireNonNull(expectedProbe, "expected structure probe")
				|| !field.structurePolicyRootSha256().equals(
						configuredProbe.structurePolicyRootSha256())) {
			throw new IllegalStateException(
					"Physical natural-city structure-prevalidation authority differs");
		}
	}

	/** Returns the covering city's layout only where it assigns the queried chunk a non-empty use. */
	public Optional<NaturalSettlementLayout> surfaceLayoutForChunk(int chunkX, int chunkZ) {
		// Only published cities are consulted here, not deferred ones. A layout is returned only
		// when it plans this chunk with a use other than EMPTY.
		return cityCovering(chunkX, chunkZ).flatMap(this::layout).filter(layout -> layout
				.chunkPlan(chunkX, chunkZ)
				.filter(plan -> plan.landUse() != CityLandUse.EMPTY)
				.isPresent());
	}

	/**
	 * Returns complete generated layouts for the caller's bounded range, or none when the range
	 * leaves the supported horizontal limit.
	 */
	public List<NaturalSettlementLayout> surfaceLayoutsIntersecting(NaturalBounds bounds) {
		Objects.requireNonNull(bounds, "natural-city query bounds");
		// Unlike decisionFor, this query refuses to run after abandon(), even before the bounds
		// check.
		requireLive("surface query");
		// Any bound beyond the limit yields an empty list rather than a partial answer.
		// maxXExclusive and maxZExclusive may equal the limit.
		if (bounds.minX() < -SUPPORTED_HORIZONTAL_LIMIT || bounds.minZ() < -SUPPORTED_HORIZONTAL_LIMIT
				|| bounds.maxXExclusive() > SUPPORTED_HORIZONTAL_LIMIT
				|| bounds.maxZExclusive() > SUPPORTED_HORIZONTAL_LIMIT) {
			return List.of();
		}
		// The terrain probe and planned-site evaluator are supplied only for revisions that need
		// them; null is passed otherwise. Planning may therefore call back into applyAsLong or the
		// coarse methods.
		NaturalCityPlan plan = cityPlanner.plan(
				new NaturalCityPlanningRequest(
						field.worldSeed(),
						bounds,
						capitalAnchors,
						biomeProbe),
				field.policy(),
				field.plannerRevision(),
				NaturalCityPlan.requiresTerrainProbe(field.plannerRevision())
						? requireTerrainProbe()
						: null,
				NaturalCityPlan.usesPlannedSites(field.plannerRevision())
						? plannedSiteEvaluator
						: null
		);
		// Resolves or reads a layout for every published city in the plan, drops cities without
		// one, and orders the result by city id.
		return plan.cities().stream()
				.map(this::layout)
				.flatMap(Optional::stream)
				.sorted(Comparator.comparing(NaturalSettlementLayout::cityId))
				.toList();
	}

	private Optional<NaturalCity> cityCovering(int chunkX, int chunkZ) {
		if (!supportedChunk(chunkX, chunkZ)) {
			return Optional.empty();
		}
		return cityCovering(planForChunk(chunkX, chunkZ), chunkX, chunkZ);
	}

	private NaturalCityPlan planForChunk(int chunkX, int chunkZ) {
		// Long arithmetic and exact conversions mirror supportedChunk. Both callers check
		// supportedChunk first, so the int casts succeed.
		long minX = Math.multiplyExact((long) chunkX, CHUNK_SIZE);
		long minZ = Math.multiplyExact((long) chunkZ, CHUNK_SIZE);
		long maxX = Math.addExact(minX, CHUNK_SIZE);
		long maxZ = Math.addExact(minZ, CHUNK_SIZE);
		return cityPlanner.plan(
				new NaturalCityPlanningRequest(
						field.worldSeed(),
						new NaturalBounds(
								Math.toIntExact(minX),
								Math.toIntExact(minZ),
								Math.toIntExact(maxX),
								Math.toIntExact(maxZ)),
						capitalAnchors,
						biomeProbe),
				field.policy(),
				field.plannerRevision(),
				NaturalCityPlan.requiresTerrainProbe(field.plannerRevision())
						? requireTerrainProbe()
						: null,
				NaturalCityPlan.usesPlannedSites(field.plannerRevision())
						? plannedSiteEvaluator
						: null
		);
	}

	/**
	 * The chunk's block span is computed in long, so chunk * 16 cannot overflow before it is
	 * compared with the limit.
	 */
	private static boolean supportedChunk(int chunkX, int chunkZ) {
		long minX = Math.multiplyExact((long) chunkX, CHUNK_SIZE);
		long minZ = Math.multiplyExact((long) chunkZ, CHUNK_SIZE);
		long maxX = Math.addExact(minX, CHUNK_SIZE);
		long maxZ = Math.addExact(minZ, CHUNK_SIZE);
		return minX >= -SUPPORTED_HORIZONTAL_LIMIT && minZ >= -SUPPORTED_HORIZONTAL_LIMIT
				&& maxX <= SUPPORTED_HORIZONTAL_LIMIT && maxZ <= SUPPORTED_HORIZONTAL_LIMIT;
	}

	private static Optional<NaturalCity> cityCovering(NaturalCityPlan plan, int chunkX, int chunkZ) {
		return cityCovering(plan.cities(), chunkX, chunkZ);
	}

	/**
	 * A city covers a chunk when the chunk's centre block lies within its radius, using squared
	 * distances. For chunk (2,3), the sample is (40,56). A city at (0,0) with radius 70 covers it,
	 * because 1600 + 3136 = 4736 ≤ 4900. An empty list yields empty, and two covering cities
	 * throw.
	 */
	private static Optional<NaturalCity> cityCovering(
			List<NaturalCity> cities,
			int chunkX,
			int chunkZ) {
		long minX = Math.multiplyExact((long) chunkX, CHUNK_SIZE);
		long minZ = Math.multiplyExact((long) chunkZ, CHUNK_SIZE);
		long sampleX = minX + CHUNK_SIZE / 2L;
		long sampleZ = minZ + CHUNK_SIZE / 2L;
		NaturalCity covering = null;
		for (NaturalCity city : cities) {
			long dx = city.anchor().x() - sampleX;
			long dz = city.anchor().z() - sampleZ;
			if (Math.addExact(Math.multiplyExact(dx, dx), Math.multiplyExact(dz, dz))
					> Math.multiplyExact((long) city.radiusBlocks(), city.radiusBlocks())) {
				continue;
			}
			if (covering != null) {
				throw new IllegalStateException(
						"Pinned natural-city policy produced overlapping chunk-center footprints");
			}
			covering = city;
		}
		return Optional.ofNullable(covering);
	}

	/**
	 * A cache hit returns without touching the repository. A miss persists a terrain-deferred
	 * decision and caches whatever decision the repository returns, which decisionFor then
	 * branches on.
	 */
	private synchronized NaturalSettlementPlan.Decision persistedDeferredDecision(NaturalCity city) {
		NaturalSettlementPlan.Decision decision = deferredDecisions.get(city.id());
		if (decision != null) {
			return decision;
		}
		requireLive("terrain-deferred decision");
		decision = planRepository.persistTerrainDeferred(city);
		// Evicts before inserting when the cache is full, keeping the size at most
		// MAX_CACHED_LAYOUTS.
		if (deferredDecisions.size() == MAX_CACHED_LAYOUTS) {
			deferredDecisions.remove(deferredDecisions.keySet().iterator().next());
		}
		deferredDecisions.put(city.id(), decision);
		return decision;
	}

	/**
	 * The biome probe passed at construction must also implement NaturalTerrainProbe for any
	 * terrain-dependent path. Otherwise a binding exception is thrown.
	 */
	private NaturalTerrainProbe requireTerrainProbe() {
		if (biomeProbe instanceof NaturalTerrainProbe terrainProbe) {
			return terrainProbe;
		}
		throw new NaturalCityFieldBindingException(
				"V2/V3/V4 natural-city field requires detached terrain evidence");
	}

	/**
	 * Returns the sampled support height at one block column. It throws a binding exception when
	 * the probe has no sample there or the sample's support height is unknown.
	 */
	public int naturalSupportGroundY(int blockX, int blockZ) {
		requireLive("regional projection");
		NaturalTerrainProbe.Sample evidence = requireTerrainProbe()
				.sampleAt(blockX, blockZ)
				.orElseThrow(() -> new NaturalCityFieldBindingException(
						"Missing natural support for regional projection at "
								+ blockX + "," + blockZ));
		if (!evidence.hasKnownSupportGroundY()) {
			throw new NaturalCityFieldBindingException(
					"Unknown natural support for regional projection at "
							+ blockX + "," + blockZ);
		}
		return evidence.supportGroundY();
	}

	public String terrainWorkDescription() {
		// Non-Minecraft probes get a fixed label, so log lines stay uniform.
		return biomeProbe instanceof MinecraftNaturalBiomeProbe minecraftProbe
				? minecraftProbe.workDescription()
				: "probe=detached_test";
	}

	/**
	 * With an unbounded budget, the result is the full exact cost or Long.MAX_VALUE for a rejected
	 * site.
	 */
	long plannedSiteInterventionCost(NaturalCity city) {
		return plannedSiteInterventionCost(city, Long.MAX_VALUE);
	}

	@Override
	public long applyAsLong(NaturalCity city, long incumbentCostExclusive) {
		requireLive("site certification");
		// TRACE_WORK is read once into a local, so the timed and untimed paths compute the same
		// cost.
		boolean timed = TRACE_WORK;
		// Revision 5 prices by the coarse survey and ignores the incumbent. Other revisions run
		// exact certification pruned at incumbentCostExclusive.
		boolean revisionFive = coarseRevision();
		if (!timed) {
			return revisionFive
					? coarseSiteCost(city)
					: plannedSiteInterventionCost(city, incumbentCostExclusive);
		}
		long start = System.nanoTime();
		try {
			return revisionFive
					? coarseSiteCost(city)
					: plannedSiteInterventionCost(city, incumbentCostExclusive);
		} finally {
			// Diagnostic-only.
			LOGGER.info("DTC_V4_SITE_WORK city=" + city.id()
					+ " anchor=" + city.anchor()
					+ " elapsed_ms=" + (System.nanoTime() - start) / 1_000_000L
					+ " " + (biomeProbe instanceof MinecraftNaturalBiomeProbe minecraftProbe
							? minecraftProbe.workDescription()
							: "probe=detached_test"));
		}
	}

	@Override
	public Optional<NaturalCityPlanner.PublishedSite> publishedSite(NaturalCell cell) {
		// Looks up a persisted plan without creating one and, unlike the certification paths, does
		// not check abandonment.
		boolean timed = TRACE_WORK;
		long start = timed ? System.nanoTime() : 0L;
		Optional<NaturalSettlementPlan> plan = planRepository.findExisting(cell, candidates);
		// Retaining the decision seeds the caches, so a later decisionFor for the same city can
		// skip the repository.
		plan.ifPresent(settlementPlan -> retainPublishedDecision(settlementPlan, cell));
		if (timed) {
			LOGGER.info("DTC_V4_SITE_LOOKUP cell=" + cell + " source="
					+ (plan.isPresent() ? "PERSISTED" : "NEW") + " plan_root="
					+ plan.map(NaturalSettlementPlan::planRootSha256).orElse("none")
					+ " load_ms=" + (System.nanoTime() - start) / 1_000_000L);
		}
		// Rebuilds the city from persisted fields but uses the queried cell. The planner also
		// learns whether the decision was terrain-deferred or conflict-rejected.
		return plan.map(settlementPlan -> new NaturalCityPlanner.PublishedSite(
				new NaturalCity(
						settlementPlan.cityId(),
						cell,
						settlementPlan.biomeRole(),
						settlementPlan.sourceSize(),
						settlementPlan.radiusBlocks(),
						new NaturalPoint(
								settlementPlan.anchorBlockX(),
								settlementPlan.anchorBlockZ())
				),
				settlementPlan.decision().candidateTerrainDeferred(),
				settlementPlan.decision().isConflictRejected()));
	}

	@Override
	public void publishFinalEmpty(NaturalCity city, boolean terrainDeferred) {
		requireLive("final-empty decision");
		// Persists a conflict-rejected plan, carrying whether the site had been terrain-deferred.
		planRepository.persistConflictRejected(city, terrainDeferred);
	}

	/**
	 * Sorts a persisted plan into the caches by decision. Conflict rejections are skipped,
	 * terrain-deferred decisions go to the deferred cache, and other decisions cache their layout.
	 */
	private synchronized void retainPublishedDecision(
			NaturalSettlementPlan plan,
			NaturalCell regionalCell) {
		NaturalCity city = new NaturalCity(
				plan.cityId(),
				regionalCell,
				plan.biomeRole(),
				plan.sourceSize(),
				plan.radiusBlocks(),
				new NaturalPoint(
						plan.anchorBlockX(),
						plan.anchorBlockZ()));
		if (plan.decision().isConflictRejected()) {
			// Conflict rejections are not cached.
			return;
		}
		if (plan.decision() == NaturalSettlementPlan.Decision.DEFERRED_TERRAIN) {
			deferredDecisions.put(city.id(), plan.decision());
			// Evicts after inserting, the reverse of persistedDeferredDecision, but either order
			// keeps the map within MAX_CACHED_LAYOUTS.
			if (deferredDecisions.size() > MAX_CACHED_LAYOUTS) {
				deferredDecisions.remove(deferredDecisions.keySet().iterator().next());
			}
			return;
		}
		Optional<NaturalSettlementLayout> existing = layouts.get(city.id());
		// A city already cached must carry an equal layout Optional. A different one means the
		// persisted plan changed under this binding, which is treated as a binding error.
		if (existing != null) {
			if (!existing.equals(plan.layout())) {
				throw new NaturalCityFieldBindingException(
						"Published natural city changed within the same bound resolver");
			}
			return;
		}
		// A newly cached layout must match the city and, when a probe is bound, avoid every
		// blocked structure chunk. The scan runs once per cache miss.
		plan.layout().ifPresent(layout -> {
			requireSameCity(layout, city);
			structureConflicts.ifPresent(
					conflicts -> requireStructureClear(layout, city, conflicts));
		});
		layouts.put(city.id(), plan.layout());
		if (layouts.size() > MAX_CACHED_LAYOUTS) {
			String oldest = layouts.keySet().iterator().next();
			layouts.remove(oldest);
		}
	}

	/**
	 * Precondition: budget ≥ 0. No usable anchor height, or no layout when planning avoids blocked
	 * structure chunks, rejects the site with Long.MAX_VALUE. Otherwise the layout's terrain is
	 * prefetched, including exits, before pricing.
	 */
	long plannedSiteInterventionCost(NaturalCity city, long certificationBudget) {
		if (certificationBudget < 0L) {
			throw new IllegalArgumentException("Incumbent site cost must be non-negative");
	}
	OptionalInt preliminaryGroundY = candidateGroundY(city);
	if (preliminaryGroundY.isEmpty()) {
			return Long.MAX_VALUE;
	}
		int preliminaryCityGroundY = preliminaryGroundY.orElseThrow();
		Optional<NaturalSettlementLayout> layout =
				planPhysicalLayout(city, preliminaryCityGroundY);
	if (layout.isEmpty()) {
		return Long.MAX_VALUE;
	}
	NaturalSettlementLayout certifiedLayout = layout.orElseThrow();
	MinecraftNaturalBiomeProbe.Prefetch prefetch =
			prefetchLayoutTerrain(certifiedLayout, true);
	try {
		return plannedSiteInterventionCost(
					city,
					certificationBudget,
					preliminaryCityGroundY,
					certifiedLayout);
	} finally {
		// The prefetch is cancelled whether pricing returns, prunes or throws.
		prefetch.cancel();
	}
}

	/**
	 * Prefetches the terrain chunks a layout's certification reads. Probes other than
	 * {@link MinecraftNaturalBiomeProbe} get {@link MinecraftNaturalBiomeProbe.Prefetch#NONE}.
	 */
	public MinecraftNaturalBiomeProbe.Prefetch prefetchLayoutTerrain(
			NaturalSettlementLayout layout, boolean conservative) {
		// Only the Minecraft probe supports batched prefetch. Any other probe receives the NONE
		// handle.
		if (biomeProbe instanceof MinecraftNaturalBiomeProbe minecraftProbe) {
			return minecraftProbe.prefetchBatches(
					layoutTerrainChunks(layout, conservative));
		}
		return MinecraftNaturalBiomeProbe.Prefetch.NONE;
	}

	/** The deterministic chunk footprint prepared before certification. */
	static List<Long> layoutTerrainChunks(
			NaturalSettlementLayout layout, boolean requireExits) {
		LinkedHashSet<Long> chunks = new LinkedHashSet<>();
		HashSet<Long> occupied = new HashSet<>();
		for (CityChunk chunk : layout.shape().chunks()) {
			long key = coordinateKey(
					layout.absoluteChunkX(chunk), layout.absoluteChunkZ(chunk));
			occupied.add(key);
			if (requireExits) {
				chunks.add(key);
			}
		}
		if (requireExits) {
			TreeSet<Long> exitChunks = new TreeSet<>(Comparator
					.comparingInt(PhysicalNaturalCityDecisionResolver::unpackX)
					.thenComparingInt(PhysicalNaturalCityDecisionResolver::unpackZ));
			// Exit columns are block coordinates. floorDiv maps them to chunks so that negative
			// blocks round down, for example block -1 to chunk -1.
			for (long column : requiredExitColumns(layout)) {
				exitChunks.add(coordinateKey(
						Math.floorDiv(unpackX(column), CHUNK_SIZE),
						Math.floorDiv(unpackZ(column), CHUNK_SIZE)));
			}
			chunks.addAll(exitChunks);
		}
		// Surround every occupied chunk with a padding ring of neighbouring chunks.
		int padding = Math.floorDiv(47, CHUNK_SIZE);
		TreeSet<Long> ring = new TreeSet<>(Comparator
				.comparingInt(PhysicalNaturalCityDecisionResolver::unpackX)
				.thenComparingInt(PhysicalNaturalCityDecisionResolver::unpackZ));
		for (long source : occupied) {
			int chunkX = unpackX(source);
			int chunkZ = unpackZ(source);
			for (int dx = -padding; dx <= padding; dx++) {
				for (int dz = -padding; dz <= padding; dz++) {
					long key = coordinateKey(chunkX + dx, chunkZ + dz);
					if (!occupied.contains(key)) {
						ring.add(key);
					}
				}
			}
		}
		chunks.addAll(ring);
		return List.copyOf(chunks);
	}

	/**
	 * Prices a planned layout in stages that share one column cache. The stages are a flat
	 * levelling bound over shape columns, exit pricing, terrain projection, exit repricing and a
	 * final water check. Long.MAX_VALUE rejects the site, and returning certificationBudget means
	 * the site cannot beat the incumbent.
	 */
	private long plannedSiteInterventionCost(
			NaturalCity city,
			long certificationBudget,
			int cityGroundY,
			NaturalSettlementLayout certifiedLayout) {
		// A column is rejected outright when its height change or surface fluid depth exceeds this
		// many blocks.
		int catastrophicEditClearance = 32;
		// Each column is sampled at most once across all stages, because every read goes through
		// candidateTerrainSample.
		Map<Long, NaturalTerrainProbe.Sample> cachedColumns = new HashMap<>();
		Set<Long> surfaceWaterColumns = new HashSet<>();
		Set<Long> exitColumns = requiredExitColumns(certifiedLayout);
		long flatInterventionCost = 0L;
		long exitInterventionCost = 0L;
		// Flat lower bound: every column of the authored shape levelled to the city ground Y.
		for (CityChunk chunk : certifiedLayout.shape().chunks()) {
			int chunkMinX = Math.multiplyExact(certifiedLayout.absoluteChunkX(chunk), CHUNK_SIZE);
			int chunkMinZ = Math.multiplyExact(certifiedLayout.absoluteChunkZ(chunk), CHUNK_SIZE);
			for (int z = chunkMinZ; z < chunkMinZ + CHUNK_SIZE; z++) {
				for (int x = chunkMinX; x < chunkMinX + CHUNK_SIZE; x++) {
					if (!precheckFlatColumn(
							x,
							z,
							cityGroundY,
							catastrophicEditClearance,
							cachedColumns,
							surfaceWaterColumns)) {
						return Long.MAX_VALUE;
					}
					flatInterventionCost = addFlatColumnCost(
							flatInterventionCost,
							cityGroundY,
							cachedColumns.get(coordinateKey(x, z)));
					// Reaching the budget returns the budget itself, which the planner reads as
					// not better than the incumbent.
					if (flatInterventionCost >= certificationBudget) {
						return certificationBudget;
					}
				}
			}
			// Checked after each chunk so that a large water body rejects the site before the rest
			// of the shape is sampled.
			if (hasChunkScaleComponent(surfaceWaterColumns)) {
				return Long.MAX_VALUE;
			}
		}
		// Surface exits lie outside the authored shape and are priced separately.
		for (long column : exitColumns) {
			if (!precheckFlatColumn(
					unpackX(column),
					unpackZ(column),
					cityGroundY,
					catastrophicEditClearance,
					cachedColumns,
					surfaceWaterColumns)) {
				return Long.MAX_VALUE;
			}
			// Each exit column passed the precheck, so its height and fluid terms are each at most
			// 32 and their sum fits in an int.
			int delta = Math.toIntExact(addFlatColumnCost(
					0L, cityGroundY, cachedColumns.get(column)));
			// Exit cost is kept separately because the projection stage excludes exits and the
			// steady stage adds them back.
			exitInterventionCost = saturatedAdd(exitInterventionCost, delta);
			flatInterventionCost = saturatedAdd(flatInterventionCost, delta);
			if (flatInterventionCost >= certificationBudget) {
				return certificationBudget;
			}
		}
		if (hasChunkScaleComponent(surfaceWaterColumns)) {
			return Long.MAX_VALUE;
		}
		// The projection may spend the budget left after the exit costs.
		long projectionBudget = certificationBudget == Long.MAX_VALUE
				? certificationBudget
				: certificationBudget - exitInterventionCost;
		// Set by the height callback when a support height is unknown or out of range. The
		// callback then returns cityGroundY so projection can continue, and the site is rejected
		// afterwards.
		MutableBoolean unknown = new MutableBoolean();
		// Single-element arrays let the column callback update the running cost and the abort
		// result.
		long[] projectionCost = {0L};
		long[] abortedResult = {Long.MAX_VALUE};
		// An empty projection result is treated as stopped. abortedResult stays Long.MAX_VALUE for
		// a rejection reason and becomes certificationBudget only when the projection budget was
		// exhausted.
		if (DtcV4AdditionalCityTerrainPlan.projectWhile(
				List.of(certifiedLayout),
				(blockX, blockZ) -> {
					int supportGroundY = supportGroundY(
							candidateTerrainSample(cachedColumns, blockX, blockZ));
					if (supportGroundY == Integer.MIN_VALUE) {
						unknown.value = true;
						return cityGroundY;
					}
					return supportGroundY;
				},
				column -> {
					NaturalTerrainProbe.Sample candidate =
							candidateTerrainSample(
									cachedColumns, column.blockX(), column.blockZ());
					// Unknown support rejects the site, because abortedResult is still
					// Long.MAX_VALUE when the callback returns false.
					if (!candidate.hasKnownSupportGroundY()) {
						return false;
					}
					int replacement =
							absoluteDifference(column.targetGroundY(), candidate.supportGroundY());
					if (replacement > catastrophicEditClearance) {
						return false;
					}
					projectionCost[0] = saturatedAdd(projectionCost[0], replacement);
					if (projectionCost[0] >= projectionBudget) {
						abortedResult[0] = certificationBudget;
						return false;
					}
					// Only core columns pay for surface fluid and join the water-body check.
					if (column.core() && candidate.wet()) {
						int fluidReplacement = candidateSurfaceFluidDepth(candidate);
						if (fluidReplacement > catastrophicEditClearance) {
							return false;
						}
						surfaceWaterColumns.add(
								coordinateKey(column.blockX(), column.blockZ()));
						projectionCost[0] = saturatedAdd(projectionCost[0], fluidReplacement);
						if (projectionCost[0] >= projectionBudget) {
							abortedResult[0] = certificationBudget;
							return false;
						}
					}
					return true;
				}).isEmpty()) {
			return abortedResult[0];
		}
		if (unknown.value) {
			return Long.MAX_VALUE;
		}
		// Steady cost starts from the projection cost and adds exits priced against the flat city
		// ground Y; the flat-bound total from the first stage is not added again.
		long steadyInterventionCost = projectionCost[0];
		for (long column : exitColumns) {
			NaturalTerrainProbe.Sample candidate =
					candidateTerrainSample(
							cachedColumns, unpackX(column), unpackZ(column));
			if (!candidate.hasKnownSupportGroundY()) {
				return Long.MAX_VALUE;
			}
			int delta = absoluteDifference(
					cityGroundY, candidate.supportGroundY());
			if (delta > catastrophicEditClearance) {
				return Long.MAX_VALUE;
			}
			steadyInterventionCost = saturatedAdd(
					steadyInterventionCost, delta);
			if (steadyInterventionCost >= certificationBudget) {
				return certificationBudget;
			}
			if (candidate.wet()) {
				int fluidDepth = candidateSurfaceFluidDepth(candidate);
				if (fluidDepth > catastrophicEditClearance) {
					return Long.MAX_VALUE;
				}
				surfaceWaterColumns.add(column);
				steadyInterventionCost = saturatedAdd(
						steadyInterventionCost, fluidDepth);
				if (steadyInterventionCost >= certificationBudget) {
					return certificationBudget;
				}
			}
		}
		// A chunk-scale connected body of surface water rejects the site.
		if (hasChunkScaleComponent(surfaceWaterColumns)) {
			return Long.MAX_VALUE;
		}
		return steadyInterventionCost;
	}

	/**
	 * Caps at Long.MAX_VALUE - 1 for non-negative deltas. For example, an accumulator of MAX - 5
	 * plus 10 gives MAX - 1. Long.MAX_VALUE therefore stays reserved for rejection.
	 */
	private static long saturatedAdd(long accumulator, int delta) {
		// Saturates at Long.MAX_VALUE - 1, leaving Long.MAX_VALUE for rejected sites.
		final long floor = Long.MAX_VALUE - 1L;
		return accumulator >= floor - delta ? floor : accumulator + delta;
	}

	/**
	 * Adds the height difference to cityGroundY and, for wet columns, the surface fluid depth.
	 * Callers pass only samples that passed precheckFlatColumn.
	 */
	private static long addFlatColumnCost(
			long retained,
			int cityGroundY,
			NaturalTerrainProbe.Sample candidate) {
		long next = saturatedAdd(
				retained, absoluteDifference(
						cityGroundY, candidate.supportGroundY()));
		return candidate.wet() ? saturatedAdd(next, candidateSurfaceFluidDepth(candidate)) : next;
	}

	/**
	 * Loads the column into the shared cache and returns false for unknown support or an edit
	 * beyond the clearance. Wet columns are recorded for the water-body check.
	 */
	private boolean precheckFlatColumn(
			int x,
			int z,
			int cityGroundY,
			int catastrophicEditClearance,
			Map<Long, NaturalTerrainProbe.Sample> cachedColumns,
			Set<Long> surfaceWaterColumns) {
		NaturalTerrainProbe.Sample candidate =
				candidateTerrainSample(cachedColumns, x, z);
		// The difference is only computed for known support; the zero is never used, because
		// unknown support fails the next check anyway.
		int delta = candidate.hasKnownSupportGroundY()
				? absoluteDifference(
						cityGroundY, candidate.supportGroundY()) : 0;
		if (!candidate.hasKnownSupportGroundY() || delta > catastrophicEditClearance) {
			return false;
		}
		if (candidate.wet()) {
			int fluidDepth = candidateSurfaceFluidDepth(candidate);
			if (fluidDepth > catastrophicEditClearance) {
				return false;
			}
			surfaceWaterColumns.add(coordinateKey(x, z));
		}
		return true;
	}

	/**
	 * Memoizes samples by packed coordinate, so later stages reuse what the flat pass read.
	 */
	private NaturalTerrainProbe.Sample candidateTerrainSample(
			Map<Long, NaturalTerrainProbe.Sample> cachedColumns,
			int x,
			int z) {
		return cachedColumns.computeIfAbsent(
				coordinateKey(x, z), ignored -> terrainSample(x, z));
	}

	private NaturalTerrainProbe.Sample terrainSample(int x, int z) {
		// A null Optional from the probe fails fast. An empty one becomes a Sample built from
		// fixed values instead of an exception.
		return Objects.requireNonNull(
						requireTerrainProbe().sampleAt(x, z),
						"detached natural-city terrain result")
				.orElseGet(() -> new NaturalTerrainProbe.Sample(
						0, true, Integer.MIN_VALUE));
	}

	/**
	 * Returns Integer.MIN_VALUE when support is unknown or outside -64..319. The projection's
	 * height callback uses that value as its rejection signal.
	 */
	private static int supportGroundY(NaturalTerrainProbe.Sample candidate) {
		int groundY = candidate.supportGroundY();
		return candidate.hasKnownSupportGroundY() && validSupportGroundY(groundY)
				? groundY
				: Integer.MIN_VALUE;
	}

	private static boolean validSupportGroundY(int groundY) {
		return groundY >= -64 && groundY <= 319;
	}

	/**
	 * Wet columns cost firstFreeY - 1 - supportGroundY, with a floor of one; dry columns cost
	 * zero. For example, support 62 and firstFreeY 65 give a depth of 2.
	 */
	private static int candidateSurfaceFluidDepth(
			NaturalTerrainProbe.Sample candidate) {
		return candidate.wet()
				? Math.max(1, Math.subtractExact(
						Math.subtractExact(candidate.firstFreeY(), 1),
						candidate.supportGroundY()))
				: 0;
	}

	/**
	 * The difference is computed in long so that extremes like Integer.MIN_VALUE do not overflow.
	 * The result is clamped to Integer.MAX_VALUE.
	 */
	private static int absoluteDifference(int first, int second) {
		long difference = Math.abs((long) first - (long) second);
		return difference > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) difference;
	}

	/**
	 * Collects packed block columns of every gateway terminal derived from the layout and returns
	 * an unmodifiable set.
	 */
	private static Set<Long> requiredExitColumns(NaturalSettlementLayout layout) {
		// Every column of every surface gateway terminal the layout derives.
		Set<Long> exits = new HashSet<>();
		for (NaturalSettlementGatewayTerminals.Terminal terminal :
				NaturalSettlementGatewayTerminals.derive(layout)) {
			for (NaturalSettlementGatewayTerminals.Column column : terminal.columns(16)) {
				exits.add(coordinateKey(column.x(), column.z()));
			}
		}
		return Set.copyOf(exits);
	}

	/**
	 * Breadth-first search over 4-connected packed cells, tracking each component's bounding box.
	 * It returns true as soon as any component spans 16 columns on either axis, for example a row
	 * from x = 0 to x = 15. An empty set gives false.
	 */
	private static boolean hasChunkScaleComponent(Set<Long> cells) {
		Set<Long> remaining = new HashSet<>(cells);
		ArrayDeque<Long> queue = new ArrayDeque<>();
		while (!remaining.isEmpty()) {
			// Seeds and neighbours are removed from remaining when they are queued, so each cell
			// is visited once.
			long seed = remaining.iterator().next();
			remaining.remove(seed);
			queue.add(seed);
			int minX = unpackX(seed);
			int maxX = minX;
			int minZ = unpackZ(seed);
			int maxZ = minZ;
			while (!queue.isEmpty()) {
				long current = queue.removeFirst();
				int x = unpackX(current);
				int z = unpackZ(current);
				minX = Math.min(minX, x);
				maxX = Math.max(maxX, x);
				minZ = Math.min(minZ, z);
				maxZ = Math.max(maxZ, z);
				if ((long) maxX - minX + 1L >= CHUNK_SIZE
						|| (long) maxZ - minZ + 1L >= CHUNK_SIZE) {
					return true;
				}
				enqueueIfPresent(remaining, queue, x - 1, z);
				enqueueIfPresent(remaining, queue, x + 1, z);
				enqueueIfPresent(remaining, queue, x, z - 1);
				enqueueIfPresent(remaining, queue, x, z + 1);
			}
		}
		return false;
	}

	private static void enqueueIfPresent(
			Set<Long> pendingFlat,
			ArrayDeque<Long> queue,
			int x,
			int z) {
		long key = coordinateKey(x, z);
		if (pendingFlat.remove(key)) {
			queue.addLast(key);
		}
	}

	/**
	 * X goes in the high 32 bits and Z in the low 32 bits, masked so a negative Z does not
	 * sign-extend. For example, (-1, 2) packs to 0xFFFFFFFF_00000002.
	 */
	private static long coordinateKey(int x, int z) {
		return ((long) x << Integer.SIZE) ^ (z & 0xFFFF_FFFFL);
	}

	private static int unpackX(long key) {
		// An arithmetic shift restores X's sign, and a plain int cast restores Z.
		return (int) (key >> Integer.SIZE);
	}

	private static int unpackZ(long key) {
		return (int) key;
	}

	/**
	 * The whole method holds this object's lock, so resolving a city is serialized with cache
	 * updates. A cache hit still re-checks the layout against the city, which can resample the
	 * anchor's ground height.
	 */
	private synchronized Optional<NaturalSettlementLayout> layout(NaturalCity city) {
		Optional<NaturalSettlementLayout> cached = layouts.get(city.id());
		if (cached != null) {
			cached.ifPresent(layout -> requireSameCity(layout, city));
			return cached;
		}
		requireLive("plan publication");
		// Cleared first so that a value left from an earlier resolve can never match this city's
		// layout.
		prevalidatedDuringResolve = null;
		try {
		Optional<NaturalSettlementLayout> optionalLayout =
				planRepository.resolve(city, () -> planInitialLayout(city), candidates);
		NaturalSettlementLayout prevalidated = prevalidatedDuringResolve;
		optionalLayout.ifPresent(layout -> {
									requireSameCity(layout, city);
									structureConflicts.ifPresent(probe -> {
										// Reference comparison: only the exact layout just planned
										// against the probe skips the second scan. A persisted
										// layout is always rescanned when a probe is bound.
										if (layout != prevalidated) {
											requireStructureClear(layout, city, probe);
										}
									});
								});
			layouts.put(city.id(), optionalLayout);
			if (layouts.size() > MAX_CACHED_LAYOUTS) {
				String oldestId = layouts.keySet().iterator().next();
				layouts.remove(oldestId);
			}
			return optionalLayout;
		} finally {
			// Cleared even when resolve or validation throws.
			prevalidatedDuringResolve = null;
		}
	}

	/**
	 * Plans at the anchor's current ground height, which throws when none is available. The result
	 * is marked as prevalidated only when a probe is bound, because only then has
	 * planPhysicalLayout already avoided blocked chunks.
	 */
	Optional<NaturalSettlementLayout> planInitialLayout(NaturalCity city) {
		Optional<NaturalSettlementLayout> layout = planPhysicalLayout(city, currentCityGroundY(city));
		if (structureConflicts.isPresent()) {
			layout.ifPresent(planned -> prevalidatedDuringResolve = planned);
		}
		return layout;
	}

	/**
	 * Plans one physical layout at a caller-supplied city ground Y, avoiding blocked structure
	 * chunks when a conflict probe is bound.
	 */
	Optional<NaturalSettlementLayout> planPhysicalLayout(NaturalCity city, int cityGroundY) {
		// Without a probe, the planner's plan result is wrapped in Optional.of, so it must not be
		// null.
		if (structureConflicts.isEmpty()) {
			return Optional.of(settlementPlanner.plan(
					field.worldSeed(),
					field.catalogRootSha256(),
					city,
					cityGroundY,
					layoutPolicy,
					candidates));
		}
		// Blocked cells are in chunk coordinates relative to the anchor's chunk, matching the
		// layout shape. planAvoiding may return empty when no layout fits.
		Set<CityChunk> blockedCells = blockedLocalChunks(city, structureConflicts.orElseThrow());
		Optional<NaturalSettlementLayout> layout = settlementPlanner.planAvoiding(
				field.worldSeed(),
				field.catalogRootSha256(),
				city,
				cityGroundY,
				layoutPolicy,
				candidates,
				blockedCells);
		layout.ifPresent(plan -> {
			// Re-checks the planner's output so that a layout touching a blocked cell is never
			// returned.
			if (!Collections.disjoint(plan.shape().chunks(), blockedCells)) {
				throw new IllegalStateException(
						"Physical natural-city planner retained a blocked structure cell");
			}
		});
		return layout;
	}

	// -- Revision-5 coarse site ranking --------------------------------------------------------

	boolean coarseRevision() {
		return field.plannerRevision() == 5;
	}

	public int plannerRevision() {
		return field.plannerRevision();
	}

	/**
	 * The footprint the coarse survey reads -- the same points {@link #coarseSiteCost(NaturalCity)}
	 * samples, exposed so the prefetch fetches what pricing will read.
	 */
	static int[][] coarseSurveyPoints(NaturalCity city) {
		int radius = city.radiusBlocks();
		int ax = city.anchor().x();
		int az = city.anchor().z();
		long rSquared = (long) radius * radius;
		int ring = radius / COARSE_GRID_BLOCKS;
		ArrayList<int[]> collected = new ArrayList<>();
		for (int gz = -ring; gz <= ring; gz++) {
			for (int gx = -ring; gx <= ring; gx++) {
				long px = (long) gx * COARSE_GRID_BLOCKS;
				long pz = (long) gz * COARSE_GRID_BLOCKS;
				if (px * px + pz * pz <= rSquared) {
					collected.add(new int[] {ax + (int) px, az + (int) pz});
				}
			}
		}
		int[] xs = new int[collected.size()];
		int[] zs = new int[collected.size()];
		for (int i = 0; i < collected.size(); i++) {
			xs[i] = collected.get(i)[0];
			zs[i] = collected.get(i)[1];
		}
		return new int[][] {xs, zs};
	}

	/**
	 * Prefetches the coarse survey points of all given cities in one sparse request. Outside
	 * revision 5, or for no cities, returns a no-op handle.
	 */
	@Override
	public Runnable prefetchCoarseSites(List<NaturalCity> cities) {
		// The returned no-op Runnable keeps callers uniform when there is nothing to prefetch.
		if (!coarseRevision() || cities.isEmpty()) {
			return () -> {};
		}
		int total = 0;
		java.util.List<int[][]> surveys = new java.util.ArrayList<>(cities.size());
		for (NaturalCity city : cities) {
			int[][] survey = coarseSurveyPoints(city);
			surveys.add(survey);
			total += survey[0].length;
		}
		// Every city's points are concatenated in list order; points shared between cities are not
		// merged.
		int[] x = new int[total];
		int[] z = new int[total];
		int offset = 0;
		for (int[][] survey : surveys) {
			System.arraycopy(survey[0], 0, x, offset, survey[0].length);
			System.arraycopy(survey[1], 0, z, offset, survey[1].length);
			offset += survey[0].length;
		}
		return java.util.Objects.requireNonNull(requireTerrainProbe().prefetchSparse(x, z),
				"sparse prefetch handle");
	}

	/**
	 * Coarse site cost: samples the footprint every {@link #COARSE_GRID_BLOCKS} blocks and sums
	 * each point's height difference from the candidate ground Y, capped at
	 * {@link #COARSE_MAX_POINT_COST} (unknown points cost the cap), plus a flat penalty per wet
	 * point. Results are cached per city and anchor.
	 */
	long coarseSiteCost(NaturalCity city) {
		// The key includes the anchor, so the same city id at a different anchor is priced
		// separately.
		String cacheKey = city.id() + "@" + city.anchor().x() + "," + city.anchor().z();
		// The lock is released during the survey, so concurrent callers may both price one key,
		// and the later put replaces the earlier.
		synchronized (coarseCosts) {
			Long cached = coarseCosts.get(cacheKey);
			if (cached != null) {
				return cached;
			}
		}
		boolean timed = TRACE_WORK;
		long start = timed ? System.nanoTime() : 0L;
		NaturalTerrainProbe probe = requireTerrainProbe();
		OptionalInt preliminaryY = candidateGroundY(city);
		long cost;
		String evidence;
		// A site without a usable anchor height is rejected, and that rejection is cached too.
		if (preliminaryY.isEmpty()) {
			cost = Long.MAX_VALUE;
			evidence = "reason=no_city_height";
		} else {
			int preliminaryCityGroundY = preliminaryY.getAsInt();
			int[][] survey = coarseSurveyPoints(city);
			long materialTotal = 0L;
			int maxErrorEstimate = 0;
			int wet = 0;
			int unknown = 0;
			for (int i = 0; i < survey[0].length; i++) {
				NaturalTerrainProbe.Sample sample = java.util.Objects.requireNonNull(probe.sampleSparseAt(survey[0][i], survey[1][i]),
						"natural terrain sample").orElse(null);
				int cellCost;
				if (sample == null || !sample.hasKnownSupportGroundY()) {
					unknown++;
					cellCost = COARSE_MAX_POINT_COST;
				} else {
					// Cost per point is the height gap capped at 64. With a candidate ground Y of
					// 70, a sample at 100 costs 30 and one at 150 costs 64.
					cellCost = Math.min(COARSE_MAX_POINT_COST, Math.abs(sample.supportGroundY() - preliminaryCityGroundY));
					if (sample.wet()) {
						wet++;
					}
				}
				maxErrorEstimate = Math.max(maxErrorEstimate, cellCost);
				materialTotal += cellCost;
			}
			// Each wet survey point adds a flat penalty.
			cost = materialTotal + 16L * wet;
			evidence = "y=" + preliminaryCityGroundY + " points=" + survey[0].length
					+ " edit_sum=" + materialTotal + " edit_max=" + maxErrorEstimate + " wet=" + wet
					+ " unknown=" + unknown;
		}
		if (timed) {
			LOGGER.info("DTC_V5_SITE_SURVEY city=" + city.id() + " anchor=" + city.anchor()
					+ " cost=" + cost + " " + evidence
					+ " elapsed_ms=" + (System.nanoTime() - start) / 1_000_000L);
		}
		synchronized (coarseCosts) {
			coarseCosts.put(cacheKey, cost);
			// Evicts the least recently used entry once the cache exceeds 512.
			if (coarseCosts.size() > COARSE_CACHE) {
				coarseCosts.remove(coarseCosts.keySet().iterator().next());
			}
		}
		return cost;
	}

	/**
	 * Exact, incumbent-pruned certification of one candidate site.
	 */
	@Override
	public long exactSiteCost(NaturalCity candidate, long bestCostExclusive) {
		// Returns bestCostExclusive itself when pruned, and Long.MAX_VALUE when the site is
		// rejected.
		requireLive("site certification");
		boolean timed = TRACE_WORK;
		long start = timed ? System.nanoTime() : 0L;
		long cost = plannedSiteInterventionCost(candidate, bestCostExclusive);
		if (timed) {
			LOGGER.info("DTC_V5_SITE_CERTIFY city=" + candidate.id() + " anchor=" + candidate.anchor()
					+ " incumbent=" + bestCostExclusive + " exact_cost=" + cost
					+ " elapsed_ms=" + (System.nanoTime() - start) / 1_000_000L);
		}
		return cost;
	}

	/** Shared daemon pool for parallel site certification, created lazily. */
	private static final java.util.concurrent.atomic.AtomicInteger CERTIFY_THREADS =
			new java.util.concurrent.atomic.AtomicInteger();
	private static volatile java.util.concurrent.ExecutorService certifyPool;

	/**
	 * Lazily created with double-checked locking on the volatile field and shared by all
	 * resolvers. It uses half the processors, clamped to 1..6: 8 cores give 4 threads and 16 give
	 * 6. Core threads time out after 10 idle seconds, and the queue is unbounded.
	 */
	private static java.util.concurrent.ExecutorService certifyPool() {
		java.util.concurrent.ExecutorService pool = certifyPool;
		if (pool != null) {
			return pool;
		}
		synchronized (CERTIFY_THREADS) {
			if (certifyPool == null) {
				int threads = Math.max(1, Math.min(6, Runtime.getRuntime().availableProcessors() / 2));
				java.util.concurrent.ThreadPoolExecutor executor =
						new java.util.concurrent.ThreadPoolExecutor(
								threads, threads, 10L, java.util.concurrent.TimeUnit.SECONDS,
								new java.util.concurrent.LinkedBlockingQueue<>(),
								runnable -> {
									Thread thread = new Thread(runnable,
											"dtc-site-certify-" + CERTIFY_THREADS.incrementAndGet());
									thread.setDaemon(true);
									return thread;
								});
				executor.allowCoreThreadTimeOut(true);
				certifyPool = executor;
			}
			return certifyPool;
		}
	}

	@Override
	public long[] exactSiteCosts(java.util.List<NaturalCity> candidates) {
		// Returns null (serial certification) outside revision 5, for fewer than two candidates,
		// or on hosts with fewer than four processors.
		if (!coarseRevision() || candidates.size() < 2
				|| Runtime.getRuntime().availableProcessors() < 4) {
			// A null result tells the caller to certify serially.
			return null;
		}
		requireLive("site certification");
		java.util.concurrent.ExecutorService pool = certifyPool();
		java.util.List<java.util.concurrent.Future<Long>> futures =
				new java.util.ArrayList<>(candidates.size());
		for (NaturalCity candidate : candidates) {
			// Each candidate is priced with an unbounded budget, so results are full costs or
			// Long.MAX_VALUE, in candidate order.
			futures.add(pool.submit(() -> exactSiteCost(candidate, Long.MAX_VALUE)));
		}
		long[] costs = new long[candidates.size()];
		try {
			for (int i = 0; i < costs.length; i++) {
				try {
					// Waits in submission order and rethrows the first failure unwrapped where
					// possible. Interruption restores the flag and becomes a
					// CancellationException.
					costs[i] = futures.get(i).get();
				} catch (InterruptedException interrupted) {
					Thread.currentThread().interrupt();
					throw new java.util.concurrent.CancellationException(
							"Interrupted while certifying natural-city sites");
				} catch (java.util.concurrent.ExecutionException failure) {
					Throwable cause = failure.getCause();
					if (cause instanceof RuntimeException runtime) {
						throw runtime;
					}
					if (cause instanceof Error error) {
						throw error;
					}
					throw new IllegalStateException(
							"Natural-city site certification failed", cause);
				}
			}
		} finally {
			for (java.util.concurrent.Future<Long> future : futures) {
				// Cancelling without interruption drops queued tasks but lets running
				// certifications finish.
				future.cancel(false);
			}
		}
		return costs;
	}

	/**
	 * Requires a usable anchor height; a missing one is a binding error for a site already
	 * selected.
	 */
	int currentCityGroundY(NaturalCity city) {
		return candidateGroundY(city)
				.orElseThrow(() -> new NaturalCityFieldBindingException(
						"Selected natural-city site has no bounded detached support height"));
	}

	private OptionalInt candidateGroundY(NaturalCity city) {
		NaturalTerrainProbe.Sample evidence = java.util.Objects.requireNonNull(requireTerrainProbe()
				.sampleAt(city.anchor().x(), city.anchor().z()), "natural terrain sample").orElse(null);
		if (evidence == null) {
			return OptionalInt.empty();
		}
		int groundY;
		// Planned-site revisions use the support ground height. Older revisions use firstFreeY -
		// 1, for example 64 gives 63, and overflow yields empty.
		if (NaturalCityPlan.usesPlannedSites(field.plannerRevision())) {
			if (!evidence.hasKnownSupportGroundY()) {
				return OptionalInt.empty();
			}
			groundY = evidence.supportGroundY();
		} else {
			try {
				groundY = Math.subtractExact(evidence.firstFreeY(), 1);
			} catch (ArithmeticException overflow) {
				return OptionalInt.empty();
			}
		}
		// Accepts -63..318, one block narrower at each end than validSupportGroundY's -64..319.
		return groundY >= -63 && groundY <= 318 ? OptionalInt.of(groundY) : OptionalInt.empty();
	}

	/**
	 * Rescans the probe and fails if any shape chunk is blocked.
	 */
	private void requireStructureClear(
			NaturalSettlementLayout layout,
			NaturalCity city,
			PotentialStructureConflictProbe conflicts) {
		Set<CityChunk> blockedCells = blockedLocalChunks(city, conflicts);
		if (!Collections.disjoint(layout.shape().chunks(), blockedCells)) {
			throw new IllegalStateException(
					"Persisted physical natural-city layout contains a blocked structure cell");
		}
	}

	private Set<CityChunk> blockedLocalChunks(
			NaturalCity city,
			PotentialStructureConflictProbe conflicts) {
		// Scans the square around the disc, converted to inclusive chunk bounds. For an anchor at
		// (100, -20) with radius 40, the blocks 60..140 and -60..20 become chunks 3..8 and -4..1.
		long minX = Math.subtractExact((long) city.anchor().x(), city.radiusBlocks());
		long minZ = Math.subtractExact((long) city.anchor().z(), city.radiusBlocks());
		long maxX = Math.addExact((long) city.anchor().x(), city.radiusBlocks());
		long maxZ = Math.addExact((long) city.anchor().z(), city.radiusBlocks());
		PotentialStructureConflictProbe.Rectangle query =
				new PotentialStructureConflictProbe.Rectangle(
						Math.toIntExact(Math.floorDiv(minX, CHUNK_SIZE)),
						Math.toIntExact(Math.floorDiv(minZ, CHUNK_SIZE)),
						Math.toIntExact(Math.floorDiv(maxX, CHUNK_SIZE)),
						Math.toIntExact(Math.floorDiv(maxZ, CHUNK_SIZE)));
		PotentialStructureConflictProbe.Scan scan = java.util.Objects.requireNonNull(
				conflicts.scan(query), "potential-structure conflict scan");
		// The scan must echo the exact rectangle requested and the field's policy root. Otherwise
		// its blocked set cannot be trusted to cover this city.
		if (!scan.requestedChunks().equals(query)
				|| !scan.structurePolicyRootSha256().equals(field.structurePolicyRootSha256())) {
			throw new NaturalCityFieldBindingException(
					"Natural-city conflict scan differs from its requested rectangle or root");
		}
		synchronized (this) {
			structureClearanceScanCount = Math.addExact(structureClearanceScanCount, 1L);
		}
		// Absolute blocked chunks are shifted by the anchor's chunk. For example, an anchor at
		// (100, -20) is chunk (6, -2), so absolute (3, -4) becomes local (-3, -2).
		int originChunkX = Math.floorDiv(city.anchor().x(), CHUNK_SIZE);
		int originChunkZ = Math.floorDiv(city.anchor().z(), CHUNK_SIZE);
		return scan.blockedChunks().stream()
				.map(absolute -> new CityChunk(
						Math.subtractExact(absolute.x(), originChunkX),
						Math.subtractExact(absolute.z(), originChunkZ)))
				.collect(java.util.stream.Collectors.toUnmodifiableSet());
	}

	/**
	 * Compares the layout's identity fields with the city and the bound field. The height check
	 * applies only when the layout stores a ground Y; it resamples terrain and may throw a binding
	 * exception.
	 */
	private void requireSameCity(NaturalSettlementLayout layout, NaturalCity city) {
		if (!layout.cityId().equals(city.id())
				|| layout.worldSeed() != field.worldSeed()
				|| !layout.catalogRootSha256().equals(field.catalogRootSha256())
				|| layout.anchorBlockX() != city.anchor().x()
				|| layout.anchorBlockZ() != city.anchor().z()
				|| layout.radiusBlocks() != city.radiusBlocks()
				|| layout.biomeRole() != city.biomeRole()
				|| layout.sourceSize() != city.size()
				|| layout.hasStoredCityGroundY()
						&& layout.cityGroundY() != currentCityGroundY(city)) {
			throw new IllegalStateException(
					"Physical natural-city layout differs from its deterministic parent city");
		}
	}

	private static NaturalCityChunkDecision buildingDecision(
			MaterializedCityIdentity identity,
			NaturalSettlementLayout layout,
			NaturalSettlementLayout.ChunkPlan chunk) {
		// Building chunks must carry a placement id, a multibuilding id and a tile id. A missing
		// one throws NoSuchElementException.
		String placementId = chunk.placementId().orElseThrow();
		CityBuildingPlacement placement = layout.buildings().stream()
				.filter(candidate -> candidate.placementId().equals(placementId))
				.findFirst()
				.orElseThrow(() -> new IllegalStateException(
						"Physical chunk references no natural-city building placement"));
		CityChunk localChunk = chunk.localChunk();
		// Offset of this chunk inside its placement. For example, top-left (2,5) and chunk (3,6)
		// give footprint cell (1,1).
		int footprintX = Math.subtractExact(localChunk.x(), placement.topLeft().x());
		int footprintZ = Math.subtractExact(localChunk.z(), placement.topLeft().z());
		return NaturalCityChunkDecision.cityChunk(
				identity,
				NativeAssetSelection.persistedMulti(
						chunk.multibuildingId().orElseThrow(),
						chunk.tileBuildingId().orElseThrow(),
						footprintX,
						footprintZ,
						placement.widthChunks(),
						placement.depthChunks())
				);
	}

	/**
	 * Counts the four neighbours that are streets or footpaths and picks the matching asset.
	 */
	private static String footpathPart(
			CityChunk chunk,
			Set<CityChunk> streets,
			Set<CityChunk> footpaths) {
		class Connection {
			boolean connects(CityChunk neighbour) {
				return streets.contains(neighbour) || footpaths.contains(neighbour);
			}
		}
		Connection connection = new Connection();
		boolean north = connection.connects(chunk.north());
		boolean east = connection.connects(chunk.east());
		boolean south = connection.connects(chunk.south());
		boolean west = connection.connects(chunk.west());
		int connections = (north ? 1 : 0) + (east ? 1 : 0)
				+ (south ? 1 : 0) + (west ? 1 : 0);
		return switch (connections) {
			case 0 -> "b7_cities:owned_footpath_none";
			case 1 -> "b7_cities:owned_footpath_end";
			// Two connections form a bend only when they lie on different axes. North with east is
			// a bend, while north with south is straight.
			case 2 -> north != south && east != west
					? "b7_cities:owned_footpath_bend"
					: "b7_cities:owned_footpath_straight";
			case 3 -> "b7_cities:owned_footpath_t";
			case 4 -> "b7_cities:owned_footpath_all";
			// Unreachable, since the count is always 0 to 4.
			default -> throw new IllegalStateException(
					"Invalid footpath degree " + connections);
		};
	}

	/**
	 * Lets the projection's height lambda raise a flag that the enclosing method reads after
	 * projection.
	 */
	private static final class MutableBoolean {
		boolean value;
	}
}
