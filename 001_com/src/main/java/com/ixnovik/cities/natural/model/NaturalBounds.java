/*
 * Immutable horizontal rectangle of block coordinates that is checked at construction to be
 * non-empty and inside a fixed coordinate limit. Its size queries return long values, and its
 * point test is half-open.
 */
package com.ixnovik.cities.natural.model;

/** Inclusive-min, exclusive-max rectangular horizontal work bounds. */
public record NaturalBounds(int minX, int minZ, int maxXExclusive, int maxZExclusive) {
    /**
     * The bound applies on both sides, so min may be as low as -29,999,984 and the exclusive max
     * as high as 29,999,984.
     */
    private static final int SUPPORTED_HORIZONTAL_LIMIT = 29_999_984;

    public NaturalBounds {
        // Equal min and max would give an empty area, so it is rejected.
        if (minX >= maxXExclusive || minZ >= maxZExclusive) {
            throw new IllegalArgumentException(
                    "Natural-city bounds must have positive width and height");
        }
        if (minX < -SUPPORTED_HORIZONTAL_LIMIT || minZ < -SUPPORTED_HORIZONTAL_LIMIT
                || maxXExclusive > SUPPORTED_HORIZONTAL_LIMIT
                || maxZExclusive > SUPPORTED_HORIZONTAL_LIMIT) {
            throw new IllegalArgumentException(
                    "Natural-city bounds exceed conservative horizontal world limits");
        }
    }

    public long width() {
        return Math.subtractExact((long) maxXExclusive, minX);
    }

    public long height() {
        return Math.subtractExact((long) maxZExclusive, minZ);
    }

    /**
     * Long arithmetic matters here because the largest allowed bounds give 59,999,968 ×
     * 59,999,968, about 3.6e15, which is far above the int range.
     */
    public long areaBlocks() {
        return Math.multiplyExact(width(), height());
    }

    /**
     * The max edges are excluded, so bounds 0..16 contain x = 15 but not x = 16.
     */
    public boolean contains(NaturalPoint point) {
        return point.x() >= minX && point.x() < maxXExclusive
                && point.z() >= minZ && point.z() < maxZExclusive;
    }
}
