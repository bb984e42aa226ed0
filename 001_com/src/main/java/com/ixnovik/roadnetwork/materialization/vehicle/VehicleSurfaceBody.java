/*
 * Enumerates three surface body forms, including UNKNOWN; declaration order fixes each ordinal().
 */
package com.ixnovik.roadnetwork.materialization.vehicle;

public enum VehicleSurfaceBody {
    FULL_BLOCK,
    BOTTOM_SLAB,
    UNKNOWN
}
