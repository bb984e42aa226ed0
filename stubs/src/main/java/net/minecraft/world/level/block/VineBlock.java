// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.block.VineBlock): vines on the sides and the underside of blocks (no down face).
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/**
 * Only state and the face lookup are here; the game's vine spreads on random ticks and drops faces
 * that lose support.
 */
public class VineBlock extends Block {
    public VineBlock(Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(BlockStateProperties.UP, false).setValue(BlockStateProperties.NORTH, false)
                .setValue(BlockStateProperties.EAST, false).setValue(BlockStateProperties.SOUTH, false).setValue(BlockStateProperties.WEST, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(BlockStateProperties.UP, BlockStateProperties.NORTH, BlockStateProperties.EAST, BlockStateProperties.SOUTH, BlockStateProperties.WEST);
    }

    /** The face's property; vines have none facing down. */
    public static BooleanProperty getPropertyForFace(Direction direction) {
        return direction == Direction.DOWN ? null : MultifaceBlock.getFaceProperty(direction);
    }
}
