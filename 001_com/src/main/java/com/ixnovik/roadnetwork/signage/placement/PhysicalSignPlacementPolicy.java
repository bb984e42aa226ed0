/*
 * Holds the text limits and block geometry used to place physical signs, and the compact
 * constructor rejects any out-of-range or inconsistent combination before an instance exists.
 * defaults() supplies a baseline that passes those checks. rootSha256 turns the version and every
 * field into one hash string, so two policies with equal values give the same root.
 */
package com.ixnovik.roadnetwork.signage.placement;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

/** Bounds and block dimensions for physical sign placement. */
public record PhysicalSignPlacementPolicy(
        int maxLineCodePoints,
        int maxLinesPerPanel,
        int maxPanelsPerSign,
        int maxTextCodePointsPerSign,
        int vehicleHalfWidthBlocks,
        int vehicleClearanceBlocks,
        int pedestrianLateralOffsetBlocks,
        int pedestrianClearanceBlocks,
        int roadsideLateralOffsetBlocks,
        int gantryHalfSpanBlocks,
        int sightDistanceBlocks,
        int longitudinalEnvelopeHalfLengthBlocks,
        int panelWidthBlocks,
        int panelHeightBlocks
) {
    /**
     * The version is hashed first in rootSha256, so raising it changes every policy root even when
     * all fields stay the same.
     */
    public static final int POLICY_VERSION = 1;

    public PhysicalSignPlacementPolicy {
        // Besides the per-field ranges, the lateral offsets must strictly grow: vehicle half-width
        // < pedestrian offset < roadside offset, and gantry half-span must also exceed the
        // pedestrian offset. Panel width must be odd, which leaves only 1, 3 or 5. Vehicle
        // clearance needs at least 3 blocks and pedestrian clearance at least 2.
        if (maxLineCodePoints <= 0
                || maxLineCodePoints > 96
                || maxLinesPerPanel <= 0
                || maxLinesPerPanel > 8
                || maxPanelsPerSign <= 0
                || maxPanelsPerSign > 8
                || maxTextCodePointsPerSign <= 0
                || maxTextCodePointsPerSign > 4096
                || vehicleHalfWidthBlocks <= 0
                || vehicleHalfWidthBlocks > 8
                || vehicleClearanceBlocks < 3
                || vehicleClearanceBlocks > 16
                || pedestrianLateralOffsetBlocks <= vehicleHalfWidthBlocks
                || pedestrianLateralOffsetBlocks > 12
                || pedestrianClearanceBlocks < 2
                || pedestrianClearanceBlocks > 8
                || roadsideLateralOffsetBlocks <= pedestrianLateralOffsetBlocks
                || roadsideLateralOffsetBlocks > 16
                || gantryHalfSpanBlocks <= pedestrianLateralOffsetBlocks
                || gantryHalfSpanBlocks > 16
                || sightDistanceBlocks <= 0
                || sightDistanceBlocks > 128
                || longitudinalEnvelopeHalfLengthBlocks <= 0
                || longitudinalEnvelopeHalfLengthBlocks > 16
                || panelWidthBlocks <= 0
                || panelWidthBlocks > 5
                || (panelWidthBlocks & 1) == 0
                || panelHeightBlocks <= 0
                || panelHeightBlocks > 4) {
            throw new IllegalArgumentException("invalid physical sign placement policy");
        }
    }

    public static PhysicalSignPlacementPolicy defaults() {
        // Traced through the checks: vehicle half-width 2 < pedestrian offset 3 < roadside offset
        // 5; gantry half-span 5 > 3; panel width 3 is odd and at most 5; clearances 5 and 3 meet
        // their minimums of 3 and 2.
        return new PhysicalSignPlacementPolicy(
                48,
                3,
                4,
                512,
                2,
                5,
                3,
                3,
                5,
                5,
                12,
                2,
                3,
                2
        );
    }

    public String rootSha256() {
        // The order of the put calls is part of the result, so reordering, adding or removing a
        // field gives a different root for the same values.
        return new CanonicalSha256("dtc-road-network:physical-sign-policy:v1")
                .put((long) POLICY_VERSION)
                .put(maxLineCodePoints)
                .put(maxLinesPerPanel)
                .put(maxPanelsPerSign)
                .put(maxTextCodePointsPerSign)
                .put(vehicleHalfWidthBlocks)
                .put(vehicleClearanceBlocks)
                .put(pedestrianLateralOffsetBlocks)
                .put(pedestrianClearanceBlocks)
                .put(roadsideLateralOffsetBlocks)
                .put(gantryHalfSpanBlocks)
                .put(sightDistanceBlocks)
                .put(longitudinalEnvelopeHalfLengthBlocks)
                .put(panelWidthBlocks)
                .put(panelHeightBlocks)
                .finish();
    }
}
