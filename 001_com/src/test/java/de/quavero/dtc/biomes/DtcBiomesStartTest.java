/*
 * Exercises b7_biomes world generation on one server shared by the whole class. Generators are
 * decoded from the dtc_overworld_v4 preset with the server's registries. V4 tests bind a city plan
 * over chunk 1,0 at height 100, and in one case a road corridor provider, before createState, then
 * fill fresh ProtoChunks and compare heightmaps with getBaseHeight. Other tests turn the preset
 * into the legacy generator to sample biomes, run the host's chunk steps to find natural stumps
 * and check surface palettes, and check stump registration. The fallen-tree and snow tests write
 * blocks into the live overworld.
 */
package de.quavero.dtc.biomes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import de.quavero.dtc.biomes.api.DtcNaturalGroundMaterials;
import de.quavero.dtc.biomes.api.DtcRiverGroundAttachments;
import de.quavero.dtc.biomes.api.DtcRiverGroundData;
import de.quavero.dtc.biomes.block.DtcStumpBlock;
import de.quavero.dtc.biomes.worldgen.DtcV4ChunkGenerator;
import de.quavero.dtc.biomes.worldgen.DtcV4CityTerrainPlan;
import de.quavero.dtc.biomes.worldgen.DtcV4RoadCorridorContract;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * BI2, BI3, BI7, BI8, BI9: the generators decode from the mod's data and write terrain; stumps and features are registered and
 * place, also through the feature step of new chunks. The server runs the default world: a world of the V4 preset needs the
 * whole Cities start (DtcV4WorldStartTest).
 */
class DtcBiomesStartTest {
    /**
     * One server for every test, so blocks that one test sets in the overworld are still there for
     * the next.
     */
    private static StandInLauncher launcher;

    @BeforeAll
    static void start(@TempDir Path gameDir) {
        // A static @BeforeAll with @TempDir gives one game directory for the whole class.
        launcher = StandInLauncher.start(gameDir, false);
    }

    @AfterAll
    static void stop() {
        launcher.stop();
    }

    private static JsonObject overworldGenerator() throws Exception {
        // Read from the classpath, so this is the preset file the mod ships.
        try (var in = DtcBiomesStartTest.class.getResourceAsStream("/data/b7_biomes/worldgen/world_preset/dtc_overworld_v4.json")) {
            JsonObject preset = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            // Returns only the overworld's generator object, without the preset and dimensions
            // wrapper around it.
            return preset.getAsJsonObject("dimensions").getAsJsonObject("minecraft:overworld").getAsJsonObject("generator");
        }
    }

    private static ChunkGenerator decode(JsonObject json) {
        // RegistryOps over the live server's registries let the codec resolve registry references
        // in the JSON. getOrThrow fails the test on any decode error.
        return ChunkGenerator.CODEC.parse(RegistryOps.create(JsonOps.INSTANCE, launcher.server().registryAccess()), json).getOrThrow();
    }

    private static ChunkAccess generate(ChunkGenerator generator, RandomState random, ServerLevel level, int chunkX, int chunkZ) {
        // A fresh ProtoChunk that is not in the level, so generating it never changes the world's
        // stored chunks.
        ProtoChunk chunk = new ProtoChunk(new ChunkPos(chunkX, chunkZ), level);
        // Only the noise fill runs. join waits for the future, so heights can be read right after.
        generator.fillFromNoise(Blender.empty(), random, level.structureManager(), chunk).join();
        return chunk;
    }

    /** The preset's V4 generator with a city plan (chunk 1,0 planned at height 100) bound before its structure state. */
    private static DtcV4ChunkGenerator planBoundV4Generator(ServerLevel level, RandomState random) throws Exception {
        DtcV4ChunkGenerator generator = (DtcV4ChunkGenerator) decode(overworldGenerator());
        long seed = level.getSeed();
        // prepareCityPlanning gets the seed before a plan is bound.
        generator.prepareCityPlanning(seed);
        List<DtcV4CityTerrainPlan.PlannedColumn> columns = new ArrayList<>();
        // Columns x 16 to 31 and z 0 to 15 are exactly chunk 1,0: 256 columns, each planned at
        // 100.
        for (int x = 16; x < 32; x++) for (int z = 0; z < 16; z++) columns.add(new DtcV4CityTerrainPlan.PlannedColumn(x, z, 100));
        // The reserved area 16,0 to 31,15 covers the same chunk, and the last list is empty.
        generator.bindCityPlan(DtcV4CityTerrainPlan.ofExactAuthoredProfile(seed, columns,
                List.of(new DtcV4CityTerrainPlan.ReservedArea(16, 0, 31, 15)), List.of()));
        // An empty structure-set registry, so no structure sets take part. createState comes after
        // the bind, and from then on bindCityPlan throws.
        generator.createState(new MappedRegistry<StructureSet>(Registries.STRUCTURE_SET).asLookup(), random, seed);
        return generator;
    }

    private static ChunkGenerator legacyGenerator() throws Exception {
        JsonObject json = overworldGenerator().deepCopy();
        // Switches to the legacy generator and biome source types and drops both
        // requires_city_plan keys. The rest of the preset's settings are kept.
        json.addProperty("type", "b7_biomes:overworld_noise");
        json.remove("requires_city_plan");
        json.getAsJsonObject("biome_source").addProperty("type", "b7_biomes:macro_regions");
        json.getAsJsonObject("biome_source").remove("requires_city_plan");
        return decode(json);
    }

    @Test
    void v4GeneratorRunsTheOverworldAndLevelsCityColumnsToTheirPlannedGround() throws Exception {
        ServerLevel level = launcher.server().overworld();
        RandomState random = level.getChunkSource().randomState();
        DtcV4ChunkGenerator generator = planBoundV4Generator(level, random);
        // A plan can no longer be bound once the structure state exists.
        assertThrows(IllegalStateException.class, () -> generator.bindCityPlan(generator.boundCityPlan().orElseThrow()));

        // Chunk 1,0 is the planned chunk. Chunk 3,0, at x 48 to 63, lies 17 or more blocks beyond
        // the plan's edge at x 31.
        ChunkAccess city = generate(generator, random, level, 1, 0);
        ChunkAccess natural = generate(generator, random, level, 3, 0);
        for (int x = 0; x < 16; x++) {
            // Samples the diagonal x,x. getHeight gives the top block, 100, while getBaseHeight
            // for the same world column gives the first free y, 101.
            assertEquals(100, city.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, x, x));
            assertEquals(101, generator.getBaseHeight(16 + x, x, Heightmap.Types.OCEAN_FLOOR_WG, level, random));
            // Natural ground along the same diagonal stays under 100, so the 100 in chunk 1,0
            // comes from the plan.
            assertTrue(natural.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, x, x) < 100);
        }
    }

    @Test
    void v4ReliefBufferBeyondTheBlendWidthIsWrittenAsTheHeightQueryReportsIt() throws Exception {
        ServerLevel level = launcher.server().overworld();
        RandomState random = level.getChunkSource().randomState();
        DtcV4ChunkGenerator generator = (DtcV4ChunkGenerator) decode(overworldGenerator());
        long seed = level.getSeed();
        generator.prepareCityPlanning(seed);
        List<DtcV4CityTerrainPlan.PlannedColumn> columns = new ArrayList<>();
        for (int x = 16; x < 32; x++) for (int z = 0; z < 16; z++) columns.add(new DtcV4CityTerrainPlan.PlannedColumn(x, z, 100));
        // Relief buffer 24 and blend 4: the columns of chunk 2,0 (5 to 16 blocks out) lie in the flattened buffer.
        generator.bindCityPlan(DtcV4CityTerrainPlan.of(seed, columns, List.of(new DtcV4CityTerrainPlan.ReservedArea(16, 0, 31, 15)),
                DtcV4CityTerrainPlan.ENVIRONMENT_CONTRACT_REVISION, "test", 4, 40, 24, 0));
        generator.createState(new MappedRegistry<StructureSet>(Registries.STRUCTURE_SET).asLookup(), random, seed);

        // Chunk 2,0 spans x 32 to 47, directly east of the planned chunk.
        ChunkAccess buffer = generate(generator, random, level, 2, 0);
        // Starts at local x 4, which is world 36, five blocks past the edge at 31 and beyond the
        // blend of 4. The +1 turns the chunk's top block into the first free y that getBaseHeight
        // reports.
        for (int x = 4; x < 16; x++) {
            assertEquals(generator.getBaseHeight(32 + x, x, Heightmap.Types.OCEAN_FLOOR_WG, level, random),
                    buffer.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, x, x) + 1, "column " + (32 + x));
        }
    }

    @Test
    void v4RoadCorridorOneBlockBelowTheGroundLowersItsColumn() throws Exception {
        ServerLevel level = launcher.server().overworld();
        RandomState random = level.getChunkSource().randomState();
        // The natural top block at world 56,8, which is local 8,8 in chunk 3,0. It is taken from a
        // generator without a road, so the road can be set relative to it.
        int ground = generate(planBoundV4Generator(level, random), random, level, 3, 0).getHeight(Heightmap.Types.OCEAN_FLOOR_WG, 8, 8);
        DtcV4ChunkGenerator generator = (DtcV4ChunkGenerator) decode(overworldGenerator());
        long seed = level.getSeed();
        generator.prepareCityPlanning(seed);
        List<DtcV4CityTerrainPlan.PlannedColumn> columns = new ArrayList<>();
        for (int x = 16; x < 32; x++) for (int z = 0; z < 16; z++) columns.add(new DtcV4CityTerrainPlan.PlannedColumn(x, z, 100));
        generator.bindCityPlan(DtcV4CityTerrainPlan.ofExactAuthoredProfile(seed, columns,
                List.of(new DtcV4CityTerrainPlan.ReservedArea(16, 0, 31, 15)), List.of()));
        // A one-column road bed at 56,8, one block below the natural ground there.
        DtcV4RoadCorridorContract.Piece piece = new DtcV4RoadCorridorContract.Piece(56.5, 8.5, ground - 1, 56.5, 8.5, ground - 1,
                DtcV4RoadCorridorContract.Kind.EARTHWORK, 0.5, 0);
        // Bound before createState, in the same order as the city plan. Only chunk 3,0 gets the
        // piece, and every other chunk gets an empty list.
        generator.bindRoadCorridorProvider(new DtcV4RoadCorridorContract.Provider() {
            @Override
            public long worldSeed() {
                return seed;
            }

            @Override
            public List<DtcV4RoadCorridorContract.Piece> piecesForChunk(int chunkX, int chunkZ) {
                return chunkX == 3 && chunkZ == 0 ? List.of(piece) : List.of();
            }
        });
        generator.createState(new MappedRegistry<StructureSet>(Registries.STRUCTURE_SET).asLookup(), random, seed);

        ChunkAccess road = generate(generator, random, level, 3, 0);
        // The road column is cut down to the bed at ground - 1.
        assertEquals(ground - 1, road.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, 8, 8));
        // The neighbour at 57,8 keeps the natural ground, so the piece does not reach the next
        // column in x.
        assertEquals(ground, road.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, 9, 8));
    }

    @Test
    void legacyGeneratorLaysOutTheFiveLandBiomesAndKeepsNativeWater() throws Exception {
        ChunkGenerator generator = legacyGenerator();
        RandomState random = launcher.server().overworld().getChunkSource().randomState();
        // Seed 7 for the generator's state. Biome sampling uses the level's random state sampler.
        generator.createState(new MappedRegistry<StructureSet>(Registries.STRUCTURE_SET).asLookup(), random, 7L);
        Set<ResourceLocation> seen = new HashSet<>();
        // A 51 by 51 grid, one sample every 800 blocks across ±20000. x and z are shifted right by
        // 2 into quarter coordinates, and quarter y 16 is block y 64.
        for (int x = -20000; x <= 20000; x += 800) for (int z = -20000; z <= 20000; z += 800) {
            seen.add(generator.getBiomeSource().getNoiseBiome(x >> 2, 16, z >> 2, random.sampler()).unwrapKey().orElseThrow().location());
        }
        for (String biome : List.of("pine_forest", "burnt_forest", "desert", "snow", "radioactive_wasteland")) {
            assertTrue(seen.contains(ResourceLocation.fromNamespaceAndPath("b7_biomes", biome)), biome);
        }
        // The vanilla river still appears while plains never does, so native water is kept and
        // vanilla land biomes are not.
        assertTrue(seen.contains(ResourceLocation.withDefaultNamespace("river")));
        assertFalse(seen.contains(ResourceLocation.withDefaultNamespace("plains")));
    }

    @Test
    void fallenTreeFeatureFromTheDataLaysALogOnTheGround() {
        ServerLevel level = launcher.server().overworld();
        ConfiguredFeature<?, ?> fallenTree = launcher.server().registryAccess().registryOrThrow(Registries.CONFIGURED_FEATURE)
                .get(ResourceLocation.fromNamespaceAndPath(DtcBiomes.MOD_ID, "fallen_tree"));
        // The current surface height at 8,8.
        BlockPos origin = new BlockPos(8, level.getHeight(Heightmap.Types.WORLD_SURFACE, 8, 8), 8);
        // A flat stone floor with air above, so every direction and length finds ground.
        for (int dx = -6; dx <= 6; dx++) for (int dz = -6; dz <= 6; dz++) {
            // Flag 3 updates neighbours and clients for each block.
            level.setBlock(origin.offset(dx, -1, dz), Blocks.STONE.defaultBlockState(), 3);
            // Four layers of air above the floor clear anything left there, for example by an
            // earlier test.
            for (int dy = 0; dy < 4; dy++) level.setBlock(origin.offset(dx, dy, dz), Blocks.AIR.defaultBlockState(), 3);
        }
        // A region centred on chunk 0,0 of the live level, so the feature writes into the world.
        WorldGenRegion region = new WorldGenRegion(level, level.getChunk(0, 0, ChunkStatus.FULL, true));
        // Seed 3 fixes the random draws, so placing again makes the same choices.
        assertTrue(fallenTree.place(region, level.getChunkSource().getGenerator(), RandomSource.create(3L), origin));
        assertFalse(level.getBlockState(origin).isAir());
        // Nothing is laid into a block that is already there.
        assertFalse(fallenTree.place(region, level.getChunkSource().getGenerator(), RandomSource.create(3L), origin));
    }

    @Test
    void newChunksGetRareStumpsOnTheirSurfaceFromTheFeatureStep() throws Exception {
        ServerLevel level = launcher.server().overworld();
        RandomState random = level.getChunkSource().randomState();
        // Chunks 40 to 45 by 0 to 5 are 36 chunks at x 640 to 735, far from the planned chunk 1,0.
        ChunkGenerator generator = planBoundV4Generator(level, random);
        int stumps = 0;
        for (int cx = 40; cx < 46; cx++) for (int cz = 0; cz < 6; cz++) {
            // The host's steps for a new chunk, through to its feature step.
            ChunkAccess chunk = new ProtoChunk(new ChunkPos(cx, cz), level);
            generator.createBiomes(random, Blender.empty(), level.structureManager(), chunk).join();
            generator.fillFromNoise(Blender.empty(), random, level.structureManager(), chunk).join();
            WorldGenRegion region = new WorldGenRegion(level, chunk);
            generator.buildSurface(region, level.structureManager(), random, chunk);
            // The feature step, where stumps are placed.
            generator.applyBiomeDecoration(region, chunk, level.structureManager());
            for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) {
                // MOTION_BLOCKING gives the top blocking block, so a stump placed on the surface
                // is found at this position.
                BlockPos top = new BlockPos(cx * 16 + x, chunk.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z), cz * 16 + z);
                // Only stumps with NATURAL set are counted.
                if (chunk.getBlockState(top).getBlock() instanceof DtcStumpBlock && chunk.getBlockState(top).getValue(DtcStumpBlock.NATURAL)) {
                    // It rests on the ground its biome's surface palette laid.
                    assertTrue(DtcNaturalGroundMaterials.classify(generator.getBiomeSource().getNoiseBiome(top.getX() >> 2,
                            top.getY() >> 2, top.getZ() >> 2, random.sampler())).orElseThrow().accepts(chunk.getBlockState(top.below())));
                    stumps++;
                }
            }
        }
        // At least one across the 36 chunks. Stumps are rare, so a single chunk may have none.
        assertTrue(stumps > 0);
    }

    @Test
    void v4SurfaceTakesTheBiomePalettesAndStoresTheRiverGround() throws Exception {
        ServerLevel level = launcher.server().overworld();
        RandomState random = level.getChunkSource().randomState();
        DtcV4ChunkGenerator generator = planBoundV4Generator(level, random);
        Set<DtcNaturalGroundMaterials.Family> seen = new HashSet<>();
        int riverEntries = 0;
        // Chunks around the centre of each of the five biome rooms.
        for (var room : generator.mandatoryBiomeRooms().rooms()) for (int dx = -8; dx <= 8; dx += 8) for (int dz = -8; dz <= 8; dz += 8) {
            // The room centre is converted to a chunk by >> 4 and offset by -8, 0 and 8 chunks on
            // each axis: nine chunks per room.
            int cx = (room.centerBlockX() >> 4) + dx, cz = (room.centerBlockZ() >> 4) + dz;
            ChunkAccess chunk = new ProtoChunk(new ChunkPos(cx, cz), level);
            generator.createBiomes(random, Blender.empty(), level.structureManager(), chunk).join();
            generator.fillFromNoise(Blender.empty(), random, level.structureManager(), chunk).join();
            // The surface step runs, but the feature step does not run here.
            generator.buildSurface(new WorldGenRegion(level, chunk), level.structureManager(), random, chunk);
            DtcRiverGroundData ground = chunk.getExistingDataOrNull(DtcRiverGroundAttachments.GROUND.get());
            // The surface step must attach river ground data to the chunk, and that data must name
            // this chunk's coordinates.
            assertTrue(ground != null && ground.matchesChunk(cx, cz));
            riverEntries += ground.entries().size();
            for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) {
                // The top block of each column after the surface step.
                BlockPos top = new BlockPos(cx * 16 + x, chunk.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x, z), cz * 16 + z);
                var family = DtcNaturalGroundMaterials.classify(generator.getBiomeSource().getNoiseBiome(
                        top.getX() >> 2, top.getY() >> 2, top.getZ() >> 2, random.sampler()));
                // Skipped when the biome has no material family or the top block holds fluid.
                // Every other top block must belong to its biome's family.
                if (family.isEmpty() || !chunk.getBlockState(top).getFluidState().isEmpty()) continue;
                assertTrue(family.get().accepts(chunk.getBlockState(top)), top + " " + chunk.getBlockState(top));
                seen.add(family.get());
            }
        }
        // DESERT must appear along with at least one other family, so more than one palette was
        // laid.
        assertTrue(seen.contains(DtcNaturalGroundMaterials.Family.DESERT) && seen.size() > 1, seen::toString);
        // Dry river-biome columns took their land palette, and the chunks carry that record.
        assertTrue(riverEntries > 0);
    }

    /** BI9: in a cold biome snow falls through a leaf canopy onto the ground below it. */
    @Test
    void snowFallsBelowTheLeafCanopyInAColdBiome() {
        ServerLevel level = launcher.server().overworld();
        // Kept so it can be restored in finally, because every test shares this level.
        var biomes = level.biomes;
        var snow = level.registryAccess().registryOrThrow(Registries.BIOME).getHolderOrThrow(DtcBiomeKeys.SNOW);
        // Every position now reports the snow biome.
        level.biomes = pos -> snow;
        try {
            // getHeight on the level gives the first free y at 5,5. Stone goes there, with leaves
            // four blocks above.
            BlockPos ground = new BlockPos(5, level.getHeight(Heightmap.Types.WORLD_SURFACE, 5, 5), 5);
            level.setBlockAndUpdate(ground, Blocks.STONE.defaultBlockState());
            level.setBlockAndUpdate(ground.above(4), Blocks.OAK_LEAVES.defaultBlockState());
            // One precipitation tick at the stone column. Snow must end up on the stone, under the
            // leaves.
            level.tickPrecipitation(ground);
            assertEquals(Blocks.SNOW, level.getBlockState(ground.above()).getBlock());
        } finally {
            level.biomes = biomes;
        }
    }

    /** BI7: the four stump blocks and their items are registered, their default state not natural. */
    @Test
    void stumpBlocksAndItemsAreRegisteredNonNaturalByDefault() {
        for (String stump : List.of("pine_stump", "burnt_stump", "snow_stump", "wasteland_stump")) {
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath(DtcBiomes.MOD_ID, stump);
            // assertInstanceOf also returns the block cast to DtcStumpBlock.
            DtcStumpBlock block = assertInstanceOf(DtcStumpBlock.class, BuiltInRegistries.BLOCK.get(id));
            // NATURAL is false in the default state, so a stump counts as natural only where
            // something sets the flag.
            assertFalse(block.defaultBlockState().getValue(DtcStumpBlock.NATURAL));
            assertTrue(BuiltInRegistries.ITEM.containsKey(id));
        }
    }
}
