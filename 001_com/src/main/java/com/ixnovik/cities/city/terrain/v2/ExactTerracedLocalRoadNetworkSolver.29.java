package com.ixnovik.cities.city.terrain.v2;
import com.ixnovik.cities.city.corridor.RoadCorridorPlanner;
import com.ixnovik.cities.city.engineering.LocalRoadEngineeringGeometry;
import com.ixnovik.cities.city.routing.RouterPolicy;
import com.ixnovik.cities.city.terrace.TerraceCorridorNetwork;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.TreeSet;

/** Exact solver for the terrain-v2 local road graph and sidewalk handoff. */
public final class ExactTerracedLocalRoadNetworkSolver {

    /** One sidewalk surface cell, ordered by x, then z, then y. */
    public record SidewalkCell(int x, int y, int z) implements Comparable<SidewalkCell> {
        public SidewalkCell {
            // Both axes are widened to long before Math.abs, because Math.abs(Integer.MIN_VALUE)
            // stays negative as an int and would pass the bound. Horizontal limit is 30,000,000
            // either way; vertical range is -4096 to 4095 inclusive.
            require(Math.abs((long) x) <= 30_000_000L
                            && Math.abs((long) z) <= 30_000_000L,
                    "Sidewalk-port cell exceeds the world domain");
            require(y >= -4096
                            && y <= 4095,
                    "Sidewalk-port cell exceeds the supported vertical domain");
        }

        /**
         * Compares x, then z, then y, so all cells of one column sort next to each other. The
         * result is zero only when all three fields match, which agrees with the record's equals.
         */
        @Override
        public int compareTo(SidewalkCell other) {
            int result = Integer.compare(x, other.x);
            if (result == 0) {
                result = Integer.compare(z, other.z);
            }
            return result == 0 ? Integer.compare(y, other.y) : result;
        }
    }

    /** Outcome of one landing route-feedback attempt. */
    public enum LandingRouteFeedbackOutcome {
        GEOMETRICALLY_REJECTED,
        RESOLVED
    }

    /** Bounded counter of routed-link domain-closure checks. */
    private static final class EvidenceClosureWork {
        /**
         * Counts one per check. boundedAdd is given a ceiling of 64,000,000 checks and the
         * budget-exceeded message.
         */
        private long checks;

        private void add() {
            checks = boundedAdd(checks, 1L, 64_000_000L,
                    "Routed-link domain-closure work budget exceeded");
        }
    }

    /**
     * Checks that every sidewalk port matches its access node, its unique incident network link,
     * its routed-link evidence and exact engineering. Ports and access pads must pair one to one,
     * and replayed work must equal the recorded counters.
     */
    private static void requireSidewalkPortClosure(List<SidewalkPort> ports, List<AccessNode> nodes,
                                                   List<RoutedLink> links,
                                                   TerraceCorridorNetwork.Network network,
                                                   RouterPolicy router,
                                                   SidewalkEngineeringContext engineering,
                                                   List<JunctionLanding> landings,
                                                   WorkCounters counters) {
        // The engineering cache must have been built under the same router policy before its
        // replay is trusted.
        require(router.bindingRootSha256().equals(engineering.routerPolicyRootSha256()),
                "Sidewalk engineering cache differs from the bound router policy");
        SidewalkWorkLedger work = new SidewalkWorkLedger();
        // Replay work goes into the same ledger as the checks below, so the final requireEquals
        // covers both.
        engineering.replay(network, router, work);
        List<SidewalkPort> orderedPorts = ports.stream()
                .sorted(Comparator.comparing(SidewalkPort::padId))
                .toList();
        // The receipt must already list ports sorted by padId. A sorted copy that differs means
        // the order is wrong. Duplicate pads are caught separately below.
        require(ports.equals(orderedPorts), "Receipt sidewalk ports are not canonical");
        TreeMap<String, AccessNode> nodesByPad = new TreeMap<>();
        for (AccessNode node : nodes) {
            require(nodesByPad.put(node.padId(), node) == null, "Receipt repeats a sidewalk access pad");
        }
        // Keyed by sample nodeId and later read with node.id(). Samples without a preference are
        // skipped. A node may appear in several samples, but every non-null height it gets must be
        // the same.
        TreeMap<String, Integer> padPreferredHeight = new TreeMap<>();
        for (JunctionLanding landing : landings) {
            for (LandingSample sample : landing.samples()) {
                if (sample.preferredPublicConnectionSurfaceY() == null) {
                    continue;
                }
                Integer previous = padPreferredHeight.putIfAbsent(
                        sample.nodeId(), sample.preferredPublicConnectionSurfaceY());
                require(previous == null
                                || previous.equals(sample.preferredPublicConnectionSurfaceY()),
                        "Receipt repeats a public access-height preference inconsistently");
            }
        }
        TreeMap<String, RoutedLink> linksById = new TreeMap<>();
        links.forEach(link -> require(linksById.put(link.id(), link) == null,
                "Receipt repeats a sidewalk routed link"));
        // Built once from all nodes. Its build and lookups count toward the sidewalk work ledger.
        PadSpatialIndex pads = PadSpatialIndex.build(nodes, work);
        TreeSet<String> solvedPads = new TreeSet<>();
        TreeSet<String> accessNodeIds = new TreeSet<>();
        for (SidewalkPort port : ports) {
            require(port.rootSha256().equals(port.canonicalRootSha256()),
                    "Sidewalk-port root differs from its canonical fields");
            // Both the pad id and the access node id must be new, so neither can be shared by two
            // ports.
            require(solvedPads.add(port.padId()) && accessNodeIds.add(port.accessNodeId()),
                    "Receipt repeats a sidewalk port");
            AccessNode node = nodesByPad.get(port.padId());
            require(node != null, "Sidewalk port has no exact access node");
            requireSidewalkPortAccessBinding(port, node);
            TerraceCorridorNetwork.Link incident = engineering.uniqueIncident(node.id(), node.padId());
            require(incident.id().equals(port.accessLinkId()),
                    "Sidewalk port is not bound to its unique incident access link");
            RoutedLink link = linksById.get(port.accessLinkId());
            require(link != null
                            && link.rootSha256().equals(port.routedLinkRootSha256())
                            && link.validationRootSha256().equals(port.validationRootSha256())
                            && link.corridorDomainRootSha256().equals(port.corridorDomainRootSha256()),
                    "Sidewalk port differs from its routed-link evidence");
            TerraceCorridorNetwork.Link networkLink = engineering.link(port.accessLinkId());
            // The incident link found from the node must be the same link the network holds under
            // the port's access link id.
            require(incident.equals(networkLink),
                    "Sidewalk port access link differs from the exact network");
            LocalRoadEngineeringGeometry.Result derived = engineering.engineering(incident.id());
            require(derived.stage() == LocalRoadEngineeringGeometry.Stage.PROVISIONAL
                            && derived.failures().isEmpty()
                            && derived.rootSha256().equals(port.engineeringRootSha256()),
                    "Sidewalk port differs from exact local-road engineering");
            // Null for building pads without a primary-trader hint. Those ports derive their cells
            // with no grade hint.
            CatalogPlacementTransform.WorldPosition start = sidewalkConnectorStart(
                    node, padPreferredHeight.get(node.id()));
            List<SidewalkCell> derivedCells = exactSidewalkPortCells(port.roadAccessAnchor(),
                    port.roadCenterline(), engineering.view(incident.id()),
                    engineering.globalOwnedSurfaceRoles(), link.corridorDomain(),
                    link.exactWriteDomain(), start, work);
            // List equality, so the stored cells must match the derivation in order as well as in
            // content.
            require(derivedCells.equals(port.surfaceCells()),
                    "Sidewalk port is not the canonical exact sidewalk handoff row");
            // Only public-space pads with a start get a raw connector start. Building pads skip
            // the grade-capacity check.
            CatalogPlacementTransform.WorldPosition rawPublicStart = node.padKind()
                    == ExactTerracePadResolver.PadKind.PUBLIC_SPACE && start != null
                    ? ExactAuthoredPublicAccessClosure.engineeredPublicConnectorStart(
                    start, node.roadAccessAnchor().lotBounds(),
                    new CatalogPlacementTransform.WorldPosition(
                            port.center().x(), port.center().y(), port.center().z()),
                    port.facing()) : null;
            require(rawPublicStart == null
                            || ExactAuthoredPublicAccessClosure.hasLandingSafeConnectorGradeCapacity(
                            rawPublicStart, new CatalogPlacementTransform.WorldPosition(
                                    port.center().x(), port.center().y(), port.center().z()),
                            port.facing()),
                    "Receipt public-space connector lacks landing-safe block-grade capacity");
            require(port.connectorEndLandingSurfaceCells().equals(
                            connectorEndLandingCells(port.surfaceCells(), port.facing())),
                    "Sidewalk port connector END landing differs from its canonical cells");
            requireConnectorEndLandingAdmissible(port.connectorEndLandingSurfaceCells(), port.surfaceCells(),
                    port.roadAccessAnchor(), link, engineering.globalOwnedSurfaceRoles());
            // Every surface cell is probed, and each probe counts as spatial work.
            for (SidewalkCell cell : port.surfaceCells()) {
                require(!pads.contains(cell, work), "Sidewalk port enters a receipt pad");
            }
        }
        // Each port already found its node, so solved pads are a subset of the node pads. Equality
        // adds that no access pad is left without a port.
        require(solvedPads.equals(nodesByPad.keySet()),
                "Sidewalk ports do not form a 1:1 closure of exact access pads");
        // Replayed and checked work must equal the receipt counters exactly, not just stay under
        // them.
        work.requireEquals(counters);
    }

    /**
     * Connector start point for an access node's sidewalk handoff; null for building pads that
     * use no grade hint.
     */
    private static CatalogPlacementTransform.WorldPosition sidewalkConnectorStart(
            AccessNode node, Integer publicPreferredSurfaceY) {
        Objects.requireNonNull(node, "sidewalk connector access node");
        // Building pads get a grade hint only when they are primary-trader 48 by 48 lots;
        // otherwise the result is null. Public-space pads always need a preferred height.
        if (node.padKind() == ExactTerracePadResolver.PadKind.BUILDING) {
            return usesPrimaryTraderGradeHint(node)
                    ? buildingPadSideCapacityHint(node.roadAccessAnchor())
                    : null;
        }
        require(publicPreferredSurfaceY != null,
                "Public-space access node lacks its preferred connector surface");
        SurfaceMesh.Point side = TerracedCoarseLayoutSolver.publicAccessPoint(
                node.roadAccessAnchor().lotBounds(), node.facing());
        return new CatalogPlacementTransform.WorldPosition(
                side.x(), publicPreferredSurfaceY, side.z());
    }

    /**
     * Building-side point just outside the lot on its access side, at the anchor column and the
     * road-surface height, used to obtain a grade hint.
     */
    private static CatalogPlacementTransform.WorldPosition buildingPadSideCapacityHint(
            TerracedCoarseLayoutSolver.RoadAccessAnchor anchor) {
        Objects.requireNonNull(anchor, "building connector road-access anchor");
        TerracedCoarseLayoutSolver.BlockRect lot = anchor.lotBounds();
        // The switch must cover every facing. West and east move one column past the lot edge;
        // north and south keep the anchor column.
        int x = switch (anchor.facing()) {
                    case NORTH, SOUTH -> anchor.blockX();
                    // One block outside the minimum edge, for example minX 100 gives x 99.
                    // subtractExact throws instead of wrapping at Integer.MIN_VALUE.
                    case WEST -> Math.subtractExact(lot.minX(), 1);
                    // The exclusive maximum is already the first column outside the lot.
                    case EAST -> lot.maxXExclusive();
                };
        int z = switch (anchor.facing()) {
                    case NORTH -> Math.subtractExact(lot.minZ(), 1);
                    case SOUTH -> lot.maxZExclusive();
                    case WEST, EAST -> anchor.blockZ();
                };
        return new CatalogPlacementTransform.WorldPosition(
                x, anchor.roadSurfaceY(), z);
    }

    /** True for a primary-trader building pad on a 48 by 48 block lot. */
    private static boolean usesPrimaryTraderGradeHint(AccessNode node) {
        Objects.requireNonNull(node, "primary-trader grade-hint access node");
        TerracedCoarseLayoutSolver.BlockRect lot = node.roadAccessAnchor().lotBounds();
        // The lot must be exactly 48 by 48; a 47 or 49 block side gets no hint.
        return node.padKind() == ExactTerracePadResolver.PadKind.BUILDING
                && node.primaryTrader()
                && lot.widthBlocks() == 48
                && lot.depthBlocks() == 48;
    }

    /**
     * Checks that receipt routed links close the exact network link set. Each link's validation
     * roots are rebuilt, and all router, validation and sidewalk work must sum to the recorded
     * counters. That sum covers the selected route-feedback attempt plus every rejected or
     * discarded attempt.
     */
    private static void requireRoutedLinkClosure(List<RoutedLink> links,
                                                 TerraceCorridorNetwork.Network network,
                                                 FiniteRetainingClosure retainingClosure,
                                                 List<AccessNode> accessNodes,
                                                 String terrainRootSha256,
                                                 RouterPolicy router,
                                                 LandingRouteFeedbackPortfolio selected,
                                                 WorkCounters counters) {
        Objects.requireNonNull(router, "routed-link router policy");
        String routerPolicyRootSha256 = router.bindingRootSha256();
        require(network.terrainRootSha256().equals(terrainRootSha256),
                "Exact network differs from the receipt terrain root");
        List<RoutedLink> canonicalLinks = links.stream()
                .sorted(Comparator.comparing(RoutedLink::id))
                .toList();
        require(links.equals(canonicalLinks), "Receipt routed links are not canonical");
        TreeMap<String, RoutedLink> receiptLinks = new TreeMap<>();
        for (RoutedLink link : links) {
            require(link != null && receiptLinks.put(link.id(), link) == null,
                    "Receipt repeats a routed link");
        }
        TreeMap<String, TerraceCorridorNetwork.Link> networkLinks = new TreeMap<>();
        // Counts each link end once, so a node's degree is the number of link ends at it. A degree
        // above 1 marks that endpoint as shared.
        TreeMap<String, Integer> endpointDegrees = new TreeMap<>();
        for (TerraceCorridorNetwork.Link link : network.links()) {
            require(link != null && networkLinks.put(link.id(), link) == null,
                    "Exact network repeats a link");
            endpointDegrees.merge(link.from(), 1, Math::addExact);
            endpointDegrees.merge(link.to(), 1, Math::addExact);
        }
        TreeSet<String> accessNodeIds = new TreeSet<>();
        for (AccessNode node : accessNodes) {
            require(accessNodeIds.add(node.id()),
                    "Routed-link closure repeats an access node");
        }
        // Equal key sets guarantee the networkLinks lookup inside the loop below never returns
        // null.
        require(receiptLinks.keySet().equals(networkLinks.keySet()),
                "Routed-link receipt does not exactly close the network link set");
        Objects.requireNonNull(selected, "landing route-feedback portfolio");
        require(!selected.exhausted()
                        && selected.routerPolicyRootSha256().equals(routerPolicyRootSha256),
                "Routed-link closure differs from its route-feedback portfolio");
        long expansions = 0L;
        long queuedStates = 0L;
        long candidates = 0L;
        long columnReads = 0L;
        long cellReads = 0L;
        long validationColumnReads = 0L;
        long validationCellReads = 0L;
        EvidenceClosureWork retainingWork = new EvidenceClosureWork();
        // selectedAttemptNumber is one-based; 0 or a value past the list size throws.
        LandingRouteFeedbackAttemptEvidence selectedAttempt =
                selected.attempts().get(selected.selectedAttemptNumber() - 1);
        // orElseThrow is only reached when the failure kind is NONE. Link roots are compared
        // sorted by root value, not by link id.
        require(selectedAttempt.failureKind() == LandingRouteFeedbackFailureKind.NONE
                        && selectedAttempt.completedNetworkRootSha256().orElseThrow()
                        .equals(network.rootSha256())
                        && selectedAttempt.completedLinkRoots().equals(receiptLinks.values().stream()
                        .map(RoutedLink::rootSha256)
                        .sorted()
                        .toList()),
                "Selected route-feedback attempt differs from final routed links");
        for (Map.Entry<String, RoutedLink> entry : receiptLinks.entrySet()) {
            RoutedLink receipt = entry.getValue();
            TerraceCorridorNetwork.Link networkLink = networkLinks.get(entry.getKey());
            require(receipt.rootSha256().equals(routedLinkRoot(receipt)),
                    "Routed-link evidence root differs from its fields");
            require(networkLink.terrainRootSha256().equals(terrainRootSha256),
                    "Network link differs from the receipt terrain root");
            require(receipt.fromNodeId().equals(networkLink.from())
                            && receipt.toNodeId().equals(networkLink.to()),
                    "Routed-link endpoints differ from the exact network link");
            require(receipt.variant() == networkLink.plan().variant(),
                    "Routed-link variant differs from the exact network plan");
            require(receipt.validationRootSha256().equals(
                            networkLink.validatedPlan().validationRootSha256()),
                    "Routed-link validation root differs from the exact network link");
            require(receipt.routerPolicyRootSha256().equals(routerPolicyRootSha256),
                    "Routed link differs from the receipt router-policy root");
            RoadCorridorPlanner.EndpointConstructionLanding landing =
                    new RoadCorridorPlanner.EndpointConstructionLanding(
                            receipt.startConstructionLandingRun(),
                            receipt.endConstructionLandingRun());
            require(RoadCorridorPlanner.endpointConstructionLandingWithinLimits(
                            landing, router.corridorLimits()),
                    "Routed-link endpoint-construction landing exceeds its router policy");
            // Landing geometry is checked against the centerline before any validation root is
            // rebuilt.
            requireEndpointLandingGeometry(networkLink.plan().centerline(),
                    landing.startRun(), landing.endRun(), null);
            // && binds tighter than ||, so the from-end counts as shared either when a retaining
            // closure exists and the from-node is an access node, or when its degree exceeds 1.
            // This root uses no shared endpoint construction. The root at 301 repeats the same
            // inputs with the network's shared endpoints, and each must match its own receipt
            // field.
            String originalValidationRoot = routedLinkValidationRoot(
                    terrainRootSha256, receipt.accessPolicyRootSha256(),
                    receipt.id() + "/search",
                    retainingClosure != null && accessNodeIds.contains(receipt.fromNodeId())
                            || endpointDegrees.getOrDefault(receipt.fromNodeId(), 0) > 1,
                    endpointDegrees.getOrDefault(receipt.toNodeId(), 0) > 1,
                    router, landing);
            require(originalValidationRoot.equals(receipt.originalValidationRootSha256()),
                    "Routed-link original validation differs from its unchanged base authority");
            RoadCorridorPlanner.SharedEndpointConstruction sharedEndpoints =
                    networkLink.validatedPlan().sharedEndpointConstruction();
            // Shared-endpoint checks count against the 64,000,000 retaining-work budget.
            requireSharedEndpointConstructionClosure(receipt, networkLink, sharedEndpoints,
                    networkLinks, network.nodes(), router, retainingWork);
            String validationRoot = routedLinkValidationRoot(
                    terrainRootSha256, receipt.accessPolicyRootSha256(),
                    receipt.id() + "/search",
                    retainingClosure != null && accessNodeIds.contains(receipt.fromNodeId())
                            || endpointDegrees.getOrDefault(receipt.fromNodeId(), 0) > 1,
                    endpointDegrees.getOrDefault(receipt.toNodeId(), 0) > 1,
                    router, landing, sharedEndpoints);
            require(validationRoot.equals(receipt.validationRootSha256()),
                    "Routed-link endpoint-construction landing differs from validation root");
            requireAcceptedTrace(receipt);
            requirePlanInsideRoutedDomain(receipt, networkLink.plan(), retainingWork);

            // Per-link sums are bounded here. The same ceilings apply again below once rejected
            // work is added, so each limit covers the whole portfolio.
            expansions = boundedAdd(expansions, receipt.expansions(), 2_000_000L,
                    "Routed-link expansion evidence exceeds its aggregate budget");
            queuedStates = boundedAdd(queuedStates, receipt.queuedStates(), 8_000_000L,
                    "Routed-link queue evidence exceeds its aggregate budget");
            candidates = boundedAdd(candidates, receipt.candidatesEvaluated(), 65_536L,
                    "Routed-link candidate evidence exceeds its aggregate budget");
            columnReads = boundedAdd(columnReads, receipt.routerColumnReads(), 1_048_576L,
                    "Routed-link column evidence exceeds its aggregate budget");
            cellReads = boundedAdd(cellReads, receipt.routerCellReads(), 16_777_216L,
                    "Routed-link cell evidence exceeds its aggregate budget");
            validationColumnReads = boundedAdd(
                    validationColumnReads, receipt.validationColumnReads(), 1_048_576L,
                    "Routed-link validation-column evidence exceeds its aggregate budget");
            validationCellReads = boundedAdd(
                    validationCellReads, receipt.validationCellReads(), 16_777_216L,
                    "Routed-link validation-cell evidence exceeds its aggregate budget");
        }
        // Links in the final receipt must account for exactly the selected attempt's work net of
        // its discarded route-choice work. Retaining-closure cell reads are added to the link
        // validation cells before the comparison.
        WorkCounters selectedDelta = workDelta(selectedAttempt.workCounters(),
                selectedAttempt.discardedRouteChoiceWork());
        long selectedRetainingCellReads = retainingClosure == null
                ? 0L : retainingClosure.validationCellReads();
        require(expansions == selectedDelta.routerExpansions()
                        && queuedStates == selectedDelta.routerQueuedStates()
                        && candidates == selectedDelta.routerCandidatesEvaluated()
                        && columnReads == selectedDelta.routerColumnReads()
                        && cellReads == selectedDelta.routerCellReads()
                        && validationColumnReads == selectedDelta.validationColumnReads()
                        && Math.addExact(validationCellReads, selectedRetainingCellReads)
                        == selectedDelta.validationCellReads(),
                "Selected route-feedback work differs from final routed-link counters");
        long rejectedExpansions = 0L;
        long rejectedQueuedStates = 0L;
        long rejectedCandidates = 0L;
        long rejectedColumnReads = 0L;
        long rejectedCellReads = 0L;
        long rejectedValidationColumnReads = 0L;
        long rejectedValidationCellReads = 0L;
        long sidewalkDerivations = 0L;
        long sidewalkCellReads = 0L;
        long sidewalkOwnerChecks = 0L;
        long sidewalkEndpointEntries = 0L;
        long sidewalkPadEntries = 0L;
        long sidewalkEndpointCandidates = 0L;
        long sidewalkSpatialChecks = 0L;
        // Sidewalk counters are summed in full from every attempt. For router and validation work,
        // a resolved attempt adds only its discarded work, since its kept work is already counted
        // through the final links. A rejected attempt adds everything. Example: a resolved attempt
        // with 500 expansions, 120 of them discarded, whose links account for 380, contributes 380
        // + 120 = 500.
        for (LandingRouteFeedbackAttemptEvidence evidence : selected.attempts()) {
            WorkCounters attemptWork = evidence.workCounters();
            // addExact throws on long overflow; the budgets are applied afterwards to the combined
            // totals.
            sidewalkDerivations = Math.addExact(
                    sidewalkDerivations, attemptWork.sidewalkEngineeringDerivations());
            sidewalkCellReads = Math.addExact(
                    sidewalkCellReads, attemptWork.sidewalkEngineeringCellReads());
            sidewalkOwnerChecks = Math.addExact(
                    sidewalkOwnerChecks, attemptWork.sidewalkOwnershipChecks());
            sidewalkEndpointEntries = Math.addExact(
                    sidewalkEndpointEntries, attemptWork.sidewalkEndpointIndexEntries());
            sidewalkPadEntries = Math.addExact(
                    sidewalkPadEntries, attemptWork.sidewalkPadIndexEntries());
            sidewalkEndpointCandidates = Math.addExact(
                    sidewalkEndpointCandidates, attemptWork.sidewalkPortCandidateReads());
            sidewalkSpatialChecks = Math.addExact(
                    sidewalkSpatialChecks, attemptWork.sidewalkSpatialChecks());
            WorkCounters countedWork = evidence.outcome()
                    == LandingRouteFeedbackOutcome.RESOLVED
                    ? evidence.discardedRouteChoiceWork() : attemptWork;
            rejectedExpansions = Math.addExact(
                    rejectedExpansions, countedWork.routerExpansions());
            rejectedQueuedStates = Math.addExact(
                    rejectedQueuedStates, countedWork.routerQueuedStates());
            rejectedCandidates = Math.addExact(
                    rejectedCandidates, countedWork.routerCandidatesEvaluated());
            rejectedColumnReads = Math.addExact(
                    rejectedColumnReads, countedWork.routerColumnReads());
            rejectedCellReads = Math.addExact(
                    rejectedCellReads, countedWork.routerCellReads());
            rejectedValidationColumnReads = Math.addExact(
                    rejectedValidationColumnReads, countedWork.validationColumnReads());
            rejectedValidationCellReads = Math.addExact(
                    rejectedValidationCellReads, countedWork.validationCellReads());
        }
        expansions = boundedAdd(expansions, rejectedExpansions, 2_000_000L,
                "Rejected route-feedback expansions exceed aggregate budget");
        queuedStates = boundedAdd(queuedStates, rejectedQueuedStates, 8_000_000L,
                "Rejected route-feedback queue work exceeds aggregate budget");
        candidates = boundedAdd(candidates, rejectedCandidates, 65_536L,
                "Rejected route-feedback candidates exceed aggregate budget");
        columnReads = boundedAdd(columnReads, rejectedColumnReads, 1_048_576L,
                "Rejected route-feedback column work exceeds aggregate budget");
        cellReads = boundedAdd(cellReads, rejectedCellReads, 16_777_216L,
                "Rejected route-feedback cell work exceeds aggregate budget");
        validationColumnReads = boundedAdd(validationColumnReads,
                rejectedValidationColumnReads, 1_048_576L,
                "Rejected route-feedback validation columns exceed aggregate budget");
        validationCellReads = boundedAdd(validationCellReads,
                rejectedValidationCellReads, 16_777_216L,
                "Rejected route-feedback validation cells exceed aggregate budget");
        // The retaining-closure reads were excluded from validationCellReads above, and only
        // matched on the selected-delta side. Here they join the final total.
        if (retainingClosure != null) {
            validationCellReads = boundedAdd(validationCellReads,
                    retainingClosure.validationCellReads(), 16_777_216L,
                    "Finite retaining validation-cell evidence exceeds its aggregate budget");
        }
        // All fourteen totals must equal the recorded counters. On failure the message lists the
        // rebuilt values next to the recorded ones.
        require(expansions == counters.routerExpansions()
                        && queuedStates == counters.routerQueuedStates()
                        && candidates == counters.routerCandidatesEvaluated()
                        && columnReads == counters.routerColumnReads()
                        && cellReads == counters.routerCellReads()
                        && validationColumnReads == counters.validationColumnReads()
                        && validationCellReads == counters.validationCellReads()
                        && sidewalkDerivations == counters.sidewalkEngineeringDerivations()
                        && sidewalkCellReads == counters.sidewalkEngineeringCellReads()
                        && sidewalkOwnerChecks == counters.sidewalkOwnershipChecks()
                        && sidewalkEndpointEntries == counters.sidewalkEndpointIndexEntries()
                        && sidewalkPadEntries == counters.sidewalkPadIndexEntries()
                        && sidewalkEndpointCandidates == counters.sidewalkPortCandidateReads()
                        && sidewalkSpatialChecks == counters.sidewalkSpatialChecks(),
                "Aggregate work receipt differs from its exact routed-link counters; reconstructed=["
                        + "router=" + expansions + "/" + queuedStates + "/" + candidates
                        + "/" + columnReads + "/" + cellReads
                        + ", validation=" + validationColumnReads + "/" + validationCellReads
                        + ", sidewalk=" + sidewalkDerivations + "/" + sidewalkCellReads
                        + "/" + sidewalkOwnerChecks + "/" + sidewalkEndpointEntries
                        + "/" + sidewalkPadEntries + "/" + sidewalkEndpointCandidates
                        + "/" + sidewalkSpatialChecks + "]; recorded=" + counters);
    }

    /** Validation root of a routed link without any shared endpoint construction. */
    private static String routedLinkValidationRoot(String terrainRootSha256, String accessPolicyRootSha256,
                                                   String searchId, boolean fromShared, boolean toShared,
                                                   RouterPolicy router,
                                                   RoadCorridorPlanner.EndpointConstructionLanding landing) {
        // Uses SharedEndpointConstruction.NONE, the form behind the original validation root.
        return routedLinkValidationRoot(terrainRootSha256, accessPolicyRootSha256, searchId,
                fromShared, toShared, router, landing,
                RoadCorridorPlanner.SharedEndpointConstruction.NONE);
    }
}
