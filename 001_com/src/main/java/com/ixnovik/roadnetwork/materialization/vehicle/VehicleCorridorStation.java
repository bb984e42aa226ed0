/*
 * Holds one station of a vehicle corridor, with its claims stored as a sorted immutable copy, so
 * the station root hashed over them does not depend on the order the claims were given in.
 */
package com.ixnovik.roadnetwork.materialization.vehicle;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public record VehicleCorridorStation(
        int ordinal,
        int x,
        int z,
        int topHalfY,
        VehicleSurfaceBody surfaceBody,
        VehicleSpanKind incomingSpanKind,
        List<VehicleCorridorClaim> claims) {
    /**
     * Sorts by lateral offset, then vertical layer, then role and variant by enum name; claims
     * equal on all four keep their input order because List.sort is stable.
     */
    private static final Comparator<VehicleCorridorClaim> CLAIM_ORDER =
            Comparator.comparingInt(VehicleCorridorClaim::lateralOffset)
            .thenComparingInt(VehicleCorridorClaim::verticalLayer)
            .thenComparing(claim -> claim.role().name())
            .thenComparing(claim -> claim.variant().name());

    public VehicleCorridorStation {
        Objects.requireNonNull(surfaceBody, "surfaceBody");
        Objects.requireNonNull(incomingSpanKind, "incomingSpanKind");
        Objects.requireNonNull(claims, "claims");
        if (claims.size() > 4000000) {
            throw new IllegalArgumentException("station claim count exceeds hard bound");
        }
        ArrayList<VehicleCorridorClaim> ordered = new ArrayList<>(claims.size());
        for (VehicleCorridorClaim claim : claims) {
            ordered.add(Objects.requireNonNull(claim, "claim"));
        }
        ordered.sort(CLAIM_ORDER);
        claims = List.copyOf(ordered);
    }

    public String rootSha256() {
        // The claim count is hashed before the claim roots, separating the fixed station fields
        // from the variable-length claim list.
        CanonicalSha256 hash = new CanonicalSha256("dtc-road-network:vehicle-corridor-station:v1")
                .put(ordinal).put(x).put(z).put(topHalfY).put(surfaceBody.name())
                .put(incomingSpanKind.name()).put(claims.size());
        for (VehicleCorridorClaim claim : claims) hash.put(claim.rootSha256());
        return hash.finish();
    }
}
