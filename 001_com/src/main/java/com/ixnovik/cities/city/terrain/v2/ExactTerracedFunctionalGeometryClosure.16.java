package com.ixnovik.cities.city.terrain.v2;
import com.ixnovik.cities.city.terrace.TerracedCityPolicy;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Builds the retaining-wall geometry for a terraced layout from its per-column target surfaces.
 */
public final class ExactTerracedFunctionalGeometryClosure {
    public record CellColumn(int x, int z) implements Comparable<CellColumn> {
        public CellColumn {
            // The casts to long keep Math.abs(Integer.MIN_VALUE) from staying negative, so every
            // int outside ±30,000,000 is rejected.
            require(Math.abs((long) x) <= 30_000_000L && Math.abs((long) z) <= 30_000_000L,
                    "Functional column lies outside world bounds");
        }

        @Override
        public int compareTo(final CellColumn column) {
            // Orders by x, then by z, so TreeMap and TreeSet iteration over columns is
            // deterministic.
            final int value = Integer.compare(x, column.x);
            return value == 0 ? Integer.compare(z, column.z) : value;
        }
    }

    private record FinitePadColumnKey(String padId, CellColumn column)
            implements Comparable<FinitePadColumnKey> {
        private FinitePadColumnKey {
            padId = requireId(padId, "finite-pad subbase");
            Objects.requireNonNull(column, "finite-pad subbase column");
        }

        @Override
        public int compareTo(final FinitePadColumnKey key) {
            // Orders by pad id first, so all columns of one pad sort together.
            final int value = padId.compareTo(Objects.requireNonNull(key, "finite-pad key").padId());
            return value == 0 ? column.compareTo(key.column()) : value;
        }
    }

    private record TargetColumn(String padId, String ownerId, int surfaceY, ExactTerracePadResolver.ResolvedPad pad) {}

    private record EdgeKey(CellColumn first, CellColumn second) {
        /**
         * Puts the smaller column first, so A→B and B→A produce the same key and a shared boundary
         * is handled once.
         */
        private static EdgeKey of(final CellColumn left, final CellColumn right) {
            return left.compareTo(right) <= 0 ? new EdgeKey(left, right) : new EdgeKey(right, left);
        }
    }

    /**
     * Collects state in two phases: target columns first, then retaining-wall plans, each run
     * once.
     */
    private static final class GeometryBuilder {
        private final BoundEvidence bound;
        private final NavigableMap<CellColumn, TargetColumn> targetColumns = new TreeMap<>();
        private final List<RetainingWallGeometry> preparedRetainingWallGeometries = new ArrayList<>();
        private final Map<String, Set<String>> preparedRetainingEdgePadIds = new TreeMap<>();
        private final NavigableMap<CellPosition, FinitePadColumnBinding> waterRoofWallBases = new TreeMap<>();
        private final NavigableMap<String, List<CellPosition>> naturalCutWallBases = new TreeMap<>();
        private final Set<CellPosition> preparedRetainingReadOnlyBases = new TreeSet<>();
        private final Set<CellPosition> preparedRetainingWriteCells = new HashSet<>();
        private final NavigableMap<CellPosition, TreeSet<String>> retainingReplacementPadIds =
                new TreeMap<>();
        private boolean targetColumnsPrepared;
        private boolean retainingWallPlansPrepared;

        private void prepareRetainingWallPlans() {
            // An exception before the final flag leaves the flag false but the collections may be
            // partly filled, so this check can reject a second attempt.
            require(targetColumnsPrepared && !retainingWallPlansPrepared
                            && preparedRetainingWallGeometries.isEmpty()
                            && retainingReplacementPadIds.isEmpty(),
                    "Retaining-wall plans may be prepared exactly once after S5 target columns");
            final TerracedCityPolicy.TerrainLimits limits = bound.terrainLimits();
            final Set<EdgeKey> edges = new HashSet<>();
            // The four edge-sharing neighbours. Diagonals never produce a wall.
            final int[][] orthogonal = {{-1, 0}, {0, -1}, {0, 1}, {1, 0}};
            for (final Map.Entry<CellColumn, TargetColumn> central : targetColumns.entrySet()) {
                final CellColumn cell = central.getKey();
                final TargetColumn source = central.getValue();
                for (final int[] delta : orthogonal) {
                    final CellColumn neighbor = new CellColumn(Math.addExact(cell.x(), delta[0]),
                            Math.addExact(cell.z(), delta[1]));
                    final TargetColumn target = targetColumns.get(neighbor);
                    // Columns of the same pad never get a wall between them.
                    if (target != null && target.padId().equals(source.padId())) {
                        continue;
                    }
                    final EdgeKey edge = EdgeKey.of(cell, neighbor);
                    // Both sides of a boundary visit it. The canonical key lets only the first
                    // visit continue.
                    if (!edges.add(edge)) {
                        continue;
                    }
                    final int sourceY = source.surfaceY();
                    // A neighbour outside the target columns is compared against natural ground
                    // instead of a pad surface.
                    final int neighborY = target == null ? naturalGround(neighbor.x(), neighbor.z(),
                            new CellPosition(cell.x(), sourceY, cell.z()), source.padId())
                            : target.surfaceY();
                    // subtractExact and addExact throw on overflow instead of wrapping into a
                    // small, wrong rise.
                    final int rise = Math.abs(Math.subtractExact(sourceY, neighborY));
                    // A one-block step needs no wall. For example, surfaces at 64 and 66 give a
                    // rise of 2 and get a wall.
                    if (rise <= 1) {
                        continue;
                    }
                    final List<String> owners = new ArrayList<>(2);
                    owners.add(source.ownerId());
                    if (target != null) {
                        owners.add(target.ownerId());
                    }
                    final List<String> ownerIds = canonicalStrings(owners, "retaining edge owner", false);
                    final Set<String> retainingPadIds = new TreeSet<>();
                    retainingPadIds.add(source.padId());
                    if (target != null) {
                        retainingPadIds.add(target.padId());
                    }
                    // Exposed means the neighbour is natural ground. Lower means a natural cut;
                    // higher means a fill.
                    final boolean sourceLowerExposed = target == null && sourceY < neighborY;
                    final boolean sourceHigherExposed = target == null && sourceY > neighborY;
                    final CellColumn wallColumn;
                    final int horizontalX;
                    final int horizontalZ;
                    // The horizontal direction always points from the lower column toward the
                    // higher one. For a natural cut the wall sits in the higher natural column;
                    // otherwise it sits in the lower column.
                    if (sourceY < neighborY) {
                        wallColumn = sourceLowerExposed ? neighbor : cell;
                        horizontalX = delta[0];
                        horizontalZ = delta[1];
                    } else {
                        wallColumn = neighbor;
                        horizontalX = Math.negateExact(delta[0]);
                        horizontalZ = Math.negateExact(delta[1]);
                    }
                    final int bottomY = Math.min(sourceY, neighborY);
                    // Built from the canonical edge, so the id is the same whichever side found
                    // the edge.
                    final String edgeId = "b7_cities:retaining/" + coordinateToken(edge.first().x()) + "_"
                            + coordinateToken(edge.first().z()) + "/" + coordinateToken(edge.second().x())
                            + "_" + coordinateToken(edge.second().z());
                    String upperAccessDiagnostic = "";
                    boolean upperAccessExpress = false;
                    if (sourceLowerExposed || sourceHigherExposed) {
                        // One-element holder the seam call can overwrite. If the seam fails, its
                        // value becomes the diagnostic passed to the wall selection.
                        final String[] reason = new String[]{"UNPROVEN"};
                        upperAccessExpress = prepareRetainingAccessSeam(edgeId, source, cell, neighbor,
                                neighborY, reason);
                        if (upperAccessExpress) {
                            // A proven access seam replaces the wall. The edge then gets no wall,
                            // no pad binding and no recorded cells.
                            continue;
                        }
                        upperAccessDiagnostic = reason[0];
                    }
                    final FinitePadColumnBinding exposedSupportedBinding =
                            bound.finitePadSubbasesByColumn().get(
                                    new FinitePadColumnKey(source.padId(), cell));
                    final RetainingWallGeometry candidate;
                    if (sourceLowerExposed) {
                        final List<String> rejectionReasons = new ArrayList<>(3);
                        final String priorDiagnostic = upperAccessDiagnostic;
                        candidate = selectNaturalCutWallForm(edgeId, ownerIds, cell, horizontalX, horizontalZ,
                                bottomY, rise, limits, this::crossesAccessOpening,
                                accepted -> {
                                    // Guard cells are checked before bases, and nothing is
                                    // recorded unless both succeed. A rejected form therefore
                                    // leaves no entries, and its reasons go to rejectionReasons.
                                    final List<CellPosition> guardCells = prepareRetainingGuardEmptyCells(
                                            accepted, rejectionReasons::add);
                                    if (guardCells == null) {
                                        return false;
                                    }
                                    final List<CellPosition> bases = prepareNaturalCutWallBases(
                                            accepted, source.padId(), cell, rejectionReasons::add);
                                    if (bases == null) {
                                        return false;
                                    }
                                    naturalCutWallBases.put(edgeId, bases);
                                    rememberRetainingGuardEmptyCells(accepted, guardCells);
                                    return true;
                                }, ignored -> countCorridorEdgeQuery(),
                                rejectionReasons, () -> retainingWallAccessDiagnostic(
                                        source, cell, neighbor, neighborY, priorDiagnostic));
                    } else if (sourceHigherExposed) {
                        final List<String> rejectionReasons = new ArrayList<>(2);
                        final String priorDiagnostic = upperAccessDiagnostic;
                        candidate = selectRetainingWallForm(false, edgeId, ownerIds, wallColumn,
                                horizontalX, horizontalZ, bottomY, rise, limits,
                                this::crossesAccessOpening, accepted -> {
                                    final List<CellPosition> guardCells =
                                            prepareRetainingGuardEmptyCells(
                                                    accepted, rejectionReasons::add);
                                    if (guardCells == null) {
                                        return false;
                                    }
                                    final List<CellPosition> wallBases =
                                            prepareFillWallForm(accepted, retainingPadIds,
                                                    wallColumn, bottomY, exposedSupportedBinding,
                                                    rejectionReasons::add);
                                    if (wallBases == null) {
                                        return false;
                                    }
                                    // A fill form may need no separate bases. An empty list is not
                                    // recorded, which keeps the read-only base loop below empty
                                    // for this edge.
                                    if (!wallBases.isEmpty()) {
                                        naturalCutWallBases.put(edgeId, wallBases);
                                    }
                                    rememberRetainingGuardEmptyCells(accepted, guardCells);
                                    return true;
                                }, ignored -> countCorridorEdgeQuery(),
                                rejectionReasons, () -> retainingWallAccessDiagnostic(
                                        source, cell, neighbor, neighborY, priorDiagnostic));
                    } else {
                        // Between two pads there is no fallback form. Any rejection throws through
                        // the message callback.
                        candidate = retainingWallForm(edgeId, ownerIds, wallColumn, horizontalX,
                                horizontalZ, bottomY, rise, limits.preferredWallHeight(), limits,
                                this::crossesAccessOpening, ignored -> countCorridorEdgeQuery(),
                                message -> {
                                    throw new IllegalArgumentException(message);
                                });
                        final List<String> rejectionReasons = new ArrayList<>(1);
                        final List<CellPosition> guardCells =
                                prepareRetainingGuardEmptyCells(candidate, rejectionReasons::add);
                        require(guardCells != null, "Retaining material clearance is unavailable; edge="
                                + edgeId + "; reasons=" + rejectionReasons);
                        rememberRetainingGuardEmptyCells(candidate, guardCells);
                        for (final List<CellPosition> group :
                                List.of(candidate.wallCells(), candidate.transitionCells(), candidate.guardCells())) {
                            for (final CellPosition materialCell : group) {
                                // Every material cell of a pad-to-pad wall must be known and dry
                                // before the plan is accepted.
                                requireDryKnown(materialCell, true);
                            }
                        }
                    }
                    final RetainingWallGeometry preparedGeometry = candidate;
                    final CellPosition createdWaterBase = new CellPosition(wallColumn.x(),
                            Math.addExact(bottomY, 1), wallColumn.z());
                    // This applies only to a higher pad over natural ground whose subbase is a
                    // water roof, and only if the wall includes the cell one above its bottom.
                    if (target == null && sourceY > neighborY && exposedSupportedBinding != null
                            && exposedSupportedBinding.component().waterRoof()
                            && preparedGeometry.wallCells().contains(createdWaterBase)) {
                        final var below = bound.snapshotReceipt().exactPatch().query(
                                createdWaterBase.x(), createdWaterBase.y() - 1, createdWaterBase.z());
                        // The base is recorded only when the cell under it is covered, known and
                        // holds WATER.
                        if (below.withinCoverage() && below.isKnown()
                                && below.facts().fluidKind().orElseThrow()
                                == ExactTerrainPatch.FluidKind.WATER) {
                            final FinitePadColumnBinding previous = waterRoofWallBases.putIfAbsent(
                                    createdWaterBase, exposedSupportedBinding);
                            // Two edges may share a base only if they bind the same pad.
                            require(previous == null || previous.plan().padId()
                                            .equals(exposedSupportedBinding.plan().padId()),
                                    "WATER roof edge base has conflicting building owners");
                            require(waterRoofWallBases.size() <= 4_000_000,
                                    "WATER roof edge-base index exceeds its hard bound");
                        }
                    }
                    countCorridorEdgeQuery();
                    // Each edge id may bind its pads once. The edges set already deduplicates, so
                    // a repeat here means two edges produced the same id.
                    require(preparedRetainingEdgePadIds.put(preparedGeometry.edgeId(),
                                    Set.copyOf(retainingPadIds)) == null,
                            "Prepared retaining edge repeats its actual S5 pad binding");
                    require(preparedRetainingEdgePadIds.size() <= 131_072,
                            "Prepared retaining edge-pad bindings exceed their hard bound");
                    preparedRetainingWallGeometries.add(preparedGeometry);
                    // Only edges that recorded bases above contribute. Pad-to-pad edges fall
                    // through with an empty list.
                    for (final CellPosition base : naturalCutWallBases.getOrDefault(
                            preparedGeometry.edgeId(), List.of())) {
                        countCorridorEdgeQuery();
                        preparedRetainingReadOnlyBases.add(base);
                        require(preparedRetainingReadOnlyBases.size() <= 4_000_000,
                                "Prepared retaining read-only base index exceeds its hard bound");
                    }
                    for (final List<CellPosition> materialGroup : List.of(preparedGeometry.wallCells(),
                            preparedGeometry.transitionCells(), preparedGeometry.guardCells())) {
                        for (final CellPosition materialCell : materialGroup) {
                            countCorridorEdgeQuery();
                            preparedRetainingWriteCells.add(materialCell);
                            require(preparedRetainingWriteCells.size() <= 4_000_000,
                                    "Prepared retaining construction exceeds its hard cell bound");
                        }
                    }
                    registerRetainingReplacements(preparedGeometry, retainingPadIds);
                    require(preparedRetainingWallGeometries.size() <= 131_072,
                            "Prepared retaining-wall edge budget exceeded");
                }
            }
            // The result is ordered by RetainingWallGeometry's natural order, independent of the
            // order in which edges were found.
            preparedRetainingWallGeometries.sort(Comparator.naturalOrder());
            retainingWallPlansPrepared = true;
        }
    }
}
