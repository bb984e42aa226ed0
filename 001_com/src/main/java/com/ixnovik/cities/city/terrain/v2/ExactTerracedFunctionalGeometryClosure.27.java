package com.ixnovik.cities.city.terrain.v2;

import com.ixnovik.cities.city.catalog.CityBuildingMetadataAdapter;
import com.ixnovik.cities.city.corridor.RoadCorridorPlanner;
import com.ixnovik.cities.city.engineering.LocalRoadEngineeringGeometry;
import com.ixnovik.cities.city.terrace.TerraceCorridorNetwork;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

public final class ExactTerracedFunctionalGeometryClosure {

    public enum CellDisposition { VERIFY, CLEAR, PLACE }

    public record CellColumn(int x, int z) implements Comparable<CellColumn> {
        public CellColumn {
            // The coordinates are widened to long before Math.abs, because
            // Math.abs(Integer.MIN_VALUE) stays negative as an int and would pass the bound. The
            // limit is 30,000,000 on x and z; y is not checked here.
            require(Math.abs((long) x) <= 30000000L
                            && Math.abs((long) z) <= 30000000L,
                    "Functional column lies outside world bounds");
        }

        @Override
        public int compareTo(CellColumn other) {
            // Columns order by x and then by z.
            int column = Integer.compare(x, other.x);
            return column == 0 ? Integer.compare(z, other.z) : column;
        }
    }

    private enum WorkKind { PAD, CORRIDOR, ACCESS, RETAINING_WALL, PUBLIC_SPACE }

    private record TargetColumn(String padId, String ownerId, int surfaceY,
                                ExactTerracePadResolver.ResolvedPad pad) {}

    /**
     * Ordered by pad, then surface, then preplaced count. Lookups of handoffs and neighbour plans
     * always use a count of 0.
     */
    private record AccessSupportKey(String padId, CellPosition surface,
                                    int alreadyPlacedSupportCells)
            implements Comparable<AccessSupportKey> {
        private AccessSupportKey {
            padId = requireId(padId, "access support pad");
            Objects.requireNonNull(surface, "access support surface");
            // The preplaced support count must lie between 0 and 12 inclusive.
            require(alreadyPlacedSupportCells >= 0
                            && alreadyPlacedSupportCells <= 12,
                    "Preplaced access-support count is outside hard bounds");
        }

        @Override
        public int compareTo(AccessSupportKey other) {
            int pad = padId.compareTo(other.padId);
            if (pad != 0) {
                return pad;
            }
            int cell = surface.compareTo(other.surface);
            return cell == 0
                    ? Integer.compare(
                    alreadyPlacedSupportCells, other.alreadyPlacedSupportCells)
                    : cell;
        }
    }

    private record AccessSupportCell(
            CellPosition position,
            CellDisposition disposition,
            List<String> finiteLayerEvidenceRootsSha256
    ) {
        private AccessSupportCell {
            Objects.requireNonNull(position, "access support position");
            Objects.requireNonNull(disposition, "access support disposition");
            // A support cell is either verified or placed; clearance is never a support intent.
            require(disposition != CellDisposition.CLEAR,
                    "Access support cannot be a clearance intent");
            finiteLayerEvidenceRootsSha256 = canonicalRoots(
                    finiteLayerEvidenceRootsSha256, "finite access-layer evidence", true);
            // Finite-layer evidence may only sit on a placed cell. A VERIFY cell must carry an
            // empty root list.
            require(finiteLayerEvidenceRootsSha256.isEmpty()
                            || disposition == CellDisposition.PLACE,
                    "Finite access-layer base is not a placed full block");
        }
    }

    private static final class AccessSupportBearingFailure
            extends IllegalArgumentException {
        private AccessSupportBearingFailure(String message, Throwable cause) {
            super(message, cause);
        }
    }

    private record ConnectorEvidence(ExactAuthoredPublicAccessClosure.GeneratedConnector
                                             connector, String authoredRoot,
                                     ExactAuthoredPublicAccessClosure.EntranceAccess
                                             entranceAccess) {
    }

    /**
     * The TreeMaps keep iteration order deterministic. The two masks are only queried for
     * membership here.
     */
    private static final class GeometryBuilder {
        private final BoundEvidence bound;
        private final CellAccumulator cells;
        private final NavigableMap<CellColumn, TargetColumn> targetColumns =
                new TreeMap<>();
        private final NavigableMap<CellPosition, TreeSet<String>>
                accessSurfacePadIds = new TreeMap<>();
        private final NavigableMap<AccessSupportKey, List<AccessSupportCell>>
                accessSupportPlans = new TreeMap<>();
        private final NavigableMap<AccessSupportKey, TreeSet<String>>
                finiteAccessLandingRoots = new TreeMap<>();
        private final NavigableMap<AccessSupportKey,
                TerraceCorridorNetwork.OwnedSurface>
                preparedFiniteRoadSurfaceHandoffs = new TreeMap<>();
        private final NavigableMap<String, List<CellPosition>>
                preparedAccessGuards = new TreeMap<>();
        private final Set<CellPosition> roadSurfaceMask = new HashSet<>();
        private final Set<CellPosition> sidewalkSurfaceMask = new HashSet<>();
        private final NavigableMap<CellPosition, CorridorSurfaceProfile>
                corridorSurfaceProfiles = new TreeMap<>();
        private final NavigableMap<CellPosition, String>
                corridorSurfaceOwners = new TreeMap<>();

        /**
         * This returns false only when no handoff was prepared for this pad and surface. Once a
         * handoff exists, any mismatch throws instead of falling back.
         */
        private boolean adoptFiniteRoadSurfaceTerminal(
                CellPosition surface,
                String padId,
                List<String> ownerIds
        ) {
            TerraceCorridorNetwork.OwnedSurface handoff =
                    preparedFiniteRoadSurfaceHandoffs.get(new AccessSupportKey(
                            padId, surface, 0));
            if (handoff == null) {
                return false;
            }

            ExactTerracedLocalRoadNetworkSolver.SidewalkPort port =
                    bound.sidewalkPortsByPad().get(padId);
            TerraceCorridorNetwork.Link current = null;
            // This is a linear scan that counts one corridor edge query per link inspected. If no
            // link id matches, current stays null and the check below throws.
            for (TerraceCorridorNetwork.Link link : bound.roads().network().links()) {
                countCorridorEdgeQuery();
                if (link.id().equals(handoff.ownerLinkId())) {
                    current = link;
                    break;
                }
            }
            // The surface must be sidewalk and not road, owned by the handoff's link, and
            // consistent with the validated plan, snapshot and road roots.
            require(current != null
                            && sidewalkSurfaceMask.contains(surface)
                            && !roadSurfaceMask.contains(surface)
                            && handoff.ownerLinkId().equals(
                            corridorSurfaceOwners.get(surface))
                            && finiteRoadSurfaceHandoff(
                            cells.preview(surface),
                            corridorSurfaceProfiles.get(surface),
                            port, handoff,
                            current.validatedPlan().validationRootSha256(),
                            bound.snapshotRoot(), bound.roadRoot()),
                    "Finite sidewalk surface lacks its exact S6/S7 handoff evidence");

            add(surface, CellRole.SIDEWALK_SURFACE, CellDisposition.PLACE,
                    List.of(padId), ownerIds, WorkKind.ACCESS);
            return true;
        }

        /**
         * Unlike the surface terminal, every mismatch here returns false rather than throwing. The
         * finite support's roles must equal exactly ROAD_SUPPORT then FINITE_ROAD_LAYER_BASE, in
         * that order.
         */
        private boolean adoptFiniteRoadSupportTerminal(
                CellPosition support,
                String padId,
                List<String> ownerIds,
                AccessSupportCell terminal
        ) {
            if (terminal.disposition() != CellDisposition.PLACE
                    || !sidewalkSurfaceMask.contains(support)
                    || roadSurfaceMask.contains(support)) {
                return false;
            }
            String sourceCorridor = corridorSurfaceOwners.get(support);
            if (sourceCorridor == null) {
                return false;
            }
            FunctionalCell sourceSurface = cells.preview(support);
            FunctionalCell finiteSupport = cells.preview(terminal.position());
            if (!(sourceSurface != null
                    && sourceSurface.disposition() == CellDisposition.PLACE
                    && sourceSurface.roles().contains(CellRole.SIDEWALK_SURFACE)
                    && sourceSurface.ownerIds().contains(sourceCorridor)
                    && finiteSupport != null
                    && finiteSupport.disposition() == CellDisposition.PLACE
                    && finiteSupport.roles().equals(List.of(
                    CellRole.ROAD_SUPPORT,
                    CellRole.FINITE_ROAD_LAYER_BASE))
                    && finiteSupport.ownerIds().contains(sourceCorridor))) {
                return false;
            }
            // The finite-layer roots and the snapshot root are appended only when the terminal
            // carries finite evidence.
            List<String> evidence = new ArrayList<>(ownerIds);
            if (!terminal.finiteLayerEvidenceRootsSha256().isEmpty()) {
                evidence.addAll(terminal.finiteLayerEvidenceRootsSha256());
                evidence.add(bound.snapshotRoot());
            }
            add(terminal.position(), CellRole.ROAD_SUPPORT, CellDisposition.PLACE,
                    List.of(padId), evidence, WorkKind.ACCESS);
            return true;
        }

        /**
         * The plan probes downward from the cell below the surface. It tries at most budget + 1
         * cells, so one cell past the write budget can still be the verified bearing base. For
         * example, with a surface at y 70 and a budget of 3, it probes y 69 down to 66. Probing
         * ends at the first VERIFY cell.
         */
        private List<AccessSupportCell> prepareBearingAccessSupportPlan(
                CellPosition surface,
                String padId,
                int alreadyPlacedSupportCells
        ) {
            require(bound.padsById().containsKey(padId),
                    "Generated connector support names an unknown S5 pad");
            // A fresh support chain under a surface with a prepared finite road-surface handoff
            // gets no bearing plan; that surface is adopted through the handoff instead.
            if (alreadyPlacedSupportCells == 0
                    && preparedFiniteRoadSurfaceHandoffs.containsKey(
                    new AccessSupportKey(padId, surface, 0))) {
                return List.of();
            }
            int budget = remainingAccessSupportCells(
                    bound.roadLimits(), alreadyPlacedSupportCells);
            List<CellPosition> candidates = new ArrayList<>();
            List<RoadCorridorPlanner.Cell> dryCells = new ArrayList<>();
            for (int extension = 1;
                 extension <= budget + 1;
                 extension++) {
                CellPosition support = new CellPosition(
                        surface.x(), Math.subtractExact(surface.y(), extension),
                        surface.z());
                require(!insideNativeReservation(support),
                        "Generated connector support intersects native payload/basement");
                RoadCorridorPlanner.Cell dry = requireDryKnown(support, false);
                CellDisposition disposition =
                        accessSupportDispositionAfterOwnPublicPadCut(
                                padId, support, dry);
                RoadCorridorPlanner.Cell observed = dry;
                if (disposition == CellDisposition.PLACE
                        && dry == RoadCorridorPlanner.Cell.BEARING) {
                    // Bearing that this support replaces is treated as solid by the ray policy.
                    observed = RoadCorridorPlanner.Cell.SOLID;
                }
                if (disposition == CellDisposition.PLACE) {
                    require(bound.snapshot().mayWriteCell(
                                    support.x(), support.y(), support.z()),
                            "Generated connector support write escapes exact intervention authority");
                }
                candidates.add(support);
                dryCells.add(observed);
                // Stopping at the first VERIFY cell makes the plan end on the first bearing cell
                // that needs no write.
                if (disposition == CellDisposition.VERIFY) {
                    break;
                }
            }
            List<CellDisposition> dispositions;
            try {
                dispositions =
                        boundedAccessSupportRay(budget, dryCells);
            } catch (IllegalArgumentException error) {
                // The wrapper keeps IllegalArgumentException as its supertype, so callers that
                // catch that type still catch this failure, and adds context. bottom_state reads
                // the last probed cell, surface.y minus the number of candidates.
                throw new AccessSupportBearingFailure(error.getMessage()
                        + "; pad=" + padId
                        + "; surface=" + surface
                        + "; already_placed_support_cells=" + alreadyPlacedSupportCells
                        + "; maximum_added_support_cells=" + budget
                        + "; natural_ground_y="
                        + bound.snapshot().column(surface.x(), surface.z()).groundY()
                        + "; bottom_state="
                        + bound.snapshot().cell(
                        surface.x(),
                        surface.y() - candidates.size(),
                        surface.z()), error);
            }
            List<AccessSupportCell> plan = new ArrayList<>();
            // The plan length follows the ray's result. Any probed candidates beyond it are
            // dropped.
            for (int index = 0; index < dispositions.size(); index++) {
                plan.add(new AccessSupportCell(
                        candidates.get(index), dispositions.get(index), List.of()));
            }
            return List.copyOf(plan);
        }

        /**
         * This always probes foundationDepth + 1 cells below the landing and never stops early.
         * For example, with a depth of 2 and a surface at y 64, cells 63 and 62 must be writable
         * and 61 is only observed. The last plan entry carries the landing roots, so the
         * AccessSupportCell constructor rejects the plan unless the ray marks that entry PLACE.
         */
        private List<AccessSupportCell> prepareFiniteAccessLayerPlan(
                AccessSupportKey key
        ) {
            TreeSet<String> exactLandings = finiteAccessLandingRoots.get(key);
            require(exactLandings != null && !exactLandings.isEmpty(),
                    "Unanchored access support is not an exact S7 landing center");
            // The landing counts as supported only if all eight neighbours are
            // this pad's access surface and their support ends on bearing.
            boolean supportedLanding = true;
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    if (dx == 0 && dz == 0) {
                        continue;
                    }
                    CellPosition neighbor = new CellPosition(
                            Math.addExact(key.surface().x(), dx),
                            key.surface().y(),
                            Math.addExact(key.surface().z(), dz));
                    Set<String> neighborPads =
                            accessSurfacePadIds.get(neighbor);
                    List<AccessSupportCell> neighborSupport =
                            accessSupportPlans.get(new AccessSupportKey(
                                    key.padId(), neighbor, 0));
                    if (neighborPads == null
                            || !neighborPads.contains(key.padId())
                            || !accessSupportTerminatesOnBearing(neighborSupport)) {
                        supportedLanding = false;
                    }
                }
            }

            int foundationDepth = bound.roadLimits().foundationDepth();
            List<CellPosition> candidates = new ArrayList<>();
            List<RoadCorridorPlanner.Cell> dryCells = new ArrayList<>();
            for (int depth = 1;
                 depth <= foundationDepth + 1;
                 depth++) {
                CellPosition support = new CellPosition(
                        key.surface().x(),
                        Math.subtractExact(key.surface().y(), depth),
                        key.surface().z());
                require(!insideNativeReservation(support),
                        "Finite access landing base intersects native payload/basement");
                RoadCorridorPlanner.Cell dry =
                        requireDryKnown(support, false);
                // The write and authority check covers only the foundation depth. The extra cell
                // below is read as observed ground.
                if (depth <= foundationDepth) {
                    require(accessSupportRequiresWrite(dry)
                                    && bound.snapshot().mayWriteCell(
                                    support.x(), support.y(), support.z()),
                            "Finite access landing base lacks exact intervention authority");
                }
                candidates.add(support);
                dryCells.add(dry);
            }
            List<CellDisposition> dispositions =
                    boundedFiniteAccessLayerRay(
                            foundationDepth, true,
                            supportedLanding, dryCells);
            List<AccessSupportCell> plan = new ArrayList<>();
            for (int index = 0; index < dispositions.size(); index++) {
                boolean terminal = index == dispositions.size() - 1;
                plan.add(new AccessSupportCell(
                        candidates.get(index), dispositions.get(index),
                        terminal ? List.copyOf(exactLandings) : List.of()));
            }
            return List.copyOf(plan);
        }

        /**
         * Null or empty plans count as not bearing. The last entry must be VERIFY with no finite
         * evidence, so a chain ending on a placed finite base does not qualify.
         */
        private static boolean accessSupportTerminatesOnBearing(
                List<AccessSupportCell> plan
        ) {
            return plan != null && !plan.isEmpty()
                    && plan.getLast().disposition()
                    == CellDisposition.VERIFY
                    && plan.getLast().finiteLayerEvidenceRootsSha256().isEmpty();
        }

        /**
         * PLACE is forced only for bearing ground under this pad's own public cut. The column may
         * have no target, and then a null pad is passed on.
         */
        private CellDisposition accessSupportDispositionAfterOwnPublicPadCut(
                String padId,
                CellPosition support,
                RoadCorridorPlanner.Cell dry
        ) {
            TargetColumn target = targetColumns.get(new CellColumn(
                    support.x(), support.z()));
            return dry == RoadCorridorPlanner.Cell.BEARING
                    && ownPublicPadCutRequiresPlacedAccessSupport(
                    padId, target == null ? null : target.pad(), support)
                    ? CellDisposition.PLACE
                    : supplementalSupportDisposition(dry);
        }

        /**
         * The recomputed connector surface must match the given one, and the prepared guard list
         * must exist. The emitted list, after canonicalComparable, must equal the prepared list
         * exactly. Each support and its deeper chain are appended to intersectionRepairSupport,
         * which is the caller's list.
         */
        private List<CellPosition> deriveAccessGuards(
                ExactAuthoredPublicAccessClosure.GeneratedConnector connector,
                Set<CellPosition> connectorSurface,
                String routedLinkRootSha256,
                String validationRootSha256,
                List<CellPosition> intersectionRepairSupport
        ) {
            List<CellPosition> placed = new ArrayList<>();
            TreeSet<CellPosition> surface =
                    new TreeSet<>(connectorSurface);
            require(surface.equals(connectorSurface(connector)),
                    "Emitted S7 connector surface differs from its prepared guard input");
            List<CellPosition> expected =
                    preparedAccessGuards.get(connector.id());
            require(expected != null,
                    "S7 connector lacks its prepared edge-guard plan");
            for (CellPosition guard : expected) {
                // Each guard rests on the cell directly below it.
                CellPosition support = new CellPosition(
                        guard.x(), Math.subtractExact(guard.y(), 1), guard.z());
                require(!insideNativeReservation(support),
                        "Connector edge-guard base intersects native payload/basement");
                RoadCorridorPlanner.Cell supportCell = requireDryKnown(support, true);
                CellDisposition supportDisposition =
                        accessSupportDispositionAfterOwnPublicPadCut(
                                connector.padId(), support, supportCell);
                add(support, CellRole.CONNECTOR_SUPPORT, supportDisposition, List.of(
                                connector.padId()), List.of(connector.rootSha256(),
                                routedLinkRootSha256, validationRootSha256),
                        WorkKind.ACCESS);
                intersectionRepairSupport.add(support);
                // A guard support that is not verified in place continues downward, starting with
                // one support cell already counted.
                if (supportDisposition != CellDisposition.VERIFY) {
                    intersectionRepairSupport.addAll(deriveAccessSupport(
                            support, connector.padId(), List.of(
                                    connector.rootSha256(),
                                    routedLinkRootSha256,
                                    validationRootSha256), 1));
                }
                require(!insideNativeReservation(guard),
                        "Connector edge guard intersects native payload/basement");
                requireDryKnown(guard, true);
                // Guards are always placed, whatever the ground below them is.
                add(guard, CellRole.GUARD, CellDisposition.PLACE, List.of(
                                connector.padId()), List.of(
                                connector.rootSha256(),
                                routedLinkRootSha256,
                                validationRootSha256),
                        WorkKind.ACCESS);
                placed.add(guard);
            }
            List<CellPosition> emitted =
                    canonicalComparable(placed, "access guards", true);
            require(emitted.equals(expected),
                    "Emitted S7 edge-guard plan differs from its prepared closure");
            return emitted;
        }

        private boolean hasSurfaceNear(
                Set<CellPosition> surface,
                int x,
                int y,
                int z
        ) {
            return hasAccessSurfaceNear(surface, x, y, z);
        }

        /**
         * The port must be a three-block sidewalk surface whose ids, roots and center all match
         * the connector. Its own root must also equal its canonical root.
         */
        private ExactTerracedLocalRoadNetworkSolver.SidewalkPort
        requireSidewalkHandoff(
                ExactAuthoredPublicAccessClosure.GeneratedConnector connector
        ) {
            ExactTerracedLocalRoadNetworkSolver.SidewalkPort port =
                    bound.sidewalkPortsByPad().get(connector.padId());
            require(port != null
                            && port.widthBlocks() == 3
                            && port.role() == LocalRoadEngineeringGeometry.Role
                            .ROAD_SIDEWALK_SURFACE
                            && port.accessNodeId()
                            .equals(connector.accessNodeId())
                            && port.accessNodeRootSha256()
                            .equals(connector.accessNodeRootSha256())
                            && port.id().equals(connector.sidewalkPortId())
                            && port.rootSha256()
                            .equals(connector.sidewalkPortRootSha256())
                            && port.accessLinkId()
                            .equals(connector.accessLinkId())
                            && port.routedLinkRootSha256()
                            .equals(connector.routedLinkRootSha256())
                            && port.corridorDomainRootSha256()
                            .equals(connector.corridorDomainRootSha256())
                            && new CellPosition(
                            port.center().x(),
                            port.center().y(),
                            port.center().z())
                            .equals(cell(connector.sidewalkPortCenter()))
                            && port.rootSha256()
                            .equals(port.canonicalRootSha256()),
                    "S7 connector lacks an unambiguous pedestrian S6 sidewalk handoff");

            ExactAuthoredPublicAccessClosure.ConnectorBand last =
                    connector.widthBands().getLast();
            TreeSet<CellPosition> generatedEnd = new TreeSet<>();
            last.surfaceCells().forEach(cell -> generatedEnd.add(
                    new CellPosition(cell.x(), cell.y(), cell.z())));
            TreeSet<CellPosition> portCells = new TreeSet<>();
            for (ExactTerracedLocalRoadNetworkSolver.SidewalkCell cell
                    : port.surfaceCells()) {
                portCells.add(new CellPosition(cell.x(), cell.y(), cell.z()));
            }
            // The connector's last width band, its recorded port cells and the port must name the
            // same three cells. All three must be sidewalk and none may be road.
            require(generatedEnd.equals(portCells)
                            && connector.sidewalkPortSurfaceCells().stream()
                            .map(ExactTerracedFunctionalGeometryClosure::cell)
                            .collect(Collectors.toCollection(TreeSet::new))
                            .equals(portCells)
                            && portCells.size() == 3
                            && portCells.stream().allMatch(sidewalkSurfaceMask::contains)
                            && portCells.stream().noneMatch(roadSurfaceMask::contains),
                    "S7 connector lacks an unambiguous pedestrian S6 sidewalk handoff");

            List<ExactAuthoredPublicAccessClosure.ConnectorLanding> endLandings =
                    connector.landings().stream()
                            .filter(landing -> landing.kind()
                                    == ExactAuthoredPublicAccessClosure
                                    .ConnectorLandingKind.END)
                            .toList();
            TreeSet<CellPosition> landingCells = new TreeSet<>();
            port.connectorEndLandingSurfaceCells()
                    .forEach(cell -> landingCells.add(new CellPosition(
                            cell.x(), cell.y(), cell.z())));
            // There must be exactly one END landing, and its cells must equal the port's nine-cell
            // end landing footprint.
            require(endLandings.size() == 1
                            && landingCells.size() == 9
                            && endLandings.getFirst().surfaceCells().stream()
                            .map(ExactTerracedFunctionalGeometryClosure::cell)
                            .collect(Collectors.toCollection(TreeSet::new))
                            .equals(landingCells),
                    "S7 END landing differs from its exact root-bound S6 handoff footprint");
            return port;
        }

        private Map<Integer, CityBuildingMetadataAdapter.Direction> stairFacings(
                ExactAuthoredPublicAccessClosure.GeneratedConnector connector
        ) {
            // Warnings from the facing derivation are discarded.
            return ExactAuthoredPublicAccessClosure.connectorStairFacings(
                    connector.centerline(), warning -> {});
        }

        private CityBuildingMetadataAdapter.Direction horizontalDirection(
                CatalogPlacementTransform.WorldPosition first,
                CatalogPlacementTransform.WorldPosition second
        ) {
            // The two positions must be one block apart on x or z, never diagonal or in place. For
            // example, (10, 5) to (10, 4) gives dz = -1, which is NORTH. Overflow in the
            // subtraction throws.
            int delta = Math.abs(Math.subtractExact(second.x(), first.x()))
                    + Math.abs(Math.subtractExact(second.z(), first.z()));
            require(delta == 1, "S7 stair transition is not block-cardinal");
            int dx = Math.subtractExact(second.x(), first.x());
            int dz = Math.subtractExact(second.z(), first.z());
            if (dx < 0) {
                return CityBuildingMetadataAdapter.Direction.WEST;
            }
            if (dx > 0) {
                return CityBuildingMetadataAdapter.Direction.EAST;
            }
            return dz < 0 ? CityBuildingMetadataAdapter.Direction.NORTH
                    : CityBuildingMetadataAdapter.Direction.SOUTH;
        }

        private void putConnector(Map<String, ConnectorEvidence> connectors,
                                  ExactAuthoredPublicAccessClosure.GeneratedConnector connector,
                                  String authoredRoot,
                                  ExactAuthoredPublicAccessClosure.EntranceAccess entranceAccess) {
            // The first entry for an id is kept. A repeat is accepted only when the connector
            // root, authored root and entrance access all match. Because && binds tighter than ||,
            // all three must hold whenever an entry already exists.
            ConnectorEvidence existing = connectors.putIfAbsent(connector.id(),
                    new ConnectorEvidence(
                            connector, authoredRoot, entranceAccess));
            require(existing == null || existing.connector().rootSha256()
                            .equals(connector.rootSha256())
                            && existing.authoredRoot().equals(authoredRoot)
                            && Objects.equals(
                            existing.entranceAccess(), entranceAccess),
                    "S7 repeats a connector ID with different evidence");
        }
    }
}
