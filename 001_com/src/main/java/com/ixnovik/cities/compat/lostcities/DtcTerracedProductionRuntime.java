/*
 * Runs terraced Lost Cities generation for the chunks of one live server, with at most one
 * dispatcher per server held in a static identity map. attach acquires four owners in order,
 * builds the dispatcher and registers it; the constructor checks every published decision against
 * exactly one prepared executor slice and stores the pairs in a fixed map keyed by packed chunk
 * coordinates. tryGenerate finds the server's dispatcher and calls generateTarget, which holds a
 * shared read lock, re-validates the chunk and runs its native or supplemental executor once.
 * close takes the write lock, so it waits for running dispatches, then closes the owners in
 * reverse order of acquisition and unregisters. attach, requireLive and close must run on the
 * server thread that attached.
 */
package com.ixnovik.cities.compat.lostcities;

import com.ixnovik.cities.city.terrace.execution.TerracedCityExecutionPlanV5;
import com.ixnovik.cities.city.terrace.execution.persistence.AtomicTerracedRuntimeBindingV7Store;
import com.ixnovik.cities.city.terrace.runtime.publication.DtcTerracedStartupBarrier;
import com.ixnovik.cities.natural.runtime.NativeLostCitiesFailureState;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import mcjty.lostcities.worldgen.LostCityTerrainFeature;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkAccess;

/**
 * Per-server terraced production dispatcher for Lost Cities chunk generation.
 *
 * <p>Each published target chunk is bound to exactly one prepared executor
 * slice (native or supplemental) and may be executed at most once; any failure
 * during dispatch fails the generation. A chunk with no terraced target is left
 * untouched.
 */
public final class DtcTerracedProductionRuntime implements AutoCloseable {

    /**
     * Keyed by server instance identity and guarded by synchronizing on the map itself; attach
     * refuses a second dispatcher for a server that already has one.
     */
    private static final Map<MinecraftServer, DtcTerracedProductionRuntime>
            ACTIVE = new IdentityHashMap<>();

    private final MinecraftServer server;
    private final Thread ownerThread;
    /**
     * Compared by identity with server.getResourceManager() on every dispatch, so dispatch fails
     * once the server's resource manager is a different object.
     */
    private final Object reloadEpoch;
    private final AtomicTerracedRuntimeBindingV7Store.LiveContext context;
    private final DtcNativePreparedFloorArena arena;
    private final DtcTerracedWorkMetrics metrics = new DtcTerracedWorkMetrics();
    /**
     * Built once in the constructor and never changed; each entry carries its own atomic state, so
     * concurrent dispatches need no lock on the map.
     */
    private final Map<Long, Entry> chunks;
    /**
     * Dispatches share the read lock and may overlap; close takes the write lock, so teardown
     * waits for running dispatches and no dispatch runs during teardown.
     */
    private final ReentrantReadWriteLock invocations =
            new ReentrantReadWriteLock();
    /**
     * Set before close waits for the write lock, so a dispatch that gets the read lock while
     * teardown is waiting is rejected instead of executing.
     */
    private final AtomicBoolean closing = new AtomicBoolean();
    /**
     * These four owners are nulled by close only after each one closes without throwing, so a
     * later close retries just the ones that failed.
     */
    private DtcTerracedRuntimeTargetBinding targets;
    private DtcTerracedNativeStructureDecisionScope.PreparedPin nativeStructures;
    private DtcTerracedSupplementalRuntimeBinding supplementalRuntime;
    private DtcTerracedSupplementalStructureBinding supplementalStructures;
    /**
     * Volatile so isClosed and the dispatch check see teardown without taking a lock.
     */
    private volatile boolean closed;

    /**
     * Pairs each published decision with its prepared slice and fails construction on any
     * mismatch, duplicate or count difference, leaving cleanup of the owners to attach.
     */
    private DtcTerracedProductionRuntime(MinecraftServer server,
                                         DtcTerracedRuntimeTargetBinding binding,
                                         DtcTerracedNativeStructureDecisionScope.PreparedPin pin,
                                         DtcTerracedSupplementalRuntimeBinding supplementalRuntimeBinding,
                                         DtcTerracedSupplementalStructureBinding supplementalStructureBinding) {
        this.server = Objects.requireNonNull(server);
        this.ownerThread = Thread.currentThread();
        this.targets = Objects.requireNonNull(binding);
        this.nativeStructures = Objects.requireNonNull(pin);
        this.supplementalRuntime =
                Objects.requireNonNull(supplementalRuntimeBinding);
        this.supplementalStructures =
                Objects.requireNonNull(supplementalStructureBinding);
        this.reloadEpoch = binding.reloadEpoch();
        this.context = binding.context();
        this.arena = binding.arena();
        // Every published decision must match exactly one prepared executor slice.
        DtcTerracedPreparedSupplementalPlan.ExecutionDirectory directory =
                binding.directory();
        DtcTerracedTargetDecisionSource source = binding.targets();
        // Local map that shadows the targets field until it is copied into chunks.
        Map<Long, Entry> targets = new HashMap<>();
        for (Map.Entry<TerracedCityExecutionPlanV5.ChunkPosition,
                DtcTerracedTargetDecisionSource.Decision> mapEntry
                : source.decisions().entrySet()) {
            TerracedCityExecutionPlanV5.ChunkPosition position = mapEntry.getKey();
            DtcTerracedTargetDecisionSource.Decision d = Objects.requireNonNull(
                    mapEntry.getValue(), "published terraced target");
            DtcTerracedNativeChunkExecutor.PreparedChunk nativeChunk =
                    directory.nativeChunks().get(position);
            DtcTerracedSupplementalChunkExecutor.PreparedChunk supplement =
                    directory.supplementalChunks().get(position);
            Entry entry;
            // A native decision needs only a native slice; any other decision must be a
            // supplemental decision with only a supplemental slice.
            if (d instanceof DtcTerracedTargetDecisionSource.NativeDecision) {
                require(nativeChunk != null && supplement == null,
                        "Native terraced target differs from its prepared executor slice");
                entry = new Entry(d, nativeChunk, null);
            } else {
                require(d instanceof DtcTerracedTargetDecisionSource
                                .SupplementalDecision
                                && nativeChunk == null && supplement != null,
                        "Supplemental terraced target differs from its prepared executor slice");
                entry = new Entry(d, null, supplement);
            }
            // putIfAbsent catches two positions that pack to the same key; the first entry would
            // otherwise be silently replaced.
            require(targets.putIfAbsent(key(position.x(), position.z()), entry)
                            == null,
                    "Terraced production target directory contains a duplicate chunk");
        }
        // An empty decision set is rejected, and the decision count must equal
        // directory.chunkCount(), so a directory with more or fewer slices than decisions fails
        // here.
        require(!targets.isEmpty()
                        && targets.size() == directory.chunkCount(),
                "Terraced production target directory is incomplete");
        // Map.copyOf makes the map immutable, so dispatch threads read a fixed set of entries.
        this.chunks = Map.copyOf(targets);
    }

    /**
     * Attaches the dispatcher to the live server on its own thread. On any
     * failure, every owner acquired so far is closed before rethrowing.
     */
    static DtcTerracedProductionRuntime attach(
            MinecraftServer server,
            DtcTerracedCityNativePreparation.Prepared prepared,
            DtcTerracedProductionPublication.Published published) {
        MinecraftServer liveServer = Objects.requireNonNull(
                server, "actual terraced production server");
        // The constructor records the calling thread as owner, so this check fixes which thread
        // may later call requireLive and close.
        require(liveServer.isSameThread() && !liveServer.isStopped(),
                "Terraced production runtime attachment requires the live server thread");
        DtcTerracedCityNativePreparation.Prepared checkedPrepared =
                Objects.requireNonNull(prepared, "genuine prepared terraced city");
        DtcTerracedProductionPublication.Published checkedPublished =
                Objects.requireNonNull(
                        published, "genuine durable terraced publication");
        checkedPrepared.requireSource(liveServer);
        AtomicTerracedRuntimeBindingV7Store.OpenedBinding binding = checkedPublished.opened();
        DtcTerracedTargetDecisionSource source = checkedPublished.targets();
        // These stay null until each owner is acquired, so the catch block closes only what this
        // call actually obtained.
        DtcTerracedRuntimeTargetBinding targetBinding = null;
        DtcTerracedNativeStructureDecisionScope.PreparedPin pin = null;
        DtcTerracedSupplementalRuntimeBinding supplementalRuntime = null;
        DtcTerracedSupplementalStructureBinding supplementalStructures = null;
        DtcTerracedProductionRuntime runtime = null;
        try {
            targetBinding = DtcTerracedRuntimeTargetBinding.attach(
                    liveServer, checkedPrepared, binding, source);
            pin = DtcTerracedNativeStructureDecisionScope.prepare(targetBinding);
            supplementalRuntime = DtcTerracedSupplementalRuntimeBinding.bind(
                    targetBinding.directory().plan(), binding,
                    targetBinding.context(), liveServer, targetBinding.reloadEpoch());
            supplementalStructures = DtcTerracedSupplementalStructureBinding.bindTyped(
                    targetBinding.directory().plan(), targetBinding);
            DtcTerracedProductionRuntime constructed =
                    new DtcTerracedProductionRuntime(
                    liveServer, targetBinding, pin,
                    supplementalRuntime, supplementalStructures);
            runtime = constructed;
            // The prepared source and the publication's owners are rechecked after construction to
            // reject changes made while the owners were being acquired.
            checkedPrepared.requireSource(liveServer);
            require(checkedPublished.opened() == binding
                            && checkedPublished.targets() == source
                            && checkedPublished.durableBinding()
                            == targetBinding.durableBinding(),
                    "Terraced production owners changed during runtime attachment");
            targetBinding.requireLive();
            // Registration is the last step; if a dispatcher already exists the require throws and
            // the catch closes the new runtime, leaving the existing entry in place.
            synchronized (ACTIVE) {
                require(!ACTIVE.containsKey(liveServer),
                        "A terraced production dispatcher is already attached to this server");
                ACTIVE.put(liveServer, constructed);
                return constructed;
            }
        } catch (RuntimeException | Error failure) {
            synchronized (ACTIVE) {
                // Two-argument remove drops the mapping only if it points to this runtime, so
                // another attach's dispatcher is never removed.
                ACTIVE.remove(liveServer, runtime);
            }
            // Once constructed, runtime.close closes all four owners; before that they are closed
            // one by one, newest first, with close failures added as suppressed to the original
            // failure.
            if (runtime != null) {
                closeOnFailure(runtime, failure);
            } else {
                closeOnFailure(supplementalStructures, failure);
                closeOnFailure(supplementalRuntime, failure);
                closeOnFailure(pin, failure);
                closeOnFailure(targetBinding, failure);
            }
            throw failure;
        }
    }

    /**
     * Runs the terraced target for the supplied overworld center chunk, if any.
     * Returns {@code false} when the chunk is not a terraced target.
     */
    public static boolean tryGenerate(LostCityTerrainFeature feature,
                                      WorldGenRegion region,
                                      ChunkAccess access) {
        Objects.requireNonNull(feature, "actual Lost Cities terrain feature");
        WorldGenRegion checkedRegion =
                Objects.requireNonNull(region, "actual Lost Cities generation region");
        ChunkAccess checkedAccess =
                Objects.requireNonNull(access, "already supplied Lost Cities center chunk");
        // Only overworld regions are dispatched; other dimensions return false without consulting
        // the registry.
        if (!Level.OVERWORLD.equals(checkedRegion.getLevel().dimension())) {
            return false;
        }
        MinecraftServer server = checkedRegion.getLevel().getServer();
        DtcTerracedProductionRuntime runtime;
        synchronized (ACTIVE) {
            runtime = ACTIVE.get(server);
        }
        // With no dispatcher, a pending startup is a fatal failure, a server with no current
        // target binding generates normally, and a binding without a dispatcher is fatal.
        if (runtime == null) {
            if (DtcTerracedStartupBarrier.pendingOrThrow(server)) {
                throw NativeLostCitiesFailureState.INSTANCE.fail(
                        server,
                        "Lost Cities generation reached a pending terraced startup",
                        new IllegalStateException(
                                "Terraced production dispatcher is not ready"));
            }
            if (DtcTerracedRuntimeTargetBinding.current(server).isEmpty()) {
                return false;
            }
            throw NativeLostCitiesFailureState.INSTANCE.fail(
                    server,
                    "A typed terraced target owner has no production dispatcher",
                    new IllegalStateException(
                            "Terraced production dispatcher is not attached"));
        }
        // The failure state is set only by the first failure; later failures are rethrown
        // unchanged so the first recorded cause is kept.
        try {
            return runtime.generateTarget(feature, checkedRegion, checkedAccess);
        } catch (RuntimeException | Error failure) {
            if (!NativeLostCitiesFailureState.INSTANCE.isFailed(server)) {
                throw NativeLostCitiesFailureState.INSTANCE.fail(
                        server,
                        "Typed terraced production dispatch failed",
                        failure);
            }
            throw failure;
        }
    }

    /**
     * Runs under the shared read lock: checks revocation, server and reload epoch, looks up the
     * chunk, then validates and claims it before execution.
     */
    private boolean generateTarget(LostCityTerrainFeature feature,
                                   WorldGenRegion region,
                                   ChunkAccess access) {
        ReentrantReadWriteLock.ReadLock invocation = invocations.readLock();
        invocation.lock();
        try {
            require(!closing.get() && !closed,
                    "Terraced production dispatcher was revoked");
            require(region.getLevel().getServer() == server
                            && server.getResourceManager() == reloadEpoch,
                    "Terraced production dispatch reached another server or reload epoch");
            int x = access.getPos().x;
            int z = access.getPos().z;
            Entry target = chunks.get(key(x, z));
            // A chunk with no target still has its region checked by the target binding before
            // reporting that it was not handled.
            if (target == null) {
                targets.requireRegion(region);
                return false;
            }
            // Only the region's center chunk may run its target; a neighbor chunk with a target
            // fails instead of executing through another chunk's region.
            require(region.getCenter().equals(access.getPos()),
                    "Terraced production dispatch targeted a neighbor chunk");
            targets.requireGeneration(region, access);
            // The decision is compared by identity with the one captured at construction, so a
            // replaced decision stops execution.
            require(targets.decisionAt(x, z).orElse(null) == target.decision,
                    "Terraced production target decision changed before execution");
            // The atomic PENDING to INVOKING switch lets only one caller run a target; a target
            // whose executor threw stays INVOKING, so every retry fails here.
            require(target.state.compareAndSet(
                            Entry.PENDING, Entry.INVOKING),
                    "Terraced production target was invoked more than once");
            // The session is closed by try-with-resources whether or not the executor throws.
            try (AtomicTerracedRuntimeBindingV7Store.RuntimeSession session = targets.openSession(x, z)) {
                if (target.nativeChunk != null) {
                    DtcTerracedNativeChunkExecutor.executeTerraced(
                            feature, region, access, session, context,
                            arena, target.nativeChunk, metrics, reloadEpoch,
                            nativeStructures, supplementalRuntime);
                } else {
                    DtcTerracedSupplementalChunkExecutor.execute(
                            feature, region, access, session, context,
                            target.supplementalChunk, metrics, reloadEpoch,
                            supplementalRuntime, supplementalStructures);
                }
                // Generation is checked again after execution, and only then is the target marked
                // MATERIALIZED.
                targets.requireGeneration(region, access);
                target.state.set(Entry.MATERIALIZED);
                return true;
            }
        } finally {
            invocation.unlock();
        }
    }

    /**
     * Passes only on the owner thread, on the same live server, before teardown begins; the
     * targets null check keeps the final delegation from running after teardown.
     */
    public void requireLive(MinecraftServer server) {
        require(!closed && targets != null && !closing.get()
                        && Thread.currentThread() == ownerThread
                        && this.server.isSameThread()
                        && this.server == Objects.requireNonNull(server),
                "Terraced production runtime is closed, foreign or off-thread");
        targets.requireLive();
    }

    public boolean isClosed() { return closed; }

    public boolean runtimeEligible() { return false; }

    public boolean authorizesMaterialization() { return false; }

    @Override
    public void close() {
        // Teardown is limited to the attaching server thread, the same thread that requireLive
        // demands.
        require(Thread.currentThread() == ownerThread && server.isSameThread(),
                "Terraced production runtime teardown requires its server thread");
        closing.set(true);
        ReentrantReadWriteLock.WriteLock invocation = invocations.writeLock();
        invocation.lock();
        Throwable failure = null;
        try {
            // torn is true only when an earlier close finished every owner; a repeat close then
            // closes nothing and just unregisters.
            boolean torn = closed && supplementalStructures == null
                    && supplementalRuntime == null
                    && nativeStructures == null && targets == null;
            if (!torn) {
                closed = true;
            }
            // Owners are closed in reverse order of attach, and a failing close does not stop the
            // later ones from being attempted.
            if (!torn && supplementalStructures != null) {
                try {
                    supplementalStructures.close();
                    supplementalStructures = null;
                } catch (Throwable closeFailure) {
                    failure = appendFailure(failure, closeFailure);
                }
            }
            if (!torn && supplementalRuntime != null) {
                try {
                    supplementalRuntime.close();
                    supplementalRuntime = null;
                } catch (Throwable closeFailure) {
                    failure = appendFailure(failure, closeFailure);
                }
            }
            if (!torn && nativeStructures != null) {
                try {
                    nativeStructures.close();
                    nativeStructures = null;
                } catch (Throwable closeFailure) {
                    failure = appendFailure(failure, closeFailure);
                }
            }
            if (!torn && targets != null) {
                try {
                    targets.close();
                    targets = null;
                } catch (Throwable closeFailure) {
                    failure = appendFailure(failure, closeFailure);
                }
            }
        } finally {
            // The lock is released and the registry entry removed even if a close threw, so new
            // dispatches for this server see no dispatcher.
            invocation.unlock();
            synchronized (ACTIVE) {
                ACTIVE.remove(server, this);
            }
        }
        // Collected close failures are thrown only after the lock is released and the runtime
        // unregistered.
        if (failure != null) {
            rethrow(failure);
        }
    }

    /**
     * Packs x into the high 32 bits and z into the low 32; masking z stops sign extension, e.g. x
     * = 1, z = -1 gives 0x00000001_FFFFFFFF instead of -1.
     */
    private static long key(int x, int z) {
        return ((long) x << 32) | (z & 0xFFFF_FFFFL);
    }

    /**
     * Holds one target's decision, its one executor slice and its state, which moves only from
     * PENDING to INVOKING to MATERIALIZED.
     */
    private static final class Entry {
        private static final int PENDING = 0;
        private static final int INVOKING = 1;
        private static final int MATERIALIZED = 2;
        private final DtcTerracedTargetDecisionSource.Decision decision;
        private final DtcTerracedNativeChunkExecutor.PreparedChunk nativeChunk;
        private final DtcTerracedSupplementalChunkExecutor.PreparedChunk supplementalChunk;
        private final AtomicInteger state = new AtomicInteger();

        private Entry(DtcTerracedTargetDecisionSource.Decision decision,
                      DtcTerracedNativeChunkExecutor.PreparedChunk nativeChunk,
                      DtcTerracedSupplementalChunkExecutor.PreparedChunk supplementalChunk) {
            this.decision = Objects.requireNonNull(decision);
            this.nativeChunk = nativeChunk;
            this.supplementalChunk = supplementalChunk;
            // The two null tests must differ, so a target with both slices or with neither is
            // rejected.
            require((nativeChunk == null) != (supplementalChunk == null),
                    "Terraced production target requires exactly one executor slice");
        }
    }

    /**
     * Never throws from close; a failure is added as suppressed unless it is the same object,
     * because Throwable.addSuppressed rejects self-suppression.
     */
    private static void closeOnFailure(AutoCloseable closeable, Throwable failure) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Throwable suppressed) {
            if (suppressed != failure) {
                failure.addSuppressed(suppressed);
            }
        }
    }

    /**
     * Runtime exceptions and errors are rethrown as they are; any other throwable is wrapped in an
     * IllegalStateException.
     */
    private static void rethrow(Throwable failure) {
        if (failure instanceof RuntimeException runtimeFailure) {
            throw runtimeFailure;
        }
        if (failure instanceof Error errorFailure) {
            throw errorFailure;
        }
        throw new IllegalStateException(
                "Terraced production runtime teardown failed", failure);
    }

    /**
     * The first failure becomes the primary one and later failures are attached to it as
     * suppressed.
     */
    private static Throwable appendFailure(Throwable failure, Throwable suppressed) {
        if (failure == null) {
            return suppressed;
        }
        if (suppressed != failure) {
            failure.addSuppressed(suppressed);
        }
        return failure;
    }

    /**
     * Every broken invariant in this class surfaces as an IllegalStateException carrying the given
     * message.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }
}
