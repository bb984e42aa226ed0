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
import java.util.concurrent.ThreadPoolExecutor;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixnovik.cities.city.v5.block.DtcSewerProxyBlock;
import de.calsator.leistung.client.Klient;
import de.calsator.leistung.client.Vorschau;
import de.calsator.leistung.server.ZombieTyp;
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
 * LS1, LS2, LS3, LS4, LS5 (preview command and Sodium page), LS6's cores limit and pooled additions, LS7's step timing and LS10's model, zombie and HUD caches: the launcher starts b7_leistung as a client does (its world on an integrated server, where the
 * preparation runs), which writes its COMMON config, prepares the new world and answers /b7leistung.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class B7LeistungStartTest {
    @TempDir
    static Path gameDir;
    static StandInLauncher launcher;

    @BeforeAll
    static void start() {
        System.setProperty("b7.shots.out", gameDir.toString());
        // Step timing (LS7) is switched on before the start.
        System.setProperty("b7.leistung.messung", "true");
        launcher = StandInLauncher.start(gameDir, true);
    }

    @AfterAll
    static void stop() {
        launcher.stop();
    }

    @Test
    void commonConfigIsWrittenWithItsDefaults() throws Exception {
        String toml = Files.readString(gameDir.resolve("config/b7_leistung-common.toml"));
        assertTrue(toml.contains("weltgen_kerne = 0"), toml);
        assertTrue(toml.contains("weltvorbereitung_radius_max = 16"), toml);
        assertTrue(toml.contains("weltvorbereitung_sekunden = 90"), toml);
        // weltgen_kerne 0 means half the cores, at least two.
        assertEquals(Math.max(2, Runtime.getRuntime().availableProcessors() / 2), B7Leistung.weltgenKerne());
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

    @Test
    void waterMapWritesTheTerrainOfEachColumnAndKeepsItsBounds() throws Exception {
        Path out = gameDir.resolve("karte.wasser.gz");
        assertEquals(0, launcher.runCommand("b7leistung wasserkarte 0 0 25 karte"));
        assertFalse(Files.exists(out));
        assertEquals(1, launcher.runCommand("b7leistung wasserkarte 0 0 1 karte"));
        try (var in = new DataInputStream(new GZIPInputStream(Files.newInputStream(out)))) {
            // Header: marker, lowest block x and z, side in blocks (3 chunks), sea level; then the first column.
            assertEquals(List.of(0xB7AC0001, -16, -16, 48, 63, -16, -16), List.of(in.readInt(), in.readInt(),
                    in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt()));
            // The terrain is the top solid block: the one under the flat world's spawn height.
            assertEquals(launcher.server().overworld().getSharedSpawnPos().getY() - 1, in.readShort());
        }
    }

    /** Ticks until the new world's preparation is done: the chunks are generated off the server thread, each tick runs its pump. */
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
        // Radius: view distance 10 + 1, so the spiral holds 23 x 23 chunks, all generated.
        assertEquals(11, Vorbereitung.radius);
        assertEquals(23 * 23, Vorbereitung.fertig);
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
        // The mixin into the planner's certification pool reads weltgen_kerne (after the preparation, which takes all cores).
        vorbereiten();
        B7Leistung.WELTGEN_KERNE.set(2);
        Method pool = Class.forName("com.ixnovik.cities.natural.runtime.PhysicalNaturalCityDecisionResolver").getDeclaredMethod("certifyPool");
        pool.setAccessible(true);
        try {
            // The planner takes half the cores it is given, at least one.
            assertEquals(1, ((ThreadPoolExecutor) pool.invoke(null)).getCorePoolSize());
        } finally {
            B7Leistung.WELTGEN_KERNE.set(0);
        }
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
        assertEquals(854, javax.imageio.ImageIO.read(bild.toFile()).getWidth());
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

    /** LS10: the zombie profile texts are kept, a glyph row is one fill. */
    @Test
    void modelZombieAndHudCachesApply() {
        new MissionFeralProfileService.CachedFeral().current(new Zombie(EntityType.ZOMBIE, launcher.server().overworld()));
        assertEquals("minecraft:overworld", ZombieTyp.text(ResourceLocation.withDefaultNamespace("overworld")));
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
