package com.ixnovik.cities.city.terrain.v2;
import com.ixnovik.cities.city.corridor.RoadCorridorPlanner;
import com.ixnovik.cities.city.terrace.model.TerracedCityRequirementSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.NavigableSet;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public final class ExactTerracedFunctionalGeometryClosure {

    public record CellColumn(int x, int z) implements Comparable<CellColumn> {
        public CellColumn {
            // Widening to long before abs keeps Integer.MIN_VALUE from staying negative. Both
            // coordinates must lie within ±30,000,000, bounds included.
            ExactTerracedFunctionalGeometryClosure.require(Math.abs((long) x) <= 30000000L
                    && Math.abs((long) z) <= 30000000L, "Functional column lies outside world bounds");
        }

        @Override
        public int compareTo(CellColumn other) {
            // Columns are ordered by x, then by z. The TreeMap keys and sorted cell lists depend
            // on this order.
            int compare = Integer.compare(x, other.x);
            return compare == 0 ? Integer.compare(z, other.z) : compare;
        }
    }

    private record FinitePadColumnKey(String padId, CellColumn column) implements Comparable<FinitePadColumnKey> {
        /**
         * The pad id is checked before it is assigned, so no key holds an unchecked id or a null
         * column.
         */
        private FinitePadColumnKey(String padId, CellColumn column) {
            String checkedPadId = ExactTerracedFunctionalGeometryClosure.requireId(padId, "finite-pad subbase");
            Objects.requireNonNull(column, "finite-pad subbase column");
            this.padId = checkedPadId;
            this.column = column;
        }

        @Override
        public int compareTo(FinitePadColumnKey key) {
            // Keys are ordered by pad id, then by column. A null key fails here rather than with a
            // bare NullPointerException.
            int compare = padId.compareTo(Objects.requireNonNull(key, "finite-pad key").padId());
            return compare == 0 ? column.compareTo(key.column()) : compare;
        }
    }

    private record TargetColumn(String padId, String ownerId, int surfaceY, ExactTerracePadResolver.ResolvedPad pad) {}

    private static final class GeometryBuilder {
        private final BoundEvidence bound;
        private final CellAccumulator cells;
        private final List<PadGeometry> padGeometries = new ArrayList<>();
        private final List<RetainingWallGeometry> wallGeometries = new ArrayList<>();
        private final NavigableMap<CellColumn, TargetColumn> targetColumns = new TreeMap<>();
        private final Map<String, Set<String>> preparedRetainingEdgePadIds = new TreeMap<>();
        private final NavigableMap<CellPosition, FinitePadColumnBinding> waterRoofWallBases = new TreeMap<>();
        private final Set<CellPosition> preparedRetainingReadOnlyBases = new TreeSet<>();
        private final NavigableMap<CellColumn, List<int[]>> retainingRoadReservations = new TreeMap<>();
        private final Map<CellPosition, String> retainingAccessBankReservations = new TreeMap<>();
        private final NavigableSet<CellPosition> materialGuardEmptyCells = new TreeSet<>();
        private final NavigableMap<String, List<CellPosition>> publicBaseCells = new TreeMap<>();
        private final Set<CellColumn> accessSurfaceColumns = new HashSet<>();
        private final NavigableMap<CellPosition, TreeSet<String>> accessReplacementPadIds = new TreeMap<>();
        private final List<DecorationSlot> decorationSlots = new ArrayList<>();

        /**
         * Checks that a pad-fill or foundation cell inside a retaining wall belongs to its own pad and
         * selected edge. Returns the pad geometry for shared building foundations, otherwise null.
         */
        private PadGeometry requireOwnPadFillRetainingBody(RetainingWallGeometry geometry, CellPosition position,
                FunctionalCell cell) {
            countRetainingSeamWork(3L);
            CellColumn column = new CellColumn(position.x(), position.z());
            TargetColumn target = targetColumns.get(column);
            boolean ordinaryFoundationRetainingRoles = ExactTerracedFunctionalGeometryClosure.ordinaryFoundationRetainingRoles(cell.roles());
            // An edge with no prepared edge-pad binding fails here, before the target column is
            // checked.
            Set<String> selectedEdgePadIds = Objects.requireNonNull(preparedRetainingEdgePadIds.get(geometry.edgeId()),
                    "Retaining body lacks its selected edge-pad binding");
            // Cells with ordinary foundation roles are matched against the shared wall binding.
            // Other cells are matched against the pad-fill binding. A column with no target fails
            // either way.
            ExactTerracedFunctionalGeometryClosure.require(target != null && (ordinaryFoundationRetainingRoles
                    ? ExactTerracedFunctionalGeometryClosure.samePadRetainingBodyBinding(cell, position, target.pad(),
                    geometry, selectedEdgePadIds)
                    : ExactTerracedFunctionalGeometryClosure.samePadFillRetainingBody(cell, position, target.pad(),
                    geometry, selectedEdgePadIds)),
                    "Retaining body lacks its exact own pad-fill/selected-wall binding; edge=" + geometry.edgeId()
                    + "; position=" + position);
            // Target is non-null from here on. The finite-pad subbase key uses the target's own
            // pad id, so only that pad's subbase counts.
            ExactTerracedFunctionalGeometryClosure.require(!insideNativeReservation(position)
                    && !bound.surfaceWaterCapsByColumn().containsKey(column)
                    && !bound.finitePadSubbasesByColumn().containsKey(new FinitePadColumnKey(target.padId(), column))
                    && !waterRoofWallBases.containsKey(position) && !crossesAccessOpening(position)
                    && !accessReplacementPadIds.containsKey(position)
                    && !preparedRetainingReadOnlyBases.contains(position)
                    && !retainingAccessBankReservations.containsKey(position),
                    "Retaining pad-fill body intersects native/cap/access/retained construction; edge="
                    + geometry.edgeId() + "; position=" + position);
            // The reservations are prepared before the per-column lookup. Intervals are inclusive,
            // so with 64..66, y=66 is rejected and y=67 passes.
            prepareRetainingRoadReservations();
            for (int[] interval : retainingRoadReservations.getOrDefault(column, List.of())) {
                countCorridorEdgeQuery();
                ExactTerracedFunctionalGeometryClosure.require(position.y() < interval[0] || position.y() > interval[1],
                        "Retaining pad-fill body intersects actual S6 reservation; edge=" + geometry.edgeId()
                        + "; position=" + position + "; interval=" + interval[0] + ".." + interval[1]);
            }
            // Both role branches require a known, dry original cell. That is why this check comes
            // before the branch.
            RoadCorridorPlanner.Cell originalCell = requireDryKnown(position, true);
            // A plain pad-fill cell is rejected if its building pad's foundation claims this
            // column, because that cell should carry foundation roles. The null return tells the
            // caller to skip the pad and transform root checks.
            if (!ordinaryFoundationRetainingRoles) {
                ExactTerracedFunctionalGeometryClosure.require(!(target.pad() instanceof ExactTerracePadResolver.ResolvedBuildingPad)
                        || !buildingFoundationClaimsColumn(Objects.requireNonNull(bound.transformsByPad()
                        .get(target.padId())), position.x(), position.z()),
                        "Retaining pad fill lacks its claimed authored foundation role; position=" + position);
                return null;
            }
            ExactTerracedFunctionalGeometryClosure.require(target.pad() instanceof ExactTerracePadResolver.ResolvedBuildingPad,
                    "Shared retaining foundation lacks its actual building pad");
            CatalogPlacementTransform.Receipt receipt = Objects.requireNonNull(bound.transformsByPad()
                    .get(target.padId()));
            int highestSupplementalY = highestSupplementalY(position.x(), position.z(), target.surfaceY());
            // The floor keeps exactly maximumDepth cells. With the highest Y at 70 and depth 4,
            // the floor is 67, giving 67..70, clamped to the terrain minimum. subtractExact throws
            // on overflow.
            int foundationFloorY = Math.max(bound.snapshot().naturalTerrain().minimumY(),
                    Math.subtractExact(highestSupplementalY, receipt.foundation().maximumDepth() - 1));
            PadGeometry padGeometry = derivedPadGeometry(target.padId());
            countRetainingSeamWork(3L);
            // Both binary searches assume the foundation and fill lists are sorted in CellPosition
            // order. Fill membership is required only when the cell has PAD_FILL. Only AIR or
            // SOLID originals are accepted.
            ExactTerracedFunctionalGeometryClosure.require(receipt.padId().equals(target.padId())
                    && receipt.rootSha256().equals(bound.transformRoots().get(target.padId()))
                    && receipt.exactPadResolutionReceiptRootSha256().equals(bound.padRoot())
                    && buildingFoundationClaimsColumn(receipt, position.x(), position.z())
                    && receipt.foundation().maximumDepth() > 0 && position.y() >= foundationFloorY
                    && position.y() <= highestSupplementalY && padGeometry.resolvedPadRootSha256()
                    .equals(ExactTerracedFunctionalGeometryClosure.padRoot(target.pad()))
                    && Collections.binarySearch(padGeometry.foundationCells(), position) >= 0 && (!cell.roles()
                    .contains(CellRole.PAD_FILL) || Collections.binarySearch(padGeometry.fillCells(), position) >= 0)
                    && (originalCell == RoadCorridorPlanner.Cell.AIR || originalCell == RoadCorridorPlanner.Cell.SOLID),
                    "Shared retaining foundation lacks its actual ordinary placed column; position=" + position
                    + "; roles=" + cell.roles() + "; original=" + originalCell + "; foundation_y=" + foundationFloorY + ".."
                    + highestSupplementalY + "; max_depth=" + receipt.foundation().maximumDepth()
                    + "; pad_geometry_root=" + padGeometry.rootSha256() + "; transform_root=" + receipt.rootSha256());
            return padGeometry;
        }

        /** Binary search over the pad geometries, which are kept sorted by pad id. */
        private PadGeometry derivedPadGeometry(String padId) {
            int low = 0;
            int high = padGeometries.size() - 1;
            while (low <= high) {
                countCorridorEdgeQuery();
                // Computing low + (high - low) / 2 avoids int overflow on large indices.
                int mid = low + (high - low) / 2;
                PadGeometry geometry = padGeometries.get(mid);
                int compare = geometry.padId().compareTo(padId);
                if (compare == 0) {
                    return geometry;
                }
                if (compare < 0) {
                    low = mid + 1;
                    continue;
                }
                high = mid - 1;
            }
            throw new IllegalArgumentException("Retaining body lacks its already emitted pad geometry: " + padId);
        }

        private void verifyRetainingPadFillBodies() {
            for (RetainingWallGeometry geometry : wallGeometries) {
                // Transition cells get the same checks as wall cells.
                for (List<CellPosition> wallPositions : List.of(geometry.wallCells(), geometry.transitionCells())) {
                    for (CellPosition position : wallPositions) {
                        countCorridorEdgeQuery();
                        FunctionalCell cell = cells.preview(position);
                        // Empty cells and cells with neither PAD_FILL nor FOUNDATION are skipped.
                        if (cell != null && (cell.roles().contains(CellRole.PAD_FILL)
                                || cell.roles().contains(CellRole.FOUNDATION))) {
                            PadGeometry padGeometry = requireOwnPadFillRetainingBody(geometry, position, cell);
                            ExactTerracedFunctionalGeometryClosure.require(cell.sourceEvidenceRootsSha256()
                                    .containsAll(List.of(bound.padRoot(), bound.snapshotRoot(),
                                    bound.snapshotReceipt().exactPatch().rootSha256(), geometry.rootSha256())),
                                    "Final shared pad-fill wall lost its selected construction roots; edge="
                                    + geometry.edgeId() + "; position=" + position);
                            // Only foundation-bound cells also need the pad geometry root and the
                            // transform root.
                            ExactTerracedFunctionalGeometryClosure.require(padGeometry == null
                                    || cell.sourceEvidenceRootsSha256()
                                    .containsAll(List.of(padGeometry.rootSha256(),
                                    bound.transformsByPad().get(padGeometry.padId()).rootSha256())),
                                    "Final shared foundation wall lost its actual pad/transform roots; position="
                                    + position);
                        }
                    }
                }
            }
        }

        private void deriveDecorationSlots() {
            for (ExactTerracePadResolver.ResolvedPad pad : bound.padsById().values()) {
                // Public terraces get no slots. Other public-space pads are sampled over their
                // base cells.
                if (pad instanceof ExactTerracePadResolver.ResolvedPublicSpacePad publicPad
                        && publicPad.publicSpaceKind() != TerracedCityRequirementSet.PublicSpaceKind.PUBLIC_TERRACE) {
                    for (CellPosition position : publicBaseCells.getOrDefault(pad.id(), List.of())) {
                        // Deterministic sparse sampling: roughly one base cell in sixteen gets a slot.
                        if (Math.floorMod(31 * position.x() + 17 * position.z() + pad.id().hashCode(), 16) != 0) {
                            continue;
                        }
                        // The slot sits one cell above the base cell. addExact throws at the top
                        // of the int range.
                        CellPosition slotPosition = new CellPosition(position.x(), Math.addExact(position.y(), 1),
                                position.z());
                        FunctionalCell cell = cells.preview(slotPosition);
                        // A cell with no roles counts as only air, since allMatch on an empty
                        // stream is true.
                        boolean onlyAir = cell != null && cell.roles().stream()
                                .allMatch(role -> role == CellRole.CLEARANCE_AIR || role == CellRole.PAD_CUT_AIR);
                        // Empty cells are allowed. Cells with any non-air role, guarded empties,
                        // native reservations and access-surface columns are skipped.
                        if (cell != null && !onlyAir || materialGuardEmptyCells.contains(slotPosition)
                                || insideNativeReservation(slotPosition)
                                || accessSurfaceColumns.contains(new CellColumn(slotPosition.x(), slotPosition.z()))) {
                            continue;
                        }
                        // Slots that pass the filters must be writable. One outside the write
                        // volume fails the whole derivation instead of being skipped.
                        ExactTerracedFunctionalGeometryClosure.require(bound.snapshot()
                                .mayWriteCell(slotPosition.x(), slotPosition.y(), slotPosition.z()),
                                "Decoration slot escapes exact authorized write volume");
                        String exclusionMaskRoot = ExactTerracedFunctionalGeometryClosure.decorationExclusionMaskRoot(bound, pad,
                                slotPosition, cell);
                        String category = publicPad.publicSpaceKind().name() + "_FURNITURE_SLOT";
                        String slotRoot = ExactTerracedFunctionalGeometryClosure.digestValues("dtc-cities:decoration-slot:v1",
                                ExactTerracedFunctionalGeometryClosure.positionText(slotPosition), category, pad.ownerId(),
                                exclusionMaskRoot);
                        decorationSlots.add(new DecorationSlot(slotPosition, category, pad.ownerId(), exclusionMaskRoot,
                                slotRoot));
                        // The budget is checked after each add, so at most 131,072 slots are kept.
                        ExactTerracedFunctionalGeometryClosure.require(decorationSlots.size() <= 131072L,
                                "Decoration-slot budget exceeded");
                    }
                }
            }
            // Sorting gives a fixed output order whatever the iteration order of padsById.
            decorationSlots.sort(Comparator.naturalOrder());
        }
    }
}
