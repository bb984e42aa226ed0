/*
 * Lists the actions a gateway transition can take, each carrying a fixed active flag.
 */
package com.ixnovik.roadnetwork.gateway;

public enum GatewayTransitionAction {
    KEEP_GENERIC(true),
    REPLACE_GENERIC(true),
    ADD_TRANSITION(true),
    /**
     * The only constant marked inactive.
     */
    SUPPRESS_GENERIC(false);

    private final boolean active;

    GatewayTransitionAction(boolean active) {
        this.active = active;
    }

    public boolean active() {
        return active;
    }
}
