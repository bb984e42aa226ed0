/*
 * Defines neon signs two or three cells wide whose lit flag lives in the blockstate. The create
 * factory picks the W2 or W3 subclass by width, and each subclass supplies its own part property
 * with one value per column. The state definition adds that part property and LIT on top of the
 * FACING property that SignBlock adds.
 */
package com.ixnovik.cities.signs;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * Neon sign, 2 or 3 columns wide. Whether it is lit is a blockstate
 * property ({@link #LIT}).
 */
public abstract class NeonSignBlock extends SignBlock {
    public static final BooleanProperty LIT = BooleanProperty.create("lit");

    /**
     * Light emitted while LIT is true. SignBlocks reads it in the lightLevel function it gives
     * neon sign properties, which returns 0 when LIT is false.
     */
    public static final int LIGHT_WHEN_LIT = 6;

    protected NeonSignBlock(Properties properties, int columns) {
        super(properties, SignKind.NEON, columns);
    }

    public static NeonSignBlock create(int columns, Properties properties) {
        return switch (columns) {
            case 2 -> new W2(properties);
            case 3 -> new W3(properties);
            // Any other width, such as 1 or 4, throws instead of returning null, so a bad catalog
            // width fails while the block is being registered.
            default -> throw new IllegalArgumentException("neon sign width must be 2..3, got " + columns);
        };
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        // Neon states carry no WEAR property, unlike shop signs, which is why the creative tab
        // offers no worn neon variants.
        builder.add(partProperty(), LIT);
    }

    public static final class W2 extends NeonSignBlock {
        public static final IntegerProperty PART = IntegerProperty.create("part", 0, 1);
        private static final MapCodec<W2> CODEC = simpleCodec(W2::new);

        public W2(Properties properties) { super(properties, 2); }

        @Override
        public IntegerProperty partProperty() { return PART; }

        @Override
        protected MapCodec<W2> codec() { return CODEC; }
    }

    public static final class W3 extends NeonSignBlock {
        public static final IntegerProperty PART = IntegerProperty.create("part", 0, 2);
        private static final MapCodec<W3> CODEC = simpleCodec(W3::new);

        public W3(Properties properties) { super(properties, 3); }

        @Override
        public IntegerProperty partProperty() { return PART; }

        @Override
        protected MapCodec<W3> codec() { return CODEC; }
    }
}
