/*
 * Lists, as plain constants with no fields or methods, the outcomes for decoration-site
 * exact-state evidence checks, grouped as mismatches, budget limits, observation gaps and unsafe
 * or contradictory facts.
 */
package com.ixnovik.roadnetwork.materialization.vehicle;

/** Failure reasons for decoration-site exact-state evidence rules. */
public enum RoadsideDecorationSiteEvidenceRulesFailure {
    NONE,
    OBJECT_IDENTITY_MISMATCH,
    DEMAND_LINEAGE_MISMATCH,
    SNAPSHOT_LINEAGE_MISMATCH,
    UNSTABLE_INPUT,
    /**
     * These six budget constants, through WORK_BUDGET_EXCEEDED, each name a separate limit.
     */
    CHUNK_BUDGET_EXCEEDED,
    UNIQUE_CELL_BUDGET_EXCEEDED,
    REQUIREMENT_BUDGET_EXCEEDED,
    PURPOSE_ASSIGNMENT_BUDGET_EXCEEDED,
    EXACT_STATE_CHARACTER_BUDGET_EXCEEDED,
    WORK_BUDGET_EXCEEDED,
    MISSING_SNAPSHOT_CHUNK,
    MISSING_OBSERVATION,
    EXTRA_OBSERVATION,
    UNKNOWN_FACT,
    BLOCK_ENTITY_PRESENT,
    UNSAFE_SUBSTRATE,
    DYNAMIC_COLLISION,
    CONTRADICTORY_FACTS,
    UNSAFE_PURPOSE_STATE,
    ARITHMETIC_OVERFLOW
}
