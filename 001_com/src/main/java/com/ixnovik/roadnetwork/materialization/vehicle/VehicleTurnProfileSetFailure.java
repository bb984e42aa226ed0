/*
 * Enumerates build outcomes: none, five exceeded budgets, a rejected route profile, or unstable
 * input.
 */
package com.ixnovik.roadnetwork.materialization.vehicle;

public enum VehicleTurnProfileSetFailure {
    NONE, ROUTE_BUDGET_EXCEEDED, TURN_BUDGET_EXCEEDED, SWEEP_CELL_BUDGET_EXCEEDED,
    SOURCE_LOOKUP_BUDGET_EXCEEDED, WORK_BUDGET_EXCEEDED, ROUTE_PROFILE_REJECTED,
    UNSTABLE_INPUT
}
