/*
 * Chooses where a capital city is centred near an anchor origin and builds its plan. Candidate
 * offsets come from bestOfSiteOffsets and are ranked by cheap coarse terrain scores, with climate
 * hints also used in the climate-filtered path. Only two or three of them get the detailed
 * assessTerrainFinalist pass. Strong finalists are assembled at once, the rest are sorted with a
 * mode-specific comparator and assembled in order, and the first plan with a certified gateway is
 * returned. Otherwise the first uncertified plan goes to rescueCertifiedGateway; if that also
 * fails, the plan is logged and returned. Every terrain lookup passes the caller's terrainCache
 * map to sampleTerrain and terrainScore.
 */
package com.ixnovik.cities.city.planning;

import com.ixnovik.cities.biome.DtcBiomeRole;
import com.ixnovik.cities.capital.model.CapitalAnchor;
import com.ixnovik.cities.capital.planning.CapitalTerrainSample;
import com.ixnovik.cities.capital.planning.CapitalTerrainSampler;
import com.ixnovik.cities.city.model.CapitalCity;
import com.ixnovik.cities.city.model.CityChunk;
import com.ixnovik.cities.city.model.CityShape;
import com.ixnovik.cities.compat.PotentialStructureConflictProbe;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CapitalSettlementPlanner {
    private static final Logger LOGGER = LoggerFactory.getLogger(CapitalSettlementPlanner.class);
    /**
     * A planned city plus whether its gateway was certified; the one-argument constructor builds
     * an uncertified plan with no border width.
     */
    private record PlannedCapital(CapitalCity city, boolean gatewayCertified, OptionalInt borderMaxWidth) {
        private PlannedCapital(CapitalCity city) { this(city, false, OptionalInt.empty()); }
    }
    /**
     * Offset with its climate rank from climateHintRank; ordinal is its position in the
     * bestOfSiteOffsets list, used as the last tie-breaker.
     */
    private record ClimateSite(CityChunk offset, int hintRank, int ordinal) {}
    /**
     * Because record equality compares the score array by reference, list removal of a candidate
     * finds only that exact instance.
     */
    private record TerrainCandidate(CityChunk offset, long[] score, int ordinal) {}
    private record TerrainFinalist(CityChunk offset, int centerX, int centerZ, int surfaceY,
            CityShape shape, PotentialStructureConflictProbe.Scan scan, CapitalTerrainFit.Assessment fit,
            FlatCapitalSiteAssessment.Assessment site, long[] outerScore, int outerProtected, int outerOcean, int ordinal) {}
    private record PlanningIdentity(long worldSeed, long layoutSeed, String catalogRootSha256, String policyRootSha256, String cityId) {}

    /**
     * Returns the first gateway-certified plan, else a rescued or uncertified plan, or null when
     * no finalist could be assembled.
     */
    private PlannedCapital planClimateFilteredCapital(List<CityBuildingCandidate> buildingCandidates, CapitalAnchor anchor,
            PlanningIdentity identity, CityLayoutPolicy layoutPolicy, CityShape stenciledShape, int originX, int originZ,
            PotentialStructureConflictProbe compatibility, CapitalTerrainSampler terrainSampler,
            Map<CityChunk, CapitalTerrainSample> terrainCache, boolean constructionCompatibilityMode) {
        long mapPlanningStartedAtNanos = System.nanoTime();
        List<CityChunk> offsets = bestOfSiteOffsets();
        // Climate ranks are computed for every offset up front so the selection loops below can
        // prefer target-biome sites before any terrain sampling.
        List<ClimateSite> orderedSites = new ArrayList<>(29);
        int order = 0;
        for (CityChunk offset : offsets) {
            int centerX = Math.addExact(originX, offset.x());
            int centerZ = Math.addExact(originZ, offset.z());
            CapitalTerrainSampler.BiomeHint hint = terrainSampler.biomeHint(anchor.role(),
                    centerBlock(centerX), centerBlock(centerZ), CapitalTerrainSampler.SampleDomain.CITY_STENCIL);
            orderedSites.add(new ClimateSite(offset, climateHintRank(hint), order++));
        }
        // Sort order: best climate rank, then nearest by Manhattan distance from the anchor, then
        // original list position, so ties resolve deterministically.
        orderedSites.sort(Comparator.comparingInt(ClimateSite::hintRank)
                .thenComparingInt(site -> Math.abs(site.offset().x()) + Math.abs(site.offset().z()))
                .thenComparingInt(ClimateSite::ordinal));
        List<CityChunk> considered = new ArrayList<>(13);
        // The anchor offset is always considered, whatever its climate.
        considered.add(new CityChunk(0, 0));
        // Picks at most one site per cardinal direction per ring. A site qualifies when its
        // forward distance lies in [distance-8, distance] and its sideways drift is at most 32.
        // Example for distance 32, direction +x: offset (28,-16) has forward 28 and tangent 16,
        // giving remote 32-28+16=20, while (32,0) has remote 0.
        for (int distance : new int[]{32, 64}) {
            for (int[] direction : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                ClimateSite selected = null;
                int selectedRemote = Integer.MAX_VALUE;
                for (ClimateSite candidate : orderedSites) {
                    CityChunk offset = candidate.offset();
                    // Skipping offsets already chosen keeps a site from filling two directions.
                    if (considered.contains(offset)) continue;
                    int forward = direction[0] * offset.x() + direction[1] * offset.z();
                    int tangent = direction[0] != 0 ? Math.abs(offset.z()) : Math.abs(offset.x());
                    if (forward < distance - 8 || forward > distance || tangent > 32) continue;
                    int remote = distance - forward + tangent;
                    // Climate rank beats nearness: a rank-0 site with remote 20 wins over a rank-2
                    // site with remote 0. On equal rank and remote, the earlier site in
                    // orderedSites is kept.
                    if (selected == null || candidate.hintRank() < selected.hintRank()
                            || candidate.hintRank() == selected.hintRank() && remote < selectedRemote) {
                        selected = candidate;
                        selectedRemote = remote;
                    }
                }
                if (selected != null) considered.add(selected.offset());
            }
        }
        // For each diagonal quadrant, chooses between the (±8,±8) and (±16,±16) offsets. The
        // cardinal windows never accept these, because their forward distance is at most 16. That
        // caps the list at 13 entries.
        for (int zSign : new int[]{-1, 1}) for (int xSign : new int[]{-1, 1}) {
            int selectedX = xSign * 8;
            int selectedZ = zSign * 8;
            ClimateSite diagonal = orderedSites.stream()
                    .filter(entry -> entry.offset().x() == selectedX && entry.offset().z() == selectedZ
                            || entry.offset().x() == xSign * 16 && entry.offset().z() == zSign * 16)
                    .min(Comparator.comparingInt(ClimateSite::hintRank)
                            .thenComparingInt(site -> -Math.abs(site.offset().x()))).orElseThrow();
            considered.add(diagonal.offset());
        }
        List<TerrainCandidate> scoredCandidates = new ArrayList<>(considered.size());
        List<CityChunk> coarseStencil = coarseTerrainSurvey(stenciledShape);
        for (CityChunk offset : considered) {
            int centerX = Math.addExact(originX, offset.x());
            int centerZ = Math.addExact(originZ, offset.z());
            // Sites whose centre sample does not match the anchor's biome role are dropped before
            // scoring, including the anchor itself.
            if (!sampleTerrain(terrainSampler, terrainCache,
                    new CityChunk(centerX, centerZ)).matches(anchor.role())) continue;
            scoredCandidates.add(new TerrainCandidate(offset, terrainScore(centerX, centerZ,
                    coarseStencil, terrainSampler, terrainCache), offsets.indexOf(offset)));
        }
        scoredCandidates.sort(CapitalSettlementPlanner::compareTerrainCandidates);
        // An anchor site that meets the mode's anchor threshold jumps to the front, so it is among
        // the two sites given full assessment.
        scoredCandidates.stream()
                .filter(candidate -> candidate.offset().equals(new CityChunk(0, 0)))
                .filter(candidate -> constructionCompatibilityMode
                        ? viableV5AnchorScore(candidate.score()) : adequateAnchorScore(candidate.score()))
                .findFirst()
                .ifPresent(anchorCandidate -> {
                    scoredCandidates.remove(anchorCandidate);
                    scoredCandidates.addFirst(anchorCandidate);
                });
        List<TerrainFinalist> finalists = new ArrayList<>(2);
        PlannedCapital bestUnpublishable = null;
        Map<CityChunk, TerrainFinalist> finalistAssessments = new LinkedHashMap<>();
        Set<CityChunk> assessedOffsets = new HashSet<>();
        int assessedSites = 0;
        for (TerrainCandidate scored : scoredCandidates) {
            // Only the first two ranked sites are assessed; a null assessment still uses up one of
            // the two slots.
            if (assessedSites == 2) break;
            assessedSites++;
            assessedOffsets.add(scored.offset());
            TerrainFinalist finalist = assessTerrainFinalist(stenciledShape, anchor, layoutPolicy,
                    scored.offset(), originX, originZ, compatibility, terrainSampler, terrainCache, scored.ordinal());
            if (finalist == null) { continue; }
            // putIfAbsent keeps the first assessment recorded for each offset; this map is later
            // handed to the gateway rescue.
            finalistAssessments.putIfAbsent(finalist.offset(), finalist);
            // In construction mode, a suitable anchor site is assembled right away instead of
            // joining the sorted finalists. Suitability there uses the looser edge-based test.
            if (constructionCompatibilityMode && scored.offset().equals(new CityChunk(0, 0))
                    && suitableNearAnchorFinalist(finalist, stenciledShape, true)) {
                PlannedCapital assembled = assembleTerrainFinalist(buildingCandidates, anchor, identity,
                        finalist, terrainSampler, terrainCache, mapPlanningStartedAtNanos, assessedSites);
                if (assembled != null) {
                    // The first uncertified plan is kept as the fallback; later uncertified plans
                    // never replace it.
                    if (assembled.gatewayCertified()) return assembled;
                    if (bestUnpublishable == null) bestUnpublishable = assembled;
                }
                continue;
            }
            // Non-anchor sites need only sufficientClimateFinalist. The anchor site must also pass
            // suitableNearAnchorFinalist, which additionally rejects protected chunks.
            if (sufficientClimateFinalist(finalist, stenciledShape)
                    && (!scored.offset().equals(new CityChunk(0, 0))
                    || suitableNearAnchorFinalist(finalist, stenciledShape, constructionCompatibilityMode))) {
                PlannedCapital assembled = assembleTerrainFinalist(buildingCandidates, anchor, identity,
                        finalist, terrainSampler, terrainCache, mapPlanningStartedAtNanos, assessedSites);
                if (assembled != null) {
                    if (assembled.gatewayCertified()) return assembled;
                    if (bestUnpublishable == null) bestUnpublishable = assembled;
                }
                continue;
            }
            // Only sites that were not assembled early reach the sorted pass, so no site is
            // assembled twice here.
            finalists.add(finalist);
        }
        // When no finalist passes preferredEdgeFinalist, the far-site rescue pass runs with the
        // finalists list, and this path passes true as its last argument.
        if (finalists.stream().noneMatch(finalist -> preferredEdgeFinalist(finalist, stenciledShape))) {
            rescueFarTerrainSites(finalists, stenciledShape, anchor, layoutPolicy, originX, originZ,
                    compatibility, terrainSampler, terrainCache, true);
        }
        for (TerrainFinalist finalist : finalists) finalistAssessments.putIfAbsent(finalist.offset(), finalist);
        finalists.sort(constructionCompatibilityMode ? CapitalSettlementPlanner::compareV5TerrainFinalists
                : CapitalSettlementPlanner::compareTerrainFinalists);
        for (TerrainFinalist finalist : finalists) {
            PlannedCapital assembled = assembleTerrainFinalist(buildingCandidates, anchor, identity,
                    finalist, terrainSampler, terrainCache, mapPlanningStartedAtNanos, assessedSites);
            if (assembled == null) continue;
            if (assembled.gatewayCertified()) return assembled;
            if (bestUnpublishable == null) bestUnpublishable = assembled;
        }
        // The gateway rescue runs only when an uncertified plan exists. It receives all scored
        // candidates, the recorded assessments, the assessed offsets and the anchor offset as its
        // reference.
        PlannedCapital result = bestUnpublishable == null ? null : rescueCertifiedGateway(
                buildingCandidates, anchor, identity, layoutPolicy, stenciledShape, originX, originZ,
                compatibility, terrainSampler, terrainCache, scoredCandidates, finalistAssessments,
                assessedOffsets, false, new CityChunk(0, 0));
        if (result != null) return result;
        // If the rescue yields nothing, the uncertified plan is logged and returned so the city
        // can still be placed.
        if (bestUnpublishable != null) logUnpublishableExactSite(identity, bestUnpublishable, assessedSites);
        return bestUnpublishable;
    }

    // Lower rank is better: target role, then unknown, then other known biomes, then native rivers.
    private static int climateHintRank(CapitalTerrainSampler.BiomeHint hint) {
        if (hint.targetRole()) return 0;
        if (!hint.known()) return 1;
        return hint.nativeRiver() ? 3 : 2;
    }

    /**
     * Full-shape finalists only: no ocean or river chunks and outerScore[0] must be zero.
     * outerScore[2] is added to both wet counts, and outerScore[1] is pooled with the relief
     * values. Example: wet counts 1 and 2 with outerScore[2]=1 give 4 and pass, while any relief
     * value of 13 fails.
     */
    private static boolean sufficientClimateFinalist(TerrainFinalist finalist, CityShape requestedShape) {
        FlatCapitalSiteAssessment.Assessment site = finalist.site();
        long blockingWater = site.wetCount() + finalist.fit().wetCount()
                + finalist.outerScore()[2];
        long outerRelief = Math.max(finalist.outerScore()[1], Math.max(site.maxRelief(),
                finalist.fit().worstDelta()));
        return finalist.shape().chunks().size() == requestedShape.chunks().size()
                && site.oceanCount() == 0
                && site.riverCount() == 0
                && finalist.outerScore()[0] == 0L
                && blockingWater <= 4L
                && outerRelief <= 12L;
    }

    /**
     * The stricter anchor gate: score[1] at most 12 and score[2] at most 2. For example {0,12,2}
     * passes.
     */
    private static boolean adequateAnchorScore(long[] score) {
        return score[0] == 0L && score[1] <= 12L && score[2] <= 2L;
    }

    /**
     * The looser construction-mode gate: {0,20,3} passes here but fails adequateAnchorScore, while
     * {0,24,0} fails both.
     */
    private static boolean viableV5AnchorScore(long[] score) {
        return score[0] == 0L && score[1] < 24L
                && score[2] <= 4L;
    }

    /**
     * Protected chunks in the site or in the outer ring, or a shape that lost chunks, always
     * disqualify. Outside construction mode the climate test applies. In construction mode the
     * test needs a preferred edge, outer water at most 4 and relief at most 24, double the climate
     * limit.
     */
    private static boolean suitableNearAnchorFinalist(TerrainFinalist finalist,
            CityShape requestedShape, boolean constructionCompatibilityMode) {
        if (finalist.site().protectedCount() != 0 || finalist.outerProtected() != 0
                || finalist.shape().chunks().size() != requestedShape.chunks().size()) {
            return false;
        }
        if (!constructionCompatibilityMode) {
            return sufficientClimateFinalist(finalist, requestedShape);
        }
        long outerRelief = Math.max(finalist.outerScore()[1],
                Math.max(finalist.site().maxRelief(), finalist.fit().worstDelta()));
        return preferredEdgeFinalist(finalist, requestedShape)
                && finalist.outerScore()[2] <= 4L
                && outerRelief <= 24L;
    }

    /**
     * Anchor-first planning: the anchor is assessed before any other site, then the top
     * coarse-scored sites are refined and assessed. Plans assembled early are cached per offset so
     * the final loop reuses them.
     */
    private PlannedCapital planBestOfTerrainCapital(
            List<CityBuildingCandidate> buildingCandidates, CapitalAnchor anchor,
            PlanningIdentity identity, CityLayoutPolicy layoutPolicy, CityShape stenciledShape,
            int originX, int originZ, PotentialStructureConflictProbe compatibility,
            CapitalTerrainSampler terrainSampler, Map<CityChunk, CapitalTerrainSample> terrainCache,
            boolean constructionCompatibilityMode) {
        long mapPlanningStartedAtNanos = System.nanoTime();
        List<CityChunk> refinedSurvey = refinedTerrainSurvey(stenciledShape);
        TerrainFinalist anchorFinalist = null;
        PlannedCapital bestUnpublishable = null;
        Map<CityChunk, PlannedCapital> assembledBySite = new HashMap<>();
        Map<CityChunk, TerrainFinalist> finalistAssessments = new LinkedHashMap<>();
        Set<CityChunk> assessedOffsets = new HashSet<>();
        if (sampleTerrain(terrainSampler, terrainCache, new CityChunk(originX, originZ)).matches(anchor.role())) {
            long[] anchorScore = terrainScore(originX, originZ, refinedSurvey, terrainSampler, terrainCache);
            List<CityChunk> coarseSurvey = coarseTerrainSurvey(stenciledShape);
            long[] anchorCoarseScore = terrainScore(originX, originZ, coarseSurvey, terrainSampler, terrainCache);
            // Neighbours 64 chunks away on each axis are compared on coarse scores. Outside
            // construction mode, the anchor is taken early only if no matching neighbour sorts
            // before it. Neighbours with another biome role are ignored.
            boolean preservesNeighborhoodCenter = true;
            for (CityChunk neighbor : List.of(new CityChunk(-64, 0), new CityChunk(64, 0),
                    new CityChunk(0, -64), new CityChunk(0, 64))) {
                int neighborX = Math.addExact(originX, neighbor.x());
                int neighborZ = Math.addExact(originZ, neighbor.z());
                if (!sampleTerrain(terrainSampler, terrainCache, new CityChunk(neighborX, neighborZ))
                        .matches(anchor.role())) continue;
                preservesNeighborhoodCenter &= compareTerrainScores(terrainScore(neighborX, neighborZ,
                        coarseSurvey, terrainSampler, terrainCache), anchorCoarseScore) >= 0;
            }
            // Construction mode uses only the looser score gate. The other mode needs both the
            // neighbourhood check and the stricter gate.
            if (constructionCompatibilityMode && viableV5AnchorScore(anchorScore)
                    || !constructionCompatibilityMode && preservesNeighborhoodCenter
                    && adequateAnchorScore(anchorScore)) {
                assessedOffsets.add(new CityChunk(0, 0));
                anchorFinalist = assessTerrainFinalist(stenciledShape, anchor, layoutPolicy, new CityChunk(0, 0),
                        originX, originZ, compatibility, terrainSampler, terrainCache, 0);
                if (anchorFinalist != null) finalistAssessments.put(anchorFinalist.offset(), anchorFinalist);
                if (anchorFinalist != null && suitableNearAnchorFinalist(anchorFinalist,
                        stenciledShape, constructionCompatibilityMode)) {
                    PlannedCapital assembled = assembleTerrainFinalist(buildingCandidates, anchor, identity,
                            anchorFinalist, terrainSampler, terrainCache, mapPlanningStartedAtNanos, 1);
                    if (assembled != null) {
                        assembledBySite.put(anchorFinalist.offset(), assembled);
                        if (assembled.gatewayCertified()) return assembled;
                        // No earlier plan can exist here, so the anchor plan becomes the fallback
                        // outright.
                        bestUnpublishable = assembled;
                    }
                }
            }
        }
        List<TerrainCandidate> preliminary = new ArrayList<>(29);
        List<CityChunk> coarseSurvey = coarseTerrainSurvey(stenciledShape);
        int ordinal = 0;
        for (CityChunk offset : bestOfSiteOffsets()) {
            int centerX = Math.addExact(originX, offset.x());
            int centerZ = Math.addExact(originZ, offset.z());
            if (sampleTerrain(terrainSampler, terrainCache, new CityChunk(centerX, centerZ))
                    .matches(anchor.role())) {
                preliminary.add(new TerrainCandidate(offset, terrainScore(centerX, centerZ,
                        coarseSurvey, terrainSampler, terrainCache), ordinal));
            }
            // The ordinal advances for every offset, including ones skipped for role mismatch, so
            // it matches the offset's index in the site list.
            ordinal++;
        }
        preliminary.sort(CapitalSettlementPlanner::compareTerrainCandidates);
        List<TerrainCandidate> candidates = new ArrayList<>(6);
        for (TerrainCandidate candidate : preliminary) {
            // Only the best two (construction mode) or five coarse candidates are rescored on the
            // refined survey.
            if (candidates.size() == (constructionCompatibilityMode ? 2 : 5)) break;
            candidates.add(refineTerrainCandidate(candidate, originX, originZ, refinedSurvey,
                    terrainSampler, terrainCache));
        }
        // The anchor is always refined when it matched the role, even outside the top group, so
        // the list can reach six entries.
        if (preliminary.stream().anyMatch(candidate -> candidate.offset().equals(new CityChunk(0, 0)))
                && candidates.stream().noneMatch(candidate -> candidate.offset().equals(new CityChunk(0, 0)))) {
            candidates.add(refineTerrainCandidate(preliminary.stream()
                    .filter(candidate -> candidate.offset().equals(new CityChunk(0, 0))).findFirst().orElseThrow(),
                    originX, originZ, refinedSurvey, terrainSampler, terrainCache));
        }
        // Re-sorted because refined scores can reorder the coarse ranking.
        candidates.sort(CapitalSettlementPlanner::compareTerrainCandidates);
        List<TerrainFinalist> finalists = new ArrayList<>(3);
        // In construction mode an assessed anchor is seeded as a finalist, counts as one
        // assessment, and is skipped in the loop below so it is not assessed twice.
        if (constructionCompatibilityMode && anchorFinalist != null) {
            finalists.add(anchorFinalist);
        }
        int assessedSites = constructionCompatibilityMode && anchorFinalist != null ? 1 : 0;
        for (TerrainCandidate scored : candidates) {
            if (constructionCompatibilityMode && anchorFinalist != null
                    && scored.offset().equals(new CityChunk(0, 0))) {
                continue;
            }
            // At most three detailed assessments in total, including the seeded anchor.
            if (assessedSites == 3) break;
            assessedSites++;
            assessedOffsets.add(scored.offset());
            TerrainFinalist finalist = assessTerrainFinalist(stenciledShape, anchor, layoutPolicy,
                    scored.offset(), originX, originZ, compatibility, terrainSampler, terrainCache, scored.ordinal());
            if (finalist == null) { continue; }
            finalistAssessments.putIfAbsent(finalist.offset(), finalist);
            // Outside construction mode, excellent sites are assembled at once and cached in
            // assembledBySite.
            if (!constructionCompatibilityMode && excellentTerrainFinalist(finalist, stenciledShape)) {
                PlannedCapital assembled = assembleTerrainFinalist(buildingCandidates, anchor, identity,
                        finalist, terrainSampler, terrainCache, mapPlanningStartedAtNanos, assessedSites);
                if (assembled != null) {
                    assembledBySite.put(finalist.offset(), assembled);
                    if (assembled.gatewayCertified()) return assembled;
                    if (bestUnpublishable == null) bestUnpublishable = assembled;
                }
                continue;
            }
            finalists.add(finalist);
        }
        boolean radioactiveWasteland = constructionCompatibilityMode
                && anchor.role() == DtcBiomeRole.RADIOACTIVE_WASTELAND;
        // Construction-mode radioactive wasteland gets an extra half-step search when every
        // finalist's worst delta exceeds 24.
        if (radioactiveWasteland && finalists.stream().noneMatch(finalist ->
                finalistWorstDelta(finalist) <= 24L)) {
            rescueWastelandHalfStepSites(finalists, stenciledShape, anchor, layoutPolicy, originX, originZ,
                    compatibility, terrainSampler, terrainCache, refinedSurvey, assessedOffsets);
        }
        // Here the far-site rescue is passed false, unlike the climate-filtered path.
        if (finalists.stream().noneMatch(finalist -> preferredEdgeFinalist(finalist, stenciledShape))) {
            rescueFarTerrainSites(finalists, stenciledShape, anchor, layoutPolicy, originX, originZ,
                    compatibility, terrainSampler, terrainCache, false);
        }
        for (TerrainFinalist finalist : finalists) finalistAssessments.putIfAbsent(finalist.offset(), finalist);
        // Wasteland finalists use a comparator that also takes the requested shape; the other
        // modes use the V5 or standard comparator.
        finalists.sort(radioactiveWasteland
                ? (left, right) -> compareWastelandTerrainFinalists(left, right, stenciledShape)
                : constructionCompatibilityMode ? CapitalSettlementPlanner::compareV5TerrainFinalists
                : CapitalSettlementPlanner::compareTerrainFinalists);
        for (TerrainFinalist finalist : finalists) {
            // A cached plan is reused. It cannot be certified, because certified plans were
            // returned when first assembled.
            PlannedCapital assembled = assembledBySite.get(finalist.offset());
            if (assembled == null) {
                assembled = assembleTerrainFinalist(buildingCandidates, anchor, identity,
                        finalist, terrainSampler, terrainCache, mapPlanningStartedAtNanos, assessedSites);
            }
            if (assembled == null) continue;
            if (assembled.gatewayCertified()) return assembled;
            if (bestUnpublishable == null) bestUnpublishable = assembled;
        }
        // The fallback's centre converted back to an offset from the origin. For example, centre
        // chunk (130,-40) with origin (100,-8) gives (30,-32). The (0,0) default is never used,
        // because the rescue is skipped when there is no fallback.
        CityChunk bestOffset = bestUnpublishable == null ? new CityChunk(0, 0) : new CityChunk(
                bestUnpublishable.city().centerChunkX() - originX,
                bestUnpublishable.city().centerChunkZ() - originZ);
        // Unlike the climate path, this passes the preliminary coarse list and the wasteland flag
        // to the gateway rescue.
        PlannedCapital result = bestUnpublishable == null ? null : rescueCertifiedGateway(
                buildingCandidates, anchor, identity, layoutPolicy, stenciledShape, originX, originZ,
                compatibility, terrainSampler, terrainCache, preliminary, finalistAssessments,
                assessedOffsets, radioactiveWasteland, bestOffset);
        if (result != null) return result;
        if (bestUnpublishable != null) logUnpublishableExactSite(identity, bestUnpublishable, assessedSites);
        return bestUnpublishable;
    }

    /**
     * Requires the city to have a road exit, since orElseThrow throws otherwise. Emits a single
     * warning with key=value fields giving the city id, centre chunk, exit street chunk, direction
     * and the number of exact assessments.
     */
    private static void logUnpublishableExactSite(PlanningIdentity identity, PlannedCapital capital, int assessedSites) {
        CapitalCity city = capital.city();
        CapitalCity.RoadExit exit = city.roadExit().orElseThrow();
        LOGGER.warn("UNPUBLISHABLE_FLAT_EXIT city_id={} center_chunk={},{} nominal_street={},{} direction={} "
                        + "reason=no_certified_gateway_across_existing_exact_sites exact_assessments={} "
                        + "city_remains_playable=true road_connected=false",
                identity.cityId(), city.centerChunkX(), city.centerChunkZ(), exit.streetChunk().x(),
                exit.streetChunk().z(), exit.outwardDirection(), assessedSites);
    }

}
