/*
 * Builds the DTC surface rules as static RuleSource trees and chooses how to combine them with a
 * fallback for each generator. DTC rules are per-biome palettes guarded by
 * abovePreliminarySurface. forGenerator gives DtcV4ChunkGenerator a fixed composition with the
 * vanilla overworld rules. DtcOverworldChunkGenerator gets the DTC rules followed by its decoded
 * rule, kept in a volatile single-entry cache compared by identity. Any other generator gets its
 * decoded rule unchanged. Each palette picks a block by bands of SURFACE_SECONDARY noise: the
 * first matching band wins, and the dominant block fills the gaps.
 */
package de.quavero.dtc.biomes.worldgen;

import de.quavero.dtc.biomes.DtcBiomeKeys;
import de.quavero.dtc.biomes.api.DtcNaturalGroundMaterials;

import net.minecraft.data.worldgen.SurfaceRuleData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Noises;
import net.minecraft.world.level.levelgen.SurfaceRules;
import net.minecraft.world.level.levelgen.SurfaceRules.RuleSource;

/** Composes the DTC biome surface rules with the generator's fallback rules. */
public final class DtcSurfaceRules {
	/**
	 * landPalette indexes this array by Family ordinal, so the array order decides which palette
	 * each family gets. An ordinal of 5 or more would throw ArrayIndexOutOfBoundsException.
	 */
	private static final RuleSource[] LAND_PALETTES = {
			pineForest(), burntForest(), desert(), snow(),
			radioactiveWasteland() };
	private static final RuleSource DTC_RULES = createRules();
	private static final RuleSource V4_VANILLA_FALLBACK =
			SurfaceRuleData.overworld();
	/**
	 * In a sequence the first rule that yields a state wins. Vanilla rules therefore apply only
	 * where the DTC rules yield nothing, such as non-DTC biomes or positions below the preliminary
	 * surface.
	 */
	private static final RuleSource V4_COMPOSED_RULES = SurfaceRules.sequence(
			DTC_RULES, V4_VANILLA_FALLBACK);
	/**
	 * Holds the last decoded rule together with its composition. Volatile lets the lock-free read
	 * see a fully built cache.
	 */
	private static volatile RuleCache legacyCache;

	private DtcSurfaceRules() { }

	/** Returns the surface rule for the generator, caching the legacy composition. */
	public static RuleSource forGenerator(ChunkGenerator generator,
			RuleSource decodedSurfaceRule) {
		if (generator instanceof DtcV4ChunkGenerator) {
			return V4_COMPOSED_RULES;
		}
		if (!(generator instanceof DtcOverworldChunkGenerator)) {
			return decodedSurfaceRule;
		}
		// The null check applies only on the legacy path; other generators pass null straight
		// through.
		if (decodedSurfaceRule == null) {
			throw new IllegalArgumentException(
					"decoded Overworld surface rule is required");
		}
		RuleCache cache = legacyCache;
		// Identity comparison: an equal but distinct decoded rule misses the cache, and the slow
		// path rebuilds and replaces it.
		if (cache != null && cache.decoded() == decodedSurfaceRule) {
			return cache.composed();
		}
		synchronized (DtcSurfaceRules.class) {
			// Re-reading under the lock stops two threads that both missed from each building and
			// installing a composition.
			cache = legacyCache;
			if (cache == null || cache.decoded() != decodedSurfaceRule) {
				cache = new RuleCache(decodedSurfaceRule, SurfaceRules.sequence(
						DTC_RULES, decodedSurfaceRule));
				legacyCache = cache;
			}
			return cache.composed();
		}
	}

	static RuleSource v4VanillaFallback() {
		return V4_VANILLA_FALLBACK;
	}

	/** Applies the river pass on river floors that lie dry (at or above the water level) between the DTC rules and the vanilla fallback. */
	public static RuleSource forRiverSurfacePass(
			DtcRiverSurfacePass riverSurfacePass) {
		// Nesting the conditions limits the pass to river or frozen-river floor blocks above the
		// preliminary surface where waterBlockCheck(0, 0) holds. Placing it between the DTC rules
		// and the fallback lets it act before the vanilla rules on those blocks.
		RuleSource routedRiverFloor = SurfaceRules.ifTrue(
				SurfaceRules.isBiome(Biomes.RIVER, Biomes.FROZEN_RIVER),
				SurfaceRules.ifTrue(SurfaceRules.abovePreliminarySurface(),
						SurfaceRules.ifTrue(SurfaceRules.waterBlockCheck(0, 0),
								SurfaceRules.ifTrue(SurfaceRules.ON_FLOOR,
										riverSurfacePass))));
		return SurfaceRules.sequence(DTC_RULES, routedRiverFloor,
				V4_VANILLA_FALLBACK);
	}

	/** Returns the ordinary-surface rule of a ground-material family. */
	static RuleSource landPalette(DtcNaturalGroundMaterials.Family family) {
		return LAND_PALETTES[family.ordinal()];
	}

	private static RuleSource createRules() {
		RuleSource palettes = SurfaceRules.sequence(
				biomeRule(DtcBiomeKeys.PINE_FOREST, pineForest()),
				biomeRule(DtcBiomeKeys.BURNT_FOREST, burntForest()),
				biomeRule(DtcBiomeKeys.DESERT, desert()),
				biomeRule(DtcBiomeKeys.SNOW, snow()),
				biomeRule(DtcBiomeKeys.RADIOACTIVE_WASTELAND,
						radioactiveWasteland()));
		// The abovePreliminarySurface gate keeps every DTC palette off positions below the
		// preliminary surface, which fall through to the next rule in the sequence.
		return SurfaceRules.ifTrue(SurfaceRules.abovePreliminarySurface(),
				palettes);
	}

	private static RuleSource pineForest() {
		// Top bands run contiguously from −1.000 to −0.045. For example, noise −0.5 gives podzol,
		// and anything above −0.045 gives grass.
		return ordinarySurface(palette(Blocks.GRASS_BLOCK,
				band(-1.000, -0.929, Blocks.GRAVEL),
				band(-0.929, -0.827, Blocks.STONE),
				band(-0.827, -0.667, Blocks.MOSS_BLOCK),
				band(-0.667, -0.289, Blocks.PODZOL),
				band(-0.289, -0.045, Blocks.COARSE_DIRT)),
				palette(Blocks.DIRT,
						band(-1.000, -0.929, Blocks.GRAVEL),
						band(-0.929, -0.827, Blocks.STONE)),
				Blocks.STONE);
	}

	private static RuleSource burntForest() {
		// Top and subsurface share one material. For example, noise 0.3 gives brown terracotta,
		// and values above 0.472 give coarse dirt.
		RuleSource material = palette(Blocks.COARSE_DIRT,
				band(-1.000, -0.618, Blocks.TUFF),
				band(-0.618, -0.285, Blocks.GRAY_TERRACOTTA),
				band(-0.285, 0.009, Blocks.BASALT),
				band(0.009, 0.232, Blocks.BLACKSTONE),
				band(0.232, 0.372, Blocks.BROWN_TERRACOTTA),
				band(0.372, 0.472, Blocks.GRAVEL));
		return ordinarySurface(material, material, Blocks.BASALT);
	}

	private static RuleSource desert() {
		// Unlike ordinarySurface, the desert adds a DEEP_UNDER_FLOOR layer of sandstone.
		RuleSource top = desertTop();
		RuleSource filler = desertFiller();
		return SurfaceRules.sequence(
				SurfaceRules.ifTrue(SurfaceRules.ON_FLOOR,
						SurfaceRules.sequence(SurfaceRules.ifTrue(
								SurfaceRules.steep(),
								state(Blocks.ORANGE_TERRACOTTA)), top)),
				SurfaceRules.ifTrue(SurfaceRules.UNDER_FLOOR, filler),
				SurfaceRules.ifTrue(SurfaceRules.DEEP_UNDER_FLOOR,
						state(Blocks.SANDSTONE)));
	}

	private static RuleSource desertTop() {
		// The bands overlap. Orange terracotta is listed before gravel, so noise 0.88 gives orange
		// terracotta and 0.91 gives gravel.
		return palette(Blocks.SAND,
				band(-1.000, -0.850, Blocks.RED_SAND),
				band(0.875, 0.900, Blocks.ORANGE_TERRACOTTA),
				band(0.870, 0.930, Blocks.GRAVEL),
				band(0.970, 0.985, Blocks.COARSE_DIRT));
	}

	private static RuleSource desertFiller() {
		// The gap from −0.650 to −0.500 falls back to sandstone.
		return palette(Blocks.SANDSTONE,
				band(-1.000, -0.760, Blocks.RED_SANDSTONE),
				band(-0.760, -0.650, Blocks.RED_SAND),
				band(-0.500, -0.400, Blocks.ORANGE_TERRACOTTA),
				band(-0.400, -0.350, Blocks.TERRACOTTA));
	}

	private static RuleSource snow() {
		// Steep floors become snow blocks. Noise −0.3 gives snow on top but packed ice below.
		return ordinarySurface(palette(Blocks.SNOW_BLOCK,
				band(-1.000, -0.620, Blocks.PODZOL),
				band(-0.620, -0.410, Blocks.GRASS_BLOCK),
				band(0.500, 0.650, Blocks.GRAVEL),
				band(0.650, 0.750, Blocks.STONE)),
				palette(Blocks.DIRT,
						band(-1.000, -0.620, Blocks.PODZOL),
						band(-0.620, -0.410, Blocks.STONE),
						band(-0.410, -0.290, Blocks.PACKED_ICE),
						band(0.650, 0.750, Blocks.GRAVEL)),
				Blocks.SNOW_BLOCK);
	}

	private static RuleSource radioactiveWasteland() {
		RuleSource material = palette(Blocks.GRAVEL,
				band(-1.000, -0.596, Blocks.TUFF),
				band(-0.596, -0.290, Blocks.DEEPSLATE),
				band(-0.290, 0.100, Blocks.COARSE_DIRT),
				band(0.100, 0.318, Blocks.BROWN_TERRACOTTA),
				band(0.318, 0.418, Blocks.BLACKSTONE),
				band(0.418, 0.440, Blocks.RED_SAND));
		return ordinarySurface(material, material, Blocks.DEEPSLATE);
	}

	private static RuleSource biomeRule(ResourceKey<Biome> biome,
			RuleSource source) {
		return SurfaceRules.ifTrue(SurfaceRules.isBiome(biome), source);
	}

	/**
	 * Steep floor blocks take steepBlock before the top palette is tried. No deep layer is set, so
	 * deeper blocks fall through to later rules.
	 */
	private static RuleSource ordinarySurface(RuleSource top,
			RuleSource subsurface, Block steepBlock) {
		return SurfaceRules.sequence(
				SurfaceRules.ifTrue(SurfaceRules.ON_FLOOR,
						SurfaceRules.sequence(SurfaceRules.ifTrue(
								SurfaceRules.steep(), state(steepBlock)), top)),
				SurfaceRules.ifTrue(SurfaceRules.UNDER_FLOOR, subsurface));
	}

	/**
	 * The dominant block is appended last without a condition, so the palette always yields a
	 * state. Vanilla noise conditions include both bounds, so a shared boundary such as −0.929
	 * goes to the earlier band.
	 */
	private static RuleSource palette(Block dominant, Band... bands) {
		RuleSource[] rules = new RuleSource[bands.length + 1];
		for (int i = 0; i < bands.length; i++) {
			Band band = bands[i];
			rules[i] = SurfaceRules.ifTrue(
					SurfaceRules.noiseCondition(Noises.SURFACE_SECONDARY,
							band.minimum(), band.maximum()),
					state(band.block()));
		}
		rules[bands.length] = state(dominant);
		return SurfaceRules.sequence(rules);
	}

	private static Band band(double minimum, double maximum, Block block) {
		return new Band(minimum, maximum, block);
	}

	private static RuleSource state(Block block) {
		return SurfaceRules.state(block.defaultBlockState());
	}

	/**
	 * Rejects empty or reversed ranges and null blocks. Because the bands are built during static
	 * initialization, a bad band makes the class fail to initialize.
	 */
	private record Band(double minimum, double maximum, Block block) {
		private Band {
			if (minimum >= maximum || block == null) {
				throw new IllegalArgumentException("invalid surface-noise band");
			}
		}
	}

	/**
	 * Pairs a decoded rule with the composition built from it; decoded is the identity key for the
	 * cache check.
	 */
	private record RuleCache(RuleSource decoded, RuleSource composed) { }
}
