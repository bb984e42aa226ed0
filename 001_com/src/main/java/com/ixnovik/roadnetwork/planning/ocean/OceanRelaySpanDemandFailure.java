package com.ixnovik.roadnetwork.planning.ocean;

/** Mutually exclusive failure classes for relay-span compilation. */
public enum OceanRelaySpanDemandFailure {
    /**
     * NONE is the only value that accompanies a present demand.
     */
    NONE,
    INVALID_ENDPOINTS,
    ROUTE_TOO_LONG,
    RELAY_LIMIT_EXCEEDED,
    WORK_BUDGET_EXCEEDED,
    UNSTABLE_RELAY_INPUT,
    INVALID_RELAY,
    DUPLICATE_RELAY,
    SPAN_TOO_LONG
}
