/*
 * Three city size tiers, each holding the lowercase name used as its serialized form.
 */
package com.ixnovik.cities.natural.model;

public enum NaturalCitySize {
    SMALL("small"),
    MEDIUM("medium"),
    LARGE("large");

    private final String serializedName;

    NaturalCitySize(String serializedName) {
        this.serializedName = serializedName;
    }

    public String serializedName() {
        return serializedName;
    }
}
