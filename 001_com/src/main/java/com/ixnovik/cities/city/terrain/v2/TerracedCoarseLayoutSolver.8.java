/*
 * Checks coarse road corridors and picks a shared network hub for a terraced city layout, both
 * from samples of a surface mesh. observeRoute samples every mesh point under a corridor's
 * geometry and sorts the corridor into a kind with a risk score. commonNetworkHub looks for a
 * ranked core chunk cell that every inside-city road-access anchor can reach. It first tries the
 * best intrinsic hub directly, then falls back to breadth-first propagation of per-anchor bitsets
 * over the core cells. Hub results, including failures, are stored in the OpenRoadChecks cache
 * under an order-independent HorizontalHubKey, and the checks object must belong to the same basis
 * and mesh as the call.
 */
package com.ixnovik.cities.city.terrain.v2;

import com.ixnovik.cities.city.catalog.CityBuildingMetadataAdapter;
import com.ixnovik.cities.city.terrace.model.TerracedCityPlanningBasis;
import com.ixnovik.cities.city.terrace.model.TerracedCityRequirementSet.ChunkCell;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.TreeSet;

public final class TerracedCoarseLayoutSolver {

	/**
	 * Cache key for hub searches; both lists are sorted, so the same pads and anchors given in any
	 * order produce an equal key, while duplicates are kept.
	 */
	private record HorizontalHubKey(CoarseSurfaceSurveyor.Bounds surveyBounds,
			List<BlockRect> occupiedPads, List<HorizontalHubAnchor> internalAnchors) {
		private static HorizontalHubKey of(CoarseSurfaceSurveyor.Bounds surveyBounds,
				List<BlockRect> occupiedPads, List<RoadAccessAnchor> internalAnchors) {
			Objects.requireNonNull(occupiedPads, "common-hub occupied pads");
			Objects.requireNonNull(internalAnchors, "common-hub internal anchors");
			// Each pad is null-checked before sorting, so a null element fails with a named
			// message instead of inside the comparator.
			var pads = occupiedPads.stream()
					.map(pad -> Objects.requireNonNull(pad, "common-hub occupied pad"))
					.sorted().toList();
			// Only block position, facing and lot bounds enter the key, so anchors that differ
			// only in other fields share one cache entry.
			var anchors = internalAnchors
					.stream().map(HorizontalHubAnchor::of).sorted().toList();
			return new HorizontalHubKey(Objects.requireNonNull(surveyBounds, "common-hub survey bounds"),
					pads, anchors);
		}
	}

	/**
	 * Total ordering by block X, then block Z, then facing ordinal, then lot bounds; hub searches
	 * use it to visit anchors in a fixed order.
	 */
	private record HorizontalHubAnchor(int blockX, int blockZ, CityBuildingMetadataAdapter.Direction facing,
			BlockRect lotBounds) implements Comparable<HorizontalHubAnchor> {
		private static HorizontalHubAnchor of(RoadAccessAnchor anchor) {
			Objects.requireNonNull(anchor, "common-hub internal anchor");
			return new HorizontalHubAnchor(
					anchor.blockX(), anchor.blockZ(), anchor.facing(), anchor.lotBounds());
		}

		@Override
		public int compareTo(HorizontalHubAnchor other) {
			int compare = Integer.compare(this.blockX, other.blockX);
			if (compare == 0) {
				compare = Integer.compare(this.blockZ, other.blockZ);
			}
			if (compare == 0) {
				compare = Integer.compare(this.facing.ordinal(), other.facing.ordinal());
			}
			return compare == 0 ? this.lotBounds.compareTo(other.lotBounds) : compare;
		}
	}

	public enum CorridorKind {
		CONTOUR,
		SWITCHBACK,
		TUNNEL_REVIEW_REQUIRED,
		BRIDGE_REVIEW_REQUIRED
	}

	/**
	 * A valid observation needs an ordered Y range and non-negative counts; an invalid one must
	 * carry risk Integer.MAX_VALUE, the largest possible risk.
	 */
	record RouteObservation(CorridorKind kind, int minimumY, int maximumY, int maximumStepBlocks,
			int waterCells, int risk, boolean valid) {
		RouteObservation {
			Objects.requireNonNull(kind, "observed corridor kind");
			// && binds tighter than ||, so this accepts exactly two shapes: a consistent valid
			// record, or an invalid record at maximum risk.
			require(valid && minimumY <= maximumY && maximumStepBlocks >= 0 && waterCells >= 0
					&& risk >= 0 || !valid && risk == Integer.MAX_VALUE,
					"Coarse route observation is invalid");
		}

		private static RouteObservation invalid() {
			return new RouteObservation(
					CorridorKind.TUNNEL_REVIEW_REQUIRED, 0, 0, 0, 0, Integer.MAX_VALUE, false);
		}
	}

	/**
	 * Unchecked exception carrying the rejection reason; selectNetworkHub throws it when no hub
	 * can be found.
	 */
	private static final class RejectedLayout extends RuntimeException {
		private final RejectionReason reason;

		private RejectedLayout(RejectionReason reason) {
			this.reason = reason;
		}

	}

	/**
	 * Samples the mesh at every point covered by the route boxes, tracks the Y range and water
	 * count, and measures the steepest step between neighbouring samples and along the access leg.
	 * It then classifies the corridor; any missing or unusable sample makes the whole observation
	 * invalid.
	 */
	static RouteObservation observeRoute(TerracedCityPlanningBasis basis, SurfaceMesh mesh,
			RoadAccessAnchor anchor, List<ChunkCell> chunkPath, int travelSurfaceWidth) {
		Objects.requireNonNull(basis, "planning basis");
		Objects.requireNonNull(mesh, "surface mesh");
		Objects.requireNonNull(anchor, "road-access anchor");
		require(chunkPath != null && !chunkPath.isEmpty(), "Coarse corridor path is empty");
		require(chunkPath.getFirst().equals(anchor.chunk()),
				"Coarse corridor does not start at its road-access anchor chunk");
		require(travelSurfaceWidth >= 1,
				"Road and both footpaths must have a positive configured width");
		var routeBoxes = routeGeometryBoxes(
				anchor, chunkPath, travelSurfaceWidth, travelSurfaceWidth, false);
		// The TreeMap drops points shared by overlapping boxes and gives a fixed iteration order.
		var observedByPoint = new TreeMap<SurfaceMesh.Point, SurfaceFacts>();
		for (var point : coarseSampleClosure(routeBoxes)) {
			var sample = mesh.exactSample(point.x(), point.z()).orElse(null);
			if (sample == null || !usableCorridorFacts(basis, sample.facts())) {
				return RouteObservation.invalid();
			}
			observedByPoint.put(point, sample.facts());
		}
		// A closure with no points yields no data, so the route is treated as invalid instead of
		// as flat.
		if (observedByPoint.isEmpty()) {
			return RouteObservation.invalid();
		}
		// The Y range is seeded with the level just above the road surface, so it always includes
		// the anchor's level; addExact throws on overflow.
		int roadY = Math.addExact(anchor.roadSurfaceY(), 1);
		int observedMinimumY = roadY;
		int observedMaximumY = roadY;
		int waterCells = 0;
		for (var facts : observedByPoint.values()) {
			int y = facts.firstFreeY().requireKnown();
			observedMinimumY = Math.min(observedMinimumY, y);
			observedMaximumY = Math.max(observedMaximumY, y);
			// Any hydrology other than DRY counts as water, rivers included.
			if (facts.hydrology().requireKnown() != SurfaceFacts.Hydrology.DRY) {
				waterCells = Math.incrementExact(waterCells);
			}
		}
		int maximumStepBlocks = 0;
		// East, south and both diagonals only: opposite directions are left out, so each
		// neighbouring pair is measured once from one end.
		int[][] neighbourOffsets = {{8, 0}, {0, 8}, {8, 8}, {8, -8}};
		for (var entry : observedByPoint.entrySet()) {
			var point = entry.getKey();
			int y = entry.getValue().firstFreeY().requireKnown();
			for (var offset : neighbourOffsets) {
				// Coordinates are added in long arithmetic, and points past the coordinate limit
				// are skipped rather than wrapping around.
				var neighbour = surfacePointOrNull(
						(long) point.x() + offset[0], (long) point.z() + offset[1]);
				if (neighbour == null) {
					continue;
				}
				var neighbourFacts = observedByPoint.get(neighbour);
				if (neighbourFacts != null) {
					int neighbourY = neighbourFacts.firstFreeY().requireKnown();
					maximumStepBlocks = Math.max(maximumStepBlocks, equivalentChunkRise(
							y, neighbourY, point.x(), point.z(), neighbour.x(), neighbour.z()));
				}
			}
		}
		// Access-leg steps are measured from the anchor's road level with a minimum run of 8.
		// Example: a rise of 2 at 2 blocks gives 2·16+7=39, divided by 8 is 4; with run 2 it would
		// be 16.
		for (var point : coarseSampleClosure(
				accessLegBoxes(anchor, chunkPath, travelSurfaceWidth, travelSurfaceWidth, false))) {
			var facts = observedByPoint.get(point);
			// Every access-leg point must also be in the sampled route closure, or the observation
			// is invalid.
			if (facts == null) {
				return RouteObservation.invalid();
			}
			int elevation = facts.firstFreeY().requireKnown();
			maximumStepBlocks = Math.max(maximumStepBlocks, equivalentChunkRise(
					roadY, elevation, anchor.blockX(), anchor.blockZ(), point.x(), point.z(), 8));
		}
		int centreX = chunkCenterCoordinate(chunkPath.getLast().x());
		int centreZ = chunkCenterCoordinate(chunkPath.getLast().z());
		var centre = observedByPoint.get(new SurfaceMesh.Point(centreX, centreZ));
		if (centre == null) {
			return RouteObservation.invalid();
		}
		int centreSurfaceY = centre.firstFreeY().requireKnown();
		// Cut depth is measured from the higher of the road level and the end chunk's centre
		// surface.
		int endpointForegroundY = Math.max(roadY, centreSurfaceY);
		CorridorKind kind;
		// Kinds are chosen in priority order: water gives BRIDGE, an over-deep cut gives TUNNEL, a
		// grade too steep gives SWITCHBACK, and otherwise CONTOUR.
		if (waterCells > 0) {
			kind = CorridorKind.BRIDGE_REVIEW_REQUIRED;
		} else if (observedMaximumY - endpointForegroundY
				> basis.cityPolicy().secondaryRoad().maxOpenCutDepth()) {
			kind = CorridorKind.TUNNEL_REVIEW_REQUIRED;
		} else if ((long) maximumStepBlocks * basis.cityPolicy().secondaryRoad()
				.maxGradeReciprocal() > 16L) {
			kind = CorridorKind.SWITCHBACK;
		} else {
			kind = CorridorKind.CONTOUR;
		}
		// Weighted sum: water·10000 + step·100 + Y spread. Example: no water, step 3 and spread 5
		// give 305. Exact arithmetic throws rather than wrapping.
		int risk = Math.addExact(Math.multiplyExact(waterCells, 10_000),
				Math.addExact(Math.multiplyExact(maximumStepBlocks, 100),
						observedMaximumY - observedMinimumY));
		return new RouteObservation(
				kind, observedMinimumY, observedMaximumY, maximumStepBlocks, waterCells, risk, true);
	}

	/**
	 * All four facts must be known before any requireKnown runs, which the short-circuit order
	 * ensures. The biome must equal the city's biome or be a river corridor, and protection must
	 * be CLEAR.
	 */
	static boolean usableCorridorFacts(TerracedCityPlanningBasis basis, SurfaceFacts facts) {
		return facts.firstFreeY().isKnown() && facts.biomeId().isKnown()
				&& facts.hydrology().isKnown() && facts.protection().isKnown()
				&& (basis.biomeId().equals(facts.biomeId().requireKnown())
						|| riverCorridorBiome(facts))
				&& facts.protection().requireKnown() == SurfaceFacts.Protection.CLEAR;
	}

	/**
	 * A river corridor needs RIVER hydrology together with one of the two listed river biome ids.
	 */
	private static boolean riverCorridorBiome(SurfaceFacts facts) {
		return facts.hydrology().requireKnown() == SurfaceFacts.Hydrology.RIVER
				&& ("minecraft:river".equals(facts.biomeId().requireKnown())
						|| "minecraft:frozen_river".equals(facts.biomeId().requireKnown()));
	}

	/**
	 * Returns null beyond ±30,000,000 on either axis, so the int casts below never truncate.
	 */
	private static SurfaceMesh.Point surfacePointOrNull(long x, long z) {
		if (Math.abs(x) > 30_000_000L || Math.abs(z) > 30_000_000L) {
			return null;
		}
		return new SurfaceMesh.Point((int) x, (int) z);
	}

	private static int equivalentChunkRise(int firstY, int secondY, int firstBlockX,
			int firstBlockZ, int secondBlockX, int secondBlockZ) {
		return equivalentChunkRise(firstY, secondY, firstBlockX, firstBlockZ, secondBlockX,
				secondBlockZ, 1);
	}

	/**
	 * Returns rise per 16 blocks of run, rounded up by adding run−1 before floorDiv. Run is the
	 * larger axis distance, but at least minimumRunBlocks. Example: rise 3 over run 8 gives
	 * (48+7)/8 = 6.
	 */
	private static int equivalentChunkRise(int firstY, int secondY, int firstBlockX,
			int firstBlockZ, int secondBlockX, int secondBlockZ, int minimumRunBlocks) {
		require(minimumRunBlocks >= 1, "Minimum grade-observation run must be positive");
		long rise = Math.abs((long) firstY - (long) secondY);
		long run = Math.max(minimumRunBlocks, Math.max(Math.abs((long) firstBlockX - secondBlockX),
				Math.abs((long) firstBlockZ - secondBlockZ)));
		long scaledRiseCeiling = Math.addExact(Math.multiplyExact(rise, 16L), run - 1L);
		return Math.toIntExact(Math.floorDiv(scaledRiseCeiling, run));
	}

	/**
	 * Only inside-city placements give anchors. With none, commonNetworkHub returns empty and this
	 * throws NO_SAFE_COARSE_HUB.
	 */
	private static ChunkCell selectNetworkHub(TerracedCityPlanningBasis basis,
			CoarseSurfaceSurveyor.Result survey, List<BlockRect> occupiedBounds,
			List<Placement> placements, OpenRoadChecks checks) {
		var internalAnchors = placements.stream().filter(Placement::insideCity)
				.map(placement -> placement.roadAccessAnchor(travelSurfaceWidth(basis)))
				.toList();
		return commonNetworkHub(basis, survey, occupiedBounds, internalAnchors, checks)
				.orElseThrow(() -> new RejectedLayout(RejectionReason.NO_SAFE_COARSE_HUB));
	}

	/**
	 * Checks identity, not equality, against the cache's basis and mesh. An empty anchor list
	 * returns before the cache is read or written.
	 */
	static Optional<ChunkCell> commonNetworkHub(TerracedCityPlanningBasis basis,
			CoarseSurfaceSurveyor.Result survey, List<BlockRect> occupiedBounds,
			List<RoadAccessAnchor> internalAnchors, OpenRoadChecks checks) {
		require(checks.basis == basis && checks.mesh == survey.mesh(),
				"Common-hub cache differs from its solve-local basis or survey mesh");
		var key = HorizontalHubKey.of(survey.plan().surveyBounds(),
				occupiedBounds, internalAnchors);
		if (key.internalAnchors().isEmpty()) {
			return Optional.empty();
		}
		var cached = checks.hubs.get(key);
		// Cached values are Optionals, so failed searches are cached too and are not repeated for
		// the same key.
		if (cached != null) {
			return cached;
		}
		// Sorting by the projected anchor makes the visit order, and so the first failure found,
		// independent of input order.
		var orderedAnchors = internalAnchors.stream()
				.sorted(Comparator.comparing(HorizontalHubAnchor::of))
				.toList();
		// If no intrinsic hub exists given the occupied pads, the failure is recorded and cached
		// without trying other cells.
		var intrinsicHub = highestRankedIntrinsicHub(
				basis, survey, key.occupiedPads(), checks);
		if (intrinsicHub.isEmpty()) {
			checks.work.recordHubFailure("NO_INTRINSIC_NODE", key);
			return checks.rememberHub(key, Optional.empty());
		}
		var intrinsicCell = intrinsicHub.orElseThrow();
		// Fast path: every anchor reaches the best-ranked intrinsic hub directly.
		boolean reachesIntrinsicHub = true;
		for (var anchor : orderedAnchors) {
			checks.work.visit();
			if (!reachesFreeNetworkCell(
					basis, survey, key.occupiedPads(), anchor, intrinsicCell, checks)) {
				reachesIntrinsicHub = false;
				break;
			}
		}
		if (reachesIntrinsicHub) {
			checks.fastHubSelection();
			return checks.rememberHub(key, Optional.of(intrinsicCell));
		}
		// Some anchor cannot reach the top intrinsic cell directly, so the search moves to the
		// component-propagation method.
		return componentIntersectionNetworkHub(basis, survey, key, orderedAnchors, checks);
	}

	/**
	 * Skips the cache lookup and the fast path, and intersects full per-anchor reachable sets; the
	 * result is still stored through rememberHub.
	 */
	static Optional<ChunkCell> commonNetworkHubFullScan(TerracedCityPlanningBasis basis,
			CoarseSurfaceSurveyor.Result survey, List<BlockRect> occupiedBounds,
			List<RoadAccessAnchor> internalAnchors, OpenRoadChecks checks) {
		require(checks.basis == basis && checks.mesh == survey.mesh(),
				"Full common-hub scan differs from its solve-local basis or survey mesh");
		var key = HorizontalHubKey.of(
				survey.plan().surveyBounds(), occupiedBounds, internalAnchors);
		if (key.internalAnchors().isEmpty()) {
			return Optional.empty();
		}
		return fullIntersectionNetworkHub(basis, survey, key,
				internalAnchors.stream().sorted(Comparator.comparing(HorizontalHubAnchor::of)).toList(),
				checks);
	}

	static Optional<ChunkCell> commonNetworkHubComponentScan(
			TerracedCityPlanningBasis basis, CoarseSurfaceSurveyor.Result survey,
			List<BlockRect> occupiedBounds, List<RoadAccessAnchor> internalAnchors,
			OpenRoadChecks checks) {
		require(checks.basis == basis && checks.mesh == survey.mesh(),
				"Component common-hub scan differs from its solve-local basis or survey mesh");
		var key = HorizontalHubKey.of(
				survey.plan().surveyBounds(), occupiedBounds, internalAnchors);
		if (key.internalAnchors().isEmpty()) {
			return Optional.empty();
		}
		return componentIntersectionNetworkHub(basis, survey, key,
				internalAnchors.stream().sorted(Comparator.comparing(HorizontalHubAnchor::of)).toList(),
				checks);
	}

	/**
	 * Keeps only the cells every anchor can reach and stops as soon as that set is empty.
	 * Survivors are sorted by hubRanking and the first one is returned, with no
	 * intrinsicHubCandidate test.
	 */
	private static Optional<ChunkCell> fullIntersectionNetworkHub(
			TerracedCityPlanningBasis basis, CoarseSurfaceSurveyor.Result survey,
			HorizontalHubKey key, List<RoadAccessAnchor> orderedAnchors, OpenRoadChecks checks) {
		TreeSet<ChunkCell> intersection = null;
		for (var anchor : orderedAnchors) {
			checks.work.visit();
			var reachable = reachableFreeNetworkCells(
					basis, survey, key.occupiedPads(), anchor, checks);
			if (intersection == null) {
				intersection = new TreeSet<>(reachable);
			} else {
				intersection.retainAll(reachable);
			}
			if (intersection.isEmpty()) {
				return checks.rememberHub(key, Optional.empty());
			}
		}
		if (intersection == null || intersection.isEmpty()) {
			return checks.rememberHub(key, Optional.empty());
		}
		var orderedCells = new ArrayList<>(intersection);
		orderedCells.sort(hubRanking(basis));
		return checks.rememberHub(key, Optional.of(orderedCells.getFirst()));
	}

	/**
	 * Builds per-cell anchor bitsets over the ranked core cells, checks each anchor's access
	 * strips, links neighbouring cells whose corridor segment is clear, and spreads reachability
	 * breadth-first. The first cell in rank order that covers every anchor and passes
	 * intrinsicHubCandidate becomes the hub.
	 */
	private static Optional<ChunkCell> componentIntersectionNetworkHub(
			TerracedCityPlanningBasis basis, CoarseSurfaceSurveyor.Result survey,
			HorizontalHubKey key, List<RoadAccessAnchor> orderedAnchors,
			OpenRoadChecks checks) {
		// List positions double as bitset and array indices, and their order is the ranking, so
		// the final scan by index returns the best-ranked match.
		var cells = rankedCoreCells(basis);
		var cellIndex = new HashMap<ChunkCell, Integer>();
		for (int index = 0; index < cells.size(); index++) {
			cellIndex.put(cells.get(index), index);
		}
		int anchorCount = orderedAnchors.size();
		// anchorAttachments marks the cell each anchor starts in; intrinsicAttachments marks a
		// start cell whose own single-chunk route is clear, so that anchor counts as covering it.
		var anchorAttachments = new BitSet[cells.size()];
		var intrinsicAttachments = new BitSet[cells.size()];
		for (int index = 0; index < cells.size(); index++) {
			anchorAttachments[index] = new BitSet(anchorCount);
			intrinsicAttachments[index] = new BitSet(anchorCount);
		}
		int travelSurfaceWidth = travelSurfaceWidth(basis);
		var work = checks.work;
		for (int anchorIndex = 0; anchorIndex < anchorCount; anchorIndex++) {
			var anchor = orderedAnchors.get(anchorIndex);
			// An anchor whose start chunk is not a core cell fails the whole search, and that
			// failure is cached.
			var cell = cellIndex.get(anchor.chunk());
			if (cell == null) {
				work.recordHubFailure("START_OUTSIDE_CORE", key);
				return checks.rememberHub(key, Optional.empty());
			}
			anchorAttachments[cell].set(anchorIndex);
			// Each access strip must miss every occupied pad, lie inside the survey bounds and
			// have usable terrain. The first violation rejects the key.
			for (var rectangle : lotAccessStripBoxes(anchor, travelSurfaceWidth, false)) {
				work.visit();
				if (intersectsAny(rectangle, key.occupiedPads(), work)) {
					work.recordHubFailure("ACCESS_INTERSECTS_PAD", key);
					return checks.rememberHub(key, Optional.empty());
				}
				if (!survey.plan().surveyBounds().contains(rectangle.asSurveyBounds())) {
					work.recordHubFailure("ACCESS_OUTSIDE_SURVEY", key);
					return checks.rememberHub(key, Optional.empty());
				}
				if (!checks.hubCorridorFacts(basis, survey.mesh(), rectangle)) {
					work.recordHubFailure("ACCESS_TERRAIN", key);
					return checks.rememberHub(key, Optional.empty());
				}
			}
			if (checks.hubGeometryClear(basis, survey.mesh(), survey.plan().surveyBounds(),
					routeGeometryBoxes(anchor, List.of(anchor.chunk()), travelSurfaceWidth,
							travelSurfaceWidth, false), key.occupiedPads())) {
				intrinsicAttachments[cell].set(anchorIndex);
			}
		}
		// Undirected adjacency between core cells joined by a clear corridor segment.
		List<List<Integer>> adjacency = new ArrayList<>(cells.size());
		int adjacentEdgeCount = 0;
		for (int i = 0; i < cells.size(); i++) {
			adjacency.add(new ArrayList<>(4));
		}
		// Only the +X and +Z neighbours are tested, so each undirected pair is checked once, and a
		// clear edge is added in both directions.
		for (int cell = 0; cell < cells.size(); cell++) {
			var chunk = cells.get(cell);
			for (var delta : new int[][] {{1, 0}, {0, 1}}) {
				var neighbour = new ChunkCell(
						Math.addExact(chunk.x(), delta[0]),
						Math.addExact(chunk.z(), delta[1]));
				var neighbourIndex = cellIndex.get(neighbour);
				if (neighbourIndex == null) {
					continue;
				}
				work.visit();
				if (checks.hubGeometryClear(
						basis, survey.mesh(), survey.plan().surveyBounds(), List.of(
								corridorSegmentBox(chunk, neighbour, travelSurfaceWidth)),
						key.occupiedPads())) {
					adjacentEdgeCount = Math.incrementExact(adjacentEdgeCount);
					adjacency.get(cell).add(neighbourIndex);
					adjacency.get(neighbourIndex).add(cell);
				}
			}
		}
		var reachableAnchors = new BitSet[cells.size()];
		var queued = new boolean[cells.size()];
		var queue = new ArrayDeque<Integer>();
		for (int i = 0; i < cells.size(); i++) {
			reachableAnchors[i] = new BitSet(anchorCount);
		}
		int firstHopEdgeCount = 0;
		// Seeds the search with each anchor's first hop from its start cell into neighbouring core
		// cells, using the anchor-specific step geometry rather than a plain segment box.
		for (int anchorIndex = 0; anchorIndex < anchorCount; anchorIndex++) {
			var anchor = orderedAnchors.get(anchorIndex);
			var start = anchor.chunk();
			for (var delta : neighborOffsets(0)) {
				var neighbour = new ChunkCell(
						Math.addExact(start.x(), delta[0]),
						Math.addExact(start.z(), delta[1]));
				var neighbourIndex = cellIndex.get(neighbour);
				if (neighbourIndex == null) {
					continue;
				}
				work.visit();
				if (checks.hubGeometryClear(basis, survey.mesh(), survey.plan().surveyBounds(),
						routeStepBoxes(anchor, start, start, neighbour,
								travelSurfaceWidth, travelSurfaceWidth, false),
						key.occupiedPads())) {
					firstHopEdgeCount = Math.incrementExact(firstHopEdgeCount);
					reachableAnchors[neighbourIndex].set(anchorIndex);
					if (!queued[neighbourIndex]) {
						queued[neighbourIndex] = true;
						queue.addLast(neighbourIndex);
					}
				}
			}
		}
		// Propagate anchor reachability along the adjacency, never through an anchor's own start cell.
		while (!queue.isEmpty()) {
			int current = queue.removeFirst();
			queued[current] = false;
			for (int neighbour : adjacency.get(current)) {
				// The clone is needed because andNot changes its receiver. Removing the
				// neighbour's own start anchors keeps an anchor from counting as reaching its
				// start cell through the graph.
				var delta = (BitSet) reachableAnchors[current].clone();
				delta.andNot(anchorAttachments[neighbour]);
				delta.andNot(reachableAnchors[neighbour]);
				if (delta.isEmpty()) {
					continue;
				}
				reachableAnchors[neighbour].or(delta);
				if (!queued[neighbour]) {
					queued[neighbour] = true;
					queue.addLast(neighbour);
				}
			}
		}
		int maximumAnchorCoverage = 0;
		int commonReachCellCount = 0;
		// Coverage joins graph reachability with intrinsic attachment. Example: with 3 anchors, a
		// cell reached by anchors 0 and 2 that is also anchor 1's clear start cell has coverage 3.
		for (int cell = 0; cell < cells.size(); cell++) {
			var incidentMask = (BitSet) reachableAnchors[cell].clone();
			incidentMask.or(intrinsicAttachments[cell]);
			int coverage = incidentMask.cardinality();
			maximumAnchorCoverage = Math.max(maximumAnchorCoverage, coverage);
			if (coverage != anchorCount) {
				continue;
			}
			commonReachCellCount = Math.incrementExact(commonReachCellCount);
			var candidate = cells.get(cell);
			// A fully covered cell that fails the intrinsic test is passed over, and the scan
			// continues down the ranking.
			if (intrinsicHubCandidate(basis, survey, key.occupiedPads(), candidate, checks)) {
				return checks.rememberHub(key, Optional.of(candidate));
			}
		}
		// The failure tag holds search counters: the best coverage reached, the fully covered
		// cells, and the edge counts.
		work.recordHubFailure("NO_COMMON_INTRINSIC_NODE[anchors=" + anchorCount
				+ ",max_coverage=" + maximumAnchorCoverage
				+ ",common_cells=" + commonReachCellCount
				+ ",normal_edges=" + adjacentEdgeCount
				+ ",first_edges=" + firstHopEdgeCount + "]", key);
		return checks.rememberHub(key, Optional.empty());
	}

}
