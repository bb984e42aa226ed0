/*
 * Gathers the probe columns of one dimension and chunk into an immutable, sorted list. While
 * building it, the class sums their probe depths and hashes a root. Columns are sorted before they
 * are checked, so the caller's order never affects the result.
 */
package com.ixnovik.roadnetwork.structure.physical.support;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

/** Ordered, read-only route probe demand for one chunk slot. */
public final class BridgeSupportProbeChunk {
    private final String dimension;
    private final ChunkKey chunk;
    private final List<BridgeSupportProbeColumn> columns;
    private final int cellCount;
    private final String rootSha256;

    BridgeSupportProbeChunk(String dimension, ChunkKey chunk,
            Collection<BridgeSupportProbeColumn> cells) {
        this.dimension = Objects.requireNonNull(dimension, "dimension");
        this.chunk = Objects.requireNonNull(chunk, "chunk");
        Objects.requireNonNull(cells, "columns");
        ArrayList<BridgeSupportProbeColumn> sorted = new ArrayList<>(cells);
        sorted.sort(null);
        // A chunk with no columns is refused, so each chunk holds at least one column.
        if (sorted.isEmpty()) throw new IllegalArgumentException("EMPTY_BRIDGE_SUPPORT_PROBE_CHUNK");
        int cellsInChunk = 0;
        BridgeSupportProbeColumn previous = null;
        for (BridgeSupportProbeColumn column : sorted) {
            Objects.requireNonNull(column, "column");
            // Every column must carry this chunk's dimension and key. Each must also compare
            // strictly greater than the one before, so after sorting, a duplicate (a comparison of
            // 0) is rejected.
            if (!dimension.equals(column.dimension()) || !chunk.equals(column.chunk())
                    || previous != null && previous.compareTo(column) >= 0) {
                throw new IllegalArgumentException("INVALID_BRIDGE_SUPPORT_PROBE_CHUNK");
            }
            // The cell count is the sum of probe depths; for example, columns of depth 3 and 5
            // give 8. addExact throws on int overflow.
            cellsInChunk = Math.addExact(cellsInChunk, column.probeDepthBlocks());
            previous = column;
        }
        columns = List.copyOf(sorted);
        this.cellCount = cellsInChunk;
        // The root covers the dimension, chunk coordinates, column count and cell count, followed
        // by each column root in sorted order.
        CanonicalSha256 root = new CanonicalSha256("dtc-road-network:bridge-support-probe-chunk:v1")
                .put(dimension).put(chunk.x()).put(chunk.z()).put(columns.size())
                .put(cellsInChunk);
        columns.forEach(column -> root.put(column.rootSha256()));
        this.rootSha256 = root.finish();
    }

    public String dimension() { return dimension; }
    public ChunkKey chunk() { return chunk; }
    public List<BridgeSupportProbeColumn> columns() { return columns; }
    public int cellCount() { return cellCount; }
    public String rootSha256() { return rootSha256; }
}
