// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.chunk.ChunkGenerator): a level's terrain generator, decoded by its registered type; the host calls its steps per chunk.
package net.minecraft.world.level.chunk;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public abstract class ChunkGenerator {
    public static final Codec<ChunkGenerator> CODEC = BuiltInRegistries.CHUNK_GENERATOR.byNameCodec()
            .dispatchStable(ChunkGenerator::codec, Function.identity());

    protected final BiomeSource biomeSource;

    public ChunkGenerator(BiomeSource biomeSource) {
        this.biomeSource = biomeSource;
    }

    protected abstract MapCodec<? extends ChunkGenerator> codec();

    /** The type id a world's data fixer reads: the generator's registered codec id. */
    public java.util.Optional<net.minecraft.resources.ResourceKey<MapCodec<? extends ChunkGenerator>>> getTypeNameForDataFixer() {
        return BuiltInRegistries.CHUNK_GENERATOR.getResourceKey(codec());
    }

    /** NeoForge: rebuilds the cached per-step feature lists from the biomes; the stand-in caches none. */
    public void refreshFeaturesPerStep() {
    }

    public BiomeSource getBiomeSource() {
        return biomeSource;
    }

    /** The structure placement state for this seed, over the structure sets the data holds. */
    public ChunkGeneratorStructureState createState(HolderLookup<StructureSet> structureSets, RandomState randomState, long seed) {
        List<Holder<StructureSet>> sets = structureSets.listElements().<Holder<StructureSet>>map(h -> h).toList();
        return new ChunkGeneratorStructureState(randomState, seed, sets);
    }

    /** Places the structure starts of this chunk; the stand-in data has no structure with a start generator, so none is placed. */
    public void createStructures(RegistryAccess registries, ChunkGeneratorStructureState state, StructureManager structureManager,
            ChunkAccess chunk, StructureTemplateManager templateManager) {
    }

    /** Fills the chunk's biomes from the biome source. */
    public CompletableFuture<ChunkAccess> createBiomes(RandomState randomState, Blender blender, StructureManager structureManager, ChunkAccess chunk) {
        chunk.fillBiomesFromNoise(biomeSource, randomState.sampler());
        return CompletableFuture.completedFuture(chunk);
    }

    /**
     * The feature step: for each decoration step, every placed feature of the chunk's biomes, in the order the biome source's biomes
     * list them, is placed from the chunk's corner at the bottom of the world, with a random seeded from the world seed, the chunk,
     * the feature's index and the step.
     */
    public void applyBiomeDecoration(net.minecraft.world.level.WorldGenLevel level, ChunkAccess chunk, StructureManager structureManager) {
        java.util.Set<Holder<net.minecraft.world.level.biome.Biome>> present = new java.util.HashSet<>();
        for (LevelChunkSection section : chunk.getSections()) {
            for (int i = 0; i < 64; i++) {
                Holder<net.minecraft.world.level.biome.Biome> biome = section.getBiomes().get(i & 3, i >> 4, (i >> 2) & 3);
                if (biome != null && biome.isBound()) {
                    present.add(biome);
                }
            }
        }
        net.minecraft.core.BlockPos origin = new net.minecraft.core.BlockPos(chunk.getPos().getMinBlockX(), level.getMinBuildHeight(), chunk.getPos().getMinBlockZ());
        long decorationSeed = decorationSeed(level.getSeed(), origin.getX(), origin.getZ());
        List<Holder<net.minecraft.world.level.biome.Biome>> biomes = new java.util.ArrayList<>(biomeSource.possibleBiomes());
        present.stream().filter(b -> !biomes.contains(b)).forEach(biomes::add);
        for (int step = 0; step < GenerationStep.Decoration.values().length; step++) {
            java.util.LinkedHashSet<Holder<net.minecraft.world.level.levelgen.placement.PlacedFeature>> ordered = new java.util.LinkedHashSet<>();
            java.util.Set<Holder<net.minecraft.world.level.levelgen.placement.PlacedFeature>> here = new java.util.HashSet<>();
            for (Holder<net.minecraft.world.level.biome.Biome> biome : biomes) {
                if (!biome.isBound() || biome.value().getGenerationSettings().features().size() <= step) {
                    continue;
                }
                List<Holder<net.minecraft.world.level.levelgen.placement.PlacedFeature>> features = biome.value().getGenerationSettings().features().get(step).contents();
                ordered.addAll(features);
                if (present.contains(biome)) {
                    here.addAll(features);
                }
            }
            int index = 0;
            for (Holder<net.minecraft.world.level.levelgen.placement.PlacedFeature> feature : ordered) {
                if (here.contains(feature)) {
                    net.minecraft.util.RandomSource random = net.minecraft.util.RandomSource.create(decorationSeed + index + 10000L * step);
                    feature.value().placeWithBiomeCheck(level, this, random, origin);
                }
                index++;
            }
        }
    }

    /** The chunk's decoration seed: the world seed mixed with the chunk's corner by two odd multipliers drawn from the seed. */
    private static long decorationSeed(long seed, int x, int z) {
        net.minecraft.util.RandomSource random = net.minecraft.util.RandomSource.create(seed);
        long a = random.nextLong() | 1L;
        long b = random.nextLong() | 1L;
        return (long) x * a + (long) z * b ^ seed;
    }

    public abstract CompletableFuture<ChunkAccess> fillFromNoise(Blender blender, RandomState randomState, StructureManager structureManager, ChunkAccess chunk);

    public abstract void buildSurface(WorldGenRegion region, StructureManager structureManager, RandomState randomState, ChunkAccess chunk);

    public abstract void applyCarvers(WorldGenRegion region, long seed, RandomState randomState, BiomeManager biomeManager,
            StructureManager structureManager, ChunkAccess chunk, GenerationStep.Carving step);

    public abstract int getGenDepth();

    public abstract int getSeaLevel();

    public abstract int getMinY();

    /** The height above the top block of the kind asked for, at block x/z. */
    public abstract int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random);

    public abstract NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor level, RandomState random);

    /** The height of the highest block the heightmap counts, that is its first free height less one. */
    public int getFirstOccupiedHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) {
        return getBaseHeight(x, z, type, level, random) - 1;
    }
}
