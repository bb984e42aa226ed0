package com.ixnovik.cities.city.terrain.v2;
import com.ixnovik.cities.city.reservation.CityReservations;
import com.ixnovik.cities.city.routing.LocalRoadRouter;

import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;

/**
 * These helpers reduce receipts, junction landings and height-coupling evidence to SHA-256 roots,
 * returned as lowercase hex from HexFormat.of(). Each root depends on the exact sequence of labels
 * and values fed in, so reordering, renaming or inserting a field changes every root built on it.
 */
public final class ExactTerracedLocalRoadNetworkSolver {

    /**
     * The receipt root commits to every upstream root, to each decision and landing, and to the
     * work counters. Two receipts match only if they agree on all of these, including how much
     * work the router and validation did.
     */
    private static String canonicalRoot(Receipt receipt) {
        MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
        // The schema string and the revision are hashed first, so a root made under a different
        // schema string never matches one made under this one.
        field(digest, "schema", "dtc-cities:exact-terraced-local-road-network:v47-primary-trader-port-grade-hint");
        field(digest, "revision", 47);
        field(digest, "status", receipt.status().name());
        // These four flags are hashed as the constant 0 and are not read from the receipt. Every
        // receipt root therefore records them as off.
        field(digest, "runtime_eligible", 0);
        field(digest, "authorizes_materialization", 0);
        field(digest, "uses_forced_loads", 0);
        field(digest, "global_road_network", 0);
        field(digest, "coarse_layout_root", receipt.coarseLayoutReceiptRootSha256());
        field(digest, "exact_intent_root", receipt.exactTerrainDerivationIntentRootSha256());
        field(digest, "snapshot_receipt_root", receipt.exactTerraceSnapshotDerivationRootSha256());
        field(digest, "pad_resolution_root", receipt.exactTerracePadResolutionRootSha256());
        field(digest, "planning_basis_root", receipt.planningBasisRootSha256());
        field(digest, "catalog_demand_root", receipt.catalogDemandReceiptRootSha256());
        field(digest, "exact_source_root", receipt.exactSourceDescriptorRootSha256());
        field(digest, "read_closure_root", receipt.exactReadClosureRootSha256());
        field(digest, "natural_terrain_root", receipt.naturalTerrainProfileRootSha256());
        field(digest, "terrace_snapshot_root", receipt.terraceTerrainSnapshotRootSha256());
        field(digest, "city_policy_root", receipt.terracedCityPolicyRootSha256());
        field(digest, "router_policy_root", receipt.routerPolicyRootSha256());
        field(digest, "sidewalk_engineering_root", receipt.sidewalkEngineeringRootSha256());
        field(digest, "corridor_domain_root", receipt.corridorDomainRootSha256());
        field(digest, "junction_landing_policy_root", receipt.junctionLandingPolicy().rootSha256());
        field(digest, "natural_topology_root", receipt.naturalTopologyRootSha256());
        field(digest, "relocated_topology_root", receipt.relocatedTopologyRootSha256());
        // Each list is preceded by its size. This fixes where one variable-length list ends and
        // the next begins.
        field(digest, "junction_landing_edge_count", receipt.landingEdgeDecisions().size());
        // Edge decisions are hashed field by field here, not through landingEdgeDecisionRoot, so
        // the receipt root and the per-decision root use different layouts.
        for (LandingEdgeDecision decision : receipt.landingEdgeDecisions()) {
            field(digest, "landing_edge_first", decision.firstNodeId());
            field(digest, "landing_edge_second", decision.secondNodeId());
            field(digest, "landing_edge_first_incidence", decision.firstIncidence());
            field(digest, "landing_edge_second_incidence", decision.secondIncidence());
            // Double.toHexString gives an exact, locale-independent text for a double. For example
            // 0.5 becomes "0x1.0p-1" and 1.0 becomes "0x1.0p0". It also keeps 0.0 ("0x0.0p0")
            // apart from -0.0 ("-0x0.0p0"), which equality on doubles would not.
            field(digest, "landing_edge_natural_run", Double.toHexString(decision.naturalRun()));
            field(digest, "landing_edge_natural_rise", Double.toHexString(decision.naturalRise()));
            field(digest, "landing_edge_endpoint_count", decision.landingEndpointCount());
            field(digest, "landing_edge_required_run", Double.toHexString(decision.requiredRun()));
            field(digest, "landing_edge_outcome", decision.outcome().name());
        }
        field(digest, "junction_landing_height_coupling_portfolio_root",
                receipt.landingHeightCouplingPortfolioRootSha256());
        field(digest, "landing_route_feedback_portfolio_root", receipt.landingRouteFeedbackPortfolioRootSha256());
        field(digest, "horizontal_topology_feedback_portfolio_root",
                receipt.horizontalTopologyFeedbackPortfolioRootSha256().orElse("-"));
        field(digest, "junction_landing_height_coupling_count", receipt.landingHeightCouplings().size());
        for (LandingHeightCouplingEvidence evidence : receipt.landingHeightCouplings()) {
            field(digest, "junction_landing_height_coupling_root", evidence.rootSha256());
        }
        field(digest, "network_root", receipt.network().rootSha256());
        // When there is no finite retaining closure, neither the contract label nor its root is
        // written, so absence adds nothing to the digest. When it is present, the fixed contract
        // string is committed along with the closure root.
        receipt.finiteRetainingClosure().ifPresent(closure -> {
            field(digest, "finite_retaining_contract", "whole-network-snapshot-access-v2-turn-cap");
            field(digest, "finite_retaining_root", closure.rootSha256());
        });
        field(digest, "junction_landing_count", receipt.junctionLandings().size());
        for (JunctionLanding landing : receipt.junctionLandings()) {
            field(digest, "junction_landing_root", landing.rootSha256());
        }
        field(digest, "public_city_exit_node_root", receipt.publicCityExitNode().rootSha256());
        field(digest, "public_city_exit_node_id", receipt.publicCityExitNode().id());
        field(digest, "access_node_count", receipt.accessNodes().size());
        for (AccessNode node : receipt.accessNodes()) {
            // The access node's own root is hashed, and then its fields are hashed again directly.
            // A change to any of them therefore shows in the receipt root even if accessNodeRoot
            // would not reflect it.
            field(digest, "access_root", accessNodeRoot(node));
            field(digest, "access_id", node.id());
            field(digest, "access_pad_id", node.padId());
            field(digest, "access_owner_id", node.ownerId());
            field(digest, "access_pad_kind", node.padKind().name());
            field(digest, "access_facing", node.facing().name());
            point(digest, node.position());
            TerracedCoarseLayoutSolver.RoadAccessAnchor anchor = node.roadAccessAnchor();
            field(digest, "access_anchor_x", anchor.blockX());
            field(digest, "access_anchor_y", anchor.roadSurfaceY());
            field(digest, "access_anchor_z", anchor.blockZ());
            field(digest, "access_lot_min_x", anchor.lotBounds().minX());
            field(digest, "access_lot_min_z", anchor.lotBounds().minZ());
            field(digest, "access_lot_max_x_exclusive", anchor.lotBounds().maxXExclusive());
            field(digest, "access_lot_max_z_exclusive", anchor.lotBounds().maxZExclusive());
            // Booleans are hashed as the integers 1 and 0.
            field(digest, "access_primary_trader", node.primaryTrader() ? 1 : 0);
            field(digest, "access_inside_city", node.insideCity() ? 1 : 0);
            field(digest, "access_border_distance", node.distanceFromCityBorderBlocks());
        }
        field(digest, "sidewalk_port_count", receipt.sidewalkPorts().size());
        for (SidewalkPort port : receipt.sidewalkPorts()) {
            field(digest, "sidewalk_port_id", port.id());
            field(digest, "sidewalk_port_pad_id", port.padId());
            field(digest, "sidewalk_port_root", port.rootSha256());
        }
        field(digest, "routed_link_count", receipt.routedLinks().size());
        for (RoutedLink link : receipt.routedLinks()) {
            field(digest, "link_evidence_root", link.rootSha256());
            field(digest, "link_id", link.id());
            field(digest, "link_from", link.fromNodeId());
            field(digest, "link_to", link.toNodeId());
            field(digest, "link_variant", link.variant().name());
            field(digest, "link_access_root", link.accessPolicyRootSha256());
            field(digest, "link_corridor_domain_root", link.corridorDomainRootSha256());
            field(digest, "link_corridor_box_count", link.corridorDomain().size());
            for (CityReservations.Box box : link.corridorDomain()) {
                field(digest, "link_corridor_min_x", box.minX());
                field(digest, "link_corridor_min_y", box.minY());
                field(digest, "link_corridor_min_z", box.minZ());
                field(digest, "link_corridor_max_x", box.maxX());
                field(digest, "link_corridor_max_y", box.maxY());
                field(digest, "link_corridor_max_z", box.maxZ());
            }
            field(digest, "link_exact_write_bound_count", link.exactWriteDomain().size());
            for (CoarseSurfaceSurveyor.Bounds bounds : link.exactWriteDomain()) {
                field(digest, "link_exact_write_min_x", bounds.minX());
                field(digest, "link_exact_write_min_z", bounds.minZ());
                field(digest, "link_exact_write_max_x_exclusive", bounds.maxXExclusive());
                field(digest, "link_exact_write_max_z_exclusive", bounds.maxZExclusive());
            }
            field(digest, "link_exact_read_bound_count", link.exactReadDomain().size());
            for (CoarseSurfaceSurveyor.Bounds bounds : link.exactReadDomain()) {
                field(digest, "link_exact_read_min_x", bounds.minX());
                field(digest, "link_exact_read_min_z", bounds.minZ());
                field(digest, "link_exact_read_max_x_exclusive", bounds.maxXExclusive());
                field(digest, "link_exact_read_max_z_exclusive", bounds.maxZExclusive());
            }
            field(digest, "link_coarse_evidence_owner_count", link.coarseEvidenceOwners().size());
            for (String owner : link.coarseEvidenceOwners()) {
                field(digest, "link_coarse_evidence_owner", owner);
            }
            field(digest, "link_router_root", link.routerPolicyRootSha256());
            field(digest, "link_validation_root", link.validationRootSha256());
            // Every router attempt is hashed in trace order, including its stage, outcome and
            // reason text. A different reason string alone gives a different root.
            for (LocalRoadRouter.DecisionAttempt attempt : link.decisionTrace().attempts()) {
                field(digest, "decision_stage", attempt.stage().name());
                field(digest, "decision_outcome", attempt.outcome().name());
                field(digest, "decision_reason", attempt.reason());
            }
            // Router and validation read counts are part of the root, so the same route found with
            // different effort hashes differently.
            field(digest, "expansions", link.expansions());
            field(digest, "queued_states", link.queuedStates());
            field(digest, "candidates", link.candidatesEvaluated());
            field(digest, "router_columns", link.routerColumnReads());
            field(digest, "router_cells", link.routerCellReads());
            field(digest, "validation_columns", link.validationColumnReads());
            field(digest, "validation_cells", link.validationCellReads());
        }
        // The aggregate work counters are hashed after all links, in this fixed order.
        WorkCounters counters = receipt.workCounters();
        field(digest, "work_graph_operations", counters.graphOperations());
        field(digest, "work_access_policy_checks", counters.accessPolicyChecks());
        field(digest, "work_router_expansions", counters.routerExpansions());
        field(digest, "work_router_queued", counters.routerQueuedStates());
        field(digest, "work_router_candidates", counters.routerCandidatesEvaluated());
        field(digest, "work_router_columns", counters.routerColumnReads());
        field(digest, "work_router_cells", counters.routerCellReads());
        field(digest, "work_validation_columns", counters.validationColumnReads());
        field(digest, "work_validation_cells", counters.validationCellReads());
        field(digest, "work_sidewalk_engineering_derivations", counters.sidewalkEngineeringDerivations());
        field(digest, "work_sidewalk_engineering_cells", counters.sidewalkEngineeringCellReads());
        field(digest, "work_sidewalk_ownership_checks", counters.sidewalkOwnershipChecks());
        field(digest, "work_sidewalk_endpoint_index_entries", counters.sidewalkEndpointIndexEntries());
        field(digest, "work_sidewalk_pad_index_entries", counters.sidewalkPadIndexEntries());
        field(digest, "work_sidewalk_port_candidate_reads", counters.sidewalkPortCandidateReads());
        field(digest, "work_sidewalk_spatial_checks", counters.sidewalkSpatialChecks());
        return HexFormat.of().formatHex(digest.digest());
    }

    /**
     * The landing root covers the chosen surface height, the grade and earthwork limits, the
     * policy and selection roots, and every sample in list order. Samples are not checked for
     * order or bounds here, unlike in landingSamplesRoot.
     */
    private static String junctionLandingRoot(JunctionLanding landing) {
        MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
        field(digest, "schema", "dtc-cities:exact-junction-landing:v9");
        field(digest, "component_node_id", landing.componentNodeId());
        field(digest, "selected_surface_y", Double.toHexString(landing.selectedSurfaceY()));
        field(digest, "total_width", landing.totalWidth());
        field(digest, "flat_landing_run", Double.toHexString(landing.flatLandingRun()));
        field(digest, "maximum_grade", Double.toHexString(landing.maximumGrade()));
        field(digest, "maximum_grade_change", Double.toHexString(landing.maximumGradeChange()));
        field(digest, "maximum_sample_gap", Double.toHexString(landing.maximumSampleGap()));
        field(digest, "maximum_open_cut_depth", landing.maximumOpenCutDepth());
        field(digest, "maximum_open_cut_length", Double.toHexString(landing.maximumOpenCutLength()));
        field(digest, "maximum_local_fill_depth", landing.maximumLocalFillDepth());
        field(digest, "maximum_component_span", landing.maximumComponentSpan());
        field(digest, "junction_landing_policy_root", landing.junctionLandingPolicyRootSha256());
        field(digest, "router_policy_root", landing.routerPolicyRootSha256());
        field(digest, "selection_evidence_root", landing.selectionEvidence.rootSha256());
        // An absent height-coupling root is hashed as "-", which cannot collide with a hex digest.
        field(digest, "height_coupling_root", landing.heightCouplingRootSha256().orElse("-"));
        field(digest, "route_height_choice_root", landing.routeHeightChoiceRootSha256());
        field(digest, "sample_count", landing.samples().size());
        for (LandingSample sample : landing.samples()) {
            field(digest, "sample_node_id", sample.nodeId());
            field(digest, "sample_kind", sample.kind().name());
            field(digest, "sample_attachment",
                    sample.attachedCorridorNodeId() == null ? "-" : sample.attachedCorridorNodeId());
            point(digest, sample.naturalPosition());
            field(digest, "sample_preferred_public_connection_surface_y",
                    sample.preferredPublicConnectionSurfaceY() == null ? "-"
                    : Integer.toString(sample.preferredPublicConnectionSurfaceY()));
            field(digest, "sample_endpoint_band_root", sample.endpointBand().rootSha256());
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    /**
     * The accepted coupling root commits to both independent elevations, the run lengths, the
     * combined sample bounds and every scored candidate elevation, in list order, before the
     * selected elevation.
     */
    private static String landingHeightCouplingRoot(LandingHeightCouplingEvidence evidence) {
        MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
        field(digest, "schema", "dtc-cities:exact-junction-height-coupling:v3");
        field(digest, "source_edge_decision_root", evidence.sourceEdgeDecisionRootSha256());
        field(digest, "first_node_id", evidence.firstNodeId());
        field(digest, "second_node_id", evidence.secondNodeId());
        field(digest, "first_component_node_id", evidence.firstComponentNodeId());
        field(digest, "second_component_node_id", evidence.secondComponentNodeId());
        field(digest, "first_selection_root", evidence.firstSelectionRootSha256());
        field(digest, "second_selection_root", evidence.secondSelectionRootSha256());
        field(digest, "first_independent_elevation", Double.toHexString(evidence.firstIndependentElevation()));
        field(digest, "second_independent_elevation", Double.toHexString(evidence.secondIndependentElevation()));
        field(digest, "natural_run", Double.toHexString(evidence.naturalRun()));
        field(digest, "first_landing_run", Double.toHexString(evidence.firstLandingRun()));
        field(digest, "second_landing_run", Double.toHexString(evidence.secondLandingRun()));
        field(digest, "required_grade_run", Double.toHexString(evidence.requiredGradeRun()));
        field(digest, "combined_sample_count", evidence.combinedSampleCount());
        field(digest, "combined_minimum_x", evidence.minimumX());
        field(digest, "combined_maximum_x", evidence.maximumX());
        field(digest, "combined_minimum_z", evidence.minimumZ());
        field(digest, "combined_maximum_z", evidence.maximumZ());
        field(digest, "combined_width", evidence.combinedWidth());
        field(digest, "combined_depth", evidence.combinedDepth());
        field(digest, "combined_score_count", evidence.combinedScores.size());
        for (CoupledLandingElevationScore score : evidence.combinedScores) {
            field(digest, "score_elevation", Double.toHexString(score.elevation()));
            field(digest, "score_unsafe_references", score.unsafeReferences());
            field(digest, "score_excess_estimated_open_cut_run", Double.toHexString(score.excessEstimatedOpenCutRun()));
            field(digest, "score_public_pad_preference_mismatches", score.publicPadPreferenceMismatches());
            field(digest, "score_public_pad_preference_distance", score.publicPadPreferenceDistance());
            field(digest, "score_maximum_estimated_open_cut_run",
                    Double.toHexString(score.maximumEstimatedOpenCutRun()));
            field(digest, "score_cut_references", score.cutReferences());
            field(digest, "score_total_earthwork", score.totalEarthwork());
            field(digest, "score_cut_fill_imbalance", score.cutFillImbalance());
            field(digest, "score_median_distance", Double.toHexString(score.medianDistance()));
        }
        field(digest, "selected_elevation", Double.toHexString(evidence.selectedElevation()));
        field(digest, "policy_root", evidence.policyRootSha256());
        // The pair limit 2 and chain coupling 0 are hashed as constants, so every coupling root
        // states that it couples exactly one pair and does not chain.
        field(digest, "pair_limit", 2);
        field(digest, "chain_coupling", 0);
        return HexFormat.of().formatHex(digest.digest());
    }

    private static String landingEdgeDecisionRoot(LandingEdgeDecision decision) {
        MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
        field(digest, "schema", "dtc-cities:exact-junction-landing-edge-decision:v1");
        field(digest, "first_node_id", decision.firstNodeId());
        field(digest, "second_node_id", decision.secondNodeId());
        field(digest, "first_incidence", decision.firstIncidence());
        field(digest, "second_incidence", decision.secondIncidence());
        field(digest, "natural_run", Double.toHexString(decision.naturalRun()));
        field(digest, "natural_rise", Double.toHexString(decision.naturalRise()));
        field(digest, "landing_endpoint_count", decision.landingEndpointCount());
        field(digest, "required_run", Double.toHexString(decision.requiredRun()));
        field(digest, "outcome", decision.outcome().name());
        return HexFormat.of().formatHex(digest.digest());
    }

    /**
     * The decision root is recorded for every candidate edge, whether it was accepted or not. The
     * source edge decision is re-hashed here through landingEdgeDecisionRoot and not taken from a
     * stored value.
     */
    private static String landingHeightCouplingDecisionRoot(LandingHeightCouplingDecisionEvidence evidence) {
        MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
        field(digest, "schema", "dtc-cities:exact-junction-height-coupling-decision:v1");
        field(digest, "source_edge_decision_root", landingEdgeDecisionRoot(evidence.sourceEdgeDecision));
        field(digest, "first_component_node_id", evidence.firstComponentNodeId);
        field(digest, "second_component_node_id", evidence.secondComponentNodeId);
        field(digest, "first_selection_root", evidence.firstSelectionEvidence.rootSha256());
        field(digest, "second_selection_root", evidence.secondSelectionEvidence.rootSha256());
        field(digest, "first_eligible_degree", evidence.firstEligibleDegree);
        field(digest, "second_eligible_degree", evidence.secondEligibleDegree);
        field(digest, "combined_sample_count", evidence.combinedSampleCount);
        field(digest, "combined_minimum_x", evidence.minimumX);
        field(digest, "combined_maximum_x", evidence.maximumX);
        field(digest, "combined_minimum_z", evidence.minimumZ);
        field(digest, "combined_maximum_z", evidence.maximumZ);
        // The evaluated flags are hashed as 1 or 0 alongside the measured values. A decision that
        // skipped geometry therefore differs from one that evaluated it, even when its numeric
        // fields are equal.
        field(digest, "geometry_evaluated", evidence.geometryEvaluated ? 1 : 0);
        field(digest, "measured_natural_run", Double.toHexString(evidence.measuredNaturalRun));
        field(digest, "first_landing_run", Double.toHexString(evidence.firstLandingRun));
        field(digest, "second_landing_run", Double.toHexString(evidence.secondLandingRun));
        field(digest, "required_grade_run", Double.toHexString(evidence.requiredGradeRun));
        field(digest, "intersection_evaluated", evidence.intersectionEvaluated ? 1 : 0);
        field(digest, "common_elevation_count", evidence.commonElevationCount);
        field(digest, "outcome", evidence.outcome.name());
        field(digest, "accepted_coupling_root",
                evidence.acceptedCoupling == null ? "-" : evidence.acceptedCoupling.rootSha256());
        field(digest, "policy_root", evidence.policyRootSha256());
        return HexFormat.of().formatHex(digest.digest());
    }

    /**
     * The portfolio hashes all decisions first and then the accepted couplings, each list preceded
     * by its size. An empty list still contributes its zero count.
     */
    private static String landingHeightCouplingPortfolioRoot(LandingHeightCouplingPortfolio portfolio) {
        MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
        field(digest, "schema", "dtc-cities:exact-junction-height-coupling-portfolio:v1");
        field(digest, "policy_root", portfolio.policyRootSha256());
        field(digest, "decision_count", portfolio.decisions().size());
        for (LandingHeightCouplingDecisionEvidence evidence : portfolio.decisions()) {
            field(digest, "decision_root", evidence.rootSha256());
        }
        field(digest, "accepted_coupling_count", portfolio.acceptedCouplings().size());
        for (LandingHeightCouplingEvidence evidence : portfolio.acceptedCouplings()) {
            field(digest, "accepted_coupling_root", evidence.rootSha256());
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    /**
     * The selection-input root takes 1 to 32 samples. A null list, a null sample, an empty list or
     * more than 32 samples fails before any sample is hashed.
     */
    private static String landingSamplesRoot(List<LandingSample> samples) {
        Objects.requireNonNull(samples, "junction-landing selection samples");
        require(!samples.isEmpty() && samples.size() <= 32, "Junction-landing selection sample count exceeds its bound");
        MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
        field(digest, "schema", "dtc-cities:exact-junction-landing-selection-input:v2");
        field(digest, "sample_count", samples.size());
        // Samples must be strictly ascending by node id.
        String previousNodeId = null;
        for (LandingSample sample : samples) {
            Objects.requireNonNull(sample, "junction-landing selection sample");
            require(previousNodeId == null || previousNodeId.compareTo(sample.nodeId()) < 0,
                    "Junction-landing selection samples are not canonical");
            previousNodeId = sample.nodeId();
            // The per-sample fields match those hashed in junctionLandingRoot. The two roots still
            // differ because their schema strings are different.
            field(digest, "sample_node_id", sample.nodeId());
            field(digest, "sample_kind", sample.kind().name());
            field(digest, "sample_attachment",
                    sample.attachedCorridorNodeId() == null ? "-" : sample.attachedCorridorNodeId());
            point(digest, sample.naturalPosition());
            field(digest, "sample_preferred_public_connection_surface_y",
                    sample.preferredPublicConnectionSurfaceY() == null ? "-"
                    : Integer.toString(sample.preferredPublicConnectionSurfaceY()));
            field(digest, "sample_endpoint_band_root", sample.endpointBand().rootSha256());
        }
        return HexFormat.of().formatHex(digest.digest());
    }
}
