/*
 * Two access kinds: drivable, or reachable only on foot.
 */
package com.ixnovik.roadnetwork.profile;

public enum VehicleAccess {
    DRIVABLE,
    PEDESTRIAN_ONLY
}
