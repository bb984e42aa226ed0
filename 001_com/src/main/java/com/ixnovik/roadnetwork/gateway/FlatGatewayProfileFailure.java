/*
 * Lists the failure kinds a flat gateway profile check can report, NONE among them.
 */
package com.ixnovik.roadnetwork.gateway;

public enum FlatGatewayProfileFailure {
    NONE,
    GATEWAY_NOT_FOUND,
    NOT_A_FLAT_VEHICLE_GATEWAY,
    EXTERNAL_PROFILE_MISMATCH,
    SURFACE_HEIGHT_MISMATCH,
    SURFACE_BAND_MISMATCH,
    SURFACE_GEOMETRY_MISMATCH,
    NODE_REFERENCE_MISMATCH,
    INTERFACE_ENVELOPE_MISMATCH
}
