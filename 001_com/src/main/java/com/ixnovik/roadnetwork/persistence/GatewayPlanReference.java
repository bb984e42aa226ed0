/*
 * Identifies one city's gateway contract by city id and contract root digest, and orders
 * references by city, then root.
 */
package com.ixnovik.roadnetwork.persistence;

public record GatewayPlanReference(
   String cityId,
   String contractRootSha256,
   boolean productivePublication
)
implements Comparable<GatewayPlanReference> {

    /**
     * Only ids with the b7_cities: prefix are accepted. A productive reference may not use the
     * root held in the constant below, but a non-productive one may.
     */
    public GatewayPlanReference {
        final String city = ConnectionRecord.requireResourceId(cityId);
        if (!city.startsWith("b7_cities:")) {
            throw new IllegalArgumentException(
                    "GATEWAY_CITY_NOT_OWNED_BY_DTC_CITIES"
            );
        }
        final String root = ConnectionRecord.requireDigest(contractRootSha256);
        if (productivePublication
                && CANONICAL_EMPTY_GATEWAY_CONTRACT_ROOT_SHA256.equals(root)) {
            throw new IllegalArgumentException(
                    "CITIES_FIXTURE_CANNOT_BE_PRODUCTIVE"
            );
        }
        cityId = city;
        contractRootSha256 = root;
    }

    private static final String CANONICAL_EMPTY_GATEWAY_CONTRACT_ROOT_SHA256 =
            "a993e2faae3a31e84363189b1c0d035782f8a886cf16e2632e142398b17e4100";

    @Override
    public int compareTo(GatewayPlanReference other) {
        final int byCity = cityId.compareTo(other.cityId);
        return byCity != 0
                ? byCity
                : contractRootSha256.compareTo(other.contractRootSha256);
    }
}
