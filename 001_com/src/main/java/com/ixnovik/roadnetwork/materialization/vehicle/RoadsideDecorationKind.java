/*
 * Names the four kinds of roadside decoration that planning can place.
 */
package com.ixnovik.roadnetwork.materialization.vehicle;

/** Roadside decoration categories. */
public enum RoadsideDecorationKind {
    LITTER,
    GARBAGE_BIN,
    CARGO_CONTAINER,
    VEHICLE_WRECK
}
