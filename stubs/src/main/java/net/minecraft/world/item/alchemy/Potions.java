// Stand-in for Minecraft 1.21.1 (net.minecraft.world.item.alchemy.Potions): the vanilla potions this pack names.
package net.minecraft.world.item.alchemy;

import net.minecraft.core.Holder;

public final class Potions {
    public static final Holder<Potion> WATER = Holder.direct(new Potion("water"));

    private Potions() {}
}
