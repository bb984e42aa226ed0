/*
 * Turns a finished placement state into a coarse layout receipt, or rejects it by throwing
 * RejectedLayout with a reason. finalizeState checks the city mask and splits placements into
 * sorted building and public-space pads. It then confirms the primary trader's border distance,
 * builds candidate zones and checks them against an optional footprint envelope, then asks
 * publicCityExitHint for an exit. publicCityExitHint lists the city-mask chunks that corridors
 * pass through, pairs each with its outward neighbors and projects a runway for each pair. It
 * ranks the runways and keeps the first one that publicCityExitRunwayClear accepts. One
 * MutableWork is passed down the whole path, counting visits and recording a failure label for
 * each rejected exit candidate.
 */
package com.ixnovik.cities.city.terrain.v2;

import com.ixnovik.cities.city.catalog.CityBuildingMetadataAdapter;
import com.ixnovik.cities.city.materialization.TerracedCoreReadDemand;
import com.ixnovik.cities.city.materialization.TerracedFootprintReadEnvelope;
import com.ixnovik.cities.city.terrace.model.TerracedCatalogDemandReceipt;
import com.ixnovik.cities.city.terrace.model.TerracedCityPlanningBasis;
import com.ixnovik.cities.city.terrace.model.TerracedCityRequirementSet;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.NavigableSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;

/**
 * Stateless holder of static solver steps and the value records they exchange; rejection travels
 * as an unchecked RejectedLayout rather than as a return value.
 */
public final class TerracedCoarseLayoutSolver {

    /**
     * Bounds are half-open, so with minX 0 and maxXExclusive 16 an accessX of 15 is accepted and
     * 16 is rejected; id and minimumId are not checked for null.
     */
    public record PublicSpacePad(
            String id,
            String minimumId,
            TerracedCityRequirementSet.PublicSpaceKind kind,
            BlockRect bounds,
            int surfaceY,
            int accessX,
            int accessZ
    ) {
        public PublicSpacePad {
            Objects.requireNonNull(kind, "public-space kind");
            Objects.requireNonNull(bounds, "public-space bounds");
            // The access column must lie inside the pad.
            TerracedCoarseLayoutSolver.require(
                    accessX >= bounds.minX()
                            && accessX < bounds.maxXExclusive()
                            && accessZ >= bounds.minZ()
                            && accessZ < bounds.maxZExclusive(),
                    "Public-space access escapes its pad"
            );
        }
    }

    /**
     * finalizeState fills siteId from the basis trader id and buildingPadId from the trader pad's
     * id; a negative distance fails the check whether the site is inside or outside.
     */
    public record TraderSite(
            String siteId,
            String buildingPadId,
            boolean insideCity,
            int distanceFromCityBorderBlocks,
            int accessX,
            int accessZ
    ) {
        public TraderSite {
            // Inside traders sit at distance zero; outside traders at least one block away.
            TerracedCoarseLayoutSolver.require(
                    insideCity ? distanceFromCityBorderBlocks == 0 : distanceFromCityBorderBlocks >= 1,
                    "Trader distance and city classification differ"
            );
        }
    }

    /**
     * Splits the state's placements into building pads and public-space pads in finalizeState.
     */
    private enum TaskKind {
        BUILDING,
        PUBLIC_SPACE
    }

    /**
     * Both masks are navigable sets, so iterating them or copying them with List.copyOf gives
     * ascending chunk order every time.
     */
    private record PreliminaryNetwork(
            NavigableSet<TerracedCityRequirementSet.ChunkCell> cityMask,
            NavigableSet<TerracedCityRequirementSet.ChunkCell> workMask,
            List<CorridorHint> corridors
    ) {
    }

    /**
     * Everything finalizeState derives for one state; candidateId comes from the state digest and
     * tieBreaker is copied from the state.
     */
    private record UnrankedReceipt(
            String candidateId,
            long tieBreaker,
            List<BuildingPad> buildingPads,
            List<PublicSpacePad> publicSpaces,
            List<ZoneCluster> zoneClusters,
            List<TerracedCityRequirementSet.ChunkCell> cityMask,
            List<TerracedCityRequirementSet.ChunkCell> workMask,
            List<CorridorHint> corridorHints,
            Optional<PublicCityExitHint> publicCityExitHint,
            TraderSite primaryTrader,
            List<ExactTerrainDerivationIntent.CandidateZone> exactCandidateZones,
            Score score,
            WorkCounters workCounters
    ) {
    }

    /**
     * Carries the rejection reason out of nested checks; finalizeState and publicCityExitHint
     * throw it instead of returning a failure value.
     */
    private static final class RejectedLayout extends RuntimeException {
        private final RejectionReason reason;

        private RejectedLayout(RejectionReason reason) {
            this.reason = reason;
        }
    }

    /**
     * Runs the checks in a fixed order and throws at the first failure, so later work such as exit
     * search and scoring happens only for states that pass the cheaper mask and trader checks.
     */
    private static UnrankedReceipt finalizeState(
        TerracedCityPlanningBasis basis,
        TerracedCatalogDemandReceipt receipt,
        CoarseSurfaceSurveyor.Result coarseSurvey,
        Optional<TerracedFootprintReadEnvelope> footprintEnvelope,
        State state,
        MutableWork work,
        PreliminaryNetwork preliminaryNetwork,
        OpenRoadChecks checks
    ) {
        PreliminaryNetwork network = Objects.requireNonNull(
                preliminaryNetwork,
                "prechecked preliminary network"
        );
        // checks is used only inside publicCityExitHint, but it is required here so a null fails
        // before any work is counted.
        Objects.requireNonNull(checks, "solve-local public city-exit checks");
        if (!connected(network.cityMask())) {
            throw new RejectedLayout(RejectionReason.DISCONNECTED_CITY_MASK);
        }
        // A mask with at least as many cells as maskBoundingCellCount reports fills its whole
        // bounding region, and such a mask is rejected as rectangular.
        if (network.cityMask().size() >= maskBoundingCellCount(network.cityMask())) {
            throw new RejectedLayout(RejectionReason.RECTANGULAR_CITY_MASK);
        }
        // Sorting by id makes the pad order independent of placement order, which keeps the
        // receipt deterministic.
        List<BuildingPad> buildings = state.placements().stream()
            .filter(placement -> placement.task().kind() == TaskKind.BUILDING)
            .map(Placement::asBuildingPad)
            .sorted(Comparator.comparing(BuildingPad::id))
            .toList();
        List<PublicSpacePad> publicSpaces = state.placements().stream()
            .filter(placement -> placement.task().kind() == TaskKind.PUBLIC_SPACE)
            .map(Placement::asPublicSpacePad)
            .sorted(Comparator.comparing(PublicSpacePad::id))
            .toList();
        // At least one building must be flagged primaryTrader; if none is, orElseThrow raises
        // NoSuchElementException rather than RejectedLayout, and if several are, the one with the
        // lowest id is taken.
        BuildingPad trader = buildings.stream()
            .filter(BuildingPad::primaryTrader)
            .findFirst()
            .orElseThrow();
        // An inside trader counts as distance zero; an outside one is measured again against the
        // final mask and must match the distance the pad declared, otherwise the layout is
        // rejected.
        int distance = trader.insideCity() ? 0 : distanceFromMask(trader.bounds(), network.cityMask());
        if (distance != trader.distanceFromCityBorderBlocks()) {
            throw new RejectedLayout(RejectionReason.TRADER_BORDER_DISTANCE);
        }
        // The TraderSite constructor also rejects an outside trader whose matching distance is
        // zero.
        TraderSite traderSite = new TraderSite(
                basis.primaryTrader().id(),
                trader.id(),
                trader.insideCity(),
                distance,
                trader.accessX(),
                trader.accessZ()
        );
        List<ZoneCluster> zoneClusters = zoneClusters(buildings);
        List<ExactTerrainDerivationIntent.CandidateZone> candidateZones = candidateZones(
                basis,
                coarseSurvey.plan().surveyBounds(),
                buildings,
                publicSpaces,
                network
        );
        // With an envelope, every candidate zone must fit the original survey; one failing zone
        // rejects the whole layout, and each zone tested counts one visit.
        if (footprintEnvelope.isPresent()) {
            TerracedFootprintReadEnvelope envelope = footprintEnvelope.orElseThrow();
            for (ExactTerrainDerivationIntent.CandidateZone zone : candidateZones) {
                work.visit();
                if (!TerracedCoreReadDemand.fitsOriginalSurvey(
                        zone.bounds(),
                        coarseSurvey.plan().surveyBounds(),
                        envelope
                )) {
                    throw new RejectedLayout(RejectionReason.MISSING_OWNER_MATERIAL_READ_HALO);
                }
            }
        }
        // Pad bounds are sorted by their natural order, so BlockRect must be Comparable for this
        // stream to work.
        PublicCityExitHint publicCityExitHint = publicCityExitHint(
                basis,
                coarseSurvey,
                network,
                state.placements().stream().map(Placement::bounds).sorted().toList(),
                candidateZones,
                footprintEnvelope,
                work,
                checks
        );
        Score score = score(basis, state, network, traderSite);
        // The identity depends only on the state digest, so equal states get equal candidate ids.
        String identity = "b7_cities:coarse_layout/" + stateDigest(state);
        // The exit hint is always present here, because publicCityExitHint either returns a hint
        // or throws.
        return new UnrankedReceipt(
                identity,
                state.tieBreaker(),
                buildings,
                publicSpaces,
                zoneClusters,
                List.copyOf(network.cityMask()),
                List.copyOf(network.workMask()),
                network.corridors(),
                Optional.of(publicCityExitHint),
                traderSite,
                candidateZones,
                score,
                work.snapshot()
        );
    }

    /**
     * Either returns the best clear exit or throws NO_COARSE_PUBLIC_CITY_EXIT, after first
     * recording a failure label that explains why.
     */
    private static PublicCityExitHint publicCityExitHint(
        TerracedCityPlanningBasis basis,
        CoarseSurfaceSurveyor.Result coarseSurvey,
        PreliminaryNetwork network,
        List<BlockRect> padBounds,
        List<ExactTerrainDerivationIntent.CandidateZone> staticZones,
        Optional<TerracedFootprintReadEnvelope> footprintEnvelope,
        MutableWork work,
        OpenRoadChecks checks
    ) {
        // Only corridor cells that lie inside the city mask can be exit sources; the TreeSet
        // removes cells shared by several corridors and fixes the enumeration order.
        TreeSet<TerracedCityRequirementSet.ChunkCell> lastCityStreetChunks = new TreeSet<>();
        for (CorridorHint corridor : network.corridors()) {
            for (TerracedCityRequirementSet.ChunkCell cell : corridor.path()) {
                if (network.cityMask().contains(cell)) {
                    lastCityStreetChunks.add(cell);
                }
            }
        }
        if (lastCityStreetChunks.isEmpty()) {
            work.recordPublicExitFailure("NO_CITY_STREET_CHUNKS");
            throw new RejectedLayout(RejectionReason.NO_COARSE_PUBLIC_CITY_EXIT);
        }
        // The base budget is computed once for all candidates; if it is empty, no exit can fit, so
        // the layout is rejected before any runway is projected.
        var exactPolicyBudget = checks.publicCityExitBaseBudget(
                basis,
                coarseSurvey,
                staticZones,
                footprintEnvelope
        );
        if (exactPolicyBudget.isEmpty()) {
            work.recordPublicExitFailure(
                    "BASE_EXACT_INTENT_BUDGET["
                            + checks.publicCityExitBaseBudgetFailure(staticZones)
                            + "]"
            );
            throw new RejectedLayout(RejectionReason.NO_COARSE_PUBLIC_CITY_EXIT);
        }
        Set<TerracedCityRequirementSet.ChunkCell> negativeSpace = exteriorComplement(
                basis.searchEnvelope(),
                network.cityMask()
        );
        // The secondary road's sidewalk width is passed as both shoulder arguments, both to the
        // hint id and to the hint.
        int surfaceWidth = basis.cityPolicy().secondaryRoad().roadWidth();
        int shoulder = basis.cityPolicy().secondaryRoad().sidewalkWidth();
        List<ProjectedPublicCityExit> projectedCandidates = new ArrayList<>();
        // Every source is paired with every Direction value, so a source on a corner of the mask
        // can produce exits in more than one direction.
        for (TerracedCityRequirementSet.ChunkCell source : lastCityStreetChunks) {
            for (CityBuildingMetadataAdapter.Direction direction : CityBuildingMetadataAdapter.Direction.values()) {
                TerracedCityRequirementSet.ChunkCell outside = outwardNeighbor(source, direction);
                // Only neighbors outside the search envelope or in the exterior complement can host an exit.
                if (basis.searchEnvelope().contains(outside) && !negativeSpace.contains(outside)) {
                    continue;
                }
                // Heights for both ends come from the coarse mesh and are part of the id, so the
                // same cells at different heights give different ids.
                int sourceSurfaceY = coarseSurfaceY(coarseSurvey.mesh(), source);
                int outsideSurfaceY = coarseSurfaceY(coarseSurvey.mesh(), outside);
                String id = publicCityExitHintId(
                        basis.cityId(),
                        network.cityMask(),
                        network.corridors(),
                        source,
                        outside,
                        direction,
                        sourceSurfaceY,
                        outsideSurfaceY,
                        surfaceWidth,
                        shoulder,
                        shoulder
                );
                PublicCityExitHint candidate = new PublicCityExitHint(
                        id,
                        source,
                        outside,
                        direction,
                        sourceSurfaceY,
                        outsideSurfaceY,
                        surfaceWidth,
                        shoulder,
                        shoulder
                );
                ExactTerrainDerivationIntent.PublicCityExitRunway runway;
                // A projection that fails skips just this candidate and records
                // INVALID_RUNWAY_PROJECTION; it does not reject the layout.
                try {
                    runway = ExactTerrainDerivationIntent.projectPublicCityExitRunway(candidate);
                } catch (IllegalArgumentException | ArithmeticException e) {
                    work.recordPublicExitFailure("INVALID_RUNWAY_PROJECTION");
                    continue;
                }
                projectedCandidates.add(new ProjectedPublicCityExit(candidate, runway));
            }
        }
        TerracedCityRequirementSet.ChunkCell center = basis.searchCenterChunk();
        // Lowest rise ranks first; among equal rises, a larger outward projection ranks first,
        // then a greater squared distance from the search center, then chunk order, then direction
        // ordinal. For example, two hints with equal rise and projections of 3 and 5 are ordered
        // with the 5 first.
        Comparator<PublicCityExitHint> ranking = Comparator
                .comparingLong(TerracedCoarseLayoutSolver::publicCityExitRise)
                .thenComparing(Comparator.comparingLong(
                        (PublicCityExitHint hint) -> outwardProjection(hint, center)
                ).reversed())
                .thenComparing(Comparator.comparingLong(
                        (PublicCityExitHint hint) -> squaredDistanceFromCenter(hint, center)
                ).reversed())
                .thenComparing(PublicCityExitHint::lastCityStreetChunk)
                .thenComparingInt(hint -> hint.outwardDirection().ordinal());
        // The index is built once over the static zones and is shared by every runway test below.
        CandidateZoneSpatialIndex index = new CandidateZoneSpatialIndex(
                staticZones,
                basis.terrainOptimizationPolicy().limits().maxColumns()
        );
        // The first projected exit in rank order whose runway is clear wins.
        var selected = firstAcceptedInRankOrder(
                projectedCandidates,
                Comparator.comparing(ProjectedPublicCityExit::hint, ranking),
                projected -> publicCityExitRunwayClear(
                        basis,
                        coarseSurvey,
                        network,
                        padBounds,
                        staticZones,
                        index,
                        footprintEnvelope,
                        exactPolicyBudget.orElseThrow(),
                        projected.hint(),
                        projected.runway(),
                        work,
                        checks
                )
        );
        // NO_PROJECTABLE_BOUNDARY_EDGE is recorded only when nothing could be projected; otherwise
        // each rejected runway has already recorded its own label.
        if (selected.isEmpty()) {
            if (projectedCandidates.isEmpty()) {
                work.recordPublicExitFailure("NO_PROJECTABLE_BOUNDARY_EDGE");
            }
            throw new RejectedLayout(RejectionReason.NO_COARSE_PUBLIC_CITY_EXIT);
        }
        return selected.orElseThrow().hint();
    }

    /**
     * Keeps each hint with its projected runway, so ranking sees the hint and the clearance test
     * sees both.
     */
    private record ProjectedPublicCityExit(
            PublicCityExitHint hint,
            ExactTerrainDerivationIntent.PublicCityExitRunway runway
    ) {
    }

    /**
     * Sorts a copy, so the caller's list is never reordered; List.sort is stable, so tied
     * candidates keep their input order. The predicate runs in rank order and stops at the first
     * acceptance, so candidates ranked lower are never tested and record nothing. Empty input
     * returns empty, and a null argument throws NullPointerException.
     */
    static <T> Optional<T> firstAcceptedInRankOrder(
            List<T> candidates,
            Comparator<? super T> ranking,
            Predicate<? super T> accepted
    ) {
        List<T> ranked = new ArrayList<>(
                Objects.requireNonNull(candidates, "ranked validation candidates")
        );
        ranked.sort(Objects.requireNonNull(ranking, "candidate ranking"));
        Predicate<? super T> validator = Objects.requireNonNull(
                accepted,
                "candidate acceptance predicate"
        );
        for (T candidate : ranked) {
            if (validator.test(candidate)) {
                return Optional.of(candidate);
            }
        }
        return Optional.empty();
    }

    /**
     * Each failing check records exactly one label and returns false, so check order decides which
     * reason is reported when several would fail; counters passed to intersection helpers grow
     * with the number of tests made.
     */
    private static boolean publicCityExitRunwayClear(
            TerracedCityPlanningBasis basis,
            CoarseSurfaceSurveyor.Result coarseSurvey,
            PreliminaryNetwork network,
            List<BlockRect> padBounds,
            List<ExactTerrainDerivationIntent.CandidateZone> staticZones,
            CandidateZoneSpatialIndex zoneIndex,
            Optional<TerracedFootprintReadEnvelope> footprintEnvelope,
            ExactTerrainDerivationIntent.PublicCityExitBaseBudget policyBudget,
            PublicCityExitHint hint,
            ExactTerrainDerivationIntent.PublicCityExitRunway runway,
            MutableWork work,
            OpenRoadChecks checks
    ) {
        // The runway's bounds are converted to BlockRect once, for the rectangle intersection
        // helpers below.
        CoarseSurfaceSurveyor.Bounds travelBounds = runway.travelBounds();
        CoarseSurfaceSurveyor.Bounds constructionBounds = runway.constructionCandidateBounds();
        CoarseSurfaceSurveyor.Bounds ownershipBounds = runway.ownershipCandidateBounds();
        CoarseSurfaceSurveyor.Bounds takeoverBounds = runway.firstExternalTakeoverPlaneBounds();
        BlockRect travel = asBlockRect(travelBounds);
        BlockRect construction = asBlockRect(constructionBounds);
        BlockRect ownershipBlocks = asBlockRect(ownershipBounds);
        BlockRect takeover = asBlockRect(takeoverBounds);
        // A runway adds a zone, so a list that already holds 4096 zones leaves no room for it.
        if (staticZones.size() >= 4096) {
            work.recordPublicExitFailure("ZONE_COUNT_HEADROOM");
            return false;
        }
        if (!publicCityExitReferenceHeadroom(staticZones, constructionBounds)) {
            work.recordPublicExitFailure("ZONE_REFERENCE_HEADROOM");
            return false;
        }
        // Fails when the exit edge does not run from the city mask to outside it, or when the
        // construction area reaches work-mask chunks or existing corridor geometry.
        if (!publicCityExitDisjointFromExistingAccess(
                network,
                hint.lastCityStreetChunk(),
                hint.firstOutsideCityChunk(),
                construction
        )) {
            work.recordPublicExitFailure("EXISTING_ACCESS_CONFLICT");
            return false;
        }
        if (intersectsAny(construction, padBounds, work)) {
            work.recordPublicExitFailure("CONSTRUCTION_INTERSECTS_PAD");
            return false;
        }
        if (intersectsAny(takeover, padBounds, work)) {
            work.recordPublicExitFailure("TAKEOVER_INTERSECTS_PAD");
            return false;
        }
        // The boundary plane must lie wholly inside the city mask, while the ownership and
        // takeover areas must avoid the city mask and the work mask altogether.
        Set<TerracedCityRequirementSet.ChunkCell> boundaryRead = chunks(
                asBlockRect(runway.lastCityMaskPlaneBounds())
        );
        Set<TerracedCityRequirementSet.ChunkCell> ownerRead = chunks(ownershipBlocks);
        Set<TerracedCityRequirementSet.ChunkCell> takeoverRead = chunks(takeover);
        if (!boundaryRead.stream().allMatch(network.cityMask()::contains)) {
            work.recordPublicExitFailure("BOUNDARY_NOT_IN_CITY_MASK");
            return false;
        }
        if (ownerRead.stream().anyMatch(network.cityMask()::contains)) {
            work.recordPublicExitFailure("OWNERSHIP_INTERSECTS_CITY_MASK");
            return false;
        }
        if (takeoverRead.stream().anyMatch(network.cityMask()::contains)) {
            work.recordPublicExitFailure("TAKEOVER_INTERSECTS_CITY_MASK");
            return false;
        }
        if (ownerRead.stream().anyMatch(network.workMask()::contains)) {
            work.recordPublicExitFailure("OWNERSHIP_INTERSECTS_WORK_MASK");
            return false;
        }
        if (takeoverRead.stream().anyMatch(network.workMask()::contains)) {
            work.recordPublicExitFailure("TAKEOVER_INTERSECTS_WORK_MASK");
            return false;
        }
        // The exit's exact reads, alone and joined with the work mask, must stay within the chunk limit.
        TreeSet<TerracedCityRequirementSet.ChunkCell> exactAndWork =
                new TreeSet<>(chunks(asBlockRect(runway.exactReadBounds())));
        TreeSet<TerracedCityRequirementSet.ChunkCell> workUnion = new TreeSet<>(network.workMask());
        workUnion.addAll(exactAndWork);
        // Both limits apply: with 500 work chunks and 20 exit-read chunks, 5 of them already in
        // the work mask, the union is 515, so the exit fails here even though 20 alone is within
        // 512.
        if (exactAndWork.size() > 512) {
            work.recordPublicExitFailure("EXIT_READ_CHUNK_LIMIT");
            return false;
        }
        if (workUnion.size() > 512) {
            work.recordPublicExitFailure("PLANNING_WORK_CHUNK_LIMIT");
            return false;
        }
        // Every block column of the city connection plane must be covered by one of this city's
        // corridor zones.
        if (!coveredByCityCorridorCandidates(
                runway.cityConnectionPlaneBounds(),
                staticZones,
                basis.cityId(),
                work
        )) {
            work.recordPublicExitFailure("CITY_CONNECTION_NOT_COVERED");
            return false;
        }
        // Only this city's own corridor zones touching the city approach may overlap the construction area.
        for (ExactTerrainDerivationIntent.CandidateZone zone : zoneIndex.intersections(construction, work)) {
            if (zone.ownerKind() != ExactTerrainDerivationIntent.OwnerKind.CITY_CORRIDOR
                    || zone.semantic() != ExactTerraceTerrainSnapshotDerivation.Semantic.CORRIDOR
                    || !zone.ownerId().equals(basis.cityId())
                    || !intersects(asBlockRect(runway.cityApproachBounds()), zone.bounds())) {
                work.recordPublicExitFailure("CONSTRUCTION_ZONE_CONFLICT");
                return false;
            }
        }
        // Ownership and takeover areas may not touch any candidate zone at all, unlike the
        // construction area above.
        if (zoneIndex.intersectsAny(ownershipBlocks, work)) {
            work.recordPublicExitFailure("OWNERSHIP_ZONE_CONFLICT");
            return false;
        }
        if (zoneIndex.intersectsAny(takeover, work)) {
            work.recordPublicExitFailure("TAKEOVER_ZONE_CONFLICT");
            return false;
        }
        CoarseSurfaceSurveyor.Bounds survey = coarseSurvey.plan().surveyBounds();
        if (!survey.contains(runway.cityApproachBounds())) {
            work.recordPublicExitFailure("CITY_APPROACH_OUTSIDE_SURVEY");
            return false;
        }
        if (!survey.contains(takeoverBounds)) {
            work.recordPublicExitFailure("TAKEOVER_OUTSIDE_SURVEY");
            return false;
        }
        // The travel area grows by the cardinal radius plus one; for a radius of 4 the halo is 5
        // blocks on each side. addExact throws ArithmeticException on overflow, and this method
        // does not catch it.
        if (!survey.contains(expand(
                travel,
                Math.addExact(basis.featurePolicy().cardinalRadiusBlocks(), 1)
        ))) {
            work.recordPublicExitFailure("RUNWAY_HALO_OUTSIDE_SURVEY");
            return false;
        }
        if (footprintEnvelope.isPresent()
                && !TerracedCoreReadDemand.fitsOriginalSurvey(
                        constructionBounds,
                        survey,
                        footprintEnvelope.orElseThrow()
                )) {
            work.recordPublicExitFailure("OUTSIDE_CORE_READ_FOOTPRINT");
            return false;
        }
        // Terrain facts are checked over the travel area only, against the coarse mesh.
        if (!checks.publicCityExitFacts(basis, coarseSurvey.mesh(), travel)) {
            work.recordPublicExitFailure("UNSAFE_RUNWAY_TERRAIN");
            return false;
        }
        // This is the last check; its label is recorded only when it fails, and its result is the
        // method's result.
        boolean exactFits = ExactTerrainDerivationIntent.publicCityExitFitsIndividualExactBudgets(
                basis,
                coarseSurvey,
                staticZones,
                runway,
                footprintEnvelope,
                policyBudget
        );
        if (!exactFits) {
            work.recordPublicExitFailure("INDIVIDUAL_EXACT_INTENT_BUDGET");
        }
        return exactFits;
    }

    /** Checks that the construction area plus every candidate zone area stays within 1048576 blocks. */
    private static boolean publicCityExitReferenceHeadroom(
            List<ExactTerrainDerivationIntent.CandidateZone> staticZones,
            CoarseSurfaceSurveyor.Bounds construction
    ) {
        // The construction area counts toward the limit first. multiplyExact throws instead of
        // wrapping, and comparing each zone's area with the remaining headroom stops the running
        // total from overflowing. For example, with a 64 by 64 construction area, a 1024 by 1024
        // zone fails because 1048576 is more than 1048576 minus 4096.
        long reviewArea = Math.multiplyExact(
                construction.widthBlocks(),
                construction.depthBlocks()
        );
        long exactArea = reviewArea;
        for (ExactTerrainDerivationIntent.CandidateZone zone : staticZones) {
            long area = Math.multiplyExact(
                    zone.bounds().widthBlocks(),
                    zone.bounds().depthBlocks()
            );
            if (area > 1048576L - exactArea) {
                return false;
            }
            exactArea += area;
        }
        // Also applies when there are no zones, where only the construction area is checked.
        return exactArea <= 1048576L;
    }

    /**
     * Tests each block column separately and scans every zone for each one, so the cost is columns
     * times zones; each column counts one visit, and bounds with no columns count as covered.
     */
    private static boolean coveredByCityCorridorCandidates(
            CoarseSurfaceSurveyor.Bounds bounds,
            List<ExactTerrainDerivationIntent.CandidateZone> zones,
            String cityId,
            MutableWork work
    ) {
        for (int x = bounds.minX(); x < bounds.maxXExclusive(); x++) {
            for (int z = bounds.minZ(); z < bounds.maxZExclusive(); z++) {
                work.visit();
                // The loop variables are copied into final locals so the lambda can capture them.
                final int sampleX = x;
                final int sampleZ = z;
                if (zones.stream().noneMatch(zone ->
                        zone.ownerKind() == ExactTerrainDerivationIntent.OwnerKind.CITY_CORRIDOR
                                && zone.semantic()
                                == ExactTerraceTerrainSnapshotDerivation.Semantic.CORRIDOR
                                && zone.ownerId().equals(cityId)
                                && contains(zone.bounds(), sampleX, sampleZ)
                )) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Half-open on both axes, the same as the bounds themselves.
     */
    private static boolean contains(CoarseSurfaceSurveyor.Bounds bounds, int x, int z) {
        return x >= bounds.minX()
                && x < bounds.maxXExclusive()
                && z >= bounds.minZ()
                && z < bounds.maxZExclusive();
    }

    /**
     * BlockRect takes minX, minZ, maxX exclusive, maxZ exclusive, in that order.
     */
    private static BlockRect asBlockRect(CoarseSurfaceSurveyor.Bounds bounds) {
        return new BlockRect(
                bounds.minX(),
                bounds.minZ(),
                bounds.maxXExclusive(),
                bounds.maxZExclusive()
        );
    }

    /**
     * Returns false unless the exit runs from a city-mask chunk to a chunk outside the mask and
     * adds construction only where no existing access already is.
     */
    private static boolean publicCityExitDisjointFromExistingAccess(
            PreliminaryNetwork network,
            TerracedCityRequirementSet.ChunkCell lastCityStreetChunk,
            TerracedCityRequirementSet.ChunkCell firstOutsideCityChunk,
            BlockRect construction
    ) {
        if (!network.cityMask().contains(lastCityStreetChunk)
                || network.cityMask().contains(firstOutsideCityChunk)) {
            return false;
        }
        // Parts of the construction area inside the city mask are ignored, while any part in a
        // work-mask chunk fails at once; the rest is clipped to each chunk for the overlap test.
        List<BlockRect> cellRegions = new ArrayList<>();
        for (TerracedCityRequirementSet.ChunkCell cell : chunks(construction)) {
            if (network.cityMask().contains(cell)) {
                continue;
            }
            if (network.workMask().contains(cell)) {
                return false;
            }
            BlockRect cellRegion = intersectionOrNull(construction, chunkBounds(cell));
            if (cellRegion != null) {
                cellRegions.add(cellRegion);
            }
        }
        // A construction area that lies wholly inside the city mask leaves nothing outside for the
        // exit, so it is refused.
        if (cellRegions.isEmpty()) {
            return false;
        }
        for (CorridorHint corridor : network.corridors()) {
            List<TerracedCityRequirementSet.ChunkCell> path = corridor.path();
            // An exit along a step that a corridor already takes, in either direction, would
            // duplicate that corridor, so it is refused.
            for (int edge = 1; edge < path.size(); edge++) {
                if (sameUndirectedEdge(
                        lastCityStreetChunk,
                        firstOutsideCityChunk,
                        path.get(edge - 1),
                        path.get(edge)
                )) {
                    return false;
                }
            }
            // The exit's outside construction regions must not overlap any existing corridor geometry.
            for (BlockRect existing : routeGeometryBoxes(
                    corridor.roadAccessAnchor(),
                    path,
                    corridor.travelSurfaceWidthBlocks(),
                    corridor.travelSurfaceWidthBlocks(),
                    false
            )) {
                // Only outside regions are tested, so the exit may share city-side ground with a
                // corridor; the corridor's travel width is passed for both width arguments.
                for (BlockRect cellRegion : cellRegions) {
                    if (intersects(cellRegion, existing)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

}
