/*
 * Groups the evidence columns of one chunk in one dimension into a sorted, immutable list with
 * totals and a content hash. The constructor sorts the columns by their natural order (dimension,
 * x, z) and rejects an empty set, a column that belongs to another dimension or chunk, and two
 * columns at the same position. It then sums the unique cells and interval counts with overflow
 * checks and hashes the header values followed by each column root in sorted order.
 */
package com.ixnovik.roadnetwork.structure.physical.evidence;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

/** All evidence columns within one canonical chunk. */
public final class PhysicalEvidenceChunk {
  private final String dimension;
  private final ChunkKey chunk;
  private final List<PhysicalEvidenceColumn> columns;
  private final int uniqueCells;
  private final int intervals;
  private final String rootSha256;

  PhysicalEvidenceChunk(
      String dimension, ChunkKey chunk, Collection<PhysicalEvidenceColumn> sourceColumns) {
    this.dimension = Objects.requireNonNull(dimension, "dimension");
    this.chunk = Objects.requireNonNull(chunk, "chunk");
    Objects.requireNonNull(sourceColumns, "columns");
    ArrayList<PhysicalEvidenceColumn> sorted = new ArrayList<>(sourceColumns);
    // Passing null sorts by PhysicalEvidenceColumn.compareTo. The checks below rely on this
    // ordering.
    sorted.sort(null);
    if (sorted.isEmpty()) throw new IllegalArgumentException("empty physical evidence chunk");
    int cells = 0;
    int count = 0;
    PhysicalEvidenceColumn previous = null;
    for (PhysicalEvidenceColumn column : sorted) {
      Objects.requireNonNull(column, "column");
      if (!dimension.equals(column.dimension())
          || !chunk.equals(column.chunk())
          || previous != null && previous.compareTo(column) == 0) {
        throw new IllegalArgumentException("invalid physical evidence chunk column");
      }
      cells = Math.addExact(cells, column.uniqueCells());
      count = Math.addExact(count, column.intervals().size());
      previous = column;
    }
    this.columns = List.copyOf(sorted);
    this.uniqueCells = cells;
    this.intervals = count;
    // Because the columns are sorted first, the same set of columns in any input order gives the
    // same root.
    CanonicalSha256 hash = new CanonicalSha256("dtc-road-network:physical-evidence-chunk:v1")
        .put(dimension)
        .put(chunk.x())
        .put(chunk.z())
        .put(columns.size())
        .put(cells)
        .put(count);
    columns.forEach(column -> hash.put(column.rootSha256()));
    this.rootSha256 = hash.finish();
  }

  public String dimension() { return dimension; }

  public ChunkKey chunk() { return chunk; }

  public List<PhysicalEvidenceColumn> columns() { return columns; }

  public int uniqueCells() { return uniqueCells; }

  public int intervals() { return intervals; }

  public String rootSha256() { return rootSha256; }
}
