package com.ixnovik.roadnetwork.signage;

/** Physical sign mount. Biome lines require a bridge approach or an overhead gantry. */
public enum SignMount {
    ROADSIDE,
    /**
     * PlannedSign accepts this mount only on a MAIN road.
     */
    OVERHEAD_GANTRY,
    BRIDGE_APPROACH
}
