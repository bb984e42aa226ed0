/*
 * Groups the bound clearance cells of one dimension and chunk into a sorted, immutable list plus a
 * coordinate index, and digests them. The package factory demands a compiler proof and passes the
 * cells to the constructor. The constructor copies them, sorts them by their natural order, and
 * rejects any cell from another dimension or chunk or sharing x, y and z with another cell. It
 * then hashes dimension, chunk coordinates, count and each cell root in sorted order. cell(x, y,
 * z) answers lookups from the index.
 */
package com.ixnovik.roadnetwork.structure.physical.evidence.junction.binding;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Canonical chunk-owned binding records compiled in the exact owner chunk.
 */
public final class BoundOverpassClearanceChunk {
    /**
     * Index key: dimension and chunk are fixed for the instance, so x, y and z alone identify a
     * cell.
     */
    private record CellAddress(int x, int y, int z) {
    }

    private final String dimension;
    private final ChunkKey chunk;
    private final List<BoundOverpassClearanceCell> cells;
    private final Map<CellAddress, BoundOverpassClearanceCell> cellIndex;
    private final String rootSha256;

    private BoundOverpassClearanceChunk(
            String dimension,
            ChunkKey chunk,
            Collection<BoundOverpassClearanceCell> sourceCells,
            int stableSourceCount) {
        this.dimension = requireDimension(dimension);
        this.chunk = Objects.requireNonNull(chunk, "chunk");
        Objects.requireNonNull(sourceCells, "cells");
        int count = sourceCells.size();
        // A chunk must hold at least one cell and no more than stableSourceCount or the hard
        // per-chunk ceiling, so an empty collection is rejected.
        if (count <= 0
                || count > stableSourceCount
                || count > OverpassClearanceBindingLimits.HARD_MAX_CELLS_PER_CHUNK) {
            throw new IllegalArgumentException("overpass binding chunk cell limit");
        }
        ArrayList<BoundOverpassClearanceCell> owned = new ArrayList<>(count);
        for (BoundOverpassClearanceCell sourceCell : sourceCells) {
            // Stops if the collection yields more elements than its size reported. The recheck
            // after the loop catches one that yielded fewer or changed size while being read.
            if (owned.size() >= count) {
                throw new IllegalArgumentException("unstable overpass binding cells");
            }
            owned.add(Objects.requireNonNull(sourceCell, "cell"));
        }
        if (owned.size() != count || sourceCells.size() != count) {
            throw new IllegalArgumentException("unstable overpass binding cells");
        }
        // Sorting with null uses compareTo, so the cells list and the digest do not depend on the
        // caller's iteration order.
        owned.sort(null);
        HashMap<CellAddress, BoundOverpassClearanceCell> index = new HashMap<>(count);
        CanonicalSha256 digest = new CanonicalSha256("dtc-road-network:bound-overpass-clearance-chunk:v1")
                .put(this.dimension)
                .put(chunk.x())
                .put(chunk.z())
                .put(count);
        for (BoundOverpassClearanceCell cell : owned) {
            // putIfAbsent returns the earlier cell for a repeated address, so two bindings at one
            // coordinate fail even if their kinds differ.
            if (!this.dimension.equals(cell.dimension())
                    || !chunk.equals(cell.chunk())
                    || index.putIfAbsent(
                            new CellAddress(cell.x(), cell.y(), cell.z()), cell) != null) {
                throw new IllegalArgumentException("invalid overpass binding chunk cell");
            }
            digest.put(cell.rootSha256());
        }
        this.cells = List.copyOf(owned);
        this.cellIndex = Map.copyOf(index);
        rootSha256 = digest.finish();
    }

    static BoundOverpassClearanceChunk issue(
            IssueProof proof, String dimension, ChunkKey chunk,
            Collection<BoundOverpassClearanceCell> cells, int stableSourceCount) {
        Objects.requireNonNull(proof, "proof");
        return new BoundOverpassClearanceChunk(dimension, chunk, cells, stableSourceCount);
    }

    public Optional<BoundOverpassClearanceCell> cell(int x, int y, int z) {
        return Optional.ofNullable(cellIndex.get(new CellAddress(x, y, z)));
    }

    public String dimension() {
        return dimension;
    }

    public ChunkKey chunk() {
        return chunk;
    }

    public List<BoundOverpassClearanceCell> cells() {
        return cells;
    }

    public int cellCount() {
        return cells.size();
    }

    public String rootSha256() {
        return rootSha256;
    }

    /**
     * Accepts namespaced ids such as "abc:def/ghi": lowercase letters, digits, underscore, dot and
     * dash, one colon, and slashes only after it. Null, uppercase text or more than 256 characters
     * fail.
     */
    private static String requireDimension(String value) {
        if (value == null
                || value.length() > 256
                || !value.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
            throw new IllegalArgumentException("invalid binding dimension");
        }
        return value;
    }

    sealed interface IssueProof
            permits OverpassClearanceBindingCompiler.ChunkIssueProof {
    }
}
