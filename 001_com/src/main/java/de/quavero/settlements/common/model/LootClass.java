package de.quavero.settlements.common.model;

/** Loot class of an authored loot node; the runtime loot enum shares these names. */
public enum LootClass {
    VEHICLE, DRINK_VENDING_MACHINE_SHOP, WOODEN_CRATE, TRASH_BAG, FRIDGE, SAFE, CASH_REGISTER
}
