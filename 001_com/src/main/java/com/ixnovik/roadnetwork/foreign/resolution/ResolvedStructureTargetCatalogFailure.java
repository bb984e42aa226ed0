/*
 * Enumerates the outcomes of catalog formation: NONE plus twelve failure kinds covering budgets,
 * unstable input, instance facts, reusable resolution, effective profiles and delegated catalogs.
 */
package com.ixnovik.roadnetwork.foreign.resolution;

public enum ResolvedStructureTargetCatalogFailure {
    NONE,
    INPUT_BUDGET_EXCEEDED,
    WORK_BUDGET_EXCEEDED,
    UNSTABLE_INPUT,
    DUPLICATE_INSTANCE_FACTS,
    CONFLICTING_INSTANCE_FACTS,
    ORPHAN_INSTANCE_FACTS,
    REUSABLE_RESOLUTION_LIMIT_EXCEEDED,
    REUSABLE_RESOLUTION_FAILED,
    EFFECTIVE_PROFILE_IDENTITY_CONFLICT,
    EFFECTIVE_PROFILE_REGISTRY_REJECTED,
    DELEGATED_CATALOG_REJECTED,
    DELEGATED_SELECTION_MISMATCH
}
