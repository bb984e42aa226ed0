/*
 * Holds a settlement road plan: road cells with classes, endpoint roles, public and access
 * segments, and three widths. The constructor checks the widths, the entrance and segment-id
 * uniqueness, and stores copies sorted by key or id, so iteration order follows content rather
 * than input order. legacy turns a RoadGraph into a plan in which every cell is MAIN, deriving the
 * entrance, roles, segments and widths from the graph and the cell size; publicSegments and
 * cellCenter turn connections into block coordinates. Each nested record checks its own fields
 * when built.
 */
package de.quavero.settlements.runtime.planner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** Deterministic road planning data; maps and segment lists are kept sorted and immutable. */
public record RoadNetworkPlan(
		GridPos officialEntrance, CardinalDirection entranceOutward,
		Map<GridPos, RoadNetworkPlan.RoadClass> cellClasses, Map<GridPos, RoadNetworkPlan.EndpointRole> endpointRoles,
		List<RoadNetworkPlan.PublicSegment> publicSegments, List<RoadNetworkPlan.AccessSegment> accessSegments,
		int roadWidth, int corridorWidth, int inheritedConnectorWidth) {
	public RoadNetworkPlan(
			GridPos officialEntrance, CardinalDirection entranceOutward, Map<GridPos, RoadClass> cellClasses,
			Map<GridPos, EndpointRole> endpointRoles, List<PublicSegment> publicSegments,
			List<AccessSegment> accessSegments, int roadWidth, int corridorWidth, int inheritedConnectorWidth) {
		Objects.requireNonNull(officialEntrance, "officialEntrance");
		Objects.requireNonNull(entranceOutward, "entranceOutward");
		// Road 5 with corridor 4 is rejected; the corridor may equal the road width.
		if (roadWidth <= 0 || corridorWidth < roadWidth || inheritedConnectorWidth <= 0) {
			throw new IllegalArgumentException("road-network widths are invalid");
		}
		// Null maps or null map entries throw NullPointerException, while null segment lists
		// become empty.
		Map<GridPos, RoadClass> classes = immutableSortedMap(cellClasses);
		Map<GridPos, EndpointRole> roles = immutableSortedMap(endpointRoles);
		List<PublicSegment> publics = sortedSegments(publicSegments);
		List<AccessSegment> accesses = sortedAccess(accessSegments);
		if (classes.isEmpty()) {
			// An empty plan carries no endpoint roles or segments.
			if (!roles.isEmpty() || !publics.isEmpty() || !accesses.isEmpty()) {
				throw new IllegalArgumentException("empty legacy road network contains segment metadata");
			}
		} else {
			// A non-empty plan must contain its entrance as a road cell tagged CITY_ENTRANCE.
			if (!classes.containsKey(officialEntrance)) {
				throw new IllegalArgumentException("official entrance is not a planned road cell");
			}
			if (roles.get(officialEntrance) != EndpointRole.CITY_ENTRANCE) {
				throw new IllegalArgumentException("official entrance needs CITY_ENTRANCE endpoint role");
			}
		}
		// Ids must be unique across public and access segments together, so an access segment
		// cannot reuse a public id.
		HashSet<String> segmentIds = new HashSet<>();
		publics.forEach(s -> { if (!segmentIds.add(s.segmentId())) {
			throw new IllegalArgumentException("duplicate road segment id: " + s.segmentId());
		} });
		accesses.forEach(s -> { if (!segmentIds.add(s.segmentId())) {
			throw new IllegalArgumentException("duplicate road segment id: " + s.segmentId());
		} });
		this.officialEntrance = officialEntrance;
		this.entranceOutward = entranceOutward;
		this.cellClasses = classes;
		this.endpointRoles = roles;
		this.publicSegments = publics;
		this.accessSegments = accesses;
		this.roadWidth = roadWidth;
		this.corridorWidth = corridorWidth;
		this.inheritedConnectorWidth = inheritedConnectorWidth;
	}

	public static RoadNetworkPlan legacy(RoadGraph graph, int cellSize) {
		Objects.requireNonNull(graph, "graph");
		if (cellSize <= 0) throw new IllegalArgumentException("legacy road graph and positive grid size are required");
		// A graph without cells yields an empty plan at (0, 0) facing NORTH, with all widths
		// max(1, cellSize / 6), e.g. 2 for cell size 16.
		if (graph.cells().isEmpty()) {
			int width = Math.max(1, cellSize / 6);
			return new RoadNetworkPlan(new GridPos(0, 0), CardinalDirection.NORTH, Map.of(), Map.of(),
					List.of(), List.of(), width, width, width);
		}
		// Dead ends are connection-map keys with at most one link, sorted; cells absent from that
		// map never count. The smallest dead end becomes the entrance, or the smallest cell when
		// there is none.
		List<GridPos> deadEnds = graph.connections().entrySet().stream()
				.filter(entry -> entry.getValue().size() <= 1).map(Map.Entry::getKey).sorted().toList();
		GridPos entrance = deadEnds.isEmpty()
				? graph.cells().stream().min(GridPos::compareTo).orElseThrow()
				: deadEnds.getFirst();
		// Outward is opposite to a connection of the entrance, or NORTH when it has none.
		CardinalDirection outward = graph.connections().getOrDefault(entrance, Set.of()).stream()
				.findFirst().map(CardinalDirection::opposite).orElse(CardinalDirection.NORTH);
		LinkedHashMap<GridPos, RoadClass> classes = new LinkedHashMap<>();
		graph.cells().stream().sorted().forEach(cell -> classes.put(cell, RoadClass.MAIN));
		Map<GridPos, EndpointRole> roles = new LinkedHashMap<>();
		// The largest dead end becomes TRADE_ROUTE_EXIT when there are at least two; putIfAbsent
		// then marks the other dead ends TURNAROUND without overwriting either role.
		roles.put(entrance, EndpointRole.CITY_ENTRANCE);
		if (deadEnds.size() > 1) roles.put(deadEnds.getLast(), EndpointRole.TRADE_ROUTE_EXIT);
		for (GridPos deadEnd : deadEnds) {
			roles.putIfAbsent(deadEnd, EndpointRole.TURNAROUND);
		}
		List<PublicSegment> segments = publicSegments(graph, classes, cellSize,
				Math.max(1, cellSize / 6), 0);
		// With cell size 32: road 32 / 6 = 5, margin 32 / 16 = 2, corridor 5 + 2 * 2 = 9,
		// connector width 5.
		int major = Math.max(1, cellSize / 6);
		int margin = Math.max(1, cellSize / 16);
		return new RoadNetworkPlan(entrance, outward, classes, roles, segments, List.of(), major,
				major + margin * 2, major);
	}

	static List<PublicSegment> publicSegments(
			RoadGraph graph, Map<GridPos, RoadClass> classes, int cellSize, int roadWidth, int y) {
		ArrayList<PublicSegment> result = new ArrayList<>();
		int index = 0;
		for (GridPos cell : graph.cells().stream().sorted().toList()) {
			for (CardinalDirection side : graph.connections().getOrDefault(cell, Set.of()).stream()
					.sorted(Comparator.comparingInt(Enum::ordinal)).toList()) {
				GridPos neighbour = cell.offset(side);
				// Each connection is emitted once, from its lower cell.
				if (cell.compareTo(neighbour) >= 0) continue;
				// A segment is MAIN only when both end cells are MAIN; a neighbour missing from
				// classes gives SECONDARY. A link listed only by its higher cell is never emitted.
				RoadClass roadClass = classes.get(cell) == RoadClass.MAIN
						&& classes.get(neighbour) == RoadClass.MAIN ? RoadClass.MAIN : RoadClass.SECONDARY;
				BlockPoint start = cellCenter(cell, cellSize, y);
				BlockPoint end = cellCenter(neighbour, cellSize, y);
				// Ids count up in emission order as public_0000, public_0001 and so on, formatted
				// with Locale.ROOT; the height profile is flat at y at both ends.
				result.add(new PublicSegment("public_" + String.format(Locale.ROOT, "%04d", index++),
						roadClass, roadWidth, cell, neighbour, start, end,
						List.of(new HeightSample(start, y), new HeightSample(end, y)),
						List.of(cell, neighbour)));
			}
		}
		return List.copyOf(result);
	}

	static BlockPoint cellCenter(GridPos cell, int cellSize, int y) {
		// Cell (2, -1) with size 16 gives x = 32 + 8 = 40 and z = -16 + 8 = -8; overflow throws
		// ArithmeticException.
		return new BlockPoint(Math.addExact(Math.multiplyExact(cell.x(), cellSize), cellSize / 2), y,
				Math.addExact(Math.multiplyExact(cell.z(), cellSize), cellSize / 2));
	}

	private static <T> Map<GridPos, T> immutableSortedMap(Map<GridPos, T> source) {
		Objects.requireNonNull(source, "source");
		LinkedHashMap<GridPos, T> sorted = new LinkedHashMap<>();
		// LinkedHashMap keeps the sorted order, and the caller's map can later change without
		// affecting this copy.
		source.entrySet().stream().sorted(Map.Entry.comparingByKey())
				.forEach(e -> sorted.put(Objects.requireNonNull(e.getKey()), Objects.requireNonNull(e.getValue())));
		return Collections.unmodifiableMap(sorted);
	}

	private static List<PublicSegment> sortedSegments(List<PublicSegment> source) {
		if (source == null) return List.of();
		return source.stream().sorted(Comparator.comparing(PublicSegment::segmentId)).toList();
	}

	private static List<AccessSegment> sortedAccess(List<AccessSegment> source) {
		if (source == null) return List.of();
		return source.stream().sorted(Comparator.comparing(AccessSegment::segmentId)).toList();
	}

	private static void requireId(String segmentId) {
		// Whitespace-only ids count as blank.
		if (segmentId == null || segmentId.isBlank())
			throw new IllegalArgumentException("road-network id is required");
	}

	public enum RoadClass { MAIN, SECONDARY, ACCESS }
	public enum EndpointRole { CITY_ENTRANCE, CITY_EXIT, TRADE_ROUTE_EXIT, TURNAROUND }
	public enum TerminalRole { BUILDING, TRADER, RALLY_POINT, MISSION_POI, PUBLIC_BUILDING }
	public record BlockPoint(int x, int y, int z) {}
	public record HeightSample(BlockPoint point, int surfaceY) {
		public HeightSample { Objects.requireNonNull(point, "point"); }
	}

	public record BlockRect(int minX, int minZ, int maxX, int maxZ) {
		public BlockRect {
			if (minX > maxX || minZ > maxZ) throw new IllegalArgumentException("invalid access rectangle");
		}

		public boolean contains(int x, int z) {
			return x >= minX && x <= maxX && z >= minZ && z <= maxZ;
		}

		public boolean intersects(BlockRect other) {
			// Bounds are inclusive, so rectangles sharing only an edge, such as maxX 5 and other
			// minX 5, intersect.
			return maxX >= other.minX && other.maxX >= minX && maxZ >= other.minZ && other.maxZ >= minZ;
		}
	}

	public record PublicSegment(
			String segmentId, RoadClass roadClass, int width,
			GridPos startCell, GridPos endCell, BlockPoint start, BlockPoint end,
			List<HeightSample> heightProfile, List<GridPos> affectedGridCells) {
		public PublicSegment {
			requireId(segmentId);
			Objects.requireNonNull(roadClass, "roadClass");
			if (roadClass == RoadClass.ACCESS || width <= 0) {
				throw new IllegalArgumentException("public segment class/width is invalid");
			}
			Objects.requireNonNull(startCell, "startCell");
			Objects.requireNonNull(endCell, "endCell");
			Objects.requireNonNull(start, "start");
			Objects.requireNonNull(end, "end");
			// List.copyOf detaches the record from the caller's lists and throws
			// NullPointerException on null elements.
			heightProfile = heightProfile == null ? List.of() : List.copyOf(heightProfile);
			affectedGridCells = affectedGridCells == null ? List.of() : List.copyOf(affectedGridCells);
		}
	}

	public record AccessSegment(
			String segmentId, String plotId, String buildingAssetId, String connectorId,
			GridPos roadCell, GridPos lotCell, CardinalDirection directionToRoad, int width,
			String connectionCategory, BlockPoint publicJunction, BlockPoint connector,
			List<BlockRect> surfaceRectangles, List<HeightSample> heightProfile,
			Set<TerminalRole> terminalRoles) {
		public AccessSegment {
			requireId(segmentId); requireId(plotId); requireId(buildingAssetId);
			// A missing connector id is stored as an empty string, and a blank category becomes
			// roadway.
			connectorId = connectorId == null ? "" : connectorId;
			Objects.requireNonNull(roadCell, "roadCell");
			Objects.requireNonNull(lotCell, "lotCell");
			Objects.requireNonNull(directionToRoad, "directionToRoad");
			if (width <= 0) throw new IllegalArgumentException("access width must be positive");
			connectionCategory = connectionCategory == null || connectionCategory.isBlank()
					? "roadway" : connectionCategory;
			Objects.requireNonNull(publicJunction, "publicJunction");
			Objects.requireNonNull(connector, "connector");
			surfaceRectangles = surfaceRectangles == null ? List.of() : List.copyOf(surfaceRectangles);
			// A null rectangle list is turned into an empty one first, so it also fails here.
			if (surfaceRectangles.isEmpty()) {
				throw new IllegalArgumentException("access segment needs at least one surface rectangle");
			}
			heightProfile = heightProfile == null ? List.of() : List.copyOf(heightProfile);
			// The emptiness test must come before EnumSet.copyOf, which throws
			// IllegalArgumentException for an empty non-EnumSet collection; null or empty roles
			// default to BUILDING alone.
			terminalRoles = terminalRoles == null || terminalRoles.isEmpty()
					? Set.of(TerminalRole.BUILDING) : Collections.unmodifiableSet(EnumSet.copyOf(terminalRoles));
		}
	}
}
