/*
 * Turns an ocean relay span demand into a bounded list of world cells to observe around each
 * interior relay joint, where one span ends and the next begins. compile first checks relay and
 * work budgets. It then walks a box around each joint, merging per-position observation flags into
 * a sorted map and collecting the chunk of each column. It fails fast on any cell, chunk or
 * coordinate limit. The resulting Demand re-derives its per-chunk index, checks it against the
 * chunk list, and seals everything under one digest.
 */
package com.ixnovik.roadnetwork.planning.ocean;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.TreeSet;

/** Compiles all bounded observations required around the interior joints of a relay span demand. */
public final class OceanRelayJointProbeDemandCompiler {
    /**
     * Bit flags for a cell's observation kinds; compile merges them per position, and Cell.mask
     * rebuilds them for the digest, so changing a value changes every Demand root.
     */
    private static final int DECK = 1 << 0;
    private static final int SEABED_SEARCH_COLUMN = 1 << 1;
    private static final int PROTECTION = 1 << 2;
    private static final int HEADROOM_FOOTPRINT = 1 << 3;

    /** Bounds deck width, protection, and fixed vertical probes around each interior relay joint. */
    public record Policy(
            int deckHalfWidthBlocks,
            int protectionMarginBlocks,
            int alongProtectionRadiusBlocks,
            int seabedProbeDepthBlocks,
            int headroomBlocks) {
        /**
         * Mixed into rootSha256, so changing any field or the format yields a different policy
         * root.
         */
        public static final int FORMAT_VERSION = 1;

        /**
         * Each range check rejects with the same message, so callers cannot tell which field
         * failed.
         */
        public Policy {
            if (deckHalfWidthBlocks < 1 || deckHalfWidthBlocks > 15)
                throw new IllegalArgumentException("INVALID_OCEAN_RELAY_JOINT_PROBE_POLICY");
            if (protectionMarginBlocks < 1 || protectionMarginBlocks > 4)
                throw new IllegalArgumentException("INVALID_OCEAN_RELAY_JOINT_PROBE_POLICY");
            if (alongProtectionRadiusBlocks < 1 || alongProtectionRadiusBlocks > 4)
                throw new IllegalArgumentException("INVALID_OCEAN_RELAY_JOINT_PROBE_POLICY");
            if (seabedProbeDepthBlocks < 1 || seabedProbeDepthBlocks > 256)
                throw new IllegalArgumentException("INVALID_OCEAN_RELAY_JOINT_PROBE_POLICY");
            if (headroomBlocks < 1 || headroomBlocks > 16)
                throw new IllegalArgumentException("INVALID_OCEAN_RELAY_JOINT_PROBE_POLICY");
        }

        /** Default joint geometry envelope. */
        public static Policy defaults() {
            // With these values one joint spans 11 lateral columns (2*(3+2)+1), 3 along-track rows
            // and 103 vertical levels (96 below, the deck level, 6 above).
            return new Policy(3, 2, 1, 96, 6);
        }

        public String rootSha256() {
            return new CanonicalSha256("dtc-road-network:ocean-relay-joint-probe-policy:v1")
                    .put((long) FORMAT_VERSION).put(deckHalfWidthBlocks).put(protectionMarginBlocks)
                    .put(alongProtectionRadiusBlocks).put(seabedProbeDepthBlocks)
                    .put(headroomBlocks).finish();
        }
    }

    /**
     * Budgets checked by compile; maxRelays may be 0, which makes compile reject every source with
     * at least one relay.
     */
    public record Limits(int maxRelays, int maxCells, int maxChunks, long maxWorkUnits) {
        public static final int FORMAT_VERSION = 1;
        public static final int HARD_MAX_CELLS = 500_000;
        public static final int HARD_MAX_CHUNKS = 16_384;
        public static final long HARD_MAX_WORK_UNITS = 2_000_000L;

        public Limits {
            if (maxRelays < 0 || maxRelays > 8190)
                throw new IllegalArgumentException("INVALID_OCEAN_RELAY_JOINT_PROBE_LIMITS");
            if (maxCells < 1 || maxCells > HARD_MAX_CELLS)
                throw new IllegalArgumentException("INVALID_OCEAN_RELAY_JOINT_PROBE_LIMITS");
            if (maxChunks < 1 || maxChunks > HARD_MAX_CHUNKS)
                throw new IllegalArgumentException("INVALID_OCEAN_RELAY_JOINT_PROBE_LIMITS");
            if (maxWorkUnits < 1L || maxWorkUnits > HARD_MAX_WORK_UNITS)
                throw new IllegalArgumentException("INVALID_OCEAN_RELAY_JOINT_PROBE_LIMITS");
        }

        public static Limits defaults() {
            // At 3399 work units per relay under default Policy, a work budget of 300000 admits at
            // most 88 relays, well under maxRelays.
            return new Limits(1_024, 250_000, 2_048, 300_000L);
        }

        public String rootSha256() {
            return new CanonicalSha256("dtc-road-network:ocean-relay-joint-probe-limits:v1")
                    .put((long) FORMAT_VERSION).put(maxRelays).put(maxCells).put(maxChunks).put(maxWorkUnits).finish();
        }
    }

    /**
     * NONE is the only value paired with a present Demand in Result.
     */
    public enum Failure {
        NONE,
        INVALID_SOURCE,
        NO_RELAY_JOINTS,
        RELAY_LIMIT_EXCEEDED,
        WORK_LIMIT_EXCEEDED,
        CELL_LIMIT_EXCEEDED,
        CHUNK_LIMIT_EXCEEDED,
        COORDINATE_OUT_OF_BOUNDS
    }

    /** Protection observation is mandatory for every cell. */
    public record Cell(RoadPosition position, boolean needsDeckObservation,
            boolean needsSeabedSearchColumnObservation, boolean needsProtectionObservation,
            boolean needsHeadroomFootprintObservation) {
        /**
         * The check requires protection, forbids deck together with seabed search, and forbids
         * headroom alongside either of them; compile only ever builds cells with protection set.
         */
        public Cell {
            Objects.requireNonNull(position, "position");
            if (!(needsProtectionObservation
                    && (!needsDeckObservation || !needsSeabedSearchColumnObservation)
                    && (!needsHeadroomFootprintObservation
                            || (!needsDeckObservation && !needsSeabedSearchColumnObservation))))
                throw new IllegalArgumentException("INVALID_OCEAN_RELAY_JOINT_PROBE_CELL");
        }

        /**
         * PROTECTION is always set because the constructor requires it.
         */
        private int mask() {
            return (needsDeckObservation ? DECK : 0)
                    | (needsSeabedSearchColumnObservation ? SEABED_SEARCH_COLUMN : 0)
                    | PROTECTION
                    | (needsHeadroomFootprintObservation ? HEADROOM_FOOTPRINT : 0);
        }
    }

    /** Extraction authorization only; no source is authenticated or materialized. */
    public static final class Demand {
        /**
         * Mixed into the demand digest together with a version-tagged domain string.
         */
        public static final int FORMAT_VERSION = 2;
        private final OceanRelaySpanDemand source;
        private final Policy policy;
        private final Limits limits;
        private final List<RoadPosition> relayJoints;
        private final List<Cell> cells;
        private final List<ChunkKey> chunks;
        private final Map<ChunkKey, List<Cell>> cellsByChunk;
        private final long workUnits;
        private final String rootSha256;

        private Demand(OceanRelaySpanDemand source, Policy policy, Limits limits,
                List<RoadPosition> relayJoints, List<Cell> cells, List<ChunkKey> chunks, long workUnits) {
            this.source = Objects.requireNonNull(source, "source");
            this.policy = Objects.requireNonNull(policy, "policy");
            this.limits = Objects.requireNonNull(limits, "limits");
            // Copies make the exposed lists immutable, so later changes to the builder lists from
            // compile cannot alter an issued Demand.
            this.relayJoints = List.copyOf(relayJoints);
            this.cells = List.copyOf(cells);
            this.chunks = List.copyOf(chunks);
            // Regroups cells by the chunk containing each x/z; the TreeMap sorts chunks the same
            // way compile's TreeSet did.
            var grouped = new TreeMap<ChunkKey, ArrayList<Cell>>();
            for (var cell : this.cells)
                grouped.computeIfAbsent(ChunkKey.containing(cell.position().x(), cell.position().z()),
                        ignored -> new ArrayList<>()).add(cell);
            // The chunk list must equal exactly the set of chunks that cells fall in, in sorted
            // order; an extra, missing or reordered chunk rejects construction.
            if (!List.copyOf(grouped.keySet()).equals(this.chunks))
                throw new IllegalArgumentException("INCOMPLETE_OCEAN_RELAY_PROBE_CHUNK_INDEX");
            var sortedChunks = new TreeMap<ChunkKey, List<Cell>>();
            grouped.forEach((chunk, chunkCells) -> sortedChunks.put(chunk, List.copyOf(chunkCells)));
            // Map.copyOf drops the sorted order, which is fine because this map only serves
            // lookups by cellsInChunk.
            this.cellsByChunk = Map.copyOf(sortedChunks);
            this.workUnits = workUnits;
            // The digest covers the source, policy and limits roots, the work figure, and each
            // list preceded by its size, so moving an item between lists changes the root.
            var digest = new CanonicalSha256("dtc-road-network:ocean-relay-joint-probe-demand:v2")
                    .put((long) FORMAT_VERSION).put(source.rootSha256()).put(policy.rootSha256())
                    .put(limits.rootSha256()).put(workUnits).put(this.relayJoints.size());
            this.relayJoints.forEach(position -> digest.put(position.canonicalToken()));
            digest.put(this.cells.size());
            // Each cell contributes its position token and its flag mask, so changing only a
            // cell's observation kinds still changes the root.
            this.cells.forEach(cell -> digest.put(cell.position().canonicalToken()).put(cell.mask()));
            digest.put(this.chunks.size());
            this.chunks.forEach(chunk -> digest.put(chunk.x()).put(chunk.z()));
            rootSha256 = digest.finish();
        }

        public String sourceRootSha256() {
            return source.rootSha256();
        }

        /**
         * Reference identity: only the exact source instance matches, not an equal or re-read
         * copy.
         */
        public boolean issuedFor(OceanRelaySpanDemand candidate) {
            return source == candidate;
        }

        public Policy policy() {
            return policy;
        }

        public Limits limits() {
            return limits;
        }

        public List<RoadPosition> relayJoints() {
            return relayJoints;
        }

        public List<Cell> cells() {
            return cells;
        }

        public List<ChunkKey> chunks() {
            return chunks;
        }

        /** Returns the cells requested in the given chunk, or an empty list. */
        public List<Cell> cellsInChunk(ChunkKey chunk) {
            // Chunks outside the demand yield an immutable empty list rather than null.
            return cellsByChunk.getOrDefault(Objects.requireNonNull(chunk, "chunk"), List.of());
        }

        public int cellCount() {
            return cells.size();
        }

        public int chunkCount() {
            return chunks.size();
        }

        public long workUnits() {
            return workUnits;
        }

        public String rootSha256() {
            return rootSha256;
        }

        /**
         * These flags are fixed false: a Demand only lists what to observe and grants no loading,
         * writing or materialization.
         */
        public boolean sourceAuthenticated() {
            return false;
        }

        public boolean safetyVerified() {
            return false;
        }

        public boolean mayLoadChunks() {
            return false;
        }

        public boolean worldWriteAuthorized() {
            return false;
        }

        public boolean materializationAuthorized() {
            return false;
        }
    }

    public record Result(Optional<Demand> demand, Failure failure, long workUnits) {
        public Result {
            Objects.requireNonNull(demand, "demand");
            Objects.requireNonNull(failure, "failure");
            // Workload must be non-negative, and a Demand is present exactly when failure is NONE.
            if (workUnits < 0L || failure == Failure.NONE != demand.isPresent())
                throw new IllegalArgumentException("INVALID_OCEAN_RELAY_JOINT_PROBE_RESULT");
        }

        public boolean prepared() {
            return demand.isPresent();
        }
    }

    /**
     * Null policy or limits throw, while a null source is reported as INVALID_SOURCE; every
     * rejection returns an empty Demand.
     */
    public Result compile(OceanRelaySpanDemand rawSource, Policy policy, Limits limits) {
        Objects.requireNonNull(policy, "policy");
        Objects.requireNonNull(limits, "limits");
        if (rawSource == null) return rejected(Failure.INVALID_SOURCE, 0L);
        var source = rawSource;
        int relayCount = source.relayCount();
        if (relayCount < 1) return rejected(Failure.NO_RELAY_JOINTS, 0L);
        if (relayCount > limits.maxRelays()) return rejected(Failure.RELAY_LIMIT_EXCEEDED, 0L);
        // Work is the relay count times the box volume per joint; multiplyExact throws
        // ArithmeticException instead of wrapping if the product overflows a long.
        long work = Math.multiplyExact(relayCount, Math.multiplyExact(
                2L * (policy.deckHalfWidthBlocks() + policy.protectionMarginBlocks()) + 1L,
                Math.multiplyExact(2L * policy.alongProtectionRadiusBlocks() + 1L,
                        (long) policy.seabedProbeDepthBlocks() + policy.headroomBlocks() + 1L)));
        // Rejected before any cell is built, and the computed work is still reported.
        if (work > limits.maxWorkUnits()) return rejected(Failure.WORK_LIMIT_EXCEEDED, work);
        // Equal start and end z means the span runs along x; otherwise the along-track axis is z.
        boolean xAxis = source.start().z() == source.end().z();
        // direction is +1 or -1 along the run, or 0 if the compared coordinates are equal.
        int direction = Integer.signum(xAxis
                ? source.end().x() - source.start().x()
                : source.end().z() - source.start().z());
        // Keyed by canonical position order, so a cell shared by neighbouring joints is stored
        // once and the cell list comes out sorted.
        var masks = new TreeMap<RoadPosition, Integer>(RoadPosition.CANONICAL_ORDER);
        var chunks = new TreeSet<ChunkKey>();
        var joints = new ArrayList<RoadPosition>(relayCount);
        // Lateral reach covers the deck half width plus the protection margin on each side.
        int lateral = policy.deckHalfWidthBlocks() + policy.protectionMarginBlocks();
        // Span 0 is skipped: joints are the starts of spans 1 onward, so n spans give n-1 joints.
        for (int spanIndex = 1; spanIndex < source.spans().size(); spanIndex++) {
            var joint = source.spans().get(spanIndex).start();
            joints.add(joint);
            for (int along = -policy.alongProtectionRadiusBlocks(); along <= policy.alongProtectionRadiusBlocks(); along++) {
                for (int off = -lateral; off <= lateral; off++) {
                    // Along x: x moves with the travel direction and z with the lateral offset;
                    // along z, x moves against the offset. Example: x-axis run, direction +1,
                    // joint (100,64,200), along -1, off 2 gives x 99, z 202.
                    long x = joint.x() + (xAxis ? (long) direction * along : -(long) direction * off);
                    long z = joint.z() + (xAxis ? (long) direction * off : (long) direction * along);
                    // Coordinates are computed as longs so the bound check sees values that would
                    // not fit an int.
                    if (Math.abs(x) > 60_000_000L || Math.abs(z) > 60_000_000L)
                        return rejected(Failure.COORDINATE_OUT_OF_BOUNDS, work);
                    for (int dy = -policy.seabedProbeDepthBlocks(); dy <= policy.headroomBlocks(); dy++) {
                        long rawY = (long) joint.y() + dy;
                        // Only extreme joint heights can push y past int range, since dy stays
                        // between -256 and 16.
                        if (rawY < Integer.MIN_VALUE || rawY > Integer.MAX_VALUE)
                            return rejected(Failure.COORDINATE_OUT_OF_BOUNDS, work);
                        var position = new RoadPosition(joint.dimension(),
                                (int) x, (int) rawY, (int) z);
                        // Every probed cell needs protection; deck and seabed flags only apply on
                        // the centre row across the deck width.
                        int mask = PROTECTION;
                        // For a deck half width of 3, offsets -3..3 at along 0 get deck at dy 0
                        // and seabed search below it, while offsets ±4 and ±5 stay
                        // protection-only.
                        if (along == 0 && Math.abs(off) <= policy.deckHalfWidthBlocks()) {
                            if (dy == 0) mask |= DECK;
                            if (dy < 0) mask |= SEABED_SEARCH_COLUMN;
                        }
                        // Headroom applies above the deck width on every along-track row, not just
                        // the centre row.
                        if (dy > 0 && Math.abs(off) <= policy.deckHalfWidthBlocks()) mask |= HEADROOM_FOOTPRINT;
                        // OR-merging keeps every flag any joint asked for at a shared position.
                        masks.merge(position, mask, (left, right) -> left | right);
                        // Counted after the merge, so the limit applies to distinct positions, not
                        // to loop iterations.
                        if (masks.size() > limits.maxCells()) return rejected(Failure.CELL_LIMIT_EXCEEDED, work);
                        // All levels of a column share one chunk, so registering it once at the
                        // deepest level is enough.
                        if (dy == -policy.seabedProbeDepthBlocks()) {
                            chunks.add(ChunkKey.containing(position.x(), position.z()));
                            if (chunks.size() > limits.maxChunks()) return rejected(Failure.CHUNK_LIMIT_EXCEEDED, work);
                        }
                    }
                }
            }
        }
        // Rebuilds each Cell from its merged mask, with protection always true.
        var cells = new ArrayList<Cell>(masks.size());
        masks.forEach((position, mask) -> cells.add(new Cell(position, (mask & DECK) != 0,
                (mask & SEABED_SEARCH_COLUMN) != 0, true, (mask & HEADROOM_FOOTPRINT) != 0)));
        // Demand cross-checks this chunk set against the cells and computes the root digest.
        var demand = new Demand(source, policy, limits, joints, cells, new ArrayList<>(chunks), work);
        return new Result(Optional.of(demand), Failure.NONE, work);
    }

    /**
     * Builds a result without a Demand, keeping the work figure known at the point of rejection.
     */
    private static Result rejected(Failure failure, long work) {
        return new Result(Optional.empty(), failure, work);
    }
}
