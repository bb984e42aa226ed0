/*
 * Immutable chunk coordinate pair with exact-arithmetic neighbor steps and an ordering that sorts
 * by z first, then by x.
 */
package com.ixnovik.cities.city.model;

public record CityChunk(int x, int z) implements Comparable<CityChunk> {
    @Override
    public int compareTo(CityChunk other) {
        // z decides first, so (5,0) sorts before (0,1).
        int depth = Integer.compare(z, other.z);
        return depth != 0 ? depth : Integer.compare(x, other.x);
    }

    public CityChunk north() {
        // North decreases z and south increases it; each step throws at the int limits instead of
        // wrapping.
        return new CityChunk(x, Math.subtractExact(z, 1));
    }

    public CityChunk south() {
        return new CityChunk(x, Math.addExact(z, 1));
    }

    public CityChunk west() {
        return new CityChunk(Math.subtractExact(x, 1), z);
    }

    public CityChunk east() {
        return new CityChunk(Math.addExact(x, 1), z);
    }
}
