/*
 * Enumerates the reasons a road classification can give, and each constant carries a fixed
 * lowercase snake_case code string.
 */
package com.ixnovik.roadnetwork.classification;

public enum ClassificationReason {
    EXPLICIT_OVERRIDE("explicit_override"),
    EXPLICIT_OVERRIDE_INFEASIBLE("explicit_override_infeasible"),
    MAIN_ROLE_AND_SCALE("main_role_and_scale"),
    MAIN_FIXED_FACTS("main_fixed_facts"),
    SECONDARY_ROLE("secondary_role"),
    SECONDARY_FIXED_FACTS("secondary_fixed_facts"),
    REQUIRED_VEHICLE_ROAD_UNAVAILABLE("required_vehicle_road_unavailable"),
    TRAIL_FALLBACK("trail_fallback"),
    NO_SAFE_CONNECTION("no_safe_connection");

    private final String code;

    ClassificationReason(String code) {
        this.code = code;
    }

    /**
     * Returns the code passed to the constructor, which is distinct from name(), since name()
     * yields the uppercase constant name.
     */
    public String code() {
        return code;
    }
}
