package com.ixnovik.cities.city.terrain.v2;
import com.ixnovik.cities.city.corridor.RoadCorridorPlanner;
import com.ixnovik.cities.city.terrace.TerraceCorridorNetwork;
import java.util.ArrayList;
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

public final class ExactTerracedFunctionalGeometryClosure {

    public enum CellDisposition {
        VERIFY,
        CLEAR,
        PLACE
    }

    public record CellColumn(int x, int z) implements Comparable<CellColumn> {
        public CellColumn {
            // The long cast keeps Math.abs from overflowing on Integer.MIN_VALUE; both coordinates
            // must lie within ±30,000,000 inclusive.
            require(Math.abs((long) x) <= 30000000L
                            && Math.abs((long) z) <= 30000000L,
                    "Functional column lies outside world bounds");
        }

        @Override
        public int compareTo(CellColumn other) {
            // Orders by x, then z; (1, 9) sorts before (2, 0).
            int dx = Integer.compare(x, other.x);
            return dx == 0 ? Integer.compare(z, other.z) : dx;
        }
    }

    private enum WorkKind {
        PAD, CORRIDOR, ACCESS, RETAINING_WALL, PUBLIC_SPACE
    }

    private record TargetColumn(String padId, String ownerId, int surfaceY,
                                ExactTerracePadResolver.ResolvedPad pad) {
    }

    private record AccessSupportCell(CellPosition position, CellDisposition disposition,
                                     List<String> finiteLayerEvidenceRootsSha256) {
        /**
         * CLEAR is rejected outright, and finite-layer evidence is allowed only on a PLACE cell,
         * so a VERIFY support always ends with no finite-layer roots.
         */
        private AccessSupportCell{
            Objects.requireNonNull(position, "access support position");
            Objects.requireNonNull(disposition, "access support disposition");
            require(disposition != CellDisposition.CLEAR,
                    "Access support cannot be a clearance intent");
            finiteLayerEvidenceRootsSha256 = canonicalRoots(
                    finiteLayerEvidenceRootsSha256, "finite access-layer evidence", true);
            require(finiteLayerEvidenceRootsSha256.isEmpty()
                            || disposition == CellDisposition.PLACE,
                    "Finite access-layer base is not a placed full block");
        }
    }

    private record ConnectorEvidence(
            ExactAuthoredPublicAccessClosure.GeneratedConnector connector,
            String authoredRoot,
            ExactAuthoredPublicAccessClosure.EntranceAccess entranceAccess) {
    }

    private static final class GeometryBuilder {
        private final BoundEvidence bound;
        private final CellAccumulator cells;
        private final List<RetainingWallGeometry> wallGeometries = new ArrayList<>();
        private final NavigableMap<CellColumn, TargetColumn> targetColumns = new TreeMap<>();
        private final List<RetainingWallGeometry> preparedRetainingWallGeometries
                = new ArrayList<>();
        private final Map<String, Set<String>> preparedRetainingEdgePadIds
                = new TreeMap<>();
        private final Map<String, String> preparedRetainingGuardConnectors
                = new TreeMap<>();
        private final NavigableMap<CellPosition, FinitePadColumnBinding> waterRoofWallBases
                = new TreeMap<>();
        private final NavigableMap<String, List<CellPosition>> naturalCutWallBases
                = new TreeMap<>();
        /**
         * Keys are compared by array identity, not contents, so a clearance is found only when the
         * very same int[] instance registered here is passed back in as `removed`; an equal copy
         * misses.
         */
        private final Map<int[], TerraceCorridorNetwork.OwnedIntervention>
                materialRoadClearances = new IdentityHashMap<>();
        private final Map<CellPosition, TerraceCorridorNetwork.OwnedIntervention>
                materialBridgeGuards = new TreeMap<>();
        private final Set<CellColumn> materialRoadTravelColumns = new HashSet<>();
        private final Map<String, Map<CellPosition, AccessSupportCell>>
                retainingAccessSupports = new TreeMap<>();
        private final Map<String, NavigableSet<CellPosition>>
                retainingAccessGuards = new TreeMap<>();
        private final Map<String, String> retainingAccessPlanRoots = new TreeMap<>();
        private final NavigableMap<CellPosition, TreeSet<String>>
                retainingReplacementPadIds = new TreeMap<>();
        private final NavigableMap<String, ConnectorEvidence> connectorsById
                = new TreeMap<>();
        private final NavigableMap<CellColumn, BridgeGuardBinding>
                bridgeGuardBindings = new TreeMap<>();
        /**
         * Set once the plans are prepared; deriveRetainingWalls refuses to run until it is.
         */
        private boolean retainingWallPlansPrepared;

        /**
         * Headroom needs four things at once: a column with no material road travel surface, a
         * clearance registered for this exact removed array, a guard at the deck position, and a
         * bridge-guard binding for the column. Two queries are counted when all are present, one
         * otherwise.
         */
        private boolean actualBridgeGuardHeadroom(
                CellPosition position, FunctionalCell deck, int[] removed) {
            countCorridorEdgeQuery();
            CellColumn column = new CellColumn(position.x(), position.z());
            // A column that carries a material road travel surface never
            // provides bridge-guard headroom.
            if (materialRoadTravelColumns.contains(column)) {
                return false;
            }
            // Identity lookup: a `removed` array with equal contents but a different instance
            // yields null, and the method returns false.
            var carriedClearance = materialRoadClearances.get(removed);
            var carriedGuard = materialBridgeGuards.get(deck.position());
            BridgeGuardBinding binding = bridgeGuardBindings.get(column);
            if (carriedClearance == null || carriedGuard == null
                    || binding == null) {
                return false;
            }
            countCorridorEdgeQuery();
            return ExactTerracedFunctionalGeometryClosure.sameBridgeGuardHeadroom(
                    binding.column(), binding.owner(), binding.reserveRootsSha256(),
                    binding.engineeringRoot(), carriedGuard, carriedClearance, deck,
                    cells.preview(position), position,
                    bound.roadLimits().clearance(),
                    bound.snapshot().cell(position.x(), position.y(), position.z()));
        }

        private void registerRetainingReplacements(
                RetainingWallGeometry geometry,
                Set<String> replacementPadIds
        ) {
            // The TreeSet merges a cell listed as wall, transition and guard into one entry, and
            // visits cells in CellPosition order.
            TreeSet<CellPosition> cliffCells = new TreeSet<>();
            cliffCells.addAll(geometry.wallCells());
            cliffCells.addAll(geometry.transitionCells());
            cliffCells.addAll(geometry.guardCells());
            for (CellPosition cell : cliffCells) {
                TargetColumn target = targetColumns.get(
                        new CellColumn(cell.x(), cell.z()));
                if (target == null || !replacementPadIds.contains(target.padId())) {
                    continue;
                }
                int naturalSurface = naturalGround(cell.x(), cell.z(),
                        new CellPosition(cell.x(), target.surfaceY(), cell.z()),
                        target.padId());
                // Only cells strictly above the pad surface and at or below natural ground are
                // recorded; with surfaceY 64 and natural ground 68, y 65 to 68 qualify and y 64
                // does not.
                if (cell.y() > target.surfaceY()
                        && cell.y() <= naturalSurface) {
                    retainingReplacementPadIds
                            .computeIfAbsent(cell, ignored -> new TreeSet<>())
                            .add(target.padId());
                    // The budget counts distinct positions (map keys), not pad ids, so several
                    // pads recorded on one cell still count once.
                    require(retainingReplacementPadIds.size() <= 4000000L,
                            "Prepared retaining replacement index exceeds its hard budget");
                }
            }
        }

        private void deriveRetainingWalls() {
            // A second call fails because wallGeometries is no longer empty; a call before
            // preparation fails on the flag.
            require(retainingWallPlansPrepared && wallGeometries.isEmpty(),
                    "Retaining walls require one prepared plan and may be emitted exactly once");
            // Runs before any wall cell is added; the shared-claim checks below require the
            // connector's cells to already be in the accumulator, because a missing owner fails
            // the claim.
            emitRetainingAccessSeams();
            for (RetainingWallGeometry geometry : preparedRetainingWallGeometries) {
                String connectorId = preparedRetainingGuardConnectors
                        .get(geometry.edgeId());
                if (connectorId != null) {
                    // Guards and their ray supports gain the wall and construction roots here,
                    // before the guard loop below checks them with rootsEmitted=true.
                    emitSharedRetainingGuard(geometry, connectorId);
                }
                // Natural cut bases stay VERIFY. A base already verified as the
                // edge's own building-pad fill at the pad surface keeps its
                // PAD_FILL role; any other planned replacement is refused.
                for (CellPosition baseCell :
                        naturalCutWallBases.getOrDefault(geometry.edgeId(), List.of())) {
                    countCorridorEdgeQuery();
                    FunctionalCell existing = cells.preview(baseCell);
                    // Natural cut bases may only be absent or VERIFY; any placed or cleared cell
                    // at that position fails.
                    require(existing == null
                                    || existing.disposition() == CellDisposition.VERIFY,
                            "Natural cut retaining base was replaced by planned geometry; "
                                    + "position=" + baseCell);
                    // Defaults to RETAINING_WALL; only a cell whose sole role is PAD_FILL and that
                    // matches its own building pad keeps PAD_FILL.
                    CellRole role = CellRole.RETAINING_WALL;
                    if (existing != null
                            && existing.roles().equals(List.of(CellRole.PAD_FILL))) {
                        TargetColumn column = targetColumns.get(
                                new CellColumn(baseCell.x(), baseCell.z()));
                        // The footing must sit exactly at its building pad's surface, share the
                        // wall's single owner, and carry that pad's own root.
                        require(column != null
                                        && column.pad()
                                        instanceof ExactTerracePadResolver
                                           .ResolvedBuildingPad
                                        && baseCell.y() == column.surfaceY()
                                        && geometry.ownerIds()
                                                .equals(List.of(column.ownerId()))
                                        && existing.ownerIds().equals(geometry.ownerIds())
                                        && existing.sourceEvidenceRootsSha256()
                                                .contains(ExactTerracedFunctionalGeometryClosure
                                                        .padRoot(column.pad())),
                                "Natural cut apron footing differs from its own "
                                        + "original pad verification");
                        role = CellRole.PAD_FILL;
                    }
                    add(baseCell, role, CellDisposition.VERIFY,
                            geometry.ownerIds(),
                            List.of(bound.padRoot(), bound.snapshotRoot(),
                                    bound.snapshotReceipt().exactPatch().rootSha256(),
                                    geometry.rootSha256()),
                            WorkKind.RETAINING_WALL);
                }
                for (CellPosition cell : geometry.wallCells()) {
                    emitRetainingFullCell(geometry, cell);
                    // A wall cell standing on a finite pad column also carries the
                    // water-roof base role, bound to that column's plan and component.
                    FinitePadColumnBinding waterRoofBase = waterRoofWallBases.get(cell);
                    if (waterRoofBase != null) {
                        add(cell, CellRole.FOOTPRINT_WATER_ROOF_BASE,
                                CellDisposition.PLACE, geometry.ownerIds(),
                                List.of(bound.padRoot(), waterRoofBase.plan().rootSha256(),
                                        waterRoofBase.component().rootSha256()),
                                WorkKind.RETAINING_WALL);
                    }
                }
                for (CellPosition cell : geometry.transitionCells()) {
                    emitRetainingFullCell(geometry, cell);
                }
                for (CellPosition guard : geometry.guardCells()) {
                    if (connectorId != null) {
                        // The shared guard was already emitted with the connector;
                        // only its claim is checked here.
                        requireSharedRetainingGuardClaim(geometry, connectorId,
                                guard, CellRole.GUARD, CellDisposition.PLACE, true);
                        continue;
                    }
                    // Without a material envelope a guard carries only the pad root; with one it
                    // also binds the wall, snapshot and material roots.
                    add(guard, CellRole.GUARD, CellDisposition.PLACE,
                            geometry.ownerIds(),
                            bound.materialEnvelope().isEmpty()
                                    ? List.of(bound.padRoot())
                                    : List.of(bound.padRoot(), geometry.rootSha256(),
                                            bound.snapshotRoot(),
                                            bound.materialEnvelope().orElseThrow()
                                                    .rootSha256(),
                                            bound.materialEnvelope().orElseThrow()
                                                    .materialsRootSha256()),
                            WorkKind.RETAINING_WALL);
                }
                wallGeometries.add(geometry);
            }
            // Each prepared geometry is appended once in loop order, so equality here means the
            // emitted list matches the prepared list element for element.
            require(wallGeometries.equals(preparedRetainingWallGeometries),
                    "Emitted retaining-wall geometry differs from its prepared canonical plan");
        }

        private void emitRetainingFullCell(
                RetainingWallGeometry geometry,
                CellPosition cell
        ) {
                String connectorId = preparedRetainingGuardConnectors
                        .get(geometry.edgeId());
                // Every wall and transition cell of a wall shared with a connector is checked
                // rather than emitted, and must already carry the roots.
                if (connectorId != null) {
                    // A wall shared with an S7 connector is a placed connector
                    // support body; only its claim is checked here.
                    requireSharedRetainingGuardClaim(geometry, connectorId,
                            cell, CellRole.CONNECTOR_SUPPORT, CellDisposition.PLACE,
                            true);
                    return;
                }
                FunctionalCell existing = cells.preview(cell);
                // An existing pad fill or ordinary foundation body is taken over instead of
                // overwritten. A null footing pad keeps PAD_FILL with the base roots; otherwise
                // the cell becomes FOUNDATION bound to that pad and its transform.
                if (existing != null && (existing.roles().equals(List.of(CellRole.PAD_FILL))
                        || ordinaryFoundationRetainingRoles(existing.roles()))) {
                    PadGeometry footingPad =
                            requireOwnPadFillRetainingBody(geometry, cell, existing);
                    List<String> roots = footingPad == null
                            ? List.of(bound.padRoot(), bound.snapshotRoot(),
                                    bound.snapshotReceipt().exactPatch().rootSha256(),
                                    geometry.rootSha256())
                            : List.of(bound.padRoot(), bound.snapshotRoot(),
                                    bound.snapshotReceipt().exactPatch().rootSha256(),
                                    geometry.rootSha256(), footingPad.rootSha256(),
                                    bound.transformsByPad().get(footingPad.padId())
                                            .rootSha256());
                    add(cell, footingPad == null ? CellRole.PAD_FILL
                                    : CellRole.FOUNDATION,
                            CellDisposition.PLACE, geometry.ownerIds(),
                            roots, WorkKind.RETAINING_WALL);
                } else {
                    add(cell, CellRole.RETAINING_WALL, CellDisposition.PLACE,
                            geometry.ownerIds(), List.of(bound.padRoot()),
                            WorkKind.RETAINING_WALL);
                }
        }

        /**
         * Claims are checked with rootsEmitted=false because the roots are only attached by the
         * adds that follow. Each re-add keeps the disposition and owners already on the cell.
         * retainingAccessPlanRoots must hold this connector, since List.of rejects a null root.
         */
        private void emitSharedRetainingGuard(
                RetainingWallGeometry geometry,
                String connectorId
        ) {
            // Each guard and the support cells along its ray must already be
            // owned by the selected S7 connector; they are re-added with the
            // wall and construction roots.
            List<String> roots = List.of(geometry.rootSha256(), bound.padRoot(),
                    bound.snapshotRoot(),
                    bound.snapshotReceipt().exactPatch().rootSha256(),
                    retainingAccessPlanRoots.get(connectorId));
            for (CellPosition guard : geometry.guardCells()) {
                for (AccessSupportCell support
                        : retainingGuardRay(connectorId, guard)) {
                    // A support keeps its own disposition, so a VERIFY support stays VERIFY rather
                    // than being placed.
                    FunctionalCell supportOwner =
                            requireSharedRetainingGuardClaim(
                                    geometry, connectorId, support.position(),
                                    CellRole.CONNECTOR_SUPPORT, support.disposition(),
                                    false);
                    add(supportOwner.position(), CellRole.CONNECTOR_SUPPORT,
                            supportOwner.disposition(), supportOwner.ownerIds(),
                            roots, WorkKind.RETAINING_WALL);
                }
                FunctionalCell guardOwner = requireSharedRetainingGuardClaim(
                        geometry, connectorId, guard, CellRole.GUARD,
                        CellDisposition.PLACE, false);
                add(guard, CellRole.GUARD, CellDisposition.PLACE,
                        guardOwner.ownerIds(), roots, WorkKind.RETAINING_WALL);
            }
        }

        /**
         * The claimed cell is owned by the connector's pad id, while the wall itself must be owned
         * by that pad's owner id. Throws if the connector id, its pad, or the wall's edge entry is
         * not registered.
         */
        private FunctionalCell requireSharedRetainingGuardClaim(
                RetainingWallGeometry geometry,
                String connectorId,
                CellPosition position,
                CellRole expectedRole,
                CellDisposition expectedDisposition,
                boolean rootsEmitted
        ) {
            countCorridorEdgeQuery();
            ConnectorEvidence generated = Objects.requireNonNull(
                    connectorsById.get(connectorId));
            var connector = generated.connector();
            var pad = bound.padsById().get(connector.padId());
            FunctionalCell owner = cells.preview(position);
            require(preparedRetainingEdgePadIds.get(geometry.edgeId())
                            .contains(pad.id())
                            && geometry.ownerIds().equals(List.of(pad.ownerId()))
                            && exclusiveRetainingGuardCell(connectorId, position)
                            && owner != null
                            && owner.roles().equals(List.of(expectedRole))
                            && owner.disposition() == expectedDisposition
                            && owner.ownerIds().equals(List.of(pad.id()))
                            && owner.sourceEvidenceRootsSha256()
                                    .containsAll(List.of(connector.rootSha256(),
                                            generated.authoredRoot(),
                                            connector.sidewalkPortRootSha256())),
                    "Shared retaining guard differs from its actual selected S7 construction; "
                            + "position=" + position);
            if (expectedRole == CellRole.GUARD) {
                require(retainingAccessGuards.get(connectorId).contains(position),
                        "Shared retaining barrier is not a final selected S7 guard");
            } else {
                // A support must be registered under this connector with the expected disposition
                // and must carry no finite-layer evidence roots.
                AccessSupportCell support = retainingAccessSupports
                        .get(connectorId).get(position);
                require(support != null && support.disposition() == expectedDisposition
                                && support.finiteLayerEvidenceRootsSha256().isEmpty(),
                        "Shared retaining body differs from its ordinary S7 support");
            }
            // A VERIFY cell must be unchanged dry natural bearing; a placed
            // support must replace air or solid ground.
            RoadCorridorPlanner.Cell natural = requireDryKnown(position,
                    expectedDisposition != CellDisposition.VERIFY);
            if (expectedDisposition == CellDisposition.VERIFY) {
                countCorridorEdgeQuery();
                var source = bound.snapshotReceipt().exactPatch().query(
                        position.x(), position.y(), position.z());
                require(natural == RoadCorridorPlanner.Cell.BEARING
                                && source.withinCoverage() && source.isKnown()
                                && source.facts().substrate()
                                        == ExactTerrainPatch.Substrate.BEARING
                                && source.facts().fluidKind().orElseThrow()
                                        == ExactTerrainPatch.FluidKind.NONE,
                        "Shared retaining guard lost its unchanged natural bearing terminal");
            } else if (expectedRole == CellRole.CONNECTOR_SUPPORT) {
                require(natural == RoadCorridorPlanner.Cell.AIR
                                || natural == RoadCorridorPlanner.Cell.SOLID,
                        "Shared retaining support would upgrade original VERIFY to PLACE");
            }
            // With rootsEmitted false, the caller is about to add these roots, so only the
            // construction claim is checked.
            require(!rootsEmitted || owner.sourceEvidenceRootsSha256()
                            .containsAll(List.of(geometry.rootSha256(), bound.padRoot(),
                                    bound.snapshotRoot(),
                                    bound.snapshotReceipt()
                                            .exactPatch().rootSha256(),
                                    retainingAccessPlanRoots.get(connectorId))),
                    "Shared retaining guard lost its wall/S4/S5/construction roots");
            return owner;
        }

        /**
         * Runs after emission, so every claim is checked with rootsEmitted=true. Walls not shared
         * with a connector are skipped.
         */
        private void verifySharedRetainingGuards() {
            // Every guard, guard-ray support, wall and transition cell of an
            // emitted wall shared with an S7 connector must still carry its
            // shared claim with all roots.
            for (RetainingWallGeometry geometry : wallGeometries) {
                countCorridorEdgeQuery();
                String connectorId = preparedRetainingGuardConnectors
                        .get(geometry.edgeId());
                if (connectorId == null) {
                    continue;
                }
                for (CellPosition guard : geometry.guardCells()) {
                    requireSharedRetainingGuardClaim(
                            geometry, connectorId, guard, CellRole.GUARD,
                            CellDisposition.PLACE, true);
                    for (AccessSupportCell support
                            : retainingGuardRay(connectorId, guard)) {
                        requireSharedRetainingGuardClaim(
                                geometry, connectorId, support.position(),
                                CellRole.CONNECTOR_SUPPORT, support.disposition(),
                                true);
                    }
                }
                // Wall and transition cells of a shared wall must each be a placed connector
                // support.
                for (List<CellPosition> cliff : List.of(
                        geometry.wallCells(), geometry.transitionCells())) {
                    for (CellPosition position : cliff) {
                        requireSharedRetainingGuardClaim(
                                geometry, connectorId, position,
                                CellRole.CONNECTOR_SUPPORT, CellDisposition.PLACE,
                                true);
                    }
                }
            }
        }
    }
}
