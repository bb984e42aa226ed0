package com.ixnovik.cities.city.terrain.v2;
import com.ixnovik.cities.city.corridor.RoadCorridorPlanner;
import com.ixnovik.cities.city.terrace.TerraceCorridorNetwork;
import com.ixnovik.cities.city.terrain.NaturalTerrainProfile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.NavigableSet;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Consumer;

public final class ExactTerracedFunctionalGeometryClosure {

    public enum CellDisposition {
        /// The existing cell is checked, not written.
        VERIFY,
        /// The cell is a clearance intent.
        CLEAR,
        /// The cell is written with a placed block.
        PLACE
    }

    public record CellColumn(int x, int z) implements Comparable<CellColumn> {
        public CellColumn {
            // Coordinates are widened to long first so that Math.abs cannot overflow on
            // Integer.MIN_VALUE. The range is inclusive, so ±30,000,000 itself is accepted.
            require(Math.abs((long) x) <= 30_000_000L
                    && Math.abs((long) z) <= 30_000_000L,
                    "Functional column lies outside world bounds");
        }

        @Override
        public int compareTo(CellColumn other) {
            // Orders by x, then z. The column-keyed TreeMaps iterate in this order.
            int compare = Integer.compare(x, other.x);
            return compare == 0 ? Integer.compare(z, other.z) : compare;
        }
    }

    private record TargetColumn(
            String padId,
            String ownerId,
            int surfaceY,
            ExactTerracePadResolver.ResolvedPad pad
    ) {}

    private record AccessSupportCell(
            CellPosition position,
            CellDisposition disposition,
            List<String> finiteLayerEvidenceRootsSha256
    ) {

        private AccessSupportCell {
            position = Objects.requireNonNull(position, "access support position");
            disposition = Objects.requireNonNull(
                    disposition,
                    "access support disposition");
            // Support cells are either verified or placed, never cleared.
            require(disposition != CellDisposition.CLEAR,
                    "Access support cannot be a clearance intent");
            finiteLayerEvidenceRootsSha256 = canonicalRoots(
                    finiteLayerEvidenceRootsSha256,
                    "finite access-layer evidence",
                    true);
            // Finite access-layer evidence may only sit on a PLACE cell. A VERIFY cell must carry
            // an empty root list.
            require(finiteLayerEvidenceRootsSha256.isEmpty()
                            || disposition == CellDisposition.PLACE,
                    "Finite access-layer base is not a placed full block");
        }
    }

    private record ConnectorEvidence(
            ExactAuthoredPublicAccessClosure.GeneratedConnector connector,
            String authoredRoot,
            ExactAuthoredPublicAccessClosure.EntranceAccess entranceAccess
    ) {}

    private static final class GeometryBuilder {
        private final BoundEvidence bound;
        private final NavigableMap<CellColumn, TargetColumn> targetColumns =
                new TreeMap<>();
        private final Map<String, String> preparedRetainingGuardConnectors = new TreeMap<>();
        private final Set<CellPosition> preparedRetainingReadOnlyBases = new TreeSet<>();
        private final NavigableMap<CellColumn, List<int[]>> retainingRoadReservations = new TreeMap<>();
        /**
         * Keys are the interval arrays that retainingRoadReservations holds, compared by
         * reference. Two reservations with equal bounds therefore stay separate entries.
         */
        private final Map<int[], TerraceCorridorNetwork.OwnedIntervention>
                materialRoadClearances = new IdentityHashMap<>();
        private final Map<CellPosition, TerraceCorridorNetwork.OwnedIntervention>
                materialBridgeGuards = new TreeMap<>();
        private final Set<CellColumn> materialRoadTravelColumns = new HashSet<>();
        private long retainingRoadReservationCount;
        private boolean retainingRoadReservationsPrepared;
        private final Map<String, Map<CellPosition, AccessSupportCell>>
                retainingAccessSupports = new TreeMap<>();
        private final Map<String, NavigableSet<CellPosition>>
                retainingAccessGuards = new TreeMap<>();
        private final NavigableMap<CellPosition, TreeSet<String>>
                retainingAccessConstructionSourceIds = new TreeMap<>();
        private final Map<CellPosition, String> retainingAccessBankReservations =
                new TreeMap<>();
        private final Set<CellPosition> preparedRetainingWriteCells = new HashSet<>();
        private final NavigableSet<CellPosition> materialGuardEmptyCells =
                new TreeSet<>();
        private final NavigableMap<String, ConnectorEvidence>
                connectorsById = new TreeMap<>();
        private final NavigableMap<CellPosition, TreeSet<String>>
                accessSurfacePadIds = new TreeMap<>();
        private final NavigableMap<CellPosition, TreeSet<String>>
                accessReplacementPadIds = new TreeMap<>();
        private final NavigableMap<AccessSupportKey, List<AccessSupportCell>>
                accessSupportPlans = new TreeMap<>();
        private final Set<CellColumn> visitedColumns = new HashSet<>();
        /**
         * Returns false and reports exactly one reason to failureSink for the first rule the cell
         * breaks. Gaps in exact read coverage, unknown facts or UNKNOWN planner cells throw
         * instead. With requiredPadIds null, the cell is checked against the guard pad and column
         * of an inner apron. Otherwise it is checked against the caller's set of allowed pads. The
         * column is marked visited only when every check passes.
         */
        private boolean retainingCellAvailable(
                CellPosition cell,
                boolean finishedPlacedRetainingCell,
                String guardPadId,
                CellColumn guardColumn,
                Set<String> requiredPadIds,
                String guardConnectorId,
                Consumer<String> failureSink
        ) {
            countCorridorEdgeQuery();
            if (materialGuardEmptyCells.contains(cell)) {
                failureSink.accept("MATERIAL_GUARD_EMPTY_SPACE; position=" + cell);
                return false;
            }
            String bankOwner = retainingAccessBankReservations.get(cell);
            if (bankOwner != null) {
                failureSink.accept("ACCESS_BANK_RESERVATION; position="
                        + cell + "; edge=" + bankOwner);
                return false;
            }
            // Read-only bases recorded by earlier guard constructions block only cells that will
            // hold a finished placed block.
            if (finishedPlacedRetainingCell
                    && preparedRetainingReadOnlyBases.contains(cell)) {
                failureSink.accept("RETAINED_BASE; position=" + cell);
                return false;
            }
            countCorridorEdgeQuery();
            require(bound.snapshot().mayReadCell(cell.x(), cell.y(), cell.z()),
                    "Natural cut candidate escapes exact read coverage; position=" + cell);
            countCorridorEdgeQuery();
            var factQuery = bound.snapshotReceipt().exactPatch()
                    .query(cell.x(), cell.y(), cell.z());
            require(factQuery.withinCoverage()
                            && factQuery.isKnown()
                            && factQuery.facts().fluidKind().isPresent(),
                    "Natural cut candidate lacks known exact S4 facts; position=" + cell);
            countCorridorEdgeQuery();
            var roadCell = bound.snapshot().cell(cell.x(), cell.y(), cell.z());
            require(roadCell != RoadCorridorPlanner.Cell.UNKNOWN,
                    "Natural cut candidate encounters UNKNOWN; position=" + cell);
            countCorridorEdgeQuery();
            NaturalTerrainProfile.Column naturalColumn = naturalColumn(cell.x(), cell.z());
            // Either source reporting fluid is enough to reject the cell.
            if (roadCell == RoadCorridorPlanner.Cell.FLUID
                    || factQuery.facts().fluidKind().orElseThrow()
                    != ExactTerrainPatch.FluidKind.NONE) {
                failureSink.accept("UNSUITABLE_TERRAIN; position=" + cell);
                return false;
            }
            if (naturalColumn.protectedCell()
                    || !bound.authorizedColumns().contains(
                            new ExactTerrainPatch.ColumnPosition(
                            cell.x(),
                            cell.z()))
                    || bound.structures().blockedWriteColumns()
                    .contains(new ExactTerrainPatch.ColumnPosition(
                            cell.x(),
                            cell.z()))
                    || (finishedPlacedRetainingCell
                    && !bound.snapshot().mayWriteCell(
                    cell.x(),
                    cell.y(),
                    cell.z()))) {
                failureSink.accept("AUTHORITY; position=" + cell);
                return false;
            }
            if (insideNativeReservation(cell)) {
                failureSink.accept("NATIVE; position=" + cell);
                return false;
            }
            if (crossesAccessOpening(cell)) {
                failureSink.accept("ACCESS; position=" + cell);
                return false;
            }
            // An access replacement cell is usable only by the one connector that owns it
            // exclusively.
            if (accessReplacementPadIds.containsKey(cell)
                    && (guardConnectorId == null
                    || !exclusiveRetainingGuardCell(guardConnectorId, cell))) {
                failureSink.accept("ACCESS; position=" + cell);
                return false;
            }
            CellColumn cellColumn = new CellColumn(cell.x(), cell.z());
            TargetColumn targetColumn = targetColumns.get(cellColumn);
            // In inner-apron mode a target-pad column is usable only when all of these hold: it is
            // the guard's own column, it belongs to the guard's building pad, and the cell is at
            // or above that pad's surface.
            if (requiredPadIds == null && targetColumn != null
                    && (!cellColumn.equals(guardColumn)
                    || !targetColumn.padId().equals(guardPadId)
                    || !(targetColumn.pad()
                    instanceof ExactTerracePadResolver.ResolvedBuildingPad)
                    || cell.y() < targetColumn.surfaceY())) {
                failureSink.accept("TARGET_PAD; position=" + cell);
                return false;
            }
            if (requiredPadIds == null && targetColumn != null
                    && buildingFoundationClaimsColumn(
                    Objects.requireNonNull(
                            bound.transformsByPad().get(guardPadId),
                            "Natural cut inner apron lacks its bound building transform"),
                    cell.x(),
                    cell.z())) {
                failureSink.accept("TARGET_FOUNDATION; position=" + cell);
                return false;
            }
            if (requiredPadIds != null && targetColumn != null
                    && !requiredPadIds.contains(targetColumn.padId())) {
                failureSink.accept(
                        "FOREIGN_TARGET_PAD; position=" + cell + "; pad="
                                + targetColumn.padId());
                return false;
            }
            // Reservations are inclusive at both ends. For example, an interval of [64, 66] blocks
            // y = 64, 65 and 66 in this column.
            for (int[] reservation : retainingRoadReservations
                    .getOrDefault(cellColumn, List.of())) {
                countCorridorEdgeQuery();
                if (cell.y() >= reservation[0] && cell.y() <= reservation[1]) {
                    failureSink.accept("ROAD_INTERVAL; position=" + cell
                            + "; min_y=" + reservation[0]
                            + "; max_y=" + reservation[1]);
                    return false;
                }
            }
            visitedColumns.add(cellColumn);
            return true;
        }
        /**
         * Returns null after reporting a failure. It returns an empty list when no footing cell is
         * needed, or a one-element list with the footing cell. All wall, transition and guard
         * cells are checked before any footing logic runs.
         */
        private List<CellPosition> prepareFillWallForm(
                RetainingWallGeometry geometry,
                Set<String> callerOwnerIds,
                CellColumn baseColumn,
                int floorSurfaceY,
                FinitePadColumnBinding baseEvidence,
                Consumer<String> failureSink
        ) {
            // Builds the road reservation index once, before any cell check reads it.
            prepareRetainingRoadReservations();
            String connectorId =
                    retainingGuardConnector(geometry, callerOwnerIds);
            for (List<CellPosition> closedSet : List.of(
                    geometry.wallCells(),
                    geometry.transitionCells(),
                    geometry.guardCells())) {
                for (CellPosition position : closedSet) {
                    if (!retainingCellAvailable(
                            position,
                            true,
                            null,
                            null,
                            callerOwnerIds,
                            connectorId,
                            failureSink)) {
                        return null;
                    }
                }
            }
            // Every guard ray is validated in full before anything is recorded. A rejected edge
            // therefore leaves no connector or read-only base behind.
            if (connectorId != null) {
                for (CellPosition guard : geometry.guardCells()) {
                    for (AccessSupportCell planned
                            : retainingGuardRay(connectorId, guard)) {
                        if (!retainingCellAvailable(
                                planned.position(),
                                planned.disposition()
                                        == CellDisposition.PLACE,
                                null,
                                null,
                                callerOwnerIds,
                                connectorId,
                                failureSink)) {
                            return null;
                        }
                        if (planned.disposition()
                                == CellDisposition.VERIFY) {
                            countCorridorEdgeQuery();
                            var supportFact = bound.snapshotReceipt()
                                    .exactPatch()
                                    .query(
                                            planned.position().x(),
                                            planned.position().y(),
                                            planned.position().z());
                            countCorridorEdgeQuery();
                            // A verified footing must be BEARING in both the exact facts and the
                            // planner snapshot. It also must not be a cell that an earlier
                            // retaining form writes.
                            if (supportFact.facts().substrate()
                                    != ExactTerrainPatch.Substrate.BEARING
                                    || bound.snapshot().cell(
                                    planned.position().x(),
                                    planned.position().y(),
                                    planned.position().z())
                                    != RoadCorridorPlanner.Cell.BEARING
                                    || preparedRetainingWriteCells.contains(
                                    planned.position())) {
                                failureSink.accept("ACCESS_GUARD_BASE:"
                                        + "not_retained_BEARING; position="
                                        + planned.position());
                                return null;
                            }
                        }
                    }
                }
                // Each edge id may pick a guard connector at most once. The map holds at most 128
                // * 1024 = 131,072 edges.
                require(preparedRetainingGuardConnectors.put(
                                        geometry.edgeId(),
                                        connectorId)
                                == null,
                        "Retaining guard construction was selected twice");
                require(preparedRetainingGuardConnectors.size()
                                <= 128 * 1024,
                        "Retaining guard construction exceeds its edge budget");
                for (CellPosition guard : geometry.guardCells()) {
                    for (AccessSupportCell planned
                            : retainingGuardRay(connectorId, guard)) {
                        countCorridorEdgeQuery();
                        if (planned.disposition()
                                == CellDisposition.VERIFY) {
                            preparedRetainingReadOnlyBases.add(
                                    planned.position());
                            require(
                                    preparedRetainingReadOnlyBases.size()
                                            <= 4_000_000L,
                                    "Retaining guard footing index "
                                            + "exceeds its hard bound");
                        }
                    }
                }
                return List.of();
            }
            // Without a connector, a footing is needed only for a single-tier wall taller than the
            // preferred wall height.
            if (geometry.tiers().size() != 1
                    || geometry.tiers().getFirst().height()
                    <= bound.terrainLimits().preferredWallHeight()) {
                return List.of();
            }
            CellPosition base = new CellPosition(
                    baseColumn.x(), floorSurfaceY, baseColumn.z());
            CellPosition abovePosition = new CellPosition(
                    base.x(), Math.addExact(base.y(), 1), base.z());
            countCorridorEdgeQuery();
            // The binary search assumes wallCells is sorted in CellPosition order. The first wall
            // cube must sit exactly one cell above the footing.
            if (Collections.binarySearch(geometry.wallCells(), abovePosition) < 0) {
                failureSink.accept("BASE:missing_first_wall_cube; position="
                        + abovePosition);
                return null;
            }
            countCorridorEdgeQuery();
            require(bound.snapshot().mayReadCell(
                            base.x(),
                            base.y(),
                            base.z()),
                    "Fill retaining footing escapes exact read coverage; position="
                            + base);
            countCorridorEdgeQuery();
            var factQuery = bound.snapshotReceipt().exactPatch()
                    .query(base.x(), base.y(), base.z());
            require(factQuery.withinCoverage()
                            && factQuery.isKnown()
                            && factQuery.facts().fluidKind().isPresent(),
                    "Fill retaining footing lacks exact known S4 facts; position="
                            + base);
            // A base under a water-roof component that holds water needs no footing cell.
            if (baseEvidence != null
                    && baseEvidence.component().waterRoof()
                    && factQuery.facts().fluidKind().orElseThrow()
                    == ExactTerrainPatch.FluidKind.WATER) {
                return List.of();
            }
            if (!retainingCellAvailable(
                    base,
                    false,
                    null,
                    null,
                    callerOwnerIds,
                    failureSink)) {
                return null;
            }
            countCorridorEdgeQuery();
            if (bound.snapshot().cell(
                            base.x(),
                            base.y(),
                            base.z())
                    != RoadCorridorPlanner.Cell.BEARING
                    || factQuery.facts().substrate()
                    != ExactTerrainPatch.Substrate.BEARING) {
                failureSink.accept("BASE:not_natural_BEARING; position=" + base);
                return null;
            }
            /* A base already written by an earlier retaining form cannot be
               written again. */
            countCorridorEdgeQuery();
            if (preparedRetainingWriteCells.contains(base)) {
                failureSink.accept("BASE:prior_retaining_write; position="
                        + base);
                return null;
            }
            return List.of(base);
        }
        /**
         * Returns null unless exactly one connector is the construction source of the first guard
         * cell. That connector's pad must be allowed and be the geometry's sole owner. Every
         * guard, wall and transition cell must belong exclusively to it.
         */
        private String retainingGuardConnector(
                RetainingWallGeometry geometry,
                Set<String> requiredPadIds
        ) {
            prepareRetainingAccessIndex();
            if (geometry.guardCells().isEmpty()) {
                return null;
            }
            countCorridorEdgeQuery();
            TreeSet<String> candidates =
                    retainingAccessConstructionSourceIds.get(
                            geometry.guardCells().getFirst());
            if (candidates == null || candidates.size() != 1) {
                return null;
            }
            String connectorId = candidates.iterator().next();
            ConnectorEvidence evidence =
                    connectorsById.get(connectorId);
            if (evidence == null) {
                return null;
            }
            ExactAuthoredPublicAccessClosure.GeneratedConnector connector =
                    evidence.connector();
            ExactTerracePadResolver.ResolvedPad pad =
                    bound.padsById().get(connector.padId());
            if (!requiredPadIds.contains(pad.id())
                    || !geometry.ownerIds().equals(List.of(pad.ownerId()))) {
                return null;
            }

            for (CellPosition guard : geometry.guardCells()) {
                countCorridorEdgeQuery();
                if (!retainingAccessGuards.get(connectorId).contains(guard)
                        || !exclusiveRetainingGuardCell(connectorId, guard)) {
                    return null;
                }
            }

            for (List<CellPosition> constructedSet : List.of(
                    geometry.wallCells(),
                    geometry.transitionCells())) {
                for (CellPosition cell : constructedSet) {
                    countCorridorEdgeQuery();
                    AccessSupportCell support =
                            retainingAccessSupports.get(connectorId).get(cell);
                    // Each constructed cell must be a placed support without finite-layer
                    // evidence, owned by this connector alone.
                    if (support == null || support.disposition()
                            != CellDisposition.PLACE
                            || !support.finiteLayerEvidenceRootsSha256()
                            .isEmpty()
                            || !exclusiveRetainingGuardCell(connectorId, cell)) {
                        return null;
                    }
                    // The support must lie on a guard ray of the same column.
                    boolean oppositeRay = false;
                    for (CellPosition guard : geometry.guardCells()) {
                        countCorridorEdgeQuery();
                        if (guard.x() != cell.x() || guard.z() != cell.z()) {
                            continue;
                        }
                        for (AccessSupportCell planned
                                : retainingGuardRay(connectorId, guard)) {
                            countCorridorEdgeQuery();
                            if (planned.equals(support)) {
                                oppositeRay = true;
                                break;
                            }
                        }
                        if (oppositeRay) {
                            break;
                        }
                    }
                    if (!oppositeRay) {
                        return null;
                    }
                }
            }
            return connectorId;
        }
        /**
         * True only when the cell's construction sources are exactly this connector and its
         * replacement pads are exactly the connector's pad. No access surface may lie at the cell
         * or up to two cells below it. For example, a cell at y = 70 is refused if a surface sits
         * at y = 70, 69 or 68. A missing index entry compares unequal and gives false.
         */
        private boolean exclusiveRetainingGuardCell(
                String connectorId,
                CellPosition cell
        ) {
            countCorridorEdgeQuery();
            ExactAuthoredPublicAccessClosure.GeneratedConnector connector =
                    connectorsById.get(connectorId).connector();
            if (!Set.of(connectorId).equals(
                            retainingAccessConstructionSourceIds.get(cell))
                    || !Set.of(connector.padId()).equals(
                            accessReplacementPadIds.get(cell))) {
                return false;
            }
            for (int subtract = 0; subtract <= 2; subtract++) {
                countCorridorEdgeQuery();
                if (accessSurfacePadIds.containsKey(new CellPosition(
                        cell.x(),
                        Math.subtractExact(cell.y(), subtract),
                        cell.z()))) {
                    return false;
                }
            }
            return true;
        }
        /**
         * The ray starts at the support directly below the guard, which must exist. It is followed
         * by any planned supports for that pad and surface under depth key 1. The returned list is
         * immutable.
         */
        private List<AccessSupportCell> retainingGuardRay(
                String connectorId,
                CellPosition guard
        ) {
            countCorridorEdgeQuery();
            String padId = connectorsById.get(connectorId).connector().padId();
            CellPosition surface = new CellPosition(
                    guard.x(),
                    Math.subtractExact(guard.y(), 1),
                    guard.z());
            AccessSupportCell surfaceSupport = Objects.requireNonNull(
                    retainingAccessSupports.get(connectorId).get(surface));
            List<AccessSupportCell> emergencySupports =
                    accessSupportPlans.getOrDefault(
                            new AccessSupportKey(padId, surface, 1),
                            List.of());
            // Counts the surface support plus each planned support. addExact throws on int
            // overflow.
            countRetainingSeamWork(Math.addExact(emergencySupports.size(), 1));
            List<AccessSupportCell> result =
                    new ArrayList<>(emergencySupports.size() + 1);
            result.add(surfaceSupport);
            result.addAll(emergencySupports);
            return List.copyOf(result);
        }
        /**
         * Runs once per builder. Later calls return at once.
         */
        private void prepareRetainingRoadReservations() {
            if (retainingRoadReservationsPrepared) {
                return;
            }
            // The material-guard indexes are only filled when a material envelope exists with at
            // least one guard-empty offset.
            boolean materialRoadGuarded = bound.materialEnvelope().isPresent()
                    && !bound.materialEnvelope().orElseThrow()
                    .guardEmptyOffsets().isEmpty();
            for (TerraceCorridorNetwork.OwnedIntervention owned
                    : bound.roads().network().ownedInterventions()) {
                RoadCorridorPlanner.Intervention road = owned.intervention();
                int[] reservation = retainRoadInterval(
                        road.x(),
                        road.z(),
                        road.minY(),
                        road.maxY());
                if (materialRoadGuarded) {
                    countCorridorEdgeQuery();
                    if (road.action()
                            == RoadCorridorPlanner.Action.CLEARANCE) {
                        // Keyed by the identity of the reserved interval.
                        materialRoadClearances.put(reservation, owned);
                    } else if (road.action()
                            == RoadCorridorPlanner.Action.BRIDGE_EDGE_GUARD) {
                        // A bridge guard covers exactly one cell, and each cell has at most one
                        // owner.
                        require(road.minY() == road.maxY(),
                                "Actual bridge guard interval is not a single cell");
                        require(materialBridgeGuards.put(
                                new CellPosition(road.x(), road.minY(), road.z()),
                                        owned) == null,
                                "Actual bridge guard ownership is not unique");
                    }
                    require(materialRoadClearances.size()
                                    <= 4_000_000L
                                    && materialBridgeGuards.size()
                                    <= 4_000_000L,
                            "Material guard owned-intervention index exceeds its hard bound");
                }
            }
            if (materialRoadGuarded) {
                for (TerraceCorridorNetwork.OwnedSurface owned
                        : bound.roads().network().ownedSurfaces()) {
                    countCorridorEdgeQuery();
                    materialRoadTravelColumns.add(new CellColumn(
                            owned.surface().x(), owned.surface().z()));
                    require(materialRoadTravelColumns.size()
                                    <= 4_000_000L,
                            "Material guard actual travel-column index exceeds its hard bound");
                }
            }
            for (TerraceCorridorNetwork.Link link
                    : bound.roads().network().links()) {
                countCorridorEdgeQuery();
                for (RoadCorridorPlanner.Protection protection
                        : link.plan().protections()) {
                    retainRoadInterval(
                            protection.x(),
                            protection.z(),
                            protection.minY(),
                            protection.maxY());
                }
            }
            bound.roads().finiteRetainingClosure().ifPresent(finite -> {
                // The finite closure must be built from the same road network root and snapshot
                // root as this index. Otherwise preparation throws.
                require(
                        finite.networkRootSha256().equals(
                                        bound.roads().network().rootSha256())
                                && finite.snapshotRootSha256().equals(
                                bound.snapshotRoot()),
                        "Natural cut reservation index differs from its final S6 closure");
                for (ExactTerracedLocalRoadNetworkSolver
                        .FiniteRetainingEdgeReserve edge
                        : finite.edges()) {
                    retainRoadCell(edge.guard());
                    for (ExactTerracedLocalRoadNetworkSolver
                            .FiniteRetainingSupport support : edge.support()) {
                        retainRoadCell(support.position());
                    }
                    edge.naturalSpan().ifPresent(span -> {
                        for (ExactTerracedLocalRoadNetworkSolver.SidewalkCell anchor
                                : span.anchors()) {
                            retainRoadCell(anchor);
                        }
                        retainRoadCell(span.retainedUnderlay());
                    });
                }
            });
            // Each list is frozen after all reservations are added. List.copyOf keeps the same
            // array references, so the identity keys in materialRoadClearances still match the
            // stored intervals.
            for (var entry : retainingRoadReservations.entrySet()) {
                entry.setValue(List.copyOf(entry.getValue()));
            }
            retainingRoadReservationsPrepared = true;
        }
        private void retainRoadCell(ExactTerracedLocalRoadNetworkSolver.SidewalkCell position) {
            retainRoadInterval(position.x(), position.z(), position.y(), position.y());
        }
        /**
         * Every call counts against the 4,000,000 bound, including repeated intervals. The count
         * is incremented before it is compared. Returns the stored array so that callers can key
         * on its identity.
         */
        private int[] retainRoadInterval(int x, int z, int minY, int maxY) {
            countCorridorEdgeQuery();
            require(minY <= maxY,
                    "Natural cut road reservation has an inverted interval");
            // The counter is raised even when the check fails, because the increment happens
            // inside the comparison.
            require(++retainingRoadReservationCount <= 4_000_000L,
                    "Natural cut road reservation index exceeds its hard bound");
            int[] reservation = new int[] { minY, maxY };
            retainingRoadReservations.computeIfAbsent(
                    new CellColumn(x, z),
                    ignored -> new ArrayList<>()).add(reservation);
            return reservation;
        }
    }
}
