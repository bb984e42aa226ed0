// Stand-in for Minecraft 1.21.1 (net.minecraft.util.thread.BlockableEventLoop): an executor bound to one thread that runs its queued tasks.
package net.minecraft.util.thread;

import java.util.concurrent.Executor;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

public abstract class BlockableEventLoop<R extends Runnable> implements Executor {
    /** A crash a worker thread hands to the server loop (a newer host's slot, read by the pack's accessor mixin). */
    private static volatile java.util.function.Supplier<net.minecraft.CrashReport> delayedCrash;

    public abstract boolean isSameThread();

    /** The loop's queued tasks. */
    protected abstract java.util.Queue<? extends Runnable> pendingRunnables();

    /** Runs one queued task; false when none is queued. */
    public boolean pollTask() {
        Runnable task = pendingRunnables().poll();
        if (task == null) {
            return false;
        }
        task.run();
        return true;
    }

    /** Runs queued tasks until the condition holds, waiting briefly whenever the queue is empty. */
    public void managedBlock(BooleanSupplier isDone) {
        while (!isDone.getAsBoolean()) {
            if (!pollTask()) {
                LockSupport.parkNanos(100_000L);
            }
        }
    }
}
