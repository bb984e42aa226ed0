// Stand-in for Minecraft 1.21.1 (net.minecraft.resources.RegistryDataLoader): reads the data-driven registries from the data packs' JSON files.
package net.minecraft.resources;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
import java.io.IOException;
import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.MultiNoiseBiomeSourceParameterList;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.neoforged.fml.ModList;

/**
 * These lists cover only the worldgen and dimension registries, while the game's loader also reads
 * others, such as damage types, chat types and enchantments, from the same packs.
 */
public final class RegistryDataLoader {
    /** The worldgen registries the stand-in reads, in an order where each only refers to those before it. */
    public static final List<RegistryData<?>> WORLDGEN_REGISTRIES = List.of(
            new RegistryData<>(Registries.DIMENSION_TYPE, net.minecraft.world.level.dimension.DimensionType.DIRECT_CODEC),
            new RegistryData<>(Registries.CONFIGURED_CARVER, net.minecraft.world.level.levelgen.carver.ConfiguredWorldCarver.DIRECT_CODEC),
            new RegistryData<>(Registries.CONFIGURED_FEATURE, net.minecraft.world.level.levelgen.feature.ConfiguredFeature.DIRECT_CODEC),
            new RegistryData<>(Registries.PLACED_FEATURE, net.minecraft.world.level.levelgen.placement.PlacedFeature.DIRECT_CODEC),
            new RegistryData<>(Registries.BIOME, Biome.DIRECT_CODEC),
            new RegistryData<>(Registries.STRUCTURE, net.minecraft.world.level.levelgen.structure.Structure.DIRECT_CODEC),
            new RegistryData<>(Registries.PROCESSOR_LIST, net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorType.DIRECT_CODEC),
            new RegistryData<>(Registries.TEMPLATE_POOL, net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool.DIRECT_CODEC),
            new RegistryData<>(Registries.STRUCTURE_SET, net.minecraft.world.level.levelgen.structure.StructureSet.DIRECT_CODEC),
            new RegistryData<>(Registries.MULTI_NOISE_BIOME_SOURCE_PARAMETER_LIST, MultiNoiseBiomeSourceParameterList.DIRECT_CODEC),
            new RegistryData<>(Registries.NOISE, net.minecraft.world.level.levelgen.synth.NormalNoise.NoiseParameters.DIRECT_CODEC),
            new RegistryData<>(Registries.DENSITY_FUNCTION, net.minecraft.world.level.levelgen.DensityFunction.DIRECT_CODEC),
            new RegistryData<>(Registries.NOISE_SETTINGS, NoiseGeneratorSettings.DIRECT_CODEC),
            new RegistryData<>(Registries.WORLD_PRESET, net.minecraft.world.level.levelgen.presets.WorldPreset.DIRECT_CODEC),
            new RegistryData<>(Registries.FLAT_LEVEL_GENERATOR_PRESET, net.minecraft.world.level.levelgen.flat.FlatLevelGeneratorPreset.DIRECT_CODEC));
    /** The dimensions; the stand-in's launcher fills this registry from the world preset that server.properties names. */
    public static final List<RegistryData<?>> DIMENSION_REGISTRIES = List.of(
            new RegistryData<>(Registries.LEVEL_STEM, net.minecraft.world.level.dimension.LevelStem.CODEC));

    private static final org.slf4j.Logger LOGGER = org.slf4j.LoggerFactory.getLogger(RegistryDataLoader.class);

    private RegistryDataLoader() {
    }

    /**
     * Each registry from data/<ns>/<registry path>/<path>.json, decoded with the registries read before it; an entry whose
     * {@code neoforge:conditions} fail is left out, an entry that does not decode stops the load.
     */
    public static RegistryAccess load(ResourceManager resources, List<RegistryData<?>> registries) {
        return load(resources, registries, Map.of());
    }

    /** As {@link #load(ResourceManager, List)}, decoding against the given already-loaded registries as well; the result holds both. */
    public static RegistryAccess load(ResourceManager resources, List<RegistryData<?>> registries, Map<ResourceKey<? extends Registry<?>>, Registry<?>> base) {
        Map<ResourceKey<? extends Registry<?>>, Registry<?>> loaded = new LinkedHashMap<>(base);
        for (RegistryData<?> data : registries) {
            Registry<?> registry = read(resources, data, RegistryAccess.of(loaded));
            registry.freeze();
            loaded.put(data.key(), registry);
        }
        return RegistryAccess.of(loaded);
    }

    private static <T> Registry<T> read(ResourceManager resources, RegistryData<T> data, RegistryAccess before) {
        MappedRegistry<T> registry = new MappedRegistry<>(data.key());
        String dir = Registries.elementsDirPath(data.key());
        RegistryOps<JsonElement> ops = RegistryOps.create(JsonOps.INSTANCE, before);
        for (Map.Entry<ResourceLocation, Resource> file : resources.listResources(dir, id -> id.getPath().endsWith(".json")).entrySet()) {
            String path = file.getKey().getPath();
            ResourceLocation id = file.getKey().withPath(path.substring(dir.length() + 1, path.length() - ".json".length()));
            try (Reader in = file.getValue().openAsReader()) {
                JsonElement json = JsonParser.parseReader(in);
                if (!conditionsMet(json)) {
                    LOGGER.debug("Skipping {} {}: its conditions are not met", data.key().location(), id);
                    continue;
                }
                var parsed = data.elementCodec().parse(ops, json);
                // A failed decode throws here at once, whereas the game's loader keeps going,
                // gathers the errors of every entry and registry, and reports them together.
                registry.register(ResourceKey.create(data.key(), id), parsed.result().orElseThrow(() -> new IllegalStateException("Could not load "
                        + data.key().location() + " " + id + ": " + parsed.error().map(e -> e.message()).orElse("?"))));
            } catch (IOException e) {
                throw new IllegalStateException("Could not read " + file.getKey(), e);
            }
        }
        return registry;
    }

    /** NeoForge's {@code neoforge:conditions} of a data element (only {@code neoforge:mod_loaded} is named by the pack's data). */
    private static boolean conditionsMet(JsonElement json) {
        if (!json.isJsonObject() || !json.getAsJsonObject().has("neoforge:conditions")) return true;
        for (JsonElement condition : json.getAsJsonObject().getAsJsonArray("neoforge:conditions")) {
            String type = condition.getAsJsonObject().get("type").getAsString();
            // Any condition type other than neoforge:mod_loaded throws in this stub, while
            // NeoForge also reads types such as neoforge:and, neoforge:or, neoforge:not,
            // neoforge:true and neoforge:false.
            if (!type.equals("neoforge:mod_loaded")) throw new IllegalStateException("Unknown condition type " + type);
            if (!ModList.get().isLoaded(condition.getAsJsonObject().get("modid").getAsString())) return false;
        }
        return true;
    }

    public record RegistryData<T>(ResourceKey<? extends Registry<T>> key, Codec<T> elementCodec) {
    }
}
