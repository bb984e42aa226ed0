/*
 * Lists why a profile input is skipped, pairing each constant with a lowercase snake_case code
 * returned by code(). NONE is the no-skip value. Every code is the constant name in lowercase
 * except NON_CANONICAL_INPUT, whose code noncanonical_input drops the inner underscore, so the
 * codes cannot be derived from name().
 */
package com.ixnovik.roadnetwork.profile;

public enum ProfileSkipReason {
    NONE("none"),
    EMPTY_INPUT("empty_input"),
    INPUT_TOO_LARGE("input_too_large"),
    INVALID_UTF8("invalid_utf8"),
    INVALID_JSON("invalid_json"),
    NON_CANONICAL_INPUT("noncanonical_input"),
    WRONG_TYPE("wrong_type"),
    MISSING_FIELD("missing_field"),
    DUPLICATE_FIELD("duplicate_field"),
    EXTRA_FIELD("extra_field"),
    UNKNOWN_SCHEMA("unknown_schema"),
    UNSUPPORTED_VERSION("unsupported_version"),
    INVALID_REGISTRY_ID("invalid_registry_id"),
    INVALID_DIMENSION_ID("invalid_dimension_id"),
    INVALID_BOUNDING_BOX("invalid_bounding_box"),
    INVALID_ENTRY("invalid_entry"),
    INVALID_ENTRY_WIDTH("invalid_entry_width"),
    UNKNOWN_ORIENTATION("unknown_orientation"),
    UNKNOWN_ROAD_CLASS("unknown_road_class"),
    UNKNOWN_ROLE("unknown_role"),
    INVALID_FOOTPRINT("invalid_footprint"),
    INVALID_CLUSTER("invalid_cluster"),
    UNKNOWN_VEHICLE_ACCESS("unknown_vehicle_access"),
    INVALID_VEHICLE_CONSTRAINTS("invalid_vehicle_constraints"),
    INVALID_TERRAIN_CONSTRAINTS("invalid_terrain_constraints"),
    PROFILE_LIMIT_EXCEEDED("profile_limit_exceeded"),
    DUPLICATE_PROFILE("duplicate_profile"),
    UNKNOWN_PROFILE("unknown_profile"),
    INVALID_PROFILE("invalid_profile");

    /**
     * Set once per constant and kept apart from name(), so the two can differ as they do for
     * NON_CANONICAL_INPUT.
     */
    private final String code;

    ProfileSkipReason(String code) {
        this.code = code;
    }

    public String code() {
        return code;
    }
}
