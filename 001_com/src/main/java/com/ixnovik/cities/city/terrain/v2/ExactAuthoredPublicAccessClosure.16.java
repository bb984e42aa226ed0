package com.ixnovik.cities.city.terrain.v2;
import com.ixnovik.cities.city.terrace.model.TerracedCityRequirementSet;

import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

public final class ExactAuthoredPublicAccessClosure {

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
        WORLD_HEIGHT,
    }

    /**
     * Thrown when every attempted connector route from a sidewalk port to a public-space pad was
     * rejected. It carries per-reason counts and one entry per rejected route, and its root digest
     * ties them together.
     */
    static final class PublicConnectorScopeFailure extends IllegalArgumentException {
        private final ExactTerracePadResolver.ResolvedPublicSpacePad pad;
        private final ExactTerracedLocalRoadNetworkSolver.SidewalkPort port;
        private final String terrainRoot;
        private final String padRoot;
        private final String networkRoot;
        private final String routedRoot;
        private final String scopeRoot;
        private final Map<ConnectorRejectionReason, Long> reasons;
        private final List<String> routeRejections;
        private final long attempts;
        private final long visits;
        private final String root;

        private PublicConnectorScopeFailure(
                PreparedConnectorTerrain terrain,
                String networkRoot,
                ExactTerracePadResolver.ResolvedPublicSpacePad pad,
                ExactTerracedLocalRoadNetworkSolver.SidewalkPort port,
                ExactTerracedLocalRoadNetworkSolver.RoutedLink link,
                String scopeRoot,
                ConnectorGeometryRejection rejection,
                long attempts,
                long visits) {
            // The geometry rejection's message becomes this message and is also hashed into the
            // root, and the rejection is kept as the cause.
            super(rejection.getMessage(), rejection);
            this.pad = pad;
            this.port = port;
            this.terrainRoot = terrain.terrain.rootSha256();
            this.padRoot = terrain.pads.rootSha256();
            this.networkRoot = networkRoot;
            this.routedRoot = link.rootSha256();
            this.scopeRoot = scopeRoot;
            this.reasons = rejection.reasons;
            this.routeRejections = immutablePublicConnectorRouteRejections(rejection.routeRejections);
            this.attempts = attempts;
            this.visits = visits;
            // Checks run after the fields are assigned, so they test the stored route-rejection
            // list rather than the argument.
            requireConnectorSearchBudget(attempts, visits);
            // Every attempt must fall under exactly one reason. For example, LANDING_SAFE_GRADE=2
            // and WORLD_HEIGHT=1 requires attempts == 3 and three route rejections. Zero attempts
            // are refused.
            require(
                    attempts > 0L
                            && reasons.values().stream().mapToLong(Long::longValue).sum() == attempts,
                    "Public scope rejection does not close every actual attempted route");
            require(
                    routeRejections.size() == attempts,
                    "Public scope diagnostic does not retain every actual rejected route");
            MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
            // Both schema strings are part of the digest, so changing either one changes every
            // failure root.
            field(digest, "schema", "dtc-cities:public-connector-scope-failure:v2-route-rejections");
            field(digest, "s7_schema",
                    "dtc-cities:exact-authored-public-access-closure:v20-spawn-landing-reservation");
            field(digest, "scope_root", scopeRoot);
            // The digest follows the map's iteration order, so the same counts in a different
            // order give a different root.
            reasons.forEach((reason, count) -> {
                field(digest, "reason", reason.name());
                field(digest, "count", count.longValue());
            });
            field(digest, "attempts", attempts);
            field(digest, "visits", visits);
            // Pad, port, terrain, pad and routed roots are kept as fields but not hashed. The root
            // covers only the scope root, counts, message and route rejections.
            field(digest, "message", getMessage());
            // The count is hashed before the entries so that the list length is fixed in the
            // digest.
            field(digest, "route_rejection_count", routeRejections.size());
            routeRejections.forEach(rejected -> field(digest, "route_rejection", rejected));
            this.root = HexFormat.of().formatHex(digest.digest());
        }

        String padId() {
            return pad.id();
        }

        String accessNodeId() {
            return port.accessNodeId();
        }

        String accessLinkId() {
            return port.accessLinkId();
        }

        String sidewalkPortRootSha256() {
            return port.rootSha256();
        }

        String terrainDerivationRootSha256() {
            return terrainRoot;
        }

        String padResolutionRootSha256() {
            return padRoot;
        }

        String networkRootSha256() {
            return networkRoot;
        }

        String routedLinkRootSha256() {
            return routedRoot;
        }

        String scopeRootSha256() {
            return scopeRoot;
        }

        String rootSha256() {
            return root;
        }

        Map<ConnectorRejectionReason, Long> rejectionReasons() {
            return reasons;
        }

        List<String> routeRejections() {
            return routeRejections;
        }

        long candidateAttemptCount() {
            return attempts;
        }

        long candidateCellVisitCount() {
            return visits;
        }

        /** Checks whether a connector from the port at this elevation keeps landing-safe grade capacity. */
        private boolean acceptsElevation(double elevation, ConnectorSearchWork work) {
            // The elevation must be a whole number before the int cast below, so a fractional
            // value fails instead of being truncated.
            requireIntegral(elevation, "public scope feedback elevation");
            CatalogPlacementTransform.WorldPosition start =
                    new CatalogPlacementTransform.WorldPosition(
                            port.center().x(), (int) elevation, port.center().z());
            // The pad access point sits one block below the pad surface. Math.subtractExact throws
            // rather than wrapping at Integer.MIN_VALUE.
            CatalogPlacementTransform.WorldPosition padAccess =
                    new CatalogPlacementTransform.WorldPosition(
                            pad.accessX(), Math.subtractExact(pad.surfaceY(), 1), pad.accessZ());
            // The far edges are origin plus size. For example, origin x=10 with width 4 gives maxX
            // 14. Math.addExact throws on int overflow.
            TerracedCoarseLayoutSolver.BlockRect padBounds =
                    new TerracedCoarseLayoutSolver.BlockRect(
                            pad.origin().x(),
                            pad.origin().z(),
                            Math.addExact(pad.origin().x(), pad.width()),
                            Math.addExact(pad.origin().z(), pad.depth()));
            // Only the first engineered start is tested, and List.getFirst throws if no start is
            // produced.
            return hasLandingSafeConnectorGradeCapacity(
                    engineeredPublicConnectorStarts(
                            padAccess, padBounds, start, port.facing(), work).getFirst(),
                    start,
                    port.facing(),
                    work);
        }
    }

    /** Binds one public-space pad to its exact S5/S6 access binding and generated connector. */
    public static final class PublicSpaceAccess {
        private final String padId;
        private final String ownerId;
        private final TerracedCityRequirementSet.PublicSpaceKind kind;
        private final String padAccessBindingRootSha256;
        private final GeneratedConnector publicNetworkConnector;
        private final String rootSha256;

        private PublicSpaceAccess(
                ExactTerracePadResolver.ResolvedPublicSpacePad pad,
                PadAccessBinding binding,
                GeneratedConnector publicNetworkConnector) {
            // The pad, its S5/S6 binding and the connector must agree on pad ID, owner, kind and
            // access node. The kind is compared by enum name because the binding stores it as a
            // string.
            require(
                    binding.padId().equals(pad.id())
                            && binding.ownerId().equals(pad.ownerId())
                            && binding.publicSpaceKind().equals(pad.publicSpaceKind().name())
                            && publicNetworkConnector.padId().equals(pad.id())
                            && publicNetworkConnector.accessNodeId().equals(binding.accessNodeId()),
                    "Public-space closure differs from its exact S5/S6 binding");
            this.padId = pad.id();
            this.ownerId = pad.ownerId();
            this.kind = pad.publicSpaceKind();
            this.padAccessBindingRootSha256 = binding.rootSha256();
            this.publicNetworkConnector = publicNetworkConnector;
            // The root is computed once here. canonicalRootSha256 recomputes it from the current
            // fields, so the two values can be compared.
            this.rootSha256 = canonicalRoot(this);
        }

        public String padId() {
            return padId;
        }

        public String ownerId() {
            return ownerId;
        }

        public TerracedCityRequirementSet.PublicSpaceKind kind() {
            return kind;
        }

        public String padAccessBindingRootSha256() {
            return padAccessBindingRootSha256;
        }

        public GeneratedConnector publicNetworkConnector() {
            return publicNetworkConnector;
        }

        public String rootSha256() {
            return rootSha256;
        }

        public String canonicalRootSha256() {
            return canonicalRoot(this);
        }

        private static String canonicalRoot(PublicSpaceAccess access) {
            MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
            field(digest, "schema", "dtc-cities:exact-public-space-access:v1");
            field(digest, "pad_id", access.padId);
            field(digest, "owner_id", access.ownerId);
            field(digest, "kind", access.kind.name());
            field(digest, "pad_access_binding_root_sha256", access.padAccessBindingRootSha256);
            // The connector enters the digest only through its own root, so any change inside it
            // has to show up in that root.
            field(
                    digest,
                    "generated_connector_root_sha256",
                    access.publicNetworkConnector.rootSha256());
            return HexFormat.of().formatHex(digest.digest());
        }

        private void writeCanonical(MessageDigest digest) {
            // Only the root is written, so a receipt digest depends on these fields only through
            // canonicalRoot.
            field(digest, "public_space_access_root_sha256", rootSha256);
        }
    }

    /** Native resource identified by its ID, registry type and payload hash. */
    public record NativeResourceEvidence(String resourceId, String registryType, String sha256) {
        /**
         * IDs must be non-null and the payload hash must pass requireRoot, so no evidence record
         * exists without a checked hash.
         */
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

    /** Payload read from a resource, identified by its hash. */
    public record PayloadRead(String resourceId, String sha256) {
        /**
         * A read payload always has a resource ID and a checked hash.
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
    }

}
