/*
 * Computes a target first-free Y for each block column in a ring around a capital's chunk mask,
 * and checks a batch of observed columns against a work budget. The constructor turns the shape's
 * chunks into a boolean grid. targetAt uses that grid to find a column's block distance from the
 * nearest capital chunk, then blends the city level towards the column's natural level.
 * assessObserved sorts the observations, screens each one, calls targetAt for it and adds up the
 * edits. It then measures the largest planned step between cardinal neighbours. Every result
 * record holds a value exactly when its failure is NONE.
 */
package com.ixnovik.cities.city.surface;

import com.ixnovik.cities.city.model.CityChunk;
import com.ixnovik.cities.city.model.CityShape;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;

/**
 * Target surface heights for the halo ring around a capital.
 *
 * <p>Each halo column is blended from the capital's first free Y towards its natural surface as
 * its block distance from the capital mask grows. Observations must supply their natural surface,
 * hydrology, and protected-structure predicate explicitly. The quality assessment reports the
 * largest planned step between observed cardinal neighbours.</p>
 */
public final class FlatCapitalHaloTarget {

    public static final int CHUNK_SIDE = 16;

    /**
     * Eight chunks, or 128 blocks: the largest radius Budget accepts.
     */
    public static final int MAX_RADIUS_BLOCKS = 8 * CHUNK_SIDE;

    public static final int MAX_SHAPE_CHUNKS = 4_096;

    /** Maximum bounding-box cells retained for translated mask construction. */
    public static final int MAX_SHAPE_ENVELOPE_CHUNKS = 16_384;

    /**
     * 262,144 observations, which is also the upper size of a QualityPlan map.
     */
    public static final int MAX_OBSERVATIONS = 256 * 1_024;

    /** Hard upper bound for the per-column edit allowed by a budget. */
    public static final int MAX_EDIT_BLOCKS = 128;

    /**
     * World chunk coordinates of the capital's centre; the shape's chunk coordinates are offsets
     * from this point.
     */
    private final int centerChunkX;
    private final int centerChunkZ;
    private final int cityFirstFreeY;
    /**
     * Rows are indexed by z and columns by x, each offset by the minimum local chunk coordinate
     * below, so the lowest shape chunk lands at [0][0].
     */
    private final boolean[][] cityMask;
    private final int minimumLocalChunkX;
    private final int minimumLocalChunkZ;
    private final Budget budget;

    /**
     * Smallest whole-chunk halo radius that covers one and a half times the given edge relief,
     * with a minimum of one chunk.
     *
     * @return recommended whole-chunk radius, or empty above the supported hard maximum
     */
    public static OptionalInt recommendedRadiusForRelief(int calderaReliefBlocks) {
        if (calderaReliefBlocks < 0) {
            throw new IllegalArgumentException("Negative edge relief");
        }
        // The ceiling of 1.5 times the relief, raised to at least 16, then rounded up to a whole
        // chunk. Relief 20 gives ceil(30) = 30, then 30 + 15 = 45, then 45 / 16 * 16 = 32. Relief
        // 85 gives 128, which is accepted; relief 86 gives 144, which is empty. Long arithmetic
        // keeps large reliefs from overflowing.
        long required = Math.max(
            CHUNK_SIDE,
            (3L * calderaReliefBlocks + 1L) / 2L
        ) + CHUNK_SIDE - 1L;
        long radius = required / CHUNK_SIDE * CHUNK_SIDE;
        return radius <= MAX_RADIUS_BLOCKS
            ? OptionalInt.of((int) radius)
            : OptionalInt.empty();
    }

    public FlatCapitalHaloTarget(
        CityShape shape,
        int centerChunkX,
        int centerChunkZ,
        int cityFirstFreeY,
        Budget budget
    ) {
        Objects.requireNonNull(shape, "persisted capital shape");
        this.budget = Objects.requireNonNull(budget, "bounded halo budget");
        // The long cast keeps width times depth from overflowing before it is compared.
        if (
            shape.chunks().size() > MAX_SHAPE_CHUNKS
            || (long) shape.widthChunks() * shape.depthChunks()
                > MAX_SHAPE_ENVELOPE_CHUNKS
        ) {
            throw new IllegalArgumentException("Capital shape exceeds bounded halo model");
        }
        if (!budget.contains(cityFirstFreeY)) {
            throw new IllegalArgumentException("City level is outside the world height domain");
        }
        this.centerChunkX = centerChunkX;
        this.centerChunkZ = centerChunkZ;
        this.cityFirstFreeY = cityFirstFreeY;
        // An empty shape makes orElseThrow fail here, so every built instance has at least one
        // mask cell.
        this.minimumLocalChunkX = shape.chunks().stream()
            .mapToInt(CityChunk::x)
            .min()
            .orElseThrow();
        this.minimumLocalChunkZ = shape.chunks().stream()
            .mapToInt(CityChunk::z)
            .min()
            .orElseThrow();
        this.cityMask = new boolean[shape.depthChunks()][shape.widthChunks()];
        // Each chunk's offset from the minimum becomes a mask index, so width and depth must cover
        // every offset or this store goes out of bounds.
        for (var chunk : shape.chunks()) {
            cityMask[chunk.z() - minimumLocalChunkZ]
            [chunk.x() - minimumLocalChunkX] = true;
        }
    }

    public Target targetAt(int blockX, int blockZ, int naturalFirstFreeY) {
        // Rejected before any distance work, so distanceBlocks is -1 here.
        if (!budget.contains(naturalFirstFreeY)) {
            return new Target(
                Failure.OUTSIDE_WORLD_HEIGHT,
                OptionalInt.empty(),
                -1,
                0
            );
        }
        int chunkX = Math.floorDiv(blockX, CHUNK_SIDE);
        int chunkZ = Math.floorDiv(blockZ, CHUNK_SIDE);
        // The column's own chunk is part of the city, so it gets no halo target and its distance
        // is reported as 0.
        if (containsLocal(
            (long) chunkX - centerChunkX,
            (long) chunkZ - centerChunkZ
        )) {
            return new Target(Failure.INNER_CITY, OptionalInt.empty(), 0, 0);
        }

        // Radius + 1 acts as "no city chunk within reach" until a nearer candidate replaces it.
        long distance = budget.radiusBlocks() + 1L;
        // The radius rounded up to whole chunks, plus one chunk of margin. A radius of 32 gives
        // (32 + 15) / 16 + 1 = 3, so a 7 by 7 chunk window is scanned.
        int searchRadius =
            (budget.radiusBlocks() + CHUNK_SIDE - 1) / CHUNK_SIDE + 1;
        for (int dz = -searchRadius; dz <= searchRadius; dz++) {
            for (int dx = -searchRadius; dx <= searchRadius; dx++) {
                long candidateChunkX = (long) chunkX + dx;
                long candidateChunkZ = (long) chunkZ + dz;
                if (!containsLocal(
                    candidateChunkX - centerChunkX,
                    candidateChunkZ - centerChunkZ
                )) {
                    continue;
                }
                long minimumX = candidateChunkX * CHUNK_SIDE;
                long minimumZ = candidateChunkZ * CHUNK_SIDE;
                long maximumX = minimumX + CHUNK_SIDE - 1L;
                long maximumZ = minimumZ + CHUNK_SIDE - 1L;
                long outsideX = outsideDistance(
                    blockX,
                    minimumX,
                    maximumX
                );
                long outsideZ = outsideDistance(
                    blockZ,
                    minimumZ,
                    maximumZ
                );
                // Manhattan distance from the block to the candidate chunk's block square. It is
                // at least 1 because the block's own chunk was already found not to be city. A
                // result of 1 therefore cannot be beaten, and both loops stop early.
                long candidate = outsideX + outsideZ;
                if (candidate < distance) {
                    distance = candidate;
                }
                if (distance == 1L) {
                    break;
                }
            }
            if (distance == 1L) {
                break;
            }
        }
        if (distance > budget.radiusBlocks()) {
            return new Target(
                Failure.OUTSIDE_HALO,
                OptionalInt.empty(),
                -1,
                0
            );
        }
        int ringDistance = Math.toIntExact(distance);

        // Relief is compared with the radius in blocks, so at most one block of height change is
        // allowed per block of ring distance.
        long requiredChange = (long) naturalFirstFreeY - cityFirstFreeY;
        if (Math.abs(requiredChange) > budget.radiusBlocks()) {
            return new Target(
                Failure.EXCESSIVE_RELIEF,
                OptionalInt.empty(),
                ringDistance,
                0
            );
        }
        // Example with radius 32, city Y 64 and natural Y 72 (change 8). At distance 16, linear
        // and smoothstep are both 0.5, so the target is 64 + 4 = 68. At distance 8, smoothstep is
        // 0.15625 at full strength, giving 64 + round(1.25) = 65. At distance 32 the progress is
        // 1, so the target equals the natural Y.
        int targetFirstFreeY = Math.addExact(
            cityFirstFreeY,
            (int) Math.round(
                requiredChange
                    * softenedProgress(
                        ringDistance,
                        budget.radiusBlocks(),
                        Math.abs(requiredChange)
                    )
            )
        );
        // Positive means the column is raised above its natural surface; negative means it is
        // lowered.
        long signedEdit = (long) targetFirstFreeY - naturalFirstFreeY;
        // The blended target is checked again, even though both of its end points were already in
        // range.
        if (!budget.contains(targetFirstFreeY)) {
            return new Target(
                Failure.OUTSIDE_WORLD_HEIGHT,
                OptionalInt.empty(),
                ringDistance,
                0
            );
        }
        if (Math.abs(signedEdit) > budget.maxEditBlocks()) {
            return new Target(
                Failure.EXCESSIVE_EDIT,
                OptionalInt.empty(),
                ringDistance,
                0
            );
        }
        // The cast cannot truncate because the edit is bounded by maxEditBlocks, which is at most
        // 128.
        return new Target(
            Failure.NONE,
            OptionalInt.of(targetFirstFreeY),
            ringDistance,
            (int) signedEdit
        );
    }

    /**
     * Returns the ring progress: linear distance over radius, blended towards smoothstep. The
     * blend strength grows as the relief shrinks relative to the radius and is capped at full
     * smoothstep; a level ring stays linear.
     */
    private static double softenedProgress(
        int ringDistance,
        int radiusBlocks,
        long requiredChange
    ) {
        // requiredChange is the absolute relief here. Strength is 2(R - c) / c, capped at 1, so
        // relief of up to two thirds of the radius uses full smoothstep. Relief equal to the
        // radius gets zero strength and stays linear. With R = 32 and c = 24, strength is 16 / 24,
        // or about 0.67.
        double linear = ringDistance / (double) radiusBlocks;
        if (requiredChange == 0L) {
            return linear;
        }
        double smooth = linear * linear * (3.0D - 2.0D * linear);
        double strength = Math.min(
            1.0D,
            2.0D * (radiusBlocks - requiredChange)
                / (double) requiredChange
        );
        return linear + strength * (smooth - linear);
    }

    public Assessment assessObserved(List<Observation> observations) {
        Objects.requireNonNull(observations, "exact halo observations");
        if (observations.size() > MAX_OBSERVATIONS) {
            throw new IllegalArgumentException(
                "Halo observation count exceeds hard bound"
            );
        }
        // Canonicalizing here makes target, relief, and diagnostic counters independent of input order.
        var canonical = new ArrayList<>(observations);
        // The ordering covers every field, so the first failing observation in x-then-z order
        // decides which failure is reported. With duplicate positions, a copy that is wet or not
        // clear can sort first and be reported instead of DUPLICATE_OBSERVATION.
        canonical.sort(Comparator
            .comparingInt((Observation sample) -> sample.position().x())
            .thenComparingInt(sample -> sample.position().z())
            .thenComparingInt(Observation::naturalFirstFreeY)
            .thenComparing(Observation::dry)
            .thenComparing(Observation::structureClear));
        Map<Position, Integer> plannedColumns = new HashMap<>();
        Set<Position> observed = new HashSet<>();
        long totalEdits = 0L;
        int changedColumns = 0;
        for (Observation sample : canonical) {
            Objects.requireNonNull(sample, "halo observation");
            // A repeated position fails the whole batch rather than letting a later copy overwrite
            // the planned height.
            if (!observed.add(sample.position())) {
                return new Assessment(
                    Failure.DUPLICATE_OBSERVATION,
                    Optional.empty()
                );
            }
            if (!sample.dry()) {
                return new Assessment(
                    Failure.WET_TERRAIN,
                    Optional.empty()
                );
            }
            if (!sample.structureClear()) {
                return new Assessment(
                    Failure.PROTECTED_STRUCTURE,
                    Optional.empty()
                );
            }
            // Any per-column failure from targetAt ends the assessment with that same failure,
            // including INNER_CITY and OUTSIDE_HALO columns.
            var target = targetAt(
                sample.position().x(),
                sample.position().z(),
                sample.naturalFirstFreeY()
            );
            if (target.failure() != Failure.NONE) {
                return new Assessment(target.failure(), Optional.empty());
            }
            plannedColumns.put(
                sample.position(),
                target.targetFirstFreeY().orElseThrow()
            );
            if (target.editBlocks() != 0) {
                changedColumns++;
            }
            // Raises and cuts both count by their absolute value, and the assessment stops as soon
            // as the running total passes the budget.
            totalEdits = Math.addExact(
                totalEdits,
                Math.abs((long) target.editBlocks())
            );
            if (totalEdits > budget.maxTotalEditBlocks()) {
                return new Assessment(
                    Failure.TOTAL_WORK_BUDGET,
                    Optional.empty()
                );
            }
        }
        // Each unordered neighbour pair is visited once by looking only east and south. The
        // MAX_VALUE guards stop the +1 from wrapping to the opposite edge. Columns without an
        // observed neighbour add nothing to the step.
        int maximumObservedNeighborStep = 0;
        for (var entry : plannedColumns.entrySet()) {
            var position = entry.getKey();
            if (position.x() < Integer.MAX_VALUE) {
                Integer east = plannedColumns.get(
                    new Position(position.x() + 1, position.z())
                );
                if (east != null) {
                    maximumObservedNeighborStep = Math.max(
                        maximumObservedNeighborStep,
                        (int) Math.abs((long) entry.getValue() - east)
                    );
                }
            }
            if (position.z() < Integer.MAX_VALUE) {
                Integer south = plannedColumns.get(
                    new Position(position.x(), position.z() + 1)
                );
                if (south != null) {
                    maximumObservedNeighborStep = Math.max(
                        maximumObservedNeighborStep,
                        (int) Math.abs((long) entry.getValue() - south)
                    );
                }
            }
        }
        // The plan holds an immutable snapshot, so later changes to the working map cannot reach
        // it.
        return new Assessment(Failure.NONE, Optional.of(new QualityPlan(
            Map.copyOf(plannedColumns),
            changedColumns,
            totalEdits,
            maximumObservedNeighborStep
        )));
    }

    /**
     * Converts centre-relative chunk offsets into mask indices and bounds-checks them in long
     * arithmetic before the narrowing cast, so any far-off coordinate simply reads as outside.
     */
    private boolean containsLocal(long relativeX, long relativeZ) {
        long x = relativeX - minimumLocalChunkX;
        long z = relativeZ - minimumLocalChunkZ;
        return x >= 0L
            && x < cityMask[0].length
            && z >= 0L
            && z < cityMask.length
            && cityMask[(int) z][(int) x];
    }

    /**
     * Zero inside the closed range, otherwise the gap to the nearest end: value 10 against 16..31
     * gives 6.
     */
    private static long outsideDistance(long value, long minimum, long maximum) {
        if (value < minimum) {
            return minimum - value;
        }
        return value > maximum ? value - maximum : 0L;
    }

    /**
     * targetAt produces INNER_CITY, OUTSIDE_HALO, OUTSIDE_WORLD_HEIGHT, EXCESSIVE_RELIEF and
     * EXCESSIVE_EDIT. assessObserved adds the last four and passes the first five through.
     */
    public enum Failure {
        NONE,
        INNER_CITY,
        OUTSIDE_HALO,
        OUTSIDE_WORLD_HEIGHT,
        EXCESSIVE_RELIEF,
        EXCESSIVE_EDIT,
        TOTAL_WORK_BUDGET,
        WET_TERRAIN,
        PROTECTED_STRUCTURE,
        DUPLICATE_OBSERVATION
    }

    /**
     * The radius must be a whole number of chunks from 16 to 128. The per-column edit must be from
     * 0 to 128, and the total must be from 0 to 32 × 1,024 × 1,024. The world height range must be
     * non-empty, and contains treats both of its ends as inclusive.
     */
    public record Budget(
        int radiusBlocks,
        int maxEditBlocks,
        long maxTotalEditBlocks,
        int minFirstFreeY,
        int maxFirstFreeY
    ) {
        public Budget {
            if (
                radiusBlocks < CHUNK_SIDE
                || radiusBlocks > MAX_RADIUS_BLOCKS
                || radiusBlocks % CHUNK_SIDE != 0
                || maxEditBlocks < 0
                || maxEditBlocks > MAX_EDIT_BLOCKS
                || maxTotalEditBlocks < 0L
                || maxTotalEditBlocks > 32L * 1_024L * 1_024L
                || minFirstFreeY >= maxFirstFreeY
            ) {
                throw new IllegalArgumentException(
                    "Halo budget exceeds hard bounds"
                );
            }
        }

        boolean contains(int firstFreeY) {
            return firstFreeY >= minFirstFreeY && firstFreeY <= maxFirstFreeY;
        }
    }

    public record Observation(
        Position position,
        int naturalFirstFreeY,
        boolean dry,
        boolean structureClear
    ) {
        public Observation {
            Objects.requireNonNull(position, "observed halo position");
        }
    }

    public record Position(int x, int z) {}

    /**
     * distanceBlocks is -1 when no distance was found or it lay beyond the radius, and 0 inside
     * the city. editBlocks is 0 on every failure.
     */
    public record Target(
        Failure failure,
        OptionalInt targetFirstFreeY,
        int distanceBlocks,
        int editBlocks
    ) {
        public Target {
            Objects.requireNonNull(failure, "halo target failure");
            Objects.requireNonNull(targetFirstFreeY, "optional halo target");
            if (failure == Failure.NONE != targetFirstFreeY.isPresent()) {
                throw new IllegalArgumentException(
                    "Halo target contradicts failure"
                );
            }
        }
    }

    public record Assessment(
        Failure failure,
        Optional<QualityPlan> plan
    ) {
        public Assessment {
            Objects.requireNonNull(failure, "halo assessment failure");
            Objects.requireNonNull(plan, "optional halo quality plan");
            if (failure == Failure.NONE != plan.isPresent()) {
                throw new IllegalArgumentException(
                    "Halo assessment contradicts failure"
                );
            }
        }
    }

    /**
     * The map is copied again here, so a plan is immutable however it is built. changedColumns can
     * never exceed the number of planned columns.
     */
    public record QualityPlan(
        Map<Position, Integer> firstFreeY,
        int changedColumns,
        long totalEditBlocks,
        int maxObservedNeighborStep
    ) {
        public QualityPlan {
            firstFreeY = Map.copyOf(firstFreeY);
            if (
                firstFreeY.size() > MAX_OBSERVATIONS
                || changedColumns < 0
                || changedColumns > firstFreeY.size()
                || totalEditBlocks < 0L
                || maxObservedNeighborStep < 0
            ) {
                throw new IllegalArgumentException(
                    "Invalid bounded halo quality plan"
                );
            }
        }

        /**
         * True when every observed cardinal pair of planned columns differs by at most one block;
         * unobserved gaps are not counted.
         */
        public boolean observedGradeWithinOne() {
            return maxObservedNeighborStep <= 1;
        }
    }
}
