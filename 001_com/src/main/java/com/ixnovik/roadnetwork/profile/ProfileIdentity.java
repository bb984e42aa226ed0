/*
 * Keys a profile by structure, dimension and bounding box. Its natural order groups first by
 * dimension, then by structure ID, then by the box's six coordinates.
 */
package com.ixnovik.roadnetwork.profile;

import java.util.Comparator;
import java.util.Objects;

/** Identity key ordered by dimension, structure ID, then bounding box. */
public record ProfileIdentity(ResourceId structureId, ResourceId dimension,
                              BlockBox boundingBox)
        implements Comparable<ProfileIdentity> {
    /**
     * Needs ResourceId to be comparable. Two identities compare as 0 only when all three parts
     * match under these orders.
     */
    public static final Comparator<ProfileIdentity> CANONICAL_ORDER = Comparator
            .comparing(ProfileIdentity::dimension)
            .thenComparing(ProfileIdentity::structureId)
            .thenComparing(ProfileIdentity::boundingBox, BlockBox.CANONICAL_ORDER);

    public ProfileIdentity {
        Objects.requireNonNull(structureId, "structureId");
        Objects.requireNonNull(dimension, "dimension");
        Objects.requireNonNull(boundingBox, "boundingBox");
    }

    @Override
    public int compareTo(ProfileIdentity other) {
        return CANONICAL_ORDER.compare(this, other);
    }
}
