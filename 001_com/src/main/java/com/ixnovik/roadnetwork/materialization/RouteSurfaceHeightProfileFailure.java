/*
 * Enumerates the outcomes a route height-profile compilation can report: NONE, plus constants for
 * input mismatch, budgets, alignment, transitions, grade and overflow.
 */
package com.ixnovik.roadnetwork.materialization;

public enum RouteSurfaceHeightProfileFailure {
    NONE,
    INPUT_ROOT_MISMATCH,
    ROUTE_BUDGET_EXCEEDED,
    SEGMENT_BUDGET_EXCEEDED,
    STATION_BUDGET_EXCEEDED,
    CHUNK_BUDGET_EXCEEDED,
    MISSING_ROUTE_ALIGNMENT,
    ROUTE_ALIGNMENT_MISMATCH,
    SEGMENT_TRANSITION_CONFLICT,
    HALF_STEP_GRADE_EXCEEDED,
    COORDINATE_OVERFLOW
}
