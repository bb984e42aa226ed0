/*
 * Wraps a terrain view so that one owning thread can replay earlier terrain answers from local
 * memo maps and call the wrapped view only within budgets. The caller starts each slice with
 * beginSlice, which sets a count and time budget for new provider calls; query methods then answer
 * from memo, or charge a slot and ask the source. When no slot is left they throw Yield, which
 * asks the caller to retry in a later slice, or BudgetExceeded once the retained-query bound is
 * reached. In prepared-routing mode, surfaces come from asynchronous prepared requests that are
 * polled, briefly awaited or prefetched, and at most one request may be pending. An optional
 * shared surface memo and a shared slice budget let several slices share results and provider
 * attempts.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.cities.city.terrain.v4.CapitalTerrainPlanV4;
import com.ixnovik.cities.city.terrain.v4.DtcV4PlanSnapshotCodec;
import com.ixnovik.cities.city.terrain.v4.DtcV4TerrainView;
import com.ixnovik.cities.city.terrain.v4.MandatoryCapitalRegionsV4;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

/**
 * Owner-thread replay memo with per-slice provider budgets over a terrain view.
 */
final class CurrentRoadTerrainQuerySlice implements DtcV4TerrainView {
    /**
     * Cap on distinct keys remembered by firstDiagnostic; once reached, no further key is ever
     * reported as first.
     */
    static final int MAX_DIAGNOSTIC_KEYS = 4_096;
    /**
     * Cap on prefetched requests that are still unfinished; prefetchPreparedSurface declines
     * further work at this count.
     */
    static final int MAX_PREFETCHED_SURFACES = 48;

    private final DtcV4TerrainView source;
    private final int maximumRetainedQueries;
    private final LongSupplier nanoTime;
    private final Thread owner;
    private final SharedSurfaceMemo sharedSurfaces;
    private final boolean requirePreparedRoutingCells;
    /**
     * Canonical root hash of the source's regional plan, captured at construction in prepared mode
     * and compared again at each beginSlice; null otherwise.
     */
    private final String boundRegionalPlanRoot;
    private final Map<Long, PlannedSurface> surfaces = new HashMap<>();
    private final Map<EngineeringKey, Optional<PlannedEngineeringColumn>> engineering = new HashMap<>();
    private final Map<VerticalKey, Optional<PlannedVerticalColumn>> vertical = new HashMap<>();
    private final Map<Long, Integer> ground = new HashMap<>();
    /**
     * Holds immutable copies of keys, so a caller mutating its list afterwards cannot change
     * membership.
     */
    private final Set<List<?>> diagnosticKeys = new HashSet<>();
    private int retainedQueries;
    private int maximumNewQueries;
    private int newQueries;
    private long maximumNanos;
    private long startedNanos;
    private long lifetimeProviderCalls;
    /**
     * Starts unlimited, so only the hard retained bound and per-slice limits apply until
     * setProviderSoftLimit lowers it.
     */
    private int providerSoftLimit = Integer.MAX_VALUE;
    private long replayHits;
    private long providerNanos;
    private SlowestProviderCall slowestProviderCall;
    private long sliceCount;
    private boolean sliceStarted;
    /**
     * Key and request of the one prepared surface that has been issued but not yet consumed; while
     * the request is non-null, only that same key may be queried.
     */
    private long pendingSurfaceKey;
    private PreparedRoutingRequest pendingSurfaceRequest;
    /**
     * Insertion order matters: trimming walks this map from oldest to newest and drops ready
     * entries first.
     */
    private final LinkedHashMap<Long, PrefetchedSurface> prefetchedSurfaces = new LinkedHashMap<>();
    private long prefetchIssued;
    private long prefetchHits;
    private SharedSliceBudget sharedSliceBudget;

    /**
     * Per-slice budget for bounded waits on pending prepared surfaces. Defaults to 0 (poll once, yield on pending);
     * set through {@link #setPreparedAwaitBudget}.
     */
    private long preparedAwaitNanosPerSlice = 0L;
    /**
     * Refilled from the per-slice value at each beginSlice and drained by each bounded await.
     */
    private long preparedAwaitNanosRemaining = 0L;
    /**
     * Caps any single await at 3 ms, regardless of how much per-slice budget remains.
     */
    private static final long MAX_SINGLE_PREPARED_AWAIT_NANOS = 3_000_000L;

    CurrentRoadTerrainQuerySlice(DtcV4TerrainView source, int maximumRetainedQueries) {
        this(source, maximumRetainedQueries, System::nanoTime);
    }

    CurrentRoadTerrainQuerySlice(
            DtcV4TerrainView source,
            int maximumRetainedQueries,
            LongSupplier nanoTime) {
        this(source, maximumRetainedQueries, nanoTime, null);
    }

    CurrentRoadTerrainQuerySlice(
            DtcV4TerrainView source,
            int maximumRetainedQueries,
            LongSupplier nanoTime,
            SharedSurfaceMemo sharedSurfaces) {
        this(source, maximumRetainedQueries, nanoTime, sharedSurfaces, false);
    }

    CurrentRoadTerrainQuerySlice(
            DtcV4TerrainView source,
            int maximumRetainedQueries,
            LongSupplier nanoTime,
            SharedSurfaceMemo sharedSurfaces,
            boolean requirePreparedRoutingCells) {
        // The three shorter constructors fill in System::nanoTime, no shared memo and direct
        // (non-prepared) surface reads.
        this.source = Objects.requireNonNull(source, "source");
        if (maximumRetainedQueries <= 0) {
            throw new IllegalArgumentException("maximumRetainedQueries must be positive");
        }
        this.maximumRetainedQueries = maximumRetainedQueries;
        this.nanoTime = Objects.requireNonNull(nanoTime, "nanoTime");
        this.sharedSurfaces = sharedSurfaces;
        this.requirePreparedRoutingCells = requirePreparedRoutingCells;
        // In prepared mode, a missing regional plan or root hash fails construction instead of
        // failing later slices.
        this.boundRegionalPlanRoot = requirePreparedRoutingCells
                ? Objects.requireNonNull(
                        Objects.requireNonNull(source.regionalPlan(), "bound regional plan").canonicalRootSha256(),
                        "bound regional plan root") : null;
        // The constructing thread becomes the only thread allowed to use this instance; every
        // guarded method checks it.
        this.owner = Thread.currentThread();
    }

    void beginSlice(int maximumNewQueries, long maximumNanos) {
        beginSlice(maximumNewQueries, maximumNanos, null);
    }

    /**
     * Must precede any terrain query, because read and plannedSurface reject calls until
     * sliceStarted is set. Limits apply to new provider calls only; memo replays are free.
     */
    void beginSlice(int maximumNewQueries, long maximumNanos, SharedSliceBudget sharedSliceBudget) {
        requireOwner();
        if (maximumNewQueries <= 0 || maximumNanos <= 0L) {
            throw new IllegalArgumentException("slice limits must be positive");
        }
        // Refuses to continue if the source now exposes a different regional plan root, since
        // memoized answers were taken from the old plan.
        if (requirePreparedRoutingCells
                && !boundRegionalPlanRoot.equals(
                        Objects.requireNonNull(source.regionalPlan(), "bound regional plan").canonicalRootSha256())) {
            throw new IllegalStateException("ROAD_TERRAIN_SOURCE_BINDING_CHANGED");
        }
        long now = nanoTime.getAsLong();
        this.maximumNewQueries = maximumNewQueries;
        this.maximumNanos = maximumNanos;
        this.startedNanos = now;
        this.sharedSliceBudget = sharedSliceBudget;
        this.newQueries = 0;
        this.sliceStarted = true;
        this.sliceCount++;
        // Unused await budget from an earlier slice is discarded, not carried over.
        this.preparedAwaitNanosRemaining = preparedAwaitNanosPerSlice;
    }

    /** Grants a per-slice budget for bounded prepared-surface awaits. */
    void setPreparedAwaitBudget(long perSliceNanos) {
        requireOwner();
        if (perSliceNanos < 0L) {
            throw new IllegalArgumentException("await budget must be >= 0");
        }
        this.preparedAwaitNanosPerSlice = perSliceNanos;
    }

    /** Number of bounded prepared-surface awaits performed. */
    long preparedAwaits() {
        requireOwner();
        return preparedAwaits;
    }

    /** Subset of {@link #preparedAwaits} resolved READY within the await. */
    long preparedAwaitHits() {
        requireOwner();
        return preparedAwaitHits;
    }

    private long preparedAwaits;
    private long preparedAwaitHits;

    /**
     * Returns the given pending cell unchanged when no budget is left, otherwise the request's
     * result after waiting up to the smallest of 3 ms, the remaining await budget and the time
     * left in the slice. Example: 5 ms remaining, 10 ms slice, 8 ms elapsed gives min(3, 5, 2) = 2
     * ms.
     */
    private PreparedRoutingCell awaitPendingPrepared(
            PreparedRoutingRequest request,
            PreparedRoutingCell pending) {
        if (preparedAwaitNanosRemaining <= 0L) {
            return pending;
        }
        long now = nanoTime.getAsLong();
        long elapsedSinceStart = now - startedNanos;
        long sliceLeft = maximumNanos - elapsedSinceStart;
        long awaitBudget = Math.min(MAX_SINGLE_PREPARED_AWAIT_NANOS,
                Math.min(preparedAwaitNanosRemaining, sliceLeft));
        if (awaitBudget <= 0L) {
            return pending;
        }
        long before = nanoTime.getAsLong();
        PreparedRoutingCell resolved = Objects.requireNonNull(request.awaitUpTo(awaitBudget), "prepared routing cell");
        long spent = Math.max(0L, nanoTime.getAsLong() - before);
        // Charges at least 1 ns, so an await that the clock measures as zero still consumes budget
        // and cannot repeat without bound.
        preparedAwaitNanosRemaining = Math.max(0L, preparedAwaitNanosRemaining - Math.max(spent, 1L));
        preparedAwaits++;
        if (resolved.status() == PreparedRoutingStatus.READY) {
            preparedAwaitHits++;
        }
        return resolved;
    }

    /** Polls each unfinished prefetched surface at most once per slice. */
    private void refreshPrefetchedSurfaces() {
        if (prefetchedSurfaces.isEmpty()) {
            return;
        }
        // Updating values through entry.setValue leaves the insertion order intact and does not
        // disturb the iteration.
        for (Map.Entry<Long, PrefetchedSurface> entry : prefetchedSurfaces.entrySet()) {
            PrefetchedSurface value = entry.getValue();
            // A ready entry needs no polling, and an entry already stamped with the current slice
            // has had its one poll for this slice.
            if (value.ready != null || value.polledSlice == sliceCount) {
                continue;
            }
            PreparedRoutingCell refreshed = Objects.requireNonNull(value.request.poll(), "prepared routing cell");
            if (refreshed.status() == PreparedRoutingStatus.READY) {
                entry.setValue(new PrefetchedSurface(value.request, sliceCount, refreshed));
            } else if (refreshed.status() == PreparedRoutingStatus.PENDING) {
                entry.setValue(new PrefetchedSurface(value.request, sliceCount, null));
            } else {
                throw new IllegalStateException("ROAD_PREPARED_SURFACE_STATUS_UNKNOWN");
            }
        }
    }

    private int unfinishedPrefetchedSurfaces() {
        int count = 0;
        for (PrefetchedSurface value : prefetchedSurfaces.values()) {
            if (value.ready == null) {
                count++;
            }
        }
        return count;
    }

    /** Size above which the oldest ready prefetched entries are dropped. */
    static final int MAX_READY_PREFETCHED_SURFACES = 1_024;

    /**
     * Removes ready entries, oldest first, until the map is back at the cap; unfinished entries
     * are never removed here, so the size can stay above the cap if too few are ready.
     */
    private void trimReadyPrefetchedSurfaces() {
        if (prefetchedSurfaces.size() <= MAX_READY_PREFETCHED_SURFACES) {
            return;
        }
        var iterator = prefetchedSurfaces.entrySet().iterator();
        while (iterator.hasNext() && prefetchedSurfaces.size() > MAX_READY_PREFETCHED_SURFACES) {
            if (iterator.next().getValue().ready != null) {
                iterator.remove();
            }
        }
    }

    /**
     * Accepts 0 to maximumRetainedQueries. Lowering it is refused while a prepared surface is
     * pending, because a lower limit could make every retry of that key yield while read rejects
     * all other queries.
     */
    void setProviderSoftLimit(int providerSoftLimit) {
        requireOwner();
        if (providerSoftLimit < 0 || providerSoftLimit > maximumRetainedQueries) {
            throw new IllegalArgumentException("provider soft limit outside retained-query bound");
        }
        if (pendingSurfaceRequest != null && providerSoftLimit < this.providerSoftLimit) {
            throw new IllegalArgumentException("provider soft limit would strand a pending prepared surface");
        }
        this.providerSoftLimit = providerSoftLimit;
    }

    int retainedQueryCount() {
        requireOwner();
        return retainedQueries;
    }

    long lifetimeProviderCalls() {
        requireOwner();
        return lifetimeProviderCalls;
    }

    long replayHits() {
        requireOwner();
        return replayHits;
    }

    long providerNanos() {
        requireOwner();
        return providerNanos;
    }

    Optional<SlowestProviderCall> slowestProviderCall() {
        requireOwner();
        return Optional.ofNullable(slowestProviderCall);
    }

    long sliceCount() {
        requireOwner();
        return sliceCount;
    }

    /**
     * True when this slice's own time is spent or the shared budget has expired; it does not
     * consider the query count.
     */
    boolean sliceExpired() {
        requireOwner();
        if (!sliceStarted) {
            throw new IllegalStateException("ROAD_TERRAIN_SLICE_NOT_STARTED");
        }
        return nanoTime.getAsLong() - startedNanos >= maximumNanos
                || sharedSliceBudget != null && sharedSliceBudget.expired();
    }

    /**
     * Returns true exactly once for each distinct key (by list equality), unless the cap has been
     * reached; List.copyOf rejects null elements.
     */
    boolean firstDiagnostic(List<?> key) {
        requireOwner();
        Objects.requireNonNull(key, "diagnostic key");
        // At most MAX_DIAGNOSTIC_KEYS distinct keys are remembered; later new keys are not reported as first.
        if (diagnosticKeys.contains(key) || diagnosticKeys.size() >= MAX_DIAGNOSTIC_KEYS) {
            return false;
        }
        return diagnosticKeys.add(List.copyOf(key));
    }

    @Override
    public MandatoryCapitalRegionsV4 regionalPlan() {
        requireOwner();
        return source.regionalPlan();
    }

    @Override
    public CapitalTerrainPlanV4 pinePlan() {
        requireOwner();
        return source.pinePlan();
    }

    @Override
    public Map<MandatoryCapitalRegionsV4.BiomeRole, CapitalTerrainPlanV4> detailPlansByRole() {
        requireOwner();
        return source.detailPlansByRole();
    }

    @Override
    public DtcV4PlanSnapshotCodec.DetailPlanSetKind detailPlanSetKind() {
        requireOwner();
        return source.detailPlanSetKind();
    }

    /**
     * Packs x and z into one long so that ground heights share a single map keyed like surfaces.
     */
    @Override
    public int plannedGroundY(int x, int z) {
        long key = xzKey(x, z);
        return read(ground, key, () -> source.plannedGroundY(x, z), QueryKind.GROUND, x, z, 0, 0);
    }

    @Override
    public PlannedSurface plannedSurface(int x, int z) {
        requireOwner();
        if (!sliceStarted) {
            throw new IllegalStateException("ROAD_TERRAIN_SLICE_NOT_STARTED");
        }
        long key = xzKey(x, z);
        // Local replay comes first, then the shared memo; both count as replay hits and charge no
        // provider budget.
        PlannedSurface replay = surfaces.get(key);
        if (replay != null) {
            replayHits++;
            return replay;
        }
        if (sharedSurfaces != null) {
            PlannedSurface shared = sharedSurfaces.get(key);
            if (shared != null) {
                // Another user of the shared memo already produced this cell, so the outstanding
                // request for it is dropped rather than polled to completion.
                if (pendingSurfaceRequest != null && pendingSurfaceKey == key) {
                    pendingSurfaceRequest = null;
                }
                replayHits++;
                return shared;
            }
        }
        PlannedSurface planned = requirePreparedRoutingCells
                ? readPreparedSurface(key, x, z)
                : read(surfaces, key, () -> source.plannedSurface(x, z), QueryKind.SURFACE, x, z, 0, 0);
        // Every surface obtained here, whether prepared or direct, is published to the shared memo
        // so other users can replay it.
        if (sharedSurfaces != null) {
            sharedSurfaces.retain(key, planned);
        }
        return planned;
    }

    /**
     * Resumes the one pending request, adopts a prefetched request, or issues a new one. It polls,
     * optionally awaits, and throws Yield while the cell is still pending. Budgets are charged
     * only when a READY surface is consumed.
     */
    private PlannedSurface readPreparedSurface(long key, int x, int z) {
        // After a Yield, the caller must ask for the same cell again before any other query; the
        // request stays pending across slices.
        if (pendingSurfaceRequest != null && pendingSurfaceKey != key) {
            throw new IllegalStateException("ROAD_PREPARED_SURFACE_REQUEST_ORDER_CHANGED");
        }
        // Checked before any request is issued, so a Yield or BudgetExceeded here leaves no new
        // outstanding request.
        requireNewProviderSlot();
        PreparedRoutingCell prepared = null;
        if (pendingSurfaceRequest == null) {
            // Removing the entry moves ownership of its request to pendingSurfaceRequest, so a
            // Yield below still resumes the same request next time.
            PrefetchedSurface prefetched = prefetchedSurfaces.remove(key);
            if (prefetched != null) {
                prefetchHits++;
                pendingSurfaceRequest = prefetched.request;
                pendingSurfaceKey = key;
                // A prefetched entry polled in an earlier slice falls through to a fresh poll
                // below, unlike one already polled in this slice.
                if (prefetched.ready != null) {
                    prepared = prefetched.ready;
                } else if (prefetched.polledSlice == sliceCount) {
                    // Already polled in this slice: only a bounded await may resolve it before yielding.
                    PreparedRoutingCell resolved = awaitPendingPrepared(pendingSurfaceRequest,
                            PreparedRoutingCell.pending());
                    if (resolved.status() == PreparedRoutingStatus.READY) {
                        prepared = resolved;
                    } else {
                        throw new Yield(true);
                    }
                }
            } else {
                pendingSurfaceRequest = Objects.requireNonNull(
                        source.requestPreparedRoutingCell(x, z), "prepared routing request");
                pendingSurfaceKey = key;
            }
        }
        if (prepared == null) {
            prepared = Objects.requireNonNull(pendingSurfaceRequest.poll(), "prepared routing cell");
        }
        // Bounded await within the per-slice budget before yielding on a pending cell.
        if (prepared.status() == PreparedRoutingStatus.PENDING) {
            prepared = awaitPendingPrepared(pendingSurfaceRequest, prepared);
        }
        if (prepared.status() == PreparedRoutingStatus.PENDING) {
            throw new Yield(true);
        }
        if (prepared.status() != PreparedRoutingStatus.READY) {
            throw new IllegalStateException("ROAD_PREPARED_SURFACE_STATUS_UNKNOWN");
        }
        PlannedSurface planned = prepared.surface().orElseThrow(
                () -> new IllegalStateException("ROAD_PREPARED_SURFACE_READY_WITHOUT_FACT"));
        // Unlike read, the provider attempt is charged after the result is ready, so a yielding
        // poll costs nothing from the shared budget.
        if (sharedSliceBudget != null) {
            sharedSliceBudget.chargeProviderAttempt();
        }
        newQueries++;
        lifetimeProviderCalls++;
        surfaces.put(key, planned);
        retainedQueries++;
        // Cleared only on success, which re-opens the other query kinds and any other surface key.
        pendingSurfaceRequest = null;
        return planned;
    }

    /**
     * Checks the local memo and the shared memo only; pending and prefetched requests do not count
     * as retained.
     */
    boolean hasRetainedSurface(int x, int z) {
        requireOwner();
        long key = xzKey(x, z);
        return surfaces.containsKey(key) || sharedSurfaces != null && sharedSurfaces.get(key) != null;
    }

    /**
     * Best-effort: issues and polls a prepared request for a surface that is not yet retained, pending or prefetched,
     * while fewer than {@link #MAX_PREFETCHED_SURFACES} prefetched requests are unfinished. Charges no provider budget.
     */
    boolean prefetchPreparedSurface(int x, int z) {
        requireOwner();
        if (!requirePreparedRoutingCells || !sliceStarted) {
            return false;
        }
        long key = xzKey(x, z);
        // Skips keys that already have an answer or an outstanding request, so at most one request
        // exists per key.
        if (surfaces.containsKey(key)
                || sharedSurfaces != null && sharedSurfaces.get(key) != null
                || pendingSurfaceRequest != null && pendingSurfaceKey == key
                || prefetchedSurfaces.containsKey(key)) {
            return false;
        }
        // Refreshes the unfinished entries only when the cap is hit, giving completed requests a
        // chance to free room before the call declines.
        if (unfinishedPrefetchedSurfaces() >= MAX_PREFETCHED_SURFACES) {
            refreshPrefetchedSurfaces();
            if (unfinishedPrefetchedSurfaces() >= MAX_PREFETCHED_SURFACES) {
                return false;
            }
        }
        PreparedRoutingRequest request = Objects.requireNonNull(
                source.requestPreparedRoutingCell(x, z), "prepared routing request");
        PreparedRoutingCell initial = Objects.requireNonNull(request.poll(), "prepared routing cell");
        if (initial.status() != PreparedRoutingStatus.READY
                && initial.status() != PreparedRoutingStatus.PENDING) {
            throw new IllegalStateException("ROAD_PREPARED_SURFACE_STATUS_UNKNOWN");
        }
        // Records the current slice as its poll slice, so refreshPrefetchedSurfaces will not poll
        // it again until the next slice.
        prefetchedSurfaces.put(key, new PrefetchedSurface(
                request, sliceCount, initial.status() == PreparedRoutingStatus.READY ? initial : null));
        prefetchIssued++;
        trimReadyPrefetchedSurfaces();
        return true;
    }

    /**
     * A null ready means the request is still unfinished; polledSlice is the slice count at its
     * last poll.
     */
    private record PrefetchedSurface(
            PreparedRoutingRequest request,
            long polledSlice,
            PreparedRoutingCell ready) {
    }

    long prefetchIssued() {
        requireOwner();
        return prefetchIssued;
    }

    long prefetchHits() {
        requireOwner();
        return prefetchHits;
    }

    /**
     * Counts only unfinished prefetches, not the ready entries still kept.
     */
    int prefetchedSurfaceCount() {
        requireOwner();
        return unfinishedPrefetchedSurfaces();
    }

    /**
     * Remaining calls under the lower of the hard and soft limits, never negative. Example: hard
     * 100, soft 40, 35 calls made gives 5.
     */
    int remainingProviderCalls() {
        requireOwner();
        return (int) Math.max(0, Math.min(maximumRetainedQueries, providerSoftLimit) - lifetimeProviderCalls);
    }

    @Override
    public Optional<PlannedEngineeringColumn> plannedEngineeringColumn(int x, int z, int routeY) {
        return read(engineering, new EngineeringKey(x, z, routeY),
                () -> source.plannedEngineeringColumn(x, z, routeY),
                QueryKind.ENGINEERING, x, z, routeY, 0);
    }

    @Override
    public Optional<PlannedVerticalColumn> plannedVerticalColumn(
            int x,
            int z,
            int minimumYInclusive,
            int maximumYExclusive) {
        return read(vertical, new VerticalKey(x, z, minimumYInclusive, maximumYExclusive),
                () -> source.plannedVerticalColumn(x, z, minimumYInclusive, maximumYExclusive),
                QueryKind.VERTICAL, x, z, minimumYInclusive, maximumYExclusive);
    }

    /**
     * Shared memo path for ground, surface (direct mode), engineering and vertical queries: replay
     * when cached, otherwise claim a slot, charge the budgets, time the call and store the result.
     * Empty Optionals are cached too, so negative answers also replay.
     */
    private <K, V> V read(
            Map<K, V> cache,
            K key,
            Supplier<V> supplier,
            QueryKind kind,
            int x,
            int z,
            int firstY,
            int secondY) {
        requireOwner();
        if (!sliceStarted) {
            throw new IllegalStateException("ROAD_TERRAIN_SLICE_NOT_STARTED");
        }
        V replay = cache.get(key);
        if (replay != null) {
            replayHits++;
            return replay;
        }
        // A pending prepared surface blocks all other provider work until that same cell is asked
        // for again.
        if (pendingSurfaceRequest != null) {
            throw new IllegalStateException("ROAD_PREPARED_SURFACE_REQUEST_ORDER_CHANGED");
        }
        requireNewProviderSlot();
        if (sharedSliceBudget != null) {
            sharedSliceBudget.chargeProviderAttempt();
        }
        // Counters are raised before the supplier runs, so a supplier that throws still uses up
        // its slot while leaving nothing in the cache.
        newQueries++;
        long start = nanoTime.getAsLong();
        lifetimeProviderCalls++;
        V value;
        try {
            value = Objects.requireNonNull(supplier.get(), "planned terrain result");
        } finally {
            long elapsed = nanoTime.getAsLong() - start;
            providerNanos += elapsed;
            if (slowestProviderCall == null || elapsed > slowestProviderCall.nanos()) {
                slowestProviderCall = new SlowestProviderCall(kind, x, z, firstY, secondY, elapsed);
            }
        }
        cache.put(key, value);
        retainedQueries++;
        return value;
    }

    /**
     * Throws Yield for limits that a later slice can lift, and BudgetExceeded for the hard
     * retained bound. With a shared memo, the lifetime call count is checked against that bound as
     * well.
     */
    private void requireNewProviderSlot() {
        if (sharedSliceBudget != null) {
            sharedSliceBudget.requireProviderSlot();
        }
        if (retainedQueries >= maximumRetainedQueries
                || sharedSurfaces != null && lifetimeProviderCalls >= maximumRetainedQueries) {
            throw new BudgetExceeded();
        }
        if (lifetimeProviderCalls >= providerSoftLimit) {
            throw new Yield();
        }
        // The first provider call of a slice is allowed even when the slice time is already spent.
        if (newQueries >= maximumNewQueries
                || newQueries > 0 && nanoTime.getAsLong() - startedNanos >= maximumNanos) {
            throw new Yield();
        }
    }

    /**
     * Instances keep unsynchronized state, so every guarded entry point rejects threads other than
     * the creator.
     */
    private void requireOwner() {
        if (Thread.currentThread() != owner) {
            throw new IllegalStateException("ROAD_TERRAIN_SLICE_WRONG_THREAD");
        }
    }

    /**
     * The high 32 bits hold x and the low 32 bits hold z as unsigned, so distinct pairs give
     * distinct keys; for example x=1, z=-1 gives 0x00000001FFFFFFFF.
     */
    private static long xzKey(int x, int z) {
        return (((long) x) << 32) ^ (z & 0xFFFF_FFFFL);
    }

    interface SharedSurfaceMemo {
        PlannedSurface get(long xzKey);

        void retain(long xzKey, PlannedSurface surface);
    }

    /**
     * Count and time budget shared across slices created on one thread; its clock starts at
     * construction, not at beginSlice.
     */
    static final class SharedSliceBudget {
        private final Thread owner = Thread.currentThread();
        private final LongSupplier nanoTime;
        private final long startedNanos;
        private final long maximumNanos;
        private final int maximumProviderAttempts;
        private int remainingProviderAttempts;

        SharedSliceBudget(int maximumProviderAttempts, long maximumNanos, LongSupplier nanoTime) {
            if (maximumProviderAttempts < 1 || maximumNanos < 1L) {
                throw new IllegalArgumentException("shared slice limits must be positive");
            }
            this.nanoTime = Objects.requireNonNull(nanoTime, "shared slice clock");
            this.startedNanos = nanoTime.getAsLong();
            this.maximumNanos = maximumNanos;
            this.maximumProviderAttempts = maximumProviderAttempts;
            this.remainingProviderAttempts = maximumProviderAttempts;
        }

        int remainingProviderAttempts() {
            requireOwner();
            return remainingProviderAttempts;
        }

        long remainingNanos() {
            requireOwner();
            return Math.max(0L, maximumNanos - (nanoTime.getAsLong() - startedNanos));
        }

        boolean expired() {
            return remainingNanos() == 0L;
        }

        /**
         * Stricter than hasProviderSlot: after expiry it gives no grace for an uncharged budget.
         */
        boolean mayVisitLane() {
            return remainingProviderAttempts() > 0 && !expired();
        }

        boolean hasProviderSlot() {
            // After expiry a slot is still granted while no attempt has been charged yet.
            return remainingProviderAttempts() > 0
                    && (!expired() || remainingProviderAttempts == maximumProviderAttempts);
        }

        private void requireProviderSlot() {
            if (!hasProviderSlot()) {
                throw new Yield();
            }
        }

        /**
         * Throws if nothing remains, which means a charge was made without a prior
         * requireProviderSlot check.
         */
        private void chargeProviderAttempt() {
            requireOwner();
            if (remainingProviderAttempts == 0) {
                throw new IllegalStateException("SHARED_PROFILE_SLICE_OVERDRAWN");
            }
            remainingProviderAttempts--;
        }

        private void requireOwner() {
            if (Thread.currentThread() != owner) {
                throw new IllegalStateException("SHARED_PROFILE_SLICE_WRONG_THREAD");
            }
        }
    }

    private record EngineeringKey(int x, int z, int routeY) {
    }

    private record VerticalKey(int x, int z, int minimumYInclusive, int maximumYExclusive) {
    }

    enum QueryKind {
        GROUND,
        SURFACE,
        ENGINEERING,
        VERTICAL
    }

    record SlowestProviderCall(
            QueryKind kind,
            int blockX,
            int blockZ,
            int firstY,
            int secondY,
            long nanos) {
    }

    /**
     * Built without suppression or a stack trace, which keeps it cheap as routine control flow.
     * The flag tells the caller whether the yield came from a pending prepared surface.
     */
    static final class Yield extends RuntimeException {
        private static final long serialVersionUID = 1L;
        private final boolean unfinishedPreparedCell;

        Yield() {
            this(false);
        }

        Yield(boolean unfinishedPreparedCell) {
            super("ROAD_TERRAIN_SLICE_YIELD", null, false, false);
            this.unfinishedPreparedCell = unfinishedPreparedCell;
        }

        boolean unfinishedPreparedCell() {
            return unfinishedPreparedCell;
        }
    }

    /**
     * Thrown once the retained-query bound is reached; unlike Yield, a later slice cannot lift it,
     * because the bound is final.
     */
    static final class BudgetExceeded extends IllegalStateException {
        private static final long serialVersionUID = 1L;

        BudgetExceeded() {
            super("ROAD_TERRAIN_REPLAY_MEMO_LIMIT_EXCEEDED");
        }
    }
}
