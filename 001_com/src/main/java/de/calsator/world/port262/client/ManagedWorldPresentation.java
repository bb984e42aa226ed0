/*
 * Decides whether a world uses exactly the shipped setup, so the client can treat its experimental
 * status as expected. Live settings are checked by matches, and a saved world is checked by
 * markKnownSummary, which reads world_gen_settings.dat from disk. Both paths first pass
 * acceptsConfig, then require one of two fixed sets of dimensions, with each dimension's generator
 * and biome source pinned. Summaries that pass the saved-world check go into a shared weak map,
 * and hidePackLifecycleBadge only answers true after markKnownSummary has stored that summary.
 */
package de.calsator.world.port262.client;

import b7port.b7_world.B7Alt;

import com.mojang.serialization.Lifecycle;

import de.quavero.dtc.biomes.worldgen.DtcV4BiomeSource;
import de.quavero.dtc.biomes.worldgen.DtcV4ChunkGenerator;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.FixedBiomeSource;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;
import net.minecraft.world.level.biome.MultiNoiseBiomeSourceParameterLists;
import net.minecraft.world.level.biome.TheEndBiomeSource;
import net.minecraft.world.level.dimension.BuiltinDimensionTypes;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.storage.LevelSummary;

/** The narrow, strongly validated presentation carve-outs for B7's built-in worlds. */
public final class ManagedWorldPresentation {
  /**
   * Allowed pack ids: acceptsConfig needs every enabled pack to be in this set and "vanilla" to be
   * enabled, so enabling [vanilla, mod_data] passes while adding any other pack fails.
   */
  private static final Set<String> SHIPPED_PACKS = Set.of(
      "vanilla", "mod_data",
      "mod/b7_butcher:compat/b7_core",
      "mod/b7_butcher:compat/b7_survival",
      "mod/b7_butcher:compat/b7_gear",
      "mod/b7_butcher:compat/b7_loot");
  private static final ResourceKey<NoiseGeneratorSettings> DTC_NOISE =
      ResourceKey.create(Registries.NOISE_SETTINGS,
          ResourceLocation.fromNamespaceAndPath("b7_biomes", "dtc_overworld_v4"));
  private static final ResourceLocation TOWN_ID =
      ResourceLocation.fromNamespaceAndPath("b7_prologue", "town");
  private static final ResourceKey<LevelStem> TOWN_STEM =
      ResourceKey.create(Registries.LEVEL_STEM, TOWN_ID);
  private static final ResourceKey<DimensionType> TOWN_TYPE =
      ResourceKey.create(Registries.DIMENSION_TYPE, TOWN_ID);
  private static final ResourceKey<Biome> TOWN_BIOME =
      ResourceKey.create(Registries.BIOME, TOWN_ID);
  /**
   * Two dimension layouts are accepted: the three vanilla stems alone, or those plus the town
   * stem, and the string sets below mirror these keys for the saved NBT check.
   */
  private static final Set<ResourceKey<LevelStem>> STEMS_WITH_TOWN =
      Set.of(LevelStem.OVERWORLD, LevelStem.NETHER, LevelStem.END, TOWN_STEM);
  private static final Set<String> STEM_NAMES_WITH_TOWN =
      Set.of(
          "minecraft:overworld", "minecraft:the_nether", "minecraft:the_end", "b7_prologue:town");
  private static final Set<ResourceKey<LevelStem>> STEMS =
      Set.of(LevelStem.OVERWORLD, LevelStem.NETHER, LevelStem.END);
  private static final Set<String> STEM_NAMES =
      Set.of("minecraft:overworld", "minecraft:the_nether", "minecraft:the_end");
  /**
   * Used as a set (the value is always TRUE): weak keys let entries drop once a summary is no
   * longer referenced elsewhere, and the synchronized wrapper serializes puts and lookups.
   */
  private static final Map<LevelSummary, Boolean> MANAGED_SUMMARIES =
      Collections.synchronizedMap(new WeakHashMap<>());
  /**
   * 512 KiB (524288 bytes), used both as the largest file size accepted on disk and as the byte
   * budget for NBT decoding.
   */
  private static final long MAX_WORLDGEN_NBT = 512L * 1024L;

  private ManagedWorldPresentation() {}

  /**
   * A null config, any experimental feature flag or any pack outside SHIPPED_PACKS rejects.
   */
  public static boolean acceptsConfig(WorldDataConfiguration config) {
    return config != null
        && !FeatureFlags.isExperimental(config.enabledFeatures())
        && config.dataPacks().getEnabled().contains("vanilla")
        && SHIPPED_PACKS.containsAll(config.dataPacks().getEnabled());
  }

  public static boolean matches(WorldDimensions dimensions, WorldDataConfiguration config) {
    if (!acceptsConfig(config)) return false;
    var found = dimensions.dimensions();
    // Passes only if the keys are exactly the three vanilla stems, or exactly those plus the town
    // stem with a shipped town; for example {overworld, nether} fails both comparisons and returns
    // false.
    if (!found.keySet().equals(STEMS)
        && (!found.keySet().equals(STEMS_WITH_TOWN) || !shippedTown(found.get(TOWN_STEM)))) {
      return false;
    }
    // The key check above guarantees the overworld, nether and end entries exist, so these lookups
    // are non-null.
    LevelStem overworld = found.get(LevelStem.OVERWORLD);
    return overworld.type().is(BuiltinDimensionTypes.OVERWORLD)
        && overworld.generator() instanceof DtcV4ChunkGenerator terrain
        && terrain.getBiomeSource() instanceof DtcV4BiomeSource
        && terrain.generatorSettings().is(DTC_NOISE)
        && standard(found.get(LevelStem.NETHER), BuiltinDimensionTypes.NETHER, NoiseGeneratorSettings.NETHER)
        && found.get(LevelStem.NETHER).generator().getBiomeSource()
            instanceof MultiNoiseBiomeSource nether
        && nether.stable(MultiNoiseBiomeSourceParameterLists.NETHER)
        && standard(found.get(LevelStem.END), BuiltinDimensionTypes.END, NoiseGeneratorSettings.END)
        && found.get(LevelStem.END).generator().getBiomeSource() instanceof TheEndBiomeSource;
  }

  /**
   * The town needs its own dimension type, a generator whose data-fixer type name equals TOWN_ID,
   * and a fixed biome source holding only the town biome.
   */
  private static boolean shippedTown(LevelStem stem) {
    if (stem.type().is(TOWN_TYPE)
        && B7Alt.typeNameForDataFixer(stem.generator()).filter(TOWN_ID::equals).isPresent()
        && stem.generator().getBiomeSource() instanceof FixedBiomeSource fixed) {
      Set<Holder<Biome>> biomes = fixed.possibleBiomes();
      return biomes.size() == 1 && biomes.iterator().next().is(TOWN_BIOME);
    }
    return false;
  }

  /**
   * Exact class equality rejects subclasses of NoiseBasedChunkGenerator, and the short-circuiting
   * && means the cast only runs after that check.
   */
  private static boolean standard(
      LevelStem stem, ResourceKey<DimensionType> type, ResourceKey<NoiseGeneratorSettings> noise) {
    return stem.type().is(type)
        && stem.generator().getClass() == NoiseBasedChunkGenerator.class
        && ((NoiseBasedChunkGenerator) stem.generator()).generatorSettings().is(noise);
  }

  /**
   * Remembers summaries of experimental-lifecycle worlds whose configuration and saved dimensions
   * match the shipped setup.
   */
  public static void markKnownSummary(LevelSummary summary, Path directory) {
    if (summary == null || summary.getSettings() == null) return;
    // Only summaries that are not flagged experimental, need no conversion, are unlocked and have
    // an exactly experimental lifecycle with an accepted config go on to the disk check.
    if (summary.isExperimental()
        || summary.requiresManualConversion()
        || summary.isLocked()
        || summary.getSettings().getLifecycle() != Lifecycle.experimental()
        || !acceptsConfig(summary.getSettings().getDataConfiguration())) return;
    // Summaries that fail are never added, so hidePackLifecycleBadge returns false for them.
    if (matchesSavedDimensions(directory)) MANAGED_SUMMARIES.put(summary, Boolean.TRUE);
  }

  public static boolean hidePackLifecycleBadge(LevelSummary summary) {
    return MANAGED_SUMMARIES.containsKey(summary);
  }

  /**
   * Reads the saved world-gen settings (size-limited, no symlinks) and checks that they describe
   * the shipped dimensions.
   */
  private static boolean matchesSavedDimensions(Path directory) {
    // Resolves to data/minecraft/world_gen_settings.dat inside the world directory.
    Path settings =
        directory.resolve("data").resolve("minecraft").resolve("world_gen_settings.dat");
    try {
      // With NOFOLLOW_LINKS, a symlink at the file itself is not a regular file and is rejected.
      if (!Files.isRegularFile(settings, LinkOption.NOFOLLOW_LINKS)) return false;
      if (Files.size(settings) > MAX_WORLDGEN_NBT) return false;
      // Real and normalized absolute paths differ when any directory on the path is a symlink, so
      // such layouts are rejected.
      if (!settings.toRealPath().equals(settings.toAbsolutePath().normalize()))
        return false;
      // The accounter caps the bytes decoded at the same limit, so a small compressed file cannot
      // expand beyond it.
      CompoundTag root =
          NbtIo.readCompressed(settings, NbtAccounter.create(MAX_WORLDGEN_NBT)).getCompound("data");
      if (root.contains("legacy_custom_options")) return false;
      CompoundTag dimensions = root.getCompound("dimensions");
      // The same two layouts as matches, compared through the saved string keys.
      if (!dimensions.getAllKeys().equals(STEM_NAMES)
          && (!dimensions.getAllKeys().equals(STEM_NAMES_WITH_TOWN)
              || !shippedSavedTown(dimensions.getCompound("b7_prologue:town"))))
        return false;
      CompoundTag overworld = dimensions.getCompound("minecraft:overworld");
      CompoundTag overworldGenerator = overworld.getCompound("generator");
      // The overworld must name the DTC generator type, the dtc_overworld_v4 noise settings and
      // the macro_regions_v4 biome source, and the nether and end must be standard.
      return B7Alt.getStringOr(overworld, "type", "").equals("minecraft:overworld")
          && B7Alt.getStringOr(overworldGenerator, "type", "").equals(
              "b7_biomes:overworld_noise_v4")
          && B7Alt.getStringOr(overworldGenerator, "settings", "").equals(
              "b7_biomes:dtc_overworld_v4")
          && B7Alt.getStringOr(overworldGenerator.getCompound("biome_source"), "type", "").equals(
              "b7_biomes:macro_regions_v4")
          && standardSaved(dimensions, "minecraft:the_nether", "minecraft:nether",
              "minecraft:multi_noise", "minecraft:nether")
          && standardSaved(dimensions, "minecraft:the_end", "minecraft:end", "minecraft:the_end", "");
    } catch (IOException | RuntimeException ignored) {
      // Any I/O or parse failure counts as no match, so summary loading continues without the
      // world being marked.
      return false;
    }
  }

  /**
   * All four saved ids (dimension type, generator type, fixed biome source and its biome) must
   * match the town exactly.
   */
  private static boolean shippedSavedTown(CompoundTag town) {
    CompoundTag generator = town.getCompound("generator");
    CompoundTag source = generator.getCompound("biome_source");
    return B7Alt.getStringOr(town, "type", "").equals("b7_prologue:town")
        && B7Alt.getStringOr(generator, "type", "").equals("b7_prologue:town")
        && B7Alt.getStringOr(source, "type", "").equals("minecraft:fixed")
        && B7Alt.getStringOr(source, "biome", "").equals("b7_prologue:town");
  }

  /**
   * The stem name also serves as the expected dimension type; for the nether this means type
   * "minecraft:the_nether", a "minecraft:noise" generator with "minecraft:nether" settings, and a
   * multi_noise biome source with preset "minecraft:nether".
   */
  private static boolean standardSaved(
      CompoundTag dimensions,
      String stem,
      String noiseSettings,
      String biomeSource,
      String preset) {
    CompoundTag level = dimensions.getCompound(stem);
    CompoundTag terrain = level.getCompound("generator");
    return B7Alt.getStringOr(level, "type", "").equals(stem)
        && B7Alt.getStringOr(terrain, "type", "").equals("minecraft:noise")
        && B7Alt.getStringOr(terrain, "settings", "").equals(noiseSettings)
        && B7Alt.getStringOr(terrain.getCompound("biome_source"), "type", "")
            .equals(biomeSource)
        && B7Alt.getStringOr(terrain.getCompound("biome_source"), "preset", "")
            .equals(preset);
  }
}
