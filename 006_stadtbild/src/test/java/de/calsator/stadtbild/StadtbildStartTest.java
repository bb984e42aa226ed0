package de.calsator.stadtbild;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixnovik.cities.biome.DtcBiomeRole;
import com.ixnovik.cities.city.terrain.v4.CapitalTerrainGeometryV6;
import com.ixnovik.cities.city.terrain.v4.MandatoryCapitalRegionsV4;
import com.ixnovik.cities.city.v5.V5TownPlan;
import com.ixnovik.cities.city.v5.runtime.V5Sewers;
import com.ixnovik.cities.city.v5.runtime.V5SurfacePlan;
import com.ixnovik.cities.city.v6.V6Character;
import com.ixnovik.cities.city.v6.V6TownPlanner;
import com.mojang.serialization.JsonOps;
import de.calsator.stadtbild.haus.Hauspruefer;
import de.calsator.stadtbild.haus.Stadtpalette;
import de.quavero.dtc.biomes.worldgen.DtcV4ChunkGenerator;
import de.quavero.dtc.biomes.worldgen.DtcV4CityTerrainPlan;
import de.quavero.dtc.biomes.worldgen.DtcV4GentleTerrain;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryOps;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The launcher starts b7_stadtbild; a V6 capital town and its sewers are built as b7_cities builds them, with the house dump (-Db7.hausdump) on. */
class StadtbildStartTest {
    @TempDir
    static Path dir;
    static StandInLauncher launcher;
    /** The dump's lines: every plot before ("vor") and after ("nach") its commit. */
    static final List<JsonObject> plots = new ArrayList<>();
    /** What was logged while the town's sewers were built. */
    static String kanal;

    @BeforeAll
    static void buildTown() throws Exception {
        System.setProperty("b7.hausdump", dir.resolve("dump").toString());
        System.setProperty("b7.kanal.knoten", "true");
        Files.createDirectories(dir.resolve("game"));
        launcher = StandInLauncher.start(dir.resolve("game"), false);
        var geometry = CapitalTerrainGeometryV6.of(42L, MandatoryCapitalRegionsV4.BiomeRole.PINE_FOREST);
        var catalog = List.of(new V5TownPlan.Footprint("b7_cities:laden1", 9, 9, V5TownPlan.Side.S, 4, 8, Set.of("industrie", "land", "villen"), 400));
        V5TownPlan town = V6TownPlanner.plan(new V6TownPlanner.Request(42L, V6Character.PINE, geometry.shape().tiles().size(),
                catalog, Map.of("b7_cities:laden1", "shop"), Map.of(), geometry.shape()));
        var surface = new V5SurfacePlan(DtcBiomeRole.PINE_FOREST, "b7_cities:capital-pine_forest", 70, geometry.planOriginX(0), geometry.planOriginZ(0), town);
        Hauspruefer.stadtEnde();
        // The town's sewers, as b7_cities builds them; the log (System.err) shows what the sewer hook was handed.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            V5Sewers.of(List.of(surface));
        } finally {
            System.setErr(err);
        }
        kanal = log.toString();
        try (var files = Files.list(dir.resolve("dump"))) {
            for (Path file : files.toList()) {
                try (var in = new BufferedReader(new InputStreamReader(new GZIPInputStream(Files.newInputStream(file))))) {
                    in.lines().forEach(line -> plots.add(JsonParser.parseString(line).getAsJsonObject()));
                }
            }
        }
    }

    @AfterAll
    static void stop() {
        launcher.stop();
    }

    /** The block ids of a plot's cells above and below the ground plane (commit itself only lays the ground and shapes stairs). */
    static List<String> cells(JsonObject plot) {
        var pal = plot.getAsJsonArray("pal");
        var gl = plot.get("gl").getAsInt();
        int layer = plot.get("w").getAsInt() * plot.get("h").getAsInt();
        List<String> out = new ArrayList<>();
        var cells = plot.getAsJsonArray("zellen");
        for (int i = 0; i < cells.size(); i++) {
            if (i / layer != gl) out.add(pal.get(cells.get(i).getAsInt()).getAsString().replaceAll("\\[.*", ""));
        }
        return out;
    }

    /** SB1: the tidy-up before commit fits the houses with b7_behelf devices (Ausstattung): the built plots hold more of them than before it ran. */
    @Test
    void tidyUpFitsCommittedHouses() {
        long added = 0;
        for (JsonObject plot : plots) {
            long devices = cells(plot).stream().filter(id -> id.startsWith("b7_behelf:")).count();
            added += plot.get("phase").getAsString().equals("nach") ? devices : -devices;
        }
        assertTrue(added > 0);
    }

    /** SB2: every town house stands on the socle that Stadtpalette picks for its plot's district. */
    @Test
    void housesUseTheDistrictPalette() {
        int houses = 0;
        for (JsonObject plot : plots) {
            String art = plot.get("art").getAsString(), biom = plot.get("biom").getAsString();
            if (plot.get("phase").getAsString().equals("nach") && Set.of("altbau", "stadthaus", "wohnhaus", "siedlungshaus").contains(art)) {
                Stadtpalette.grundstueck(biom, plot.get("x0").getAsInt(), plot.get("z0").getAsInt(), plot.get("w").getAsInt(), plot.get("h").getAsInt(), art);
                String socle = "minecraft:" + Stadtpalette.waehle(biom, 0L)[2];
                Stadtpalette.fertig();
                assertTrue(cells(plot).contains(socle), art + " at " + plot.get("x0") + "," + plot.get("z0"));
                houses++;
            }
        }
        assertTrue(houses > 0);
    }

    /** The overworld generator of the V4 world preset, bound to the world seed. */
    static DtcV4ChunkGenerator generator(long seed) throws Exception {
        try (var in = StadtbildStartTest.class.getResourceAsStream("/data/b7_biomes/worldgen/world_preset/dtc_overworld_v4.json")) {
            var json = JsonParser.parseReader(new InputStreamReader(in)).getAsJsonObject().getAsJsonObject("dimensions").getAsJsonObject("minecraft:overworld").get("generator");
            var generator = (DtcV4ChunkGenerator) ChunkGenerator.CODEC.parse(RegistryOps.create(JsonOps.INSTANCE, launcher.server().registryAccess()), json).getOrThrow();
            generator.prepareCityPlanning(seed);
            return generator;
        }
    }

    /**
     * SB3: in the blend ring beside a city's levelled ground the terrain follows Rand's blend from the city height to the natural
     * ground, and each ring column's ground is marked on its chunk (MarkeMixin) for the surface rules and the carvers.
     */
    @Test
    void blendRingFollowsRand() throws Exception {
        var level = launcher.server().overworld();
        RandomState random = level.getChunkSource().randomState();
        long seed = level.getSeed();
        List<DtcV4CityTerrainPlan.PlannedColumn> columns = new ArrayList<>();
        for (int x = 16; x < 32; x++) for (int z = 0; z < 16; z++) columns.add(new DtcV4CityTerrainPlan.PlannedColumn(x, z, 100));
        DtcV4CityTerrainPlan plan = DtcV4CityTerrainPlan.of(seed, columns, List.of(new DtcV4CityTerrainPlan.ReservedArea(16, 0, 31, 15)), DtcV4CityTerrainPlan.ENVIRONMENT_CONTRACT_REVISION, "test", 12, 0, 2, 0);
        DtcV4ChunkGenerator city = generator(seed), natural = generator(seed);
        city.bindCityPlan(plan);
        // The preset's generator requires a plan; the natural one has no city columns.
        natural.bindCityPlan(DtcV4CityTerrainPlan.of(seed, List.of(), List.of(), DtcV4CityTerrainPlan.ENVIRONMENT_CONTRACT_REVISION, "test", 12, 0, 2, 0));
        for (DtcV4ChunkGenerator generator : List.of(city, natural)) {
            generator.createState(new MappedRegistry<StructureSet>(Registries.STRUCTURE_SET).asLookup(), random, seed);
        }
        ProtoChunk chunk = new ProtoChunk(new ChunkPos(2, 0), level);
        city.fillFromNoise(Blender.empty(), random, level.structureManager(), chunk).join();
        int blend = plan.environmentBlendBlocks(), ring = 0;
        for (int x = 32; x < 48; x++) {
            double distance = plan.horizontalDistanceFromFootprints(x, 8);
            if (distance <= plan.reliefBufferBlocks() || distance >= blend) continue;
            int ground = natural.getBaseHeight(x, 8, Heightmap.Types.OCEAN_FLOOR_WG, level, random) - 1;
            int patch = DtcV4GentleTerrain.exteriorGroundY(seed, x, 8, distance);
            assertEquals(Rand.hoehe(seed, x, 8, patch, ground, (distance - plan.reliefBufferBlocks()) / blend, blend), chunk.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, x - 32, 8), "x " + x);
            assertEquals(chunk.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, x - 32, 8) + 1, city.getBaseHeight(x, 8, Heightmap.Types.OCEAN_FLOOR_WG, level, random), "x " + x);
            // The chunk keeps the closed ground's height as its Boden mark.
            assertEquals(chunk.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x - 32, 8), Boden.marke(chunk, false)[8 << 4 | x - 32], "x " + x);
            ring++;
        }
        assertTrue(ring > 0);
    }

    /** SB4: when b7_cities builds the capital's sewers, KanalMixin hands the sewer planner the town plan (its nodes logged with -Db7.kanal.knoten). */
    @Test
    void sewerHookGetsTheCapitalsTownPlan() {
        assertTrue(kanal.contains("B7STADTBILD Kanal b7_cities:capital-pine_forest: Boden y=70 obere Kanalebene y=58, Knoten"), kanal);
    }
}
