/*
 * Defines a stump block whose only state property is the boolean natural flag; the superclass
 * constructor calls createBlockStateDefinition to register NATURAL before this constructor sets
 * the default, and the codec rebuilds the block from its properties alone.
 */
package de.quavero.dtc.biomes.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/**
 * Stump block with a {@code natural} state flag, {@code false} by default.
 */
public final class DtcStumpBlock extends Block {
    public static final MapCodec<DtcStumpBlock> CODEC = simpleCodec(DtcStumpBlock::new);
    public static final BooleanProperty NATURAL = BooleanProperty.create("natural");

    public DtcStumpBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // setValue works here only because NATURAL was already added to the state definition
        // during super.
        registerDefaultState(stateDefinition.any().setValue(NATURAL, false));
    }

    @Override
    public MapCodec<DtcStumpBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(NATURAL);
    }
}
