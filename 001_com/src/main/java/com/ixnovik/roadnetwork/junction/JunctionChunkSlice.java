/*
 * Groups the junction writes that land in one chunk of one dimension into a sorted, immutable
 * slice and derives a digest over it. Because the placements are sorted before hashing, the digest
 * does not depend on the order in which they arrived, and each chunk's share of a plan can be
 * compared on its own.
 */
package com.ixnovik.roadnetwork.junction;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Collection;
import java.util.List;
import java.util.Objects;

public final class JunctionChunkSlice {
    private final String dimension;
    private final ChunkKey chunk;
    private final List<JunctionWritePlacement> placements;
    private final String rootSha256;

    JunctionChunkSlice(String dimension, ChunkKey chunk,
                       Collection<JunctionWritePlacement> placements) {
        this.dimension = Objects.requireNonNull(dimension, "dimension");
        this.chunk = Objects.requireNonNull(chunk, "chunk");
        // Sorting by write cell and then by encounter id fixes the list order, and so the digest
        // below; duplicate placements are kept.
        this.placements = placements.stream().sorted().toList();
        if (this.placements.isEmpty()) throw new IllegalArgumentException("empty junction chunk slice");
        for (JunctionWritePlacement placement : this.placements) {
            // Every placement must belong to exactly this dimension and chunk; a single write
            // whose x or z falls in a neighbouring chunk rejects the whole slice.
            if (!dimension.equals(placement.write().position().dimension())
                    || !chunk.equals(placement.write().chunk())) {
                throw new IllegalArgumentException("junction placement outside slice address");
            }
        }
        CanonicalSha256 sha = new CanonicalSha256("dtc-road-network:junction-chunk-slice:v1")
                .put(dimension).put(chunk.x()).put(chunk.z()).put(this.placements.size());
        for (JunctionWritePlacement placement : this.placements) {
            sha.put(placement.encounterId()).put(placement.write().rootSha256());
        }
        rootSha256 = sha.finish();
    }

    public String dimension() { return dimension; }
    public ChunkKey chunk() { return chunk; }
    public List<JunctionWritePlacement> placements() { return placements; }
    public String rootSha256() { return rootSha256; }
}
