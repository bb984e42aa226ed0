package com.ixnovik.cities.city.terrain.v2;
import com.ixnovik.cities.city.corridor.RoadCorridorPlanner;
import com.ixnovik.cities.city.routing.RouterPolicy;
import com.ixnovik.cities.city.terrace.TerraceCorridorNetwork;
import com.ixnovik.cities.city.terrace.TerraceTerrainSnapshot;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;

public final class ExactTerracedLocalRoadNetworkSolver {

    private record HorizontalCell(int x, int z) implements Comparable<HorizontalCell> {
        @Override
        public int compareTo(HorizontalCell other) {
            int byX = Integer.compare(x, other.x);
            return byX == 0 ? Integer.compare(z, other.z) : byX;
        }
    }

    /**
     * Rebuilds bridge links that can borrow endpoint construction from contour or switchback links
     * sharing an endpoint node. It updates links, routedLinks and validationRoots in place and
     * returns per-bridge diagnostic lines.
     */
    private static Map<String, List<String>> replaySharedEndpointConstruction(
            List<TerraceCorridorNetwork.Link> links,
            List<RoutedLink> routedLinks,
            Map<String, String> validationRoots,
            List<PreparedRouteSpec> prepared,
            Topology topology,
            TerraceTerrainSnapshot terrain,
            RouterPolicy router,
            int junctionRadius,
            PadOccupancyIndex lot,
            MutableWork work
    ) {
        // The radius is passed to patch construction and written into every diagnostic label, so
        // it must equal the router's network junction radius.
        require(junctionRadius == networkJunctionRadius(router),
                "Shared-endpoint construction differs from the actual bounded network junction radius");
        // Snapshot taken before any replacement: links is overwritten by index below, but provider
        // indexing and the bridge loop read this copy. Providers are never bridges, so replaced
        // bridges are never used as providers.
        List<TerraceCorridorNetwork.Link> original = List.copyOf(links);
        Map<String, List<String>> diagnostics = new TreeMap<>();
        Map<String, List<TerraceCorridorNetwork.Link>> providers = new TreeMap<>();
        Map<String, PreparedRouteSpec> preparedById = new TreeMap<>();
        for (PreparedRouteSpec spec : prepared) {
            work.addGraph("Shared-endpoint prepared-route index budget exceeded");
            // Prepared routes are keyed by base id, and a repeated id is rejected rather than
            // overwritten.
            require(preparedById.put(spec.base().id(), spec) == null,
                    "Shared-endpoint replay repeats a prepared route");
        }

        // Ordinary contour and switchback links are indexed by both endpoints as providers.
        for (TerraceCorridorNetwork.Link link : original) {
            work.addGraph("Shared-endpoint original-link index budget exceeded");
            RoadCorridorPlanner.Variant variant = link.plan().variant();
            if (variant != RoadCorridorPlanner.Variant.CONTOUR
                    && variant != RoadCorridorPlanner.Variant.SWITCHBACK) {
                continue;
            }
            // Providers must be original, unmodified routes. A link that already borrows
            // shared-endpoint construction cannot lend, so borrowing never chains.
            require(!link.validatedPlan().sharedEndpointConstruction().active(),
                    "Shared-endpoint provider must be an unchanged original ordinary route");
            // Each ordinary link is listed under both of its endpoints.
            for (String node : List.of(link.from(), link.to())) {
                work.addGraph("Shared-endpoint provider-incidence budget exceeded");
                providers.computeIfAbsent(node, ignored -> new ArrayList<>()).add(link);
            }
        }

        // Indexed loop because links and routedLinks are replaced at the same position.
        // routedLinks must follow the same canonical order, which is checked for every bridge.
        for (int index = 0; index < original.size(); index++) {
            TerraceCorridorNetwork.Link link = original.get(index);
            if (link.plan().variant() != RoadCorridorPlanner.Variant.BRIDGE) {
                continue;
            }
            RoutedLink accounting = routedLinks.get(index);
            require(accounting.id().equals(link.id()),
                    "Shared-endpoint replay differs from canonical routed-link order");
            List<RoadCorridorPlanner.SharedEndpointTerminal> terminals = new ArrayList<>();
            // For each bridge edge column, the first terminal found wins: the from node is
            // searched before the to node, and providers in original-link order. Columns with no
            // match get no terminal.
            for (RoadCorridorPlanner.BridgeEdgeColumn borrower : RoadCorridorPlanner.bridgeEdgeColumns(
                    link.validatedPlan(), router.corridorLimits())) {
                work.addGraph("Shared-endpoint original edge-projection budget exceeded");
                RoadCorridorPlanner.SharedEndpointTerminal selected = null;
                for (String node : List.of(link.from(), link.to())) {
                    TerraceCorridorNetwork.Node actual = topology.nodes().get(node);
                    require(actual != null, "Shared-endpoint bridge lacks its actual topology node");
                    for (TerraceCorridorNetwork.Link provider : providers.getOrDefault(node, List.of())) {
                        work.addGraph("Shared-endpoint exact provider comparison budget exceeded");
                        Optional<RoadCorridorPlanner.SharedEndpointTerminal> terminal =
                                RoadCorridorPlanner.sharedEndpointTerminal(
                                        link.id(), provider.id(), node, actual.position(),
                                        link.validatedPlan(), provider.validatedPlan(), borrower,
                                        router.corridorLimits());
                        if (terminal.isPresent()) {
                            selected = terminal.orElseThrow();
                            break;
                        }
                    }
                    if (selected != null) {
                        break;
                    }
                }
                if (selected != null) {
                    terminals.add(selected);
                }
            }

            // Abutment interventions may borrow a support from the first matching provider.
            List<RoadCorridorPlanner.SharedEndpointSupport> supports = new ArrayList<>();
            // Only ABUTMENT interventions can borrow a support. The first provider that yields one
            // is used, searched in the same order as terminals.
            for (RoadCorridorPlanner.Intervention borrower : link.plan().interventions()) {
                if (borrower.action() != RoadCorridorPlanner.Action.ABUTMENT) {
                    continue;
                }
                RoadCorridorPlanner.SharedEndpointSupport selected = null;
                for (String node : List.of(link.from(), link.to())) {
                    TerraceCorridorNetwork.Node actual = topology.nodes().get(node);
                    for (TerraceCorridorNetwork.Link provider : providers.getOrDefault(node, List.of())) {
                        work.addGraph("Shared-endpoint support comparison budget exceeded");
                        Optional<RoadCorridorPlanner.SharedEndpointSupport> support =
                                RoadCorridorPlanner.sharedEndpointSupport(
                                        link.id(), provider.id(), node, actual.position(),
                                        link.validatedPlan(), provider.validatedPlan(), borrower,
                                        router.corridorLimits());
                        if (support.isPresent()) {
                            selected = support.orElseThrow();
                            break;
                        }
                    }
                    if (selected != null) {
                        break;
                    }
                }
                if (selected != null) {
                    supports.add(selected);
                }
            }

            // One whole-patch attempt per provider incidence, each leaving exactly one diagnostic line.
            List<RoadCorridorPlanner.SharedEndpointPatch> accepted = new ArrayList<>();
            Map<HorizontalCell, Map.Entry<RoadCorridorPlanner.SharedEndpointPatch,
                    RoadCorridorPlanner.SharedEndpointPatchColumn>> acceptedColumns = new HashMap<>();
            List<String> attempts = new ArrayList<>();
            // Number of provider incidences at the two endpoints, e.g. 2 providers at from and 1
            // at to give 3. Each incidence leaves exactly one diagnostic line, and at most that
            // many patches can be accepted. A link listed under both endpoints counts twice.
            int maximumCheckedPatches = Math.addExact(
                    providers.getOrDefault(link.from(), List.of()).size(),
                    providers.getOrDefault(link.to(), List.of()).size());
            for (String node : List.of(link.from(), link.to())) {
                TerraceCorridorNetwork.Node actual = topology.nodes().get(node);
                require(actual != null, "Shared-endpoint patch lacks its actual topology node");
                for (TerraceCorridorNetwork.Link provider : providers.getOrDefault(node, List.of())) {
                    work.addGraph("Shared-endpoint whole-patch comparison budget exceeded");
                    // One-element holder so the rejection callback can record a witness. Each
                    // rejection overwrites the last, so only the final one is reported, capped at
                    // 4,096 characters plus a marker.
                    String[] witness = new String[] {null};
                    String label = "provider=" + provider.id() + ",node=" + node
                            + ",radius=" + junctionRadius + ",";
                    Optional<RoadCorridorPlanner.SharedEndpointPatch> patch =
                            RoadCorridorPlanner.sharedEndpointPatch(
                                    link.id(), provider.id(), node, actual.position(),
                                    link.validatedPlan(), provider.validatedPlan(),
                                    router.corridorLimits(), junctionRadius,
                                    amount -> work.addGraph(amount,
                                            "Shared-endpoint patch construction work budget exceeded"),
                                    rejection -> witness[0] = rejection.length() <= 4_096
                                            ? rejection : rejection.substring(0, 4_096) + "<truncated>");
                    if (patch.isEmpty()) {
                        attempts.add(label + "FACTORY_EMPTY{"
                                + (witness[0] == null ? "no positive-column-null witness" : witness[0]) + "}");
                        continue;
                    }
                    RoadCorridorPlanner.SharedEndpointPatch constructed = patch.orElseThrow();

                    // Columns already accepted from earlier patches must be compatible with this patch.
                    HorizontalCell incompatibleCell = null;
                    HorizontalCell compatibleCell = null;
                    int compatibleColumns = 0;
                    for (RoadCorridorPlanner.SharedEndpointPatchColumn column : constructed.columns()) {
                        work.addGraph("Shared-endpoint positive-column overlap budget exceeded");
                        RoadCorridorPlanner.Surface surface = column.providerSurface();
                        HorizontalCell cell = new HorizontalCell(surface.x(), surface.z());
                        Map.Entry<RoadCorridorPlanner.SharedEndpointPatch,
                                RoadCorridorPlanner.SharedEndpointPatchColumn> previous =
                                acceptedColumns.get(cell);
                        if (previous == null) {
                            continue;
                        }
                        work.addGraph("Shared-endpoint duplicate-column proof comparison budget exceeded");
                        if (!RoadCorridorPlanner.compatibleSharedEndpointColumns(
                                previous.getKey(), previous.getValue(), constructed, column)) {
                            incompatibleCell = cell;
                            break;
                        }
                        if (compatibleCell == null) {
                            compatibleCell = cell;
                        }
                        compatibleColumns++;
                    }
                    // A patch with any incompatible column is rejected whole. None of its columns
                    // enter acceptedColumns and it is not accepted.
                    if (incompatibleCell != null) {
                        attempts.add(label + "INCOMPATIBLE_COLUMN{at="
                                + incompatibleCell + ",previous_provider="
                                + acceptedColumns.get(incompatibleCell).getKey().providerLinkId()
                                + ",patch_root=" + constructed.rootSha256() + "}");
                        continue;
                    }
                    require(accepted.size() < maximumCheckedPatches,
                            "Shared-endpoint patch count exceeds its actual original provider incidences");
                    accepted.add(constructed);
                    // SELECTED means the patch shares no cell with earlier accepted patches. UNION
                    // means at least one shared cell passed the compatibility check.
                    attempts.add(label + (compatibleColumns == 0 ? "SELECTED{" : "UNION{")
                            + "patch_root=" + constructed.rootSha256()
                            + ",columns=" + constructed.columns().size()
                            + ",anchors=" + constructed.anchorColumns().size()
                            + ",compatible_columns=" + compatibleColumns
                            + (compatibleCell == null ? "" : ",first_shared=" + compatibleCell
                            + ",previous_provider=" + acceptedColumns.get(compatibleCell)
                            .getKey().providerLinkId()) + "}");
                    for (RoadCorridorPlanner.SharedEndpointPatchColumn column : constructed.columns()) {
                        work.addGraph("Shared-endpoint accepted-column index budget exceeded");
                        RoadCorridorPlanner.Surface surface = column.providerSurface();
                        // putIfAbsent keeps the first accepted patch's column as the reference for
                        // a cell, so later patches are checked against the earliest claimant. The
                        // distinct-cell count is checked against maxColumns after every insert.
                        acceptedColumns.putIfAbsent(
                                new HorizontalCell(surface.x(), surface.z()),
                                Map.entry(constructed, column));
                        require(acceptedColumns.size() <= router.corridorLimits().maxColumns(),
                                "Shared-endpoint borrowed columns exceed the existing validator bound");
                    }
                }
            }
            // Every incidence must have produced exactly one line, whether selected, union, empty
            // or incompatible.
            require(attempts.size() == maximumCheckedPatches,
                    "Shared-endpoint diagnostic count differs from actual provider incidences");
            diagnostics.put(link.id(), List.copyOf(attempts));
            // With nothing borrowed, the bridge keeps its link, routed link and validation root.
            // Only its diagnostic lines are recorded.
            if (terminals.isEmpty() && supports.isEmpty() && accepted.isEmpty()) {
                continue;
            }

            var construction = RoadCorridorPlanner.sharedEndpointConstruction(
                    link.validatedPlan(), terminals, supports, accepted, router.corridorLimits());
            // The unchanged route is replayed with the same endpoint landings and the new construction;
            // the diagnostic lines are not part of the validation root.
            PreparedRouteSpec spec = Objects.requireNonNull(preparedById.get(link.id()),
                    "shared-endpoint bridge prepared route");
            var endpointLanding = new RoadCorridorPlanner.EndpointConstructionLanding(
                    accounting.startConstructionLandingRun(), accounting.endConstructionLandingRun());
            // The replay offers only the bridge's original candidate. It must come back with the
            // same candidate id, variant and centerline, or the replay is rejected.
            RoadCorridorPlanner.Result result = RoadCorridorPlanner.choose(
                    new RoadCorridorPlanner.Connection(
                            topology.nodes().get(link.from()).position(),
                            topology.nodes().get(link.to()).position()),
                    List.of(new RoadCorridorPlanner.Candidate(
                            link.plan().candidateId(), link.plan().variant(),
                            link.plan().centerline())),
                    terrain, spec.access(), router.corridorLimits(), endpointLanding, construction);
            work.addValidation(result);
            RoadCorridorPlanner.ValidatedPlan replayed = result.validatedPlan().orElseThrow(
                    () -> new IllegalArgumentException(
                            "Exact shared-endpoint construction replay failed for " + link.id()
                                    + ": " + result.failures()));
            require(replayed.plan().candidateId().equals(link.plan().candidateId())
                            && replayed.plan().variant() == link.plan().variant()
                            && replayed.plan().centerline().equals(link.plan().centerline()),
                    "Shared-endpoint replay changed the chosen route");
            RoadCorridorPlanner.requireSharedEndpointGeometry(replayed, router.corridorLimits());
            // The construction root must survive the replay unchanged.
            require(replayed.sharedEndpointConstruction().rootSha256().equals(construction.rootSha256()),
                    "Shared-endpoint replay lost its frozen original construction evidence");
            validateLinkDomain(link.id(), replayed, spec.linkDomain(), lot, work);
            // The root is recomputed from the same inputs and must equal the one carried by the
            // replayed plan.
            String root = RoadCorridorPlanner.validationRoot(
                    terrain, spec.access(), router.corridorLimits(), endpointLanding, construction);
            requireRootEquals(root, replayed.validationRootSha256(),
                    "shared-endpoint independently replayed validation");
            // The terrain root and endpoints are kept, and only the validated plan is replaced.
            links.set(index, new TerraceCorridorNetwork.Link(
                    link.id(), link.from(), link.to(), link.terrainRootSha256(), replayed));
            validationRoots.put(link.id(), root);

            // Keep the routed link's accounting and add the replayed validation reads and roots.
            routedLinks.set(index, new RoutedLink(
                    accounting.id(), accounting.fromNodeId(), accounting.toNodeId(),
                    accounting.variant(), accounting.accessPolicyRootSha256(),
                    accounting.corridorDomainRootSha256(), accounting.corridorDomain(),
                    accounting.exactWriteDomain(), accounting.exactReadDomain(),
                    accounting.coarseEvidenceOwners(), accounting.routerPolicyRootSha256(),
                    root, accounting.selectionValidationRootSha256(),
                    accounting.routeChoiceExclusionsRootSha256(),
                    accounting.excludedRouteChoiceRootsSha256(),
                    accounting.startConstructionLandingRun(), accounting.endConstructionLandingRun(),
                    accounting.decisionTrace(), accounting.expansions(),
                    accounting.queuedStates(), accounting.candidatesEvaluated(),
                    accounting.routerColumnReads(), accounting.routerCellReads(),
                    Math.addExact(accounting.validationColumnReads(), result.sampledColumns()),
                    Math.addExact(accounting.validationCellReads(), result.sampledCells()),
                    link.validatedPlan().validationRootSha256(), construction.rootSha256()));
        }
        return Map.copyOf(diagnostics);
    }

}
