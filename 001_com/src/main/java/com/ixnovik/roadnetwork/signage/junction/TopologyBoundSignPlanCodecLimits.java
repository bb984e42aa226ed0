/*
 * Holds the ceilings for the sign plan codec. The compact constructor rejects any value that is
 * zero, negative or above its hard cap, and a per-sign target ceiling above the total. defaults()
 * picks the largest allowed value for each ceiling.
 */
package com.ixnovik.roadnetwork.signage.junction;

public record TopologyBoundSignPlanCodecLimits(int maxBytes, int maxNamedDestinations,
                                               int maxSigns, int maxTargetsPerSign,
                                               int maxTotalTargets, long maxTotalPathArcs,
                                               int maxTextUtf8Bytes, long maxWorkUnits) {
    public static final int HARD_MAX_BYTES = 67_108_864;
    public static final int HARD_MAX_TEXT_UTF8_BYTES = 4096;
    public static final long HARD_MAX_WORK_UNITS = 16_777_216L;
    public TopologyBoundSignPlanCodecLimits {
        require(maxBytes, HARD_MAX_BYTES, "maxBytes");
        require(maxNamedDestinations, 16_384, "maxNamedDestinations");
        require(maxSigns, 4096, "maxSigns");
        require(maxTargetsPerSign, 8, "maxTargetsPerSign");
        require(maxTotalTargets, 16_384, "maxTotalTargets");
        // maxTotalPathArcs has no cap constant of its own; it shares HARD_MAX_WORK_UNITS as its
        // upper bound.
        if (maxTotalPathArcs <= 0 || maxTotalPathArcs > HARD_MAX_WORK_UNITS) {
            throw new IllegalArgumentException("invalid maxTotalPathArcs");
        }
        require(maxTextUtf8Bytes, HARD_MAX_TEXT_UTF8_BYTES, "maxTextUtf8Bytes");
        // For example, maxTargetsPerSign 8 with maxTotalTargets 4 throws, because a single sign
        // could then exceed the total.
        if (maxTargetsPerSign > maxTotalTargets) {
            throw new IllegalArgumentException("per-sign target ceiling exceeds total ceiling");
        }
        if (maxWorkUnits <= 0 || maxWorkUnits > HARD_MAX_WORK_UNITS) {
            throw new IllegalArgumentException("invalid maxWorkUnits");
        }
    }
    /**
     * Each argument sits exactly at its cap, and 8 is no more than 16_384, so the defaults pass
     * the constructor's checks.
     */
    public static TopologyBoundSignPlanCodecLimits defaults() {
        return new TopologyBoundSignPlanCodecLimits(HARD_MAX_BYTES, 16_384,
                4096, 8, 16_384, HARD_MAX_WORK_UNITS,
                HARD_MAX_TEXT_UTF8_BYTES, HARD_MAX_WORK_UNITS);
    }
    private static void require(int value, int max, String name) {
        if (value <= 0 || value > max) throw new IllegalArgumentException("invalid " + name);
    }
}
