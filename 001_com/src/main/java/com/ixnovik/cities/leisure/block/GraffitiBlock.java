package com.ixnovik.cities.leisure.block;

import com.mojang.serialization.MapCodec;

import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

/**
 * Graffiti spanning width x height blocks. The placed block is the top-left tile; the other
 * tiles run along the wall to the right and downward, each with its own tile index.
 */
public class GraffitiBlock extends DecalBlock {
    private final int width;
    private final int height;
    private final MapCodec<GraffitiBlock> codec;

    public GraffitiBlock(Properties properties, int width, int height) {
        super(properties);

        this.width = width;
        this.height = height;
        // The codec captures width and height so a decoded block has the same size.
        this.codec = simpleCodec(p -> new GraffitiBlock(p, width, height));
        registerDefaultState(stateDefinition.any()
            .setValue(FACING, Direction.NORTH)
            .setValue(LeisureProperties.TILE, 0));
    }

    public static Function<Properties, GraffitiBlock> sized(int width, int height) {
        return properties -> new GraffitiBlock(properties, width, height);
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return codec;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, LeisureProperties.TILE);
    }

    /**
     * On the server, the top-left tile fills the other (width x height - 1) cells with their
     * tiles, skipping any cell that is not air.
     */
    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack item) {
        super.setPlacedBy(level, pos, state, placer, item);

        // Only the top-left tile spreads. The tiles set below never spread further, and neither
        // does a tile whose index is already non-zero.
        if (level.isClientSide() || state.getValue(LeisureProperties.TILE) != 0) {
            return;
        }

        // Counter-clockwise of the facing is the viewer's right. A decal facing north runs west.
        Direction right = state.getValue(FACING).getCounterClockWise();

        for (int row = 0; row < height; row++) {
            for (int column = 0; column < width; column++) {
                if (row == 0 && column == 0) {
                    continue;
                }

                BlockPos cell = pos.relative(right, column).below(row);

                // Occupied cells are skipped, which leaves gaps in the picture.
                if (level.getBlockState(cell).isAir()) {
                    // Tiles are indexed row by row. Since TILE allows only 0..7, width times
                    // height must be at most 8, or setValue throws; in a 4 x 2 graffiti the
                    // bottom-right tile is 1 * 4 + 3 = 7. The cells are sent to clients without
                    // neighbour updates.
                    level.setBlock(cell, state.setValue(LeisureProperties.TILE, row * width + column), Block.UPDATE_CLIENTS);
                }
            }
        }
    }
}
