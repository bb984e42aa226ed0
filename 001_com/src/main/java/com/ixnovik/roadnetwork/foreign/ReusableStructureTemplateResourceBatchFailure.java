/*
 * Declares a closed set of ten constants that callers can switch over or compare by identity.
 */
package com.ixnovik.roadnetwork.foreign;

public enum ReusableStructureTemplateResourceBatchFailure {
    /**
     * Declared first, so its ordinal is zero; reordering the constants changes each ordinal.
     */
    NONE,
    RESOURCE_COUNT_LIMIT_EXCEEDED,
    SINGLE_RESOURCE_BYTES_LIMIT_EXCEEDED,
    TOTAL_BYTES_LIMIT_EXCEEDED,
    WORK_BUDGET_EXCEEDED,
    INVALID_RESOURCE,
    UNSTABLE_INPUT,
    DUPLICATE_RESOURCE_ID,
    DUPLICATE_TEMPLATE_SELECTOR,
    REGISTRY_REJECTED
}
