/*
 * Named city size tiers with a lowercase text form used to read and write them.
 */
package com.ixnovik.cities.city.model;

import java.util.Locale;
import java.util.Objects;

public enum CitySizeClass {
    OUTPOST,
    SETTLEMENT,
    SMALL_TOWN,
    CITY,
    CAPITAL;

    public String serializedName() {
        // Locale.ROOT keeps the result independent of the default locale; SMALL_TOWN becomes
        // "small_town".
        return name().toLowerCase(Locale.ROOT);
    }

    /**
     * Matching is exact and case-sensitive, so "SMALL_TOWN" or " city" throws
     * IllegalArgumentException.
     */
    public static CitySizeClass fromSerializedName(String value) {
        Objects.requireNonNull(value, "city size class");
        for (CitySizeClass sizeClass : values()) {
            if (sizeClass.serializedName().equals(value)) {
                return sizeClass;
            }
        }
        throw new IllegalArgumentException("Unknown city size class: " + value);
    }
}
