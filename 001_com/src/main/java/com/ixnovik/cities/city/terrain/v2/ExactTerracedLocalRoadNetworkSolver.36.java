package com.ixnovik.cities.city.terrain.v2;
import com.ixnovik.cities.city.reservation.CityReservations;
import com.ixnovik.cities.city.terrace.model.TerracedCityRequirementSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.TreeSet;

public final class ExactTerracedLocalRoadNetworkSolver {

    /**
     * The write bounds must lie inside the read bounds. The owners are deduplicated and sorted,
     * and each owner must pass requireDtcId. Empty write bounds or empty owners are rejected.
     */
    private record RouteEnvelope(List<CoarseSurfaceSurveyor.Bounds> bounds,
                                 List<CoarseSurfaceSurveyor.Bounds> readBounds,
                                 List<String> evidenceOwners) {
        /**
         * Uses the same bounds for reading and writing.
         */
        private RouteEnvelope(List<CoarseSurfaceSurveyor.Bounds> bounds, List<String> evidenceOwners) {
            this(bounds, bounds, evidenceOwners);
        }

        private RouteEnvelope(List<CoarseSurfaceSurveyor.Bounds> bounds,
                              List<CoarseSurfaceSurveyor.Bounds> readBounds,
                              List<String> evidenceOwners) {
            List<CoarseSurfaceSurveyor.Bounds> normalizedWrites = normalizedBounds(bounds);
            List<CoarseSurfaceSurveyor.Bounds> normalizedReads = normalizedBounds(readBounds);
            for (CoarseSurfaceSurveyor.Bounds writeBounds : normalizedWrites) {
                require(boundsCoveredBy(writeBounds, normalizedReads),
                        "Exact route write envelope escapes its read envelope");
            }
            TreeSet<String> owners = new TreeSet<>(evidenceOwners);
            require(!normalizedWrites.isEmpty() && !owners.isEmpty(),
                    "Exact route envelope lacks bound evidence");
            owners.forEach(owner -> requireDtcId(owner, "route evidence owner"));
            List<String> sortedOwners = List.copyOf(owners);
            this.bounds = normalizedWrites;
            this.readBounds = normalizedReads;
            this.evidenceOwners = sortedOwners;
        }
    }

    /**
     * Y bounds are inclusive, and a single value (minimumY == maximumY) is allowed.
     */
    private record CorridorYInterval(int minimumY, int maximumY) implements Comparable<CorridorYInterval> {
        private CorridorYInterval {
            require(minimumY <= maximumY, "Corridor access-index interval is inverted");
        }

        /**
         * Orders by minimum ascending and, for equal minimums, by maximum descending, so the
         * widest interval at a given start comes first. canonical() depends on this. Equal min and
         * max compare as 0, so a TreeSet keeps one copy of duplicates.
         */
        @Override
        public int compareTo(CorridorYInterval interval) {
            int compare = Integer.compare(minimumY, interval.minimumY);
            return compare != 0 ? compare : Integer.compare(interval.maximumY, maximumY);
        }
    }

    private record CorridorVerticalCoverage(int[] minimumYs, int[] maximumYs) {
        private static final int MAXIMUM_COLUMN_INTERVALS = 4096;
        private static final int MAXIMUM_QUERY_STEPS = 16;

        private CorridorVerticalCoverage(int[] minimumYs, int[] maximumYs) {
            minimumYs = minimumYs.clone();
            maximumYs = maximumYs.clone();
            require(minimumYs.length == maximumYs.length
                            && minimumYs.length >= 1
                            && minimumYs.length <= MAXIMUM_COLUMN_INTERVALS,
                    "Corridor access-index coverage exceeds its hard interval bound");
            this.minimumYs = minimumYs;
            this.maximumYs = maximumYs;
        }

        // Drops intervals nested inside an earlier one, leaving minimums and maximums both ascending.
        private static CorridorVerticalCoverage canonical(List<CorridorYInterval> intervals) {
            TreeSet<CorridorYInterval> sorted = new TreeSet<>(intervals);
            require(!sorted.isEmpty() && sorted.size() <= MAXIMUM_COLUMN_INTERVALS,
                    "Corridor access-index column exceeds its hard interval bound");
            int[] minimums = new int[sorted.size()];
            int[] maximums = new int[sorted.size()];
            int count = 0;
            int previousMaximum = Integer.MIN_VALUE;
            for (CorridorYInterval interval : sorted) {
                // With the sort order above, an interval whose maximum does not pass the largest
                // maximum kept so far lies inside a kept interval. The first interval is always
                // kept.
                if (count != 0 && interval.maximumY() <= previousMaximum) {
                    continue;
                }
                minimums[count] = interval.minimumY();
                maximums[count] = interval.maximumY();
                previousMaximum = interval.maximumY();
                count++;
            }
            return new CorridorVerticalCoverage(Arrays.copyOf(minimums, count),
                    Arrays.copyOf(maximums, count));
        }

        /**
         * Finds the last interval starting at or below low. Maximums ascend, so no earlier
         * interval can reach higher, and only that one needs checking. Example: with [0,4], [2,9],
         * [6,12], the query (3,8) lands on [2,9] and succeeds. The query (5,8) also lands there
         * and fails on the minimum side only if nothing starts at or below 5.
         */
        private boolean contains(int low, int high) {
            int lo = 0;
            int hi = minimumYs.length - 1;
            int found = -1;
            int steps = 0;
            while (lo <= hi) {
                steps++;
                int mid = (lo + hi) >>> 1;
                if (minimumYs[mid] <= low) {
                    found = mid;
                    lo = mid + 1;
                } else {
                    hi = mid - 1;
                }
            }
            // At most 4096 intervals means a binary search of at most 13 iterations, so 16 is
            // never reached by valid coverage.
            require(steps <= MAXIMUM_QUERY_STEPS,
                    "Corridor access-index query exceeded its hard step bound");
            return found >= 0 && high <= maximumYs[found];
        }
    }

    /**
     * Cell (x, z) lives in word z >>> 2 at bit (z & 3) * 16 + x. Example: x=5, z=6 is word 1, bit
     * 37. Read bits are a superset of write bits, because writable marks set both.
     */
    private static final class MutableCorridorAccessChunk {
        // Each word holds four 16-bit rows of the chunk's 16x16 cells.
        private final long[] readHorizontalWords = new long[4];
        private final long[] writeHorizontalWords = new long[4];
        @SuppressWarnings("unchecked")
        private final ArrayList<CorridorYInterval>[] intervalsByCell = new ArrayList[256];

        private void markHorizontal(CoarseSurfaceSurveyor.Bounds bounds,
                                    TerracedCityRequirementSet.ChunkCell cell,
                                    boolean writable) {
            long originX = Math.multiplyExact((long) cell.x(), 16);
            long originZ = Math.multiplyExact((long) cell.z(), 16);
            // Bounds are clipped to this chunk's 16x16 cells. The bound's max is exclusive, so 1
            // is subtracted before clipping. The bound must overlap the chunk, or the clip check
            // fails.
            int startX = (int) (Math.max(bounds.minX(), originX) - originX);
            int endX = (int) (Math.min(bounds.maxXExclusive() - 1L, originX + 15) - originX);
            int startZ = (int) (Math.max(bounds.minZ(), originZ) - originZ);
            int endZ = (int) (Math.min(bounds.maxZExclusive() - 1L, originZ + 15) - originZ);
            require(startX >= 0 && endX < 16 && startX <= endX
                            && startZ >= 0 && endZ < 16 && startZ <= endZ,
                    "Corridor access-index horizontal clipping failed");
            // A run of at most 16 bits. Example: startX=3, endX=6 gives 0b1111 shifted left by 3.
            long mask = ((1L << (endX - startX + 1)) - 1L) << startX;
            for (int row = startZ; row <= endZ; row++) {
                long rowMask = mask << ((row & 3) * 16);
                readHorizontalWords[row >>> 2] |= rowMask;
                if (writable) {
                    writeHorizontalWords[row >>> 2] |= rowMask;
                }
            }
        }

        private boolean containsReadHorizontal(int x, int z) {
            int bit = Math.addExact(Math.multiplyExact(z & 3, 16), x);
            return (readHorizontalWords[z >>> 2] & (1L << bit)) != 0L;
        }

        private boolean containsWriteHorizontal(int x, int z) {
            int bit = Math.addExact(Math.multiplyExact(z & 3, 16), x);
            return (writeHorizontalWords[z >>> 2] & (1L << bit)) != 0L;
        }

        /**
         * x and z are local 0..15, and the index is z * 16 + x.
         */
        private void addInterval(int x, int z, CorridorYInterval interval) {
            int index = Math.addExact(Math.multiplyExact(z, 16), x);
            ArrayList<CorridorYInterval> column = intervalsByCell[index];
            if (column == null) {
                column = new ArrayList<>();
                intervalsByCell[index] = column;
            }
            require(column.size() < CorridorVerticalCoverage.MAXIMUM_COLUMN_INTERVALS,
                    "Corridor access-index column exceeds its hard interval bound");
            column.add(interval);
        }

        /**
         * Every writable cell must have at least one interval, and every other cell must have
         * none. build() adds intervals only to writable cells.
         */
        private CorridorAccessChunk freeze() {
            CorridorVerticalCoverage[] coverages = new CorridorVerticalCoverage[256];
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    int index = Math.addExact(Math.multiplyExact(z, 16), x);
                    ArrayList<CorridorYInterval> column = intervalsByCell[index];
                    if (containsWriteHorizontal(x, z)) {
                        require(column != null && !column.isEmpty(),
                                "Exact horizontal corridor cell lacks vertical box evidence");
                        coverages[index] = CorridorVerticalCoverage.canonical(column);
                    } else {
                        require(column == null,
                                "Corridor access-index retained out-of-domain vertical evidence");
                    }
                    require(!containsWriteHorizontal(x, z) || containsReadHorizontal(x, z),
                            "Writable corridor cell is absent from its read domain");
                }
            }
            return new CorridorAccessChunk(readHorizontalWords[0], readHorizontalWords[1],
                    readHorizontalWords[2], readHorizontalWords[3],
                    writeHorizontalWords[0], writeHorizontalWords[1],
                    writeHorizontalWords[2], writeHorizontalWords[3],
                    coverages);
        }
    }

    private record CorridorAccessChunk(long readWord0, long readWord1, long readWord2, long readWord3,
                                       long writeWord0, long writeWord1, long writeWord2, long writeWord3,
                                       CorridorVerticalCoverage[] coverageByCell) {
        private CorridorAccessChunk(long readWord0, long readWord1, long readWord2, long readWord3,
                                    long writeWord0, long writeWord1, long writeWord2, long writeWord3,
                                    CorridorVerticalCoverage[] coverageByCell) {
            // The cell table is copied, so later changes to the caller's array do not reach this
            // chunk.
            CorridorVerticalCoverage[] coverages = coverageByCell.clone();
            require(coverages.length == 256, "Corridor access-index chunk has an invalid cell table");
            this.readWord0 = readWord0;
            this.readWord1 = readWord1;
            this.readWord2 = readWord2;
            this.readWord3 = readWord3;
            this.writeWord0 = writeWord0;
            this.writeWord1 = writeWord1;
            this.writeWord2 = writeWord2;
            this.writeWord3 = writeWord3;
            this.coverageByCell = coverages;
        }

        /**
         * Takes world coordinates. floorMod maps negative ones into the chunk, for example x=-1
         * becomes local 15.
         */
        private boolean containsReadHorizontal(int x, int z) {
            int localX = Math.floorMod(x, 16);
            int localZ = Math.floorMod(z, 16);
            int bit = Math.addExact(Math.multiplyExact(localZ & 3, 16), localX);
            long word = switch (localZ >>> 2) {
                case 0 -> readWord0;
                case 1 -> readWord1;
                case 2 -> readWord2;
                case 3 -> readWord3;
                default -> throw new IllegalStateException("Invalid local corridor-index row");
            };
            return (word & (1L << bit)) != 0L;
        }

        private boolean containsWriteHorizontal(int x, int z) {
            int localX = Math.floorMod(x, 16);
            int localZ = Math.floorMod(z, 16);
            int bit = Math.addExact(Math.multiplyExact(localZ & 3, 16), localX);
            long word = switch (localZ >>> 2) {
                case 0 -> writeWord0;
                case 1 -> writeWord1;
                case 2 -> writeWord2;
                case 3 -> writeWord3;
                default -> throw new IllegalStateException("Invalid local corridor-index row");
            };
            return (word & (1L << bit)) != 0L;
        }

        /**
         * low and high are inclusive. They must fit inside one stored interval of a writable cell.
         */
        private boolean containsWriteInterval(int x, int low, int high, int z) {
            if (!containsWriteHorizontal(x, z)) {
                return false;
            }
            int localX = Math.floorMod(x, 16);
            int localZ = Math.floorMod(z, 16);
            CorridorVerticalCoverage coverage =
                    coverageByCell[Math.addExact(Math.multiplyExact(localZ, 16), localX)];
            return coverage != null && coverage.contains(low, high);
        }
    }

    private static final class CorridorAccessIndex {
        private static final int MAXIMUM_CHUNKS = 8192;

        private final Map<TerracedCityRequirementSet.ChunkCell, CorridorAccessChunk> chunks;

        private CorridorAccessIndex(Map<TerracedCityRequirementSet.ChunkCell, CorridorAccessChunk> chunks) {
            this.chunks = chunks;
        }

        /**
         * Boxes carry inclusive max coordinates, while Bounds use exclusive max coordinates. Box
         * vertical spans become the per-cell intervals, but only on writable cells. Parts of a box
         * outside the write domain are ignored.
         */
        private static CorridorAccessIndex build(List<CityReservations.Box> boxes,
                                                 List<CoarseSurfaceSurveyor.Bounds> writeBounds,
                                                 List<CoarseSurfaceSurveyor.Bounds> readBounds) {
            Objects.requireNonNull(boxes, "corridor access-index boxes");
            require(boxes.size() >= 1 && boxes.size() <= 4096,
                    "Corridor access-index box source exceeds its hard bound");
            // Null boxes fail. Duplicates are removed before counting, so repeated boxes add no
            // intervals.
            List<CityReservations.Box> sortedBoxes = boxes.stream()
                    .map(box -> Objects.requireNonNull(box, "corridor access-index box"))
                    .distinct()
                    .sorted()
                    .toList();
            List<CoarseSurfaceSurveyor.Bounds> normalizedWrites = normalizedBounds(writeBounds);
            List<CoarseSurfaceSurveyor.Bounds> normalizedReads = normalizedBounds(readBounds);
            require(normalizedWrites.size() <= 8192 && normalizedReads.size() <= 8192,
                    "Corridor access-index horizontal source exceeds its hard bound");
            for (CoarseSurfaceSurveyor.Bounds bounds : normalizedWrites) {
                require(boundsCoveredBy(bounds, normalizedReads),
                        "Corridor access-index write domain escapes its read domain");
            }
            TreeMap<TerracedCityRequirementSet.ChunkCell, MutableCorridorAccessChunk> chunks = new TreeMap<>();
            long chunkReferences = 0;
            for (CoarseSurfaceSurveyor.Bounds bounds : normalizedReads) {
                int minChunkX = Math.floorDiv(bounds.minX(), 16);
                int maxChunkX = Math.floorDiv(
                        Math.subtractExact(bounds.maxXExclusive(), 1), 16);
                int minChunkZ = Math.floorDiv(bounds.minZ(), 16);
                int maxChunkZ = Math.floorDiv(
                        Math.subtractExact(bounds.maxZExclusive(), 1), 16);
                // Chunk counts are computed in long so that wide bounds cannot overflow before the
                // limit check.
                long chunkCount = Math.multiplyExact((long) maxChunkX - minChunkX + 1L,
                        (long) maxChunkZ - minChunkZ + 1L);
                require(chunkCount <= MAXIMUM_CHUNKS,
                        "Corridor access-index bound exceeds its hard chunk bound");
                // Written as a subtraction so the running total cannot overflow.
                require(chunkCount <= 64_000_000L - chunkReferences,
                        "Corridor access-index construction exceeds its hard chunk-reference bound");
                chunkReferences += chunkCount;
                for (long chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
                    for (long chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                        TerracedCityRequirementSet.ChunkCell cell =
                                new TerracedCityRequirementSet.ChunkCell((int) chunkX, (int) chunkZ);
                        MutableCorridorAccessChunk chunk = chunks.get(cell);
                        if (chunk == null) {
                            require(chunks.size() < MAXIMUM_CHUNKS,
                                    "Corridor access-index exceeds its hard chunk bound");
                            chunk = new MutableCorridorAccessChunk();
                            chunks.put(cell, chunk);
                        }
                        chunk.markHorizontal(bounds, cell, false);
                    }
                }
            }
            // This must run after the read pass. It reuses chunks that the read pass created and
            // fails if one is absent, so it never creates a chunk.
            for (CoarseSurfaceSurveyor.Bounds bounds : normalizedWrites) {
                int minChunkX = Math.floorDiv(bounds.minX(), 16);
                int maxChunkX = Math.floorDiv(
                        Math.subtractExact(bounds.maxXExclusive(), 1), 16);
                int minChunkZ = Math.floorDiv(bounds.minZ(), 16);
                int maxChunkZ = Math.floorDiv(
                        Math.subtractExact(bounds.maxZExclusive(), 1), 16);
                for (long chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
                    for (long chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                        TerracedCityRequirementSet.ChunkCell cell =
                                new TerracedCityRequirementSet.ChunkCell((int) chunkX, (int) chunkZ);
                        Objects.requireNonNull(chunks.get(cell), "corridor write chunk absent from read index")
                                .markHorizontal(bounds, cell, true);
                    }
                }
            }
            long boxChunkReferences = 0;
            long intervalCount = 0;
            for (CityReservations.Box box : sortedBoxes) {
                int minChunkX = Math.floorDiv(box.minX(), 16);
                // No 1 is subtracted here, because box maxima are inclusive.
                int maxChunkX = Math.floorDiv(box.maxX(), 16);
                int minChunkZ = Math.floorDiv(box.minZ(), 16);
                int maxChunkZ = Math.floorDiv(box.maxZ(), 16);
                long chunkCount = Math.multiplyExact((long) maxChunkX - minChunkX + 1L,
                        (long) maxChunkZ - minChunkZ + 1L);
                require(chunkCount <= 64_000_000L - boxChunkReferences,
                        "Corridor access-index box construction exceeds its hard reference bound");
                boxChunkReferences += chunkCount;
                CorridorYInterval interval = new CorridorYInterval(box.minY(), box.maxY());
                for (long chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
                    for (long chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                        MutableCorridorAccessChunk chunk = chunks.get(
                                new TerracedCityRequirementSet.ChunkCell((int) chunkX, (int) chunkZ));
                        // Boxes may reach chunks outside the read domain. Those parts are skipped
                        // rather than indexed.
                        if (chunk == null) {
                            continue;
                        }
                        // The origins are computed in long, so adding 15 cannot overflow int near
                        // the coordinate limits.
                        long originX = Math.multiplyExact(chunkX, 16);
                        long originZ = Math.multiplyExact(chunkZ, 16);
                        int startX = (int) (Math.max(box.minX(), originX) - originX);
                        int endX = (int) (Math.min(box.maxX(), originX + 15) - originX);
                        int startZ = (int) (Math.max(box.minZ(), originZ) - originZ);
                        int endZ = (int) (Math.min(box.maxZ(), originZ + 15) - originZ);
                        for (int z = startZ; z <= endZ; z++) {
                            for (int x = startX; x <= endX; x++) {
                                if (chunk.containsWriteHorizontal(x, z)) {
                                    require(intervalCount < 16_777_216L,
                                            "Corridor access-index construction exceeds its hard cell-interval bound");
                                    intervalCount++;
                                    chunk.addInterval(x, z, interval);
                                }
                            }
                        }
                    }
                }
            }
            // Chunks are frozen in sorted chunk order. The result is then used only for lookup by
            // key.
            TreeMap<TerracedCityRequirementSet.ChunkCell, CorridorAccessChunk> frozen = new TreeMap<>();
            chunks.forEach((cell, chunk) -> frozen.put(cell, chunk.freeze()));
            return new CorridorAccessIndex(Collections.unmodifiableMap(new HashMap<>(frozen)));
        }

        private boolean containsReadHorizontal(int x, int z) {
            CorridorAccessChunk chunk = chunks.get(new TerracedCityRequirementSet.ChunkCell(
                    Math.floorDiv(x, 16), Math.floorDiv(z, 16)));
            return chunk != null && chunk.containsReadHorizontal(x, z);
        }

        private boolean containsWriteHorizontal(int x, int z) {
            CorridorAccessChunk chunk = chunks.get(new TerracedCityRequirementSet.ChunkCell(
                    Math.floorDiv(x, 16), Math.floorDiv(z, 16)));
            return chunk != null && chunk.containsWriteHorizontal(x, z);
        }

        /**
         * The chunk is chosen by floorDiv, matching the floorMod inside the chunk. Example: x=-17
         * is chunk -1's neighbour, chunk -2, local 15.
         */
        private boolean containsWriteInterval(int x, int low, int high, int z) {
            CorridorAccessChunk chunk = chunks.get(new TerracedCityRequirementSet.ChunkCell(
                    Math.floorDiv(x, 16), Math.floorDiv(z, 16)));
            return chunk != null && chunk.containsWriteInterval(x, low, high, z);
        }
    }

}
