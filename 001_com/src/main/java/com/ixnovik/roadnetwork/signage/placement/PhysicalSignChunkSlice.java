/*
 * Groups the placements of one chunk in one dimension, sorted into their natural order, and fixes
 * a digest over them. The package-private constructor rejects an empty group, a placement whose
 * cell lies in another dimension or chunk, and two placements on the same cell position. As a
 * result, each position in a slice holds at most one sign.
 */
package com.ixnovik.roadnetwork.signage.placement;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

/** The physical sign cell placements that fall within one chunk. */
public final class PhysicalSignChunkSlice {
    private final String dimension;
    private final ChunkKey chunk;
    private final List<PhysicalSignCellPlacement> placements;
    private final String rootSha256;

    PhysicalSignChunkSlice(String dimension,
            ChunkKey chunk,
            Collection<PhysicalSignCellPlacement> placements) {
        this.dimension = Objects.requireNonNull(dimension, "dimension");
        this.chunk = Objects.requireNonNull(chunk, "chunk");
        Objects.requireNonNull(placements, "placements");
        // Sorting before hashing makes the root independent of the order of the input collection.
        this.placements = placements.stream().sorted().toList();
        if (this.placements.isEmpty()) {
            throw new IllegalArgumentException("empty physical sign chunk slice");
        }
        // Duplicates are keyed by the position's canonical token, so two placements that differ
        // only in sign id or purpose still collide.
        var seenCells = new HashSet<String>();
        for (PhysicalSignCellPlacement placement : this.placements) {
            if (!dimension.equals(placement.cell().position().dimension())
                    || !chunk.equals(placement.cell().chunk())
                    || !seenCells.add(placement.cell().position().canonicalToken())) {
                throw new IllegalArgumentException("invalid physical sign chunk placement");
            }
        }
        // The dimension and chunk coordinates tie the root to this chunk, and the count is written
        // before the per-placement roots.
        CanonicalSha256 sha256 = new CanonicalSha256("dtc-road-network:physical-sign-chunk-slice:v1")
                .put(dimension).put(chunk.x()).put(chunk.z()).put(this.placements.size());
        this.placements.forEach(placement -> sha256.put(placement.rootSha256()));
        this.rootSha256 = sha256.finish();
    }

    public String dimension() {
        return dimension;
    }

    public ChunkKey chunk() {
        return chunk;
    }

    public List<PhysicalSignCellPlacement> placements() {
        return placements;
    }

    public String rootSha256() {
        return rootSha256;
    }
}
