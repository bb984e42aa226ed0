/*
 * Holds the captured cells of one demanded overpass clearance chunk, validated one-to-one against
 * the demand chunk's cell list and indexed by x, y and z for lookup. The constructor walks the
 * captured list once. It checks each cell against the demand cell at the same offset, the chunk's
 * dimension and key, strict ascending order and address uniqueness, and feeds each cell root into
 * the chunk's root hash. The snapshot then pairs whole chunks with demand chunks through
 * capturedFor.
 */
package com.ixnovik.roadnetwork.structure.physical.evidence.junction;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

public final class CapturedOverpassClearanceChunk {
    private final OverpassClearanceChunk demandChunk;
    private final String dimension;
    private final ChunkKey chunk;
    private final List<CapturedOverpassClearanceCell> cells;
    private final Map<CellAddress, CapturedOverpassClearanceCell> cellIndex;
    private final String rootSha256;

    CapturedOverpassClearanceChunk(
            final OverpassClearanceChunk demandChunk,
            final List<CapturedOverpassClearanceCell> capturedCells
    ) {
        this.demandChunk = Objects.requireNonNull(demandChunk, "demandChunk");
        Objects.requireNonNull(capturedCells, "cells");
        this.dimension = demandChunk.dimension();
        this.chunk = demandChunk.chunk();
        final List<OverpassClearanceCell> expected = demandChunk.cells();
        // An empty list, a list whose length differs from the demand's cell list, or more than
        // 1,048,576 cells is rejected before any cell is examined.
        if (capturedCells.isEmpty() || capturedCells.size() != expected.size()
                || capturedCells.size() > 1_048_576) {
            throw new IllegalArgumentException("captured overpass clearance chunk size mismatch");
        }
        final var index = new HashMap<CellAddress, CapturedOverpassClearanceCell>(
                capturedCells.size()
        );
        // The hash header covers the demand chunk root, the dimension, the chunk coordinates and
        // the cell count; cell roots are then appended in list order, so reordering cells changes
        // the root.
        final var sha256 = new CanonicalSha256(
                "dtc-road-network:captured-overpass-clearance-chunk:v1"
        )
                .put(demandChunk.rootSha256())
                .put(dimension)
                .put(chunk.x())
                .put(chunk.z())
                .put(capturedCells.size());
        CapturedOverpassClearanceCell previous = null;
        for (int offset = 0; offset < capturedCells.size(); offset++) {
            final CapturedOverpassClearanceCell cell = Objects.requireNonNull(
                    capturedCells.get(offset),
                    "cell"
            );
            // previous.compareTo(cell) >= 0 rejects both out-of-order and equal-ordered
            // neighbours, so the list must ascend strictly by dimension, y, z, x; putIfAbsent also
            // rejects a repeated x, y, z address.
            if (!cell.capturedFor(expected.get(offset))
                    || !dimension.equals(cell.dimension())
                    || !chunk.equals(cell.chunk())
                    || previous != null && previous.compareTo(cell) >= 0
                    || index.putIfAbsent(
                            new CellAddress(cell.x(), cell.y(), cell.z()),
                            cell
                    ) != null) {
                throw new IllegalArgumentException("invalid captured overpass clearance cell");
            }
            sha256.put(cell.rootSha256());
            previous = cell;
        }
        // Immutable copies are stored only after every cell passes, so a rejected list leaves no
        // partly built chunk.
        this.cells = List.copyOf(capturedCells);
        this.cellIndex = Map.copyOf(index);
        this.rootSha256 = sha256.finish();
    }

    public String dimension() { return dimension; }
    public ChunkKey chunk() { return chunk; }
    /**
     * Returns empty for any address not captured in this chunk, including coordinates outside it.
     */
    public Optional<CapturedOverpassClearanceCell> cell(
            final int x,
            final int y,
            final int z
    ) {
        return Optional.ofNullable(cellIndex.get(new CellAddress(x, y, z)));
    }
    public List<CapturedOverpassClearanceCell> cells() { return cells; }
    public int cellCount() { return cells.size(); }
    public String rootSha256() { return rootSha256; }
    /**
     * Package-private identity check that the snapshot uses to pair each captured chunk with its
     * demand chunk instance.
     */
    boolean capturedFor(final OverpassClearanceChunk candidate) {
        return demandChunk == candidate;
    }

    private record CellAddress(int x, int y, int z) {}
}
