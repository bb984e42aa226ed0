package com.ixnovik.roadnetwork.planning;

/** Reasons a graph plan fails; NONE marks success. */
public enum GraphPlanningFailure {
/**
 * NONE is the only value allowed alongside a present graph.
 */
NONE,
TOO_MANY_NODES,
COLLOCATED_NODE,
UNSUPPORTED_NODE_CLASS,
SPATIAL_LIMIT_EXCEEDED,
CANDIDATE_EDGE_LIMIT_EXCEEDED,
DEFERRED_EDGE_NOT_CANDIDATE,
WORK_BUDGET_EXCEEDED,
DISCONNECTED_WITHIN_RADIUS,
DEGREE_LIMIT_PREVENTED_CONNECTIVITY
}
