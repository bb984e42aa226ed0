/*
 * Holds a validated, sorted snapshot of terrain columns over one shared vertical range [minimumY,
 * maximumY), each column a stack of half-open substrate layers. The record constructor copies the
 * supplied map into a TreeMap and enforces the column and layer budgets. It also checks that every
 * column's layers tile the full range without gaps and that the stored surfaceY equals the top of
 * its highest non-air layer. Lookups go through column. canonicalDigest hashes the whole profile
 * in sorted cell order through TerrainDigests, so equal profiles yield the same hex string.
 */
package com.ixnovik.cities.city.terrain;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/** Immutable, bounded vertical substrate profile. */
public record NaturalTerrainProfile(
        String sourceRootSha256,
        int minimumY,
        int maximumY,
        Map<Cell, Column> columns) {
    /**
     * Caps on snapshot size: columns per profile, layers per column (also the largest allowed
     * vertical span), and layers summed over all columns.
     */
    public static final int MAX_COLUMNS = 1_048_576;
    public static final int MAX_LAYERS_PER_COLUMN = 4_096;
    public static final long MAX_TOTAL_LAYERS = 8_388_608L;

    /**
     * Rejects the profile unless the root is 64 lowercase hex characters, the vertical range is
     * non-empty and at most MAX_LAYERS_PER_COLUMN high, and the column count lies in
     * 1..MAX_COLUMNS.
     */
    public NaturalTerrainProfile {
        if (sourceRootSha256 == null || !sourceRootSha256.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("Natural terrain source root is not canonical SHA-256");
        }
        // The long cast keeps maximumY - minimumY from overflowing when the bounds lie far apart.
        if (minimumY >= maximumY || (long) maximumY - minimumY > MAX_LAYERS_PER_COLUMN) {
            throw new IllegalArgumentException("Natural terrain vertical domain is invalid or unbounded");
        }
        int expectedSize = Objects.requireNonNull(columns, "columns").size();
        if (expectedSize < 1 || expectedSize > MAX_COLUMNS) {
            throw new IllegalArgumentException("Natural terrain column count exceeds snapshot budget");
        }
        // The copy orders columns by Cell (x, then z), which fixes the iteration order that
        // canonicalDigest relies on.
        TreeMap<Cell, Column> copied = new TreeMap<>();
        long layerTotal = 0;
        for (var entry : columns.entrySet()) {
            // Counts what is actually iterated, so a map whose size() understated its contents
            // still cannot push past the budget.
            if (copied.size() >= MAX_COLUMNS) {
                throw new IllegalArgumentException("Actual column snapshot exceeds budget");
            }
            var nullableEntry = entry;
            var coordinate = Objects.requireNonNull(nullableEntry, "column entry");
            var key = Objects.requireNonNull(coordinate.getKey(), "column coordinate");
            var column = Objects.requireNonNull(coordinate.getValue(), "column");
            layerTotal += column.layers().size();
            // The running total is checked after each column, so the build stops as soon as the
            // sum passes MAX_TOTAL_LAYERS.
            if (layerTotal > MAX_TOTAL_LAYERS) {
                throw new IllegalArgumentException("Natural terrain layer budget exceeded");
            }
            if (copied.putIfAbsent(key, column) != null) {
                throw new IllegalArgumentException("Duplicate natural column");
            }
        }
        // A mismatch with the size read before the loop means the source map yielded a different
        // number of entries than it reported.
        if (copied.size() != expectedSize) {
            throw new IllegalArgumentException("Natural source changed during snapshot");
        }
        // Each column must tile [minimumY, maximumY) exactly, each layer starting where the
        // previous one ended. Example with range 0..10: SOLID [0,4), AIR [4,6), FLUID [6,7), AIR
        // [7,10) passes, ending with cursor 10 and firstFree 7, so surfaceY must be 7.
        for (var column : copied.values()) {
            int cursor = minimumY;
            int firstFree = minimumY;
            for (var layer : column.layers()) {
                if (layer.minimumY() != cursor || layer.maximumY() > maximumY) {
                    throw new IllegalArgumentException(
                            "Natural column has a missing/overlapping interval");
                }
                cursor = layer.maximumY();
                // firstFree tracks the top of the latest non-air layer, and an all-air column
                // keeps minimumY.
                if (layer.substrate() != Substrate.AIR) {
                    firstFree = cursor;
                }
            }
            if (cursor != maximumY || firstFree != column.surfaceY()) {
                throw new IllegalArgumentException(
                        "Natural column coverage or first-free surface differs");
            }
        }
        // Only the unmodifiable view escapes, so callers cannot alter the sorted copy.
        columns = Collections.unmodifiableMap(copied);
    }

    /**
     * Throws instead of returning null for a cell that is not in the snapshot.
     */
    public Column column(Cell coordinate) {
        var column = columns.get(coordinate);
        if (column == null) {
            throw new IllegalArgumentException("Unknown natural column " + coordinate);
        }
        return column;
    }

    /**
     * Hashes a version tag, the root, the vertical range and the column count. It then hashes each
     * column's coordinate, surfaceY, protection flag and layer count, plus every layer's bounds
     * and substrate name. Counts precede lists, so differently split data cannot hash alike.
     */
    public String canonicalDigest() {
        return TerrainDigests.hash(digest -> {
            TerrainDigests.put(digest, "dtc-cities:natural-terrain-profile:v1");
            TerrainDigests.put(digest, sourceRootSha256);
            TerrainDigests.put(digest, minimumY);
            TerrainDigests.put(digest, maximumY);
            TerrainDigests.put(digest, columns.size());
            // forEach walks the TreeMap copy in Cell order, so the digest does not depend on the
            // input map's order.
            columns.forEach((coordinate, column) -> {
                TerrainDigests.put(digest, coordinate.x());
                TerrainDigests.put(digest, coordinate.z());
                TerrainDigests.put(digest, column.surfaceY());
                TerrainDigests.put(digest, column.protectedCell());
                TerrainDigests.put(digest, column.layers().size());
                for (var layer : column.layers()) {
                    TerrainDigests.put(digest, layer.minimumY());
                    TerrainDigests.put(digest, layer.maximumY());
                    TerrainDigests.put(digest, layer.substrate().name());
                }
            });
        });
    }

    /**
     * Only AIR is singled out in this file; every other kind counts as non-air when surfaceY is
     * checked.
     */
    public enum Substrate {
        AIR,
        SOLID,
        BEARING,
        FLUID,
        UNSUITABLE
    }

    public record Cell(int x, int z) implements Comparable<Cell> {
        /**
         * Throws ArithmeticException rather than wrapping when a coordinate would overflow int.
         */
        public Cell offset(int deltaX, int deltaZ) {
            return new Cell(Math.addExact(x, deltaX), Math.addExact(z, deltaZ));
        }

        /**
         * Orders by x, then z. This is the key order of every TreeMap and TreeSet of cells in
         * these files.
         */
        @Override
        public int compareTo(Cell other) {
            int byX = Integer.compare(x, other.x);
            return byX == 0 ? Integer.compare(z, other.z) : byX;
        }
    }

    /** Half-open substrate layers; {@code surfaceY} is the top of the highest non-air layer. */
    public record Column(int surfaceY, List<Layer> layers, boolean protectedCell) {
        /**
         * Copies the layers into an immutable list after checking that the count is
         * 1..MAX_LAYERS_PER_COLUMN and that none is null. Layer contiguity and surfaceY are
         * checked only by the enclosing profile.
         */
        public Column {
            var copiedNullable = Objects.requireNonNull(layers, "layers");
            if (copiedNullable.isEmpty() || copiedNullable.size() > MAX_LAYERS_PER_COLUMN) {
                throw new IllegalArgumentException("Natural column layer count exceeds snapshot budget");
            }
            int expectedLayers = copiedNullable.size();
            var copiedLayers = new ArrayList<Layer>(Math.min(expectedLayers, MAX_LAYERS_PER_COLUMN));
            for (var candidate : copiedNullable) {
                if (copiedLayers.size() >= MAX_LAYERS_PER_COLUMN) {
                    throw new IllegalArgumentException("Actual natural layer snapshot exceeds budget");
                }
                copiedLayers.add(Objects.requireNonNull(candidate, "layer"));
            }
            // Catches a source list whose iteration yields a different count than its size().
            if (copiedLayers.size() != expectedLayers) {
                throw new IllegalArgumentException("Natural layers changed during snapshot");
            }
            layers = List.copyOf(copiedLayers);
        }

        /**
         * Linear scan over half-open layers, so a y equal to a layer's maximumY falls into the
         * next layer. A y outside every layer throws.
         */
        public Substrate substrateAt(int y) {
            for (var layer : layers) {
                if (y >= layer.minimumY() && y < layer.maximumY()) {
                    return layer.substrate();
                }
            }
            throw new IllegalArgumentException("Cell lies outside the complete natural profile");
        }
    }

    /**
     * A half-open run [minimumY, maximumY) of one substrate, at least one block high.
     */
    public record Layer(int minimumY, int maximumY, Substrate substrate) {
        public Layer {
            Objects.requireNonNull(substrate, "substrate");
            if (minimumY >= maximumY) {
                throw new IllegalArgumentException("Empty/inverted natural layer");
            }
        }
    }
}
