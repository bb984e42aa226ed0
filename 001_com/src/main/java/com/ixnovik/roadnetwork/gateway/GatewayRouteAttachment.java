/*
 * Describes how a route endpoint attaches to a gateway's first external plane. It carries both the
 * gateway's profile and the route's profile. The canonical constructor rejects any road-class,
 * width, slope, clearance or support value outside fixed ranges. Predicates derived from the
 * fields tell which transitions between gateway and route are needed. rootSha256 turns every field
 * into a canonical digest.
 */
package com.ixnovik.roadnetwork.gateway;

import com.ixnovik.roadnetwork.model.RoadClass;
import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.List;
import java.util.Objects;

/** Validated attachment of a route endpoint to a gateway's first external plane. */
public record GatewayRouteAttachment(
        String gatewayId,
        String gatewayRootSha256,
        String cityId,
        String routeId,
        GatewayDirection outwardDirection,
        RoadClass requestedRoadClass,
        RoadClass effectiveRoadClass,
        GatewayRouteAttachment.EndpointSide endpointSide,
        int endpointStationOrdinal,
        RoadPosition routeEndpoint,
        int gatewayRoadWidthBlocks,
        int leftFootpathWidthBlocks,
        int rightFootpathWidthBlocks,
        int routeProfileWidthBlocks,
        int routeLeftFootpathWidthBlocks,
        int routeRightFootpathWidthBlocks,
        int localRiseHalfBlocks,
        int localRunBlocks,
        int verticalClearanceBlocks,
        int supportDepthBlocks,
        int bridgeDeckThicknessBlocks,
        boolean gatewayVehicleCapable,
        boolean gatewayFootpathCapable,
        List<GatewaySurfaceCell> firstExternalPlane,
        GatewayEnvelope firstExternalInterfaceEnvelope) {
    public enum EndpointSide {START, END}

    /**
     * Text fields are only validated, never changed, and the two root strings must be well-formed
     * SHA-256 values.
     */
    public GatewayRouteAttachment {
        gatewayId = requireText(gatewayId, "gatewayId");
        gatewayRootSha256 = requireRoot(gatewayRootSha256, "gatewayRootSha256");
        cityId = requireText(cityId, "cityId");
        routeId = requireText(routeId, "routeId");
        Objects.requireNonNull(outwardDirection, "outwardDirection");
        Objects.requireNonNull(requestedRoadClass, "requestedRoadClass");
        Objects.requireNonNull(effectiveRoadClass, "effectiveRoadClass");
        Objects.requireNonNull(endpointSide, "endpointSide");
        Objects.requireNonNull(routeEndpoint, "routeEndpoint");
        // The copy freezes the plane list, so later changes by the caller cannot affect validation
        // or the root.
        firstExternalPlane = List.copyOf(Objects.requireNonNull(firstExternalPlane, "firstExternalPlane"));
        Objects.requireNonNull(firstExternalInterfaceEnvelope, "firstExternalInterfaceEnvelope");
        // addExact throws on overflow instead of wrapping past the range checks. For example, road
        // 7 with footpaths 3 and 3 gives 13, so the plane must hold exactly 13 cells. Route
        // profile width must be odd and from 1 to 31, so 8 fails. Footpaths on either side are
        // both 0 or both 3 to 8, and each total is at most 48.
        int gatewayTotalWidth = Math.addExact(gatewayRoadWidthBlocks,
                Math.addExact(leftFootpathWidthBlocks, rightFootpathWidthBlocks));
        // Widening to long before abs keeps Integer.MIN_VALUE positive. Rise is in half blocks and
        // may be at most twice the run, so a rise of 8 needs a run of at least 4. A zero rise
        // requires a run of exactly 1.
        long absRise = Math.abs((long) localRiseHalfBlocks);
        int routeTotalWidth = Math.addExact(routeProfileWidthBlocks,
                Math.addExact(routeLeftFootpathWidthBlocks, routeRightFootpathWidthBlocks));
        // Requested class may be neither NONE nor TRAIL, and effective class is either the
        // requested one or TRAIL. The gateway must be vehicle capable, and its footpath flag must
        // match both footpath widths being nonzero. Clearance must be 3 to 12, support depth 1 to
        // 8 and deck thickness 1 to 4.
        if (requestedRoadClass == RoadClass.NONE || requestedRoadClass == RoadClass.TRAIL
                || effectiveRoadClass == RoadClass.NONE
                || effectiveRoadClass != requestedRoadClass && effectiveRoadClass != RoadClass.TRAIL
                || !gatewayVehicleCapable
                || gatewayFootpathCapable != (leftFootpathWidthBlocks > 0 && rightFootpathWidthBlocks > 0)
                || endpointStationOrdinal < 0
                || gatewayRoadWidthBlocks < 3 || gatewayRoadWidthBlocks > 32
                || leftFootpathWidthBlocks != 0 && (leftFootpathWidthBlocks < 3 || leftFootpathWidthBlocks > 8)
                || rightFootpathWidthBlocks != 0 && (rightFootpathWidthBlocks < 3 || rightFootpathWidthBlocks > 8)
                || (leftFootpathWidthBlocks == 0) != (rightFootpathWidthBlocks == 0)
                || gatewayTotalWidth > 48
                || firstExternalPlane.size() != gatewayTotalWidth
                || routeProfileWidthBlocks <= 0
                || routeProfileWidthBlocks > 31
                || (routeProfileWidthBlocks & 1) == 0
                || routeLeftFootpathWidthBlocks != 0
                        && (routeLeftFootpathWidthBlocks < 3 || routeLeftFootpathWidthBlocks > 8)
                || routeRightFootpathWidthBlocks != 0
                        && (routeRightFootpathWidthBlocks < 3 || routeRightFootpathWidthBlocks > 8)
                || (routeLeftFootpathWidthBlocks == 0) != (routeRightFootpathWidthBlocks == 0)
                || routeTotalWidth > 48
                || localRunBlocks < 1
                || localRunBlocks > 4096
                || localRiseHalfBlocks == 0 && localRunBlocks != 1
                || absRise > 2L * localRunBlocks
                || verticalClearanceBlocks < 3
                || verticalClearanceBlocks > 12
                || supportDepthBlocks < 1
                || supportDepthBlocks > 8
                || bridgeDeckThicknessBlocks < 1
                || bridgeDeckThicknessBlocks > 4) {
            throw new IllegalArgumentException("invalid gateway route attachment");
        }
    }

    /**
     * Builds an attachment whose route has no footpaths by passing 0 for both route footpath
     * widths, so its root uses the v1 layout.
     */
    public GatewayRouteAttachment(String gatewayId, String gatewayRootSha256, String cityId,
            String routeId, GatewayDirection outwardDirection,
            RoadClass requestedRoadClass, RoadClass effectiveRoadClass,
            EndpointSide endpointSide, int endpointStationOrdinal, RoadPosition routeEndpoint,
            int gatewayRoadWidthBlocks, int leftFootpathWidthBlocks,
            int rightFootpathWidthBlocks, int routeProfileWidthBlocks,
            int localRiseHalfBlocks, int localRunBlocks,
            int verticalClearanceBlocks, int supportDepthBlocks,
            int bridgeDeckThicknessBlocks, boolean gatewayVehicleCapable,
            boolean gatewayFootpathCapable, List<GatewaySurfaceCell> firstExternalPlane,
            GatewayEnvelope firstExternalInterfaceEnvelope) {
        this(gatewayId, gatewayRootSha256, cityId, routeId, outwardDirection,
                requestedRoadClass, effectiveRoadClass, endpointSide, endpointStationOrdinal,
                routeEndpoint, gatewayRoadWidthBlocks, leftFootpathWidthBlocks,
                rightFootpathWidthBlocks, routeProfileWidthBlocks, 0, 0,
                localRiseHalfBlocks, localRunBlocks, verticalClearanceBlocks, supportDepthBlocks,
                bridgeDeckThicknessBlocks, gatewayVehicleCapable, gatewayFootpathCapable,
                firstExternalPlane, firstExternalInterfaceEnvelope);
    }

    /**
     * Only a TRAIL downgrade makes the route side non-vehicle; the gateway itself is always
     * vehicle capable.
     */
    public boolean routeVehicleCapable() {
        return effectiveRoadClass != RoadClass.TRAIL;
    }

    /**
     * Given the constructor rules, this is true only when the effective class was downgraded to
     * TRAIL.
     */
    public boolean classTransitionRequired() {
        return requestedRoadClass != effectiveRoadClass;
    }

    /**
     * Compares road widths only; footpath differences are reported separately.
     */
    public boolean widthTransitionRequired() {
        return gatewayRoadWidthBlocks != routeProfileWidthBlocks;
    }

    public boolean footpathTransitionRequired() {
        return leftFootpathWidthBlocks != routeLeftFootpathWidthBlocks
                || rightFootpathWidthBlocks != routeRightFootpathWidthBlocks;
    }

    public boolean routeFootpathCapable() {
        return routeLeftFootpathWidthBlocks > 0 && routeRightFootpathWidthBlocks > 0;
    }

    /**
     * True when any plane cell has an odd topHalfY, for example 129.
     */
    public boolean halfStepTransitionRequired() {
        return firstExternalPlane.stream()
                .anyMatch(cell -> (cell.topHalfY() & 1) != 0);
    }

    public boolean dedicatedTransitionGeometryRequired() {
        return classTransitionRequired() || widthTransitionRequired()
                || footpathTransitionRequired() || halfStepTransitionRequired();
    }

    public String rootSha256() {
        // A route with no footpaths hashes under the v1 tag without its two footpath widths.
        // Otherwise the v2 tag is used and both widths are hashed after the profile width.
        boolean v1 = routeLeftFootpathWidthBlocks == 0 && routeRightFootpathWidthBlocks == 0;
        CanonicalSha256 sha = new CanonicalSha256(v1
                ? "dtc-road-network:gateway-route-attachment:v1"
                : "dtc-road-network:gateway-route-attachment:v2")
                .put(gatewayId).put(gatewayRootSha256)
                .put(cityId).put(routeId).put(outwardDirection.name())
                .put(requestedRoadClass.name()).put(effectiveRoadClass.name())
                .put(endpointSide.name()).put(endpointStationOrdinal)
                .put(routeEndpoint.canonicalToken()).put(gatewayRoadWidthBlocks)
                .put(leftFootpathWidthBlocks).put(rightFootpathWidthBlocks)
                .put(routeProfileWidthBlocks);
        if (!v1) {
            sha.put(routeLeftFootpathWidthBlocks)
                    .put(routeRightFootpathWidthBlocks);
        }
        sha.put(localRiseHalfBlocks)
                .put(localRunBlocks).put(verticalClearanceBlocks).put(supportDepthBlocks)
                .put(bridgeDeckThicknessBlocks).put(gatewayVehicleCapable).put(gatewayFootpathCapable)
                .put(firstExternalPlane.size());
        // Cells are hashed in list order, so reordering the plane changes the root.
        firstExternalPlane.forEach(cell -> sha.put(cell.lateralIndex()).put(cell.use().name())
                .put(cell.surfaceBlock().canonicalToken()).put(cell.topHalfY()));
        // The envelope bounds close the digest, minimums first, then exclusive maximums.
        return sha.put(firstExternalInterfaceEnvelope.minimumX())
                .put(firstExternalInterfaceEnvelope.minimumY())
                .put(firstExternalInterfaceEnvelope.minimumZ())
                .put(firstExternalInterfaceEnvelope.maximumXExclusive())
                .put(firstExternalInterfaceEnvelope.maximumYExclusive())
                .put(firstExternalInterfaceEnvelope.maximumZExclusive())
                .finish();
    }

    /**
     * Accepts non-blank text of at most 512 UTF-16 chars with no ISO control code point, and
     * returns it unchanged.
     */
    private static String requireText(String value, String field) {
        if (value == null || value.isBlank() || value.length() > 512
                || value.codePoints().anyMatch(Character::isISOControl)) {
            throw new IllegalArgumentException("invalid " + field);
        }
        return value;
    }

    private static String requireRoot(String value, String field) {
        if (!CanonicalSha256.isSha256(value)) {
            throw new IllegalArgumentException("invalid " + field);
        }
        return value;
    }
}
