package de.quavero.settlements.runtime.worldgen.v9.facts;

import de.calsator.world.port211.ServerDataLoad;
import de.quavero.settlements.runtime.reload.DtcAnalysisEpochStore;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ReloadableServerResources;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.event.level.LevelEvent;

/**
 * Server-session-scoped capabilities for successful datapack load generations.
 */
final class V9RuntimeLoadGenerationCoordinator {
    /**
     * Written into both the generation-root and the dimension-root encodings right after the
     * domain text. Changing this number therefore changes every root computed afterwards, even for
     * identical session, generation and attempt ordinals.
     */
    public static final int CANONICAL_FORMAT_VERSION = 8;
    /**
     * Declared above AUTHORITY_REVISION_HASH for a reason. Static fields initialise in text order,
     * and sha256Text reaches sha256, which uses HEX. Moving this line below would leave HEX null
     * during that computation and fail class initialisation.
     */
    private static final HexFormat HEX = HexFormat.of();
    /**
     * Hex SHA-256 of a fixed text, computed once when the class loads. Because requireSha256
     * demands exactly 64 lowercase hex characters elsewhere, this value is written by writeText as
     * a 4-byte length followed by 64 ASCII bytes in both root encodings.
     */
    public static final String AUTHORITY_REVISION_HASH = sha256Text("");
    /**
     * First length-prefixed field of a generation root. It differs from DIMENSION_DOMAIN in its
     * bytes while having the same 41-byte length, so a generation encoding and a dimension
     * encoding never start with the same byte sequence.
     */
    private static final String GENERATION_DOMAIN = "DTC-V9-RUNTIME-LOAD-GENERATION-CAPABILITY";
    private static final String DIMENSION_DOMAIN = "DTC-V9-RUNTIME-DIMENSION-CLAIM-CAPABILITY";

    /**
     * Identity token that marks the production state machine. It must be initialised before
     * INSTANCE, because building INSTANCE runs the stateMachine field initialiser that captures
     * this value. If the order were swapped, the machine would capture null and
     * isProductionAuthority would stay false for good.
     */
    private static final ProductionIssuanceKey PRODUCTION_ISSUANCE_KEY =
            new ProductionIssuanceKey();
    /**
     * The single coordinator instance. StateMachine.isProductionAuthority compares a machine
     * against INSTANCE.stateMachine by identity, so this object decides which machine may touch
     * the analysis epoch store.
     */
    private static final V9RuntimeLoadGenerationCoordinator INSTANCE =
            new V9RuntimeLoadGenerationCoordinator();
    /**
     * Holds all session, attempt, generation, publication and claim data. Because it is built with
     * the production key and is INSTANCE's own machine, it is the only machine whose commits look
     * up catalog epochs, capture registry snapshots and compile pack locks.
     */
    private final StateMachine stateMachine = new StateMachine(PRODUCTION_ISSUANCE_KEY);

    private V9RuntimeLoadGenerationCoordinator() {
        // Singleton with a private construction door.
    }

    static V9RuntimeLoadGenerationCoordinator get() {
        return INSTANCE;
    }

    /**
     * Starts a fresh session and returns its ordinal, which rises by one on each call for as long
     * as the singleton lives, for example 1 and then 2. Any active session is replaced outright,
     * so its publication, claims and capabilities stop validating.
     */
    long beginServerSession() {
        return stateMachine.beginServerSession();
    }

    /**
     * Drops the active session but keeps the session counter. Capabilities from the dropped
     * session fail with NO_ACTIVE_SESSION until another session starts, and with
     * INVALIDATED_SESSION afterwards.
     */
    void endServerSession() {
        stateMachine.endServerSession();
    }

    V9RuntimeLoadGenerationReloadListener createReloadListener(
            final ReloadableServerResources ownerResources) {
        Objects.requireNonNull(ownerResources, "reloadable server resources");
        // Opening the attempt first makes it the session's latest attempt, so stages from any
        // earlier attempt become stale for commit. This throws IllegalStateException when no
        // session has begun, before any listener is built or retained.
        final ReloadAttempt attempt = stateMachine.openReload(ownerResources);
        final V9RuntimeLoadGenerationReloadListener listener =
                new V9RuntimeLoadGenerationReloadListener(
                        this,
                        ownerResources,
                        attempt);
        // Keyed by the exact resources object so that the tag hook and the loader tail can find
        // this listener again. Because WeakHashMap matches keys with equals, retainedListener also
        // checks the listener's own owner and coordinator by identity before using it.
        retainedListeners.put(ownerResources, listener);
        return listener;
    }

    /**
     * Weak keys let an entry disappear once its ReloadableServerResources is no longer strongly
     * reachable. The synchronized wrapper serialises puts and gets that may come from different
     * threads.
     */
    private final Map<ReloadableServerResources, V9RuntimeLoadGenerationReloadListener>
            retainedListeners = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Hook run when tags are applied for a data load. A null load, missing resources, registries
     * that are not frozen, no matching retained listener, or a listener that refuses the
     * observation each trigger invalidation. Invalidation raises the generation and clears any
     * publication instead of simply returning.
     */
    void observeTagsApplied(final ServerDataLoad load) {
        if (load == null || load.getServerResources() == null) {
            stateMachine.invalidateUntrustedSuccessfulReload();
            return;
        }
        final ReloadableServerResources owner = load.getServerResources();
        // Only a frozen RegistryAccess is accepted, and the pattern binding passes the frozen view
        // straight to the listener. A writable view is treated as untrusted.
        if (!(load.getRegistries() instanceof RegistryAccess.Frozen registries)) {
            stateMachine.invalidateUntrustedSuccessfulReload();
            return;
        }
        final V9RuntimeLoadGenerationReloadListener listener =
                retainedListener(owner);
        if (listener == null || !listener.observeTagsApplied(registries)) {
            stateMachine.invalidateUntrustedSuccessfulReload();
        }
    }

    /**
     * Loader-tail entry for the first load of a world. Here the manager handed on may be a
     * different object from the staged one, and the commit can only publish generation 1.
     */
    CommitResult finishObservedReload(
            final ReloadableServerResources ownerResources,
            final Object preparedResourceManager) {
        return finishObservedReloadExact(
                ownerResources,
                preparedResourceManager,
                true);
    }

    /**
     * Loader-tail entry for later reloads. The prepared manager must be the very object the
     * listener staged, otherwise the reload is invalidated and rejected.
     */
    CommitResult finishObservedSubsequentReload(
            final ReloadableServerResources ownerResources,
            final Object preparedResourceManager) {
        return finishObservedReloadExact(
                ownerResources,
                preparedResourceManager,
                false);
    }

    /**
     * Shared tail logic: it resolves the retained listener and its tag observation, then commits
     * through the state machine. Each precondition failure here first invalidates the trusted
     * reload and then rejects. Rejections produced inside commitExact before the stage is reserved
     * leave state unchanged.
     */
    private CommitResult finishObservedReloadExact(
            final ReloadableServerResources ownerResources,
            final Object preparedResourceManager,
            final boolean initialHandoff) {
        // The prepared manager arrives typed as Object, so this instanceof both checks its type
        // and rejects null.
        if (ownerResources == null
                || !(preparedResourceManager instanceof ResourceManager
                resourceManager)) {
            stateMachine.invalidateUntrustedSuccessfulReload();
            return CommitResult.rejected(CommitPhase.PRECONDITION,
                    CommitRejection.MALFORMED_EVENT,
                    "exact reloadable resources and resource manager are "
                            + "required at the loader tail");
        }
        final V9RuntimeLoadGenerationReloadListener listener =
                retainedListener(ownerResources);
        if (listener == null) {
            stateMachine.invalidateUntrustedSuccessfulReload();
            return CommitResult.rejected(CommitPhase.PRECONDITION,
                    CommitRejection.WRONG_RETAINED_LISTENER,
                    "the loader tail does not retain the exact v9 listener");
        }
        final V9RuntimeLoadGenerationReloadListener.TagsObservation observation =
                listener.tagsObservation();
        // A listener that never saw a successful tag application has no observation, and nothing
        // can be committed for it.
        if (observation == null) {
            stateMachine.invalidateUntrustedSuccessfulReload();
            return CommitResult.rejected(CommitPhase.STAGE,
                    CommitRejection.STAGE_NOT_APPLIED,
                    "the loader tail has no exact successful tag observation");
        }
        final StageResult stage = observation.stageResult();
        // Compared by identity. True means the loader hands on a different ResourceManager object
        // than the one the listener staged.
        final boolean resourceManagerHandoff =
                stage.resourceManager() != preparedResourceManager;
        // Only the initial path may hand off the manager. This early check also invalidates,
        // whereas the same check inside commitExact would only reject.
        if (resourceManagerHandoff && !initialHandoff) {
            stateMachine.invalidateUntrustedSuccessfulReload();
            return CommitResult.rejected(CommitPhase.PRECONDITION,
                    CommitRejection.WRONG_RELOAD_RESOURCES,
                    "only the initial Create World loader tail may hand off "
                            + "its staged ResourceManager identity");
        }
        // The initial path passes the prepared manager explicitly so that commitExact can see and
        // allow the handoff. The later path lets commitExact default the prepared manager to the
        // staged one, so no handoff can appear there.
        if (initialHandoff) {
            return stateMachine.commitExactInitialG1(
                    ownerResources,
                    observation.registries(),
                    listener,
                    stage,
                    (ResourceManager) preparedResourceManager);
        }
        return stateMachine.commitExact(
                ownerResources,
                observation.registries(),
                listener,
                stage);
    }

    /**
     * Builds a read-only diagnostic view of the initial promotion. It changes no state and accepts
     * nulls at every step; absent objects show as NONE, and a missing stage shows as NOT_APPLIED.
     */
    InitialPromotionObservation inspectInitialPromotion(
            final ReloadableServerResources resources,
            final Object preparedResourceManager) {
        final V9RuntimeLoadGenerationReloadListener listener =
                resources == null ? null : retainedListener(resources);
        final V9RuntimeLoadGenerationReloadListener.TagsObservation observation =
                listener == null ? null : listener.tagsObservation();
        // Prefers the stage carried by the tag observation. It falls back to the listener's
        // applied stage when no tags have been observed yet, and to null when there is no
        // listener.
        final StageResult stage =
                observation != null
                        ? observation.stageResult()
                        : (listener == null ? null : listener.appliedStage());
        final SessionAttemptDiagnostic attempt =
                stateMachine.currentSessionAttemptForDiagnostics();
        final DtcAnalysisEpochStore epochStore =
                DtcAnalysisEpochStore.get();
        // True when the epoch store holds a staged epoch under the prepared manager, or under the
        // resources owner paired with the staged manager. These mirror the two lookups commitExact
        // uses for the plain case and the handoff case. The value is false whenever the prepared
        // value is not a ResourceManager.
        final boolean hasStagedCatalogEpoch =
                preparedResourceManager instanceof ResourceManager manager
                        && (epochStore.stagedForPromotion(manager).isPresent()
                        || (stage != null
                        && epochStore.stagedForInitialRuntimeOwner(
                        resources,
                        stage.resourceManager()).isPresent()));
        return new InitialPromotionObservation(
                attempt.sessionOrdinal(),
                attempt.reloadAttemptOrdinal(),
                identityOf(listener),
                identityOf(resources),
                identityOf(preparedResourceManager),
                identityOf(resources),
                observation != null,
                identityOf(observation == null
                        ? null
                        : observation.registries()),
                stage == null
                        ? StageStatus.NOT_APPLIED
                        : stage.status(),
                hasStagedCatalogEpoch);
    }

    /**
     * Lets callers outside the tail force the same invalidation used for untrusted tails. The
     * generation rises by one, and the publication and claimed dimensions are cleared, provided a
     * session exists.
     */
    void invalidateSuccessfulTail() {
        stateMachine.invalidateUntrustedSuccessfulReload();
    }

    /**
     * Load-generation state. Only the singleton coordinator's machine, built with
     * the production issuance key, acts as the production authority; other
     * instances never touch the analysis epoch store.
     */
    static final class StateMachine {
        /**
         * Single atomic snapshot of all machine state. Every change builds a new State and swaps
         * it in with compareAndSet, retrying when another thread changed it first. The machine
         * starts with session counter 0 and no session.
         */
        private final AtomicReference<State> state =
                new AtomicReference<>(new State(0L, null));

        /**
         * Fair read-write lock. Session changes, invalidations and commits take the write side.
         * Publication leases keep the read side until they are closed, so a generation cannot
         * change while any lease is open.
         */
        private final ReentrantReadWriteLock publicationLock =
                new ReentrantReadWriteLock(true);

        /**
         * Null for machines built through the no-argument constructor.
         */
        private final ProductionIssuanceKey productionIssuanceKey;

        /**
         * Builds a machine that can never be the production authority. Its commits skip the epoch
         * store and the compilers, and its ports carry a null snapshot and a null pack lock.
         */
        StateMachine() {
            this.productionIssuanceKey = null;
        }

        private StateMachine(final ProductionIssuanceKey productionIssuanceKey) {
            this.productionIssuanceKey = productionIssuanceKey;
        }

        /**
         * Both checks are needed. The key shows the machine came through the private constructor,
         * and the INSTANCE comparison rules out any second machine built with that same key.
         */
        private boolean isProductionAuthority() {
            return productionIssuanceKey == PRODUCTION_ISSUANCE_KEY
                    && INSTANCE.stateMachine == this;
        }

        /**
         * Runs under the write lock, yet still uses a compare-and-set loop, because openReload and
         * claimExact change state without taking the lock.
         */
        long beginServerSession() {
            final Lock writeLock = publicationLock.writeLock();
            writeLock.lock();
            try {
                while (true) {
                    final State previous = state.get();
                    final long sessionOrdinal;
                    try {
                        // Overflow past Long.MAX_VALUE throws instead of wrapping, so a session
                        // ordinal is never reused while this machine lives.
                        sessionOrdinal = Math.addExact(
                                previous.lastSessionOrdinal(),
                                1L);
                    } catch (ArithmeticException arithmeticException) {
                        throw new IllegalStateException(
                                "v9 runtime session ordinal exhausted",
                                arithmeticException);
                    }
                    final State next = new State(
                            sessionOrdinal,
                            Session.initial(sessionOrdinal));
                    if (state.compareAndSet(previous, next)) {
                        return sessionOrdinal;
                    }
                }
            } finally {
                writeLock.unlock();
            }
        }

        void endServerSession() {
            final Lock writeLock = publicationLock.writeLock();
            writeLock.lock();
            try {
                while (true) {
                    final State previous = state.get();
                    // Without an active session there is nothing to end, and the state is left
                    // unchanged.
                    if (previous.session() == null) {
                        return;
                    }
                    final State next = new State(
                            previous.lastSessionOrdinal(),
                            null);
                    if (state.compareAndSet(previous, next)) {
                        return;
                    }
                }
            } finally {
                writeLock.unlock();
            }
        }

        /**
         * Returns the manager of the current publication. It returns null when there is no session
         * or nothing is currently published.
         */
        ResourceManager publishedResourceManagerForTests() {
            final Session session = state.get().session();
            final PublishedGeneration published =
                    session == null ? null : session.published();
            return published == null ? null : published.resourceManager();
        }

        /**
         * Raises the generation by one and clears the publication and the claimed dimensions. The
         * bound server and the attempt ordinals are kept. For example, at generation 3 this moves
         * to 4, so every capability and port carrying 3 fails validation from then on.
         */
        void invalidateUntrustedSuccessfulReload() {
            final Lock writeLock = publicationLock.writeLock();
            writeLock.lock();
            try {
                while (true) {
                    final State previous = state.get();
                    final Session session = previous.session();
                    // Invalidation with no session is a no-op.
                    if (session == null) {
                        return;
                    }
                    final long loadGeneration;
                    try {
                        loadGeneration = Math.addExact(
                                session.loadGeneration(),
                                1L);
                    } catch (ArithmeticException arithmeticException) {
                        // At Long.MAX_VALUE the counter cannot advance, so the whole session is
                        // dropped instead. The loop continues only when this compareAndSet lost a
                        // race.
                        if (state.compareAndSet(
                                previous,
                                new State(previous.lastSessionOrdinal(), null))) {
                            return;
                        }
                        continue;
                    }
                    final State next = new State(
                            previous.lastSessionOrdinal(),
                            session.withInvalidated(loadGeneration));
                    if (state.compareAndSet(previous, next)) {
                        return;
                    }
                }
            } finally {
                writeLock.unlock();
            }
        }

        /**
         * Runs without the write lock and relies on the compare-and-set loop alone. Each call
         * yields the previous attempt ordinal plus one, so the first reload of a session gets 1.
         * The new attempt becomes the only one whose stage can still commit.
         */
        ReloadAttempt openReload(final Object ownerResources) {
            Objects.requireNonNull(ownerResources, "reload resources identity");
            while (true) {
                final State previous = state.get();
                final Session session = previous.session();
                if (session == null) {
                    throw new IllegalStateException(
                            "begin the v9 runtime server session before registering reload listeners");
                }
                final long attemptOrdinal;
                try {
                    attemptOrdinal = Math.addExact(
                            session.lastAttemptOrdinal(),
                            1L);
                } catch (ArithmeticException arithmeticException) {
                    throw new IllegalStateException(
                            "v9 runtime reload-attempt ordinal exhausted",
                            arithmeticException);
                }
                // Built before the compareAndSet. If the swap loses, this attempt is discarded and
                // a new one is built with a freshly read ordinal.
                final ReloadAttempt attempt = new ReloadAttempt(
                        session.sessionOrdinal(),
                        attemptOrdinal,
                        ownerResources);
                final Session updated = session.withLatestAttempt(attemptOrdinal);
                final State next = new State(previous.lastSessionOrdinal(), updated);
                if (state.compareAndSet(previous, next)) {
                    return attempt;
                }
            }
        }

        /**
         * Returns an applied stage when attempt, listener and manager are all present. Otherwise
         * it returns an unbound invalid stage, whose null attempt makes commitExact reject it
         * without reserving it or touching state.
         */
        StageResult stage(
                final ReloadAttempt attempt,
                final Object retainedListener,
                final ResourceManager resourceManager,
                final V9SelectedPackManifestCompiler.Result rawDiagnosticResult) {
            if (attempt == null || retainedListener == null || resourceManager == null) {
                return InvalidStage.unbound(
                        "the exact attempt, listener and manager are required");
            }
            return new AppliedStage(
                    attempt,
                    retainedListener,
                    resourceManager,
                    RawDiagnosticStatus.from(rawDiagnosticResult));
        }

        /**
         * Commit used for reloads after the first. The prepared manager defaults to the staged
         * one, so a handoff cannot be claimed on this path.
         */
        CommitResult commitExact(
                final Object ownerResources,
                final RegistryAccess.Frozen registries,
                final Object retainedListener,
                final StageResult stage) {
            return commitExact(
                    ownerResources,
                    registries,
                    retainedListener,
                    stage,
                    false);
        }

        /**
         * Initial-tail commit without an explicit manager. It uses the staged manager as the
         * prepared one, so there is no handoff. A null stage gives a null manager and ends in the
         * malformed-event rejection.
         */
        CommitResult commitExactInitialG1(
                final Object ownerResources,
                final RegistryAccess.Frozen registries,
                final Object retainedListener,
                final StageResult stage) {
            return commitExact(
                    ownerResources,
                    registries,
                    retainedListener,
                    stage,
                    true,
                    stage == null ? null : stage.resourceManager());
        }

        /**
         * Initial-tail commit with an explicit prepared manager, which may differ from the staged
         * one when the loader hands off.
         */
        CommitResult commitExactInitialG1(
                final Object ownerResources,
                final RegistryAccess.Frozen registries,
                final Object retainedListener,
                final StageResult stage,
                final ResourceManager preparedResourceManager) {
            return commitExact(
                    ownerResources,
                    registries,
                    retainedListener,
                    stage,
                    true,
                    preparedResourceManager);
        }

        private CommitResult commitExact(
                final Object ownerResources,
                final RegistryAccess.Frozen registries,
                final Object retainedListener,
                final StageResult stage,
                final boolean invariantInitialLoaderTail) {
            return commitExact(
                    ownerResources,
                    registries,
                    retainedListener,
                    stage,
                    invariantInitialLoaderTail,
                    stage == null ? null : stage.resourceManager());
        }

        /**
         * Full commit, run under the write lock, in this order. First come identity and staleness
         * checks that leave state unchanged. Then the stage's one-shot reservation is taken, and a
         * stage that did not apply invalidates the generation. On the production path, the catalog
         * epoch, registry snapshot and pack lock are captured next. Last, a compare-and-set loop
         * computes the next generation from the newest state and publishes it. A staged epoch
         * taken here is discarded in finally unless it was promoted.
         */
        private CommitResult commitExact(
                final Object ownerResources,
                final RegistryAccess.Frozen registries,
                final Object retainedListener,
                final StageResult stage,
                final boolean invariantInitialLoaderTail,
                final ResourceManager preparedResourceManager) {
            final Lock writeLock = publicationLock.writeLock();
            // Assigned only on the production path, together with stagedEpoch. epochPromoted marks
            // that the staged epoch was accepted by the store, so finally must not discard it.
            DtcAnalysisEpochStore epochStore = null;
            DtcAnalysisEpochStore.StagedEpoch stagedEpoch = null;
            boolean epochPromoted = false;
            writeLock.lock();
            try {
                if (ownerResources == null
                        || registries == null
                        || retainedListener == null
                        || stage == null
                        || preparedResourceManager == null) {
                    return CommitResult.rejected(CommitPhase.PRECONDITION,
                            CommitRejection.MALFORMED_EVENT,
                            "exact event resources, frozen registries, listener and stage are required");
                }
                final ReloadAttempt attempt = stage.attempt();
                // An unbound invalid stage has no attempt, so it cannot be checked for staleness.
                // It is rejected as a stage failure without reservation or invalidation.
                if (attempt == null) {
                    return CommitResult.rejected(
                            CommitPhase.STAGE,
                            stage instanceof NotAppliedStage
                                    ? CommitRejection.STAGE_NOT_APPLIED
                                    : CommitRejection.STAGE_INVALID,
                            stage.detail());
                }
                // The event's resources must be the very object the attempt was opened for. An
                // equal but distinct object is rejected.
                if (attempt.ownerResources() != ownerResources) {
                    return CommitResult.rejected(
                            CommitPhase.PRECONDITION,
                            CommitRejection.WRONG_RELOAD_RESOURCES,
                            "the successful event is not for the stage's exact resources");
                }
                // Compared by identity, as in the coordinator. Only invariantInitialLoaderTail may
                // accept a difference.
                final boolean managerHandoff =
                        stage.resourceManager() != preparedResourceManager;
                if (managerHandoff && !invariantInitialLoaderTail) {
                    return CommitResult.rejected(
                            CommitPhase.PRECONDITION,
                            CommitRejection.WRONG_RELOAD_RESOURCES,
                            "a ResourceManager handoff is valid only for the initial G1 commit");
                }
                if (stage.retainedListener() != retainedListener) {
                    return CommitResult.rejected(
                            CommitPhase.PRECONDITION,
                            CommitRejection.WRONG_RETAINED_LISTENER,
                            "the successful event did not return the stage's exact retained listener");
                }
                // Staleness is checked before reserve. This way a stale or mismatched commit does
                // not use up the stage's one-shot reservation.
                State currentState = state.get();
                final Optional<CommitRejection> staleReason =
                        precheckCommit(currentState, attempt);
                if (staleReason.isPresent()) {
                    return CommitResult.rejected(
                            CommitPhase.PRECONDITION,
                            staleReason.orElseThrow(),
                            "the staged reload attempt is not current");
                }
                // On the initial path, the session must still be at generation 0 with nothing
                // published. Any earlier commit or invalidation makes G1 unavailable.
                final CommitResult initialG1Failure = initialG1Failure(
                        currentState,
                        invariantInitialLoaderTail);
                if (initialG1Failure != null) {
                    return initialG1Failure;
                }
                // Reservation is one-shot for each stage object. A second commit of the same stage
                // gets ALREADY_COMMITTED, even if the first attempt failed later on.
                if (!stage.reserve()) {
                    return CommitResult.rejected(
                            CommitPhase.STAGE,
                            CommitRejection.ALREADY_COMMITTED,
                            "the exact stage was already reserved by another commit");
                }
                // A reserved stage that is not applied invalidates the current generation before
                // it is rejected. The inner loop only ever returns, so execution never falls past
                // this block, which keeps the pattern variable applied in scope afterwards.
                if (!(stage instanceof AppliedStage applied)) {
                    while (true) {
                        currentState = state.get();
                        // Rechecked on every pass because openReload may have replaced the state.
                        // A stale attempt leaves the generation alone.
                        final Optional<CommitRejection> lateStaleReason =
                                precheckCommit(currentState, attempt);
                        if (lateStaleReason.isPresent()) {
                            return CommitResult.rejected(
                                    CommitPhase.PRECONDITION,
                                    lateStaleReason.orElseThrow(),
                                    "the failed stage became stale before invalidation");
                        }
                        final Session session = currentState.session();
                        final long loadGeneration;
                        try {
                            loadGeneration = Math.addExact(
                                    session.loadGeneration(),
                                    1L);
                        } catch (ArithmeticException arithmeticException) {
                            // When the counter is exhausted, the session is dropped and the result
                            // is RESOURCE_UNKNOWN rather than a rejection.
                            if (state.compareAndSet(
                                    currentState,
                                    new State(
                                            currentState.lastSessionOrdinal(),
                                            null))) {
                                return CommitResult.resourceUnknown(
                                        CommitPhase.GENERATION_COUNTER,
                                        CommitUnknownReason
                                                .MONOTONE_GENERATION_EXHAUSTED,
                                        "the monotone runtime load-generation counter is exhausted");
                            }
                            continue;
                        }
                        final State updated = new State(
                                currentState.lastSessionOrdinal(),
                                session.withInvalidated(loadGeneration));
                        if (state.compareAndSet(currentState, updated)) {
                            return CommitResult.rejected(
                                    CommitPhase.STAGE,
                                    stage instanceof NotAppliedStage
                                            ? CommitRejection.STAGE_NOT_APPLIED
                                            : CommitRejection.STAGE_INVALID,
                                    stage.detail());
                        }
                    }
                }
                V9EffectiveWorldgenRegistrySnapshotCompiler.PromotedSource snapshot =
                        null;
                V9DtcPackLockCompiler.DtcPackLock packLock = null;
                // Only the production machine reaches the epoch store and the two compilers. On
                // any other machine, snapshot and packLock stay null and publication follows
                // directly.
                if (isProductionAuthority()) {
                    epochStore = DtcAnalysisEpochStore.get();
                    // With a handoff, the staged epoch is looked up by the resources owner
                    // together with the staged manager. Otherwise it is looked up by the staged
                    // manager alone, matching the lookup repeated in the exception path below.
                    final Optional<DtcAnalysisEpochStore.StagedEpoch> stagedEpochOption =
                            managerHandoff
                                    ? epochStore.stagedForInitialRuntimeOwner(
                                    ownerResources,
                                    applied.resourceManager())
                                    : epochStore.stagedForPromotion(
                                    applied.resourceManager());
                    // With a handoff, a missing epoch counts as the wrong reload resources;
                    // without a handoff, it counts as a missing catalog epoch. Either way the
                    // generation is invalidated, provided the attempt is still current.
                    if (stagedEpochOption.isEmpty()) {
                        return invalidateSemanticFailure(
                                attempt,
                                managerHandoff
                                        ? CommitPhase.PRECONDITION
                                        : CommitPhase.CATALOG_EPOCH,
                                managerHandoff
                                        ? CommitRejection
                                        .WRONG_RELOAD_RESOURCES
                                        : CommitRejection
                                        .MISSING_STAGED_CATALOG_EPOCH,
                                null,
                                managerHandoff
                                        ? "the initial Create World manager "
                                        + "handoff is not bound to the exact "
                                        + "ReloadableServerResources owner"
                                        : "the successful loader generation "
                                        + "has no exact staged DTC catalog "
                                        + "epoch");
                    }
                    stagedEpoch = stagedEpochOption.orElseThrow();
                    // The snapshot is taken from the frozen registries. A result that is not
                    // READY, or is READY but has no source, invalidates through
                    // invalidatePromotionFailure.
                    final V9EffectiveWorldgenRegistrySnapshotCompiler
                            .PromotionResult snapshotResult =
                            V9EffectiveWorldgenRegistrySnapshotCompiler
                                    .captureForPromotion(registries);
                    if (snapshotResult.status()
                            != V9EffectiveWorldgenRegistrySnapshotCompiler.Status.READY
                            || snapshotResult.source().isEmpty()) {
                        return invalidatePromotionFailure(
                                attempt,
                                snapshotResult);
                    }
                    snapshot = snapshotResult.source().orElseThrow();
                    // The pack lock is derived from the snapshot and the staged epoch, so it can
                    // only run after both exist.
                    final V9DtcPackLockCompiler.ProductionResult lockResult =
                            V9DtcPackLockCompiler.captureForPromotion(
                                    snapshot,
                                    stagedEpoch);
                    // An INVALID status becomes the rejection PACK_LOCK_INVALID. Any other failing
                    // status becomes the unknown reason PACK_LOCK_UNAVAILABLE, so exactly one
                    // typed reason is ever passed on.
                    if (lockResult.status()
                            != V9DtcPackLockCompiler.Status.READY
                            || lockResult.packLock().isEmpty()) {
                        return invalidateSemanticFailure(
                                attempt,
                                CommitPhase.PACK_LOCK_PROMOTION,
                                lockResult.status()
                                        == V9DtcPackLockCompiler.Status.INVALID
                                        ? CommitRejection.PACK_LOCK_INVALID
                                        : null,
                                lockResult.status()
                                        == V9DtcPackLockCompiler.Status.INVALID
                                        ? null
                                        : CommitUnknownReason.PACK_LOCK_UNAVAILABLE,
                                lockResult.detail());
                    }
                    packLock = lockResult.packLock().orElseThrow();
                }
                // Publication loop. Each pass rereads state and repeats the staleness and
                // initial-G1 checks, because openReload and claimExact can replace the state
                // without the lock while the captures above run.
                while (true) {
                    currentState = state.get();
                    final Optional<CommitRejection> publicationStaleReason =
                            precheckCommit(currentState, attempt);
                    if (publicationStaleReason.isPresent()) {
                        return CommitResult.rejected(
                                CommitPhase.PRECONDITION,
                                publicationStaleReason.orElseThrow(),
                                "the staged reload attempt became stale before publication");
                    }
                    final CommitResult initialG1VersionFailure =
                            initialG1Failure(
                                    currentState,
                                    invariantInitialLoaderTail);
                    if (initialG1VersionFailure != null) {
                        return initialG1VersionFailure;
                    }
                    final Session session = currentState.session();
                    final long loadGeneration;
                    try {
                        loadGeneration = Math.addExact(
                                session.loadGeneration(),
                                1L);
                    } catch (ArithmeticException arithmeticException) {
                        if (state.compareAndSet(
                                currentState,
                                new State(
                                        currentState.lastSessionOrdinal(),
                                        null))) {
                            return CommitResult.resourceUnknown(
                                    CommitPhase.GENERATION_COUNTER,
                                    CommitUnknownReason
                                            .MONOTONE_GENERATION_EXHAUSTED,
                                    "the monotone runtime load-generation counter is exhausted");
                        }
                        continue;
                    }
                    // The initial tail must publish exactly generation 1. Starting from an
                    // unadvanced 0, 0 + 1 gives 1; after any earlier invalidation the session is
                    // already at 1 or higher, and the result here would be 2 or more.
                    if (invariantInitialLoaderTail
                            && loadGeneration != 1L) {
                        return CommitResult.rejected(
                                CommitPhase.INITIAL_G1_PRECONDITION,
                                CommitRejection.INITIAL_G1_NOT_AVAILABLE,
                                "the initial loader tail can publish "
                                        + "exactly generation G1 only");
                    }
                    // The root depends only on the session, generation and attempt numbers, so it
                    // is recomputed on each pass from the generation that pass is trying to
                    // publish.
                    final String generationRoot = generationRoot(
                            session.sessionOrdinal(),
                            loadGeneration,
                            attempt.attemptOrdinal());
                    // The port carries the snapshot and pack lock, which are null off the
                    // production path. One port object is shared by the receipt and the
                    // publication, so later checks can match them by identity.
                    final RegistryCapturePort receiverToken = new RegistryCapturePort(
                            this,
                            snapshot,
                            packLock,
                            session.sessionOrdinal(),
                            loadGeneration,
                            attempt.attemptOrdinal(),
                            applied.rawDiagnosticStatus(),
                            generationRoot);
                    final LoadGenerationReceipt receipt = new LoadGenerationReceipt(
                            session.sessionOrdinal(),
                            loadGeneration,
                            attempt.attemptOrdinal(),
                            applied.rawDiagnosticStatus(),
                            generationRoot,
                            receiverToken);
                    final PublishedGeneration published = new PublishedGeneration(
                            attempt,
                            ownerResources,
                            preparedResourceManager,
                            applied.rawDiagnosticStatus(),
                            receipt,
                            receiverToken);
                    // Publishing empties the claimed dimensions, so each dimension can be claimed
                    // once again against the new generation.
                    final Session updated = session.withPublished(loadGeneration, published);
                    final State expectedState = currentState;
                    final State updatedState = new State(currentState.lastSessionOrdinal(), updated);
                    // The compareAndSet is handed to the epoch store as a callback, together with
                    // the staged epoch. Only a true result marks the epoch promoted and returns
                    // the committed receipt. A false result leads to another pass with fresh
                    // state.
                    if (isProductionAuthority()) {
                        try {
                            if (epochStore.commitPromotedAtomically(
                                    stagedEpoch,
                                    () -> state.compareAndSet(expectedState, updatedState))) {
                                epochPromoted = true;
                                return CommitResult.committed(receipt);
                            }
                        } catch (final RuntimeException promotionException) {
                            // After an exception, the staged epoch is looked up again. If the
                            // lookup no longer returns this commit's epoch, the failure is
                            // reported as a stale staged epoch; otherwise it is reported as a
                            // failed atomic commit. Both cases invalidate the generation.
                            final Optional<DtcAnalysisEpochStore.StagedEpoch> current =
                                    managerHandoff
                                            ? epochStore.stagedForInitialRuntimeOwner(
                                            ownerResources,
                                            applied.resourceManager())
                                            : epochStore.stagedForPromotion(
                                            applied.resourceManager());
                            final boolean epochMovedOrInvalidated =
                                    current.orElse(null) != stagedEpoch;
                            return invalidateSemanticFailure(
                                    attempt,
                                    CommitPhase.ATOMIC_EPOCH_AND_GENERATION_COMMIT,
                                    epochMovedOrInvalidated
                                            ? CommitRejection.STALE_STAGED_CATALOG_EPOCH
                                            : CommitRejection
                                            .ATOMIC_EPOCH_AND_GENERATION_COMMIT_FAILED,
                                    null,
                                    epochMovedOrInvalidated
                                            ? "the staged DTC catalog epoch "
                                            + "became stale before the "
                                            + "atomic commit"
                                            : "the staged DTC catalog epoch "
                                            + "could not be committed "
                                            + "atomically");
                        }
                    } else if (state.compareAndSet(currentState, updatedState)) {
                        return CommitResult.committed(receipt);
                    }
                }
            } finally {
                // Runs on every exit, including exceptions. Whenever this commit took a staged
                // epoch that was not promoted, the epoch is handed back to discardStaged before
                // the lock is released.
                if (stagedEpoch != null && !epochPromoted) {
                    epochStore.discardStaged(stagedEpoch);
                }
                writeLock.unlock();
            }
        }

        /**
         * Returns a rejection only on the initial path, and only when the session is missing, has
         * moved past generation 0, or already has a publication. In all other cases it returns
         * null.
         */
        private static CommitResult initialG1Failure(
                final State state,
                final boolean invariantInitialLoaderTail) {
            if (!invariantInitialLoaderTail) {
                return null;
            }
            final Session session = state.session();
            if (session == null
                    || session.loadGeneration() != 0L
                    || session.published() != null) {
                return CommitResult.rejected(
                        CommitPhase.INITIAL_G1_PRECONDITION,
                        CommitRejection.INITIAL_G1_NOT_AVAILABLE,
                        "the initial loader tail requires an "
                                + "unadvanced session with no publication");
            }
            return null;
        }

        /**
         * Maps the snapshot result to exactly one typed reason. INVALID becomes the rejection
         * REGISTRY_SNAPSHOT_INVALID; any other failing status becomes the unknown reason
         * REGISTRY_SNAPSHOT_UNAVAILABLE.
         */
        private CommitResult invalidatePromotionFailure(
                final ReloadAttempt attempt,
                final V9EffectiveWorldgenRegistrySnapshotCompiler.PromotionResult result) {
            return invalidateSemanticFailure(
                    attempt,
                    CommitPhase.REGISTRY_SNAPSHOT_PROMOTION,
                    result.status()
                            == V9EffectiveWorldgenRegistrySnapshotCompiler.Status.INVALID
                            ? CommitRejection.REGISTRY_SNAPSHOT_INVALID
                            : null,
                    result.status()
                            == V9EffectiveWorldgenRegistrySnapshotCompiler.Status.INVALID
                            ? null
                            : CommitUnknownReason.REGISTRY_SNAPSHOT_UNAVAILABLE,
                    result.detail());
        }

        /**
         * Raises the generation and returns the typed failure. If the attempt has gone stale in
         * the meantime, state is left unchanged and a PRECONDITION rejection is returned instead.
         * For example, rejection PACK_LOCK_INVALID with a null unknownReason yields a rejected
         * result in the given phase.
         */
        private CommitResult invalidateSemanticFailure(
                final ReloadAttempt attempt,
                final CommitPhase phase,
                final CommitRejection rejection,
                final CommitUnknownReason unknownReason,
                final String detail) {
            Objects.requireNonNull(phase, "semantic failure phase");
            // Exactly one of rejection and unknownReason must be non-null. Passing both, or
            // neither, is a programming error and throws before any state changes.
            if ((rejection == null) == (unknownReason == null)) {
                throw new IllegalArgumentException(
                        "semantic failure requires exactly one typed reason");
            }
            while (true) {
                final State currentState = state.get();
                final Optional<CommitRejection> staleReason =
                        precheckCommit(currentState, attempt);
                if (staleReason.isPresent()) {
                    return CommitResult.rejected(
                            CommitPhase.PRECONDITION,
                            staleReason.orElseThrow(),
                            "the semantic capture became stale before invalidation");
                }
                final Session session = currentState.session();
                final long loadGeneration;
                try {
                    loadGeneration = Math.addExact(
                            session.loadGeneration(),
                            1L);
                } catch (ArithmeticException arithmeticException) {
                    // An exhausted counter drops the session and reports
                    // MONOTONE_GENERATION_EXHAUSTED in place of the requested failure.
                    if (state.compareAndSet(
                            currentState,
                            new State(currentState.lastSessionOrdinal(), null))) {
                        return CommitResult.resourceUnknown(
                                CommitPhase.GENERATION_COUNTER,
                                CommitUnknownReason
                                        .MONOTONE_GENERATION_EXHAUSTED,
                                "the monotone runtime load-generation counter is exhausted");
                    }
                    continue;
                }
                final State updated = new State(
                        currentState.lastSessionOrdinal(),
                        session.withInvalidated(loadGeneration));
                if (state.compareAndSet(currentState, updated)) {
                    return rejection != null
                            ? CommitResult.rejected(phase, rejection, detail)
                            : CommitResult.resourceUnknown(
                            phase,
                            unknownReason,
                            detail);
                }
            }
        }

        /**
         * Issues one capability for each dimension against the current publication. It runs
         * without the lock, using a compare-and-set loop. A missing session or publication reports
         * RESOURCE_UNKNOWN, while mismatches are rejected.
         */
        ClaimResult claimExact(
                final Object server,
                final Object ownerResources,
                final ResourceManager resourceManager,
                final ResourceKey<Level> dimension) {
            if (server == null || ownerResources == null
                    || resourceManager == null || dimension == null) {
                return ClaimResult.rejected(
                        ClaimRejection.MALFORMED_REQUEST,
                        "exact server, managers, resource manager and dimension are required");
            }
            while (true) {
                final State previous = state.get();
                final Session session = previous.session();
                if (session == null) {
                    return ClaimResult.resourceUnknown(
                            "there is no active v9 runtime server session");
                }
                final PublishedGeneration published = session.published();
                if (published == null) {
                    return ClaimResult.resourceUnknown(
                            "no successful runtime load generation has been committed");
                }
                // Both the managers and the ResourceManager must be the identical objects of the
                // current publication, which ties the claim to the exact reload that was
                // committed.
                if (published.ownerResources() != ownerResources
                        || published.resourceManager() != resourceManager) {
                    return ClaimResult.rejected(
                            ClaimRejection.WRONG_RELOAD_RESOURCES,
                            "the server's current managers are not the committed exact identity");
                }
                // The first claim in a session binds the server. The binding survives later
                // publishes and invalidations, which keep boundServer, so another server object is
                // refused until a new session begins.
                if (session.boundServer() != null && session.boundServer() != server) {
                    return ClaimResult.rejected(
                            ClaimRejection.WRONG_SERVER,
                            "the active session is already bound to a different server identity");
                }
                // Claimed dimensions are emptied on each publish or invalidation, so the one-shot
                // applies to each dimension within each generation.
                if (containsDimension(session.claimedDimensions(), dimension)) {
                    return ClaimResult.rejected(
                            ClaimRejection.ALREADY_CLAIMED,
                            "this server/dimension one-shot was already consumed in the session");
                }
                // Built before the compareAndSet. If the swap loses, this capability is discarded
                // and rebuilt on the next pass.
                final DimensionClaimCapability capability = DimensionClaimCapability.create(
                        server,
                        dimension,
                        published.receipt(),
                        published.registryCapturePort());
                // A fresh list, frozen by List.copyOf, leaves the list held by the previous State
                // unchanged.
                final List<ResourceKey<Level>> dimensions =
                        new ArrayList<>(session.claimedDimensions());
                dimensions.add(dimension);
                final Session updated = session.withClaim(server, List.copyOf(dimensions));
                final State next = new State(previous.lastSessionOrdinal(), updated);
                if (state.compareAndSet(previous, next)) {
                    return ClaimResult.claimed(capability);
                }
            }
        }

        /**
         * Reads state once, without locking, and checks in this order: session, generation,
         * server, dimension, then exact resources, returning the first failure. For example, a
         * generation-2 capability checked after an invalidation to 3 returns
         * INVALIDATED_GENERATION even if its dimension also differs.
         */
        ValidationResult validateExact(
                final DimensionClaimCapability capability,
                final Object server,
                final Object ownerResources,
                final ResourceManager resourceManager,
                final ResourceKey<Level> requestedDimension) {
            if (capability == null || server == null || ownerResources == null
                    || resourceManager == null || requestedDimension == null) {
                return ValidationResult.rejected(
                        ValidationRejection.MALFORMED_REQUEST,
                        "exact capability, server, managers, resource manager and dimension are required");
            }
            final Session session = state.get().session();
            if (session == null) {
                return ValidationResult.rejected(
                        ValidationRejection.NO_ACTIVE_SESSION,
                        "the capability's server session has ended");
            }
            if (session.sessionOrdinal() != capability.sessionOrdinal()) {
                return ValidationResult.rejected(
                        ValidationRejection.INVALIDATED_SESSION,
                        "a later server session invalidated the capability");
            }
            if (session.loadGeneration() != capability.loadGeneration()) {
                return ValidationResult.rejected(
                        ValidationRejection.INVALIDATED_GENERATION,
                        "a later committed load generation invalidated the capability");
            }
            // Both the capability's stored server and the session's bound server must be this
            // exact object.
            if (capability.serverIdentity() != server || session.boundServer() != server) {
                return ValidationResult.rejected(
                        ValidationRejection.WRONG_SERVER,
                        "the capability is bound to a different server identity");
            }
            if (!capability.dimension().equals(requestedDimension)) {
                return ValidationResult.rejected(
                        ValidationRejection.WRONG_DIMENSION,
                        "the capability is bound to a different dimension");
            }
            // Last, the resources, the manager and the registry port must be the identical objects
            // of the current publication.
            final PublishedGeneration published = session.published();
            if (published == null
                    || published.ownerResources() != ownerResources
                    || published.resourceManager() != resourceManager
                    || capability.registryCapturePort()
                    != published.registryCapturePort()) {
                return ValidationResult.rejected(
                        ValidationRejection.WRONG_RELOAD_RESOURCES,
                        "the capability is not bound to the current exact reload resources");
            }
            return ValidationResult.current(capability);
        }

        /**
         * Takes the read lock before validating, so no commit or invalidation can run between the
         * check and the caller's use. On success the lock passes to the lease and stays held until
         * close; on any failure, finally releases it.
         */
        Optional<DimensionPublicationLease> acquireDimensionPublicationLeaseExact(
                final DimensionClaimCapability capability,
                final Object server,
                final Object ownerResources,
                final ResourceManager resourceManager,
                final ResourceKey<Level> dimension) {
            final Lock lock = publicationLock.readLock();
            lock.lock();
            boolean transferred = false;
            try {
                final ValidationResult validation =
                        validateExact(capability, server, ownerResources,
                                resourceManager, dimension);
                // Also requires the capability's port to have been issued by this machine, so a
                // capability from another machine cannot hold this machine's lock.
                if (validation.status() != ValidationStatus.CURRENT
                        || validation.capability().isEmpty()
                        || validation.capability().orElseThrow() != capability
                        || capability.registryCapturePort()
                        .ownerStateMachine() != this) {
                    return Optional.empty();
                }
                final DimensionPublicationLease lease =
                        new DimensionPublicationLease(
                                this,
                                capability,
                                server,
                                dimension,
                                lock);
                // Set only after the lease holds the lock. From that point, unlocking belongs to
                // the lease's close.
                transferred = true;
                return Optional.of(lease);
            } finally {
                if (!transferred) {
                    lock.unlock();
                }
            }
        }

        /**
         * Returns 0 both when there is no session and when the session has not advanced yet.
         */
        long currentLoadGeneration() {
            final Session session = state.get().session();
            return session == null ? 0L : session.loadGeneration();
        }

        /**
         * Zero ordinals stand for no active session. Sessions and attempts start counting at 1.
         */
        SessionAttemptDiagnostic currentSessionAttemptForDiagnostics() {
            final Session session = state.get().session();
            return session == null
                    ? new SessionAttemptDiagnostic(0L, 0L)
                    : new SessionAttemptDiagnostic(
                    session.sessionOrdinal(),
                    session.latestAttemptOrdinal());
        }

        /**
         * Validates the port against current state, consumes the port's one-shot start, then
         * validates again. A lease is issued only if the port still matches the current
         * publication after the start.
         */
        RegistryCaptureStartResult beginRegistryCaptureExact(
                final RegistryCapturePort port) {
            // A port from another machine is refused before any state is read.
            if (port == null || port.ownerStateMachine() != this) {
                return RegistryCaptureStartResult.rejected(
                        RegistryCaptureRejection.FOREIGN_PORT,
                        "the registry port was not issued by this load-generation authority");
            }
            State state;
            // compareAndSet with the same value succeeds only while state is still the object just
            // validated. If state changed in between, the loop validates again.
            do {
                state = this.state.get();
                final Optional<RegistryCaptureRejection> rejected =
                        validateRegistryPort(state, port);
                if (rejected.isPresent()) {
                    return RegistryCaptureStartResult.rejected(
                            rejected.orElseThrow(),
                            "the registry port is no longer the exact current generation");
                }
            } while (!this.state.compareAndSet(state, state));
            // The start is consumed even if the second validation fails, so each port can start
            // capture at most once.
            if (!port.startCaptureOnce()) {
                return RegistryCaptureStartResult.rejected(
                        RegistryCaptureRejection.CAPTURE_ALREADY_STARTED,
                        "the generation's registry capture one-shot was already consumed");
            }
            do {
                state = this.state.get();
                final Optional<RegistryCaptureRejection> rejected =
                        validateRegistryPort(state, port);
                if (rejected.isPresent()) {
                    return RegistryCaptureStartResult.rejected(
                            rejected.orElseThrow(),
                            "the registry generation changed while its capture lease started");
                }
            } while (!this.state.compareAndSet(state, state));
            return RegistryCaptureStartResult.started(
                    new RegistryCaptureLease(
                            this,
                            port,
                            port.promotedSource(),
                            port.sessionOrdinal(),
                            port.loadGeneration(),
                            port.generationRoot()));
        }

        /**
         * Checks field by field that the lease was issued for this port, consumes the lease's
         * one-shot finish, then confirms the generation is still current. The result is a
         * completion carrying the port's ordinals and root.
         */
        RegistryCaptureValidation finishRegistryCaptureExact(
                final RegistryCapturePort port,
                final RegistryCaptureLease lease) {
            if (port == null
                    || lease == null
                    || port.ownerStateMachine() != this
                    || lease.ownerStateMachine() != this
                    || lease.registryCapturePort() != port
                    || lease.promotedSource() != port.promotedSource()
                    || lease.sessionOrdinal() != port.sessionOrdinal()
                    || lease.loadGeneration() != port.loadGeneration()
                    || !lease.generationRoot().equals(port.generationRoot())) {
                return RegistryCaptureValidation.rejected(
                        RegistryCaptureRejection.FOREIGN_LEASE,
                        "the capture lease is not the exact lease issued for this port");
            }
            // Finish is consumed before the generation check. A lease that finished against a
            // generation that has since changed cannot be finished a second time.
            if (!lease.finishOnce()) {
                return RegistryCaptureValidation.rejected(
                        RegistryCaptureRejection.LEASE_ALREADY_FINISHED,
                        "the registry capture lease is one-shot");
            }
            State state;
            do {
                state = this.state.get();
                final Optional<RegistryCaptureRejection> rejected =
                        validateRegistryPort(state, port);
                if (rejected.isPresent()) {
                    return RegistryCaptureValidation.rejected(
                            rejected.orElseThrow(),
                            "the registry generation changed during capture");
                }
            } while (!this.state.compareAndSet(state, state));
            return RegistryCaptureValidation.current(
                    new RegistryCaptureCompletion(
                            port,
                            lease,
                            port.sessionOrdinal(),
                            port.loadGeneration(),
                            port.generationRoot()));
        }

        /**
         * Rechecks a completion against current state without consuming anything, so it can be
         * called any number of times.
         */
        RegistryCaptureValidation revalidateRegistryCaptureCompletionExact(
                final RegistryCaptureCompletion completion) {
            if (completion == null
                    || completion.registryCapturePort() == null
                    || completion.lease() == null) {
                return RegistryCaptureValidation.rejected(
                        RegistryCaptureRejection.FOREIGN_LEASE,
                        "a coordinator-issued registry capture completion is required");
            }
            final RegistryCapturePort port =
                    completion.registryCapturePort();
            final RegistryCaptureLease lease = completion.lease();
            // Requires the lease to be finished, so a completion that did not come through
            // finishRegistryCaptureExact fails this check.
            if (port.ownerStateMachine() != this
                    || lease.ownerStateMachine() != this
                    || lease.registryCapturePort() != port
                    || !lease.isFinished()
                    || completion.sessionOrdinal() != port.sessionOrdinal()
                    || completion.loadGeneration() != port.loadGeneration()
                    || !completion.generationRoot()
                    .equals(port.generationRoot())) {
                return RegistryCaptureValidation.rejected(
                        RegistryCaptureRejection.FOREIGN_LEASE,
                        "the completion is not the exact finished lease for this port");
            }
            State state;
            do {
                state = this.state.get();
                final Optional<RegistryCaptureRejection> rejected =
                        validateRegistryPort(state, port);
                if (rejected.isPresent()) {
                    return RegistryCaptureValidation.rejected(
                            rejected.orElseThrow(),
                            "the registry generation changed after capture finished");
                }
            } while (!this.state.compareAndSet(state, state));
            return RegistryCaptureValidation.current(completion);
        }

        /**
         * Same hold-and-transfer pattern as the dimension lease. The read lock is taken first, the
         * completion is revalidated under it, and the lock passes to the returned lease or is
         * released on failure.
         */
        Optional<RegistryPublicationLease>
        acquireRegistryPublicationLeaseExact(
                final RegistryCaptureCompletion completion) {
            final Lock lock = publicationLock.readLock();
            lock.lock();
            boolean transferred = false;
            try {
                final RegistryCaptureValidation validation =
                        revalidateRegistryCaptureCompletionExact(completion);
                // The validation must return the very completion passed in, not merely an equal
                // one.
                if (validation.status() != RegistryCaptureStatus.CURRENT
                        || validation.completion().isEmpty()
                        || validation.completion().orElseThrow()
                        != completion) {
                    return Optional.empty();
                }
                final RegistryPublicationLease lease =
                        new RegistryPublicationLease(this, completion, lock);
                transferred = true;
                return Optional.of(lease);
            } finally {
                if (!transferred) {
                    lock.unlock();
                }
            }
        }

        /**
         * Returns empty only when the port belongs to the active session and generation and is the
         * exact port of the current publication and its receipt, with the same attempt ordinal,
         * diagnostic status and root.
         */
        private Optional<RegistryCaptureRejection> validateRegistryPort(
                final State state,
                final RegistryCapturePort port) {
            final Session session = state.session();
            if (session == null) {
                return Optional.of(RegistryCaptureRejection.NO_ACTIVE_SESSION);
            }
            if (session.sessionOrdinal() != port.sessionOrdinal()) {
                return Optional.of(
                        RegistryCaptureRejection.INVALIDATED_SESSION);
            }
            if (session.loadGeneration() != port.loadGeneration()) {
                return Optional.of(
                        RegistryCaptureRejection.INVALIDATED_GENERATION);
            }
            final PublishedGeneration published = session.published();
            if (published == null
                    || published.registryCapturePort() != port
                    || published.attempt().attemptOrdinal()
                    != port.reloadAttemptOrdinal()
                    || published.rawDiagnosticStatus()
                    != port.rawDiagnosticStatus()
                    || published.receipt().registryCapturePort() != port
                    || !published.receipt().generationRoot()
                    .equals(port.generationRoot())) {
                return Optional.of(
                        RegistryCaptureRejection.INVALIDATED_GENERATION);
            }
            return Optional.empty();
        }

        /**
         * Rejects when there is no session, when the attempt came from another session, or when a
         * newer attempt has been opened. For example, attempt 2 of session 1 is stale once attempt
         * 3 is opened.
         */
        private static Optional<CommitRejection> precheckCommit(
                final State state,
                final ReloadAttempt attempt) {
            final Session session = state.session();
            if (session == null) {
                return Optional.of(CommitRejection.NO_ACTIVE_SESSION);
            }
            if (session.sessionOrdinal() != attempt.sessionOrdinal()
                    || session.latestAttemptOrdinal() != attempt.attemptOrdinal()) {
                return Optional.of(CommitRejection.STALE_RELOAD_ATTEMPT);
            }
            return Optional.empty();
        }

        /**
         * Linear search by equals, so two distinct ResourceKey objects naming the same dimension
         * count as a match.
         */
        private static boolean containsDimension(
                final List<ResourceKey<Level>> dimensions,
                final ResourceKey<Level> requested) {
            for (final ResourceKey<Level> dimension : dimensions) {
                if (dimension.equals(requested)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * lastSessionOrdinal outlives sessions, so numbering keeps rising. session is null between
     * sessions.
     */
    private record State(
            long lastSessionOrdinal,
            Session session
    ) {}

    /**
     * Immutable session data. loadGeneration starts at 0 and rises by one on each publish or
     * invalidation. published is null when nothing trusted is current, and claimedDimensions lists
     * the dimensions claimed against the current generation.
     */
    private record Session(
            long sessionOrdinal,
            long lastAttemptOrdinal,
            long latestAttemptOrdinal,
            long loadGeneration,
            Object boundServer,
            PublishedGeneration published,
            List<ResourceKey<Level>> claimedDimensions
    ) {
        /**
         * A new session starts with no attempts, generation 0, no bound server, no publication and
         * no claims.
         */
        private static Session initial(final long sessionOrdinal) {
            return new Session(
                    sessionOrdinal,
                    0L,
                    0L,
                    0L,
                    null,
                    null,
                    List.of());
        }

        /**
         * Sets both attempt fields to the new ordinal. In every Session built in this class, the
         * two fields hold the same value.
         */
        private Session withLatestAttempt(final long attemptOrdinal) {
            return new Session(
                    sessionOrdinal,
                    attemptOrdinal,
                    attemptOrdinal,
                    loadGeneration,
                    boundServer,
                    published,
                    claimedDimensions);
        }

        /**
         * Records the new generation and publication and empties the claims, but keeps the bound
         * server and the attempt ordinals.
         */
        private Session withPublished(
                final long loadGeneration,
                final PublishedGeneration published) {
            return new Session(
                    sessionOrdinal,
                    lastAttemptOrdinal,
                    latestAttemptOrdinal,
                    loadGeneration,
                    boundServer,
                    published,
                    List.of());
        }

        /**
         * Same as a publish except that the publication becomes null, so claims and validations
         * fail until the next commit.
         */
        private Session withInvalidated(final long loadGeneration) {
            return new Session(
                    sessionOrdinal,
                    lastAttemptOrdinal,
                    latestAttemptOrdinal,
                    loadGeneration,
                    boundServer,
                    null,
                    List.of());
        }

        /**
         * Sets the bound server, which stays the same object after the first claim, together with
         * the grown list of claimed dimensions.
         */
        private Session withClaim(
                final Object boundServer,
                final List<ResourceKey<Level>> claimedDimensions) {
            return new Session(
                    sessionOrdinal,
                    lastAttemptOrdinal,
                    latestAttemptOrdinal,
                    loadGeneration,
                    boundServer,
                    published,
                    claimedDimensions);
        }
    }

    /**
     * Immutable ticket from openReload. A commit later matches its session and attempt ordinals
     * against the session, and its owner against the event's resources by identity.
     */
    static final class ReloadAttempt {
        private final long sessionOrdinal;
        private final long attemptOrdinal;
        private final Object ownerResources;

        private ReloadAttempt(
                final long sessionOrdinal,
                final long attemptOrdinal,
                final Object ownerResources) {
            this.sessionOrdinal = sessionOrdinal;
            this.attemptOrdinal = attemptOrdinal;
            this.ownerResources = ownerResources;
        }

        long sessionOrdinal() {
            return sessionOrdinal;
        }

        long attemptOrdinal() {
            return attemptOrdinal;
        }

        Object ownerResources() {
            return ownerResources;
        }
    }

    /**
     * Outcome of staging a reload. attempt is null only for an unbound invalid stage, and reserve
     * succeeds once for each instance, which stops one stage from committing twice.
     */
    sealed interface StageResult
            permits AppliedStage, NotAppliedStage, InvalidStage {
        StageStatus status();

        String detail();

        ReloadAttempt attempt();

        Object retainedListener();

        ResourceManager resourceManager();

        RawDiagnosticStatus rawDiagnosticStatus();

        boolean reserve();
    }

    /**
     * The only stage kind whose commit can reach publication. The diagnostic status must be
     * non-null and is copied into the receipt and the port.
     */
    private static final class AppliedStage implements StageResult {
        private final ReloadAttempt attempt;

        private final Object retainedListener;

        private final ResourceManager resourceManager;

        private final RawDiagnosticStatus rawDiagnosticStatus;

        /**
         * Starts false, and reserve flips it exactly once.
         */
        private final AtomicBoolean reserved = new AtomicBoolean();

        private AppliedStage(
                final ReloadAttempt attempt,
                final Object retainedListener,
                final ResourceManager resourceManager,
                final RawDiagnosticStatus rawDiagnosticStatus) {
            this.attempt = attempt;
            this.retainedListener = retainedListener;
            this.resourceManager = resourceManager;
            this.rawDiagnosticStatus = Objects.requireNonNull(
                    rawDiagnosticStatus, "raw pack diagnostic status");
        }

        @Override
        public StageStatus status() {
            return StageStatus.APPLIED;
        }

        @Override
        public String detail() {
            return "exact retained reload listener applied for successful promotion";
        }

        @Override
        public ReloadAttempt attempt() {
            return attempt;
        }

        @Override
        public Object retainedListener() {
            return retainedListener;
        }

        @Override
        public ResourceManager resourceManager() {
            return resourceManager;
        }

        @Override
        public RawDiagnosticStatus rawDiagnosticStatus() {
            return rawDiagnosticStatus;
        }

        @Override
        public boolean reserve() {
            return reserved.compareAndSet(false, true);
        }
    }

    /**
     * Stage for a reload judged invalid. Committing it, if it is bound to an attempt, invalidates
     * the current generation after reservation.
     */
    private static final class InvalidStage implements StageResult {
        private final ReloadAttempt attempt;
        private final Object retainedListener;
        private final ResourceManager resourceManager;
        private final String detail;
        private final AtomicBoolean reserved = new AtomicBoolean();

        private InvalidStage(
                final ReloadAttempt attempt,
                final Object retainedListener,
                final ResourceManager resourceManager,
                final String detail) {
            this.attempt = attempt;
            this.retainedListener = retainedListener;
            this.resourceManager = resourceManager;
            this.detail = Objects.requireNonNull(detail, "invalid stage detail");
        }

        /**
         * Requires attempt, listener and manager. This keeps an invalid stage created through the
         * coordinator bound to a real attempt, so its commit goes through staleness checks.
         */
        private static InvalidStage contextual(
                final ReloadAttempt attempt,
                final Object retainedListener,
                final ResourceManager resourceManager,
                final String detail) {
            return new InvalidStage(
                    Objects.requireNonNull(attempt, "invalid stage attempt"),
                    Objects.requireNonNull(retainedListener, "invalid stage listener"),
                    Objects.requireNonNull(resourceManager, "invalid stage resource manager"),
                    detail);
        }

        /**
         * Stage with no attempt, listener or manager. commitExact rejects it as STAGE_INVALID
         * without reserving it or changing state.
         */
        private static InvalidStage unbound(final String detail) {
            return new InvalidStage(null, null, null, detail);
        }

        @Override
        public StageStatus status() {
            return StageStatus.INVALID;
        }

        @Override
        public String detail() {
            return detail;
        }

        @Override
        public ReloadAttempt attempt() {
            return attempt;
        }

        @Override
        public Object retainedListener() {
            return retainedListener;
        }

        @Override
        public ResourceManager resourceManager() {
            return resourceManager;
        }

        @Override
        public RawDiagnosticStatus rawDiagnosticStatus() {
            // An invalid stage carries no raw diagnostic evidence.
            return RawDiagnosticStatus.UNAVAILABLE;
        }

        @Override
        public boolean reserve() {
            return reserved.compareAndSet(false, true);
        }
    }

    /**
     * Stage of a listener that has not applied its prepared stage. It carries
     * no ResourceManager and can never authorize publication.
     */
    private static final class NotAppliedStage implements StageResult {
        private final ReloadAttempt attempt;
        private final Object retainedListener;
        private final AtomicBoolean reserved = new AtomicBoolean();

        private NotAppliedStage(
                final ReloadAttempt attempt,
                final Object retainedListener) {
            // Both values must be present, so even a stage that did not apply goes through
            // staleness checks and invalidates on commit.
            this.attempt = Objects.requireNonNull(attempt, "not-applied attempt");
            this.retainedListener = Objects.requireNonNull(
                    retainedListener, "not-applied retained listener");
        }

        @Override
        public StageStatus status() {
            return StageStatus.NOT_APPLIED;
        }

        @Override
        public String detail() {
            return "the reload listener has not applied its prepared stage";
        }

        @Override
        public ReloadAttempt attempt() {
            return attempt;
        }

        @Override
        public Object retainedListener() {
            return retainedListener;
        }

        @Override
        public ResourceManager resourceManager() {
            // Null manager: if the caller also passes a null prepared manager, commitExact rejects
            // it as a malformed event before stage checks.
            return null;
        }

        @Override
        public RawDiagnosticStatus rawDiagnosticStatus() {
            return RawDiagnosticStatus.UNAVAILABLE;
        }

        @Override
        public boolean reserve() {
            return reserved.compareAndSet(false, true);
        }
    }

    /**
     * What a successful commit leaves in the session. Claims, validations and registry port checks
     * compare against these objects by identity.
     */
    private record PublishedGeneration(
            ReloadAttempt attempt,
            Object ownerResources,
            ResourceManager resourceManager,
            RawDiagnosticStatus rawDiagnosticStatus,
            LoadGenerationReceipt receipt,
            RegistryCapturePort registryCapturePort
    ) {
        // private carrier for the exact generation only
    }

    /**
     * Raw-pack diagnostic evidence retained beside the published generation.
     */
    public enum RawDiagnosticStatus {
        UNAVAILABLE,
        READY,
        RESOURCE_UNKNOWN,
        INVALID;

        /**
         * Maps the compiler's status to its own. A null result, a null status, or a
         * RuntimeException while reading the status all give UNAVAILABLE, so staging never fails
         * on diagnostics.
         */
        private static RawDiagnosticStatus from(
                final V9SelectedPackManifestCompiler.Result result) {
            if (result == null) {
                return UNAVAILABLE;
            }
            try {
                final V9SelectedPackManifestCompiler.Status status = result.status();
                if (status == null) {
                    return UNAVAILABLE;
                }
                // The switch expression has no default branch, so adding a constant to the
                // compiler's status makes this method fail to compile until the new constant is
                // mapped.
                return switch (status) {
                    case READY -> RawDiagnosticStatus.READY;
                    case RESOURCE_UNKNOWN -> RawDiagnosticStatus.RESOURCE_UNKNOWN;
                    case INVALID -> RawDiagnosticStatus.INVALID;
                };
            } catch (final RuntimeException diagnosticFailure) {
                return UNAVAILABLE;
            }
        }
    }

    /**
     * Immutable diagnostic view of the initial promotion. Identities are class
     * names with hexadecimal identity hashes.
     */
    record InitialPromotionObservation(
            long sessionOrdinal,
            long reloadAttemptOrdinal,
            String retainedListenerIdentity,
            String reloadableResourcesIdentity,
            String resourceManagerIdentity,
            String managersIdentity,
            boolean tagsObserved,
            String frozenRegistriesIdentity,
            StageStatus appliedStageStatus,
            boolean stagedCatalogEpochPresent
    ) {
        /**
         * identityOf never returns null, so in practice these checks only fire for records built
         * directly with null values.
         */
        InitialPromotionObservation {
            Objects.requireNonNull(retainedListenerIdentity, "retained listener identity");
            Objects.requireNonNull(reloadableResourcesIdentity, "reloadable resources identity");
            Objects.requireNonNull(resourceManagerIdentity, "resource manager identity");
            Objects.requireNonNull(managersIdentity, "managers identity");
            Objects.requireNonNull(frozenRegistriesIdentity, "frozen registries identity");
            Objects.requireNonNull(appliedStageStatus, "applied stage status");
        }
    }

    record SessionAttemptDiagnostic(
            long sessionOrdinal,
            long reloadAttemptOrdinal
    ) {
        // Exact coordinator attempt number observed without exposing state.
    }

    /**
     * Formats class name, @ and the identity hash as unsigned hex, or returns NONE for null. For
     * example, an identity hash of -1 prints as ffffffff rather than a negative number.
     */
    private static String identityOf(final Object value) {
        return value == null
                ? "NONE"
                : value.getClass().getName()
                + "@"
                + Integer.toUnsignedString(System.identityHashCode(value), 16);
    }

    /**
     * Looks up the listener retained for this exact resources object. It returns null unless the
     * entry belongs to this coordinator and names the same owner object. A lookup that throws
     * IllegalArgumentException or ClassCastException also gives null.
     */
    private V9RuntimeLoadGenerationReloadListener retainedListener(
            final ReloadableServerResources owner) {
        try {
            final V9RuntimeLoadGenerationReloadListener listener =
                    retainedListeners.get(owner);
            return listener == null
                    || listener.coordinator() != this
                    || listener.ownerResources() != owner
                    ? null
                    : listener;
        } catch (final IllegalArgumentException | ClassCastException invalidResources) {
            return null;
        }
    }

    /**
     * Only server-side level loads can claim. A client level, or a null event, is rejected before
     * any state is read.
     */
    ClaimResult claim(final LevelEvent.Load event) {
        if (event == null || !(event.getLevel() instanceof ServerLevel level)) {
            return ClaimResult.rejected(
                    ClaimRejection.NOT_A_SERVER_LEVEL,
                    "a server-side LevelEvent.Load is required");
        }
        return claim(level);
    }

    ClaimResult claim(final ServerLevel level) {
        if (level == null) {
            return ClaimResult.rejected(
                    ClaimRejection.NOT_A_SERVER_LEVEL,
                    "a concrete server level is required");
        }
        // The claim uses the server's current managers and ResourceManager, which claimExact
        // compares by identity with the committed publication.
        final MinecraftServer server = level.getServer();
        if (server == null) {
            return ClaimResult.rejected(
                    ClaimRejection.WRONG_SERVER,
                    "the server level has no owning MinecraftServer");
        }
        // Missing managers mean there is nothing to compare with, so the result is
        // RESOURCE_UNKNOWN rather than a rejection.
        final MinecraftServer.ReloadableResources resources = server.getServerResources();
        if (resources == null || resources.managers() == null
                || resources.resourceManager() == null) {
            return ClaimResult.resourceUnknown(
                    "the server has no current reloadable managers identity");
        }
        return stateMachine.claimExact(
                server,
                resources.managers(),
                resources.resourceManager(),
                level.dimension());
    }

    /**
     * Rebuilds the exact identities from the level's server and delegates to validateExact.
     * Missing managers are reported as WRONG_RELOAD_RESOURCES.
     */
    ValidationResult validateCurrent(
            final DimensionClaimCapability capability,
            final ServerLevel level) {
        if (capability == null || level == null) {
            return ValidationResult.rejected(
                    ValidationRejection.MALFORMED_REQUEST,
                    "a private-issued capability and concrete server level are required");
        }
        final MinecraftServer server = level.getServer();
        final MinecraftServer.ReloadableResources managers = server.getServerResources();
        if (managers == null || managers.managers() == null
                || managers.resourceManager() == null) {
            return ValidationResult.rejected(
                    ValidationRejection.WRONG_RELOAD_RESOURCES,
                    "the server has no exact current reload managers identity");
        }
        return stateMachine.validateExact(
                capability,
                server,
                managers.managers(),
                managers.resourceManager(),
                level.dimension());
    }

    /**
     * Returns an empty Optional for every failure, including a bad capability, a missing server or
     * managers, or a call from a thread other than the server thread.
     */
    Optional<DimensionPublicationLease> acquireDimensionPublicationLease(
            final DimensionClaimCapability capability,
            final ServerLevel level) {
        if (capability == null || level == null) {
            return Optional.empty();
        }
        final MinecraftServer server = level.getServer();
        // Leases are granted only on the server's own thread. Because a lease must be closed on
        // the thread that created it, it has to be closed there too.
        if (server == null || !server.isSameThread()) {
            return Optional.empty();
        }
        final MinecraftServer.ReloadableResources managers =
                server.getServerResources();
        if (managers == null || managers.managers() == null
                || managers.resourceManager() == null) {
            return Optional.empty();
        }
        return stateMachine.acquireDimensionPublicationLeaseExact(
                capability,
                server,
                managers.managers(),
                managers.resourceManager(),
                level.dimension());
    }

    /**
     * Delegates to the production machine, so listeners stage against the same attempts that
     * openReload issued.
     */
    StageResult stage(
            final ReloadAttempt attempt,
            final Object retainedListener,
            final ResourceManager resourceManager,
            final V9SelectedPackManifestCompiler.Result rawDiagnosticResult) {
        return stateMachine.stage(
                attempt,
                retainedListener,
                resourceManager,
                rawDiagnosticResult);
    }

    /**
     * Builds a bound invalid stage, which throws NullPointerException if attempt, listener,
     * manager or detail is null.
     */
    StageResult invalidStage(
            final ReloadAttempt attempt,
            final Object retainedListener,
            final ResourceManager resourceManager,
            final String detail) {
        return InvalidStage.contextual(
                attempt,
                retainedListener,
                resourceManager,
                detail);
    }

    /**
     * Builds a stage for a listener that has not applied, which throws NullPointerException if
     * attempt or listener is null.
     */
    StageResult notAppliedStage(
            final ReloadAttempt attempt,
            final Object retainedListener) {
        return new NotAppliedStage(attempt, retainedListener);
    }

    public enum StageStatus { NOT_APPLIED, APPLIED, INVALID }

    public enum CommitStatus { COMMITTED, RESOURCE_UNKNOWN, REJECTED }

    /**
     * Names the step at which a commit ended. COMMITTED is the phase of a successful result, and
     * the others label failures.
     */
    public enum CommitPhase {
        PRECONDITION,
        INITIAL_G1_PRECONDITION,
        STAGE,
        CATALOG_EPOCH,
        REGISTRY_SNAPSHOT_PROMOTION,
        PACK_LOCK_PROMOTION,
        GENERATION_COUNTER,
        ATOMIC_EPOCH_AND_GENERATION_COMMIT,
        COMMITTED,
        COMMITTED_RECEIPT_VALIDATION
    }

    /**
     * Failures with no definite rejection. Each one produces a result with status
     * RESOURCE_UNKNOWN.
     */
    public enum CommitUnknownReason {
        REGISTRY_SNAPSHOT_UNAVAILABLE,
        PACK_LOCK_UNAVAILABLE,
        MONOTONE_GENERATION_EXHAUSTED
    }

    public enum CommitRejection {
        MALFORMED_EVENT,
        REGISTRY_NOT_FROZEN,
        WRONG_RELOAD_RESOURCES,
        WRONG_RETAINED_LISTENER,
        STAGE_NOT_APPLIED,
        STAGE_INVALID,
        MISSING_STAGED_CATALOG_EPOCH,
        STALE_STAGED_CATALOG_EPOCH,
        INITIAL_G1_NOT_AVAILABLE,
        MALFORMED_COMMITTED_RECEIPT,
        REGISTRY_SNAPSHOT_INVALID,
        PACK_LOCK_INVALID,
        ATOMIC_EPOCH_AND_GENERATION_COMMIT_FAILED,
        SEMANTIC_CAPTURE_INVALID,
        STALE_RELOAD_ATTEMPT,
        ALREADY_COMMITTED,
        NO_ACTIVE_SESSION
    }

    /**
     * Each implementation fixes which Optional is present. A committed result has a receipt and a
     * port, an unknown result has an unknownReason, and a rejected result has a rejection.
     */
    public sealed interface CommitResult
            permits Committed, CommitResourceUnknown, CommitRejected {
        CommitStatus status();
        CommitPhase phase();
        Optional<CommitUnknownReason> unknownReason();
        Optional<LoadGenerationReceipt> receipt();
        Optional<RegistryCapturePort> registryCapturePort();
        Optional<CommitRejection> rejection();
        String detail();

        private static CommitResult committed(final LoadGenerationReceipt receipt) {
            return new Committed(receipt);
        }

        private static CommitResult resourceUnknown(
                final CommitPhase phase,
                final CommitUnknownReason reason,
                final String detail) {
            return new CommitResourceUnknown(phase, reason, detail);
        }

        /**
         * Two-argument form that sets the phase to PRECONDITION.
         */
        private static CommitResult rejected(
                final CommitRejection rejection,
                final String detail) {
            return new CommitRejected(CommitPhase.PRECONDITION, rejection, detail);
        }

        private static CommitResult rejected(
                final CommitPhase phase,
                final CommitRejection rejection,
                final String detail) {
            return new CommitRejected(phase, rejection, detail);
        }
    }

    /**
     * Successful commit. The receipt must be non-null, and the port is read from it, so the two
     * always agree.
     */
    public static final class Committed implements CommitResult {
        private final LoadGenerationReceipt receipt;

        private Committed(final LoadGenerationReceipt receipt) {
            this.receipt = Objects.requireNonNull(receipt, "load-generation receipt");
        }

        @Override public CommitStatus status() { return CommitStatus.COMMITTED; }
        @Override public CommitPhase phase() { return CommitPhase.COMMITTED; }
        @Override public Optional<CommitUnknownReason> unknownReason() { return Optional.empty(); }
        @Override public Optional<LoadGenerationReceipt> receipt() { return Optional.of(receipt); }
        @Override public Optional<RegistryCapturePort> registryCapturePort() {
            return Optional.of(receipt.registryCapturePort());
        }
        @Override public Optional<CommitRejection> rejection() { return Optional.empty(); }
        @Override public String detail() {
            return "exact successful reload generation committed";
        }
    }

    /**
     * Failure whose phase, reason and detail must all be non-null. It carries no receipt, port or
     * rejection.
     */
    public static final class CommitResourceUnknown implements CommitResult {
        private final CommitPhase phase;
        private final CommitUnknownReason reason;
        private final String detail;

        private CommitResourceUnknown(
                final CommitPhase phase,
                final CommitUnknownReason reason,
                final String detail) {
            this.phase = Objects.requireNonNull(phase, "commit resource phase");
            this.reason = Objects.requireNonNull(reason, "commit resource reason");
            this.detail = Objects.requireNonNull(detail, "commit resource detail");
        }

        @Override public CommitStatus status() { return CommitStatus.RESOURCE_UNKNOWN; }
        @Override public CommitPhase phase() { return phase; }
        @Override public Optional<CommitUnknownReason> unknownReason() {
            return Optional.of(reason);
        }
        @Override public Optional<LoadGenerationReceipt> receipt() { return Optional.empty(); }
        @Override public Optional<RegistryCapturePort> registryCapturePort() {
            return Optional.empty();
        }
        @Override public Optional<CommitRejection> rejection() { return Optional.empty(); }
        @Override public String detail() { return detail; }
    }

    /**
     * Definite rejection whose phase, rejection and detail must all be non-null. It carries no
     * receipt, port or unknownReason.
     */
    public static final class CommitRejected implements CommitResult {
        private final CommitPhase phase;
        private final CommitRejection rejection;
        private final String detail;

        private CommitRejected(
                final CommitPhase phase,
                final CommitRejection rejection,
                final String detail) {
            this.phase = Objects.requireNonNull(phase, "commit rejection phase");
            this.rejection = Objects.requireNonNull(rejection, "commit rejection");
            this.detail = Objects.requireNonNull(detail, "commit rejection detail");
        }

        @Override public CommitStatus status() { return CommitStatus.REJECTED; }
        @Override public CommitPhase phase() { return phase; }
        @Override public Optional<CommitUnknownReason> unknownReason() {
            return Optional.empty();
        }
        @Override public Optional<LoadGenerationReceipt> receipt() { return Optional.empty(); }
        @Override public Optional<RegistryCapturePort> registryCapturePort() {
            return Optional.empty();
        }
        @Override public Optional<CommitRejection> rejection() { return Optional.of(rejection); }
        @Override public String detail() { return detail; }
    }

    /**
     * Immutable proof of a published generation, created only inside commitExact. The constructor
     * refuses a receipt whose numbers, diagnostic status or root do not match its port exactly.
     */
    public static final class LoadGenerationReceipt {
        private final long sessionOrdinal;
        private final long loadGeneration;
        private final long reloadAttemptOrdinal;
        private final RawDiagnosticStatus rawDiagnosticStatus;
        private final String generationRoot;
        private final RegistryCapturePort registryCapturePort;

        private LoadGenerationReceipt(
                final long sessionOrdinal,
                final long loadGeneration,
                final long reloadAttemptOrdinal,
                final RawDiagnosticStatus rawDiagnosticStatus,
                final String generationRoot,
                final RegistryCapturePort registryCapturePort) {
            this.sessionOrdinal = sessionOrdinal;
            this.loadGeneration = loadGeneration;
            this.reloadAttemptOrdinal = reloadAttemptOrdinal;
            this.rawDiagnosticStatus = Objects.requireNonNull(
                    rawDiagnosticStatus, "raw pack diagnostic status");
            this.generationRoot = requireSha256(generationRoot, "load-generation root");
            this.registryCapturePort = Objects.requireNonNull(
                    registryCapturePort, "registry capture port");
            // All three ordinals must be at least 1. For example, a receipt for session 1,
            // generation 1 and attempt 1 is accepted only if its port holds the same three
            // numbers, the same status and an equal root string.
            if (sessionOrdinal < 1L || loadGeneration < 1L
                    || reloadAttemptOrdinal < 1L
                    || registryCapturePort.sessionOrdinal() != sessionOrdinal
                    || registryCapturePort.loadGeneration() != loadGeneration
                    || registryCapturePort.reloadAttemptOrdinal()
                    != reloadAttemptOrdinal
                    || registryCapturePort.rawDiagnosticStatus()
                    != rawDiagnosticStatus
                    || !registryCapturePort.generationRoot()
                    .equals(generationRoot)) {
                throw new IllegalArgumentException(
                        "load-generation receipt is not exactly bound to its port");
            }
        }

        public long sessionOrdinal() { return sessionOrdinal; }
        public long loadGeneration() { return loadGeneration; }
        public long reloadAttemptOrdinal() { return reloadAttemptOrdinal; }
        /** Exact raw-manifest diagnostic evidence for this published generation. */
        public RawDiagnosticStatus rawDiagnosticStatus() {
            return rawDiagnosticStatus;
        }
        public String generationRoot() { return generationRoot; }
        public RegistryCapturePort registryCapturePort() {
            return registryCapturePort;
        }
    }

    /**
     * One-shot handle for capturing registries from a published generation. promotedSource and
     * packLock are null when the issuing machine is not the production authority.
     */
    public static final class RegistryCapturePort {
        private final StateMachine ownerStateMachine;
        private final V9EffectiveWorldgenRegistrySnapshotCompiler.PromotedSource promotedSource;
        private final V9DtcPackLockCompiler.DtcPackLock packLock;
        private final long sessionOrdinal;
        private final long loadGeneration;
        private final long reloadAttemptOrdinal;
        private final RawDiagnosticStatus rawDiagnosticStatus;
        private final String generationRoot;
        /**
         * Set once by startCaptureOnce. A second start is refused with CAPTURE_ALREADY_STARTED.
         */
        private final AtomicBoolean captureStarted = new AtomicBoolean();

        private RegistryCapturePort(
                final StateMachine ownerStateMachine,
                final V9EffectiveWorldgenRegistrySnapshotCompiler.PromotedSource promotedSource,
                final V9DtcPackLockCompiler.DtcPackLock packLock,
                final long sessionOrdinal,
                final long loadGeneration,
                final long reloadAttemptOrdinal,
                final RawDiagnosticStatus rawDiagnosticStatus,
                final String generationRoot) {
            this.ownerStateMachine = Objects.requireNonNull(
                    ownerStateMachine, "load-generation state machine");
            this.promotedSource = promotedSource;
            this.packLock = packLock;
            this.sessionOrdinal = sessionOrdinal;
            this.loadGeneration = loadGeneration;
            this.reloadAttemptOrdinal = reloadAttemptOrdinal;
            this.rawDiagnosticStatus = Objects.requireNonNull(
                    rawDiagnosticStatus, "raw pack diagnostic status");
            this.generationRoot = requireSha256(generationRoot, "load-generation root");
            // Checked after the root format, so a bad root is reported before bad ordinals.
            if (sessionOrdinal < 1L || loadGeneration < 1L || reloadAttemptOrdinal < 1L) {
                throw new IllegalArgumentException("registry capture port generation ordinals must be positive");
            }
        }

        V9EffectiveWorldgenRegistrySnapshotCompiler.PromotedSource promotedSource() {
            return promotedSource;
        }

        V9DtcPackLockCompiler.DtcPackLock packLock() {
            return packLock;
        }

        StateMachine ownerStateMachine() {
            return ownerStateMachine;
        }

        /**
         * True only for ports issued by INSTANCE's machine, which are the only ports that carry a
         * captured snapshot and pack lock.
         */
        boolean productionIssued() {
            return ownerStateMachine.isProductionAuthority();
        }

        private boolean startCaptureOnce() {
            return captureStarted.compareAndSet(false, true);
        }

        public long sessionOrdinal() { return sessionOrdinal; }
        public long loadGeneration() { return loadGeneration; }
        public long reloadAttemptOrdinal() { return reloadAttemptOrdinal; }
        public RawDiagnosticStatus rawDiagnosticStatus() {
            return rawDiagnosticStatus;
        }
        public String generationRoot() { return generationRoot; }

        /**
         * Delegates to the issuing machine, which checks that this port is still the current
         * publication's port.
         */
        RegistryCaptureStartResult beginRegistryCapture() {
            return ownerStateMachine.beginRegistryCaptureExact(this);
        }

        /**
         * Delegates to the issuing machine, which checks that the lease was issued for this port.
         */
        RegistryCaptureValidation finishRegistryCaptureExact(
                final RegistryCaptureLease lease) {
            return ownerStateMachine.finishRegistryCaptureExact(this, lease);
        }
    }

    enum RegistryCaptureStatus { STARTED, CURRENT, REJECTED }

    /**
     * Reasons a registry capture step was refused. Session and generation reasons come from
     * validateRegistryPort, the others from identity and one-shot checks.
     */
    enum RegistryCaptureRejection {
        FOREIGN_PORT,
        FOREIGN_LEASE,
        NO_ACTIVE_SESSION,
        INVALIDATED_SESSION,
        INVALIDATED_GENERATION,
        CAPTURE_ALREADY_STARTED,
        LEASE_ALREADY_FINISHED
    }

    /**
     * Result of starting a capture. A lease is present exactly when the status is STARTED.
     */
    sealed interface RegistryCaptureStartResult
            permits RegistryCaptureStarted, RegistryCaptureStartRejected {
        RegistryCaptureStatus status();
        Optional<RegistryCaptureLease> lease();
        Optional<RegistryCaptureRejection> rejection();
        String detail();

        private static RegistryCaptureStartResult started(
                final RegistryCaptureLease lease) {
            return new RegistryCaptureStarted(lease);
        }

        private static RegistryCaptureStartResult rejected(
                final RegistryCaptureRejection rejection,
                final String detail) {
            return new RegistryCaptureStartRejected(rejection, detail);
        }
    }

    private static final class RegistryCaptureStarted
            implements RegistryCaptureStartResult {
        private final RegistryCaptureLease lease;

        private RegistryCaptureStarted(final RegistryCaptureLease lease) {
            this.lease = Objects.requireNonNull(lease, "registry capture lease");
        }

        @Override public RegistryCaptureStatus status() {
            return RegistryCaptureStatus.STARTED;
        }

        @Override public Optional<RegistryCaptureLease> lease() {
            return Optional.of(lease);
        }

        @Override public Optional<RegistryCaptureRejection> rejection() {
            return Optional.empty();
        }

        @Override public String detail() {
            return "exact current registry capture lease started";
        }
    }

    private static final class RegistryCaptureStartRejected
            implements RegistryCaptureStartResult {
        private final RegistryCaptureRejection rejection;
        private final String detail;

        private RegistryCaptureStartRejected(
                final RegistryCaptureRejection rejection,
                final String detail) {
            this.rejection = Objects.requireNonNull(
                    rejection, "registry capture rejection");
            this.detail = Objects.requireNonNull(
                    detail, "registry capture rejection detail");
        }

        @Override public RegistryCaptureStatus status() {
            return RegistryCaptureStatus.REJECTED;
        }

        @Override public Optional<RegistryCaptureLease> lease() {
            return Optional.empty();
        }

        @Override public Optional<RegistryCaptureRejection> rejection() {
            return Optional.of(rejection);
        }

        @Override public String detail() {
            return detail;
        }
    }

    /**
     * Lease issued by beginRegistryCaptureExact. It repeats the port's source, ordinals and root,
     * so finishing can check that both still agree, and its finish can happen only once.
     */
    static final class RegistryCaptureLease {
        private final StateMachine ownerStateMachine;
        private final RegistryCapturePort registryCapturePort;
        private final V9EffectiveWorldgenRegistrySnapshotCompiler.PromotedSource promotedSource;
        private final long sessionOrdinal;
        private final long loadGeneration;
        private final String generationRoot;
        private final AtomicBoolean finished = new AtomicBoolean();

        private RegistryCaptureLease(
                final StateMachine ownerStateMachine,
                final RegistryCapturePort registryCapturePort,
                final V9EffectiveWorldgenRegistrySnapshotCompiler.PromotedSource promotedSource,
                final long sessionOrdinal,
                final long loadGeneration,
                final String generationRoot) {
            this.ownerStateMachine = ownerStateMachine;
            this.registryCapturePort = registryCapturePort;
            this.promotedSource = promotedSource;
            this.sessionOrdinal = sessionOrdinal;
            this.loadGeneration = loadGeneration;
            this.generationRoot = generationRoot;
        }

        StateMachine ownerStateMachine() {
            return ownerStateMachine;
        }

        RegistryCapturePort registryCapturePort() {
            return registryCapturePort;
        }

        V9EffectiveWorldgenRegistrySnapshotCompiler.PromotedSource promotedSource() {
            return promotedSource;
        }

        long sessionOrdinal() {
            return sessionOrdinal;
        }

        long loadGeneration() {
            return loadGeneration;
        }

        String generationRoot() {
            return generationRoot;
        }

        /**
         * Flips once. A second finish is refused with LEASE_ALREADY_FINISHED.
         */
        private boolean finishOnce() {
            return finished.compareAndSet(false, true);
        }

        /**
         * Read by revalidation, which accepts only completions whose lease has finished.
         */
        private boolean isFinished() {
            return finished.get();
        }
    }

    /**
     * Result of finishing or revalidating a capture. A completion is present exactly when the
     * status is CURRENT.
     */
    sealed interface RegistryCaptureValidation
            permits RegistryCaptureCurrent, RegistryCaptureValidationRejected {
        RegistryCaptureStatus status();
        Optional<RegistryCaptureCompletion> completion();
        Optional<RegistryCaptureRejection> rejection();
        String detail();

        private static RegistryCaptureValidation current(
                final RegistryCaptureCompletion completion) {
            return new RegistryCaptureCurrent(completion);
        }

        private static RegistryCaptureValidation rejected(
                final RegistryCaptureRejection rejection,
                final String detail) {
            return new RegistryCaptureValidationRejected(rejection, detail);
        }
    }

    private static final class RegistryCaptureCurrent
            implements RegistryCaptureValidation {
        private final RegistryCaptureCompletion completion;

        private RegistryCaptureCurrent(final RegistryCaptureCompletion completion) {
            this.completion = Objects.requireNonNull(
                    completion, "registry capture completion");
        }

        @Override public RegistryCaptureStatus status() {
            return RegistryCaptureStatus.CURRENT;
        }

        @Override public Optional<RegistryCaptureCompletion> completion() {
            return Optional.of(completion);
        }

        @Override public Optional<RegistryCaptureRejection> rejection() {
            return Optional.empty();
        }

        @Override public String detail() {
            return "registry capture ended against the exact current generation";
        }
    }

    private static final class RegistryCaptureValidationRejected
            implements RegistryCaptureValidation {
        private final RegistryCaptureRejection rejection;
        private final String detail;

        private RegistryCaptureValidationRejected(
                final RegistryCaptureRejection rejection,
                final String detail) {
            this.rejection = Objects.requireNonNull(
                    rejection, "registry capture rejection");
            this.detail = Objects.requireNonNull(
                    detail, "registry capture rejection detail");
        }

        @Override public RegistryCaptureStatus status() {
            return RegistryCaptureStatus.REJECTED;
        }

        @Override public Optional<RegistryCaptureCompletion> completion() {
            return Optional.empty();
        }

        @Override public Optional<RegistryCaptureRejection> rejection() {
            return Optional.of(rejection);
        }

        @Override public String detail() {
            return detail;
        }
    }

    /**
     * Record of a finished capture against a specific generation. It can be revalidated any number
     * of times and used to take a publication lease.
     */
    static final class RegistryCaptureCompletion {
        private final RegistryCapturePort registryCapturePort;
        private final RegistryCaptureLease lease;
        private final long sessionOrdinal;
        private final long loadGeneration;
        private final String generationRoot;

        private RegistryCaptureCompletion(
                final RegistryCapturePort registryCapturePort,
                final RegistryCaptureLease lease,
                final long sessionOrdinal,
                final long loadGeneration,
                final String generationRoot) {
            this.registryCapturePort = registryCapturePort;
            this.lease = lease;
            this.sessionOrdinal = sessionOrdinal;
            this.loadGeneration = loadGeneration;
            this.generationRoot = generationRoot;
        }

        RegistryCapturePort registryCapturePort() {
            return registryCapturePort;
        }

        RegistryCaptureLease lease() {
            return lease;
        }

        long sessionOrdinal() {
            return sessionOrdinal;
        }

        long loadGeneration() {
            return loadGeneration;
        }

        String generationRoot() {
            return generationRoot;
        }

        /**
         * Routes through the issuing machine, so a completion is always checked against the state
         * of the machine that issued its port.
         */
        RegistryCaptureValidation revalidateCurrent() {
            return registryCapturePort.ownerStateMachine()
                    .revalidateRegistryCaptureCompletionExact(this);
        }

        /**
         * An empty result means the completion is no longer current. No lock is held in that case.
         */
        Optional<RegistryPublicationLease> acquirePublicationLease() {
            return registryCapturePort.ownerStateMachine()
                    .acquireRegistryPublicationLeaseExact(this);
        }
    }

    /**
     * Holds the issuing machine's read lock from creation until close, which blocks commits and
     * invalidations for that whole time.
     */
    static final class RegistryPublicationLease implements AutoCloseable {
        private final StateMachine ownerStateMachine;
        private final RegistryCaptureCompletion completion;
        private final Lock readLock;
        private final Thread ownerThread;
        private final AtomicBoolean closed = new AtomicBoolean();

        private RegistryPublicationLease(
                final StateMachine ownerStateMachine,
                final RegistryCaptureCompletion completion,
                final Lock readLock) {
            this.ownerStateMachine = Objects.requireNonNull(
                    ownerStateMachine, "publication state machine");
            this.completion = Objects.requireNonNull(
                    completion, "registry capture completion");
            this.readLock = Objects.requireNonNull(
                    readLock, "publication read lock");
            // Recorded because ReentrantReadWriteLock tracks read holds per thread, so only the
            // acquiring thread can release them.
            this.ownerThread = Thread.currentThread();
        }

        /**
         * True only while open, for the very completion it was issued for, and only when that
         * completion's port belongs to this lease's machine.
         */
        boolean binds(final RegistryCaptureCompletion candidate) {
            return !closed.get()
                    && candidate == completion
                    && completion.registryCapturePort().ownerStateMachine()
                    == ownerStateMachine;
        }

        @Override
        public void close() {
            // The thread check comes before the closed check, so closing from another thread
            // throws even after the lease is already closed.
            if (Thread.currentThread() != ownerThread) {
                throw new IllegalStateException(
                        "registry publication lease must close on its issuing thread");
            }
            // Closing twice on the owning thread is harmless, because only the first close
            // releases the read lock.
            if (closed.compareAndSet(false, true)) {
                readLock.unlock();
            }
        }
    }

    /**
     * Holds the read lock for a validated dimension capability until close, so no generation
     * change can land while the holder publishes for that dimension.
     */
    static final class DimensionPublicationLease implements AutoCloseable {
        private final StateMachine ownerStateMachine;
        private final DimensionClaimCapability capability;
        private final Object serverIdentity;
        private final ResourceKey<Level> dimension;
        private final Lock readLock;
        private final Thread ownerThread;
        private final AtomicBoolean closed = new AtomicBoolean();

        private DimensionPublicationLease(
                final StateMachine ownerStateMachine,
                final DimensionClaimCapability capability,
                final Object serverIdentity,
                final ResourceKey<Level> dimension,
                final Lock readLock) {
            this.ownerStateMachine = Objects.requireNonNull(
                    ownerStateMachine, "dimension publication state machine");
            this.capability = Objects.requireNonNull(
                    capability, "dimension claim capability");
            this.serverIdentity = Objects.requireNonNull(
                    serverIdentity, "dimension publication server");
            this.dimension = Objects.requireNonNull(
                    dimension, "dimension publication key");
            this.readLock = Objects.requireNonNull(
                    readLock, "dimension publication read lock");
            this.ownerThread = Thread.currentThread();
        }

        /**
         * True only while open and only for the same capability and server objects, an equal
         * dimension key, and a port from this lease's machine.
         */
        boolean binds(
                final DimensionClaimCapability candidateCapability,
                final Object candidateServer,
                final ResourceKey<Level> candidateDimension) {
            return !closed.get()
                    && candidateCapability == capability
                    && candidateServer == serverIdentity
                    && dimension.equals(candidateDimension)
                    && capability.registryCapturePort()
                    .ownerStateMachine() == ownerStateMachine;
        }

        /**
         * Must run on the issuing thread. Only the first call releases the read lock.
         */
        @Override
        public void close() {
            if (Thread.currentThread() != ownerThread) {
                throw new IllegalStateException(
                        "dimension publication lease must close on its issuing thread");
            }
            if (closed.compareAndSet(false, true)) {
                readLock.unlock();
            }
        }
    }

    public enum ClaimStatus { CLAIMED, RESOURCE_UNKNOWN, REJECTED }

    public enum ClaimRejection {
        MALFORMED_REQUEST,
        NOT_A_SERVER_LEVEL,
        WRONG_SERVER,
        WRONG_RELOAD_RESOURCES,
        ALREADY_CLAIMED
    }

    /**
     * Result of a claim. A capability is present exactly when the status is CLAIMED.
     */
    public sealed interface ClaimResult permits Claimed, ClaimResourceUnknown, ClaimRejected {
        ClaimStatus status();
        Optional<DimensionClaimCapability> capability();
        Optional<ClaimRejection> rejection();
        String detail();

        private static ClaimResult claimed(final DimensionClaimCapability capability) {
            return new Claimed(capability);
        }

        private static ClaimResult resourceUnknown(final String detail) {
            return new ClaimResourceUnknown(detail);
        }

        private static ClaimResult rejected(
                final ClaimRejection rejection,
                final String detail) {
            return new ClaimRejected(rejection, detail);
        }
    }

    public static final class Claimed implements ClaimResult {
        private final DimensionClaimCapability capability;

        private Claimed(final DimensionClaimCapability capability) {
            this.capability = Objects.requireNonNull(capability, "dimension claim capability");
        }

        @Override public ClaimStatus status() { return ClaimStatus.CLAIMED; }
        @Override public Optional<DimensionClaimCapability> capability() {
            return Optional.of(capability);
        }
        @Override public Optional<ClaimRejection> rejection() { return Optional.empty(); }
        @Override public String detail() {
            return "exact current server/dimension one-shot claimed";
        }
    }

    public static final class ClaimResourceUnknown implements ClaimResult {
        private final String detail;

        private ClaimResourceUnknown(final String detail) {
            this.detail = Objects.requireNonNull(detail, "claim resource detail");
        }

        @Override public ClaimStatus status() { return ClaimStatus.RESOURCE_UNKNOWN; }
        @Override public Optional<DimensionClaimCapability> capability() {
            return Optional.empty();
        }
        @Override public Optional<ClaimRejection> rejection() { return Optional.empty(); }
        @Override public String detail() { return detail; }
    }

    public static final class ClaimRejected implements ClaimResult {
        private final ClaimRejection rejection;
        private final String detail;

        private ClaimRejected(final ClaimRejection rejection, final String detail) {
            this.rejection = Objects.requireNonNull(rejection, "claim rejection");
            this.detail = Objects.requireNonNull(detail, "claim rejection detail");
        }

        @Override public ClaimStatus status() { return ClaimStatus.REJECTED; }
        @Override public Optional<DimensionClaimCapability> capability() {
            return Optional.empty();
        }
        @Override public Optional<ClaimRejection> rejection() {
            return Optional.of(rejection);
        }
        @Override public String detail() { return detail; }
    }

    /**
     * Per-dimension token created only by claimExact. Validation compares its session, generation,
     * server, dimension and port with current state, so any later generation or session makes it
     * stale.
     */
    public static final class DimensionClaimCapability {
        private final Object serverIdentity;
        private final ResourceKey<Level> dimension;
        private final long sessionOrdinal;
        private final long loadGeneration;
        private final String generationRoot;
        private final String capabilityRoot;
        private final RegistryCapturePort registryCapturePort;

        private DimensionClaimCapability(
                final Object serverIdentity,
                final ResourceKey<Level> dimension,
                final long sessionOrdinal,
                final long loadGeneration,
                final String generationRoot,
                final String capabilityRoot,
                final RegistryCapturePort registryCapturePort) {
            this.serverIdentity = serverIdentity;
            this.dimension = dimension;
            this.sessionOrdinal = sessionOrdinal;
            this.loadGeneration = loadGeneration;
            this.generationRoot = generationRoot;
            this.capabilityRoot = capabilityRoot;
            this.registryCapturePort = registryCapturePort;
        }

        /**
         * Derives the capability root from the receipt's generation root, session, generation and
         * dimension. Two different dimensions claimed from the same receipt therefore get
         * different roots.
         */
        private static DimensionClaimCapability create(
                final Object server,
                final ResourceKey<Level> dimension,
                final LoadGenerationReceipt receipt,
                final RegistryCapturePort registryCapturePort) {
            final String capabilityRoot = dimensionCapabilityRoot(
                    receipt.generationRoot(),
                    receipt.sessionOrdinal(),
                    receipt.loadGeneration(),
                    dimension);
            return new DimensionClaimCapability(
                    server,
                    dimension,
                    receipt.sessionOrdinal(),
                    receipt.loadGeneration(),
                    receipt.generationRoot(),
                    capabilityRoot,
                    registryCapturePort);
        }

        /**
         * Private so the server object cannot be read from outside this file. Only validateExact
         * reads it.
         */
        private Object serverIdentity() { return serverIdentity; }
        public ResourceKey<Level> dimension() { return dimension; }
        public long sessionOrdinal() { return sessionOrdinal; }
        public long loadGeneration() { return loadGeneration; }
        public String generationRoot() { return generationRoot; }
        public String capabilityRoot() { return capabilityRoot; }
        public RegistryCapturePort registryCapturePort() {
            return registryCapturePort;
        }
    }

    public enum ValidationStatus { CURRENT, REJECTED }

    public enum ValidationRejection {
        MALFORMED_REQUEST,
        NO_ACTIVE_SESSION,
        INVALIDATED_SESSION,
        INVALIDATED_GENERATION,
        WRONG_SERVER,
        WRONG_DIMENSION,
        WRONG_RELOAD_RESOURCES
    }

    /**
     * Result of validating a capability. The capability is present exactly when the status is
     * CURRENT.
     */
    public sealed interface ValidationResult permits CurrentValidation, ValidationRejected {
        ValidationStatus status();
        Optional<DimensionClaimCapability> capability();
        Optional<ValidationRejection> rejection();
        String detail();

        private static ValidationResult current(
                final DimensionClaimCapability capability) {
            return new CurrentValidation(capability);
        }

        private static ValidationResult rejected(
                final ValidationRejection rejection,
                final String detail) {
            return new ValidationRejected(rejection, detail);
        }
    }

    public static final class CurrentValidation implements ValidationResult {
        private final DimensionClaimCapability capability;

        private CurrentValidation(final DimensionClaimCapability capability) {
            this.capability = Objects.requireNonNull(capability, "current dimension capability");
        }

        @Override public ValidationStatus status() { return ValidationStatus.CURRENT; }
        @Override public Optional<DimensionClaimCapability> capability() {
            return Optional.of(capability);
        }
        @Override public Optional<ValidationRejection> rejection() {
            return Optional.empty();
        }
        @Override public String detail() {
            return "dimension claim remains bound to the current exact generation";
        }
    }

    public static final class ValidationRejected implements ValidationResult {
        private final ValidationRejection rejection;
        private final String detail;

        private ValidationRejected(
                final ValidationRejection rejection,
                final String detail) {
            this.rejection = Objects.requireNonNull(rejection, "validation rejection");
            this.detail = Objects.requireNonNull(detail, "validation rejection detail");
        }

        @Override public ValidationStatus status() { return ValidationStatus.REJECTED; }
        @Override public Optional<DimensionClaimCapability> capability() {
            return Optional.empty();
        }
        @Override public Optional<ValidationRejection> rejection() {
            return Optional.of(rejection);
        }
        @Override public String detail() { return detail; }
    }

    /**
     * Hashes a length-prefixed encoding: domain text, format version, authority hash, then
     * session, generation and attempt as 8-byte longs. The domain is 41 bytes and the authority
     * hash 64, so the input is 4+41 + 4 + 4+64 + 3×8 = 141 bytes.
     */
    private static String generationRoot(
            final long sessionOrdinal,
            final long loadGeneration,
            final long reloadAttemptOrdinal) {
        try {
            // The 384 is only an initial capacity; the buffer grows if the encoding is ever
            // longer.
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream(384);
            try (DataOutputStream out = new DataOutputStream(bytes)) {
                writeText(out, GENERATION_DOMAIN);
                out.writeInt(CANONICAL_FORMAT_VERSION);
                writeText(out, AUTHORITY_REVISION_HASH);
                out.writeLong(sessionOrdinal);
                out.writeLong(loadGeneration);
                out.writeLong(reloadAttemptOrdinal);
            }
            return sha256(bytes.toByteArray());
        } catch (final IOException exception) {
            // Writes to a ByteArrayOutputStream do not fail in practice, so an IOException is
            // treated as an internal error.
            throw new IllegalStateException("in-memory generation encoding failed", exception);
        }
    }

    /**
     * Same scheme with the dimension domain, which adds the generation root and the dimension's
     * namespace:path text. For minecraft:overworld (19 bytes) the input is 4+41 + 4 + 4+64 + 4+64
     * + 8+8 + 4+19 = 228 bytes.
     */
    private static String dimensionCapabilityRoot(
            final String generationRoot,
            final long sessionOrdinal,
            final long loadGeneration,
            final ResourceKey<Level> dimension) {
        try {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream(320);
            try (DataOutputStream out = new DataOutputStream(bytes)) {
                writeText(out, DIMENSION_DOMAIN);
                out.writeInt(CANONICAL_FORMAT_VERSION);
                writeText(out, AUTHORITY_REVISION_HASH);
                writeText(out, generationRoot);
                out.writeLong(sessionOrdinal);
                out.writeLong(loadGeneration);
                writeText(out, dimension.location().toString());
            }
            return sha256(bytes.toByteArray());
        } catch (final IOException exception) {
            throw new IllegalStateException("in-memory dimension encoding failed", exception);
        }
    }

    /**
     * Writes the UTF-8 byte length as a 4-byte int, then the bytes. The prefix keeps neighbouring
     * fields apart, for example "ab" then "c" versus "a" then "bc", and counts bytes, not chars,
     * so é adds 2.
     */
    private static void writeText(
            final DataOutputStream out,
            final String value) throws IOException {
        final byte[] bytes = Objects.requireNonNull(value, "canonical text")
                .getBytes(StandardCharsets.UTF_8);
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    /**
     * Accepts exactly 64 characters, each from 0 to 9 or a to f. Uppercase hex is rejected, which
     * fits the lowercase output of HexFormat.of().
     */
    private static String requireSha256(final String value, final String what) {
        Objects.requireNonNull(value, what);
        if (value.length() != 64) {
            throw new IllegalArgumentException(what + " must be SHA-256");
        }
        for (int i = 0; i < value.length(); i++) {
            final char character = value.charAt(i);
            if ((character < '0' || character > '9') && (character < 'a' || character > 'f')) {
                throw new IllegalArgumentException(what + " must be lowercase hexadecimal");
            }
        }
        return value;
    }

    /**
     * Hashes the UTF-8 bytes of the text, so the same text gives the same digest on every
     * platform.
     */
    private static String sha256Text(final String value) {
        return sha256(value.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Gets a new MessageDigest on each call, so no digest object is shared between threads. The
     * result is lowercase hex of 32 bytes, which is 64 characters.
     */
    private static String sha256(final byte[] bytes) {
        try {
            return HEX.formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (final NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 unavailable", exception);
        }
    }

    /**
     * Marker type. isProductionAuthority compares the key by identity, so its only job is to be
     * the PRODUCTION_ISSUANCE_KEY object.
     */
    private static final class ProductionIssuanceKey {}

}
