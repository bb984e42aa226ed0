package com.ixnovik.roadnetwork.model;

/**
 * Product-level road class used by route and graph decisions.
 *
 * <p>{@link #NONE} is never a valid materialized edge class.</p>
 */
public enum RoadClass {
    /**
     * Constant names are hashed into edge ids; RoadEdge rejects NONE, but RoadNode accepts it.
     */
    MAIN,
    SECONDARY,
    TRAIL,
    NONE
}
