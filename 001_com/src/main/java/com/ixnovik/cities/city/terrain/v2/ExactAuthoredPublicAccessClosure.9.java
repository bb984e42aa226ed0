package com.ixnovik.cities.city.terrain.v2;
import com.ixnovik.cities.city.catalog.CityBuildingMetadataAdapter;
import com.ixnovik.cities.city.terrace.model.TerracedCatalogDemandReceipt;
import com.ixnovik.cities.city.terrace.model.TerracedCityPlanningBasis;
import com.ixnovik.cities.city.terrace.runtime.publication.TerracedWorldPinIdentity;
import com.ixnovik.cities.natural.runtime.NativeAssetCatalog;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class ExactAuthoredPublicAccessClosure {

    public enum ConnectorLandingKind {
        START, TURN, END
    }

    public enum ConnectorMovement {
        START_LANDING, LEVEL, STAIR_UP, STAIR_DOWN
    }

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

    private record ConnectorShape(
        List<ConnectorStation> centerline, List<ConnectorBand> widthBands, List<ConnectorLanding> landings
    ) {
        private ConnectorShape {
            // The copies make the shape immutable, and List.copyOf rejects null elements.
            centerline = List.copyOf(centerline);
            widthBands = List.copyOf(widthBands);
            landings = List.copyOf(landings);
        }
    }

    /**
     * This is a distinct subtype so that budget overruns can be told apart, while handlers of
     * IllegalArgumentException still catch it.
     */
    private static final class ConnectorWorkBudgetExceeded extends IllegalArgumentException {
        private ConnectorWorkBudgetExceeded(String message) {
            super(message);
        }
    }

    private record RoadClosure(
        List<PadAccessBinding> bindings, Map<String, PadAccessBinding> byPadId, long nodeComparisons
    ) {
        private RoadClosure {
            bindings = List.copyOf(bindings);
            byPadId = Map.copyOf(byPadId);
            // Each binding must have its own pad-id key.
            require(bindings.size() == byPadId.size(),
                "Exact road closure contains duplicate pad bindings");
            // There must be at least one node comparison per binding.
            require(nodeComparisons >= bindings.size(),
                "Exact road closure work counter is inconsistent");
        }
    }

    private static String requireRoot(String root, String label) {
        // The root must be exactly 64 lowercase hex characters; uppercase is rejected.
        require(root != null && root.matches("[0-9a-f]{64}"), label + " is not a canonical SHA-256 root");
        return root;
    }

    private static void requireRootEquals(String expected, String actual, String label) {
        requireRoot(expected, label + " expected");
        requireRoot(actual, label + " actual");
        require(expected.equals(actual), label + " roots differ");
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }

    /** Copies a list of x/z stations, cloning each station array. */
    private static List<int[]> immutableHorizontal(List<int[]> stations, String label) {
        Objects.requireNonNull(stations, label);
        ArrayList<int[]> copy = new ArrayList<>(stations.size());
        for (int[] station : stations) {
            // Each station must be exactly {x, z}.
            require(station != null && station.length == 2, label + " contains a non-x/z station");
            copy.add(station.clone());
        }
        return List.copyOf(copy);
    }

    /**
     * Both limits are inclusive: up to 131,072 attempts and 33,554,432 cell visits. A negative
     * counter is also treated as exceeding the budget.
     */
    static void requireConnectorSearchBudget(long candidateAttempts, long candidateCellVisits) {
        if (candidateAttempts < 0 || candidateAttempts > 131_072L) {
            throw new ConnectorWorkBudgetExceeded(
                "Connector candidate-attempt work exceeds its hard budget"
            );
        }
        if (candidateCellVisits < 0
            || candidateCellVisits > 33_554_432L) {
            throw new ConnectorWorkBudgetExceeded(
                "Connector candidate cell-visit work exceeds its hard budget"
            );
        }
    }

    private static void requireConnectorShape(
        ConnectorShape shape, CatalogPlacementTransform.WorldPosition port,
        List<CatalogPlacementTransform.WorldPosition> sidewalkCells,
        CityBuildingMetadataAdapter.Direction entry, CityBuildingMetadataAdapter.Direction outward,
        int generationMinY, int maxExclusiveY, List<HorizontalDomain> landingDomains
    ) {
        List<ConnectorStation> path = shape.centerline();
        List<ConnectorBand> width = shape.widthBands();
        List<ConnectorLanding> landings = shape.landings();
        // The path has 1 to 1,048,576 stations, with exactly one width band per station.
        require(!path.isEmpty() && path.size() <= 1_048_576L
                && width.size() == path.size(),
            "Generated connector is empty, unbounded or lacks width bands");
        for (int index = 0; index < path.size(); index++) {
            ConnectorStation station = path.get(index);
            ConnectorBand band = width.get(index);
            // Station i and band i must both carry index i and share one center.
            require(station.index() == index && band.stationIndex == index
                    && station.worldPosition().equals(band.center),
                "Generated connector station/band indices differ");
            CatalogPlacementTransform.WorldPosition auto = station.worldPosition();
            // The station and the two blocks above it must fit the world. With maxExclusiveY 320,
            // y may be at most 317. An int overflow raises ArithmeticException rather than a
            // rejection.
            requireConnectorGeometry(auto.y() >= generationMinY
                    && Math.addExact(auto.y(), 2) < maxExclusiveY,
                ConnectorRejectionReason.WORLD_HEIGHT,
                "Generated connector body escapes the pinned world height");
            for (CatalogPlacementTransform.WorldPosition cell : band.surfaceCells) {
                // No band cell may have a negative outward distance from the port.
                requireConnectorGeometry(outwardDistance(cell, port, outward) >= 0,
                    ConnectorRejectionReason.HANDOFF_PLANE,
                    "Generated connector width band crosses its sidewalk handoff plane"
                        + ": station=" + band.stationIndex
                        + ", center=" + band.center
                        + ", cell=" + cell
                        + ", port=" + port
                        + ", outward=" + outward);
                // Each band cell must lie in at least one landing domain.
                requireConnectorGeometry(landingDomains.stream()
                        .anyMatch(domain -> domain.contains(cell.x(), cell.z())),
                    ConnectorRejectionReason.INTERVENTION_DOMAIN,
                    "Generated connector width band escapes its S5/S6 domains");
            }
            if (index != 0) {
                CatalogPlacementTransform.WorldPosition previous =
                    path.get(index - 1).worldPosition();
                // Each step moves exactly one block along x or z and at most one block in y. For
                // example, (0,64,0) to (1,65,0) is a stair up, while (0,64,0) to (1,64,1) fails.
                int planar = Math.addExact(
                    Math.abs(Math.subtractExact(auto.x(), previous.x())),
                    Math.abs(Math.subtractExact(auto.z(), previous.z())));
                int height = Math.subtractExact(auto.y(), previous.y());
                require(planar == 1 && Math.abs(height) <= 1,
                    "Generated connector is not block-cardinal and step-bounded");
                // The recorded movement must agree with the height change: 0 means level, +1 stair
                // up, -1 stair down.
                ConnectorMovement expected = height == 0 ? ConnectorMovement.LEVEL
                    : height > 0 ? ConnectorMovement.STAIR_UP : ConnectorMovement.STAIR_DOWN;
                require(station.movementFromPrevious() == expected,
                    "Generated connector movement differs from its exact coordinates");
            }
        }
        ConnectorStation start = path.getFirst();
        require(start.movementFromPrevious() == ConnectorMovement.START_LANDING,
            "Generated connector lacks a start landing");
        // The path must end on the port, and the last band must equal the sidewalk cells in the
        // same order, since List equality is order-sensitive.
        require(path.getLast().worldPosition().equals(port)
                && width.getLast().surfaceCells.equals(sidewalkCells),
            "Generated connector does not end on its exact S6 sidewalk port");
        // There are 2 to 1,051,136 landings, ordered by station index and then by kind in enum
        // order (START, TURN, END). No station may carry two landings of one kind.
        require(landings.size() >= 2 && landings.size() <= 1_051_136L
                && landings.equals(landings.stream()
                    .sorted(Comparator.comparingInt(ConnectorLanding::stationIndex)
                        .thenComparing(ConnectorLanding::kind))
                    .toList())
                && landings.stream().map(landing -> landing.stationIndex() + ":" + landing.kind().name())
                    .distinct().count() == landings.size(),
            "Generated connector lacks bounded start/end landings");
        for (ConnectorLanding landing : landings) {
            require(landing.stationIndex() < path.size()
                    && landing.anchor().equals(path.get(landing.stationIndex()).worldPosition())
                    && landing.anchor().y() >= generationMinY
                    && Math.addExact(landing.anchor().y(), 2) < maxExclusiveY,
                "Generated connector landing differs from its station/height");
            // A landing's stored root must match the root recomputed from its content.
            requireRootEquals(landing.rootSha256(), landing.canonicalRootSha256(), "generated connector landing");
            for (CatalogPlacementTransform.WorldPosition cell : landing.surfaceCells()) {
                requireConnectorGeometry(outwardDistance(cell, port, outward) >= 0,
                    ConnectorRejectionReason.HANDOFF_PLANE,
                    "Generated connector landing crosses its sidewalk handoff plane"
                        + ": kind=" + landing.kind()
                        + ", station=" + landing.stationIndex()
                        + ", anchor=" + landing.anchor()
                        + ", cell=" + cell
                        + ", port=" + port
                        + ", outward=" + outward);
                requireConnectorGeometry(landingDomains.stream()
                        .anyMatch(domain -> domain.contains(cell.x(), cell.z())),
                    ConnectorRejectionReason.INTERVENTION_DOMAIN,
                    "Generated connector landing escapes its S5/S6 domains");
            }
        }
        List<ConnectorLanding> startLandings = landings.stream()
            .filter(landing -> landing.kind() == ConnectorLandingKind.START)
            .toList();
        List<ConnectorLanding> endLandings = landings.stream()
            .filter(landing -> landing.kind() == ConnectorLandingKind.END)
            .toList();
        // Exactly one START landing sits at station 0 and covers the first band. Exactly one END
        // landing sits at the last station and matches the directed landing cells of the sidewalk.
        require(startLandings.size() == 1 && startLandings.getFirst().stationIndex() == 0
                && startLandings.getFirst().surfaceCells().containsAll(width.getFirst().surfaceCells)
                && endLandings.size() == 1
                && endLandings.getFirst().stationIndex() == path.size() - 1
                && endLandings.getFirst().surfaceCells().equals(directedLandingCells(sidewalkCells, outward, false)),
            "Generated connector lacks exact 3x3 start/end landings");

        // The x/z projection of the path is what the landing-safe grade edges are computed from.
        ArrayList<int[]> horizontal = new ArrayList<>(path.size());
        path.forEach(connector -> horizontal.add(new int[] {
            connector.worldPosition().x(), connector.worldPosition().z()
        }));
        // The sign of end height minus start height fixes one grade direction for the whole path.
        // For example, start y 64 and end y 66 give +1, so any downward step is rejected. If start
        // and end share a height, the sign is 0 and every stair step fails, so the path must stay
        // level.
        int terminalGradeSign = Integer.signum(Math.subtractExact(
            path.getLast().worldPosition().y(), path.getFirst().worldPosition().y()));
        BitSet safeGradeEdges = landingSafeGradeEdges(horizontal, entry, outward, terminalGradeSign);
        LinkedHashMap<Long, Integer> landingColumns = new LinkedHashMap<>();
        LinkedHashSet<CatalogPlacementTransform.WorldPosition> landingCells = new LinkedHashSet<>();
        LinkedHashSet<Integer> landingStations = new LinkedHashSet<>();
        for (ConnectorLanding landing : landings) {
            landingStations.add(landing.stationIndex());
            for (CatalogPlacementTransform.WorldPosition cell : landing.surfaceCells()) {
                landingCells.add(cell);
                // Landing cells are keyed by x/z column, so overlapping landings must put the
                // surface at one height.
                Integer previous = landingColumns.putIfAbsent(horizontalColumnKey(cell), cell.y());
                require(previous == null || previous == cell.y(),
                    "Generated connector landings disagree on one physical surface column");
            }
        }
        for (ConnectorBand band : width) {
            for (CatalogPlacementTransform.WorldPosition cell : band.surfaceCells) {
                Integer landingY = landingColumns.get(horizontalColumnKey(cell));
                // A width band may pass over a landing column only at that landing's height.
                require(landingY == null || landingY.intValue() == cell.y(),
                    "Generated connector width band crosses a landing at another height");
            }
        }
        for (int index = 1; index < path.size(); index++) {
            int from = path.get(index - 1).worldPosition().y();
            int to = path.get(index).worldPosition().y();
            if (from == to) continue;
            // A stair edge is allowed only where bit `index` of the landing-safe grade set is on;
            // the bit stands for the edge into station `index`.
            require(Integer.signum(Math.subtractExact(to, from)) == terminalGradeSign
                    && safeGradeEdges.get(index),
                "Generated connector uses a noncanonical landing-safe grade edge at station " + index);
            // The band at the higher end of the step must stay clear of every landing.
            int upperStation = from < to ? index : index - 1;
            // The upper station may not host a landing, and its band may not share any cell with
            // one.
            require(!landingStations.contains(upperStation)
                    && width.get(upperStation).surfaceCells.stream().noneMatch(landingCells::contains),
                "Generated connector stair upper cells overlap a 3x3 landing");
            // This is stricter than the cell test: the upper band may not even share an x/z column
            // with a landing at any height.
            require(width.get(upperStation).surfaceCells.stream()
                    .map(ExactAuthoredPublicAccessClosure::horizontalColumnKey)
                    .noneMatch(landingColumns::containsKey),
                "Generated connector upper stair band touches a landing surface");
        }
        CityBuildingMetadataAdapter.Direction startHeading = path.size() == 1
            ? outward
            : cardinalDirection(path.getFirst().worldPosition(), path.get(1).worldPosition());
        // Station 0 carries a turn landing exactly when the entry direction differs from the first
        // step's heading. A single-station path takes outward as its heading.
        require(landings.stream()
                .filter(landing -> landing.kind() == ConnectorLandingKind.TURN
                    && landing.stationIndex() == 0)
                .count() == (entry == startHeading ? 0L : 1L),
            "Generated connector start-turn landing differs from its entry heading");
        for (int index = 1; index < path.size(); index++) {
            CityBuildingMetadataAdapter.Direction before = cardinalDirection(
                path.get(index - 1).worldPosition(),
                path.get(index).worldPosition());
            // At the last station the next heading is outward, so a final bend into the sidewalk
            // also needs a turn landing.
            CityBuildingMetadataAdapter.Direction after = index + 1 < path.size()
                ? cardinalDirection(
                    path.get(index).worldPosition(),
                    path.get(index + 1).worldPosition())
                : outward;
            int stationIndex = index;
            // A station carries a turn landing exactly when its heading changes; straight runs
            // carry none.
            require(landings.stream()
                    .filter(landing -> landing.kind() == ConnectorLandingKind.TURN
                        && landing.stationIndex() == stationIndex)
                    .count() == (before == after ? 0L : 1L),
                "Generated connector turn landings differ from its headings");
        }
    }

    private record BoundInputs(
        TerracedCityPlanningBasis planningBasis, TerracedWorldPinIdentity worldPin,
        TerracedCatalogDemandReceipt.CatalogBuildingEvidence building,
        ExactTerracePadResolver.ResolvedBuildingPad pad, NativeAssetCatalog.BoundVariantReceipt nativeVariant,
        RoadClosure roadClosure
    ) {
    }

    private record BuildingConnectorRoute(
        List<int[]> throatHorizontal, List<int[]> publicHorizontal, int publicStartY,
        CityBuildingMetadataAdapter.Direction connectorEntryDirection, BuildingConnectorRouteKind kind
    ) {
        private BuildingConnectorRoute {
            // The arrays are cloned so that later changes to the caller's arrays cannot alter the
            // route.
            throatHorizontal = immutableHorizontal(throatHorizontal, "building throat route");
            publicHorizontal = immutableHorizontal(publicHorizontal, "building public route");
            Objects.requireNonNull(connectorEntryDirection, "building connector entry direction");
            Objects.requireNonNull(kind, "building connector route kind");
            require(!throatHorizontal.isEmpty() && !publicHorizontal.isEmpty(),
                "Typed building connector has an empty throat/public side");
            validateHorizontalCenterline(throatHorizontal);
            validateHorizontalCenterline(publicHorizontal);
            // The last throat station and the first public station must form one level edge in the entry direction.
            require(cardinalDirection(
                    horizontalWorldPosition(throatHorizontal.getLast(), publicStartY),
                    horizontalWorldPosition(publicHorizontal.getFirst(), publicStartY))
                    == connectorEntryDirection,
                "Typed building connector split is not one exact level edge");
            // The combined station count uses the same 1,048,576 limit as a generated connector
            // path.
            require(Math.addExact((long) throatHorizontal.size(), (long) publicHorizontal.size()) <= 1_048_576L,
                "Typed building connector exceeds its station budget");
        }

        private long combinedStationCount() {
            return Math.addExact((long) throatHorizontal.size(), (long) publicHorizontal.size());
        }

        private List<int[]> combinedHorizontal() {
            ArrayList<int[]> combined = new ArrayList<>(Math.toIntExact(combinedStationCount()));
            throatHorizontal.forEach(station -> combined.add(station.clone()));
            publicHorizontal.forEach(station -> combined.add(station.clone()));
            return List.copyOf(combined);
        }

        /**
         * The '|' separates the throat from the public side, so moving the split gives a different
         * key. For example, throat (0,0) with public (1,0) gives "0,0;|1,0;".
         */
        private String horizontalKey() {
            StringBuilder builder = new StringBuilder();
            for (int[] station : throatHorizontal) {
                builder.append(station[0]).append(',').append(station[1]).append(';');
            }
            builder.append('|');
            for (int[] station : publicHorizontal) {
                builder.append(station[0]).append(',').append(station[1]).append(';');
            }
            return builder.toString();
        }
    }

    private enum BuildingConnectorRouteKind {
        DIRECT, IN_PAD_APRON
    }

    public static final class ConnectorBand {
        private final int stationIndex;
        private final CatalogPlacementTransform.WorldPosition center;
        private final List<CatalogPlacementTransform.WorldPosition> surfaceCells;

        private ConnectorBand(
            int stationIndex, CatalogPlacementTransform.WorldPosition center,
            List<CatalogPlacementTransform.WorldPosition> surfaceCells
        ) {
            require(stationIndex >= 0, "Connector band station index is negative");
            this.stationIndex = stationIndex;
            this.center = Objects.requireNonNull(center, "connector band center");
            this.surfaceCells = List.copyOf(Objects.requireNonNull(surfaceCells, "connector band cells"));
            // A band has exactly three distinct cells, including its center, all at the center's
            // height.
            require(surfaceCells.size() == 3 && new HashSet<>(surfaceCells).size() == 3
                    && surfaceCells.contains(this.center)
                    && surfaceCells.stream().allMatch(cell -> cell.y() == this.center.y()),
                "Connector band is not an exact three-block surface cross-section");
        }

        public int stationIndex() {
            return stationIndex;
        }

        public CatalogPlacementTransform.WorldPosition center() {
            return center;
        }

        public List<CatalogPlacementTransform.WorldPosition> surfaceCells() {
            return surfaceCells;
        }

        /**
         * The field order and count define the canonical digest, so reordering them changes every
         * root. The cell count is written before the cells to keep the encoding unambiguous.
         */
        private void writeCanonical(MessageDigest digest) {
            field(digest, "connector_band_station_index", stationIndex);
            field(digest, "connector_band_center_x", center.x());
            field(digest, "connector_band_center_y", center.y());
            field(digest, "connector_band_center_z", center.z());
            field(digest, "connector_band_cell_count", surfaceCells.size());
            for (CatalogPlacementTransform.WorldPosition cell : surfaceCells) {
                field(digest, "connector_band_cell_x", cell.x());
                field(digest, "connector_band_cell_y", cell.y());
                field(digest, "connector_band_cell_z", cell.z());
            }
        }
    }

    private static class ConnectorGeometryRejection extends IllegalArgumentException {
        private final Map<ConnectorRejectionReason, Long> reasons;
        private final List<String> routeRejections;

        private ConnectorGeometryRejection(ConnectorRejectionReason reason, String message) {
            // A single reason is recorded with a count of 1.
            this(Map.of(Objects.requireNonNull(reason, "connector rejection reason"), 1L), message, null);
        }

        private ConnectorGeometryRejection(
            Map<ConnectorRejectionReason, Long> reasons, String message, Throwable cause
        ) {
            this(reasons, message, cause, List.of());
        }

        private ConnectorGeometryRejection(
            Map<ConnectorRejectionReason, Long> reasons, String message, Throwable cause,
            List<String> routeRejections
        ) {
            super(boundedConnectorFailureMessage(message), cause);
            this.routeRejections = immutablePublicConnectorRouteRejections(routeRejections);
            EnumMap<ConnectorRejectionReason, Long> counted = new EnumMap<>(ConnectorRejectionReason.class);
            long total = 0L;
            for (Map.Entry<ConnectorRejectionReason, Long> entry : reasons.entrySet()) {
                // Every reason count must be positive. The total is capped at 131,072, the same as
                // the candidate-attempt budget.
                require(entry.getValue() > 0L, "Connector rejection count is not positive");
                total = Math.addExact(total, entry.getValue().longValue());
                counted.put(Objects.requireNonNull(entry.getKey()), entry.getValue());
            }
            require(!counted.isEmpty() && total <= 131_072L,
                "Connector rejection ledger is empty or unbounded");
            this.reasons = Collections.unmodifiableMap(counted);
        }
    }

    /**
     * A guard-scope conflict is counted once, under EDGE_GUARD_SCOPE_OR_GEOMETRY.
     */
    static final class ConnectorGuardScopeConflict extends ConnectorGeometryRejection {
        private ConnectorGuardScopeConflict(String message) {
            super(ConnectorRejectionReason.EDGE_GUARD_SCOPE_OR_GEOMETRY, message);
        }
    }
}
