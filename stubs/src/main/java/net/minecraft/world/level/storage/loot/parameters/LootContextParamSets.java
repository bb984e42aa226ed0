// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.storage.loot.parameters.LootContextParamSets): which parameters a loot use needs.
package net.minecraft.world.level.storage.loot.parameters;

import java.util.Set;

public final class LootContextParamSets {
    /** A chest: needs ORIGIN, may have THIS_ENTITY. */
    public static final Set<LootContextParam<?>> CHEST = Set.of(LootContextParams.ORIGIN);
    /** A broken block: needs BLOCK_STATE, ORIGIN and TOOL, may have THIS_ENTITY, BLOCK_ENTITY and EXPLOSION_RADIUS. */
    public static final Set<LootContextParam<?>> BLOCK = Set.of(LootContextParams.BLOCK_STATE, LootContextParams.ORIGIN, LootContextParams.TOOL);

    private LootContextParamSets() {
    }
}
