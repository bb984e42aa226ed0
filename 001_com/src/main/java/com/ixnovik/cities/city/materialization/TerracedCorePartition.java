/*
 * Groups every cell that a compiled terraced block plan and its native payload plan touch into
 * 16-block cube cores, then hashes the sorted core keys into a root digest. derive walks chunk
 * writes, verify cells, structural protected volumes and payload part calls, and each marks the
 * cores its bounding box overlaps in a Builder that charges work units against a budget. The
 * constructor widens each core into a slice by a halo taken from the widest placement footprint,
 * and caps the total slice cells. requireNaturalCoverage later checks that captured natural
 * terrain fills every slice column without gaps, and authorizesMaterialization always returns
 * false.
 */
package com.ixnovik.cities.city.materialization;

import com.ixnovik.cities.city.terrace.execution.TerracedNativePayloadPlan;
import com.ixnovik.cities.city.terrace.execution.TerracedNativeTilePlan;
import com.ixnovik.cities.city.terrain.v2.ExactTerracedFunctionalGeometryClosure;
import com.ixnovik.cities.city.terrain.v2.ExactTerrainPatch;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;

/**
 * Deterministic non-authority partition of a compiled plan into 16x16x16 cores, each read
 * through a slice widened by a footprint-derived halo.
 */
public final class TerracedCorePartition {
    /**
     * Hashed first into the root, so any digest built under a different schema string differs.
     */
    public static final String SCHEMA = "dtc-cities:terraced-core-partition:v1";
    public static final int EDGE = 16;
    public static final int MAX_CORES = 8_192;
    public static final long MAX_WORK = 32_000_000L;
    public static final long MAX_TOTAL_SLICE_CELLS = 64_000_000L;

    private final NavigableMap<Key, Core> cores;
    private final String blocksRoot;
    private final String payloadRoot;
    private final String geometryRoot;
    private final String root;
    private final long work;
    private final long sliceCells;

    private TerracedCorePartition(TerracedFunctionalBlockPlan plan,
                                  TerracedNativePayloadPlan payload,
                                  Builder builder) {
        blocksRoot = plan.rootSha256();
        payloadRoot = payload.rootSha256();
        geometryRoot = plan.geometry().rootSha256();
        TreeMap<Key, Core> ordered = new TreeMap<>();
        long cells = 0L;
        // The halo is one more than the widest footprint radius, and the radius starts at 1, so
        // the halo is at least 2. For example, radius 3 gives halo 4, a slice edge of 24 and
        // 13,824 slice cells per core.
        int halo = Math.addExact(builder.footprintRadius, 1);
        for (Key key : builder.keys.keySet()) {
            Core core = new Core(key, halo);
            // The total is checked after each core is added, so an oversized partition fails
            // before the remaining cores are built.
            cells = Math.addExact(cells, core.sliceCellCount());
            require(cells <= MAX_TOTAL_SLICE_CELLS,
                    "Total core slice-cell budget exceeded");
            ordered.put(key, core);
        }
        cores = Collections.unmodifiableNavigableMap(ordered);
        sliceCells = cells;
        work = builder.work;

        // Digest order is fixed: schema, block root, payload root, halo, core count, then each
        // key's x, y and z in ascending key order. The same inputs therefore always give the same
        // hex root.
        Digest root = new Digest();
        root.text(SCHEMA);
        root.text(blocksRoot);
        root.text(payloadRoot);
        root.number(halo);
        root.number(cores.size());
        for (Key key : cores.keySet()) {
            root.number(key.x());
            root.number(key.y());
            root.number(key.z());
        }
        this.root = root.finish();
    }

    public static TerracedCorePartition derive(TerracedFunctionalBlockPlan plan,
                                               TerracedNativePayloadPlan payload) {
        Objects.requireNonNull(plan);
        Objects.requireNonNull(payload);
        // The payload must have been built from the same functional geometry as the block plan.
        require(plan.geometry().rootSha256().equals(payload.functionalGeometryRootSha256()),
                "Core partition native and functional geometry differ");
        Builder builder = new Builder();
        Map<FootprintKey, Extent> extents = new HashMap<>();

        for (TerracedFunctionalBlockPlan.CompiledChunk chunk : plan.chunks()) {
            for (TerracedFunctionalBlockPlan.BlockAction action : chunk.writes()) {
                builder.visit();
                ExactTerracedFunctionalGeometryClosure.CellPosition position =
                        action.source().position();
                // The written cell's own core is always marked, even for CLEAR writes, which add
                // no footprint.
                builder.add(position.x(), position.y(), position.z(),
                        position.x(), position.y(), position.z());
                if (action.source().disposition()
                        == ExactTerracedFunctionalGeometryClosure.CellDisposition.CLEAR) continue;
                // An absent variant maps to an empty id, so each distinct variant and rotation
                // pair computes and charges its extent only once.
                FootprintKey policy = new FootprintKey(action.variant()
                        .map(variant -> variant.id()).orElse(""),
                        action.rotation().name());
                Extent extent = extents.computeIfAbsent(policy, ignored -> extent(action, builder));
                builder.footprintRadius = Math.max(builder.footprintRadius, extent.radius());
                // The footprint box is relative to the anchor, so it is shifted to absolute
                // coordinates with overflow-checked addition.
                builder.add(Math.addExact(position.x(), extent.minX),
                        Math.addExact(position.y(), extent.minY),
                        Math.addExact(position.z(), extent.minZ),
                        Math.addExact(position.x(), extent.maxX),
                        Math.addExact(position.y(), extent.maxY),
                        Math.addExact(position.z(), extent.maxZ));
            }
            for (ExactTerracedFunctionalGeometryClosure.FunctionalCell cell : chunk.verifyCells()) {
                builder.visit();
                ExactTerracedFunctionalGeometryClosure.CellPosition position = cell.position();
                builder.add(position.x(), position.y(), position.z(),
                        position.x(), position.y(), position.z());
            }
        }

        for (ExactTerracedFunctionalGeometryClosure.ProtectedVolume volume
                : plan.geometry().protectedVolumes()) {
            // The visit is charged before the kind filter, so skipped volumes still cost one work
            // unit.
            builder.visit();
            // Only structural connected bodies (bridge flow, tunnel mass, corridor support)
            // contribute core/halo work.
            if (volume.kind() != ExactTerracedFunctionalGeometryClosure.ProtectedVolumeKind.BRIDGE_FLOW
                    && volume.kind()
                    != ExactTerracedFunctionalGeometryClosure.ProtectedVolumeKind.TUNNEL_MASS
                    && volume.kind()
                    != ExactTerracedFunctionalGeometryClosure.ProtectedVolumeKind.CORRIDOR_SUPPORT) {
                continue;
            }
            ExactTerracedFunctionalGeometryClosure.CellPosition min = volume.minimum();
            ExactTerracedFunctionalGeometryClosure.CellPosition max = volume.maximum();
            builder.add(min.x(), min.y(), min.z(), max.x(), max.y(), max.z());
        }
        for (TerracedNativeTilePlan.Chunk chunk : payload.tileChunks()) {
            for (TerracedNativePayloadPlan.PartCall part : payload.partCallsAt(chunk.x(), chunk.z())) {
                builder.visit();
                // Each payload chunk column spans 16 blocks in x and z; for example, chunk x = -1
                // covers x from -16 to -1.
                int minX = Math.multiplyExact(chunk.x(), 16);
                int minZ = Math.multiplyExact(chunk.z(), 16);
                builder.add(minX, part.worldOffsetY(), minZ,
                        Math.addExact(minX, 15),
                        part.worldMaximumY(),
                        Math.addExact(minZ, 15));
            }
        }
        // A plan and payload that mark no cores are rejected.
        require(!builder.keys.isEmpty(), "Core partition has no output");
        return new TerracedCorePartition(plan, payload, builder);
    }

    public void requireNaturalCoverage(TerracedNaturalBlockStates states) {
        Objects.requireNonNull(states);
        require(geometryRoot.equals(states.functionalGeometryRootSha256()),
                "Partition natural geometry differs");
        // One counter covers columns and intervals across all cores, so the MAX_WORK budget is
        // shared and is not reset per core.
        long traversal = 0L;
        for (Core core : cores.values()) {
            BlockPos min = core.sliceMinimum();
            BlockPos max = core.sliceMaximum();
            for (long x = min.getX(); x <= max.getX(); ++x) {
                for (long z = min.getZ(); z <= max.getZ(); ++z) {
                    require(++traversal <= MAX_WORK, "Core natural-coverage traversal budget");
                    // expectedY is the lowest y not yet known to be covered. Intervals ending at
                    // or below it are skipped, an interval starting above it leaves a gap, and
                    // otherwise coverage advances to the interval's exclusive end. For a slice y
                    // from -2 to 17, intervals [-5,4) and [4,30) advance -2 to 4 and then to 30,
                    // so the column passes.
                    long expectedY = min.getY();
                    for (ExactTerrainPatch.YInterval interval
                            : states.captured().coverage().intervalsAt((int) x, (int) z)) {
                        require(++traversal <= MAX_WORK, "Core natural-coverage interval budget");
                        if (interval.maximumYExclusive() <= expectedY) continue;
                        if (interval.minimumY() > expectedY) break;
                        expectedY = interval.maximumYExclusive();
                        if (expectedY > max.getY()) break;
                    }
                    // A column passes only if coverage reaches past the slice top. The message
                    // reports the first uncovered y.
                    require(expectedY > max.getY(), "Missing exact natural core/halo coverage at "
                            + x + "," + expectedY + "," + z);
                }
            }
        }
    }

    /**
     * Charges one plus the variant's reserved, clearance and support cell counts, or 3 when no
     * variant is present. orElseThrow requires every non-CLEAR action to carry a footprint.
     */
    private static Extent extent(TerracedFunctionalBlockPlan.BlockAction action, Builder cost) {
        cost.charge(action.variant().map(variant ->
                        1L + variant.reservedOccupiedCells().size()
                                + variant.clearanceVolume().cellCount()
                                + variant.supportFootprint().cellCount())
                .orElse(3L));
        SupplementalBlockStateContract.PlacementFootprint footprint = action.footprint()
                .orElseThrow();
        Extent extent = new Extent();
        for (BlockPos position : footprint.setCells()) extent.include(position, footprint.anchor());
        for (BlockPos position : footprint.reservationCells()) {
            extent.include(position, footprint.anchor());
        }
        for (BlockPos position : footprint.airCells()) extent.include(position, footprint.anchor());
        for (SupplementalBlockStateContract.SupportRequirement requirement
                : footprint.supportCells()) {
            extent.include(requirement.position(), footprint.anchor());
        }
        return extent;
    }

    public NavigableMap<Key, Core> cores() { return cores; }
    public String blockPlanRootSha256() { return blocksRoot; }
    public String payloadPlanRootSha256() { return payloadRoot; }
    public String rootSha256() { return root; }
    public long totalSliceCellCount() { return sliceCells; }
    public long workUnits() { return work; }
    /**
     * Always false.
     */
    public boolean authorizesMaterialization() { return false; }

    /**
     * Core index of a block: floorDiv rounds toward negative infinity, so x = -1 maps to -1, x =
     * 15 to 0, and x = 16 to 1.
     */
    public record Key(int x, int y, int z) implements Comparable<Key> {
        public static Key at(int x, int y, int z) {
            return new Key(Math.floorDiv(x, EDGE), Math.floorDiv(y, EDGE), Math.floorDiv(z, EDGE));
        }
        /**
         * Orders by x, then y, then z. This fixes the TreeMap iteration order, and the digest
         * follows that order.
         */
        @Override public int compareTo(Key other) {
            int result = Integer.compare(x, other.x);
            if (result == 0) result = Integer.compare(y, other.y);
            return result == 0 ? Integer.compare(z, other.z) : result;
        }
    }

    /**
     * One cube of EDGE blocks: min is key times 16, max is min plus 15, and the slice extends halo
     * blocks beyond both on every axis.
     */
    public static final class Core {
        private final Key key;
        private final BlockPos min;
        private final BlockPos max;
        private final BlockPos sliceMin;
        private final BlockPos sliceMax;
        private final int count;
        private Core(Key key, int halo) {
            this.key = key;
            min = new BlockPos(Math.multiplyExact(key.x, EDGE),
                    Math.multiplyExact(key.y, EDGE), Math.multiplyExact(key.z, EDGE));
            max = new BlockPos(Math.addExact(min.getX(), EDGE - 1),
                    Math.addExact(min.getY(), EDGE - 1), Math.addExact(min.getZ(), EDGE - 1));
            sliceMin = new BlockPos(Math.subtractExact(min.getX(), halo),
                    Math.subtractExact(min.getY(), halo), Math.subtractExact(min.getZ(), halo));
            sliceMax = new BlockPos(Math.addExact(max.getX(), halo),
                    Math.addExact(max.getY(), halo), Math.addExact(max.getZ(), halo));
            // An edge cap of 64 bounds the halo at 24; 262,144 is 64 cubed, so the cube check
            // holds whenever the edge check does. Halo 2 gives edge 20 and 8,000 cells.
            long edge = (long) EDGE + 2L * halo;
            require(edge > 0L && edge <= 64L && edge * edge * edge <= 262_144L,
                    "Core footprint halo exceeds bounded slice budget");
            count = Math.toIntExact(edge * edge * edge);
        }
        public Key key() { return key; }
        public BlockPos minimum() { return min; }
        public BlockPos maximum() { return max; }
        public BlockPos sliceMinimum() { return sliceMin; }
        public BlockPos sliceMaximum() { return sliceMax; }
        public int sliceCellCount() { return count; }
    }

    private record FootprintKey(String variant, String rotation) {}

    private static final class Extent {
        /**
         * Fields start at zero, so every box includes the anchor itself.
         */
        int minX; int minY; int minZ; int maxX; int maxY; int maxZ;
        void include(BlockPos position, BlockPos anchor) {
            int x = Math.subtractExact(position.getX(), anchor.getX());
            int y = Math.subtractExact(position.getY(), anchor.getY());
            int z = Math.subtractExact(position.getZ(), anchor.getZ());
            minX = Math.min(minX, x); minY = Math.min(minY, y); minZ = Math.min(minZ, z);
            maxX = Math.max(maxX, x); maxY = Math.max(maxY, y); maxZ = Math.max(maxZ, z);
        }
        /**
         * The largest offset magnitude on any axis. For example, min offsets (-2,0,-1) and max
         * offsets (1,3,0) give radius 3.
         */
        int radius() {
            return Math.max(Math.max(Math.max(-minX, -minY), -minZ),
                    Math.max(Math.max(maxX, maxY), maxZ));
        }
    }

    private static final class Builder {
        /**
         * Used as a sorted set of marked cores; only the keys matter.
         */
        final Map<Key, Boolean> keys = new TreeMap<>();
        long work;
        int footprintRadius = 1;
        void visit() { charge(1L); }
        void charge(long cost) {
            // Comparing against MAX_WORK minus work keeps the running total from overflowing.
            require(cost >= 0L && cost <= MAX_WORK - work, "Core partition work budget");
            work += cost;
        }
        void add(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
            Key min = Key.at(minX, minY, minZ);
            Key max = Key.at(maxX, maxY, maxZ);
            // Long counters keep the loop from wrapping at the int limit. Each core in the box
            // costs a unit, even one already marked.
            for (long x = min.x; x <= max.x; ++x) for (long y = min.y; y <= max.y; ++y) {
                for (long z = min.z; z <= max.z; ++z) {
                    visit();
                    keys.put(new Key((int) x, (int) y, (int) z), Boolean.TRUE);
                    // The core count is checked after each insert, so the partition stops at
                    // MAX_CORES distinct cores.
                    require(keys.size() <= MAX_CORES, "Core partition count budget");
                }
            }
        }
    }

    private static final class Digest {
        private final MessageDigest digest;
        Digest() {
            // Every Java platform must supply SHA-256, so a missing algorithm is treated as
            // impossible.
            try { digest = MessageDigest.getInstance("SHA-256"); }
            catch (NoSuchAlgorithmException exception) { throw new AssertionError(exception); }
        }
        /**
         * Writes the int as four big-endian bytes.
         */
        void number(int value) {
            digest.update((byte) (value >>> 24));
            digest.update((byte) (value >>> 16));
            digest.update((byte) (value >>> 8));
            digest.update((byte) value);
        }
        void text(String value) {
            byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
            // The length prefix keeps adjacent strings unambiguous, so "ab"+"c" and "a"+"bc" hash
            // differently.
            number(bytes.length);
            digest.update(bytes);
        }
        /**
         * Lowercase hexadecimal of the 32-byte hash, 64 characters.
         */
        String finish() { return HexFormat.of().formatHex(digest.digest()); }
    }

    private static void require(boolean condition, String message) {
        // Every budget or consistency failure in this class surfaces as IllegalArgumentException.
        if (!condition) throw new IllegalArgumentException(message);
    }
}
