/*
 * Holds the caller's expected world, city and contract root for one gateway read and rejects
 * malformed values at construction, so importers can compare its fields without further
 * validation.
 */
package com.ixnovik.roadnetwork.gateway;

import java.util.Objects;

/** Expected world, city and contract binding for one Cities gateway read. */
public record ExpectedCityGatewayBinding(
        long worldSeed,
        String dimensionId,
        int minimumY,
        int maximumYExclusive,
        String worldIdentityRootSha256,
        String cityId,
        String contractRootSha256
) {
    public ExpectedCityGatewayBinding {
        dimensionId = requireResourceId(dimensionId, "dimensionId");
        cityId = requireResourceId(cityId, "cityId");
        // After the format check, the city must also lie in the b7_cities namespace; for example,
        // b7_cities:north_gate passes.
        if (!cityId.startsWith("b7_cities:")) {
            throw new IllegalArgumentException("cityId is not owned by b7_cities");
        }
        // Empty or inverted height ranges are refused; equal bounds such as 64 and 64 also fail.
        if (minimumY >= maximumYExclusive) {
            throw new IllegalArgumentException("invalid dimension height interval");
        }
        worldIdentityRootSha256 = requireRoot(
                worldIdentityRootSha256, "worldIdentityRootSha256");
        contractRootSha256 = requireRoot(
                contractRootSha256, "contractRootSha256");
    }

    private static String requireResourceId(String value, String label) {
        Objects.requireNonNull(value, label);
        // Accepts namespace:path IDs of lowercase letters, digits and a few symbols, at most 256
        // characters long. The path may contain slashes; the namespace may not.
        if (value.length() > 256
                || !value.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
            throw new IllegalArgumentException(label + " is not a canonical resource ID");
        }
        return value;
    }

    private static String requireRoot(String value, String label) {
        Objects.requireNonNull(value, label);
        // Exactly 64 lowercase hex characters; uppercase hex is refused.
        if (!value.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException(label + " is not a canonical SHA-256 root");
        }
        return value;
    }
}
