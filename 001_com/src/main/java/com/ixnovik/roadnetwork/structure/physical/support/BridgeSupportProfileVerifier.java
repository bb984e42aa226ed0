/*
 * Verifies a prepared support-probe demand against a collection of cell observations and, when
 * every check passes, issues a verified profile holding one bearing depth per column, grouped by
 * chunk. verify first checks the demand against the plan and the limits, then reads the
 * observations once into an address map. It then walks each column downward from just below its
 * foundation, consuming cells from that map, and finally groups the column profiles by chunk.
 * Every step charges a shared work counter, and every failure travels as a private Abort exception
 * that becomes a rejected receipt carrying the counters reached so far.
 */
package com.ixnovik.roadnetwork.structure.physical.support;

import static com.ixnovik.roadnetwork.structure.physical.support.BridgeSupportFailure.*;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.structure.physical.PhysicalStructurePlan;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidenceCellFacts;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidenceObservation;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;

/** Prepares bearing profiles only after bounded observation matching and safety verification. */
public final class BridgeSupportProfileVerifier {

    /** Prepares support profiles or returns a rejected receipt. */
    public BridgeSupportProfileResult verify(
        PhysicalStructurePlan plan,
        PreparedBridgeSupportProbeDemand demand,
        Collection<PhysicalEvidenceObservation> observations,
        BridgeSupportVerificationLimits limits
    ) {
        Objects.requireNonNull(plan, "plan");
        var request = Objects.requireNonNull(demand, "demand");
        var snapshot = Objects.requireNonNull(observations, "observations");
        var budgets = Objects.requireNonNull(limits, "limits");
        // The demand's hashes and counts are captured before any other work, so the final
        // cross-check can detect a demand whose reported identity changed during verification.
        var admitted = DemandIdentity.capture(request);
        // Counters are updated in place as work proceeds; a rejection receipt reports whatever
        // values they held when the failure was thrown.
        var state = new Counters();
        try {
            // Demand-side ceilings are tested before the observation collection is touched, so an
            // oversized demand is rejected without reading any observation.
            if (!request.issuedFor(plan)) throw abort(OBJECT_IDENTITY_MISMATCH);
            if (request.columnCount() > budgets.maxProfiles()) throw abort(PROFILE_LIMIT_EXCEEDED);
            if (request.chunkCount() > budgets.maxChunks()) throw abort(CHUNK_LIMIT_EXCEEDED);
            if (request.cellCount() > budgets.maxObservations()) throw abort(OBSERVATION_LIMIT_EXCEEDED);
            // The size is read through a helper that maps a throwing size() to
            // UNSTABLE_OBSERVATIONS; a negative result is treated the same way.
            var declaredObservations = observationSize(snapshot);
            if (declaredObservations < 0) throw abort(UNSTABLE_OBSERVATIONS);
            state.observationsSubmitted = declaredObservations;
            if (declaredObservations > budgets.maxObservations()) throw abort(OBSERVATION_LIMIT_EXCEEDED);
            // Observations must match the demand's cell count exactly, one per cell; the surplus
            // case is reported before the shortfall case.
            if (declaredObservations > request.cellCount()) throw abort(EXTRA_OBSERVATION);
            if (declaredObservations < request.cellCount()) throw abort(MISSING_OBSERVATION);
            // The whole run's work is known in advance: one unit per observation read, one per
            // cell walked, one per column profile and one per chunk. For example, 10 cells in 2
            // columns within 1 chunk need 2*10 + 2 + 1 = 23 units, and the final check requires
            // the counter to land on exactly that total.
            var bounded = requiredWork(request);
            if (bounded > budgets.maxWork()) throw abort(WORK_LIMIT_EXCEEDED);
            // Each observation is charged one unit of work as it is read.
            var receivedByAddress = new TreeMap<CellAddress, PhysicalEvidenceObservation>();
            var iterator = observationIterator(snapshot);
            var liveObservations = 0;
            while (observationHasNext(iterator)) {
                // Receiving more elements than size() declared means the collection grew while it
                // was being iterated, so reading stops before passing the declared count.
                if (liveObservations >= declaredObservations) throw abort(UNSTABLE_OBSERVATIONS);
                var observation = nextObservation(iterator);
                if (observation == null) throw abort(UNSTABLE_OBSERVATIONS);
                liveObservations = Math.addExact(liveObservations, 1);
                state.observationsExamined = liveObservations;
                addWork(state, budgets, 1);
                var address = CellAddress.of(observation);
                // Addresses are keyed by dimension, x, z and y, so two observations for the same
                // cell are rejected even if their other contents differ.
                if (receivedByAddress.putIfAbsent(address, observation) != null) throw abort(DUPLICATE_OBSERVATION);
                // An observation whose coordinates fall in no demanded column counts as extra,
                // even though the total count matched.
                if (request.columnAt(
                        observation.dimension(),
                        observation.x(),
                        observation.y(),
                        observation.z()
                ).isEmpty()) throw abort(EXTRA_OBSERVATION);
            }
            // Both the iterated count and a fresh size() must still equal the first size()
            // reading; any difference means the collection changed while being read.
            if (liveObservations != declaredObservations || observationSize(snapshot) != declaredObservations) {
                throw abort(UNSTABLE_OBSERVATIONS);
            }
            // The observation-set root must be computed here, before the column walk removes
            // entries and empties the map.
            var observationRoot = observationSetRoot(receivedByAddress.values());
            var columnResults = new ArrayList<BridgeSupportColumnProfile>(request.columnCount());
            for (var column : request.columns()) {
                // Two hashes are kept per column: the complete probe covers every cell from just
                // below the foundation down to the minimum, while the selected path stops at the
                // bearing cell.
                var completeProbe = new CanonicalSha256(COMPLETE_PROBE_DOMAIN)
                    .put(column.rootSha256())
                    .put(column.probeDepthBlocks());
                var selectedPath = new CanonicalSha256(SELECTED_PATH_DOMAIN).put(column.rootSha256());
                var bearingFound = false;
                var bearingY = 0;
                var selectedPathLength = 0;
                // The walk runs from foundationY - 1 down to minimumYInclusive inclusive, using a
                // long counter; with foundationY 64 and minimum 60 it visits y = 63, 62, 61, 60.
                // toIntExact turns an out-of-range y into COORDINATE_OVERFLOW.
                for (var y = column.foundationY() - 1L; y >= column.minimumYInclusive(); y--) {
                    var address = new CellAddress(column.dimension(), column.x(), column.z(), Math.toIntExact(y));
                    // Removing each cell as it is used means a cell is consumed once; anything
                    // still in the map after all columns is reported as extra below.
                    var cell = receivedByAddress.remove(address);
                    if (cell == null) throw abort(MISSING_OBSERVATION);
                    addWork(state, budgets, 1);
                    completeProbe.put(address.y).put(cell.rootSha256());
                    // Once the bearing is found, deeper cells are still required, charged and
                    // folded into the complete probe, but they are neither safety-checked nor
                    // added to the selected path.
                    if (!bearingFound) {
                        rejectUnsafeFacts(cell.facts());
                        selectedPath.put(address.y).put(cell.rootSha256());
                        selectedPathLength = Math.addExact(selectedPathLength, 1);
                        // A cell that is neither a safe bearing nor an open path stops the column;
                        // with the bearing at y 62 in the example above, the selected path covers
                        // 63 and 62 and has length 2.
                        if (isSafeBearing(cell.facts())) { bearingFound = true; bearingY = address.y; }
                        else if (!isOpenSupportPath(cell.facts())) throw abort(OBSTRUCTED_SHAFT_PATH);
                    }
                }
                // A column that reaches its minimum without a bearing cell fails the whole
                // verification, not just that column.
                if (!bearingFound) throw abort(DEPTH_LIMIT_EXCEEDED);
                // The selected-path hash ends with its cell count, so the finished value also
                // depends on how many cells the path held.
                columnResults.add(new BridgeSupportColumnProfile(
                    column,
                    bearingY,
                    completeProbe.finish(),
                    selectedPath.put(selectedPathLength).finish()
                ));
                state.profilesPrepared = columnResults.size();
                addWork(state, budgets, 1);
            }
            // The check runs after every column has consumed its cells, so the only entries left
            // are observations at addresses inside some column but outside its walked depth range.
            if (!receivedByAddress.isEmpty()) throw abort(EXTRA_OBSERVATION);
            var chunkResults = profileChunks(columnResults, state, budgets);
            // Every counter is compared with the demand's declared sizes, the work counter with
            // the precomputed total, and the demand's identity and plan binding are read again;
            // any difference is reported as OBJECT_IDENTITY_MISMATCH.
            if (state.observationsExamined != request.cellCount()
                || state.profilesPrepared != request.columnCount()
                || state.chunksPrepared != request.chunkCount()
                || state.workOperations != bounded
                || !admitted.stillMatches(request)
                || !request.issuedFor(plan)) throw abort(OBJECT_IDENTITY_MISMATCH);
            var profileRoot = VerifiedBridgeSupportProfile.profileIndexRoot(columnResults);
            var chunkRoot = VerifiedBridgeSupportProfile.chunkIndexRoot(chunkResults);
            var accepted = receipt(
                plan, request, budgets, state, NONE, observationRoot, profileRoot, chunkRoot
            );
            // The verified profile is issued only with this class's proof token and the accepted
            // receipt built from the same counters and roots.
            var verified = VerifiedBridgeSupportProfile.issue(
                BridgeSupportProfileVerifier.ISSUE_PROOF, plan, request, budgets, accepted, columnResults
            );
            return new BridgeSupportProfileResult(Optional.of(verified), NONE, accepted);
        } catch (Abort aborted) {
            return rejection(plan, request, budgets, state, aborted.failure);
        } catch (ArithmeticException _) {
            return rejection(plan, request, budgets, state, COORDINATE_OVERFLOW);
        }
    }

    /**
     * Groups column profiles into one chunk entry per dimension and chunk key, charging one work
     * unit for each chunk created.
     */
    private static ArrayList<BridgeSupportProfileChunk> profileChunks(
        Collection<BridgeSupportColumnProfile> columns,
        Counters state,
        BridgeSupportVerificationLimits budgets
    ) {
        // The TreeMap orders chunks by dimension and then chunk key, so the returned list follows
        // that order whatever the column order, while columns inside a chunk keep their demand
        // order.
        var grouped = new TreeMap<ChunkAddress, java.util.List<BridgeSupportColumnProfile>>();
        for (var column : columns) {
            grouped.computeIfAbsent(
                new ChunkAddress(column.dimension(), column.sourceColumn().chunk()),
                _ -> new ArrayList<>()
            ).add(column);
        }
        var chunks = new ArrayList<BridgeSupportProfileChunk>(grouped.size());
        for (var entry : grouped.entrySet()) {
            chunks.add(new BridgeSupportProfileChunk(
                entry.getKey().dimension(),
                entry.getKey().chunk(),
                entry.getValue()
            ));
            state.chunksPrepared = Math.addExact(state.chunksPrepared, 1);
            addWork(state, budgets, 1);
        }
        return chunks;
    }

    /**
     * Checks run in a fixed order, so a cell with several problems reports the first one met:
     * unknown facts, protection, foreign structure, block entity, unsuitable substrate, lava or
     * other fluid, then dynamic collision.
     */
    private static void rejectUnsafeFacts(PhysicalEvidenceCellFacts facts) {
        if (!facts.completelyKnown()) throw abort(UNKNOWN_FACT);
        if (facts.protection() != PhysicalEvidenceCellFacts.Protection.NONE) throw abort(PROTECTED_CELL);
        if (facts.foreignStructure() != PhysicalEvidenceCellFacts.Presence.ABSENT) {
            throw abort(FOREIGN_STRUCTURE_PRESENT);
        }
        if (facts.blockEntity() != PhysicalEvidenceCellFacts.Presence.ABSENT) throw abort(BLOCK_ENTITY_PRESENT);
        if (facts.substrate() == PhysicalEvidenceCellFacts.Substrate.UNSUITABLE) throw abort(UNSAFE_SUBSTRATE);
        if (facts.fluid() == PhysicalEvidenceCellFacts.Fluid.LAVA || facts.fluid() == PhysicalEvidenceCellFacts.Fluid.OTHER) {
            throw abort(UNSAFE_FLUID);
        }
        if (facts.collision() == PhysicalEvidenceCellFacts.Collision.DYNAMIC) {
            throw abort(DYNAMIC_COLLISION);
        }
    }

    /**
     * A bearing cell needs a bearing or solid substrate with no fluid and a full-cube collision.
     */
    private static boolean isSafeBearing(PhysicalEvidenceCellFacts facts) {
        return (facts.substrate() == PhysicalEvidenceCellFacts.Substrate.BEARING
            || facts.substrate() == PhysicalEvidenceCellFacts.Substrate.SOLID)
            && facts.fluid() == PhysicalEvidenceCellFacts.Fluid.NONE
            && facts.collision() == PhysicalEvidenceCellFacts.Collision.FULL_CUBE;
    }

    /**
     * An open path cell is either air with no fluid or water and no collision, or a falling
     * substrate with no fluid and a full-cube collision.
     */
    private static boolean isOpenSupportPath(PhysicalEvidenceCellFacts facts) {
        return (facts.substrate() == PhysicalEvidenceCellFacts.Substrate.AIR
                && (facts.fluid() == PhysicalEvidenceCellFacts.Fluid.NONE
                    || facts.fluid() == PhysicalEvidenceCellFacts.Fluid.WATER)
                && facts.collision() == PhysicalEvidenceCellFacts.Collision.NONE)
            || (facts.substrate() == PhysicalEvidenceCellFacts.Substrate.FALLING
                && facts.fluid() == PhysicalEvidenceCellFacts.Fluid.NONE
                && facts.collision() == PhysicalEvidenceCellFacts.Collision.FULL_CUBE);
    }

    private static long requiredWork(PreparedBridgeSupportProbeDemand demand) {
        try {
            return Math.addExact(
                Math.multiplyExact(demand.cellCount(), 2L),
                Math.addExact((long) demand.columnCount(), (long) demand.chunkCount())
            );
        } catch (ArithmeticException _) {
            throw abort(WORK_LIMIT_EXCEEDED);
        }
    }

    /**
     * Observations are sorted by their own natural ordering and the count is hashed first, so the
     * root depends only on the set received, not on iteration order.
     */
    private static String observationSetRoot(Collection<PhysicalEvidenceObservation> observations) {
        var sorted = new ArrayList<>(observations);
        sorted.sort(null);
        var root = new CanonicalSha256(OBSERVATION_SET_DOMAIN).put(sorted.size());
        sorted.forEach(observation -> root.put(observation.rootSha256()));
        return root.finish();
    }

    private static int observationSize(Collection<PhysicalEvidenceObservation> observations) {
        try {
            return observations.size();
        } catch (RuntimeException _) {
            throw abort(UNSTABLE_OBSERVATIONS);
        }
    }

    /**
     * Both a null iterator and a throwing iterator() are reported as UNSTABLE_OBSERVATIONS; Abort
     * is rethrown first because it is itself a RuntimeException.
     */
    private static java.util.Iterator<PhysicalEvidenceObservation> observationIterator(
        Collection<PhysicalEvidenceObservation> observations
    ) {
        try {
            var iterator = observations.iterator();
            if (iterator == null) throw abort(UNSTABLE_OBSERVATIONS);
            return iterator;
        } catch (Abort aborted) {
            throw aborted;
        } catch (RuntimeException _) {
            throw abort(UNSTABLE_OBSERVATIONS);
        }
    }

    private static boolean observationHasNext(java.util.Iterator<PhysicalEvidenceObservation> iterator) {
        try {
            return iterator.hasNext();
        } catch (RuntimeException _) {
            throw abort(UNSTABLE_OBSERVATIONS);
        }
    }

    private static PhysicalEvidenceObservation nextObservation(java.util.Iterator<PhysicalEvidenceObservation> iterator) {
        try {
            return iterator.next();
        } catch (RuntimeException _) {
            throw abort(UNSTABLE_OBSERVATIONS);
        }
    }

    /**
     * The limit is tested as workOperations > maxWork - amount, so the sum is never formed before
     * it is known to fit; a run may reach exactly maxWork.
     */
    private static void addWork(Counters state, BridgeSupportVerificationLimits budgets, long amount) {
        if (amount < 0 || state.workOperations > budgets.maxWork() - amount) throw abort(WORK_LIMIT_EXCEEDED);
        state.workOperations += amount;
    }

    /**
     * Rejected receipts carry the fixed empty roots rather than any partial roots computed before
     * the failure.
     */
    private static BridgeSupportProfileResult rejection(
        PhysicalStructurePlan plan,
        PreparedBridgeSupportProbeDemand demand,
        BridgeSupportVerificationLimits limits,
        Counters state,
        BridgeSupportFailure failure
    ) {
        var rejected = receipt(
            plan,
            demand,
            limits,
            state,
            failure,
            VerifiedBridgeSupportProfile.emptyObservationSetRoot(),
            VerifiedBridgeSupportProfile.emptyProfileIndexRoot(),
            VerifiedBridgeSupportProfile.emptyChunkIndexRoot()
        );
        return new BridgeSupportProfileResult(Optional.empty(), failure, rejected);
    }

    private static BridgeSupportProfileReceipt receipt(
        PhysicalStructurePlan plan,
        PreparedBridgeSupportProbeDemand demand,
        BridgeSupportVerificationLimits limits,
        Counters state,
        BridgeSupportFailure failure,
        String observationRoot,
        String profileRoot,
        String chunkRoot
    ) {
        return new BridgeSupportProfileReceipt(
            plan.routeRevision(),
            demand.columnCount(),
            demand.cellCount(),
            demand.chunkCount(),
            state.observationsSubmitted,
            state.observationsExamined,
            state.profilesPrepared,
            state.chunksPrepared,
            state.workOperations,
            failure,
            plan.rootSha256(),
            demand.rootSha256(),
            limits.rootSha256(),
            observationRoot,
            profileRoot,
            chunkRoot
        );
    }

    private static Abort abort(BridgeSupportFailure failure) {
        return new Abort(failure);
    }

    /**
     * Built without suppression or a writable stack trace, since it only carries a failure code to
     * verify's handlers.
     */
    private static final class Abort extends RuntimeException {
        private final BridgeSupportFailure failure;
        private Abort(BridgeSupportFailure failure) {
            super(failure.name(), null, false, false);
            this.failure = Objects.requireNonNull(failure, "failure");
        }
    }

    /**
     * Mutable tallies shared by verify, profileChunks and addWork; observation, profile and chunk
     * counts are int, while work is long.
     */
    private static final class Counters {
        private int observationsSubmitted;
        private int observationsExamined;
        private int profilesPrepared;
        private int chunksPrepared;
        private long workOperations;
    }

    /**
     * Orders by dimension, then x, then z, then y, so all cells of one column sit next to each
     * other in the map.
     */
    private record CellAddress(String dimension, int x, int z, int y)
        implements Comparable<CellAddress> {
        private static CellAddress of(PhysicalEvidenceObservation observation) {
            return new CellAddress(
                observation.dimension(),
                observation.x(),
                observation.z(),
                observation.y()
            );
        }

        @Override
        public int compareTo(CellAddress other) {
            var comparison = dimension.compareTo(other.dimension);
            if (comparison == 0) comparison = Integer.compare(x, other.x);
            if (comparison == 0) comparison = Integer.compare(z, other.z);
            if (comparison == 0) comparison = Integer.compare(y, other.y);
            return comparison;
        }
    }

    private record ChunkAddress(String dimension, ChunkKey chunk)
        implements Comparable<ChunkAddress> {
        @Override
        public int compareTo(ChunkAddress other) {
            var comparison = dimension.compareTo(other.dimension);
            return comparison == 0 ? chunk.compareTo(other.chunk) : comparison;
        }
    }

    /**
     * The private constructor lets only this class create the token, and this single instance is
     * the one passed to issue.
     */
    static final class ProfileIssueProof implements VerifiedBridgeSupportProfile.IssueProof {
        private ProfileIssueProof() {}
    }

    private static final ProfileIssueProof ISSUE_PROOF = new ProfileIssueProof();
    /**
     * Separate domain strings keep the selected-path, complete-probe and observation-set hashes
     * distinct even when they hash the same values.
     */
    private static final String SELECTED_PATH_DOMAIN =
        "dtc-road-network:bridge-support-selected-path:v1";
    private static final String COMPLETE_PROBE_DOMAIN =
        "dtc-road-network:bridge-support-complete-probe:v1";
    private static final String OBSERVATION_SET_DOMAIN =
        "dtc-road-network:bridge-support-observation-set:v1";

    /**
     * Holds the demand's five roots and three counts; stillMatches requires all eight to be equal
     * again.
     */
    private record DemandIdentity(
        String root,
        String receiptRoot,
        String columnIndexRoot,
        String chunkIndexRoot,
        String planRoot,
        int columns,
        int cells,
        int chunks
    ) {
        private static DemandIdentity capture(PreparedBridgeSupportProbeDemand demand) {
            return new DemandIdentity(
                demand.rootSha256(),
                demand.receipt().rootSha256(),
                demand.columnIndexRootSha256(),
                demand.chunkIndexRootSha256(),
                demand.physicalPlanRootSha256(),
                demand.columnCount(),
                demand.cellCount(),
                demand.chunkCount()
            );
        }

        private boolean stillMatches(PreparedBridgeSupportProbeDemand demand) {
            return root.equals(demand.rootSha256())
                && receiptRoot.equals(demand.receipt().rootSha256())
                && columnIndexRoot.equals(demand.columnIndexRootSha256())
                && chunkIndexRoot.equals(demand.chunkIndexRootSha256())
                && planRoot.equals(demand.physicalPlanRootSha256())
                && columns == demand.columnCount()
                && cells == demand.cellCount()
                && chunks == demand.chunkCount();
        }
    }
}
