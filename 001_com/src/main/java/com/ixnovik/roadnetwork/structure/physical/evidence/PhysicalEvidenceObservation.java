/*
 * Records one validated block position in a named dimension, together with its exact state and
 * cell facts. chunk derives the containing ChunkKey from x and z only. rootSha256 hashes the
 * dimension and coordinates with the two nested roots. compareTo orders observations by dimension,
 * then x, then z, then y.
 */
package com.ixnovik.roadnetwork.structure.physical.evidence;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;

/// One validated physical evidence observation at a block position.
public record PhysicalEvidenceObservation(String dimension, int x, int y, int z,
        PhysicalEvidenceExactState exactState, PhysicalEvidenceCellFacts facts)
        implements Comparable<PhysicalEvidenceObservation> {
    public PhysicalEvidenceObservation {
        // The dimension follows the same namespaced id pattern as exact state ids and is capped at
        // 256 characters; null also throws here.
        if (dimension == null || dimension.length() > 256 ||
                !dimension.matches("[a-z0-9_.-]+:[a-z0-9_./-]+"))
            throw new IllegalArgumentException("invalid physical evidence dimension");
        Objects.requireNonNull(exactState, "exactState");
        Objects.requireNonNull(facts, "facts");
    }

    public ChunkKey chunk() {
        return ChunkKey.containing(x, z);
    }

    public String rootSha256() {
        return new CanonicalSha256("dtc-road-network:physical-evidence-observation:v1")
                .put(dimension).put(x).put(y).put(z).put(exactState.rootSha256())
                .put(facts.rootSha256()).finish();
    }

    @Override public int compareTo(PhysicalEvidenceObservation other) {
        int result = dimension.compareTo(other.dimension);
        if (result != 0) return result;
        result = Integer.compare(x, other.x);
        if (result != 0) return result;
        result = Integer.compare(z, other.z);
        // Y is compared last, so observations in the same column sort next to each other in
        // ascending Y.
        return result != 0 ? result : Integer.compare(y, other.y);
    }
}
