package com.ixnovik.roadnetwork.viewpoint.structure;

/** Component family represented by one access structure claim. */
public enum ViewpointAccessStructureComponent {
    /**
     * Canonical claim order follows declaration order, and claim hashes use the names, so
     * reordering or renaming changes both.
     */
    PLATFORM,
    PEDESTRIAN_ACCESS,
    VEHICLE_ACCESS
}
