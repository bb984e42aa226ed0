/*
 * Defines thirteen constants, including NONE, naming the kinds of failure an evidence snapshot can
 * report; the enum adds no fields or methods.
 */
package com.ixnovik.roadnetwork.materialization.vehicle;

public enum RoadsideDecorationSiteEvidenceSnapshotFailure {
    NONE,
    UNSTABLE_DEMAND,
    UNSTABLE_OBSERVATIONS,
    INVALID_OBSERVATION,
    DUPLICATE_OBSERVATION,
    EXTRA_OBSERVATION,
    MISSING_OBSERVATION,
    CHUNK_BUDGET_EXCEEDED,
    CELL_BUDGET_EXCEEDED,
    CHUNK_CELL_BUDGET_EXCEEDED,
    STATE_CHARACTER_BUDGET_EXCEEDED,
    WORK_BUDGET_EXCEEDED,
    ARITHMETIC_OVERFLOW
}
