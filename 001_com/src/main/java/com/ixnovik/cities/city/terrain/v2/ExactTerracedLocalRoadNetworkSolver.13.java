package com.ixnovik.cities.city.terrain.v2;
import com.ixnovik.cities.city.corridor.RoadCorridorPlanner;
import com.ixnovik.cities.city.terrace.TerraceCorridorNetwork;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.TreeSet;

public final class ExactTerracedLocalRoadNetworkSolver {

    public enum LandingSampleKind {
        CORRIDOR_NODE, ACCESS_NODE
    }

    public enum LandingJoinOutcome {
        NOT_REQUESTED, ACCEPTED, ALREADY_JOINED, REJECTED_COMPONENT_SPAN,
        REJECTED_SAMPLE_LIMIT, REJECTED_CUT_FILL_INTERVAL
    }

    private enum LandingHeightCouplingDecisionOutcome {
        EDGE_NOT_SHORT, SAME_SPATIAL_COMPONENT, AMBIGUOUS_COMPONENT_GRAPH, SAMPLE_LIMIT, COMBINED_SPAN,
        SAME_INDEPENDENT_ELEVATION, INDEPENDENT_GRADE_FITS, DISJOINT_FEASIBLE_INTERVALS, ACCEPTED
    }

    /**
     * The constructor rejects any non-finite bound or any minimum above the maximum. upperMedianY
     * is not required to lie between the two bounds.
     */
    private record LandingFeasibleInterval(
            double minimumY,
            double maximumY,
            double upperMedianY
    ) {
        private LandingFeasibleInterval {
            require(Double.isFinite(minimumY) && Double.isFinite(maximumY)
                            && Double.isFinite(upperMedianY)
                            && minimumY <= maximumY,
                    "Junction-landing feasible interval is invalid");
        }
    }

    /**
     * This rebuilds the topology with every landing component moved to the height its assignment
     * chooses. Horizontal positions, segments and attachments are kept as they are.
     */
    private static LandingTopology landingTopologyForAssignment(
            LandingPlanningState state,
            LandingRouteHeightAssignment assignment,
            MutableWork work
    ) {
        Objects.requireNonNull(state, "junction-landing planning state");
        Objects.requireNonNull(assignment, "junction-landing route assignment");
        // The assignment must come from this same planning state, matched by root hash.
        require(assignment.planningRootSha256().equals(state.rootSha256()),
                "Junction-landing route assignment differs from its planning state");
        // Base elevations are copied first, so any component the assignment does not cover keeps
        // its base height.
        TreeMap<String, Double> elevationByComponent = new TreeMap<>(state.baseElevationByComponent());
        TreeMap<String, LandingRouteHeightChoice> choiceByComponent = new TreeMap<>();
        for (LandingRouteHeightChoice choice : assignment.choices()) {
            work.addGraph("Junction landing feedback rewrite budget exceeded");
            for (String componentId : choice.componentNodeIds()) {
                // Each component may appear in at most one choice.
                require(choiceByComponent.put(componentId, choice) == null,
                        "Junction landing feedback component is repeated");
                // replace returns null for an absent key, so a choice naming a component that has
                // no base elevation is rejected.
                require(elevationByComponent.replace(componentId, choice.elevation()) != null,
                        "Junction landing feedback component is unknown");
            }
        }
        // Every component that has a selection must be covered by some choice.
        require(choiceByComponent.keySet().equals(state.selectionByComponent().keySet()),
                "Junction landing feedback assignment is incomplete");
        List<JunctionLanding> landings = new ArrayList<>();
        for (Map.Entry<String, List<LandingSample>> entry : state.samplesByComponent().entrySet()) {
            List<LandingSample> samples = entry.getValue();
            long corridorSampleCount = samples.stream()
                    .filter(sample -> sample.kind() == LandingSampleKind.CORRIDOR_NODE)
                    .count();
            boolean hasAccessSample = samples.stream()
                    .anyMatch(sample -> sample.kind() == LandingSampleKind.ACCESS_NODE);
            LandingHeightCouplingEvidence coupling = state.couplingByComponent().get(entry.getKey());
            // A lone corridor node without access nodes or a coupling needs no landing.
            if (corridorSampleCount <= 1L && !hasAccessSample && coupling == null) {
                continue;
            }
            landings.add(new JunctionLanding(entry.getKey(), samples,
                    elevationByComponent.get(entry.getKey()).doubleValue(), state.policy(),
                    state.routerPolicyRootSha256(), state.selectionByComponent().get(entry.getKey()), coupling,
                    choiceByComponent.get(entry.getKey())));
        }
        // Landings are sorted by component id so the output order is deterministic.
        landings.sort(Comparator.comparing(JunctionLanding::componentNodeId));
        TreeMap<String, TerraceCorridorNetwork.Node> relocatedNodes = new TreeMap<>();
        for (Map.Entry<String, TerraceCorridorNetwork.Node> entry : state.sourceTopology().nodes().entrySet()) {
            work.addGraph("Junction landing-node rewrite budget exceeded");
            String componentId = state.componentByNode().get(entry.getKey());
            RoadCorridorPlanner.Point naturalPosition = entry.getValue().position();
            // Nodes that belong to no landing component keep their natural position.
            RoadCorridorPlanner.Point position = componentId == null
                    ? naturalPosition
                    : new RoadCorridorPlanner.Point(naturalPosition.x(),
                            elevationByComponent.get(componentId).doubleValue(), naturalPosition.z());
            relocatedNodes.put(entry.getKey(), new TerraceCorridorNetwork.Node(entry.getKey(), position));
        }
        List<AccessNode> relocatedAccessNodes = new ArrayList<>(state.targets().size());
        for (Target target : state.targets()) {
            work.addGraph("Junction access-landing rewrite budget exceeded");
            AccessNode node = target.accessNode();
            // Every access node must map to a component that has an elevation. Otherwise unboxing
            // the missing value throws.
            double elevation = elevationByComponent.get(state.componentByNode().get(node.id()));
            RoadCorridorPlanner.Point naturalPosition = node.position();
            AccessNode relocated = new AccessNode(node.id(), node.padId(), node.ownerId(), node.padKind(),
                    node.facing(), new RoadCorridorPlanner.Point(naturalPosition.x(), elevation, naturalPosition.z()),
                    node.roadAccessAnchor(), node.primaryTrader(), node.insideCity(),
                    node.distanceFromCityBorderBlocks());
            relocatedAccessNodes.add(relocated);
            // Access nodes are also written into the node map, where they replace any entry with
            // the same id.
            relocatedNodes.put(relocated.id(), new TerraceCorridorNetwork.Node(relocated.id(), relocated.position()));
        }
        relocatedAccessNodes.sort(Comparator.comparing(AccessNode::id));
        Topology topology = state.sourceTopology();
        // The public city exit node takes its moved position from the relocated node map.
        return new LandingTopology(new Topology(Map.copyOf(relocatedNodes), List.copyOf(relocatedAccessNodes),
                topology.attachments(), topology.corridorNodeIds(), topology.segments(),
                topology.horizontalPlacementEvidence(),
                topology.publicCityExitNode()
                        .withPosition(relocatedNodes.get(topology.publicCityExitNode().id()).position())),
                state.policy(), state.edgeDecisions(), state.heightCouplingPortfolio(), List.copyOf(landings), state,
                assignment);
    }

    private static List<LandingRouteHeightGroup> landingRouteHeightGroups(
            Map<String, LandingSelectionEvidence> selectionByComponent,
            Map<String, LandingHeightCouplingEvidence> couplingByComponent,
            Map<String, Double> baseElevationByComponent,
            JunctionLandingPolicyEvidence policy,
            MutableWork work
    ) {
        TreeSet<String> groupedComponents = new TreeSet<>();
        List<LandingRouteHeightGroup> groups = new ArrayList<>();
        // Components are visited in sorted id order, so grouping is deterministic.
        for (String componentId : new TreeSet<>(selectionByComponent.keySet())) {
            work.addGraph("Landing route-feedback group budget exceeded");
            // This skips a component that was already added as the partner of an earlier coupling.
            if (!groupedComponents.add(componentId)) {
                continue;
            }
            LandingHeightCouplingEvidence coupling = couplingByComponent.get(componentId);
            List<String> componentIds;
            List<Double> rankedElevations;
            String couplingRootSha256;
            if (coupling == null) {
                componentIds = List.of(componentId);
                // Sorting by the score order puts the preferred height at rank 0.
                rankedElevations = selectionByComponent.get(componentId).scores().stream()
                        .sorted()
                        .map(LandingElevationScore::elevation)
                        .toList();
                couplingRootSha256 = null;
            } else {
                // The pair is sorted, so the first id is the same whichever end is visited.
                componentIds = List.of(coupling.firstComponentNodeId(), coupling.secondComponentNodeId()).stream()
                        .sorted()
                        .toList();
                require(componentIds.contains(componentId), "Landing route-feedback coupling lost its component");
                // The partner component must not have been grouped already. If it was, it belongs
                // to a second coupling, which would make a chain.
                require(groupedComponents.add(componentIds.get(0).equals(componentId)
                                ? componentIds.get(1)
                                : componentIds.get(0)),
                        "Landing route-feedback coupling forms a chain");
                rankedElevations = coupling.combinedScores.stream()
                        .sorted()
                        .map(CoupledLandingElevationScore::elevation)
                        .toList();
                couplingRootSha256 = coupling.rootSha256();
            }
            List<String> componentRootSha256s = componentIds.stream()
                    .map(id -> Objects.requireNonNull(selectionByComponent.get(id),
                            "route-feedback component selection").rootSha256())
                    .toList();
            LandingRouteHeightGroup group = new LandingRouteHeightGroup(componentIds, componentRootSha256s,
                    couplingRootSha256, rankedElevations, policy);
            // Every component in a group must start at its rank-zero height. The base assignment
            // picks rank 0, and that must reproduce the base elevations.
            for (String groupComponentId : componentIds) {
                require(Double.compare(baseElevationByComponent.get(groupComponentId).doubleValue(),
                                group.rankedElevations().getFirst().doubleValue()) == 0,
                        "Landing route-feedback base height is not rank zero");
            }
            groups.add(group);
        }
        // Groups are sorted by id for a stable order.
        groups.sort(Comparator.comparing(LandingRouteHeightGroup::id));
        return List.copyOf(groups);
    }

    /**
     * This starts every group at rank 0, its most preferred height.
     */
    private static LandingRouteHeightAssignment baseLandingRouteHeightAssignment(
            LandingPlanningState state,
            MutableWork work
    ) {
        List<LandingRouteHeightChoice> choices = new ArrayList<>();
        for (LandingRouteHeightGroup group : state.heightGroups()) {
            work.addGraph("Landing route-feedback base assignment budget exceeded");
            choices.add(new LandingRouteHeightChoice(group, 0));
        }
        return new LandingRouteHeightAssignment(state.rootSha256(), choices);
    }

    /**
     * This returns a new assignment in which only the given group's choice is changed to the given
     * rank.
     */
    private static LandingRouteHeightAssignment replaceLandingRouteHeightChoice(
            LandingRouteHeightAssignment assignment,
            LandingRouteHeightGroup group,
            int preferenceRank,
            MutableWork work
    ) {
        List<LandingRouteHeightChoice> choices = new ArrayList<>(assignment.choices().size());
        boolean replaced = false;
        for (LandingRouteHeightChoice choice : assignment.choices()) {
            work.addGraph("Landing route-feedback assignment rewrite budget exceeded");
            if (choice.groupId().equals(group.id())) {
                // The group must still carry the root the choice was made against.
                require(choice.groupRootSha256().equals(group.rootSha256()),
                        "Landing route-feedback group root changed during search");
                choices.add(new LandingRouteHeightChoice(group, preferenceRank));
                replaced = true;
            } else {
                choices.add(choice);
            }
        }
        // The group must be present in the assignment.
        require(replaced, "Landing route-feedback assignment lacks its failed-link group");
        return new LandingRouteHeightAssignment(assignment.planningRootSha256(), choices);
    }

    /**
     * This overload runs without a work budget.
     */
    static double selectJunctionLandingElevation(
            List<LandingSample> samples,
            int maximumOpenCutDepth,
            int maximumLocalFillDepth
    ) {
        LandingFeasibleInterval interval = landingFeasibleInterval(samples, maximumOpenCutDepth,
                maximumLocalFillDepth, null);
        // The upper median is clamped into the feasible interval. The record does not require it
        // to lie inside. With an interval of 62..66 and a median of 70, the result is 66.
        return StrictMath.max(interval.minimumY(), StrictMath.min(interval.upperMedianY(), interval.maximumY()));
    }

    private static LandingSelectionEvidence selectJunctionLandingElevation(
            List<LandingSample> samples,
            JunctionLandingPolicyEvidence policy,
            MutableWork work
    ) {
        Objects.requireNonNull(policy, "junction landing selection policy");
        Objects.requireNonNull(work, "junction landing selection work");
        LandingFeasibleInterval interval = landingFeasibleInterval(samples, policy.maximumOpenCutDepth(),
                policy.maximumLocalFillDepth(), work);
        // The 1e-9 slack keeps floating-point noise from dropping a valid integer height. A
        // minimum of 63.0000000004 rounds up to 63 rather than 64, and a maximum of 65.9999999996
        // rounds down to 66 rather than 65.
        int minimumElevation = (int) StrictMath.ceil(interval.minimumY() - 1e-09);
        int maximumElevation = (int) StrictMath.floor(interval.maximumY() + 1e-09);
        require(minimumElevation <= maximumElevation, "Junction landing has no representable integral elevation");
        // The count of integral candidates may not exceed cut depth plus fill depth plus one. For
        // example, cut 3 and fill 2 allow at most 6 heights. The sums use long so that large
        // policy values cannot overflow int.
        require((long) maximumElevation - minimumElevation + 1L
                        <= (long) policy.maximumOpenCutDepth() + policy.maximumLocalFillDepth() + 1L,
                "Junction landing height-variant budget exceeded");
        List<LandingElevationScore> scores = new ArrayList<>();
        // One score is produced per integral height in the feasible range.
        for (int elevation = minimumElevation; elevation <= maximumElevation; elevation++) {
            work.addGraph("Junction landing height-variant budget exceeded");
            scores.add(landingElevationScore(samples, elevation, interval.upperMedianY(),
                    policy.maximumOpenCutDepth(), policy.maximumOpenCutLength(), policy.maximumLocalFillDepth(),
                    work));
        }
        // The range holds at least one integer after the check above, so scores is never empty
        // here.
        LandingElevationScore best = scores.stream().min(LandingElevationScore::compareTo).orElseThrow();
        return new LandingSelectionEvidence(landingSamplesRoot(samples), policy, scores, best.elevation());
    }

    private static LandingHeightCouplingPortfolio selectBoundedLandingHeightCouplings(
            Map<String, TerraceCorridorNetwork.Node> nodes,
            List<LandingEdgeDecision> edgeDecisions,
            TreeMap<String, String> components,
            Map<String, List<LandingSample>> samplesByComponent,
            Map<String, LandingSelectionEvidence> selectionByComponent,
            JunctionLandingPolicyEvidence policy,
            MutableWork work
    ) {
        Map<String, TerraceCorridorNetwork.Node> topologyNodes
                = Map.copyOf(Objects.requireNonNull(nodes, "height-coupling topology nodes"));
        Objects.requireNonNull(edgeDecisions, "height-coupling edge decisions");
        Objects.requireNonNull(components, "height-coupling components");
        Objects.requireNonNull(samplesByComponent, "height-coupling samples");
        Objects.requireNonNull(selectionByComponent, "height-coupling selections");
        Objects.requireNonNull(policy, "height-coupling policy");
        Objects.requireNonNull(work, "height-coupling work");
        // Decisions are ordered by node ids before filtering, so the evidence order does not
        // depend on the caller's list order.
        List<LandingEdgeDecision> spanRejections = edgeDecisions.stream()
                .sorted(Comparator.comparing(LandingEdgeDecision::firstNodeId)
                        .thenComparing(LandingEdgeDecision::secondNodeId))
                .toList()
                .stream()
                .filter(decision -> decision.outcome() == LandingJoinOutcome.REJECTED_COMPONENT_SPAN)
                .toList();
        TreeMap<String, String> firstComponentByEdge = new TreeMap<>();
        TreeMap<String, String> secondComponentByEdge = new TreeMap<>();
        // Each entry is the extent array described at landingHeightCouplingExtent.
        TreeMap<String, int[]> extentByEdge = new TreeMap<>();
        // Number of short inter-component edges touching each component.
        TreeMap<String, Integer> shortEdgeDegree = new TreeMap<>();
        for (LandingEdgeDecision decision : spanRejections) {
            work.addGraph("Junction landing height-coupling graph budget exceeded");
            String edgeKey = landingEdgeKey(decision);
            String firstComponent = find(components, decision.firstNodeId(), work);
            String secondComponent = find(components, decision.secondNodeId(), work);
            firstComponentByEdge.put(edgeKey, firstComponent);
            secondComponentByEdge.put(edgeKey, secondComponent);
            extentByEdge.put(edgeKey, landingHeightCouplingExtent(
                    Objects.requireNonNull(samplesByComponent.get(firstComponent), "first height-coupling samples"),
                    Objects.requireNonNull(samplesByComponent.get(secondComponent), "second height-coupling samples"),
                    firstComponent.equals(secondComponent), work));
            // Only short edges between distinct components count toward degree. The same 1e-9
            // tolerance is used below, so the degree count and the EDGE_NOT_SHORT test agree.
            if (decision.naturalRun() <= policy.maximumComponentSpan() + 1e-09
                    && !firstComponent.equals(secondComponent)) {
                shortEdgeDegree.merge(firstComponent, 1, Math::addExact);
                shortEdgeDegree.merge(secondComponent, 1, Math::addExact);
            }
        }
        List<LandingHeightCouplingDecisionEvidence> decisions = new ArrayList<>();
        for (LandingEdgeDecision decision : spanRejections) {
            work.addGraph("Junction landing height-coupling decision budget exceeded");
            String edgeKey = landingEdgeKey(decision);
            String firstComponent = firstComponentByEdge.get(edgeKey);
            String secondComponent = secondComponentByEdge.get(edgeKey);
            List<LandingSample> firstSamples = Objects.requireNonNull(samplesByComponent.get(firstComponent),
                    "first height-coupling samples");
            List<LandingSample> secondSamples = Objects.requireNonNull(samplesByComponent.get(secondComponent),
                    "second height-coupling samples");
            LandingSelectionEvidence firstSelection = Objects.requireNonNull(
                    selectionByComponent.get(firstComponent), "first height-coupling selection");
            LandingSelectionEvidence secondSelection = Objects.requireNonNull(
                    selectionByComponent.get(secondComponent), "second height-coupling selection");
            int[] extent = extentByEdge.get(edgeKey);
            int firstDegree = shortEdgeDegree.getOrDefault(firstComponent, 0);
            int secondDegree = shortEdgeDegree.getOrDefault(secondComponent, 0);
            boolean gradeEvaluated = false;
            boolean scoresCombined = false;
            // These zeros are recorded as-is in the evidence whenever the grade check is not
            // reached.
            double edgeRun = 0.0;
            double firstLandingRun = 0.0;
            double secondLandingRun = 0.0;
            double requiredRun = 0.0;
            int combinedScoreCount = 0;
            LandingHeightCouplingEvidence accepted = null;
            LandingHeightCouplingDecisionOutcome outcome;
            // Checks run in a fixed order, and the first failing check decides the outcome.
            if (decision.naturalRun() > policy.maximumComponentSpan() + 1e-09) {
                outcome = LandingHeightCouplingDecisionOutcome.EDGE_NOT_SHORT;
            } else if (firstComponent.equals(secondComponent)) {
                outcome = LandingHeightCouplingDecisionOutcome.SAME_SPATIAL_COMPONENT;
            } else if (firstDegree == 1 && secondDegree == 1) {
                if (extent[4] > policy.maximumSamples()) {
                    outcome = LandingHeightCouplingDecisionOutcome.SAMPLE_LIMIT;
                } else if ((long) extent[1] - extent[0] <= policy.maximumHeightCouplingSpan()
                        && (long) extent[3] - extent[2] <= policy.maximumHeightCouplingSpan()) {
                    // Equal independent heights need no grade between them.
                    if (Double.compare(firstSelection.selectedElevation(), secondSelection.selectedElevation()) == 0) {
                        outcome = LandingHeightCouplingDecisionOutcome.SAME_INDEPENDENT_ELEVATION;
                    } else {
                        RoadCorridorPlanner.Point firstPosition = Objects.requireNonNull(
                                topologyNodes.get(decision.firstNodeId()),
                                "height-coupling first topology node").position();
                        RoadCorridorPlanner.Point secondPosition = Objects.requireNonNull(
                                topologyNodes.get(decision.secondNodeId()),
                                "height-coupling second topology node").position();
                        edgeRun = StrictMath.hypot(secondPosition.x() - firstPosition.x(),
                                secondPosition.z() - firstPosition.z());
                        // The recomputed horizontal run must match the decision's run exactly. The
                        // topology nodes must therefore keep the same x and z values the decision
                        // was measured from.
                        require(Double.compare(edgeRun, decision.naturalRun()) == 0,
                                "Height-coupling edge run differs from the relocated topology");
                        firstLandingRun = endpointLandingRun(firstPosition, secondPosition, decision.firstIncidence(),
                                firstSamples.stream().map(LandingSample::naturalPosition).toList(),
                                policy.flatLandingRun(), work);
                        secondLandingRun = endpointLandingRun(secondPosition, firstPosition,
                                decision.secondIncidence(),
                                secondSamples.stream().map(LandingSample::naturalPosition).toList(),
                                policy.flatLandingRun(), work);
                        // Run needed for the height difference at maximum grade plus both grade transitions.
                        requiredRun = StrictMath.abs(secondSelection.selectedElevation()
                                - firstSelection.selectedElevation()) / policy.maximumGrade()
                                + 2.0 * policy.maximumGrade() / policy.maximumGradeChange();
                        gradeEvaluated = true;
                        // The edge must hold the required run after subtracting both flat landing
                        // runs. The 1e-9 slack keeps an exact fit from failing on rounding.
                        if (edgeRun - firstLandingRun - secondLandingRun + 1e-09 >= requiredRun) {
                            outcome = LandingHeightCouplingDecisionOutcome.INDEPENDENT_GRADE_FITS;
                        } else {
                            List<CoupledLandingElevationScore> combinedScores
                                    = combinedLandingElevationScores(firstSelection, secondSelection, work);
                            scoresCombined = true;
                            combinedScoreCount = combinedScores.size();
                            // The result is empty when the two selections share no candidate
                            // elevation.
                            if (combinedScores.isEmpty()) {
                                outcome = LandingHeightCouplingDecisionOutcome.DISJOINT_FEASIBLE_INTERVALS;
                            } else {
                                CoupledLandingElevationScore best = combinedScores.stream()
                                        .min(CoupledLandingElevationScore::compareTo).orElseThrow();
                                accepted = new LandingHeightCouplingEvidence(decision, firstComponent,
                                        secondComponent, firstSelection, secondSelection, edgeRun, firstLandingRun,
                                        secondLandingRun, requiredRun, extent[4], extent[0], extent[1], extent[2],
                                        extent[3], combinedScores, best.elevation(), policy);
                                outcome = LandingHeightCouplingDecisionOutcome.ACCEPTED;
                            }
                        }
                    }
                } else {
                    outcome = LandingHeightCouplingDecisionOutcome.COMBINED_SPAN;
                }
            } else {
                outcome = LandingHeightCouplingDecisionOutcome.AMBIGUOUS_COMPONENT_GRAPH;
            }
            decisions.add(new LandingHeightCouplingDecisionEvidence(decision, firstComponent, secondComponent,
                    firstSelection, secondSelection, firstDegree, secondDegree, extent[4], extent[0], extent[1],
                    extent[2], extent[3], gradeEvaluated, edgeRun, firstLandingRun, secondLandingRun, requiredRun,
                    scoresCombined, combinedScoreCount, outcome, accepted, policy));
        }
        return new LandingHeightCouplingPortfolio(decisions, policy);
    }

    private static String landingEdgeKey(LandingEdgeDecision decision) {
        // The NUL separator keeps pairs such as ("ab", "c") and ("a", "bc") from sharing one key,
        // provided ids contain no NUL.
        return decision.firstNodeId() + "\0" + decision.secondNodeId();
    }

    // Returns {minimumX, maximumX, minimumZ, maximumZ, sampleCount} over both sample lists,
    // or over the first list only when both belong to the same component.
    private static int[] landingHeightCouplingExtent(
            List<LandingSample> firstSamples,
            List<LandingSample> secondSamples,
            boolean sameComponent,
            MutableWork work
    ) {
        int minimumX = Integer.MAX_VALUE;
        int maximumX = Integer.MIN_VALUE;
        int minimumZ = Integer.MAX_VALUE;
        int maximumZ = Integer.MIN_VALUE;
        int sampleCount = 0;
        // When both ends lie in the same component, only the first list is read, so samples are
        // never counted twice.
        for (int pass = 0; pass < (sameComponent ? 1 : 2); pass++) {
            for (LandingSample sample : pass == 0 ? firstSamples : secondSamples) {
                work.addGraph("Junction landing height-coupling extent budget exceeded");
                int x = floor(sample.naturalPosition().x());
                int z = floor(sample.naturalPosition().z());
                minimumX = Math.min(minimumX, x);
                maximumX = Math.max(maximumX, x);
                minimumZ = Math.min(minimumZ, z);
                maximumZ = Math.max(maximumZ, z);
                sampleCount = Math.addExact(sampleCount, 1);
            }
        }
        // At least one sample is required. Otherwise the extents would stay at their Integer
        // sentinels.
        require(sampleCount > 0, "Height-coupling extent has no samples");
        return new int[]{minimumX, maximumX, minimumZ, maximumZ, sampleCount};
    }

    private static List<CoupledLandingElevationScore> combinedLandingElevationScores(
            LandingSelectionEvidence firstSelection,
            LandingSelectionEvidence secondSelection,
            MutableWork work
    ) {
        // Elevations are matched by exact Double equality. A repeated elevation within one
        // selection is rejected.
        TreeMap<Double, LandingElevationScore> secondByElevation = new TreeMap<>();
        for (LandingElevationScore score : secondSelection.scores()) {
            // work may be null, in which case no budget is charged.
            if (work != null) {
                work.addGraph("Junction landing height-coupling index budget exceeded");
            }
            require(secondByElevation.put(score.elevation(), score) == null,
                    "Height-coupling selection repeats an elevation");
        }
        List<CoupledLandingElevationScore> combined = new ArrayList<>();
        for (LandingElevationScore score : firstSelection.scores()) {
            if (work != null) {
                work.addGraph("Junction landing height-coupling score budget exceeded");
            }
            LandingElevationScore other = secondByElevation.get(score.elevation());
            if (other == null) {
                continue;
            }
            // Per-component costs are summed, while the longest open-cut run is the larger of the
            // two. addExact throws rather than wrapping on overflow.
            combined.add(new CoupledLandingElevationScore(score.elevation(),
                    Math.addExact(score.unsafeReferences(), other.unsafeReferences()),
                    score.excessEstimatedOpenCutRun() + other.excessEstimatedOpenCutRun(),
                    Math.addExact(score.publicPadPreferenceMismatches(), other.publicPadPreferenceMismatches()),
                    Math.addExact(score.publicPadPreferenceDistance(), other.publicPadPreferenceDistance()),
                    StrictMath.max(score.maximumEstimatedOpenCutRun(), other.maximumEstimatedOpenCutRun()),
                    Math.addExact(score.cutReferences(), other.cutReferences()),
                    Math.addExact(score.totalEarthwork(), other.totalEarthwork()),
                    Math.addExact(score.cutFillImbalance(), other.cutFillImbalance()),
                    score.medianDistance() + other.medianDistance()));
        }
        return List.copyOf(combined);
    }
}
