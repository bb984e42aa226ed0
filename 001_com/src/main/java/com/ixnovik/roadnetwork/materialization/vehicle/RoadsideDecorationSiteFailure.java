/*
 * Lists the failure kinds for a roadside decoration site, where NONE means no failure and eight of
 * the other twelve name an exceeded budget.
 */
package com.ixnovik.roadnetwork.materialization.vehicle;

public enum RoadsideDecorationSiteFailure {
    NONE,
    SOURCE_PLAN_MISMATCH,
    PLACEMENT_BUDGET_EXCEEDED,
    PLACEMENT_CELL_BUDGET_EXCEEDED,
    REQUIREMENT_BUDGET_EXCEEDED,
    PURPOSE_ASSIGNMENT_BUDGET_EXCEEDED,
    UNIQUE_CELL_BUDGET_EXCEEDED,
    CHUNK_BUDGET_EXCEEDED,
    CHUNK_REQUIREMENT_BUDGET_EXCEEDED,
    WORK_BUDGET_EXCEEDED,
    INVALID_PLACEMENT_GEOMETRY,
    COORDINATE_OVERFLOW,
    UNSTABLE_INPUT
}
