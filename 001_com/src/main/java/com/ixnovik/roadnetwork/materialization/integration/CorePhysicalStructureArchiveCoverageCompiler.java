/*
 * Checks a caller-supplied collection of physical-structure write coverage indexes against a
 * verified prepared-chunk work archive and, when every check passes, issues a verified coverage
 * result. compile copies the collection under size and null checks, totals physical claims and
 * reserves a work budget. It then stable-sorts the copy by dimension, chunk and index root and
 * walks it in step with the archive's planned entries, comparing address, plan and chunk roots,
 * shared lineage roots and eight claim counters. One MutableReceipt gathers counters, work units
 * and accepted entries along the way, and reject freezes it with the failure code, so a rejected
 * result still shows how far validation got.
 */
package com.ixnovik.roadnetwork.materialization.integration;

import com.ixnovik.roadnetwork.materialization.core.coverage.CorePreparedChunkWriteCoverageSetEntry;
import com.ixnovik.roadnetwork.materialization.coverage.PhysicalStructureWriteCoverageIndex;
import com.ixnovik.roadnetwork.materialization.coverage.PhysicalStructureWriteCoverageReceipt;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public final class CorePhysicalStructureArchiveCoverageCompiler {
    /**
     * Token handed to issue; its private constructor means only code inside this compiler can
     * create one, and ISSUE_PROOF is the single instance it uses.
     */
    static final class CoverageIssueProof implements VerifiedCorePhysicalStructureArchiveCoverage.IssueProof {
        private CoverageIssueProof() {
        }
    }

    private static final CoverageIssueProof ISSUE_PROOF = new CoverageIssueProof();
    /**
     * Work units charged per planned entry in the validation loop; requiredWorkUnits uses the same
     * constant, so the reservation matches the charges exactly.
     */
    private static final long PER_INDEX_VALIDATION_WORK_UNITS = 16L;
    /**
     * Sort key for the copied indexes. Ordering by dimension and then chunk puts any two indexes
     * for one address next to each other, and the root tiebreak makes their relative order
     * independent of input order.
     */
    private static final Comparator<PhysicalStructureWriteCoverageIndex> COVERAGE_ORDER =
            Comparator.comparing(PhysicalStructureWriteCoverageIndex::dimension)
                    .thenComparing(PhysicalStructureWriteCoverageIndex::destinationChunk)
                    .thenComparing(PhysicalStructureWriteCoverageIndex::rootSha256);

    /**
     * Runs the three-argument overload with the default limits.
     */
    public CorePhysicalStructureArchiveCoverageResult compile(
            final VerifiedCorePreparedChunkWorkArchiveCoverage archiveCoverage,
            final Collection<PhysicalStructureWriteCoverageIndex> physicalIndexes) {
        return compile(
                archiveCoverage,
                physicalIndexes,
                CorePhysicalStructureArchiveCoverageLimits.defaults());
    }

    public CorePhysicalStructureArchiveCoverageResult compile(
            final VerifiedCorePreparedChunkWorkArchiveCoverage archiveCoverage,
            final Collection<PhysicalStructureWriteCoverageIndex> physicalIndexes,
            final CorePhysicalStructureArchiveCoverageLimits limits) {
        final VerifiedCorePreparedChunkWorkArchiveCoverage coverage =
                Objects.requireNonNull(archiveCoverage, "archiveCoverage");
        Objects.requireNonNull(physicalIndexes, "physicalIndexes");
        final CorePhysicalStructureArchiveCoverageLimits boundedLimits =
                Objects.requireNonNull(limits, "limits");
        final int submitted;
        // size() on a caller collection may throw; that is reported as UNSTABLE_INPUT with a
        // receipt that records zero submitted indexes.
        try {
            submitted = physicalIndexes.size();
        } catch (RuntimeException ignored) {
            final MutableReceipt rejected = new MutableReceipt(coverage, 0, boundedLimits);
            return reject(
                    CorePhysicalStructureArchiveCoverageFailure.UNSTABLE_INPUT,
                    "physical-coverage collection size is unreadable",
                    rejected);
        }
        // A negative size is clamped to zero in the receipt so its counters stay non-negative,
        // while the check below still rejects it as unstable.
        final MutableReceipt receipt = new MutableReceipt(coverage, Math.max(0, submitted), boundedLimits);
        if (submitted < 0) {
            return reject(
                    CorePhysicalStructureArchiveCoverageFailure.UNSTABLE_INPUT,
                    "physical-coverage collection reported a negative size",
                    receipt);
        }
        // Both the caller limit and the fixed 262,144 ceiling apply, so no limits object can let
        // the count past the range requiredWorkUnits accepts.
        if (submitted > boundedLimits.maxCoverageIndexesCopied()
                || submitted > 262_144) {
            return reject(
                    CorePhysicalStructureArchiveCoverageFailure.COVERAGE_INDEX_BUDGET_EXCEEDED,
                    "physical-coverage index count exceeds the caller ceiling",
                    receipt);
        }
        // Each archive chunk needs exactly one index, so a count mismatch is rejected before any
        // element is read.
        if (submitted != coverage.chunkCount()) {
            return reject(
                    CorePhysicalStructureArchiveCoverageFailure.COVERAGE_INDEX_COUNT_MISMATCH,
                    "archive and physical-coverage index counts differ",
                    receipt);
        }

        // Copies into a private list so later steps never iterate the caller's collection again;
        // the size guard stops an iterator that yields more elements than size() reported.
        final ArrayList<PhysicalStructureWriteCoverageIndex> indexes = new ArrayList<>(submitted);
        try {
            for (final PhysicalStructureWriteCoverageIndex value : physicalIndexes) {
                if (value == null || indexes.size() >= submitted) {
                    return reject(
                            CorePhysicalStructureArchiveCoverageFailure.UNSTABLE_INPUT,
                            "physical-coverage collection changed or contains null",
                            receipt);
                }
                indexes.add(value);
                receipt.coverageIndexesCopied++;
            }
            // Catches a collection that yielded fewer elements than reported, or whose size
            // changed while it was being iterated.
            if (indexes.size() != submitted || physicalIndexes.size() != submitted) {
                return reject(
                        CorePhysicalStructureArchiveCoverageFailure.UNSTABLE_INPUT,
                        "physical-coverage collection changed during bounded copy",
                        receipt);
            }
        } catch (RuntimeException ignored) {
            return reject(
                    CorePhysicalStructureArchiveCoverageFailure.UNSTABLE_INPUT,
                    "physical-coverage collection failed during bounded copy",
                    receipt);
        }
        // Sums physical claims with overflow checks and stops as soon as the running total passes
        // the caller limit or the fixed 32,000,000 ceiling, so the sum stays bounded before it is
        // compared with the archive total.
        long copiedPhysicalClaims = 0L;
        for (final PhysicalStructureWriteCoverageIndex value : indexes) {
            try {
                copiedPhysicalClaims = Math.addExact(copiedPhysicalClaims, value.physicalClaimCount());
            } catch (ArithmeticException ignored) {
                return reject(
                        CorePhysicalStructureArchiveCoverageFailure.PHYSICAL_CLAIM_BUDGET_EXCEEDED,
                        "physical claim count overflowed",
                        receipt);
            }
            if (copiedPhysicalClaims > boundedLimits.maxPhysicalClaims()
                    || copiedPhysicalClaims > 32_000_000L) {
                return reject(
                        CorePhysicalStructureArchiveCoverageFailure.PHYSICAL_CLAIM_BUDGET_EXCEEDED,
                        "physical claim count exceeds the caller ceiling",
                        receipt);
            }
        }
        // The totals must agree before any per-chunk work is spent; each entry's count is checked
        // again inside the loop.
        if (copiedPhysicalClaims != receipt.archivePhysicalClaims) {
            return reject(
                    CorePhysicalStructureArchiveCoverageFailure.CLAIM_COUNT_MISMATCH,
                    "archive and physical claim totals differ",
                    receipt);
        }

        // requiredWorkUnits throws IllegalArgumentException outside 0..262,144 and
        // ArithmeticException on overflow; both become WORK_BUDGET_EXCEEDED.
        final long requiredWork;
        try {
            requiredWork = requiredWorkUnits(submitted);
        } catch (ArithmeticException ignored) {
            return reject(
                    CorePhysicalStructureArchiveCoverageFailure.WORK_BUDGET_EXCEEDED,
                    "physical coverage work reservation overflowed",
                    receipt);
        } catch (IllegalArgumentException ignored) {
            return reject(
                    CorePhysicalStructureArchiveCoverageFailure.WORK_BUDGET_EXCEEDED,
                    "physical coverage work reservation overflowed",
                    receipt);
        }
        // Stored before any charge, because charge refuses any total above requiredWorkUnits, and
        // until this assignment that cap is zero.
        receipt.requiredWorkUnits = requiredWork;
        if (requiredWork > boundedLimits.maxWorkUnits()) {
            return reject(
                    CorePhysicalStructureArchiveCoverageFailure.WORK_BUDGET_EXCEEDED,
                    "physical coverage work exceeds the caller ceiling",
                    receipt);
        }
        // The bounded copy costs one work unit per index.
        receipt.workUnits = submitted;
        // The sort charges its whole reservation up front, so it fails only when that reservation
        // would pass the reserved or caller ceiling.
        if (!boundedStableSort(indexes, COVERAGE_ORDER, receipt)) {
            return reject(
                    CorePhysicalStructureArchiveCoverageFailure.WORK_BUDGET_EXCEEDED,
                    "physical coverage sort exhausted its work budget",
                    receipt);
        }

        // Planned entries are compared position by position with the sorted copy, so they match
        // only if they are in the same dimension-then-chunk order.
        final List<CorePreparedChunkWriteCoverageSetEntry> plannedEntries = coverage.coverageSet().entries();
        PhysicalStructureWriteCoverageIndex previous = null;
        for (int i = 0; i < plannedEntries.size(); i++) {
            // Charging before indexes.get(i) matters: the reservation covers exactly submitted
            // validation rounds, so a planned list longer than the copy runs out of budget and is
            // rejected before it can read past the end.
            if (!receipt.charge(PER_INDEX_VALIDATION_WORK_UNITS)) {
                return reject(
                        CorePhysicalStructureArchiveCoverageFailure.WORK_BUDGET_EXCEEDED,
                        "physical coverage validation exhausted its work budget",
                        receipt);
            }
            final CorePreparedChunkWriteCoverageSetEntry planned = plannedEntries.get(i);
            final PhysicalStructureWriteCoverageIndex actual = indexes.get(i);
            final PhysicalStructureWriteCoverageReceipt physicalReceipt = actual.receipt();
            receipt.archiveChunksExamined++;
            receipt.coverageIndexesExamined++;
            // Because the copy is sorted by dimension then chunk, comparing each index with the
            // previous one finds every duplicate address.
            if (previous != null
                    && previous.dimension().equals(actual.dimension())
                    && previous.destinationChunk().equals(actual.destinationChunk())) {
                return reject(
                        CorePhysicalStructureArchiveCoverageFailure.DUPLICATE_COVERAGE_ADDRESS,
                        address(actual),
                        receipt);
            }
            previous = actual;
            if (!planned.dimension().equals(actual.dimension())
                    || !planned.chunk().equals(actual.destinationChunk())) {
                return reject(
                        CorePhysicalStructureArchiveCoverageFailure.ADDRESS_SET_MISMATCH,
                        "expected " + address(planned) + " but found " + address(actual),
                        receipt);
            }
            receipt.addressesMatched++;
            // Each index must come from the archive's own core plan, and its chunk root must equal
            // the planned entry's chunk root.
            if (!actual.corePlanRootSha256().equals(coverage.corePlanRootSha256())) {
                return reject(
                        CorePhysicalStructureArchiveCoverageFailure.CORE_PLAN_ROOT_MISMATCH,
                        address(actual),
                        receipt);
            }
            if (!actual.coreChunkRootSha256().equals(planned.coreChunkRootSha256())) {
                return reject(
                        CorePhysicalStructureArchiveCoverageFailure.CORE_CHUNK_ROOT_MISMATCH,
                        address(actual),
                        receipt);
            }
            if (!receipt.acceptOrMatchPhysicalLineage(actual)) {
                return reject(
                        CorePhysicalStructureArchiveCoverageFailure.PHYSICAL_LINEAGE_ROOT_MISMATCH,
                        address(actual),
                        receipt);
            }
            // The index's own receipt must have submitted, examined, matched and bound exactly the
            // planned numbers: both core counters equal claimCount, and every physical counter,
            // along with the index's physicalClaimCount, equals physicalStructureClaimCount.
            if (physicalReceipt.coreClaimsSubmitted() != planned.claimCount()
                    || physicalReceipt.coreClaimsExamined() != planned.claimCount()
                    || physicalReceipt.corePhysicalClaimsExamined()
                    != planned.physicalStructureClaimCount()
                    || physicalReceipt.physicalClaimsExpected()
                    != planned.physicalStructureClaimCount()
                    || physicalReceipt.physicalClaimsExamined()
                    != planned.physicalStructureClaimCount()
                    || physicalReceipt.finalPhysicalClaimsMatched()
                    != planned.physicalStructureClaimCount()
                    || physicalReceipt.bindingsIssued()
                    != planned.physicalStructureClaimCount()
                    || actual.physicalClaimCount() != planned.physicalStructureClaimCount()) {
                return reject(
                        CorePhysicalStructureArchiveCoverageFailure.CLAIM_COUNT_MISMATCH,
                        address(actual),
                        receipt);
            }
            // Accounted and matched totals grow together here, and only after every per-entry
            // check has passed.
            receipt.physicalClaimsAccounted =
                    Math.addExact(receipt.physicalClaimsAccounted, actual.physicalClaimCount());
            receipt.physicalClaimsMatched =
                    Math.addExact(receipt.physicalClaimsMatched, actual.physicalClaimCount());
            // Entries are appended in sorted order, which fixes the order in which the digests in
            // freeze hash them; coreClaimCount comes from the planned entry, the rest from the
            // index.
            receipt.entries.add(new CorePhysicalStructureArchiveCoverageEntry(
                    actual.dimension(),
                    actual.destinationChunk(),
                    actual.coreChunkRootSha256(),
                    planned.claimCount(),
                    actual.physicalClaimCount(),
                    actual.distinctSourcePartCount(),
                    actual.sourceSliceCount(),
                    actual.rootSha256(),
                    actual.coverageProofRootSha256(),
                    physicalReceipt.receiptRootSha256(),
                    actual.physicalChunkRootSha256(),
                    actual.sourceSliceSetRootSha256(),
                    actual.bindingRootSha256(),
                    actual.localLimitsRootSha256()));
        }

        // Rechecks the totals after the loop: a planned list shorter than the copy ends the loop
        // early and leaves fewer entries than chunkCount.
        if (receipt.physicalClaimsMatched != receipt.archivePhysicalClaims
                || receipt.entries.size() != coverage.chunkCount()) {
            return reject(
                    CorePhysicalStructureArchiveCoverageFailure.AGGREGATE_MISMATCH,
                    "global physical-structure coverage is incomplete",
                    receipt);
        }
        // Only this path freezes with NONE, and the accepted result carries the same limits,
        // receipt, archive and entry list.
        final CorePhysicalStructureArchiveCoverageReceipt finalReceipt =
                receipt.freeze(CorePhysicalStructureArchiveCoverageFailure.NONE);
        return new CorePhysicalStructureArchiveCoverageResult.Accepted(
                VerifiedCorePhysicalStructureArchiveCoverage.issue(
                        ISSUE_PROOF,
                        boundedLimits,
                        finalReceipt,
                        coverage,
                        receipt.entries));
    }

    /**
     * Worst-case work for n indexes: n for the copy, sortWork(n) for the sort and 16 per
     * validation round. For n = 5 that is 5 + 60 + 80 = 145. Counts outside 0..262,144 throw.
     */
    public static long requiredWorkUnits(final int submittedCoverageIndexes) {
        if (submittedCoverageIndexes < 0
                || submittedCoverageIndexes > 262_144) {
            throw new IllegalArgumentException("invalid physical archive coverage-index count");
        }
        final long sort = sortWork(submittedCoverageIndexes);
        return Math.addExact(
                submittedCoverageIndexes,
                Math.addExact(
                        sort,
                        Math.multiplyExact(
                                submittedCoverageIndexes,
                                PER_INDEX_VALIDATION_WORK_UNITS)));
    }

    /**
     * Charges two units per element per merge pass plus six per element. passes is the bit length
     * of n - 1, which is the ceiling of log2 n: for n = 5, the value 4 has 29 leading zeros,
     * giving 3 passes (widths 1, 2, 4) and 5*3*2 + 5*6 = 60. Fewer than two elements cost nothing.
     */
    private static long sortWork(final int submitted) {
        if (submitted < 2) {
            return 0L;
        }
        final int passes = 32 - Integer.numberOfLeadingZeros(submitted - 1);
        return Math.addExact(
                Math.multiplyExact(
                        Math.multiplyExact((long) submitted, passes),
                        2L),
                Math.multiplyExact(submitted, 6L));
    }

    // Bottom-up merge sort whose full cost is charged before any comparison runs.
    private static <T> boolean boundedStableSort(
            final ArrayList<T> values,
            final Comparator<? super T> comparator,
            final MutableReceipt receipt) {
        final int size = values.size();
        final long reserved = sortWork(size);
        if (!receipt.charge(reserved)) {
            return false;
        }
        // Records the sort's share separately so the receipt can report it apart from the total
        // work.
        receipt.sortWorkUnits = Math.addExact(receipt.sortWorkUnits, reserved);
        if (size < 2) {
            return true;
        }
        // Both buffers start as full copies so target.set is valid at every position, and values
        // itself stays untouched until the sort completes.
        ArrayList<T> source = new ArrayList<>(values);
        ArrayList<T> target = new ArrayList<>(values);
        // Width and start are longs so that doubling near the int limit cannot wrap before the
        // bound check.
        for (long width = 1L; width < size; width = Math.multiplyExact(width, 2L)) {
            for (long start = 0L;
                    start < size;
                    start = Math.addExact(start, Math.multiplyExact(width, 2L))) {
                // Each step merges the sorted runs [lower, middle) and [middle, upper), clipped to
                // size at the tail; a lone left run with no right partner is copied unchanged.
                final int lower = (int) start;
                final int middle = (int) Math.min((long) size, start + width);
                final int upper =
                        (int) Math.min((long) size, start + Math.multiplyExact(width, 2L));
                int left = lower;
                int right = middle;
                for (int offset = lower; offset < upper; offset++) {
                    final T next;
                    if (left >= middle) {
                        next = source.get(right++);
                    } else if (right >= upper) {
                        next = source.get(left++);
                    } else if (comparator.compare(source.get(left), source.get(right)) <= 0) {
                        next = source.get(left++);
                    } else {
                        next = source.get(right++);
                    }
                    target.set(offset, next);
                }
            }
            // The buffer just filled becomes the source for the next, wider pass.
            final ArrayList<T> exchange = source;
            source = target;
            target = exchange;
        }
        // After the last swap, source holds the fully sorted sequence.
        values.clear();
        values.addAll(source);
        return true;
    }

    /**
     * Freezes the receipt with the failure code, so its counters show progress up to the point of
     * rejection.
     */
    private static CorePhysicalStructureArchiveCoverageResult reject(
            final CorePhysicalStructureArchiveCoverageFailure failure,
            final String message,
            final MutableReceipt receipt) {
        return new CorePhysicalStructureArchiveCoverageResult.Rejected(
                failure,
                message,
                receipt.freeze(failure));
    }

    /**
     * Formats an address as dimension@x,z, for example ns:world@3,-2, for use in rejection
     * messages.
     */
    private static String address(final PhysicalStructureWriteCoverageIndex index) {
        return index.dimension()
                + "@"
                + index.destinationChunk().x()
                + ","
                + index.destinationChunk().z();
    }

    private static String address(final CorePreparedChunkWriteCoverageSetEntry entry) {
        return entry.dimension()
                + "@"
                + entry.chunk().x()
                + ","
                + entry.chunk().z();
    }

    /**
     * Collects the counters, work accounting, lineage roots and accepted entries of one compile
     * call; freeze turns this state into the immutable receipt.
     */
    private static final class MutableReceipt {
        private final VerifiedCorePreparedChunkWorkArchiveCoverage archive;
        private final CorePhysicalStructureArchiveCoverageLimits limits;
        private final int coverageIndexesSubmitted;
        private final long archivePhysicalClaims;
        private final ArrayList<CorePhysicalStructureArchiveCoverageEntry> entries = new ArrayList<>();
        private int coverageIndexesCopied;
        private int archiveChunksExamined;
        private int coverageIndexesExamined;
        private int addressesMatched;
        private long physicalClaimsAccounted;
        private long physicalClaimsMatched;
        private long sortWorkUnits;
        private long workUnits;
        private long requiredWorkUnits;
        private String physicalPlanRoot = "";
        private String manifestSetRoot = "";
        private String geometryBindingRoot = "";
        private String geometryPolicyRoot = "";

        private MutableReceipt(
                final VerifiedCorePreparedChunkWorkArchiveCoverage archive,
                final int coverageIndexesSubmitted,
                final CorePhysicalStructureArchiveCoverageLimits limits) {
            this.archive = archive;
            this.coverageIndexesSubmitted = coverageIndexesSubmitted;
            this.limits = limits;
            // Expected claim total from the archive's coverage set, compared with both the copied
            // sum and the matched sum.
            this.archivePhysicalClaims = archive.coverageSet().physicalStructureClaims();
        }

        // The first index fixes the physical lineage; every later index must match it.
        private boolean acceptOrMatchPhysicalLineage(
                final PhysicalStructureWriteCoverageIndex index) {
            if (physicalPlanRoot.isEmpty()) {
                physicalPlanRoot = index.physicalPlanRootSha256();
                manifestSetRoot = index.manifestSetRootSha256();
                geometryBindingRoot = index.geometryBindingRootSha256();
                geometryPolicyRoot = index.geometryPolicyRootSha256();
                return true;
            }
            return physicalPlanRoot.equals(index.physicalPlanRootSha256())
                    && manifestSetRoot.equals(index.manifestSetRootSha256())
                    && geometryBindingRoot.equals(index.geometryBindingRootSha256())
                    && geometryPolicyRoot.equals(index.geometryPolicyRootSha256());
        }

        /**
         * Adds the units only when the new total stays within both requiredWorkUnits and the
         * caller's maxWorkUnits; on refusal or overflow, workUnits is left unchanged.
         */
        private boolean charge(final long units) {
            try {
                final long next = Math.addExact(workUnits, units);
                if (next > requiredWorkUnits || next > limits.maxWorkUnits()) {
                    return false;
                }
                workUnits = next;
                return true;
            } catch (ArithmeticException ignored) {
                return false;
            }
        }

        /**
         * Archive fields come from the verified archive, while the four entry digests cover only
         * the entries accepted so far, so a rejected receipt hashes a partial list.
         */
        private CorePhysicalStructureArchiveCoverageReceipt freeze(
                final CorePhysicalStructureArchiveCoverageFailure failure) {
            return new CorePhysicalStructureArchiveCoverageReceipt(
                    1,
                    failure,
                    archive.receipt().dimension(),
                    archive.chunkCount(),
                    coverageIndexesSubmitted,
                    coverageIndexesCopied,
                    archiveChunksExamined,
                    coverageIndexesExamined,
                    addressesMatched,
                    archivePhysicalClaims,
                    physicalClaimsAccounted,
                    physicalClaimsMatched,
                    sortWorkUnits,
                    workUnits,
                    requiredWorkUnits,
                    0,
                    0,
                    0,
                    0,
                    0,
                    0,
                    0,
                    archive.artifactLength(),
                    archive.artifactSha256(),
                    archive.coverageRootSha256(),
                    archive.rootSha256(),
                    archive.archivePlanRootSha256(),
                    archive.corePlanIndexRootSha256(),
                    archive.corePlanRootSha256(),
                    archive.coverageSetRootSha256(),
                    physicalPlanRoot,
                    manifestSetRoot,
                    geometryBindingRoot,
                    geometryPolicyRoot,
                    entryRoot(
                            "dtc-road-network:core-physical-structure-archive-address-set:v1",
                            entries,
                            EntryRoot.ADDRESS),
                    entryRoot(
                            "dtc-road-network:core-physical-structure-archive-index-set:v1",
                            entries,
                            EntryRoot.INDEX),
                    entryRoot(
                            "dtc-road-network:core-physical-structure-archive-binding-set:v1",
                            entries,
                            EntryRoot.BINDING),
                    entryRoot(
                            "dtc-road-network:core-physical-structure-archive-coverage-set:v1",
                            entries,
                            EntryRoot.ENTRY),
                    limits.rootSha256());
        }
    }

    /**
     * Selects which entry fields entryRoot hashes.
     */
    private enum EntryRoot {
        ADDRESS,
        INDEX,
        BINDING,
        ENTRY
    }

    /**
     * Hashes the entry count and then, for each entry in list order, the fields chosen by mode
     * under the given domain string, so a different order or count yields a different digest
     * input.
     */
    private static String entryRoot(
            final String domain,
            final List<CorePhysicalStructureArchiveCoverageEntry> entries,
            final EntryRoot mode) {
        final CanonicalSha256 sha = new CanonicalSha256(domain).put(entries.size());
        for (final CorePhysicalStructureArchiveCoverageEntry entry : entries) {
            switch (mode) {
                case ADDRESS -> sha.put(entry.dimension())
                        .put(entry.chunk().x())
                        .put(entry.chunk().z());
                case INDEX -> sha.put(entry.physicalCoverageIndexRootSha256());
                case BINDING -> sha.put(entry.bindingRootSha256());
                case ENTRY -> sha.put(entry.rootSha256());
            }
        }
        return sha.finish();
    }
}
