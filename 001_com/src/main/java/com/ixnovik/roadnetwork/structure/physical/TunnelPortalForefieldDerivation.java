/*
 * Derives the straight run of road cells leading away from one end of a non-bridge structure's
 * bound alignment. It steps one block at a time along the route's verified surface heights until
 * the run meets either the end of a qualifying bridge run or dry, solid terrain that can carry the
 * road directly. Each cell passed before that handoff becomes a forefield row, paired with its own
 * cut-and-cover earthwork plan and a digest of the surface, support and excavation claims this
 * edge owns across the 13-block width. The two has…Forefield predicates answer from segment and
 * bridge-run geometry alone, without terrain or surface claims. Every outcome is a Result that
 * either carries a forefield with its plans or names one Failure. Offsets are counted in blocks
 * from the route's first segment, and the exact-arithmetic calls throw ArithmeticException on
 * overflow.
 */
package com.ixnovik.roadnetwork.structure.physical;

import com.ixnovik.cities.city.terrain.v4.DtcV4TerrainView;
import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.materialization.CompiledRouteSurfaceChunk;
import com.ixnovik.roadnetwork.materialization.CompiledRouteSurfaceClaim;
import com.ixnovik.roadnetwork.materialization.CompiledRouteSurfacePlan;
import com.ixnovik.roadnetwork.materialization.MaterialVariant;
import com.ixnovik.roadnetwork.materialization.RouteSurfaceGeometryPolicy;
import com.ixnovik.roadnetwork.materialization.VerifiedRouteSurfaceHeightProfile;
import com.ixnovik.roadnetwork.materialization.WritePhase;
import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.model.RouteSegment;
import com.ixnovik.roadnetwork.model.SegmentType;
import com.ixnovik.roadnetwork.planning.BridgeRunEvidence;
import com.ixnovik.roadnetwork.planning.EngineeredRoute;
import com.ixnovik.roadnetwork.planning.EngineeringCandidate;
import com.ixnovik.roadnetwork.structure.StructureManifest;
import com.ixnovik.roadnetwork.structure.StructureRouteGeometryBinding;
import com.ixnovik.roadnetwork.structure.physical.support.CutCoverPortalEarthworkCompiler;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiPredicate;

final class TunnelPortalForefieldDerivation {

    /**
     * Reason a derivation stopped; the Result constructor ties NONE to a present forefield, so
     * NONE appears only on accepted results.
     */
    enum Failure {
        NONE,
        UNSUPPORTED_PROFILE,
        INCOMPLETE_SURFACE_CLAIMS,
        UNSAFE_EARTHWORK,
        NO_STRAIGHT_SAFE_HANDOFF
    }

    record Result(
            Optional<TunnelPortalForefield> forefield,
            List<CutCoverPortalEarthworkCompiler.Plan> earthworks,
            Failure failure
    ) {
        /**
         * List.copyOf stores an unmodifiable copy and throws on a null list or null element, so
         * later changes to the caller's list do not reach the result.
         */
        Result {
            forefield = Objects.requireNonNull(forefield, "forefield");
            earthworks = List.copyOf(earthworks);
            failure = Objects.requireNonNull(failure, "failure");
            // An accepted result carries exactly one earthwork plan per forefield access block.
            if (forefield.isPresent() != (failure == Failure.NONE)
                    || (forefield.isPresent() && earthworks.size() != forefield.orElseThrow().accessBlocks())) {
                throw new IllegalArgumentException("invalid forefield derivation result");
            }
        }

        /**
         * Same as failure() == NONE, because the constructor rejects any other pairing.
         */
        boolean accepted() {
            return forefield.isPresent();
        }
    }

    /**
     * Only static methods are used; the private constructor keeps the class from being
     * instantiated.
     */
    private TunnelPortalForefieldDerivation() {
    }

    /**
     * True when the two ordinary segments right after the bound span both leave its end along the
     * span's axis, with the first of them climbing.
     */
    static boolean hasRisingSurfaceExitForefield(
            EngineeredRoute route,
            StructureRouteGeometryBinding binding
    ) {
        if (binding.kind().isBridge()) {
            return false;
        }
        // The exit is the segment immediately after the last bound segment, and the forefield
        // segment is the one after that, so both must exist.
        int exitOrdinal = binding.lastSegmentOrdinal() + 1;
        if (exitOrdinal + 1 >= route.segments().size()) {
            return false;
        }
        RouteSegment span = route.segments().get(binding.lastSegmentOrdinal());
        RouteSegment exit = route.segments().get(exitOrdinal);
        RouteSegment forefield = route.segments().get(exitOrdinal + 1);
        // An exit of 2 to 4097 blocks passes on its own length; a 1-block exit also needs a
        // forefield of at least 1 block with a combined length of at most 4097, e.g. 1 + 4096
        // passes but 1 + 4097 fails. The start-equals-alignmentEnd and end-equals-start tests make
        // the three pieces contiguous.
        if (!ordinarySegment(exit)
                || !ordinarySegment(forefield)
                || !exit.start().equals(binding.alignmentEnd())
                || !exit.end().equals(forefield.start())
                || exit.end().y() <= exit.start().y()
                || exit.lengthBlocks() < 1L
                || exit.lengthBlocks() > 4097L
                || (exit.lengthBlocks() == 1L
                && (forefield.lengthBlocks() < 1L
                || Math.addExact(exit.lengthBlocks(), forefield.lengthBlocks()) > 4097L))) {
            return false;
        }
        // The span and both following segments must run along the same single axis.
        int spanX = Integer.compare(span.end().x(), span.start().x());
        int spanZ = Integer.compare(span.end().z(), span.start().z());
        // Y is not compared, so sloped segments still count. Example: a span from x=0 to x=5 at
        // constant z gives spanX=1 and spanZ=0, and the exit and forefield must also compare as 1
        // and 0.
        return (spanX == 0) != (spanZ == 0)
                && Integer.compare(exit.end().x(), exit.start().x()) == spanX
                && Integer.compare(exit.end().z(), exit.start().z()) == spanZ
                && Integer.compare(forefield.end().x(), forefield.start().x()) == spanX
                && Integer.compare(forefield.end().z(), forefield.start().z()) == spanZ;
    }

    private static boolean ordinarySegment(RouteSegment segment) {
        return segment.type() == SegmentType.SURFACE_ROAD
                || segment.type() == SegmentType.SURFACE_TRAIL
                || segment.type() == SegmentType.CUT_OR_FILL;
    }

    /**
     * True when a verified bridge run lies straight ahead of either end of the bound alignment, at
     * a distance derive can walk.
     */
    static boolean hasBoundBridgeForefield(
            EngineeredRoute route,
            StructureRouteGeometryBinding binding
    ) {
        Objects.requireNonNull(route, "route");
        Objects.requireNonNull(binding, "binding");
        if (binding.kind().isBridge()) {
            return false;
        }
        // Station 0 is the alignment start; alignmentStations() - 1 is the far end, which the
        // private overload treats as any non-zero station.
        return hasBoundBridgeForefield(route, binding, 0)
                || hasBoundBridgeForefield(
                        route,
                        binding,
                        binding.alignmentStations() - 1
                );
    }

    /**
     * Geometry-only counterpart of derive's bridge handoff: it predicts where the walk from this
     * end would meet each bridge run without reading height stations.
     */
    private static boolean hasBoundBridgeForefield(
            EngineeredRoute route,
            StructureRouteGeometryBinding binding,
            int station
    ) {
        // Bridge runs come from the selected engineering candidate; with no selection, no bridge
        // handoff is possible.
        EngineeringCandidate candidate = route.decision().selectedCandidate().orElse(null);
        if (candidate == null
                || station < 0
                || station >= binding.alignmentStations()) {
            return false;
        }
        long startOffset = 0L;
        for (int ordinal = 0; ordinal < binding.firstSegmentOrdinal(); ordinal++) {
            startOffset = Math.addExact(
                    startOffset,
                    route.segments().get(ordinal).lengthBlocks()
            );
        }
        // Same handoff offset that derive computes. Example: segments before the binding total 100
        // blocks and the first bound segment is 3 long, so station 0 gives 103 and the last of 8
        // stations gives 110.
        long handoffOffset = Math.addExact(
                Math.addExact(
                        startOffset,
                        route.segments().get(binding.firstSegmentOrdinal()).lengthBlocks()
                ),
                station
        );
        RoadPosition origin = station == 0
                ? binding.alignmentStart()
                : binding.alignmentEnd();
        // The span that sets the axis is the segment after the first bound one at the start end,
        // and the last bound segment at the far end.
        int springOrdinal = station == 0
                ? binding.firstSegmentOrdinal() + 1
                : binding.lastSegmentOrdinal();
        if (springOrdinal < 0 || springOrdinal >= route.segments().size()) {
            return false;
        }
        RouteSegment span = route.segments().get(springOrdinal);
        int spanX = Integer.compare(span.end().x(), span.start().x());
        int spanZ = Integer.compare(span.end().z(), span.start().z());
        if ((spanX == 0) == (spanZ == 0)) {
            return false;
        }
        // Outward direction: at the start end the walk runs against route travel, so the span
        // direction is negated; sign carries the same choice for offsets.
        int directionX = station == 0 ? -spanX : spanX;
        int directionZ = station == 0 ? -spanZ : spanZ;
        int sign = station == 0 ? -1 : 1;
        for (BridgeRunEvidence run : candidate.bridgeRuns()) {
            // Walking back toward the route start meets a bridge at its end, so its end bearing
            // must be safe; walking forward meets its start bearing.
            if ((sign < 0
                    ? !run.evidence().endBearingSafe()
                    : !run.evidence().startBearingSafe())
                    || !run.evidence().supportsVerified()
                    || !run.evidence().wholeCrossingKnown()) {
                continue;
            }
            int portalOrdinal = sign < 0
                    ? run.lastSegmentOrdinal()
                    : run.firstSegmentOrdinal();
            // Walking back, the sum includes portalOrdinal and lands on the bridge's end; walking
            // forward it stops before that segment and lands on the bridge's start.
            long portalOffset = 0L;
            for (int ordinal = 0;
                 ordinal < (sign < 0 ? portalOrdinal + 1 : portalOrdinal);
                 ordinal++) {
                portalOffset = Math.addExact(
                        portalOffset,
                        route.segments().get(ordinal).lengthBlocks()
                );
            }
            // Multiplying by sign makes bridges lying outward positive. Example: handoff 103
            // walking back, bridge ending at 90 gives (90 − 103) × −1 = 13; a bridge ending at 110
            // gives −7 and is skipped.
            long distance = Math.multiplyExact(
                    Math.subtractExact(portalOffset, handoffOffset),
                    sign
            );
            // A distance of at least 2 leaves one row cell before the bridge, matching derive,
            // which accepts no handoff until a row exists; 4097 matches derive's step limit, which
            // also bounds the toIntExact calls below.
            if (distance < 2L || distance > 4097L) {
                continue;
            }
            RouteSegment portalSpan = route.segments().get(portalOrdinal);
            RoadPosition portal = sign < 0
                    ? portalSpan.end()
                    : portalSpan.start();
            // Only x and z are compared, so the bridge portal may sit at any height relative to
            // the alignment.
            if (portal.x()
                    == Math.addExact(origin.x(), Math.toIntExact(distance) * directionX)
                    && portal.z()
                    == Math.addExact(origin.z(), Math.toIntExact(distance) * directionZ)) {
                int portalX = Integer.compare(
                        portalSpan.end().x(),
                        portalSpan.start().x()
                );
                int portalZ = Integer.compare(
                        portalSpan.end().z(),
                        portalSpan.start().z()
                );
                // The bridge's first or last segment must run the same way as route travel at this
                // end, so it continues the straight line instead of crossing it.
                if (portalX == (sign < 0 ? -directionX : directionX)
                        && portalZ == (sign < 0 ? -directionZ : directionZ)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Walks outward from one alignment end, given by geometryEndIndex as 0 or the last station,
     * building a forefield or returning the first Failure met. minY and maxY bound terrain column
     * scans, and protectedColumn vetoes handoff columns by x and z.
     */
    static Result derive(
            EngineeredRoute route,
            StructureManifest manifest,
            StructureRouteGeometryBinding binding,
            CompiledRouteSurfacePlan surface,
            RouteSurfaceGeometryPolicy policy,
            DtcV4TerrainView terrain,
            int minY,
            int maxY,
            BiPredicate<Integer, Integer> protectedColumn,
            int geometryEndIndex
    ) {
        Objects.requireNonNull(route, "route");
        Objects.requireNonNull(manifest, "manifest");
        Objects.requireNonNull(binding, "binding");
        Objects.requireNonNull(surface, "surface");
        Objects.requireNonNull(policy, "policy");
        Objects.requireNonNull(terrain, "terrain");
        Objects.requireNonNull(protectedColumn, "protectedColumn");
        // Only a 13-wide, 6-high road profile is supported; the lateral loops over −6..6 and the
        // roof level at y + 7 below depend on these numbers.
        if (binding.kind().isBridge()
                || (geometryEndIndex != 0 && geometryEndIndex != binding.alignmentStations() - 1)
                || policy.totalWidthBlocks(route.effectiveRoadClass()) != 13
                || policy.headroomBlocks(route.effectiveRoadClass()) != 6) {
            return reject(Failure.UNSUPPORTED_PROFILE);
        }
        long startOffset = 0L;
        for (int ordinal = 0; ordinal < binding.firstSegmentOrdinal(); ordinal++) {
            startOffset = Math.addExact(
                    startOffset,
                    route.segments().get(ordinal).lengthBlocks()
            );
        }
        long portalOffset = Math.addExact(
                Math.addExact(
                        startOffset,
                        route.segments().get(binding.firstSegmentOrdinal()).lengthBlocks()
                ),
                geometryEndIndex
        );
        // The portal offset must fall on the route, since height stations are looked up by offset
        // from its start.
        if (portalOffset < 0L || portalOffset > route.actualLengthBlocks()) {
            return reject(Failure.UNSUPPORTED_PROFILE);
        }
        VerifiedRouteSurfaceHeightProfile.HeightStation portalStation =
                surface.heightStation(
                route.edgeId(),
                Math.toIntExact(portalOffset)
        ).orElse(null);
        // The portal itself must be a full-block surface station; its surfaceBlock is the origin
        // every later step is measured from.
        if (portalStation == null
                || portalStation.surfaceBody()
                != VerifiedRouteSurfaceHeightProfile.SurfaceBody.FULL_BLOCK) {
            return reject(Failure.UNSUPPORTED_PROFILE);
        }
        RoadPosition portal = portalStation.surfaceBlock();
        int springOrdinal = geometryEndIndex == 0
                ? binding.firstSegmentOrdinal() + 1
                : binding.lastSegmentOrdinal();
        if (springOrdinal < 0 || springOrdinal >= route.segments().size()) {
            return reject(Failure.UNSUPPORTED_PROFILE);
        }
        RouteSegment span = route.segments().get(springOrdinal);
        int spanX = Integer.compare(span.end().x(), span.start().x());
        int spanZ = Integer.compare(span.end().z(), span.start().z());
        if ((spanX == 0) == (spanZ == 0)) {
            return reject(Failure.UNSUPPORTED_PROFILE);
        }
        int directionX = geometryEndIndex == 0 ? -spanX : spanX;
        int directionZ = geometryEndIndex == 0 ? -spanZ : spanZ;
        // Sign of each offset step: −1 walks toward the route start from the start end, +1 walks
        // toward the route end from the far end.
        int startTowardPortal = geometryEndIndex == 0 ? -1 : 1;
        ArrayList<TunnelPortalForefield.Row> rows = new ArrayList<>();
        ArrayList<CutCoverPortalEarthworkCompiler.Plan> earthworks = new ArrayList<>();
        CutCoverPortalEarthworkCompiler compiler = new CutCoverPortalEarthworkCompiler();
        // Ground at a handoff is checked at lateral −7..7, 15 columns, one beyond each edge of the
        // 13-wide road.
        int terrainScan = 7;
        long routeLength = route.actualLengthBlocks();
        // Step outward from the portal one block at a time until a bridge or ordinary ground handoff is found.
        for (int index = 1; index <= 4097; index++) {
            // Example: portalOffset 103, startTowardPortal −1, index 3 gives offset 100.
            long candidateOffset = Math.addExact(
                    portalOffset,
                    Math.multiplyExact((long) startTowardPortal, index)
            );
            if (candidateOffset < 0L || candidateOffset > routeLength) {
                return reject(Failure.NO_STRAIGHT_SAFE_HANDOFF);
            }
            VerifiedRouteSurfaceHeightProfile.HeightStation station =
                    surface.heightStation(
                    route.edgeId(),
                    Math.toIntExact(candidateOffset)
            ).orElse(null);
            // Keeps the run straight: the alignment at step index must lie exactly index blocks
            // from the portal along the outward axis, in the same dimension. Example: portal at
            // x=50, z=20 with direction (−1, 0) needs x=47, z=20 at index 3.
            if (station == null
                    || station.alignmentPosition().x()
                    != Math.addExact(portal.x(), directionX * index)
                    || station.alignmentPosition().z()
                    != Math.addExact(portal.z(), directionZ * index)
                    || !station.alignmentPosition().dimension().equals(portal.dimension())) {
                return reject(Failure.NO_STRAIGHT_SAFE_HANDOFF);
            }
            RoadPosition cell = station.surfaceBlock();
            // The rows check means step 1 can never be a handoff. The handoff cell is not added as
            // a row; it and its topHalfY are passed to the forefield separately.
            if (!rows.isEmpty()
                    && station.surfaceBody()
                    == VerifiedRouteSurfaceHeightProfile.SurfaceBody.FULL_BLOCK
                    && exactBridgeHandoff(
                            route,
                            cell,
                            candidateOffset,
                            directionX,
                            directionZ,
                            startTowardPortal
                    )) {
                return new Result(
                        Optional.of(
                                TunnelPortalForefield.create(
                                        route.edgeId(),
                                        manifest.rootSha256(),
                                        manifest.routeRevision(),
                                        geometryEndIndex,
                                        portal,
                                        directionX,
                                        directionZ,
                                        rows,
                                        cell,
                                        station.topHalfY(),
                                        surface.rootSha256()
                                )
                        ),
                        earthworks,
                        Failure.NONE
                );
            }
            // Computed before the ordinary handoff test, so an ordinary handoff cell must also
            // have complete surface claims, while a bridge handoff, returned above, does not need
            // them.
            String profile = profileRoot(
                    route.edgeId(),
                    station,
                    surface,
                    policy,
                    directionX,
                    directionZ
            );
            if (profile == null) {
                return reject(Failure.INCOMPLETE_SURFACE_CLAIMS);
            }
            // Ground that can carry the road ends the forefield here, with the rows gathered so
            // far.
            if (!rows.isEmpty()
                    && ordinaryHandoff(
                            cell,
                            terrain,
                            minY,
                            maxY,
                            protectedColumn,
                            directionX,
                            directionZ,
                            terrainScan,
                            policy.subgradeDepthBlocks(),
                            policy.headroomBlocks(route.effectiveRoadClass())
                    )) {
                return new Result(
                        Optional.of(
                                TunnelPortalForefield.create(
                                        route.edgeId(),
                                        manifest.rootSha256(),
                                        manifest.routeRevision(),
                                        geometryEndIndex,
                                        portal,
                                        directionX,
                                        directionZ,
                                        rows,
                                        cell,
                                        station.topHalfY(),
                                        surface.rootSha256()
                                )
                        ),
                        earthworks,
                        Failure.NONE
                );
            }
            // Step 4097 may only serve as a handoff, so at most 4096 rows and earthwork plans are
            // ever built.
            if (index > 4096) {
                return reject(Failure.NO_STRAIGHT_SAFE_HANDOFF);
            }
            // Any earthwork rejection aborts the whole derivation; no partial forefield is
            // returned.
            CutCoverPortalEarthworkCompiler.Result earthwork = compiler.compile(
                    terrain,
                    cell.x(),
                    cell.z(),
                    cell.y(),
                    directionX,
                    directionZ,
                    minY,
                    maxY,
                    protectedColumn
            );
            if (!earthwork.accepted()) {
                return reject(Failure.UNSAFE_EARTHWORK);
            }
            CutCoverPortalEarthworkCompiler.Plan plan = earthwork.plan().orElseThrow();
            // Boxed when terrain beside the cell rises to the roof level; otherwise the row is an
            // open supported section.
            TunnelPortalForefield.Form form =
                    needsBoxedRoof(cell, terrain, directionX, directionZ)
                            ? TunnelPortalForefield.Form.BOXED
                            : TunnelPortalForefield.Form.OPEN_SUPPORTED;
            // Rows and plans are appended together, keeping one plan per row in walk order.
            rows.add(
                    new TunnelPortalForefield.Row(
                            cell,
                            station.topHalfY(),
                            form,
                            profile,
                            plan.rootSha256()
                    )
            );
            earthworks.add(plan);
        }
        return reject(Failure.NO_STRAIGHT_SAFE_HANDOFF);
    }

    /**
     * True when any of the 13 columns across the road has dry passable planned ground at or above
     * y + 7, the layer just above the 6 headroom blocks.
     */
    private static boolean needsBoxedRoof(
            RoadPosition cell,
            DtcV4TerrainView terrain,
            int directionX,
            int directionZ
    ) {
        int roofTop = Math.addExact(cell.y(), 7);
        // The lateral axis is the outward direction turned a quarter turn: direction (1, 0) gives
        // lateral (0, 1), and (0, 1) gives (−1, 0).
        int centerX = -directionZ;
        int centerZ = directionX;
        for (int lateral = -6; lateral <= 6; lateral++) {
            int x = Math.addExact(cell.x(), centerX * lateral);
            int z = Math.addExact(cell.z(), centerZ * lateral);
            DtcV4TerrainView.PlannedSurface ground = terrain.plannedSurface(x, z);
            if (ground != null
                    && ground.kind() == DtcV4TerrainView.SurfaceKind.DRY_PASSABLE
                    && ground.groundY() >= roofTop) {
                return true;
            }
        }
        return false;
    }

    /**
     * Exact form of the bridge test used during the walk: the cell's route offset must equal the
     * bridge's end or start offset, and the whole cell position, y included, must equal that
     * segment endpoint.
     */
    private static boolean exactBridgeHandoff(
            EngineeredRoute route,
            RoadPosition cell,
            long cellOffset,
            int directionX,
            int directionZ,
            int startTowardPortal
    ) {
        EngineeringCandidate candidate = route.decision().selectedCandidate().orElse(null);
        if (candidate == null) {
            return false;
        }
        for (BridgeRunEvidence run : candidate.bridgeRuns()) {
            if ((startTowardPortal < 0
                    ? !run.evidence().endBearingSafe()
                    : !run.evidence().startBearingSafe())
                    || !run.evidence().supportsVerified()
                    || !run.evidence().wholeCrossingKnown()) {
                continue;
            }
            int portalSegmentIndex = startTowardPortal < 0
                    ? run.lastSegmentOrdinal()
                    : run.firstSegmentOrdinal();
            long portal = 0L;
            // Exclusive bound of the sum: one past the last bridge segment when walking back, the
            // first bridge segment itself when walking forward.
            int portalSegmentEnd = startTowardPortal < 0
                    ? portalSegmentIndex + 1
                    : portalSegmentIndex;
            for (int i = 0; i < portalSegmentEnd; i++) {
                portal = Math.addExact(portal, route.segments().get(i).lengthBlocks());
            }
            if (cellOffset != portal) {
                continue;
            }
            RouteSegment portalSegment = route.segments().get(portalSegmentIndex);
            if (!cell.equals(startTowardPortal < 0
                    ? portalSegment.end()
                    : portalSegment.start())) {
                continue;
            }
            int alignedX = Integer.compare(
                    portalSegment.end().x(),
                    portalSegment.start().x()
            );
            int alignedZ = Integer.compare(
                    portalSegment.end().z(),
                    portalSegment.start().z()
            );
            // Same direction rule as the geometry-only check: the bridge segment must run along
            // route travel at this end.
            if (alignedX == (startTowardPortal < 0 ? -directionX : directionX)
                    && alignedZ == (startTowardPortal < 0 ? -directionZ : directionZ)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a digest of every claim this edge holds across the cross-section at the station, or
     * null when any expected claim is missing or differs.
     */
    private static String profileRoot(
            String edgeId,
            VerifiedRouteSurfaceHeightProfile.HeightStation handoff,
            CompiledRouteSurfacePlan surface,
            RouteSurfaceGeometryPolicy policy,
            int directionX,
            int directionZ
    ) {
        int centerX = -directionZ;
        int centerZ = directionX;
        RoadPosition position = handoff.surfaceBlock();
        // The digest covers the surface plan, station and policy roots first, then each claim in a
        // fixed order: columns from lateral −6 to 6, and within each column the surface, supports
        // going down, then headroom going up. Reordering these puts changes every profile.
        CanonicalSha256 sha =
                new CanonicalSha256("dtc-road-network:tunnel-portal-forefield-profile:v1")
                        .put(surface.rootSha256())
                        .put(handoff.rootSha256())
                        .put(policy.rootSha256());
        for (int lateral = -6; lateral <= 6; lateral++) {
            int x = Math.addExact(position.x(), centerX * lateral);
            int z = Math.addExact(position.z(), centerZ * lateral);
            // Each column looks up its own chunk slice, since the 13 columns can span a chunk
            // boundary.
            CompiledRouteSurfaceChunk slice = surface.slice(
                            position.dimension(),
                            ChunkKey.containing(x, z)
                    )
                    .orElse(null);
            if (slice == null) {
                return null;
            }
            // The surface claim's material must follow the station's body: FULL_BLOCK for a
            // full-block station, BOTTOM_SLAB for any other.
            if (!add(
                    sha,
                    slice,
                    edgeId,
                    x,
                    position.y(),
                    z,
                    WritePhase.SURFACE,
                    handoff.surfaceBody()
                            == VerifiedRouteSurfaceHeightProfile.SurfaceBody.FULL_BLOCK
                            ? MaterialVariant.FULL_BLOCK
                            : MaterialVariant.BOTTOM_SLAB
            )) {
                return null;
            }
            // Every subgrade block under the surface must be a full-block SUPPORT write by this
            // edge.
            for (int depth = 1; depth <= policy.subgradeDepthBlocks(); depth++) {
                if (!add(
                        sha,
                        slice,
                        edgeId,
                        x,
                        position.y() - depth,
                        z,
                        WritePhase.SUPPORT,
                        MaterialVariant.FULL_BLOCK
                )) {
                    return null;
                }
            }
            // Headroom depth here comes from policy.vehicleHeadroomBlocks(), a different call from
            // the class-based headroom checked at entry; each block above must be an EXCAVATE
            // claim.
            for (int headroom = 1; headroom <= policy.vehicleHeadroomBlocks(); headroom++) {
                if (!add(
                        sha,
                        slice,
                        edgeId,
                        x,
                        position.y() + headroom,
                        z,
                        WritePhase.EXCAVATE,
                        MaterialVariant.FULL_BLOCK
                )) {
                    return null;
                }
            }
        }
        return sha.finish();
    }

    /**
     * Hashes the claim at (x, y, z) only when it exists, is contributed by edgeId and has the
     * expected phase and material; otherwise returns false and leaves the digest untouched.
     */
    private static boolean add(
            CanonicalSha256 sha,
            CompiledRouteSurfaceChunk slice,
            String edgeId,
            int x,
            int y,
            int z,
            WritePhase phase,
            MaterialVariant material
    ) {
        CompiledRouteSurfaceClaim claim = slice.claimAt(x, y, z).orElse(null);
        if (claim == null
                || !claim.contributedBy(edgeId)
                || claim.write().phase() != phase
                || claim.write().materialVariant() != material) {
            return false;
        }
        sha.put(claim.rootSha256());
        return true;
    }

    /**
     * True when every column across the scan width is unprotected, has dry passable ground close
     * to the road level, and has a planned vertical column that is dry, free of block entities,
     * not falling and not dynamic, on a full-cube bearing cell.
     */
    private static boolean ordinaryHandoff(
            RoadPosition handoff,
            DtcV4TerrainView terrain,
            int minY,
            int maxY,
            BiPredicate<Integer, Integer> protectedColumn,
            int directionX,
            int directionZ,
            int terrainScan,
            int subgradeDepth,
            int headroom
    ) {
        int centerX = -directionZ;
        int centerZ = directionX;
        // The scan covers one block below the subgrade up to one block above headroom. Example:
        // y=64 with subgrade 2 and headroom 6 scans 61 to 71, and both ends must lie within
        // minY..maxY.
        int lowestY = handoff.y() - subgradeDepth - 1;
        int highestY = handoff.y() + headroom + 1;
        if (lowestY < minY || highestY > maxY) {
            return false;
        }
        for (int lateral = -terrainScan; lateral <= terrainScan; lateral++) {
            int x = Math.addExact(handoff.x(), centerX * lateral);
            int z = Math.addExact(handoff.z(), centerZ * lateral);
            if (protectedColumn.test(x, z)) {
                return false;
            }
            DtcV4TerrainView.PlannedSurface ground = terrain.plannedSurface(x, z);
            // Ground may sit from the subgrade bottom up to 4 blocks above the road; with y=64 and
            // subgrade 2 that is 62 to 68.
            if (ground == null
                    || ground.kind() != DtcV4TerrainView.SurfaceKind.DRY_PASSABLE
                    || ground.groundY() < handoff.y() - subgradeDepth
                    || ground.groundY() > handoff.y() + 4) {
                return false;
            }
            DtcV4TerrainView.PlannedVerticalColumn column = terrain.plannedVerticalColumn(
                            x,
                            z,
                            lowestY,
                            highestY
                    )
                    .orElse(null);
            if (column == null) {
                return false;
            }
            // The lowest cell must be a solid, dry bearing block below the subgrade.
            DtcV4TerrainView.PlannedVerticalCell subgrade = column.cells().get(0);
            if (subgrade.fluid() != DtcV4TerrainView.PlannedFluid.NONE
                    || subgrade.blockEntity()
                    || subgrade.collision() != DtcV4TerrainView.PlannedCollision.FULL_CUBE) {
                return false;
            }
            // The lowest cell is tested again here, so it must pass both the bearing rule and
            // these checks.
            for (DtcV4TerrainView.PlannedVerticalCell cell : column.cells()) {
                if (cell.fluid() != DtcV4TerrainView.PlannedFluid.NONE
                        || cell.blockEntity()
                        || cell.substrate() == DtcV4TerrainView.PlannedSubstrate.FALLING
                        || cell.collision() == DtcV4TerrainView.PlannedCollision.DYNAMIC) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Failed results carry no forefield and an empty plan list, which the Result constructor
     * requires for a non-NONE failure.
     */
    private static Result reject(Failure failure) {
        return new Result(Optional.empty(), List.of(), failure);
    }
}
