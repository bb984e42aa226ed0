/*
 * Builds an immutable, hash-identified demand listing which block cells in which chunks need
 * native capture, and ties that demand to upstream root hashes and four limit sets. The
 * constructor checks every root, rejects duplicate chunk addresses, and checks each chunk against
 * the per-chunk capture limits. It then checks the summed totals against the complete limits.
 * Chunk and Cell sort and check their own contents, so counts and hashes depend only on content
 * and not on input order. A chunk-index hash covers the totals and each chunk root, and the
 * overall root folds in the revision, the upstream roots, the limit roots and that index root.
 */
package com.ixnovik.roadnetwork.structure.physical.evidence;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.structure.physical.evidence.runtime.NativeCurrentChunkEvidenceLimits;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Complete, deterministic native capture demand for a plan and all prepared writes.
 *
 * <p>This is not live world evidence. Source authentication, native chunk capture, protection
 * evidence and foreign structure occupancy evidence are not part of it, and it authorizes no
 * chunk loading, persistence, world write or materialization.</p>
 */
public final class CompleteNativeEvidenceDemand {
    /**
     * Hashed into the root as a long, so changing it changes every demand root.
     */
    public static final int FORMAT_VERSION = 1;
    /**
     * Compared against the number of distinct dimension strings across all chunks, not against the
     * chunk count.
     */
    public static final int MAX_DIMENSIONS = 512;
    /**
     * Enforced in the Chunk constructor, separately from the per-chunk native capture limits
     * checked by the outer constructor.
     */
    public static final int MAX_CELLS_PER_CHUNK = 4096;

    private final long routeRevision;
    private final String planManifestRootSha256;
    private final String chunkArchiveRootSha256;
    private final String physicalPlanRootSha256;
    private final String preparedPhysicalDemandRootSha256;
    private final String archivedWriteDemandSetRootSha256;
    private final PhysicalEvidencePolicy evidencePolicy;
    private final PhysicalEvidenceLimits evidenceLimits;
    private final NativeCurrentChunkEvidenceLimits nativeCaptureLimits;
    private final CompleteNativeEvidenceDemandLimits completeLimits;
    /**
     * Keyed by dimension then chunk key, so iteration order is fixed regardless of input order,
     * and both hashes depend on that order.
     */
    private final NavigableMap<ChunkAddress, Chunk> chunks;
    private final int dimensionCount;
    private final int cellCount;
    private final int columnCount;
    private final int intervalCount;
    private final long purposeAssignmentCount;
    private final String chunkIndexRootSha256;
    private final String rootSha256;

    /**
     * Same as the full constructor, using CompleteNativeEvidenceDemandLimits.defaults() as the
     * complete limits.
     */
    public CompleteNativeEvidenceDemand(
            long routeRevision,
            String planManifestRootSha256,
            String chunkArchiveRootSha256,
            String physicalPlanRootSha256,
            String preparedPhysicalDemandRootSha256,
            String archivedWriteDemandSetRootSha256,
            PhysicalEvidencePolicy evidencePolicy,
            PhysicalEvidenceLimits evidenceLimits,
            NativeCurrentChunkEvidenceLimits nativeCaptureLimits,
            Collection<Chunk> chunks) {
        this(routeRevision, planManifestRootSha256, chunkArchiveRootSha256, physicalPlanRootSha256,
                preparedPhysicalDemandRootSha256, archivedWriteDemandSetRootSha256, evidencePolicy,
                evidenceLimits, nativeCaptureLimits, CompleteNativeEvidenceDemandLimits.defaults(),
                chunks);
    }

    public CompleteNativeEvidenceDemand(
            long routeRevision,
            String planManifestRootSha256,
            String chunkArchiveRootSha256,
            String physicalPlanRootSha256,
            String preparedPhysicalDemandRootSha256,
            String archivedWriteDemandSetRootSha256,
            PhysicalEvidencePolicy evidencePolicy,
            PhysicalEvidenceLimits evidenceLimits,
            NativeCurrentChunkEvidenceLimits nativeCaptureLimits,
            CompleteNativeEvidenceDemandLimits completeLimits,
            Collection<Chunk> chunks) {
        // Zero and negative revisions are rejected; the smallest accepted revision is 1.
        if (routeRevision < 1) {
            throw new IllegalArgumentException("INVALID_COMPLETE_NATIVE_ROUTE_REVISION");
        }
        this.routeRevision = routeRevision;
        this.planManifestRootSha256 = requireRoot(planManifestRootSha256, "plan manifest");
        this.chunkArchiveRootSha256 = requireRoot(chunkArchiveRootSha256, "chunk archive");
        this.physicalPlanRootSha256 = requireRoot(physicalPlanRootSha256, "physical plan");
        this.preparedPhysicalDemandRootSha256 =
                requireRoot(preparedPhysicalDemandRootSha256, "prepared physical demand");
        this.archivedWriteDemandSetRootSha256 =
                requireRoot(archivedWriteDemandSetRootSha256, "archived write demand set");
        this.evidencePolicy = Objects.requireNonNull(evidencePolicy, "evidencePolicy");
        this.evidenceLimits = Objects.requireNonNull(evidenceLimits, "evidenceLimits");
        this.nativeCaptureLimits =
                Objects.requireNonNull(nativeCaptureLimits, "nativeCaptureLimits");
        this.completeLimits = Objects.requireNonNull(completeLimits, "completeLimits");
        Objects.requireNonNull(chunks, "chunks");

        // A TreeMap makes the result independent of the collection's order: the same chunks given
        // in reverse yield the same chunk list and the same root.
        TreeMap<ChunkAddress, Chunk> orderedChunks = new TreeMap<>();
        TreeSet<String> dimensions = new TreeSet<>();
        int cells = 0;
        int columns = 0;
        int intervals = 0;
        long purposeAssignments = 0;
        for (Chunk chunk : chunks) {
            Objects.requireNonNull(chunk, "chunk");
            ChunkAddress address = new ChunkAddress(chunk.dimension(), chunk.chunk());
            // putIfAbsent detects a second chunk with the same dimension and key, which is
            // rejected even when its cells differ.
            if (orderedChunks.putIfAbsent(address, chunk) != null) {
                throw new IllegalArgumentException("DUPLICATE_COMPLETE_NATIVE_CHUNK");
            }
            dimensions.add(chunk.dimension());
            int chunkColumns = chunk.columnCount();
            int chunkIntervals = chunk.intervalCount();
            // Each chunk must fit the native capture limits on its own. The error code treats a
            // failure as those limits being too low for this demand.
            if (chunk.cells().size() > nativeCaptureLimits.maxCells()
                    || chunkColumns > nativeCaptureLimits.maxColumns()
                    || chunkIntervals > nativeCaptureLimits.maxIntervals()) {
                throw new IllegalArgumentException("NATIVE_CAPTURE_LIMIT_TOO_LOW");
            }
            // addExact throws ArithmeticException on int overflow instead of wrapping, so a huge
            // input fails rather than producing a small total that passes the limit check.
            cells = Math.addExact(cells, chunk.cells().size());
            columns = Math.addExact(columns, chunkColumns);
            intervals = Math.addExact(intervals, chunkIntervals);
            purposeAssignments =
                    Math.addExact(purposeAssignments, chunk.purposeAssignmentCount());
        }
        // Aggregate limits are checked only after every chunk has passed its own checks, so
        // per-chunk errors surface first.
        if (dimensions.size() > MAX_DIMENSIONS
                || orderedChunks.size() > completeLimits.maxOutputChunks()
                || cells > completeLimits.maxMergedCells()
                || columns > completeLimits.maxMergedColumns()
                || intervals > completeLimits.maxMergedIntervals()
                || purposeAssignments > completeLimits.maxPurposeAssignments()) {
            throw new IllegalArgumentException("COMPLETE_NATIVE_EVIDENCE_LIMIT_EXCEEDED");
        }

        // Only an unmodifiable view is stored, and no other reference to orderedChunks escapes
        // once the constructor finishes.
        this.chunks = Collections.unmodifiableNavigableMap(orderedChunks);
        this.dimensionCount = dimensions.size();
        this.cellCount = cells;
        this.columnCount = columns;
        this.intervalCount = intervals;
        this.purposeAssignmentCount = purposeAssignments;
        // The index hash covers the totals first and then each chunk root, so a change to any cell
        // or count alters it.
        CanonicalSha256 indexHash =
                new CanonicalSha256("dtc-road-network:complete-native-evidence-chunk-index:v1")
                        .put(orderedChunks.size())
                        .put(dimensionCount)
                        .put(cellCount)
                        .put(columnCount)
                        .put(intervalCount)
                        .put(purposeAssignmentCount);
        // Chunk roots are appended in map order, which is the order that makes the hash
        // reproducible.
        orderedChunks.values().forEach(chunk -> indexHash.put(chunk.rootSha256()));
        chunkIndexRootSha256 = indexHash.finish();
        // The root includes each limit set's own root, so two demands with identical chunks but
        // different limits get different roots.
        rootSha256 = new CanonicalSha256("dtc-road-network:complete-native-evidence-demand:v1")
                .put((long) FORMAT_VERSION)
                .put(routeRevision)
                .put(planManifestRootSha256)
                .put(chunkArchiveRootSha256)
                .put(physicalPlanRootSha256)
                .put(preparedPhysicalDemandRootSha256)
                .put(archivedWriteDemandSetRootSha256)
                .put(evidencePolicy.rootSha256())
                .put(evidenceLimits.rootSha256())
                .put(nativeCaptureLimits.rootSha256())
                .put(completeLimits.rootSha256())
                .put(dimensionCount)
                .put(orderedChunks.size())
                .put(cellCount)
                .put(columnCount)
                .put(intervalCount)
                .put(purposeAssignmentCount)
                .put(chunkIndexRootSha256)
                .finish();
    }

    /**
     * A malformed dimension throws IllegalArgumentException and a null chunk throws
     * NullPointerException, while a valid address with no chunk returns an empty Optional.
     */
    public Optional<Chunk> slice(String dimension, ChunkKey chunk) {
        return Optional.ofNullable(chunks.get(new ChunkAddress(requireDimension(dimension),
                Objects.requireNonNull(chunk, "chunk"))));
    }

    /**
     * Returns a new unmodifiable list in dimension-then-key order on each call.
     */
    public List<Chunk> chunks() {
        return List.copyOf(chunks.values());
    }

    public int formatVersion() {
        return FORMAT_VERSION;
    }

    public long routeRevision() {
        return routeRevision;
    }

    public String planManifestRootSha256() {
        return planManifestRootSha256;
    }

    public String chunkArchiveRootSha256() {
        return chunkArchiveRootSha256;
    }

    public String physicalPlanRootSha256() {
        return physicalPlanRootSha256;
    }

    public String preparedPhysicalDemandRootSha256() {
        return preparedPhysicalDemandRootSha256;
    }

    public String archivedWriteDemandSetRootSha256() {
        return archivedWriteDemandSetRootSha256;
    }

    public PhysicalEvidencePolicy evidencePolicy() {
        return evidencePolicy;
    }

    public PhysicalEvidenceLimits evidenceLimits() {
        return evidenceLimits;
    }

    public NativeCurrentChunkEvidenceLimits nativeCaptureLimits() {
        return nativeCaptureLimits;
    }

    public CompleteNativeEvidenceDemandLimits completeLimits() {
        return completeLimits;
    }

    /**
     * Delegates to the policy, so it returns the same value that was folded into rootSha256.
     */
    public String evidencePolicyRootSha256() {
        return evidencePolicy.rootSha256();
    }

    public String evidenceLimitsRootSha256() {
        return evidenceLimits.rootSha256();
    }

    public String nativeCaptureLimitsRootSha256() {
        return nativeCaptureLimits.rootSha256();
    }

    public String completeLimitsRootSha256() {
        return completeLimits.rootSha256();
    }

    public int dimensionCount() {
        return dimensionCount;
    }

    public int chunkCount() {
        return chunks.size();
    }

    public int cellCount() {
        return cellCount;
    }

    public int columnCount() {
        return columnCount;
    }

    public int intervalCount() {
        return intervalCount;
    }

    public long purposeAssignmentCount() {
        return purposeAssignmentCount;
    }

    public String chunkIndexRootSha256() {
        return chunkIndexRootSha256;
    }

    public String rootSha256() {
        return rootSha256;
    }

    /**
     * These flags return fixed false values: holding this demand grants none of the listed
     * capabilities.
     */
    public boolean sourceAuthenticated() {
        return false;
    }

    public boolean nativeEvidenceCaptured() {
        return false;
    }

    public boolean protectionKnown() {
        return false;
    }

    public boolean foreignStructureOccupancyKnown() {
        return false;
    }

    public boolean mayLoadChunks() {
        return false;
    }

    public boolean persistenceAuthorized() {
        return false;
    }

    public boolean worldWriteAuthorized() {
        return false;
    }

    public boolean materializationAuthorized() {
        return false;
    }

    /**
     * The error code comes from the label. For example, "plan manifest" becomes
     * INVALID_COMPLETE_NATIVE_PLAN_MANIFEST_ROOT.
     */
    private static String requireRoot(String value, String label) {
        if (!CanonicalSha256.isSha256(value)) {
            throw new IllegalArgumentException("INVALID_COMPLETE_NATIVE_"
                    + label.toUpperCase(Locale.ROOT).replace(' ', '_') + "_ROOT");
        }
        return value;
    }

    /**
     * Accepts lowercase "namespace:path" strings of up to 256 characters, and the path may contain
     * slashes. For example, "ns:path/sub" passes, while "NS:path" fails on the uppercase letters
     * and "path" fails for lack of a colon.
     */
    private static String requireDimension(String dimension) {
        if (dimension == null || dimension.length() > 256
                || !dimension.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
            throw new IllegalArgumentException("INVALID_COMPLETE_NATIVE_DIMENSION");
        }
        return dimension;
    }

    /**
     * A single block position with a non-empty, duplicate-free set of purposes, stored sorted by
     * purpose name.
     */
    public record Cell(int x, int y, int z, List<PhysicalEvidencePurpose> purposes)
            implements Comparable<Cell> {
        public Cell(int x, int y, int z, List<PhysicalEvidencePurpose> purposes) {
            Objects.requireNonNull(purposes, "purposes");
            ArrayList<PhysicalEvidencePurpose> copy = new ArrayList<>(purposes.size());
            for (PhysicalEvidencePurpose purpose : purposes) {
                copy.add(Objects.requireNonNull(purpose, "purpose"));
            }
            // Sorting by name before storing makes equality, interval merging and the hash
            // independent of the order the purposes were given in.
            copy.sort(Comparator.comparing(PhysicalEvidencePurpose::name));
            // A duplicate shrinks the HashSet below the list size, so [A, A] is rejected, and so
            // is an empty list.
            if (copy.isEmpty() || new HashSet<>(copy).size() != copy.size()) {
                throw new IllegalArgumentException("INVALID_COMPLETE_NATIVE_PURPOSES");
            }
            this.x = x;
            this.y = y;
            this.z = z;
            this.purposes = List.copyOf(copy);
        }

        /**
         * Orders by x, then z, then y, so cells of one column are adjacent and ascending in y.
         * columnCount and intervalCount depend on this. Purposes are ignored, so two cells at one
         * position compare as 0.
         */
        @Override
        public int compareTo(Cell other) {
            int result = Integer.compare(x, other.x);
            if (result == 0) result = Integer.compare(z, other.z);
            if (result == 0) result = Integer.compare(y, other.y);
            return result;
        }

        /**
         * Hashes the position, the purpose count, and then each purpose name in sorted order.
         */
        public String rootSha256() {
            CanonicalSha256 hash = new CanonicalSha256(
                    "dtc-road-network:complete-native-evidence-cell:v1")
                    .put(x)
                    .put(y)
                    .put(z)
                    .put(purposes.size());
            purposes.forEach(purpose -> hash.put(purpose.name()));
            return hash.finish();
        }
    }

    /**
     * One chunk's cells, sorted by Cell order, with between 1 and MAX_CELLS_PER_CHUNK cells, each
     * lying inside that chunk.
     */
    public record Chunk(String dimension, ChunkKey chunk, List<Cell> cells)
            implements Comparable<Chunk> {
        public Chunk(String dimension, ChunkKey chunk, List<Cell> cells) {
            String validatedDimension = requireDimension(dimension);
            Objects.requireNonNull(chunk, "chunk");
            Objects.requireNonNull(cells, "cells");
            ArrayList<Cell> copy = new ArrayList<>(cells.size());
            for (Cell cell : cells) copy.add(Objects.requireNonNull(cell, "cell"));
            // A null comparator sorts by Cell.compareTo, which the adjacency checks below and the
            // count methods rely on.
            copy.sort(null);
            if (copy.isEmpty() || copy.size() > MAX_CELLS_PER_CHUNK) {
                throw new IllegalArgumentException("COMPLETE_NATIVE_CHUNK_CELL_LIMIT");
            }
            Cell previous = null;
            for (Cell cell : copy) {
                // Each cell must map back to this chunk through ChunkKey.containing on its x and
                // z.
                if (!chunk.equals(ChunkKey.containing(cell.x(), cell.z()))) {
                    throw new IllegalArgumentException("COMPLETE_NATIVE_CELL_OUTSIDE_CHUNK");
                }
                // After sorting, cells at the same position are adjacent, so comparing neighbours
                // finds them. Two cells at the same x, y and z are rejected even if their purposes
                // differ.
                if (previous != null && previous.compareTo(cell) == 0) {
                    throw new IllegalArgumentException("DUPLICATE_COMPLETE_NATIVE_CELL");
                }
                previous = cell;
            }
            this.dimension = validatedDimension;
            this.chunk = chunk;
            this.cells = List.copyOf(copy);
        }

        /**
         * Orders by dimension string and then by chunk key, matching ChunkAddress ordering.
         */
        @Override
        public int compareTo(Chunk other) {
            int result = dimension.compareTo(other.dimension);
            return result == 0 ? chunk.compareTo(other.chunk) : result;
        }

        /**
         * Counts runs of equal (x, z) in the sorted list. For example, cells at (0,5,0), (0,6,0)
         * and (1,5,0) give 2 columns.
         */
        public int columnCount() {
            int result = 0;
            Cell previous = null;
            for (Cell cell : cells) {
                if (previous == null || previous.x() != cell.x() || previous.z() != cell.z()) {
                    result++;
                }
                previous = cell;
            }
            return result;
        }

        /**
         * Starts a new interval when the column changes, y skips, or purposes differ. For example,
         * y = 5, 6 and 8 with equal purposes give 2 intervals, and giving y = 6 other purposes
         * gives 3. The 1L keeps y + 1 from overflowing at Integer.MAX_VALUE.
         */
        public int intervalCount() {
            int result = 0;
            Cell previous = null;
            for (Cell cell : cells) {
                if (previous == null || previous.x() != cell.x() || previous.z() != cell.z()
                        || previous.y() + 1L != cell.y()
                        || !previous.purposes().equals(cell.purposes())) {
                    result++;
                }
                previous = cell;
            }
            return result;
        }

        /**
         * Sums purpose list sizes as a long using addExact, so overflow throws.
         */
        public long purposeAssignmentCount() {
            long result = 0;
            for (Cell cell : cells) result = Math.addExact(result, cell.purposes().size());
            return result;
        }

        /**
         * The derived counts are recomputed on each call and hashed before the cell roots, in
         * sorted cell order.
         */
        public String rootSha256() {
            CanonicalSha256 hash = new CanonicalSha256(
                    "dtc-road-network:complete-native-evidence-chunk:v1")
                    .put(dimension)
                    .put(chunk.x())
                    .put(chunk.z())
                    .put(cells.size())
                    .put(columnCount())
                    .put(intervalCount())
                    .put(purposeAssignmentCount());
            cells.forEach(cell -> hash.put(cell.rootSha256()));
            return hash.finish();
        }
    }

    /**
     * Map key pairing a dimension with a chunk key, with the same ordering as Chunk.compareTo.
     * Record equality uses both components.
     */
    private record ChunkAddress(String dimension, ChunkKey chunk)
            implements Comparable<ChunkAddress> {
        @Override
        public int compareTo(ChunkAddress other) {
            int result = dimension.compareTo(other.dimension);
            return result == 0 ? chunk.compareTo(other.chunk) : result;
        }
    }
}
