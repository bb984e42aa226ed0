package com.ixnovik.roadnetwork.planning.corridor;

/** Terminal reasons for coarse corridor search. */
public enum CoarseCorridorFailure {
    /**
     * NONE means no failure; every other value ends the search.
     */
    NONE,
    ROAD_CLASS_NONE,
    ENDPOINT_MISSING,
    ENDPOINT_UNSAFE,
    ROUTE_LENGTH_LIMIT,
    WORK_BUDGET_EXCEEDED,
    COST_OVERFLOW,
    NO_SAFE_ROUTE
}
