package com.ixnovik.cities.city.terrain.v2;

import com.ixnovik.cities.city.catalog.CityBuildingMetadataAdapter;
import com.ixnovik.cities.city.model.PrimaryTraderSite;
import com.ixnovik.cities.city.planning.CityBuildingCandidate;
import com.ixnovik.cities.city.surface.AuthoredBuildingAccessValidator;
import com.ixnovik.cities.city.terrace.runtime.publication.TerracedWorldPinIdentity;
import com.ixnovik.cities.natural.runtime.NativeAssetCatalog;

import java.security.MessageDigest;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import net.minecraft.resources.ResourceLocation;

/**
 * Static helpers that project authored source-local cells into world coordinates, check catalog
 * and variant evidence against each other, and fold receipts and pads into SHA-256 hex roots.
 */
public final class ExactAuthoredPublicAccessClosure {

    private static ProjectedCell projectCell(AuthoredBuildingAccessValidator.ExpectedCell cell,
            CatalogPlacementTransform.CoordinateFrame frame) {
        SourcePosition source = source(cell.localPosition());
        return new ProjectedCell(source, project(source, frame), cell.blockState(), cell.openable());
    }

    private static ProjectedNativePaddingClosure projectNativePadding(
            AuthoredBuildingAccessValidator.NativePaddingClosure closure,
            CatalogPlacementTransform.CoordinateFrame frame, String resourceClosureRoot,
            String projectedWritesRoot, String paddingRoot, int buildYMin, int buildYMax,
            List<PayloadRead> payloadsRead) {
        Objects.requireNonNull(closure, "exact native padding closure");
        // Budgets are checked before any projection work: at most 65536 writes, and a
        // cells-inspected count from 0 to 8388608 inclusive.
        require(closure.writes().size() <= 65536
                && closure.cellsInspected() >= 0L
                && closure.cellsInspected() <= 8388608L,
                "Exact native padding closure exceeds its retained work budget");
        // Sorting by source position makes the list order independent of the closure's own write
        // order. Writes at equal positions keep their incoming order, because sorted is stable on
        // ordered streams.
        List<ProjectedNativePaddingWrite> writes = closure.writes().stream()
                .map(write -> projectNativePaddingWrite(write, frame))
                .sorted(Comparator.comparing(ProjectedNativePaddingWrite::sourcePosition))
                .toList();
        // Each projected world Y must lie inside the build range.
        writes.forEach(write -> requireWorldY(write.worldPosition(), buildYMin, buildYMax,
                "Projected native padding write"));
        // Entries are ordered by the string form of the resource ID, so the list comparison below
        // also compares order. The caller's payloadsRead must hold the same entries in this same
        // sorted order.
        List<PayloadRead> validatedPayloadReads = closure.payloadSha256().entrySet().stream()
                .sorted(Map.Entry.comparingByKey(Comparator.comparing(ResourceLocation::toString)))
                .map(entry -> new PayloadRead(entry.getKey().toString(), entry.getValue())).toList();
        require(validatedPayloadReads.equals(payloadsRead),
                "Native padding payload closure differs from the S7 payload closure");
        return new ProjectedNativePaddingClosure(resourceClosureRoot, projectedWritesRoot, paddingRoot,
                writes, closure.cellsInspected(), closure.validatedPayloadBytes(),
                validatedPayloadReads);
    }

    private static ProjectedNativePaddingWrite projectNativePaddingWrite(
            AuthoredBuildingAccessValidator.NativePaddingWrite write, CatalogPlacementTransform.CoordinateFrame frame) {
        SourcePosition source = source(write.localPosition());
        return new ProjectedNativePaddingWrite(source, project(source, frame), write.blockState());
    }

    /// Map one source-local cell to world coordinates through the projection frame.
    private static CatalogPlacementTransform.WorldPosition project(SourcePosition source,
            CatalogPlacementTransform.CoordinateFrame frame) {
        // The horizontal projection depends on the source envelope size and rotation, so both
        // frame fields must describe the same source as the position. addExact throws
        // ArithmeticException on int overflow instead of wrapping past the world edge.
        var horizontal = CatalogPlacementTransform.projectHorizontal(source.x(), source.z(),
                frame.sourceEnvelopeWidth(), frame.sourceEnvelopeDepth(), frame.rotation());
        return new CatalogPlacementTransform.WorldPosition(Math.addExact(frame.padOrigin().x(), horizontal.x()),
                CatalogPlacementTransform.projectVertical(source.y(), frame.absoluteSourceOffsetY()),
                Math.addExact(frame.padOrigin().z(), horizontal.z()));
    }

    /**
     * Convenience overload that takes the anchor, position and facing from the entrance.
     */
    private static CityBuildingCandidate.BuildingAccessMetadata accessMetadata(
            CityBuildingMetadataAdapter.Profile profile, CityBuildingMetadataAdapter.Entrance entrance,
            CityBuildingMetadataAdapter.RoadFrontage frontage) {
        return accessMetadata(profile, entrance.anchorId(), entrance.position(),
                entrance.facing(), frontage);
    }

    private static CityBuildingCandidate.BuildingAccessMetadata accessMetadata(
            CityBuildingMetadataAdapter.Profile profile, String anchorId,
            CityBuildingMetadataAdapter.LocalPosition position,
            CityBuildingMetadataAdapter.Direction facing,
            CityBuildingMetadataAdapter.RoadFrontage frontage) {
        // The footprint bounds come from the profile, not from the frontage. Allowed rotations
        // become an unmodifiable set, so any that map to the same direction collapse to one entry.
        return new CityBuildingCandidate.BuildingAccessMetadata(
                point(profile.nativeFootprint().sourceMinimum()),
                point(profile.nativeFootprint().sourceMaximum()), anchorId,
                point(position), plannerDirection(facing),
                frontage.connectorId(), point(frontage.position()),
                plannerDirection(frontage.side()), frontage.connectionCategory(),
                frontage.connectorWidth(), frontage.requiredRoadProfile().toString(),
                frontage.requiredLotWidth(), frontage.distanceToRoadEdge(),
                frontage.roadSurfaceY(), frontage.allowedRotations().stream()
                .map(ExactAuthoredPublicAccessClosure::plannerDirection).collect(Collectors.toUnmodifiableSet()));
    }

    private static CityBuildingCandidate withAccess(CityBuildingCandidate candidate,
            CityBuildingCandidate.BuildingAccessMetadata access) {
        // Every other field is copied unchanged and only the access metadata is replaced. A new
        // component in CityBuildingCandidate has to be added here too, or this constructor call
        // stops compiling.
        return new CityBuildingCandidate(candidate.buildingId(), candidate.multibuildingId(),
                candidate.category(), candidate.placementBand(), candidate.allowedLocationRoles(),
                candidate.capGroup(), candidate.capLimit(), candidate.widthChunks(),
                candidate.depthChunks(), candidate.tileBuildings(), candidate.traderMetadata(),
                Optional.of(access));
    }

    private static PrimaryTraderSite.Direction plannerDirection(CityBuildingMetadataAdapter.Direction value) {
        // The two Direction enums are matched by constant name. A name missing from
        // PrimaryTraderSite.Direction throws IllegalArgumentException.
        return PrimaryTraderSite.Direction.valueOf(value.name());
    }

    private static CityBuildingCandidate.LocalPoint point(CityBuildingMetadataAdapter.LocalPosition value) {
        return new CityBuildingCandidate.LocalPoint(value.x(), value.y(), value.z());
    }

    private static SourcePosition source(CityBuildingMetadataAdapter.LocalPosition value) {
        return new SourcePosition(value.x(), value.y(), value.z());
    }

    private static SourcePosition source(CityBuildingCandidate.LocalPoint value) {
        return new SourcePosition(value.x(), value.y(), value.z());
    }

    private static SourcePosition offset(SourcePosition source,
            CityBuildingMetadataAdapter.Direction direction) {
        // North is -Z, south is +Z, east is +X and west is -X. For example, (5, 64, 5) offset
        // NORTH gives (5, 64, 4). At Integer.MIN_VALUE or MAX_VALUE the exact arithmetic throws
        // instead of wrapping.
        return switch (direction) {
            case NORTH -> new SourcePosition(source.x(), source.y(), Math.subtractExact(source.z(), 1));
            case EAST -> new SourcePosition(Math.addExact(source.x(), 1), source.y(), source.z());
            case SOUTH -> new SourcePosition(source.x(), source.y(), Math.addExact(source.z(), 1));
            case WEST -> new SourcePosition(Math.subtractExact(source.x(), 1), source.y(), source.z());
        };
    }

    private static CatalogPlacementTransform.WorldPosition offset(
            CatalogPlacementTransform.WorldPosition world,
            CityBuildingMetadataAdapter.Direction direction) {
        return switch (direction) {
            case NORTH -> new CatalogPlacementTransform.WorldPosition(world.x(), world.y(),
                    Math.subtractExact(world.z(), 1));
            case EAST -> new CatalogPlacementTransform.WorldPosition(Math.addExact(world.x(), 1), world.y(), world.z());
            case SOUTH -> new CatalogPlacementTransform.WorldPosition(world.x(), world.y(),
                    Math.addExact(world.z(), 1));
            case WEST -> new CatalogPlacementTransform.WorldPosition(Math.subtractExact(world.x(), 1), world.y(), world.z());
        };
    }

    /**
     * Each added payload must be a resource declared by the variant and carry that resource's
     * digest. A repeated ID is accepted only when its digest matches the one already held. If a
     * later entry fails, target keeps the entries inserted before it.
     */
    private static void mergePayloads(Map<ResourceLocation, String> target,
            Map<ResourceLocation, String> addition,
            NativeAssetCatalog.BoundVariantReceipt variant) {
        Map<ResourceLocation, NativeAssetCatalog.ResourceReceipt> declared =
                new TreeMap<>(Comparator.comparing(ResourceLocation::toString));
        variant.resources().forEach(resource -> declared.put(resource.resourceId(), resource));
        for (Map.Entry<ResourceLocation, String> entry : addition.entrySet()) {
            NativeAssetCatalog.ResourceReceipt resource = declared.get(entry.getKey());
            require(resource != null && resource.sha256().equals(entry.getValue()),
                    "Read payload is outside or differs from the exact native variant: " + entry.getKey());
            String previous = target.putIfAbsent(entry.getKey(), entry.getValue());
            require(previous == null || previous.equals(entry.getValue()),
                    "Read payload digests disagree for " + entry.getKey());
            // Checked after each insert, so the 4097th distinct ID is the one that fails.
            require(target.size() <= 4096, "Exact authored access payload closure exceeds its budget");
        }
    }

    private static List<NativeResourceEvidence> nativeResources(
            NativeAssetCatalog.BoundVariantReceipt variant) {
        // Resource order follows the variant's own list, and that order is hashed into the receipt
        // root.
        require(variant.resources().size() <= 4096,
                "Native variant resource closure exceeds its receipt budget");
        return variant.resources().stream()
                .map(resource -> new NativeResourceEvidence(
                        resource.resourceId().toString(), resource.registryType(), resource.sha256()))
                .toList();
    }

    /**
     * Every root, the rights ID, the runtime mod IDs, the entry and the full resource list must
     * match. Any one difference rejects the variant.
     */
    private static void requireVariantEquals(NativeAssetCatalog.BoundVariantReceipt expected,
            NativeAssetCatalog.BoundVariantReceipt observed) {
        requireRootEquals(expected.catalogRootSha256(), observed.catalogRootSha256(), "catalog/native variant");
        requireRootEquals(expected.nativeAssetRootSha256(), observed.nativeAssetRootSha256(),
                "native asset/native variant");
        requireRootEquals(expected.nativeVariantSha256(), observed.nativeVariantSha256(), "native variant digest");
        requireRootEquals(expected.resourceClosureRootSha256(), observed.resourceClosureRootSha256(),
                "native resource closure");
        requireRootEquals(expected.resourceListRootSha256(), observed.resourceListRootSha256(),
                "native resource-list receipt");
        require(expected.rightsAuthorizationId().equals(observed.rightsAuthorizationId())
                && expected.requiredRuntimeModIds().equals(observed.requiredRuntimeModIds())
                && expected.entry().equals(observed.entry())
                && expected.resources().equals(observed.resources()),
                "Catalog evidence and bound native variant differ");
    }

    /**
     * Only the runtime and materialization roots are compared.
     */
    private static void requireLostCitiesEquals(CatalogPlacementTransform.LostCitiesEvidence placement,
            TerracedWorldPinIdentity.LostCitiesBinding identity) {
        require(placement.runtimeRootSha256().equals(identity.runtimeRootSha256())
                && placement.materializationRootSha256().equals(identity.materializationRootSha256()),
                "Placement transform and world pin Lost Cities evidence differ");
    }

    /**
     * Example: boundedAdd(10, 5, 20) returns 15, while boundedAdd(10, 15, 20) fails. A negative
     * right operand is rejected even when the sum is within the limit. Overflow throws
     * ArithmeticException from addExact before the require runs.
     */
    private static long boundedAdd(long left, long right, long limit, String message) {
        long result = Math.addExact(left, right);
        require(right >= 0L && result <= limit, message);
        return result;
    }

    /**
     * The root covers field names, values and their exact order. Renaming, reordering or inserting
     * a field changes every root this produces. Each list is preceded by its count, and the
     * optional trader by a presence flag, so element boundaries cannot shift between neighbouring
     * fields.
     */
    private static String receiptRoot(Receipt receipt) {
        MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
        field(digest, "schema", receipt.schema());
        field(digest, "revision", receipt.revision());
        field(digest, "stage", receipt.stage().name());
        field(digest, "status", receipt.status().name());
        field(digest, "runtime_eligible", receipt.runtimeEligible());
        field(digest, "authorizes_materialization", receipt.authorizesMaterialization());
        field(digest, "uses_world_reads", receipt.usesWorldReads());
        field(digest, "uses_chunk_loads", receipt.usesChunkLoads());
        field(digest, "uses_forced_loads", receipt.usesForcedLoads());
        field(digest, "building_id", receipt.buildingId());
        field(digest, "pad_id", receipt.padId());
        field(digest, "catalog_demand_receipt_root_sha256", receipt.catalogDemandReceiptRootSha256());
        field(digest, "exact_pad_resolution_receipt_root_sha256", receipt.exactPadResolutionReceiptRootSha256());
        field(digest, "catalog_placement_transform_root_sha256", receipt.catalogPlacementTransformRootSha256());
        field(digest, "exact_road_network_receipt_root_sha256", receipt.exactRoadNetworkReceiptRootSha256());
        // An absent scope root is hashed as the literal "not_preflighted".
        field(digest, "connector_edge_scope_root_sha256",
                receipt.connectorEdgeScopeRootSha256().orElse("not_preflighted"));
        field(digest, "connector_edge_scope_preparation_cell_visits",
                receipt.connectorEdgeScopePreparationCellVisits());
        field(digest, "road_network_root_sha256", receipt.roadNetworkRootSha256());
        field(digest, "road_corridor_domain_root_sha256", receipt.roadCorridorDomainRootSha256());
        field(digest, "planning_basis_root_sha256", receipt.planningBasisRootSha256());
        field(digest, "world_pin_identity_root_sha256", receipt.worldPinIdentityRootSha256());
        field(digest, "catalog_generation", receipt.catalogGeneration());
        field(digest, "catalog_root_sha256", receipt.catalogRootSha256());
        field(digest, "catalog_index_sha256", receipt.catalogIndexSha256());
        field(digest, "catalog_building_definition_sha256", receipt.catalogBuildingDefinitionSha256());
        field(digest, "catalog_profile_root_sha256", receipt.catalogProfileRootSha256());
        field(digest, "catalog_building_evidence_root_sha256", receipt.catalogBuildingEvidenceRootSha256());
        field(digest, "resolved_building_pad_root_sha256", receipt.resolvedBuildingPadRootSha256());
        field(digest, "native_asset_root_sha256", receipt.nativeAssetRootSha256());
        field(digest, "native_index_sha256", receipt.nativeIndexSha256());
        field(digest, "native_variant_sha256", receipt.nativeVariantSha256());
        field(digest, "native_resource_closure_root_sha256", receipt.nativeResourceClosureRootSha256());
        field(digest, "native_resource_list_root_sha256", receipt.nativeResourceListRootSha256());
        field(digest, "rights_authorization_id", receipt.rightsAuthorizationId());
        field(digest, "source_pack_id", receipt.sourcePackId());
        field(digest, "known_pack_namespace", receipt.knownPackNamespace());
        field(digest, "known_pack_id", receipt.knownPackId());
        field(digest, "active_registry_root_sha256", receipt.activeRegistryRootSha256());
        field(digest, "lost_cities_runtime_root_sha256", receipt.lostCities().runtimeRootSha256());
        field(digest, "lost_cities_materialization_root_sha256", receipt.lostCities().materializationRootSha256());
        field(digest, "required_runtime_mod_count", receipt.requiredRuntimeModIds().size());
        receipt.requiredRuntimeModIds().forEach(id -> field(digest, "required_runtime_mod_id", id));
        field(digest, "native_resource_count", receipt.nativeResources().size());
        receipt.nativeResources().forEach(resource -> resource.writeCanonical(digest));
        field(digest, "entrance_access_count", receipt.entrances().size());
        receipt.entrances().forEach(access -> access.writeCanonical(digest));
        field(digest, "trader_access_present", receipt.trader().isPresent());
        receipt.trader().ifPresent(trader -> trader.writeCanonical(digest));
        field(digest, "pad_access_binding_count",
                receipt.padAccessBindings().size());
        receipt.padAccessBindings().forEach(binding -> binding.writeCanonical(digest));
        field(digest, "public_space_access_count", receipt.publicSpaces().size());
        receipt.publicSpaces().forEach(access -> access.writeCanonical(digest));
        // The native padding is a single element, so no count is written before it.
        receipt.nativePadding().writeCanonical(digest);
        field(digest, "payload_read_count", receipt.payloadsRead().size());
        receipt.payloadsRead().forEach(payload -> payload.writeCanonical(digest));
        field(digest, "runtime_cell_audit_passed", receipt.runtimeCellAuditPassed());
        field(digest, "complete_public_access_passed", receipt.completePublicAccessPassed());
        // Gates are written in OpenGate declaration order, not in the set's iteration order. Equal
        // sets therefore always hash identically.
        Set<OpenGate> gates = receipt.openGates();
        field(digest, "open_gate_count", gates.size());
        for (OpenGate gate : OpenGate.values()) {
            if (gates.contains(gate)) field(digest, "open_gate", gate.name());
        }
        receipt.work().writeCanonical(digest);
        return HexFormat.of().formatHex(digest.digest());
    }

    /**
     * A null value throws NullPointerException, with the field name as its message.
     */
    private static void field(MessageDigest digest, String name, String value) {
        ExactTerrainSourceDescriptor.put(digest, name);
        ExactTerrainSourceDescriptor.put(digest, Objects.requireNonNull(value, name));
    }

    private static void field(MessageDigest digest, String name, int value) {
        ExactTerrainSourceDescriptor.put(digest, name);
        ExactTerrainSourceDescriptor.put(digest, value);
    }

    private static void field(MessageDigest digest, String name, long value) {
        ExactTerrainSourceDescriptor.put(digest, name);
        ExactTerrainSourceDescriptor.put(digest, value);
    }

    /**
     * A boolean is hashed as the int 1 or 0 under its name, so true hashes exactly like an int
     * field of 1 with the same name.
     */
    private static void field(MessageDigest digest, String name, boolean value) {
        field(digest, name, value ? 1 : 0);
    }

    /**
     * The schema and the shared pad fields come first, then the fields for the concrete subtype.
     * Any pad that is neither a building pad nor a public-space pad is rejected instead of being
     * hashed without its subtype fields.
     */
    private static String padRoot(ExactTerracePadResolver.ResolvedPad pad) {
        MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
        field(digest, "schema", "dtc-cities:s5-resolved-pad-binding:v1");
        field(digest, "id", pad.id());
        field(digest, "owner_id", pad.ownerId());
        field(digest, "kind", pad.kind().name());
        field(digest, "origin_x", pad.origin().x());
        field(digest, "origin_z", pad.origin().z());
        field(digest, "width", pad.width());
        field(digest, "depth", pad.depth());
        field(digest, "surface_y", pad.surfaceY());
        if (pad instanceof ExactTerracePadResolver.ResolvedBuildingPad building) {
            field(digest, "zone_pool_id", building.zonePoolId());
            field(digest, "building_id", building.buildingId());
            field(digest, "multibuilding_id", building.multibuildingId());
            field(digest, "catalog_building_evidence_root_sha256", building.catalogBuildingEvidenceRootSha256());
            field(digest, "rotation", building.rotation().name());
            field(digest, "width_tiles", building.widthTiles());
            field(digest, "depth_tiles", building.depthTiles());
            field(digest, "access_x", building.accessX());
            field(digest, "access_z", building.accessZ());
            field(digest, "access_facing", building.accessFacing().name());
            field(digest, "primary_road_frontage_id", building.primaryRoadFrontageId());
            field(digest, "primary_road_frontage_x", building.primaryRoadFrontageX());
            field(digest, "primary_road_frontage_z", building.primaryRoadFrontageZ());
            field(digest, "primary_road_frontage_side", building.primaryRoadFrontageSide().name());
            field(digest, "primary_trader", building.primaryTrader());
            field(digest, "inside_city", building.insideCity());
            field(digest, "distance_from_city_border_blocks", building.distanceFromCityBorderBlocks());
        } else if (pad instanceof ExactTerracePadResolver.ResolvedPublicSpacePad space) {
            field(digest, "public_space_kind", space.publicSpaceKind().name());
            field(digest, "access_x", space.accessX());
            field(digest, "access_z", space.accessZ());
        } else {
            throw new IllegalArgumentException("Unknown resolved-pad implementation");
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    /**
     * The constructor rejects a null ID or registry type and runs the payload digest through
     * requireRoot.
     */
    public record NativeResourceEvidence(String resourceId, String registryType, String sha256) {
        public NativeResourceEvidence {
            Objects.requireNonNull(resourceId, "native resource ID");
            Objects.requireNonNull(registryType, "native registry type");
            requireRoot(sha256, "native resource payload");
        }

        private void writeCanonical(MessageDigest digest) {
            field(digest, "native_resource_id", resourceId);
            field(digest, "native_resource_registry_type", registryType);
            field(digest, "native_resource_sha256", sha256);
        }
    }

    /**
     * Declaration order is the order in which gates enter the receipt root. Reordering the
     * constants changes the roots.
     */
    public enum OpenGate {
        GENERATED_CELL_COLLISION, GENERATED_CELL_SUPPORT, TRADER_INTERNAL_ACCESS,
        MATERIAL_REGISTRY, WORLD_MATERIALIZATION, RUNTIME_REOPEN
    }

    /// Exact payload identity read for the closure.
    public record PayloadRead(String resourceId, String sha256) {
        /**
         * Construction rejects a null resource ID and runs the digest through requireRoot.
         */
        public PayloadRead {
            Objects.requireNonNull(resourceId, "read payload resource ID");
            requireRoot(sha256, "read payload");
        }

        private void writeCanonical(MessageDigest digest) {
            field(digest, "read_payload_resource_id", resourceId);
            field(digest, "read_payload_sha256", sha256);
        }
    }

    /// Immutable source-local coordinate.
    public record SourcePosition(int x, int y, int z) implements Comparable<SourcePosition> {
        /**
         * Ordering is defined by SOURCE_POSITION_ORDER. Sorting projected writes by source
         * position relies on it.
         */
        @Override public int compareTo(SourcePosition other) { return SOURCE_POSITION_ORDER.compare(this, other); }
        /**
         * Writes x, y and z in that order, each under the given prefix.
         */
        private void writeCanonical(MessageDigest digest, String prefix) { field(digest, prefix + "_x", x); field(digest, prefix + "_y", y); field(digest, prefix + "_z", z); }
    }
}
