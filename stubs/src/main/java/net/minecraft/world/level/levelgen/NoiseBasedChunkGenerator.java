// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator): fills chunks from the RandomState's terrain density (stand-in noise) with the settings' blocks, fluid and surface rule.
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.EnumSet;
import java.util.OptionalInt;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.blending.Blender;
import org.apache.commons.lang3.mutable.MutableObject;

public class NoiseBasedChunkGenerator extends ChunkGenerator {
    public static final MapCodec<NoiseBasedChunkGenerator> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            BiomeSource.CODEC.fieldOf("biome_source").forGetter(g -> g.biomeSource),
            NoiseGeneratorSettings.CODEC.fieldOf("settings").forGetter(NoiseBasedChunkGenerator::generatorSettings))
            .apply(i, NoiseBasedChunkGenerator::new));

    private final Holder<NoiseGeneratorSettings> settings;

    public NoiseBasedChunkGenerator(BiomeSource biomeSource, Holder<NoiseGeneratorSettings> settings) {
        super(biomeSource);
        this.settings = settings;
    }

    @Override
    protected MapCodec<? extends ChunkGenerator> codec() {
        return CODEC;
    }

    public Holder<NoiseGeneratorSettings> generatorSettings() {
        return settings;
    }

    /** Lava below Y -54 (or sea level, if lower), the default fluid up to sea level elsewhere. */
    private static Aquifer.FluidPicker globalFluidPicker(NoiseGeneratorSettings settings) {
        Aquifer.FluidStatus lava = new Aquifer.FluidStatus(-54, Blocks.LAVA.defaultBlockState());
        Aquifer.FluidStatus fluid = new Aquifer.FluidStatus(settings.seaLevel(), settings.defaultFluid());
        return (x, y, z) -> y < Math.min(-54, settings.seaLevel()) ? lava : fluid;
    }

    /** The generated states of one column from minY up. */
    private BlockState[] column(NoiseChunk noise, NoiseSettings range, int x, int z) {
        BlockState[] states = new BlockState[range.height()];
        for (int y = range.minY() + range.height() - 1; y >= range.minY(); y--) {
            states[y - range.minY()] = state(noise, x, y, z);
        }
        return states;
    }

    /** The generated state at x/y/z: the noise's, else the default block. */
    private BlockState state(NoiseChunk noise, int x, int y, int z) {
        noise.updateForY(y, 0.0D);
        noise.updateForX(x, 0.0D);
        noise.updateForZ(z, 0.0D);
        BlockState state = noise.getInterpolatedState();
        return state == null ? settings.value().defaultBlock() : state;
    }

    private NoiseChunk noiseChunk(RandomState randomState, int x, int z, NoiseSettings range, Blender blender) {
        // The plain marker always stands where a beardifier would go, so structures never shape
        // terrain here; the game's fill step gives its noise chunk a beardifier built from the
        // structures in the chunk.
        return new NoiseChunk(1, randomState, x, z, range, DensityFunctions.BeardifierMarker.INSTANCE, settings.value(),
                globalFluidPicker(settings.value()), blender);
    }

    @Override
    public CompletableFuture<ChunkAccess> fillFromNoise(Blender blender, RandomState randomState, StructureManager structureManager, ChunkAccess chunk) {
        NoiseSettings range = settings.value().noiseSettings().clampToHeightAccessor(chunk.getHeightAccessorForGeneration());
        int minX = chunk.getPos().getMinBlockX(), minZ = chunk.getPos().getMinBlockZ();
        // The chunk keeps the noise it was filled from for its later steps.
        NoiseChunk noise = chunk.getOrCreateNoiseChunk(c -> noiseChunk(randomState, minX, minZ, range, blender));
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int z = 0; z < 16; z++) for (int x = 0; x < 16; x++) {
            BlockState[] states = column(noise, range, minX + x, minZ + z);
            for (int i = 0; i < states.length; i++) {
                if (!states[i].isAir()) chunk.setBlockState(pos.set(minX + x, range.minY() + i, minZ + z), states[i], false);
            }
        }
        Heightmap.primeHeightmaps(chunk, EnumSet.of(Heightmap.Types.OCEAN_FLOOR_WG, Heightmap.Types.WORLD_SURFACE_WG));
        // The future is already complete on return, since the fill ran on the calling thread; the
        // game runs this fill on a background executor.
        return CompletableFuture.completedFuture(chunk);
    }

    @Override
    public void buildSurface(WorldGenRegion region, StructureManager structureManager, RandomState randomState, ChunkAccess chunk) {
        // Biomes are read straight from the biome source instead of the region's biome manager, no
        // biome registry is passed and blending is always empty, unlike the game's surface step.
        buildSurface(chunk, new WorldGenerationContext(this, region), randomState, structureManager,
                new BiomeManager((x, y, z) -> biomeSource.getNoiseBiome(x, y, z, randomState.sampler())), null, Blender.empty());
    }

    /** Runs the settings' surface rule over every default-block position of the chunk, columns top down, with the biomes the manager gives. */
    public void buildSurface(ChunkAccess chunk, WorldGenerationContext generationContext, RandomState randomState, StructureManager structureManager,
            BiomeManager biomeManager, net.minecraft.core.Registry<net.minecraft.world.level.biome.Biome> biomes, Blender blender) {
        NoiseGeneratorSettings s = settings.value();
        SurfaceRules.Context context = new SurfaceRules.Context(null, randomState, chunk, null, biomeManager::getBiome, null, null);
        SurfaceRules.SurfaceRule rule = s.surfaceRule().apply(context);
        int minX = chunk.getPos().getMinBlockX(), minZ = chunk.getPos().getMinBlockZ();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int z = 0; z < 16; z++) for (int x = 0; x < 16; x++) {
            int bx = minX + x, bz = minZ + z;
            context.updateXZ(bx, bz, (int) Math.floor(randomState.groundHeight(bx, bz)) - 8);
            int stoneDepth = 0;
            int waterHeight = Integer.MIN_VALUE;
            // Only the depth counted from above is tracked; the game's surface system also
            // measures the stone depth below each position and adds eroded badlands and frozen
            // ocean extras.
            for (int y = chunk.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x, z); y >= chunk.getMinBuildHeight(); y--) {
                BlockState state = chunk.getBlockState(pos.set(bx, y, bz));
                if (state.isAir()) {
                    stoneDepth = 0;
                    waterHeight = Integer.MIN_VALUE;
                } else if (!state.getFluidState().isEmpty()) {
                    if (waterHeight == Integer.MIN_VALUE) waterHeight = y + 1;
                } else {
                    stoneDepth++;
                    if (state.is(s.defaultBlock().getBlock())) {
                        context.updateY(stoneDepth, waterHeight, y);
                        BlockState surface = rule.tryApply(bx, y, bz);
                        if (surface != null) chunk.setBlockState(pos, surface, false);
                    }
                }
            }
        }
    }

    /** The stand-in data configures no carvers, so nothing is carved. */
    @Override
    public void applyCarvers(WorldGenRegion region, long seed, RandomState randomState, BiomeManager biomeManager,
            StructureManager structureManager, ChunkAccess chunk, GenerationStep.Carving step) {
    }

    @Override
    public int getGenDepth() {
        return settings.value().noiseSettings().height();
    }

    @Override
    public int getSeaLevel() {
        return settings.value().seaLevel();
    }

    @Override
    public int getMinY() {
        return settings.value().noiseSettings().minY();
    }

    @Override
    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) {
        return iterateNoiseColumn(level, random, x, z, null, type.isOpaque()).orElse(level.getMinBuildHeight());
    }

    @Override
    public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor level, RandomState random) {
        MutableObject<NoiseColumn> column = new MutableObject<>();
        iterateNoiseColumn(level, random, x, z, column, null);
        return column.getValue();
    }

    /**
     * Walks the noise column at x/z top down: each state goes into the column handed out through {@code column} (if given);
     * the walk stops at the first state {@code stop} accepts and answers its height + 1, else empty.
     */
    private OptionalInt iterateNoiseColumn(LevelHeightAccessor level, RandomState random, int x, int z,
            MutableObject<NoiseColumn> column, Predicate<BlockState> stop) {
        NoiseSettings range = settings.value().noiseSettings().clampToHeightAccessor(level);
        if (range.height() <= 0) return OptionalInt.empty();
        BlockState[] states = column == null ? null : new BlockState[range.height()];
        if (column != null) column.setValue(new NoiseColumn(range.minY(), states));
        NoiseChunk noise = noiseChunk(random, x, z, range, Blender.empty());
        for (int y = range.minY() + range.height() - 1; y >= range.minY(); y--) {
            BlockState state = state(noise, x, y, z);
            if (states != null) states[y - range.minY()] = state;
            if (stop != null && stop.test(state)) {
                noise.stopInterpolation();
                return OptionalInt.of(y + 1);
            }
        }
        return OptionalInt.empty();
    }
}
