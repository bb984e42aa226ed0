/*
 * Wraps a readiness gate, keyed by server, level and chunk map objects compared by identity, with
 * checks that tie each native generation task to one thread and one epoch. Binding events pass
 * straight through to the gate. A task first calls beforeFeatureLayer to get or check an epoch
 * token. It then opens a Scope with enterFeatureSchedule, and beforeGenerationFeature checks that
 * scope and token before asking the gate whether the FEATURES step may run. The per-thread scope
 * is the only mutable state held here, and every eligibility and materialization query answers
 * false.
 */
package com.ixnovik.cities.city.terrace.runtime;

import com.ixnovik.cities.city.terrace.execution.TerracedCityExecutionPlan;

import java.util.Collection;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.concurrent.Executor;

/**
 * Native generation-task runtime facade.
 *
 * <p>One singleton forwards bind/ready/fail/close events into the readiness
 * gate and binds terraced handling to the native generation {@code FEATURES}
 * step. Public facts remain false.</p>
 */
public final class TerracedChunkGenerationRuntime {
    /**
     * Runnable::run executes each submitted runnable inline on the submitting thread, so the
     * shared instance's gate gets a direct executor.
     */
    public static final TerracedChunkGenerationRuntime INSTANCE =
            new TerracedChunkGenerationRuntime(Runnable::run);

    /**
     * Type arguments are Object, so server, level and chunk map are handled here only as opaque
     * identities.
     */
    private final TerracedPlanReadinessGate<Object, Object, Object> gate;
    /**
     * Holds at most one open scope per thread for this runtime; enterFeatureSchedule rejects a
     * second one.
     */
    private final ThreadLocal<ActiveScope> activeScope = new ThreadLocal<>();

    /**
     * Package-private so other code in the package can supply a different wake executor; a null
     * executor fails at construction.
     */
    TerracedChunkGenerationRuntime(final Executor normalWakeExecutor) {
        this.gate = new TerracedPlanReadinessGate<>(Objects.requireNonNull(normalWakeExecutor, "normalWakeExecutor"));
    }

    public long bind(final Object server, final Object level, final Object chunkMap,
            final Collection<TerracedCityExecutionPlan.ChunkPosition> plannedChunks) {
        return this.gate.bind(server, level, chunkMap, plannedChunks);
    }

    public boolean ready(final Object server, final Object level, final Object chunkMap, final long epoch) {
        return this.gate.ready(server, level, chunkMap, epoch);
    }

    public boolean fail(final Object server, final Object level, final Object chunkMap,
            final long epoch, final Throwable failure) {
        return this.gate.fail(server, level, chunkMap, epoch, failure);
    }

    public boolean close(final Object server, final Object level, final Object chunkMap, final long epoch) {
        // The public close event maps onto the gate's closeBinding.
        return this.gate.closeBinding(server, level, chunkMap, epoch);
    }

    /**
     * Resolves the epoch for a task (pinning the current one if none was given)
     * and asks the gate for the before-layer decision.
     */
    public LayerBarrier beforeFeatureLayer(final Object task, final Object chunkMap,
            final TaskEpoch taskEpoch, final int neighborDistance, final int chunkX, final int chunkZ) {
        // Both arguments become identity keys in any token made here, so nulls are rejected up
        // front.
        Objects.requireNonNull(task, "task");
        Objects.requireNonNull(chunkMap, "chunkMap");
        final TaskEpoch epochToken;
        // With no token given, the gate's current epoch for this chunk map is pinned into a new
        // token; for example, a current epoch of 7 yields a token holding 7 for this task and
        // chunk map.
        if (taskEpoch == null) {
            final OptionalLong currentEpoch = this.gate.currentEpoch(chunkMap);
            // If the chunk map has no current epoch, no token is made and the gate is asked with
            // epoch 0.
            epochToken = currentEpoch.isPresent()
                    ? new TaskEpoch(this, task, chunkMap, currentEpoch.getAsLong())
                    : null;
        } else {
            // A supplied token must belong to this runtime, task and chunk map, or this throws
            // instead of returning a barrier.
            this.requireToken(taskEpoch, task, chunkMap);
            epochToken = taskEpoch;
        }
        final long epoch = epochToken == null ? 0L : epochToken.epoch;
        return new LayerBarrier(epochToken,
                this.gate.beforeFeatureLayer(chunkMap, epoch, neighborDistance, chunkX, chunkZ));
    }

    /** Installs a thread/identity scope around the task's FEATURES work. */
    public Scope enterFeatureSchedule(final Object task, final Object chunkMap, final TaskEpoch taskEpoch) {
        Objects.requireNonNull(task, "task");
        Objects.requireNonNull(chunkMap, "chunkMap");
        // A null token is allowed; the scope then carries none and the final guard asks the gate
        // with epoch 0.
        if (taskEpoch != null) {
            this.requireToken(taskEpoch, task, chunkMap);
        }
        // Checked before anything is set, so a rejected nested call leaves the outer scope in
        // place.
        if (this.activeScope.get() != null) {
            throw new IllegalStateException("Nested native FEATURES generation-task scope is forbidden");
        }

        // Records the calling thread; the returned Scope must be closed on this same thread,
        // typically with try-with-resources.
        final ActiveScope scope = new ActiveScope(Thread.currentThread(), task, chunkMap, taskEpoch);
        this.activeScope.set(scope);
        return new Scope(this, scope);
    }

    /** Final guard checked immediately before a FEATURES step runs. */
    public FeatureGuard beforeGenerationFeature(final Object server, final Object level, final Object chunkMap,
            final int chunkX, final int chunkZ) {
        Objects.requireNonNull(server, "server");
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(chunkMap, "chunkMap");

        final ActiveScope scope = this.activeScope.get();
        // A FEATURES step reached outside any task scope runs only while this chunk map has no
        // current epoch.
        if (scope == null) {
            // Without a task scope, pass only if no binding is active for this chunk map.
            if (this.gate.currentEpoch(chunkMap).isEmpty()) {
                return FeatureGuard.pass(false);
            }
            return FeatureGuard.reject(new IllegalStateException(
                    "Bound generation FEATURES reached the final guard without its native task scope"));
        }
        // Thread and chunk map are compared by reference against what enterFeatureSchedule
        // captured.
        if (scope.thread != Thread.currentThread() || scope.chunkMap != chunkMap) {
            return FeatureGuard.reject(new IllegalStateException("Generation FEATURES task scope has a different thread or chunk-map identity"));
        }

        long epoch = 0L;
        if (scope.taskEpoch != null) {
            // The token is checked again here, but a bad token becomes a rejected guard instead of
            // an exception.
            try {
                this.requireToken(scope.taskEpoch, scope.task, chunkMap);
                epoch = scope.taskEpoch.epoch;
            } catch (final RuntimeException rejection) {
                return FeatureGuard.reject(rejection);
            }
        }

        final TerracedPlanReadinessGate.FeatureDecision decision =
                this.gate.beforeFeature(server, level, chunkMap, epoch, chunkX, chunkZ);
        // A gate PASS keeps its ready-fence flag; any other outcome rejects with the gate's cause,
        // or a generic one if it gave none.
        if (decision.outcome() == TerracedPlanReadinessGate.FeatureOutcome.PASS) {
            return FeatureGuard.pass(decision.insideReadyFence());
        }
        return FeatureGuard.reject(decision.rejection()
                .orElseGet(() -> new IllegalStateException("Terraced FEATURES gate rejected without a cause")));
    }

    public int bindingCount() {
        return this.gate.bindingCount();
    }

    public boolean runtimeEligible() {
        return false;
    }

    public boolean authorizesMaterialization() {
        return false;
    }

    /**
     * All checks use reference equality. Epoch 0 stands for no token elsewhere in this class, so a
     * token must hold a positive epoch.
     */
    private void requireToken(final TaskEpoch taskEpoch, final Object task, final Object chunkMap) {
        if (taskEpoch.owner != this
                || taskEpoch.task != task
                || taskEpoch.chunkMap != chunkMap
                || taskEpoch.epoch <= 0L) {
            throw new IllegalStateException("Native generation task carries a foreign or invalid readiness epoch");
        }
    }

    private void closeScope(final ActiveScope scope) {
        // The thread-local slot is cleared before the check, so the calling thread's slot is
        // emptied even when the check then throws.
        final ActiveScope current = this.activeScope.get();
        this.activeScope.remove();
        if (current != scope || scope.thread != Thread.currentThread()) {
            throw new IllegalStateException("Native FEATURES generation-task scope closed from the wrong context");
        }
    }

    /** Epoch token pinned to one runtime, task and chunk map. */
    public static final class TaskEpoch {
        private final TerracedChunkGenerationRuntime owner;
        private final Object task;
        private final Object chunkMap;
        private final long epoch;

        private TaskEpoch(final TerracedChunkGenerationRuntime owner, final Object task,
                final Object chunkMap, final long epoch) {
            this.owner = owner;
            this.task = task;
            this.chunkMap = chunkMap;
            this.epoch = epoch;
        }

        public long epoch() {
            return this.epoch;
        }

        public boolean runtimeEligible() {
            return false;
        }

        public boolean authorizesMaterialization() {
            return false;
        }
    }

    /** Handle describing a before-layer barrier decision. */
    public static final class LayerBarrier {
        private final TaskEpoch taskEpoch;
        private final TerracedPlanReadinessGate.LayerDecision decision;

        private LayerBarrier(final TaskEpoch taskEpoch, final TerracedPlanReadinessGate.LayerDecision decision) {
            this.taskEpoch = taskEpoch;
            this.decision = Objects.requireNonNull(decision, "decision");
        }

        /**
         * Empty when no token was given and the chunk map had no current epoch.
         */
        public Optional<TaskEpoch> taskEpoch() {
            return Optional.ofNullable(this.taskEpoch);
        }

        public TerracedPlanReadinessGate.LayerDecision decision() {
            return this.decision;
        }

        public boolean runtimeEligible() {
            return false;
        }

        public boolean authorizesMaterialization() {
            return false;
        }
    }

    /** Closeable thread/task scope handle. */
    public static final class Scope implements AutoCloseable {
        private final TerracedChunkGenerationRuntime owner;
        private final ActiveScope state;
        /**
         * Guards only against a second close of this handle; the scope check itself runs in
         * closeScope.
         */
        private boolean closed;

        private Scope(final TerracedChunkGenerationRuntime owner, final ActiveScope state) {
            this.owner = owner;
            this.state = state;
        }

        @Override
        public void close() {
            if (this.closed) {
                throw new IllegalStateException("Native FEATURES generation-task scope was closed twice");
            }
            // Set before closeScope runs, so if the context check throws, a retry reports a double
            // close.
            this.closed = true;
            this.owner.closeScope(this.state);
        }
    }

    /** Immutable guard decision. */
    public static final class FeatureGuard {
        /**
         * Passing decisions carry no state beyond the ready-fence flag, so two shared instances
         * cover both cases.
         */
        private static final FeatureGuard PASS_OUTSIDE = new FeatureGuard(true, false, null);
        private static final FeatureGuard PASS_READY = new FeatureGuard(true, true, null);

        private final boolean permitted;
        private final boolean insideReadyFence;
        private final Throwable rejection;

        private FeatureGuard(final boolean permitted, final boolean insideReadyFence, final Throwable rejection) {
            this.permitted = permitted;
            this.insideReadyFence = insideReadyFence;
            this.rejection = rejection;
        }

        private static FeatureGuard pass(final boolean insideReadyFence) {
            return insideReadyFence ? PASS_READY : PASS_OUTSIDE;
        }

        /**
         * A rejection always carries a non-null cause and is never inside the ready fence.
         */
        private static FeatureGuard reject(final Throwable rejection) {
            return new FeatureGuard(false, false, Objects.requireNonNull(rejection, "rejection"));
        }

        public boolean permitted() {
            return this.permitted;
        }

        public boolean insideReadyFence() {
            return this.insideReadyFence;
        }

        public Optional<Throwable> rejection() {
            return Optional.ofNullable(this.rejection);
        }

        public boolean runtimeEligible() {
            return false;
        }

        public boolean authorizesMaterialization() {
            return false;
        }
    }

    /**
     * Snapshot taken when a scope is entered, which beforeGenerationFeature and closeScope check
     * against the current call.
     */
    private static final class ActiveScope {
        private final Thread thread;
        private final Object task;
        private final Object chunkMap;
        private final TaskEpoch taskEpoch;

        private ActiveScope(final Thread thread, final Object task, final Object chunkMap,
                final TaskEpoch taskEpoch) {
            this.thread = thread;
            this.task = task;
            this.chunkMap = chunkMap;
            this.taskEpoch = taskEpoch;
        }
    }
}
