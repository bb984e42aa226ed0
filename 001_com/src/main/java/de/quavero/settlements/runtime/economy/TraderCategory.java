package de.quavero.settlements.runtime.economy;

import java.util.Locale;

/** The shelves of a trader's stock. */
public enum TraderCategory {
    FOOD,
    DRINK,
    MEDICINE,
    TOOL,
    WEAPON,
    ARMOR,
    FURNITURE;

    public String serializedName() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** By serialized name; anything else is refused. */
    public static TraderCategory bySerializedName(String name) {
        for (TraderCategory category : values()) {
            if (category.serializedName().equals(name)) return category;
        }
        throw new IllegalArgumentException("unknown trader category " + name);
    }
}
