/*
 * Fixed set of codes for why engineered network compilation stopped; as an enum, callers can
 * switch over every value exhaustively.
 */
package com.ixnovik.roadnetwork.planning;

/** Closed failures for engineered network compilation. */
public enum EngineeredRoadNetworkFailure {
    NONE,
    EDGE_BUDGET_EXCEEDED,
    SEGMENT_BUDGET_EXCEEDED,
    DECISION_SET_MISMATCH,
    REJECTED_DECISION,
    ROAD_CLASS_MISMATCH,
    DIRECT_LENGTH_MISMATCH,
    POLICY_ROOT_MISMATCH,
    ROUTE_ID_MISMATCH,
    DIMENSION_MISMATCH,
    ENDPOINT_MISMATCH,
    ROUTE_LENGTH_OVERFLOW
}
