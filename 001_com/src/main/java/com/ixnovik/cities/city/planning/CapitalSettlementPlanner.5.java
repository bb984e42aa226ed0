/*
 * Adds rescue candidates to a caller's list of capital city site finalists by screening chunk
 * offsets from a baseline chunk in stages. Each candidate's centre sample must first pass the role
 * match. Survivors are ranked by a terrain score over a nine-point coarse survey, and the leaders
 * are re-scored on a refined survey. Only the final two or three get an exact assessment, which
 * carves the shape, checks terrain fit, protected structures and ocean, and scores the second
 * exterior ring. Every stage reads and fills one shared map of terrain samples keyed by absolute
 * chunk, so later stages reuse what earlier ones sampled.
 */
package com.ixnovik.cities.city.planning;
import com.ixnovik.cities.capital.model.CapitalAnchor;
import com.ixnovik.cities.capital.planning.CapitalTerrainSample;
import com.ixnovik.cities.capital.planning.CapitalTerrainSampler;
import com.ixnovik.cities.city.model.CityChunk;
import com.ixnovik.cities.city.model.CityShape;
import com.ixnovik.cities.compat.PotentialStructureConflictProbe;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CapitalSettlementPlanner {
    /**
     * Writes one summary line per rescue pass and, in the Wasteland pass, one line per exactly
     * assessed offset.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(
        CapitalSettlementPlanner.class);

    /**
     * A far offset with its biome-hint rank; ordinal is its index in the far-site list, so equal
     * ranks keep list order.
     */
    private record ClimateSite(
        CityChunk offset,
        int hintRank,
        int ordinal
    ) {
    }

    /**
     * An offset paired with its terrain score array, ranked by compareTerrainScores; ordinal is
     * the last tie-breaker after centrality.
     */
    private record TerrainCandidate(
        CityChunk offset,
        long[] score,
        int ordinal
    ) {
    }

    /**
     * Result of a full exact assessment: the absolute centre and its surface height, the carved
     * shape, the structure scan it used, the fit and site assessments, and the score and counts
     * taken on the second exterior ring around the carved shape.
     */
    private record TerrainFinalist(
        CityChunk offset,
        int centerX,
        int centerZ,
        int surfaceY,
        CityShape shape,
        PotentialStructureConflictProbe.Scan scan,
        CapitalTerrainFit.Assessment fit,
        FlatCapitalSiteAssessment.Assessment site,
        long[] outerScore,
        int outerProtected,
        int outerOcean,
        int ordinal
    ) {
    }

    /**
     * With climateOnly, each far site is first ranked by the biome hint at its centre block, and
     * only the four best ranks go on, list order breaking ties; otherwise every far site goes on.
     * Sites whose centre sample fails the role match are dropped. The rest are scored on the
     * coarse survey, the top two are re-scored on the refined survey, and each refined runner gets
     * an exact assessment before it can be admitted.
     */
    private static void rescueFarTerrainSites(
        List<TerrainFinalist> terrainFinalists,
        CityShape shape,
        CapitalAnchor capital,
        CityLayoutPolicy policy,
        int minimumChunkX,
        int minimumChunkZ,
        PotentialStructureConflictProbe probe,
        CapitalTerrainSampler sampler,
        Map<CityChunk, CapitalTerrainSample> terrainSamples,
        boolean climateOnly
    ) {
        final var farSites = farSiteOffsets();
        final List<CityChunk> farOffsets;
        if (climateOnly) {
            final var climateSites = new ArrayList<ClimateSite>(farSites.size());
            for (int index = 0; index < farSites.size(); index++) {
                final CityChunk site = farSites.get(index);
                final var hint = sampler.biomeHint(
                    capital.role(),
                    centerBlock(Math.addExact(minimumChunkX, site.x())),
                    centerBlock(Math.addExact(minimumChunkZ, site.z())),
                    CapitalTerrainSampler.SampleDomain.CITY_STENCIL
                );
                climateSites.add(new ClimateSite(
                    site,
                    climateHintRank(hint),
                    index
                ));
            }
            climateSites.sort(Comparator
                .comparingInt(ClimateSite::hintRank)
                .thenComparingInt(ClimateSite::ordinal));
            farOffsets = climateSites.stream()
                .limit(4L)
                .map(ClimateSite::offset)
                .toList();
        } else {
            farOffsets = farSites;
        }
        // The survey holds chunks relative to a centre; terrainScore places it on each candidate's
        // absolute centre.
        final var coarseProbe = coarseTerrainSurvey(shape);
        final var candidates = new ArrayList<TerrainCandidate>(
            farOffsets.size());
        for (final var site : farOffsets) {
            // Offsets are relative to the minimum chunk, so the absolute centre is their sum;
            // addExact throws rather than wrapping on int overflow.
            final var centerX = Math.addExact(minimumChunkX, site.x());
            final var centerZ = Math.addExact(minimumChunkZ, site.z());
            final var center = new CityChunk(centerX, centerZ);
            if (!sampleTerrain(sampler, terrainSamples, center)
                .matches(capital.role())) {
                continue;
            }
            // The ordinal is 29 plus the site's position in the full far-site list, so it does not
            // depend on whether the climate filter ran.
            candidates.add(new TerrainCandidate(
                site,
                terrainScore(centerX, centerZ, coarseProbe, sampler,
                    terrainSamples),
                29 + farSiteOffsets().indexOf(site)
            ));
        }
        candidates.sort(CapitalSettlementPlanner::compareTerrainCandidates);

        final var refinedProbe = refinedTerrainSurvey(shape);
        final var refined = new ArrayList<TerrainCandidate>(2);
        // Only the two coarse leaders are refined, and the refined list is sorted again on the
        // scores those candidates now carry.
        for (int index = 0; index < Math.min(2, candidates.size()); index++) {
            refined.add(refineTerrainCandidate(
                candidates.get(index),
                minimumChunkX,
                minimumChunkZ,
                refinedProbe,
                sampler,
                terrainSamples
            ));
        }
        refined.sort(CapitalSettlementPlanner::compareTerrainCandidates);
        int exactSites = 0;
        int improvements = 0;
        // A far site is only admitted when it beats the best existing edge tier,
        // or matches it with at least 8 blocks less witnessed relief.
        final int championTier = terrainFinalists.stream().mapToInt(
            CapitalSettlementPlanner::edgePreferenceTier).min()
            .orElse(Integer.MAX_VALUE);
        // Both champion values are taken once, from the finalists present before this pass, and
        // are not updated as far sites are admitted, so every runner faces the same bar.
        final long championRelief = terrainFinalists.stream().mapToLong(
            CapitalSettlementPlanner::witnessedEdgeRelief).min()
            .orElse(Long.MAX_VALUE);
        for (final var runner : refined) {
            // Caps exact assessments at two per pass.
            if (exactSites == 2) {
                break;
            }
            exactSites++;
            final var finalist = assessTerrainFinalist(
                shape,
                capital,
                policy,
                runner.offset(),
                minimumChunkX,
                minimumChunkZ,
                probe,
                sampler,
                terrainSamples,
                runner.ordinal()
            );
            // Rejects a runner when its exact assessment failed, when carving dropped any chunk of
            // the requested shape, or when a protected structure lies inside the site or on its
            // second exterior ring.
            if (finalist == null
                || finalist.shape().chunks().size() != shape.chunks().size()
                || finalist.site().protectedCount() != 0
                || finalist.outerProtected() != 0
            ) {
                continue;
            }
            // Example: with a best existing tier of 1 and best relief 20, a tier-1 runner passes
            // only with relief 12 or less, a tier-0 runner passes at any relief, and a tier-2
            // runner is skipped.
            if (!terrainFinalists.isEmpty()
                && (edgePreferenceTier(finalist) > championTier
                || edgePreferenceTier(finalist) == championTier
                && witnessedEdgeRelief(finalist)
                > championRelief - 8L)
            ) {
                continue;
            }
            terrainFinalists.add(finalist);
            improvements++;
        }
        // preferred_sites counts every finalist in the list, including those present before this
        // pass.
        LOGGER.info(
            "DTC flat capital {} far-site rescue climate_only={} coarse_sites={}"
                + " exact_sites={} improved_sites={} preferred_sites={}",
            capital.id(),
            climateOnly,
            candidates.size(),
            exactSites,
            improvements,
            terrainFinalists.stream()
                .filter(finalist -> preferredEdgeFinalist(finalist, shape))
                .count()
        );
    }

    /**
     * Builds a 5 by 5 grid of offsets at 16-chunk steps from -32 to 32 on each axis. It then adds
     * the eight offsets 16 chunks around the rough finalist, kept only within 64 chunks of the
     * baseline on each axis. Offsets in bestOfSiteOffsets are left out of both. The linked set
     * drops duplicates while keeping grid offsets first, and more than 20 results raises
     * IllegalStateException.
     */
    static List<CityChunk> wastelandHalfStepOffsets(
        CityChunk roughFinalist
    ) {
        Objects.requireNonNull(roughFinalist, "rough Wasteland finalist");
        final int halfStep = 16;
        final var existingOffsets = new HashSet<>(bestOfSiteOffsets());
        final var offsets = new LinkedHashSet<CityChunk>();
        for (int z = -2 * halfStep; z <= 2 * halfStep; z += halfStep) {
            for (int x = -2 * halfStep; x <= 2 * halfStep; x += halfStep) {
                final var offset = new CityChunk(x, z);
                if (!existingOffsets.contains(offset)) {
                    offsets.add(offset);
                }
            }
        }
        // Example: around a rough finalist at (48,16) the neighbours span x 32..64 and z 0..32;
        // the three with x = 32 are grid points, already added or excluded, so at most five new
        // offsets follow. Around (0,0) every neighbour is a grid point and nothing is appended.
        for (int z = -halfStep; z <= halfStep; z += halfStep) {
            for (int x = -halfStep; x <= halfStep; x += halfStep) {
                if (x == 0 && z == 0) {
                    continue;
                }
                final var offset = new CityChunk(
                    Math.addExact(roughFinalist.x(), x),
                    Math.addExact(roughFinalist.z(), z)
                );
                // addExact throws on int overflow before the 64-chunk limit is tested.
                if (Math.abs(offset.x()) <= 64
                    && Math.abs(offset.z()) <= 64
                    && !existingOffsets.contains(offset)
                ) {
                    offsets.add(offset);
                }
            }
        }
        if (offsets.size() > 20) {
            throw new IllegalStateException(
                "Wasteland half-step budget exceeded");
        }
        return List.copyOf(offsets);
    }

    /**
     * Runs around the best finalist under compareV5TerrainFinalists, or around the baseline when
     * the list is empty. Offsets that pass the role match are coarse-scored, up to eight are
     * refined and up to three get an exact assessment. Every assessed offset is recorded in
     * exactSites, whether or not it is admitted.
     */
    private static void rescueWastelandHalfStepSites(
        List<TerrainFinalist> finalists,
        CityShape shape,
        CapitalAnchor capital,
        CityLayoutPolicy policy,
        int minimumChunkX,
        int minimumChunkZ,
        PotentialStructureConflictProbe probe,
        CapitalTerrainSampler sampler,
        Map<CityChunk, CapitalTerrainSample> samples,
        List<CityChunk> refinedSurvey,
        Set<CityChunk> exactSites
    ) {
        final var rough = finalists.stream()
            .min(CapitalSettlementPlanner::compareV5TerrainFinalists)
            .orElse(null);
        final var anchor = rough == null ? new CityChunk(0, 0) : rough.offset();
        final var coarseSurvey = coarseTerrainSurvey(shape);
        final var candidates = new ArrayList<TerrainCandidate>();
        // The ordinal advances for every offset, matched or not, so it reflects the offset's
        // position in the half-step list.
        int ordinal = 29;
        for (final var offset : wastelandHalfStepOffsets(anchor)) {
            final var x = Math.addExact(minimumChunkX, offset.x());
            final var z = Math.addExact(minimumChunkZ, offset.z());
            if (sampleTerrain(sampler, samples, new CityChunk(x, z))
                .matches(capital.role())
            ) {
                candidates.add(new TerrainCandidate(
                    offset,
                    terrainScore(x, z, coarseSurvey, sampler, samples),
                    ordinal
                ));
            }
            ordinal++;
        }
        candidates.sort(CapitalSettlementPlanner::compareTerrainCandidates);
        // The four best coarse candidates come first. The set is then topped up to eight from a
        // second ordering that puts zero-first-element scores first, rising by the second element;
        // all other candidates follow in normal order.
        final var finalProbe = new LinkedHashSet<TerrainCandidate>();
        for (final var candidate : candidates) {
            if (finalProbe.size() == 4) {
                break;
            }
            finalProbe.add(candidate);
        }
        // Duplicates are found because both lists hold the same record instances, since the
        // record's long[] component compares by reference.
        final var byNearestSeaFirst = new ArrayList<>(candidates);
        byNearestSeaFirst.sort(Comparator
            .comparingLong((TerrainCandidate candidate) ->
                candidate.score()[0] == 0
                    ? candidate.score()[1]
                    : Long.MAX_VALUE)
            .thenComparing(CapitalSettlementPlanner::compareTerrainCandidates));
        for (final var candidate : byNearestSeaFirst) {
            if (finalProbe.size() == 8) {
                break;
            }
            finalProbe.add(candidate);
        }
        final var refined = new ArrayList<TerrainCandidate>(finalProbe.size());
        for (final var candidate : finalProbe) {
            refined.add(refineTerrainCandidate(
                candidate,
                minimumChunkX,
                minimumChunkZ,
                refinedSurvey,
                sampler,
                samples
            ));
        }
        refined.sort(CapitalSettlementPlanner::compareTerrainCandidates);
        // The exact set takes the two best refined runners, then the one with a zero first score
        // element and the lowest second element, then fills to three in refined order. Example: if
        // that runner is already in the top two, the set ignores it and the third refined runner
        // takes the last slot.
        final var exactRunners = new LinkedHashSet<TerrainCandidate>();
        for (final var runner : refined) {
            if (exactRunners.size() == 2) {
                break;
            }
            exactRunners.add(runner);
        }
        refined.stream()
            .filter(runner -> runner.score()[0] == 0)
            .min(Comparator
                .comparingLong((TerrainCandidate runner) -> runner.score()[1])
                .thenComparing(CapitalSettlementPlanner::compareTerrainCandidates))
            .ifPresent(exactRunners::add);
        for (final var runner : refined) {
            if (exactRunners.size() == 3) {
                break;
            }
            exactRunners.add(runner);
        }
        int exactSiteCount = 0;
        int improvements = 0;
        // With no rough finalist the bar is Long.MAX_VALUE, which admissibleWastelandRescue treats
        // as requiring no improvement; the summary log prints -1 instead.
        final long roughDelta = rough == null
            ? Long.MAX_VALUE
            : finalistWorstDelta(rough);
        for (final var runner : exactRunners) {
            exactSiteCount++;
            exactSites.add(runner.offset());
            final var finalist = assessTerrainFinalist(
                shape,
                capital,
                policy,
                runner.offset(),
                minimumChunkX,
                minimumChunkZ,
                probe,
                sampler,
                samples,
                runner.ordinal()
            );
            // Extrema feed only the log line and are computed for rejected runners too.
            final long[] extrema = sampledTerrainExtrema(
                shape, Math.addExact(minimumChunkX, runner.offset().x()),
                Math.addExact(minimumChunkZ, runner.offset().z()), samples);
            if (finalist != null) {
                LOGGER.info(
                    "DTC Wasteland rescue exact offset={},{} min_sample_y={} "
                        + "max_sample_y={} worst_delta={} wet={} ocean={} "
                        + "protected={} retained_chunks={}/{}",
                    runner.offset().x(), runner.offset().z(), extrema[0],
                    extrema[1], finalistWorstDelta(finalist),
                    finalist.site().wetCount() + finalist.fit().wetCount()
                        + finalist.outerScore()[2],
                    finalist.site().oceanCount() + finalist.outerOcean(),
                    finalist.site().protectedCount() + finalist.outerProtected(),
                    finalist.shape().chunks().size(), shape.chunks().size());
            } else {
                LOGGER.info(
                    "DTC Wasteland rescue exact offset={},{} min_sample_y={} "
                        + "max_sample_y={} rejected_by_existing_exact_checks",
                    runner.offset().x(), runner.offset().z(), extrema[0], extrema[1]);
            }
            // Only runners that pass admissibleWastelandRescue, measured against the rough
            // finalist's worst delta, join the caller's finalists.
            if (finalist == null
                || !admissibleWastelandRescue(
                    finalist, shape, roughDelta)
            ) {
                continue;
            }
            finalists.add(finalist);
            improvements++;
        }
        LOGGER.info(
            "DTC Wasteland half-step rescue center_candidates={} refined_sites={}"
                + " exact_sites={} improved_sites={} original_worst_delta={}",
            candidates.size(),
            refined.size(),
            exactSiteCount,
            improvements,
            rough == null ? -1 : roughDelta
        );
    }

    /**
     * Finds the lowest and highest surfaceY among cached samples inside the shape's bounding box
     * widened by two chunks around the origin. It scans the whole map and samples nothing new, so
     * only chunks that earlier stages sampled count, and it returns {-1, -1} when none fall
     * inside. Keys are widened to long before subtraction so the difference cannot overflow, and
     * an empty shape throws NoSuchElementException.
     */
    private static long[] sampledTerrainExtrema(
        CityShape shape, int originX, int originZ,
        Map<CityChunk, CapitalTerrainSample> samples
    ) {
        final int minX = shape.chunks().stream().mapToInt(CityChunk::x).min()
            .orElseThrow() - 2;
        final int maxX = shape.chunks().stream().mapToInt(CityChunk::x).max()
            .orElseThrow() + 2;
        final int minZ = shape.chunks().stream().mapToInt(CityChunk::z).min()
            .orElseThrow() - 2;
        final int maxZ = shape.chunks().stream().mapToInt(CityChunk::z).max()
            .orElseThrow() + 2;
        long low = Long.MAX_VALUE;
        long high = Long.MIN_VALUE;
        for (final var entry : samples.entrySet()) {
            final long localX = (long) entry.getKey().x() - originX;
            final long localZ = (long) entry.getKey().z() - originZ;
            if (localX < minX || localX > maxX
                || localZ < minZ || localZ > maxZ
            ) {
                continue;
            }
            low = Math.min(low, entry.getValue().surfaceY());
            high = Math.max(high, entry.getValue().surfaceY());
        }
        return low == Long.MAX_VALUE
            ? new long[] {-1L, -1L}
            : new long[] {low, high};
    }

    /**
     * Needs every requested chunk kept, no protected structure or ocean inside or on the exterior
     * ring, a zero first outer score element, and a worst delta of at most 32. When a rough
     * finalist exists, the delta must also beat its worst delta by at least 12. Example: rough
     * delta 40 needs 28 or less, rough delta 20 needs 8 or less, and rough delta 50 leaves the cap
     * of 32 as the binding limit.
     */
    private static boolean admissibleWastelandRescue(
        TerrainFinalist finalist,
        CityShape shape,
        long roughWorstDelta
    ) {
        return finalist.shape().chunks().size() == shape.chunks().size()
            && finalist.site().protectedCount() == 0
            && finalist.outerProtected() == 0
            && finalist.site().oceanCount() == 0
            && finalist.outerOcean() == 0
            && finalist.outerScore()[0] == 0
            && finalistWorstDelta(finalist) <= 32
            && (roughWorstDelta == Long.MAX_VALUE
                || finalistWorstDelta(finalist)
                <= roughWorstDelta - 12L);
    }

    /**
     * The stricter Wasteland test, ranked first in compareWastelandTerrainFinalists, with a relief
     * cap of 24.
     */
    private static boolean suitableWastelandSite(
        TerrainFinalist finalist, CityShape requested
    ) {
        return wastelandSiteWithinRelief(finalist, requested, 24);
    }

    /**
     * The same checks as admissibleWastelandRescue without the improvement over the rough
     * finalist, with the relief cap passed in.
     */
    private static boolean wastelandSiteWithinRelief(
        TerrainFinalist finalist, CityShape requested, int relief
    ) {
        return finalist.shape().chunks().size() == requested.chunks().size()
            && finalist.site().protectedCount() == 0
            && finalist.outerProtected() == 0
            && finalist.site().oceanCount() == 0
            && finalist.outerOcean() == 0
            && finalist.outerScore()[0] == 0
            && finalistWorstDelta(finalist) <= relief;
    }

    /**
     * Takes the worst of the outer score's second element, the site's max relief and the fit's
     * worst delta; for example 10, 18 and 14 give 18.
     */
    private static long finalistWorstDelta(
        TerrainFinalist finalist
    ) {
        return Math.max(finalist.outerScore()[1], Math.max(
            finalist.site().maxRelief(), finalist.fit().worstDelta()));
    }

    /**
     * Ranks finalists within relief 24 first, then those within 32, then by
     * compareV5TerrainFinalists. The flags are negated because Boolean.compare orders false before
     * true, so passing sites sort first.
     */
    private static int compareWastelandTerrainFinalists(
        TerrainFinalist left,
        TerrainFinalist right,
        CityShape requested
    ) {
        var ordering = Boolean.compare(
            !suitableWastelandSite(left, requested),
            !suitableWastelandSite(right, requested)
        );
        if (ordering == 0) {
            ordering = Boolean.compare(
                !wastelandSiteWithinRelief(left, requested, 32),
                !wastelandSiteWithinRelief(right, requested, 32)
            );
        }
        return ordering != 0 ? ordering
            : compareV5TerrainFinalists(left, right);
    }

    /**
     * Lower sorts first under compareTerrainScores. Centrality is the offset's Manhattan distance,
     * so (16,-32) measures 48 and loses a tie to (32,0) at 32.
     */
    private static int compareTerrainCandidates(
        TerrainCandidate left,
        TerrainCandidate right
    ) {
        final var score = compareTerrainScores(left.score(), right.score());
        if (score != 0) {
            return score;
        }
        // Equal scores go to the offset closest to the baseline, then to the earlier ordinal.
        final var centrality = Integer.compare(
            Math.abs(left.offset().x()) + Math.abs(left.offset().z()),
            Math.abs(right.offset().x()) + Math.abs(right.offset().z())
        );
        return centrality != 0
            ? centrality
            : Integer.compare(left.ordinal(), right.ordinal());
    }

    /**
     * True when elements 0, 2 and 3 are zero, element 1 is at most 1 and element 4 is within
     * maximumDelta; an array shorter than five elements throws.
     */
    private static boolean nearIdeal(long[] score, int maximumDelta) {
        return score[0] == 0
            && score[1] <= 1
            && score[2] == 0
            && score[3] == 0
            && score[4] <= maximumDelta;
    }

    /**
     * Returns nine relative chunks: the centre, the four corners of the shape's bounding box, and
     * one axis point two chunks beyond each box edge. Example: a box of x -3..4 and z -2..2 gives
     * axis points (-5,0), (6,0), (0,-4) and (0,4). An empty shape throws NoSuchElementException.
     */
    static List<CityChunk> coarseTerrainSurvey(CityShape shape) {
        final int minimumX = shape.chunks().stream()
            .mapToInt(CityChunk::x).min().orElseThrow();
        final int maximumX = shape.chunks().stream()
            .mapToInt(CityChunk::x).max().orElseThrow();
        final int minimumZ = shape.chunks().stream()
            .mapToInt(CityChunk::z).min().orElseThrow();
        final int maximumZ = shape.chunks().stream()
            .mapToInt(CityChunk::z).max().orElseThrow();
        return List.of(
            new CityChunk(0, 0),
            new CityChunk(minimumX, minimumZ),
            new CityChunk(maximumX, minimumZ),
            new CityChunk(minimumX, maximumZ),
            new CityChunk(maximumX, maximumZ),
            new CityChunk(Math.subtractExact(minimumX, 2), 0),
            new CityChunk(Math.addExact(maximumX, 2), 0),
            new CityChunk(0, Math.subtractExact(minimumZ, 2)),
            new CityChunk(0, Math.addExact(maximumZ, 2))
        );
    }

    /**
     * Returns null at the first failed check: a centre role mismatch, an ocean centre, a centre
     * blocked by the exact structure scan, carving that yields nothing, an unacceptable terrain
     * fit, or a second exterior ring of more than 512 chunks. The one scan is reused for carving,
     * the site assessment and the exterior protected count.
     */
    private static TerrainFinalist assessTerrainFinalist(
        CityShape shape,
        CapitalAnchor capital,
        CityLayoutPolicy policy,
        CityChunk offset,
        int minimumChunkX,
        int minimumChunkZ,
        PotentialStructureConflictProbe probe,
        CapitalTerrainSampler sampler,
        Map<CityChunk, CapitalTerrainSample> terrainSamples,
        int ordinal
    ) {
        final var centerX = Math.addExact(minimumChunkX, offset.x());
        final var centerZ = Math.addExact(minimumChunkZ, offset.z());
        final var center = new CityChunk(centerX, centerZ);
        final var sample = sampleTerrain(sampler, terrainSamples, center);
        if (!sample.matches(capital.role())) {
            return null;
        }
        // Ocean centres are never accepted.
        if (sample.hydrology()
            == com.ixnovik.cities.capital.planning.CapitalHydrology.OCEAN
        ) {
            return null;
        }

        // The scan covers the rectangle from localSiteRectangle, which includes the site and a
        // margin around it.
        final var anchorScan = requireExactScan(
            probe,
            localSiteRectangle(centerX, centerZ, shape)
        );
        if (anchorScan.blocks(centerX, centerZ)) {
            return null;
        }

        final var carved = carveShape(
            shape,
            centerX,
            centerZ,
            anchorScan,
            policy
        );
        if (carved.isEmpty()) {
            return null;
        }

        final var carvedShape = carved.orElseThrow();
        final var fit = CapitalTerrainFit.assess(
            carvedShape,
            centerX,
            centerZ,
            capital.role(),
            sampler,
            terrainSamples,
            sample.surfaceY()
        );
        if (!fit.acceptable()) {
            return null;
        }

        // The site assessment rejects nothing here; callers read its protected, ocean and wet
        // counts and its relief.
        final var site = FlatCapitalSiteAssessment.assess(
            carvedShape,
            centerX,
            centerZ,
            capital.role(),
            sampler,
            anchorScan::blocks,
            terrainSamples,
            sample.surfaceY()
        );
        final var exteriorSurvey = secondExteriorSurvey(carvedShape);
        if (exteriorSurvey.size() > 512) {
            return null;
        }
        final var outerScore = terrainScore(
            centerX,
            centerZ,
            exteriorSurvey,
            sampler,
            terrainSamples
        );
        int outerProtected = 0;
        int outerOcean = 0;
        // Each exterior chunk is tested against the same scan and sampled through the shared
        // cache, adding to the protected and ocean counts.
        for (final var relative : exteriorSurvey) {
            final var x = Math.addExact(centerX, relative.x());
            final var z = Math.addExact(centerZ, relative.z());
            if (anchorScan.blocks(x, z)) {
                outerProtected++;
            }
            final var exterior = sampleTerrain(
                sampler,
                terrainSamples,
                new CityChunk(x, z)
            );
            if (exterior.hydrology()
                == com.ixnovik.cities.capital.planning.CapitalHydrology.OCEAN
            ) {
                outerOcean++;
            }
        }
        return new TerrainFinalist(
            offset,
            centerX,
            centerZ,
            sample.surfaceY(),
            carvedShape,
            anchorScan,
            fit,
            site,
            outerScore,
            outerProtected,
            outerOcean,
            ordinal
        );
    }

    /**
     * Collects chunks exactly two neighbour steps outside the carved shape, as orderedNeighbors
     * defines them. The first ring is every neighbour of a border chunk outside the interior; the
     * second is every neighbour of the first ring in neither set. Hash sets drop duplicates, and
     * the sort by CityChunk's natural order gives a fixed list order.
     */
    static List<CityChunk> secondExteriorSurvey(CityShape carvedShape) {
        final var interior = carvedShape.chunks();
        final var firstExteriorRing = new HashSet<CityChunk>();
        for (final var border : carvedShape.borderChunks()) {
            for (final var neighbour : orderedNeighbors(border)) {
                if (!interior.contains(neighbour)) {
                    firstExteriorRing.add(neighbour);
                }
            }
        }
        final var secondExteriorRing = new HashSet<CityChunk>();
        for (final var exterior : firstExteriorRing) {
            for (final var neighbour : orderedNeighbors(exterior)) {
                if (!interior.contains(neighbour)
                    && !firstExteriorRing.contains(neighbour)
                ) {
                    secondExteriorRing.add(neighbour);
                }
            }
        }
        return secondExteriorRing.stream().sorted().toList();
    }

    /**
     * Builds the absolute chunk rectangle for the structure scan by moving the shape's bounding
     * box onto the centre and widening it on every side by materialRadius, floorDiv(79, 16) + 1 =
     * 5. Example: centre x 100 with shape x -3..3 spans x 92..108.
     */
    private static PotentialStructureConflictProbe.Rectangle localSiteRectangle(
        int centerX,
        int centerZ,
        CityShape shape
    ) {
        final int minimumX = shape.chunks().stream()
            .mapToInt(CityChunk::x).min().orElseThrow();
        final int maximumX = shape.chunks().stream()
            .mapToInt(CityChunk::x).max().orElseThrow();
        final int minimumZ = shape.chunks().stream()
            .mapToInt(CityChunk::z).min().orElseThrow();
        final int maximumZ = shape.chunks().stream()
            .mapToInt(CityChunk::z).max().orElseThrow();
        final int materialRadius = Math.floorDiv(79, 16) + 1;
        return new PotentialStructureConflictProbe.Rectangle(
            Math.subtractExact(Math.addExact(centerX, minimumX),
                materialRadius),
            Math.subtractExact(Math.addExact(centerZ, minimumZ),
                materialRadius),
            Math.addExact(Math.addExact(centerX, maximumX),
                materialRadius),
            Math.addExact(Math.addExact(centerZ, maximumZ),
                materialRadius)
        );
    }

}
