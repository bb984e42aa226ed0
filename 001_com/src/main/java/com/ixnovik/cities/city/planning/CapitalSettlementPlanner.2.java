/*
 * Plans where a capital city sits and what it writes. A base capital shape is built from the world
 * seed, layout seed, catalog root hash and city id. Center offsets around the anchor's chunk are
 * then searched, and shapes are carved and checked against a structure-conflict scan and terrain
 * samples before a city and its road exit are assembled. The conflict-aware path tries the survey
 * planners first when the terrain sampler supports them, then a terrain-fit pass bounded by new
 * samples, then a diagnostic fallback without terrain-fit checks, and throws with counts if
 * nothing assembles. Static helpers turn a planned city into mine-intervention chunks, map a
 * forecast status to a disposition token, and list rescue offsets to retry after a conflict.
 */
package com.ixnovik.cities.city.planning;
import com.ixnovik.cities.capital.model.CapitalAnchor;
import com.ixnovik.cities.capital.model.CapitalLayout;
import com.ixnovik.cities.capital.planning.CapitalTerrainSample;
import com.ixnovik.cities.capital.planning.CapitalTerrainSampler;
import com.ixnovik.cities.city.model.CapitalCity;
import com.ixnovik.cities.city.model.CapitalSettlementLayout;
import com.ixnovik.cities.city.model.CityChunk;
import com.ixnovik.cities.city.model.CityLandUse;
import com.ixnovik.cities.city.model.CityShape;
import com.ixnovik.cities.city.model.CitySizeClass;
import com.ixnovik.cities.city.model.FlatCapitalBorderContract;
import com.ixnovik.cities.city.runtime.CapitalCityDecisionResolver;
import com.ixnovik.cities.city.runtime.CapitalTerrainTransitionSelector;
import com.ixnovik.cities.city.surface.FlatCapitalHaloOwnership;
import com.ixnovik.cities.city.surface.FlatCapitalProceduralHalo;
import com.ixnovik.cities.compat.PotentialStructureConflictProbe;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CapitalSettlementPlanner {
    private static final Logger LOGGER = LoggerFactory.getLogger(CapitalSettlementPlanner.class);

    /**
     * Source of every base capital shape here; each entry point calls it with the world seed,
     * layout seed, catalog root hash, city id and policy.
     */
    private final CityShapePlanner shapePlanner;

    /**
     * Pairs an assembled city with its road-exit selection; the planned(...) helpers read the
     * certified flag from the selection.
     */
    private record AssembledCapital(CapitalCity city,
            RoadExitSelection exitSelection) {}

    /**
     * Bundles the inputs passed to assembly: the catalog root hash comes from the layout and the
     * policy root hash from the policy.
     */
    private record PlanningIdentity(long worldSeed, long layoutSeed,
            String catalogRootSha256, String policyRootSha256, String cityId) {}

    /**
     * Per-exit checks used during assembly; the fixed-anchor paths and planCapital pass
     * UNRESTRICTED, while the conflict-aware passes build one from the scan and terrain sampler
     * via exitPreflight(...).
     */
    private interface ExitPreflight {
        /** Accepts every road exit without structure or terrain checks. */
        ExitPreflight UNRESTRICTED = new ExitPreflight() {
            @Override
            public boolean structureClear(CapitalCity.RoadExit exit) {
                return true;
            }

            @Override
            public GatewayTerrainFailure terrainFailure(CapitalCity.RoadExit exit) {
                return GatewayTerrainFailure.NONE;
            }
        };

        /**
         * True when the exit passes the structure check.
         */
        boolean structureClear(CapitalCity.RoadExit exit);

        /**
         * Returns NONE when the exit's terrain passes, otherwise the kind of failure.
         */
        GatewayTerrainFailure terrainFailure(CapitalCity.RoadExit exit);
    }

    /**
     * Collects the chunks a planned city will write, keyed by world chunk in a LinkedHashMap so
     * that overlaps can be detected. Inner chunks give whole-chunk interventions and exterior
     * chunks give row-mask interventions. If an exterior chunk is already claimed, by the inner
     * pass or by an earlier exterior entry, the method throws rather than merging masks.
     */
    static Set<PotentialStructureConflictProbe.InterventionChunk> plannedMineInterventions(
            CapitalSettlementLayout layout, CapitalCity city) {
        CapitalCityDecisionResolver decisions = new CapitalCityDecisionResolver(layout);
        Map<PotentialStructureConflictProbe.Chunk,
                PotentialStructureConflictProbe.InterventionChunk> writes =
                new LinkedHashMap<>();
        // Sorting fixes the insertion order no matter how the shape stores its chunks.
        for (CityChunk localChunk : city.shape().chunks().stream().sorted().toList()) {
            // Only chunks with EMPTY land use can get a terrain transition; built-on chunks never
            // become interventions here.
            if (city.landUse(localChunk) != CityLandUse.EMPTY) {
                continue;
            }
            // Local chunk offsets become world chunk coordinates before the transition lookup and
            // before keying the map.
            int worldChunkX = city.absoluteChunkX(localChunk);
            int worldChunkZ = city.absoluteChunkZ(localChunk);
            if (CapitalTerrainTransitionSelector.select(layout, decisions,
                    worldChunkX, worldChunkZ).isPresent()) {
                PotentialStructureConflictProbe.Chunk chunk =
                        new PotentialStructureConflictProbe.Chunk(worldChunkX, worldChunkZ);
                writes.put(chunk,
                        PotentialStructureConflictProbe.InterventionChunk.full(chunk));
            }
        }
        /* Revision 16 and later take the exterior rows from the border contract;
           earlier revisions use the procedural halo columns. */
        if (layout.plannerRevision() >= 16) {
            // A revision-16+ city without a border contract throws NoSuchElementException here;
            // requireExactCity then checks that the contract matches this city.
            FlatCapitalBorderContract contract = city.borderContract().orElseThrow();
            contract.requireExactCity(city);
            for (FlatCapitalBorderContract.ChunkRows rows
                    : contract.exteriorChunks()) {
                PotentialStructureConflictProbe.Chunk chunk =
                        new PotentialStructureConflictProbe.Chunk(
                                rows.chunkX(), rows.chunkZ());
                // For example, if inner chunk (5,7) was already marked full and the contract also
                // lists (5,7), putIfAbsent returns the existing entry and the method throws naming
                // "5,7".
                if (writes.putIfAbsent(chunk,
                        new PotentialStructureConflictProbe.InterventionChunk(
                                chunk, rows.rowMasks())) != null) {
                    throw new IllegalArgumentException(
                            "Inner/exterior intervention ownership overlaps at "
                                    + chunk.x() + "," + chunk.z());
                }
            }
        } else {
            // Older revisions recompute the exterior columns from the layout and city id with the
            // value 32 instead of reading a stored contract.
            for (FlatCapitalHaloOwnership.ChunkColumns ownership
                    : FlatCapitalHaloOwnership.proceduralExteriorColumns(
                    layout, city.id(), 32)) {
                PotentialStructureConflictProbe.Chunk chunk =
                        new PotentialStructureConflictProbe.Chunk(
                                ownership.chunkX(), ownership.chunkZ());
                if (writes.putIfAbsent(chunk,
                        new PotentialStructureConflictProbe.InterventionChunk(
                                chunk, ownership.rowMasks())) != null) {
                    throw new IllegalArgumentException(
                            "Inner/exterior intervention ownership overlaps at "
                                    + chunk.x() + "," + chunk.z());
                }
            }
        }
        // The map keys already removed duplicates, so the copy holds one intervention per chunk.
        return Set.copyOf(writes.values());
    }

    /**
     * Maps each status to a fixed token, and a null status throws NullPointerException with the
     * message "mine forecast status". The switch expression has no default, so every enum constant
     * must have a case for it to compile.
     */
    static String mineForecastDisposition(
            PotentialStructureConflictProbe.MineInterventionStatus status) {
        return switch (Objects.requireNonNull(status, "mine forecast status")) {
            case DEFINITE_CONFLICT -> "definite_conflict";
            case NO_DEFINITE_CONFLICT -> "no_definite_forecast_conflict_writer_guard_required";
            case UNKNOWN -> "unknown_plan_rejected_writer_guard_still_required";
        };
    }

    /**
     * Lists up to four alternative site offsets near strongestOffset, stepping in multiples of 8
     * chunks along the axes. Each candidate must stay inside a square bound that is at least 64
     * and never smaller than the original offset's larger coordinate, so the original itself is
     * always in bound.
     */
    static List<CityChunk> mineConflictRescueOffsets(CityChunk strongestOffset,
            int centerChunkX, int centerChunkZ,
            Optional<PotentialStructureConflictProbe.Chunk> witness) {
        Objects.requireNonNull(strongestOffset, "original site offset");
        Objects.requireNonNull(witness, "mine conflict witness");

        final List<CityChunk> rescue = new ArrayList<>(4);
        // For example, an original offset (70,-3) gives a bound of 70, and (10,5) gives 64.
        final int maxOffset = Math.max(
                64,
                Math.max(Math.abs(strongestOffset.x()), Math.abs(strongestOffset.z())));
        final PotentialStructureConflictProbe.Chunk sanitized = witness.orElse(null);
        // A mutable copy, because the witness branch sorts it in place.
        final List<CityChunk> cardinalDirections = new ArrayList<>(List.of(
                new CityChunk(-1, 0),
                new CityChunk(0, -1),
                new CityChunk(0, 1),
                new CityChunk(1, 0)));
        // For example, original (60,0) with bound 64 gives (52,0), (60,-8) and (60,8); (68,0)
        // exceeds the bound and is dropped, so three offsets come back.
        if (sanitized == null) {
            /*
             * Without a witness, step eight chunks once in each cardinal
             * direction, in the fixed order above.
             */
            for (final CityChunk direction : cardinalDirections) {
                // addExact and multiplyExact throw ArithmeticException on int overflow instead of
                // wrapping into a far-off candidate.
                final CityChunk candidate = new CityChunk(
                        Math.addExact(
                                strongestOffset.x(),
                                Math.multiplyExact(direction.x(), 8)),
                        Math.addExact(
                                strongestOffset.z(),
                                Math.multiplyExact(direction.z(), 8)));
                if (Math.abs(candidate.x()) <= maxOffset && Math.abs(candidate.z()) <= maxOffset) {
                    rescue.add(candidate);
                }
            }
            return List.copyOf(rescue);
        }

        /*
         * Order the cardinal directions by their projection onto the
         * center-to-witness vector, so directions pointing away from the
         * conflict come first; ties break on x, then z.
         */
        cardinalDirections.sort(Comparator
                .comparingLong((final CityChunk direction) ->
                        (long) direction.x()
                                * ((long) sanitized.x() - centerChunkX)
                                + (long) direction.z()
                                * ((long) sanitized.z() - centerChunkZ))
                .thenComparingInt(CityChunk::x)
                .thenComparingInt(CityChunk::z));
        // The projection is computed in long, so the subtraction and product cannot overflow. For
        // example, with center (0,0) and witness (10,3), the projections are -10 for (-1,0), -3
        // for (0,-1), 3 for (0,1) and 10 for (1,0), which gives that order.
        for (final CityChunk direction : cardinalDirections) {
            // Distances 8, 16, 24 and 32 are tried in one direction before moving to the next.
            // When all four are in bound, the first direction alone fills the list: original (0,0)
            // with the witness east gives (-8,0), (-16,0), (-24,0) and (-32,0).
            for (int step = 1; step <= 4; step++) {
                final int distance = 8 * step;
                final CityChunk candidate = new CityChunk(
                        Math.addExact(
                                strongestOffset.x(),
                                Math.multiplyExact(direction.x(), distance)),
                        Math.addExact(
                                strongestOffset.z(),
                                Math.multiplyExact(direction.z(), distance)));
                if (Math.abs(candidate.x()) <= maxOffset
                        && Math.abs(candidate.z()) <= maxOffset) {
                    rescue.add(candidate);
                    // Stops at four candidates, so later directions contribute only when earlier
                    // steps fall outside the bound.
                    if (rescue.size() == 4) {
                        return List.copyOf(rescue);
                    }
                }
            }
        }
        return List.copyOf(rescue);
    }

    /**
     * Rebuilds the city with ground Y one below surface Y and copies the other listed fields;
     * subtractExact throws if surface Y is Integer.MIN_VALUE.
     */
    private static CapitalCity withSiteGroundY(CapitalCity city) {
        return new CapitalCity(city.id(), city.biomeRole(), city.centerChunkX(),
                city.centerChunkZ(), city.surfaceY(),
                Math.subtractExact(city.surfaceY(), 1), city.shape(), city.streets(),
                city.footpaths(), city.parking(), city.plazas(),
                city.parks(), city.buildings(), city.primaryTrader(), city.roadExit());
    }

    /**
     * Builds a procedural halo at ground Y + 1, captures a border contract from the halo's
     * row-mask and blend-width functions, and then checks the captured contract against those same
     * functions before attaching it. A mismatch throws instead of attaching the contract.
     */
    private static CapitalCity attachBorderContract(CapitalCity city, int maxWidthBlocks,
            long borderSeed) {
        FlatCapitalProceduralHalo halo = new FlatCapitalProceduralHalo(city.shape(),
                city.centerChunkX(), city.centerChunkZ(), maxWidthBlocks,
                Math.addExact(city.cityGroundY(), 1), borderSeed, city.id());
        FlatCapitalBorderContract contract = FlatCapitalBorderContract.captureProcedural(
                city, maxWidthBlocks, halo::haloRowMasks, halo::localBlendWidthAt);
        contract.requireExactProceduralField(halo::haloRowMasks,
                halo::localBlendWidthAt);
        return city.withBorderContract(contract);
    }

    /**
     * Plans a capital at the anchor's chunk with no structure or terrain checks. floorDiv rounds
     * toward negative infinity, so block x = -1 maps to chunk -1 and x = -17 to chunk -2, where
     * plain division would give 0 and -1. The anchor's Y is passed as the surface.
     */
    private CapitalCity planCapital(CapitalLayout layout, CityLayoutPolicy policy,
            List<CityBuildingCandidate> buildings, CapitalAnchor anchor,
            long layoutSeed) {
        String cityId = anchor.id().toString();
        CityShape shape = shapePlanner.planCapital(layout.worldSeed(), layoutSeed,
                layout.catalogRootSha256(), cityId, policy);
        return assembleCapitalFromStreetPortfolio(buildings, anchor,
                new PlanningIdentity(layout.worldSeed(), layoutSeed,
                        layout.catalogRootSha256(), policy.rootSha256(), cityId),
                shape,
                Math.floorDiv(anchor.position().getX(), 16),
                Math.floorDiv(anchor.position().getZ(), 16),
                anchor.position().getY(), ExitPreflight.UNRESTRICTED);
    }

    /**
     * Plans the base shape and delegates to the overload that takes a prescribed shape.
     */
    private CapitalCity planCapitalAtFixedAnchorGround(CapitalLayout layout,
            CityLayoutPolicy policy, List<CityBuildingCandidate> buildings,
            CapitalAnchor anchor, long layoutSeed) {
        String cityId = anchor.id().toString();
        CityShape shape = shapePlanner.planCapital(layout.worldSeed(), layoutSeed,
                layout.catalogRootSha256(), cityId, policy);
        return planCapitalAtFixedAnchorGround(layout, policy, buildings, anchor,
                layoutSeed, shape);
    }

    /**
     * Requires a CAPITAL-sized shape and assembles at the anchor's chunk with surface Y equal to
     * the anchor's Y and ground Y one below it.
     */
    private CapitalCity planCapitalAtFixedAnchorGround(CapitalLayout layout,
            CityLayoutPolicy policy, List<CityBuildingCandidate> buildings,
            CapitalAnchor anchor, long layoutSeed, CityShape prescribedShape) {
        String cityId = anchor.id().toString();
        PlanningIdentity identity = new PlanningIdentity(layout.worldSeed(),
                layoutSeed, layout.catalogRootSha256(), policy.rootSha256(), cityId);
        CityShape shape = Objects.requireNonNull(prescribedShape,
                "prescribed capital shape");
        if (shape.sizeClass() != CitySizeClass.CAPITAL) {
            throw new IllegalArgumentException("Prescribed fixed-anchor shape is not a capital");
        }
        int anchorGroundY = anchor.position().getY();
        return assembleCapitalFromStreetPortfolio(buildings, anchor, identity,
                shape, Math.floorDiv(anchor.position().getX(), 16),
                Math.floorDiv(anchor.position().getZ(), 16),
                anchorGroundY, Math.subtractExact(anchorGroundY, 1),
                ExitPreflight.UNRESTRICTED);
    }

    /**
     * The one-argument constructor marks a city uncertified with no border width. The search and
     * fallback passes use it, so in revision-16 mode only a survey result can meet the
     * certification check.
     */
    private record PlannedCapital(CapitalCity city, boolean gatewayCertified,
            OptionalInt borderMaxWidth) {
        private PlannedCapital(CapitalCity city) {
            this(city, false, OptionalInt.empty());
        }
    }

    /**
     * The certified flag comes from the exit selection, and no border width is recorded.
     */
    private static PlannedCapital planned(AssembledCapital capital) {
        return new PlannedCapital(capital.city(),
                capital.exitSelection().certified(), OptionalInt.empty());
    }

    /**
     * Same as above, but it records the border width the survey used.
     */
    private static PlannedCapital planned(AssembledCapital capital, int borderMaxWidth) {
        return new PlannedCapital(capital.city(),
                capital.exitSelection().certified(), OptionalInt.of(borderMaxWidth));
    }

    /**
     * Tries the survey planners, then a terrain-fit search over ranked offsets, then a diagnostic
     * fallback, and returns the first city that assembles. Every pass shares one terrain cache and
     * one structure scan, and the method throws with counts when all passes fail.
     */
    private PlannedCapital planConflictAwareCapital(CapitalLayout layout,
            CityLayoutPolicy policy, List<CityBuildingCandidate> buildings,
            CapitalAnchor anchor, PotentialStructureConflictProbe sanitizedStructureProbe,
            CapitalTerrainSampler terrainSampler, long layoutSeed) {
        String cityId = anchor.id().toString();
        PlanningIdentity identity = new PlanningIdentity(layout.worldSeed(),
                layoutSeed, layout.catalogRootSha256(), policy.rootSha256(), cityId);
        CityShape shape = shapePlanner.planCapital(layout.worldSeed(), layoutSeed,
                layout.catalogRootSha256(), cityId, policy);
        // The first portfolio shape feeds the survey planners and the diagnostic offsets; the
        // terrain-fit pass tries at most the first two.
        List<CityShape> portfolio = capitalShapePortfolio(shape, policy);
        int defaultCenterChunkX = Math.floorDiv(anchor.position().getX(), 16);
        int defaultCenterChunkZ = Math.floorDiv(anchor.position().getZ(), 16);
        // Shared by every pass in this call; its size also serves as the sample counter, because
        // each newly sampled chunk adds one entry.
        Map<CityChunk, CapitalTerrainSample> terrainCache = new HashMap<>();
        // Layout revision 5 and later require gateway certification from the survey planners.
        final boolean gatewayCertificationRequired =
                layout.plannerRevision() >= 5;
        // Exact revision-16 mode depends on the sampler's capability, not on the layout's planner
        // revision.
        final boolean exactRevision16Placement =
                terrainSampler.supportsFlatCapitalBorderContractPlanning();

        // Samplers with a site survey use the survey planners instead of the search below.
        PlannedCapital surveyedCandidate = terrainSampler.supportsExtendedSiteSurvey()
                ? planBestOfTerrainCapital(buildings, anchor,
                        identity, policy, portfolio.getFirst(), defaultCenterChunkX,
                        defaultCenterChunkZ, sanitizedStructureProbe, terrainSampler,
                        terrainCache, gatewayCertificationRequired)
                : terrainSampler.supportsClimateSiteSurvey()
                ? planClimateFilteredCapital(buildings, anchor,
                        identity, policy, portfolio.getFirst(), defaultCenterChunkX,
                        defaultCenterChunkZ, sanitizedStructureProbe, terrainSampler,
                        terrainCache, gatewayCertificationRequired)
                : null;
        // In exact mode a survey result must be both gateway-certified and carry a border width;
        // otherwise it throws rather than falling through to the search.
        if (surveyedCandidate != null) {
            if (exactRevision16Placement
                    && (!surveyedCandidate.gatewayCertified()
                    || surveyedCandidate.borderMaxWidth().isEmpty())) {
                throw new IllegalArgumentException(
                        "No fully certified revision-16 site for " + cityId
                                + " (gateway/border contract incomplete)");
            }
            return surveyedCandidate;
        }
        // Exact mode never reaches the uncertified search below, because those passes cannot
        // produce a border width.
        if (exactRevision16Placement) {
            throw new IllegalArgumentException(
                    "No dry, protected-content-free revision-16 flat-capital site "
                            + "within the existing bounded portfolio for " + cityId);
        }

        // The scan rectangle is derived from the default center and the whole portfolio, so every
        // center and shape tried below is checked against the same scan.
        PotentialStructureConflictProbe.Scan scan = requireExactScan(
                sanitizedStructureProbe, searchRectangle(defaultCenterChunkX,
                        defaultCenterChunkZ, portfolio));
        // Offsets come back ranked by terrain preference; samples taken while ranking go into the
        // shared cache.
        List<CityChunk> offsets = terrainPreferredCenterOffsets(identity,
                shape, anchor, defaultCenterChunkX,
                defaultCenterChunkZ, scan, terrainSampler, terrainCache);

        // These counters feed the final exception message and count only the diagnostic pass; the
        // fit* counters below feed the log lines.
        int candidateCount = 0;
        int blockedCount = 0;
        int unsuitableTerrainCount = 0;
        int unusableShapeCount = 0;
        int assemblyFailureCount = 0;
        long fitStartedAtNanos = System.nanoTime();
        int fitSampledStart = terrainCache.size();
        int fitCenters = 0;
        int fitAttempts = 0;
        int fitRejected = 0;
        int fitAssemblyFailures = 0;
        int fitBlocked = 0;
        int fitWrongRole = 0;
        int fitWetCenters = 0;
        int fitUnusable = 0;
        int fitWetWitnesses = 0;
        int fitWorstDelta = 0;
        Map<CapitalTerrainFit.Failure, Integer> fitRejectionReasons =
                new EnumMap<>(CapitalTerrainFit.Failure.class);
        boolean fitBudgetReached = false;

        // Terrain-fit pass: stops once it has sampled 256 new terrain chunks.
        for (CityChunk offset : terrainFitCenterOffsets(offsets, shape,
                defaultCenterChunkX, defaultCenterChunkZ, anchor.role(),
                scan, terrainSampler, terrainCache)) {
            // Only samples added after ranking count toward the budget: if the cache held 40
            // entries at the start, the pass stops once it reaches 296.
            if (terrainCache.size() - fitSampledStart >= 256) {
                fitBudgetReached = true;
                break;
            }
            fitCenters++;
            int centerChunkX = Math.addExact(defaultCenterChunkX, offset.x());
            int centerChunkZ = Math.addExact(defaultCenterChunkZ, offset.z());
            // A blocked center is skipped before sampling, so it costs none of the budget.
            if (scan.blocks(centerChunkX, centerChunkZ)) {
                fitBlocked++;
                continue;
            }
            CapitalTerrainSample siteSample = sampleTerrain(terrainSampler, terrainCache,
                    new CityChunk(centerChunkX, centerChunkZ));
            // A center whose role does not match is rejected, but a wet center is only counted
            // here; CapitalTerrainFit.assess decides whether wetness rejects the site.
            if (!siteSample.matches(anchor.role())) {
                fitWrongRole++;
                continue;
            }
            if (!siteSample.isDryLand()) {
                fitWetCenters++;
            }

            // At most the first two portfolio shapes are tried at each center.
            for (int shapeIndex = 0; shapeIndex < Math.min(2, portfolio.size());
                 shapeIndex++) {
                // Checked again for each shape, because assess can add samples to the cache.
                if (terrainCache.size() - fitSampledStart >= 256) {
                    fitBudgetReached = true;
                    break;
                }
                // The shape is carved against the scan at this center; an empty result counts as
                // unusable and the next shape is tried.
                Optional<CityShape> carved = carveShape(portfolio.get(shapeIndex),
                        centerChunkX, centerChunkZ, scan, policy);
                if (carved.isEmpty()) {
                    fitUnusable++;
                    continue;
                }
                CityShape fittedShape = carved.orElseThrow();

                fitAttempts++;
                CapitalTerrainFit.Assessment assessment =
                        CapitalTerrainFit.assess(fittedShape, centerChunkX,
                                centerChunkZ, anchor.role(), terrainSampler, terrainCache);
                // Kept as maxima across all assessed attempts, including rejected ones, for the
                // logs.
                fitWetWitnesses = Math.max(fitWetWitnesses, assessment.wetCount());
                fitWorstDelta = Math.max(fitWorstDelta, assessment.worstDelta());
                if (!assessment.acceptable()) {
                    // The EnumMap tallies each rejection by its failure kind.
                    fitRejectionReasons.merge(assessment.failure(), 1, Integer::sum);
                    fitRejected++;
                    continue;
                }
                // Assembly uses the center sample's surface Y, with ground one below it, for both
                // the city and the exit preflight.
                try {
                    CapitalCity city = assembleCapitalFromStreetPortfolio(
                            buildings, anchor, identity, fittedShape,
                            centerChunkX, centerChunkZ, siteSample.surfaceY(),
                            Math.subtractExact(siteSample.surfaceY(), 1),
                            exitPreflight(scan, terrainSampler, centerChunkX,
                                    centerChunkZ, anchor.role(),
                                    Math.subtractExact(siteSample.surfaceY(), 1)));
                    // drift_blocks is the offset length in blocks: offset (3,4) has length 5
                    // chunks, which logs as 80. terrain_boundary_certified is always logged as
                    // false on this path.
                    LOGGER.info("DTC best-effort flat capital {} envelope={}x{} "
                                    + "lots={} attempts={} rejected={} samples={} "
                                    + "fit_ms={} center_chunk={},{} anchor_chunk={},{} "
                                    + "drift_blocks={} terrain_boundary_certified={} "
                                    + "wet_witnesses={} worst_delta={}", cityId,
                            fittedShape.widthChunks(), fittedShape.depthChunks(),
                            city.buildings().size(), fitAttempts, fitRejected,
                            terrainCache.size(),
                            (System.nanoTime() - fitStartedAtNanos) / 1_000_000L,
                            centerChunkX, centerChunkZ, defaultCenterChunkX,
                            defaultCenterChunkZ,
                            Math.round(16.0D * Math.hypot(offset.x(), offset.z())),
                            false, assessment.wetCount(), assessment.worstDelta());
                    // Returned uncertified with no border width.
                    return new PlannedCapital(city);
                } catch (IllegalArgumentException ignored) {
                    fitAssemblyFailures++;
                }
            }
            // Passes the budget stop from the shape loop out to the center loop.
            if (fitBudgetReached) {
                break;
            }
        }

        // Diagnostic fallback: the first portfolio shape, then the remaining ones, without terrain-fit checks.
        IllegalArgumentException lastFailure = null;
        // Only the most recent assembly failure is kept, and it becomes the cause of the final
        // exception.
        int fallbackShapeEvaluations = 0;
        int fallbackUnusableShapes = 0;
        int fallbackAssemblyFailures = 0;
        // Offsets for the diagnostic pass are derived from the first portfolio shape and the
        // policy.
        for (CityChunk offset : diagnosticCenterOffsets(offsets,
                portfolio.getFirst(), defaultCenterChunkX, defaultCenterChunkZ,
                anchor.role(), scan, policy, terrainSampler, terrainCache)) {
            candidateCount++;
            int centerChunkX = Math.addExact(defaultCenterChunkX, offset.x());
            int centerChunkZ = Math.addExact(defaultCenterChunkZ, offset.z());
            if (scan.blocks(centerChunkX, centerChunkZ)) {
                blockedCount++;
                continue;
            }
            CapitalTerrainSample diagnosticSite = sampleTerrain(terrainSampler,
                    terrainCache, new CityChunk(centerChunkX, centerChunkZ));
            if (!diagnosticSite.matches(anchor.role())) {
                unsuitableTerrainCount++;
                continue;
            }
            // Every shape is tried here. Failures of shape 0 go to the primary counters and
            // failures of later shapes go to the fallback counters.
            for (int shapeIndex = 0; shapeIndex < portfolio.size(); shapeIndex++) {
                CityShape diagnosticShape = portfolio.get(shapeIndex);
                if (shapeIndex > 0) fallbackShapeEvaluations++;
                Optional<CityShape> carved = carveShape(diagnosticShape,
                        centerChunkX, centerChunkZ, scan, policy);
                if (carved.isEmpty()) {
                    if (shapeIndex == 0) {
                        unusableShapeCount++;
                    } else {
                        fallbackUnusableShapes++;
                    }
                    continue;
                }
                try {
                    CityShape carvedShape = carved.orElseThrow();
                    CapitalCity city = assembleCapitalFromStreetPortfolio(
                            buildings, anchor, identity, carvedShape,
                            centerChunkX, centerChunkZ,
                            diagnosticSite.surfaceY(),
                            Math.subtractExact(diagnosticSite.surfaceY(), 1),
                            exitPreflight(scan, terrainSampler, centerChunkX,
                                    centerChunkZ, anchor.role(),
                                    Math.subtractExact(diagnosticSite.surfaceY(), 1)));
                    // Logged as a warning with the terrain-fit statistics, because this city skips
                    // the terrain-fit checks.
                    LOGGER.warn("DTC diagnostic capital fallback {} envelope={}x{} lots={} "
                                    + "fit_attempts={} fit_rejected={} fit_assembly_failures={} "
                                    + "fit_centers={} blocked_centers={} wrong_role_centers={} "
                                    + "wet_centers={} unusable_shapes={} fit_wet_witnesses={} "
                                    + "fit_worst_delta={} boundary_failures={} "
                                    + "sample_budget_reached={} terrain_samples={} fit_ms={}; "
                                    + "terrain boundary is NOT certified", cityId,
                            carvedShape.widthChunks(), carvedShape.depthChunks(),
                            city.buildings().size(), fitAttempts, fitRejected,
                            fitAssemblyFailures, fitCenters, fitBlocked, fitWrongRole,
                            fitWetCenters, fitUnusable, fitWetWitnesses, fitWorstDelta,
                            fitRejectionReasons, fitBudgetReached, terrainCache.size(),
                            (System.nanoTime() - fitStartedAtNanos) / 1_000_000L);
                    return new PlannedCapital(city);
                } catch (IllegalArgumentException exception) {
                    if (shapeIndex == 0) {
                        assemblyFailureCount++;
                    } else {
                        fallbackAssemblyFailures++;
                    }
                    lastFailure = exception;
                }
            }
        }

        // fallback_shapes is the portfolio size minus one, so three shapes report 2.
        throw new IllegalArgumentException("No finite conflict-free matching physical center for "
                        + cityId + " [candidates=" + candidateCount + ", blocked_centers="
                        + blockedCount + ", unsuitable_terrain=" + unsuitableTerrainCount
                        + ", unusable_shapes=" + unusableShapeCount
                        + ", assembly_failures=" + assemblyFailureCount
                        + ", fallback_shapes=" + (portfolio.size() - 1)
                        + ", fallback_shape_evaluations=" + fallbackShapeEvaluations
                        + ", fallback_unusable_shapes=" + fallbackUnusableShapes
                        + ", fallback_assembly_failures=" + fallbackAssemblyFailures + "]",
                lastFailure);
    }

}
