// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.storage.loot.LootTable): a loot table, known by its key (no rolls here).
package net.minecraft.world.level.storage.loot;

public class LootTable {
    public static final LootTable EMPTY = new LootTable();
}
