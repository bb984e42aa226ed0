package com.ixnovik.cities.compat.lostcities;

import java.util.function.Supplier;

import net.minecraft.CrashReport;
import net.minecraft.ReportedException;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.thread.BlockableEventLoop;

/**
 * Holds a delayed server crash report.
 *
 * Appends are serialized by the JVM-wide BlockableEventLoop class monitor.
 */
public final class DtcV4DelayedCrash {
    /**
     * Volatile, so throwDelayedException sees a report published under the lock without taking the
     * lock itself.
     */
    private static volatile Supplier<CrashReport> delayedCrash;

    private DtcV4DelayedCrash() {
    }

    public static Supplier<CrashReport> delayedCrash() {
        return delayedCrash;
    }

    /** Publishes the first report; later reports are appended as suppressed exceptions. */
    public static void relayDelayCrash(CrashReport appendedReport) {
        // This is the same monitor relayFatal holds, so publishing and appending are atomic with
        // its read of the slot.
        synchronized (BlockableEventLoop.class) {
            Supplier<CrashReport> existing = delayedCrash;
            if (existing == null) {
                delayedCrash = () -> appendedReport;
                return;
            }
            existing.get().getException().addSuppressed(appendedReport.getException());
        }
    }

    /** Rethrows the delayed crash on the server loop, if one is pending. */
    public static void throwDelayedException(BlockableEventLoop<?> loop) {
        // Only the server loop rethrows. The report stays published, so every later call rethrows
        // it again.
        if (loop instanceof MinecraftServer) {
            Supplier<CrashReport> report = delayedCrash;
            if (report != null) {
                throw new ReportedException(report.get());
            }
        }
    }
}
