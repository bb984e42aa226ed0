/*
 * Limits a plan codec may use. The constructor rejects each value that is zero or below, or above
 * its hard cap. defaults() uses every cap, so it is the largest set accepted; maxEdges 65537, for
 * example, fails with "invalid maxEdges".
 */
package com.ixnovik.roadnetwork.routing;

public record RoadFunctionPlanCodecLimits(
        int maxBytes,
        int maxEdges,
        int maxTotalDestinations,
        int maxDestinationsPerDirection,
        int maxTextUtf8Bytes,
        long maxWorkUnits) {

    /**
     * 64 MiB of input; the work-unit cap is 2^24.
     */
    public static final int HARD_MAX_BYTES = 64 * 1024 * 1024;
    public static final int HARD_MAX_TEXT_UTF8_BYTES = 2048;
    public static final long HARD_MAX_WORK_UNITS = 16_777_216L;

    public RoadFunctionPlanCodecLimits {
        require(maxBytes,HARD_MAX_BYTES,"maxBytes");
        require(maxEdges,65536,"maxEdges");
        require(maxTotalDestinations,1048576,"maxTotalDestinations");
        require(maxDestinationsPerDirection,4096,"maxDestinationsPerDirection");
        require(maxTextUtf8Bytes,HARD_MAX_TEXT_UTF8_BYTES,"maxTextUtf8Bytes");
        // Checked separately because require only takes int values.
        if(maxWorkUnits<=0L||maxWorkUnits>HARD_MAX_WORK_UNITS)
            throw new IllegalArgumentException("invalid maxWorkUnits");
    }

    public static RoadFunctionPlanCodecLimits defaults() {
        return new RoadFunctionPlanCodecLimits(HARD_MAX_BYTES,65536,1048576,4096,HARD_MAX_TEXT_UTF8_BYTES,HARD_MAX_WORK_UNITS);
    }

    private static void require(int value,int hard,String name) {
        if(value<=0||value>hard)throw new IllegalArgumentException("invalid "+name);
    }
}
