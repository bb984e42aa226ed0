/*
 * Builds an immutable, validated description of one tunnel construction partition limited to one
 * local chunk, and computes a SHA-256 local root over it. Every public constructor passes its
 * values to one private constructor. That constructor checks the hash roots, dimension, revision,
 * access footprint, curve shape and neighbor and seam fields, then sorts and checks the member
 * chunks and local cells and hashes them in that sorted order. Which domain tag and fields go into
 * the digest depends on three things: the station-partition flag, whether a fore-field root is
 * set, and whether the shape is curved. matchesLocalPhysicalCoverage compares the stored cells
 * with the tunnel claims of a verified physical slice.
 */
package com.ixnovik.roadnetwork.materialization;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.materialization.coverage.PhysicalStructureWriteCoverageBinding;
import com.ixnovik.roadnetwork.materialization.coverage.VerifiedPhysicalStructureSlice;
import com.ixnovik.roadnetwork.structure.StructureKind;
import com.ixnovik.roadnetwork.structure.physical.PhysicalStructureClaim;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

/**
 * One tunnel portal construction partition, restricted to the cells of a single
 * local chunk. Partition metadata commits to the source world, plan, physical
 * plan, manifest, dimension, route revision, station, and the exact member
 * chunks and local cells. It does not authorize any write.
 */
public final class PreparedTunnelPortalConstructionGroup {
    /**
     * Upper bound on member chunks when no portal fore-field root is set.
     */
    public static final int MAX_CHUNKS = 4;

    /**
     * Upper bound on member chunks when a fore-field root is set, which makes stationPartitionV9()
     * true.
     */
    public static final int MAX_FORE_FIELD_CHUNKS = 64;

    /**
     * Caps the number of local cells in every partition, and also caps accessBlocks in fore-field
     * partitions.
     */
    public static final int MAX_LOCAL_CELLS = 4_096;

    /** Construction stages; declaration order is the canonical cell order. */
    public enum Stage {
        UNDERBUILD,
        SHELL,
        NATURAL_CLOSURE
    }

    /**
     * Only STRAIGHT_STATION needs empty curve roots; the other two shapes need curve geometry and
     * outer boundary roots and the station-partition flag, and CURVE_CHAMBER also needs zero
     * access blocks.
     */
    public enum PartitionShape {
        STRAIGHT_STATION,
        CURVED_ROUTE_ROW,
        CURVE_CHAMBER
    }

    /**
     * One block position with its construction stage and final material; the compact constructor
     * ties the stage to the material role.
     */
    public record Cell(int x, int y, int z, Stage stage, MaterialSlot finalMaterial)
            implements Comparable<Cell> {
        public Cell {
            Objects.requireNonNull(stage, "stage");
            Objects.requireNonNull(finalMaterial, "finalMaterial");
            // NATURAL_CLOSURE is allowed exactly when the material is EXCAVATED_AIR, so a SHELL
            // cell with excavated air, or a NATURAL_CLOSURE cell with any other role, is rejected.
            final boolean natural = stage == Stage.NATURAL_CLOSURE;
            final boolean airShell = finalMaterial.role() == MaterialRole.EXCAVATED_AIR;
            if (natural != airShell) {
                throw new IllegalArgumentException("INVALID_TUNNEL_STAGE_MATERIAL");
            }
        }

        /**
         * Orders by stage, then y, z, x; an UNDERBUILD cell at y 80 sorts before a SHELL cell at y
         * 60. The material is not compared, so cells that differ only in material compare as
         * equal.
         */
        @Override
        public int compareTo(Cell other) {
            int result = Integer.compare(stage.ordinal(), other.stage.ordinal());
            if (result == 0) {
                result = Integer.compare(y, other.y);
            }
            if (result == 0) {
                result = Integer.compare(z, other.z);
            }
            if (result == 0) {
                result = Integer.compare(x, other.x);
            }
            return result;
        }
    }

    private final String groupRootSha256;
    private final String worldIdentityRootSha256;
    private final String planRootSha256;
    private final String physicalPlanRootSha256;
    private final String manifestRootSha256;
    private final String dimension;
    private final long routeRevision;
    private final int station;
    private final int innerStation;
    private final int accessBlocks;
    private final String evidencePolicyRootSha256;
    /**
     * True only for the constructors that take neighbor station data; it switches on the station
     * validation rules, the neighbor fields and the v3-or-later digest.
     */
    private final boolean stationPartitionV8;
    /**
     * An empty string means no fore-field; a non-empty value must be a SHA-256 root and makes
     * stationPartitionV9() true.
     */
    private final String portalForefieldRootSha256;
    private final PartitionShape partitionShape;
    private final String curveGeometryRootSha256;
    private final String outerBoundaryRootSha256;
    /**
     * Holds -1 when there is no previous neighbor; the same holds for nextStation.
     */
    private final int previousStation;
    private final String previousSeamRootSha256;
    private final String previousStationGroupRootSha256;
    private final ChunkKey previousStationCenterChunk;
    private final int nextStation;
    private final String nextSeamRootSha256;
    private final String nextStationGroupRootSha256;
    private final ChunkKey nextStationCenterChunk;
    private final ChunkKey localChunk;
    private final List<ChunkKey> memberChunks;
    private final List<Cell> localCells;
    /**
     * Digest over all validated fields, computed once at the end of construction.
     */
    private final String localRootSha256;

    /**
     * Builds a partition that is not a station partition and has no access footprint: innerStation
     * -1, empty evidence and fore-field roots, straight shape, no neighbors. It therefore needs at
     * least two member chunks.
     */
    public PreparedTunnelPortalConstructionGroup(
            final String groupRootSha256,
            final String worldIdentityRootSha256,
            final String planRootSha256,
            final String physicalPlanRootSha256,
            final String manifestRootSha256,
            final String dimension,
            final long routeRevision,
            final int station,
            final ChunkKey localChunk,
            final List<ChunkKey> memberChunks,
            final List<Cell> localCells) {
        this(groupRootSha256, worldIdentityRootSha256, planRootSha256,
                physicalPlanRootSha256, manifestRootSha256, dimension,
                routeRevision, station, -1, 0, "", localChunk, memberChunks,
                localCells, false, "", PartitionShape.STRAIGHT_STATION, "",
                "", -1, "", "", null, -1, "", "", null);
    }

    /**
     * Builds a partition that is not a station partition; accessBlocks 0 needs innerStation -1 and
     * an empty evidence root, and 1 to 12 needs innerStation at station plus or minus one and a
     * SHA-256 evidence root.
     */
    public PreparedTunnelPortalConstructionGroup(
            final String groupRootSha256,
            final String worldIdentityRootSha256,
            final String planRootSha256,
            final String physicalPlanRootSha256,
            final String manifestRootSha256,
            final String dimension,
            final long routeRevision,
            final int station,
            final int innerStation,
            final int accessBlocks,
            final String evidencePolicyRootSha256,
            final ChunkKey localChunk,
            final List<ChunkKey> memberChunks,
            final List<Cell> localCells) {
        this(groupRootSha256, worldIdentityRootSha256, planRootSha256,
                physicalPlanRootSha256, manifestRootSha256, dimension,
                routeRevision, station, innerStation, accessBlocks,
                evidencePolicyRootSha256, localChunk, memberChunks, localCells,
                false, "", PartitionShape.STRAIGHT_STATION, "", "", -1, "", "",
                null, -1, "", "", null);
    }

    /**
     * Builds a straight station partition with no fore-field. Each neighbor station number is
     * derived from whether its group root is empty, and the seams stay empty. A null group root
     * throws NullPointerException at isEmpty().
     */
    public PreparedTunnelPortalConstructionGroup(
            final String groupRootSha256,
            final String worldIdentityRootSha256,
            final String planRootSha256,
            final String physicalPlanRootSha256,
            final String manifestRootSha256,
            final String dimension,
            final long routeRevision,
            final int station,
            final int innerStation,
            final int accessBlocks,
            final String evidencePolicyRootSha256,
            final ChunkKey localChunk,
            final List<ChunkKey> memberChunks,
            final List<Cell> localCells,
            final String previousStationGroupRootSha256,
            final ChunkKey previousStationCenterChunk,
            final String nextStationGroupRootSha256,
            final ChunkKey nextStationCenterChunk) {
        // Example: at station 7 with a previous root and an empty next root, previousStation
        // becomes 6 and nextStation becomes -1.
        this(groupRootSha256, worldIdentityRootSha256, planRootSha256,
                physicalPlanRootSha256, manifestRootSha256, dimension,
                routeRevision, station, innerStation, accessBlocks,
                evidencePolicyRootSha256, localChunk, memberChunks, localCells,
                true, "", PartitionShape.STRAIGHT_STATION, "",
                "", previousStationGroupRootSha256.isEmpty() ? -1 : station - 1,
                "", previousStationGroupRootSha256,
                previousStationCenterChunk, nextStationGroupRootSha256.isEmpty()
                        ? -1 : station + 1, "", nextStationGroupRootSha256,
                nextStationCenterChunk);
    }

    /** Straight station partition that also binds a portal fore-field root. */
    public PreparedTunnelPortalConstructionGroup(
            final String groupRootSha256,
            final String worldIdentityRootSha256,
            final String planRootSha256,
            final String physicalPlanRootSha256,
            final String manifestRootSha256,
            final String dimension,
            final long routeRevision,
            final int station,
            final int innerStation,
            final int accessBlocks,
            final String evidencePolicyRootSha256,
            final String portalForefieldRootSha256,
            final ChunkKey localChunk,
            final List<ChunkKey> memberChunks,
            final List<Cell> localCells,
            final String previousStationGroupRootSha256,
            final ChunkKey previousStationCenterChunk,
            final String nextStationGroupRootSha256,
            final ChunkKey nextStationCenterChunk) {
        // Same derivation as the constructor above; a non-empty fore-field root switches to the v4
        // digest and allows up to 64 member chunks and 1 to 4096 access blocks.
        this(groupRootSha256, worldIdentityRootSha256, planRootSha256,
                physicalPlanRootSha256, manifestRootSha256, dimension,
                routeRevision, station, innerStation, accessBlocks,
                evidencePolicyRootSha256, localChunk, memberChunks,
                localCells, true, portalForefieldRootSha256,
                PartitionShape.STRAIGHT_STATION, "", "",
                previousStationGroupRootSha256.isEmpty() ? -1 : station - 1,
                "", previousStationGroupRootSha256,
                previousStationCenterChunk, nextStationGroupRootSha256.isEmpty()
                        ? -1 : station + 1, "", nextStationGroupRootSha256,
                nextStationCenterChunk);
    }

    /** Station partition with an explicit shape, neighbors and seams. */
    public PreparedTunnelPortalConstructionGroup(
            final String groupRootSha256,
            final String worldIdentityRootSha256,
            final String planRootSha256,
            final String physicalPlanRootSha256,
            final String manifestRootSha256,
            final String dimension,
            final long routeRevision,
            final int station,
            final int innerStation,
            final int accessBlocks,
            final String evidencePolicyRootSha256,
            final String portalForefieldRootSha256,
            final PartitionShape partitionShape,
            final String curveGeometryRootSha256,
            final String outerBoundaryRootSha256,
            final int previousStation,
            final String previousSeamRootSha256,
            final String previousStationGroupRootSha256,
            final ChunkKey previousStationCenterChunk,
            final int nextStation,
            final String nextSeamRootSha256,
            final String nextStationGroupRootSha256,
            final ChunkKey nextStationCenterChunk,
            final ChunkKey localChunk,
            final List<ChunkKey> memberChunks,
            final List<Cell> localCells) {
        // Passes every field as given, so the caller supplies the neighbor station numbers and
        // seam roots that a curved shape needs.
        this(groupRootSha256, worldIdentityRootSha256, planRootSha256,
                physicalPlanRootSha256, manifestRootSha256, dimension,
                routeRevision, station, innerStation, accessBlocks,
                evidencePolicyRootSha256, localChunk, memberChunks,
                localCells, true, portalForefieldRootSha256, partitionShape,
                curveGeometryRootSha256, outerBoundaryRootSha256,
                previousStation, previousSeamRootSha256,
                previousStationGroupRootSha256, previousStationCenterChunk,
                nextStation, nextSeamRootSha256, nextStationGroupRootSha256,
                nextStationCenterChunk);
    }

    /**
     * All validation and hashing happen here, in a fixed order. The fore-field field must be set
     * before the footprint and chunk checks, because stationPartitionV9() reads it.
     */
    private PreparedTunnelPortalConstructionGroup(
            final String groupRootSha256,
            final String worldIdentityRootSha256,
            final String planRootSha256,
            final String physicalPlanRootSha256,
            final String manifestRootSha256,
            final String dimension,
            final long routeRevision,
            final int station,
            final int innerStation,
            final int accessBlocks,
            final String evidencePolicyRootSha256,
            final ChunkKey localChunk,
            final List<ChunkKey> memberChunks,
            final List<Cell> localCells,
            final boolean stationPartitionV8,
            final String portalForefieldRootSha256,
            final PartitionShape partitionShape,
            final String curveGeometryRootSha256,
            final String outerBoundaryRootSha256,
            final int previousStation,
            final String previousSeamRootSha256,
            final String previousStationGroupRootSha256,
            final ChunkKey previousStationCenterChunk,
            final int nextStation,
            final String nextSeamRootSha256,
            final String nextStationGroupRootSha256,
            final ChunkKey nextStationCenterChunk) {
        this.groupRootSha256 = requireRoot(groupRootSha256);
        this.worldIdentityRootSha256 = requireRoot(worldIdentityRootSha256);
        this.planRootSha256 = requireRoot(planRootSha256);
        this.physicalPlanRootSha256 = requireRoot(physicalPlanRootSha256);
        this.manifestRootSha256 = requireRoot(manifestRootSha256);
        // Accepts only lowercase namespace:path identifiers of at most 256 characters; the null
        // check comes first so matches() is never called on null.
        if (dimension == null || dimension.length() > 256
                || !dimension.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
            throw new IllegalArgumentException("INVALID_TUNNEL_GROUP_DIMENSION");
        }
        this.dimension = dimension;
        // Revisions start at 1, and the station must not be negative, so -1 stays free to mean an
        // absent neighbor.
        if (routeRevision < 1L || station < 0) {
            throw new IllegalArgumentException("INVALID_TUNNEL_GROUP_REVISION");
        }
        this.routeRevision = routeRevision;
        this.station = station;
        this.portalForefieldRootSha256 = Objects.requireNonNull(
                portalForefieldRootSha256, "portalForefieldRootSha256");
        // The field must be assigned here, since stationPartitionV9() below depends on it.
        if (!this.portalForefieldRootSha256.isEmpty()
                && !CanonicalSha256.isSha256(this.portalForefieldRootSha256)) {
            throw new IllegalArgumentException("INVALID_TUNNEL_FORE_FIELD_ROOT");
        }
        // For station partitions accessBlocks must be 0 to 12, or 1 to 4096 with a fore-field.
        // Zero needs innerStation -1, a positive count needs innerStation one step from station,
        // and the evidence root must always be SHA-256. The long cast keeps the subtraction from
        // overflowing for extreme int values.
        if (stationPartitionV8) {
            if (accessBlocks < 0
                    || accessBlocks
                            > (stationPartitionV9() ? MAX_LOCAL_CELLS : 12)
                    || (accessBlocks == 0 && innerStation != -1)
                    || (accessBlocks > 0
                            && Math.abs((long) innerStation - station) != 1L)
                    || !CanonicalSha256.isSha256(evidencePolicyRootSha256)
                    || (stationPartitionV9() && accessBlocks == 0)) {
                throw new IllegalArgumentException(
                        "INVALID_V8_TUNNEL_STATION_FOOTPRINT");
            }
        } else if (accessBlocks == 0) {
            if (innerStation != -1 || !evidencePolicyRootSha256.isEmpty()) {
                throw new IllegalArgumentException("INVALID_LEGACY_TUNNEL_FOOTPRINT");
            }
        } else if (accessBlocks < 1 || accessBlocks > 12
                || Math.abs((long) innerStation - station) != 1L
                || !CanonicalSha256.isSha256(evidencePolicyRootSha256)) {
            throw new IllegalArgumentException("INVALID_TUNNEL_ACCESS_FOOTPRINT");
        }
        this.innerStation = innerStation;
        this.accessBlocks = accessBlocks;
        this.evidencePolicyRootSha256 = evidencePolicyRootSha256;
        this.stationPartitionV8 = stationPartitionV8;
        this.partitionShape = Objects.requireNonNull(partitionShape, "partitionShape");
        this.curveGeometryRootSha256 = Objects.requireNonNull(curveGeometryRootSha256,
                "curveGeometryRootSha256");
        this.outerBoundaryRootSha256 = Objects.requireNonNull(outerBoundaryRootSha256,
                "outerBoundaryRootSha256");
        // Curved means any shape other than STRAIGHT_STATION; the same test backs
        // curvePartitionV10().
        final boolean curved = partitionShape != PartitionShape.STRAIGHT_STATION;
        // The presence of curve roots must match curvature. Curved shapes need both roots as
        // SHA-256 values and the station flag, straight shapes need both roots empty, and
        // CURVE_CHAMBER cannot have access blocks. For example, CURVED_ROUTE_ROW with an empty
        // outer boundary root is rejected.
        if (curved != (!curveGeometryRootSha256.isEmpty()
                || !outerBoundaryRootSha256.isEmpty())
                || (curved && (!CanonicalSha256.isSha256(curveGeometryRootSha256)
                || !CanonicalSha256.isSha256(outerBoundaryRootSha256)
                || !stationPartitionV8))
                || (!curved && (!curveGeometryRootSha256.isEmpty()
                || !outerBoundaryRootSha256.isEmpty()))
                || (partitionShape == PartitionShape.CURVE_CHAMBER
                && accessBlocks != 0)) {
            throw new IllegalArgumentException("INVALID_CURVED_TUNNEL_GROUP_SHAPE");
        }
        this.previousStation = previousStation;
        // Curved shapes validate the seam against the neighbor station number, while straight
        // shapes must have an empty seam.
        this.previousSeamRootSha256 = curved ? optionalSeamRoot(
                previousStation, previousSeamRootSha256, previousStationGroupRootSha256)
                : requireAbsentSeam(previousSeamRootSha256);
        // The neighbor group root is empty exactly when its center chunk is null; otherwise it
        // must be a SHA-256 root.
        this.previousStationGroupRootSha256 = optionalNeighborRoot(
                previousStationGroupRootSha256, previousStationCenterChunk);
        this.previousStationCenterChunk = previousStationCenterChunk;
        this.nextStation = nextStation;
        this.nextSeamRootSha256 = curved ? optionalSeamRoot(
                nextStation, nextSeamRootSha256, nextStationGroupRootSha256)
                : requireAbsentSeam(nextSeamRootSha256);
        this.nextStationGroupRootSha256 = optionalNeighborRoot(
                nextStationGroupRootSha256, nextStationCenterChunk);
        this.nextStationCenterChunk = nextStationCenterChunk;
        // Partitions that are not station partitions cannot name neighbors, and a station
        // partition cannot name itself as a neighbor. Curved shapes need previousStation below
        // station and nextStation either negative or above it; for example, curved station 5 with
        // previous 5 fails, while next -1 passes.
        if ((!stationPartitionV8 && (!this.previousStationGroupRootSha256.isEmpty()
                || !this.nextStationGroupRootSha256.isEmpty()))
                || (stationPartitionV8
                && (this.previousStationGroupRootSha256.equals(groupRootSha256)
                || this.nextStationGroupRootSha256.equals(groupRootSha256)))
                || (curved && (previousStation >= station
                || (nextStation >= 0 && nextStation <= station)))
                || (!curved && (!previousSeamRootSha256.isEmpty()
                || !nextSeamRootSha256.isEmpty()))) {
            throw new IllegalArgumentException("INVALID_TUNNEL_STATION_NEIGHBOR");
        }
        this.localChunk = Objects.requireNonNull(localChunk, "localChunk");
        Objects.requireNonNull(memberChunks, "memberChunks");
        // Station partitions may hold a single member chunk, others need two; the maximum is 64
        // with a fore-field and 4 otherwise.
        if (memberChunks.size() < (stationPartitionV8 ? 1 : 2)
                || memberChunks.size()
                        > (stationPartitionV9() ? MAX_FORE_FIELD_CHUNKS : MAX_CHUNKS)) {
            throw new IllegalArgumentException("TUNNEL_GROUP_CHUNK_LIMIT");
        }
        // Sorts a copy by ChunkKey's natural order, so the caller's order does not change the
        // stored list or the digest, and duplicates end up next to each other.
        final ArrayList<ChunkKey> sortedMembers = new ArrayList<>(memberChunks);
        sortedMembers.sort(null);
        if (!sortedMembers.contains(localChunk)) {
            throw new IllegalArgumentException("TUNNEL_GROUP_LOCAL_CHUNK_MISSING");
        }
        for (int index = 1; index < sortedMembers.size(); index++) {
            if (sortedMembers.get(index - 1).equals(sortedMembers.get(index))) {
                throw new IllegalArgumentException("DUPLICATE_TUNNEL_GROUP_CHUNK");
            }
        }
        this.memberChunks = List.copyOf(sortedMembers);

        Objects.requireNonNull(localCells, "localCells");
        // An empty cell list is rejected, as is one longer than MAX_LOCAL_CELLS.
        if (localCells.isEmpty() || localCells.size() > MAX_LOCAL_CELLS) {
            throw new IllegalArgumentException("TUNNEL_GROUP_CELL_LIMIT");
        }
        // Cells are sorted by stage, y, z, x before the checks, and this is the order that is
        // stored and hashed.
        final ArrayList<Cell> sortedCells = new ArrayList<>(localCells);
        sortedCells.sort(null);
        final HashSet<Position> uniquePositions = new HashSet<>();
        for (int index = 0; index < sortedCells.size(); index++) {
            final Cell cell = Objects.requireNonNull(sortedCells.get(index), "cell");
            // floorDiv maps negative coordinates to the right chunk: x -1 falls in chunk -1, not
            // chunk 0. A block position that repeats, even with a different stage, throws with
            // this same message.
            if (Math.floorDiv(cell.x(), 16) != localChunk.x()
                    || Math.floorDiv(cell.z(), 16) != localChunk.z()
                    || !uniquePositions.add(new Position(cell.x(), cell.y(), cell.z()))) {
                throw new IllegalArgumentException("TUNNEL_GROUP_CELL_WRONG_CHUNK");
            }
            if (index > 0 && sortedCells.get(index - 1).equals(cell)) {
                throw new IllegalArgumentException("DUPLICATE_TUNNEL_GROUP_CELL");
            }
        }
        this.localCells = List.copyOf(sortedCells);

        // Picks the most specific domain tag: the curve tag first, then fore-field, then station,
        // then the two non-station tags that differ by whether access blocks exist.
        final CanonicalSha256 digest = new CanonicalSha256(
                curvePartitionV10()
                        ? "dtc-road-network:tunnel-construction-local-slice:v5-curve"
                        : stationPartitionV9()
                        ? "dtc-road-network:tunnel-construction-local-slice:v4-forefield"
                        : stationPartitionV8
                        ? "dtc-road-network:tunnel-construction-local-slice:v3-station"
                        : accessBlocks == 0
                        ? "dtc-road-network:tunnel-construction-local-slice:v1"
                        : "dtc-road-network:tunnel-construction-local-slice:v2")
                .put(groupRootSha256)
                .put(worldIdentityRootSha256)
                .put(planRootSha256)
                .put(physicalPlanRootSha256)
                .put(manifestRootSha256)
                .put(dimension)
                .put(routeRevision)
                .put(station);
        // Non-station partitions without access blocks leave the footprint out, so their v1 digest
        // covers only the base fields.
        if (stationPartitionV8 || accessBlocks > 0) {
            digest.put(innerStation).put(accessBlocks).put(evidencePolicyRootSha256);
        }
        if (stationPartitionV9()) {
            digest.put(this.portalForefieldRootSha256);
        }
        if (curvePartitionV10()) {
            digest.put(partitionShape.name()).put(this.curveGeometryRootSha256)
                    .put(this.outerBoundaryRootSha256).put(previousStation)
                    .put(this.previousSeamRootSha256).put(nextStation)
                    .put(this.nextSeamRootSha256);
        }
        // A 0 or 1 presence flag comes before each neighbor center's coordinates, so a missing
        // center cannot hash the same as one that is present.
        if (stationPartitionV8) {
            digest.put(this.previousStationGroupRootSha256)
                    .put(previousStationCenterChunk == null ? 0L : 1L);
            if (previousStationCenterChunk != null) {
                digest.put(previousStationCenterChunk.x())
                        .put(previousStationCenterChunk.z());
            }
            digest.put(this.nextStationGroupRootSha256)
                    .put(nextStationCenterChunk == null ? 0L : 1L);
            if (nextStationCenterChunk != null) {
                digest.put(nextStationCenterChunk.x())
                        .put(nextStationCenterChunk.z());
            }
        }
        // Each list's length is hashed before its items, which marks where one variable-length
        // section ends and the next begins.
        digest.put(localChunk.x()).put(localChunk.z()).put(sortedMembers.size());
        sortedMembers.forEach(chunk -> digest.put(chunk.x()).put(chunk.z()));
        digest.put(sortedCells.size());
        // Each cell adds its coordinates, then the names of its stage, material role and variant,
        // in sorted order.
        sortedCells.forEach(cell -> digest.put(cell.x()).put(cell.y()).put(cell.z())
                .put(cell.stage().name()).put(cell.finalMaterial().role().name())
                .put(cell.finalMaterial().variant().name()));
        this.localRootSha256 = digest.finish();
    }

    public String groupRootSha256() { return groupRootSha256; }
    public String worldIdentityRootSha256() { return worldIdentityRootSha256; }
    public String planRootSha256() { return planRootSha256; }
    public String physicalPlanRootSha256() { return physicalPlanRootSha256; }
    public String manifestRootSha256() { return manifestRootSha256; }
    public String dimension() { return dimension; }
    public long routeRevision() { return routeRevision; }
    public int station() { return station; }
    public int innerStation() { return innerStation; }
    public int accessBlocks() { return accessBlocks; }
    public String evidencePolicyRootSha256() { return evidencePolicyRootSha256; }
    public boolean stationPartitionV8() { return stationPartitionV8; }
    /**
     * Derived from the fore-field root rather than stored, so it is true exactly when that root is
     * non-empty.
     */
    public boolean stationPartitionV9() { return !portalForefieldRootSha256.isEmpty(); }
    public boolean curvePartitionV10() {
        return partitionShape != PartitionShape.STRAIGHT_STATION;
    }
    public PartitionShape partitionShape() { return partitionShape; }
    public String curveGeometryRootSha256() { return curveGeometryRootSha256; }
    public String outerBoundaryRootSha256() { return outerBoundaryRootSha256; }
    public int previousStation() { return previousStation; }
    public String previousSeamRootSha256() { return previousSeamRootSha256; }
    public String portalForefieldRootSha256() { return portalForefieldRootSha256; }
    public String previousStationGroupRootSha256() {
        return previousStationGroupRootSha256;
    }
    public ChunkKey previousStationCenterChunk() { return previousStationCenterChunk; }
    public int nextStation() { return nextStation; }
    public String nextSeamRootSha256() { return nextSeamRootSha256; }
    public String nextStationGroupRootSha256() { return nextStationGroupRootSha256; }
    public ChunkKey nextStationCenterChunk() { return nextStationCenterChunk; }
    public ChunkKey localChunk() { return localChunk; }
    public List<ChunkKey> memberChunks() { return memberChunks; }
    public List<Cell> localCells() { return localCells; }
    public String localRootSha256() { return localRootSha256; }

    /**
     * Checks that the tunnel claims of the verified physical slice for this
     * station map onto the local cells. Without access blocks the match must be
     * exact; with access blocks a missing slice or missing cells are accepted,
     * but no claimed cell may fall outside the local cells.
     */
    public boolean matchesLocalPhysicalCoverage(
            final VerifiedPhysicalStructureSlice verified) {
        // A slice for another dimension, destination chunk or physical plan never matches.
        if (verified != null
                && (!dimension.equals(verified.dimension())
                || !localChunk.equals(verified.destinationChunk())
                || !physicalPlanRootSha256.equals(
                        verified.physicalPlanRootSha256()))) {
            return false;
        }
        // A null slice is rejected only without access blocks; with access blocks the loops below
        // see no claims, and the method returns true.
        if (verified == null && accessBlocks == 0) {
            return false;
        }
        // Keyed by block position alone, so one expected cell is compared with the single claim
        // written at its position.
        final HashMap<Position, Cell> claimed = new HashMap<>();
        for (final PhysicalStructureWriteCoverageBinding binding : verified == null
                ? List.<PhysicalStructureWriteCoverageBinding>of() : verified.bindings()) {
            final PhysicalStructureClaim claim = binding.claim();
            // Skips non-tunnel claims, claims from another manifest, and claims for other
            // stations. Outside station partitions, claims for innerStation also count: with
            // station 10 and innerStation 11, claims at 11 are included.
            if (claim.structureKind() != StructureKind.TUNNEL
                    || !manifestRootSha256.equals(claim.manifestRootSha256())
                    || (station != claim.structureStation()
                    && (stationPartitionV8
                    || innerStation != claim.structureStation()))) {
                continue;
            }
            final PreparedBlockWrite write = binding.write();
            // Maps each claim role to the stage it is built in; any other role gives null, and the
            // method then returns false.
            final Stage stage = switch (claim.role()) {
                case TUNNEL_FLOOR, TUNNEL_BOX_FOUNDATION,
                    TUNNEL_FORE_FIELD_FOUNDATION -> Stage.UNDERBUILD;
                case TUNNEL_SIDE_LINING, TUNNEL_ROOF_LINING,
                    TUNNEL_PORTAL_RING, TUNNEL_BOX_PORTAL_RING,
                    TUNNEL_FORE_FIELD_SHELL, TUNNEL_LIGHT -> Stage.SHELL;
                case TUNNEL_INTERIOR -> Stage.NATURAL_CLOSURE;
                default -> null;
            };
            // Fails on an unmapped role, on a stage that disagrees with the excavated-air
            // material, or when two claims write the same position, since put then returns the
            // earlier cell.
            if (stage == null
                    || (stage == Stage.NATURAL_CLOSURE)
                            != (write.materialSlot().role() == MaterialRole.EXCAVATED_AIR)
                    || claimed.put(new Position(write.x(), write.y(),
                    write.z()), new Cell(write.x(), write.y(), write.z(),
                    stage, write.materialSlot())) != null) {
                return false;
            }
        }
        // Without access blocks the claims must cover exactly as many positions as there are local
        // cells.
        if (accessBlocks == 0 && claimed.size() != localCells.size()) {
            return false;
        }
        // Removes each expected position from the map. A claimed cell must equal the expected one,
        // including its material; a missing claim is allowed only with access blocks.
        for (final Cell expected : localCells) {
            final Cell actual = claimed.remove(new Position(
                    expected.x(), expected.y(), expected.z()));
            if ((actual != null && !expected.equals(actual))
                    || (actual == null && accessBlocks == 0)) {
                return false;
            }
        }
        // Any claims left over lie outside the local cells, so the match fails.
        return claimed.isEmpty();
    }

    /** This group never authorizes writes. */
    public boolean writeAuthorized() {
        return false;
    }

    /**
     * Block coordinates used as a map and set key, without stage or material.
     */
    private record Position(int x, int y, int z) {
    }

    /**
     * Rejects any value that CanonicalSha256.isSha256 does not accept; mandatory roots cannot be
     * empty.
     */
    private static String requireRoot(final String value) {
        if (!CanonicalSha256.isSha256(value)) {
            throw new IllegalArgumentException("INVALID_TUNNEL_GROUP_ROOT");
        }
        return value;
    }

    /**
     * An empty value must come with a null center, and a non-empty one with a center and a SHA-256
     * format.
     */
    private static String optionalNeighborRoot(
            final String value, final ChunkKey center) {
        if (value == null || value.isEmpty() != (center == null)
                || !(value.isEmpty() || CanonicalSha256.isSha256(value))) {
            throw new IllegalArgumentException("INVALID_TUNNEL_STATION_NEIGHBOR_ROOT");
        }
        return value;
    }

    /**
     * Seam root, neighbor group root and neighbor station must agree: station -1 needs both
     * strings empty, and a station of zero or more needs both non-empty with a SHA-256 seam.
     */
    private static String optionalSeamRoot(
            final int station, final String value, final String groupRoot) {
        if (value == null || groupRoot == null
                || groupRoot.isEmpty() != station < 0
                || value.isEmpty() != station < 0
                || !(value.isEmpty() || CanonicalSha256.isSha256(value))) {
            throw new IllegalArgumentException("INVALID_TUNNEL_STATION_SEAM_ROOT");
        }
        return value;
    }

    /**
     * Straight shapes need a non-null, empty seam root.
     */
    private static String requireAbsentSeam(final String value) {
        if (value == null || !value.isEmpty()) {
            throw new IllegalArgumentException("INVALID_STRAIGHT_TUNNEL_SEAM_ROOT");
        }
        return value;
    }
}
