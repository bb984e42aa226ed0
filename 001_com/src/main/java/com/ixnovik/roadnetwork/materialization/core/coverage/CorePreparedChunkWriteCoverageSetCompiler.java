/*
 * Cross-checks a Core chunk index against one prepared coverage index per Core chunk, and returns
 * either an accepted, verified coverage set or a rejection that carries a receipt of how far
 * checking got. compile first checks the caller's budgets against sizes and counts, then copies
 * the caller's collection, sorts the copy, and walks it alongside the Core entries, comparing
 * addresses, roots, lineage and claim counts entry by entry. A single MutableReceipt is shared by
 * every step: it enforces the compilation work budget through charge and gathers the counters and
 * roots. Every exit goes through reject or the final freeze, so rejected results also carry the
 * partial counts.
 */
package com.ixnovik.roadnetwork.materialization.core.coverage;

import com.ixnovik.roadnetwork.materialization.core.CoreBridgeSupportCorePlanChunkIndexEntry;
import com.ixnovik.roadnetwork.materialization.core.CoreBridgeSupportCorePlanIndex;
import com.ixnovik.roadnetwork.materialization.core.CorePhysicalSignMergeReceipt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.TreeSet;

/** Compiles a finite Core chunk index and prepared coverage-index collection. */
public final class CorePreparedChunkWriteCoverageSetCompiler {
    /**
     * Passed to VerifiedCorePreparedChunkWriteCoverageSet.issue as its IssueProof argument; the
     * private constructor means only code inside this class can create one, and the single shared
     * instance is ISSUE_PROOF.
     */
    static final class SetIssueProof implements VerifiedCorePreparedChunkWriteCoverageSet.IssueProof {
        private SetIssueProof() { }
    }
    private static final SetIssueProof ISSUE_PROOF = new SetIssueProof();
    /**
     * The same constant feeds the up-front reservation in requiredCompilationWorkUnits and the
     * per-entry charge in the validation loop, so the charges made during a full run add up
     * exactly to the reserved amount.
     */
    private static final long PER_ENTRY_VALIDATION_WORK_UNITS = 16L;
    /**
     * Sorts by address first, which puts coverage indexes for the same dimension and chunk next to
     * each other so the duplicate check only has to compare with the previous element; the root
     * hash breaks ties so the order does not depend on the order the caller supplied.
     */
    private static final Comparator<CorePreparedChunkWriteCoverageIndex> COVERAGE_ORDER =
            Comparator.comparing(CorePreparedChunkWriteCoverageIndex::dimension)
                    .thenComparing(CorePreparedChunkWriteCoverageIndex::destinationChunk)
                    .thenComparing(CorePreparedChunkWriteCoverageIndex::rootSha256);

    /**
     * Same as the three-argument overload, using
     * CorePreparedChunkWriteCoverageSetLimits.defaults() as the ceilings.
     */
    public CorePreparedChunkWriteCoverageSetResult compile(CoreBridgeSupportCorePlanIndex index,
            Collection<CorePreparedChunkWriteCoverageIndex> coverageIndexes) {
        return compile(index, coverageIndexes, CorePreparedChunkWriteCoverageSetLimits.defaults());
    }

    public CorePreparedChunkWriteCoverageSetResult compile(CoreBridgeSupportCorePlanIndex index,
            Collection<CorePreparedChunkWriteCoverageIndex> coverageIndexes,
            CorePreparedChunkWriteCoverageSetLimits limits) {
        Objects.requireNonNull(index, "coreIndex");
        Objects.requireNonNull(coverageIndexes, "coverageIndexes");
        Objects.requireNonNull(limits, "limits");
        final int submitted;
        // size() on a caller collection may throw; that becomes UNSTABLE_INPUT with a receipt
        // recording zero submitted, rather than an exception escaping compile.
        try { submitted = coverageIndexes.size(); }
        catch (RuntimeException error) {
            MutableReceipt empty = new MutableReceipt(index, 0, limits);
            return reject(CorePreparedChunkWriteCoverageSetFailure.UNSTABLE_INPUT,
                    "coverage-index collection size is unreadable", empty);
        }
        // The receipt clamps a negative reported size to zero, so its submitted count is never
        // negative even though the next line rejects that case.
        MutableReceipt receipt = new MutableReceipt(index, Math.max(0, submitted), limits);
        if (submitted < 0) return reject(CorePreparedChunkWriteCoverageSetFailure.UNSTABLE_INPUT,
                "coverage-index collection reported a negative size", receipt);
        // Budget checks that need only the Core index's own counts run before anything is copied
        // or sorted, so an oversized input is turned away without spending compilation work.
        if (index.chunkCount() > limits.maxCoreChunksExamined())
            return reject(CorePreparedChunkWriteCoverageSetFailure.CORE_CHUNK_BUDGET_EXCEEDED,
                    "Core chunk count exceeds the caller ceiling", receipt);
        if (index.totalClaims() > limits.maxTotalClaimsExamined())
            return reject(CorePreparedChunkWriteCoverageSetFailure.TOTAL_CLAIM_BUDGET_EXCEEDED,
                    "Core claim count exceeds the caller ceiling", receipt);
        final long sourceWork;
        // Reserves two source-coverage units per Core claim, for example 1000 claims reserve 2000
        // units; the loop below separately adds each coverage receipt's reported workUnits against
        // the same ceiling.
        try { sourceWork = Math.multiplyExact(2L, index.totalClaims()); }
        catch (ArithmeticException error) {
            return reject(CorePreparedChunkWriteCoverageSetFailure.SOURCE_COVERAGE_WORK_BUDGET_EXCEEDED,
                    "source coverage work reservation overflowed", receipt);
        }
        if (sourceWork > limits.maxSourceCoverageWorkUnits())
            return reject(CorePreparedChunkWriteCoverageSetFailure.SOURCE_COVERAGE_WORK_BUDGET_EXCEEDED,
                    "source coverage work exceeds the caller ceiling", receipt);
        // 262144 is the hard cap on coverage indexes, independent of the caller limits
        if (submitted > limits.maxCoverageIndexesCopied()
                || submitted > 262144)
            return reject(CorePreparedChunkWriteCoverageSetFailure.COVERAGE_INDEX_BUDGET_EXCEEDED,
                    "coverage-index count exceeds the caller ceiling", receipt);
        // Exactly one coverage index per Core chunk is required; an empty index with an empty
        // collection passes here and is then judged only by the final aggregate check.
        if (submitted != index.chunkCount())
            return reject(CorePreparedChunkWriteCoverageSetFailure.COVERAGE_INDEX_COUNT_MISMATCH,
                    "Core and coverage-index counts differ", receipt);
        final long reservation;
        // submitted is already within 0..262144 at this point, so only arithmetic overflow is
        // expected from the reservation helper.
        try { reservation = requiredCompilationWorkUnits(submitted); }
        catch (ArithmeticException error) {
            return reject(CorePreparedChunkWriteCoverageSetFailure.COMPILATION_WORK_BUDGET_EXCEEDED,
                    "coverage-set work reservation overflowed", receipt);
        }
        if (reservation > limits.maxCompilationWorkUnits())
            return reject(CorePreparedChunkWriteCoverageSetFailure.COMPILATION_WORK_BUDGET_EXCEEDED,
                    "coverage-set compilation exceeds the caller work ceiling", receipt);

        // Later steps use this private copy, so the caller's collection is iterated only once.
        ArrayList<CorePreparedChunkWriteCoverageIndex> sorted = new ArrayList<>(submitted);
        try {
            for (CorePreparedChunkWriteCoverageIndex candidate : coverageIndexes) {
                // Catches a null element, or an iterator that yields more elements than size()
                // reported, before anything is added past the expected count.
                if (candidate == null || sorted.size() >= submitted)
                    return reject(CorePreparedChunkWriteCoverageSetFailure.UNSTABLE_INPUT,
                            "coverage-index collection changed or contains null", receipt);
                // One work unit per copied element, charged before the add; this is the copy part
                // of the reservation.
                if (!receipt.charge(1L)) return workFailure(receipt);
                sorted.add(candidate);
                receipt.coverageIndexesCopied++;
            }
            // Re-reads the size after iteration so a collection that shrank, or changed while
            // being read, is rejected instead of silently accepted.
            if (sorted.size() != submitted || coverageIndexes.size() != submitted) {
                return reject(CorePreparedChunkWriteCoverageSetFailure.UNSTABLE_INPUT,
                        "coverage-index collection changed during bounded copy", receipt);
            }
        } catch (RuntimeException error) {
            return reject(CorePreparedChunkWriteCoverageSetFailure.UNSTABLE_INPUT,
                    "coverage-index collection failed during bounded copy", receipt);
        }
        // The sort charges its whole estimated cost before it starts; if the charge fails, the
        // list stays unsorted and compile stops with a work failure.
        if (!boundedStableSort(sorted, COVERAGE_ORDER, receipt)) return workFailure(receipt);
        List<CoreBridgeSupportCorePlanChunkIndexEntry> chunks = index.entries();
        CorePreparedChunkWriteCoverageIndex previous = null;
        // Pairs the i-th Core entry with the i-th sorted coverage index, so a Core index whose
        // entries are not in COVERAGE_ORDER is rejected with ADDRESS_SET_MISMATCH.
        for (int i = 0; i < chunks.size(); i++) {
            // Sixteen units per entry, charged before the entry is examined; this is the
            // validation part of the reservation.
            if (!receipt.charge(PER_ENTRY_VALIDATION_WORK_UNITS)) return workFailure(receipt);
            CoreBridgeSupportCorePlanChunkIndexEntry chunk = chunks.get(i);
            CorePreparedChunkWriteCoverageIndex coverage = sorted.get(i);
            // Both counters are bumped before any check, so a rejected receipt counts the failing
            // entry as examined but not as matched.
            ++receipt.coreChunksExamined;
            ++receipt.coverageIndexesExamined;
            // Because of the sort, any two coverage indexes with the same dimension and chunk are
            // adjacent, whatever their roots, and the second one triggers this rejection.
            if (previous != null && previous.dimension().equals(coverage.dimension())
                    && previous.destinationChunk().equals(coverage.destinationChunk())) {
                return reject(CorePreparedChunkWriteCoverageSetFailure.DUPLICATE_COVERAGE_ADDRESS,
                        address(coverage), receipt);
            }
            // previous moves on before the address check, but a failed address check ends compile
            // anyway.
            previous = coverage;
            if (!chunk.dimension().equals(coverage.dimension())
                    || !chunk.chunk().equals(coverage.destinationChunk())) {
                return reject(CorePreparedChunkWriteCoverageSetFailure.ADDRESS_SET_MISMATCH,
                        "expected " + address(chunk) + " but found " + address(coverage), receipt);
            }
            ++receipt.addressesMatched;
            // A sorted set of dimension names; only its size is recorded, as the count of distinct
            // dimensions.
            receipt.dimensions.add(chunk.dimension());
            CorePreparedChunkWriteCoverageReceipt source = coverage.receipt();
            // The first entry fixes the prepared plan and material palette roots for the whole
            // set; every later entry must carry the same pair, and the plan root is checked first.
            if (receipt.preparedPlanRoot.isEmpty()) {
                receipt.preparedPlanRoot = source.preparedPlanRootSha256();
                receipt.materialPaletteRoot = source.materialPaletteRootSha256();
            } else if (!receipt.preparedPlanRoot.equals(source.preparedPlanRootSha256())) {
                return reject(CorePreparedChunkWriteCoverageSetFailure.PREPARED_PLAN_ROOT_MISMATCH,
                        address(coverage), receipt);
            } else if (!receipt.materialPaletteRoot.equals(source.materialPaletteRootSha256())) {
                return reject(CorePreparedChunkWriteCoverageSetFailure.MATERIAL_PALETTE_ROOT_MISMATCH,
                        address(coverage), receipt);
            }
            // Each coverage receipt must name this Core index's plan root and chunk-index root,
            // tying every entry to the same Core build.
            if (!source.corePlanRootSha256().equals(index.planRootSha256()))
                return reject(CorePreparedChunkWriteCoverageSetFailure.CORE_PLAN_ROOT_MISMATCH,
                        address(coverage), receipt);
            if (!source.coreChunkIndexRootSha256().equals(index.chunkIndexRootSha256()))
                return reject(CorePreparedChunkWriteCoverageSetFailure.CORE_CHUNK_INDEX_ROOT_MISMATCH,
                        address(coverage), receipt);
            if (!coreLineageMatches(source, index))
                return reject(CorePreparedChunkWriteCoverageSetFailure.CORE_LINEAGE_ROOT_MISMATCH,
                        address(coverage), receipt);
            // Per-chunk root: the coverage receipt must have been computed against this very Core
            // chunk, not just the same plan.
            if (!source.coreChunkRootSha256().equals(chunk.coreChunkRootSha256()))
                return reject(CorePreparedChunkWriteCoverageSetFailure.CORE_CHUNK_ROOT_MISMATCH,
                        address(coverage), receipt);
            // All five counters must equal the chunk's claim count; for a chunk with 12 claims,
            // every claim must have been submitted, examined, given a prepared write, had that
            // write examined, and matched.
            if (source.coreClaimsSubmitted() != chunk.claimCount()
                    || source.coreClaimsExamined() != chunk.claimCount()
                    || source.preparedWritesSubmitted() != chunk.claimCount()
                    || source.preparedWritesExamined() != chunk.claimCount()
                    || source.writesMatched() != chunk.claimCount()) {
                return reject(CorePreparedChunkWriteCoverageSetFailure.CLAIM_COUNT_MISMATCH,
                        address(coverage), receipt);
            }
            // The sign and bridge-support claim counts must match the per-chunk breakdown the Core
            // index records.
            if (source.physicalSignClaimsExamined() != chunk.physicalSignClaimCount()
                    || source.bridgeSupportExtensionClaimsExamined() != chunk.bridgeSupportClaimCount()) {
                return reject(CorePreparedChunkWriteCoverageSetFailure.CLAIM_SOURCE_COUNT_MISMATCH,
                        address(coverage), receipt);
            }
            // Both the Core-side and prepared-side vehicle flags in the coverage receipt must
            // agree with the Core chunk's flag.
            if (source.coreVehicleCapable() != chunk.vehicleCapable()
                    || source.preparedVehicleCapable() != chunk.vehicleCapable()) {
                return reject(CorePreparedChunkWriteCoverageSetFailure.VEHICLE_CAPABILITY_MISMATCH,
                        address(coverage), receipt);
            }
            final long newSourceWork;
            try {
                // Running total of the actual source-coverage work reported by the receipts,
                // checked against the same ceiling that the 2x-claims reservation was checked
                // against.
                newSourceWork = Math.addExact(receipt.sourceCoverageWorkUnits, source.workUnits());
            } catch (ArithmeticException error) {
                return reject(CorePreparedChunkWriteCoverageSetFailure.SOURCE_COVERAGE_WORK_BUDGET_EXCEEDED,
                        "source coverage work overflowed", receipt);
            }
            if (newSourceWork > limits.maxSourceCoverageWorkUnits()) {
                return reject(CorePreparedChunkWriteCoverageSetFailure.SOURCE_COVERAGE_WORK_BUDGET_EXCEEDED,
                        "source coverage work exceeds the caller ceiling", receipt);
            }
            // The entry is built only after every check on this pair has passed, so entries holds
            // only fully matched chunks.
            CorePreparedChunkWriteCoverageSetEntry entry =
                    CorePreparedChunkWriteCoverageSetEntry.fromIndex(coverage);
            receipt.entries.add(entry);
            // Totals are updated only after the entry is recorded, keeping them consistent with
            // entries at every possible later rejection.
            receipt.sourceCoverageWorkUnits = newSourceWork;
            receipt.claimsExamined = Math.addExact(receipt.claimsExamined, chunk.claimCount());
            receipt.claimsMatched = Math.addExact(receipt.claimsMatched, chunk.claimCount());
            receipt.routeSurfaceClaimsMatched = Math.addExact(receipt.routeSurfaceClaimsMatched,
                    source.routeSurfaceClaimsExamined());
            receipt.gatewayTransitionClaimsMatched = Math.addExact(receipt.gatewayTransitionClaimsMatched,
                    source.gatewayTransitionClaimsExamined());
            receipt.physicalStructureClaimsMatched = Math.addExact(receipt.physicalStructureClaimsMatched,
                    source.physicalStructureClaimsExamined());
            receipt.physicalSignClaimsMatched = Math.addExact(receipt.physicalSignClaimsMatched,
                    source.physicalSignClaimsExamined());
            receipt.bridgeSupportClaimsMatched = Math.addExact(receipt.bridgeSupportClaimsMatched,
                    source.bridgeSupportExtensionClaimsExamined());
            // Increments once per accepted entry, because the vehicle check above already required
            // agreement.
            ++receipt.vehicleFlagsMatched;
        }
        // Every claim is expected to fall into exactly one of the five classes; for example, 10
        // total claims split as 4 route surface, 2 gateway, 1 structure, 2 bridge support and 1
        // sign sum back to 10.
        long matchedClasses = receipt.routeSurfaceClaimsMatched + receipt.gatewayTransitionClaimsMatched
                + receipt.physicalStructureClaimsMatched + receipt.bridgeSupportClaimsMatched
                + receipt.physicalSignClaimsMatched;
        // Catches totals that match chunk by chunk but disagree with the index-wide counts,
        // including sign and bridge-support totals checked on their own.
        if (receipt.claimsMatched != index.totalClaims() || matchedClasses != index.totalClaims()
                || receipt.physicalSignClaimsMatched != index.physicalSignClaims()
                || receipt.bridgeSupportClaimsMatched != index.bridgeSupportClaims()) {
            return reject(CorePreparedChunkWriteCoverageSetFailure.AGGREGATE_MISMATCH,
                    "coverage aggregates differ from the Core index", receipt);
        }
        CorePreparedChunkWriteCoverageSetReceipt acceptedReceipt =
                receipt.freeze(CorePreparedChunkWriteCoverageSetFailure.NONE);
        // The set gets its own unmodifiable copy of the entries, separate from the receipt's
        // mutable list.
        VerifiedCorePreparedChunkWriteCoverageSet set = VerifiedCorePreparedChunkWriteCoverageSet.issue(
                ISSUE_PROOF, index, limits, List.copyOf(receipt.entries), acceptedReceipt);
        return new CorePreparedChunkWriteCoverageSetResult.Accepted(set);
    }

    /**
     * Compares every upstream lineage root in the coverage receipt with the Core index; where the
     * index's base reservation root or physical sign receipt is absent, it uses the same
     * orElse("") fallback that freeze records.
     */
    private static boolean coreLineageMatches(CorePreparedChunkWriteCoverageReceipt source,
            CoreBridgeSupportCorePlanIndex index) {
        return source.coreReservationChunkIndexRootSha256()
                .equals(index.baseReservationChunkIndexRootSha256().orElse(""))
                && source.coreBasePlanRootSha256().equals(index.basePlanRootSha256())
                && source.coreBaseChunkIndexRootSha256().equals(index.baseChunkIndexRootSha256())
                && source.coreBaseReceiptRootSha256().equals(index.baseReceipt().rootSha256())
                && source.corePhysicalSignReceiptRootSha256()
                        .equals(index.physicalSignReceipt().map(CorePhysicalSignMergeReceipt::rootSha256).orElse(""))
                && source.bridgeSupportExtensionPlanRootSha256()
                        .equals(index.extensionReceipt().extensionPlanRootSha256())
                && source.bridgeSupportExtensionReceiptRootSha256()
                        .equals(index.extensionReceipt().rootSha256())
                && source.bridgeSupportExtensionLimitsRootSha256()
                        .equals(index.extensionLimits().rootSha256());
    }

    /**
     * Shared exit for any failed charge, whether in copy, sort or validation.
     */
    private static CorePreparedChunkWriteCoverageSetResult workFailure(MutableReceipt receipt) {
        return reject(CorePreparedChunkWriteCoverageSetFailure.COMPILATION_WORK_BUDGET_EXCEEDED,
                "coverage-set compilation exhausted its work budget", receipt);
    }

    /**
     * Freezes the receipt in its current partial state, so a rejection reports the counters and
     * entries reached before the failing step.
     */
    private static CorePreparedChunkWriteCoverageSetResult reject(
            CorePreparedChunkWriteCoverageSetFailure failure, String message, MutableReceipt receipt) {
        return new CorePreparedChunkWriteCoverageSetResult.Rejected(
                failure, message, receipt.freeze(failure));
    }

    /**
     * Public so callers can size the work ceiling in advance: for 4 coverage indexes, copy 4 plus
     * sortWork 40 plus validation 64 gives 108 units.
     */
    public static long requiredCompilationWorkUnits(int coverageIndexCount) {
        if (coverageIndexCount < 0
                || coverageIndexCount > 262144)
            throw new IllegalArgumentException("invalid Core/prepared coverage-set size");
        long copy = coverageIndexCount;
        long sort = sortWork(coverageIndexCount);
        long validation = Math.multiplyExact((long) coverageIndexCount, PER_ENTRY_VALIDATION_WORK_UNITS);
        return Math.addExact(copy, Math.addExact(sort, validation));
    }

    private static long sortWork(int count) {
        if (count < 2) return 0L;
        // Ceiling of log2(count) through the leading-zero count of count-1; for example, count 5
        // gives 32-29=3 and count 4 gives 32-30=2.
        long log2 = 32L - Integer.numberOfLeadingZeros(count - 1);
        // Two units per element per merge pass plus six per element; count 4 gives 4*2*2+4*6=40,
        // count 2 gives 4+12=16, and fewer than two elements cost nothing.
        return Math.addExact(Math.multiplyExact(Math.multiplyExact((long) count, log2), 2L),
                Math.multiplyExact((long) count, 6L));
    }

    /**
     * Bottom-up merge sort that charges sortWork before it begins and records that cost in
     * sortWorkUnits; ties take the left run's element, which keeps equal elements in input order.
     */
    private static <T> boolean boundedStableSort(ArrayList<T> values, Comparator<? super T> comparator,
            MutableReceipt receipt) {
        int count = values.size();
        long work = sortWork(count);
        if (!receipt.charge(work)) return false;
        receipt.sortWorkUnits = Math.addExact(receipt.sortWorkUnits, work);
        if (count < 2) return true;
        // Both buffers start as full copies so target.set can write at any position; each pass
        // reads source and writes target.
        ArrayList<T> source = new ArrayList<>(values);
        ArrayList<T> target = new ArrayList<>(values);
        // Run width doubles each pass, giving ceil(log2 count) passes, for example widths 1, 2 and
        // 4 for five elements; long arithmetic keeps the doubling from overflowing int.
        for (long width = 1L; width < count; width = Math.multiplyExact(width, 2L)) {
            for (long start = 0L; start < count; start = Math.addExact(start, Math.multiplyExact(width, 2L))) {
                int left = (int) start;
                // middle and right are clipped to count, so the last run of a pass may be short or
                // have an empty right half.
                int middle = (int) Math.min(count, start + width);
                int right = (int) Math.min(count, start + Math.multiplyExact(width, 2L));
                int li = left, ri = middle;
                for (int out = left; out < right; out++) {
                    T next;
                    // Once one run is used up, the rest comes from the other run without
                    // comparing.
                    if (li >= middle) next = source.get(ri++);
                    else if (ri >= right) next = source.get(li++);
                    else if (comparator.compare(source.get(li), source.get(ri)) <= 0) next = source.get(li++);
                    else next = source.get(ri++);
                    target.set(out, next);
                }
            }
            // Swapping makes the next pass read what this pass just merged.
            ArrayList<T> swap = source; source = target; target = swap;
        }
        // After the final swap, source holds the fully sorted order, which replaces the contents
        // of the caller's list.
        values.clear(); values.addAll(source); return true;
    }

    private static String address(CorePreparedChunkWriteCoverageIndex index) {
        // Renders an address as dimension, colon, then chunk x and z separated by a comma; used as
        // the rejection message.
        return index.dimension() + ":" + index.destinationChunk().x() + "," + index.destinationChunk().z();
    }

    private static String address(CoreBridgeSupportCorePlanChunkIndexEntry index) {
        return index.dimension() + ":" + index.chunk().x() + "," + index.chunk().z();
    }

    /**
     * Mutable accumulator shared by every step of compile: it holds the work budget through
     * charge, the counters and roots gathered while validating, and turns them into an immutable
     * receipt via freeze on both the accepted and rejected paths.
     */
    private static final class MutableReceipt {
        private final CoreBridgeSupportCorePlanIndex coreIndex;
        private final CorePreparedChunkWriteCoverageSetLimits limits;
        /**
         * Clamped to zero or more by compile, and recorded as given even when copying later fails.
         */
        private final int coverageIndexesSubmitted;
        private final ArrayList<CorePreparedChunkWriteCoverageSetEntry> entries = new ArrayList<>();
        private final TreeSet<String> dimensions = new TreeSet<>();
        private int coverageIndexesCopied;
        private int coreChunksExamined;
        private int coverageIndexesExamined;
        private int addressesMatched;
        private long claimsExamined;
        private long claimsMatched;
        private long routeSurfaceClaimsMatched;
        private long gatewayTransitionClaimsMatched;
        private long physicalStructureClaimsMatched;
        private long physicalSignClaimsMatched;
        private long bridgeSupportClaimsMatched;
        private int vehicleFlagsMatched;
        private long sourceCoverageWorkUnits;
        private long sortWorkUnits;
        /**
         * Total charged so far; charge keeps it at or below limits.maxCompilationWorkUnits().
         */
        private long compilationWorkUnits;
        /**
         * Empty until the first validated entry supplies the prepared plan root; the material
         * palette root below is set at the same time.
         */
        private String preparedPlanRoot = "";
        private String materialPaletteRoot = "";

        private MutableReceipt(CoreBridgeSupportCorePlanIndex coreIndex, int coverageIndexesSubmitted,
                CorePreparedChunkWriteCoverageSetLimits limits) {
            this.coreIndex = coreIndex;
            this.coverageIndexesSubmitted = coverageIndexesSubmitted;
            this.limits = limits;
        }

        /**
         * Rejects negative amounts and compares against the remaining budget instead of adding
         * first, so the sum cannot overflow; with a ceiling of 108 and 100 used, a charge of 16
         * fails because 16 > 8, and nothing is recorded.
         */
        private boolean charge(long additionalUnits) {
            if (additionalUnits < 0L
                    || additionalUnits > limits.maxCompilationWorkUnits() - compilationWorkUnits)
                return false;
            compilationWorkUnits += additionalUnits;
            return true;
        }

        private CorePreparedChunkWriteCoverageSetReceipt freeze(
                CorePreparedChunkWriteCoverageSetFailure failure) {
            // All five set roots below are computed from this one snapshot, so they describe the
            // same entry list even if entries were to change afterwards.
            List<CorePreparedChunkWriteCoverageSetEntry> entrySnapshot = List.copyOf(entries);
            String addressRoot =
                    VerifiedCorePreparedChunkWriteCoverageSet.addressSetRoot(entrySnapshot);
            String preparedRoot =
                    VerifiedCorePreparedChunkWriteCoverageSet.preparedSliceSetRoot(entrySnapshot);
            String coverageRoot =
                    VerifiedCorePreparedChunkWriteCoverageSet.coverageProofSetRoot(entrySnapshot);
            String indexRoot =
                    VerifiedCorePreparedChunkWriteCoverageSet.coverageIndexSetRoot(entrySnapshot);
            String setRoot = VerifiedCorePreparedChunkWriteCoverageSet.setRoot(
                    coreIndex, limits, entrySnapshot);
            // Combines the gathered counters and roots with the Core index's own counts, roots and
            // lineage roots and with the limits root, stamped with the given failure, or NONE for
            // an accepted set.
            return CorePreparedChunkWriteCoverageSetReceipt.create(failure,
                    coreIndex.chunkCount(), coverageIndexesSubmitted, coverageIndexesCopied,
                    coreChunksExamined, coverageIndexesExamined, addressesMatched,
                    dimensions.size(), coreIndex.totalClaims(), claimsExamined, claimsMatched,
                    routeSurfaceClaimsMatched, gatewayTransitionClaimsMatched,
                    physicalStructureClaimsMatched, physicalSignClaimsMatched,
                    bridgeSupportClaimsMatched, vehicleFlagsMatched,
                    sourceCoverageWorkUnits, sortWorkUnits, compilationWorkUnits,
                    coreIndex.vehicleCapable(), preparedPlanRoot, materialPaletteRoot,
                    coreIndex.rootSha256(), coreIndex.planRootSha256(),
                    coreIndex.chunkIndexRootSha256(),
                    coreIndex.baseReservationChunkIndexRootSha256().orElse(""),
                    coreIndex.basePlanRootSha256(), coreIndex.baseChunkIndexRootSha256(),
                    coreIndex.baseReceipt().rootSha256(),
                    coreIndex.physicalSignReceipt().map(CorePhysicalSignMergeReceipt::rootSha256).orElse(""),
                    coreIndex.extensionReceipt().extensionPlanRootSha256(),
                    coreIndex.extensionReceipt().rootSha256(),
                    coreIndex.extensionLimits().rootSha256(), limits.rootSha256(),
                    addressRoot, preparedRoot, coverageRoot, indexRoot, setRoot);
        }
    }
}
