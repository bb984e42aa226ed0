package com.ixnovik.cities.city.terrain.v2;
import com.ixnovik.cities.city.corridor.RoadCorridorPlanner;
import com.ixnovik.cities.city.routing.LocalRoadRouter;

import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Objects;
import java.util.TreeMap;
import java.util.TreeSet;

public final class ExactTerracedLocalRoadNetworkSolver {

    /** A sidewalk-port cell, ordered by x, then z, then y. */
    public record SidewalkCell(int x, int y, int z) implements Comparable<SidewalkCell> {
        public SidewalkCell {
            // Casting to long before Math.abs matters because Math.abs(Integer.MIN_VALUE) stays
            // negative and would pass the bound; in long it is 2147483648 and is rejected.
            require(Math.abs((long) x) <= 30_000_000L
                    && Math.abs((long) z) <= 30_000_000L,
                    "Sidewalk-port cell exceeds the world domain");
            // The vertical range is -4096 to 4095 inclusive, 8192 levels; x and z may each span
            // plus or minus 30,000,000.
            require(y >= -4096 && y <= 4095,
                    "Sidewalk-port cell exceeds the supported vertical domain");
        }

        /**
         * This returns 0 only when x, z and y all match, so it agrees with record equality and a
         * sorted set never merges two distinct cells.
         */
        @Override public int compareTo(SidewalkCell other) {
            int result = Integer.compare(x, other.x);
            if (result == 0) result = Integer.compare(z, other.z);
            return result == 0 ? Integer.compare(y, other.y) : result;
        }
    }

    /** One boundary cell of a public city-exit takeover, ordered by x, then z, then y. */
    public record PublicCityExitTakeoverBoundaryCell(int x, int y, int z)
            implements Comparable<PublicCityExitTakeoverBoundaryCell> {
        public PublicCityExitTakeoverBoundaryCell {
            require(Math.abs((long) x) <= 30_000_000L
                    && Math.abs((long) z) <= 30_000_000L,
                    "Public city-exit takeover cell exceeds the world domain");
            require(y >= -4096 && y <= 4095,
                    "Public city-exit takeover cell exceeds the supported vertical domain");
        }

        @Override public int compareTo(PublicCityExitTakeoverBoundaryCell other) {
            int result = Integer.compare(x, other.x);
            if (result == 0) result = Integer.compare(z, other.z);
            return result == 0 ? Integer.compare(y, other.y) : result;
        }
    }

    /** A finite retaining support cell and its disposition. */
    public record FiniteRetainingSupport(
            SidewalkCell position, FiniteRetainingDisposition disposition) {
        public FiniteRetainingSupport {
            Objects.requireNonNull(position, "finite retaining support position");
            Objects.requireNonNull(disposition, "finite retaining support disposition");
        }
    }

    /** Place-cell counts charged to one owner link; the total is inner plus outer. */
    public record FiniteRetainingOwnerVolume(String ownerLinkId, int innerPlaceCells, int outerPlaceCells, int totalPlaceCells) {
        public FiniteRetainingOwnerVolume {
            requireDtcId(ownerLinkId, "finite retaining volume owner");
            // Math.addExact throws ArithmeticException on int overflow before the require message
            // is reached, so an overflowing pair never passes as a wrapped total. Example: inner 3
            // and outer 4 need total 7.
            require(innerPlaceCells >= 0 && outerPlaceCells >= 0
                            && totalPlaceCells == Math.addExact(innerPlaceCells, outerPlaceCells),
                    "Finite retaining owner volume is inconsistent");
        }
    }

    /** Status recorded in finite retaining closure roots. */
    public enum Status {PROVISIONAL_NON_AUTHORIZING}

    /**
     * Builds the hex SHA-256 root of one finite retaining edge. The count comes before the support
     * list, and supports are hashed in list order, so adding, removing or reordering a support
     * changes the root.
     */
    private static String finiteRetainingEdgeRoot(FiniteRetainingEdgeReserve edge) {
        MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
        field(digest,"schema","dtc-cities:exact-local-road-finite-retaining-edge:v4-natural-one-cell-water-underlay");
        field(digest,"owner",edge.ownerLinkId());
        field(digest,"access_root",edge.accessPolicyRootSha256());
        field(digest,"form",edge.form().name());
        field(digest,"surface_x",edge.surface().x());
        field(digest,"surface_z",edge.surface().z());
        // Double.toHexString writes the exact binary value, so two elevations that print alike in
        // decimal still hash differently. NaN and infinities hash as their own spellings.
        field(digest,"surface_y",Double.toHexString(edge.surface().surfaceY()));
        field(digest,"surface_segment",edge.surface().segment().name());
        field(digest,"outside_x",edge.outsideBase().x());
        field(digest,"outside_y",edge.outsideBase().y());
        field(digest,"outside_z",edge.outsideBase().z());
        field(digest,"guard_x",edge.guard().x());
        field(digest,"guard_y",edge.guard().y());
        field(digest,"guard_z",edge.guard().z());
        field(digest,"support_count",edge.support().size());
        for (FiniteRetainingSupport support : edge.support()) {
            field(digest,"support_x",support.position().x());
            field(digest,"support_y",support.position().y());
            field(digest,"support_z",support.position().z());
            field(digest,"support_disposition",support.disposition().name());
        }
        // An absent natural span hashes as the literal "NONE", so an edge with no span keeps one
        // fixed root.
        field(digest,"natural_span_root",edge.naturalSpan().map(FiniteRetainingNaturalSpan::rootSha256).orElse("NONE"));
        return HexFormat.of().formatHex(digest.digest());
    }

    /**
     * Builds the root of a natural retaining span. The routed link, snapshot and access policy
     * roots bind the span to the inputs it came from.
     */
    private static String finiteRetainingNaturalSpanRoot(FiniteRetainingNaturalSpan span) {
        MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
        field(digest,"schema","dtc-cities:exact-local-road-natural-retaining-span:v2-water-underlay");
        field(digest,"owner",span.ownerLinkId());
        field(digest,"routed_link_root",span.routedLinkRootSha256());
        field(digest,"snapshot_root",span.snapshotRootSha256());
        field(digest,"access_root",span.accessPolicyRootSha256());
        field(digest,"base_x",span.base().x());
        field(digest,"base_y",span.base().y());
        field(digest,"base_z",span.base().z());
        field(digest,"underlay_x",span.retainedUnderlay().x());
        field(digest,"underlay_y",span.retainedUnderlay().y());
        field(digest,"underlay_z",span.retainedUnderlay().z());
        // The base state is always hashed as AIR. The underlay is AIR only when the retained fluid
        // kind is NONE and FLUID otherwise; the fluid kind is then hashed as well.
        field(digest,"base_state",RoadCorridorPlanner.Cell.AIR.name());
        field(digest,"underlay_state",span.retainedFluidKind()==ExactTerrainPatch.FluidKind.NONE
                ?RoadCorridorPlanner.Cell.AIR.name():RoadCorridorPlanner.Cell.FLUID.name());
        field(digest,"underlay_fluid_kind",span.retainedFluidKind().name());
        field(digest,"anchor_count",span.anchors().size());
        for (SidewalkCell cell : span.anchors()) {
            field(digest,"anchor_x",cell.x());
            field(digest,"anchor_y",cell.y());
            field(digest,"anchor_z",cell.z());
            // Every anchor is hashed as BEARING whatever the span holds, so only anchor positions
            // and their list order vary the root.
            field(digest,"anchor_state",RoadCorridorPlanner.Cell.BEARING.name());
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    /**
     * Builds the root of a finite retaining failure. It records the outside cell that failed, its
     * depth against the maximum retaining height, and the observed state.
     */
    private static String finiteRetainingFailureWitnessRoot(FiniteRetainingFailureWitness witness) {
        MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
        field(digest,"schema","dtc-cities:exact-local-road-finite-retaining-failure-witness:v1");
        field(digest,"owner",witness.ownerLinkId());
        field(digest,"surface_x",witness.surface().x());
        field(digest,"surface_z",witness.surface().z());
        field(digest,"surface_y",Double.toHexString(witness.surface().surfaceY()));
        field(digest,"surface_segment",witness.surface().segment().name());
        field(digest,"outside_x",witness.failingOutsideCell().x());
        field(digest,"outside_y",witness.failingOutsideCell().y());
        field(digest,"outside_z",witness.failingOutsideCell().z());
        field(digest,"depth",witness.depth());
        field(digest,"maximum_retaining_height",witness.maximumRetainingHeight());
        field(digest,"observed_state",witness.observedState().name());
        return HexFormat.of().formatHex(digest.digest());
    }

    /**
     * Builds the closure root. The schema string sets this digest apart from the others here that
     * reuse field names such as "snapshot_root".
     */
    private static String finiteRetainingClosureRoot(FiniteRetainingClosure closure) {
        MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
        field(digest,"schema","dtc-cities:exact-local-road-finite-retaining-closure:v8-typed-public-takeover");
        field(digest,"status",Status.PROVISIONAL_NON_AUTHORIZING.name());
        // Both flags are always hashed as 0 next to the provisional status, so no closure root can
        // be read as authorizing runtime use or materialization.
        field(digest,"runtime_eligible",0);
        field(digest,"authorizes_materialization",0);
        field(digest,"network_root",closure.networkRootSha256());
        field(digest,"snapshot_root",closure.snapshotRootSha256());
        field(digest,"router_policy_root",closure.routerPolicyRootSha256());
        field(digest,"validation_cell_reads",closure.validationCellReads());
        field(digest,"sidewalk_port_count",closure.sidewalkPortRootsSha256().size());
        for (String root : closure.sidewalkPortRootsSha256()) field(digest,"sidewalk_port_root",root);
        field(digest,"edge_count",closure.edges().size());
        // Edges enter through their own roots, so any change inside an edge, including its natural
        // span, changes the closure root. Edge order is kept as given, not sorted.
        for (FiniteRetainingEdgeReserve edge : closure.edges()) field(digest,"edge_root",edge.rootSha256());
        field(digest,"owner_volume_count",closure.ownerVolumes().size());
        for (FiniteRetainingOwnerVolume volume : closure.ownerVolumes()) {
            field(digest,"volume_owner",volume.ownerLinkId());
            field(digest,"volume_inner",volume.innerPlaceCells());
            field(digest,"volume_outer",volume.outerPlaceCells());
            field(digest,"volume_total",volume.totalPlaceCells());
        }
        field(digest,"public_city_exit_link",closure.publicCityExitLinkId());
        boundsFields(digest,"first_external_takeover_plane",closure.firstExternalTakeoverPlaneBounds());
        field(digest,"external_takeover_boundary_cell_count",closure.externalTakeoverBoundaryCells().size());
        for (PublicCityExitTakeoverBoundaryCell cell : closure.externalTakeoverBoundaryCells()) {
            field(digest,"external_takeover_boundary_x",cell.x());
            field(digest,"external_takeover_boundary_y",cell.y());
            field(digest,"external_takeover_boundary_z",cell.z());
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    /**
     * Builds the landing planning root from the policy, router and coupling roots, then from each
     * component and node mapping in sorted order.
     */
    private static String landingPlanningRoot(LandingPlanningState state) {
        MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
        field(digest,"schema","dtc-cities:landing-route-feedback-planning:v2");
        field(digest,"relocated_topology_root",state.relocatedTopologyRootSha256());
        field(digest,"landing_policy_root",state.policy().rootSha256());
        field(digest,"router_policy_root",state.routerPolicyRootSha256());
        field(digest,"height_coupling_portfolio_root",state.heightCouplingPortfolio().rootSha256());
        // Component ids are copied into a TreeSet so the digest follows string order rather than
        // map iteration order. Every other per-component map is looked up by these ids. A missing
        // base elevation fails on unboxing, while a missing coupling hashes as "-".
        TreeSet<String> componentIds=new TreeSet<>(state.selectionByComponent().keySet());
        field(digest,"component_count",componentIds.size());
        for(String component:componentIds){
            field(digest,"component_id",component);
            field(digest,"samples_root",landingSamplesRoot(state.samplesByComponent().get(component)));
            field(digest,"selection_root",state.selectionByComponent().get(component).rootSha256());
            field(digest,"base_elevation",
                    Double.toHexString(state.baseElevationByComponent().get(component)));
            LandingHeightCouplingEvidence coupling=state.couplingByComponent().get(component);
            field(digest,"coupling_root",coupling==null?"-":coupling.rootSha256());
        }
        // The node-to-component map is copied into a TreeMap for the same reason: equal maps give
        // one root whatever their iteration order.
        TreeMap<String,String> componentByNode=new TreeMap<>(state.componentByNode());
        field(digest,"node_component_count",componentByNode.size());
        componentByNode.forEach((node,component)->{
            field(digest,"node_id",node);
            field(digest,"node_component",component);
        });
        field(digest,"height_group_count",state.heightGroups().size());
        for(LandingRouteHeightGroup group:state.heightGroups())field(digest,"height_group_root",group.rootSha256());
        return HexFormat.of().formatHex(digest.digest());
    }

    /**
     * Builds a height group root. A null coupling root hashes as "-".
     */
    private static String landingRouteHeightGroupRoot(LandingRouteHeightGroup group) {
        MessageDigest digest=ExactTerrainSourceDescriptor.sha256();
        field(digest,"schema","dtc-cities:landing-route-height-group:v2");
        field(digest,"group_id",group.id());
        field(digest,"policy_root",group.policyRootSha256());
        field(digest,"component_count",group.componentNodeIds().size());
        for(String component:group.componentNodeIds())field(digest,"component_id",component);
        field(digest,"selection_count",group.selectionRoots().size());
        for(String root:group.selectionRoots())field(digest,"selection_root",root);
        field(digest,"height_coupling_root",group.heightCouplingRootSha256()==null?"-":
                group.heightCouplingRootSha256());
        field(digest,"candidate_count",group.rankedElevations().size());
        // Candidate elevations are hashed in list order, so reordering the ranking changes the
        // group root even when the set of heights is unchanged.
        for(double elevation:group.rankedElevations())field(digest,"candidate_elevation",
                Double.toHexString(elevation));
        return HexFormat.of().formatHex(digest.digest());
    }

    /**
     * Builds the root of one chosen height: its group, its candidate rank, and the exact
     * elevation.
     */
    private static String landingRouteHeightChoiceRoot(LandingRouteHeightChoice choice) {
        MessageDigest digest=ExactTerrainSourceDescriptor.sha256();
        field(digest,"schema","dtc-cities:landing-route-height-choice:v1");
        field(digest,"group_id",choice.groupId());
        field(digest,"group_root",choice.groupRootSha256());
        field(digest,"component_count",choice.componentNodeIds().size());
        for(String component:choice.componentNodeIds())field(digest,"component_id",component);
        field(digest,"selection_count",choice.selectionRoots().size());
        for(String root:choice.selectionRoots())field(digest,"selection_root",root);
        field(digest,"height_coupling_root",choice.heightCouplingRootSha256()==null
                ?"-":choice.heightCouplingRootSha256());
        field(digest,"candidate_rank",choice.candidateRank());
        field(digest,"elevation",Double.toHexString(choice.elevation()));
        return HexFormat.of().formatHex(digest.digest());
    }

    /**
     * Builds an assignment root. Choices enter by their own roots in list order, after the total
     * rank and the changed-group count.
     */
    private static String landingRouteHeightAssignmentRoot(LandingRouteHeightAssignment assignment) {
        MessageDigest digest=ExactTerrainSourceDescriptor.sha256();
        field(digest,"schema","dtc-cities:landing-route-height-assignment:v1");
        field(digest,"planning_root",assignment.planningRootSha256());
        field(digest,"total_candidate_rank",assignment.totalCandidateRank());
        field(digest,"changed_group_count",assignment.changedGroupCount());
        field(digest,"choice_count",assignment.choices().size());
        for(LandingRouteHeightChoice choice:assignment.choices())
            field(digest,"choice_root",choice.rootSha256());
        return HexFormat.of().formatHex(digest.digest());
    }

    /**
     * Builds an attempt root. Optional link, network and failure values hash as "-" when empty.
     * Each list is preceded by its size so list boundaries stay unambiguous.
     */
    private static String landingRouteFeedbackAttemptRoot(LandingRouteFeedbackAttemptEvidence attempt) {
        MessageDigest digest=ExactTerrainSourceDescriptor.sha256();
        field(digest,"schema","dtc-cities:landing-route-feedback-attempt:v6-public-route-rejections");
        field(digest,"attempt_number",attempt.attemptNumber());
        field(digest,"assignment_root",attempt.assignmentRootSha256());
        // Chosen heights are re-sorted by component id so the root does not depend on how the
        // caller built the map.
        TreeMap<String,Double> chosenHeights=new TreeMap<>(attempt.chosenComponentHeights());
        field(digest,"chosen_height_count",chosenHeights.size());
        chosenHeights.forEach((component,height)->{
            field(digest,"chosen_component",component);
            field(digest,"chosen_elevation",Double.toHexString(height));
        });
        field(digest,"outcome",attempt.outcome().name());
        field(digest,"failure_kind",attempt.failureKind().name());
        field(digest,"attempted_link_count",attempt.attemptedLinkCount());
        field(digest,"completed_link_count",attempt.completedLinkRoots().size());
        for(String root:attempt.completedLinkRoots())field(digest,"completed_link_root",root);
        field(digest,"completed_network_root",attempt.completedNetworkRootSha256().orElse("-"));
        field(digest,"failing_link",attempt.failingLinkId().orElse("-"));
        field(digest,"failure_root",attempt.failureRootSha256().orElse("-"));
        field(digest,"public_connector_route_rejection_count",attempt.publicConnectorRouteRejections().size());
        for(String rejection:attempt.publicConnectorRouteRejections()) field(digest,"public_connector_route_rejection",rejection);
        field(digest,"generated_alternatives",attempt.generatedAlternativeCount());
        field(digest,"finite_route_choice_rejection_count",attempt.finiteRetainingRouteChoiceRejections().size());
        for (FiniteRetainingRouteChoiceRejection rejection :
                attempt.finiteRetainingRouteChoiceRejections()) {
            field(digest,"finite_route_choice_attempt",rejection.attemptNumber());
            field(digest,"finite_route_choice_owner",rejection.ownerLinkId());
            field(digest,"finite_route_choice_root",
                    rejection.rejectedRouteChoiceRootSha256());
            field(digest,"finite_route_choice_network",
                    rejection.completedNetworkRootSha256());
            field(digest,"finite_route_choice_failure",rejection.failureRootSha256());
            field(digest,"finite_route_choice_reason",rejection.reason());
            field(digest,"finite_route_choice_diagnostic",rejection.diagnostic());
            field(digest,"finite_route_choice_decision_count",
                    rejection.decisionTrace().attempts().size());
            for (LocalRoadRouter.DecisionAttempt attemptStage :
                    rejection.decisionTrace().attempts()) {
                field(digest,"finite_route_choice_stage",attemptStage.stage().name());
                field(digest,"finite_route_choice_outcome",attemptStage.outcome().name());
                field(digest,"finite_route_choice_decision_reason",
                        attemptStage.reason());
            }
        }
        // The two workFields prefixes keep discarded route-choice work and the attempt's own
        // counters apart in the digest, even where the counters have equal values.
        workFields(digest,"discarded_route_choice",attempt.discardedRouteChoiceWork());
        workFields(digest,"attempt",attempt.workCounters());
        return HexFormat.of().formatHex(digest.digest());
    }

    /**
     * Builds the root of a rejected assignment's geometric failure, tied to the planning state,
     * the relocated topology and the router policy. Router failures and decision attempts are
     * hashed in list order.
     */
    private static String landingRouteFeedbackFailureRoot(
            ExpectedGeometricFailure failure,
            LandingRouteHeightAssignment rejectedAssignment,
            LandingPlanningState planning, String routerPolicyRootSha256) {
        MessageDigest digest=ExactTerrainSourceDescriptor.sha256();
        field(digest,"schema","dtc-cities:landing-route-feedback-failure:v4-public-scope");
        field(digest,"planning_root",planning.rootSha256());
        field(digest,"relocated_topology_root",planning.relocatedTopologyRootSha256());
        // requireRoot checks the router policy root before it is hashed, so a malformed root
        // raises an error and never yields a digest.
        field(digest,"router_policy_root",requireRoot(routerPolicyRootSha256,
                "landing route-feedback failure router policy"));
        field(digest,"assignment_root",rejectedAssignment.rootSha256());
        field(digest,"reason",failure.reason.name());
        field(digest,"subject_id",failure.subjectId);
        field(digest,"finite_retaining_failure_witness_root",
                failure.finiteRetainingFailureWitness==null
                        ? "-":failure.finiteRetainingFailureWitness.rootSha256());
        field(digest,"public_connector_scope_witness_root",
                failure.publicConnectorScopeFailure==null
                        ? "-":failure.publicConnectorScopeFailure.rootSha256());
        field(digest,"router_failure_count",failure.routerFailures.size());
        for (RoadCorridorPlanner.Failure routerFailure : failure.routerFailures) {
            field(digest,"router_failure_candidate",routerFailure.candidateId());
            field(digest,"router_failure_reason",routerFailure.reason());
        }
        field(digest,"decision_attempt_count",failure.decisionTrace.attempts().size());
        for (LocalRoadRouter.DecisionAttempt attempt : failure.decisionTrace.attempts()) {
            field(digest,"decision_stage",attempt.stage().name());
            field(digest,"decision_outcome",attempt.outcome().name());
            field(digest,"decision_reason",attempt.reason());
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    /**
     * Builds the feedback portfolio root. Failed links are sorted by id before their alternative
     * counts are hashed.
     */
    private static String landingRouteFeedbackPortfolioRoot(LandingRouteFeedbackPortfolio portfolio) {
        MessageDigest digest=ExactTerrainSourceDescriptor.sha256();
        field(digest,"schema","dtc-cities:landing-route-feedback-portfolio:v3");
        field(digest,"planning_root",portfolio.planningRootSha256());
        field(digest,"relocated_topology_root",portfolio.relocatedTopologyRootSha256());
        field(digest,"router_policy_root",portfolio.routerPolicyRootSha256());
        // The attempt and per-link variant limits are hashed as fixed constants, so changing
        // either changes every portfolio root.
        field(digest,"maximum_attempts",64);
        field(digest,"maximum_variants_per_link",32);
        field(digest,"height_group_count",portfolio.heightGroups.size());
        for(LandingRouteHeightGroup group:portfolio.heightGroups)
            field(digest,"height_group_root",group.rootSha256());
        field(digest,"attempt_count",portfolio.attempts().size());
        for(LandingRouteFeedbackAttemptEvidence attempt:portfolio.attempts())
            field(digest,"attempt_root",attempt.rootSha256());
        TreeMap<String,Integer> alternatives=new TreeMap<>(portfolio.alternativesGeneratedByFailedLink());
        field(digest,"failed_link_count",alternatives.size());
        alternatives.forEach((link,generated)->{
            field(digest,"failed_link",link);
            field(digest,"generated_alternatives",generated);
        });
        field(digest,"selected_attempt_number",portfolio.selectedAttemptNumber());
        // Selected attempt number 0 means no attempt was chosen. Both selected roots then hash as
        // "-" and whatever the accessors return is ignored.
        field(digest,"selected_attempt_root",portfolio.selectedAttemptNumber()==0
                ?"-":portfolio.selectedAttemptRootSha256());
        field(digest,"selected_assignment_root",portfolio.selectedAttemptNumber()==0
                ?"-":portfolio.selectedAssignmentRootSha256());
        field(digest,"exhausted",portfolio.exhausted()?1:0);
        return HexFormat.of().formatHex(digest.digest());
    }

    /**
     * Builds the root of one horizontal topology retry. It records the rejected and selected
     * topology, the moved node's two positions and the discarded work.
     */
    private static String horizontalTopologyFeedbackPortfolioRoot(
            HorizontalTopologyFeedbackPortfolio portfolio) {
        MessageDigest digest=ExactTerrainSourceDescriptor.sha256();
        field(digest,"schema","dtc-cities:horizontal-topology-feedback-portfolio:v1");
        // The retry limit of 1 is hashed as a constant, so portfolios built under another limit
        // never share a root.
        field(digest,"maximum_retries",1);
        field(digest,"rejected_topology_root",portfolio.rejectedTopologyRootSha256());
        field(digest,"selected_topology_root",portfolio.selectedTopologyRootSha256());
        field(digest,"failure_reason",portfolio.failureReason().name());
        field(digest,"failing_link",portfolio.failingLinkId());
        field(digest,"landing_route_feedback_portfolio_root",
                portfolio.landingRouteFeedbackPortfolioRootSha256());
        field(digest,"finite_retaining_failure_witness_root",
                portfolio.finiteRetainingFailureWitnessRootSha256().orElse("-"));
        field(digest,"moved_node",portfolio.movedNodeId());
        // point adds no label, so the root tells source from selected position only by their order
        // here: source first, then selected.
        point(digest,portfolio.sourcePosition());
        point(digest,portfolio.selectedPosition());
        workFields(digest,"discarded",portfolio.discardedWork());
        return HexFormat.of().formatHex(digest.digest());
    }

}
