/*
 * Reduces a DamageStage to one of three door damage appearances, with the lowercase names used as
 * serialized values.
 */
package de.quavero.settlements.runtime.registry;

import de.ixvenia.dtccore.blockhp.DamageStage;

import net.minecraft.util.StringRepresentable;

public enum DoorDamageState implements StringRepresentable {
    INTACT("intact"),
    SMALL("small"),
    LARGE("large");

    private final String serializedName;

    DoorDamageState(String serializedName) {
        this.serializedName = serializedName;
    }

    /**
     * The exhaustive switch has no default branch, so every DamageStage constant must be listed.
     * LIGHT and MEDIUM both map to SMALL.
     */
    public static DoorDamageState from(DamageStage stage) {
        return switch (stage) {
            case INTACT -> INTACT;
            case LIGHT, MEDIUM -> SMALL;
            case HEAVY, DESTROYED -> LARGE;
        };
    }

    @Override
    public String getSerializedName() {
        return serializedName;
    }
}
