/*
 * Precomputes the outline and collision shape of every state of one block from its NeuDef, so
 * lookups during play are single map reads. Each state is keyed by the string values of the def's
 * shape properties, and that raw box data is rotated according to facing or axis. Rotation sets
 * are built once per distinct key and reused across states that share it.
 */
package com.ixnovik.cities.deko.neu;

import com.ixnovik.cities.deko.block.DekoShapes;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Precomputed outline and collision shapes for every state of a block. */
final class NeuShapes {
	/**
	 * Identity maps work because each BlockState is a single shared instance per property
	 * combination.
	 */
	private final Map<BlockState, VoxelShape> outline = new IdentityHashMap<>();
	private final Map<BlockState, VoxelShape> collision = new IdentityHashMap<>();

	NeuShapes(NeuDef definition, Block block) {
		Map<String, VoxelShape[]> outlineRotations = new HashMap<>();
		Map<String, VoxelShape[]> collisionRotations = new HashMap<>();
		for (var state : block.getStateDefinition().getPossibleStates()) {
			// Example: shapeProps [size, open] gives a key like "large,true"; turn picks which
			// rotated copy to use.
			String value = key(definition, state);
			int rotation = turn(state);
			double[] rawOutline = definition.outline.get(value);
			// A key with no outline data gets a full cube.
			VoxelShape rotatedOutline = rawOutline == null ? Shapes.block()
					: outlineRotations.computeIfAbsent(value, ignored ->
					DekoShapes.rotations(rawOutline))[rotation];
			outline.put(state, rotatedOutline);

			double[] rawCollision = definition.collision.get(value);
			// SOLID reuses the outline, NONE and DECAL have no collision, and CUSTOM uses its own
			// data or falls back to the outline when none exists for that key.
			VoxelShape rotatedCollision = switch (definition.collisionMode) {
				case SOLID -> rotatedOutline;
				case NONE, DECAL -> Shapes.empty();
				case CUSTOM -> rawCollision == null ? rotatedOutline
						: collisionRotations.computeIfAbsent(value, ignored ->
						DekoShapes.rotations(rawCollision))[rotation];
			};
			collision.put(state, rotatedCollision);
		}
	}

	VoxelShape outline(BlockState state) {
		// States not built here, such as those of another block, fall back to a full cube.
		return outline.getOrDefault(state, Shapes.block());
	}

	VoxelShape collision(BlockState state) {
		return collision.getOrDefault(state, Shapes.block());
	}

	/**
	 * Joins the values in shapeProps order with commas. A property the block lacks still adds an
	 * empty slot, e.g. ",true", so positions in the key stay aligned.
	 */
	static String key(NeuDef definition, BlockState state) {
		var builder = new StringBuilder();
		boolean first = true;
		for (var name : definition.shapeProps) {
			var property = state.getBlock().getStateDefinition().getProperty(name);
			if (!first) builder.append(',');
			first = false;
			builder.append(property == null ? "" : value(state, property));
		}
		return builder.toString();
	}

	static <T extends Comparable<T>> String value(BlockState state, Property<T> property) {
		return property.getName(state.getValue(property));
	}

	/**
	 * Horizontal facing takes its index from DekoShapes.index. A horizontal axis uses 1 for Z and
	 * 0 for X, and blocks with neither use 0.
	 */
	static int turn(BlockState state) {
		if (state.hasProperty(BlockStateProperties.HORIZONTAL_FACING))
			return DekoShapes.index(state.getValue(BlockStateProperties.HORIZONTAL_FACING));
		if (state.hasProperty(BlockStateProperties.HORIZONTAL_AXIS))
			return state.getValue(BlockStateProperties.HORIZONTAL_AXIS) == Direction.Axis.Z ? 1 : 0;
		return 0;
	}
}
