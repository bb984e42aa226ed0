/*
 * A door that stays shut: it takes oak door behaviour but is forced closed and unpowered, ignores
 * players and callers of setOpen, and is never pathfindable.
 */
package de.quavero.settlements.runtime.registry;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockSetType;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;

public final class FixedBoardedDoorBlock extends DoorBlock {
	public static final MapCodec<FixedBoardedDoorBlock> CODEC = simpleCodec(FixedBoardedDoorBlock::new);

	public FixedBoardedDoorBlock(BlockBehaviour.Properties properties) {
		super(BlockSetType.OAK, properties);
	}

	@Override
	public MapCodec<? extends DoorBlock> codec() {
		return CODEC;
	}

	@Override
	public BlockState getStateForPlacement(BlockPlaceContext context) {
		BlockState state = super.getStateForPlacement(context);
		// The inherited placement state takes OPEN and POWERED from redstone at the spot, so both
		// are cleared to start shut.
		return state == null ? null : state.setValue(OPEN, false).setValue(POWERED, false);
	}

	@Override
	protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
		return InteractionResult.FAIL;
	}

	@Override
	public boolean isOpen(BlockState state) {
		// Reports closed whatever the state holds.
		return false;
	}

	@Override
	public void setOpen(Entity entity, Level level, BlockState state, BlockPos pos, boolean open) {
	}

	@Override
	protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock,
			BlockPos neighborPos, boolean movedByPiston) {
		// Replaces the inherited redstone handling without calling super: any neighbor change that
		// finds OPEN or POWERED set writes both back to false.
		if (state.getValue(OPEN) || state.getValue(POWERED)) {
			level.setBlock(pos, state.setValue(OPEN, false).setValue(POWERED, false), Block.UPDATE_CLIENTS
					| Block.UPDATE_KNOWN_SHAPE);
		}
	}

	@Override
	protected boolean isPathfindable(BlockState state, PathComputationType type) {
		return false;
	}
}
