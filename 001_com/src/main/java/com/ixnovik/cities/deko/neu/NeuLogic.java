/*
 * Static helpers that set up and maintain furniture block states described by a NeuDef: facing,
 * axis, mount variant and double-block halves. placement derives the initial state from the click,
 * and placeUpper then adds the upper half of a tall block. updateShape removes a state when its
 * partner half or its supporting neighbor is gone; supportDirection picks that neighbor from
 * mountOf. Property values are read and written by their string names, so the NeuDef tables and
 * match specifications are plain strings.
 */
package com.ixnovik.cities.deko.neu;

import com.ixnovik.cities.deko.neu.NeuDef.Mount;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LevelEvent;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Property;

import org.jspecify.annotations.Nullable;

/** Placement, mounting, support and double-block logic shared by the furniture blocks. */
public final class NeuLogic {
	static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
	static final EnumProperty<DoubleBlockHalf> HALF = BlockStateProperties.DOUBLE_BLOCK_HALF;
	private NeuLogic() {}

	/**
	 * Returns null to cancel placement when a tall block's upper half has no room. Otherwise the
	 * state gets facing, axis, mount variant and the LOWER half, each only if the block or def has
	 * it.
	 */
	static @Nullable BlockState placement(NeuDef def, BlockState state, BlockPlaceContext context) {
		var result = state;
		var clicked = context.getClickedFace();
		var horizontal = context.getHorizontalDirection().getOpposite();
		if (result.hasProperty(FACING)) {
			// Blocks that can attach to a wall take the clicked face as facing, so they point away
			// from the block they were placed against.
			var attach = mountOf(def, result) == Mount.WALL || def.mountProp != null;
			// Example: a player looking north who clicks the top of a block gets facing south,
			// toward the player. Clicking the east face of a wall gives facing east if attach is
			// true.
			result = result.setValue(FACING, attach && clicked.getAxis().isHorizontal() ? clicked : horizontal);
		}
		if (result.hasProperty(BlockStateProperties.HORIZONTAL_AXIS)) {
			// The axis runs across the player's view: looking along X gives axis Z, and looking
			// along Z gives axis X.
			var axis = context.getHorizontalDirection().getAxis() == Direction.Axis.X
					? Direction.Axis.Z : Direction.Axis.X;
			result = result.setValue(BlockStateProperties.HORIZONTAL_AXIS, axis);
		}
		if (def.mountProp != null) result = withMount(def, result, clicked);
		if (def.tall) {
			var upper = context.getClickedPos().above();
			var level = context.getLevel();
			// The upper half must be at or below the top buildable Y and replaceable in this
			// placement context, or the whole placement fails.
			if (upper.getY() > level.getMaxBuildHeight() - 1
					|| !level.getBlockState(upper).canBeReplaced(context)) return null;
			result = result.setValue(HALF, DoubleBlockHalf.LOWER);
		}
		return result;
	}

	/** Updates a wall/ceiling/floor mount variant from the clicked face, independent of block rotation. */
	private static BlockState withMount(NeuDef def, BlockState state, Direction clicked) {
		// The property is looked up by name on this block, so a def naming a property the block
		// lacks leaves the state unchanged.
		var property = state.getBlock().getStateDefinition().getProperty(def.mountProp);
		if (property == null) return state;
		// Clicking the underside of a block (face DOWN) means hanging from a ceiling, any side
		// face means a wall, and the top face means the floor.
		var mount = clicked == Direction.DOWN ? Mount.CEILING
				: clicked.getAxis().isHorizontal() ? Mount.WALL : Mount.FLOOR;
		// IN_WALL values count as wall mounts here. The first entry in the map's iteration order
		// whose mount matches supplies the property value.
		for (var entry : def.mountByValue.entrySet())
			if ((entry.getValue() == Mount.IN_WALL ? Mount.WALL : entry.getValue()) == mount)
				return setByName(state, property, entry.getKey());
		return state;
	}

	/**
	 * Applies each name-to-value pair in def.defaults; unknown property names and values the
	 * property cannot parse are skipped.
	 */
	static BlockState defaults(NeuDef def, BlockState state) {
		var result = state;
		for (var entry : def.defaults.entrySet()) {
			var property = result.getBlock().getStateDefinition().getProperty(entry.getKey());
			if (property != null) result = setByName(result, property, entry.getValue());
		}
		return result;
	}

	/**
	 * A null or empty specification matches any state. Otherwise every comma-separated
	 * "name=value" part must name a property of the block whose current value has that exact name,
	 * e.g. "facing=north,half=lower".
	 */
	public static boolean matches(BlockState state, String specification) {
		if (specification == null || specification.isEmpty()) return true;
		for (var part : specification.split(",")) {
			var separator = part.indexOf('=');
			var property = state.getBlock().getStateDefinition().getProperty(part.substring(0, separator));
			if (property == null || !NeuShapes.value(state, property).equals(part.substring(separator + 1)))
				return false;
		}
		return true;
	}

	/**
	 * Property.getValue parses the name; if it is not a valid value for the property, the state is
	 * returned unchanged.
	 */
	static <T extends Comparable<T>> BlockState setByName(BlockState state, Property<T> property, String name) {
		return property.getValue(name).map(value -> state.setValue(property, value)).orElse(state);
	}

	/**
	 * The mount comes from the mount property's current value when def.mountByValue maps it.
	 * Otherwise the def's fixed mount is used.
	 */
	static Mount mountOf(NeuDef def, BlockState state) {
		if (def.mountProp != null) {
			var property = state.getBlock().getStateDefinition().getProperty(def.mountProp);
			if (property != null) {
				var mount = def.mountByValue.get(NeuShapes.value(state, property));
				if (mount != null) return mount;
			}
		}
		return def.mount;
	}

	/**
	 * Gives the side whose neighbor holds this block up, or null if nothing is needed. The upper
	 * half of a tall block returns null because it depends on its lower half instead.
	 */
	static @Nullable Direction supportDirection(NeuDef def, BlockState state) {
		if (def.tall && state.getValue(HALF) == DoubleBlockHalf.UPPER) return null;
		return switch (mountOf(def, state)) {
			case FLOOR -> Direction.DOWN;
			case CEILING -> Direction.UP;
			// Facing points away from the wall (see placement), so its opposite is the block
			// behind.
			case WALL -> state.hasProperty(FACING) ? state.getValue(FACING).getOpposite() : null;
			case IN_WALL, FREE -> null;
		};
	}

	/**
	 * Returning air from here removes the block.
	 */
	static BlockState updateShape(
			NeuDef def, Block block, BlockState state, Direction direction, BlockState neighbor) {
		if (def.tall) {
			var half = state.getValue(HALF);
			// The lower half watches the block above and the upper half the block below. The state
			// breaks if that neighbor is not this block or is the same half, i.e. not a matching
			// partner.
			if (direction == (half == DoubleBlockHalf.LOWER ? Direction.UP : Direction.DOWN)
					&& (!neighbor.is(block) || neighbor.getValue(HALF) == half)) return Blocks.AIR.defaultBlockState();
		}
		var support = supportDirection(def, state);
		// Losing support means the neighbor on the support side became air or replaceable. Other
		// NeuDecoBlock or NeuContainerBlock neighbors still count as support, so stacked furniture
		// stays. Example: a floor-mounted block whose block below is mined gets direction DOWN
		// with an air neighbor and turns to air.
		if (support != null && direction == support
				&& (neighbor.isAir() || neighbor.canBeReplaced())
				&& !(neighbor.getBlock() instanceof NeuDecoBlock)
				&& !(neighbor.getBlock() instanceof NeuContainerBlock)) return Blocks.AIR.defaultBlockState();
		return state;
	}

	/** Places the upper half above the lower one on the server. */
	static void placeUpper(NeuDef def, Level level, BlockPos position, BlockState state) {
		// Flag 3 sends the change to clients and notifies neighbors.
		if (def.tall && !level.isClientSide())
			level.setBlock(position.above(), state.setValue(HALF, DoubleBlockHalf.UPPER), 3);
	}

	/**
	 * Handles a creative player breaking the upper half by removing the matching lower half. The
	 * lower half is removed with drops suppressed, and the usual break particles are played for
	 * it.
	 */
	static void playerWillDestroy(NeuDef def, Level level, BlockPos position, BlockState state, Player player) {
		if (!def.tall || level.isClientSide() || state.getValue(HALF) != DoubleBlockHalf.UPPER
				|| !player.getAbilities().instabuild) return;
		var lower = position.below();
		var lowerState = level.getBlockState(lower);
		if (lowerState.is(state.getBlock()) && lowerState.getValue(HALF) == DoubleBlockHalf.LOWER) {
			level.setBlock(lower, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL | Block.UPDATE_SUPPRESS_DROPS);
			level.levelEvent(player, LevelEvent.PARTICLES_DESTROY_BLOCK, lower, Block.getId(lowerState));
		}
	}

	/**
	 * Maps either half of a tall block to the lower half's position; other blocks keep their own
	 * position.
	 */
	static BlockPos mainPos(NeuDef definition, BlockState state, BlockPos position) {
		return definition.tall && state.getValue(HALF) == DoubleBlockHalf.UPPER ? position.below() : position;
	}

	static boolean placedByPlayer(@Nullable LivingEntity placer) {
		return placer instanceof Player;
	}

	static boolean canSurvive(LevelReader level, BlockPos position) {
		return true;
	}
}
