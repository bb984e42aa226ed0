package com.ixnovik.cities.city.v5.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * One sewer machine piece. Its shape is given for the north facing and rotated into
 * the other three horizontal directions.
 */
public final class DtcSewerMachineBlock extends HorizontalDirectionalBlock {
    /**
     * Instances built through the codec get a full 16-unit cube, because the box is not part of
     * the block properties.
     */
    private static final MapCodec<DtcSewerMachineBlock> CODEC = simpleCodec(
            properties -> new DtcSewerMachineBlock(properties, 0, 0, 0, 16, 16, 16));

    /**
     * Indexed 0 north, 1 east, 2 south, 3 west; getShape must use the same order.
     */
    private final VoxelShape[] shapes = new VoxelShape[4];

    public DtcSewerMachineBlock(BlockBehaviour.Properties properties,
            double x0, double y0, double z0, double x1, double y1, double z1) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
        // For PIPE (x 4..12, z 0..16) the east box is x 0..16, z 4..12, and the south box is again
        // x 4..12, z 0..16.
        this.shapes[0] = Block.box(x0, y0, z0, x1, y1, z1);
        // 90 deg clockwise (north -> east): (x, z) -> (16 - z, x)
        this.shapes[1] = Block.box(16 - z1, y0, x0, 16 - z0, y1, x1);
        // 180 deg (north -> south): (x, z) -> (16 - x, 16 - z)
        this.shapes[2] = Block.box(16 - x1, y0, 16 - z1, 16 - x0, y1, 16 - z0);
        // 270 deg clockwise (north -> west): (x, z) -> (z, 16 - x)
        this.shapes[3] = Block.box(z0, y0, 16 - x1, z1, y1, 16 - x0);
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    /**
     * A multi-cell piece turns into air as soon as one of its form cells holds
     * something other than a proxy.
     */
    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighbour,
            LevelAccessor level, BlockPos pos, BlockPos neighbourPos) {
        // Single-cell pieces skip the footprint check, so neighbour changes never remove them.
        if (!DtcSewerMachineFootprint.multiCell(DtcSewerMachineFootprint.part(this))) {
            return state;
        }
        // Unloaded cells count as complete, so a piece on a chunk edge is not removed just because
        // the next chunk is absent.
        return DtcSewerMachineFootprint.complete(level, pos, state) ? state : Blocks.AIR.defaultBlockState();
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return shapes[switch (state.getValue(FACING)) {
            case EAST -> 1;
            case SOUTH -> 2;
            case WEST -> 3;
            // FACING holds only horizontal values, so this branch is always NORTH.
            default -> 0;
        }];
    }
}
