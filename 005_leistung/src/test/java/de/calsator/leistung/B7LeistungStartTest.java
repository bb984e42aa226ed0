package de.calsator.leistung;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.io.DataInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixnovik.cities.city.v5.block.DtcSewerProxyBlock;
import de.calsator.leistung.client.Klient;
import de.calsator.leistung.client.Vorschau;
import de.calsator.leistung.server.ZombieTyp;
import de.calsator.leistung.start.Vorlagen;
import de.ixvenia.dtczombie.progression.MissionFeralProfileService;
import de.ixvenia.dtccore.client.compat.GraphicsOptionsPage;
import com.ixnovik.survival.client.DtcSurvivalHud;
import net.caffeinemc.mods.sodium.client.gui.options.Option;
import net.caffeinemc.mods.sodium.client.gui.options.OptionPage;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.client.resources.model.BlockStateModelLoader;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.client.gui.screens.LevelLoadingScreen;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.neoforged.fml.loading.StandInLauncher;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * LS1, LS2, LS3, LS4, LS5 (preview command and Sodium page), LS6's cores limit and pooled additions, LS7's step timing, LS8's load regulator,
 * LS9's template weathering cache and LS10's model, zombie and HUD caches: the launcher starts b7_leistung as a client does (its world on an
 * integrated server, where the preparation runs) with a world of the shipped V4 preset, whose start plans and builds the capitals; b7_leistung
 * reads and writes its COMMON config, prepares the new world and answers /b7leistung.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class B7LeistungStartTest {
    @TempDir
    static Path gameDir;
    static StandInLauncher launcher;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("b7.shots.out", gameDir.toString());
        // Step timing (LS7) is switched on before the start.
        System.setProperty("b7.leistung.messung", "true");
        // LS9: the start checks each capital building's weathering from the cached analysis against the building's own.
        System.setProperty("b7.leistung.vorlagen.pruefen", "true");
        // A small view distance keeps the preparation small; the config sets the cores and a preparation time budget past the capitals' planning.
        Files.writeString(gameDir.resolve("server.properties"), "level-type=b7_biomes:dtc_overworld_v4\nview-distance=2\n");
        Files.createDirectories(gameDir.resolve("config"));
        Files.writeString(gameDir.resolve("config/b7_leistung-common.toml"), "weltgen_kerne = 2\nweltvorbereitung_sekunden = 600\n");
        launcher = StandInLauncher.start(gameDir, true);
    }

    static Object feld(Class<?> klasse, String name) throws ReflectiveOperationException {
        Field feld = klasse.getDeclaredField(name);
        feld.setAccessible(true);
        return feld.get(null);
    }

    @AfterAll
    static void stop() {
        launcher.stop();
    }

    @Test
    void commonConfigIsReadAndWrittenWithItsDefaults() throws Exception {
        // The two values the file held are kept, the others written with their defaults.
        String toml = Files.readString(gameDir.resolve("config/b7_leistung-common.toml"));
        assertTrue(toml.contains("weltgen_kerne = 2"), toml);
        assertTrue(toml.contains("weltvorbereitung_radius_max = 16"), toml);
        assertTrue(toml.contains("weltvorbereitung_sekunden = 600"), toml);
    }

    @Test
    void fingerprintCommandWritesOneLinePerChunkAndKeepsItsBounds() throws Exception {
        Path out = gameDir.resolve("fingerabdruck.txt");
        assertEquals(0, launcher.runCommand("b7leistung fingerabdruck 33"));
        assertFalse(Files.exists(out));
        assertEquals(1, launcher.runCommand("b7leistung fingerabdruck 2"));
        List<String> lines = Files.readAllLines(out);
        assertEquals(25, lines.stream().filter(l -> l.matches("-?\\d+ -?\\d+ .*")).count(), String.join("\n", lines));
    }

    /** The diagnostic commands need operator rights: a player without them is refused. */
    @Test
    void diagnosticCommandsAreRefusedWithoutOperatorRights() {
        var ohneRechte = launcher.server().createCommandSourceStack().withPermission(0);
        assertEquals(0, launcher.server().getCommands().performPrefixedCommand(ohneRechte, "b7leistung fingerabdruck 2"));
    }

    @Test
    void waterMapWritesTheTerrainOfEachColumnAndKeepsItsBounds() throws Exception {
        Path out = gameDir.resolve("karte.wasser.gz");
        var level = launcher.server().overworld();
        BlockPos spawn = level.getSharedSpawnPos();
        String karte = "b7leistung wasserkarte " + spawn.getX() + " " + spawn.getZ() + " ";
        assertEquals(0, launcher.runCommand(karte + "25 karte"));
        assertFalse(Files.exists(out));
        assertEquals(1, launcher.runCommand(karte + "1 karte"));
        try (var in = new DataInputStream(new GZIPInputStream(Files.newInputStream(out)))) {
            // Header: marker, lowest block x and z (of the chunks around the spawn's), side in blocks (3 chunks), sea level.
            assertEquals(List.of(0xB7AC0001, ((spawn.getX() >> 4) - 1) << 4, ((spawn.getZ() >> 4) - 1) << 4, 48, level.getSeaLevel()),
                    List.of(in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt()));
            // Each column: x, z, terrain, block, biome, its liquids. The terrain is the top solid block: at the spawn the one under it.
            int x, z, gelaende;
            do {
                x = in.readInt();
                z = in.readInt();
                gelaende = in.readShort();
                in.skipNBytes(4);
                in.skipNBytes(6L * in.readShort());
            } while (x != spawn.getX() || z != spawn.getZ());
            assertEquals(spawn.getY() - 1, gelaende);
        }
    }

    /** Ticks until the new world's preparation is done: each tick runs its pump, whose chunk tickets the stand-in generates right there, in the tick. */
    static void vorbereiten() throws InterruptedException {
        for (int i = 0; i < 6000 && Vorbereitung.volleKraft(); i++) {
            launcher.tick();
            Thread.sleep(10);
        }
    }

    @Test
    void newWorldIsPreparedInASpiralOnceAndMarked() throws Exception {
        vorbereiten();
        Path marke = gameDir.resolve("world/b7_leistung_vorbereitet.txt");
        assertTrue(Files.exists(marke));
        // Radius: the view distance + 1, so the spiral holds (2 radius + 1)² chunks, all generated.
        int radius = launcher.server().getPlayerList().getViewDistance() + 1;
        assertEquals(radius, Vorbereitung.radius);
        assertEquals((2 * radius + 1) * (2 * radius + 1), Vorbereitung.fertig);
        assertEquals(0, Vorbereitung.fehler);
        launcher.stop();
        launcher = StandInLauncher.start(gameDir, true);
        assertEquals(Vorbereitung.Phase.AUS, Vorbereitung.phase);
    }

    /** How often AblaufMessung timed a step to the status, or a task of the mailbox, by its report. */
    static long gemessen(String name) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile(" " + name + " (\\d+)×").matcher(AblaufMessung.bericht());
        return m.find() ? Long.parseLong(m.group(1)) : 0;
    }

    @Test
    void eachGenerationStepAndWorldgenTaskOfANewChunkIsTimed() {
        long noise = gemessen("noise"), features = gemessen("features"), aufgaben = gemessen("worldgen");
        var level = launcher.server().overworld();
        level.getChunk(300, 300, ChunkStatus.FULL, true);
        // One worldgen task; each step timed once for every chunk around the new one that it brought to that step.
        long genoise = 0, gefeatures = 0;
        for (int x = 290; x <= 310; x++) for (int z = 290; z <= 310; z++) {
            if (level.getChunk(x, z, ChunkStatus.NOISE, false) != null) genoise++;
            if (level.getChunk(x, z, ChunkStatus.FEATURES, false) != null) gefeatures++;
        }
        assertEquals(List.of(noise + genoise, features + gefeatures, aufgaben + 1), List.of(gemessen("noise"), gemessen("features"), gemessen("worldgen")),
                AblaufMessung.bericht());
    }

    @Test
    void cityPlannerPoolGetsTheConfiguredCores() throws Exception {
        // The V4 start makes the planner's certification pool while the preparation takes all cores; the mixin hands it to Pools,
        // which sets it to the configured cores once the preparation is over.
        vorbereiten();
        Method pool = Class.forName("com.ixnovik.cities.natural.runtime.PhysicalNaturalCityDecisionResolver").getDeclaredMethod("certifyPool");
        pool.setAccessible(true);
        assertEquals(Math.min(2, Runtime.getRuntime().availableProcessors()), ((ThreadPoolExecutor) pool.invoke(null)).getCorePoolSize());
    }

    /**
     * LS8: the Lastregler runs the capitals' build tasks on its own pool, as many at once as the profile allows (LastHauptstadtMixin),
     * and follows the road feeder planner's round (LastFeederMixin): its thread, its candidate cells, the spawn's first, and the cell
     * it scans.
     */
    @Test
    @SuppressWarnings("unchecked")
    void loadRegulatorTakesTheCapitalBuildAndFollowsTheFeederRound() throws Exception {
        assertEquals(Leistungsprofil.get().hauptstaedte, ((ForkJoinPool) feld(Lastregler.class, "hauptstadtPool")).getParallelism());
        for (int i = 0; i < 3000 && (feld(Lastregler.class, "kandidaten") == null || (long) feld(Lastregler.class, "zelleX") == Long.MIN_VALUE); i++) {
            launcher.tick();
            Thread.sleep(10);
        }
        assertEquals("dtc-road-feeder-planner", ((Thread) feld(Lastregler.class, "feederThread")).getName());
        BlockPos spawn = launcher.server().overworld().getSharedSpawnPos();
        List<long[]> kandidaten = (List<long[]>) feld(Lastregler.class, "kandidaten");
        assertArrayEquals(new long[] {Math.floorDiv(spawn.getX(), 2048), Math.floorDiv(spawn.getZ(), 2048)}, kandidaten.getFirst());
        long[] zelle = {(long) feld(Lastregler.class, "zelleX"), (long) feld(Lastregler.class, "zelleZ")};
        assertTrue(kandidaten.stream().anyMatch(k -> Arrays.equals(k, zelle)), Arrays.toString(zelle));
    }

    /**
     * LS9: the capitals' buildings are weathered from the geometry analysis that VorlagenWetterMixin keeps per template set: for each
     * building the additions planned from it equal those of the building's own plan, and buildings of one template set share one analysis.
     */
    @Test
    void capitalBuildingsAreWeatheredFromTheAnalysisCachedPerTemplateSet() throws Exception {
        int gebaeude = ((AtomicInteger) feld(Vorlagen.class, "VERGLICHEN")).get();
        int analysen = ((Map<?, ?>) feld(Vorlagen.class, "SPEICHER")).size();
        assertEquals(0, ((AtomicInteger) feld(Vorlagen.class, "ABWEICHEND")).get());
        assertTrue(0 < analysen && analysen < gebaeude, analysen + " analyses for " + gebaeude + " buildings");
    }

    /** LS3, first, while the new world is prepared: the loading screen carries the panel, which takes Enter once the world is ready. */
    @Test
    @Order(1)
    void theLoadingScreenPanelTakesEnterOnceTheWorldIsPrepared() throws Exception {
        Screen laden = Minecraft.getInstance().screen;
        assertTrue(laden instanceof LevelLoadingScreen);
        assertTrue(Klient.uebernimmt());
        for (int i = 0; i < 6000 && Vorbereitung.phase != Vorbereitung.Phase.FERTIG; i++) {
            launcher.tick();
            launcher.frame();
            Thread.sleep(10);
        }
        assertFalse(NeoForge.EVENT_BUS.post(new ScreenEvent.KeyPressed.Pre(laden, 32)).isCanceled());
        assertTrue(NeoForge.EVENT_BUS.post(new ScreenEvent.KeyPressed.Pre(laden, 257)).isCanceled());
    }

    @Test
    void previewCommandOpensThePanelAndSavesItsPictureAfterTwelveFrames() throws Exception {
        assertEquals(1, launcher.runCommand("b7vorbereitung zeigen erzeugen 30 100 ohne 2 vorschau"));
        assertTrue(Minecraft.getInstance().screen instanceof Vorschau);
        assertEquals(2, Minecraft.getInstance().options.guiScale().get());
        Path bild = gameDir.resolve("vorschau.png");
        for (int i = 0; i < 11; i++) {
            launcher.frame();
        }
        assertFalse(Files.exists(bild));
        launcher.frame();
        assertEquals(Minecraft.getInstance().getMainRenderTarget().width, javax.imageio.ImageIO.read(bild.toFile()).getWidth());
    }

    @Test
    @SuppressWarnings("unchecked")
    void sodiumPageLeadsWithTheProfileWhichStoresTheChoice() throws Exception {
        // b7_core's page in Sodium's settings gets the profile (LeistungSeiteMixin).
        OptionPage seite = GraphicsOptionsPage.create();
        List<Option<?>> zeilen = seite.getGroups().get(0).getOptions();
        assertEquals(2, zeilen.size());
        Option<Leistungswahl> profil = (Option<Leistungswahl>) zeilen.get(0);
        profil.setValue(Leistungswahl.STARK);
        assertTrue(profil.hasChanged());
        profil.applyChanges();
        assertEquals("STARK", Files.readString(gameDir.resolve("config/b7_leistung_profil.txt")).trim());
        assertEquals(Leistungswahl.STARK, LeistungsEinstellung.gewaehlt());
    }

    /** LS6: an addition of the host's density functions fills its second argument into a buffer borrowed from Puffer and gives it back (Ap2AdditionMixin). */
    @Test
    void additionFillsItsSecondArgumentIntoAPooledBuffer() {
        DensityFunction summe = DensityFunctions.add(DensityFunctions.blendOffset(), DensityFunctions.blendAlpha());
        double[] werte = new double[5];
        summe.fillArray(werte, new DensityFunction.ContextProvider() {
            public DensityFunction.FunctionContext forIndex(int i) {
                return new DensityFunction.SinglePointContext(i, 0, 0);
            }

            public void fillAllDirectly(double[] values, DensityFunction function) {
                for (int i = 0; i < values.length; i++) values[i] = function.compute(forIndex(i));
            }
        });
        assertArrayEquals(new double[] {1, 1, 1, 1, 1}, werte);
        // The buffer argument2 (1 everywhere) was filled into is back in the pool.
        assertArrayEquals(new double[] {1, 1, 1, 1, 1}, Puffer.nimm(5));
    }

    /**
     * LS10: the client's blockstate loading, as its start runs it, matches each variant to its states through ModellZuordnungMixin's
     * index, kept once per state definition: the sewer machine proxy's two variants get their own models.
     */
    @Test
    void blockStateLoadingMatchesVariantsThroughTheCachedIndex() throws Exception {
        Block proxy = BuiltInRegistries.BLOCK.get(ResourceLocation.parse("b7_cities:sewer_machine_proxy"));
        BlockStateModelLoader loader = new BlockStateModelLoader(Minecraft.getInstance().getResourceManager());
        loader.loadAllBlockStates();
        Field cache = BlockStateModelLoader.class.getDeclaredField("b7leistung$modellIndex");
        cache.setAccessible(true);
        assertTrue(((Map<?, ?>) cache.get(loader)).containsKey(proxy.getStateDefinition()));
        JsonObject variants;
        try (var in = B7LeistungStartTest.class.getResourceAsStream("/assets/b7_cities/blockstates/sewer_machine_proxy.json")) {
            variants = JsonParser.parseReader(new InputStreamReader(in)).getAsJsonObject().getAsJsonObject("variants");
        }
        for (BlockState state : proxy.getStateDefinition().getPossibleStates()) {
            String variant = "piece=" + state.getValue(DtcSewerProxyBlock.PIECE).getSerializedName();
            assertEquals(List.of(ResourceLocation.parse(variants.getAsJsonObject(variant).get("model").getAsString())),
                    loader.models().get(BlockModelShaper.stateToModelLocation(state)), state.toString());
        }
    }

    /** LS10: a zombie's profile key is made of the type and dimension texts kept, a glyph row is one fill. */
    @Test
    void modelZombieAndHudCachesApply() {
        String profil = new MissionFeralProfileService.CachedFeral().current(new Zombie(EntityType.ZOMBIE, launcher.server().overworld()));
        assertEquals(ZombieTyp.text(BuiltInRegistries.ENTITY_TYPE.getKey(EntityType.ZOMBIE)) + "@" + ZombieTyp.text(ResourceLocation.withDefaultNamespace("overworld")), profil);
        List<String> fuellungen = new ArrayList<>();
        DtcSurvivalHud.drawGlyph(new GuiGraphics() {
            @Override
            public void fill(int x1, int y1, int x2, int y2, int color) {
                fuellungen.add(x1 + "," + y1 + "-" + x2 + "," + y2);
            }
        }, new String[] {"###", "#.#"}, 10, 20, 0xFFFFFFFF);
        assertEquals(List.of("10,20-13,21", "10,21-11,22", "12,21-13,22"), fuellungen);
    }
}
