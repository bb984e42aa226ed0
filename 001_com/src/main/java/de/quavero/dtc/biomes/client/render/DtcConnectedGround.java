/*
 * Decides which block ids count as connected ground, maps dynamictrees rooty soils to the vanilla
 * block each stands for, and tests whether a ground block is open to the sky. The exposure test
 * rejects fluid in the block or above it and requires the block above to be air or a non-occluding
 * plant matched by fixed tags and path lists. It then requires positive sky light above. A runtime
 * failure during these checks yields false.
 */
package de.quavero.dtc.biomes.client.render;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Allowlisted ground identities and the sky-exposure check for ground blocks. */
final class DtcConnectedGround {
	private static final String MINECRAFT = "minecraft";
	private static final String DYNAMIC_TREES = "dynamictrees";
	private static final Set<String> VANILLA_GROUND_PATHS = Set.of(
		"grass_block", "dirt", "coarse_dirt", "podzol", "moss_block", "gravel",
		"stone", "tuff", "basalt", "blackstone", "deepslate", "sand", "red_sand",
		"sandstone", "red_sandstone", "terracotta", "gray_terracotta",
		"brown_terracotta", "orange_terracotta", "snow", "snow_block");
	private static final Set<String> ROOTY_GROUND_PATHS = Set.of(
		"rooty_grass_block", "rooty_dirt", "rooty_coarse_dirt", "rooty_podzol",
		"rooty_moss_block", "rooty_gravel", "rooty_stone", "rooty_deepslate",
		"rooty_sand", "rooty_red_sand", "rooty_terracotta",
		"rooty_brown_terracotta", "rooty_orange_terracotta");
	private static final Set<String> VERIFIED_PLANT_PATHS = Set.of(
		"short_grass", "tall_grass", "fern", "large_fern", "short_dry_grass",
		"tall_dry_grass", "dead_bush", "bush", "firefly_bush", "brown_mushroom",
		"red_mushroom", "sweet_berry_bush", "leaf_litter", "pale_moss_carpet");

	private DtcConnectedGround() {
	}

	/**
	 * Resolves the block's registry id and delegates, so callers holding only a state get the same
	 * mapping.
	 */
	static BlockState groundState(final BlockState source) {
		return groundState(BuiltInRegistries.BLOCK.getKey(source.getBlock()), source);
	}

	static BlockState groundState(
		final ResourceLocation source,
		final BlockState original
	) {
		// Only dynamictrees ids are remapped; any other namespace, and dynamictrees ids without a
		// case, return the given state unchanged. For example dynamictrees:rooty_podzol yields the
		// default podzol state, dropping the source's properties.
		if (!source.getNamespace().equals(DYNAMIC_TREES)) return original;
		return switch (source.getPath()) {
			case "rooty_grass_block" -> Blocks.GRASS_BLOCK.defaultBlockState();
			case "rooty_dirt" -> Blocks.DIRT.defaultBlockState();
			case "rooty_coarse_dirt" -> Blocks.COARSE_DIRT.defaultBlockState();
			case "rooty_podzol" -> Blocks.PODZOL.defaultBlockState();
			case "rooty_moss_block" -> Blocks.MOSS_BLOCK.defaultBlockState();
			case "rooty_gravel" -> Blocks.GRAVEL.defaultBlockState();
			case "rooty_stone" -> Blocks.STONE.defaultBlockState();
			case "rooty_deepslate" -> Blocks.DEEPSLATE.defaultBlockState();
			case "rooty_sand" -> Blocks.SAND.defaultBlockState();
			case "rooty_red_sand" -> Blocks.RED_SAND.defaultBlockState();
			case "rooty_terracotta" -> Blocks.TERRACOTTA.defaultBlockState();
			case "rooty_brown_terracotta" -> Blocks.BROWN_TERRACOTTA.defaultBlockState();
			case "rooty_orange_terracotta" -> Blocks.ORANGE_TERRACOTTA.defaultBlockState();
			default -> original;
		};
	}

	/**
	 * && binds tighter than ||, so each namespace is paired with its own path set;
	 * minecraft:rooty_dirt is not ground.
	 */
	static boolean isGroundId(final ResourceLocation id) {
		return id.getNamespace().equals(MINECRAFT) && VANILLA_GROUND_PATHS.contains(id.getPath())
			|| id.getNamespace().equals(DYNAMIC_TREES) && ROOTY_GROUND_PATHS.contains(id.getPath());
	}

	/** Lookup failures and anything above that may occlude the sky count as not exposed. */
	static boolean exposed(final BlockAndTintGetter level, final BlockPos position) {
		// Adds the state lookup for the position itself, which the four-argument overload takes as
		// given, and supplies a fresh scratch position.
		try {
			return exposed(level, position, level.getBlockState(position), new BlockPos.MutableBlockPos());
		} catch (final RuntimeException exception) {
			return false;
		}
	}

	/**
	 * scratch is overwritten with the position above, letting callers that test many blocks reuse
	 * one instance.
	 */
	static boolean exposed(
		final BlockAndTintGetter level,
		final BlockPos position,
		final BlockState state,
		final BlockPos.MutableBlockPos scratch
	) {
		try {
			// A ground block holding any fluid is never exposed.
			if (!state.getFluidState().isEmpty()) return false;
			scratch.setWithOffset(position, 0, 1, 0);
			final BlockState above = level.getBlockState(scratch);
			if (!above.getFluidState().isEmpty()) return false;
			// A non-air block above that fails the plant rules blocks exposure regardless of
			// light.
			if (!above.isAir() && !isVerifiedNonOccludingPlant(above)) return false;
			// Light is read at the block above, and any sky level from 1 to 15 counts as exposed.
			return level.getBrightness(LightLayer.SKY, scratch) > 0;
		} catch (final RuntimeException exception) {
			return false;
		}
	}

	private static boolean isVerifiedNonOccludingPlant(final BlockState state) {
		// Occluding states are rejected before any tag or id check, so even a listed plant fails
		// if its state occludes.
		if (state.canOcclude()) return false;
		final ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
		return state.is(BlockTags.REPLACEABLE_BY_TREES)
			|| replaceableByMushrooms(state, id)
			|| id.getNamespace().equals(MINECRAFT) && VERIFIED_PLANT_PATHS.contains(id.getPath());
	}

	/**
	 * Paths matched only in the minecraft namespace, alongside the leaves and small-flowers tags
	 * checked in replaceableByMushrooms.
	 */
	private static final Set<String> MUSHROOM_REPLACEABLE_PATHS = Set.of(
		"short_grass", "fern", "dead_bush", "vine", "glow_lichen", "sunflower",
		"lilac", "rose_bush", "peony", "tall_grass", "large_fern", "hanging_roots",
		"pitcher_plant", "water", "seagrass", "tall_seagrass", "brown_mushroom",
		"red_mushroom", "brown_mushroom_block", "red_mushroom_block", "warped_roots",
		"nether_sprouts", "crimson_roots");

	private static boolean replaceableByMushrooms(final BlockState state, final ResourceLocation id) {
		return state.is(BlockTags.LEAVES)
			|| state.is(BlockTags.SMALL_FLOWERS)
			|| id.getNamespace().equals(MINECRAFT) && MUSHROOM_REPLACEABLE_PATHS.contains(id.getPath());
	}
}
