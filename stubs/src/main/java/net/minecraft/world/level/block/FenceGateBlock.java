// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.block.FenceGateBlock): a gate in a fence.
package net.minecraft.world.level.block;

import net.minecraft.sounds.SoundEvent;

public class FenceGateBlock extends Block {
    public FenceGateBlock(Properties properties, SoundEvent openSound, SoundEvent closeSound) {
        super(properties);
    }

    /** Whether a gate facing this way stands in line with a fence running towards {@code direction}. */
    public static boolean connectsToDirection(net.minecraft.world.level.block.state.BlockState state, net.minecraft.core.Direction direction) {
        return state.hasProperty(HorizontalDirectionalBlock.FACING)
                && state.getValue(HorizontalDirectionalBlock.FACING).getAxis() == direction.getClockWise().getAxis();
    }
}
