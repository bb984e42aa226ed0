/*
 * Enumerates a planning status: one of two inactive cases, or ready.
 */
package com.ixnovik.cities.city.runtime;

public enum CapitalSettlementPlanningStatus {
    INACTIVE_ANCHOR_PLAN,
    INACTIVE_LEGACY_WORLD,
    READY
}
