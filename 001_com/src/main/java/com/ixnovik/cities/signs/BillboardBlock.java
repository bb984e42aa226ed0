/*
 * Defines a free-standing billboard block whose state holds a panel cell index, a motif number and
 * a wear value, added after whatever the base sign block registers. The cell property is handed
 * out through the overridden partProperty, so code working with the base type gets this block's
 * 0..17 range.
 */
package com.ixnovik.cities.signs;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * Free-standing billboard, 6 columns wide, with a motif and wear state.
 */
public final class BillboardBlock extends SignBlock {

    /** Panel cell index 0..17. */
    public static final IntegerProperty PART = IntegerProperty.create("part", 0, 17);
    /** Motif id 1..12; 0 is the default state. */
    public static final IntegerProperty MOTIF = IntegerProperty.create("motif", 0, 12);

    /**
     * One codec per class, built from the Properties constructor and returned by codec().
     */
    private static final MapCodec<BillboardBlock> CODEC = simpleCodec(BillboardBlock::new);

    public BillboardBlock(Properties properties) {
        // Passes the billboard kind and 6 to the base constructor; the wall billboard passes the
        // same 6.
        super(properties, SignKind.BILLBOARD, 6);
    }

    @Override
    public IntegerProperty partProperty() {
        return PART;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        // MOTIF declared here is also used by the wall billboard.
        builder.add(PART, MOTIF, WEAR);
    }

    @Override
    protected MapCodec<BillboardBlock> codec() {
        return CODEC;
    }
}
