/*
 * A wall-mounted drawing whose variant is chosen from the placement position and whose outline is
 * a thin box turned to match FACING. Using it with an empty hand builds a translation key from the
 * variant number and passes it to DekoBlock's caption.
 */
package com.ixnovik.cities.deko.block;

import com.ixnovik.cities.deko.DekoProps;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Barnteckning — väggdekor med flera varianter. Högerklick visar en bildtext för
 * den aktuella varianten (message.b7_cities.child_drawing.&lt;variant&gt;).
 */
public final class ChildDrawingBlock extends DekoBlock {

	private static final MapCodec<ChildDrawingBlock> CODEC = simpleCodec(ChildDrawingBlock::new);
	/** Kontur per horisontell riktning. */
	private static final VoxelShape[] SHAPE = DekoShapes.rotations(1, 2, 15, 15, 13.5, 16);

	public ChildDrawingBlock(BlockBehaviour.Properties properties) {
		super(properties);
		registerDefaultState(stateDefinition.any()
				.setValue(FACING, Direction.NORTH)
				.setValue(DekoProps.DRAWING_VARIANT, 0));
	}

	@Override
	protected MapCodec<? extends HorizontalDirectionalBlock> codec() { return CODEC; }

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		// FACING and DRAWING_VARIANT are the only properties, and each DRAWING_VARIANT value needs
		// a matching translation key.
		builder.add(FACING, DekoProps.DRAWING_VARIANT);
	}

	@Override
	protected Mount mount(BlockState state) {
		// Every state reports Mount.WALL, whatever its facing or variant.
		return Mount.WALL;
	}

	@Override
	protected VoxelShape outline(BlockState state) {
		// DekoShapes.index maps the facing to a slot of the SHAPE array built once by
		// DekoShapes.rotations, so each call looks up a prebuilt shape.
		return SHAPE[DekoShapes.index(state.getValue(FACING))];
	}

	@Override
	protected BlockState placedState(BlockState base, BlockPlaceContext context) {
		// Deterministisk variant ur placeringscellen.
		return hashedVariant(base, DekoProps.DRAWING_VARIANT, context.getClickedPos());
	}

	@Override
	protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
			Player player, BlockHitResult hit) {
		// Example: variant 3 gives the key message.b7_cities.child_drawing.3; a key with no
		// translation is shown as the raw key.
		int variant = state.getValue(DekoProps.DRAWING_VARIANT);
		return caption(level, player, Component.translatable("message.b7_cities.child_drawing." + variant));
	}
}
