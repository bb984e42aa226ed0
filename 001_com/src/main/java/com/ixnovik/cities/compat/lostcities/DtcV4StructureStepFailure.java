/*
 * Turns a failure of the V4 city `STRUCTURE_STARTS` step into a chunk failure result that carries
 * a crash report. It relays that report to the shared delayed crash in `DtcV4DelayedCrash`.
 * `appliesTo` decides whether a step is in scope, `invoke` turns a synchronous throw into a failed
 * future, and `complete` fails the target future before relaying. `completeDependentTarget`
 * spreads a scoped failure over a holder's futures. The optional `FatalDrain` binds to the first
 * relayed report, counts the appends made through this path, and records when that report left the
 * server drain. `checkFatalForDrain` uses this to skip the drain. Shared state changes under the
 * `BlockableEventLoop` class monitor.
 */
package com.ixnovik.cities.compat.lostcities;

import de.quavero.dtc.biomes.worldgen.DtcV4ChunkGenerator;

import java.util.concurrent.CompletableFuture;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.CrashReport;
import net.minecraft.ReportedException;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ChunkResult;
import net.minecraft.server.level.GenerationChunkHolder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.thread.BlockableEventLoop;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkPyramid;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.chunk.status.ChunkStep;
import net.minecraft.world.level.chunk.status.WorldGenContext;

/**
 * Scoped failure handling for the V4 STRUCTURE_STARTS chunk step.
 */
public final class DtcV4StructureStepFailure {
    private DtcV4StructureStepFailure() {
    }

    /** True only for the V4 STRUCTURE_STARTS step in the hosted overworld. */
    public static boolean appliesTo(WorldGenContext context, ChunkStep step) {
        // Compares step identity with the generation pyramid's step, and requires a V4 generator
        // that needs a city plan.
        if (step != ChunkPyramid.GENERATION_PYRAMID.getStepTo(ChunkStatus.STRUCTURE_STARTS)
                || !(context.generator() instanceof DtcV4ChunkGenerator generator)
                || !generator.requiresCityPlan()) {
            return false;
        }
        // Reference equality with the server's overworld excludes other levels that share the
        // overworld key.
        ServerLevel level = context.level();
        // Require the canonical hosted overworld, not merely an Overworld-keyed level.
        return Level.OVERWORLD.equals(level.dimension())
                && level == level.getServer().overworld();
    }

    /** Normalize only a synchronous throw. A returned dependency is forwarded untouched. */
    public static CompletableFuture<ChunkAccess> invoke(
            Supplier<CompletableFuture<ChunkAccess>> dependencyInvocation) {
        // Catches every Throwable, Errors included. A future returned by the supplier, even a
        // failed one, is passed on as is.
        try {
            return dependencyInvocation.get();
        } catch (Throwable t) {
            return CompletableFuture.failedFuture(t);
        }
    }

    /**
     * Relays without a drain, so no drain bookkeeping happens.
     */
    public static ChunkResult<ChunkAccess> complete(
            ChunkAccess chunk,
            Throwable dependencyFailure,
            BiFunction<? super ChunkAccess, Throwable, ? extends ChunkResult<ChunkAccess>> ordinaryCompletion,
            Supplier<CompletableFuture<ChunkResult<ChunkAccess>>> targetFuture) {
        return complete(chunk, dependencyFailure, ordinaryCompletion, targetFuture,
                (Consumer<CrashReport>) DtcV4StructureStepFailure::relayFatal);
    }

    /**
     * Binds the server's fatal drain, if any, to the crash that this call relays.
     */
    public static ChunkResult<ChunkAccess> complete(
            ChunkAccess chunk,
            Throwable dependencyFailure,
            BiFunction<? super ChunkAccess, Throwable, ? extends ChunkResult<ChunkAccess>> ordinaryCompletion,
            Supplier<CompletableFuture<ChunkResult<ChunkAccess>>> targetFuture,
            MinecraftServer server) {
        // The drain is null when the server does not implement `FatalDrainAccess`; `relayFatal`
        // then skips all bookkeeping.
        var drain = server instanceof FatalDrainAccess access
                ? access.dtcCities$v4FatalDrain() : null;
        return complete(chunk, dependencyFailure, ordinaryCompletion, targetFuture,
                (Consumer<CrashReport>) report -> relayFatal(
                        report, DtcV4DelayedCrash::delayedCrash, drain));
    }

    private static void relayFatal(CrashReport report) {
        relayFatal(report, DtcV4DelayedCrash::delayedCrash);
    }

    static void relayFatal(
            CrashReport report,
            Supplier<Supplier<CrashReport>> delayedCrash) {
        relayFatal(report, delayedCrash, null);
    }

    static void relayFatal(
            CrashReport report,
            Supplier<Supplier<CrashReport>> delayedCrash,
            FatalDrain drain) {
        // Same monitor that `relayDelayCrash` takes, reentrantly, so reading the slot and
        // appending form one atomic step.
        synchronized (BlockableEventLoop.class) {
            // Read the volatile source slot exactly once for both branches.
            Supplier<CrashReport> existing = delayedCrash.get();
            // First report: the drain binds before publication and records the current suppressed
            // count as its baseline.
            if (existing == null) {
                if (drain != null) {
                    drain.bind(report);
                }
                DtcV4DelayedCrash.relayDelayCrash(report);
            } else {
                CrashReport current = existing.get();
                // Skips a report whose exception is already pending; `addSuppressed` rejects
                // adding an exception to itself.
                if (current.getException() != report.getException()) {
                    if (drain != null) {
                        // Bound to 0 suppressed: this append makes the count 1. If other code
                        // appended in between, the next check sees 2 not 1 and flags the failure.
                        drain.beforeScopedAppend(current);
                    }
                    DtcV4DelayedCrash.relayDelayCrash(report);
                    if (drain != null) {
                        drain.afterScopedAppend(current);
                    }
                }
            }
        }
    }

    /** Implemented by the server to expose its fatal drain. */
    public interface FatalDrainAccess {
        FatalDrain dtcCities$v4FatalDrain();
    }

    /**
     * Tracks the delayed crash that the scoped drain is bound to, whether it was propagated,
     * and whether every later append to it was accounted for.
     */
    public static final class FatalDrain {
        /**
         * Volatile because `checkFatalForDrain` reads it before taking the monitor.
         */
        private volatile CrashReport boundReport;
        private CrashReport propagatedReport;
        private int accountedSuppressed;
        private boolean unaccountedFailure;

        /**
         * Only the first bind takes effect; later reports cannot rebind the drain.
         */
        private void bind(CrashReport report) {
            if (boundReport == null) {
                boundReport = report;
                accountedSuppressed = report.getException().getSuppressed().length;
            }
        }

        private void beforeScopedAppend(CrashReport report) {
            if (boundReport == report
                    && report.getException().getSuppressed().length != accountedSuppressed) {
                unaccountedFailure = true;
            }
        }

        private void afterScopedAppend(CrashReport report) {
            if (boundReport == report) {
                accountedSuppressed++;
            }
        }

        private void propagated(CrashReport report) {
            if (boundReport == report) {
                propagatedReport = report;
            }
        }

        /**
         * Drains may be skipped only when the pending crash is the bound report, it was
         * propagated, and no append went unaccounted.
         */
        private boolean mayDrain(CrashReport current) {
            // Account for any append made since the last scoped append.
            beforeScopedAppend(current);
            return current != null
                    && current == boundReport
                    && current == propagatedReport
                    && !unaccountedFailure;
        }
    }

    /**
     * Skips the server drain once the bound fatal crash has been propagated and fully
     * accounted for; otherwise runs it.
     */
    public static void checkFatalForDrain(
            BlockableEventLoop<?> eventLoop,
            FatalDrain drain,
            Runnable privilegedDrain) {
        checkFatalForDrain(eventLoop, drain, privilegedDrain,
                DtcV4DelayedCrash::delayedCrash);
    }

    /**
     * Testable form that takes the delayed-crash slot as a supplier.
     */
    static void checkFatalForDrain(
            BlockableEventLoop<?> eventLoop,
            FatalDrain drain,
            Runnable privilegedDrain,
            Supplier<Supplier<CrashReport>> delayedCrash) {
        if (eventLoop instanceof MinecraftServer server) {
            boolean scopedWaiterMustWait = false;
            // The skip is considered only after the server has stopped and a report has been
            // bound.
            if (server.isStopped() && drain.boundReport != null) {
                synchronized (BlockableEventLoop.class) {
                    var current = delayedCrash.get();
                    scopedWaiterMustWait = current != null
                            && drain.mayDrain(current.get());
                }
            }
            // Returning here skips `privilegedDrain` entirely.
            if (scopedWaiterMustWait) {
                return;
            }
            try {
                privilegedDrain.run();
            } catch (ReportedException report) {
                if (!server.isStopped()) {
                    synchronized (BlockableEventLoop.class) {
                        drain.propagated(report.getReport());
                    }
                }
                throw report;
            }
        } else {
            // Non-server loops run the drain unchanged.
            privilegedDrain.run();
        }
    }

    /**
     * A null failure takes the ordinary path with a null throwable. Otherwise it builds a crash
     * report and returns the same error result that completes the target future.
     */
    static ChunkResult<ChunkAccess> complete(
            ChunkAccess chunk,
            Throwable dependencyFailure,
            BiFunction<? super ChunkAccess, Throwable, ? extends ChunkResult<ChunkAccess>> ordinaryCompletion,
            Supplier<CompletableFuture<ChunkResult<ChunkAccess>>> targetFuture,
            Consumer<CrashReport> relayFatal) {
        if (dependencyFailure == null) {
            return ordinaryCompletion.apply(chunk, null);
        }

        CrashReport report = CrashReport.forThrowable(
                dependencyFailure, "Exception chunk generation/loading");
        ChunkResult<ChunkAccess> result = ChunkResult.error(new FailureReason(report));
        // Complete the target future before relaying the crash.
        targetFuture.get().complete(result);
        relayFatal.accept(report);
        return result;
    }

    /**
     * Scoped failures are recognised by their `FailureReason` error type; other failures do not
     * count.
     */
    public static boolean isScopedFailure(ChunkResult<?> result) {
        return result instanceof ChunkResult.Fail<?> fail
                && fail.error() instanceof FailureReason;
    }

    /**
     * Completes the holder's futures up to the given status with a scoped failure result.
     */
    public static void completeDependentTarget(
            GenerationChunkHolder holder,
            ChunkStatus stage,
            ChunkResult<ChunkAccess> result) {
        // Results that are not scoped failures leave the holder's futures untouched.
        if (!isScopedFailure(result)) {
            return;
        }
        for (var entry : holder.getAllFutures()) {
            // Includes the given stage and every earlier one, and skips null futures; already
            // completed futures keep their value.
            if (!entry.getFirst().isAfter(stage) && entry.getSecond() != null) {
                entry.getSecond().complete(result);
            }
        }
    }

    /**
     * Returns null for any result that is not a scoped failure.
     */
    static CrashReport failureReport(ChunkResult<?> result) {
        return isScopedFailure(result)
                ? ((FailureReason) ((ChunkResult.Fail<?>) result).error()).report()
                : null;
    }

    /** Stable diagnostic message with typed access to the exact causal report. */
    private record FailureReason(CrashReport report) implements Supplier<String> {
        @Override
        public String get() {
            // Builds the message from the exception's `toString`, so it stays tied to the exact
            // causal report.
            return "DTC V4 STRUCTURE_STARTS failed: " + report.getException();
        }
    }
}
