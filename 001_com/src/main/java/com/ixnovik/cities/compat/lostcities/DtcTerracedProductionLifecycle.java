package com.ixnovik.cities.compat.lostcities;

import com.ixnovik.cities.city.materialization.TerracedFootprintReadEnvelope;
import com.ixnovik.cities.city.model.CapitalSettlementLayout;
import com.ixnovik.cities.city.runtime.CapitalArrivalSelector;
import com.ixnovik.cities.city.terrace.execution.TerracedCityExecutionPlanV5;
import com.ixnovik.cities.city.terrace.execution.persistence.AtomicTerracedCityExecutionPlanV5Storage;
import com.ixnovik.cities.city.terrace.execution.persistence.AtomicTerracedRuntimeBindingV7Store;
import com.ixnovik.cities.city.terrace.runtime.publication.DtcTerracedCapitalPlanningBasisFactory;
import com.ixnovik.cities.city.terrace.runtime.publication.DtcTerracedCityTerrainPreparation;
import com.ixnovik.cities.city.terrace.runtime.publication.DtcTerracedCityWorldInputs;
import com.ixnovik.cities.city.terrace.runtime.publication.DtcTerracedS8SpawnPlan;
import com.ixnovik.cities.city.terrace.runtime.publication.DtcTerracedStartupBarrier;
import com.ixnovik.cities.city.terrain.v2.CoarseSurfaceSurveyor;
import com.ixnovik.cities.city.terrain.v2.NativeMinecraftExactTerrainClassifierLifecycle;
import com.ixnovik.cities.compat.PotentialStructureConflictProbe;
import com.mojang.logging.LogUtils;

import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.event.level.LevelEvent;

import org.slf4j.Logger;

/**
 * Single-use per server start: the phase begins at NEW, overworldLoaded rejects any other phase,
 * and no path ever sets NEW again, so each start needs a new instance.
 */
public final class DtcTerracedProductionLifecycle {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Current lifecycle state. Each public entry point checks it before acting, and the
     * asynchronous completions compare it to decide whether their result is still wanted.
     */
    private Phase phase = Phase.NEW;
    /**
     * Server and owner thread are captured by overworldLoaded; requireExactServer and
     * requireOwnerThread compare later calls against them, so the lifecycle cannot be driven from
     * another server or thread.
     */
    private MinecraftServer server;
    private Thread ownerThread;
    /**
     * A new object for each start attempt, captured by that attempt's completion lambda. fail,
     * fallback, reload and stop all null it, so a completion that arrives afterwards sees a
     * mismatch and is discarded.
     */
    private Object attemptIdentity;
    /**
     * Stage durations in nanoseconds, filled in as each step finishes and assembled by
     * startupTimings; startupStartedNanos also anchors the total duration.
     */
    private long startupStartedNanos;
    private long claimNanos;
    private long inputCaptureNanos;
    private long basisNanos;
    private long terrainScheduledNanos;
    private long terrainWallNanos;
    private long nativeNanos;
    private long publicationNanos;
    private long runtimeNanos;
    /**
     * Terminal cause recorded by fail, by a resource reload or by a failed stop, and exposed
     * through failure().
     */
    private Throwable failure;
    /**
     * Set only by tryFreshFlatFallback, after the terraced attempt has been torn down and the
     * barrier released.
     */
    private Throwable flatFallbackCause;
    /**
     * Set only after beginFresh has seen the ownership store ABSENT. permitsFreshFlatFallback
     * requires it, so a failure before that check can never fall back to flat.
     */
    private boolean freshOwnershipVerifiedAbsent;
    /**
     * Set just before the claim marker is written. From that point a fresh failure cannot fall
     * back to flat, even when the write itself is what throws.
     */
    private boolean durablePublicationStarted;

    /**
     * Resources acquired during startup. cleanupOwned closes the closable ones in reverse
     * acquisition order; the barrier is handled separately by fallback, reload and stop.
     */
    private DtcTerracedStartupBarrier.Registration barrier;
    private DtcTerracedProductionPublication.Claim claim;
    private NativeMinecraftExactTerrainClassifierLifecycle.GenerationSnapshot classifier;
    private DtcTerracedCityWorldInputs inputs;
    private DtcTerracedCapitalPlanningBasisFactory.BoundBasis boundBasis;
    private DtcTerracedCityNativePreparation.Prepared prepared;
    /**
     * Durable ownership records: the store at the world root, the claim marker derived from the
     * prepared closure, and, on reopen, the persisted READY receipt that every re-derived value
     * must match.
     */
    private DtcTerracedProductionOwnershipV1Store ownershipStore;
    private DtcTerracedProductionOwnershipV1Store.ClaimMarker ownershipClaim;
    private DtcTerracedProductionOwnershipV1Store.ReadyReceipt reopenReceipt;
    private DtcTerracedProductionPublication.Published published;
    private DtcTerracedProductionRuntime runtime;
    /**
     * Created once per start attempt and completed at most once: normally with the Ready value, or
     * exceptionally by fail, fallback, reload or stop. Callers only receive a minimal stage of it.
     */
    private CompletableFuture<Ready> readiness;
    /**
     * Single-use token handed out by awaitFreshSpawn. bindFreshSpawn compares it by identity, and
     * bind, fail, fallback, reload and stop all clear it.
     */
    private PendingSpawn pendingSpawn;
    /**
     * Final Ready value. It is assigned just before the phase becomes READY, so READY always comes
     * with a non-null value.
     */
    private Ready ready;
    /**
     * Progress listener opened by beginStartupProgress. The open flag makes finishStartupProgress
     * idempotent and lets cleanup finish it exactly once.
     */
    private LevelLoadListener startupProgress;
    private boolean startupProgressOpen;
    /**
     * Latest coarse survey reported by terrain preparation, kept only so a planning failure report
     * can be written. It is cleared once terrain succeeds or a report has taken it.
     */
    private CoarseSurfaceSurveyor.Result startupSurvey;

    /** Level-load progress seam; the default instance ignores every update. */
    interface LevelLoadListener {
        /**
         * Anonymous instance that overrides nothing, so start, updateFocus and finish all fall
         * through to the empty defaults.
         */
        LevelLoadListener NONE = new LevelLoadListener() {
        };

        enum Stage {PREPARE_GLOBAL_SPAWN}

        /**
         * beginStartupProgress always passes zero total chunks here.
         */
        default void start(Stage stage, int totalChunks) {
        }

        default void updateFocus(ResourceKey<Level> dimension, ChunkPos focus) {
        }

        default void finish(Stage stage) {
        }
    }

    /**
     * Decides the startup mode once. An uninitialized Overworld counts as fresh and goes flat or
     * terraced according to the system property. An initialized one is LEGACY unless the ownership
     * store yields a READY receipt, in which case the world is reopened synchronously before this
     * call returns.
     */
    public StartDisposition overworldLoaded(
            MinecraftServer liveServer,
            CapitalSettlementLayout persistedCapitalLayout,
            PotentialStructureConflictProbe structureProbe,
            Supplier<NativeMinecraftExactTerrainClassifierLifecycle.GenerationSnapshot> classifierSnapshot
    ) {
        // These checks run before any field is written, so a rejected call leaves the lifecycle
        // untouched at NEW.
        MinecraftServer checkedServer = Objects.requireNonNull(liveServer, "actual terraced server");
        require(checkedServer.isSameThread() && !checkedServer.isStopped(),
                "Terraced Overworld start requires the live server thread");
        ServerLevel overworld = Objects.requireNonNull(checkedServer.overworld(), "actual Overworld");
        require(overworld.dimension().equals(Level.OVERWORLD), "Terraced lifecycle requires the actual Overworld");
        require(phase == Phase.NEW, "Terraced Overworld lifecycle was already decided");
        // Server and owner thread are bound before the fresh/existing split, so every branch
        // below, and every later call, can rely on requireOwnerThread.
        this.server = checkedServer;
        ownerThread = Thread.currentThread();

        // Overworld data that is not yet initialized marks a world being created for the first
        // time, which is treated as a fresh world.
        if (!this.server.getWorldData().overworldData().isInitialized()) {
            // An unrecognised property value throws here, outside any catch, so the phase stays
            // NEW even though the server and thread are already bound.
            if (!experimentalTerracesRequested(System.getProperty("dtc.cities.experimentalTerraces"))) {
                return beginFreshFlatPrimary(this.server);
            }
            LOGGER.info("DTC_RUNTIME_CITY_MODE mode=TERRACED_PREFERRED fresh_world=true");
            return beginFresh(this.server, Objects.requireNonNull(persistedCapitalLayout,
                            "persisted capital settlement layout"),
                    Objects.requireNonNull(structureProbe, "active structure conflict probe"),
                    Objects.requireNonNull(classifierSnapshot, "classifier snapshot supplier"));
        }
        // For an existing world, an empty receipt result means no terraced ownership was ever
        // recorded, so the world runs as LEGACY. A present receipt goes through a blocking reopen.
        try {
            ownershipStore = new DtcTerracedProductionOwnershipV1Store(this.server.getWorldPath(LevelResource.ROOT));
            var existingReceipt = ownershipStore.requireCompleteReceiptIfClaimed();
            if (existingReceipt.isEmpty()) {
                phase = Phase.LEGACY;
                return StartDisposition.LEGACY_EXISTING_WORLD;
            }
            return beginReopen(this.server, Objects.requireNonNull(persistedCapitalLayout,
                            "persisted capital settlement layout"),
                    Objects.requireNonNull(structureProbe, "active structure conflict probe"),
                    Objects.requireNonNull(classifierSnapshot, "classifier snapshot supplier"), existingReceipt.orElseThrow());
        } catch (RuntimeException | Error reopenFailure) {
            // beginReopen already calls fail on its own errors. The phase check keeps the same
            // cause from being failed and cleaned up a second time, while errors raised before
            // beginReopen, such as from the store, are still failed here.
            if (phase != Phase.FAILED) {
                fail(reopenFailure);
            }
            throw reopenFailure;
        }
    }

    /**
     * Fresh worlds are flat by default; terraces require the property to be exactly "true".
     */
    static boolean experimentalTerracesRequested(String property) {
        // Null and "false" both mean flat, so an unset property gives a flat fresh world. The
        // comparison is case-sensitive, so values such as "TRUE" or "yes" are rejected rather than
        // interpreted.
        if (property == null || property.equals("false")) return false;
        if (property.equals("true")) return true;
        throw new IllegalArgumentException("dtc.cities.experimentalTerraces must be exactly true or false");
    }

    /**
     * Flat fresh start with no terraced preparation. The ownership store must still be ABSENT; if
     * it is not, the world is failed instead of being started flat.
     */
    private StartDisposition beginFreshFlatPrimary(MinecraftServer runningServer) {
        try {
            ownershipStore = requireFreshFlatPrimaryOwnershipAbsent(runningServer.getWorldPath(LevelResource.ROOT));
            phase = Phase.FLAT_PRIMARY;
            LOGGER.info("DTC_RUNTIME_CITY_MODE mode=FLAT_PRIMARY fresh_world=true full_persisted_layout=true " +
                    "terraced_preparation=false");
            return StartDisposition.FRESH_WORLD_FLAT_PRIMARY;
        } catch (RuntimeException | Error flatStartFailure) {
            fail(flatStartFailure);
            throw flatStartFailure;
        }
    }

    static DtcTerracedProductionOwnershipV1Store requireFreshFlatPrimaryOwnershipAbsent(Path root) {
        // Opens the store at the given root and requires it to be ABSENT. The store is returned so
        // the caller keeps the same instance it checked.
        DtcTerracedProductionOwnershipV1Store store = new DtcTerracedProductionOwnershipV1Store(root);
        require(store.inspect().state() == DtcTerracedProductionOwnershipV1Store.State.ABSENT,
                "Fresh flat world already contains terraced production ownership");
        return store;
    }

    static <T> Optional<T> freshOnly(boolean reopenedExistingWorld, Supplier<? extends T> freshCreator) {
        // Runs the factory only for a fresh world. A reopened world gets an empty Optional without
        // the factory being called, and a factory that returns null throws NullPointerException.
        Objects.requireNonNull(freshCreator, "fresh-world factory");
        if (reopenedExistingWorld) return Optional.empty();
        return Optional.of(Objects.requireNonNull(freshCreator.get(), "fresh-world result"));
    }

    /**
     * Synchronous part of a fresh terraced start on the server thread. It returns
     * FRESH_WORLD_PREPARING once terrain preparation is scheduled; the rest continues in
     * completeFresh, then awaitFreshSpawn and bindFreshSpawn.
     */
    private StartDisposition beginFresh(
            MinecraftServer runningServer,
            CapitalSettlementLayout persistedCapitalLayout,
            PotentialStructureConflictProbe structureProbe,
            Supplier<NativeMinecraftExactTerrainClassifierLifecycle.GenerationSnapshot> classifierSnapshot
    ) {
        startupStartedNanos = System.nanoTime();
        // The attempt object is captured by the completion below. If fail or fallback clears
        // attemptIdentity first, the late completion is recognised as stale and ignored.
        Object attempt = new Object();
        attemptIdentity = attempt;
        readiness = new CompletableFuture<>();
        // claimNanos is measured from the start time, so it also covers the ownership inspection
        // and opening progress, not only claimFreshWorld.
        long claimStart = startupStartedNanos;
        try {
            ownershipStore = new DtcTerracedProductionOwnershipV1Store(runningServer.getWorldPath(LevelResource.ROOT));
            // Checked before any claim is made. Success sets the flag that later allows a flat
            // fallback.
            require(ownershipStore.inspect().state() == DtcTerracedProductionOwnershipV1Store.State.ABSENT,
                    "Uninitialized world already contains terraced production ownership");
            freshOwnershipVerifiedAbsent = true;

            beginStartupProgress(runningServer);
            claim = DtcTerracedProductionPublication.claimFreshWorld(runningServer);
            claimNanos = elapsed(claimStart);

            long captureStart = System.nanoTime();
            classifier = Objects.requireNonNull(classifierSnapshot.get(), "fresh classifier generation snapshot");
            inputs = DtcTerracedCityWorldInputs.capture(runningServer, classifier, structureProbe);
            inputCaptureNanos = elapsed(captureStart);

            long basisStart = System.nanoTime();
            boundBasis = DtcTerracedCapitalPlanningBasisFactory.create(inputs, persistedCapitalLayout);
            basisNanos = elapsed(basisStart);
            // Focuses load progress on the capital's centre chunk as soon as the basis is known.
            startupProgress.updateFocus(Level.OVERWORLD,
                    new ChunkPos(boundBasis.capital().centerChunkX(), boundBasis.capital().centerChunkZ()));
            // The phase becomes PREPARING only after the barrier is registered. A throw from
            // start() can therefore still fall back to flat, whereas failures in claim, capture or
            // basis happen while the phase is NEW and always end in fail.
            barrier = DtcTerracedStartupBarrier.register(runningServer);
            phase = Phase.PREPARING;
            terrainScheduledNanos = System.nanoTime();
            // The survey callback keeps each coarse survey for a possible failure report.
            // whenCompleteAsync with the server as executor runs completeFresh as a server task,
            // on the owner thread that completeFresh checks.
            new DtcTerracedCityTerrainPreparation(inputs, startup -> startupSurvey = startup)
                    .start(boundBasis.basis())
                    .whenCompleteAsync((publication, throwable) ->
                            completeFresh(attempt, publication, throwable), runningServer);
            return StartDisposition.FRESH_WORLD_PREPARING;
        } catch (RuntimeException | Error startFailure) {
            // If the fallback is taken, the method returns normally. Otherwise the cause is
            // failed, unless the fallback's own teardown already did so, and then rethrown.
            if (tryFreshFlatFallback(startFailure)) return StartDisposition.FRESH_WORLD_FLAT_FALLBACK;
            if (phase != Phase.FAILED) fail(startFailure);
            throw startFailure;
        }
    }

    /**
     * Reopens a world that holds a READY receipt and blocks the server thread until the completion
     * has moved the phase on. It therefore either returns REOPENED_TERRACED_READY or throws.
     */
    private StartDisposition beginReopen(
            MinecraftServer runningServer,
            CapitalSettlementLayout persistedCapitalLayout,
            PotentialStructureConflictProbe structureProbe,
            Supplier<NativeMinecraftExactTerrainClassifierLifecycle.GenerationSnapshot> classifierSnapshot,
            DtcTerracedProductionOwnershipV1Store.ReadyReceipt receipt
    ) {
        startupStartedNanos = System.nanoTime();
        Object attempt = new Object();
        attemptIdentity = attempt;
        readiness = new CompletableFuture<>();
        reopenReceipt = Objects.requireNonNull(receipt, "persisted terraced READY receipt");
        long captureStart = startupStartedNanos;
        try {
            beginStartupProgress(runningServer);
            // No claim is made on reopen, so claimNanos covers only opening progress.
            claimNanos = elapsed(captureStart);
            long inputStart = System.nanoTime();
            classifier = Objects.requireNonNull(classifierSnapshot.get(), "reopen classifier generation snapshot");
            // Reopen capture receives the persisted layout and the receipt's capital binding root,
            // in addition to what a fresh capture takes.
            inputs = DtcTerracedCityWorldInputs.captureForReopen(
                    runningServer,
                    classifier,
                    structureProbe,
                    persistedCapitalLayout,
                    reopenReceipt.claim().capitalBasisBindingRootSha256()
            );
            inputCaptureNanos = elapsed(inputStart);

            long basisStart = System.nanoTime();
            boundBasis = DtcTerracedCapitalPlanningBasisFactory.create(inputs, persistedCapitalLayout);
            basisNanos = elapsed(basisStart);
            // The freshly built basis must reproduce both the persisted binding root and the city
            // id. Any drift between saved ownership and the current layout stops the reopen before
            // terrain work starts.
            require(reopenReceipt.claim().capitalBasisBindingRootSha256().equals(boundBasis.rootSha256())
                            && reopenReceipt.claim().world().cityId().equals(boundBasis.capital().id()),
                    "Persisted terraced ownership differs from the current capital basis");
            startupProgress.updateFocus(Level.OVERWORLD,
                    new ChunkPos(boundBasis.capital().centerChunkX(), boundBasis.capital().centerChunkZ()));
            barrier = DtcTerracedStartupBarrier.register(runningServer);
            phase = Phase.REOPENING;
            terrainScheduledNanos = System.nanoTime();
            new DtcTerracedCityTerrainPreparation(inputs, startup -> startupSurvey = startup)
                    .start(boundBasis.basis())
                    .whenCompleteAsync((publication, throwable) ->
                            completeReopen(attempt, publication, throwable), runningServer);

            // Run server tasks until the reopen completion has moved the phase past REOPENING.
            runningServer.managedBlock(() -> {
                DtcTerracedStartupBarrier.pendingOrThrow(runningServer);
                return phase != Phase.REOPENING;
            });
            // The wait ends on any change away from REOPENING, including FAILED, so only READY
            // with a Ready value is accepted here.
            require(phase == Phase.READY && ready != null,
                    "Terraced runtime reopen did not reach READY");
            // Liveness of the attached runtime is checked once more before reporting success.
            runtime.requireLive(runningServer);
            return StartDisposition.REOPENED_TERRACED_READY;
        } catch (RuntimeException | Error reopenFailure) {
            if (phase != Phase.FAILED) fail(reopenFailure);
            throw reopenFailure;
        }
    }

    /**
     * Server-thread continuation of a fresh start. It turns the terrain publication into native
     * preparation, durable publication and an attached runtime, and leaves the phase at
     * AWAITING_SPAWN for awaitFreshSpawn.
     */
    private void completeFresh(
            Object attempt,
            NativeMinecraftExactTerrainClassifierLifecycle.Publication<DtcTerracedCityTerrainPreparation.Result> publication,
            Throwable throwable
    ) {
        requireOwnerThread();
        // A completion for an old attempt, or one arriving after the phase has moved on, is
        // dropped. After a flat fallback the future is already settled, so it is ignored; in any
        // other case an unfinished future is failed so its waiters are released.
        if (attemptIdentity != attempt || phase != Phase.PREPARING) {
            if (phase == Phase.FLAT_FALLBACK) return;
            if (readiness != null && !readiness.isDone()) {
                readiness.completeExceptionally(new IllegalStateException(
                        "Terraced startup completion arrived after revocation"));
            }
            return;
        }
        if (throwable != null) {
            // unwrap strips CompletionException and ExecutionException layers, so the fallback
            // test classifies the real cause rather than its wrapper.
            Throwable workerFailure = unwrap(throwable);
            if (!tryFreshFlatFallback(workerFailure) && phase != Phase.FAILED) fail(workerFailure);
            return;
        }
        terrainWallNanos = elapsed(terrainScheduledNanos);
        // Terrain succeeded, so the coarse survey is dropped; failures after this point write no
        // planning report.
        startupSurvey = null;
        long nativeStart = System.nanoTime();
        try {
            prepared = DtcTerracedCityNativePreparation.prepare(
                    server,
                    inputs,
                    Objects.requireNonNull(publication, "genuine terrain publication")
            );
            // The bound basis must accept the prepared terrain before anything durable is written.
            boundBasis.requirePrepared(prepared.terrain());
            nativeNanos = elapsed(nativeStart);

            long durableStart = System.nanoTime();
            // The store is reopened at the claim's storage root. The publication flag is raised
            // before publishClaim, so a throw from the write itself already rules out fallback.
            ownershipStore = new DtcTerracedProductionOwnershipV1Store(claim.storageRoot());
            ownershipClaim = ownershipClaim(prepared, boundBasis);
            durablePublicationStarted = true;
            ownershipStore.publishClaim(ownershipClaim);
            published = DtcTerracedProductionPublication.publish(claim, prepared, boundBasis);
            publicationNanos = elapsed(durableStart);

            long attachStart = System.nanoTime();
            runtime = DtcTerracedProductionRuntime.attach(server, prepared, published);
            runtimeNanos = elapsed(attachStart);
            // The fresh claim is closed and cleared once the runtime is attached, so cleanupOwned
            // will not close it again.
            claim.close();
            claim = null;
            phase = Phase.AWAITING_SPAWN;
        } catch (Throwable startupFailure) {
            if (!tryFreshFlatFallback(startupFailure) && phase != Phase.FAILED) fail(startupFailure);
        }
    }

    /**
     * Reopen counterpart of completeFresh, with no flat fallback: every failure goes to fail.
     * Success reaches READY in one step, because the spawn is re-derived and checked rather than
     * committed.
     */
    private void completeReopen(
            Object attempt,
            NativeMinecraftExactTerrainClassifierLifecycle.Publication<DtcTerracedCityTerrainPreparation.Result> publication,
            Throwable throwable
    ) {
        requireOwnerThread();
        // Same staleness rule as completeFresh. There is no FLAT_FALLBACK exception, because
        // reopen never falls back.
        if (attemptIdentity != attempt || phase != Phase.REOPENING) {
            if (readiness != null && !readiness.isDone()) {
                readiness.completeExceptionally(new IllegalStateException(
                        "Terraced reopen completion arrived after revocation"));
            }
            return;
        }
        if (throwable != null) {
            fail(unwrap(throwable));
            return;
        }
        terrainWallNanos = elapsed(terrainScheduledNanos);
        startupSurvey = null;
        long nativeStart = System.nanoTime();
        try {
            prepared = DtcTerracedCityNativePreparation.prepare(
                    server,
                    inputs,
                    Objects.requireNonNull(publication, "genuine reopen terrain publication")
            );
            boundBasis.requirePrepared(prepared.terrain());
            nativeNanos = elapsed(nativeStart);

            // The claim marker rebuilt from this run's preparation must equal the persisted one.
            // Any difference in plan, catalogue, asset, payload, style, source or classifier roots
            // blocks the reopen.
            ownershipClaim = ownershipClaim(prepared, boundBasis);
            require(ownershipClaim.equals(reopenReceipt.claim()),
                    "Re-derived terraced closure differs from persisted ownership");
            long publishStart = System.nanoTime();
            published = DtcTerracedProductionPublication.reopen(server, prepared, boundBasis, reopenReceipt);
            publicationNanos = elapsed(publishStart);

            long attachStart = System.nanoTime();
            runtime = DtcTerracedProductionRuntime.attach(server, prepared, published);
            runtimeNanos = elapsed(attachStart);
            long spawnStart = System.nanoTime();
            // The spawn is re-selected with the respawn radius stored in the receipt and the
            // current world border, then required to match the persisted spawn exactly.
            DtcTerracedS8SpawnPlan.Spawn spawn = DtcTerracedS8SpawnPlan.select(
                    prepared.terrain().geometry(),
                    reopenReceipt.ready().respawnRadiusBlocks(),
                    server.overworld().getWorldBorder()::isWithinBounds
            );
            requirePersistedSpawn(spawn, reopenReceipt.ready());
            long spawnSelectionNanos = elapsed(spawnStart);
            startupProgress.updateFocus(Level.OVERWORLD, new ChunkPos(spawn.position()));
            // Reopen commits no spawn, so the spawn binding timing is recorded as zero.
            Ready completed = readyIdentity(spawn).complete(startupTimings(spawnSelectionNanos, 0L));
            finishStartupProgress();
            // ready is assigned before the phase turns READY, and the phase before the barrier and
            // future are settled, so the wait loop in beginReopen and readiness listeners observe
            // a complete state.
            ready = completed;
            phase = Phase.READY;
            barrier.ready();
            readiness.complete(completed);
        } catch (Throwable reopenFailure) {
            fail(reopenFailure);
        }
    }

    /**
     * Reopen accepts only a re-derived spawn that matches the persisted READY marker in every field.
     */
    private static void requirePersistedSpawn(
            DtcTerracedS8SpawnPlan.Spawn spawn,
            DtcTerracedProductionOwnershipV1Store.ReadyMarker marker
    ) {
        DtcTerracedS8SpawnPlan.Spawn derived = Objects.requireNonNull(spawn, "re-derived S8 spawn");
        DtcTerracedProductionOwnershipV1Store.ReadyMarker persisted =
                Objects.requireNonNull(marker, "persisted terraced READY marker");
        // Yaw is compared by raw float bits, so 0.0f and -0.0f, which == treats as equal, count as
        // different. The canonical receipt root computed from the derived spawn must also equal
        // the stored spawn commit root.
        require(derived.position().getX() == persisted.spawnX()
                        && derived.position().getY() == persisted.spawnY()
                        && derived.position().getZ() == persisted.spawnZ()
                        && Float.floatToRawIntBits(derived.yaw()) == Float.floatToRawIntBits(persisted.spawnYaw())
                        && derived.landingPlane().name().equals(persisted.spawnLandingPlane())
                        && derived.publicExitGeometryRootSha256().equals(persisted.publicExitGeometryRootSha256())
                        && derived.landingGeometryRootSha256().equals(persisted.landingGeometryRootSha256())
                        && derived.respawnRadiusBlocks() == persisted.respawnRadiusBlocks()
                        && DtcTerracedFreshSpawnCommit.canonicalReceiptRoot(derived)
                        .equals(persisted.spawnCommitRootSha256()),
                "Re-derived S8 spawn differs from persisted READY ownership");
    }

    /** Runs server tasks until preparation reaches the spawn boundary, then selects the S8 spawn. */
    public Optional<PendingSpawn> awaitFreshSpawn(MinecraftServer runningServer, int respawnRadiusBlocks) {
        // Callable while still PREPARING. The managedBlock below runs queued server tasks,
        // including completeFresh, until the phase leaves PREPARING.
        requireExactServer(runningServer);
        require(phase == Phase.PREPARING || phase == Phase.AWAITING_SPAWN || phase == Phase.FLAT_FALLBACK,
                "Terraced fresh spawn was requested outside startup preparation");
        // A second selection is refused until bindFreshSpawn, fail or teardown clears the token.
        require(pendingSpawn == null, "Terraced fresh spawn was already selected");
        try {
            // After a flat fallback, an empty Optional tells the caller to continue with the
            // ordinary flat spawn.
            if (phase == Phase.FLAT_FALLBACK) return Optional.empty();
            runningServer.managedBlock(() -> {
                DtcTerracedStartupBarrier.pendingOrThrow(runningServer);
                return phase != Phase.PREPARING;
            });
            // Checked again because the fallback can happen inside completeFresh while the wait is
            // running.
            if (phase == Phase.FLAT_FALLBACK) return Optional.empty();
            require(phase == Phase.AWAITING_SPAWN, "Terraced preparation did not reach its spawn boundary");
            runtime.requireLive(runningServer);
            long selectionStart = System.nanoTime();
            DtcTerracedS8SpawnPlan.Spawn selected = DtcTerracedS8SpawnPlan.select(
                    prepared.terrain().geometry(),
                    respawnRadiusBlocks,
                    runningServer.overworld().getWorldBorder()::isWithinBounds
            );
            long spawnSelectionNanos = elapsed(selectionStart);
            // The ReadyIdentity is built and validated now, so an unsupported spawn, for example
            // one with Y 5000, fails here before anything is committed to the world.
            PendingSpawn pending = new PendingSpawn(this, selected, readyIdentity(selected),
                    spawnSelectionNanos);
            pendingSpawn = pending;
            return Optional.of(pending);
        } catch (Throwable spawnFailure) {
            // A failure here can fall back only while the phase is still PREPARING, such as when
            // the wait itself throws. Once AWAITING_SPAWN is reached, the published state rules
            // fallback out.
            if (tryFreshFlatFallback(spawnFailure)) return Optional.empty();
            if (phase != Phase.FAILED) fail(spawnFailure);
            // rethrow throws on every branch; the AssertionError only satisfies the compiler's
            // return requirement.
            rethrow(spawnFailure);
            throw new AssertionError("unreachable");
        }
    }

    /** Commits the pending spawn once, publishes the READY ownership marker and completes startup. */
    public Ready bindFreshSpawn(MinecraftServer runningServer, PendingSpawn pending,
                                LevelEvent.CreateSpawnPosition finalSpawnEvent) {
        requireExactServer(runningServer);
        // The token must be the exact object this lifecycle stored, so a token from another
        // lifecycle, an older selection or one already bound is rejected.
        require(phase == Phase.AWAITING_SPAWN && pendingSpawn == Objects.requireNonNull(pending)
                        && pending.owner == this,
                "Terraced spawn token is foreign, stale or already consumed");
        LevelEvent.CreateSpawnPosition event = Objects.requireNonNull(finalSpawnEvent,
                "final fresh-world spawn event");
        try {
            long commitStart = System.nanoTime();
            // The spawn is committed through the event, and the returned receipt must match the
            // selected spawn exactly before anything durable is written.
            DtcTerracedFreshSpawnCommit.Receipt spawnCommit =
                    DtcTerracedFreshSpawnCommit.commit(runningServer, event, pending.spawn());
            spawnCommit.requireExact(pending.spawn());
            startupProgress.updateFocus(Level.OVERWORLD, new ChunkPos(pending.spawn().position()));
            // The READY marker is published only after the commit check. It binds the claim root,
            // the publication roots, the artifact paths and the committed spawn.
            ownershipStore.publishReady(ownershipClaim, ownershipReady(ownershipClaim, published, pending.spawn(),
                    spawnCommit));
            long spawnCommitNanos = elapsed(commitStart);
            StartupTimings completedTimings = startupTimings(pending.spawnSelectionNanos(), spawnCommitNanos);
            // Timings are attached to the identity validated at selection time, so completion can
            // fail only on null timings.
            Ready completed = pending.receipt().complete(completedTimings);
            finishStartupProgress();
            ready = completed;
            phase = Phase.READY;
            barrier.ready();
            readiness.complete(completed);
            // The token is cleared last; a replay then fails the phase check, because the phase is
            // already READY.
            pendingSpawn = null;
            return completed;
        } catch (Throwable spawnFailure) {
            fail(spawnFailure);
            rethrow(spawnFailure);
            throw new AssertionError("unreachable");
        }
    }

    /** Ready identity built from the bound basis, the publication roots and the selected spawn. */
    private ReadyIdentity readyIdentity(DtcTerracedS8SpawnPlan.Spawn spawn) {
        // Needs boundBasis and published to be set, which holds once completeFresh or
        // completeReopen has published.
        return new ReadyIdentity(
                boundBasis.capital().id(),
                boundBasis.capital().centerChunkX(),
                boundBasis.capital().centerChunkZ(),
                boundBasis.rootSha256(),
                published.v5PlanRootSha256(),
                published.v6PartCallRootSha256(),
                published.v7BindingRootSha256(),
                published.targetDecisionRootSha256(),
                published.gatewayRootSha256(),
                spawn.position().getX(),
                spawn.position().getY(),
                spawn.position().getZ(),
                spawn.yaw(),
                spawn.landingPlane().name(),
                spawn.publicExitGeometryRootSha256(),
                spawn.landingGeometryRootSha256(),
                spawn.respawnRadiusBlocks()
        );
    }

    private static DtcTerracedProductionOwnershipV1Store.ClaimMarker ownershipClaim(
            DtcTerracedCityNativePreparation.Prepared prepared,
            DtcTerracedCapitalPlanningBasisFactory.BoundBasis basis
    ) {
        // Builds the claim from the prepared plan and its exact runtime roots. It is used both to
        // write the fresh claim and to re-derive it on reopen, so the same inputs must yield an
        // equal marker.
        TerracedCityExecutionPlanV5 plan = prepared.compilation().plan();
        AtomicTerracedRuntimeBindingV7Store.ExactRuntimeRoots roots = prepared.exactRuntimeRoots();
        return new DtcTerracedProductionOwnershipV1Store.ClaimMarker(
                AtomicTerracedCityExecutionPlanV5Storage.WorldKey.from(plan.identity()),
                basis.rootSha256(),
                plan.canonicalRootSha256(),
                roots.v6PartCallPlanRootSha256(),
                roots.catalogRootSha256(),
                roots.nativeAssetRootSha256(),
                roots.nativePayloadPlanRootSha256(),
                roots.v6ChunkCount(),
                roots.v6CallCount(),
                roots.stylePlanRootSha256(),
                roots.activeSourceClosureRootSha256(),
                roots.terrainClassifierRootSha256()
        );
    }

    private static DtcTerracedProductionOwnershipV1Store.ReadyMarker ownershipReady(
            DtcTerracedProductionOwnershipV1Store.ClaimMarker claimMarker,
            DtcTerracedProductionPublication.Published published,
            DtcTerracedS8SpawnPlan.Spawn spawn,
            DtcTerracedFreshSpawnCommit.Receipt spawnCommit
    ) {
        // A store rooted at the publication's storage root converts each published artifact into
        // the form the marker stores.
        DtcTerracedProductionOwnershipV1Store store = new DtcTerracedProductionOwnershipV1Store(published.storageRoot());
        return new DtcTerracedProductionOwnershipV1Store.ReadyMarker(
                claimMarker.canonicalRootSha256(),
                published.v7BindingRootSha256(),
                published.targetDecisionRootSha256(),
                published.gatewayRootSha256(),
                spawnCommit.canonicalRootSha256(),
                store.relativeArtifact(published.v5Artifact()),
                store.relativeArtifact(published.v6Artifact()),
                store.relativeArtifact(published.v7Binding()),
                store.relativeArtifact(published.gatewayArtifact()),
                spawn.position().getX(),
                spawn.position().getY(),
                spawn.position().getZ(),
                spawn.yaw(),
                spawn.landingPlane().name(),
                spawn.publicExitGeometryRootSha256(),
                spawn.landingGeometryRootSha256(),
                spawn.respawnRadiusBlocks()
        );
    }

    private StartupTimings startupTimings(long spawnSelectionNanos, long spawnBindingNanos) {
        // Combines the lifecycle's own stage timings with the terrain pipeline's internal ones and
        // requires prepared to be set. The total runs to now, so for a fresh world it includes the
        // time spent waiting between awaitFreshSpawn and bindFreshSpawn.
        DtcTerracedCityTerrainPreparation.Timings terrain = prepared.terrain().timings();
        return new StartupTimings(
                claimNanos,
                inputCaptureNanos,
                basisNanos,
                terrain.coarsePlanningNanos(),
                terrain.detachedCaptureNanos(),
                terrain.exactPlanningNanos(),
                terrainWallNanos,
                nativeNanos,
                publicationNanos,
                runtimeNanos,
                spawnSelectionNanos,
                spawnBindingNanos,
                elapsed(startupStartedNanos)
        );
    }

    /** Tears down owned terraced state and halts the server when a resource reload starts. */
    public void resourceReloadStarted(MinecraftServer runningServer) {
        requireExactServer(runningServer);
        // Modes that hold no terraced resources (legacy and both flat modes), and a reload already
        // stopping the server, are no-ops. NEW, STOP_FAILED and CLOSED throw at the check below.
        if (phase == Phase.LEGACY || phase == Phase.FLAT_PRIMARY || phase == Phase.FLAT_FALLBACK
                || phase == Phase.RELOAD_STOPPING) {
            return;
        }
        require(phase == Phase.PREPARING || phase == Phase.REOPENING || phase == Phase.AWAITING_SPAWN
                        || phase == Phase.READY || phase == Phase.FAILED,
                "Terraced reload arrived outside a bound lifecycle");
        Throwable cleanup = null;
        IllegalStateException reloadFailure =
                new IllegalStateException("Terraced production cannot remain live across a resource reload; stopping server");
        // The barrier is failed only while startup is still pending; a READY or FAILED lifecycle
        // has no pending barrier to release.
        if ((phase == Phase.PREPARING || phase == Phase.REOPENING || phase == Phase.AWAITING_SPAWN) && barrier != null && barrier.isPending()) {
            barrier.fail(reloadFailure);
        }
        cleanup = cleanupOwned(null);
        // A cleanup error is attached to the reload failure, so one throwable carries both causes.
        if (cleanup != null && cleanup != reloadFailure) reloadFailure.addSuppressed(cleanup);
        // The attempt is revoked, so a terrain completion still in flight is discarded when it
        // runs.
        failure = reloadFailure;
        attemptIdentity = null;
        pendingSpawn = null;
        phase = Phase.RELOAD_STOPPING;
        if (readiness != null && !readiness.isDone()) readiness.completeExceptionally(reloadFailure);
        // halt(false) asks the server to stop without waiting. A cleanup error, if any, is then
        // raised by throwing the reload failure that carries it as suppressed.
        runningServer.halt(false);
        if (cleanup != null) rethrow(reloadFailure);
    }

    /**
     * Final teardown, repeatable until it succeeds. CLOSED returns at once, while STOP_FAILED
     * keeps the lifecycle open so a later call retries whatever failed to close.
     */
    public void serverStopped(MinecraftServer runningServer) {
        requireExactServer(runningServer);
        if (phase == Phase.CLOSED) return;
        Throwable cleanup = null;
        // During pending startup, both the barrier and the readiness future are failed with the
        // same stop cause, so waiters on either side are released.
        if ((phase == Phase.PREPARING || phase == Phase.REOPENING || phase == Phase.AWAITING_SPAWN) && barrier != null && barrier.isPending()) {
            IllegalStateException stopped = new IllegalStateException(
                    "Server stopped during terraced startup preparation");
            barrier.fail(stopped);
            if (readiness != null && !readiness.isDone()) {
                readiness.completeExceptionally(stopped);
            }
        }
        cleanup = cleanupOwned(cleanup);
        // Any remaining barrier is closed, including one already readied or failed. The field is
        // cleared only on success, so a retry closes it again.
        if (barrier != null) {
            try {
                barrier.closeAfterHostStopped(runningServer);
                barrier = null;
            } catch (Throwable closeFailure) {
                cleanup = appendFailure(cleanup, closeFailure);
            }
        }
        attemptIdentity = null;
        pendingSpawn = null;
        if (cleanup == null) {
            phase = Phase.CLOSED;
        } else {
            failure = cleanup;
            phase = Phase.STOP_FAILED;
            rethrow(cleanup);
        }
    }

    /**
     * Result of overworldLoaded. FRESH_WORLD_FLAT_FALLBACK means fresh terraced work failed before
     * publication and the world continues flat.
     */
    public enum StartDisposition { LEGACY_EXISTING_WORLD, FRESH_WORLD_FLAT_PRIMARY, FRESH_WORLD_PREPARING,
        FRESH_WORLD_FLAT_FALLBACK, REOPENED_TERRACED_READY }

    /**
     * LEGACY, FLAT_PRIMARY and FLAT_FALLBACK hold no open terraced resources. PREPARING, then
     * AWAITING_SPAWN, then READY is the fresh path, and REOPENING, then READY is the reopen path.
     * CLOSED follows only a stop whose cleanup succeeded.
     */
    public enum Phase { NEW, LEGACY, FLAT_PRIMARY, PREPARING, FLAT_FALLBACK, REOPENING, AWAITING_SPAWN,
        READY, FAILED, RELOAD_STOPPING, STOP_FAILED, CLOSED }

    /** Elapsed nanoseconds of each terraced startup stage; none may be negative. */
    public record StartupTimings(
            long freshClaimNanos,
            long inputCaptureNanos,
            long planningBasisNanos,
            long coarsePlanningNanos,
            long detachedCaptureNanos,
            long exactPlanningNanos,
            long terrainPipelineWallNanos,
            long nativePreparationNanos,
            long durablePublicationNanos,
            long runtimeAttachmentNanos,
            long s8SpawnSelectionNanos,
            long s8SpawnBindingNanos,
            long totalNanos
    ) {
        public StartupTimings {
            // elapsed clamps every measured value to zero or more, so timings built in this class
            // always pass this check.
            require(freshClaimNanos >= 0 && inputCaptureNanos >= 0 && planningBasisNanos >= 0
                            && coarsePlanningNanos >= 0 && detachedCaptureNanos >= 0 && exactPlanningNanos >= 0
                            && terrainPipelineWallNanos >= 0 && nativePreparationNanos >= 0
                            && durablePublicationNanos >= 0 && runtimeAttachmentNanos >= 0
                            && s8SpawnSelectionNanos >= 0 && s8SpawnBindingNanos >= 0 && totalNanos >= 0,
                    "Terraced startup timing is negative");
        }

        private static StartupTimings zero() {
            // Used by ReadyIdentity to validate identity fields without real timings.
            return new StartupTimings(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        }
    }

    public record Ready(
            String capitalId,
            int centerChunkX,
            int centerChunkZ,
            String capitalBasisBindingRootSha256,
            String v5PlanRootSha256,
            String v6PartCallRootSha256,
            String v7BindingRootSha256,
            String targetDecisionRootSha256,
            String gatewayRootSha256,
            int spawnX,
            int spawnY,
            int spawnZ,
            float spawnYaw,
            String spawnLandingPlane,
            String publicExitGeometryRootSha256,
            String landingGeometryRootSha256,
            int respawnRadiusBlocks,
            StartupTimings timings
    ) {
        public Ready {
            Objects.requireNonNull(capitalId);
            // Each root must be exactly 64 lowercase hex characters, so an uppercase digest or a
            // 63-character one is rejected. capitalId is only null-checked and the centre chunks
            // are not checked.
            for (String root : new String[]{
                    capitalBasisBindingRootSha256, v5PlanRootSha256, v6PartCallRootSha256, v7BindingRootSha256,
                    targetDecisionRootSha256, gatewayRootSha256, publicExitGeometryRootSha256,
                    landingGeometryRootSha256
            }) {
                require(root != null && root.matches("[0-9a-f]{64}"),
                        "Terraced ready root is not canonical SHA-256");
            }
            // Spawn Y is bounded to -4095 through 4096 inclusive: 4096 passes and -4096 fails.
            require(spawnY >= -4095 && spawnY <= 4096,
                    "Terraced spawn Y is outside the supported S8 range");
            require(Float.isFinite(spawnYaw), "Terraced spawn yaw is not finite");
            require(spawnLandingPlane != null && !spawnLandingPlane.isBlank(),
                    "Terraced spawn has no landing plane");
            // Called only for whatever check it makes on the respawn radius; its return value is
            // unused.
            CapitalArrivalSelector.landingCandidateCount(respawnRadiusBlocks);
            Objects.requireNonNull(timings);
        }
    }

    /** Ready identity without timings; construction validates it as a {@link Ready} with zero timings. */
    public record ReadyIdentity(String capitalId, int centerChunkX, int centerChunkZ,
                                String capitalBasisBindingRootSha256, String v5PlanRootSha256,
                                String v6PartCallRootSha256, String v7BindingRootSha256,
                                String targetDecisionRootSha256, String gatewayRootSha256, int spawnX,
                                int spawnY, int spawnZ, float spawnYaw, String spawnLandingPlane,
                                String publicExitGeometryRootSha256, String landingGeometryRootSha256,
                                int respawnRadiusBlocks) {
        public ReadyIdentity {
            // Builds and discards a Ready with zero timings, so an identity accepts exactly what
            // Ready would. complete can later fail only on null timings.
            new Ready(capitalId, centerChunkX, centerChunkZ, capitalBasisBindingRootSha256, v5PlanRootSha256,
                    v6PartCallRootSha256, v7BindingRootSha256, targetDecisionRootSha256, gatewayRootSha256, spawnX,
                    spawnY, spawnZ, spawnYaw, spawnLandingPlane, publicExitGeometryRootSha256,
                    landingGeometryRootSha256, respawnRadiusBlocks, StartupTimings.zero());
        }

        Ready complete(StartupTimings timings) {
            return new Ready(capitalId, centerChunkX, centerChunkZ, capitalBasisBindingRootSha256,
                    v5PlanRootSha256, v6PartCallRootSha256, v7BindingRootSha256, targetDecisionRootSha256,
                    gatewayRootSha256, spawnX, spawnY, spawnZ, spawnYaw, spawnLandingPlane,
                    publicExitGeometryRootSha256, landingGeometryRootSha256, respawnRadiusBlocks,
                    Objects.requireNonNull(timings));
        }
    }

    /** Unforgeable session token; holding one is not runtime, authorization, or materialization eligibility. */
    public static final class PendingSpawn {
        /**
         * Private fields and a private constructor, so the only tokens in existence are the ones
         * awaitFreshSpawn creates, each bound to its issuing lifecycle.
         */
        private final DtcTerracedProductionLifecycle owner;
        private final DtcTerracedS8SpawnPlan.Spawn spawn;
        private final ReadyIdentity receipt;
        private final long spawnSelectionNanos;

        private PendingSpawn(DtcTerracedProductionLifecycle owner, DtcTerracedS8SpawnPlan.Spawn spawn,
                             ReadyIdentity receipt, long spawnSelectionNanos) {
            this.owner = Objects.requireNonNull(owner);
            this.spawn = Objects.requireNonNull(spawn);
            this.receipt = Objects.requireNonNull(receipt);
            require(spawnSelectionNanos >= 0, "Terraced spawn selection timing is negative");
            this.spawnSelectionNanos = spawnSelectionNanos;
        }

        public DtcTerracedS8SpawnPlan.Spawn spawn() {
            return spawn;
        }

        public ReadyIdentity receipt() {
            return receipt;
        }

        private long spawnSelectionNanos() {
            return spawnSelectionNanos;
        }

        /**
         * Constant false: a token marks a selected spawn only; runtime use still requires READY
         * through requireReady.
         */
        public boolean runtimeEligible() {
            return false;
        }

        /**
         * Constant false, whatever the token's state.
         */
        public boolean authorizesMaterialization() {
            return false;
        }
    }

    public Phase phase() { return phase; }

    /** True while terraced startup is preparing, reopening or awaiting its spawn. */
    public boolean startupPending() {
        // Covers exactly the phases during which the startup barrier may still be pending.
        return phase == Phase.PREPARING || phase == Phase.REOPENING || phase == Phase.AWAITING_SPAWN;
    }

    public Optional<Throwable> failure() { return Optional.ofNullable(failure); }

    /** Present exactly for a fresh-only fail-closed flat fallback; never a claim that terraces are ready. */
    public Optional<Throwable> flatFallbackCause() {
        return Optional.ofNullable(flatFallbackCause);
    }

    public CompletionStage<Ready> readiness() {
        require(readiness != null, "Legacy or undecided terraced lifecycle has no startup future");
        // minimalCompletionStage gives callers a stage they cannot complete, so only this
        // lifecycle settles it. Legacy and flat-primary starts never create a future, so this
        // throws for them.
        return readiness.minimalCompletionStage();
    }

    public Ready requireReady(MinecraftServer runningServer) {
        requireExactServer(runningServer);
        // The stored runtime's liveness is checked on every call, not only at startup.
        require(phase == Phase.READY && ready != null,
                "Terraced production is not ready");
        runtime.requireLive(server);
        return ready;
    }

    /**
     * Decides whether a startup failure may leave this fresh world as an ordinary flat world: only while preparing,
     * with ownership verified absent, nothing published, and an isolated runtime planning failure.
     */
    static boolean permitsFreshFlatFallback(
            Phase phase,
            Throwable throwable,
            boolean freshOwnershipVerifiedAbsent,
            boolean durablePublicationStarted,
            boolean anyPublishedState
    ) {
        // All five conditions must hold. For example, a RuntimeException thrown by terrain
        // preparation while PREPARING, after the ABSENT check and with nothing prepared,
        // qualifies; the same failure after prepared is set, or any failure caused by an Error,
        // does not.
        return phase == Phase.PREPARING && freshOwnershipVerifiedAbsent && !durablePublicationStarted
                && !anyPublishedState && isolatedRuntimePlanningFailure(throwable);
    }

    private static boolean isolatedRuntimePlanningFailure(Throwable throwable) {
        // Walks the throwable graph breadth-first through causes and suppressed exceptions. The
        // root must be a RuntimeException, and no node may be an Error or an ownership store
        // exception. A RuntimeException caused by an IOException passes; one with a suppressed
        // OutOfMemoryError fails.
        if (!(throwable instanceof RuntimeException)) return false;
        ArrayDeque<Throwable> queue = new ArrayDeque<>();
        Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        queue.add(throwable);
        while (!queue.isEmpty()) {
            Throwable current = queue.removeFirst();
            // seen compares by identity, so a throwable reached twice, such as through a cause
            // cycle or a shared suppressed exception, rejects the fallback. Graphs of more than 32
            // nodes are also rejected.
            if (!seen.add(current) || seen.size() > 32 || current instanceof Error
                    || current instanceof DtcTerracedProductionOwnershipV1Store.OwnershipStoreException) {
                return false;
            }
            if (current.getCause() != null) queue.addLast(current.getCause());
            for (Throwable suppressed : current.getSuppressed()) {
                // The size limit is checked before each suppressed exception is queued, so a
                // throwable with thousands of suppressed entries is refused without queueing them
                // all.
                if (queue.size() + seen.size() >= 32) return false;
                queue.addLast(suppressed);
            }
        }
        return true;
    }

    private boolean tryFreshFlatFallback(Throwable startupFailure) {
        // Returns true only after leaving the lifecycle in FLAT_FALLBACK. It returns false either
        // when the fallback is not permitted, leaving the phase unchanged, or when teardown
        // failed, in which case fail has run and the phase is FAILED. That second case is why
        // callers check for FAILED before calling fail themselves.
        if (!permitsFreshFlatFallback(phase, startupFailure, freshOwnershipVerifiedAbsent,
                durablePublicationStarted, prepared != null || ownershipClaim != null || reopenReceipt != null
                        || published != null || runtime != null)) {
            return false;
        }
        requireOwnerThread();
        try {
            // Every pre-publication resource must still be held, and the Overworld must still be
            // uninitialized, for the world to continue as an ordinary flat start.
            require(claim != null && classifier != null && inputs != null && boundBasis != null
                            && ownershipStore != null && barrier != null && server.isRunning()
                            && !server.isStopped() && !server.getWorldData().overworldData().isInitialized(),
                    "Flat fallback has no complete fresh pre-publication ownership");
            inputs.requireLive();
            // The store is inspected again at this point rather than relying on the check made in
            // beginFresh.
            require(ownershipStore.inspect().state() == DtcTerracedProductionOwnershipV1Store.State.ABSENT,
                    "Terraced ownership appeared before fresh flat fallback");
            // The report is written first, because cleanupOwned clears the survey and closes the
            // inputs it reads.
            retainPlanningFailure(startupFailure);
            attemptIdentity = null;
            pendingSpawn = null;
            Throwable cleanup = cleanupOwned(null);
            // A cleanup error is thrown into the catch below, turning the fallback into a failure.
            if (cleanup != null) rethrow(cleanup);

            // Release the startup barrier so the ordinary flat startup continues.
            barrier.releaseForFlatFallback(server, startupFailure);
            barrier.close();
            barrier = null;
            flatFallbackCause = startupFailure;
            phase = Phase.FLAT_FALLBACK;
            if (readiness != null && !readiness.isDone()) readiness.completeExceptionally(startupFailure);
            LOGGER.warn("Terraced preparation failed and was safely abandoned before publication; retaining the complete existing flat capital layout",
                    startupFailure);
            return true;
        } catch (Throwable teardownFailure) {
            // The teardown error is attached to the original cause, and that cause is what fail
            // records.
            if (teardownFailure != startupFailure) startupFailure.addSuppressed(teardownFailure);
            fail(startupFailure);
            return false;
        }
    }

    private void fail(Throwable typedFailure) {
        // Order matters: the report is taken before cleanup closes the inputs, and attemptIdentity
        // is cleared so late completions are discarded. The barrier and readiness future are
        // failed last, after the phase is FAILED, so anything they wake sees the final state.
        Throwable cause = Objects.requireNonNull(typedFailure, "terraced startup failure");
        retainPlanningFailure(cause);
        Throwable cleanup = cleanupOwned(null);
        if (cleanup != null && cleanup != cause) cause.addSuppressed(cleanup);
        failure = cause;
        attemptIdentity = null;
        pendingSpawn = null;
        phase = Phase.FAILED;
        if (barrier != null && barrier.isPending()) barrier.fail(cause);
        if (readiness != null && !readiness.isDone()) readiness.completeExceptionally(cause);
    }

    /** Writes a planning failure report from the captured coarse survey, when one is still held. */
    private void retainPlanningFailure(Throwable cause) {
        // The survey is taken and cleared at once, so a second failure path cannot write a
        // duplicate report.
        CoarseSurfaceSurveyor.Result capturedSurvey = startupSurvey;
        startupSurvey = null;
        if (capturedSurvey == null || inputs == null || boundBasis == null) return;
        try {
            // The report directory is resolved against the process working directory, not the
            // world folder.
            Path report = DtcTerracedPlanningFailureReport.record(
                    Path.of("logs", "dtc-cities-planning-failures"),
                    boundBasis.basis(),
                    capturedSurvey,
                    TerracedFootprintReadEnvelope.derive(inputs.materials()),
                    inputs.exactTerrainDescriptor()
            );
            LOGGER.error("Terraced planning failed; immutable coarse replay evidence: {}", report);
        } catch (Exception reportFailure) {
            // A report failure never replaces the startup cause; it is attached to it as
            // suppressed and logged.
            if (reportFailure != cause) cause.addSuppressed(reportFailure);
            LOGGER.warn("Could not retain terraced planning failure evidence", reportFailure);
        }
    }

    private Throwable cleanupOwned(Throwable cleanup) {
        // Closes resources in reverse acquisition order: runtime, publication, preparation, claim,
        // inputs, classifier, then progress. Each field is nulled only if its close succeeds, so a
        // failed close leaves it set for a later retry. The first failure is returned and later
        // ones are added to it as suppressed.
        startupSurvey = null;
        if (runtime != null) {
            try { runtime.close(); runtime = null; } catch (Throwable error) { cleanup = appendFailure(cleanup, error); }
        }
        if (published != null) {
            try { published.close(); published = null; } catch (Throwable error) { cleanup = appendFailure(cleanup, error); }
        }
        if (prepared != null) {
            try { prepared.close(); prepared = null; } catch (Throwable error) { cleanup = appendFailure(cleanup, error); }
        }
        if (claim != null) {
            try { claim.close(); claim = null; } catch (Throwable error) { cleanup = appendFailure(cleanup, error); }
        }
        if (inputs != null) {
            try { inputs.close(); inputs = null; } catch (Throwable error) { cleanup = appendFailure(cleanup, error); }
        }
        if (classifier != null) {
            try { classifier.close(); classifier = null; } catch (Throwable error) { cleanup = appendFailure(cleanup, error); }
        }
        if (startupProgressOpen) {
            try {
                finishStartupProgress();
            } catch (Throwable error) {
                cleanup = appendFailure(cleanup, error);
            }
        }
        return cleanup;
    }

    private void beginStartupProgress(MinecraftServer runningServer) {
        // Progress may open only once per lifecycle. It always uses the no-op listener and
        // announces zero total chunks.
        require(!startupProgressOpen && startupProgress == null,
                "Terraced startup progress was already opened");
        startupProgress = Objects.requireNonNull(LevelLoadListener.NONE, "actual level-load progress listener");
        startupProgress.start(LevelLoadListener.Stage.PREPARE_GLOBAL_SPAWN, 0);
        startupProgressOpen = true;
    }

    private void finishStartupProgress() {
        if (!startupProgressOpen) return;
        // The flag is cleared before finish is called, so a throwing finish is not attempted again
        // by cleanup.
        startupProgressOpen = false;
        startupProgress.finish(LevelLoadListener.Stage.PREPARE_GLOBAL_SPAWN);
    }

    private static Throwable appendFailure(Throwable primary, Throwable added) {
        // The first failure stays primary and later ones are added as suppressed. For example,
        // appendFailure(null, a) returns a, and appendFailure(a, b) returns a with b suppressed.
        if (primary == null) return added;
        if (added != primary) primary.addSuppressed(added);
        return primary;
    }

    private void requireExactServer(MinecraftServer runningServer) {
        // Both the server identity and the owner thread must match.
        require(server != null && server == Objects.requireNonNull(runningServer),
                "Terraced lifecycle belongs to another server");
        requireOwnerThread();
    }

    private void requireOwnerThread() {
        // Requires both the thread captured at start and the server's own thread check to agree.
        require(ownerThread != null && Thread.currentThread() == ownerThread
                        && server.isSameThread(),
                "Terraced lifecycle transition requires its server thread");
    }

    private static long elapsed(long startNanos) {
        // Clamps to zero so StartupTimings and PendingSpawn never see a negative duration.
        return Math.max(0L, System.nanoTime() - startNanos);
    }

    private static Throwable unwrap(Throwable throwable) {
        // Strips nested wrappers while a cause exists: a CompletionException wrapping an
        // ExecutionException wrapping an IllegalStateException yields the IllegalStateException. A
        // wrapper with no cause is returned as is.
        Throwable current = throwable;
        while ((current instanceof CompletionException
                || current instanceof ExecutionException) && current.getCause() != null) {
            current = current.getCause();
        }
        return current;
    }

    private static void rethrow(Throwable throwable) {
        // Runtime exceptions and errors are rethrown unchanged; any checked throwable is wrapped
        // in an IllegalStateException.
        if (throwable instanceof RuntimeException runtime) throw runtime;
        if (throwable instanceof Error error) throw error;
        throw new IllegalStateException("Terraced lifecycle cleanup failed", throwable);
    }

    private static void require(boolean condition, String message) {
        // Every precondition in this class fails as IllegalStateException with the given message.
        if (!condition) throw new IllegalStateException(message);
    }
}
