/*
 * Checks a prepared chunk work package against a verified road plan bundle and, on success,
 * records the sorted set of block cells the slice intends to write. validate runs its checks in a
 * fixed order and returns a Result holding either a demand or the first failure it hit. The demand
 * keeps references to its source bundle and slice and derives a SHA-256 root over their roots, the
 * dimension, the chunk and the cells. Callers can later confirm which bundle and slice it was
 * issued for.
 */
package com.ixnovik.roadnetwork.materialization.evidence;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.materialization.PreparedBlockWrite;
import com.ixnovik.roadnetwork.materialization.PreparedChunkSlice;
import com.ixnovik.roadnetwork.materialization.PreparedChunkWorkPackage;
import com.ixnovik.roadnetwork.persistence.VerifiedRoadPlanBundle;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeSet;

public final class ArchivedChunkWriteCellDemand {
    /**
     * Caps the number of slice writes; a slice with 4097 writes is rejected as
     * WRITE_LIMIT_EXCEEDED before certification or duplicate checks run.
     */
    public static final int MAX_CELLS = 4096;

    public enum Failure {
        NONE,
        INVALID_INPUT,
        BUNDLE_PREFLIGHT_MISMATCH,
        SLICE_NOT_CERTIFIED,
        WRITE_LIMIT_EXCEEDED,
        DUPLICATE_WRITE_CELL
    }

    public record Cell(int x, int y, int z) implements Comparable<Cell> {
        @Override
        public int compareTo(Cell other) {
            int cmp = Integer.compare(x, other.x);
            if (cmp == 0) {
                cmp = Integer.compare(z, other.z);
            }
            if (cmp == 0) {
                cmp = Integer.compare(y, other.y);
            }
            return cmp;
        }
    }

    /** A demand is present exactly when the failure is NONE. */
    public record Result(Optional<ArchivedChunkWriteCellDemand> demand, Failure failure) {
        public Result {
            // Null components throw NullPointerException before the pairing of demand and failure
            // is checked.
            Objects.requireNonNull(demand, "demand");
            Objects.requireNonNull(failure, "failure");
            if (demand.isPresent() != (failure == Failure.NONE)) {
                throw new IllegalArgumentException("INVALID_WRITE_CELL_DEMAND_RESULT");
            }
        }
    }

    private final VerifiedRoadPlanBundle sourceBundle;
    private final PreparedChunkSlice sourceSlice;
    private final String dimension;
    private final ChunkKey chunk;
    private final List<Cell> cells;
    private final String rootSha256;

    private ArchivedChunkWriteCellDemand(VerifiedRoadPlanBundle sourceBundle,
                                         PreparedChunkSlice sourceSlice,
                                         List<Cell> cells) {
        this.sourceBundle = sourceBundle;
        this.sourceSlice = sourceSlice;
        dimension = sourceSlice.dimension();
        chunk = sourceSlice.chunk();
        // Copied once here, so the list that is hashed below is the same list cells() returns.
        this.cells = List.copyOf(cells);
        // The order of the put calls defines the root, so reordering or adding a field changes
        // every root produced.
        CanonicalSha256 root = new CanonicalSha256("dtc-road-network:archived-chunk-write-cell-demand:v1")
                .put(sourceBundle.manifest().rootSha256())
                .put(sourceBundle.archivePreflight().rootSha256())
                .put(sourceSlice.planRootSha256())
                .put(sourceSlice.rootSha256())
                .put(sourceSlice.protectionMaskRootSha256())
                .put(dimension)
                .put(chunk.x())
                .put(chunk.z())
                .put(this.cells.size());
        // Coordinates go in as x, y, z per cell, while the cells themselves follow the x, z, y
        // sort order.
        this.cells.forEach(cell -> root.put(cell.x()).put(cell.y()).put(cell.z()));
        rootSha256 = root.finish();
    }

    /** Checks bundle preflight, write limit, slice certification and duplicate cells; no block data is copied. */
    public static Result validate(VerifiedRoadPlanBundle bundle, PreparedChunkWorkPackage prepared) {
        if (bundle == null || prepared == null) {
            return reject(Failure.INVALID_INPUT);
        }
        // The preflight must agree with the manifest, archive and palette before any
        // slice-specific check is trusted.
        if (!bundle.archivePreflight().matches(
                bundle.manifest(), bundle.chunkArchive(), bundle.materialPalette())) {
            return reject(Failure.BUNDLE_PREFLIGHT_MISMATCH);
        }
        PreparedChunkSlice slice = prepared.slice();
        // Counted on the raw writes, duplicates included, so no cell set is built for an oversized
        // slice.
        if (slice.writes().size() > MAX_CELLS) {
            return reject(Failure.WRITE_LIMIT_EXCEEDED);
        }
        // Any single mismatch here, whether preflight, dimension, plan root or protection mask
        // root, yields the same SLICE_NOT_CERTIFIED failure.
        if (!bundle.archivePreflight().matchesSlice(slice)
                || !bundle.manifest().dimension().equals(slice.dimension())
                || !bundle.manifest().chunkPlanRootSha256().equals(slice.planRootSha256())
                || !prepared.protectionMask().rootSha256().equals(slice.protectionMaskRootSha256())) {
            return reject(Failure.SLICE_NOT_CERTIFIED);
        }
        TreeSet<Cell> sorted = new TreeSet<>();
        for (PreparedBlockWrite write : slice.writes()) {
            // add returns false when compareTo finds an equal cell already present, so the first
            // repeated coordinate ends validation.
            if (!sorted.add(new Cell(write.x(), write.y(), write.z()))) {
                return reject(Failure.DUPLICATE_WRITE_CELL);
            }
        }
        if (sorted.size() != slice.writes().size()) {
            return reject(Failure.DUPLICATE_WRITE_CELL);
        }
        // Copying the TreeSet yields the cells in x, z, y order for the demand.
        return new Result(Optional.of(new ArchivedChunkWriteCellDemand(
                bundle, slice, List.copyOf(sorted))), Failure.NONE);
    }

    private static Result reject(Failure failure) {
        return new Result(Optional.empty(), failure);
    }

    public String dimension() { return dimension; }
    public ChunkKey chunk() { return chunk; }
    /** X-major, then Z, then Y order. */
    public List<Cell> cells() { return cells; }
    public int cellCount() { return cells.size(); }
    public String bundleManifestRootSha256() { return sourceBundle.manifest().rootSha256(); }
    public String archivePreflightRootSha256() { return sourceBundle.archivePreflight().rootSha256(); }
    public String planRootSha256() { return sourceSlice.planRootSha256(); }
    public String sliceRootSha256() { return sourceSlice.rootSha256(); }
    public String protectionMaskRootSha256() { return sourceSlice.protectionMaskRootSha256(); }
    public String rootSha256() { return rootSha256; }

    public boolean issuedFor(VerifiedRoadPlanBundle probe) {
        // Requires the very same bundle object, then re-checks the slice match, chunk presence,
        // dimension and plan root against the probe's current state.
        return sourceBundle == probe
                && probe.archivePreflight().matchesSlice(sourceSlice)
                && probe.chunkArchive().contains(chunk)
                && probe.manifest().dimension().equals(dimension)
                && probe.manifest().chunkPlanRootSha256()
                .equals(sourceSlice.planRootSha256());
    }

    public boolean issuedFor(VerifiedRoadPlanBundle bundleProbe,
                             PreparedChunkSlice sliceProbe) {
        // Reference identity only: an equal but separately built bundle or slice returns false.
        return sourceBundle == bundleProbe && sourceSlice == sliceProbe;
    }

    /** Write demand is neither edit authority, native-protection proof, nor a writer. */
    public boolean materializationAuthorized() { return false; }
    /**
     * Returns false no matter which checks validate passed.
     */
    public boolean nativeSafetyProved() { return false; }
}
