package com.ixnovik.cities.natural.model;

/** Planning cell keyed by signed Minecraft X/Z coordinates, ordered by X and then Z. */
public record NaturalCell(int x, int z) implements Comparable<NaturalCell> {

    @Override
    public int compareTo(NaturalCell other) {
        // Integer.compare avoids the overflow that subtracting signed coordinates could cause.
        int comparedX = Integer.compare(x, other.x);
        return comparedX != 0 ? comparedX : Integer.compare(z, other.z);
    }
}
