package com.ixnovik.cities.city.terrain.v2;
import com.ixnovik.cities.city.reservation.CityReservations;
import com.ixnovik.cities.city.terrace.TerraceCorridorNetwork;
import com.ixnovik.cities.city.terrace.model.TerracedCityRequirementSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.TreeSet;

public final class ExactTerracedLocalRoadNetworkSolver {
    private record SegmentPath(String firstId, String secondId, List<TerracedCityRequirementSet.ChunkCell> path) {}

    /**
     * A corridor domain is a set of reservation boxes plus normalized write and read bounds, bound
     * together by a content root. An access index is built once from the checked evidence.
     */
    private static final class CorridorDomain {
        private final List<CityReservations.Box> boxes;
        private final List<CoarseSurfaceSurveyor.Bounds> exactWriteHorizontalBounds;
        private final List<CoarseSurfaceSurveyor.Bounds> exactReadHorizontalBounds;
        private final String rootSha256;
        private final CorridorAccessIndex accessIndex;

        private CorridorDomain(List<CityReservations.Box> boxes,
                               List<CoarseSurfaceSurveyor.Bounds> exactHorizontalBounds, String rootSha256) {
            // Using one list for both write and read makes the write-inside-read check hold
            // trivially.
            this(boxes, exactHorizontalBounds, exactHorizontalBounds, rootSha256);
        }

        private CorridorDomain(List<CityReservations.Box> boxes,
                               List<CoarseSurfaceSurveyor.Bounds> exactWriteHorizontalBounds,
                               List<CoarseSurfaceSurveyor.Bounds> exactReadHorizontalBounds, String rootSha256) {
            // Nulls are rejected, duplicates dropped and boxes sorted. This makes the root
            // independent of input order and repetition. Boxes must have a natural ordering.
            this.boxes = boxes.stream().map(box -> Objects.requireNonNull(box, "exact local corridor box"))
                    .distinct().sorted().toList();
            this.exactWriteHorizontalBounds = normalizedBounds(exactWriteHorizontalBounds);
            this.exactReadHorizontalBounds = normalizedBounds(exactReadHorizontalBounds);
            this.rootSha256 = requireRoot(rootSha256, "exact local corridor domain");
            // The supplied root must equal the root recomputed from the normalized boxes and
            // bounds. Any difference in evidence, order or duplicates that survives normalization
            // fails construction.
            require(domainRoot(this.boxes, this.exactWriteHorizontalBounds, this.exactReadHorizontalBounds)
                            .equals(this.rootSha256),
                    "Exact local corridor domain root differs from its evidence");
            // Every write bound must lie inside the union of the read bounds. Writing is never
            // allowed outside what was read.
            for (CoarseSurfaceSurveyor.Bounds writeBounds : this.exactWriteHorizontalBounds) {
                require(boundsCoveredBy(writeBounds, this.exactReadHorizontalBounds),
                        "Exact local corridor write domain escapes its read domain");
            }
            this.accessIndex = CorridorAccessIndex.build(this.boxes, this.exactWriteHorizontalBounds,
                    this.exactReadHorizontalBounds);
        }

        private List<CityReservations.Box> boxes() { return boxes; }
        /**
         * This returns the write bounds, not the read bounds.
         */
        private List<CoarseSurfaceSurveyor.Bounds> exactHorizontalBounds() { return exactWriteHorizontalBounds; }
        private List<CoarseSurfaceSurveyor.Bounds> exactWriteHorizontalBounds() {
            return exactWriteHorizontalBounds;
        }
        private List<CoarseSurfaceSurveyor.Bounds> exactReadHorizontalBounds() {
            return exactReadHorizontalBounds;
        }
        private String rootSha256() { return rootSha256; }

    private List<CoarseSurfaceSurveyor.Bounds> padFreeEnvelopeFragments(
            List<CoarseSurfaceSurveyor.Bounds> coarseEnvelopes,
            List<TerracedCoarseLayoutSolver.BlockRect> rejectedPads,
            MutableWork work) {
        // Input and output are each capped at 8192 rectangles so that one link cannot grow the
        // work without limit.
        require(coarseEnvelopes.size() <= 8192,
                "Per-link engineering-envelope input budget exceeded");
        List<TerracedCoarseLayoutSolver.BlockRect> freeRects =
                TerracedCoarseLayoutSolver.padFreeReadReserveBoxes(coarseEnvelopes.stream()
                .map(bounds -> new TerracedCoarseLayoutSolver.BlockRect(bounds.minX(), bounds.minZ(),
                        bounds.maxXExclusive(), bounds.maxZExclusive()))
                .toList(), rejectedPads);
        List<CoarseSurfaceSurveyor.Bounds> fragments = new ArrayList<>();
        for (TerracedCoarseLayoutSolver.BlockRect rect : freeRects) {
            CoarseSurfaceSurveyor.Bounds bounds = rect.asSurveyBounds();
            // Each pad-free rectangle must be fully covered by the write bounds before it is
            // clipped against boxes.
            require(containsHorizontal(bounds, work),
                    "Pad-free per-link engineering envelope has an uncovered candidate fragment");
            for (CityReservations.Box box : boxes) {
                work.addGraph("Per-link candidate-fragment comparison budget exceeded");
                int minX = Math.max(bounds.minX(), box.minX());
                int minZ = Math.max(bounds.minZ(), box.minZ());
                // Box maxima are inclusive and Bounds maxima are exclusive, so adding 1 puts both
                // on the same scale. For example, a box spanning 0..15 becomes 0..16 exclusive,
                // and bounds of 8..32 then clip to 8..16. addExact throws instead of wrapping when
                // a box reaches Integer.MAX_VALUE.
                int maxX = Math.min(bounds.maxXExclusive(), Math.addExact(box.maxX(), 1));
                int maxZ = Math.min(bounds.maxZExclusive(), Math.addExact(box.maxZ(), 1));
                // Rectangles that only touch along an edge have zero width or depth and add no
                // fragment.
                if (minX < maxX && minZ < maxZ) {
                    require(fragments.size() < 8192,
                            "Per-link candidate-fragment output budget exceeded");
                    fragments.add(new CoarseSurfaceSurveyor.Bounds(minX, minZ, maxX, maxZ));
                }
            }
        }
        // An envelope that yields no fragment at all is rejected rather than returned empty.
        require(!fragments.isEmpty(),
                "Pad-free per-link engineering envelope is empty");
        return normalizedBounds(fragments);
    }

        private CorridorDomain subdomain(List<CoarseSurfaceSurveyor.Bounds> bounds, MutableWork work) {
            return subdomain(bounds, bounds, work);
        }

        private CorridorDomain subdomainFromCapturedRead(List<CoarseSurfaceSurveyor.Bounds> writeBounds,
                                               List<CoarseSurfaceSurveyor.Bounds> readBounds,
                                               MutableWork work) {
            // Captured read bounds are not re-checked against the global read bounds. The
            // write-inside-read check below still applies.
            return subdomain(writeBounds, readBounds, false, work);
        }

        private CorridorDomain subdomain(List<CoarseSurfaceSurveyor.Bounds> writeBounds,
                                               List<CoarseSurfaceSurveyor.Bounds> readBounds,
                                               MutableWork work) {
            return subdomain(writeBounds, readBounds, true, work);
        }

        private CorridorDomain subdomain(List<CoarseSurfaceSurveyor.Bounds> writeBounds,
                                          List<CoarseSurfaceSurveyor.Bounds> readBounds,
                                          boolean verifyAgainstGlobalReadBounds,
                                          MutableWork work) {
            TreeSet<CityReservations.Box> selected = new TreeSet<>();
            for (CoarseSurfaceSurveyor.Bounds writeBound : writeBounds) {
                CityReservations.Box match = null;
                for (CityReservations.Box box : boxes) {
                    work.addGraph("Per-link corridor-domain comparison budget exceeded");
                    // Subtracting 1 turns the exclusive maxima into inclusive ones. The box must
                    // contain the whole write bound. A bound spanning 0..32 exclusive needs one
                    // box covering 0..31, and two adjacent boxes that only cover it together do
                    // not match.
                    if (box.minX() <= writeBound.minX() && box.maxX() >= Math.subtractExact(writeBound.maxXExclusive(), 1)
                            && box.minZ() <= writeBound.minZ() && box.maxZ() >= Math.subtractExact(writeBound.maxZExclusive(), 1)) {
                        // The first containing box in sorted order is taken, so the chosen box
                        // does not depend on the order of the input list.
                        match = box;
                        break;
                    }
                }
                require(match != null, "Per-link coarse engineering envelope is absent from exact intent");
                selected.add(match);
            }
            // An empty list of write bounds fails here, so every subdomain holds at least one box.
            require(!selected.isEmpty(), "Per-link exact corridor domain is empty");
            List<CityReservations.Box> selectedBoxes = List.copyOf(selected);
            List<CoarseSurfaceSurveyor.Bounds> normalizedWrite = normalizedBounds(writeBounds);
            List<CoarseSurfaceSurveyor.Bounds> normalizedRead = normalizedBounds(readBounds);
            if (verifyAgainstGlobalReadBounds) {
                for (CoarseSurfaceSurveyor.Bounds readBound : normalizedRead) {
                    require(boundsCoveredBy(readBound, exactReadHorizontalBounds),
                            "Per-link exact read domain escapes the global intent");
                }
            }
            for (CoarseSurfaceSurveyor.Bounds writeBound : normalizedWrite) {
                require(boundsCoveredBy(writeBound, normalizedRead),
                        "Per-link exact write domain escapes its read domain");
            }
            // The root is recomputed from the selected evidence, so the constructor's root check
            // holds by construction.
            return new CorridorDomain(selectedBoxes, normalizedWrite, normalizedRead,
                    domainRoot(selectedBoxes, normalizedWrite, normalizedRead));
        }

        /**
         * This is a linear scan over boxes with inclusive maxima. Each box compared charges one
         * unit of graph work.
         */
        private boolean containsHorizontal(int x, int z, MutableWork work) {
            for (CityReservations.Box box : boxes) {
                work.addGraph("Corridor-domain planning lookup budget exceeded");
                if (x >= box.minX() && x <= box.maxX() && z >= box.minZ() && z <= box.maxZ()) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Each write bound is subtracted in turn from the pieces still uncovered. The method
         * returns true as soon as nothing is left. With no write bounds the query itself stays
         * uncovered and the result is false.
         */
        private boolean containsHorizontal(CoarseSurfaceSurveyor.Bounds query, MutableWork work) {
            List<CoarseSurfaceSurveyor.Bounds> uncovered = List.of(query);
            for (CoarseSurfaceSurveyor.Bounds exact : exactWriteHorizontalBounds) {
                ArrayList<CoarseSurfaceSurveyor.Bounds> remaining = new ArrayList<>();
                for (CoarseSurfaceSurveyor.Bounds current : uncovered) {
                    work.addGraph("Corridor-domain bounds lookup budget exceeded");
                    remaining.addAll(subtractBounds(current, exact));
                }
                if (remaining.isEmpty()) return true;
                uncovered = List.copyOf(remaining);
            }
            return uncovered.isEmpty();
        }

        private boolean containsHorizontalForAccess(int x, int z, MutableWork work) {
            return containsWriteHorizontalForAccess(x, z, work);
        }

        private boolean containsReadHorizontalForAccess(int x, int z, MutableWork work) {
            work.addAccess("Exact link-domain spatial-index lookup budget exceeded");
            return accessIndex.containsReadHorizontal(x, z);
        }

        private boolean containsWriteHorizontalForAccess(int x, int z, MutableWork work) {
            work.addAccess("Exact link-domain spatial-index lookup budget exceeded");
            return accessIndex.containsWriteHorizontal(x, z);
        }

        /**
         * A single height is checked as the one-block interval [y, y].
         */
        private boolean containsForAccess(int x, int y, int z, MutableWork work) {
            return containsWriteIntervalForAccess(x, y, y, z, work);
        }

        private boolean containsIntervalForAccess(int x, int minY, int maxY, int z, MutableWork work) {
            return containsWriteIntervalForAccess(x, minY, maxY, z, work);
        }

        /**
         * The read check depends only on horizontal position. Once the y range is non-empty, minY
         * and maxY play no further part.
         */
        private boolean containsReadIntervalForAccess(int x, int minY, int maxY, int z, MutableWork work) {
            // An inverted y range is empty and returns false before any work is charged.
            if (minY > maxY) return false;
            work.addAccess("Corridor-domain spatial-index lookup budget exceeded");
            return accessIndex.containsReadHorizontal(x, z);
        }

        private boolean containsWriteIntervalForAccess(int x, int minY, int maxY, int z, MutableWork work) {
            // An inverted range is empty and returns false without charging the access budget.
            if (minY > maxY) return false;
            work.addAccess("Corridor-domain spatial-index lookup budget exceeded");
            return accessIndex.containsWriteInterval(x, minY, maxY, z);
        }
    }

    private record Topology(Map<String, TerraceCorridorNetwork.Node> nodes,
                            List<AccessNode> accessNodes,
                            Map<String, TerracedCityRequirementSet.ChunkCell> attachments,
                            Map<TerracedCityRequirementSet.ChunkCell, String> corridorNodeIds,
                            List<SegmentPath> segments,
                            Map<String, String> horizontalPlacementEvidence,
                            PublicCityExitNode publicCityExitNode) {
        private Topology(Map<String, TerraceCorridorNetwork.Node> nodes,
                         List<AccessNode> accessNodes,
                         Map<String, TerracedCityRequirementSet.ChunkCell> attachments,
                         Map<TerracedCityRequirementSet.ChunkCell, String> corridorNodeIds,
                         List<SegmentPath> segments,
                         Map<String, String> horizontalPlacementEvidence,
                         PublicCityExitNode publicCityExitNode) {
            // All collections are copied into immutable ones, so later changes to the caller's
            // maps or lists do not reach the topology.
            nodes = Map.copyOf(Objects.requireNonNull(nodes, "topology nodes"));
            accessNodes = List.copyOf(Objects.requireNonNull(accessNodes, "topology access nodes"));
            attachments = Map.copyOf(Objects.requireNonNull(attachments, "topology attachments"));
            corridorNodeIds = Map.copyOf(Objects.requireNonNull(corridorNodeIds, "topology corridor node ids"));
            segments = List.copyOf(Objects.requireNonNull(segments, "topology segments"));
            horizontalPlacementEvidence = Map.copyOf(Objects.requireNonNull(
                    horizontalPlacementEvidence, "horizontal placement evidence"));
            publicCityExitNode = Objects.requireNonNull(publicCityExitNode, "topology public city-exit node");
            // The public city exit must be a known node at the same position. It must also appear
            // among the corridor node ids and share the recorded attachment chunk.
            TerraceCorridorNetwork.Node publicNode = nodes.get(publicCityExitNode.id());
            require(publicNode != null && publicNode.position().equals(publicCityExitNode.position())
                            && corridorNodeIds.containsValue(publicCityExitNode.id())
                            && publicCityExitNode.attachmentChunk().equals(
                                    attachments.get(publicCityExitNode.id())),
                    "Topology public city-exit carrier differs from its node or attachment");
            this.nodes = nodes;
            this.accessNodes = accessNodes;
            this.attachments = attachments;
            this.corridorNodeIds = corridorNodeIds;
            this.segments = segments;
            this.horizontalPlacementEvidence = horizontalPlacementEvidence;
            this.publicCityExitNode = publicCityExitNode;
        }
    }

    private record LandingTopology(Topology topology,
                                   JunctionLandingPolicyEvidence policy,
                                   List<LandingEdgeDecision> edgeDecisions,
                                   LandingHeightCouplingPortfolio heightCouplingPortfolio,
                                   List<JunctionLanding> landings,
                                   LandingPlanningState planning,
                                   LandingRouteHeightAssignment assignment) {
        private LandingTopology(Topology topology,
                                JunctionLandingPolicyEvidence policy,
                                List<LandingEdgeDecision> edgeDecisions,
                                LandingHeightCouplingPortfolio heightCouplingPortfolio,
                                List<JunctionLanding> landings,
                                LandingPlanningState planning,
                                LandingRouteHeightAssignment assignment) {
            Objects.requireNonNull(topology, "junction-landing topology");
            Objects.requireNonNull(policy, "junction-landing policy");
            edgeDecisions = List.copyOf(Objects.requireNonNull(edgeDecisions, "junction-landing edge decisions"));
            Objects.requireNonNull(heightCouplingPortfolio, "junction-landing height-coupling portfolio");
            // The portfolio is tied to the policy by root, so a portfolio built for another policy
            // is rejected.
            require(heightCouplingPortfolio.policyRootSha256().equals(policy.rootSha256()),
                    "Junction-landing height-coupling portfolio differs from policy");
            landings = List.copyOf(Objects.requireNonNull(landings, "junction landings"));
            Objects.requireNonNull(planning, "junction-landing planning state");
            Objects.requireNonNull(assignment, "junction-landing route assignment");
            // The planning state must hold these exact policy and portfolio instances, checked by
            // identity. The assignment must also have been derived from this planning root.
            require(planning.policy() == policy
                            && planning.heightCouplingPortfolio() == heightCouplingPortfolio
                            && assignment.planningRootSha256().equals(planning.rootSha256()),
                    "Junction-landing topology differs from its reusable planning state");
            this.topology = topology;
            this.policy = policy;
            this.edgeDecisions = edgeDecisions;
            this.heightCouplingPortfolio = heightCouplingPortfolio;
            this.landings = landings;
            this.planning = planning;
            this.assignment = assignment;
        }
    }

    /**
     * This is an immutable snapshot of junction-landing planning. Its root is derived from the
     * finished fields at the end of construction.
     */
    private static final class LandingPlanningState {
        private final Topology sourceTopology;
        private final List<Target> targets;
        private final JunctionLandingPolicyEvidence policy;
        private final List<LandingEdgeDecision> edgeDecisions;
        private final LandingHeightCouplingPortfolio heightCouplingPortfolio;
        private final Map<String, List<LandingSample>> samplesByComponent;
        private final Map<String, LandingSelectionEvidence> selectionByComponent;
        private final Map<String, LandingHeightCouplingEvidence> couplingByComponent;
        private final Map<String, Double> baseElevationByComponent;
        private final Map<String, String> componentByNode;
        private final List<LandingRouteHeightGroup> heightGroups;
        private final String routerPolicyRootSha256;
        private final String relocatedTopologyRootSha256;
        private final String rootSha256;

        private LandingPlanningState(Topology sourceTopology, List<Target> targets,
                                     JunctionLandingPolicyEvidence policy,
                                     List<LandingEdgeDecision> edgeDecisions,
                                     LandingHeightCouplingPortfolio heightCouplingPortfolio,
                                     Map<String, List<LandingSample>> samplesByComponent,
                                     Map<String, LandingSelectionEvidence> selectionByComponent,
                                     Map<String, LandingHeightCouplingEvidence> couplingByComponent,
                                     Map<String, Double> baseElevationByComponent,
                                     Map<String, String> componentByNode,
                                     List<LandingRouteHeightGroup> heightGroups,
                                     String routerPolicyRootSha256,
                                     String relocatedTopologyRootSha256) {
            this.sourceTopology = Objects.requireNonNull(sourceTopology, "junction-landing source topology");
            this.targets = List.copyOf(Objects.requireNonNull(targets, "junction-landing targets"));
            this.policy = Objects.requireNonNull(policy, "junction-landing policy");
            this.edgeDecisions = List.copyOf(Objects.requireNonNull(edgeDecisions, "junction-landing edge decisions"));
            this.heightCouplingPortfolio = Objects.requireNonNull(heightCouplingPortfolio,
                    "junction-landing height couplings");
            TreeMap<String, List<LandingSample>> orderedSamples = new TreeMap<>();
            // Component keys are validated as ids, and each sample list is copied.
            samplesByComponent.forEach((key, value) -> orderedSamples.put(
                    requireDtcId(key, "junction-landing component"), List.copyOf(value)));
            this.samplesByComponent = Map.copyOf(orderedSamples);
            this.selectionByComponent = Map.copyOf(new TreeMap<>(Objects.requireNonNull(
                    selectionByComponent, "junction-landing selections")));
            this.couplingByComponent = Map.copyOf(new TreeMap<>(Objects.requireNonNull(
                    couplingByComponent, "junction-landing couplings by component")));
            this.baseElevationByComponent = Map.copyOf(new TreeMap<>(Objects.requireNonNull(
                    baseElevationByComponent, "junction-landing base elevations")));
            this.componentByNode = Map.copyOf(new TreeMap<>(Objects.requireNonNull(
                    componentByNode, "junction-landing component index")));
            this.heightGroups = List.copyOf(Objects.requireNonNull(heightGroups,
                    "junction-landing height groups"));
            this.routerPolicyRootSha256 = requireRoot(routerPolicyRootSha256,
                    "junction-landing router policy");
            this.relocatedTopologyRootSha256 = requireRoot(relocatedTopologyRootSha256,
                    "junction-landing relocated topology");
            // Samples, selections and base elevations must cover exactly the same components.
            // Couplings and the node-to-component index are not part of this check.
            require(this.samplesByComponent.keySet().equals(this.selectionByComponent.keySet())
                            && this.samplesByComponent.keySet().equals(
                                    this.baseElevationByComponent.keySet()),
                    "Junction-landing planning components are incomplete");
            // No component may appear in two height groups.
            TreeSet<String> groupedIds = new TreeSet<>();
            for (LandingRouteHeightGroup group : this.heightGroups) {
                group.componentNodeIds().forEach(id -> require(groupedIds.add(id),
                        "Junction-landing height group repeats a component"));
            }
            // The groups together must name exactly the selected components, forming a partition
            // of the selections.
            require(groupedIds.equals(this.selectionByComponent.keySet()),
                    "Junction-landing height groups do not partition selections");
            // The root is computed last because it reads the fields set above.
            this.rootSha256 = landingPlanningRoot(this);
        }

        private Topology sourceTopology() { return sourceTopology; }
        private List<Target> targets() { return targets; }
        private JunctionLandingPolicyEvidence policy() { return policy; }
        private List<LandingEdgeDecision> edgeDecisions() { return edgeDecisions; }
        private LandingHeightCouplingPortfolio heightCouplingPortfolio() { return heightCouplingPortfolio; }
        private Map<String, List<LandingSample>> samplesByComponent() { return samplesByComponent; }
        private Map<String, LandingSelectionEvidence> selectionByComponent() {
            return selectionByComponent;
        }
        private Map<String, LandingHeightCouplingEvidence> couplingByComponent() {
            return couplingByComponent;
        }
        private Map<String, Double> baseElevationByComponent() {
            return baseElevationByComponent;
        }
        private Map<String, String> componentByNode() { return componentByNode; }
        private List<LandingRouteHeightGroup> heightGroups() { return heightGroups; }
        private String routerPolicyRootSha256() { return routerPolicyRootSha256; }
        private String relocatedTopologyRootSha256() { return relocatedTopologyRootSha256; }
        private String rootSha256() { return rootSha256; }
    }

}
