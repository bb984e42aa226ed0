package de.calsator.leistung;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Merkt sich die Hintergrund-Pools der Stadtplanung, die beim Bau ihre Kernzahl aus
 * {@link B7Leistung#weltgenKerne()} bekamen, und führt ihre Größe nach, wenn sich diese ändert
 * (während der Weltvorbereitung alle Kerne, danach die konfigurierte Zahl).
 */
public final class Pools {
    /** Wofür der Pool da ist. */
    public enum Art { ABTASTEN, PRUEFEN }

    private static final Map<ExecutorService, Art> POOLS = new WeakHashMap<>();

    private Pools() {
    }

    public static synchronized void merke(ExecutorService pool, Art art) {
        if (pool != null) POOLS.put(pool, art);
    }

    /** Setzt alle gemerkten Pools auf die jetzt gültige Kernzahl; meldet eine Änderung auf Wunsch. */
    public static synchronized void nachfuehren(boolean melden) {
        int kerne = B7Leistung.weltgenKerne();
        for (Map.Entry<ExecutorService, Art> eintrag : POOLS.entrySet()) {
            int vorher = groesse(eintrag.getKey());
            if (vorher < 0 || vorher == kerne) continue;
            if (eintrag.getKey() instanceof ThreadPoolExecutor pool) {
                // Growing raises the maximum first, shrinking lowers the core size first.
                if (kerne > pool.getMaximumPoolSize()) {
                    pool.setMaximumPoolSize(kerne);
                    pool.setCorePoolSize(kerne);
                } else {
                    pool.setCorePoolSize(kerne);
                    pool.setMaximumPoolSize(kerne);
                }
            } else if (eintrag.getKey() instanceof ForkJoinPool pool) {
                pool.setParallelism(kerne);
            }
            if (melden) {
                B7Leistung.LOGGER.info("B7LEISTUNG Pool {}: {} -> {} Threads", eintrag.getValue(), vorher, kerne);
            }
        }
    }

    private static int groesse(ExecutorService pool) {
        if (pool instanceof ThreadPoolExecutor t) return t.getCorePoolSize();
        if (pool instanceof ForkJoinPool f) return f.getParallelism();
        return -1;
    }
}
