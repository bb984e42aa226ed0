/*
 * Compiles a prepared overpass clearance demand and a collection of physical evidence observations
 * into a captured snapshot, pairing each demanded cell with exactly one observation at the same
 * dimension, x, y and z. compile checks budgets and declared counts first, then reads the
 * observations once into a sorted map keyed by address, then walks the demand's chunks and cells
 * and removes each matching observation. Every step charges work units to a mutable receipt. Any
 * failure is thrown as a private Abort carrying a failure kind and caught at the end, giving a
 * result with no snapshot but with the receipt frozen at the point of failure.
 */
package com.ixnovik.roadnetwork.structure.physical.evidence.junction;

import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidenceObservation;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidenceSourceDescriptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Holds no state apart from the shared proof constant, so one instance can serve any number of
 * compile calls.
 */
public final class OverpassClearanceSnapshotCompiler {

    /// Proof handed to the snapshot factory when this compiler issues a snapshot.
    static final class SnapshotIssueProof implements CapturedOverpassClearanceSnapshot.IssueProof {
        private SnapshotIssueProof() {
        }
    }

    /**
     * Only this class can build a SnapshotIssueProof because its constructor is private, so only
     * this compiler can satisfy the issue call below; a single instance is reused for every
     * snapshot.
     */
    private static final SnapshotIssueProof ISSUE_PROOF = new SnapshotIssueProof();

    /// Captures every demanded declaration or returns no snapshot after classifying failure.
    public OverpassClearanceSnapshotResult compile(
            PreparedOverpassClearanceDemand demand,
            PhysicalEvidenceSourceDescriptor sourceDescriptor,
            Collection<PhysicalEvidenceObservation> observations) {
        // Delegates with the default limits, so both overloads follow the same checks and failure
        // handling.
        return compile(
                demand,
                sourceDescriptor,
                observations,
                OverpassClearanceSnapshotLimits.defaults());
    }

    /**
     * Succeeds only when the observations match the demanded cells one to one and the work spent
     * equals the exact figure from exactSuccessWork; every other outcome is reported through the
     * result's failure kind rather than thrown, except for exceptions that are not Abort.
     */
    public OverpassClearanceSnapshotResult compile(
            PreparedOverpassClearanceDemand demand,
            PhysicalEvidenceSourceDescriptor sourceDescriptor,
            Collection<PhysicalEvidenceObservation> observations,
            OverpassClearanceSnapshotLimits limits) {
        Objects.requireNonNull(demand, "demand");
        Objects.requireNonNull(sourceDescriptor, "sourceDescriptor");
        Objects.requireNonNull(observations, "observations");
        Objects.requireNonNull(limits, "limits");
        // Taken before any work so that stillMatches can detect a demand whose roots or counts
        // change while this call runs.
        DemandIdentity identity = DemandIdentity.capture(demand);
        // Built outside the try so the catch block can still freeze it and report how far capture
        // got.
        MutableReceipt receipt = new MutableReceipt(demand, sourceDescriptor, limits);
        try {
            validateDemandBounds(demand, limits);
            // For example, 4 cells in 2 chunks need 3*4 + 2*2 = 16 units.
            long requiredWork = exactSuccessWork(demand);
            // Rejecting here means an oversized demand fails before any observation is read, with
            // zero work units recorded.
            if (requiredWork > limits.maxWorkUnits()) {
                throw abort(
                        OverpassClearanceSnapshotFailure.WORK_BUDGET_EXCEEDED,
                        "minimum exact snapshot work");
            }
            int observationCount = observationSize(observations);
            // A collection whose size() is negative cannot be trusted for the count checks that
            // follow.
            if (observationCount < 0) {
                throw abort(
                        OverpassClearanceSnapshotFailure.UNSTABLE_OBSERVATIONS,
                        "negative declared observation count");
            }
            receipt.observationsSubmitted = observationCount;
            // validateDemandBounds already ensured cellCount is within maxCells, so this fires
            // only when there are also too many observations, but the budget failure takes
            // priority over EXTRA_OBSERVATION.
            if (observationCount > limits.maxCells()) {
                throw abort(
                        OverpassClearanceSnapshotFailure.CELL_BUDGET_EXCEEDED,
                        "declared observations");
            }
            if (observationCount > demand.cellCount()) {
                throw abort(
                        OverpassClearanceSnapshotFailure.EXTRA_OBSERVATION,
                        "more observations than demanded cells");
            }
            if (observationCount < demand.cellCount()) {
                throw abort(
                        OverpassClearanceSnapshotFailure.MISSING_OBSERVATION,
                        "fewer observations than demanded cells");
            }
            // A TreeMap ordered by CellAddress makes the first duplicate or extra reported the
            // lowest address, whatever order the collection iterates in.
            TreeMap<CellAddress, PhysicalEvidenceObservation> submitted =
                    new TreeMap<>();
            TreeSet<CellAddress> duplicates = new TreeSet<>();
            TreeSet<CellAddress> extras = new TreeSet<>();
            // A null is only noted here so that iteration continues and an unstable collection is
            // still reported ahead of INVALID_OBSERVATION.
            boolean nullSeen = false;
            int seen = 0;
            Iterator<PhysicalEvidenceObservation> iterator = observationIterator(observations);
            while (observationHasNext(iterator)) {
                // Checked before next() so no more than the declared number of elements is ever
                // read from the iterator.
                if (seen >= observationCount) {
                    throw abort(
                            OverpassClearanceSnapshotFailure.UNSTABLE_OBSERVATIONS,
                            "iterator exceeds declared observation count");
                }
                PhysicalEvidenceObservation observation = nextObservation(iterator);
                // Each observation, null ones included, costs one unit; on success this adds one
                // unit per cell to the total.
                receipt.charge(limits, 1L);
                seen = Math.addExact(seen, 1);
                receipt.observationsExamined = seen;
                if (observation == null) {
                    nullSeen = true;
                    continue;
                }
                CellAddress address = CellAddress.of(observation);
                // putIfAbsent keeps the first observation seen for an address; later ones at the
                // same address are only recorded as duplicates.
                if (submitted.putIfAbsent(address, observation) != null) {
                    duplicates.add(address);
                }
                // An empty Optional from demand.cell means the address is not part of the demand.
                if (demand.cell(
                        observation.dimension(),
                        observation.x(),
                        observation.y(),
                        observation.z()).isEmpty()) {
                    extras.add(address);
                }
            }
            // Size is read a second time: seen below the declared count means the iterator ended
            // early, and a changed size means the collection was altered during the loop.
            int finalCount = observationSize(observations);
            if (seen != observationCount || finalCount != observationCount) {
                throw abort(
                        OverpassClearanceSnapshotFailure.UNSTABLE_OBSERVATIONS,
                        "observation collection changed during capture");
            }
            // Fixed reporting order: unstable collection, then null, then duplicate, then extra.
            // With matching counts a duplicate always leaves some demanded cell uncovered, but
            // DUPLICATE_OBSERVATION is reported, not MISSING_OBSERVATION.
            if (nullSeen) {
                throw abort(OverpassClearanceSnapshotFailure.INVALID_OBSERVATION, "null observation");
            }
            if (!duplicates.isEmpty()) {
                throw abort(
                        OverpassClearanceSnapshotFailure.DUPLICATE_OBSERVATION,
                        duplicates.getFirst().canonicalToken());
            }
            if (!extras.isEmpty()) {
                throw abort(
                        OverpassClearanceSnapshotFailure.EXTRA_OBSERVATION,
                        extras.getFirst().canonicalToken());
            }
            ArrayList<CapturedOverpassClearanceChunk> captured =
                    new ArrayList<>(demand.chunkCount());
            // Second pass follows the demand's own chunk and cell order, so the captured chunks
            // and cells keep that order rather than the address order of the map.
            for (OverpassClearanceChunk chunk : demand.slices()) {
                // One unit for examining the chunk and one more when it is captured, giving the 2
                // units per chunk in exactSuccessWork.
                receipt.charge(limits, 1L);
                receipt.demandChunksExamined++;
                ArrayList<CapturedOverpassClearanceCell> capturedCells =
                        new ArrayList<>(chunk.cellCount());
                for (OverpassClearanceCell cell : chunk.cells()) {
                    receipt.charge(limits, 1L);
                    receipt.demandCellsExamined++;
                    RoadPosition position = cell.position();
                    // remove, not get, so each observation is consumed exactly once and anything
                    // still in the map afterwards is surplus.
                    PhysicalEvidenceObservation observation =
                            submitted.remove(CellAddress.of(
                                    position.dimension(),
                                    position.x(),
                                    position.y(),
                                    position.z()));
                    if (observation == null) {
                        // Reports the demanded cell's own canonical token for the first cell
                        // without an observation.
                        throw abort(
                                OverpassClearanceSnapshotFailure.MISSING_OBSERVATION,
                                position.canonicalToken());
                    }
                    // Second unit for the cell; with its examination and its observation this
                    // makes the 3 units per cell in exactSuccessWork.
                    receipt.charge(limits, 1L);
                    capturedCells.add(new CapturedOverpassClearanceCell(cell, observation));
                    receipt.cellsCaptured++;
                }
                receipt.charge(limits, 1L);
                captured.add(new CapturedOverpassClearanceChunk(chunk, capturedCells));
                receipt.chunksCaptured++;
            }
            // Reported with the lowest leftover address.
            if (!submitted.isEmpty()) {
                throw abort(
                        OverpassClearanceSnapshotFailure.EXTRA_OBSERVATION,
                        submitted.firstKey().canonicalToken());
            }
            // Every counter must equal the demand's counts and workUnits must hit the exact
            // figure, e.g. 16 in the 4-cell, 2-chunk example; any mismatch, or a demand whose
            // identity moved, is treated as unstable demand.
            if (receipt.observationsExamined != demand.cellCount()
                    || receipt.demandChunksExamined != demand.chunkCount()
                    || receipt.demandCellsExamined != demand.cellCount()
                    || receipt.chunksCaptured != demand.chunkCount()
                    || receipt.cellsCaptured != demand.cellCount()
                    || receipt.workUnits != requiredWork
                    || !identity.stillMatches(demand)) {
                throw abort(
                        OverpassClearanceSnapshotFailure.UNSTABLE_DEMAND,
                        "demand roots or counts changed during capture");
            }
            // Frozen with NONE before the snapshot is issued, so the snapshot and the returned
            // result hold the same success receipt.
            OverpassClearanceSnapshotReceipt success = receipt.freeze(
                    OverpassClearanceSnapshotFailure.NONE);
            CapturedOverpassClearanceSnapshot snapshot =
                    CapturedOverpassClearanceSnapshot.issue(
                            ISSUE_PROOF,
                            demand,
                            sourceDescriptor,
                            limits,
                            success,
                            captured);
            // Success carries an empty detail string.
            return new OverpassClearanceSnapshotResult(
                    Optional.of(snapshot),
                    OverpassClearanceSnapshotFailure.NONE,
                    "",
                    success);
        } catch (Abort abort) {
            // Only Abort is caught; the frozen receipt keeps whatever counters and work units had
            // been reached when it was thrown.
            OverpassClearanceSnapshotReceipt failed = receipt.freeze(abort.failure);
            return new OverpassClearanceSnapshotResult(
                    Optional.empty(),
                    abort.failure,
                    abort.getMessage(),
                    failed);
        }
    }

    /**
     * Chunk budget is checked before cell budget, so a demand over both reports
     * CHUNK_BUDGET_EXCEEDED.
     */
    private static void validateDemandBounds(
            PreparedOverpassClearanceDemand demand,
            OverpassClearanceSnapshotLimits limits) {
        if (demand.chunkCount() > limits.maxChunks()) {
            throw abort(
                    OverpassClearanceSnapshotFailure.CHUNK_BUDGET_EXCEEDED,
                    "demand chunks");
        }
        if (demand.cellCount() > limits.maxCells()) {
            throw abort(
                    OverpassClearanceSnapshotFailure.CELL_BUDGET_EXCEEDED,
                    "demand cells");
        }
    }

    /**
     * Operands are long and the counts are ints, so 3*cells + 2*chunks stays well inside long
     * range.
     */
    private static long exactSuccessWork(PreparedOverpassClearanceDemand demand) {
        return Math.addExact(
                Math.multiplyExact(3L, demand.cellCount()),
                Math.multiplyExact(2L, demand.chunkCount()));
    }

    /**
     * These wrappers turn any RuntimeException from the supplied collection or its iterator into
     * UNSTABLE_OBSERVATIONS; the original exception is not kept.
     */
    private static int observationSize(Collection<PhysicalEvidenceObservation> observations) {
        try {
            return observations.size();
        } catch (RuntimeException failure) {
            throw abort(
                    OverpassClearanceSnapshotFailure.UNSTABLE_OBSERVATIONS,
                    "observation collection size failed");
        }
    }

    private static Iterator<PhysicalEvidenceObservation> observationIterator(
            Collection<PhysicalEvidenceObservation> observations) {
        Iterator<PhysicalEvidenceObservation> iterator;
        try {
            iterator = observations.iterator();
        } catch (RuntimeException failure) {
            throw abort(
                    OverpassClearanceSnapshotFailure.UNSTABLE_OBSERVATIONS,
                    "observation collection iterator failed");
        }
        // A null iterator would otherwise fail at the first hasNext() outside the wrappers'
        // handling.
        if (iterator == null) {
            throw abort(
                    OverpassClearanceSnapshotFailure.UNSTABLE_OBSERVATIONS,
                    "observation collection returned null iterator");
        }
        return iterator;
    }

    private static boolean observationHasNext(Iterator<PhysicalEvidenceObservation> iterator) {
        try {
            return iterator.hasNext();
        } catch (RuntimeException failure) {
            throw abort(
                    OverpassClearanceSnapshotFailure.UNSTABLE_OBSERVATIONS,
                    "observation iterator hasNext failed");
        }
    }

    private static PhysicalEvidenceObservation nextObservation(
            Iterator<PhysicalEvidenceObservation> iterator) {
        try {
            return iterator.next();
        } catch (RuntimeException failure) {
            throw abort(
                    OverpassClearanceSnapshotFailure.UNSTABLE_OBSERVATIONS,
                    "observation iterator next failed");
        }
    }

    /**
     * Returns rather than throws so call sites can write throw abort(...), which ends the control
     * path for the compiler.
     */
    private static Abort abort(OverpassClearanceSnapshotFailure failure, String detail) {
        return new Abort(failure, detail);
    }

    /**
     * Copies the demand, descriptor and limits roots when constructed, so a receipt frozen at any
     * point reports the identity seen at the start of compile, together with counters that grow as
     * the two passes run.
     */
    private static final class MutableReceipt {
        private final long routeRevision;
        private final int demandChunksSubmitted;
        private final int demandedCellsSubmitted;
        private final String demandRoot;
        private final String demandReceiptRoot;
        private final String demandChunkIndexRoot;
        private final String junctionSetRoot;
        private final String junctionArtifact;
        private final String topologyRoot;
        private final String graphRoot;
        private final String engineeringRoot;
        private final String alignmentRoot;
        private final String physicalRoot;
        private final String physicalChunkRoot;
        private final String manifestSetRoot;
        private final String demandLimitsRoot;
        private final String sourceDescriptorRoot;
        private final String snapshotLimitsRoot;
        /**
         * Set once the declared size has passed the negative-count check.
         */
        private int observationsSubmitted;
        private int observationsExamined;
        private int demandChunksExamined;
        private int demandCellsExamined;
        private int chunksCaptured;
        private int cellsCaptured;
        /**
         * Only charge changes this, and it never goes above limits.maxWorkUnits().
         */
        private long workUnits;

        private MutableReceipt(
                PreparedOverpassClearanceDemand demand,
                PhysicalEvidenceSourceDescriptor descriptor,
                OverpassClearanceSnapshotLimits limits) {
            OverpassClearanceReceipt parent = demand.receipt();
            this.routeRevision = parent.routeRevision();
            this.demandChunksSubmitted = demand.chunkCount();
            this.demandedCellsSubmitted = demand.cellCount();
            this.demandRoot = demand.rootSha256();
            this.demandReceiptRoot = parent.rootSha256();
            this.demandChunkIndexRoot = demand.chunkIndexRootSha256();
            this.junctionSetRoot = parent.junctionSetRootSha256();
            this.junctionArtifact = parent.junctionArtifactSha256();
            this.topologyRoot = parent.verifiedTopologyRootSha256();
            this.graphRoot = parent.graphRootSha256();
            this.engineeringRoot = parent.engineeringRootSha256();
            this.alignmentRoot = parent.alignmentRootSha256();
            this.physicalRoot = parent.physicalPlanRootSha256();
            this.physicalChunkRoot = parent.physicalChunkIndexRootSha256();
            this.manifestSetRoot = parent.physicalManifestSetRootSha256();
            this.demandLimitsRoot = parent.limitsRootSha256();
            this.sourceDescriptorRoot = descriptor.rootSha256();
            this.snapshotLimitsRoot = limits.rootSha256();
        }

        private void charge(OverpassClearanceSnapshotLimits limits, long units) {
            // Written as units > max - workUnits so the sum is never formed and cannot overflow;
            // e.g. max 16, used 15, units 1 passes and reaches 16, and any further charge fails
            // with workUnits left unchanged.
            if (units < 0L || units > limits.maxWorkUnits() - workUnits) {
                throw abort(
                        OverpassClearanceSnapshotFailure.WORK_BUDGET_EXCEEDED,
                        "snapshot work");
            }
            workUnits += units;
        }

        /**
         * Can be called once on success or once on failure; it reads the current counters and does
         * not reset them.
         */
        private OverpassClearanceSnapshotReceipt freeze(
                OverpassClearanceSnapshotFailure failure) {
            return OverpassClearanceSnapshotReceipt.create(
                    routeRevision,
                    demandChunksSubmitted,
                    demandedCellsSubmitted,
                    observationsSubmitted,
                    observationsExamined,
                    demandChunksExamined,
                    demandCellsExamined,
                    chunksCaptured,
                    cellsCaptured,
                    workUnits,
                    failure,
                    demandRoot,
                    demandReceiptRoot,
                    demandChunkIndexRoot,
                    junctionSetRoot,
                    junctionArtifact,
                    topologyRoot,
                    graphRoot,
                    engineeringRoot,
                    alignmentRoot,
                    physicalRoot,
                    physicalChunkRoot,
                    manifestSetRoot,
                    demandLimitsRoot,
                    sourceDescriptorRoot,
                    snapshotLimitsRoot);
        }
    }

    /**
     * Used only for control flow inside compile; passing null as cause and false for suppression
     * and writable stack trace skips recording a stack trace.
     */
    private static final class Abort extends RuntimeException {
        private final OverpassClearanceSnapshotFailure failure;

        private Abort(OverpassClearanceSnapshotFailure failure, String detail) {
            // A null detail or failure throws NullPointerException from the constructor instead of
            // producing an Abort.
            super(Objects.requireNonNull(detail, "detail"), null, false, false);
            this.failure = Objects.requireNonNull(failure, "failure");
        }
    }

    /**
     * Equality covers all four fields, and compareTo returns zero only when all four are equal, so
     * the TreeMap's notion of a duplicate matches record equality.
     */
    private record CellAddress(String dimension, int x, int y, int z)
            implements Comparable<CellAddress> {
        private static CellAddress of(PhysicalEvidenceObservation observation) {
            return of(
                    observation.dimension(),
                    observation.x(),
                    observation.y(),
                    observation.z());
        }

        private static CellAddress of(String dimension, int x, int y, int z) {
            return new CellAddress(dimension, x, y, z);
        }

        /// Orders by dimension, then y, z and x.
        @Override
        public int compareTo(CellAddress other) {
            int result = dimension.compareTo(other.dimension);
            if (result != 0) {
                return result;
            }
            result = Integer.compare(y, other.y);
            if (result != 0) {
                return result;
            }
            result = Integer.compare(z, other.z);
            return result != 0 ? result : Integer.compare(x, other.x);
        }

        /**
         * For dimension "d" at x 1, y 2, z 3 this gives "d:1:2:3", in x, y, z order even though
         * sorting uses y, z, x.
         */
        private String canonicalToken() {
            return dimension + ":" + x + ":" + y + ":" + z;
        }
    }

    /**
     * Snapshot of the demand's roots and counts taken at the start of compile, compared again at
     * the end so a demand that changed during capture is refused.
     */
    private record DemandIdentity(
            String root,
            String receiptRoot,
            String chunkIndexRoot,
            int chunks,
            int cells,
            String junctionSetRoot,
            String junctionArtifact,
            String topologyRoot,
            String graphRoot,
            String engineeringRoot,
            String alignmentRoot,
            String physicalRoot,
            String physicalChunkRoot,
            String manifestSetRoot,
            String limitsRoot) {
        /**
         * Reads the parent receipt once and copies every root the final check compares.
         */
        private static DemandIdentity capture(PreparedOverpassClearanceDemand demand) {
            OverpassClearanceReceipt receipt = demand.receipt();
            return new DemandIdentity(
                    demand.rootSha256(),
                    receipt.rootSha256(),
                    demand.chunkIndexRootSha256(),
                    demand.chunkCount(),
                    demand.cellCount(),
                    receipt.junctionSetRootSha256(),
                    receipt.junctionArtifactSha256(),
                    receipt.verifiedTopologyRootSha256(),
                    receipt.graphRootSha256(),
                    receipt.engineeringRootSha256(),
                    receipt.alignmentRootSha256(),
                    receipt.physicalPlanRootSha256(),
                    receipt.physicalChunkIndexRootSha256(),
                    receipt.physicalManifestSetRootSha256(),
                    receipt.limitsRootSha256());
        }

        /**
         * Calls demand.receipt() again rather than reusing the captured receipt, so a replaced
         * receipt object is compared by its current roots; any single difference returns false.
         */
        private boolean stillMatches(PreparedOverpassClearanceDemand demand) {
            OverpassClearanceReceipt receipt = demand.receipt();
            return root.equals(demand.rootSha256())
                    && receiptRoot.equals(receipt.rootSha256())
                    && chunkIndexRoot.equals(demand.chunkIndexRootSha256())
                    && chunks == demand.chunkCount()
                    && cells == demand.cellCount()
                    && junctionSetRoot.equals(receipt.junctionSetRootSha256())
                    && junctionArtifact.equals(receipt.junctionArtifactSha256())
                    && topologyRoot.equals(receipt.verifiedTopologyRootSha256())
                    && graphRoot.equals(receipt.graphRootSha256())
                    && engineeringRoot.equals(receipt.engineeringRootSha256())
                    && alignmentRoot.equals(receipt.alignmentRootSha256())
                    && physicalRoot.equals(receipt.physicalPlanRootSha256())
                    && physicalChunkRoot.equals(receipt.physicalChunkIndexRootSha256())
                    && manifestSetRoot.equals(receipt.physicalManifestSetRootSha256())
                    && limitsRoot.equals(receipt.limitsRootSha256());
        }
    }
}
