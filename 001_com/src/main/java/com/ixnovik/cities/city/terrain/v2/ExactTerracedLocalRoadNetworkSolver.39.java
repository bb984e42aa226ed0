package com.ixnovik.cities.city.terrain.v2;
import com.ixnovik.cities.city.corridor.RoadCorridorPlanner;
import com.ixnovik.cities.city.routing.LocalRoadRouter;
import com.ixnovik.cities.city.terrace.TerraceCorridorNetwork;
import com.ixnovik.cities.city.terrace.TerraceTerrainSnapshot;
import com.ixnovik.cities.city.terrace.model.TerracedCityRequirementSet;

import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class ExactTerracedLocalRoadNetworkSolver {

    /** One integer horizontal cell, ordered by x and then z. */
    private record HorizontalCell(int x, int z) implements Comparable<HorizontalCell> {

        @Override
        public int compareTo(HorizontalCell other) {
            // The ordering is by x, then by z. Integer.compare avoids the overflow a subtraction
            // would hit at extreme coordinates.
            int byX = Integer.compare(x, other.x);
            return byX == 0 ? Integer.compare(z, other.z) : byX;
        }
    }

    /** Typed geometric reasons for which a local road network attempt is rejected. */
    public enum GeometricReason {
        MANDATORY_JUNCTION_INTERVAL_EMPTY,
        NO_VALIDATED_LOCAL_ROUTE,
        NETWORK_PROTECTION_CONFLICT,
        PUBLIC_CONNECTOR_GRADE_UNBUILDABLE,
        PUBLIC_CONNECTOR_SCOPE_UNBUILDABLE,
        FINITE_RETAINING_CLOSURE_UNBUILDABLE
    }

    /** A node moved away from its source placement, with the placements that were excluded. */
    private record HorizontalPlacementCandidate(
            String nodeId,
            RoadCorridorPlanner.Point source,
            RoadCorridorPlanner.Point selectedSource,
            double landingY,
            long[] sourceScore,
            long[] selectedScore,
            List<HorizontalCell> excludedPlacements) {

        private HorizontalPlacementCandidate {
            nodeId = requireDtcId(nodeId, "horizontal topology-feedback node");
            Objects.requireNonNull(source, "horizontal topology-feedback source");
            Objects.requireNonNull(selectedSource, "horizontal topology-feedback selection");
            require(Double.isFinite(landingY), "Horizontal topology-feedback landing is invalid");
            // The arrays are cloned on the way in and out, so callers can never change a stored
            // score. Record equality still compares these arrays by reference.
            sourceScore = Objects.requireNonNull(sourceScore, "horizontal topology-feedback source score").clone();
            selectedScore = Objects.requireNonNull(selectedScore, "horizontal topology-feedback selected score")
                    .clone();
            // Both scores must have exactly 10 entries. Only the selected score must also pass
            // safeJunctionHorizontalScore.
            require(sourceScore.length == 10 && selectedScore.length == 10
                            && safeJunctionHorizontalScore(selectedScore),
                    "Horizontal topology-feedback score is invalid");
            excludedPlacements = List.copyOf(Objects.requireNonNull(
                    excludedPlacements,
                    "horizontal topology-feedback exclusions"));
            // The source placement must be excluded and the selected one must not be.
            require(!excludedPlacements.isEmpty()
                            && excludedPlacements.contains(new HorizontalCell(floor(source.x()), floor(source.z())))
                            && !excludedPlacements.contains(new HorizontalCell(
                                    floor(selectedSource.x()),
                                    floor(selectedSource.z()))),
                    "Horizontal topology-feedback exclusions are incomplete");
        }

        @Override
        public long[] sourceScore() {
            return sourceScore.clone();
        }

        @Override
        public long[] selectedScore() {
            return selectedScore.clone();
        }
    }

    /** A topology produced by horizontal feedback, naming the node it moved. */
    private record HorizontalTopologyFeedbackSelection(Topology topology, String movedNodeId) {

        private HorizontalTopologyFeedbackSelection {
            Objects.requireNonNull(topology, "horizontal topology-feedback topology");
            movedNodeId = requireDtcId(movedNodeId, "horizontal topology-feedback moved node");
            // The moved node id must still be a key of the topology's nodes.
            require(topology.nodes().containsKey(movedNodeId),
                    "Horizontal topology-feedback topology lost its moved node");
        }
    }

    /** A route specification bound to its corridor, access policy, router bounds and landing runs. */
    private record PreparedRouteSpec(
            RouteSpec base,
            CorridorDomain linkDomain,
            BoundLocalAccess access,
            LocalRoadRouter.Bounds bounds,
            double startLandingRun,
            double endLandingRun) {

        private PreparedRouteSpec {
            Objects.requireNonNull(base, "prepared route spec");
            Objects.requireNonNull(linkDomain, "prepared route corridor domain");
            Objects.requireNonNull(access, "prepared route access policy");
            Objects.requireNonNull(bounds, "prepared route bounds");
            // Landing runs may be zero but never negative, NaN or infinite.
            require(Double.isFinite(startLandingRun) && startLandingRun >= 0.0
                            && Double.isFinite(endLandingRun) && endLandingRun >= 0.0,
                    "Prepared route landing runs are invalid");
        }

        /** Rebinds the base route to the endpoint nodes of the given topology. */
        private RouteSpec at(Topology topology) {
            // The endpoints are looked up by id in the given topology, so moved node positions
            // take effect. Every other field comes from the base spec unchanged. Either endpoint
            // missing from the topology throws.
            TerraceCorridorNetwork.Node from = Objects.requireNonNull(
                    topology.nodes().get(base.from().id()),
                    "prepared route from-node");
            TerraceCorridorNetwork.Node to = Objects.requireNonNull(
                    topology.nodes().get(base.to().id()),
                    "prepared route to-node");
            return new RouteSpec(
                    base.id(),
                    from,
                    to,
                    base.coarseEnvelopePath(),
                    base.coarseEngineeringEnvelopes(),
                    base.exactReadEnvelopes(),
                    base.coarseEvidenceOwners(),
                    base.accessTarget());
        }
    }

    /** One complete or rejected routing attempt over a landing topology. */
    private record RoutedNetworkAttempt(
            LandingTopology landingTopology,
            List<TerraceCorridorNetwork.Link> networkLinks,
            List<RoutedLink> routedLinks,
            Map<String, String> validationRoots,
            Map<String, BoundLocalAccess> retainingAccessByLink,
            TerraceCorridorNetwork.Network network,
            SidewalkEngineeringContext sidewalkEngineering,
            List<SidewalkPort> sidewalkPorts,
            FiniteRetainingClosure finiteRetainingClosure,
            ExpectedGeometricFailure failure,
            String failureRootSha256,
            boolean heightSensitiveNetworkComposition,
            WorkCounters discardedRouteChoiceWork,
            int attemptedLinkCount,
            List<FiniteRetainingRouteChoiceRejection> finiteRetainingRouteChoiceRejections) {

        /**
         * This shorter constructor records no finite-retaining route-choice rejections.
         */
        private RoutedNetworkAttempt(
                LandingTopology landingTopology,
                List<TerraceCorridorNetwork.Link> networkLinks,
                List<RoutedLink> routedLinks,
                Map<String, String> validationRoots,
                Map<String, BoundLocalAccess> retainingAccessByLink,
                TerraceCorridorNetwork.Network network,
                SidewalkEngineeringContext sidewalkEngineering,
                List<SidewalkPort> sidewalkPorts,
                FiniteRetainingClosure finiteRetainingClosure,
                ExpectedGeometricFailure failure,
                String failureRootSha256,
                boolean heightSensitiveNetworkComposition,
                WorkCounters discardedRouteChoiceWork,
                int attemptedLinkCount) {
            this(
                    landingTopology,
                    networkLinks,
                    routedLinks,
                    validationRoots,
                    retainingAccessByLink,
                    network,
                    sidewalkEngineering,
                    sidewalkPorts,
                    finiteRetainingClosure,
                    failure,
                    failureRootSha256,
                    heightSensitiveNetworkComposition,
                    discardedRouteChoiceWork,
                    attemptedLinkCount,
                    List.of());
        }

        private RoutedNetworkAttempt {
            Objects.requireNonNull(landingTopology, "routed landing topology");
            networkLinks = List.copyOf(networkLinks);
            routedLinks = List.copyOf(routedLinks);
            validationRoots = Map.copyOf(validationRoots);
            retainingAccessByLink = Map.copyOf(retainingAccessByLink);
            sidewalkPorts = List.copyOf(sidewalkPorts);
            finiteRetainingRouteChoiceRejections = finiteRouteChoiceRejections(finiteRetainingRouteChoiceRejections);
            Objects.requireNonNull(discardedRouteChoiceWork, "routed network discarded route-choice work");
            // An attempt always tries at least one link, and a failed link adds one attempt that
            // never routed. For example, 3 routed links allow 3 attempts when resolved, and 3 or 4
            // when failed.
            require(attemptedLinkCount >= 1
                            && attemptedLinkCount <= Math.addExact(routedLinks.size(), failure == null ? 0 : 1),
                    "Routed network attempt count is invalid");
            // A failure and its root hash are present together or absent together.
            require((failure == null) == (failureRootSha256 == null),
                    "Routed network attempt failure evidence is incomplete");
            // The height-sensitive flag is only allowed on a rejection typed
            // NETWORK_PROTECTION_CONFLICT. A resolved attempt must leave it false.
            require(!heightSensitiveNetworkComposition
                            || failure != null && failure.reason == GeometricReason.NETWORK_PROTECTION_CONFLICT,
                    "Height-sensitive network feedback lacks its typed conflict");
            if (failure == null) {
                require(networkLinks.size() == routedLinks.size()
                                && validationRoots.size() == routedLinks.size()
                                && retainingAccessByLink.size() == routedLinks.size()
                                && network != null
                                && sidewalkEngineering != null
                                && !sidewalkPorts.isEmpty(),
                        "Resolved routed network attempt is incomplete");
            } else {
                requireRoot(failureRootSha256, "route-feedback failure");
                // A retaining closure is only kept on a resolved attempt. Even a finite-retaining
                // rejection carries none.
                require(finiteRetainingClosure == null,
                        "Rejected routed network attempt contains retaining closure");
                // Links that routed before the failure keep their full evidence, one validation
                // root and one access policy per routed link.
                require(networkLinks.size() == routedLinks.size()
                                && validationRoots.size() == routedLinks.size()
                                && retainingAccessByLink.size() == routedLinks.size(),
                        "Rejected routed network attempt lost completed link evidence");
                // The router failed on the next link, so that link counts as attempted but has no
                // routed evidence: attempts equal routed links plus one.
                if (failure.reason == GeometricReason.NO_VALIDATED_LOCAL_ROUTE) {
                    require(network == null && sidewalkEngineering == null && sidewalkPorts.isEmpty()
                                    && attemptedLinkCount == Math.addExact(routedLinks.size(), 1),
                            "Router rejection has a complete network");
                } else if (failure.reason == GeometricReason.NETWORK_PROTECTION_CONFLICT) {
                    // Every attempted link routed and only composing them failed, so no link is
                    // missing and no network exists.
                    require(network == null && sidewalkEngineering == null && sidewalkPorts.isEmpty()
                                    && attemptedLinkCount == routedLinks.size(),
                            "Network-composition rejection has incomplete routed links");
                } else if (failure.reason == GeometricReason.PUBLIC_CONNECTOR_GRADE_UNBUILDABLE
                        || failure.reason == GeometricReason.PUBLIC_CONNECTOR_SCOPE_UNBUILDABLE) {
                    // The road network and its sidewalk ports were built before the connector
                    // check failed, so one port per access node must be present.
                    require(network != null && sidewalkEngineering != null
                                    && sidewalkPorts.size() == landingTopology.topology().accessNodes().size()
                                    && attemptedLinkCount == routedLinks.size(),
                            "Public connector-grade rejection lacks its validated road/port network");
                } else {
                    // Every remaining reason except FINITE_RETAINING_CLOSURE_UNBUILDABLE fails
                    // here, including MANDATORY_JUNCTION_INTERVAL_EMPTY. A new GeometricReason
                    // needs its own branch above.
                    require(failure.reason == GeometricReason.FINITE_RETAINING_CLOSURE_UNBUILDABLE
                                    && network != null && sidewalkEngineering != null
                                    && !sidewalkPorts.isEmpty()
                                    && attemptedLinkCount == routedLinks.size(),
                            "Finite-retaining rejection lacks its validated network");
                }
            }
            // This holds for resolved attempts and for connector or retaining rejections alike:
            // the network covers exactly the routed links and has one sidewalk port per access
            // node.
            if (network != null) {
                require(network.links().size() == routedLinks.size() && networkLinks.size() == routedLinks.size(),
                        "Routed network attempt differs from its complete network");
                require(sidewalkPorts.size() == landingTopology.topology().accessNodes().size(),
                        "Routed network attempt lost its exact sidewalk ports");
            }
        }

        private boolean resolved() {
            return failure == null;
        }
    }

    /** A feedback portfolio together with the resolved attempt of its selected assignment. */
    private record LandingRouteFeedbackResult(
            LandingRouteFeedbackPortfolio portfolio,
            RoutedNetworkAttempt resolvedAttempt) {

        private LandingRouteFeedbackResult {
            Objects.requireNonNull(portfolio, "landing route-feedback portfolio");
            Objects.requireNonNull(resolvedAttempt, "landing route-feedback resolved attempt");
            // The portfolio's selected assignment root must equal the root of the attempt's own
            // assignment. A selected attempt number of zero or less is rejected.
            require(resolvedAttempt.resolved()
                            && portfolio.selectedAttemptNumber() > 0
                            && portfolio.selectedAssignmentRootSha256()
                                    .equals(resolvedAttempt.landingTopology().assignment().rootSha256()),
                    "Landing route-feedback result is not resolved by its selected assignment");
        }
    }

    /** An unordered pair of endpoint ids, stored in ascending order. */
    private record EndpointPair(String first, String second) {

        private static EndpointPair of(String left, String right) {
            // Either argument order gives the same pair, so the pair works as an unordered map
            // key. Equal ids are allowed. The canonical constructor skips this ordering, so build
            // pairs through of.
            return left.compareTo(right) <= 0 ? new EndpointPair(left, right) : new EndpointPair(right, left);
        }
    }

    /** An unordered edge between two chunk cells, stored in ascending order. */
    private record CellEdge(
            TerracedCityRequirementSet.ChunkCell first,
            TerracedCityRequirementSet.ChunkCell second) implements Comparable<CellEdge> {

        private static CellEdge of(
                TerracedCityRequirementSet.ChunkCell left,
                TerracedCityRequirementSet.ChunkCell right) {
            // Same canonical ordering as EndpointPair, using ChunkCell's own ordering.
            return left.compareTo(right) <= 0 ? new CellEdge(left, right) : new CellEdge(right, left);
        }

        @Override
        public int compareTo(CellEdge other) {
            // The ordering is by first cell, then by second cell, which matches equality once both
            // edges are built through of.
            int byFirst = first.compareTo(other.first);
            return byFirst == 0 ? second.compareTo(other.second) : byFirst;
        }
    }

    /** Terrain access policy of one local route, bounded by its corridor and kept outside every pad. */
    private static final class BoundLocalAccess implements RoadCorridorPlanner.BoundNetworkUnionAccessPolicy {
        private final TerraceTerrainSnapshot snapshot;
        private final ExactTerrainPatch exactPatch;
        private final CorridorDomain corridor;
        private final List<CoarseSurfaceSurveyor.Bounds> retainingSupportWriteBounds;
        private final PadOccupancyIndex padIndex;
        private final MutableWork work;
        private final String deferredRequestId;
        private final boolean deferStartRetainingCap;
        private final boolean deferEndRetainingCap;
        private final String root;

        private BoundLocalAccess(
                TerraceTerrainSnapshot snapshot,
                CorridorDomain domain,
                PadOccupancyIndex index,
                String targetPadId,
                String routeId,
                String fromNodeId,
                String toNodeId,
                boolean deferStartRetainingCap,
                boolean deferEndRetainingCap,
                int width,
                String intentRoot,
                String padResolutionRoot,
                MutableWork work) {
            // This constructor takes no exact terrain patch. The root records "NONE" for it.
            this(snapshot, domain, index, targetPadId, routeId, fromNodeId, toNodeId, deferStartRetainingCap,
                    deferEndRetainingCap, width, intentRoot, padResolutionRoot, null, work);
        }

        private BoundLocalAccess(
                TerraceTerrainSnapshot snapshot,
                CorridorDomain domain,
                PadOccupancyIndex index,
                String targetPadId,
                String routeId,
                String fromNodeId,
                String toNodeId,
                boolean deferStartRetainingCap,
                boolean deferEndRetainingCap,
                int width,
                String intentRoot,
                String padResolutionRoot,
                ExactTerrainPatch exactPatch,
                MutableWork work) {
            // This constructor takes no retaining-support write bounds, so retaining writes stay
            // inside the corridor.
            this(snapshot, domain, index, targetPadId, routeId, fromNodeId, toNodeId, deferStartRetainingCap,
                    deferEndRetainingCap, width, intentRoot, padResolutionRoot, List.of(), exactPatch, work);
        }

        private BoundLocalAccess(
                TerraceTerrainSnapshot snapshot,
                CorridorDomain domain,
                PadOccupancyIndex index,
                String targetPadId,
                String routeId,
                String fromNodeId,
                String toNodeId,
                boolean deferStartRetainingCap,
                boolean deferEndRetainingCap,
                int width,
                String intentRoot,
                String padResolutionRoot,
                List<CoarseSurfaceSurveyor.Bounds> supportWriteBounds,
                ExactTerrainPatch exactPatch,
                MutableWork work) {
            this.snapshot = Objects.requireNonNull(snapshot, "local route terrain snapshot");
            this.exactPatch = exactPatch;
            // An exact patch must come from the same natural terrain source as the snapshot.
            // Otherwise construction fails.
            if (exactPatch != null) {
                ExactTerracedLocalRoadNetworkSolver.requireRootEquals(
                        exactPatch.rootSha256(),
                        snapshot.naturalTerrain().sourceRootSha256(),
                        "local access exact patch/natural profile");
            }
            corridor = Objects.requireNonNull(domain, "local corridor domain");
            List<CoarseSurfaceSurveyor.Bounds> copiedBounds = List.copyOf(Objects.requireNonNull(
                    supportWriteBounds,
                    "local retaining-support write bounds"));
            // An empty list skips normalization and stays empty.
            retainingSupportWriteBounds = copiedBounds.isEmpty()
                    ? List.of()
                    : ExactTerracedLocalRoadNetworkSolver.normalizedBounds(copiedBounds);
            // Normalization merges overlaps and duplicates, so a size change means the input had some.
            ExactTerracedLocalRoadNetworkSolver.require(retainingSupportWriteBounds.size() == copiedBounds.size(),
                    "Local retaining-support write bounds overlap or duplicate");
            padIndex = Objects.requireNonNull(index, "local pad occupancy index");
            this.work = Objects.requireNonNull(work, "local-road work budget");
            // Building the policy charges one access to the shared work budget, before the target
            // pad is checked.
            work.addAccess("Local access-target indexed lookup budget exceeded");
            // A null target pad is allowed and is hashed as "NONE". A non-null one must be present
            // in the pad index.
            ExactTerracedLocalRoadNetworkSolver.require(targetPadId == null || index.containsPadId(targetPadId),
                    "Local access policy names an unknown target pad");
            ExactTerracedLocalRoadNetworkSolver.requireDtcId(routeId, "local access route");
            ExactTerracedLocalRoadNetworkSolver.requireDtcId(fromNodeId, "local access from-node");
            ExactTerracedLocalRoadNetworkSolver.requireDtcId(toNodeId, "local access to-node");
            ExactTerracedLocalRoadNetworkSolver.require(!fromNodeId.equals(toNodeId),
                    "Local access route repeats its endpoint");
            ExactTerracedLocalRoadNetworkSolver.require(width >= 1,
                    "Local road/access-strip width must be positive");
            // The request id is always the route id plus "/search". For example, route r1 gives
            // r1/search.
            deferredRequestId = routeId + "/search";
            this.deferStartRetainingCap = deferStartRetainingCap;
            this.deferEndRetainingCap = deferEndRetainingCap;
            // Every input that shapes access decisions is hashed in a fixed order under a
            // versioned schema tag. Adding, removing or reordering a field changes every access
            // root. The schema string should change whenever the field set changes.
            MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
            ExactTerracedLocalRoadNetworkSolver.field(digest, "schema",
                    "dtc-cities:bound-local-road-access:v8-retaining-write-split");
            ExactTerracedLocalRoadNetworkSolver.field(digest, "snapshot_root", snapshot.rootSha256());
            ExactTerracedLocalRoadNetworkSolver.field(digest, "exact_patch_root",
                    exactPatch == null ? "NONE" : exactPatch.rootSha256());
            ExactTerracedLocalRoadNetworkSolver.field(digest, "intent_root", intentRoot);
            ExactTerracedLocalRoadNetworkSolver.field(digest, "pad_resolution_root", padResolutionRoot);
            ExactTerracedLocalRoadNetworkSolver.field(digest, "pad_occupancy_index_root", index.rootSha256());
            ExactTerracedLocalRoadNetworkSolver.field(digest, "pad_occupancy_index_entries", index.entryCount());
            ExactTerracedLocalRoadNetworkSolver.field(digest, "corridor_root", domain.rootSha256());
            ExactTerracedLocalRoadNetworkSolver.field(digest, "retaining_support_write_bound_count",
                    retainingSupportWriteBounds.size());
            // Bounds are hashed in their normalized form, after the count, so the count separates
            // them from the fields that follow.
            for (CoarseSurfaceSurveyor.Bounds bounds : retainingSupportWriteBounds) {
                ExactTerracedLocalRoadNetworkSolver.boundsFields(digest, "retaining_support_write", bounds);
            }
            ExactTerracedLocalRoadNetworkSolver.field(digest, "target", targetPadId == null ? "NONE" : targetPadId);
            ExactTerracedLocalRoadNetworkSolver.field(digest, "route", routeId);
            ExactTerracedLocalRoadNetworkSolver.field(digest, "request", deferredRequestId);
            ExactTerracedLocalRoadNetworkSolver.field(digest, "from_node", fromNodeId);
            ExactTerracedLocalRoadNetworkSolver.field(digest, "to_node", toNodeId);
            ExactTerracedLocalRoadNetworkSolver.field(digest, "defer_start_retaining_cap",
                    Boolean.toString(deferStartRetainingCap));
            ExactTerracedLocalRoadNetworkSolver.field(digest, "defer_end_retaining_cap",
                    Boolean.toString(deferEndRetainingCap));
            ExactTerracedLocalRoadNetworkSolver.field(digest, "width", width);
            root = HexFormat.of().formatHex(digest.digest());
        }

        @Override
        public boolean mayReadColumn(int x, int z) {
            work.addAccess("Local bounded terrain-column read budget exceeded");
            // The checks short-circuit in order. The corridor and pad lookups charge work only
            // when the snapshot check passes.
            return snapshot.mayReadColumn(x, z)
                    && corridor.containsReadHorizontalForAccess(x, z, work)
                    && padIndex.outsideEveryPad(x, z, work);
        }

        @Override
        public boolean mayReadCell(int x, int y, int z) {
            work.addAccess("Local bounded terrain-cell read budget exceeded");
            // The corridor test uses the single-cell interval from y to y.
            return snapshot.mayReadCell(x, y, z)
                    && corridor.containsReadIntervalForAccess(x, y, y, z, work)
                    && padIndex.outsideEveryPad(x, z, work);
        }

        @Override
        public boolean mayWriteCell(int x, int y, int z) {
            work.addAccess("Local bounded write-policy lookup budget exceeded");
            if (!snapshot.mayWriteCell(x, y, z)) {
                return false;
            }
            // Writes check pad exclusion before the corridor, the reverse of the read order. This
            // changes which lookups are charged when a cell fails.
            return padIndex.outsideEveryPad(x, z, work) && corridor.containsWriteIntervalForAccess(x, y, y, z, work);
        }

        /** Like {@link #mayWriteCell}, but retaining support may also use its own write bounds. */
        private boolean mayWriteRetainingCell(int x, int y, int z) {
            work.addAccess("Local bounded retaining-write lookup budget exceeded");
            // Snapshot write permission and pad exclusion still apply. The extra support bounds
            // only widen the corridor, and they are tested by x and z alone, with no height limit.
            if (snapshot.mayWriteCell(x, y, z) && padIndex.outsideEveryPad(x, z, work)) {
                return corridor.containsWriteIntervalForAccess(x, y, y, z, work)
                        || retainingSupportWriteBounds.stream()
                                .anyMatch(bounds -> ExactTerracedLocalRoadNetworkSolver.contains(bounds, x, z));
            }
            return false;
        }

        @Override
        public String accessRootSha256() {
            return root;
        }

        @Override
        public String deferredRequestId() {
            return deferredRequestId;
        }

        /**
         * When set, the retaining cap at this end is left to the network union instead of this
         * route.
         */
        @Override
        public boolean deferStartRetainingCapToNetworkUnion() {
            return deferStartRetainingCap;
        }

        @Override
        public boolean deferEndRetainingCapToNetworkUnion() {
            return deferEndRetainingCap;
        }
    }
}
