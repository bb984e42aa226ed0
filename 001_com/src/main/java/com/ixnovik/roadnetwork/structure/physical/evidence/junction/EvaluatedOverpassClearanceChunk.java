/*
 * Groups the evaluated cells of one chunk, bound by identity to one demand chunk and one captured
 * chunk, and indexes them by block coordinates. The constructor checks that the capture was made
 * for the demand in the same dimension and chunk, and that the cell list is non-empty, has at most
 * 1048576 entries and matches the length of both source lists. The cell at each position i must
 * wrap the demand and capture cells at position i, lie in this chunk, and sort strictly after the
 * previous cell. The root digest covers both source roots, the chunk coordinates, the count and
 * every cell root in list order.
 */
package com.ixnovik.roadnetwork.structure.physical.evidence.junction;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Immutable independent-rule slice for one chunk and exact captured state.
 */
public final class EvaluatedOverpassClearanceChunk {
    private final OverpassClearanceChunk demandChunk;
    private final CapturedOverpassClearanceChunk snapshotChunk;
    private final String dimension;
    private final ChunkKey chunk;
    private final List<EvaluatedOverpassClearanceCell> cells;
    private final Map<CellAddress, EvaluatedOverpassClearanceCell> cellIndex;
    private final String rootSha256;

    /**
     * Sealed marker so that only the verifier's ChunkIssueProof can stand behind a call to issue.
     */
    sealed interface IssueProof
            permits OverpassClearanceRulesVerifier.ChunkIssueProof { }

    private EvaluatedOverpassClearanceChunk(
            OverpassClearanceChunk demandChunk,
            CapturedOverpassClearanceChunk snapshotChunk,
            List<EvaluatedOverpassClearanceCell> cells) {
        this.demandChunk = Objects.requireNonNull(demandChunk, "demandChunk");
        this.snapshotChunk = Objects.requireNonNull(snapshotChunk, "snapshotChunk");
        Objects.requireNonNull(cells, "cells");
        this.dimension = demandChunk.dimension();
        this.chunk = demandChunk.chunk();
        List<OverpassClearanceCell> expectedCells = demandChunk.cells();
        List<CapturedOverpassClearanceCell> capturedCells = snapshotChunk.cells();
        if (!snapshotChunk.capturedFor(demandChunk)
                || !dimension.equals(snapshotChunk.dimension())
                || !chunk.equals(snapshotChunk.chunk())
                || cells.isEmpty()
                || cells.size() != expectedCells.size()
                || cells.size() != capturedCells.size()
                || cells.size() > 1048576) {
            throw new IllegalArgumentException("evaluated overpass clearance chunk source mismatch");
        }
        // The index is filled during validation and only copied after the loop, so a failure
        // partway through throws before any object is published.
        Map<CellAddress, EvaluatedOverpassClearanceCell> index = new HashMap<>(cells.size());
        CanonicalSha256 rootDigest = new CanonicalSha256(
                        "dtc-road-network:evaluated-overpass-clearance-chunk:v1")
                .put(1L)
                .put(demandChunk.rootSha256())
                .put(snapshotChunk.rootSha256())
                .put(dimension)
                .put(chunk.x())
                .put(chunk.z())
                .put(cells.size());
        // Holds the last accepted cell; the strict compareTo test against it makes the list
        // ascending in dimension, y, z, x order.
        EvaluatedOverpassClearanceCell previous = null;
        for (int index0 = 0; index0 < cells.size(); index0++) {
            EvaluatedOverpassClearanceCell cell =
                    Objects.requireNonNull(cells.get(index0), "cell");
            if (!cell.evaluatedFor(expectedCells.get(index0), capturedCells.get(index0))
                    || !dimension.equals(cell.dimension())
                    || !chunk.equals(cell.chunk())
                    || (previous != null && previous.compareTo(cell) >= 0)) {
                throw new IllegalArgumentException("invalid evaluated overpass clearance cell");
            }
            // A non-null result from putIfAbsent means an earlier cell already has the same x, y
            // and z, which is rejected.
            if (index.putIfAbsent(new CellAddress(cell.x(), cell.y(), cell.z()), cell) != null) {
                throw new IllegalArgumentException("invalid evaluated overpass clearance cell");
            }
            // Cell roots are appended in list order, so the same cells in a different order would
            // give a different rootSha256.
            rootDigest.put(cell.rootSha256());
            previous = cell;
        }
        // The copies are unmodifiable, so neither cells() nor the coordinate index can be altered
        // through this object.
        this.cells = List.copyOf(cells);
        this.cellIndex = Map.copyOf(index);
        this.rootSha256 = rootDigest.finish();
    }

    static EvaluatedOverpassClearanceChunk issue(
            IssueProof proof,
            OverpassClearanceChunk demandChunk,
            CapturedOverpassClearanceChunk snapshotChunk,
            List<EvaluatedOverpassClearanceCell> cells) {
        Objects.requireNonNull(proof, "proof");
        return new EvaluatedOverpassClearanceChunk(demandChunk, snapshotChunk, cells);
    }

    public String dimension() { return dimension; }
    public ChunkKey chunk() { return chunk; }
    /**
     * Exact-coordinate lookup; any position without an evaluated cell here, including positions
     * outside this chunk, yields empty.
     */
    public Optional<EvaluatedOverpassClearanceCell> cell(int x, int y, int z) {
        return Optional.ofNullable(cellIndex.get(new CellAddress(x, y, z)));
    }
    public List<EvaluatedOverpassClearanceCell> cells() { return cells; }
    public int cellCount() { return cells.size(); }
    public String demandChunkRootSha256() { return demandChunk.rootSha256(); }
    public String snapshotChunkRootSha256() { return snapshotChunk.rootSha256(); }
    public String rootSha256() { return rootSha256; }
    public boolean rulesSatisfied() { return true; }
    public boolean dryAirEvaluated() { return true; }
    public boolean waterEvaluated() { return true; }
    public boolean trustedCaptureRequired() { return true; }
    public boolean sourceAuthenticated() { return false; }
    public boolean safetyVerified() { return false; }

    /**
     * Package-private identity check used by the rules aggregate to pair each evaluated chunk with
     * the demand and snapshot slices at the same index.
     */
    boolean evaluatedFor(
            OverpassClearanceChunk demandChunk,
            CapturedOverpassClearanceChunk snapshotChunk) {
        return this.demandChunk == demandChunk && this.snapshotChunk == snapshotChunk;
    }

    /**
     * Record equality over x, y and z makes this the hash key for cellIndex; dimension and chunk
     * are fixed for the whole object, so they are left out.
     */
    private record CellAddress(int x, int y, int z) { }
}
