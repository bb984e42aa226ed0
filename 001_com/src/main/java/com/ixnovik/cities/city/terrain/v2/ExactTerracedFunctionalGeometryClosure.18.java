package com.ixnovik.cities.city.terrain.v2;

import com.ixnovik.cities.city.catalog.CityBuildingMetadataAdapter;
import com.ixnovik.cities.city.corridor.RoadCorridorPlanner;

import java.security.MessageDigest;
import java.util.ArrayList;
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

public final class ExactTerracedFunctionalGeometryClosure {

    public enum CellDisposition { VERIFY, CLEAR, PLACE }

    public record CellColumn(int x, int z) implements Comparable<CellColumn> {
        public CellColumn {
            // The long casts keep Math.abs from overflowing on Integer.MIN_VALUE. Columns beyond
            // 30,000,000 in either axis are rejected.
            require(Math.abs((long) x) <= 30000000L
                            && Math.abs((long) z) <= 30000000L,
                    "Functional column lies outside world bounds");
        }

        @Override
        public int compareTo(CellColumn other) {
            // Orders by x, then z, giving sorted maps a fixed iteration order.
            int compare = Integer.compare(x, other.x);
            return compare == 0 ? Integer.compare(z, other.z) : compare;
        }
    }

    private record TargetColumn(String padId, String ownerId, int surfaceY,
            ExactTerracePadResolver.ResolvedPad pad) {}

    private record AccessSupportCell(CellPosition position,
            CellDisposition disposition,
            List<String> finiteLayerEvidenceRootsSha256) {
        private AccessSupportCell {
            Objects.requireNonNull(position, "access support position");
            Objects.requireNonNull(disposition, "access support disposition");
            // Support cells are either placed or verified, since a clearance cannot hold anything
            // up.
            require(disposition != CellDisposition.CLEAR,
                    "Access support cannot be a clearance intent");
            finiteLayerEvidenceRootsSha256 = canonicalRoots(
                    finiteLayerEvidenceRootsSha256,
                    "finite access-layer evidence", true);
            // Finite-layer evidence roots are allowed only on placed cells. A VERIFY or PLACE cell
            // may also carry none.
            require(finiteLayerEvidenceRootsSha256.isEmpty()
                            || disposition == CellDisposition.PLACE,
                    "Finite access-layer base is not a placed full block");
        }
    }

    /**
     * Every index here except preparedRetainingWriteCells is sorted, so iteration and the digests
     * built from it are deterministic. preparedRetainingWriteCells is only used for membership.
     */
    private static final class GeometryBuilder {
        private final BoundEvidence bound;
        private final NavigableMap<CellColumn, TargetColumn> targetColumns = new TreeMap<>();
        private final Map<String, NavigableMap<CellPosition,
                Optional<CityBuildingMetadataAdapter.Direction>>>
                retainingAccessSurfaces =
                        new TreeMap<>();
        private final Map<String, Map<CellPosition, AccessSupportCell>>
                retainingAccessSupports =
                        new TreeMap<>();
        private final Map<String, NavigableSet<CellPosition>>
                retainingAccessGuards = new TreeMap<>();
        private final Map<String, String> retainingAccessPlanRoots
                = new TreeMap<>();
        private final NavigableMap<CellPosition, TreeSet<String>>
                retainingAccessSurfaceSourceIds
                = new TreeMap<>();
        private final NavigableMap<CellPosition, TreeSet<String>>
                retainingAccessConstructionSourceIds
                = new TreeMap<>();
        private final Map<String, String> retainingAccessSeamRoots
                = new TreeMap<>();
        private final Map<String, String> retainingAccessSeamPads
                = new TreeMap<>();
        private final Map<String, String> retainingAccessSeamConnectors
                = new TreeMap<>();
        private final Map<String, List<CellPosition>> retainingAccessSeamBanks =
                new TreeMap<>();
        private final Map<String, List<CellPosition>> retainingAccessSeamGuards =
                new TreeMap<>();
        private final Map<String, List<CellPosition>>
                retainingAccessSeamShapeClearances = new TreeMap<>();
        private final Map<String,
                NavigableMap<CellPosition, CellDisposition>>
                retainingAccessSeamClaims =
                        new TreeMap<>();
        private final Map<CellPosition, String> retainingAccessBankReservations =
                new TreeMap<>();
        private final Set<CellPosition> preparedRetainingWriteCells = new HashSet<>();
        private final NavigableSet<CellPosition> materialGuardEmptyCells = new TreeSet<>();
        private final NavigableMap<String, ConnectorEvidence> connectorsById = new TreeMap<>();
        private final NavigableMap<CellPosition, TreeSet<String>> accessReplacementPadIds =
                new TreeMap<>();
        private final NavigableMap<AccessSupportKey, List<AccessSupportCell>>
                accessSupportPlans = new TreeMap<>();
        private final NavigableMap<CellPosition, TreeSet<String>>
                publicWalkSupportPadIds = new TreeMap<>();
        private final NavigableMap<CellPosition, TreeSet<String>>
                publicGuardConstructionPadIds =
                        new TreeMap<>();

        private boolean retainingAccessSupportSurvivesPadCut(
                String edgeId, CellPosition support) {
            String cutPadId =
                    this.connectorsById.get(edgeId).connector().padId();
            TargetColumn column =
                    this.targetColumns.get(new CellColumn(
                            support.x(), support.z()));
            // A support survives in three cases. Its column may have no target. It may lie at or
            // below that column's pad top. Or the column may belong to the cut pad, and this edge,
            // the replacement index and, for a public space pad, the walk-support or guard index
            // each name exactly that pad. A missing index entry never equals the singleton set, so
            // it fails.
            return column == null
                    || support.y() <= column.surfaceY()
                    || (column.padId().equals(cutPadId)
                    && this.retainingAccessSupports.get(edgeId)
                            .containsKey(support)
                    && Set.of(cutPadId).equals(
                            this.accessReplacementPadIds.get(
                                    support))
                    && (!(column.pad()
                            instanceof ExactTerracePadResolver
                                    .ResolvedPublicSpacePad)
                    || Set.of(cutPadId).equals(
                            this.publicWalkSupportPadIds.get(
                                    support))
                    || Set.of(cutPadId).equals(
                            this.publicGuardConstructionPadIds.get(
                                    support))));
        }

        /**
         * Returns false with reason[0] set when the surface, its headroom or its support ray
         * cannot be claimed for this edge. The claims and contactCells arguments collect what was
         * claimed.
         */
        private boolean retainingAccessSurfaceClaim(
                String edgeId, CellPosition surface, CellColumn column,
                TreeMap<CellPosition, CellDisposition> claims,
                TreeSet<CellPosition> contactCells, String[] reason) {
            String padId =
                    connectorsById.get(edgeId).connector().padId();
            // A surface is accepted only if it is the single surface planned for this edge in its
            // column.
            if (!surface.equals(uniqueRetainingAccessSurface(
                    edgeId, new CellColumn(
                            surface.x(), surface.z())))) {
                reason[0] = "NONEXCLUSIVE_SURFACE:" + surface;
                return false;
            }
            if (!retainingAccessClaim(
                    surface, CellDisposition.PLACE,
                    edgeId, column, claims, reason)) {
                return false;
            }
            contactCells.add(surface);
            // Two cells of headroom above the walking surface are cleared.
            for (int offset = 1; offset <= 2; offset++) {
                CellPosition face = new CellPosition(surface.x(),
                        Math.addExact(surface.y(), offset),
                        surface.z());
                if (!retainingAccessClaim(
                        face, CellDisposition.CLEAR, edgeId,
                        column, claims, reason)) {
                    return false;
                }
            }
            AccessSupportKey key = new AccessSupportKey(
                    padId, surface, 0);
            List<AccessSupportCell> support =
                    accessSupportPlans.get(key);
            // The depth-0 support ray must end on bearing ground, or the walking surface would
            // have no natural base.
            if (!accessSupportTerminatesOnBearing(support)) {
                reason[0] = "NO_NATURAL_ACCESS_BASE:" + surface;
                return false;
            }
            // The ray may be one cell longer than the remaining road support allowance at depth 0.
            // With an allowance of 3, a ray of 4 cells still passes.
            require(support.size() <= Math.addExact(
                    remainingAccessSupportCells(
                            bound.roadLimits(), 0), 1),
                    "Retaining access support exceeds its "
                            + "existing selected S7 support "
                            + "allowance");
            int expectedY = Math.subtractExact(surface.y(), 1);
            for (AccessSupportCell cell : support) {
                countCorridorEdgeQuery();
                // The ray must start directly under the surface and step down one cell at a time
                // with no gap. The post-decrement makes the first cell y - 1, the second y - 2,
                // and so on.
                require(cell.position().x() == surface.x()
                        && cell.position().z() == surface.z()
                        && cell.position().y() == expectedY--,
                        "Retaining access support is not the "
                                + "selected contiguous vertical ray");
                if (!retainingAccessSupportSurvivesPadCut(
                        edgeId, cell.position())) {
                    reason[0] = "NO_OWN_PAD_SUPPORT_SURVIVOR:"
                            + cell.position();
                    return false;
                }
                if (!retainingAccessClaim(
                        cell.position(), cell.disposition(),
                        edgeId, column, claims, reason)) {
                    return false;
                }
                // VERIFY cells are not written, so they must still be bearing in both the exact
                // patch and the snapshot.
                if (cell.disposition()
                        == CellDisposition.VERIFY) {
                    countCorridorEdgeQuery();
                    ExactTerrainPatch.QueryResult result =
                            bound.snapshotReceipt().exactPatch()
                                    .query(cell.position().x(),
                                            cell.position().y(),
                                            cell.position().z());
                    countCorridorEdgeQuery();
                    require(result.facts().substrate()
                                    == ExactTerrainPatch.Substrate
                                            .BEARING
                                    && bound.snapshot().cell(
                                            cell.position().x(),
                                            cell.position().y(),
                                            cell.position().z())
                                    == RoadCorridorPlanner.Cell
                                            .BEARING,
                            "Retaining access natural support "
                                    + "differs from its "
                                    + "prepared verification");
                }
            }
            return true;
        }

        /**
         * Checks the two neighbours along a stair surface's direction and claims or records each
         * one. Returns false with reason[0] set when a neighbour cannot be proven.
         */
        private boolean retainingAccessStairShape(
                String edgeId, CellPosition surface,
                CellColumn column,
                TreeMap<CellPosition, CellDisposition> claims,
                TreeSet<CellPosition> contactCells,
                TreeSet<CellPosition> shapeClearances,
                String[] reason) {
            NavigableMap<CellPosition,
                    Optional<CityBuildingMetadataAdapter.Direction>>
                    plan =
                            retainingAccessSurfaces.get(edgeId);
            Optional<CityBuildingMetadataAdapter.Direction>
                    direction = plan.get(surface);
            // A surface without a direction is flat and has no stair shape to keep.
            if (direction.isEmpty()) return true;
            // EAST and SOUTH step +1 along x or z, WEST and NORTH step -1, and the other axis
            // stays 0.
            int dx = direction.get()
                    == CityBuildingMetadataAdapter.Direction.EAST
                    ? 1
                    : direction.get()
                            == CityBuildingMetadataAdapter
                                    .Direction.WEST
                    ? -1
                    : 0;
            int dz = direction.get()
                    == CityBuildingMetadataAdapter.Direction.SOUTH
                    ? 1
                    : direction.get()
                            == CityBuildingMetadataAdapter
                                    .Direction.NORTH
                    ? -1
                    : 0;
            // Both neighbours along the stair's axis must keep the stair's shape.
            for (int sign : new int[] {-1, 1}) {
                CellPosition neighbor = new CellPosition(
                        Math.addExact(
                                surface.x(), sign * dx),
                        surface.y(),
                        Math.addExact(
                                surface.z(), sign * dz));
                countCorridorEdgeQuery();
                Optional<CityBuildingMetadataAdapter.Direction>
                        neighborDirection = plan.get(neighbor);
                // A null lookup means the neighbour is not a planned surface. A present Optional
                // with another direction would change the stair's shape. A planned neighbour is
                // claimed as a surface only, so the shape check does not recurse further.
                if (neighborDirection != null) {
                    if (neighborDirection.isPresent()
                            && !neighborDirection.equals(
                                    direction)) {
                        reason[0] =
                                "SHAPE_CHANGING_STAIR:"
                                        + neighbor;
                        return false;
                    }
                    if (!retainingAccessSurfaceClaim(
                            edgeId, neighbor, column, claims,
                            contactCells, reason)) {
                        return false;
                    }
                    continue;
                }
                CellPosition ordinarySurface =
                        uniqueRetainingAccessSurface(
                                edgeId, new CellColumn(
                                        neighbor.x(),
                                        neighbor.z()));
                // A neighbour within the two cleared cells above its column's surface is claimed
                // as headroom.
                if (ordinarySurface != null
                        && neighbor.y() > ordinarySurface.y()
                        && neighbor.y()
                                <= ordinarySurface.y() + 2L) {
                    if (!retainingAccessClaim(
                            neighbor, CellDisposition.CLEAR,
                            edgeId, column, claims, reason)) {
                        return false;
                    }
                    continue;
                }
                AccessSupportCell support =
                        retainingAccessSupports.get(edgeId)
                                .get(neighbor);
                if (support != null) {
                    if (!retainingAccessClaim(
                            neighbor, support.disposition(),
                            edgeId, column, claims, reason)) {
                        // Keeps any more specific reason already set by retainingAccessClaim.
                        if (reason[0] == null) {
                            reason[0] =
                                    "UNPROVEN_STAIR_NEIGHBOUR:"
                                            + neighbor
                                            + ":support="
                                            + support
                                                    .disposition();
                        }
                        return false;
                    }
                    continue;
                }
                // Otherwise the neighbour must be proven empty by the own pad's public clearance
                // and still be free. It is then recorded as a shape clearance, not claimed.
                String neighborPadId = connectorsById.get(edgeId)
                        .connector().padId();
                TargetColumn neighborTarget =
                        targetColumns.get(new CellColumn(
                                neighbor.x(), neighbor.z()));
                if (neighborTarget == null
                        || !ownPublicPadClearanceProvesEmptyAxialStairNeighbour(
                                neighborPadId,
                                neighborTarget.pad(),
                                surface, direction.get(), neighbor,
                                retainingAccessSurfaceSourceIds
                                        .navigableKeySet(),
                                retainingAccessConstructionSourceIds
                                        .navigableKeySet())
                        || !retainingAccessCellAvailable(
                                neighbor, neighborPadId,
                                column, true, reason)) {
                    if (reason[0] == null) {
                        reason[0] =
                                "UNPROVEN_STAIR_NEIGHBOUR:"
                                        + neighbor
                                        + ":target="
                                        + (neighborTarget == null
                                                ? "NONE"
                                                : neighborTarget
                                                                .padId()
                                                        + "/"
                                                        + neighborTarget
                                                                .pad()
                                                                .kind()
                                                        + "/surface="
                                                        + neighborTarget
                                                                .pad()
                                                                .surfaceY())
                                        + ":surface_sources="
                                        + retainingAccessSurfaceSourceIds
                                                .get(neighbor)
                                        + ":construction_sources="
                                        + retainingAccessConstructionSourceIds
                                                .get(neighbor);
                    }
                    return false;
                }
                shapeClearances.add(neighbor);
                // Caps the shape clearances of one seam at 4,000,000 cells.
                require(shapeClearances.size() <= 4_000_000L,
                        "Retaining stair shape-clearance work "
                                + "exceeds its hard bound");
            }
            return true;
        }

        /**
         * Proves a contact between the pad's inner column and the outer bank column for one edge.
         * It then records the contact's claims, banks, guards and digest root. Returns false with
         * reason[0] set when any check fails.
         */
        private boolean prepareRetainingAccessSeam(
                String edgeId,
                TargetColumn target,
                CellColumn inColumn,
                CellColumn outColumn,
                int originalSurfaceY,
                String[] reason) {
            prepareRetainingAccessIndex();
            prepareRetainingRoadReservations();
            String padId = target.padId();
            String connectorId =
                    uniqueRetainingAccessConnector(inColumn);
            // Both contact columns must resolve to the same single connector, and that connector
            // must belong to the target pad.
            if (connectorId == null
                    || !connectorId.equals(
                            uniqueRetainingAccessConnector(outColumn))
                    || !this.connectorsById.get(connectorId).connector()
                            .padId().equals(padId)) {
                reason[0] = "NO_UNIQUE_OWN_CONNECTOR_CONTACT";
                return false;
            }
            CellPosition inSurface =
                    uniqueRetainingAccessSurface(connectorId, inColumn);
            CellPosition outSurface =
                    uniqueRetainingAccessSurface(connectorId, outColumn);
            if (inSurface == null || outSurface == null) {
                reason[0] = "NO_UNIQUE_OWN_CONTACT";
                return false;
            }
            // The long subtraction keeps the height difference from overflowing int. The inside
            // surface may not sit below the pad top.
            if (Math.abs((long) originalSurfaceY - target.surfaceY())
                    > this.bound.terrainLimits().maxWallHeight()
                    || inSurface.y() < target.surfaceY()
                    || !retainingAccessContactFaces(inSurface, outSurface,
                            this.retainingAccessSurfaces.get(connectorId))) {
                reason[0] = "CONTACT_HEIGHT_OR_FACE";
                return false;
            }
            TreeMap<CellPosition, CellDisposition> claims = new TreeMap<>();
            TreeSet<CellPosition> contactCells = new TreeSet<>();
            TreeSet<CellPosition> shapeClearances = new TreeSet<>();
            // Both contact surfaces go into one claims map, so the fill check and the digest below
            // see the claims of both sides together.
            for (CellPosition surface : List.of(inSurface, outSurface)) {
                if (!retainingAccessSurfaceClaim(connectorId, surface,
                                inColumn, claims, contactCells, reason)
                        || !retainingAccessStairShape(
                                connectorId, surface, inColumn,
                                claims, contactCells,
                                shapeClearances, reason)) {
                    return false;
                }
            }
            // A filled outer column must already be fully claimed up to the pad top.
            if (originalSurfaceY < target.surfaceY()) {
                for (int y = Math.addExact(originalSurfaceY, 1);
                        y <= target.surfaceY();
                        y = Math.addExact(y, 1)) {
                    countCorridorEdgeQuery();
                    CellPosition body = new CellPosition(outColumn.x(), y,
                            outColumn.z());
                    CellDisposition expected = y <= outSurface.y()
                            ? CellDisposition.PLACE
                            : CellDisposition.CLEAR;
                    if (claims.get(body) != expected) {
                        reason[0] = "INCOMPLETE_FILL_ACCESS_BODY:"
                                + body + ":" + expected;
                        return false;
                    }
                }
            }
            List<CellPosition> banks = new ArrayList<>();
            // Runs from the pad top up to the original bank top, so it is empty when the bank was
            // lower than the pad. Cells already claimed by the contact are skipped. Each remaining
            // one must be natural bearing in both the exact patch and the snapshot, and must be
            // neither a selected wall write nor a material guard space.
            for (int y = target.surfaceY(); y <= originalSurfaceY;
                    y = Math.addExact(y, 1)) {
                countCorridorEdgeQuery();
                CellPosition bank = new CellPosition(
                        outColumn.x(), y, outColumn.z());
                if (this.retainingAccessGuards.get(connectorId).contains(bank)) {
                    reason[0] = "GUARD_AT_CONTACT:" + bank;
                    return false;
                }
                if (claims.containsKey(bank)) continue;
                if (this.preparedRetainingWriteCells.contains(bank)
                        || this.materialGuardEmptyCells.contains(bank)) {
                    reason[0] = "SELECTED_WALL_OR_MATERIAL_SPACE:" + bank;
                    return false;
                }
                if (!naturalCutCellAvailable(
                        bank, false, padId, inColumn,
                        message -> reason[0] = message)) {
                    return false;
                }
                countCorridorEdgeQuery();
                ExactTerrainPatch.QueryResult result =
                        this.bound.snapshotReceipt().exactPatch()
                                .query(bank.x(), bank.y(), bank.z());
                countCorridorEdgeQuery();
                if (result.facts().substrate()
                        != ExactTerrainPatch.Substrate.BEARING
                        || this.bound.snapshot().cell(
                                bank.x(), bank.y(), bank.z())
                        != RoadCorridorPlanner.Cell.BEARING) {
                    reason[0] = "BANK_NOT_ORIGINAL_BEARING:" + bank;
                    return false;
                }
                banks.add(bank);
            }
            List<CellPosition> guards = new ArrayList<>(1);
            // An edge guard is added only when the original bank top itself stays as natural bank,
            // and it sits one cell above it.
            if (banks.contains(new CellPosition(
                    outColumn.x(), originalSurfaceY, outColumn.z()))) {
                CellPosition guard = new CellPosition(
                        outColumn.x(),
                        Math.addExact(originalSurfaceY, 1),
                        outColumn.z());
                if (this.preparedRetainingWriteCells.contains(guard)
                        || this.materialGuardEmptyCells.contains(guard)) {
                    reason[0] = "SELECTED_WALL_OR_MATERIAL_SPACE:" + guard;
                    return false;
                }
                if (!naturalCutCellAvailable(
                        guard, true, padId, inColumn,
                        message -> reason[0] = message)) {
                    return false;
                }
                guards.add(guard);
            }
            MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
            // The schema string and the order of the fields below fix the root. Changing either
            // changes every seam root.
            field(digest, "schema",
                    "dtc-cities:exact-terraced-functional-geometry-closure:v58-public-city-exit-geometry:access-retaining-contact:v2-shape-clearance");
            field(digest, "edge_id", edgeId);
            field(digest, "pad_id", padId);
            field(digest, "connector_id", connectorId);
            field(digest, "selected_access_plan_root_sha256",
                    this.retainingAccessPlanRoots.get(connectorId));
            field(digest, "pad_root_sha256", padRoot(target.pad()));
            position(digest, "inside_surface", inSurface);
            position(digest, "outside_surface", outSurface);
            field(digest, "pad_top", target.surfaceY());
            field(digest, "original_bank_top", originalSurfaceY);
            // The claims map is sorted, so the same claims give the same digest whatever order
            // they were made in.
            claims.forEach((position, disposition) -> {
                countCorridorEdgeQuery();
                position(digest, "actual_construction", position);
                field(digest, "disposition", disposition.name());
            });
            appendPositions(digest, "contact_and_shape_surfaces",
                    new ArrayList<>(contactCells));
            appendPositions(digest, "own_public_pad_shape_clearance",
                    new ArrayList<>(shapeClearances));
            appendPositions(digest, "retained_outer_bank", banks);
            appendPositions(digest, "retained_bank_edge_guard", guards);
            // Nothing is written into the builder before this point, so any earlier false return
            // leaves it unchanged.
            this.retainingAccessSeamRoots.put(edgeId, finish(digest));
            this.retainingAccessSeamPads.put(edgeId, padId);
            this.retainingAccessSeamConnectors.put(edgeId, connectorId);
            this.retainingAccessSeamBanks.put(edgeId, List.copyOf(banks));
            this.retainingAccessSeamGuards.put(edgeId, List.copyOf(guards));
            this.retainingAccessSeamShapeClearances.put(
                    edgeId, List.copyOf(shapeClearances));
            this.retainingAccessSeamClaims.put(edgeId,
                    Collections.unmodifiableNavigableMap(claims));
            for (List<CellPosition> cells : List.of(banks, guards)) {
                for (CellPosition position : cells) {
                    countCorridorEdgeQuery();
                    // A bank or guard cell may belong to one edge only. A second edge reaching the
                    // same cell fails the require instead of returning false.
                    require(this.retainingAccessBankReservations
                                    .putIfAbsent(position, edgeId) == null,
                            "Retaining access bank construction "
                                    + "repeats another selected edge");
                    require(this.retainingAccessBankReservations.size()
                                    <= 4_000_000L,
                            "Retaining access bank reservation "
                                    + "index exceeds its hard bound");
                }
            }
            // At most 131072 edges may hold a seam root.
            require(this.retainingAccessSeamRoots.size() <= 131072,
                    "Retaining access contact count exceeds its "
                            + "existing edge bound");
            return true;
        }
    }
}
