/*
 * Lists the roles a road edge can play, and decides which effective road class and which vehicle
 * capability each role accepts.
 */
package com.ixnovik.roadnetwork.routing;

import com.ixnovik.roadnetwork.model.RoadClass;
import com.ixnovik.roadnetwork.profile.VehicleAccess;

import java.util.Objects;

public enum RoadFunction {
    INTERREGIONAL_HIGHWAY,
    REGIONAL_MAIN,
    CITY_APPROACH,
    LOCAL_SECONDARY,
    PEDESTRIAN_TRAIL;

    public boolean supports(RoadClass effectiveRoadClass) {
        Objects.requireNonNull(
                effectiveRoadClass,
                "effectiveRoadClass");
        // A switch expression over an enum with no default must cover every constant, so adding a
        // role fails to compile until it gets a case here. No role accepts any other class, such
        // as NONE.
        return switch (this) {
            case INTERREGIONAL_HIGHWAY, REGIONAL_MAIN ->
                    effectiveRoadClass == RoadClass.MAIN;
            case CITY_APPROACH -> effectiveRoadClass == RoadClass.MAIN
                    || effectiveRoadClass == RoadClass.SECONDARY;
            case LOCAL_SECONDARY ->
                    effectiveRoadClass == RoadClass.SECONDARY;
            case PEDESTRIAN_TRAIL ->
                    effectiveRoadClass == RoadClass.TRAIL;
        };
    }

    public VehicleAccess requiredVehicleCapability() {
        return this == PEDESTRIAN_TRAIL
                ? VehicleAccess.PEDESTRIAN_ONLY
                : VehicleAccess.DRIVABLE;
    }

    /**
     * Both checks must pass. CITY_APPROACH with SECONDARY and DRIVABLE is compatible, while
     * PEDESTRIAN_TRAIL with TRAIL and DRIVABLE is not, because a trail requires PEDESTRIAN_ONLY.
     */
    public boolean isCompatible(
            RoadClass effectiveRoadClass,
            VehicleAccess capability) {
        Objects.requireNonNull(capability, "capability");
        return supports(effectiveRoadClass)
                && capability == requiredVehicleCapability();
    }
}
