package com.ixnovik.roadnetwork.profile;

/** Machine-readable fail-closed reason for one profile batch compilation. */
public enum StructureProfileResourceBatchFailure {
    /**
     * The only success value; every other constant means no snapshot was issued.
     */
    NONE,
    RESOURCE_COUNT_LIMIT_EXCEEDED,
    SINGLE_RESOURCE_BYTES_LIMIT_EXCEEDED,
    TOTAL_BYTES_LIMIT_EXCEEDED,
    WORK_BUDGET_EXCEEDED,
    INVALID_RESOURCE,
    UNSTABLE_INPUT,
    DUPLICATE_RESOURCE_ID,
    DUPLICATE_PROFILE_IDENTITY,
    REGISTRY_REJECTED
}
