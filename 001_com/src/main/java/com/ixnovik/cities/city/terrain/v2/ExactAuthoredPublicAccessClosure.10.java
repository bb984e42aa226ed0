package com.ixnovik.cities.city.terrain.v2;

import java.security.MessageDigest;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.LongConsumer;

public final class ExactAuthoredPublicAccessClosure {

    public enum DomainKind {

        S5_PAD,

        S2_S6_ACCESS_CORRIDOR
    }

    public enum ConnectorMovement {

        START_LANDING,

        LEVEL,

        STAIR_UP,

        STAIR_DOWN
    }

    public enum ConnectorLandingKind {

        START,

        TURN,

        END
    }

    public static final class ConnectorStation {

        private final int index;

        private final CatalogPlacementTransform.WorldPosition worldPosition;

        private final ConnectorMovement movementFromPrevious;

        private ConnectorStation(
                int index, CatalogPlacementTransform.WorldPosition worldPosition, ConnectorMovement movementFromPrevious) {
            require(index >= 0, "Generated connector station index is negative");
            this.index = index;
            this.worldPosition = Objects.requireNonNull(worldPosition, "connector station world position");
            this.movementFromPrevious =
                    Objects.requireNonNull(movementFromPrevious, "connector station movement");
            // Exactly one marker rule holds: station 0 must be START_LANDING, and no other station
            // may be.
            require((index == 0) == (movementFromPrevious == ConnectorMovement.START_LANDING),
                    "Generated connector start-landing marker is inconsistent");
        }

        public int index() {
            return index;
        }

        public CatalogPlacementTransform.WorldPosition worldPosition() {
            return worldPosition;
        }

        public ConnectorMovement movementFromPrevious() {
            return movementFromPrevious;
        }

        /**
         * Field order and labels are part of the digest. Reordering them changes every root built
         * from stations.
         */
        private void writeCanonical(MessageDigest digest) {
            field(digest, "connector_station_index", index);
            field(digest, "connector_station_x", worldPosition.x());
            field(digest, "connector_station_y", worldPosition.y());
            field(digest, "connector_station_z", worldPosition.z());
            field(digest, "connector_station_movement", movementFromPrevious.name());
        }
    }

    private record ConnectorShape(
            List<ConnectorStation> centerline,
            List<ConnectorBand> widthBands,
            List<ConnectorLanding> landings) {

        private ConnectorShape(
                List<ConnectorStation> centerline, List<ConnectorBand> widthBands, List<ConnectorLanding> landings) {
            // Copies keep later changes to the caller's lists out of the shape.
            this.centerline = List.copyOf(centerline);
            this.widthBands = List.copyOf(widthBands);
            this.landings = List.copyOf(landings);
        }

    }

    public static final class ConnectorLanding {

        private final ConnectorLandingKind kind;

        private final int stationIndex;

        private final CatalogPlacementTransform.WorldPosition anchor;

        private final List<CatalogPlacementTransform.WorldPosition> surfaceCells;

        private final String rootSha256;

        private ConnectorLanding(
                ConnectorLandingKind kind,
                int stationIndex,
                CatalogPlacementTransform.WorldPosition anchor,
                List<CatalogPlacementTransform.WorldPosition> surfaceCells) {
            this.kind = Objects.requireNonNull(kind, "connector landing kind");
            require(stationIndex >= 0, "Connector landing station index is negative");
            this.stationIndex = stationIndex;
            this.anchor = Objects.requireNonNull(anchor, "connector landing anchor");
            // The list is copied first, so every check below runs on the stored copy.
            this.surfaceCells = List.copyOf(Objects.requireNonNull(surfaceCells, "connector landing cells"));
            // Nine distinct cells at the anchor's height, including the anchor, stored in
            // canonical order. Together with the span check below, only one layout can pass: 9
            // distinct cells spanning exactly three x and three z values fill the whole 3x3
            // square.
            require(this.surfaceCells.size() == 9
                            && new HashSet<>(this.surfaceCells).size() == 9
                            && this.surfaceCells.contains(anchor)
                            && this.surfaceCells.equals(canonicalWorldPositions(this.surfaceCells))
                            && this.surfaceCells.stream().allMatch(cell -> cell.y() == anchor.y()),
                    "Connector landing is not one canonical 3x3 surface");
            var minimumX = this.surfaceCells.stream()
                    .mapToInt(CatalogPlacementTransform.WorldPosition::x)
                    .min()
                    .orElseThrow();
            var maximumX = this.surfaceCells.stream()
                    .mapToInt(CatalogPlacementTransform.WorldPosition::x)
                    .max()
                    .orElseThrow();
            var minimumZ =
                    this.surfaceCells.stream()
                            .mapToInt(CatalogPlacementTransform.WorldPosition::z)
                            .min()
                            .orElseThrow();
            var maximumZ =
                    this.surfaceCells.stream()
                            .mapToInt(CatalogPlacementTransform.WorldPosition::z)
                            .max()
                            .orElseThrow();
            require(Math.subtractExact(maximumX, minimumX) == 2
                            && Math.subtractExact(maximumZ, minimumZ) == 2,
                    "Connector landing is not an exact 3x3 rectangle");
            // The root is cached once, after every check has passed. canonicalRootSha256
            // recomputes it from the fields instead of returning the cached value.
            this.rootSha256 = canonicalRoot(this);
        }

        public ConnectorLandingKind kind() {
            return kind;
        }

        public int stationIndex() {
            return stationIndex;
        }

        public CatalogPlacementTransform.WorldPosition anchor() {
            return anchor;
        }

        public List<CatalogPlacementTransform.WorldPosition> surfaceCells() {
            return surfaceCells;
        }

        public String rootSha256() {
            return rootSha256;
        }

        public String canonicalRootSha256() {
            return canonicalRoot(this);
        }

        private static String canonicalRoot(ConnectorLanding landing) {
            var digest = ExactTerrainSourceDescriptor.sha256();
            field(digest, "schema", "dtc-cities:generated-connector-landing:v1");
            field(digest, "kind", landing.kind.name());
            field(digest, "station_index", landing.stationIndex);
            field(digest, "anchor_x", landing.anchor.x());
            field(digest, "anchor_y", landing.anchor.y());
            field(digest, "anchor_z", landing.anchor.z());
            // The count is hashed ahead of the cells. The cells go in stored order, which the
            // constructor requires to be canonical, so the same square always yields the same
            // root.
            field(digest, "surface_cell_count", landing.surfaceCells.size());
            for (var cell : landing.surfaceCells) {
                field(digest, "surface_cell_x", cell.x());
                field(digest, "surface_cell_y", cell.y());
                field(digest, "surface_cell_z", cell.z());
            }
            return HexFormat.of().formatHex(digest.digest());
        }

        private void writeCanonical(MessageDigest digest) {
            // An enclosing digest receives only this root. Any change to kind, station, anchor or
            // cells still reaches it through the root.
            field(digest, "connector_landing_root_sha256", rootSha256);
        }
    }

    /**
     * Failure of one connector search. It carries the upstream roots, per-reason counts and work
     * counters, and folds all of them into rootSha256.
     */
    public static final class ConnectorPortfolioInfeasible extends IllegalArgumentException {

        private final String padId;

        private final String connectorId;

        private final String coarseLayoutReceiptRootSha256;

        private final String terrainDerivationRootSha256;

        private final String padResolutionRootSha256;

        private final String roadNetworkReceiptRootSha256;

        private final String connectorEdgeScopeRootSha256;

        private final Map<ConnectorRejectionReason, Long> rejectionReasons;

        private final long rejectedCandidateCount;

        private final long candidateAttemptCount;

        private final long candidateCellVisitCount;

        private final String rootSha256;

        private ConnectorPortfolioInfeasible(
                PreparedConnectorEdgeScope scope,
                String padId,
                String connectorId,
                ConnectorGeometryRejection rejection,
                ConnectorSearchWork work) {
            super(rejection.getMessage(), rejection);
            // The scope is only required to be non-null; its roots are copied as they stand.
            Objects.requireNonNull(scope, "root-bound connector edge scope");
            this.padId = Objects.requireNonNull(padId, "rejected connector pad");
            this.connectorId = Objects.requireNonNull(connectorId, "rejected connector ID");
            this.coarseLayoutReceiptRootSha256 = scope.coarseRoot;
            this.terrainDerivationRootSha256 = scope.terrain.rootSha256();
            this.padResolutionRootSha256 = scope.padRoot;
            this.roadNetworkReceiptRootSha256 = scope.roadRoot;
            this.connectorEdgeScopeRootSha256 = scope.rootSha256();
            this.rejectionReasons = rejection.reasons;
            // Rejected candidates are the sum of the per-reason counts. They must be at least one
            // and no more than the attempts made.
            this.rejectedCandidateCount = rejectionReasons.values().stream().mapToLong(Long::longValue).sum();
            this.candidateAttemptCount = work.candidateAttempts();
            this.candidateCellVisitCount = work.candidateCellVisits();
            // The reported work must itself lie inside the search budget.
            requireConnectorSearchBudget(candidateAttemptCount, candidateCellVisitCount);
            require(rejectedCandidateCount > 0L && rejectedCandidateCount <= candidateAttemptCount,
                    "Rejected connector candidates exceed actually attempted work");
            var digest = ExactTerrainSourceDescriptor.sha256();
            field(digest, "schema", "dtc-cities:connector-portfolio-infeasible:v1");
            field(digest, "s7_schema", "dtc-cities:exact-authored-public-access-closure:v20-spawn-landing-reservation");
            field(digest, "pad_id", padId);
            field(digest, "connector_id", connectorId);
            field(digest, "coarse_root", coarseLayoutReceiptRootSha256);
            field(digest, "s4_root", terrainDerivationRootSha256);
            field(digest, "s5_root", padResolutionRootSha256);
            field(digest, "s6_root", roadNetworkReceiptRootSha256);
            field(digest, "edge_scope_root", connectorEdgeScopeRootSha256);
            // Reasons are hashed in the map's iteration order, so the root depends on that order
            // as well as the counts.
            rejectionReasons.forEach((reason, count) -> {
                field(digest, "reason", reason.name());
                field(digest, "count", count.longValue());
            });
            field(digest, "rejected_candidates", rejectedCandidateCount);
            field(digest, "candidate_attempts", candidateAttemptCount);
            field(digest, "candidate_cell_visits", candidateCellVisitCount);
            // The message is hashed, so two failures differing only in message get different
            // roots.
            field(digest, "message", getMessage());
            this.rootSha256 = HexFormat.of().formatHex(digest.digest());
        }

        public String padId() {
            return padId;
        }

        public String connectorId() {
            return connectorId;
        }

        public String coarseLayoutReceiptRootSha256() {
            return coarseLayoutReceiptRootSha256;
        }

        public String terrainDerivationRootSha256() {
            return terrainDerivationRootSha256;
        }

        public String padResolutionRootSha256() {
            return padResolutionRootSha256;
        }

        public String roadNetworkReceiptRootSha256() {
            return roadNetworkReceiptRootSha256;
        }

        public String connectorEdgeScopeRootSha256() {
            return connectorEdgeScopeRootSha256;
        }

        public Map<ConnectorRejectionReason, Long> rejectionReasons() {
            return rejectionReasons;
        }

        public long rejectedCandidateCount() {
            return rejectedCandidateCount;
        }

        public long candidateAttemptCount() {
            return candidateAttemptCount;
        }

        public long candidateCellVisitCount() {
            return candidateCellVisitCount;
        }

        public String rootSha256() {
            return rootSha256;
        }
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

    /** Counts candidate attempts and cell visits of one connector search against the shared work budget. */
    private static final class ConnectorSearchWork {

        private final PreparedConnectorEdgeScope edgeScope;

        private final LongConsumer sharedCellWork;

        private long candidateAttempts;

        private long candidateCellVisits;

        /**
         * Without an edge scope, requireGuardScope does nothing.
         */
        private ConnectorSearchWork() {
            this(null);
        }

        private ConnectorSearchWork(PreparedConnectorEdgeScope scope) {
            // Cell work is still counted locally, but nothing is passed on to a shared total.
            this(scope, cells -> {});
        }

        private ConnectorSearchWork(PreparedConnectorEdgeScope edgeScope, LongConsumer sharedCellWork) {
            this.edgeScope = edgeScope;
            this.sharedCellWork = Objects.requireNonNull(sharedCellWork);
        }

        private void requireGuardScope(
                GeneratedConnector connector, List<CatalogPlacementTransform.WorldPosition> cells) {
            if (edgeScope != null) {
                // Visits made by the guard check are charged through addCellVisits, against the
                // same budget.
                edgeScope.requireCandidate(connector, cells, this::addCellVisits);
            }
        }

        private void inspectHorizontal(long stations) {
            // Zero horizontal stations is allowed here, while geometry inspection needs at least
            // one.
            require(stations >= 0L, "Connector candidate inspection has a negative station count");
            addCellVisits(stations);
        }

        private void inspectConnectorGeometry(long stations) {
            require(stations >= 1L, "Connector candidate geometry inspection is empty");
            // This charges the surface upper bound, not the number of cells actually inspected.
            addCellVisits(connectorSurfaceUpperBound(stations));
        }

        /** Charges one candidate attempt and its worst-case cell visits before the candidate is examined. */
        private void reserve(long horizontalStations, long connectorStations) {
            require(horizontalStations >= 0L && connectorStations >= 1L,
                    "Connector candidate work has invalid station counts");
            // Each candidate is charged four times both the horizontal stations and the surface
            // bound. For example, 10 horizontal and 4 connector stations cost 40 + 4*66 = 304
            // visits.
            var cellVisits = Math.addExact(Math.multiplyExact(horizontalStations, 4L),
                    Math.multiplyExact(connectorSurfaceUpperBound(connectorStations), 4L));
            var attempts = Math.addExact(candidateAttempts, 1L);
            // The new attempt count and visit total are checked together before any field changes,
            // so a rejected reservation leaves both counters as they were.
            requireConnectorSearchBudget(attempts, Math.addExact(candidateCellVisits, cellVisits));
            candidateAttempts = attempts;
            // addCellVisits checks the budget again, now against the incremented attempt count.
            addCellVisits(cellVisits);
        }

        private void addCellVisits(long cells) {
            var visits = Math.addExact(candidateCellVisits, cells);
            // The budget is checked before the shared consumer is told and before the local total
            // is stored. An over-budget call therefore charges neither. If the consumer throws,
            // the local total is not advanced.
            requireConnectorSearchBudget(candidateAttempts, visits);
            sharedCellWork.accept(cells);
            candidateCellVisits = visits;
        }

        /** Three cells per station plus one 3x3 block per station and the two landings. */
        private static long connectorSurfaceUpperBound(long stations) {
            // Worked example: 4 stations give 4*3 + (4+2)*9 = 12 + 54 = 66 cells. Exact arithmetic
            // throws on overflow rather than wrapping to a small bound.
            return Math.addExact(Math.multiplyExact(stations, 3), Math.multiplyExact(Math.addExact(stations, 2L), 9L));
        }

        private long candidateAttempts() {
            return candidateAttempts;
        }

        private long candidateCellVisits() {
            return candidateCellVisits;
        }
    }

    private static final class ConnectorWorkBudgetExceeded extends IllegalArgumentException {

        private ConnectorWorkBudgetExceeded(String message) {
            super(message);
        }
    }
}
