/*
 * Validates a complete capital plan when the record is built and then answers land-use queries on
 * it. The canonical constructor checks the plan in stages: identity and height bounds, the shape
 * and its chunk sets, the streets and footpaths, the buildings and their district mix, how the
 * land uses share chunks, the binding of the primary trader down to block level, and finally the
 * road exit. Chunk coordinates are local to the centre chunk, and
 * `absoluteChunkX`/`absoluteChunkZ` turn them into world chunks. The shorter constructors and
 * `withBorderContract` all pass through the canonical constructor, so every instance has met the
 * same rules.
 */
package com.ixnovik.cities.city.model;

import com.ixnovik.cities.biome.DtcBiomeRole;
import com.ixnovik.cities.capital.model.CapitalAnchor;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * One canonical role-named capital plan: its street, footpath and open-space
 * chunks, its catalog buildings and its single primary trader.
 */
public record CapitalCity(
		String id,
		DtcBiomeRole biomeRole,
		int centerChunkX,
		int centerChunkZ,
		int surfaceY,
		int cityGroundY,
		CityShape shape,
		Set<CityChunk> streets,
		Set<CityChunk> footpaths,
		Set<CityChunk> parking,
		Set<CityChunk> plazas,
		Set<CityChunk> parks,
		List<CityBuildingPlacement> buildings,
		PrimaryTraderSite primaryTrader,
		Optional<RoadExit> roadExit,
		Optional<FlatCapitalBorderContract> borderContract) {
	/**
	 * The capital's road exit: a street chunk and the direction that leads out
	 * of the capital's shape.
	 */
	public record RoadExit(CityChunk streetChunk, PrimaryTraderSite.Direction outwardDirection) {
		/**
		 * The left sidewalk, road and right sidewalk widths add up to 3 + 7 + 3 = 13 blocks, which
		 * fits inside one 16-block chunk.
		 */
		public static final int LEFT_SIDEWALK_WIDTH_BLOCKS = 3;
		public static final int ROAD_WIDTH_BLOCKS = 7;
		public static final int RIGHT_SIDEWALK_WIDTH_BLOCKS = 3;

		public RoadExit {
			Objects.requireNonNull(streetChunk, "road-exit street chunk");
			Objects.requireNonNull(outwardDirection, "road-exit outward direction");
		}

		/**
		 * Steps one chunk from the street chunk along the direction's offset; for example, street
		 * (2, 0) with an offset of (1, 0) gives (3, 0). `addExact` throws on int overflow rather
		 * than wrapping.
		 */
		public CityChunk outwardChunk() {
			return new CityChunk(
					Math.addExact(streetChunk.x(), outwardDirection.chunkOffsetX()),
					Math.addExact(streetChunk.z(), outwardDirection.chunkOffsetZ()));
		}
	}

	public CapitalCity {
		DtcBiomeRole role = Objects.requireNonNull(biomeRole, "capital biome role");
		// The ID string must equal the anchor ID derived from the role, so a role can only ever
		// produce one capital ID.
		if (!CapitalAnchor.idFor(role).toString().equals(id)) {
			throw new IllegalArgumentException("Capital city ID differs from its stable anchor ID: " + id);
		}
		if (surfaceY < -64 || surfaceY > 319) {
			throw new IllegalArgumentException("Capital surface Y is outside Overworld bounds");
		}
		// The ground Y range is one block narrower at each end than the surface range (-64..319).
		if (cityGroundY < -63 || cityGroundY > 318) {
			throw new IllegalArgumentException("Capital city ground Y is outside Overworld bounds");
		}
		shape = Objects.requireNonNull(shape, "capital shape");
		if (shape.sizeClass() != CitySizeClass.CAPITAL) {
			throw new IllegalArgumentException("A capital must use the CAPITAL size class");
		}
		// Each set is replaced by an immutable copy that is non-empty and inside the shape. All
		// later checks read these copies, so they must run first.
		streets = immutableSubset(streets, shape, "streets");
		footpaths = immutableSubset(footpaths, shape, "footpaths");
		parking = immutableSubset(parking, shape, "parking");
		plazas = immutableSubset(plazas, shape, "plazas");
		parks = immutableSubset(parks, shape, "parks");
		// Local (0, 0) is the centre chunk itself, because the absolute coordinate is centre plus
		// local.
		if (!streets.contains(new CityChunk(0, 0))) {
			throw new IllegalArgumentException("Capital street graph must cross its center");
		}
		// `requireConnected` needs a non-empty set, which `immutableSubset` has already
		// guaranteed.
		requireConnected(streets, "capital street graph");
		requireConnected(footpaths, "capital footpath graph");
		// At least one footpath chunk must share an edge with a street chunk; touching only at a
		// corner does not count.
		if (!setsTouch(footpaths, streets)) {
			throw new IllegalArgumentException("Capital footpath graph must connect to the street graph");
		}

		buildings = List.copyOf(Objects.requireNonNull(buildings, "capital buildings"));
		if (buildings.size() < 5) {
			throw new IllegalArgumentException("A capital requires several real catalog buildings");
		}
		Map<CityChunk, CityBuildingPlacement> buildingChunks = new HashMap<>();
		Set<String> placementIds = new HashSet<>();
		Set<String> districtCategories = new HashSet<>();
		int traderBuildings = 0;
		for (CityBuildingPlacement placement : buildings) {
			Objects.requireNonNull(placement, "capital building");
			if (!placementIds.add(placement.placementId())) {
				throw new IllegalArgumentException("Duplicate capital placement ID");
			}
			districtCategories.add(placement.category());
			// Counts the placements in the TRADER category, so that exactly one can be required
			// after the loop.
			traderBuildings = Math.addExact(traderBuildings, "TRADER".equals(placement.category()) ? 1 : 0);
			boolean foundationHasStreetAccess = false;
			for (CityChunk chunk : placement.footprint()) {
				// `put` returns the earlier owner of a chunk, so a non-null result means two
				// footprints share that chunk. A footprint may not lie on a street or outside the
				// shape.
				if (!shape.chunks().contains(chunk) || streets.contains(chunk)
						|| buildingChunks.put(chunk, placement) != null) {
					throw new IllegalArgumentException(
							"Capital building footprint is outside, on a street, or overlapping");
				}
				// One footprint chunk that shares an edge with a street is enough for the whole
				// building.
				foundationHasStreetAccess |= adjacentTo(streets, chunk);
			}
			if (!foundationHasStreetAccess) {
				throw new IllegalArgumentException("Every capital building must have local street access");
			}
		}
		if (traderBuildings != 1) {
			throw new IllegalArgumentException("A capital must contain exactly one primary-trader building");
		}
		requireDistrictMix(districtCategories);

		// Streets and building chunks are already disjoint, so they seed the set. Each later
		// `addDisjoint` call rejects a chunk that any earlier use already holds, which makes all
		// six uses pairwise disjoint.
		Set<CityChunk> occupied = new HashSet<>(streets);
		occupied.addAll(buildingChunks.keySet());
		addDisjoint(occupied, footpaths, "footpaths");
		addDisjoint(occupied, parking, "parking");
		addDisjoint(occupied, plazas, "plazas");
		addDisjoint(occupied, parks, "parks");
		// Streets plus footpaths form the public network, and each parking, plaza and park cell
		// must share an edge with it.
		Set<CityChunk> publicAccess = new HashSet<>(streets);
		publicAccess.addAll(footpaths);
		requirePublicAccess(parking, publicAccess, "parking");
		requirePublicAccess(plazas, publicAccess, "plazas");
		requirePublicAccess(parks, publicAccess, "parks");

		primaryTrader = Objects.requireNonNull(primaryTrader, "primary trader");
		// Binds the trader to this capital's ID, role and role-derived trader ID, places it inside
		// the capital with a border distance of 0, and requires its road-access chunk to be a
		// street.
		if (!primaryTrader.capitalId().equals(id) || primaryTrader.biomeRole() != role
				|| !PrimaryTraderSite.idFor(role).equals(primaryTrader.id())
				|| !primaryTrader.insideCapital() || primaryTrader.distanceFromBorderBlocks() != 0
				|| !streets.contains(primaryTrader.roadAccessChunk())) {
			throw new IllegalArgumentException("Primary trader is not bound inside this capital");
		}
		String traderPlacementId = primaryTrader.placementId();
		// Placement IDs were checked as unique above, so the first match is the only one.
		CityBuildingPlacement traderBuilding = buildings.stream()
				.filter(placement -> placement.placementId().equals(traderPlacementId))
				.findFirst()
				.orElseThrow(() -> new IllegalArgumentException("Primary trader references no capital building"));
		if (!traderBuilding.buildingId().equals(primaryTrader.buildingId())
				|| !"TRADER".equals(traderBuilding.category())) {
			throw new IllegalArgumentException("Primary trader references a non-trader building");
		}
		CityChunk trader = primaryTrader.roadAccessChunk();
		// The trader's street chunk must share an edge with at least one chunk of the building's
		// footprint.
		if (traderBuilding.footprint().stream().noneMatch(chunk -> adjacent(chunk, trader))) {
			throw new IllegalArgumentException("Primary trader street does not reach the building footprint");
		}
		// Repeats the trader check at block level in world chunk coordinates.
		requireTraderRoadContinuity(centerChunkX, centerChunkZ, traderBuilding, trader,
				primaryTrader.roadConnection());
		roadExit = Objects.requireNonNull(roadExit, "capital road exit");
		// An exit must sit on a persisted street and point to a chunk outside the shape, which
		// places it on the boundary.
		if (roadExit.isPresent()) {
			RoadExit exit = roadExit.orElseThrow();
			if (!streets.contains(exit.streetChunk())) {
				throw new IllegalArgumentException("Capital road exit is not a persisted street");
			}
			if (shape.chunks().contains(exit.outwardChunk())) {
				throw new IllegalArgumentException("Capital road exit does not cross its shape boundary");
			}
		}
		// Only non-null is checked here; matching the contract against the city happens in
		// `withBorderContract` and in the layout.
		borderContract = Objects.requireNonNull(borderContract, "flat-capital border contract");
	}

	public CapitalCity(
			String id,
			DtcBiomeRole biomeRole,
			int centerChunkX,
			int centerChunkZ,
			int surfaceY,
			int cityGroundY,
			CityShape shape,
			Set<CityChunk> streets,
			Set<CityChunk> footpaths,
			Set<CityChunk> parking,
			Set<CityChunk> plazas,
			Set<CityChunk> parks,
			List<CityBuildingPlacement> buildings,
			PrimaryTraderSite primaryTrader,
			Optional<RoadExit> roadExit) {
		// Builds a capital with no border contract.
		this(id, biomeRole, centerChunkX, centerChunkZ, surfaceY, cityGroundY, shape, streets, footpaths,
				parking, plazas, parks, buildings, primaryTrader, roadExit, Optional.empty());
	}

	/** Places the city ground at Y 71. */
	public CapitalCity(
			String id,
			DtcBiomeRole biomeRole,
			int centerChunkX,
			int centerChunkZ,
			int surfaceY,
			CityShape shape,
			Set<CityChunk> streets,
			Set<CityChunk> footpaths,
			Set<CityChunk> parking,
			Set<CityChunk> plazas,
			Set<CityChunk> parks,
			List<CityBuildingPlacement> buildings,
			PrimaryTraderSite primaryTrader,
			Optional<RoadExit> roadExit) {
		this(id, biomeRole, centerChunkX, centerChunkZ, surfaceY, 71, shape, streets, footpaths,
				parking, plazas, parks, buildings, primaryTrader, roadExit, Optional.empty());
	}

	/** Places the city ground at Y 71, without a road exit. */
	public CapitalCity(
			String id,
			DtcBiomeRole biomeRole,
			int centerChunkX,
			int centerChunkZ,
			int surfaceY,
			CityShape shape,
			Set<CityChunk> streets,
			Set<CityChunk> footpaths,
			Set<CityChunk> parking,
			Set<CityChunk> plazas,
			Set<CityChunk> parks,
			List<CityBuildingPlacement> buildings,
			PrimaryTraderSite primaryTrader) {
		this(id, biomeRole, centerChunkX, centerChunkZ, surfaceY, 71, shape, streets, footpaths,
				parking, plazas, parks, buildings, primaryTrader, Optional.empty(), Optional.empty());
	}

	/**
	 * For example, centre chunk X 100 and local X 2 give world chunk X 102. `addExact` throws on
	 * overflow.
	 */
	public int absoluteChunkX(CityChunk localChunk) {
		return Math.addExact(centerChunkX, Objects.requireNonNull(localChunk, "local chunk").x());
	}

	public int absoluteChunkZ(CityChunk localChunk) {
		return Math.addExact(centerChunkZ, Objects.requireNonNull(localChunk, "local chunk").z());
	}

	/**
	 * The constructor made all land uses disjoint, so the order of the tests does not change the
	 * answer. A chunk inside the shape that belongs to no set is EMPTY. The building test scans
	 * every placement.
	 */
	public CityLandUse landUse(CityChunk chunk) {
		Objects.requireNonNull(chunk, "local chunk");
		if (!shape.chunks().contains(chunk)) {
			throw new IllegalArgumentException("Chunk lies outside capital boundary");
		}
		if (streets.contains(chunk)) {
			return CityLandUse.STREET;
		}
		if (buildings.stream().anyMatch(placement -> placement.contains(chunk))) {
			return CityLandUse.BUILDING;
		}
		if (footpaths.contains(chunk)) {
			return CityLandUse.FOOTPATH;
		}
		if (parking.contains(chunk)) {
			return CityLandUse.PARKING;
		}
		if (plazas.contains(chunk)) {
			return CityLandUse.PLAZA;
		}
		if (parks.contains(chunk)) {
			return CityLandUse.PARK;
		}
		return CityLandUse.EMPTY;
	}

	public Map<CityChunk, CityLandUse> allLandUses() {
		LinkedHashMap<CityChunk, CityLandUse> uses = new LinkedHashMap<>();
		// Entries follow `CityChunk`'s natural sort order, so iteration order is the same on every
		// call.
		shape.chunks().stream().sorted().forEach(chunk -> uses.put(chunk, landUse(chunk)));
		return Collections.unmodifiableMap(uses);
	}

	/** Returns a copy bound to the given border contract, which must match this city exactly. */
	public CapitalCity withBorderContract(FlatCapitalBorderContract contract) {
		FlatCapitalBorderContract validContract = Objects.requireNonNull(contract, "flat-capital border contract");
		// The contract is checked against this city before the copy is made. The copy then runs
		// the full constructor validation again.
		validContract.requireExactCity(this);
		return new CapitalCity(id, biomeRole, centerChunkX, centerChunkZ, surfaceY, cityGroundY, shape,
				streets, footpaths, parking, plazas, parks, buildings, primaryTrader, roadExit,
				Optional.of(validContract));
	}

	private static Set<CityChunk> immutableSubset(
			Set<CityChunk> chunks,
			CityShape shape,
			String label) {
		// `Set.copyOf` throws on null elements and merges duplicates.
		Set<CityChunk> copied = Set.copyOf(Objects.requireNonNull(chunks, label));
		if (copied.isEmpty() || !shape.chunks().containsAll(copied)) {
			throw new IllegalArgumentException("Capital " + label + " are empty or outside its shape");
		}
		return copied;
	}

	/**
	 * Breadth-first search over edge neighbours, starting from an arbitrary element. The set is
	 * connected only if every element is visited. For example, {(0,0), (1,0), (3,0)} reaches 2 of
	 * its 3 chunks and is rejected. An empty set would throw `NoSuchElementException` at `next()`.
	 */
	private static void requireConnected(Set<CityChunk> chunks, String label) {
		Set<CityChunk> visited = new HashSet<>();
		ArrayDeque<CityChunk> pending = new ArrayDeque<>();
		pending.add(chunks.iterator().next());
		while (!pending.isEmpty()) {
			CityChunk chunk = pending.removeFirst();
			if (!visited.add(chunk)) {
				continue;
			}
			for (CityChunk candidate : List.of(chunk.north(), chunk.east(), chunk.south(), chunk.west())) {
				if (chunks.contains(candidate) && !visited.contains(candidate)) {
					pending.addLast(candidate);
				}
			}
		}
		if (visited.size() != chunks.size()) {
			throw new IllegalArgumentException(label + " is disconnected");
		}
	}

	private static boolean adjacentTo(Set<CityChunk> chunks, CityChunk chunk) {
		return chunks.stream().anyMatch(candidate -> adjacent(candidate, chunk));
	}

	private static boolean setsTouch(Set<CityChunk> first, Set<CityChunk> second) {
		for (CityChunk chunk : first) {
			if (adjacentTo(second, chunk)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Manhattan distance of exactly 1: the same chunk (0) and diagonal neighbours (2) are not
	 * adjacent.
	 */
	private static boolean adjacent(CityChunk first, CityChunk second) {
		return Math.abs(first.x() - second.x()) + Math.abs(first.z() - second.z()) == 1;
	}

	/**
	 * Mutates `target`. The first chunk that is already present aborts with that set's label.
	 */
	private static void addDisjoint(
			Set<CityChunk> target,
			Set<CityChunk> additions,
			String label) {
		for (CityChunk chunk : additions) {
			if (!target.add(chunk)) {
				throw new IllegalArgumentException("Capital " + label + " overlap another use");
			}
		}
	}

	private static void requirePublicAccess(
			Set<CityChunk> cells,
			Set<CityChunk> publicAccess,
			String label) {
		if (cells.stream().anyMatch(cell -> !adjacentTo(publicAccess, cell))) {
			throw new IllegalArgumentException(
					"Every capital " + label + " cell must touch a street or footpath");
		}
	}

	/**
	 * Residential is matched by prefix; commerce is COMMERCIAL or MEDICAL; work is INDUSTRIAL,
	 * WAREHOUSE or FARM; TRADER is also required. For example, {RESIDENTIAL, MEDICAL, FARM,
	 * TRADER} passes, while dropping FARM fails.
	 */
	private static void requireDistrictMix(Set<String> categories) {
		boolean residence = categories.stream().anyMatch(category -> category.startsWith("RESIDENTIAL"));
		boolean commerce = categories.contains("COMMERCIAL") || categories.contains("MEDICAL");
		boolean work = categories.contains("INDUSTRIAL") || categories.contains("WAREHOUSE")
				|| categories.contains("FARM");
		if (!residence || !commerce || !work || !categories.contains("TRADER")) {
			throw new IllegalArgumentException(
					"Capital lacks residential, commercial, industrial, or trader grouping");
		}
	}

	private static void requireTraderRoadContinuity(
			int originChunkX,
			int originChunkZ,
			CityBuildingPlacement placement,
			CityChunk localRoadAccess,
			TraderRoadConnection connection) {
		CityChunk absoluteRoad = new CityChunk(
				Math.addExact(originChunkX, localRoadAccess.x()),
				Math.addExact(originChunkZ, localRoadAccess.z()));
		// The road-access block must lie inside the trader's street chunk once converted to world
		// chunks.
		if (!absoluteChunk(connection.roadAccessPosition()).equals(absoluteRoad)) {
			throw new IllegalArgumentException(
					"Primary trader road-access anchor is outside its persisted street chunk");
		}
		// Despite its name, this set holds only the footprint chunks moved to world coordinates,
		// not the street chunk.
		Set<CityChunk> lotAndStreet = placement.footprint().stream()
				.map(chunk -> new CityChunk(
						Math.addExact(originChunkX, chunk.x()),
						Math.addExact(originChunkZ, chunk.z())))
				.collect(Collectors.toUnmodifiableSet());
		// Both the frontage block and the road-edge block must lie on the lot itself.
		if (!lotAndStreet.contains(absoluteChunk(connection.frontagePosition()))
				|| !lotAndStreet.contains(absoluteChunk(connection.roadEdgePosition()))) {
			throw new IllegalArgumentException(
					"Primary trader frontage/road edge is outside its catalog lot");
		}
		// The path must stay on the lot until it reaches the street chunk, and stay on the street after that.
		boolean reachedStreet = false;
		for (CityBlockPoint point : connection.traversalPath()) {
			CityChunk absoluteChunk = absoluteChunk(point);
			if (absoluteChunk.equals(absoluteRoad)) {
				reachedStreet = true;
			} else if (reachedStreet || !lotAndStreet.contains(absoluteChunk)) {
				throw new IllegalArgumentException(
						"Primary trader road traversal leaves its lot/street or re-enters the lot");
			}
		}
		// An empty path, or one that never enters the street chunk, fails here.
		if (!reachedStreet) {
			throw new IllegalArgumentException(
					"Primary trader block-level connection never reaches the city street");
		}
	}

	/**
	 * `floorDiv` rounds toward negative infinity, so block X -1 falls in chunk -1 and block X 31
	 * in chunk 1. Plain division would put -1 in chunk 0.
	 */
	private static CityChunk absoluteChunk(CityBlockPoint point) {
		return new CityChunk(Math.floorDiv(point.x(), 16), Math.floorDiv(point.z(), 16));
	}
}
