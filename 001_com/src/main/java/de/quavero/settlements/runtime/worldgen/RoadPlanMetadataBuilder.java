/*
 * Turns a city's planned roads into a RoadPlanDescriptor that lists, for each segment, world-space
 * endpoints, a height profile, the 16-block chunks it touches and the plot ids linked to it. build
 * reads the road network's public and access segments, which use coordinates relative to the plan,
 * shifts them by the city's world origin, and takes heights from the city's per-cell surface
 * heights. buildV3 splits each blueprint road path into one segment per pair of consecutive
 * center-line points. It uses the path's coordinates as they stand and reads heights from the
 * path's stored profile. Both paths share chunksForRect and CHUNK_ORDER, and both finish with the
 * same create call, passing the world origin and the grid cell size.
 */
package de.quavero.settlements.runtime.worldgen;

import de.quavero.settlements.runtime.api.RoadPlanDescriptor;
import de.quavero.settlements.runtime.api.WorldPoint;
import de.quavero.settlements.runtime.planner.GridPos;
import de.quavero.settlements.runtime.planner.RoadNetworkPlan;
import de.quavero.settlements.runtime.worldgen.terrain.CityPlan;
import de.quavero.settlements.runtime.worldgen.v3.plan.WorldBlueprintV3;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

public final class RoadPlanMetadataBuilder {
    /**
     * Orders chunks by X, then by Z. chunksForRect uses it to sort its result, and
     * accessAffectedChunks uses it in a TreeSet, which also drops chunks that repeat across
     * rectangles.
     */
    private static final Comparator<RoadPlanDescriptor.AffectedChunk> CHUNK_ORDER = Comparator.comparingInt(RoadPlanDescriptor.AffectedChunk::chunkX)
        .thenComparingInt(RoadPlanDescriptor.AffectedChunk::chunkZ);

    private RoadPlanMetadataBuilder() { }

    /**
     * Public segments are emitted first, then access segments, each in network order. Endpoint Y
     * comes from topSolidY of the segment's start and end cells.
     */
    public static RoadPlanDescriptor build(CityPlan cityPlan, String dimension) {
        Objects.requireNonNull(cityPlan, "cityPlan");
        if (dimension == null || dimension.isBlank()) {
            throw new IllegalArgumentException("road plan dimension is required");
        }
        RoadNetworkPlan network = cityPlan.settlementPlan().roadNetwork();
        int cellSize = cityPlan.settlementPlan().gridCellSize();
        List<RoadPlanDescriptor.Segment> segments = new ArrayList<>(
            network.publicSegments().size() + network.accessSegments().size());
        for (RoadNetworkPlan.PublicSegment segment : network.publicSegments()) {
            WorldPoint start = worldPoint(cityPlan, dimension, segment.start(), cityPlan.topSolidY(segment.startCell()));
            WorldPoint end = worldPoint(cityPlan, dimension, segment.end(), cityPlan.topSolidY(segment.endCell()));
            // Lists the start cell, the segment's own cells and the end cell, in that order and
            // without duplicates. These are the only cells heightCell may pick a height from.
            List<GridPos> affected = orderedDistinct(segment.startCell(), segment.affectedGridCells(), segment.endCell());
            List<RoadNetworkPlan.BlockPoint> heightPoints = orderedHeightPoints(
                segment.start(), segment.heightProfile(), segment.end());
            // Links each access segment whose road cell lies on this segment (an affected cell or
            // either end cell) and returns its plot ids deduplicated and sorted, so the output
            // does not depend on the order of the access segments.
            List<String> plotIds = network.accessSegments().stream()
                .filter(access -> segment.affectedGridCells().contains(access.roadCell())
                    || access.roadCell().equals(segment.startCell())
                    || access.roadCell().equals(segment.endCell()))
                .map(RoadNetworkPlan.AccessSegment::plotId).distinct().sorted().toList();
            segments.add(new RoadPlanDescriptor.Segment(segment.segmentId(),
                roadClass(segment.roadClass()), segment.width(), start, end,
                heightProfile(cityPlan, dimension, heightPoints, affected),
                publicAffectedChunks(cityPlan, segment), plotIds));
        }
        // An access segment runs from the public junction, at the height of the road cell, to the
        // lot connector, at the height of the lot cell. Only those two cells are height
        // candidates, and it carries exactly its own plot id.
        for (RoadNetworkPlan.AccessSegment access : network.accessSegments()) {
            WorldPoint start = worldPoint(cityPlan, dimension, access.publicJunction(),
                cityPlan.topSolidY(access.roadCell()));
            WorldPoint end = worldPoint(cityPlan, dimension, access.connector(),
                cityPlan.topSolidY(access.lotCell()));
            List<GridPos> affected = orderedDistinct(access.roadCell(), List.of(), access.lotCell());
            List<RoadNetworkPlan.BlockPoint> heightPoints = orderedHeightPoints(
                access.publicJunction(), access.heightProfile(), access.connector());
            segments.add(new RoadPlanDescriptor.Segment(access.segmentId(),
                RoadPlanDescriptor.RoadClass.ACCESS, access.width(), start, end,
                heightProfile(cityPlan, dimension, heightPoints, affected),
                accessAffectedChunks(cityPlan, access.surfaceRectangles()), List.of(access.plotId())));
        }
        // The origin is written out as a point in the requested dimension together with the grid
        // cell size.
        var origin = cityPlan.worldOrigin();
        return RoadPlanDescriptor.create(1,
            new WorldPoint(dimension, origin.getX(), origin.getY(), origin.getZ()), cellSize, segments);
    }

    /**
     * Every path's profile is checked before any of its segments is built. The first incomplete
     * path throws, so no descriptor is returned.
     */
    public static RoadPlanDescriptor buildV3(
        CityPlan cityPlan,
        WorldBlueprintV3.CitySpec city,
        String dimension
    ) {
        Objects.requireNonNull(cityPlan, "cityPlan");
        Objects.requireNonNull(city, "V3 city");
        if (dimension == null || dimension.isBlank()) {
            throw new IllegalArgumentException("road plan dimension is required");
        }
        var segments = new java.util.ArrayList<RoadPlanDescriptor.Segment>();
        for (WorldBlueprintV3.RoadPath path : city.roadGraph().paths()) {
            // There are two profile forms. A non-empty surface half-Y profile is dense, with one
            // entry per horizontal block and both ends included, so it has horizontalBlocks + 1
            // entries. Otherwise the first-air-Y profile must hold one entry per center-line
            // point.
            boolean surfaceHalfYRoad = !path.surfaceHalfYProfile().isEmpty();
            if (surfaceHalfYRoad
                    ? path.surfaceHalfYProfile().size() != path.horizontalBlocks() + 1
                    : path.firstAirYProfile().size() != path.centerLine().size()) {
                throw new IllegalArgumentException("V3 road metadata requires its complete persisted height profile: " + path.id());
            }
            RoadPlanDescriptor.RoadClass roadClass = v3RoadClass(path.roadClass());
            // Segment ids are "<pathId>/curve_<i>", where i is the index of the end point,
            // starting at 1. Pairs with equal points are skipped, so the numbering can have gaps.
            for (int controlPoint = 1; controlPoint < path.centerLine().size(); controlPoint++) {
                WorldBlueprintV3.Point start = path.centerLine().get(controlPoint - 1);
                WorldBlueprintV3.Point end = path.centerLine().get(controlPoint);
                if (start.equals(end)) {
                    continue;
                }
                int startY = controlPointFirstAirY(path, controlPoint - 1, surfaceHalfYRoad);
                int endY = controlPointFirstAirY(path, controlPoint, surfaceHalfYRoad);
                var startPoint = new WorldPoint(dimension, start.x(), startY, start.z());
                var endPoint = new WorldPoint(dimension, end.x(), endY, end.z());
                // Rounds half the width up: width 5 gives 3 and width 4 gives 2. Example: from
                // (10,0) to (20,0) with width 5, the box spans x 7..23 and z -3..3, which covers
                // chunks X 0..1 and Z -1..0, four chunks in all.
                int expansion = (path.widthBlocks() + 1) / 2;
                List<RoadPlanDescriptor.AffectedChunk> affectedChunks = chunksForRect(
                        Math.min(start.x(), end.x()) - expansion,
                        Math.min(start.z(), end.z()) - expansion,
                        Math.max(start.x(), end.x()) + expansion,
                        Math.max(start.z(), end.z()) + expansion);
                segments.add(new RoadPlanDescriptor.Segment(
                        path.id() + "/curve_" + controlPoint,
                        roadClass,
                        path.widthBlocks(),
                        startPoint,
                        endPoint,
                        surfaceHalfYRoad
                                ? denseHalfBlockHeightProfile(path, controlPoint, dimension)
                                : List.of(
                                        new RoadPlanDescriptor.HeightSample(0, startPoint),
                                        new RoadPlanDescriptor.HeightSample(1, endPoint)),
                        affectedChunks,
                        List.of()));
            }
        }
        var origin = cityPlan.worldOrigin();
        return RoadPlanDescriptor.create(1,
                new WorldPoint(dimension, origin.getX(), origin.getY(), origin.getZ()),
                cityPlan.settlementPlan().gridCellSize(),
                segments);
    }

    /**
     * LOCAL roads merge into SECONDARY and footpaths become ACCESS. As a switch expression with no
     * default, it stops compiling if a new blueprint road class is added.
     */
    static RoadPlanDescriptor.RoadClass v3RoadClass(WorldBlueprintV3.RoadClass roadClass) {
        return switch (roadClass) {
            case PRIMARY -> RoadPlanDescriptor.RoadClass.MAIN;
            case SECONDARY, LOCAL -> RoadPlanDescriptor.RoadClass.SECONDARY;
            case FOOTPATH -> RoadPlanDescriptor.RoadClass.ACCESS;
        };
    }

    /**
     * A dense half-Y path reads the control point's surface half-Y and rounds it to a first-air Y.
     * A sparse path indexes its first-air-Y list directly by control point.
     */
    private static int controlPointFirstAirY(
            WorldBlueprintV3.RoadPath path,
            int controlPoint,
            boolean surfaceHalfYRoad) {
        return surfaceHalfYRoad
                ? firstAirYFromSurfaceHalfY(path.controlPointSurfaceHalfY(controlPoint))
                : path.firstAirYProfile().get(controlPoint);
    }

    /**
     * Walks the blocks from one control point to the next with Bresenham's line algorithm. Sample
     * k takes its Y from the half-Y profile at controlPointOffset(controlPoint - 1) + k. The
     * number of steps must equal the span between the two control-point offsets. Example: (0,0) to
     * (3,1) visits (0,0), (1,0), (2,1) and (3,1), four samples, so the span must be 3.
     */
    static List<RoadPlanDescriptor.HeightSample> denseHalfBlockHeightProfile(
            WorldBlueprintV3.RoadPath path,
            int controlPoint,
            String dimension) {
        WorldBlueprintV3.Point start = path.centerLine().get(controlPoint - 1);
        WorldBlueprintV3.Point end = path.centerLine().get(controlPoint);
        int profileStart = path.controlPointOffset(controlPoint - 1);
        int profileEnd = path.controlPointOffset(controlPoint);
        int span = profileEnd - profileStart;
        var samples = new java.util.ArrayList<RoadPlanDescriptor.HeightSample>(span + 1);
        int x = start.x();
        int z = start.z();
        int dx = Math.abs(end.x() - x);
        int dz = Math.abs(end.z() - z);
        int sx = x < end.x() ? 1 : -1;
        int sz = z < end.z() ? 1 : -1;
        int error = dx - dz;
        // Rasterizes the line between the two control points, one sample per block step.
        for (int horizontalOffset = 0; ; horizontalOffset++) {
            // get throws if the raster runs past the end of the profile before reaching the end
            // point.
            int y = firstAirYFromSurfaceHalfY(path.surfaceHalfYProfile()
                    .get(profileStart + horizontalOffset));
            samples.add(new RoadPlanDescriptor.HeightSample(horizontalOffset,
                    new WorldPoint(dimension, x, y, z)));
            if (x == end.x() && z == end.z()) {
                break;
            }
            // Both tests can pass in one step, which moves x and z together. A step therefore goes
            // diagonally, and the step count is max(dx, dz), not dx + dz.
            int doubledError = error * 2;
            if (doubledError > -dz) {
                error -= dz;
                x += sx;
            }
            if (doubledError < dx) {
                error += dx;
                z += sz;
            }
        }
        // Also catches a raster that ends early, which the index lookup above would not detect.
        if (samples.size() != span + 1) {
            throw new IllegalStateException("C3 metadata raster differs from dense halfY profile");
        }
        return List.copyOf(samples);
    }

    // A surface on a half block rounds up to the next full air block.
    private static int firstAirYFromSurfaceHalfY(int surfaceHalfY) {
        // This equals ceil(surfaceHalfY / 2) for either sign: 7 gives 3 + 1 = 4, 8 gives 4, and -3
        // gives -2 + 1 = -1. floorDiv and floorMod keep negative values right, where / and % would
        // truncate toward zero.
        return Math.floorDiv(surfaceHalfY, 2)
                + (Math.floorMod(surfaceHalfY, 2) == 0 ? 0 : 1);
    }

    /**
     * A one-to-one mapping between the planner's road classes and the descriptor's road classes.
     */
    private static RoadPlanDescriptor.RoadClass roadClass(RoadNetworkPlan.RoadClass source) {
        return switch (source) {
            case MAIN -> RoadPlanDescriptor.RoadClass.MAIN;
            case SECONDARY -> RoadPlanDescriptor.RoadClass.SECONDARY;
            case ACCESS -> RoadPlanDescriptor.RoadClass.ACCESS;
        };
    }

    /**
     * The sample index is the point's position in the ordered list. X and Z are shifted by the
     * world origin, and Y is the top solid Y of the cell that heightCell picks.
     */
    private static List<RoadPlanDescriptor.HeightSample> heightProfile(
        CityPlan city, String dimension, List<RoadNetworkPlan.BlockPoint> points, List<GridPos> affectedCells
    ) {
        List<RoadPlanDescriptor.HeightSample> samples = new ArrayList<>(points.size());
        for (int index = 0; index < points.size(); index++) {
            RoadNetworkPlan.BlockPoint point = points.get(index);
            GridPos heightCell = heightCell(city, point, affectedCells);
            int topSolidY = city.topSolidY(heightCell);
            samples.add(new RoadPlanDescriptor.HeightSample(index,
                worldPoint(city, dimension, point, topSolidY)));
        }
        return List.copyOf(samples);
    }

    /**
     * Prefers the cell that contains the point; floorDiv puts block -1 in cell -1 when cellSize is
     * 8. If that cell is not a candidate or has no surface height, it takes the candidate with a
     * height whose centre is nearest by squared distance, with ties broken by GridPos natural
     * order. It throws if no candidate has a height.
     */
    private static GridPos heightCell(
        CityPlan city, RoadNetworkPlan.BlockPoint point, List<GridPos> candidates
    ) {
        int cellSize = city.settlementPlan().gridCellSize();
        GridPos center = new GridPos(Math.floorDiv(point.x(), cellSize), Math.floorDiv(point.z(), cellSize));
        if (candidates.contains(center) && city.cellSurfaceHeights().containsKey(center)) {
            return center;
        }
        return candidates.stream()
            .filter(city.cellSurfaceHeights()::containsKey)
            .min(Comparator.comparingLong((GridPos cell) -> squaredDistance(point, cell, cellSize))
                .thenComparing(Comparator.naturalOrder()))
            .orElseThrow(() -> new IllegalStateException(
                "road height profile has no CityPlan cell height at " + point));
    }

    private static long squaredDistance(
        RoadNetworkPlan.BlockPoint point, GridPos cell, int cellSize
    ) {
        // The cell centre is cell * cellSize + cellSize / 2, so cell 2 with size 8 gives 20.
        // Computing in long with exact arithmetic keeps the squares from overflowing int.
        long centerX = Math.addExact(Math.multiplyExact((long) cell.x(), cellSize), cellSize / 2L);
        long centerZ = Math.addExact(Math.multiplyExact((long) cell.z(), cellSize), cellSize / 2L);
        long dx = point.x() - centerX;
        long dz = point.z() - centerZ;
        return (dx * dx) + (dz * dz);
    }

    /**
     * Only X and Z are offset by the origin, and y is used as given. addExact throws
     * ArithmeticException if the sum would overflow int.
     */
    private static WorldPoint worldPoint(
        CityPlan city, String dimension, RoadNetworkPlan.BlockPoint point, int y
    ) {
        return new WorldPoint(dimension,
            Math.addExact(city.worldOrigin().getX(), point.x()), y,
            Math.addExact(city.worldOrigin().getZ(), point.z()));
    }

    /**
     * Puts start first, then the profile's points in profile order without start, end or repeats,
     * then end unless it equals start. A null profile yields just the endpoints.
     */
    private static List<RoadNetworkPlan.BlockPoint> orderedHeightPoints(
        RoadNetworkPlan.BlockPoint start,
        List<RoadNetworkPlan.HeightSample> profile,
        RoadNetworkPlan.BlockPoint end
    ) {
        List<RoadNetworkPlan.BlockPoint> result = new ArrayList<>();
        result.add(start);
        if (profile != null) {
            profile.stream().map(RoadNetworkPlan.HeightSample::point)
                .forEach(point -> {
                    if (!point.equals(start) && !point.equals(end) && !result.contains(point)) {
                        result.add(point);
                    }
                });
        }
        if (!end.equals(start)) {
            result.add(end);
        }
        return List.copyOf(result);
    }

    /**
     * LinkedHashSet keeps the order in which cells were first added. If end repeats an earlier
     * cell, it stays at that earlier place instead of moving to the end.
     */
    private static List<GridPos> orderedDistinct(
        GridPos start, Collection<GridPos> middle, GridPos end
    ) {
        LinkedHashSet<GridPos> values = new LinkedHashSet<>();
        values.add(start);
        if (middle != null) {
            values.addAll(middle);
        }
        values.add(end);
        return List.copyOf(values);
    }

    /**
     * Splits the width around the center line: width 4 gives 1 block before and 2 after, and width
     * 5 gives 2 and 2. An axis-aligned segment is widened only across its direction, and a
     * diagonal one on both axes.
     */
    private static List<RoadPlanDescriptor.AffectedChunk> publicAffectedChunks(
        CityPlan city, RoadNetworkPlan.PublicSegment segment
    ) {
        int before = (segment.width() - 1) / 2;
        int after = segment.width() / 2;
        int startX = Math.addExact(city.worldOrigin().getX(), segment.start().x());
        int startZ = Math.addExact(city.worldOrigin().getZ(), segment.start().z());
        int endX = Math.addExact(city.worldOrigin().getX(), segment.end().x());
        int endZ = Math.addExact(city.worldOrigin().getZ(), segment.end().z());
        int minX = Math.min(startX, endX);
        int maxX = Math.max(startX, endX);
        int minZ = Math.min(startZ, endZ);
        int maxZ = Math.max(startZ, endZ);
        if (startX == endX) {
            minX = Math.subtractExact(minX, before);
            maxX = Math.addExact(maxX, after);
        } else if (startZ == endZ) {
            minZ = Math.subtractExact(minZ, before);
            maxZ = Math.addExact(maxZ, after);
        } else {
            minX = Math.subtractExact(minX, before);
            maxX = Math.addExact(maxX, after);
            minZ = Math.subtractExact(minZ, before);
            maxZ = Math.addExact(maxZ, after);
        }
        return chunksForRect(minX, minZ, maxX, maxZ);
    }

    /**
     * Takes the union of the chunks under every surface rectangle, with the rectangles shifted to
     * world space. An empty rectangle list yields no chunks.
     */
    private static List<RoadPlanDescriptor.AffectedChunk> accessAffectedChunks(
        CityPlan city, List<RoadNetworkPlan.BlockRect> rectangles
    ) {
        Set<RoadPlanDescriptor.AffectedChunk> chunks = new TreeSet<>(CHUNK_ORDER);
        for (RoadNetworkPlan.BlockRect rectangle : rectangles) {
            chunks.addAll(chunksForRect(
                Math.addExact(city.worldOrigin().getX(), rectangle.minX()),
                Math.addExact(city.worldOrigin().getZ(), rectangle.minZ()),
                Math.addExact(city.worldOrigin().getX(), rectangle.maxX()),
                Math.addExact(city.worldOrigin().getZ(), rectangle.maxZ())));
        }
        return List.copyOf(chunks);
    }

    /**
     * The bounds are inclusive. Dividing by 16 with floorDiv maps block -1 to chunk -1. A box
     * whose min is greater than its max yields an empty list.
     */
    private static List<RoadPlanDescriptor.AffectedChunk> chunksForRect(
        int minX, int minZ, int maxX, int maxZ
    ) {
        var result = new java.util.ArrayList<RoadPlanDescriptor.AffectedChunk>();
        for (int chunkX = Math.floorDiv(minX, 16); chunkX <= Math.floorDiv(maxX, 16); chunkX++) {
            for (int chunkZ = Math.floorDiv(minZ, 16); chunkZ <= Math.floorDiv(maxZ, 16); chunkZ++) {
                result.add(new RoadPlanDescriptor.AffectedChunk(chunkX, chunkZ));
            }
        }
        result.sort(CHUNK_ORDER);
        return List.copyOf(result);
    }
}
