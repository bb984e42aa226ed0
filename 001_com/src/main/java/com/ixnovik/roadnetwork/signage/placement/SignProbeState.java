/*
 * Lists the four states a sign probe can report, from FREE to PROTECTED.
 */
package com.ixnovik.roadnetwork.signage.placement;

public enum SignProbeState {
    FREE,
    REPLACEABLE_SUPPORT,
    BLOCKED,
    PROTECTED
}
