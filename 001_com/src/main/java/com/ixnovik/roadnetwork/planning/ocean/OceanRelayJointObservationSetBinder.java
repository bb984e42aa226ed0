/*
 * Checks a caller-supplied collection of physical evidence observations against a compiled demand.
 * On success it returns an immutable set ordered by the demand's cells. bind first rejects on
 * cheap counts: cells, chunks, declared work and reported size. One pass then keys each
 * observation by canonical road position, rejecting nulls, undemanded or unaddressable positions,
 * duplicates, and payload or work overruns. The observations are reordered by demand.cells(), and
 * a second pass must return the same observations by root hash. Exceptions thrown by the
 * collection or its iterator become UNSTABLE_OBSERVATIONS, and Result allows a set only when the
 * failure is NONE.
 */
package com.ixnovik.roadnetwork.planning.ocean;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidenceCellFacts;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidenceObservation;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;

/** Binds a replay-stable bundle to exactly one compiler demand in O(n log n). */
public final class OceanRelayJointObservationSetBinder {
    /** Hard caps checked before the input bundle is indexed or hashed. */
    public record Limits(
            int maxCells,
            int maxChunks,
            long maxWorkUnits,
            long maxPayloadCharacters
    ) {
        /**
         * Mixed into rootSha256, so changing this version changes every limits digest even when
         * the caps are equal.
         */
        public static final int FORMAT_VERSION = 1;
        public static final int HARD_MAX_CELLS = 500_000;
        public static final int HARD_MAX_CHUNKS = 16_384;
        public static final long HARD_MAX_WORK_UNITS = 128_000_000L;
        public static final long HARD_MAX_PAYLOAD_CHARACTERS = 32_000_000L;

        public Limits {
            // Each cap must lie in 1..HARD_MAX inclusive; for example maxCells 0 or 500_001
            // throws, while 500_000 is accepted.
            if (maxCells < 1 || maxCells > HARD_MAX_CELLS || maxChunks < 1
                    || maxChunks > HARD_MAX_CHUNKS || maxWorkUnits < 1L
                    || maxWorkUnits > HARD_MAX_WORK_UNITS || maxPayloadCharacters < 1L
                    || maxPayloadCharacters > HARD_MAX_PAYLOAD_CHARACTERS) {
                throw new IllegalArgumentException("INVALID_OCEAN_RELAY_OBSERVATION_LIMITS");
            }
        }

        public static Limits defaults() {
            // Each default sits inside its hard cap, for example 250_000 cells against 500_000 and
            // 2_048 chunks against 16_384.
            return new Limits(250_000, 2_048, 64_000_000L, 24_000_000L);
        }

        public String rootSha256() {
            // The digest covers the version and all four caps in a fixed order, so Limits with
            // equal values hash identically.
            return new CanonicalSha256("dtc-road-network:ocean-relay-observation-limits:v1")
                    .put((long)FORMAT_VERSION).put(maxCells).put(maxChunks).put(maxWorkUnits)
                    .put(maxPayloadCharacters).finish();
        }
    }

    /** Deterministic typed rejection taxonomy. */
    public enum Failure {
        NONE,
        INVALID_DEMAND,
        /**
         * Used only when the collection reference itself is null.
         */
        INVALID_OBSERVATIONS,
        UNSTABLE_OBSERVATIONS,
        /**
         * Raised only for a null element met in the first pass; a null in the confirmation pass
         * counts as unstable instead.
         */
        INVALID_OBSERVATION,
        DUPLICATE_OBSERVATION,
        MISSING_OBSERVATION,
        /**
         * Also reported when an observation's coordinates cannot form a RoadPosition, not only
         * when the position lies outside the demand.
         */
        EXTRA_OBSERVATION,
        CELL_LIMIT_EXCEEDED,
        CHUNK_LIMIT_EXCEEDED,
        WORK_LIMIT_EXCEEDED,
        PAYLOAD_LIMIT_EXCEEDED
    }

    /** Immutable observations in canonical demand order, not in a caller-supplied order. */
    public static final class ObservationSet {
        public static final int FORMAT_VERSION = 1;

        private final OceanRelayJointProbeDemandCompiler.Demand demand;
        private final Limits limits;
        private final List<PhysicalEvidenceObservation> observations;
        private final Map<ChunkKey, List<PhysicalEvidenceObservation>> byChunk;
        private final long payloadCharacters;
        private final long workUnits;
        private final String rootSha256;

        private ObservationSet(
                OceanRelayJointProbeDemandCompiler.Demand demand,
                Limits limits,
                List<PhysicalEvidenceObservation> observations,
                long payloadCharacters,
                long workUnits
        ) {
            this.demand = demand;
            this.limits = limits;
            // The snapshot is unmodifiable; its order is the canonical demand order built by bind.
            this.observations = List.copyOf(observations);
            this.payloadCharacters = payloadCharacters;
            this.workUnits = workUnits;
            // Iterating the canonical list keeps each chunk's sublist in canonical order; a
            // TreeMap with no comparator needs ChunkKey to be Comparable.
            TreeMap<ChunkKey, ArrayList<PhysicalEvidenceObservation>> indexed = new TreeMap<>();
            for (PhysicalEvidenceObservation observation : this.observations) {
                indexed.computeIfAbsent(observation.chunk(), ignored -> new ArrayList<>()).add(observation);
            }
            TreeMap<ChunkKey, List<PhysicalEvidenceObservation>> immutable = new TreeMap<>();
            indexed.forEach((chunk, values) -> immutable.put(chunk, List.copyOf(values)));
            // The sorted chunk keys must equal demand.chunks() element for element, including
            // order, or construction throws after the work is already spent.
            if (!List.copyOf(immutable.keySet()).equals(demand.chunks())) {
                throw new IllegalArgumentException("INCOMPLETE_OCEAN_RELAY_OBSERVATION_INDEX");
            }
            // Map.copyOf does not keep the TreeMap's order, which is harmless here because chunk
            // order is read from demand.chunks().
            this.byChunk = Map.copyOf(immutable);

            // The digest binds the demand root, limits root, payload total, count and every
            // observation root in canonical order; workUnits is left out.
            CanonicalSha256 digest = new CanonicalSha256("dtc-road-network:ocean-relay-joint-observation-set:v1")
                    .put((long)FORMAT_VERSION).put(demand.rootSha256()).put(limits.rootSha256())
                    .put(payloadCharacters).put(this.observations.size());
            this.observations.forEach(observation -> digest.put(observation.rootSha256()));
            rootSha256 = digest.finish();
        }

        /** Matches only the exact demand instance this set was bound to, not an equal copy. */
        public boolean issuedFor(OceanRelayJointProbeDemandCompiler.Demand candidate) {
            // Uses reference comparison, so an equal copy of the demand returns false.
            return demand == candidate;
        }
        public String demandRootSha256() { return demand.rootSha256(); }
        public Limits limits() { return limits; }
        public List<PhysicalEvidenceObservation> observations() { return observations; }
        public List<ChunkKey> chunks() { return demand.chunks(); }
        public List<PhysicalEvidenceObservation> observationsInChunk(ChunkKey chunk) {
            // A chunk with no observations, or one outside the demand, yields an empty list; a
            // null chunk throws.
            return byChunk.getOrDefault(Objects.requireNonNull(chunk, "chunk"), List.of());
        }
        /**
         * Each observation fills one distinct demanded cell, so this equals the demand's cell
         * count.
         */
        public int cellCount() { return observations.size(); }
        public long payloadCharacters() { return payloadCharacters; }
        public long workUnits() { return workUnits; }
        public String rootSha256() { return rootSha256; }

        // An observation set never grants any of these capabilities.
        public boolean sourceAuthenticated() { return false; }
        public boolean worldIdentityVerified() { return false; }
        public boolean persistenceVerified() { return false; }
        public boolean safetyVerified() { return false; }
        public boolean mayLoadChunks() { return false; }
        public boolean worldWriteAuthorized() { return false; }
        public boolean materializationAuthorized() { return false; }
    }

    /** Transactional bind result; rejection never exposes observations or a partial index. */
    public record Result(Optional<ObservationSet> observationSet, Failure failure, long workUnits) {
        public Result {
            Objects.requireNonNull(observationSet, "observationSet");
            Objects.requireNonNull(failure, "failure");
            // A negative work count, or a set that is present without NONE or absent with NONE,
            // throws.
            if (workUnits < 0L || (failure == Failure.NONE) != observationSet.isPresent()) {
                throw new IllegalArgumentException("INVALID_OCEAN_RELAY_OBSERVATION_RESULT");
            }
        }
        public boolean prepared() { return observationSet.isPresent(); }
    }

    /**
     * Treats the supplied collection's size, iterator, and element calls as untrusted. The
     * collection must yield exactly demand.cellCount() distinct demanded cells, and a second pass
     * must yield the same observations again; the result lists them in canonical demand order.
     */
    public Result bind(
            OceanRelayJointProbeDemandCompiler.Demand demand,
            Collection<PhysicalEvidenceObservation> observations,
            Limits limits
    ) {
        // A null limits throws rather than returning a typed rejection, unlike a null demand or
        // collection.
        Objects.requireNonNull(limits, "limits");
        if (demand == null) return rejected(Failure.INVALID_DEMAND, 0L);
        if (observations == null) return rejected(Failure.INVALID_OBSERVATIONS, 0L);
        if (demand.cellCount() > limits.maxCells()) return rejected(Failure.CELL_LIMIT_EXCEEDED, 0L);
        if (demand.chunkCount() > limits.maxChunks()) return rejected(Failure.CHUNK_LIMIT_EXCEEDED, 0L);
        // Reserves two units per demanded cell, one for each pass; the 2L multiply stays in long,
        // so 1_000 cells need 2_000 units and fail when maxWorkUnits is 1_500.
        long declaredDemandWork = demand.cellCount() * 2L;
        if (declaredDemandWork > limits.maxWorkUnits()) {
            return rejected(Failure.WORK_LIMIT_EXCEEDED, 0L);
        }

        // The size is read once up front and again after each pass; a throwing size() maps to -1
        // and so to UNSTABLE_OBSERVATIONS.
        int expectedSize = sizeOrNegative(observations);
        if (expectedSize < 0) return rejected(Failure.UNSTABLE_OBSERVATIONS, 0L);
        if (expectedSize > limits.maxCells()) return rejected(Failure.CELL_LIMIT_EXCEEDED, 0L);
        if (expectedSize > demand.cellCount()) return rejected(Failure.EXTRA_OBSERVATION, 0L);
        if (expectedSize < demand.cellCount()) return rejected(Failure.MISSING_OBSERVATION, 0L);

        // The canonical comparator both finds duplicate positions in O(log n) and defines key
        // equality, independent of RoadPosition.equals.
        TreeMap<RoadPosition, PhysicalEvidenceObservation> byPosition =
                new TreeMap<>(RoadPosition.CANONICAL_ORDER);
        long payload = 0L;
        long work = 0L;
        Iterator<PhysicalEvidenceObservation> first = iteratorOrNull(observations);
        if (first == null) return rejected(Failure.UNSTABLE_OBSERVATIONS, work);
        int taken = 0;
        for (;;) {
            Boolean hasNext = hasNextOrNull(first);
            if (hasNext == null) return rejected(Failure.UNSTABLE_OBSERVATIONS, work);
            if (!Boolean.TRUE.equals(hasNext)) break;
            // An iterator yielding more elements than size() reported is unstable; this bound also
            // stops an endless iterator.
            if (taken >= expectedSize) return rejected(Failure.UNSTABLE_OBSERVATIONS, work);

            Next next = nextOrUnstable(first);
            if (next.unstable()) return rejected(Failure.UNSTABLE_OBSERVATIONS, work);
            PhysicalEvidenceObservation observation = next.observation();
            // Counted before the null check so taken reflects every element consumed.
            ++taken;
            if (observation == null) return rejected(Failure.INVALID_OBSERVATION, work);
            RoadPosition position = addressOrNull(observation);
            if (position == null || !demandContains(demand, position)) {
                return rejected(Failure.EXTRA_OBSERVATION, work);
            }
            // Any second observation at an already filled position is a duplicate, even if its
            // content differs.
            if (byPosition.putIfAbsent(position, observation) != null) {
                return rejected(Failure.DUPLICATE_OBSERVATION, work);
            }

            // Work charges payload plus one per observation; an observation of 40 characters adds
            // 40 to payload and 41 to work.
            long observationPayload = payloadCharacters(observation);
            payload += observationPayload;
            work += observationPayload + 1L;
            // Checked after adding, so the returned work count includes the observation that
            // overflowed.
            if (payload > limits.maxPayloadCharacters()) {
                return rejected(Failure.PAYLOAD_LIMIT_EXCEEDED, work);
            }
            if (work > limits.maxWorkUnits()) {
                return rejected(Failure.WORK_LIMIT_EXCEEDED, work);
            }
        }
        // A short iteration, or a size() that changed during the pass, rejects the bind.
        if (taken != expectedSize || expectedSize != sizeOrNegative(observations)) {
            return rejected(Failure.UNSTABLE_OBSERVATIONS, work);
        }
        // Counts distinct positions collected, which must match the demanded cell count.
        if (byPosition.size() != demand.cellCount()) {
            return rejected(Failure.MISSING_OBSERVATION, work);
        }

        // Rebuilding from demand.cells() makes the output order independent of the caller's
        // iteration order.
        ArrayList<PhysicalEvidenceObservation> canonical = new ArrayList<>(demand.cellCount());
        for (OceanRelayJointProbeDemandCompiler.Cell cell : demand.cells()) {
            PhysicalEvidenceObservation observation = byPosition.get(cell.position());
            if (observation == null) return rejected(Failure.MISSING_OBSERVATION, work);
            canonical.add(observation);
        }

        // Second pass: the collection must yield the same observations again.
        Iterator<PhysicalEvidenceObservation> confirmation = iteratorOrNull(observations);
        if (confirmation == null) return rejected(Failure.UNSTABLE_OBSERVATIONS, work);
        int index = 0;
        for (;;) {
            Boolean hasNext = hasNextOrNull(confirmation);
            if (hasNext == null) return rejected(Failure.UNSTABLE_OBSERVATIONS, work);
            if (!Boolean.TRUE.equals(hasNext)) break;
            if (index >= expectedSize) return rejected(Failure.UNSTABLE_OBSERVATIONS, work);
            Next next = nextOrUnstable(confirmation);
            if (next.unstable()) return rejected(Failure.UNSTABLE_OBSERVATIONS, work);
            PhysicalEvidenceObservation observation = next.observation();
            ++index;
            RoadPosition position = observation == null ? null : addressOrNull(observation);
            // Removing each matched entry lets a repeated position in the confirmation pass find
            // nothing and fail.
            PhysicalEvidenceObservation stored = position == null ? null : byPosition.remove(position);
            // Comparison is by root hash, so a different instance with the same content still
            // confirms.
            if (stored == null || !stored.rootSha256().equals(observation.rootSha256())) {
                return rejected(Failure.UNSTABLE_OBSERVATIONS, work);
            }
            // The second pass charges work again; three observations of 10 characters each cost 33
            // units in the first pass and 66 in total.
            work += payloadCharacters(observation) + 1L;
            if (work > limits.maxWorkUnits()) {
                return rejected(Failure.WORK_LIMIT_EXCEEDED, work);
            }
        }
        // An empty map proves every first-pass observation reappeared exactly once.
        if (index != expectedSize || sizeOrNegative(observations) != expectedSize || !byPosition.isEmpty()) {
            return rejected(Failure.UNSTABLE_OBSERVATIONS, work);
        }
        // The same work total is stored in the set and returned on the result.
        return new Result(
                Optional.of(new ObservationSet(demand, limits, canonical, payload, work)),
                Failure.NONE,
                work
        );
    }

    /**
     * An IllegalArgumentException from the RoadPosition constructor maps to null, which bind
     * reports as EXTRA_OBSERVATION; other exceptions propagate.
     */
    private static RoadPosition addressOrNull(PhysicalEvidenceObservation observation) {
        try {
            return new RoadPosition(
                    observation.dimension(),
                    observation.x(),
                    observation.y(),
                    observation.z()
            );
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Binary search over the demand's cells for the position's chunk; it relies on cellsInChunk
     * being sorted by CANONICAL_ORDER, otherwise a demanded cell may not be found.
     */
    private static boolean demandContains(
            OceanRelayJointProbeDemandCompiler.Demand demand,
            RoadPosition position
    ) {
        List<OceanRelayJointProbeDemandCompiler.Cell> chunkCells =
                demand.cellsInChunk(ChunkKey.containing(position.x(), position.z()));
        int low = 0;
        int high = chunkCells.size() - 1;
        while (low <= high) {
            // The unsigned shift keeps the midpoint correct even if low + high overflows int.
            int middle = (low + high) >>> 1;
            int order = RoadPosition.CANONICAL_ORDER.compare(chunkCells.get(middle).position(), position);
            if (order == 0) return true;
            if (order < 0) low = middle + 1;
            else high = middle - 1;
        }
        return false;
    }

    /**
     * Sums the lengths of the dimension, the block and fluid state strings and six fact names; the
     * leading long cast keeps the sum from overflowing int.
     */
    private static long payloadCharacters(PhysicalEvidenceObservation observation) {
        PhysicalEvidenceCellFacts facts = observation.facts();
        return (long)observation.dimension().length()
                + observation.exactState().blockState().length()
                + observation.exactState().fluidState().length()
                + facts.substrate().name().length()
                + facts.fluid().name().length()
                + facts.collision().name().length()
                + facts.blockEntity().name().length()
                + facts.protection().name().length()
                + facts.foreignStructure().name().length();
    }

    /**
     * Only RuntimeException is caught; Errors still propagate out of bind.
     */
    private static int sizeOrNegative(Collection<?> collection) {
        try {
            return collection.size();
        } catch (RuntimeException ignored) {
            return -1;
        }
    }

    private static Iterator<PhysicalEvidenceObservation> iteratorOrNull(
            Collection<PhysicalEvidenceObservation> collection
    ) {
        try {
            return collection.iterator();
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    private static Boolean hasNextOrNull(Iterator<?> iterator) {
        try {
            return iterator.hasNext();
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Separates a next() call that threw from one that legitimately returned a null element.
     */
    private record Next(PhysicalEvidenceObservation observation, boolean unstable) {}

    private static Next nextOrUnstable(Iterator<PhysicalEvidenceObservation> iterator) {
        try {
            return new Next(iterator.next(), false);
        } catch (RuntimeException ignored) {
            return new Next(null, true);
        }
    }

    /**
     * Rejections carry the work spent so far, which is zero for checks made before iteration.
     */
    private static Result rejected(Failure failure, long workUnits) {
        return new Result(Optional.empty(), failure, workUnits);
    }
}
