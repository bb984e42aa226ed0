package com.ixnovik.cities.city.terrain.v2;
import com.ixnovik.cities.city.routing.RouterPolicy;
import com.ixnovik.cities.city.terrace.TerraceCorridorNetwork;
import com.ixnovik.cities.city.terrace.TerraceTerrainSnapshot;
import com.ixnovik.cities.city.terrace.model.TerracedCityPlanningBasis;
import com.ixnovik.cities.city.terrace.model.TerracedCityRequirementSet;
import com.ixnovik.cities.city.terrain.NaturalTerrainProfile;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public final class ExactTerracedLocalRoadNetworkSolver {
    /**
     * Current schema and revision are paired. The legacy pair below is accepted only for restoring
     * old receipts.
     */
    public static final String SCHEMA =
            "dtc-cities:exact-terraced-local-road-network:v47-primary-trader-port-grade-hint";
    public static final int REVISION = 47;
    public static final String LEGACY_NO_PUBLIC_CITY_EXIT_SCHEMA =
            "dtc-cities:exact-terraced-local-road-network:v45-early-public-grade-profile-evidence";
    public static final int LEGACY_NO_PUBLIC_CITY_EXIT_REVISION = 45;

    public enum RoadAttemptOutcome { RESOLVED, GEOMETRICALLY_INFEASIBLE }
    public sealed interface Attempt permits ResolvedAttempt, GeometricallyInfeasibleAttempt {
        AttemptEvidence evidence();
    }
    private record PreparedTopologyRoutes(List<RouteSpec> routeSpecs, List<PreparedRouteSpec> preparedRoutes) {
        private PreparedTopologyRoutes(List<RouteSpec> routeSpecs, List<PreparedRouteSpec> preparedRoutes) {
            var copiedRouteSpecs = List.copyOf(Objects.requireNonNull(routeSpecs, "topology route specs"));
            var copiedPreparedRoutes = List.copyOf(Objects.requireNonNull(preparedRoutes, "prepared topology routes"));
            // At least one route is required, and specs and prepared routes must pair one-to-one
            // by index after copying.
            require(!copiedRouteSpecs.isEmpty() && copiedRouteSpecs.size() == copiedPreparedRoutes.size(),
                    "Prepared topology routes differ from route specs");
            this.routeSpecs = copiedRouteSpecs;
            this.preparedRoutes = copiedPreparedRoutes;
        }
    }
    private record HorizontalTopologyFeedbackSelection(Topology topology, String movedNodeId) {
        private HorizontalTopologyFeedbackSelection(Topology topology, String movedNodeId) {
            Objects.requireNonNull(topology, "horizontal topology-feedback topology");
            var checkedMovedNodeId = requireDtcId(movedNodeId, "horizontal topology-feedback moved node");
            // A feedback selection must still contain the node it claims to have moved.
            require(topology.nodes().containsKey(checkedMovedNodeId),
                    "Horizontal topology-feedback topology lost its moved node");
            this.topology = topology;
            this.movedNodeId = checkedMovedNodeId;
        }
    }
    private record LandingRouteFeedbackResult(LandingRouteFeedbackPortfolio portfolio,
                                              RoutedNetworkAttempt resolvedAttempt) {
        private LandingRouteFeedbackResult {
            Objects.requireNonNull(portfolio, "landing route-feedback portfolio");
            Objects.requireNonNull(resolvedAttempt, "landing route-feedback resolved attempt");
            // The selected attempt number is one-based. The portfolio's selected assignment must
            // be the very assignment under which the attempt resolved.
            require(resolvedAttempt.resolved()
                            && portfolio.selectedAttemptNumber() > 0
                            && portfolio.selectedAssignmentRootSha256()
                                    .equals(resolvedAttempt.landingTopology().assignment().rootSha256()),
                    "Landing route-feedback result is not resolved by its selected assignment");
        }
    }
    private ExactTerracedLocalRoadNetworkSolver() {}
    // Legacy receipts predate the public city exit, so only the identity is checked and no node is restored.
    public static Optional<PublicCityExitNode> restoreLegacyPublicCityExitNode(String schema, int revision) {
        // Only the exact legacy schema and revision pair is accepted. Any other identity fails,
        // even a newer one.
        require(LEGACY_NO_PUBLIC_CITY_EXIT_SCHEMA.equals(schema) && revision == LEGACY_NO_PUBLIC_CITY_EXIT_REVISION,
                "Unsupported legacy local-road receipt identity");
        return Optional.empty();
    }
    public static AttemptWorkAllowance newAttemptWorkAllowance() {
        return new AttemptWorkAllowance();
    }
    /**
     * One attempt consumes the given allowance. Its evidence is rooted either at the resolved
     * receipt's root or at a root derived from the geometric failure.
     */
    public static Attempt solveAttempt(
            TerracedCoarseLayoutSolver.Receipt coarseReceipt,
            ExactTerrainDerivationIntent intent,
            ExactTerraceTerrainSnapshotDerivation.Receipt snapshotReceipt,
            ExactTerracePadResolver.Receipt padReceipt,
            AttemptWorkAllowance allowance) {
        var checkedCoarse = Objects.requireNonNull(coarseReceipt, "coarse-layout receipt");
        var checkedIntent = Objects.requireNonNull(intent, "exact-terrain intent");
        var checkedSnapshot = Objects.requireNonNull(snapshotReceipt, "exact snapshot derivation receipt");
        var checkedPad = Objects.requireNonNull(padReceipt, "exact pad-resolution receipt");
        var checkedAllowance = Objects.requireNonNull(allowance, "S6 attempt work allowance");
        // Binds the allowance to the four input roots before any work is counted.
        checkedAllowance.begin(
                checkedCoarse.rootSha256(), checkedIntent.rootSha256(),
                checkedSnapshot.rootSha256(), checkedPad.rootSha256());
        var work = new MutableWork(checkedAllowance);
        boolean completed = false;
        try {
            var receipt = solveBound(checkedCoarse, checkedIntent, checkedSnapshot, checkedPad, work);
            var evidence = checkedAllowance.finish(work.snapshot(), RoadAttemptOutcome.RESOLVED,
                    receipt.rootSha256());
            var attempt = new ResolvedAttempt(receipt, evidence);
            completed = true;
            return attempt;
        } catch (ExpectedGeometricFailure failure) {
            var relocatedRoot = work.relocatedTopologyRootSha256();
            var failureRoot = geometricFailureRoot(failure, relocatedRoot, work);
            var evidence = checkedAllowance.finish(work.snapshot(),
                    RoadAttemptOutcome.GEOMETRICALLY_INFEASIBLE, failureRoot);
            var attempt = new GeometricallyInfeasibleAttempt(
                    failure, relocatedRoot, failureRoot, evidence);
            completed = true;
            return attempt;
        } finally {
            // Reached without completed set only when something other than
            // ExpectedGeometricFailure escapes, including a failure inside finish. The allowance
            // is then marked hard-failed instead of finishing with an outcome.
            if (!completed) checkedAllowance.failHard();
        }
    }
    public static Receipt solve(
            TerracedCoarseLayoutSolver.Receipt coarseReceipt,
            ExactTerrainDerivationIntent intent,
            ExactTerraceTerrainSnapshotDerivation.Receipt snapshotReceipt,
            ExactTerracePadResolver.Receipt padReceipt) {
        var attempt = solveAttempt(coarseReceipt, intent, snapshotReceipt, padReceipt,
                newAttemptWorkAllowance());
        // Converts the infeasible outcome into an IllegalArgumentException carrying the failure
        // message, for callers that need a receipt.
        if (attempt instanceof ResolvedAttempt resolved) return resolved.receipt();
        throw new IllegalArgumentException(
                ((GeometricallyInfeasibleAttempt) attempt).message());
    }
    /**
     * Step order matters. Targets feed the pad index, the hint closure and the corridor domain,
     * and all of these are fixed before the router policy and topology are derived.
     */
    private static Receipt solveBound(
            TerracedCoarseLayoutSolver.Receipt coarseReceipt,
            ExactTerrainDerivationIntent intent,
            ExactTerraceTerrainSnapshotDerivation.Receipt snapshotReceipt,
            ExactTerracePadResolver.Receipt padReceipt,
            MutableWork work) {
        var evidence = validateEvidence(coarseReceipt, intent, snapshotReceipt, padReceipt);
        var targets = targets(coarseReceipt, padReceipt, evidence.snapshot(), work);
        var padIndex = PadOccupancyIndex.build(targets, padReceipt.rootSha256(), work);
        var closure = hintClosure(coarseReceipt, targets, work);
        var domain = corridorDomain(coarseReceipt, intent, snapshotReceipt, closure, work);
        var policy = RouterPolicy.forTerracedPolicy(
                evidence.basis().cityPolicy(),
                RouterPolicy.RoadClass.SECONDARY,
                evidence.terrain().minimumY(),
                Math.subtractExact(evidence.terrain().maximumY(), 1));
        // Routing proceeds only if the router policy was derived from exactly the planning basis's
        // city policy, compared by root hash.
        require(policy.terracedProductionPolicy()
                        && policy.policyRootSha256().equals(evidence.basis().cityPolicy().rootSha256()),
                "Local router is not bound to the selected terraced-city policy");
        // Checked before any topology is built, so an access-contract failure never consumes
        // routing work.
        validateOuterRoadAccessContract(targets, closure, domain, evidence.snapshot(),
                policy.corridorLimits().totalWidth(), work);
        var naturalTopology = topology(targets, closure, domain, evidence.snapshot(), policy,
                intent, snapshotReceipt, work);
        // Taken before relocation so the receipt can carry both the natural and relocated roots.
        var naturalRoot = naturalTopologyRoot(naturalTopology, targets);
        var relocatedTopology = relocateSharedJunctions(
                naturalTopology, targets, closure, domain, evidence.snapshot(),
                policy.corridorLimits().totalWidth(),
                sharedJunctionShiftRadius(policy.corridorLimits().sidewalkWidth(),
                        evidence.basis().cityPolicy().secondaryRoad().fillLimits().enabled()),
                evidence.basis().cityPolicy().secondaryRoad().maxOpenCutDepth(),
                evidence.basis().cityPolicy().secondaryRoad().maximumSurfaceFillDepth(), work);
        var selectedPadBounds = TerracedCoarseLayoutSolver.selectedPadBounds(coarseReceipt);
        // Sorted set for a deterministic order. Targets sharing an access node collapse to one
        // entry, but each target is still charged to the graph budget.
        var requiredNodeIds = new TreeSet<String>();
        requiredNodeIds.add(CENTRAL_ANCHOR_ID);
        requiredNodeIds.add(relocatedTopology.publicCityExitNode().id());
        for (var target : targets) {
            work.addGraph("Required-target closure budget exceeded");
            requiredNodeIds.add(target.accessNode().id());
        }
        var limits = new TerraceCorridorNetwork.Limits(
                MAX_GRAPH_NODES, MAX_GRAPH_LINKS, 4_000_000,
                16_000_000L, networkJunctionRadius(policy));
        // The same radius given to relocateSharedJunctions above, so feedback moves stay within
        // the shift range that relocation used.
        int sharedJunctionShiftRadius = sharedJunctionShiftRadius(
                policy.corridorLimits().sidewalkWidth(),
                evidence.basis().cityPolicy().secondaryRoad().fillLimits().enabled());
        // Declared outside the loop so feedback records gathered in the first pass remain visible
        // to the retry selection.
        TreeMap feedbackRecords = new TreeMap<>();
        HorizontalTopologyFeedbackPortfolio portfolio = null;
        int feedbackRetries = 0;
        // Prepared once outside the loop and reused by every pass. Its geometry and edge work is
        // charged to the graph budget a single time.
        var publicConnectorFeasibility =
                ExactAuthoredPublicAccessClosure.preparePublicConnectorFeasibility(
                        snapshotReceipt, padReceipt, amount -> work.addGraph(amount,
                                "Public connector shared geometry/edge work budget exceeded"));
        // Runs at most twice. A second pass happens only after one horizontal junction move, and
        // every later step is redone against the moved topology. Any other outcome either returns
        // a receipt or throws.
        while (true) {
            // Start of this pass's work, used to measure the delta charged to a feedback
            // portfolio.
            var attemptStart = work.snapshot();
            // Recomputed each pass because a feedback move changes the relocated topology and
            // hence its root.
            String relocatedRoot = relocatedTopologyRoot(
                    naturalRoot, relocatedTopology, targets);
            LandingTopology landingTopology;
            try {
                landingTopology = harmonizeShortJunctionGrades(
                        relocatedTopology, targets, evidence.snapshot(),
                        policy.corridorLimits().totalWidth(),
                        policy.corridorLimits().maxGrade(),
                        policy.corridorLimits().maxGradeChange(),
                        policy.corridorLimits().maxSampleGap(),
                        evidence.basis().cityPolicy().secondaryRoad().maxOpenCutDepth(),
                        evidence.basis().cityPolicy().secondaryRoad().maxOpenCutLength(),
                        evidence.basis().cityPolicy().secondaryRoad().maximumSurfaceFillDepth(),
                        policy.bindingRootSha256(), relocatedRoot, work);
            } catch (ExpectedGeometricFailure failure) {
                // Harmonization failures are never eligible for horizontal feedback. The relocated
                // root is bound before rethrowing so the failure evidence names the topology that
                // failed.
                work.bindRelocatedTopologyRoot(relocatedRoot);
                throw failure;
            }
            var preparedRoutes = prepareTopologyRoutes(landingTopology,
                    targets, closure, domain, evidence.snapshot(), evidence.exactPatch(),
                    policy, padIndex, selectedPadBounds,
                    evidence.basis().featurePolicy().cardinalRadiusBlocks(),
                    intent.rootSha256(), padReceipt.rootSha256(), work);
            final LandingRouteFeedbackResult routeFeedback;
            try {
                routeFeedback = routeWithLandingFeedback(landingTopology,
                        preparedRoutes.preparedRoutes(), targets, evidence.snapshot(), policy,
                        padIndex, requiredNodeIds, limits, publicConnectorFeasibility, work);
            } catch (ExpectedGeometricFailure failure) {
                // One causal retry may move a single junction horizontally before the failure is final.
                if (feedbackRetries < MAX_HORIZONTAL_TOPOLOGY_FEEDBACK_RETRIES
                        && eligibleForHorizontalTopologyFeedback(failure)) {
                    // A null selection means no causal move was found, and the failure falls
                    // through to be final. The retry number passed is one-based, so the first
                    // retry is 1.
                    var selection = selectHorizontalTopologyFeedback(
                            relocatedTopology,
                            causalFailedLandingTopology(landingTopology, failure, work),
                            preparedRoutes.routeSpecs(), failure, targets, closure, domain,
                            evidence.snapshot(), policy, sharedJunctionShiftRadius, relocatedRoot,
                            feedbackRecords, feedbackRetries + 1, work);
                    if (selection != null) {
                        // Guards the single-retry rule independently of the retry counter. A
                        // second selection would otherwise overwrite the recorded portfolio.
                        require(portfolio == null, "Horizontal topology feedback exceeded its single causal retry");
                        String movedRoot = relocatedTopologyRoot(
                                naturalRoot, selection.topology(), targets);
                        // Records both roots, the moved node's old and new positions, and the work
                        // spent since this pass began. That cost covers the failed routing and the
                        // feedback selection.
                        portfolio = new HorizontalTopologyFeedbackPortfolio(
                                relocatedRoot, movedRoot, failure, selection.movedNodeId(),
                                relocatedTopology.nodes().get(selection.movedNodeId()).position(),
                                selection.topology().nodes().get(selection.movedNodeId()).position(),
                                workDelta(work.snapshot(), attemptStart));
                        // Only the relocated topology is replaced. The natural root stays fixed,
                        // so the next pass's relocated root is derived from the same natural
                        // baseline.
                        relocatedTopology = selection.topology();
                        feedbackRetries++;
                        continue;
                    }
                }
                work.bindRelocatedTopologyRoot(relocatedRoot);
                throw failure;
            }
            // Bound only after routing succeeds, so a thrown failure always binds the root of the
            // pass that actually failed.
            work.bindRelocatedTopologyRoot(relocatedRoot);
            // Landing route feedback may settle on a different landing assignment than
            // harmonization produced. The receipt must use the one that resolved.
            landingTopology = routeFeedback.resolvedAttempt().landingTopology();
            var finalTopology = landingTopology.topology();
            var routedLinks = routeFeedback.resolvedAttempt().routedLinks();
            var network = routeFeedback.resolvedAttempt().network();
            var retainingClosure = routeFeedback.resolvedAttempt().finiteRetainingClosure();
            var sidewalkContext = routeFeedback.resolvedAttempt().sidewalkEngineering();
            var sidewalkPorts = routeFeedback.resolvedAttempt().sidewalkPorts();
            return new Receipt(
                    coarseReceipt.rootSha256(),
                    intent.rootSha256(), snapshotReceipt.rootSha256(), padReceipt.rootSha256(),
                    evidence.basis().rootSha256(),
                    coarseReceipt.catalogDemandReceiptRootSha256(),
                    intent.exactSourceDescriptorRootSha256(), intent.readClosure().rootSha256(),
                    snapshotReceipt.naturalTerrainProfileRootSha256(), evidence.snapshot().rootSha256(),
                    evidence.basis().cityPolicy().rootSha256(), policy, domain.rootSha256(),
                    landingTopology.policy(), naturalRoot, relocatedRoot,
                    landingTopology.edgeDecisions(), landingTopology.heightCouplingPortfolio(),
                    routeFeedback.portfolio(), portfolio,
                    finalTopology.publicCityExitNode(), finalTopology.accessNodes(), sidewalkPorts,
                    landingTopology.landings(), routedLinks, network,
                    retainingClosure, work.snapshot(), sidewalkContext);
        }
    }
    private record BoundEvidence(TerracedCityPlanningBasis basis, TerraceTerrainSnapshot snapshot,
                                 NaturalTerrainProfile terrain, ExactTerrainPatch exactPatch) {}
    private record HintClosure(Map<String, TerracedCoarseLayoutSolver.CorridorHint> byPadId,
                                      List<TerracedCityRequirementSet.ChunkCell> cells,
                               NavigableMap<TerracedCityRequirementSet.ChunkCell,
                                       Set<TerracedCityRequirementSet.ChunkCell>> adjacency,
                                      Map<CellEdge, EdgeDomain> exactDomainByEdge, long pathReferences) {}
    public static final int MAX_TARGETS = 1024;
    public static final int MAX_HINTS = 4096;
    public static final int MAX_HINT_PATH_REFERENCES = 262_144;
    public static final int MAX_GRAPH_NODES = 4096;
    public static final int MAX_GRAPH_LINKS = 8192;
    public static final int MAX_JUNCTION_LANDING_SAMPLES = 32;
    /**
     * Computed with multiplyExact at class initialisation. 32 × 4,294,967,295 = 137,438,953,440,
     * which fits in a long.
     */
    private static final long MAX_PUBLIC_PAD_PREFERENCE_DISTANCE = Math.multiplyExact(32L, 4_294_967_295L);
    public static final int MAX_JUNCTION_LANDING_SPAN_CHUNKS = 4;
    public static final int MAX_LANDING_ROUTE_FEEDBACK_ATTEMPTS = 64;
    public static final int MAX_LANDING_ROUTE_FEEDBACK_VARIANTS_PER_LINK = 32;
    public static final int MAX_FINITE_RETAINING_ROUTE_FEEDBACK_RETRIES = 8;
    public static final int MAX_HORIZONTAL_TOPOLOGY_FEEDBACK_RETRIES = 1;
    private static final int CHUNK_SIZE = 16;
    private static final int GRADE_AWARE_PRIMARY_TRADER_EXTENT_BLOCKS = 48;
    static final int MAX_SHARED_JUNCTION_SHIFT_BLOCKS = 7;
    /**
     * Tolerance for treating two landing comparison values as equal, so floating-point noise does
     * not flip a choice.
     */
    private static final double JUNCTION_LANDING_COMPARISON_EPSILON = 1.0e-9D;
    public static final long MAX_GRAPH_WORK = 4_000_000L;
    public static final long MAX_ACCESS_POLICY_WORK = 64_000_000L;
    public static final long MAX_ROUTER_EXPANSIONS = 2_000_000L;
    public static final long MAX_ROUTER_QUEUED_STATES = 8_000_000L;
    public static final long MAX_ROUTER_CANDIDATES = 65_536L;
    public static final long MAX_ROUTER_COLUMN_READS = 1_048_576L;
    public static final long MAX_ROUTER_CELL_READS = 16_777_216L;
    public static final long MAX_VALIDATION_COLUMN_READS = 1_048_576L;
    public static final long MAX_VALIDATION_CELL_READS = 16_777_216L;
    public static final long MAX_SIDEWALK_ENGINEERING_DERIVATIONS = 8_192L;
    public static final long MAX_SIDEWALK_ENGINEERING_CELL_READS = 16_777_216L;
    public static final long MAX_SIDEWALK_OWNERSHIP_CHECKS = 16_777_216L;
    public static final long MAX_SIDEWALK_ENDPOINT_INDEX_ENTRIES = 16_384L;
    public static final long MAX_SIDEWALK_PAD_INDEX_ENTRIES = 262_144L;
    public static final long MAX_SIDEWALK_PORT_CANDIDATE_READS = 16_777_216L;
    public static final long MAX_SIDEWALK_SPATIAL_CHECKS = 4_000_000L;
    public static final long MAX_LOCAL_PAD_INDEX_ENTRIES = 262_144L;
    static final long MAX_CORRIDOR_ACCESS_INDEX_CHUNKS = 8_192L;
    private static final long MAX_CORRIDOR_ACCESS_INDEX_CHUNK_REFERENCES = 64_000_000L;
    private static final long MAX_CORRIDOR_ACCESS_INDEX_CELL_INTERVALS = 16_777_216L;
    private static final int MAX_CORRIDOR_ACCESS_INTERVALS_PER_CELL = 4096;
    private static final int MAX_CORRIDOR_ACCESS_QUERY_STEPS = 16;
    private static final String CENTRAL_ANCHOR_ID = "b7_cities:local_road/central_anchor";
    private static final String PUBLIC_CITY_EXIT_NODE_ID = "b7_cities:local_road/public_city_exit";
    private static final Comparator<TerracedCityRequirementSet.ChunkCell> CELL_ORDER = Comparator.naturalOrder();
    /**
     * A fixed ordering over surface position, height, segment, outside base and owner link, so
     * reserves are processed in the same order on every run.
     */
    private static final Comparator<FiniteRetainingEdgeReserve> FINITE_RETAINING_EDGE_ORDER =
            Comparator.comparingInt((FiniteRetainingEdgeReserve reserve) -> reserve.surface().x())
                    .thenComparingInt(reserve -> reserve.surface().z())
                    .thenComparingInt(reserve -> reserve.surface().topHalfY())
                    .thenComparing(reserve -> reserve.surface().segment())
                    .thenComparingInt(reserve -> reserve.outsideBase().x())
                    .thenComparingInt(reserve -> reserve.outsideBase().z())
                    .thenComparing(FiniteRetainingEdgeReserve::ownerLinkId);
}
