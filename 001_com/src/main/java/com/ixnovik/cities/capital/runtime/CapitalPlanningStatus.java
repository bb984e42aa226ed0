/*
 * Lists the two states a capital planning result can report.
 */
package com.ixnovik.cities.capital.runtime;

public enum CapitalPlanningStatus {
    INACTIVE_BIOME_CONTRACT,
    READY
}
