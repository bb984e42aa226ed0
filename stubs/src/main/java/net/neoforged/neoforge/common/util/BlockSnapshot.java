// Stand-in for NeoForge 21.1 (net.neoforged.neoforge.common.util.BlockSnapshot): a block's state and block-entity data at one moment, restorable later.
package net.neoforged.neoforge.common.util;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class BlockSnapshot {
    private final ResourceKey<Level> dimension;
    private final BlockPos pos;
    private final int flags;
    private final BlockState state;
    private final CompoundTag tag;
    private final LevelAccessor level;

    private BlockSnapshot(ResourceKey<Level> dimension, LevelAccessor level, BlockPos pos, int flags) {
        this.dimension = dimension;
        this.pos = pos.immutable();
        this.flags = flags;
        this.state = level.getBlockState(pos);
        this.level = level;
        BlockEntity entity = level.getBlockEntity(pos);
        this.tag = entity == null ? null : entity.saveWithFullMetadata(level.registryAccess());
    }

    public static BlockSnapshot create(ResourceKey<Level> dimension, LevelAccessor level, BlockPos pos, int flags) {
        return new BlockSnapshot(dimension, level, pos, flags);
    }

    /** A snapshot with the default update flags (3). */
    public static BlockSnapshot create(ResourceKey<Level> dimension, LevelAccessor level, BlockPos pos) {
        return create(dimension, level, pos, 3);
    }

    public LevelAccessor getLevel() {
        return level;
    }

    public BlockPos getPos() {
        return pos;
    }

    public BlockState getState() {
        return state;
    }

    public CompoundTag getTag() {
        return tag;
    }

    public int getFlags() {
        return flags;
    }

    /** Puts the saved state (and block entity) back at the position. */
    public boolean restoreToLocation(LevelAccessor level, BlockPos target, int restoreFlags) {
        // A failed setBlock still counts here when the block already holds the state; NeoForge
        // returns false whenever setBlock fails.
        if (!level.setBlock(target, state, restoreFlags) && !level.getBlockState(target).equals(state)) return false;
        return tag == null || restoreBlockEntity(level, target);
    }

    /** Loads the saved block-entity data into the block entity at the position. */
    public boolean restoreBlockEntity(LevelAccessor level, BlockPos target) {
        BlockEntity entity = level.getBlockEntity(target);
        if (tag == null || entity == null) return tag == null;
        entity.loadWithComponents(tag, level.registryAccess());
        entity.setChanged();
        return true;
    }
}
