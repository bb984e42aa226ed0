/*
 * Loads or plans the capital terrain plan for one server, binds it to the configured V4 Overworld
 * generator, and then answers terrain queries only while that exact binding still holds.
 * serverAboutToStart reads the persisted snapshot, or plans and publishes one for a fresh world,
 * checks it against the seed, dimension and room layout, and stores the result as Prepared. Road
 * corridor and regional providers must be bound next, and then bindIfV4 turns Prepared into Bound
 * when the matching level loads. Views and routing requests check the whole chain of identities
 * again on every call, and routing cells are sampled on a bounded worker pool.
 * disarmPreparedRouting must run before serverStopped, and all shared state is guarded by the
 * instance monitor.
 */
package com.ixnovik.cities.city.terrain.v4;

import com.ixnovik.cities.city.terrain.v4.DtcV4TerrainView.PlannedCollision;
import com.ixnovik.cities.city.terrain.v4.DtcV4TerrainView.PlannedEngineeringColumn;
import com.ixnovik.cities.city.terrain.v4.DtcV4TerrainView.PlannedFluid;
import com.ixnovik.cities.city.terrain.v4.DtcV4TerrainView.PlannedSubstrate;
import com.ixnovik.cities.city.terrain.v4.DtcV4TerrainView.PlannedSurface;
import com.ixnovik.cities.city.terrain.v4.DtcV4TerrainView.PlannedVerticalCell;
import com.ixnovik.cities.city.terrain.v4.DtcV4TerrainView.PlannedVerticalColumn;
import com.ixnovik.cities.city.terrain.v4.DtcV4TerrainView.PreparedRoutingCell;
import com.ixnovik.cities.city.terrain.v4.DtcV4TerrainView.PreparedRoutingRequest;
import com.ixnovik.cities.city.terrain.v4.DtcV4TerrainView.PreparedRoutingStatus;
import com.ixnovik.cities.city.terrain.v4.DtcV4TerrainView.SurfaceKind;
import com.ixnovik.cities.city.terrain.v4.MandatoryCapitalRegionsV4.BiomeRole;
import com.mojang.logging.LogUtils;

import de.calsator.world.port211.Port211;
import de.quavero.dtc.biomes.worldgen.DtcV4BiomeRoomPlan;
import de.quavero.dtc.biomes.worldgen.DtcV4ChunkGenerator;
import de.quavero.dtc.biomes.worldgen.DtcV4CityTerrainPlan;
import de.quavero.dtc.biomes.worldgen.DtcV4CityTerrainPlan.PlannedColumn;
import de.quavero.dtc.biomes.worldgen.DtcV4NaturalTerrain;
import de.quavero.dtc.biomes.worldgen.DtcV4PlannedTerrain;
import de.quavero.dtc.biomes.worldgen.DtcV4PlannedTerrain.ColumnSample;
import de.quavero.dtc.biomes.worldgen.DtcV4PlannedTerrain.PreparedSurface;
import de.quavero.dtc.biomes.worldgen.DtcV4PlannedTerrain.SurfaceSample;
import de.quavero.dtc.biomes.worldgen.DtcV4RoadCorridorContract;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.SupportType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateHolder;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

import org.slf4j.Logger;

public final class DtcV4CityTerrainLifecycle {
	private static final Logger LOGGER = LogUtils.getLogger();
	/**
	 * Headroom above the road deck that plannedEngineeringColumn checks. With the one-block shell,
	 * a deck at Y 40 gives a fluid scan from 39 to 47.
	 */
	private static final int ROAD_TUNNEL_CLEAR_HEIGHT_BLOCKS = 6;
	private static final int ROAD_TUNNEL_SHELL_BLOCKS = 1;
	/**
	 * Upper bound on entries in preparedRoutingCells. When the map is full and no completed entry
	 * can be trimmed, a poll reports pending instead of queuing more work.
	 */
	private static final int MAX_PREPARED_ROUTING_CELLS = 4_096;
	/**
	 * Capacity of the routing executor's work queue. With AbortPolicy, a submission past this is
	 * rejected, and the poll turns that into a pending result.
	 */
	private static final int MAX_QUEUED_ROUTING_CELLS = 64;
	/**
	 * Processors minus two, clamped to the range 2 to 6. For example, 4 processors give max(2,
	 * min(6, 2)) = 2, and 16 processors give 6.
	 */
	private static final int ROUTING_WORKERS = Math.max(
			2,
			Math.min(6, Runtime.getRuntime().availableProcessors() - 2));
	/**
	 * Static, so worker thread names stay unique even after the executor is discarded by a disarm
	 * and created again.
	 */
	private static final AtomicInteger ROUTING_WORKER_IDS = new AtomicInteger();

	/**
	 * The three fields below mark the lifecycle stages: server is set at start, prepared once the
	 * generator holds the plan, and bound once the Overworld level is accepted. serverStopped
	 * clears all three.
	 */
	private MinecraftServer server;
	private Prepared prepared;
	private Bound bound;
	/**
	 * Access-ordered (third argument true), so iteration starts at the least recently used cell
	 * and trimming drops old completed entries first. Keys pack block x and z in the same way as
	 * coordinateKey.
	 */
	private final LinkedHashMap<Long, CompletableFuture<PreparedRoutingCell>>
			preparedRoutingCells = new LinkedHashMap<>(128, 0.75F, true);
	/**
	 * Created lazily on the first poll that needs work, and set to null again by
	 * disarmPreparedRouting.
	 */
	private ThreadPoolExecutor routingPreparationExecutor;
	/**
	 * Opened by bindIfV4 and closed by disarmPreparedRouting. While closed, no new request is
	 * accepted and no finished worker result is delivered.
	 */
	private boolean routingPreparationOpen;

	public static boolean configuredOverworldRequiresCityPlan(
			MinecraftServer server
	) {
		// Reads only the registry's level stem, so this works before any ServerLevel exists.
		Objects.requireNonNull(server, "server");
		return requiresCityPlan(configuredOverworldStem(server).generator());
	}

	public static boolean requiresCityPlan(ChunkGenerator generator) {
		// Any generator that is not a DtcV4ChunkGenerator yields false.
		Objects.requireNonNull(generator, "chunk generator");
		return generator instanceof DtcV4ChunkGenerator v4Generator
				&& v4Generator.requiresCityPlan();
	}

	/**
	 * Loads or publishes the authoritative Cities plan and binds it to the
	 * configured Overworld generator before any level is constructed.
	 */
	public synchronized void serverAboutToStart(MinecraftServer server) {
		// Uses the fresh-world profile. That profile only matters when no snapshot exists yet.
		serverAboutToStart(server, CapitalTerrainProfileV4.FRESH_WORLD);
	}

	public synchronized void serverAboutToStart(
			MinecraftServer server,
			CapitalTerrainProfileV4 terrainProfile
	) {
		// Each step below must succeed before the next one runs: validate, claim the server, load
		// or plan the snapshot, verify it, bind the reservation session, and bind the generator
		// last.
		Objects.requireNonNull(server, "server");
		Objects.requireNonNull(
				terrainProfile,
				"fresh-world terrain profile");
		if (!configuredOverworldRequiresCityPlan(server))
			throw new IllegalStateException(
					"V4 lifecycle cannot start unless the configured "
						+ "Overworld requires a Cities plan");
		// Only one server may be active at a time, and a new start is refused until serverStopped
		// has cleared both fields.
		if (this.server != null || bound != null)
			throw new IllegalStateException(
					"V4 city-terrain lifecycle is already active");
		this.server = server;

		// A world whose Overworld data is not yet initialized counts as new. Only then may a
		// missing snapshot be replaced by a newly planned one.
		boolean freshPlan = !server.getWorldData().overworldData()
				.isInitialized();
		DtcV4ChunkGenerator generator = (DtcV4ChunkGenerator)
				configuredOverworldStem(server).generator();
		long worldSeed = server.getWorldData().worldGenOptions().seed();
		String dimensionId = LevelStem.OVERWORLD.location().toString();
		DtcV4BiomeRoomPlan roomPlan = generator.prepareCityPlanning(worldSeed);
		DtcV4MandatoryCapitalRoomSource rooms =
				new DtcV4MandatoryCapitalRoomSource(
						worldSeed,
						dimensionId,
						roomPlan,
						generator::constructiveEnvironmentGroundY);
		AtomicDtcV4PlanSnapshotStore store =
				new AtomicDtcV4PlanSnapshotStore(server);
		// A one-element array so the lambda below can record whether it published, which is used
		// only for the log's source field.
		boolean[] publishedFreshPlan = {false};
		// orElseGet runs the whole planning branch only when the store has no snapshot.
		DtcV4PlanSnapshotCodec.Snapshot snapshot = store.load().orElseGet(() -> {
			// An initialized world with no stored snapshot fails here rather than planning a new
			// layout.
			if (!freshPlan) {
				throw new DtcV4PlanPersistenceException(
						"Initialized V4 world is missing its authoritative "
							+ "plan snapshot: "
							+ store.path());
			}
			DtcV4NaturalTerrain naturalTerrain =
					preLevelNaturalTerrain(server, generator, worldSeed);
			MandatoryCapitalRegionsV4 regionalPlan =
					new MandatoryCapitalRegionPlannerV4()
							.planWithStableConstructiveHeights(
									terrainProfile,
									worldSeed,
									dimensionId,
									rooms,
									naturalTerrain);
			DtcV4PlanSnapshotCodec.Snapshot created =
					DtcV4PlanSnapshotCodec.Snapshot.allCapitals(
							regionalPlan,
							planDetails(regionalPlan, rooms));
			// The new snapshot is published before it is validated against the world. From this
			// point on, the next start of this world loads it rather than planning again.
			store.publishNew(created);
			publishedFreshPlan[0] = true;
			return created;
		});
		// Runs for loaded and freshly created snapshots alike, so a snapshot copied from another
		// seed or dimension fails here.
		requireCurrentWorld(snapshot, worldSeed, dimensionId, roomPlan);
		// The profile comes from the snapshot, so a persisted world keeps the profile it was
		// planned with, whatever terrainProfile was passed.
		CapitalTerrainProfileV4 effectiveProfile =
				snapshot.regionalPlan().terrainProfile();
		LOGGER.info(
				"DTC_V4_TERRAIN_PROFILE profile={} core_diameter={} "
					+ "town_frame={} gateway_inner={} plan_radius={} "
					+ "source={}",
				effectiveProfile.id(),
				effectiveProfile.nominalCoreDiameterBlocks(),
				effectiveProfile.townFrameBlocks(),
				effectiveProfile.gatewayInnerStartBlocks(),
				effectiveProfile.planRadiusBlocks(),
				publishedFreshPlan[0]
					? "fresh_world"
					: "persisted_snapshot");

		DtcV4CityTerrainPlan providerPlan = toProviderPlan(snapshot);
		// Building the candidate first runs the Prepared checks (each detail plan bound to the
		// regional plan, and the Pine plan matching the map) before anything outside this object
		// is touched.
		Prepared candidate = new Prepared(
				generator,
				providerPlan,
				snapshot.regionalPlan(),
				snapshot.pinePlan(),
				snapshot.detailPlanSetKind(),
				snapshot.detailPlansByRole(),
				store.path());
		// The reservation session is bound before the generator. If the generator binding throws,
		// the session is cleared again and prepared stays null.
		DtcV4FeatureReservationSession.bind(
				this.server,
				generator,
				snapshot.regionalPlan(),
				snapshot.pinePlan(),
				snapshot.detailPlanSetKind(),
				snapshot.detailPlansByRole());
		try {
			generator.bindCityPlan(providerPlan);
			prepared = candidate;
		} catch (RuntimeException | Error error) {
			DtcV4FeatureReservationSession.clear(this.server);
			throw error;
		}
	}

	static EnumMap<MandatoryCapitalRegionsV4.BiomeRole,
		CapitalTerrainPlanV4> planDetails(
			MandatoryCapitalRegionsV4 regionalPlan,
			DtcV4MandatoryCapitalRoomSource rooms
	) {
		// Runs one Pine capital planner per BiomeRole on a temporary pool. The pool size is the
		// role count capped at processors minus one, and never below one. For example, 4 roles on
		// 8 processors use 4 threads. Results come back in role order, so index i belongs to
		// roles[i].
		BiomeRole[] roles = BiomeRole.values();
		int workers = Math.min(
			roles.length,
			Math.max(
				1,
				Runtime.getRuntime().availableProcessors() - 1));
		List<CapitalTerrainPlanV4> computed = inRoleOrder(
			roles,
			workers,
			"dtc-v4-detail-planner-",
			role -> new PineCapitalPlannerV4().plan(
				regionalPlan,
				role,
				rooms.constructivePlanningSurface()));
		EnumMap<BiomeRole, CapitalTerrainPlanV4> result =
				new EnumMap<>(BiomeRole.class);
		for (int index = 0; index < roles.length; index++)
			result.put(roles[index], computed.get(index));
		return result;
	}

	static <R, P> List<P> inRoleOrder(
			R[] roles,
			int workers,
			String workerPrefix,
			Function<R, P> planner
		) {
		// Results are collected in submission order by waiting on each future in turn, so the
		// output order matches roles whatever order the tasks finish in. A null result fails with
		// NullPointerException.
		List<P> result = new ArrayList<>(roles.length);
		// With one worker or at most one role, the planner runs inline on the calling thread and
		// no pool is created.
		if (workers <= 1 || roles.length <= 1) {
			for (R role : roles)
				result.add(Objects.requireNonNull(
					planner.apply(role),
					"role result"));
			return result;
		}
		// Local to this call, so thread names restart at 1 for each pool.
		AtomicInteger workerIds = new AtomicInteger();
		ExecutorService executor = Executors.newFixedThreadPool(
			Math.min(workers, roles.length),
			runnable -> {
				Thread thread = new Thread(runnable,
					workerPrefix + workerIds.incrementAndGet());
				// Daemon threads, so a planner that is still running cannot keep the JVM alive.
				thread.setDaemon(true);
				return thread;
			});
		try {
			List<Future<P>> futures =
					new ArrayList<>(roles.length);
			for (R role : roles)
				futures.add(executor.submit(() -> planner.apply(role)));
			for (Future<P> future : futures) {
				try {
					result.add(Objects.requireNonNull(
						future.get(),
						"role result"));
				} catch (InterruptedException error) {
					// Restores the interrupt flag before the failure is reported.
					Thread.currentThread().interrupt();
					throw new IllegalStateException(
						"Interrupted while planning the V4 capital "
							+ "detail plans",
						error);
				} catch (ExecutionException error) {
					// The first failing role in order decides the outcome. Unchecked causes are
					// rethrown as they are, and checked causes are wrapped.
					Throwable cause = error.getCause();
					if (cause instanceof RuntimeException runtime)
						throw runtime;
					if (cause instanceof Error fatal)
						throw fatal;
					throw new IllegalStateException(
						"V4 capital detail planner failed",
						cause);
				}
			}
			return result;
		} finally {
			// shutdownNow also interrupts tasks still running or queued when an earlier role
			// failed, so the pool never outlives this call.
			executor.shutdownNow();
		}
	}

	private static DtcV4NaturalTerrain preLevelNaturalTerrain(
			MinecraftServer server,
			DtcV4ChunkGenerator generator,
			long worldSeed
	) {
		// No ServerLevel exists yet, so the height range and RandomState are built directly from
		// the generator's noise settings and the world seed.
		NoiseGeneratorSettings noiseSettings =
				generator.generatorSettings().value();
		LevelHeightAccessor heightAccessor = LevelHeightAccessor.create(
				noiseSettings.noiseSettings().minY(),
				noiseSettings.noiseSettings().height());
		RandomState randomState = RandomState.create(
				noiseSettings,
				server.registryAccess().lookupOrThrow(Registries.NOISE),
				worldSeed);
		return generator.naturalTerrain(heightAccessor, randomState);
	}

	/** Inputs for planning road corridors against the prepared plan. */
	public record RoadCorridorInputs(
			DtcV4ChunkGenerator generator,
			DtcV4CityTerrainPlan providerPlan,
			MandatoryCapitalRegionsV4 regionalPlan,
			DtcV4NaturalTerrain naturalTerrain,
			DtcV4PlannedTerrain plannedTerrain
			) {
		public RoadCorridorInputs {
			// All five inputs are required. A corridor planner never receives a partial set.
			Objects.requireNonNull(generator, "generator");
			Objects.requireNonNull(providerPlan, "provider plan");
			Objects.requireNonNull(regionalPlan, "regional plan");
			Objects.requireNonNull(naturalTerrain, "natural terrain");
			Objects.requireNonNull(plannedTerrain, "planned terrain");
		}
	}

	/** Capital plans available before the Overworld is bound. */
	public record PreparedCapitalPlans(
			MandatoryCapitalRegionsV4 regionalPlan,
			Map<MandatoryCapitalRegionsV4.BiomeRole, CapitalTerrainPlanV4>
				detailPlansByRole
		) {
	}

	public synchronized Optional<PreparedCapitalPlans> preparedCapitalPlans(
			MinecraftServer server
	) {
		// Yields empty for another server, before preparation, or when the snapshot's detail set
		// is not ALL_CAPITALS.
		Objects.requireNonNull(server, "server");
		if (this.server != server || prepared == null
				|| prepared.detailPlanSetKind()
					!= DtcV4PlanSnapshotCodec.DetailPlanSetKind
						.ALL_CAPITALS)
			return Optional.empty();
		return Optional.of(new PreparedCapitalPlans(
			prepared.regionalPlan(),
			prepared.detailPlansByRole()));
	}

	/** Accepts a provider only for the exact prepared V4 generator instance. */
	public synchronized void bindRoadCorridorProvider(
			MinecraftServer server,
			DtcV4RoadCorridorContract.Provider provider
	) {
		// Allowed only between preparation and level binding. After bindIfV4 the generator's
		// providers are fixed.
		if (this.server != Objects.requireNonNull(server, "server")
				|| prepared == null
				|| bound != null)
			throw new IllegalStateException(
					"Road corridor provider has no exact prepared V4 "
						+ "generator");
		prepared.generator().bindRoadCorridorProvider(
				Objects.requireNonNull(
					provider,
					"road corridor provider"));
	}

	public synchronized void bindRegionalCityPlanProvider(
			MinecraftServer server,
			DtcV4ChunkGenerator.RegionalCityPlanProvider provider
	) {
		// Must be called before the Overworld loads, because bindIfV4 refuses a generator that has
		// no regional provider.
		if (this.server != Objects.requireNonNull(server, "server")
				|| prepared == null
				|| bound != null)
			throw new IllegalStateException(
					"Regional Cities provider has no exact prepared V4 generator");
		prepared.generator().bindRegionalCityPlanProvider(
				Objects.requireNonNull(
					provider,
					"regional Cities provider"));
	}

	public synchronized long preparedWorldSeed(MinecraftServer server) {
		// The seed comes from the plan, which requireCurrentWorld has already matched to the world
		// seed.
		if (this.server != Objects.requireNonNull(server, "server")
				|| prepared == null)
			throw new IllegalStateException(
					"No V4 terrain plan is prepared for this server");
		return prepared.regionalPlan().worldSeed();
	}

	/**
	 * Corridor inputs built without a level from the prepared generator and
	 * the plan's world seed.
	 */
	public synchronized Optional<RoadCorridorInputs> preparedRoadCorridorInputs(
			MinecraftServer server
	) {
		Objects.requireNonNull(server, "server");
		// Yields empty rather than throwing when no plan is prepared for this server.
		if (this.server != server || prepared == null)
			return Optional.empty();
		DtcV4ChunkGenerator generator = prepared.generator();
		long worldSeed = prepared.regionalPlan().worldSeed();
		// A new RandomState and height range are built on every call from the prepared generator
		// and the plan seed, since no level may exist yet.
		NoiseGeneratorSettings noiseSettings =
				generator.generatorSettings().value();
		LevelHeightAccessor heightAccessor = LevelHeightAccessor.create(
				noiseSettings.noiseSettings().minY(),
				noiseSettings.noiseSettings().height());
		RandomState randomState = RandomState.create(
				noiseSettings,
				server.registryAccess().lookupOrThrow(Registries.NOISE),
				worldSeed);
		return Optional.of(new RoadCorridorInputs(
				generator,
				prepared.providerPlan(),
				prepared.regionalPlan(),
				generator.naturalTerrain(heightAccessor, randomState),
				generator.mandatoryPlannedTerrain(
						heightAccessor,
						randomState)));
	}

	/** Binds the prepared plan to an actual plan-requiring V4 Overworld. */
	public synchronized boolean bindIfV4(ServerLevel level) {
		// Returns false only for an Overworld that is not a plan-requiring V4 world while no
		// lifecycle is active. Every other mismatch throws, and the checks compare object
		// identity, not equality. On success it records Bound and opens routing preparation.
		Objects.requireNonNull(level, "level");
		if (!(level.getChunkSource().getGenerator()
				instanceof DtcV4ChunkGenerator generator)
				|| !generator.requiresCityPlan()) {
			// A started lifecycle means the configured Overworld required a plan, so a non-V4
			// level at this point means the generator was swapped.
			if (server != null)
				throw new IllegalStateException(
						"Plan-required V4 Overworld was replaced before level load");
			return false;
		}
		if (server == null || level.getServer() != server)
			throw new IllegalStateException(
					"V4 Overworld load does not belong to the active Cities server");
		// Binding the same level and generator again returns true at once and leaves
		// routingPreparationOpen as it is, so a disarmed pool is not reopened.
		if (bound != null)
			if (bound.level() == level && bound.generator() == generator)
				return true;
			else
				throw new IllegalStateException(
						"A different V4 Overworld is already bound");
		Prepared candidate = prepared;
		if (candidate == null)
			throw new IllegalStateException(
					"V4 Cities plan was not prepared before Overworld construction");
		if (candidate.generator() != generator)
			throw new IllegalStateException(
					"Constructed V4 Overworld does not use the pre-bound generator instance");
		// An identity comparison: the generator must still hold the very plan object built in
		// serverAboutToStart.
		if ((generator.boundCityPlan()
				.orElseThrow(() -> new IllegalStateException(
						"Pre-bound V4 generator lost its Cities plan"))
				!= candidate.providerPlan()))
			throw new IllegalStateException(
					"Constructed V4 Overworld does not retain the authoritative Cities plan");
		if (!generator.hasRegionalCityPlanProvider())
			throw new IllegalStateException(
					"Constructed V4 Overworld has no early additional-city terrain provider");
		bound = new Bound(
				level,
				generator,
				candidate.regionalPlan(),
				candidate.pinePlan(),
				candidate.detailPlanSetKind(),
				candidate.detailPlansByRole(),
				candidate.snapshotPath());
		routingPreparationOpen = true;
		return true;
	}

	/** Returns the bound planning view for the exact level, or empty if none is bound. */
	public synchronized Optional<DtcV4TerrainView> viewIfBound(
			ServerLevel level
	) {
		// The returned view stores only the lifecycle, level and generator. Each of its calls
		// checks requireExactBound again, so after a stop or rebind it throws instead of returning
		// old plan data.
		Bound lifecycleBound = exactBound(level, null);
		return lifecycleBound == null
				? Optional.empty()
				: Optional.of(new ExactBoundTerrainView(
						this,
						level,
						lifecycleBound.generator()));
	}

	/**
	 * Issues a write capability for one exact plan-owned gateway Road anchor;
	 * absent anchors yield empty.
	 */
	public synchronized Optional<DtcV4GatewayRoadWriteCapability>
	gatewayRoadWriteCapabilityIfBound(
			ServerLevel level,
			String anchorStableId,
			MandatoryCapitalRegionsV4.Direction direction
	) {
		// A missing binding, a null anchor id or a null direction all yield empty rather than an
		// exception.
		Bound lifecycleBound = exactBound(level, null);
		if (lifecycleBound == null
				|| anchorStableId == null
				|| direction == null)
			return Optional.empty();
		Optional<MandatoryCapitalRegionsV4.GatewayRequirement> gateway =
				findGateway(
					lifecycleBound.regionalPlan(),
					anchorStableId,
					direction);
		if (gateway.isEmpty())
			return Optional.empty();
		String rootSha256 =
				lifecycleBound.regionalPlan().canonicalRootSha256();
		MandatoryCapitalRegionsV4.GatewayRequirement requirement =
				gateway.orElseThrow();
		// The validator handed to the capability checks again that the binding is exact, that the
		// root hash is unchanged and that the gateway requirement is still equal to this one.
		return Optional.of(DtcV4GatewayRoadWriteCapability.create(
			requirement,
			rootSha256,
			() -> requireExactGatewayCapability(
				level,
				lifecycleBound.generator(),
				anchorStableId,
				direction,
				requirement,
				rootSha256)));
	}

	public synchronized Bound requireBound(MinecraftServer server) {
		// Compares servers by identity.
		if (this.server != server || bound == null)
			throw new IllegalStateException(
					"No V4 city-terrain plan is bound for this server");
		return bound;
	}

	public synchronized boolean isBound(MinecraftServer server) {
		return this.server == server && bound != null;
	}

	public synchronized void serverStopped(MinecraftServer server) {
		// A no-op when nothing is active, so a repeated stop does nothing.
		if (this.server == null)
			return;
		if (this.server != server)
			throw new IllegalStateException(
					"Cannot stop another server's V4 lifecycle");
		// Routing must be disarmed first. Otherwise this throws and leaves every field as it was.
		if (routingPreparationOpen || routingPreparationExecutor != null
				|| !preparedRoutingCells.isEmpty())
			throw new IllegalStateException(
					"V4 routing preparation must be disarmed before closing "
						+ "its city plan");
		try {
			DtcV4FeatureReservationSession.clear(server);
		} finally {
			bound = null;
			prepared = null;
			this.server = null;
		}
	}

	private synchronized Bound exactBound(
			ServerLevel level,
			DtcV4ChunkGenerator generator
		) {
		// Returns null unless every link matches: the same level object and server, the level's
		// own generator, the optional generator argument, the seed, the dimension id, the prepared
		// generator, and the generator's current plan object. A null generator argument skips only
		// that one check.
		Bound candidate = bound;
		Prepared preparedCandidate = prepared;
		if (level == null || server == null || candidate == null
				|| preparedCandidate == null
				|| level != candidate.level()
				|| level.getServer() != server
				|| level.getChunkSource().getGenerator()
					!= candidate.generator()
				|| (generator != null
					&& generator != candidate.generator())
				|| level.getSeed()
					!= candidate.regionalPlan().worldSeed()
				|| !level.dimension().location().toString()
					.equals(candidate.regionalPlan().dimensionId())
				|| preparedCandidate.generator()
					!= candidate.generator()
				|| candidate.generator().boundCityPlan().orElse(null)
					!= preparedCandidate.providerPlan())
			return null;
		return candidate;
	}

	private synchronized Bound requireExactBound(
			ServerLevel level,
			DtcV4ChunkGenerator generator
	) {
		// The throwing form of exactBound, used by every planning query and by the view.
		Bound lifecycleBound = exactBound(level, generator);
		if (lifecycleBound == null)
			throw new IllegalStateException(
				"V4 terrain view is no longer bound to its exact server "
					+ "level and generator");
		return lifecycleBound;
	}

	private synchronized PreparedRoutingRequest requestPreparedRoutingCell(
			ServerLevel level,
			DtcV4ChunkGenerator generator,
			int blockX,
			int blockZ
		) {
		// Only validates and builds the handle. No sampling starts until the first poll.
		if (!level.getServer().isSameThread())
			throw new IllegalStateException(
				"Routing-cell requests require the server thread");
		Bound lifecycleBound = requireExactBound(level, generator);
		if (!routingPreparationOpen)
			throw new IllegalStateException(
				"V4 routing-cell preparation is disarmed");
		return new ExactBoundPreparedRoutingRequest(
			this,
			lifecycleBound,
			blockX,
			blockZ);
	}

	private synchronized PreparedRoutingCell pollPreparedRoutingCell(
			ExactBoundPreparedRoutingRequest request
	) {
		// The request is pinned to the Bound it was created under, so a poll after a rebind fails
		// even if a new binding exists.
		Bound lifecycleBound = request.bound;
		if (!lifecycleBound.level().getServer().isSameThread())
			throw new IllegalStateException(
				"Routing-cell polling requires the server thread");
		if (!routingPreparationOpen
				|| requireExactBound(
					lifecycleBound.level(),
					lifecycleBound.generator()) != lifecycleBound)
			throw new IllegalStateException(
				"V4 routing-cell request has a stale world binding");
		CompletableFuture<PreparedRoutingCell> future = request.future;
		// On the first successful poll, this request either shares an existing future for the same
		// cell or creates and queues a new one. Later polls reuse request.future even if the map
		// entry has been trimmed.
		if (future == null) {
			// Shifting x into the high 32 bits and masking z stops a negative z from
			// sign-extending over x. For example, x = 1 and z = -1 give 0x00000001_FFFFFFFF.
			long key = ((long)request.blockX << 32)
					^ (request.blockZ & 0xffff_ffffL);
			future = preparedRoutingCells.get(key);
			if (future == null) {
				// Trimming happens only when a new entry is needed, and only completed futures are
				// removed.
				trimCompletedRoutingCells();
				// When the map is still full of unfinished work, request.future stays null, so the
				// next poll tries to queue again.
				if (preparedRoutingCells.size()
						>= MAX_PREPARED_ROUTING_CELLS)
					return PreparedRoutingCell.pending();
				future = new CompletableFuture<>();
				// The level's height range and RandomState are read here on the server thread, and
				// only the resulting terrain object is handed to the worker.
				DtcV4PlannedTerrain owningTerrain =
						lifecycleBound.generator().plannedTerrain(
							LevelHeightAccessor.create(
								lifecycleBound.level().getMinBuildHeight(),
								lifecycleBound.level().getHeight()),
							lifecycleBound.level()
								.getChunkSource().randomState());
				// The entry is added before execute. On rejection, the two-argument remove deletes
				// it only if it still maps to this future.
				preparedRoutingCells.put(key, future);
				CompletableFuture<PreparedRoutingCell>
						queuedFuture = future;
				try {
					routingPreparationExecutor().execute(() ->
						prepareRoutingCell(
							lifecycleBound,
							owningTerrain,
							request.blockX,
							request.blockZ,
							queuedFuture));
				} catch (RejectedExecutionException overloaded) {
					preparedRoutingCells.remove(key, queuedFuture);
					return PreparedRoutingCell.pending();
				} catch (RuntimeException | Error error) {
					// Completing the future exceptionally keeps the map entry, so later polls of
					// this cell rethrow this failure instead of retrying.
					queuedFuture.completeExceptionally(error);
					throw error;
				}
			}
			request.future = future;
		}
		try {
			// getNow never blocks, and a null result means the worker has not completed yet.
			PreparedRoutingCell result = future.getNow(null);
			return result == null
				? PreparedRoutingCell.pending()
				: result;
		} catch (CompletionException error) {
			// The worker's own RuntimeException or Error is unwrapped from CompletionException so
			// the caller sees the original failure.
			if (error.getCause() instanceof RuntimeException runtime)
				throw runtime;
			if (error.getCause() instanceof Error fatal)
				throw fatal;
			throw error;
		}
	}

	private ThreadPoolExecutor routingPreparationExecutor() {
		// Called under the instance lock from a poll. Core and maximum size are equal, and
		// allowCoreThreadTimeOut lets idle workers exit after 30 seconds.
		if (routingPreparationExecutor == null) {
			routingPreparationExecutor = new ThreadPoolExecutor(
					ROUTING_WORKERS,
					ROUTING_WORKERS,
					30L,
					TimeUnit.SECONDS,
					new ArrayBlockingQueue<>(MAX_QUEUED_ROUTING_CELLS),
					runnable -> {
						Thread thread = new Thread(
							runnable,
							"dtc-v4-routing-prepare-"
								+ ROUTING_WORKER_IDS.incrementAndGet());
						thread.setDaemon(true);
						return thread;
					},
					new ThreadPoolExecutor.AbortPolicy());
			routingPreparationExecutor.allowCoreThreadTimeOut(true);
		}
		return routingPreparationExecutor;
	}

	private void prepareRoutingCell(
			Bound lifecycleBound,
			DtcV4PlannedTerrain terrain,
			int blockX,
			int blockZ,
			CompletableFuture<PreparedRoutingCell> future
	) {
		// Runs on a worker thread and holds the lifecycle lock only for the short armed check, not
		// while sampling. Ground Y is the first free ocean-floor Y minus one: a free Y of 65 gives
		// ground 64.
		try {
			long started = System.nanoTime();
			PreparedSurface prepared =
					terrain.sampleSurfaceWithReservation(blockX, blockZ);
			recordRoutingCellTiming(System.nanoTime() - started);
			PreparedRoutingCell result = PreparedRoutingCell.ready(
					new PlannedSurface(
						prepared.surface().oceanFloorFreeY() - 1,
						classifyPlannedSurface(prepared.surface())),
					prepared.cityReserved());
			boolean armed;
			// The binding is checked after sampling. A result finished after a disarm or rebind
			// becomes a failure, never a ready cell.
			synchronized (this) {
				armed = server == lifecycleBound.level().getServer()
						&& bound == lifecycleBound
						&& routingPreparationOpen;
			}
			if (!armed)
				throw new IllegalStateException(
					"V4 routing-cell preparation completed after world disarm");
			future.complete(result);
		} catch (Throwable error) {
			future.completeExceptionally(error);
		}
	}

	/**
	 * Process-wide profiling counters, shared by every lifecycle instance and never reset.
	 */
	private static final AtomicLong ROUTING_CELLS_PREPARED =
			new AtomicLong();
	private static final AtomicLong ROUTING_CELL_NANOS = new AtomicLong();
	private static final AtomicLong ROUTING_CELL_MAX_NANOS =
			new AtomicLong();

	private static void recordRoutingCellTiming(long nanos) {
		// Logs on the first cell and on every thousandth. The mean is total / count / 1000
		// microseconds; for example, 2000 cells in 3e9 ns log mean_us=1500.
		long prepared = ROUTING_CELLS_PREPARED.incrementAndGet();
		long total = ROUTING_CELL_NANOS.addAndGet(nanos);
		ROUTING_CELL_MAX_NANOS.accumulateAndGet(nanos, Math::max);
		if (prepared == 1L || prepared % 1_000L == 0L) {
			LOGGER.info(
				"DTC_V4_ROUTING_CELL_PROFILE prepared={} mean_us={} "
					+ "max_ms={} workers={}",
				prepared,
				total / prepared / 1_000L,
				ROUTING_CELL_MAX_NANOS.get() / 1_000_000L,
				ROUTING_WORKERS);
		}
	}

	private void trimCompletedRoutingCells() {
		// Walks from the least recently used entry and removes completed futures only until the
		// size drops below the cap. Unfinished futures stay, since their workers will still
		// complete them.
		Iterator<Map.Entry<Long, CompletableFuture<PreparedRoutingCell>>>
				iterator =
				preparedRoutingCells.entrySet().iterator();
		while (preparedRoutingCells.size() >= MAX_PREPARED_ROUTING_CELLS
			&& iterator.hasNext()) {
			if (iterator.next().getValue().isDone())
				iterator.remove();
		}
	}

	public void disarmPreparedRouting(MinecraftServer server) {
		// Not synchronized as a whole: the state is swapped under the lock, but the wait for
		// termination happens outside it. Workers take the same lock for their armed check, so
		// waiting while holding it would block them until the timeout.
		ThreadPoolExecutor executor;
		synchronized (this) {
			if (this.server == null)
				return;
			if (this.server != Objects.requireNonNull(server, "server"))
				throw new IllegalStateException(
					"Cannot disarm another server's V4 routing work");
			// Closing the flag first makes any worker that finishes from now on fail its armed
			// check instead of completing normally.
			routingPreparationOpen = false;
			executor = routingPreparationExecutor;
			routingPreparationExecutor = null;
			// Every outstanding future fails, so a request that already holds one sees an
			// exception on its next poll rather than pending forever.
			preparedRoutingCells.values().forEach(pending ->
				pending.completeExceptionally(
					new IllegalStateException(
						"V4 routing-cell world binding closed")));
			preparedRoutingCells.clear();
		}
		if (executor != null) {
			executor.shutdownNow();
			try {
				// Waits up to 5 seconds for workers to exit, and throws if they are still running,
				// so world cleanup does not proceed under them.
				if (!executor.awaitTermination(5L, TimeUnit.SECONDS))
				throw new IllegalStateException(
						"V4 routing preparation did not stop before "
							+ "world cleanup");
			} catch (InterruptedException error) {
				// Restores the interrupt flag before reporting the failure.
				Thread.currentThread().interrupt();
				throw new IllegalStateException(
					"Interrupted while disarming V4 routing preparation",
					error);
			}
		}
	}

	/**
	 * A handle for one cell under one Bound. Its future is cached on the first poll that manages
	 * to queue or find work, and the same handle can be polled again or awaited.
	 */
	private static final class ExactBoundPreparedRoutingRequest
			implements PreparedRoutingRequest {
		private final DtcV4CityTerrainLifecycle lifecycle;
		private final Bound bound;
		private final int blockX;
		private final int blockZ;
		private CompletableFuture<PreparedRoutingCell> future;

		private ExactBoundPreparedRoutingRequest(
				DtcV4CityTerrainLifecycle lifecycle,
				Bound bound,
				int blockX,
				int blockZ
			) {
			this.lifecycle = lifecycle;
			this.bound = bound;
			this.blockX = blockX;
			this.blockZ = blockZ;
		}

		@Override
		public PreparedRoutingCell poll() {
			return lifecycle.pollPreparedRoutingCell(this);
		}

		@Override
		public PreparedRoutingCell awaitUpTo(long timeoutNanos) {
			// Polls once. If the result is pending and a future exists, it blocks on that future
			// for up to timeoutNanos without holding the lifecycle lock, then polls again.
			PreparedRoutingCell current = lifecycle.pollPreparedRoutingCell(this);
			if (current.status() != PreparedRoutingStatus.PENDING
				|| timeoutNanos <= 0L || future == null)
				return current;
			try {
				future.get(timeoutNanos, TimeUnit.NANOSECONDS);
			} catch (TimeoutException ignored) {
				return current;
			} catch (InterruptedException ignored) {
				Thread.currentThread().interrupt();
				// Restores the interrupt flag and returns the pending result rather than throwing.
				return current;
			} catch (ExecutionException ignored) {
				// The authoritative poll below rethrows the owned failure.
			}
			return lifecycle.pollPreparedRoutingCell(this);
		}
	}

	private synchronized int plannedGroundY(
			ServerLevel level,
			DtcV4ChunkGenerator generator,
			int blockX,
			int blockZ
		) {
		// One less than the OCEAN_FLOOR_WG base height, which is the topmost occupied block under
		// the first free Y.
		Bound lifecycleBound = requireExactBound(level, generator);
		return lifecycleBound.generator().plannedTerrain(
				level,
				level.getChunkSource().randomState())
			.baseHeight(blockX, blockZ, Heightmap.Types.OCEAN_FLOOR_WG)
			- 1;
	}

	private synchronized PreparedRoutingCell peekPreparedRoutingCell(
		ServerLevel level,
		DtcV4ChunkGenerator generator,
		int blockX,
		int blockZ
	) {
		// Never starts sampling. It returns a ready cell only if the planned terrain already holds
		// a prepared surface for this column, and pending otherwise.
		Bound lifecycleBound = requireExactBound(level, generator);
		return lifecycleBound.generator().plannedTerrain(
			level,
			level.getChunkSource().randomState())
			.peekPreparedSurface(blockX, blockZ)
			.map(prepared -> PreparedRoutingCell.ready(
				new PlannedSurface(
					prepared.surface().oceanFloorFreeY() - 1,
					classifyPlannedSurface(prepared.surface())),
				prepared.cityReserved()))
			.orElseGet(PreparedRoutingCell::pending);
	}

	private synchronized PlannedSurface plannedSurface(
			ServerLevel level,
			DtcV4ChunkGenerator generator,
			int blockX,
			int blockZ
		) {
		// Samples synchronously on the calling thread while holding the lifecycle lock, unlike the
		// queued routing path.
		Bound lifecycleBound = requireExactBound(level, generator);
		SurfaceSample surface = lifecycleBound.generator().plannedTerrain(
				level,
				level.getChunkSource().randomState())
			.sampleSurface(blockX, blockZ);
		int groundY = surface.oceanFloorFreeY() - 1;
		return new PlannedSurface(
			groundY,
			classifyPlannedSurface(surface));
	}

	private synchronized Optional<PlannedEngineeringColumn>
	plannedEngineeringColumn(
			ServerLevel level,
			DtcV4ChunkGenerator generator,
			int blockX,
			int blockZ,
			int blockY
	) {
		// Describes a road deck at blockY over this column: ground level, fluid in the tunnel
		// envelope, and how far the ground rises above the envelope. The result is empty when
		// blockY is below the minimum build height or at or above the maximum build height minus
		// one.
		Bound lifecycleBound = requireExactBound(level, generator);
		if (blockY < level.getMinBuildHeight()
				|| blockY >= level.getMaxBuildHeight() - 1)
			return Optional.empty();
		ColumnSample sample = lifecycleBound.generator().plannedTerrain(
				level,
				level.getChunkSource().randomState())
			.sampleColumn(blockX, blockZ);
		NoiseColumn column = sample.column();
		int groundY = sample.oceanFloorFreeY() - 1;
		// Includes fluid above the ground: a seabed at 40 with water up to 62 has a free
		// world-surface Y of 63, so displaceableTopY is 62.
		int displaceableTopY = Math.max(
				groundY,
				sample.worldSurfaceFreeY() - 1);
		SurfaceKind surfaceKind = classifyPlannedSurface(
				column,
				groundY,
				sample.worldSurfaceFreeY());
		BlockState groundState = column.getBlock(groundY);
		// Counts as solid only when the block is not air, holds no fluid and has a full collision
		// cube.
		boolean solidGroundMountHorizontal = !groundState.isAir()
				&& groundState.getFluidState().isEmpty()
				&& groundState.isCollisionShapeFullBlock(
					EmptyBlockGetter.INSTANCE,
					BlockPos.ZERO);
		// Also requires every block strictly between ground and deck to be air or water. With
		// ground at 64 and a deck at 70, Y 65 to 69 are checked.
		boolean emptySolidGroundMount = solidGroundMountHorizontal
				&& blockY > groundY;
		int collisionY = groundY + 1;
		while (emptySolidGroundMount && collisionY < blockY) {
			BlockState collisionState = column.getBlock(collisionY);
			FluidState collisionFluid = collisionState.getFluidState();
			emptySolidGroundMount = collisionState.isAir()
				|| (!collisionFluid.isEmpty()
					&& (collisionFluid.getType().isSame(Fluids.WATER)
						|| collisionFluid.getType().isSame(Fluids.FLOWING_WATER)));
			collisionY++;
		}

		// The envelope runs from one shell block below the deck up to 6 blocks of headroom plus
		// one shell block. Exact arithmetic throws on int overflow instead of wrapping.
		int topClearanceY = Math.addExact(
				blockY,
				ROAD_TUNNEL_CLEAR_HEIGHT_BLOCKS);
		int ceilingY = Math.subtractExact(
				blockY,
				ROAD_TUNNEL_SHELL_BLOCKS);
		int clearanceTopY = Math.addExact(
				topClearanceY,
				ROAD_TUNNEL_SHELL_BLOCKS);
		// The fluid scan below runs only when the whole envelope fits within build height.
		// Otherwise both fluid flags stay false.
		boolean internalWithinBuild =
				ceilingY >= level.getMinBuildHeight()
						&& clearanceTopY
						< level.getMaxBuildHeight() - 1;
		boolean containsWater = false;
		boolean containsLava = false;
		if (internalWithinBuild) {
			// The scan reaches up to displaceableTopY, so water standing above the envelope also
			// counts. An OTHER fluid sets both the water and the lava flag.
			int clearanceScanTopY =
					Math.max(clearanceTopY, displaceableTopY);
			for (int clearanceY = ceilingY;
					clearanceY <= clearanceScanTopY;
					clearanceY++) {
				FluidState fluid = column.getBlock(clearanceY)
						.getFluidState();
				PlannedFluid fluidClass = classifyPlannedFluid(fluid);
				switch (fluidClass) {
				case WATER -> containsWater = true;
				case LAVA -> containsLava = true;
				case OTHER -> {
					containsWater = true;
					containsLava = true;
				}
				case NONE -> {
				}
				}
			}
		}
		// Ground height above the envelope top, clamped at zero. With ground at 70 and a deck at
		// 50, the top is 57 and the depth is 13, while a deck above ground gives 0.
		int excavationStartY = Math.subtractExact(groundY, clearanceTopY);
		int excavationDepth = Math.max(0, excavationStartY);
		return Optional.of(new PlannedEngineeringColumn(
				blockY,
				groundY,
				displaceableTopY,
				surfaceKind,
				solidGroundMountHorizontal,
				emptySolidGroundMount,
				excavationDepth,
				internalWithinBuild,
				containsWater,
				containsLava));
	}

	private synchronized Optional<PlannedVerticalColumn>
	plannedVerticalColumn(
			ServerLevel level,
			DtcV4ChunkGenerator generator,
			int blockX,
			int blockZ,
			int minY,
			int maxY
	) {
		Bound lifecycleBound = requireExactBound(level, generator);
		// Long arithmetic keeps the height check correct for extreme ints. The window is [minY,
		// maxY), between 1 and 256 blocks tall, and must lie within build height.
		long requestedHeight = (long)maxY - (long)minY;
		if (requestedHeight < 1L || requestedHeight > 256L
				|| minY < level.getMinBuildHeight()
				|| maxY > level.getMaxBuildHeight() - 1)
			return Optional.empty();
		NoiseColumn column = lifecycleBound.generator().plannedTerrain(
				level,
				level.getChunkSource().randomState())
			.sampleColumn(blockX, blockZ)
			.column();
		ArrayList<PlannedVerticalCell> cells =
				new ArrayList<>(Math.toIntExact(requestedHeight));
		for (int blockY = minY; blockY < maxY; blockY++) {
			BlockState state = column.getBlock(blockY);
			FluidState fluidState = state.getFluidState();
			boolean dynamicShape = state.getBlock().hasDynamicShape();
			boolean fullCube = state.isCollisionShapeFullBlock(
					EmptyBlockGetter.INSTANCE,
					BlockPos.ZERO);
			boolean noCollision = state.getCollisionShape(
					EmptyBlockGetter.INSTANCE,
					BlockPos.ZERO).isEmpty();
			PlannedFluid fluid = classifyPlannedFluid(fluidState);
			// A dynamic shape wins over everything else, then no collision, then a full cube.
			// Anything else with collision is PARTIAL.
			PlannedCollision collision =
					dynamicShape ? PlannedCollision.DYNAMIC
					: noCollision ? PlannedCollision.NONE
					: fullCube ? PlannedCollision.FULL_CUBE
					: PlannedCollision.PARTIAL;
			// A block can carry building above it only as a full cube whose top face is sturdy for
			// FULL support.
			boolean buildAbove = fullCube && state.isFaceSturdy(
				EmptyBlockGetter.INSTANCE,
				BlockPos.ZERO,
				Direction.UP,
				SupportType.FULL);
			// The checks run in this order: falling blocks first, even full cubes; then blocks
			// that are unsuitable because of a block entity, a dynamic shape, leaves, lava or
			// another fluid; then air, including plain water blocks without collision; then
			// BEARING for dry bearing cubes. Everything else, for example a waterlogged full
			// block, is SOLID.
			PlannedSubstrate substrate;
			if (state.getBlock() instanceof FallingBlock) {
				substrate = PlannedSubstrate.FALLING;
			} else if (state.hasBlockEntity()
				|| dynamicShape
				|| state.is(BlockTags.LEAVES)
				|| fluid == PlannedFluid.LAVA
				|| fluid == PlannedFluid.OTHER) {
				substrate = PlannedSubstrate.UNSUITABLE;
			} else if (state.isAir()
				|| (noCollision
					&& fluid == PlannedFluid.WATER
					&& state.getBlock() == Blocks.WATER)) {
				substrate = PlannedSubstrate.AIR;
			} else if (buildAbove
				&& fluid == PlannedFluid.NONE) {
				substrate = PlannedSubstrate.BEARING;
			} else {
				substrate = PlannedSubstrate.SOLID;
			}
			cells.add(new PlannedVerticalCell(
					blockY,
					canonicalBlockState(state),
					canonicalFluidState(fluidState),
					substrate,
					fluid,
					collision,
					state.hasBlockEntity()));
		}
		return Optional.of(new PlannedVerticalColumn(
				minY,
				maxY,
				cells));
	}

	private static String canonicalFluidState(FluidState state) {
		// An unregistered fluid type throws rather than producing a name without an id.
		ResourceLocation id = BuiltInRegistries.FLUID.getKey(state.getType());
		if (id == null)
			throw new IllegalStateException(
				"Planned fluid is not registered");
		return canonicalState(id.toString(), state);
	}

	private static String canonicalBlockState(BlockState state) {
		// An unregistered block throws rather than producing a name without an id.
		ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
		if (id == null)
			throw new IllegalStateException("Planned block is not registered");
		return canonicalState(id.toString(), state);
	}

	private static String canonicalState(
			String block,
			StateHolder<?, ?> state
	) {
		// Property values from Port211.values are sorted by property name, so the string is the
		// same whatever order the state lists them in. The output looks like id[a=x,b=y], or the
		// bare id when there are no properties.
		StringBuilder builder = new StringBuilder(block);
		List<Property.Value<?>> values = Port211.values(state).stream()
				.sorted(
					Comparator.comparing(value ->
						value.property().getName()))
				.toList();
		for (int index = 0; index < values.size(); index++) {
			Property.Value<?> value = values.get(index);
			builder.append(index == 0 ? '[' : ',')
				.append(value.property().getName())
				.append('=')
				.append(Port211.valueName(value));
		}
		if (!values.isEmpty())
			builder.append(']');
		return builder.toString();
	}

	static SurfaceKind classifyPlannedSurface(SurfaceSample sample) {
		// The surface fluid decides first. Only a dry surface is then split on whether it gives
		// full support.
		return switch (sample.surfaceFluid()) {
			case OTHER -> SurfaceKind.OTHER_FLUID;
			case WATER -> SurfaceKind.SURFACE_WATER;
			case LAVA -> SurfaceKind.SURFACE_LAVA;
			case NONE -> sample.dryFullSupport()
					? SurfaceKind.DRY_PASSABLE
					: SurfaceKind.UNSUPPORTED_SURFACE;
		};
	}

	static SurfaceKind classifyPlannedSurface(
			NoiseColumn column,
			int groundY,
			int worldSurfaceCeilingY
	) {
		// Scans from just above the ground up to, but not including, worldSurfaceCeilingY. Water
		// and lava found together count as OTHER_FLUID. An empty range falls through to the
		// ground-block test.
		Objects.requireNonNull(column, "planned noise column");
		boolean water = false;
		boolean lava = false;
		boolean otherFluid = false;
		for (int y = groundY + 1; y < worldSurfaceCeilingY; y++) {
			FluidState fluid = column.getBlock(y).getFluidState();
			if (fluid.isEmpty())
				continue;
			if (fluid.getType().isSame(Fluids.WATER)
					|| fluid.getType().isSame(Fluids.FLOWING_WATER))
				water = true;
			else if (fluid.getType().isSame(Fluids.LAVA)
					|| fluid.getType().isSame(Fluids.FLOWING_LAVA))
				lava = true;
			else
				otherFluid = true;
		}
		if (otherFluid || (water && lava))
			return SurfaceKind.OTHER_FLUID;
		if (water)
			return SurfaceKind.SURFACE_WATER;
		if (lava)
			return SurfaceKind.SURFACE_LAVA;
		BlockState ground = column.getBlock(groundY);
		return !ground.isAir()
				&& ground.getFluidState().isEmpty()
				&& ground.isCollisionShapeFullBlock(
					EmptyBlockGetter.INSTANCE,
					BlockPos.ZERO)
				? SurfaceKind.DRY_PASSABLE
				: SurfaceKind.UNSUPPORTED_SURFACE;
	}

	static PlannedFluid classifyPlannedFluid(FluidState fluid) {
		// Flowing and still forms map to the same class, and any other non-empty fluid is OTHER.
		Objects.requireNonNull(fluid, "planned fluid state");
		if (fluid.isEmpty())
			return PlannedFluid.NONE;
		if (fluid.getType().isSame(Fluids.WATER)
				|| fluid.getType().isSame(Fluids.FLOWING_WATER))
			return PlannedFluid.WATER;
		if (fluid.getType().isSame(Fluids.LAVA)
				|| fluid.getType().isSame(Fluids.FLOWING_LAVA))
			return PlannedFluid.LAVA;
		return PlannedFluid.OTHER;
	}

	private synchronized void requireExactGatewayCapability(
			ServerLevel level,
			DtcV4ChunkGenerator generator,
			String anchorStableId,
			MandatoryCapitalRegionsV4.Direction direction,
			MandatoryCapitalRegionsV4.GatewayRequirement requirement,
			String rootSha256
	) {
		// Checks again that the binding is exact, that the root hash is unchanged and that the
		// current gateway still equals the one issued, and throws on any difference.
		Bound lifecycleBound = requireExactBound(level, generator);
		Optional<MandatoryCapitalRegionsV4.GatewayRequirement> current =
				findGateway(
					lifecycleBound.regionalPlan(),
					anchorStableId,
					direction);
		if (!rootSha256.equals(lifecycleBound.regionalPlan()
					.canonicalRootSha256())
				|| current.isEmpty()
				|| !requirement.equals(current.orElseThrow()))
			throw new IllegalStateException(
				"V4 gateway Road capability is no longer bound to its "
					+ "exact plan");
	}

	private static Optional<MandatoryCapitalRegionsV4.GatewayRequirement>
	findGateway(
			MandatoryCapitalRegionsV4 regionalPlan,
			String anchorStableId,
			MandatoryCapitalRegionsV4.Direction direction
	) {
		// The first anchor with a matching id and a gateway in that direction wins, in anchor and
		// then gateway order.
		return regionalPlan.anchors().stream()
				.filter(anchor ->
					anchor.stableId().equals(anchorStableId))
				.flatMap(anchor -> anchor.gateways().stream())
				.filter(gateway -> gateway.direction() == direction)
				.findFirst();
	}

	private static LevelStem configuredOverworldStem(
			MinecraftServer server
	) {
		// getOrThrow fails when the registry has no Overworld stem.
		return Objects.requireNonNull(server, "server").registryAccess()
				.registryOrThrow(Registries.LEVEL_STEM)
				.getOrThrow(LevelStem.OVERWORLD);
	}

	private static void requireCurrentWorld(
			DtcV4PlanSnapshotCodec.Snapshot snapshot,
			long expectedWorldSeed,
			String expectedDimensionId,
			DtcV4BiomeRoomPlan expectedRooms
	) {
		// Checks the seed, the dimension id and the room layout's root hash, then has each detail
		// plan confirm it is bound to this regional plan under its own role.
		MandatoryCapitalRegionsV4 plan =
				snapshot.regionalPlan();
		if (plan.worldSeed() != expectedWorldSeed
				|| !plan.dimensionId().equals(expectedDimensionId)
				|| !plan.macroLayoutRootSha256()
					.equals(expectedRooms.canonicalRootSha256()))
			throw new DtcV4PlanPersistenceException(
					"Persisted V4 plan does not match this seed, dimension, "
						+ "or Biomes macro layout");
		snapshot.detailPlansByRole().forEach((role, detailPlan) ->
				detailPlan.requireBoundTo(plan, role));
	}

	static DtcV4CityTerrainPlan toProviderPlan(
			DtcV4PlanSnapshotCodec.Snapshot snapshot
	) {
		// Capitals only, with no additional-city columns.
		return toProviderPlan(snapshot, Optional.empty());
	}

	static DtcV4CityTerrainPlan toProviderPlan(
			DtcV4PlanSnapshotCodec.Snapshot snapshot,
			Optional<DtcV4AdditionalCityTerrainPlan> additionalTerrain
	) {
		// Merges every capital's influenced columns, plus any additional-city columns, into one
		// provider plan. The fast path applies only without additional terrain and with pairwise
		// disjoint detail bounds: columns are appended in role order with no map. Otherwise
		// columns go into a map keyed by coordinates, where a duplicate must carry the same target
		// ground Y, and the result is sorted by z then x.
		Objects.requireNonNull(snapshot, "V4 capital snapshot");
		Optional<DtcV4AdditionalCityTerrainPlan> additional =
				Objects.requireNonNull(
					additionalTerrain,
					"V4 additional-city terrain plan");
		List<PlannedColumn> disjoint =
			additional.isEmpty()
				&& disjointDetailBounds(snapshot.detailPlansByRole())
					? new ArrayList<>()
					: null;
		Map<Long, PlannedColumn> columns = disjoint == null
				? new HashMap<>()
				: null;
		for (BiomeRole role : BiomeRole.values()) {
			CapitalTerrainPlanV4 detailPlan =
					snapshot.detailPlansByRole().get(role);
			if (detailPlan != null)
				detailPlan.forEachInfluencedColumn((x, z, groundY) -> {
					long key = coordinateKey(x, z);
					PlannedColumn column =
						new PlannedColumn(x, z, groundY);
					if (disjoint != null) {
						disjoint.add(column);
					} else {
						PlannedColumn existing =
							columns.putIfAbsent(key, column);
						if (existing != null && existing.targetGroundY()
								!= groundY)
							throw new CapitalTerrainPlanFormatException(
								"Overlapping V4 capital details disagree "
									+ "at "
									+ x + "," + z + ": "
									+ existing.targetGroundY()
									+ " != " + groundY);
					}
				});
		}
		// Additional columns must belong to the same world seed. A column that is already planned
		// must agree on target ground Y or the merge throws.
		additional.ifPresent(extra -> {
			if (extra.worldSeed() != snapshot.regionalPlan().worldSeed())
				throw new CapitalTerrainPlanFormatException(
						"V4 additional-city terrain plan belongs to "
							+ "another world seed");
			for (DtcV4AdditionalCityTerrainPlan.PlannedColumn column :
					extra.plannedColumns()) {
				long key = coordinateKey(column.blockX(), column.blockZ());
				PlannedColumn replacement = new PlannedColumn(
					column.blockX(),
					column.blockZ(),
					column.targetGroundY());
				PlannedColumn existing =
					columns.putIfAbsent(key, replacement);
				if (existing != null && existing.targetGroundY()
						!= column.targetGroundY())
					throw new CapitalTerrainPlanFormatException(
							"V4 capital/additional-city terrain profiles "
								+ "disagree at " + column.blockX() + ","
								+ column.blockZ() + ": "
								+ existing.targetGroundY() + " != "
								+ column.targetGroundY());
			}
		});
		List<PlannedColumn> ordered = disjoint != null
			? disjoint
			: new ArrayList<>(columns.values());
		// Only the map path is sorted, because HashMap iteration has no defined order.
		if (disjoint == null)
			ordered.sort(
				Comparator.comparingInt(PlannedColumn::blockZ)
					.thenComparingInt(PlannedColumn::blockX));
		MandatoryCapitalRegionsV4 plan = snapshot.regionalPlan();
		plan.terrainEnvironmentClearanceBlocks();
		List<DtcV4CityTerrainPlan.ReservedArea> reserved =
				new ArrayList<>();
		// Each row span of each protection zone becomes a one-row reserved rectangle from minX to
		// maxX at that z, and additional terrain reservations are added the same way.
		for (MandatoryCapitalRegionsV4.ProtectionZone zone :
				plan.protectionZones()) {
			for (MandatoryCapitalRegionsV4.RowSpan span :
					zone.footprint().rowSpans())
				reserved.add(
					new DtcV4CityTerrainPlan.ReservedArea(
						span.minX(),
						span.z(),
						span.maxX(),
						span.z()));
		}
		additional.ifPresent(extra ->
			extra.terrainReservations().forEach(span ->
				reserved.add(new DtcV4CityTerrainPlan.ReservedArea(
					span.minX(),
					span.z(),
					span.maxX(),
					span.z()))));
		return DtcV4CityTerrainPlan.of(
			plan.worldSeed(),
			ordered,
			reserved,
			plan.environmentContractRevision(),
			plan.environmentProfile(),
			plan.environmentSeamBlendBlocks(),
			plan.hydrologyClearanceBlocks(),
			plan.reliefClearanceBlocks(),
			plan.openBreakClearanceBlocks());
	}

	private static boolean disjointDetailBounds(
			Map<BiomeRole, CapitalTerrainPlanV4> detailPlansByRole
	) {
		// Tests every pair of plan bounds for inclusive rectangle overlap, so bounds that share an
		// edge (maxX == minX) count as overlapping. Zero or one plan is always disjoint.
		List<CapitalTerrainPlanV4.Bounds> boundsList =
				detailPlansByRole.values().stream()
					.map(CapitalTerrainPlanV4::bounds)
					.toList();
		for (int index = 0; index < boundsList.size(); index++) {
			CapitalTerrainPlanV4.Bounds left = boundsList.get(index);
			for (int other = index + 1; other < boundsList.size();
					other++) {
				CapitalTerrainPlanV4.Bounds right =
						boundsList.get(other);
				if (left.minX() <= right.maxX()
						&& right.minX() <= left.maxX()
						&& left.minZ() <= right.maxZ()
						&& right.minZ() <= left.maxZ())
					return false;
			}
		}
		return true;
	}

	static DtcV4CityTerrainPlan toRegionalProviderPlan(
			DtcV4AdditionalCityTerrainPlan plan
	) {
		// Converts one additional-city plan on its own, with no merge, sorting or conflict check.
		// Terrain and structure reservations stay in separate lists, each span becoming a one-row
		// rectangle.
		Objects.requireNonNull(
				plan,
				"V4 additional-city terrain plan");
		List<PlannedColumn> columns = plan.plannedColumns().stream()
				.map(column -> new PlannedColumn(
						column.blockX(),
						column.blockZ(),
						column.targetGroundY()))
				.toList();
		List<DtcV4CityTerrainPlan.ReservedArea> terrainReserved =
				plan.terrainReservations().stream()
					.map(span ->
						new DtcV4CityTerrainPlan.ReservedArea(
							span.minX(),
							span.z(),
							span.maxX(),
							span.z()))
					.toList();
		List<DtcV4CityTerrainPlan.ReservedArea> structureReserved =
				plan.structureReservations().stream()
					.map(span ->
						new DtcV4CityTerrainPlan.ReservedArea(
							span.minX(),
							span.z(),
							span.maxX(),
							span.z()))
					.toList();
		return DtcV4CityTerrainPlan.ofExactAuthoredProfile(
				plan.worldSeed(),
				columns,
				terrainReserved,
				structureReserved);
	}

	/** Packs a block column's x and z into one map key. */
	private static long coordinateKey(int x, int z) {
		// Each distinct (x, z) pair gets a distinct key. For example, x = 2 and z = -3 give
		// 0x00000002_FFFFFFFD.
		return ((long)x << 32) ^ (z & 0xffff_ffffL);
	}

	private static Map<BiomeRole, CapitalTerrainPlanV4>
	immutableRolePlans(Map<BiomeRole, CapitalTerrainPlanV4> source) {
		// Copies into an EnumMap, which iterates in enum order, and wraps it so the record's map
		// cannot be changed. A null source throws.
		EnumMap<BiomeRole, CapitalTerrainPlanV4> copy =
				new EnumMap<>(BiomeRole.class);
		copy.putAll(Objects.requireNonNull(
				source,
				"detail plans by role"));
		return Collections.unmodifiableMap(copy);
	}

	/**
	 * The startup state: the plan is bound to the generator but no level is accepted yet. It
	 * carries the same fields as Bound except the level.
	 */
	private record Prepared(
			DtcV4ChunkGenerator generator,
			DtcV4CityTerrainPlan providerPlan,
			MandatoryCapitalRegionsV4 regionalPlan,
			CapitalTerrainPlanV4 pinePlan,
			DtcV4PlanSnapshotCodec.DetailPlanSetKind detailPlanSetKind,
			Map<BiomeRole, CapitalTerrainPlanV4> detailPlansByRole,
			Path snapshotPath
			) {
		private Prepared {
			Objects.requireNonNull(generator, "generator");
			Objects.requireNonNull(providerPlan, "provider plan");
			Objects.requireNonNull(regionalPlan, "regional plan");
			Objects.requireNonNull(pinePlan, "Pine plan");
			Objects.requireNonNull(
				detailPlanSetKind,
				"detail-plan set kind");
			// The argument is replaced by an immutable copy before the checks, so later changes to
			// the caller's map cannot reach the record.
			detailPlansByRole =
				immutableRolePlans(detailPlansByRole);
			Objects.requireNonNull(snapshotPath, "snapshot path");
			detailPlansByRole.forEach((role, plan) ->
				plan.requireBoundTo(regionalPlan, role));
			// Identity check: the separate Pine field must be the very object stored under
			// PINE_FOREST.
			if (detailPlansByRole.get(BiomeRole.PINE_FOREST)
					!= pinePlan)
				throw new IllegalArgumentException(
						"Prepared Pine compatibility plan differs from the "
							+ "role-indexed map");
		}

		public CapitalTerrainPlanV4 capitalPlan(
				BiomeRole role
		) {
			// A role missing from this snapshot's detail set throws instead of returning null.
			CapitalTerrainPlanV4 plan = detailPlansByRole.get(
				Objects.requireNonNull(role, "biome role"));
			if (plan == null)
				throw new IllegalStateException(
						"Prepared " + detailPlanSetKind
							+ " snapshot has no plan for " + role);
			return plan;
		}
	}

	private static final class ExactBoundTerrainView implements DtcV4TerrainView {
		/**
		 * Holds no plan data itself. Each method below passes through the lifecycle's
		 * synchronized, exact-binding checked methods.
		 */
		private final DtcV4CityTerrainLifecycle lifecycle;
		private final ServerLevel level;
		private final DtcV4ChunkGenerator generator;

		private ExactBoundTerrainView(
				DtcV4CityTerrainLifecycle lifecycle,
				ServerLevel level,
				DtcV4ChunkGenerator generator
		) {
			this.lifecycle = Objects.requireNonNull(lifecycle, "lifecycle");
			this.level = Objects.requireNonNull(level, "level");
			this.generator = Objects.requireNonNull(
					generator,
					"generator");
		}

		@Override
		public MandatoryCapitalRegionsV4 regionalPlan() {
			// Checks the binding again on every call, so the plan returned always belongs to the
			// live binding.
			return lifecycle.requireExactBound(level, generator)
					.regionalPlan();
		}

		@Override
		public CapitalTerrainPlanV4 pinePlan() {
			return lifecycle.requireExactBound(level, generator)
					.pinePlan();
		}

		@Override
		public Map<BiomeRole, CapitalTerrainPlanV4> detailPlansByRole() {
			return lifecycle.requireExactBound(
				level,
				generator).detailPlansByRole();
		}

		@Override
		public DtcV4PlanSnapshotCodec.DetailPlanSetKind detailPlanSetKind() {
			return lifecycle.requireExactBound(
				level,
				generator).detailPlanSetKind();
		}

		@Override
		public int plannedGroundY(int blockX, int blockZ) {
			return lifecycle.plannedGroundY(
					level,
					generator,
					blockX,
					blockZ);
		}

		@Override
		public PlannedSurface plannedSurface(int blockX, int blockZ) {
			return lifecycle.plannedSurface(
					level,
					generator,
					blockX,
					blockZ);
		}

		@Override
		public PreparedRoutingCell peekPreparedRoutingCell(int blockX, int blockZ) {
			return lifecycle.peekPreparedRoutingCell(
				level,
				generator,
				blockX,
				blockZ);
		}

		@Override
		public PreparedRoutingRequest requestPreparedRoutingCell(
				int blockX,
				int blockZ
		) {
			return lifecycle.requestPreparedRoutingCell(
				level,
				generator,
				blockX,
				blockZ);
		}

		@Override
		public boolean supportsBoundedPreparedAwait() {
			return true;
		}

		@Override
		public Optional<PlannedEngineeringColumn>
		plannedEngineeringColumn(
				int blockX,
				int blockZ,
				int blockY
		) {
			return lifecycle.plannedEngineeringColumn(
					level,
					generator,
					blockX,
					blockZ,
					blockY);
		}

		@Override
		public Optional<PlannedVerticalColumn>
		plannedVerticalColumn(
				int blockX,
				int blockZ,
				int minY,
				int maxY
		) {
			return lifecycle.plannedVerticalColumn(
					level,
					generator,
					blockX,
					blockZ,
					minY,
					maxY);
		}
	}

	public record Bound(
			ServerLevel level,
			DtcV4ChunkGenerator generator,
			MandatoryCapitalRegionsV4 regionalPlan,
			CapitalTerrainPlanV4 pinePlan,
			DtcV4PlanSnapshotCodec.DetailPlanSetKind detailPlanSetKind,
			Map<BiomeRole, CapitalTerrainPlanV4> detailPlansByRole,
			Path snapshotPath
			) {
		public Bound {
			// The level-time state created by bindIfV4. Its constructor enforces the same map copy
			// and Pine identity rule as Prepared.
			Objects.requireNonNull(level, "level");
			Objects.requireNonNull(generator, "generator");
			Objects.requireNonNull(regionalPlan, "regional plan");
			Objects.requireNonNull(pinePlan, "Pine plan");
			Objects.requireNonNull(
				detailPlanSetKind,
				"detail-plan set kind");
			// Stores an immutable copy, and each plan must confirm it is bound to the regional
			// plan under its role.
			detailPlansByRole =
					immutableRolePlans(detailPlansByRole);
			Objects.requireNonNull(snapshotPath, "snapshot path");
			detailPlansByRole.forEach((role, plan) ->
				plan.requireBoundTo(regionalPlan, role));
			if (detailPlansByRole.get(BiomeRole.PINE_FOREST)
					!= pinePlan)
				throw new IllegalArgumentException(
						"Bound Pine compatibility plan differs from the "
							+ "role-indexed map");
		}

		public CapitalTerrainPlanV4 capitalPlan(
				BiomeRole role
		) {
			// A role missing from the detail set throws, naming the snapshot kind.
			CapitalTerrainPlanV4 plan = detailPlansByRole.get(
					Objects.requireNonNull(role, "biome role"));
			if (plan == null)
				throw new IllegalStateException(
						"Bound " + detailPlanSetKind
							+ " snapshot has no plan for " + role);
			return plan;
		}
	}
}
