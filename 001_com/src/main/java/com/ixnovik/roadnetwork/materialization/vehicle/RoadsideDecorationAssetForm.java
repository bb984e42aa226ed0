/*
 * Declares four constants for the form a roadside decoration asset takes, including block and
 * entity variants.
 */
package com.ixnovik.roadnetwork.materialization.vehicle;

public enum RoadsideDecorationAssetForm {
    STATIC_BLOCK,
    STATIC_BLOCK_PAIR,
    STATIC_BLOCK_ENTITY,
    LIVE_ENTITY
}
