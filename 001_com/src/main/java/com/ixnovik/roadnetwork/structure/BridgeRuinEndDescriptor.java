/*
 * Describes one broken-off end of a main road, where a short bridge-ruin fragment juts outward
 * past a barrier. The constructor and boundedCopy check single descriptors and small lists of
 * them. checkedEndpoint tests the route and a verified height profile for a straight, level,
 * full-block approach. expectedManifest then lays out foundation and top parts from that endpoint
 * through offset and runs them through the manifest planner.
 */
package com.ixnovik.roadnetwork.structure;

import com.ixnovik.roadnetwork.materialization.VerifiedRouteSurfaceHeightProfile;
import com.ixnovik.roadnetwork.materialization.vehicle.VehicleGeometryPolicy;
import com.ixnovik.roadnetwork.model.RoadClass;
import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.model.SegmentType;
import com.ixnovik.roadnetwork.planning.EngineeredRoute;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public record BridgeRuinEndDescriptor(
        String routeId, EndpointSide endpointSide, int outwardStepX, int outwardStepZ,
        int fragmentLengthBlocks, String interruptionId) {
    public static final int MAX_ENDS = 2;
    public static final int MAX_FRAGMENT_LENGTH_BLOCKS = 4;
    public static final int BARRIER_OFFSET_BLOCKS = 2;
    public static final int FLAT_APPROACH_BLOCKS = 6;
    public static final int HALF_WIDTH_BLOCKS = 7;
    public BridgeRuinEndDescriptor {
        routeId = StructurePart.requireIdentifier(routeId, "routeId");
        Objects.requireNonNull(endpointSide, "endpointSide");
        // The outward step must be a unit move on exactly one horizontal axis, such as (1,0) or
        // (0,-1). The long casts keep Math.abs of Integer.MIN_VALUE from wrapping. Fragments are 1
        // to 4 blocks long.
        if (Math.abs((long) outwardStepX) + Math.abs((long) outwardStepZ) != 1
                || fragmentLengthBlocks < 1 || fragmentLengthBlocks > MAX_FRAGMENT_LENGTH_BLOCKS
                || !CanonicalSha256.isSha256(interruptionId)) {
            throw new IllegalArgumentException("INVALID_BRIDGE_RUIN_END");
        }
    }
    public static List<BridgeRuinEndDescriptor> boundedCopy(Collection<BridgeRuinEndDescriptor> ends) {
        Objects.requireNonNull(ends, "ruinEnds");
        var capacity = ends.size();
        // At most two ends are allowed. The loop fails if iteration yields more elements than
        // size() reported, and the check after it fails if it yields fewer.
        if (capacity < 0 || capacity > MAX_ENDS) throw new IllegalArgumentException("BRIDGE_RUIN_END_LIMIT");
        var copy = new ArrayList<BridgeRuinEndDescriptor>(capacity);
        var endpoints = new HashSet<String>();
        for (var end : ends) {
            // Each route side may carry one ruin, so the routeId:side key rejects a second
            // descriptor for the same endpoint.
            if (end == null || copy.size() >= capacity
                    || !endpoints.add(end.routeId() + ":" + end.endpointSide()))
                throw new IllegalArgumentException("DUPLICATE_OR_UNSTABLE_RUIN_END");
            copy.add(end);
        }
        if (copy.size() != capacity || ends.size() != capacity)
            throw new IllegalArgumentException("UNSTABLE_RUIN_ENDS");
        return List.copyOf(copy);
    }
    public int segmentOrdinal(EngineeredRoute route) {
        return endpointSide == EndpointSide.START ? 0 : route.segments().size() - 1;
    }
    public RoadPosition checkedEndpoint(EngineeredRoute route, VerifiedRouteSurfaceHeightProfile heights,
            VehicleGeometryPolicy policy) {
        requireVehiclePolicy(policy);
        Objects.requireNonNull(heights, "heights");
        // Only a MAIN route with this id, at least six blocks long, whose terminal segment is
        // plain surface road, qualifies.
        if (!route.edgeId().equals(routeId) || route.effectiveRoadClass() != RoadClass.MAIN
                || route.actualLengthBlocks() < FLAT_APPROACH_BLOCKS
                || route.segments().get(segmentOrdinal(route)).type() != SegmentType.SURFACE_ROAD)
            throw new IllegalArgumentException("RUIN_REQUIRES_MAIN_SURFACE_ENDPOINT");
        var length = Math.toIntExact(route.actualLengthBlocks());
        // Stations are indexed by block along the route, so the END endpoint is index
        // actualLengthBlocks, not length - 1. A missing station throws NoSuchElementException.
        var routeIndex = endpointSide == EndpointSide.START ? 0 : length;
        var heightStation = heights.station(routeId, routeIndex).orElseThrow();
        var endpoint = heightStation.surfaceBlock();
        var expectedEndpoint = endpointSide == EndpointSide.START
                ? route.segments().getFirst().start() : route.segments().getLast().end();
        if (!endpoint.equals(expectedEndpoint)) throw new IllegalArgumentException("RUIN_ENDPOINT_HEIGHT_CHANGED");
        // Checks seven stations: the endpoint and six blocks inward. With outward (1,0) and
        // endpoint (10,64,5), approach 3 must be exactly (7,64,5) in both alignment and surface,
        // on a full block.
        for (var approach = 0; approach <= FLAT_APPROACH_BLOCKS; approach++) {
            var index = endpointSide == EndpointSide.START ? approach : length - approach;
            var station = heights.station(routeId, index).orElseThrow();
            var expected = offset(endpoint, -approach, 0, 0);
            if (!station.alignmentPosition().equals(expected)
                    || !station.surfaceBlock().equals(expected)
                    || station.surfaceBody() != VerifiedRouteSurfaceHeightProfile.SurfaceBody.FULL_BLOCK)
                throw new IllegalArgumentException("RUIN_ENDPOINT_NOT_FLAT_STRAIGHT");
        }
        long covered = 0;
        // The segments nearest the endpoint must also be surface road until they cover six blocks,
        // or until the segments run out.
        for (var ordinal = 0; covered < FLAT_APPROACH_BLOCKS && ordinal < route.segments().size(); ordinal++) {
            var segment = route.segments().get(endpointSide == EndpointSide.START
                    ? ordinal : route.segments().size() - 1 - ordinal);
            if (segment.type() != SegmentType.SURFACE_ROAD)
                throw new IllegalArgumentException("RUIN_ENDPOINT_NOT_ORDINARY");
            covered = Math.addExact(covered, segment.lengthBlocks());
        }
        return endpoint;
    }
    public static void requireVehiclePolicy(VehicleGeometryPolicy policy) {
        if (!VehicleGeometryPolicy.conservativeRoadV1().equals(policy))
            throw new IllegalArgumentException("UNSUPPORTED_RUIN_VEHICLE_ENVELOPE");
    }
    // Moves along the outward direction, the axis perpendicular to it, and vertically.
    public RoadPosition offset(RoadPosition endpoint, int outward, int lateral, int y) {
        // Lateral runs along (-outwardStepZ, outwardStepX), the outward step turned a quarter
        // turn. For outward (0,1), lateral 2 moves x by -2. Overflow throws ArithmeticException.
        return new RoadPosition(endpoint.dimension(),
                Math.addExact(endpoint.x(), Math.addExact(
                        Math.multiplyExact(outwardStepX, outward), Math.multiplyExact(-outwardStepZ, lateral))),
                Math.addExact(endpoint.y(), y), Math.addExact(endpoint.z(), Math.addExact(
                        Math.multiplyExact(outwardStepZ, outward), Math.multiplyExact(outwardStepX, lateral))));
    }
    public StructureManifest expectedManifest(
            EngineeredRoute route, long revision, VerifiedRouteSurfaceHeightProfile heights,
            VehicleGeometryPolicy policy) {
        var endpoint = checkedEndpoint(route, heights, policy);
        var groupId = "ruin/" + interruptionId + "/" + endpointSide.name().toLowerCase(Locale.ROOT);
        var parts = new ArrayList<StructurePart>();
        // The bound is inclusive, so there are fragmentLengthBlocks + 1 columns starting two
        // blocks out. With length 4 the columns sit at outward 2 to 6, giving ten parts. Column
        // 0's top is the barrier and the later tops are fragments, each above a foundation block.
        for (var segment = 0; segment <= fragmentLengthBlocks; segment++) {
            var top = offset(endpoint, BARRIER_OFFSET_BLOCKS + segment, 0, 0);
            parts.add(new StructurePart(groupId + "/foundation/" + segment, groupId,
                    StructurePartRole.BRIDGE_RUIN_FOUNDATION, segment, new RoadPosition(
                    top.dimension(), top.x(), top.y() - 1, top.z()), true));
            parts.add(new StructurePart(groupId + "/top/" + segment, groupId,
                    segment == 0 ? StructurePartRole.BRIDGE_RUIN_BARRIER
                            : StructurePartRole.BRIDGE_RUIN_FRAGMENT,
                    segment, top, true));
        }
        var result = new StructureManifestPlanner().plan(PreparedStructurePlan.fromParts(
                routeId, revision, StructureKind.BRIDGE_RUIN_END, parts));
        if (result instanceof StructurePlanResult.Accepted accepted) return accepted.manifest();
        throw new IllegalArgumentException("INVALID_DERIVED_RUIN_MANIFEST:" + result);
    }

    public enum EndpointSide { START, END }
}
