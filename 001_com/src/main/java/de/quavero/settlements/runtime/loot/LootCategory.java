package de.quavero.settlements.runtime.loot;

import java.util.Locale;

/** The primary category of a reviewed loot item. */
public enum LootCategory {
    CURRENCY,
    FOOD,
    ROTTEN_FOOD,
    DRINK,
    SEED,
    MEDICINE,
    TOOL,
    WEAPON,
    AMMUNITION,
    ARMOR,
    EMPTY_CONTAINER;

    /** The lowercase name the catalog uses, e.g. {@code rotten_food}. */
    public String jsonName() {
        return name().toLowerCase(Locale.ROOT);
    }

    public static LootCategory parse(String name) {
        return valueOf(name.trim().toUpperCase(Locale.ROOT));
    }
}
