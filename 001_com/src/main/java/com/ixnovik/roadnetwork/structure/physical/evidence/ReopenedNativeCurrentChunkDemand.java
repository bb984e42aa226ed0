/*
 * Reopens one chunk of a decoded complete native evidence demand as a standalone demand. reopen
 * asks the source for the slice of a dimension and chunk. The constructor rebuilds a
 * column-and-interval physical slice from that slice's cells, checks it against the chunk's
 * declared counts and the source's capture limits, and binds everything into one root hash. reopen
 * turns a failure during slicing or rebuilding into an empty Optional instead of an exception. The
 * capability queries all answer false, so a reopened demand grants no chunk loading, writing or
 * materialization and claims no protection or occupancy knowledge.
 */
package com.ixnovik.roadnetwork.structure.physical.evidence;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.structure.physical.evidence.runtime.NativeCurrentChunkEvidenceLimits;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;

public final class ReopenedNativeCurrentChunkDemand {
    private final DecodedCompleteNativeEvidenceDemand source;
    private final CompleteNativeEvidenceDemand.Chunk sourceChunk;
    private final PhysicalEvidenceChunk physicalSlice;
    private final NativeCurrentChunkEvidenceLimits limits;
    private final String rootSha256;

    private ReopenedNativeCurrentChunkDemand(
            final DecodedCompleteNativeEvidenceDemand source,
            final CompleteNativeEvidenceDemand.Chunk sourceChunk
    ) {
        this.source = Objects.requireNonNull(source, "source");
        this.sourceChunk = Objects.requireNonNull(sourceChunk, "sourceChunk");
        this.limits = source.nativeCaptureLimits();
        this.physicalSlice = rebuildPhysicalSlice(sourceChunk);
        // The rebuilt slice must agree with the chunk's own cell, column and interval counts and
        // stay within each native capture limit; any mismatch rejects the whole chunk, which
        // reopen reports as an empty result.
        if (physicalSlice.uniqueCells() != sourceChunk.cells().size()
                || physicalSlice.columns().size() != sourceChunk.columnCount()
                || physicalSlice.intervals() != sourceChunk.intervalCount()
                || physicalSlice.uniqueCells() > limits.maxCells()
                || physicalSlice.columns().size() > limits.maxColumns()
                || physicalSlice.intervals() > limits.maxIntervals()) {
            throw new IllegalArgumentException("REOPENED_NATIVE_DEMAND_SHAPE_MISMATCH");
        }
        // The root binds the source demand's root and artifact hashes, the chunk root, the rebuilt
        // slice root and the limits root in this fixed order, so a change to any of them changes
        // the root.
        this.rootSha256 = new CanonicalSha256(
                "dtc-road-network:reopened-native-current-chunk-demand:v1"
        )
                .put(source.rootSha256())
                .put(source.artifactSha256())
                .put(sourceChunk.rootSha256())
                .put(physicalSlice.rootSha256())
                .put(limits.rootSha256())
                .finish();
    }

    /**
     * Returns empty for any null argument, when the source has no slice for the dimension and
     * chunk, or when slicing or rebuilding throws IllegalArgumentException or ArithmeticException;
     * for example, Math.addExact in the rebuild throws the latter for a cell at y equal to
     * Integer.MAX_VALUE.
     */
    public static Optional<ReopenedNativeCurrentChunkDemand> reopen(
            final DecodedCompleteNativeEvidenceDemand source,
            final String dimension,
            final ChunkKey chunk
    ) {
        if (source == null || dimension == null || chunk == null) {
            return Optional.empty();
        }
        try {
            return source.slice(dimension, chunk)
                    .map(sliced -> new ReopenedNativeCurrentChunkDemand(source, sliced));
        } catch (IllegalArgumentException | ArithmeticException failed) {
            return Optional.empty();
        }
    }

    public String dimension() { return sourceChunk.dimension(); }
    public ChunkKey chunk() { return sourceChunk.chunk(); }
    public List<CompleteNativeEvidenceDemand.Cell> cells() { return sourceChunk.cells(); }
    public PhysicalEvidenceChunk physicalSlice() { return physicalSlice; }
    public NativeCurrentChunkEvidenceLimits limits() { return limits; }
    public String completeDemandRootSha256() { return source.rootSha256(); }
    public String completeDemandArtifactSha256() { return source.artifactSha256(); }
    public String sourceChunkRootSha256() { return sourceChunk.rootSha256(); }
    public String rootSha256() { return rootSha256; }

    /**
     * Identity check: true only for the exact decoded demand instance this was reopened from, not
     * for an equal copy.
     */
    public boolean issuedFor(final DecodedCompleteNativeEvidenceDemand candidate) {
        return source == candidate;
    }

    /**
     * These answers are constant and do not depend on the reopened data.
     */
    public boolean mayLoadChunks() { return false; }
    public boolean protectionKnown() { return false; }
    public boolean foreignStructureOccupancyKnown() { return false; }
    public boolean worldWriteAuthorized() { return false; }
    public boolean materializationAuthorized() { return false; }

    private static PhysicalEvidenceChunk rebuildPhysicalSlice(
            final CompleteNativeEvidenceDemand.Chunk chunk
    ) {
        // The TreeMap keyed by ColumnAddress keeps columns ordered by x then z, so the rebuilt
        // column order does not depend on the order of the input cells.
        final var cellsByColumn = new TreeMap<ColumnAddress, List<CompleteNativeEvidenceDemand.Cell>>();
        for (final CompleteNativeEvidenceDemand.Cell cell : chunk.cells()) {
            cellsByColumn.computeIfAbsent(
                    new ColumnAddress(cell.x(), cell.z()),
                    ignored -> new ArrayList<>()
            ).add(cell);
        }
        final var columns = new ArrayList<PhysicalEvidenceColumn>(cellsByColumn.size());
        for (final var entry : cellsByColumn.entrySet()) {
            final List<CompleteNativeEvidenceDemand.Cell> cells = entry.getValue();
            // Sorts with the cells' natural ordering; the merge below only extends a run when the
            // next y is exactly one above the current end, so cells of a column must come out in
            // ascending y for runs to join.
            cells.sort(null);
            final var intervals = new ArrayList<PhysicalEvidenceInterval>();
            // Each column list holds at least one cell because computeIfAbsent creates it only
            // while adding a cell, so getFirst has an element here. Intervals are half-open, from
            // start up to but not including endExclusive.
            int start = cells.getFirst().y();
            int endExclusive = Math.addExact(start, 1);
            var purposes = cells.getFirst().purposes();
            for (int index = 1; index < cells.size(); index++) {
                final CompleteNativeEvidenceDemand.Cell cell = cells.get(index);
                // Example: y 3, 4, 5 with equal purposes, then y 7, gives [3,6) and [7,8); if y 4
                // alone had different purposes the result would be [3,4), [4,5), [5,6), [7,8).
                if (cell.y() == endExclusive && purposes.equals(cell.purposes())) {
                    endExclusive = Math.addExact(endExclusive, 1);
                    continue;
                }
                intervals.add(new PhysicalEvidenceInterval(start, endExclusive, purposes));
                start = cell.y();
                endExclusive = Math.addExact(start, 1);
                purposes = cell.purposes();
            }
            // Closes the last open run, which the loop itself never emits.
            intervals.add(new PhysicalEvidenceInterval(start, endExclusive, purposes));
            columns.add(new PhysicalEvidenceColumn(
                    chunk.dimension(),
                    entry.getKey().x(),
                    entry.getKey().z(),
                    intervals.size(),
                    intervals
            ));
        }
        return new PhysicalEvidenceChunk(chunk.dimension(), chunk.chunk(), columns);
    }

    /**
     * Orders columns by x first, then z, for the TreeMap in rebuildPhysicalSlice.
     */
    private record ColumnAddress(int x, int z) implements Comparable<ColumnAddress> {
        @Override
        public int compareTo(final ColumnAddress other) {
            final int headComparison = Integer.compare(x, other.x);
            return headComparison == 0 ? Integer.compare(z, other.z) : headComparison;
        }
    }
}
