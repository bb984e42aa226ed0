// Stand-in for Minecraft 1.21.1 (net.minecraft.util.thread.ProcessorMailbox): a named task mailbox that runs its tasks one after another on its executor.
package net.minecraft.util.thread;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

public class ProcessorMailbox<T extends Runnable> implements Runnable {
    private final Queue<T> queue = new ConcurrentLinkedQueue<>();
    private final AtomicBoolean scheduled = new AtomicBoolean();
    private final Executor dispatcher;
    private final String name;

    public ProcessorMailbox(Executor dispatcher, String name) {
        this.dispatcher = dispatcher;
        this.name = name;
    }

    public static <T extends Runnable> ProcessorMailbox<T> create(Executor dispatcher, String name) {
        return new ProcessorMailbox<>(dispatcher, name);
    }

    /** Queues the task; the mailbox is handed to its executor unless it is already scheduled. */
    public void tell(T task) {
        queue.add(task);
        registerForExecution();
    }

    /** Runs the queued tasks, then hands the mailbox on again if more came in meanwhile. */
    @Override
    public void run() {
        try {
            while (pollTask()) {
            }
        } finally {
            setAsIdle();
            registerForExecution();
        }
    }

    private boolean pollTask() {
        Runnable task = queue.poll();
        if (task == null) {
            return false;
        }
        task.run();
        return true;
    }

    private void setAsIdle() {
        scheduled.set(false);
    }

    private void registerForExecution() {
        if (!queue.isEmpty() && scheduled.compareAndSet(false, true)) {
            dispatcher.execute(this);
        }
    }
}
