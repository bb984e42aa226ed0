package com.ixnovik.roadnetwork.model;

/**
 * Route segment semantics.
 *
 * <p>{@link #NONE} is a route rejection sentinel only.</p>
 */
public enum SegmentType {
    /**
     * Constant names are hashed into segment ids; RouteSegment rejects NONE.
     */
    SURFACE_ROAD,
    SURFACE_TRAIL,
    WATER_BRIDGE,
    RAVINE_BRIDGE,
    TUNNEL,
    TUNNEL_PORTAL,
    CUT_OR_FILL,
    NONE
}
