package com.ixnovik.cities.city.terrain.v2;
import com.ixnovik.cities.city.corridor.RoadCorridorPlanner;
import com.ixnovik.cities.city.routing.RouterPolicy;
import com.ixnovik.cities.city.terrace.TerraceCorridorNetwork;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

public final class ExactTerracedLocalRoadNetworkSolver {
    public enum Status { PROVISIONAL_NON_AUTHORIZING }

    public record SidewalkCell(int x, int y, int z) implements Comparable<SidewalkCell> {
        public SidewalkCell {
            // The long casts keep Math.abs from returning a negative value for Integer.MIN_VALUE.
            // Horizontal coordinates stay within ±30,000,000 and y within -4096..4095.
            require(Math.abs((long) x) <= 30_000_000L && Math.abs((long) z) <= 30_000_000L,
                    "Sidewalk-port cell exceeds the world domain");
            require(y >= -4_096 && y <= 4_095, "Sidewalk-port cell exceeds the supported vertical domain");
        }

        /**
         * Cells are ordered by x, then z, then y, so cells of one column sort together. All three
         * fields take part, which keeps the ordering consistent with record equality.
         */
        @Override public int compareTo(SidewalkCell other) {
            int result = Integer.compare(x, other.x);
            if (result == 0) result = Integer.compare(z, other.z);
            return result == 0 ? Integer.compare(y, other.y) : result;
        }
    }

    /** One cell of the public city-exit external takeover boundary. */
    public record PublicCityExitTakeoverBoundaryCell(int x, int y, int z)
            implements Comparable<PublicCityExitTakeoverBoundaryCell> {
        public PublicCityExitTakeoverBoundaryCell {
            require(Math.abs((long) x) <= 30_000_000L && Math.abs((long) z) <= 30_000_000L,
                    "Public city-exit takeover cell exceeds the world domain");
            require(y >= -4_096 && y <= 4_095,
                    "Public city-exit takeover cell exceeds the supported vertical domain");
        }

        /**
         * Same x, z, y ordering as SidewalkCell, with the same consistency with equality.
         */
        @Override public int compareTo(PublicCityExitTakeoverBoundaryCell other) {
            int result = Integer.compare(x, other.x);
            if (result == 0) {
                result = Integer.compare(z, other.z);
            }
            return result == 0 ? Integer.compare(y, other.y) : result;
        }
    }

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

        /**
         * The schema string and revision 47 are fixed per receipt type.
         */
        public String schema() { return "dtc-cities:exact-terraced-local-road-network:v47-primary-trader-port-grade-hint"; }
        public int revision() { return 47; }
        public Status status() { return Status.PROVISIONAL_NON_AUTHORIZING; }
        public String coarseLayoutReceiptRootSha256() { return coarseLayoutReceiptRootSha256; }
        public String exactTerrainDerivationIntentRootSha256() { return exactTerrainDerivationIntentRootSha256; }
        public String exactTerraceSnapshotDerivationRootSha256() { return exactTerraceSnapshotDerivationRootSha256; }
        public String exactTerracePadResolutionRootSha256() { return exactTerracePadResolutionRootSha256; }
        public String planningBasisRootSha256() { return planningBasisRootSha256; }
        public String catalogDemandReceiptRootSha256() { return catalogDemandReceiptRootSha256; }
        public String exactSourceDescriptorRootSha256() { return exactSourceDescriptorRootSha256; }
        public String exactReadClosureRootSha256() { return exactReadClosureRootSha256; }
        public String naturalTerrainProfileRootSha256() { return naturalTerrainProfileRootSha256; }
        public String terraceTerrainSnapshotRootSha256() { return terraceTerrainSnapshotRootSha256; }
        public String terracedCityPolicyRootSha256() { return terracedCityPolicyRootSha256; }
        public RouterPolicy routerPolicy() { return routerPolicy; }
        public String routerPolicyRootSha256() { return routerPolicyRootSha256; }
        public String sidewalkEngineeringRootSha256() { return sidewalkEngineeringRootSha256; }
        public String corridorDomainRootSha256() { return corridorDomainRootSha256; }
        public JunctionLandingPolicyEvidence junctionLandingPolicy() { return junctionLandingPolicy; }
        public String naturalTopologyRootSha256() { return naturalTopologyRootSha256; }
        public String relocatedTopologyRootSha256() { return relocatedTopologyRootSha256; }
        public List<LandingEdgeDecision> landingEdgeDecisions() { return landingEdgeDecisions; }
        public List<LandingHeightCouplingEvidence> landingHeightCouplings() { return landingHeightCouplings; }

        public String landingHeightCouplingPortfolioRootSha256() {
            return landingHeightCouplingPortfolio.rootSha256();
        }

        public LandingRouteFeedbackPortfolio landingRouteFeedbackPortfolio() {
            return landingRouteFeedbackPortfolio;
        }

        public String landingRouteFeedbackPortfolioRootSha256() {
            return landingRouteFeedbackPortfolio.rootSha256();
        }

        /**
         * An absent portfolio is reported as empty rather than null.
         */
        public Optional<HorizontalTopologyFeedbackPortfolio> horizontalTopologyFeedbackPortfolio() {
            return Optional.ofNullable(horizontalTopologyFeedbackPortfolio);
        }

        public Optional<String> horizontalTopologyFeedbackPortfolioRootSha256() {
            return horizontalTopologyFeedbackPortfolio == null
                    ? Optional.empty()
                    : Optional.of(horizontalTopologyFeedbackPortfolio.rootSha256());
        }

        public List<AccessNode> accessNodes() { return accessNodes; }

        public PublicCityExitNode publicCityExitNode() { return publicCityExitNode; }

        public List<SidewalkPort> sidewalkPorts() { return sidewalkPorts; }

        /** Whether any surface role owning the given cell is a vehicle-surface role. */
        boolean overlapsVehicleSurface(int x, int y, int z) {
            Set<LocalRoadEngineeringGeometry.Role> roles =
                    sidewalkEngineering.globalOwnedSurfaceRoles().get(new SidewalkCell(x, y, z));
            return roles != null && roles.stream().anyMatch(ExactTerracedLocalRoadNetworkSolver::vehicleSurfaceRole);
        }
        public List<JunctionLanding> junctionLandings() { return junctionLandings; }
        public List<RoutedLink> routedLinks() { return routedLinks; }

        public TerraceCorridorNetwork.Network network() { return network; }

        /**
         * An absent closure is reported as empty rather than null.
         */
        public Optional<FiniteRetainingClosure> finiteRetainingClosure() {
            return Optional.ofNullable(finiteRetainingClosure);
        }

        public WorkCounters workCounters() { return workCounters; }
        public String rootSha256() { return rootSha256; }
        /**
         * This returns the same root as rootSha256.
         */
        public String canonicalRootSha256() { return  rootSha256; }

        /**
         * These are constant false, consistent with the PROVISIONAL_NON_AUTHORIZING status.
         */
        public boolean runtimeEligible() { return false; }
        public boolean authorizesMaterialization() { return false; }
        public boolean usesForcedLoads() { return false; }
        public boolean globalRoadNetwork() { return false; }
    }

    /**
     * The bound policy must be a terraced production policy of road class SECONDARY, and both its
     * binding root and its policy root must equal the expected roots.
     */
    static void requireRouterPolicyBinding(
            RouterPolicy sidewalkPolicy,
            String expectedRouterPolicyRootSha256,
            String exactCityPolicyRootSha256) {
        Objects.requireNonNull(sidewalkPolicy, "bound router policy");
        require(sidewalkPolicy.terracedProductionPolicy()
                        && sidewalkPolicy.roadClass() == RouterPolicy.RoadClass.SECONDARY
                        && sidewalkPolicy.bindingRootSha256().equals(
                                requireRoot(expectedRouterPolicyRootSha256, "expected router policy"))
                        && sidewalkPolicy.policyRootSha256().equals(
                                requireRoot(exactCityPolicyRootSha256, "expected city policy")),
                "Sidewalk engineering router policy differs from the exact S6 policy binding");
    }

    private static void requirePublicCityExitClosure(
            PublicCityExitNode publicCityExit,
            List<AccessNode> accessNodes,
            List<SidewalkPort> sidewalkPorts,
            List<RoutedLink> routedLinks,
            TerraceCorridorNetwork.Network network,
            FiniteRetainingClosure closure,
            String exactTerrainDerivationIntentRootSha256,
            String exactTerraceSnapshotDerivationRootSha256) {
        // The exit node's stored root must match its recomputed root, and its S3 and S4 roots must
        // match the receipt's.
        require(publicCityExit.rootSha256().equals(publicCityExitNodeRoot(publicCityExit))
                        && publicCityExit.exactTerrainDerivationIntentRootSha256()
                                .equals(exactTerrainDerivationIntentRootSha256)
                        && publicCityExit.exactTerraceSnapshotDerivationRootSha256()
                                .equals(exactTerraceSnapshotDerivationRootSha256),
                "Receipt public city-exit node differs from its S3/S4 roots");
        // The exit id must not collide with any access node id, or with any port id, port
        // access-node id or port pad id.
        require(accessNodes.stream().noneMatch(node -> node.id().equals(publicCityExit.id()))
                        && sidewalkPorts.stream().noneMatch(port -> port.id().equals(publicCityExit.id())
                                || port.accessNodeId().equals(publicCityExit.id())
                                || port.padId().equals(publicCityExit.id())),
                "Pad or sidewalk access impersonates the public city exit");
        // Targets must be exactly the access nodes plus the anchor and the exit. TreeSet
        // comparison ignores order and collapses duplicates.
        TreeSet<String> requiredTargets = accessNodes.stream()
                .map(AccessNode::id)
                .collect(Collectors.toCollection(TreeSet::new));
        requiredTargets.add("b7_cities:local_road/central_anchor");
        requiredTargets.add(publicCityExit.id());
        require(new TreeSet<>(network.requiredTargets()).equals(requiredTargets),
                "Exact-network targets do not exactly close access, anchor and public exit");
        TerraceCorridorNetwork.Node exitNode = network.nodes().stream()
                .filter(node -> node.id().equals(publicCityExit.id())).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Public city-exit node is absent from the exact network"));
        TerraceCorridorNetwork.Node attachmentNode = network.nodes().stream()
                .filter(node -> node.id().equals(publicCityExit.attachmentNodeId()))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Public city-exit attachment node is absent from the exact network"));
        // The attachment node's position must fall in the recorded attachment chunk, and the
        // attachment must not itself be an access node.
        require(exitNode.position().equals(publicCityExit.position())
                        && chunkCell(attachmentNode.position()).equals(publicCityExit.attachmentChunk())
                        && accessNodes.stream().noneMatch(node -> node.id().equals(publicCityExit.attachmentNodeId()))
                        && network.requiredTargets().contains(publicCityExit.id())
                        && network.requiredTargets().contains("b7_cities:local_road/central_anchor"),
                "Public city exit is not a required exact-network target");
        List<RoutedLink> exitLinks = routedLinks.stream()
                .filter(link -> link.fromNodeId().equals(publicCityExit.id())
                        || link.toNodeId().equals(publicCityExit.id()))
                .toList();
        // Zero or several links touching the exit are both rejected; getFirst is only reached with
        // exactly one.
        require(exitLinks.size() == 1,
                "Public city-exit node must have exactly one dedicated routed link");
        RoutedLink exitLink = exitLinks.getFirst();
        // Link direction is not fixed, so the attachment is whichever end is not the exit.
        String attachmentId = exitLink.fromNodeId().equals(publicCityExit.id())
                ? exitLink.toNodeId() : exitLink.fromNodeId();
        // Expected writes start from the exit's travel bounds.
        List<CoarseSurfaceSurveyor.Bounds> expectedExactRead =
                new ArrayList<>(List.of(publicCityExit.travelBounds()));
        // Positions are floored to the block column that contains them.
        int attachmentX = floor(attachmentNode.position().x());
        int attachmentZ = floor(attachmentNode.position().z());
        // The attachment plane is added only when the attachment column lies outside the travel bounds.
        if (!contains(publicCityExit.travelBounds(), attachmentX, attachmentZ)) {
            expectedExactRead.add(publicCityExitAttachmentPlane(publicCityExit, attachmentX, attachmentZ));
        }
        List<CoarseSurfaceSurveyor.Bounds> normalizedExpectedExactRead =
                normalizedBounds(expectedExactRead);
        List<CoarseSurfaceSurveyor.Bounds> expectedExactReadSuperset =
                new ArrayList<>(normalizedExpectedExactRead);
        expectedExactReadSuperset.addAll(publicCityExit.engineeringReadBounds());
        // Required reads are the expected writes plus the exit's engineering read bounds,
        // normalized together.
        List<CoarseSurfaceSurveyor.Bounds> requiredExactRead =
                normalizedBounds(expectedExactReadSuperset);
        // Chunk bounds are the chunk coordinate times 16, so chunk (-2, 3) covers x -32 to -16 and
        // z 48 to 64, exclusive at the top. The exact arithmetic throws ArithmeticException on int
        // overflow.
        CoarseSurfaceSurveyor.Bounds attachmentChunkDomain =
                new CoarseSurfaceSurveyor.Bounds(
                        Math.multiplyExact(publicCityExit.attachmentChunk().x(), 16),
                        Math.multiplyExact(publicCityExit.attachmentChunk().z(), 16),
                        Math.multiplyExact(Math.addExact(publicCityExit.attachmentChunk().x(), 1), 16),
                        Math.multiplyExact(Math.addExact(publicCityExit.attachmentChunk().z(), 1), 16));
        Set<String> accessNodeIds = accessNodes.stream().map(AccessNode::id)
                .collect(Collectors.toSet());
        // Adopted city-street reads come from links on the attachment node other than the exit
        // link. Only their read bounds that intersect the attachment chunk count.
        List<CoarseSurfaceSurveyor.Bounds> attachedStreetExactRead = routedLinks.stream()
                .filter(link -> !link.id().equals(exitLink.id())
                        && (link.fromNodeId().equals(publicCityExit.attachmentNodeId())
                                || link.toNodeId().equals(publicCityExit.attachmentNodeId())))
                // The opposite endpoint of an adopted city-street link must not be an access node.
                .filter(link -> !accessNodeIds.contains(link.fromNodeId().equals(publicCityExit.attachmentNodeId())
                        ? link.toNodeId() : link.fromNodeId()))
                .flatMap(link -> link.exactReadDomain().stream())
                .filter(candidate -> intersects(candidate, attachmentChunkDomain))
                .toList();
        require(!attachedStreetExactRead.isEmpty(),
                "Public city-exit attachment lost its selected city-street read seam");
        // The attachment chunk is widened by 16 on every side, so chunk (-2, 3) gives x -48 to 0
        // and z 32 to 80, both exclusive at the top.
        CoarseSurfaceSurveyor.Bounds validatedAttachmentDomain =
                new CoarseSurfaceSurveyor.Bounds(
                        Math.subtractExact(attachmentChunkDomain.minX(), 16),
                        Math.subtractExact(attachmentChunkDomain.minZ(), 16),
                        Math.addExact(attachmentChunkDomain.maxXExclusive(), 16),
                        Math.addExact(attachmentChunkDomain.maxZExclusive(), 16));
        // The exit link's read domain must close both ways: every required read and every adopted
        // street seam is covered by it, and each of its own reads is either inside the required
        // reads or lies in the three-by-three chunk window and touches an adopted street read.
        boolean exactReadClosure = requiredExactRead.stream()
                .allMatch(candidate -> boundsCoveredBy(candidate, exitLink.exactReadDomain()))
                && attachedStreetExactRead.stream()
                        .allMatch(candidate -> boundsCoveredBy(candidate, exitLink.exactReadDomain()))
                && exitLink.exactReadDomain().stream()
                        .allMatch(candidate -> boundsCoveredBy(candidate, requiredExactRead)
                                || validatedAttachmentDomain.contains(candidate)
                                && attachedStreetExactRead.stream()
                                        .anyMatch(attached -> intersects(candidate, attached)));
        // The exit link is owned only by the exit node, and it writes exactly the normalized
        // travel and attachment bounds. It never writes retaining-support candidates or the first
        // takeover plane, and no corridor shares that plane's horizontal extent.
        require(
                attachmentId.equals(publicCityExit.attachmentNodeId())
                        && exitLink.coarseEvidenceOwners().equals(List.of(publicCityExit.id()))
                        && exitLink.exactWriteDomain().equals(normalizedExpectedExactRead)
                        && exactReadClosure
                        && publicCityExit.engineeringReadBounds().stream()
                                .allMatch(candidate -> boundsCoveredBy(candidate, exitLink.exactReadDomain()))
                        && publicCityExit.retainingSupportCandidateBounds().stream()
                                .allMatch(candidate -> exitLink.exactWriteDomain().stream()
                                        .noneMatch(writable -> intersects(writable, candidate)))
                        && exitLink.exactWriteDomain().stream().noneMatch(candidate ->
                                intersects(candidate, publicCityExit.firstExternalTakeoverPlaneBounds()))
                        && exitLink.corridorDomain().stream().noneMatch(corridor ->
                                sameHorizontal(publicCityExit.firstExternalTakeoverPlaneBounds(), corridor)),
                "Public city-exit link lost its attachment, ownership or read-only takeover");
        // A closure is optional; when present, its boundary must equal the one recomputed from the
        // exit link's owned surfaces.
        if (closure != null) {
            List<PublicCityExitTakeoverBoundaryCell> expectedBoundary =
                    expectedPublicCityExitTakeoverBoundary(publicCityExit, exitLink, network);
            require(closure.publicCityExitLinkId().equals(exitLink.id())
                            && closure.firstExternalTakeoverPlaneBounds()
                                    .equals(publicCityExit.firstExternalTakeoverPlaneBounds())
                            && closure.externalTakeoverBoundaryCells().equals(expectedBoundary),
                    "Finite retaining closure differs from the exact public city-exit takeover");
        }
        TreeMap<String, TreeSet<String>> adjacency = new TreeMap<>();
        for (TerraceCorridorNetwork.Node node : network.nodes()) {
            adjacency.put(node.id(), new TreeSet<>());
        }
        // Links are treated as undirected. A link naming a node absent from nodes makes get return
        // null and throws NullPointerException.
        for (TerraceCorridorNetwork.Link link : network.links()) {
            adjacency.get(link.from()).add(link.to());
            adjacency.get(link.to()).add(link.from());
        }
        TreeSet<String> reachable = new TreeSet<>();
        ArrayDeque<String> frontier = new ArrayDeque<>();
        reachable.add("b7_cities:local_road/central_anchor");
        frontier.add("b7_cities:local_road/central_anchor");
        // This is a breadth-first search from the central anchor. add returns false for visited
        // nodes, so each node is queued once. If the anchor is not a node, only the anchor itself
        // is reachable.
        while (!frontier.isEmpty()) {
            for (String next : adjacency.getOrDefault(frontier.removeFirst(), new TreeSet<>())) {
                if (reachable.add(next)) {
                    frontier.addLast(next);
                }
            }
        }
        require(reachable.contains(publicCityExit.id()),
                "Public city-exit node is not reachable from CENTRAL_ANCHOR");
    }

    private static List<PublicCityExitTakeoverBoundaryCell> expectedPublicCityExitTakeoverBoundary(
            PublicCityExitNode exit,
            RoutedLink link,
            TerraceCorridorNetwork.Network network) {
        int offsetX;
        int offsetZ;
        // Outward offsets are NORTH z-1, SOUTH z+1, WEST x-1 and EAST x+1.
        switch (exit.outwardDirection()) {
            case NORTH -> {
                offsetX = 0;
                offsetZ = -1;
            }
            case SOUTH -> {
                offsetX = 0;
                offsetZ = 1;
            }
            case WEST -> {
                offsetX = -1;
                offsetZ = 0;
            }
            case EAST -> {
                offsetX = 1;
                offsetZ = 0;
            }
            default -> throw new IllegalArgumentException("Unsupported public city-exit direction");
        }
        TreeSet<PublicCityExitTakeoverBoundaryCell> cells = new TreeSet<>();
        for (TerraceCorridorNetwork.OwnedSurface ownedSurface : network.ownedSurfaces()) {
            RoadCorridorPlanner.Surface surface = ownedSurface.surface();
            // Because && binds tighter than ||, a surface is skipped when another link owns it,
            // when it is neither SURFACE nor OPEN_CUT, or when its column lies outside the last
            // Cities-owned plane.
            if (!ownedSurface.ownerLinkId().equals(link.id())
                    || surface.segment() != RoadCorridorPlanner.Segment.SURFACE
                            && surface.segment() != RoadCorridorPlanner.Segment.OPEN_CUT
                    || !contains(exit.lastCitiesOwnedCandidatePlaneBounds(),
                            surface.x(), surface.z())) {
                continue;
            }
            int targetX = Math.addExact(surface.x(), offsetX);
            int targetZ = Math.addExact(surface.z(), offsetZ);
            // Each qualifying surface cell projects one step outward and must land inside the
            // takeover plane; a second cell projecting onto the same x, y, z makes add return
            // false and is rejected.
            require(contains(exit.firstExternalTakeoverPlaneBounds(), targetX, targetZ)
                            && cells.add(new PublicCityExitTakeoverBoundaryCell(
                                    targetX, surface.bodyY(), targetZ)),
                    "Public city-exit surface row does not project exactly onto takeover");
        }
        // The count of projected cells must equal the takeover plane's horizontal area, so a 1 by
        // 3 plane needs exactly three cells; the result is sorted by x, then z, then y.
        require(cells.size() == horizontalArea(exit.firstExternalTakeoverPlaneBounds()),
                "Public city-exit surface row does not completely cover takeover");
        return List.copyOf(cells);
    }

    /**
     * A port must mirror its access node in id, pad, facing, road anchor and root hash. Its road
     * centerline must equal the access position taken as an integral cell.
     */
    static void requireSidewalkPortAccessBinding(SidewalkPort port, AccessNode accessNode) {
        Objects.requireNonNull(port, "sidewalk port");
        Objects.requireNonNull(accessNode, "sidewalk access node");
        require(accessNode.id().equals(port.accessNodeId())
                        && accessNode.padId().equals(port.padId())
                        && accessNode.facing() == port.facing()
                        && accessNode.roadAccessAnchor().equals(port.roadAccessAnchor())
                        && accessNodeRoot(accessNode).equals(port.accessNodeRootSha256())
                        && integralCell(accessNode.position(), "receipt sidewalk access")
                                .equals(port.roadCenterline()),
                "Sidewalk port differs from its exact S2/S5 access-node anchor");
    }

}
