package com.ixnovik.cities.signs;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

import org.jspecify.annotations.Nullable;

/**
 * Hanging nose sign: a single cell sticking out of the wall, with a wear state.
 */
public final class NoseSignBlock extends SignBlock {

    private static final MapCodec<NoseSignBlock> CODEC = simpleCodec(NoseSignBlock::new);

    public NoseSignBlock(Properties properties) {
        super(properties, SignKind.NOSE, 1);
    }

    /** One cell, so no part property. */
    @Nullable
    @Override
    public IntegerProperty partProperty() {
        return null;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(WEAR);
    }

    @Override
    protected MapCodec<NoseSignBlock> codec() {
        return CODEC;
    }
}
