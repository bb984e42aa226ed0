/*
 * Gathers the envelope cells of one chunk, checks each cell against its decoration's placement,
 * and derives one binding per decoration present. All state is fixed in the constructor: the cell
 * and binding lists come from toList and the lookup map from Map.copyOf. The root covers the
 * dimension, the chunk coordinates, the sorted bindings and the sorted cells, each list preceded
 * by its size. As a result, the same cells and placements passed in any order yield the same root.
 */
package com.ixnovik.roadnetwork.materialization.vehicle;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * Exact finite decoration-derived slice for a single chunk, sorted by cell and
 * independently rootable.
 */
public final class RoadsideDecorationChunkSlice {
  private final String dimension;
  private final ChunkKey chunk;
  private final List<RoadsideDecorationEnvelopeCell> cells;
  private final List<RoadsideDecorationChunkBinding> bindings;
  private final Map<String, RoadsideDecorationChunkBinding> bindingsById;
  private final String rootSha256;

  RoadsideDecorationChunkSlice(String rawDimension, ChunkKey key,
      Collection<RoadsideDecorationEnvelopeCell> cellCollection,
      Map<String, RoadsideDecorationPlacement> placementsById) {
    this.dimension = requireDimension(rawDimension);
    this.chunk = Objects.requireNonNull(key, "chunk");
    Objects.requireNonNull(cellCollection, "cells");
    // Cells are sorted by their canonical order, which is position first, so iteration and the
    // root do not depend on the order of the input collection; a null cell throws.
    this.cells = cellCollection.stream()
        .map(cell -> Objects.requireNonNull(cell, "cell"))
        .sorted()
        .toList();
    // A slice must hold at least one cell; a chunk with no decoration cells gets no slice.
    if (cells.isEmpty()) {
      throw new IllegalArgumentException("empty roadside decoration chunk slice");
    }
    Objects.requireNonNull(placementsById, "placementsById");
    Set<RoadPosition> seen = new HashSet<>();
    Map<String, RoadsideDecorationChunkBinding> boundDecorations =
        new HashMap<>();
    // Each cell must lie in this dimension and chunk, take a position no earlier cell used, and
    // name a known placement whose asset ID and kind match. Because seen tracks positions alone,
    // two decorations that overlap on one block are rejected.
    for (RoadsideDecorationEnvelopeCell cell : cells) {
      RoadPosition position = cell.position();
      RoadsideDecorationPlacement placement = placementsById.get(cell.decorationId());
      if (!rawDimension.equals(position.dimension()) || !key.equals(cell.chunk())
          || !seen.add(position)
          || placement == null
          || !cell.assetId().equals(placement.candidate().asset().assetId())
          || cell.kind() != placement.candidate().asset().kind()) {
        throw new IllegalArgumentException(
            "invalid roadside decoration chunk cell");
      }
      // Recomputed for every cell; putIfAbsent keeps the first binding, and a later cell whose
      // decoration ID resolves to an unequal binding is rejected.
      RoadsideDecorationChunkBinding binding =
          RoadsideDecorationChunkBinding.from(placement);
      RoadsideDecorationChunkBinding previous =
          boundDecorations.putIfAbsent(binding.decorationId(), binding);
      if (previous != null && !previous.equals(binding)) {
        throw new IllegalArgumentException(
            "crossed roadside decoration chunk binding");
      }
    }
    // Sorting by CANONICAL_ORDER keeps HashMap iteration order out of the list and the root.
    this.bindings = boundDecorations.values().stream().sorted().toList();
    this.bindingsById = Map.copyOf(boundDecorations);
    // Writing each count before its list fixes where the binding roots end and the cell roots
    // begin in the digest.
    CanonicalSha256 sha = new CanonicalSha256(
        "dtc-road-network:roadside-decoration-chunk:v2")
        .put(rawDimension).put(key.x()).put(key.z()).put(bindings.size());
    for (RoadsideDecorationChunkBinding binding : bindings) {
      sha.put(binding.rootSha256());
    }
    sha.put(cells.size());
    for (RoadsideDecorationEnvelopeCell cell : cells) {
      sha.put(cell.rootSha256());
    }
    this.rootSha256 = sha.finish();
  }

  public String dimension() { return dimension; }

  public ChunkKey chunk() { return chunk; }

  public List<RoadsideDecorationEnvelopeCell> cells() { return cells; }

  public List<RoadsideDecorationChunkBinding> bindings() { return bindings; }

  /**
   * A null ID throws, and an ID with no cell in this chunk gives an empty Optional.
   */
  public Optional<RoadsideDecorationChunkBinding> binding(String decorationId) {
    return Optional.ofNullable(bindingsById.get(Objects.requireNonNull(
        decorationId, "decorationId")));
  }

  public String rootSha256() { return rootSha256; }

  /**
   * Dimensions use the same namespace:path pattern as asset IDs, so exactly one colon is required.
   */
  private static String requireDimension(String value) {
    if (value == null || value.length() > 256
        || !value.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
      throw new IllegalArgumentException("invalid decoration dimension");
    }
    return value;
  }
}
