/*
 * A write's phase name is hashed into each structure binding digest.
 */
package com.ixnovik.roadnetwork.materialization;

public enum WritePhase {
    EXCAVATE,
    SUPPORT,
    SURFACE,
    SAFETY,
    LIGHT,
    BLOCK_ENTITY
}
