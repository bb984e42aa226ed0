package com.ixnovik.cities.city.terrain.v2;
import com.ixnovik.cities.city.corridor.RoadCorridorPlanner;
import com.ixnovik.cities.city.engineering.LocalRoadEngineeringGeometry;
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

public final class ExactTerracedFunctionalGeometryClosure {

    public enum Stage {
        EXACT_FUNCTIONAL_GEOMETRY_CLOSURE
    }

    public enum CellDisposition {
        VERIFY,
        CLEAR,
        PLACE
    }

    public enum ProtectedVolumeKind {
        AUTHORED_SOURCE_BOUNDS,
        NATIVE_PADDING_WRITE,
        NATIVE_PAYLOAD,
        BASEMENT,
        FOREIGN_STRUCTURE,
        BRIDGE_FLOW,
        TUNNEL_MASS,
        CORRIDOR_SUPPORT
    }

    public record CellColumn(int x, int z) implements Comparable<CellColumn> {
        public CellColumn {
            // The long casts matter because Math.abs(Integer.MIN_VALUE) stays negative as an int
            // and would pass the bound. Both coordinates must lie within plus or minus 30,000,000
            // inclusive.
            require(Math.abs((long) x) <= 30000000L
                            && Math.abs((long) z) <= 30000000L,
                    "Functional column lies outside world bounds");
        }

        @Override
        public int compareTo(CellColumn other) {
            // Columns are ordered by x, then by z. Integer.compare avoids the overflow that
            // subtraction could cause.
            int comparison = Integer.compare(x, other.x);
            return comparison == 0 ? Integer.compare(z, other.z) : comparison;
        }
    }

    private enum WorkKind {
        PAD,
        CORRIDOR,
        ACCESS,
        RETAINING_WALL,
        PUBLIC_SPACE
    }

    /**
     * The action is part of the key, so two actions over the same cell range are distinct.
     */
    private record InterventionKey(int x, int minY, int maxY, int z,
                                   RoadCorridorPlanner.Action action) {
    }

    private record SurfaceKey(int x, int y, int z,
                              RoadCorridorPlanner.Segment segment) {
    }

    private record DerivedRoadCell(CellRole role, CellDisposition disposition) {
    }

    /**
     * This class collects the functional geometry of one bound snapshot. It fills corridor,
     * junction and protected-volume outputs along with the per-cell masks and indexes they use.
     */
    private static final class GeometryBuilder {
        private final BoundEvidence bound;
        private final CellAccumulator cells;
        private final List<CorridorGeometry> corridorGeometries =
                new ArrayList<>();
        private final List<JunctionGeometry> junctionGeometries =
                new ArrayList<>();
        private final List<ProtectedVolume> protectedVolumes =
                new ArrayList<>();
        private final Set<CellPosition> roadSurfaceMask = new HashSet<>();
        private final Set<CellPosition> sidewalkSurfaceMask = new HashSet<>();
        private final Set<CellPosition> bridgeCells = new HashSet<>();
        private final NavigableMap<CellPosition, CorridorSurfaceProfile>
                corridorSurfaceProfiles = new TreeMap<>();
        private final NavigableMap<CellPosition, String>
                corridorSurfaceOwners = new TreeMap<>();
        private final NavigableMap<CellPosition, List<String>>
                corridorSurfaceSources = new TreeMap<>();
        private final NavigableMap<String, TerraceCorridorNetwork.Node>
                corridorNodesById = new TreeMap<>();
        private final NavigableMap<String, TerraceCorridorNetwork.Link>
                corridorLinksById = new TreeMap<>();
        private final NavigableMap<String, String> corridorOwnersByRoot =
                new TreeMap<>();
        private final NavigableMap<CellColumn, BridgeGuardBinding>
                bridgeGuardBindings = new TreeMap<>();

        /**
         * This method validates the S6 network against its routed links and against replayed
         * engineering. It then projects the owned interventions and surfaces into functional
         * cells, and builds the corridor and junction geometry. Any mismatch fails through
         * require, not by skipping.
         */
        private void deriveCorridors() {
            TerraceCorridorNetwork.Network network = bound.roads().network();
            TreeMap<String, TerraceCorridorNetwork.Link> networkLinks = new TreeMap<>();
            // Duplicate ids in the network or the routed list are rejected rather than
            // overwritten.
            network.links().forEach(link -> require(
                    networkLinks.put(link.id(), link) == null,
                    "S6 network repeats a link"));
            network.nodes().forEach(node -> require(
                    corridorNodesById.put(node.id(), node) == null,
                    "S6 network repeats a node"));
            corridorLinksById.putAll(networkLinks);
            TreeMap<String, ExactTerracedLocalRoadNetworkSolver.RoutedLink>
                    routedByLink = new TreeMap<>();
            bound.roads().routedLinks().forEach(link -> require(
                    routedByLink.put(link.id(), link) == null,
                    "S6 repeats a routed link"));
            // Every network link must have exactly one routed link, and every routed link must
            // have a network link.
            require(networkLinks.keySet().equals(routedByLink.keySet()),
                    "S6 routed-link and final-network closure differs");
            // Validate the complete S6 link set before any cell/work projection.
            TreeMap<String, LocalRoadEngineeringGeometry.Result>
                    engineeringByLink = new TreeMap<>();
            TreeMap<String, Map<CellPosition, Set<LocalRoadEngineeringGeometry.Role>>>
                    sourceCellRoles = new TreeMap<>();
            TreeMap<String, Map<CellPosition, Integer>>
                    sourceRoadTops = new TreeMap<>();
            TreeMap<String, List<String>> spanRootsByLink = new TreeMap<>();
            TreeMap<String, RoadCorridorPlanner.SharedEndpointTerminal>
                    sharedTerminalsByRoot =
                    new TreeMap<>();
            TreeMap<String, RoadCorridorPlanner.SharedEndpointPatch>
                    sharedPatchesByRoot =
                    new TreeMap<>();
            for (var entry : networkLinks.entrySet()) {
                String linkId = entry.getKey();
                TerraceCorridorNetwork.Link link = entry.getValue();
                // The link must be bound to this snapshot's terrain root and must carry a plan in
                // the validated stage.
                require(link.terrainRootSha256().equals(bound.snapshotRoot())
                                && link.validatedPlan().stage()
                                == RoadCorridorPlanner.Stage.VALIDATED_CORRIDOR,
                        "S6 final link is not bound validated snapshot geometry");
                LocalRoadEngineeringGeometry.Result engineering =
                        LocalRoadEngineeringGeometry.derive(link.validatedPlan(),
                                bound.roadLimits());
                // The replay must stay provisional and not runtime-eligible, report no failures,
                // and produce a root that requireRoot returns unchanged.
                require(engineering.stage()
                                        == LocalRoadEngineeringGeometry.Stage.PROVISIONAL
                                && engineering.failures().isEmpty()
                                && !engineering.runtimeEligible()
                                && requireRoot(engineering.rootSha256(),
                                "local road engineering").equals(
                                engineering.rootSha256()),
                        "Exact local-road engineering replay failed");
                // The routed link and the final network link must come from the same validation.
                require(routedByLink.get(linkId).validationRootSha256()
                                .equals(link.validatedPlan().validationRootSha256()),
                        "S6 routed-link validation root differs from final network link");
                engineeringByLink.put(linkId, engineering);
                // These root lists are compared as lists, so the engineering replay must reproduce
                // the validated plan's patches in the same order, not just the same set.
                require(engineering.sharedEndpointPatches().stream()
                                .map(
                                        RoadCorridorPlanner.SharedEndpointPatch::rootSha256)
                                .toList()
                                .equals(link.validatedPlan().sharedEndpointConstruction().patches()
                                        .stream()
                                        .map(
                                                RoadCorridorPlanner.SharedEndpointPatch::rootSha256)
                                        .toList()),
                        "S8 shared bridge patches differ from the final S6 construction context");
                for (RoadCorridorPlanner.SharedEndpointPatch patch :
                        engineering.sharedEndpointPatches()) {
                    countCorridorEdgeQuery();
                    // A patch must name this link as its bridge consumer. Its root must also be
                    // unique across all links, because the index is shared for the whole network.
                    require(patch.bridgeLinkId().equals(linkId)
                                    && sharedPatchesByRoot.put(patch.rootSha256(), patch) == null,
                            "S8 shared bridge patch has duplicate or foreign consumer ownership");
                    // Both endpoint indexes, and the bridge binding index, are capped at 4,000,000
                    // entries each.
                    require(sharedPatchesByRoot.size()
                                    <= 4000000L,
                            "S8 shared bridge patch index exceeds its hard budget");
                }
                require(engineering.sharedEndpointTerminals().stream()
                                .map(
                                        RoadCorridorPlanner.SharedEndpointTerminal::rootSha256)
                                .toList()
                                .equals(link.validatedPlan().sharedEndpointConstruction().terminals()
                                        .stream()
                                        .map(
                                                RoadCorridorPlanner.SharedEndpointTerminal::rootSha256)
                                        .toList()),
                        "S8 shared bridge terminals differ from the final S6 construction context");
                for (RoadCorridorPlanner.SharedEndpointTerminal terminal :
                        engineering.sharedEndpointTerminals()) {
                    countCorridorEdgeQuery();
                    require(terminal.bridgeLinkId().equals(linkId)
                                    && sharedTerminalsByRoot.put(terminal.rootSha256(),
                                    terminal) == null,
                            "S8 shared bridge terminal has duplicate or foreign consumer ownership");
                    require(sharedTerminalsByRoot.size()
                                    <= 4000000L,
                            "S8 shared bridge terminal index exceeds its hard budget");
                }
                for (LocalRoadEngineeringGeometry.BridgeEdgeReserve reserve :
                        engineering.bridgeEdgeReserves()) {
                    // Set.copyOf silently drops repeated columns, so comparing the two sizes is
                    // what detects a repeated column.
                    Set<RoadCorridorPlanner.BridgeEdgeColumn> columns =
                            Set.copyOf(reserve.columns());
                    require(columns.size() == reserve.columns().size(),
                            "Bridge outer-row reserve repeats a logical column");
                    for (RoadCorridorPlanner.BridgeEdgeColumn column :
                            reserve.columns()) {
                        BridgeGuardBinding binding = BridgeGuardBinding.single(
                                linkId, reserve, columns, column,
                                engineering.rootSha256());
                        // Reserves from different links can land on the same column. Their
                        // bindings are combined with share rather than rejected at this point.
                        bridgeGuardBindings.merge(new CellColumn(
                                        column.x(), column.z()), binding,
                                BridgeGuardBinding::share);
                        require(bridgeGuardBindings.size()
                                        <= 4000000L,
                                "Bridge outer-row binding budget exceeded");
                    }
                }
                TreeMap<CellPosition, Set<LocalRoadEngineeringGeometry.Role>> roles =
                        new TreeMap<>();
                TreeMap<CellPosition, Integer> roadTops = new TreeMap<>();
                for (LocalRoadEngineeringGeometry.CellRequirement cell :
                        engineering.cells()) {
                    CellPosition position = new CellPosition(cell.x(), cell.y(), cell.z());
                    roles.computeIfAbsent(position,
                            ignored -> EnumSet.noneOf(
                                    LocalRoadEngineeringGeometry.Role.class)).add(cell.role());
                    // Only surface and deck roles record a physical top. A second role at the same
                    // cell must repeat the top, otherwise the link is rejected.
                    switch (cell.role()) {
                        case ROAD_VEHICLE_SURFACE, ROAD_SIDEWALK_SURFACE,
                             TUNNEL_VEHICLE_SURFACE, TUNNEL_SIDEWALK_SURFACE,
                             BRIDGE_VEHICLE_DECK, BRIDGE_SIDEWALK_DECK -> require(
                                roadTops.putIfAbsent(position, cell.topHalfY()) == null
                                        || roadTops.get(position)
                                        .intValue() == cell.topHalfY(),
                                "Engineering roles disagree on a physical road top");
                        default -> {
                        }
                    }
                }
                sourceCellRoles.put(linkId, Map.copyOf(roles));
                sourceRoadTops.put(linkId, Map.copyOf(roadTops));
                List<String> spanRoots = new ArrayList<>();
                int spanOrdinal = 0;
                // Only the span count matters here. Span roots are named by link token and
                // position in the plan.
                for (RoadCorridorPlanner.Span span : link.plan().spans()) {
                    spanRoots.add("b7_cities:span/" + pathToken(linkId)
                            + "/" + spanOrdinal++);
                }
                spanRootsByLink.put(linkId, List.copyOf(spanRoots));
                int protectionOrdinal = 0;
                for (RoadCorridorPlanner.Protection protection : link.plan()
                        .protections()) {
                    // This switch has no default, so a new protection kind fails to compile until
                    // it is mapped here.
                    ProtectedVolumeKind kind = switch (protection.kind()) {
                        case SIDE_MASS, ROOF -> ProtectedVolumeKind.TUNNEL_MASS;
                        case FLOW -> ProtectedVolumeKind.BRIDGE_FLOW;
                        case FOUNDATION_SUPPORT, ABUTMENT_SUPPORT ->
                                ProtectedVolumeKind.CORRIDOR_SUPPORT;
                    };
                    // Each protection becomes a single-column volume from minY to maxY. Ids are
                    // numbered per link in plan order.
                    protectedVolumes.add(protectedVolume(
                            "b7_cities:protected/corridor/" + pathToken(linkId)
                                    + "/" + protectionOrdinal++,
                            kind, new CellPosition(protection.x(), protection.minY(),
                                    protection.z()), new CellPosition(protection.x(),
                                    protection.maxY(), protection.z()),
                            List.of(linkId), List.of(link.validatedPlan()
                                    .validationRootSha256(),
                                    engineering.rootSha256())));
                }
            }
            // This builds the union of engineering roles over all source links of every owned
            // surface cell.
            TreeMap<CellPosition, EnumSet<LocalRoadEngineeringGeometry.Role>> requiredRoadRoles = new TreeMap<>();
            for (TerraceCorridorNetwork.OwnedSurface surface :
                    network.ownedSurfaces()) {
                require(surface.sourceLinkIds().contains(surface.ownerLinkId()),
                        "S6 owned surface omits its canonical owner");
                RoadCorridorPlanner.Surface value = surface.surface();
                CellPosition position = new CellPosition(value.x(), value.bodyY(), value.z());
                EnumSet<LocalRoadEngineeringGeometry.Role> roles = requiredRoadRoles
                        .computeIfAbsent(position, ignored -> EnumSet.noneOf(
                                LocalRoadEngineeringGeometry.Role.class));
                for (String linkId : surface.sourceLinkIds()) {
                    Map<CellPosition, Set<LocalRoadEngineeringGeometry.Role>> linkRoles =
                            sourceCellRoles.get(linkId);
                    require(linkRoles != null,
                            "S6 owned surface names an unknown source link");
                    Set<LocalRoadEngineeringGeometry.Role> sourceRoles =
                            linkRoles.get(position);
                    require(sourceRoles != null && !sourceRoles.isEmpty(),
                            "S6 owned surface lacks exact source-link engineering roles");
                    // Objects.equals fails when the source link has no road top at this cell, so
                    // every source link must carry the same top as the owned surface.
                    require(Objects.equals(sourceRoadTops.get(linkId).get(position),
                                    value.topHalfY()),
                            "S6 owned road top differs from exact source engineering geometry");
                    roles.addAll(sourceRoles);
                }
            }
            TreeMap<CellPosition,
                    Set<LocalRoadEngineeringGeometry.Role>> immutableRequiredRoles =
                    new TreeMap<>();
            requiredRoadRoles.forEach((position, roles) -> immutableRequiredRoles.put(
                    position, Set.copyOf(roles)));
            TreeMap<String, CorridorParts> corridorParts = new TreeMap<>();
            Set<InterventionKey> corridorInterventionKeys = new HashSet<>();
            TreeMap<CellPosition, EnumSet<RoadCorridorPlanner.Action>> actionsByCell =
                    new TreeMap<>();
            TreeMap<CellPosition, List<TerraceCorridorNetwork.OwnedIntervention>>
                    interventionsByCell = new TreeMap<>();
            for (TerraceCorridorNetwork.OwnedIntervention owned : network
                    .ownedInterventions()) {
                TerraceCorridorNetwork.Link owner = networkLinks.get(owned.ownerLinkId());
                require(owner != null && owned.sourceLinkIds().contains(
                                owned.ownerLinkId()),
                        "S6 owned intervention names an unknown/non-source owner");
                RoadCorridorPlanner.Intervention value = owned.intervention();
                // A duplicate means the same column, the same y range and the same action.
                // Overlapping ranges, or the same range with another action, are still accepted.
                require(corridorInterventionKeys.add(new InterventionKey(value.x(),
                                value.minY(), value.maxY(), value.z(), value.action())),
                        "S6 owned intervention list contains an exact duplicate");
                CorridorParts parts = corridorParts.computeIfAbsent(owned.ownerLinkId(),
                        ignored -> new CorridorParts());
                parts.sourceLinkIds.addAll(owned.sourceLinkIds());
                // The y range is inclusive. If minY is greater than maxY, the intervention writes
                // no cells.
                for (int y = value.minY(); y <= value.maxY(); y++) {
                    CellPosition position = new CellPosition(value.x(), y, value.z());
                    actionsByCell.computeIfAbsent(position,
                            ignored -> EnumSet
                                    .noneOf(RoadCorridorPlanner.Action.class))
                            .add(value.action());
                    List<TerraceCorridorNetwork.OwnedIntervention> owners =
                            interventionsByCell.computeIfAbsent(position,
                                    ignored -> new ArrayList<>());
                    // The cap is checked before adding, so one cell holds at most 4096 owning
                    // interventions.
                    require(owners.size() < 4096,
                            "S6 intervention cell ownership fan-in exceeds budget");
                    owners.add(owned);
                    Set<LocalRoadEngineeringGeometry.Role> roles;
                    // Surface and local-deck rows use the union of roles from every source link at
                    // that cell. Other actions use only the owner's roles, which are empty when
                    // the owner has none there, and roadCell decides what an empty set means.
                    if (value.action() == RoadCorridorPlanner.Action.SURFACE
                            || value.action() == RoadCorridorPlanner.Action.LOCAL_DECK) {
                        // Surface rows take the global owned-surface role union,
                        // not the owner's own source-cell roles.
                        roles = immutableRequiredRoles.get(position);
                        require(roles != null && !roles.isEmpty(),
                                "S6 surface intervention lacks its global owned role closure");
                    } else {
                        roles = sourceCellRoles.get(owner.id())
                                .getOrDefault(position, Set.of());
                    }
                    DerivedRoadCell derived = roadCell(value.action(), roles);
                    // Provenance for each written cell starts with the intervention root followed
                    // by the owner's engineering root.
                    List<String> roots = new ArrayList<>(List.of(owned.rootSha256(),
                            engineeringByLink.get(owner.id()).rootSha256()));
                    if (value.action()
                            == RoadCorridorPlanner.Action.BRIDGE_EDGE_DECK
                            || value.action()
                            == RoadCorridorPlanner.Action.BRIDGE_EDGE_ABUTMENT
                            || value.action()
                            == RoadCorridorPlanner.Action.BRIDGE_EDGE_GUARD) {
                        // An edge deck, abutment or guard write needs a reserve at its column
                        // owned by the same link. The reserve roots are then added to the write's
                        // provenance.
                        BridgeGuardBinding reserve = bridgeGuardBindings.get(
                                new CellColumn(position.x(), position.z()));
                        require(reserve != null
                                        && reserve.owner().equals(owned.ownerLinkId()),
                                "Bridge edge write lacks its positive canonical S6 reserve");
                        roots.addAll(reserve.reserveRootsSha256());
                    }
                    add(position, derived.role(), derived.disposition(),
                            owned.sourceLinkIds(), roots, WorkKind.CORRIDOR);
                    parts.accept(position, derived.role());
                    if (derived.role() == CellRole.ROAD_SURFACE) {
                        roadSurfaceMask.add(position);
                    }
                    if (derived.role() == CellRole.SIDEWALK_SURFACE) {
                        sidewalkSurfaceMask.add(position);
                    }
                    if (derived.role() == CellRole.BRIDGE_DECK
                            || derived.role() == CellRole.BRIDGE_SUPPORT) {
                        bridgeCells.add(position);
                    }
                }
            }
            // This second pass must run after the intervention pass, because each owned surface
            // has to find an existing PLACE write with a surface or deck role in the accumulated
            // cells.
            Set<SurfaceKey> corridorSurfaceKeys = new HashSet<>();
            TreeMap<CellPosition, TerraceCorridorNetwork.OwnedSurface>
                    ownedSurfacesByCell = new TreeMap<>();
            for (TerraceCorridorNetwork.OwnedSurface owned : network.ownedSurfaces()) {
                RoadCorridorPlanner.Surface value = owned.surface();
                require(corridorSurfaceKeys.add(new SurfaceKey(value.x(), value.bodyY(),
                                value.z(), value.segment())),
                        "S6 owned surface list contains an exact duplicate");
                CellPosition position = new CellPosition(value.x(), value.bodyY(),
                        value.z());
                List<LocalRoadEngineeringGeometry.Role> roles =
                        canonicalEnums(new ArrayList<>(
                                        immutableRequiredRoles.get(position)),
                                LocalRoadEngineeringGeometry.Role.class,
                                "surface roles");
                CorridorSurfaceProfile profile = new CorridorSurfaceProfile(position,
                        value.topHalfY(), value.segment(), roles, surfaceProfileRoot(
                        position, value.topHalfY(), value.segment(), roles));
                // Several owned surfaces may share a cell. They must agree on profile, owner, the
                // exact ordered source list and the surface itself.
                CorridorSurfaceProfile previous = corridorSurfaceProfiles.putIfAbsent(
                        position, profile);
                require(previous == null || previous.equals(profile),
                        "Owned road surfaces disagree on physical top or lane roles");
                String previousOwner = corridorSurfaceOwners.putIfAbsent(position,
                        owned.ownerLinkId());
                require(previousOwner == null || previousOwner.equals(owned.ownerLinkId()),
                        "Owned road surface has different canonical writers");
                List<String> previousSources = corridorSurfaceSources.putIfAbsent(position,
                        owned.sourceLinkIds());
                require(previousSources == null
                                || previousSources.equals(owned.sourceLinkIds()),
                        "Owned road surface has different exact source links");
                TerraceCorridorNetwork.OwnedSurface previousSurface =
                        ownedSurfacesByCell.putIfAbsent(position, owned);
                require(previousSurface == null
                                || (previousSurface.surface().equals(value)
                                && previousSurface.ownerLinkId().equals(
                                owned.ownerLinkId())),
                        "Owned road surface has different finite-layer evidence");
                // A profile is attached to the owner's corridor only the first time its cell is
                // seen, so shared cells are not counted twice.
                if (previous == null) {
                    corridorParts.get(owned.ownerLinkId()).profiles.add(profile);
                }
                FunctionalCell cell = cells.preview(position);
                require(cell != null
                                && cell.disposition() == CellDisposition.PLACE
                                && cell.roles().stream().anyMatch(role -> switch (role) {
                            case ROAD_SURFACE, SIDEWALK_SURFACE,
                                 TUNNEL_ROAD_SURFACE, BRIDGE_DECK -> true;
                            default -> false;
                        }),
                        "S6 owned surface lacks one exact owned functional write");
            }
            // The shared endpoint checks and layer bases need the complete surface and
            // intervention indexes, so they run only after both passes.
            requireSharedEndpointTerminals(sharedTerminalsByRoot.values(),
                    networkLinks, engineeringByLink, ownedSurfacesByCell,
                    interventionsByCell);
            requireSharedEndpointPatches(sharedPatchesByRoot.values(),
                    networkLinks, engineeringByLink, ownedSurfacesByCell,
                    interventionsByCell);
            deriveFiniteRoadLayerBases(actionsByCell, interventionsByCell,
                    ownedSurfacesByCell, networkLinks);
            // Only links that own at least one intervention get corridor geometry, taken in link
            // id order. A routed root may belong to only one corridor.
            for (var entry : corridorParts.entrySet()) {
                ExactTerracedLocalRoadNetworkSolver.RoutedLink routed =
                        routedByLink.get(entry.getKey());
                CorridorParts parts = entry.getValue();
                require(routed != null && !parts.sourceLinkIds.isEmpty(),
                        "Corridor geometry lacks its routed S6 evidence");
                String root = corridorGeometryRoot(routed.rootSha256(), parts,
                        spanRootsByLink.getOrDefault(entry.getKey(), List.of()));
                require(corridorOwnersByRoot.put(routed.rootSha256(), entry.getKey()) == null,
                        "Repeated routed corridor root");
                corridorGeometries.add(new CorridorGeometry(routed.rootSha256(),
                        new ArrayList<>(parts.sourceLinkIds), parts.surface,
                        parts.profiles, parts.support, parts.clearance, parts.guard,
                        parts.bridge, parts.tunnel,
                        spanRootsByLink.getOrDefault(entry.getKey(), List.of()), root));
            }
            // The output lists are sorted so their order does not depend on the network's input
            // order.
            corridorGeometries.sort(Comparator.naturalOrder());
            for (TerraceCorridorNetwork.JunctionPatch patch : network.junctionPatches()) {
                // The TreeSet removes repeated cells and keeps the occupied list in sorted order.
                TreeSet<CellPosition> occupied = new TreeSet<>();
                patch.interventions().forEach(owned -> {
                    RoadCorridorPlanner.Intervention value = owned.intervention();
                    for (int y = value.minY(); y <= value.maxY(); y++) {
                        occupied.add(new CellPosition(value.x(), y, value.z()));
                    }
                });
                patch.surfaces().forEach(surface -> occupied.add(new CellPosition(
                        surface.surface().x(), surface.surface().bodyY(),
                        surface.surface().z())));
                require(!occupied.isEmpty() && !patch.sourceLinkIds().isEmpty(),
                        "S6 junction patch has no exact owned output");
                // The owner is the lexicographically smallest source link id. orElseThrow cannot
                // fire because a non-empty source list was required above.
                String owner = patch.sourceLinkIds().stream().sorted()
                        .findFirst().orElseThrow();
                String root = junctionGeometryRoot(patch.nodeId(), owner, occupied,
                        patch.rootSha256());
                junctionGeometries.add(new JunctionGeometry(patch.nodeId(), owner,
                        new ArrayList<>(occupied), patch.rootSha256(), root));
            }
            junctionGeometries.sort(Comparator.naturalOrder());
            protectedVolumes.sort(Comparator.naturalOrder());
        }

    }

}
