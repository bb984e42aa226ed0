package de.quavero.settlements.runtime.loot;

import java.util.Locale;

/** The runtime loot classes; they share their names with the authored {@code common.model.LootClass}. */
public enum LootClass {
    VEHICLE,
    DRINK_VENDING_MACHINE_SHOP,
    WOODEN_CRATE,
    TRASH_BAG,
    FRIDGE,
    SAFE,
    CASH_REGISTER;

    /** Only the drink vending machine sells instead of handing out free loot. */
    public boolean vendingShop() {
        return this == DRINK_VENDING_MACHINE_SHOP;
    }

    /** By constant name, case-insensitive. */
    public static LootClass parse(String name) {
        return valueOf(name.trim().toUpperCase(Locale.ROOT));
    }
}
