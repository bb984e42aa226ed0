package com.ixnovik.cities.leisure.construction;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * crane_mast - an open steel lattice cell. Skylight passes through it; {@link LatticeBeamBlock}
 * lays the same lattice along an axis.
 */
public class LatticeBlock extends Block {

    public static final MapCodec<LatticeBlock> CODEC = simpleCodec(LatticeBlock::new);

    public LatticeBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
        return true;
    }
}
