/*
 * Keeps, for each server level, the verified structure starts seen as chunks load, and on request
 * compiles them into a snapshot of known structure footprints and road target nodes. `observe`
 * runs for each chunk-load event on the server thread. It captures that chunk's natural structure
 * starts, verifies them through a one-shot epoch coordinator and stores at most one capture per
 * chunk in a per-level `MutableState`. `currentFor` rebuilds a `Snapshot` only when captures
 * changed or the cached one went stale, going through capture-set compilation, per-start cluster
 * and terrain facts, catalog resolution and footprint assembly. The instance monitor guards the
 * `states` map and every `MutableState` in it. A state is replaced whole, losing its captures,
 * whenever the gateway index, generation, resource pair, world scope or dimension no longer match.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.cities.DtcCities;
import com.ixnovik.cities.city.terrain.v4.DtcV4TerrainView;
import com.ixnovik.roadnetwork.DtcRoadNetwork;
import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.foreign.CapturedForeignStructureStart;
import com.ixnovik.roadnetwork.foreign.ForeignStructureStartLimits;
import com.ixnovik.roadnetwork.foreign.ForeignStructureWorldScope;
import com.ixnovik.roadnetwork.foreign.NaturalChunkStructureCaptureLimits;
import com.ixnovik.roadnetwork.foreign.NaturalChunkStructureCaptureResult;
import com.ixnovik.roadnetwork.foreign.NaturalChunkStructureCaptureSetCompiler;
import com.ixnovik.roadnetwork.foreign.NaturalChunkStructureCaptureSetLimits;
import com.ixnovik.roadnetwork.foreign.NaturalChunkStructureCaptureSetResult;
import com.ixnovik.roadnetwork.foreign.NaturalChunkStructureEnumerator;
import com.ixnovik.roadnetwork.foreign.ReusableStructureTemplateIdentity;
import com.ixnovik.roadnetwork.foreign.SubmittedStructureInstanceFacts;
import com.ixnovik.roadnetwork.foreign.VerifiedNaturalChunkStructureCapture;
import com.ixnovik.roadnetwork.foreign.VerifiedNaturalChunkStructureCaptureSet;
import com.ixnovik.roadnetwork.foreign.catalog.StructureTargetDisposition;
import com.ixnovik.roadnetwork.foreign.epoch.NaturalChunkRuntimeEpochCoordinator;
import com.ixnovik.roadnetwork.foreign.resolution.ResolvedStructureTargetCatalogCompiler;
import com.ixnovik.roadnetwork.foreign.resolution.ResolvedStructureTargetCatalogResult;
import com.ixnovik.roadnetwork.foreign.resolution.VerifiedResolvedStructureTargetCatalog;
import com.ixnovik.roadnetwork.gateway.CityGatewayEndpoint;
import com.ixnovik.roadnetwork.gateway.VerifiedGatewayPublication;
import com.ixnovik.roadnetwork.model.RoadNode;
import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.profile.BlockBox;
import com.ixnovik.roadnetwork.profile.ClusterConstraints;
import com.ixnovik.roadnetwork.profile.EntryPoint;
import com.ixnovik.roadnetwork.profile.ProfileIdentity;
import com.ixnovik.roadnetwork.profile.ProfileLookupResult;
import com.ixnovik.roadnetwork.profile.ResourceId;
import com.ixnovik.roadnetwork.profile.TerrainConstraints;
import com.ixnovik.roadnetwork.profile.runtime.StructureResourceSnapshotPairResult;
import com.ixnovik.roadnetwork.profile.runtime.VerifiedStructureResourceSnapshotPair;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.event.level.ChunkEvent;

/**
 * Singleton. Every read or write of `states`, and of the mutable fields of any `MutableState`,
 * happens inside a block or method synchronized on this instance.
 */
public final class CurrentChunkStructureTargetRegistry {
	public static final CurrentChunkStructureTargetRegistry INSTANCE = new CurrentChunkStructureTargetRegistry();
	/**
	 * Per-level cap on stored chunk captures, taken from the same default limits object that
	 * `compile` later hands to the capture-set compiler. It counts chunks, not structure starts.
	 */
	private static final int MAX_CAPTURED_CHUNKS = NaturalChunkStructureCaptureSetLimits.defaults().maxUniqueChunks();
	private static final NaturalChunkStructureEnumerator ENUMERATOR = new NaturalChunkStructureEnumerator();
	/**
	 * One set of start limits is shared by the enumerator, the epoch coordinator and the
	 * capture-set compiler, so all three check the same bounds.
	 */
	private static final ForeignStructureStartLimits START_LIMITS = ForeignStructureStartLimits.naturalChunkDefaults();

	/**
	 * Keyed by level object identity rather than `equals`, with one `MutableState` per level.
	 */
	private final Map<ServerLevel, MutableState> states = new IdentityHashMap<>();

	private CurrentChunkStructureTargetRegistry() {
	}

	/**
	 * Records one chunk's structure starts for `level`. Every rejection or failure returns
	 * silently and leaves stored state untouched. The order is fixed: resolve resources, reuse or
	 * resolve gateways, capture, verify through the coordinator, then store under the lock.
	 */
	public void observe(ChunkEvent.Load event, ServerLevel level) {
		// Only acts on the server's own thread. A level without a server is ignored.
		if (event == null || level == null || level.getServer() == null || !level.getServer().isSameThread()) {
			return;
		}
		CurrentCityGatewaySet gateways;
		VerifiedStructureResourceSnapshotPair resources;
		try {
			// Both the event's level and the chunk's level must be the very same object as
			// `level`, so a capture can never be filed under the wrong level's state.
			if (event.getLevel() != level || event.getChunk() == null || event.getChunk().getLevel() != level) {
				return;
			}
			StructureResourceSnapshotPairResult resourceResult = DtcRoadNetwork.structureResourceSnapshots();
			// A rejected resource result and an accepted one without a pair both leave `resources`
			// null, which ends the call below.
			resources = resourceResult.accepted() ? resourceResult.pair().orElse(null) : null;
			// Reuses the gateway set held by this level's existing state while it still passes
			// `matchesReady`. Otherwise a fresh set is resolved from the level.
			CurrentCityGatewaySet cached = cachedGateways(level, resources);
			gateways = cached != null ? cached
					: CurrentCityGatewaySet.resolve(level).orElse(null);
		} catch (RuntimeException exception) {
			return;
		}
		if (gateways == null || resources == null || !gateways.requireCurrent(level)) {
			return;
		}
		// Picks the publication with the smallest city id. The capture is then made against the
		// same publication whatever order the set returns them in.
		VerifiedGatewayPublication publication = gateways.publications().stream()
				.min(Comparator.comparing(VerifiedGatewayPublication::cityId)).orElse(null);
		if (publication == null) {
			return;
		}
		NaturalChunkStructureCaptureResult captureResult = ENUMERATOR.capture(
				event,
				publication,
				START_LIMITS,
				NaturalChunkStructureCaptureLimits.defaults());
		if (!captureResult.captured()) {
			return;
		}
		// `captured()` being true is taken to mean a capture is present. `orElseThrow` would throw
		// otherwise.
		VerifiedNaturalChunkStructureCapture capture = captureResult.capture().orElseThrow();
		ForeignStructureWorldScope worldScope = capture.worldScope();
		ResourceId dimension = capture.dimension();
		// A chunk with no starts stores nothing. It still creates or replaces the level state, so
		// a changed index, resource pair, scope or dimension drops earlier captures even here. The
		// existing `dirty` flag and cached snapshot are left as they are.
		if (capture.starts().isEmpty()) {
			synchronized (this) {
				MutableState state = states.get(level);
				if (state == null || !state.matches(gateways, resources, worldScope, dimension)) {
					states.put(level, new MutableState(level, gateways, resources, worldScope, dimension));
				}
			}
			return;
		}
		// The session root hashes exactly the identity that `MutableState.matches` compares: index
		// root, generation root, reload revision, resource root, world scope and dimension.
		String sessionRoot = sessionRoot(gateways, resources, worldScope, dimension);
		// A new coordinator is built for every chunk. Its callback ordinal is derived from the
		// chunk alone. It records this single result and is then closed, and both steps must be
		// accepted before anything is stored.
		NaturalChunkRuntimeEpochCoordinator coordinator = new NaturalChunkRuntimeEpochCoordinator(
				sessionRoot,
				NaturalChunkRuntimeEpochCoordinator.callbackOrdinalForChunk(capture.chunk()),
				worldScope,
				dimension,
				START_LIMITS);
		if (!coordinator.record(captureResult).accepted() || !coordinator.close().accepted()) {
			return;
		}
		synchronized (this) {
			MutableState state = states.get(level);
			// Recheck under the lock, because another chunk event or a revoke may have replaced
			// the state since `cachedGateways` read it.
			if (state == null || !state.matches(gateways, resources, worldScope, dimension)) {
				state = new MutableState(level, gateways, resources, worldScope, dimension);
				states.put(level, state);
			}
			// The same chunk was already captured. An equal semantic root is a harmless repeat and
			// is ignored. A different root marks the state conflicted and drops the cached
			// snapshot. Conflicted stays set until the whole state is replaced, and `currentFor`
			// returns empty for the whole time.
			VerifiedNaturalChunkStructureCapture previous = state.captures.get(capture.chunk());
			if (previous != null) {
				if (!previous.semanticRootSha256().equals(capture.semanticRootSha256())) {
					state.conflicted = true;
					state.snapshot = null;
				}
				return;
			}
			// Once a state is conflicted, or holds `MAX_CAPTURED_CHUNKS` chunks, further new
			// chunks are discarded without any error.
			if (state.conflicted || state.captures.size() >= MAX_CAPTURED_CHUNKS) {
				return;
			}
			state.captures.put(capture.chunk(), capture);
			// Setting `dirty` and clearing the cache forces the next `currentFor` call to
			// recompile.
			state.dirty = true;
			state.snapshot = null;
		}
	}

	/**
	 * Returns the compiled snapshot for `level` only when stored state matches the given gateways,
	 * the current resource pair, the seed-based world scope and the level's dimension. Compilation
	 * happens lazily here, under the lock, and never in `observe`.
	 */
	public Optional<Snapshot> currentFor(ServerLevel level, CurrentCityGatewaySet gateways) {
		if (level == null || gateways == null || !gateways.requireCurrent(level)) {
			return Optional.empty();
		}
		VerifiedStructureResourceSnapshotPair resources;
		DtcV4TerrainView view;
		try {
			StructureResourceSnapshotPairResult resourceResult = DtcRoadNetwork.structureResourceSnapshots();
			resources = resourceResult.accepted() ? resourceResult.pair().orElse(null) : null;
			// A bound terrain view is required because `compile` derives per-start terrain facts
			// from planned surfaces.
			view = DtcCities.findBoundV4Terrain(level).orElse(null);
		} catch (RuntimeException exception) {
			return Optional.empty();
		}
		if (resources == null || view == null) {
			return Optional.empty();
		}
		synchronized (this) {
			MutableState state = states.get(level);
			// The expected world scope is rebuilt from the level seed and the first publication's
			// world identity root. It must equal the scope recorded at capture time. A conflicted
			// state, or one holding no captures, yields empty.
			if (state == null || state.conflicted || state.captures.isEmpty() || !state.matches(
					gateways,
					resources,
					new ForeignStructureWorldScope(
							level.getSeed(),
							gateways.publications().getFirst().worldIdentityRootSha256()),
					ResourceId.of(level.dimension().location().toString()))) {
				return Optional.empty();
			}
			// Fast path: the cached snapshot is reused while no capture was added and it still
			// passes its own currency check.
			if (!state.dirty && state.snapshot != null && state.snapshot.requireCurrent(level, gateways)) {
				return Optional.of(state.snapshot);
			}
			// On failure `dirty` stays as it was and no snapshot is cached, so the next call tries
			// the full compile again.
			Snapshot compiled = compile(state, view, gateways, resources).orElse(null);
			if (compiled == null) {
				return Optional.empty();
			}
			state.snapshot = compiled;
			state.dirty = false;
			// The compiled snapshot is cached before this final check. A snapshot failing it here
			// is still kept, but `dirty` is now false, so it is only returned once it passes
			// `requireCurrent` on a later call.
			return compiled.requireCurrent(level, gateways) ? Optional.of(compiled) : Optional.empty();
		}
	}

	/**
	 * Drops the state of every level whose server is `server`, identity-compared. Null is ignored.
	 */
	public synchronized void revoke(MinecraftServer server) {
		if (server == null) {
			return;
		}
		states.entrySet().removeIf(entry -> entry.getKey().getServer() == server);
	}

	/**
	 * Takes the lock separately from `observe`'s later store. The state may be replaced in
	 * between, and that store re-runs `matches` before using it.
	 */
	private synchronized CurrentCityGatewaySet cachedGateways(
			ServerLevel level,
			VerifiedStructureResourceSnapshotPair resources) {
		MutableState state = states.get(level);
		return state != null && resources != null && state.matchesReady(resources) ? state.cityGateways : null;
	}

	/**
	 * Runs the verified pipeline over the stored captures. Any rejected stage, duplicate
	 * disposition, identity mismatch or missing disposition returns empty rather than a partial
	 * snapshot.
	 */
	private static Optional<Snapshot> compile(
			MutableState state,
			DtcV4TerrainView view,
			CurrentCityGatewaySet gateways,
			VerifiedStructureResourceSnapshotPair resources) {
		// `captures` is a `TreeMap`, so the values are passed in chunk-key order and the input is
		// stable across calls.
		NaturalChunkStructureCaptureSetResult captureSet = new NaturalChunkStructureCaptureSetCompiler().compile(
				List.copyOf(state.captures.values()),
				state.worldScope,
				state.dimension,
				START_LIMITS,
				NaturalChunkStructureCaptureSetLimits.defaults());
		if (!captureSet.accepted()) {
			return Optional.empty();
		}
		VerifiedNaturalChunkStructureCaptureSet starts = captureSet.captureSet().orElseThrow();
		// An empty result here means some start's cluster was missing or too large. The whole
		// compile then fails.
		List<SubmittedStructureInstanceFacts> instanceFacts = instanceFacts(starts, view, gateways, resources).orElse(null);
		if (instanceFacts == null) {
			return Optional.empty();
		}
		ResolvedStructureTargetCatalogResult resolved = new ResolvedStructureTargetCatalogCompiler().compile(
				starts,
				resources,
				instanceFacts);
		if (!resolved.accepted()) {
			return Optional.empty();
		}
		VerifiedResolvedStructureTargetCatalog catalog = resolved.output().orElseThrow();
		// Dispositions are indexed by capture root. Two dispositions for one root reject the
		// compile, since the footprint lookup below would be ambiguous.
		Map<String, StructureTargetDisposition> bySourceRoot = new HashMap<>();
		for (StructureTargetDisposition disposition : catalog.catalog().dispositions()) {
			if (bySourceRoot.put(disposition.captureRootSha256(), disposition) != null) {
				return Optional.empty();
			}
		}
		List<KnownFootprint> footprints = new ArrayList<>();
		// Only starts with a bounding box become footprints. Boxless starts are skipped here, just
		// as they are in `clusters`.
		for (CapturedForeignStructureStart start : starts.starts()) {
			if (start.observation().boundingBox().isEmpty()) {
				continue;
			}
			String enumerationId = start.enumerationStructureId().orElse(null);
			String registeredId = start.observation().registeredStructureId().orElse(null);
			// The enumerated id must equal the registered id, and the expected start chunk must
			// equal the observed one. A single mismatch rejects the whole snapshot.
			if (enumerationId == null || !enumerationId.equals(registeredId)
					|| !start.expectedStartChunk().equals(start.observation().startChunk())) {
				return Optional.empty();
			}
			StructureTargetDisposition disposition = bySourceRoot.get(start.rootSha256());
			// Every boxed start must have a disposition from the catalog, or the compile fails.
			if (disposition == null) {
				return Optional.empty();
			}
			// An absent entry is allowed. The footprint is still added, with an empty entry.
			Optional<EntryPoint> entry = resolvedEntry(start, resources);
			footprints.add(new KnownFootprint(
					disposition.sourceId(),
					registeredId,
					start.observation().startChunk(),
					start.instanceIdentityRootSha256(),
					start.observation().pieceGeometryRootSha256(),
					start.observation().boundingBox().orElseThrow(),
					entry,
					disposition.targetNode()));
		}
		// Canonical ordering makes the footprint list, and so the snapshot root, independent of
		// the order starts were captured in.
		footprints.sort(KnownFootprint.CANONICAL_ORDER);
		return Optional.of(new Snapshot(
				state.level,
				state.readyIndexRootSha256,
				state.readyGenerationRootSha256,
				resources.reloadRevision(),
				resources.rootSha256(),
				state.worldScope,
				state.dimension,
				starts,
				catalog,
				footprints));
	}

	/**
	 * Builds one facts record per captured start, boxless ones included, in capture-set order. Any
	 * start whose cluster key has no boxed member, or whose cluster holds more than 64 members,
	 * makes the whole list empty.
	 */
	private static Optional<List<SubmittedStructureInstanceFacts>> instanceFacts(
			VerifiedNaturalChunkStructureCaptureSet starts,
			DtcV4TerrainView view,
			CurrentCityGatewaySet gateways,
			VerifiedStructureResourceSnapshotPair resources) {
		List<CapturedForeignStructureStart> captured = starts.starts();
		Map<String, ClusterFacts> clusters = clusters(captured);
		List<SubmittedStructureInstanceFacts> facts = new ArrayList<>(captured.size());
		for (CapturedForeignStructureStart start : captured) {
			// Same key rule as `clusters()`: enumeration id, else registered id, else the literal
			// fallback key.
			String clusterKey = start.enumerationStructureId().orElse(
					start.observation().registeredStructureId().orElse("b7_roads:unknown"));
			ClusterFacts cluster = clusters.get(clusterKey);
			if (cluster == null || cluster.members > 64) {
				return Optional.empty();
			}
			// A single member gets radius 0. Otherwise the radius is at least 1: two starts whose
			// box centres coincide freeze to radius 0 and are submitted as 1.
			ClusterConstraints clusterConstraints = new ClusterConstraints(
					cluster.members,
					cluster.members == 1 ? 0 : Math.max(1, cluster.radius));
			Optional<EntryPoint> entry = resolvedEntry(start, resources);
			// Without a resolved entry the terrain is the worst-case `TerrainFact.unknown()`.
			TerrainFact terrain = entry.isPresent()
					? terrainFact(entry.orElseThrow(), view, gateways)
					: TerrainFact.unknown();
			TerrainConstraints terrainConstraints = new TerrainConstraints(
					terrain.connectionDistance,
					terrain.slopePerMille,
					terrain.safeSurface,
					terrain.protectedConflict,
					terrain.largeScaleGrading);
			// The facts root binds the capture set, this start, the resources, the regional plan,
			// the gateway index and every derived value. The entry is encoded as
			// "x,y,z,ORIENTATION,width", or "<open-access>" when absent.
			String factsRoot = new CanonicalSha256("dtc-road-network:current-chunk-structure-instance-facts:v1")
					.put(starts.semanticRootSha256())
					.put(start.rootSha256())
					.put(resources.rootSha256())
					.put(view.regionalPlan().canonicalRootSha256())
					.put(gateways.index().canonicalRootSha256())
					.put(cluster.members)
					.put(cluster.radius)
					.put(entry.isPresent())
					.put(entry.map(value -> value.x() + "," + value.y() + "," + value.z() + ","
							+ value.orientation().name() + "," + value.width()).orElse("<open-access>"))
					.put(terrain.connectionDistance)
					.put(terrain.slopePerMille)
					.put(terrain.safeSurface)
					.put(terrain.protectedConflict)
					.put(terrain.largeScaleGrading)
					.finish();
			facts.add(new SubmittedStructureInstanceFacts(
					start.rootSha256(),
					clusterConstraints,
					terrainConstraints,
					factsRoot));
		}
		return Optional.of(List.copyOf(facts));
	}

	/**
	 * Looks up the authored entry in two steps. First it tries the exact profile keyed by
	 * structure id, dimension and box. Failing that, it tries a reusable template match whose
	 * entry is translated into this placement's box and transform. Any runtime failure, such as a
	 * missing id, box or transform or an unparsable id, yields empty.
	 */
	private static Optional<EntryPoint> resolvedEntry(
			CapturedForeignStructureStart start,
			VerifiedStructureResourceSnapshotPair resources) {
		try {
			ResourceId structureId = ResourceId.of(start.enumerationStructureId().orElseThrow());
			ResourceId dimensionId = ResourceId.of(start.observation().dimension());
			BlockBox box = start.observation().boundingBox().orElseThrow();
			ProfileLookupResult exact = resources.exactProfiles().registry()
					.lookup(new ProfileIdentity(structureId, dimensionId, box));
			if (exact.found()) {
				return Optional.of(exact.profile().orElseThrow().entry());
			}
			ReusableStructureTemplateIdentity template = ReusableStructureTemplateIdentity.from(start);
			return resources.reusableTemplates().registry().lookup(template)
					.map(reusable -> reusable.entry().translateTo(
							box,
							template.footprint(),
							start.placementTransform().orElseThrow()));
		} catch (RuntimeException exception) {
			return Optional.empty();
		}
	}

	/**
	 * Derives terrain facts for the column one block in front of the entry: EAST +x, WEST −x,
	 * NORTH −z, SOUTH +z. An EAST entry at (10, 5) targets (11, 5).
	 */
	private static TerrainFact terrainFact(
			EntryPoint entry,
			DtcV4TerrainView view,
			CurrentCityGatewaySet gateways) {
		int targetX = entry.x() + switch (entry.orientation()) {
			case EAST -> 1;
			case WEST -> -1;
			case NORTH, SOUTH -> 0;
		};
		int targetZ = entry.z() + switch (entry.orientation()) {
			case EAST, WEST -> 0;
			case NORTH -> -1;
			case SOUTH -> 1;
		};
		DtcV4TerrainView.PlannedSurface origin = view.plannedSurface(entry.x(), entry.z());
		DtcV4TerrainView.PlannedSurface target = view.plannedSurface(targetX, targetZ);
		long bestDistance = Long.MAX_VALUE;
		int bestY = entry.y();
		// Finds the gateway endpoint nearest to the target column by x/z Manhattan distance across
		// all publications. On a tie the first one found is kept, and its y feeds the slope.
		for (VerifiedGatewayPublication publication : gateways.publications()) {
			for (CityGatewayEndpoint endpoint : publication.endpoints()) {
				RoadPosition position = endpoint.node().position();
				long distance = Math.addExact(
						Math.abs((long) position.x() - targetX),
						Math.abs((long) position.z() - targetZ));
				if (distance < bestDistance) {
					bestDistance = distance;
					bestY = position.y();
				}
			}
		}
		// The distance is capped at 131072, which is also used when there are no endpoints at all.
		int connectionDistance = (int) Math.min(131_072L,
				bestDistance == Long.MAX_VALUE ? 131_072L : bestDistance);
		// Flooring the span at 1 avoids division by zero when an endpoint sits exactly on the
		// target column.
		long spanX = Math.max(1L, connectionDistance);
		// Slope is the height gap per block, scaled by 1000 and capped at 1000. An endpoint at y
		// 70, distance 9, over target ground 64 gives 6 × 1000 / 9 = 666.
		int slopePerMille = (int) Math.min(1000L, Math.abs((long) bestY - target.groundY()) * 1000L / spanX);
		boolean safeSurface = origin.kind() == DtcV4TerrainView.SurfaceKind.DRY_PASSABLE
				&& target.kind() == DtcV4TerrainView.SurfaceKind.DRY_PASSABLE;
		// A conflict reported by any publication's ownership guard at the target ground height
		// marks the fact protected.
		boolean protectedConflict = false;
		for (VerifiedGatewayPublication publication : gateways.publications()) {
			protectedConflict |= publication.ownershipGuard().externalWriteForbidden(
					publication.dimension(),
					targetX,
					target.groundY(),
					targetZ);
		}
		long entryDelta = Math.abs((long) entry.y() - origin.groundY());
		long targetDelta = Math.abs((long) entry.y() - target.groundY());
		// Grading counts as large when the entry y is more than 4 blocks from either ground
		// height. Entry y 70 over origin ground 65 gives a delta of 5, which counts.
		boolean largeScaleGrading = entryDelta > 4L || targetDelta > 4L;
		// Safe surface additionally requires no protected conflict and no large-scale grading, not
		// just two dry passable columns.
		return new TerrainFact(
				connectionDistance,
				slopePerMille,
				safeSurface && !protectedConflict && !largeScaleGrading,
				protectedConflict,
				largeScaleGrading);
	}

	/**
	 * Groups boxed starts by key and tracks the x/z extent of their box centres. The `TreeMap`
	 * keeps the keys sorted.
	 */
	private static Map<String, ClusterFacts> clusters(List<CapturedForeignStructureStart> starts) {
		Map<String, MutableCluster> clusters = new TreeMap<>();
		for (CapturedForeignStructureStart start : starts) {
			if (start.observation().boundingBox().isEmpty()) {
				continue;
			}
			String key = start.enumerationStructureId().orElse(
					start.observation().registeredStructureId().orElse("b7_roads:unknown"));
			BlockBox box = start.observation().boundingBox().orElseThrow();
			// Centres round toward negative infinity. minX −5 and maxX −2 give floorDiv(−7, 2) =
			// −4, and −3..4 gives 0. `addExact` throws `ArithmeticException` on int overflow.
			int centerX = Math.floorDiv(Math.addExact(box.minX(), box.maxX()), 2);
			int centerZ = Math.floorDiv(Math.addExact(box.minZ(), box.maxZ()), 2);
			clusters.computeIfAbsent(key, ignored -> new MutableCluster()).add(centerX, centerZ);
		}
		TreeMap<String, ClusterFacts> frozen = new TreeMap<>();
		clusters.forEach((key, value) -> frozen.put(key, value.freeze()));
		return frozen;
	}

	/**
	 * Hashes the state identity under a fixed domain label, so the same gateways, resources, scope
	 * and dimension always produce the same session root.
	 */
	private static String sessionRoot(
			CurrentCityGatewaySet gateways,
			VerifiedStructureResourceSnapshotPair resources,
			ForeignStructureWorldScope worldScope,
			ResourceId dimension) {
		return new CanonicalSha256("dtc-road-network:current-chunk-structure-session:v1")
				.put(gateways.index().canonicalRootSha256())
				.put(gateways.index().generation().canonicalRootSha256())
				.put(resources.reloadRevision())
				.put(resources.rootSha256())
				.put(worldScope.rootSha256())
				.put(dimension.toString())
				.finish();
	}

	public record KnownFootprint(
			String sourceId,
			String registeredStructureId,
			ChunkKey startChunk,
			String instanceIdentityRootSha256,
			String pieceGeometryRootSha256,
			BlockBox box,
			Optional<EntryPoint> entry,
			Optional<RoadNode> targetNode) {
		/**
		 * Order by source id, then registered id, then start chunk, then instance root. `Snapshot`
		 * hashes footprints in this order.
		 */
		static final Comparator<KnownFootprint> CANONICAL_ORDER = Comparator
				.comparing(KnownFootprint::sourceId)
				.thenComparing(KnownFootprint::registeredStructureId)
				.thenComparing(KnownFootprint::startChunk)
				.thenComparing(KnownFootprint::instanceIdentityRootSha256);

		public KnownFootprint {
			Objects.requireNonNull(sourceId, "sourceId");
			// The registered id must parse as a `ResourceId`. Both roots must have SHA-256 form,
			// or construction throws.
			ResourceId.of(Objects.requireNonNull(registeredStructureId, "registeredStructureId"));
			Objects.requireNonNull(startChunk, "startChunk");
			if (!CanonicalSha256.isSha256(instanceIdentityRootSha256)) {
				throw new IllegalArgumentException("INVALID_STRUCTURE_INSTANCE_ROOT");
			}
			if (!CanonicalSha256.isSha256(pieceGeometryRootSha256)) {
				throw new IllegalArgumentException("INVALID_STRUCTURE_PIECE_GEOMETRY_ROOT");
			}
			Objects.requireNonNull(box, "box");
			Objects.requireNonNull(entry, "entry");
			Objects.requireNonNull(targetNode, "targetNode");
		}

		/**
		 * Inclusive on both bounds and ignores height, so edge columns of the box count as inside.
		 */
		public boolean containsHorizontal(int x, int z) {
			return x >= box.minX() && x <= box.maxX()
					&& z >= box.minZ() && z <= box.maxZ();
		}

		/**
		 * True only on the row of `width` columns across the entry, centred on it. For an even
		 * width the extra column falls on the negative side: width 4 at z 10 facing EAST spans z
		 * 8..11 at the entry's x.
		 */
		public boolean authoredEntryColumn(int x, int z) {
			if (entry.isEmpty()) {
				return false;
			}
			EntryPoint value = entry.orElseThrow();
			int start = -(value.width() / 2);
			int end = start + value.width() - 1;
			return switch (value.orientation()) {
				case EAST, WEST -> x == value.x() && z >= value.z() + start && z <= value.z() + end;
				case NORTH, SOUTH -> z == value.z() && x >= value.x() + start && x <= value.x() + end;
			};
		}

		/**
		 * Like the entry row, but extended without limit from the entry outward in the facing
		 * direction. An EAST entry at x 10 covers every x ≥ 10 within its width band.
		 */
		public boolean authoredAccessColumn(int x, int z) {
			if (entry.isEmpty()) {
				return false;
			}
			EntryPoint value = entry.orElseThrow();
			int start = -(value.width() / 2);
			int end = start + value.width() - 1;
			return switch (value.orientation()) {
				case EAST -> x >= value.x() && z >= value.z() + start && z <= value.z() + end;
				case WEST -> x <= value.x() && z >= value.z() + start && z <= value.z() + end;
				case NORTH -> z <= value.z() && x >= value.x() + start && x <= value.x() + end;
				case SOUTH -> z >= value.z() && x >= value.x() + start && x <= value.x() + end;
			};
		}
	}

	/**
	 * An immutable compile result identified by `rootSha256`. The digest covers the ready roots,
	 * the resource revision and root, the world scope, the dimension, the capture set, the catalog
	 * and each footprint in canonical order.
	 */
	public static final class Snapshot {
		private final ServerLevel level;
		private final String readyIndexRootSha256;
		private final String readyGenerationRootSha256;
		private final long resourceReloadRevision;
		private final String resourcePairRootSha256;
		private final ForeignStructureWorldScope worldScope;
		private final ResourceId dimension;
		private final VerifiedNaturalChunkStructureCaptureSet captureSet;
		private final VerifiedResolvedStructureTargetCatalog catalog;
		private final List<KnownFootprint> footprints;
		private final List<RoadNode> targetNodes;
		private final String rootSha256;

		private Snapshot(
				ServerLevel level,
				String readyIndexRootSha256,
				String readyGenerationRootSha256,
				long resourceReloadRevision,
				String resourcePairRootSha256,
				ForeignStructureWorldScope worldScope,
				ResourceId dimension,
				VerifiedNaturalChunkStructureCaptureSet captureSet,
				VerifiedResolvedStructureTargetCatalog catalog,
				List<KnownFootprint> footprints) {
			this.level = level;
			this.readyIndexRootSha256 = readyIndexRootSha256;
			this.readyGenerationRootSha256 = readyGenerationRootSha256;
			this.resourceReloadRevision = resourceReloadRevision;
			this.resourcePairRootSha256 = resourcePairRootSha256;
			this.worldScope = worldScope;
			this.dimension = dimension;
			this.captureSet = captureSet;
			this.catalog = catalog;
			// Footprints are copied into an unmodifiable list. Target nodes are taken from the
			// catalog as it provides them.
			this.footprints = List.copyOf(footprints);
			this.targetNodes = catalog.catalog().targetNodes();
			CanonicalSha256 digest = new CanonicalSha256("dtc-road-network:current-chunk-structure-target-snapshot:v2")
					.put(readyIndexRootSha256)
					.put(readyGenerationRootSha256)
					.put(resourceReloadRevision)
					.put(resourcePairRootSha256)
					.put(worldScope.rootSha256())
					.put(dimension.toString())
					.put(captureSet.semanticRootSha256())
					.put(catalog.rootSha256())
					.put(footprints.size());
			// For entries, only their presence is hashed, not their coordinates. The target node
			// contributes its canonical token, or "<open-target>".
			footprints.forEach(footprint -> digest.put(footprint.sourceId())
					.put(footprint.registeredStructureId())
					.put(footprint.startChunk().x())
					.put(footprint.startChunk().z())
					.put(footprint.instanceIdentityRootSha256())
					.put(footprint.pieceGeometryRootSha256())
					.put(footprint.box().minX()).put(footprint.box().minY()).put(footprint.box().minZ())
					.put(footprint.box().maxX()).put(footprint.box().maxY()).put(footprint.box().maxZ())
					.put(footprint.entry().isPresent())
					.put(footprint.targetNode().map(RoadNode::canonicalToken).orElse("<open-target>")));
			this.rootSha256 = digest.finish();
		}

		/**
		 * Current only for the same level object, with a gateway set that is itself current and
		 * has unchanged index and generation roots. It also performs a fresh resource lookup whose
		 * reload revision and root must equal those stored.
		 */
		public boolean requireCurrent(ServerLevel currentLevel, CurrentCityGatewaySet currentGateways) {
			if (currentLevel != level
					|| currentGateways == null
					|| !currentGateways.requireCurrent(currentLevel)
					|| !readyIndexRootSha256.equals(currentGateways.index().canonicalRootSha256())
					|| !readyGenerationRootSha256.equals(currentGateways.index().generation().canonicalRootSha256())) {
				return false;
			}
			StructureResourceSnapshotPairResult resources = DtcRoadNetwork.structureResourceSnapshots();
			return resources.accepted() && resources.pair()
					.filter(pair -> pair.reloadRevision() == resourceReloadRevision
							&& pair.rootSha256().equals(resourcePairRootSha256))
					.isPresent();
		}

		public VerifiedNaturalChunkStructureCaptureSet captureSet() {
			return captureSet;
		}

		public VerifiedResolvedStructureTargetCatalog catalog() {
			return catalog;
		}

		public List<KnownFootprint> footprints() {
			return footprints;
		}

		public List<RoadNode> targetNodes() {
			return targetNodes;
		}

		public String rootSha256() {
			return rootSha256;
		}

		public long resourceReloadRevision() {
			return resourceReloadRevision;
		}

		public String resourcePairRootSha256() {
			return resourcePairRootSha256;
		}

		/**
		 * Constant false.
		 */
		public boolean chunkLoadingAuthorized() {
			return false;
		}

		/**
		 * Constant false.
		 */
		public boolean materializationAuthorized() {
			return false;
		}
	}

	/**
	 * Per-level accumulator whose identity fields are fixed at construction. Any identity change
	 * is handled by replacing the whole object, which discards its captures, its conflict flag and
	 * its cached snapshot.
	 */
	private static final class MutableState {
		private final ServerLevel level;
		private final CurrentCityGatewaySet cityGateways;
		private final String readyIndexRootSha256;
		private final String readyGenerationRootSha256;
		private final long resourceReloadRevision;
		private final String resourcePairRootSha256;
		private final ForeignStructureWorldScope worldScope;
		private final ResourceId dimension;
		/**
		 * Chunk-keyed and sorted, so `compile` sees captures in a stable order.
		 */
		private final TreeMap<ChunkKey, VerifiedNaturalChunkStructureCapture> captures = new TreeMap<>();
		/**
		 * True after a new capture is stored and until a successful compile.
		 */
		private boolean dirty;
		/**
		 * Set when one chunk reports two different semantic roots. It is never cleared on this
		 * object.
		 */
		private boolean conflicted;
		private Snapshot snapshot;

		private MutableState(
				ServerLevel level,
				CurrentCityGatewaySet cityGateways,
				VerifiedStructureResourceSnapshotPair resources,
				ForeignStructureWorldScope worldScope,
				ResourceId dimension) {
			this.level = level;
			this.cityGateways = cityGateways;
			this.readyIndexRootSha256 = cityGateways.index().canonicalRootSha256();
			this.readyGenerationRootSha256 = cityGateways.index().generation().canonicalRootSha256();
			this.resourceReloadRevision = resources.reloadRevision();
			this.resourcePairRootSha256 = resources.rootSha256();
			this.worldScope = worldScope;
			this.dimension = dimension;
		}

		private boolean matches(
				CurrentCityGatewaySet currentGateways,
				VerifiedStructureResourceSnapshotPair resources,
				ForeignStructureWorldScope currentWorld,
				ResourceId currentDimension) {
			return currentGateways.requireCurrent(level)
					&& readyIndexRootSha256.equals(currentGateways.index().canonicalRootSha256())
					&& readyGenerationRootSha256.equals(currentGateways.index().generation().canonicalRootSha256())
					&& resourceReloadRevision == resources.reloadRevision()
					&& resourcePairRootSha256.equals(resources.rootSha256())
					&& worldScope.equals(currentWorld)
					&& dimension.equals(currentDimension);
		}

		/**
		 * Checks only the gateway set this state holds, plus the resource pair. It omits scope and
		 * dimension, which are unknown before capture, and is used only to decide whether the held
		 * gateway set can be reused.
		 */
		private boolean matchesReady(VerifiedStructureResourceSnapshotPair resources) {
			return cityGateways.requireCurrent(level)
					&& readyIndexRootSha256.equals(cityGateways.index().canonicalRootSha256())
					&& readyGenerationRootSha256.equals(cityGateways.index().generation().canonicalRootSha256())
					&& resourceReloadRevision == resources.reloadRevision()
					&& resourcePairRootSha256.equals(resources.rootSha256());
		}
	}

	/**
	 * Accumulates the member count and the min/max box-centre coordinates for one cluster key.
	 */
	private static final class MutableCluster {
		private int members;
		private int minX = Integer.MAX_VALUE;
		private int minZ = Integer.MAX_VALUE;
		private int maxX = Integer.MIN_VALUE;
		private int maxZ = Integer.MIN_VALUE;

		private void add(int x, int z) {
			members++;
			minX = Math.min(minX, x);
			minZ = Math.min(minZ, z);
			maxX = Math.max(maxX, x);
			maxZ = Math.max(maxZ, z);
		}

		private ClusterFacts freeze() {
			// The radius is the larger side of the centre extent: centres (0, 0) and (10, 4) give
			// max(10, 4) = 10. The result is capped at 4096, and `subtractExact` throws on
			// overflow.
			int radius = members == 1 ? 0 : Math.max(Math.subtractExact(maxX, minX), Math.subtractExact(maxZ, minZ));
			return new ClusterFacts(members, Math.min(4096, radius));
		}
	}

	private record ClusterFacts(int members, int radius) {}

	private record TerrainFact(
			int connectionDistance,
			int slopePerMille,
			boolean safeSurface,
			boolean protectedConflict,
			boolean largeScaleGrading) {
		/**
		 * Worst-case values: the distance cap, full slope, an unsafe surface, a protected conflict
		 * and large-scale grading.
		 */
		private static TerrainFact unknown() {
			return new TerrainFact(131_072, 1000, false, true, true);
		}
	}
}
