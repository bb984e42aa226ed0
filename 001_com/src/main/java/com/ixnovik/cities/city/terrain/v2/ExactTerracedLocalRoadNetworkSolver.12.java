package com.ixnovik.cities.city.terrain.v2;
import com.ixnovik.cities.city.corridor.RoadCorridorPlanner;
import com.ixnovik.cities.city.terrace.TerraceCorridorNetwork;
import com.ixnovik.cities.city.terrace.TerraceTerrainSnapshot;
import com.ixnovik.cities.city.terrace.model.TerracedCityRequirementSet;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public final class ExactTerracedLocalRoadNetworkSolver {

    public enum LandingSampleKind {
        CORRIDOR_NODE,
        ACCESS_NODE
    }

    public enum LandingJoinOutcome {
        NOT_REQUESTED,
        ACCEPTED,
        ALREADY_JOINED,
        REJECTED_COMPONENT_SPAN,
        REJECTED_SAMPLE_LIMIT,
        REJECTED_CUT_FILL_INTERVAL
    }

    private record SegmentPath(
            String firstId,
            String secondId,
            List<TerracedCityRequirementSet.ChunkCell> path
    ) {
    }

    private record EndpointPair(String first, String second) {
        /**
         * Orders the two ids lexicographically so a segment yields the same pair whichever way it
         * runs. Equal ids keep their given order.
         */
        private static EndpointPair of(String firstId, String secondId) {
            return firstId.compareTo(secondId) <= 0
                    ? new EndpointPair(firstId, secondId)
                    : new EndpointPair(secondId, firstId);
        }
    }

    /**
     * Scores a candidate junction position. Index 9 holds the failure reason (0 when the
     * position is usable); the remaining entries are compared lexicographically.
     */
    private static long[] junctionHorizontalScore(
            RoadCorridorPlanner.Point point,
            TreeMap<String, RoadCorridorPlanner.Point> directions,
            TreeMap<String, List<CoarseSurfaceSurveyor.Bounds>> envelopes,
            List<PadRect> pads,
            CorridorDomain domain,
            TerraceTerrainSnapshot snapshot,
            int endpointWidth,
            int maximumCut,
            int maximumFill,
            int targetX,
            int targetZ,
            MutableWork work
    ) {
        long unsafeCells = 0L;
        long fluidCells = 0L;
        long maximumEarthwork = 0L;
        long totalCut = 0L;
        long totalFill = 0L;
        // One body height, taken from the candidate point, is used for every cell of every
        // direction.
        int bodyY = new RoadCorridorPlanner.Surface(floor(point.x()), floor(point.z()), point.surfaceY(),
                RoadCorridorPlanner.Segment.SURFACE).bodyY();
        for (Map.Entry<String, RoadCorridorPlanner.Point> direction : directions.entrySet()) {
            work.addGraph("Shared-junction direction-score budget exceeded");
            // A direction at the candidate's own horizontal position has no heading, so the
            // position is rejected with reason 1.
            if (sameHorizontal(point, direction.getValue())) {
                return invalidJunctionHorizontalScore(1L);
            }
            List<CoarseSurfaceSurveyor.Bounds> bounds = envelopes.get(direction.getKey());
            require(bounds != null && !bounds.isEmpty(), "Shared-junction direction lacks an exact envelope");
            for (RoadCorridorPlanner.CrossSectionCell cell : RoadCorridorPlanner.rasterizedEndpointCrossSection(point,
                    direction.getValue(), endpointWidth)) {
                work.addGraph("Shared-junction cell-score budget exceeded");
                // Checks run in a fixed order, and the first failure sets the reason (2 to 7). The
                // read check must precede snapshot.column.
                if (!snapshot.mayReadColumn(cell.x(), cell.z())) {
                    return invalidJunctionHorizontalScore(2L);
                }
                if (!domain.containsHorizontal(cell.x(), cell.z(), work)) {
                    return invalidJunctionHorizontalScore(3L);
                }
                if (!containsAnyExactBound(bounds, cell.x(), cell.z(), work)) {
                    return invalidJunctionHorizontalScore(4L);
                }
                if (intersectsAnyPad(pads, cell.x(), cell.z(), work)) {
                    return invalidJunctionHorizontalScore(5L);
                }
                RoadCorridorPlanner.Column column = snapshot.column(cell.x(), cell.z());
                if (column.feature() == RoadCorridorPlanner.Feature.UNKNOWN) {
                    return invalidJunctionHorizontalScore(6L);
                }
                if (!snapshot.mayWriteCell(cell.x(), bodyY, cell.z())) {
                    return invalidJunctionHorizontalScore(7L);
                }
                // Cut is ground above the road body and fill is body below ground. For example,
                // ground 70 with body 67 gives cut 3 and fill 0.
                int cut = Math.max(0, column.groundY() - bodyY);
                int fill = Math.max(0, bodyY - column.groundY());
                // Integer.MIN_VALUE marks a column with no fluid.
                boolean fluid = column.fluidTopY() != Integer.MIN_VALUE;
                if (fluid) {
                    fluidCells = Math.addExact(fluidCells, 1L);
                }
                // Fluid cells are also counted as unsafe, so unsafeCells is never less than
                // fluidCells.
                if (fluid || cut > maximumCut || fill > maximumFill) {
                    unsafeCells = Math.addExact(unsafeCells, 1L);
                }
                maximumEarthwork = Math.max(maximumEarthwork, Math.max(cut, fill));
                // addExact throws ArithmeticException instead of wrapping on overflow.
                totalCut = Math.addExact(totalCut, cut);
                totalFill = Math.addExact(totalFill, fill);
            }
        }
        // Offsets are taken in long so subtracting two ints cannot overflow. For example, a point
        // at floor (10, 3) with target (7, 7) gives offsets (3, -4), squared distance 25 and
        // Manhattan distance 7. The signed offsets come last as tie-breakers, so two distinct
        // positions never compare equal.
        long offsetX = Math.subtractExact((long) floor(point.x()), (long) targetX);
        long offsetZ = Math.subtractExact((long) floor(point.z()), (long) targetZ);
        long distanceSquared = Math.addExact(Math.multiplyExact(offsetX, offsetX),
                Math.multiplyExact(offsetZ, offsetZ));
        long manhattanDistance = Math.addExact(Math.abs(offsetX), Math.abs(offsetZ));
        return new long[]{unsafeCells, fluidCells, maximumEarthwork, Math.addExact(totalCut, totalFill),
                Math.abs(Math.subtractExact(totalCut, totalFill)), distanceSquared, manhattanDistance,
                offsetX, offsetZ, 0L};
    }

    private static boolean safeJunctionHorizontalScore(long[] score) {
        // A score is usable only with no unsafe or fluid cells and reason 0. The length check
        // rejects arrays not built by the scoring methods.
        return score != null && score.length == 10 && score[0] == 0L && score[1] == 0L && score[9] == 0L;
    }

    private static long[] invalidJunctionHorizontalScore(long reason) {
        require(reason >= 1L && reason <= 7L, "Invalid shared-junction score outcome");
        // The first seven entries are Long.MAX_VALUE, so an invalid score sorts after every valid
        // score, whose counts and sums cannot reach that value. Two invalid scores differ only in
        // the reason at index 9.
        return new long[]{Long.MAX_VALUE, Long.MAX_VALUE, Long.MAX_VALUE, Long.MAX_VALUE, Long.MAX_VALUE,
                Long.MAX_VALUE, Long.MAX_VALUE, 0L, 0L, reason};
    }

    private static boolean containsAnyExactBound(List<CoarseSurfaceSurveyor.Bounds> boundsList, int x, int z,
            MutableWork work) {
        for (CoarseSurfaceSurveyor.Bounds bounds : boundsList) {
            work.addGraph("Shared-junction exact-envelope budget exceeded");
            // Bounds are half-open: max X and max Z are excluded.
            if (x >= bounds.minX() && x < bounds.maxXExclusive() && z >= bounds.minZ() && z < bounds.maxZExclusive()) {
                return true;
            }
        }
        return false;
    }

    private static boolean intersectsAnyPad(List<PadRect> pads, int x, int z, MutableWork work) {
        for (PadRect rect : pads) {
            work.addGraph("Shared-junction pad-clearance budget exceeded");
            if (rect.contains(x, z)) {
                return true;
            }
        }
        return false;
    }

    private static int compareJunctionHorizontalScore(long[] first, long[] second) {
        require(first.length == second.length, "Shared-junction score dimensions differ");
        for (int index = 0; index < first.length; index++) {
            int compare = Long.compare(first[index], second[index]);
            if (compare != 0) {
                return compare;
            }
        }
        return 0;
    }

    private static Map<String, LandingBandEvidence> landingEndpointBands(Topology topology, List<Target> targets,
            TerraceTerrainSnapshot snapshot, int endpointWidth, MutableWork work) {
        TreeMap<String, TreeMap<String, RoadCorridorPlanner.Point>> directions = new TreeMap<>();
        // Every node is seeded with an empty map. putLandingDirection then rejects ids outside the
        // topology, and a node that gains no direction fails below.
        topology.nodes().keySet().forEach(nodeId -> directions.put(nodeId, new TreeMap<>()));
        for (SegmentPath path : topology.segments()) {
            work.addGraph("Junction endpoint-band direction budget exceeded");
            require(path.path().size() >= 2, "Junction endpoint band has no corridor direction");
            // The heading is taken from the neighbouring path cell, not the far node, so it
            // reflects how the road leaves the node. When the path has exactly two cells, that
            // neighbour is the other endpoint itself.
            putLandingDirection(directions, path.firstId(), path.secondId(),
                    roadNode(snapshot, path.path().get(1)));
            putLandingDirection(directions, path.secondId(), path.firstId(),
                    roadNode(snapshot, path.path().get(path.path().size() - 2)));
        }
        for (Target target : targets) {
            work.addGraph("Junction access endpoint-band direction budget exceeded");
            TerracedCityRequirementSet.ChunkCell cell = topology.attachments().get(target.pad().id());
            require(cell != null, "Junction endpoint band lost a pad attachment");
            String corridorNodeId = topology.corridorNodeIds().get(cell);
            require(corridorNodeId != null, "Junction endpoint band lost a corridor node");
            String accessNodeId = target.accessNode().id();
            // Access links are recorded in both directions, so both the access node and its
            // corridor node get an endpoint band.
            putLandingDirection(directions, accessNodeId, corridorNodeId,
                    topology.nodes().get(corridorNodeId).position());
            putLandingDirection(directions, corridorNodeId, accessNodeId, target.accessNode().position());
        }
        TreeMap<String, LandingBandEvidence> bands = new TreeMap<>();
        for (Map.Entry<String, TreeMap<String, RoadCorridorPlanner.Point>> entry : directions.entrySet()) {
            work.addGraph("Junction endpoint-band node budget exceeded");
            TerraceCorridorNetwork.Node node = topology.nodes().get(entry.getKey());
            require(node != null && !entry.getValue().isEmpty(),
                    "Junction node has no incident endpoint-band direction");
            // Incidence per node is capped at 1028 directions.
            require(entry.getValue().size() <= Math.addExact(1024, 4),
                    "Junction endpoint-band incidence exceeds its bound");
            List<LandingBandDirection> bandDirections = new ArrayList<>();
            for (Map.Entry<String, RoadCorridorPlanner.Point> direction : entry.getValue().entrySet()) {
                work.addGraph("Junction endpoint-band raster budget exceeded");
                List<RoadCorridorPlanner.CrossSectionCell> raster = RoadCorridorPlanner.rasterizedEndpointCrossSection(
                        node.position(), direction.getValue(), endpointWidth);
                require(!raster.isEmpty()
                                && raster.size() <= RoadCorridorPlanner.maximumEndpointCrossSectionCells(endpointWidth),
                        "Junction endpoint band exceeds its geometric raster bound");
                List<LandingBandCell> cells = new ArrayList<>(raster.size());
                for (RoadCorridorPlanner.CrossSectionCell cell : raster) {
                    work.addGraph("Junction endpoint-band terrain budget exceeded");
                    require(snapshot.mayReadColumn(cell.x(), cell.z()),
                            "Junction endpoint band escaped the exact read closure");
                    RoadCorridorPlanner.Column column = snapshot.column(cell.x(), cell.z());
                    require(column.feature() != RoadCorridorPlanner.Feature.UNKNOWN,
                            "Junction endpoint band has unknown exact terrain");
                    cells.add(new LandingBandCell(cell.x(), cell.z(), column.groundY(), column.fluidTopY(),
                            column.feature()));
                }
                bandDirections.add(new LandingBandDirection(direction.getKey(), cells));
            }
            LandingBandEvidence evidence = new LandingBandEvidence(entry.getKey(), bandDirections,
                    snapshot.rootSha256());
            require(bands.put(entry.getKey(), evidence) == null, "Duplicate junction endpoint-band evidence");
        }
        // Evidence must cover exactly the topology's nodes: no more, no fewer.
        require(bands.keySet().equals(topology.nodes().keySet()), "Junction endpoint-band evidence is incomplete");
        // The returned map is unmodifiable and does not keep the TreeMap's key order.
        return Map.copyOf(bands);
    }

    private static void putLandingDirection(TreeMap<String, TreeMap<String, RoadCorridorPlanner.Point>> directions,
            String nodeId, String towardNodeId, RoadCorridorPlanner.Point point) {
        TreeMap<String, RoadCorridorPlanner.Point> nodeDirections = directions.get(nodeId);
        require(nodeDirections != null, "Junction endpoint-band direction has no node");
        Objects.requireNonNull(point, "junction endpoint-band direction");
        // A node pair can be reached twice, for example by two segments between the same nodes.
        // The first point is kept, and any later point must match it horizontally.
        RoadCorridorPlanner.Point previous = nodeDirections.putIfAbsent(towardNodeId, point);
        require(previous == null || sameHorizontal(previous, point),
                "Junction endpoint band repeats a direction inconsistently");
    }

    private static LandingTopology harmonizeShortJunctionGrades(
            Topology topology,
            List<Target> targets,
            TerraceTerrainSnapshot snapshot,
            int endpointWidth,
            double slopeDivisor,
            double gradeDivisor,
            double landingClearance,
            int cutFillRunLimit,
            double landingRunLimit,
            int cutFillRiseLimit,
            String routerPolicyRoot,
            String relocatedTopologyRoot,
            MutableWork work
    ) {
        Objects.requireNonNull(snapshot, "exact junction-landing terrain snapshot");
        // Validates the policy before any terrain is read. Zero run and rise limits are allowed,
        // but divisors, clearance and landing run must be positive.
        require(endpointWidth >= 1 && slopeDivisor > 0.0 && gradeDivisor > 0.0 && landingClearance > 0.0
                        && cutFillRunLimit >= 0 && landingRunLimit > 0.0 && cutFillRiseLimit >= 0,
                "Invalid exact junction-landing policy");
        requireRoot(routerPolicyRoot, "junction-landing router policy");
        requireRoot(relocatedTopologyRoot, "junction-landing relocated topology");
        JunctionLandingPolicyEvidence evidence = new JunctionLandingPolicyEvidence(endpointWidth, slopeDivisor,
                gradeDivisor, landingClearance, cutFillRunLimit, landingRunLimit, cutFillRiseLimit);
        // Bands are built first because every extent and sample below needs one per node.
        Map<String, LandingBandEvidence> bands = landingEndpointBands(topology, targets, snapshot, endpointWidth, work);

        // Count corridor segments and pad accesses meeting at each node.
        TreeMap<String, Integer> incidences = new TreeMap<>();
        for (SegmentPath path : topology.segments()) {
            work.addGraph("Junction incidence budget exceeded");
            incidences.merge(path.firstId(), 1, Math::addExact);
            incidences.merge(path.secondId(), 1, Math::addExact);
        }
        for (Target target : targets) {
            work.addGraph("Junction access-incidence budget exceeded");
            TerracedCityRequirementSet.ChunkCell cell = topology.attachments().get(target.pad().id());
            require(cell != null, "Junction landing lost a pad attachment");
            String corridorNodeId = topology.corridorNodeIds().get(cell);
            require(corridorNodeId != null, "Junction landing lost a corridor node");
            // A pad access adds incidence only to its corridor node, not to the access node.
            incidences.merge(corridorNodeId, 1, Math::addExact);
        }

        // Each corridor node starts as its own landing component.
        TreeMap<String, String> parents = new TreeMap<>();
        TreeMap<String, LandingExtent> extents = new TreeMap<>();
        for (String corridorNodeId : topology.corridorNodeIds().values()) {
            work.addGraph("Junction landing-node budget exceeded");
            parents.put(corridorNodeId, corridorNodeId);
            RoadCorridorPlanner.Point point = topology.nodes().get(corridorNodeId).position();
            LandingBandEvidence band = bands.get(corridorNodeId);
            require(band != null, "Junction corridor node has no endpoint-width evidence");
            extents.put(corridorNodeId, LandingExtent.at(point, band));
        }
        for (Target target : targets) {
            work.addGraph("Junction landing access-extent budget exceeded");
            TerracedCityRequirementSet.ChunkCell cell = topology.attachments().get(target.pad().id());
            require(cell != null, "Junction landing lost a pad attachment");
            String corridorNodeId = topology.corridorNodeIds().get(cell);
            require(corridorNodeId != null, "Junction landing lost a corridor node");
            LandingBandEvidence band = bands.get(target.accessNode().id());
            require(band != null, "Junction access node has no endpoint-width evidence");
            // A corridor node's extent grows to cover its access landings before any union.
            extents.put(corridorNodeId,
                    extents.get(corridorNodeId).merge(LandingExtent.at(target.accessNode().position(), band)));
        }

        // Join the endpoints of segments too short to hold both landings and the grade between them.
        double flatLandingRun = evidence.flatLandingRun();
        int maximumComponentSpan = evidence.maximumComponentSpan();
        // Segments are visited in the order of their normalized endpoint pair. This makes the
        // unions and the recorded decisions independent of segment list order and segment
        // direction.
        List<SegmentPath> sortedSegments = topology.segments().stream()
                .sorted(Comparator.comparing((SegmentPath path) -> EndpointPair.of(path.firstId(), path.secondId())
                        .first()).thenComparing(path -> EndpointPair.of(path.firstId(), path.secondId()).second()))
                .toList();
        List<LandingEdgeDecision> edgeDecisions = new ArrayList<>();
        for (SegmentPath path : sortedSegments) {
            work.addGraph("Junction landing-edge budget exceeded");
            int landingEndpoints = 0;
            // A node with no counted incidence is treated as 0 and never needs a landing.
            int firstIncidence = incidences.getOrDefault(path.firstId(), 0);
            int secondIncidence = incidences.getOrDefault(path.secondId(), 0);
            if (firstIncidence >= evidence.incidenceThreshold()) {
                landingEndpoints++;
            }
            if (secondIncidence >= evidence.incidenceThreshold()) {
                landingEndpoints++;
            }
            RoadCorridorPlanner.Point first = topology.nodes().get(path.firstId()).position();
            RoadCorridorPlanner.Point second = topology.nodes().get(path.secondId()).position();
            double naturalRise = StrictMath.abs(second.surfaceY() - first.surfaceY());
            double naturalRun = StrictMath.hypot(second.x() - first.x(), second.z() - first.z());
            // Each landing endpoint needs a flat run, plus the run for the rise at the slope
            // divisor (at least one block of rise), plus a fixed grade transition. With
            // flatLandingRun 2.0, two landing endpoints, rise 3, slopeDivisor 4 and gradeDivisor
            // 8, this is 4.0 + 0.75 + 1.0 = 5.75. A natural run of 5.0 is then too short.
            double requiredRun = landingEndpoints == 0 ? 0.0
                    : landingEndpoints * flatLandingRun + StrictMath.max(1.0, naturalRise) / slopeDivisor
                    + 2.0 * slopeDivisor / gradeDivisor;
            // The 1e-09 tolerance stops a run equal to the required run, up to rounding, from
            // being joined. Segments with no landing endpoint are never offered to unionBounded.
            LandingJoinOutcome outcome = landingEndpoints > 0 && naturalRun + 1e-09 < requiredRun
                    ? unionBounded(parents, extents, path.firstId(), path.secondId(), maximumComponentSpan,
                    evidence.maximumSamples(), cutFillRunLimit, cutFillRiseLimit, work)
                    : LandingJoinOutcome.NOT_REQUESTED;
            // Decisions are stored in normalized order, with the incidences swapped to match.
            EndpointPair pair = EndpointPair.of(path.firstId(), path.secondId());
            boolean inOrder = pair.first().equals(path.firstId());
            edgeDecisions.add(new LandingEdgeDecision(pair.first(), pair.second(),
                    inOrder ? firstIncidence : secondIncidence,
                    inOrder ? secondIncidence : firstIncidence,
                    naturalRun, naturalRise, landingEndpoints, requiredRun, outcome));
        }

        // Gather the landing samples of each component.
        TreeMap<String, List<LandingSample>> samplesByRoot = new TreeMap<>();
        for (String corridorNodeId : parents.keySet()) {
            work.addGraph("Junction landing-component budget exceeded");
            samplesByRoot.computeIfAbsent(find(parents, corridorNodeId, work), root -> new ArrayList<>())
                    .add(new LandingSample(corridorNodeId, LandingSampleKind.CORRIDOR_NODE, null,
                            topology.nodes().get(corridorNodeId).position(), bands.get(corridorNodeId)));
        }
        for (Target target : targets) {
            work.addGraph("Junction landing access-sample budget exceeded");
            TerracedCityRequirementSet.ChunkCell cell = topology.attachments().get(target.pad().id());
            require(cell != null, "Junction landing lost a pad attachment");
            String corridorNodeId = topology.corridorNodeIds().get(cell);
            require(corridorNodeId != null, "Junction landing lost a corridor node");
            // The corridor node's root was registered in the loop above, so this lookup cannot
            // miss.
            samplesByRoot.get(find(parents, corridorNodeId, work))
                    .add(new LandingSample(target.accessNode().id(), LandingSampleKind.ACCESS_NODE, corridorNodeId,
                            target.accessNode().position(), bands.get(target.accessNode().id()),
                            target.preferredPublicConnectionSurfaceY()));
        }

        // Pick one landing elevation per component.
        TreeMap<String, List<LandingSample>> sortedSamples = new TreeMap<>();
        TreeMap<String, LandingSelectionEvidence> selections = new TreeMap<>();
        TreeMap<String, Integer> elevations = new TreeMap<>();
        for (Map.Entry<String, List<LandingSample>> entry : samplesByRoot.entrySet()) {
            work.addGraph("Junction landing-elevation budget exceeded");
            // Sorting by node id makes elevation selection independent of insertion order.
            List<LandingSample> samples = entry.getValue().stream()
                    .sorted(Comparator.comparing(LandingSample::nodeId)).toList();
            LandingSelectionEvidence selection = selectJunctionLandingElevation(samples, evidence, work);
            sortedSamples.put(entry.getKey(), samples);
            selections.put(entry.getKey(), selection);
            elevations.put(entry.getKey(), selection.selectedElevation());
        }

        // Accepted couplings force both components onto one shared elevation.
        LandingHeightCouplingPortfolio portfolio = selectBoundedLandingHeightCouplings(topology.nodes(),
                edgeDecisions, parents, sortedSamples, selections, evidence, work);
        TreeMap<String, LandingHeightCouplingEvidence> couplingsByRoot = new TreeMap<>();
        // Each component may take part in at most one accepted coupling. A second appearance fails
        // the require rather than forming a chain. The coupled elevation overwrites the
        // per-component selection for both ids.
        for (LandingHeightCouplingEvidence coupling : portfolio.acceptedCouplings()) {
            work.addGraph("Junction landing height-coupling application budget exceeded");
            elevations.put(coupling.firstComponentNodeId(), coupling.selectedElevation());
            elevations.put(coupling.secondComponentNodeId(), coupling.selectedElevation());
            require(couplingsByRoot.put(coupling.firstComponentNodeId(), coupling) == null
                            && couplingsByRoot.put(coupling.secondComponentNodeId(), coupling) == null,
                    "Junction landing component participates in a height-coupling chain");
        }

        TreeMap<String, String> componentIndex = new TreeMap<>();
        // Component roots are read only after all unions, so every node maps to its final root.
        // Access nodes share their corridor node's root.
        for (String corridorNodeId : parents.keySet()) {
            work.addGraph("Junction landing component-index budget exceeded");
            componentIndex.put(corridorNodeId, find(parents, corridorNodeId, work));
        }
        for (Target target : targets) {
            work.addGraph("Junction access component-index budget exceeded");
            TerracedCityRequirementSet.ChunkCell cell = topology.attachments().get(target.pad().id());
            String corridorNodeId = topology.corridorNodeIds().get(cell);
            componentIndex.put(target.accessNode().id(),
                    Objects.requireNonNull(componentIndex.get(corridorNodeId), "junction access landing component"));
        }
        var routeHeightGroups = landingRouteHeightGroups(selections, couplingsByRoot, elevations, evidence, work);
        LandingPlanningState state = new LandingPlanningState(topology, targets, evidence, List.copyOf(edgeDecisions),
                portfolio, sortedSamples, selections, couplingsByRoot, elevations, componentIndex, routeHeightGroups,
                routerPolicyRoot, relocatedTopologyRoot);
        return landingTopologyForAssignment(state, baseLandingRouteHeightAssignment(state, work), work);
    }
}
