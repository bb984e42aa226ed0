/*
 * Holds the checked size and work caps for relay-span partitioning and fingerprints them. The
 * compact constructor rejects any value outside fixed bounds, defaults() gives one preset inside
 * them, and rootSha256 hashes a domain tag, the format version and the four fields in declaration
 * order.
 */
package com.ixnovik.roadnetwork.planning.ocean;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

/**
 * Resource envelope for relay-span partitioning. The work envelope rejects inputs before the relay
 * copy and sort begin.
 */
public record OceanRelaySpanDemandLimits(
        int maxTotalLengthBlocks,
        int maxSpanLengthBlocks,
        int maxRelays,
        long maxWorkUnits) {
    /**
     * Hashed first, so changing it changes every root digest.
     */
    public static final int FORMAT_VERSION = 1;
    public static final int HARD_MAX_RELAYS = 8_190;
    public static final long HARD_MAX_WORK_UNITS = 200_000L;

    public OceanRelaySpanDemandLimits {
        // Bounds are inclusive and only maxRelays may be zero: maxRelays 0 passes, but
        // maxWorkUnits 0 throws.
        if (maxTotalLengthBlocks < 1 || maxTotalLengthBlocks > 1_000_000
                || maxSpanLengthBlocks < 1 || maxSpanLengthBlocks > 4_096
                || maxRelays < 0 || maxRelays > HARD_MAX_RELAYS
                || maxWorkUnits < 1L || maxWorkUnits > HARD_MAX_WORK_UNITS) {
            throw new IllegalArgumentException("INVALID_OCEAN_RELAY_SPAN_DEMAND_LIMITS");
        }
    }

    public static OceanRelaySpanDemandLimits defaults() {
        return new OceanRelaySpanDemandLimits(250_000, 4_096, 1_024, 4_096L);
    }

    /**
     * Reordering the put calls changes the digest even for equal limits.
     */
    public String rootSha256() {
        return new CanonicalSha256("dtc-road-network:ocean-relay-span-demand-limits:v1")
                .put((long) FORMAT_VERSION)
                .put(maxTotalLengthBlocks)
                .put(maxSpanLengthBlocks)
                .put(maxRelays)
                .put(maxWorkUnits)
                .finish();
    }
}
