/*
 * Turns verified city gateway publications into write-plan merge sources, checks that a core write
 * plan stays within gateway ownership guards and surface-claim rules, and derives stage runtime
 * inputs: material palettes plus a policy root hash. It also holds helpers for coarse terrain
 * profiling along a rectangle's perimeter. Gateway compilation runs attachment, transition and
 * write planning in that order for each publication, and the first failure rejects the whole
 * batch. Checks that depend on the terminal authority test it both before and after their work, so
 * an authority that goes stale midway yields false or empty. Small nested records carry profile
 * stations, bridge facts and retry hints between assembly steps.
 */
package com.ixnovik.roadnetwork.materialization.runtime;
import com.ixnovik.cities.city.terrain.v4.DtcV4TerrainView;
import com.ixnovik.cities.city.terrain.v4.MandatoryCapitalRegionsV4;
import com.ixnovik.roadnetwork.alignment.VerifiedRouteAlignment;
import com.ixnovik.roadnetwork.gateway.GatewayRouteAttachmentResult;
import com.ixnovik.roadnetwork.gateway.GatewayRouteAttachmentVerifier;
import com.ixnovik.roadnetwork.gateway.GatewayTransitionCompiler;
import com.ixnovik.roadnetwork.gateway.GatewayTransitionResult;
import com.ixnovik.roadnetwork.gateway.GatewayTransitionWritePlanMerger;
import com.ixnovik.roadnetwork.gateway.GatewayTransitionWritePlanner;
import com.ixnovik.roadnetwork.gateway.GatewayTransitionWriteResult;
import com.ixnovik.roadnetwork.gateway.VerifiedGatewayPublication;
import com.ixnovik.roadnetwork.gateway.VerifiedGatewayRouteAttachments;
import com.ixnovik.roadnetwork.gateway.VerifiedGatewayTransitionPlan;
import com.ixnovik.roadnetwork.gateway.VerifiedGatewayTransitionWritePlan;
import com.ixnovik.roadnetwork.gateway.v4.V4RoadSurfacePalette;
import com.ixnovik.roadnetwork.materialization.CompiledRouteSurfacePlan;
import com.ixnovik.roadnetwork.materialization.ConstructionEndAssetPalette;
import com.ixnovik.roadnetwork.materialization.MaterialPaletteSnapshot;
import com.ixnovik.roadnetwork.materialization.MaterialResolutionResult;
import com.ixnovik.roadnetwork.materialization.MaterialRole;
import com.ixnovik.roadnetwork.materialization.PreparedBlockWrite;
import com.ixnovik.roadnetwork.materialization.RouteSurfaceGeometryPolicy;
import com.ixnovik.roadnetwork.materialization.WritePhase;
import com.ixnovik.roadnetwork.materialization.core.CoreRoadWriteChunk;
import com.ixnovik.roadnetwork.materialization.core.CoreRoadWriteClaim;
import com.ixnovik.roadnetwork.materialization.core.CoreRoadWritePlan;
import com.ixnovik.roadnetwork.model.RoadEdge;
import com.ixnovik.roadnetwork.model.RoadNode;
import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.model.SparseRoadGraph;
import com.ixnovik.roadnetwork.naming.DeterministicNamePlanner;
import com.ixnovik.roadnetwork.persistence.CityConnectionStageBinding;
import com.ixnovik.roadnetwork.persistence.RoadStageCommitReopener;
import com.ixnovik.roadnetwork.planning.EngineeredRoadNetwork;
import com.ixnovik.roadnetwork.planning.EngineeringBudget;
import com.ixnovik.roadnetwork.planning.EngineeringCostModel;
import com.ixnovik.roadnetwork.planning.EngineeringLimits;
import com.ixnovik.roadnetwork.planning.EngineeringSelector;
import com.ixnovik.roadnetwork.planning.corridor.CoarseCellKey;
import com.ixnovik.roadnetwork.planning.corridor.CoarseTerrainCell;
import com.ixnovik.roadnetwork.planning.corridor.CoarseTerrainKind;
import com.ixnovik.roadnetwork.publication.CurrentRoadPlanPublicationAuthority;
import com.ixnovik.roadnetwork.util.CanonicalSha256;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.TreeSet;

public final class ProductionCurrentRoadPlanRevisionAssembler implements CurrentRoadPlanRevisionAssembler {

    /**
     * A horizontal point on a profile plus its run from the previous station. The run must lie in
     * 0..256 inclusive, so a run of 257 or -1 throws.
     */
    record HorizontalProfileStation(int x, int z, int runFromPrevious) {
        HorizontalProfileStation {
            if (runFromPrevious < 0 || runFromPrevious > 256) {
                throw new IllegalArgumentException("INVALID_PROFILE_STATION_RUN");
            }
        }
    }

    enum ProfileStationKind {
        SURFACE,
        BRIDGE_APPROACH,
        WATER,
        RAVINE,
        MOUNTAIN;

        /**
         * True for every kind except SURFACE, so BRIDGE_APPROACH, WATER, RAVINE and MOUNTAIN all
         * count as engineered.
         */
        private boolean engineered() {
            return this != SURFACE;
        }
    }

    /**
     * Names the graph root and the edges that failed. The list must be non-empty, all SHA-256
     * roots and free of duplicates, and it is copied after validation so later changes to the
     * caller's list do not reach the record.
     */
    record TopologyRetryHint(String originalGraphRootSha256, List<String> failedEdgeIds) {
        TopologyRetryHint {
            // Every failed edge id must be a distinct SHA-256 root.
            if (!CanonicalSha256.isSha256(originalGraphRootSha256) || failedEdgeIds == null || failedEdgeIds.isEmpty()
                    || failedEdgeIds.stream().anyMatch(edgeId -> !CanonicalSha256.isSha256(edgeId))
                    || new HashSet<>(failedEdgeIds).size() != failedEdgeIds.size()) {
                throw new IllegalArgumentException("INVALID_TOPOLOGY_RETRY_HINT");
            }
            failedEdgeIds = List.copyOf(failedEdgeIds);
        }

        /**
         * Single-edge form; it goes through the same validation as a one-element list.
         */
        TopologyRetryHint(String originalGraphRootSha256, String failedEdgeId) {
            this(originalGraphRootSha256, List.of(failedEdgeId));
        }

        /**
         * Returns the first failed edge; the constructor guarantees the list is non-empty.
         */
        String edgeId() {
            return failedEdgeIds.get(0);
        }
    }

    /**
     * Records a grid position with the incoming and outgoing step directions. Incoming (1,0) with
     * outgoing (0,1) is accepted, (1,0) followed by (1,0) is rejected, and a diagonal such as
     * (1,1) fails the unit check because its components sum to 2. A reversal such as (1,0) to
     * (-1,0) passes, because the directions differ.
     */
    private record TurnFailureWitness(int x, int z, int incomingX, int incomingZ, int outgoingX, int outgoingZ) {
        TurnFailureWitness {
            // Both directions must be unit axis steps and must differ, i.e. an actual turn.
            boolean incomingUnit = Math.abs(incomingX) + Math.abs(incomingZ) == 1;
            boolean outgoingUnit = Math.abs(outgoingX) + Math.abs(outgoingZ) == 1;
            boolean turns = incomingX != outgoingX || incomingZ != outgoingZ;
            if (!incomingUnit || !outgoingUnit || !turns) {
                throw new IllegalArgumentException("INVALID_TURN_FAILURE_WITNESS");
            }
        }
    }

    /**
     * Each publication goes through attachment verification, transition compilation and write
     * planning in turn, and each stage consumes the previous stage's verified output. Any failure
     * records diagnostics under a stage-specific key with the city id in the detail, then returns
     * empty for the whole collection, so callers get either every source or none. The result
     * follows the collection's iteration order and cannot be modified.
     */
    private static Optional<List<GatewayTransitionWritePlanMerger.Source>> compileGatewaySources(
            Collection<VerifiedGatewayPublication> publications, EngineeredRoadNetwork network,
            VerifiedRouteAlignment alignment, CompiledRouteSurfacePlan plan, RouteSurfaceGeometryPolicy policy,
            AssemblyDiagnostics diagnostics, CityConnectionStageBinding.Assessment assessment) {
        List<GatewayTransitionWritePlanMerger.Source> sources = new ArrayList<>(publications.size());
        for (VerifiedGatewayPublication publication : publications) {
            // A fresh verifier is created for each publication, so no verifier state carries over
            // between cities.
            GatewayRouteAttachmentVerifier verifier = new GatewayRouteAttachmentVerifier();
            // Scoped assessments only attach the gateways whose nodes were selected.
            GatewayRouteAttachmentResult attachmentResult = !assessment.selectedEndpointScope()
                    && !assessment.constructionSectionScope() ? verifier.verify(publication, network, alignment, policy)
                    : verifier.verifySelected(publication,
                    publication.endpoints().stream()
                    .filter(endpoint -> assessment.selectedGatewayNodeIds().contains(endpoint.node().id()))
                    .map(endpoint -> endpoint.gatewayId()).toList(), network, alignment, policy);
            if (!attachmentResult.verified()) {
                rejectCompilation(diagnostics, "GATEWAY_SOURCES/ATTACHMENT", attachmentResult.failure(),
                        "city=" + publication.cityId() + ";" + attachmentResult.detail(), attachmentResult.receipt());
                return Optional.empty();
            }
            // A verified result is expected to carry attachments; orElseThrow turns a broken
            // pairing into an exception instead of a silent skip.
            VerifiedGatewayRouteAttachments attachments = attachmentResult.attachments().orElseThrow();
            GatewayTransitionResult transitionResult = new GatewayTransitionCompiler().compile(attachments, alignment,
                    plan);
            if (!transitionResult.accepted()) {
                rejectCompilation(diagnostics, "GATEWAY_SOURCES/TRANSITION", transitionResult.failure(),
                        "city=" + publication.cityId() + ";" + transitionResult.detail(), transitionResult.receipt());
                return Optional.empty();
            }
            VerifiedGatewayTransitionPlan transitionPlan = transitionResult.plan().orElseThrow();
            GatewayTransitionWriteResult writeResult = new GatewayTransitionWritePlanner()
                    .compile(transitionPlan, attachments, plan, policy);
            if (!writeResult.accepted()) {
                rejectCompilation(diagnostics, "GATEWAY_SOURCES/WRITE", writeResult.failure(),
                        "city=" + publication.cityId() + ";" + writeResult.detail(), writeResult.receipt());
                return Optional.empty();
            }
            VerifiedGatewayTransitionWritePlan writePlan = writeResult.plan().orElseThrow();
            // Each source pairs the attachments with their write plan, so the merger sees both the
            // gateway geometry and the blocks to write.
            sources.add(new GatewayTransitionWritePlanMerger.Source(attachments, writePlan));
        }
        return Optional.of(List.copyOf(sources));
    }

    /**
     * Returns false as soon as the authority is stale, or a claim's block is forbidden by any
     * publication's ownership guard, or a SURFACE-phase claim is not authorized. Every claim is
     * tested against every publication, so the cost grows with claims times publications.
     */
    static boolean finalSurfaceAndOwnershipCurrent(Collection<VerifiedGatewayPublication> publications,
            CurrentV4GatewayTerminalAuthority terminalAuthority, CoreRoadWritePlan core) {
        Objects.requireNonNull(publications, "publications");
        Objects.requireNonNull(terminalAuthority, "terminalAuthority");
        Objects.requireNonNull(core, "core");
        if (!terminalAuthority.current()) {
            return false;
        }
        for (CoreRoadWriteChunk chunk : core.slices()) {
            for (CoreRoadWriteClaim claim : chunk.claims()) {
                PreparedBlockWrite write = claim.write();
                for (VerifiedGatewayPublication publication : publications) {
                    if (publication.ownershipGuard()
                            .externalWriteForbidden(chunk.dimension(), write.x(), write.y(), write.z())) {
                        return false;
                    }
                }
                // Only SURFACE-phase writes get the role and root checks; claims in other phases
                // face only the ownership guards.
                if (write.phase() == WritePhase.SURFACE && !authorizedSurfaceClaim(claim)) {
                    return false;
                }
            }
        }
        // The authority is checked again in case it went stale during the scan.
        return terminalAuthority.current();
    }

    /**
     * The switch expression has no default, so adding a constant to the source enum forces a
     * decision here. Route-surface and gateway-transition claims need their own root plus an
     * ordinary role. Physical-structure claims need exactly one route id, both a physical-claim
     * root and a manifest root, and a physical role. Bridge-support extensions and signs are never
     * authorized on the surface phase.
     */
    private static boolean authorizedSurfaceClaim(CoreRoadWriteClaim claim) {
        MaterialRole role = claim.write().materialRole();
        return switch (claim.source()) {
            case ROUTE_SURFACE -> claim.surfaceClaimRootSha256().isPresent() && ordinarySurfaceRole(role);
            case GATEWAY_TRANSITION -> claim.gatewayMutationRootSha256().isPresent() && ordinarySurfaceRole(role);
            case PHYSICAL_STRUCTURE -> claim.routeIds().size() == 1 && claim.physicalClaimRootSha256().isPresent()
                    && claim.manifestRootSha256().isPresent() && physicalSurfaceRole(role);
            case BRIDGE_SUPPORT_EXTENSION, PHYSICAL_SIGN -> false;
        };
    }

    /**
     * Unlike the ordinary set, this set admits bridge decks and tunnel floors and excludes trail
     * surface and gateway paving.
     */
    static boolean physicalSurfaceRole(MaterialRole role) {
        return role == MaterialRole.BRIDGE_DECK || role == MaterialRole.TUNNEL_FLOOR
                || role == MaterialRole.ROAD_SURFACE || role == MaterialRole.ROAD_MARKING
                || role == MaterialRole.ROAD_FOOTPATH || role == MaterialRole.ROAD_FOOTPATH_CRACKED
                || role == MaterialRole.ROAD_FOOTPATH_PATCHED;
    }

    /**
     * The surface roles allowed for route-surface and gateway-transition claims; bridge deck and
     * tunnel floor are deliberately absent.
     */
    private static boolean ordinarySurfaceRole(MaterialRole role) {
        return role == MaterialRole.ROAD_SURFACE || role == MaterialRole.TRAIL_SURFACE
                || role == MaterialRole.ROAD_MARKING || role == MaterialRole.GATEWAY_PAVING
                || role == MaterialRole.ROAD_FOOTPATH || role == MaterialRole.ROAD_FOOTPATH_CRACKED
                || role == MaterialRole.ROAD_FOOTPATH_PATCHED;
    }

    /**
     * Pins the gateway index root and its generation root, plus every indexed city with its
     * contract root, in index order.
     */
    private static CurrentRoadPlanRevisionAssembler.CensusPin census(CurrentCityGatewaySet gatewaySet) {
        List<CurrentRoadPlanPublicationAuthority.CityContractPin> cityPins = gatewaySet.index().cities().stream()
                .map(entry -> new CurrentRoadPlanPublicationAuthority.CityContractPin(entry.cityId(),
                entry.contractRootSha256())).toList();
        return new CurrentRoadPlanRevisionAssembler.CensusPin(gatewaySet.index().canonicalRootSha256(),
                gatewaySet.index().generation().canonicalRootSha256(), cityPins);
    }

    /**
     * Builds one capital-kind naming request per anchor, keyed by a prefix plus the region's
     * stable id and carrying its biome. Because planning is seeded by the world seed, the same
     * regions always get the same names.
     */
    private static DeterministicNamePlanner.Plan names(MandatoryCapitalRegionsV4 regions) {
        List<DeterministicNamePlanner.Request> requests = regions.anchors().stream()
                .map(region -> new DeterministicNamePlanner.Request("b7_cities:" + region.stableId(),
                DeterministicNamePlanner.Kind.CAPITAL, region.biomeId())).toList();
        return new DeterministicNamePlanner().plan(regions.worldSeed(), requests);
    }

    /**
     * The fixed limits, budget and cost model also feed the stage policy root via policyRoot() in
     * stageRuntimeInputs, so changing any constant here changes that root.
     */
    private static EngineeringSelector engineeringSelector() {
        return new EngineeringSelector(new EngineeringLimits(1000000L, 1000, 1000, 1750, 1000000, 4096, 64, 16, 5, 4096,
                125, 6, 1000000000L), new EngineeringBudget(64, 8192, 64),
                new EngineeringCostModel(1L, 10L, 5L, 8L, 3L, 10000L, 0L, 10L, 20L));
    }

    /**
     * Takes the first dimension seen, scanning nodes before edges, and returns empty on any
     * mismatch. An empty graph leaves the dimension null and also yields empty.
     */
    private static Optional<String> singleDimension(SparseRoadGraph graph) {
        String dimension = null;
        for (RoadNode node : graph.nodes()) {
            if (dimension == null) {
                dimension = node.dimension();
                continue;
            }
            if (!dimension.equals(node.dimension())) {
                return Optional.empty();
            }
        }
        for (RoadEdge edge : graph.edges()) {
            if (dimension == null) {
                dimension = edge.dimension();
                continue;
            }
            if (!dimension.equals(edge.dimension())) {
                return Optional.empty();
            }
        }
        return Optional.ofNullable(dimension);
    }

    // Smallest spacing that divides both offsets and keeps the perimeter at most 8192 cells.
    static Optional<Integer> coarseSpacing(int deltaX, int deltaZ) {
        // Widened to long before abs and add, so Integer.MIN_VALUE offsets neither wrap nor
        // overflow.
        long span = Math.addExact(Math.abs((long) deltaX), Math.abs((long) deltaZ));
        if (span == 0L) {
            return Optional.empty();
        }
        // Example: deltaX 10000, deltaZ 0 gives span 10000. Spacing 1 needs 10001 cells, more than
        // 8192, while spacing 2 divides both offsets and needs 5001, so the result is 2. With
        // deltaX 8193 and deltaZ 1 only spacing 1 divides both, and it needs 8195 cells, so the
        // result is empty.
        for (int spacing = 1; spacing <= 256; spacing++) {
            if (deltaX % spacing == 0 && deltaZ % spacing == 0 && span / spacing + 1L <= 8192L) {
                return Optional.of(spacing);
            }
        }
        return Optional.empty();
    }

    /**
     * Walks x from 0 to width, adding the z=0 and z=depth edges, then walks z from 0 to depth,
     * adding the x=0 and x=width edges. Stepping by signum handles negative extents, and a zero
     * extent stops at once because the start already equals the end. The TreeSet removes duplicate
     * corners and sorts the keys. Width 2 with depth 1 yields all six cells from (0,0) to (2,1).
     */
    private static TreeSet<CoarseCellKey> rectanglePerimeter(int width, int depth) {
        TreeSet<CoarseCellKey> cells = new TreeSet<>();
        int stepX = Integer.signum(width);
        int stepZ = Integer.signum(depth);
        for (int x = 0; ; x += stepX) {
            cells.add(new CoarseCellKey(x, 0));
            cells.add(new CoarseCellKey(x, depth));
            if (x == width) {
                break;
            }
        }
        for (int z = 0; ; z += stepZ) {
            cells.add(new CoarseCellKey(0, z));
            cells.add(new CoarseCellKey(width, z));
            if (z == depth) {
                return cells;
            }
        }
    }

    // Linearly interpolates the height along either perimeter path from the origin to the opposite corner.
    private static int perimeterProfileY(int startY, int endY, CoarseCellKey key, int width, int depth) {
        long pathLength = Math.addExact(Math.abs((long) width), Math.abs((long) depth));
        long distance;
        // Distance is measured along whichever path reaches the cell: the z=0 edge then the
        // x=width edge, or the x=0 edge then the z=depth edge. Both paths reach |width|+|depth| at
        // the opposite corner. Any cell on none of the four edges throws.
        if (key.z() == 0) {
            distance = Math.abs((long) key.x());
        } else if (key.x() == width) {
            distance = Math.addExact(Math.abs((long) width), Math.abs((long) key.z()));
        } else if (key.x() == 0) {
            distance = Math.abs((long) key.z());
        } else {
            if (key.z() != depth) {
                throw new IllegalArgumentException("CELL_OUTSIDE_PROFILE_PERIMETER");
            }
            distance = Math.addExact(Math.abs((long) depth), Math.abs((long) key.x()));
        }
        long rise = (long) endY - startY;
        // Adding half the path length before floorDiv rounds the magnitude half up, then the sign
        // is applied, so rising and falling profiles round symmetrically. Example: startY 64, endY
        // 70, width 3, depth 1, path length 4. Cell (1,0) gets (6*1+2)/4 = 2, giving 66, and cell
        // (3,1) gets (24+2)/4 = 6, giving 70.
        return Math.toIntExact(Math.addExact(startY,
                Math.multiplyExact(Math.floorDiv(Math.addExact(Math.multiplyExact(Math.abs(rise), distance),
                pathLength / 2L), pathLength), Long.signum(rise))));
    }

    /**
     * Only an unblocked dry-passable column can follow the profile. A difference of 0 gives a
     * plain surface cell at profileY, 1 to 4 gives a cut-or-fill cell carrying that earthwork, and
     * more than 4 is blocked at ground height. Example: profile 66 over ground 63 is a 3-block
     * cut-or-fill, while ground 60 is blocked.
     */
    private static CoarseTerrainCell profileCell(CoarseCellKey key, int profileY,
            DtcV4TerrainView.PlannedSurface surface, boolean blocked) {
        if (!blocked && surface.kind() == DtcV4TerrainView.SurfaceKind.DRY_PASSABLE) {
            int earthwork = Math.toIntExact(Math.abs((long) profileY - surface.groundY()));
            if (earthwork > 4) {
                return CoarseTerrainCell.blocked(key, surface.groundY(), true);
            }
            return earthwork == 0 ? CoarseTerrainCell.surface(key, profileY, true, 0)
                    : new CoarseTerrainCell(key, profileY, CoarseTerrainKind.CUT_OR_FILL, true, false, 0, false, false,
                    0, false, false, earthwork);
        }
        return CoarseTerrainCell.blocked(key, surface.groundY(), true);
    }

    /**
     * The surface must be dry-passable and its ground height must equal the position's y exactly;
     * one block off counts as not dry.
     */
    private static boolean dryAt(RoadPosition position, DtcV4TerrainView.PlannedSurface surface) {
        return surface.kind() == DtcV4TerrainView.SurfaceKind.DRY_PASSABLE && surface.groundY() == position.y();
    }

    /**
     * Picks the normal or the graded-bridge-slab palette from a live registry probe. With
     * construction ends requested, the resolved snapshot is extended through the same probe, and a
     * missing snapshot at either step gives empty.
     */
    private static Optional<MaterialPaletteSnapshot> resolvePalette(boolean gradedBridgeSlabs,
            boolean constructionEnds) {
        LiveRegistryExactBlockStateProbe probe = new LiveRegistryExactBlockStateProbe();
        MaterialResolutionResult result = gradedBridgeSlabs
                ? V4RoadSurfacePalette.resolveNormalPaletteWithGradedBridgeSlabs(probe)
                : V4RoadSurfacePalette.resolveNormalPalette(probe);
        return constructionEnds
                ? result.snapshot()
                .flatMap(snapshot -> ConstructionEndAssetPalette.resolveWithConstructionEnds(snapshot, probe).snapshot())
                : result.snapshot();
    }

    /**
     * Same as the two-argument form with the construction-section mode off.
     */
    static Optional<StageRuntimeInputs> stageRuntimeInputs(CurrentV4GatewayTerminalAuthority terminalAuthority) {
        return stageRuntimeInputs(terminalAuthority, false);
    }

    /**
     * Checks the authority, resolves both palettes, then checks the authority again before
     * hashing. The mode-specific domain string keeps the two modes from ever sharing a root. The
     * hash covers the authority's four roots, the default policy root and both palette roots in a
     * fixed order. Palettes are keyed by root in a sorted map, so if both resolve to the same root
     * the map holds one entry.
     */
    static Optional<StageRuntimeInputs> stageRuntimeInputs(CurrentV4GatewayTerminalAuthority terminalAuthority,
            boolean constructionSection) {
        Objects.requireNonNull(terminalAuthority, "terminal authority");
        if (!terminalAuthority.current()) {
            return Optional.empty();
        }
        MaterialPaletteSnapshot normalPalette = resolvePalette(false, constructionSection).orElse(null);
        MaterialPaletteSnapshot gradedPalette = resolvePalette(true, constructionSection).orElse(null);
        if (normalPalette != null && gradedPalette != null && terminalAuthority.current()) {
            RoadStageCommitReopener.ExpectedPolicies policies = RoadStageCommitReopener.ExpectedPolicies
                    .currentDefaults(engineeringSelector().policyRoot());
            Map<String, MaterialPaletteSnapshot> palettes = new TreeMap<>();
            palettes.put(normalPalette.rootSha256(), normalPalette);
            palettes.put(gradedPalette.rootSha256(), gradedPalette);
            String policyRoot = new CanonicalSha256(constructionSection
                    ? "dtc-road-network:construction-section-stage-policy:v6"
                    : "dtc-road-network:current-city-pair-stage-policy:v5-connected-capital-topology")
                    .put(terminalAuthority.gatewayIndexRootSha256()).put(terminalAuthority.gatewayGenerationRootSha256())
                    .put(terminalAuthority.regionalPlanRootSha256()).put(terminalAuthority.rootSha256())
                    .put(policies.canonicalRootSha256()).put(normalPalette.rootSha256())
                    .put(gradedPalette.rootSha256()).finish();
            return Optional.of(new StageRuntimeInputs(policyRoot, palettes, policies));
        }
        return Optional.empty();
    }

    /**
     * Mutable state passed through the assembly steps. Until a step sets them, the detail is a
     * generic incomplete-input code and failures count as cacheable.
     */
    static final class AssemblyDiagnostics {
        private TopologyRetryHint retryHint;
        private ProfiledEngineeringReuse reuse;
        private String detail = "TERRAIN_OR_SAFETY_BOUND_ROAD_INPUT_INCOMPLETE";
        private boolean cacheableFailure = true;

        String detail() {
            return detail;
        }
    }

    /**
     * Record equality on these array components compares references, not contents.
     */
    record BoxedFlatBands(int[] minimumY, int[] maximumY, boolean[] boxedMountain) {}

    record BoxedGradeRange(int minimumY, int maximumY, String bindingAnchors) {}

    record BridgeApproachIntrusion(int segmentOrdinal, int x, int z, int deckY, ProfileStationKind crossingKind,
            boolean graded, boolean body, DtcV4TerrainView.PlannedEngineeringColumn column) {
        /**
         * Only a graded, non-body approach over a ravine or water qualifies. Its column must sit
         * at deck height, be dry-passable with a full-block foundation and no clear bridge shaft,
         * have ground above the deck, and carry no water or lava tunnel risk.
         */
        private boolean refinable() {
            return (crossingKind == ProfileStationKind.RAVINE || crossingKind == ProfileStationKind.WATER) && graded
                    && !body && column != null && column.routeY() == deckY
                    && column.kind() == DtcV4TerrainView.SurfaceKind.DRY_PASSABLE && column.foundationFullBlock()
                    && !column.bridgeShaftClear() && column.groundY() > deckY && !column.tunnelWaterRisk()
                    && !column.tunnelLavaRisk();
        }

        /**
         * The body variant applies to water crossings only and also needs a known tunnel envelope.
         * Its surface top must equal the ground, and the ground may sit at deck height rather than
         * strictly above it.
         */
        private boolean refinableBody() {
            return crossingKind == ProfileStationKind.WATER && body && column != null && column.routeY() == deckY
                    && column.kind() == DtcV4TerrainView.SurfaceKind.DRY_PASSABLE && column.foundationFullBlock()
                    && !column.bridgeShaftClear() && column.tunnelEnvelopeKnown()
                    && column.surfaceTopY() == column.groundY() && column.groundY() >= deckY
                    && !column.tunnelWaterRisk() && !column.tunnelLavaRisk();
        }
    }

    private record BridgeBankKey(int x, int z, int routeY, int stepX, int stepZ) {}

    /**
     * The two-argument form sets dryCutCandidate to false.
     */
    private record BridgeBearingCheck(boolean safe, String detail, boolean dryCutCandidate) {
        private BridgeBearingCheck(boolean safe, String detail) {
            this(safe, detail, false);
        }
    }

    private record BridgeBearingFacts(int groundY, DtcV4TerrainView.SurfaceKind kind, boolean foundationFullBlock) {
        /**
         * Copies only ground height, kind and foundation flag out of the column.
         */
        private static BridgeBearingFacts from(DtcV4TerrainView.PlannedEngineeringColumn column) {
            return new BridgeBearingFacts(column.groundY(), column.kind(), column.foundationFullBlock());
        }
    }

    record BridgeEndpointFailure(String phase, int x, int z, int deckY, String detail) {}

    private record BridgeExitFootRefinement(List<HorizontalProfileStation> stations, BridgeExitFootRetry retry) {}

    private record BridgeExitFootRetry(int x, int z, TurnFailureWitness turn) {}

    private record BridgeExitProfilePoint(int x, int z, int y, ProfileStationKind kind) {}

    private record BridgeTurnBankKey(int x, int z, int routeY, int incomingX, int incomingZ, int outgoingX,
            int outgoingZ) {}

    record CityPairStagePreparation(CurrentCityBackboneCandidate candidate, ProductionAssemblyContinuation continuation,
            String crossingEdgeId) {
        /**
         * All three parts are required; a null in any of them throws with the named part.
         */
        CityPairStagePreparation {
            Objects.requireNonNull(candidate, "stage candidate");
            Objects.requireNonNull(continuation, "stage continuation");
            Objects.requireNonNull(crossingEdgeId, "stage crossing");
        }
    }
}
