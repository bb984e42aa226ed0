/*
 * Provides a noise-based chunk generator that works only with a DtcMacroBiomeSource, and only for
 * version 10 and the single preset id; both values are checked on decode and in the constructor.
 * createState binds the engine's world seed once, into this generator and into the macro biome
 * source, and rejects any later different seed. createStructures needs a published pilot policy,
 * runs the parent start creation, then replaces valid starts that reach the pilot effect envelope.
 * applyBiomeDecoration consults a decoration authority before running parent and extra decor.
 * semanticDescriptor hashes generator, settings and biome-source identity into one root.
 */
package de.quavero.settlements.runtime.worldgen.biome.source;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.quavero.settlements.common.crypto.Hashing;
import de.quavero.settlements.runtime.registry.RuntimeWorldgenRegistries;
import de.quavero.settlements.runtime.worldgen.decor.PhaseFourDecorWorldgen;
import de.quavero.settlements.runtime.worldgen.v10.CityWorldV10Versions;
import de.quavero.settlements.runtime.worldgen.v10.V10PilotPolicyUnavailableException;
import de.quavero.settlements.runtime.worldgen.v10.V10PilotRegionPolicy;
import de.quavero.settlements.runtime.worldgen.v9.facts.V10PilotRegionAuthority;
import de.quavero.settlements.runtime.worldgen.zone.ZoneLayoutSnapshot;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/** Production city-world-v10 generator with one DTC macro-biome source. */
public final class DtcCityWorldV10ChunkGenerator extends NoiseBasedChunkGenerator {
    /** Exact generator/source/native-vocabulary algorithm identity. */
    public static final String GENERATOR_ID = "b7_settlements:city_world_v10_noise_v1";
    /** Exact city-world-v10 generator implementation version. */
    public static final int GENERATOR_VERSION = 10;
    /**
     * Only the exact preset string validates; any other value becomes a DataResult error, so
     * decoding fails instead of falling back to a default.
     */
    private static final Codec<String> PRESET_CODEC = Codec.STRING.validate(id ->
            "dtc:dtc_city_normal".equals(id) ? DataResult.success(id)
                    : DataResult.error(() -> "unsupported city-world-v10 preset identity"));
    /** Strict generator codec; no additional pilot record is serialized. */
    public static final MapCodec<DtcCityWorldV10ChunkGenerator> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            BiomeSource.CODEC.fieldOf("biome_source").forGetter(generator -> generator.macroBiomeSource),
            NoiseGeneratorSettings.CODEC.fieldOf("settings").forGetter(NoiseBasedChunkGenerator::generatorSettings),
            Codec.intRange(GENERATOR_VERSION, GENERATOR_VERSION).fieldOf("generator_version")
                    .forGetter(DtcCityWorldV10ChunkGenerator::generatorVersion),
            PRESET_CODEC.fieldOf("preset_id").forGetter(DtcCityWorldV10ChunkGenerator::presetId)
    ).apply(instance, DtcCityWorldV10ChunkGenerator::new));
    /**
     * This is the same object handed to super, kept under its concrete type so seed binding and
     * descriptor building can call it without casting.
     */
    private final DtcMacroBiomeSource macroBiomeSource;
    private final int generatorVersion;
    private final String presetId;
    /**
     * Both fields are read and written only inside synchronized(this) in createState; once
     * worldSeedBound is true, boundWorldSeed holds the first engine seed seen. The
     * boundWorldSeed() accessor reads the macro source, not this field.
     */
    private long boundWorldSeed;
    private boolean worldSeedBound;

    /**
     * Immutable value holding generator identity plus the biome-source descriptor; descriptorRoot
     * is derived from all the other fields when the object is built.
     */
    public static final class SemanticDescriptor {
        private final String generatorId;
        private final int generatorVersion;
        private final String presetId;
        private final String semanticRoot;
        private final String noiseSettingsId;
        private final DtcMacroBiomeSource.SemanticDescriptor biomeSource;
        private final String descriptorRoot;

        private SemanticDescriptor(String generatorId, int generatorVersion, String presetId, String semanticRoot,
                                   String noiseSettingsId, DtcMacroBiomeSource.SemanticDescriptor biomeSource) {
            this.generatorId = generatorId;
            this.generatorVersion = generatorVersion;
            this.presetId = presetId;
            this.semanticRoot = semanticRoot;
            this.noiseSettingsId = noiseSettingsId;
            this.biomeSource = biomeSource;
            // The root is computed eagerly, so the accessor returns a fixed value and any change
            // to an input field would require a new descriptor.
            this.descriptorRoot = descriptorRoot(
                    generatorId, generatorVersion, presetId, semanticRoot, noiseSettingsId, biomeSource);
        }

        private static String descriptorRoot(String generatorId, int generatorVersion, String presetId,
                                             String semanticRoot, String noiseSettingsId,
                                             DtcMacroBiomeSource.SemanticDescriptor biomeSource) {
            // The payload is a fixed tag followed by newline-terminated lines in a fixed order;
            // reordering lines, changing the tag or adding a field changes every resulting root.
            // The 1024 is only the builder's initial capacity.
            StringBuilder payload = new StringBuilder(1024)
                    .append("DTC-V10-GENERATOR-DESCRIPTOR-V1\n")
                    .append(generatorId).append('\n')
                    .append(generatorVersion).append('\n')
                    .append(presetId).append('\n')
                    .append(semanticRoot).append('\n')
                    .append(noiseSettingsId).append('\n')
                    .append(biomeSource.biomeSourceId()).append('\n');
            // Ids are appended in the order the biome source reports them, so a different order
            // gives a different root even for the same set.
            for (String id : biomeSource.orderedBiomeIds()) {
                payload.append(id).append('\n');
            }
            payload.append(biomeSource.nativeBiomeSourceClass()).append('\n');
            for (String id : biomeSource.orderedNativeBiomeIds()) {
                payload.append(id).append('\n');
            }
            payload.append(biomeSource.progressionHash()).append('\n')
                    .append(biomeSource.layoutVersion()).append('\n')
                    .append(biomeSource.cityClearanceBlocks()).append('\n');
            // The root is the result of Hashing.sha256 over the UTF-8 bytes of the payload.
            return Hashing.sha256(payload.toString().getBytes(StandardCharsets.UTF_8));
        }

        public String generatorId() { return generatorId; }
        public int generatorVersion() { return generatorVersion; }
        public String presetId() { return presetId; }
        public String semanticRoot() { return semanticRoot; }
        public String noiseSettingsId() { return noiseSettingsId; }
        public DtcMacroBiomeSource.SemanticDescriptor biomeSource() { return biomeSource; }
        public String descriptorRoot() { return descriptorRoot; }
    }

    /** Constructor bound to the canonical city-world-v10 values. */
    public DtcCityWorldV10ChunkGenerator(BiomeSource source, Holder<NoiseGeneratorSettings> settings) {
        // Delegates with the canonical version and preset, so the private constructor's checks
        // always pass on this path.
        this(source, settings, GENERATOR_VERSION, "dtc:dtc_city_normal");
    }

    private DtcCityWorldV10ChunkGenerator(BiomeSource source, Holder<NoiseGeneratorSettings> settings,
                                          int generatorVersion, String presetId) {
        // requireMacroSource runs as the super argument, so a foreign source type throws before
        // the parent is built and the cast below cannot fail.
        super(requireMacroSource(source), settings);
        // These checks also cover the codec path, whose apply step passes the decoded version and
        // preset into this constructor.
        if (generatorVersion != GENERATOR_VERSION) {
            throw new IllegalArgumentException("unsupported city-world-v10 generator version");
        }
        if (!"dtc:dtc_city_normal".equals(presetId)) {
            throw new IllegalArgumentException("unsupported city-world-v10 preset identity");
        }
        this.macroBiomeSource = (DtcMacroBiomeSource) source;
        this.generatorVersion = generatorVersion;
        this.presetId = presetId;
    }

    public int generatorVersion() { return generatorVersion; }
    public String presetId() { return presetId; }
    /**
     * The settings holder must carry a registry key; an inline holder has none and throws
     * IllegalStateException. The key's location string becomes noiseSettingsId.
     */
    public SemanticDescriptor semanticDescriptor() {
        String noiseSettingsId = generatorSettings().unwrapKey()
                .map(key -> key.location().toString())
                .orElseThrow(() -> new IllegalStateException("city-world-v10 noise settings must be registry-keyed"));
        return new SemanticDescriptor(GENERATOR_ID, generatorVersion, presetId,
                CityWorldV10Versions.SEMANTIC_ROOT, noiseSettingsId, macroBiomeSource.semanticDescriptor());
    }
    public Optional<ZoneLayoutSnapshot> boundZoneLayoutSnapshot() {
        return macroBiomeSource.boundSnapshot();
    }
    /**
     * Reads the seed from the macro source, not the boundWorldSeed field of this generator.
     */
    public OptionalLong boundWorldSeed() {
        return macroBiomeSource.boundSeed();
    }
    public DtcMacroBiomeSource macroBiomeSource() { return macroBiomeSource; }
    /** Returns the level-bound pilot policy, if one is available. */
    public Optional<V10PilotRegionPolicy.Ready> boundPilotPolicy() { return V10PilotRegionAuthority.boundPilotPolicy(this); }

    @Override
    public void applyBiomeDecoration(WorldGenLevel level, ChunkAccess chunk, StructureManager structures) {
        // try-with-resources closes the authority on every exit, including the early return and
        // any exception from decoration.
        try (V10PilotRegionAuthority.DecorationAccess authority = V10PilotRegionAuthority.openDecorationSource(this, level, chunk)) {
            // When features are suppressed, neither parent decoration nor the extra decor runs for
            // this chunk.
            if (authority.suppressesFeatures()) return;
            super.applyBiomeDecoration(level, chunk, structures);
            // Extra decor runs only when the level is a WorldGenRegion; other WorldGenLevel
            // implementations get parent decoration alone.
            if (level instanceof WorldGenRegion generationRegion) PhaseFourDecorWorldgen.place(generationRegion, chunk, this, structures);
        }
    }

    /**
     * Finds the dimension by checking whether each server level's generator is this exact
     * instance. It returns null when no server is running or no level uses this generator, and it
     * scans all levels on every call.
     */
    private net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> generatingDimension() {
        net.minecraft.server.MinecraftServer server = net.neoforged.neoforge.server.ServerLifecycleHooks.getCurrentServer();
        if (server == null) return null;
        for (net.minecraft.server.level.ServerLevel candidate : server.getAllLevels()) {
            if (candidate.getChunkSource().getGenerator() == this) return candidate.dimension();
        }
        return null;
    }

    @Override
    public void createStructures(RegistryAccess registryAccess, ChunkGeneratorStructureState structureState,
                                 StructureManager structureManager, ChunkAccess chunk,
                                 StructureTemplateManager templateLookup) {
        // The dimension may be null here and is passed to openStructureSource unchanged.
        net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension = generatingDimension();
        // The policy check comes before the input check, so a missing policy is reported even when
        // inputs are also null.
        if (!V10PilotRegionAuthority.hasPublishedPolicy(this)) {
            throw new V10PilotPolicyUnavailableException(V10PilotPolicyUnavailableException.Reason.MISSING_POLICY,
                    "V10 worldgen cannot run before level-bound policy publication");
        }
        if (structureState == null || structureManager == null || chunk == null) {
            throw new V10PilotPolicyUnavailableException(V10PilotPolicyUnavailableException.Reason.MALFORMED_SOURCE,
                    "V10 STRUCTURE_STARTS requires complete engine inputs");
        }
        try (V10PilotRegionAuthority.StructureAccess authority = V10PilotRegionAuthority.openStructureSource(
                this, dimension, structureState.getLevelSeed(), chunk)) {
            super.createStructures(registryAccess, structureState, structureManager, chunk, templateLookup);
            // Invalidate every valid start that reaches into the pilot effect envelope.
            Map<Structure, StructureStart> generated = new LinkedHashMap<>(chunk.getAllStarts());
            // The replacement start is recorded at the chunk's bottom section position.
            SectionPos emptySectionPos = SectionPos.bottomOf(chunk);
            for (Map.Entry<Structure, StructureStart> entry : generated.entrySet()) {
                StructureStart start = entry.getValue();
                // Null and already invalid starts are skipped; a valid start whose bounding box
                // meets the envelope is overwritten with INVALID_START, which reports itself as
                // not valid.
                if (start != null && start.isValid() && authority.intersectsEffectEnvelope(start.getBoundingBox())) {
                    structureManager.setStartForStructure(emptySectionPos, entry.getKey(),
                            StructureStart.INVALID_START, chunk);
                }
            }
        }
    }

    @Override
    protected MapCodec<? extends ChunkGenerator> codec() { return RuntimeWorldgenRegistries.CITY_WORLD_V10_CHUNK_GENERATOR.get(); }

    @Override
    public ChunkGeneratorStructureState createState(HolderLookup<StructureSet> structureSets,
                                                    RandomState randomState,
                                                    long engineSeed) {
        // Locking on this makes the compare-and-bind step atomic across concurrent createState
        // calls.
        synchronized (this) {
            // For example, a first call with seed 42 binds it; a later call with 42 passes and
            // rebinds the same value; a call with 7 throws before the macro source is touched.
            if (worldSeedBound && boundWorldSeed != engineSeed) {
                throw new IllegalStateException("city-world-v10 generator cannot change its world seed");
            }
            // The source is bound before the fields are set, so if bindSeed throws, worldSeedBound
            // keeps its previous value.
            macroBiomeSource.bindSeed(engineSeed);
            boundWorldSeed = engineSeed;
            worldSeedBound = true;
        }
        // The parent structure state is built outside the lock, after the seed is bound.
        return super.createState(structureSets, randomState, engineSeed);
    }

    /**
     * Returns the source already cast, for use as the super argument; any other BiomeSource type
     * throws IllegalArgumentException.
     */
    private static DtcMacroBiomeSource requireMacroSource(BiomeSource source) {
        if (source instanceof DtcMacroBiomeSource macroSource) {
            return macroSource;
        }
        throw new IllegalArgumentException("city-world-v10 generator requires the pinned DTC macro biome source");
    }
}
