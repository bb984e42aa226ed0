/*
 * Holds the captured cells of one dimension at a fixed x and z, indexed by y. The constructor
 * rejects any cell from another position and any repeated height. It requires between 1 and
 * 4000000 cells, then hashes the cell roots in ascending y order into the column's root. Columns
 * compare by dimension, x and z, the same order cells use apart from y.
 */
package com.ixnovik.roadnetwork.structure.physical.evidence;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;

/** Immutable captured vertical evidence column. */
public final class CapturedPhysicalEvidenceColumn implements Comparable<CapturedPhysicalEvidenceColumn> {
    private final String dimension;
    private final int x;
    private final int z;
    /**
     * Keyed by y, so iteration runs from the lowest cell to the highest.
     */
    private final NavigableMap<Integer, CapturedPhysicalEvidenceCell> cells;
    private final String rootSha256;

    CapturedPhysicalEvidenceColumn(
            String dimension,
            int x,
            int z,
            Collection<CapturedPhysicalEvidenceCell> cells) {
        this.dimension = Objects.requireNonNull(dimension, "dimension");
        this.x = x;
        this.z = z;
        Objects.requireNonNull(cells, "cells");
        TreeMap<Integer, CapturedPhysicalEvidenceCell> ordered = new TreeMap<>();
        for (CapturedPhysicalEvidenceCell cell : cells) {
            Objects.requireNonNull(cell, "cell");
            // Each cell must match this column's dimension, x and z. Example: two cells at y = 64
            // give a non-null result from the second putIfAbsent, so the constructor throws.
            if (!dimension.equals(cell.dimension()) || x != cell.x() || z != cell.z()
                    || ordered.putIfAbsent(cell.y(), cell) != null) {
                throw new IllegalArgumentException("invalid captured evidence column cell");
            }
        }
        // An empty column is rejected, as is one with more than 4000000 cells.
        if (ordered.isEmpty() || ordered.size() > 4000000) {
            throw new IllegalArgumentException("invalid captured evidence column size");
        }
        this.cells = Collections.unmodifiableNavigableMap(ordered);
        // Hashes the cell count before the roots, then the roots in ascending y order. This makes
        // the root independent of the order of the input collection.
        CanonicalSha256 digest = new CanonicalSha256("dtc-road-network:captured-physical-evidence-column:v1")
                .put(dimension)
                .put(x)
                .put(z)
                .put(ordered.size());
        ordered.values().forEach(cell -> digest.put(cell.rootSha256()));
        this.rootSha256 = digest.finish();
    }

    public String dimension() { return dimension; }
    public int x() { return x; }
    public int z() { return z; }
    /**
     * Derived from x and z only, so it matches the chunk() of every contained cell.
     */
    public ChunkKey chunk() { return ChunkKey.containing(x, z); }
    /**
     * Returns empty when no cell was captured at that height.
     */
    public Optional<CapturedPhysicalEvidenceCell> cell(int y) { return Optional.ofNullable(cells.get(y)); }
    public List<CapturedPhysicalEvidenceCell> cells() { return List.copyOf(cells.values()); }
    public int cellCount() { return cells.size(); }
    public String rootSha256() { return rootSha256; }

    @Override
    public int compareTo(CapturedPhysicalEvidenceColumn other) {
        int result = dimension.compareTo(other.dimension);
        if (result != 0) return result;
        result = Integer.compare(x, other.x);
        return result != 0 ? result : Integer.compare(z, other.z);
    }
}
