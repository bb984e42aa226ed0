/*
 * Builds the preliminary coarse road network for a terraced city and supplies helpers for public
 * city-exit hints. preliminaryNetwork visits lots in a fixed order, checks each lot's access
 * strips and routes its access anchor to the nearest node of a road-node set that grows as
 * corridors are added. chooseRoute and chooseAdjacentRoadNodeRoute create candidate paths, and
 * assessRoute grades each one through a shared OpenRoadChecks. Every search and assessment in one
 * run shares that checks object and its work state. exteriorComplement flood-fills the envelope
 * outside a mask, and the hint-id helpers hash the mask and corridor topology into stable
 * identifiers.
 */
package com.ixnovik.cities.city.terrain.v2;

import com.ixnovik.cities.city.catalog.CityBuildingMetadataAdapter;
import com.ixnovik.cities.city.terrace.model.TerracedCityPlanningBasis;
import com.ixnovik.cities.city.terrace.model.TerracedCityRequirementSet;
import com.ixnovik.cities.city.terrace.model.TerracedCityRequirementSet.ChunkCell;

import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.NavigableSet;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

/** Coarse layout solver for terraced cities; connects lot access ports to the city road network. */
public final class TerracedCoarseLayoutSolver {

	/**
	 * chooseRoute loops over every constant to collect engineering read widths, so a new kind can
	 * add one more width to search.
	 */
	public enum CorridorKind { CONTOUR, SWITCHBACK, TUNNEL_REVIEW_REQUIRED, BRIDGE_REVIEW_REQUIRED }

	/**
	 * Holds the outcome of grading one candidate path; the path is kept even when valid is false,
	 * so a caller can see what was tried.
	 */
	record Route(List<ChunkCell> path, CorridorKind kind, int minimumY, int maximumY, int maximumStepBlocks,
			int waterCells, int risk, boolean valid) {
		/**
		 * Matches the invalid shape that RouteObservation requires: a zeroed profile and risk
		 * Integer.MAX_VALUE, so no valid route can ever rank below it on risk.
		 */
		private static Route invalid(List<ChunkCell> path) {
			return new Route(path, CorridorKind.TUNNEL_REVIEW_REQUIRED, 0, 0, 0, 0, Integer.MAX_VALUE, false);
		}
	}

	/** Final-profile facts observed while traversing an otherwise valid candidate route. */
	record RouteObservation(CorridorKind kind, int minimumY, int maximumY, int maximumStepBlocks,
			int waterCells, int risk, boolean valid) {
		/**
		 * Accepts only two shapes: a valid observation with minimumY <= maximumY and non-negative
		 * step, water and risk, or an invalid one with risk exactly Integer.MAX_VALUE; for
		 * example, valid with minimumY 70 and maximumY 64 fails require.
		 */
		RouteObservation {
			Objects.requireNonNull(kind, "observed corridor kind");
			require((valid && minimumY <= maximumY && maximumStepBlocks >= 0 && waterCells >= 0
					&& risk >= 0) || (!valid && risk == Integer.MAX_VALUE), "Coarse route observation is invalid");
		}
		/**
		 * Built to pass the invalid branch of the constructor check.
		 */
		private static RouteObservation invalid() {
			return new RouteObservation(CorridorKind.TUNNEL_REVIEW_REQUIRED, 0, 0, 0, 0,
					Integer.MAX_VALUE, false);
		}
	}

	/**
	 * workMask always holds every cell of cityMask, because preliminaryNetwork builds it from a
	 * copy of cityMask and then adds more cells.
	 */
	private record PreliminaryNetwork(NavigableSet<ChunkCell> cityMask, NavigableSet<ChunkCell> workMask,
			List<CorridorHint> corridors) {}

	/**
	 * Unchecked carrier of a RejectionReason; preliminaryNetwork throws it to abandon the whole
	 * layout at the first lot that cannot be reached.
	 */
	private static final class RejectedLayout extends RuntimeException {
		private final RejectionReason reason;
		private RejectedLayout(RejectionReason reason) { this.reason = reason; }
	}

	/**
	 * Treats A-B and B-A as the same edge; && binds tighter than ||, so each side of the || is one
	 * direction of the edge.
	 */
	private static boolean sameUndirectedEdge(ChunkCell firstFrom, ChunkCell firstTo, ChunkCell secondFrom,
			ChunkCell secondTo) {
		return firstFrom.equals(secondFrom) && firstTo.equals(secondTo)
				|| firstFrom.equals(secondTo) && firstTo.equals(secondFrom);
	}

	/**
	 * The rectangles are half-open, so touching rectangles do not overlap: [0,16) with [16,32)
	 * gives minX 16 = maxX 16 and null, while [0,16) with [8,24) gives [8,16).
	 */
	private static BlockRect intersectionOrNull(BlockRect first, BlockRect second) {
		int minX = Math.max(first.minX(), second.minX());
		int minZ = Math.max(first.minZ(), second.minZ());
		int maxX = Math.min(first.maxXExclusive(), second.maxXExclusive());
		int maxZ = Math.min(first.maxZExclusive(), second.maxZExclusive());
		return minX < maxX && minZ < maxZ ? new BlockRect(minX, minZ, maxX, maxZ) : null;
	}

	/** Envelope cells outside the mask that are reachable from the envelope border without crossing the mask. */
	static Set<ChunkCell> exteriorComplement(TerracedCityRequirementSet.PlanningEnvelope envelope,
			Set<ChunkCell> mask) {
		// exterior doubles as the visited set, so each cell is enqueued at most once.
		TreeSet<ChunkCell> exterior = new TreeSet<>();
		ArrayDeque<ChunkCell> queue = new ArrayDeque<>();
		// Seeds the full top and bottom rows, both ends included.
		for (int x = envelope.minimum().x(); x <= envelope.maximum().x(); x++) {
			addExteriorSeed(mask, exterior, queue, new ChunkCell(x, envelope.minimum().z()));
			addExteriorSeed(mask, exterior, queue, new ChunkCell(x, envelope.maximum().z()));
		}
		// Starts one row in and stops one row short, so the corner cells already seeded by the row
		// loop are not visited again here.
		for (int z = Math.addExact(envelope.minimum().z(), 1); z < envelope.maximum().z(); z++) {
			addExteriorSeed(mask, exterior, queue, new ChunkCell(envelope.minimum().x(), z));
			addExteriorSeed(mask, exterior, queue, new ChunkCell(envelope.maximum().x(), z));
		}
		// Breadth-first search in four directions; mask cells are never entered, so a pocket that
		// the mask fully encloses, such as the hole inside a ring, stays out of the result.
		while (!queue.isEmpty()) {
			ChunkCell current = queue.removeFirst();
			for (CityBuildingMetadataAdapter.Direction direction : CityBuildingMetadataAdapter.Direction.values()) {
				ChunkCell neighbor = neighborInsideEnvelope(envelope, current, direction);
				if (neighbor != null && !mask.contains(neighbor) && exterior.add(neighbor)) {
					queue.addLast(neighbor);
				}
			}
		}
		// A read-only view over a TreeSet, so callers iterate cells in ChunkCell order.
		return Collections.unmodifiableSet(exterior);
	}

	private static void addExteriorSeed(Set<ChunkCell> mask, Set<ChunkCell> exterior, ArrayDeque<ChunkCell> queue,
			ChunkCell seed) {
		// add returns false for a cell already present, which keeps a seed from being queued
		// twice.
		if (!mask.contains(seed) && exterior.add(seed)) {
			queue.addLast(seed);
		}
	}

	private static ChunkCell neighborInsideEnvelope(TerracedCityRequirementSet.PlanningEnvelope envelope,
			ChunkCell cell, CityBuildingMetadataAdapter.Direction direction) {
		// Envelope bounds are inclusive; a step that would leave them returns null instead of a
		// cell. For example, NORTH from z equal to the minimum z has no neighbour.
		boolean inside = switch (direction) {
			case NORTH -> cell.z() > envelope.minimum().z();
			case EAST -> cell.x() < envelope.maximum().x();
			case SOUTH -> cell.z() < envelope.maximum().z();
			case WEST -> cell.x() > envelope.minimum().x();
		};
		return inside ? outwardNeighbor(cell, direction) : null;
	}

	private static int coarseSurfaceY(SurfaceMesh mesh, ChunkCell cell) {
		// Samples the mesh at the chunk's centre coordinate; a missing sample or unknown height
		// throws, so no exit hint is ever built from a guessed height.
		SurfaceFacts facts = mesh.exactSample(chunkCenterCoordinate(cell.x()), chunkCenterCoordinate(cell.z()))
				.orElseThrow(() -> new IllegalArgumentException(
						"Public city-exit chunk center is absent from the coarse mesh"))
				.facts();
		require(facts.firstFreeY().isKnown(), "Public city-exit chunk center has no coarse surface height");
		// The surface block sits one below the first free Y.
		return Math.subtractExact(facts.firstFreeY().requireKnown(), 1);
	}

	/**
	 * Every input is hashed under its own label, so a change to any surface Y, width, direction or
	 * endpoint gives a different id.
	 */
	static String publicCityExitHintId(String cityId, Set<ChunkCell> cityMask, List<CorridorHint> corridors,
			ChunkCell lastCityStreetChunk, ChunkCell firstOutsideCityChunk,
			CityBuildingMetadataAdapter.Direction outwardDirection, int lastCityCoarseSurfaceY,
			int firstOutsideCoarseSurfaceY, int vehicleWidthBlocks, int leftFootpathWidthBlocks,
			int rightFootpathWidthBlocks) {
		MessageDigest digest = SourceDescriptor.sha256();
		put(digest, "schema", "dtc-cities:public-city-exit-hint-id:v1");
		put(digest, "city_id", cityId);
		// Copying into a TreeSet fixes the order, so the id does not depend on how the caller's
		// set iterates.
		hashChunks(digest, "city_mask_chunk", List.copyOf(new TreeSet<>(cityMask)));
		// Corridors enter only through their topology root, which ignores list order.
		put(digest, "corridor_topology_root_sha256", publicCityExitCorridorTopologyRoot(corridors));
		put(digest, "last_city_street_chunk_x", lastCityStreetChunk.x());
		put(digest, "last_city_street_chunk_z", lastCityStreetChunk.z());
		put(digest, "first_outside_city_chunk_x", firstOutsideCityChunk.x());
		put(digest, "first_outside_city_chunk_z", firstOutsideCityChunk.z());
		put(digest, "outward_direction", outwardDirection.name());
		put(digest, "last_city_coarse_surface_y", lastCityCoarseSurfaceY);
		put(digest, "first_outside_coarse_surface_y", firstOutsideCoarseSurfaceY);
		put(digest, "vehicle_width_blocks", vehicleWidthBlocks);
		put(digest, "left_footpath_width_blocks", leftFootpathWidthBlocks);
		put(digest, "right_footpath_width_blocks", rightFootpathWidthBlocks);
		return "b7_cities:public_city_exit_hint/" + finish(digest);
	}

	/** Order-independent digest over every corridor's id, owner, path and edges. */
	static String publicCityExitCorridorTopologyRoot(List<CorridorHint> corridors) {
		// Rejects a null list here and a null element at the loop below, before any hashing
		// starts.
		List<CorridorHint> copied = List.copyOf(Objects.requireNonNull(corridors, "public city-exit corridor topology"));
		ArrayList<String> entryRoots = new ArrayList<>(copied.size());
		for (CorridorHint entry : copied) {
			CorridorHint corridor = Objects.requireNonNull(entry, "public city-exit corridor");
			MessageDigest digest = SourceDescriptor.sha256();
			put(digest, "schema", "dtc-cities:public-city-exit-corridor-topology-entry:v1");
			put(digest, "corridor_id", corridor.id());
			put(digest, "corridor_owner_id", corridor.ownerId());
			hashChunks(digest, "corridor_path_chunk", corridor.path());
			// Clamped so that a single-cell or empty path records zero edges; a three-cell path
			// records 2, matching the loop over i = 1 and 2.
			put(digest, "corridor_edge_count", Math.max(0, corridor.path().size() - 1));
			for (int i = 1; i < corridor.path().size(); i++) {
				ChunkCell from = corridor.path().get(i - 1);
				ChunkCell to = corridor.path().get(i);
				put(digest, "corridor_edge_from_x", from.x());
				put(digest, "corridor_edge_from_z", from.z());
				put(digest, "corridor_edge_to_x", to.x());
				put(digest, "corridor_edge_to_z", to.z());
			}
			entryRoots.add(finish(digest));
		}
		// Sorting the per-corridor roots makes the final digest independent of list order;
		// duplicate corridors are kept and counted twice.
		entryRoots.sort(Comparator.naturalOrder());
		MessageDigest digest = SourceDescriptor.sha256();
		put(digest, "schema", "dtc-cities:public-city-exit-corridor-topology:v1");
		put(digest, "corridor_count", entryRoots.size());
		for (String entryRoot : entryRoots) {
			put(digest, "corridor_entry_root_sha256", entryRoot);
		}
		return finish(digest);
	}

	private static long publicCityExitRise(PublicCityExitHint hint) {
		// Widening to long before subtracting keeps extreme int heights from overflowing; surfaces
		// at 70 and 64 give 6.
		return Math.abs((long) hint.lastCityCoarseSurfaceY() - hint.firstOutsideCoarseSurfaceY());
	}

	/**
	 * Uses offsets from the hint's last city street chunk minus the cell: with EAST, last (10,0)
	 * and cell (12,0), dx is -2 and the result is -2; with WEST the same cells give 2.
	 */
	private static long outwardProjection(PublicCityExitHint hint, ChunkCell cell) {
		long dx = (long) hint.lastCityStreetChunk().x() - cell.x();
		long dz = (long) hint.lastCityStreetChunk().z() - cell.z();
		return switch (hint.outwardDirection()) {
			case NORTH -> -dz;
			case EAST -> dx;
			case SOUTH -> dz;
			case WEST -> -dx;
		};
	}

	/**
	 * Measured from the hint's last city street chunk; an offset of (3,4) gives 25, and exact
	 * arithmetic throws rather than wrapping.
	 */
	private static long squaredDistanceFromCenter(PublicCityExitHint hint, ChunkCell cell) {
		long dx = (long) hint.lastCityStreetChunk().x() - cell.x();
		long dz = (long) hint.lastCityStreetChunk().z() - cell.z();
		return Math.addExact(Math.multiplyExact(dx, dx), Math.multiplyExact(dz, dz));
	}

	/** Routes every placement's access port to the growing road network, inside-city lots first. */
	private static PreliminaryNetwork preliminaryNetwork(TerracedCityPlanningBasis basis,
			CoarseSurfaceSurveyor.Result result, List<Placement> placements, OpenRoadChecks checks) {
		// Called on the shared work object once, before any routing in this run.
		checks.work.buildPreliminaryNetwork();
		TreeSet<ChunkCell> insideChunks = new TreeSet<>();
		Set<ChunkCell> outsideChunks = new TreeSet<>();
		// Chunks of outside lots never enter the city mask; they reach only the work mask.
		for (Placement placement : placements) {
			(placement.insideCity() ? insideChunks : outsideChunks).addAll(chunks(placement.bounds()));
		}
		TreeSet<ChunkCell> cityMask = new TreeSet<>(insideChunks);
		// The search centre chunk is always in the city mask, even when no inside lot covers it.
		cityMask.add(basis.searchCenterChunk());
		// Every lot's bounds act as an obstacle, including the lot being routed; the sort gives a
		// deterministic order.
		List<BlockRect> padBounds = placements.stream().map(Placement::bounds).sorted().toList();
		ChunkCell hub = selectNetworkHub(basis, result, padBounds, placements, checks);
		// The hub is both in the city mask and the first road node, so the first corridor routes
		// to it.
		cityMask.add(hub);
		TreeSet<ChunkCell> roadNodes = new TreeSet<>();
		roadNodes.add(hub);
		ArrayList<CorridorHint> corridors = new ArrayList<>();
		// The reversed Boolean comparator puts inside-city lots first, then orders by task id.
		// Order matters because later lots may join corridors laid by earlier ones.
		for (Placement placement : placements.stream()
				.sorted(Comparator.comparing(Placement::insideCity).reversed()
						.thenComparing(candidate -> candidate.task().id())).toList()) {
			RoadAccessAnchor anchor = placement.roadAccessAnchor(travelSurfaceWidth(basis));
			ChunkCell start = anchor.chunk();
			for (BlockRect strip : lotAccessStripBoxes(anchor, travelSurfaceWidth(basis), false)) {
				// Each access strip must miss every pad, lie inside the survey bounds and have
				// clear corridor facts; one failing strip rejects the whole layout.
				if (!(!intersectsAny(strip, padBounds)
						&& result.plan().surveyBounds().contains(strip.asSurveyBounds())
						&& corridorFactsClear(basis, result.mesh(), strip))) {
					throw new RejectedLayout(RejectionReason.NO_SAFE_PAD_ACCESS_CORRIDOR);
				}
			}
			// Inside-city routes are held to the envelope's core bounds, while outside lots may
			// use the full survey area.
			CoarseSurfaceSurveyor.Bounds routeBounds = placement.insideCity() ? coreBounds(basis.searchEnvelope())
					: result.plan().surveyBounds();
			ChunkCell goal = nearest(start, roadNodes);
			Route route;
			// When the lot's own chunk is already a road node and the port sits at the chunk
			// centre, a one-step route to a neighbour is used, and its end becomes the goal.
			if (goal.equals(start) && roadAccessAtChunkCenter(anchor, start)) {
				route = chooseAdjacentRoadNodeRoute(basis, result.mesh(), result.plan().surveyBounds(), routeBounds,
						start, anchor, padBounds, placement.bounds(), roadNodes, checks);
				goal = route.path().getLast();
			} else {
				route = chooseRoute(basis, result.mesh(), result.plan().surveyBounds(), routeBounds, start, goal,
						anchor, placement.task().id(), padBounds, placement.bounds(), checks);
			}
			// Any lot without a valid route rejects the whole layout; no partial network is
			// returned.
			if (!route.valid()) {
				throw new RejectedLayout(RejectionReason.NO_SAFE_PAD_ACCESS_CORRIDOR);
			}
			List<ChunkCell> path = route.path();
			if (placement.insideCity()) {
				// Only inside-city routes grow the city mask, and only with cells inside the
				// search envelope.
				for (ChunkCell cell : path) {
					if (basis.searchEnvelope().contains(cell)) {
						cityMask.add(cell);
					}
				}
			}
			corridors.add(new CorridorHint("b7_cities:corridor_hint/" + resourceSuffix(placement.task().id()),
					placement.task().id(), start, goal, anchor, route.kind(), path, route.minimumY(),
					route.maximumY(), route.maximumStepBlocks(), route.waterCells(), route.risk(),
					travelSurfaceWidth(basis), engineeringReadWidth(basis, route.kind())));
			// A path cell becomes a joinable node only if a travel-width box centred on it misses
			// every pad and checks.node accepts it, so cells beside pads carry traffic but take no
			// branches.
			for (ChunkCell cell : path) {
				if (!intersectsAny(centeredCorridorBox(cell, travelSurfaceWidth(basis)), padBounds)
						&& checks.node(cell)) {
					roadNodes.add(cell);
				}
			}
		}
		TreeSet<ChunkCell> workMask = new TreeSet<>(cityMask);
		workMask.addAll(outsideChunks);
		// Work mask = city mask plus outside lot chunks plus every corridor cell.
		corridors.forEach(corridor -> workMask.addAll(corridor.path()));
		return new PreliminaryNetwork(Collections.unmodifiableNavigableSet(cityMask),
				Collections.unmodifiableNavigableSet(workMask), List.copyOf(corridors));
	}

	/** Tries every distinct width and route variant and keeps the best valid, lowest-risk, shortest route. */
	private static Route chooseRoute(TerracedCityPlanningBasis basis, SurfaceMesh mesh,
			CoarseSurfaceSurveyor.Bounds surveyBounds, CoarseSurfaceSurveyor.Bounds routeBounds, ChunkCell start,
			ChunkCell goal, RoadAccessAnchor anchor, String ownerId, List<BlockRect> padBounds, BlockRect ownerPad,
			OpenRoadChecks checks) {
		// Both preconditions tie the anchor to this route's start and owner pad; a mismatch throws
		// instead of routing.
		require(anchor.chunk().equals(start), "Road-access anchor differs from the route start chunk");
		require(anchor.lotBounds().equals(ownerPad), "Road-access anchor differs from the route owner pad");
		// The TreeSet removes repeated widths; if the travel width and every read width are equal,
		// only four searches run.
		TreeSet<Integer> widths = new TreeSet<>();
		widths.add(travelSurfaceWidth(basis));
		for (CorridorKind kind : CorridorKind.values()) {
			widths.add(engineeringReadWidth(basis, kind));
		}
		ArrayList<Route> candidates = new ArrayList<>();
		Set<List<ChunkCell>> seenPaths = new HashSet<>();
		for (int width : widths) {
			for (int variant = 0; variant < 4; variant++) {
				List<ChunkCell> path = boundedRoute(basis, mesh, surveyBounds, routeBounds, start, goal, anchor,
						width, variant, padBounds, checks);
				// An empty path means no route was found; seenPaths compares paths element by
				// element, so the same path from another width or variant is graded only once.
				if (!path.isEmpty() && seenPaths.add(path)) {
					candidates.add(assessRoute(basis, mesh, surveyBounds, anchor, path, padBounds, ownerPad, checks));
				}
			}
		}
		if (candidates.isEmpty()) {
			// With no path at all, the invalid result holds just the start cell, and the caller
			// rejects the layout.
			return Route.invalid(List.of(start));
		}
		// Valid routes come first, then lower risk, then fewer cells, then a tie value seeded from
		// the basis; two valid risk-3 routes of 5 and 7 cells pick the 5-cell one.
		Comparator<Route> comparator = Comparator.comparing(Route::valid).reversed().thenComparingInt(Route::risk)
				.thenComparingInt(route -> route.path().size())
				.thenComparingLong(route -> tie(basis.selectionSeed(), ownerId, route.path().hashCode(),
						route.kind().ordinal(), "route"));
		return candidates.stream().min(comparator).orElseThrow();
	}

	/**
	 * Builds its own OpenRoadChecks over a new MutableWork from the policy limits, so this entry
	 * point shares no work state with a preliminaryNetwork run.
	 */
	static Route chooseAdjacentRoadNodeRoute(TerracedCityPlanningBasis basis, SurfaceMesh mesh,
			CoarseSurfaceSurveyor.Bounds surveyBounds, CoarseSurfaceSurveyor.Bounds routeBounds, ChunkCell start,
			RoadAccessAnchor anchor, List<BlockRect> padBounds, BlockRect ownerPad, Set<ChunkCell> roadNodes) {
		return chooseAdjacentRoadNodeRoute(basis, mesh, surveyBounds, routeBounds, start, anchor, padBounds,
				ownerPad, roadNodes,
				new OpenRoadChecks(basis, mesh, new MutableWork(basis.terrainOptimizationPolicy().limits())));
	}

	/** One-step route from a chunk-centred port, preferring existing road nodes and the facing neighbour. */
	private static Route chooseAdjacentRoadNodeRoute(TerracedCityPlanningBasis basis, SurfaceMesh mesh,
			CoarseSurfaceSurveyor.Bounds surveyBounds, CoarseSurfaceSurveyor.Bounds routeBounds, ChunkCell start,
			RoadAccessAnchor anchor, List<BlockRect> padBounds, BlockRect ownerPad, Set<ChunkCell> roadNodes,
			OpenRoadChecks checks) {
		require(roadAccessAtChunkCenter(anchor, start),
				"Adjacent road-node selection requires a chunk-centred outer port");
		// The facing neighbour is inserted first; if the offsets produce it again, the set keeps
		// one copy.
		LinkedHashSet<ChunkCell> neighbors = new LinkedHashSet<>();
		neighbors.add(outwardNeighbor(start, anchor.facing()));
		for (int[] offset : neighborOffsets(0)) {
			neighbors.add(new ChunkCell(Math.addExact(start.x(), offset[0]), Math.addExact(start.z(), offset[1])));
		}
		// Negated keys sort false first: existing road nodes come first, then the facing
		// neighbour, then natural order. The first valid two-cell route wins.
		for (ChunkCell neighbor : neighbors.stream()
				.sorted(Comparator.comparing((ChunkCell candidate) -> !roadNodes.contains(candidate))
						.thenComparing(candidate -> !candidate.equals(outwardNeighbor(start, anchor.facing())))
						.thenComparing(Comparator.naturalOrder())).toList()) {
			// Neighbours whose centre falls outside the route bounds are skipped without being
			// graded.
			if (!chunkCenterInside(neighbor, routeBounds)) {
				continue;
			}
			Route route = assessRoute(basis, mesh, surveyBounds, anchor, List.of(start, neighbor), padBounds,
					ownerPad, checks);
			if (route.valid()) {
				return route;
			}
		}
		return Route.invalid(List.of(start));
	}

	private static ChunkCell outwardNeighbor(ChunkCell cell, CityBuildingMetadataAdapter.Direction direction) {
		return switch (direction) {
			// NORTH lowers z and SOUTH raises it; exact arithmetic throws at the int limits
			// instead of wrapping.
			case NORTH -> new ChunkCell(cell.x(), Math.subtractExact(cell.z(), 1));
			case EAST -> new ChunkCell(Math.addExact(cell.x(), 1), cell.z());
			case SOUTH -> new ChunkCell(cell.x(), Math.addExact(cell.z(), 1));
			case WEST -> new ChunkCell(Math.subtractExact(cell.x(), 1), cell.z());
		};
	}

	private static Route assessRoute(TerracedCityPlanningBasis basis, SurfaceMesh mesh,
			CoarseSurfaceSurveyor.Bounds surveyBounds, RoadAccessAnchor anchor, List<ChunkCell> path,
			List<BlockRect> padBounds, BlockRect ownerPad, OpenRoadChecks checks) {
		// Path shape is checked first, then the profile; geometry comes last because its read
		// width depends on the corridor kind that the observation reports.
		if (!checks.turnsAndEnd(path)) {
			return Route.invalid(path);
		}
		RouteObservation observation = checks.routeObservation(basis, mesh, anchor, path, travelSurfaceWidth(basis));
		if (!observation.valid()) {
			return Route.invalid(path);
		}
		CorridorKind kind = observation.kind();
		if (!routeGeometryValid(basis, mesh, surveyBounds, anchor, path, travelSurfaceWidth(basis),
				engineeringReadWidth(basis, kind), padBounds, ownerPad)) {
			return Route.invalid(path);
		}
		return new Route(path, kind, observation.minimumY(), observation.maximumY(), observation.maximumStepBlocks(),
				observation.waterCells(), observation.risk(), true);
	}
}
