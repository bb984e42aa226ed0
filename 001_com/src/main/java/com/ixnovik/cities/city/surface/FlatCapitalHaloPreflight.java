/*
 * Checks, without writing anything, that one city's exterior halo can be built. The city must
 * match its height atlas, and every atlas-targeted chunk in the city's padded bounding box must
 * carry the right ownership claim. Exterior halo chunks must also hold no protected content, and
 * the natural terrain sampled inside and along their edges must be observed, unmodified, inside
 * the atlas budget and close to the targets. inspect drives the check and shares one sample map
 * with sample and seam, so each column is observed at most once. The first failure is returned as
 * a Failure value, and success yields a certificate with the city id, atlas hash, counts and
 * sampled columns.
 */
package com.ixnovik.cities.city.surface;

import com.ixnovik.cities.city.model.CityChunk;
import com.ixnovik.cities.city.model.CityShape;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * No-write check of one city's exterior halo against its height atlas, ownership claims
 * and observed natural terrain.  Success yields only a diagnostic certificate.
 */
public final class FlatCapitalHaloPreflight {
    /**
     * Upper limit on chunks in the padded bounding box; a larger box fails with BOUNDS before any
     * claim or terrain lookup.
     */
    public static final int MAX_CANDIDATE_CHUNKS = 10_000;
    /**
     * Cap on distinct columns cached in one inspection; once it is reached, sampling any new
     * column fails with BOUNDS.
     */
    public static final int MAX_SAMPLED_COLUMNS = 65_536;
    private static final int SIDE = 16;
    /**
     * Eight offsets within a 16 by 16 chunk: the four corners and the midpoints of the four edges,
     * e.g. (8, 0) and (15, 8).
     */
    private static final int[][] SAMPLES = {
            {0, 0}, {SIDE - 1, 0}, {0, SIDE - 1}, {SIDE - 1, SIDE - 1},
            {SIDE / 2, 0}, {SIDE / 2, SIDE - 1}, {0, SIDE / 2}, {SIDE - 1, SIDE / 2}
    };

    private FlatCapitalHaloPreflight() {
    }

    @FunctionalInterface
    public interface ClaimLookup {
        /**
         * Takes absolute chunk coordinates; an empty result fails the check for any chunk that has
         * at least one target height.
         */
        Optional<FlatCapitalHaloOwnership.Claim> ownerAtChunk(int chunkX, int chunkZ);
    }

    /** Terrain evidence consulted before anything is written. */
    public interface NaturalEvidence {
        /**
         * Takes absolute block coordinates; an empty result fails the check with
         * MISSING_OBSERVATION.
         */
        Optional<Column> observe(int x, int z);

        /**
         * Takes absolute chunk coordinates; seam converts block coordinates with floorDiv before
         * calling it.
         */
        boolean hasProtectedContent(int chunkX, int chunkZ);
    }

    /**
     * Both flags must be true and firstFreeY must lie in the atlas budget range for sample to
     * accept the column.
     */
    public record Column(int firstFreeY, boolean unmodified, boolean safeSurfaceAndMaterial) {
    }

    /**
     * NONE is the only value paired with a certificate; every other value names the first check
     * that failed.
     */
    public enum Failure {
        NONE,
        ATLAS_MISMATCH,
        BOUNDS,
        OWNERSHIP,
        ENCLOSED_HOLE,
        MISSING_OBSERVATION,
        UNSAFE_OBSERVATION,
        PROTECTED_CHUNK,
        UNSAFE_RELIEF,
        OUTER_SEAM
    }

    public record Result(Failure failure, Optional<DiagnosticCertificate> certificate) {
        public Result {
            Objects.requireNonNull(failure, "preflight failure");
            Objects.requireNonNull(certificate, "diagnostic certificate");
            // == binds tighter than ^, so this throws exactly when success and certificate
            // presence disagree.
            if (failure == Failure.NONE ^ certificate.isPresent()) {
                throw new IllegalArgumentException("Contradictory halo diagnostic result");
            }
        }

        private static Result failed(Failure failure) {
            return new Result(failure, Optional.empty());
        }
    }

    /**
     * Immutable record of a passed inspection: the atlas hash, counts and every column sampled
     * along the way.
     */
    public static final class DiagnosticCertificate {
        private final String cityId;
        private final String atlasTargetsSha256;
        private final int targetHaloChunks;
        private final int inspectedChunkBorders;
        private final Map<Long, Column> sampledColumns;

        private DiagnosticCertificate(String cityId, String atlasTargetsSha256,
                                      int targetHaloChunks, int inspectedChunkBorders,
                                      Map<Long, Column> sampledColumns) {
            this.cityId = cityId;
            this.atlasTargetsSha256 = atlasTargetsSha256;
            this.targetHaloChunks = targetHaloChunks;
            this.inspectedChunkBorders = inspectedChunkBorders;
            // Map.copyOf takes an unmodifiable snapshot, so later changes to inspect's working map
            // cannot reach the certificate.
            this.sampledColumns = Map.copyOf(sampledColumns);
        }

        public String cityId() {
            return cityId;
        }

        public String atlasTargetsSha256() {
            return atlasTargetsSha256;
        }

        public int targetHaloChunks() {
            return targetHaloChunks;
        }

        public int inspectedChunkBorders() {
            return inspectedChunkBorders;
        }

        public int sampledColumnCount() {
            return sampledColumns.size();
        }

        /**
         * Looks up by absolute block coordinates with the same x-high, z-low packing used when
         * sampling.
         */
        public Optional<Column> sampledColumnAt(int x, int z) {
            return Optional.ofNullable(sampledColumns.get(pack(x, z)));
        }
    }

    /**
     * Per chunk, the order is ownership, enclosed hole, protected content, bounds, eight point
     * samples with relief, then edge seams; the first failure returns at once, so later chunks are
     * never examined and the partial sample map is dropped.
     */
    public static Result inspect(FlatCapitalHaloOwnership.City ownedCity,
                                 FlatCapitalHeightAtlas atlas,
                                 ClaimLookup ownership,
                                 NaturalEvidence evidence) {
        Objects.requireNonNull(ownedCity, "persisted city");
        Objects.requireNonNull(atlas, "persisted atlas");
        Objects.requireNonNull(ownership, "halo claim lookup");
        Objects.requireNonNull(evidence, "pre-write evidence");
        // Compares the persisted city with the atlas before any lookup, so the atlas targets are
        // known to belong to this shape, centre and radius.
        if (!ownedCity.shape().equals(atlas.shape())
                || ownedCity.centerChunkX() != atlas.centerChunkX()
                || ownedCity.centerChunkZ() != atlas.centerChunkZ()
                || ownedCity.radiusBlocks() != atlas.radiusBlocks()) {
            return Result.failed(Failure.ATLAS_MISMATCH);
        }

        CityShape shape = ownedCity.shape();
        // Shape chunks are stored as offsets from the city centre; orElseThrow throws on an empty
        // shape.
        int minX = shape.chunks().stream().mapToInt(CityChunk::x).min().orElseThrow();
        int maxX = shape.chunks().stream().mapToInt(CityChunk::x).max().orElseThrow();
        int minZ = shape.chunks().stream().mapToInt(CityChunk::z).min().orElseThrow();
        int maxZ = shape.chunks().stream().mapToInt(CityChunk::z).max().orElseThrow();
        // Padding in whole chunks covers the radius plus one, e.g. a radius of 40 blocks gives 40
        // / 16 + 1 = 3 chunks.
        long radiusChunks = ownedCity.radiusBlocks() / SIDE + 1L;
        // Example: centre x 100, shape x from -2 to 2 and 3 padding chunks give absolute chunks 95
        // to 105; long arithmetic keeps these sums from overflowing.
        long firstAbsoluteX = (long) ownedCity.centerChunkX() + minX - radiusChunks;
        long lastAbsoluteX = (long) ownedCity.centerChunkX() + maxX + radiusChunks;
        long firstAbsoluteZ = (long) ownedCity.centerChunkZ() + minZ - radiusChunks;
        long lastAbsoluteZ = (long) ownedCity.centerChunkZ() + maxZ + radiusChunks;
        // The box must fit in int and hold at most MAX_CANDIDATE_CHUNKS, e.g. 11 by 11 = 121
        // chunks passes; the product is computed in long.
        if (firstAbsoluteX < Integer.MIN_VALUE || lastAbsoluteX > Integer.MAX_VALUE
                || firstAbsoluteZ < Integer.MIN_VALUE || lastAbsoluteZ > Integer.MAX_VALUE
                || (lastAbsoluteX - firstAbsoluteX + 1L) * (lastAbsoluteZ - firstAbsoluteZ + 1L)
                > MAX_CANDIDATE_CHUNKS) {
            return Result.failed(Failure.BOUNDS);
        }

        // Computed once per call and indexed by local offsets from minX and minZ in rows of
        // widthChunks.
        boolean[] enclosed = enclosedHoles(shape, minX, minZ);
        Map<Long, Column> samples = new HashMap<>();
        int targetChunks = 0;
        int inspectedBorders = 0;
        for (long absoluteChunkXLong = firstAbsoluteX; absoluteChunkXLong <= lastAbsoluteX;
             absoluteChunkXLong++) {
            for (long absoluteChunkZLong = firstAbsoluteZ; absoluteChunkZLong <= lastAbsoluteZ;
                 absoluteChunkZLong++) {
                int chunkX = (int) absoluteChunkXLong;
                int chunkZ = (int) absoluteChunkZLong;
                // The target array is read in row-major z * 16 + x order by the sample and edge
                // indexing below.
                int[] target = atlas.chunkTargets(chunkX, chunkZ);
                // Integer.MIN_VALUE marks a column without a target height.
                if (Arrays.stream(target).allMatch(value -> value == Integer.MIN_VALUE)) {
                    // A chunk with no target height at all needs no claim, sampling or seam check.
                    continue;
                }
                // Converts to offsets from the centre, the frame in which shape chunks are stored.
                int localX = chunkX - ownedCity.centerChunkX();
                int localZ = chunkZ - ownedCity.centerChunkZ();
                boolean inner = shape.chunks().contains(new CityChunk(localX, localZ));
                FlatCapitalHaloOwnership.Claim claim = ownership.ownerAtChunk(chunkX, chunkZ).orElse(null);
                // Inner city chunks need only an INNER_CITY claim by this capital; they are
                // neither sampled nor counted in targetChunks.
                if (inner) {
                    if (claim == null
                            || !claim.capitalId().equals(ownedCity.id())
                            || claim.kind() != FlatCapitalHaloOwnership.Kind.INNER_CITY) {
                        return Result.failed(Failure.OWNERSHIP);
                    }
                    continue;
                }
                // A non-city chunk inside the shape's rectangle that the flood fill could not
                // reach from the border is surrounded by city and fails regardless of its claim.
                if (localX >= minX && localX <= maxX && localZ >= minZ && localZ <= maxZ
                        && enclosed[(localZ - minZ) * shape.widthChunks() + (localX - minX)]) {
                    return Result.failed(Failure.ENCLOSED_HOLE);
                }
                // Every remaining targeted chunk is exterior halo and must be claimed as
                // EXTERIOR_HALO by this same capital.
                if (claim == null
                        || !claim.capitalId().equals(ownedCity.id())
                        || claim.kind() != FlatCapitalHaloOwnership.Kind.EXTERIOR_HALO) {
                    return Result.failed(Failure.OWNERSHIP);
                }
                if (evidence.hasProtectedContent(chunkX, chunkZ)) {
                    return Result.failed(Failure.PROTECTED_CHUNK);
                }
                // Block origin of the chunk; the check keeps every coordinate up to origin + 16
                // within int before the casts below.
                long originX = absoluteChunkXLong * SIDE;
                long originZ = absoluteChunkZLong * SIDE;
                if (originX < Integer.MIN_VALUE || originZ < Integer.MIN_VALUE
                        || originX + SIDE > Integer.MAX_VALUE || originZ + SIDE > Integer.MAX_VALUE) {
                    return Result.failed(Failure.BOUNDS);
                }
                // Counted once ownership, protection and bounds pass; a sampling failure below
                // still ends the whole call.
                targetChunks++;
                for (int[] relative : SAMPLES) {
                    int x = (int) originX + relative[0];
                    int z = (int) originZ + relative[1];
                    // Observes and validates the column, or reuses it if an earlier sample or seam
                    // already stored it.
                    Failure sampled = sample(samples, evidence, atlas, x, z);
                    if (sampled != Failure.NONE) {
                        return Result.failed(sampled);
                    }
                    // A sample point without its own target still has to be observed and safe but
                    // skips the relief test; otherwise the gap between target and natural height,
                    // computed in long, must not exceed maxEditPerColumn.
                    int targetY = target[relative[1] * SIDE + relative[0]];
                    if (targetY != Integer.MIN_VALUE
                            && Math.abs((long) targetY - samples.get(pack(x, z)).firstFreeY())
                            > atlas.budget().maxEditPerColumn()) {
                        return Result.failed(Failure.UNSAFE_RELIEF);
                    }
                }
                // Walks each position p along the chunk's four sides; only positions with a target
                // get a seam check, and each passed check adds one to inspectedBorders, so a fully
                // targeted chunk adds 64.
                for (int p = 0; p < SIDE; p++) {
                    int north = target[p];
                    int south = target[SIDE * (SIDE - 1) + p];
                    int west = target[p * SIDE];
                    int east = target[p * SIDE + SIDE - 1];
                    if (west != Integer.MIN_VALUE) {
                        // Outward step (-1, 0) checks the column just west of the x = 0 edge; the
                        // other three calls step east, north (z - 1) and south (z + 1).
                        Failure failure = seam(samples, evidence, atlas, (int) originX, (int) originZ + p,
                                west, -1, 0);
                        if (failure != Failure.NONE) {
                            return Result.failed(failure);
                        }
                        inspectedBorders++;
                    }
                    if (east != Integer.MIN_VALUE) {
                        Failure failure = seam(samples, evidence, atlas, (int) originX + SIDE - 1,
                                (int) originZ + p, east, 1, 0);
                        if (failure != Failure.NONE) {
                            return Result.failed(failure);
                        }
                        inspectedBorders++;
                    }
                    if (north != Integer.MIN_VALUE) {
                        Failure failure = seam(samples, evidence, atlas, (int) originX + p, (int) originZ,
                                north, 0, -1);
                        if (failure != Failure.NONE) {
                            return Result.failed(failure);
                        }
                        inspectedBorders++;
                    }
                    if (south != Integer.MIN_VALUE) {
                        Failure failure = seam(samples, evidence, atlas, (int) originX + p,
                                (int) originZ + SIDE - 1, south, 0, 1);
                        if (failure != Failure.NONE) {
                            return Result.failed(failure);
                        }
                        inspectedBorders++;
                    }
                }
            }
        }
        // Having no targeted exterior chunk counts as an ownership failure, so success always
        // certifies at least one halo chunk.
        if (targetChunks == 0) {
            return Result.failed(Failure.OWNERSHIP);
        }
        return new Result(Failure.NONE, Optional.of(new DiagnosticCertificate(
                ownedCity.id(), atlas.targetHeightsSha256(), targetChunks,
                inspectedBorders, samples)));
    }

    /**
     * Compares an edge target with the column one step outward: where the atlas gives a height
     * there, the two may differ by at most one; otherwise the outside chunk must hold no protected
     * content and its observed natural height must be within one.
     */
    private static Failure seam(Map<Long, Column> samples, NaturalEvidence evidence,
                                FlatCapitalHeightAtlas atlas, int x, int z, int innerY,
                                int outwardX, int outwardZ) {
        // Long arithmetic lets a step past the int limit fail as BOUNDS instead of wrapping
        // around.
        long outsideX = (long) x + outwardX;
        long outsideZ = (long) z + outwardZ;
        if (outsideX < Integer.MIN_VALUE || outsideX > Integer.MAX_VALUE
                || outsideZ < Integer.MIN_VALUE || outsideZ > Integer.MAX_VALUE) {
            return Failure.BOUNDS;
        }
        // An empty atlas answer becomes Integer.MIN_VALUE, which selects the natural-terrain
        // branch below.
        int outsideAtlasY = atlas.firstFreeYAt((int) outsideX, (int) outsideZ)
                .orElse(Integer.MIN_VALUE);
        if (outsideAtlasY != Integer.MIN_VALUE) {
            // Example: inner 64 against 65 passes, against 66 fails with OUTER_SEAM; the long
            // subtraction avoids overflow at extreme heights.
            return Math.abs((long) innerY - outsideAtlasY) <= 1L
                    ? Failure.NONE : Failure.OUTER_SEAM;
        }
        // floorDiv maps negative block coordinates to the right chunk, e.g. x = -1 to chunk -1,
        // where plain division would give 0.
        if (evidence.hasProtectedContent(Math.floorDiv((int) outsideX, SIDE),
                Math.floorDiv((int) outsideZ, SIDE))) {
            return Failure.PROTECTED_CHUNK;
        }
        Failure sampled = sample(samples, evidence, atlas, (int) outsideX, (int) outsideZ);
        if (sampled != Failure.NONE) {
            return sampled;
        }
        // The successful sample call above guarantees the column is in the map, so this get does
        // not return null.
        return Math.abs((long) innerY - samples.get(pack((int) outsideX, (int) outsideZ)).firstFreeY()) <= 1L
                ? Failure.NONE : Failure.OUTER_SEAM;
    }

    /**
     * Caches one validated observation per column; a column already in the map is neither observed
     * nor checked again.
     */
    private static Failure sample(Map<Long, Column> samples, NaturalEvidence evidence,
                                  FlatCapitalHeightAtlas atlas, int x, int z) {
        long key = pack(x, z);
        if (samples.containsKey(key)) {
            return Failure.NONE;
        }
        // The cap applies only to new columns, so the map never grows past MAX_SAMPLED_COLUMNS.
        if (samples.size() >= MAX_SAMPLED_COLUMNS) {
            return Failure.BOUNDS;
        }
        Column column = evidence.observe(x, z).orElse(null);
        if (column == null) {
            return Failure.MISSING_OBSERVATION;
        }
        // The column must be unmodified and safe, with firstFreeY inside the budget's inclusive
        // range.
        if (!column.unmodified() || !column.safeSurfaceAndMaterial()
                || column.firstFreeY() < atlas.budget().minFirstFreeY()
                || column.firstFreeY() > atlas.budget().maxFirstFreeY()) {
            return Failure.UNSAFE_OBSERVATION;
        }
        samples.put(key, column);
        return Failure.NONE;
    }

    /**
     * Marks the non-city cells of the shape's rectangle that cannot reach its border through
     * non-city cells by four-way steps; these are enclosed holes.
     */
    private static boolean[] enclosedHoles(CityShape shape, int minX, int minZ) {
        int width = shape.widthChunks();
        int depth = shape.depthChunks();
        // Row-major widthChunks by depthChunks grid, offset by the shape's minimum local x and z.
        boolean[] city = new boolean[width * depth];
        for (CityChunk chunk : shape.chunks()) {
            city[(chunk.z() - minZ) * width + chunk.x() - minX] = true;
        }
        boolean[] outside = new boolean[city.length];
        ArrayDeque<Integer> stack = new ArrayDeque<>();
        // Seeds the fill with every non-city cell on the rectangle's border, the only cells known
        // to connect to the outside.
        for (int z = 0; z < depth; z++) {
            for (int x = 0; x < width; x++) {
                if (x != 0 && z != 0 && x != width - 1 && z != depth - 1) {
                    continue;
                }
                int index = z * width + x;
                if (!city[index] && !outside[index]) {
                    outside[index] = true;
                    stack.addLast(index);
                }
            }
        }
        while (!stack.isEmpty()) {
            // Taking from the front makes this a breadth-first fill; the order does not change the
            // final outside set.
            int index = stack.removeFirst();
            int x = index % width;
            int z = index / width;
            if (x > 0) {
                visitHole(index - 1, city, outside, stack);
            }
            if (x + 1 < width) {
                visitHole(index + 1, city, outside, stack);
            }
            if (z > 0) {
                visitHole(index - width, city, outside, stack);
            }
            if (z + 1 < depth) {
                visitHole(index + width, city, outside, stack);
            }
        }
        // Example: a 3 by 3 ring of eight city chunks leaves the centre unreached, so only that
        // cell is a hole.
        boolean[] holes = new boolean[city.length];
        for (int i = 0; i < holes.length; i++) {
            holes[i] = !city[i] && !outside[i];
        }
        return holes;
    }

    private static void visitHole(int index, boolean[] city, boolean[] outside,
                                  ArrayDeque<Integer> stack) {
        // Marking a cell when it is queued keeps each cell in the queue at most once.
        if (!city[index] && !outside[index]) {
            outside[index] = true;
            stack.addLast(index);
        }
    }

    private static long pack(int x, int z) {
        // Key for the sample map and certificate lookups, with x in the high half and z masked
        // into the low half.
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }
}
