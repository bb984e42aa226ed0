package com.ixnovik.cities.city.terrain.v2;
import com.ixnovik.cities.city.corridor.RoadCorridorPlanner;
import com.ixnovik.cities.city.routing.RouterPolicy;
import com.ixnovik.cities.city.terrace.TerraceCorridorNetwork;
import com.ixnovik.cities.city.terrace.TerraceTerrainSnapshot;
import com.ixnovik.cities.city.terrace.model.TerracedCityRequirementSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public final class ExactTerracedLocalRoadNetworkSolver {

    /**
     * This records one approach per approachId under a node, as a point plus normalized bounds. A
     * repeat is accepted only if it matches the first entry, which putIfAbsent keeps.
     */
    private static void putJunctionApproach(
            TreeMap<String, TreeMap<String, RoadCorridorPlanner.Point>> pointsByNode,
            TreeMap<String, TreeMap<String, List<CoarseSurfaceSurveyor.Bounds>>> boundsByNode,
            String nodeId,
            String approachId,
            RoadCorridorPlanner.Point point,
            List<CoarseSurfaceSurveyor.Bounds> bounds
    ) {
        var points = pointsByNode.get(nodeId);
        var envelopes = boundsByNode.get(nodeId);
        require(points != null && envelopes != null, "Shared-junction approach has no corridor node");
        var previousPoint = points.putIfAbsent(
                requireDtcId(approachId, "shared-junction approach"),
                Objects.requireNonNull(point, "shared-junction approach direction")
        );
        // Bounds are normalized before storing, so a repeat is compared against the same
        // normalized form.
        var normalizedBounds = normalizedBounds(bounds);
        var previousBounds = envelopes.putIfAbsent(approachId, normalizedBounds);
        // The point and bounds maps must agree on whether this approach already existed.
        require(
                (previousPoint == null) == (previousBounds == null),
                "Shared-junction approach evidence was partially duplicated"
        );
        // A repeated approach may differ only in ways sameHorizontal ignores. Its bounds must be
        // equal.
        require(
                previousPoint == null
                        || sameHorizontal(previousPoint, point) && previousBounds.equals(normalizedBounds),
                "Shared-junction approach was repeated inconsistently"
        );
    }

    /**
     * True only when the failed surface is a SURFACE segment at the causal body Y, its column lies
     * in the strip's travel cells, and the failing outside cell's column lies in the retaining
     * halo. The outside cell's Y is ignored.
     */
    static boolean causalEndpointRetainingGeometry(
            RoadCorridorPlanner.Surface surface,
            SidewalkCell failingOutsideCell,
            RoadCorridorPlanner.EndpointApproachStrip approachStrip,
            int causalBodyY
    ) {
        Objects.requireNonNull(surface, "failed retaining surface");
        Objects.requireNonNull(failingOutsideCell, "failed retaining outside cell");
        Objects.requireNonNull(approachStrip, "causal endpoint approach strip");
        return surface.segment() == RoadCorridorPlanner.Segment.SURFACE
                && surface.bodyY() == causalBodyY
                && approachStrip.travelCells().contains(
                new RoadCorridorPlanner.CrossSectionCell(surface.x(), surface.z())
        )
                && approachStrip.retainingHaloCells().contains(
                new RoadCorridorPlanner.CrossSectionCell(
                        failingOutsideCell.x(),
                        failingOutsideCell.z()
                )
        );
    }

    /**
     * This extends the horizontal junction score with retaining evidence from the landing strip's
     * halo. It returns the horizontal score unchanged when that score is already invalid.
     */
    private static long[] junctionLandingRetainingScore(
            RoadCorridorPlanner.Point point,
            RoadCorridorPlanner.EndpointApproachStrip approachStrip,
            TreeMap<String, RoadCorridorPlanner.Point> approachPoints,
            TreeMap<String, List<CoarseSurfaceSurveyor.Bounds>> approachBounds,
            List<PadRect> sourcePads,
            CorridorDomain domain,
            TerraceTerrainSnapshot terrainSnapshot,
            int totalWidth,
            int maxOpenCutDepth,
            int maxSurfaceFillDepth,
            int maxRetainingHeight,
            int routeCentreX,
            int routeCentreZ,
            MutableWork work
    ) {
        Objects.requireNonNull(approachStrip, "post-landing junction approach strip");
        var score = junctionHorizontalScore(
                point,
                approachPoints,
                approachBounds,
                sourcePads,
                domain,
                terrainSnapshot,
                totalWidth,
                maxOpenCutDepth,
                maxSurfaceFillDepth,
                routeCentreX,
                routeCentreZ,
                work
        );
        // A non-zero last dimension marks an already invalid horizontal score.
        if (score[9] != 0L) {
            return score;
        }
        var envelopes = new ArrayList<CoarseSurfaceSurveyor.Bounds>();
        // Every approach point needs a bounds entry under the same key. The caller checks that the
        // two key sets match before scoring.
        for (var entry : approachPoints.entrySet()) {
            work.addGraph("Post-landing junction retaining-width budget exceeded");
            envelopes.addAll(Objects.requireNonNull(
                    approachBounds.get(entry.getKey()),
                    "Post-landing junction retaining envelope"
            ));
        }
        var routeBounds = normalizedBounds(envelopes);
        var causalBodyY = new RoadCorridorPlanner.Surface(
                floor(point.x()),
                floor(point.z()),
                point.surfaceY(),
                RoadCorridorPlanner.Segment.SURFACE
        ).bodyY();
        for (var cell : approachStrip.travelCells()) {
            work.addGraph("Post-landing junction travel-strip budget exceeded");
        }
        for (var cell : approachStrip.engineeringCells()) {
            work.addGraph("Post-landing junction engineering-strip budget exceeded");
        }
        // The TreeSet keeps one entry per halo column and visits them in x-then-z order, so the
        // score does not depend on the strip's own ordering.
        var retainingCells = new TreeSet<HorizontalCell>();
        for (var cell : approachStrip.retainingHaloCells()) {
            work.addGraph("Post-landing junction retaining-edge budget exceeded");
            retainingCells.add(new HorizontalCell(cell.x(), cell.z()));
        }
        // Each halo column is checked in this order: readable (2), inside the domain (3), inside
        // the merged route bounds (4), clear of every source pad (5). The first failure returns an
        // invalid score with that code.
        for (var cell : retainingCells) {
            work.addGraph("Post-landing junction retaining-column budget exceeded");
            if (!terrainSnapshot.mayReadColumn(cell.x(), cell.z())) {
                return invalidJunctionHorizontalScore(2L);
            }
            if (!domain.containsHorizontal(cell.x(), cell.z(), work)) {
                return invalidJunctionHorizontalScore(3L);
            }
            if (!containsAnyExactBound(routeBounds, cell.x(), cell.z(), work)) {
                return invalidJunctionHorizontalScore(4L);
            }
            if (intersectsAnyPad(sourcePads, cell.x(), cell.z(), work)) {
                return invalidJunctionHorizontalScore(5L);
            }
            var hasUpperSupport = false;
            var hasFluidAbove = false;
            // This scans three cells, from causalBodyY+1 down to causalBodyY-1. The first SOLID or
            // BEARING cell ends the scan and counts as upper support, even when FLUID was seen
            // above it.
            for (
                    var worldY = Math.addExact(causalBodyY, 1);
                    worldY >= causalBodyY - 1;
                    worldY--
            ) {
                work.addGraph("Post-landing junction retaining-proximity budget exceeded");
                if (!terrainSnapshot.mayReadCell(cell.x(), worldY, cell.z())) {
                    return invalidJunctionHorizontalScore(2L);
                }
                var supportCell = terrainSnapshot.cell(cell.x(), worldY, cell.z());
                // A null or UNKNOWN cell anywhere in a scan makes the whole placement invalid (6)
                // instead of being treated as empty.
                if (supportCell == null || supportCell == RoadCorridorPlanner.Cell.UNKNOWN) {
                    return invalidJunctionHorizontalScore(6L);
                }
                if (supportCell == RoadCorridorPlanner.Cell.SOLID
                        || supportCell == RoadCorridorPlanner.Cell.BEARING) {
                    hasUpperSupport = true;
                    break;
                }
                if (supportCell == RoadCorridorPlanner.Cell.FLUID) {
                    hasFluidAbove = true;
                }
            }
            // Upper support outranks fluid. A supported column adds nothing to the score and skips
            // the depth probe.
            if (hasUpperSupport) {
                continue;
            }
            // Fluid with no support is counted in score[0] and score[1] without probing, just like
            // a probe that stops on fluid.
            if (hasFluidAbove) {
                score[0] = Math.addExact(score[0], 1L);
                score[1] = Math.addExact(score[1], 1L);
                continue;
            }
            // The cell one above the causal body must be writable before any depth is probed.
            // Otherwise the score is invalid with code 7.
            var bodyY = Math.addExact(causalBodyY, 1);
            if (!terrainSnapshot.mayWriteCell(cell.x(), bodyY, cell.z())) {
                return invalidJunctionHorizontalScore(7L);
            }
            var reachedStableBearing = false;
            var reachedFluid = false;
            // The downward probe covers depths 0 through maxRetainingHeight inclusive, so a height
            // of 3 reads causalBodyY down to causalBodyY-3, which is four cells. SOLID does not
            // stop it; only BEARING or FLUID ends the probe early.
            for (var depth = 0; depth <= maxRetainingHeight; depth++) {
                work.addGraph("Post-landing junction retaining-support budget exceeded");
                var supportY = Math.subtractExact(causalBodyY, depth);
                if (!terrainSnapshot.mayReadCell(cell.x(), supportY, cell.z())) {
                    return invalidJunctionHorizontalScore(2L);
                }
                if (!terrainSnapshot.mayWriteCell(cell.x(), supportY, cell.z())) {
                    return invalidJunctionHorizontalScore(7L);
                }
                var supportCell = terrainSnapshot.cell(cell.x(), supportY, cell.z());
                if (supportCell == null || supportCell == RoadCorridorPlanner.Cell.UNKNOWN) {
                    return invalidJunctionHorizontalScore(6L);
                }
                // score[2] keeps the deepest probe over all columns and counts the stopping cell.
                // With the body at 64 and BEARING at 62, depths 0 and 1 add 2 to score[3] and
                // score[2] becomes at least 3.
                score[2] = Math.max(score[2], Math.addExact(depth, 1L));
                if (supportCell == RoadCorridorPlanner.Cell.BEARING) {
                    reachedStableBearing = true;
                    break;
                }
                if (supportCell == RoadCorridorPlanner.Cell.FLUID) {
                    reachedFluid = true;
                    break;
                }
                score[3] = Math.addExact(score[3], 1L);
            }
            // A column that never reaches BEARING within range adds to score[0]. If the probe
            // stopped on fluid, it also adds to score[1].
            if (!reachedStableBearing) {
                score[0] = Math.addExact(score[0], 1L);
                if (reachedFluid) {
                    score[1] = Math.addExact(score[1], 1L);
                }
            }
        }
        return score;
    }

    /**
     * Ties on score fall back to nodeId, so the choice is deterministic.
     */
    private static int compareHorizontalPlacementCandidates(
            HorizontalPlacementCandidate first,
            HorizontalPlacementCandidate second
    ) {
        var result = compareJunctionHorizontalScore(first.selectedScore(), second.selectedScore());
        return result != 0 ? result : first.nodeId().compareTo(second.nodeId());
    }

    /**
     * This sorts cells by x then z and joins them as "x:z" with '|'. For example, (3,5) and (1,2)
     * give "1:2|3:5", and an empty list gives "-".
     */
    private static String horizontalCellsEvidence(List<HorizontalCell> cells) {
        return cells.stream()
                .sorted()
                .map(cell -> cell.x() + ":" + cell.z())
                .reduce((left, right) -> left + "|" + right)
                .orElse("-");
    }

    /**
     * Scores must have exactly 10 dimensions and are written joined by '/'.
     */
    private static String junctionScoreEvidence(long[] score) {
        require(score != null && score.length == 10, "Post-landing junction score has invalid dimensions");
        var result = new StringBuilder();
        for (var index = 0; index < score.length; index++) {
            if (index > 0) {
                result.append('/');
            }
            result.append(score[index]);
        }
        return result.toString();
    }

    private record HorizontalCell(int x, int z) implements Comparable<HorizontalCell> {

        @Override
        public int compareTo(HorizontalCell other) {
            var result = Integer.compare(x, other.x);
            return result == 0 ? Integer.compare(z, other.z) : result;
        }
    }

    private record HintClosure(
            Map<String, TerracedCoarseLayoutSolver.CorridorHint> byPadId,
            List<TerracedCityRequirementSet.ChunkCell> cells,
            NavigableMap<TerracedCityRequirementSet.ChunkCell, Set<TerracedCityRequirementSet.ChunkCell>> adjacency,
            Map<CellEdge, EdgeDomain> exactDomainByEdge,
            long pathReferences
    ) {
    }

    private record SegmentPath(
            String firstId,
            String secondId,
            List<TerracedCityRequirementSet.ChunkCell> path
    ) {
    }

    private record HorizontalTopologyFeedbackSelection(
            Topology topology,
            String movedNodeId
    ) {
        /**
         * The moved node id must pass requireDtcId and still exist in the new topology.
         */
        private HorizontalTopologyFeedbackSelection {
            Objects.requireNonNull(topology, "horizontal topology-feedback topology");
            movedNodeId = requireDtcId(movedNodeId, "horizontal topology-feedback moved node");
            require(
                    topology.nodes().containsKey(movedNodeId),
                    "Horizontal topology-feedback topology lost its moved node"
            );
        }
    }

    /**
     * Returns null when fill or retaining is disabled, the failure is ineligible, the failed route
     * is unknown, neither route end is an attached corridor node, or no safe placement is found.
     * Otherwise exactly one node is moved.
     */
    private static HorizontalTopologyFeedbackSelection selectHorizontalTopologyFeedback(
            Topology topology,
            LandingTopology landingTopology,
            List<RouteSpec> routes,
            ExpectedGeometricFailure failure,
            List<Target> targets,
            HintClosure closure,
            CorridorDomain domain,
            TerraceTerrainSnapshot terrainSnapshot,
            RouterPolicy routerPolicy,
            int causalRadius,
            String priorTopologyRootSha256,
            TreeMap<String, TreeSet<HorizontalCell>> attemptedInTopology,
            int attempt,
            MutableWork work
    ) {
        // Only attempt 1 is accepted, and the search radius must be within 1 to 7.
        require(
                attempt >= 1 && attempt <= 1
                        && causalRadius >= 1 && causalRadius <= 7,
                "Invalid horizontal topology-feedback attempt"
        );
        var limits = routerPolicy.corridorLimits();
        if (!limits.fillLimits().enabled() || limits.maxRetainingHeight() == 0) {
            return null;
        }
        if (!eligibleForHorizontalTopologyFeedback(failure)) {
            return null;
        }
        var failedRoute = routes.stream()
                .filter(route -> route.id().equals(failure.subjectId))
                .findFirst()
                .orElse(null);
        if (failedRoute == null) {
            return null;
        }
        var attachedNodeIds = new TreeSet<>(topology.corridorNodeIds().values());
        var candidateNodeIds = new TreeSet<>(List.of(
                failedRoute.from().id(),
                failedRoute.to().id()
        ));
        candidateNodeIds.retainAll(attachedNodeIds);
        if (candidateNodeIds.isEmpty()) {
            return null;
        }
        // Every attached node gets empty maps first. A segment or access whose node was not
        // attached then fails putJunctionApproach.
        var approachPoints = new TreeMap<String, TreeMap<String, RoadCorridorPlanner.Point>>();
        var approachBounds = new TreeMap<String, TreeMap<String, List<CoarseSurfaceSurveyor.Bounds>>>();
        for (var nodeId : attachedNodeIds) {
            approachPoints.put(nodeId, new TreeMap<>());
            approachBounds.put(nodeId, new TreeMap<>());
        }
        // Each segment adds an approach at both ends. The direction is the path cell next to that
        // end, keyed by the opposite end's id, and both ends share the segment's envelope.
        for (var segment : topology.segments()) {
            work.addGraph("Horizontal topology-feedback segment budget exceeded");
            require(
                    segment.path().size() >= 2,
                    "Horizontal topology feedback has no exact approach direction"
            );
            var envelope = segmentRouteEnvelope(segment, topology, closure, work);
            putJunctionApproach(
                    approachPoints,
                    approachBounds,
                    segment.firstId(),
                    segment.secondId(),
                    roadNode(terrainSnapshot, segment.path().get(1)),
                    envelope.bounds()
            );
            putJunctionApproach(
                    approachPoints,
                    approachBounds,
                    segment.secondId(),
                    segment.firstId(),
                    roadNode(
                            terrainSnapshot,
                            segment.path().get(segment.path().size() - 2)
                    ),
                    envelope.bounds()
            );
        }
        // Each pad adds an approach keyed by its access node. Its bounds come from the hint path
        // up to and including the attachment cell.
        for (var target : targets) {
            work.addGraph("Horizontal topology-feedback access budget exceeded");
            var attachmentCell = topology.attachments().get(target.pad().id());
            require(
                    attachmentCell != null,
                    "Horizontal topology feedback lost a pad attachment"
            );
            var nodeId = topology.corridorNodeIds().get(attachmentCell);
            require(
                    nodeId != null,
                    "Horizontal topology feedback lost an attachment node"
            );
            var hint = closure.byPadId().get(target.pad().id());
            var cellIndex = indexOf(hint.path(), attachmentCell, work);
            require(
                    cellIndex >= 0,
                    "Horizontal topology feedback lost its access envelope"
            );
            var envelope = accessRouteBounds(
                    hint,
                    hint.path().subList(0, cellIndex + 1)
            );
            putJunctionApproach(
                    approachPoints,
                    approachBounds,
                    nodeId,
                    target.accessNode().id(),
                    target.accessNode().position(),
                    envelope.bounds()
            );
        }
        var sourcePads = new ArrayList<PadRect>(targets.size());
        for (var target : targets) {
            sourcePads.add(target.rect());
        }
        HorizontalPlacementCandidate best = null;
        for (var nodeId : candidateNodeIds) {
            work.addGraph("Horizontal topology-feedback node budget exceeded");
            var points = approachPoints.get(nodeId);
            var envelopes = approachBounds.get(nodeId);
            // A node with fewer than 2 or more than 32 approaches, or with mismatched evidence
            // keys, is skipped rather than rejected.
            if (points == null || points.size() < 2 || points.size() > 32
                    || envelopes == null || !points.keySet().equals(envelopes.keySet())) {
                continue;
            }
            var originalNode = topology.nodes().get(nodeId).position();
            var characterizedSource = landingTopology.topology().nodes().get(nodeId).position();
            require(
                    sameHorizontal(originalNode, characterizedSource),
                    "Horizontal topology feedback moved outside its causal topology"
            );
            // This cell exists because nodeId was drawn from the values of this same map.
            var attachmentCell = topology.corridorNodeIds().entrySet().stream()
                    .filter(entry -> entry.getValue().equals(nodeId))
                    .map(Map.Entry::getKey)
                    .findFirst()
                    .orElseThrow();
            var routeCentreX = chunkCenter(attachmentCell.x());
            var routeCentreZ = chunkCenter(attachmentCell.z());
            var sourceApproachStrip = RoadCorridorPlanner.rasterizedEndpointApproachStrip(
                    new RoadCorridorPlanner.Point(
                            originalNode.x(),
                            characterizedSource.surfaceY(),
                            originalNode.z()
                    ),
                    List.copyOf(points.values()),
                    limits.totalWidth()
            );
            var sourceScore = junctionLandingRetainingScore(
                    new RoadCorridorPlanner.Point(
                            originalNode.x(),
                            characterizedSource.surfaceY(),
                            originalNode.z()
                    ),
                    sourceApproachStrip,
                    points,
                    envelopes,
                    sourcePads,
                    domain,
                    terrainSnapshot,
                    limits.totalWidth(),
                    limits.maxOpenCutDepth(),
                    limits.maximumSurfaceFillDepth(),
                    limits.maxRetainingHeight(),
                    routeCentreX,
                    routeCentreZ,
                    work
            );
            var finiteRetainingWitness = failure.finiteRetainingFailureWitness;
            var causalBodyY = new RoadCorridorPlanner.Surface(
                    floor(originalNode.x()),
                    floor(originalNode.z()),
                    characterizedSource.surfaceY(),
                    RoadCorridorPlanner.Segment.SURFACE
            ).bodyY();
            // Only nodes whose unsafe landing is caused by the reported retaining failure are moved.
            if (safeJunctionHorizontalScore(sourceScore)
                    || !causalEndpointRetainingGeometry(
                    finiteRetainingWitness.surface(),
                    finiteRetainingWitness.failingOutsideCell(),
                    sourceApproachStrip,
                    causalBodyY
            )) {
                continue;
            }
            // Tried placements are kept per node across calls. The original position is recorded
            // before the search, so it can never be chosen again.
            var attempted = attemptedInTopology.computeIfAbsent(nodeId, ignored -> new TreeSet<>());
            attempted.add(new HorizontalCell(floor(originalNode.x()), floor(originalNode.z())));
            HorizontalPlacementCandidate nodeBest = null;
            // Search Manhattan rings around the chunk centre; the first ring with a safe placement wins.
            for (var ring = 0; ring <= causalRadius && nodeBest == null; ring++) {
                HorizontalPlacementCandidate ringBest = null;
                for (var dx = -ring; dx <= ring; dx++) {
                    var remainingZ = ring - Math.abs(dx);
                    var offsets = remainingZ == 0
                            ? new int[]{0}
                            : new int[]{-remainingZ, remainingZ};
                    for (var dz : offsets) {
                        work.addGraph("Horizontal topology-feedback candidate budget exceeded");
                        var x = Math.addExact(routeCentreX, dx);
                        var z = Math.addExact(routeCentreZ, dz);
                        // Candidates must stay in the attachment's 16-block chunk, and placements
                        // already tried for this node are skipped.
                        if (attempted.contains(new HorizontalCell(x, z))
                                || Math.floorDiv(x, 16) != attachmentCell.x()
                                || Math.floorDiv(z, 16) != attachmentCell.z()) {
                            continue;
                        }
                        var column = terrainSnapshot.column(x, z);
                        if (column.feature() == RoadCorridorPlanner.Feature.UNKNOWN
                                || !terrainSnapshot.mayWriteCell(x, column.groundY(), z)) {
                            continue;
                        }
                        var candidateStrip = RoadCorridorPlanner.rasterizedEndpointApproachStrip(
                                new RoadCorridorPlanner.Point(
                                        x,
                                        characterizedSource.surfaceY(),
                                        z
                                ),
                                List.copyOf(points.values()),
                                limits.totalWidth()
                        );
                        var selectedScore = junctionLandingRetainingScore(
                                new RoadCorridorPlanner.Point(
                                        x,
                                        characterizedSource.surfaceY(),
                                        z
                                ),
                                candidateStrip,
                                points,
                                envelopes,
                                sourcePads,
                                domain,
                                terrainSnapshot,
                                limits.totalWidth(),
                                limits.maxOpenCutDepth(),
                                limits.maximumSurfaceFillDepth(),
                                limits.maxRetainingHeight(),
                                routeCentreX,
                                routeCentreZ,
                                work
                        );
                        if (!safeJunctionHorizontalScore(selectedScore)) {
                            continue;
                        }
                        // The candidate's point takes the column's ground Y, while scoring used
                        // the characterized surface Y, which is carried separately as landingY.
                        var candidate = new HorizontalPlacementCandidate(
                                nodeId,
                                originalNode,
                                new RoadCorridorPlanner.Point(x, column.groundY(), z),
                                characterizedSource.surfaceY(),
                                sourceScore,
                                selectedScore,
                                List.copyOf(attempted)
                        );
                        // A strict comparison keeps the first-seen candidate on ties within a
                        // ring. All candidates here share one nodeId, so ties go to the lower dx
                        // and then the negative dz.
                        if (ringBest == null
                                || compareHorizontalPlacementCandidates(candidate, ringBest) < 0) {
                            ringBest = candidate;
                        }
                    }
                }
                nodeBest = ringBest;
            }
            // Across nodes the lower score wins. On equal scores the lower nodeId wins, which is
            // also the order nodes are visited.
            if (nodeBest != null && (best == null
                    || compareHorizontalPlacementCandidates(nodeBest, best) < 0)) {
                best = nodeBest;
            }
        }
        if (best == null) {
            return null;
        }
        // Only the chosen node's position and evidence change; every other topology part is
        // reused.
        var movedNodes = new TreeMap<>(topology.nodes());
        movedNodes.put(
                best.nodeId(),
                new TerraceCorridorNetwork.Node(best.nodeId(), best.selectedSource())
        );
        var movedEvidence = new TreeMap<>(topology.horizontalPlacementEvidence());
        var existingEvidence = movedEvidence.getOrDefault(best.nodeId(), "");
        var portfolioRoot = failure.landingRouteFeedbackPortfolio == null
                ? "-"
                : failure.landingRouteFeedbackPortfolio.rootSha256();
        var witnessRoot = failure.finiteRetainingFailureWitness == null
                ? "-"
                : failure.finiteRetainingFailureWitness.rootSha256();
        // New evidence is appended after a ';' to any existing evidence for the node. A missing
        // portfolio or witness is written as "-".
        movedEvidence.put(
                best.nodeId(),
                existingEvidence
                        + ";route_topology_feedback_v1{attempt=" + attempt
                        + ",prior_topology_root=" + priorTopologyRootSha256
                        + ",failure_reason=" + failure.reason.name()
                        + ",failed_link=" + failure.subjectId
                        + ",landing_portfolio_root=" + portfolioRoot
                        + ",retaining_witness_root=" + witnessRoot
                        + ",landing_y=" + best.landingY()
                        + ",source=" + best.source()
                        + ",selected=" + best.selectedSource()
                        + ",source_score=" + junctionScoreEvidence(best.sourceScore())
                        + ",selected_score=" + junctionScoreEvidence(best.selectedScore())
                        + ",excluded=" + horizontalCellsEvidence(best.excludedPlacements())
                        + "}"
        );
        // Map.copyOf gives unmodifiable maps and rejects null keys or values.
        var movedTopology = new Topology(
                Map.copyOf(movedNodes),
                topology.accessNodes(),
                topology.attachments(),
                topology.corridorNodeIds(),
                topology.segments(),
                Map.copyOf(movedEvidence),
                topology.publicCityExitNode()
        );
        return new HorizontalTopologyFeedbackSelection(movedTopology, best.nodeId());
    }

    public record SidewalkCell(int x, int y, int z) implements Comparable<SidewalkCell> {
        public SidewalkCell {
            // Widening to long keeps Math.abs from overflowing at Integer.MIN_VALUE. Both x and z
            // must lie within ±30,000,000.
            require(
                    Math.abs((long) x) <= 30_000_000L && Math.abs((long) z) <= 30_000_000L,
                    "Sidewalk-port cell exceeds the world domain"
            );
            // y must lie within -4096 to 4095 inclusive.
            require(
                    y >= -4_096 && y <= 4_095,
                    "Sidewalk-port cell exceeds the supported vertical domain"
            );
        }

        /**
         * Order is x, then z, then y, so cells in one column sort together.
         */
        @Override
        public int compareTo(SidewalkCell other) {
            var value = Integer.compare(x, other.x);
            if (value == 0) {
                value = Integer.compare(z, other.z);
            }
            return value == 0 ? Integer.compare(y, other.y) : value;
        }
    }

}
