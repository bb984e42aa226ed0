/*
 * Builds an immutable, key-sorted set of coarse terrain cells on a grid given by an origin and a
 * spacing, and hashes the grid geometry and every cell into one root. The constructor validates
 * the geometry and copies the supplied cells while checking that the collection's size stays
 * stable. It then sorts the cells, rejects duplicate keys and cells that would map outside world
 * limits, and hashes the result. Lookups go through the key map, while cells() returns the sorted
 * list that was hashed.
 */
package com.ixnovik.roadnetwork.planning.corridor;

import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;

/** Sorted coarse terrain cells on a fixed world grid, with a canonical root hash. */
public final class CoarseTerrainSnapshot {
    public static final int HARD_MAX_CELLS = 262_144;
    public static final int HARD_MAX_SPACING_BLOCKS = 256;

    private final String dimension;
    private final int originX;
    private final int originZ;
    private final int spacingBlocks;
    private final NavigableMap<CoarseCellKey, CoarseTerrainCell> cells;
    private final List<CoarseTerrainCell> orderedCells;
    private final String rootSha256;

    public CoarseTerrainSnapshot(
            final String dimension,
            final int originX,
            final int originZ,
            final int spacingBlocks,
            final Collection<CoarseTerrainCell> cells
    ) {
        this.dimension = requireDimension(dimension);
        // The casts to long let Math.abs work on Integer.MIN_VALUE without overflow. The origin
        // must stay within ±60,000,000 and spacing must be 1..256.
        if (Math.abs((long) originX) > 60_000_000L || Math.abs((long) originZ) > 60_000_000L
                || spacingBlocks <= 0 || spacingBlocks > HARD_MAX_SPACING_BLOCKS) {
            throw new IllegalArgumentException("INVALID_COARSE_GRID_GEOMETRY");
        }
        this.originX = originX;
        this.originZ = originZ;
        this.spacingBlocks = spacingBlocks;
        Objects.requireNonNull(cells, "suppliedCells");
        final int expectedSize = cells.size();
        // A snapshot needs between 2 and 262,144 cells.
        if (expectedSize < 2 || expectedSize > HARD_MAX_CELLS) {
            throw new IllegalArgumentException("COARSE_TERRAIN_CELL_LIMIT");
        }
        final ArrayList<CoarseTerrainCell> stable = new ArrayList<>(expectedSize);
        for (final CoarseTerrainCell cell : cells) {
            // Stops if the iterator yields more cells than size() reported.
            if (stable.size() >= expectedSize) {
                throw new IllegalArgumentException("UNSTABLE_COARSE_TERRAIN_INPUT");
            }
            stable.add(Objects.requireNonNull(cell, "coarse terrain cell"));
        }
        // Also rejects an iterator that yields fewer cells than reported.
        if (stable.size() != expectedSize) {
            throw new IllegalArgumentException("UNSTABLE_COARSE_TERRAIN_INPUT");
        }
        // A null comparator uses natural order, which is CoarseTerrainCell.compareTo, so cells are
        // sorted by key.
        stable.sort(null);
        final TreeMap<CoarseCellKey, CoarseTerrainCell> deterministic = new TreeMap<>();
        for (final CoarseTerrainCell cell : stable) {
            // put returns the earlier cell for the same key, so a second cell with that key
            // throws.
            if (deterministic.put(cell.key(), cell) != null) {
                throw new IllegalArgumentException("DUPLICATE_COARSE_TERRAIN_CELL");
            }
            // Fail early if any cell maps outside the world coordinate limits.
            position(cell);
        }
        this.cells = Collections.unmodifiableNavigableMap(deterministic);
        // The copy is taken after sorting, so cells() and the hash both follow key order no matter
        // what order the input arrived in.
        this.orderedCells = List.copyOf(stable);
        // The hash covers the dimension, origin, spacing and cell count, then each cell token. Any
        // changed fact changes the root.
        final CanonicalSha256 hash = new CanonicalSha256("dtc-road-network:coarse-terrain:v1")
                .put(this.dimension).put(originX).put(originZ).put(spacingBlocks)
                .put(this.orderedCells.size());
        this.orderedCells.forEach(cell -> hash.put(cell.canonicalToken()));
        this.rootSha256 = hash.finish();
    }

    public String dimension() { return this.dimension; }
    public int originX() { return this.originX; }
    public int originZ() { return this.originZ; }
    public int spacingBlocks() { return this.spacingBlocks; }
    public List<CoarseTerrainCell> cells() { return this.orderedCells; }
    public String rootSha256() { return this.rootSha256; }

    /**
     * Returns empty when the grid has no cell at that key.
     */
    public Optional<CoarseTerrainCell> cell(final CoarseCellKey key) {
        return Optional.ofNullable(this.cells.get(Objects.requireNonNull(key, "key")));
    }

    public RoadPosition position(final CoarseTerrainCell cell) {
        Objects.requireNonNull(cell, "cell");
        // World x is originX + key.x × spacing, computed exactly in long. For example, origin 100,
        // spacing 16 and key x -3 give 100 - 48 = 52. The y coordinate comes from the cell's
        // routeY.
        final long x = Math.addExact(this.originX,
                Math.multiplyExact((long) cell.key().x(), this.spacingBlocks));
        final long z = Math.addExact(this.originZ,
                Math.multiplyExact((long) cell.key().z(), this.spacingBlocks));
        // The same ±60,000,000 limit as the origin applies. The constructor calls this method for
        // every cell so that an out-of-range cell fails early.
        if (Math.abs(x) > 60_000_000L || Math.abs(z) > 60_000_000L) {
            throw new IllegalArgumentException("COARSE_TERRAIN_WORLD_COORDINATE_LIMIT");
        }
        return new RoadPosition(this.dimension, Math.toIntExact(x), cell.routeY(), Math.toIntExact(z));
    }

    private static String requireDimension(final String value) {
        // The dimension must be lowercase namespace:path of at most 256 characters, such as
        // abc:def/ghi.
        if (value == null || value.length() > 256 || !value.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
            throw new IllegalArgumentException("INVALID_COARSE_TERRAIN_DIMENSION");
        }
        return value;
    }
}
