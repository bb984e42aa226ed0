/*
 * Holds the per-chunk result of a successful evidence fact merge and binds it to the demand,
 * slice, limits and receipt that produced it. Only issue creates instances, and it needs an
 * IssueProof, which only DetachedPhysicalEvidenceFactMerger.MergeIssueProof may implement. The
 * constructor checks the receipt against the demand and slice. It then requires the observations
 * to be complete, strictly ascending, unique, inside the slice's chunk and in exactly the order
 * the slice enumerates its cells. The result is stored as an immutable list plus an address index,
 * and the capability flags are fixed so that the object proves merge completeness only.
 */
package com.ixnovik.roadnetwork.structure.physical.evidence.merge;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidenceChunk;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidenceColumn;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidenceInterval;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidenceObservation;
import com.ixnovik.roadnetwork.structure.physical.evidence.PreparedPhysicalEvidenceDemand;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;

/**
 * Immutable, chunk-local result of exact demand-order evidence fact merging.
 */
public final class MergedDetachedPhysicalEvidenceChunk {
    /**
     * Hashed into both this chunk's root and the observation index root, and required by
     * PhysicalEvidenceFactMergeReceipt's constructor. Changing it changes every such root and
     * makes receipts built with the old value fail validation.
     */
    public static final int FORMAT_VERSION = 1;

    /**
     * Because the interface is sealed to one permitted type, issue can be called only by code that
     * can supply that type's instance. Passing null fails in issue.
     */
    sealed interface IssueProof
            permits DetachedPhysicalEvidenceFactMerger.MergeIssueProof {}

    /**
     * Components are declared and compared in x, z, y order. The index therefore iterates column
     * by column with y ascending inside each column.
     */
    private record Address(int x, int z, int y)
            implements Comparable<Address> {
        @Override
        public int compareTo(Address other) {
            int xCompare = Integer.compare(x, other.x);
            if (xCompare != 0) return xCompare;
            int zCompare = Integer.compare(z, other.z);
            return zCompare != 0 ? zCompare : Integer.compare(y, other.y);
        }
    }

    private final PreparedPhysicalEvidenceDemand sourceDemand;
    private final PhysicalEvidenceChunk sourceSlice;
    private final PhysicalEvidenceFactMergeLimits limits;
    private final PhysicalEvidenceFactMergeReceipt receipt;
    private final List<PhysicalEvidenceObservation> observations;
    private final NavigableMap<Address, PhysicalEvidenceObservation>
            observationIndex;
    private final String rootSha256;

    private MergedDetachedPhysicalEvidenceChunk(
            PreparedPhysicalEvidenceDemand sourceDemand,
            PhysicalEvidenceChunk sourceSlice,
            PhysicalEvidenceFactMergeLimits limits,
            PhysicalEvidenceFactMergeReceipt receipt,
            Collection<PhysicalEvidenceObservation> merged) {
        this.sourceDemand = Objects.requireNonNull(sourceDemand,
                "sourceDemand");
        this.sourceSlice = Objects.requireNonNull(sourceSlice, "sourceSlice");
        this.limits = Objects.requireNonNull(limits, "limits");
        this.receipt = Objects.requireNonNull(receipt, "receipt");
        Objects.requireNonNull(merged, "suppliedObservations");
        // The slice must be the very instance the demand returns for its own dimension and chunk
        // (an identity check, not equals). The receipt must report outcome NONE, the demand's
        // route revision, the slice's cell count as both demanded and merged, the slice's
        // dimension and chunk, and the demand, slice and limits roots.
        if (sourceDemand.slice(sourceSlice.dimension(), sourceSlice.chunk())
                .orElse(null) != sourceSlice
                || receipt.outcome() != PhysicalEvidenceFactMergeFailure.NONE
                || receipt.routeRevision() != sourceDemand.receipt()
                .routeRevision()
                || receipt.demandedCells() != sourceSlice.uniqueCells()
                || receipt.cellsMerged() != sourceSlice.uniqueCells()
                || !receipt.dimension().equals(sourceSlice.dimension())
                || receipt.chunkX() != sourceSlice.chunk().x()
                || receipt.chunkZ() != sourceSlice.chunk().z()
                || !receipt.demandRootSha256().equals(sourceDemand.rootSha256())
                || !receipt.sliceRootSha256().equals(sourceSlice.rootSha256())
                || !receipt.limitsRootSha256().equals(limits.rootSha256())) {
            throw new IllegalArgumentException("merged evidence binding mismatch");
        }
        // A snapshot of the caller's collection in its iteration order. Later changes to that
        // collection cannot affect the validated list.
        ArrayList<PhysicalEvidenceObservation> ordered = new ArrayList<>(merged);
        // Rejecting a wrong count early avoids the per-cell work. For a slice of 12 unique cells,
        // exactly 12 observations are required.
        if (ordered.size() != sourceSlice.uniqueCells()) {
            throw new IllegalArgumentException("merged evidence cell count mismatch");
        }
        TreeMap<Address, PhysicalEvidenceObservation> index = new TreeMap<>();
        PhysicalEvidenceObservation previous = null;
        for (PhysicalEvidenceObservation observation : ordered) {
            Objects.requireNonNull(observation, "observation");
            // Each observation must lie in the slice's dimension and chunk and have completely
            // known facts. It must also compare strictly greater than the previous one, and its
            // (x, z, y) address must not already be indexed. A repeated or descending observation
            // therefore throws, and any failure throws before the fields are assigned.
            if (!observation.dimension().equals(sourceSlice.dimension())
                    || !observation.chunk().equals(sourceSlice.chunk())
                    || !observation.facts().completelyKnown()
                    || previous != null
                    && previous.compareTo(observation) >= 0
                    || index.putIfAbsent(new Address(
                            observation.x(),
                            observation.z(),
                            observation.y()),
                    observation) != null) {
                throw new IllegalArgumentException(
                        "invalid canonical merged evidence observation");
            }
            previous = observation;
        }
        // Ascending and unique is not enough; the list must also follow the slice's own column and
        // interval order cell for cell.
        requireExactDemandOrder(sourceSlice, ordered);
        // List.copyOf returns an unmodifiable list, so observations() can hand it out directly.
        this.observations = List.copyOf(ordered);
        this.observationIndex = Collections.unmodifiableNavigableMap(index);
        // The observation index root is read from the receipt as is; this constructor does not
        // recompute it from the observations.
        String observationRoot = receipt.mergedObservationIndexRootSha256();
        // The chunk root commits to the format version, route revision, demand, slice, limits and
        // receipt roots, and the observation index root, in that order.
        this.rootSha256 = new CanonicalSha256(
                "dtc-road-network:merged-detached-physical-evidence-chunk:v1")
                .put((long) FORMAT_VERSION)
                .put(receipt.routeRevision())
                .put(sourceDemand.rootSha256())
                .put(sourceSlice.rootSha256())
                .put(limits.rootSha256())
                .put(receipt.rootSha256())
                .put(observationRoot)
                .finish();
    }

    static MergedDetachedPhysicalEvidenceChunk issue(
            IssueProof proof,
            PreparedPhysicalEvidenceDemand demand,
            PhysicalEvidenceChunk slice,
            PhysicalEvidenceFactMergeLimits limits,
            PhysicalEvidenceFactMergeReceipt receipt,
            Collection<PhysicalEvidenceObservation> observations) {
        Objects.requireNonNull(proof, "proof");
        return new MergedDetachedPhysicalEvidenceChunk(
                demand, slice, limits, receipt, observations);
    }

    /**
     * Walks the slice's columns, then each column's intervals, then y from minYInclusive up to
     * maxYExclusive, consuming one observation per cell. For a column at x=3, z=5 with intervals
     * [10,12) and [20,21), the observations must be exactly (3,5,10), (3,5,11) and (3,5,20) in
     * that order. A missing, misplaced or extra cell throws, and a y outside int range makes
     * Math.toIntExact throw ArithmeticException.
     */
    private static void requireExactDemandOrder(
            PhysicalEvidenceChunk slice,
            List<PhysicalEvidenceObservation> observations) {
        Iterator<PhysicalEvidenceObservation> iterator =
                observations.iterator();
        for (PhysicalEvidenceColumn column : slice.columns()) {
            for (PhysicalEvidenceInterval interval : column.intervals()) {
                for (long y = interval.minYInclusive();
                     y < interval.maxYExclusive();
                     y++) {
                    if (!iterator.hasNext()) {
                        throw new IllegalArgumentException(
                                "merged evidence misses a demanded cell");
                    }
                    PhysicalEvidenceObservation observation = iterator.next();
                    if (!observation.dimension().equals(column.dimension())
                            || observation.x() != column.x()
                            || observation.z() != column.z()
                            || observation.y() != Math.toIntExact(y)) {
                        throw new IllegalArgumentException(
                                "merged evidence address differs from demand order");
                    }
                }
            }
        }
        if (iterator.hasNext()) {
            throw new IllegalArgumentException(
                    "merged evidence contains an extra cell");
        }
    }

    /**
     * Digests the format version, slice plan root, chunk x and z, the row count, and then each row
     * in the collection's iteration order. Both the number of rows and their order affect the
     * result.
     */
    static String observationIndexRoot(
            String slicePlanRoot,
            ChunkKey chunk,
            Collection<String> rows) {
        CanonicalSha256 hash = new CanonicalSha256(
                "dtc-road-network:merged-physical-evidence-observation-index:v1")
                .put((long) FORMAT_VERSION)
                .put(slicePlanRoot)
                .put(chunk.x())
                .put(chunk.z())
                .put(rows.size());
        rows.forEach(hash::put);
        return hash.finish();
    }

    /**
     * The same digest computed with zero rows.
     */
    static String emptyObservationIndexRoot(
            String slicePlanRoot,
            ChunkKey chunk) {
        return observationIndexRoot(slicePlanRoot, chunk, List.of());
    }

    /** Returns only a submitted and validated merged cell fact. */
    public Optional<PhysicalEvidenceObservation> observation(
            int x, int y, int z) {
        // Parameters arrive as (x, y, z) but Address takes (x, z, y). A cell that is not part of
        // the merge yields an empty Optional.
        return Optional.ofNullable(observationIndex.get(
                new Address(x, z, y)));
    }

    /**
     * Returned in demand order. The list is unmodifiable.
     */
    public List<PhysicalEvidenceObservation> observations() {
        return observations;
    }

    public int cellCount() { return observations.size(); }

    public String dimension() { return sourceSlice.dimension(); }

    public ChunkKey chunk() { return sourceSlice.chunk(); }

    public PhysicalEvidenceFactMergeReceipt receipt() { return receipt; }

    public String rootSha256() { return rootSha256; }

    /**
     * Compares by identity, so a demand or slice that is equal but a different instance gives
     * false.
     */
    public boolean issuedFor(
            PreparedPhysicalEvidenceDemand demand,
            PhysicalEvidenceChunk slice) {
        return sourceDemand == demand && sourceSlice == slice;
    }

    /** Proves only merge completeness, never source or use-time trust. */
    public boolean factFieldsComplete() { return true; }

    /**
     * Fixed at false, like the flags below it. A merged chunk never grants source trust,
     * revalidation, safety, chunk loading, persistence, world writes or materialization.
     */
    public boolean sourceAuthenticated() { return false; }

    public boolean useTimeRevalidated() { return false; }

    public boolean safetyVerified() { return false; }

    public boolean mayLoadChunks() { return false; }

    public boolean persistenceAuthorized() { return false; }

    public boolean worldWriteAuthorized() { return false; }

    public boolean materializationAuthorized() { return false; }
}
