/*
 * Chooses a fallback site for a flat capital whose road gateway could not be certified at the site
 * assessed first. rescueCertifiedGateway first re-runs gateway assembly on the finalists it
 * already has. Only if all of them fail does it build a shortlist of fresh offsets, ranked by how
 * many road exits pass a cheap terrain hint, and survey them one at a time. Every attempt draws on
 * the same preflight-chunk budget and survey budget. A growing set of chunks already proven
 * blocked lets later offsets be rejected before a survey is spent. The class also supplies fixed
 * grids of candidate site offsets.
 */
package com.ixnovik.cities.city.planning;

import com.ixnovik.cities.biome.DtcBiomeRole;
import com.ixnovik.cities.capital.model.CapitalAnchor;
import com.ixnovik.cities.capital.planning.CapitalHydrology;
import com.ixnovik.cities.capital.planning.CapitalTerrainSample;
import com.ixnovik.cities.capital.planning.CapitalTerrainSampler;
import com.ixnovik.cities.city.model.CapitalCity;
import com.ixnovik.cities.city.model.CityChunk;
import com.ixnovik.cities.city.model.CityShape;
import com.ixnovik.cities.city.model.PrimaryTraderSite;
import com.ixnovik.cities.city.surface.CitySurfaceGeometry;
import com.ixnovik.cities.compat.PotentialStructureConflictProbe;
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
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only static planning helpers and nested value types; nothing is instantiated.
 */
public final class CapitalSettlementPlanner {
    private static final Logger LOGGER = LoggerFactory.getLogger(CapitalSettlementPlanner.class);

    /**
     * At most six exact surveys and three admissible sites per rescue, and maySurvey stops as soon
     * as either count is reached.
     */
    private static final int GATEWAY_RESCUE_EXACT_SURVEY_LIMIT = 6;
    private static final int GATEWAY_RESCUE_ADMISSIBLE_LIMIT = 3;
    /**
     * Total preflight chunks for one rescue. Each allowance is capped by the reserve below, so a
     * fresh budget offers 32, never all 64 at once.
     */
    private static final int GATEWAY_RESCUE_PREFLIGHT_CHUNK_BUDGET = 64;
    private static final int GATEWAY_RESCUE_STAGED_PREFLIGHT_RESERVE = 32;
    /**
     * Cap on the fresh-site shortlist, and also the largest limit
     * gatewayRescueSiteOffsetsByPotential accepts.
     */
    private static final int GATEWAY_RESCUE_FILL_OFFSET_LIMIT = 49;
    /**
     * Applied to each axis separately, so admissible offsets fill a square of chunks from -64 to
     * 64.
     */
    private static final int GATEWAY_RESCUE_SEARCH_RADIUS = 64;
    /**
     * Minimum spacing between chosen sites, measured as the larger of the x and z distances
     * (Chebyshev distance).
     */
    private static final int GATEWAY_RESCUE_SEPARATION = 24;
    /**
     * Exits are kept per outward direction, so with the four directions the switches handle there
     * are at most twelve hint exits.
     */
    private static final int GATEWAY_HINT_EXIT_LIMIT = 3;
    static final int GATEWAY_FIRST_WAVE_CANDIDATES = 6;
    /**
     * Block offsets along a 16-block chunk edge, from one corner (0) to the other (15).
     */
    private static final int[] GATEWAY_HINT_EDGE_LATERALS = {0, 4, 8, 12, 15};
    private static final int[] GATEWAY_HINT_EXTERNAL_LATERALS = {0, 12};

    /**
     * The one-argument constructor builds an uncertified plan with no border width.
     */
    private record PlannedCapital(
            CapitalCity city,
            boolean gatewayCertified,
            OptionalInt borderMaxWidth) {
        private PlannedCapital(CapitalCity city) {
            this(city, false, OptionalInt.empty());
        }
    }

    /**
     * The score array is ordered by compareTerrainCandidates. refineTerrainCandidate keeps ordinal
     * unchanged, so a candidate's ordinal survives rescoring.
     */
    private record TerrainCandidate(CityChunk offset, long[] score, int ordinal) {}

    /**
     * Produced by assessTerrainFinalist. The rescue reads the scan's blocked chunks, the retained
     * shape size, the site's protected count and outerProtected.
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
            int ordinal) {}

    /**
     * Shared by every supplier in one rescue, so the sum of remaining and checked always stays at
     * 64.
     */
    static final class GatewayRescueBudget {
        private int remaining = GATEWAY_RESCUE_PREFLIGHT_CHUNK_BUDGET;
        private int checked;

        /**
         * Example: with 64 remaining the allowance is 32, with 20 it is 20, and at 0 every rescue
         * supplier gives up and returns null.
         */
        int allowance() {
            return Math.min(GATEWAY_RESCUE_STAGED_PREFLIGHT_RESERVE, remaining);
        }

        /**
         * Rejects a negative request or one larger than what is left, so remaining can never go
         * below zero.
         */
        void consume(int requested) {
            if (requested < 0 || requested > remaining) {
                throw new IllegalStateException("Gateway rescue exceeded its preflight budget");
            }
            remaining -= requested;
            checked += requested;
        }
    }

    static final class GatewayRescueSiteBudget {
        private int surveys;
        private int admissible;

        /**
         * Both limits must still be open. Once three sites are admissible, no further surveys run,
         * even if fewer than six have been made.
         */
        boolean maySurvey() {
            return surveys < GATEWAY_RESCUE_EXACT_SURVEY_LIMIT
                    && admissible < GATEWAY_RESCUE_ADMISSIBLE_LIMIT;
        }

        /**
         * Returns the new survey count starting at 1; the rescue adds it to its base ordinal.
         */
        int recordSurvey() {
            if (!maySurvey()) {
                throw new IllegalStateException("Gateway site budget exhausted");
            }
            surveys++;
            return surveys;
        }

        /**
         * Admissible sites can never outnumber surveys. Calling this twice for one survey throws,
         * as does passing the limit.
         */
        void recordAdmissible() {
            if (admissible >= surveys || admissible == GATEWAY_RESCUE_ADMISSIBLE_LIMIT) {
                throw new IllegalStateException("Gateway admissible site budget exceeded");
            }
            admissible++;
        }

        int surveys() {
            return surveys;
        }

        int admissible() {
            return admissible;
        }
    }

    /**
     * LEGACY uses seven in every direction, with no directions value and no large lot.
     */
    record StreetTopology(
            int west,
            int east,
            int north,
            int south,
            int directions,
            int largeLot) {
        static final StreetTopology LEGACY = new StreetTopology(7, 7, 7, 7, 0, 0);

        /**
         * largeLot 1 means both east and north, 2 means north only, and 3 means east only. Zero or
         * any other value means neither.
         */
        boolean largeLotEast() {
            return largeLot == 1 || largeLot == 3;
        }

        boolean largeLotNorth() {
            return largeLot == 1 || largeLot == 2;
        }

        /**
         * The bounds are exclusive. With north = 7 this covers rows -6 to -1. Any nonzero largeLot
         * that is not north-facing uses rows 1 to south - 1.
         */
        boolean inLargeLotRows(int z) {
            return largeLot != 0 && (largeLotNorth()
                    ? -north < z && z < 0
                    : 0 < z && z < south);
        }
    }

    /**
     * Supplies the seeds for street graphs and exit ranking. cityId is used only to tag log lines.
     */
    private record PlanningIdentity(
            long worldSeed,
            long layoutSeed,
            String catalogRootSha256,
            String policyRootSha256,
            String cityId) {
    }

    /**
     * Returns the first plan that assembleGatewayRescue produces, or null once both phases are
     * exhausted. The budgets and knownBlocked are shared by the lambdas, so suppliers that run
     * later see what earlier ones used up.
     */
    private static PlannedCapital rescueCertifiedGateway(
            List<CityBuildingCandidate> candidates,
            CapitalAnchor anchor,
            PlanningIdentity identity,
            CityLayoutPolicy policy,
            CityShape baseShape,
            int spawnX,
            int spawnZ,
            PotentialStructureConflictProbe structureProbe,
            CapitalTerrainSampler sampler,
            Map<CityChunk, CapitalTerrainSample> samples,
            List<TerrainCandidate> terrainCandidates,
            Map<CityChunk, TerrainFinalist> coarseResults,
            Set<CityChunk> tried,
            boolean includeHalfStepOffsets,
            CityChunk planningOffset) {
        GatewayRescueBudget budget = new GatewayRescueBudget();
        GatewayRescueSiteBudget sites = new GatewayRescueSiteBudget();
        // Seeded from every coarse finalist's scan. It grows as fresh surveys run, so a later
        // offset that overlaps a proven-protected chunk is rejected without using a survey.
        Set<PotentialStructureConflictProbe.Chunk> knownBlocked = new HashSet<>();
        for (TerrainFinalist result : coarseResults.values()) {
            knownBlocked.addAll(result.scan().blockedChunks());
        }
        // First retry the already assessed finalists, then survey fresh gateway-aware sites.
        PlannedCapital capital = firstSuccessInGatewayRescuePhases(
                coarseResults.values().stream().<Supplier<PlannedCapital>>map(result -> () ->
                        budget.allowance() == 0 ? null : assembleGatewayRescue(
                                candidates,
                                anchor,
                                identity,
                                result,
                                sampler,
                                budget,
                                true)).toList(),
                () -> {
                    // This runs only after the whole first wave has failed. If that wave used up
                    // the preflight budget, the costly shortlist is never built.
                    if (budget.allowance() == 0) {
                        return List.of();
                    }
                    // Copied so that adding half-step candidates never changes the caller's list.
                    List<TerrainCandidate> rescueCandidates = new ArrayList<>(terrainCandidates);
                    if (includeHalfStepOffsets) {
                        // Seeded with the existing offsets, so refined.add returns false for a
                        // half-step offset already present and it is not added twice.
                        Set<CityChunk> refined = new HashSet<>();
                        for (TerrainCandidate candidate : rescueCandidates) {
                            refined.add(candidate.offset());
                        }
                        // Fixed survey pattern used to score each added half-step origin the same
                        // way as the other candidates.
                        List<CityChunk> offsets = coarseTerrainSurvey(baseShape);
                        // Evaluates to 29. The ordinal advances for every half-step offset,
                        // whether or not it is added, so each offset keeps a fixed position.
                        int ordinal = 37 - Byte.SIZE;
                        for (CityChunk offset : wastelandHalfStepOffsets(planningOffset)) {
                            if (refined.add(offset) && !tried.contains(offset)) {
                                // addExact throws ArithmeticException on overflow instead of
                                // wrapping to a far-off chunk.
                                int originX = Math.addExact(spawnX, offset.x());
                                int originZ = Math.addExact(spawnZ, offset.z());
                                CapitalTerrainSample sample = sampleTerrain(
                                        sampler, samples, new CityChunk(originX, originZ));
                                if (sample.matches(anchor.role())) {
                                    rescueCandidates.add(new TerrainCandidate(
                                            offset,
                                            terrainScore(originX, originZ, offsets, sampler, samples),
                                            ordinal));
                                }
                            }
                            ordinal++;
                        }
                        // Re-sorting merges the new half-step entries into the terrain ranking
                        // before hints are computed.
                        rescueCandidates.sort(CapitalSettlementPlanner::compareTerrainCandidates);
                    }
                    return gatewayAwareRescueSiteOffsets(
                                    rescueCandidates,
                                    tried,
                                    baseShape,
                                    identity,
                                    anchor.role(),
                                    spawnX,
                                    spawnZ,
                                    sampler,
                                    samples).stream()
                            .<Supplier<PlannedCapital>>map(siteOffset -> () -> {
                                // Checked when the supplier runs, not when it is built. After
                                // exhaustion, the remaining shortlist entries cost nothing more
                                // than this test.
                                if (budget.allowance() == 0 || !sites.maySurvey()) {
                                    return null;
                                }
                                // Rejecting an overlap with known blocked chunks here means
                                // recordSurvey is never called for that offset.
                                if (knownBlockedRequiredSite(
                                        baseShape,
                                        Math.addExact(spawnX, siteOffset.x()),
                                        Math.addExact(spawnZ, siteOffset.z()),
                                        knownBlocked)) {
                                    LOGGER.info(
                                            "DTC flat capital {} gateway rescue exact offset={},{} accepted=false reason=previously_proven_protected survey_consumed=false",
                                            anchor.id(),
                                            siteOffset.x(),
                                            siteOffset.z());
                                    return null;
                                }
                                // recordSurvey runs while the arguments are evaluated, before the
                                // assessment. A survey is therefore counted even when the result
                                // is null, and the first survey gets ordinal 30.
                                TerrainFinalist result = assessTerrainFinalist(
                                        baseShape,
                                        anchor,
                                        policy,
                                        siteOffset,
                                        spawnX,
                                        spawnZ,
                                        structureProbe,
                                        sampler,
                                        samples,
                                        37 - Byte.SIZE + sites.recordSurvey());
                                if (result == null) {
                                    LOGGER.info(
                                            "DTC flat capital {} gateway rescue exact offset={},{} accepted=false reason=site_fit_or_structure_scan",
                                            anchor.id(),
                                            siteOffset.x(),
                                            siteOffset.z());
                                    return null;
                                }
                                // Added before the acceptance test, so even a site rejected below
                                // still teaches later candidates which chunks are blocked.
                                knownBlocked.addAll(result.scan().blockedChunks());
                                // A rescue site must keep every chunk of the base shape and have
                                // no protected chunks inside or around it. Any loss or conflict
                                // rejects it.
                                if (result.shape().chunks().size() != baseShape.chunks().size()
                                        || result.site().protectedCount() != 0
                                        || result.outerProtected() != 0) {
                                    LOGGER.info(
                                            "DTC flat capital {} gateway rescue exact offset={},{} accepted=false reason=shape_or_protected retained_chunks={}/{} protected={} outer_protected={}",
                                            anchor.id(),
                                            siteOffset.x(),
                                            siteOffset.z(),
                                            result.shape().chunks().size(),
                                            baseShape.chunks().size(),
                                            result.site().protectedCount(),
                                            result.outerProtected());
                                    return null;
                                }
                                // Counted before assembly, so a site that passes these checks uses
                                // an admissible slot even if assembly then returns null.
                                sites.recordAdmissible();
                                return assembleGatewayRescue(
                                        candidates,
                                        anchor,
                                        identity,
                                        result,
                                        sampler,
                                        budget,
                                        false);
                            }).toList();
                }
        );
        if (capital != null) {
            return capital;
        }
        // Reached only when no supplier in either phase returned a plan.
        LOGGER.info(
                "DTC flat capital {} gateway rescue certified=false additional_exact_surveys={} admissible_sites={} additional_preflights={} remaining_preflight_budget={}",
                anchor.id(),
                sites.surveys(),
                sites.admissible(),
                budget.checked,
                budget.remaining);
        return null;
    }

    /**
     * Suppliers run strictly in list order and may have side effects, such as budget use. The
     * rescue list is requested only after every first-wave supplier has returned null. Returns
     * null if every supplier does.
     */
    static <T> T firstSuccessInGatewayRescuePhases(
            List<Supplier<T>> firstWave,
            Supplier<List<Supplier<T>>> rescuePhase) {
        for (Supplier<T> candidate : firstWave) {
            T admitted = candidate.get();
            if (admitted != null) {
                return admitted;
            }
        }
        for (Supplier<T> candidate : rescuePhase.get()) {
            T admitted = candidate.get();
            if (admitted != null) {
                return admitted;
            }
        }
        return null;
    }

    /**
     * Drops tried offsets and those outside the search square, removes duplicates while keeping
     * first order, then picks at most three sites.
     */
    static List<CityChunk> gatewayRescueSiteOffsets(
            List<CityChunk> candidateOffsets,
            Set<CityChunk> tried) {
        List<CityChunk> candidates = candidateOffsets.stream()
                .filter(offset -> !tried.contains(offset))
                .filter(offset -> Math.abs(offset.x()) <= GATEWAY_RESCUE_SEARCH_RADIUS
                        && Math.abs(offset.z()) <= GATEWAY_RESCUE_SEARCH_RADIUS)
                .distinct()
                .toList();
        List<CityChunk> selected = new ArrayList<>(GATEWAY_RESCUE_ADMISSIBLE_LIMIT);
        Set<Integer> quadrants = new HashSet<>();
        // Pass 0 wants separated sites in distinct quadrants, pass 1 only separation, pass 2 takes any.
        for (int pass = 0; pass < 3 && selected.size() < GATEWAY_RESCUE_ADMISSIBLE_LIMIT; pass++) {
            for (CityChunk candidate : candidates) {
                if (selected.contains(candidate)) {
                    continue;
                }
                // The origin (0, 0) gets its own quadrant, 4. Otherwise negative x gives 0 or 1
                // and non-negative x gives 2 or 3, with +1 for non-negative z. Example: (-32, 0)
                // is quadrant 1.
                int quadrant = candidate.x() == 0 && candidate.z() == 0
                        ? 4
                        : (candidate.x() < 0 ? 0 : 2) + (candidate.z() < 0 ? 0 : 1);
                // Example: with (0, 0) already chosen, (8, 8) is 8 away and fails, while (32, -32)
                // is 32 away and passes. An empty selection is always separated.
                boolean separated = selected.stream().allMatch(point ->
                        Math.max(
                                Math.abs(candidate.x() - point.x()),
                                Math.abs(candidate.z() - point.z())) >= GATEWAY_RESCUE_SEPARATION);
                if (pass == 0 && (!separated || quadrants.contains(quadrant))) {
                    continue;
                }
                if (pass == 1 && !separated) {
                    continue;
                }
                selected.add(candidate);
                // Quadrants are recorded in later passes too, although only pass 0 reads them.
                quadrants.add(quadrant);
                if (selected.size() == GATEWAY_RESCUE_ADMISSIBLE_LIMIT) {
                    break;
                }
            }
        }
        return List.copyOf(selected);
    }

    static List<CityChunk> gatewayRescueSiteOffsetsByPotential(
            List<CityChunk> candidateOffsets,
            Set<CityChunk> tried,
            Map<CityChunk, Integer> hintsByOffset) {
        return gatewayRescueSiteOffsetsByPotential(
                candidateOffsets, tried, hintsByOffset, GATEWAY_RESCUE_ADMISSIBLE_LIMIT);
    }

    /**
     * Fills the shortlist in three stages: first offsets with positive hints, then a spread pick
     * from the rest, then the remaining offsets in ranked order. Example with limit 4 and hints
     * A=2, B=1, C=D=E=0: the result starts A, B, then adds the spread picks from C, D and E until
     * four are chosen.
     */
    static List<CityChunk> gatewayRescueSiteOffsetsByPotential(
            List<CityChunk> candidateOffsets,
            Set<CityChunk> tried,
            Map<CityChunk, Integer> hintsByOffset,
            int limit) {
        if (limit < 1 || limit > GATEWAY_RESCUE_FILL_OFFSET_LIMIT) {
            throw new IllegalArgumentException("Invalid gateway rescue shortlist bound");
        }
        // putIfAbsent keeps each offset's earliest index. Every offset in the sorted list comes
        // from candidateOffsets, so the get used as a tiebreak never returns null.
        Map<CityChunk, Integer> sourceOrder = new HashMap<>();
        for (int index = 0; index < candidateOffsets.size(); index++) {
            sourceOrder.putIfAbsent(candidateOffsets.get(index), index);
        }
        // Higher hint counts come first, and ties keep the original order. An offset with no map
        // entry counts as 0.
        List<CityChunk> ordered = candidateOffsets.stream()
                .distinct()
                .filter(offset -> !tried.contains(offset))
                .filter(offset -> Math.abs(offset.x()) <= GATEWAY_RESCUE_SEARCH_RADIUS
                        && Math.abs(offset.z()) <= GATEWAY_RESCUE_SEARCH_RADIUS)
                .sorted(Comparator.comparingInt((CityChunk offset) ->
                                hintsByOffset.getOrDefault(offset, 0))
                        .reversed()
                        .thenComparingInt(sourceOrder::get))
                .toList();
        List<CityChunk> selected = new ArrayList<>(limit);
        for (CityChunk candidate : ordered) {
            // The list is sorted in descending order, so the first non-positive hint means none of
            // the rest are positive either.
            if (hintsByOffset.getOrDefault(candidate, 0) <= 0) {
                break;
            }
            selected.add(candidate);
            if (selected.size() == limit) {
                return List.copyOf(selected);
            }
        }
        // Passing the chosen offsets as tried excludes them from the spread pick, which itself
        // returns at most three offsets.
        for (CityChunk candidate : gatewayRescueSiteOffsets(ordered, new HashSet<>(selected))) {
            if (!selected.contains(candidate)) {
                selected.add(candidate);
            }
            if (selected.size() == limit) {
                return List.copyOf(selected);
            }
        }
        // Tops up in ranked order until the limit is reached or the candidates run out.
        for (CityChunk candidate : ordered) {
            if (!selected.contains(candidate)) {
                selected.add(candidate);
            }
            if (selected.size() == limit) {
                return List.copyOf(selected);
            }
        }
        return List.copyOf(selected);
    }

    /**
     * Counts, for each eligible candidate origin, how many hint exits pass quickGatewayHint, then
     * ranks the candidates with up to 49 entries. The survey limit still caps how many of them are
     * actually surveyed.
     */
    private static List<CityChunk> gatewayAwareRescueSiteOffsets(
            List<TerrainCandidate> candidates,
            Set<CityChunk> tried,
            CityShape baseShape,
            PlanningIdentity identity,
            DtcBiomeRole role,
            int spawnX,
            int spawnZ,
            CapitalTerrainSampler sampler,
            Map<CityChunk, CapitalTerrainSample> samples) {
        // Exits depend only on shape and identity, so they are computed once and tested against
        // every origin.
        List<CapitalCity.RoadExit> exits = gatewayHintExits(baseShape, identity);
        Map<CityChunk, Integer> hints = new HashMap<>();
        for (TerrainCandidate candidate : candidates) {
            CityChunk offset = candidate.offset();
            if (tried.contains(offset)
                    || Math.abs(offset.x()) > GATEWAY_RESCUE_SEARCH_RADIUS
                    || Math.abs(offset.z()) > GATEWAY_RESCUE_SEARCH_RADIUS) {
                continue;
            }
            int originX = Math.addExact(spawnX, offset.x());
            int originZ = Math.addExact(spawnZ, offset.z());
            CapitalTerrainSample origin = sampleTerrain(
                    sampler, samples, new CityChunk(originX, originZ));
            // Origins with the wrong role or ocean hydrology stay in the ranking with hint 0. They
            // are placed after every positive candidate rather than dropped.
            if (!origin.matches(role) || origin.hydrology() == CapitalHydrology.OCEAN) {
                hints.put(offset, 0);
                continue;
            }
            // The external columns must sit between floorY - 2 and floorY + 3, which is surfaceY -
            // 3 to surfaceY + 2 at the origin.
            int floorY = Math.subtractExact(origin.surfaceY(), 1);
            int countedHints = 0;
            for (CapitalCity.RoadExit exit : exits) {
                if (quickGatewayHint(
                        sampler, role, originX, originZ, floorY, exit)) {
                    countedHints++;
                }
            }
            hints.put(offset, countedHints);
        }
        List<CityChunk> rescue = gatewayRescueSiteOffsetsByPotential(
                candidates.stream().map(TerrainCandidate::offset).toList(),
                tried,
                hints,
                GATEWAY_RESCUE_FILL_OFFSET_LIMIT);
        // Logs only the first six sites and their hint counts; the full shortlist size goes into
        // candidate_count.
        LOGGER.info(
                "DTC flat capital {} gateway rescue shortlist first_sites={} first_quick_potential={} candidate_count={} max_surveys={} max_admissible={}",
                identity.cityId(),
                rescue.subList(
                        0,
                        Math.min(rescue.size(), GATEWAY_FIRST_WAVE_CANDIDATES)),
                rescue.stream()
                        .limit(GATEWAY_FIRST_WAVE_CANDIDATES)
                        .map(hints::get)
                        .toList(),
                rescue.size(),
                GATEWAY_RESCUE_EXACT_SURVEY_LIMIT,
                GATEWAY_RESCUE_ADMISSIBLE_LIMIT);
        return rescue;
    }

    /**
     * Returns true if any chunk of the shape, or of secondExteriorSurvey's chunk list, falls on a
     * blocked chunk once moved to the origin. requireNonNull throws NullPointerException with the
     * given message.
     */
    static boolean knownBlockedRequiredSite(
            CityShape shape,
            int originX,
            int originZ,
            Set<PotentialStructureConflictProbe.Chunk> blocked) {
        Objects.requireNonNull(shape, "city shape");
        Objects.requireNonNull(blocked, "known blocked chunks");
        for (CityChunk offset : shape.chunks()) {
            if (blocked.contains(new PotentialStructureConflictProbe.Chunk(
                    Math.addExact(originX, offset.x()),
                    Math.addExact(originZ, offset.z())))) {
                return true;
            }
        }
        for (CityChunk offset : secondExteriorSurvey(shape)) {
            if (blocked.contains(new PotentialStructureConflictProbe.Chunk(
                    Math.addExact(originX, offset.x()),
                    Math.addExact(originZ, offset.z())))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gathers street graphs from the portfolio plus four routed variants, skipping equal sets. It
     * keeps every exit that hasRoadOwnedTakeoverPlane accepts, with the LinkedHashSet removing
     * duplicates. For each direction it sorts by the seeded rank, breaking ties by street chunk,
     * and keeps the first three.
     */
    private static List<CapitalCity.RoadExit> gatewayHintExits(
            CityShape shape,
            PlanningIdentity identity) {
        List<Set<CityChunk>> graphs = new ArrayList<>(
                streetGraphPortfolio(shape, identity));
        StreetTopology topology = streetTopology(identity);
        for (int candidate = 0; candidate < 4; candidate++) {
            Set<CityChunk> routed = routedStreetGraph(
                    shape, candidate, topology, false);
            if (!graphs.contains(routed)) {
                graphs.add(routed);
            }
        }
        Set<CapitalCity.RoadExit> unique = new LinkedHashSet<>();
        for (Set<CityChunk> street : graphs) {
            for (CityChunk chunk : street) {
                for (PrimaryTraderSite.Direction direction : PrimaryTraderSite.Direction.values()) {
                    CapitalCity.RoadExit exit = new CapitalCity.RoadExit(
                            chunk, direction);
                    if (hasRoadOwnedTakeoverPlane(shape, exit)) {
                        unique.add(exit);
                    }
                }
            }
        }
        List<CapitalCity.RoadExit> selected = new ArrayList<>();
        for (PrimaryTraderSite.Direction direction : PrimaryTraderSite.Direction.values()) {
            selected.addAll(unique.stream()
                    .filter(exit -> exit.outwardDirection() == direction)
                    .sorted(Comparator.comparingInt((CapitalCity.RoadExit exit) -> rank(
                                    identity,
                                    "vehicle-exit:" + direction.name(),
                                    exit.streetChunk().x(),
                                    exit.streetChunk().z()))
                            .thenComparing(CapitalCity.RoadExit::streetChunk))
                    .limit(GATEWAY_HINT_EXIT_LIMIT)
                    .toList());
        }
        return List.copyOf(selected);
    }

    /**
     * Cheap terrain check of one exit at one origin, with no structure scan. The outward chunk's
     * center and all four edges must be buildable gateway body. Three columns just beyond the
     * outward edge must be dry land of the right role, near the interior floor. Any failure
     * returns false at once.
     */
    static boolean quickGatewayHint(
            CapitalTerrainSampler sampler,
            DtcBiomeRole role,
            int originX,
            int originZ,
            int interiorFloorY,
            CapitalCity.RoadExit exit) {
        CityChunk chunk = exit.outwardChunk();
        // World chunk index times 16 gives the block coordinate of the chunk's minimum corner;
        // multiplyExact throws on overflow.
        int originBlockX = Math.multiplyExact(Math.addExact(originX, chunk.x()), 16);
        int originBlockZ = Math.multiplyExact(Math.addExact(originZ, chunk.z()), 16);
        // Example: for an EAST exit whose outward chunk starts at block (160, 320), the probe is
        // at (176, 327), one block past the east edge near its middle.
        int probeX = switch (exit.outwardDirection()) {
            case WEST -> originBlockX - 1;
            case EAST -> originBlockX + 16;
            case NORTH, SOUTH -> originBlockX + 7;
        };
        int probeZ = switch (exit.outwardDirection()) {
            case NORTH -> originBlockZ - 1;
            case SOUTH -> originBlockZ + 16;
            case EAST, WEST -> originBlockZ + 7;
        };
        if (!quickGatewayBodyColumn(
                sampler.sample(originBlockX + 8, originBlockZ + 8), role)
                || !quickGatewayExternalColumn(
                        sampler.sample(probeX, probeZ), role, interiorFloorY)) {
            return false;
        }
        // Five laterals on each of four edges gives twenty body columns. Columns at offset 0 and
        // 15 are the west and east edges, or the north and south edges.
        for (int lateral : GATEWAY_HINT_EDGE_LATERALS) {
            if (!quickGatewayBodyColumn(
                            sampler.sample(originBlockX, originBlockZ + lateral), role)
                    || !quickGatewayBodyColumn(
                            sampler.sample(originBlockX + 15, originBlockZ + lateral), role)
                    || !quickGatewayBodyColumn(
                            sampler.sample(originBlockX + lateral, originBlockZ), role)
                    || !quickGatewayBodyColumn(
                            sampler.sample(originBlockX + lateral, originBlockZ + 15), role)) {
                return false;
            }
        }
        // These land one block outside the outward edge, at offsets 1 and 13 along it. The south
        // and west forms list the same two columns in reverse order.
        for (int lateral : GATEWAY_HINT_EXTERNAL_LATERALS) {
            int hintX = switch (exit.outwardDirection()) {
                case WEST -> originBlockX - 1;
                case EAST -> originBlockX + 16;
                case NORTH -> originBlockX + 1 + lateral;
                case SOUTH -> originBlockX + 13 - lateral;
            };
            int hintZ = switch (exit.outwardDirection()) {
                case NORTH -> originBlockZ - 1;
                case SOUTH -> originBlockZ + 16;
                case EAST -> originBlockZ + 1 + lateral;
                case WEST -> originBlockZ + 13 - lateral;
            };
            if (!quickGatewayExternalColumn(sampler.sample(hintX, hintZ), role, interiorFloorY)) {
                return false;
            }
        }
        return true;
    }

    private static boolean quickGatewayBodyColumn(
            CapitalTerrainSample sample,
            DtcBiomeRole role) {
        return CitySurfaceGeometry.flatGatewayBodyMaterializable(sample, role);
    }

    /**
     * Example: with floor 63, the surface must lie between 61 and 66, besides matching the role
     * and being dry land.
     */
    private static boolean quickGatewayExternalColumn(
            CapitalTerrainSample sample,
            DtcBiomeRole role,
            int interiorFloorY) {
        Objects.requireNonNull(sample, "Gateway search hint terrain sample");
        return sample.matches(role)
                && sample.isDryLand()
                && sample.surfaceY() >= interiorFloorY - 2
                && sample.surfaceY() <= interiorFloorY + 3;
    }

    /**
     * Rescores the broad candidate's origin against the given survey, keeping its offset and
     * ordinal.
     */
    private static TerrainCandidate refineTerrainCandidate(
            TerrainCandidate broad,
            int spawnX,
            int spawnZ,
            List<CityChunk> survey,
            CapitalTerrainSampler sampler,
            Map<CityChunk, CapitalTerrainSample> samples) {
        return new TerrainCandidate(
                broad.offset(),
                terrainScore(
                        Math.addExact(spawnX, broad.offset().x()),
                        Math.addExact(spawnZ, broad.offset().z()),
                        survey,
                        sampler,
                        samples),
                broad.ordinal());
    }

    /**
     * A 5 by 5 grid at 32-chunk steps from -64 to 64 without its four corners gives 21 offsets.
     * Adding the four diagonals at ±8 and at ±16 makes 29, matching the initial capacity. The grid
     * runs z-major, with x rising within each row.
     */
    static List<CityChunk> bestOfSiteOffsets() {
        List<CityChunk> offsets = new ArrayList<>(29);
        for (int z = -64; z <= 64; z += 32) {
            for (int x = -64; x <= 64; x += 32) {
                if (Math.abs(x) != 64 || Math.abs(z) != 64) {
                    offsets.add(new CityChunk(x, z));
                }
            }
        }
        for (int radius : new int[]{8, 16}) {
            for (int z : new int[]{-radius, radius}) {
                for (int x : new int[]{-radius, radius}) {
                    offsets.add(new CityChunk(x, z));
                }
            }
        }
        return List.copyOf(offsets);
    }

    /**
     * Eight offsets at distance 96 along the axes and diagonals. All lie beyond the 64-chunk
     * rescue search square, so gatewayRescueSiteOffsets would filter every one of them out.
     */
    static List<CityChunk> farSiteOffsets() {
        int far = 96;
        return List.of(
                new CityChunk(-far, 0),
                new CityChunk(far, 0),
                new CityChunk(0, -far),
                new CityChunk(0, far),
                new CityChunk(-far, -far),
                new CityChunk(far, -far),
                new CityChunk(-far, far),
                new CityChunk(far, far));
    }
}
