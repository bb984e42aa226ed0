/*
 * Defines six site purpose constants, in alphabetical order by name.
 */
package com.ixnovik.roadnetwork.materialization.vehicle;

public enum RoadsideDecorationSitePurpose {
    ANCHOR_REPLACEABLE,
    COLLISION_ENVELOPE_CLEARANCE,
    DRY_FLUID,
    FOOTPRINT_BEARING,
    FOREIGN_STRUCTURE_FREE,
    PROTECTION_FREE
}
