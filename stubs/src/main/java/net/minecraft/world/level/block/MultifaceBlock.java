// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.block.MultifaceBlock): a block that clings to any of its six faces (glow lichen, sculk vein).
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public abstract class MultifaceBlock extends Block {
    protected MultifaceBlock(Properties properties) {
        super(properties);
    }

    /** The boolean property of one face: up, down, north, south, west or east. */
    public static BooleanProperty getFaceProperty(Direction direction) {
        return switch (direction) {
            case UP -> BlockStateProperties.UP;
            case DOWN -> BlockStateProperties.DOWN;
            case NORTH -> BlockStateProperties.NORTH;
            case SOUTH -> BlockStateProperties.SOUTH;
            case WEST -> BlockStateProperties.WEST;
            case EAST -> BlockStateProperties.EAST;
        };
    }
}
