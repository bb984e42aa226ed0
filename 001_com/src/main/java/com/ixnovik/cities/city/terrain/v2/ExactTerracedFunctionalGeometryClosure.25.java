package com.ixnovik.cities.city.terrain.v2;
import com.ixnovik.cities.city.corridor.RoadCorridorPlanner;
import com.ixnovik.cities.city.terrace.TerraceCorridorNetwork;
import com.ixnovik.cities.city.terrain.NaturalTerrainProfile;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public final class ExactTerracedFunctionalGeometryClosure {
    public enum OpenGate {
        MATERIAL_PALETTE,
        MATERIAL_REGISTRY,
        DECORATION_SELECTION,
        EXACT_SIDEWALK_HANDOFF,
        EXACT_BUILDING_PAYLOAD_MASK,
        CORRIDOR_EDGE_GUARDS,
        FOREIGN_STRUCTURE_SHAPES,
        BRIDGE_EDGE_GUARDS,
        TRADER_INTERNAL_ACCESS,
        RUNTIME_PUBLICATION,
        MATERIALIZATION,
        WORLD_REOPEN
    }

    public enum CellDisposition {
        VERIFY,
        CLEAR,
        PLACE
    }

    public record CellColumn(int x, int z) implements Comparable<CellColumn> {
        public CellColumn {
            // The casts to long keep Math.abs from overflowing on Integer.MIN_VALUE. Both
            // coordinates must lie within ±30,000,000 inclusive, otherwise construction fails.
            require(Math.abs((long) x) <= 30_000_000L && Math.abs((long) z) <= 30_000_000L,
                    "Functional column lies outside world bounds");
        }

        @Override
        public int compareTo(CellColumn other) {
            // Columns order by x first and then by z, so (1, 5) sorts before (2, 0). Sorted sets
            // and maps of columns rely on this order being deterministic.
            int value = Integer.compare(x, other.x);
            return value == 0 ? Integer.compare(z, other.z) : value;
        }
    }

    private enum WorkKind {
        PAD,
        CORRIDOR,
        ACCESS,
        RETAINING_WALL,
        PUBLIC_SPACE
    }

    record CorridorEdgeCandidate(
            CorridorSurfaceProfile surface,
            CellPosition outsideBase
    ) {
    }

    private static final class GeometryBuilder {
        private final BoundEvidence bound;
        private final CellAccumulator cells;
        private final List<PadGeometry> padGeometries = new ArrayList<>();
        private final List<CorridorGeometry> corridorGeometries = new ArrayList<>();
        private PublicCityExitGeometry publicCityExitGeometry;
        private final List<JunctionGeometry> junctionGeometries = new ArrayList<>();
        private final List<ThroatGeometry> throatGeometries = new ArrayList<>();
        private final List<AccessGeometry> accessGeometries = new ArrayList<>();
        private final List<RetainingWallGeometry> wallGeometries = new ArrayList<>();
        private final List<PublicSpaceGeometry> publicSpaceGeometries = new ArrayList<>();
        private final List<ProtectedVolume> protectedVolumes = new ArrayList<>();
        // Natural cut retaining bases; the receipt requires each of them to stay a VERIFY cell.
        private final NavigableMap<String, List<CellPosition>> naturalCutWallBases =
                new TreeMap<>();
        private final Map<String, String> retainingAccessSeamRoots = new TreeMap<>();
        private final Set<CellPosition> bridgeCells = new HashSet<>();
        private final NavigableMap<CellPosition, CorridorSurfaceProfile> corridorSurfaceProfiles =
                new TreeMap<>();
        private final NavigableMap<String, TerraceCorridorNetwork.Node> corridorNodesById =
                new TreeMap<>();
        private final NavigableMap<String, TerraceCorridorNetwork.Link> corridorLinksById =
                new TreeMap<>();
        // Columns inspected by geometry queries; their count is reported in the work counters.
        private final Set<CellColumn> visitedColumns = new HashSet<>();
        private final Set<CellColumn> footprintWaterRoofHalo = new HashSet<>();
        private final List<DecorationSlot> decorationSlots = new ArrayList<>();
        private long padCellOperations;
        private long corridorCellOperations;
        private long accessCellOperations;
        private long accessSurfaceIndexVisits;
        private long wallCellOperations;
        private long publicCellOperations;
        private long corridorEdgeQueries;
        private boolean targetColumnsPrepared;

        private boolean exactSharedBridgeTerminalBoundary(
                CorridorEdgeCandidate candidate,
                RoadCorridorPlanner.BridgeEdgeColumn column,
                String terminalLinkId,
                String physicalLinkId,
                List<String> linkIds
        ) {
            // Only an abutment column whose owner list is exactly the single terminal link
            // qualifies. Any extra or different owner rejects it.
            if (!column.abutment() || !linkIds.equals(List.of(terminalLinkId))) {
                return false;
            }
            var physical = corridorLinksById.get(physicalLinkId);
            var terminal = corridorLinksById.get(terminalLinkId);
            // Java's && binds tighter than ||, so the two station tests form one disjunct: it
            // rejects a station that is neither the span's entry connection nor its exit
            // connection. The physical link must be a BRIDGE distinct from the terminal link. The
            // terminal link must be CONTOUR or SWITCHBACK and carry no BRIDGE or TUNNEL span. The
            // column's span, base and guard must all belong to the physical plan.
            if (physical == null
                    || terminal == null
                    || physical == terminal
                    || physical.plan().variant() != RoadCorridorPlanner.Variant.BRIDGE
                    || (terminal.plan().variant() != RoadCorridorPlanner.Variant.CONTOUR
                    && terminal.plan().variant() != RoadCorridorPlanner.Variant.SWITCHBACK)
                    || terminal.plan().spans().stream().anyMatch(span ->
                    span.segment() == RoadCorridorPlanner.Segment.BRIDGE
                            || span.segment() == RoadCorridorPlanner.Segment.TUNNEL)
                    || column.station() != column.span().entryConnection()
                    && column.station() != column.span().exitConnection()
                    || !physical.plan().spans().contains(column.span())
                    || !physical.plan().interventions().contains(column.base())
                    || !physical.plan().interventions().contains(column.guard())) {
                return false;
            }
            // This is the bridge deck centerline point at the abutment station. The shared node
            // and one end of the terminal centerline must both equal it.
            var exactDeck = physical.plan().centerline().get(column.station());
            // The candidate surface must coincide with a terminal surface at the same x, z and
            // body y on a SURFACE or OPEN_CUT segment. A surface at another height does not match.
            if (!terminal.plan().surfaces().stream().anyMatch(surface ->
                    surface.x() == candidate.surface().position().x()
                            && surface.z() == candidate.surface().position().z()
                            && surface.bodyY() == candidate.surface().position().y()
                            && (surface.segment() == RoadCorridorPlanner.Segment.SURFACE
                            || surface.segment() == RoadCorridorPlanner.Segment.OPEN_CUT))) {
                return false;
            }
            // Accept only a node shared by both links that sits at the bridge station and ends the
            // terminal link.
            for (var connectionId : List.of(physical.from(), physical.to())) {
                // Nodes that do not also end the terminal link are skipped. Sharing only one
                // endpoint with the bridge link is enough to continue.
                if (!connectionId.equals(terminal.from()) && !connectionId.equals(terminal.to())) {
                    continue;
                }
                var connection = corridorNodesById.get(connectionId);
                if (connection != null
                        && connection.position().equals(exactDeck)
                        && (terminal.plan().centerline().getFirst().equals(exactDeck)
                        || terminal.plan().centerline().getLast().equals(exactDeck))) {
                    return true;
                }
            }
            return false;
        }

        private void requireNaturalRetainingOriginal(
                ExactTerracedLocalRoadNetworkSolver.SidewalkCell cell,
                ExactTerrainPatch.Substrate substrate
        ) {
            // Two budget units are charged, one for the dry check and one for the exact patch
            // query.
            countCorridorEdgeQuery();
            requireDryKnown(new CellPosition(cell.x(), cell.y(), cell.z()), false);
            countCorridorEdgeQuery();
            ExactTerrainPatch.QueryResult query = bound.snapshotReceipt().exactPatch().query(
                    cell.x(),
                    cell.y(),
                    cell.z()
            );
            // If the fluid kind is absent, orElseThrow fails with its own exception before this
            // message is used.
            require(
                    query.withinCoverage()
                            && query.isKnown()
                            && query.facts().substrate() == substrate
                            && query.facts().fluidKind().orElseThrow()
                            == ExactTerrainPatch.FluidKind.NONE,
                    "Natural retaining span lost its exact S4 substrate or dry-fluid evidence"
            );
        }

        private void requireNaturalRetainingUnderlay(
                ExactTerracedLocalRoadNetworkSolver.FiniteRetainingNaturalSpan span
        ) {
            // A span with no retained fluid must sit on dry AIR. Any other fluid kind must be
            // WATER.
            if (span.retainedFluidKind() == ExactTerrainPatch.FluidKind.NONE) {
                requireNaturalRetainingOriginal(
                        span.retainedUnderlay(),
                        ExactTerrainPatch.Substrate.AIR
                );
                return;
            }
            require(
                    span.retainedFluidKind() == ExactTerrainPatch.FluidKind.WATER,
                    "Natural retaining span has no typed AIR/WATER underlay"
            );
            var underlay = span.retainedUnderlay();
            var position = new CellPosition(underlay.x(), underlay.y(), underlay.z());
            countCorridorEdgeQuery();
            var naturalColumn = naturalColumn(underlay.x(), underlay.z());
            // The WATER underlay must be readable, lie outside a protected column, and still read
            // as FLUID in the snapshot before its S4 facts are checked.
            require(
                    bound.snapshot().mayReadCell(underlay.x(), underlay.y(), underlay.z())
                            && !naturalColumn.protectedCell()
                            && bound.snapshot().cell(underlay.x(), underlay.y(), underlay.z())
                            == RoadCorridorPlanner.Cell.FLUID,
                    "Natural retaining span lost its readable retained WATER"
            );
            countCorridorEdgeQuery();
            var facts = requireExactKnownCell(
                    position,
                    "Natural retaining WATER lacks exact S4 evidence"
            );
            // Exact WATER evidence is typed as an UNSUITABLE substrate carrying WATER fluid.
            require(
                    facts.substrate() == ExactTerrainPatch.Substrate.UNSUITABLE
                            && facts.fluidKind().orElseThrow() == ExactTerrainPatch.FluidKind.WATER,
                    "Natural retaining span lost its exact S4 WATER underlay"
            );
            visitedColumns.add(new CellColumn(underlay.x(), underlay.z()));
        }

        private void derivePublicCityExit() {
            // A second call fails instead of overwriting the earlier geometry.
            require(
                    publicCityExitGeometry == null,
                    "Public city-exit geometry may be derived exactly once"
            );
            var intent = bound.publicCityExitIntent();
            var node = bound.publicCityExitNode();
            var link = bound.publicCityExitLink();
            var closure = bound.publicCityExitRetainingClosure();
            var cityMaskInputs = profilesInside(
                    corridorSurfaceProfiles.values(),
                    intent.lastCityMaskPlaneBounds()
            );
            var finalInputs = profilesInside(
                    corridorSurfaceProfiles.values(),
                    node.ownershipCandidateBounds()
            );
            // Every surface in the last city-mask plane and in the node's ownership bounds must be
            // a PLACE cell owned by the exit link. A surface present in both sets is checked and
            // charged twice.
            for (var input : cityMaskInputs) {
                countCorridorEdgeQuery();
                requirePublicCityExitSurfaceOwner(input, link.id());
            }
            for (var input : finalInputs) {
                countCorridorEdgeQuery();
                requirePublicCityExitSurfaceOwner(input, link.id());
            }

            // Tree sets keep the envelope lists in CellPosition order, so the stored geometry does
            // not depend on insertion order.
            var underlays = new TreeSet<CellPosition>();
            var headroom = new TreeSet<CellPosition>();
            var envelope = new TreeSet<CellPosition>();
            for (var surface : finalInputs) {
                var position = surface.position();
                // Only repeated surface positions are rejected here. Foundation and clearance
                // cells may coincide with cells already in the envelope.
                require(
                        envelope.add(position),
                        "Public city-exit transition repeats a surface cell"
                );
                // Foundation cells lie strictly below the surface. A surface at y = 64 with depth
                // 3 adds y = 63, 62 and 61.
                for (var depth = 1; depth <= node.foundationDepthBlocks(); depth++) {
                    countCorridorEdgeQuery();
                    // subtractExact and addExact throw on int overflow instead of wrapping to the
                    // other end of the range.
                    var underlay = new CellPosition(
                            position.x(),
                            Math.subtractExact(position.y(), depth),
                            position.z()
                    );
                    require(
                            underlays.add(underlay),
                            "Public city-exit foundation envelope repeats a cell"
                    );
                    envelope.add(underlay);
                }
                // Clearance cells lie strictly above the surface. A surface at y = 64 with
                // clearance 4 adds y = 65 through 68.
                for (var clearance = 1; clearance <= node.clearanceBlocks(); clearance++) {
                    countCorridorEdgeQuery();
                    var space = new CellPosition(
                            position.x(),
                            Math.addExact(position.y(), clearance),
                            position.z()
                    );
                    require(
                            headroom.add(space),
                            "Public city-exit clearance envelope repeats a cell"
                    );
                    envelope.add(space);
                }
            }

            // Add this link's own cells that lie in the exit's longitudinal ownership projection.
            for (var cell : cells.finishInsideHorizontal(node.constructionCandidateBounds())) {
                countCorridorEdgeQuery();
                var position = cell.position();
                if (!cell.ownerIds().contains(link.id())
                        || !insideLongitudinalProjection(
                        node.ownershipCandidateBounds(),
                        node.outwardDirection(),
                        position.x(),
                        position.z()
                )) {
                    continue;
                }
                envelope.add(position);
            }

            for (var position : envelope) {
                countCorridorEdgeQuery();
                var column = new ExactTerrainPatch.ColumnPosition(position.x(), position.z());
                // Every envelope cell must lie in an authorized WRITE_CANDIDATE column, be
                // writable in the snapshot, and sit outside the first external takeover plane.
                require(
                        bound.authorizedColumns().contains(column)
                                && bound.intent().columnDispositions().get(column)
                                == ExactNaturalTerrainProfileDerivation.ColumnDisposition
                                .WRITE_CANDIDATE
                                && bound.snapshot().mayWriteCell(position.x(), position.y(), position.z())
                                && !containsHorizontal(
                                node.firstExternalTakeoverPlaneBounds(),
                                position.x(),
                                position.z()
                        ),
                        "Public city-exit ownership escapes exact Cities write authority"
                );
            }
            // Takeover boundary columns stay read-only and unwritten; only read coverage is required
            // across their foundation-to-clearance span.
            for (var cell : closure.externalTakeoverBoundaryCells()) {
                var column = new ExactTerrainPatch.ColumnPosition(cell.x(), cell.z());
                // A boundary column must be READ_ONLY, unauthorized, and free of any accumulated
                // functional cell.
                require(
                        bound.intent().columnDispositions().get(column)
                                == ExactNaturalTerrainProfileDerivation.ColumnDisposition.READ_ONLY
                                && !bound.authorizedColumns().contains(column)
                                && !cells.containsColumn(cell.x(), cell.z()),
                        "Public city-exit takeover plane acquired an S8 functional write"
                );
                // The range is inclusive at both ends. A cell at y = 70 with foundation 2 and
                // clearance 3 checks y = 68 through 73, six reads.
                for (
                        var y = Math.subtractExact(cell.y(), node.foundationDepthBlocks());
                        y <= Math.addExact(cell.y(), node.clearanceBlocks());
                        y++
                ) {
                    countCorridorEdgeQuery();
                    require(
                            bound.snapshot().mayReadCell(cell.x(), y, cell.z()),
                            "Public city-exit takeover interface escapes exact read coverage"
                    );
                }
            }

            // Root hashes are sorted so the recorded contributor list is deterministic. At least
            // one corridor built from the exit link must exist.
            var contributingCorridors = corridorGeometries.stream()
                    .filter(value -> value.sourceLinkIds().contains(link.id()))
                    .map(CorridorGeometry::rootSha256)
                    .sorted()
                    .toList();
            require(
                    !contributingCorridors.isEmpty(),
                    "Public city-exit has no contributing S8 corridor geometry"
            );
            publicCityExitGeometry = new PublicCityExitGeometry(
                    node.id(),
                    node.cityId(),
                    intent.rootSha256(),
                    node.rootSha256(),
                    link.id(),
                    link.rootSha256(),
                    closure.rootSha256(),
                    node.outwardDirection(),
                    node.leftFootpathWidthBlocks(),
                    node.vehicleWidthBlocks(),
                    node.rightFootpathWidthBlocks(),
                    node.transitionBlocks(),
                    node.clearanceBlocks(),
                    node.foundationDepthBlocks(),
                    node.bridgeDeckThicknessBlocks(),
                    node.travelBounds(),
                    node.constructionCandidateBounds(),
                    intent.lastCityMaskPlaneBounds(),
                    intent.firstCitiesWorkPlaneBounds(),
                    node.ownershipCandidateBounds(),
                    node.lastCitiesOwnedCandidatePlaneBounds(),
                    node.firstExternalTakeoverPlaneBounds(),
                    intent.leftRetainingSupportCandidateBounds(),
                    intent.rightRetainingSupportCandidateBounds(),
                    node.leftFootpathBounds(),
                    node.vehicleBounds(),
                    node.rightFootpathBounds(),
                    cityMaskInputs,
                    finalInputs,
                    closure.externalTakeoverBoundaryCells(),
                    new ArrayList<>(underlays),
                    new ArrayList<>(headroom),
                    new ArrayList<>(envelope),
                    contributingCorridors
            );
        }

        private void requirePublicCityExitSurfaceOwner(
                CorridorSurfaceProfile input,
                String linkId
        ) {
            var surface = cells.preview(input.position());
            // The cell must be a PLACE owned by the link and carry at least one surface role. Any
            // other roles on the same cell do not disqualify it.
            require(
                    surface != null
                            && surface.disposition() == CellDisposition.PLACE
                            && surface.ownerIds().contains(linkId)
                            && surface.roles().stream().anyMatch(role -> switch (role) {
                        case ROAD_SURFACE, SIDEWALK_SURFACE, TUNNEL_ROAD_SURFACE, BRIDGE_DECK -> true;
                        default -> false;
                    }),
                    "Public city-exit surface lacks its exact S6/S8 ownership"
            );
        }

        private void countCorridorEdgeQuery() {
            // The pre-increment counts the query before the check. Reaching the maximum is
            // allowed, and the call that would exceed it fails.
            require(
                    ++corridorEdgeQueries <= WorkCounters.maximumCorridorEdgeQueries(),
                    "Corridor-edge query budget exceeded"
            );
        }

        private void countRetainingSeamWork(long queries) {
            require(queries >= 0, "Retaining access work count is negative");
            // addExact throws on long overflow rather than wrapping to a small value that would
            // pass the budget check.
            corridorEdgeQueries = Math.addExact(corridorEdgeQueries, queries);
            require(
                    corridorEdgeQueries <= WorkCounters.maximumCorridorEdgeQueries(),
                    "Corridor-edge query budget exceeded"
            );
        }

        private Receipt receipt() {
            // These verifications run before finish() and the base check below, so every later
            // rule sees their results.
            verifyMaterialGuardClearance();
            verifyRetainingAccessSeams();
            verifyRetainingPadFillBodies();
            verifySharedRetainingGuards();
            // Every natural cut retaining base must still be a VERIFY cell after all final writes.
            for (var candidate : naturalCutWallBases.values()) {
                for (var base : candidate) {
                    countCorridorEdgeQuery();
                    var written = cells.preview(base);
                    require(
                            written != null && written.disposition() == CellDisposition.VERIFY,
                            "Final functional writes replace a natural cut retaining base; position=" + base
                    );
                }
            }
            // The accumulator must hold at least one cell, and the public city exit must already
            // be derived. Otherwise no receipt is built.
            var finished = cells.finish();
            require(!finished.isEmpty(), "S8A produced no functional cells");
            require(
                    publicCityExitGeometry != null,
                    "S8 v58 public city-exit geometry was not derived"
            );
            var root = ExactTerracedFunctionalGeometryClosure.aggregateGeometryRoot(
                    bound,
                    padGeometries,
                    corridorGeometries,
                    publicCityExitGeometry,
                    junctionGeometries,
                    throatGeometries,
                    accessGeometries,
                    wallGeometries,
                    publicSpaceGeometries,
                    protectedVolumes,
                    finished,
                    decorationSlots
            );
            var slices = ExactTerracedFunctionalGeometryClosure.chunkSlices(root, finished, decorationSlots);
            // Protected cell counts are summed with overflow checking.
            long protectedCells = 0L;
            for (var volume : protectedVolumes) {
                protectedCells = Math.addExact(protectedCells, volume.cellCount());
            }
            var report = new WorkCounters(
                    bound.authorizedColumns().size(),
                    visitedColumns.size(),
                    cells.beforeCount(),
                    finished.size(),
                    padCellOperations,
                    corridorCellOperations,
                    accessCellOperations,
                    accessSurfaceIndexVisits,
                    wallCellOperations,
                    publicCellOperations,
                    protectedCells,
                    decorationSlots.size(),
                    slices.size(),
                    corridorEdgeQueries
            );
            // These gates are always reported open. EXACT_SIDEWALK_HANDOFF and
            // CORRIDOR_EDGE_GUARDS are never added here.
            var gates = EnumSet.of(
                    OpenGate.MATERIAL_PALETTE,
                    OpenGate.MATERIAL_REGISTRY,
                    OpenGate.DECORATION_SELECTION,
                    OpenGate.EXACT_BUILDING_PAYLOAD_MASK,
                    OpenGate.FOREIGN_STRUCTURE_SHAPES,
                    OpenGate.RUNTIME_PUBLICATION,
                    OpenGate.MATERIALIZATION,
                    OpenGate.WORLD_REOPEN
            );
            // Bridge edge guards open only when at least one bridge cell was recorded.
            if (!bridgeCells.isEmpty()) {
                gates.add(OpenGate.BRIDGE_EDGE_GUARDS);
            }
            // Trader internal access opens only when some resolved building pad is a primary
            // trader.
            if (bound.padsById().values().stream().anyMatch(
                    value -> value instanceof ExactTerracePadResolver.ResolvedBuildingPad building
                            && building.primaryTrader()
            )) {
                gates.add(OpenGate.TRADER_INTERNAL_ACCESS);
            }
            return new Receipt(
                    bound,
                    padGeometries,
                    corridorGeometries,
                    publicCityExitGeometry,
                    junctionGeometries,
                    throatGeometries,
                    accessGeometries,
                    wallGeometries,
                    publicSpaceGeometries,
                    protectedVolumes,
                    finished,
                    decorationSlots,
                    slices,
                    report,
                    gates,
                    retainingAccessSeamRoots
            );
        }

        private void add(
                CellPosition position,
                CellRole role,
                CellDisposition disposition,
                List<String> owners,
                List<String> roots,
                WorkKind work
        ) {
            // Every cell write goes through the accumulator, and the work kind picks which
            // operation counter to increment. Each call counts once, including calls for duplicate
            // positions.
            cells.add(position, role, disposition, owners, roots);
            switch (work) {
                case PAD -> padCellOperations++;
                case CORRIDOR -> corridorCellOperations++;
                case ACCESS -> accessCellOperations++;
                case RETAINING_WALL -> wallCellOperations++;
                case PUBLIC_SPACE -> publicCellOperations++;
            }
        }

        private NaturalTerrainProfile.Column naturalColumn(int x, int z) {
            var column = bound.snapshot().naturalTerrain().columns().get(
                    new NaturalTerrainProfile.Cell(x, z)
            );
            // A missing profile column and an unreadable column both fail the same check, so
            // callers never receive null.
            require(
                    column != null && bound.snapshot().mayReadColumn(x, z),
                    "Geometry query escapes exact natural-terrain coverage"
            );
            return column;
        }

        private int naturalGround(int x, int z, CellPosition original, String boundaryKind) {
            // This must not run before the S5 target index is prepared.
            require(
                    targetColumnsPrepared,
                    "Edge safety requires the prepared S5 target index"
            );
            var ground = measuredAccessEdgeGround(
                    bound.snapshotReceipt(),
                    x,
                    z,
                    original,
                    boundaryKind,
                    y -> footprintWaterRoofHalo.contains(new CellColumn(x, z))
                            || matchesPadSupportRoofWater(x, y, z, original, boundaryKind)
                            || matchesNaturalShoreStepWater(x, y, z, original, boundaryKind),
                    unused -> countCorridorEdgeQuery(),
                    IllegalArgumentException::new,
                    IllegalArgumentException::new
            );
            // A column is recorded as visited only after the ground measurement succeeds.
            visitedColumns.add(new CellColumn(x, z));
            return ground;
        }

        private boolean matchesPadSupportRoofWater(
                int x,
                int waterY,
                int z,
                CellPosition source,
                String boundaryKind
        ) {
            // The water cap is looked up by the source cell's column, not by the queried (x, z)
            // column.
            var cap = bound.surfaceWaterCapsByColumn().get(
                    new CellColumn(source.x(), source.z())
            );
            return samePadSupportRoofWater(
                    cap,
                    x,
                    waterY,
                    z,
                    source,
                    boundaryKind
            );
        }
    }
}
