package com.ixnovik.roadnetwork.materialization.core;

/**
 * The constructor of CoreOverpassJunctionCell enforces which of a Core claim and a clearance cell
 * each kind carries.
 */
public enum CoreOverpassBindingKind {
    /** Backed by a Core claim, without a clearance cell. */
    CORE_BACKED_REGULAR,
    /** Backed by a Core claim and an UNDERDECK clearance cell. */
    CORE_BACKED_UNDERDECK,
    /** No Core claim; bound only to a HEADROOM clearance cell. */
    WRITE_FREE_HEADROOM
}
