/*
 * Runs supplier work asynchronously, either on the common ForkJoin pool or, when AN is on and
 * common-pool parallelism is at most 1, on a single daemon thread created on first use. pool()
 * builds that executor once with double-checked locking on the volatile field. ANZAHL counts the
 * diverted calls for logging only.
 */
package de.calsator.leistung;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

/**
 * Eigener Ein-Faden-Pool fuer Gebaeudevorlagen, wenn der gemeinsame ForkJoin-Pool eine
 * Parallelitaet von hoechstens 1 hat.
 *
 * <p>{@code -Db7.leistung.nebenpool=false} schaltet den Weg ab zurueck auf den gemeinsamen
 * Pool.</p>
 */
public final class Nebenpool {

    private Nebenpool() {
    }

    /**
     * Only the exact string "false" turns this off; an absent or any other value keeps it on.
     */
    static final boolean AN = !"false".equals(System.getProperty("b7.leistung.nebenpool"));

    private static final AtomicInteger ANZAHL = new AtomicInteger();

    private static final AtomicInteger FADEN = new AtomicInteger();

    private static volatile ExecutorService pool;

    private static ExecutorService pool() {
        ExecutorService pool = Nebenpool.pool;
        if (pool == null) {
            synchronized (Nebenpool.class) {
                pool = Nebenpool.pool;
                if (pool == null) {
                    // One core and one maximum thread with an unbounded queue, so tasks run one
                    // after another in submission order; after 30 idle seconds the thread ends,
                    // and the next task gets a new thread numbered from FADEN.
                    ThreadPoolExecutor erzeugt = new ThreadPoolExecutor(
                            1, 1, 30L, TimeUnit.SECONDS, new LinkedBlockingQueue<>(),
                            lauf -> {
                                Thread faden = new Thread(lauf, "b7-stadtvorlagen-" + FADEN.incrementAndGet());
                                faden.setDaemon(true);
                                return faden;
                            });
                    erzeugt.allowCoreThreadTimeOut(true);
                    // The local is set before the field is published, so this call returns the
                    // same executor that other threads will see.
                    pool = erzeugt;
                    Nebenpool.pool = erzeugt;
                }
            }
        }
        return pool;
    }

    /**
     * Wie {@link CompletableFuture#supplyAsync}; bei einer Common-Pool-Parallelitaet von
     * hoechstens 1 laeuft die Arbeit auf dem eigenen Faden.
     */
    public static <U> CompletableFuture<U> async(Supplier<U> arbeit) {
        // With parallelism above 1, plain supplyAsync uses the common pool; at 1 or less it would
        // start a new thread for each task, which the single thread here replaces.
        if (!AN || ForkJoinPool.getCommonPoolParallelism() > 1) {
            return CompletableFuture.supplyAsync(arbeit);
        }
        int nummer = ANZAHL.incrementAndGet();
        // Logs only on the first and the thousandth diverted call, keeping the log short.
        if (nummer == 1 || nummer == 1000) {
            B7Leistung.LOGGER.info("B7LEISTUNG Nebenpool: {} Gebaeudevorlagen nacheinander in einem "
                    + "eigenen Thread (Common-Pool-Parallelitaet {}, sonst je Vorlage ein Thread)",
                    nummer, ForkJoinPool.getCommonPoolParallelism());
        }
        return CompletableFuture.supplyAsync(arbeit, pool());
    }

}
