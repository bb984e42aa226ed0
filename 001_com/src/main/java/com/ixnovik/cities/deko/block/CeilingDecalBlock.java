/*
 * A ceiling decoration whose only state is a facing and a variant. It is hung with Mount.CEILING
 * and has an empty outline. DekoBlock's hashedVariant derives its variant from the placement
 * position.
 */
package com.ixnovik.cities.deko.block;

import com.ixnovik.cities.deko.DekoProps;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Takdekal — hänger under ett tak (Mount.CEILING) och har ingen kontur. Varianten
 * väljs deterministiskt ur placeringscellen.
 */
public final class CeilingDecalBlock extends DekoBlock {

	private static final MapCodec<CeilingDecalBlock> CODEC = simpleCodec(CeilingDecalBlock::new);

	public CeilingDecalBlock(BlockBehaviour.Properties properties) {
		super(properties);
		// Variant 0 is only the default until placedState replaces it.
		registerDefaultState(stateDefinition.any()
				.setValue(FACING, Direction.NORTH)
				.setValue(DekoProps.CEILING_DECAL_VARIANT, 0));
	}

	@Override
	protected MapCodec<? extends HorizontalDirectionalBlock> codec() { return CODEC; }

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		// There is no super call, so FACING and the variant are the block's only properties.
		builder.add(FACING, DekoProps.CEILING_DECAL_VARIANT);
	}

	@Override
	protected Mount mount(BlockState state) {
		// Every state reports Mount.CEILING, whatever its facing or variant.
		return Mount.CEILING;
	}

	@Override
	protected VoxelShape outline(BlockState state) {
		// Returns an empty shape for every state, unlike the wall drawing, which picks a box for
		// each facing.
		return Shapes.empty();
	}

	@Override
	protected BlockState placedState(BlockState base, BlockPlaceContext context) {
		// Varianten hashas ur positionen, så samma cell ger alltid samma dekal.
		return hashedVariant(base, DekoProps.CEILING_DECAL_VARIANT, context.getClickedPos());
	}
}
