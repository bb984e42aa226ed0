package com.ixnovik.cities.city.terrain.v2;

import com.ixnovik.cities.catalog.CatalogGenerationDescriptor;
import com.ixnovik.cities.city.planning.CityBuildingCandidate;
import com.ixnovik.cities.city.reservation.CityReservations;
import com.ixnovik.cities.city.surface.AuthoredBuildingAccessValidator;
import com.ixnovik.cities.city.terrace.TerraceCorridorNetwork;
import com.ixnovik.cities.city.terrace.model.TerracedCatalogDemandReceipt;
import com.ixnovik.cities.city.terrace.model.TerracedCityPlanningBasis;
import com.ixnovik.cities.city.terrace.runtime.publication.TerracedWorldPinIdentity;
import com.ixnovik.cities.natural.runtime.NativeAssetCatalog;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Cross-checks one building's chain of receipts (catalog demand, S5 pads, placement transform, S6
 * local roads, native variant) and fails on the first mismatch. Every stage must still be
 * provisional and must not authorize runtime work or materialization.
 */
public final class ExactAuthoredPublicAccessClosure {

    /**
     * Bundle of inputs from bind(). It is built only after every root, identity and geometry check
     * in bind() has passed.
     */
    private record BoundInputs(TerracedCityPlanningBasis planningBasis, TerracedWorldPinIdentity worldPin, TerracedCatalogDemandReceipt.CatalogBuildingEvidence building, ExactTerracePadResolver.ResolvedBuildingPad pad, NativeAssetCatalog.BoundVariantReceipt nativeVariant, RoadClosure roadClosure) {
    }

    public enum DomainKind { S5_PAD, S2_S6_ACCESS_CORRIDOR }

    /**
     * One binding per S5 pad, in pad-ID order, with a lookup by pad ID. nodeComparisons is the
     * shared work counter used against the node-binding budget.
     */
    private record RoadClosure(List<PadAccessBinding> bindings, Map<String, PadAccessBinding> byPadId, long nodeComparisons) {
        private RoadClosure {
            bindings = List.copyOf(bindings);
            byPadId = Map.copyOf(byPadId);
            // Equal sizes mean no two bindings share a pad ID, because a repeated key would shrink
            // the map.
            require(bindings.size() == byPadId.size(), "Exact road closure contains duplicate pad bindings");
            // Each binding adds one to the counter, and network nodes add more, so the counter can
            // never fall below the binding count.
            require(nodeComparisons >= bindings.size(), "Exact road closure work counter is inconsistent");
        }
    }

    private static BoundInputs bind(
            TerracedCatalogDemandReceipt demandReceipt, ExactTerracePadResolver.Receipt padReceipt,
            CatalogPlacementTransform.Receipt transformReceipt,
            ExactTerracedLocalRoadNetworkSolver.Receipt roadReceipt,
            String nativeCatalogRoot, String nativeAssetRoot,
            NativeAssetCatalog.BoundVariantReceipt nativeVariantReceipt) {
        Objects.requireNonNull(demandReceipt, "catalog-demand receipt");
        Objects.requireNonNull(padReceipt, "exact pad-resolution receipt");
        Objects.requireNonNull(transformReceipt, "catalog placement-transform receipt");
        Objects.requireNonNull(roadReceipt, "exact local road-network receipt");
        Objects.requireNonNull(nativeVariantReceipt, "actual bound native variant");

        // Each receipt's stage and non-authorizing flags are checked before its roots are compared
        // with other receipts.
        require(demandReceipt.stage() == TerracedCatalogDemandReceipt.Stage.CATALOG_DEMAND_RECEIPT && !demandReceipt.runtimeEligible() && !demandReceipt.authorizesMaterialization(), "Catalog-demand receipt is not the expected non-authorizing stage");
        require("dtc-cities:exact-terrace-pad-resolution:v17-cheap-pad-first".equals(padReceipt.schema()) && 17 == padReceipt.revision() && padReceipt.status() == ExactTerrainPatch.Status.PROVISIONAL_NON_AUTHORIZING && !padReceipt.runtimeEligible() && !padReceipt.authorizesMaterialization(), "Exact pad receipt is not the expected non-authorizing S5 stage");
        // A receipt's stored root must equal its recomputed canonical root before it is used as a
        // reference for the other receipts.
        requireRootEquals(padReceipt.rootSha256(), padReceipt.canonicalRootSha256(), "exact pad receipt");
        require("dtc-cities:catalog-placement-transform:v5".equals(transformReceipt.schema()) && 5 == transformReceipt.revision() && transformReceipt.stage() == CatalogPlacementTransform.Stage.CATALOG_PLACEMENT_TRANSFORM && transformReceipt.status() == ExactTerrainPatch.Status.PROVISIONAL_NON_AUTHORIZING && !transformReceipt.runtimeEligible() && !transformReceipt.authorizesMaterialization(), "Placement transform is not the expected non-authorizing stage");
        requireRootEquals(transformReceipt.rootSha256(), transformReceipt.canonicalRootSha256(), "catalog placement transform");
        requireRootEquals(demandReceipt.rootSha256(), padReceipt.catalogDemandReceiptRootSha256(), "catalog-demand/S5 receipt");
        requireRootEquals(demandReceipt.rootSha256(), transformReceipt.catalogDemandReceiptRootSha256(), "catalog-demand/placement-transform receipt");
        requireRootEquals(padReceipt.rootSha256(), transformReceipt.exactPadResolutionReceiptRootSha256(), "S5/placement-transform receipt");

        TerracedCityPlanningBasis basis = demandReceipt.planningBasis();
        require(basis.stage() == TerracedCityPlanningBasis.Stage.PLANNING_BASIS && !basis.runtimeEligible() && !basis.authorizesMaterialization(), "Planning basis is not the expected non-authorizing stage");
        requireRootEquals(basis.rootSha256(), padReceipt.planningBasisRootSha256(), "planning basis/S5 receipt");
        requireRootEquals(basis.rootSha256(), transformReceipt.planningBasisRootSha256(), "planning basis/placement-transform receipt");

        TerracedWorldPinIdentity identity = basis.worldPinIdentity();
        require(!identity.runtimeEligible() && !identity.authorizesMaterialization(), "World pin unexpectedly authorizes runtime work");
        requireRootEquals(identity.canonicalRootSha256(), transformReceipt.worldPinIdentityRootSha256(), "world pin/placement-transform receipt");

        require("dtc-cities:exact-terraced-local-road-network:v47-primary-trader-port-grade-hint".equals(roadReceipt.schema()) && 47 == roadReceipt.revision() && roadReceipt.status() == ExactTerracedLocalRoadNetworkSolver.Status.PROVISIONAL_NON_AUTHORIZING && !roadReceipt.runtimeEligible() && !roadReceipt.authorizesMaterialization() && !roadReceipt.usesForcedLoads() && !roadReceipt.globalRoadNetwork(), "Exact road receipt is not the expected non-authorizing local S6 stage");
        requireRootEquals(roadReceipt.rootSha256(), roadReceipt.canonicalRootSha256(), "exact S6 local-road receipt");
        requireRootEquals(padReceipt.rootSha256(), roadReceipt.exactTerracePadResolutionRootSha256(), "S5/S6 exact pad receipt");
        requireRootEquals(padReceipt.coarseLayoutReceiptRootSha256(), roadReceipt.coarseLayoutReceiptRootSha256(), "S2/S6 coarse layout receipt");
        requireRootEquals(demandReceipt.rootSha256(), roadReceipt.catalogDemandReceiptRootSha256(), "catalog-demand/S6 receipt");
        requireRootEquals(basis.rootSha256(), roadReceipt.planningBasisRootSha256(), "planning basis/S6 receipt");
        requireRootEquals(roadReceipt.terraceTerrainSnapshotRootSha256(), roadReceipt.network().terrainRootSha256(), "S6 terrain/network root");
        // The road closure covers every pad, not only this building's. The pinned world height
        // bounds every access node.
        RoadClosure road = bindRoadClosure(padReceipt, roadReceipt, identity.minimumY(), identity.maximumYExclusive());

        List<ExactTerracePadResolver.ResolvedPad> matches = padReceipt.resolvedPads().stream().filter(candidate -> candidate.id().equals(transformReceipt.padId())).toList();
        // The transform must name exactly one pad, and that pad must be a building pad. The cast
        // below depends on this check.
        require(matches.size() == 1 && matches.getFirst() instanceof ExactTerracePadResolver.ResolvedBuildingPad, "Placement-transform pad is absent, duplicated or not a building pad");
        ExactTerracePadResolver.ResolvedBuildingPad pad = (ExactTerracePadResolver.ResolvedBuildingPad) matches.getFirst();
        TerracedCatalogDemandReceipt.CatalogBuildingEvidence building = demandReceipt.requireDemand(pad.ownerId()).catalogBuilding();
        require(building.buildingId().equals(transformReceipt.buildingId()) && building.buildingId().equals(pad.buildingId()) && building.multibuildingId().equals(pad.multibuildingId()), "Catalog demand, S5 pad and placement-transform building identities differ");
        requireRootEquals(building.rootSha256(), pad.catalogBuildingEvidenceRootSha256(), "catalog building/S5 pad");
        requireRootEquals(building.rootSha256(), transformReceipt.catalogBuildingEvidenceRootSha256(), "catalog building/placement-transform receipt");
        requireRootEquals(building.nativeAssetRootSha256(), identity.nativeAssets().rootSha256(), "catalog building/world native-asset pin");
        CatalogGenerationDescriptor generation = demandReceipt.catalogGenerationReceipt().descriptor();
        requireRootEquals(generation.rootSha256(), building.catalogRootSha256(), "catalog generation/building evidence");
        requireRootEquals(generation.rootSha256(), identity.worldCatalogPin().rootSha256(), "catalog generation/world catalog pin");
        requireRootEquals(generation.rootSha256(), nativeCatalogRoot, "catalog generation/native catalog");
        requireRootEquals(nativeAssetRoot, building.nativeAssetRootSha256(), "native catalog/building evidence");
        requireRootEquals(nativeAssetRoot, identity.nativeAssets().rootSha256(), "native catalog/world native-asset pin");
        requireVariantEquals(building.nativeVariant(), nativeVariantReceipt);
        // The native variant's footprint (dimX by dimZ) and tile layout must equal the catalog
        // building's width, depth and tiles.
        require(nativeVariantReceipt.entry().multibuildingId().equals(building.multibuildingId()) && nativeVariantReceipt.entry().dimX() == building.widthTiles() && nativeVariantReceipt.entry().dimZ() == building.depthTiles() && nativeVariantReceipt.entry().tileBuildings().equals(building.tileBuildings()), "Native variant differs from exact catalog building geometry");
        requireLostCitiesEquals(transformReceipt.lostCities(), identity.lostCities());
        return new BoundInputs(basis, identity, building, pad, nativeVariantReceipt, road);
    }

    // Binds every S5 pad to exactly one S6 access node, sidewalk port and routed link.
    private static RoadClosure bindRoadClosure(ExactTerracePadResolver.Receipt padReceipt, ExactTerracedLocalRoadNetworkSolver.Receipt roadReceipt, int worldMinimumY, int worldMaximumYExclusive) {
        // Hard budget of 1 to 1024 pads, so an empty pad set is rejected as well.
        require(padReceipt.resolvedPads().size() >= 1 && padReceipt.resolvedPads().size() <= 1024, "S5 pad-access closure exceeds its hard budget");
        // Equal counts here plus the key-set equality checks below make pads, access nodes and
        // sidewalk ports a one-to-one match by pad ID.
        require(roadReceipt.accessNodes().size() == padReceipt.resolvedPads().size(), "S5 pads and S6 access nodes do not form a 1:1 closure");
        require(roadReceipt.sidewalkPorts().size() == padReceipt.resolvedPads().size(), "S5 pads and S6 sidewalk ports do not form a 1:1 closure");
        // TreeMaps keep iteration in pad-ID order, so bindings and comparison counts are
        // deterministic.
        TreeMap<String, ExactTerracePadResolver.ResolvedPad> pads = new TreeMap<>();
        for (ExactTerracePadResolver.ResolvedPad pad : padReceipt.resolvedPads()) require(pads.put(pad.id(), pad) == null, "S5 pad-access closure repeats pad " + pad.id());
        TreeMap<String, ExactTerracedLocalRoadNetworkSolver.AccessNode> accessNodes = new TreeMap<>();
        // The map is keyed by pad ID, so access-node IDs need a separate set to catch two pads
        // sharing one node.
        HashSet<String> accessNodeIds = new HashSet<>();
        for (ExactTerracedLocalRoadNetworkSolver.AccessNode access : roadReceipt.accessNodes()) {
            require(accessNodes.put(access.padId(), access) == null, "S6 access closure repeats pad " + access.padId());
            require(accessNodeIds.add(access.id()), "S6 access closure repeats node " + access.id());
        }
        require(accessNodes.keySet().equals(pads.keySet()), "S5 pad IDs and S6 access-node pad IDs differ");
        TreeMap<String, ExactTerracedLocalRoadNetworkSolver.SidewalkPort> sidewalkPorts = new TreeMap<>();
        HashSet<String> sidewalkPortIds = new HashSet<>();
        for (ExactTerracedLocalRoadNetworkSolver.SidewalkPort port : roadReceipt.sidewalkPorts()) {
            require(port.rootSha256().equals(port.canonicalRootSha256()) && sidewalkPorts.put(port.padId(), port) == null, "S6 sidewalk-port closure repeats or corrupts pad " + port.padId());
            require(sidewalkPortIds.add(port.id()), "S6 sidewalk-port closure repeats port " + port.id());
        }
        require(sidewalkPorts.keySet().equals(pads.keySet()), "S5 pad IDs and S6 sidewalk-port pad IDs differ");
        TreeMap<String, ExactTerracedLocalRoadNetworkSolver.RoutedLink> routedLinks = new TreeMap<>();
        // Links are keyed by link ID. Only links named by a sidewalk port are looked up.
        for (ExactTerracedLocalRoadNetworkSolver.RoutedLink link : roadReceipt.routedLinks()) require(routedLinks.put(link.id(), link) == null, "S6 routed-link closure repeats link " + link.id());
        TreeMap<String, TerraceCorridorNetwork.Node> exactNetworkNodes = new TreeMap<>();
        long nodeComparisons = 0L;
        for (TerraceCorridorNetwork.Node node : roadReceipt.network().nodes()) {
            require(exactNetworkNodes.put(node.id(), node) == null, "S6 exact network repeats node " + node.id());
            // Network nodes and pad bindings draw on one comparison budget capped at 1048576.
            nodeComparisons = boundedAdd(nodeComparisons, 1L, 1048576L, "S6 node-binding comparison budget exceeded");
        }
        ArrayList<PadAccessBinding> bindings = new ArrayList<>(pads.size());
        for (ExactTerracePadResolver.ResolvedPad pad : pads.values()) {
            ExactTerracedLocalRoadNetworkSolver.AccessNode access = Objects.requireNonNull(accessNodes.get(pad.id()), "exact S6 access for " + pad.id());
            ExactTerracedLocalRoadNetworkSolver.SidewalkPort sidewalkPort = Objects.requireNonNull(sidewalkPorts.get(pad.id()), "exact S6 sidewalk port for " + pad.id());
            require(access.ownerId().equals(pad.ownerId()) && access.padKind() == pad.kind(), "S5 pad identity differs from its exact S6 access node");
            // A building pad must match its access node on frontage side, trader flag, inside-city
            // flag and border distance. Any other pad is public space: not a trader, inside the
            // city, and 0 blocks from the border.
            if (pad instanceof ExactTerracePadResolver.ResolvedBuildingPad building) require(access.facing() == building.primaryRoadFrontageSide() && access.primaryTrader() == building.primaryTrader() && access.insideCity() == building.insideCity() && access.distanceFromCityBorderBlocks() == building.distanceFromCityBorderBlocks(), "S5 building road frontage differs from its exact S6 access node");
            else require(!access.primaryTrader() && access.insideCity() && access.distanceFromCityBorderBlocks() == 0, "S5 public-space access classification differs from S6");
            // Coordinates must be exact integers first. Only then is the double-to-long cast
            // lossless and Math.toIntExact unable to throw.
            requireIntegral(access.position().x(), "S6 access X");
            requireIntegral(access.position().surfaceY(), "S6 access Y");
            requireIntegral(access.position().z(), "S6 access Z");
            int accessSurfaceYInt = Math.toIntExact((long) access.position().surfaceY());
            // Half-open range: a surfaceY equal to maximumYExclusive is rejected.
            require(accessSurfaceYInt >= worldMinimumY && accessSurfaceYInt < worldMaximumYExclusive, "S6 access node escapes the pinned world height");
            TerraceCorridorNetwork.Node networkNode = exactNetworkNodes.get(access.id());
            // The access node must also exist in the exact network at the identical position.
            require(networkNode != null && networkNode.position().equals(access.position()), "S6 access node is absent from or differs from the exact network");
            require(roadReceipt.network().requiredTargets().contains(access.id()), "S6 access node is not a required network target");
            ExactTerracedLocalRoadNetworkSolver.RoutedLink accessLink = Objects.requireNonNull(
                    routedLinks.get(sidewalkPort.accessLinkId()), "exact S6 sidewalk routed link " + sidewalkPort.accessLinkId());
            // A port must name this pad and its access node, face the same way, carry the routed
            // link's roots, and have exactly 3 surface cells.
            require(sidewalkPort.padId().equals(pad.id())
                            && sidewalkPort.accessNodeId().equals(access.id())
                            && sidewalkPort.accessNodeRootSha256().matches("[0-9a-f]{64}")
                            && sidewalkPort.facing() == access.facing()
                            && sidewalkPort.routedLinkRootSha256().equals(accessLink.rootSha256())
                            && sidewalkPort.corridorDomainRootSha256().equals(accessLink.corridorDomainRootSha256())
                            && sidewalkPort.surfaceCells().size() == 3,
                    "S6 sidewalk port differs from its exact pad/access link");
            nodeComparisons = boundedAdd(nodeComparisons, 1L,
                    1048576L,
                    "S6 node-binding comparison budget exceeded");
            // Each binding carries the road receipt and network roots, which tie it to the S6
            // receipt it was checked against.
            bindings.add(new PadAccessBinding(pad, access, sidewalkPort, accessLink, networkNodeRoot(networkNode), roadReceipt.rootSha256(), roadReceipt.network().rootSha256()));
        }
        bindings.sort(Comparator.comparing(PadAccessBinding::padId));
        // The merge function throws on a duplicate pad ID instead of letting a later binding
        // silently replace an earlier one.
        return new RoadClosure(List.copyOf(bindings), Collections.unmodifiableMap(bindings.stream().collect(Collectors.toMap(PadAccessBinding::padId, Function.identity(), (ignored, duplicate) -> {
            throw new IllegalArgumentException("Duplicate exact pad-access binding");
        }, TreeMap::new))), nodeComparisons);
    }

    /**
     * The value must be finite, lie within int range and have no fractional part. For example,
     * 64.0 passes, while 64.5, NaN and 2147483648.0 fail.
     */
    private static void requireIntegral(double value, String description) {
        require(Double.isFinite(value) && value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE && value == StrictMath.rint(value), description + " is not an exact integral block coordinate");
    }

    /**
     * Half-open world height check: minY is allowed, maxYExclusive is not.
     */
    private static void requireWorldY(CatalogPlacementTransform.WorldPosition position, int minY, int maxYExclusive, String description) {
        require(position.y() >= minY && position.y() < maxYExclusive, description + " escapes the pinned world height");
    }

    private static CatalogPlacementTransform.WorldPosition worldPosition(ExactTerracedLocalRoadNetworkSolver.SidewalkCell cell) {
        Objects.requireNonNull(cell, "S6 sidewalk cell");
        return new CatalogPlacementTransform.WorldPosition(cell.x(), cell.y(), cell.z());
    }

    /**
     * Intersects each logical corridor box (inclusive max) with each exact write bound (exclusive
     * max), turning the exclusive max into an inclusive one. For example, logical X 10..20 with
     * exact X 15..25 (exclusive) gives X 15..20.
     */
    private static List<HorizontalDomain> routedHorizontalDomains(ExactTerracedLocalRoadNetworkSolver.RoutedLink link) {
        TreeMap<String, HorizontalDomain> ordered = new TreeMap<>();
        for (CityReservations.Box logical : link.corridorDomain()) for (CoarseSurfaceSurveyor.Bounds exact : link.exactWriteDomain()) {
            int minimumX = Math.max(logical.minX(), exact.minX());
            int minimumZ = Math.max(logical.minZ(), exact.minZ());
            int maximumX = Math.min(logical.maxX(), Math.subtractExact(exact.maxXExclusive(), 1));
            int maximumZ = Math.min(logical.maxZ(), Math.subtractExact(exact.maxZExclusive(), 1));
            // The string key removes identical rectangles. TreeMap orders the keys as strings, so
            // "10:..." sorts before "9:...".
            if (minimumX <= maximumX && minimumZ <= maximumZ) ordered.putIfAbsent(minimumX + ":" + minimumZ + ":" + maximumX + ":" + maximumZ, new HorizontalDomain(minimumX, minimumZ, maximumX, maximumZ, DomainKind.S2_S6_ACCESS_CORRIDOR));
        }
        // A link whose corridor and write domain never overlap is rejected, so the result is never
        // empty.
        require(!ordered.isEmpty(), "S6 sidewalk access link has no exact routed domain");
        return List.copyOf(ordered.values());
    }

    /**
     * Double.toHexString writes each coordinate's exact value, so any difference in a double
     * changes the root. Note that 0.0 and -0.0 give different roots.
     */
    private static String networkNodeRoot(TerraceCorridorNetwork.Node node) {
        MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
        field(digest, "schema", "dtc-cities:s6-network-node-binding:v1");
        field(digest, "id", node.id());
        field(digest, "x", Double.toHexString(node.position().x()));
        field(digest, "surface_y", Double.toHexString(node.position().surfaceY()));
        field(digest, "z", Double.toHexString(node.position().z()));
        return HexFormat.of().formatHex(digest.digest());
    }

    private static AuthoredBuildingAccessValidator.AccessProof prove(
            CityBuildingCandidate candidate, TerracedCatalogDemandReceipt.CatalogBuildingEvidence building,
            AuthoredBuildingAccessValidator.ValidationSession session,
            AuthoredBuildingAccessValidator.CellSemantics semantics) {
        AuthoredBuildingAccessValidator.BoundAssessment assessment = session.assess(candidate, semantics);
        // A PASS status without a proof is still rejected.
        if (assessment.status() != AuthoredBuildingAccessValidator.Status.PASS || assessment.proof().isEmpty()) throw new IllegalArgumentException("Exact authored access is " + assessment.status() + " for " + candidate.buildingId() + ": " + assessment.detail());
        AuthoredBuildingAccessValidator.AccessProof proof = assessment.proof().orElseThrow();
        // The proof must describe the same building, multibuilding, catalog root and native-asset
        // root as the catalog evidence.
        require(proof.buildingId().equals(building.buildingId()) && proof.multibuildingId().equals(building.multibuildingId()), "Authored proof building identity differs from catalog evidence");
        requireRootEquals(building.catalogRootSha256(), proof.catalogRootSha256(), "authored proof/catalog root");
        requireRootEquals(building.nativeAssetRootSha256(), proof.nativeAssetRootSha256(), "authored proof/native root");
        return proof;
    }

}
