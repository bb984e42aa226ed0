// Stand-in for Minecraft 1.21.1 (net.minecraft.Util): the game's clock and shared worker pool.
package net.minecraft;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;

public final class Util {
    private static final ExecutorService BACKGROUND = new ForkJoinPool(
            Math.max(1, Math.min(Runtime.getRuntime().availableProcessors() - 1, 255)));

    private Util() {
    }

    public static long getMillis() {
        return System.nanoTime() / 1_000_000L;
    }

    public static ExecutorService backgroundExecutor() {
        return BACKGROUND;
    }
}
