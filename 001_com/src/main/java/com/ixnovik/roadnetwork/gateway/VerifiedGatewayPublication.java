/*
 * Holds a verified gateway publication for one city in one dimension: the world seed and identity
 * root, the contract root, the ownership guard and the city's endpoint list. The package-private
 * constructor validates roots and resource IDs and requires the city id to carry a fixed namespace
 * prefix. It also rejects one hard-coded contract root and checks that the guard and every
 * endpoint share the publication's dimension, city and contract. The capability flags report
 * persisted contract verification only, never runtime identity, observed cells, reads or writes.
 */
package com.ixnovik.roadnetwork.gateway;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.List;
import java.util.Objects;

public final class VerifiedGatewayPublication {
    private final long worldSeed;
    private final String worldIdentityRootSha256;
    private final String dimension;
    private final String cityId;
    private final String contractRootSha256;
    private final GatewayOwnershipGuard ownershipGuard;
    private final List<CityGatewayEndpoint> endpoints;

    VerifiedGatewayPublication(
            long worldSeed,
            String worldIdentityRootSha256,
            String dimension,
            String cityId,
            String contractRootSha256,
            GatewayOwnershipGuard ownershipGuard,
            List<CityGatewayEndpoint> endpoints) {
        this.worldSeed = worldSeed;
        this.worldIdentityRootSha256 = requireRoot(worldIdentityRootSha256);
        // Both IDs must have the namespace:path form; a separate error code per field shows which
        // one failed.
        this.dimension = requireResourceId(dimension, "INVALID_GATEWAY_CAPABILITY_DIMENSION");
        this.cityId = requireResourceId(cityId, "INVALID_GATEWAY_CAPABILITY_CITY");
        this.contractRootSha256 = requireRoot(contractRootSha256);
        this.ownershipGuard = Objects.requireNonNull(ownershipGuard, "ownershipGuard");
        // List.copyOf gives an immutable snapshot, so later changes to the caller's list do not
        // show here, and it rejects null entries.
        this.endpoints = List.copyOf(Objects.requireNonNull(endpoints, "endpoints"));
        // City ids outside the b7_cities namespace are refused even when they are well formed.
        if (!cityId.startsWith("b7_cities:")) {
            throw new IllegalArgumentException("GATEWAY_CAPABILITY_CITY_NOT_OWNED_BY_CITIES");
        }
        // One specific contract root is refused outright, with its own error code.
        if ("a993e2faae3a31e84363189b1c0d035782f8a886cf16e2632e142398b17e4100".equals(contractRootSha256)) {
            throw new IllegalArgumentException("FIXTURE_HAS_NO_PRODUCTIVE_CAPABILITY");
        }
        // An empty endpoint list fails here. Otherwise every endpoint must match this city,
        // contract root and dimension, and the guard must cover the same dimension.
        if (!dimension.equals(ownershipGuard.dimensionId())
                || endpoints.isEmpty()
                ||
                endpoints.stream()
                        .anyMatch(
                                endpoint ->
                                        !cityId.equals(endpoint.cityId())
                                                || !contractRootSha256.equals(endpoint.contractRootSha256())
                                                || !dimension.equals(endpoint.node().dimension()))) {
            throw new IllegalArgumentException("GATEWAY_CAPABILITY_CONTENT_MISMATCH");
        }
    }

    public long worldSeed() {
        return worldSeed;
    }

    public String worldIdentityRootSha256() {
        return worldIdentityRootSha256;
    }

    public String dimension() {
        return dimension;
    }

    public String cityId() {
        return cityId;
    }

    public String contractRootSha256() {
        return contractRootSha256;
    }

    public GatewayOwnershipGuard ownershipGuard() {
        return ownershipGuard;
    }

    public List<CityGatewayEndpoint> endpoints() {
        return endpoints;
    }

    /**
     * Returns true for every instance, while the four flags below return false for every instance.
     */
    public boolean persistedContractVerified() {
        return true;
    }

    public boolean runtimeWorldIdentityVerified() {
        return false;
    }

    public boolean physicalGatewayCellsObserved() {
        return false;
    }

    public boolean authorizesWorldReads() {
        return false;
    }

    public boolean authorizesWorldWrites() {
        return false;
    }

    private static String requireRoot(String value) {
        if (!CanonicalSha256.isSha256(value)) {
            throw new IllegalArgumentException("INVALID_GATEWAY_CAPABILITY_ROOT");
        }
        return value;
    }

    /**
     * A null value throws NullPointerException; a malformed or over-long value throws
     * IllegalArgumentException carrying the given code.
     */
    private static String requireResourceId(String value, String code) {
        Objects.requireNonNull(value, "resourceId");
        if (value.length() > 256 || !value.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
            throw new IllegalArgumentException(code);
        }
        return value;
    }
}
