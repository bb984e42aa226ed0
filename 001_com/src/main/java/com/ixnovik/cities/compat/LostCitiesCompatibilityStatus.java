package com.ixnovik.cities.compat;

/** Lifecycle status of the Lost Cities compatibility adapter. */
public enum LostCitiesCompatibilityStatus {

    /**
     * Declaration order fixes ordinal() and compareTo; reordering changes both.
     */
    UNAVAILABLE,

    AWAITING_API,

    AVAILABLE,

    FAILED
}
