/*
 * Describes a closed construction-section end at a main-road endpoint. It is a barrier row with
 * signs, lights, pylons and cement bags behind it, each prop on two foundation blocks.
 * checkedEndpoint validates the route and height stations, expectedParts lays out 63 parts through
 * offset, and expectedManifest plans them. The reverse path first parses the group id carried in
 * stored part ids with fromParts. stopFromParts then recovers the endpoint from part 0 and
 * requires the parts to match a fresh layout exactly.
 */
package com.ixnovik.roadnetwork.structure;

import com.ixnovik.roadnetwork.materialization.MaterialRole;
import com.ixnovik.roadnetwork.materialization.MaterialSlot;
import com.ixnovik.roadnetwork.materialization.MaterialVariant;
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
import java.util.Objects;
import java.util.Optional;
import java.util.function.IntFunction;

public record ConstructionSectionEndDescriptor(
        String routeId, EndpointSide endpointSide, int outwardStepX, int outwardStepZ, String sectionRootSha256) {
    public static final int MAX_ENDS = 32;
    public static final int FLAT_APPROACH_BLOCKS = 6;
    public static final int BARRIER_OFFSET_BLOCKS = 1;
    public static final int MAX_OUTWARD_BLOCKS = 3;
    public static final int HALF_ROAD_WIDTH = 6;

    public ConstructionSectionEndDescriptor {
        routeId = StructurePart.requireIdentifier(routeId, "routeId");
        Objects.requireNonNull(endpointSide, "endpointSide");
        // The outward step must be a unit move on one horizontal axis, and the section root must
        // be a SHA-256 string.
        if (Math.abs((long) outwardStepX) + Math.abs((long) outwardStepZ) != 1
                || !CanonicalSha256.isSha256(sectionRootSha256))
            throw new IllegalArgumentException("INVALID_CONSTRUCTION_END");
    }

    public static List<ConstructionSectionEndDescriptor> boundedCopy(Collection<ConstructionSectionEndDescriptor> ends) {
        Objects.requireNonNull(ends, "constructionEnds");
        var capacity = ends.size();
        // Up to 32 ends are allowed. Null entries, duplicate routeId:side endpoints and
        // collections whose iteration count differs from size() are all rejected.
        if (capacity < 0 || capacity > MAX_ENDS) throw new IllegalArgumentException("CONSTRUCTION_END_LIMIT");
        var copy = new ArrayList<ConstructionSectionEndDescriptor>(capacity);
        var endpoints = new HashSet<String>();
        for (var end : ends) {
            if (end == null || copy.size() >= capacity || !endpoints.add(end.routeId + ":" + end.endpointSide))
                throw new IllegalArgumentException("DUPLICATE_OR_UNSTABLE_CONSTRUCTION_END");
            copy.add(end);
        }
        if (copy.size() != capacity || ends.size() != capacity)
            throw new IllegalArgumentException("UNSTABLE_CONSTRUCTION_ENDS");
        return List.copyOf(copy);
    }

    public int segmentOrdinal(EngineeredRoute route) {
        return endpointSide == EndpointSide.START ? 0 : route.segments().size() - 1;
    }

    public RoadPosition checkedEndpoint(
            EngineeredRoute route, VerifiedRouteSurfaceHeightProfile heights, VehicleGeometryPolicy policy) {
        Objects.requireNonNull(heights, "heights");
        // Adapts the profile to a lookup by route block index, bound to this descriptor's route
        // id.
        return checkedEndpoint(route, index -> heights.station(routeId, index), policy);
    }

    /**
     * Any checked index for which the lookup returns empty throws NoSuchElementException.
     */
    public RoadPosition checkedEndpoint(
            EngineeredRoute route, IntFunction<Optional<VerifiedRouteSurfaceHeightProfile.HeightStation>> heightStation,
            VehicleGeometryPolicy policy) {
        if (!VehicleGeometryPolicy.conservativeRoadV1().equals(policy))
            throw new IllegalArgumentException("UNSUPPORTED_CONSTRUCTION_VEHICLE_POLICY");
        // Unlike a ruin end, the terminal segment may also be cut-or-fill.
        if (!route.edgeId().equals(routeId) || route.effectiveRoadClass() != RoadClass.MAIN
                || route.actualLengthBlocks() < FLAT_APPROACH_BLOCKS
                || !ordinaryTerminal(route.segments().get(segmentOrdinal(route)).type()))
            throw new IllegalArgumentException("CONSTRUCTION_END_REQUIRES_MAIN_SURFACE");
        var length = Math.toIntExact(route.actualLengthBlocks());
        var routeIndex = endpointSide == EndpointSide.START ? 0 : length;
        var heightStationAt = heightStation.apply(routeIndex).orElseThrow();
        var endpoint = heightStationAt.surfaceBlock();
        var expectedEndpoint = endpointSide == EndpointSide.START
                ? route.segments().getFirst().start() : route.segments().getLast().end();
        if (!endpoint.equals(expectedEndpoint))
            throw new IllegalArgumentException("CONSTRUCTION_ENDPOINT_HEIGHT_CHANGED");
        // Seven stations, the endpoint and six blocks inward, must lie straight back along the
        // outward axis. They must all be at the endpoint's height and on full blocks.
        for (var approach = 0; approach <= FLAT_APPROACH_BLOCKS; approach++) {
            var index = endpointSide == EndpointSide.START ? approach : length - approach;
            var station = heightStation.apply(index).orElseThrow();
            var expected = offset(endpoint, -approach, 0, 0);
            if (!station.alignmentPosition().equals(expected)
                    || !station.surfaceBlock().equals(expected)
                    || station.surfaceBody() != VerifiedRouteSurfaceHeightProfile.SurfaceBody.FULL_BLOCK)
                throw new IllegalArgumentException("CONSTRUCTION_ENDPOINT_NOT_FLAT_STRAIGHT");
        }
        long covered = 0;
        var ordinal = 0;
        // Walks segments inward from the endpoint until six blocks are covered, each one
        // cut-or-fill or surface road. If the segments run out first, get throws
        // IndexOutOfBoundsException.
        while (covered < FLAT_APPROACH_BLOCKS) {
            var segment = route.segments().get(endpointSide == EndpointSide.START
                    ? ordinal : route.segments().size() - 1 - ordinal);
            if (!ordinaryTerminal(segment.type()))
                throw new IllegalArgumentException("CONSTRUCTION_ENDPOINT_NOT_ORDINARY");
            covered = Math.addExact(covered, segment.lengthBlocks());
            ordinal++;
        }
        return endpoint;
    }

    private static boolean ordinaryTerminal(SegmentType type) {
        return type == SegmentType.SURFACE_ROAD || type == SegmentType.CUT_OR_FILL;
    }

    public MaterialVariant facing() {
        // Maps z +1 to north, z -1 to south, x +1 to west and anything else to east. fromParts
        // inverts exactly this table.
        return outwardStepZ == 1 ? MaterialVariant.FACING_NORTH : outwardStepZ == -1
                ? MaterialVariant.FACING_SOUTH : outwardStepX == 1 ? MaterialVariant.FACING_WEST
                : MaterialVariant.FACING_EAST;
    }
    public String sourceGroupId() {
        // Yields, for example, section/<root>/start/facing_north. The ROOT locale keeps the
        // lowercase text independent of the default locale.
        return "section/" + sectionRootSha256 + "/"
                + endpointSide.name().toLowerCase(java.util.Locale.ROOT) + "/"
                + facing().name().toLowerCase(java.util.Locale.ROOT);
    }
    // Moves along the outward direction, the axis perpendicular to it, and vertically.
    public RoadPosition offset(RoadPosition endpoint, int outward, int lateral, int y) {
        return new RoadPosition(endpoint.dimension(),
                Math.addExact(endpoint.x(), Math.addExact(
                        Math.multiplyExact(outwardStepX, outward), Math.multiplyExact(-outwardStepZ, lateral))),
                Math.addExact(endpoint.y(), y), Math.addExact(endpoint.z(), Math.addExact(
                        Math.multiplyExact(outwardStepZ, outward), Math.multiplyExact(outwardStepX, lateral))));
    }
    /**
     * True exactly at the cells expectedParts fills: outward 1 across laterals -6..6, and outward
     * 2 or 3 at laterals ±4 and ±6.
     */
    public static boolean hasPropAt(int outward, int lateral) {
        var absolute = Math.abs(lateral);
        return (outward == BARRIER_OFFSET_BLOCKS && absolute <= HALF_ROAD_WIDTH)
                || ((outward == 2 || outward == 3) && (absolute == 4 || absolute == HALF_ROAD_WIDTH));
    }
    public List<StructurePart> expectedParts(RoadPosition endpoint) {
        var parts = new ArrayList<StructurePart>();
        // 13 barriers plus 8 other props make 21 props, each three blocks tall, giving the 63
        // parts fromParts requires. Append order matters because part ids come from the list size.
        // Part 0 is therefore the lowest foundation under the barrier at lateral -6.
        for (var lateral = -HALF_ROAD_WIDTH; lateral <= HALF_ROAD_WIDTH; lateral++)
            appendProp(parts, endpoint, BARRIER_OFFSET_BLOCKS, lateral, StructurePartRole.CONSTRUCTION_BARRIER);
        appendProp(parts, endpoint, 2, -HALF_ROAD_WIDTH, StructurePartRole.CONSTRUCTION_SIGN);
        appendProp(parts, endpoint, 2, HALF_ROAD_WIDTH, StructurePartRole.CONSTRUCTION_SIGN);
        appendProp(parts, endpoint, 3, -HALF_ROAD_WIDTH, StructurePartRole.CONSTRUCTION_LIGHT);
        appendProp(parts, endpoint, 3, HALF_ROAD_WIDTH, StructurePartRole.CONSTRUCTION_LIGHT);
        appendProp(parts, endpoint, 2, -4, StructurePartRole.CONSTRUCTION_PYLON);
        appendProp(parts, endpoint, 2, 4, StructurePartRole.CONSTRUCTION_PYLON);
        appendProp(parts, endpoint, 3, -4, StructurePartRole.CONSTRUCTION_CEMENT_BAGS);
        appendProp(parts, endpoint, 3, 4, StructurePartRole.CONSTRUCTION_CEMENT_BAGS);
        return List.copyOf(parts);
    }
    private void appendProp(ArrayList<StructurePart> parts, RoadPosition endpoint,
            int outward, int lateral, StructurePartRole role) {
        var groupId = sourceGroupId();
        for (var vertical = -1; vertical <= 1; vertical++) {
            // The list index forms the part id, which also serves as the group id. Each part is
            // its own group, prefixed by sourceGroupId.
            var partId = groupId + "/" + parts.size();
            // Vertical -1 and 0 are foundation blocks; only the block one above road level takes
            // the prop role.
            parts.add(new StructurePart(partId, partId, vertical < 1
                    ? StructurePartRole.CONSTRUCTION_FOUNDATION : role, outward,
                    offset(endpoint, outward, lateral, vertical), true));
        }
    }
    public StructureManifest expectedManifest(EngineeredRoute route, long revision,
            VerifiedRouteSurfaceHeightProfile heights, VehicleGeometryPolicy policy) {
        var endpoint = checkedEndpoint(route, heights, policy);
        var result = new StructureManifestPlanner().plan(PreparedStructurePlan.fromParts(
                routeId, revision, StructureKind.CONSTRUCTION_SECTION_END, expectedParts(endpoint)));
        if (result instanceof StructurePlanResult.Accepted accepted) return accepted.manifest();
        throw new IllegalArgumentException("CONSTRUCTION_MANIFEST_REJECTED:" + result);
    }
    public MaterialSlot materialSlot(StructurePartRole role) {
        // Foundations use the bridge-abutment full block. Each prop role uses the facing derived
        // from the outward step, and any other role is refused.
        if (role == StructurePartRole.CONSTRUCTION_FOUNDATION) return MaterialSlot.fullBlock(MaterialRole.BRIDGE_ABUTMENT);
        var material = switch (role) {
            case CONSTRUCTION_BARRIER -> MaterialRole.CONSTRUCTION_BARRIER;
            case CONSTRUCTION_SIGN -> MaterialRole.CONSTRUCTION_SIGN;
            case CONSTRUCTION_LIGHT -> MaterialRole.CONSTRUCTION_LIGHT;
            case CONSTRUCTION_PYLON -> MaterialRole.CONSTRUCTION_PYLON;
            case CONSTRUCTION_CEMENT_BAGS -> MaterialRole.CONSTRUCTION_CEMENT_BAGS;
            default -> throw new IllegalArgumentException("NOT_A_CONSTRUCTION_PART");
        };
        return new MaterialSlot(material, facing());
    }
    public static ConstructionSectionEndDescriptor fromParts(String routeId, List<StructurePart> parts) {
        // Only the first part's group is parsed here. The geometry of every part is checked by
        // stopFromParts on the returned descriptor.
        if (parts.isEmpty() || parts.size() != 63) throw new IllegalArgumentException("INCOMPLETE_CONSTRUCTION_PARTS");
        var first = parts.getFirst().groupId();
        var cut = first.lastIndexOf('/');
        if (cut < 0) throw new IllegalArgumentException("INVALID_CONSTRUCTION_PART_GROUP");
        // Drops the trailing index, so section/<root>/end/facing_south/12 becomes
        // section/<root>/end/facing_south.
        var groupId = first.substring(0, cut);
        var fields = groupId.split("/", -1);
        if (fields.length != 4 || !fields[0].equals("section"))
            throw new IllegalArgumentException("INVALID_CONSTRUCTION_PART_GROUP");
        // valueOf throws IllegalArgumentException on an unknown name. Any variant outside the four
        // facings gives a zero step, which the constructor rejects.
        var facing = MaterialVariant.valueOf(fields[3].toUpperCase(java.util.Locale.ROOT));
        var outwardX = facing == MaterialVariant.FACING_WEST ? 1
                : facing == MaterialVariant.FACING_EAST ? -1 : 0;
        var outwardZ = facing == MaterialVariant.FACING_NORTH ? 1
                : facing == MaterialVariant.FACING_SOUTH ? -1 : 0;
        var descriptor = new ConstructionSectionEndDescriptor(routeId,
                EndpointSide.valueOf(fields[2].toUpperCase(java.util.Locale.ROOT)),
                outwardX, outwardZ, fields[1]);
        // Rebuilding the id rejects non-canonical text, such as an upper-case side that valueOf
        // accepted after toUpperCase.
        if (!groupId.equals(descriptor.sourceGroupId()))
            throw new IllegalArgumentException("NONCANONICAL_CONSTRUCTION_GROUP");
        return descriptor;
    }
    public RoadPosition stopFromParts(List<StructurePart> parts) {
        var base = parts.stream().filter(part -> part.partId().equals(sourceGroupId() + "/0"))
                .findFirst().orElseThrow().position();
        // Part 0 sits at offset(endpoint, 1, -6, -1), and this call undoes that. With outward
        // (0,1) and endpoint (0,64,0), part 0 is at (6,63,1), and this returns (0,64,0).
        var stop = offset(base, -1, HALF_ROAD_WIDTH, 1);
        var supplied = parts.stream().sorted(StructurePart.CANONICAL_ORDER).toList();
        // Both lists are sorted canonically, so input order is irrelevant. Any missing, extra or
        // moved part fails the comparison.
        var expected = expectedParts(stop).stream().sorted(StructurePart.CANONICAL_ORDER).toList();
        if (!supplied.equals(expected)) throw new IllegalArgumentException("CONSTRUCTION_PART_GEOMETRY_MISMATCH");
        return stop;
    }

    public enum EndpointSide { START, END }
}
