/*
 * Describes an axis-aligned integer box with inclusive minimum and exclusive maximum corners,
 * requiring each axis to span at least one unit.
 */
package com.ixnovik.roadnetwork.gateway;

public record GatewayEnvelope(
        int minimumX,
        int minimumY,
        int minimumZ,
        int maximumXExclusive,
        int maximumYExclusive,
        int maximumZExclusive) {
    public GatewayEnvelope {
        if (minimumX >= maximumXExclusive || minimumY >= maximumYExclusive
                || minimumZ >= maximumZExclusive) {
            throw new IllegalArgumentException("gateway envelope is empty or inverted");
        }
    }
}
