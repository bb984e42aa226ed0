/*
 * A plain block whose outline is the union of pixel boxes given to the constructor, the same for
 * every state. The block survives any neighbours and lets skylight through.
 */
package com.ixnovik.cities.leisure.construction;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class ShapedBlock extends Block {
    private final VoxelShape shape;
    private final MapCodec<ShapedBlock> codec;

    public ShapedBlock(Properties properties, double... boxes) {
        super(properties);

        VoxelShape combined = Shapes.empty();
        // Reads six values per box; Block.box takes pixel coordinates from 0 to 16, and leftover
        // values short of a full group are skipped.
        for (int offset = 0; offset + 5 < boxes.length; offset += 6) {
            combined = Shapes.or(combined, Block.box(
                    boxes[offset],
                    boxes[offset + 1],
                    boxes[offset + 2],
                    boxes[offset + 3],
                    boxes[offset + 4],
                    boxes[offset + 5]));
        }

        this.shape = combined.optimize();
        // The codec's factory reuses the same boxes array, so a block rebuilt from properties
        // alone gets the same shape.
        this.codec = simpleCodec(props -> new ShapedBlock(props, boxes));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return this.codec;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return this.shape;
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        // Neighbour changes never make the block fail its survival check.
        return true;
    }

    @Override
    protected boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
        // Skylight passes through the cell regardless of the shape.
        return true;
    }
}
