/*
 * Merges one chunk slice of physical evidence from two lanes into complete cell facts. Native
 * observations must know fluid, collision and block-entity facts, and detached supplements must
 * know protection and foreign-structure facts; substrate comes from whichever lane knows it. The
 * public merge first confirms that the slice is the very object the demand holds and bounds the
 * cell count and work. It then indexes each lane by cell address into an Attempt and walks the
 * slice's columns, intervals and y values to build merged observations in demand order. Failures
 * become a Rejected result, and success issues a merged chunk through the package-private proof;
 * either way the Attempt's counters and hashed indexes form the receipt.
 */
package com.ixnovik.roadnetwork.structure.physical.evidence.merge;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidenceCellFacts;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidenceChunk;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidenceColumn;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidenceInterval;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidenceObservation;
import com.ixnovik.roadnetwork.structure.physical.evidence.PreparedPhysicalEvidenceDemand;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Function;

/** Merges native facts and detached supplements only through one exact demanded slice. */
public final class DetachedPhysicalEvidenceFactMerger {
    /** Opaque issuance proof owned by this package. */
    static final class MergeIssueProof implements MergedDetachedPhysicalEvidenceChunk.IssueProof {
        /**
         * Private, so only code nested in this merger can create a proof; ISSUE_PROOF is the
         * single instance made here.
         */
        private MergeIssueProof() {
        }
    }

    /**
     * Handed to MergedDetachedPhysicalEvidenceChunk.issue as the issuance proof on every accepted
     * merge.
     */
    private static final DetachedPhysicalEvidenceFactMerger.MergeIssueProof ISSUE_PROOF =
            new DetachedPhysicalEvidenceFactMerger.MergeIssueProof();
    /**
     * Fixed work charge added once per merge by requiredStructuralWork, whatever the cell count.
     */
    private static final long BASE_WORK = 64L;
    /**
     * Work charged per demanded cell on top of the logarithmic index cost in
     * requiredStructuralWork.
     */
    private static final long FIXED_CELL_WORK = 512L;

    /**
     * Key for the per-lane TreeMaps and the demanded TreeSet. Its compareTo fixes their iteration
     * order, and that order decides the sequence of entries hashed into the index roots, so the
     * receipt does not depend on the order of the input collections.
     */
    private record CellAddress(int x, int z, int y) implements Comparable<CellAddress> {
        /** Orders cells by x, then z, then y. */
        @Override
        public int compareTo(CellAddress other) {
            int x = Integer.compare(this.x, other.x);
            if (x != 0) {
                return x;
            }
            int z = Integer.compare(this.z, other.z);
            return z != 0 ? z : Integer.compare(this.y, other.y);
        }
    }

    /**
     * Pairs a native observation with the root hash computed once while indexing. The root is
     * later matched against each supplement's target root and hashed into the native index root.
     */
    private record NativeEntry(
            PhysicalEvidenceObservation observation,
            String rootSha256) {
    }

    /**
     * Pairs a supplement with the root hash computed once while indexing, for the supplement index
     * root in the receipt.
     */
    private record SupplementEntry(
            DetachedPhysicalEvidenceSupplement supplement,
            String rootSha256) {
    }

    /**
     * Same merge with PhysicalEvidenceFactMergeLimits.defaults() as the bounds.
     */
    public PhysicalEvidenceFactMergeResult merge(
            PreparedPhysicalEvidenceDemand demand,
            PhysicalEvidenceChunk slice,
            Collection<PhysicalEvidenceObservation> nativeFacts,
            Collection<DetachedPhysicalEvidenceSupplement> supplements) {
        return merge(demand, slice, nativeFacts, supplements,
                PhysicalEvidenceFactMergeLimits.defaults());
    }

    /**
     * Mutually verifies the exact native/supplement slices and emits a receipt
     * plus the merged chunk, or a rejection carrying the failure, a message and the receipt.
     */
    public PhysicalEvidenceFactMergeResult merge(
            PreparedPhysicalEvidenceDemand demand,
            PhysicalEvidenceChunk slice,
            Collection<PhysicalEvidenceObservation> nativeFacts,
            Collection<DetachedPhysicalEvidenceSupplement> supplements,
            PhysicalEvidenceFactMergeLimits limits) {
        // These checks run before the try block, so a null argument throws NullPointerException to
        // the caller instead of producing a Rejected result.
        Objects.requireNonNull(demand, "demand");
        Objects.requireNonNull(slice, "slice");
        Objects.requireNonNull(nativeFacts, "nativeFacts");
        Objects.requireNonNull(supplements, "supplements");
        Objects.requireNonNull(limits, "limits");
        // Built before the try so every catch branch can still produce a receipt. Exceptions
        // raised while it reads the demand receipt or computes the root hashes occur outside the
        // try and reach the caller.
        DetachedPhysicalEvidenceFactMerger.Attempt attempt = new DetachedPhysicalEvidenceFactMerger.Attempt(demand, slice, limits);

        try {
            // The identity check comes first, so no counting or indexing is spent on a slice the
            // demand does not hold.
            requireExactSlice(demand, slice);
            if (slice.uniqueCells() <= 0) {
                throw abort(PhysicalEvidenceFactMergeFailure.EMPTY_SLICE,
                        "physical evidence fact merge slice is empty");
            }
            if (slice.uniqueCells() > limits.maxCells()) {
                throw abort(PhysicalEvidenceFactMergeFailure.CELL_BUDGET_EXCEEDED,
                        "physical evidence fact merge cell bound");
            }

            // Each size is read once here and reused as the declared count. The receipt keeps it
            // capped at 4097 before the mismatch checks, so a rejection still shows what was
            // submitted.
            int nativeCount = collectionSize(nativeFacts,
                    PhysicalEvidenceFactMergeFailure.UNSTABLE_NATIVE_FACTS,
                    "native fact collection size");
            attempt.nativeFactsSubmitted = boundedSubmittedCount(nativeCount);
            int supplementCount = collectionSize(supplements,
                    PhysicalEvidenceFactMergeFailure.UNSTABLE_SUPPLEMENTS,
                    "supplement collection size");
            attempt.supplementsSubmitted = boundedSubmittedCount(supplementCount);
            // Each lane must have exactly one row per demanded cell. Indexing rejects duplicates
            // and cells outside the slice, so equal counts mean that every demanded cell is
            // covered exactly once in each lane.
            if (nativeCount != slice.uniqueCells()) {
                throw abort(PhysicalEvidenceFactMergeFailure.NATIVE_COUNT_MISMATCH,
                        "native fact count differs from the demand slice");
            }
            if (supplementCount != slice.uniqueCells()) {
                throw abort(PhysicalEvidenceFactMergeFailure.SUPPLEMENT_COUNT_MISMATCH,
                        "supplement count differs from the demand slice");
            }

            // Structural work is charged from the cell count alone, before any row is read. For 16
            // cells this is 64 + 16*8*8 + 16*512 = 9280 units.
            attempt.reserveWork(requiredStructuralWork(slice.uniqueCells()));
            // The demanded address set must exist before indexing, because requireDemandedAddress
            // looks each row up in it.
            attempt.prepareDemandIndex(slice);
            indexNativeFacts(nativeFacts, nativeCount, slice, attempt);
            indexSupplements(supplements, supplementCount, slice, attempt);
            // Sizes are read again after both lanes are indexed, which catches a native collection
            // that changed while the supplements were being read.
            if (collectionSize(nativeFacts,
                    PhysicalEvidenceFactMergeFailure.UNSTABLE_NATIVE_FACTS,
                    "native fact collection changed after supplement indexing") != nativeCount) {
                throw abort(PhysicalEvidenceFactMergeFailure.UNSTABLE_NATIVE_FACTS,
                        "native fact collection changed after supplement indexing");
            }
            if (collectionSize(supplements,
                    PhysicalEvidenceFactMergeFailure.UNSTABLE_SUPPLEMENTS,
                    "supplement collection changed after indexing") != supplementCount) {
                throw abort(PhysicalEvidenceFactMergeFailure.UNSTABLE_SUPPLEMENTS,
                        "supplement collection changed after indexing");
            }

            mergeInDemandOrder(demand, slice, attempt);
            // Cross-checks every counter and map size against the cell count and compares the
            // demand against the snapshot taken when the Attempt was built; any difference becomes
            // UNSTABLE_INPUT.
            if (attempt.nativeFactsExamined != slice.uniqueCells()
                    || attempt.supplementsExamined != slice.uniqueCells()
                    || attempt.cellsMerged != slice.uniqueCells()
                    || attempt.nativeByCell.size() != slice.uniqueCells()
                    || attempt.supplementByCell.size() != slice.uniqueCells()
                    || attempt.merged.size() != slice.uniqueCells()
                    || !attempt.inputStillMatches(demand, slice)) {
                throw abort(PhysicalEvidenceFactMergeFailure.UNSTABLE_INPUT,
                        "physical evidence fact merge inputs changed");
            }

            // The receipt is computed once and shared by the issued chunk and the Accepted result.
            PhysicalEvidenceFactMergeReceipt receipt =
                    attempt.receipt(PhysicalEvidenceFactMergeFailure.NONE);
            MergedDetachedPhysicalEvidenceChunk accepted =
                    MergedDetachedPhysicalEvidenceChunk.issue(
                            ISSUE_PROOF, demand, slice, limits, receipt, attempt.merged);
            return new PhysicalEvidenceFactMergeResult.Accepted(accepted, receipt);
        } catch (DetachedPhysicalEvidenceFactMerger.Abort abort) {
            // An Abort carries its own failure code and message, and the receipt records that
            // failure together with whatever counters and indexes had been reached.
            return new PhysicalEvidenceFactMergeResult.Rejected(
                    abort.failure, abort.getMessage(), attempt.receipt(abort.failure));
        } catch (ArithmeticException exception) {
            // Overflow from exact arithmetic, such as a y value beyond int range in toIntExact or
            // a work product in multiplyExact, is reported as COORDINATE_OVERFLOW.
            return new PhysicalEvidenceFactMergeResult.Rejected(
                    PhysicalEvidenceFactMergeFailure.COORDINATE_OVERFLOW,
                    "physical evidence fact merge arithmetic overflow",
                    attempt.receipt(PhysicalEvidenceFactMergeFailure.COORDINATE_OVERFLOW));
        } catch (RuntimeException exception) {
            // Any other runtime exception, including the IllegalArgumentException that
            // requiredStructuralWork throws for more than 4096 cells, is reported as
            // UNSTABLE_INPUT.
            return new PhysicalEvidenceFactMergeResult.Rejected(
                    PhysicalEvidenceFactMergeFailure.UNSTABLE_INPUT,
                    "physical evidence fact merge input failed",
                    attempt.receipt(PhysicalEvidenceFactMergeFailure.UNSTABLE_INPUT));
        }
    }

    /**
     * Looks the slice up in the demand by its own dimension and chunk and requires the same object
     * reference, not just an equal one. A demand with no slice there gives null and also fails.
     */
    private static void requireExactSlice(
            PreparedPhysicalEvidenceDemand demand, PhysicalEvidenceChunk suppliedSlice) {
        PhysicalEvidenceChunk demanded = demand.slice(suppliedSlice.dimension(),
                suppliedSlice.chunk()).orElse(null);
        if (demanded != suppliedSlice) {
            throw abort(PhysicalEvidenceFactMergeFailure.DEMAND_SLICE_IDENTITY_MISMATCH,
                    "demand does not own this exact evidence slice object");
        }
    }

    /**
     * Walks the native collection through guarded iterator calls, checks each row's type, address
     * and lane facts, reserves work, then stores the row under its cell address; any breach aborts
     * with a native-lane failure.
     */
    private static void indexNativeFacts(
            Collection<PhysicalEvidenceObservation> nativeFacts,
            int declaredCount,
            PhysicalEvidenceChunk slice,
            DetachedPhysicalEvidenceFactMerger.Attempt attempt) {
        // The iterator is read as Iterator<?> so each element's type is checked at run time
        // instead of being assumed from the generic type.
        Iterator<?> iterator = collectionIterator(nativeFacts,
                PhysicalEvidenceFactMergeFailure.UNSTABLE_NATIVE_FACTS,
                "native fact iterator");
        while (iteratorHasNext(iterator,
                PhysicalEvidenceFactMergeFailure.UNSTABLE_NATIVE_FACTS,
                "native fact iterator")) {
            // Checked before next(), so an iterator yielding more elements than the declared size
            // is stopped without reading the extra element.
            if (attempt.nativeFactsExamined >= declaredCount) {
                throw abort(PhysicalEvidenceFactMergeFailure.UNSTABLE_NATIVE_FACTS,
                        "native fact iterator exceeds its declared size");
            }
            Object value = iteratorNext(iterator,
                    PhysicalEvidenceFactMergeFailure.UNSTABLE_NATIVE_FACTS,
                    "native fact iterator");
            // Counted before validation, so the receipt includes the row that caused a rejection.
            ++attempt.nativeFactsExamined;
            // The instanceof test also rejects null elements.
            if (!(value instanceof PhysicalEvidenceObservation observation)) {
                throw abort(PhysicalEvidenceFactMergeFailure.INVALID_NATIVE_OBSERVATION,
                        "native fact row has the wrong type or is null");
            }
            // The address is checked before the facts, so a row outside the slice reports
            // CELL_OUTSIDE_SLICE whatever its facts are.
            requireDemandedAddress(slice, attempt, observation.dimension(), observation.x(),
                    observation.y(), observation.z());
            PhysicalEvidenceCellFacts facts = observation.facts();
            // The native lane must leave protection and foreign structure UNKNOWN and may not
            // claim a BEARING substrate; any other substrate, including UNKNOWN, is allowed here.
            if (facts.substrate() == PhysicalEvidenceCellFacts.Substrate.BEARING
                    || facts.protection() != PhysicalEvidenceCellFacts.Protection.UNKNOWN
                    || facts.foreignStructure() != PhysicalEvidenceCellFacts.Presence.UNKNOWN) {
                throw abort(PhysicalEvidenceFactMergeFailure.NATIVE_FACT_LANE_VIOLATION,
                        "native lane supplied complementary facts or a bearing claim");
            }
            // The native lane must know every native fact itself.
            if (facts.fluid() == PhysicalEvidenceCellFacts.Fluid.UNKNOWN
                    || facts.collision() == PhysicalEvidenceCellFacts.Collision.UNKNOWN
                    || facts.blockEntity() == PhysicalEvidenceCellFacts.Presence.UNKNOWN) {
                throw abort(PhysicalEvidenceFactMergeFailure.UNKNOWN_NATIVE_FACT,
                        "native lane omitted a native fact");
            }
            // Work and state-text budgets are charged before rootSha256 is computed, so the cost
            // of hashing long state text stays bounded.
            attempt.reserveNativeRootWork(observation);
            String rootSha256;
            // A failure while computing the root is reported as INVALID_NATIVE_OBSERVATION rather
            // than falling through to the generic UNSTABLE_INPUT.
            try {
                rootSha256 = observation.rootSha256();
            } catch (RuntimeException exception) {
                throw abort(PhysicalEvidenceFactMergeFailure.INVALID_NATIVE_OBSERVATION,
                        "native fact row cannot be canonicalized");
            }
            // CellAddress takes its components in x, z, y order, unlike the observation's x, y, z
            // accessors.
            CellAddress address = new CellAddress(
                    observation.x(), observation.z(), observation.y());
            // putIfAbsent keeps the first row for a cell and returns it when a second row arrives,
            // which signals the duplicate.
            if (attempt.nativeByCell.putIfAbsent(address,
                    new DetachedPhysicalEvidenceFactMerger.NativeEntry(observation,
                            rootSha256)) != null) {
                throw abort(PhysicalEvidenceFactMergeFailure.DUPLICATE_NATIVE_CELL,
                        "duplicate native fact cell");
            }
        }
        // Catches an iterator that ended early, and a collection whose size changed while it was
        // being iterated.
        if (attempt.nativeFactsExamined != declaredCount
                || collectionSize(nativeFacts,
                PhysicalEvidenceFactMergeFailure.UNSTABLE_NATIVE_FACTS,
                "native fact collection changed") != declaredCount) {
            throw abort(PhysicalEvidenceFactMergeFailure.UNSTABLE_NATIVE_FACTS,
                    "native fact collection changed during iteration");
        }
    }

    /**
     * Mirrors indexNativeFacts for supplements, with the size also checked again before iteration
     * starts.
     */
    private static void indexSupplements(
            Collection<DetachedPhysicalEvidenceSupplement> supplements,
            int declaredCount,
            PhysicalEvidenceChunk slice,
            DetachedPhysicalEvidenceFactMerger.Attempt attempt) {
        if (collectionSize(supplements,
                PhysicalEvidenceFactMergeFailure.UNSTABLE_SUPPLEMENTS,
                "supplement collection changed before iteration") != declaredCount) {
            throw abort(PhysicalEvidenceFactMergeFailure.UNSTABLE_SUPPLEMENTS,
                    "supplement collection changed before iteration");
        }
        Iterator<?> iterator = collectionIterator(supplements,
                PhysicalEvidenceFactMergeFailure.UNSTABLE_SUPPLEMENTS, "supplement iterator");
        while (iteratorHasNext(iterator,
                PhysicalEvidenceFactMergeFailure.UNSTABLE_SUPPLEMENTS,
                "supplement iterator")) {
            if (attempt.supplementsExamined >= declaredCount) {
                throw abort(PhysicalEvidenceFactMergeFailure.UNSTABLE_SUPPLEMENTS,
                        "supplement iterator exceeds its declared size");
            }
            Object value = iteratorNext(iterator,
                    PhysicalEvidenceFactMergeFailure.UNSTABLE_SUPPLEMENTS,
                    "supplement iterator");
            ++attempt.supplementsExamined;
            if (!(value instanceof DetachedPhysicalEvidenceSupplement supplement)) {
                throw abort(PhysicalEvidenceFactMergeFailure.INVALID_SUPPLEMENT,
                        "supplement row has the wrong type or is null");
            }
            requireDemandedAddress(slice, attempt, supplement.dimension(), supplement.x(),
                    supplement.y(), supplement.z());
            // A supplement must know protection and foreign structure. Its substrate may still be
            // UNKNOWN, and it is resolved against the native substrate during the merge.
            if (supplement.protection() == PhysicalEvidenceCellFacts.Protection.UNKNOWN
                    || supplement.foreignStructure() == PhysicalEvidenceCellFacts.Presence.UNKNOWN) {
                throw abort(PhysicalEvidenceFactMergeFailure.UNKNOWN_SUPPLEMENT_FACT,
                        "supplement omitted a complementary fact");
            }
            // The supplement root costs only the dimension length in work units; no state-text
            // budget is charged.
            attempt.reserveSupplementRootWork(supplement);
            String rootSha256;
            try {
                rootSha256 = supplement.rootSha256();
            } catch (RuntimeException exception) {
                throw abort(PhysicalEvidenceFactMergeFailure.INVALID_SUPPLEMENT,
                        "supplement row cannot be canonicalized");
            }
            CellAddress address = new CellAddress(
                    supplement.x(), supplement.z(), supplement.y());
            // A second supplement for an already indexed cell is rejected, and the first one is
            // kept in the map.
            if (attempt.supplementByCell.putIfAbsent(address,
                    new DetachedPhysicalEvidenceFactMerger.SupplementEntry(supplement,
                            rootSha256)) != null) {
                throw abort(PhysicalEvidenceFactMergeFailure.DUPLICATE_SUPPLEMENT_CELL,
                        "duplicate supplement cell");
            }
        }
        // Same end-of-iteration check as for native facts: the examined count and the current size
        // must both equal the declared count.
        if (attempt.supplementsExamined != declaredCount
                || collectionSize(supplements,
                PhysicalEvidenceFactMergeFailure.UNSTABLE_SUPPLEMENTS,
                "supplement collection changed") != declaredCount) {
            throw abort(PhysicalEvidenceFactMergeFailure.UNSTABLE_SUPPLEMENTS,
                    "supplement collection changed during iteration");
        }
    }

    /**
     * For each demanded cell in slice order, joins the native and supplement entries, checks that
     * the supplement targets this native row, resolves the substrate and appends the merged
     * observation and its root.
     */
    private static void mergeInDemandOrder(
            PreparedPhysicalEvidenceDemand demand,
            PhysicalEvidenceChunk slice,
            DetachedPhysicalEvidenceFactMerger.Attempt attempt) {
        // The map lookups are exact, while this traversal preserves the demand
        // slice's column/interval/y order in the emitted value.
        for (PhysicalEvidenceColumn column : slice.columns()) {
            for (PhysicalEvidenceInterval interval : column.intervals()) {
                // A long loop variable cannot wrap at the int limit; toIntExact then throws
                // ArithmeticException for any y outside int range, which merge reports as
                // COORDINATE_OVERFLOW.
                for (long y64 = interval.minYInclusive();
                     y64 < interval.maxYExclusive(); ++y64) {
                    int y = Math.toIntExact(y64);
                    CellAddress address = new CellAddress(
                            column.x(), column.z(), y);
                    DetachedPhysicalEvidenceFactMerger.NativeEntry nativeEntry = attempt.nativeByCell.get(address);
                    // Each demanded cell is looked up in both lanes, and a missing entry aborts
                    // with that lane's own failure code.
                    if (nativeEntry == null) {
                        throw abort(PhysicalEvidenceFactMergeFailure.MISSING_NATIVE_OBSERVATION,
                                "demanded cell has no native fact");
                    }
                    DetachedPhysicalEvidenceFactMerger.SupplementEntry supplementEntry = attempt.supplementByCell.get(address);
                    if (supplementEntry == null) {
                        throw abort(PhysicalEvidenceFactMergeFailure.MISSING_SUPPLEMENT,
                                "demanded cell has no supplement");
                    }

                    DetachedPhysicalEvidenceSupplement supplement = supplementEntry.supplement();
                    // The supplement binds to one native row by root hash, so a supplement written
                    // for a different observation of the same cell is rejected.
                    if (!supplement.nativeObservationRootSha256().equals(nativeEntry.rootSha256())) {
                        throw abort(PhysicalEvidenceFactMergeFailure.NATIVE_OBSERVATION_ROOT_MISMATCH,
                                "supplement targets another native observation");
                    }
                    PhysicalEvidenceObservation observation = nativeEntry.observation();
                    PhysicalEvidenceCellFacts nativeFacts = observation.facts();
                    PhysicalEvidenceCellFacts.Substrate nativeSubstrate = nativeFacts.substrate();
                    PhysicalEvidenceCellFacts.Substrate supplementSubstrate = supplement.substrate();
                    // Substrate resolution: native UNKNOWN with supplement S gives S; native N
                    // with supplement UNKNOWN gives N; both known and equal gives that value; both
                    // known and different aborts; both UNKNOWN aborts here.
                    if (nativeSubstrate == PhysicalEvidenceCellFacts.Substrate.UNKNOWN
                            && supplementSubstrate == PhysicalEvidenceCellFacts.Substrate.UNKNOWN) {
                        throw abort(PhysicalEvidenceFactMergeFailure.UNKNOWN_SUPPLEMENT_FACT,
                                "neither lane knows the substrate");
                    }
                    if (nativeSubstrate != PhysicalEvidenceCellFacts.Substrate.UNKNOWN
                            && supplementSubstrate != PhysicalEvidenceCellFacts.Substrate.UNKNOWN
                            && nativeSubstrate != supplementSubstrate) {
                        throw abort(PhysicalEvidenceFactMergeFailure.NATIVE_SUBSTRATE_MISMATCH,
                                "supplement contradicts the native substrate");
                    }
                    PhysicalEvidenceCellFacts.Substrate mergedSubstrate = nativeSubstrate == PhysicalEvidenceCellFacts.Substrate.UNKNOWN
                            ? supplementSubstrate : nativeSubstrate;
                    // Substrate is resolved above; fluid, collision and block entity come from the
                    // native row, and protection and foreign structure come from the supplement.
                    PhysicalEvidenceCellFacts mergedFacts = new PhysicalEvidenceCellFacts(
                            mergedSubstrate,
                            nativeFacts.fluid(),
                            nativeFacts.collision(),
                            nativeFacts.blockEntity(),
                            supplement.protection(),
                            supplement.foreignStructure());
                    // The final completeness rule is left to
                    // PhysicalEvidenceCellFacts.completelyKnown on the combined facts.
                    if (!mergedFacts.completelyKnown()) {
                        throw abort(PhysicalEvidenceFactMergeFailure.INCOMPLETE_MERGE,
                                "merged physical evidence remains incomplete");
                    }
                    // Keeps the native row's dimension, coordinates and exact state and replaces
                    // only its facts.
                    PhysicalEvidenceObservation merged = new PhysicalEvidenceObservation(
                            observation.dimension(),
                            observation.x(),
                            observation.y(),
                            observation.z(),
                            observation.exactState(),
                            mergedFacts);
                    attempt.merged.add(merged);
                    // Merged roots are stored in demand order, matching the order of merged, and
                    // later hash into the receipt's merged root.
                    attempt.mergedRoots.add(merged.rootSha256());
                    ++attempt.cellsMerged;
                }
            }
        }
        // Confirms that one result was produced per demanded cell and that the demand still holds
        // this same slice object after the walk.
        if (attempt.merged.size() != slice.uniqueCells()
                || attempt.mergedRoots.size() != slice.uniqueCells()
                || demand.slice(slice.dimension(), slice.chunk()).orElse(null) != slice) {
            throw abort(PhysicalEvidenceFactMergeFailure.UNSTABLE_INPUT,
                    "demand slice changed during the merge");
        }
    }

    /**
     * A row is accepted only if its dimension matches the slice, its x and z fall in the slice's
     * chunk, and its cell was listed in the demand.
     */
    private static void requireDemandedAddress(
            PhysicalEvidenceChunk slice,
            DetachedPhysicalEvidenceFactMerger.Attempt attempt,
            String dimension,
            int x,
            int y,
            int z) {
        if (!slice.dimension().equals(dimension)
                || !slice.chunk().equals(ChunkKey.containing(x, z))
                || !attempt.demandedAddresses.contains(new CellAddress(x, z, y))) {
            throw abort(PhysicalEvidenceFactMergeFailure.CELL_OUTSIDE_SLICE,
                    "fact cell is not owned by the exact demand slice");
        }
    }

    /**
     * Charges BASE_WORK plus, per cell, FIXED_CELL_WORK and 8 units per index phase. Counts
     * outside 0..4096 throw IllegalArgumentException. Example: 1 cell gives 64 + 1*4*8 + 512 = 608
     * units.
     */
    static long requiredStructuralWork(int cellCount) {
        if (cellCount < 0 || cellCount > 4096) {
            throw new IllegalArgumentException("INVALID_FACT_MERGE_CELL_COUNT");
        }
        // Equals ceil(log2 n) for n >= 2; for 16 cells, 15 has 28 leading zeros, so the cost is 4.
        long partitionCost = cellCount < 2 ? 0L
                : 32L - Integer.numberOfLeadingZeros(cellCount - 1);
        long logPhases = partitionCost + 4L;
        long indexes = Math.multiplyExact(Math.multiplyExact(cellCount, logPhases), 8L);
        return Math.addExact(
                BASE_WORK,
                Math.addExact(indexes, Math.multiplyExact(cellCount, FIXED_CELL_WORK)));
    }

    /**
     * Reads a collection size and turns a negative size or any runtime exception into an Abort
     * with the given lane failure.
     */
    private static int collectionSize(
            Collection<?> collection,
            PhysicalEvidenceFactMergeFailure failure,
            String surface) {
        try {
            int size = collection.size();
            if (size < 0) {
                throw abort(failure, surface + " is negative");
            }
            return size;
        } catch (DetachedPhysicalEvidenceFactMerger.Abort abort) {
            // Rethrown unchanged so the generic catch below does not relabel a negative-size Abort
            // as unavailable.
            throw abort;
        } catch (RuntimeException exception) {
            throw abort(failure, surface + " is unavailable");
        }
    }

    /**
     * Obtains the iterator, turning a null result or a thrown exception into an Abort with the
     * given lane failure.
     */
    private static Iterator<?> collectionIterator(
            Collection<?> collection,
            PhysicalEvidenceFactMergeFailure failure,
            String surface) {
        try {
            Iterator<?> iterator = collection.iterator();
            if (iterator == null) {
                throw abort(failure, surface + " is null");
            }
            return iterator;
        } catch (DetachedPhysicalEvidenceFactMerger.Abort abort) {
            throw abort;
        } catch (RuntimeException exception) {
            throw abort(failure, surface + " is unavailable");
        }
    }

    /**
     * Wraps hasNext so any exception it throws, such as a concurrent modification, becomes the
     * lane's Abort.
     */
    private static boolean iteratorHasNext(
            Iterator<?> iterator,
            PhysicalEvidenceFactMergeFailure failure,
            String surface) {
        try {
            return iterator.hasNext();
        } catch (RuntimeException exception) {
            throw abort(failure, surface + " failed in hasNext");
        }
    }

    /**
     * Wraps next so any exception it throws, such as NoSuchElementException, becomes the lane's
     * Abort.
     */
    private static Object iteratorNext(
            Iterator<?> iterator,
            PhysicalEvidenceFactMergeFailure failure,
            String surface) {
        try {
            return iterator.next();
        } catch (RuntimeException exception) {
            throw abort(failure, surface + " failed in next");
        }
    }

    /**
     * Caps the recorded count at 4097, one above the largest cell count requiredStructuralWork
     * accepts, so an oversized submission still shows as over the bound.
     */
    private static int boundedSubmittedCount(int count) {
        return Math.min(count, 4097);
    }

    /**
     * Returns the exception instead of throwing it, so call sites write throw abort(...) and the
     * compiler sees that control ends there.
     */
    private static DetachedPhysicalEvidenceFactMerger.Abort abort(
            PhysicalEvidenceFactMergeFailure failure, String message) {
        return new DetachedPhysicalEvidenceFactMerger.Abort(failure, message);
    }

    /**
     * Mutable state for one merge call: the snapshot of the demand, slice and limits, the per-lane
     * indexes, the merged output and the counters and budgets that feed the receipt on success or
     * failure.
     */
    private static final class Attempt {
        private final long routeRevision;
        private final int demandedCells;
        private final String dimension;
        private final ChunkKey chunk;
        private final String demandRoot;
        private final String sliceRoot;
        private final String limitsRoot;
        private final PhysicalEvidenceFactMergeLimits limits;
        private final TreeMap<CellAddress, DetachedPhysicalEvidenceFactMerger.NativeEntry> nativeByCell =
                new TreeMap<CellAddress, NativeEntry>();
        private final TreeMap<CellAddress, DetachedPhysicalEvidenceFactMerger.SupplementEntry> supplementByCell =
                new TreeMap<CellAddress, SupplementEntry>();
        private final TreeSet<CellAddress> demandedAddresses = new TreeSet<CellAddress>();
        private final ArrayList<PhysicalEvidenceObservation> merged = new ArrayList<>();
        private final ArrayList<String> mergedRoots = new ArrayList<>();
        private int nativeFactsSubmitted;
        private int supplementsSubmitted;
        private int nativeFactsExamined;
        private int supplementsExamined;
        private int cellsMerged;
        private long stateCharactersExamined;
        private long workUnits;

        private Attempt(
                PreparedPhysicalEvidenceDemand demand,
                PhysicalEvidenceChunk slice,
                PhysicalEvidenceFactMergeLimits limits) {
            // The revision and the root hashes are captured once here, and inputStillMatches
            // compares against them after merging.
            this.routeRevision = demand.receipt().routeRevision();
            // The receipt's demanded count is clamped to 0..4097 like the submitted counts.
            this.demandedCells = Math.min(Math.max(slice.uniqueCells(), 0), 4097);
            this.dimension = slice.dimension();
            this.chunk = slice.chunk();
            this.demandRoot = demand.rootSha256();
            this.sliceRoot = slice.rootSha256();
            this.limitsRoot = limits.rootSha256();
            this.limits = limits;
        }

        /**
         * Charges the combined length of the block-state and fluid-state text against the
         * aggregate state budget, then reserves twice that length plus twice the dimension length
         * in work units. For example, 20 + 10 state characters and a 9-character dimension reserve
         * 60 + 18 = 78 units.
         */
        private void reserveNativeRootWork(PhysicalEvidenceObservation observation) {
            long stateCharacters = Math.addExact(
                    observation.exactState().blockState().length(),
                    observation.exactState().fluidState().length());
            // Written as a subtraction so the running total plus the new length is never formed
            // and cannot overflow.
            if (stateCharacters > limits.maxAggregateStateCharacters() - stateCharactersExamined) {
                throw DetachedPhysicalEvidenceFactMerger.abort(PhysicalEvidenceFactMergeFailure
                                .STATE_TEXT_BUDGET_EXCEEDED,
                        "aggregate native exact-state text exceeds the bound");
            }
            stateCharactersExamined += stateCharacters;
            reserveWork(Math.addExact(Math.multiplyExact(stateCharacters, 2L),
                    Math.multiplyExact(observation.dimension().length(), 2L)));
        }

        private void reserveSupplementRootWork(DetachedPhysicalEvidenceSupplement supplement) {
            reserveWork(supplement.dimension().length());
        }

        /**
         * Pre-sizes the output lists and fills demandedAddresses from the slice's columns and
         * intervals. The walk must produce exactly uniqueCells distinct addresses, or it aborts
         * with UNSTABLE_INPUT.
         */
        private void prepareDemandIndex(PhysicalEvidenceChunk slice) {
            int cells = slice.uniqueCells();
            merged.ensureCapacity(cells);
            mergedRoots.ensureCapacity(cells);
            for (PhysicalEvidenceColumn column : slice.columns()) {
                for (PhysicalEvidenceInterval interval : column.intervals()) {
                    for (long y64 = interval.minYInclusive();
                         y64 < interval.maxYExclusive(); ++y64) {
                        CellAddress address = new CellAddress(column.x(), column.z(), Math.toIntExact(y64));
                        // A cell repeated across intervals or columns makes add return false.
                        if (!demandedAddresses.add(address)) {
                            throw DetachedPhysicalEvidenceFactMerger.abort(PhysicalEvidenceFactMergeFailure.UNSTABLE_INPUT,
                                    "duplicate cell in exact demand slice");
                        }
                    }
                }
            }
            if (demandedAddresses.size() != cells) {
                throw DetachedPhysicalEvidenceFactMerger.abort(PhysicalEvidenceFactMergeFailure.UNSTABLE_INPUT,
                        "exact demand slice cell count changed");
            }
        }

        /**
         * Rejects negative charges and any charge that would take the total past maxWorkUnits; the
         * subtraction form avoids overflowing the sum.
         */
        private void reserveWork(long units) {
            if (units < 0L || units > limits.maxWorkUnits() - workUnits) {
                throw DetachedPhysicalEvidenceFactMerger.abort(PhysicalEvidenceFactMergeFailure.WORK_BUDGET_EXCEEDED,
                        "physical evidence fact merge work exceeds the bound");
            }
            workUnits += units;
        }

        /**
         * True only if the demand still holds this exact slice object and the cell count, demand
         * root, slice root and route revision all equal the values captured at construction.
         */
        private boolean inputStillMatches(
                PreparedPhysicalEvidenceDemand demand, PhysicalEvidenceChunk slice) {
            return demand.slice(slice.dimension(), slice.chunk()).orElse(null) == slice
                    && demandedCells == slice.uniqueCells()
                    && demandRoot.equals(demand.rootSha256())
                    && sliceRoot.equals(slice.rootSha256())
                    && routeRevision == demand.receipt().routeRevision();
        }

        /**
         * Builds the receipt from the current state, so after an early failure the indexes hash
         * only the rows stored so far.
         */
        private PhysicalEvidenceFactMergeReceipt receipt(PhysicalEvidenceFactMergeFailure failure) {
            String nativeRoot = DetachedPhysicalEvidenceFactMerger.nativeIndexRoot(
                    dimension, chunk, nativeByCell);
            String supplementRoot = DetachedPhysicalEvidenceFactMerger.supplementIndexRoot(
                    dimension, chunk, supplementByCell);
            // Substrate, protection and foreign structure each get a separate index root, keyed by
            // address and native root and carrying the enum name.
            String substrateRoot = DetachedPhysicalEvidenceFactMerger.supplementValueIndexRoot(
                    "substrate", dimension, chunk, supplementByCell,
                    entry -> entry.supplement().substrate().name());
            String protectionRoot = DetachedPhysicalEvidenceFactMerger.supplementValueIndexRoot(
                    "protection", dimension, chunk, supplementByCell,
                    entry -> entry.supplement().protection().name());
            String foreignRoot = DetachedPhysicalEvidenceFactMerger.supplementValueIndexRoot(
                    "foreign-structure", dimension, chunk, supplementByCell,
                    entry -> entry.supplement().foreignStructure().name());
            // Unlike the map-based roots, this one hashes the merged roots in demand order.
            String mergedRoot = MergedDetachedPhysicalEvidenceChunk.observationIndexRoot(dimension, chunk, mergedRoots);
            return PhysicalEvidenceFactMergeReceipt.create(
                    routeRevision,
                    demandedCells,
                    nativeFactsSubmitted,
                    supplementsSubmitted,
                    nativeFactsExamined,
                    supplementsExamined,
                    cellsMerged,
                    stateCharactersExamined,
                    workUnits,
                    failure,
                    dimension,
                    chunk.x(),
                    chunk.z(),
                    demandRoot,
                    sliceRoot,
                    limitsRoot,
                    nativeRoot,
                    supplementRoot,
                    substrateRoot,
                    protectionRoot,
                    foreignRoot,
                    mergedRoot);
        }
    }

    /**
     * Hashes the native index header, then each entry's address and root, in CellAddress order.
     */
    private static String nativeIndexRoot(
            String dimension,
            ChunkKey chunk,
            Map<CellAddress, DetachedPhysicalEvidenceFactMerger.NativeEntry> entries) {
        CanonicalSha256 hash = indexHash("native", dimension, chunk, entries.size());
        entries.forEach((address, entry) -> putAddress(hash, address).put(entry.rootSha256()));
        return hash.finish();
    }

    /**
     * Same layout as nativeIndexRoot under the supplement label, hashing each supplement's own
     * root.
     */
    private static String supplementIndexRoot(
            String dimension,
            ChunkKey chunk,
            Map<CellAddress, DetachedPhysicalEvidenceFactMerger.SupplementEntry> entries) {
        CanonicalSha256 hash = indexHash("supplement", dimension, chunk, entries.size());
        entries.forEach((address, entry) -> putAddress(hash, address).put(entry.rootSha256()));
        return hash.finish();
    }

    /**
     * Hashes, per supplement in address order, the address, the targeted native root and one
     * extracted value; the label keeps the three value indexes distinct.
     */
    private static String supplementValueIndexRoot(
            String label,
            String dimension,
            ChunkKey chunk,
            Map<CellAddress, DetachedPhysicalEvidenceFactMerger.SupplementEntry> entries,
            Function<DetachedPhysicalEvidenceFactMerger.SupplementEntry, String> value) {
        CanonicalSha256 hash = indexHash(label, dimension, chunk, entries.size());
        entries.forEach((address, entry) -> putAddress(hash, address)
                .put(entry.supplement().nativeObservationRootSha256())
                .put(value.apply(entry)));
        return hash.finish();
    }

    /**
     * Common header for every index root: the fixed domain string, the format number 1, the label,
     * dimension, chunk coordinates and entry count.
     */
    private static CanonicalSha256 indexHash(
            String label, String dimension, ChunkKey chunk, int count) {
        return new CanonicalSha256("dtc-road-network:detached-physical-evidence-fact-index:v1")
                .put(1L)
                .put(label)
                .put(dimension)
                .put(chunk.x())
                .put(chunk.z())
                .put(count);
    }

    /**
     * Hashes the address components in x, z, y order, matching the CellAddress ordering.
     */
    private static CanonicalSha256 putAddress(CanonicalSha256 hash, CellAddress address) {
        return hash.put(address.x()).put(address.z()).put(address.y());
    }

    /** Carries a merge failure out to the rejection result. */
    private static final class Abort extends RuntimeException {
        /**
         * Never null; merge copies it into both the Rejected result and its receipt.
         */
        private final PhysicalEvidenceFactMergeFailure failure;

        private Abort(PhysicalEvidenceFactMergeFailure failure, String message) {
            // Disables suppression and stack traces, because this exception only carries a failure
            // code to the catch in merge.
            super(message, null, false, false);
            this.failure = Objects.requireNonNull(failure, "failure");
        }
    }
}
