/*
 * Pairs a non-null chunk key with an unmodifiable copy of the structure parts placed in that
 * chunk.
 */
package com.ixnovik.roadnetwork.structure;

import com.ixnovik.roadnetwork.chunk.ChunkKey;

import java.util.List;
import java.util.Objects;

public record PreparedChunkSlice(ChunkKey chunk, List<StructurePart> parts) {
    public PreparedChunkSlice {
        Objects.requireNonNull(chunk, "chunk");
        parts = List.copyOf(parts);
    }
}
