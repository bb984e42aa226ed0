package com.ixnovik.cities.city.terrain.v2;

import java.security.MessageDigest;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Holds the receipt for the exact authored public-access closure stage. Every cross-link between
 * the roots, lists and counters is checked once, in the receipt constructor.
 */
public final class ExactAuthoredPublicAccessClosure {

    public enum Stage {
        EXACT_AUTHORED_PUBLIC_ACCESS_CLOSURE
    }

    /**
     * Evidence that one payload was read, keyed by resource ID. The hash must pass the same root
     * check as every other root in the receipt.
     */
    public record PayloadRead(String resourceId, String sha256) {
        public PayloadRead {
            Objects.requireNonNull(resourceId, "read payload resource ID");
            requireRoot(sha256, "read payload");
        }

        /**
         * Each value goes in with its own label, and the call order feeds the digest, so
         * reordering or renaming these changes any root hashed from this record.
         */
        private void writeCanonical(MessageDigest digest) {
            field(digest, "read_payload_resource_id", resourceId);
            field(digest, "read_payload_sha256", sha256);
        }
    }

    public record NativeResourceEvidence(String resourceId, String registryType, String sha256) {
        public NativeResourceEvidence {
            Objects.requireNonNull(resourceId, "native resource ID");
            Objects.requireNonNull(registryType, "native registry type");
            requireRoot(sha256, "native resource payload");
        }

        /**
         * The write order is ID, registry type, then hash. Changing it changes the digest output.
         */
        private void writeCanonical(MessageDigest digest) {
            field(digest, "native_resource_id", resourceId);
            field(digest, "native_resource_registry_type", registryType);
            field(digest, "native_resource_sha256", sha256);
        }
    }

    /**
     * Immutable receipt. List.copyOf rejects null lists and null elements, and it keeps later
     * edits by the caller from reaching the receipt.
     */
    public static final class Receipt {
        private final String buildingId;
        private final String padId;
        private final String catalogDemandReceiptRootSha256;
        private final String exactPadResolutionReceiptRootSha256;
        private final String catalogPlacementTransformRootSha256;
        private final String exactRoadNetworkReceiptRootSha256;
        private final String roadNetworkRootSha256;
        private final String roadCorridorDomainRootSha256;
        private final String planningBasisRootSha256;
        private final String worldPinIdentityRootSha256;
        private final int catalogGeneration;
        private final String catalogRootSha256;
        private final String catalogIndexSha256;
        private final String catalogBuildingDefinitionSha256;
        private final String catalogProfileRootSha256;
        private final String catalogBuildingEvidenceRootSha256;
        private final String resolvedBuildingPadRootSha256;
        private final String nativeAssetRootSha256;
        private final String nativeIndexSha256;
        private final String nativeVariantSha256;
        private final String nativeResourceClosureRootSha256;
        private final String nativeResourceListRootSha256;
        private final String rightsAuthorizationId;
        private final List<String> requiredRuntimeModIds;
        private final List<NativeResourceEvidence> nativeResources;
        private final String activeRegistryRootSha256;
        private final CatalogPlacementTransform.LostCitiesEvidence lostCities;
        private final List<EntranceAccess> entrances;
        private final Optional<TraderAccess> trader;
        private final List<PadAccessBinding> padAccessBindings;
        private final List<PublicSpaceAccess> publicSpaces;
        private final ProjectedNativePaddingClosure nativePadding;
        private final List<PayloadRead> payloadsRead;
        private final Optional<String> connectorEdgeScopeRootSha256;
        private final long connectorEdgeScopePreparationCellVisits;
        private final WorkCounters work;
        private final String rootSha256;

        /**
         * Checks run in dependency order. The roots each check compares against are assigned
         * before the check runs, and the receipt root is computed last.
         */
        private Receipt(String buildingId, String padId, String catalogDemandReceiptRootSha256,
                                 String exactPadResolutionReceiptRootSha256,
                                 String catalogPlacementTransformRootSha256,
                                 String exactRoadNetworkReceiptRootSha256, String roadNetworkRootSha256,
                                 String roadCorridorDomainRootSha256, String planningBasisRootSha256,
                                 String worldPinIdentityRootSha256,
                                 int catalogGeneration, String catalogRootSha256, String catalogIndexSha256,
                                 String catalogBuildingDefinitionSha256, String catalogProfileRootSha256,
                                 String catalogBuildingEvidenceRootSha256,
                                 String resolvedBuildingPadRootSha256, String nativeAssetRootSha256,
                                 String nativeIndexSha256, String nativeVariantSha256,
                                 String nativeResourceClosureRootSha256, String nativeResourceListRootSha256,
                                 String rightsAuthorizationId, List<String> requiredRuntimeModIds,
                                 List<NativeResourceEvidence> nativeResources,
                                 String activeRegistryRootSha256,
                                 CatalogPlacementTransform.LostCitiesEvidence lostCities,
                                 List<EntranceAccess> entrances, Optional<TraderAccess> trader,
                                 List<PadAccessBinding> padAccessBindings,
                                 List<PublicSpaceAccess> publicSpaces,
                                 ProjectedNativePaddingClosure nativePadding,
                                 List<PayloadRead> payloadsRead,
                                 Optional<String> connectorEdgeScopeRootSha256,
                                 long connectorEdgeScopePreparationCellVisits,
                                 WorkCounters work) {
            // The root is validated before the visit check below, because that check reads the
            // mapped Optional. An empty Optional is allowed; a null Optional is not.
            this.connectorEdgeScopeRootSha256 = Objects.requireNonNull(connectorEdgeScopeRootSha256,
                            "connector edge scope root")
                    .map(root -> requireRoot(root, "connector edge scope"));
            // Preparation visits are bounded and present exactly when an edge scope root is present.
            require(connectorEdgeScopePreparationCellVisits >= 0L
                            && connectorEdgeScopePreparationCellVisits <= 33554432L
                            && this.connectorEdgeScopeRootSha256.isPresent()
                            == connectorEdgeScopePreparationCellVisits > 0L,
                    "Connector edge scope preparation evidence is inconsistent");
            this.connectorEdgeScopePreparationCellVisits = connectorEdgeScopePreparationCellVisits;
            this.buildingId = Objects.requireNonNull(buildingId, "building ID");
            this.padId = Objects.requireNonNull(padId, "pad ID");
            this.catalogDemandReceiptRootSha256 = requireRoot(catalogDemandReceiptRootSha256,
                    "catalog-demand receipt");
            this.exactPadResolutionReceiptRootSha256 = requireRoot(
                    exactPadResolutionReceiptRootSha256, "exact pad-resolution receipt");
            this.catalogPlacementTransformRootSha256 = requireRoot(catalogPlacementTransformRootSha256,
                    "catalog placement transform");
            this.exactRoadNetworkReceiptRootSha256 = requireRoot(exactRoadNetworkReceiptRootSha256,
                    "exact S6 local-road receipt");
            this.roadNetworkRootSha256 = requireRoot(roadNetworkRootSha256, "exact S6 road network");
            this.roadCorridorDomainRootSha256 = requireRoot(roadCorridorDomainRootSha256,
                    "exact S6 corridor domain");
            this.planningBasisRootSha256 = requireRoot(planningBasisRootSha256, "planning basis");
            this.worldPinIdentityRootSha256 = requireRoot(worldPinIdentityRootSha256, "world pin identity");
            // A generation of zero or below is rejected.
            require(catalogGeneration >= 1, "Catalog generation is not positive");
            this.catalogGeneration = catalogGeneration;
            this.catalogRootSha256 = requireRoot(catalogRootSha256, "catalog root");
            this.catalogIndexSha256 = requireRoot(catalogIndexSha256, "catalog index");
            this.catalogBuildingDefinitionSha256 = requireRoot(catalogBuildingDefinitionSha256,
                    "catalog building definition");
            this.catalogProfileRootSha256 = requireRoot(catalogProfileRootSha256, "catalog profile");
            this.catalogBuildingEvidenceRootSha256 = requireRoot(catalogBuildingEvidenceRootSha256,
                    "catalog building evidence");
            this.resolvedBuildingPadRootSha256 = requireRoot(resolvedBuildingPadRootSha256,
                    "resolved building pad");
            this.nativeAssetRootSha256 = requireRoot(nativeAssetRootSha256, "native asset root");
            this.nativeIndexSha256 = requireRoot(nativeIndexSha256, "native index");
            this.nativeVariantSha256 = requireRoot(nativeVariantSha256, "native variant");
            this.nativeResourceClosureRootSha256 = requireRoot(nativeResourceClosureRootSha256,
                    "native resource closure");
            this.nativeResourceListRootSha256 = requireRoot(nativeResourceListRootSha256,
                    "native resource-list receipt");
            this.rightsAuthorizationId = Objects.requireNonNull(rightsAuthorizationId,
                    "rights authorization ID");
            this.requiredRuntimeModIds = List.copyOf(requiredRuntimeModIds);
            // Comparing against the sorted, distinct copy enforces ascending order and no repeats
            // in one step. ["a","b"] passes, while ["b","a"] and ["a","a"] fail. An empty list
            // passes.
            require(this.requiredRuntimeModIds.equals(this.requiredRuntimeModIds.stream()
                    .sorted().distinct().toList()), "Required runtime mods are not canonically sorted and unique");
            this.nativeResources = List.copyOf(nativeResources);
            // The list must have 1 to 4096 entries in ascending resourceId order. Only order is
            // compared here; the sort is stable, so equal IDs still compare equal.
            require(!this.nativeResources.isEmpty()
                            && this.nativeResources.size() <= 4096
                            && this.nativeResources.equals(this.nativeResources.stream()
                            .sorted(Comparator.comparing(NativeResourceEvidence::resourceId)).toList()),
                    "Native resource evidence is empty, unbounded or unsorted");
            this.activeRegistryRootSha256 = requireRoot(activeRegistryRootSha256, "active registry");
            this.lostCities = Objects.requireNonNull(lostCities, "Lost Cities evidence");
            this.entrances = List.copyOf(entrances);
            // The list must have 1 to 256 entries, sorted by anchorId, with exactly one marked
            // primary. Zero or two primaries both fail.
            require(!this.entrances.isEmpty() && this.entrances.size() <= 256
                            && this.entrances.equals(this.entrances.stream()
                            .sorted(Comparator.comparing(EntranceAccess::anchorId)).toList())
                            && this.entrances.stream().filter(EntranceAccess::primary).count() == 1,
                    "Entrance evidence is empty, unbounded, unsorted or lacks one primary");
            // Each entrance must carry the root recomputed from its own content.
            this.entrances.forEach(entrance ->
                    requireRootEquals(entrance.rootSha256(), entrance.canonicalRootSha256(),
                            "entrance access evidence"));
            this.trader = Objects.requireNonNull(trader, "trader access")
                    .map(value -> Objects.requireNonNull(value, "trader access value"));
            this.trader.ifPresent(value -> requireRootEquals(value.rootSha256(), value.canonicalRootSha256(),
                    "trader access evidence"));
            this.padAccessBindings = List.copyOf(Objects.requireNonNull(padAccessBindings,
                    "S5/S6 pad-access bindings"));
            // Distinct padIds and distinct accessNodeIds together make the binding a 1:1 map. Two
            // pads can never share an access node.
            require(!this.padAccessBindings.isEmpty()
                            && this.padAccessBindings.size() <= 1024
                            && this.padAccessBindings.equals(this.padAccessBindings.stream()
                            .sorted(Comparator.comparing(PadAccessBinding::padId)).toList())
                            && this.padAccessBindings.stream().map(PadAccessBinding::padId).distinct().count()
                            == this.padAccessBindings.size()
                            && this.padAccessBindings.stream().map(PadAccessBinding::accessNodeId).distinct().count()
                            == this.padAccessBindings.size(),
                    "S5/S6 pad-access bindings are empty, unbounded or not 1:1 canonical");
            // Every binding must point at the same S6 receipt and road network as this receipt.
            this.padAccessBindings.forEach(binding -> {
                requireRootEquals(binding.rootSha256(), binding.canonicalRootSha256(),
                        "S5/S6 pad-access binding");
                requireRootEquals(this.exactRoadNetworkReceiptRootSha256,
                        binding.exactRoadNetworkReceiptRootSha256(), "receipt/pad S6 root");
                requireRootEquals(this.roadNetworkRootSha256, binding.roadNetworkRootSha256(), "receipt/pad network root");
            });
            // toUnmodifiableMap throws on duplicate keys. The uniqueness check above must
            // therefore stay before this line.
            Map<String, PadAccessBinding> bindingByPadId = this.padAccessBindings.stream()
                    .collect(Collectors.toUnmodifiableMap(PadAccessBinding::padId, Function.identity()));
            PadAccessBinding selectedBinding =
                    Optional.ofNullable(bindingByPadId.get(this.padId))
                            .orElseThrow(() -> new IllegalArgumentException(
                                    "Selected building pad is absent from the S5/S6 closure"));
            // The receipt's own pad must be present in the closure and must be a building pad, not
            // a public-space pad.
            require(selectedBinding.padKind() == ExactTerracePadResolver.PadKind.BUILDING,
                    "Selected access closure does not name a building pad");
            // Every entrance connector is tied to the selected building's binding. Its throat must
            // share that binding's corridor domain and the connector's allowed domains, and both
            // roots must agree three ways: receipt, binding and connector.
            this.entrances.forEach(entrance -> {
                GeneratedConnector connector = entrance.publicNetworkConnector();
                require(connectorMatchesBinding(connector, selectedBinding)
                                && entrance.entranceThroat().corridorDomainRootSha256()
                                .equals(selectedBinding.corridorDomainRootSha256())
                                && sameDomains(entrance.entranceThroat().allowedDomains(),
                                connector.allowedDomains())
                                && connector.exactRoadNetworkReceiptRootSha256()
                                .equals(this.exactRoadNetworkReceiptRootSha256)
                                && connector.exactRoadNetworkReceiptRootSha256()
                                .equals(selectedBinding.exactRoadNetworkReceiptRootSha256())
                                && connector.roadNetworkRootSha256().equals(this.roadNetworkRootSha256)
                                && connector.roadNetworkRootSha256().equals(selectedBinding.roadNetworkRootSha256())
                                && connector.rootSha256().equals(connector.canonicalRootSha256()),
                        "Building connector differs from its exact S5/S6 binding");
            });
            this.publicSpaces = List.copyOf(Objects.requireNonNull(publicSpaces,
                    "public-space access closure"));
            // This list may be empty, unlike entrances and bindings. When present, entries are
            // capped at 1024 and must have unique padIds in ascending order.
            require(this.publicSpaces.size() <= 1024
                            && this.publicSpaces.equals(this.publicSpaces.stream()
                            .sorted(Comparator.comparing(PublicSpaceAccess::padId)).toList())
                            && this.publicSpaces.stream().map(PublicSpaceAccess::padId).distinct().count()
                            == this.publicSpaces.size(),
                    "Public-space access closure is unbounded or noncanonical");
            // Set equality requires every PUBLIC_SPACE binding to have exactly one access entry,
            // with no entry for a pad outside the bindings. If no public pads exist, both sides
            // are empty and the check passes.
            require(this.padAccessBindings.stream()
                            .filter(binding -> binding.padKind() == ExactTerracePadResolver.PadKind.PUBLIC_SPACE)
                            .map(PadAccessBinding::padId).collect(Collectors.toUnmodifiableSet())
                            .equals(this.publicSpaces.stream().map(PublicSpaceAccess::padId)
                                    .collect(Collectors.toUnmodifiableSet())),
                    "Public-space access does not close every exact public S5 pad");
            // Once the set check has passed, every space padId has a binding in bindingByPadId.
            this.publicSpaces.forEach(space -> {
                PadAccessBinding binding = Optional.ofNullable(bindingByPadId.get(space.padId()))
                        .orElseThrow(() -> new IllegalArgumentException(
                                "Public-space access lacks its S5/S6 binding"));
                GeneratedConnector connector = space.publicNetworkConnector();
                requireRootEquals(space.rootSha256(), space.canonicalRootSha256(), "public-space access");
                requireRootEquals(connector.rootSha256(), connector.canonicalRootSha256(), "public-space connector");
                // The space must name its binding's own root, and its connector must agree with
                // both the binding and the receipt on the S6 roots.
                require(space.padAccessBindingRootSha256().equals(binding.rootSha256())
                                && connectorMatchesBinding(connector, binding)
                                && connector.exactRoadNetworkReceiptRootSha256()
                                .equals(this.exactRoadNetworkReceiptRootSha256)
                                && connector.exactRoadNetworkReceiptRootSha256()
                                .equals(binding.exactRoadNetworkReceiptRootSha256())
                                && connector.roadNetworkRootSha256().equals(this.roadNetworkRootSha256)
                                && connector.roadNetworkRootSha256().equals(binding.roadNetworkRootSha256()),
                        "Public-space connector differs from its exact S5/S6 binding");
            });
            this.nativePadding = Objects.requireNonNull(nativePadding, "projected native padding closure");
            requireRootEquals(this.nativePadding.rootSha256(),
                    this.nativePadding.canonicalRootSha256(), "projected native padding closure");
            // The padding must be derived from the same placement transform, native variant and
            // resource list as this receipt.
            require(this.nativePadding.catalogPlacementTransformRootSha256()
                            .equals(this.catalogPlacementTransformRootSha256)
                            && this.nativePadding.nativeVariantSha256().equals(this.nativeVariantSha256)
                            && this.nativePadding.nativeResourceListRootSha256()
                            .equals(this.nativeResourceListRootSha256),
                    "Projected native padding differs from its transform/native roots");
            // Written cells are collected into a set, so each connector cell is tested with a
            // single lookup.
            Set<CatalogPlacementTransform.WorldPosition> paddedNativeCells =
                    this.nativePadding.writes().stream()
                            .map(ProjectedNativePaddingWrite::worldPosition)
                            .collect(Collectors.toUnmodifiableSet());
            // Each entrance throat must cite this exact padding closure. Its connector must avoid
            // every padded cell.
            this.entrances.forEach(entrance -> {
                requireRootEquals(this.nativePadding.rootSha256(),
                        entrance.entranceThroat().projectedNativePaddingRootSha256(),
                        "receipt/entrance-throat native padding");
                require(connectorCells(entrance.publicNetworkConnector()).stream()
                                .noneMatch(paddedNativeCells::contains),
                        "Building connector intersects exact native padding");
            });
            this.payloadsRead = List.copyOf(payloadsRead);
            // The list must have 1 to 4096 read records in ascending resourceId order.
            require(!this.payloadsRead.isEmpty() && this.payloadsRead.size() <= 4096
                            && this.payloadsRead.equals(this.payloadsRead.stream()
                            .sorted(Comparator.comparing(PayloadRead::resourceId)).toList()),
                    "Read payload evidence is empty, unbounded or unsorted");
            // List equality requires the same records in the same order as the padding closure
            // read them, not just the same set.
            require(this.nativePadding.payloadsRead().equals(this.payloadsRead),
                    "Projected native padding payloads differ from receipt payloads");
            Set<String> nativeResourceIds = this.nativeResources.stream()
                    .map(NativeResourceEvidence::resourceId).collect(Collectors.toUnmodifiableSet());
            // Every payload read must belong to this receipt's native resource list.
            require(this.payloadsRead.stream().allMatch(payload ->
                            nativeResourceIds.contains(payload.resourceId())),
                    "Read payload evidence escapes the exact native variant");
            this.work = Objects.requireNonNull(work, "work counters");
            // Each counter must equal a count recomputed from the retained lists. Connectors cover
            // entrances plus public spaces, so 2 entrances and 3 public spaces require
            // connectorCount 5. Both payload-read counters must equal payloadsRead.size().
            require(work.entranceCount() == this.entrances.size()
                            && work.payloadReadCount() == this.payloadsRead.size()
                            && work.nativePaddingCellsEnumerated() == this.nativePadding.cellsInspected()
                            && work.nativePayloadReadCount() == this.payloadsRead.size()
                            && work.nativePayloadByteCount() == this.nativePadding.validatedPayloadBytes()
                            && work.boundedSearchCount() == this.entrances.size()
                            && work.padAccessBindingCount() == this.padAccessBindings.size()
                            && work.publicSpaceAccessCount() == this.publicSpaces.size()
                            && work.connectorCount() == this.entrances.size() + this.publicSpaces.size()
                            && work.entranceThroatStationCount() == this.entrances.stream()
                            .mapToLong(entrance -> entrance.entranceThroat().centerline().size()).sum()
                            && work.connectorStationCount() == Stream.concat(
                            this.entrances.stream().map(EntranceAccess::publicNetworkConnector),
                            this.publicSpaces.stream().map(PublicSpaceAccess::publicNetworkConnector))
                            .mapToLong(connector -> connector.centerline().size()).sum()
                            && work.connectorLandingCount() == Stream.concat(
                            this.entrances.stream().map(EntranceAccess::publicNetworkConnector),
                            this.publicSpaces.stream().map(PublicSpaceAccess::publicNetworkConnector))
                            .mapToLong(connector -> connector.landings().size()).sum(),
                    "Work counters differ from retained closure");
            // receiptRoot is handed this, so it must run after every field is assigned. Moved
            // earlier, it would see unset fields.
            rootSha256 = receiptRoot(this);
        }

        /**
         * The schema string and revision are fixed for the class. Both name revision 20 and should
         * change together.
         */
        public String schema() { return "dtc-cities:exact-authored-public-access-closure:v20-spawn-landing-reservation"; }
        public int revision() { return 20; }
        public Stage stage() { return Stage.EXACT_AUTHORED_PUBLIC_ACCESS_CLOSURE; }
        /**
         * Every receipt reports itself as provisional and non-authorizing, never runtime-eligible,
         * and free of world reads, chunk loads and forced loads.
         */
        public ExactTerrainPatch.Status status() { return ExactTerrainPatch.Status.PROVISIONAL_NON_AUTHORIZING; }
        public boolean runtimeEligible() { return false; }
        public boolean authorizesMaterialization() { return false; }
        public boolean usesWorldReads() { return false; }
        public boolean usesChunkLoads() { return false; }
        public boolean usesForcedLoads() { return false; }
        public String buildingId() { return buildingId; }
        public String padId() { return padId; }
        public String catalogDemandReceiptRootSha256() { return catalogDemandReceiptRootSha256; }
        public String exactPadResolutionReceiptRootSha256() { return exactPadResolutionReceiptRootSha256; }
        public String catalogPlacementTransformRootSha256() { return catalogPlacementTransformRootSha256; }
        public String exactRoadNetworkReceiptRootSha256() { return exactRoadNetworkReceiptRootSha256; }
        public String roadNetworkRootSha256() { return roadNetworkRootSha256; }
        public String roadCorridorDomainRootSha256() { return roadCorridorDomainRootSha256; }
        public String planningBasisRootSha256() { return planningBasisRootSha256; }
        public String worldPinIdentityRootSha256() { return worldPinIdentityRootSha256; }
        public int catalogGeneration() { return catalogGeneration; }
        public String catalogRootSha256() { return catalogRootSha256; }
        public String catalogIndexSha256() { return catalogIndexSha256; }
        public String catalogBuildingDefinitionSha256() { return catalogBuildingDefinitionSha256; }
        public String catalogProfileRootSha256() { return catalogProfileRootSha256; }
        public String catalogBuildingEvidenceRootSha256() { return catalogBuildingEvidenceRootSha256; }
        public String resolvedBuildingPadRootSha256() { return resolvedBuildingPadRootSha256; }
        public String nativeAssetRootSha256() { return nativeAssetRootSha256; }
        public String nativeIndexSha256() { return nativeIndexSha256; }
        public String nativeVariantSha256() { return nativeVariantSha256; }
        public String nativeResourceClosureRootSha256() { return nativeResourceClosureRootSha256; }
        public String nativeResourceListRootSha256() { return nativeResourceListRootSha256; }
        public String rightsAuthorizationId() { return rightsAuthorizationId; }
        /**
         * The source pack ID and the known pack ID return the same constant.
         */
        public String sourcePackId() { return "mod/b7_cities,b7_settlements,b7_roads,b7_biomes"; }
        public String knownPackNamespace() { return "neoforge"; }
        public String knownPackId() { return "mod/b7_cities,b7_settlements,b7_roads,b7_biomes"; }
        public List<String> requiredRuntimeModIds() { return requiredRuntimeModIds; }
        public List<NativeResourceEvidence> nativeResources() { return nativeResources; }
    }
}
