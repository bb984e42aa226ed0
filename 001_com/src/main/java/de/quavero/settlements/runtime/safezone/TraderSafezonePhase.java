package de.quavero.settlements.runtime.safezone;

/** How far a trader safezone yard has been won back: not yet, during the waves, or for good. */
public enum TraderSafezonePhase {
    UNSECURED,
    SECURING,
    SECURED
}
