/*
 * Decides whether a desert surface block is the base of a chunk-seeded oak tree and returns that
 * tree's log positions when the world still matches it. find rejects cells outside the chunk's
 * central 8x8 area, unloaded chunks, non-desert biomes and non-sand ground. It then seeds per
 * chunk with mix and tries up to 30 ordinals, using hash to pick each candidate's column and
 * layout seed. layout rebuilds the expected logs and axes, and matches checks them against the
 * chunk.
 */
package com.ixnovik.cities.city.materialization.v4;

import com.ixnovik.cities.biome.DtcBiomeRole;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Chunk-scale, hash-deterministic desert tree layout.
 */
public final class DtcV4WeatheredOak {
	private static final int ATTEMPTS = 30;
	private static final int REACH = 2;
	private static final int MAX_HEIGHT = 8;

	private DtcV4WeatheredOak() {
	}

	public static List<BlockPos> find(ServerLevel level, BlockPos surface) {
		int localX = surface.getX() & 15;
		int localZ = surface.getZ() & 15;
		// The 4..11 window equals the 4 + (0..7) column range below, and with REACH 2 the checked
		// box stays within local 2..13, so it never leaves the chunk.
		if (localX < 4 || localX > 11
				|| localZ < 4 || localZ > 11) {
			return List.of();
		}

		int chunkX = surface.getX() >> 4;
		int chunkZ = surface.getZ() >> 4;
		LevelChunk chunk = level.getChunkSource().getChunkNow(chunkX, chunkZ);
		if (chunk == null || !level.getBiome(surface).is(DtcBiomeRole.DESERT.registryKey())) {
			return List.of();
		}
		BlockState below = chunk.getBlockState(surface.below());
		if (!below.is(Blocks.SAND) && !below.is(Blocks.RED_SAND)) {
			return List.of();
		}

		long seed = mix(0x7e570026L ^ DtcBiomeRole.DESERT.ordinal(), chunkX, chunkZ, 26);
		for (int ordinal = 0; ordinal < ATTEMPTS; ordinal++) {
			long base = hash(seed, 2, ordinal);
			// Bits 8-10 and 24-26 give the column; for example (base >>> 8) & 7 = 5 puts the tree
			// at local x 9. The first ordinal at this column whose layout matches wins.
			if (localX != 4 + ((base >>> 8) & 7)
					|| localZ != 4 + ((base >>> 24) & 7)) {
				continue;
			}
			Map<BlockPos, Direction.Axis> layout = layout(surface, hash(seed, 4, ordinal));
			if (matches(chunk, surface, layout)) {
				return List.copyOf(layout.keySet());
			}
		}
		return List.of();
	}

	private static Map<BlockPos, Direction.Axis> layout(BlockPos base, long seed) {
		RandomSource random = RandomSource.create(seed);
		// Height is 5..8. A branch row is height/2 + nextInt(height/2): height 8 gives rows 4..7,
		// so the upright end at y + 1 reaches at most 8, which is MAX_HEIGHT.
		int height = 5 + random.nextInt(4);
		Map<BlockPos, Direction.Axis> layout = new HashMap<>();
		for (int y = 0; y < height; y++) {
			layout.put(base.above(y), Direction.Axis.Y);
		}
		int branches = 2 + random.nextInt(2);
		for (int branch = 0; branch < branches; branch++) {
			Direction direction = Direction.Plane.HORIZONTAL.getRandomDirection(random);
			int y = height / 2 + random.nextInt(height / 2);
			int length = 1 + random.nextInt(2);
			for (int step = 1; step <= length; step++) {
				// putIfAbsent keeps the axis of the first branch where branches overlap.
				layout.putIfAbsent(base.above(y).relative(direction, step), direction.getAxis());
			}
			layout.putIfAbsent(base.above(y + 1).relative(direction, length), Direction.Axis.Y);
		}
		return layout;
	}

	private static boolean matches(LevelChunk chunk, BlockPos base, Map<BlockPos, Direction.Axis> layout) {
		for (int y = 0; y <= MAX_HEIGHT; y++) {
			for (int x = -REACH; x <= REACH; x++) {
				for (int z = -REACH; z <= REACH; z++) {
					BlockPos target = base.offset(x, y, z);
					BlockState existing = chunk.getBlockState(target);
					Direction.Axis wanted = layout.get(target);
					if (wanted == null) {
						// Cells outside the layout must be air or tree-replaceable, and leaves
						// count as a mismatch.
						if (!existing.isAir()
								&& (!existing.is(BlockTags.REPLACEABLE_BY_TREES) || existing.is(BlockTags.LEAVES))) {
							return false;
						}
					} else if (!existing.is(Blocks.OAK_LOG)
							|| existing.getValue(RotatedPillarBlock.AXIS) != wanted) {
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * mix and hash use only arithmetic on their inputs, so the same chunk and ordinal always give
	 * the same tree.
	 */
	private static long mix(long seed, int x, int z, int purpose) {
		long value = 0x9e3779b97f4a7c15L ^ seed ^ x * -4658895280553007687L;
		value = value * -7723592293110705685L ^ z * -4658895280553007687L;
		value = value * -7723592293110705685L ^ purpose * -4658895280553007687L;
		value = value * -7723592293110705685L;
		return value ^ (value >>> 31);
	}

	private static long hash(long seed, int x, int z) {
		long value = seed ^ x * -7046029254386353131L ^ z * -4417276706812531889L;
		value = (value ^ (value >>> 33)) * -49064778989728563L;
		value = (value ^ (value >>> 33)) * -4265267296055464877L;
		return value ^ (value >>> 33);
	}
}
