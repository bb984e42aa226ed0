/*
 * Defines the fixed set of reasons a reusable structure template can be skipped, pairing each
 * constant with a lowercase string that code() returns, set once in the constructor.
 */
package com.ixnovik.roadnetwork.foreign;

/** Reasons a reusable structure template was skipped, each with a stable code. */
public enum ReusableStructureTemplateSkipReason {
    NONE("none"),
    EMPTY_INPUT("empty_input"),
    INPUT_TOO_LARGE("input_too_large"),
    INVALID_UTF8("invalid_utf8"),
    INVALID_JSON("invalid_json"),
    /**
     * The code string drops the underscore here ("noncanonical_input"), so codes cannot be derived
     * by lowercasing name(); always go through code() when matching or emitting them.
     */
    NON_CANONICAL_INPUT("noncanonical_input"),
    WRONG_TYPE("wrong_type"),
    MISSING_FIELD("missing_field"),
    DUPLICATE_FIELD("duplicate_field"),
    EXTRA_FIELD("extra_field"),
    UNKNOWN_SCHEMA("unknown_schema"),
    UNSUPPORTED_VERSION("unsupported_version"),
    INVALID_REGISTRY_ID("invalid_registry_id"),
    INVALID_DIMENSION_ID("invalid_dimension_id"),
    INVALID_FOOTPRINT("invalid_footprint"),
    INVALID_PIECE_COUNT("invalid_piece_count"),
    INVALID_NORMALIZED_PIECE_GEOMETRY_SHA256("invalid_normalized_piece_geometry_sha256"),
    INVALID_RELATIVE_ENTRY("invalid_relative_entry"),
    INVALID_ENTRY_WIDTH("invalid_entry_width"),
    UNKNOWN_ORIENTATION("unknown_orientation"),
    UNKNOWN_ROAD_CLASS("unknown_road_class"),
    UNKNOWN_ROLE("unknown_role"),
    UNKNOWN_VEHICLE_ACCESS("unknown_vehicle_access"),
    INVALID_VEHICLE_CONSTRAINTS("invalid_vehicle_constraints"),
    TEMPLATE_LIMIT_EXCEEDED("template_limit_exceeded"),
    INVALID_TEMPLATE("invalid_template");

    private final String code;

    ReusableStructureTemplateSkipReason(String code) {
        this.code = code;
    }

    /**
     * Returns the string given to the constructor, which differs from name(), since name() yields
     * the uppercase Java constant identifier.
     */
    public String code() {
        return code;
    }
}
