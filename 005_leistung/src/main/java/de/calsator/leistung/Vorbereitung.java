package de.calsator.leistung;

import de.calsator.leistung.pruef.Abdruck;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Die Vorbereitung: Beim ersten Start einer neuen Welt im Einzelspiel werden die Chunks
 * rund um den Spawn erzeugt, bevor ein Spieler die Welt betritt.
 * Eine Marke im Weltordner verhindert, dass die Vorbereitung erneut läuft.
 */
public final class Vorbereitung {

    /** Eigener Tickettyp, damit nur die Tickets der Vorbereitung wieder entfernt werden. */
    private static final TicketType<ChunkPos> B7_VORBEREITUNG =
            TicketType.create("b7_leistung_vorbereitung",
                    Comparator.comparingLong(ChunkPos::toLong));

    /** Zustand. */
    public enum Phase { AUS, ANLEGEN, ERZEUGEN, FERTIG }

    /** Volatile: Der Tickfaden prüft die Weiche ohne Sperre. */
    public static volatile Phase phase = Phase.AUS;

    /** Entschieden: gestartet() ist durchgelaufen (mit oder ohne Vorbereitung). */
    public static volatile boolean entschieden = false;

    // Nummern für Abdruck und Meldungen
    public static volatile int gesamt, fertig, fehler;
    /** Zeitpunkte: Serverstart, Beginn des Erzeugens, Ende der Vorbereitung. */
    public static volatile long startNs, erzeugStartNs, fertigNs;
    /** Spätestens zu diesem Zeitpunkt gilt die Vorbereitung als fertig. */
    public static volatile long fristNs;
    public static volatile int radius;
    /** Die Sichtweite des Clients; sonst gilt die Sichtweite des Servers. */
    public static volatile int sichtweiteClient;

    /**
     * Sitzungsnummer: Jeder Start erhöht sie; Pumpe und Spät-Callbacks eines alten
     * Laufs bemerken ihre Veralterung und ziehen sich zurück.
     */
    private static volatile int sitzung = 0;
    private static MinecraftServer server;
    /**
     * level, ordnung, naechster and imFlug are only accessed under the class lock.
     */
    private static ServerLevel level;
    private static int[] ordnung; //Spiralordnung als (x,z)-Paare in einem Array statt vieler ChunkPos.
    private static int naechster;
    private static int imFlug;
    private static volatile boolean beendet;

    /** Laufende Aufträge, nach Identität. */
    private static final Map<Auftrag, Boolean> UNTERWEGS = new IdentityHashMap<>();
    /** Fertig gemeldete Aufträge: Callbacks legen an, die Pumpe räumt ab. */
    private static final ConcurrentLinkedQueue<Auftrag> ERLEDIGT = new ConcurrentLinkedQueue<>();
    /** Verhindert, dass mehr als eine Pumpe gleichzeitig beim Server eingereiht ist. */
    private static final AtomicBoolean GEPLANT = new AtomicBoolean();
    /** Der Weckfaden: Weckt die Pumpe auch dann, wenn keine Ticks kommen. */
    private static ScheduledExecutorService uhr;

    /** Ein Auftrag: welcher Chunk, welcher Versuch, seit wann. */
    private record Auftrag(int sitzung, ChunkPos pos, CompletableFuture<?> f, int versuch, long seitNs) {}

    /** Dauer je Chunk vom Anfordern bis zum Abschluss, Millisekunden. */
    private static final LongArrayList DAUER = new LongArrayList();

    private Vorbereitung() {}

    /**
     * Vor jedem Start: alles zurücksetzen und entscheiden, ob eine Vorbereitung
     * in Frage kommt (nur Einzelspiel und wenn eingeschaltet).
     */
    static synchronized void vorStart(MinecraftServer server) {
        // Runs first so the tickets of the previous run are returned through its own level.
        aufraeumen();
        // Raising the number makes the pump, wake thread and callbacks of the previous run return
        // without effect.
        sitzung++;
        fehler = fertig = gesamt = 0;
        startNs = System.nanoTime(); fertigNs = erzeugStartNs = 0;
        //Zeitbudget ab dem Serverstart, mindestens 10 s.
        fristNs = startNs + Math.max(10, B7Leistung.VORBEREITUNG_SEKUNDEN.get()) * 1_000_000_000L;
        beendet = false;
        if (server.isDedicatedServer() || !B7Leistung.an(B7Leistung.VORBEREITUNG)) {
            phase = Phase.AUS; entschieden = true; return;
        }
        Vorbereitung.server = server;
        phase = Phase.ANLEGEN;
        entschieden = false;
    }

    /**
     * Nach dem Start des Servers: Ist die Welt neu, beginnt das Erzeugen.
     */
    static synchronized void gestartet(MinecraftServer server) {
        if (phase != Phase.ANLEGEN) { entschieden = true; return; }
        // entschieden is set in finally on every path, including the early return and a failed
        // start.
        try {
            //Neue Welt: kaum Spielzeit vergangen und noch keine Marke geschrieben.
            Path marke = server.getWorldPath(LevelResource.ROOT).resolve("b7_leistung_vorbereitet.txt");
            ServerLevel over = server.overworld();
            // Both are needed: fewer than 200 game ticks and no marker from an earlier run.
            if (!(over.getGameTime() < 200L && !Files.exists(marke))) {
                phase = Phase.AUS;
                B7Leistung.LOGGER.info("B7LEISTUNG Vorbereitung: keine neue Welt (Zeit {}) \u2013 \u00fcbersprungen", over.getGameTime()); return;
            }
            BlockPos mitte = over.getSharedSpawnPos();
            // The client view distance wins when set; at least 2.
            int sicht = Math.max(2, sichtweiteClient > 0 ? sichtweiteClient : server.getPlayerList().getViewDistance());
            //Höchstens eine Chunkbreite über die Sichtweite hinaus.
            int r = Math.min(Math.max(2, B7Leistung.VORBEREITUNG_RADIUS.get()), sicht + 1);
            radius = r; level = over;
            // >> 4 turns block into chunk coordinates and rounds down for negatives, e.g. -1 gives
            // -1, 31 gives 1.
            ordnung = spirale(mitte.getX() >> 4, mitte.getZ() >> 4, r);
            naechster = 0; gesamt = ordnung.length / 2;
            // E.g. 6 processors give 12; the system property is taken as is, without the 8..64
            // bounds.
            imFlug = Integer.getInteger("b7.leistung.imflug", Math.max(8, Math.min(64, Runtime.getRuntime().availableProcessors() * 2)));
            DAUER.clear();
            AblaufMessung.probeStarten();
            erzeugStartNs = System.nanoTime();
            phase = Phase.ERZEUGEN;
            B7Leistung.LOGGER.info("B7LEISTUNG Vorbereitung: neue Welt, {} Chunks (Radius {}) um {} / {}, {} gleichzeitig, Serverstart {} s, Frist in {} s",
                    gesamt, r, mitte.getX(), mitte.getZ(), imFlug, sek(erzeugStartNs - startNs), sek(fristNs - erzeugStartNs));
            int eigeneSitzung = sitzung;
            uhr = Executors.newSingleThreadScheduledExecutor(lauf -> {
                var t = new Thread(lauf, "b7-vorbereitung-takt"); t.setDaemon(true); return t;
            });
            uhr.scheduleAtFixedRate(() -> wecken(eigeneSitzung), 200, 200, TimeUnit.MILLISECONDS);
            pumpe(eigeneSitzung);
        } catch (RuntimeException e) {
            B7Leistung.LOGGER.warn("B7LEISTUNG Vorbereitung abgebrochen: {}", e.toString());
            aufraeumen(); phase = Phase.AUS;
        } finally { entschieden = true; }
    }

    /**
     * Spiralordnung um die Mitte: erst die Mitte, dann Ring für Ring nach außen,
     * als (x,z)-Paare.
     */
    static int[] spirale(int mx, int mz, int r) {
        // Ring k adds 8k positions (2k+1 north, 2k east, 2k south, 2k-1 west), so 1 + 4r(r+1) =
        // (2r+1)² fills the array exactly; r = 2 gives 25 chunks.
        int n = (2 * r + 1) * (2 * r + 1);
        int[] o = new int[n * 2]; int i = 0;
        o[i++] = mx; o[i++] = mz;
        for (int ring = 1; ring <= r; ring++) {
            for (int d = -ring; d <= ring; d++) { o[i++] = mx + d; o[i++] = mz - ring; } //Nord
            for (int d = -ring + 1; d <= ring; d++) { o[i++] = mx + ring; o[i++] = mz + d; } //Ost
            for (int d = ring - 1; d >= -ring; d--) { o[i++] = mx + d; o[i++] = mz + ring; } //Süd
            for (int d = ring - 1; d > -ring; d--) { o[i++] = mx - ring; o[i++] = mz + d; } //West
        }
        return o;
    }

    /**
     * Reiht die Pumpe beim Server ein, höchstens einmal gleichzeitig,
     * und nur für die laufende Sitzung.
     */
    private static void wecken(int eigeneSitzung) {
        MinecraftServer s = server;
        if (s == null || eigeneSitzung != sitzung) return;
        // The flag is set before tell and reset if the server refuses, so a later wake can enqueue
        // again instead of staying blocked.
        if (GEPLANT.compareAndSet(false, true)) try {
            // The flag is cleared before pumpe runs, so a wake arriving during pumpe can enqueue
            // the next pass.
            s.tell(new TickTask(s.getTickCount(), () -> { GEPLANT.set(false); pumpe(eigeneSitzung); }));
        } catch (RuntimeException abgewiesen) {
            GEPLANT.set(false);
        }
    }

    /** Fertige Aufträge abräumen, Phase weiterschalten und neue Aufträge bis zur Grenze starten. */
    private static synchronized void pumpe(int eigeneSitzung) {
        if (eigeneSitzung != sitzung || level == null || beendet) return;
        //Fertige Aufträge abräumen, fehlgeschlagene bis zu zweimal wiederholen.
        Auftrag a;
        while ((a = ERLEDIGT.poll()) != null) {
            // Callbacks of an old session, or ones arriving after betreten or aufraeumen cleared
            // the map, are dropped here. The identity map tells a retry apart from the earlier
            // attempt at the same chunk.
            if (a.sitzung() != eigeneSitzung || UNTERWEGS.remove(a) == null) continue;
            // Same ticket type, level 0 and position as in starte, otherwise the ticket would
            // stay.
            level.getChunkSource().removeRegionTicket(B7_VORBEREITUNG, a.pos(), 0, a.pos());
            // Versuch 0, 1 and 2 give at most three attempts; fertig counts a chunk only once,
            // after its last attempt.
            if (a.f().isCompletedExceptionally() && a.versuch() < 2) {
                starte(a.pos(), a.versuch() + 1); continue;
            }
            if (a.f().isCompletedExceptionally()) fehler++;
            fertig++;
            DAUER.add((System.nanoTime() - a.seitNs()) / 1_000_000L);
        }

        long jetzt = System.nanoTime();
        //Budget erreicht oder alle Chunks da: Vorbereitung gilt als fertig, der Rest läuft weiter.
        if (phase == Phase.ERZEUGEN && (jetzt >= fristNs
                || (naechster >= gesamt && UNTERWEGS.isEmpty()))) {
            // At the deadline the phase becomes FERTIG, but the loop below keeps starting the
            // remaining chunks until betreten or the last one completes.
            fertigNs = jetzt; phase = Phase.FERTIG;
            // The marker is written here, not at the very end, so a later start skips preparation
            // even if the rest never finished.
            schreibeMarke();
            B7Leistung.LOGGER.info("B7LEISTUNG Vorbereitung fertig: {} von {} Chunks in {} s ({}; Fehler {}), Welt betreten frei nach {} s seit Serverstart",
                    fertig, gesamt, sek(jetzt - erzeugStartNs),
                    jetzt >= fristNs ? "Zeitbudget erreicht, Rest l\u00e4uft weiter bis zum Betreten" : "vollst\u00e4ndig",
                    fehler, sek(jetzt - startNs));
        }
        while (UNTERWEGS.size() < imFlug && naechster < gesamt) {
            starte(new ChunkPos(ordnung[naechster * 2], ordnung[naechster * 2 + 1]),
                    0);
            naechster++;
        }
        if (phase == Phase.FERTIG && naechster >= gesamt && UNTERWEGS.isEmpty()) {
            B7Leistung.LOGGER.info("B7LEISTUNG Vorbereitung: alle {} Chunks erzeugt nach {} s, {} gleichzeitig; Wartezeit je Chunk {}",
                    fertig, sek(System.nanoTime() - erzeugStartNs), imFlug, dauerBericht()
                            + (AblaufMessung.AN ? "; Schritte" + AblaufMessung.bericht()
                            + AblaufMessung.probenBericht() : ""));
            beendet = true;
            Pools.nachfuehren(true);
            //Ablaufabdruck am Ende, falls angefordert.
            int ein = Integer.getInteger("b7.leistung.abdruck", 0);
            // The depth is capped at radius - 2, e.g. radius 8 allows at most 6.
            if (ein > 0) Abdruck.schreiben(server, Math.min(ein, radius - 2), "abdruck_vorbereitung");
            if (uhr != null) uhr.shutdown();
        }
    }

    /** Einen Chunk bis FULL erzeugen lassen; das Ticket hält ihn bis zum Abräumen geladen. */
    private static void starte(ChunkPos p, int versuch) {
        ServerChunkCache cc = level.getChunkSource();
        cc.addRegionTicket(B7_VORBEREITUNG, p, 0, p); //Radius 0: nur der Chunk selbst.
        var fut = CompletableFuture.supplyAsync(() -> cc.getChunkFuture(p.x, p.z, ChunkStatus.FULL,
                        true), Anfrage.FADEN)
                .thenCompose(c -> c)
                .thenApply(erg -> {
                    // A failed result becomes an exceptional completion, which pumpe checks with
                    // isCompletedExceptionally.
                    if (!erg.isSuccess()) throw new IllegalStateException(erg.getError());
                    return erg;
                });
        int eigeneSitzung = sitzung;
        Auftrag auftrag = new Auftrag(eigeneSitzung, p, fut, versuch, System.nanoTime());
        // Registered before whenComplete is attached, because an already finished future runs the
        // callback at once and pumpe must still find the entry.
        UNTERWEGS.put(auftrag, Boolean.TRUE);
        // The callback may run on any thread, so it only queues the order and wakes the pump;
        // UNTERWEGS is changed only under the class lock.
        fut.whenComplete((w, fehler) -> { ERLEDIGT.add(auftrag); wecken(eigeneSitzung); });
    }

    /**
     * Holder class: the single thread starts on first use and hands all requests to the chunk
     * cache one after another.
     */
    private static final class Anfrage {
        static final ExecutorService FADEN = Executors.newSingleThreadExecutor(lauf -> {
            var t = new Thread(lauf, "b7-vorbereitung-anfrage"); t.setDaemon(true); return t;
        });
    }

    /** Verteilung der Wartezeiten: Mittel, Median, p90 und Maximum. */
    private static String dauerBericht() {
        if (DAUER.isEmpty()) return "-";
        long[] a = DAUER.toLongArray(); Arrays.sort(a);
        long mittel = 0; for (long v : a) mittel += v; mittel /= a.length;
        // The p90 index is (int)(n·0.9); with 10 values it is index 9, the maximum. The mean is
        // truncated to whole milliseconds.
        return String.format(Locale.ROOT, "Mittel %d ms, Median %d, p90 %d, Max %d",
                mittel, a[a.length / 2], a[(int) (a.length * 0.9)], a[a.length - 1]);
    }

    private static void schreibeMarke() {
        try {
            Files.writeString(server.getWorldPath(LevelResource.ROOT).resolve("b7_leistung_vorbereitet.txt"),
                    "Block 7: Weltvorbereitung, " + fertig + " von " + gesamt
                            + " Chunks vor dem Betreten, Radius " + radius + "\n");
        } catch (Exception e) {
            // A failed write is only logged; the phase stays FERTIG.
            B7Leistung.LOGGER.warn("B7LEISTUNG Vorbereitung: Marke {}", e.toString());
        }
    }

    /** Ein Spieler betritt die Welt: offene Aufträge zurückgeben und die Vorbereitung beenden. */
    public static void betreten() {
        MinecraftServer s = server;
        int eigeneSitzung = sitzung;
        if (s == null) return;
        // Runs on the server thread; the session is taken at call time so a newer run is not ended
        // by it.
        s.tell(new TickTask(s.getTickCount(), () -> {
            synchronized (Vorbereitung.class) {
                if (eigeneSitzung != sitzung || beendet) return;
                beendet = true;
                int offen = UNTERWEGS.size();
                for (Auftrag au : UNTERWEGS.keySet())
                    level.getChunkSource().removeRegionTicket(B7_VORBEREITUNG, au.pos(), 0, au.pos());
                UNTERWEGS.clear(); ERLEDIGT.clear();
                if (uhr != null) uhr.shutdown();
                Pools.nachfuehren(true);
                B7Leistung.LOGGER.info("B7LEISTUNG Vorbereitung: betreten, bis dahin {} von {} "
                                + "Chunks erzeugt ({} offen zur\u00fcckgegeben); Zwischenspeicher: {}",
                        fertig, gesamt, offen,
                        Merker.bericht());
            }
        }));
    }

    /** Jeder Server-Tick: solange die Vorbereitung läuft, die Pumpe wecken. */
    static void tick(MinecraftServer s) {
        // Also wakes in FERTIG until beendet, because the remaining chunks are still being
        // generated.
        if (phase == Phase.ERZEUGEN || (phase == Phase.FERTIG && !beendet)) wecken(sitzung);
    }

    static synchronized void stop() {
        aufraeumen(); phase = Phase.AUS; entschieden = false;
    }

    private static void aufraeumen() {
        if (uhr != null) uhr.shutdownNow();
        uhr = null;
        //Tickets nur zurückgeben, solange das Level noch bekannt ist.
        if (level != null) for (Auftrag au : UNTERWEGS.keySet())
            level.getChunkSource().removeRegionTicket(B7_VORBEREITUNG, au.pos(), 0, au.pos());
        UNTERWEGS.clear(); ERLEDIGT.clear(); GEPLANT.set(false);
        // beendet = true makes any late pumpe call return.
        level = null; server = null; beendet = true;
    }

    static String sek(long ns) { return String.format(Locale.ROOT, "%.1f", ns / 1_000_000_000.0); }

    /**
     * Wahr, solange die Vorbereitung angelegt ist oder noch Chunks erzeugt.
     */
    public static boolean volleKraft() {
        // Read once, since phase is volatile and may change between the checks.
        Phase p = phase;
        if (p == Phase.ANLEGEN || p == Phase.ERZEUGEN) return true;
        return p == Phase.FERTIG && !beendet;
    }
}
