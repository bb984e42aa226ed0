/*
 * Builds the mod's common configuration and hooks its work into the server's life cycle and tick
 * events. It also registers operator test commands and, on the client only, a second command tree.
 * The static initializer defines every option and then builds SPEC, and the constructor registers
 * SPEC before adding any listener. On about-to-start several holders are emptied and measurement
 * and prefetch begin; on started they are ended and a cache report is logged; on stopping the
 * report is logged again; on stopped the holders are emptied once more. weltgenKerne and an read
 * options defensively and fall back to fixed values when a read throws.
 */
package de.calsator.leistung;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.logging.LogUtils;

import de.calsator.leistung.client.Klient;
import de.calsator.leistung.client.Vorschau;
import de.calsator.leistung.pruef.Fingerabdruck;
import de.calsator.leistung.pruef.GelaendePruefung;
import de.calsator.leistung.pruef.SaeulenPruefung;
import de.calsator.leistung.pruef.Wasserkarte;
import de.calsator.leistung.server.MissionenVoraus;
import de.calsator.leistung.start.FormPruefung;
import de.calsator.leistung.start.HauptstadtVorab;
import de.calsator.leistung.start.V9Vorab;

import net.minecraft.commands.Commands;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;

/**
 * Hauptklasse: Konfiguration, Server-Ereignisse und Prüfbefehle.
 */
@Mod("b7_leistung")
public final class B7Leistung {
    public static final String ID = "b7_leistung";
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Assigned once at the end of the static block, after all options are defined; an option
     * defined after b.build() would not belong to this spec.
     */
    static final ModConfigSpec SPEC;
    /** 0 = automatisch (halbe Kernzahl, mindestens 2). */
    public static final ModConfigSpec.IntValue WELTGEN_KERNE;
    /** Java-Priorität 1–5 (5 = normal). */
    public static final ModConfigSpec.IntValue WELTGEN_PRIORITAET;
    /**
     * Boolean switches are meant to be read through an(), which yields true when get() throws;
     * only RANG_CACHE and KORRIDOR_SCHNELL have named wrappers in this class.
     */
    public static final ModConfigSpec.BooleanValue RANG_CACHE;
    public static final ModConfigSpec.BooleanValue KORRIDOR_SCHNELL;
    public static final ModConfigSpec.BooleanValue VORBEREITUNG;
    public static final ModConfigSpec.BooleanValue MERKER;
    public static final ModConfigSpec.BooleanValue WELTGEN_ABLAUF;
    public static final ModConfigSpec.BooleanValue WELTGEN_NEBENLAUF;
    public static final ModConfigSpec.BooleanValue WELTGEN_NEBENLAUF_MERKMALE;
    public static final ModConfigSpec.BooleanValue WELTGEN_VORAUS_IM_SPIEL;
    /**
     * Accepted range is 2 to 32 chunks, default 16; the value is only declared here.
     */
    public static final ModConfigSpec.IntValue VORBEREITUNG_RADIUS;
    /**
     * Accepted range is 10 to 600 seconds, default 90.
     */
    public static final ModConfigSpec.IntValue VORBEREITUNG_SEKUNDEN;

    static {
        // No push()/pop() calls follow, so every key lands at the top level of the common config
        // file.
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        // Default 0, range 0 to 256; weltgenKerne treats 0 as automatic and caps any positive
        // value at the machine's processor count.
        WELTGEN_KERNE = b.comment("Kerne, die die Stadt-/Straßenplanung " +
                "für ihre Hintergrund-Pools annimmt; 0 = automatisch " +
                "(halbe Kernzahl, mindestens 2) (cores the city/road " +
                "planner assumes for its background pools; 0 = automatic)")
                .defineInRange("weltgen_kerne", 0, 0, 256);
        // The range 1 to 5 stays within Java thread priorities, where 1 is Thread.MIN_PRIORITY and
        // 5 is Thread.NORM_PRIORITY; default 3.
        WELTGEN_PRIORITAET = b.comment("Java-Priorität der Planungs-" +
                "Threads „dtc-…“ (1–5, 5 = normal; 3 = unter normal) " +
                "(thread priority of the planner threads)")
                .defineInRange("weltgen_prioritaet", 3, 1, 5);
        RANG_CACHE = b.comment("Siedlungs-Rangfolge mit Zwischenspeicher " +
                "(gleiche Werte) (cached settlement ranks, identical values)")
                .define("rang_cache", true);
        KORRIDOR_SCHNELL = b.comment("Straßen-Abstandssuche mit " +
                "Vorabprüfung (gleiches Ergebnis) (road distance search " +
                "with early skip, identical result)")
                .define("korridor_schnell", true);
        MERKER = b.comment("Exakte Zwischenspeicher für Geländehöhe-" +
                "Schätzung und Händler-Mauerwerk (gleiche Ergebnisse) " +
                "(exact caches for terrain height estimate and trader " +
                "masonry, identical results)")
                .define("merker", true);
        // Defaults to false, together with WELTGEN_VORAUS_IM_SPIEL the only switches that start
        // off.
        WELTGEN_ABLAUF = b.comment("Chunk-Erzeugung ohne Leerlauf " +
                "zwischen den Schritten (gleiche Reihenfolge, nichts " +
                "gleichzeitig, was vorher nacheinander lief) (chunk " +
                "generation without idle gaps between steps: same order, " +
                "nothing runs concurrently that ran sequentially)")
                .define("weltgen_ablauf", false);
        WELTGEN_NEBENLAUF = b.comment("Strukturanfänge, Oberfläche und " +
                "Höhlen auf mehreren Kernen statt auf einer Warteschlange " +
                "erzeugen (jeder Chunk schreibt nur sich selbst) " +
                "(generate structure starts, surface and carvers on " +
                "several cores instead of one queue; each chunk writes " +
                "only itself)")
                .define("weltgen_nebenlauf", true);
        // Nothing in this class ties this switch to WELTGEN_NEBENLAUF; any dependency between the
        // two is decided where they are read.
        WELTGEN_NEBENLAUF_MERKMALE = b.comment("Auch die Merkmale " +
                "(Bäume, Erze, Stadt-Einbau) parallel erzeugen; je Chunk " +
                "werden dafür die 3×3 Nachbarchunks gesperrt. Kleindeko " +
                "an Chunk-Grenzen kann dadurch von Welt zu Welt etwas " +
                "anders liegen (wie in Vanilla bei anderer Reihenfolge) " +
                "(also generate features in parallel, locking the 3x3 " +
                "neighbour chunks; small decorations at chunk borders may " +
                "vary like with a different vanilla order)")
                .define("weltgen_nebenlauf_merkmale", true);
        // The key in the file, zusatzstadt_vorausrechnen_im_spiel, does not match the field name,
        // so search by the key when editing the config.
        WELTGEN_VORAUS_IM_SPIEL = b.comment("Zusatzstadt-Planung rechnet " +
                "auch im Spiel auf Verdacht voraus (bis zu 12 Threads); " +
                "aus = nur beim Serverstart, ruhigere Server-Takte, " +
                "gleiche Welt (city planner speculative prefetch also " +
                "in game; off = only during server start, smoother ticks, " +
                "same world)")
                .define("zusatzstadt_vorausrechnen_im_spiel", false);
        VORBEREITUNG = b.comment("Neue Welt vor dem Betreten vorbereiten " +
                "(Umgebung vollständig erzeugen, Fortschritt mit Restzeit) " +
                "(prepare a new world before entering: generate the " +
                "surroundings, progress with remaining time)")
                .define("weltvorbereitung", true);
        VORBEREITUNG_RADIUS = b.comment("Größter Radius der Vorbereitung " +
                "in Chunks; genommen wird Sichtweite + 1, höchstens dieser " +
                "Wert (largest preparation radius in chunks; view distance " +
                "+ 1 is used, at most this value)")
                .defineInRange("weltvorbereitung_radius_max", 16, 2, 32);
        VORBEREITUNG_SEKUNDEN = b.comment("Zeitbudget ab Serverstart: " +
                "spätestens dann ist „Welt betreten“ frei, der Rest wird " +
                "weiter erzeugt (time budget from server start: entering " +
                "is allowed at the latest then, the rest keeps generating)")
                .defineInRange("weltvorbereitung_sekunden", 90, 10, 600);
        // Must stay last in the block: every handle above is only bound into SPEC by this call.
        SPEC = b.build();
    }

    /**
     * The loader passes the mod event bus and container; bus is handed only to Klient.init, while
     * every game listener goes on NeoForge.EVENT_BUS.
     */
    public B7Leistung(IEventBus bus, ModContainer container) {
        // COMMON type, so the same file is loaded on both client and dedicated server; registering
        // first lets later code read the handles once the config is loaded.
        container.registerConfig(ModConfig.Type.COMMON, SPEC);
        // Taktwaechter.AN is checked once at construction, so changing it afterwards neither adds
        // nor removes these two listeners.
        if (Taktwaechter.AN) {
            // Taktwächter umschließt jeden Server-Takt: vor allen anderen
            // Zuhörern beginnen, nach allen anderen enden.
            NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST,
                    (ServerTickEvent.Pre e) ->
                            Taktwaechter.vor(e.getServer().getTickCount()));
            NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST,
                    (ServerTickEvent.Post e) ->
                            Taktwaechter.nach(e.getServer().getTickCount()));
        }
        // Registered at default (NORMAL) priority, so when Taktwaechter is active this body runs
        // between its HIGHEST pre hook and LOWEST post hook; the order inside is Prioritaet.tick,
        // the periodic report, then Vorbereitung.tick.
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e) -> {
            Prioritaet.tick(e.getServer().getTickCount());
            // At 20 ticks per second, 2400 ticks is two minutes; the report is logged at ticks
            // 2400, 4800 and so on.
            if (e.getServer().getTickCount() % 2400 == 0) {
                LOGGER.info("B7LEISTUNG Zwischenspeicher: {}", Merker.bericht());
            }
            Vorbereitung.tick(e.getServer());
        });
        // HIGHEST priority makes V9Vorab.starten run before the normal-priority about-to-start
        // listener below, ahead of the emptying and Vorbereitung.vorStart.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST,
                (ServerAboutToStartEvent e) -> V9Vorab.starten());
        // Missionen and Plaene are emptied here and again on ServerStoppedEvent;
        // StartMessung.starten runs before Voraus.serverStart and Vorbereitung.vorStart in this
        // fixed order.
        NeoForge.EVENT_BUS.addListener((ServerAboutToStartEvent e) -> {
            Missionen.leeren();
            Plaene.leeren();
            StartMessung.starten();
            Voraus.serverStart();
            Vorbereitung.vorStart(e.getServer());
        });
        // StartMessung.beenden closes the measurement opened in the about-to-start listener; the
        // report logged here captures the state right after startup.
        NeoForge.EVENT_BUS.addListener((ServerStartedEvent e) -> {
            StartMessung.beenden();
            Voraus.serverGestartet();
            LOGGER.info("B7LEISTUNG Zwischenspeicher nach Serverstart: {}",
                    Merker.bericht());
            Vorbereitung.gestartet(e.getServer());
        });
        // Runs while the server is still shutting down; the MissionenVoraus report is only logged
        // when its AN flag is set, and Vorbereitung.stop comes last.
        NeoForge.EVENT_BUS.addListener((ServerStoppingEvent e) -> {
            LOGGER.info("B7LEISTUNG Zwischenspeicher bei Serverende: {}",
                    Merker.bericht());
            if (MissionenVoraus.AN) {
                LOGGER.info("B7LEISTUNG {}", MissionenVoraus.bericht());
            }
            Vorbereitung.stop();
        });
        // Fires after the server has fully stopped; Saeulen, V9Vorab, HauptstadtVorab and
        // MissionenVoraus are emptied only here, Missionen and Plaene also at start.
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> {
            V9Vorab.leeren();
            HauptstadtVorab.leeren();
            MissionenVoraus.leeren();
            Missionen.leeren();
            Plaene.leeren();
            Saeulen.leeren();
        });
        // Prüf- und Diagnosebefehle unter /b7leistung.
        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent e) -> e.getDispatcher().register(
                Commands.literal("b7leistung").requires(s -> s.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(Commands.literal("fingerabdruck")
                                .then(Commands.argument("radius", IntegerArgumentType.integer(1, 32))
                                        .executes(c -> {
                                            // Brigadier rejects a radius outside 1 to 32 before
                                            // this body runs; returning 1 reports one successful
                                            // execution.
                                            Fingerabdruck.start(c.getSource().getServer(),
                                                    IntegerArgumentType.getInteger(c, "radius"));
                                            return 1;
                                        })))
                        .then(Commands.literal("wasserkarte")
                                .then(Commands.argument("x", IntegerArgumentType.integer())
                                        .then(Commands.argument("z", IntegerArgumentType.integer())
                                                .then(Commands.argument("radius", IntegerArgumentType.integer(1, 24))
                                                        .then(Commands.argument("name", StringArgumentType.word())
                                                                .executes(c -> {
                                                                    // x and z are unbounded ints, radius is limited to 1
                                                                    // to 24, and name is a single word without spaces.
                                                                    Wasserkarte.schreiben(
                                                                            c.getSource().getServer(),
                                                                            IntegerArgumentType.getInteger(c, "x"),
                                                                            IntegerArgumentType.getInteger(c, "z"),
                                                                            IntegerArgumentType.getInteger(c, "radius"),
                                                                            StringArgumentType.getString(c, "name"));
                                                                    return 1;
                                                                }))))))
                        .then(Commands.literal("pruefe_formen").executes(c -> {
                            // pruefe runs on its own thread so the command returns at once instead
                            // of blocking the server thread; the result is only logged, not sent
                            // to the sender.
                            Thread pruef = new Thread(() -> LOGGER.info(
                                    "B7LEISTUNG PRUEF FORMEN {}", FormPruefung.pruefe()),
                                    "b7-pruef-formen");
                            // As a daemon thread it does not keep the JVM alive if the server
                            // exits before the check ends.
                            pruef.setDaemon(true);
                            pruef.start();
                            return 1;
                        }))
                        .then(Commands.literal("pruefe_gelaende")
                                .then(Commands.argument("chunks", IntegerArgumentType.integer(1, 2000))
                                        .then(Commands.argument("radius", IntegerArgumentType.integer(16, 100_000))
                                                .executes(c -> {
                                                    // chunks is limited to 1 to 2000 and radius to 16 to
                                                    // 100000 by the argument types.
                                                    GelaendePruefung.start(
                                                            c.getSource().getServer(),
                                                            IntegerArgumentType.getInteger(c, "chunks"),
                                                            IntegerArgumentType.getInteger(c, "radius"));
                                                    return 1;
                                                }))))
                        .then(Commands.literal("pruefe_saeulen")
                                .then(Commands.argument("flaechen", IntegerArgumentType.integer(1, 5000))
                                        .then(Commands.argument("radius", IntegerArgumentType.integer(16, 100_000))
                                                .executes(c -> {
                                                    // flaechen is limited to 1 to 5000 and radius to 16
                                                    // to 100000.
                                                    SaeulenPruefung.start(
                                                            c.getSource().getServer(),
                                                            IntegerArgumentType.getInteger(c, "flaechen"),
                                                            IntegerArgumentType.getInteger(c, "radius"));
                                                    return 1;
                                                }))))));
        // Nur auf dem Klienten: Klient einrichten und Vorschau-Befehl anmelden.
        if (FMLEnvironment.dist.isClient()) {
            // Receives the mod event bus, unlike the game-bus listeners registered above.
            Klient.init(bus);
            // Unlike /b7leistung, the tree built in pruefBefehl carries no requires() check, so it
            // does not ask for a permission level.
            NeoForge.EVENT_BUS.addListener(B7Leistung::pruefBefehl);
        }
        LOGGER.info("B7LEISTUNG geladen: Planungs-Threads gedrosselt, " +
                "Rang-Zwischenspeicher, schnelle Straßen-Abstandssuche");
    }

    private static void pruefBefehl(RegisterCommandsEvent e) {
        // The three argument types are shared by all branches: wort accepts one word without
        // spaces, ganz any int from 0 up, gui 0 to 6.
        StringArgumentType wort = StringArgumentType.word();
        IntegerArgumentType ganz = IntegerArgumentType.integer(0);
        IntegerArgumentType gui = IntegerArgumentType.integer(0, 6);
        e.getDispatcher().register(Commands.literal("b7vorbereitung")
                .then(Commands.literal("zu").executes(c -> {
                    // Only the mode is meaningful here; the others are placeholders, and -1 for
                    // gui lies outside the 0 to 6 range, so it cannot come from a typed command.
                    Vorschau.ausfuehren("zu", "", 0, 0, "", -1, null);
                    return 1;
                }))
                .then(Commands.literal("inventar")
                        .then(Commands.argument("gui", gui)
                                .then(Commands.argument("bild", wort).executes(c -> {
                                    // inventar and menue pass only gui and bild; phase, counts and
                                    // prolog are left empty or zero.
                                    Vorschau.ausfuehren("inventar", "", 0, 0, "",
                                            IntegerArgumentType.getInteger(c, "gui"),
                                            StringArgumentType.getString(c, "bild"));
                                    return 1;
                                }))))
                .then(Commands.literal("menue")
                        .then(Commands.argument("gui", gui)
                                .then(Commands.argument("bild", wort).executes(c -> {
                                    Vorschau.ausfuehren("menue", "", 0, 0, "",
                                            IntegerArgumentType.getInteger(c, "gui"),
                                            StringArgumentType.getString(c, "bild"));
                                    return 1;
                                }))))
                .then(Commands.literal("zeigen")
                        .then(Commands.argument("phase", wort)
                                .then(Commands.argument("fertig", ganz)
                                        .then(Commands.argument("gesamt", ganz)
                                                .then(Commands.argument("prolog", wort)
                                                        .then(Commands.argument("gui", gui)
                                                                .then(Commands.argument("bild", wort).executes(c -> {
                                                                    // Only zeigen fills all six values; fertig and
                                                                    // gesamt are both at least 0, but nothing here
                                                                    // requires fertig to be at most gesamt.
                                                                    Vorschau.ausfuehren("zeigen",
                                                                            StringArgumentType.getString(c, "phase"),
                                                                            IntegerArgumentType.getInteger(c, "fertig"),
                                                                            IntegerArgumentType.getInteger(c, "gesamt"),
                                                                            StringArgumentType.getString(c, "prolog"),
                                                                            IntegerArgumentType.getInteger(c, "gui"),
                                                                            StringArgumentType.getString(c, "bild"));
                                                                    return 1;
                                                                })))))))));
    }

    /** Tatsächlich verwendete Kernzahl für die Planungs-Threads. */
    public static int weltgenKerne() {
        // availableProcessors() is at least 1, and every result below is derived from it.
        int kerne = Runtime.getRuntime().availableProcessors();
        int konfig;
        // A read that throws is treated like 0, which leads to the automatic rule at the end.
        try {
            konfig = WELTGEN_KERNE.get();
        } catch (RuntimeException ex) {
            konfig = 0;
        }
        // This check wins over any configured value.
        if (Vorbereitung.volleKraft()) {
            // Während der Weltvorbereitung alle Kerne.
            return kerne;
        }
        // Example: 24 configured on a 16-core machine gives min(24, 16) = 16; 4 configured gives
        // 4.
        if (konfig > 0) {
            return Math.min(konfig, kerne);
        }
        // Example: 16 cores give 8; 3 cores give max(2, 1) = 2; a single core also gives 2, which
        // is then more than the machine has.
        return Math.max(2, kerne / 2);
    }

    /** Wert des Konfigurationsschalters; true, wenn er nicht lesbar ist. */
    static boolean an(ModConfigSpec.BooleanValue schalter) {
        try {
            return schalter.get();
        } catch (RuntimeException ein) {
            // The fallback is true for every switch, independent of the default given in its
            // define call.
            return true;
        }
    }

    /**
     * Reads RANG_CACHE through an(), so an unreadable value counts as on.
     */
    public static boolean rangCache() {
        return an(RANG_CACHE);
    }

    /**
     * Reads KORRIDOR_SCHNELL through an(), with the same fallback to true.
     */
    public static boolean korridorSchnell() {
        return an(KORRIDOR_SCHNELL);
    }
}
