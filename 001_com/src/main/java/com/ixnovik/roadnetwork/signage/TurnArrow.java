package com.ixnovik.roadnetwork.signage;

/** Turn direction shown on direction signage. */
public enum TurnArrow {
    /**
     * The constant names feed sign ordering and tokens, so renaming one changes both.
     */
    LEFT,
    STRAIGHT,
    RIGHT,
    U_TURN
}
