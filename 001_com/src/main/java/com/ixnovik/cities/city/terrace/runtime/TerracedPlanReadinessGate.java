/*
 * Tracks readiness of terraced plans, each bound by reference identity to one server, level and
 * chunk-map triple, with a positive epoch and a chunk fence. `bind` creates a PENDING binding.
 * `ready`, `fail` and `closeBinding` change its status only when all three identities and the
 * epoch match. They then complete the binding's wake future outside the lock through the executor.
 * Generation code asks `beforeFeatureLayer` whether to wait on that wake, and asks `beforeFeature`
 * whether a write to a given chunk may pass. All mutable state, including each binding's status,
 * is read and written only while holding `monitor`.
 */
package com.ixnovik.cities.city.terrace.runtime;

import com.ixnovik.cities.city.terrace.execution.TerracedCityExecutionPlan;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executor;

public final class TerracedPlanReadinessGate<S, L, M> implements AutoCloseable {
    /**
     * Caps live bindings, counted as the size of `byServer`, which `closeBinding` and `close`
     * shrink.
     */
    public static final int MAX_BINDINGS = 64;
    /**
     * Caps each identity kind across the gate's whole life: the `known*` maps are never pruned, so
     * closed bindings still count.
     */
    public static final int MAX_LIFETIME_IDENTITIES = 256;

    /**
     * One shared instance for every rejection of this kind, so its stack trace reflects class
     * initialisation, not the rejected call.
     */
    private static final Throwable UNBOUND = new IllegalStateException(
        "No identity-bound terraced plan exists for this target context");
    private static final Throwable IDENTITY_MISMATCH = new IllegalStateException(
        "Terraced plan target identities do not match one binding");
    private static final Throwable STALE_EPOCH = new IllegalStateException(
        "Terraced plan consumer carries a stale or invalid epoch");

    /**
     * Guards every map, `nextEpoch`, both flags and each Binding's `status` and `failure`.
     */
    private final Object monitor = new Object();
    private final Executor wakeExecutor;
    /**
     * The three `by*` maps index the same live Binding objects and are kept in step by `bind` and
     * `detach`; keys compare by reference, not `equals`.
     */
    private final IdentityHashMap<S, Binding<S, L, M>> byServer = new IdentityHashMap<>();
    private final IdentityHashMap<L, Binding<S, L, M>> byLevel = new IdentityHashMap<>();
    private final IdentityHashMap<M, Binding<S, L, M>> byChunkMap = new IdentityHashMap<>();
    /**
     * Records every identity ever bound, used by `beforeFeature` to reject callers whose
     * identities were bound before but are not now.
     */
    private final IdentityHashMap<S, Boolean> knownServers = new IdentityHashMap<>();
    private final IdentityHashMap<L, Boolean> knownLevels = new IdentityHashMap<>();
    private final IdentityHashMap<M, Boolean> knownChunkMaps = new IdentityHashMap<>();
    /**
     * Epochs start at 1 and only increase, so 0 and negatives never name a binding and every
     * lookup treats them as invalid.
     */
    private long nextEpoch = 1L;
    private boolean epochExhausted;
    private boolean closed;

    public TerracedPlanReadinessGate(Executor wakeExecutor) {
        this.wakeExecutor = Objects.requireNonNull(wakeExecutor, "wakeExecutor");
    }

    /**
     * Returns the new binding's epoch, which callers must present to every later transition or
     * query.
     */
    public long bind(
        S server,
        L level,
        M chunkMap,
        Collection<TerracedCityExecutionPlan.ChunkPosition> executionChunks
    ) {
        Objects.requireNonNull(server, "server");
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(chunkMap, "chunkMap");
        // Built before taking the lock, so an invalid chunk list throws without touching any gate
        // state.
        FeatureFence fence = FeatureFence.fromExecutionChunks(executionChunks);

        synchronized (monitor) {
            ensureOpen();
            // Each identity may sit in at most one live binding; after `closeBinding` detaches it,
            // the same identity can be bound again under a new epoch.
            if (byServer.containsKey(server)) {
                throw new IllegalStateException("Server identity is already bound");
            }
            if (byLevel.containsKey(level)) {
                throw new IllegalStateException("Level identity is already bound");
            }
            if (byChunkMap.containsKey(chunkMap)) {
                throw new IllegalStateException("Chunk-map identity is already bound");
            }
            if (byServer.size() >= MAX_BINDINGS) {
                throw new IllegalStateException("Readiness binding budget exceeded");
            }
            ensureLifetimeIdentityBudget(server, level, chunkMap);
            if (epochExhausted) {
                throw new IllegalStateException("Positive readiness epoch space exhausted");
            }

            // Long.MAX_VALUE is still handed out once, then `epochExhausted` makes the next `bind`
            // throw instead of wrapping to a negative epoch.
            long epoch = nextEpoch;
            if (nextEpoch == Long.MAX_VALUE) {
                epochExhausted = true;
            } else {
                nextEpoch++;
            }
            Binding<S, L, M> binding = new Binding<>(server, level, chunkMap, epoch, fence);
            byServer.put(server, binding);
            byLevel.put(level, binding);
            byChunkMap.put(chunkMap, binding);
            knownServers.put(server, Boolean.TRUE);
            knownLevels.put(level, Boolean.TRUE);
            knownChunkMaps.put(chunkMap, Boolean.TRUE);
            return epoch;
        }
    }

    /**
     * Returns true only for the call that moves a matching PENDING binding to READY; a repeat or a
     * stale epoch returns false and changes nothing.
     */
    public boolean ready(S server, L level, M chunkMap, long epoch) {
        Objects.requireNonNull(server, "server");
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(chunkMap, "chunkMap");
        CompletableFuture<Void> wake;
        synchronized (monitor) {
            Binding<S, L, M> binding = matchingPending(server, level, chunkMap, epoch);
            if (binding == null) {
                return false;
            }
            binding.status = Status.READY;
            wake = binding.wake;
        }
        // Runs after the monitor is released, so stages chained on the wake never execute while
        // the lock is held.
        dispatchNormalWake(wake);
        return true;
    }

    /**
     * Only the first failure is stored: once FAILED the binding is no longer pending, so later
     * `fail` or `ready` calls return false.
     */
    public boolean fail(S server, L level, M chunkMap, long epoch, Throwable firstFailure) {
        Objects.requireNonNull(server, "server");
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(chunkMap, "chunkMap");
        Objects.requireNonNull(firstFailure, "firstFailure");
        CompletableFuture<Void> wake;
        synchronized (monitor) {
            Binding<S, L, M> binding = matchingPending(server, level, chunkMap, epoch);
            if (binding == null) {
                return false;
            }
            binding.failure = firstFailure;
            binding.status = Status.FAILED;
            wake = binding.wake;
        }
        dispatchNormalWake(wake);
        return true;
    }

    /**
     * Unlike `ready` and `fail`, this matches a binding in any status, then removes it from the
     * live indexes while leaving it in the `known*` maps.
     */
    public boolean closeBinding(S server, L level, M chunkMap, long epoch) {
        Objects.requireNonNull(server, "server");
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(chunkMap, "chunkMap");
        CompletableFuture<Void> wake;
        synchronized (monitor) {
            Binding<S, L, M> binding = matching(server, level, chunkMap, epoch);
            if (binding == null) {
                return false;
            }
            binding.status = Status.CLOSED;
            detach(binding);
            wake = binding.wake;
        }
        dispatchNormalWake(wake);
        return true;
    }

    /**
     * Looks up by chunk map alone. It returns WAIT only when the epoch matches, the binding is
     * PENDING and some chunk within the radius of the region centre lies in the fence. For
     * example, region (10,10) with radius 1 tests chunks 9 to 11 on both axes.
     */
    public LayerDecision beforeFeatureLayer(M chunkMap, long epoch, int regionX, int regionZ, int radiusChunks) {
        Objects.requireNonNull(chunkMap, "chunkMap");
        if (radiusChunks < 0 || radiusChunks > 1) {
            throw new IllegalArgumentException("Feature-layer radius must be in [0,1]");
        }
        synchronized (monitor) {
            Binding<S, L, M> binding = byChunkMap.get(chunkMap);
            if (binding == null || epoch <= 0L || binding.epoch != epoch
                || !binding.fence.intersects(regionX, regionZ, radiusChunks)) {
                return LayerDecision.pass();
            }
            if (binding.status == Status.PENDING) {
                // The minimal view lets the caller wait on readiness but not complete the wake
                // itself.
                return LayerDecision.waitFor(binding.wakeView);
            }
            return LayerDecision.pass();
        }
    }

    /**
     * Checks run in order: server bound, identity relation, epoch, fence membership, then status,
     * so an unrelated or out-of-fence chunk passes even while the plan is pending.
     */
    public FeatureDecision beforeFeature(S server, L level, M chunkMap, long epoch, int targetChunkX, int targetChunkZ) {
        Objects.requireNonNull(server, "server");
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(chunkMap, "chunkMap");
        synchronized (monitor) {
            Binding<S, L, M> serverBinding = byServer.get(server);
            if (serverBinding == null) {
                // With no live binding for this server, any identity seen in an earlier binding is
                // rejected as unbound; wholly new identities fall through as unrelated.
                if (knownServers.containsKey(server) || knownLevels.containsKey(level)
                    || knownChunkMaps.containsKey(chunkMap)) {
                    return FeatureDecision.reject(UNBOUND);
                }
                return FeatureDecision.passOutside();
            }

            boolean levelMatches = serverBinding.level == level;
            boolean chunkMapMatches = serverBinding.chunkMap == chunkMap;
            // A level and chunk map that both differ from the server's binding and were never
            // bound anywhere are treated as a different context and pass.
            boolean unrelatedIdentities = !levelMatches && !chunkMapMatches
                && !knownLevels.containsKey(level) && !knownChunkMaps.containsKey(chunkMap);
            if (unrelatedIdentities) {
                return FeatureDecision.passOutside();
            }
            if (!levelMatches || !chunkMapMatches) {
                return FeatureDecision.reject(IDENTITY_MISMATCH);
            }
            if (epoch <= 0L || serverBinding.epoch != epoch) {
                return FeatureDecision.reject(STALE_EPOCH);
            }
            if (!serverBinding.fence.contains(targetChunkX, targetChunkZ)) {
                return FeatureDecision.passOutside();
            }
            // PENDING rejects with the binding's own exception naming its epoch; FAILED rejects
            // with the first failure given to `fail`.
            return switch (serverBinding.status) {
                case PENDING -> FeatureDecision.reject(serverBinding.pendingFailure);
                case READY -> FeatureDecision.passReady();
                case FAILED -> FeatureDecision.reject(serverBinding.failure);
                case CLOSED -> FeatureDecision.reject(UNBOUND);
            };
        }
    }

    /**
     * Empty when any identity or the epoch does not match the live binding for this server.
     */
    public Optional<Status> status(S server, L level, M chunkMap, long epoch) {
        Objects.requireNonNull(server, "server");
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(chunkMap, "chunkMap");
        synchronized (monitor) {
            Binding<S, L, M> binding = matching(server, level, chunkMap, epoch);
            return binding == null ? Optional.empty() : Optional.of(binding.status);
        }
    }

    /**
     * Lets a chunk-map holder recover the epoch it should pass to `beforeFeatureLayer`.
     */
    public OptionalLong currentEpoch(M chunkMap) {
        Objects.requireNonNull(chunkMap, "chunkMap");
        synchronized (monitor) {
            Binding<S, L, M> binding = byChunkMap.get(chunkMap);
            return binding == null ? OptionalLong.empty() : OptionalLong.of(binding.epoch);
        }
    }

    public int bindingCount() {
        synchronized (monitor) {
            return byServer.size();
        }
    }

    /**
     * Idempotent. Later `bind` calls throw through `ensureOpen`, while transitions and queries
     * find no bindings and return false, empty or pass.
     */
    @Override
    public void close() {
        List<CompletableFuture<Void>> wakes;
        synchronized (monitor) {
            if (closed) {
                return;
            }
            closed = true;
            wakes = new ArrayList<>(byServer.size());
            for (Binding<S, L, M> binding : byServer.values()) {
                binding.status = Status.CLOSED;
                wakes.add(binding.wake);
            }
            byServer.clear();
            byLevel.clear();
            byChunkMap.clear();
        }
        // Wakes are collected under the lock and completed after it is released, as in the
        // single-binding transitions.
        for (CompletableFuture<Void> wake : wakes) {
            dispatchNormalWake(wake);
        }
    }

    /**
     * Always false.
     */
    public boolean runtimeEligible() {
        return false;
    }

    public boolean authorizesMaterialization() {
        return false;
    }

    /**
     * Narrows `matching` to PENDING bindings so a status can leave PENDING at most once.
     */
    private Binding<S, L, M> matchingPending(S server, L level, M chunkMap, long epoch) {
        Binding<S, L, M> binding = matching(server, level, chunkMap, epoch);
        return binding != null && binding.status == Status.PENDING ? binding : null;
    }

    /**
     * Goes through `byServer` and then requires the stored level, chunk map and epoch to be the
     * very same references and value.
     */
    private Binding<S, L, M> matching(S server, L level, M chunkMap, long epoch) {
        if (epoch <= 0L) {
            return null;
        }
        Binding<S, L, M> binding = byServer.get(server);
        if (binding == null || binding.level != level || binding.chunkMap != chunkMap || binding.epoch != epoch) {
            return null;
        }
        return binding;
    }

    /**
     * Leaves the identities in the `known*` maps, which is what makes `beforeFeature` report them
     * as unbound afterwards.
     */
    private void detach(Binding<S, L, M> binding) {
        byServer.remove(binding.server);
        byLevel.remove(binding.level);
        byChunkMap.remove(binding.chunkMap);
    }

    // Completes the wake on the executor, or inline if the executor rejects it.
    private void dispatchNormalWake(CompletableFuture<Void> wake) {
        // Completing an already-completed future has no effect, so a wake dispatched by `ready`
        // and again by `closeBinding` fires its dependents once.
        Runnable fallback = () -> wake.complete(null);
        try {
            wakeExecutor.execute(fallback);
        } catch (RuntimeException rejected) {
            fallback.run();
        }
    }

    /**
     * Identities already known do not use up budget again. With 256 distinct servers recorded,
     * rebinding one of them passes this check, while a 257th new server throws.
     */
    private void ensureLifetimeIdentityBudget(S server, L level, M chunkMap) {
        if (!knownServers.containsKey(server) && knownServers.size() >= MAX_LIFETIME_IDENTITIES) {
            throw new IllegalStateException("Server identity lifetime budget exceeded");
        }
        if (!knownLevels.containsKey(level) && knownLevels.size() >= MAX_LIFETIME_IDENTITIES) {
            throw new IllegalStateException("Level identity lifetime budget exceeded");
        }
        if (!knownChunkMaps.containsKey(chunkMap) && knownChunkMaps.size() >= MAX_LIFETIME_IDENTITIES) {
            throw new IllegalStateException("Chunk-map identity lifetime budget exceeded");
        }
    }

    private void ensureOpen() {
        if (closed) {
            throw new IllegalStateException("Readiness gate is closed");
        }
    }

    // Packs a chunk coordinate pair into a single long key.
    private static long pair(int x, int z) {
        // x fills the high 32 bits and z is masked to the low 32 so a negative z cannot
        // sign-extend over x; (1,-1) gives 0x0000_0001_FFFF_FFFF, and distinct pairs always give
        // distinct keys.
        return ((long) x << 32) ^ ((long) z & 0xFFFF_FFFFL);
    }

    /**
     * Holds the execution chunks dilated by one chunk in each direction, the area feature
     * placement around them may write to.
     */
    public static final class FeatureFence {
        public static final int MAX_EXECUTION_CHUNKS = 8192;
        public static final int FEATURE_WRITE_RADIUS = 1;
        /**
         * Each execution chunk contributes at most a 3x3 block, hence the factor 9.
         */
        public static final int MAX_FENCE_CHUNKS = MAX_EXECUTION_CHUNKS * 9;

        private final int executionChunkCount;
        private final Set<Long> chunks;

        private FeatureFence(int executionChunkCount, Set<Long> chunks) {
            this.executionChunkCount = executionChunkCount;
            // Stored as an immutable copy, so a fence can be shared by reads outside any
            // synchronisation.
            this.chunks = Set.copyOf(chunks);
        }

        /**
         * Rejects more than 8192 entries, null entries, repeated coordinates and an empty
         * collection, all with IllegalArgumentException except nulls.
         */
        public static FeatureFence fromExecutionChunks(Collection<TerracedCityExecutionPlan.ChunkPosition> executionChunks) {
            Objects.requireNonNull(executionChunks, "executionChunks");
            List<TerracedCityExecutionPlan.ChunkPosition> bounded = new ArrayList<>();
            Set<Long> exact = new HashSet<>();
            for (TerracedCityExecutionPlan.ChunkPosition chunk : executionChunks) {
                // Checked before taking each element, so iteration stops at the first element past
                // the budget instead of consuming a very large collection.
                if (bounded.size() >= MAX_EXECUTION_CHUNKS) {
                    throw new IllegalArgumentException("Execution chunk fence budget exceeded");
                }
                Objects.requireNonNull(chunk, "execution chunk");
                if (!exact.add(pair(chunk.x(), chunk.z()))) {
                    throw new IllegalArgumentException("Duplicate execution chunk coordinate");
                }
                bounded.add(chunk);
            }
            if (bounded.isEmpty()) {
                throw new IllegalArgumentException("Execution chunk fence must not be empty");
            }

            // Sized for the worst case of no overlap between neighbourhoods; adjacent execution
            // chunks share neighbours, so the real set is usually smaller.
            Set<Long> fenced = new HashSet<>(Math.min(MAX_FENCE_CHUNKS, exact.size() * 9));
            for (TerracedCityExecutionPlan.ChunkPosition chunk : bounded) {
                for (int dx = -FEATURE_WRITE_RADIUS; dx <= FEATURE_WRITE_RADIUS; dx++) {
                    for (int dz = -FEATURE_WRITE_RADIUS; dz <= FEATURE_WRITE_RADIUS; dz++) {
                        int x;
                        int z;
                        try {
                            // A chunk on the int edge, such as x = Integer.MAX_VALUE, cannot be
                            // dilated, so the whole fence is refused rather than wrapping to the
                            // far side.
                            x = Math.addExact(chunk.x(), dx);
                            z = Math.addExact(chunk.z(), dz);
                        } catch (ArithmeticException overflow) {
                            throw new IllegalArgumentException(
                                "FEATURES fence dilation overflows chunk coordinates",
                                overflow
                            );
                        }
                        fenced.add(pair(x, z));
                    }
                }
            }
            if (fenced.size() > MAX_FENCE_CHUNKS) {
                throw new IllegalArgumentException("Dilated feature fence budget exceeded");
            }
            return new FeatureFence(bounded.size(), fenced);
        }

        public boolean contains(int targetChunkX, int targetChunkZ) {
            return chunks.contains(pair(targetChunkX, targetChunkZ));
        }

        public int executionChunkCount() {
            return executionChunkCount;
        }

        public int fencedChunkCount() {
            return chunks.size();
        }

        public boolean runtimeEligible() {
            return false;
        }

        public boolean authorizesMaterialization() {
            return false;
        }

        /**
         * Tests the (2r+1) by (2r+1) block around the region centre. A neighbour whose coordinate
         * overflows counts as intersecting, so a pending binding makes the layer wait rather than
         * pass.
         */
        private boolean intersects(int regionX, int regionZ, int radiusChunks) {
            for (int dx = -radiusChunks; dx <= radiusChunks; dx++) {
                for (int dz = -radiusChunks; dz <= radiusChunks; dz++) {
                    int x;
                    int z;
                    try {
                        x = Math.addExact(regionX, dx);
                        z = Math.addExact(regionZ, dz);
                    } catch (ArithmeticException overflow) {
                        return true;
                    }
                    if (contains(x, z)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * A binding goes from PENDING to READY or FAILED, and from any of these to CLOSED.
     */
    public enum Status { PENDING, READY, FAILED, CLOSED }
    public enum LayerOutcome { PASS, WAIT }
    public enum FeatureOutcome { PASS, REJECT }

    /**
     * PASS is a single shared instance with no wake; each WAIT carries the binding's wake view.
     */
    public static final class LayerDecision {
        private static final LayerDecision PASS = new LayerDecision(LayerOutcome.PASS, null);

        private final LayerOutcome outcome;
        private final CompletionStage<Void> wake;

        private LayerDecision(LayerOutcome outcome, CompletionStage<Void> wake) {
            this.outcome = outcome;
            this.wake = wake;
        }

        private static LayerDecision pass() {
            return PASS;
        }

        private static LayerDecision waitFor(CompletionStage<Void> wake) {
            return new LayerDecision(LayerOutcome.WAIT, wake);
        }

        public LayerOutcome outcome() {
            return outcome;
        }

        public Optional<CompletionStage<Void>> wake() {
            return Optional.ofNullable(wake);
        }

        public boolean runtimeEligible() {
            return false;
        }

        public boolean authorizesMaterialization() {
            return false;
        }
    }

    /**
     * `insideReadyFence` is true only for a pass issued because the target chunk lies in a READY
     * binding's fence; passes for unrelated or out-of-fence chunks report false.
     */
    public static final class FeatureDecision {
        private static final FeatureDecision PASS_OUTSIDE = new FeatureDecision(FeatureOutcome.PASS, false, null);
        private static final FeatureDecision PASS_READY = new FeatureDecision(FeatureOutcome.PASS, true, null);

        private final FeatureOutcome outcome;
        private final boolean insideReadyFence;
        private final Throwable rejection;

        private FeatureDecision(FeatureOutcome outcome, boolean insideReadyFence, Throwable rejection) {
            this.outcome = outcome;
            this.insideReadyFence = insideReadyFence;
            this.rejection = rejection;
        }

        private static FeatureDecision passOutside() {
            return PASS_OUTSIDE;
        }

        private static FeatureDecision passReady() {
            return PASS_READY;
        }

        private static FeatureDecision reject(Throwable rejection) {
            return new FeatureDecision(FeatureOutcome.REJECT, false, rejection);
        }

        public FeatureOutcome outcome() {
            return outcome;
        }

        public boolean insideReadyFence() {
            return insideReadyFence;
        }

        public Optional<Throwable> rejection() {
            return Optional.ofNullable(rejection);
        }

        public boolean runtimeEligible() {
            return false;
        }

        public boolean authorizesMaterialization() {
            return false;
        }
    }

    /**
     * Identity fields, epoch and fence are fixed at creation; `status` and `failure` change only
     * under the gate's monitor, and `wake` is completed once the status leaves PENDING.
     */
    private static final class Binding<S, L, M> {
        private final S server;
        private final L level;
        private final M chunkMap;
        private final long epoch;
        private final FeatureFence fence;
        private final CompletableFuture<Void> wake = new CompletableFuture<>();
        private final CompletionStage<Void> wakeView = wake.minimalCompletionStage();
        private final Throwable pendingFailure;
        private Status status = Status.PENDING;
        private Throwable failure;

        private Binding(S server, L level, M chunkMap, long epoch, FeatureFence fence) {
            this.server = server;
            this.level = level;
            this.chunkMap = chunkMap;
            this.epoch = epoch;
            this.fence = fence;
            // Built once per binding, so every pending rejection for this epoch reuses the same
            // exception instance.
            this.pendingFailure = new IllegalStateException("Terraced plan epoch " + epoch + " is still pending");
        }
    }
}
