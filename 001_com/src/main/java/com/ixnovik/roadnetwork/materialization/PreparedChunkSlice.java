/*
 * Validates and freezes one chunk's final block writes and its optional tunnel portal construction
 * groups, then derives a SHA-256 commitment over them. The constructor checks each root hash and
 * the dimension id, requires the structure proof to address the same dimension and chunk, and
 * copies and sorts the writes. It rejects any write outside the chunk and any cell written twice.
 * Groups are sorted by group root, and every group cell is matched against the final write at that
 * cell, with the proof's foundation bindings deciding one case. Lists and the root are stored only
 * after every check passes, so each instance holds validated, canonically ordered state.
 */
package com.ixnovik.roadnetwork.materialization;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.structure.physical.PhysicalStructureRole;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

public final class PreparedChunkSlice {
    /**
     * Upper bound on writes per slice. It also bounds BlockCellSet, which gets 524,288 slots at
     * this count.
     */
    public static final int MAX_BLOCK_WRITES = 262_144;

    private final String planRootSha256;
    private final String dimension;
    private final ChunkKey chunk;
    private final String materialPaletteRootSha256;
    private final String protectionMaskRootSha256;
    private final VerifiedStructureSliceSet structureProof;
    private final boolean vehicleCapable;
    /**
     * True when at least one write's material role counts as intrinsic structure material under
     * VerifiedStructureSliceSet; read through the package-private accessor.
     */
    private final boolean intrinsicStructureWrites;
    /**
     * Immutable and sorted by PreparedBlockWrite's natural order, with at most one write per cell.
     */
    private final List<PreparedBlockWrite> writes;
    /**
     * Immutable and strictly increasing by groupRootSha256.
     */
    private final List<PreparedTunnelPortalConstructionGroup> tunnelConstructionGroups;
    /**
     * Computed once in the constructor over every stored field except the structure proof object
     * itself, for which only its root is hashed.
     */
    private final String rootSha256;

    /**
     * Form for slices without construction groups; the empty group list makes the root use the v2
     * domain tag.
     */
    public PreparedChunkSlice(String planRootSha256, String dimension, ChunkKey chunk,
                              String materialPaletteRootSha256, String protectionMaskRootSha256,
                              VerifiedStructureSliceSet structureProof, boolean vehicleCapable,
                              Collection<PreparedBlockWrite> writes) {
        this(planRootSha256, dimension, chunk, materialPaletteRootSha256, protectionMaskRootSha256,
                structureProof, vehicleCapable, writes, List.of());
    }

    public PreparedChunkSlice(String planRootSha256, String dimension, ChunkKey chunk,
                              String materialPaletteRootSha256, String protectionMaskRootSha256,
                              VerifiedStructureSliceSet structureProof, boolean vehicleCapable,
                              Collection<PreparedBlockWrite> writes,
                              Collection<PreparedTunnelPortalConstructionGroup> tunnelConstructionGroups) {
        this.planRootSha256 = requireRoot(planRootSha256, "plan root");
        this.dimension = requireDimension(dimension);
        this.chunk = Objects.requireNonNull(chunk, "chunk");
        this.materialPaletteRootSha256 = requireRoot(materialPaletteRootSha256, "palette root");
        this.protectionMaskRootSha256 = requireRoot(protectionMaskRootSha256, "protection root");
        this.structureProof = Objects.requireNonNull(structureProof, "structureProof");
        // The proof must address exactly this slice; a proof for a neighbouring chunk or another
        // dimension is refused.
        if (!dimension.equals(structureProof.dimension()) || !chunk.equals(structureProof.chunk())) {
            throw new IllegalArgumentException("STRUCTURE_PROOF_ADDRESS_MISMATCH");
        }
        this.vehicleCapable = vehicleCapable;
        Objects.requireNonNull(writes, "writes");
        // An empty write set fails as well as an oversized one, so every slice has at least one
        // write.
        int size = writes.size();
        // Validate and copy a single bounded view so the write set cannot
        // change after the size check.
        if (size <= 0 || size > MAX_BLOCK_WRITES) {
            throw new IllegalArgumentException("BLOCK_WRITE_LIMIT");
        }
        ArrayList<PreparedBlockWrite> sorted = new ArrayList<>(size);
        for (PreparedBlockWrite write : writes) {
            // If iteration yields more elements than size() reported, this stops at the first
            // extra element instead of growing the copy.
            if (sorted.size() >= size) {
                throw new IllegalArgumentException("UNSTABLE_BLOCK_WRITE_INPUT");
            }
            if (sorted.size() >= MAX_BLOCK_WRITES) {
                throw new IllegalArgumentException("BLOCK_WRITE_LIMIT");
            }
            sorted.add(Objects.requireNonNull(write, "write"));
        }
        // Fewer elements than reported also fails, so the copy matches the checked size exactly.
        if (sorted.size() != size) {
            throw new IllegalArgumentException("UNSTABLE_BLOCK_WRITE_INPUT");
        }
        // A null comparator sorts by natural ordering, so the stored order and the hash do not
        // depend on the caller's order.
        sorted.sort(null);
        this.writes = List.copyOf(sorted);
        boolean intrinsicStructure = false;
        // Duplicate detection uses the compact open-addressing set sized from the write count.
        BlockCellSet cells = new BlockCellSet(this.writes.size());
        for (PreparedBlockWrite write : this.writes) {
            // floorDiv keeps negative coordinates in the right 16-block chunk: x = -1 gives chunk
            // -1, where plain division would give 0.
            if (Math.floorDiv(write.x(), 16) != chunk.x()
                    || Math.floorDiv(write.z(), 16) != chunk.z()) {
                throw new IllegalArgumentException("WRITE_OUTSIDE_SLICE_CHUNK");
            }
            // Duplicates are judged by cell alone, so two writes at one cell fail even with
            // different phases or materials.
            if (!cells.add(write.x(), write.y(), write.z())) {
                throw new IllegalArgumentException("DUPLICATE_FINAL_BLOCK_WRITE");
            }
            // OR-accumulated over all writes; one qualifying write is enough.
            intrinsicStructure |=
                    VerifiedStructureSliceSet.isIntrinsicStructureMaterial(write.materialRole());
        }
        // Example: 2000 groups pass only if none is null and all report stationPartitionV8; 5000
        // always fail; at 1024 or fewer neither nulls nor the flag are checked here, and nulls are
        // caught later.
        Objects.requireNonNull(tunnelConstructionGroups, "tunnelConstructionGroups");
        // More than 1024 groups are only admitted when every group is station-partitioned.
        if (tunnelConstructionGroups.size() > 4096
                || tunnelConstructionGroups.size() > 1024
                && tunnelConstructionGroups.stream().anyMatch(group ->
                        group == null || !group.stationPartitionV8())) {
            throw new IllegalArgumentException("TUNNEL_CONSTRUCTION_GROUP_LIMIT");
        }
        // Sorting a copy leaves the caller's collection untouched and fixes the order used for the
        // stored list and the hash.
        ArrayList<PreparedTunnelPortalConstructionGroup> sortedGroups =
                new ArrayList<>(tunnelConstructionGroups);
        sortedGroups.sort(Comparator.comparing(
                PreparedTunnelPortalConstructionGroup::groupRootSha256));
        // Lets each construction cell find its final write; the cells are already known to be
        // unique.
        HashMap<CellKey, PreparedBlockWrite> writeCells = new HashMap<>(this.writes.size());
        for (PreparedBlockWrite write : this.writes) {
            writeCells.put(new CellKey(write.x(), write.y(), write.z()), write);
        }
        // Collects cells bound to tunnel box or fore-field foundation claims, if the proof has
        // physical coverage; used only by the UNDERBUILD support case below.
        HashSet<CellKey> foundationCells = new HashSet<>();
        structureProof.physicalCoverage().ifPresent(physical -> {
            for (var binding : physical.bindings()) {
                var role = binding.claim().role();
                if (role == PhysicalStructureRole.TUNNEL_BOX_FOUNDATION
                        || role == PhysicalStructureRole.TUNNEL_FORE_FIELD_FOUNDATION) {
                    PreparedBlockWrite write = binding.write();
                    foundationCells.add(new CellKey(write.x(), write.y(), write.z()));
                }
            }
        });
        // Requiring strict increase after sorting means two groups with the same root are rejected
        // as a binding error.
        String previousGroup = null;
        HashSet<CellKey> grouped = new HashSet<>();
        for (PreparedTunnelPortalConstructionGroup group : sortedGroups) {
            Objects.requireNonNull(group, "tunnelConstructionGroup");
            // Every group must carry this slice's plan root, dimension and local chunk.
            if (!group.planRootSha256().equals(this.planRootSha256)
                    || !group.dimension().equals(this.dimension)
                    || !group.localChunk().equals(this.chunk)
                    || previousGroup != null && previousGroup.compareTo(group.groupRootSha256()) >= 0) {
                throw new IllegalArgumentException("TUNNEL_CONSTRUCTION_GROUP_BINDING");
            }
            previousGroup = group.groupRootSha256();
            for (PreparedTunnelPortalConstructionGroup.Cell construction : group.localCells()) {
                // A cell may belong to at most one construction group across the whole slice.
                if (!grouped.add(new CellKey(construction.x(), construction.y(), construction.z()))) {
                    throw new IllegalArgumentException("OVERLAPPING_TUNNEL_CONSTRUCTION_GROUPS");
                }
                // Traced stage rules: NATURAL_CLOSURE needs an EXCAVATE write; SHELL needs SUPPORT
                // or LIGHT; UNDERBUILD accepts SURFACE, or SUPPORT when the write is ROAD_SUBGRADE
                // or the cell is a foundation cell. Any other stage only needs the matching
                // material slot.
                PreparedBlockWrite write = writeCells.get(new CellKey(
                        construction.x(), construction.y(), construction.z()));
                // Each construction cell must match a final write in material
                // and in a phase permitted for its stage.
                if (write == null
                        || !write.materialSlot().equals(construction.finalMaterial())
                        || construction.stage()
                                == PreparedTunnelPortalConstructionGroup.Stage.NATURAL_CLOSURE
                        && write.phase() != WritePhase.EXCAVATE
                        || construction.stage()
                                == PreparedTunnelPortalConstructionGroup.Stage.SHELL
                        && write.phase() != WritePhase.SUPPORT
                        && write.phase() != WritePhase.LIGHT
                        || construction.stage()
                        == PreparedTunnelPortalConstructionGroup.Stage.UNDERBUILD
                        && write.phase() != WritePhase.SURFACE
                        && (write.phase() != WritePhase.SUPPORT
                        || write.materialRole() != MaterialRole.ROAD_SUBGRADE
                        && !foundationCells.contains(new CellKey(
                        construction.x(), construction.y(), construction.z())))) {
                    throw new IllegalArgumentException("TUNNEL_CONSTRUCTION_CELL_NOT_FINAL_WRITE");
                }
            }
        }
        // Groups are stored only after every group and cell passed.
        this.tunnelConstructionGroups = List.copyOf(sortedGroups);
        this.intrinsicStructureWrites = intrinsicStructure;
        // The domain tag is the first case that matches: no groups gives v2; any curve-partitioned
        // group gives v6-curves; else any station-partitioned group gives v5-stations; else any
        // group with access blocks gives v4; otherwise v3. Slices with different group kinds
        // therefore never share a hash domain.
        CanonicalSha256 hash = new CanonicalSha256(
                        sortedGroups.isEmpty()
                                ? "dtc-road-network:prepared-chunk-slice:v2"
                                : sortedGroups.stream().anyMatch(
                                        PreparedTunnelPortalConstructionGroup::curvePartitionV10)
                                ? "dtc-road-network:prepared-chunk-slice:v6-curves"
                                : sortedGroups.stream().anyMatch(
                                        PreparedTunnelPortalConstructionGroup::stationPartitionV8)
                                ? "dtc-road-network:prepared-chunk-slice:v5-stations"
                                : sortedGroups.stream().anyMatch(
                                        group -> group.accessBlocks() > 0)
                                ? "dtc-road-network:prepared-chunk-slice:v4"
                                : "dtc-road-network:prepared-chunk-slice:v3")
                .put(planRootSha256).put(dimension)
                .put(chunk.x()).put(chunk.z()).put(materialPaletteRootSha256)
                .put(protectionMaskRootSha256).put(structureProof.rootSha256())
                .put(vehicleCapable).put(this.writes.size());
        // Enum names are hashed rather than ordinals, so the root depends on constant names, not
        // their declaration order.
        this.writes.forEach(write -> hash.put(write.x()).put(write.y()).put(write.z())
                .put(write.phase().name()).put(write.materialRole().name())
                .put(write.materialVariant().name()));
        // The group count and local roots are appended only when groups exist, which matches the
        // v2 tag for the empty case.
        if (!sortedGroups.isEmpty()) {
            hash.put(sortedGroups.size());
            sortedGroups.forEach(group -> hash.put(group.localRootSha256()));
        }
        this.rootSha256 = hash.finish();
    }

    public String planRootSha256() { return planRootSha256; }
    public String dimension() { return dimension; }
    public ChunkKey chunk() { return chunk; }
    public String materialPaletteRootSha256() { return materialPaletteRootSha256; }
    public String protectionMaskRootSha256() { return protectionMaskRootSha256; }
    /**
     * Same value as structureProof().rootSha256(), exposed under the manifest name.
     */
    public String structureManifestRootSha256() { return structureProof.rootSha256(); }
    public VerifiedStructureSliceSet structureProof() { return structureProof; }
    public boolean vehicleCapable() { return vehicleCapable; }
    public List<PreparedBlockWrite> writes() { return writes; }
    public List<PreparedTunnelPortalConstructionGroup> tunnelConstructionGroups() {
        return tunnelConstructionGroups;
    }
    public String rootSha256() { return rootSha256; }

    boolean hasIntrinsicStructureWrites() {
        return intrinsicStructureWrites;
    }

    /**
     * Returns the value so field assignments can validate inline; the message names the failing
     * root.
     */
    private static String requireRoot(String value, String name) {
        if (!CanonicalSha256.isSha256(value)) {
            throw new IllegalArgumentException("invalid " + name);
        }
        return value;
    }

    /**
     * Accepts a lowercase namespace:path id of up to 256 characters; the path may contain '/', the
     * namespace may not, and a value without a colon fails.
     */
    private static String requireDimension(String value) {
        if (value == null || value.length() > 256
                || !value.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
            throw new IllegalArgumentException("INVALID_SLICE_DIMENSION");
        }
        return value;
    }

    /**
     * Value-equal coordinate triple used as a hash key for cell lookups.
     */
    private record CellKey(int x, int y, int z) {
    }

    // Open-addressing set of block cells with linear probing. The table is
    // power-of-two sized with at least two slots per write and never removes
    // entries.
    private static final class BlockCellSet {
        private final int[] xs;
        private final int[] ys;
        private final int[] zs;
        /**
         * Nonzero marks a filled slot; the coordinate arrays are read only where this is set.
         */
        private final byte[] occupied;

        /**
         * Capacity is the smallest power of two that is at least twice the write count, with a
         * minimum of 2: 3 writes need 6 and get 8. multiplyExact throws rather than wrapping.
         */
        private BlockCellSet(int expectedWrites) {
            int needed = Math.multiplyExact(expectedWrites, 2);
            int capacity = 2;
            while (capacity < needed) {
                capacity = Math.multiplyExact(capacity, 2);
            }
            xs = new int[capacity];
            ys = new int[capacity];
            zs = new int[capacity];
            occupied = new byte[capacity];
        }

        /**
         * Probing walks forward with wrap-around until it finds an empty slot or the same cell.
         * With at most expectedWrites insertions the table stays at most half full, so an empty
         * slot always ends the loop.
         */
        private boolean add(int x, int y, int z) {
            int slot = slot(x, y, z);
            while (occupied[slot] != 0) {
                if (xs[slot] == x && ys[slot] == y && zs[slot] == z) {
                    return false;
                }
                slot = (slot + 1) & (occupied.length - 1);
            }
            occupied[slot] = 1;
            xs[slot] = x;
            ys[slot] = y;
            zs[slot] = z;
            return true;
        }

        /**
         * Packs x, z and a scaled y into one 64-bit key, scrambles it with shift-xor-multiply
         * rounds and keeps the low bits. Masking works because the capacity is a power of two.
         */
        private int slot(int x, int y, int z) {
            long key = ((long) x << 32) ^ ((long) z & 0xFFFF_FFFFL)
                    ^ Integer.toUnsignedLong(y) * 0x9E37_79B9_7F4A_7C15L;
            key ^= key >>> 33;
            key *= 0xFF51_AFD7_ED55_8CCDL;
            key ^= key >>> 33;
            key *= 0xC4CE_B9FE_1A85_EC53L;
            key ^= key >>> 33;
            return (int) key & (occupied.length - 1);
        }
    }
}
