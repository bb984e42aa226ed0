/*
 * Lists the outcome classes that vehicle-aware roadside decoration planning can report. It has
 * seven budget values, one for each cap in RoadsideDecorationLimits from candidates to work units.
 * The remaining values name duplicate, route, clearance, context, safety, overlap, spacing,
 * overflow and stability conditions.
 */
package com.ixnovik.roadnetwork.materialization.vehicle;

/** Outcome classes of vehicle-aware roadside decoration planning. */
public enum RoadsideDecorationFailure {
    NONE,
    SOURCE_BINDING_MISMATCH,
    CANDIDATE_BUDGET_EXCEEDED,
    EXCLUSION_BUDGET_EXCEEDED,
    PROTECTED_CELL_BUDGET_EXCEEDED,
    PROTECTION_PROBE_CHUNK_BUDGET_EXCEEDED,
    PLACEMENT_CELL_BUDGET_EXCEEDED,
    CHUNK_BUDGET_EXCEEDED,
    WORK_BUDGET_EXCEEDED,
    DUPLICATE_DECORATION,
    DUPLICATE_EXCLUSION,
    UNKNOWN_ROUTE,
    STATION_OUT_OF_RANGE,
    ENDPOINT_CLEARANCE,
    PHYSICAL_SPAN,
    TURN_CLEARANCE,
    EXCLUDED_SITE,
    CONTEXT_MISMATCH,
    CARRIAGEWAY_UNSUPPORTED,
    LIVE_ENTITY_UNSAFE,
    RUNTIME_TICKING_UNSAFE,
    INCOMPLETE_ASSET_ENVELOPE,
    LATERAL_CLEARANCE,
    CORRIDOR_INTERSECTION,
    DECORATION_OVERLAP,
    SPACING_TOO_SMALL,
    COORDINATE_OVERFLOW,
    UNSTABLE_INPUT
}
