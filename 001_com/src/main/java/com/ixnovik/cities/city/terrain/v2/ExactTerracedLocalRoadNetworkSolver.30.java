package com.ixnovik.cities.city.terrain.v2;

import com.ixnovik.cities.city.corridor.RoadCorridorPlanner;
import com.ixnovik.cities.city.reservation.CityReservations;
import com.ixnovik.cities.city.routing.LocalRoadRouter;
import com.ixnovik.cities.city.routing.RouterPolicy;
import com.ixnovik.cities.city.terrace.TerraceCorridorNetwork;

import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

/**
 * Static checks and SHA-256 roots for routed local links and sidewalk ports. Each check fails
 * through require rather than returning a result.
 */
public final class ExactTerracedLocalRoadNetworkSolver {
    /**
     * The sidewalk cell bounds are ±30,000,000 on x and z and -4096..4095 inclusive on y, which is
     * 8192 levels.
     */
    private static final int WORLD_XZ_LIMIT = 30_000_000;
    private static final int SIDEWALK_PORT_Y_MIN = -4096;
    private static final int SIDEWALK_PORT_Y_MAX = 4095;
    /**
     * This label is the first field of every port root, so changing it changes all port roots.
     */
    private static final String SIDEWALK_PORT_SCHEMA =
            "dtc-cities:exact-local-road-sidewalk-port:v4-public-access-capacity";

    /** Sidewalk service cell on the block lattice, ordered by x, then z, then y. */
    public record SidewalkCell(int x, int y, int z) implements Comparable<SidewalkCell> {
        /**
         * Both casts widen to long before Math.abs, because Math.abs(Integer.MIN_VALUE) stays
         * negative as an int and would pass the bound. The accepted range is ±30,000,000 on x and
         * z.
         */
        public SidewalkCell {
            require(Math.abs((long) x) <= WORLD_XZ_LIMIT &&
                            Math.abs((long) z) <= WORLD_XZ_LIMIT,
                    "Sidewalk-port cell exceeds the world domain");
            require(y >= SIDEWALK_PORT_Y_MIN && y <= SIDEWALK_PORT_Y_MAX,
                    "Sidewalk-port cell exceeds the supported vertical domain");
        }

        @Override
        public int compareTo(SidewalkCell other) {
            // The order is x, then z, then y, which is not the declaration order. Anything sorted
            // or compared with these cells depends on it.
            int result = Integer.compare(x, other.x);
            if (result != 0) return result;
            result = Integer.compare(z, other.z);
            if (result != 0) return result;
            return Integer.compare(y, other.y);
        }
    }

    /**
     * This recomputes a link's validation root from bound roots and flags alone. The carriers
     * below refuse every terrain read and write, so RoadCorridorPlanner.validationRoot must finish
     * without touching terrain. If it tries, this fails with UnsupportedOperationException.
     */
    private static String routedLinkValidationRoot(
            String terrainRootSha256,
            String accessRootSha256,
            String requestId,
            boolean startCoveredByNetwork,
            boolean endCoveredByNetwork,
            RouterPolicy policy,
            RoadCorridorPlanner.EndpointConstructionLanding endpointConstructionLanding,
            RoadCorridorPlanner.SharedEndpointConstruction sharedEndpointConstruction) {
        // Root-only carriers: they expose the bound roots but refuse every terrain read or write.
        return requireRoot(RoadCorridorPlanner.validationRoot(
                new RoadCorridorPlanner.BoundTerrainProbe() {
                    @Override
                    public RoadCorridorPlanner.Column column(int x, int z) {
                        // Throwing rather than returning a default makes any terrain access during
                        // root recomputation fail loudly instead of hashing invented data.
                        throw new UnsupportedOperationException(
                                "Root-only terrain carrier");
                    }

                    @Override
                    public RoadCorridorPlanner.Cell cell(int x, int y, int z) {
                        throw new UnsupportedOperationException(
                                "Root-only terrain carrier");
                    }

                    @Override
                    public String terrainRootSha256() {
                        return terrainRootSha256;
                    }
                },
                new RoadCorridorPlanner.BoundNetworkUnionAccessPolicy() {
                    @Override
                    public boolean mayReadColumn(int x, int z) {
                        return false;
                    }

                    @Override
                    public boolean mayReadCell(int x, int y, int z) {
                        return false;
                    }

                    @Override
                    public boolean mayWriteCell(int x, int y, int z) {
                        return false;
                    }

                    @Override
                    public String accessRootSha256() {
                        return accessRootSha256;
                    }

                    @Override
                    public String deferredRequestId() {
                        return requestId;
                    }

                    // The deferral flags feed the root, so the same link gives different roots
                    // depending on whether its start or end is covered by the network.
                    @Override
                    public boolean deferStartRetainingCapToNetworkUnion() {
                        return startCoveredByNetwork;
                    }

                    @Override
                    public boolean deferEndRetainingCapToNetworkUnion() {
                        return endCoveredByNetwork;
                    }
                },
                policy.corridorLimits(),
                endpointConstructionLanding,
                sharedEndpointConstruction), "routed-link validation");
    }

    /**
     * Checks that a link's shared-endpoint construction still matches the live network. Every
     * terminal, support and patch must name this bridge link. Each must also name a distinct
     * CONTOUR or SWITCHBACK provider that has no active construction of its own, and share a node
     * with the bridge. Each entry and each scanned node counts one unit of work, so cost grows
     * with entries times nodes.
     */
    private static void requireSharedEndpointConstructionClosure(
            RoutedLink link,
            TerraceCorridorNetwork.Link bridgeLink,
            RoadCorridorPlanner.SharedEndpointConstruction construction,
            Map<String, TerraceCorridorNetwork.Link> links,
            List<TerraceCorridorNetwork.Node> nodes,
            RouterPolicy policy,
            EvidenceClosureWork work) {
        require(construction.rootSha256().equals(
                        link.sharedEndpointConstructionRootSha256()),
                "Routed-link shared-endpoint context differs from its "
                        + "final validated plan");
        // With no active construction there must be no original bridge, and the validation root
        // must equal the original one.
        if (!construction.active()) {
            require(construction.originalBridge() == null
                            && link.validationRootSha256()
                            .equals(link.originalValidationRootSha256()),
                    "Unchanged routed link contains a shared-endpoint "
                            + "replay root");
            return;
        }
        RoadCorridorPlanner.ValidatedPlan originalBridge =
                construction.originalBridge();
        // Only a BRIDGE link may carry an active construction. Its frozen original must itself be
        // inactive, so constructions never nest. The original must also keep the same candidate id
        // and centerline.
        require(bridgeLink.plan().variant() == RoadCorridorPlanner.Variant.BRIDGE
                        && originalBridge != null
                        && !originalBridge.sharedEndpointConstruction().active()
                        && originalBridge.validationRootSha256().equals(
                        link.originalValidationRootSha256())
                        && originalBridge.plan().candidateId().equals(
                        bridgeLink.plan().candidateId())
                        && originalBridge.plan().centerline().equals(
                        bridgeLink.plan().centerline()),
                "Shared-endpoint bridge differs from its frozen original "
                        + "chosen route");
        RoadCorridorPlanner.requireSharedEndpointGeometry(
                bridgeLink.validatedPlan(), policy.corridorLimits());
        for (RoadCorridorPlanner.SharedEndpointTerminal terminal :
                construction.terminals()) {
            work.add();
            // This may be null; the require below rejects a missing provider.
            TerraceCorridorNetwork.Link provider = links.get(terminal.providerLinkId());
            require(terminal.bridgeLinkId().equals(bridgeLink.id()) &&
                            (bridgeLink.from().equals(terminal.sharedNodeId()) ||
                                    bridgeLink.to().equals(terminal.sharedNodeId())) &&
                            provider != null &&
                            !provider.id().equals(bridgeLink.id()) &&
                            (provider.from().equals(terminal.sharedNodeId()) ||
                                    provider.to().equals(terminal.sharedNodeId())) &&
                            (provider.plan().variant() == RoadCorridorPlanner.Variant.CONTOUR ||
                                    provider.plan().variant() ==
                                            RoadCorridorPlanner.Variant.SWITCHBACK) &&
                            !provider.validatedPlan().sharedEndpointConstruction().active(),
                    "Shared-endpoint terminal lacks its actual unchanged ordinary "
                            + "endpoint provider");
            // The current provider and original bridge are compared with the snapshots taken at
            // binding, so any later change to either plan is rejected.
            require(provider.validatedPlan().validationRootSha256().equals(
                            terminal.provider().validationRootSha256())
                            && provider.validatedPlan().geometryRootSha256().equals(
                            terminal.provider().geometryRootSha256())
                            && provider.plan().equals(terminal.provider().plan())
                            && originalBridge.validationRootSha256().equals(
                            terminal.originalBridge().validationRootSha256())
                            && originalBridge.geometryRootSha256().equals(
                            terminal.originalBridge().geometryRootSha256())
                            && originalBridge.plan().equals(
                            terminal.originalBridge().plan()),
                    "Shared-endpoint terminal provider/original plan changed "
                            + "after context binding");
            // The first node with the terminal's id decides, and its position must equal the
            // recorded endpoint.
            TerraceCorridorNetwork.Node sharedNode = null;
            for (TerraceCorridorNetwork.Node node : nodes) {
                work.add();
                if (node.id().equals(terminal.sharedNodeId())) {
                    sharedNode = node;
                    break;
                }
            }
            require(sharedNode != null &&
                            sharedNode.position().equals(terminal.sharedEndpoint()),
                    "Shared-endpoint terminal is detached from the actual "
                            + "selected node");
        }
        for (RoadCorridorPlanner.SharedEndpointSupport support :
                construction.supports()) {
            work.add();
            TerraceCorridorNetwork.Link provider =
                    links.get(support.providerLinkId());
            // A support is also rejected when its original abutment appears among the current
            // bridge plan's interventions.
            require(support.bridgeLinkId().equals(bridgeLink.id()) &&
                            provider != null && !provider.id().equals(bridgeLink.id()) &&
                            !provider.validatedPlan().sharedEndpointConstruction()
                                    .active() &&
                            (provider.plan().variant() ==
                                    RoadCorridorPlanner.Variant.CONTOUR ||
                                    provider.plan().variant() ==
                                            RoadCorridorPlanner.Variant.SWITCHBACK) &&
                            provider.plan().equals(
                                    support.provider().plan()) &&
                            provider.validatedPlan().geometryRootSha256().equals(
                                    support.provider().geometryRootSha256()) &&
                            provider.validatedPlan().validationRootSha256().equals(
                                    support.provider().validationRootSha256()) &&
                            originalBridge.geometryRootSha256().equals(
                                    support.originalBridge().geometryRootSha256()) &&
                            originalBridge.validationRootSha256().equals(
                                    support.originalBridge().validationRootSha256()) &&
                            (bridgeLink.from().equals(support.sharedNodeId()) ||
                                    bridgeLink.to().equals(support.sharedNodeId())) &&
                            (provider.from().equals(support.sharedNodeId()) ||
                                    provider.to().equals(support.sharedNodeId())) &&
                            !bridgeLink.plan().interventions().contains(
                                    support.originalAbutment()),
                    "Shared-endpoint support differs from its actual "
                            + "unchanged provider or original bridge");
            // Any node matching both id and position satisfies the support.
            boolean sharedNodeFound = false;
            for (TerraceCorridorNetwork.Node node : nodes) {
                work.add();
                if (node.id().equals(support.sharedNodeId())
                        && node.position().equals(
                        support.sharedEndpoint())) {
                    sharedNodeFound = true;
                    break;
                }
            }
            require(sharedNodeFound,
                    "Shared-endpoint support changed its actual common node");
        }
        for (RoadCorridorPlanner.SharedEndpointPatch patch :
                construction.patches()) {
            work.add();
            TerraceCorridorNetwork.Link provider =
                    links.get(patch.providerLinkId());
            // A patch's junction radius must equal the network junction radius for this policy, in
            // addition to the provider and original-bridge checks.
            require(patch.bridgeLinkId().equals(bridgeLink.id()) &&
                            provider != null && !provider.id().equals(bridgeLink.id()) &&
                            patch.junctionRadius()==networkJunctionRadius(policy) &&
                            !provider.validatedPlan().sharedEndpointConstruction()
                                    .active() &&
                            (provider.plan().variant() ==
                                    RoadCorridorPlanner.Variant.CONTOUR ||
                                    provider.plan().variant() ==
                                            RoadCorridorPlanner.Variant.SWITCHBACK) &&
                            provider.plan().equals(
                                    patch.provider().plan()) &&
                            provider.validatedPlan().geometryRootSha256().equals(
                                    patch.provider().geometryRootSha256()) &&
                            provider.validatedPlan().validationRootSha256().equals(
                                    patch.provider().validationRootSha256()) &&
                            originalBridge.geometryRootSha256().equals(
                                    patch.originalBridge().geometryRootSha256()) &&
                            originalBridge.validationRootSha256().equals(
                                    patch.originalBridge().validationRootSha256()) &&
                            originalBridge.plan().equals(
                                    patch.originalBridge().plan()) &&
                            (bridgeLink.from().equals(patch.sharedNodeId()) ||
                                    bridgeLink.to().equals(patch.sharedNodeId())) &&
                            (provider.from().equals(patch.sharedNodeId()) ||
                                    provider.to().equals(patch.sharedNodeId())),
                    "Shared-endpoint patch differs from its unchanged provider, "
                            + "original bridge or bounded node");
            boolean patchedNodeFound = false;
            for (TerraceCorridorNetwork.Node node : nodes) {
                work.add();
                if (node.id().equals(patch.sharedNodeId())
                        && node.position().equals(patch.sharedEndpoint())) {
                    patchedNodeFound = true;
                    break;
                }
            }
            require(patchedNodeFound,
                    "Shared-endpoint patch changed its actual common node");
        }
    }

    /**
     * Requires a canonical decision trace. It must hold exactly one ACCEPTED attempt, not end on
     * the terminal budget, and accept the link's own variant with reason "VALIDATED_" plus its
     * name. For example, an accepted TUNNEL link needs the reason "VALIDATED_TUNNEL".
     */
    private static void requireAcceptedTrace(RoutedLink link) {
        List<LocalRoadRouter.DecisionAttempt> attempts =
                link.decisionTrace().attempts();
        require(attempts.stream()
                        .filter(attempt -> attempt.outcome() ==
                                LocalRoadRouter.AttemptOutcome.ACCEPTED)
                        .count() == 1
                        && !link.decisionTrace().terminalBudget(),
                "Successful routed-link trace must contain exactly one acceptance");
        // The count check above guarantees one match, so this cannot throw.
        LocalRoadRouter.DecisionAttempt accepted = attempts.stream()
                .filter(attempt -> attempt.outcome() ==
                        LocalRoadRouter.AttemptOutcome.ACCEPTED)
                .findFirst()
                .orElseThrow();
        require(accepted.stage() == link.variant() &&
                        accepted.reason().equals("VALIDATED_" + link.variant().name()),
                "Routed-link trace acceptance differs from its selected variant");
        for (LocalRoadRouter.DecisionAttempt attempt : attempts) {
            // Canonical outcomes depend on the declaration order of Variant. A stage ordered
            // before TUNNEL must be EXHAUSTED, and an earlier stage from TUNNEL onward must be
            // REJECTED. Reordering the enum changes which traces pass.
            if (attempt.stage().ordinal() < link.variant().ordinal()) {
                LocalRoadRouter.AttemptOutcome expected = attempt.stage().ordinal() <
                        RoadCorridorPlanner.Variant.TUNNEL.ordinal()
                        ? LocalRoadRouter.AttemptOutcome.EXHAUSTED
                        : LocalRoadRouter.AttemptOutcome.REJECTED;
                require(attempt.outcome() == expected,
                        "Routed-link trace has a noncanonical prior-stage outcome");
            } else if (attempt.stage().ordinal() > link.variant().ordinal()) {
                require(attempt.outcome() ==
                                LocalRoadRouter.AttemptOutcome.NOT_ATTEMPTED &&
                                attempt.reason().equals("EARLIER_STAGE_ACCEPTED"),
                        "Routed-link trace continued after its accepted variant");
            }
        }
    }

    /**
     * Surfaces and interventions must lie in the write domain and inside one corridor box.
     * Protections only need their column in the read domain.
     */
    private static void requirePlanInsideRoutedDomain(
            RoutedLink link,
            RoadCorridorPlanner.Plan plan,
            EvidenceClosureWork work) {
        for (RoadCorridorPlanner.Surface surface : plan.surfaces()) {
            // One surface outside the domain rejects the whole plan.
            require(containsRoutedSurface(link, surface, work),
                    "Exact network surface escaped its routed-link domain");
        }
        for (RoadCorridorPlanner.Intervention intervention : plan.interventions()) {
            require(containsRoutedInterval(link, intervention.x(),
                            intervention.minY(), intervention.maxY(), intervention.z(), work),
                    "Exact network intervention escaped its routed-link domain");
        }
        for (RoadCorridorPlanner.Protection protection : plan.protections()) {
            require(containsRoutedReadInterval(link,
                            protection.x(), protection.minY(), protection.maxY(),
                            protection.z(), work),
                    "Exact network protection escaped its routed-link domain");
        }
    }

    /**
     * Only the column is tested against the half-open read bounds. The Y interval just has to be
     * non-empty, and corridor boxes are not consulted.
     */
    private static boolean containsRoutedReadInterval(
            RoutedLink link, int x, int minY, int maxY, int z, EvidenceClosureWork work) {
        if (minY > maxY) return false;
        for (CoarseSurfaceSurveyor.Bounds bounds : link.exactReadDomain()) {
            work.add();
            if (x >= bounds.minX() && x < bounds.maxXExclusive()
                    && z >= bounds.minZ() && z < bounds.maxZExclusive()) return true;
        }
        return false;
    }

    private static boolean containsRoutedSurface(
            RoutedLink link, RoadCorridorPlanner.Surface surface, EvidenceClosureWork work) {
        // Non-finite or out-of-int-range heights are rejected before the cast, since Java casts
        // NaN to 0 and saturates large values.
        if (!Double.isFinite(surface.surfaceY())
                || surface.surfaceY() < Integer.MIN_VALUE
                || surface.surfaceY() > Integer.MAX_VALUE) return false;
        // A fractional height covers both neighbouring cells; for example, 64.5 gives 64..65,
        // while 64.0 gives 64..64. StrictMath keeps the rounding identical on every platform.
        return containsRoutedInterval(link, surface.x(),
                (int) StrictMath.floor(surface.surfaceY()),
                (int) StrictMath.ceil(surface.surfaceY()), surface.z(), work);
    }

    private static boolean containsRoutedInterval(
            RoutedLink link, int x, int minY, int maxY, int z, EvidenceClosureWork work) {
        if (minY > maxY) return false;
        // The column must lie in the write domain and the whole Y interval in one inclusive corridor box.
        if (!containsRoutedHorizontal(link, x, z, work)) return false;
        for (CityReservations.Box box : link.corridorDomain()) {
            work.add();
            // Corridor boxes are inclusive on both ends, unlike the half-open write and read
            // bounds. An interval split across two stacked boxes is rejected even if together they
            // cover it.
            if (x >= box.minX() && x <= box.maxX()
                    && minY >= box.minY() && maxY <= box.maxY()
                    && z >= box.minZ() && z <= box.maxZ()) return true;
        }
        return false;
    }

    private static boolean containsRoutedHorizontal(
            RoutedLink link, int x, int z, EvidenceClosureWork work) {
        for (CoarseSurfaceSurveyor.Bounds bounds : link.exactWriteDomain()) {
            work.add();
            if (x >= bounds.minX() && x < bounds.maxXExclusive()
                    && z >= bounds.minZ() && z < bounds.maxZExclusive()) return true;
        }
        return false;
    }

    /** Counts domain-closure checks against a fixed work budget. */
    private static final class EvidenceClosureWork {
        private long checks;

        private void add() {
            // Each call counts one check toward a cap of 64,000,000 per instance. One instance
            // passed through a whole closure pass bounds its total cost.
            checks = boundedAdd(
                    checks, 1, 64_000_000L,
                    "Routed-link domain-closure work budget exceeded");
        }
    }

    /**
     * Hashes every field of a routed link under a fixed schema label. Field order, labels and
     * counts are part of the root, so any change here changes every stored link root. Each list is
     * preceded by its size so adjacent lists cannot shift into one another.
     */
    private static String routedLinkRoot(RoutedLink link) {
        MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
        field(digest, "schema",
                "dtc-cities:exact-routed-local-link:v5-read-write-split");
        field(digest, "id", link.id());
        field(digest, "from", link.fromNodeId());
        field(digest, "to", link.toNodeId());
        field(digest, "variant", link.variant().name());
        field(digest, "access_root", link.accessPolicyRootSha256());
        field(digest, "corridor_domain_root", link.corridorDomainRootSha256());
        // The box count is hashed before the boxes, so boxes cannot be moved into the following
        // list without changing the root.
        field(digest, "corridor_box_count", link.corridorDomain().size());
        for (CityReservations.Box box : link.corridorDomain()) {
            field(digest, "corridor_min_x", box.minX());
            field(digest, "corridor_min_y", box.minY());
            field(digest, "corridor_min_z", box.minZ());
            field(digest, "corridor_max_x", box.maxX());
            field(digest, "corridor_max_y", box.maxY());
            field(digest, "corridor_max_z", box.maxZ());
        }
        field(digest, "exact_write_bound_count", link.exactWriteDomain().size());
        for (CoarseSurfaceSurveyor.Bounds bounds : link.exactWriteDomain()) {
            field(digest, "exact_write_min_x", bounds.minX());
            field(digest, "exact_write_min_z", bounds.minZ());
            field(digest, "exact_write_max_x_exclusive", bounds.maxXExclusive());
            field(digest, "exact_write_max_z_exclusive", bounds.maxZExclusive());
        }
        field(digest, "exact_read_bound_count", link.exactReadDomain().size());
        for (CoarseSurfaceSurveyor.Bounds bounds : link.exactReadDomain()) {
            field(digest, "exact_read_min_x", bounds.minX());
            field(digest, "exact_read_min_z", bounds.minZ());
            field(digest, "exact_read_max_x_exclusive", bounds.maxXExclusive());
            field(digest, "exact_read_max_z_exclusive", bounds.maxZExclusive());
        }
        field(digest, "coarse_evidence_owner_count", link.coarseEvidenceOwners().size());
        for (String owner : link.coarseEvidenceOwners()) {
            field(digest, "coarse_evidence_owner", owner);
        }
        field(digest, "router_root", link.routerPolicyRootSha256());
        field(digest, "validation_root", link.validationRootSha256());
        field(digest, "original_validation_root", link.originalValidationRootSha256());
        field(digest, "shared_endpoint_construction_root",
                link.sharedEndpointConstructionRootSha256());
        field(digest, "selection_validation_root", link.selectionValidationRootSha256());
        field(digest, "route_choice_exclusions_root", link.routeChoiceExclusionsRootSha256());
        field(digest, "excluded_route_choice_count", link.excludedRouteChoiceRootsSha256().size());
        for (String root : link.excludedRouteChoiceRootsSha256()) {
            field(digest, "excluded_route_choice_root", root);
        }
        // Doubles are hashed by their exact hex form, so 0.5 hashes as "0x1.0p-1", and 0.0 and
        // -0.0 give different roots.
        field(digest, "start_construction_landing_run",
                Double.toHexString(link.startConstructionLandingRun()));
        field(digest, "end_construction_landing_run",
                Double.toHexString(link.endConstructionLandingRun()));
        // The full trace is hashed, including the reasons of stages never attempted.
        field(digest, "decision_attempt_count", link.decisionTrace().attempts().size());
        for (LocalRoadRouter.DecisionAttempt attempt :
                link.decisionTrace().attempts()) {
            field(digest, "decision_stage", attempt.stage().name());
            field(digest, "decision_outcome", attempt.outcome().name());
            field(digest, "decision_reason", attempt.reason());
        }
        // Search and read counters are part of the root, so the same route found with different
        // effort gets a different root.
        field(digest, "expansions", link.expansions());
        field(digest, "queued_states", link.queuedStates());
        field(digest, "candidates", link.candidatesEvaluated());
        field(digest, "router_columns", link.routerColumnReads());
        field(digest, "router_cells", link.routerCellReads());
        field(digest, "validation_columns", link.validationColumnReads());
        field(digest, "validation_cells", link.validationCellReads());
        return HexFormat.of().formatHex(digest.digest());
    }

    /**
     * Hashes a sidewalk port under SIDEWALK_PORT_SCHEMA. Cells are hashed in list order with a
     * count prefix, so reordering the same cells changes the root.
     */
    private static String sidewalkPortRoot(SidewalkPort port) {
        MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
        field(digest, "schema", SIDEWALK_PORT_SCHEMA);
        field(digest, "id", port.id());
        field(digest, "pad_id", port.padId());
        field(digest, "access_node_id", port.accessNodeId());
        field(digest, "access_node_root", port.accessNodeRootSha256());
        field(digest, "access_link_id", port.accessLinkId());
        field(digest, "routed_link_root", port.routedLinkRootSha256());
        field(digest, "validation_root", port.validationRootSha256());
        field(digest, "engineering_root", port.engineeringRootSha256());
        field(digest, "corridor_domain_root", port.corridorDomainRootSha256());
        field(digest, "facing", port.facing().name());
        TerracedCoarseLayoutSolver.RoadAccessAnchor anchor = port.roadAccessAnchor();
        field(digest, "anchor_x", anchor.blockX());
        // The anchor's road surface height is what fills the anchor_y field.
        field(digest, "anchor_y", anchor.roadSurfaceY());
        field(digest, "anchor_z", anchor.blockZ());
        field(digest, "anchor_facing", anchor.facing().name());
        field(digest, "lot_min_x", anchor.lotBounds().minX());
        field(digest, "lot_min_z", anchor.lotBounds().minZ());
        field(digest, "lot_max_x_exclusive", anchor.lotBounds().maxXExclusive());
        field(digest, "lot_max_z_exclusive", anchor.lotBounds().maxZExclusive());
        field(digest, "road_center_x", port.roadCenterline().x());
        field(digest, "road_center_y", port.roadCenterline().y());
        field(digest, "road_center_z", port.roadCenterline().z());
        field(digest, "width_blocks", port.widthBlocks());
        field(digest, "role", port.role().name());
        field(digest, "surface_cell_count", port.surfaceCells().size());
        for (SidewalkCell cell : port.surfaceCells()) {
            field(digest, "surface_x", cell.x());
            field(digest, "surface_y", cell.y());
            field(digest, "surface_z", cell.z());
        }
        field(digest, "connector_end_landing_cell_count",
                port.connectorEndLandingSurfaceCells().size());
        for (SidewalkCell cell : port.connectorEndLandingSurfaceCells()) {
            field(digest, "connector_end_landing_x", cell.x());
            field(digest, "connector_end_landing_y", cell.y());
            field(digest, "connector_end_landing_z", cell.z());
        }
        return HexFormat.of().formatHex(digest.digest());
    }
}
