/*
 * Picks a deterministic spawn block for the pine-forest capital of a persisted layout and packages
 * it as a validated Arrival. select finds the capital and delegates to the street search. The
 * search flood-fills the chunk cells outside the shape and turns every chunk side facing that
 * exterior into an edge segment. It keeps only streets joined to a boundary-touching street,
 * scores each of their blocks by the street blocks in the square around it, and then takes the
 * highest-scoring group that has a block whose whole square lies within the edge-distance band.
 * Edge distances are memoised per column in a map that one search reuses across all candidates.
 */
package com.ixnovik.cities.city.runtime;

import com.ixnovik.cities.biome.DtcBiomeRole;
import com.ixnovik.cities.city.model.CapitalCity;
import com.ixnovik.cities.city.model.CapitalSettlementLayout;
import com.ixnovik.cities.city.model.CityChunk;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;

/**
 * Deterministically selects the initial arrival point inside the planned pine capital.
 *
 * <p>The chosen block lies on a street reachable from the city boundary, and every block of the
 * respawn-radius square around it keeps a distance of 50–100 blocks to the nearest exposed edge
 * of the city shape.</p>
 */
public final class CapitalArrivalSelector {
    /**
     * Lower bound of the band, inclusive up to DISTANCE_EPSILON; the upper bound below is treated
     * the same way.
     */
    public static final int MINIMUM_LANDING_EDGE_DISTANCE_BLOCKS = 50;
    public static final int MAXIMUM_LANDING_EDGE_DISTANCE_BLOCKS = 100;
    /**
     * Caps the landing square at 65 by 65, or 4225 columns, which bounds the per-candidate
     * distance checks.
     */
    public static final int MAXIMUM_SUPPORTED_RESPAWN_RADIUS_BLOCKS = 32;

    /**
     * Limit on the padded bounding box that the exterior flood fill may visit, applied to each
     * side and to the area.
     */
    private static final long MAXIMUM_EXTERIOR_FLOOD_CELLS = 1_000_000;
    /** The distance cache is cleared once it holds this many columns. */
    static final int MAXIMUM_CACHED_DISTANCE_COLUMNS = 131_072;
    /**
     * Tolerance for distances that come out of sqrt, so a value such as 49.9999999995 still counts
     * as reaching 50.
     */
    private static final double DISTANCE_EPSILON = 0.000000001D;
    /**
     * Order is -Z, +X, +Z, -X; the flood fill, the street reachability search and the exterior
     * test all walk this list.
     */
    private static final List<Cell> CARDINAL_DIRECTIONS = List.of(new Cell(0, -1), new Cell(1, 0), new Cell(0, 1), new Cell(-1, 0));

    /**
     * Static helpers only; never instantiated.
     */
    private CapitalArrivalSelector() {
    }

    /**
     * @param capitalId selected pine capital identifier
     * @param biomeRole always {@link DtcBiomeRole#PINE_FOREST}
     * @param localStreet street chunk owning the spawn suggestion
     * @param spawnSuggestion center block of the landing envelope
     * @param yaw initial yaw toward the middle of the capital's center chunk
     * @param plannedEdgeDistanceBlocks distance of the spawn block to the nearest exposed edge
     * @param minimumLandingEdgeDistanceBlocks smallest edge distance within the landing envelope
     * @param maximumLandingEdgeDistanceBlocks largest edge distance within the landing envelope
     * @param respawnRadiusBlocks respawn radius of the landing envelope
     * @param streetLandingCandidates street blocks covered by the landing envelope
     */
    public record Arrival(
        String capitalId,
        DtcBiomeRole biomeRole,
        CityChunk localStreet,
        BlockPos spawnSuggestion,
        float yaw,
        double plannedEdgeDistanceBlocks,
        double minimumLandingEdgeDistanceBlocks,
        double maximumLandingEdgeDistanceBlocks,
        int respawnRadiusBlocks,
        int streetLandingCandidates
    ) {
        /**
         * Runtime output is geometry-checked when constructed so manual records cannot violate the contract.
         */
        public Arrival {
            // Computed first so an out-of-range radius throws before any other field is checked;
            // the count also bounds streetLandingCandidates below.
            int candidates = CapitalArrivalSelector.landingCandidateCount(respawnRadiusBlocks);
            if (capitalId == null || capitalId.isBlank()) {
                throw new IllegalArgumentException("Capital arrival ID is blank");
            }
            if (biomeRole != DtcBiomeRole.PINE_FOREST) {
                throw new IllegalArgumentException("Initial arrival must belong to the pine capital");
            }
            java.util.Objects.requireNonNull(localStreet, "arrival street");
            // Normalised through immutable() so the stored component is not a mutable position
            // that another holder could change.
            spawnSuggestion = java.util.Objects.requireNonNull(spawnSuggestion, "arrival spawn suggestion").immutable();
            // Rejects non-finite values, a min or max outside the band, a planned distance outside
            // [min, max], and counts outside 1..(2r+1)²; for example, with radius 2 a count of 26
            // fails because the square has only 25 columns.
            if (!Float.isFinite(yaw) || !Double.isFinite(plannedEdgeDistanceBlocks) || !Double.isFinite(minimumLandingEdgeDistanceBlocks) || !Double.isFinite(maximumLandingEdgeDistanceBlocks)
                || minimumLandingEdgeDistanceBlocks + DISTANCE_EPSILON < MINIMUM_LANDING_EDGE_DISTANCE_BLOCKS
                || maximumLandingEdgeDistanceBlocks - DISTANCE_EPSILON > MAXIMUM_LANDING_EDGE_DISTANCE_BLOCKS
                || minimumLandingEdgeDistanceBlocks - DISTANCE_EPSILON > plannedEdgeDistanceBlocks
                || maximumLandingEdgeDistanceBlocks + DISTANCE_EPSILON < plannedEdgeDistanceBlocks
                || streetLandingCandidates < 1 || streetLandingCandidates > candidates) {
                throw new IllegalArgumentException("Capital arrival geometry is invalid");
            }
        }

        /**
         * @return the number of columns in the respawn-radius square
         */
        public int landingCandidateCount() {
            return CapitalArrivalSelector.landingCandidateCount(respawnRadiusBlocks);
        }

        /**
         * BlockPos is mutable and Arrival must be an immutable plan record.
         *
         * @return an immutable copy of the spawn suggestion
         */
        public BlockPos spawnSuggestion() {
            return spawnSuggestion.immutable();
        }
    }

    /**
     * Selects the arrival point in the layout's pine-forest capital.
     *
     * @param layout persisted settlement layout
     * @param respawnRadiusBlocks respawn radius in 0..32
     */
    public static Arrival select(CapitalSettlementLayout layout, int respawnRadiusBlocks) {
        // Called only for its range check, so a bad radius fails before the layout is read.
        landingCandidateCount(respawnRadiusBlocks);
        // Only the first pine-forest capital in list order is used; any further ones are ignored.
        CapitalCity city = java.util.Objects.requireNonNull(layout, "persisted capital settlement layout")
            .capitals()
            .stream()
            .filter(capital -> capital.biomeRole() == DtcBiomeRole.PINE_FOREST)
            .findFirst()
            .orElseThrow(() -> new IllegalArgumentException("Persisted capital layout has no pine-forest capital"));
        // The selected coordinates are block offsets on the same grid as the shape's chunks, which
        // is why they are added to the center chunk's block origin below.
        StreetSelection selection = selectStreet(city.shape().chunks(), city.streets(), respawnRadiusBlocks);
        // multiplyExact throws on overflow instead of wrapping to a far-away position.
        int originX = Math.multiplyExact(city.centerChunkX(), 16);
        int originZ = Math.multiplyExact(city.centerChunkZ(), 16);
        // Y is one block above the city ground level.
        BlockPos spawn = new BlockPos(
            Math.addExact(originX, selection.localBlockX()),
            Math.addExact(city.cityGroundY(), 1),
            Math.addExact(originZ, selection.localBlockZ())
        );
        // The middle of the center chunk, eight blocks into it on each axis.
        int centerX = Math.addExact(originX, 8);
        int centerZ = Math.addExact(originZ, 8);
        // atan2(-dx, dz) follows Minecraft's yaw convention, where 0 faces +Z and -90 faces +X; if
        // the center is 10 blocks east (dx=10, dz=0), the result is atan2(-10, 0) = -90, so the
        // player faces east toward it.
        float yaw = (float) StrictMath.toDegrees(
            StrictMath.atan2(-((double) centerX - spawn.getX()), (double) centerZ - spawn.getZ())
        );
        // The Arrival constructor checks the same band again, so a selection that drifted out of
        // it would throw here.
        return new Arrival(
            city.id(),
            city.biomeRole(),
            selection.chunk(),
            spawn,
            yaw,
            selection.edgeDistanceBlocks(),
            selection.minimumLandingEdgeDistanceBlocks(),
            selection.maximumLandingEdgeDistanceBlocks(),
            selection.respawnRadiusBlocks(),
            selection.streetLandingCandidates()
        );
    }

    /** @param respawnRadiusBlocks respawn radius in 0..32 */
    public static int landingCandidateCount(int respawnRadiusBlocks) {
        // Every public entry point calls this first, so it also serves as the shared radius
        // validator.
        if (respawnRadiusBlocks < 0 || respawnRadiusBlocks > MAXIMUM_SUPPORTED_RESPAWN_RADIUS_BLOCKS) {
            throw new IllegalArgumentException("Respawn radius must be between 0 and 32 blocks for the bounded capital-arrival search");
        }
        // The side of the square is 2r+1; radius 32 gives 65 and 4225 columns.
        int side = Math.addExact(Math.multiplyExact(respawnRadiusBlocks, 2), 1);
        return Math.multiplyExact(side, side);
    }

    /**
     * Checks every block of the respawn-radius square around the spawn suggestion.
     *
     * @param spawnSuggestion center block
     * @param respawnRadiusBlocks square radius; bounded to 32 blocks
     * @param maySeal boundary predicate
     * @return false if any block fails the predicate or a coordinate overflows
     */
    public static boolean isLandingEnvelopeWithin(BlockPos spawnSuggestion, int respawnRadiusBlocks, Predicate<BlockPos> maySeal) {
        java.util.Objects.requireNonNull(spawnSuggestion, "spawn suggestion");
        java.util.Objects.requireNonNull(maySeal, "landing-envelope boundary");
        // Only validates the radius; the count itself is not needed.
        landingCandidateCount(respawnRadiusBlocks);
        // Visits rows by Z, then columns by X, and stops at the first failing column.
        for (int offsetZ = -respawnRadiusBlocks; offsetZ <= respawnRadiusBlocks; offsetZ++) {
            for (int offsetX = -respawnRadiusBlocks; offsetX <= respawnRadiusBlocks; offsetX++) {
                int x;
                int z;
                // A column whose coordinate cannot be represented as an int makes the envelope
                // fail instead of throwing.
                try {
                    x = Math.addExact(spawnSuggestion.getX(), offsetX);
                    z = Math.addExact(spawnSuggestion.getZ(), offsetZ);
                } catch (ArithmeticException error) {
                    return false;
                }
                // Each column is tested at the center's Y; only X and Z vary.
                if (!maySeal.test(new BlockPos(x, spawnSuggestion.getY(), z))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Selects the arrival street using a fresh distance cache.
     *
     * @param shapeChunks every final-shape chunk; must contain all streets
     * @param streets street chunks of the city
     * @param respawnRadiusBlocks square radius of the landing envelope
     */
    static StreetSelection selectStreet(
        Set<CityChunk> shapeChunks,
        Set<CityChunk> streets,
        int respawnRadiusBlocks
    ) {
        // A new map per call means no cached distance survives from one call to the next.
        return selectStreetWithDistanceCache(shapeChunks, streets, respawnRadiusBlocks, new HashMap<>());
    }

    /**
     * Selects the street block whose landing envelope covers the most street blocks and stays within
     * the 50–100 block edge-distance band. The cache is cleared before use.
     *
     * @param shapeChunks final buildable city shape
     * @param streets committed street graph
     * @param respawnRadiusBlocks square radius in 0..32
     * @param distanceCache cache of edge distances per block column
     * @return the selected envelope center
     */
    static StreetSelection selectStreetWithDistanceCache(
        Set<CityChunk> shapeChunks,
        Set<CityChunk> streets,
        int respawnRadiusBlocks,
        Map<Long, Double> distanceCache
    ) {
        // Called only for validation; throws for a radius outside 0..32.
        landingCandidateCount(respawnRadiusBlocks);
        // The cache key holds only the coordinates, so entries computed for another shape would be
        // wrong here; clearing prevents reuse.
        java.util.Objects.requireNonNull(distanceCache, "arrival distance cache").clear();
        // Snapshots of the inputs; later changes to the caller's sets do not affect this search.
        Set<CityChunk> shape = Set.copyOf(java.util.Objects.requireNonNull(shapeChunks, "capital shape chunks"));
        Set<CityChunk> streetChunks = Set.copyOf(java.util.Objects.requireNonNull(streets, "capital streets"));
        // Every street must be a shape chunk, and both sets must be non-empty.
        if (shape.isEmpty() || streetChunks.isEmpty() || !shape.containsAll(streetChunks)) {
            throw new IllegalArgumentException("Capital arrival requires non-empty streets inside the city shape");
        }
        // Cells inside enclosed holes are not reached by the flood fill, so they do not count as
        // exterior.
        Exterior exterior = Exterior.of(shape);
        List<EdgeSegment> edges = exposedEdges(shape, exterior.outside());
        // Streets that border only an enclosed hole are not starting points, because the hole is
        // not in the outside set.
        Set<CityChunk> streetStarts = new HashSet<>();
        for (CityChunk street : streetChunks) {
            if (touchesExterior(street, exterior.outside())) {
                streetStarts.add(street);
            }
        }
        if (streetStarts.isEmpty()) {
            throw new IllegalArgumentException("Capital arrival street graph does not touch the exterior city boundary");
        }
        // Streets that cannot be reached from a start through 4-connected streets are never
        // candidates, although they still count toward coverage.
        Set<CityChunk> reachableStreets = reachableStreets(streetChunks, streetStarts);

        // Keys are coverage counts in descending order, so the loop below tries the best-covered
        // group first.
        Map<Integer, List<LandingCandidate>> bestInBlock = new TreeMap<>(Comparator.reverseOrder());
        // Sorting the chunks gives each candidate list a fixed order that does not depend on hash
        // iteration.
        for (CityChunk street : reachableStreets.stream().sorted().toList()) {
            // Long arithmetic lets extreme chunk coordinates be detected and skipped instead of
            // wrapping.
            long originX = (long) street.x() * 16L;
            long originZ = (long) street.z() * 16L;
            for (int localZ = 0; localZ < 16; localZ++) {
                for (int localX = 0; localX < 16; localX++) {
                    long absoluteX = originX + localX;
                    long absoluteZ = originZ + localZ;
                    if (absoluteX < Integer.MIN_VALUE || absoluteX > Integer.MAX_VALUE
                        || absoluteZ < Integer.MIN_VALUE || absoluteZ > Integer.MAX_VALUE) {
                        continue;
                    }
                    // For example, a radius-0 square covers one block, so its score is 1 when that
                    // block is on a street and -1 when it leaves the shape.
                    int candidateCount = evaluateShapeAndStreetCoverage(
                        (int) absoluteX,
                        (int) absoluteZ,
                        respawnRadiusBlocks,
                        shape,
                        streetChunks
                    );
                    // A score of -1 means the square left the shape, so that block is never a
                    // candidate.
                    if (candidateCount >= 0) {
                        bestInBlock
                            .computeIfAbsent(candidateCount, ignored -> new ArrayList<>())
                            .add(new LandingCandidate(street, (int) absoluteX, (int) absoluteZ, candidateCount));
                    }
                }
            }
        }

        // The first group that has any block with a valid envelope wins, even if a lower group has
        // larger margins; a block covering 25 street blocks with margin 1 beats one covering 24
        // with margin 40.
        for (List<LandingCandidate> count : bestInBlock.values()) {
            StreetSelection selected = null;
            for (LandingCandidate candidate : count) {
                // Null when any column of the square falls outside the band.
                LandingEnvelope envelope = evaluateDistanceEnvelope(
                    candidate.localBlockX(),
                    candidate.localBlockZ(),
                    respawnRadiusBlocks,
                    edges,
                    distanceCache
                );
                if (envelope == null) {
                    continue;
                }
                // The center distance is usually a cache hit from the envelope check; it is
                // recomputed only if the cache was cleared after reaching its size limit.
                StreetSelection value = new StreetSelection(
                    candidate.chunk(),
                    candidate.localBlockX(),
                    candidate.localBlockZ(),
                    cachedMinimumEdgeDistanceBlocks(candidate.localBlockX(), candidate.localBlockZ(), edges, distanceCache),
                    envelope.minimumEdgeDistanceBlocks(),
                    envelope.maximumEdgeDistanceBlocks(),
                    respawnRadiusBlocks,
                    candidate.streetCandidates()
                );
                // Coverage is equal within a group, so the choice comes down to safety margin,
                // then the smallest Z, then the smallest X.
                if (isBetter(value, selected)) {
                    selected = value;
                }
            }
            if (selected != null) {
                return selected;
            }
        }
        // Reached when every group is empty or no block in any group has a valid envelope.
        throw new IllegalArgumentException("Capital has no boundary-connected street with a safe 50-100 block arrival envelope");
    }

    /** Distance from the block center to the nearest exposed edge of the shape. */
    static double minimumEdgeDistanceBlocks(int localBlockX, int localBlockZ, Set<CityChunk> shapeChunks) {
        // Rebuilds the exterior and edge list on each call, with no cache, so it is meant for
        // single queries.
        Set<CityChunk> shape = Set.copyOf(java.util.Objects.requireNonNull(shapeChunks, "shape chunks"));
        return minimumEdgeDistanceBlocks(localBlockX, localBlockZ, exposedEdges(shape, Exterior.of(shape).outside()));
    }

    /**
     * Returns the number of street blocks in the inclusive respawn-radius square,
     * or -1 when the square leaves the shape or the int coordinate range.
     */
    static int evaluateShapeAndStreetCoverage(int centerX, int centerZ, int radius, Set<CityChunk> shape, Set<CityChunk> streets) {
        // Long bounds make a square that runs past the int range return -1 instead of overflowing.
        long minimumX = (long) centerX - radius;
        long maximumX = (long) centerX + radius;
        long minimumZ = (long) centerZ - radius;
        long maximumZ = (long) centerZ + radius;
        if (minimumX < Integer.MIN_VALUE || maximumX > Integer.MAX_VALUE || minimumZ < Integer.MIN_VALUE || maximumZ > Integer.MAX_VALUE) {
            return -1;
        }
        // floorDiv rounds toward negative infinity, so block -1 maps to chunk -1, not chunk 0.
        int minimumChunkX = Math.floorDiv((int) minimumX, 16);
        int maximumChunkX = Math.floorDiv((int) maximumX, 16);
        int minimumChunkZ = Math.floorDiv((int) minimumZ, 16);
        int maximumChunkZ = Math.floorDiv((int) maximumZ, 16);
        int coveredStreetBlocks = 0;
        for (int chunkZ = minimumChunkZ; chunkZ <= maximumChunkZ; chunkZ++) {
            long chunkMinimumZ = (long) chunkZ * 16L;
            // Rows are the overlap of the square's Z range with this chunk's 16 rows; with center
            // z=5 and radius 8 the range is -3..13, which gives 3 rows in chunk -1 and 14 rows in
            // chunk 0, for a total of 17 = 2·8+1.
            int rows = Math.toIntExact(Math.min(maximumZ, chunkMinimumZ + 15L) - Math.max(minimumZ, chunkMinimumZ) + 1L);
            for (int chunkX = minimumChunkX; chunkX <= maximumChunkX; chunkX++) {
                CityChunk chunk = new CityChunk(chunkX, chunkZ);
                // One overlapped chunk outside the shape rejects the whole square at once.
                if (!shape.contains(chunk)) {
                    return -1;
                }
                if (streets.contains(chunk)) {
                    long chunkMinimumX = (long) chunkX * 16L;
                    // Columns are the X overlap, computed the same way as rows; street chunks add
                    // columns times rows to the score.
                    int columns = Math.toIntExact(Math.min(maximumX, chunkMinimumX + 15L) - Math.max(minimumX, chunkMinimumX) + 1L);
                    coveredStreetBlocks = Math.addExact(coveredStreetBlocks, Math.multiplyExact(columns, rows));
                }
            }
        }
        return coveredStreetBlocks;
    }

    private static LandingEnvelope evaluateDistanceEnvelope(
        int centerX,
        int centerZ,
        int respawnRadiusBlocks,
        List<EdgeSegment> edges,
        Map<Long, Double> distanceCache
    ) {
        // The center is checked first, so a center outside the band skips the rest of the square.
        double center = cachedMinimumEdgeDistanceBlocks(centerX, centerZ, edges, distanceCache);
        if (!isLandingDistance(center)) {
            return null;
        }
        double minimumDistance = center;
        double maximumDistance = center;
        // Checks the other (2r+1)²−1 columns; addExact throws on overflow instead of wrapping.
        for (int offsetZ = -respawnRadiusBlocks; offsetZ <= respawnRadiusBlocks; offsetZ++) {
            for (int offsetX = -respawnRadiusBlocks; offsetX <= respawnRadiusBlocks; offsetX++) {
                if (offsetX == 0 && offsetZ == 0) {
                    continue;
                }
                double distance = cachedMinimumEdgeDistanceBlocks(
                    Math.addExact(centerX, offsetX),
                    Math.addExact(centerZ, offsetZ),
                    edges,
                    distanceCache
                );
                if (!isLandingDistance(distance)) {
                    return null;
                }
                // The min and max of the square include the center, because both start from its
                // distance.
                minimumDistance = StrictMath.min(minimumDistance, distance);
                maximumDistance = StrictMath.max(maximumDistance, distance);
            }
        }
        return new LandingEnvelope(minimumDistance, maximumDistance);
    }

    private static boolean isLandingDistance(double distance) {
        // Both ends are inclusive within the epsilon, so 100.0000000005 is still accepted.
        return distance + DISTANCE_EPSILON >= MINIMUM_LANDING_EDGE_DISTANCE_BLOCKS
            && distance - DISTANCE_EPSILON <= MAXIMUM_LANDING_EDGE_DISTANCE_BLOCKS;
    }

    private static double cachedMinimumEdgeDistanceBlocks(
        int localBlockX,
        int localBlockZ,
        List<EdgeSegment> edges,
        Map<Long, Double> distanceCache
    ) {
        // X fills the high 32 bits and Z the low 32; the mask stops a negative Z from
        // sign-extending over X, so x=1, z=-1 becomes 0x00000001_FFFFFFFF.
        long key = (((long) localBlockX) << 32) ^ (localBlockZ & 0xFFFF_FFFFL);
        Double cached = distanceCache.get(key);
        if (cached != null) {
            return cached;
        }
        double distance = minimumEdgeDistanceBlocks(localBlockX, localBlockZ, edges);
        // When full, the whole map is dropped rather than evicting entries, so it never holds more
        // than the cap; dropped columns are recomputed on their next lookup.
        if (distanceCache.size() >= MAXIMUM_CACHED_DISTANCE_COLUMNS) {
            distanceCache.clear();
        }
        distanceCache.put(key, distance);
        return distance;
    }

    /**
     * A null current means this is the first valid candidate, so it is always taken.
     */
    private static boolean isBetter(StreetSelection candidate, StreetSelection current) {
        if (current == null) {
            return true;
        }
        if (candidate.streetLandingCandidates() != current.streetLandingCandidates()) {
            return candidate.streetLandingCandidates() > current.streetLandingCandidates();
        }
        double candidateMargin = candidate.safetyMarginBlocks();
        double currentMargin = current.safetyMarginBlocks();
        // Margins within the epsilon count as equal, so floating-point noise falls through to the
        // coordinate tie-break.
        if (StrictMath.abs(candidateMargin - currentMargin) > DISTANCE_EPSILON) {
            return candidateMargin > currentMargin;
        }
        // The coordinate tie-break prefers the smaller Z and then the smaller X, which makes the
        // result independent of candidate order.
        if (candidate.localBlockZ() != current.localBlockZ()) {
            return candidate.localBlockZ() < current.localBlockZ();
        }
        return candidate.localBlockX() < current.localBlockX();
    }

    /**
     * Measures from the block's center point to the nearest edge segment by clamping the point
     * into the segment's bounds; block (3,3) samples (3.5,3.5), and an edge along z=0 for x 0..16
     * gives nearest point (3.5,0) and distance 3.5.
     */
    private static double minimumEdgeDistanceBlocks(long localBlockX, long localBlockZ, List<EdgeSegment> edges) {
        double sampleX = localBlockX + 0.5D;
        double sampleZ = localBlockZ + 0.5D;
        double minimumSquared = Double.POSITIVE_INFINITY;
        for (EdgeSegment edge : edges) {
            double nearestX = clamp(sampleX, edge.minimumX(), edge.maximumX());
            double nearestZ = clamp(sampleZ, edge.minimumZ(), edge.maximumZ());
            double deltaX = sampleX - nearestX;
            double deltaZ = sampleZ - nearestZ;
            minimumSquared = StrictMath.min(minimumSquared, deltaX * deltaX + deltaZ * deltaZ);
        }
        // The minimum stays infinite only when the edge list is empty.
        if (!Double.isFinite(minimumSquared)) {
            throw new IllegalArgumentException("Capital shape has no exterior edge");
        }
        return StrictMath.sqrt(minimumSquared);
    }

    /**
     * Each side of a shape chunk that faces an outside cell becomes one 16-block segment in block
     * units; sides facing enclosed holes or other shape chunks are not edges.
     */
    private static List<EdgeSegment> exposedEdges(Set<CityChunk> shape, Set<Cell> outside) {
        List<EdgeSegment> edges = new ArrayList<>();
        for (CityChunk chunk : shape.stream().sorted().toList()) {
            double minimumX = chunk.x() * 16D;
            double maximumX = minimumX + 16D;
            double minimumZ = chunk.z() * 16D;
            double maximumZ = minimumZ + 16D;
            // Neighbour coordinates are widened to long so that ±1 cannot overflow an int chunk
            // coordinate.
            if (outside.contains(new Cell(chunk.x(), (long) chunk.z() - 1L))) {
                edges.add(new EdgeSegment(minimumX, maximumX, minimumZ, minimumZ));
            }
            if (outside.contains(new Cell((long) chunk.x() + 1L, chunk.z()))) {
                edges.add(new EdgeSegment(maximumX, maximumX, minimumZ, maximumZ));
            }
            if (outside.contains(new Cell(chunk.x(), (long) chunk.z() + 1L))) {
                edges.add(new EdgeSegment(minimumX, maximumX, maximumZ, maximumZ));
            }
            if (outside.contains(new Cell((long) chunk.x() - 1L, chunk.z()))) {
                edges.add(new EdgeSegment(minimumX, minimumX, minimumZ, maximumZ));
            }
        }
        // Cannot normally happen, because the padded flood always surrounds the shape, but an
        // empty list would make every distance infinite.
        if (edges.isEmpty()) {
            throw new IllegalArgumentException("Capital shape has no exterior edge");
        }
        return List.copyOf(edges);
    }

    /**
     * True when any 4-neighbour of the chunk is an exterior cell.
     */
    private static boolean touchesExterior(CityChunk chunk, Set<Cell> outside) {
        for (Cell direction : CARDINAL_DIRECTIONS) {
            if (outside.contains(new Cell((long) chunk.x() + direction.x(), (long) chunk.z() + direction.z()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Breadth-first search from the sorted start streets over 4-adjacent street chunks.
     */
    private static Set<CityChunk> reachableStreets(Set<CityChunk> streets, Set<CityChunk> starts) {
        Set<CityChunk> reached = new HashSet<>();
        ArrayDeque<CityChunk> pending = new ArrayDeque<>();
        starts.stream().sorted().forEach(pending::addLast);
        while (!pending.isEmpty()) {
            CityChunk current = pending.removeFirst();
            // A chunk can be queued more than once before it is visited; later copies are skipped
            // here.
            if (!reached.add(current)) {
                continue;
            }
            for (Cell direction : CARDINAL_DIRECTIONS) {
                long x = (long) current.x() + direction.x();
                long z = (long) current.z() + direction.z();
                // Neighbours outside the int range cannot be street chunks, so they are not built.
                if (x < Integer.MIN_VALUE || x > Integer.MAX_VALUE || z < Integer.MIN_VALUE || z > Integer.MAX_VALUE) {
                    continue;
                }
                CityChunk neighbor = new CityChunk((int) x, (int) z);
                if (streets.contains(neighbor) && !reached.contains(neighbor)) {
                    pending.addLast(neighbor);
                }
            }
        }
        return Set.copyOf(reached);
    }

    private static double clamp(double value, double minimum, double maximum) {
        return StrictMath.max(minimum, StrictMath.min(value, maximum));
    }

    /**
     * A horizontal segment has minimumZ equal to maximumZ, and a vertical one has minimumX equal
     * to maximumX, so one clamp formula handles both.
     */
    private record EdgeSegment(double minimumX, double maximumX, double minimumZ, double maximumZ) {
    }

    /**
     * Holds the chunk cells outside the shape that can be reached from beyond its bounding box.
     */
    private record Exterior(Set<Cell> outside) {
        private static Exterior of(Set<CityChunk> shape) {
            if (shape.isEmpty()) {
                throw new IllegalArgumentException("Capital shape is empty");
            }
            // Padding by one cell on each side lets the fill pass around the shape, and guarantees
            // the start corner is not a shape cell.
            long minimumX = shape.stream().mapToLong(CityChunk::x).min().orElseThrow() - 1L;
            long maximumX = shape.stream().mapToLong(CityChunk::x).max().orElseThrow() + 1L;
            long minimumZ = shape.stream().mapToLong(CityChunk::z).min().orElseThrow() - 1L;
            long maximumZ = shape.stream().mapToLong(CityChunk::z).max().orElseThrow() + 1L;
            // For shape chunks x 0..9 and z 0..4, the padded box is x -1..10 and z -1..5, which is
            // 12 by 7 = 84 cells.
            long width = Math.addExact(Math.subtractExact(maximumX, minimumX), 1L);
            long depth = Math.addExact(Math.subtractExact(maximumZ, minimumZ), 1L);
            // Keeps the fill and its sets bounded before any cell is visited.
            if (width > MAXIMUM_EXTERIOR_FLOOD_CELLS || depth > MAXIMUM_EXTERIOR_FLOOD_CELLS
                || Math.multiplyExact(width, depth) > MAXIMUM_EXTERIOR_FLOOD_CELLS) {
                throw new IllegalArgumentException("Capital shape envelope is too large for bounded exterior classification");
            }
            Set<Cell> occupied = new HashSet<>();
            for (CityChunk chunk : shape) {
                occupied.add(new Cell(chunk.x(), chunk.z()));
            }
            Set<Cell> outside = new HashSet<>();
            ArrayDeque<Cell> pending = new ArrayDeque<>();
            pending.add(new Cell(minimumX, minimumZ));
            while (!pending.isEmpty()) {
                Cell current = pending.removeFirst();
                // Neighbours are queued without checks and filtered here: off-box, occupied and
                // already-visited cells are dropped.
                if (current.x() < minimumX || current.x() > maximumX || current.z() < minimumZ || current.z() > maximumZ
                    || occupied.contains(current) || !outside.add(current)) {
                    continue;
                }
                for (Cell direction : CARDINAL_DIRECTIONS) {
                    pending.addLast(new Cell(current.x() + direction.x(), current.z() + direction.z()));
                }
            }
            return new Exterior(Set.copyOf(outside));
        }
    }

    /**
     * Long coordinates let the padded box and ±1 offsets extend past the int range without
     * wrapping.
     */
    private record Cell(long x, long z) {
    }

    /**
     * Internal search result; select converts its block offsets to world coordinates.
     */
    record StreetSelection(
        CityChunk chunk,
        int localBlockX,
        int localBlockZ,
        double edgeDistanceBlocks,
        double minimumLandingEdgeDistanceBlocks,
        double maximumLandingEdgeDistanceBlocks,
        int respawnRadiusBlocks,
        int streetLandingCandidates
    ) {
        /**
         * Requires the block to lie in the given chunk and all distances to stay inside the landing band.
         */
        StreetSelection {
            // The floorDiv check ties the block to its chunk even for negative coordinates; block
            // -1 belongs to chunk -1.
            int candidates = landingCandidateCount(respawnRadiusBlocks);
            java.util.Objects.requireNonNull(chunk, "arrival street");
            if (Math.floorDiv(localBlockX, 16) != chunk.x() || Math.floorDiv(localBlockZ, 16) != chunk.z()
                || !Double.isFinite(edgeDistanceBlocks) || !Double.isFinite(minimumLandingEdgeDistanceBlocks)
                || !Double.isFinite(maximumLandingEdgeDistanceBlocks)
                || edgeDistanceBlocks + DISTANCE_EPSILON < MINIMUM_LANDING_EDGE_DISTANCE_BLOCKS
                || edgeDistanceBlocks - DISTANCE_EPSILON > MAXIMUM_LANDING_EDGE_DISTANCE_BLOCKS
                || minimumLandingEdgeDistanceBlocks + DISTANCE_EPSILON < MINIMUM_LANDING_EDGE_DISTANCE_BLOCKS
                || maximumLandingEdgeDistanceBlocks - DISTANCE_EPSILON > MAXIMUM_LANDING_EDGE_DISTANCE_BLOCKS
                || minimumLandingEdgeDistanceBlocks - DISTANCE_EPSILON > edgeDistanceBlocks
                || maximumLandingEdgeDistanceBlocks + DISTANCE_EPSILON < edgeDistanceBlocks
                || streetLandingCandidates < 1 || streetLandingCandidates > candidates) {
                throw new IllegalArgumentException("Capital arrival geometry is invalid");
            }
        }

        /**
         * How far the envelope stays from the nearer band limit; min 60 and max 90 give min(10,
         * 10) = 10, and min 55 and max 70 give min(5, 30) = 5.
         */
        double safetyMarginBlocks() {
            return StrictMath.min(
                minimumLandingEdgeDistanceBlocks - MINIMUM_LANDING_EDGE_DISTANCE_BLOCKS,
                (double) MAXIMUM_LANDING_EDGE_DISTANCE_BLOCKS - maximumLandingEdgeDistanceBlocks
            );
        }
    }

    private record LandingEnvelope(double minimumEdgeDistanceBlocks, double maximumEdgeDistanceBlocks) {
    }

    /**
     * streetCandidates is the square's street-block count from evaluateShapeAndStreetCoverage,
     * which is also its key in the grouping map.
     */
    private record LandingCandidate(CityChunk chunk, int localBlockX, int localBlockZ, int streetCandidates) {
    }
}
