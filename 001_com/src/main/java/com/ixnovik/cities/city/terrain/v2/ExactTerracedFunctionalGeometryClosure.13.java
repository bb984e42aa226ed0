package com.ixnovik.cities.city.terrain.v2;

import com.ixnovik.cities.city.catalog.CityBuildingMetadataAdapter;
import com.ixnovik.cities.city.corridor.RoadCorridorPlanner;
import com.ixnovik.cities.city.terrace.TerraceCorridorNetwork;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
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

    /**
     * Ordering and comparison use only position and then ascent, so two stairs that differ only in
     * root compare as equal.
     */
    public record OrientedStair(CellPosition position, CityBuildingMetadataAdapter.Direction ascendingFacing, String rootSha256) implements Comparable<OrientedStair> {
        public OrientedStair { Objects.requireNonNull(position, "oriented stair position"); Objects.requireNonNull(ascendingFacing, "oriented stair ascent direction"); rootSha256 = requireRoot(rootSha256, "oriented stair"); }
        @Override public int compareTo(OrientedStair other) { int by = position.compareTo(other.position); return by != 0 ? by : ascendingFacing.compareTo(other.ascendingFacing); }
    }

    private enum WorkKind { PAD, CORRIDOR, ACCESS, RETAINING_WALL, PUBLIC_SPACE }

    /**
     * entranceAccess is null for connectors that have no entrance throat.
     */
    private record ConnectorEvidence(ExactAuthoredPublicAccessClosure.GeneratedConnector connector, String authoredRoot, ExactAuthoredPublicAccessClosure.EntranceAccess entranceAccess) { }

    private static final class GeometryBuilder {
        private final BoundEvidence bound;
        private final CellAccumulator cells;
        private final List<ThroatGeometry> throatGeometries = new ArrayList<>();
        private final List<AccessGeometry> accessGeometries = new ArrayList<>();
        private final List<PublicSpaceGeometry> publicSpaceGeometries = new ArrayList<>();
        /**
         * Keyed by pad id. By the time deriveAccess runs, it must hold an entry for every
         * public-space pad.
         */
        private final NavigableMap<String, List<CellPosition>> publicBaseCells = new TreeMap<>();
        private final NavigableMap<String, List<CellPosition>> publicClearanceCells = new TreeMap<>();
        private final NavigableMap<String, String> publicAccessIds = new TreeMap<>();
        private final NavigableMap<String, ConnectorEvidence> connectorsById = new TreeMap<>();
        private final Set<CellPosition> accessSurfaceMask = new HashSet<>();
        private final NavigableMap<CellPosition, TreeSet<String>> accessSurfacePadIds = new TreeMap<>();
        private final NavigableMap<CellPosition, TreeSet<String>> accessReplacementPadIds = new TreeMap<>();
        /**
         * deriveAccess checks this against the union of the road and sidewalk masks.
         */
        private final Set<CellPosition> preparedOrdinaryRoadSurfaceMask = new HashSet<>();
        private final Set<CellPosition> roadSurfaceMask = new HashSet<>();
        private final Set<CellPosition> sidewalkSurfaceMask = new HashSet<>();

        private void requireExactOwnedAbutmentSupport(RoadCorridorPlanner.Surface surface,
                                                     TerraceCorridorNetwork.OwnedSurface ownedSurface,
                                                     RoadCorridorPlanner.Column foundationBase,
                                                     Map<CellPosition, EnumSet<RoadCorridorPlanner.Action>> actionsByCell,
                                                     Map<CellPosition, List<TerraceCorridorNetwork.OwnedIntervention>> ownedByCell,
                                                     Map<String, TerraceCorridorNetwork.Link> linksById) {
            // The abutment fills the open interval between the foundation ground and the deck
            // body. For example, groundY 64 and bodyY 68 give layers 65 to 67. If bodyY is groundY
            // + 1, first is greater than last and no layers are recorded. Exact arithmetic throws
            // instead of wrapping at the int limits.
            int first = Math.addExact(foundationBase.groundY(), 1);
            int last = Math.subtractExact(surface.bodyY(), 1);
            // Record equality is used, so the owner link's plan must contain this exact
            // full-interval write, not a set of pieces that cover it.
            RoadCorridorPlanner.Intervention completeWrite = new RoadCorridorPlanner.Intervention(
                    surface.x(), first, last, surface.z(), RoadCorridorPlanner.Action.ABUTMENT);
            // The protection covers only the single foundation ground cell under the abutment.
            RoadCorridorPlanner.Protection solidParentheses = new RoadCorridorPlanner.Protection(
                    surface.x(), foundationBase.groundY(), foundationBase.groundY(), surface.z(),
                    RoadCorridorPlanner.ProtectionKind.ABUTMENT_SUPPORT);
            // Canonical ownership must be unique only at the topmost layer. Lower layers record
            // their owner count and, when there is exactly one owner, its root, and the terminal
            // check judges those values.
            List<TerraceCorridorNetwork.OwnedIntervention> owners = ownedByCell.getOrDefault(
                    new CellPosition(surface.x(), last, surface.z()), List.of());
            require(owners.size() == 1, "Typed bridge abutment has ambiguous canonical ownership");
            TerraceCorridorNetwork.OwnedIntervention owner = owners.getFirst();
            // The link may be absent. The two plan-membership flags then become false here, and no
            // exception is thrown at this point.
            TerraceCorridorNetwork.Link ownerLink = linksById.get(ownedSurface.ownerLinkId());
            List<ExactAbutmentLayerEvidence> layers = new ArrayList<>();
            for (int y = first; y <= last; y++) {
                countCorridorEdgeQuery();
                CellPosition cellPosition = new CellPosition(surface.x(), y, surface.z());
                List<TerraceCorridorNetwork.OwnedIntervention> cellOwners =
                        ownedByCell.getOrDefault(cellPosition, List.of());
                // Every layer must already hold functional geometry, so abutment cells have to be
                // added before this check runs.
                FunctionalCell cell = cells.preview(cellPosition);
                require(cell != null, "Typed bridge abutment interval lacks functional geometry");
                layers.add(new ExactAbutmentLayerEvidence(y,
                        actionsByCell.getOrDefault(cellPosition, EnumSet.noneOf(RoadCorridorPlanner.Action.class)),
                        cellOwners.size(),
                        cellOwners.size() == 1 ? cellOwners.getFirst().rootSha256() : null,
                        cell, bound.snapshot().cell(cellPosition.x(), cellPosition.y(), cellPosition.z())));
            }
            requireExactOwnedAbutmentSupportTerminal(new ExactAbutmentTerminalEvidence(
                    ownedSurface, foundationBase, bound.snapshot().cell(
                            surface.x(), foundationBase.groundY(), surface.z()),
                    owner.ownerLinkId(), owner.sourceLinkIds(), owner.intervention(), owner.rootSha256(),
                    ownerLink != null && ownerLink.plan().interventions().contains(completeWrite),
                    ownerLink != null && ownerLink.plan().protections().contains(solidParentheses),
                    layers));
        }

        private void addFiniteRoadLayerBase(CellPosition position, FunctionalCell preparedAir,
                                           TerraceCorridorNetwork.OwnedSurface surface,
                                           Map<String, TerraceCorridorNetwork.Link> linksById) {
            TerraceCorridorNetwork.Link link = linksById.get(surface.ownerLinkId());
            require(link != null, "Finite road layer names an unknown S6 owner");
            // The prepared air's evidence list is copied, so appending here does not change it.
            // The order is prepared roots, surface root, link validation root, snapshot root, then
            // road root.
            List<String> evidence = new ArrayList<>(preparedAir.sourceEvidenceRootsSha256());
            evidence.add(surface.rootSha256());
            evidence.add(link.validatedPlan().validationRootSha256());
            evidence.add(bound.snapshotRoot());
            evidence.add(bound.roadRoot());
            add(position, CellRole.FINITE_ROAD_LAYER_BASE, CellDisposition.PLACE,
                    preparedAir.ownerIds(), evidence, WorkKind.CORRIDOR);
        }

        private static void requireExactLocalDeckEvidence(
                RoadCorridorPlanner.Surface surface,
                TerraceCorridorNetwork.OwnedSurface surfaceEvidence,
                Map<String, TerraceCorridorNetwork.Link> linksById,
                RoadCorridorPlanner.Column column) {
            TerraceCorridorNetwork.Link link = linksById.get(surfaceEvidence.ownerLinkId());
            require(link != null, "Local deck names an unknown S6 owner");
            RoadCorridorPlanner.Intervention deckWrite =
                    new RoadCorridorPlanner.Intervention(surface.x(), surface.bodyY(), surface.bodyY(),
                    surface.z(), RoadCorridorPlanner.Action.LOCAL_DECK);
            // The column between ground and deck must be kept as FLOW, and the deck write must be
            // exactly one layer at bodyY. Both must appear in the owner's plan.
            RoadCorridorPlanner.Protection retainedColumn =
                    new RoadCorridorPlanner.Protection(surface.x(), Math.addExact(column.groundY(), 1),
                    Math.subtractExact(surface.bodyY(), 1), surface.z(),
                    RoadCorridorPlanner.ProtectionKind.FLOW);
            require(link.plan().interventions().contains(deckWrite)
                    && link.plan().protections().contains(retainedColumn),
                    "Local deck lacks its exact typed write or retained-column evidence");
        }

        /**
         * The range is inclusive, and it is empty when firstWrittenY is greater than naturalRoofY.
         * A cell with no actions passes. Any FILL or FOUNDATION fails the check, even when it is
         * mixed with other actions.
         */
        private static void requireNoBuriedSubbaseWrites(
                Map<CellPosition, EnumSet<RoadCorridorPlanner.Action>> actionsByCell,
                CellPosition surface, int firstWrittenY, int naturalRoofY) {
            for (int y = firstWrittenY; y <= naturalRoofY; y++) {
                EnumSet<RoadCorridorPlanner.Action> actions = actionsByCell.get(
                        new CellPosition(surface.x(), y, surface.z()));
                require(actions == null || (!actions.contains(RoadCorridorPlanner.Action.FILL)
                        && !actions.contains(RoadCorridorPlanner.Action.FOUNDATION)),
                        "Finite road layer writes below a preserved natural roof");
            }
        }

        /**
         * This returns true only when FILL or FOUNDATION is the cell's sole action. A cell with
         * mixed actions does not count, unlike the check above.
         */
        private static boolean isSubbaseWrite(
                Map<CellPosition, EnumSet<RoadCorridorPlanner.Action>> actionsByCell, CellPosition position) {
            EnumSet<RoadCorridorPlanner.Action> actions = actionsByCell.get(position);
            return actions != null && actions.size() == 1
                    && (actions.contains(RoadCorridorPlanner.Action.FILL)
                    || actions.contains(RoadCorridorPlanner.Action.FOUNDATION));
        }

        private static boolean singleAction(
                Map<CellPosition, EnumSet<RoadCorridorPlanner.Action>> actionsByCell,
                CellPosition position, RoadCorridorPlanner.Action action) {
            EnumSet<RoadCorridorPlanner.Action> actions = actionsByCell.get(position);
            return actions != null && actions.size() == 1 && actions.contains(action);
        }

        private void deriveAccess() {
            // Connectors and both pad indexes must already be filled in. Empty inputs are rejected
            // rather than yielding zero access geometry.
            require(!connectorsById.isEmpty() && !accessSurfacePadIds.isEmpty()
                            && !accessReplacementPadIds.isEmpty(),
                    "S7 access surface index was not prepared before pad earthwork");
            TreeSet<CellPosition> sidewalkAndRoad = new TreeSet<>(roadSurfaceMask);
            sidewalkAndRoad.addAll(sidewalkSurfaceMask);
            // Both sides are compared as sets, so the road and sidewalk surfaces together must
            // equal the prepared road-join mask exactly, with nothing extra and nothing missing.
            require(sidewalkAndRoad.equals(new TreeSet<>(preparedOrdinaryRoadSurfaceMask)),
                    "Prepared S6 road-join mask differs from emitted ordinary road geometry");
            // Connectors are processed in id order, because the map is a TreeMap.
            for (ConnectorEvidence evidence : connectorsById.values()) {
                ExactAuthoredPublicAccessClosure.GeneratedConnector connector = evidence.connector();
                // A connector is accepted only if it is three blocks wide, has one band per
                // centerline station, has a root equal to its canonical root, and is bound to this
                // road receipt and this network.
                require(connector.widthBlocks() == 3 && connector.widthBands().size() == connector.centerline().size()
                                && connector.rootSha256().equals(connector.canonicalRootSha256())
                                && connector.exactRoadNetworkReceiptRootSha256().equals(bound.roadRoot())
                                && connector.roadNetworkRootSha256().equals(bound.roads().network().rootSha256()),
                        "S7 connector breaks width or S6 root binding");
                ExactAuthoredPublicAccessClosure.PadAccessBinding binding = bound.bindingsByPad().get(connector.padId());
                require(binding != null && binding.accessNodeId().equals(connector.accessNodeId())
                                && binding.accessNodeRootSha256().equals(connector.accessNodeRootSha256())
                                && binding.networkNodeRootSha256().equals(connector.networkNodeRootSha256()),
                        "S7 connector differs from its exact pad/access-node binding");
                ExactTerracedLocalRoadNetworkSolver.SidewalkPort port = requireSidewalkHandoff(connector);
                // An entrance throat is derived only for connectors that carry entrance access.
                if (evidence.entranceAccess() != null) {
                    deriveEntranceThroat(evidence, connector, port.rootSha256());
                }
                validateConnectorLandings(connector);
                List<CellPosition> created = new ArrayList<>();
                List<CellPosition> support = new ArrayList<>();
                List<CellPosition> clearance = new ArrayList<>();
                List<CellPosition> stair = new ArrayList<>();
                List<OrientedStair> orientedStairs = new ArrayList<>();
                List<CellPosition> landing = new ArrayList<>();
                List<CellPosition> guard = new ArrayList<>();
                TreeSet<CellPosition> accessSurface = new TreeSet<>();
                Map<Integer, CityBuildingMetadataAdapter.Direction> facings = stairFacings(connector);
                TreeMap<CellPosition, Boolean> bandKinds = new TreeMap<>();
                TreeMap<CellPosition, CityBuildingMetadataAdapter.Direction> stairFacingByCell = new TreeMap<>();
                TreeSet<CellPosition> plannedLandingCells = connector.landings().stream()
                        .flatMap(item -> item.surfaceCells().stream())
                        .map(ExactTerracedFunctionalGeometryClosure::cell)
                        .collect(Collectors.toCollection(TreeSet::new));
                for (int stationIndex = 0; stationIndex < connector.widthBands().size(); stationIndex++) {
                    ExactAuthoredPublicAccessClosure.ConnectorBand band = connector.widthBands().get(stationIndex);
                    // Bands must be listed in station order, and each band must hold three
                    // distinct cells.
                    require(band.stationIndex() == stationIndex && band.surfaceCells().size() == 3
                                    && new HashSet<>(band.surfaceCells()).size() == 3,
                            "S7 connector band is not exactly three cells wide");
                    // A null facing marks a level band. A non-null facing marks a stair band with
                    // that ascent.
                    CityBuildingMetadataAdapter.Direction bandFacing = facings.get(stationIndex);
                    for (CatalogPlacementTransform.WorldPosition worldPosition : band.surfaceCells()) {
                        CellPosition position = new CellPosition(worldPosition.x(), worldPosition.y(), worldPosition.z());
                        // A cell can lie in several overlapping bands or landings. Clearance air
                        // and support are derived only the first time a cell joins this
                        // connector's surface, while the surface role is written on every visit.
                        boolean newSurface = accessSurface.add(position);
                        // The flag is true for a stair band and false for a level band. A cell
                        // shared by overlapping bands must get the same kind from each of them.
                        Boolean previousKind = bandKinds.putIfAbsent(position, bandFacing != null);
                        require(previousKind == null || previousKind == (bandFacing != null),
                                "Overlapping S7 bands disagree on stair/level semantics");
                        requireDryKnown(position, true);
                        // Stair semantics take precedence over a planned landing at the same cell.
                        CellRole role = bandFacing != null
                                ? CellRole.STAIR_SURFACE
                                : plannedLandingCells.contains(position)
                                ? CellRole.LANDING_SURFACE : CellRole.CONNECTOR_SURFACE;
                        // Stair cells are always placed; other cells may adopt an existing finite road surface.
                        List<String> roots = List.of(connector.rootSha256(), evidence.authoredRoot(), port.rootSha256());
                        if (role == CellRole.STAIR_SURFACE
                                || !adoptFiniteRoadSurfaceTerminal(position, connector.padId(), roots)) {
                            add(position, role, CellDisposition.PLACE, List.of(connector.padId()), roots,
                                    WorkKind.ACCESS);
                        }
                        if (newSurface) {
                            created.add(position);
                        }
                        accessSurfaceMask.add(position);
                        if (role == CellRole.STAIR_SURFACE) {
                            stair.add(position);
                            // The first band to reach a stair cell fixes its ascent. Any later
                            // band that covers the cell must agree, so each cell yields exactly
                            // one OrientedStair.
                            CityBuildingMetadataAdapter.Direction canonicalAscent = stairFacingByCell.putIfAbsent(
                                    position, bandFacing);
                            require(canonicalAscent == null || canonicalAscent == bandFacing,
                                    "Overlapping S7 stair bands disagree on ascent direction");
                        }
                        if (role == CellRole.LANDING_SURFACE) {
                            landing.add(position);
                        }
                        if (newSurface) {
                            // Two air cells above each new surface cell are cleared. A surface at
                            // y 70 clears 71 and 72.
                            for (int y = 1; y <= 2; y++) {
                                CellPosition air = new CellPosition(position.x(), Math.addExact(position.y(), y), position.z());
                                requireDryKnown(air, true);
                                add(air, CellRole.CLEARANCE_AIR, CellDisposition.CLEAR,
                                        List.of(connector.padId()), List.of(connector.rootSha256(), evidence.authoredRoot(),
                                                port.rootSha256()), WorkKind.ACCESS);
                                clearance.add(air);
                            }
                            support.addAll(deriveAccessSupport(position, connector.padId(),
                                    List.of(connector.rootSha256(), evidence.authoredRoot(), port.rootSha256())));
                        }
                    }
                }
                // Landing reservations run after every band. Cells a band has already emitted are
                // not new, so they get no second clearance or support. They are still written or
                // adopted as landing surface with the reservation root added to their evidence.
                for (ExactAuthoredPublicAccessClosure.ConnectorLanding reservation : connector.landings()) {
                    for (CatalogPlacementTransform.WorldPosition worldPosition : reservation.surfaceCells()) {
                        CellPosition position = cell(worldPosition);
                        boolean newSurface = accessSurface.add(position);
                        requireDryKnown(position, true);
                        List<String> landingRoots = List.of(connector.rootSha256(), reservation.rootSha256(),
                                evidence.authoredRoot(), port.rootSha256());
                        if (!adoptFiniteRoadSurfaceTerminal(position, connector.padId(), landingRoots)) {
                            add(position, CellRole.LANDING_SURFACE, CellDisposition.PLACE,
                                    List.of(connector.padId()), landingRoots, WorkKind.ACCESS);
                        }
                        landing.add(position);
                        if (!newSurface) {
                            continue;
                        }
                        created.add(position);
                        for (int y = 1; y <= 2; y++) {
                            CellPosition air = new CellPosition(position.x(), Math.addExact(position.y(), y), position.z());
                            requireDryKnown(air, true);
                            add(air, CellRole.CLEARANCE_AIR, CellDisposition.CLEAR,
                                    List.of(connector.padId()), List.of(connector.rootSha256(), reservation.rootSha256(),
                                            evidence.authoredRoot(), port.rootSha256()), WorkKind.ACCESS);
                            clearance.add(air);
                        }
                        support.addAll(deriveAccessSupport(position, connector.padId(),
                                List.of(connector.rootSha256(), reservation.rootSha256(),
                                        evidence.authoredRoot(), port.rootSha256())));
                    }
                }
                // Iterating the TreeMap yields the oriented stairs in position order, one per
                // stair cell.
                stairFacingByCell.forEach((position, facing) -> orientedStairs.add(new OrientedStair(
                        position, facing, orientedStairRoot(connector.rootSha256(), position, facing))));
                // Guards are derived only after the whole connector surface and its support are
                // known.
                guard.addAll(deriveAccessGuards(connector, accessSurface, evidence.authoredRoot(), port.rootSha256(), support));
                String accessRoot = accessGeometryRoot(connector.id(), connector.padId(), evidence.authoredRoot(),
                        port.rootSha256(), created, support, clearance, stair, orientedStairs, landing, guard);
                // The width 3 here matches the width enforced on every connector above.
                accessGeometries.add(new AccessGeometry(connector.id(), connector.padId(), evidence.authoredRoot(),
                        port.rootSha256(), 3, created, support, clearance, stair, orientedStairs, landing, guard, accessRoot));
            }
            // Sorting after the loop makes the output order independent of connector iteration.
            // Throat geometries come from deriveEntranceThroat.
            throatGeometries.sort(Comparator.naturalOrder());
            accessGeometries.sort(Comparator.naturalOrder());
            // Every public-space pad must have base cells, clearance cells and an access id. Other
            // pad kinds are skipped.
            for (ExactTerracePadResolver.ResolvedPad pad : bound.padsById().values()) {
                if (pad instanceof ExactTerracePadResolver.ResolvedPublicSpacePad publicPad) {
                    List<CellPosition> base = publicBaseCells.get(pad.id());
                    List<CellPosition> clearance = publicClearanceCells.get(pad.id());
                    String accessId = publicAccessIds.get(pad.id());
                    require(base != null && clearance != null && accessId != null,
                            "Public-space pad lacks base, clearance or exact public access");
                    String root = publicSpaceGeometryRoot(pad.id(), publicPad.publicSpaceKind().name(), base, clearance, accessId);
                    publicSpaceGeometries.add(new PublicSpaceGeometry(pad.id(), publicPad.publicSpaceKind().name(),
                            base, clearance, accessId, root));
                }
            }
            // Public-space geometry is sorted because the iteration order of padsById is not
            // relied on.
            publicSpaceGeometries.sort(Comparator.naturalOrder());
        }
    }

}
