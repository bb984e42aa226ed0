package com.ixnovik.roadnetwork.planning.corridor;

/** Coarse terrain classes; protected and unknown cells cannot claim safety. */
public enum CoarseTerrainKind {
    SURFACE,
    CUT_OR_FILL,
    WATER,
    RAVINE,
    MOUNTAIN,
    /**
     * The constructor forbids every safety fact and any intervention for these two kinds.
     */
    PROTECTED,
    UNKNOWN
}
