/*
 * Holds the size and work caps for encoding or decoding a viewpoint access structure plan, each
 * bounded by a fixed hard maximum. The canonical constructor rejects any value outside one to its
 * hard cap. defaults() picks the hard caps everywhere except the byte limit, and rootSha256 hashes
 * a budget version and all nine limits so the limits can be matched by root.
 */
package com.ixnovik.roadnetwork.viewpoint.structure;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

public record ViewpointAccessStructurePlanCodecLimits(
        int maxBytes,
        int maxUnits,
        int maxChunks,
        int maxSourceClaims,
        int maxActiveClaims,
        int maxTransitionResolutions,
        int maxClaimsPerChunk,
        int maxTextUtf8Bytes,
        long maxWorkUnits
) {
    /**
     * Hashed first in rootSha256, so changing it changes every limits root even when the limits
     * are unchanged.
     */
    public static final int BUDGET_VERSION = 1;
    /**
     * 64 MiB, that is 67,108,864 bytes; the default below is half of that.
     */
    public static final int HARD_MAX_BYTES = 64 * 1024 * 1024;
    public static final int DEFAULT_MAX_BYTES = 32 * 1024 * 1024;
    public static final int HARD_MAX_UNITS = 32_768;
    public static final int HARD_MAX_CHUNKS = 262_144;
    public static final int HARD_MAX_SOURCE_CLAIMS = 1_048_576;
    public static final int HARD_MAX_ACTIVE_CLAIMS = 1_048_576;
    public static final int HARD_MAX_TRANSITION_RESOLUTIONS = 1_048_576;
    public static final int HARD_MAX_CLAIMS_PER_CHUNK = 1_048_576;
    public static final int HARD_MAX_TEXT_UTF8_BYTES = 2_048;
    public static final long HARD_MAX_WORK_UNITS = 134_217_728L;

    /**
     * Each int cap must lie in 1 through its HARD_MAX constant; zero and negatives are rejected,
     * so no limit can mean unlimited.
     */
    public ViewpointAccessStructurePlanCodecLimits {
        require(maxBytes, HARD_MAX_BYTES, "maxBytes");
        require(maxUnits, HARD_MAX_UNITS, "maxUnits");
        require(maxChunks, HARD_MAX_CHUNKS, "maxChunks");
        require(maxSourceClaims, HARD_MAX_SOURCE_CLAIMS, "maxSourceClaims");
        require(maxActiveClaims, HARD_MAX_ACTIVE_CLAIMS, "maxActiveClaims");
        require(maxTransitionResolutions, HARD_MAX_TRANSITION_RESOLUTIONS, "maxTransitionResolutions");
        require(maxClaimsPerChunk, HARD_MAX_CLAIMS_PER_CHUNK, "maxClaimsPerChunk");
        require(maxTextUtf8Bytes, HARD_MAX_TEXT_UTF8_BYTES, "maxTextUtf8Bytes");
        // The work cap is a long and is checked inline with the same one through hard maximum
        // rule.
        if (maxWorkUnits <= 0L || maxWorkUnits > HARD_MAX_WORK_UNITS) {
            throw new IllegalArgumentException("invalid maxWorkUnits");
        }
    }

    /**
     * Uses the 32 MiB byte default; every other field takes its hard maximum.
     */
    public static ViewpointAccessStructurePlanCodecLimits defaults() {
        return new ViewpointAccessStructurePlanCodecLimits(
                DEFAULT_MAX_BYTES,
                HARD_MAX_UNITS,
                HARD_MAX_CHUNKS,
                HARD_MAX_SOURCE_CLAIMS,
                HARD_MAX_ACTIVE_CLAIMS,
                HARD_MAX_TRANSITION_RESOLUTIONS,
                HARD_MAX_CLAIMS_PER_CHUNK,
                HARD_MAX_TEXT_UTF8_BYTES,
                HARD_MAX_WORK_UNITS
        );
    }

    /**
     * Domain tag, then version as a long, then each limit in component order; reordering the puts
     * would change the root for identical values.
     */
    public String rootSha256() {
        return new CanonicalSha256("dtc-road-network:viewpoint-access-structure-codec-limits:v1")
                .put((long) BUDGET_VERSION)
                .put(maxBytes)
                .put(maxUnits)
                .put(maxChunks)
                .put(maxSourceClaims)
                .put(maxActiveClaims)
                .put(maxTransitionResolutions)
                .put(maxClaimsPerChunk)
                .put(maxTextUtf8Bytes)
                .put(maxWorkUnits)
                .finish();
    }

    /**
     * Shared inclusive range check; the message names the field that failed.
     */
    private static void require(int value, int maximum, String name) {
        if (value <= 0 || value > maximum) {
            throw new IllegalArgumentException("invalid " + name);
        }
    }
}
