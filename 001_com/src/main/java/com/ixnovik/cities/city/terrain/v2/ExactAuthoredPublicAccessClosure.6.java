package com.ixnovik.cities.city.terrain.v2;
import com.ixnovik.cities.city.catalog.CityBuildingMetadataAdapter;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

public final class ExactAuthoredPublicAccessClosure {

    public enum ConnectorLandingKind {
        START,
        TURN,
        END
    }

    /**
     * These reasons key the map merged across all rejected candidates.
     */
    public enum ConnectorRejectionReason {
        EDGE_GUARD_SCOPE_OR_GEOMETRY,
        SPAWN_LANDING_RESERVATION,
        LANDING_SAFE_GRADE,
        HANDOFF_PLANE,
        INTERVENTION_DOMAIN,
        VEHICLE_SURFACE_OVERLAP,
        ROAD_INTERVENTION_CONFLICT,
        NATIVE_SOURCE_OR_PADDING_OVERLAP,
        THROAT_CONNECTOR_OVERLAP,
        WORLD_HEIGHT
    }

    /**
     * anchorStation indexes the centerline station the landing belongs to. Set.copyOf collapses
     * duplicate columns, so cells that fold onto fewer than nine distinct columns fail the 3x3
     * check.
     */
    private record LandingGradeFootprint(int anchorStation, Set<Long> columns) {
        private LandingGradeFootprint {
            require(anchorStation >= 0, "Connector grade landing station is negative");
            columns = Set.copyOf(Objects.requireNonNull(columns, "connector grade landing columns"));
            require(columns.size() == 9,
                    "Connector grade landing footprint is not exactly 3x3");
        }
    }

    private static <T> T tryPublicConnectorRoutes(
            ExactTerracePadResolver.ResolvedPad start,
            CatalogPlacementTransform.WorldPosition startDoor,
            CatalogPlacementTransform.WorldPosition endDoor,
            CityBuildingMetadataAdapter.Direction startOutward,
            ConnectorSearchWork work,
            Function<List<CatalogPlacementTransform.WorldPosition>, T> connector) {
        var candidates = connectorHorizontalCandidates(startDoor, endDoor, startOutward);
        // The max bounds are exclusive, and addExact throws rather than wrapping on very large
        // origins.
        var startPlacement = new TerracedCoarseLayoutSolver.BlockRect(
                start.origin().x(),
                start.origin().z(),
                Math.addExact(start.origin().x(), start.width()),
                Math.addExact(start.origin().z(), start.depth()));
        // A start is directed only when the door lies on the pad's boundary row or column on the
        // side opposite startOutward; otherwise the pad-containment check is skipped.
        boolean directedStart = switch (startOutward) {
            case NORTH -> startDoor.z() == startPlacement.maxZExclusive() - 1;
            case EAST -> startDoor.x() == startPlacement.minX();
            case SOUTH -> startDoor.z() == startPlacement.minZ();
            case WEST -> startDoor.x() == startPlacement.maxXExclusive() - 1;
        };
        ConnectorGeometryRejection firstRejection = null;
        ConnectorGeometryRejection lastRejection = null;
        var aggregateRejections = new EnumMap<ConnectorRejectionReason, Long>(
                ConnectorRejectionReason.class);
        var failureMessages = new ArrayList<String>();
        // First pass tries the proportional grade profile; the second retries with the early profile
        // only where it differs.
        for (int pass = 0; pass < 2; pass++) {
            boolean microscopicOnly = pass == 1;
            int candidateIndex = 0;
            for (var candidate : candidates) {
                candidateIndex++;
                var candidateStart = horizontalWorldPosition(
                        candidate.getFirst(),
                        startDoor.y());
                // Needs at least two centers, since get(1) throws for a single-station candidate.
                var candidateOutward = cardinalDirection(
                        candidateStart,
                        horizontalWorldPosition(candidate.get(1), startDoor.y()));
                // The second pass skips candidates whose early profile would give the same
                // heights, so only different geometry is retried.
                if (microscopicOnly
                        && !hasDifferentEarlyConnectorProfile(
                                startDoor,
                                endDoor,
                                candidate,
                                candidateOutward,
                                startOutward,
                                work)) {
                    continue;
                }
                try {
                    // Called for each attempted candidate, with its station count, before any
                    // geometry is validated.
                    work.reserve(0L, candidate.size());
                    if (directedStart) {
                        requireConnectorGeometry(
                                directedPublicStartInsidePad(
                                        startDoor,
                                        candidateOutward,
                                        startPlacement,
                                        work),
                                ConnectorRejectionReason.INTERVENTION_DOMAIN,
                                "Directed public boundary START9 escapes its actual "
                                        + "S5 pad: start="
                                        + startDoor
                                        + ", entry="
                                        + candidateOutward
                                        + ", pad="
                                        + start.id());
                    }
                    // The candidate's first-step direction is passed as the entry direction and
                    // the pad's outward direction as the exit direction. The first candidate that
                    // builds and passes the callback is returned, so later candidates and the
                    // second pass are not tried.
                    return Objects.requireNonNull(
                            connector.apply(connectorWorldCenters(
                                    startDoor,
                                    endDoor,
                                    candidate,
                                    candidateOutward,
                                    startOutward,
                                    microscopicOnly)),
                            "validated public connector geometry");
                } catch (ConnectorGeometryRejection rejection) {
                    // Reasons from every rejected candidate in both passes are merged. The first
                    // and last messages go into the final exception, with the last rejection as
                    // its cause.
                    mergeConnectorRejections(aggregateRejections, rejection);
                    failureMessages.add(boundedConnectorFailureMessage(
                            "public_route_rejected{start="
                                    + startDoor
                                    + ", route_index="
                                    + candidateIndex
                                    + ", profile="
                                    + (microscopicOnly
                                            ? "EARLY"
                                            : "PROPORTIONAL")
                                    + ", reasons="
                                    + rejection.reasons
                                    + ", message="
                                    + rejection.getMessage()
                                    + "}"));
                    if (firstRejection == null) {
                        firstRejection = rejection;
                    }
                    lastRejection = rejection;
                }
            }
        }
        // Also reached when there are no candidates, in which case first and last read "none".
        throw new ConnectorGeometryRejection(
                aggregateRejections,
                "No bounded three-wide public connector fits its exact S5/S6 domains: "
                        + "pad="
                        + start.id()
                        + ", outward="
                        + startOutward
                        + ", start="
                        + startDoor
                        + ", port="
                        + endDoor
                        + ", candidates="
                        + candidates.size()
                        + ", first="
                        + (firstRejection == null
                                ? "none"
                                : firstRejection.getMessage())
                        + ", last="
                        + (lastRejection == null
                                ? "none"
                                : lastRejection.getMessage()),
                lastRejection,
                failureMessages);
    }

    private static boolean hasDifferentEarlyConnectorProfile(
            CatalogPlacementTransform.WorldPosition start,
            CatalogPlacementTransform.WorldPosition end,
            List<int[]> centerline,
            CityBuildingMetadataAdapter.Direction startOutward,
            CityBuildingMetadataAdapter.Direction endOutward,
            ConnectorSearchWork work) {
        work.inspectConnectorGeometry(centerline.size());
        int rise = Math.subtractExact(end.y(), start.y());
        int height = Math.abs(rise);
        int gradeEdges = landingSafeGradeEdges(
                centerline,
                startOutward,
                endOutward,
                Integer.signum(rise))
                .cardinality();
        // Only when 0 < height < gradeEdges do the two profiles differ. At height == gradeEdges
        // every grade edge rises one block either way, and a taller rise is rejected by both.
        // Example: height 2 over 4 edges gives 0,1,1,2 rounded down and 1,1,2,2 rounded up.
        return height > 0 && height < gradeEdges;
    }

    private static void requireVehicleDisjoint(
            GeneratedConnector connector,
            ExactTerracedLocalRoadNetworkSolver.Receipt vehicleSurface) {
        // The connector must have been built against this same road receipt, checked by root hash
        // before any cell is compared.
        requireRootEquals(
                connector.exactRoadNetworkReceiptRootSha256(),
                vehicleSurface.rootSha256(),
                "connector vehicle-surface source");
        for (var band : connector.widthBands()) {
            for (var cell : band.surfaceCells()) {
                requireConnectorGeometry(
                        !vehicleSurface.overlapsVehicleSurface(
                                cell.x(),
                                cell.y(),
                                cell.z()),
                        ConnectorRejectionReason.VEHICLE_SURFACE_OVERLAP,
                        "Generated connector band intersects an exact S6 vehicle surface: "
                                + cell);
            }
        }
        for (var landing : connector.landings()) {
            for (var cell : landing.surfaceCells()) {
                requireConnectorGeometry(
                        !vehicleSurface.overlapsVehicleSurface(
                                cell.x(),
                                cell.y(),
                                cell.z()),
                        ConnectorRejectionReason.VEHICLE_SURFACE_OVERLAP,
                        "Generated connector landing intersects an exact S6 vehicle surface: "
                                + cell);
            }
        }
    }

    private static void requireVehicleDisjoint(
            List<CatalogPlacementTransform.WorldPosition> cells,
            ExactTerracedLocalRoadNetworkSolver.Receipt vehicleSurface,
            String subject) {
        for (var cell : cells) {
            requireConnectorGeometry(
                    !vehicleSurface.overlapsVehicleSurface(
                            cell.x(),
                            cell.y(),
                            cell.z()),
                    ConnectorRejectionReason.VEHICLE_SURFACE_OVERLAP,
                    subject + " intersects an exact S6 vehicle surface: " + cell);
        }
    }

    private static void requireCellsInDomains(
            List<CatalogPlacementTransform.WorldPosition> cells,
            List<HorizontalDomain> domains,
            String message) {
        for (var cell : cells) {
            // A cell passes if any domain holds its x,z column, so an empty domain list rejects
            // every cell.
            requireConnectorGeometry(
                    domains.stream().anyMatch(
                            domain -> domain.contains(cell.x(), cell.z())),
                    ConnectorRejectionReason.INTERVENTION_DOMAIN,
                    message + ": " + cell);
        }
    }

    private static void requireThroatConnectorCompatible(
            List<CatalogPlacementTransform.WorldPosition> throatCells,
            GeneratedConnector connector) {
        // A connector with no START landing fails here with NoSuchElementException rather than a
        // geometry rejection.
        var startLanding = connector.landings().stream()
                .filter(landing -> landing.kind() == ConnectorLandingKind.START)
                .findFirst()
                .orElseThrow()
                .surfaceCells()
                .stream()
                .collect(Collectors.toUnmodifiableSet());
        // Each throat cell is compared only with connector cells in the same x,z column.
        var connectorByColumn = connectorCells(connector).stream()
                .collect(Collectors.groupingBy(
                        ExactAuthoredPublicAccessClosure::horizontalColumnKey));
        for (var throatCell : throatCells) {
            for (var connectorCell : connectorByColumn.getOrDefault(
                    horizontalColumnKey(throatCell),
                    List.of())) {
                int height = Math.abs(Math.subtractExact(
                        throatCell.y(),
                        connectorCell.y()));
                // Cells sharing a column need three blocks of clearance unless they are the same START landing cell.
                requireConnectorGeometry(
                        height >= 3
                                || height == 0
                                        && startLanding.contains(connectorCell),
                        ConnectorRejectionReason.THROAT_CONNECTOR_OVERLAP,
                        "Entrance throat intersects incompatible generated connector "
                                + "geometry: "
                                + throatCell
                                + " / "
                                + connectorCell);
            }
        }
    }

    private static List<int[]> connectorHorizontalCenters(
            CatalogPlacementTransform.WorldPosition start,
            CatalogPlacementTransform.WorldPosition end,
            CityBuildingMetadataAdapter.Direction startOutward,
            boolean microscopicGrade) {
        // The early profile turns only after the full outward distance; the proportional one turns
        // at station 0.
        return connectorHorizontalCenters(
                start,
                end,
                startOutward,
                microscopicGrade
                        ? outwardDistance(start, end, startOutward)
                        : 0);
    }

    private static int outwardDistance(
            CatalogPlacementTransform.WorldPosition start,
            CatalogPlacementTransform.WorldPosition end,
            CityBuildingMetadataAdapter.Direction startOutward) {
        // The result is signed: negative when end lies behind start along the outward direction.
        return switch (startOutward) {
            case NORTH -> Math.subtractExact(start.z(), end.z());
            case EAST -> Math.subtractExact(end.x(), start.x());
            case SOUTH -> Math.subtractExact(end.z(), start.z());
            case WEST -> Math.subtractExact(start.x(), end.x());
        };
    }

    private static void appendInsetSidewalkApproaches(
            List<List<int[]>> orderedRoutes,
            CatalogPlacementTransform.WorldPosition start,
            CatalogPlacementTransform.WorldPosition end,
            CityBuildingMetadataAdapter.Direction outward) {
        // Adds routes that turn 1, 2 and 3 steps short of the full outward distance, stopping once
        // the turn would fall at or behind the start. Example: a distance of 5 adds turns at 4, 3
        // and 2, a distance of 2 adds only 1, and a distance of 1 adds nothing.
        int rawDistance = outwardDistance(start, end, outward);
        for (int retreat = 1; retreat <= 3; retreat++) {
            int inset = Math.subtractExact(rawDistance, retreat);
            if (inset <= 0) {
                break;
            }
            var route = connectorHorizontalCenters(
                    start,
                    end,
                    outward,
                    inset);
            // A route with the same centerline as an existing one is not appended again.
            if (orderedRoutes.stream().noneMatch(
                    existing -> sameHorizontalRoute(existing, route))) {
                orderedRoutes.add(route);
            }
        }
    }

    private static List<int[]> connectorHorizontalCenters(
            CatalogPlacementTransform.WorldPosition start,
            CatalogPlacementTransform.WorldPosition end,
            CityBuildingMetadataAdapter.Direction startOutward,
            int microscopicOutwardSteps) {
        Objects.requireNonNull(start, "connector start");
        Objects.requireNonNull(end, "connector end");
        Objects.requireNonNull(startOutward, "connector outward direction");
        int deltaX = Math.subtractExact(end.x(), start.x());
        int deltaZ = Math.subtractExact(end.z(), start.z());
        int outwardAlignment = switch (startOutward) {
            case NORTH -> Math.negateExact(deltaZ);
            case EAST -> deltaX;
            case SOUTH -> deltaZ;
            case WEST -> Math.negateExact(deltaX);
        };
        int lateral = switch (startOutward) {
            case NORTH, SOUTH -> Math.abs(deltaX);
            case EAST, WEST -> Math.abs(deltaZ);
        };
        int totalEdges = Math.addExact(
                outwardAlignment,
                lateral);
        // The end must lie at least one step ahead in the outward direction, so a purely lateral
        // or backward end is rejected.
        require(
                outwardAlignment >= 1 && totalEdges >= 1,
                "Generated public connector must reach a distinct outer S6 port");
        // A turn of 0 takes the lateral shift first; a turn of outwardAlignment takes it last,
        // after the full forward run.
        int turn = microscopicOutwardSteps;
        require(
                turn >= 0 && turn <= outwardAlignment,
                "Generated public connector turn escapes its forward run");
        // The station count totalEdges+1 is capped at 1048576, and the long addition keeps this
        // check from overflowing.
        require(
                Math.addExact(totalEdges, 1L)
                        <= 1048576L,
                "Generated connector route exceeds its station budget");
        // lateralSign is 0 when no lateral shift is needed, and the lateral loop then does not
        // run.
        int lateralSign = switch (startOutward) {
            case NORTH, SOUTH -> Integer.signum(deltaX);
            case EAST, WEST -> Integer.signum(deltaZ);
        };
        // Route: outward run up to the turn, the full lateral shift, then the rest of the outward run.
        var centers = new ArrayList<int[]>(totalEdges + 1);
        int x = start.x();
        int z = start.z();
        // Example: NORTH from (0,0) to (3,-5) with turn 2 gives
        // (0,0),(0,-1),(0,-2),(1,-2),(2,-2),(3,-2),(3,-3),(3,-4),(3,-5), which is 8 edges and 9
        // centers.
        centers.add(new int[] { x, z });
        for (int step = 0; step < turn; step++) {
            int[] next = outwardStep(x, z, startOutward);
            x = next[0];
            z = next[1];
            centers.add(next);
        }
        for (int step = 0; step < lateral; step++) {
            if (startOutward == CityBuildingMetadataAdapter.Direction.NORTH
                    || startOutward == CityBuildingMetadataAdapter.Direction.SOUTH) {
                x = Math.addExact(x, lateralSign);
            } else {
                z = Math.addExact(z, lateralSign);
            }
            centers.add(new int[] { x, z });
        }
        for (int step = turn; step < outwardAlignment; step++) {
            int[] next = outwardStep(x, z, startOutward);
            x = next[0];
            z = next[1];
            centers.add(next);
        }
        require(
                centers.size() == totalEdges + 1
                        && centers.getLast()[0] == end.x()
                        && centers.getLast()[1] == end.z(),
                "Generated connector failed to reach its exact S6 sidewalk center");
        return List.copyOf(centers);
    }

    private static int[] outwardStep(
            int x,
            int z,
            CityBuildingMetadataAdapter.Direction outward) {
        // NORTH decreases z and EAST increases x, matching the signs in outwardDistance.
        return switch (outward) {
            case NORTH -> new int[] { x, Math.subtractExact(z, 1) };
            case EAST -> new int[] { Math.addExact(x, 1), z };
            case SOUTH -> new int[] { x, Math.addExact(z, 1) };
            case WEST -> new int[] { Math.subtractExact(x, 1), z };
        };
    }

    private static List<CatalogPlacementTransform.WorldPosition> connectorWorldCenters(
            CatalogPlacementTransform.WorldPosition start,
            CatalogPlacementTransform.WorldPosition end,
            List<int[]> horizontalCenters,
            CityBuildingMetadataAdapter.Direction startOutward,
            CityBuildingMetadataAdapter.Direction endOutward) {
        // Uses the proportional, round-down height profile.
        return connectorWorldCenters(
                start,
                end,
                horizontalCenters,
                startOutward,
                endOutward,
                false);
    }

    private static List<CatalogPlacementTransform.WorldPosition> connectorWorldCenters(
            CatalogPlacementTransform.WorldPosition start,
            CatalogPlacementTransform.WorldPosition end,
            List<int[]> horizontalCenters,
            CityBuildingMetadataAdapter.Direction startOutward,
            CityBuildingMetadataAdapter.Direction endOutward,
            boolean microscopicGrade) {
        Objects.requireNonNull(start, "connector vertical start");
        Objects.requireNonNull(end, "connector vertical end");
        Objects.requireNonNull(horizontalCenters, "connector horizontal centerline");
        Objects.requireNonNull(startOutward, "connector vertical entry direction");
        Objects.requireNonNull(endOutward, "connector vertical outward direction");
        int totalEdges = horizontalCenters.size() - 1;
        int rise = Math.subtractExact(end.y(), start.y());
        require(
                totalEdges >= 0
                        && !horizontalCenters.isEmpty()
                        && horizontalCenters.getFirst()[0] == start.x()
                        && horizontalCenters.getFirst()[1] == start.z()
                        && horizontalCenters.getLast()[0] == end.x()
                        && horizontalCenters.getLast()[1] == end.z(),
                "Generated public connector horizontal endpoints differ from its binding");
        // A single-station connector is valid only when start and end match, height included.
        if (totalEdges == 0) {
            requireConnectorGeometry(
                    start.equals(end),
                    ConnectorRejectionReason.LANDING_SAFE_GRADE,
                    "Zero-length public connector cannot realize a height transition");
            return List.of(start);
        }
        validateHorizontalCenterline(horizontalCenters);
        int riseSign = Integer.signum(rise);
        var activeEdges = landingSafeGradeEdges(
                horizontalCenters,
                startOutward,
                endOutward,
                riseSign);
        int availableEdges = activeEdges.cardinality();
        int height = Math.abs(rise);
        // Each grade edge may climb at most one block, so the rise cannot exceed the number of
        // landing-safe edges.
        requireConnectorGeometry(
                height <= availableEdges,
                ConnectorRejectionReason.LANDING_SAFE_GRADE,
                "Generated public connector lacks sufficient landing-safe grade run: "
                        + "rise="
                        + height
                        + ", available_grade_edges="
                        + availableEdges
                        + ", total_edges="
                        + totalEdges);
        var worldCenters = new ArrayList<CatalogPlacementTransform.WorldPosition>(
                horizontalCenters.size());
        int activePrefix = 0;
        int lastDelta = 0;
        // Heights rise only on grade edges; the early profile rounds each step up instead of down.
        for (int index = 0; index <= totalEdges; index++) {
            // Non-grade edges carry lastDelta forward unchanged, keeping landings and forced-flat
            // runs level.
            if (index > 0 && activeEdges.get(index)) {
                activePrefix = Math.addExact(activePrefix, 1);
                int scaledProgress = Math.multiplyExact(activePrefix, height);
                // After the k-th grade edge the delta is floor(k*h/n), or ceil(k*h/n) for the
                // early profile. With h <= n each step is at most one block, and k == n yields
                // exactly h. Example h=3, n=4: 0,1,2,3 down and 1,2,3,3 up.
                lastDelta = availableEdges == 0
                        ? 0
                        : Math.floorDiv(
                                microscopicGrade
                                        ? Math.addExact(
                                                scaledProgress,
                                                availableEdges - 1)
                                        : scaledProgress,
                                availableEdges);
            }
            worldCenters.add(new CatalogPlacementTransform.WorldPosition(
                    horizontalCenters.get(index)[0],
                    Math.addExact(start.y(), Math.multiplyExact(riseSign, lastDelta)),
                    horizontalCenters.get(index)[1]));
        }
        // Checks the rounding: the last active edge must land at exactly the port height.
        require(
                worldCenters.getLast().equals(end),
                "Generated connector height interpolation missed the exact S6 port");
        return List.copyOf(worldCenters);
    }

    // Marks the edges that may change height: those neither forced flat by overlapping landing
    // footprints nor touching a landing column on their lower side.
    private static BitSet landingSafeGradeEdges(
            List<int[]> horizontalCenters,
            CityBuildingMetadataAdapter.Direction startOutward,
            CityBuildingMetadataAdapter.Direction endOutward,
            int riseSign) {
        Objects.requireNonNull(
                horizontalCenters,
                "connector grade horizontal centerline");
        Objects.requireNonNull(startOutward, "connector grade entry direction");
        Objects.requireNonNull(endOutward, "connector grade outward direction");
        require(
                riseSign >= -1 && riseSign <= 1,
                "Connector grade sign is outside its block-step contract");
        validateHorizontalCenterline(horizontalCenters);
        int totalEdges = horizontalCenters.size() - 1;
        var activeEdges = new BitSet(Math.addExact(totalEdges, 1));
        // A zero-length or flat connector gets no grade edges, so the caller then accepts only
        // height 0.
        if (totalEdges <= 0 || riseSign == 0) {
            return activeEdges;
        }
        var horizontalEndpoints =
                new ArrayList<CatalogPlacementTransform.WorldPosition>(horizontalCenters.size());
        for (var center : horizontalCenters) {
            horizontalEndpoints.add(horizontalWorldPosition(center, 0));
        }
        var landingCells = new ArrayList<List<CatalogPlacementTransform.WorldPosition>>(
                horizontalEndpoints.size());
        for (int index = 0; index <= totalEdges; index++) {
            // The last station uses a cross-section oriented by endOutward; every other station
            // uses its band cells along the route.
            landingCells.add(index == totalEdges
                    ? connectorCrossSection(
                            horizontalEndpoints.get(index),
                            endOutward)
                    : connectorBandCells(
                            horizontalEndpoints.get(index),
                            horizontalEndpoints,
                            index));
        }
        // This is the direction of the first step. The start footprint is directed only when the
        // entry direction matches it; otherwise a square around station 0 is used.
        var startAnchoredDirection = cardinalDirection(
                horizontalEndpoints.get(0),
                horizontalEndpoints.get(1));
        var landingFootprints =
                new ArrayList<LandingGradeFootprint>();
        var landingColumns = new LinkedHashSet<Long>();
        addLandingGradeFootprint(
                landingFootprints,
                landingColumns,
                0,
                startOutward == startAnchoredDirection
                        ? directedLandingCells(
                                landingCells.getFirst(),
                                startAnchoredDirection,
                                true)
                        : squareLandingCells(
                                horizontalEndpoints.getFirst()));
        // A TURN footprint is added at each interior station where the step direction changes;
        // straight stations get none.
        for (int index = 1; index < totalEdges; index++) {
            if (cardinalDirection(
                    horizontalEndpoints.get(index - 1),
                    horizontalEndpoints.get(index))
                    != cardinalDirection(
                            horizontalEndpoints.get(index),
                            horizontalEndpoints.get(index + 1))) {
                addLandingGradeFootprint(
                        landingFootprints,
                        landingColumns,
                        index,
                        squareLandingCells(
                                horizontalEndpoints.get(index)));
            }
        }
        // The end footprint is always directed along endOutward and anchored at the last station.
        addLandingGradeFootprint(
                landingFootprints,
                landingColumns,
                totalEdges,
                directedLandingCells(
                        landingCells.getLast(),
                        endOutward,
                        false));
        var forcedBoundaries = new BitSet(Math.addExact(totalEdges, 1));
        var endpointColumns = new ArrayList<Set<Long>>(landingCells.size());
        for (int endpoint = 0; endpoint <= totalEdges; endpoint++) {
            var columns = landingCells.get(endpoint).stream()
                    .map(ExactAuthoredPublicAccessClosure::horizontalColumnKey)
                    .collect(Collectors.toUnmodifiableSet());
            endpointColumns.add(columns);
            // A station whose cross-section overlaps a footprint must be level with that
            // footprint's anchor, so the edges between them are forced flat.
            for (var footprint : landingFootprints) {
                if (!Collections.disjoint(columns, footprint.columns())) {
                    forceFlatBetween(
                            forcedBoundaries,
                            endpoint,
                            footprint.anchorStation());
                }
            }
        }
        // Two overlapping footprints must share one height, so the edges between their anchors are
        // forced flat as well.
        for (int first = 0; first < landingFootprints.size(); first++) {
            for (int second = first + 1; second < landingFootprints.size(); second++) {
                var left = landingFootprints.get(first);
                var right = landingFootprints.get(second);
                if (!Collections.disjoint(left.columns(), right.columns())) {
                    forceFlatBetween(
                            forcedBoundaries,
                            left.anchorStation(),
                            right.anchorStation());
                }
            }
        }
        // Bit i stands for the edge from station i-1 to station i, so bit 0 is never set and the
        // cardinality counts the edges allowed to change height.
        for (int boundary = 1; boundary <= totalEdges; boundary++) {
            // The station tested is the higher end of the edge: the arriving station when rising,
            // the departing one when falling. If its cross-section shares a column with any
            // landing footprint, the edge stays flat.
            boolean intersectsLanding = endpointColumns
                    .get(riseSign > 0 ? boundary : boundary - 1)
                    .stream()
                    .anyMatch(landingColumns::contains);
            if (!forcedBoundaries.get(boundary) && !intersectsLanding) {
                activeEdges.set(boundary);
            }
        }
        return activeEdges;
    }

}
