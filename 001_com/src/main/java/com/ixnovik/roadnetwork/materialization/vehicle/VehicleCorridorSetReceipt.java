/*
 * Records the counters, outcome and source roots of one vehicle corridor set build. The compact
 * constructor enforces counter ranges, the format of all seven roots, full counts for an accepted
 * outcome, and that a route failure appears only with a route compilation rejection. rootSha256
 * hashes every component in declaration order.
 */
package com.ixnovik.roadnetwork.materialization.vehicle;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;

public record VehicleCorridorSetReceipt(
        int routesSubmitted,
        int routesExamined,
        int vehicleRoutes,
        int nonVehicleRoutes,
        int corridorsCompiled,
        int stationsPlanned,
        int stationsCompiled,
        int claimsPlanned,
        int claimsCompiled,
        long sourceLookups,
        long preflightWorkUnits,
        long childWorkUnits,
        long workUnits,
        VehicleCorridorSetFailure outcome,
        VehicleCorridorCompilationFailure routeFailure,
        String engineeringRootSha256,
        String surfacePlanRootSha256,
        String physicalPlanRootSha256,
        String physicalEvidenceRootSha256,
        String policyRootSha256,
        String limitsRootSha256,
        String corridorIndexRootSha256) {
    public VehicleCorridorSetReceipt {
        // Examined never exceeds submitted, compiled never exceeds planned, and work units must be
        // the exact sum of preflight and child work, so 3 and 4 require 7.
        if (routesSubmitted < 0 || routesExamined < 0 || routesExamined > routesSubmitted
                || vehicleRoutes < 0 || nonVehicleRoutes < 0
                || vehicleRoutes + nonVehicleRoutes > routesExamined
                || corridorsCompiled < 0 || corridorsCompiled > vehicleRoutes
                || stationsPlanned < 0 || stationsCompiled < 0 || stationsCompiled > stationsPlanned
                || claimsPlanned < 0 || claimsCompiled < 0 || claimsCompiled > claimsPlanned
                || sourceLookups < 0 || preflightWorkUnits < 0 || childWorkUnits < 0
                || workUnits < 0 || workUnits != preflightWorkUnits + childWorkUnits) {
            throw new IllegalArgumentException("invalid vehicle corridor set counters");
        }
        Objects.requireNonNull(outcome, "outcome");
        Objects.requireNonNull(routeFailure, "routeFailure");
        // Each root must pass CanonicalSha256.isSha256, including the corridor index root.
        String[] roots = {engineeringRootSha256, surfacePlanRootSha256, physicalPlanRootSha256,
            physicalEvidenceRootSha256, policyRootSha256, limitsRootSha256, corridorIndexRootSha256};
        for (String root : roots) if (!CanonicalSha256.isSha256(root))
            throw new IllegalArgumentException("invalid vehicle corridor set root");
        // An accepted outcome needs every route examined and classified, every vehicle route
        // compiled, all planned stations and claims compiled, and no route failure.
        if (outcome == VehicleCorridorSetFailure.NONE && (routesExamined != routesSubmitted
                || vehicleRoutes + nonVehicleRoutes != routesSubmitted
                || corridorsCompiled != vehicleRoutes || stationsCompiled != stationsPlanned
                || claimsCompiled != claimsPlanned
                || routeFailure != VehicleCorridorCompilationFailure.NONE)) {
            throw new IllegalArgumentException("incomplete accepted vehicle corridor set");
        }
        // A ROUTE_COMPILATION_REJECTED outcome may still carry NONE as its route failure, and
        // every other outcome must carry NONE.
        if (outcome != VehicleCorridorSetFailure.ROUTE_COMPILATION_REJECTED
                && routeFailure != VehicleCorridorCompilationFailure.NONE) {
            throw new IllegalArgumentException("unexpected route compiler failure");
        }
    }

    /**
     * Enums are hashed by name rather than ordinal, so reordering constants leaves the root
     * unchanged while renaming one changes it.
     */
    public String rootSha256() {
        return new CanonicalSha256("dtc-road-network:vehicle-corridor-set-receipt:v1")
                .put(routesSubmitted).put(routesExamined).put(vehicleRoutes).put(nonVehicleRoutes)
                .put(corridorsCompiled).put(stationsPlanned).put(stationsCompiled)
                .put(claimsPlanned).put(claimsCompiled).put(sourceLookups)
                .put(preflightWorkUnits).put(childWorkUnits).put(workUnits).put(outcome.name())
                .put(routeFailure.name()).put(engineeringRootSha256).put(surfacePlanRootSha256)
                .put(physicalPlanRootSha256).put(physicalEvidenceRootSha256).put(policyRootSha256)
                .put(limitsRootSha256).put(corridorIndexRootSha256).finish();
    }
}
