// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.LevelAccessor): read/write access to a level.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.block.state.BlockState;

public interface LevelAccessor extends CommonLevelAccessor {
    MinecraftServer getServer();

    boolean isClientSide();

    RegistryAccess registryAccess();

    boolean setBlock(BlockPos pos, BlockState state, int flags);

    /** Replaces the block by air (flag 64 when moved by a piston). */
    default boolean removeBlock(BlockPos pos, boolean isMoving) {
        return setBlock(pos, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3 | (isMoving ? 64 : 0));
    }
}
