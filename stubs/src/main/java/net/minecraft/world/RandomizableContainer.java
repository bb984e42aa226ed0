// Stand-in for Minecraft 1.21.1 (net.minecraft.world.RandomizableContainer): a container with a pending loot table, rolled into its slots when unpacked.
package net.minecraft.world;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;

public interface RandomizableContainer extends Container {
    String LOOT_TABLE_TAG = "LootTable";
    String LOOT_TABLE_SEED_TAG = "LootTableSeed";

    ResourceKey<LootTable> getLootTable();

    void setLootTable(ResourceKey<LootTable> lootTable);

    long getLootTableSeed();

    void setLootTableSeed(long seed);

    Level getLevel();

    BlockPos getBlockPos();

    default void setLootTable(ResourceKey<LootTable> lootTable, long seed) {
        setLootTable(lootTable);
        setLootTableSeed(seed);
    }

    static void setBlockEntityLootTable(BlockGetter level, RandomSource random, BlockPos pos, ResourceKey<LootTable> lootTable) {
        if (level.getBlockEntity(pos) instanceof RandomizableContainer container) {
            container.setLootTable(lootTable, random.nextLong());
        }
    }

    default boolean tryLoadLootTable(CompoundTag tag) {
        if (tag.contains(LOOT_TABLE_TAG, Tag.TAG_STRING)) {
            setLootTable(ResourceKey.create(Registries.LOOT_TABLE, ResourceLocation.parse(tag.getString(LOOT_TABLE_TAG))));
            setLootTableSeed(tag.contains(LOOT_TABLE_SEED_TAG, Tag.TAG_LONG) ? tag.getLong(LOOT_TABLE_SEED_TAG) : 0L);
            return true;
        }
        return false;
    }

    default boolean trySaveLootTable(CompoundTag tag) {
        ResourceKey<LootTable> lootTable = getLootTable();
        if (lootTable == null) {
            return false;
        }
        tag.putString(LOOT_TABLE_TAG, lootTable.location().toString());
        if (getLootTableSeed() != 0L) {
            tag.putLong(LOOT_TABLE_SEED_TAG, getLootTableSeed());
        }
        return true;
    }

    /** Consumes the pending table and rolls it into the free slots (with the opener's luck, where a player opens it). */
    default void unpackLootTable(Player player) {
        ResourceKey<LootTable> key = getLootTable();
        // Unlike Minecraft, no container-loot advancement trigger fires for the opening player
        // before the table is rolled.
        if (key != null && getLevel() instanceof ServerLevel level && level.getServer() != null) {
            setLootTable(null);
            LootParams.Builder params = new LootParams.Builder(level).withParameter(LootContextParams.ORIGIN, Vec3.atCenterOf(getBlockPos()));
            if (player != null) {
                params.withLuck(player.getLuck()).withParameter(LootContextParams.THIS_ENTITY, player);
            }
            level.getServer().reloadableRegistries().getLootTable(key)
                    .fill(this, params.create(LootContextParamSets.CHEST), getLootTableSeed());
        }
    }
}
