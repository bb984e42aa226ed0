/*
 * Lists the typed reasons a bounded corridor compilation can report, grouped as source checks,
 * station and claim budgets, station and turn geometry, floor and claim checks, and physical
 * evidence.
 */
package com.ixnovik.roadnetwork.materialization.vehicle;

/** Complete typed reason vocabulary for bounded corridor compilation. */
public enum VehicleCorridorCompilationFailure {
    NONE,
    SOURCE_PLAN_ROOT_MISMATCH,
    MISSING_ROUTE_HEIGHT_PROFILE,
    TOO_FEW_STATIONS,
    /**
     * These four failures are named after the station, claim, source lookup and work budgets.
     */
    STATION_BUDGET_EXCEEDED,
    CLAIM_BUDGET_EXCEEDED,
    SOURCE_LOOKUP_BUDGET_EXCEEDED,
    WORK_BUDGET_EXCEEDED,
    STATION_SEQUENCE_INVALID,
    TURN_UNSUPPORTED,
    COORDINATE_OVERFLOW,
    MISSING_FLOOR_CLAIM,
    AMBIGUOUS_FLOOR_CLAIM,
    FLOOR_VARIANT_MISMATCH,
    NON_VEHICLE_CLAIM,
    MISSING_SUPPORT_CLAIM,
    MISSING_CLEARANCE_CLAIM,
    UNSUPPORTED_PHYSICAL_ROLE,
    PHYSICAL_EVIDENCE_REQUIRED,
    PHYSICAL_EVIDENCE_BINDING_MISMATCH,
    MISSING_PHYSICAL_FOUNDATION_EVIDENCE,
    MISSING_BRIDGE_CLEARANCE_EVIDENCE,
    UNSTABLE_INPUT
}
