/*
 * Assembles the evaluated cells that fall in one chunk of one dimension into an immutable chunk
 * with a total purpose count and four digests. The constructor validates the dimension id and
 * sorts the cells by their natural order. It rejects cells from another dimension or outside the
 * chunk, duplicate positions and an empty set. In a single pass it hashes the cells' exact-state
 * roots, purpose-index roots and cell roots into three separate indexes. It then binds those
 * indexes with the dimension, the chunk coordinates and the counts into the chunk root.
 */
package com.ixnovik.roadnetwork.materialization.vehicle;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

public final class EvaluatedRoadsideDecorationSiteEvidenceChunk {
    private final String dimension;
    private final ChunkKey chunk;
    private final List<EvaluatedRoadsideDecorationSiteEvidenceCell> cells;
    private final int purposeAssignments;
    private final String exactStateIndexRootSha256;
    private final String purposeIndexRootSha256;
    private final String cellIndexRootSha256;
    private final String rootSha256;

    /**
     * Package-private. The cells collection is copied into a new list before sorting, so the
     * caller's collection is neither reordered nor tied to this chunk.
     */
    EvaluatedRoadsideDecorationSiteEvidenceChunk(
            String dimension,
            ChunkKey chunk,
            Collection<EvaluatedRoadsideDecorationSiteEvidenceCell> cells) {
        // Accepts only a namespace:path id of lowercase letters, digits and _ . -, with / also
        // allowed in the path, at most 256 characters long. A null dimension is reported as
        // IllegalArgumentException rather than NullPointerException.
        if (dimension == null || dimension.length() > 256
                || !dimension.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
            throw new IllegalArgumentException("invalid evaluated decoration-site dimension");
        }
        this.dimension = dimension;
        this.chunk = Objects.requireNonNull(chunk, "chunk");
        ArrayList<EvaluatedRoadsideDecorationSiteEvidenceCell> copy =
                new ArrayList<>(Objects.requireNonNull(cells, "cells"));
        copy.sort(EvaluatedRoadsideDecorationSiteEvidenceCell::compareTo);
        EvaluatedRoadsideDecorationSiteEvidenceCell previous = null;
        int assignments = 0;
        for (EvaluatedRoadsideDecorationSiteEvidenceCell cell : copy) {
            Objects.requireNonNull(cell, "cell");
            // Each cell's x and z must map back to this chunk through ChunkKey.containing. A
            // predecessor that compares equal or greater after sorting means two cells share a
            // position.
            if (!dimension.equals(cell.position().dimension())
                    || !chunk.equals(ChunkKey.containing(cell.position().x(), cell.position().z()))
                    || (previous != null && previous.compareTo(cell) >= 0)) {
                throw new IllegalArgumentException("invalid evaluated decoration-site cell order");
            }
            // Math.addExact throws ArithmeticException rather than wrapping if the summed purpose
            // counts exceed the int range.
            assignments = Math.addExact(assignments, cell.purposeAssignmentCount());
            previous = cell;
        }
        if (copy.isEmpty()) {
            throw new IllegalArgumentException("empty evaluated decoration-site chunk");
        }
        this.cells = List.copyOf(copy);
        this.purposeAssignments = assignments;
        // The three indexes are seeded with counts before any root: exact-state with the cell
        // count, purpose with the total assignment count, and cell with both.
        CanonicalSha256 exactIndex = new CanonicalSha256(
                "dtc-road-network:evaluated-roadside-decoration-site-evidence-chunk-exact-state-index:v1")
                .put(copy.size());
        CanonicalSha256 purposeIndex = new CanonicalSha256(
                "dtc-road-network:evaluated-roadside-decoration-site-evidence-chunk-purpose-index:v1")
                .put(assignments);
        CanonicalSha256 cellIndex = new CanonicalSha256(
                "dtc-road-network:evaluated-roadside-decoration-site-evidence-chunk-cell-index:v1")
                .put(copy.size())
                .put(assignments);
        // One pass feeds all three indexes in sorted cell order, so they share that order and none
        // depends on the order of the input collection.
        for (EvaluatedRoadsideDecorationSiteEvidenceCell cell : copy) {
            exactIndex.put(cell.exactStateRootSha256());
            purposeIndex.put(cell.purposeIndexRootSha256());
            cellIndex.put(cell.rootSha256());
        }
        this.exactStateIndexRootSha256 = exactIndex.finish();
        this.purposeIndexRootSha256 = purposeIndex.finish();
        this.cellIndexRootSha256 = cellIndex.finish();
        // Adding, removing or reordering any put in this chain changes the chunk root for the same
        // cells.
        this.rootSha256 = new CanonicalSha256(
                "dtc-road-network:evaluated-roadside-decoration-site-evidence-chunk:v1")
                .put(dimension)
                .put(chunk.x())
                .put(chunk.z())
                .put(copy.size())
                .put(assignments)
                .put(exactStateIndexRootSha256)
                .put(purposeIndexRootSha256)
                .put(cellIndexRootSha256)
                .finish();
    }

    public String dimension() { return dimension; }
    public ChunkKey chunk() { return chunk; }
    public List<EvaluatedRoadsideDecorationSiteEvidenceCell> cells() { return cells; }
    public int cellCount() { return cells.size(); }
    public int purposeAssignmentCount() { return purposeAssignments; }
    public String exactStateIndexRootSha256() { return exactStateIndexRootSha256; }
    public String purposeIndexRootSha256() { return purposeIndexRootSha256; }
    public String cellIndexRootSha256() { return cellIndexRootSha256; }
    public String rootSha256() { return rootSha256; }
}
