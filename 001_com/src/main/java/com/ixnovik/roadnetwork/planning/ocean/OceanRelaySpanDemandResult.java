/*
 * Carries either a demand or a failure class, never both, plus the work units spent.
 */
package com.ixnovik.roadnetwork.planning.ocean;

import java.util.Objects;
import java.util.Optional;

/** Explicit result of the total relay-span compiler; rejection carries no partial demand. */
public record OceanRelaySpanDemandResult(
        Optional<OceanRelaySpanDemand> demand,
        OceanRelaySpanDemandFailure failure,
        long workUnits) {

    public OceanRelaySpanDemandResult {
        Objects.requireNonNull(demand, "demand");
        Objects.requireNonNull(failure, "failure");
        // Failure is NONE exactly when a demand is present, so (NONE, empty) and (ROUTE_TOO_LONG,
        // present) both throw.
        if (workUnits < 0L || (failure == OceanRelaySpanDemandFailure.NONE) != demand.isPresent()) {
            throw new IllegalArgumentException("INVALID_OCEAN_RELAY_SPAN_DEMAND_RESULT");
        }
    }

    public boolean prepared() {
        return demand.isPresent();
    }
}
