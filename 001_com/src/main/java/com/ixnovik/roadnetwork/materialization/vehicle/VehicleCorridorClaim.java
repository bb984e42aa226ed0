/*
 * Records one corridor claim as a lateral offset, vertical layer, role and variant, and hashes all
 * four under a versioned tag.
 */
package com.ixnovik.roadnetwork.materialization.vehicle;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;

/** One bounded world-state assertion of a vehicle corridor. */
public record VehicleCorridorClaim(
        int lateralOffset,
        int verticalLayer,
        VehicleClaimRole role,
        VehicleClaimVariant variant
) {
    /**
     * Role and variant are rejected when null because rootSha256 calls name() on both.
     */
    public VehicleCorridorClaim {
        Objects.requireNonNull(role, "role");
        Objects.requireNonNull(variant, "variant");
    }

    public String rootSha256() {
        return new CanonicalSha256("dtc-road-network:vehicle-corridor-claim:v1")
                .put(lateralOffset)
                .put(verticalLayer)
                .put(role.name())
                .put(variant.name())
                .finish();
    }
}
