/*
 * Holds a proposed road function for one edge before it becomes a full assignment. The compact
 * constructor rejects a null function, capability, destination list or designation Optional. It
 * replaces both lists with unmodifiable copies, so later changes to the caller's lists do not show
 * through, and List.copyOf rejects null elements.
 */
package com.ixnovik.roadnetwork.routing;

import com.ixnovik.roadnetwork.profile.VehicleAccess;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/** Non-authoritative decoded/deterministic route function proposal. */
public record PreparedRoadFunctionAssignment(
        String edgeId,
        RoadFunction function,
        VehicleAccess vehicleCapability,
        List<String> firstToSecondDestinations,
        List<String> secondToFirstDestinations,
        Optional<String> designationReference) {
    public PreparedRoadFunctionAssignment {
        Objects.requireNonNull(function, "function");
        Objects.requireNonNull(vehicleCapability, "vehicleCapability");
        firstToSecondDestinations = List.copyOf(Objects.requireNonNull(
                firstToSecondDestinations, "firstToSecondDestinations"));
        secondToFirstDestinations = List.copyOf(Objects.requireNonNull(
                secondToFirstDestinations, "secondToFirstDestinations"));
        Objects.requireNonNull(designationReference,
                "designationReference");
    }
}
