/*
 * Surveys a provisional flat capital shape by sampling terrain at a bounded set of chunks: its
 * border chunks, the chunks just outside them, and the origin chunk. Size limits on the shape, its
 * border and its exterior are checked first and return a complexity failure before any sampling.
 * Each witness is shifted by the origin, sampled through a caller-owned cache keyed by absolute
 * chunk, checked with the protection probe, and folded into counts and relief figures measured
 * against a planned first-free Y. The resulting Assessment picks one failure in a fixed priority,
 * and its Rank orders candidates lexicographically.
 */
package com.ixnovik.cities.city.planning;

import com.ixnovik.cities.biome.DtcBiomeRole;
import com.ixnovik.cities.capital.planning.CapitalHydrology;
import com.ixnovik.cities.capital.planning.CapitalTerrainSample;
import com.ixnovik.cities.capital.planning.CapitalTerrainSampler;
import com.ixnovik.cities.city.model.CityChunk;
import com.ixnovik.cities.city.model.CityShape;
import com.ixnovik.cities.city.surface.FlatCapitalHaloTarget;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.OptionalInt;
import java.util.Set;

/**
 * Bounded city-specific coarse survey for a provisional flat capital footprint.
 */
public final class FlatCapitalSiteAssessment {

    public static final int MAX_SHAPE_CHUNKS = 4_096;
    public static final int MAX_SHAPE_ENVELOPE_CHUNKS = 16_384;
    public static final int MAX_BOUNDARY_CHUNKS = 192;
    public static final int MAX_EXTERIOR_CHUNKS = 256;
    /**
     * One query per border chunk, one per exterior chunk, plus the origin chunk, which gives 192 +
     * 256 + 1 = 449; the earlier limits keep the witness set within this.
     */
    public static final int MAX_TERRAIN_QUERIES = MAX_BOUNDARY_CHUNKS + MAX_EXTERIOR_CHUNKS + 1;

    /**
     * Planned first-free Y used by the overloads that take no explicit value.
     */
    private static final int CITY_FIRST_FREE_Y = 72;

    private FlatCapitalSiteAssessment() {
    }

    /**
     * Chooses one deterministic, shape-exterior witness immediately outside each cardinal arm.
     */
    public static List<CityChunk> coarseExteriorWitnesses(CityShape shape) {
        Objects.requireNonNull(shape, "flat capital shape");
        Set<CityChunk> chunkSet = shape.chunks();
        // Candidates come only from border chunks, while the envelope below is measured over every
        // chunk; orElseThrow fails on an empty shape.
        List<CityChunk> chunks = new ArrayList<>(shape.borderChunks());
        int minX = chunkSet.stream().mapToInt(CityChunk::x).min().orElseThrow();
        int maxX = chunkSet.stream().mapToInt(CityChunk::x).max().orElseThrow();
        int minZ = chunkSet.stream().mapToInt(CityChunk::z).min().orElseThrow();
        int maxZ = chunkSet.stream().mapToInt(CityChunk::z).max().orElseThrow();
        // Prefers the chunk nearest the z = 0 row, breaking ties by natural order so the choice is
        // deterministic; for a west column with chunks at z = -2, 1 and 3, the chunk at z = 1
        // wins.
        Comparator<CityChunk> centralZ = Comparator
                .comparingInt((CityChunk chunk) -> Math.abs(chunk.z()))
                .thenComparing(CityChunk::compareTo);
        Comparator<CityChunk> centralX = Comparator
                .comparingInt((CityChunk chunk) -> Math.abs(chunk.x()))
                .thenComparing(CityChunk::compareTo);
        // Insertion order keeps the witnesses in the order west, east, north, south.
        LinkedHashSet<CityChunk> witnesses = new LinkedHashSet<>(4);
        // Each step beyond an extreme column or row lies outside the envelope; orElseThrow fails
        // if no border chunk sits in that column or row.
        witnesses.add(chunks.stream().filter(chunk -> chunk.x() == minX)
                .min(centralZ).orElseThrow().west());
        witnesses.add(chunks.stream().filter(chunk -> chunk.x() == maxX)
                .min(centralZ).orElseThrow().east());
        witnesses.add(chunks.stream().filter(chunk -> chunk.z() == minZ)
                .min(centralX).orElseThrow().north());
        witnesses.add(chunks.stream().filter(chunk -> chunk.z() == maxZ)
                .min(centralX).orElseThrow().south());
        if (witnesses.stream().anyMatch(chunkSet::contains)) {
            throw new IllegalStateException("Cardinal exterior witness is inside city");
        }
        return List.copyOf(witnesses);
    }

    public static Assessment assess(CityShape shape, int originX, int originZ, DtcBiomeRole expected,
                                    CapitalTerrainSampler sampler, ProtectionProbe probe) {
        // A fresh cache per call means every witness is sampled and counted as a new query.
        return assess(shape, originX, originZ, expected, sampler, probe, new HashMap<>());
    }

    public static Assessment assess(CityShape shape, int originX, int originZ, DtcBiomeRole expected,
                                    CapitalTerrainSampler sampler, ProtectionProbe probe,
                                    Map<CityChunk, CapitalTerrainSample> terrainCache) {
        return assess(shape, originX, originZ, expected, sampler, probe,
                terrainCache, CITY_FIRST_FREE_Y);
    }

    public static Assessment assess(CityShape shape, int originX, int originZ, DtcBiomeRole expected,
                                    CapitalTerrainSampler sampler, ProtectionProbe probe,
                                    Map<CityChunk, CapitalTerrainSample> terrainCache,
                                    int plannedFirstFreeY) {
        Objects.requireNonNull(shape, "flat capital shape");
        Objects.requireNonNull(expected, "expected capital biome");
        Objects.requireNonNull(sampler, "generator-only terrain sampler");
        Objects.requireNonNull(probe, "read-only structure probe");
        Objects.requireNonNull(terrainCache, "absolute terrain cache");
        // Accepts any Y from -62 through 319 inclusive.
        if (plannedFirstFreeY < -62
                || plannedFirstFreeY > 319) {
            throw new IllegalArgumentException(
                    "Candidate city first-free Y is outside world bounds");
        }
        // The long cast keeps width times depth from overflowing; a 200 by 100 envelope (20,000)
        // fails even when the shape has few chunks.
        if (shape.chunks().size() > MAX_SHAPE_CHUNKS
                || (long) shape.widthChunks() * shape.depthChunks()
                > MAX_SHAPE_ENVELOPE_CHUNKS) {
            // Complexity results report zero witnesses and queries and an empty radius, because no
            // terrain is sampled.
            return Assessment.complexity(Failure.SHAPE_COMPLEXITY, 0, 0);
        }
        Set<CityChunk> boundary = shape.borderChunks();
        if (boundary.size() > MAX_BOUNDARY_CHUNKS) {
            return Assessment.complexity(Failure.BOUNDARY_COMPLEXITY, boundary.size(), 0);
        }
        // The four neighbours of each border chunk that fall outside the shape; the set merges
        // neighbours shared by adjacent border chunks.
        Set<CityChunk> exterior = new HashSet<>();
        for (CityChunk chunk : boundary) {
            for (CityChunk neighbor : Set.of(chunk.north(), chunk.south(), chunk.west(), chunk.east())) {
                if (!shape.chunks().contains(neighbor)) {
                    exterior.add(neighbor);
                }
            }
        }
        if (exterior.size() > MAX_EXTERIOR_CHUNKS) {
            return Assessment.complexity(Failure.EXTERIOR_COMPLEXITY, boundary.size(), exterior.size());
        }

        Set<CityChunk> witnesses = new HashSet<>(boundary);
        witnesses.addAll(exterior);
        // The relative origin is always a witness, whether or not it lies on the border, so the
        // center biome check always has a sample.
        witnesses.add(new CityChunk(0, 0));
        if (witnesses.size() > MAX_TERRAIN_QUERIES) {
            throw new IllegalStateException("Bounded edge witness count exceeded");
        }
        // Taking the cache size before sampling makes terrainQueries count only newly sampled
        // chunks; chunks cached by an earlier candidate near this origin cost nothing.
        int initialQueries = terrainCache.size();
        int maxRelief = 0;
        long totalRelief = 0;
        long totalCityRelief = 0;
        int maxBoundaryCut = 0;
        int wetColumns = 0;
        int oceanColumns = 0;
        int riverColumns = 0;
        int protectedColumns = 0;
        boolean centerMatches = false;
        // Sorted iteration fixes the order of sampler and probe calls.
        for (CityChunk relative : witnesses.stream().sorted().toList()) {
            // addExact throws ArithmeticException if shifting by the origin overflows.
            CityChunk absolute = new CityChunk(Math.addExact(originX, relative.x()),
                    Math.addExact(originZ, relative.z()));
            // The sampler runs only on a cache miss; a null sample throws NullPointerException out
            // of computeIfAbsent, so nothing is cached for that chunk.
            CapitalTerrainSample terrain = terrainCache.computeIfAbsent(absolute, missing ->
                    Objects.requireNonNull(sampler.sample(
                                    CapitalSettlementPlanner.centerBlock(missing.x()),
                                    CapitalSettlementPlanner.centerBlock(missing.z())),
                            "Capital terrain sampler returned null"));
            if (relative.x() == 0 && relative.z() == 0) {
                centerMatches = terrain.matches(expected);
            }
            // Wet, ocean and river are tallied independently, so one column can add to more than
            // one count.
            if (!terrain.isDryLand()) {
                wetColumns++;
            }
            if (terrain.hydrology() == CapitalHydrology.OCEAN) {
                oceanColumns++;
            }
            if (terrain.hydrology() == CapitalHydrology.RIVER) {
                riverColumns++;
            }
            // The probe gets absolute chunk coordinates, not block coordinates.
            if (probe.protectedAt(absolute.x(), absolute.z())) {
                protectedColumns++;
            }
            // Relief is the distance from the ocean floor to the planned level in either
            // direction; a floor at 64 with a planned Y of 72 gives 8.
            long relief = Math.abs((long) terrain.oceanFloorY() - plannedFirstFreeY);
            // The origin is summed once even when it is also a border chunk, because each witness
            // is visited only once.
            if (boundary.contains(relative) || (relative.x() == 0 && relative.z() == 0)) {
                totalCityRelief = Math.addExact(totalCityRelief, relief);
            }
            if (boundary.contains(relative)) {
                // Clamped to int; the same clamp applies to maxRelief below.
                maxBoundaryCut = (int) Math.min(Integer.MAX_VALUE, Math.max(maxBoundaryCut, relief));
            }
            // Only exterior chunks feed maxRelief and totalRelief, so the halo radius depends on
            // the terrain just outside the shape.
            if (exterior.contains(relative)) {
                maxRelief = (int) Math.min(Integer.MAX_VALUE, Math.max(maxRelief, relief));
                totalRelief = Math.addExact(totalRelief, relief);
            }
        }
        OptionalInt recommendedRadius = FlatCapitalHaloTarget.recommendedRadiusForRelief(maxRelief);
        // An empty recommendation is treated as relief the halo cannot cover, and 128 is reported
        // as the fallback radius.
        int safeProductionRadius = recommendedRadius.orElse(128);
        // The first matching case wins: center biome, then protection, then ocean, then relief.
        // River and other wet columns never cause a failure and only raise the work estimate.
        Failure failure = !centerMatches
                ? Failure.CENTER_BIOME
                : protectedColumns > 0
                ? Failure.PROTECTED_STRUCTURE
                : oceanColumns > 0
                ? Failure.OCEAN
                : recommendedRadius.isEmpty()
                ? Failure.RELIEF_EXCEEDS_HALO
                : Failure.NONE;
        // On this path the radius is always present, so radiusInsufficient is what tells a real
        // recommendation from the 128 fallback.
        return new Assessment(failure, boundary.size(), exterior.size(), witnesses.size(),
                terrainCache.size() - initialQueries, wetColumns, oceanColumns, riverColumns,
                protectedColumns, maxRelief, maxBoundaryCut, totalCityRelief, totalRelief,
                recommendedRadius.isEmpty(), OptionalInt.of(safeProductionRadius));
    }

    @FunctionalInterface
    public interface ProtectionProbe {
        /**
         * Called once per witness chunk.
         */
        boolean protectedAt(int absoluteX, int absoluteZ);
    }

    public enum Failure {
        NONE,
        CENTER_BIOME,
        PROTECTED_STRUCTURE,
        OCEAN,
        RELIEF_EXCEEDS_HALO,
        SHAPE_COMPLEXITY,
        BOUNDARY_COMPLEXITY,
        EXTERIOR_COMPLEXITY
    }

    /**
     * Lower ranks sort first. The estimated work outweighs an insufficient radius, and relief and
     * boundary cut only break the remaining ties.
     */
    public record Rank(int centerBiomeMismatch, int protectedCount, long estimatedWork,
                       int radiusInsufficient, int maxRelief, int maxBoundaryCut)
            implements Comparable<Rank> {
        @Override
        public int compareTo(Rank other) {
            int comparison = Integer.compare(centerBiomeMismatch, other.centerBiomeMismatch);
            if (comparison == 0) {
                comparison = Integer.compare(protectedCount, other.protectedCount);
            }
            if (comparison == 0) {
                comparison = Long.compare(estimatedWork, other.estimatedWork);
            }
            if (comparison == 0) {
                comparison = Integer.compare(radiusInsufficient, other.radiusInsufficient);
            }
            if (comparison == 0) {
                comparison = Integer.compare(maxRelief, other.maxRelief);
            }
            return comparison != 0 ? comparison : Integer.compare(maxBoundaryCut, other.maxBoundaryCut);
        }
    }

    public record Assessment(Failure failure, int boundaryChunks, int exteriorChunks,
                             int witnessedChunks, int terrainQueries, int wetCount, int oceanCount,
                             int riverCount, int protectedCount, int maxRelief,
                             int maxBoundaryCut, long totalCityRelief, long totalRelief,
                             boolean radiusInsufficient, OptionalInt recommendedRadiusBlocks) {
        public Assessment {
            Objects.requireNonNull(failure, "site assessment failure");
            Objects.requireNonNull(recommendedRadiusBlocks, "recommended halo radius");
            // The witness and query counts are capped at MAX_TERRAIN_QUERIES.
            if (boundaryChunks < 0 || exteriorChunks < 0 || witnessedChunks < 0
                    || witnessedChunks > MAX_TERRAIN_QUERIES || terrainQueries < 0
                    || terrainQueries > MAX_TERRAIN_QUERIES || wetCount < 0
                    || oceanCount < 0 || riverCount < 0 || protectedCount < 0 || maxRelief < 0
                    || maxBoundaryCut < 0 || totalCityRelief < 0 || totalRelief < 0) {
                throw new IllegalArgumentException("Invalid bounded site assessment");
            }
        }

        /**
         * Zeros everywhere except the failure and the two sizes measured before the check failed.
         */
        private static Assessment complexity(Failure failure, int boundary, int exterior) {
            return new Assessment(failure, boundary, exterior, 0, 0, 0,
                    0, 0, 0, 0, 0, 0, 0, false, OptionalInt.empty());
        }

        /**
         * NONE, OCEAN and RELIEF_EXCEEDS_HALO all count as provisionally viable; only the center
         * biome, protection and the three complexity failures reject a site.
         */
        public boolean provisionallyViable() {
            return failure != Failure.CENTER_BIOME
                    && failure != Failure.PROTECTED_STRUCTURE
                    && failure != Failure.SHAPE_COMPLEXITY
                    && failure != Failure.BOUNDARY_COMPLEXITY
                    && failure != Failure.EXTERIOR_COMPLEXITY;
        }

        public Rank rank() {
            // Only a center biome failure sets the first key; the other keys come straight from
            // the stored counts and relief totals.
            return new Rank(failure == Failure.CENTER_BIOME ? 1 : 0, protectedCount,
                    CapitalTerrainFit.estimatedWitnessWork(
                            wetCount, oceanCount, riverCount,
                            totalCityRelief, totalRelief),
                    radiusInsufficient ? 1 : 0,
                    maxRelief, maxBoundaryCut);
        }
    }
}
