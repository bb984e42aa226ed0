package com.ixnovik.cities.city.terrain.v2;
import com.ixnovik.cities.city.corridor.RoadCorridorPlanner;
import com.ixnovik.cities.city.routing.RouterPolicy;
import com.ixnovik.cities.city.terrace.TerraceCorridorNetwork;
import com.ixnovik.cities.city.terrace.TerraceTerrainSnapshot;
import com.ixnovik.cities.city.terrace.model.TerracedCityRequirementSet;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Every loop step is charged to the MutableWork budget, so oversized inputs fail with the named
 * budget message instead of running unbounded.
 */
public final class ExactTerracedLocalRoadNetworkSolver {

    private record HintClosure(Map<String, TerracedCoarseLayoutSolver.CorridorHint> byPadId,
            List<TerracedCityRequirementSet.ChunkCell> cells,
            NavigableMap<TerracedCityRequirementSet.ChunkCell, Set<TerracedCityRequirementSet.ChunkCell>> adjacency,
            Map<CellEdge, EdgeDomain> exactDomainByEdge, long pathReferences) {
    }

    private record SegmentPath(String firstId, String secondId,
            List<TerracedCityRequirementSet.ChunkCell> path) {
    }

    private record EndpointPair(String first, String second) {
        private static EndpointPair of(String left, String right) {
            // Orders the two ids so (a,b) and (b,a) compare equal as unordered endpoints.
            return left.compareTo(right) <= 0 ? new EndpointPair(left, right) : new EndpointPair(right, left);
        }
    }

    /**
     * True only strictly beyond the facing edge and within the rectangle's span along that edge,
     * both ends inclusive. Diagonal corners count as outside the facing side.
     */
    private static boolean outsideOnFacingSide(Target target, int x, int z) {
        PadRect rect = target.rect();
        return switch (target.facing()) {
            case NORTH -> z < rect.minZ() && x >= rect.minX() && x <= rect.maxXInclusive();
            case SOUTH -> z > rect.maxZInclusive() && x >= rect.minX() && x <= rect.maxXInclusive();
            case WEST -> x < rect.minX() && z >= rect.minZ() && z <= rect.maxZInclusive();
            case EAST -> x > rect.maxXInclusive() && z >= rect.minZ() && z <= rect.maxZInclusive();
        };
    }

    /**
     * Builds the local road graph. Pad-free usable cells are joined into a spanning tree from the
     * anchor, pruned to the paths that reach every attachment, and compressed into nodes and
     * segments. The public city exit is then added as a final segment.
     */
    private static Topology topology(List<Target> targets, HintClosure closure, CorridorDomain domain,
            TerraceTerrainSnapshot snapshot, RouterPolicy routerPolicy,
            ExactTerrainDerivationIntent exactTerrainDerivationIntent,
            ExactTerraceTerrainSnapshotDerivation.Receipt terracedPositiveTileSurfaceReceipt, MutableWork work) {
        Objects.requireNonNull(routerPolicy, "exact local-road topology policy");
        int totalWidth = routerPolicy.corridorLimits().totalWidth();
        require(totalWidth >= 1, "Exact local travel width must be positive");
        List<PadRect> padRects = new ArrayList<>(targets.size());
        for (Target target : targets) {
            work.addGraph("Pad topology-index budget exceeded");
            padRects.add(target.rect());
        }

        TreeSet<TerracedCityRequirementSet.ChunkCell> cells = new TreeSet<>();
        for (TerracedCityRequirementSet.ChunkCell cell : closure.cells()) {
            work.addGraph("Exact-corridor topology budget exceeded");
            int x = chunkCenter(cell.x());
            int z = chunkCenter(cell.z());
            // A cell survives only if its center lies in the corridor domain, stays clear of every
            // pad by the travel width, and is a usable road point.
            if (domain.containsHorizontal(x, z, work) && !intersectsAnyPad(padRects, x, z, totalWidth, work)
                    && usableRoadPoint(snapshot, x, z)) {
                cells.add(cell);
            }
        }
        require(!cells.isEmpty(), "No exact, pad-free local corridor cell remains");

        TreeMap<TerracedCityRequirementSet.ChunkCell, TreeSet<TerracedCityRequirementSet.ChunkCell>> retainedAdjacency =
                new TreeMap<>();
        for (TerracedCityRequirementSet.ChunkCell cell : cells) {
            work.addGraph("Exact-corridor graph budget exceeded");
            retainedAdjacency.put(cell, new TreeSet<>());
        }
        // Only edges with both ends kept are copied. Kept cells without such edges remain as keys
        // with empty neighbor sets.
        closure.adjacency().forEach((cell, neighbors) -> {
            work.addGraph("Exact-corridor adjacency budget exceeded");
            if (!cells.contains(cell)) {
                return;
            }
            for (TerracedCityRequirementSet.ChunkCell neighbor : neighbors) {
                work.addGraph("Exact-corridor adjacency budget exceeded");
                if (cells.contains(neighbor)) {
                    retainedAdjacency.get(cell).add(neighbor);
                }
            }
        });
        var edgeRisks = topologyEdgeRisks(retainedAdjacency, closure.exactDomainByEdge(),
                domain, snapshot, padRects, routerPolicy, work);

        TreeMap<String, TerracedCityRequirementSet.ChunkCell> attachments = new TreeMap<>();
        for (Target target : targets) {
            work.addGraph("Exact-corridor attachment budget exceeded");
            TerracedCoarseLayoutSolver.CorridorHint hint = closure.byPadId().get(target.pad().id());
            TerracedCityRequirementSet.ChunkCell attachment = null;
            for (TerracedCityRequirementSet.ChunkCell cell : hint.path()) {
                work.addGraph("Exact-corridor attachment search budget exceeded");
                // The attachment is the first kept cell along the hint path whose road node
                // differs horizontally from the pad's access node, so the access route always
                // covers some horizontal distance.
                if (cells.contains(cell) && !sameHorizontal(target.accessNode().position(), roadNode(snapshot, cell))) {
                    attachment = cell;
                    break;
                }
            }
            require(attachment != null,
                    "Pad has no pad-free exact corridor attachment: " + target.pad().id());
            attachments.put(target.pad().id(), attachment);
        }
        ExactTerrainDerivationIntent.PublicCityExitIntent publicCityExitIntent =
                exactTerrainDerivationIntent.publicCityExitIntent().orElseThrow(() ->
                        new IllegalArgumentException("Current S6 topology requires an S3-v6 public city-exit intent"));
        require(cells.contains(publicCityExitIntent.lastCityStreetChunk()),
                "Public city exit is not attached to a usable selected city street");
        // The exit uses a fixed key in the pad-keyed map. A non-null previous value means some pad
        // id equals that key, which is rejected.
        require(attachments.put("b7_cities:local_road/public_city_exit",
                publicCityExitIntent.lastCityStreetChunk()) == null,
                "Public city-exit attachment collides with a pad identity");
        TerracedCityRequirementSet.ChunkCell anchor = selectAnchor(cells, retainedAdjacency, attachments.values(), work);
        TreeMap<TerracedCityRequirementSet.ChunkCell, TerracedCityRequirementSet.ChunkCell> parent =
                spanningTree(anchor, retainedAdjacency, edgeRisks, work);
        // The exit attachment is checked too, so an exit street cut off from the anchor fails
        // here.
        for (TerracedCityRequirementSet.ChunkCell required : attachments.values()) {
            work.addGraph("Exact-corridor closure budget exceeded");
            require(parent.containsKey(required), "Exact local corridor graph does not reach every pad");
        }

        // Keep only the tree paths from each attachment back to the anchor.
        TreeSet<TerracedCityRequirementSet.ChunkCell> cellClosure = new TreeSet<>();
        cellClosure.add(anchor);
        for (TerracedCityRequirementSet.ChunkCell attachment : attachments.values()) {
            // The walk stops once parent.get returns null, which ends each path at the root of the
            // tree.
            for (TerracedCityRequirementSet.ChunkCell cursor = attachment; cursor != null;
                 cursor = parent.get(cursor)) {
                work.addGraph("Exact-corridor retained-tree budget exceeded");
                cellClosure.add(cursor);
            }
        }
        TreeMap<TerracedCityRequirementSet.ChunkCell, TreeSet<TerracedCityRequirementSet.ChunkCell>>
                treeAdjacency = new TreeMap<>();
        cellClosure.forEach(cell -> {
            work.addGraph("Exact-corridor retained-tree budget exceeded");
            treeAdjacency.put(cell, new TreeSet<>());
        });
        // Tree edges are stored both ways so degree and turn checks see every neighbor.
        for (TerracedCityRequirementSet.ChunkCell cell : cellClosure) {
            work.addGraph("Exact-corridor retained-tree budget exceeded");
            TerracedCityRequirementSet.ChunkCell up = parent.get(cell);
            if (up != null) {
                treeAdjacency.get(cell).add(up);
                treeAdjacency.get(up).add(cell);
            }
        }
        // Straight pass-through cells are compressed away; ends, branches and turns become nodes.
        TreeSet<TerracedCityRequirementSet.ChunkCell> nodeCells = new TreeSet<>();
        nodeCells.add(anchor);
        nodeCells.addAll(attachments.values());
        for (Map.Entry<TerracedCityRequirementSet.ChunkCell, TreeSet<TerracedCityRequirementSet.ChunkCell>> entry
                : treeAdjacency.entrySet()) {
            work.addGraph("Exact-corridor junction budget exceeded");
            // A tree cell becomes a node unless it has exactly two neighbors in a straight line.
            // Ends (degree 1), branches (3+), a lone anchor (0) and turns all stay. A straight run
            // of five cells between two ends yields two nodes and one segment.
            if (entry.getValue().size() != 2 || turnsAt(entry.getKey(), entry.getValue())) {
                nodeCells.add(entry.getKey());
            }
        }
        // The budget counts corridor nodes, one access node per target, and the single public
        // city-exit node.
        require(nodeCells.size() + targets.size() + 1 <= 4096,
                "Exact local topology exceeds its node budget");

        TreeMap<TerracedCityRequirementSet.ChunkCell, String> nodeIds = new TreeMap<>();
        for (TerracedCityRequirementSet.ChunkCell cell : nodeCells) {
            work.addGraph("Exact-corridor node budget exceeded");
            nodeIds.put(cell, cell.equals(anchor) ? "b7_cities:local_road/central_anchor" : junctionId(cell));
        }
        Map<String, TerraceCorridorNetwork.Node> nodesById = new TreeMap<>();
        for (TerracedCityRequirementSet.ChunkCell cell : nodeCells) {
            work.addGraph("Exact-corridor node budget exceeded");
            TerraceCorridorNetwork.Node node = new TerraceCorridorNetwork.Node(nodeIds.get(cell),
                    roadNode(snapshot, cell));
            require(nodesById.put(node.id(), node) == null, "Duplicate local corridor node");
        }
        List<AccessNode> accessNodes = new ArrayList<>();
        for (Target target : targets) {
            work.addGraph("Exact access-node budget exceeded");
            AccessNode node = target.accessNode();
            // Access node ids must not reuse any corridor node id.
            require(nodesById.put(node.id(), new TerraceCorridorNetwork.Node(node.id(), node.position())) == null,
                    "Duplicate local pad-access node");
            accessNodes.add(node);
        }
        accessNodes.sort(Comparator.comparing(AccessNode::id));
        List<SegmentPath> segments = compressedSegments(treeAdjacency, nodeCells, nodeIds, work);
        String publicCityExitAttachmentChunkNodeId = Objects.requireNonNull(
                nodeIds.get(publicCityExitIntent.lastCityStreetChunk()), "public city-exit attachment node");
        PublicCityExitNode publicCityExitNode = publicCityExitNode(exactTerrainDerivationIntent,
                terracedPositiveTileSurfaceReceipt, publicCityExitIntent, publicCityExitAttachmentChunkNodeId,
                snapshot, work);
        require(nodesById.put(publicCityExitNode.id(), new TerraceCorridorNetwork.Node(publicCityExitNode.id(),
                publicCityExitNode.position())) == null, "Public city-exit node collides with the local-road topology");
        TerracedCityRequirementSet.ChunkCell publicCityExitNodeChunkCell = chunkCell(publicCityExitNode.position());
        // The exit endpoint must sit in a chunk that holds no corridor node yet. After that check,
        // that chunk is mapped to the exit node id, while the attachments map still points at the
        // last city-street chunk.
        require(!nodeIds.containsKey(publicCityExitNodeChunkCell),
                "Public city-exit endpoint collides with an existing corridor node");
        nodeIds.put(publicCityExitNodeChunkCell, publicCityExitNode.id());
        var publicCityExitPath = publicCityExitChunkPath(publicCityExitIntent.lastCityStreetChunk(),
                publicCityExitNodeChunkCell, publicCityExitIntent.outwardDirection());
        segments.add(new SegmentPath(publicCityExitAttachmentChunkNodeId, publicCityExitNode.id(),
                publicCityExitPath));
        // Sorting by the order-normalized endpoint pair gives the same segment order whichever way
        // each segment was built.
        segments.sort(Comparator
                .comparing((SegmentPath segment) -> EndpointPair.of(segment.firstId(), segment.secondId()).first())
                .thenComparing(segment -> EndpointPair.of(segment.firstId(), segment.secondId()).second()));
        // Placement evidence starts empty. Only shared-junction relocation fills it.
        return new Topology(Map.copyOf(nodesById), List.copyOf(accessNodes), Map.copyOf(attachments),
                Map.copyOf(nodeIds), List.copyOf(segments), Map.of(), publicCityExitNode);
    }

    /**
     * Emits one route per segment, then one access route per pad that runs from its access node
     * along the hint-path prefix up to and including the attachment.
     */
    private static List<RouteSpec> routeSpecs(Topology topology, List<Target> targets, HintClosure closure,
            MutableWork work) {
        List<RouteSpec> result = new ArrayList<>();
        for (SegmentPath segment : topology.segments()) {
            work.addGraph("Exact route-spec budget exceeded");
            TerraceCorridorNetwork.Node start = topology.nodes().get(segment.firstId());
            TerraceCorridorNetwork.Node end = topology.nodes().get(segment.secondId());
            RouteEnvelope envelope = segmentRouteEnvelope(segment, topology, closure, work);
            // Segment routes carry separate read bounds and a null pad id. Access routes pass only
            // their bounds and the owning pad id.
            result.add(RouteSpec.of(start, end, segment.path(), envelope.bounds(), envelope.readBounds(),
                    envelope.evidenceOwners(), null));
        }
        for (Target target : targets) {
            work.addGraph("Exact access-route budget exceeded");
            TerracedCityRequirementSet.ChunkCell attachment = topology.attachments().get(target.pad().id());
            String attachmentId = topology.corridorNodeIds().get(attachment);
            TerraceCorridorNetwork.Node start = topology.nodes().get(target.accessNode().id());
            TerraceCorridorNetwork.Node end = topology.nodes().get(attachmentId);
            TerracedCoarseLayoutSolver.CorridorHint hint = closure.byPadId().get(target.pad().id());
            int index = indexOf(hint.path(), attachment, work);
            require(index >= 0, "Pad attachment is absent from its coarse hint");
            List<TerracedCityRequirementSet.ChunkCell> path = hint.path().subList(0, index + 1);
            RouteEnvelope envelope = accessRouteBounds(hint, path);
            result.add(RouteSpec.of(start, end, path, envelope.bounds(), envelope.evidenceOwners(),
                    target.pad().id()));
        }
        result.sort(Comparator.comparing(RouteSpec::id));
        Set<String> ids = new HashSet<>();
        Set<EndpointPair> endpoints = new HashSet<>();
        for (RouteSpec spec : result) {
            work.addGraph("Exact route-spec closure budget exceeded");
            require(ids.add(spec.id()), "Duplicate exact local route ID");
            // Endpoints are compared unordered, so two routes joining the same pair of nodes in
            // either direction are rejected.
            require(endpoints.add(EndpointPair.of(spec.from().id(), spec.to().id())),
                    "Duplicate exact local route endpoints");
        }
        return List.copyOf(result);
    }

    /**
     * The radius is the sidewalk width, plus one on a route collision, capped at 7. Width 3 with a
     * collision gives 4, and width 9 gives 7. addExact throws before the cap at Integer.MAX_VALUE
     * with a collision.
     */
    static int sharedJunctionShiftRadius(int sidewalkWidth, boolean routeCollision) {
        require(sidewalkWidth >= 1, "Shared-junction relocation requires a positive sidewalk width");
        return Math.min(7, Math.addExact(sidewalkWidth, routeCollision ? 1 : 0));
    }

    /**
     * Moves each corridor node with two or more approaches to a safe horizontal point in its own
     * chunk. Segments, attachments and access nodes are carried over unchanged.
     */
    private static Topology relocateSharedJunctions(Topology topology, List<Target> targets,
            HintClosure closure, CorridorDomain domain, TerraceTerrainSnapshot snapshot,
            int placementTravelWidth, int radius, int routePlanningMinimumClearance,
            int routePlanningMaximumClearance, MutableWork work) {
        require(placementTravelWidth >= 1 && radius >= 1 && radius <= 7
                && routePlanningMinimumClearance >= 0 && routePlanningMaximumClearance >= 0,
                "Invalid shared-junction placement policy");
        // Keyed by junction id, then by the id on the other end. The approach point is the path
        // cell next to the junction, or the pad's access node position.
        TreeMap<String, TreeMap<String, RoadCorridorPlanner.Point>> approaches = new TreeMap<>();
        TreeMap<String, TreeMap<String, List<CoarseSurfaceSurveyor.Bounds>>> envelopes = new TreeMap<>();
        for (String nodeId : topology.corridorNodeIds().values()) {
            approaches.put(nodeId, new TreeMap<>());
            envelopes.put(nodeId, new TreeMap<>());
        }
        for (SegmentPath segment : topology.segments()) {
            work.addGraph("Shared-junction segment-placement budget exceeded");
            // At least two cells are needed so that get(1) and get(size - 2) name the neighbor
            // cell at each end.
            require(segment.path().size() >= 2,
                    "Shared-junction segment has no exact approach direction");
            RouteEnvelope envelope = segmentRouteEnvelope(segment, topology, closure, work);
            putJunctionApproach(approaches, envelopes, segment.firstId(), segment.secondId(),
                    roadNode(snapshot, segment.path().get(1)), envelope.bounds());
            putJunctionApproach(approaches, envelopes, segment.secondId(), segment.firstId(),
                    roadNode(snapshot, segment.path().get(segment.path().size() - 2)), envelope.bounds());
        }
        for (Target target : targets) {
            work.addGraph("Shared-junction access-placement budget exceeded");
            TerracedCityRequirementSet.ChunkCell attachment = topology.attachments().get(target.pad().id());
            require(attachment != null, "Shared-junction placement lost a pad attachment");
            String nodeId = topology.corridorNodeIds().get(attachment);
            require(nodeId != null, "Shared-junction placement lost an attachment node");
            TerracedCoarseLayoutSolver.CorridorHint hint = closure.byPadId().get(target.pad().id());
            int index = indexOf(hint.path(), attachment, work);
            require(index >= 0, "Shared-junction placement lost its access-envelope endpoint");
            RouteEnvelope envelope = accessRouteBounds(hint, hint.path().subList(0, index + 1));
            putJunctionApproach(approaches, envelopes, nodeId, target.accessNode().id(),
                    target.accessNode().position(), envelope.bounds());
        }
        List<PadRect> padRects = new ArrayList<>(targets.size());
        for (Target target : targets) {
            padRects.add(target.rect());
        }
        Map<String, TerraceCorridorNetwork.Node> nodes = new TreeMap<>(topology.nodes());
        Map<String, String> evidence = new TreeMap<>(topology.horizontalPlacementEvidence());
        // Visiting nodes in chunk-cell order keeps placement and evidence deterministic.
        for (var entry : topology.corridorNodeIds().entrySet().stream()
                .sorted(Map.Entry.comparingByKey()).toList()) {
            work.addGraph("Shared-junction node-placement budget exceeded");
            String nodeId = entry.getValue();
            var approachPoints = approaches.get(nodeId);
            var approachBounds = envelopes.get(nodeId);
            // Every recorded approach must have a matching envelope under the same neighbor id.
            require(approachPoints != null && approachBounds != null
                    && approachPoints.keySet().equals(approachBounds.keySet()),
                    "Shared-junction approach evidence is incomplete");
            // A node with fewer than two approaches is not shared. It keeps its position and gets
            // no evidence entry.
            if (approachPoints.size() < 2) {
                continue;
            }
            TerraceCorridorNetwork.Node originalNode = nodes.get(nodeId);
            RoadCorridorPlanner.Point original = originalNode.position();
            RoadCorridorPlanner.Point selected = original;
            long[] selectedScore = null;
            TreeMap<Long, Integer> outcomeCounts = new TreeMap<>();
            int originalX = chunkCenter(entry.getKey().x());
            int originalZ = chunkCenter(entry.getKey().z());
            long[] score = junctionHorizontalScore(original, approachPoints, approachBounds, padRects, domain,
                    snapshot, placementTravelWidth, routePlanningMinimumClearance,
                    routePlanningMaximumClearance, originalX, originalZ, work);
            // Score slot 9 holds the outcome code named in the evidence string. Every scored
            // position, including the original, is tallied here.
            outcomeCounts.merge(score[9], 1, Math::addExact);
            // A safe original position is kept without searching.
            if (safeJunctionHorizontalScore(score)) {
                selectedScore = score;
            } else {
                // Search growing Manhattan shells around the chunk center, staying inside the same chunk.
                for (int shell = 1; shell <= radius && selectedScore == null; shell++) {
                    RoadCorridorPlanner.Point bestPoint = null;
                    long[] bestScore = null;
                    // Each shell visits the 4·shell points at exactly that Manhattan distance.
                    // Shell 1 gives (-1,0), (0,-1), (0,1), (1,0); shell 2 gives 8 points.
                    for (int dx = -shell; dx <= shell; dx++) {
                        int radial = shell - Math.abs(dx);
                        int[] choices = radial == 0 ? new int[]{0} : new int[]{-radial, radial};
                        for (int dz : choices) {
                            work.addGraph("Shared-junction horizontal-variant budget exceeded");
                            int x = Math.addExact(originalX, dx);
                            int z = Math.addExact(originalZ, dz);
                            // Candidates that leave the node's own 16-block chunk are dropped, so
                            // a junction never moves into a neighboring coarse cell.
                            if (Math.floorDiv(x, 16) != entry.getKey().x()
                                    || Math.floorDiv(z, 16) != entry.getKey().z()) {
                                continue;
                            }
                            RoadCorridorPlanner.Column column = snapshot.column(x, z);
                            // Candidates with an unknown surface or an unwritable ground cell are
                            // skipped. An accepted candidate sits at ground height.
                            if (column.feature() == RoadCorridorPlanner.Feature.UNKNOWN
                                    || !snapshot.mayWriteCell(x, column.groundY(), z)) {
                                continue;
                            }
                            RoadCorridorPlanner.Point candidate = new RoadCorridorPlanner.Point(x, column.groundY(), z);
                            long[] candidateScore = junctionHorizontalScore(candidate, approachPoints, approachBounds,
                                    padRects, domain, snapshot, placementTravelWidth, routePlanningMinimumClearance,
                                    routePlanningMaximumClearance, originalX, originalZ, work);
                            outcomeCounts.merge(candidateScore[9], 1, Math::addExact);
                            if (safeJunctionHorizontalScore(candidateScore)
                                    && (bestScore == null
                                    || compareJunctionHorizontalScore(candidateScore, bestScore) < 0)) {
                                bestPoint = candidate;
                                bestScore = candidateScore;
                            }
                        }
                    }
                    if (bestScore != null) {
                        selected = bestPoint;
                        selectedScore = bestScore;
                    }
                }
            }
            // If no safe candidate exists within the radius, the node keeps its original position.
            if (selectedScore != null) {
                nodes.put(nodeId, new TerraceCorridorNetwork.Node(nodeId, selected));
            }
            RoadCorridorPlanner.Point placed = nodes.get(nodeId).position();
            // Rechecks the final position, original or moved, against the node's coarse chunk.
            require(Math.floorDiv(floor(placed.x()), 16) == entry.getKey().x()
                    && Math.floorDiv(floor(placed.z()), 16) == entry.getKey().z(),
                    "Shared-junction placement escaped its selected coarse cell");
            evidence.put(nodeId, "original=" + original + ",selected=" + placed + ",radius=" + radius
                    + ",score_outcomes=" + outcomeCounts
                    + ",codes=0:METERED,1:COINCIDENT,2:READ,3:DOMAIN,4:ENVELOPE,5:PAD,6:UNKNOWN,7:WRITE");
        }
        return new Topology(Map.copyOf(nodes), topology.accessNodes(), topology.attachments(),
                topology.corridorNodeIds(), topology.segments(), Map.copyOf(evidence),
                topology.publicCityExitNode());
    }
}
