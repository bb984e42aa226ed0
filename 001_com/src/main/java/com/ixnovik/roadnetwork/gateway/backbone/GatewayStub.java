/*
 * Represents one checked straight road link from a gateway's own node to a backbone anchor node
 * lying lengthBlocks further along the gateway's outward direction. The package-private
 * constructor copies identity and roots from the endpoint. It then rejects the stub unless the
 * anchor, the leaf edge and the reservation envelope all agree with that geometry. Only after
 * every check passes does it compute rootSha256, so each constructed stub is consistent and
 * carries a digest of its identity, nodes, edge, direction, length and envelope. gatewayNode()
 * reads through the endpoint rather than a stored field.
 */
package com.ixnovik.roadnetwork.gateway.backbone;

import com.ixnovik.roadnetwork.gateway.CityGatewayEndpoint;
import com.ixnovik.roadnetwork.gateway.GatewayDirection;
import com.ixnovik.roadnetwork.gateway.GatewayEnvelope;
import com.ixnovik.roadnetwork.model.RoadEdge;
import com.ixnovik.roadnetwork.model.RoadNode;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;

/** Concrete bidirectional stub between one gateway-leaf and its backbone anchor. */
public final class GatewayStub {
    private final String cityId;
    private final String gatewayId;
    private final String contractRootSha256;
    private final String gatewayRootSha256;
    private final CityGatewayEndpoint endpoint;
    private final RoadNode backboneAnchor;
    private final RoadEdge leafEdge;
    private final GatewayDirection outwardDirection;
    private final int lengthBlocks;
    private final GatewayEnvelope reservationEnvelope;
    private final String rootSha256;

    GatewayStub(CityGatewayEndpoint endpoint, RoadNode backboneAnchor,
                RoadEdge leafEdge, int lengthBlocks,
                GatewayEnvelope reservationEnvelope) {
        this.endpoint = Objects.requireNonNull(endpoint, "endpoint");
        cityId = endpoint.cityId();
        gatewayId = endpoint.gatewayId();
        // Both roots must pass CanonicalSha256.isSha256 before any geometry is checked; they are
        // also hashed into rootSha256 later.
        contractRootSha256 = requireRoot(endpoint.contractRootSha256(),
                "contract root");
        gatewayRootSha256 = requireRoot(endpoint.gatewayRootSha256(),
                "gateway root");
        this.backboneAnchor = Objects.requireNonNull(backboneAnchor, "backboneAnchor");
        this.leafEdge = Objects.requireNonNull(leafEdge, "leafEdge");
        outwardDirection = endpoint.outwardDirection();
        this.lengthBlocks = lengthBlocks;
        this.reservationEnvelope = Objects.requireNonNull(
                reservationEnvelope, "reservationEnvelope");
        // Checks against the hard 1 to 64 range, not any configured GatewayBackboneLimits
        // instance, which this constructor never receives.
        if (lengthBlocks < GatewayBackboneLimits.MIN_STUB_LENGTH_BLOCKS
                || lengthBlocks > GatewayBackboneLimits.HARD_MAX_STUB_LENGTH_BLOCKS) {
            throw new IllegalArgumentException(
                    "gateway stub length is outside hard limits");
        }
        RoadNode gatewayNode = endpoint.node();
        // Computes the expected anchor in long arithmetic, so adding step times length to a large
        // coordinate cannot wrap before the comparison. For a gateway at x 100, z -40 with a
        // direction whose stepX is 1 and stepZ is 0, a length of 16 expects the anchor at x 116, z
        // -40.
        long anchorXLong = (long) gatewayNode.position().x()
                + (long) outwardDirection.stepX() * lengthBlocks;
        long anchorZLong = (long) gatewayNode.position().z()
                + (long) outwardDirection.stepZ() * lengthBlocks;
        // The anchor must sit in the same dimension, at the same y and with the same road class as
        // the gateway. The leaf edge must share that dimension and class, be exactly lengthBlocks
        // long, and join the two node ids in either order.
        if (!gatewayNode.dimension().equals(backboneAnchor.dimension())
                || anchorXLong != backboneAnchor.position().x()
                || anchorZLong != backboneAnchor.position().z()
                || gatewayNode.position().y() != backboneAnchor.position().y()
                || endpoint.roadClass() != backboneAnchor.roadClass()
                || !leafEdge.dimension().equals(gatewayNode.dimension())
                || leafEdge.roadClass() != endpoint.roadClass()
                || leafEdge.lengthBlocks() != lengthBlocks
                || !containsBoth(leafEdge, gatewayNode.id(),
                        backboneAnchor.id())) {
            throw new IllegalArgumentException(
                    "gateway stub topology is inconsistent");
        }
        // The reservation must hold the whole first external interface envelope and the x,z
        // columns of both stub ends. The nodes' y values are not tested against it.
        if (!contains(reservationEnvelope, endpoint.firstExternalInterfaceEnvelope())
                || !containsHorizontal(reservationEnvelope,
                        gatewayNode.position().x(), gatewayNode.position().z())
                || !containsHorizontal(reservationEnvelope,
                        backboneAnchor.position().x(),
                        backboneAnchor.position().z())) {
            throw new IllegalArgumentException(
                    "gateway stub reservation is incomplete");
        }
        // The digest takes only the gateway node id rather than the whole endpoint, and lists the
        // envelope bounds minimums first, then exclusive maximums.
        rootSha256 = new CanonicalSha256(
                "dtc-road-network:gateway-backbone-stub:v1")
                .put(cityId).put(gatewayId).put(contractRootSha256)
                .put(gatewayRootSha256).put(gatewayNode.id())
                .put(backboneAnchor.id()).put(leafEdge.id())
                .put(outwardDirection.name()).put(lengthBlocks)
                .put(reservationEnvelope.minimumX())
                .put(reservationEnvelope.minimumY())
                .put(reservationEnvelope.minimumZ())
                .put(reservationEnvelope.maximumXExclusive())
                .put(reservationEnvelope.maximumYExclusive())
                .put(reservationEnvelope.maximumZExclusive())
                .finish();
    }

    public String cityId() { return cityId; }
    public String gatewayId() { return gatewayId; }
    public String contractRootSha256() { return contractRootSha256; }
    public String gatewayRootSha256() { return gatewayRootSha256; }
    public CityGatewayEndpoint endpoint() { return endpoint; }
    public RoadNode gatewayNode() { return endpoint.node(); }
    public RoadNode backboneAnchor() { return backboneAnchor; }
    public RoadEdge leafEdge() { return leafEdge; }
    public GatewayDirection outwardDirection() { return outwardDirection; }
    public int lengthBlocks() { return lengthBlocks; }
    public GatewayEnvelope reservationEnvelope() { return reservationEnvelope; }
    public String rootSha256() { return rootSha256; }

    /**
     * True when the edge links the two ids in either orientation. An edge with both ends on the
     * same id passes only if first and second are that same id.
     */
    private static boolean containsBoth(RoadEdge edge, String first, String second) {
        return edge.firstNodeId().equals(first) && edge.secondNodeId().equals(second)
                || edge.firstNodeId().equals(second) && edge.secondNodeId().equals(first);
    }

    /**
     * Exclusive maximums are compared with <=, so matching bounds still count as contained. For
     * example, an inner x range of 0..16 sits inside an outer x range of 0..16.
     */
    private static boolean contains(GatewayEnvelope outer, GatewayEnvelope inner) {
        return inner.minimumX() >= outer.minimumX()
                && inner.maximumXExclusive() <= outer.maximumXExclusive()
                && inner.minimumY() >= outer.minimumY()
                && inner.maximumYExclusive() <= outer.maximumYExclusive()
                && inner.minimumZ() >= outer.minimumZ()
                && inner.maximumZExclusive() <= outer.maximumZExclusive();
    }

    /**
     * Tests x and z against half-open bounds: with minimumX 0 and maximumXExclusive 16, x 15 is
     * inside and x 16 is not.
     */
    private static boolean containsHorizontal(GatewayEnvelope envelope, int x, int z) {
        return x >= envelope.minimumX() && x < envelope.maximumXExclusive()
                && z >= envelope.minimumZ()
                && z < envelope.maximumZExclusive();
    }

    /**
     * Returns the value unchanged so the check can be used inline in field assignments.
     */
    private static String requireRoot(String value, String name) {
        if (!CanonicalSha256.isSha256(value)) {
            throw new IllegalArgumentException("invalid " + name);
        }
        return value;
    }
}
