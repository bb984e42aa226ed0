package com.ixnovik.cities.city.terrain.v2;
import com.ixnovik.cities.city.corridor.RoadCorridorPlanner;
import com.ixnovik.cities.city.materialization.TerracedFootprintReadEnvelope;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.NavigableSet;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;

public final class ExactTerracedFunctionalGeometryClosure {

    private enum WorkKind {
        PAD,
        CORRIDOR,
        ACCESS,
        RETAINING_WALL,
        PUBLIC_SPACE
    }

    public enum CellDisposition {
        VERIFY,
        CLEAR,
        PLACE
    }

    /**
     * Casting to long before Math.abs matters: Math.abs(Integer.MIN_VALUE) stays negative and
     * would otherwise pass the ±30,000,000 check.
     */
    public record CellColumn(int x, int z) implements Comparable<CellColumn> {
        public CellColumn {
            require(
                Math.abs((long) x) <= 30_000_000L && Math.abs((long) z) <= 30_000_000L,
                "Functional column lies outside world bounds");
        }

        /**
         * Orders by x, then z; equal columns compare as 0, consistent with record equality, so
         * CellColumn works as a TreeMap key.
         */
        @Override
        public int compareTo(CellColumn other) {
            int result = Integer.compare(x, other.x);
            return result != 0 ? result : Integer.compare(z, other.z);
        }
    }

    /**
     * surfaceY is the highest y in the column reserved for the pad. Guard material space may not
     * sit at or below it.
     */
    private record TargetColumn(
        String padId,
        String ownerId,
        int surfaceY,
        ExactTerracePadResolver.ResolvedPad pad
    ) {
    }

    /**
     * authoredRoot must appear on every selected outer guard of the connector.
     */
    private record ConnectorEvidence(
        ExactAuthoredPublicAccessClosure.GeneratedConnector connector,
        String authoredRoot,
        ExactAuthoredPublicAccessClosure.EntranceAccess entranceAccess
    ) {
    }

    /**
     * Tree collections iterate in key order, so these checks run and report failures in a fixed
     * order. Most indexes are capped at 4,000,000 entries.
     */
    private static final class GeometryBuilder {
        private final BoundEvidence bound;
        private final CellAccumulator cells;
        private final List<ProtectedVolume> protectedVolumes = new ArrayList<>();
        private final NavigableMap<CellColumn, TargetColumn> targetColumns = new TreeMap<>();
        private final Set<CellPosition> preparedRetainingReadOnlyBases = new TreeSet<>();
        private final NavigableMap<CellColumn, List<int[]>> retainingRoadReservations = new TreeMap<>();
        private final Map<String, NavigableSet<CellPosition>> retainingAccessGuards = new TreeMap<>();
        private final Map<String, String> retainingAccessSeamRoots = new TreeMap<>();
        private final Map<String, String> retainingAccessSeamPads = new TreeMap<>();
        private final Map<String, String> retainingAccessSeamConnectors = new TreeMap<>();
        private final Map<String, List<CellPosition>> retainingAccessSeamBanks = new TreeMap<>();
        private final Map<String, List<CellPosition>> retainingAccessSeamGuards = new TreeMap<>();
        private final Map<String, List<CellPosition>> retainingAccessSeamShapeClearances =
            new TreeMap<>();
        private final Map<String, NavigableMap<CellPosition, CellDisposition>>
            retainingAccessSeamClaims = new TreeMap<>();
        private final Map<CellPosition, String> retainingAccessBankReservations =
            new TreeMap<>();
        private final Set<CellPosition> preparedRetainingWriteCells = new HashSet<>();
        private final NavigableSet<CellPosition> materialGuardEmptyCells =
            new TreeSet<>();
        private final Map<String, List<CellPosition>> preparedRetainingGuardEmptyCells =
            new TreeMap<>();
        private final NavigableMap<String, ConnectorEvidence> connectorsById = new TreeMap<>();
        private final NavigableMap<CellPosition, TreeSet<String>> accessReplacementPadIds =
            new TreeMap<>();
        private final Set<CellColumn> visitedColumns = new HashSet<>();
        /**
         * Checks every recorded retaining access seam against the final cells. Every key in
         * retainingAccessSeamRoots must have entries in the claim, pad, connector, bank, guard and
         * shape-clearance maps. Each connector must also be in connectorsById and
         * retainingAccessGuards.
         */
        private void verifyRetainingAccessSeams() {
            Set<String> connectors = new HashSet<>();
            for (Map.Entry<String, String> seam : retainingAccessSeamRoots.entrySet()) {
                String seamId = seam.getKey();
                String ownerId = retainingAccessSeamPads.get(seamId);
                String connectorId = retainingAccessSeamConnectors.get(seamId);
                NavigableMap<CellPosition, CellDisposition> expectedClaims =
                    retainingAccessSeamClaims.get(seamId);
                for (Map.Entry<CellPosition, CellDisposition> claim : expectedClaims.entrySet()) {
                    FunctionalCell cell = requireRetainingAccessClaim(
                        connectorId,
                        claim.getKey(),
                        claim.getValue());
                    require(
                        cell.sourceEvidenceRootsSha256().contains(seam.getValue()),
                        "Final access retaining contact lost its root binding");
                }
                for (CellPosition stair : retainingAccessSeamShapeClearances.get(seamId)) {
                    FunctionalCell cell = requireRetainingOwnPublicPadShapeClearance(
                        ownerId,
                        stair);
                    require(
                        cell.sourceEvidenceRootsSha256().contains(seam.getValue()),
                        "Final retaining stair shape clearance lost its seam-root binding");
                }
                for (CellPosition at : retainingAccessSeamBanks.get(seamId)) {
                    countCorridorEdgeQuery();
                    FunctionalCell cell = cells.preview(at);
                    // Banks must stay VERIFY, bound to both the seam root and the exact patch
                    // root, so no final write replaces them.
                    require(
                        cell != null
                            && cell.disposition() == CellDisposition.VERIFY
                            && cell.sourceEvidenceRootsSha256().contains(seam.getValue())
                            && cell.sourceEvidenceRootsSha256()
                            .contains(bound.snapshotReceipt().exactPatch().rootSha256()),
                        "Final functional writes replace the original access retaining bank; position="
                            + at);
                }
                for (CellPosition at : retainingAccessSeamGuards.get(seamId)) {
                    countCorridorEdgeQuery();
                    FunctionalCell guard = cells.preview(at);
                    require(
                        guard != null
                            && guard.disposition() == CellDisposition.PLACE
                            && guard.roles().contains(CellRole.GUARD)
                            && guard.ownerIds().contains(ownerId)
                            && guard.sourceEvidenceRootsSha256().contains(seam.getValue()),
                        "Final access retaining contact lost its upper bank edge guard; position="
                            + at);
                }
                // Connector-level guard checks run only for the first seam that names a connector.
                // The ownerId they require is that first seam's owner.
                if (!connectors.add(connectorId)) {
                    continue;
                }
                ConnectorEvidence connectorEvidence = connectorsById.get(connectorId);
                ExactAuthoredPublicAccessClosure.GeneratedConnector connector =
                    connectorEvidence.connector();

                for (CellPosition guardNode : retainingAccessGuards.get(connectorId)) {
                    countCorridorEdgeQuery();
                    FunctionalCell guard = cells.preview(guardNode);
                    require(
                        guard != null
                            && guard.disposition() == CellDisposition.PLACE
                            && guard.roles().contains(CellRole.GUARD)
                            && guard.ownerIds().contains(ownerId)
                            && guard.sourceEvidenceRootsSha256().contains(connector.rootSha256())
                            && guard.sourceEvidenceRootsSha256().contains(
                                connectorEvidence.authoredRoot()),
                        "Access retaining contact lost a selected outer guard; position="
                            + guardNode);
                    // The base is the cell directly below the guard; subtractExact throws rather
                    // than wrapping at the int limit. Both PLACE and VERIFY bases are accepted.
                    CellPosition baseNode = new CellPosition(
                        guardNode.x(),
                        Math.subtractExact(guardNode.y(), 1),
                        guardNode.z());
                    countCorridorEdgeQuery();
                    FunctionalCell base = cells.preview(baseNode);
                    require(
                        base != null
                            && base.disposition() != CellDisposition.CLEAR
                            && base.roles().contains(CellRole.CONNECTOR_SUPPORT)
                            && base.sourceEvidenceRootsSha256().contains(
                                connector.rootSha256()),
                        "Access retaining contact lost a selected guard base; position="
                            + baseNode);
                }
            }
        }

        /**
         * Returns the sorted, distinct empty-space positions the material envelope needs around
         * this geometry's guards. It returns null on the first failure.
         */
        private List<CellPosition> prepareRetainingGuardEmptyCells(
            RetainingWallGeometry geometry,
            Consumer<String> failures
        ) {
            if (bound.materialEnvelope().isEmpty()
                || bound.materialEnvelope().orElseThrow()
                .guardEmptyOffsets().isEmpty()) {
                return List.of();
            }
            TreeSet<CellPosition> occupied = new TreeSet<>();
            for (List<CellPosition> list : List.of(
                geometry.wallCells(),
                geometry.transitionCells(),
                geometry.guardCells())) {
                for (CellPosition current : list) {
                    countCorridorEdgeQuery();
                    occupied.add(current);
                    countCorridorEdgeQuery();
                    // The cell below each wall, transition and guard cell is also occupied. An
                    // empty-space offset may land neither on own construction nor on what holds it
                    // up.
                    occupied.add(new CellPosition(
                        current.x(),
                        Math.subtractExact(current.y(), 1),
                        current.z()));
                    require(occupied.size() <= 4_000_000L,
                        "Guard candidate support index exceeds its bound");
                }
            }
            TreeSet<CellPosition> empty = new TreeSet<>();
            for (CellPosition guard : geometry.guardCells()) {
                for (BlockPos offset : bound.materialEnvelope().orElseThrow()
                    .guardEmptyOffsets()) {
                    countCorridorEdgeQuery();
                    CellPosition position = materialGuardOffset(
                        guard,
                        offset.getX(),
                        offset.getY(),
                        offset.getZ());
                    if (occupied.contains(position)) {
                        failures.accept("MATERIAL_GUARD_OWN_CONSTRUCTION; position="
                            + position);
                        // null means a failure has already been reported through failures. An
                        // empty list means no guard material space is needed, so callers must tell
                        // the two apart.
                        return null;
                    }
                    if (!materialGuardPositionAvailable(
                        position,
                        geometry.ownerIds(),
                        failures)) {
                        return null;
                    }
                    empty.add(position);
                    require(empty.size() <= 4_000_000L,
                        "Guard candidate empty-space index exceeds its bound");
                }
            }
            return List.copyOf(empty);
        }

        /**
         * Records one plan per edge; a second plan for the same edge fails. At most 131,072 edges
         * are allowed. The positions also join the shared material guard empty-space index.
         */
        private void rememberRetainingGuardEmptyCells(
            RetainingWallGeometry geometry,
            List<CellPosition> locations
        ) {
            if (bound.materialEnvelope().isEmpty() || locations.isEmpty()) {
                return;
            }
            countCorridorEdgeQuery();
            require(
                preparedRetainingGuardEmptyCells.put(
                    geometry.edgeId(),
                    List.copyOf(locations)) == null,
                "Selected retaining guard material plan repeats its edge");
            require(preparedRetainingGuardEmptyCells.size() <= 131_072,
                "Retaining guard material plan exceeds its edge bound");
            for (CellPosition location : locations) {
                countCorridorEdgeQuery();
                materialGuardEmptyCells.add(location);
                require(materialGuardEmptyCells.size() <= 4_000_000L,
                    "Guard material empty-space index exceeds its cell bound");
            }
        }

        /**
         * Without a planned guard, any overlap with a road reservation interval fails.
         */
        private boolean materialGuardPositionAvailable(
            CellPosition position,
            List<String> ownerIds,
            Consumer<String> failures
        ) {
            return materialGuardPositionAvailable(
                position,
                ownerIds,
                null,
                failures);
        }

        /**
         * Checks run in a fixed order and stop at the first reported failure. A column is added to
         * visitedColumns only when every check passes.
         */
        private boolean materialGuardPositionAvailable(
            CellPosition position,
            List<String> ownerIds,
            FunctionalCell plannedGuard,
            Consumer<String> failures
        ) {
            if (!materialGuardTerrainAvailable(
                bound.snapshotReceipt(),
                position,
                bound.terrainLimits().maxCutDepth(),
                ignored -> countCorridorEdgeQuery(),
                failures)) {
                return false;
            }
            countCorridorEdgeQuery();
            if (insideNativeReservation(position)) {
                failures.accept("MATERIAL_GUARD_NATIVE; position=" + position);
                return false;
            }
            if (bound.structures().blockedWriteColumns().contains(
                new ExactTerrainPatch.ColumnPosition(position.x(), position.z()))) {
                failures.accept("MATERIAL_GUARD_FOREIGN_STRUCTURE; position="
                    + position);
                return false;
            }
            if (crossesAccessOpening(position)
                || accessReplacementPadIds.containsKey(position)) {
                failures.accept("MATERIAL_GUARD_ACCESS; position=" + position);
                return false;
            }
            if (preparedRetainingReadOnlyBases.contains(position)
                || preparedRetainingWriteCells.contains(position)
                || retainingAccessBankReservations.containsKey(position)) {
                failures.accept("MATERIAL_GUARD_RETAINED_OR_SELECTED; position="
                    + position);
                return false;
            }
            FunctionalCell current = cells.preview(position);
            if (current != null && current.disposition() != CellDisposition.CLEAR) {
                failures.accept("MATERIAL_GUARD_FINAL_CONSTRUCTION; position="
                    + position + "; disposition=" + current.disposition()
                    + "; roles=" + current.roles());
                return false;
            }
            // The cell directly above an empty-space position is checked so no PLACE cell or
            // prepared retaining write sits on it. At y 4095, the top of the range used below,
            // there is no cell above to check.
            if (position.y() < 4095) {
                countCorridorEdgeQuery();
                CellPosition footing = new CellPosition(
                    position.x(),
                    position.y() + 1,
                    position.z());
                FunctionalCell footingCell = cells.preview(footing);
                if ((footingCell != null
                    && footingCell.disposition() == CellDisposition.PLACE)
                    || preparedRetainingWriteCells.contains(footing)) {
                    failures.accept("MATERIAL_GUARD_ACTUAL_FOOTING; position="
                        + position);
                    return false;
                }
            }
            CellColumn column = new CellColumn(position.x(), position.z());
            TargetColumn target = targetColumns.get(column);
            // A column under a target pad rejects positions at or below its surfaceY. It also
            // rejects positions when the pad's owner and pad id are both absent from ownerIds.
            if (target != null && (position.y() <= target.surfaceY()
                || (!ownerIds.contains(target.ownerId())
                && !ownerIds.contains(target.padId())))) {
                failures.accept("MATERIAL_GUARD_TARGET_PAD; position="
                    + position);
                return false;
            }
            prepareRetainingRoadReservations();
            for (int[] reservation : retainingRoadReservations.getOrDefault(
                column,
                List.of())) {
                countCorridorEdgeQuery();
                // Each reservation is an inclusive [low, high] y interval. A hit always fails when
                // no planned guard is given. With a planned guard, it passes only when
                // actualBridgeGuardHeadroom accepts it.
                if (position.y() >= reservation[0] && position.y() <= reservation[1]
                    && (plannedGuard == null
                    || !actualBridgeGuardHeadroom(position, plannedGuard, reservation))) {
                    failures.accept("MATERIAL_GUARD_ROAD_INTERVAL; position="
                        + position);
                    return false;
                }
            }
            countCorridorEdgeQuery();
            // Clearing a non-AIR snapshot cell is a write, so it needs an authorized column. Air
            // needs nothing.
            if (bound.snapshot().cell(position.x(), position.y(), position.z())
                != RoadCorridorPlanner.Cell.AIR
                && !bound.authorizedColumns().contains(
                    new ExactTerrainPatch.ColumnPosition(position.x(), position.z()))) {
                failures.accept("MATERIAL_GUARD_WRITE_COLUMN; position="
                    + position);
                return false;
            }
            visitedColumns.add(column);
            return true;
        }

        /**
         * Derives the empty space each final GUARD cell needs and marks every obstructed position
         * CLEAR. Every guard must already be PLACE, and every position must pass the availability
         * checks.
         */
        private void deriveMaterialGuardClearance() {
            if (bound.materialEnvelope().isEmpty()) {
                return;
            }
            TerracedFootprintReadEnvelope material = bound.materialEnvelope()
                .orElseThrow();
            if (material.guardEmptyOffsets().isEmpty()) {
                return;
            }
            // Guards are frozen into a separate list before the loop below calls add. That loop
            // therefore never adds cells to cells.cells while that map's values are still being
            // iterated.
            List<FunctionalCell> guards = new ArrayList<>();
            TreeSet<CellPosition> plannedGuardEmptySpace = new TreeSet<>();
            for (MutableCell cell : cells.cells.values()) {
                countCorridorEdgeQuery();
                if (cell.roles.contains(CellRole.GUARD)) {
                    guards.add(cell.freeze());
                }
                require(guards.size() <= 4_000_000L,
                    "Final material guard index exceeds its bound");
            }
            for (FunctionalCell guard : guards) {
                require(guard.disposition() == CellDisposition.PLACE,
                    "Actual material guard is not placed");
                for (BlockPos offset : material.guardEmptyOffsets()) {
                    countCorridorEdgeQuery();
                    CellPosition position = materialGuardOffset(
                        guard.position(),
                        offset.getX(),
                        offset.getY(),
                        offset.getZ());
                    List<String> reasons = new ArrayList<>(1);
                    require(
                        materialGuardPositionAvailable(
                            position,
                            guard.ownerIds(),
                            guard,
                            reasons::add),
                        "Final guard material space is unavailable; guard="
                            + guard.position() + "; material_root="
                            + material.materialsRootSha256() + "; reasons=" + reasons);
                    materialGuardEmptyCells.add(position);
                    plannedGuardEmptySpace.add(position);
                    require(materialGuardEmptyCells.size() <= 4_000_000L,
                        "Final guard material empty-space index exceeds its bound");
                    countCorridorEdgeQuery();
                    // An existing cell is re-added as CLEAR even over snapshot air so that it
                    // gains the material roots. verifyMaterialGuardClearance requires those roots
                    // on every existing cell in the empty space. A null cell over snapshot air
                    // needs no write.
                    if (cells.preview(position) != null
                        || bound.snapshot().cell(
                        position.x(),
                        position.y(),
                        position.z()) != RoadCorridorPlanner.Cell.AIR) {
                        add(
                            position,
                            CellRole.CLEARANCE_AIR,
                            CellDisposition.CLEAR,
                            guard.ownerIds(),
                            List.of(
                                guard.rootSha256(),
                                material.rootSha256(),
                                material.materialsRootSha256(),
                                bound.snapshotRoot(),
                                bound.snapshotReceipt().exactPatch().rootSha256(),
                                bound.padRoot()),
                            WorkKind.RETAINING_WALL);
                    }
                }
            }
            // Every position reserved per edge during preparation must reappear in the space
            // derived from the final guards. Otherwise a selected reservation was dropped.
            for (List<CellPosition> reservation :
                preparedRetainingGuardEmptyCells.values()) {
                for (CellPosition location : reservation) {
                    countCorridorEdgeQuery();
                    require(plannedGuardEmptySpace.contains(location),
                        "Selected retaining guard reservation was lost");
                }
            }
        }

        /**
         * Each recorded empty-space position must be absent or CLEAR. When absent, the snapshot
         * must show air there. When present, the cell must carry both material roots. No position
         * may fall inside a protected volume.
         */
        private void verifyMaterialGuardClearance() {
            if (bound.materialEnvelope().isEmpty() || materialGuardEmptyCells.isEmpty()) {
                return;
            }
            for (CellPosition location : materialGuardEmptyCells) {
                countCorridorEdgeQuery();
                FunctionalCell cell = cells.preview(location);
                require(
                    cell == null || cell.disposition() == CellDisposition.CLEAR,
                    "Final construction replaced guard material empty space; position="
                        + location);
                if (cell != null) {
                    require(
                        cell.sourceEvidenceRootsSha256().contains(
                            bound.materialEnvelope().orElseThrow().rootSha256())
                            && cell.sourceEvidenceRootsSha256().contains(
                            bound.materialEnvelope()
                                .orElseThrow()
                                .materialsRootSha256()),
                        "Final guard CLEAR lost its actual selected material roots; position="
                            + location);
                }
                if (cell == null) {
                    countCorridorEdgeQuery();
                    require(bound.snapshot().cell(
                        location.x(),
                        location.y(),
                        location.z()) == RoadCorridorPlanner.Cell.AIR,
                        "Guard material obstruction lacks an explicit CLEAR; position="
                            + location);
                }
            }
            for (ProtectedVolume protection : protectedVolumes) {
                countCorridorEdgeQuery();
                // Only cells within the volume's x range can intersect it.
                CellPosition minimum = new CellPosition(
                    protection.minimum().x(), -4096, -30_000_000);
                CellPosition maximum = new CellPosition(
                    protection.maximum().x(), 4095, 30_000_000);
                // The y and z bounds span the whole world range, so this slice holds every empty
                // cell whose x lies in the volume's range.
                for (CellPosition subject : materialGuardEmptyCells.subSet(
                    minimum, true, maximum, true)) {
                    countCorridorEdgeQuery();
                    require(!protection.contains(subject),
                        "Guard material space intersects retained protected geometry; position="
                            + subject + "; protection=" + protection.id());
                }
            }
        }
        /**
         * Returns the sorted, distinct natural bases under a retaining wall's supports and guards,
         * or null on the first failure. Each base must be BEARING both in the snapshot and in the
         * exact patch.
         */
        private List<CellPosition> prepareNaturalCutWallBases(
            RetainingWallGeometry geometry,
            String ownerId,
            CellColumn column,
            Consumer<String> failures
        ) {
            prepareRetainingRoadReservations();
            TreeSet<CellPosition> retainedSupports = new TreeSet<>();
            for (List<CellPosition> supports : List.of(
                geometry.wallCells(),
                geometry.transitionCells())) {
                for (CellPosition support : supports) {
                    countCorridorEdgeQuery();
                    retainedSupports.add(support);
                    require(retainedSupports.size() <= 4_000_000L,
                        "Natural cut retaining support index exceeds its hard bound");
                }
            }
            TreeSet<CellPosition> naturalBases = new TreeSet<>();
            for (Iterable<CellPosition> entries : List.of(
                retainedSupports,
                geometry.guardCells())) {
                for (CellPosition entry : entries) {
                    // Supports and guards must themselves be cut (mustBeCut true). Their bases are
                    // checked with mustBeCut false.
                    if (!naturalCutCellAvailable(
                        entry,
                        true,
                        ownerId,
                        column,
                        failures)) {
                        return null;
                    }
                    CellPosition base = new CellPosition(
                        entry.x(),
                        Math.subtractExact(entry.y(), 1),
                        entry.z());
                    // A base that is itself a wall or transition cell is already checked as a
                    // support, so it is skipped. Duplicate bases are skipped before their
                    // availability and BEARING checks, so each base is checked once.
                    if (retainedSupports.contains(base)
                        || !naturalBases.add(base)) {
                        continue;
                    }
                    require(naturalBases.size() <= 4_000_000L,
                        "Natural cut retaining base index exceeds its hard bound");
                    if (!naturalCutCellAvailable(
                        base,
                        false,
                        ownerId,
                        column,
                        failures)) {
                        return null;
                    }
                    countCorridorEdgeQuery();
                    if (bound.snapshot().cell(
                        base.x(),
                        base.y(),
                        base.z()) != RoadCorridorPlanner.Cell.BEARING) {
                        failures.accept("BASE:not_natural_BEARING; position=" + base);
                        return null;
                    }
                    countCorridorEdgeQuery();
                    if (bound.snapshotReceipt().exactPatch().query(
                        base.x(),
                        base.y(),
                        base.z()).facts().substrate()
                        != ExactTerrainPatch.Substrate.BEARING) {
                        failures.accept("BASE:not_exact_BEARING; position=" + base);
                        return null;
                    }
                }
            }
            return List.copyOf(naturalBases);
        }

        /**
         * Same as retainingCellAvailable with no prepared road owners.
         */
        private boolean naturalCutCellAvailable(
            CellPosition position,
            boolean mustBeCut,
            String ownerId,
            CellColumn column,
            Consumer<String> failures
        ) {
            return retainingCellAvailable(
                position,
                mustBeCut,
                ownerId,
                column,
                null,
                failures);
        }

        private boolean retainingCellAvailable(
            CellPosition position,
            boolean mustBeCut,
            String ownerId,
            CellColumn column,
            Set<String> preparedRoadOwners,
            Consumer<String> failures
        ) {
            return retainingCellAvailable(
                position,
                mustBeCut,
                ownerId,
                column,
                preparedRoadOwners,
                null,
                failures);
        }

    }
}
