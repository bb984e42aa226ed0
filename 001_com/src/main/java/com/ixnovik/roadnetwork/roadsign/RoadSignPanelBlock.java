/*
 * Serves as the non-master cell of a board: it stores only facing and tilt and has no block
 * entity. It reuses RoadSignBlock's property objects and shape helpers, so RoadSignBlock.boardCell
 * can read a panel and a master with the same values, and both blocks share the same outline and
 * collision. Breaking any panel always asks RoadSignBlock.breakOwningBoard to find and remove the
 * master, since a panel cannot be a master itself.
 */
package com.ixnovik.roadnetwork.roadsign;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A non-master cell of a board. It carries no block entity; the master owns the board. */
public final class RoadSignPanelBlock extends Block {

    /**
     * The very same property instances as RoadSignBlock, so state values read by either class
     * agree.
     */
    public static final EnumProperty<Direction> FACING = RoadSignBlock.FACING;
    public static final BooleanProperty ANGLED = RoadSignBlock.ANGLED;
    private static final MapCodec<RoadSignPanelBlock> CODEC = simpleCodec(RoadSignPanelBlock::new);

    public RoadSignPanelBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(ANGLED, false));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, ANGLED);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Angled panels use the larger square outline and, in the collision method below, no
        // collision at all.
        return RoadSignBlock.shape(state.getValue(FACING), state.getValue(ANGLED));
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return RoadSignBlock.collision(state.getValue(FACING), state.getValue(ANGLED));
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // Runs on every break, as a panel never holds the board; on the client the call returns
        // without acting.
        RoadSignBlock.breakOwningBoard(level, pos);
        return super.playerWillDestroy(level, pos, state, player);
    }
}
