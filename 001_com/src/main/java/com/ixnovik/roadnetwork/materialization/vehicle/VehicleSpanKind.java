/*
 * Enumerates four span kinds, including UNKNOWN; reordering constants changes their ordinal()
 * values.
 */
package com.ixnovik.roadnetwork.materialization.vehicle;

public enum VehicleSpanKind {
    SURFACE,
    PHYSICAL,
    UNKNOWN,
    GRADED_BRIDGE
}
