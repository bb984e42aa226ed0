/*
 * Holds one size class's chunk envelope and natural weight, and rejects inconsistent values when
 * it is constructed.
 */
package com.ixnovik.cities.city.planning;

import com.ixnovik.cities.city.model.CitySizeClass;

import java.util.Objects;

/** City size envelope in chunks and natural-world weight. Only CAPITAL has no natural weight. */
public record CitySizeRule(CitySizeClass sizeClass, int minimumChunks, int maximumChunks, int naturalWeight) {
    /**
     * The minimum must be at least 1 and at most the maximum. The weight must be zero exactly when
     * the class is CAPITAL, so a natural class with weight 0 fails, and so does a capital with
     * weight 2.
     */
    public CitySizeRule {
        Objects.requireNonNull(sizeClass, "city size class");
        if (minimumChunks < 1 || maximumChunks < minimumChunks) {
            throw new IllegalArgumentException("City chunk envelope is invalid");
        }
        if (naturalWeight < 0) {
            throw new IllegalArgumentException("Natural-city weight must not be negative");
        }
        if ((sizeClass == CitySizeClass.CAPITAL) != (naturalWeight == 0)) {
            throw new IllegalArgumentException("Only CAPITAL is excluded from weighted natural-city selection");
        }
    }

    /**
     * Both bounds are inclusive: an envelope of 3 to 6 contains 3 and 6 but not 7.
     */
    public boolean contains(int chunks) {
        return chunks >= minimumChunks && chunks <= maximumChunks;
    }
}
