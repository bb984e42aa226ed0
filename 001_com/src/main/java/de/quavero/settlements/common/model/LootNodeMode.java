/*
 * Sets whether a loot node is free loot or a vending shop.
 */
package de.quavero.settlements.common.model;

public enum LootNodeMode {
    FREE_LOOT, VENDING_SHOP
}
