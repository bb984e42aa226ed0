package com.ixnovik.cities.city.terrain.v2;
import com.ixnovik.cities.city.catalog.CityBuildingMetadataAdapter;
import com.ixnovik.cities.city.materialization.ActiveBlockRegistrySnapshot;
import com.ixnovik.cities.city.surface.AuthoredBuildingAccessValidator;
import com.ixnovik.cities.city.terrace.model.TerracedCatalogDemandReceipt;
import com.ixnovik.cities.city.terrace.runtime.publication.TerracedWorldPinIdentity;
import com.ixnovik.cities.natural.runtime.NativeAssetCatalog;

import java.security.MessageDigest;
import java.util.Collections;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

public final class ExactAuthoredPublicAccessClosure {

    public enum Stage { EXACT_AUTHORED_PUBLIC_ACCESS_CLOSURE }

    public static final class PadAccessBinding {
        private final String padId, ownerId, publicSpaceKind, padRootSha256,
                accessNodeId, accessNodeRootSha256, networkNodeRootSha256, sidewalkPortId,
                sidewalkPortRootSha256, accessLinkId, routedLinkRootSha256, corridorDomainRootSha256,
                exactRoadNetworkReceiptRootSha256, roadNetworkRootSha256, rootSha256;
        private final ExactTerracePadResolver.PadKind padKind;
        private final CityBuildingMetadataAdapter.Direction facing;
        private final CatalogPlacementTransform.WorldPosition worldPosition, sidewalkPortCenter;
        private final List<CatalogPlacementTransform.WorldPosition> sidewalkPortSurfaceCells;
        private final List<HorizontalDomain> accessLinkDomains;

        private PadAccessBinding(ExactTerracePadResolver.ResolvedPad pad,
                ExactTerracedLocalRoadNetworkSolver.AccessNode access,
                ExactTerracedLocalRoadNetworkSolver.SidewalkPort port,
                ExactTerracedLocalRoadNetworkSolver.RoutedLink link, String networkNodeRootSha256,
                String exactRoadNetworkReceiptRootSha256, String roadNetworkRootSha256) {
            Objects.requireNonNull(port, "S6 sidewalk port");
            Objects.requireNonNull(link, "S6 sidewalk routed link");
            padId = pad.id();
            ownerId = pad.ownerId();
            padKind = pad.kind();
            // Pads that are not public-space pads get an empty kind string. That empty string is
            // still hashed as public_space_kind.
            publicSpaceKind = pad instanceof ExactTerracePadResolver.ResolvedPublicSpacePad publicSpacePad
                    ? publicSpacePad.publicSpaceKind().name() : "";
            facing = access.facing();
            // The access position is narrowed with int casts before it becomes a world position.
            // These narrowed values are the ones hashed as world_x, world_y and world_z.
            worldPosition = new CatalogPlacementTransform.WorldPosition((int) access.position().x(),
                    (int) access.position().surfaceY(), (int) access.position().z());
            padRootSha256 = padRoot(pad);
            accessNodeId = access.id();
            accessNodeRootSha256 = requireRoot(port.accessNodeRootSha256(), "S6 access node");
            this.networkNodeRootSha256 = requireRoot(networkNodeRootSha256, "S6 network node");
            // The port has to name this pad, this access node and this facing, must match its own
            // recomputed root, and must point at this routed link and its corridor domain. Any
            // mismatch rejects the whole binding.
            require(port.padId().equals(padId) && port.accessNodeId().equals(accessNodeId)
                            && port.facing() == facing && port.rootSha256()
                            .equals(port.canonicalRootSha256())
                            && port.accessLinkId().equals(link.id())
                            && port.routedLinkRootSha256().equals(link.rootSha256())
                            && port.corridorDomainRootSha256().equals(link.corridorDomainRootSha256()),
                    "S5/S6 binding differs from its exact sidewalk port/access link");
            sidewalkPortId = port.id();
            sidewalkPortRootSha256 = requireRoot(port.rootSha256(), "S6 sidewalk port");
            accessLinkId = port.accessLinkId();
            routedLinkRootSha256 = requireRoot(link.rootSha256(), "S6 sidewalk routed link");
            corridorDomainRootSha256 = requireRoot(link.corridorDomainRootSha256(), "S6 sidewalk corridor domain");
            sidewalkPortCenter = ExactAuthoredPublicAccessClosure.worldPosition(port.center());
            sidewalkPortSurfaceCells = port.surfaceCells().stream().map(ExactAuthoredPublicAccessClosure::worldPosition)
                    .sorted(Comparator.comparingInt(CatalogPlacementTransform.WorldPosition::x)
                            .thenComparingInt(CatalogPlacementTransform.WorldPosition::z)
                            .thenComparingInt(CatalogPlacementTransform.WorldPosition::y)).toList();
            // The sort by x, then z, then y fixes the cell order whatever order the port lists
            // them in, so the hash loop in canonicalRoot stays stable. Exactly three cells are
            // required, and the middle one must be the port center. For example, cells at x 9, 10
            // and 11 on one z and y only pass if the center is x 10.
            require(sidewalkPortSurfaceCells.size() == 3 && sidewalkPortSurfaceCells.get(1).equals(sidewalkPortCenter),
                    "S6 sidewalk port is not one exact canonical three-cell band");
            accessLinkDomains = ExactAuthoredPublicAccessClosure.routedHorizontalDomains(link);
            this.exactRoadNetworkReceiptRootSha256 = requireRoot(exactRoadNetworkReceiptRootSha256, "S6 road receipt");
            this.roadNetworkRootSha256 = requireRoot(roadNetworkRootSha256, "S6 road network");
            // This must stay the last assignment. canonicalRoot reads every field directly, so
            // moving it earlier would hash nulls or throw.
            rootSha256 = canonicalRoot(this);
        }

        public String padId() { return padId; }
        public String ownerId() { return ownerId; }
        public ExactTerracePadResolver.PadKind padKind() { return padKind; }
        public String publicSpaceKind() { return publicSpaceKind; }
        public CityBuildingMetadataAdapter.Direction facing() { return facing; }
        public CatalogPlacementTransform.WorldPosition worldPosition() { return worldPosition; }
        public String padRootSha256() { return padRootSha256; }
        public String accessNodeId() { return accessNodeId; }
        public String accessNodeRootSha256() { return accessNodeRootSha256; }
        public String networkNodeRootSha256() { return networkNodeRootSha256; }
        public String sidewalkPortId() { return sidewalkPortId; }
        public String sidewalkPortRootSha256() { return sidewalkPortRootSha256; }
        public String accessLinkId() { return accessLinkId; }
        public String routedLinkRootSha256() { return routedLinkRootSha256; }
        public String corridorDomainRootSha256() { return corridorDomainRootSha256; }
        public CatalogPlacementTransform.WorldPosition sidewalkPortCenter() { return sidewalkPortCenter; }
        public List<CatalogPlacementTransform.WorldPosition> sidewalkPortSurfaceCells() { return sidewalkPortSurfaceCells; }
        public List<HorizontalDomain> accessLinkDomains() { return accessLinkDomains; }
        public String exactRoadNetworkReceiptRootSha256() { return exactRoadNetworkReceiptRootSha256; }
        public String roadNetworkRootSha256() { return roadNetworkRootSha256; }
        public String rootSha256() { return rootSha256; }
        /**
         * This recomputes the root from the current fields, so comparing it with rootSha256
         * re-verifies the stored value.
         */
        public String canonicalRootSha256() { return canonicalRoot(this); }

        /**
         * Field names, their order and the schema string define the binding root. Changing any of
         * them changes every stored root, even when the inputs are identical. List counts are
         * written before their elements so one list's end cannot be confused with the next field.
         */
        private static String canonicalRoot(PadAccessBinding binding) {
            MessageDigest d = ExactTerrainSourceDescriptor.sha256();
            field(d, "schema", "dtc-cities:s5-s6-pad-access-binding:v2");
            field(d, "pad_id", binding.padId); field(d, "owner_id", binding.ownerId);
            field(d, "pad_kind", binding.padKind.name()); field(d, "public_space_kind", binding.publicSpaceKind);
            field(d, "facing", binding.facing.name()); field(d, "world_x", binding.worldPosition.x());
            field(d, "world_y", binding.worldPosition.y()); field(d, "world_z", binding.worldPosition.z());
            field(d, "pad_root_sha256", binding.padRootSha256); field(d, "access_node_id", binding.accessNodeId);
            field(d, "access_node_root_sha256", binding.accessNodeRootSha256);
            field(d, "network_node_root_sha256", binding.networkNodeRootSha256);
            field(d, "sidewalk_port_id", binding.sidewalkPortId);
            field(d, "sidewalk_port_root_sha256", binding.sidewalkPortRootSha256);
            field(d, "access_link_id", binding.accessLinkId);
            field(d, "routed_link_root_sha256", binding.routedLinkRootSha256);
            field(d, "corridor_domain_root_sha256", binding.corridorDomainRootSha256);
            field(d, "sidewalk_port_center_x", binding.sidewalkPortCenter.x());
            field(d, "sidewalk_port_center_y", binding.sidewalkPortCenter.y());
            field(d, "sidewalk_port_center_z", binding.sidewalkPortCenter.z());
            field(d, "sidewalk_port_cell_count", binding.sidewalkPortSurfaceCells.size());
            for (CatalogPlacementTransform.WorldPosition cell : binding.sidewalkPortSurfaceCells) {
                field(d, "sidewalk_port_cell_x", cell.x());
                field(d, "sidewalk_port_cell_y", cell.y());
                field(d, "sidewalk_port_cell_z", cell.z());
            }
            field(d, "access_link_domain_count", binding.accessLinkDomains.size());
            binding.accessLinkDomains.forEach(domain -> domain.writeCanonical(d));
            field(d, "exact_road_network_receipt_root_sha256", binding.exactRoadNetworkReceiptRootSha256);
            field(d, "road_network_root_sha256", binding.roadNetworkRootSha256);
            return HexFormat.of().formatHex(d.digest());
        }
        /**
         * A parent digest takes in only this binding's root, not its individual fields.
         */
        private void writeCanonical(MessageDigest digest) { field(digest, "pad_access_binding_root_sha256", rootSha256); }
    }

    public record PayloadRead(String resourceId, String sha256) {
        public PayloadRead {
            // A payload read needs a non-null resource ID and a hash that passes requireRoot.
            Objects.requireNonNull(resourceId, "read payload resource ID"); requireRoot(sha256, "read payload");
        }

        private void writeCanonical(MessageDigest digest) {
            field(digest, "read_payload_resource_id", resourceId);
            field(digest, "read_payload_sha256", sha256);
        }
    }

    public static final class PreparedAuthoredAccess {
        private final String catalogDemandReceiptRootSha256, catalogGenerationRootSha256,
                nativeAssetRootSha256, nativeIndexSha256, rootSha256;
        private final ActiveBlockRegistrySnapshot registry;
        private final Map<String, TerracedCatalogDemandReceipt.CatalogBuildingEvidence> buildings;
        private final Map<String, NativeAssetCatalog.BoundVariantReceipt> variants;
        private final Map<String, Map<String, AuthoredBuildingAccessValidator.AccessProof>> proofs;
        private final Map<String, AuthoredBuildingAccessValidator.ValidationWork> validationWork;

        private PreparedAuthoredAccess(TerracedCatalogDemandReceipt demand,
                ActiveBlockRegistrySnapshot registry, NativeAssetCatalog nativeAssets,
                Function<ResourceLocation, Optional<Resource>> exactResources,
                AuthoredBuildingAccessValidator.CellSemantics semantics,
                List<TerracedCatalogDemandReceipt.CatalogBuildingEvidence> exactBuildings) {
            Objects.requireNonNull(demand, "catalog-demand receipt");
            this.registry = Objects.requireNonNull(registry, "captured registry evidence");
            Objects.requireNonNull(nativeAssets, "bound native catalog");
            Objects.requireNonNull(exactResources, "exact native resource lookup");
            Objects.requireNonNull(semantics, "owner-thread block-state semantics");
            // Only a genuine catalog-demand receipt that is neither runtime eligible nor
            // authorizing is accepted here.
            require(demand.stage() == TerracedCatalogDemandReceipt.Stage.CATALOG_DEMAND_RECEIPT
                            && !demand.runtimeEligible() && !demand.authorizesMaterialization(),
                    "Prepared authored access requires genuine non-authorizing catalog evidence");
            catalogDemandReceiptRootSha256 = demand.rootSha256();
            catalogGenerationRootSha256 = nativeAssets.boundCatalogRootSha256();
            nativeAssetRootSha256 = nativeAssets.assetRootSha256();
            nativeIndexSha256 = nativeAssets.indexSha256();
            TerracedWorldPinIdentity pin = demand.planningBasis().worldPinIdentity();
            // The registry, catalog generation and native assets must all agree with the demand's
            // world pin and with each other before any building is processed.
            requireRootEquals(pin.activeRegistryRootSha256(), registry.rootSha256(), "prepared registry/world pin");
            requireRootEquals(demand.catalogGenerationReceipt().descriptor().rootSha256(),
                    catalogGenerationRootSha256, "prepared catalog/native generation");
            requireRootEquals(pin.worldCatalogPin().rootSha256(), catalogGenerationRootSha256, "prepared world/catalog");
            requireRootEquals(pin.nativeAssets().rootSha256(), nativeAssetRootSha256, "prepared world/native assets");
            // The building set must be non-empty and no larger than the demanded catalog.
            // Membership and uniqueness are checked per building below.
            require(!exactBuildings.isEmpty() && exactBuildings.size() <= demand.catalogBuildings().size(),
                    "Prepared authored building closure differs from its actual demanded catalog");
            // TreeMaps keep every map in key order, so iteration and any hashing over them do not
            // depend on input order.
            var orderedBuildings = new java.util.TreeMap<String, TerracedCatalogDemandReceipt.CatalogBuildingEvidence>();
            var orderedVariants = new java.util.TreeMap<String, NativeAssetCatalog.BoundVariantReceipt>();
            var orderedProofs = new java.util.TreeMap<String, Map<String, AuthoredBuildingAccessValidator.AccessProof>>();
            var orderedWork = new java.util.TreeMap<String, AuthoredBuildingAccessValidator.ValidationWork>();
            for (var building : exactBuildings) {
                // put returns null only for the first building with a given ID, so a repeated ID
                // fails here.
                require(demand.catalogBuildings().contains(building)
                                && orderedBuildings.put(building.buildingId(), building) == null,
                        "Prepared authored building is foreign or duplicated");
                NativeAssetCatalog.BoundVariantReceipt variant = nativeAssets.requireBoundVariant(building.buildingId());
                requireVariantEquals(building.nativeVariant(), variant);
                requireRootEquals(building.catalogRootSha256(), catalogGenerationRootSha256,
                        "prepared building/catalog");
                requireRootEquals(building.nativeAssetRootSha256(), nativeAssetRootSha256,
                        "prepared building/native");
                orderedVariants.put(building.buildingId(), variant);

                CityBuildingMetadataAdapter.Profile profile = building.profile();
                // Each building needs between 1 and 256 entrances.
                require(!profile.entrances().isEmpty() && profile.entrances().size() <= 256,
                        "Prepared authored entrance closure exceeds its existing work budget");
                var entranceProofs = new java.util.TreeMap<String, AuthoredBuildingAccessValidator.AccessProof>();
                // Resource locations are ordered by their string form, so payload order is
                // deterministic.
                var payloads = new java.util.TreeMap<ResourceLocation, String>(
                        java.util.Comparator.comparing(ResourceLocation::toString));
                long routeCells = 0, evaluatedCells = 0;
                // The validation session is closed when this block ends. Its work is read inside
                // the block, before it closes.
                try (var validation = AuthoredBuildingAccessValidator.openValidationSession(nativeAssets, exactResources)) {
                    // Entrances are proved in anchor ID order, which keeps proof and payload
                    // merging order stable.
                    for (var entrance : profile.entrances().stream()
                            .sorted(java.util.Comparator.comparing(
                                    CityBuildingMetadataAdapter.Entrance::anchorId)).toList()) {
                        // An entrance whose road frontage ID is absent from the profile fails here
                        // with a NullPointerException.
                        var frontage = Objects.requireNonNull(profile.roadFrontages().get(entrance.roadFrontageId()));
                        var proof = prove(withAccess(profile.toCandidate(), accessMetadata(profile, entrance, frontage)),
                                building, validation, semantics);
                        mergePayloads(payloads, proof.payloadSha256(), variant);
                        require(entranceProofs.put(entrance.anchorId(), proof) == null,
                                "Duplicate prepared entrance ID");
                        // Math.addExact throws if the two leg sizes overflow an int. The running
                        // total is held to 1048576 route cells. Both counters are declared inside
                        // the building loop, so these budgets apply per building.
                        routeCells = boundedAdd(routeCells, Math.addExact(proof.route().entranceToFrontage().size(),
                                proof.route().frontageToEdge().size()), 1048576L,
                                "Prepared authored route budget exceeded");
                        // The expected-cell budget is 3145728, three times the route budget, and
                        // is also counted per building.
                        evaluatedCells = boundedAdd(evaluatedCells, proof.route().expectedCells().size(),
                                3145728L, "Prepared authored expected-cell budget exceeded");
                    }
                    orderedWork.put(building.buildingId(), validation.work());
                }
                // firstEntry cannot be null here because there is at least one entrance and each
                // one adds a proof. Every entrance proof must then carry the same native padding
                // closure as the first, in anchor ID order.
                AuthoredBuildingAccessValidator.NativePaddingClosure padding =
                        entranceProofs.firstEntry().getValue().nativePaddingClosure();
                require(entranceProofs.values().stream().allMatch(one -> one.nativePaddingClosure().equals(padding)),
                        "Prepared entrances differ on their actual native padding");
                orderedProofs.put(building.buildingId(), Collections.unmodifiableMap(entranceProofs));
            }
            buildings = Collections.unmodifiableMap(orderedBuildings);
            variants = Collections.unmodifiableMap(orderedVariants);
            proofs = Collections.unmodifiableMap(orderedProofs);
            validationWork = Collections.unmodifiableMap(orderedWork);
            // This runs after all maps are assigned, because preparedAuthoredRoot reads them from
            // this instance.
            rootSha256 = preparedAuthoredRoot(this);
        }
        public String rootSha256() { return rootSha256; }
        public String catalogDemandReceiptRootSha256() { return catalogDemandReceiptRootSha256; }
        /**
         * Prepared access is evidence only. It is never runtime eligible and never authorizes
         * materialization.
         */
        public boolean runtimeEligible() { return false; }
        public boolean authorizesMaterialization() { return false; }
    }

}
