/*
 * Defines the bus-stop advertising panel, a sign of the bus kind built with 1 where the billboards
 * pass 6. Its state adds a two-value part index, a motif with its own 0..5 range and the wear
 * value.
 */
package com.ixnovik.cities.signs;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * Bus-stop advertising panel: one column, two parts, with a motif and wear state.
 */
public final class BusAdPanelBlock extends SignBlock {

    /** Panel cell index 0..1. */
    public static final IntegerProperty PART = IntegerProperty.create("part", 0, 1);

    /** Motif variant 1..5; 0 is the default state. */
    public static final IntegerProperty MOTIF = IntegerProperty.create("motif", 0, 5);

    /**
     * Returned by codec(); it rebuilds the block from its Properties alone.
     */
    private static final MapCodec<BusAdPanelBlock> CODEC = simpleCodec(BusAdPanelBlock::new);

    public BusAdPanelBlock(Properties properties) {
        super(properties, SignKind.BUS, 1);
    }

    /**
     * Returning PART here makes the base type see the range 0..1.
     */
    @Override public IntegerProperty partProperty() { return PART; }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        // This MOTIF is not the billboard's, so the bus panel's motif values stop at 5.
        builder.add(PART, MOTIF, WEAR);
    }

    @Override protected MapCodec<BusAdPanelBlock> codec() { return CODEC; }
}
