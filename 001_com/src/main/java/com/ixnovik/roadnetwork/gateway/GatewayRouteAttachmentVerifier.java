/*
 * Checks that each gateway endpoint published by a city meets the open end of exactly one
 * engineered road route, and if every check passes it issues a sealed
 * VerifiedGatewayRouteAttachments bundle. The verify overloads take every published endpoint,
 * while verifySelected first narrows to a chosen set of gateway ids and rejects an inconsistent
 * selection. Both paths reach verifyEndpoints, which takes endpoints in gateway-id-then-root order
 * and checks, in turn, the publication binding, the first external plane and its envelope, the
 * graph node and its single edge, road classes, and the alignment stations at the route end. One
 * MutableReceipt counts the work done across these steps. Any failure returns at once as a result
 * with no attachments and a frozen snapshot of the counts so far.
 */
package com.ixnovik.roadnetwork.gateway;

import com.ixnovik.roadnetwork.alignment.VerifiedRouteAlignment;
import com.ixnovik.roadnetwork.materialization.RouteSurfaceGeometryPolicy;
import com.ixnovik.roadnetwork.model.RoadClass;
import com.ixnovik.roadnetwork.model.RoadEdge;
import com.ixnovik.roadnetwork.model.RoadNode;
import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.planning.BridgeRunEvidence;
import com.ixnovik.roadnetwork.planning.EngineeredRoadNetwork;
import com.ixnovik.roadnetwork.planning.EngineeredRoute;
import com.ixnovik.roadnetwork.planning.EngineeringCrossingRun;
import com.ixnovik.roadnetwork.planning.TunnelRunEvidence;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/** Verifies Cities endpoints and certifies non-mutable attachment evidence. */
public final class GatewayRouteAttachmentVerifier {
    /**
     * Single capability token handed to VerifiedGatewayRouteAttachments.issue. Its nested class
     * has a private constructor, so instances can only be created from code in this class.
     */
    private static final AttachmentIssueProof ATTACHMENT_ISSUE_PROOF = new AttachmentIssueProof();

    /**
     * Stateless marker whose only value lies in who is able to construct it.
     */
    static final class AttachmentIssueProof implements VerifiedGatewayRouteAttachments.IssueProof {
        private AttachmentIssueProof() {
        }
    }

    /**
     * Uses the default limits. The null selection passed further down means that every published
     * endpoint is checked.
     */
    public GatewayRouteAttachmentResult verify(
            VerifiedGatewayPublication publication,
            EngineeredRoadNetwork engineering,
            VerifiedRouteAlignment alignment,
            RouteSurfaceGeometryPolicy geometryPolicy) {
        return verify(
                publication, engineering, alignment, geometryPolicy, GatewayRouteAttachmentLimits.defaults());
    }

    public GatewayRouteAttachmentResult verify(
            VerifiedGatewayPublication publication,
            EngineeredRoadNetwork engineering,
            VerifiedRouteAlignment alignment,
            RouteSurfaceGeometryPolicy geometryPolicy,
            GatewayRouteAttachmentLimits limits) {
        // A null selectedEndpoints tells verifyEndpoints to take every published endpoint and sort
        // it itself.
        return verifyEndpoints(publication, engineering, alignment, geometryPolicy, limits, null);
    }

    public GatewayRouteAttachmentResult verifySelected(
            VerifiedGatewayPublication publication,
            Collection<String> selectedGatewayIds,
            EngineeredRoadNetwork engineering,
            VerifiedRouteAlignment alignment,
            RouteSurfaceGeometryPolicy geometryPolicy) {
        return verifySelected(publication, selectedGatewayIds, engineering, alignment, geometryPolicy,
                GatewayRouteAttachmentLimits.defaults());
    }

    /**
     * Selected ids must be non-null, distinct and non-empty, and each must name a published
     * endpoint. Any published endpoint left unselected must have no node in the engineered graph.
     */
    public GatewayRouteAttachmentResult verifySelected(
            VerifiedGatewayPublication publication,
            Collection<String> selectedGatewayIds,
            EngineeredRoadNetwork engineering,
            VerifiedRouteAlignment alignment,
            RouteSurfaceGeometryPolicy geometryPolicy,
            GatewayRouteAttachmentLimits limits) {
        Objects.requireNonNull(publication, "publication");
        Objects.requireNonNull(selectedGatewayIds, "selectedGatewayIds");
        Objects.requireNonNull(engineering, "engineering");
        Objects.requireNonNull(alignment, "alignment");
        Objects.requireNonNull(geometryPolicy, "geometryPolicy");
        Objects.requireNonNull(limits, "limits");
        // The size is read once and then used as the expected number of distinct ids, so the loop
        // below can detect a collection whose iteration disagrees with its size().
        int count = selectedGatewayIds.size();
        // Created early so that rejections here still report the submitted count. The examined
        // counters stay zero because no endpoint has been checked yet.
        MutableReceipt receipt = new MutableReceipt(count);
        // Both the publication and the selection are bounded by maxGateways before anything is
        // iterated or hashed.
        if (publication.endpoints().size() > limits.maxGateways() || count > limits.maxGateways()) {
            return reject(GatewayRouteAttachmentFailure.GATEWAY_BUDGET_EXCEEDED,
                    "gateway selection or publication count exceeds configured bound", receipt);
        }
        if (count == 0) {
            return reject(GatewayRouteAttachmentFailure.PUBLICATION_BINDING_MISMATCH,
                    "EMPTY_SELECTED_GATEWAY_SET", receipt);
        }
        Set<String> selected = new HashSet<>();
        for (String id : selectedGatewayIds) {
            // Stops as soon as the iteration yields more elements than size() reported, instead of
            // consuming input without limit.
            if (id == null || selected.size() >= count) {
                return reject(GatewayRouteAttachmentFailure.PUBLICATION_BINDING_MISMATCH,
                        "INVALID_SELECTED_GATEWAY_SET", receipt);
            }
            if (!selected.add(id)) {
                return reject(GatewayRouteAttachmentFailure.DUPLICATE_GATEWAY, id, receipt);
            }
        }
        // Catches the opposite case, where the iteration yielded fewer elements than size()
        // reported.
        if (selected.size() != count) {
            return reject(GatewayRouteAttachmentFailure.PUBLICATION_BINDING_MISMATCH,
                    "UNSTABLE_SELECTED_GATEWAY_SET", receipt);
        }
        ArrayList<CityGatewayEndpoint> endpoints = new ArrayList<>(count);
        // Walks the publication in its own order. An unselected endpoint whose node id exists in
        // the graph means the graph carries a gateway the caller did not select.
        for (CityGatewayEndpoint endpoint : publication.endpoints()) {
            if (selected.contains(endpoint.gatewayId())) {
                endpoints.add(endpoint);
            } else if (engineering.graph().node(endpoint.node().id()) != null) {
                return reject(GatewayRouteAttachmentFailure.PUBLICATION_BINDING_MISMATCH,
                        "UNSELECTED_GATEWAY_PRESENT:" + endpoint.gatewayId(), receipt);
            }
        }
        // Too few matches means that a selected id is absent from the publication. Too many occurs
        // when the publication lists a selected id twice, for example selection {a} with two
        // endpoints named a gives 2 != 1.
        if (endpoints.size() != count) {
            return reject(GatewayRouteAttachmentFailure.PUBLICATION_BINDING_MISMATCH,
                    "UNKNOWN_SELECTED_GATEWAY", receipt);
        }
        // Sorted with the same comparator that verifyEndpoints applies to the full publication, so
        // both paths issue attachments in the same order.
        return verifyEndpoints(publication, engineering, alignment, geometryPolicy, limits,
                endpoints.stream().sorted(Comparator.comparing(CityGatewayEndpoint::gatewayId)
                        .thenComparing(CityGatewayEndpoint::gatewayRootSha256)).toList());
    }

    /**
     * Shared core. The first failing check wins, and attachments are collected only while every
     * endpoint passes.
     */
    private GatewayRouteAttachmentResult verifyEndpoints(
            VerifiedGatewayPublication publication,
            EngineeredRoadNetwork engineering,
            VerifiedRouteAlignment alignment,
            RouteSurfaceGeometryPolicy geometryPolicy,
            GatewayRouteAttachmentLimits limits,
            List<CityGatewayEndpoint> selectedEndpoints) {
        Objects.requireNonNull(publication, "publication");
        Objects.requireNonNull(engineering, "engineering");
        Objects.requireNonNull(alignment, "alignment");
        Objects.requireNonNull(geometryPolicy, "geometryPolicy");
        Objects.requireNonNull(limits, "limits");
        // Submitted reflects the selection when one exists, and otherwise the whole publication.
        MutableReceipt receipt = new MutableReceipt(
                selectedEndpoints == null ? publication.endpoints().size() : selectedEndpoints.size());
        // The alignment must record the same graph digest and engineering root as the supplied
        // network, or its stations could describe a different graph.
        String graphRoot = engineering.graph().deterministicDigest();
        if (!graphRoot.equals(alignment.graphRootSha256())
                || !engineering.engineeringRoot().equals(alignment.engineeringRootSha256())) {
            return reject(GatewayRouteAttachmentFailure.GRAPH_OR_ALIGNMENT_MISMATCH,
                    "alignment is not bound to the engineered graph", receipt);
        }
        // Repeats the bound for the unselected path, which skips the check done in verifySelected.
        if (publication.endpoints().size() > limits.maxGateways()) {
            return reject(GatewayRouteAttachmentFailure.GATEWAY_BUDGET_EXCEEDED,
                    "gateway count exceeds configured bound", receipt);
        }
        // Keyed by edge id. If two routes share an edge id, the later one replaces the earlier.
        Map<String, EngineeredRoute> routesByEdge = new HashMap<>();
        engineering.routes().forEach(route -> routesByEdge.put(route.edgeId(), route));
        List<CityGatewayEndpoint> endpoints = selectedEndpoints == null
                ? publication.endpoints().stream().sorted(Comparator
                        .comparing(CityGatewayEndpoint::gatewayId)
                        .thenComparing(CityGatewayEndpoint::gatewayRootSha256)).toList()
                : selectedEndpoints;
        // Rejects a full publication that repeats a gateway id. The selected path is already
        // deduplicated.
        Set<String> seen = new HashSet<>();
        List<GatewayRouteAttachment> attachments = new ArrayList<>(endpoints.size());
        for (CityGatewayEndpoint endpoint : endpoints) {
            if (!seen.add(endpoint.gatewayId())) {
                return reject(GatewayRouteAttachmentFailure.DUPLICATE_GATEWAY,
                        endpoint.gatewayId(), receipt);
            }
            // Counted before the binding checks, so a rejected gateway still appears as examined
            // in the receipt.
            receipt.gatewaysExamined++;
            GatewayRouteAttachmentFailure bindingFailure = verifyPublicationBinding(
                    publication, endpoint, receipt);
            if (bindingFailure != GatewayRouteAttachmentFailure.NONE) {
                return reject(bindingFailure, receipt.detail, receipt);
            }
            // Compares against the remaining budget rather than adding, which avoids overflow.
            // Example: max 64, 50 cells already examined and a plane of 15 gives 15 > 14, so it is
            // rejected.
            if (endpoint.firstExternalPlane().size()
                    > limits.maxCrossSectionCells() - receipt.crossSectionCellsExamined) {
                return reject(GatewayRouteAttachmentFailure.CROSS_SECTION_CELL_BUDGET_EXCEEDED,
                        endpoint.gatewayId(), receipt);
            }
            PlaneProof plane = verifyPlane(publication, endpoint, receipt);
            if (plane.failure != GatewayRouteAttachmentFailure.NONE) {
                return reject(plane.failure, plane.detail, receipt);
            }
            // The graph node must equal the published node. A missing node (null) also fails, by
            // the equals contract.
            RoadNode node = engineering.graph().node(endpoint.node().id());
            if (!endpoint.node().equals(node)) {
                return reject(GatewayRouteAttachmentFailure.MISSING_GATEWAY_NODE,
                        endpoint.gatewayId(), receipt);
            }
            // The gateway node must be a dead end with exactly one incident edge, so that it maps
            // to a single route.
            List<RoadEdge> incident = engineering.graph().edgesAt(node.id());
            receipt.graphEdgesExamined = Math.addExact(
                    receipt.graphEdgesExamined, incident.size());
            if (incident.size() != 1) {
                return reject(GatewayRouteAttachmentFailure.MISSING_OR_AMBIGUOUS_ROUTE,
                        endpoint.gatewayId(), receipt);
            }
            RoadEdge edge = incident.getFirst();
            EngineeredRoute route = routesByEdge.get(edge.id());
            if (route == null) {
                return reject(GatewayRouteAttachmentFailure.MISSING_ENGINEERED_ROUTE,
                        edge.id(), receipt);
            }
            // The edge, the route's requested class and the node must all carry the gateway's road
            // class.
            if (edge.roadClass() != endpoint.roadClass()
                    || route.requestedRoadClass() != endpoint.roadClass()
                    || node.roadClass() != endpoint.roadClass()) {
                return reject(GatewayRouteAttachmentFailure.ROAD_CLASS_MISMATCH,
                        endpoint.gatewayId(), receipt);
            }
            List<VerifiedRouteAlignment.AlignedStation> stations = alignment
                    .stationsForRoute(route.edgeId());
            // At least two stations are needed to have an interior neighbour for the direction
            // check.
            if (stations.size() < 2) {
                return reject(GatewayRouteAttachmentFailure.NOT_ROUTE_ENDPOINT,
                        endpoint.gatewayId(), receipt);
            }
            EndpointProof endpointProof = endpointProof(endpoint, route, stations);
            if (endpointProof.failure != GatewayRouteAttachmentFailure.NONE) {
                return reject(endpointProof.failure, endpointProof.detail, receipt);
            }
            // The route-side road width comes from the geometry policy for the effective class.
            // Both route footpath widths are the policy's vehicle footpath width, or zero when
            // that class has no vehicle footpaths.
            attachments.add(new GatewayRouteAttachment(
                    endpoint.gatewayId(), endpoint.gatewayRootSha256(),
                    endpoint.cityId(), route.edgeId(), endpoint.outwardDirection(),
                    endpoint.roadClass(), route.effectiveRoadClass(),
                    endpointProof.side, endpointProof.endpointStationOrdinal,
                    endpoint.node().position(), endpoint.roadWidthBlocks(),
                    endpoint.leftFootpathWidthBlocks(), endpoint.rightFootpathWidthBlocks(),
                    geometryPolicy.widthBlocks(route.effectiveRoadClass()),
                    geometryPolicy.hasVehicleFootpaths(route.effectiveRoadClass())
                            ? geometryPolicy.vehicleFootpathWidthBlocks() : 0,
                    geometryPolicy.hasVehicleFootpaths(route.effectiveRoadClass())
                            ? geometryPolicy.vehicleFootpathWidthBlocks() : 0,
                    endpoint.localRiseHalfBlocks(), endpoint.localRunBlocks(),
                    endpoint.verticalClearanceBlocks(), endpoint.supportDepthBlocks(),
                    endpoint.bridgeDeckThicknessBlocks(), endpoint.vehicleCapable(),
                    endpoint.footpathCapable(), endpoint.firstExternalPlane(),
                    endpoint.firstExternalInterfaceEnvelope()));
            receipt.attachmentsIssued++;
        }
        // Frozen once, so the sealed bundle and the returned result carry the same receipt.
        GatewayRouteAttachmentReceipt frozen = receipt.freeze();
        VerifiedGatewayRouteAttachments verified = VerifiedGatewayRouteAttachments.issue(
                ATTACHMENT_ISSUE_PROOF, publication.worldSeed(),
                publication.worldIdentityRootSha256(),
                publication.contractRootSha256(), graphRoot,
                engineering.engineeringRoot(), alignment.rootSha256(),
                geometryPolicy.rootSha256(), limits.rootSha256(),
                publication.dimension(), publication.cityId(),
                publication.ownershipGuard(), frozen, attachments);
        return new GatewayRouteAttachmentResult(
                Optional.of(verified), GatewayRouteAttachmentFailure.NONE, "", frozen);
    }

    /**
     * Returns NONE on success. Otherwise it returns the failure and stores the gateway id as the
     * receipt's detail, which the caller passes on to reject.
     */
    private static GatewayRouteAttachmentFailure verifyPublicationBinding(
            VerifiedGatewayPublication publication, CityGatewayEndpoint endpoint, MutableReceipt receipt) {
        RoadNode node = endpoint.node();
        // The endpoint must share the publication's contract root, city and dimension. Its node
        // must name this gateway as sourceReference and the contract root as sourceSnapshot.
        if (!publication.contractRootSha256().equals(endpoint.contractRootSha256())
                || !publication.cityId().equals(endpoint.cityId())
                || !publication.dimension().equals(node.dimension())
                || !endpoint.gatewayId().equals(node.sourceReference())
                || !publication.contractRootSha256().equals(node.sourceSnapshot())) {
            return receipt.fail(GatewayRouteAttachmentFailure.PUBLICATION_BINDING_MISMATCH,
                    endpoint.gatewayId());
        }
        if (!CanonicalSha256.isSha256(endpoint.gatewayRootSha256())) {
            return receipt.fail(GatewayRouteAttachmentFailure.INVALID_GATEWAY_ROOT,
                    endpoint.gatewayId());
        }
        if (!endpoint.vehicleCapable()) {
            return receipt.fail(GatewayRouteAttachmentFailure.VEHICLE_PROFILE_MISMATCH,
                    endpoint.gatewayId());
        }
        // Footpath capability must be true exactly when both sides have positive width. Example:
        // left 1 and right 0 expects false, so a true flag is rejected.
        boolean expectedFootpath = endpoint.leftFootpathWidthBlocks() > 0
                && endpoint.rightFootpathWidthBlocks() > 0;
        if (endpoint.footpathCapable() != expectedFootpath) {
            return receipt.fail(GatewayRouteAttachmentFailure.FOOTPATH_PROFILE_MISMATCH,
                    endpoint.gatewayId());
        }
        return GatewayRouteAttachmentFailure.NONE;
    }

    /**
     * Checks the first external cross-section: an envelope one block deep and as wide as the
     * plane, ownership of the whole volume, then each cell's index, use, height, containment,
     * lateral step and ownership, and finally the cell under the gateway node.
     */
    private static PlaneProof verifyPlane(
            VerifiedGatewayPublication publication, CityGatewayEndpoint endpoint,
            MutableReceipt receipt) {
        List<GatewaySurfaceCell> cells = endpoint.firstExternalPlane();
        if (cells.isEmpty()) {
            return PlaneProof.reject(GatewayRouteAttachmentFailure.EXTERNAL_PLANE_MISMATCH,
                    endpoint.gatewayId());
        }
        GatewayEnvelope envelope = endpoint.firstExternalInterfaceEnvelope();
        int width = cells.size();
        // Any nonzero X step selects the X axis as outward. Otherwise Z is outward and X is
        // lateral.
        boolean alongX = endpoint.outwardDirection().stepX() != 0;
        // The envelope must be one block deep along the outward axis and as wide as the plane.
        long outwardExtent = alongX
                ? (long) envelope.maximumXExclusive() - envelope.minimumX()
                : (long) envelope.maximumZExclusive() - envelope.minimumZ();
        long lateralExtent = alongX
                ? (long) envelope.maximumZExclusive() - envelope.minimumZ()
                : (long) envelope.maximumXExclusive() - envelope.minimumX();
        if (outwardExtent != 1L || lateralExtent != width) {
            return PlaneProof.reject(GatewayRouteAttachmentFailure.INTERFACE_ENVELOPE_VIOLATION,
                    endpoint.gatewayId());
        }
        // The whole envelope must be writable before any single cell is considered.
        if (publication.ownershipGuard().externalVolumeWriteForbidden(
                publication.dimension(), envelope.minimumX(), envelope.minimumY(),
                envelope.minimumZ(), envelope.maximumXExclusive(),
                envelope.maximumYExclusive(), envelope.maximumZExclusive())) {
            return PlaneProof.reject(
                    GatewayRouteAttachmentFailure.CITIES_OWNERSHIP_VIOLATION,
                    endpoint.gatewayId());
        }
        // The lateral step is the outward direction rotated as (-stepZ, stepX). Outward +X (1,0)
        // gives (0,1), so cells run toward +Z. Outward +Z (0,1) gives (-1,0).
        int stepA = -endpoint.outwardDirection().stepZ();
        int stepB = endpoint.outwardDirection().stepX();
        RoadPosition previous = null;
        for (int index = 0; index < cells.size(); index++) {
            GatewaySurfaceCell cell = cells.get(index);
            receipt.crossSectionCellsExamined++;
            RoadPosition position = cell.surfaceBlock();
            GatewaySurfaceUse expectedUse = expectedUse(endpoint, index);
            // The cell top may sit at the full block above the surface or half a block lower.
            long neutral = Math.addExact(Math.multiplyExact(position.y(), 2L), 2L);
            if (cell.lateralIndex() != index
                    || cell.use() != expectedUse
                    || !publication.dimension().equals(position.dimension())
                    || (cell.topHalfY() != neutral && cell.topHalfY() != neutral - 1L)
                    || !inside(envelope, position)) {
                return PlaneProof.reject(GatewayRouteAttachmentFailure.EXTERNAL_PLANE_MISMATCH,
                        endpoint.gatewayId() + ":" + index);
            }
            // Long arithmetic keeps the difference of extreme int coordinates from wrapping.
            // Successive cells must advance by exactly one lateral step.
            if (previous != null && ((long) position.x() - previous.x() != stepA
                    || (long) position.z() - previous.z() != stepB)) {
                return PlaneProof.reject(GatewayRouteAttachmentFailure.EXTERNAL_PLANE_MISMATCH,
                        endpoint.gatewayId() + ":lateral-order");
            }
            // Each cell is also checked on its own, in addition to the envelope-wide check above.
            if (publication.ownershipGuard().externalWriteForbidden(
                    position.dimension(), position.x(), position.y(), position.z())) {
                return PlaneProof.reject(
                        GatewayRouteAttachmentFailure.CITIES_OWNERSHIP_VIOLATION,
                        endpoint.gatewayId() + ":" + index);
            }
            previous = position;
        }
        int reference;
        try {
            // Index of the middle vehicle cell. Example: left 2 and road 5 gives 2 + 2 = 4, the
            // centre of vehicle cells 2 to 6. An even road width takes the cell just past the
            // middle.
            reference = Math.addExact(endpoint.leftFootpathWidthBlocks(),
                    Math.floorDiv(endpoint.roadWidthBlocks(), 2));
        } catch (ArithmeticException cause) {
            return PlaneProof.reject(GatewayRouteAttachmentFailure.COORDINATE_OVERFLOW,
                    endpoint.gatewayId());
        }
        // That cell must exist, carry vehicle use and sit exactly on the gateway node's position.
        if (reference < 0 || reference >= cells.size()
                || cells.get(reference).use() != GatewaySurfaceUse.VEHICLE
                || !cells.get(reference).surfaceBlock().equals(endpoint.node().position())) {
            return PlaneProof.reject(GatewayRouteAttachmentFailure.EXTERNAL_PLANE_MISMATCH,
                    endpoint.gatewayId() + ":reference-cell");
        }
        return PlaneProof.accept();
    }

    /**
     * Works out which end of the route the gateway occupies, then checks that the neighbouring
     * station lies one outward step away and that every segment at the endpoint station is
     * surface-owned.
     */
    private static EndpointProof endpointProof(
            CityGatewayEndpoint endpoint, EngineeredRoute route,
            List<VerifiedRouteAlignment.AlignedStation> stations) {
        RoadPosition gateway = endpoint.node().position();
        RoadPosition first = stations.getFirst().position();
        RoadPosition last = stations.getLast().position();
        boolean startMatches = first.equals(gateway);
        boolean endMatches = last.equals(gateway);
        // Rejects when neither end matches, and also when both ends equal the gateway (a route
        // that starts and ends there), since the side would be ambiguous.
        if (startMatches == endMatches) {
            return EndpointProof.reject(
                    GatewayRouteAttachmentFailure.NOT_ROUTE_ENDPOINT, endpoint.gatewayId());
        }
        int endpointIndex = startMatches ? 0 : stations.size() - 1;
        int interiorIndex = startMatches ? 1 : stations.size() - 2;
        VerifiedRouteAlignment.AlignedStation endpointStation = stations.get(endpointIndex);
        RoadPosition interior = stations.get(interiorIndex).position();
        // The interior neighbour must be exactly one outward step away at the same height. Long
        // casts keep the difference from wrapping.
        if ((long) interior.x() - gateway.x() != endpoint.outwardDirection().stepX()
                || (long) interior.z() - gateway.z() != endpoint.outwardDirection().stepZ()
                || interior.y() != gateway.y()) {
            return EndpointProof.reject(
                    GatewayRouteAttachmentFailure.OUTWARD_DIRECTION_MISMATCH, endpoint.gatewayId());
        }
        // A single segment that is bridged, inside a tunnel or of the wrong surface type fails the
        // whole endpoint.
        for (int segmentOrdinal : endpointStation.segmentOrdinals()) {
            if (!surfaceOwnedAtEndpoint(route, segmentOrdinal)) {
                return EndpointProof.reject(
                        GatewayRouteAttachmentFailure.STRUCTURE_OWNERSHIP_CONFLICT,
                        endpoint.gatewayId());
            }
        }
        return EndpointProof.accept(
                startMatches ? GatewayRouteAttachment.EndpointSide.START
                        : GatewayRouteAttachment.EndpointSide.END,
                endpointIndex);
    }

    /**
     * False for an ordinal out of range, inside any bridge span, or past the first segment of a
     * tunnel run. Otherwise the segment type decides.
     */
    private static boolean surfaceOwnedAtEndpoint(EngineeredRoute route, int ordinal) {
        if (ordinal < 0 || ordinal >= route.segments().size()) {
            return false;
        }
        boolean tunnelPortalExemption = false;
        // A route without a selected candidate throws from orElseThrow instead of producing a
        // rejection result.
        for (EngineeringCrossingRun run : route.decision().selectedCandidate()
                .orElseThrow().crossingRuns()) {
            // Bridge spans are inclusive at both ends, so even the first bridged segment cannot
            // host a gateway.
            if (run instanceof BridgeRunEvidence bridge
                    && ordinal >= bridge.firstSegmentOrdinal()
                    && ordinal <= bridge.lastSegmentOrdinal()) {
                return false;
            }
            if (run instanceof TunnelRunEvidence tunnel) {
                // The tunnel interior excludes its first ordinal. That first ordinal only marks a
                // portal exemption, which the TUNNEL_PORTAL case below relies on.
                if (ordinal > tunnel.firstSegmentOrdinal()
                        && ordinal <= tunnel.lastSegmentOrdinal()) {
                    return false;
                }
                tunnelPortalExemption |= ordinal == tunnel.firstSegmentOrdinal();
            }
        }
        // The switch covers every segment type listed. Surface roads and trails must match whether
        // the effective class is TRAIL.
        return switch (route.segments().get(ordinal).type()) {
            case SURFACE_ROAD -> route.effectiveRoadClass() != RoadClass.TRAIL;
            case SURFACE_TRAIL -> route.effectiveRoadClass() == RoadClass.TRAIL;
            case CUT_OR_FILL -> true;
            case TUNNEL_PORTAL -> tunnelPortalExemption;
            case WATER_BRIDGE, RAVINE_BRIDGE, TUNNEL, NONE -> false;
        };
    }

    /**
     * The lateral layout runs left footpath, then vehicle, then right footpath. Example: left 2
     * and road 5 gives indices 0-1 left, 2-6 vehicle and 7 onward right.
     */
    private static GatewaySurfaceUse expectedUse(
            CityGatewayEndpoint endpoint, int index) {
        if (index < endpoint.leftFootpathWidthBlocks()) {
            return GatewaySurfaceUse.LEFT_FOOTPATH;
        }
        if (index < endpoint.leftFootpathWidthBlocks() + endpoint.roadWidthBlocks()) {
            return GatewaySurfaceUse.VEHICLE;
        }
        return GatewaySurfaceUse.RIGHT_FOOTPATH;
    }

    /**
     * Bounds are half-open, with minimum inclusive and maximum exclusive on each axis.
     */
    private static boolean inside(
            GatewayEnvelope envelope, RoadPosition position) {
        return position.x() >= envelope.minimumX()
                && position.x() < envelope.maximumXExclusive()
                && position.y() >= envelope.minimumY()
                && position.y() < envelope.maximumYExclusive()
                && position.z() >= envelope.minimumZ()
                && position.z() < envelope.maximumZExclusive();
    }

    /**
     * Failure results carry no attachments and a snapshot of the counters at the point of failure.
     */
    private static GatewayRouteAttachmentResult reject(
            GatewayRouteAttachmentFailure failure, String detail,
            MutableReceipt receipt) {
        return new GatewayRouteAttachmentResult(
                Optional.empty(), failure, detail, receipt.freeze());
    }

    /**
     * Outcome of verifyPlane. A NONE failure means the plane passed.
     */
    private record PlaneProof(
            GatewayRouteAttachmentFailure failure, String detail) {
        private static PlaneProof accept() {
            return new PlaneProof(GatewayRouteAttachmentFailure.NONE, "");
        }

        private static PlaneProof reject(
                GatewayRouteAttachmentFailure failure, String detail) {
            return new PlaneProof(failure, detail);
        }
    }

    /**
     * Outcome of endpointProof. Rejections carry a null side and a station ordinal of -1, which
     * are read only after the failure is NONE.
     */
    private record EndpointProof(
            GatewayRouteAttachmentFailure failure,
            String detail,
            GatewayRouteAttachment.EndpointSide side,
            int endpointStationOrdinal) {
        private static EndpointProof accept(
                GatewayRouteAttachment.EndpointSide side, int stationOrdinal) {
            return new EndpointProof(
                    GatewayRouteAttachmentFailure.NONE, "", side, stationOrdinal);
        }

        private static EndpointProof reject(
                GatewayRouteAttachmentFailure failure, String detail) {
            return new EndpointProof(failure, detail, null, -1);
        }
    }

    /**
     * Counters shared across the checks of one verification call, frozen into an immutable receipt
     * on both success and failure.
     */
    private static final class MutableReceipt {
        private final int gatewaysSubmitted;
        private int gatewaysExamined;
        private int crossSectionCellsExamined;
        private int graphEdgesExamined;
        private int attachmentsIssued;
        private String detail = "";

        /**
         * Clamps the submitted count so it is never negative.
         */
        private MutableReceipt(int submitted) {
            this.gatewaysSubmitted = Math.max(0, submitted);
        }

        /**
         * Records the detail and hands back the failure, so callers can return it directly and
         * then read detail from the receipt.
         */
        private GatewayRouteAttachmentFailure fail(
                GatewayRouteAttachmentFailure failure, String nextDetail) {
            this.detail = Objects.requireNonNull(nextDetail, "nextDetail");
            return Objects.requireNonNull(failure, "failure");
        }

        /**
         * Copies the current counters into a new receipt. The detail string is not part of the
         * snapshot.
         */
        private GatewayRouteAttachmentReceipt freeze() {
            return new GatewayRouteAttachmentReceipt(
                    gatewaysSubmitted, gatewaysExamined, crossSectionCellsExamined,
                    graphEdgesExamined, attachmentsIssued);
        }
    }
}
