/*
 * Builds and checks the horizontal station profiles that describe a road between two pavement
 * points, and checks that boxed cut-and-cover tunnel entries reached from a bridge are fully
 * compiled. horizontalProfileStations lays out a cardinal polyline in one of four shapes.
 * endpointBoundProfileStations pins control points to required endpoint tangents and passes the
 * interior waypoints to horizontalWaypointProfileStations. auditOrdinaryProfileIntervals then
 * refines a profile by sampling surface legs against the terrain; it can save a cursor in the
 * query context's continuation and yield, so a later invocation picks up the same work.
 * boxedBridgeEntryForefieldsComplete walks the approach in front of each qualifying tunnel portal
 * and checks each row, either against the generated portal forefield or through
 * ordinaryBoxedEntryRowComplete.
 */
package com.ixnovik.roadnetwork.materialization.runtime;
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
import com.ixnovik.roadnetwork.planning.BridgeRunEvidence;
import com.ixnovik.roadnetwork.planning.EngineeredRoadNetwork;
import com.ixnovik.roadnetwork.planning.EngineeredRoute;
import com.ixnovik.roadnetwork.planning.EngineeringCandidate;
import com.ixnovik.roadnetwork.planning.TunnelEvidence;
import com.ixnovik.roadnetwork.planning.TunnelRunEvidence;
import com.ixnovik.roadnetwork.structure.physical.PhysicalStructurePlan;
import com.ixnovik.roadnetwork.structure.physical.TunnelPortalForefield;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Holds no instance state; every helper here is static and works only on its arguments and the
 * terrain and plan objects passed in.
 */
public final class ProductionCurrentRoadPlanRevisionAssembler implements CurrentRoadPlanRevisionAssembler {

    /**
     * A profile point with the horizontal run in blocks from the previous station; the first
     * station of a profile uses run 0.
     */
    record HorizontalProfileStation(int x, int z, int runFromPrevious) {
        HorizontalProfileStation(int x, int z, int runFromPrevious) {
            // Runs outside 0..256 throw IllegalArgumentException, so any list that builds these
            // stations must keep each gap within 256 blocks.
            if (runFromPrevious >= 0 && runFromPrevious <= 256) {
                this.x = x;
                this.z = z;
                this.runFromPrevious = runFromPrevious;
            } else throw new IllegalArgumentException("INVALID_PROFILE_STATION_RUN");
        }
    }

    /**
     * A bare horizontal control point with no run attached; consecutive duplicates are dropped
     * when control lists are built.
     */
    private record HorizontalWaypoint(int x, int z) {}

    /**
     * X_THEN_Z and Z_THEN_X turn once at a corner; the MIDLINE shapes cross over at the midpoint
     * coordinate of the named axis and so turn twice.
     */
    private enum ProfileRouteShape {
        X_THEN_Z, Z_THEN_X, X_MIDLINE, Z_MIDLINE
    }

    enum ProfileStationKind {
        SURFACE, BRIDGE_APPROACH, WATER, RAVINE, MOUNTAIN;

        /**
         * True for every kind except SURFACE.
         */
        private boolean engineered() {
            return this != SURFACE;
        }
    }

    // Samples every eighth block along surface-to-surface legs and inserts an extra station wherever the
    // terrain is not dry, is protected, or departs from the interpolated grade.
    private static Optional<List<HorizontalProfileStation>> auditOrdinaryProfileIntervals(
            List<HorizontalProfileStation> profile, int[] groundY, ProfileStationKind[] kinds,
            ProfileQueryContext queryContext, List<CurrentChunkStructureTargetRegistry.KnownFootprint> protectedFootprints,
            StringBuilder stations, int bridgeApproachStations
    ) {
        // The continuation is optional; with none, the audit runs start to finish in one call.
        // With one, a completed audit recorded earlier is returned at once.
        ProfileCompilationContinuation continuation = queryContext.workContinuation;
        ProfileCompilationContinuation.AuditResume resume = continuation == null
                ? null
                : continuation.beginAuditInvocation(profile, groundY, kinds, bridgeApproachStations, queryContext);
        if (resume != null && resume.completed() != null) {
            return Optional.of(resume.completed().audited());
        }
        // A partial cursor restores the stations built so far, the leg index to resume at, and the
        // distance already covered.
        ProfileCompilationContinuation.AuditCursor partial = resume == null ? null : resume.partial();
        ArrayList<HorizontalProfileStation> audited = partial == null
                ? new ArrayList<>()
                : new ArrayList<>(partial.audited());
        if (partial == null) {
            // Only a fresh start copies the first station; a resumed list already holds it.
            audited.add(profile.getFirst());
        }
        // base is the total run of all finished legs, so the 8-block sampling grid stays aligned
        // across leg boundaries instead of restarting at each station.
        long base = partial == null ? 0L : partial.distanceBefore();
        for (int previousIndex = partial == null ? 1 : partial.nextIndex(); previousIndex < profile.size(); previousIndex++) {
            HorizontalProfileStation previous = profile.get(previousIndex - 1);
            HorizontalProfileStation current = profile.get(previousIndex);
            int runBlocks = current.runFromPrevious();
            int stepX = Integer.compare(current.x(), previous.x());
            int stepZ = Integer.compare(current.z(), previous.z());
            // A leg is rejected if both steps are zero (a repeated point) or both are non-zero (a
            // diagonal), so every leg must be axis-aligned. The continuation is closed before
            // every early return.
            if ((stepX == 0) == (stepZ == 0)) {
                if (continuation != null) {
                    continuation.completeAuditInvocation();
                }
                return rejectRefinedStations(stations, "CORRIDOR_AUDIT_NON_CARDINAL@" + previousIndex);
            }

            // lastOffset is the in-leg offset of the last station inserted on this leg; it is
            // carried over only when resuming the very leg that was saved.
            int lastOffset = partial != null && partial.nextIndex() == previousIndex
                    ? partial.lastOffset()
                    : 0;
            // Only legs whose two ends are both SURFACE get sampled; a leg touching an engineered
            // station keeps only its end station.
            if (kinds[previousIndex - 1] == ProfileStationKind.SURFACE
                    && kinds[previousIndex] == ProfileStationKind.SURFACE) {
                long elevationDelta = (long)groundY[previousIndex] - groundY[previousIndex - 1];
                long elevationRun = Math.abs(elevationDelta);
                int verticalSign = Long.signum(elevationDelta);
                // The first sample falls on the next multiple of 8 in total distance. With base 20
                // the remainder is 4, so the first offset is 4 (distance 24). With base 16 the
                // remainder is 0, so the first offset is 8, because offset 0 is the previous
                // station itself.
                int offsetRemainder = Math.toIntExact(Math.floorMod(base, 8));
                int initialOffset = offsetRemainder == 0
                        ? 8
                        : 8 - offsetRemainder;
                // A stored nextOffset below zero marks a leg that has not started yet, so sampling
                // starts from the grid-aligned offset.
                int resumeOffset = partial == null || partial.nextIndex() != previousIndex || partial.nextOffset() < 0
                        ? initialOffset
                        : partial.nextOffset();
                for (int offset = resumeOffset; offset < runBlocks; offset += 8) {
                    int checkX = Math.addExact(previous.x(), Math.multiplyExact(stepX, offset));
                    int checkZ = Math.addExact(previous.z(), Math.multiplyExact(stepZ, offset));
                    // Rounded linear interpolation on the absolute rise, with the sign applied
                    // afterwards, so climbs and descents round the same way. For ground 60 to 70
                    // over a run of 40, at offset 8: (10*8 + 20) floorDiv 40 = 2, giving a planned
                    // ground of 62.
                    long interpolationNumerator = Math.addExact(
                            Math.multiplyExact(elevationRun, offset),
                            runBlocks / 2L
                    );
                    int plannedGroundY = Math.toIntExact(Math.addExact(
                            groundY[previousIndex - 1],
                            Math.multiplyExact(
                                    Math.floorDiv(interpolationNumerator, runBlocks),
                                    verticalSign
                            )
                    ));
                    DtcV4TerrainView.PlannedSurface sample = queryContext.surface(checkX, checkZ);
                    // The leg right after the bridge approach is exempt from the grade tolerance.
                    boolean underpassAllowed = previousIndex == bridgeApproachStations + 1;
                    // A station is inserted where the ground is not dry and passable, lies in a
                    // protected footprint, or differs from the planned grade by more than 4
                    // blocks. The grade test is skipped on the underpass leg.
                    if (sample.kind() != DtcV4TerrainView.SurfaceKind.DRY_PASSABLE
                            || protectedFootprintAt(checkX, checkZ, protectedFootprints)
                            || (!underpassAllowed
                            && Math.abs((long)plannedGroundY - sample.groundY())
                            > 4L)) {
                        // The refined list is capped at 8192 stations; going over rejects the
                        // profile with a tag that names the leg index.
                        if (audited.size() >= 8192) {
                            if (continuation != null) {
                                continuation.completeAuditInvocation();
                            }
                            return rejectRefinedStations(
                                    stations,
                                    "CORRIDOR_AUDIT_STATION_BUDGET@" + previousIndex
                            );
                        }
                        // Each run is measured from the previous inserted station. In a 64-block
                        // leg with inserts at 16 and 40, the runs are 16 and 24, and the leg end
                        // then gets 24, so the runs still add up to the leg length.
                        audited.add(new HorizontalProfileStation(
                                checkX,
                                checkZ,
                                Math.subtractExact(offset, lastOffset)
                        ));
                        lastOffset = offset;
                    }

                    // Counts the samples taken on this leg from the aligned start. On every 16th
                    // sample a cursor is saved pointing at the next sample, offset + 8.
                    int processedVisibilityStations = Math.floorDiv(offset - initialOffset, 8) + 1;
                    if (continuation != null
                            && processedVisibilityStations % 16 == 0
                            && continuation.retainAuditCursor(
                            profile,
                            groundY,
                            kinds,
                            bridgeApproachStations,
                            audited,
                            previousIndex,
                            Math.addExact(offset, 8),
                            lastOffset,
                            base,
                            queryContext
                    ) && continuation.querySlice.sliceExpired()) {
                        // Yielding only after a cursor was retained means the unwound work can
                        // continue from that sample rather than from the start of the leg.
                        throw new CurrentRoadTerrainQuerySlice.Yield();
                    }
                }
            }
            // The leg's end station also counts against the station cap.
            if (audited.size() >= 8192) {
                if (continuation != null) {
                    continuation.completeAuditInvocation();
                }
                return rejectRefinedStations(stations, "CORRIDOR_AUDIT_STATION_BUDGET@" + previousIndex);
            }
            // The original end station is always kept, with its run shortened to the distance from
            // the last inserted station.
            audited.add(new HorizontalProfileStation(
                    current.x(),
                    current.z(),
                    Math.subtractExact(runBlocks, lastOffset)
            ));
            base = Math.addExact(base, runBlocks);
            // At each leg boundary, except after the last leg, a cursor is saved with nextOffset
            // -1 and lastOffset 0, meaning the next leg has not started.
            if (continuation != null
                    && previousIndex + 1 < profile.size()
                    && continuation.retainAuditCursor(
                    profile,
                    groundY,
                    kinds,
                    bridgeApproachStations,
                    audited,
                    previousIndex + 1,
                    -1,
                    0,
                    base,
                    queryContext
            )
                    && continuation.querySlice.sliceExpired()) {
                throw new CurrentRoadTerrainQuerySlice.Yield();
            }
        }
        // Recording the finished list lets a resumed call return it directly through the completed
        // branch, even if this call then yields.
        if (continuation != null
                && continuation.retainCompletedAudit(
                profile,
                groundY,
                kinds,
                bridgeApproachStations,
                audited,
                base,
                queryContext
        )
                && continuation.querySlice.sliceExpired()) {
            throw new CurrentRoadTerrainQuerySlice.Yield();
        }
        // Returns an immutable copy so the caller cannot alter the list the cursor may still hold.
        return Optional.of(List.copyOf(audited));
    }

    /**
     * Returns false unless the engineering network, structure plan and surface plan share one
     * engineering root and one surface root. It then checks every boxed cut-and-cover tunnel whose
     * entry segment sits one single-block segment after a bridge run. Runs that do not match that
     * pattern are skipped, not failed.
     */
    static boolean boxedBridgeEntryForefieldsComplete(
            EngineeredRoadNetwork engineering, PhysicalStructurePlan structure,
            CompiledRouteSurfacePlan surfacePlan, DtcV4TerrainView terrain,
            int minimumY, int maximumY,
            List<CurrentChunkStructureTargetRegistry.KnownFootprint> protectedFootprints
    ) {
        if (!engineering.engineeringRoot().equals(structure.engineeringRootSha256())
                || !engineering.engineeringRoot().equals(surfacePlan.engineeringRootSha256())
                || !surfacePlan.rootSha256().equals(structure.routeSurfaceRootSha256())) {
            return false;
        }
        for (EngineeredRoute route : engineering.routes()) {
            // Every route must have a selected candidate; otherwise orElseThrow throws
            // NoSuchElementException.
            EngineeringCandidate candidate = route.decision().selectedCandidate().orElseThrow();
            for (TunnelRunEvidence run : candidate.tunnelRuns()) {
                int entryOrdinal = run.firstSegmentOrdinal();
                // Ordinals below 2 leave no room for a bridge two segments before the entry.
                if (run.evidence().variant() != TunnelEvidence.Variant.BOXED_CUT_COVER
                        || entryOrdinal < 2) {
                    continue;
                }
                RouteSegment previous = route.segments().get(entryOrdinal - 1);
                RouteSegment entry = route.segments().get(entryOrdinal);
                // The approach bridge must end exactly at entryOrdinal - 2, leaving only the
                // connector segment between the bridge and the tunnel entry.
                BridgeRunEvidence approach = candidate.bridgeRuns().stream()
                        .filter(candidateBridge -> candidateBridge.lastSegmentOrdinal()
                                == entryOrdinal - 2)
                        .findFirst()
                        .orElse(null);
                if (approach == null || previous.lengthBlocks() != 1L) {
                    continue;
                }
                RoadPosition previousStart = previous.start();
                RoadPosition tunnelPortal = entry.end();
                // The travel direction runs from the connector's start toward the portal at the
                // entry's end; horizontalLength is the Manhattan span between those two points.
                int deltaX = Integer.compare(tunnelPortal.x(), previousStart.x());
                int deltaZ = Integer.compare(tunnelPortal.z(), previousStart.z());
                long horizontalLength = Math.abs((long)tunnelPortal.x() - previousStart.x())
                        + Math.abs((long)tunnelPortal.z() - previousStart.z());
                // Fails if any of these fail: the bridge evidence flags, a single cardinal axis, a
                // span of 2 to 4097, a connector that is exactly one flat step in that direction,
                // and a portal at the connector's height.
                if (!approach.evidence().endBearingSafe()
                        || !approach.evidence().supportsVerified()
                        || !approach.evidence().wholeCrossingKnown()
                        || (deltaX == 0) == (deltaZ == 0)
                        || horizontalLength < 2L
                        || horizontalLength > 4097L
                        || previous.end().x() != previousStart.x() + deltaX
                        || previous.end().z() != previousStart.z() + deltaZ
                        || previous.end().y() != previousStart.y()
                        || tunnelPortal.y() != previousStart.y()) {
                    return false;
                }

                // The matching forefield must sit at portal station 0 on this route and this
                // portal, face outward against the travel direction, and belong to this surface
                // root.
                TunnelPortalForefield forefield = structure.portalForefields().stream()
                        .filter(candidateForefield -> candidateForefield.routeId()
                                .equals(route.edgeId())
                                && candidateForefield.portalStation() == 0
                                && candidateForefield.portal().equals(tunnelPortal)
                                && candidateForefield.outwardX() == -deltaX
                                && candidateForefield.outwardZ() == -deltaZ
                                && candidateForefield.routeSurfaceRootSha256()
                                .equals(surfacePlan.rootSha256()))
                        .findFirst()
                        .orElse(null);
                // The forefield must stop short of the connector start, so its rows never reach
                // offset horizontalLength.
                if (forefield == null
                        || forefield.accessBlocks()
                        >= horizontalLength) {
                    return false;
                }

                // Adds up the lengths of segments 0 through entryOrdinal, giving the route station
                // at the portal. For lengths 10, 1, 5 with entryOrdinal 2 this is 16, so offset 1
                // reads station 15.
                long entryRouteStation = 0L;
                for (int completePrefix = 0;
                        completePrefix <= entryOrdinal;
                        completePrefix++) {
                    entryRouteStation = Math.addExact(
                            entryRouteStation,
                            route.segments()
                                    .get(completePrefix)
                                    .lengthBlocks()
                    );
                }
                // Walks back from the portal; rows inside the forefield must match it, the rest must be ordinary rows.
                for (int offset = 1; offset < horizontalLength; offset++) {
                    // Math.toIntExact throws if the station does not fit in an int; a missing
                    // station fails the check below.
                    VerifiedRouteSurfaceHeightProfile.HeightStation height =
                            surfacePlan.heightStation(
                                    route.edgeId(),
                                    Math.toIntExact(entryRouteStation - offset)
                            ).orElse(null);
                    // The expected block steps back from the portal one block per offset, against
                    // the travel direction.
                    int horizontalX = tunnelPortal.x() - deltaX * offset;
                    int horizontalZ = tunnelPortal.z() - deltaZ * offset;
                    if (height == null
                            || height.surfaceBlock().x() != horizontalX
                            || height.surfaceBlock().z() != horizontalZ
                            || !height.surfaceBlock().dimension().equals(tunnelPortal.dimension())) {
                        return false;
                    }
                    // Offsets 1 to accessBlocks use forefield row offset - 1 and must match both
                    // its center and its top-half height.
                    if (offset <= forefield.accessBlocks()) {
                        TunnelPortalForefield.Row generatedRow = forefield.rows().get(offset - 1);
                        if (!generatedRow.center().equals(height.surfaceBlock())
                                || generatedRow.topHalfY() != height.topHalfY()) {
                            return false;
                        }
                        continue;
                    }

                    // The remaining rows are passed the outward direction, which is the negated
                    // travel direction.
                    if (!ordinaryBoxedEntryRowComplete(
                            route.edgeId(),
                            height,
                            surfacePlan,
                            terrain,
                            -deltaX,
                            -deltaZ,
                            minimumY,
                            maximumY,
                            protectedFootprints
                    )) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Checks one cross-section of an approach row: the terrain across 15 columns and the compiled
     * claims across the inner 13. It returns false on the first failing column.
     */
    static boolean ordinaryBoxedEntryRowComplete(
            String routeId, VerifiedRouteSurfaceHeightProfile.HeightStation height,
            CompiledRouteSurfacePlan surfacePlan, DtcV4TerrainView terrain,
            int deltaX, int deltaZ, int minimumY, int maximumY,
            List<CurrentChunkStructureTargetRegistry.KnownFootprint> protectedFootprints
    ) {
        RoadPosition center = height.surfaceBlock();
        RouteSurfaceGeometryPolicy geometry = surfacePlan.geometryPolicy();
        // The clearance band runs from one block under the subgrade to one block over the
        // headroom, and must lie between minimumY and maximumY.
        int clearanceBottomY = center.y()
                - geometry.subgradeDepthBlocks()
                - 1;
        int clearanceTopY = center.y()
                + geometry.vehicleHeadroomBlocks()
                + 1;
        if (clearanceBottomY < minimumY
                || clearanceTopY > maximumY) {
            return false;
        }

        // Checks the full row across the road; the inner lanes must also carry this route's compiled claims.
        for (int laneOffset = -7;
                laneOffset <= 7;
                laneOffset++) {
            // Rotating the direction (deltaX, deltaZ) to (-deltaZ, deltaX) gives the lateral axis.
            // For (1, 0) the column stays at center x and moves along z by laneOffset. The range
            // is symmetric, so the sign of the direction does not matter.
            int x = Math.addExact(center.x(), -deltaZ * laneOffset);
            int z = Math.addExact(center.z(), deltaX * laneOffset);
            if (protectedFootprintAt(x, z, protectedFootprints)) {
                return false;
            }
            DtcV4TerrainView.PlannedSurface columnSurface =
                    terrain.plannedSurface(x, z);
            // The ground in each column must be dry and passable, no deeper than the subgrade
            // below the surface, and no more than 4 blocks above it.
            if (columnSurface == null
                    || columnSurface.kind() != DtcV4TerrainView.SurfaceKind.DRY_PASSABLE
                    || columnSurface.groundY()
                    < center.y() - geometry.subgradeDepthBlocks()
                    || columnSurface.groundY()
                    > center.y() + 4) {
                return false;
            }
            // The planned column must cover exactly the requested band, bottom inclusive and top
            // exclusive.
            DtcV4TerrainView.PlannedVerticalColumn plannedCells = terrain
                    .plannedVerticalColumn(x, z, clearanceBottomY, clearanceTopY)
                    .orElse(null);
            if (plannedCells == null
                    || plannedCells.minimumYInclusive() != clearanceBottomY
                    || plannedCells.maximumYExclusive() != clearanceTopY) {
                return false;
            }
            // The first planned cell is treated as the floor and must be a full solid cube with no
            // fluid and no block entity.
            DtcV4TerrainView.PlannedVerticalCell floorCell = plannedCells.cells().getFirst();
            if (floorCell.fluid() != DtcV4TerrainView.PlannedFluid.NONE
                    || floorCell.blockEntity()
                    || floorCell.collision() != DtcV4TerrainView.PlannedCollision.FULL_CUBE) {
                return false;
            }
            // Every cell in the band must be free of fluid and block entities, and must not be
            // falling substrate or have dynamic collision.
            for (DtcV4TerrainView.PlannedVerticalCell plannedCell : plannedCells.cells()) {
                if (plannedCell.fluid() != DtcV4TerrainView.PlannedFluid.NONE
                        || plannedCell.blockEntity()
                        || plannedCell.substrate() == DtcV4TerrainView.PlannedSubstrate.FALLING
                        || plannedCell.collision() == DtcV4TerrainView.PlannedCollision.DYNAMIC) {
                    return false;
                }
            }

            // The outermost columns at offsets -7 and 7 are checked for terrain only; they need no
            // route claims.
            if (Math.abs(laneOffset) > 6) {
                continue;
            }
            // A missing compiled slice for the chunk holding this column counts as incomplete.
            CompiledRouteSurfaceChunk surface = surfacePlan.slice(
                    center.dimension(),
                    ChunkKey.containing(x, z)
            ).orElse(null);
            if (surface == null) {
                return false;
            }
            // Expects one claim by this route for every y from the subgrade bottom to the headroom
            // top. With subgrade 2, headroom 3 and a surface at 64, rows 62 and 63 are SUPPORT, 64
            // is SURFACE, and 65 to 67 are EXCAVATE.
            for (int y = center.y() - geometry.subgradeDepthBlocks();
                    y <= center.y() + geometry.vehicleHeadroomBlocks();
                    y++) {
                CompiledRouteSurfaceClaim claim = surface.claimAt(x, y, z).orElse(null);
                WritePhase expectedPhase = y < center.y()
                        ? WritePhase.SUPPORT
                        : y == center.y() ? WritePhase.SURFACE : WritePhase.EXCAVATE;
                // The surface row must be a bottom slab unless the height station's body is
                // FULL_BLOCK; every other row must be a full block.
                MaterialVariant expectedVariant = y == center.y()
                        && height.surfaceBody()
                        != VerifiedRouteSurfaceHeightProfile.SurfaceBody.FULL_BLOCK
                        ? MaterialVariant.BOTTOM_SLAB
                        : MaterialVariant.FULL_BLOCK;
                if (claim == null
                        || !claim.contributedBy(routeId)
                        || claim.write().phase() != expectedPhase
                        || claim.write().materialVariant() != expectedVariant) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns empty for equal endpoints, a Manhattan distance over 250000, or a budget below 2
     * stations; otherwise the last station always equals the destination.
     */
    private static Optional<List<HorizontalProfileStation>> horizontalProfileStations(
            RoadPosition fromPavement, RoadPosition toPavement, ProfileRouteShape shape,
            int maximumStations
    ) {
        long x = Math.abs((long)toPavement.x() - fromPavement.x());
        long z = Math.abs((long)toPavement.z() - fromPavement.z());
        long distance = Math.addExact(x, z);
        if (distance == 0L
                || distance > 250000L
                || maximumStations < 2) {
            return Optional.empty();
        }

        // Widens the spacing in steps of 8 up to 256 until the station budget fits.
        int canonicalSpacingBlocks = 32;
        // The spacing starts at 32 and grows by 8 up to 256; if the count still exceeds the budget
        // at 256, the result is empty.
        while (canonicalSpacingBlocks < 256
                && profileStationCount(x, z, canonicalSpacingBlocks) > maximumStations) {
            canonicalSpacingBlocks = Math.min(256, Math.addExact(canonicalSpacingBlocks, 8));
        }
        if (profileStationCount(x, z, canonicalSpacingBlocks) > maximumStations) {
            return Optional.empty();
        }
        ArrayList<HorizontalProfileStation> stations = new ArrayList<>();
        stations.add(new HorizontalProfileStation(
                fromPavement.x(),
                fromPavement.z(),
                0
        ));
        // floorDiv rounds toward negative infinity. From x 5 to x -2 the half-difference is
        // floorDiv(-7, 2) = -4, giving a midpoint of 1.
        int midX = Math.toIntExact(Math.addExact(
                fromPavement.x(),
                Math.floorDiv((long)toPavement.x() - fromPavement.x(), 2L)
        ));
        int midZ = Math.toIntExact(Math.addExact(
                fromPavement.z(),
                Math.floorDiv((long)toPavement.z() - fromPavement.z(), 2L)
        ));

        // Each shape appends legs toward its corner points in order, ending at the destination
        // pavement.
        switch (shape) {
            case X_THEN_Z -> {
                appendProfileLeg(stations, toPavement.x(), fromPavement.z(), canonicalSpacingBlocks);
                appendProfileLeg(stations, toPavement.x(), toPavement.z(), canonicalSpacingBlocks);
            }
            case Z_THEN_X -> {
                appendProfileLeg(stations, fromPavement.x(), toPavement.z(), canonicalSpacingBlocks);
                appendProfileLeg(stations, toPavement.x(), toPavement.z(), canonicalSpacingBlocks);
            }
            case X_MIDLINE -> {
                appendProfileLeg(stations, midX, fromPavement.z(), canonicalSpacingBlocks);
                appendProfileLeg(stations, midX, toPavement.z(), canonicalSpacingBlocks);
                appendProfileLeg(stations, toPavement.x(), toPavement.z(), canonicalSpacingBlocks);
            }
            case Z_MIDLINE -> {
                appendProfileLeg(stations, fromPavement.x(), midZ, canonicalSpacingBlocks);
                appendProfileLeg(stations, toPavement.x(), midZ, canonicalSpacingBlocks);
                appendProfileLeg(stations, toPavement.x(), toPavement.z(), canonicalSpacingBlocks);
            }
        }

        // Re-checks the finished list against the budget and the destination, since the legs
        // themselves are built without knowing the budget.
        if (stations.size() > maximumStations
                || stations.getLast().x() != toPavement.x()
                || stations.getLast().z() != toPavement.z()) {
            return Optional.empty();
        }
        return Optional.of(List.copyOf(stations));
    }

    /**
     * Returns empty unless at least one endpoint tangent is required. The path then runs through
     * tangent control points and the shape's corners, and horizontalWaypointProfileStations builds
     * the stations.
     */
    private static Optional<List<HorizontalProfileStation>> endpointBoundProfileStations(
            RoadPosition fromPavement, RoadPosition toPavement, ProfileRouteShape shape,
            long distance, int maximumStations, EndpointTangentConstraint tangents
    ) {
        if (!tangents.startRequired() && !tangents.endRequired()) {
            return Optional.empty();
        }

        // Required tangents pin a control point six blocks along the endpoint's direction.
        Optional<HorizontalWaypoint> startControl = shiftedEndpointWaypoint(
                fromPavement,
                tangents.startStepX(),
                tangents.startStepZ(),
                tangents.startRequired()
                        ? 6
                        : 0
        );
        Optional<HorizontalWaypoint> endControl = shiftedEndpointWaypoint(
                toPavement,
                tangents.endStepX(),
                tangents.endStepZ(),
                tangents.endRequired()
                        ? -6
                        : 0
        );
        // An overflowing shift gives an empty result instead of throwing.
        if (startControl.isEmpty() || endControl.isEmpty()) {
            return Optional.empty();
        }
        HorizontalWaypoint printedStartControl = startControl.orElseThrow();
        HorizontalWaypoint printedEndControl = endControl.orElseThrow();
        int midX = midpointCoordinate(printedStartControl.x(), printedEndControl.x());
        int midZ = midpointCoordinate(printedStartControl.z(), printedEndControl.z());
        // The control order is start, start control, shape corners, end control, end; consecutive
        // repeats are dropped as they are added.
        ArrayList<HorizontalWaypoint> controls = new ArrayList<>(7);
        appendDistinctWaypoint(controls, new HorizontalWaypoint(
                fromPavement.x(),
                fromPavement.z()
        ));
        appendDistinctWaypoint(controls, printedStartControl);
        switch (shape) {
            // The single corner uses the end control's x and the start control's z, so the path
            // goes along x first.
            case X_THEN_Z -> appendDistinctWaypoint(controls, new HorizontalWaypoint(
                    printedEndControl.x(),
                    printedStartControl.z()
            ));
            case Z_THEN_X -> appendDistinctWaypoint(controls, new HorizontalWaypoint(
                    printedStartControl.x(),
                    printedEndControl.z()
            ));
            case X_MIDLINE -> {
                appendDistinctWaypoint(controls, new HorizontalWaypoint(
                        midX,
                        printedStartControl.z()
                ));
                appendDistinctWaypoint(controls, new HorizontalWaypoint(
                        midX,
                        printedEndControl.z()
                ));
            }
            case Z_MIDLINE -> {
                appendDistinctWaypoint(controls, new HorizontalWaypoint(
                        printedStartControl.x(),
                        midZ
                ));
                appendDistinctWaypoint(controls, new HorizontalWaypoint(
                        printedEndControl.x(),
                        midZ
                ));
            }
        }
        appendDistinctWaypoint(controls, printedEndControl);
        appendDistinctWaypoint(controls, new HorizontalWaypoint(
                toPavement.x(),
                toPavement.z()
        ));
        // Fewer than two controls are left only when every control point collapsed onto one point.
        if (controls.size() < 2) {
            return Optional.empty();
        }
        // The endpoints are removed, so only the interior controls are passed on together with
        // both pavement points.
        List<HorizontalWaypoint> interiorControls = List.copyOf(
                controls.subList(1, controls.size() - 1)
        );
        return horizontalWaypointProfileStations(
                fromPavement,
                toPavement,
                interiorControls,
                distance,
                maximumStations
        );
    }

    /**
     * Returns the pavement point moved shiftBlocks along the step; a shift of 0 returns the point
     * unchanged, and any int overflow gives empty.
     */
    private static Optional<HorizontalWaypoint> shiftedEndpointWaypoint(
            RoadPosition pavement, int stepX, int stepZ, int shiftBlocks
    ) {
        try {
            return Optional.of(new HorizontalWaypoint(
                    Math.addExact(
                            pavement.x(),
                            Math.multiplyExact(stepX, shiftBlocks)
                    ),
                    Math.addExact(
                            pavement.z(),
                            Math.multiplyExact(stepZ, shiftBlocks)
                    )
            ));
        } catch (ArithmeticException ignored) {
            return Optional.empty();
        }
    }

    private static void appendDistinctWaypoint(
            List<HorizontalWaypoint> controls, HorizontalWaypoint waypoint
    ) {
        // Only a repeat of the last waypoint is skipped; a point repeated further back is kept.
        if (controls.isEmpty() || !controls.getLast().equals(waypoint)) {
            controls.add(waypoint);
        }
    }

}
