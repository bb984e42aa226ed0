/*
 * Rewrites baked block-state models at the end of model baking so that selected ground, stone, log
 * and branch blocks render through a biome-aware wrapper. It maps every registered block state to
 * its baked model and bakes a sprite remapper; when that remapper has entries it verifies the
 * native ground contract, wraps the eligible states and installs Wang walls, and with an empty
 * remapper it installs only Wang walls. Heap use is logged after each stage, and changed entries
 * are then written back into the event's model map.
 */
package de.quavero.dtc.biomes.client.render;

import com.mojang.logging.LogUtils;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.Material;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ModelEvent;

@EventBusSubscriber(modid = "b7_biomes", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class DtcBiomeVisualModelEvents {
	private static final Set<String> VANILLA_BLOCK_PATHS = Set.of(
		"grass_block", "dirt", "coarse_dirt", "podzol", "gravel", "stone",
		"cobblestone", "mossy_cobblestone", "tuff", "basalt", "blackstone", "deepslate",
		"sand", "red_sand", "sandstone", "red_sandstone",
		"terracotta", "gray_terracotta", "brown_terracotta", "orange_terracotta",
		"snow", "snow_block", "moss_block", "spruce_log", "spruce_wood", "oak_log", "oak_wood");
	private static final Set<String> DYNAMIC_TREES_GROUND_PATHS = Set.of(
		"rooty_grass_block", "rooty_dirt", "rooty_coarse_dirt", "rooty_podzol",
		"rooty_moss_block", "rooty_gravel", "rooty_stone", "rooty_deepslate",
		"rooty_sand", "rooty_red_sand", "rooty_terracotta", "rooty_brown_terracotta",
		"rooty_orange_terracotta");

	private DtcBiomeVisualModelEvents() {
	}

	/**
	 * Runs at lowest priority so it sees models already replaced by other listeners. The finally
	 * block writes back replacements made so far even when a stage throws; the exception still
	 * propagates.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onModifyBakingResult(final ModelEvent.ModifyBakingResult event) {
		final Function<ResourceLocation, TextureAtlasSprite> spriteLookup = location ->
			event.getTextureGetter().apply(new Material(TextureAtlas.LOCATION_BLOCKS, location));
		mem("start", event.getModels().size());
		final var blockStateModels = blockStateModels(event.getModels());
		mem("blockStateModels", blockStateModels.size());
		// A shallow copy taken before any stage edits the map, used later to spot replaced models
		// by reference.
		final var originalModels = new IdentityHashMap<>(blockStateModels);
		try {
			final DtcBiomeSpriteRemapper remapper = DtcBiomeSpriteRemapper.bake(spriteLookup);
			mem("remapper", remapper.isEmpty() ? 0 : 1);
			if (remapper.isEmpty()) {
				DtcWangWalls.install(blockStateModels, spriteLookup);
			} else {
				final boolean nativeGroundSupported = DtcNativeGroundModelProof.verify(blockStateModels);
				mem("nativeProof", nativeGroundSupported ? 1 : 0);
				LogUtils.getLogger().info(
					"DTC native boundary baked-model contract: {}",
					nativeGroundSupported
						? "verified"
						: "unsupported; native contacts disabled");
				// A single-element array because the lambda cannot assign a local counter.
				final int[] wrapped = { 0 };
				blockStateModels.replaceAll((state, model) -> {
					if (!shouldWrap(state)) return model;
					wrapped[0] += 1;
					return new DtcBiomeAwareBlockStateModel(model, remapper, nativeGroundSupported);
				});
				mem("wrapped", wrapped[0]);
				DtcWangWalls.install(blockStateModels, spriteLookup);
				mem("wangWalls", blockStateModels.size());
			}
		} finally {
			// Write back only the models that were replaced.
			blockStateModels.forEach((state, model) -> {
				// Compared by reference, so only states whose model object changed cost a write
				// into the event's map.
				if (originalModels.get(state) != model) {
					event.getModels().put(BlockModelShaper.stateToModelLocation(state), model);
				}
			});
		}
	}

	private static void mem(final String label, final long value) {
		final Runtime runtime = Runtime.getRuntime();
		// Heap in use shifted right by 20 gives whole mebibytes; 3,221,225,472 bytes logs 3072.
		LogUtils.getLogger().info("DTC biome bake {} n={} heapUsedMB={}",
			label, value, (runtime.totalMemory() - runtime.freeMemory()) >> 20);
	}

	private static Map<BlockState, BakedModel> blockStateModels(
		final Map<ModelResourceLocation, BakedModel> source
	) {
		// Insertion order follows registry and state-definition order, so later stages visit
		// states in that order; states with no baked model are left out.
		final Map<BlockState, BakedModel> result = new LinkedHashMap<>();
		for (final Block block : BuiltInRegistries.BLOCK) {
			for (final BlockState state : block.getStateDefinition().getPossibleStates()) {
				final BakedModel model = source.get(BlockModelShaper.stateToModelLocation(state));
				if (model != null) result.put(state, model);
			}
		}
		return result;
	}

	private static boolean shouldWrap(final BlockState state) {
		return shouldWrapId(BuiltInRegistries.BLOCK.getKey(state.getBlock()));
	}

	/**
	 * Minecraft ids are decided by the path set alone, and b7_biomes ids are never wrapped. For
	 * any other namespace, including dynamictrees ids outside the ground set, spruce or oak branch
	 * paths qualify: dynamictrees:oak_branch is wrapped, minecraft:oak_branch is not.
	 */
	static boolean shouldWrapId(final ResourceLocation id) {
		if (id.getNamespace().equals("minecraft")) return VANILLA_BLOCK_PATHS.contains(id.getPath());
		if (id.getNamespace().equals("b7_biomes")) return false;
		if (id.getNamespace().equals("dynamictrees")
			&& DYNAMIC_TREES_GROUND_PATHS.contains(id.getPath())) {
			return true;
		}
		final String path = id.getPath();
		return path.equals("spruce_branch")
			|| path.endsWith("_spruce_branch")
			|| path.equals("oak_branch")
			|| path.endsWith("_oak_branch");
	}
}
