/*
 * Defines three road reservation kinds; declaration order fixes their ordinals.
 */
package com.ixnovik.roadnetwork.materialization.core;

public enum CoreRoadReservationKind {
    VEHICLE_ENVELOPE,
    PEDESTRIAN_ENVELOPE,
    SIGHT_LINE
}
