// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.block.LadderBlock): a ladder on a wall.
package net.minecraft.world.level.block;

/**
 * No shape by facing and no wall check, unlike Minecraft's ladder.
 */
public class LadderBlock extends Block {
    public static final net.minecraft.world.level.block.state.properties.DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    public static final net.minecraft.world.level.block.state.properties.BooleanProperty WATERLOGGED =
            net.minecraft.world.level.block.state.properties.BlockStateProperties.WATERLOGGED;

    public LadderBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected void createBlockStateDefinition(net.minecraft.world.level.block.state.StateDefinition.Builder<Block, net.minecraft.world.level.block.state.BlockState> builder) {
        builder.add(FACING, WATERLOGGED);
    }
}
