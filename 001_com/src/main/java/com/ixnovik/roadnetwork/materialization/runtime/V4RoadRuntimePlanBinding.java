/*
 * Turns the Cities regional plan bound to a server level into one road connection from the Pine
 * capital's EAST gateway, checks it against the Cities write capability, and holds it as the
 * process-wide binding. bindIfAvailable drives the path: it consumes the regional plan into an
 * early request and derives the terminal. It then scans nearby structure starts into footprints
 * and targets, plans the route, checks column ownership, and only then publishes a Binding. The
 * singleton's server and current fields are the shared state, guarded by its monitor, and Binding
 * handles re-check them on each access so a revoked plan turns stale.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.cities.DtcCities;
import com.ixnovik.cities.city.terrain.v4.DtcV4GatewayRoadWriteCapability;
import com.ixnovik.cities.city.terrain.v4.DtcV4TerrainView;
import com.ixnovik.cities.city.terrain.v4.MandatoryCapitalRegionsV4;
import com.ixnovik.roadnetwork.DtcRoadNetwork;
import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.foreign.CapturedForeignStructureStart;
import com.ixnovik.roadnetwork.foreign.ForeignStructureStartLimits;
import com.ixnovik.roadnetwork.foreign.ForeignStructureWorldScope;
import com.ixnovik.roadnetwork.foreign.MinecraftStructureStartAdapter;
import com.ixnovik.roadnetwork.foreign.ReusableStructureTemplateIdentity;
import com.ixnovik.roadnetwork.foreign.ReusableStructureTemplateRegistry;
import com.ixnovik.roadnetwork.gateway.GatewayDirection;
import com.ixnovik.roadnetwork.gateway.v4.ExpectedV4EarlyPlanBinding;
import com.ixnovik.roadnetwork.gateway.v4.V4EarlyCapitalPlanConsumer;
import com.ixnovik.roadnetwork.gateway.v4.V4EarlyRoadPlanRequest;
import com.ixnovik.roadnetwork.gateway.v4.V4FirstConnectionPlan;
import com.ixnovik.roadnetwork.gateway.v4.V4FirstConnectionPlanner;
import com.ixnovik.roadnetwork.gateway.v4.V4RoadSurfacePalette;
import com.ixnovik.roadnetwork.profile.runtime.StructureResourceSnapshotPairResult;
import com.ixnovik.roadnetwork.util.CanonicalSha256;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.TreeSet;

import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructureCheckResult;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;

import org.slf4j.Logger;

/**
 * Owns one exact published V4 Pine/EAST connection from Cities plan binding
 * through route preparation.
 */
public final class V4RoadRuntimePlanBinding {
	public static final V4RoadRuntimePlanBinding INSTANCE = new V4RoadRuntimePlanBinding();

	private static final Logger LOGGER = LogUtils.getLogger();
	/**
	 * The planner's no-route failure is recognised only by this exact exception message; any other
	 * IllegalStateException from planning propagates to the caller.
	 */
	private static final String NO_SAFE_ROUTE_REJECTION = "V4_FIRST_CONNECTION_REJECTED_NO_SAFE_ROUTE";

	/**
	 * Set and cleared together with current: both are assigned only after every check in
	 * bindIfAvailable passes, and revoke clears both.
	 */
	private MinecraftServer server;
	private Binding current;

	private V4RoadRuntimePlanBinding() {
	}

	/**
	 * Returns empty when Cities has not bound V4 terrain, when the gateway set is not ready, or
	 * when no safe route exists. Returns the existing binding when it still matches this level.
	 * Throws when inputs disagree. Because the owner fields are written only at the end, a throw
	 * leaves nothing bound and a later call starts over.
	 */
	public synchronized Optional<Binding> bindIfAvailable(ServerLevel level) {
		Objects.requireNonNull(level, "level");
		var expectedServer = Objects.requireNonNull(level.getServer(), "server");
		// Structure-start and chunk access below must happen on the server thread, so any other
		// caller is refused outright rather than given an empty result.
		if (!expectedServer.isSameThread()) {
			throw new IllegalStateException("V4 Road plan binding must run on the server thread");
		}
		DtcV4TerrainView view = DtcCities.findBoundV4Terrain(level).orElse(null);
		if (view == null) return Optional.empty();
		if (CurrentCityGatewaySet.resolve(level).isEmpty()) {
			LOGGER.warn("DTC_ROAD_V4_PLAN_NOT_BOUND reason=cities_gateway_generation_not_ready "
					+ "structure_scan=false route_planning=false writer_active=false world_start_aborted=false");
			return Optional.empty();
		}
		// Only one binding may exist per owner; a second level or a changed plan is an error, not
		// a rebind. matchesCurrent may also throw here if the level's seed or dimension no longer
		// fits the regional plan.
		if (current != null) {
			if (!current.matchesCurrent(level))
				throw new IllegalStateException("A different V4 Road plan is already bound");
			return Optional.of(current);
		}
		// The owner has a server but no binding, which the paired assignment and clearing in this
		// class do not produce, so the call refuses to bind over it.
		if (server != null)
			throw new IllegalStateException("V4 Road plan owner has no current binding");

		var regional = view.regionalPlan();
		requireLevelIdentity(level, regional);
		var expected = new ExpectedV4EarlyPlanBinding(
				regional.worldSeed(), regional.dimensionId(), regional.macroLayoutRootSha256(),
				regional.revision(), 0, 0, 0);
		var consumed = new V4EarlyCapitalPlanConsumer().consume(regional, expected);
		var request = consumed.request().orElseThrow(() ->
				new IllegalStateException("V4 Road rejected the bound Cities plan: "
						+ consumed.failure() + ": " + consumed.detail()));
		// Only the first room with the Pine role and its first EAST gateway are used; later
		// matches are ignored.
		var pine = request.capitalRooms().stream()
				.filter(room -> room.role() == V4EarlyRoadPlanRequest.CapitalRole.PINE_FOREST)
				.findFirst().orElseThrow(() -> new IllegalStateException("Bound V4 plan has no Pine capital"));
		var east = pine.gateways().stream()
				.filter(g -> g.direction() == GatewayDirection.EAST)
				.findFirst().orElseThrow(() ->
						new IllegalStateException("Bound V4 Pine capital has no EAST gateway"));
		// The terminal keeps the gateway's full Z range but only its easternmost nine X columns,
		// maxX-8 through maxX. For example, a gateway with maxX 100 gives a terminal from X 92 to
		// X 100.
		var bounds = new V4EarlyRoadPlanRequest.Bounds(
				Math.subtractExact(east.bounds().maxX(), 8),
				east.bounds().minZ(), east.bounds().maxX(), east.bounds().maxZ());
		DtcV4GatewayRoadWriteCapability capability = DtcCities.findBoundV4GatewayRoadWriteCapability(
				level, pine.stableId(), MandatoryCapitalRegionsV4.Direction.EAST)
				.orElseThrow(() -> new IllegalStateException("Bound V4 Pine/EAST gateway has no Road terminal capability"));
		// Three roots must name the same plan: the regional plan, the write capability and the
		// early request. A capability or request built from another plan revision is rejected
		// before any scanning.
		if (!regional.canonicalRootSha256().equals(capability.planRootSha256())
				|| !regional.canonicalRootSha256().equals(request.sourcePlanRootSha256()))
			throw new IllegalStateException("V4 Road planning and gateway capability refer to different plans");
		// The derived terminal must equal the area Cities authorises for writing, so every
		// terminal column the planner emits is inside the capability.
		if (!bounds.equals(roadBounds(capability.bounds())))
			throw new IllegalStateException("V4 early-plan terminal differs from Cities write capability");
		// Scanning happens before planning because the planner takes the found footprints,
		// resolved targets and open target ids as obstacles and destinations.
		var scan = scanForeignStructurePieces(level, request, bounds);
		LOGGER.info("DTC_ROAD_V4_FOREIGN_START_SCAN chunk_window={} candidate_chunks={} registered_structures={} placements={} placement_checks={} presence_checks={} structure_start_chunks={} actual_starts={} actual_pieces={} external_footprints={} resolved_targets={} open_targets={} resource_pair={} candidates={} footprints={}",
				scan.chunkWindow(), scan.candidateChunkCount(), scan.registeredStructures(),
				scan.placements(), scan.placementChecks(), scan.presenceChecks(),
				scan.structureStartChunks(), scan.actualStarts(), scan.actualPieces(),
				scan.footprints().size(), scan.targets().size(), scan.openTargetIds(),
				scan.resourcePairStatus(), scan.candidates(), scan.footprintEvidence());
		V4FirstConnectionPlan plan;
		try {
			plan = new V4FirstConnectionPlanner().plan(request, bounds, view::plannedGroundY,
					scan.footprints(), scan.targets(), scan.openTargetIds());
		} catch (IllegalStateException e) {
			if (!NO_SAFE_ROUTE_REJECTION.equals(e.getMessage()))
				throw e;
			LOGGER.warn("DTC_ROAD_V4_PLAN_NOT_BOUND reason=no_safe_route "
					+ "route_published=false writer_active=false world_start_aborted=false");
			return Optional.empty();
		}
		LOGGER.info("DTC_ROAD_V4_ROUTE variant={} main_start={},{},{} main_end={},{},{} turn_points={} connected_targets={} open_targets={}",
				plan.corridorVariant(),
				plan.centerline().getFirst().blockX(), plan.centerline().getFirst().roadY(),
				plan.centerline().getFirst().blockZ(),
				plan.centerline().getLast().blockX(), plan.centerline().getLast().roadY(),
				plan.centerline().getLast().blockZ(), turnPoints(plan),
				plan.connectedTargets(), plan.openTargets());
		// The midpoint of the gateway's Z range, rounded toward negative infinity by floorDiv. For
		// minZ 50 and maxZ 62 it is 56; addExact throws instead of wrapping on overflow.
		int cityZ = Math.floorDiv(
				Math.addExact(east.bounds().minZ(), east.bounds().maxZ()), 2);
		int cityGroundX = east.bounds().maxX();
		int cityGroundY = view.plannedGroundY(cityGroundX, cityZ);
		// The first column east of the gateway. The plan must contain a centerline station exactly
		// at this X and the midpoint Z, otherwise binding fails.
		int firstExternalX = Math.addExact(east.bounds().maxX(), 1);
		int firstExternalGroundY = view.plannedGroundY(firstExternalX, cityZ);
		int firstExternalRoadY = plan.centerline().stream()
				.filter(station -> station.blockX() == firstExternalX && station.blockZ() == cityZ)
				.findFirst()
				.orElseThrow(() -> new IllegalStateException(
						"V4 Road plan omitted its first external centerline column"))
				.roadY();
		// Largest cut or fill over all planned columns, computed in long so the difference of two
		// ints cannot overflow. orElseThrow fails if the plan has no columns.
		long maximumFill = plan.columns().stream()
				.mapToLong(column -> Math.abs((long) column.roadY() - column.naturalGroundY()))
				.max().orElseThrow();
		// Ownership is checked after planning and logging but before the owner fields are written,
		// so a plan that leaves the Cities authority never becomes current.
		requireStaticOwnership(request, bounds, capability, plan);
		Binding binding = new Binding(
				this, level, view, capability, regional, request, bounds, plan);
		// Publication point: from here on currentFor and Binding accessors accept this binding
		// until revoke.
		server = expectedServer;
		current = binding;
		LOGGER.info("DTC_ROAD_V4_PLAN_BOUND world_seed={} dimension={} regional_root_sha256={} "
						+ "request_root_sha256={} connection_root_sha256={} city={} direction={} "
						+ "terminal={}..{} profile=3-3-1-3-3 usable_width=13 "
						+ "carriageway_width=7 terminal_depth=9 chunks={} cached_chunk_markers={} "
						+ "city_surface_y={} terminal_final_xz={},{} terminal_final_ground_y={} "
						+ "terminal_first_free_y={} first_external_xz={},{} "
						+ "first_external_final_ground_y={} first_external_first_free_y={} "
						+ "first_external_road_y={} max_connection_cut_fill={}",
				regional.worldSeed(), regional.dimensionId(), regional.canonicalRootSha256(),
				request.canonicalRootSha256(), plan.canonicalRootSha256(),
				plan.cityId(), plan.direction(),
				bounds.minX() + "," + bounds.minZ(), bounds.maxX() + "," + bounds.maxZ(),
				plan.chunks(), binding.cachedMarkerCount(), pine.groundY(),
				cityGroundX, cityZ, cityGroundY, Math.addExact(cityGroundY, 1),
				firstExternalX, cityZ, firstExternalGroundY,
				Math.addExact(firstExternalGroundY, 1), firstExternalRoadY, maximumFill);
		return Optional.of(binding);
	}

	/**
	 * A non-throwing query. Any runtime failure from matchesCurrent, including a seed or dimension
	 * mismatch, is reported as no binding instead of propagating.
	 */
	public synchronized Optional<Binding> currentFor(ServerLevel level) {
		var existing = current;
		if (existing == null || level == null) return Optional.empty();
		try {
			return existing.matchesCurrent(level) ? Optional.of(existing) : Optional.empty();
		} catch (RuntimeException ignored) {
			return Optional.empty();
		}
	}

	/**
	 * Clearing is a no-op when nothing is bound; a different server instance may not clear this
	 * owner's binding.
	 */
	public synchronized void revoke(MinecraftServer revoked) {
		if (server == null) return;
		if (server != revoked)
			throw new IllegalStateException("Cannot revoke another server's V4 Road plan");
		current = null;
		server = null;
	}

	/**
	 * Compares the level's seed and dimension id string with the identity stored in the regional
	 * plan and throws on any difference.
	 */
	private static void requireLevelIdentity(ServerLevel level,
			MandatoryCapitalRegionsV4 regional) {
		if (level.getSeed() != regional.worldSeed()
				|| !level.dimension().location().toString().equals(regional.dimensionId()))
			throw new IllegalStateException("Bound V4 Cities plan does not identify this Road level");
	}

	private static V4EarlyRoadPlanRequest.Bounds roadBounds(
			MandatoryCapitalRegionsV4.Bounds b) {
		return new V4EarlyRoadPlanRequest.Bounds(b.minX(), b.minZ(), b.maxX(), b.maxZ());
	}

	/**
	 * Reports each interior centerline station where the step direction changes. Each step is
	 * reduced to the sign of its X and Z change, so only a change of heading counts, not step
	 * length. For stations (0,0), (1,0), (1,1), the steps are (1,0) then (0,1), so (1,0) is
	 * reported; fewer than three stations give an empty list.
	 */
	private static List<String> turnPoints(V4FirstConnectionPlan plan) {
		List<String> turns = new ArrayList<>();
		for (int index = 1; index + 1 < plan.centerline().size(); index++) {
			var before = plan.centerline().get(index - 1);
			var center = plan.centerline().get(index);
			var after = plan.centerline().get(index + 1);
			int beforeDx = Integer.compare(center.blockX(), before.blockX());
			int beforeDz = Integer.compare(center.blockZ(), before.blockZ());
			int afterDx = Integer.compare(after.blockX(), center.blockX());
			int afterDz = Integer.compare(after.blockZ(), center.blockZ());
			if (beforeDx != afterDx || beforeDz != afterDz)
				turns.add(center.blockX() + "," + center.roadY() + "," + center.blockZ());
		}
		return List.copyOf(turns);
	}

	/**
	 * Works in two phases. It first asks each registered structure's placements which chunks in a
	 * fixed window could hold a start. It then loads those chunks to the structure-starts status
	 * and turns each real start into footprints and either a resolved target or an open target id.
	 * TreeMap and TreeSet keys make both the iteration order and the returned lists deterministic.
	 */
	private static ForeignStartScan scanForeignStructurePieces(ServerLevel level,
			V4EarlyRoadPlanRequest request, V4EarlyRoadPlanRequest.Bounds terminal) {
		int z = Math.floorDiv(Math.addExact(terminal.minZ(), terminal.maxZ()), 2);
		int minX = terminal.minX();
		// The window runs from the terminal's west edge to 96 blocks past its east edge. It spans
		// 36 blocks either side of the terminal midpoint in Z, because the 36 horizon is larger
		// than the 22-block margin. For a terminal from X 92 to 100 and Z 50 to 62 this is X
		// 92..196 and Z 20..92, chunks 5..12 by 1..5, so 40 candidate chunks.
		int maxX = Math.addExact(terminal.maxX(), 96);
		int horizon = 36;
		int horizontalMargin = Math.addExact(16, 6);
		int scanHalfWidth = Math.max(horizontalMargin, horizon);
		int minZ = Math.subtractExact(z, scanHalfWidth);
		int maxZ = Math.addExact(z, scanHalfWidth);
		int minChunkX = Math.floorDiv(minX, 16), maxChunkX = Math.floorDiv(maxX, 16);
		int minChunkZ = Math.floorDiv(minZ, 16), maxChunkZ = Math.floorDiv(maxZ, 16);
		int candidateChunks = Math.multiplyExact(
				Math.addExact(Math.subtractExact(maxChunkX, minChunkX), 1),
				Math.addExact(Math.subtractExact(maxChunkZ, minChunkZ), 1));

		StructureManager structures = level.structureManager();
		var generatorState = level.getChunkSource().getGeneratorState();
		var registry = level.registryAccess().registryOrThrow(Registries.STRUCTURE);
		// Structures are sorted by their registry id so placement checks, and therefore the
		// candidate evidence, follow the same order on every run.
		var registeredStructures = registry.holders()
				.sorted(Comparator.comparing(holder -> holder.key().location().toString()))
				.toList();
		var candidates = new TreeMap<CandidateChunk, TreeSet<String>>();
		int placements = 0;
		long placementChecks = 0, presenceChecks = 0;
		for (var structure : registeredStructures) {
			var structurePlacements = generatorState.getPlacementsForStructure(structure);
			placements = Math.addExact(placements, structurePlacements.size());
			String id = structure.key().location().toString();
			for (var placement : structurePlacements) {
				for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
					for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
						placementChecks++;
						// The cheap placement test runs for every chunk in the window; the
						// structure manager's presence check runs only on chunks the placement
						// accepts.
						if (!placement.isStructureChunk(generatorState, chunkX, chunkZ)) continue;
						presenceChecks++;
						var presence = structures.checkStructurePresence(
								new ChunkPos(chunkX, chunkZ), structure.value(), placement, false);
						// Any result other than START_NOT_PRESENT keeps the chunk as a candidate,
						// and the structure id and result name are kept as evidence.
						if (presence != StructureCheckResult.START_NOT_PRESENT) {
							candidates.computeIfAbsent(new CandidateChunk(chunkX, chunkZ),
									ignored -> new TreeSet<>()).add(id + '=' + presence.name());
						}
					}
				}
			}
		}

		// When no resource snapshot pair is available, templates stays null and every start found
		// below becomes an open target rather than a resolved one.
		StructureResourceSnapshotPairResult snapshotResult =
				DtcRoadNetwork.structureResourceSnapshots();
		ReusableStructureTemplateRegistry templates = snapshotResult.pair()
				.map(pair -> pair.reusableTemplates().registry()).orElse(null);
		String resourcePairStatus = snapshotResult.failure().name();
		var scope = new ForeignStructureWorldScope(
				level.getSeed(), request.sourcePlanRootSha256());
		var captureAdapter = new MinecraftStructureStartAdapter();
		var footprintMap = new TreeMap<String, V4FirstConnectionPlanner.ForeignFootprint>();
		var footprintEvidence = new TreeMap<String, String>();
		var resolvedTargets = new TreeMap<String, V4FirstConnectionPlanner.ForeignTarget>();
		var openTargets = new TreeSet<String>();
		int actualStarts = 0, actualPieces = 0;
		for (var candidateEntry : candidates.entrySet()) {
			var candidate = candidateEntry.getKey();
			// The final true argument requests the chunk, so candidate chunks are generated up to
			// structure starts if needed. A chunk that still falls short aborts the whole scan.
			ChunkAccess chunk = level.getChunkSource()
					.getChunk(candidate.x(), candidate.z(), ChunkStatus.STRUCTURE_STARTS, true);
			if (chunk == null
					|| !chunk.getHighestGeneratedStatus().isOrAfter(ChunkStatus.STRUCTURE_STARTS))
				throw new IllegalStateException("V4_ROAD_STRUCTURE_STARTS_UNAVAILABLE");
			var starts = chunk.getAllStarts();
			if (starts == null)
				throw new IllegalStateException("V4_ROAD_NULL_STRUCTURE_STARTS");
			for (var startEntry : starts.entrySet()) {
				var structure = startEntry.getKey();
				var start = startEntry.getValue();
				if (structure == null || start == null)
					throw new IllegalStateException("V4_ROAD_INVALID_STRUCTURE_START");
				// The shared empty start marks no structure and is skipped silently. Other invalid
				// starts are only logged at debug level.
				if (start == StructureStart.INVALID_START) continue;
				if (!start.isValid()) {
					LOGGER.debug("DTC_ROAD_V4_IGNORED_INVALID_STRUCTURE_START "
									+ "candidate_chunk={},{}",
							candidate.x(), candidate.z());
					continue;
				}
				// A start filed under one structure key but reporting another is skipped with a
				// warning instead of failing the bind.
				if (start.getStructure() != structure) {
					LOGGER.warn("DTC_ROAD_V4_IGNORED_UNSTABLE_STRUCTURE_START "
									+ "candidate_chunk={},{} world_start_aborted=false",
							candidate.x(), candidate.z());
					continue;
				}
				actualStarts++;
				String structureId = registry.getKey(structure) == null
						? "unregistered:structure"
						: registry.getKey(structure).toString();
				var pieces = start.getPieces();
				if (pieces == null)
					throw new IllegalStateException("V4_ROAD_NULL_STRUCTURE_PIECES");
				// Target ids hash the structure id, start chunk, piece count and, below, every
				// piece box and the capture root. The same start in the same world therefore
				// yields the same id across runs.
				var identity = new CanonicalSha256(
						"dtc-road-network:v4-foreign-target-instance:v1")
						.put(structureId).put(candidate.x()).put(candidate.z()).put(pieces.size());
				boolean cityOverlap = false;
				for (StructurePiece piece : pieces) {
					actualPieces++;
					if (piece == null || piece.getBoundingBox() == null)
						throw new IllegalStateException("V4_ROAD_NULL_STRUCTURE_PIECE");
					var box = piece.getBoundingBox();
					identity.put(box.minX()).put(box.minY()).put(box.minZ())
							.put(box.maxX()).put(box.maxY()).put(box.maxZ());
					var owners = reservedOwners(request, box);
					boolean terminalOverlap = intersects(terminal, box);
					// A piece that touches a city protection zone or the terminal marks the whole
					// start as open; it is logged, but the bind is not aborted.
					if (!owners.isEmpty() || terminalOverlap) {
						cityOverlap = true;
						String evidence = structureId + " start=" + candidate.x() + ',' + candidate.z()
								+ " piece=" + box.minX() + ',' + box.minY() + ',' + box.minZ()
								+ ".." + box.maxX() + ',' + box.maxY() + ',' + box.maxZ()
								+ " city_owners=" + owners + " terminal=" + terminalOverlap;
						LOGGER.warn("DTC_ROAD_V4_PROTECTED_FOREIGN_FOOTPRINT {} "
										+ "preventive_owner=b7_cities/dtc_biomes_structure_generation "
										+ "action=OPEN_NO_WRITE world_start_aborted=false",
								evidence);
					}
					// Every piece becomes a footprint, whether or not it overlaps. Keying by
					// structure id and full box collapses identical boxes of one structure into a
					// single entry.
					String footprintKey = structureId + '@' + box.minX() + ',' + box.minY() + ','
							+ box.minZ() + ".." + box.maxX() + ',' + box.maxY() + ','
							+ box.maxZ();
					footprintMap.put(footprintKey,
							new V4FirstConnectionPlanner.ForeignFootprint(
									structureId, box.minX(), box.minZ(), box.maxX(), box.maxZ()));
					footprintEvidence.put(footprintKey, footprintKey
							+ ":reserved_overlap=" + !owners.isEmpty()
							+ ":terminal_overlap=" + terminalOverlap);
				}
				// A capture failure does not stop the scan. A fixed marker goes into the identity
				// hash in place of the capture root, and the start becomes an open target.
				CapturedForeignStructureStart captured = null;
				try {
					captured = captureAdapter.captureEnumerated(structure, start,
							level.registryAccess(), level.dimension(), new ChunkKey(candidate.x(), candidate.z()),
							scope, ForeignStructureStartLimits.hardLimits());
					identity.put(captured.instanceIdentityRootSha256());
				} catch (RuntimeException ignored) {
					identity.put("<unstable-capture>");
				}
				String targetId = identity.finish();
				if (cityOverlap || templates == null || captured == null) {
					openTargets.add(targetId);
					continue;
				}
				// The stage variable names the last step reached, so the open-target warning in
				// the catch block says where resolution failed.
				String stage = "canonical_identity";
				try {
					var captureIdentity = ReusableStructureTemplateIdentity.from(captured);
					stage = "template_lookup";
					var template = templates.lookup(captureIdentity).orElse(null);
					if (template == null) {
						openTargets.add(targetId);
						LOGGER.warn("DTC_ROAD_V4_OPEN_TARGET target_id={} structure={} "
								+ "start_chunk={},{} stage={} reason=UNKNOWN_TEMPLATE "
								+ "detail=canonical_identity_not_registered "
								+ "actual_identity={} registered_identities={}",
								targetId, structureId, candidate.x(), candidate.z(), stage,
								reusableIdentityFields(captureIdentity),
								registeredIdentityEvidence(templates));
						continue;
					}
					stage = "entry_transform";
					// Both Optionals must be present. If either is empty, orElseThrow lands in the
					// catch below and the start becomes an open target at the entry_transform
					// stage.
					var boundingBox = captured.observation().boundingBox().orElseThrow();
					var transform = captured.placementTransform().orElseThrow();
					var entryPoint = template.entry().translateTo(
							boundingBox, captureIdentity.footprint(), transform);
					stage = "target_model";
					var footprint = new V4FirstConnectionPlanner.ForeignFootprint(
							structureId, boundingBox.minX(), boundingBox.minZ(),
							boundingBox.maxX(), boundingBox.maxZ());
					resolvedTargets.put(targetId,
							new V4FirstConnectionPlanner.ForeignTarget(
									targetId, structureId, template.rootSha256(),
									template.explicitRoadClass(), template.role(), template.vehicle(),
									candidate.x(), candidate.z(), footprint,
									entryPoint.x(), entryPoint.y(), entryPoint.z(),
									entryPoint.orientation(), entryPoint.width()));
					stage = "resolved_log";
					LOGGER.info("DTC_ROAD_V4_RESOLVED_TARGET target_id={} structure={} "
									+ "start_chunk={},{} rotation={} mirror={} canonical_template={} "
									+ "entry={},{},{} orientation={} width={} piece_box={},{},{}..{},{},{} "
									+ "identity={}",
							targetId, structureId, candidate.x(), candidate.z(),
							transform.rotation(), transform.mirror(), captureIdentity.rootSha256(),
							entryPoint.x(), entryPoint.y(), entryPoint.z(),
							entryPoint.orientation(), entryPoint.width(),
							boundingBox.minX(), boundingBox.minY(), boundingBox.minZ(),
							boundingBox.maxX(), boundingBox.maxY(), boundingBox.maxZ(),
							reusableIdentityFields(captureIdentity));
				} catch (RuntimeException e) {
					openTargets.add(targetId);
					LOGGER.warn("DTC_ROAD_V4_OPEN_TARGET target_id={} structure={} "
									+ "start_chunk={},{} stage={} reason={} detail={}",
							targetId, structureId, candidate.x(), candidate.z(), stage,
							e.getClass().getSimpleName(), boundedLogDetail(e.getMessage()));
				}
			}
		}

		// Candidate evidence is kept in chunk order: x first, then z.
		var candidateEvidence = new ArrayList<String>();
		candidates.forEach((candidate, owners) -> candidateEvidence.add(
				candidate.x() + "," + candidate.z() + "=" + owners));
		return new ForeignStartScan(
				minChunkX + "," + minChunkZ + ".." + maxChunkX + "," + maxChunkZ,
				candidateChunks, registeredStructures.size(), placements,
				placementChecks, presenceChecks, candidates.size(), actualStarts, actualPieces,
				List.copyOf(footprintMap.values()), List.copyOf(resolvedTargets.values()),
				List.copyOf(openTargets),
				resourcePairStatus, List.copyOf(candidateEvidence), List.copyOf(footprintEvidence.values()));
	}

	/**
	 * Returns the ids of protection zones whose row spans touch the box in both X and Z. The
	 * zone's outer bounds filter first. The early break on a span past the box's maxZ is only
	 * correct when row spans come in ascending z order.
	 */
	private static TreeSet<String> reservedOwners(V4EarlyRoadPlanRequest request, BoundingBox box) {
		var owners = new TreeSet<String>();
		for (var city : request.protectionZones()) {
			var b = city.footprint().bounds();
			if (b.maxX() < box.minX() || b.minX() > box.maxX()
					|| b.maxZ() < box.minZ() || b.minZ() > box.maxZ())
				continue;
			for (var span : city.footprint().rowSpans()) {
				if (span.z() < box.minZ()) continue;
				if (span.z() > box.maxZ()) break;
				if (span.maxX() >= box.minX() && span.minX() <= box.maxX()) {
					owners.add(city.stableCityId());
					break;
				}
			}
		}
		return owners;
	}

	/**
	 * Inclusive overlap on X and Z only; the box's Y range is not considered.
	 */
	private static boolean intersects(V4EarlyRoadPlanRequest.Bounds bounds, BoundingBox box) {
		return bounds.maxX() >= box.minX() && bounds.minX() <= box.maxX()
				&& bounds.maxZ() >= box.minZ() && bounds.minZ() <= box.maxZ();
	}

	/**
	 * Limits exception text for logs to 192 code points and replaces ISO control characters with
	 * '_', so "a\nb" is logged as "a_b". Null or blank messages become a fixed placeholder.
	 */
	private static String boundedLogDetail(String value) {
		if (value == null || value.isBlank()) return "<no-message>";
		var sanitized = new StringBuilder(Math.min(value.length(), 192));
		value.codePoints().limit(192).forEach(point -> sanitized.appendCodePoint(
				Character.isISOControl(point) ? '_' : point));
		return sanitized.toString();
	}

	/**
	 * Single-line form of a template identity, used on both the found capture and registered
	 * templates so the two can be compared side by side in the logs.
	 */
	private static String reusableIdentityFields(ReusableStructureTemplateIdentity identity) {
		return identity.structureId() + "|" + identity.dimension() + '|'
				+ identity.footprint().width() + 'x' + identity.footprint().height() + 'x'
				+ identity.footprint().depth() + "|pieces=" + identity.pieceCount()
				+ "|geometry=" + identity.normalizedPieceGeometryRootSha256();
	}

	/**
	 * Lists at most four registered identities, followed by a count of the rest. With six
	 * templates the result is four entries plus "<2 more>"; with four or fewer, nothing is
	 * appended.
	 */
	private static List<String> registeredIdentityEvidence(
			ReusableStructureTemplateRegistry templates) {
		var evidence = new ArrayList<String>();
		int omitted = 0;
		for (var template : templates.templates()) {
			if (evidence.size() == 4) {
				omitted = templates.templates().size() - evidence.size();
				break;
			}
			evidence.add(reusableIdentityFields(template.identity()));
		}
		if (omitted > 0) evidence.add("<" + omitted + " more>");
		return List.copyOf(evidence);
	}

	/**
	 * Orders by x, then z, which sets the order in which candidate chunks are loaded and their
	 * starts are visited.
	 */
	private record CandidateChunk(int x, int z) implements Comparable<CandidateChunk> {
		@Override public int compareTo(CandidateChunk other) {
			int result = Integer.compare(x, other.x);
			return result == 0 ? Integer.compare(z, other.z) : result;
		}
	}

	/**
	 * Scan counts are returned for the scan log. The footprints, targets and open ids are handed
	 * to the planner.
	 */
	private record ForeignStartScan(
			String chunkWindow,
			int candidateChunkCount,
			int registeredStructures,
			int placements,
			long placementChecks,
			long presenceChecks,
			int structureStartChunks,
			int actualStarts,
			int actualPieces,
			List<V4FirstConnectionPlanner.ForeignFootprint> footprints,
			List<V4FirstConnectionPlanner.ForeignTarget> targets,
			List<String> openTargetIds,
			String resourcePairStatus,
			List<String> candidates,
			List<String> footprintEvidence
	) {
	}

	/**
	 * Checks each planned column against the authority it needs. Cities gateway columns must lie
	 * in the terminal, and all other columns must avoid every city reservation. The number of
	 * gateway columns must equal the terminal's width times height, so a route that skips or adds
	 * terminal columns is rejected.
	 */
	private static void requireStaticOwnership(V4EarlyRoadPlanRequest request,
			V4EarlyRoadPlanRequest.Bounds terminal, DtcV4GatewayRoadWriteCapability capability,
			V4FirstConnectionPlan plan) {
		// The capability must accept at least the terminal's own corner; otherwise it does not
		// describe this terminal.
		if (!capability.authorizesColumn(terminal.minX(), terminal.minZ()))
			throw new IllegalStateException("V4 Road terminal capability rejected its own corner");
		int gatewayColumns = 0;
		for (var column : plan.columns()) {
			if (column.citiesGatewayColumn()) {
				gatewayColumns++;
				if (!contains(terminal, column.blockX(), column.blockZ()))
					throw new IllegalStateException("V4 Road terminal column lacks Cities write authority");
			} else if (request.isReservedColumn(column.blockX(), column.blockZ())) {
				throw new IllegalStateException("V4 external Road column overlaps an actual city reservation");
			}
		}
		long expected = Math.multiplyExact((long) terminal.width(), (long) terminal.height());
		if (gatewayColumns != expected)
			throw new IllegalStateException("V4 Road plan does not cover the complete 9x13 Cities terminal");
	}

	private static boolean contains(
			V4EarlyRoadPlanRequest.Bounds b, int x, int z) {
		return x >= b.minX() && x <= b.maxX() && z >= b.minZ() && z <= b.maxZ();
	}

	/**
	 * A handle to one published plan. Every public accessor re-checks that it is still the owner's
	 * current binding, so code that keeps a handle after revoke gets an exception or false instead
	 * of stale data.
	 */
	public static final class Binding {
		private final V4RoadRuntimePlanBinding owner;
		private final ServerLevel level;
		private final DtcV4TerrainView terrain;
		private final DtcV4GatewayRoadWriteCapability gatewayCapability;
		private final MandatoryCapitalRegionsV4 regional;
		private final V4EarlyRoadPlanRequest request;
		private final V4EarlyRoadPlanRequest.Bounds terminalBounds;
		private final V4FirstConnectionPlan plan;
		/**
		 * Built once in the constructor and immutable afterwards; it holds one marker per chunk
		 * the plan touches.
		 */
		private final Map<ChunkKey, DeferredCurrentChunkMarkerCodec.Marker> markers;
		/**
		 * Columns recorded as written per chunk in this session. Only touched while holding the
		 * owner's monitor.
		 */
		private final Map<ChunkKey, List<V4FirstConnectionPlan.RoadColumn>> appliedColumns =
				new LinkedHashMap<>();

		private Binding(V4RoadRuntimePlanBinding owner, ServerLevel level,
				DtcV4TerrainView terrain, DtcV4GatewayRoadWriteCapability gatewayCapability,
				MandatoryCapitalRegionsV4 regional, V4EarlyRoadPlanRequest request,
				V4EarlyRoadPlanRequest.Bounds terminalBounds,
				V4FirstConnectionPlan plan) {
			this.owner = Objects.requireNonNull(owner, "owner");
			this.level = Objects.requireNonNull(level, "level");
			this.terrain = Objects.requireNonNull(terrain, "terrain");
			this.gatewayCapability = Objects.requireNonNull(gatewayCapability, "gateway capability");
			this.regional = Objects.requireNonNull(regional, "regional plan");
			this.request = Objects.requireNonNull(request, "early request");
			this.terminalBounds = Objects.requireNonNull(terminalBounds, "terminal bounds");
			this.plan = Objects.requireNonNull(plan, "connection plan");
			this.markers = createMarkers(request, regional, plan);
		}

		/**
		 * Goes through currentFor, so the full match, including the server-thread check and the
		 * level identity, must pass; any failure reads as stale.
		 */
		public V4EarlyRoadPlanRequest request() {
			if (!requireCurrent(level))
				throw new IllegalStateException("V4 Road plan handle is stale");
			return request;
		}

		/**
		 * Lighter than request(): checks only that this is still the owner's current binding,
		 * under its lock, without the thread or level checks.
		 */
		public V4FirstConnectionPlan plan() {
			synchronized (owner) {
				if (owner.current != this)
					throw new IllegalStateException("V4 Road plan handle is stale");
				return plan;
			}
		}

		public DtcV4TerrainView terrain() {
			if (!requireCurrent(level))
				throw new IllegalStateException("V4 Road terrain handle is stale");
			return terrain;
		}

		public boolean requireCurrent(ServerLevel requested) {
			return requested != null && owner.currentFor(requested).orElse(null) == this;
		}

		/**
		 * Stricter than a plain identity check. The level must be the bound one, its server must
		 * be the owner's and be on its own thread, and the server must still return this level for
		 * its dimension.
		 */
		boolean sessionStillBound(ServerLevel requested) {
			synchronized (owner) {
				return requested != null && requested == level && requested.getServer() != null
						&& requested.getServer() == owner.server && owner.current == this
						&& requested.getServer().isSameThread()
						&& requested.getServer().getLevel(requested.dimension()) == requested;
			}
		}

		/**
		 * True only when the given columns equal, in the same order, the plan's columns for that
		 * chunk. A subset or reordered list is refused, and so is any call after the binding went
		 * stale.
		 */
		public boolean authorizesColumns(ChunkKey chunk,
				Collection<V4FirstConnectionPlan.RoadColumn> columns) {
			Objects.requireNonNull(chunk, "chunk");
			// Copied before the session check so a null element fails fast, and so later changes
			// by the caller cannot affect the comparison.
			var expected = List.copyOf(Objects.requireNonNull(columns, "columns"));
			if (!sessionStillBound(level)) return false;
			var currentColumns = plan().columnsIn(chunk).orElse(null);
			return currentColumns != null && currentColumns.equals(expected);
		}

		DeferredCurrentChunkMarkerCodec.Marker markerFor(ChunkKey chunk) {
			Objects.requireNonNull(chunk, "chunk");
			// Called only to throw if the handle is stale.
			plan();
			var marker = markers.get(chunk);
			if (marker == null) throw new IllegalArgumentException("V4 chunk is not part of the bound connection");
			return marker;
		}

		int cachedMarkerCount() {
			return markers.size();
		}

		/**
		 * Precomputes one marker per planned chunk. Each marker carries the dimension, chunk
		 * coordinates, the three plan roots and a hash of that chunk's work. orElseThrow requires
		 * the plan to have columns for each chunk it lists.
		 */
		private static Map<ChunkKey, DeferredCurrentChunkMarkerCodec.Marker> createMarkers(
				V4EarlyRoadPlanRequest request, MandatoryCapitalRegionsV4 regional,
				V4FirstConnectionPlan plan) {
			var result = new LinkedHashMap<ChunkKey, DeferredCurrentChunkMarkerCodec.Marker>();
			for (var chunk : plan.chunks()) {
				var columns = plan.columnsIn(chunk).orElseThrow();
				result.put(chunk, new DeferredCurrentChunkMarkerCodec.Marker(
						request.dimensionId(), chunk.x(), chunk.z(),
						regional.canonicalRootSha256(), request.canonicalRootSha256(),
						plan.canonicalRootSha256(), chunkWorkRoot(plan, chunk, columns)));
			}
			return Map.copyOf(result);
		}

		/**
		 * The hash covers every column's position, ground and road heights, surface kind, palette
		 * material and gateway flag. A change in any of them, or in how the palette maps a column,
		 * gives a different work root.
		 */
		private static String chunkWorkRoot(V4FirstConnectionPlan plan, ChunkKey chunk,
				List<V4FirstConnectionPlan.RoadColumn> columns) {
			var sha = new CanonicalSha256(
					"dtc-road-network:v4-live-chunk-work:weathered-vanilla-v3")
					.put(plan.canonicalRootSha256()).put(chunk.x()).put(chunk.z())
					.put(columns.size());
			for (var column : columns) {
				sha.put(column.blockX()).put(column.blockZ()).put(column.naturalGroundY())
						.put(column.roadY()).put(column.surfaceKind().name())
						.put(V4RoadSurfacePalette.materialFor(column).name())
						.put(column.citiesGatewayColumn());
			}
			return sha.finish();
		}

		/**
		 * The columns must equal the current plan's columns for the chunk. The first record for a
		 * chunk is kept; repeating it with the same columns is allowed, while a different list
		 * throws.
		 */
		public void recordMaterialized(ChunkKey chunk,
				Collection<V4FirstConnectionPlan.RoadColumn> columns) {
			Objects.requireNonNull(chunk, "chunk");
			var copy = List.copyOf(columns);
			synchronized (owner) {
				if (owner.current != this)
					throw new IllegalStateException("V4 Road binding became stale after write");
				var currentColumns = plan.columnsIn(chunk).orElseThrow(() ->
						new IllegalStateException("Materialized V4 chunk left the current route"));
				if (!currentColumns.equals(copy))
					throw new IllegalStateException(
							"Materialized V4 columns differ from the current route");
				var expected = appliedColumns.putIfAbsent(chunk, copy);
				if (expected != null && !expected.equals(copy))
					throw new IllegalStateException("V4 materialized chunk changed within one server session");
			}
		}

		/**
		 * Cheap reference and thread checks run first and return false. requireLevelIdentity then
		 * throws on a seed or dimension mismatch, which currentFor turns into empty but
		 * bindIfAvailable propagates.
		 */
		private boolean matchesCurrent(ServerLevel requested) {
			if (requested != level || requested.getServer() != owner.server
					|| owner.current != this || requested.getServer() == null
					|| !requested.getServer().isSameThread()) return false;
			var currentRegional = terrain.regionalPlan();
			V4RoadRuntimePlanBinding.requireLevelIdentity(requested, currentRegional);
			var currentTerminal = gatewayCapability.bounds();
			// Reference equality: if Cities republishes the regional plan object, the binding no
			// longer matches even when the content is equal. The remaining checks confirm that the
			// request, the plan and the terminal still chain back to it.
			return currentRegional == regional
					&& terminalBounds.equals(
							V4RoadRuntimePlanBinding.roadBounds(currentTerminal))
					&& request.sourcePlanRootSha256().equals(regional.canonicalRootSha256())
					&& request.worldSeed() == regional.worldSeed()
					&& request.dimensionId().equals(regional.dimensionId())
					&& plan.sourceRequestRootSha256().equals(request.canonicalRootSha256());
		}
	}
}
