package com.ixnovik.cities.city.terrain.v2;

import com.ixnovik.cities.city.corridor.RoadCorridorPlanner;
import com.ixnovik.cities.city.routing.LocalRoadRouter;
import com.ixnovik.cities.city.terrace.TerraceCorridorNetwork;
import com.ixnovik.cities.city.terrace.model.TerracedCityRequirementSet;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class ExactTerracedLocalRoadNetworkSolver {
    /**
     * Names are hashed into the geometric failure root, so renaming or reordering-by-rename a
     * constant changes every such root.
     */
    public enum GeometricReason {
        MANDATORY_JUNCTION_INTERVAL_EMPTY,
        NO_VALIDATED_LOCAL_ROUTE,
        NETWORK_PROTECTION_CONFLICT,
        PUBLIC_CONNECTOR_GRADE_UNBUILDABLE,
        PUBLIC_CONNECTOR_SCOPE_UNBUILDABLE,
        FINITE_RETAINING_CLOSURE_UNBUILDABLE
    }

    /**
     * The constant name is hashed into each attempt portfolio root, so renaming changes those
     * roots.
     */
    public enum RoadAttemptOutcome {
        RESOLVED,
        GEOMETRICALLY_INFEASIBLE
    }

    /**
     * 32 × 4294967295 = 137438953440, which fits in a long; multiplyExact would fail class
     * initialisation rather than wrap if the factors grew past that.
     */
    private static final long MAX_PUBLIC_PAD_PREFERENCE_DISTANCE = Math.multiplyExact(32L, 4294967295L);

    /**
     * Chunk path of one segment, ordered from firstId to secondId.
     */
    private record SegmentPath(
            String firstId,
            String secondId,
            List<TerracedCityRequirementSet.ChunkCell> path
    ) {
    }

    /**
     * Canonical, order-independent key for an undirected segment: the lexicographically smaller ID
     * comes first. Example: of("b", "a") and of("a", "b") both give ("a", "b"). Null IDs throw.
     */
    private record EndpointPair(String first, String second) {
        private static EndpointPair of(String first, String second) {
            return first.compareTo(second) <= 0
                    ? new EndpointPair(first, second)
                    : new EndpointPair(second, first);
        }
    }

    private static String landingSelectionRoot(LandingSelectionEvidence evidence) {
        MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
        field(digest, "schema", "dtc-cities:exact-junction-landing-selection:v2");
        field(digest, "samples_root", evidence.samplesRootSha256());
        field(digest, "policy_root", evidence.policyRootSha256());
        field(digest, "score_count", evidence.scores().size());
        // Scores are hashed in the order the evidence lists them, with the count first; reordering
        // the list changes the root.
        for (LandingElevationScore score : evidence.scores()) {
            // Doubles are hashed via Double.toHexString, which is exact, so no decimal rounding
            // can make two different values hash alike.
            field(digest, "score_elevation", Double.toHexString(score.elevation()));
            field(digest, "score_unsafe_references", score.unsafeReferences());
            field(digest, "score_excess_estimated_open_cut_run",
                    Double.toHexString(score.excessEstimatedOpenCutRun()));
            field(digest, "score_public_pad_preference_mismatches",
                    score.publicPadPreferenceMismatches());
            field(digest, "score_public_pad_preference_distance",
                    score.publicPadPreferenceDistance());
            field(digest, "score_maximum_estimated_open_cut_run",
                    Double.toHexString(score.maximumEstimatedOpenCutRun()));
            field(digest, "score_cut_references", score.cutReferences());
            field(digest, "score_total_earthwork", score.totalEarthwork());
            field(digest, "score_cut_fill_imbalance", score.cutFillImbalance());
            field(digest, "score_median_distance", Double.toHexString(score.medianDistance()));
        }
        field(digest, "selected_elevation", Double.toHexString(evidence.selectedElevation()));
        return HexFormat.of().formatHex(digest.digest());
    }

    private static String landingBandRoot(LandingBandEvidence evidence) {
        MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
        field(digest, "schema", "dtc-cities:exact-junction-endpoint-band:v1");
        field(digest, "node_id", evidence.nodeId());
        field(digest, "terrace_snapshot_root", evidence.terraceTerrainSnapshotRootSha256());
        field(digest, "direction_count", evidence.directions().size());
        // Directions and cells are hashed in list order, not sorted, so callers must supply them
        // in a stable order.
        for (LandingBandDirection direction : evidence.directions()) {
            field(digest, "toward_node_id", direction.towardNodeId());
            field(digest, "cell_count", direction.cells().size());
            for (LandingBandCell cell : direction.cells()) {
                field(digest, "cell_x", cell.x());
                field(digest, "cell_z", cell.z());
                field(digest, "cell_ground_y", cell.groundY());
                field(digest, "cell_fluid_top_y", cell.fluidTopY());
                field(digest, "cell_feature", cell.feature().name());
            }
        }
        field(digest, "cell_references", evidence.cellReferences());
        field(digest, "minimum_ground_y", evidence.minimumGroundY());
        field(digest, "maximum_ground_y", evidence.maximumGroundY());
        // The flag is hashed as the text "true" or "false".
        field(digest, "dry", evidence.dry() ? "true" : "false");
        return HexFormat.of().formatHex(digest.digest());
    }

    /**
     * Builds a band with one direction holding one LAND cell at the point's floored coordinates.
     * The point must not be null; the node ID is passed through unchecked.
     */
    private static LandingBandEvidence detachedPointLandingBand(
            String nodeId,
            RoadCorridorPlanner.Point point
    ) {
        Objects.requireNonNull(point, "detached junction-landing point");
        return new LandingBandEvidence(
                nodeId,
                List.of(new LandingBandDirection(
                        "b7_cities:local_road/detached_point_only_direction",
                        List.of(new LandingBandCell(
                                floor(point.x()),
                                floor(point.z()),
                                floor(point.surfaceY()),
                                Integer.MIN_VALUE,
                                RoadCorridorPlanner.Feature.LAND
                        ))
                )),
                "0".repeat(64)
        );
    }

    private static String junctionLandingPolicyRoot(JunctionLandingPolicyEvidence evidence) {
        MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
        field(digest, "schema", "dtc-cities:exact-junction-landing-policy:v10");
        field(digest, "formula_revision", 10);
        field(digest, "total_width", evidence.totalWidth());
        field(digest, "maximum_grade", Double.toHexString(evidence.maximumGrade()));
        field(digest, "maximum_grade_change",
                Double.toHexString(evidence.maximumGradeChange()));
        field(digest, "maximum_sample_gap",
                Double.toHexString(evidence.maximumSampleGap()));
        field(digest, "maximum_open_cut_depth", evidence.maximumOpenCutDepth());
        field(digest, "maximum_open_cut_length",
                Double.toHexString(evidence.maximumOpenCutLength()));
        field(digest, "maximum_local_fill_depth", evidence.maximumLocalFillDepth());
        field(digest, "flat_landing_run",
                Double.toHexString(evidence.flatLandingRun()));
        // The endpoint-approach lateral limit is hashed from the flat landing run as well.
        field(digest, "endpoint_approach_lateral_limit",
                Double.toHexString(evidence.flatLandingRun()));
        field(digest, "maximum_component_span",
                evidence.maximumComponentSpan());
        field(digest, "maximum_height_coupling_span",
                evidence.maximumHeightCouplingSpan());
        field(digest, "maximum_samples", evidence.maximumSamples());
        field(digest, "incidence_threshold", evidence.incidenceThreshold());
        field(digest, "selection_rule", evidence.selectionRule().name());
        // These literal rule descriptions are hashed as text: editing the wording changes every
        // policy root even when behaviour is the same, and changing the behaviour without editing
        // them leaves the root unchanged.
        field(digest, "public_pad_preference_order",
                "after-hard-safety-before-earthwork");
        field(digest, "maximum_public_pad_preference_distance",
                MAX_PUBLIC_PAD_PREFERENCE_DISTANCE);
        field(digest, "short_edge_height_coupling",
                "isolated-pairs-complete-portfolio-common-integer-v2");
        field(digest, "maximum_height_couplings_per_component", 1);
        field(digest, "comparison_epsilon", Double.toHexString(1e-9));
        return HexFormat.of().formatHex(digest.digest());
    }

    private static String naturalTopologyRoot(
            Topology topology,
            List<Target> targets
    ) {
        MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
        field(digest, "schema",
                "dtc-cities:exact-natural-local-road-topology:v2-public-city-exit");
        topologyRootFields(digest, topology, targets, "Natural");
        return HexFormat.of().formatHex(digest.digest());
    }

    /**
     * Chains the natural topology root, so the same relocated layout yields different roots when
     * derived from different natural topologies.
     */
    private static String relocatedTopologyRoot(
            String naturalRoot,
            Topology topology,
            List<Target> targets
    ) {
        // The natural root must be 64 lowercase hex digits before it is hashed.
        MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
        field(digest, "schema",
                "dtc-cities:exact-relocated-local-road-topology:v2-public-city-exit");
        field(digest, "natural_topology_root",
                requireRoot(naturalRoot, "natural local-road topology"));
        topologyRootFields(digest, topology, targets, "Relocated");
        return HexFormat.of().formatHex(digest.digest());
    }

    private static void topologyRootFields(
            MessageDigest digest,
            Topology topology,
            List<Target> targets,
            String label
    ) {
        // Nodes are hashed sorted by ID so the map's iteration order cannot change the root.
        List<TerraceCorridorNetwork.Node> orderedNodes = topology.nodes().values().stream()
                .sorted(Comparator.comparing(TerraceCorridorNetwork.Node::id))
                .toList();
        field(digest, "node_count", orderedNodes.size());
        for (TerraceCorridorNetwork.Node node : orderedNodes) {
            field(digest, "node_id", node.id());
            point(digest, node.position());
        }

        // Horizontal placement evidence is hashed in key order.
        field(digest, "horizontal_placement_evidence_count",
                topology.horizontalPlacementEvidence().size());
        topology.horizontalPlacementEvidence().entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .forEach(entry -> {
                    field(digest, "horizontal_placement_node", entry.getKey());
                    field(digest, "horizontal_placement_evidence", entry.getValue());
                });

        // Targets are sorted by pad ID; every target must have an attachment chunk and that chunk
        // must map to a corridor node, otherwise the root is refused with the given label in the
        // message.
        List<Target> orderedTargets = targets.stream()
                .sorted(Comparator.comparing(target -> target.pad().id()))
                .toList();
        field(digest, "attachment_count", orderedTargets.size());
        for (Target target : orderedTargets) {
            TerracedCityRequirementSet.ChunkCell chunk = topology.attachments().get(target.pad().id());
            require(chunk != null, label + " topology lost an access attachment");
            String corridorNodeId = topology.corridorNodeIds().get(chunk);
            require(corridorNodeId != null,
                    label + " topology lost an attachment corridor node");
            field(digest, "attachment_pad_id", target.pad().id());
            field(digest, "attachment_access_node_id", target.accessNode().id());
            field(digest, "attachment_corridor_node_id", corridorNodeId);
            field(digest, "attachment_chunk_x", chunk.x());
            field(digest, "attachment_chunk_z", chunk.z());
        }

        PublicCityExitNode publicExitNode = topology.publicCityExitNode();
        field(digest, "public_city_exit_node_root", publicExitNode.rootSha256());
        field(digest, "public_city_exit_attachment_node_id", publicExitNode.attachmentNodeId());
        field(digest, "public_city_exit_attachment_chunk_x", publicExitNode.attachmentChunk().x());
        field(digest, "public_city_exit_attachment_chunk_z", publicExitNode.attachmentChunk().z());

        // Segments are ordered and oriented by their canonical endpoint pair.
        List<SegmentPath> orderedSegments = topology.segments().stream()
                .sorted(Comparator
                        .comparing((SegmentPath segment) -> EndpointPair
                                .of(segment.firstId(), segment.secondId()).first())
                        .thenComparing(segment -> EndpointPair
                                .of(segment.firstId(), segment.secondId()).second()))
                .toList();
        field(digest, "segment_count", orderedSegments.size());
        for (SegmentPath segment : orderedSegments) {
            EndpointPair endpoints =
                    EndpointPair.of(segment.firstId(), segment.secondId());
            // The path runs from firstId to secondId, so it is reversed when firstId is not the
            // canonical first endpoint; a segment stored either way round hashes the same.
            // Example: ("n2", "n1", [c1, c2, c3]) hashes as n1, n2, [c3, c2, c1]. The copy keeps
            // the reversal off the segment's own list, which may also be unmodifiable.
            List<TerracedCityRequirementSet.ChunkCell> orientedPath =
                    new ArrayList<>(segment.path());
            if (!endpoints.first().equals(segment.firstId())) {
                Collections.reverse(orientedPath);
            }
            field(digest, "segment_first", endpoints.first());
            field(digest, "segment_second", endpoints.second());
            field(digest, "segment_path_count", orientedPath.size());
            for (TerracedCityRequirementSet.ChunkCell chunk : orientedPath) {
                field(digest, "segment_chunk_x", chunk.x());
                field(digest, "segment_chunk_z", chunk.z());
            }
        }
    }

    /**
     * Hashes x, surface Y, then z; the surface height goes under the point_y label.
     */
    private static void point(MessageDigest digest, RoadCorridorPlanner.Point point) {
        field(digest, "point_x", Double.toHexString(point.x()));
        field(digest, "point_y", Double.toHexString(point.surfaceY()));
        field(digest, "point_z", Double.toHexString(point.z()));
    }

    /**
     * Accepts at most 256 characters: the b7_cities: prefix and then one or more lowercase
     * letters, digits, '_', '.', '/' or '-'. Example: "b7_cities:local_road/a" passes; an
     * uppercase letter or an empty suffix fails. Null fails before the length check.
     */
    private static String requireDtcId(String id, String label) {
        require(id != null && id.length() <= 256 && id.matches("b7_cities:[a-z0-9_./-]+"),
                label + " ID is not canonical DTC");
        return id;
    }

    /**
     * Exactly 64 lowercase hex digits; uppercase is refused. HexFormat.of() emits lowercase, so
     * roots built in this class pass.
     */
    private static String requireRoot(String root, String label) {
        require(root != null && root.matches("[0-9a-f]{64}"),
                label + " root is not canonical SHA-256");
        return root;
    }

    /**
     * Both sides are validated first, so a malformed root is reported as malformed rather than as
     * a mismatch.
     */
    private static void requireRootEquals(String actual, String expected, String label) {
        requireRoot(actual, label);
        requireRoot(expected, label);
        require(actual.equals(expected), label + " roots differ");
    }

    /**
     * Start of the attempt chain: same schema string as the per-attempt roots but only a zero
     * attempt count and no previous root.
     */
    private static String initialAttemptPortfolioRoot() {
        MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
        field(digest, "schema", "dtc-cities:exact-local-road-attempt-portfolio:v1");
        field(digest, "completed_attempts", 0);
        return HexFormat.of().formatHex(digest.digest());
    }

    /**
     * Each attempt hashes the previous portfolio root, so changing any earlier attempt changes
     * every later root. Every supplied root is checked as canonical SHA-256 before it is hashed.
     */
    private static String attemptPortfolioRoot(
            String previousRoot,
            int attemptNumber,
            String coarseLayoutRoot,
            String exactIntentRoot,
            String snapshotDerivationRoot,
            String padResolutionRoot,
            RoadAttemptOutcome outcome,
            String resultRoot,
            WorkCounters fullAttemptWork,
            WorkCounters aggregateWork
    ) {
        MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
        field(digest, "schema", "dtc-cities:exact-local-road-attempt-portfolio:v1");
        field(digest, "previous_root",
                requireRoot(previousRoot, "previous S6 attempt portfolio"));
        field(digest, "attempt_number", attemptNumber);
        field(digest, "coarse_layout_root",
                requireRoot(coarseLayoutRoot, "attempt coarse layout"));
        field(digest, "exact_intent_root",
                requireRoot(exactIntentRoot, "attempt exact intent"));
        field(digest, "snapshot_derivation_root",
                requireRoot(snapshotDerivationRoot, "attempt exact snapshot"));
        field(digest, "pad_resolution_root",
                requireRoot(padResolutionRoot, "attempt exact pads"));
        field(digest, "outcome", Objects.requireNonNull(outcome).name());
        field(digest, "result_root",
                requireRoot(resultRoot, "S6 attempt result"));
        workFields(digest, "attempt", fullAttemptWork);
        workFields(digest, "aggregate", aggregateWork);
        return HexFormat.of().formatHex(digest.digest());
    }

    private static String geometricFailureRoot(
            ExpectedGeometricFailure failure,
            String relocatedTopologyRoot,
            MutableWork work
    ) {
        MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
        field(digest, "schema", "dtc-cities:exact-local-road-geometric-rejection:v4");
        field(digest, "relocated_topology_root",
                requireRoot(relocatedTopologyRoot, "relocated local-road topology"));
        field(digest, "reason", failure.reason.name());
        field(digest, "subject_id", failure.subjectId);
        // Only an empty mandatory interval sets this flag, yet the feasible Y bounds below are
        // hashed for every reason.
        field(digest, "has_interval",
                failure.reason == GeometricReason.MANDATORY_JUNCTION_INTERVAL_EMPTY ? 1 : 0);
        field(digest, "minimum_feasible_y", Double.toHexString(failure.minimumFeasibleY));
        field(digest, "maximum_feasible_y", Double.toHexString(failure.maximumFeasibleY));
        // A missing portfolio or witness hashes as "-", which never passes requireRoot, so it
        // cannot collide with a real 64-digit root.
        field(digest, "landing_route_feedback_portfolio_root",
                failure.landingRouteFeedbackPortfolio == null
                        ? "-"
                        : failure.landingRouteFeedbackPortfolio.rootSha256());
        field(digest, "finite_retaining_failure_witness_root",
                failure.finiteRetainingFailureWitness == null
                        ? "-"
                        : failure.finiteRetainingFailureWitness.rootSha256());
        field(digest, "router_failure_count", failure.routerFailures.size());
        // Each evidence entry is charged to the graph budget before it is hashed, so long
        // router-failure or decision lists count against the same budget as graph work.
        for (RoadCorridorPlanner.Failure routerFailure : failure.routerFailures) {
            work.addGraph("Geometric router-rejection evidence budget exceeded");
            field(digest, "router_failure_candidate", routerFailure.candidateId());
            field(digest, "router_failure_reason", routerFailure.reason());
        }
        // A null trace hashes the same as an empty one: both give a count of zero and no entries.
        if (failure.decisionTrace == null) {
            field(digest, "decision_attempt_count", 0);
        } else {
            field(digest, "decision_attempt_count", failure.decisionTrace.attempts().size());
            for (LocalRoadRouter.DecisionAttempt attempt : failure.decisionTrace.attempts()) {
                work.addGraph("Geometric router-decision evidence budget exceeded");
                field(digest, "decision_stage", attempt.stage().name());
                field(digest, "decision_outcome", attempt.outcome().name());
                field(digest, "decision_reason", attempt.reason());
            }
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    /**
     * The prefix keeps the attempt and aggregate counters apart within one digest; all sixteen
     * counters are hashed in a fixed order.
     */
    private static void workFields(MessageDigest digest, String prefix, WorkCounters work) {
        Objects.requireNonNull(work, prefix + " S6 work");
        field(digest, prefix + "_graph_operations", work.graphOperations());
        field(digest, prefix + "_access_policy_checks", work.accessPolicyChecks());
        field(digest, prefix + "_router_expansions", work.routerExpansions());
        field(digest, prefix + "_router_queued_states", work.routerQueuedStates());
        field(digest, prefix + "_router_candidates", work.routerCandidatesEvaluated());
        field(digest, prefix + "_router_column_reads", work.routerColumnReads());
        field(digest, prefix + "_router_cell_reads", work.routerCellReads());
        field(digest, prefix + "_validation_column_reads", work.validationColumnReads());
        field(digest, prefix + "_validation_cell_reads", work.validationCellReads());
        field(digest, prefix + "_sidewalk_engineering_derivations",
                work.sidewalkEngineeringDerivations());
        field(digest, prefix + "_sidewalk_engineering_cell_reads",
                work.sidewalkEngineeringCellReads());
        field(digest, prefix + "_sidewalk_ownership_checks",
                work.sidewalkOwnershipChecks());
        field(digest, prefix + "_sidewalk_endpoint_index_entries",
                work.sidewalkEndpointIndexEntries());
        field(digest, prefix + "_sidewalk_pad_index_entries",
                work.sidewalkPadIndexEntries());
        field(digest, prefix + "_sidewalk_port_candidate_reads",
                work.sidewalkPortCandidateReads());
        field(digest, prefix + "_sidewalk_spatial_checks",
                work.sidewalkSpatialChecks());
    }

    /**
     * Per-counter after − before, for example 10 and 4 give 6. subtractExact throws
     * ArithmeticException instead of wrapping; swapping the arguments negates every count.
     */
    private static WorkCounters workDelta(WorkCounters after, WorkCounters before) {
        Objects.requireNonNull(after, "work delta after");
        Objects.requireNonNull(before, "work delta before");
        return new WorkCounters(
                Math.subtractExact(after.graphOperations(), before.graphOperations()),
                Math.subtractExact(after.accessPolicyChecks(), before.accessPolicyChecks()),
                Math.subtractExact(after.routerExpansions(), before.routerExpansions()),
                Math.subtractExact(after.routerQueuedStates(), before.routerQueuedStates()),
                Math.subtractExact(after.routerCandidatesEvaluated(), before.routerCandidatesEvaluated()),
                Math.subtractExact(after.routerColumnReads(), before.routerColumnReads()),
                Math.subtractExact(after.routerCellReads(), before.routerCellReads()),
                Math.subtractExact(after.validationColumnReads(), before.validationColumnReads()),
                Math.subtractExact(after.validationCellReads(), before.validationCellReads()),
                Math.subtractExact(after.sidewalkEngineeringDerivations(), before.sidewalkEngineeringDerivations()),
                Math.subtractExact(after.sidewalkEngineeringCellReads(), before.sidewalkEngineeringCellReads()),
                Math.subtractExact(after.sidewalkOwnershipChecks(), before.sidewalkOwnershipChecks()),
                Math.subtractExact(after.sidewalkEndpointIndexEntries(), before.sidewalkEndpointIndexEntries()),
                Math.subtractExact(after.sidewalkPadIndexEntries(), before.sidewalkPadIndexEntries()),
                Math.subtractExact(after.sidewalkPortCandidateReads(), before.sidewalkPortCandidateReads()),
                Math.subtractExact(after.sidewalkSpatialChecks(), before.sidewalkSpatialChecks())
        );
    }

    /**
     * Identity for addWorkCounters; one zero for each of the sixteen counters.
     */
    private static WorkCounters zeroWorkCounters() {
        return new WorkCounters(0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L);
    }

    /**
     * addExact throws ArithmeticException on overflow instead of wrapping to a negative count.
     */
    private static WorkCounters addWorkCounters(WorkCounters first, WorkCounters second) {
        Objects.requireNonNull(first, "first work counter set");
        Objects.requireNonNull(second, "second work counter set");
        return new WorkCounters(
                Math.addExact(first.graphOperations(), second.graphOperations()),
                Math.addExact(first.accessPolicyChecks(), second.accessPolicyChecks()),
                Math.addExact(first.routerExpansions(), second.routerExpansions()),
                Math.addExact(first.routerQueuedStates(), second.routerQueuedStates()),
                Math.addExact(first.routerCandidatesEvaluated(), second.routerCandidatesEvaluated()),
                Math.addExact(first.routerColumnReads(), second.routerColumnReads()),
                Math.addExact(first.routerCellReads(), second.routerCellReads()),
                Math.addExact(first.validationColumnReads(), second.validationColumnReads()),
                Math.addExact(first.validationCellReads(), second.validationCellReads()),
                Math.addExact(first.sidewalkEngineeringDerivations(), second.sidewalkEngineeringDerivations()),
                Math.addExact(first.sidewalkEngineeringCellReads(), second.sidewalkEngineeringCellReads()),
                Math.addExact(first.sidewalkOwnershipChecks(), second.sidewalkOwnershipChecks()),
                Math.addExact(first.sidewalkEndpointIndexEntries(), second.sidewalkEndpointIndexEntries()),
                Math.addExact(first.sidewalkPadIndexEntries(), second.sidewalkPadIndexEntries()),
                Math.addExact(first.sidewalkPortCandidateReads(), second.sidewalkPortCandidateReads()),
                Math.addExact(first.sidewalkSpatialChecks(), second.sidewalkSpatialChecks())
        );
    }

    /**
     * True only when every counter reaches its minimum. This is not a total order: (5, 1) and (1,
     * 5) contain neither the other. Null arguments are not checked here.
     */
    private static boolean workContains(WorkCounters actual, WorkCounters minimum) {
        return actual.graphOperations() >= minimum.graphOperations()
                && actual.accessPolicyChecks() >= minimum.accessPolicyChecks()
                && actual.routerExpansions() >= minimum.routerExpansions()
                && actual.routerQueuedStates() >= minimum.routerQueuedStates()
                && actual.routerCandidatesEvaluated() >= minimum.routerCandidatesEvaluated()
                && actual.routerColumnReads() >= minimum.routerColumnReads()
                && actual.routerCellReads() >= minimum.routerCellReads()
                && actual.validationColumnReads() >= minimum.validationColumnReads()
                && actual.validationCellReads() >= minimum.validationCellReads()
                && actual.sidewalkEngineeringDerivations() >= minimum.sidewalkEngineeringDerivations()
                && actual.sidewalkEngineeringCellReads() >= minimum.sidewalkEngineeringCellReads()
                && actual.sidewalkOwnershipChecks() >= minimum.sidewalkOwnershipChecks()
                && actual.sidewalkEndpointIndexEntries() >= minimum.sidewalkEndpointIndexEntries()
                && actual.sidewalkPadIndexEntries() >= minimum.sidewalkPadIndexEntries()
                && actual.sidewalkPortCandidateReads() >= minimum.sidewalkPortCandidateReads()
                && actual.sidewalkSpatialChecks() >= minimum.sidewalkSpatialChecks();
    }
}
