/*
 * Groups prepared mutations that fall in one 16 by 16 column of a single dimension, sorts them by
 * their natural order, and rejects empty, oversized, out-of-chunk or duplicate-position input. It
 * caches one hash over the sorted list. The constructor is package-private, so instances are
 * created only inside this package.
 */
package com.ixnovik.roadnetwork.gateway;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/** Canonical mutations inside one source chunk. All records share the dimension and occupy distinct cells. */
public final class GatewayTransitionMutationChunk {
    private final String dimension;
    private final ChunkKey chunk;
    private final List<PreparedGatewayTransitionMutation> mutations;
    private final String rootSha256;

    GatewayTransitionMutationChunk(
            String dimension,
            ChunkKey chunk,
            Collection<PreparedGatewayTransitionMutation> unsortedMutations) {
        this.dimension = Objects.requireNonNull(dimension, "dimension");
        this.chunk = Objects.requireNonNull(chunk, "chunk");
        Objects.requireNonNull(unsortedMutations, "mutations");
        // Sorting a copy with a null comparator uses the mutations' natural ordering, so the
        // stored list and the hash do not depend on input order.
        List<PreparedGatewayTransitionMutation> sorted = new ArrayList<>(unsortedMutations);
        sorted.sort(null);
        // A chunk holds between 1 and 262,144 mutations.
        if (sorted.isEmpty() || sorted.size() > 262_144) {
            throw new IllegalArgumentException("gateway transition chunk mutation limit");
        }
        Set<Cell> cells = new HashSet<>();
        for (PreparedGatewayTransitionMutation mutation : sorted) {
            Objects.requireNonNull(mutation, "mutation");
            // floorDiv keeps negative coordinates in the right chunk: x = -1 maps to chunk -1,
            // whereas x / 16 would give 0. A second mutation at the same x, y, z fails the set add
            // and is rejected.
            if (!dimension.equals(mutation.dimension())
                    || Math.floorDiv(mutation.x(), 16) != chunk.x()
                    || Math.floorDiv(mutation.z(), 16) != chunk.z()
                    || !cells.add(new Cell(mutation.x(), mutation.y(), mutation.z()))) {
                throw new IllegalArgumentException("invalid gateway transition chunk mutation");
            }
        }
        mutations = List.copyOf(sorted);
        // The mutation count is hashed ahead of the mutation roots, which follow in sorted order.
        CanonicalSha256 digest = new CanonicalSha256("dtc-road-network:gateway-transition-mutation-chunk:v2")
                .put(dimension)
                .put(chunk.x())
                .put(chunk.z())
                .put(sorted.size());
        sorted.forEach(mutation -> digest.put(mutation.rootSha256()));
        rootSha256 = digest.finish();
    }

    public String dimension() {
        return dimension;
    }

    public ChunkKey chunk() {
        return chunk;
    }

    public List<PreparedGatewayTransitionMutation> mutations() {
        return mutations;
    }

    public String rootSha256() {
        return rootSha256;
    }

    /**
     * Position-only key used to detect two mutations at the same block.
     */
    private record Cell(int x, int y, int z) {}
}
