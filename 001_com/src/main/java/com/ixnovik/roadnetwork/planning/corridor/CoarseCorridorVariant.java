/*
 * Lists the six search variants a coarse corridor attempt can use.
 */
package com.ixnovik.roadnetwork.planning.corridor;

/** Coarse corridor search variants. */
public enum CoarseCorridorVariant {
    PRIMARY_SURFACE,
    ALTERNATIVE_SURFACE,
    BRIDGE,
    TUNNEL,
    COMPOSITE,
    TRAIL
}
