package com.ixnovik.roadnetwork.access.topology;

/** Geometry family of an access plan. */
public enum AccessPlanKind {

    /** A staircase. */
    STAIR,

    /** A ramp. */
    RAMP
}
