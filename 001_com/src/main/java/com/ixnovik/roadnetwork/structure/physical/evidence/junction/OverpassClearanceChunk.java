/*
 * Holds an immutable, validated set of overpass clearance cells for one chunk of one dimension,
 * keyed by block coordinates. The constructor rejects empty or oversized input, cells from another
 * dimension or chunk, and duplicate coordinates. It then derives a root hash from the dimension,
 * the chunk coordinates, the cell count and each cell's own root hash, in address order.
 */
package com.ixnovik.roadnetwork.structure.physical.evidence.junction;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;

public final class OverpassClearanceChunk {
    private final String dimension;
    private final ChunkKey chunk;
    private final NavigableMap<CellAddress, OverpassClearanceCell> cells;
    private final String rootSha256;

    OverpassClearanceChunk(
        String dimension,
        ChunkKey chunk,
        Collection<OverpassClearanceCell> sourceCells,
        int limit
    ) {
        this.dimension = requireDimension(dimension);
        this.chunk = Objects.requireNonNull(chunk, "chunk");
        Objects.requireNonNull(sourceCells, "cells");
        // Empty input is rejected as well, so a limit below one rejects everything; with limit 4,
        // five cells throw.
        if (sourceCells.isEmpty() || sourceCells.size() > limit) {
            throw new IllegalArgumentException("overpass clearance chunk cell limit");
        }
        TreeMap<CellAddress, OverpassClearanceCell> ordered = new TreeMap<>();
        for (OverpassClearanceCell source : sourceCells) {
            OverpassClearanceCell cell = Objects.requireNonNull(source, "cell");
            RoadPosition position = cell.position();
            if (!this.dimension.equals(position.dimension())
                || !chunk.equals(ChunkKey.containing(position.x(), position.z()))
                || ordered.putIfAbsent(new CellAddress(position.x(), position.y(), position.z()), cell) != null) {
                throw new IllegalArgumentException("invalid overpass clearance chunk cell");
            }
        }
        this.cells = Collections.unmodifiableNavigableMap(ordered);
        // The hash depends on input order, so feeding cells in map order gives the same root for
        // the same cells however the collection was ordered.
        CanonicalSha256 sha = new CanonicalSha256("dtc-road-network:overpass-clearance-chunk:v1")
            .put(this.dimension)
            .put(chunk.x())
            .put(chunk.z())
            .put(ordered.size());
        ordered.values().forEach(cell -> sha.put(cell.rootSha256()));
        this.rootSha256 = sha.finish();
    }

    public Optional<OverpassClearanceCell> cell(int x, int y, int z) {
        return Optional.ofNullable(cells.get(new CellAddress(x, y, z)));
    }

    public String dimension() {
        return dimension;
    }

    public ChunkKey chunk() {
        return chunk;
    }

    public List<OverpassClearanceCell> cells() {
        // The copy keeps address order, so callers see the same sequence that went into the hash.
        return List.copyOf(cells.values());
    }

    public int cellCount() {
        return cells.size();
    }

    public String rootSha256() {
        return rootSha256;
    }

    private static String requireDimension(String value) {
        // The dimension must be a lowercase namespace:path pair, such as "ns:path/x", and at most
        // 256 characters.
        if (value == null || value.length() > 256 || !value.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
            throw new IllegalArgumentException("invalid dimension");
        }
        return value;
    }

    private record CellAddress(int x, int y, int z) implements Comparable<CellAddress> {
        @Override
        public int compareTo(CellAddress other) {
            // Addresses sort by y, then z, then x, so (5, 1, 0) precedes (0, 2, 0).
            int dy = Integer.compare(y, other.y);
            if (dy != 0) {
                return dy;
            }
            int dz = Integer.compare(z, other.z);
            if (dz != 0) {
                return dz;
            }
            return Integer.compare(x, other.x);
        }
    }
}
