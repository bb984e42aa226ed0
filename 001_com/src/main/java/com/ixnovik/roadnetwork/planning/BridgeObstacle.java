package com.ixnovik.roadnetwork.planning;

/** Bridgeable surface obstacles. */
public enum BridgeObstacle {
    /**
     * Constant names are hashed into bridge run tokens, so renaming one changes those tokens.
     */
    WATER,
    RAVINE
}
