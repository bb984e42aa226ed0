/*
 * Defines shop fascia signs three to five cells wide, where the SignKind is a constructor argument
 * so that every fascia kind shares one class. create maps the width to the W3, W4 or W5 subclass,
 * whose part property has exactly one value per column. The state definition adds that part and
 * WEAR to the FACING property that SignBlock adds.
 */
package com.ixnovik.cities.signs;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * Shop signs: 3, 4, or 5 columns wide. The {@link SignKind} is passed in, so
 * every fascia kind shares one class.
 */
public abstract class ShopSignBlock extends SignBlock {
    protected ShopSignBlock(Properties properties, SignKind kind, int columns) {
        super(properties, kind, columns);
    }

    public static ShopSignBlock create(int columns, SignKind kind, Properties properties) {
        return switch (columns) {
            case 3 -> new W3(properties, kind);
            case 4 -> new W4(properties, kind);
            case 5 -> new W5(properties, kind);
            // Width 3 gives W3 with parts 0..2. A width outside 3..5, such as 6, throws
            // IllegalArgumentException.
            default -> throw new IllegalArgumentException("shop sign width must be 3..5, got " + columns);
        };
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        // WEAR is added here rather than in SignBlock, so only subclasses that add it, like this
        // one, accept wear values 0..2.
        builder.add(partProperty(), WEAR);
    }

    public static final class W3 extends ShopSignBlock {
        public static final IntegerProperty PART = IntegerProperty.create("part", 0, 2);
        /**
         * The codec rebuilds the block from its properties alone and always passes
         * SignKind.FASCIA_BOX, whatever kind the registered instance was created with.
         */
        private static final MapCodec<W3> CODEC = simpleCodec(p -> new W3(p, SignKind.FASCIA_BOX));

        public W3(Properties p, SignKind kind) { super(p, kind, 3); }

        @Override
        public IntegerProperty partProperty() { return PART; }

        @Override
        protected MapCodec<W3> codec() { return CODEC; }
    }

    public static final class W4 extends ShopSignBlock {
        public static final IntegerProperty PART = IntegerProperty.create("part", 0, 3);
        private static final MapCodec<W4> CODEC = simpleCodec(p -> new W4(p, SignKind.FASCIA_BOX));

        public W4(Properties p, SignKind kind) { super(p, kind, 4); }

        @Override
        public IntegerProperty partProperty() { return PART; }

        @Override
        protected MapCodec<W4> codec() { return CODEC; }
    }

    public static final class W5 extends ShopSignBlock {
        public static final IntegerProperty PART = IntegerProperty.create("part", 0, 4);
        private static final MapCodec<W5> CODEC = simpleCodec(p -> new W5(p, SignKind.FASCIA_BOX));

        public W5(Properties p, SignKind kind) { super(p, kind, 5); }

        @Override
        public IntegerProperty partProperty() { return PART; }

        @Override
        protected MapCodec<W5> codec() { return CODEC; }
    }
}
