/*
 * Decides whether a capital shape placed at a center chunk sits on acceptable terrain, sampling
 * one block at the center of each visited chunk. The assess overloads differ only in cache,
 * planned first-free Y and strictness, and all run assessInternal. assessInternal first refuses
 * shapes whose border or outer halo is too large. It then visits the center, an interior survey,
 * the border, the halo and matching cached chunks, each once. Lenient mode is acceptable unless
 * the center biome or a complexity bound fails, and reports wet counts and worst delta to the
 * caller; strict mode also stops at the first wet sample or grade violation.
 */
package com.ixnovik.cities.city.planning;

import com.ixnovik.cities.biome.DtcBiomeRole;
import com.ixnovik.cities.capital.planning.CapitalTerrainSample;
import com.ixnovik.cities.capital.planning.CapitalTerrainSampler;
import com.ixnovik.cities.city.model.CityChunk;
import com.ixnovik.cities.city.model.CityShape;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/// Exact predicate behind a capital's certified flat-terrain fit.
public final class CapitalTerrainFit {
    public static final int IDEAL_FIRST_FREE_Y = 72;
    /**
     * Strict-mode limit on the difference between a sampled surface Y and the planned first-free Y
     * for chunks that are neither border nor halo.
     */
    public static final int MAX_INTERIOR_GRADE_DELTA = 20;
    /**
     * Strict-mode limit for border and halo chunks.
     */
    public static final int MAX_PERIMETER_GRADE_DELTA = 3;
    public static final int MIN_FIRST_FREE_Y = 69;
    public static final int MAX_FIRST_FREE_Y = 75;
    /// Strict witness complexity bounds.
    public static final int MAX_BOUNDARY_CHUNKS = 192;
    public static final int MAX_EXTERIOR_HALO_CHUNKS = 256;
    /**
     * Relative weights used by estimatedWitnessWork: a sample costs 256, a border chunk 65536, a
     * halo chunk 8192 and a shape cell 2048.
     */
    private static final int SAMPLE_COST = 256;
    private static final int BOUNDARY_COST = 256 * SAMPLE_COST;
    private static final int HALO_COST = 32 * SAMPLE_COST;
    private static final int SHAPE_CELL_COST = 8 * SAMPLE_COST;

    private CapitalTerrainFit() {
    }

    /// Upper bound on the work of one exact capital terrain-fit witness.
    public static long estimatedWitnessWork(
            final int shapeCellCount,
            final int borderChunkCount,
            final int haloChunkCount,
            final long relativeVisitCount,
            final long eagerSurveyProbeCount
    ) {
        // Any negative input throws instead of lowering the bound.
        if (shapeCellCount < 0
                || borderChunkCount < 0
                || haloChunkCount < 0
                || relativeVisitCount < 0L
                || eagerSurveyProbeCount < 0L) {
            throw new IllegalArgumentException("Negative flat-city work witness");
        }
        // Computes 256×(visits+probes) + 2048×cells + 8192×halo + 65536×border in exact long
        // arithmetic, so overflow throws ArithmeticException. Example: 10 cells, 8 border, 12
        // halo, 30 visits and 5 probes give 8960 + 20480 + 98304 + 524288 = 652032.
        return Math.addExact(
                Math.multiplyExact(SAMPLE_COST, Math.addExact(relativeVisitCount, eagerSurveyProbeCount)),
                Math.addExact(
                        Math.multiplyExact((long) SHAPE_CELL_COST, shapeCellCount),
                        Math.addExact(
                                Math.multiplyExact((long) HALO_COST, haloChunkCount),
                                Math.multiplyExact((long) BOUNDARY_COST, borderChunkCount)
                        )
                )
        );
    }

    public enum Failure {
        NONE,
        CENTER_BIOME,
        WET_TERRAIN,
        EXCESSIVE_GRADE,
        BOUNDARY_COMPLEXITY,
        HALO_COMPLEXITY
    }

    public record Assessment(
            boolean acceptable,
            Failure failure,
            int sampleCount,
            int wetCount,
            int worstDelta,
            int boundaryChunks,
            int exteriorHaloChunks
    ) {
        /**
         * acceptable must agree with failure being NONE, and every count must be non-negative.
         */
        public Assessment {
            Objects.requireNonNull(failure, "terrain-fit failure");
            if (acceptable != (failure == Failure.NONE)
                    || sampleCount < 0
                    || wetCount < 0
                    || worstDelta < 0
                    || boundaryChunks < 0
                    || exteriorHaloChunks < 0) {
                throw new IllegalArgumentException("Invalid capital terrain-fit assessment");
            }
        }
    }

    /// Assesses the shape against the ideal first-free Y with a fresh cache.
    public static Assessment assess(
            final CityShape shape,
            final int centerChunkX,
            final int centerChunkZ,
            final DtcBiomeRole expectedBiome,
            final CapitalTerrainSampler worldTerrain
    ) {
        return assess(
                shape,
                centerChunkX,
                centerChunkZ,
                expectedBiome,
                worldTerrain,
                new HashMap<>()
        );
    }

    /**
     * The caller's map caches samples by absolute chunk and is filled as a side effect, so reusing
     * it across candidates avoids sampling the same chunk twice.
     */
    public static Assessment assess(
            final CityShape shape,
            final int centerChunkX,
            final int centerChunkZ,
            final DtcBiomeRole expectedBiome,
            final CapitalTerrainSampler worldTerrain,
            final Map<CityChunk, CapitalTerrainSample> samples
    ) {
        return assessInternal(
                shape, centerChunkX, centerChunkZ, expectedBiome, worldTerrain,
                samples, IDEAL_FIRST_FREE_Y, false
        );
    }

    /**
     * Lenient mode measured against a caller-chosen planned first-free Y.
     */
    public static Assessment assess(
            final CityShape shape,
            final int centerChunkX,
            final int centerChunkZ,
            final DtcBiomeRole expectedBiome,
            final CapitalTerrainSampler worldTerrain,
            final Map<CityChunk, CapitalTerrainSample> samples,
            final int plannedFirstFreeY
    ) {
        return assessInternal(
                shape, centerChunkX, centerChunkZ, expectedBiome, worldTerrain,
                samples, plannedFirstFreeY, false
        );
    }

    /// Strict assessment: wet terrain and excessive grade fail immediately.
    public static Assessment assessStrictLegacy(
            final CityShape shape,
            final int centerChunkX,
            final int centerChunkZ,
            final DtcBiomeRole expectedBiome,
            final CapitalTerrainSampler worldTerrain
    ) {
        return assessInternal(
                shape, centerChunkX, centerChunkZ, expectedBiome, worldTerrain,
                new HashMap<>(), IDEAL_FIRST_FREE_Y, true
        );
    }

    private static Assessment assessInternal(
            final CityShape shape,
            final int centerChunkX,
            final int centerChunkZ,
            final DtcBiomeRole expectedBiome,
            final CapitalTerrainSampler worldTerrain,
            final Map<CityChunk, CapitalTerrainSample> samples,
            final int plannedFirstFreeY,
            final boolean enforceStrictLegacy
    ) {
        Objects.requireNonNull(shape, "capital shape");
        Objects.requireNonNull(expectedBiome, "capital biome role");
        Objects.requireNonNull(worldTerrain, "generator-only terrain sampler");
        Objects.requireNonNull(samples, "absolute chunk-center terrain cache");
        // A planned Y outside -62..319 throws rather than returning a failed assessment.
        if (plannedFirstFreeY < -62 || plannedFirstFreeY > 319) {
            throw new IllegalArgumentException(
                    "Candidate city first-free Y is outside world bounds");
        }
        // sampleCount in every result is the number of entries this call added to the cache,
        // meaning fresh sampler calls rather than visits.
        final int initialSampleCount = samples.size();
        final List<CityChunk> boundary = shape.borderChunks().stream().sorted().toList();
        // Complexity failures return before any sampling, so they report zero samples.
        if (boundary.size() > MAX_BOUNDARY_CHUNKS) {
            return new Assessment(
                    false,
                    Failure.BOUNDARY_COMPLEXITY,
                    0,
                    0,
                    0,
                    boundary.size(),
                    0
            );
        }
        // The halo is every edge neighbour of a border chunk that lies outside the shape; a
        // neighbour shared by several border chunks counts once.
        final Set<CityChunk> halo = new HashSet<>();
        for (final CityChunk chunk : boundary) {
            for (final CityChunk neighbor : neighbors(chunk)) {
                if (!shape.chunks().contains(neighbor)) {
                    halo.add(neighbor);
                }
            }
        }
        if (halo.size() > MAX_EXTERIOR_HALO_CHUNKS) {
            return new Assessment(
                    false,
                    Failure.HALO_COMPLEXITY,
                    0,
                    0,
                    0,
                    boundary.size(),
                    halo.size()
            );
        }

        int wetCount = 0;
        int worstDelta = 0;
        final Set<CityChunk> visited = new HashSet<>();
        final List<CityChunk> visits = new ArrayList<>();
        // The center is visited first, so a biome mismatch fails after at most one new sample.
        visits.add(new CityChunk(0, 0));
        visits.addAll(CapitalSettlementPlanner.shapeAwareTerrainSurvey(shape));
        visits.addAll(boundary);
        visits.addAll(halo.stream().sorted().toList());
        // Cached chunks that fall inside the shape or its halo are also visited,
        // in sorted order.
        final Set<CityChunk> perimeter = new HashSet<>(shape.chunks());
        perimeter.addAll(halo);
        for (final CityChunk explicitCache : samples.keySet().stream().sorted().toList()) {
            // Cache keys are absolute. Widening to long keeps the subtraction from overflowing,
            // and keys whose relative offset does not fit in an int are skipped.
            final long relativeX = (long) explicitCache.x() - centerChunkX;
            final long relativeZ = (long) explicitCache.z() - centerChunkZ;
            if (relativeX >= Integer.MIN_VALUE && relativeX <= Integer.MAX_VALUE
                    && relativeZ >= Integer.MIN_VALUE && relativeZ <= Integer.MAX_VALUE) {
                final CityChunk relative = new CityChunk((int) relativeX, (int) relativeZ);
                if (perimeter.contains(relative)) {
                    visits.add(relative);
                }
            }
        }

        // Each relative chunk is sampled once at its absolute chunk center,
        // going through the cache.
        for (final CityChunk relative : visits) {
            // Chunks that appear in more than one list, such as a survey point that is also a
            // border chunk, are sampled and judged once.
            if (!visited.add(relative)) {
                continue;
            }
            final CityChunk absolute = new CityChunk(
                    Math.addExact(centerChunkX, relative.x()),
                    Math.addExact(centerChunkZ, relative.z())
            );
            // A cache hit skips the sampler; a miss stores the new sample under the absolute
            // chunk.
            final CapitalTerrainSample sampled = samples.computeIfAbsent(absolute, chunk -> Objects.requireNonNull(
                    worldTerrain.sample(
                            CapitalSettlementPlanner.centerBlock(chunk.x()),
                            CapitalSettlementPlanner.centerBlock(chunk.z())
                    ),
                    "Capital terrain sampler returned null"
            ));
            // Computed in long and capped at Integer.MAX_VALUE. worstDelta is updated before any
            // failure check, so the failing sample's delta is included.
            final int absoluteDelta = (int) Math.min(
                    Integer.MAX_VALUE,
                    Math.abs((long) sampled.surfaceY() - plannedFirstFreeY)
            );
            worstDelta = Math.max(worstDelta, absoluteDelta);
            // Only the center chunk is biome-checked here, and this check applies in both modes.
            if (relative.x() == 0 && relative.z() == 0 && !sampled.matches(expectedBiome)) {
                return new Assessment(
                        false,
                        Failure.CENTER_BIOME,
                        samples.size() - initialSampleCount,
                        wetCount,
                        worstDelta,
                        boundary.size(),
                        halo.size()
                );
            }
            // Wet samples are counted in both modes but fail the assessment only in strict mode.
            if (!sampled.isDryLand()) {
                wetCount++;
                if (enforceStrictLegacy) {
                    return new Assessment(
                            false,
                            Failure.WET_TERRAIN,
                            samples.size() - initialSampleCount,
                            wetCount,
                            worstDelta,
                            boundary.size(),
                            halo.size()
                    );
                }
            }
            if (enforceStrictLegacy) {
                // Example with planned Y 72: a border chunk at 76 has delta 4, above 3, and fails;
                // an interior chunk at 90 has delta 18, within 20, and passes.
                final int allowedDelta = boundary.contains(relative) || halo.contains(relative)
                        ? MAX_PERIMETER_GRADE_DELTA
                        : MAX_INTERIOR_GRADE_DELTA;
                if (absoluteDelta > allowedDelta) {
                    return new Assessment(
                            false,
                            Failure.EXCESSIVE_GRADE,
                            samples.size() - initialSampleCount,
                            wetCount,
                            worstDelta,
                            boundary.size(),
                            halo.size()
                    );
                }
            }
        }
        // Reached only when no early return fired; in lenient mode wetCount and worstDelta may
        // still be large.
        return new Assessment(
                true,
                Failure.NONE,
                samples.size() - initialSampleCount,
                wetCount,
                worstDelta,
                boundary.size(),
                halo.size()
        );
    }

    /**
     * Edge neighbours only, so diagonal chunks never join the halo.
     */
    private static List<CityChunk> neighbors(final CityChunk chunk) {
        return List.of(chunk.north(), chunk.south(), chunk.west(), chunk.east());
    }
}
