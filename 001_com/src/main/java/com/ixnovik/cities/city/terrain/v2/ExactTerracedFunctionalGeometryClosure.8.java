package com.ixnovik.cities.city.terrain.v2;
import com.ixnovik.cities.city.terrace.TerraceCorridorNetwork;
import java.util.ArrayList;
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
    public enum CellDisposition {
        VERIFY,
        CLEAR,
        PLACE
    }

    public record CellColumn(int x, int z) implements Comparable<CellColumn> {
        public CellColumn {
            // Widening to long before Math.abs keeps Integer.MIN_VALUE from staying negative, so
            // every int is range-checked correctly against ±30,000,000 inclusive.
            require(Math.abs((long) x) <= 30000000L && Math.abs((long) z) <= 30000000L, "Functional column lies outside world bounds");
        }

        @Override
        public int compareTo(CellColumn other) {
            // Orders by x, then by z, so TreeMap and TreeSet keys iterate column-major: (0,5)
            // before (1,-3).
            int comparison = Integer.compare(x, other.x);
            return comparison == 0 ? Integer.compare(z, other.z) : comparison;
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
        private AccessSupportCell {
            Objects.requireNonNull(position, "access support position");
            Objects.requireNonNull(disposition, "access support disposition");
            // Supports only ever verify or place; a CLEAR disposition is rejected here rather than
            // downstream.
            require(disposition != CellDisposition.CLEAR, "Access support cannot be a clearance intent");
            finiteLayerEvidenceRootsSha256 = canonicalRoots(
                    finiteLayerEvidenceRootsSha256,
                    "finite access-layer evidence",
                    true
            );
            // Finite access-layer evidence roots may accompany only a PLACE support; a VERIFY
            // support must carry an empty list.
            require(
                    finiteLayerEvidenceRootsSha256.isEmpty() || disposition == CellDisposition.PLACE,
                    "Finite access-layer base is not a placed full block"
            );
        }
    }

    private record ConnectorEvidence(
            ExactAuthoredPublicAccessClosure.GeneratedConnector connector,
            String authoredRoot,
            ExactAuthoredPublicAccessClosure.EntranceAccess entranceAccess
    ) {
    }

    /**
     * Neighbour offsets are listed in the same (x, then z) order that CellColumn.compareTo uses.
     */
    private static final int[][] CARDINAL_DIRECTIONS = {
            {-1, 0},
            {0, -1},
            {0, 1},
            {1, 0},
    };

    private static final class GeometryBuilder {
        private final BoundEvidence bound;
        private final CellAccumulator cells;
        private final NavigableMap<CellPosition, NativePaddingClaim> nativePaddingClaims = new TreeMap<>();
        private final NavigableMap<ChunkKey, List<ProtectedVolume>> nativeBoxesByChunk = new TreeMap<>();
        private final NavigableMap<CellColumn, TargetColumn> targetColumns = new TreeMap<>();
        private final Map<String, Map<CellPosition, AccessSupportCell>> retainingAccessSupports = new TreeMap<>();
        private final Map<String, NavigableSet<CellPosition>> retainingAccessGuards = new TreeMap<>();
        private final Map<String, String> retainingAccessPlanRoots = new TreeMap<>();
        private final NavigableMap<CellPosition, TreeSet<String>> retainingAccessSurfaceSourceIds = new TreeMap<>();
        private final NavigableMap<CellPosition, TreeSet<String>> retainingAccessConstructionSourceIds = new TreeMap<>();
        private final Map<String, String> retainingAccessSeamRoots = new TreeMap<>();
        private final Map<String, String> retainingAccessSeamPads = new TreeMap<>();
        private final Map<String, String> retainingAccessSeamConnectors = new TreeMap<>();
        private final Map<String, List<CellPosition>> retainingAccessSeamBanks = new TreeMap<>();
        private final Map<String, List<CellPosition>> retainingAccessSeamGuards = new TreeMap<>();
        private final Map<String, List<CellPosition>> retainingAccessSeamShapeClearances = new TreeMap<>();
        private final Map<String, NavigableMap<CellPosition, CellDisposition>> retainingAccessSeamClaims =
                new TreeMap<>();
        private final Map<CellPosition, String> retainingAccessBankReservations = new TreeMap<>();
        private final Set<CellPosition> preparedRetainingWriteCells = new HashSet<>();
        private final NavigableSet<CellPosition> materialGuardEmptyCells = new TreeSet<>();
        private final Map<String, List<CellPosition>> preparedRetainingGuardEmptyCells = new TreeMap<>();
        private final NavigableMap<CellPosition, TreeSet<String>> retainingReplacementPadIds = new TreeMap<>();
        private final NavigableMap<String, List<CellPosition>> publicBaseCells = new TreeMap<>();
        private final NavigableMap<String, List<CellPosition>> publicClearanceCells = new TreeMap<>();
        private final NavigableMap<String, String> publicAccessIds = new TreeMap<>();
        private final NavigableMap<String, ConnectorEvidence> connectorsById = new TreeMap<>();
        private final Set<CellPosition> accessSurfaceMask = new HashSet<>();
        private final Set<CellColumn> accessSurfaceColumns = new HashSet<>();
        private final NavigableMap<CellPosition, TreeSet<String>> accessSurfacePadIds = new TreeMap<>();
        private final NavigableMap<CellPosition, TreeSet<String>> accessReplacementPadIds = new TreeMap<>();
        private final NavigableMap<AccessSupportKey, List<AccessSupportCell>> accessSupportPlans =
                new TreeMap<>();
        private final NavigableMap<CellPosition, TreeSet<String>> publicWalkSupportPadIds = new TreeMap<>();
        private final NavigableMap<CellPosition, TreeSet<String>> publicGuardConstructionPadIds = new TreeMap<>();
        private final NavigableMap<AccessSupportKey, TreeSet<String>> finiteAccessLandingRoots =
                new TreeMap<>();
        private final Set<CellPosition> preparedOrdinaryRoadSurfaceMask = new HashSet<>();
        private final NavigableMap<AccessSupportKey, TerraceCorridorNetwork.OwnedSurface>
                preparedFiniteRoadSurfaceHandoffs = new TreeMap<>();
        private final NavigableMap<String, List<CellPosition>> preparedAccessGuards = new TreeMap<>();
        private final Set<CellPosition> roadSurfaceMask = new HashSet<>();
        private final Set<CellPosition> sidewalkSurfaceMask = new HashSet<>();
        private final Set<CellPosition> bridgeCells = new HashSet<>();
        private final NavigableMap<CellPosition, CorridorSurfaceProfile> corridorSurfaceProfiles =
                new TreeMap<>();
        private final NavigableMap<CellPosition, String> corridorSurfaceOwners =
                new TreeMap<>();
        private final NavigableMap<CellPosition, List<String>> corridorSurfaceSources =
                new TreeMap<>();
        private final NavigableMap<String, TerraceCorridorNetwork.Node> corridorNodesById =
                new TreeMap<>();
        private final NavigableMap<String, TerraceCorridorNetwork.Link> corridorLinksById =
                new TreeMap<>();
        private final NavigableMap<String, String> corridorOwnersByRoot = new TreeMap<>();
        private final NavigableMap<CellColumn, BridgeGuardBinding> bridgeGuardBindings =
                new TreeMap<>();
        private final Set<CellColumn> visitedColumns = new HashSet<>();
        private final Set<CellColumn> footprintWaterRoofHalo = new HashSet<>();
        private final List<DecorationSlot> decorationSlots = new ArrayList<>();
        private long padCellOperations;
        private long corridorCellOperations;
        private long accessCellOperations;
        private long accessSurfaceIndexVisits;
        private long wallCellOperations;
        private long publicCellOperations;
        private long nativeIndexColumnOperations;
        private long nativeProtectedCellCount;
        private long corridorEdgeQueries;
        private boolean targetColumnsPrepared;
        private boolean retainingWallPlansPrepared;

        private GeometryBuilder(BoundEvidence evidence) {
            bound = Objects.requireNonNull(evidence, "bound S8A evidence");
            cells = new CellAccumulator(evidence, nativePaddingClaims, nativeBoxesByChunk);
            // Water-roof footprint columns plus their cardinal neighbours form the halo.
            for (FinitePadColumnBinding binding : evidence.finitePadSubbasesByColumn().values()) {
                // Only water-roof components add columns; other bindings leave the halo unchanged.
                if (!binding.component().waterRoof()) {
                    continue;
                }
                footprintWaterRoofHalo.add(binding.column());
                // Math.addExact rejects int overflow, and the CellColumn constructor rejects any
                // neighbour beyond ±30,000,000.
                for (int[] direction : CARDINAL_DIRECTIONS) {
                    footprintWaterRoofHalo.add(new CellColumn(
                            Math.addExact(binding.column().x(), direction[0]),
                            Math.addExact(binding.column().z(), direction[1])
                    ));
                }
                // Checked after each footprint column, so construction fails as soon as the halo
                // passes 4,000,000 columns, not after the whole scan.
                require(
                        footprintWaterRoofHalo.size() <= 4_000_000L,
                        "Footprint water-roof edge evidence exceeds the S8 bound"
                );
            }
        }

        private void prepareTargetColumns() {
            // Guards a single preparation; a second call fails even if the first left the index
            // empty.
            require(!targetColumnsPrepared && targetColumns.isEmpty(), "S5 target columns may be prepared exactly once");
            for (ExactTerracePadResolver.ResolvedPad pad : bound.padsById().values()) {
                // The stored TargetColumn.surfaceY receives this base level, one below the pad
                // surface: a pad at surfaceY 64 records 63. subtractExact throws at
                // Integer.MIN_VALUE.
                int baseY = Math.subtractExact(pad.surfaceY(), 1);
                // The bounds are inclusive and computed in long. Origin x 10 with width 4 spans x
                // 10 through 13; a width of 0 gives 9, and the loop adds no columns.
                long maximumX = Math.addExact(pad.origin().x(), pad.width() - 1L);
                long maximumZ = Math.addExact(pad.origin().z(), pad.depth() - 1L);
                // A long counter means the loop bound cannot wrap when maximumX sits at the top of
                // the int range.
                for (long x = pad.origin().x(); x <= maximumX; x += 1L) {
                    for (long z = pad.origin().z(); z <= maximumZ; z += 1L) {
                        CellColumn column = new CellColumn((int) x, (int) z);
                        // put returns the earlier entry, so any column already claimed fails here,
                        // whichever pad claimed it. Pads are visited in padsById order, so the
                        // first pad keeps the column and the error names no winner.
                        require(
                                targetColumns.put(
                                        column,
                                        new TargetColumn(pad.id(), pad.ownerId(), baseY, pad)
                                ) == null,
                                "Two S5 pads overlap the same exact footprint column"
                        );
                        // Checked after every insertion, so the 131,073rd distinct column fails
                        // immediately.
                        require(
                                targetColumns.size() <= 131_072,
                                "S5 target-column index exceeds its hard budget"
                        );
                    }
                }
            }
            // No pads, or only pads with zero width or depth, leave the index empty and fail here.
            require(!targetColumns.isEmpty(), "S5 target-column index is empty");
            // Set only after every pad has been indexed without error.
            targetColumnsPrepared = true;
        }
    }
}
