package com.ixnovik.cities.city.terrain.v2;

import com.ixnovik.cities.city.catalog.CityBuildingMetadataAdapter;
import com.ixnovik.cities.city.corridor.RoadCorridorPlanner;

import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.NavigableSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Builds exact functional geometry for terraced city pads. Every check fails through require, so
 * any unmet precondition aborts the build instead of producing partial geometry.
 */
public final class ExactTerracedFunctionalGeometryClosure {

    public enum CellDisposition {
        VERIFY,
        CLEAR,
        PLACE
    }

    /**
     * Column key ordered by x and then z, so TreeMaps keyed by it iterate in a fixed order.
     */
    public record CellColumn(int x, int z) implements Comparable<CellColumn> {
        public CellColumn {
            // The widening to long keeps Math.abs exact for Integer.MIN_VALUE, which would
            // otherwise stay negative and pass the bound.
            require(Math.abs((long) x) <= 30_000_000L && Math.abs((long) z) <= 30_000_000L,
                    "Functional column lies outside world bounds");
        }

        @Override
        public int compareTo(CellColumn other) {
            int result = Integer.compare(this.x, other.x);
            return result == 0 ? Integer.compare(this.z, other.z) : result;
        }
    }

    private record TargetColumn(
            String padId,
            String ownerId,
            int surfaceY,
            ExactTerracePadResolver.ResolvedPad pad
    ) {
    }

    private record AccessSupportCell(
            CellPosition position,
            CellDisposition disposition,
            List<String> finiteLayerEvidenceRootsSha256
    ) {
        /**
         * A support cell either keeps an existing block (VERIFY) or places one (PLACE). It is
         * never a clearance. Finite-layer evidence may only sit on a placed cell.
         */
        private AccessSupportCell {
            Objects.requireNonNull(position, "access support position");
            Objects.requireNonNull(disposition, "access support disposition");
            require(disposition != CellDisposition.CLEAR,
                    "Access support cannot be a clearance intent");
            // The stored list is replaced by its canonical form. Records built from differently
            // ordered inputs can then compare equal, which the duplicate checks below rely on.
            List<String> layers = canonicalRoots(finiteLayerEvidenceRootsSha256,
                    "finite access-layer evidence", true);
            require(layers.isEmpty() || disposition == CellDisposition.PLACE,
                    "Finite access-layer base is not a placed full block");
            finiteLayerEvidenceRootsSha256 = layers;
        }
    }

    private record ConnectorEvidence(
            ExactAuthoredPublicAccessClosure.GeneratedConnector connector,
            String authoredRoot,
            ExactAuthoredPublicAccessClosure.EntranceAccess entranceAccess
    ) {
    }

    /**
     * Every keyed index here is a TreeMap or TreeSet, except the membership-only sets. Iteration
     * order feeds the SHA-256 plan roots, so switching to hash-ordered maps would change the roots
     * between runs.
     */
    private static final class GeometryBuilder {
        private final BoundEvidence bound;

        private final NavigableMap<CellColumn, TargetColumn> targetColumns =
                new TreeMap<>();
        private final NavigableMap<CellColumn, List<int[]>> retainingRoadReservations =
                new TreeMap<>();
        private boolean retainingAccessIndexPrepared;
        private final Map<String, NavigableMap<CellPosition,
                Optional<CityBuildingMetadataAdapter.Direction>>> retainingAccessSurfaces =
                new TreeMap<>();
        private final Map<String, Map<CellPosition, AccessSupportCell>> retainingAccessSupports =
                new TreeMap<>();
        private final Map<String, NavigableSet<CellPosition>> retainingAccessGuards =
                new TreeMap<>();
        private final Map<String, String> retainingAccessPlanRoots = new TreeMap<>();
        private final NavigableMap<CellPosition, TreeSet<String>> retainingAccessSurfaceSourceIds =
                new TreeMap<>();
        private final NavigableMap<CellPosition, TreeSet<String>> retainingAccessConstructionSourceIds =
                new TreeMap<>();
        private final Set<CellPosition> preparedRetainingWriteCells = new HashSet<>();
        private final NavigableSet<CellPosition> materialGuardEmptyCells = new TreeSet<>();
        private final NavigableMap<String, String> publicAccessIds = new TreeMap<>();

        private final NavigableMap<String, ConnectorEvidence> connectorsById = new TreeMap<>();
        private final NavigableMap<CellPosition, TreeSet<String>> accessSurfacePadIds = new TreeMap<>();
        private final NavigableMap<CellPosition, TreeSet<String>> accessReplacementPadIds = new TreeMap<>();
        private final NavigableMap<AccessSupportKey, List<AccessSupportCell>> accessSupportPlans = new TreeMap<>();
        private final NavigableMap<String, List<CellPosition>> preparedAccessGuards = new TreeMap<>();
        private final Set<CellColumn> visitedColumns = new HashSet<>();

        /**
         * Builds the per-connector retaining-access indexes once. The prepared flag is set only
         * after every connector has been processed, so a failed require never marks the index as
         * ready.
         */
        private void prepareRetainingAccessIndex() {
            if (retainingAccessIndexPrepared) {
                return;
            }
            // The key sets must match exactly. This guarantees that
            // preparedAccessGuards.get(connector.id()) in the guard loop below is never null.
            require(preparedAccessGuards.keySet().equals(connectorsById.keySet()),
                    "Retaining access contacts require final prepared S7 guards");
            for (ConnectorEvidence evidence : connectorsById.values()) {
                countCorridorEdgeQuery();
                ExactAuthoredPublicAccessClosure.GeneratedConnector connector = evidence.connector();
                ExactAuthoredPublicAccessClosure.PadAccessBinding binding =
                        bound.bindingsByPad().get(connector.padId());
                ExactTerracedLocalRoadNetworkSolver.SidewalkPort port =
                        bound.sidewalkPortsByPad().get(connector.padId());
                // The connector must cite the same road receipt, road network, access node,
                // network node and sidewalk port roots that this build is bound to. A connector
                // prepared against other inputs is rejected.
                require(binding != null && port != null
                                && connector.exactRoadNetworkReceiptRootSha256().equals(bound.roadRoot())
                                && connector.roadNetworkRootSha256().equals(
                                        bound.roads().network().rootSha256())
                                && connector.accessNodeId().equals(binding.accessNodeId())
                                && connector.accessNodeRootSha256().equals(binding.accessNodeRootSha256())
                                && connector.networkNodeRootSha256().equals(
                                        binding.networkNodeRootSha256())
                                && connector.sidewalkPortRootSha256().equals(port.rootSha256()),
                        "Retaining access contact lacks its actual canonical S7/S6 binding");

                ExactAuthoredPublicAccessClosure.EntranceAccess access =
                        evidence.entranceAccess();
                // A null entrance access means a public-space connector. Otherwise the connector
                // leaves a building pad through an entrance throat.
                if (access == null) {
                    ExactAuthoredPublicAccessClosure.PublicSpaceAccess publicAccess =
                            bound.publicSpacesByPad().get(connector.padId());
                    require(publicAccess != null
                                    && connector.id().equals(publicAccessIds.get(
                                            publicAccess.padId()))
                                    && connector.rootSha256().equals(
                                            publicAccess.publicNetworkConnector().rootSha256())
                                    && evidence.authoredRoot().equals(
                                            publicAccess.rootSha256())
                                    && publicAccess.rootSha256().equals(
                                            publicAccess.canonicalRootSha256())
                                    && publicAccess.padAccessBindingRootSha256().equals(
                                            binding.rootSha256()),
                            "Retaining connector lacks its actual public-space receipt");
                } else {
                    ExactAuthoredPublicAccessClosure.EntranceThroat throat =
                            access.entranceThroat();
                    require(bound.padsById().get(connector.padId())
                                    instanceof ExactTerracePadResolver.ResolvedBuildingPad
                                    && evidence.authoredRoot().equals(access.rootSha256())
                                    && access.rootSha256().equals(access.canonicalRootSha256())
                                    && connector.rootSha256().equals(
                                            access.publicNetworkConnector().rootSha256())
                                    && throat.padId().equals(connector.padId())
                                    && throat.projectedNativePaddingRootSha256().equals(
                                            bound.nativePaddingRoots().get(connector.padId())),
                            "Retaining connector lacks its actual building entrance/padding receipt");
                    CatalogPlacementTransform.WorldPosition throatEnd = throat.centerline().getLast();
                    CatalogPlacementTransform.WorldPosition connectorStart =
                            connector.centerline().getFirst().worldPosition();
                    countCorridorEdgeQuery();
                    // The throat's last cell and the connector's first cell must be one cardinal
                    // step apart at the same height, forming a level handoff.
                    require(cardinalDistance(throatEnd, connectorStart) == 1
                                    && throatEnd.y() == connectorStart.y(),
                            "Retaining connector differs from its level throat/START-landing handoff");
                    for (CatalogPlacementTransform.WorldPosition position : throat.centerline()) {
                        CellPosition throatCell = cell(position);
                        indexRetainingAccessSource(throatCell, throat.id());
                        // Level 0 keys the support ray under a walking or throat cell. Guard rays
                        // use level 1 below.
                        AccessSupportKey key = new AccessSupportKey(
                                throat.padId(), throatCell, 0);
                        List<AccessSupportCell> construction = Objects.requireNonNull(
                                accessSupportPlans.get(key),
                                "Retaining construction lacks its prepared throat support");
                        for (AccessSupportCell support : construction) {
                            indexRetainingAccessConstruction(support.position(), throat.id());
                        }
                    }
                }

                NavigableMap<CellPosition, Optional<CityBuildingMetadataAdapter.Direction>>
                        surfaces = retainingAccessSurfaceFacings(connector,
                                this::countRetainingSeamWork);
                NavigableMap<CellPosition, AccessSupportCell> supports = new TreeMap<>();
                MessageDigest rootDigest = ExactTerrainSourceDescriptor.sha256();
                // The schema label and the fixed source-root order are part of the hashed content.
                // Changing either, or the order of the fields appended after them, changes every
                // plan root.
                field(rootDigest, "schema",
                        "dtc-cities:exact-terraced-functional-geometry-closure:v58-public-city-exit-geometry:selected-access-construction:v1");
                for (String sourceRoot : List.of(connector.rootSha256(),
                        evidence.authoredRoot(), binding.rootSha256(), port.rootSha256(),
                        bound.snapshotRoot(), bound.snapshotReceiptRoot(),
                        bound.snapshotReceipt().exactPatch().rootSha256(),
                        bound.padRoot(), bound.roadRoot())) {
                    field(rootDigest, "source_root_sha256", sourceRoot);
                }
                for (Map.Entry<CellPosition, Optional<CityBuildingMetadataAdapter.Direction>> entry
                        : surfaces.entrySet()) {
                    countCorridorEdgeQuery();
                    indexRetainingAccessSource(entry.getKey(), connector.id());
                    position(rootDigest, "surface", entry.getKey());
                    // A surface without a facing is hashed as "FULL".
                    field(rootDigest, "facing", entry.getValue()
                            .map(CityBuildingMetadataAdapter.Direction::name).orElse("FULL"));
                    AccessSupportKey key = new AccessSupportKey(
                            connector.padId(), entry.getKey(), 0);
                    List<AccessSupportCell> plan = accessSupportPlans.get(key);
                    require(plan != null, "Retaining access surface lacks its prepared support ray");
                    for (AccessSupportCell support : plan) {
                        countCorridorEdgeQuery();
                        // An identical support claimed by two surfaces is accepted once. The same
                        // position with different contents is a contradiction.
                        AccessSupportCell previous = supports.putIfAbsent(
                                support.position(), support);
                        require(previous == null || previous.equals(support),
                                "Retaining access support index contains contradictory actual claims");
                        require(supports.size() <= 4_000_000L,
                                "Retaining access support index exceeds its hard bound");
                        position(rootDigest, "support", support.position());
                        field(rootDigest, "disposition", support.disposition().name());
                        appendEvidenceRoots(rootDigest, "finite_support",
                                support.finiteLayerEvidenceRootsSha256());
                        indexRetainingAccessConstruction(support.position(), connector.id());
                    }
                }
                NavigableSet<CellPosition> guards = new TreeSet<>();
                // Each guard cell is indexed as construction. The cell directly below it becomes
                // its guard support.
                for (CellPosition guard : preparedAccessGuards.get(connector.id())) {
                    countCorridorEdgeQuery();
                    guards.add(guard);
                    position(rootDigest, "guard", guard);
                    require(guards.size() <= 4_000_000L,
                            "Retaining access guard index exceeds its hard bound");
                    indexRetainingAccessConstruction(guard, connector.id());
                    CellPosition guardSupport = new CellPosition(guard.x(),
                            Math.subtractExact(guard.y(), 1), guard.z());
                    List<AccessSupportCell> placedGuardRay = accessSupportPlans.get(
                            new AccessSupportKey(connector.padId(), guardSupport, 1));
                    // With no prepared level-1 ray, the block under the guard is only verified.
                    // With a ray, it is placed and the ray must carry it.
                    indexRetainingGuardSupport(supports,
                            new AccessSupportCell(guardSupport,
                                    placedGuardRay == null ? CellDisposition.VERIFY
                                            : CellDisposition.PLACE, List.of()),
                            connector.id(), rootDigest);
                    if (placedGuardRay != null) {
                        // The ray must descend one cell at a time in the guard's own column,
                        // starting right under the guard support. For a support at y 64, the ray
                        // is y 63 PLACE, 62 PLACE, 61 VERIFY: every cell is placed except the
                        // last, which verifies the bearing block. Guard rays carry no finite-layer
                        // evidence.
                        int expectedY = Math.subtractExact(guardSupport.y(), 1);
                        require(accessSupportTerminatesOnBearing(placedGuardRay),
                                "Selected guard lacks its ordinary bearing terminal");
                        for (int i = 0; i < placedGuardRay.size(); i++) {
                            AccessSupportCell support = placedGuardRay.get(i);
                            // The post-decrement advances expectedY once per accepted cell. Any
                            // failure throws, so a skipped decrement is never observed.
                            require(support.position().x() == guardSupport.x()
                                            && support.position().z() == guardSupport.z()
                                            && support.position().y() == expectedY--
                                            && support.finiteLayerEvidenceRootsSha256().isEmpty()
                                            && support.disposition() == (i == placedGuardRay.size() - 1
                                                    ? CellDisposition.VERIFY : CellDisposition.PLACE),
                                    "Selected guard support differs from its complete ordinary ray");
                            indexRetainingGuardSupport(supports, support, connector.id(), rootDigest);
                        }
                    }
                }
                // The stored supports and guards are exposed read-only, so later stages cannot
                // alter a plan after its root has been computed.
                retainingAccessSurfaces.put(connector.id(), surfaces);
                retainingAccessSupports.put(connector.id(),
                        Collections.unmodifiableNavigableMap(supports));
                retainingAccessGuards.put(connector.id(),
                        Collections.unmodifiableNavigableSet(guards));
                retainingAccessPlanRoots.put(connector.id(), finish(rootDigest));
            }
            retainingAccessIndexPrepared = true;
        }

        /**
         * Unlike walking supports, a guard support only needs the same disposition as an earlier
         * claim at that position. The first stored claim is kept, but the digest records this call
         * either way.
         */
        private void indexRetainingGuardSupport(
                Map<CellPosition, AccessSupportCell> supports, AccessSupportCell support,
                String connectorId, MessageDigest digest) {
            countCorridorEdgeQuery();
            AccessSupportCell previous = supports.putIfAbsent(
                    support.position(), support);
            require(previous == null || previous.disposition() == support.disposition(),
                    "Selected guard and walking support contain contradictory exact claims");
            require(supports.size() <= 4_000_000L,
                    "Retaining access support index exceeds its hard bound");
            indexRetainingAccessConstruction(support.position(), connectorId);
            position(digest, "guard_support", support.position());
            field(digest, "guard_support_disposition", support.disposition().name());
        }

        /**
         * Records which connectors build at a cell. The 4,000,000 bound counts distinct cells, not
         * connector ids.
         */
        private void indexRetainingAccessConstruction(
                CellPosition position, String connectorId) {
            countCorridorEdgeQuery();
            retainingAccessConstructionSourceIds.computeIfAbsent(
                    position, ignored -> new TreeSet<>()).add(connectorId);
            require(retainingAccessConstructionSourceIds.size() <= 4_000_000L,
                    "Retaining access construction index exceeds its hard bound");
        }

        private void indexRetainingAccessSource(CellPosition position, String connectorId) {
            countCorridorEdgeQuery();
            retainingAccessSurfaceSourceIds.computeIfAbsent(position,
                    ignored -> new TreeSet<>()).add(connectorId);
            require(retainingAccessSurfaceSourceIds.size() <= 4_000_000L,
                    "Retaining access source index exceeds its hard cell bound");
        }

        /**
         * Returns the single connector whose access surface lies in this column, scanning the key
         * range from y -4096 to y 4095. It returns null when the column has no surface, has
         * surfaces at several heights, has a surface shared by several connectors, or names an
         * unknown connector.
         */
        private String uniqueRetainingAccessConnector(CellColumn position) {
            String connectorId = null;
            for (Map.Entry<CellPosition, TreeSet<String>> entry
                    : retainingAccessSurfaceSourceIds.subMap(
                            new CellPosition(position.x(), -4096,
                                    position.z()), true,
                            new CellPosition(position.x(), 4095,
                                    position.z()), true).entrySet()) {
                countCorridorEdgeQuery();
                if (connectorId != null || entry.getValue().size() != 1) {
                    return null;
                }
                connectorId = entry.getValue().first();
            }
            return connectorId == null || !connectorsById.containsKey(connectorId)
                    ? null : connectorId;
        }

        /**
         * Returns the connector's only surface in this column. That surface must be sourced by
         * this connector alone. Any pad-surface entry in the column must be that same cell, owned
         * only by the connector's pad. An absent pad-surface entry does not reject the cell.
         */
        private CellPosition uniqueRetainingAccessSurface(
                String connectorId, CellColumn position) {
            NavigableMap<CellPosition, Optional<CityBuildingMetadataAdapter.Direction>> surfaces =
                    retainingAccessSurfaces.get(connectorId);
            if (surfaces == null) {
                return null;
            }
            String padId = connectorsById.get(connectorId).connector().padId();
            CellPosition selected = null;
            for (CellPosition surface : surfaces.subMap(
                    new CellPosition(position.x(), -4096, position.z()), true,
                    new CellPosition(position.x(), 4095, position.z()),
                    true).keySet()) {
                countCorridorEdgeQuery();
                if (selected != null) {
                    return null;
                }
                selected = surface;
            }
            if (selected == null || !Set.of(connectorId).equals(
                    retainingAccessSurfaceSourceIds.get(selected))) {
                return null;
            }
            for (Map.Entry<CellPosition, TreeSet<String>> entry
                    : accessSurfacePadIds.subMap(new CellPosition(position.x(),
                            -4096, position.z()), true,
                    new CellPosition(position.x(), 4095,
                            position.z()), true).entrySet()) {
                countCorridorEdgeQuery();
                if (!(entry.getKey().equals(selected)
                        && entry.getValue().equals(Set.of(padId)))) {
                    return null;
                }
            }
            return selected;
        }

        /**
         * Decides whether a retaining-access cell may be used. A rejection sets reason[0] and
         * returns false. Missing read coverage, unknown S4 facts or UNKNOWN terrain throw instead,
         * because they are treated as broken inputs rather than blocked cells.
         */
        private boolean retainingAccessCellAvailable(
                CellPosition cell, String connectorOwner, CellColumn column,
                boolean controlledOwnerWrite, String[] reason) {
            countCorridorEdgeQuery();
            if (preparedRetainingWriteCells.contains(cell)
                    || materialGuardEmptyCells.contains(cell)) {
                reason[0] = "SELECTED_WALL_OR_MATERIAL_SPACE:" + cell;
                return false;
            }
            require(bound.snapshot().mayReadCell(cell.x(), cell.y(), cell.z()),
                    "Retaining access contact escapes exact read coverage; position=" + cell);
            countCorridorEdgeQuery();
            ExactTerrainPatch.QueryResult result = bound.snapshotReceipt()
                    .exactPatch().query(cell.x(), cell.y(), cell.z());
            require(result.withinCoverage() && result.isKnown()
                            && result.facts().fluidKind().isPresent(),
                    "Retaining access contact lacks known S4 facts; position=" + cell);
            countCorridorEdgeQuery();
            RoadCorridorPlanner.Cell type = bound.snapshot()
                    .cell(cell.x(), cell.y(), cell.z());
            require(type != RoadCorridorPlanner.Cell.UNKNOWN,
                    "Retaining access contact encounters UNKNOWN; position=" + cell);
            // A cell is fluid if either the planner view or the patch facts report fluid.
            if (type == RoadCorridorPlanner.Cell.FLUID || result.facts()
                    .fluidKind().orElseThrow() != ExactTerrainPatch.FluidKind.NONE) {
                reason[0] = "FLUID:" + cell;
                return false;
            }
            countCorridorEdgeQuery();
            // Write permission is checked only for cells that will be written. A verified cell
            // needs just the column authority and the absence of a structure block.
            if (naturalColumn(cell.x(), cell.z()).protectedCell()
                    || !bound.authorizedColumns().contains(
                            new ExactTerrainPatch.ColumnPosition(
                                    cell.x(), cell.z()))
                    || bound.structures().blockedWriteColumns().contains(
                            new ExactTerrainPatch.ColumnPosition(
                                    cell.x(), cell.z()))
                    || (controlledOwnerWrite && !bound.snapshot().mayWriteCell(
                            cell.x(), cell.y(), cell.z()))) {
                reason[0] = "AUTHORITY:" + cell;
                return false;
            }
            if (insideNativeReservation(cell)) {
                reason[0] = "NATIVE:" + cell;
                return false;
            }
            Set<String> replacementOwners = accessReplacementPadIds.get(cell);
            // A cell already claimed for access replacement is usable only when this connector's
            // pad is its sole owner.
            if (replacementOwners != null && !replacementOwners.equals(Set.of(connectorOwner))) {
                reason[0] = "FOREIGN_ACCESS:" + cell;
                return false;
            }
            TargetColumn targetColumn = targetColumns.get(
                    new CellColumn(cell.x(), cell.z()));
            if (targetColumn != null && !targetColumn.padId().equals(connectorOwner)) {
                reason[0] = "FOREIGN_PAD:" + cell;
                return false;
            }
            if (targetColumn != null
                    && targetColumn.pad() instanceof ExactTerracePadResolver.ResolvedBuildingPad) {
                CatalogPlacementTransform.Receipt transform = Objects.requireNonNull(
                        bound.transformsByPad().get(connectorOwner),
                        "Retaining building access lacks its actual transform");
                // On the owner's own building pad, columns claimed by the building foundation stay
                // unavailable.
                if (buildingFoundationClaimsColumn(transform, cell.x(), cell.z())) {
                    reason[0] = "TARGET_FOUNDATION:" + cell;
                    return false;
                }
            }
            for (int[] interval : retainingRoadReservations.getOrDefault(
                    new CellColumn(cell.x(), cell.z()), List.of())) {
                countCorridorEdgeQuery();
                // Road reservation intervals are inclusive at both ends.
                if (cell.y() >= interval[0] && cell.y() <= interval[1]) {
                    reason[0] = "ROAD_INTERVAL:" + cell + ":" + interval[0] + ".." + interval[1];
                    return false;
                }
            }
            // A column is recorded as visited only when the cell is accepted.
            visitedColumns.add(new CellColumn(cell.x(), cell.z()));
            return true;
        }

        /**
         * Adds one claim for a connector. The claim map changes only after every availability
         * check has passed. Re-claiming a cell with the same disposition is a no-op, and a
         * different disposition fails.
         */
        private boolean retainingAccessClaim(
                CellPosition cell, CellDisposition next, String connectorId,
                CellColumn column, TreeMap<CellPosition, CellDisposition> claims,
                String[] reason) {
            String connectorOwner = connectorsById.get(connectorId).connector().padId();
            // Any claim other than VERIFY writes a block, so it needs write permission.
            if (!retainingAccessCellAvailable(cell, connectorOwner, column,
                    next != CellDisposition.VERIFY, reason)) {
                return false;
            }
            TargetColumn targetColumn = targetColumns.get(
                    new CellColumn(cell.x(), cell.z()));
            // A verified cell above the target pad surface is allowed only directly on the
            // surface. It must rest on a carrier at surfaceY that survives the pad cut, is itself
            // writable, and is not a non-full (faced) surface. The 1L makes the sum long, so
            // surfaceY + 1 cannot overflow.
            if (next == CellDisposition.VERIFY && targetColumn != null
                    && cell.y() > targetColumn.surfaceY()) {
                if (cell.y() != targetColumn.surfaceY() + 1L
                        || !retainingAccessSupportSurvivesPadCut(connectorId, cell)) {
                    reason[0] = "NO_OWN_PAD_CARRIER:" + cell;
                    return false;
                }
                CellPosition carrier = new CellPosition(cell.x(), targetColumn.surfaceY(), cell.z());
                if (!retainingAccessCellAvailable(carrier, connectorOwner, column, true, reason)) {
                    return false;
                }
                Optional<CityBuildingMetadataAdapter.Direction> surfaceFacing =
                        retainingAccessSurfaces.get(connectorId).get(carrier);
                if (surfaceFacing != null && surfaceFacing.isPresent()) {
                    reason[0] = "NONFULL_PAD_CARRIER:" + carrier;
                    return false;
                }
            }
            CellDisposition previous = claims.putIfAbsent(cell, next);
            if (previous != null && previous != next) {
                reason[0] = "CONTRADICTORY_ACCESS:" + cell;
                return false;
            }
            require(claims.size() <= 4_000_000L,
                    "Retaining access contact work exceeds its hard bound");
            return true;
        }

    }
}
