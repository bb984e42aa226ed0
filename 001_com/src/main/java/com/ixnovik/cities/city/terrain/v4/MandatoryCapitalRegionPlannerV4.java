/*
 * Chooses one capital site inside each of the five mandatory biome rooms and turns the choices
 * into capital regions, each with a protection zone. Without natural terrain, a capital sits at
 * its room's center. With natural terrain, each room's grid of up to 49 candidate centers is first
 * assessed coarsely and sorted by water and roughness. Candidates are then planned exactly in that
 * order and priced by sampling surface witnesses, stopping at the first plan with no confirmed
 * hazard or at the cheapest of up to eight valid ones. The height memo, surface memo, fact cache
 * and counters are created per role and never shared between roles. When the terrain allows
 * concurrent queries, roles run on their own threads, share one sampling pool, and have their
 * counters merged before a single log line.
 */
package com.ixnovik.cities.city.terrain.v4;

import de.quavero.dtc.biomes.worldgen.DtcV4NaturalTerrain;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MandatoryCapitalRegionPlannerV4 {
    private static final Logger LOGGER = LoggerFactory.getLogger(MandatoryCapitalRegionPlannerV4.class);
    /**
     * Upper bound on role threads; there are five roles, so more threads could never be busy.
     */
    private static final int MAXIMUM_ROLE_WORKERS = 5;
    /**
     * Largest number of columns the per-role byte height memo may cover, which also bounds its
     * array size; for example a 1001 by 1001 room needs 1,002,001 bytes and fits.
     */
    private static final int MAXIMUM_ROLE_GROUND_MEMO_COLUMNS = 3_500_000;
    /**
     * Cap on cached surface samples per role, 18,432 entries; samples read past the cap are
     * returned but not stored.
     */
    private static final int MAXIMUM_ROLE_SURFACE_MEMO_SAMPLES = 24 * 24 * 32;

    /**
     * Uses the CLASSIC_400 profile and no natural terrain, so every capital is placed at its
     * room's nominal center.
     */
    public MandatoryCapitalRegionsV4 plan(long worldSeed, String sourceId, MandatoryCapitalRoomSourceV4 roomSource) {
        return plan(CapitalTerrainProfileV4.CLASSIC_400, worldSeed, sourceId, roomSource);
    }

    public MandatoryCapitalRegionsV4 plan(
            CapitalTerrainProfileV4 profile,
            long worldSeed,
            String sourceId,
            MandatoryCapitalRoomSourceV4 roomSource
    ) {
        return planInternal(profile, worldSeed, sourceId, roomSource, null, false);
    }

    /**
     * Same as the profile overload below, with CLASSIC_400; the terrain is required here, unlike
     * the terrain-free overloads.
     */
    public MandatoryCapitalRegionsV4 plan(
            long worldSeed,
            String sourceId,
            MandatoryCapitalRoomSourceV4 roomSource,
            DtcV4NaturalTerrain naturalTerrain
    ) {
        return plan(CapitalTerrainProfileV4.CLASSIC_400, worldSeed, sourceId, roomSource, naturalTerrain);
    }

    public MandatoryCapitalRegionsV4 plan(
            CapitalTerrainProfileV4 profile,
            long worldSeed,
            String sourceId,
            MandatoryCapitalRoomSourceV4 roomSource,
            DtcV4NaturalTerrain naturalTerrain
    ) {
        return planInternal(
                profile,
                worldSeed,
                sourceId,
                roomSource,
                Objects.requireNonNull(naturalTerrain, "naturalTerrain"),
                false
        );
    }

    /**
     * Package-private route that also enables the per-role ground-height and surface memos; the
     * plain terrain overloads pass false and read terrain on every request.
     */
    MandatoryCapitalRegionsV4 planWithStableConstructiveHeights(
            long worldSeed,
            String sourceId,
            MandatoryCapitalRoomSourceV4 roomSource,
            DtcV4NaturalTerrain geometryTerrain
    ) {
        return planWithStableConstructiveHeights(
                CapitalTerrainProfileV4.CLASSIC_400,
                worldSeed,
                sourceId,
                roomSource,
                geometryTerrain
        );
    }

    MandatoryCapitalRegionsV4 planWithStableConstructiveHeights(
            CapitalTerrainProfileV4 profile,
            long worldSeed,
            String sourceId,
            MandatoryCapitalRoomSourceV4 roomSource,
            DtcV4NaturalTerrain geometryTerrain
    ) {
        return planInternal(
                profile,
                worldSeed,
                sourceId,
                roomSource,
                Objects.requireNonNull(geometryTerrain, "naturalTerrain"),
                true
        );
    }

    /**
     * Validates the macro rooms, picks a capital for each role either in parallel or in turn,
     * attaches an exact protection footprint to each, and logs work counters only when terrain was
     * used.
     */
    private MandatoryCapitalRegionsV4 planInternal(
            CapitalTerrainProfileV4 profile,
            long worldSeed,
            String sourceId,
            MandatoryCapitalRoomSourceV4 roomSource,
            DtcV4NaturalTerrain naturalTerrain,
            boolean stableGeometry
    ) {
        long startedAt = System.nanoTime();
        // Counters exist only for terrain planning; with no terrain they stay null and the later
        // log block is skipped.
        PlanningWork totals = naturalTerrain == null ? null : new PlanningWork();
        Objects.requireNonNull(profile, "terrain profile");
        Objects.requireNonNull(roomSource, "roomSource");
        // The rooms are copied once so that the count check and the per-role map see the same
        // list.
        List<MandatoryCapitalRoomSourceV4.Room> macroRooms = List.copyOf(
                roomSource.mandatoryRooms(worldSeed, sourceId, profile)
        );
        Map<MandatoryCapitalRegionsV4.BiomeRole, MandatoryCapitalRoomSourceV4.Room> roomsByRole =
                new EnumMap<>(MandatoryCapitalRegionsV4.BiomeRole.class);
        for (MandatoryCapitalRoomSourceV4.Room room : macroRooms) {
            Objects.requireNonNull(room, "macro room");
            // putIfAbsent returns the earlier room when a role repeats, which is how duplicates
            // are detected before the count check.
            MandatoryCapitalRoomSourceV4.Room previous = roomsByRole.putIfAbsent(room.biomeRole(), room);
            if (previous != null) {
                throw new IllegalArgumentException(
                        "Macro layout returned a duplicate mandatory biome room"
                );
            }
        }
        // Both counts are checked: five rooms could still cover fewer roles, and a missing role
        // would make roomsByRole.get return null later.
        if (macroRooms.size() != 5 || roomsByRole.size() != 5) {
            throw new IllegalArgumentException(
                    "Macro layout must hand Cities exactly five mandatory biome rooms"
            );
        }
        List<MandatoryCapitalRegionsV4.CapitalRegion> capitals = new ArrayList<>();
        List<MandatoryCapitalRegionsV4.ProtectionZone> zones = new ArrayList<>();
        int selectionWorkers = 1;
        Map<MandatoryCapitalRegionsV4.BiomeRole, RoleSelection> parallelSelections = null;
        if (naturalTerrain != null && naturalTerrain.supportsConcurrentPlanningQueries()) {
            // Leaves two processors free and caps the count at five; for example 8 processors give
            // min(5, 6) = 5 workers, while 3 processors give 1, which keeps planning sequential.
            selectionWorkers = Math.min(
                    MAXIMUM_ROLE_WORKERS,
                    Math.max(1, Runtime.getRuntime().availableProcessors() - 2)
            );
            if (selectionWorkers > 1) {
                parallelSelections = selectNaturalSitesConcurrently(
                        profile,
                        worldSeed,
                        sourceId,
                        roomsByRole,
                        naturalTerrain,
                        selectionWorkers,
                        stableGeometry
                );
            }
        }
        // Results are collected in BiomeRole declaration order on both paths, so the capital and
        // zone lists have the same order whichever way they were produced.
        for (MandatoryCapitalRegionsV4.BiomeRole role : MandatoryCapitalRegionsV4.BiomeRole.values()) {
            MandatoryCapitalRoomSourceV4.Room room = roomsByRole.get(role);
            MandatoryCapitalRegionsV4.CapitalRegion capital;
            // On the parallel path, each role's own counters are merged here on the calling
            // thread; worker threads never touch totals.
            if (parallelSelections != null) {
                RoleSelection selection = parallelSelections.get(role);
                capital = selection.capital();
                totals.addFrom(selection.work());
            } else {
                capital = naturalTerrain == null
                        ? toCapital(
                                profile,
                                worldSeed,
                                room,
                                room.centerX(),
                                room.centerZ(),
                                room.suggestedGroundY()
                        )
                        : selectNaturalSite(
                                profile,
                                worldSeed,
                                sourceId,
                                room,
                                naturalTerrain,
                                totals,
                                stableGeometry
                        );
            }
            capitals.add(capital);
            zones.add(new MandatoryCapitalRegionsV4.ProtectionZone(
                    capital.stableId(),
                    MandatoryCapitalRegionsV4.ProtectionZoneKind.CAPITAL,
                    exactProtectionFootprint(profile, worldSeed, capital)
            ));
        }
        // The capitals and zones lists are handed over in matching role order; the literal
        // arguments are passed through unchanged.
        MandatoryCapitalRegionsV4 result = new MandatoryCapitalRegionsV4(
                profile,
                worldSeed,
                sourceId,
                roomSource.macroLayoutRootSha256(),
                2,
                "natural_seam_v2",
                64,
                0,
                0,
                0,
                capitals,
                zones
        );
        if (totals != null) {
            // totalNanos is wall time for the whole call, so it is set only here and is never
            // merged from per-role work.
            totals.totalNanos = System.nanoTime() - startedAt;
            LOGGER.info(
                    "DTC_V4_SITE_PLANNING_PROFILE terrain_profile={} roles={} role_workers={} coarse_candidates={} coarse_samples={} constructive_requests={} constructive_reads={} constructive_reuses={} exact_attempts={} exact_valid={} exact_rejected={} dominated_exact={} witness_reads={} refinement_reads={} fact_reuses={} coarse_work_ms={} ranking_work_ms={} exact_plan_work_ms={} physical_assessment_work_ms={} physical_query_work_ms={} surface_requests={} surface_reads={} surface_reuses={} total_wall_ms={}",
                    profile.id(),
                    5,
                    selectionWorkers,
                    totals.coarseCandidates,
                    totals.coarseSamples,
                    totals.constructiveRequests,
                    totals.constructiveReads,
                    totals.constructiveReuses,
                    totals.exactAttempts,
                    totals.exactValid,
                    totals.exactRejected,
                    totals.dominatedExact,
                    totals.witnessReads,
                    totals.refinementReads,
                    totals.factReuses,
                    millis(totals.coarseNanos),
                    millis(totals.rankingNanos),
                    millis(totals.exactPlanNanos),
                    millis(totals.physicalAssessmentNanos),
                    millis(totals.physicalQueryNanos),
                    totals.surfaceRequests,
                    totals.surfaceReads,
                    totals.surfaceReuses,
                    millis(totals.totalNanos)
            );
        }
        return result;
    }

    /**
     * Runs selectNaturalSite for every role on its own daemon thread, each with fresh counters,
     * and returns the results keyed by role; any worker failure cancels the rest and is rethrown.
     */
    private static Map<MandatoryCapitalRegionsV4.BiomeRole, RoleSelection> selectNaturalSitesConcurrently(
            CapitalTerrainProfileV4 profile,
            long worldSeed,
            String sourceId,
            Map<MandatoryCapitalRegionsV4.BiomeRole, MandatoryCapitalRoomSourceV4.Room> roomsByRole,
            DtcV4NaturalTerrain naturalTerrain,
            int workers,
            boolean stableGeometry
    ) {
        AtomicInteger number = new AtomicInteger();
        // Daemon threads keep the pool from holding the JVM open if shutdownNow does not stop a
        // worker at once.
        ExecutorService executor = Executors.newFixedThreadPool(workers, work -> {
            Thread thread = new Thread(work, "dtc-v4-site-planner-" + number.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
        Map<MandatoryCapitalRegionsV4.BiomeRole, Future<RoleSelection>> futures =
                new EnumMap<>(MandatoryCapitalRegionsV4.BiomeRole.class);
        // One sampling pool is shared by all role workers for coarse assessments and surface
        // prefetches; with workers above 1 the processor count is at least four, so open returns a
        // pool.
        SamplePool samples = SamplePool.open(Math.max(1, Runtime.getRuntime().availableProcessors() - 2));
        try {
            for (MandatoryCapitalRegionsV4.BiomeRole role : MandatoryCapitalRegionsV4.BiomeRole.values()) {
                MandatoryCapitalRoomSourceV4.Room room = roomsByRole.get(role);
                // The room is read into a local before the lambda, so each task captures only its
                // own room and writes only its own PlanningWork.
                futures.put(role, executor.submit(() -> {
                    PlanningWork metrics = new PlanningWork();
                    MandatoryCapitalRegionsV4.CapitalRegion capital = selectNaturalSite(
                            profile,
                            worldSeed,
                            sourceId,
                            room,
                            naturalTerrain,
                            metrics,
                            stableGeometry,
                            samples
                    );
                    return new RoleSelection(capital, metrics);
                }));
            }
            Map<MandatoryCapitalRegionsV4.BiomeRole, RoleSelection> selections =
                    new EnumMap<>(MandatoryCapitalRegionsV4.BiomeRole.class);
            // Futures are awaited in role order; a failure in a later role is seen only after
            // earlier roles finish or fail.
            for (MandatoryCapitalRegionsV4.BiomeRole role : MandatoryCapitalRegionsV4.BiomeRole.values()) {
                try {
                    selections.put(role, futures.get(role).get());
                } catch (InterruptedException exception) {
                    // The interrupt flag is restored before the other tasks are cancelled, so
                    // callers can still see the interruption.
                    Thread.currentThread().interrupt();
                    cancel(futures.values());
                    throw new IllegalStateException(
                            "Interrupted while planning mandatory V4 capital sites",
                            exception
                    );
                } catch (ExecutionException exception) {
                    cancel(futures.values());
                    Throwable cause = exception.getCause();
                    // Runtime exceptions and errors from a worker are rethrown as they are, so
                    // callers get the same exception a sequential run would throw.
                    if (cause instanceof RuntimeException runtimeException) {
                        throw runtimeException;
                    }
                    if (cause instanceof Error error) {
                        throw error;
                    }
                    throw new IllegalStateException("Mandatory V4 capital-site worker failed", cause);
                }
            }
            return selections;
        } finally {
            // Both pools are stopped on every exit, including success, since the role executor and
            // the sampling pool are created per call.
            executor.shutdownNow();
            if (samples != null) {
                samples.close();
            }
        }
    }

    /**
     * Cancels with interruption; futures that have already completed are left as they are.
     */
    private static void cancel(Iterable<? extends Future<?>> futures) {
        for (Future<?> future : futures) {
            future.cancel(true);
        }
    }

    /**
     * Sequential form with no sampling pool, used when roles are planned in turn on the calling
     * thread.
     */
    private static MandatoryCapitalRegionsV4.CapitalRegion selectNaturalSite(
            CapitalTerrainProfileV4 profile,
            long worldSeed,
            String sourceId,
            MandatoryCapitalRoomSourceV4.Room room,
            DtcV4NaturalTerrain naturalTerrain,
            PlanningWork totals,
            boolean stableGeometry
    ) {
        return selectNaturalSite(
                profile,
                worldSeed,
                sourceId,
                room,
                naturalTerrain,
                totals,
                stableGeometry,
                null
        );
    }

    /**
     * Picks one room's capital in two passes: coarse terrain assessments rank every candidate,
     * then exact plans are built in ranked order and priced by intervention cost.
     */
    private static MandatoryCapitalRegionsV4.CapitalRegion selectNaturalSite(
            CapitalTerrainProfileV4 profile,
            long worldSeed,
            String sourceId,
            MandatoryCapitalRoomSourceV4.Room room,
            DtcV4NaturalTerrain naturalTerrain,
            PlanningWork totals,
            boolean stableGeometry,
            SamplePool samplePool
    ) {
        // The memo spans the room's available bounds, the largest area any candidate footprint can
        // cover, because siteCandidates keeps each center at least a plan radius inside it.
        ConstructiveGroundHeights constructiveGroundHeights = new ConstructiveGroundHeights(
                naturalTerrain,
                room.availableBounds(),
                totals,
                stableGeometry
        );
        NaturalSurfaceSamples surfaceSamples = new NaturalSurfaceSamples(
                naturalTerrain,
                totals,
                stableGeometry
        );
        // Candidates arrive sorted by distance from the room center, nominal anchor first; the
        // coarse sort below reorders them.
        List<SiteCandidate> candidates = siteCandidates(profile, worldSeed, room);
        List<CoarseSite> coarseSites = new ArrayList<>(candidates.size());
        List<MandatoryCapitalRegionsV4.CapitalRegion> candidateCapitals = new ArrayList<>(candidates.size());
        // Ground heights are fetched here on the calling thread, so pooled tasks only call assess
        // and never touch the height memo or the counters.
        for (SiteCandidate candidate : candidates) {
            candidateCapitals.add(toCapital(
                    profile,
                    worldSeed,
                    room,
                    candidate.centerX(),
                    candidate.centerZ(),
                    constructiveGroundHeights.groundY(candidate.centerX(), candidate.centerZ())
            ));
        }
        List<TimedAssessment> parallelAssessments = null;
        if (samplePool != null) {
            List<Callable<TimedAssessment>> tasks = new ArrayList<>(candidates.size());
            for (MandatoryCapitalRegionsV4.CapitalRegion capital : candidateCapitals) {
                // Each task times its own assessment; the times are added to coarseNanos later, in
                // candidate order.
                tasks.add(() -> {
                    long startedAt = System.nanoTime();
                    DtcV4NaturalTerrain.Assessment assessment = assess(
                            profile,
                            worldSeed,
                            capital,
                            naturalTerrain,
                            profile.coarseSampleSpacingBlocks()
                    );
                    return new TimedAssessment(assessment, System.nanoTime() - startedAt);
                });
            }
            // mapOrdered returns results in task order, so index i still matches candidates.get(i)
            // below.
            parallelAssessments = samplePool.mapOrdered(tasks);
        }
        for (int index = 0; index < candidates.size(); index++) {
            SiteCandidate candidate = candidates.get(index);
            MandatoryCapitalRegionsV4.CapitalRegion candidateCapital = candidateCapitals.get(index);
            DtcV4NaturalTerrain.Assessment assessment;
            if (parallelAssessments != null) {
                TimedAssessment timed = parallelAssessments.get(index);
                assessment = timed.assessment();
                totals.coarseNanos += timed.nanos();
            } else {
                long startedAt = System.nanoTime();
                try {
                    assessment = assess(
                            profile,
                            worldSeed,
                            candidateCapital,
                            naturalTerrain,
                            profile.coarseSampleSpacingBlocks()
                    );
                } finally {
                    // The time is added in finally so that time spent on an assessment that throws
                    // is still recorded.
                    totals.coarseNanos += System.nanoTime() - startedAt;
                }
            }
            totals.coarseCandidates++;
            totals.coarseSamples += assessment.sampleCount();
            // Each coarse assessment may use at most 256 samples; more aborts the whole planning
            // call instead of silently costing more.
            if (assessment.sampleCount() > 256) {
                throw new IllegalStateException("V4 capital coarse-sample budget exceeded");
            }
            coarseSites.add(new CoarseSite(candidate, assessment));
        }
        long rankingStartedAt = System.nanoTime();
        try {
            // Lexicographic ranking: lower water ratio first, then smaller relief span, lower
            // height deviation, smaller adjacent step, nearer to the room center and lower seeded
            // rank, with centers as the final key so ties resolve the same way every run.
            coarseSites.sort(Comparator
                    .comparingDouble((CoarseSite site) -> site.assessment().surfaceWaterRatio())
                    .thenComparingInt(site -> site.assessment().reliefSpan())
                    .thenComparingDouble(site -> site.assessment().groundHeightStandardDeviation())
                    .thenComparingInt(site -> site.assessment().maximumAdjacentSampleStep())
                    .thenComparingLong(site -> site.candidate().distanceSquared())
                    .thenComparingLong(site -> site.candidate().tieBreakRank())
                    .thenComparingInt(site -> site.candidate().centerX())
                    .thenComparingInt(site -> site.candidate().centerZ()));
        } finally {
            totals.rankingNanos += System.nanoTime() - rankingStartedAt;
        }

        CertifiedSite best = null;
        int validCandidates = 0;
        for (CoarseSite site : coarseSites) {
            totals.exactAttempts++;
            // The running best cost becomes the cutoff, so a later hazardous candidate can stop
            // pricing early; with no best yet, Long.MAX_VALUE is used, which saturatedAdd never
            // reaches.
            CertifiedSite certified = assessExact(
                    profile,
                    worldSeed,
                    sourceId,
                    room,
                    site.candidate(),
                    surfaceSamples,
                    constructiveGroundHeights,
                    best == null ? Long.MAX_VALUE : best.interventionCost(),
                    totals,
                    samplePool
            );
            if (certified == null) {
                totals.exactRejected++;
                continue;
            }
            totals.exactValid++;
            validCandidates++;
            // A preferred plan has no confirmed area-scale hazard, so it is taken at once even if
            // a cheaper hazardous plan was seen earlier.
            if (certified.preferred()) {
                return certified.capital();
            }
            // Strict less-than keeps the earlier, better-ranked candidate on equal costs; a
            // dominated result equals the limit and so never replaces best.
            if (best == null || certified.interventionCost() < best.interventionCost()) {
                best = certified;
            }
            // At most eight valid plans are priced; after the eighth the cheapest so far wins even
            // if later candidates might be cheaper.
            if (validCandidates >= 8) {
                return best.capital();
            }
        }
        if (best != null) {
            return best.capital();
        }
        // Reached only when every candidate's exact plan was rejected.
        throw new IllegalStateException(
                "No materially valid V4 capital production plan exists after every bounded candidate geometry "
                        + "in the " + room.biomeRole().serializedName() + " role room was evaluated"
        );
    }

    /**
     * Builds the exact plan for one candidate and prices it; returns null when the planner rejects
     * the geometry, otherwise the capital with its cost and preferred flag.
     */
    private static CertifiedSite assessExact(
            CapitalTerrainProfileV4 profile,
            long worldSeed,
            String sourceId,
            MandatoryCapitalRoomSourceV4.Room room,
            SiteCandidate candidate,
            NaturalSurfaceSamples surfaceSamples,
            ConstructiveGroundHeights constructiveGroundHeights,
            long costLimit,
            PlanningWork totals,
            SamplePool samplePool
    ) {
        // The capital is rebuilt from the candidate center; its ground height comes from the memo,
        // so this usually costs no new terrain read.
        MandatoryCapitalRegionsV4.CapitalRegion capital = toCapital(
                profile,
                worldSeed,
                room,
                candidate.centerX(),
                candidate.centerZ(),
                constructiveGroundHeights.groundY(candidate.centerX(), candidate.centerZ())
        );
        long startedAt = System.nanoTime();
        CapitalTerrainPlanV4 planned;
        try {
            // The planner reads ground heights through the same memo as toCapital, so the plan and
            // the capital use one set of heights.
            planned = new PineCapitalPlannerV4().planCandidate(
                    profile,
                    worldSeed,
                    sourceId,
                    capital,
                    constructiveGroundHeights::groundY
            );
        } catch (CapitalTerrainPlanningException rejected) {
            // A planning exception means the candidate is invalid, not that planning failed; the
            // caller counts it as rejected and moves on.
            return null;
        } finally {
            totals.exactPlanNanos += System.nanoTime() - startedAt;
        }
        // Physical-assessment time includes the surface reads, which are also counted on their own
        // in physicalQueryNanos.
        long assessmentStartedAt = System.nanoTime();
        InterventionAssessment assessment = plannedInterventionAssessment(
                planned,
                surfaceSamples,
                costLimit,
                totals,
                samplePool
        );
        totals.physicalAssessmentNanos += System.nanoTime() - assessmentStartedAt;
        return new CertifiedSite(capital, assessment.cost(), assessment.preferred());
    }

    /**
     * Sequential form that never prefetches surface samples.
     */
    private static InterventionAssessment plannedInterventionAssessment(
            CapitalTerrainPlanV4 planned,
            NaturalSurfaceSamples surfaceSamples,
            long costLimit,
            PlanningWork totals
    ) {
        return plannedInterventionAssessment(planned, surfaceSamples, costLimit, totals, null);
    }

    /**
     * Prices a plan as the sum over witness columns of the height change plus, on wet columns, the
     * water depth; the plan counts as preferred only when no area-scale hazard is confirmed.
     */
    private static InterventionAssessment plannedInterventionAssessment(
            CapitalTerrainPlanV4 planned,
            NaturalSurfaceSamples surfaceSamples,
            long costLimit,
            PlanningWork totals,
            SamplePool samplePool
    ) {
        // Witnesses are collected in full before any terrain is sampled, so an oversized plan is
        // refused without doing any reads.
        List<Long> witnesses = interventionWitnesses(planned);
        if (witnesses.size() > 2_048) {
            throw new IllegalStateException("V4 capital physical-witness budget exceeded");
        }
        // Prefetching only warms the surface memo in parallel; the facts below are still worked
        // out on this thread in witness order.
        if (samplePool != null) {
            surfaceSamples.prefetch(witnesses, samplePool);
        }
        PhysicalFacts physicalFacts = new PhysicalFacts(planned, surfaceSamples, witnesses, totals);
        // The hazard check runs first because its result decides whether pricing may stop early
        // against costLimit.
        boolean areaScaleHazardConfirmed = hasConfirmedAreaScaleHazard(
                planned,
                witnesses,
                physicalFacts
        );
        // For example a dry witness with delta 7 adds 7, and a wet one with delta 3 and depth 5
        // adds 8, for a total of 15.
        long cost = 0L;
        for (Long witness : witnesses) {
            PhysicalFact fact = physicalFacts.witness(witness);
            cost = saturatedAdd(cost, fact.delta());
            if (fact.surfaceWater()) {
                cost = saturatedAdd(cost, fact.waterDepth());
            }
            // A site with a confirmed hazard cannot beat the current best once its cost reaches the limit.
            if (areaScaleHazardConfirmed && cost >= costLimit) {
                totals.dominatedExact++;
                return new InterventionAssessment(costLimit, false);
            }
        }
        // With no confirmed hazard the full cost is returned, since the early exit above applies
        // only to hazardous plans.
        return new InterventionAssessment(cost, !areaScaleHazardConfirmed);
    }

    /**
     * Compares the plan's target ground height at one column with the natural surface sample and
     * flags edits that are too large or land on water.
     */
    private static PhysicalFact physicalFact(
            CapitalTerrainPlanV4 planned,
            NaturalSurfaceSamples surfaceSamples,
            int x,
            int z
    ) {
        int targetGroundY = planned.targetGroundYAt(x, z);
        DtcV4NaturalTerrain.SurfaceSample surface = surfaceSamples.sample(x, z);
        int floorFreeY = surface.oceanFloorFreeY();
        int surfaceFreeY = surface.worldSurfaceFreeY();
        // The sea floor is taken as the block just below the first free ocean-floor height.
        int seaFloorY = floorFreeY - 1;
        // The difference is computed in long and capped at Integer.MAX_VALUE; for example target
        // 70 against floor-free 64 gives a floor of 63 and a delta of 7.
        int delta = (int) Math.min(Integer.MAX_VALUE, Math.abs((long) targetGroundY - seaFloorY));
        // Floors outside -64..319, or changes of more than 32 blocks, mark the column as a large
        // edit.
        boolean largeEdit = seaFloorY < -64
                || seaFloorY > 319
                || delta > 32;
        boolean surfaceWater = surface.wet();
        // Wet columns always have a depth of at least 1; for example surface-free 70 over
        // floor-free 64 gives 6, and equal values give 1. Depths above 64 also count as large
        // edits.
        int waterDepth = surfaceWater ? Math.max(1, surfaceFreeY - floorFreeY) : 0;
        largeEdit = largeEdit || waterDepth > 64;
        return new PhysicalFact(delta, waterDepth, surfaceWater, largeEdit);
    }

    /**
     * Gathers the columns to check: a stride grid over the plan bounds, then the center, the spawn
     * and the gateway points, keeping only columns the plan influences.
     */
    private static List<Long> interventionWitnesses(CapitalTerrainPlanV4 planned) {
        int stride = planned.terrainProfile().planWitnessSpacingBlocks();
        CapitalTerrainPlanV4.Bounds bounds = planned.bounds();
        LinkedHashSet<Long> witnesses = new LinkedHashSet<>();
        List<Integer> xs = witnessAxis(bounds.minX(), bounds.maxX(), stride);
        for (int z : witnessAxis(bounds.minZ(), bounds.maxZ(), stride)) {
            for (int x : xs) {
                addInfluencedWitness(planned, witnesses, x, z);
            }
        }
        addInfluencedWitness(planned, witnesses, planned.centerX(), planned.centerZ());
        addInfluencedWitness(planned, witnesses, planned.spawnX(), planned.spawnZ());
        addGatewayWitnesses(planned, witnesses);
        // The LinkedHashSet drops duplicates, such as a center that is also a grid point, while
        // keeping insertion order, so pricing visits witnesses in a fixed order.
        return List.copyOf(witnesses);
    }

    /**
     * Steps from minimum by stride and always ends on maximum; for example 0 to 10 with stride 4
     * gives 0, 4, 8, 10. The loop uses long so the last step cannot wrap around.
     */
    private static List<Integer> witnessAxis(int minimum, int maximum, int stride) {
        List<Integer> axis = new ArrayList<>();
        for (long coordinate = minimum; coordinate <= maximum; coordinate += stride) {
            axis.add(Math.toIntExact(coordinate));
        }
        // When minimum is greater than maximum the list is empty and getLast throws
        // NoSuchElementException.
        if (axis.getLast() != maximum) {
            axis.add(maximum);
        }
        return axis;
    }

    /**
     * Adds gateway points to the witnesses: for V6 profiles the corners, edge midpoints and center
     * of each geometry gateway box, otherwise three cross-offsets at the inner and outer reach on
     * all four sides.
     */
    private static void addGatewayWitnesses(CapitalTerrainPlanV4 planned, Set<Long> witnesses) {
        int centerX = planned.centerX();
        int centerZ = planned.centerZ();
        if (planned.terrainProfile().isV6()) {
            for (MandatoryCapitalRegionsV4.GatewayRequirement gateway :
                    CapitalTerrainGeometryV6.ofCapitalId(planned.worldSeed(), planned.capitalId())
                            .gatewayRequirements(centerX, centerZ, planned.citySurfaceY())) {
                MandatoryCapitalRegionsV4.Bounds bounds = gateway.bounds();
                // Nine points per gateway, from the min, middle and max on each axis; the middle
                // uses integer division, so (0 + 5) / 2 gives 2.
                for (int x : new int[] {bounds.minX(), (bounds.minX() + bounds.maxX()) / 2, bounds.maxX()}) {
                    for (int z : new int[] {bounds.minZ(), (bounds.minZ() + bounds.maxZ()) / 2, bounds.maxZ()}) {
                        addInfluencedWitness(planned, witnesses, x, z);
                    }
                }
            }
            return;
        }
        // This branch mirrors the rectangles built by gateways(): the same inner and outer reach
        // and the same half-width of 6, probed at both ends of each side.
        int innerTrim = planned.terrainProfile().gatewayInnerStartBlocks();
        int outerTrim = planned.terrainProfile().gatewayOuterReachBlocks();
        int half = 6;
        for (int offset : new int[] {-half, 0, half}) {
            addInfluencedWitness(planned, witnesses, centerX + offset, centerZ - innerTrim);
            addInfluencedWitness(planned, witnesses, centerX + offset, centerZ - outerTrim);
            addInfluencedWitness(planned, witnesses, centerX + innerTrim, centerZ + offset);
            addInfluencedWitness(planned, witnesses, centerX + outerTrim, centerZ + offset);
            addInfluencedWitness(planned, witnesses, centerX + offset, centerZ + innerTrim);
            addInfluencedWitness(planned, witnesses, centerX + offset, centerZ + outerTrim);
            addInfluencedWitness(planned, witnesses, centerX - innerTrim, centerZ + offset);
            addInfluencedWitness(planned, witnesses, centerX - outerTrim, centerZ + offset);
        }
    }

    /**
     * Columns outside the plan's influence are skipped, since the plan would not change them.
     */
    private static void addInfluencedWitness(
            CapitalTerrainPlanV4 planned,
            Set<Long> witnesses,
            int x,
            int z
    ) {
        if (planned.isTerrainInfluencedAt(x, z)) {
            witnesses.add(coordinateKey(x, z));
        }
    }

    // Clamps just below Long.MAX_VALUE so the sum never overflows.
    private static long saturatedAdd(long value, int increment) {
        long maximum = Long.MAX_VALUE - 1L;
        // For example value Long.MAX_VALUE - 3 with increment 5 returns Long.MAX_VALUE - 1;
        // staying below Long.MAX_VALUE means a sum can never reach the no-best cutoff.
        if (value >= maximum - increment) {
            return maximum;
        }
        return value + increment;
    }

    private static long millis(long nanos) {
        return TimeUnit.NANOSECONDS.toMillis(nanos);
    }

    /**
     * Per-role memo of constructive ground heights over the room bounds, one byte per column,
     * where 0 means not yet read.
     */
    private static final class ConstructiveGroundHeights {
        private final DtcV4NaturalTerrain terrain;
        private final MandatoryCapitalRegionsV4.Bounds bounds;
        private final PlanningWork totals;
        private final int width;
        private final byte[] heights;

        private ConstructiveGroundHeights(
                DtcV4NaturalTerrain terrain,
                MandatoryCapitalRegionsV4.Bounds bounds,
                PlanningWork totals,
                boolean useLocalMemo
        ) {
            this.terrain = Objects.requireNonNull(terrain, "terrain");
            this.bounds = Objects.requireNonNull(bounds, "bounds");
            this.totals = Objects.requireNonNull(totals, "work");
            // Width and depth are computed in long and checked separately first, so their product
            // cannot overflow long before the cell cap is applied.
            long widthLong = (long) bounds.maxX() - bounds.minX() + 1L;
            long depthLong = (long) bounds.maxZ() - bounds.minZ() + 1L;
            long cellsLong = widthLong > MAXIMUM_ROLE_GROUND_MEMO_COLUMNS
                    || depthLong > MAXIMUM_ROLE_GROUND_MEMO_COLUMNS
                    ? Long.MAX_VALUE
                    : widthLong * depthLong;
            // The memo is off unless stable geometry was requested and the area fits the cap; in
            // that case every request reads terrain.
            if (!useLocalMemo || cellsLong <= 0L || cellsLong > MAXIMUM_ROLE_GROUND_MEMO_COLUMNS) {
                this.width = 0;
                this.heights = null;
            } else {
                this.width = (int) widthLong;
                this.heights = new byte[(int) cellsLong];
            }
        }

        /**
         * Returns the ground height for a column, from the memo when present; columns outside the
         * bounds or with the memo off always read terrain.
         */
        private int groundY(int x, int z) {
            totals.constructiveRequests++;
            int index = -1;
            if (heights != null && bounds.contains(x, z)) {
                // Row-major index: for bounds starting at (10, 20) with width 100, column (12, 23)
                // maps to 3 * 100 + 2 = 302.
                index = (int) (((long) z - bounds.minZ()) * width + ((long) x - bounds.minX()));
                // A stored 0 marks a column that has not been read yet.
                byte cached = heights[index];
                if (cached != 0) {
                    totals.constructiveReuses++;
                    return cached;
                }
            }
            int groundY = terrain.constructiveEnvironmentGroundY(x, z);
            totals.constructiveReads++;
            // Heights outside the byte range, and height 0 itself, are never stored, so such
            // columns are read from terrain on every request.
            if (index >= 0 && groundY != 0 && groundY >= Byte.MIN_VALUE && groundY <= Byte.MAX_VALUE) {
                heights[index] = (byte) groundY;
            }
            return groundY;
        }
    }

    /**
     * Per-role cache of natural surface samples keyed by packed coordinates, with counters that
     * separate fresh reads from reuses even when prefetching fills the cache.
     */
    private static final class NaturalSurfaceSamples {
        private final DtcV4NaturalTerrain terrain;
        private final PlanningWork totals;
        /**
         * Null when memoising is off, in which case every sample call queries terrain.
         */
        private final Map<Long, DtcV4NaturalTerrain.SurfaceSample> samples;
        /**
         * Keys stored by prefetch that sample() has not yet been asked for; they were already
         * counted as reads, so their first hit must not count as a reuse.
         */
        private final Set<Long> prefetched = new LinkedHashSet<>();

        private NaturalSurfaceSamples(
                DtcV4NaturalTerrain terrain,
                PlanningWork totals,
                boolean useLocalMemo
        ) {
            this.terrain = Objects.requireNonNull(terrain, "terrain");
            this.totals = Objects.requireNonNull(totals, "work");
            this.samples = useLocalMemo ? new LinkedHashMap<>() : null;
        }

        private DtcV4NaturalTerrain.SurfaceSample sample(int x, int z) {
            totals.surfaceRequests++;
            long key = coordinateKey(x, z);
            if (samples != null) {
                DtcV4NaturalTerrain.SurfaceSample cached = samples.get(key);
                if (cached != null) {
                    // The first hit on a prefetched key only clears its mark; only later hits
                    // count as reuses.
                    if (!prefetched.remove(key)) {
                        totals.surfaceReuses++;
                    }
                    return cached;
                }
            }
            totals.surfaceReads++;
            long queryStartedAt = System.nanoTime();
            DtcV4NaturalTerrain.SurfaceSample sample;
            try {
                sample = Objects.requireNonNull(terrain.sampleSurface(x, z), "natural surface");
            } finally {
                totals.physicalQueryNanos += System.nanoTime() - queryStartedAt;
            }
            // Once the cap is reached, new samples are still returned but not kept, so later
            // requests for them read terrain again.
            if (samples != null && samples.size() < MAXIMUM_ROLE_SURFACE_MEMO_SAMPLES) {
                samples.put(key, sample);
            }
            return sample;
        }

        /**
         * Fills the cache for the witnesses not yet cached by sampling them in parallel on the
         * pool; the cache and counters are written only on the calling thread.
         */
        private void prefetch(List<Long> witnesses, SamplePool samplePool) {
            if (samples == null) {
                return;
            }
            List<Long> missing = new ArrayList<>();
            Set<Long> queued = new LinkedHashSet<>();
            for (long key : witnesses) {
                // The queued set stops duplicate witness keys from being submitted twice.
                if (!samples.containsKey(key) && queued.add(key)) {
                    missing.add(key);
                }
            }
            // A single missing sample is not worth a parallel round, and a batch that would go
            // past the cap is skipped whole, leaving sample() to read and store up to the cap.
            if (missing.size() < 2 || samples.size() + missing.size() > MAXIMUM_ROLE_SURFACE_MEMO_SAMPLES) {
                return;
            }
            List<Callable<TimedSurface>> tasks = new ArrayList<>(missing.size());
            for (long witness : missing) {
                tasks.add(() -> {
                    long queryStartedAt = System.nanoTime();
                    DtcV4NaturalTerrain.SurfaceSample sample = Objects.requireNonNull(
                            terrain.sampleSurface(unpackX(witness), unpackZ(witness)),
                            "natural surface"
                    );
                    return new TimedSurface(
                            witness,
                            sample,
                            System.nanoTime() - queryStartedAt
                    );
                });
            }
            // Results are stored on the calling thread in submission order. Each counts as one
            // read here and one request when first asked for, the same as a sequential miss.
            for (TimedSurface entry : samplePool.mapOrdered(tasks)) {
                totals.surfaceReads++;
                prefetched.add(entry.key());
                totals.physicalQueryNanos += entry.nanos();
                samples.put(entry.key(), entry.sample());
            }
        }
    }

    /**
     * Pairs a coarse assessment with the time it took on its pool thread, so the calling thread
     * can add up coarseNanos.
     */
    private record TimedAssessment(DtcV4NaturalTerrain.Assessment assessment, long nanos) {
    }

    /**
     * A prefetched surface sample with its packed key and query time.
     */
    private record TimedSurface(long key, DtcV4NaturalTerrain.SurfaceSample sample, long nanos) {
    }

    /**
     * Returns true when some hazard, water or large edit, covers a whole stride-long run between
     * two adjacent hazardous witnesses along x or z, or when that run cannot be checked within the
     * refinement budget.
     */
    private static boolean hasConfirmedAreaScaleHazard(
            CapitalTerrainPlanV4 planned,
            List<Long> witnesses,
            PhysicalFacts physicalFacts
    ) {
        int stride = planned.terrainProfile().planWitnessSpacingBlocks();
        // Each hazard kind is checked across all witnesses before the next kind, and the first
        // confirmed run ends the search.
        for (Hazard hazard : Hazard.values()) {
            for (long witness : witnesses) {
                if (!hazard.present(physicalFacts.witness(witness))) {
                    continue;
                }
                int x = unpackX(witness);
                int z = unpackZ(witness);
                // Only the positive x and z directions are tried; the neighbor in the negative
                // direction is covered when that neighbor is the origin.
                if (checkHazardLine(planned, physicalFacts, hazard, x, z, 1, 0, stride)
                        != LineCheck.CLEAR) {
                    return true;
                }
                if (checkHazardLine(planned, physicalFacts, hazard, x, z, 0, 1, stride)
                        != LineCheck.CLEAR) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks whether a hazard covers a straight run of stride columns from the origin: CLEAR if
     * the far end or any column between lacks the hazard or lies outside the plan's influence,
     * CONFIRMED if all have it, BUDGET_EXHAUSTED if a column cannot be sampled.
     */
    private static LineCheck checkHazardLine(
            CapitalTerrainPlanV4 planned,
            PhysicalFacts physicalFacts,
            Hazard hazard,
            int originX,
            int originZ,
            int directionX,
            int directionZ,
            int stride
    ) {
        // Exact arithmetic makes an out-of-range neighbor throw ArithmeticException instead of
        // wrapping to a far-off column.
        long neighbor = coordinateKey(
                Math.addExact(originX, Math.multiplyExact(directionX, stride)),
                Math.addExact(originZ, Math.multiplyExact(directionZ, stride))
        );
        PhysicalFact neighborFact = physicalFacts.get(neighbor);
        // A neighbor witness may not have been worked out yet because witnesses are visited in
        // order, so it is computed here; a non-witness neighbor with no fact counts as clear.
        if (neighborFact == null && physicalFacts.isWitness(neighbor)) {
            neighborFact = physicalFacts.witness(neighbor);
        }
        if (neighborFact == null || !hazard.present(neighborFact)) {
            return LineCheck.CLEAR;
        }
        // For example with stride 8, origin x 0 and neighbor x 8 both wet, columns 1 through 7 are
        // checked, and the run is confirmed only if all seven are wet.
        for (int distance = 1; distance < stride; distance++) {
            int x = Math.addExact(originX, Math.multiplyExact(directionX, distance));
            int z = Math.addExact(originZ, Math.multiplyExact(directionZ, distance));
            if (!planned.isTerrainInfluencedAt(x, z)) {
                return LineCheck.CLEAR;
            }
            long key = coordinateKey(x, z);
            PhysicalFact fact = physicalFacts.get(key);
            if (fact == null) {
                fact = physicalFacts.refinement(key);
                if (fact == null) {
                    // An unchecked column counts as a hazard by the caller, since any result other
                    // than CLEAR is treated as confirmed.
                    return LineCheck.BUDGET_EXHAUSTED;
                }
            }
            if (!hazard.present(fact)) {
                return LineCheck.CLEAR;
            }
        }
        return LineCheck.CONFIRMED;
    }

    /**
     * Packs x into the high 32 bits and z as unsigned into the low 32 bits; for example x -1 and z
     * 5 give 0xFFFFFFFF00000005.
     */
    private static long coordinateKey(int x, int z) {
        return (((long) x) << 32) ^ (z & 0xFFFFFFFFL);
    }

    /**
     * The arithmetic shift recovers a negative x with its sign.
     */
    private static int unpackX(long key) {
        return (int) (key >> 32);
    }

    /**
     * Truncating to int recovers z, including its sign.
     */
    private static int unpackZ(long key) {
        return (int) key;
    }

    /**
     * Runs the terrain assessment over the capital's protected rows plus every gateway box, using
     * the exact footprint when the spacing is 1 and sampled rows otherwise.
     */
    private static DtcV4NaturalTerrain.Assessment assess(
            CapitalTerrainProfileV4 profile,
            long worldSeed,
            MandatoryCapitalRegionsV4.CapitalRegion region,
            DtcV4NaturalTerrain naturalTerrain,
            int sampleSpacingBlocks
    ) {
        List<MandatoryCapitalRegionsV4.RowSpan> rows = sampleSpacingBlocks == 1
                ? exactProtectionFootprint(profile, worldSeed, region).rowSpans()
                : sampledProtectionRows(profile, worldSeed, region, sampleSpacingBlocks);
        // Each protected row becomes a rectangle one block high; gateway boxes are added after
        // them whole.
        List<DtcV4NaturalTerrain.Bounds> rectangles = new ArrayList<>(rows.size() + region.gateways().size());
        for (MandatoryCapitalRegionsV4.RowSpan row : rows) {
            rectangles.add(new DtcV4NaturalTerrain.Bounds(row.minX(), row.z(), row.maxX(), row.z()));
        }
        for (MandatoryCapitalRegionsV4.GatewayRequirement gateway : region.gateways()) {
            MandatoryCapitalRegionsV4.Bounds bounds = gateway.bounds();
            rectangles.add(new DtcV4NaturalTerrain.Bounds(
                    bounds.minX(),
                    bounds.minZ(),
                    bounds.maxX(),
                    bounds.maxZ()
            ));
        }
        if (rectangles.isEmpty()) {
            throw new IllegalStateException("V4 capital assessment geometry is empty");
        }
        // The first rectangle is passed on its own and the rest as a list, which is why an empty
        // geometry is refused just above.
        return naturalTerrain.assess(
                rectangles.getFirst(),
                rectangles.subList(1, rectangles.size()),
                sampleSpacingBlocks
        );
    }

    /**
     * Builds protected spans for every stride-th row of the reservation, plus the last row; for
     * example minZ 0, maxZ 10 and stride 4 give rows 0, 4, 8 and 10.
     */
    private static List<MandatoryCapitalRegionsV4.RowSpan> sampledProtectionRows(
            CapitalTerrainProfileV4 profile,
            long worldSeed,
            MandatoryCapitalRegionsV4.CapitalRegion region,
            int stride
    ) {
        MandatoryCapitalRegionsV4.Bounds bounds = region.terrainReservation();
        ArrayList<MandatoryCapitalRegionsV4.RowSpan> rows = new ArrayList<>();
        for (long z = bounds.minZ(); z <= bounds.maxZ(); z += stride) {
            appendProtectionRow(profile, worldSeed, region, Math.toIntExact(z), rows);
        }
        // floorMod is zero only when the last stride row already landed on maxZ, which avoids
        // adding that row twice.
        if (Math.floorMod(bounds.maxZ() - bounds.minZ(), stride) != 0) {
            appendProtectionRow(profile, worldSeed, region, bounds.maxZ(), rows);
        }
        return List.copyOf(rows);
    }

    /**
     * Run-length encodes one row of protected columns into spans; for example protected x 3 to 5
     * and 8 in bounds 0 to 9 give spans 3 to 5 and 8 to 8.
     */
    private static void appendProtectionRow(
            CapitalTerrainProfileV4 profile,
            long worldSeed,
            MandatoryCapitalRegionsV4.CapitalRegion region,
            int z,
            List<MandatoryCapitalRegionsV4.RowSpan> rows
    ) {
        MandatoryCapitalRegionsV4.Bounds bounds = region.terrainReservation();
        // Integer.MAX_VALUE marks that no span is open; a real column can never be that value and
        // still pass the loop bound.
        int start = Integer.MAX_VALUE;
        for (int x = bounds.minX(); x <= bounds.maxX(); x++) {
            boolean protectedColumn = protectedColumn(profile, worldSeed, region, x, z);
            if (protectedColumn && start == Integer.MAX_VALUE) {
                start = x;
            }
            if (!protectedColumn && start != Integer.MAX_VALUE) {
                rows.add(new MandatoryCapitalRegionsV4.RowSpan(z, start, x - 1));
                start = Integer.MAX_VALUE;
            }
        }
        if (start != Integer.MAX_VALUE) {
            rows.add(new MandatoryCapitalRegionsV4.RowSpan(z, start, bounds.maxX()));
        }
    }

    /**
     * Builds up to a 7 by 7 grid of candidate centers in the room, with each center at least a
     * plan radius inside the room bounds, sorted by distance from the room center.
     */
    private static List<SiteCandidate> siteCandidates(
            CapitalTerrainProfileV4 profile,
            long worldSeed,
            MandatoryCapitalRoomSourceV4.Room room
    ) {
        int radius = profile.planRadiusBlocks();
        MandatoryCapitalRegionsV4.Bounds available = room.availableBounds();
        // Shrinking by the radius keeps each candidate's square reservation inside the room; an
        // inverted range means the room is too small.
        int minX = Math.addExact(available.minX(), radius);
        int maxX = Math.subtractExact(available.maxX(), radius);
        int minZ = Math.addExact(available.minZ(), radius);
        int maxZ = Math.subtractExact(available.maxZ(), radius);
        if (minX > maxX
                || minZ > maxZ
                || room.centerX() < minX
                || room.centerX() > maxX
                || room.centerZ() < minZ
                || room.centerZ() > maxZ) {
            throw new IllegalArgumentException(
                    "Mandatory biome room cannot contain the V4 capital search footprint"
            );
        }
        // Each axis has at most seven values, one of them the room center, so the grid has at most
        // 49 candidates.
        List<Integer> xs = axisCandidates(minX, room.centerX(), maxX);
        List<Integer> zs = axisCandidates(minZ, room.centerZ(), maxZ);
        List<SiteCandidate> candidates = new ArrayList<>(Math.multiplyExact(xs.size(), zs.size()));
        for (int centerX : xs) {
            for (int centerZ : zs) {
                long dx = Math.subtractExact((long) centerX, room.centerX());
                long dz = Math.subtractExact((long) centerZ, room.centerZ());
                candidates.add(new SiteCandidate(
                        centerX,
                        centerZ,
                        Math.addExact(Math.multiplyExact(dx, dx), Math.multiplyExact(dz, dz)),
                        candidateRank(worldSeed, room.biomeRole(), centerX, centerZ)
                ));
            }
        }
        // A guard that fails loudly if axisCandidates ever returns more than seven values per
        // axis.
        if (candidates.size() > 49) {
            throw new IllegalStateException("V4 capital search exceeded its candidate bound");
        }
        // Squared distance is zero only at the room center, so the nominal anchor sorts first and
        // the seeded rank orders equally distant candidates.
        candidates.sort(Comparator
                .comparingLong(SiteCandidate::distanceSquared)
                .thenComparingLong(SiteCandidate::tieBreakRank)
                .thenComparingInt(SiteCandidate::centerX)
                .thenComparingInt(SiteCandidate::centerZ));
        SiteCandidate nominal = candidates.getFirst();
        // Checks that the nominal anchor comes first, which gives the room center first place
        // among equally ranked sites in the coarse sort.
        if (nominal.centerX() != room.centerX() || nominal.centerZ() != room.centerZ()) {
            throw new IllegalStateException("Nominal capital anchor is not the first candidate");
        }
        return List.copyOf(candidates);
    }

    /**
     * Places seven evenly spaced, rounded positions from minimum to maximum and requires the
     * nominal value to be one of them; for example 100 to 160 gives 100, 110, up to 160, and a
     * nominal of 130 is index 3.
     */
    private static List<Integer> axisCandidates(int minimum, int nominal, int maximum) {
        Set<Integer> values = new LinkedHashSet<>();
        int divisions = 6;
        long span = Math.subtractExact((long) maximum, minimum);
        for (int index = 0; index <= divisions; index++) {
            // Adding divisions / 2 before floorDiv rounds to the nearest step; with a small span
            // repeated values merge, so a span of 2 gives just three positions.
            values.add(Math.toIntExact(
                    minimum + Math.floorDiv(span * index + divisions / 2L, divisions)
            ));
        }
        values.add(nominal);
        List<Integer> axis = new ArrayList<>(values);
        axis.sort(Integer::compareTo);
        // An eighth value can only be a nominal that is not on the grid, for example 131 in the
        // range 100 to 160, which is refused.
        if (axis.size() > divisions + 1) {
            throw new IllegalArgumentException(
                    "V4 capital role room is not anchor-symmetric"
            );
        }
        return List.copyOf(axis);
    }

    /**
     * Mixes the world seed, role ordinal and center into a deterministic 64-bit rank with multiply
     * and xor-shift steps, so ties break the same way for a given seed but differently across
     * roles and positions.
     */
    private static long candidateRank(
            long worldSeed,
            MandatoryCapitalRegionsV4.BiomeRole role,
            int centerX,
            int centerZ
    ) {
        long mixed = worldSeed
                ^ ((long) role.ordinal() * 0x9E3779B97F4A7C15L)
                ^ ((long) centerX * 0xBF58476D1CE4E5B9L)
                ^ ((long) centerZ * 0x94D049BB133111EBL);
        mixed = (mixed ^ (mixed >>> 30)) * 0xBF58476D1CE4E5B9L;
        mixed = (mixed ^ (mixed >>> 27)) * 0x94D049BB133111EBL;
        return mixed ^ (mixed >>> 31);
    }

    /**
     * Builds a capital region centered on the given point: a square reservation of plan radius,
     * the spawn, the gateways at the given ground height, and a stable id derived from the role.
     */
    private static MandatoryCapitalRegionsV4.CapitalRegion toCapital(
            CapitalTerrainProfileV4 profile,
            long worldSeed,
            MandatoryCapitalRoomSourceV4.Room room,
            int centerX,
            int centerZ,
            int suggestedGroundY
    ) {
        // The square has side 2 * radius + 1; a radius of 200 around x 0 spans -200 to 200.
        MandatoryCapitalRegionsV4.Bounds terrainReservation =
                centeredBounds(centerX, centerZ, profile.planRadiusBlocks());
        // Only the pine forest role moves its spawn, toward negative x by the profile offset; the
        // others spawn at the center.
        int spawnX = room.biomeRole() == MandatoryCapitalRegionsV4.BiomeRole.PINE_FOREST
                ? Math.subtractExact(centerX, profile.pineSpawnOffsetBlocks())
                : centerX;
        int spawnZ = centerZ;
        // V6 profiles take gateways from role-seeded geometry, while other profiles use the four
        // fixed side rectangles.
        List<MandatoryCapitalRegionsV4.GatewayRequirement> gateways = profile.isV6()
                ? CapitalTerrainGeometryV6.of(worldSeed, room.biomeRole())
                        .gatewayRequirements(centerX, centerZ, suggestedGroundY)
                : gateways(profile, centerX, centerZ, suggestedGroundY);
        // The id turns underscores in the role's serialized name into hyphens, so a name such as
        // a_b becomes capital-a-b; the reservation fills two region slots.
        return new MandatoryCapitalRegionsV4.CapitalRegion(
                "capital-" + room.biomeRole().serializedName().replace('_', '-'),
                room.biomeRole(),
                room.biomeId(),
                centerX,
                centerZ,
                spawnX,
                spawnZ,
                suggestedGroundY,
                room.availableBounds(),
                terrainReservation,
                terrainReservation,
                gateways
        );
    }

    /**
     * Inclusive box of radius blocks around the center; exact arithmetic throws instead of
     * wrapping near the int limits.
     */
    private static MandatoryCapitalRegionsV4.Bounds centeredBounds(
            int centerX,
            int centerZ,
            int radius
    ) {
        return new MandatoryCapitalRegionsV4.Bounds(
                Math.subtractExact(centerX, radius),
                Math.subtractExact(centerZ, radius),
                Math.addExact(centerX, radius),
                Math.addExact(centerZ, radius)
        );
    }

    /**
     * Encodes every row of the reservation at full resolution; this is the footprint stored in
     * each protection zone and used for spacing-1 assessments.
     */
    private static MandatoryCapitalRegionsV4.RasterFootprint exactProtectionFootprint(
            CapitalTerrainProfileV4 profile,
            long worldSeed,
            MandatoryCapitalRegionsV4.CapitalRegion region
    ) {
        MandatoryCapitalRegionsV4.Bounds bounds = region.terrainReservation();
        ArrayList<MandatoryCapitalRegionsV4.RowSpan> rows = new ArrayList<>();
        for (int z = bounds.minZ(); z <= bounds.maxZ(); z++) {
            appendProtectionRow(profile, worldSeed, region, z, rows);
        }
        return new MandatoryCapitalRegionsV4.RasterFootprint(rows);
    }

    /**
     * A column is protected when the pine planner's reservation mask, computed for the column's
     * zone, is non-zero.
     */
    private static boolean protectedColumn(
            CapitalTerrainProfileV4 profile,
            long worldSeed,
            MandatoryCapitalRegionsV4.CapitalRegion region,
            int x,
            int z
    ) {
        CapitalTerrainPlanV4.Zone zone = PineCapitalPlannerV4.zoneAt(
                profile,
                worldSeed,
                region.biomeRole(),
                region.centerX(),
                region.centerZ(),
                x,
                z
        );
        int mask = PineCapitalPlannerV4.reservationMaskAt(
                profile,
                worldSeed,
                region.biomeRole(),
                region.centerX(),
                region.centerZ(),
                region.spawnX(),
                region.spawnZ(),
                x,
                z,
                zone
        );
        return mask != 0;
    }

    /**
     * Four gateway boxes, one per side, each 13 blocks across, running from the inner start to the
     * outer reach; for example center 0, inner 30 and outer 50 give a north box from x -6, z -50
     * to x 6, z -30.
     */
    private static List<MandatoryCapitalRegionsV4.GatewayRequirement> gateways(
            CapitalTerrainProfileV4 profile,
            int centerX,
            int centerZ,
            int plannedGroundY
    ) {
        int innerTrim = profile.gatewayInnerStartBlocks();
        int outerTrim = profile.gatewayOuterReachBlocks();
        int half = 6;
        return List.of(
                gateway(MandatoryCapitalRegionsV4.Direction.NORTH,
                        centerX - half, centerZ - outerTrim,
                        centerX + half, centerZ - innerTrim, plannedGroundY),
                gateway(MandatoryCapitalRegionsV4.Direction.EAST,
                        centerX + innerTrim, centerZ - half,
                        centerX + outerTrim, centerZ + half, plannedGroundY),
                gateway(MandatoryCapitalRegionsV4.Direction.SOUTH,
                        centerX - half, centerZ + innerTrim,
                        centerX + half, centerZ + outerTrim, plannedGroundY),
                gateway(MandatoryCapitalRegionsV4.Direction.WEST,
                        centerX - outerTrim, centerZ - half,
                        centerX - innerTrim, centerZ + half, plannedGroundY)
        );
    }

    /**
     * Wraps one gateway box with its direction and planned ground height.
     */
    private static MandatoryCapitalRegionsV4.GatewayRequirement gateway(
            MandatoryCapitalRegionsV4.Direction direction,
            int minX,
            int minZ,
            int maxX,
            int maxZ,
            int plannedGroundY
    ) {
        return new MandatoryCapitalRegionsV4.GatewayRequirement(
                direction,
                new MandatoryCapitalRegionsV4.Bounds(minX, minZ, maxX, maxZ),
                plannedGroundY,
                13
        );
    }

    /**
     * One candidate center with its squared distance from the room center and its seeded rank, the
     * keys used for sorting and tie-breaks.
     */
    private record SiteCandidate(
            int centerX,
            int centerZ,
            long distanceSquared,
            long tieBreakRank
    ) {
    }

    /**
     * Pairs a candidate with its coarse assessment for ranking.
     */
    private record CoarseSite(
            SiteCandidate candidate,
            DtcV4NaturalTerrain.Assessment assessment
    ) {
    }

    /**
     * Per-column result: height change, water depth (0 when dry), whether the surface is wet, and
     * whether the change counts as large.
     */
    private record PhysicalFact(
            int delta,
            int waterDepth,
            boolean surfaceWater,
            boolean largeEdit
    ) {
    }

    /**
     * Per-plan cache of physical facts, split into baseline witnesses that are always allowed and
     * extra refinement columns that are budgeted; one instance serves both the hazard check and
     * the pricing of a plan.
     */
    private static final class PhysicalFacts {
        private final CapitalTerrainPlanV4 planned;
        private final NaturalSurfaceSamples surfaceSamples;
        private final Set<Long> witnesses;
        private final Map<Long, PhysicalFact> facts = new LinkedHashMap<>();
        private final PlanningWork totals;
        /**
         * Number of non-witness columns sampled so far; capped at 256 per plan.
         */
        private int refinements;

        private PhysicalFacts(
                CapitalTerrainPlanV4 planned,
                NaturalSurfaceSamples surfaceSamples,
                List<Long> witnesses,
                PlanningWork totals
        ) {
            this.planned = Objects.requireNonNull(planned, "planned");
            this.surfaceSamples = Objects.requireNonNull(surfaceSamples, "surfaces");
            this.witnesses = Set.copyOf(witnesses);
            this.totals = Objects.requireNonNull(totals, "work");
        }

        private boolean isWitness(long key) {
            return witnesses.contains(key);
        }

        /**
         * Cache-only lookup that never samples terrain; callers fall back to witness or refinement
         * on a miss.
         */
        private PhysicalFact get(long key) {
            PhysicalFact fact = facts.get(key);
            if (fact != null) {
                totals.factReuses++;
            }
            return fact;
        }

        /**
         * Returns the fact for a baseline witness, computing and caching it on first use;
         * non-witness keys throw because pricing must stay within the witness set.
         */
        private PhysicalFact witness(long key) {
            if (!isWitness(key)) {
                throw new IllegalArgumentException("Physical fact is not a baseline witness");
            }
            PhysicalFact fact = facts.get(key);
            if (fact != null) {
                totals.factReuses++;
                return fact;
            }
            totals.witnessReads++;
            fact = physicalFact(
                    planned,
                    surfaceSamples,
                    unpackX(key),
                    unpackZ(key)
            );
            facts.put(key, fact);
            return fact;
        }

        /**
         * Returns a fact for any column: from the cache, as a witness without using the budget, or
         * as a new refinement while fewer than 256 have been taken.
         */
        private PhysicalFact refinement(long key) {
            PhysicalFact fact = facts.get(key);
            if (fact != null) {
                totals.factReuses++;
                return fact;
            }
            if (isWitness(key)) {
                return witness(key);
            }
            // Null tells checkHazardLine that the budget is spent, which it reports as
            // BUDGET_EXHAUSTED.
            if (refinements >= 256) {
                return null;
            }
            refinements++;
            totals.refinementReads++;
            fact = physicalFact(
                    planned,
                    surfaceSamples,
                    unpackX(key),
                    unpackZ(key)
            );
            facts.put(key, fact);
            return fact;
        }
    }

    /**
     * Work and timing counters; plain longs that are never shared, since each concurrent role gets
     * its own instance merged later on the calling thread.
     */
    private static final class PlanningWork {
        private long coarseCandidates;
        private long coarseSamples;
        private long constructiveRequests;
        private long constructiveReads;
        private long constructiveReuses;
        private long exactAttempts;
        private long exactValid;
        private long exactRejected;
        private long dominatedExact;
        private long witnessReads;
        private long refinementReads;
        private long factReuses;
        private long surfaceRequests;
        private long surfaceReads;
        private long surfaceReuses;
        private long coarseNanos;
        private long rankingNanos;
        private long exactPlanNanos;
        private long physicalAssessmentNanos;
        private long physicalQueryNanos;
        private long totalNanos;

        /**
         * Adds every counter except totalNanos, which is wall time for the whole call and set once
         * by planInternal.
         */
        private void addFrom(PlanningWork other) {
            coarseCandidates += other.coarseCandidates;
            coarseSamples += other.coarseSamples;
            constructiveRequests += other.constructiveRequests;
            constructiveReads += other.constructiveReads;
            constructiveReuses += other.constructiveReuses;
            exactAttempts += other.exactAttempts;
            exactValid += other.exactValid;
            exactRejected += other.exactRejected;
            dominatedExact += other.dominatedExact;
            witnessReads += other.witnessReads;
            refinementReads += other.refinementReads;
            factReuses += other.factReuses;
            surfaceRequests += other.surfaceRequests;
            surfaceReads += other.surfaceReads;
            surfaceReuses += other.surfaceReuses;
            coarseNanos += other.coarseNanos;
            rankingNanos += other.rankingNanos;
            exactPlanNanos += other.exactPlanNanos;
            physicalAssessmentNanos += other.physicalAssessmentNanos;
            physicalQueryNanos += other.physicalQueryNanos;
        }
    }

    /**
     * Thin wrapper over a fixed daemon thread pool that runs batches of tasks and returns their
     * results in submission order.
     */
    private static final class SamplePool {
        private final ExecutorService executor;

        private SamplePool(ExecutorService executor) {
            this.executor = executor;
        }

        /**
         * Returns null for one worker or fewer; callers treat null as the signal to sample
         * sequentially.
         */
        static SamplePool open(int workers) {
            if (workers <= 1) {
                return null;
            }
            AtomicInteger number = new AtomicInteger();
            return new SamplePool(Executors.newFixedThreadPool(workers, work -> {
                Thread thread = new Thread(
                        work,
                        "dtc-v4-site-sampler-" + number.incrementAndGet()
                );
                thread.setDaemon(true);
                return thread;
            }));
        }

        <T> List<T> mapOrdered(List<Callable<T>> tasks) {
            // All tasks are submitted before any is awaited, so they run together, and awaiting in
            // list order keeps results aligned with tasks.
            List<Future<T>> futures = new ArrayList<>(tasks.size());
            try {
                for (Callable<T> task : tasks) {
                    futures.add(executor.submit(task));
                }
                List<T> results = new ArrayList<>(tasks.size());
                for (Future<T> future : futures) {
                    results.add(future.get());
                }
                return results;
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
                cancel(futures);
                throw new IllegalStateException("Interrupted while sampling V4 capital site terrain", exception);
            } catch (ExecutionException exception) {
                cancel(futures);
                Throwable cause = exception.getCause();
                if (cause instanceof RuntimeException runtimeException) {
                    throw runtimeException;
                }
                if (cause instanceof Error error) {
                    throw error;
                }
                throw new IllegalStateException("V4 capital site sampler failed", cause);
            }
        }

        /**
         * Interrupts running tasks; pending tasks are dropped.
         */
        void close() {
            executor.shutdownNow();
        }
    }

    /**
     * The two hazard kinds checked over area-scale runs, each a test on one PhysicalFact.
     */
    private enum Hazard {
        SURFACE_WATER {
            @Override
            boolean present(PhysicalFact fact) {
                return fact.surfaceWater();
            }
        },
        LARGE_EDIT {
            @Override
            boolean present(PhysicalFact fact) {
                return fact.largeEdit();
            }
        };

        abstract boolean present(PhysicalFact fact);
    }

    /**
     * Result of one run check; anything other than CLEAR makes a plan lose preferred status.
     */
    private enum LineCheck {
        CLEAR,
        CONFIRMED,
        BUDGET_EXHAUSTED
    }

    /**
     * One role's chosen capital together with the counters gathered while choosing it.
     */
    private record RoleSelection(
            MandatoryCapitalRegionsV4.CapitalRegion capital,
            PlanningWork work
    ) {
    }

    /**
     * Plan cost with its preferred flag; a dominated result carries the cutoff as its cost and is
     * never preferred.
     */
    private record InterventionAssessment(long cost, boolean preferred) {
    }

    /**
     * A valid exact candidate: its capital, its intervention cost, and whether it had no confirmed
     * hazard.
     */
    private record CertifiedSite(
            MandatoryCapitalRegionsV4.CapitalRegion capital,
            long interventionCost,
            boolean preferred
    ) {
    }
}
