/*
 * Computes, for any world column, whether it lies inside a persisted city footprint, in a blended
 * ring around it, or outside, and what first-free height that column should be reshaped to. The
 * constructor indexes the shape's chunks into per-row sorted X arrays. targetAt checks city
 * membership by binary search, then nearestCityColumn scans a few nearby rows for the closest city
 * chunk by Manhattan block distance. In the ring, two seeded value-noise fields vary the ring
 * width per boundary point and wiggle the contour, and a smootherstep curve eases height from city
 * level out to the natural level. All variation comes from a salt fixed at construction, so equal
 * inputs give equal targets, and computeHaloRowMasks reuses targetAt to summarise a whole chunk.
 */
package com.ixnovik.cities.city.surface;

import com.ixnovik.cities.city.model.CityChunk;
import com.ixnovik.cities.city.model.CityShape;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public final class FlatCapitalProceduralHalo {
    public static final int CITY_GROUND_Y = 71;
    public static final int CITY_FIRST_FREE_Y = 72;
    public static final int CHUNK_SIDE = 16;
    /**
     * Lower bound for both the constructor's maximum width and any explicit width passed to
     * targetAt; localBlendWidthAtBoundary never insets below it either.
     */
    public static final int MIN_BLEND_WIDTH_BLOCKS = 15;
    public static final int MAX_RADIUS_BLOCKS = 32;

    /**
     * Upper bound for the width. Reach is rounded up to whole chunks, so 64 blocks gives a reach
     * of 4 chunks and a query scans at most 4 + 1 + 4 = 9 rows, which matches MAX_ROW_PROBES.
     */
    public static final int MAX_BLEND_WIDTH_BLOCKS = 64;
    public static final int MAX_VERTICAL_EDIT_BLOCKS = 128;
    public static final int MAX_ROW_PROBES = 9;
    /**
     * Caps on the chunk count and on the bounding envelope keep the row index and each query's
     * scan bounded.
     */
    private static final int MAX_SHAPE_CHUNKS = 64 * 64;
    private static final int MAX_ENVELOPE_CHUNKS = 128 * 128;
    /**
     * Largest amount the noise may shrink the local width below the maximum; it is further capped
     * so the width stays at least MIN_BLEND_WIDTH_BLOCKS.
     */
    private static final int MAX_LOCAL_WIDTH_INSET_BLOCKS = 8;
    /**
     * Lattice spacings in blocks: width noise changes over coarse 32-block cells, contour noise
     * over finer 8-block cells.
     */
    private static final int WIDTH_NOISE_LATTICE_BLOCKS = 32;
    private static final int CONTOUR_NOISE_LATTICE_BLOCKS = 8;
    /**
     * Channel constants are XORed into the hash so the two noise fields differ while sharing one
     * salt.
     */
    private static final long WIDTH_NOISE_CHANNEL = 7640891576956012809L;
    private static final long CONTOUR_NOISE_CHANNEL = -4942790177534073029L;
    /**
     * Identifier used by the constructors that take no capital ID; those constructors also turn
     * off local width variation.
     */
    private static final String LEGACY_CITY_ID = "legacy-flat-capital";

    private final int centerChunkX;
    private final int centerChunkZ;
    private final int cityFirstFreeY;
    private final int maximumBlendWidthBlocks;
    /**
     * False for the legacy constructors, which keep the blend width at the maximum; contour noise
     * still applies there.
     */
    private final boolean varyLocalBlendWidth;
    /**
     * Seed shared by both noise fields, mixed from the variation seed, capital ID, center chunk
     * and every shape chunk.
     */
    private final long variationSalt;
    /**
     * Smallest relative chunk Z in the shape; subtracting it turns a relative Z into a row index.
     */
    private final int minimumLocalChunkZ;
    /**
     * Row r holds the sorted relative chunk X values of city chunks whose relative Z is
     * minimumLocalChunkZ + r. Rows without chunks are empty arrays, which nearestCityColumn skips.
     */
    private final int[][] cityXsByLocalRow;

    /**
     * Legacy form: city level CITY_FIRST_FREE_Y, seed 0 and a fixed blend width.
     */
    public FlatCapitalProceduralHalo(
            CityShape shape,
            int centerChunkX,
            int centerChunkZ,
            int maximumBlendWidthBlocks
    ) {
        this(
                shape,
                centerChunkX,
                centerChunkZ,
                maximumBlendWidthBlocks,
                CITY_FIRST_FREE_Y,
                0L,
                LEGACY_CITY_ID,
                false
        );
    }

    public FlatCapitalProceduralHalo(
            CityShape shape,
            int centerChunkX,
            int centerChunkZ,
            int maximumBlendWidthBlocks,
            int cityFirstFreeY
    ) {
        this(
                shape,
                centerChunkX,
                centerChunkZ,
                maximumBlendWidthBlocks,
                cityFirstFreeY,
                0L,
                LEGACY_CITY_ID,
                false
        );
    }

    /**
     * Varying form: the blend width varies per boundary point, using noise seeded from
     * variationSeed and stableCapitalId.
     */
    public FlatCapitalProceduralHalo(
            CityShape shape,
            int centerChunkX,
            int centerChunkZ,
            int maximumBlendWidthBlocks,
            long variationSeed,
            String stableCapitalId
    ) {
        this(
                shape,
                centerChunkX,
                centerChunkZ,
                maximumBlendWidthBlocks,
                CITY_FIRST_FREE_Y,
                variationSeed,
                stableCapitalId,
                true
        );
    }

    public FlatCapitalProceduralHalo(
            CityShape shape,
            int centerChunkX,
            int centerChunkZ,
            int maximumBlendWidthBlocks,
            int cityFirstFreeY,
            long variationSeed,
            String stableCapitalId
    ) {
        this(
                shape,
                centerChunkX,
                centerChunkZ,
                maximumBlendWidthBlocks,
                cityFirstFreeY,
                variationSeed,
                stableCapitalId,
                true
        );
    }

    /**
     * Every check runs before any field is assigned, so an invalid input throws and no instance is
     * created.
     */
    private FlatCapitalProceduralHalo(
            CityShape shape,
            int centerChunkX,
            int centerChunkZ,
            int maximumBlendWidthBlocks,
            int cityFirstFreeY,
            long variationSeed,
            String stableCapitalId,
            boolean varyLocalBlendWidth
    ) {
        Objects.requireNonNull(shape, "persisted city shape");
        String capitalId = Objects.requireNonNull(stableCapitalId, "stable capital ID");
        if (capitalId.isBlank()) {
            throw new IllegalArgumentException("Stable capital ID must not be blank");
        }
        if (maximumBlendWidthBlocks < MIN_BLEND_WIDTH_BLOCKS
                || maximumBlendWidthBlocks > MAX_BLEND_WIDTH_BLOCKS) {
            throw new IllegalArgumentException("Halo blend width must be "
                    + MIN_BLEND_WIDTH_BLOCKS + ".." + MAX_BLEND_WIDTH_BLOCKS + " blocks");
        }
        // Width times depth is multiplied in long so the product cannot overflow int before the
        // comparison.
        if (shape.chunks().size() > MAX_SHAPE_CHUNKS
                || (long) shape.widthChunks() * shape.depthChunks() > MAX_ENVELOPE_CHUNKS) {
            throw new IllegalArgumentException("City shape exceeds bounded procedural model");
        }
        if (cityFirstFreeY < -62 || cityFirstFreeY > 319) {
            throw new IllegalArgumentException("City first-free Y exceeds the supported world domain");
        }
        // An empty shape makes min() empty and orElseThrow throw, so every instance has at least
        // one city chunk.
        int minChunkX = shape.chunks().stream().mapToInt(CityChunk::x).min().orElseThrow();
        int maxChunkX = shape.chunks().stream().mapToInt(CityChunk::x).max().orElseThrow();
        int minChunkZ = shape.chunks().stream().mapToInt(CityChunk::z).min().orElseThrow();
        int maxChunkZ = shape.chunks().stream().mapToInt(CityChunk::z).max().orElseThrow();
        // Checks that the first and last absolute block coordinates of the city span fit in int.
        // For example, with center X 0 and max relative X 3, the last column is (0 + 3 + 1) * 16 -
        // 1 = 63. Later toIntExact calls on boundary points rely on this.
        if (((long) centerChunkX + minChunkX) * CHUNK_SIDE < Integer.MIN_VALUE
                || ((long) centerChunkX + maxChunkX + 1L) * CHUNK_SIDE - 1
                > Integer.MAX_VALUE
                || ((long) centerChunkZ + minChunkZ) * CHUNK_SIDE < Integer.MIN_VALUE
                || ((long) centerChunkZ + maxChunkZ + 1L) * CHUNK_SIDE - 1
                > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("City columns exceed absolute coordinate bounds");
        }

        this.centerChunkX = centerChunkX;
        this.centerChunkZ = centerChunkZ;
        this.cityFirstFreeY = cityFirstFreeY;
        this.maximumBlendWidthBlocks = maximumBlendWidthBlocks;
        this.varyLocalBlendWidth = varyLocalBlendWidth;
        this.variationSalt = variationSalt(variationSeed, capitalId, centerChunkX, centerChunkZ, shape);
        this.minimumLocalChunkZ = minChunkZ;

        // Rows are indexed by chunk.z - minChunkZ, so the shape's Z span must fit in depthChunks
        // rows.
        List<List<Integer>> rows = new ArrayList<>(shape.depthChunks());
        for (int row = 0; row < shape.depthChunks(); row++) {
            rows.add(new ArrayList<>());
        }
        for (var chunk : shape.chunks()) {
            rows.get(chunk.z() - minChunkZ).add(chunk.x());
        }
        this.cityXsByLocalRow = new int[rows.size()][];
        // Sorting is what makes the lowerBound lookups in contains and nearestCityColumn valid.
        for (int row = 0; row < rows.size(); row++) {
            cityXsByLocalRow[row] = rows.get(row).stream().mapToInt(Integer::intValue).toArray();
            java.util.Arrays.sort(cityXsByLocalRow[row]);
        }
    }

    public int cityFirstFreeY() {
        return cityFirstFreeY;
    }

    public int maximumBlendWidthBlocks() {
        return maximumBlendWidthBlocks;
    }

    /**
     * Returns the width that applies at the nearest city boundary point. Farther than
     * maximumBlendWidthBlocks from every city chunk, no point is found and the maximum is
     * returned.
     */
    public int localBlendWidthAt(int x, int z) {
        var nearest = nearestCityColumn(x, z);
        if (!nearest.found()) {
            return maximumBlendWidthBlocks;
        }
        return localBlendWidthAtBoundary(nearest.boundaryX(), nearest.boundaryZ());
    }

    /**
     * A chunk whose block coordinates overflow int yields null masks and counts as not touching.
     */
    public boolean touchesChunk(int chunkX, int chunkZ) {
        var rowMasks = computeHaloRowMasks(chunkX, chunkZ);
        if (rowMasks == null) {
            return false;
        }
        return java.util.Arrays.stream(rowMasks).anyMatch(mask -> mask != 0);
    }

    /**
     * Returns 16 masks: the list index is the Z offset within the chunk, and bit n marks a halo
     * column at X offset n. The list is empty when no column is halo or the chunk overflows int.
     */
    public List<Integer> haloRowMasks(int chunkX, int chunkZ) {
        int[] mask = computeHaloRowMasks(chunkX, chunkZ);
        if (mask == null || java.util.Arrays.stream(mask).allMatch(value -> value == 0)) {
            return List.of();
        }
        var rows = new ArrayList<Integer>(mask.length);
        for (int row : mask) {
            rows.add(row);
        }
        return List.copyOf(rows);
    }

    /**
     * Uses the noise-derived width at the nearest boundary point.
     */
    public Target targetAt(int x, int z, int y) {
        return targetAt(x, z, y, 0, false);
    }

    /**
     * Uses a stored width instead. It must lie between MIN_BLEND_WIDTH_BLOCKS and this instance's
     * maximum, because nearestCityColumn finds nothing farther than the maximum.
     */
    public Target targetAt(int x, int z, int y, int blendWidth) {
        if (blendWidth < MIN_BLEND_WIDTH_BLOCKS
                || blendWidth > maximumBlendWidthBlocks) {
            throw new IllegalArgumentException("Persisted local blend width exceeds the bound field");
        }
        return targetAt(x, z, y, blendWidth, true);
    }

    private Target targetAt(
            int x,
            int z,
            int y,
            int persistedBlendWidth,
            boolean useExplicitBlendWidth
    ) {
        // Bounding y keeps cityFirstFreeY - y and the later height arithmetic well inside int
        // range.
        if (y < -2048 || y > 2048) {
            throw new IllegalArgumentException("Natural first-free Y exceeds bounded world domain");
        }
        // Local chunk coordinates are computed in long so subtracting the center cannot overflow.
        long localChunkX = Math.floorDiv(x, CHUNK_SIDE) - (long) centerChunkX;
        long localChunkZ = Math.floorDiv(z, CHUNK_SIDE) - (long) centerChunkZ - minimumLocalChunkZ;
        // Inside the footprint the column is set to city level. editBlocks is the signed change:
        // positive means fill up, negative means cut down.
        if (localChunkZ >= 0 && localChunkZ < cityXsByLocalRow.length
                && contains(cityXsByLocalRow[(int) localChunkZ], localChunkX)) {
            return new Target(Region.CITY, cityFirstFreeY, 0,
                    cityFirstFreeY - y, 0);
        }

        var nearest = nearestCityColumn(x, z);
        int rowProbes = nearest.rowProbes();
        // With a reach of at most 4 chunks no scan exceeds 9 rows; the Target constructor enforces
        // the same bound.
        if (rowProbes > MAX_ROW_PROBES) {
            throw new IllegalStateException("Procedural halo query exceeded fixed row budget");
        }
        if (!nearest.found()) {
            return new Target(Region.OUTSIDE, y, -1, 0, rowProbes);
        }
        int localBlendWidth = useExplicitBlendWidth
                ? persistedBlendWidth
                : localBlendWidthAtBoundary(nearest.boundaryX(), nearest.boundaryZ());
        // Columns beyond the local width are left unchanged.
        if (nearest.distanceBlocks() > localBlendWidth) {
            return new Target(Region.OUTSIDE, y, -1, 0, rowProbes);
        }
        // Exactly at the outer edge the target is the natural y, the same result the eased path
        // gives with progress 1.
        if (nearest.distanceBlocks() == localBlendWidth) {
            return new Target(Region.HALO, y, nearest.distanceBlocks(), 0,
                    rowProbes);
        }

        // Signed height of the natural surface above city level; long keeps the multiply exact
        // before rounding.
        long yAboveFree = y - (long) cityFirstFreeY;
        double contour = smoothNoise(x, z, CONTOUR_NOISE_CHANNEL,
                CONTOUR_NOISE_LATTICE_BLOCKS);
        // Contour noise in [-1, 1) picks a flat shoulder of 1 to 9 blocks next to the city, where
        // the column is held at city level.
        int innerShoulderDistance = innerShoulder(contour);
        if (nearest.distanceBlocks() <= innerShoulderDistance) {
            return new Target(
                    Region.HALO,
                    cityFirstFreeY,
                    nearest.distanceBlocks(),
                    Math.toIntExact((long) cityFirstFreeY - y),
                    rowProbes
            );
        }

        // The wiggle fades to zero within 4 blocks of either end of the slope, so the shoulder
        // edge and outer edge stay put. For example, distance 6 with shoulder 5 gives radius 0.25.
        double contourRadius = Math.min(1.0, Math.min(
                (double) (nearest.distanceBlocks() - innerShoulderDistance) / 4.0,
                (double) (localBlendWidth - nearest.distanceBlocks()) / 4.0
        ));
        // Shifts the effective distance by up to 2 blocks, then clamps it into [shoulder, width].
        double wiggle = 2.0 * contourRadius * contour;
        double contourDistance = Math.max(
                innerShoulderDistance,
                Math.min(localBlendWidth, nearest.distanceBlocks() + wiggle)
        );
        // Example: city Y 72, natural y 82, width 32, shoulder 5, distance 18, no wiggle. Progress
        // is 13/27 ≈ 0.481, smootherstep gives ≈ 0.465, target is 72 + round(4.65) = 77 and
        // editBlocks is -5. The denominator is at least 15 - 9 = 6, so it is never zero.
        double progress = (contourDistance
                - innerShoulderDistance) / (localBlendWidth - innerShoulderDistance);
        double shaped = smootherstep(progress);
        int target = Math.toIntExact(cityFirstFreeY + Math.round(yAboveFree * shaped));
        return new Target(Region.HALO, target, nearest.distanceBlocks(),
                target - y, rowProbes);
    }

    int innerShoulderAt(int x, int z) {
        return innerShoulder(smoothNoise(x, z, CONTOUR_NOISE_CHANNEL,
                CONTOUR_NOISE_LATTICE_BLOCKS));
    }

    /**
     * Maps noise around an average of 5 with amplitude 4, then clamps to 1..9. For example, noise
     * 0.6 gives 5 + round(2.4) = 7.
     */
    private static int innerShoulder(double contourNoise) {
        final int minimum = 1;
        final int maximum = 9;
        final int average = (minimum + maximum) / 2;
        final int amplitude = (maximum - minimum) / 2;
        return Math.max(minimum, Math.min(maximum,
                average + (int) Math.round(amplitude * contourNoise)));
    }

    /**
     * Quintic ease 6t^5 - 15t^4 + 10t^3 on input clamped to [0, 1]. Both ends have zero first and
     * second derivatives, and 0.5 maps to 0.5.
     */
    static double smootherstep(double t) {
        double clamped = Math.max(0, Math.min(1, t));
        return clamped * clamped * clamped
                * (clamped * (clamped * 6 - 15) + 10);
    }

    /**
     * Picks an inset of 0..maxInset from width noise sampled at the boundary point. For example,
     * maximum 32 gives maxInset 8; noise 0 maps to unit 0.5, inset 4 and width 28.
     */
    private int localBlendWidthAtBoundary(int boundaryX, int boundaryZ) {
        if (!varyLocalBlendWidth) {
            return maximumBlendWidthBlocks;
        }
        int maxInset = Math.min(
                MAX_LOCAL_WIDTH_INSET_BLOCKS,
                maximumBlendWidthBlocks - MIN_BLEND_WIDTH_BLOCKS
        );
        // A maximum of exactly 15 leaves no room to inset.
        if (maxInset == 0) {
            return maximumBlendWidthBlocks;
        }
        double unit = (smoothNoise(boundaryX, boundaryZ, WIDTH_NOISE_CHANNEL,
                WIDTH_NOISE_LATTICE_BLOCKS) + 1) * 0.5;
        int inset = Math.max(0, Math.min(maxInset, (int) Math.round(maxInset * unit)));
        return maximumBlendWidthBlocks - inset;
    }

    /**
     * Value noise: hash values at the four corners of the lattice cell are blended with
     * smootherstep weights, so the result stays in [-1, 1). floorDiv and floorMod keep cells
     * continuous across negative coordinates.
     */
    private double smoothNoise(int x, int z, long channel, int lattice) {
        int cellX = Math.floorDiv(x, lattice);
        int cellZ = Math.floorDiv(z, lattice);
        double fracX = (double) Math.floorMod(x, lattice) / lattice;
        double fracZ = (double) Math.floorMod(z, lattice) / lattice;
        double sx = smootherstep(fracX);
        double sz = smootherstep(fracZ);
        double north = lerp(
                hashNoise(cellX, cellZ, channel),
                hashNoise(cellX + 1L, cellZ, channel),
                sx
        );
        double south = lerp(
                hashNoise(cellX, cellZ + 1L, channel),
                hashNoise(cellX + 1L, cellZ + 1L, channel),
                sx
        );
        return lerp(north, south, sz);
    }

    /**
     * Mixes cell coordinates, salt and channel into one 64-bit value. The top 53 bits divided by
     * 2^53 give a double in [0, 1), which is rescaled to [-1, 1).
     */
    private double hashNoise(long cellX, long cellZ, long channel) {
        long hash = mix64(cellX * 0x9E3779B97F4A7C15L
                ^ cellZ * 0xC2B2AE3D27D4EB4FL
                ^ variationSalt
                ^ channel);
        return ((hash >>> 11) / 9_007_199_254_740_992D) * 2 - 1;
    }

    private static double lerp(double a, double b, double t) {
        return a + (b - a) * t;
    }

    /**
     * Samples all 256 columns at y = cityFirstFreeY, where every halo target equals city level, so
     * only the region matters. City columns report CITY and are never set in the mask.
     */
    private int[] computeHaloRowMasks(int chunkX, int chunkZ) {
        long originX = (long) chunkX * CHUNK_SIDE;
        long originZ = (long) chunkZ * CHUNK_SIDE;
        // Returns null when any block coordinate of the chunk leaves int range.
        if (originX < Integer.MIN_VALUE
                || originX + CHUNK_SIDE - 1 > Integer.MAX_VALUE
                || originZ < Integer.MIN_VALUE
                || originZ + CHUNK_SIDE - 1 > Integer.MAX_VALUE) {
            return null;
        }
        int[] rows = new int[CHUNK_SIDE];
        for (int row = 0; row < CHUNK_SIDE; row++) {
            int mask = 0;
            for (int col = 0; col < CHUNK_SIDE; col++) {
                var target = targetAt((int) originX + col, (int) originZ + row,
                        cityFirstFreeY);
                if (target.region() == Region.HALO) {
                    mask |= 1 << col;
                }
            }
            rows[row] = mask;
        }
        return rows;
    }

    /**
     * Scans rows within reach = ceil(maximum / 16) chunks of the query row, clamped to existing
     * rows; maximum 32 gives reach 2 and up to 5 rows. Distance is Manhattan, in blocks, to the
     * nearest block of a city chunk.
     */
    private Nearest nearestCityColumn(int x, int z) {
        long localChunkX = Math.floorDiv(x, CHUNK_SIDE) - (long) centerChunkX;
        long localChunkZ = Math.floorDiv(z, CHUNK_SIDE) - (long) centerChunkZ;
        int reach = (maximumBlendWidthBlocks + CHUNK_SIDE - 1) / CHUNK_SIDE;
        long minRow = Math.max(0, localChunkZ - reach - minimumLocalChunkZ);
        long maxRow = Math.min(cityXsByLocalRow.length - 1L,
                localChunkZ + reach - minimumLocalChunkZ);
        Nearest nearest = Nearest.notFound();
        int rowProbes = 0;

        for (long row = minRow; row <= maxRow; row++) {
            rowProbes++;
            int[] xs = cityXsByLocalRow[(int) row];
            if (xs.length == 0) {
                continue;
            }
            long rowMinZ = ((long) centerChunkZ + minimumLocalChunkZ + row)
                    * CHUNK_SIDE;
            long rowMaxZ = rowMinZ + CHUNK_SIDE - 1;
            long rowDistance = outsideDistance(z, rowMinZ, rowMaxZ);
            // A row whose Z distance alone exceeds the best distance so far cannot produce a
            // nearer column.
            if (nearest.found() && rowDistance > nearest.distanceBlocks()) {
                continue;
            }
            // Within a row, only the first city X at or after the query chunk and the one before
            // it can be nearest along X, since X distance grows with chunk distance on each side.
            int idx = lowerBound(xs, localChunkX);
            if (idx < xs.length) {
                nearest = nearer(nearest, x, z, xs[idx], rowMinZ, rowMaxZ);
            }
            if (idx > 0) {
                nearest = nearer(nearest, x, z, xs[idx - 1], rowMinZ, rowMaxZ);
            }
        }
        // The probe count includes every row in range, empty rows too.
        return nearest.withRowProbes(rowProbes);
    }

    /**
     * Candidates farther than the maximum width are dropped, so the int cast below is exact. The
     * boundary point is the query clamped into the candidate chunk's block square. Ties go to the
     * smaller boundary Z, then X, so the chosen point, and the width noise sampled there, does not
     * depend on scan order.
     */
    private Nearest nearer(
            Nearest nearest,
            int x,
            int z,
            int cityX,
            long rowMinZ,
            long rowMaxZ
    ) {
        long colMinX = ((long) centerChunkX + cityX) * CHUNK_SIDE;
        long colMaxX = colMinX + CHUNK_SIDE - 1;
        long distance = outsideDistance(x, colMinX, colMaxX)
                + outsideDistance(z, rowMinZ, rowMaxZ);
        if (distance > maximumBlendWidthBlocks) {
            return nearest;
        }
        int boundaryX = Math.toIntExact(Math.max(colMinX, Math.min(x, colMaxX)));
        int boundaryZ = Math.toIntExact(Math.max(rowMinZ, Math.min(z, rowMaxZ)));
        var candidate = new Nearest(
                (int) distance,
                boundaryX,
                boundaryZ,
                0,
                true
        );
        if (!nearest.found()
                || candidate.distanceBlocks() < nearest.distanceBlocks()
                || (
                candidate.distanceBlocks() == nearest.distanceBlocks()
                        && (
                        candidate.boundaryZ() < nearest.boundaryZ()
                                || (
                                candidate.boundaryZ() == nearest.boundaryZ()
                                        && candidate.boundaryX() < nearest.boundaryX()
                        )
                )
        )) {
            return candidate;
        }
        return nearest;
    }

    /**
     * Zero inside [lo, hi]; otherwise the distance to the nearer end.
     */
    private static long outsideDistance(long value, long lo, long hi) {
        if (value < lo) {
            return lo - value;
        }
        if (value > hi) {
            return value - hi;
        }
        return 0;
    }

    private static boolean contains(int[] xs, long value) {
        int lowerBound = lowerBound(xs, value);
        return lowerBound < xs.length && xs[lowerBound] == value;
    }

    /**
     * Returns the first index whose value is at least value, or xs.length if none is. The unsigned
     * shift keeps the midpoint non-negative.
     */
    private static int lowerBound(int[] xs, long value) {
        int lo = 0;
        int hi = xs.length;
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            if (xs[mid] < value) {
                lo = mid + 1;
            } else {
                hi = mid;
            }
        }
        return lo;
    }

    /**
     * Shape chunks are hashed in sorted order so the salt does not depend on the iteration order
     * of shape.chunks(). Each coordinate pair packs X into the high 32 bits and Z into the low 32
     * bits.
     */
    private static long variationSalt(
            long seed,
            String capitalId,
            int chunkX,
            int chunkZ,
            CityShape shape
    ) {
        long hash = mix64(seed ^ stableStringHash(capitalId));
        hash = mix64(hash ^ ((long) chunkX << 32) ^ (chunkZ & 0xFFFF_FFFFL));
        for (var chunk : shape.chunks().stream().sorted().toList()) {
            hash = mix64(hash ^ ((long) chunk.x() << 32) ^ (chunk.z() & 0xFFFF_FFFFL));
        }
        return hash;
    }

    /**
     * FNV-1a style 64-bit hash over the UTF-16 chars, giving the same value for equal strings in
     * every run.
     */
    private static long stableStringHash(String value) {
        long hash = 0xCBF2_9CE4_8422_2325L;
        for (int index = 0; index < value.length(); index++) {
            hash ^= value.charAt(index);
            hash *= 0x100_0000_01B3L;
        }
        return hash;
    }

    /**
     * Xor-shift-multiply finalizer that spreads every input bit across the result.
     */
    private static long mix64(long value) {
        long mixed = value ^ (value >>> 33);
        mixed *= 0xFF51AFD7ED558CCDL;
        mixed ^= mixed >>> 33;
        mixed *= 0xC4CEB9FE1A85EC53L;
        return mixed ^ (mixed >>> 33);
    }

    public enum Region {
        CITY,
        HALO,
        OUTSIDE
    }

    /**
     * distanceBlocks is 0 in the city and -1 outside. editBlocks is firstFreeY minus the queried
     * y, so 0 means no change. rowProbes is 0 for city columns, which skip the scan.
     */
    public record Target(
            Region region,
            int firstFreeY,
            int distanceBlocks,
            int editBlocks,
            int rowProbes
    ) {
        public Target {
            Objects.requireNonNull(region, "region");
            if (rowProbes < 0 || rowProbes > MAX_ROW_PROBES) {
                throw new IllegalArgumentException("Row probe count outside hard bound");
            }
        }
    }

    /**
     * notFound carries Integer.MAX_VALUE distance and found false; callers check found before
     * reading the boundary values.
     */
    private record Nearest(
            int distanceBlocks,
            int boundaryX,
            int boundaryZ,
            int rowProbes,
            boolean found
    ) {
        static Nearest notFound() {
            return new Nearest(Integer.MAX_VALUE, 0, 0, 0, false);
        }

        Nearest withRowProbes(int probes) {
            return new Nearest(distanceBlocks, boundaryX, boundaryZ, probes, found);
        }
    }
}
