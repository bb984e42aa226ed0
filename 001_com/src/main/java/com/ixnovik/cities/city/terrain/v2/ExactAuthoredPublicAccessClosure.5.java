package com.ixnovik.cities.city.terrain.v2;
import com.ixnovik.cities.city.catalog.CityBuildingMetadataAdapter;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

/**
 * Decides where a public-space connector may start on its pad and which horizontal centerlines can
 * carry the rise to the sidewalk. Every landing must stay on the connector side of the sidewalk
 * handoff plane.
 */
public final class ExactAuthoredPublicAccessClosure {

    /**
     * Returns both L-shaped routes from start to end. When start and end share x or z, the two
     * routes are equal and only one is returned.
     */
    private static List<List<int[]>> cardinalLRouteCandidates(
            CatalogPlacementTransform.WorldPosition start,
            CatalogPlacementTransform.WorldPosition end) {
        List<int[]> horizontalFirst = cardinalLRoute(start, end, true);
        List<int[]> verticalFirst = cardinalLRoute(start, end, false);
        return sameHorizontalRoute(horizontalFirst, verticalFirst)
                ? List.of(horizontalFirst)
                : List.of(horizontalFirst, verticalFirst);
    }

    private static List<int[]> cardinalLRoute(
            CatalogPlacementTransform.WorldPosition start,
            CatalogPlacementTransform.WorldPosition end,
            boolean horizontalFirst) {
        // Exact arithmetic throws ArithmeticException on overflow instead of wrapping. The route
        // holds stations + 1 points with both ends included: start (0,0) to (3,-2) gives 5
        // stations and 6 points.
        int deltaX = Math.subtractExact(end.x(), start.x());
        int deltaZ = Math.subtractExact(end.z(), start.z());
        int stations = Math.addExact(Math.abs(deltaX), Math.abs(deltaZ));
        // The sum is taken in long so the budget check itself cannot overflow. The check runs
        // before the list is sized.
        require(Math.addExact(stations, 1L) <= 1048576L,
                "Building throat route exceeds its station budget");
        ArrayList<int[]> route = new ArrayList<>(stations + 1);
        int x = start.x();
        int z = start.z();
        route.add(new int[]{x, z});
        if (horizontalFirst) {
            while (x != end.x()) {
                x = Math.addExact(x, Integer.signum(deltaX));
                route.add(new int[]{x, z});
            }
            while (z != end.z()) {
                z = Math.addExact(z, Integer.signum(deltaZ));
                route.add(new int[]{x, z});
            }
        } else {
            while (z != end.z()) {
                z = Math.addExact(z, Integer.signum(deltaZ));
                route.add(new int[]{x, z});
            }
            while (x != end.x()) {
                x = Math.addExact(x, Integer.signum(deltaX));
                route.add(new int[]{x, z});
            }
        }
        // The list is unmodifiable, but the int[] points inside it remain mutable arrays.
        return List.copyOf(route);
    }

    /**
     * Candidates come in priority order: the primary centerline, then the L-route midpoint variant
     * when it differs, then the inset sidewalk approaches. Callers use the first candidate that
     * passes.
     */
    private static List<List<int[]>> connectorHorizontalCandidates(
            CatalogPlacementTransform.WorldPosition padEnd,
            CatalogPlacementTransform.WorldPosition sidewalkEnd,
            CityBuildingMetadataAdapter.Direction outward) {
        List<int[]> primary = connectorHorizontalCenters(padEnd, sidewalkEnd, outward, false);
        List<int[]> lRouteMidpoint = connectorHorizontalCenters(padEnd, sidewalkEnd, outward, true);
        ArrayList<List<int[]>> alternatives = new ArrayList<>(5);
        alternatives.add(primary);
        if (!sameHorizontalRoute(primary, lRouteMidpoint)) {
            alternatives.add(lRouteMidpoint);
        }
        appendInsetSidewalkApproaches(alternatives, padEnd, sidewalkEnd, outward);
        return List.copyOf(alternatives);
    }

    static boolean hasLandingSafeConnectorGradeCapacity(
            CatalogPlacementTransform.WorldPosition padEnd,
            CatalogPlacementTransform.WorldPosition sidewalkEnd,
            CityBuildingMetadataAdapter.Direction outward) {
        return hasLandingSafeConnectorGradeCapacity(padEnd, sidewalkEnd, outward, null);
    }

    private static boolean hasLandingSafeConnectorGradeCapacity(
            CatalogPlacementTransform.WorldPosition padEnd,
            CatalogPlacementTransform.WorldPosition sidewalkEnd,
            CityBuildingMetadataAdapter.Direction outward,
            ConnectorSearchWork work) {
        Objects.requireNonNull(padEnd, "connector-capacity start");
        Objects.requireNonNull(sidewalkEnd, "connector-capacity end");
        Objects.requireNonNull(outward, "connector-capacity outward direction");
        for (List<int[]> centers : connectorHorizontalCandidates(padEnd, sidewalkEnd, outward)) {
            validateHorizontalCenterline(centers);
            // The approach is the direction of the first centerline step, so centers must hold at
            // least two points for get(1).
            CityBuildingMetadataAdapter.Direction approach = cardinalDirection(
                    horizontalWorldPosition(centers.getFirst(), 0),
                    horizontalWorldPosition(centers.get(1), 0));
            if (hasLandingSafeConnectorGradeCapacity(
                    centers, approach, padEnd, sidewalkEnd, outward, work)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Approach is fixed to the reverse of outward rather than the first segment's direction. The
     * origin therefore gets a square landing unless the first segment itself runs against outward.
     * This variant does no null checks and no work accounting.
     */
    static boolean hasBuildingApronConnectorGradeCapacity(
            CatalogPlacementTransform.WorldPosition padEnd,
            CatalogPlacementTransform.WorldPosition sidewalkEnd,
            CityBuildingMetadataAdapter.Direction outward) {
        for (List<int[]> centers : connectorHorizontalCandidates(padEnd, sidewalkEnd, outward)) {
            if (hasLandingSafeConnectorGradeCapacity(
                    centers, opposite(outward), padEnd, sidewalkEnd, outward)) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasLandingSafeConnectorGradeCapacity(
            List<int[]> centers,
            CityBuildingMetadataAdapter.Direction approach,
            CatalogPlacementTransform.WorldPosition padEnd,
            CatalogPlacementTransform.WorldPosition sidewalkEnd,
            CityBuildingMetadataAdapter.Direction outward) {
        return hasLandingSafeConnectorGradeCapacity(
                centers, approach, padEnd, sidewalkEnd, outward, null);
    }

    private static boolean hasLandingSafeConnectorGradeCapacity(
            List<int[]> centers,
            CityBuildingMetadataAdapter.Direction approach,
            CatalogPlacementTransform.WorldPosition padEnd,
            CatalogPlacementTransform.WorldPosition sidewalkEnd,
            CityBuildingMetadataAdapter.Direction outward,
            ConnectorSearchWork work) {
        // Geometry is charged to work before any check, so rejected candidates still count.
        if (work != null) {
            work.inspectConnectorGeometry(centers.size());
        }
        if (!respectsSidewalkHandoffPlane(
                centers, approach, sidewalkEnd, outward)) {
            return false;
        }
        // Each permitted grade edge absorbs one block of rise. A pad at y 64 and a sidewalk at 61
        // give rise 3 and direction -1, so at least three edges must be landing-safe for descent.
        // Zero rise always passes.
        int requiredRise = Math.abs(Math.subtractExact(sidewalkEnd.y(), padEnd.y()));
        int direction = Integer.signum(Math.subtractExact(sidewalkEnd.y(), padEnd.y()));
        long permitted = landingSafeGradeEdges(centers, approach, outward, direction)
                .cardinality();
        return requiredRise <= permitted;
    }

    private static boolean respectsSidewalkHandoffPlane(
            List<int[]> centers,
            CityBuildingMetadataAdapter.Direction approach,
            CatalogPlacementTransform.WorldPosition sidewalkEnd,
            CityBuildingMetadataAdapter.Direction outward) {
        validateHorizontalCenterline(centers);
        ArrayList<CatalogPlacementTransform.WorldPosition> nodes =
                new ArrayList<>(centers.size());
        for (int[] center : centers) {
            // All nodes are placed at sidewalk height, because only the horizontal side of the
            // plane is tested.
            nodes.add(horizontalWorldPosition(center, sidewalkEnd.y()));
        }
        int lastNode = nodes.size() - 1;
        ArrayList<List<CatalogPlacementTransform.WorldPosition>> nodeBands =
                new ArrayList<>(nodes.size());
        // Every node's band must lie on the connector side. The last node is checked with a
        // cross-section facing outward rather than a neighbour-based band.
        for (int index = 0; index <= lastNode; index++) {
            List<CatalogPlacementTransform.WorldPosition> band = index == lastNode
                    ? connectorCrossSection(nodes.get(index), outward)
                    : connectorBandCells(nodes.get(index), nodes, index);
            if (!onConnectorSideOfHandoffPlane(band, sidewalkEnd, outward)) {
                return false;
            }
            nodeBands.add(band);
        }

        CityBuildingMetadataAdapter.Direction inboundDirection = cardinalDirection(
                nodes.get(0), nodes.get(1));
        // The origin gets a directed landing only when the requested approach matches the
        // direction of the first segment. Otherwise a square landing around the first node is
        // checked.
        List<CatalogPlacementTransform.WorldPosition> origin = approach == inboundDirection
                ? directedLandingCells(nodeBands.getFirst(), inboundDirection, true)
                : squareLandingCells(nodes.getFirst());
        if (!onConnectorSideOfHandoffPlane(origin, sidewalkEnd, outward)) {
            return false;
        }
        // Each interior node where the route changes direction also needs its square landing on
        // the connector side. Straight-through nodes are covered by their band alone.
        for (int index = 1; index < lastNode; index++) {
            CityBuildingMetadataAdapter.Direction incoming = cardinalDirection(
                    nodes.get(index - 1), nodes.get(index));
            CityBuildingMetadataAdapter.Direction outgoing = cardinalDirection(
                    nodes.get(index), nodes.get(index + 1));
            if (incoming != outgoing) {
                List<CatalogPlacementTransform.WorldPosition> turn =
                        squareLandingCells(nodes.get(index));
                if (!onConnectorSideOfHandoffPlane(turn, sidewalkEnd, outward)) {
                    return false;
                }
            }
        }
        List<CatalogPlacementTransform.WorldPosition> publicLanding = directedLandingCells(
                nodeBands.getLast(), outward, false);
        return onConnectorSideOfHandoffPlane(publicLanding, sidewalkEnd, outward);
    }

    /**
     * Distance zero, on the plane itself, counts as the connector side. An empty cell list passes,
     * because allMatch is true for an empty stream.
     */
    private static boolean onConnectorSideOfHandoffPlane(
            List<CatalogPlacementTransform.WorldPosition> cells,
            CatalogPlacementTransform.WorldPosition sidewalkEnd,
            CityBuildingMetadataAdapter.Direction outward) {
        return cells.stream().allMatch(cell -> outwardDistance(
                cell, sidewalkEnd, outward) >= 0);
    }

    private static GeneratedConnector generatedPublicSpaceConnector(
            String structureId,
            ExactTerracePadResolver.ResolvedPublicSpacePad pad,
            CityBuildingMetadataAdapter.Direction outward,
            PadAccessBinding access,
            ExactTerracedLocalRoadNetworkSolver.Receipt road,
            ConnectorSearchWork work,
            int structurePerimeterCells,
            int requestedPadAccessCells) {
        // The edge start is one block below the pad surface, and the bounds are half-open with max
        // = origin + size. engineeredPublicConnectorStart builds the same values and must stay in
        // step.
        CatalogPlacementTransform.WorldPosition edgeStart = new CatalogPlacementTransform.WorldPosition(
                pad.accessX(), Math.subtractExact(pad.surfaceY(), 1), pad.accessZ());
        TerracedCoarseLayoutSolver.BlockRect padBounds = new TerracedCoarseLayoutSolver.BlockRect(
                pad.origin().x(), pad.origin().z(),
                Math.addExact(pad.origin().x(), pad.width()),
                Math.addExact(pad.origin().z(), pad.depth()));
        List<CatalogPlacementTransform.WorldPosition> starts = engineeredPublicConnectorStarts(
                edgeStart, padBounds, access.sidewalkPortCenter(), outward, work);
        // Only ConnectorGeometryRejection becomes the exhausted-portfolio error. Other exceptions
        // pass through.
        try {
            return firstSuccessfulNearestCandidate(
                    starts,
                    start -> generatedConnector(
                            structureId, pad, start, outward, access, road, work,
                            structurePerimeterCells, requestedPadAccessCells),
                    "public connector pad=" + pad.id()
                            + ", outward=" + outward
                            + ", edge=" + edgeStart
                            + ", port=" + access.sidewalkPortCenter());
        } catch (ConnectorGeometryRejection exception) {
            throw exhaustedConnectorPortfolio(
                    work, pad.id(), structureId, exception);
        }
    }

    static CatalogPlacementTransform.WorldPosition engineeredPublicConnectorStart(
            ExactTerracePadResolver.ResolvedPublicSpacePad pad,
            CatalogPlacementTransform.WorldPosition sidewalkEnd,
            CityBuildingMetadataAdapter.Direction outward) {
        ExactTerracePadResolver.ResolvedPublicSpacePad source = Objects.requireNonNull(
                pad, "public connector resolved pad");
        return engineeredPublicConnectorStart(new CatalogPlacementTransform.WorldPosition(
                        source.accessX(), Math.subtractExact(source.surfaceY(), 1), source.accessZ()),
                new TerracedCoarseLayoutSolver.BlockRect(
                        source.origin().x(), source.origin().z(),
                        Math.addExact(source.origin().x(), source.width()),
                        Math.addExact(source.origin().z(), source.depth())),
                sidewalkEnd,
                outward);
    }

    static CatalogPlacementTransform.WorldPosition engineeredPublicConnectorStart(
            CatalogPlacementTransform.WorldPosition exitingEdge,
            TerracedCoarseLayoutSolver.BlockRect pad,
            CatalogPlacementTransform.WorldPosition sidewalkEnd,
            CityBuildingMetadataAdapter.Direction outward) {
        return engineeredPublicConnectorStarts(exitingEdge, pad, sidewalkEnd, outward).getFirst();
    }

    static List<CatalogPlacementTransform.WorldPosition> engineeredPublicConnectorStarts(
            CatalogPlacementTransform.WorldPosition exitingEdge,
            TerracedCoarseLayoutSolver.BlockRect pad,
            CatalogPlacementTransform.WorldPosition sidewalkEnd,
            CityBuildingMetadataAdapter.Direction outward) {
        return engineeredPublicConnectorStarts(exitingEdge, pad, sidewalkEnd, outward, null);
    }

    private static List<CatalogPlacementTransform.WorldPosition> engineeredPublicConnectorStarts(
            CatalogPlacementTransform.WorldPosition exitingEdge,
            TerracedCoarseLayoutSolver.BlockRect pad,
            CatalogPlacementTransform.WorldPosition sidewalkEnd,
            CityBuildingMetadataAdapter.Direction outward,
            ConnectorSearchWork work) {
        CatalogPlacementTransform.WorldPosition edge = Objects.requireNonNull(
                exitingEdge, "public connector edge start");
        TerracedCoarseLayoutSolver.BlockRect resolvedPad = Objects.requireNonNull(
                pad, "public connector pad bounds");
        Objects.requireNonNull(sidewalkEnd, "public connector sidewalk end");
        Objects.requireNonNull(outward, "public connector outward direction");
        // Preconditions: the edge lies inside the half-open pad bounds and equals the canonical
        // public access point in x and z. The sidewalk must lie at least one cell beyond it along
        // outward.
        require(edge.x() >= resolvedPad.minX()
                        && edge.x() < resolvedPad.maxXExclusive()
                        && edge.z() >= resolvedPad.minZ()
                        && edge.z() < resolvedPad.maxZExclusive(),
                "Public connector edge start escapes its exact pad bounds");
        SurfaceMesh.Point canonicalAccess = TerracedCoarseLayoutSolver.publicAccessPoint(
                resolvedPad, outward);
        require(edge.x() == canonicalAccess.x() && edge.z() == canonicalAccess.z(),
                "Public connector edge start differs from its canonical pad access");
        require(outwardDistance(edge, sidewalkEnd, outward)
                        >= 1,
                "Public connector sidewalk end is not beyond its resolved pad access");

        // List order is priority, because callers keep the first start that succeeds. The edge
        // comes first, then straight backsets, then lateral shifts, then proxies.
        ArrayList<CatalogPlacementTransform.WorldPosition> starts = new ArrayList<>();
        if (work != null) {
            work.addCellVisits(1L);
        }
        if (hasLandingSafeConnectorGradeCapacity(edge, sidewalkEnd, outward, work)) {
            starts.add(edge);
        }
        // This is the pad depth behind the edge along outward, measured to the pad's last row.
        // Example: outward NORTH, edge z 10 and maxZExclusive 20 give 19 - 10 = 9, so maxBackset
        // is 8 and the proxy sits 9 back.
        int softLedgeDepth = switch (outward) {
            case NORTH -> Math.subtractExact(Math.subtractExact(
                    pad.maxZExclusive(), 1), edge.z());
            case SOUTH -> Math.subtractExact(edge.z(), pad.minZ());
            case WEST -> Math.subtractExact(Math.subtractExact(
                    pad.maxXExclusive(), 1), edge.x());
            case EAST -> Math.subtractExact(edge.x(), pad.minX());
        };
        // Backsets stop one short of the depth and never exceed 64. Together with the edge, this
        // pass stays within the 65-start budget.
        int maxBackset = Math.min(64,
                Math.max(0, Math.subtractExact(softLedgeDepth, 1)));
        for (int backset = 1; backset <= maxBackset; backset++) {
            if (work != null) {
                work.addCellVisits(1L);
            }
            CatalogPlacementTransform.WorldPosition candidate =
                    translate(edge, outward, -backset);
            if (squareInsidePad(candidate, pad)
                    && hasLandingSafeConnectorGradeCapacity(
                            candidate, sidewalkEnd, outward, work)) {
                starts.add(candidate);
            }
        }
        // Sideways shifts of 1 and 2 cells are tried on both sides, -1 before +1, for every
        // backset. The loop stops once 65 starts are held, the most
        // firstSuccessfulNearestCandidate accepts.
        for (int lateral = 1; lateral < 3
                && starts.size() < 65; lateral++) {
            for (int backset = 1;
                    backset <= maxBackset
                            && starts.size() < 65;
                    backset++) {
                for (int sign : new int[]{-1, 1}) {
                    if (starts.size()
                            >= 65) {
                        break;
                    }
                    if (work != null) {
                        work.addCellVisits(1L);
                    }
                    CatalogPlacementTransform.WorldPosition base =
                            translate(edge, outward, -backset);
                    int lateralDelta = Math.multiplyExact(sign, lateral);
                    CatalogPlacementTransform.WorldPosition candidate =
                            outward == CityBuildingMetadataAdapter.Direction.NORTH
                                    || outward == CityBuildingMetadataAdapter.Direction.SOUTH
                                    ? new CatalogPlacementTransform.WorldPosition(
                                    Math.addExact(base.x(), lateralDelta),
                                    base.y(),
                                    base.z())
                                    : new CatalogPlacementTransform.WorldPosition(
                                    base.x(),
                                    base.y(),
                                    Math.addExact(base.z(), lateralDelta));
                    if (squareInsidePad(candidate, pad)
                            && hasLandingSafeConnectorGradeCapacity(
                                    candidate, sidewalkEnd, outward, work)) {
                        starts.add(candidate);
                    }
                }
            }
        }
        // The proxy lies softLedgeDepth cells back from the edge, on the last pad row the depth
        // reaches. There squareInsidePad has no margin to keep, so the proxy is admitted by
        // hasDirectedInPadPublicStart instead, which only needs the directed landing cells inside
        // the pad. It is tried only when that depth is 1 to 64.
        if (softLedgeDepth >= 1 && softLedgeDepth <= 64
                && starts.size() < 65) {
            CatalogPlacementTransform.WorldPosition proxy =
                    translate(edge, outward, -softLedgeDepth);
            for (int index = 0;
                    index < 5
                            && starts.size() < 65;
                    index++) {
                if (work != null) {
                    work.addCellVisits(1L);
                }
                // Offsets alternate around the proxy: 0, -1, +1, -2, +2.
                int magnitude = (index + 1) / 2;
                int offset = index == 0 ? 0 : (index % 2 == 1 ? -magnitude : magnitude);
                CatalogPlacementTransform.WorldPosition proxyStart =
                        outward == CityBuildingMetadataAdapter.Direction.NORTH
                                || outward == CityBuildingMetadataAdapter.Direction.SOUTH
                                ? new CatalogPlacementTransform.WorldPosition(
                                Math.addExact(proxy.x(), offset), proxy.y(), proxy.z())
                                : new CatalogPlacementTransform.WorldPosition(
                                proxy.x(), proxy.y(), Math.addExact(proxy.z(), offset));
                if (hasDirectedInPadPublicStart(proxyStart, pad, sidewalkEnd, outward, work)) {
                    starts.add(proxyStart);
                }
            }
        }
        // The list is never empty. If no start passed the capacity checks, the canonical edge is
        // still offered, so the full attempt runs on it and produces rejection diagnostics.
        // engineeredPublicConnectorStart relies on this for getFirst.
        if (starts.isEmpty()) {
            starts.add(edge);
        }
        return List.copyOf(starts);
    }

    /**
     * A proxy start qualifies when a single candidate route both has grade capacity and keeps its
     * directed origin landing inside the pad.
     */
    private static boolean hasDirectedInPadPublicStart(
            CatalogPlacementTransform.WorldPosition start,
            TerracedCoarseLayoutSolver.BlockRect pad,
            CatalogPlacementTransform.WorldPosition sidewalkEnd,
            CityBuildingMetadataAdapter.Direction outward,
            ConnectorSearchWork work) {
        for (List<int[]> centers : connectorHorizontalCandidates(start, sidewalkEnd, outward)) {
            CityBuildingMetadataAdapter.Direction open = cardinalDirection(
                    horizontalWorldPosition(centers.getFirst(), start.y()),
                    horizontalWorldPosition(centers.get(1), start.y()));
            if (hasLandingSafeConnectorGradeCapacity(
                    centers, open, start, sidewalkEnd, outward, work)
                    && directedPublicStartInsidePad(start, open, pad, work)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unlike squareInsidePad, this accepts cells on the pad's outermost rows. The check charges a
     * flat 9 cell visits.
     */
    private static boolean directedPublicStartInsidePad(
            CatalogPlacementTransform.WorldPosition start,
            CityBuildingMetadataAdapter.Direction direction,
            TerracedCoarseLayoutSolver.BlockRect pad,
            ConnectorSearchWork work) {
        if (work != null) {
            work.addCellVisits(9L);
        }
        return directedLandingCells(
                connectorCrossSection(start, direction),
                direction,
                true)
                .stream()
                .allMatch(cell -> cell.x() >= pad.minX()
                        && cell.x() < pad.maxXExclusive()
                        && cell.z() >= pad.minZ()
                        && cell.z() < pad.maxZExclusive());
    }

    /**
     * The strict comparisons keep a one-cell margin, so x-1, x+1, z-1 and z+1 all stay inside the
     * pad. With minX 10 and maxXExclusive 20, x must be 11 to 18.
     */
    private static boolean squareInsidePad(
            CatalogPlacementTransform.WorldPosition published,
            TerracedCoarseLayoutSolver.BlockRect pad) {
        int minX = pad.minX();
        int minZ = pad.minZ();
        int maxX = Math.subtractExact(pad.maxXExclusive(), 1);
        int maxZ = Math.subtractExact(pad.maxZExclusive(), 1);
        return published.x() > minX && published.x() < maxX
                && published.z() > minZ && published.z() < maxZ;
    }

    private static CityBuildingMetadataAdapter.Direction opposite(
            CityBuildingMetadataAdapter.Direction direction) {
        return switch (direction) {
            case NORTH -> CityBuildingMetadataAdapter.Direction.SOUTH;
            case SOUTH -> CityBuildingMetadataAdapter.Direction.NORTH;
            case EAST -> CityBuildingMetadataAdapter.Direction.WEST;
            case WEST -> CityBuildingMetadataAdapter.Direction.EAST;
        };
    }

    /**
     * Tries candidates in the given order and returns the first non-null result, and requires 1 to
     * 65 starts. A null result throws NullPointerException instead of moving on to the next start.
     */
    static <T> T firstSuccessfulNearestCandidate(
            List<CatalogPlacementTransform.WorldPosition> candidates,
            Function<CatalogPlacementTransform.WorldPosition, T> attempt,
            String failureContext) {
        List<CatalogPlacementTransform.WorldPosition> values = List.copyOf(Objects.requireNonNull(
                candidates, "nearest-first connector candidates"));
        Objects.requireNonNull(attempt, "fully validated connector attempt");
        require(!values.isEmpty()
                        && values.size() <= 65,
                "Nearest-first connector start portfolio is empty or unbounded");
        ConnectorGeometryRejection firstRejection = null;
        ConnectorGeometryRejection lastRejection = null;
        EnumMap<ConnectorRejectionReason, Integer> aggregatedReasons = new EnumMap<>(ConnectorRejectionReason.class);
        List<ExactTerracedLocalRoadNetworkSolver.RouteRejection> aggregatedRoutes = new ArrayList<>();
        for (CatalogPlacementTransform.WorldPosition start : values) {
            try {
                return Objects.requireNonNull(
                        attempt.apply(start), "fully validated connector attempt result");
            } catch (ConnectorGeometryRejection exception) {
                // Reasons from every rejected start are merged. Route diagnostics are kept in
                // order up to 650 in total, beyond which require fails. The final error reports
                // the first and last messages and passes the last rejection on.
                mergeConnectorRejections(aggregatedReasons, exception);
                require(aggregatedRoutes.size() + exception.routeRejections.size()
                                <= 650,
                        "Public connector route diagnostics exceed the existing portfolio");
                aggregatedRoutes.addAll(exception.routeRejections);
                if (firstRejection == null) {
                    firstRejection = exception;
                }
                lastRejection = exception;
            }
        }
        throw new ConnectorGeometryRejection(aggregatedReasons,
                "No nearest-first fully valid connector candidate exists: " + failureContext
                        + ", starts=" + values.size()
                        + ", first=" + (firstRejection == null
                        ? "no start was enumerated"
                        : firstRejection.getMessage())
                        + ", last=" + (lastRejection == null
                        ? "no start was enumerated"
                        : lastRejection.getMessage()),
                lastRejection, aggregatedRoutes);
    }

    /**
     * work is used here without a null check, so this path needs a non-null ConnectorSearchWork.
     * Each horizontal candidate must also pass requireVehicleDisjoint against the road and the
     * guard-scope check.
     */
    private static GeneratedConnector generatedConnector(
            String structureId,
            ExactTerracePadResolver.ResolvedPad pad,
            CatalogPlacementTransform.WorldPosition edgeStart,
            CityBuildingMetadataAdapter.Direction outward,
            PadAccessBinding access,
            ExactTerracedLocalRoadNetworkSolver.Receipt road,
            ConnectorSearchWork work,
            int structurePerimeterCells,
            int requestedPadAccessCells) {
        return tryPublicConnectorRoutes(
                pad, edgeStart, access.sidewalkPortCenter(), outward, work,
                horizontalCandidate -> {
                    GeneratedConnector connector = generatedConnectorFromCenters(
                            structureId, pad, outward, access, structurePerimeterCells,
                            requestedPadAccessCells, null, horizontalCandidate);
                    requireVehicleDisjoint(connector, road);
                    work.requireGuardScope(connector, List.of());
                    return connector;
                });
    }

    /**
     * These are used as EnumMap keys when rejections are merged across starts, and constant order
     * sets the iteration order of that map.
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
}
