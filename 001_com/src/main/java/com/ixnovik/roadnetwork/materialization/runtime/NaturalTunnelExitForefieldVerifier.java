/*
 * Checks that every rising exit leaving a covered tunnel run matches the published portal
 * forefield and the compiled running-surface stations. The entry method first requires the
 * network, plan and surface to agree on every shared root digest. It then walks each route's
 * selected candidate and picks out tunnel runs followed by two ordinary segments that climb in the
 * portal's direction. Each such exit is traced station by station against cumulative segment
 * ordinals: the portal block, the forefield access rows, the outer handoff, and then either a
 * bridge start or a boxed entry row. Any mismatch, overflow or out-of-range index yields false
 * rather than a partial pass.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.cities.city.terrain.v4.DtcV4TerrainView;
import com.ixnovik.roadnetwork.materialization.CompiledRouteSurfacePlan;
import com.ixnovik.roadnetwork.materialization.VerifiedRouteSurfaceHeightProfile;
import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.model.RouteSegment;
import com.ixnovik.roadnetwork.model.SegmentType;
import com.ixnovik.roadnetwork.planning.BridgeRunEvidence;
import com.ixnovik.roadnetwork.planning.EngineeredRoadNetwork;
import com.ixnovik.roadnetwork.planning.EngineeredRoute;
import com.ixnovik.roadnetwork.planning.EngineeringCandidate;
import com.ixnovik.roadnetwork.planning.TunnelEvidence;
import com.ixnovik.roadnetwork.planning.TunnelRunEvidence;
import com.ixnovik.roadnetwork.structure.physical.PhysicalStructurePlan;
import com.ixnovik.roadnetwork.structure.physical.TunnelPortalForefield;

import java.util.List;

/**
 * Fail-closed verifier for rising two-segment exits after natural or boxed tunnel runs, checked against
 * the published portal forefields and running-surface heights.
 */
final class NaturalTunnelExitForefieldVerifier {

    /**
     * Static helper holder; the private constructor keeps it from being instantiated.
     */
    private NaturalTunnelExitForefieldVerifier() {
    }

    /**
     * Returns true only when every qualifying rising exit in the network verifies; the footprints
     * list is copied once and that copy is passed down to each check.
     */
    static boolean complete(
            EngineeredRoadNetwork network,
            PhysicalStructurePlan plan,
            CompiledRouteSurfacePlan surface,
            DtcV4TerrainView live,
            int globalMinX,
            int globalMaxX,
            List<CurrentChunkStructureTargetRegistry.KnownFootprint> footprints) {
        // The X range must be non-empty, so equal bounds fail just like a null input.
        if (network == null || plan == null || surface == null || live == null
                || footprints == null || globalMinX >= globalMaxX) {
            return false;
        }
        List<CurrentChunkStructureTargetRegistry.KnownFootprint> immutable;
        try {
            // List.copyOf rejects null elements with an exception, so a footprint list containing
            // null fails closed here.
            immutable = List.copyOf(footprints);
        } catch (RuntimeException exception) {
            return false;
        }
        // The plan and surface must come from the same graph, engineering result, surface, height
        // profile and geometry policy; a single differing root rejects the whole network before
        // any geometry is read.
        String graphDigest = network.graph().deterministicDigest();
        if (!graphDigest.equals(surface.graphRootSha256())
                || !graphDigest.equals(plan.graphRootSha256())
                || !network.engineeringRoot().equals(surface.engineeringRootSha256())
                || !network.engineeringRoot().equals(plan.engineeringRootSha256())
                || !surface.rootSha256().equals(plan.routeSurfaceRootSha256())
                || !surface.heightProfileRootSha256().equals(plan.routeHeightProfileRootSha256())
                || !surface.geometryPolicyRootSha256().equals(plan.geometryPolicyRootSha256())) {
            return false;
        }
        // Overflow from the exact arithmetic and index errors, such as a forefield with fewer rows
        // than access blocks or a bridge ordinal outside the segment list, are all turned into a
        // false result by the catch below.
        try {
            for (EngineeredRoute route : network.routes()) {
                // A route with no selected candidate cannot be checked, so it fails instead of
                // being skipped.
                EngineeringCandidate candidate = route.decision().selectedCandidate().orElse(null);
                if (candidate == null) {
                    return false;
                }
                // Null means the segment lengths do not add up to the route's recorded length.
                long[] ordinals = segmentOrdinals(route);
                if (ordinals == null) {
                    return false;
                }
                for (TunnelRunEvidence run : candidate.tunnelRuns()) {
                    // Only the two covered variants are accepted; any other tunnel variant on a
                    // route fails the whole check.
                    if (run.evidence().variant() != TunnelEvidence.Variant.NATURAL_COVERED
                            && run.evidence().variant() != TunnelEvidence.Variant.BOXED_CUT_COVER) {
                        return false;
                    }
                    int enter = run.lastSegmentOrdinal();
                    if (enter < 0 || enter >= route.segments().size()) {
                        return false;
                    }
                    // A run that ends at, or one segment before, the end of the route has no
                    // two-segment exit to check, so it passes.
                    if (enter + 1 >= route.segments().size()) {
                        continue;
                    }
                    RouteSegment s3 = route.segments().get(enter + 1);
                    if (enter + 2 >= route.segments().size()) {
                        continue;
                    }
                    RouteSegment s2 = route.segments().get(enter + 2);
                    // Runs whose following segments are not a rising ordinary exit, or are outside
                    // scope, are skipped rather than failed.
                    if (!risingTwoOrdinaryExit(route, run, s3, s2)
                            || !completeRisingExitScope(run.evidence().variant(), s3, s2)) {
                        continue;
                    }
                    if (!verifyRisingExit(route, candidate, run, s3, s2, ordinals, plan, surface,
                            live, globalMinX, globalMaxX, immutable)) {
                        return false;
                    }
                }
            }
        } catch (ArithmeticException | IndexOutOfBoundsException exception) {
            return false;
        }
        return true;
    }

    /**
     * Because && binds tighter than ||, a natural run is always in scope, and a boxed run only
     * when its two exit segments total at most 4097 blocks; the sum is never computed for natural
     * runs.
     */
    static boolean completeRisingExitScope(TunnelEvidence.Variant variant, RouteSegment s3,
            RouteSegment s2) {
        return variant == TunnelEvidence.Variant.NATURAL_COVERED
                || variant == TunnelEvidence.Variant.BOXED_CUT_COVER
                && Math.addExact(s3.lengthBlocks(), s2.lengthBlocks()) <= 4097L;
    }

    /**
     * Decides whether the two segments after the run form an exit this verifier handles; it only
     * selects cases and never fails the network by itself.
     */
    private static boolean risingTwoOrdinaryExit(
            EngineeredRoute route,
            TunnelRunEvidence run,
            RouteSegment s3,
            RouteSegment s2) {
        int enter = run.lastSegmentOrdinal();
        // The first exit segment must join the run's last segment, chain into the second, and
        // climb in Y; for example a start at y 64 and an end at y 66 qualifies, while a flat end
        // at y 64 does not.
        if (enter < 0 || enter >= route.segments().size() || !ordinary(s3) || !ordinary(s2)
                || !route.segments().get(enter).end().equals(s3.start()) || !s3.end().equals(s2.start())
                || s3.end().y() <= s3.start().y()
                || s3.lengthBlocks() < 1L
                || s3.lengthBlocks() > 4097L) {
            return false;
        }
        // When the rising segment is one block long, the following segment must be at least one
        // block and the pair must stay within 4097 blocks.
        if (s3.lengthBlocks() == 1L
                && (s2.lengthBlocks() < 1L
                || Math.addExact(s3.lengthBlocks(), s2.lengthBlocks()) > 4097L)) {
            return false;
        }
        RouteSegment forced = route.segments().get(enter);
        int dx = Integer.compare(forced.end().x(), forced.start().x());
        int dz = Integer.compare(forced.end().z(), forced.start().z());
        // The XOR holds only when exactly one axis changes, so the run's last segment must be
        // axis-aligned, and both exit segments must continue the same way.
        return dx == 0 ^ dz == 0 && sameDirection(s3, dx, dz) && sameDirection(s2, dx, dz);
    }

    /**
     * Checks one exit whose climbing part is up and flat part is level, starting at the run's
     * portal segment; all station lookups measure distance from up's start.
     */
    private static boolean verifyRisingExit(
            EngineeredRoute route,
            EngineeringCandidate candidate,
            TunnelRunEvidence run,
            RouteSegment up,
            RouteSegment level,
            long[] ordinals,
            PhysicalStructurePlan plan,
            CompiledRouteSurfacePlan surface,
            DtcV4TerrainView live,
            int globalMinX,
            int globalMaxX,
            List<CurrentChunkStructureTargetRegistry.KnownFootprint> footprints) {
        int first = run.firstSegmentOrdinal();
        int last = run.lastSegmentOrdinal();
        // The run must span at least two segments and end in a TUNNEL_PORTAL segment, with both
        // exit segments present after it.
        if (first < 0 || first + 1 > last || last + 2 >= route.segments().size()
                || route.segments().get(last).type() != SegmentType.TUNNEL_PORTAL
                || !ordinary(level)) {
            return false;
        }
        RouteSegment forced = route.segments().get(last);
        if (!forced.end().equals(up.start()) || !up.end().equals(level.start())
                || up.lengthBlocks() < 1L) {
            return false;
        }
        int dx = Integer.compare(up.end().x(), up.start().x());
        int dz = Integer.compare(up.end().z(), up.start().z());
        // The direction comes from up itself and must be a single-axis unit step shared by the
        // portal, up and level; each straight length must equal its recorded length.
        if ((dx == 0) == (dz == 0)
                || !sameDirection(forced, dx, dz)
                || !sameDirection(up, dx, dz)
                || !sameDirection(level, dx, dz)
                || !exactHorizontalLength(up)
                || !exactHorizontalLength(level)) {
            return false;
        }
        long spanLongLong;
        try {
            spanLongLong = Math.addExact(up.lengthBlocks(), level.lengthBlocks());
        } catch (ArithmeticException exception) {
            return false;
        }
        // The span must also equal the straight-line distance from up's start to level's end, so
        // the two segments form one unbroken straight of 2 to 4097 blocks.
        if (spanLongLong < 2L
                || spanLongLong > 4097L
                || horizontalDistance(up.start(), level.end()) != spanLongLong) {
            return false;
        }
        // ordinals[last + 1] is where the portal segment ends and up begins; with up of 3 and
        // level of 5 starting at 100, portalEnd is 108 and must equal ordinals[last + 3], the end
        // of level.
        long portalStart = ordinals[last + 1];
        long portalEnd;
        try {
            portalEnd = Math.addExact(portalStart, spanLongLong);
        } catch (ArithmeticException exception) {
            return false;
        }
        // The start must fit in an int because stationAt narrows ordinals to int for the lookup.
        if (portalEnd != ordinals[last + 3] || portalEnd > route.actualLengthBlocks()
                || portalStart > Integer.MAX_VALUE) {
            return false;
        }
        // Distance 0 is the portal block itself, which must be a full block sitting exactly at
        // up's start.
        VerifiedRouteSurfaceHeightProfile.HeightStation portal = stationAt(
                surface, route.edgeId(), portalStart, up.start(), dx, dz, 0);
        if (portal == null
                || portal.surfaceBody() != VerifiedRouteSurfaceHeightProfile.SurfaceBody.FULL_BLOCK
                || !portal.surfaceBlock().equals(up.start())) {
            return false;
        }
        // The station at the end of up must sit on up's end block, and the station at portalEnd on
        // level's end block.
        VerifiedRouteSurfaceHeightProfile.HeightStation raised = stationAt(
                surface, route.edgeId(), Math.addExact(portalStart, up.lengthBlocks()), up.start(), dx, dz,
                up.lengthBlocks());
        VerifiedRouteSurfaceHeightProfile.HeightStation level32 = stationAt(
                surface, route.edgeId(), portalEnd, up.start(), dx, dz, spanLongLong);
        if (raised == null || level32 == null
                || !raised.surfaceBlock().equals(up.end())
                || !level32.surfaceBlock().equals(level.end())) {
            return false;
        }
        // Distance from the end of the run's first segment to the end of its portal segment; it is
        // matched against the forefield's portal station, so it must be positive and fit in an
        // int.
        long portalDelta = Math.subtractExact(ordinals[last + 1], ordinals[first + 1]);
        if (portalDelta < 1L || portalDelta > Integer.MAX_VALUE) {
            return false;
        }
        TunnelPortalForefield forefield = matchingForefield(
                plan, surface, route.edgeId(), up.start(), dx, dz, (int) portalDelta);
        if (forefield == null) {
            return false;
        }
        // Access row n is checked against the station n blocks past the portal, using both its
        // centre block and its top half height.
        for (int access = 1; access <= forefield.accessBlocks(); access++) {
            VerifiedRouteSurfaceHeightProfile.HeightStation station = stationAt(
                    surface, route.edgeId(), Math.addExact(portalStart, access), up.start(), dx, dz, access);
            TunnelPortalForefield.Row row = forefield.rows().get(access - 1);
            if (station == null || !row.center().equals(station.surfaceBlock())
                    || row.topHalfY() != station.topHalfY()) {
                return false;
            }
        }
        // The outer handoff is the first block past the last access row, at offset accessBlocks +
        // 1.
        long portalAndFirstAccess = Math.addExact(forefield.accessBlocks(), 1L);
        VerifiedRouteSurfaceHeightProfile.HeightStation handoff = stationAt(
                surface, route.edgeId(), Math.addExact(portalStart, portalAndFirstAccess), up.start(), dx, dz,
                portalAndFirstAccess);
        if (handoff == null || !forefield.outerHandoff().equals(handoff.surfaceBlock())
                || forefield.outerTopHalfY() != handoff.topHalfY()) {
            return false;
        }
        // From the handoff through the end of level, each station must either begin a verified
        // bridge or pass the boxed entry row check using the live terrain, X bounds and
        // footprints.
        for (long offset = portalAndFirstAccess; offset <= spanLongLong; offset++) {
            long station = Math.addExact(portalStart, offset);
            VerifiedRouteSurfaceHeightProfile.HeightStation exit = stationAt(
                    surface, route.edgeId(), station, up.start(), dx, dz, offset);
            if (exit == null) {
                return false;
            }
            BridgeBoundary boundary = bridgeBoundary(candidate, route, ordinals, station, exit, dx, dz);
            if (boundary == BridgeBoundary.INCOMPLETE) {
                return false;
            }
            if (boundary == BridgeBoundary.NONE && !ProductionCurrentRoadPlanRevisionAssembler
                    .ordinaryBoxedEntryRowComplete(
                            route.edgeId(), exit, surface, live, dx, dz, globalMinX, globalMaxX, footprints)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the single forefield matching this route, plan revision, portal block, outward
     * direction and surface root; null means none or more than one matched.
     */
    private static TunnelPortalForefield matchingForefield(
            PhysicalStructurePlan plan,
            CompiledRouteSurfacePlan surface,
            String routeId,
            RoadPosition portal,
            int dx,
            int dz,
            int portalLength) {
        TunnelPortalForefield match = null;
        for (TunnelPortalForefield candidate : plan.portalForefields()) {
            if (!candidate.routeId().equals(routeId) || candidate.routeRevision() != plan.routeRevision()
                    || candidate.portalStation() != portalLength
                    || !candidate.portal().equals(portal)
                    || candidate.outwardX() != dx
                    || candidate.outwardZ() != dz
                    || !candidate.routeSurfaceRootSha256().equals(surface.rootSha256())) {
                continue;
            }
            // A second match makes the choice ambiguous, so null is returned at once.
            if (match != null) {
                return null;
            }
            match = candidate;
        }
        return match;
    }

    /**
     * NONE means no bridge starts at the station, COMPLETE means exactly one starts there and
     * checks out, and INCOMPLETE covers every other case.
     */
    private enum BridgeBoundary { NONE, COMPLETE, INCOMPLETE }

    private static BridgeBoundary bridgeBoundary(
            EngineeringCandidate candidate,
            EngineeredRoute route,
            long[] ordinals,
            long station,
            VerifiedRouteSurfaceHeightProfile.HeightStation exit,
            int dx,
            int dz) {
        BridgeRunEvidence match = null;
        for (BridgeRunEvidence bridge : candidate.bridgeRuns()) {
            // ordinals[firstSegmentOrdinal] is the cumulative start of the bridge's first segment,
            // so this keeps bridges that begin exactly at the station.
            if (ordinals[bridge.firstSegmentOrdinal()] != station) {
                continue;
            }
            if (match != null) {
                return BridgeBoundary.INCOMPLETE;
            }
            match = bridge;
        }
        if (match == null) {
            return BridgeBoundary.NONE;
        }
        RouteSegment segment = route.segments().get(match.firstSegmentOrdinal());
        // The bridge must start on the station's full surface block, head outward along the exit,
        // and have start bearing, supports and the whole crossing verified.
        if (!exit.surfaceBlock().equals(segment.start())
                || exit.surfaceBody() != VerifiedRouteSurfaceHeightProfile.SurfaceBody.FULL_BLOCK
                || !sameDirection(segment, dx, dz)
                || !match.evidence().startBearingSafe()
                || !match.evidence().supportsVerified()
                || !match.evidence().wholeCrossingKnown()) {
            return BridgeBoundary.INCOMPLETE;
        }
        return BridgeBoundary.COMPLETE;
    }

    /**
     * Looks up the height station at an ordinal and accepts it only if it belongs to the route, is
     * in the same dimension as start, and sits exactly distance blocks along the exit axis.
     */
    private static VerifiedRouteSurfaceHeightProfile.HeightStation stationAt(
            CompiledRouteSurfacePlan surface,
            String routeId,
            long ordinal,
            RoadPosition start,
            int dx,
            int dz,
            long distance) {
        // Distances above 4097 are out of range for any exit span and return null.
        if (ordinal < 0 || ordinal > Integer.MAX_VALUE || distance < 0
                || distance > 4097L) {
            return null;
        }
        // For example start x 10, dx 1 and distance 3 give expected x 13, while dz 0 keeps z
        // unchanged.
        int expectedX = Math.toIntExact(Math.addExact(start.x(), Math.multiplyExact(dx, distance)));
        int expectedZ = Math.toIntExact(Math.addExact(start.z(), Math.multiplyExact(dz, distance)));
        // The station is also checked for reporting the same ordinal and route it was requested
        // under.
        VerifiedRouteSurfaceHeightProfile.HeightStation station = surface
                .heightStation(routeId, (int) ordinal).orElse(null);
        return station != null
                && station.ordinal() == ordinal
                && station.routeId().equals(routeId)
                && station.alignmentPosition().dimension().equals(start.dimension())
                && station.alignmentPosition().x() == expectedX
                && station.alignmentPosition().z() == expectedZ ? station : null;
    }

    /**
     * Builds prefix sums of segment lengths, so element i is where segment i starts and i + 1
     * where it ends; lengths 4 and 3 give [0, 4, 7].
     */
    private static long[] segmentOrdinals(EngineeredRoute route) {
        long[] result = new long[route.segments().size() + 1];
        for (int i = 0; i < route.segments().size(); i++) {
            result[i + 1] = Math.addExact(result[i], route.segments().get(i).lengthBlocks());
        }
        // Returns null unless the final sum equals the route's actual length, so every later
        // ordinal index agrees with the route.
        return result[result.length - 1] == route.actualLengthBlocks() ? result : null;
    }

    /**
     * The surface segment types that may form an exit; tunnel, portal and other structure segments
     * are excluded.
     */
    private static boolean ordinary(RouteSegment segment) {
        return segment.type() == SegmentType.SURFACE_ROAD
                || segment.type() == SegmentType.SURFACE_TRAIL
                || segment.type() == SegmentType.CUT_OR_FILL;
    }

    /**
     * Compares the sign of each axis change with dx and dz, so length is ignored and only the
     * direction has to match.
     */
    private static boolean sameDirection(RouteSegment segment, int dx, int dz) {
        return Integer.compare(segment.end().x(), segment.start().x()) == dx
                && Integer.compare(segment.end().z(), segment.start().z()) == dz;
    }

    /**
     * After the single-axis direction checks, this makes the recorded length equal the block
     * distance along that axis.
     */
    private static boolean exactHorizontalLength(RouteSegment segment) {
        return horizontalDistance(segment.start(), segment.end()) == segment.lengthBlocks();
    }

    /**
     * Sums absolute X and Z differences in long arithmetic, so coordinates near the int limits
     * cannot overflow.
     */
    private static long horizontalDistance(RoadPosition start, RoadPosition end) {
        return Math.addExact(
                Math.abs((long) end.x() - start.x()),
                Math.abs((long) end.z() - start.z()));
    }
}
