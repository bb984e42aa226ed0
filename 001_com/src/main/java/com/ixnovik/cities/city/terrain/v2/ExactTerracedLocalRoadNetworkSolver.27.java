package com.ixnovik.cities.city.terrain.v2;
import com.ixnovik.cities.city.routing.RouterPolicy;
import com.ixnovik.cities.city.terrace.TerraceCorridorNetwork;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

public final class ExactTerracedLocalRoadNetworkSolver {

    public enum LandingSampleKind { CORRIDOR_NODE, ACCESS_NODE }

    /**
     * NOT_REQUESTED is used exactly when an edge needs no landing run. Each
     * REJECTED_COMPONENT_SPAN edge is paired with one height-coupling decision in the receipt.
     */
    public enum LandingJoinOutcome {
        NOT_REQUESTED, ACCEPTED, ALREADY_JOINED, REJECTED_COMPONENT_SPAN,
        REJECTED_SAMPLE_LIMIT, REJECTED_CUT_FILL_INTERVAL
    }

    /**
     * Only an ACCEPTED decision may carry the accepted coupling of its source edge.
     */
    private enum LandingHeightCouplingDecisionOutcome {
        EDGE_NOT_SHORT, SAME_SPATIAL_COMPONENT, AMBIGUOUS_COMPONENT_GRAPH,
        SAMPLE_LIMIT, COMBINED_SPAN, SAME_INDEPENDENT_ELEVATION,
        INDEPENDENT_GRADE_FITS, DISJOINT_FEASIBLE_INTERVALS, ACCEPTED
    }

    /** Unordered pair of edge endpoints, stored in lexical order. */
    private record EndpointPair(String first, String second) {
        private static EndpointPair of(String left, String right) {
            // The <= 0 test orders the ids lexically, so (b, a) and (a, b) give equal pairs. Equal
            // ids give (a, a).
            return left.compareTo(right) <= 0
                    ? new EndpointPair(left, right) : new EndpointPair(right, left);
        }
    }

    /**
     * This is an immutable result of the exact local-road solve. The constructor re-checks that
     * every part is bound to the same exact inputs and policies, and it throws on the first
     * mismatch.
     */
    public static final class Receipt {
        private final String coarseLayoutReceiptRootSha256;
        private final String exactTerrainDerivationIntentRootSha256;
        private final String exactTerraceSnapshotDerivationRootSha256;
        private final String exactTerracePadResolutionRootSha256;
        private final String planningBasisRootSha256;
        private final String catalogDemandReceiptRootSha256;
        private final String exactSourceDescriptorRootSha256;
        private final String exactReadClosureRootSha256;
        private final String naturalTerrainProfileRootSha256;
        private final String terraceTerrainSnapshotRootSha256;
        private final String terracedCityPolicyRootSha256;
        private final RouterPolicy routerPolicy;
        private final String routerPolicyRootSha256;
        private final SidewalkEngineeringContext sidewalkEngineering;
        private final String sidewalkEngineeringRootSha256;
        private final String corridorDomainRootSha256;
        private final JunctionLandingPolicyEvidence junctionLandingPolicy;
        private final String naturalTopologyRootSha256;
        private final String relocatedTopologyRootSha256;
        private final List<LandingEdgeDecision> landingEdgeDecisions;
        private final LandingHeightCouplingPortfolio landingHeightCouplingPortfolio;
        private final List<LandingHeightCouplingEvidence> landingHeightCouplings;
        private final LandingRouteFeedbackPortfolio landingRouteFeedbackPortfolio;
        private final HorizontalTopologyFeedbackPortfolio horizontalTopologyFeedbackPortfolio;
        private final PublicCityExitNode publicCityExitNode;
        private final List<AccessNode> accessNodes;
        private final List<SidewalkPort> sidewalkPorts;
        private final List<JunctionLanding> junctionLandings;
        private final List<RoutedLink> routedLinks;
        private final TerraceCorridorNetwork.Network network;
        private final FiniteRetainingClosure finiteRetainingClosure;
        private final WorkCounters workCounters;
        private final String rootSha256;

        private Receipt(
                String coarseLayoutRoot,
                String exactIntentRoot,
                String exactSnapshotRoot,
                String exactPadResolutionRoot,
                String planningBasisRoot,
                String catalogDemandRoot,
                String exactSourceDescriptorRoot,
                String exactReadClosureRoot,
                String naturalTerrainRoot,
                String terraceSnapshotRoot,
                String terracedCityPolicyRoot,
                RouterPolicy policy,
                String corridorDomainRoot,
                JunctionLandingPolicyEvidence policyEvidence,
                String naturalTopologyRoot,
                String relocatedTopologyRoot,
                List<LandingEdgeDecision> landingEdgeDecisionList,
                LandingHeightCouplingPortfolio heightCouplingPortfolio,
                LandingRouteFeedbackPortfolio routeFeedbackPortfolio,
                HorizontalTopologyFeedbackPortfolio horizontalTopologyFeedbackPortfolio,
                PublicCityExitNode exitNode,
                List<AccessNode> accessNodeList,
                List<SidewalkPort> sidewalkPortList,
                List<JunctionLanding> junctionLandingList,
                List<RoutedLink> routedLinkList,
                TerraceCorridorNetwork.Network network,
                FiniteRetainingClosure finiteRetainingClosure,
                WorkCounters counters,
                SidewalkEngineeringContext sidewalkContext) {
            coarseLayoutReceiptRootSha256 = requireRoot(coarseLayoutRoot, "coarse layout");
            exactTerrainDerivationIntentRootSha256 = requireRoot(exactIntentRoot, "exact intent");
            exactTerraceSnapshotDerivationRootSha256 = requireRoot(exactSnapshotRoot, "exact snapshot");
            exactTerracePadResolutionRootSha256 = requireRoot(
                    exactPadResolutionRoot, "exact pad resolution");
            planningBasisRootSha256 = requireRoot(planningBasisRoot, "planning basis");
            catalogDemandReceiptRootSha256 = requireRoot(catalogDemandRoot, "catalog demand");
            exactSourceDescriptorRootSha256 = requireRoot(
                    exactSourceDescriptorRoot, "exact source descriptor");
            exactReadClosureRootSha256 = requireRoot(exactReadClosureRoot, "exact read closure");
            naturalTerrainProfileRootSha256 = requireRoot(naturalTerrainRoot, "natural terrain");
            terraceTerrainSnapshotRootSha256 = requireRoot(terraceSnapshotRoot, "terrace snapshot");
            terracedCityPolicyRootSha256 = requireRoot(terracedCityPolicyRoot, "terraced-city policy");
            routerPolicy = Objects.requireNonNull(policy, "router policy");
            // The router policy root comes from the policy itself and is then cross-checked
            // against the terraced-city policy root.
            routerPolicyRootSha256 = requireRoot(routerPolicy.bindingRootSha256(), "router policy");
            requireRouterPolicyBinding(
                    routerPolicy, routerPolicyRootSha256, terracedCityPolicyRootSha256);
            final SidewalkEngineeringContext engineering =
                    Objects.requireNonNull(sidewalkContext, "sidewalk engineering context");
            sidewalkEngineering = engineering;
            sidewalkEngineeringRootSha256 = requireRoot(
                    engineering.rootSha256(), "sidewalk engineering context");
            corridorDomainRootSha256 = requireRoot(corridorDomainRoot, "corridor domain");
            junctionLandingPolicy = Objects.requireNonNull(
                    policyEvidence, "junction-landing policy");
            naturalTopologyRootSha256 = requireRoot(
                    naturalTopologyRoot, "natural local-road topology");
            relocatedTopologyRootSha256 = requireRoot(
                    relocatedTopologyRoot, "relocated local-road topology");
            // List.copyOf rejects null elements and fixes the element order the canonical checks
            // rely on.
            landingEdgeDecisions = List.copyOf(Objects.requireNonNull(
                    landingEdgeDecisionList, "junction-landing edge decisions"));
            landingHeightCouplingPortfolio = Objects.requireNonNull(
                    heightCouplingPortfolio,
                    "junction-landing height-coupling portfolio");
            // Only accepted couplings are held here. The full decision list stays in the
            // portfolio.
            landingHeightCouplings = landingHeightCouplingPortfolio.acceptedCouplings();
            landingRouteFeedbackPortfolio = Objects.requireNonNull(
                    routeFeedbackPortfolio, "landing route-feedback portfolio");
            // An exhausted portfolio cannot back a receipt. It must also be bound to the same
            // relocated topology and router policy root as this receipt.
            require(!landingRouteFeedbackPortfolio.exhausted()
                            && landingRouteFeedbackPortfolio.relocatedTopologyRootSha256()
                                    .equals(relocatedTopologyRootSha256)
                            && landingRouteFeedbackPortfolio.routerPolicyRootSha256()
                                    .equals(routerPolicyRootSha256),
                    "Receipt landing route-feedback portfolio differs from exact inputs");
            this.horizontalTopologyFeedbackPortfolio = horizontalTopologyFeedbackPortfolio;
            // Horizontal feedback is optional. When present, it must select the relocated
            // topology, while its landing route-feedback root is checked only for the form of 64
            // lowercase hex digits.
            if (this.horizontalTopologyFeedbackPortfolio != null) {
                require(this.horizontalTopologyFeedbackPortfolio
                                        .selectedTopologyRootSha256()
                                        .equals(relocatedTopologyRootSha256)
                                && this.horizontalTopologyFeedbackPortfolio
                                        .landingRouteFeedbackPortfolioRootSha256()
                                        .matches("[0-9a-f]{64}"),
                        "Receipt horizontal topology feedback differs from final topology");
            }
            publicCityExitNode = Objects.requireNonNull(
                    exitNode, "receipt public city-exit node");
            accessNodes = List.copyOf(Objects.requireNonNull(accessNodeList, "access nodes"));
            sidewalkPorts = List.copyOf(Objects.requireNonNull(
                    sidewalkPortList, "sidewalk ports"));
            junctionLandings = List.copyOf(Objects.requireNonNull(
                    junctionLandingList, "junction landings"));
            routedLinks = List.copyOf(Objects.requireNonNull(routedLinkList, "routed links"));
            this.network = Objects.requireNonNull(network, "local road network");
            this.finiteRetainingClosure = finiteRetainingClosure;
            workCounters = Objects.requireNonNull(counters, "local road work counters");
            // A finite retaining closure is present exactly when the road policy enables retained fill.
            require((routerPolicy.corridorLimits().fillLimits().enabled()
                            && routerPolicy.corridorLimits().maxRetainingHeight() > 0
                            ? 1 : 0)
                            == (this.finiteRetainingClosure != null ? 1 : 0),
                    "S6 finite retaining closure differs from its bound road policy");
            if (this.finiteRetainingClosure != null) {
                require(this.finiteRetainingClosure.networkRootSha256()
                                        .equals(this.network.rootSha256())
                                && this.finiteRetainingClosure.snapshotRootSha256()
                                        .equals(terraceTerrainSnapshotRootSha256)
                                && this.finiteRetainingClosure.routerPolicyRootSha256()
                                        .equals(routerPolicyRootSha256),
                        "S6 finite retaining closure differs from its exact inputs");
                // The closure lists port roots in sorted order, so the order of the ports in the
                // receipt does not matter, but every port, including repeats, must appear.
                require(this.finiteRetainingClosure.sidewalkPortRootsSha256()
                                .equals(sidewalkPorts.stream()
                                        .map(SidewalkPort::rootSha256).sorted().toList()),
                        "S6 finite retaining closure differs from its exact sidewalk ports");
            }
            // At least one access node is required, and at most 1024. Each access node has one
            // sidewalk port.
            require(accessNodes.size() >= 1 && accessNodes.size() <= 1024,
                    "Receipt access-node count exceeds budget");
            require(sidewalkPorts.size() == accessNodes.size(),
                    "Receipt sidewalk-port count differs from its access-node count");
            requirePublicCityExitClosure(
                    publicCityExitNode,
                    accessNodes,
                    sidewalkPorts,
                    routedLinks,
                    this.network,
                    this.finiteRetainingClosure,
                    exactTerrainDerivationIntentRootSha256,
                    exactTerraceSnapshotDerivationRootSha256);
            // There must be at least one route more than there are access nodes; for example, 3
            // access nodes need 4 to 8192 routes. addExact throws rather than wrap on overflow.
            require(routedLinks.size() >= Math.addExact(accessNodes.size(), 1)
                            && routedLinks.size() <= 8192,
                    "Receipt route count exceeds budget or target closure");
            // When horizontal topology feedback is present, its discarded work is removed through
            // workDelta before the routes are checked against the counters.
            requireRoutedLinkClosure(
                    routedLinks,
                    this.network,
                    this.finiteRetainingClosure,
                    accessNodes,
                    terraceTerrainSnapshotRootSha256,
                    routerPolicy,
                    landingRouteFeedbackPortfolio,
                    horizontalTopologyFeedbackPortfolio == null
                            ? workCounters
                            : workDelta(
                                    workCounters,
                                    horizontalTopologyFeedbackPortfolio.discardedWork()));
            // selectedAttemptNumber is 1-based. A value of 0, or one past the attempt list, throws
            // instead of picking an attempt.
            requireSidewalkPortClosure(
                    sidewalkPorts,
                    accessNodes,
                    routedLinks,
                    this.network,
                    routerPolicy,
                    engineering,
                    junctionLandings,
                    workDelta(
                            landingRouteFeedbackPortfolio.attempts()
                                    .get(landingRouteFeedbackPortfolio.selectedAttemptNumber() - 1)
                                    .workCounters(),
                            landingRouteFeedbackPortfolio.attempts()
                                    .get(landingRouteFeedbackPortfolio.selectedAttemptNumber() - 1)
                                    .discardedRouteChoiceWork()));
            // The budgets cap junction landings at 4096, landing edges at 8192 and height
            // couplings at 2048.
            require(junctionLandings.size() <= 4096,
                    "Receipt junction-landing count exceeds budget");
            require(landingEdgeDecisions.size() <= 8192,
                    "Receipt junction-landing edge count exceeds budget");
            require(landingHeightCouplings.size() <= 2048,
                    "Receipt junction-landing height-coupling count exceeds budget");
            // Edges must already arrive sorted by first and then second node id; the equals test
            // also checks their order.
            final List<LandingEdgeDecision> canonicalDecisions = landingEdgeDecisions.stream()
                    .sorted(Comparator.comparing(LandingEdgeDecision::firstNodeId)
                            .thenComparing(LandingEdgeDecision::secondNodeId)).toList();
            require(landingEdgeDecisions.equals(canonicalDecisions),
                    "Receipt junction-landing edges are not canonical");
            // Sorting alone lets (a, b) and (b, a) both appear. Comparing them as unordered pairs
            // rejects an edge that is listed twice in either direction.
            require(new HashSet<>(landingEdgeDecisions.stream()
                            .map(decision -> EndpointPair.of(
                                    decision.firstNodeId(), decision.secondNodeId()))
                            .toList()).size() == landingEdgeDecisions.size(),
                    "Receipt repeats a junction-landing edge");
            require(landingHeightCouplingPortfolio.policyRootSha256()
                            .equals(junctionLandingPolicy.rootSha256())
                            && landingHeightCouplingPortfolio.rootSha256().equals(
                                    landingHeightCouplingPortfolioRoot(
                                            landingHeightCouplingPortfolio)),
                    "Receipt height-coupling portfolio differs from its policy or fields");
            final List<LandingEdgeDecision> rejectedSpanDecisions = landingEdgeDecisions.stream()
                    .filter(edgeDecision -> edgeDecision.outcome()
                            == LandingJoinOutcome.REJECTED_COMPONENT_SPAN)
                    .toList();
            final List<LandingHeightCouplingDecisionEvidence> heightCouplingDecisions =
                    landingHeightCouplingPortfolio.decisions();
            // Height-coupling decisions run parallel, by index, to the REJECTED_COMPONENT_SPAN
            // edges in canonical edge order. Each must point at that exact edge object (identity,
            // not equals) and carry a unique edge key, so one missing or reordered decision fails
            // the whole receipt.
            require(heightCouplingDecisions.size() == rejectedSpanDecisions.size(),
                    "Receipt height-coupling portfolio is not complete for rejected-span edges");
            final TreeMap<String, LandingHeightCouplingDecisionEvidence> decisionByEdgeKey =
                    new TreeMap<>();
            for (int index = 0; index < heightCouplingDecisions.size(); ++index) {
                final LandingHeightCouplingDecisionEvidence decisionEvidence =
                        heightCouplingDecisions.get(index);
                final LandingEdgeDecision sourceDecision = rejectedSpanDecisions.get(index);
                require(decisionEvidence.sourceEdgeDecision == sourceDecision
                                && decisionEvidence.rootSha256().equals(
                                        landingHeightCouplingDecisionRoot(decisionEvidence))
                                && decisionByEdgeKey.put(
                                        decisionEvidence.edgeKey(), decisionEvidence) == null,
                        "Receipt height-coupling decision is not bound to its exact source edge");
            }
            // Couplings, like edges, must arrive already sorted by first and then second node id.
            final List<LandingHeightCouplingEvidence> canonicalCouplings =
                    landingHeightCouplings.stream()
                    .sorted(Comparator.comparing(LandingHeightCouplingEvidence::firstNodeId)
                            .thenComparing(LandingHeightCouplingEvidence::secondNodeId))
                    .toList();
            require(landingHeightCouplings.equals(canonicalCouplings),
                    "Receipt junction-landing height couplings are not canonical");
            final TreeMap<String, LandingHeightCouplingEvidence> couplingByComponent =
                    new TreeMap<>();
            final TreeSet<String> couplingEdgeKeys = new TreeSet<>();
            for (final LandingHeightCouplingEvidence coupling : landingHeightCouplings) {
                final LandingHeightCouplingDecisionEvidence decisionEvidenceOfCoupling =
                        decisionByEdgeKey.get(landingEdgeKey(coupling.sourceEdgeDecision));
                // A coupling must be the accepted coupling of an ACCEPTED decision on the same
                // source edge, under the same landing policy.
                require(coupling.rootSha256()
                                        .equals(landingHeightCouplingRoot(coupling))
                                && coupling.policyRootSha256().equals(junctionLandingPolicy.rootSha256())
                                && decisionEvidenceOfCoupling != null
                                && decisionEvidenceOfCoupling.outcome
                                        == LandingHeightCouplingDecisionOutcome.ACCEPTED
                                && decisionEvidenceOfCoupling.acceptedCoupling == coupling
                                && decisionEvidenceOfCoupling.sourceEdgeDecision
                                        == coupling.sourceEdgeDecision,
                        "Junction-landing height coupling differs from its decision or policy");
                // The NUL separator keeps keys such as "ab"+"c" and "a"+"bc" apart, as long as ids
                // contain no NUL.
                require(couplingEdgeKeys.add(coupling.firstNodeId() + "\0" + coupling.secondNodeId()),
                        "Receipt repeats a junction-landing height-coupling edge");
                // A component may take part in at most one coupling. A second put for the same
                // component would link three landings into a chain and is rejected. A coupling
                // whose two components are equal also fails here.
                require(couplingByComponent.put(
                                coupling.firstComponentNodeId(), coupling) == null
                                && couplingByComponent.put(
                                        coupling.secondComponentNodeId(), coupling) == null,
                        "Receipt contains a junction-landing height-coupling chain");
            }
            // Landings must arrive sorted by component node id.
            final List<JunctionLanding> canonicalLandings = junctionLandings.stream()
                    .sorted(Comparator.comparing(JunctionLanding::componentNodeId)).toList();
            require(junctionLandings.equals(canonicalLandings),
                    "Receipt junction landings are not canonical");
            final TreeSet<String> componentIds = new TreeSet<>();
            final TreeMap<String, TerraceCorridorNetwork.Node> nodeById = new TreeMap<>();
            this.network.nodes().forEach(node -> require(
                    nodeById.put(node.id(), node) == null, "Exact network repeats a node"));
            final TreeMap<String, AccessNode> accessNodeById = new TreeMap<>();
            accessNodes.forEach(node -> require(
                    accessNodeById.put(node.id(), node) == null,
                    "Receipt repeats an access node"));
            final LandingRouteFeedbackAttemptEvidence selectedAttempt = landingRouteFeedbackPortfolio
                    .attempts().get(landingRouteFeedbackPortfolio.selectedAttemptNumber() - 1);
            final TreeMap<String, LandingRouteHeightChoice> choiceByComponent = new TreeMap<>();
            // Each component id must appear in only one choice of the selected attempt. Its final
            // network node must sit exactly at the chosen elevation; Double.compare also separates
            // -0.0 from 0.0.
            for (final LandingRouteHeightChoice choice : selectedAttempt.assignment.choices()) {
                for (final String componentNodeId : choice.componentNodeIds()) {
                    require(choiceByComponent.put(componentNodeId, choice) == null,
                            "Selected route-feedback assignment repeats a component");
                    final TerraceCorridorNetwork.Node networkNode =
                            nodeById.get(componentNodeId);
                    require(networkNode != null && Double.compare(
                                    networkNode.position().surfaceY(), choice.elevation()) == 0,
                            "Selected route-feedback height differs from final network");
                }
            }
            final TreeSet<String> partitionNodeIds = new TreeSet<>();
            final TreeMap<String, String> componentOfNode = new TreeMap<>();
            final TreeMap<String, JunctionLanding> landingByComponent = new TreeMap<>();
            for (final JunctionLanding landing : junctionLandings) {
                require(landing.routerPolicyRootSha256().equals(routerPolicyRootSha256),
                        "Junction landing differs from the bound router policy");
                // The landing must hold the very choice object the selected assignment gives its
                // component, and that choice's root must match the one the landing records.
                require(landing.routeHeightChoice
                                == choiceByComponent.get(landing.componentNodeId())
                                && landing.routeHeightChoice.rootSha256()
                                        .equals(landing.routeHeightChoiceRootSha256()),
                        "Junction landing differs from selected route-feedback evidence");
                require(landing.junctionLandingPolicyRootSha256().equals(junctionLandingPolicy.rootSha256()),
                        "Junction landing differs from the bound landing policy");
                // The landing must repeat every landing-policy parameter: integers compared with
                // ==, doubles with Double.compare.
                require(landing.totalWidth() == junctionLandingPolicy.totalWidth()
                                && Double.compare(landing.flatLandingRun(), junctionLandingPolicy.flatLandingRun()) == 0
                                && Double.compare(landing.maximumGrade(), junctionLandingPolicy.maximumGrade()) == 0
                                && Double.compare(landing.maximumGradeChange(), junctionLandingPolicy.maximumGradeChange()) == 0
                                && Double.compare(landing.maximumSampleGap(), junctionLandingPolicy.maximumSampleGap()) == 0
                                && landing.maximumOpenCutDepth() == junctionLandingPolicy.maximumOpenCutDepth()
                                && Double.compare(landing.maximumOpenCutLength(), junctionLandingPolicy.maximumOpenCutLength()) == 0
                                && landing.maximumLocalFillDepth() == junctionLandingPolicy.maximumLocalFillDepth()
                                && landing.maximumComponentSpan() == junctionLandingPolicy.maximumComponentSpan(),
                        "Junction landing differs from its bound algorithm policy");
                require(componentIds.add(landing.componentNodeId()),
                        "Receipt repeats a junction-landing component");
                require(landingByComponent.put(landing.componentNodeId(), landing) == null,
                        "Receipt repeats a junction-landing component object");
                final LandingHeightCouplingEvidence couplingOfLanding =
                        couplingByComponent.get(landing.componentNodeId());
                // Reciprocity: a landing must hold exactly the coupling indexed under its
                // component, and null when no coupling names it.
                require(landing.heightCouplingEvidence == couplingOfLanding,
                        "Junction landing does not reciprocally bind its height coupling");
                final TreeSet<String> corridorNodeIds = landing.samples().stream()
                        .filter(candidate -> candidate.kind() == LandingSampleKind.CORRIDOR_NODE)
                        .map(LandingSample::nodeId)
                        .collect(Collectors.toCollection(TreeSet::new));
                // Each node id may be sampled by only one landing across the whole receipt, so the
                // samples partition the nodes they cover.
                for (final LandingSample sample : landing.samples()) {
                    require(partitionNodeIds.add(sample.nodeId()),
                            "Junction-landing samples do not form a partition");
                    require(sample.endpointBand().nodeId().equals(sample.nodeId())
                                    && sample.endpointBand().terraceTerrainSnapshotRootSha256()
                                            .equals(terraceTerrainSnapshotRootSha256)
                                    && sample.endpointBand().rootSha256().equals(
                                            landingBandRoot(sample.endpointBand())),
                            "Junction endpoint band differs from its exact snapshot or root");
                    final TerraceCorridorNetwork.Node networkNode =
                            nodeById.get(sample.nodeId());
                    require(networkNode != null, "Junction landing references a node outside the exact network");
                    // A sample keeps its natural x and z, while its final height is the landing's
                    // selected height. All nodes of one landing therefore share one surface
                    // height.
                    require(Double.compare(networkNode.position().x(),
                                            sample.naturalPosition().x()) == 0
                                    && Double.compare(networkNode.position().z(),
                                            sample.naturalPosition().z()) == 0
                                    && Double.compare(networkNode.position().surfaceY(),
                                            landing.selectedSurfaceY()) == 0,
                            "Junction landing differs from its final exact-network node");
                    final boolean accessSample = accessNodeById.containsKey(sample.nodeId());
                    // A sample is an ACCESS_NODE exactly when its id is a receipt access node.
                    require(accessSample == (sample.kind() == LandingSampleKind.ACCESS_NODE),
                            "Junction-landing sample kind differs from node role");
                    // An access sample must attach to a corridor node of its own landing. Only
                    // corridor samples enter componentOfNode, so access nodes never map to a
                    // component.
                    if (accessSample) {
                        require(corridorNodeIds.contains(sample.attachedCorridorNodeId()),
                                "Junction access attachment leaves its component");
                    } else {
                        require(componentOfNode.put(sample.nodeId(), landing.componentNodeId()) == null,
                                "Junction corridor node belongs to two components");
                    }
                }
            }
            // Every access node must be sampled by some landing. Together with the partition check
            // above, that makes it exactly one.
            require(partitionNodeIds.containsAll(accessNodeById.keySet())
                            && partitionNodeIds.stream().filter(accessNodeById::containsKey).count()
                                    == accessNodeById.size(),
                    "Every exact access node must appear in one junction landing");
            // Keys use the same NUL-separated first/second order as the coupling keys, and
            // canonical uniqueness means no entry is overwritten.
            final TreeMap<String, LandingEdgeDecision> edgeDecisionByKey = new TreeMap<>();
            for (final LandingEdgeDecision decision : landingEdgeDecisions) {
                edgeDecisionByKey.put(
                        decision.firstNodeId() + "\0" + decision.secondNodeId(), decision);
            }
            for (final LandingHeightCouplingEvidence coupling : landingHeightCouplings) {
                final LandingEdgeDecision decision = edgeDecisionByKey.get(
                        coupling.firstNodeId() + "\0" + coupling.secondNodeId());
                final LandingHeightCouplingDecisionEvidence decisionEvidence =
                        decisionByEdgeKey.get(landingEdgeKey(coupling.sourceEdgeDecision));
                require(decision != null
                                && decision == coupling.sourceEdgeDecision
                                && decisionEvidence != null
                                && decisionEvidence.sourceEdgeDecision == decision
                                && decisionEvidence.acceptedCoupling == coupling,
                        "Height coupling is not sourced by its bound rejected-span decision");
                // The coupling's components must be the components that its edge endpoints were
                // assigned by the corridor samples. An endpoint outside every landing maps to null
                // and fails unless the coupling also says null.
                require(Objects.equals(
                                componentOfNode.get(decision.firstNodeId()),
                                coupling.firstComponentNodeId())
                                && Objects.equals(
                                        componentOfNode.get(decision.secondNodeId()),
                                        coupling.secondComponentNodeId()),
                        "Height coupling changes its two spatial components");
                final JunctionLanding landing = landingByComponent.get(coupling.firstComponentNodeId());
                final JunctionLanding otherLanding = landingByComponent.get(coupling.secondComponentNodeId());
                // The two coupled landings must point back at this coupling, use its selection
                // evidence, and share one surface height and one route height choice.
                require(landing != null
                                && otherLanding != null
                                && landing.heightCouplingEvidence == coupling
                                && otherLanding.heightCouplingEvidence == coupling
                                && landing.selectionEvidence == coupling.firstSelectionEvidence
                                && otherLanding.selectionEvidence == coupling.secondSelectionEvidence
                                && landing.selectionEvidence.rootSha256()
                                        .equals(coupling.firstSelectionRootSha256())
                                && otherLanding.selectionEvidence.rootSha256()
                                        .equals(coupling.secondSelectionRootSha256())
                                && Double.compare(landing.selectedSurfaceY(),
                                        otherLanding.selectedSurfaceY()) == 0
                                && landing.routeHeightChoice == otherLanding.routeHeightChoice,
                        "Height coupling is not reciprocally bound to exactly two landings");
            }
            for (final LandingEdgeDecision decision : landingEdgeDecisions) {
                int endpointCount = 0;
                // An endpoint counts toward the landing only when its incidence reaches the policy
                // threshold, so the count is 0, 1 or 2.
                if (decision.firstIncidence() >= junctionLandingPolicy.incidenceThreshold()) {
                    ++endpointCount;
                }
                if (decision.secondIncidence() >= junctionLandingPolicy.incidenceThreshold()) {
                    ++endpointCount;
                }
                require(decision.landingEndpointCount() == endpointCount,
                        "Landing-edge endpoint count differs from incidence policy");
                // The required run, with n the count of landing endpoints (0, 1 or 2), is n times
                // the flat landing run, plus the rise over the maximum grade (a rise below 1.0
                // counts as 1.0), plus twice the maximum grade over the maximum grade change. For
                // example, with n = 2, run 4, rise 3, grade 0.1 and grade change 0.05, it is 8 +
                // 30 + 4 = 42. StrictMath keeps the result reproducible, because the stored value
                // must match it bit for bit.
                final double requiredRunFormula = endpointCount == 0 ? 0.0
                        : endpointCount * junctionLandingPolicy.flatLandingRun()
                                + StrictMath.max(1.0, decision.naturalRise())
                                        / junctionLandingPolicy.maximumGrade()
                                + 2.0 * junctionLandingPolicy.maximumGrade()
                                        / junctionLandingPolicy.maximumGradeChange();
                require(Double.compare(decision.requiredRun(), requiredRunFormula) == 0,
                        "Landing-edge required run differs from its policy formula");
                // This is an if-and-only-if: the outcome is NOT_REQUESTED exactly when no endpoint
                // qualifies or the natural run reaches the required run. The 1e-9 slack counts a
                // run just short as long enough; with a required run of 42, a natural run of 42 -
                // 1e-10 stays NOT_REQUESTED.
                require(((endpointCount > 0
                                && decision.naturalRun() + 1.0e-9 < decision.requiredRun()) ? 1 : 0)
                                == (decision.outcome() != LandingJoinOutcome.NOT_REQUESTED ? 1 : 0),
                        "Landing-edge outcome differs from its policy threshold");
                // Only decisions that report joining must have both endpoints in one final
                // component. A node outside every component maps to null, and two nulls compare
                // equal here.
                if (!decision.joinsComponent()) {
                    continue;
                }
                require(Objects.equals(componentOfNode.get(decision.firstNodeId()),
                                componentOfNode.get(decision.secondNodeId())),
                        "Accepted landing edge does not join one final component");
            }
            // The root is computed last, once every field is set and every check has passed.
            rootSha256 = canonicalRoot(this);
        }
    }
}
