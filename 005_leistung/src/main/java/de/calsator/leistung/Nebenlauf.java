/*
 * Runs selected chunk generation steps on a dedicated daemon thread pool instead of the calling
 * thread. fuer diverts a step only when an() is on, the step is in the set that schritte() builds
 * lazily, and the chunk's persisted status is still before that step. starte wraps the supplied
 * work in a fresh future. For the features step, it first claims the 3x3 chunk area in the shared
 * BELEGT set under the BEREICH lock, or queues the job in WARTEND; freigeben releases an area and
 * starts every queued job whose area has become free. NEBEN and BEREICH_GEWARTET feed the counters
 * in bericht().
 */
package de.calsator.leistung;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Supplier;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/**
 * Gibt weltgenerierende Schritte (standardmaessig {@code structure_starts}, {@code surface},
 * {@code carvers} und, sofern eingestellt, {@code features}) auf einen eigenen Pool.
 * Aktivierung: {@code b7.leistung.nebenlauf} oder die Konfiguration.
 * <p>
 * Merkmale belegen die neun Chunks um die eigene Position; ein Merkmalsauftrag startet
 * sofort, wenn dieser Bereich frei ist, sonst wartet er, bis ihn ein anderer Auftrag freigibt.
 */
public final class Nebenlauf {

    /**
     * When set, an() returns false before anything else is read, so it overrides both the system
     * property and the configuration.
     */
    private static final boolean REIN = Boolean.getBoolean("b7.leistung.rein");

    /**
     * Read once at class load; any non-null value goes through Boolean.parseBoolean, so anything
     * other than "true" (ignoring case) turns the feature off.
     */
    private static final String EIGENSCHAFT = System.getProperty("b7.leistung.nebenlauf");

    /** Zuletzt angefragte Schrittnamen. */
    private static final Set<String> SCHRITTE = new HashSet<>();

    /**
     * Null until the first call to schritte(); volatile so other threads see the finished,
     * unmodifiable set.
     */
    private static volatile EnumSetHalter halter;

    public static final LongAdder NEBEN = new LongAdder();

    private static volatile ThreadPoolExecutor pool;

    private record EnumSetHalter(Set<ChunkStatus> schritte) {
    }

    private Nebenlauf() {
    }

    public static boolean an() {
        if (REIN) {
            return false;
        }
        if (EIGENSCHAFT != null) {
            return Boolean.parseBoolean(EIGENSCHAFT);
        }
        // Any RuntimeException while reading the configuration value turns the feature off instead
        // of failing the caller.
        try {
            return B7Leistung.WELTGEN_NEBENLAUF.get();
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static Set<ChunkStatus> schritte() {
        EnumSetHalter gemerkt = halter;
        // Two threads may both see null here and both build the set, and the later write to halter
        // wins; SCHRITTE is filled under its own lock so the two fills do not interleave.
        if (gemerkt == null) {
            String liste = System.getProperty("b7.leistung.nebenlauf.schritte");
            if (liste == null) {
                boolean merkmale = true;
                try {
                    merkmale = B7Leistung.WELTGEN_NEBENLAUF_MERKMALE.get();
                } catch (RuntimeException noetig) {
                    // Standard beibehalten
                }
                // Example: with the features option on, the list becomes
                // "structure_starts,surface,carvers,features".
                liste = "structure_starts,surface,carvers"
                        + (merkmale ? ",features" : "");
            }
            synchronized (SCHRITTE) {
                SCHRITTE.clear();
                for (String schritt : liste.split(",")) {
                    if (!schritt.isBlank()) {
                        // Trimmed and lower-cased, so an entry such as " Surface " still matches
                        // the step name.
                        SCHRITTE.add(schritt.trim().toLowerCase(Locale.ROOT));
                    }
                }
            }
            Set<ChunkStatus> freigegeben = new HashSet<>();
            for (ChunkStatus status : ChunkStatus.getStatusList()) {
                String name = status.getName();
                // Strips a namespace prefix, so "minecraft:surface" gives "surface"; without a
                // colon indexOf is -1 and substring(0) keeps the whole name, so either form in the
                // list matches.
                String kurz = name.substring(name.indexOf(':') + 1);
                if (SCHRITTE.contains(name) || SCHRITTE.contains(kurz)) {
                    freigegeben.add(status);
                }
            }
            halter = gemerkt = new EnumSetHalter(Set.copyOf(freigegeben));
            B7Leistung.LOGGER.info("B7LEISTUNG Nebenlauf: freigegebene Schritte {} (angefragt {})", freigegeben, SCHRITTE);
        }
        return gemerkt.schritte();
    }

    public static boolean fuer(ChunkStatus status, ChunkAccess zugriff) {
        // The persisted-status check limits diversion to chunks that have not yet completed this
        // step.
        return an() && schritte().contains(status)
                && zugriff.getPersistedStatus().isBefore(status);
    }

    /** Groesse des eigenen Pools, Standard: ein Kern weniger als vorhanden, zwischen 1 und 16. */
    public static int threads() {
        // Example: 8 processors give 7 threads, 1 or 2 processors give 1, and 32 give 16; the
        // system property replaces the computed value without these bounds.
        return Integer.getInteger("b7.leistung.nebenlauf.threads",
                Math.max(1, Math.min(16, Runtime.getRuntime().availableProcessors() - 1)));
    }

    private static ThreadPoolExecutor pool() {
        ThreadPoolExecutor bestand = pool;
        if (bestand == null) {
            synchronized (Nebenlauf.class) {
                bestand = pool;
                if (bestand == null) {
                    int groesse = threads();
                    AtomicInteger nummer = new AtomicInteger();
                    // Core and maximum size are equal, so the pool size is fixed and extra tasks
                    // wait in the unbounded queue; with allowCoreThreadTimeOut, idle threads end
                    // after 30 seconds and are recreated on demand.
                    bestand = new ThreadPoolExecutor(groesse, groesse, 30, TimeUnit.SECONDS,
                            new LinkedBlockingQueue<>(), kern -> {
                        Thread faden = new Thread(kern, "b7-weltgen-" + nummer.incrementAndGet());
                        faden.setDaemon(true);
                        // Defaults to one below normal priority unless the system property gives
                        // another value.
                        faden.setPriority(Integer.getInteger("b7.leistung.nebenlauf.prioritaet", Thread.NORM_PRIORITY - 1));
                        return faden;
                    });
                    bestand.allowCoreThreadTimeOut(true);
                    pool = bestand;
                    B7Leistung.LOGGER.info("B7LEISTUNG aktiv: nebenläufige Weltgenerierung für {} mit {} Threads",
                            schritte(), groesse);
                }
            }
        }
        return bestand;
    }

    /**
     * Startet die Arbeit ohne Bereichsbezug auf dem eigenen Pool.
     */
    public static CompletableFuture<ChunkAccess> starte(
            Supplier<CompletableFuture<ChunkAccess>> arbeit) {
        // A null status never equals FEATURES, so this work claims no area.
        return starte(null, 0, 0, arbeit);
    }

    /**
     * Startet die Arbeit fuer den Chunk {@code (x, z)} auf dem eigenen Pool. Merkmale
     * belegen die neun Chunks um die eigene Position; ist einer davon belegt, wartet der
     * Auftrag in der Warteschlange, ohne zu blockieren. Laeuft die Arbeit asynchron weiter,
     * bleibt der Bereich bis zu ihrem Abschluss belegt.
     */
    public static CompletableFuture<ChunkAccess> starte(ChunkStatus status, int x, int z,
                                                        Supplier<CompletableFuture<ChunkAccess>> arbeit) {
        CompletableFuture<ChunkAccess> ergebnis = new CompletableFuture<>();
        NEBEN.increment();
        if (status == ChunkStatus.FEATURES) {
            long[] bereich = new long[9];
            int index = 0;
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    // Packs the nine neighbour positions with ChunkPos.asLong; for x=5, z=5 this
                    // covers chunks 4..6 on both axes, the centre included.
                    bereich[index++] = ChunkPos.asLong(x + dx, z + dz);
                }
            }
            Auftrag auftrag = new Auftrag(bereich, arbeit, ergebnis);
            boolean sofort;
            // Checking, claiming and queueing all happen under one lock, so two jobs cannot both
            // find the same area free, and a release cannot slip in between a failed check and the
            // enqueue.
            synchronized (BEREICH) {
                sofort = frei(bereich);
                if (sofort) {
                    belege(bereich);
                } else {
                    WARTEND.add(auftrag);
                }
            }
            if (sofort) {
                // Submitted outside the lock, so pool work never runs while BEREICH is held.
                ausfuehren(auftrag);
            } else {
                BEREICH_GEWARTET.increment();
            }
            return ergebnis;
        }
        // Work for other steps goes straight to the pool with no area, so lauf releases nothing
        // for it.
        pool().execute(() -> lauf(arbeit, ergebnis, null));
        return ergebnis;
    }

    private record Auftrag(long[] bereich, Supplier<CompletableFuture<ChunkAccess>> arbeit,
                           CompletableFuture<ChunkAccess> ergebnis) {
    }

    private static final Object BEREICH = new Object();
    private static final LongOpenHashSet BELEGT = new LongOpenHashSet();
    private static final ArrayDeque<Auftrag> WARTEND = new ArrayDeque<>();
    public static final LongAdder BEREICH_GEWARTET = new LongAdder();

    private static boolean frei(long[] feld) {
        for (long pos : feld) {
            if (BELEGT.contains(pos)) {
                return false;
            }
        }
        return true;
    }

    private static void belege(long[] feld) {
        for (long pos : feld) {
            BELEGT.add(pos);
        }
    }

    /**
     * If submission throws, for example on rejection, the claimed area is released so waiting
     * neighbours can proceed, and the caller's future fails with that error.
     */
    private static void ausfuehren(Auftrag auftrag) {
        try {
            pool().execute(() -> lauf(auftrag.arbeit(), auftrag.ergebnis(), auftrag.bereich()));
        } catch (Throwable e) {
            freigeben(auftrag.bereich());
            auftrag.ergebnis().completeExceptionally(e);
        }
    }

    /**
     * arbeit.get() may return a future that finishes later; the area stays claimed until that
     * future completes. If get itself throws, the area is released at once.
     */
    private static void lauf(Supplier<CompletableFuture<ChunkAccess>> arbeit,
                             CompletableFuture<ChunkAccess> ergebnis, long[] bereich) {
        CompletableFuture<ChunkAccess> vorgang;
        try {
            vorgang = arbeit.get();
        } catch (Throwable e) {
            if (bereich != null) {
                freigeben(bereich);
            }
            ergebnis.completeExceptionally(e);
            return;
        }
        // whenComplete may run on whichever thread completes vorgang, so releasing and starting
        // waiting jobs can happen outside the pool.
        vorgang.whenComplete((zugriff, fehler) -> {
            if (bereich != null) {
                freigeben(bereich);
            }
            if (fehler != null) {
                ergebnis.completeExceptionally(fehler);
            } else {
                ergebnis.complete(zugriff);
            }
        });
    }

    /**
     * Scans the whole queue in order and claims each job's area as soon as it is free, so a later
     * job in the same scan that overlaps it stays queued. The freed jobs are started only after
     * the lock is released.
     */
    private static void freigeben(long[] feld) {
        List<Auftrag> entsperrt = null;
        synchronized (BEREICH) {
            for (long pos : feld) {
                BELEGT.remove(pos);
            }
            if (!WARTEND.isEmpty()) {
                Iterator<Auftrag> iterator = WARTEND.iterator();
                while (iterator.hasNext()) {
                    Auftrag auftrag = iterator.next();
                    if (frei(auftrag.bereich())) {
                        belege(auftrag.bereich());
                        iterator.remove();
                        if (entsperrt == null) {
                            entsperrt = new ArrayList<>();
                        }
                        entsperrt.add(auftrag);
                    }
                }
            }
        }
        if (entsperrt != null) {
            for (Auftrag auftrag : entsperrt) {
                ausfuehren(auftrag);
            }
        }
    }

    /**
     * Reads the pool field without creating the pool, so thread and task counts appear only after
     * the first pool task.
     */
    static String bericht() {
        ThreadPoolExecutor bestand = pool;
        return "nebenläufig " + NEBEN.sum()
                + (bestand == null ? "" : " (Threads " + bestand.getPoolSize()
                + ", fertig " + bestand.getCompletedTaskCount() + ")")
                + ", Merkmale auf Nachbarn gewartet " + BEREICH_GEWARTET.sum();
    }
}
