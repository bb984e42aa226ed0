/*
 * Immutable, validated description of one chunk queued for materialization: its dimension id,
 * chunk key, generation flags and block-write budget; bad input fails at construction.
 */
package com.ixnovik.roadnetwork.materialization;

import com.ixnovik.roadnetwork.chunk.ChunkKey;

import java.util.Objects;

/** Describes exactly one chunk admitted for materialization. */
public record ChunkMaterializationContext(
    String dimension,
    ChunkKey currentChunk,
    boolean naturallyGenerating,
    boolean previouslyGenerated,
    int maxBlockWrites) {

  public ChunkMaterializationContext(
      String dimension, ChunkKey currentChunk, boolean naturallyGenerating,
      boolean previouslyGenerated, int maxBlockWrites) {
    // The null check comes first so null yields the same error code; ids need a lowercase
    // namespace, a colon and a path, so "ns:a/b" passes but "Overworld" fails.
    if (dimension == null || !dimension.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
      throw new IllegalArgumentException("INVALID_CONTEXT_DIMENSION");
    }
    Objects.requireNonNull(currentChunk, "currentChunk");
    // The budget is inclusive from 1 to 262144; zero or negative values are rejected.
    if (maxBlockWrites <= 0 || maxBlockWrites > 262144) {
      throw new IllegalArgumentException("INVALID_WRITE_BUDGET");
    }
    this.dimension = dimension;
    this.currentChunk = currentChunk;
    this.naturallyGenerating = naturallyGenerating;
    this.previouslyGenerated = previouslyGenerated;
    this.maxBlockWrites = maxBlockWrites;
  }
}
