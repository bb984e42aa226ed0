/*
 * Groups the captured columns that share one dimension and chunk key, indexed by their (x, z)
 * position. The constructor checks that each column belongs to this dimension and chunk and
 * rejects duplicate positions. It then totals the cells and enforces the size bounds. Finally it
 * hashes the column roots in x-then-z order into a single root, so the root does not depend on the
 * order of the input collection.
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

/** Bounded vertical evidence slice for one captured chunk. */
public final class CapturedPhysicalEvidenceChunk {
    private final String dimension;
    private final ChunkKey chunk;
    /**
     * Ordered first by x and then by z through ColumnAddress. This order fixes both iteration and
     * the digest sequence.
     */
    private final NavigableMap<ColumnAddress, CapturedPhysicalEvidenceColumn> columns;
    /**
     * The sum of the member columns' cell counts, fixed at construction.
     */
    private final int cellCount;
    private final String rootSha256;

    CapturedPhysicalEvidenceChunk(
            String dimension,
            ChunkKey chunk,
            Collection<CapturedPhysicalEvidenceColumn> columns) {
        this.dimension = Objects.requireNonNull(dimension, "dimension");
        this.chunk = Objects.requireNonNull(chunk, "chunk");
        Objects.requireNonNull(columns, "columns");
        TreeMap<ColumnAddress, CapturedPhysicalEvidenceColumn> ordered = new TreeMap<>();
        int cells = 0;
        for (CapturedPhysicalEvidenceColumn column : columns) {
            Objects.requireNonNull(column, "column");
            // Because the check short-circuits, a column with the wrong dimension or chunk is
            // never inserted. putIfAbsent both inserts the column and detects a repeated (x, z): a
            // second column at the same position gets back the first one and causes a throw.
            if (!dimension.equals(column.dimension()) || !chunk.equals(column.chunk())
                    || ordered.putIfAbsent(new ColumnAddress(column.x(), column.z()), column) != null) {
                throw new IllegalArgumentException("invalid captured evidence chunk column");
            }
            // addExact throws ArithmeticException on int overflow instead of wrapping past the
            // size check below.
            cells = Math.addExact(cells, column.cellCount());
        }
        // A valid chunk has at least one column, no more than 131072 columns and no more than
        // 4000000 cells in total.
        if (ordered.isEmpty() || ordered.size() > 131072 || cells > 4000000) {
            throw new IllegalArgumentException("invalid captured evidence chunk size");
        }
        // Exposes the private TreeMap only through an unmodifiable view, so callers cannot change
        // the index.
        this.columns = Collections.unmodifiableNavigableMap(ordered);
        this.cellCount = cells;
        // Hashes the dimension, the chunk coordinates, the column count and the cell total before
        // the column roots. Changing any of these counts therefore changes the root.
        CanonicalSha256 digest = new CanonicalSha256("dtc-road-network:captured-physical-evidence-chunk:v1")
                .put(dimension)
                .put(chunk.x())
                .put(chunk.z())
                .put(ordered.size())
                .put(cells);
        ordered.values().forEach(column -> digest.put(column.rootSha256()));
        this.rootSha256 = digest.finish();
    }

    public String dimension() { return dimension; }
    public ChunkKey chunk() { return chunk; }
    public Optional<CapturedPhysicalEvidenceColumn> column(int x, int z) {
        return Optional.ofNullable(columns.get(new ColumnAddress(x, z)));
    }
    /**
     * Builds a fresh immutable list on each call, in the map's x-then-z order.
     */
    public List<CapturedPhysicalEvidenceColumn> columns() { return List.copyOf(columns.values()); }
    public int columnCount() { return columns.size(); }
    public int cellCount() { return cellCount; }
    public String rootSha256() { return rootSha256; }

    /**
     * A record, so its equality on x and z agrees with this ordering and the TreeMap treats equal
     * positions as the same key.
     */
    private record ColumnAddress(int x, int z) implements Comparable<ColumnAddress> {
        @Override
        public int compareTo(ColumnAddress other) {
            int result = Integer.compare(x, other.x);
            return result != 0 ? result : Integer.compare(z, other.z);
        }
    }
}
