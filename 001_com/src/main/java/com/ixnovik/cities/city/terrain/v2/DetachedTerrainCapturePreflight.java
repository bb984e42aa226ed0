/*
 * Validates an exact terrain read closure and turns it into a capture plan with one TargetWork per
 * covered chunk, each holding that chunk's columns and their Y intervals. plan checks that the
 * closure is eligible and checks each chunk's carver halo against generation bounds. It then
 * groups the columns by chunk in the order the coverage yields them and builds a Plan, whose
 * record constructors enforce the ordering and budget rules. Because grouping keeps the coverage's
 * own order, plan succeeds only when chunks already arrive ascending by x then z, and columns in
 * ColumnPosition order; otherwise a record constructor throws.
 */
package com.ixnovik.cities.city.terrain.v2;

import de.calsator.world.port211.SrvPort;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.world.level.ChunkPos;

/**
 * Prepares a read closure into detached chunk inputs. Every target has its
 * carver halo checked and its columns in canonical order.
 */
public final class DetachedTerrainCapturePreflight {
    /**
     * Halo radius in chunks around each target. With 8, the halo is 17 by 17 chunks, 289 in all,
     * counting the target itself.
     */
    public static final int CARVER_HALO_CHUNKS = 8;
    public static final int HALO_DIAMETER_CHUNKS = 2 * CARVER_HALO_CHUNKS + 1;
    public static final int HALO_CHUNK_COUNT = HALO_DIAMETER_CHUNKS * HALO_DIAMETER_CHUNKS;

    private DetachedTerrainCapturePreflight() {}

    public static Plan plan(ExactTerrainReadClosure closure) {
        Objects.requireNonNull(closure, "closure");
        if (!closure.physicalCaptureEligible())
            throw new IllegalArgumentException(
                    "Detached terrain capture requires one physical closure within MAX_CELLS");
        // The LinkedHashMap keeps chunks in coverage order, which becomes the Plan's target order.
        // Seeding every chunk with an empty list lets the column pass spot a column whose chunk
        // was never listed.
        Map<ExactTerrainPatch.ChunkPosition, List<ColumnWork>> targets = new LinkedHashMap<>();
        for (ExactTerrainPatch.ChunkPosition chunk : closure.coverage().chunks()) {
            requireValidHalo(chunk.x(), chunk.z());
            targets.put(chunk, new ArrayList<>());
        }
        for (Map.Entry<ExactTerrainPatch.ColumnPosition, List<ExactTerrainPatch.YInterval>> column
                : closure.coverage().intervalsByColumn().entrySet()) {
            // A column whose chunk is not among the coverage chunks gets null here and fails the
            // whole plan.
            List<ColumnWork> chunk = targets.get(column.getKey().chunk());
            if (chunk == null)
                throw new IllegalStateException(
                        "Exact terrain coverage omitted a canonical target chunk");
            chunk.add(new ColumnWork(column.getKey(), column.getValue()));
        }
        // A chunk that received no columns makes TargetWork throw, so every covered chunk needs at
        // least one column.
        List<TargetWork> ordered = new ArrayList<>(targets.size());
        targets.forEach((chunk, columns) -> ordered.add(new TargetWork(
                new ChunkPos(chunk.x(), chunk.z()), columns)));
        // The Plan constructor throws when there are no targets or more than 512.
        return new Plan(closure.sourceDescriptor(), closure.rootSha256(), ordered);
    }

    public record ColumnWork(ExactTerrainPatch.ColumnPosition position,
            List<ExactTerrainPatch.YInterval> intervals) {
        public ColumnWork {
            Objects.requireNonNull(position, "position");
            // Copies the intervals so later changes to the caller's list do not reach the record;
            // an empty list is rejected.
            intervals = List.copyOf(Objects.requireNonNull(intervals, "intervals"));
            if (intervals.isEmpty())
                throw new IllegalArgumentException("Detached column has no Y intervals");
        }
    }

    public record TargetWork(ChunkPos chunk, List<ColumnWork> columns) {
        /**
         * Every column must lie in this chunk, and positions must rise strictly, so a repeated
         * position fails the same test as a descending one.
         */
        public TargetWork {
            Objects.requireNonNull(chunk, "chunk");
            columns = List.copyOf(Objects.requireNonNull(columns, "columns"));
            if (columns.isEmpty())
                throw new IllegalArgumentException("Detached target has no columns");
            ExactTerrainPatch.ColumnPosition previous = null;
            for (ColumnWork column : columns) {
                Objects.requireNonNull(column, "column");
                if (!column.position().chunk().equals(
                        new ExactTerrainPatch.ChunkPosition(chunk.x, chunk.z)))
                    throw new IllegalArgumentException(
                            "Detached column belongs to another target chunk");
                if (previous != null && previous.compareTo(column.position()) >= 0)
                    throw new IllegalArgumentException(
                            "Detached columns are not in canonical unique order");
                previous = column.position();
            }
        }
    }

    public record Plan(ExactTerrainSourceDescriptor sourceDescriptor,
            String readClosureRootSha256, List<TargetWork> targets) {
        public Plan {
            Objects.requireNonNull(sourceDescriptor, "sourceDescriptor");
            Objects.requireNonNull(readClosureRootSha256, "readClosureRootSha256");
            targets = List.copyOf(Objects.requireNonNull(targets, "targets"));
            // Accepts only 1 to 512 targets.
            if (targets.isEmpty() || targets.size() > 512)
                throw new IllegalArgumentException(
                        "Detached target count is outside budget");
            ChunkPos previous = null;
            for (TargetWork target : targets) {
                Objects.requireNonNull(target, "target");
                // Requires strictly ascending order by x, then z. Targets (0,5) then (1,-3) pass,
                // while (1,-3) twice fails as a duplicate.
                if (previous != null && compare(previous, target.chunk()) >= 0)
                    throw new IllegalArgumentException(
                            "Detached targets are not in canonical unique order");
                previous = target.chunk();
            }
        }
    }

    /**
     * Rejects a chunk unless it and every chunk within CARVER_HALO_CHUNKS on both axes pass
     * SrvPort.isValidChunk. Offsets are added with Math.addExact, so a coordinate near the int
     * limit fails with an IllegalArgumentException instead of wrapping. For example, chunkX =
     * Integer.MAX_VALUE - 3 overflows at offset +4.
     */
    static void requireValidHalo(int chunkX, int chunkZ) {
        if (!SrvPort.isValidChunk(chunkX, chunkZ))
            throw new IllegalArgumentException(
                    "Exact terrain target chunk is outside Minecraft generation bounds");
        for (int x = -CARVER_HALO_CHUNKS; x <= CARVER_HALO_CHUNKS; x++) {
            final int haloX;
            try {
                haloX = Math.addExact(chunkX, x);
            } catch (ArithmeticException error) {
                throw new IllegalArgumentException(
                        "Exact terrain carver halo overflows X", error);
            }
            for (int z = -CARVER_HALO_CHUNKS; z <= CARVER_HALO_CHUNKS; z++) {
                final int haloZ;
                try {
                    haloZ = Math.addExact(chunkZ, z);
                } catch (ArithmeticException error) {
                    throw new IllegalArgumentException(
                            "Exact terrain carver halo overflows Z", error);
                }
                if (!SrvPort.isValidChunk(haloX, haloZ))
                    throw new IllegalArgumentException(
                            "Exact terrain carver halo is outside Minecraft generation bounds");
            }
        }
    }

    /**
     * Orders by x, then by z; Plan uses this order for its target check.
     */
    private static int compare(ChunkPos left, ChunkPos right) {
        int x = Integer.compare(left.x, right.x);
        return x == 0 ? Integer.compare(left.z, right.z) : x;
    }
}
