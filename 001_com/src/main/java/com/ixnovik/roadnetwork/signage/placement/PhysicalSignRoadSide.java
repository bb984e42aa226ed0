package com.ixnovik.roadnetwork.signage.placement;

/** Side of the travel corridor where the display is mounted. */
public enum PhysicalSignRoadSide {
    /**
     * name() is hashed into request roots, so renaming a constant changes those roots.
     */
    RIGHT,
    LEFT,
    OVERHEAD
}
