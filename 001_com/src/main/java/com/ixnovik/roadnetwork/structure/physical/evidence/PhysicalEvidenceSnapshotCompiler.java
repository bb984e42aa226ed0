/*
 * Checks a collection of observations against a prepared demand and, only when every check passes,
 * builds a snapshot of captured cells grouped into columns and chunks. The work runs in stages.
 * First come demand bounds and declared-size checks. Next, one pass over the collection indexes
 * observations by cell and enforces the duplicate, column and chunk budgets. Then a walk over the
 * demand's columns and intervals removes each matched observation from that index, and the
 * captured columns are grouped by chunk. A shared Counters object tracks progress and work, and a
 * receipt is built from it on success and failure alike, with each rule violation thrown as a
 * private Abort that compile turns into a failed result with no snapshot.
 */
package com.ixnovik.roadnetwork.structure.physical.evidence;

import com.ixnovik.roadnetwork.chunk.ChunkKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Converts one physical-evidence demand and one complete observation
 * multiset into ordered snapshot records.
 *
 * <p>The demand remains authoritative. Input ordering is ignored; any missing,
 * duplicate, extra, undemanded, over-budget or unstable input fails
 * closed.</p>
 */
public final class PhysicalEvidenceSnapshotCompiler {

    /** Compiles a snapshot with the default limits. */
    public PhysicalEvidenceSnapshotResult compile(
        PreparedPhysicalEvidenceDemand demand,
        PhysicalEvidenceSourceDescriptor sourceDescriptor,
        Collection<PhysicalEvidenceObservation> observations
    ) {
        // Delegates with PhysicalEvidenceSnapshotLimits.defaults(), so both overloads share one
        // validation path.
        return compile(
            demand,
            sourceDescriptor,
            observations,
            PhysicalEvidenceSnapshotLimits.defaults()
        );
    }

    /** Compiles a snapshot with explicit construction budgets. */
    public PhysicalEvidenceSnapshotResult compile(
        PreparedPhysicalEvidenceDemand demand,
        PhysicalEvidenceSourceDescriptor sourceDescriptor,
        Collection<PhysicalEvidenceObservation> observations,
        PhysicalEvidenceSnapshotLimits limits
    ) {
        // These null checks run before the try block, so a null argument throws
        // NullPointerException instead of returning a failed result.
        Objects.requireNonNull(demand, "demand");
        Objects.requireNonNull(sourceDescriptor, "sourceDescriptor");
        Objects.requireNonNull(observations, "observations");
        Objects.requireNonNull(limits, "limits");
        // Fingerprint of the demand's roots and counts, taken before any work and compared again
        // at the end, so a demand that changes while its columns are walked is rejected as
        // UNSTABLE_DEMAND.
        DemandIdentity initialIdentity = DemandIdentity.capture(demand);
        Counters counters = new Counters();
        try {
            validateDemandBounds(demand, limits);
            // The size is read once and reused as the expected iteration count; it is read again
            // after iteration to detect a collection that changed underneath the loop.
            int submittedCount = observationSize(observations);
            if (submittedCount < 0) {
                throw abort(
                    PhysicalEvidenceSnapshotFailure.UNSTABLE_OBSERVATIONS,
                    "negative declared physical evidence observations"
                );
            }
            counters.observationsSubmitted = submittedCount;
            // The budget is checked before the exact-count comparisons, so an oversized submission
            // reports CELL_BUDGET_EXCEEDED rather than EXTRA_OBSERVATION; the next two checks
            // together require the declared size to equal the demanded unique cell count exactly.
            if (submittedCount > limits.maxCells()) {
                throw abort(
                    PhysicalEvidenceSnapshotFailure.CELL_BUDGET_EXCEEDED,
                    "declared physical evidence observations"
                );
            }
            if (submittedCount > demand.uniqueCellCount()) {
                throw abort(
                    PhysicalEvidenceSnapshotFailure.EXTRA_OBSERVATION,
                    "more observations than demanded cells"
                );
            }
            if (submittedCount < demand.uniqueCellCount()) {
                throw abort(
                    PhysicalEvidenceSnapshotFailure.MISSING_OBSERVATION,
                    "fewer observations than demanded cells"
                );
            }
            // Rejects, before the collection is iterated, any demand whose estimated cost exceeds
            // maxWork; the per-step charges made later through addWork are smaller than this
            // estimate, e.g. 8 cells in 2 columns of 1 chunk estimate to 88 but charge 8 + 8 + 2 +
            // 1 = 19.
            long preflightWork = conservativeRequiredWork(demand);
            if (preflightWork > limits.maxWork()) {
                throw abort(
                    PhysicalEvidenceSnapshotFailure.WORK_BUDGET_EXCEEDED,
                    "minimum physical evidence snapshot work"
                );
            }

            // These sorted collections are keyed by the address records below, so lookups and
            // membership depend on their compareTo and not on input order.
            TreeMap<CellAddress, PhysicalEvidenceObservation> pendingByAddress = new TreeMap<>();
            TreeSet<ColumnAddress> submittedColumns = new TreeSet<>();
            TreeSet<ChunkAddress> submittedChunks = new TreeSet<>();
            int observed = 0;
            Iterator<PhysicalEvidenceObservation> iterator = observationIterator(observations);
            while (observationHasNext(iterator)) {
                // Guards against an iterator that yields more elements than size() declared;
                // checked before next() so no extra element is consumed.
                if (observed >= submittedCount) {
                    throw abort(
                        PhysicalEvidenceSnapshotFailure.UNSTABLE_OBSERVATIONS,
                        "observation iterator exceeds its declared size"
                    );
                }
                PhysicalEvidenceObservation observation = nextObservation(iterator);
                // observed is bumped before the null check but observationsExamined is set after
                // it, so a null element is not counted in the receipt.
                observed = Math.addExact(observed, 1);
                if (observation == null) {
                    throw abort(
                        PhysicalEvidenceSnapshotFailure.INVALID_OBSERVATION,
                        "null physical evidence observation"
                    );
                }
                counters.observationsExamined = observed;
                addWork(counters, limits, 1L);
                CellAddress cell = CellAddress.of(observation);
                // putIfAbsent both indexes the observation and detects a second one for the same
                // dimension, x, z and y; because this runs before the column check, a duplicated
                // undemanded cell reports DUPLICATE_OBSERVATION.
                PhysicalEvidenceObservation previous = pendingByAddress.putIfAbsent(cell, observation);
                if (previous != null) {
                    throw abort(
                        PhysicalEvidenceSnapshotFailure.DUPLICATE_OBSERVATION,
                        "duplicate physical evidence cell"
                    );
                }
                // Only the column is checked here; a y outside the demanded intervals is caught
                // later, when its observation is left over in pendingByAddress.
                if (demand.column(
                    observation.dimension(),
                    observation.x(),
                    observation.z()
                ).isEmpty()) {
                    throw abort(
                        PhysicalEvidenceSnapshotFailure.EXTRA_OBSERVATION,
                        "observation column was not demanded"
                    );
                }
                ColumnAddress column = new ColumnAddress(
                    observation.dimension(),
                    observation.x(),
                    observation.z()
                );
                // A column already seen costs nothing; a new one is refused once maxColumns
                // distinct columns are present, e.g. with maxColumns 2 the third distinct column
                // aborts.
                if (!submittedColumns.contains(column)
                    && submittedColumns.size() >= limits.maxColumns()) {
                    throw abort(
                        PhysicalEvidenceSnapshotFailure.COLUMN_BUDGET_EXCEEDED,
                        "submitted physical evidence columns"
                    );
                }
                submittedColumns.add(column);
                ChunkAddress chunk = new ChunkAddress(
                    observation.dimension(),
                    observation.chunk()
                );
                // Same distinct-count rule as for columns, applied to the dimension and chunk of
                // each observation.
                if (!submittedChunks.contains(chunk)
                    && submittedChunks.size() >= limits.maxChunks()) {
                    throw abort(
                        PhysicalEvidenceSnapshotFailure.CHUNK_BUDGET_EXCEEDED,
                        "submitted physical evidence chunks"
                    );
                }
                submittedChunks.add(chunk);
            }
            // Catches both an iterator that ended early and a collection whose size changed during
            // the loop.
            if (observed != submittedCount
                || observationSize(observations) != submittedCount) {
                throw abort(
                    PhysicalEvidenceSnapshotFailure.UNSTABLE_OBSERVATIONS,
                    "observation collection changed during capture"
                );
            }

            // capturedColumns follows the order of demand.columns(), not the order in which
            // observations arrived.
            ArrayList<CapturedPhysicalEvidenceColumn> capturedColumns =
                new ArrayList<>(demand.columnCount());
            for (PhysicalEvidenceColumn demandColumn : demand.columns()) {
                ArrayList<CapturedPhysicalEvidenceCell> cells =
                    new ArrayList<>(demandColumn.uniqueCells());
                int captured = 0;
                for (PhysicalEvidenceInterval interval : demandColumn.intervals()) {
                    // Intervals are half-open: min 64 and max 67 yield y 64, 65 and 66; toIntExact
                    // throws ArithmeticException for a bound outside int range, which compile
                    // reports as COORDINATE_OVERFLOW.
                    for (long yLong = interval.minYInclusive();
                         yLong < interval.maxYExclusive(); yLong++) {
                        int y = Math.toIntExact(yLong);
                        CellAddress address = new CellAddress(
                            demandColumn.dimension(),
                            demandColumn.x(),
                            demandColumn.z(),
                            y
                        );
                        // remove rather than get, so each observation is consumed once; a y
                        // covered by two intervals in the same column finds nothing the second
                        // time and aborts as missing.
                        PhysicalEvidenceObservation observation = pendingByAddress.remove(address);
                        if (observation == null) {
                            throw abort(
                                PhysicalEvidenceSnapshotFailure.MISSING_OBSERVATION,
                                "demanded physical evidence cell is absent"
                            );
                        }
                        // Each cell carries the purposes of the interval that produced it.
                        cells.add(new CapturedPhysicalEvidenceCell(
                            observation,
                            interval.purposes()
                        ));
                        captured = Math.addExact(captured, 1);
                        counters.cellsCaptured = Math.addExact(counters.cellsCaptured, 1);
                        addWork(counters, limits, 1L);
                    }
                }
                // Cross-checks the interval walk against the column's declared unique cell count;
                // a mismatch means the demand's own figures disagree.
                if (captured != demandColumn.uniqueCells()) {
                    throw abort(
                        PhysicalEvidenceSnapshotFailure.UNSTABLE_DEMAND,
                        "physical evidence demand column count"
                    );
                }
                capturedColumns.add(new CapturedPhysicalEvidenceColumn(
                    demandColumn.dimension(),
                    demandColumn.x(),
                    demandColumn.z(),
                    cells
                ));
                counters.columnsCaptured = Math.addExact(counters.columnsCaptured, 1);
                addWork(counters, limits, 1L);
            }
            // Observations left here lie in a demanded column but at a y that no interval covers.
            if (!pendingByAddress.isEmpty()) {
                throw abort(
                    PhysicalEvidenceSnapshotFailure.EXTRA_OBSERVATION,
                    "observation cell was not demanded"
                );
            }

            // Keyed by ChunkAddress so chunks come out sorted by dimension, then chunk key; each
            // chunk's column list keeps the demand's column order.
            TreeMap<ChunkAddress, ArrayList<CapturedPhysicalEvidenceColumn>> columnsByChunk =
                new TreeMap<>();
            for (CapturedPhysicalEvidenceColumn column : capturedColumns) {
                columnsByChunk.computeIfAbsent(
                    new ChunkAddress(column.dimension(), column.chunk()),
                    ignored -> new ArrayList<>()
                ).add(column);
            }
            ArrayList<CapturedPhysicalEvidenceChunk> capturedChunks =
                new ArrayList<>(columnsByChunk.size());
            // One chunk record per distinct key, each charged one work unit.
            for (Map.Entry<ChunkAddress, ArrayList<CapturedPhysicalEvidenceColumn>> entry
                : columnsByChunk.entrySet()) {
                capturedChunks.add(new CapturedPhysicalEvidenceChunk(
                    entry.getKey().dimension(),
                    entry.getKey().chunk(),
                    entry.getValue()
                ));
                counters.chunksCaptured = Math.addExact(counters.chunksCaptured, 1);
                addWork(counters, limits, 1L);
            }
            // Final consistency gate: every counter must match the demand's declared counts, and
            // the fingerprint taken at the start must still match.
            if (counters.observationsExamined != demand.uniqueCellCount()
                || counters.cellsCaptured != demand.uniqueCellCount()
                || counters.columnsCaptured != demand.columnCount()
                || counters.chunksCaptured != demand.chunkCount()
                || !initialIdentity.stillMatches(demand)) {
                throw abort(
                    PhysicalEvidenceSnapshotFailure.UNSTABLE_DEMAND,
                    "physical evidence demand changed during capture"
                );
            }

            // The success receipt is built before the snapshot and handed to it, so the result and
            // the snapshot share one receipt.
            PhysicalEvidenceSnapshotReceipt receipt = receipt(
                demand,
                sourceDescriptor,
                limits,
                counters,
                PhysicalEvidenceSnapshotFailure.NONE
            );
            // ISSUE_PROOF is the single proof instance held by this compiler.
            CapturedPhysicalEvidenceSnapshot snapshot = CapturedPhysicalEvidenceSnapshot.issue(
                ISSUE_PROOF,
                demand,
                sourceDescriptor,
                limits,
                receipt,
                capturedColumns,
                capturedChunks
            );
            return new PhysicalEvidenceSnapshotResult(
                Optional.of(snapshot),
                PhysicalEvidenceSnapshotFailure.NONE,
                "accepted",
                receipt
            );
        } catch (Abort abort) {
            // Counters hold the progress reached when the abort was thrown, so the failed receipt
            // shows how far capture got.
            PhysicalEvidenceSnapshotReceipt receipt = receipt(
                demand,
                sourceDescriptor,
                limits,
                counters,
                abort.failure
            );
            return new PhysicalEvidenceSnapshotResult(
                Optional.empty(),
                abort.failure,
                abort.getMessage(),
                receipt
            );
        } catch (ArithmeticException exception) {
            // Any ArithmeticException from exact arithmetic in the main flow ends here, including
            // toIntExact on y bounds and counter increments; overflow in the preflight estimate
            // was already turned into WORK_BUDGET_EXCEEDED.
            PhysicalEvidenceSnapshotReceipt receipt = receipt(
                demand,
                sourceDescriptor,
                limits,
                counters,
                PhysicalEvidenceSnapshotFailure.COORDINATE_OVERFLOW
            );
            return new PhysicalEvidenceSnapshotResult(
                Optional.empty(),
                PhysicalEvidenceSnapshotFailure.COORDINATE_OVERFLOW,
                "physical evidence snapshot arithmetic",
                receipt
            );
        }
    }

    /**
     * Rejects a demand whose chunk, column or unique cell count alone exceeds the matching limit,
     * checked in that order so chunks are reported first.
     */
    private static void validateDemandBounds(
        PreparedPhysicalEvidenceDemand demand,
        PhysicalEvidenceSnapshotLimits limits
    ) {
        if (demand.chunkCount() > limits.maxChunks()) {
            throw abort(
                PhysicalEvidenceSnapshotFailure.CHUNK_BUDGET_EXCEEDED,
                "demanded physical evidence chunks"
            );
        }
        if (demand.columnCount() > limits.maxColumns()) {
            throw abort(
                PhysicalEvidenceSnapshotFailure.COLUMN_BUDGET_EXCEEDED,
                "demanded physical evidence columns"
            );
        }
        if (demand.uniqueCellCount() > limits.maxCells()) {
            throw abort(
                PhysicalEvidenceSnapshotFailure.CELL_BUDGET_EXCEEDED,
                "demanded physical evidence cells"
            );
        }
    }

    /**
     * Estimates work per level as count times a constant plus a log factor: each cell costs 4 +
     * 2·ceilLog2(cells), and each column or chunk costs 2 + ceilLog2 of its own count. Overflow is
     * mapped to WORK_BUDGET_EXCEEDED here, so it never reaches compile's COORDINATE_OVERFLOW
     * handler.
     */
    private static long conservativeRequiredWork(PreparedPhysicalEvidenceDemand demand) {
        long cells = demand.uniqueCellCount();
        long columns = demand.columnCount();
        long chunks = demand.chunkCount();
        try {
            long cellWork = Math.multiplyExact(
                cells,
                Math.addExact(4L, Math.multiplyExact(2L, ceilLog2(cells)))
            );
            long columnWork = Math.multiplyExact(
                columns,
                Math.addExact(2L, ceilLog2(columns))
            );
            long chunkWork = Math.multiplyExact(
                chunks,
                Math.addExact(2L, ceilLog2(chunks))
            );
            return Math.addExact(cellWork, Math.addExact(columnWork, chunkWork));
        } catch (ArithmeticException exception) {
            throw abort(
                PhysicalEvidenceSnapshotFailure.WORK_BUDGET_EXCEEDED,
                "physical evidence snapshot preflight work overflow"
            );
        }
    }

    /**
     * Smallest k with 2^k >= value for values of 2 or more: 8 gives 64 - numberOfLeadingZeros(7) =
     * 64 - 61 = 3, 5 also gives 3, and 0 or 1 give 0.
     */
    private static int ceilLog2(long value) {
        return value <= 1L ? 0 : 64 - Long.numberOfLeadingZeros(value - 1L);
    }

    /**
     * Charges work against maxWork by comparing with maxWork - amount instead of adding first, so
     * the running total cannot overflow; with maxWork 10, a total of 9 plus 1 is accepted and a
     * total of 10 plus 1 aborts.
     */
    private static void addWork(
        Counters counters,
        PhysicalEvidenceSnapshotLimits limits,
        long amount
    ) {
        if (amount < 0L || counters.workOperations > limits.maxWork() - amount) {
            throw abort(
                PhysicalEvidenceSnapshotFailure.WORK_BUDGET_EXCEEDED,
                "physical evidence snapshot work"
            );
        }
        counters.workOperations += amount;
    }

    /**
     * Any runtime failure from the caller's collection becomes UNSTABLE_OBSERVATIONS instead of
     * escaping compile.
     */
    private static int observationSize(Collection<PhysicalEvidenceObservation> observations) {
        try {
            return observations.size();
        } catch (RuntimeException exception) {
            throw abort(
                PhysicalEvidenceSnapshotFailure.UNSTABLE_OBSERVATIONS,
                "observation collection size failed"
            );
        }
    }

    private static Iterator<PhysicalEvidenceObservation> observationIterator(
        Collection<PhysicalEvidenceObservation> observations
    ) {
        try {
            Iterator<PhysicalEvidenceObservation> iterator = observations.iterator();
            if (iterator == null) {
                throw abort(
                    PhysicalEvidenceSnapshotFailure.UNSTABLE_OBSERVATIONS,
                    "observation collection returned a null iterator"
                );
            }
            return iterator;
        } catch (Abort abort) {
            throw abort;
        } catch (RuntimeException exception) {
            throw abort(
                PhysicalEvidenceSnapshotFailure.UNSTABLE_OBSERVATIONS,
                "observation collection iterator failed"
            );
        }
    }

    /**
     * hasNext and next are wrapped separately so that each failure carries its own message.
     */
    private static boolean observationHasNext(Iterator<PhysicalEvidenceObservation> iterator) {
        try {
            return iterator.hasNext();
        } catch (RuntimeException exception) {
            throw abort(
                PhysicalEvidenceSnapshotFailure.UNSTABLE_OBSERVATIONS,
                "observation iterator hasNext failed"
            );
        }
    }

    private static PhysicalEvidenceObservation nextObservation(
        Iterator<PhysicalEvidenceObservation> iterator
    ) {
        try {
            return iterator.next();
        } catch (RuntimeException exception) {
            throw abort(
                PhysicalEvidenceSnapshotFailure.UNSTABLE_OBSERVATIONS,
                "observation iterator next failed"
            );
        }
    }

    /**
     * Built for success and for every failure; roots and declared counts come from the demand, and
     * progress figures come from counters, which stay zero for checks that fail before they are
     * set.
     */
    private static PhysicalEvidenceSnapshotReceipt receipt(
        PreparedPhysicalEvidenceDemand demand,
        PhysicalEvidenceSourceDescriptor sourceDescriptor,
        PhysicalEvidenceSnapshotLimits limits,
        Counters counters,
        PhysicalEvidenceSnapshotFailure failure
    ) {
        return PhysicalEvidenceSnapshotReceipt.create(
            demand.receipt().routeRevision(),
            demand.chunkCount(),
            demand.columnCount(),
            demand.uniqueCellCount(),
            counters.observationsSubmitted,
            counters.observationsExamined,
            counters.chunksCaptured,
            counters.columnsCaptured,
            counters.cellsCaptured,
            counters.workOperations,
            failure,
            demand.rootSha256(),
            demand.receipt().rootSha256(),
            demand.columnIndexRootSha256(),
            demand.chunkIndexRootSha256(),
            demand.physicalPlanRootSha256(),
            demand.evidencePolicyRootSha256(),
            demand.evidenceLimitsRootSha256(),
            sourceDescriptor.rootSha256(),
            limits.rootSha256()
        );
    }

    /**
     * Returns rather than throws, so call sites write throw abort(...) and Java's flow analysis
     * sees each such path end there.
     */
    private static Abort abort(PhysicalEvidenceSnapshotFailure failure, String message) {
        return new Abort(failure, message);
    }

    /**
     * Full address of a cell, used as the key that matches observations to demanded cells.
     */
    private record CellAddress(
        String dimension,
        int x,
        int z,
        int y
    ) implements Comparable<CellAddress> {
        private CellAddress {
            dimension = Objects.requireNonNull(dimension, "dimension");
        }

        static CellAddress of(PhysicalEvidenceObservation observation) {
            return new CellAddress(
                observation.dimension(),
                observation.x(),
                observation.z(),
                observation.y()
            );
        }

        /**
         * Orders by dimension string, then x, z and y; Integer.compare avoids the overflow that
         * subtracting distant coordinates could cause.
         */
        @Override
        public int compareTo(CellAddress other) {
            int result = dimension.compareTo(other.dimension);
            if (result != 0) {
                return result;
            }
            result = Integer.compare(x, other.x);
            if (result != 0) {
                return result;
            }
            result = Integer.compare(z, other.z);
            return result != 0 ? result : Integer.compare(y, other.y);
        }
    }

    /**
     * Distinct columns are counted against maxColumns through this key.
     */
    private record ColumnAddress(
        String dimension,
        int x,
        int z
    ) implements Comparable<ColumnAddress> {
        @Override
        public int compareTo(ColumnAddress other) {
            int result = dimension.compareTo(other.dimension);
            if (result != 0) {
                return result;
            }
            result = Integer.compare(x, other.x);
            return result != 0 ? result : Integer.compare(z, other.z);
        }
    }

    /**
     * Orders by dimension, then by ChunkKey's own ordering, which sets the chunk order of the
     * snapshot.
     */
    private record ChunkAddress(
        String dimension,
        ChunkKey chunk
    ) implements Comparable<ChunkAddress> {
        @Override
        public int compareTo(ChunkAddress other) {
            int result = dimension.compareTo(other.dimension);
            return result != 0 ? result : chunk.compareTo(other.chunk);
        }
    }

    /**
     * Holds string roots and counts so stillMatches can compare them by value at the end of
     * compile.
     */
    private record DemandIdentity(
        String root,
        String receiptRoot,
        String columnIndexRoot,
        String chunkIndexRoot,
        String physicalPlanRoot,
        String evidencePolicyRoot,
        String evidenceLimitsRoot,
        int chunks,
        int columns,
        int cells
    ) {
        static DemandIdentity capture(PreparedPhysicalEvidenceDemand demand) {
            return new DemandIdentity(
                demand.rootSha256(),
                demand.receipt().rootSha256(),
                demand.columnIndexRootSha256(),
                demand.chunkIndexRootSha256(),
                demand.physicalPlanRootSha256(),
                demand.evidencePolicyRootSha256(),
                demand.evidenceLimitsRootSha256(),
                demand.chunkCount(),
                demand.columnCount(),
                demand.uniqueCellCount()
            );
        }

        /**
         * Compares each root with equals and each count with ==.
         */
        boolean stillMatches(PreparedPhysicalEvidenceDemand demand) {
            return root.equals(demand.rootSha256())
                && receiptRoot.equals(demand.receipt().rootSha256())
                && columnIndexRoot.equals(demand.columnIndexRootSha256())
                && chunkIndexRoot.equals(demand.chunkIndexRootSha256())
                && physicalPlanRoot.equals(demand.physicalPlanRootSha256())
                && evidencePolicyRoot.equals(demand.evidencePolicyRootSha256())
                && evidenceLimitsRoot.equals(demand.evidenceLimitsRootSha256())
                && chunks == demand.chunkCount()
                && columns == demand.columnCount()
                && cells == demand.uniqueCellCount();
        }
    }

    /**
     * Mutable progress shared by compile, addWork and receipt; counts are int, while work is long
     * to match maxWork.
     */
    private static final class Counters {
        private int observationsSubmitted;
        private int observationsExamined;
        private int chunksCaptured;
        private int columnsCaptured;
        private int cellsCaptured;
        private long workOperations;
    }

    /**
     * Control-flow exception carrying the failure code that compile copies into its result.
     */
    private static final class Abort extends RuntimeException {
        private final PhysicalEvidenceSnapshotFailure failure;

        private Abort(PhysicalEvidenceSnapshotFailure failure, String message) {
            // Suppression and stack-trace capture are disabled, so creating one costs little; the
            // failure code must not be null.
            super(message, null, false, false);
            this.failure = Objects.requireNonNull(failure, "failure");
        }
    }

    /**
     * Its constructor is private, so instances come only from code inside this compiler.
     */
    static final class SnapshotIssueProof
        implements CapturedPhysicalEvidenceSnapshot.IssueProof {
        private SnapshotIssueProof() {
        }
    }

    /**
     * Passed to CapturedPhysicalEvidenceSnapshot.issue on every successful compile.
     */
    private static final SnapshotIssueProof ISSUE_PROOF = new SnapshotIssueProof();
}
