/*
 * Five constants label core road write origins; their declaration order sets their ordinals.
 */
package com.ixnovik.roadnetwork.materialization.core;

public enum CoreRoadWriteSource {
    ROUTE_SURFACE,
    GATEWAY_TRANSITION,
    PHYSICAL_STRUCTURE,
    BRIDGE_SUPPORT_EXTENSION,
    PHYSICAL_SIGN
}
