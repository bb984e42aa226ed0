package com.ixnovik.cities.city.terrain.v2;
import com.ixnovik.cities.city.catalog.CityBuildingMetadataAdapter;
import com.ixnovik.cities.city.planning.CityBuildingCandidate;
import com.ixnovik.cities.city.surface.AuthoredBuildingAccessValidator;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public final class ExactAuthoredPublicAccessClosure {
    /**
     * Orders by x, then z, then y.
     */
    private static final Comparator<SourcePosition> SOURCE_POSITION_ORDER =
            Comparator.comparingInt(SourcePosition::x)
                    .thenComparingInt(SourcePosition::z)
                    .thenComparingInt(SourcePosition::y);

    public enum DomainKind { S5_PAD, S2_S6_ACCESS_CORRIDOR }

    public enum ConnectorMovement { START_LANDING, LEVEL, STAIR_UP, STAIR_DOWN }

    public enum ConnectorLandingKind { START, TURN, END }

    public enum ConnectorRejectionReason {
        /** The S5 edge-guard itself has an invalid scope, bounds, cell, or mesh. */
        EDGE_GUARD_SCOPE_OR_GEOMETRY,
        /** Connector or heightfield support invaded the exact spawn clearance. */
        SPAWN_LANDING_RESERVATION,
        /** The S5 landing or bottom/top handoff is not safely graded. */
        LANDING_SAFE_GRADE,
        /** The synthetic bottom/top ND plane conflicts with an irregular archetype. */
        HANDOFF_PLANE,
        /** A connector rectangle's AABB exceeds its exact raster or clamped domain. */
        INTERVENTION_DOMAIN,
        /** Top/bottom connector geometry overlaps a vehicle-relevant S5 surface. */
        VEHICLE_SURFACE_OVERLAP,
        /** Connector geometry intersects the owning exact road body's grade domains. */
        ROAD_INTERVENTION_CONFLICT,
        /** An edge connector would consume native source or mandatory padding support. */
        NATIVE_SOURCE_OR_PADDING_OVERLAP,
        /** Two generated connectors ask two permitted footprint owners to realize one cell. */
        THROAT_CONNECTOR_OVERLAP,
        /** A block-valid handoff cannot be realized inside the compiled world's exact Y span. */
        WORLD_HEIGHT
    }

    private record ConnectorShape(
            List<ConnectorStation> centerline,
            List<ConnectorBand> widthBands,
            List<ConnectorLanding> landings) {
        private ConnectorShape {
            // The copies make the shape immutable, and List.copyOf also rejects null elements.
            centerline = List.copyOf(centerline);
            widthBands = List.copyOf(widthBands);
            landings = List.copyOf(landings);
        }
    }

    /** The 3x3 column footprint of one graded connector landing. */
    private record LandingGradeFootprint(int anchorStation, Set<Long> columns) {
        private LandingGradeFootprint {
            require(anchorStation >= 0, "Connector grade landing station is negative");
            columns = Set.copyOf(Objects.requireNonNull(columns, "connector grade landing columns"));
            // The record enforces the 3x3 size again, so footprints built anywhere else are held
            // to the same rule.
            require(columns.size() == 9, "Connector grade landing footprint is not exactly 3x3");
        }
    }

    private static void addLandingGradeFootprint(
            List<LandingGradeFootprint> footprints, Set<Long> gradeColumns, int anchorStation,
            List<CatalogPlacementTransform.WorldPosition> cells) {
        // Cells are reduced to x/z columns, so cells that differ only in y count once. Exactly
        // nine distinct columns are required.
        Set<Long> columns = cells.stream().map(ExactAuthoredPublicAccessClosure::horizontalColumnKey)
                .collect(Collectors.toUnmodifiableSet());
        require(columns.size() == 9, "Connector grade landing is not one exact 3x3 footprint");
        footprints.add(new LandingGradeFootprint(anchorStation, columns));
        // The union of all landing columns is kept in addition to the per-landing footprints.
        gradeColumns.addAll(columns);
    }

    /** Marks every station after the lower index up to and including the higher one as flat. */
    private static void forceFlatBetween(BitSet flatStations, int first, int second) {
        // The order of the two indices does not matter.
        int low = Math.min(first, second);
        int high = Math.max(first, second);
        if (low < high) {
            // BitSet.set excludes its upper bound, so this marks low + 1 through high; low itself
            // is left unchanged. For example, first 5 and second 2 mark 3, 4 and 5, while equal
            // indices mark nothing.
            flatStations.set(low + 1, high + 1);
        }
    }

    private static CatalogPlacementTransform.WorldPosition horizontalWorldPosition(int[] xz, int y) {
        require(xz != null && xz.length == 2, "Connector horizontal station is not an exact x/z pair");
        return new CatalogPlacementTransform.WorldPosition(xz[0], y, xz[1]);
    }

    /** The center cell and its two side cells, perpendicular to the travel direction. */
    private static List<CatalogPlacementTransform.WorldPosition> connectorCrossSection(
            CatalogPlacementTransform.WorldPosition center, CityBuildingMetadataAdapter.Direction direction) {
        List<CatalogPlacementTransform.WorldPosition> cells = new ArrayList<>(3);
        for (int offset = -1; offset <= 1; offset++) {
            // Travel along north/south widens the band along x, and travel along east/west widens
            // it along z.
            cells.add(direction != CityBuildingMetadataAdapter.Direction.EAST
                    && direction != CityBuildingMetadataAdapter.Direction.WEST
                    ? new CatalogPlacementTransform.WorldPosition(Math.addExact(center.x(), offset), center.y(),
                            center.z())
                    : new CatalogPlacementTransform.WorldPosition(center.x(), center.y(),
                            Math.addExact(center.z(), offset)));
        }
        // The result is ordered by x, then z, then y, not by offset.
        return canonicalWorldPositions(cells);
    }

    private static List<CatalogPlacementTransform.WorldPosition> blockStepWorldCenters(
            CatalogPlacementTransform.WorldPosition start, CatalogPlacementTransform.WorldPosition end,
            List<int[]> horizontalCenters) {
        // The run counts steps between centers, so n centers give n - 1 steps.
        int run = horizontalCenters.size() - 1;
        int rise = Math.subtractExact(end.y(), start.y());
        require(run >= 0, "Entrance throat has a negative horizontal run");
        // Each station may climb at most one block, so the height change cannot exceed the number
        // of horizontal steps.
        requireConnectorGeometry(Math.abs(rise) <= run, ConnectorRejectionReason.LANDING_SAFE_GRADE,
                "Entrance throat cannot realize its height with block-valid steps");
        // Only x/z endpoints are checked here; y is produced by the interpolation and is checked
        // at 140.
        require(!horizontalCenters.isEmpty()
                        && horizontalCenters.getFirst()[0] == start.x() && horizontalCenters.getFirst()[1] == start.z()
                        && horizontalCenters.getLast()[0] == end.x() && horizontalCenters.getLast()[1] == end.z(),
                "Entrance throat horizontal endpoints differ from its binding");
        // A single-point throat has no steps, so its start and end must match in y as well as in
        // x/z.
        if (run == 0) {
            require(start.equals(end), "Zero-length entrance throat cannot realize a height transition");
            return List.of(start);
        }
        // This runs only after the zero-run case returns, because a single center has no segments
        // to check.
        validateHorizontalCenterline(horizontalCenters);
        int sign = Integer.signum(rise);
        int height = Math.abs(rise);
        List<CatalogPlacementTransform.WorldPosition> centers = new ArrayList<>(horizontalCenters.size());
        // Worked example with rise 2 over run 3: climbed is 0, 1, 2, 2 for steps 0 to 3. The last
        // step always equals height, because step * height / run is then exact.
        for (int step = 0; step <= run; step++) {
            // Ceiling of step * height / run, so every step climbs at most one block.
            int climbed = Math.floorDiv(Math.addExact(Math.multiplyExact(step, height), run - 1), run);
            centers.add(new CatalogPlacementTransform.WorldPosition(horizontalCenters.get(step)[0],
                    Math.addExact(start.y(), Math.multiplyExact(sign, climbed)), horizontalCenters.get(step)[1]));
        }
        require(centers.getLast().equals(end), "Entrance throat height interpolation missed its exact handoff");
        return List.copyOf(centers);
    }

    /** The height nearest to the target that stays within one block per step of the run. */
    private static int closestReachableHeight(int fromY, int targetY, int run) {
        require(run >= 0, "Entrance throat/public handoff has a negative grade run");
        // Clamps targetY into [fromY - run, fromY + run]. For example, fromY 10 with run 3 gives
        // 13 for a target of 15, and 7 for a target of 5.
        return Math.max(Math.subtractExact(fromY, run), Math.min(Math.addExact(fromY, run), targetY));
    }

    private static void validateHorizontalCenterline(List<int[]> horizontalCenters) {
        for (int i = 1; i < horizontalCenters.size(); i++) {
            require(Math.addExact(
                            Math.abs(Math.subtractExact(horizontalCenters.get(i)[0], horizontalCenters.get(i - 1)[0])),
                            Math.abs(Math.subtractExact(horizontalCenters.get(i)[1], horizontalCenters.get(i - 1)[1])))
                            == 1,
                    "Generated connector horizontal centerline is not block-cardinal");
        }
    }

    private static ConnectorShape connectorShapeFromCenters(
            List<CatalogPlacementTransform.WorldPosition> centers,
            CityBuildingMetadataAdapter.Direction startDirection,
            CityBuildingMetadataAdapter.Direction targetOutward,
            List<CatalogPlacementTransform.WorldPosition> targetCells) {
        List<ConnectorStation> stations = new ArrayList<>(centers.size());
        List<ConnectorBand> bands = new ArrayList<>(centers.size());
        for (int i = 0; i < centers.size(); i++) {
            CatalogPlacementTransform.WorldPosition center = centers.get(i);
            // Station 0 is always a START_LANDING, whatever its height.
            ConnectorMovement stationMovement = i == 0
                    ? ConnectorMovement.START_LANDING
                    : movement(centers.get(i - 1), center);
            stations.add(new ConnectorStation(i, center, stationMovement));
            // The final band reuses the port's own surface cells instead of a computed
            // cross-section, so the connector ends on exactly the cells the binding names.
            List<CatalogPlacementTransform.WorldPosition> bandCells = i == centers.size() - 1
                    ? targetCells
                    : connectorBandCells(center, centers, i);
            bands.add(new ConnectorBand(i, center, bandCells));
        }
        // The start direction falls back to the target outward direction for a single station, or
        // else to the first segment's direction. The facing at 203 uses the same rule.
        List<ConnectorLanding> landings = connectorLandings(stations, bands,
                startDirection != null ? startDirection
                        : stations.size() == 1 ? targetOutward
                        : cardinalDirection(stations.getFirst().worldPosition(), stations.get(1).worldPosition()),
                targetOutward, targetCells);
        return new ConnectorShape(stations, bands, landings);
    }

    private static GeneratedConnector generatedConnectorFromCenters(
            String id, ExactTerracePadResolver.ResolvedPad pad,
            CityBuildingMetadataAdapter.Direction outward, PadAccessBinding binding,
            int bottomSurfaceY, int targetSurfaceY,
            CityBuildingMetadataAdapter.Direction startDirection,
            List<CatalogPlacementTransform.WorldPosition> centers) {
        Objects.requireNonNull(pad, "connector pad");
        Objects.requireNonNull(outward, "connector outward direction");
        // The binding must refer to this same pad and outward direction.
        require(binding.padId().equals(pad.id()) && binding.facing() == outward,
                "Generated connector differs from its exact pad/S6 direction binding");
        // Rejects an empty centerline and caps its length before any geometry is derived.
        require(!centers.isEmpty() && centers.size() <= 1_048_576L,
                "Generated connector centerline is empty or unbounded");
        // The connector must finish at the binding's exact port center.
        require(centers.getLast().equals(binding.sidewalkPortCenter()),
                "Generated connector does not end at the exact S6 port");
        List<HorizontalDomain> domains = connectorDomains(pad, binding);
        ConnectorShape shape = connectorShapeFromCenters(centers, startDirection, outward,
                binding.sidewalkPortSurfaceCells());
        CityBuildingMetadataAdapter.Direction facing = startDirection != null ? startDirection
                : centers.size() == 1 ? outward : cardinalDirection(centers.getFirst(), centers.get(1));
        return new GeneratedConnector(id, pad.id(), binding.accessNodeId(), binding.accessNodeRootSha256(),
                binding.networkNodeRootSha256(), binding.sidewalkPortId(), binding.sidewalkPortRootSha256(),
                binding.accessLinkId(), binding.routedLinkRootSha256(), binding.corridorDomainRootSha256(),
                binding.sidewalkPortCenter(), binding.sidewalkPortSurfaceCells(),
                binding.exactRoadNetworkReceiptRootSha256(), binding.roadNetworkRootSha256(), facing, outward,
                bottomSurfaceY, targetSurfaceY, domains, shape.centerline(), shape.widthBands(), shape.landings());
    }

    private static List<HorizontalDomain> connectorDomains(
            ExactTerracePadResolver.ResolvedPad pad, PadAccessBinding binding) {
        return connectorDomains(pad, binding.accessLinkDomains());
    }

    /** The pad's own domain first, followed by the access corridor domains. */
    private static List<HorizontalDomain> connectorDomains(
            ExactTerracePadResolver.ResolvedPad pad, List<HorizontalDomain> accessDomains) {
        // Domain bounds are inclusive. For example, origin x 4 with width 5 gives maxX 8.
        HorizontalDomain padDomain = new HorizontalDomain(pad.origin().x(), pad.origin().z(),
                Math.addExact(pad.origin().x(), pad.width() - 1), Math.addExact(pad.origin().z(), pad.depth() - 1),
                DomainKind.S5_PAD);
        List<HorizontalDomain> domains = new ArrayList<>(Math.addExact(1, accessDomains.size()));
        // The pad domain must stay at index 0, because connectorMatchesBinding compares the
        // corridor domains from index 1 onward.
        domains.add(padDomain);
        domains.addAll(accessDomains);
        return List.copyOf(domains);
    }

    private static ConnectorMovement movement(
            CatalogPlacementTransform.WorldPosition previous, CatalogPlacementTransform.WorldPosition current) {
        int rise = Math.subtractExact(current.y(), previous.y());
        return rise == 0 ? ConnectorMovement.LEVEL
                : rise > 0 ? ConnectorMovement.STAIR_UP : ConnectorMovement.STAIR_DOWN;
    }

    private static List<CatalogPlacementTransform.WorldPosition> connectorBandCells(
            CatalogPlacementTransform.WorldPosition center,
            List<CatalogPlacementTransform.WorldPosition> centers, int index) {
        // The last index has no next station, so it looks back instead. The reversed direction
        // gives the same cross-section, since only the axis matters.
        return connectorCrossSection(center,
                cardinalDirection(center, centers.get(index + 1 < centers.size() ? index + 1 : index - 1)));
    }

    private static List<ConnectorLanding> connectorLandings(
            List<ConnectorStation> stations, List<ConnectorBand> bands,
            CityBuildingMetadataAdapter.Direction startDirection,
            CityBuildingMetadataAdapter.Direction targetOutward,
            List<CatalogPlacementTransform.WorldPosition> targetCells) {
        int last = stations.size() - 1;
        CityBuildingMetadataAdapter.Direction firstDirection = stations.size() == 1 ? targetOutward
                : cardinalDirection(stations.get(0).worldPosition(), stations.get(1).worldPosition());
        // A connector that must turn before its first step gets a 3x3 square landing, recorded as
        // both START and TURN with the same cells. Otherwise its start landing runs three rows
        // forward from the first band.
        boolean turnAtStart = startDirection != firstDirection;
        List<CatalogPlacementTransform.WorldPosition> startCells = turnAtStart
                ? squareLandingCells(stations.getFirst().worldPosition())
                : directedLandingCells(bands.getFirst().surfaceCells(), firstDirection, true);
        List<ConnectorLanding> landings = new ArrayList<>();
        landings.add(new ConnectorLanding(ConnectorLandingKind.START, 0, stations.getFirst().worldPosition(),
                startCells));
        if (turnAtStart) {
            landings.add(new ConnectorLanding(ConnectorLandingKind.TURN, 0, stations.getFirst().worldPosition(),
                    startCells));
        }
        // Only interior stations are checked here, because both endpoints get their own landings.
        for (int i = 1; i < last; i++) {
            if (cardinalDirection(stations.get(i - 1).worldPosition(), stations.get(i).worldPosition())
                    != cardinalDirection(stations.get(i).worldPosition(), stations.get(i + 1).worldPosition())) {
                landings.add(new ConnectorLanding(ConnectorLandingKind.TURN, i, stations.get(i).worldPosition(),
                        squareLandingCells(stations.get(i).worldPosition())));
            }
        }
        CityBuildingMetadataAdapter.Direction finalDirection = stations.size() == 1 ? targetOutward
                : cardinalDirection(stations.get(last - 1).worldPosition(), stations.get(last).worldPosition());
        // With forward false, the rows sit at distances -2, -1 and 0 along targetOutward, so they
        // lead up to the port. For example, outward EAST at x = 10 gives x = 8, 9 and 10.
        List<CatalogPlacementTransform.WorldPosition> endCells = directedLandingCells(targetCells, targetOutward,
                false);
        // A TURN landing is added only when the final segment does not already point outward. END
        // is always added.
        if (finalDirection != targetOutward) {
            landings.add(new ConnectorLanding(ConnectorLandingKind.TURN, last, stations.getLast().worldPosition(),
                    endCells));
        }
        landings.add(new ConnectorLanding(ConnectorLandingKind.END, last, stations.getLast().worldPosition(),
                endCells));
        return List.copyOf(landings);
    }

    /** Three rows of the given cells, ahead of them when forward, otherwise leading up to them. */
    private static List<CatalogPlacementTransform.WorldPosition> directedLandingCells(
            List<CatalogPlacementTransform.WorldPosition> cells,
            CityBuildingMetadataAdapter.Direction direction, boolean forward) {
        List<CatalogPlacementTransform.WorldPosition> landingCells = new ArrayList<>(9);
        for (int row = 0; row <= 2; row++) {
            int distance = forward ? row : row - 2;
            for (CatalogPlacementTransform.WorldPosition cell : cells) {
                landingCells.add(translate(cell, direction, distance));
            }
        }
        return canonicalWorldPositions(landingCells);
    }

    private static List<CatalogPlacementTransform.WorldPosition> squareLandingCells(
            CatalogPlacementTransform.WorldPosition center) {
        List<CatalogPlacementTransform.WorldPosition> cells = new ArrayList<>(9);
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                cells.add(new CatalogPlacementTransform.WorldPosition(Math.addExact(center.x(), dx), center.y(),
                        Math.addExact(center.z(), dz)));
            }
        }
        return canonicalWorldPositions(cells);
    }

    private static CatalogPlacementTransform.WorldPosition translate(
            CatalogPlacementTransform.WorldPosition position,
            CityBuildingMetadataAdapter.Direction direction, int distance) {
        return switch (direction) {
            case NORTH -> new CatalogPlacementTransform.WorldPosition(position.x(), position.y(),
                    Math.subtractExact(position.z(), distance));
            case EAST -> new CatalogPlacementTransform.WorldPosition(Math.addExact(position.x(), distance),
                    position.y(), position.z());
            case SOUTH -> new CatalogPlacementTransform.WorldPosition(position.x(), position.y(),
                    Math.addExact(position.z(), distance));
            case WEST -> new CatalogPlacementTransform.WorldPosition(Math.subtractExact(position.x(), distance),
                    position.y(), position.z());
        };
    }

    private static CityBuildingMetadataAdapter.Direction cardinalDirection(
            CatalogPlacementTransform.WorldPosition from, CatalogPlacementTransform.WorldPosition to) {
        int dx = Math.subtractExact(to.x(), from.x());
        int dz = Math.subtractExact(to.z(), from.z());
        // Only single-block horizontal moves are accepted. A diagonal move, a zero move or a
        // longer jump throws, and y is ignored.
        require(Math.abs(dx) + Math.abs(dz) == 1, "Generated connector movement is not block-cardinal");
        // +x is EAST, -x is WEST, +z is SOUTH and -z is NORTH, matching translate.
        return dx > 0 ? CityBuildingMetadataAdapter.Direction.EAST
                : dx < 0 ? CityBuildingMetadataAdapter.Direction.WEST
                : dz > 0 ? CityBuildingMetadataAdapter.Direction.SOUTH
                : CityBuildingMetadataAdapter.Direction.NORTH;
    }

    private static List<CatalogPlacementTransform.WorldPosition> canonicalWorldPositions(
            List<CatalogPlacementTransform.WorldPosition> positions) {
        // Uses the same x, z, y order as SOURCE_POSITION_ORDER. Duplicates are kept, not removed.
        return positions.stream()
                .sorted(Comparator.comparingInt(CatalogPlacementTransform.WorldPosition::x)
                        .thenComparingInt(CatalogPlacementTransform.WorldPosition::z)
                        .thenComparingInt(CatalogPlacementTransform.WorldPosition::y))
                .toList();
    }

    /** Packs x into the high and z into the low 32 bits. */
    private static long horizontalColumnKey(CatalogPlacementTransform.WorldPosition position) {
        // The mask stops a negative z from sign-extending into x's half, so every distinct x/z
        // pair gets a distinct key. For example, x = 1 and z = -1 give 0x00000001FFFFFFFF.
        return ((long) position.x() << 32) ^ (position.z() & 0xffffffffL);
    }

    private static Set<CatalogPlacementTransform.WorldPosition> connectorCells(GeneratedConnector connector) {
        // Band and landing cells often overlap; the set keeps each position once. The returned
        // copy has no defined iteration order.
        Set<CatalogPlacementTransform.WorldPosition> cells = new LinkedHashSet<>();
        connector.widthBands().forEach(band -> cells.addAll(band.surfaceCells()));
        connector.landings().forEach(landing -> cells.addAll(landing.surfaceCells()));
        return Set.copyOf(cells);
    }

    private static boolean connectorMatchesBinding(GeneratedConnector connector, PadAccessBinding binding) {
        // The pad domain at index 0 is not compared here; only the count and the corridor domains
        // are.
        if (connector.padId().equals(binding.padId())
                && connector.accessNodeId().equals(binding.accessNodeId())
                && connector.accessNodeRootSha256().equals(binding.accessNodeRootSha256())
                && connector.networkNodeRootSha256().equals(binding.networkNodeRootSha256())
                && connector.sidewalkPortId().equals(binding.sidewalkPortId())
                && connector.sidewalkPortRootSha256().equals(binding.sidewalkPortRootSha256())
                && connector.accessLinkId().equals(binding.accessLinkId())
                && connector.routedLinkRootSha256().equals(binding.routedLinkRootSha256())
                && connector.corridorDomainRootSha256().equals(binding.corridorDomainRootSha256())
                && connector.sidewalkPortCenter().equals(binding.sidewalkPortCenter())
                && connector.sidewalkPortSurfaceCells().equals(binding.sidewalkPortSurfaceCells())
                && connector.allowedDomains().size() == Math.addExact(1, binding.accessLinkDomains().size())) {
            // The connector's first domain is its pad; the rest must mirror the binding's corridor domains.
            for (int i = 0; i < binding.accessLinkDomains().size(); i++) {
                if (!sameDomain(connector.allowedDomains().get(i + 1), binding.accessLinkDomains().get(i))) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    private static boolean sameDomain(HorizontalDomain first, HorizontalDomain second) {
        return first.minX() == second.minX() && first.minZ() == second.minZ()
                && first.maxX() == second.maxX() && first.maxZ() == second.maxZ()
                && first.kind() == second.kind();
    }

    /**
     * The comparison depends on order: the same domains in a different order do not match.
     */
    private static boolean sameDomains(List<HorizontalDomain> first, List<HorizontalDomain> second) {
        if (first.size() != second.size()) {
            return false;
        }
        for (int i = 0; i < first.size(); i++) {
            if (!sameDomain(first.get(i), second.get(i))) {
                return false;
            }
        }
        return true;
    }

    private static String shortDigest(String value) {
        MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
        field(digest, "value", value);
        // Keeps the first 24 hex characters, which are 96 of the 256 digest bits.
        return HexFormat.of().formatHex(digest.digest()).substring(0, 24);
    }

    private static void mergeExpected(
            Map<CityBuildingCandidate.LocalPoint, AuthoredBuildingAccessValidator.ExpectedCell> expectedByPoint,
            AuthoredBuildingAccessValidator.ExpectedCell cell) {
        // The same point may appear more than once only with an identical expected cell. Any
        // disagreement throws.
        AuthoredBuildingAccessValidator.ExpectedCell existing = expectedByPoint.putIfAbsent(cell.localPosition(), cell);
        require(existing == null || existing.equals(cell), "Exact expected cells disagree at " + cell.localPosition());
    }

    private static List<ProjectedCell> projectPath(
            List<CityBuildingCandidate.LocalPoint> route,
            List<AuthoredBuildingAccessValidator.ExpectedCell> expectedCells,
            CatalogPlacementTransform.CoordinateFrame frame) {
        Map<CityBuildingCandidate.LocalPoint, AuthoredBuildingAccessValidator.ExpectedCell> expectedByPoint =
                new LinkedHashMap<>();
        for (AuthoredBuildingAccessValidator.ExpectedCell cell : expectedCells) {
            mergeExpected(expectedByPoint, cell);
        }
        // Route order and repeats are preserved. A route point with no expected cell throws with
        // that point in the message.
        return route.stream()
                .map(point -> projectCell(
                        Objects.requireNonNull(expectedByPoint.get(point), "route body cell " + point), frame))
                .toList();
    }

    private static List<ProjectedCell> projectExpected(
            List<AuthoredBuildingAccessValidator.ExpectedCell> expectedCells,
            CatalogPlacementTransform.CoordinateFrame frame) {
        // Sorting by source position makes the output order independent of the input order.
        return expectedCells.stream()
                .sorted(Comparator.comparing(cell -> source(cell.localPosition()), SOURCE_POSITION_ORDER))
                .map(cell -> projectCell(cell, frame))
                .toList();
    }
}
