/*
 * Checks a caller-supplied collection of bridge-support coverage indexes against a verified Core
 * archive coverage set, and returns either an Accepted result carrying issued verified coverage or
 * a Rejected result with a failure reason. compile copies the collection under count ceilings,
 * totals its binding counts, reserves an exact work budget through requiredWorkUnits, sorts the
 * copy with boundedStableSort, then walks the sorted indexes and the archive's coverage-set
 * entries together, position by position. A private MutableReceipt holds the counters and the work
 * charged so far, and every exit freezes it into a receipt whose set roots are hashed by
 * entryRoot. The budget must be reserved before anything is charged, because charge refuses any
 * total above requiredWorkUnits, which starts at zero.
 */
package com.ixnovik.roadnetwork.materialization.integration;

import com.ixnovik.roadnetwork.materialization.core.coverage.CorePreparedChunkWriteCoverageSetEntry;
import com.ixnovik.roadnetwork.materialization.coverage.BridgeSupportStructureWriteCoverageIndex;
import com.ixnovik.roadnetwork.materialization.coverage.BridgeSupportStructureWriteCoverageReceipt;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/**
 * Bounds external support-coverage reports against the immutable Core coverage set.
 *
 * <p>The submitted collection is copied once under a count bound; later proof passes inspect only
 * the owned copy. The sorted merge charges its comparison/move work against the reserved budget,
 * and the per-index coverage/report cross-checks charge explicitly.
 */
public final class CoreBridgeSupportArchiveStructureCoverageCompiler {
    /** Proof token that lets this compiler issue verified coverage. */
    static final class CoverageIssueProof
            implements VerifiedCoreBridgeSupportArchiveStructureCoverage.IssueProof {
        /**
         * The private constructor means only this compiler can make the token, so
         * VerifiedCoreBridgeSupportArchiveStructureCoverage.issue can only be reached with the
         * single instance held in ISSUE_PROOF.
         */
        private CoverageIssueProof() {}
    }

    private static final CoverageIssueProof ISSUE_PROOF = new CoverageIssueProof();
    /**
     * Flat cost charged for each position of the cross-check loop in compile; requiredWorkUnits
     * reserves the same amount per index, so the loop can never run past the reservation.
     */
    private static final long PER_INDEX_VALIDATION_WORK_UNITS = 16L;
    /**
     * Sorts by dimension, then destination chunk, then root hash, so indexes with the same address
     * end up next to each other; the duplicate check in compile relies on that.
     */
    private static final Comparator<BridgeSupportStructureWriteCoverageIndex> COVERAGE_ORDER =
            Comparator.comparing(BridgeSupportStructureWriteCoverageIndex::dimension)
                    .thenComparing(BridgeSupportStructureWriteCoverageIndex::destinationChunk)
                    .thenComparing(BridgeSupportStructureWriteCoverageIndex::rootSha256);

    public CoreBridgeSupportArchiveStructureCoverageResult compile(
            VerifiedCorePreparedChunkWorkArchiveCoverage archiveCoverage,
            Collection<BridgeSupportStructureWriteCoverageIndex> supportCoverageIndexes) {
        // Delegates with the default limits; all checks and ceilings are those of the
        // three-argument overload.
        return compile(archiveCoverage, supportCoverageIndexes,
                CoreBridgeSupportArchiveStructureCoverageLimits.defaults());
    }

    public CoreBridgeSupportArchiveStructureCoverageResult compile(
            VerifiedCorePreparedChunkWorkArchiveCoverage archiveCoverage,
            Collection<BridgeSupportStructureWriteCoverageIndex> supportCoverageIndexes,
            CoreBridgeSupportArchiveStructureCoverageLimits limits) {
        Objects.requireNonNull(archiveCoverage, "archiveCoverage");
        Objects.requireNonNull(supportCoverageIndexes, "supportCoverageIndexes");
        Objects.requireNonNull(limits, "limits");
        int submitted;
        // size() is called inside try because a faulty collection may throw; the receipt made for
        // that rejection records zero submitted.
        try { submitted = supportCoverageIndexes.size(); }
        catch (RuntimeException e) {
            MutableReceipt empty = new MutableReceipt(archiveCoverage, 0, limits);
            return reject(CoreBridgeSupportArchiveStructureCoverageFailure.UNSTABLE_INPUT,
                    "support-coverage collection size is unreadable", empty);
        }
        // Clamped so that a negative reported size is never stored in the receipt; the negative
        // case is rejected on the next line.
        MutableReceipt receipt = new MutableReceipt(archiveCoverage, Math.max(0, submitted), limits);
        if (submitted < 0) return reject(CoreBridgeSupportArchiveStructureCoverageFailure.UNSTABLE_INPUT,
                "support-coverage collection reported a negative size", receipt);
        // The fixed 262144 ceiling applies even when the caller's limits allow more, and it is the
        // same range requiredWorkUnits accepts, so a count that passes here cannot make that
        // method throw its range exception.
        if (submitted > limits.maxCoverageIndexesCopied()
                || submitted > 262144)
            return reject(CoreBridgeSupportArchiveStructureCoverageFailure.COVERAGE_INDEX_BUDGET_EXCEEDED,
                    "support-coverage index count exceeds the caller ceiling", receipt);
        // Every archive chunk needs exactly one support index, so a count mismatch is rejected
        // before anything is copied.
        if (submitted != archiveCoverage.chunkCount())
            return reject(CoreBridgeSupportArchiveStructureCoverageFailure.COVERAGE_INDEX_COUNT_MISMATCH,
                    "archive and support-coverage index counts differ", receipt);
        ArrayList<BridgeSupportStructureWriteCoverageIndex> indexes = new ArrayList<>(submitted);
        try {
            for (BridgeSupportStructureWriteCoverageIndex index : supportCoverageIndexes) {
                // The size check runs before adding, so an iterator yielding more elements than
                // size() reported is caught on the first extra one, and the copy never grows past
                // the capacity it was given.
                if (index == null || indexes.size() >= submitted) {
                    return reject(CoreBridgeSupportArchiveStructureCoverageFailure.UNSTABLE_INPUT,
                            "support-coverage collection changed or contains null", receipt);
                }
                indexes.add(index);
                receipt.coverageIndexesCopied++;
            }
            // Rereading size() after the loop catches a collection that yielded fewer elements
            // than it reported or changed its size while it was being iterated.
            if (indexes.size() != submitted || supportCoverageIndexes.size() != submitted)
                return reject(CoreBridgeSupportArchiveStructureCoverageFailure.UNSTABLE_INPUT,
                        "support-coverage collection changed during bounded copy", receipt);
        } catch (RuntimeException e) {
            return reject(CoreBridgeSupportArchiveStructureCoverageFailure.UNSTABLE_INPUT,
                    "support-coverage collection failed during bounded copy", receipt);
        }
        // Sums bindingCount over the owned copy, with both ceilings checked after every addition,
        // so the reject happens at the first index that pushes the total past a limit.
        long supportBindings = 0L;
        for (BridgeSupportStructureWriteCoverageIndex index : indexes) {
            try { supportBindings = Math.addExact(supportBindings, index.bindingCount()); }
            catch (ArithmeticException overflow) {
                return reject(CoreBridgeSupportArchiveStructureCoverageFailure
                        .BRIDGE_SUPPORT_BINDING_BUDGET_EXCEEDED, "support binding count overflowed", receipt);
            }
            // The fixed 16777216 ceiling applies on top of the caller's limit and keeps the later
            // per-entry binding sums in compile well inside long range.
            if (supportBindings > limits.maxBridgeSupportBindings()
                    || supportBindings > 16777216L)
                return reject(CoreBridgeSupportArchiveStructureCoverageFailure
                        .BRIDGE_SUPPORT_BINDING_BUDGET_EXCEEDED,
                        "support binding count exceeds the caller ceiling", receipt);
        }
        // The support total must equal the bridge-support claim total of the archive's coverage
        // set, which MutableReceipt read when it was constructed.
        if (supportBindings != receipt.archiveBridgeSupportClaims)
            return reject(CoreBridgeSupportArchiveStructureCoverageFailure.CLAIM_COUNT_MISMATCH,
                    "archive and support binding totals differ", receipt);
        long required;
        // IllegalArgumentException is caught as well as overflow because requiredWorkUnits throws
        // it for counts outside 0..262144.
        try { required = requiredWorkUnits(submitted); }
        catch (ArithmeticException | IllegalArgumentException e) {
            return reject(CoreBridgeSupportArchiveStructureCoverageFailure.WORK_BUDGET_EXCEEDED,
                    "support coverage work reservation overflowed", receipt);
        }
        // This has to be set before any charge call, since charge rejects totals above
        // requiredWorkUnits. For example, with 5 indexes the reservation is 5 + 60 + 80 = 145.
        receipt.requiredWorkUnits = required;
        if (required > limits.maxWorkUnits())
            return reject(CoreBridgeSupportArchiveStructureCoverageFailure.WORK_BUDGET_EXCEEDED,
                    "support coverage work exceeds the caller ceiling", receipt);
        // The bounded copy is charged as one unit per index by assigning workUnits directly, which
        // matches the first term of requiredWorkUnits.
        receipt.workUnits = submitted;
        // Sorting only fails when its charge is refused, so it either orders the whole copy or
        // leaves it untouched.
        if (!boundedStableSort(indexes, COVERAGE_ORDER, receipt))
            return reject(CoreBridgeSupportArchiveStructureCoverageFailure.WORK_BUDGET_EXCEEDED,
                    "support coverage sort exhausted its work budget", receipt);
        List<CorePreparedChunkWriteCoverageSetEntry> expected =
                archiveCoverage.coverageSet().entries();
        // Because the copy is sorted by address, two indexes that share a dimension and chunk are
        // adjacent, so comparing each index with the one before it finds every duplicate.
        BridgeSupportStructureWriteCoverageIndex previous = null;
        // The i-th sorted index is paired with the i-th coverage-set entry, so an address match at
        // every position requires the entries to be in the same dimension-then-chunk order.
        for (int i = 0; i < expected.size(); i++) {
            if (!receipt.charge(PER_INDEX_VALIDATION_WORK_UNITS))
                return reject(CoreBridgeSupportArchiveStructureCoverageFailure.WORK_BUDGET_EXCEEDED,
                        "support coverage validation exhausted its work budget", receipt);
            CorePreparedChunkWriteCoverageSetEntry expectedEntry = expected.get(i);
            BridgeSupportStructureWriteCoverageIndex actual = indexes.get(i);
            BridgeSupportStructureWriteCoverageReceipt actualReceipt = actual.receipt();
            // These counters are bumped before the checks, so a rejected receipt shows how far the
            // walk got, including the position that failed.
            receipt.archiveChunksExamined++;
            receipt.coverageIndexesExamined++;
            if (previous != null && previous.dimension().equals(actual.dimension())
                    && previous.destinationChunk().equals(actual.destinationChunk()))
                return reject(CoreBridgeSupportArchiveStructureCoverageFailure
                        .DUPLICATE_COVERAGE_ADDRESS, address(actual), receipt);
            previous = actual;
            // A missing or extra chunk surfaces here as the first position where the sorted
            // addresses differ.
            if (!expectedEntry.dimension().equals(actual.dimension())
                    || !expectedEntry.chunk().equals(actual.destinationChunk()))
                return reject(CoreBridgeSupportArchiveStructureCoverageFailure.ADDRESS_SET_MISMATCH,
                        "expected " + address(expectedEntry) + " but found " + address(actual), receipt);
            receipt.addressesMatched++;
            if (!actualReceipt.corePlanRootSha256().equals(archiveCoverage.corePlanRootSha256()))
                return reject(CoreBridgeSupportArchiveStructureCoverageFailure.CORE_PLAN_ROOT_MISMATCH,
                        address(actual), receipt);
            // The plan root, chunk-index root, lineage roots, chunk root and extension plan root
            // are checked in turn, and each has its own failure code so a rejection names the
            // first binding that differs.
            if (!actualReceipt.coreChunkIndexRootSha256().equals(
                    archiveCoverage.receipt().coreChunkIndexRootSha256()))
                return reject(CoreBridgeSupportArchiveStructureCoverageFailure
                        .CORE_CHUNK_INDEX_ROOT_MISMATCH, address(actual), receipt);
            if (!coreLineageMatches(actualReceipt, archiveCoverage.receipt()))
                return reject(CoreBridgeSupportArchiveStructureCoverageFailure.CORE_LINEAGE_ROOT_MISMATCH,
                        address(actual), receipt);
            if (!expectedEntry.coreChunkRootSha256().equals(actual.coreChunkRootSha256()))
                return reject(CoreBridgeSupportArchiveStructureCoverageFailure.CORE_CHUNK_ROOT_MISMATCH,
                        address(actual), receipt);
            if (!actual.extensionPlanRootSha256().equals(
                    archiveCoverage.receipt().bridgeSupportExtensionPlanRootSha256()))
                return reject(CoreBridgeSupportArchiveStructureCoverageFailure
                        .EXTENSION_PLAN_ROOT_MISMATCH, address(actual), receipt);
            // Every count the support receipt reports must equal the expected entry's counts: core
            // claims submitted and examined against claimCount, and the extension counts, bindings
            // issued and the index's bindingCount against the bridge-support extension claim
            // count.
            if (actualReceipt.coreClaimsSubmitted() != expectedEntry.claimCount()
                    || actualReceipt.coreClaimsExamined() != expectedEntry.claimCount()
                    || actualReceipt.coreExtensionClaimsExamined()
                            != expectedEntry.bridgeSupportExtensionClaimCount()
                    || actualReceipt.extensionClaimsSubmitted()
                            != expectedEntry.bridgeSupportExtensionClaimCount()
                    || actualReceipt.extensionClaimsMatched()
                            != expectedEntry.bridgeSupportExtensionClaimCount()
                    || actualReceipt.bindingsIssued()
                            != expectedEntry.bridgeSupportExtensionClaimCount()
                    || actual.bindingCount() != expectedEntry.bridgeSupportExtensionClaimCount())
                return reject(CoreBridgeSupportArchiveStructureCoverageFailure.CLAIM_COUNT_MISMATCH,
                        address(actual), receipt);
            // Both sums grow by the same amount and are bounded by the support total that was
            // already checked against the ceiling.
            receipt.bridgeSupportBindingsAccounted = Math.addExact(
                    receipt.bridgeSupportBindingsAccounted, actual.bindingCount());
            receipt.bridgeSupportBindingsMatched = Math.addExact(
                    receipt.bridgeSupportBindingsMatched, actual.bindingCount());
            // Each accepted position adds one entry, combining the expected claim count with the
            // roots from the index and from its receipt.
            receipt.entries.add(new CoreBridgeSupportArchiveStructureCoverageEntry(
                    actual.dimension(), actual.destinationChunk(), actual.coreChunkRootSha256(),
                    expectedEntry.claimCount(), actual.bindingCount(), actual.rootSha256(),
                    actual.coverageProofRootSha256(), actualReceipt.receiptRootSha256(),
                    actualReceipt.extensionChunkRootSha256(), actual.physicalCoverageRootSha256(),
                    actual.bindingRootSha256(), actual.limits().rootSha256()));
        }
        // A final cross-check of the running totals against the archive's totals before anything
        // is issued.
        if (receipt.bridgeSupportBindingsMatched != receipt.archiveBridgeSupportClaims
                || receipt.entries.size() != archiveCoverage.chunkCount())
            return reject(CoreBridgeSupportArchiveStructureCoverageFailure.AGGREGATE_MISMATCH,
                    "global bridge-support coverage is incomplete", receipt);
        CoreBridgeSupportArchiveStructureCoverageReceipt frozen =
                receipt.freeze(CoreBridgeSupportArchiveStructureCoverageFailure.NONE);
        // The same entries list that fed the frozen receipt's set roots is passed to issue, so the
        // roots and the entries describe the same list.
        return new CoreBridgeSupportArchiveStructureCoverageResult.Accepted(
                VerifiedCoreBridgeSupportArchiveStructureCoverage.issue(ISSUE_PROOF, limits,
                        frozen, archiveCoverage, receipt.entries));
    }

    /** Returns the exact copy, sort, and per-index validation reservation. */
    public static long requiredWorkUnits(int chunkCount) {
        // Throws for counts outside the range compile accepts. The total is copy + sort +
        // validation; for example, chunkCount 1 gives 1 + 0 + 16 = 17, and chunkCount 0 gives 0.
        if (chunkCount < 0 || chunkCount > 262144)
            throw new IllegalArgumentException("invalid archive support coverage-index count");
        long work = chunkCount;
        work = Math.addExact(work, sortWork(chunkCount));
        return Math.addExact(work, Math.multiplyExact(PER_INDEX_VALIDATION_WORK_UNITS, chunkCount));
    }

    /**
     * Compares all seven lineage roots; the support receipt's extension receipt and limits roots
     * are matched against the archive's bridge-support extension roots.
     */
    private static boolean coreLineageMatches(BridgeSupportStructureWriteCoverageReceipt support,
                                              CorePreparedChunkWorkArchiveCoverageReceipt archive) {
        return support.coreReservationChunkIndexRootSha256()
                        .equals(archive.coreReservationChunkIndexRootSha256())
                && support.coreBasePlanRootSha256().equals(archive.coreBasePlanRootSha256())
                && support.coreBaseChunkIndexRootSha256().equals(archive.coreBaseChunkIndexRootSha256())
                && support.coreBaseReceiptRootSha256().equals(archive.coreBaseReceiptRootSha256())
                && support.corePhysicalSignReceiptRootSha256().equals(
                        archive.corePhysicalSignReceiptRootSha256())
                && support.coreExtensionReceiptRootSha256().equals(
                        archive.bridgeSupportExtensionReceiptRootSha256())
                && support.coreExtensionLimitsRootSha256().equals(
                        archive.bridgeSupportExtensionLimitsRootSha256());
    }

    /**
     * Charges two units per element for each merge level plus six per element. For count 5, count
     * - 1 is 4, numberOfLeadingZeros(4) is 29, so levels is 3, and the result is 5*3*2 + 5*6 = 60.
     */
    private static long sortWork(int count) {
        if (count < 2) return 0L;
        // levels is the ceiling of log2(count), which equals the number of width-doubling passes
        // the merge sort makes.
        long levels = 32 - Integer.numberOfLeadingZeros(count - 1);
        return Math.addExact(Math.multiplyExact(Math.multiplyExact((long) count, levels), 2L),
                Math.multiplyExact(count, 6L));
    }

    /**
     * Bottom-up merge sort whose full cost is charged in advance, so it either sorts completely or
     * returns false without touching values.
     */
    private static <T> boolean boundedStableSort(ArrayList<T> values,
                                                 Comparator<? super T> ordering,
                                                 MutableReceipt receipt) {
        int size = values.size();
        long work = sortWork(size);
        if (!receipt.charge(work)) return false;
        receipt.sortWorkUnits = Math.addExact(receipt.sortWorkUnits, work);
        if (size < 2) return true;
        // Two working copies take turns as merge source and target; on a pass, each output
        // position is written from the source runs.
        ArrayList<T> source = new ArrayList<>(values), target = new ArrayList<>(values);
        // The widths are longs so that left + 2*width cannot overflow int near the upper end of
        // the size range.
        for (long width = 1L; width < size; width = Math.multiplyExact(width, 2L)) {
            for (long left = 0L; left < size; left = Math.addExact(left, Math.multiplyExact(width, 2L))) {
                int start = (int) left;
                int middle = (int) Math.min((long) size, left + width);
                int end = (int) Math.min((long) size, left + Math.multiplyExact(width, 2L));
                int a = start, b = middle;
                // On a tie the element from the left run is taken first, which keeps equal
                // elements in their input order.
                for (int out = start; out < end; out++)
                    target.set(out, a >= middle ? source.get(b++) : b >= end ? source.get(a++)
                            : ordering.compare(source.get(a), source.get(b)) <= 0
                            ? source.get(a++) : source.get(b++));
            }
            // After each pass the newly merged list becomes the source for the next width.
            ArrayList<T> swap = source; source = target; target = swap;
        }
        // The sorted result is written back into the caller's list because compile keeps reading
        // indexes afterwards.
        values.clear(); values.addAll(source);
        return true;
    }

    /**
     * Every rejection freezes the receipt with its own reason, so the counters and entry roots
     * describe how far the checks got before stopping.
     */
    private static CoreBridgeSupportArchiveStructureCoverageResult reject(
            CoreBridgeSupportArchiveStructureCoverageFailure reason, String description,
            MutableReceipt receipt) {
        return new CoreBridgeSupportArchiveStructureCoverageResult.Rejected(
                reason, description, receipt.freeze(reason));
    }

    /**
     * Builds the dimension@x,z text used in rejection messages; the overload below gives the same
     * shape for an expected entry.
     */
    private static String address(BridgeSupportStructureWriteCoverageIndex index) {
        return index.dimension() + "@" + index.destinationChunk().x() + ","
                + index.destinationChunk().z();
    }

    private static String address(CorePreparedChunkWriteCoverageSetEntry entry) {
        return entry.dimension() + "@" + entry.chunk().x() + "," + entry.chunk().z();
    }

    /**
     * Mutable accumulator owned by one compile call; it is frozen into an immutable receipt only
     * at exit.
     */
    private static final class MutableReceipt {
        private final VerifiedCorePreparedChunkWorkArchiveCoverage archive;
        private final CoreBridgeSupportArchiveStructureCoverageLimits limits;
        private final int coverageIndexesSubmitted;
        private final long archiveBridgeSupportClaims;
        private final ArrayList<CoreBridgeSupportArchiveStructureCoverageEntry> entries =
                new ArrayList<>();
        /**
         * Int counters suffice because the index count is capped at 262144.
         */
        private int coverageIndexesCopied, archiveChunksExamined, coverageIndexesExamined, addressesMatched;
        private long bridgeSupportBindingsAccounted, bridgeSupportBindingsMatched, sortWorkUnits, workUnits, requiredWorkUnits;

        private MutableReceipt(VerifiedCorePreparedChunkWorkArchiveCoverage archive, int coverageIndexesSubmitted,
                               CoreBridgeSupportArchiveStructureCoverageLimits limits) {
            this.archive = archive; this.coverageIndexesSubmitted = coverageIndexesSubmitted; this.limits = limits;
            this.archiveBridgeSupportClaims = archive.coverageSet().bridgeSupportClaims();
        }

        /**
         * Refuses a charge that would go above the reservation or the caller's work ceiling, or
         * that overflows, leaving workUnits unchanged so the receipt shows the work actually done.
         */
        private boolean charge(long units) {
            try {
                long next = Math.addExact(workUnits, units);
                if (next > requiredWorkUnits || next > limits.maxWorkUnits()) return false;
                workUnits = next;
                return true;
            } catch (ArithmeticException overflow) { return false; }
        }

        /**
         * Copies the archive's identity roots unchanged and adds four set roots computed over the
         * entries gathered so far.
         */
        private CoreBridgeSupportArchiveStructureCoverageReceipt freeze(
                CoreBridgeSupportArchiveStructureCoverageFailure failure) {
            // The leading 1 and the run of zero counts are fixed constants in every receipt this
            // compiler builds.
            return new CoreBridgeSupportArchiveStructureCoverageReceipt(
                    1, failure,
                    archive.receipt().dimension(), archive.chunkCount(), coverageIndexesSubmitted, coverageIndexesCopied,
                    archiveChunksExamined, coverageIndexesExamined, addressesMatched, archiveBridgeSupportClaims,
                    bridgeSupportBindingsAccounted, bridgeSupportBindingsMatched, sortWorkUnits, workUnits,
                    requiredWorkUnits, 0, 0, 0, 0, 0, 0, 0,
                    archive.artifactLength(), archive.artifactSha256(),
                    archive.coverageRootSha256(), archive.rootSha256(),
                    archive.archivePlanRootSha256(), archive.corePlanIndexRootSha256(),
                    archive.corePlanRootSha256(), archive.receipt().coreChunkIndexRootSha256(),
                    archive.receipt().coreReservationChunkIndexRootSha256(),
                    archive.receipt().coreBasePlanRootSha256(),
                    archive.receipt().coreBaseChunkIndexRootSha256(),
                    archive.receipt().coreBaseReceiptRootSha256(),
                    archive.receipt().corePhysicalSignReceiptRootSha256(),
                    archive.receipt().bridgeSupportExtensionPlanRootSha256(),
                    archive.receipt().bridgeSupportExtensionReceiptRootSha256(),
                    archive.receipt().bridgeSupportExtensionLimitsRootSha256(),
                    archive.coverageSetRootSha256(),
                    entryRoot("dtc-road-network:core-bridge-support-archive-address-set:v1",
                            entries, EntryRoot.ADDRESS),
                    entryRoot("dtc-road-network:core-bridge-support-archive-index-set:v1",
                            entries, EntryRoot.INDEX),
                    entryRoot("dtc-road-network:core-bridge-support-archive-binding-set:v1",
                            entries, EntryRoot.BINDING),
                    entryRoot("dtc-road-network:core-bridge-support-archive-structure-coverage-set:v1",
                            entries, EntryRoot.ENTRY),
                    limits.rootSha256());
        }
    }

    /**
     * Chooses which fields of each entry entryRoot hashes.
     */
    private enum EntryRoot { ADDRESS, INDEX, BINDING, ENTRY }

    /**
     * Each set root uses its own domain string, so roots of different kinds never share a hash
     * input.
     */
    private static String entryRoot(String domain,
            List<CoreBridgeSupportArchiveStructureCoverageEntry> entries, EntryRoot kind) {
        // The entry count is hashed first, followed by the selected fields of each entry in list
        // order.
        CanonicalSha256 sha = new CanonicalSha256(domain).put(entries.size());
        for (CoreBridgeSupportArchiveStructureCoverageEntry e : entries)
            switch (kind) {
                case ADDRESS -> sha.put(e.dimension()).put(e.chunk().x()).put(e.chunk().z());
                case INDEX -> sha.put(e.supportCoverageIndexRootSha256());
                case BINDING -> sha.put(e.bindingRootSha256());
                case ENTRY -> sha.put(e.rootSha256());
            }
        return sha.finish();
    }
}
