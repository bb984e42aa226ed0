/*
 * Validates coordinates on construction, so every instance lies within the horizontal limit and
 * heights -64 to 319.
 */
package com.ixnovik.cities.city.model;

/** Integer block coordinate within the supported world bounds. */
public record CityBlockPoint(int x, int y, int z) {
    private static final int HORIZONTAL_LIMIT = 29_999_984;

    public CityBlockPoint {
        // Widening to long stops Math.abs overflowing on Integer.MIN_VALUE.
        if (Math.abs((long) x) > HORIZONTAL_LIMIT || Math.abs((long) z) > HORIZONTAL_LIMIT
                || y < -64 || y > 319) {
            throw new IllegalArgumentException("City block point is outside supported bounds");
        }
    }
}
