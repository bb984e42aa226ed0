/*
 * Holds the validated summary of one evaluated chunk: its dimension and position, the roots of its
 * demand and snapshot, the counts evaluated, and the cell-evaluation index root. The constructor
 * validates each value, then seals them into a root computed once. All fields are final and the
 * class has only getters, so that root stays consistent with the values it covers.
 */
package com.ixnovik.roadnetwork.structure.physical.evidence;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;

/** Summary of one chunk after its cells were evaluated. */
public final class EvaluatedPhysicalEvidenceChunk {
    private final String dimension;
    private final ChunkKey chunk;
    private final String demandChunkRootSha256;
    private final String snapshotChunkRootSha256;
    private final int cellsEvaluated;
    private final long purposeAssignmentsEvaluated;
    private final String cellEvaluationIndexRootSha256;
    private final String rootSha256;

    EvaluatedPhysicalEvidenceChunk(String dimension, ChunkKey chunk,
            String demandChunkRootSha256, String snapshotChunkRootSha256,
            int cellsEvaluated, long purposeAssignmentsEvaluated,
            String cellEvaluationIndexRootSha256) {
        this.dimension = requireDimension(dimension);
        this.chunk = Objects.requireNonNull(chunk, "chunk");
        this.demandChunkRootSha256 = requireRoot(demandChunkRootSha256,
                "demandChunkRootSha256");
        this.snapshotChunkRootSha256 = requireRoot(snapshotChunkRootSha256,
                "snapshotChunkRootSha256");
        // At least one cell and at most 4,000,000, and at least one purpose assignment per cell,
        // so 3 cells with 2 assignments is rejected. The upper assignment bound comes from
        // PhysicalEvidenceRulesLimits.
        if (cellsEvaluated <= 0 || cellsEvaluated > 4_000_000
                || purposeAssignmentsEvaluated < cellsEvaluated
                || purposeAssignmentsEvaluated
                > PhysicalEvidenceRulesLimits.HARD_MAX_PURPOSE_ASSIGNMENTS) {
            throw new IllegalArgumentException(
                    "invalid evaluated evidence chunk counts");
        }
        this.cellsEvaluated = cellsEvaluated;
        this.purposeAssignmentsEvaluated = purposeAssignmentsEvaluated;
        this.cellEvaluationIndexRootSha256 = requireRoot(
                cellEvaluationIndexRootSha256,
                "cellEvaluationIndexRootSha256");
        // The validated values are hashed in a fixed order after the domain string and the leading
        // 2L, so changing either of those, or the order, changes every chunk root.
        this.rootSha256 = new CanonicalSha256(
                "dtc-road-network:evaluated-physical-evidence-chunk:v1")
                .put(2L).put(this.dimension).put(chunk.x()).put(chunk.z())
                .put(demandChunkRootSha256).put(snapshotChunkRootSha256)
                .put(cellsEvaluated).put(purposeAssignmentsEvaluated)
                .put(cellEvaluationIndexRootSha256).finish();
    }

    public String dimension() { return dimension; }
    public ChunkKey chunk() { return chunk; }
    public String demandChunkRootSha256() { return demandChunkRootSha256; }
    public String snapshotChunkRootSha256() { return snapshotChunkRootSha256; }
    public int cellsEvaluated() { return cellsEvaluated; }
    public long purposeAssignmentsEvaluated() { return purposeAssignmentsEvaluated; }
    public String cellEvaluationIndexRootSha256() { return cellEvaluationIndexRootSha256; }
    public String rootSha256() { return rootSha256; }

    private static String requireDimension(String value) {
        // Null is rejected before any call on the value. The pattern must match the whole string:
        // a lowercase namespace and path joined by exactly one colon. So "demo:area_1" passes,
        // while "Demo:area" or "demo" fails.
        if (value == null || value.length() > 256
                || !value.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
            throw new IllegalArgumentException(
                    "invalid evaluated evidence dimension");
        }
        return value;
    }

    /**
     * The field name goes into the message, so a failure identifies which root was malformed.
     */
    private static String requireRoot(String root, String name) {
        if (!CanonicalSha256.isSha256(root)) {
            throw new IllegalArgumentException("invalid " + name);
        }
        return root;
    }
}
