package com.ixnovik.cities.city.terrain.v2;
import com.ixnovik.cities.city.catalog.CityBuildingMetadataAdapter;
import com.ixnovik.cities.city.materialization.ActiveBlockRegistrySnapshot;
import com.ixnovik.cities.city.surface.AuthoredBuildingAccessValidator;
import com.ixnovik.cities.city.terrace.model.TerracedCatalogDemandReceipt;
import com.ixnovik.cities.city.terrace.model.TerracedCityPlanningBasis;
import com.ixnovik.cities.city.terrace.runtime.publication.TerracedWorldPinIdentity;
import com.ixnovik.cities.natural.runtime.NativeAssetCatalog;

import java.security.MessageDigest;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Function;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

/**
 * Per-building public-access and native-read proof.
 *
 * <p>The closure binds terrace pads, local-road access bindings, placement anchors, the active
 * registry and the exact native variant resources into one receipt.</p>
 */
public final class ExactAuthoredPublicAccessClosure {

    /**
     * Verified bindings shared by the prepared and the self-preparing derivation paths.
     */
    private record BoundInputs(TerracedCityPlanningBasis planningBasis,
                               TerracedWorldPinIdentity worldPin,
                               TerracedCatalogDemandReceipt.CatalogBuildingEvidence building,
                               ExactTerracePadResolver.ResolvedBuildingPad pad,
                               NativeAssetCatalog.BoundVariantReceipt nativeVariant,
                               RoadClosure roadClosure) {
    }

    /** Named connector rejection diagnostic families. */
    public enum ConnectorRejectionReason {
        EDGE_GUARD_SCOPE_OR_GEOMETRY,
        SPAWN_LANDING_RESERVATION,
        LANDING_SAFE_GRADE,
        HANDOFF_PLANE,
        INTERVENTION_DOMAIN,
        VEHICLE_SURFACE_OVERLAP,
        ROAD_INTERVENTION_CONFLICT,
        NATIVE_SOURCE_OR_PADDING_OVERLAP,
        THROAT_CONNECTOR_OVERLAP,
        WORLD_HEIGHT
    }

    /**
     * One native payload read, keyed by resource ID, with its SHA-256 root.
     */
    public record PayloadRead(String resourceId, String sha256) {
        public PayloadRead {
            Objects.requireNonNull(resourceId, "read payload resource ID");
            requireRoot(sha256, "read payload");
        }

        /**
         * The field labels are part of the digest. Renaming them changes every root built from
         * this record.
         */
        private void writeCanonical(MessageDigest digest) {
            field(digest, "read_payload_resource_id", resourceId);
            field(digest, "read_payload_sha256", sha256);
        }
    }

    /**
     * Validates route diagnostics as a group: at most 650 entries, each starting with
     * "public_route_rejected{" and at most 4096 characters long. The returned list is the checked
     * copy.
     */
    static List<String> immutablePublicConnectorRouteRejections(List<String> rejections) {
        Objects.requireNonNull(rejections, "public connector route rejections");
        require(rejections.size() <= 650,
                "Public connector route diagnostics exceed the existing portfolio");
        // The copy is checked, not the caller's list, so later changes to the argument cannot
        // bypass the checks. List.copyOf also rejects null entries.
        List<String> copy = List.copyOf(rejections);
        for (String rejection : copy) {
            require(rejection.startsWith("public_route_rejected{") && rejection.length() <= 4096,
                    "Public connector route diagnostic is malformed or unbounded");
        }
        return copy;
    }

    /** Throws a typed connector geometry rejection when the condition does not hold. */
    static void requireConnectorGeometry(boolean condition, ConnectorRejectionReason reason, String message) {
        // Throws a reason-tagged rejection so that failures can be counted per reason when merged.
        if (!condition) {
            throw new ConnectorGeometryRejection(reason, message);
        }
    }

    private static void mergeConnectorRejections(Map<ConnectorRejectionReason, Long> counts, ConnectorGeometryRejection error) {
        // addExact throws ArithmeticException on overflow instead of wrapping, so merged
        // per-reason counts can never turn negative.
        error.reasons.forEach((reason, count) -> counts.merge(reason, count, Math::addExact));
    }

    private static IllegalArgumentException exhaustedConnectorPortfolio(ConnectorSearchWork work, String context,
                                                                       String sourceException,
                                                                       ConnectorGeometryRejection error) {
        // Without a prepared edge scope the geometry rejection is returned unchanged. With one, it
        // is wrapped with the scope, context, source exception and search work.
        return work.edgeScope == null
                ? error
                : new ConnectorPortfolioInfeasible(
                        work.edgeScope,
                        context,
                        sourceException,
                        error,
                        work);
    }

    /** Hashes the S4/S5/S6 edge roots and the connector preparation work into one root. */
    static String connectorEdgeScopeRoot(String s4RootSha256, String s5RootSha256, String s6RootSha256,
                                         long preparationCellVisits) {
        // The labels, their order and both schema strings all feed the digest. Changing any of
        // them changes every edge-scope root. Scopes prepared under another closure schema then no
        // longer match.
        MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
        field(digest, "schema", "dtc-cities:prepared-connector-edge-scope:v2-owned-road-space");
        field(digest, "s7_schema", "dtc-cities:exact-authored-public-access-closure:v20-spawn-landing-reservation");
        field(digest, "s4_root", requireRoot(s4RootSha256, "connector edge S4"));
        field(digest, "s5_root", requireRoot(s5RootSha256, "connector edge S5"));
        field(digest, "s6_root", requireRoot(s6RootSha256, "connector edge S6"));
        // The visit count is budget-checked before it is hashed, so an over-budget preparation
        // never produces a root.
        requireConnectorSearchBudget(0L, preparationCellVisits);
        field(digest, "preparation_cell_visits", preparationCellVisits);
        return HexFormat.of().formatHex(digest.digest());
    }

    /** Convenience entry for callers that have not separately prepared authored access. */
    public static Receipt derive(TerracedCatalogDemandReceipt catalogDemand, ExactTerracePadResolver.Receipt pads,
                                 CatalogPlacementTransform.Receipt placementTransform,
                                 ExactTerracedLocalRoadNetworkSolver.Receipt network,
                                 ActiveBlockRegistrySnapshot registry, NativeAssetCatalog nativeCatalog,
                                 Function<ResourceLocation, Optional<Resource>> payloadReader) {
        // Uses live cell semantics and no prepared edge scope, so connector work is not tied to an
        // edge scope.
        return deriveWithBoundSemantics(catalogDemand, pads, placementTransform, network, registry, nativeCatalog,
                payloadReader, AuthoredBuildingAccessValidator.liveSemantics());
    }

    public static Receipt derive(TerracedCatalogDemandReceipt catalogDemand, ExactTerracePadResolver.Receipt pads,
                                 CatalogPlacementTransform.Receipt placementTransform,
                                 ExactTerracedLocalRoadNetworkSolver.Receipt network,
                                 ActiveBlockRegistrySnapshot registry, NativeAssetCatalog nativeCatalog,
                                 Function<ResourceLocation, Optional<Resource>> payloadReader,
                                 PreparedConnectorEdgeScope edgeScope) {
        // Here the edge scope must be non-null. Only the shorter overload passes null.
        return deriveWithBoundSemantics(catalogDemand, pads, placementTransform, network, registry, nativeCatalog,
                payloadReader, AuthoredBuildingAccessValidator.liveSemantics(),
                Objects.requireNonNull(edgeScope, "prepared connector edge scope"));
    }

    /** Derives against separately prepared authored access and a prepared connector edge scope. */
    public static Receipt derive(TerracedCatalogDemandReceipt catalogDemand, ExactTerracePadResolver.Receipt pads,
                                 CatalogPlacementTransform.Receipt placementTransform,
                                 ExactTerracedLocalRoadNetworkSolver.Receipt network,
                                 PreparedAuthoredAccess authoredAccess, PreparedConnectorEdgeScope edgeScope) {
        Objects.requireNonNull(authoredAccess, "prepared authored access");
        Objects.requireNonNull(catalogDemand, "catalog-demand receipt");
        Objects.requireNonNull(placementTransform, "catalog placement transform");
        // Prepared access must come from the same catalog-demand receipt as the caller's.
        requireRootEquals(catalogDemand.rootSha256(), authoredAccess.catalogDemandReceiptRootSha256,
                "prepared authored/catalog demand");
        // A building missing from the prepared variants fails here with this message instead of
        // later.
        NativeAssetCatalog.BoundVariantReceipt nativeVariant = Objects.requireNonNull(
                authoredAccess.variants.get(placementTransform.buildingId()),
                "Building is absent from prepared authored access");
        BoundInputs inputs = bind(catalogDemand, pads, placementTransform, network,
                authoredAccess.catalogGenerationRootSha256, authoredAccess.nativeAssetRootSha256, nativeVariant);
        // The building evidence bound now must match the evidence recorded when access was
        // prepared.
        requireRootEquals(inputs.building().rootSha256(),
                authoredAccess.buildings.get(placementTransform.buildingId()).rootSha256(),
                "prepared authored/building");
        return derivePrepared(catalogDemand, pads, placementTransform, network, authoredAccess,
                Objects.requireNonNull(edgeScope, "prepared connector edge scope"), inputs);
    }

    private static Receipt deriveWithBoundSemantics(TerracedCatalogDemandReceipt catalogDemand,
                                                    ExactTerracePadResolver.Receipt pads,
                                                    CatalogPlacementTransform.Receipt placementTransform,
                                                    ExactTerracedLocalRoadNetworkSolver.Receipt network,
                                                    ActiveBlockRegistrySnapshot registry,
                                                    NativeAssetCatalog nativeCatalog,
                                                    Function<ResourceLocation, Optional<Resource>> payloadReader,
                                                    AuthoredBuildingAccessValidator.CellSemantics liveSemantics) {
        return deriveWithBoundSemantics(catalogDemand, pads, placementTransform, network, registry, nativeCatalog,
                payloadReader, liveSemantics, null);
    }

    private static Receipt deriveWithBoundSemantics(TerracedCatalogDemandReceipt catalogDemand,
                                                    ExactTerracePadResolver.Receipt pads,
                                                    CatalogPlacementTransform.Receipt placementTransform,
                                                    ExactTerracedLocalRoadNetworkSolver.Receipt network,
                                                    ActiveBlockRegistrySnapshot registry,
                                                    NativeAssetCatalog nativeCatalog,
                                                    Function<ResourceLocation, Optional<Resource>> payloadReader,
                                                    AuthoredBuildingAccessValidator.CellSemantics liveSemantics,
                                                    PreparedConnectorEdgeScope edgeScope) {
        // Binding and the edge-scope check run before authored access is prepared. A mismatch then
        // fails before any native payload is read.
        BoundInputs inputs = bind(catalogDemand, pads, placementTransform, network, nativeCatalog);
        if (edgeScope != null) {
            edgeScope.requireBound(pads, network);
        }
        // Preparation covers only the single bound building.
        return derivePrepared(catalogDemand, pads, placementTransform, network,
                prepareAuthoredAccessWithBoundSemantics(catalogDemand, registry, nativeCatalog, payloadReader,
                        liveSemantics, List.of(inputs.building())), edgeScope, inputs);
    }

    private static Receipt derivePrepared(TerracedCatalogDemandReceipt catalogDemand,
                                           ExactTerracePadResolver.Receipt pads,
                                           CatalogPlacementTransform.Receipt placementTransform,
                                           ExactTerracedLocalRoadNetworkSolver.Receipt network,
                                           PreparedAuthoredAccess authoredAccess,
                                           PreparedConnectorEdgeScope edgeScope,
                                           BoundInputs inputs) {
        // The prepared-access entry point arrives here without an earlier check. Checking again
        // here covers every path.
        if (edgeScope != null) {
            edgeScope.requireBound(pads, network);
        }
        ActiveBlockRegistrySnapshot r = authoredAccess.registry;
        // The registry used during preparation must be the one pinned by the world pin.
        requireRootEquals(inputs.worldPin().activeRegistryRootSha256(), r.rootSha256(),
                "world pin/active block registry");
        CityBuildingMetadataAdapter.Profile profile = inputs.building().profile();
        TreeMap<String, EntranceAccess> entrances = new TreeMap<>();
        // Resource locations are ordered by their string form, so payload reads come out in a
        // stable order.
        TreeMap<ResourceLocation, String> payloads = new TreeMap<>(Comparator.comparing(ResourceLocation::toString));
        long routeCells = 0L, expectedCells = 0L, throatStations = 0L, connectorStations = 0L;
        long widthBands = 0L, landings = 0L, landingCells = 0L;
        ConnectorSearchWork connectorWork = new ConnectorSearchWork(edgeScope);

        RoadClosure roads = inputs.roadClosure();
        PadAccessBinding pad = roads.byPadId().get(placementTransform.padId());
        // Every selected pad must have an exact S6 access binding.
        require(pad != null, "Selected building pad has no exact S6 access binding");
        Map<String, CatalogPlacementTransform.WorldEntranceAnchor> transformed = new TreeMap<>();
        for (CatalogPlacementTransform.WorldEntranceAnchor anchor : placementTransform.entranceAnchors()) {
            // A put that returns a previous value means two anchors share an ID.
            require(transformed.put(anchor.anchorId(), anchor) == null,
                    "Placement transform contains a duplicate entrance ID");
        }
        // Caps entrance work at 256 before any per-entrance projection.
        require(profile.entrances().size() <= 256, "Authored entrance closure exceeds its work budget");
        // Equal sizes plus the per-ID lookups below mean each authored entrance has exactly one
        // transformed anchor.
        require(transformed.size() == profile.entrances().size(),
                "Catalog and placement-transform entrance closures differ");
        Map<String, AuthoredBuildingAccessValidator.AccessProof> authoredProofs =
                Objects.requireNonNull(authoredAccess.proofs.get(inputs.building().buildingId()),
                        "prepared building entrance proofs");
        AuthoredBuildingAccessValidator.ValidationWork priorValidationWork =
                Objects.requireNonNull(authoredAccess.validationWork.get(inputs.building().buildingId()),
                        "prepared building validation work");
        // Prepared proofs must cover the same number of entrances as the catalog profile.
        require(authoredProofs.size() == profile.entrances().size(),
                "Prepared entrance closure differs from catalog");
        for (AuthoredBuildingAccessValidator.AccessProof prepared : authoredProofs.values()) {
            mergePayloads(payloads, prepared.payloadSha256(), inputs.nativeVariant());
        }
        CityBuildingMetadataAdapter.Entrance primaryEntrance = profile.primaryEntrance();
        // The primary entrance must have its own proof even when it is not looked up again.
        Objects.requireNonNull(authoredProofs.get(primaryEntrance.anchorId()), "primary entrance proof");
        Optional<TraderAccess> trader = profile.traderMain()
                .map(anchor -> bindTraderAnchor(anchor, primaryEntrance, placementTransform));

        // Payloads are filled only from proofs, so a non-empty result also guarantees that
        // authoredProofs has an element for iterator().next() below.
        require(!payloads.isEmpty(), "Exact authored access did not read a native payload");
        require(payloads.size() <= 4096, "Exact authored access payload closure exceeds its budget");
        List<PayloadRead> payloadReads = payloads.entrySet().stream()
                .map(entry -> new PayloadRead(entry.getKey().toString(), entry.getValue()))
                .toList();
        AuthoredBuildingAccessValidator.NativePaddingClosure nativePadding = authoredProofs.values().iterator()
                .next().nativePaddingClosure();
        // All proofs must carry one identical padding closure, so it is projected only once.
        require(authoredProofs.values().stream().allMatch(prepared ->
                        prepared.nativePaddingClosure().equals(nativePadding)),
                "Entrance proofs differ on the exact native padding closure");
        ProjectedNativePaddingClosure paddingClosure = projectNativePadding(
                nativePadding,
                placementTransform.frame(),
                placementTransform.rootSha256(),
                inputs.nativeVariant().nativeVariantSha256(),
                inputs.nativeVariant().resourceListRootSha256(),
                inputs.worldPin().minimumY(), inputs.worldPin().maximumYExclusive(),
                payloadReads);
        // Sorting by anchor ID makes projection order, and so the shared connector search work,
        // deterministic.
        List<CityBuildingMetadataAdapter.Entrance> ordered = profile.entrances().stream()
                .sorted(Comparator.comparing(CityBuildingMetadataAdapter.Entrance::anchorId))
                .toList();
        for (CityBuildingMetadataAdapter.Entrance authored : ordered) {
            CityBuildingMetadataAdapter.RoadFrontage frontage = Objects.requireNonNull(
                    profile.roadFrontages().get(authored.roadFrontageId()), "entrance road frontage");
            CatalogPlacementTransform.WorldEntranceAnchor anchor = Objects.requireNonNull(
                    transformed.get(authored.anchorId()), "transformed entrance anchor " + authored.anchorId());
            AuthoredBuildingAccessValidator.AccessProof prepared = Objects.requireNonNull(
                    authoredProofs.get(authored.anchorId()), "raw entrance proof " + authored.anchorId());
            EntranceAccess access = projectEntrance(authored, frontage, anchor, prepared,
                    placementTransform.frame(), pad, network, connectorWork, inputs.pad(), paddingClosure,
                    placementTransform.authoredSourceConservativeBounds(),
                    inputs.worldPin().minimumY(), inputs.worldPin().maximumYExclusive());
            require(entrances.put(authored.anchorId(), access) == null, "Duplicate authored entrance proof ID");
            access.expectedCells().forEach(cell ->
                    requireWorldY(cell.worldPosition(), inputs.worldPin().minimumY(),
                            inputs.worldPin().maximumYExclusive(), "Authored entrance expected cell"));
            requireWorldY(access.firstUnprovenGeneratedHandoff(), inputs.worldPin().minimumY(),
                    inputs.worldPin().maximumYExclusive(), "Authored entrance generated handoff");
            // Each total is checked against its cap as it is added. The route cap is 2^20 cells
            // (1,048,576) and covers both route legs added together.
            routeCells = boundedAdd(routeCells, Math.addExact(
                    access.entranceToFrontage().size(), access.frontageToAuthoredEdge().size()), 1_048_576L,
                    "Authored route closure exceeds its retained-cell budget");
            // Expected cells allow three times the route cap: 3 × 1,048,576 = 3,145,728.
            expectedCells = boundedAdd(expectedCells, access.expectedCells().size(), 3L * 1_048_576L,
                    "Authored expected-cell closure exceeds its retained-cell budget");
            throatStations = boundedAdd(throatStations, access.entranceThroat().centerline().size(), 1_048_576L,
                    "Entrance-throat station closure exceeds its budget");
            connectorStations = boundedAdd(connectorStations,
                    access.publicNetworkConnector().centerline().size(), 1_048_576L,
                    "Generated connector station closure exceeds its budget");
            // Each connector station contributes three width bands, so this cap is 3 × 1,048,576.
            widthBands = boundedAdd(widthBands,
                    Math.multiplyExact(access.publicNetworkConnector().centerline().size(), 3), 3L * 1_048_576L,
                    "Generated connector width-band closure exceeds its budget");
            landings = boundedAdd(landings, access.publicNetworkConnector().landings().size(), 1_051_136L,
                    "Generated connector landing closure exceeds its budget");
            // Each landing contributes nine cells. 9 × 1,051,136 = 9,460,224, matching the landing
            // cap above.
            landingCells = boundedAdd(landingCells,
                    Math.multiplyExact(access.publicNetworkConnector().landings().size(), 9), 9_460_224L,
                    "Generated connector landing-cell closure exceeds its budget");
        }
        // Public-space connectors draw on the same connectorWork as entrances, so candidate counts
        // cover both.
        List<PublicSpaceAccess> publicSpaceAccesses = publicSpaceAccesses(
                pads, roads, network, connectorWork,
                inputs.worldPin().minimumY(),
                inputs.worldPin().maximumYExclusive());
        // At most 1,280 connectors in total, counting entrances and public-space accesses
        // together.
        require(Math.addExact(entrances.size(), publicSpaceAccesses.size()) <= 1_280,
                "Public connector count exceeds its hard budget");
        // These add to the same running totals as entrance connectors, so each cap limits the
        // combined count. Route cells, expected cells and throat stations come only from
        // entrances.
        for (PublicSpaceAccess access : publicSpaceAccesses) {
            connectorStations = boundedAdd(connectorStations, access.publicNetworkConnector().centerline().size(),
                    1_048_576L, "Generated connector station closure exceeds its budget");
            widthBands = boundedAdd(widthBands,
                    Math.multiplyExact(access.publicNetworkConnector().centerline().size(), 3), 3L * 1_048_576L,
                    "Generated connector width-band closure exceeds its budget");
            landings = boundedAdd(landings, access.publicNetworkConnector().landings().size(), 1_051_136L,
                    "Generated connector landing closure exceeds its budget");
            landingCells = boundedAdd(landingCells,
                    Math.multiplyExact(access.publicNetworkConnector().landings().size(), 9), 9_460_224L,
                    "Generated connector landing-cell closure exceeds its budget");
        }

        // Arguments are positional and must follow the WorkCounters field order. The last six
        // values come from the earlier preparation, not from this derivation.
        WorkCounters counters = new WorkCounters(entrances.size(), entrances.size(), routeCells, expectedCells,
                payloadReads.size(), r.blockCount(), r.stateCount(), r.characterCount(), 0, 1,
                roads.bindings().size(), publicSpaceAccesses.size(),
                Math.addExact(entrances.size(), publicSpaceAccesses.size()),
                throatStations, connectorStations, widthBands, landings, landingCells,
                connectorWork.candidateAttempts(), connectorWork.candidateCellVisits(), roads.nodeComparisons(),
                priorValidationWork.enumeratedCells(), priorValidationWork.indexedPayloadReads(),
                priorValidationWork.indexedPayloadBytes(), priorValidationWork.paddingScans(),
                priorValidationWork.paddingCacheHits(), priorValidationWork.paddingCacheWeightBytes());
        // Required runtime mod IDs are sorted so the receipt does not depend on catalog order.
        // Without an edge scope the scope root is empty and its preparation visits are recorded as
        // 0.
        return new Receipt(placementTransform.buildingId(), placementTransform.padId(),
                catalogDemand.rootSha256(), pads.rootSha256(), placementTransform.rootSha256(), network.rootSha256(),
                network.network().rootSha256(), network.corridorDomainRootSha256(), inputs.planningBasis().rootSha256(),
                inputs.worldPin().canonicalRootSha256(),
                catalogDemand.catalogGenerationReceipt().descriptor().revision(),
                inputs.building().catalogRootSha256(),
                catalogDemand.catalogGenerationReceipt().indexSha256(),
                inputs.building().catalogBuildingDefinitionSha256(),
                placementTransform.catalogProfileRootSha256(), inputs.building().rootSha256(),
                placementTransform.resolvedBuildingPadRootSha256(),
                authoredAccess.nativeAssetRootSha256,
                authoredAccess.nativeIndexSha256, inputs.nativeVariant().nativeVariantSha256(),
                inputs.nativeVariant().resourceClosureRootSha256(),
                inputs.nativeVariant().resourceListRootSha256(),
                inputs.nativeVariant().rightsAuthorizationId(),
                inputs.nativeVariant().requiredRuntimeModIds().stream().sorted().toList(),
                nativeResources(inputs.nativeVariant()), r.rootSha256(), placementTransform.lostCities(),
                List.copyOf(entrances.values()), trader, roads.bindings(), publicSpaceAccesses, paddingClosure,
                payloadReads, edgeScope == null ? Optional.empty() : Optional.of(edgeScope.rootSha256()),
                edgeScope == null ? 0L : edgeScope.preparationCellVisits(), counters);
    }

    /**
     * Resolves the native variant for the building from the catalog. The catalog and transform
     * must be non-null before their accessors are called.
     */
    private static BoundInputs bind(TerracedCatalogDemandReceipt catalogDemand,
                                    ExactTerracePadResolver.Receipt pads,
                                    CatalogPlacementTransform.Receipt placementTransform,
                                    ExactTerracedLocalRoadNetworkSolver.Receipt network,
                                    NativeAssetCatalog nativeCatalog) {
        Objects.requireNonNull(nativeCatalog, "bound native catalog");
        Objects.requireNonNull(placementTransform, "catalog placement-transform receipt");
        return bind(catalogDemand, pads, placementTransform, network, nativeCatalog.boundCatalogRootSha256(),
                nativeCatalog.assetRootSha256(), nativeCatalog.requireBoundVariant(placementTransform.buildingId()));
    }

}
