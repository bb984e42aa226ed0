package com.ixnovik.roadnetwork.gateway;

/** Component occupied by a transition cell. */
public enum GatewayTransitionUse {
    /**
     * NONE means the cell occupies no component.
     */
    NONE,
    LEFT_FOOTPATH,
    VEHICLE,
    RIGHT_FOOTPATH,
    TRAIL
}
