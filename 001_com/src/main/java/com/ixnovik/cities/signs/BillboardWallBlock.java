/*
 * Defines the wall-mounted billboard block, which has its own 12-value part property but reuses
 * the free-standing billboard's MOTIF. Because both blocks add the same property object, a motif
 * number has the same range, 0..12, in both.
 */
package com.ixnovik.cities.signs;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * Wall-mounted billboard, 6 columns wide with 12 parts. Shares
 * {@link BillboardBlock#MOTIF} with the free-standing billboard and has wear states.
 */
public final class BillboardWallBlock extends SignBlock {

    /**
     * Separate from BillboardBlock.PART (0..17); partProperty returns this one, so callers get the
     * range 0..11.
     */
    public static final IntegerProperty PART = IntegerProperty.create("part", 0, 11);

    private static final MapCodec<BillboardWallBlock> CODEC = simpleCodec(BillboardWallBlock::new);

    public BillboardWallBlock(Properties properties) {
        super(properties, SignKind.BILLBOARD_WALL, 6);
    }

    @Override
    public IntegerProperty partProperty() {
        return PART;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        // The base properties are added first, then PART, the shared MOTIF and WEAR.
        builder.add(PART, BillboardBlock.MOTIF, WEAR);
    }

    @Override
    protected MapCodec<BillboardWallBlock> codec() {
        return CODEC;
    }
}
