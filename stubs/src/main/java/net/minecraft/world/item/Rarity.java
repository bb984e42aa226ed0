// Stand-in for Minecraft 1.21.1 (net.minecraft.world.item.Rarity): an item's rarity.
package net.minecraft.world.item;

/**
 * Holds no text colour, unlike the game's.
 */
public enum Rarity implements net.minecraft.util.StringRepresentable {
    COMMON("common"), UNCOMMON("uncommon"), RARE("rare"), EPIC("epic");

    private final String name;

    Rarity(String name) {
        this.name = name;
    }

    @Override
    public String getSerializedName() {
        return name;
    }
}
