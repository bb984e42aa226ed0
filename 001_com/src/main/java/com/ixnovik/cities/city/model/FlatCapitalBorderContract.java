/*
 * Records a capital city's exterior border halo as per-chunk bitmasks of owned block columns, each
 * owned column carrying a local blend width, and binds that data to the capital's id, center
 * chunk, ground height and shape. captureProcedural samples two caller-supplied functions over a
 * rectangle around the city and passes the rows to of, which sorts them into the (chunkX, chunkZ)
 * order that the compact constructor demands and that rowsAtChunk's binary search relies on.
 * requireExactProceduralRows and requireExactProceduralField sample the same functions again to
 * confirm that a stored contract still matches them. rootSha256 hashes every bound field into one
 * hex digest, and every list is copied on construction.
 */
package com.ixnovik.cities.city.model;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;

/**
 * Immutable border blend-width contract bound to an exact capital city.
 */
public record FlatCapitalBorderContract(
        String capitalId,
        int centerChunkX,
        int centerChunkZ,
        int cityGroundY,
        int maxBlendWidthBlocks,
        CityShape cityShape,
        List<ChunkRows> exteriorChunks
) {
    /**
     * Fed first into rootSha256, so any change to this string changes every root.
     */
    public static final String ROOT_DOMAIN = "dtc-cities-flat-capital-border-contract-v1";
    /**
     * Together with the maximum, bounds both maxBlendWidthBlocks and every per-column width stored
     * in ChunkRows, inclusive on both ends.
     */
    public static final int MIN_BLEND_WIDTH_BLOCKS = 15;
    public static final int MAX_BLEND_WIDTH_BLOCKS = 64;
    /**
     * Blocks per chunk side, which is also the required number of row masks per chunk and the
     * number of meaningful bits in each mask.
     */
    public static final int CHUNK_SIDE = 16;
    public static final int MAX_EXTERIOR_CHUNKS = 4_096;

    /**
     * Orders rows by chunkX, then chunkZ; the constructor requires strictly increasing order under
     * it, which also rejects duplicate chunk coordinates.
     */
    private static final Comparator<ChunkRows> CHUNK_ORDER =
            Comparator.comparingInt(ChunkRows::chunkX).thenComparingInt(ChunkRows::chunkZ);

    public FlatCapitalBorderContract {
        if (capitalId == null || capitalId.isBlank()) {
            throw new IllegalArgumentException("Empty border-contract capital ID");
        }
        // Accepts ground heights from -63 through 318 inclusive.
        if (cityGroundY < -63 || cityGroundY > 318) {
            throw new IllegalArgumentException("Border-contract city ground is outside Overworld bounds");
        }
        if (maxBlendWidthBlocks < MIN_BLEND_WIDTH_BLOCKS
                || maxBlendWidthBlocks > MAX_BLEND_WIDTH_BLOCKS) {
            throw new IllegalArgumentException("Border-contract maximum width must be 15..64 blocks");
        }
        // Reassigning the parameter stores the checked value in the record field.
        cityShape = Objects.requireNonNull(cityShape, "border-contract city shape");
        if (cityShape.sizeClass() != CitySizeClass.CAPITAL) {
            throw new IllegalArgumentException("Border contract must bind a capital shape");
        }
        // The copy is taken before validation, so later changes to the caller's list cannot alter
        // or bypass the checked rows.
        exteriorChunks = List.copyOf(Objects.requireNonNull(exteriorChunks, "border-contract exterior chunks"));
        if (exteriorChunks.isEmpty() || exteriorChunks.size() > MAX_EXTERIOR_CHUNKS) {
            throw new IllegalArgumentException("Border-contract exterior chunk count is invalid");
        }

        ChunkRows previous = null;
        int maximumObservedWidth = 0;
        // Reach is the max width in chunks, rounded up, plus one chunk: width 15 gives
        // floorDiv(30,16)+1 = 2, width 17 gives 3, and width 64 gives floorDiv(79,16)+1 = 5.
        int reachChunks = Math.floorDiv(maxBlendWidthBlocks + CHUNK_SIDE - 1, CHUNK_SIDE) + 1;
        // City chunk coordinates are relative to the center chunk, and orElseThrow fails if the
        // shape has no chunks.
        int minimumCityX = cityShape.chunks().stream().mapToInt(CityChunk::x).min().orElseThrow();
        int maximumCityX = cityShape.chunks().stream().mapToInt(CityChunk::x).max().orElseThrow();
        int minimumCityZ = cityShape.chunks().stream().mapToInt(CityChunk::z).min().orElseThrow();
        int maximumCityZ = cityShape.chunks().stream().mapToInt(CityChunk::z).max().orElseThrow();
        for (ChunkRows row : exteriorChunks) {
            row = Objects.requireNonNull(row, "border-contract chunk rows");
            // A result of zero or more means the row repeats or precedes the previous one.
            if (previous != null && CHUNK_ORDER.compare(previous, row) >= 0) {
                throw new IllegalArgumentException("Border-contract chunks are not canonical");
            }
            // Widening to long keeps the difference exact when a row and the center lie far apart.
            long relativeX = (long) row.chunkX() - centerChunkX;
            long relativeZ = (long) row.chunkZ() - centerChunkZ;
            // The row must lie in the city's bounding box grown by reachChunks on every side, e.g.
            // city x from -3 to 3 with reach 2 allows relative x from -5 to 5.
            if (relativeX < minimumCityX - reachChunks
                    || relativeX > maximumCityX + reachChunks
                    || relativeZ < minimumCityZ - reachChunks
                    || relativeZ > maximumCityZ + reachChunks) {
                throw new IllegalArgumentException("Border-contract chunk exceeds its bounded procedural envelope");
            }
            // The range guard makes the int casts exact before asking the shape; rows on a city
            // chunk are rejected because the contract covers only the exterior.
            if (relativeX >= Integer.MIN_VALUE && relativeX <= Integer.MAX_VALUE
                    && relativeZ >= Integer.MIN_VALUE && relativeZ <= Integer.MAX_VALUE
                    && cityShape.contains((int) relativeX, (int) relativeZ)) {
                throw new IllegalArgumentException("Border contract claims an interior city chunk");
            }
            // Each row has at least one width, since ChunkRows rejects all-zero masks.
            maximumObservedWidth = Math.max(
                    maximumObservedWidth, row.maximumBlendWidthBlocks());
            previous = row;
        }
        // Local widths may fall below the planned maximum; only a width above it is rejected.
        if (maximumObservedWidth > maxBlendWidthBlocks) {
            throw new IllegalArgumentException("Border-contract local width exceeds its planned maximum");
        }
    }

    /** Builds a canonical contract by sorting the given chunk rows. */
    public static FlatCapitalBorderContract of(
            CapitalCity city,
            int maxBlendWidthBlocks,
            List<ChunkRows> exteriorChunks
    ) {
        city = Objects.requireNonNull(city, "capital city");
        List<ChunkRows> canonical = new ArrayList<>(
                Objects.requireNonNull(exteriorChunks, "border-contract exterior chunks"));
        // Sorting lets callers pass rows in any order, while duplicate coordinates end up adjacent
        // and still fail the constructor's strict-order check.
        canonical.sort(CHUNK_ORDER);
        FlatCapitalBorderContract contract = new FlatCapitalBorderContract(
                city.id(), city.centerChunkX(), city.centerChunkZ(),
                city.cityGroundY(), maxBlendWidthBlocks, city.shape(), canonical);
        contract.requireExactCity(city);
        return contract;
    }

    /** Captures the procedural halo around the capital into a contract. */
    public static FlatCapitalBorderContract captureProcedural(
            CapitalCity city,
            int maxBlendWidthBlocks,
            RowMaskSource rowMaskSource,
            LocalBlendWidthSource localBlendWidthSource
    ) {
        // The width is checked before reach is computed, so reach stays within 2..5.
        city = Objects.requireNonNull(city, "capital city");
        rowMaskSource = Objects.requireNonNull(rowMaskSource, "procedural row-mask source");
        localBlendWidthSource = Objects.requireNonNull(localBlendWidthSource, "procedural local-width source");
        if (maxBlendWidthBlocks < MIN_BLEND_WIDTH_BLOCKS
                || maxBlendWidthBlocks > MAX_BLEND_WIDTH_BLOCKS) {
            throw new IllegalArgumentException("Border-contract maximum width must be 15..64 blocks");
        }

        int reachChunks = Math.floorDiv(maxBlendWidthBlocks + CHUNK_SIDE - 1, CHUNK_SIDE) + 1;
        int minimumCityX = city.shape().chunks().stream().mapToInt(CityChunk::x).min().orElseThrow();
        int maximumCityX = city.shape().chunks().stream().mapToInt(CityChunk::x).max().orElseThrow();
        int minimumCityZ = city.shape().chunks().stream().mapToInt(CityChunk::z).min().orElseThrow();
        int maximumCityZ = city.shape().chunks().stream().mapToInt(CityChunk::z).max().orElseThrow();
        // Absolute chunk bounds of the same rectangle the constructor checks in relative form,
        // held as long so overflow can be detected.
        long minimumChunkX = (long) city.centerChunkX() + minimumCityX - reachChunks;
        long maximumChunkX = (long) city.centerChunkX() + maximumCityX + reachChunks;
        long minimumChunkZ = (long) city.centerChunkZ() + minimumCityZ - reachChunks;
        long maximumChunkZ = (long) city.centerChunkZ() + maximumCityZ + reachChunks;
        // The loops below cast these coordinates to int, so a rectangle reaching past the int
        // range is rejected here.
        if (minimumChunkX < Integer.MIN_VALUE
                || maximumChunkX > Integer.MAX_VALUE
                || minimumChunkZ < Integer.MIN_VALUE
                || maximumChunkZ > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("Border-contract capture exceeds chunk bounds");
        }

        List<ChunkRows> chunks = new ArrayList<>();
        // X-outer, Z-inner iteration already yields canonical order; of sorts again regardless.
        for (long chunkX = minimumChunkX; chunkX <= maximumChunkX; chunkX++) {
            for (long chunkZ = minimumChunkZ; chunkZ <= maximumChunkZ; chunkZ++) {
                List<Integer> masks = normalizeMasks(
                        rowMaskSource.haloRowMasks((int) chunkX, (int) chunkZ));
                // normalizeMasks turns an empty or all-zero mask list into an empty list, and such
                // chunks get no row.
                if (masks.isEmpty()) {
                    continue;
                }
                // Widths are appended with z outer and x inner, the row-major order that
                // ChunkRows.localBlendWidthAt indexes into.
                List<Integer> widths = new ArrayList<>();
                for (int z = 0; z < CHUNK_SIDE; z++) {
                    int mask = masks.get(z);
                    for (int x = 0; x < CHUNK_SIDE; x++) {
                        // Bit x of mask z marks local column (x, z) as owned.
                        if ((mask & (1 << x)) == 0) {
                            continue;
                        }
                        // For example, chunkX -2 and x 5 give world X -32 + 5 = -27.
                        long worldX = chunkX * CHUNK_SIDE + x;
                        long worldZ = chunkZ * CHUNK_SIDE + z;
                        if (worldX < Integer.MIN_VALUE
                                || worldX > Integer.MAX_VALUE
                                || worldZ < Integer.MIN_VALUE
                                || worldZ > Integer.MAX_VALUE) {
                            throw new IllegalArgumentException("Border-contract capture exceeds block bounds");
                        }
                        int width = localBlendWidthSource.localBlendWidthAt(
                                (int) worldX, (int) worldZ);
                        // Only the upper bound is checked here; widths below 15 are rejected when
                        // the ChunkRows is built.
                        if (width > maxBlendWidthBlocks) {
                            throw new IllegalArgumentException(
                                    "Procedural local width exceeds the planned maximum");
                        }
                        widths.add(width);
                    }
                }
                // If the mask source marks columns in a city chunk, the constructor called through
                // of rejects the result.
                chunks.add(new ChunkRows(
                        (int) chunkX, (int) chunkZ, masks, widths));
            }
        }
        return of(city, maxBlendWidthBlocks, chunks);
    }

    /**
     * Compares every geometric field bound into the contract; the shape is compared with equals.
     */
    public void requireExactCity(CapitalCity city) {
        city = Objects.requireNonNull(city, "capital city");
        if (!capitalId.equals(city.id())
                || centerChunkX != city.centerChunkX()
                || centerChunkZ != city.centerChunkZ()
                || cityGroundY != city.cityGroundY()
                || !cityShape.equals(city.shape())) {
            throw new IllegalArgumentException("Border contract differs from its capital geometry");
        }
    }

    /**
     * Lower-bound binary search over the canonical order, finding the first row whose (chunkX,
     * chunkZ) is not below the target; it is a hit only if that row has exactly the target
     * coordinates.
     */
    public Optional<ChunkRows> rowsAtChunk(int chunkX, int chunkZ) {
        int low = 0;
        int high = exteriorChunks.size();
        while (low < high) {
            // The unsigned shift keeps the midpoint correct even if low + high overflows int.
            int middle = (low + high) >>> 1;
            ChunkRows row = exteriorChunks.get(middle);
            int comparison = Integer.compare(row.chunkX(), chunkX);
            if (comparison == 0) {
                comparison = Integer.compare(row.chunkZ(), chunkZ);
            }
            if (comparison < 0) {
                low = middle + 1;
            } else {
                high = middle;
            }
        }
        // When low equals the size, every row sorts before the target.
        if (low < exteriorChunks.size()) {
            ChunkRows row = exteriorChunks.get(low);
            if (row.chunkX() == chunkX && row.chunkZ() == chunkZ) {
                return Optional.of(row);
            }
        }
        return Optional.empty();
    }

    /** Verifies that persisted row masks match the procedural source across the bounded halo. */
    public void requireExactProceduralRows(RowMaskSource source) {
        source = Objects.requireNonNull(source, "procedural row-mask source");
        // Rows are indexed by packed coordinates and removed as the envelope is walked, so any row
        // left over was never visited.
        Map<Long, ChunkRows> persisted = new HashMap<>();
        for (ChunkRows row : exteriorChunks) {
            persisted.put(pack(row.chunkX(), row.chunkZ()), row);
        }

        // Rebuilds the same envelope captureProcedural scans from the contract's own fields.
        int reachChunks = Math.floorDiv(maxBlendWidthBlocks + CHUNK_SIDE - 1, CHUNK_SIDE) + 1;
        int minimumCityX = cityShape.chunks().stream().mapToInt(CityChunk::x).min().orElseThrow();
        int maximumCityX = cityShape.chunks().stream().mapToInt(CityChunk::x).max().orElseThrow();
        int minimumCityZ = cityShape.chunks().stream().mapToInt(CityChunk::z).min().orElseThrow();
        int maximumCityZ = cityShape.chunks().stream().mapToInt(CityChunk::z).max().orElseThrow();
        long minimumChunkX = (long) centerChunkX + minimumCityX - reachChunks;
        long maximumChunkX = (long) centerChunkX + maximumCityX + reachChunks;
        long minimumChunkZ = (long) centerChunkZ + minimumCityZ - reachChunks;
        long maximumChunkZ = (long) centerChunkZ + maximumCityZ + reachChunks;
        if (minimumChunkX < Integer.MIN_VALUE
                || maximumChunkX > Integer.MAX_VALUE
                || minimumChunkZ < Integer.MIN_VALUE
                || maximumChunkZ > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("Border-contract verification exceeds chunk bounds");
        }

        for (long chunkX = minimumChunkX; chunkX <= maximumChunkX; chunkX++) {
            for (long chunkZ = minimumChunkZ; chunkZ <= maximumChunkZ; chunkZ++) {
                List<Integer> expected = normalizeMasks(
                        source.haloRowMasks((int) chunkX, (int) chunkZ));
                // Removal happens before the emptiness test so that a stored row where the source
                // now reports nothing is caught.
                ChunkRows row = persisted.remove(pack((int) chunkX, (int) chunkZ));
                if (expected.isEmpty()) {
                    if (row != null) {
                        throw new IllegalArgumentException(
                                "Persisted border chunk is absent from the procedural field");
                    }
                    continue;
                }
                // Only masks are compared here; widths are checked by requireExactProceduralField.
                if (row == null || !row.rowMasks().equals(expected)) {
                    throw new IllegalArgumentException(
                            "Procedural border masks differ at chunk "
                                    + chunkX + "," + chunkZ);
                }
            }
        }
        if (!persisted.isEmpty()) {
            throw new IllegalArgumentException(
                    "Persisted border chunks exceed the procedural envelope");
        }
    }

    /** Rejects any owned-column width difference across the bounded halo. */
    public void requireExactProceduralField(RowMaskSource rowMaskSource,
                                            LocalBlendWidthSource localBlendWidthSource) {
        // Masks are verified first, so the width walk below follows masks known to match the
        // source.
        requireExactProceduralRows(rowMaskSource);
        localBlendWidthSource = Objects.requireNonNull(
                localBlendWidthSource, "procedural local-width source");
        for (ChunkRows chunk : exteriorChunks) {
            // Counts owned columns in the same z-outer, x-inner order used at capture, so it
            // indexes localBlendWidths directly.
            int ownedIndex = 0;
            for (int z = 0; z < CHUNK_SIDE; z++) {
                int mask = chunk.rowMasks().get(z);
                for (int x = 0; x < CHUNK_SIDE; x++) {
                    if ((mask & (1 << x)) == 0) {
                        continue;
                    }
                    // Widening to long before the multiply keeps extreme chunk coordinates from
                    // wrapping.
                    long worldX = chunk.chunkX() * (long) CHUNK_SIDE + x;
                    long worldZ = chunk.chunkZ() * (long) CHUNK_SIDE + z;
                    if (worldX < Integer.MIN_VALUE
                            || worldX > Integer.MAX_VALUE
                            || worldZ < Integer.MIN_VALUE
                            || worldZ > Integer.MAX_VALUE) {
                        throw new IllegalArgumentException(
                                "Border-contract verification exceeds block bounds");
                    }
                    int expected = localBlendWidthSource.localBlendWidthAt(
                            (int) worldX, (int) worldZ);
                    // Width sources are compared only on owned columns; unowned columns are never
                    // sampled.
                    if (expected != chunk.localBlendWidths().get(ownedIndex++)) {
                        throw new IllegalArgumentException(
                                "Procedural border width differs at block "
                                        + worldX + "," + worldZ);
                    }
                }
            }
        }
    }

    /** Alias for {@link #requireExactProceduralField}. */
    public void requireExactProceduralRows(RowMaskSource rowMaskSource,
                                           LocalBlendWidthSource localBlendWidthSource) {
        // Overload of the one-argument mask check that also verifies every stored width.
        requireExactProceduralField(rowMaskSource, localBlendWidthSource);
    }

    /** Returns a deterministic SHA-256 root for the contract. */
    public String rootSha256() {
        try {
            // Strings carry a byte-length prefix and lists carry a count, so different field
            // splits cannot produce the same byte stream.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            putString(digest, ROOT_DOMAIN);
            putString(digest, capitalId);
            putInt(digest, centerChunkX);
            putInt(digest, centerChunkZ);
            putInt(digest, cityGroundY);
            putInt(digest, maxBlendWidthBlocks);
            putString(digest, cityShape.sizeClass().serializedName());
            putInt(digest, cityShape.widthChunks());
            putInt(digest, cityShape.depthChunks());
            // Sorting makes the hash independent of the order in which the shape lists its chunks.
            List<CityChunk> cityChunks = cityShape.chunks().stream().sorted().toList();
            putInt(digest, cityChunks.size());
            for (CityChunk chunk : cityChunks) {
                putInt(digest, chunk.x());
                putInt(digest, chunk.z());
            }
            putInt(digest, exteriorChunks.size());
            for (ChunkRows row : exteriorChunks) {
                putInt(digest, row.chunkX());
                putInt(digest, row.chunkZ());
                // Masks need no count because every row holds exactly 16 of them.
                for (int rowMask : row.rowMasks()) {
                    putInt(digest, rowMask);
                }
                putInt(digest, row.localBlendWidths().size());
                for (int width : row.localBlendWidths()) {
                    putInt(digest, width);
                }
            }
            // Returns 64 lowercase hex characters.
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 is unavailable", exception);
        }
    }

    @FunctionalInterface
    public interface RowMaskSource {
        List<Integer> haloRowMasks(int chunkX, int chunkZ);
    }

    @FunctionalInterface
    public interface LocalBlendWidthSource {
        /**
         * Takes world block coordinates, not chunk-local ones.
         */
        int localBlendWidthAt(int blockX, int blockZ);
    }

    /** Row masks of one chunk; each owned column has a local blend width, in row-major order. */
    public record ChunkRows(
            int chunkX,
            int chunkZ,
            List<Integer> rowMasks,
            List<Integer> localBlendWidths
    ) {
        /**
         * A row must own at least one column, and widths pair one-to-one with owned columns.
         */
        public ChunkRows {
            rowMasks = List.copyOf(Objects.requireNonNull(rowMasks, "border row masks"));
            localBlendWidths = List.copyOf(Objects.requireNonNull(
                    localBlendWidths, "border local blend widths"));
            // Requires exactly 16 masks, no nulls, no bits above bit 15, and at least one set bit.
            if (rowMasks.size() != CHUNK_SIDE
                    || rowMasks.stream().anyMatch(Objects::isNull)
                    || rowMasks.stream().anyMatch(mask -> (mask & ~0xFFFF) != 0)
                    || rowMasks.stream().allMatch(mask -> mask == 0)) {
                throw new IllegalArgumentException("Invalid border row masks");
            }
            // Total set bits, e.g. masks with 3 and 2 bits set and the rest zero need exactly 5
            // widths.
            int ownedCount = rowMasks.stream().mapToInt(Integer::bitCount).sum();
            if (localBlendWidths.size() != ownedCount
                    || localBlendWidths.stream().anyMatch(Objects::isNull)
                    || localBlendWidths.stream().anyMatch(width ->
                    width < MIN_BLEND_WIDTH_BLOCKS || width > MAX_BLEND_WIDTH_BLOCKS)) {
                throw new IllegalArgumentException("Border widths do not match owned columns");
            }
        }

        public boolean ownsLocalColumn(int x, int z) {
            requireLocalColumn(x, z);
            // Column x is tested as bit x of row mask z.
            return (rowMasks.get(z) & (1 << x)) != 0;
        }

        /**
         * The index counts owned columns in earlier rows, then owned columns left of x in row z.
         * For example, if row 0 is 0b101 and row 1 is 0b1110, column (3, 1) gets 2 +
         * bitCount(0b0110) = 4.
         */
        public OptionalInt localBlendWidthAt(int x, int z) {
            requireLocalColumn(x, z);
            int mask = rowMasks.get(z);
            if ((mask & (1 << x)) == 0) {
                return OptionalInt.empty();
            }
            int index = 0;
            for (int row = 0; row < z; row++) {
                index += Integer.bitCount(rowMasks.get(row));
            }
            index += Integer.bitCount(mask & ((1 << x) - 1));
            return OptionalInt.of(localBlendWidths.get(index));
        }

        /**
         * orElseThrow cannot fire, since the constructor guarantees at least one width.
         */
        public int maximumBlendWidthBlocks() {
            return localBlendWidths.stream().mapToInt(Integer::intValue).max().orElseThrow();
        }

        /**
         * Local coordinates must each lie in 0..15.
         */
        private static void requireLocalColumn(int x, int z) {
            if (x < 0 || x >= CHUNK_SIDE || z < 0 || z >= CHUNK_SIDE) {
                throw new IllegalArgumentException("Local border column lies outside its chunk");
            }
        }
    }

    /**
     * Returns an empty list for an empty or all-zero input; otherwise it requires 16 non-null
     * masks that use only the low 16 bits.
     */
    private static List<Integer> normalizeMasks(List<Integer> masks) {
        List<Integer> copy = List.copyOf(Objects.requireNonNull(masks, "procedural row masks"));
        if (copy.isEmpty()) {
            return List.of();
        }
        if (copy.size() != CHUNK_SIDE
                || copy.stream().anyMatch(Objects::isNull)
                || copy.stream().anyMatch(mask -> (mask & ~0xFFFF) != 0)) {
            throw new IllegalArgumentException("Procedural row masks are invalid");
        }
        return copy.stream().allMatch(mask -> mask == 0) ? List.of() : copy;
    }

    /**
     * chunkX fills the high 32 bits and chunkZ the low 32; masking chunkZ stops a negative value
     * such as -1 from sign-extending over the chunkX half.
     */
    private static long pack(int chunkX, int chunkZ) {
        return ((long) chunkX << 32) | (chunkZ & 0xFFFF_FFFFL);
    }

    /**
     * The length prefix counts UTF-8 bytes, not characters.
     */
    private static void putString(MessageDigest digest, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        putInt(digest, bytes.length);
        digest.update(bytes);
    }

    private static void putInt(MessageDigest digest, int value) {
        // ByteBuffer writes big-endian by default, so each int adds four bytes, most significant
        // first.
        digest.update(ByteBuffer.allocate(Integer.BYTES).putInt(value).array());
    }
}
