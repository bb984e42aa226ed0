package com.ixnovik.roadnetwork.model;

import java.util.Comparator;
import java.util.Objects;

/** A dimension-qualified block position. */
public record RoadPosition(String dimension, int x, int y, int z) {
    public static final int MAX_HORIZONTAL_COORDINATE = 60_000_000;
    public static final Comparator<RoadPosition> CANONICAL_ORDER =
            Comparator.comparing(RoadPosition::dimension)
                    .thenComparingInt(RoadPosition::x)
                    .thenComparingInt(RoadPosition::y)
                    .thenComparingInt(RoadPosition::z);

    public RoadPosition {
        dimension = requireText(dimension, "dimension");
        if (!dimension.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
            throw new IllegalArgumentException("dimension must be a canonical resource ID");
        }
        if (Math.abs((long) x) > MAX_HORIZONTAL_COORDINATE
                || Math.abs((long) z) > MAX_HORIZONTAL_COORDINATE) {
            throw new IllegalArgumentException("horizontal coordinate is outside the supported world bound");
        }
    }

    /** Squared horizontal distance; rejects positions in different dimensions. */
    public long squaredHorizontalDistance(RoadPosition other) {
        Objects.requireNonNull(other, "other");
        if (!dimension.equals(other.dimension)) {
            throw new IllegalArgumentException("positions are in different dimensions");
        }
        long dx = (long) x - other.x;
        long dz = (long) z - other.z;
        return Math.addExact(Math.multiplyExact(dx, dx), Math.multiplyExact(dz, dz));
    }

    /** Stable token used by digests. */
    public String canonicalToken() {
        return dimension + "\u0000" + x + "\u0000" + y + "\u0000" + z;
    }

    static String requireText(String value, String name) {
        Objects.requireNonNull(value, name);
        if (value.isBlank() || value.length() > 512
                || value.codePoints().anyMatch(Character::isISOControl)) {
            throw new IllegalArgumentException(name + " must be bounded printable text");
        }
        return value;
    }
}
