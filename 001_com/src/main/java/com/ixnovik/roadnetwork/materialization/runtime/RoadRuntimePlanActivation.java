/*
 * Validates activation requests for road plans and passes them to the shared
 * RoadRuntimePlanBinding instance, which installs bindings or answers whether a stage may be
 * appended. Request pins a single plan commit, NativeRequest pins a native evidence commit, and
 * StageLineageRequest pins a stage head. Each checks its values in its constructor, so binding
 * code receives checked root hashes and a sorted, duplicate-free list of city ids. NativeRequest
 * runs Request's validation through its base address. All three records can compare themselves
 * with a gateway publication index.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.cities.city.gateway.CityRoadGatewayContractV1;
import com.ixnovik.cities.city.gateway.GatewayPublicationIndexV1;
import com.ixnovik.roadnetwork.materialization.MaterialPaletteSnapshot;
import com.ixnovik.roadnetwork.persistence.NativeEvidenceBundleReopenLimits;
import com.ixnovik.roadnetwork.persistence.NativeEvidenceCommitAddress;
import com.ixnovik.roadnetwork.persistence.RoadPlanCommitAddress;
import com.ixnovik.roadnetwork.persistence.RoadStageCommitReopener;
import com.ixnovik.roadnetwork.persistence.RoadStageHeadStore;
import com.ixnovik.roadnetwork.persistence.VerifiedStructureConnectionRecords;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.server.level.ServerLevel;

/**
 * Static entry points only; the private constructor blocks instances.
 */
public final class RoadRuntimePlanActivation {
    private RoadRuntimePlanActivation() {
    }

    /**
     * Only the request is null-checked here, and the level is passed through unchanged. The result
     * is whatever the binding's install returns.
     */
    public static Optional<RoadRuntimePlanBinding.Binding> activate(
            ServerLevel level,
            Request request) {
        Objects.requireNonNull(request, "request");
        return RoadRuntimePlanBinding.INSTANCE.install(level, request);
    }

    public static Optional<RoadRuntimePlanBinding.Binding> activateNative(
            ServerLevel level,
            NativeRequest request) {
        Objects.requireNonNull(request, "request");
        return RoadRuntimePlanBinding.INSTANCE.installNative(level, request);
    }

    public static Optional<RoadRuntimePlanBinding.Binding> activateStageLineage(
            ServerLevel level,
            StageLineageRequest request) {
        Objects.requireNonNull(request, "request");
        return RoadRuntimePlanBinding.INSTANCE.installStageLineage(level, request);
    }

    /**
     * Both arguments must be non-null, and the answer comes entirely from the binding.
     */
    public static boolean canAppendStage(
            ServerLevel level,
            StageLineageRequest currentHeadRequest,
            NativeEvidenceCommitAddress prospectiveAddress) {
        Objects.requireNonNull(currentHeadRequest, "currentHeadRequest");
        Objects.requireNonNull(prospectiveAddress, "prospectiveAddress");
        return RoadRuntimePlanBinding.INSTANCE.canAppendStage(
                level, currentHeadRequest, prospectiveAddress);
    }

    public record Request(
            RoadPlanCommitAddress address,
            String citiesIndexRootSha256,
            List<String> expectedCityIds,
            MaterialPaletteSnapshot freshPalette,
            Optional<VerifiedStructureConnectionRecords> freshStructureConnections
    ) {
        /**
         * Convenience form with no structure connections, which delegates with Optional.empty().
         */
        public Request(
                RoadPlanCommitAddress address,
                String citiesIndexRootSha256,
                List<String> expectedCityIds,
                MaterialPaletteSnapshot freshPalette
        ) {
            this(address, citiesIndexRootSha256, expectedCityIds, freshPalette, Optional.empty());
        }

        /**
         * A null records argument throws NullPointerException naming freshStructureConnections
         * before the canonical constructor runs.
         */
        public Request(
                RoadPlanCommitAddress address,
                String citiesIndexRootSha256,
                List<String> expectedCityIds,
                MaterialPaletteSnapshot freshPalette,
                VerifiedStructureConnectionRecords freshStructureConnections
        ) {
            this(address, citiesIndexRootSha256, expectedCityIds, freshPalette,
                    Optional.of(Objects.requireNonNull(freshStructureConnections, "freshStructureConnections")));
        }

        /**
         * Parameters are reassigned before the fields are stored. As a result, the stored
         * expectedCityIds is the sorted immutable copy, not the caller's list.
         */
        public Request(
                RoadPlanCommitAddress address,
                String citiesIndexRootSha256,
                List<String> expectedCityIds,
                MaterialPaletteSnapshot freshPalette,
                Optional<VerifiedStructureConnectionRecords> freshStructureConnections
        ) {
            Objects.requireNonNull(address, "address");
            if (!CanonicalSha256.isSha256(citiesIndexRootSha256)) {
                throw new IllegalArgumentException("INVALID_PINNED_CITIES_INDEX_ROOT");
            }
            expectedCityIds = canonicalCityIds(expectedCityIds);
            Objects.requireNonNull(freshPalette, "freshPalette");
            freshStructureConnections = Objects.requireNonNull(
                    freshStructureConnections, "freshStructureConnections");
            this.address = address;
            this.citiesIndexRootSha256 = citiesIndexRootSha256;
            this.expectedCityIds = expectedCityIds;
            this.freshPalette = freshPalette;
            this.freshStructureConnections = freshStructureConnections;
        }

        /**
         * A null index gives false. Visible city ids are taken from the index's city entries in
         * their stored order.
         */
        boolean matches(GatewayPublicationIndexV1 index) {
            return index != null && matchesIndexIdentity(
                    index.canonicalRootSha256(),
                    index.generation().plannedCityIds(),
                    index.cities().stream()
                            .map(GatewayPublicationIndexV1.CityEntry::cityId)
                            .toList());
        }

        boolean matchesIndexIdentity(
                String indexRootSha256,
                List<String> plannedCityIds,
                List<String> visibleCityIds
        ) {
            // Because expectedCityIds is sorted, both index lists must hold exactly the same ids
            // in sorted order. For example, expected [a:x, b:y] does not match visible [b:y, a:x].
            return citiesIndexRootSha256.equals(indexRootSha256)
                    && expectedCityIds.equals(plannedCityIds)
                    && expectedCityIds.equals(visibleCityIds);
        }
    }

    public record NativeRequest(
            NativeEvidenceCommitAddress address,
            String citiesIndexRootSha256,
            List<String> expectedCityIds,
            MaterialPaletteSnapshot freshPalette,
            Optional<VerifiedStructureConnectionRecords> freshStructureConnections,
            NativeEvidenceBundleReopenLimits reopenLimits
    ) {
        public NativeRequest(
                NativeEvidenceCommitAddress address,
                String citiesIndexRootSha256,
                List<String> expectedCityIds,
                MaterialPaletteSnapshot freshPalette
        ) {
            // Defaults to no structure connections and to
            // NativeEvidenceBundleReopenLimits.defaults().
            this(address, citiesIndexRootSha256, expectedCityIds, freshPalette, Optional.empty(),
                    NativeEvidenceBundleReopenLimits.defaults());
        }

        public NativeRequest(
                NativeEvidenceCommitAddress address,
                String citiesIndexRootSha256,
                List<String> expectedCityIds,
                MaterialPaletteSnapshot freshPalette,
                VerifiedStructureConnectionRecords freshStructureConnections
        ) {
            this(address, citiesIndexRootSha256, expectedCityIds, freshPalette,
                    Optional.of(Objects.requireNonNull(freshStructureConnections, "freshStructureConnections")),
                    NativeEvidenceBundleReopenLimits.defaults());
        }

        public NativeRequest(
                NativeEvidenceCommitAddress address,
                String citiesIndexRootSha256,
                List<String> expectedCityIds,
                MaterialPaletteSnapshot freshPalette,
                VerifiedStructureConnectionRecords freshStructureConnections,
                NativeEvidenceBundleReopenLimits reopenLimits
        ) {
            this(address, citiesIndexRootSha256, expectedCityIds, freshPalette,
                    Optional.of(Objects.requireNonNull(freshStructureConnections, "freshStructureConnections")),
                    reopenLimits);
        }

        public NativeRequest(
                NativeEvidenceCommitAddress address,
                String citiesIndexRootSha256,
                List<String> expectedCityIds,
                MaterialPaletteSnapshot freshPalette,
                Optional<VerifiedStructureConnectionRecords> freshStructureConnections,
                NativeEvidenceBundleReopenLimits reopenLimits
        ) {
            // Checked first because address.baseAddress() is dereferenced on the next line.
            Objects.requireNonNull(address, "address");
            // Validation of the shared pins is delegated to the base request.
            Request pins = new Request(address.baseAddress(), citiesIndexRootSha256,
                    expectedCityIds, freshPalette, freshStructureConnections);
            citiesIndexRootSha256 = pins.citiesIndexRootSha256();
            expectedCityIds = pins.expectedCityIds();
            freshPalette = pins.freshPalette();
            freshStructureConnections = pins.freshStructureConnections();
            reopenLimits = Objects.requireNonNull(reopenLimits, "reopenLimits");
            this.address = address;
            this.citiesIndexRootSha256 = citiesIndexRootSha256;
            this.expectedCityIds = expectedCityIds;
            this.freshPalette = freshPalette;
            this.freshStructureConnections = freshStructureConnections;
            this.reopenLimits = reopenLimits;
        }

        /**
         * Rebuilt from fields that are already canonical, so validation passes again and sorting
         * yields the same list.
         */
        Request baseRequest() {
            return new Request(address.baseAddress(), citiesIndexRootSha256, expectedCityIds,
                    freshPalette, freshStructureConnections);
        }
    }

    public record StageLineageRequest(
            RoadStageHeadStore.Scope scope,
            String expectedHeadRootSha256,
            List<String> expectedCityIds,
            Map<String, MaterialPaletteSnapshot> freshPalettes,
            Map<NativeEvidenceCommitAddress, VerifiedStructureConnectionRecords> freshStructureConnections,
            RoadStageCommitReopener.ExpectedPolicies expectedPolicies,
            NativeEvidenceBundleReopenLimits reopenLimits
    ) {
        /**
         * Compact constructor: reassigned parameters become the stored fields.
         */
        public StageLineageRequest {
            Objects.requireNonNull(scope, "scope");
            if (!CanonicalSha256.isSha256(expectedHeadRootSha256)) {
                throw new IllegalArgumentException("INVALID_PINNED_STAGE_HEAD_ROOT");
            }
            expectedCityIds = canonicalCityIds(expectedCityIds);
            // Map.copyOf throws on null keys or values and gives an immutable map.
            freshPalettes = Map.copyOf(Objects.requireNonNull(freshPalettes, "freshPalettes"));
            // Each palette must be keyed by its own root hash.
            if (freshPalettes.isEmpty() || freshPalettes.size() > 2
                    || freshPalettes.entrySet().stream().anyMatch(entry ->
                    !entry.getKey().equals(entry.getValue().rootSha256()))) {
                throw new IllegalArgumentException("INVALID_FRESH_STAGE_PALETTES");
            }
            freshStructureConnections = Map.copyOf(Objects.requireNonNull(
                    freshStructureConnections, "freshStructureConnections"));
            // At most 64 structure proofs are accepted; 65 throws.
            if (freshStructureConnections.size() > 64) {
                throw new IllegalArgumentException("TOO_MANY_STAGE_STRUCTURE_PROOFS");
            }
            Objects.requireNonNull(expectedPolicies, "expectedPolicies");
            Objects.requireNonNull(reopenLimits, "reopenLimits");
        }

        /**
         * Compares the scope's seed, world identity root, dimension and ready index root with the
         * index. City ids are then checked against both the planned and visible lists, as in
         * Request.
         */
        boolean matches(GatewayPublicationIndexV1 index) {
            if (index == null) {
                return false;
            }
            CityRoadGatewayContractV1.WorldIdentity world = index.generation().world();
            return scope.worldSeed() == world.worldSeed()
                    && scope.worldIdentityRootSha256().equals(world.worldIdentityRootSha256())
                    && scope.dimension().equals(world.dimensionId())
                    && scope.readyIndexRootSha256().equals(index.canonicalRootSha256())
                    && expectedCityIds.equals(index.generation().plannedCityIds())
                    && expectedCityIds.equals(index.cities().stream()
                    .map(GatewayPublicationIndexV1.CityEntry::cityId).toList());
        }
    }

    /**
     * Accepts 1 to 256 ids, each non-null and at most 256 characters, matching namespace:path. The
     * namespace allows lowercase letters, digits, underscore, dot and hyphen; the path also allows
     * slash. For example, cities:old_town/north passes, but Cities:x fails on the capital letter.
     */
    private static List<String> canonicalCityIds(List<String> expectedCityIds) {
        Objects.requireNonNull(expectedCityIds, "expectedCityIds");
        if (expectedCityIds.isEmpty() || expectedCityIds.size() > 256) {
            throw new IllegalArgumentException("INVALID_EXPECTED_CITY_COUNT");
        }
        ArrayList<String> canonicalIds = new ArrayList<>(expectedCityIds.size());
        for (String cityId : expectedCityIds) {
            if (cityId == null || cityId.length() > 256
                    || !cityId.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
                throw new IllegalArgumentException("INVALID_EXPECTED_CITY_ID");
            }
            canonicalIds.add(cityId);
        }
        // Sorted so that the caller's ordering does not affect identity matching.
        canonicalIds.sort(String::compareTo);
        // Duplicates are found by set size. For example, [a:x, a:x] gives a set of one against a
        // list of two, which throws.
        if (new HashSet<>(canonicalIds).size() != canonicalIds.size()) {
            throw new IllegalArgumentException("DUPLICATE_EXPECTED_CITY_ID");
        }
        // Returns an immutable copy, so later changes to the caller's list cannot reach the
        // request.
        return List.copyOf(canonicalIds);
    }
}
