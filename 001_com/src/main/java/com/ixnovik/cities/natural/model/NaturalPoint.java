package com.ixnovik.cities.natural.model;

/** Horizontal Minecraft coordinate validated against conservative world limits. */
public record NaturalPoint(int x, int z) {

    private static final int SUPPORTED_HORIZONTAL_LIMIT = 29_999_984;

    public NaturalPoint {
        // The long cast matters because Math.abs(Integer.MIN_VALUE) stays negative as an int and
        // would pass the check.
        if (Math.abs((long) x) > SUPPORTED_HORIZONTAL_LIMIT || Math.abs((long) z) > SUPPORTED_HORIZONTAL_LIMIT) {
            throw new IllegalArgumentException("Natural-city point exceeds conservative horizontal world limits");
        }
    }

    /** Returns dx*dx + dz*dz without integer overflow for canonical coordinates. */
    public long squaredDistanceTo(NaturalPoint other) {
        // Within the limits each delta is at most 59,999,968, so the sum stays near 7.2e15, far
        // below Long.MAX_VALUE.
        var dx = (long) x - other.x;
        var dz = (long) z - other.z;
        return Math.addExact(Math.multiplyExact(dx, dx), Math.multiplyExact(dz, dz));
    }
}
