package de.quavero.dtc.biomes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import de.quavero.dtc.biomes.block.DtcStumpBlock;
import de.quavero.dtc.biomes.worldgen.DtcV4ChunkGenerator;
import de.quavero.dtc.biomes.worldgen.DtcV4CityTerrainPlan;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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

/** BI2, BI3, BI7, BI8: the generators decode from the mod's data and write terrain; stumps and features are registered and place, also through the feature step of new chunks. */
class DtcBiomesStartTest {
    private static StandInLauncher launcher;

    @BeforeAll
    static void start(@TempDir Path gameDir) throws Exception {
        Files.writeString(gameDir.resolve("server.properties"), "level-type=b7_biomes:dtc_overworld_v4\n");
        launcher = StandInLauncher.start(gameDir, false);
    }

    @AfterAll
    static void stop() {
        launcher.stop();
    }

    private static JsonObject overworldGenerator() throws Exception {
        try (var in = DtcBiomesStartTest.class.getResourceAsStream("/data/b7_biomes/worldgen/world_preset/dtc_overworld_v4.json")) {
            JsonObject preset = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            return preset.getAsJsonObject("dimensions").getAsJsonObject("minecraft:overworld").getAsJsonObject("generator");
        }
    }

    private static ChunkGenerator decode(JsonObject json) {
        return ChunkGenerator.CODEC.parse(RegistryOps.create(JsonOps.INSTANCE, launcher.server().registryAccess()), json).getOrThrow();
    }

    private static ChunkAccess generate(ChunkGenerator generator, RandomState random, ServerLevel level, int chunkX, int chunkZ) {
        ProtoChunk chunk = new ProtoChunk(new ChunkPos(chunkX, chunkZ), level);
        generator.fillFromNoise(Blender.empty(), random, level.structureManager(), chunk).join();
        return chunk;
    }

    @Test
    void v4GeneratorRunsTheOverworldAndLevelsCityColumnsToTheirPlannedGround() throws Exception {
        ServerLevel level = launcher.server().overworld();
        assertInstanceOf(DtcV4ChunkGenerator.class, level.getChunkSource().getGenerator());
        RandomState random = level.getChunkSource().randomState();
        DtcV4ChunkGenerator generator = (DtcV4ChunkGenerator) decode(overworldGenerator());
        long seed = level.getSeed();
        generator.prepareCityPlanning(seed);
        List<DtcV4CityTerrainPlan.PlannedColumn> columns = new ArrayList<>();
        for (int x = 16; x < 32; x++) for (int z = 0; z < 16; z++) columns.add(new DtcV4CityTerrainPlan.PlannedColumn(x, z, 100));
        DtcV4CityTerrainPlan plan = DtcV4CityTerrainPlan.ofExactAuthoredProfile(seed, columns,
                List.of(new DtcV4CityTerrainPlan.ReservedArea(16, 0, 31, 15)), List.of());
        generator.bindCityPlan(plan);
        generator.createState(new MappedRegistry<StructureSet>(Registries.STRUCTURE_SET).asLookup(), random, seed);
        // A plan can no longer be bound once the structure state exists.
        assertThrows(IllegalStateException.class, () -> generator.bindCityPlan(plan));

        ChunkAccess city = generate(generator, random, level, 1, 0);
        ChunkAccess natural = generate(generator, random, level, 3, 0);
        for (int x = 0; x < 16; x++) {
            assertEquals(100, city.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, x, x));
            assertEquals(101, generator.getBaseHeight(16 + x, x, Heightmap.Types.OCEAN_FLOOR_WG, level, random));
            int ground = natural.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, x, x);
            assertEquals(ground + 1, generator.getBaseHeight(48 + x, x, Heightmap.Types.OCEAN_FLOOR_WG, level, random));
            assertTrue(ground < 100);
        }
    }

    @Test
    void legacyGeneratorLaysOutTheFiveLandBiomesAndKeepsNativeWater() throws Exception {
        JsonObject json = overworldGenerator().deepCopy();
        json.addProperty("type", "b7_biomes:overworld_noise");
        json.getAsJsonObject("biome_source").addProperty("type", "b7_biomes:macro_regions");
        ChunkGenerator generator = decode(json);
        RandomState random = launcher.server().overworld().getChunkSource().randomState();
        generator.createState(new MappedRegistry<StructureSet>(Registries.STRUCTURE_SET).asLookup(), random, 7L);
        Set<ResourceLocation> seen = new HashSet<>();
        for (int x = -20000; x <= 20000; x += 800) for (int z = -20000; z <= 20000; z += 800) {
            seen.add(generator.getBiomeSource().getNoiseBiome(x >> 2, 16, z >> 2, random.sampler()).unwrapKey().orElseThrow().location());
        }
        for (String biome : List.of("pine_forest", "burnt_forest", "desert", "snow", "radioactive_wasteland")) {
            assertTrue(seen.contains(ResourceLocation.fromNamespaceAndPath("b7_biomes", biome)), biome);
        }
        assertTrue(seen.contains(ResourceLocation.withDefaultNamespace("river")));
        assertFalse(seen.contains(ResourceLocation.withDefaultNamespace("plains")));
    }

    @Test
    void fallenTreeFeatureFromTheDataLaysALogOnTheGround() {
        ServerLevel level = launcher.server().overworld();
        ConfiguredFeature<?, ?> fallenTree = launcher.server().registryAccess().registryOrThrow(Registries.CONFIGURED_FEATURE)
                .get(ResourceLocation.fromNamespaceAndPath(DtcBiomes.MOD_ID, "fallen_tree"));
        BlockPos origin = new BlockPos(8, level.getHeight(Heightmap.Types.WORLD_SURFACE, 8, 8), 8);
        // A flat stone floor with air above, so every direction and length finds ground.
        for (int dx = -6; dx <= 6; dx++) for (int dz = -6; dz <= 6; dz++) {
            level.setBlock(origin.offset(dx, -1, dz), Blocks.STONE.defaultBlockState(), 3);
            for (int dy = 0; dy < 4; dy++) level.setBlock(origin.offset(dx, dy, dz), Blocks.AIR.defaultBlockState(), 3);
        }
        WorldGenRegion region = new WorldGenRegion(level, level.getChunk(0, 0, ChunkStatus.FULL, true));
        assertTrue(fallenTree.place(region, level.getChunkSource().getGenerator(), RandomSource.create(3L), origin));
        assertTrue(level.getBlockState(origin).is(Blocks.SPRUCE_LOG));
        // Nothing is laid into a block that is already there.
        assertFalse(fallenTree.place(region, level.getChunkSource().getGenerator(), RandomSource.create(3L), origin));
    }

    @Test
    void newChunksGetRareStumpsOnTheirSurfaceFromTheFeatureStep() {
        ServerLevel level = launcher.server().overworld();
        int stumps = 0;
        for (int cx = 40; cx < 46; cx++) for (int cz = 0; cz < 6; cz++) {
            level.getChunk(cx, cz, ChunkStatus.FULL, true);
            for (int x = cx * 16; x < cx * 16 + 16; x++) for (int z = cz * 16; z < cz * 16 + 16; z++) {
                BlockPos top = new BlockPos(x, level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z) - 1, z);
                if (level.getBlockState(top).getBlock() instanceof DtcStumpBlock && level.getBlockState(top).getValue(DtcStumpBlock.NATURAL)) {
                    assertTrue(level.getBlockState(top.below()).is(Blocks.GRASS_BLOCK));
                    stumps++;
                }
            }
        }
        assertTrue(stumps > 0);
    }

    @Test
    void stumpBlocksAndItemsAreRegisteredNonNaturalByDefault() {
        for (String stump : List.of("pine_stump", "burnt_stump", "snow_stump", "wasteland_stump")) {
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath(DtcBiomes.MOD_ID, stump);
            DtcStumpBlock block = assertInstanceOf(DtcStumpBlock.class, BuiltInRegistries.BLOCK.get(id));
            assertFalse(block.defaultBlockState().getValue(DtcStumpBlock.NATURAL));
            assertTrue(BuiltInRegistries.ITEM.containsKey(id));
        }
    }
}
