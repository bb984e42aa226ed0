/*
 * Groups the Core OVERPASS cells of one dimension and chunk into an immutable, canonically sorted
 * list with a coordinate index, and derives a chunk root from them. The constructor copies the
 * cells, sorts them by the cell ordering, and checks each cell's dimension, chunk and unique
 * coordinates while hashing them in order. Instances come only from issue, which requires a
 * compiler-only proof.
 */
package com.ixnovik.roadnetwork.materialization.core;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/** Compiler-issued one-chunk Core OVERPASS witness. */
public final class CoreOverpassJunctionChunk {
  sealed interface IssueProof permits CoreOverpassJunctionCompiler.ChunkIssueProof {
  }

  /**
   * This is the index key: at most one cell may occupy a given x/y/z address, whatever its kind or
   * role.
   */
  private record CellAddress(int x, int y, int z) {
  }

  private final String dimension;
  private final ChunkKey chunk;
  private final List<CoreOverpassJunctionCell> cells;
  private final Map<CellAddress, CoreOverpassJunctionCell> cellIndex;
  private final String rootSha256;

  private CoreOverpassJunctionChunk(
      String dimension,
      ChunkKey chunk,
      Collection<CoreOverpassJunctionCell> cells,
      int maxCells) {
    this.dimension = requireDimension(dimension);
    this.chunk = Objects.requireNonNull(chunk, "chunk");
    Objects.requireNonNull(cells, "cells");
    int expected = cells.size();
    // The cell count must be at least 1 and at most both maxCells and 262_144; an empty chunk is
    // rejected.
    if (expected <= 0 || expected > maxCells || expected > 262_144) {
      throw new IllegalArgumentException("Core OVERPASS chunk cell limit");
    }
    ArrayList<CoreOverpassJunctionCell> copied = new ArrayList<>(expected);
    // The copy loop stops if the collection yields more elements than its size reported, and the
    // size is checked again after the copy. This rejects a collection that changes while it is
    // being read.
    for (CoreOverpassJunctionCell cell : cells) {
      if (copied.size() >= expected) {
        throw new IllegalArgumentException("unstable Core OVERPASS cells");
      }
      copied.add(Objects.requireNonNull(cell, "cell"));
    }
    if (copied.size() != expected || cells.size() != expected) {
      throw new IllegalArgumentException("unstable Core OVERPASS cells");
    }
    // Sorting by the cells' natural order makes the root independent of the order in which the
    // input was supplied.
    copied.sort(null);
    HashMap<CellAddress, CoreOverpassJunctionCell> index = new HashMap<>(expected);
    // The hash begins with the dimension, the chunk coordinates and the cell count, and then takes
    // each sorted cell root in turn.
    CanonicalSha256 sha =
        new CanonicalSha256("dtc-road-network:core-overpass-junction-chunk:v1")
            .put(this.dimension)
            .put(chunk.x())
            .put(chunk.z())
            .put(expected);
    for (CoreOverpassJunctionCell cell : copied) {
      // The first cell that lies in another dimension or chunk, or reuses an address, aborts
      // construction.
      if (!this.dimension.equals(cell.dimension())
          || !chunk.equals(cell.chunk())
          || index.putIfAbsent(new CellAddress(cell.x(), cell.y(), cell.z()), cell) != null) {
        throw new IllegalArgumentException("invalid Core OVERPASS chunk cell");
      }
      sha.put(cell.rootSha256());
    }
    this.cells = List.copyOf(copied);
    this.cellIndex = Map.copyOf(index);
    this.rootSha256 = sha.finish();
  }

  static CoreOverpassJunctionChunk issue(
      IssueProof proof,
      String dimension,
      ChunkKey chunk,
      Collection<CoreOverpassJunctionCell> cells,
      int maxCells) {
    Objects.requireNonNull(proof, "proof");
    return new CoreOverpassJunctionChunk(dimension, chunk, cells, maxCells);
  }

  /**
   * Returns empty when no cell occupies the given block coordinates.
   */
  public Optional<CoreOverpassJunctionCell> cell(int x, int y, int z) {
    return Optional.ofNullable(cellIndex.get(new CellAddress(x, y, z)));
  }

  public String dimension() {
    return dimension;
  }

  public ChunkKey chunk() {
    return chunk;
  }

  /** Immutable canonical cell order. */
  public List<CoreOverpassJunctionCell> cells() {
    return cells;
  }

  public int cellCount() {
    return cells.size();
  }

  public String rootSha256() {
    return rootSha256;
  }

  private static String requireDimension(String value) {
    // The dimension must be at most 256 chars and look like a lowercase "namespace:path", with '/'
    // allowed only in the path.
    if (value == null || value.length() > 256 || !value.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
      throw new IllegalArgumentException("invalid Core OVERPASS dimension");
    }
    return value;
  }
}
