package de.quavero.settlements.runtime.worldgen.placement;

import de.quavero.settlements.runtime.worldgen.terrain.CityPlan;
import de.quavero.settlements.runtime.worldgen.terrain.TerrainRegion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;

/**
 * Not instantiable; every entry point checks its arguments and then works on the state's
 * StateIndex, where register and replace calls create one, while removals, counts and queries
 * return false or zero when none exists.
 */
public final class CityReservationIndex {

    /**
     * Side of a square bucket in blocks; block coordinate c falls into bucket floorDiv(c, 256), so
     * blocks 0..255 share bucket 0 and -256..-1 share bucket -1.
     */
    private static final int BUCKET_SIZE_BLOCKS = 256;
    /**
     * Cap on cached preparation futures; trimming removes only finished ones, so unfinished
     * preparations can push the map past it.
     */
    private static final int MAX_COMPLETED_PREPARATIONS = 4_096;
    /**
     * Guards INDEX_BY_STATE, because WeakHashMap is not thread-safe and even its get expunges
     * stale entries.
     */
    private static final Object STATE_INDEX_LOCK = new Object();
    /**
     * Holds states weakly, so an index goes away once its generator state is garbage collected.
     */
    private static final Map<ChunkGeneratorStructureState, StateIndex> INDEX_BY_STATE =
            new WeakHashMap<>();
    // States currently being prepared on this thread; guards against re-entrant preparation.
    private static final ThreadLocal<Set<ChunkGeneratorStructureState>> PREPARING_STATES =
            ThreadLocal.withInitial(() -> Collections.newSetFromMap(new IdentityHashMap<>()));

    private CityReservationIndex() {}

    public static boolean register(
            ChunkGeneratorStructureState state,
            CityPlan plan) {
        Objects.requireNonNull(state, "state");
        Objects.requireNonNull(plan, "cityPlan");
        // Registration is refused with false when the city already holds the start, a trade route
        // or a registration; it displaces a natural reservation of the same city.
        return indexFor(state).register(Reservation.from(plan));
    }

    public static boolean replaceStart(ChunkGeneratorStructureState state, CityPlan plan) {
        Objects.requireNonNull(state, "state");
        Objects.requireNonNull(plan, "cityPlan");
        // Makes this plan the single start reservation, evicting the previous start and any other
        // slot this city held.
        return indexFor(state).replaceStart(Reservation.from(plan));
    }

    public static boolean replaceTrade(
            ChunkGeneratorStructureState state, TradeRouteKey key, CityPlan plan) {
        Objects.requireNonNull(state, "state");
        Objects.requireNonNull(key, "route");
        Objects.requireNonNull(plan, "cityPlan");
        // The route key must share the plan's dimension; a mismatch is rejected before the index
        // is touched.
        if (!key.dimensionId().equals(plan.dimensionId())) {
            throw new IllegalArgumentException("trade reservation dimension differs from its route");
        }
        return indexFor(state).replaceTrade(key, Reservation.from(plan));
    }

    public static boolean replaceFixedV3Fleet(
            ChunkGeneratorStructureState state, long worldSeed, String dimensionId,
            List<CityPlan> plans) {
        Objects.requireNonNull(state, "state");
        if (dimensionId == null || dimensionId.isBlank()) {
            throw new IllegalArgumentException("V3 fleet dimension is required");
        }
        // A null list is treated as empty and then rejected, so a fleet has at least its start
        // city.
        List<CityPlan> fleet = plans == null ? List.of() : List.copyOf(plans);
        if (fleet.isEmpty()) throw new IllegalArgumentException("fixed V3 fleet must not be empty");
        // The first plan becomes the start and every later plan a trade reservation keyed by the
        // start city's id and a zero-based ordinal, e.g. plans [A, B, C] give start A, route
        // (seed, dim, A, 0) for B and route (seed, dim, A, 1) for C.
        Reservation start = Reservation.from(fleet.getFirst());
        LinkedHashMap<TradeRouteKey, Reservation> trades = new LinkedHashMap<>();
        HashSet<UUID> ids = new HashSet<>();
        for (int index = 0; index < fleet.size(); index++) {
            CityPlan plan = Objects.requireNonNull(fleet.get(index), "fixed V3 city");
            // Every city, the start included, must lie in the requested dimension and appear once;
            // either violation aborts before any state changes.
            if (!dimensionId.equals(plan.dimensionId())) {
                throw new IllegalArgumentException("fixed V3 fleet crosses dimensions");
            }
            if (!ids.add(plan.cityId())) {
                throw new IllegalArgumentException("fixed V3 fleet contains a duplicate city");
            }
            if (index > 0) {
                trades.put(new TradeRouteKey(
                        worldSeed, dimensionId, fleet.getFirst().cityId(), index - 1),
                        Reservation.from(plan));
            }
        }
        // The whole fleet is swapped under one write lock, so readers never see a half-replaced
        // fleet.
        return indexFor(state).replaceFixedV3Fleet(start, Map.copyOf(trades));
    }

    public static boolean replaceNatural(
            ChunkGeneratorStructureState state, NaturalCellKey key, CityPlan plan) {
        Objects.requireNonNull(state, "state");
        Objects.requireNonNull(key, "cell");
        Objects.requireNonNull(plan, "cityPlan");
        if (!key.dimensionId().equals(plan.dimensionId())) {
            throw new IllegalArgumentException("natural reservation dimension differs from its lattice cell");
        }
        // Returns true when the cell changed, false when the same reservation already sat there or
        // when the city holds an enduring slot and the cell was already empty.
        return indexFor(state).replaceNatural(key, Reservation.from(plan));
    }

    public static boolean replaceNatural(
            ChunkGeneratorStructureState state, NaturalCellKey key, UUID cityId,
            List<TerrainRegion.Rect> mask, int blendWidth) {
        Objects.requireNonNull(state, "state");
        Objects.requireNonNull(key, "cell");
        // Variant without a plan: the mask and blend width are checked and bucketed by
        // Reservation.from, and the cell's dimension is not compared with anything here.
        return indexFor(state).replaceNatural(key, Reservation.from(cityId, mask, blendWidth));
    }

    public static boolean removeNatural(ChunkGeneratorStructureState state, NaturalCellKey key) {
        Objects.requireNonNull(state, "state");
        Objects.requireNonNull(key, "cell");
        // Uses existingIndex so removing from an unknown state does not create an empty index.
        StateIndex index = existingIndex(state);
        return index != null && index.removeNatural(key);
    }

    public static int registeredCityCount(ChunkGeneratorStructureState state) {
        Objects.requireNonNull(state, "state");
        StateIndex index = existingIndex(state);
        // Counts distinct city ids across all slots, not reservations.
        return index == null ? 0 : index.size();
    }

    public static int naturalReservationCount(ChunkGeneratorStructureState state) {
        Objects.requireNonNull(state, "state");
        StateIndex index = existingIndex(state);
        return index == null ? 0 : index.naturalSize();
    }

    public static int tradeReservationCount(ChunkGeneratorStructureState state) {
        Objects.requireNonNull(state, "state");
        StateIndex index = existingIndex(state);
        return index == null ? 0 : index.tradeSize();
    }

    public static boolean attachPreparer(
            ChunkGeneratorStructureState state,
            ReservationPreparer preparer) {
        Objects.requireNonNull(state, "state");
        Objects.requireNonNull(preparer, "preparer");
        // Creates the index if needed, so a state can have a preparer before any city is
        // registered.
        return indexFor(state).attachPreparer(preparer);
    }

    public static boolean clearPreparer(ChunkGeneratorStructureState state) {
        Objects.requireNonNull(state, "state");
        StateIndex index = existingIndex(state);
        return index != null && index.clearPreparer();
    }

    public static int invalidatePreparedQueries(ChunkGeneratorStructureState state) {
        Objects.requireNonNull(state, "state");
        StateIndex index = existingIndex(state);
        return index == null ? 0 : index.invalidatePreparedQueries();
    }

    public static int invalidateNaturalPlanningForReload(ChunkGeneratorStructureState state) {
        Objects.requireNonNull(state, "state");
        StateIndex index = existingIndex(state);
        return index == null ? 0 : index.invalidateNaturalPlanningForReload();
    }

    public static boolean conflicts(
            ChunkGeneratorStructureState state,
            ResourceLocation structureId,
            int anchorBlockX,
            int anchorBlockZ,
            int radius,
            int clearance) {
        Objects.requireNonNull(state, "state");
        Objects.requireNonNull(structureId, "structureId");
        if (radius < 0 || clearance < 0) {
            throw new IllegalArgumentException(
                    "structure radius and clearance must be non-negative");
        }
        // The query circle is the structure radius plus its clearance, e.g. radius 48 and
        // clearance 16 search 64 blocks around the anchor; addExact throws on int overflow instead
        // of wrapping to a negative radius.
        int searchRadius = Math.addExact(radius, clearance);
        StateIndex index = existingIndex(state);
        // No index means no reservations and no preparer, so nothing can conflict and nothing is
        // prepared.
        if (index == null) return false;
        return index.prepareAndConflicts(
                state, anchorBlockX, anchorBlockZ, searchRadius);
    }

    private static StateIndex indexFor(ChunkGeneratorStructureState state) {
        synchronized (STATE_INDEX_LOCK) {
            // Creates the index lazily under the global lock so two threads cannot install
            // different indexes for one state.
            return INDEX_BY_STATE.computeIfAbsent(state, ignored -> new StateIndex());
        }
    }

    private static StateIndex existingIndex(ChunkGeneratorStructureState state) {
        synchronized (STATE_INDEX_LOCK) {
            return INDEX_BY_STATE.get(state);
        }
    }

    private static long bucketKey(int bucketX, int bucketZ) {
        // Packs the two bucket coordinates into one long with the chunk-position encoding, giving
        // a distinct key per (x, z) pair.
        return ChunkPos.asLong(bucketX, bucketZ);
    }

    private static int minimumBucket(int coordinate, int margin) {
        // floorDiv rounds toward negative infinity: coordinate 100 with margin 150 gives
        // floorDiv(-50, 256) = -1, where plain division would give 0; subtractExact throws rather
        // than wrapping near Integer.MIN_VALUE.
        return Math.floorDiv(Math.subtractExact(coordinate, margin), BUCKET_SIZE_BLOCKS);
    }

    private static int maximumBucket(int coordinate, int margin) {
        // Example: coordinate 300 with margin 50 gives floorDiv(350, 256) = 1, so a span 250..350
        // touches buckets 0 and 1.
        return Math.floorDiv(Math.addExact(coordinate, margin), BUCKET_SIZE_BLOCKS);
    }

    // True when the bucket's block square lies within blendWidth of the rectangle.
    private static boolean bucketIntersectsMask(
            int bucketX, int bucketZ, TerrainRegion.Rect bounds, int blendWidth) {
        // Bucket bounds are computed in long so a large bucket index times 256 cannot overflow.
        long bucketMinX = (long) bucketX * BUCKET_SIZE_BLOCKS;
        long bucketMinZ = (long) bucketZ * BUCKET_SIZE_BLOCKS;
        long bucketMaxX = bucketMinX + BUCKET_SIZE_BLOCKS - 1L;
        long bucketMaxZ = bucketMinZ + BUCKET_SIZE_BLOCKS - 1L;
        // dx is the gap along X between the bucket square and the rectangle, both bounds treated
        // as inclusive, and zero when they overlap on that axis; dz does the same on Z.
        long dx = bucketMaxX < bounds.minX()
                ? bounds.minX() - bucketMaxX
                : bucketMinX > bounds.maxX() ? bucketMinX - bounds.maxX() : 0L;
        long dz = bucketMaxZ < bounds.minZ()
                ? bounds.minZ() - bucketMaxZ
                : bucketMinZ > bounds.maxZ() ? bucketMinZ - bounds.maxZ() : 0L;
        // Compares squared Euclidean distance, so buckets diagonal to a corner can be left out
        // although they lie in the rectangle grown by blendWidth on each side. Example: bucket 1
        // spans X 256..511 and a rect starting at X 600 gives dx = 89; with dz = 0 and blendWidth
        // 100, 7921 <= 10000 keeps the bucket.
        return dx * dx + dz * dz <= (long) blendWidth * blendWidth;
    }

    /**
     * All reservations and the preparation cache of one generator state; every reservation held in
     * a slot is listed in reservationsByBucket under each of its buckets and taken out of them
     * when it leaves the slot.
     */
    private static final class StateIndex {
        /**
         * Guards the reservation maps, the start slot and the buckets; where both locks are held,
         * the lifecycle lock is taken first.
         */
        private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
        /**
         * Read-held by queries and natural updates, write-held by preparer changes, cache
         * invalidation and reload clearing, so those wait until in-flight preparations and natural
         * updates end.
         */
        private final ReentrantReadWriteLock lifecycleLock = new ReentrantReadWriteLock();
        /**
         * Monitor for swapping the preparer and for every access to the preparations map.
         */
        private final Object preparationLock = new Object();
        /**
         * Cities added through register, keyed by city id.
         */
        private final Map<UUID, Reservation> reservationsById = new HashMap<>();
        /**
         * The single start city, or null.
         */
        private Reservation startReservation;
        /**
         * Route to reservation, kept in step with its inverse below so a city holds at most one
         * route.
         */
        private final Map<TradeRouteKey, Reservation> tradeReservationsByRoute = new HashMap<>();
        private final Map<UUID, TradeRouteKey> tradeRoutesByCityId = new HashMap<>();
        /**
         * Cell to reservation, kept in step with its inverse below so a city holds at most one
         * cell.
         */
        private final Map<NaturalCellKey, Reservation> naturalReservationsByCell = new HashMap<>();
        private final Map<UUID, NaturalCellKey> naturalCellsByCityId = new HashMap<>();
        /**
         * Spatial index from bucket key to the reservations that reach that 256-block square; a
         * list is dropped once it becomes empty.
         */
        private final Map<Long, List<Reservation>> reservationsByBucket = new HashMap<>();
        // Access-ordered so that trimming drops the least recently used completed preparations first.
        private final LinkedHashMap<PreparationKey, CompletableFuture<Void>> preparations =
                new LinkedHashMap<>(16, 0.75f, true);
        /**
         * Volatile so prepare can check it without a lock; it is changed only under the lifecycle
         * write lock and preparationLock.
         */
        private volatile ReservationPreparer preparer;

        boolean attachPreparer(ReservationPreparer nextPreparer) {
            lifecycleLock.writeLock().lock();
            try {
                synchronized (preparationLock) {
                    // Re-attaching the same instance keeps the cache; a different preparer clears
                    // it so every anchor is prepared again.
                    if (preparer == nextPreparer) return false;
                    preparer = nextPreparer;
                    preparations.clear();
                    return true;
                }
            } finally {
                lifecycleLock.writeLock().unlock();
            }
        }

        boolean clearPreparer() {
            lifecycleLock.writeLock().lock();
            try {
                synchronized (preparationLock) {
                    if (preparer == null) return false;
                    preparer = null;
                    preparations.clear();
                    return true;
                }
            } finally {
                lifecycleLock.writeLock().unlock();
            }
        }

        boolean prepareAndConflicts(
                ChunkGeneratorStructureState state, int anchorBlockX, int anchorBlockZ,
                int searchRadius) {
            // The read lock spans preparation and the query, so no preparer swap or invalidation
            // can fall between the two.
            lifecycleLock.readLock().lock();
            try {
                prepare(state, anchorBlockX, anchorBlockZ, searchRadius);
                return conflicts(anchorBlockX, anchorBlockZ, searchRadius);
            } finally {
                lifecycleLock.readLock().unlock();
            }
        }

        private void prepare(
                ChunkGeneratorStructureState state, int anchorBlockX, int anchorBlockZ,
                int queryRadius) {
            // Unlocked fast path through the volatile field; the value actually used is read again
            // under preparationLock.
            if (preparer == null) return;
            Set<ChunkGeneratorStructureState> preparingStates = PREPARING_STATES.get();
            // A call on this thread while its own preparation of this state runs skips preparation
            // and queries current data, since joining its own unfinished future would block
            // forever.
            if (preparingStates.contains(state)) return;
            // The key is the exact anchor and radius, so the same anchor with another radius
            // prepares again.
            PreparationKey key = new PreparationKey(anchorBlockX, anchorBlockZ, queryRadius);
            CompletableFuture<Void> preparation;
            ReservationPreparer activePreparer;
            boolean initiator = false;
            // One thread per key becomes the initiator by inserting a new future and later callers
            // find it and wait; in an access-ordered LinkedHashMap get also reorders entries, so
            // the lookup needs the lock too.
            synchronized (preparationLock) {
                activePreparer = preparer;
                if (activePreparer == null) return;
                preparation = preparations.get(key);
                if (preparation == null) {
                    preparation = new CompletableFuture<>();
                    preparations.put(key, preparation);
                    initiator = true;
                }
            }
            // Non-initiators block until the initiator finishes and rethrow its failure.
            if (!initiator) {
                awaitPreparation(preparation);
                return;
            }
            // Marks the state before calling out so nested queries from the preparer take the skip
            // path above.
            preparingStates.add(state);
            try {
                // The preparer runs outside preparationLock, so other keys can prepare in
                // parallel; it still holds the lifecycle read lock, which ReentrantReadWriteLock
                // lets the same thread take again, e.g. through replaceNatural or removeNatural.
                activePreparer.prepare(state, anchorBlockX, anchorBlockZ, queryRadius);
                // Completed before trimming so this entry can itself be trimmed.
                preparation.complete(null);
                trimCompletedPreparations();
            } catch (Throwable exception) {
                // A failed preparation leaves the cache so the next query for this key retries;
                // remove(key, value) keeps a newer future for the key.
                synchronized (preparationLock) {
                    preparations.remove(key, preparation);
                }
                // Waiters already joined on this future receive the same failure.
                preparation.completeExceptionally(exception);
                if (exception instanceof RuntimeException runtimeException) throw runtimeException;
                if (exception instanceof Error error) throw error;
                // Checked throwables are wrapped because prepare declares none.
                throw new IllegalStateException("city reservation preparation failed", exception);
            } finally {
                preparingStates.remove(state);
                // Removing the value once the set is empty leaves no set behind on the thread.
                if (preparingStates.isEmpty()) PREPARING_STATES.remove();
            }
        }

        private void trimCompletedPreparations() {
            synchronized (preparationLock) {
                // Walks from the least recently accessed entry, skipping unfinished futures, until
                // the size is back at the cap or the entries run out.
                if (preparations.size() <= MAX_COMPLETED_PREPARATIONS) return;
                Iterator<Map.Entry<PreparationKey, CompletableFuture<Void>>> iterator =
                        preparations.entrySet().iterator();
                while (preparations.size() > MAX_COMPLETED_PREPARATIONS && iterator.hasNext()) {
                    if (iterator.next().getValue().isDone()) iterator.remove();
                }
            }
        }

        private static void awaitPreparation(CompletableFuture<Void> preparation) {
            try {
                // join wraps failures in CompletionException; unchecked causes are rethrown as
                // they are so waiters see the initiator's exception, while a checked cause stays
                // wrapped.
                preparation.join();
            } catch (CompletionException exception) {
                Throwable cause = exception.getCause();
                if (cause instanceof RuntimeException runtimeException) throw runtimeException;
                if (cause instanceof Error error) throw error;
                throw exception;
            }
        }

        boolean register(Reservation reservation) {
            lock.writeLock().lock();
            try {
                // A city held as start or on a trade route keeps that slot, and an existing
                // registration is not replaced, so a second register with changed regions returns
                // false.
                if (startReservation != null
                        && startReservation.cityId().equals(reservation.cityId())) {
                    return false;
                }
                if (tradeRoutesByCityId.containsKey(reservation.cityId())) return false;
                if (reservationsById.containsKey(reservation.cityId())) return false;
                // A natural reservation of the same city is evicted, and replaceNatural will not
                // give a registered city a cell again.
                NaturalCellKey naturalKey = naturalCellsByCityId.get(reservation.cityId());
                if (naturalKey != null) {
                    Reservation natural = naturalReservationsByCell.get(naturalKey);
                    if (natural != null) removeNaturalLocked(naturalKey, natural);
                }
                reservationsById.put(reservation.cityId(), reservation);
                addToBuckets(reservation);
                return true;
            } finally {
                lock.writeLock().unlock();
            }
        }

        boolean replaceStart(Reservation reservation) {
            lock.writeLock().lock();
            try {
                Reservation previous = startReservation;
                // Record equality covers id, sorted regions and bucket set, so replaying an
                // identical plan returns false and changes nothing.
                if (reservation.equals(previous)) return false;
                // The new start city leaves any registered, trade or natural slot it held;
                // removeFromBuckets ignores the null that remove returns when there was none.
                removeFromBuckets(reservationsById.remove(reservation.cityId()));
                TradeRouteKey tradeKey = tradeRoutesByCityId.get(reservation.cityId());
                if (tradeKey != null) {
                    Reservation trade = tradeReservationsByRoute.get(tradeKey);
                    if (trade != null) removeTradeLocked(tradeKey, trade);
                }
                NaturalCellKey naturalKey = naturalCellsByCityId.get(reservation.cityId());
                if (naturalKey != null) {
                    Reservation natural = naturalReservationsByCell.get(naturalKey);
                    if (natural != null) removeNaturalLocked(naturalKey, natural);
                }
                startReservation = reservation;
                // The previous start is dropped entirely even when it is another city; it is not
                // moved to another slot.
                removeFromBuckets(previous);
                addToBuckets(reservation);
                return true;
            } finally {
                lock.writeLock().unlock();
            }
        }

        boolean replaceTrade(TradeRouteKey key, Reservation reservation) {
            lock.writeLock().lock();
            try {
                Reservation previous = tradeReservationsByRoute.get(key);
                if (reservation.equals(previous)) return false;
                // A trade whose city is the start is an error rather than a silent no-op.
                if (startReservation != null
                        && startReservation.cityId().equals(reservation.cityId())) {
                    throw new IllegalArgumentException("trade reservation duplicates the start city");
                }
                // Registered and natural entries of the same city are dropped.
                removeFromBuckets(reservationsById.remove(reservation.cityId()));
                NaturalCellKey naturalKey = naturalCellsByCityId.get(reservation.cityId());
                if (naturalKey != null) {
                    Reservation natural = naturalReservationsByCell.get(naturalKey);
                    if (natural != null) removeNaturalLocked(naturalKey, natural);
                }
                // A city already on another route is moved off it, e.g. city B on route 0 placed
                // on route 1 leaves route 0 empty.
                TradeRouteKey occupiedKey = tradeRoutesByCityId.get(reservation.cityId());
                if (occupiedKey != null && !occupiedKey.equals(key)) {
                    Reservation occupied = tradeReservationsByRoute.get(occupiedKey);
                    if (occupied != null) removeTradeLocked(occupiedKey, occupied);
                }
                // The old occupant of this route is removed; if it was another city, that city's
                // city-to-route entry goes with it.
                if (previous != null) removeTradeLocked(key, previous);
                tradeReservationsByRoute.put(key, reservation);
                tradeRoutesByCityId.put(reservation.cityId(), key);
                addToBuckets(reservation);
                return true;
            } finally {
                lock.writeLock().unlock();
            }
        }

        boolean replaceFixedV3Fleet(
                Reservation start, Map<TradeRouteKey, Reservation> trades) {
            lock.writeLock().lock();
            try {
                // Map equality compares route keys and reservations, so an identical fleet changes
                // nothing.
                if (start.equals(startReservation)
                        && tradeReservationsByRoute.equals(trades)) return false;
                // The old start and all trades are cleared, including routes the new fleet does
                // not contain.
                removeFromBuckets(startReservation);
                for (Reservation reservation : tradeReservationsByRoute.values()) {
                    removeFromBuckets(reservation);
                }
                startReservation = null;
                tradeReservationsByRoute.clear();
                tradeRoutesByCityId.clear();
                ArrayList<Reservation> fleet = new ArrayList<>();
                fleet.add(start);
                fleet.addAll(trades.values());
                // Each incoming city also leaves any registered or natural slot it held.
                for (Reservation reservation : fleet) {
                    removeFromBuckets(reservationsById.remove(reservation.cityId()));
                    NaturalCellKey naturalKey = naturalCellsByCityId.get(reservation.cityId());
                    if (naturalKey != null) {
                        Reservation natural = naturalReservationsByCell.get(naturalKey);
                        if (natural != null) removeNaturalLocked(naturalKey, natural);
                    }
                }
                startReservation = start;
                addToBuckets(start);
                // Inserting in a fixed key order, by seed, dimension, source id text and ordinal,
                // makes the bucket list order independent of the unspecified iteration order of
                // the Map.copyOf map the facade passes in.
                trades.entrySet().stream()
                        .sorted(Map.Entry.comparingByKey(Comparator
                                .comparingLong(TradeRouteKey::worldSeed)
                                .thenComparing(TradeRouteKey::dimensionId)
                                .thenComparing(key -> key.sourceCityId().toString())
                                .thenComparingInt(TradeRouteKey::routeOrdinal)))
                        .forEach(entry -> {
                            tradeReservationsByRoute.put(entry.getKey(), entry.getValue());
                            tradeRoutesByCityId.put(entry.getValue().cityId(), entry.getKey());
                            addToBuckets(entry.getValue());
                        });
                return true;
            } finally {
                lock.writeLock().unlock();
            }
        }

        boolean replaceNatural(NaturalCellKey key, Reservation reservation) {
            lifecycleLock.readLock().lock();
            try {
                lock.writeLock().lock();
                try {
                    // An enduring slot is a registration, the start or a trade for the same city
                    // id; such a city never gets a natural reservation.
                    Reservation enduring = reservationsById.get(reservation.cityId());
                    if (enduring == null && startReservation != null
                            && startReservation.cityId().equals(reservation.cityId())) {
                        enduring = startReservation;
                    }
                    if (enduring == null) {
                        TradeRouteKey tradeKey = tradeRoutesByCityId.get(reservation.cityId());
                        if (tradeKey != null) enduring = tradeReservationsByRoute.get(tradeKey);
                    }
                    Reservation occupant = naturalReservationsByCell.get(key);
                    // For an enduring city the call only empties the cell, whoever occupies it,
                    // and reports whether anything was removed.
                    if (enduring != null) {
                        if (occupant == null) return false;
                        removeNaturalLocked(key, occupant);
                        return true;
                    }
                    // A natural city holds one cell only, so moving to a new cell first drops its
                    // old one.
                    NaturalCellKey previousKey = naturalCellsByCityId.get(reservation.cityId());
                    if (previousKey != null && !previousKey.equals(key)) {
                        Reservation previous = naturalReservationsByCell.get(previousKey);
                        if (previous != null) removeNaturalLocked(previousKey, previous);
                    }
                    if (reservation.equals(occupant)) return false;
                    if (occupant != null) removeNaturalLocked(key, occupant);
                    naturalReservationsByCell.put(key, reservation);
                    naturalCellsByCityId.put(reservation.cityId(), key);
                    addToBuckets(reservation);
                    return true;
                } finally {
                    lock.writeLock().unlock();
                }
            } finally {
                lifecycleLock.readLock().unlock();
            }
        }

        boolean removeNatural(NaturalCellKey key) {
            lifecycleLock.readLock().lock();
            try {
                lock.writeLock().lock();
                try {
                    Reservation reservation = naturalReservationsByCell.get(key);
                    if (reservation == null) return false;
                    removeNaturalLocked(key, reservation);
                    return true;
                } finally {
                    lock.writeLock().unlock();
                }
            } finally {
                lifecycleLock.readLock().unlock();
            }
        }

        private void removeNaturalLocked(NaturalCellKey key, Reservation reservation) {
            // Two-argument removes only delete mappings that still point to this pair, so a city
            // that already moved to another cell keeps its new city-to-cell entry.
            naturalReservationsByCell.remove(key, reservation);
            naturalCellsByCityId.remove(reservation.cityId(), key);
            removeFromBuckets(reservation);
        }

        private void removeTradeLocked(TradeRouteKey key, Reservation reservation) {
            // Same pairing rule as for natural cells, applied to trade routes.
            tradeReservationsByRoute.remove(key, reservation);
            tradeRoutesByCityId.remove(reservation.cityId(), key);
            removeFromBuckets(reservation);
        }

        private void addToBuckets(Reservation reservation) {
            // A reservation's buckets are a set, so it is added once per bucket list.
            for (long bucketKey : reservation.buckets()) {
                reservationsByBucket.computeIfAbsent(bucketKey, ignored -> new ArrayList<>())
                        .add(reservation);
            }
        }

        private void removeFromBuckets(Reservation reservation) {
            if (reservation == null) return;
            for (long bucketKey : reservation.buckets()) {
                List<Reservation> bucket = reservationsByBucket.get(bucketKey);
                if (bucket == null) continue;
                // Removes by identity, not equals, so only this exact instance leaves the list
                // even if an equal reservation object is stored there too.
                bucket.removeIf(stored -> stored == reservation);
                if (bucket.isEmpty()) reservationsByBucket.remove(bucketKey);
            }
        }

        int invalidatePreparedQueries() {
            lifecycleLock.writeLock().lock();
            try {
                synchronized (preparationLock) {
                    // With the lifecycle write lock held no prepare is running, as prepare runs
                    // under the read lock, so every entry counted here is a finished one.
                    int invalidated = preparations.size();
                    preparations.clear();
                    return invalidated;
                }
            } finally {
                lifecycleLock.writeLock().unlock();
            }
        }

        int invalidateNaturalPlanningForReload() {
            // Drops every natural reservation together with the preparation cache, so the next
            // query prepares its anchor again; registered, start and trade reservations stay.
            lifecycleLock.writeLock().lock();
            try {
                synchronized (preparationLock) {
                    preparations.clear();
                }
                lock.writeLock().lock();
                try {
                    // The count of cleared cells is the return value.
                    int removed = naturalReservationsByCell.size();
                    for (Reservation reservation : List.copyOf(naturalReservationsByCell.values())) {
                        removeFromBuckets(reservation);
                    }
                    naturalReservationsByCell.clear();
                    naturalCellsByCityId.clear();
                    return removed;
                } finally {
                    lock.writeLock().unlock();
                }
            } finally {
                lifecycleLock.writeLock().unlock();
            }
        }

        int size() {
            lock.readLock().lock();
            try {
                // Union of city ids over all four slots, so a city present in more than one slot
                // still counts once.
                Set<UUID> distinctCities = new HashSet<>(reservationsById.keySet());
                if (startReservation != null) {
                    distinctCities.add(startReservation.cityId());
                }
                tradeReservationsByRoute.values().forEach(
                        reservation -> distinctCities.add(reservation.cityId()));
                naturalReservationsByCell.values().forEach(
                        reservation -> distinctCities.add(reservation.cityId()));
                return distinctCities.size();
            } finally {
                lock.readLock().unlock();
            }
        }

        int tradeSize() {
            lock.readLock().lock();
            try {
                return tradeReservationsByRoute.size();
            } finally {
                lock.readLock().unlock();
            }
        }

        int naturalSize() {
            lock.readLock().lock();
            try {
                return naturalReservationsByCell.size();
            } finally {
                lock.readLock().unlock();
            }
        }

        boolean conflicts(
                int anchorBlockX, int anchorBlockZ, int searchRadius) {
            // Bucket range of the square around the anchor, computed before locking; the helpers
            // throw on overflow for anchors near the int limits.
            int minBucketX = minimumBucket(anchorBlockX, searchRadius);
            int maxBucketX = maximumBucket(anchorBlockX, searchRadius);
            int minBucketZ = minimumBucket(anchorBlockZ, searchRadius);
            int maxBucketZ = maximumBucket(anchorBlockZ, searchRadius);

            lock.readLock().lock();
            try {
                // A reservation spanning several buckets appears in each list; the identity set
                // tests it only once.
                Set<Reservation> tested =
                        Collections.newSetFromMap(new IdentityHashMap<>());
                for (int bucketX = minBucketX; bucketX <= maxBucketX; bucketX++) {
                    for (int bucketZ = minBucketZ; bucketZ <= maxBucketZ; bucketZ++) {
                        List<Reservation> reservations =
                                reservationsByBucket.get(bucketKey(bucketX, bucketZ));
                        if (reservations == null) continue;
                        for (Reservation reservation : reservations) {
                            // Returns on the first conflicting reservation; the scan order does
                            // not change the answer.
                            if (tested.add(reservation)
                                    && reservation.conflicts(
                                            anchorBlockX, anchorBlockZ, searchRadius)) {
                                return true;
                            }
                        }
                    }
                }
                return false;
            } finally {
                lock.readLock().unlock();
            }
        }
    }

    /**
     * One rectangle of a city with the blend width that widens its reserved area.
     */
    private record RegionMask(TerrainRegion.Rect bounds, int blendWidth) {

        private RegionMask {
            Objects.requireNonNull(bounds, "bounds");
            if (blendWidth < 0) {
                throw new IllegalArgumentException("negative blend width");
            }
        }
    }

    /**
     * Immutable city footprint: its sorted rectangles and the bucket keys it reaches, computed
     * once at creation.
     */
    private record Reservation(
            UUID cityId, List<RegionMask> regions, Set<Long> buckets) {

        private Reservation {
            Objects.requireNonNull(cityId, "cityId");
            // List.copyOf and Set.copyOf give unmodifiable copies and reject null elements, so
            // later changes to the inputs cannot alter an indexed reservation.
            List<RegionMask> storedRegions = List.copyOf(regions);
            Set<Long> storedBuckets = Set.copyOf(buckets);
            regions = storedRegions;
            buckets = storedBuckets;
        }

        static Reservation from(CityPlan plan) {
            // Only each region's bounds and the plan-wide blend width are kept.
            return from(plan.cityId(),
                    plan.regions().stream().map(TerrainRegion::bounds).toList(),
                    plan.blendWidth());
        }

        static Reservation from(UUID cityId, List<TerrainRegion.Rect> mask, int blendWidth) {
            Objects.requireNonNull(cityId, "cityId");
            // Sorting by minX, minZ, maxX, maxZ and removing duplicates makes the same rectangles
            // in any order give an equal reservation, which the replace methods use to detect
            // no-ops.
            List<TerrainRegion.Rect> storedMask = mask == null ? List.of() : mask.stream()
                    .map(rect -> Objects.requireNonNull(rect, "reservation region"))
                    .sorted(Comparator.comparingInt(TerrainRegion.Rect::minX)
                            .thenComparingInt(TerrainRegion.Rect::minZ)
                            .thenComparingInt(TerrainRegion.Rect::maxX)
                            .thenComparingInt(TerrainRegion.Rect::maxZ))
                    .distinct().toList();
            // Rejects an empty mask, more than 32768 distinct rectangles, or a blend width outside
            // 0..1024.
            if (storedMask.isEmpty() || storedMask.size() > 32_768
                    || blendWidth < 0 || blendWidth > 1024) {
                throw new IllegalArgumentException("invalid neutral city reservation");
            }
            List<RegionMask> regions = storedMask.stream()
                    .map(region -> new RegionMask(region, blendWidth)).toList();
            Set<Long> buckets = new HashSet<>();
            for (RegionMask region : regions) {
                TerrainRegion.Rect bounds = region.bounds();
                // Per rectangle, scans the buckets of its bounds grown by blendWidth and keeps
                // those within blendWidth by Euclidean distance, e.g. a rect X 0..300, Z 0..100
                // with blend 16 scans buckets X -1..1 by Z -1..0, six candidates.
                int minBucketX = minimumBucket(bounds.minX(), region.blendWidth());
                int maxBucketX = maximumBucket(bounds.maxX(), region.blendWidth());
                int minBucketZ = minimumBucket(bounds.minZ(), region.blendWidth());
                int maxBucketZ = maximumBucket(bounds.maxZ(), region.blendWidth());
                for (int bucketX = minBucketX; bucketX <= maxBucketX; bucketX++) {
                    for (int bucketZ = minBucketZ; bucketZ <= maxBucketZ; bucketZ++) {
                        if (bucketIntersectsMask(bucketX, bucketZ, bounds, region.blendWidth())) {
                            buckets.add(bucketKey(bucketX, bucketZ));
                        }
                    }
                }
            }
            return new Reservation(cityId, regions, buckets);
        }

        boolean conflicts(int anchorBlockX, int anchorBlockZ, int searchRadius) {
            for (RegionMask region : regions) {
                // reach is long so radius plus blend cannot overflow; a rectangle conflicts when
                // its squaredDistance to the anchor is at most reach squared, e.g. searchRadius 64
                // and blendWidth 16 give reach 80 and threshold 6400.
                long reach = (long) searchRadius + region.blendWidth();
                if (region.bounds().squaredDistance(anchorBlockX, anchorBlockZ)
                        <= reach * reach) return true;
            }
            return false;
        }
    }

    /**
     * Cache key for one preparation: exact anchor block and query radius.
     */
    private record PreparationKey(
            int anchorBlockX, int anchorBlockZ, int queryRadius) {
    }

    /**
     * Identifies a natural lattice cell; the dimension id must be non-blank.
     */
    public record NaturalCellKey(
            long worldSeed, String dimensionId, int cellX, int cellZ) {

        public NaturalCellKey {
            Objects.requireNonNull(dimensionId, "dimensionId");
            if (dimensionId.isBlank()) {
                throw new IllegalArgumentException("blank dimension id");
            }
        }
    }

    /**
     * Identifies a trade route by seed, non-blank dimension, source city and non-negative ordinal.
     */
    public record TradeRouteKey(
            long worldSeed, String dimensionId, UUID sourceCityId, int routeOrdinal) {

        public TradeRouteKey {
            Objects.requireNonNull(dimensionId, "dimensionId");
            Objects.requireNonNull(sourceCityId, "sourceCityId");
            if (dimensionId.isBlank()) {
                throw new IllegalArgumentException("blank dimension id");
            }
            if (routeOrdinal < 0) {
                throw new IllegalArgumentException("negative route ordinal");
            }
        }
    }

    /**
     * Callback run by the initiating thread before a conflict query with the anchor and search
     * radius; a failure propagates to that query and to threads waiting on the same key.
     */
    @FunctionalInterface
    public interface ReservationPreparer {

        void prepare(
                ChunkGeneratorStructureState state, int anchorBlockX,
                int anchorBlockZ, int queryRadius);
    }
}
