/*
 * How a loot node groups its blocks: one block or vehicle components.
 */
package de.quavero.settlements.common.model;

public enum LootGroupingRule {
    SINGLE_BLOCK, VEHICLE_COMPONENTS
}
