/*
 * Checks and scores candidate city layouts on a coarse chunk grid: building pads, public spaces,
 * zone clusters and corridor hints whose constructors reject inconsistent geometry. Rectangles are
 * half-open block ranges, and chunk cells turn into 16-block squares through chunkBounds and
 * coreBounds. Helpers measure a trader's distance to the city mask, align coordinates to grid
 * steps and fold a layout state into a SHA-256 hex digest, with a seeded mixing key for
 * deterministic tie-breaks. Checked arithmetic throughout makes overflow throw instead of
 * wrapping. RejectionReason lists why a candidate can fail, and Status marks every result as
 * provisional.
 */
package com.ixnovik.cities.city.terrain.v2;

import com.ixnovik.cities.city.catalog.CityBuildingMetadataAdapter;
import com.ixnovik.cities.city.terrace.model.TerracedCityRequirementSet;

import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.ToLongFunction;

public final class TerracedCoarseLayoutSolver {

    /** Returns -1 when the rectangle overlaps the city mask, else the rounded-up Euclidean gap in blocks. */
    private static int externalTraderBorderDistance(BlockRect rect, Set<TerracedCityRequirementSet.ChunkCell> cityMask,
            MutableWork work) {
        // An empty mask would leave nearest at infinity, and the cast and toIntExact at the end
        // would then throw ArithmeticException rather than return a distance.
        require(!cityMask.isEmpty(), "External trader distance has no actual city mask");
        double nearest = Double.POSITIVE_INFINITY;
        for (TerracedCityRequirementSet.ChunkCell cell : cityMask) {
            // The work counter gets one call per cell examined, including the cell that ends the
            // loop early.
            work.overlapCheck();
            BlockRect chunk = chunkBounds(cell);
            // The first overlapping chunk ends the search, so no later cell is measured.
            if (intersects(rect, chunk)) {
                return -1;
            }
            // The two per-axis gaps combine as a hypotenuse, so gaps of 3 and 4 blocks give 5.0; a
            // result of 4.2 would round up to 5.
            nearest = Math.min(nearest,
                    StrictMath.hypot(intervalDistance(rect.minX(), rect.maxXExclusive(), chunk.minX(),
                    chunk.maxXExclusive()),
                    intervalDistance(rect.minZ(), rect.maxZExclusive(), chunk.minZ(), chunk.maxZExclusive())));
        }
        return Math.toIntExact((long) StrictMath.ceil(nearest));
    }

    private static BlockRect chunkBounds(TerracedCityRequirementSet.ChunkCell cell) {
        // Cell (-2, 3) maps to x [-32, -16) and z [48, 64); multiplyExact throws for cells too far
        // out to scale.
        int minX = Math.multiplyExact(cell.x(), 16);
        int minZ = Math.multiplyExact(cell.z(), 16);
        return new BlockRect(minX, minZ, Math.addExact(minX, 16), Math.addExact(minZ, 16));
    }

    private static CoarseSurfaceSurveyor.Bounds expand(BlockRect rect, int halo) {
        try {
            // Widens every side by halo, so rect (0, 0, 32, 16) with halo 8 becomes (-8, -8, 40,
            // 24).
            return new CoarseSurfaceSurveyor.Bounds(Math.subtractExact(rect.minX(), halo),
                    Math.subtractExact(rect.minZ(), halo), Math.addExact(rect.maxXExclusive(), halo),
                    Math.addExact(rect.maxZExclusive(), halo));
        } catch (ArithmeticException e) {
            // Overflow is rethrown as IllegalArgumentException to match the validation errors
            // raised elsewhere.
            throw new IllegalArgumentException("Coarse candidate halo overflows", e);
        }
    }

    /**
     * Strict comparisons on half-open ranges mean touching edges do not count: maxXExclusive 16
     * against minX 16 is no overlap.
     */
    private static boolean intersects(BlockRect rect, CoarseSurfaceSurveyor.Bounds bounds) {
        return rect.minX() < bounds.maxXExclusive() && rect.maxXExclusive() > bounds.minX()
                && rect.minZ() < bounds.maxZExclusive() && rect.maxZExclusive() > bounds.minZ();
    }

    /** Manhattan distance between the chunk centre and the rectangle centre. */
    private static long distanceToCenter(BlockRect rect, TerracedCityRequirementSet.ChunkCell cell) {
        // Chunk centres sit 8 blocks into the cell, so cell (0, 0) has centre (8, 8).
        long cellCenterX = cell.x() * 16L + 8L;
        long cellCenterZ = cell.z() * 16L + 8L;
        // Widening to long before adding keeps the sum from overflowing; long division truncates
        // toward zero, so rect x [0, 32) has centre 16 and the distance to cell (0, 0) is 8 when z
        // agrees.
        long rectCenterX = ((long) rect.minX() + rect.maxXExclusive()) / 2L;
        long rectCenterZ = ((long) rect.minZ() + rect.maxZExclusive()) / 2L;
        return Math.abs(cellCenterX - rectCenterX) + Math.abs(cellCenterZ - rectCenterZ);
    }

    private static CoarseSurfaceSurveyor.Bounds coreBounds(TerracedCityRequirementSet.PlanningEnvelope envelope) {
        // Envelope corners are inclusive chunk coordinates, so the maximum gets one added before
        // scaling; min (-1, 0) and max (2, 1) give x [-16, 48) and z [0, 32).
        return new CoarseSurfaceSurveyor.Bounds(Math.multiplyExact(envelope.minimum().x(), 16),
                Math.multiplyExact(envelope.minimum().z(), 16),
                Math.multiplyExact(Math.addExact(envelope.maximum().x(), 1), 16),
                Math.multiplyExact(Math.addExact(envelope.maximum().z(), 1), 16));
    }

    private static CoarseSurfaceSurveyor.Bounds clippedBounds(int minX, int minZ, int maxXExclusive,
            int maxZExclusive, CoarseSurfaceSurveyor.Bounds bounds) {
        // Keeps the larger minimum and smaller maximum on each axis, yielding the overlap of the
        // given range and bounds.
        return new CoarseSurfaceSurveyor.Bounds(Math.max(minX, bounds.minX()), Math.max(minZ, bounds.minZ()),
                Math.min(maxXExclusive, bounds.maxXExclusive()), Math.min(maxZExclusive, bounds.maxZExclusive()));
    }

    private static int alignDown(int value, int step) {
        // floorDiv rounds toward negative infinity, so -5 with step 16 aligns down to -16, not 0.
        return Math.multiplyExact(Math.floorDiv(value, step), step);
    }

    private static int alignUp(int value, int step) {
        int aligned = alignDown(value, step);
        // Values already on the grid are returned unchanged: 16 stays 16, 17 becomes 32 and -5
        // becomes 0.
        return aligned == value ? value : Math.addExact(aligned, step);
    }

    private static long maskBoundingCellCount(Set<TerracedCityRequirementSet.ChunkCell> cells) {
        // Each orElseThrow throws NoSuchElementException for an empty set, so callers must supply
        // at least one cell.
        int minX = cells.stream().mapToInt(TerracedCityRequirementSet.ChunkCell::x).min().orElseThrow();
        int maxX = cells.stream().mapToInt(TerracedCityRequirementSet.ChunkCell::x).max().orElseThrow();
        int minZ = cells.stream().mapToInt(TerracedCityRequirementSet.ChunkCell::z).min().orElseThrow();
        // Widening to long before subtracting keeps spans between extreme coordinates from
        // overflowing; cells (0, 0) and (2, 1) give a 3 by 2 box of 6.
        return Math.multiplyExact((long) maxX - minX + 1L,
                (long) cells.stream().mapToInt(TerracedCityRequirementSet.ChunkCell::z).max().orElseThrow() - minZ
                + 1L);
    }

    /** Deterministic tie-break key: the inputs are combined and passed through a SplitMix64 finalizer. */
    private static long tie(long seed, String first, int x, int z, String second) {
        // Shift binds tighter than XOR, so only the first string's hash is moved into the upper 32
        // bits; the coordinates are widened to long before multiplying.
        long mixed = seed ^ (long) first.hashCode() << 32 ^ second.hashCode() ^ x * -7046029254386353131L
                ^ z * -4417276706812531889L;
        // Each stage XORs in high bits and multiplies, so a change to any input spreads across the
        // whole key; equal inputs always give equal keys.
        long stage1 = (mixed ^ mixed >>> 30) * -4658895280553007687L;
        long stage2 = (stage1 ^ stage1 >>> 27) * -7723592293110705685L;
        return stage2 ^ stage2 >>> 31;
    }

    private static String stateDigest(State state) {
        MessageDigest digest = SourceDescriptor.sha256();
        // A fixed domain label goes in first so this digest cannot match one built elsewhere from
        // the same values.
        SourceDescriptor.put(digest, "dtc-cities:coarse-layout-state:v1");
        // Hashing the count first keeps different placement lists from running together into the
        // same byte sequence.
        SourceDescriptor.put(digest, state.placements().size());
        // Placements are hashed in list order, so two states with the same placements in another
        // order give different digests.
        for (Placement placement : state.placements()) {
            SourceDescriptor.put(digest, placement.task().id());
            SourceDescriptor.put(digest, placement.bounds().minX());
            SourceDescriptor.put(digest, placement.bounds().minZ());
            SourceDescriptor.put(digest, placement.bounds().maxXExclusive());
            SourceDescriptor.put(digest, placement.bounds().maxZExclusive());
            SourceDescriptor.put(digest, placement.variantKey());
            SourceDescriptor.put(digest, placement.surfaceY());
            // The boolean is hashed as the int 1 or 0.
            SourceDescriptor.put(digest, placement.insideCity() ? 1 : 0);
            SourceDescriptor.put(digest, placement.distanceFromCityBorderBlocks());
        }
        return finish(digest);
    }

    private static long addProduct(long sum, long factor, long multiplier) {
        // Both steps throw ArithmeticException on overflow rather than wrapping.
        return Math.addExact(sum, Math.multiplyExact(factor, multiplier));
    }

    private static long sumExact(List<Placement> placements, ToLongFunction<Placement> function) {
        // An empty list sums to 0; any overflow throws instead of wrapping.
        long sum = 0L;
        for (Placement placement : placements) {
            sum = Math.addExact(sum, function.applyAsLong(placement));
        }
        return sum;
    }

    private static String resourceSuffix(String id) {
        // Drops the first ten characters without checking that they are the prefix, so
        // "b7_cities:house" gives "house"; an ID shorter than the prefix throws
        // StringIndexOutOfBoundsException.
        return id.substring("b7_cities:".length());
    }

    private static void put(MessageDigest digest, String key, String value) {
        // The key is hashed before its value, so each value in the digest carries its label.
        SourceDescriptor.put(digest, key);
        SourceDescriptor.put(digest, value);
    }

    private static void put(MessageDigest digest, String key, int value) {
        SourceDescriptor.put(digest, key);
        SourceDescriptor.put(digest, value);
    }

    private static void put(MessageDigest digest, String key, long value) {
        SourceDescriptor.put(digest, key);
        SourceDescriptor.put(digest, value);
    }

    private static String finish(MessageDigest digest) {
        // HexFormat.of() emits lowercase hex digits with no separators.
        return HexFormat.of().formatHex(digest.digest());
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }

    public enum Stage {
        COARSE_LAYOUT_SELECTION
    }

    public enum Status {
        /**
         * The only constant, so every result carries the same status.
         */
        PROVISIONAL_NON_AUTHORIZING
    }

    public enum CorridorKind {
        CONTOUR,
        SWITCHBACK,
        TUNNEL_REVIEW_REQUIRED,
        BRIDGE_REVIEW_REQUIRED
    }

    public enum RejectionReason {
        /**
         * The reasons cover sampling gaps, terrain and biome checks, earthwork limits, overlap and
         * space exhaustion, access and corridor failures, and city-mask shape.
         */
        MISSING_COARSE_SAMPLE,
        UNKNOWN_TERRAIN_FACT,
        BIOME_MISMATCH,
        PROTECTED_TERRAIN,
        WET_PAD,
        MISSING_FEATURE_HALO,
        CUT_FILL_LIMIT,
        UNSTAGGERED_COARSE_PAD_RIM,
        NO_SAFE_OPEN_ACCESS_SURFACE,
        PAD_OVERLAP,
        GLOBAL_EARTHWORK_LIMIT,
        EXTERNAL_TRADER_STRADDLES_CITY,
        TRADER_BORDER_DISTANCE,
        NO_CANDIDATE_FOR_REQUIRED_PAD,
        NO_REMAINING_REQUIRED_PAD_SPACE,
        NO_REMAINING_EXTERNAL_TRADER_SPACE,
        NO_SAFE_COARSE_CORRIDOR,
        NO_SAFE_COARSE_HUB,
        NO_SAFE_PAD_ACCESS_CORRIDOR,
        NO_COARSE_PUBLIC_CITY_EXIT,
        DISCONNECTED_CITY_MASK,
        FULL_ENVELOPE_CITY_MASK,
        RECTANGULAR_CITY_MASK,
        MISSING_OWNER_MATERIAL_READ_HALO
    }

    /**
     * Half-open on both axes, compared field by field; compareTo uses the same four fields as
     * record equality, so it agrees with equals.
     */
    public record BlockRect(int minX, int minZ, int maxXExclusive, int maxZExclusive)
            implements Comparable<BlockRect> {
        public BlockRect {
            // At least one block is required on each axis; equal min and max are rejected.
            require(minX < maxXExclusive && minZ < maxZExclusive,
                    "Coarse horizontal bounds are empty or inverted");
            // Exclusive maxima may reach one past the minima's limit, so a rectangle can end
            // exactly on the domain edge.
            require(Math.abs((long) minX) <= 30_000_000L
                    && Math.abs((long) minZ) <= 30_000_000L
                    && Math.abs((long) maxXExclusive) <= 30_000_001L
                    && Math.abs((long) maxZExclusive) <= 30_000_001L,
                    "Coarse horizontal bounds exceed the world domain");
        }

        public int widthBlocks() {
            return Math.subtractExact(maxXExclusive, minX);
        }

        public int depthBlocks() {
            return Math.subtractExact(maxZExclusive, minZ);
        }

        @Override
        public int compareTo(BlockRect other) {
            // Orders by minX, then minZ, then maxXExclusive, then maxZExclusive.
            int compared = Integer.compare(minX, other.minX);
            if (compared == 0) {
                compared = Integer.compare(minZ, other.minZ);
            }
            if (compared == 0) {
                compared = Integer.compare(maxXExclusive, other.maxXExclusive);
            }
            if (compared == 0) {
                compared = Integer.compare(maxZExclusive, other.maxZExclusive);
            }
            return compared;
        }

        CoarseSurfaceSurveyor.Bounds asSurveyBounds() {
            return new CoarseSurfaceSurveyor.Bounds(minX, minZ, maxXExclusive, maxZExclusive);
        }
    }

    /**
     * A placed building on a pad whose tile sizes, access point and road frontage must agree with
     * its block bounds.
     */
    public record BuildingPad(
            String id,
            String demandId,
            String zonePoolId,
            String buildingId,
            String multibuildingId,
            String catalogBuildingEvidenceRootSha256,
            CityBuildingMetadataAdapter.Direction rotation,
            int widthTiles,
            int depthTiles,
            BlockRect bounds,
            int surfaceY,
            int accessX,
            int accessZ,
            CityBuildingMetadataAdapter.Direction accessFacing,
            String primaryRoadFrontageId,
            int primaryRoadFrontageX,
            int primaryRoadFrontageZ,
            CityBuildingMetadataAdapter.Direction primaryRoadFrontageSide,
            boolean primaryTrader,
            boolean insideCity,
            int distanceFromCityBorderBlocks
    ) {
        public BuildingPad {
            Objects.requireNonNull(rotation, "building rotation");
            Objects.requireNonNull(bounds, "building pad bounds");
            Objects.requireNonNull(accessFacing, "building access facing");
            require(primaryRoadFrontageId != null && !primaryRoadFrontageId.isBlank(),
                    "Building primary road-frontage ID is empty");
            Objects.requireNonNull(primaryRoadFrontageSide, "building primary road-frontage side");
            // Tile counts are checked against bounds as given, so they must already be the rotated
            // sizes: widthTiles 2 needs a 32-block-wide pad.
            require(widthTiles >= 1 && depthTiles >= 1
                            && bounds.widthBlocks() == Math.multiplyExact(widthTiles, 16)
                            && bounds.depthBlocks() == Math.multiplyExact(depthTiles, 16),
                    "Building pad differs from its rotated catalog dimensions");
            // Both access points must lie inside the half-open pad, so x equal to maxXExclusive is
            // rejected.
            require(accessX >= bounds.minX() && accessX < bounds.maxXExclusive()
                            && accessZ >= bounds.minZ() && accessZ < bounds.maxZExclusive(),
                    "Building primary entrance escapes its rotated pad");
            require(primaryRoadFrontageX >= bounds.minX()
                            && primaryRoadFrontageX < bounds.maxXExclusive()
                            && primaryRoadFrontageZ >= bounds.minZ()
                            && primaryRoadFrontageZ < bounds.maxZExclusive(),
                    "Building primary road frontage escapes its rotated pad");
            // Only primary traders are checked: such a pad must be inside the city exactly when
            // its border distance is 0; other pads skip the check.
            require(!primaryTrader || insideCity == (distanceFromCityBorderBlocks == 0),
                    "PRIMARY_TRADER location classification is inconsistent");
        }
    }

    public record PublicSpacePad(
            String id,
            String minimumId,
            TerracedCityRequirementSet.PublicSpaceKind kind,
            BlockRect bounds,
            int surfaceY,
            int accessX,
            int accessZ
    ) {
        /**
         * The access point must lie inside the pad, with the same half-open bounds as building
         * pads.
         */
        public PublicSpacePad {
            Objects.requireNonNull(kind, "public-space kind");
            Objects.requireNonNull(bounds, "public-space bounds");
            require(accessX >= bounds.minX() && accessX < bounds.maxXExclusive()
                            && accessZ >= bounds.minZ() && accessZ < bounds.maxZExclusive(),
                    "Public-space access escapes its pad");
        }
    }

    /** A zone pool and its sorted, de-duplicated building chunks. */
    public record ZoneCluster(String zonePoolId,
                              List<TerracedCityRequirementSet.ChunkCell> chunks) {
        public ZoneCluster {
            // The prefix check here is what lets resourceSuffix strip a fixed length from zone
            // IDs.
            require(zonePoolId != null && zonePoolId.startsWith("b7_cities:"),
                    "Zone cluster has an invalid ID");
            // The TreeSet sorts the chunks and drops duplicates, and copyOf makes the stored list
            // unmodifiable.
            var sorted = List.copyOf(new TreeSet<>(Objects.requireNonNull(chunks, "zone chunks")));
            // Emptiness is checked after de-duplication; the list is reassigned so the record
            // keeps the sorted copy.
            require(!sorted.isEmpty(), "Zone cluster has no building chunks");
            chunks = sorted;
        }
    }

    /** A road-access block just outside one side of its bound lot. */
    public record RoadAccessAnchor(
            int blockX,
            int roadSurfaceY,
            int blockZ,
            CityBuildingMetadataAdapter.Direction facing,
            BlockRect lotBounds
    ) {
        public RoadAccessAnchor {
            Objects.requireNonNull(facing, "road-access facing");
            Objects.requireNonNull(lotBounds, "road-access lot bounds");
            require(Math.abs((long) blockX) <= 30_000_000L
                            && Math.abs((long) blockZ) <= 30_000_000L,
                    "Road-access anchor exceeds the world domain");
            // The anchor must sit beyond the facing edge and within the lot's span on the other
            // axis: for lot (0, 0, 16, 16) facing NORTH, (5, -1) passes but (5, 0) or (16, -1)
            // fails.
            boolean outsideLot = switch (facing) {
                case NORTH -> blockZ < lotBounds.minZ()
                        && blockX >= lotBounds.minX()
                        && blockX < lotBounds.maxXExclusive();
                case EAST -> blockX >= lotBounds.maxXExclusive()
                        && blockZ >= lotBounds.minZ()
                        && blockZ < lotBounds.maxZExclusive();
                case SOUTH -> blockZ >= lotBounds.maxZExclusive()
                        && blockX >= lotBounds.minX()
                        && blockX < lotBounds.maxXExclusive();
                case WEST -> blockX < lotBounds.minX()
                        && blockZ >= lotBounds.minZ()
                        && blockZ < lotBounds.maxZExclusive();
            };
            require(outsideLot, "Road-access anchor is not outside its bound lot");
        }

        public TerracedCityRequirementSet.ChunkCell chunk() {
            // floorDiv keeps negative blocks in the right cell, so block -1 lies in chunk -1, not
            // chunk 0.
            return new TerracedCityRequirementSet.ChunkCell(
                    Math.floorDiv(blockX, 16),
                    Math.floorDiv(blockZ, 16));
        }
    }

    /** A coarse corridor hint; it never approves exact construction. */
    public record CorridorHint(
            String id,
            String ownerId,
            TerracedCityRequirementSet.ChunkCell start,
            TerracedCityRequirementSet.ChunkCell end,
            RoadAccessAnchor roadAccessAnchor,
            CorridorKind kind,
            List<TerracedCityRequirementSet.ChunkCell> path,
            int minimumSurfaceY,
            int maximumSurfaceY,
            int maximumStepBlocks,
            int waterCells,
            int riskScore,
            int travelSurfaceWidthBlocks,
            int engineeringReadWidthBlocks
    ) {
        /**
         * Several validations must pass; the path is stored only after all of them succeed.
         */
        public CorridorHint {
            Objects.requireNonNull(start, "corridor start");
            Objects.requireNonNull(end, "corridor end");
            Objects.requireNonNull(roadAccessAnchor, "corridor road-access anchor");
            Objects.requireNonNull(kind, "corridor kind");
            // The path is copied first so every check runs against the list the record keeps.
            var route = List.copyOf(Objects.requireNonNull(path, "corridor path"));
            require(!route.isEmpty() && route.getFirst().equals(start) && route.getLast().equals(end),
                    "Coarse corridor path endpoints differ");
            // The route must begin in the chunk that holds the anchor block.
            require(roadAccessAnchor.chunk().equals(start),
                    "Coarse corridor start differs from its lot-side road-access anchor");
            // A one-cell route is allowed only when roadAccessAtChunkCenter reports false for the
            // anchor and start.
            require(route.size() > 1 || !roadAccessAtChunkCenter(roadAccessAnchor, start),
                    "A chunk-centred outer port requires an adjacent road node");
            // The engineering read width may not be narrower than the travel surface width.
            require(minimumSurfaceY <= maximumSurfaceY && maximumStepBlocks >= 0
                            && waterCells >= 0 && riskScore >= 0
                            && travelSurfaceWidthBlocks >= 1
                            && engineeringReadWidthBlocks >= travelSurfaceWidthBlocks,
                    "Coarse corridor observations are invalid");
            var accessStrip = centeredBlockBox(
                    roadAccessAnchor.blockX(), roadAccessAnchor.blockZ(), travelSurfaceWidthBlocks);
            // The strip of travel width around the anchor may not enter the lot it serves.
            require(!intersects(accessStrip, roadAccessAnchor.lotBounds()),
                    "Coarse road/footpath access strip intersects its owner lot");
            // The strip's edge nearest the lot must equal the lot's facing edge: facing NORTH with
            // lot minZ 0 needs strip maxZExclusive 0.
            boolean flush = switch (roadAccessAnchor.facing()) {
                case NORTH -> accessStrip.maxZExclusive() == roadAccessAnchor.lotBounds().minZ();
                case EAST -> accessStrip.minX() == roadAccessAnchor.lotBounds().maxXExclusive();
                case SOUTH -> accessStrip.minZ() == roadAccessAnchor.lotBounds().maxZExclusive();
                case WEST -> accessStrip.maxXExclusive() == roadAccessAnchor.lotBounds().minX();
            };
            require(flush, "Coarse road/footpath access strip is not flush with its owner lot");
            path = route;
        }

        public boolean exactConstructionApproved() {
            // Always false, so no corridor hint can approve exact construction.
            return false;
        }
    }
}
