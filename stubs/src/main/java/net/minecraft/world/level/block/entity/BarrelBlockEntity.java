// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.block.entity.BarrelBlockEntity): a barrel's 27 slots, kept as a chest's are.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class BarrelBlockEntity extends ChestBlockEntity {
    public BarrelBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.BARREL, pos, state, "container.barrel");
    }
}
