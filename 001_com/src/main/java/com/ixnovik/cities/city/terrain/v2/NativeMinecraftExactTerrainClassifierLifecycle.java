/*
 * Ties one classifier to one server run and to the resource set that produced it, and hands
 * callers epoch-checked wrappers around it. Each lifecycle event goes to a shared, synchronized
 * state object. The initial data load is captured, then bound when the server is about to start,
 * which yields an EpochToken. A live reload invalidates that epoch, and the matching completion
 * issues the next one. pinForGeneration turns the current token into a GenerationSnapshot that
 * counts against a pin budget, and the snapshot can classify cells and finalize Publications, each
 * of which re-checks that its epoch is still active on every access.
 */
package com.ixnovik.cities.city.terrain.v2;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

/**
 * Binds one NativeMinecraftExactTerrainCellClassifier root to a single server
 * lifecycle and to the reloadable server resources that produced it.
 *
 * <p>Runtime eligibility and materialization authorization remain false,
 * including when internal pins and publication wrappers are acquired or
 * released.</p>
 */
public final class NativeMinecraftExactTerrainClassifierLifecycle<S, R> implements AutoCloseable {
    /**
     * Both defaults equal the largest budget the state constructor accepts, since it rejects
     * values outside 1..65,536.
     */
    public static final int MAX_EPOCHS_PER_LIFECYCLE = 65_536;
    public static final int MAX_CONCURRENT_GENERATION_SNAPSHOTS = 65_536;

    private final NativeMinecraftExactTerrainClassifierLifecycleState<NativeMinecraftExactTerrainCellClassifier> state;

    public NativeMinecraftExactTerrainClassifierLifecycle() {
        // The numbering starts at epoch 1 because the state rejects any first epoch that is zero
        // or negative.
        this(MAX_EPOCHS_PER_LIFECYCLE, MAX_CONCURRENT_GENERATION_SNAPSHOTS, 1L);
    }

    /**
     * This constructor is package-private so code in this package can choose budgets and the first
     * epoch number, within the same bounds the state enforces.
     */
    NativeMinecraftExactTerrainClassifierLifecycle(int epochBudget, int pinBudget, long nextEpoch) {
        this.state = new NativeMinecraftExactTerrainClassifierLifecycleState<>(epochBudget, pinBudget, nextEpoch);
    }

    public void captureInitialServerDataLoad(
            Object initialAttemptToken,
            R completedResources,
            NativeMinecraftExactTerrainCellClassifier classifier
    ) {
        // The classifier is null-checked before rootSha256() is called on it. Its root is passed
        // on separately so the state can check it is 64 lowercase hex characters without knowing
        // the classifier type.
        java.util.Objects.requireNonNull(classifier, "classifier");
        state.initialServerDataLoad(
                initialAttemptToken,
                completedResources,
                classifier,
                classifier.rootSha256()
        );
    }

    /**
     * This succeeds only after captureInitialServerDataLoad, with the very same token and
     * resources objects (compared by identity, not equals). Any mismatch moves the state to FAILED
     * and throws.
     */
    public EpochToken bindServerAboutToStart(S server, Object initialAttemptToken, R activeResources) {
        return new EpochToken(
                this,
                state.serverAboutToStart(server, initialAttemptToken, activeResources)
        );
    }

    /**
     * Dropping the capture returns the state to NEW, so a fresh initial capture can follow; a
     * different token object fails the lifecycle.
     */
    public void discardInitialServerDataLoad(Object initialAttemptToken) {
        state.initialServerDataLoadDiscarded(initialAttemptToken);
    }

    /**
     * The current epoch is invalidated at once, so open snapshots and publications start throwing
     * before the new classifier arrives.
     */
    public void beginLiveReload(S server, R activeResources, Object reloadAttemptToken) {
        state.liveReloadStarted(server, activeResources, reloadAttemptToken);
    }

    /**
     * This must follow beginLiveReload with the same server and token objects, and it issues the
     * next epoch number.
     */
    public EpochToken completeLiveServerDataLoad(
            S server,
            Object reloadAttemptToken,
            R completedResources,
            NativeMinecraftExactTerrainCellClassifier classifier
    ) {
        java.util.Objects.requireNonNull(classifier, "classifier");
        return new EpochToken(this, state.liveServerDataLoad(
                server,
                reloadAttemptToken,
                completedResources,
                classifier,
                classifier.rootSha256()
        ));
    }

    /**
     * A matching failure leaves the lifecycle FAILED for good; only serverStopped or close move it
     * on, to CLOSED.
     */
    public void failLiveReload(S server, Object reloadAttemptToken, Throwable cause) {
        state.liveReloadFailed(server, reloadAttemptToken, cause);
    }

    /**
     * The state accepts the pin only if the token is the current active epoch and the server and
     * resources match it by identity. The pin count it raises is lowered once by
     * GenerationSnapshot.close.
     */
    public GenerationSnapshot pinForGeneration(S server, R activeResources, EpochToken expected) {
        java.util.Objects.requireNonNull(expected, "expected epoch");
        if (expected.owner != this) {
            throw new IllegalStateException(
                    "Classifier epoch belongs to another lifecycle"
            );
        }
        NativeMinecraftExactTerrainClassifierLifecycleState.EpochBinding<
                NativeMinecraftExactTerrainCellClassifier> binding =
                state.pin(server, activeResources, expected.binding);
        return new GenerationSnapshot(this, binding);
    }

    public void serverStopped(S server) {
        state.serverStopped(server);
    }

    @Override
    public void close() {
        state.close();
    }

    /**
     * These are constant false whatever the phase.
     */
    public boolean runtimeEligible() {
        return false;
    }

    public boolean authorizesMaterialization() {
        return false;
    }

    /**
     * Test-only views of the shared state.
     */
    NativeMinecraftExactTerrainClassifierLifecycleState.Phase phaseForTesting() {
        return state.phase();
    }

    int livePinsForTesting() {
        return state.livePins();
    }

    /**
     * This is reached only from GenerationSnapshot.close after its closed flag flips, so each
     * snapshot gives back its pin once.
     */
    private void release(GenerationSnapshot snapshot) {
        if (snapshot.owner != this) {
            throw new IllegalStateException(
                    "Classifier snapshot belongs to another lifecycle"
            );
        }
        state.release(snapshot.binding);
    }

    private <T> Publication<T> finalizePublication(
            GenerationSnapshot snapshot,
            Supplier<? extends T> resultFactory
    ) {
        if (snapshot.owner != this) {
            throw new IllegalStateException(
                    "Classifier snapshot belongs to another lifecycle"
            );
        }
        // The state calls the closed-flag check before and after resultFactory runs, so a snapshot
        // closed by another thread during the factory call causes the result to be rejected.
        return state.<T, Publication<T>>finalizePublication(
                snapshot.binding,
                () -> !snapshot.closed.get(),
                resultFactory,
                binding -> new Publication<>(this, binding)
        );
    }

    private <T, U> U usePublication(
            Publication<T> publication,
            Function<? super T, ? extends U> use
    ) {
        if (publication.owner != this) {
            throw new IllegalStateException(
                    "Classifier publication belongs to another lifecycle"
            );
        }
        return state.usePublication(publication.binding, use);
    }

    /**
     * The getters of this opaque epoch handle do not check activity, so they still answer after
     * the epoch is invalidated.
     */
    public static final class EpochToken {
        private final NativeMinecraftExactTerrainClassifierLifecycle<?, ?> owner;
        private final NativeMinecraftExactTerrainClassifierLifecycleState.EpochBinding<
                NativeMinecraftExactTerrainCellClassifier> binding;

        private EpochToken(
                NativeMinecraftExactTerrainClassifierLifecycle<?, ?> owner,
                NativeMinecraftExactTerrainClassifierLifecycleState.EpochBinding<
                        NativeMinecraftExactTerrainCellClassifier> binding
        ) {
            this.owner = owner;
            this.binding = binding;
        }

        public long epoch() {
            return binding.epoch();
        }

        public String classifierRootSha256() {
            return binding.classifierRootSha256();
        }

        public String bindingRootSha256() {
            return binding.bindingRootSha256();
        }

        public boolean runtimeEligible() {
            return false;
        }

        public boolean authorizesMaterialization() {
            return false;
        }
    }

    /**
     * Holds one pin from pinForGeneration until closed and delegates classification to the epoch's
     * classifier.
     */
    public static final class GenerationSnapshot
            implements ExactTerrainCellClassifier, AutoCloseable {
        private final NativeMinecraftExactTerrainClassifierLifecycle<?, ?> owner;
        private final NativeMinecraftExactTerrainClassifierLifecycleState.EpochBinding<
                NativeMinecraftExactTerrainCellClassifier> binding;
        private final AtomicBoolean closed = new AtomicBoolean();

        private GenerationSnapshot(
                NativeMinecraftExactTerrainClassifierLifecycle<?, ?> owner,
                NativeMinecraftExactTerrainClassifierLifecycleState.EpochBinding<
                        NativeMinecraftExactTerrainCellClassifier> binding
        ) {
            this.owner = owner;
            this.binding = binding;
        }

        /**
         * epoch() does no liveness check, unlike the root getters below.
         */
        public long epoch() {
            return binding.epoch();
        }

        @Override
        public String rootSha256() {
            requireLive();
            return binding.classifierRootSha256();
        }

        public String bindingRootSha256() {
            requireLive();
            return binding.bindingRootSha256();
        }

        /**
         * Liveness is checked again after the state's source check, so a snapshot closed meanwhile
         * still throws.
         */
        public void requireSource(Object server, Object reloadableServerResources) {
            requireLive();
            owner.state.requireSource(server, reloadableServerResources, binding);
            requireLive();
        }

        @Override
        public ExactTerrainPatch.CellFacts classify(
                BlockGetter level,
                BlockPos position,
                BlockState state,
                FluidState fluidState
        ) {
            // Checking before and after classify means facts computed while a reload or stop
            // invalidated the epoch are thrown away with an exception instead of returned.
            requireLive();
            ExactTerrainPatch.CellFacts facts = binding.classifier()
                    .classify(level, position, state, fluidState);
            requireLive();
            return facts;
        }

        public <T> Publication<T> finalizePublication(Supplier<? extends T> resultFactory) {
            return owner.finalizePublication(this, resultFactory);
        }

        public boolean runtimeEligible() {
            return false;
        }

        public boolean authorizesMaterialization() {
            return false;
        }

        @Override
        public void close() {
            // compareAndSet makes close idempotent, so concurrent or repeated closes release the
            // pin only once.
            if (closed.compareAndSet(false, true)) {
                owner.release(this);
            }
        }

        /**
         * A snapshot is stale once its own flag is set or its binding was invalidated by a reload,
         * failure, stop or close.
         */
        private void requireLive() {
            if (closed.get() || !binding.isActive()) {
                throw new IllegalStateException(
                        "Classifier generation snapshot is closed or stale"
                );
            }
        }
    }

    public static final class Publication<T> {
        private final NativeMinecraftExactTerrainClassifierLifecycle<?, ?> owner;
        private final NativeMinecraftExactTerrainClassifierLifecycleState.PublicationBinding<
                NativeMinecraftExactTerrainCellClassifier, T> binding;

        private Publication(
                NativeMinecraftExactTerrainClassifierLifecycle<?, ?> owner,
                NativeMinecraftExactTerrainClassifierLifecycleState.PublicationBinding<
                        NativeMinecraftExactTerrainCellClassifier, T> binding
        ) {
            this.owner = owner;
            this.binding = binding;
        }

        /**
         * Even plain metadata goes through use, so these getters throw once the epoch is no longer
         * active.
         */
        public long epoch() {
            return use(
                    ignored -> binding.epochBinding().epoch()
            );
        }

        public String classifierRootSha256() {
            return use(
                    ignored -> binding.epochBinding().classifierRootSha256()
            );
        }

        public String bindingRootSha256() {
            return use(
                    ignored -> binding.epochBinding().bindingRootSha256()
            );
        }

        /**
         * The transformation runs while the state's lock is held, so lifecycle transitions from
         * other threads wait until it returns.
         */
        public <U> U use(Function<? super T, ? extends U> transformation) {
            return owner.usePublication(this, transformation);
        }

        public boolean runtimeEligible() {
            return false;
        }

        public boolean authorizesMaterialization() {
            return false;
        }
    }
}
