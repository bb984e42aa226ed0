/*
 * A six-cell fuel sign block: it passes the FUEL kind and a column width of 2 to SignBlock, hands
 * out PART as its part property, and adds PART and WEAR to the state definition after the
 * inherited properties.
 */
package com.ixnovik.cities.signs;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * Free-standing fuel price totem, 2 columns by 3 rows, with a wear state.
 */
public final class FuelPriceSignBlock extends SignBlock {

    /** Totem cell index 0..5: 2 columns times the FUEL row count. */
    public static final IntegerProperty PART = IntegerProperty.create("part", 0, 5);

    /**
     * simpleCodec rebuilds the block from its Properties alone, through the one-argument
     * constructor below.
     */
    private static final MapCodec<FuelPriceSignBlock> CODEC = simpleCodec(FuelPriceSignBlock::new);

    public FuelPriceSignBlock(Properties properties) {
        super(properties, SignKind.FUEL, 2);
    }

    @Override
    public IntegerProperty partProperty() {
        return PART;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(PART, WEAR);
    }

    @Override
    protected MapCodec<FuelPriceSignBlock> codec() {
        return CODEC;
    }
}
