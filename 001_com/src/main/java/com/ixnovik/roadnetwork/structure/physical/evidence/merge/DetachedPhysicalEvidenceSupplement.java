/*
 * Holds one validated physical-evidence fact for a single block cell: its dimension, its x/y/z
 * coordinates, the root of the native observation it refers to, and three fact values. The compact
 * constructor rejects a malformed dimension, a root that is not SHA-256 and any null fact, so
 * every instance is well-formed. rootSha256 digests every component in a fixed order, and
 * compareTo sorts by dimension, then x, z and y.
 */
package com.ixnovik.roadnetwork.structure.physical.evidence.merge;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidenceCellFacts;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;

/**
 * One detached, validated physical-evidence supplement for a demanded cell.
 */
public record DetachedPhysicalEvidenceSupplement(
        String dimension,
        int x,
        int y,
        int z,
        String nativeObservationRootSha256,
        PhysicalEvidenceCellFacts.Substrate substrate,
        PhysicalEvidenceCellFacts.Protection protection,
        PhysicalEvidenceCellFacts.Presence foreignStructure
) implements Comparable<DetachedPhysicalEvidenceSupplement> {
    public DetachedPhysicalEvidenceSupplement {
        // A dimension must be at most 256 characters and match namespace:path, with only lowercase
        // letters, digits, underscore, dot and hyphen in the namespace and slash also allowed in
        // the path. For example "example:the_end" passes, while "Example:end" and "end" fail.
        if (dimension == null || dimension.length() > 256
                || !dimension.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
            throw new IllegalArgumentException("invalid supplement dimension");
        }
        if (!CanonicalSha256.isSha256(nativeObservationRootSha256)) {
            throw new IllegalArgumentException("invalid native observation root");
        }
        Objects.requireNonNull(substrate, "substrate");
        Objects.requireNonNull(protection, "protection");
        Objects.requireNonNull(foreignStructure, "foreignStructure");
    }

    /**
     * Only x and z select the chunk, so cells that differ only in y share one chunk key.
     */
    public ChunkKey chunk() { return ChunkKey.containing(x, z); }

    /**
     * The three facts are digested by enum constant name, not by ordinal. Renaming a constant
     * changes the root, but reordering the constants does not.
     */
    public String rootSha256() {
        return new CanonicalSha256(
                "dtc-road-network:detached-physical-evidence-supplement:v1")
                .put(dimension).put(x).put(y).put(z)
                .put(nativeObservationRootSha256)
                .put(substrate.name()).put(protection.name())
                .put(foreignStructure.name())
                .finish();
    }

    /**
     * Dimension is compared as a string first, then x, z and finally y. All cells of one column
     * therefore sit together in ascending y.
     */
    @Override
    public int compareTo(DetachedPhysicalEvidenceSupplement other) {
        int dimensionCompare = dimension.compareTo(other.dimension);
        if (dimensionCompare != 0) return dimensionCompare;
        int xCompare = Integer.compare(x, other.x);
        if (xCompare != 0) return xCompare;
        int zCompare = Integer.compare(z, other.z);
        return zCompare != 0 ? zCompare : Integer.compare(y, other.y);
    }

    /**
     * Fixed at false, so a supplement never claims an authenticated source or permission to
     * materialize.
     */
    public boolean sourceAuthenticated() { return false; }

    public boolean materializationAuthorized() { return false; }
}
