package com.ixnovik.roadnetwork.planning;

import java.util.Objects;

/**
 * Bridge measurements for one engineering crossing.
 *
 * @param obstacle which engineering crossing was measured
 * @param crossingLengthBlocks length of the crossing between the two bearings
 * @param longestUnsupportedSpanBlocks longest span without support, never longer than the crossing
 * @param startBearingSafe whether the start bearing is safe
 * @param endBearingSafe whether the end bearing is safe
 * @param bearingHeightDifferenceBlocks height difference between the two bearings
 * @param clearanceBlocks clearance below the deck
 * @param supportsVerified whether the supports were verified
 * @param pillarZonesVerified whether the pillar zones were verified
 * @param wholeCrossingKnown whether the whole crossing was measured
 * @param flatBodyFirstStation first crossing-local station that is part of the contiguous flat body
 * @param flatBodyLastStation last crossing-local station that is part of the contiguous flat body
 */
public record BridgeEvidence(BridgeObstacle obstacle, int crossingLengthBlocks,
        int longestUnsupportedSpanBlocks, boolean startBearingSafe, boolean endBearingSafe,
        int bearingHeightDifferenceBlocks, int clearanceBlocks, boolean supportsVerified,
        boolean pillarZonesVerified, boolean wholeCrossingKnown, int flatBodyFirstStation,
        int flatBodyLastStation) {

    /**
     * Defaults the flat body to stations 0 through crossingLengthBlocks, so gradedApproach() is
     * false and the run token stays on the v1 domain.
     */
    public BridgeEvidence(BridgeObstacle obstacle, int crossingLengthBlocks,
            int longestUnsupportedSpanBlocks, boolean startBearingSafe, boolean endBearingSafe,
            int bearingHeightDifferenceBlocks, int clearanceBlocks, boolean supportsVerified,
            boolean pillarZonesVerified, boolean wholeCrossingKnown) {
        // Without graded ends the flat body spans the whole crossing.
        this(obstacle, crossingLengthBlocks, longestUnsupportedSpanBlocks,
                startBearingSafe, endBearingSafe, bearingHeightDifferenceBlocks, clearanceBlocks,
                supportsVerified, pillarZonesVerified, wholeCrossingKnown, 0,
                crossingLengthBlocks);
    }

    public BridgeEvidence {
        Objects.requireNonNull(obstacle, "obstacle");
        // Stations run from 0 to crossingLengthBlocks inclusive, and a one-station flat body
        // (first equals last) is allowed. The unsupported span must lie in
        // 1..crossingLengthBlocks.
        if (crossingLengthBlocks <= 0
                || longestUnsupportedSpanBlocks <= 0
                || longestUnsupportedSpanBlocks > crossingLengthBlocks
                || bearingHeightDifferenceBlocks < 0
                || clearanceBlocks < 0
                || flatBodyFirstStation < 0
                || flatBodyLastStation < flatBodyFirstStation
                || flatBodyLastStation > crossingLengthBlocks) {
            throw new IllegalArgumentException("invalid bridge evidence measurements");
        }
    }

    /**
     * Whether the flat body starts after the first station or ends before the last one,
     * that is, whether the crossing has graded ends.
     */
    public boolean gradedApproach() {
        // For a 10-block crossing, stations 0..10 give false, while 2..8 or 0..9 give true.
        return flatBodyFirstStation > 0 || flatBodyLastStation < crossingLengthBlocks;
    }
}
