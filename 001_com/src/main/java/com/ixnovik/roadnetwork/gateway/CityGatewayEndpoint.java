/*
 * Validates a gateway endpoint at construction. It rejects any road class, width, slope,
 * clearance, support depth or deck thickness outside fixed ranges. It also checks that the first
 * external plane holds exactly one cell per block of the total cross-section, in lateral order.
 */
package com.ixnovik.roadnetwork.gateway;

import com.ixnovik.roadnetwork.model.RoadClass;
import com.ixnovik.roadnetwork.model.RoadNode;

import java.util.List;
import java.util.Objects;

/**
 * Cities gateway handoff endpoint. Only vehicle-capable road classes are
 * accepted, and the first external plane must cover the full road and
 * footpath cross-section in lateral order.
 */
public record CityGatewayEndpoint(RoadNode node, String gatewayId, String cityId, String contractRootSha256,
    GatewayDirection outwardDirection, RoadClass roadClass,
        boolean vehicleCapable, boolean footpathCapable,
        int roadWidthBlocks, int leftFootpathWidthBlocks, int rightFootpathWidthBlocks,
        int localRiseHalfBlocks, int localRunBlocks, int verticalClearanceBlocks,
        int supportDepthBlocks, int bridgeDeckThicknessBlocks,
        List<GatewaySurfaceCell> firstExternalPlane, GatewayEnvelope firstExternalInterfaceEnvelope,
        String gatewayRootSha256) {

    public CityGatewayEndpoint {
        Objects.requireNonNull(node, "node"); Objects.requireNonNull(gatewayId, "gatewayId");
        Objects.requireNonNull(cityId, "cityId");
        Objects.requireNonNull(contractRootSha256, "contractRootSha256");
        Objects.requireNonNull(outwardDirection, "outwardDirection"); Objects.requireNonNull(roadClass, "roadClass");
        // The plane is copied before its size and indexes are checked, so the checks apply to the
        // stored list.
        firstExternalPlane = List.copyOf(firstExternalPlane);
        Objects.requireNonNull(firstExternalInterfaceEnvelope, "firstExternalInterfaceEnvelope");
        Objects.requireNonNull(gatewayRootSha256, "gatewayRootSha256");
        // NONE and TRAIL are the only classes rejected here.
        if (roadClass == RoadClass.NONE || roadClass == RoadClass.TRAIL) {
            throw new IllegalArgumentException("Cities gateway has no supported vehicle road class");
        }
        // addExact throws ArithmeticException instead of wrapping if the summed widths overflow.
        // Example: road 7 with footpaths 3 and 3 gives 13, which must be at most 48 and equal the
        // plane's size.
        final int width = Math.addExact(roadWidthBlocks,
            Math.addExact(leftFootpathWidthBlocks, rightFootpathWidthBlocks));
        // Widening to long before abs keeps Integer.MIN_VALUE from staying negative, and the
        // comparison against 2L * localRunBlocks is also done in long.
        final long rise = Math.abs((long) localRiseHalfBlocks);
        // Footpaths are optional, but both sides are present or absent
        // together, and each non-zero side must be 3 to 8 blocks wide.
        if (!vehicleCapable
            || footpathCapable != (leftFootpathWidthBlocks > 0 && rightFootpathWidthBlocks > 0)
            || roadWidthBlocks < 3 || roadWidthBlocks > 32
            || leftFootpathWidthBlocks != 0 && (leftFootpathWidthBlocks < 3 || leftFootpathWidthBlocks > 8)
            || rightFootpathWidthBlocks != 0
                && (rightFootpathWidthBlocks < 3 || rightFootpathWidthBlocks > 8)
            || (leftFootpathWidthBlocks == 0) != (rightFootpathWidthBlocks == 0)
            || width > 48 || firstExternalPlane.size() != width
            || localRunBlocks < 1 || localRunBlocks > 4096
            || localRiseHalfBlocks == 0 && localRunBlocks != 1 || rise > 2L * localRunBlocks
            || verticalClearanceBlocks < 3 || verticalClearanceBlocks > 12
            || supportDepthBlocks < 1 || supportDepthBlocks > 8
            || bridgeDeckThicknessBlocks < 1 || bridgeDeckThicknessBlocks > 4) {
            // The slope rule allows an absolute rise in half blocks of at most twice the run, so a
            // rise of 6 passes with run 3 but fails with run 2. A flat endpoint must have a run of
            // exactly 1. Every range failure throws this same message.
            throw new IllegalArgumentException("gateway cross-section width was not preserved");
        }
        // Each cell's lateralIndex must equal its position, so the plane runs from 0 to width
        // minus 1 with no gaps or reordering.
        for (int i = 0; i < firstExternalPlane.size(); ++i) {
            if (firstExternalPlane.get(i).lateralIndex() != i) {
                throw new IllegalArgumentException("gateway cross-section is not contiguous");
            }
        }
    }
}
