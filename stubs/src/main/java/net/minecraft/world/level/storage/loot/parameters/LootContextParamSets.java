// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.storage.loot.parameters.LootContextParamSets): which parameters a loot use needs.
package net.minecraft.world.level.storage.loot.parameters;

import java.util.Set;

public final class LootContextParamSets {
    /** A chest: needs ORIGIN, may have THIS_ENTITY. */
    public static final Set<LootContextParam<?>> CHEST = Set.of(LootContextParams.ORIGIN);

    private LootContextParamSets() {
    }
}
