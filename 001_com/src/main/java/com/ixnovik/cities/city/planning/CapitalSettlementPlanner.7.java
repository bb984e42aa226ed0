/*
 * Plans the layout of a capital city on a carved chunk shape. It can first re-rank candidate
 * centre offsets by terrain score and carved size. The layout pass then places the primary trader,
 * one building for each required category pool, the public and open land, and the infill
 * buildings, then assigns functional parking, plazas and parks and picks a road exit. One mutable
 * occupied set runs through all these steps, so their order decides which step gets which chunks.
 * Each step reads what the earlier ones claimed.
 */
package com.ixnovik.cities.city.planning;

import com.ixnovik.cities.biome.DtcBiomeRole;
import com.ixnovik.cities.capital.model.CapitalAnchor;
import com.ixnovik.cities.capital.planning.CapitalTerrainSample;
import com.ixnovik.cities.capital.planning.CapitalTerrainSampler;
import com.ixnovik.cities.city.model.CapitalCity;
import com.ixnovik.cities.city.model.CityBuildingPlacement;
import com.ixnovik.cities.city.model.CityChunk;
import com.ixnovik.cities.city.model.CityShape;
import com.ixnovik.cities.city.model.PrimaryTraderSite;
import com.ixnovik.cities.compat.PotentialStructureConflictProbe;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public final class CapitalSettlementPlanner {

    /**
     * Pairs the finished city with the exit-selection diagnostics that produced its road exit.
     */
    private record AssembledCapital(CapitalCity city, RoadExitSelection exitSelection) {}

    /**
     * Result of the road-exit search: the chosen exit, whether it passed certification, and
     * counters for how many candidates were seen, rejected by ownership or structures, or checked,
     * plus a tally of terrain failures and whether the candidate cap stopped the search.
     */
    private record RoadExitSelection(
            CapitalCity.RoadExit exit,
            boolean certified,
            int candidateCount,
            int ownershipRejected,
            int structureRejected,
            int checkedCandidates,
            Map<GatewayTerrainFailure, Integer> terrainFailures,
            boolean candidateCapHit) {}

    /**
     * Outcome of a gateway terrain check; NONE means the exit passed, and every other value names
     * the area and the test that failed.
     */
    enum GatewayTerrainFailure {
        NONE,
        EXTERNAL_BIOME,
        EXTERNAL_WET,
        EXTERNAL_GRADE,
        STENCIL_BIOME,
        STENCIL_WET,
        STENCIL_GRADE,
        STENCIL_UNWRITABLE,
        GATEWAY_BODY_BIOME,
        GATEWAY_BODY_WET,
        GATEWAY_BODY_GRADE,
        GATEWAY_BODY_UNWRITABLE
    }

    /**
     * Groups catalog category strings into the pools a capital must fill; RESIDENTIAL matches by
     * prefix, so any category beginning with that word counts, while the others need exact
     * matches.
     */
    private enum CategoryPool {
        RESIDENTIAL { @Override boolean accepts(String category) { return category.startsWith("RESIDENTIAL"); } },
        COMMERCIAL { @Override boolean accepts(String category) { return category.equals("COMMERCIAL") || category.equals("MEDICAL"); } },
        INDUSTRIAL { @Override boolean accepts(String category) { return category.equals("INDUSTRIAL") || category.equals("WAREHOUSE") || category.equals("FARM"); } },
        LANDMARK { @Override boolean accepts(String category) { return category.equals("LANDMARK"); } };

        abstract boolean accepts(String category);
    }

    /**
     * Seeds, catalog and policy digests, and city id passed to the seeded ranking and
     * street-topology helpers, so a given identity always gives the same layout choices.
     */
    private record PlanningIdentity(
            long worldSeed,
            long layoutSeed,
            String catalogRootSha256,
            String policyRootSha256,
            String cityId) {}

    private record PlacedBuilding(
            CityBuildingCandidate candidate, CityBuildingPlacement placement) {}

    /**
     * Public land claimed before infill; outward can lie outside the shape, which is why the
     * caller checks containment before occupying it.
     */
    private record PublicLandUses(
            Set<CityChunk> footpaths, Set<CityChunk> parking, Set<CityChunk> plazas,
            Set<CityChunk> parks, CityChunk outward) {}

    private record PlacedTrader(CityBuildingPlacement placement, PrimaryTraderSite site) {}

    /**
     * Checks applied to each candidate road exit before it can be chosen.
     */
    private interface ExitPreflight {
        /**
         * Accepts every exit: no structure blocks it and its terrain always reports NONE.
         */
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

        boolean structureClear(CapitalCity.RoadExit exit);

        GatewayTerrainFailure terrainFailure(CapitalCity.RoadExit exit);
    }

    /**
     * Returns the fallback order untouched when the first usable offset already carves well;
     * otherwise it ranks every clear, biome-matching offset by terrain score and carved size, with
     * the remaining offsets after them in their original order.
     */
    private static List<CityChunk> diagnosticCenterOffsets(
            List<CityChunk> fallback, CityShape shape, int originChunkX, int originChunkZ,
            DtcBiomeRole role, PotentialStructureConflictProbe.Scan structures,
            CityLayoutPolicy layoutPolicy, CapitalTerrainSampler terrain, Map<CityChunk, CapitalTerrainSample> samples) {
        // Both passes walk this terrain-fit order, and its positions serve as the final
        // tie-breaker.
        List<CityChunk> legacy = terrainFitCenterOffsets(fallback);
        Map<CityChunk, Integer> snappedSize = new HashMap<>();
        Map<CityChunk, long[]> terrainScore = new HashMap<>();

        // Only the first clear, matching offset is checked: if it carves at least 85% of the
        // shape, the fallback order is kept unchanged.
        for (CityChunk level3 : legacy) {
            int cx = Math.addExact(originChunkX, level3.x());
            int cz = Math.addExact(originChunkZ, level3.z());
            CapitalTerrainSample sample = samples.get(new CityChunk(cx, cz));
            if (structures.blocks(cx, cz) || sample == null || !sample.matches(role)) {
                continue;
            }
            Optional<CityShape> carved = carveShape(shape, cx, cz, structures, layoutPolicy);
            // Widened to long before multiplying; e.g. a 40-chunk shape carved to 34 gives 3400 >=
            // 3400 and keeps the fallback, while 33 chunks gives 3300 and falls through to
            // ranking. A failed carve also falls through.
            if (carved.isPresent() && carved.orElseThrow().chunks().size() * 100L
                    >= shape.chunks().size() * 85L) {
                return fallback;
            }
            break;
        }

        // Offsets that are blocked, unsampled, of the wrong biome or impossible to carve get no
        // score and no size entry.
        for (CityChunk offset : legacy) {
            int cx = Math.addExact(originChunkX, offset.x());
            int cz = Math.addExact(originChunkZ, offset.z());
            CapitalTerrainSample sample = samples.get(new CityChunk(cx, cz));
            if (structures.blocks(cx, cz) || sample == null || !sample.matches(role)) {
                continue;
            }
            Optional<CityShape> carved = carveShape(shape, cx, cz, structures, layoutPolicy);
            if (carved.isEmpty()) {
                continue;
            }
            CityShape selected = carved.orElseThrow();
            snappedSize.put(offset, selected.chunks().size());
            terrainScore.put(offset, terrainScore(cx, cz, diagnosticFivePointSurvey(selected), terrain, samples));
        }

        // Original position of each offset, used when scores tie or are absent.
        Map<CityChunk, Integer> index = new HashMap<>();
        for (int i = 0; i < legacy.size(); i++) {
            index.put(legacy.get(i), i);
        }
        // Scored offsets first, ordered by terrain score, then larger carved shape, then original order.
        List<CityChunk> ranked = new ArrayList<>(legacy);
        ranked.sort((left, right) -> {
            long[] leftScore = terrainScore.get(left);
            long[] rightScore = terrainScore.get(right);
            // An offset with a score always sorts before one without; two unscored offsets keep
            // their legacy order.
            if (leftScore == null || rightScore == null) {
                return leftScore != null ? -1 : rightScore != null ? 1
                        : Integer.compare(index.get(left), index.get(right));
            }
            int compare = Long.compare(leftScore[0], rightScore[0]);
            if (compare == 0) {
                // Compares only whether the second score component exceeds 20, so every value up
                // to 20 ties here and later keys decide.
                compare = Long.compare(leftScore[1] > 20L ? 1L : 0L,
                        rightScore[1] > 20L ? 1L : 0L);
            }
            if (compare == 0) {
                compare = Long.compare(leftScore[2], rightScore[2]);
            }
            // Reached only when both second components are above 20, since the bucket compare
            // tied; then the smaller value wins before carved size is looked at.
            if (compare == 0 && leftScore[1] > 20L) {
                compare = Long.compare(leftScore[1], rightScore[1]);
            }
            if (compare == 0) {
                // Arguments reversed so the larger carved shape sorts first.
                compare = Integer.compare(snappedSize.get(right), snappedSize.get(left));
            }
            if (compare == 0) {
                compare = Long.compare(leftScore[1], rightScore[1]);
            }
            return compare != 0 ? compare : Integer.compare(index.get(left), index.get(right));
        });

        // Ranked already holds every legacy offset; fallback entries missing from it are appended,
        // so no candidate is dropped.
        Set<CityChunk> selected = new HashSet<>(ranked);
        List<CityChunk> complete = new ArrayList<>(fallback.size());
        complete.addAll(ranked);
        for (CityChunk candidate : fallback) {
            if (!selected.contains(candidate)) {
                complete.add(candidate);
            }
        }
        return List.copyOf(complete);
    }

    /**
     * Samples the origin plus four survey points at the start, quarter, three-quarter and end
     * positions; for a survey of 10 these are indices 0, 2, 7 and 9. The linked set drops repeats,
     * so short surveys give fewer than five points, and the survey must not be empty.
     */
    private static List<CityChunk> diagnosticFivePointSurvey(CityShape shape) {
        List<CityChunk> survey = shapeAwareTerrainSurvey(shape);
        Set<CityChunk> points = new LinkedHashSet<>();
        points.add(new CityChunk(0, 0));
        for (int index : List.of(0, survey.size() / 4, survey.size() * 3 / 4, survey.size() - 1)) {
            points.add(survey.get(index));
        }
        return List.copyOf(points);
    }

    /**
     * Same preflight with a fixed city ground height of 71.
     */
    private static ExitPreflight exitPreflight(
            PotentialStructureConflictProbe.Scan structures, CapitalTerrainSampler terrain,
            int chunkOriginX, int chunkOriginZ, DtcBiomeRole role) {
        return exitPreflight(structures, terrain, chunkOriginX, chunkOriginZ, role, 71);
    }

    private static ExitPreflight exitPreflight(
            PotentialStructureConflictProbe.Scan structures, CapitalTerrainSampler terrain,
            int chunkOriginX, int chunkOriginZ, DtcBiomeRole cityBiome, int cityGroundY) {
        return new ExitPreflight() {
            @Override
            public boolean structureClear(CapitalCity.RoadExit exit) {
                CityChunk chunk = exit.outwardChunk();
                int x = Math.addExact(chunkOriginX, chunk.x());
                int z = Math.addExact(chunkOriginZ, chunk.z());
                int outsideX = Math.addExact(x, exit.outwardDirection().chunkOffsetX());
                int outsideZ = Math.addExact(z, exit.outwardDirection().chunkOffsetZ());
                // Both the exit chunk and the next chunk past it must lie in the probe's requested
                // chunks and be unblocked; a chunk the scan never requested counts as not clear.
                return structures.requestedChunks().contains(new PotentialStructureConflictProbe.Chunk(x, z))
                        && structures.requestedChunks().contains(new PotentialStructureConflictProbe.Chunk(outsideX, outsideZ))
                        && !structures.blocks(x, z)
                        && !structures.blocks(outsideX, outsideZ);
            }

            @Override
            public GatewayTerrainFailure terrainFailure(CapitalCity.RoadExit exit) {
                CityChunk chunk = exit.outwardChunk();
                return gatewayTerrainFailure(
                        terrain, cityBiome, Math.addExact(chunkOriginX, chunk.x()),
                        Math.addExact(chunkOriginZ, chunk.z()), exit.outwardDirection(), cityGroundY);
            }
        };
    }

    /**
     * Order matters: gate and reserved large lots are claimed first, then the trader, then one
     * building per required pool, then public land, then infill, functional open space and the
     * exit. Each step sees only the chunks earlier steps left free.
     */
    private static AssembledCapital assembleCapital(
            List<CityBuildingCandidate> catalog, CapitalAnchor anchor, PlanningIdentity identity, CityShape shape,
            Set<CityChunk> gatePlatform, int centreX, int centreZ, int chunkOriginX, int chunkOriginZ,
            ExitPreflight exitPreflight, int exitSignatureCandidateCap) {
        Set<CityChunk> occupied = new HashSet<>(gatePlatform);
        List<CityBuildingPlacement> placements = new ArrayList<>();
        // Large lots are held back so the trader, required pools and public land cannot take them;
        // they are released again just before infill.
        Set<CityChunk> reservedLargeLots = largeLotCells(shape, gatePlatform, streetTopology(identity));
        occupied.addAll(reservedLargeLots);

        // The trader must be this exact pinned id, allowed in trader towns and carrying trader
        // metadata; otherwise planning fails at once.
        CityBuildingCandidate traderCandidate = catalog.stream()
                .filter(candidate -> "b7_cities:haendler1".equals(candidate.buildingId()))
                .filter(CityBuildingCandidate::allowedInTraderTown)
                .filter(candidate -> candidate.traderMetadata().isPresent())
                .findFirst().orElseThrow(() -> new IllegalArgumentException(
                        "Pinned catalog lacks the authorized primary trader building"));
        PlacedTrader trader = placeTrader(
                identity, anchor, shape, gatePlatform, occupied, traderCandidate,
                centreX, centreZ, chunkOriginZ);
        placements.add(trader.placement());
        occupied.addAll(trader.placement().footprint());

        Set<String> selectedBuildings = new HashSet<>();
        selectedBuildings.add(traderCandidate.buildingId());
        Map<String, Integer> capGroupCounts = new HashMap<>();
        Map<String, Integer> categoryCounts = new HashMap<>();
        capGroupCounts.put(traderCandidate.capGroup(), 1);
        recordSelectedCap(traderCandidate, categoryCounts);

        // Rank 0 is implied for the trader, so required pools start at 1 and infill continues from
        // wherever the pools stop.
        int rankIndex = 1;
        for (CategoryPool pool : REQUIRED_POOLS) {
            // Copied into an effectively final local because rankIndex changes each pass and the
            // lambdas below capture it.
            int candidateRankIndex = rankIndex;
            PlacedBuilding placed = orderedPool(catalog, identity, pool, candidateRankIndex)
                    .stream()
                    .filter(CapitalSettlementPlanner::eligibleForRequiredPool)
                    .filter(candidate -> !selectedBuildings.contains(candidate.buildingId()))
                    .filter(candidate -> withinCap(candidate, capGroupCounts, categoryCounts))
                    .map(candidate -> placeBuilding(identity, shape, gatePlatform, occupied, candidate, candidateRankIndex))
                    .flatMap(Optional::stream)
                    .findFirst().orElseThrow(() -> new IllegalArgumentException(
                            "Pinned catalog cannot fill required capital pool " + pool));
            placements.add(placed.placement());
            occupied.addAll(placed.placement().footprint());
            selectedBuildings.add(placed.candidate().buildingId());
            capGroupCounts.merge(placed.candidate().capGroup(), 1, Math::addExact);
            recordSelectedCap(placed.candidate(), categoryCounts);
            rankIndex++;
        }

        Set<CityChunk> remaining = shape.chunks().stream()
                .filter(chunk -> !occupied.contains(chunk)).collect(Collectors.toUnmodifiableSet());
        // Public and open uses need at least 12 free chunks; fewer aborts the whole plan.
        if (remaining.size() < 12) {
            throw new IllegalArgumentException("Capital has no room for public/open land uses");
        }
        PublicLandUses uses = publicLandUses(identity, shape, gatePlatform, remaining);
        occupied.addAll(uses.footpaths());
        occupied.addAll(uses.parking());
        occupied.addAll(uses.plazas());
        occupied.addAll(uses.parks());
        if (shape.chunks().contains(uses.outward())) {
            occupied.add(uses.outward());
        }
        // Releases the held large lots so infill can place large buildings there; chunks other
        // steps claimed stay occupied.
        occupied.removeAll(reservedLargeLots);
        infillCapital(catalog, identity, shape, gatePlatform, occupied, placements,
                selectedBuildings, capGroupCounts, categoryCounts, rankIndex);
        // Runs after infill so it only sees chunks no building took; its open space is merged with
        // the public-land sets when the city is built.
        FunctionalInfill functional = functionalInfill(
                identity, anchor.role(), shape, gatePlatform, uses.footpaths(), occupied, placements);
        // The exit is chosen last, from the final shape and gate, and its diagnostics travel with
        // the city.
        RoadExitSelection exitSelection = selectRoadExit(
                identity, shape, gatePlatform, exitPreflight,
                exitSignatureCandidateCap);

        CapitalCity capital = new CapitalCity(
                identity.cityId(), anchor.role(), centreX, centreZ, chunkOriginX, chunkOriginZ,
                shape, gatePlatform, uses.footpaths(), union(uses.parking(), functional.parking()),
                union(uses.plazas(), functional.plazas()), union(uses.parks(), functional.parks()),
                placements, trader.site(), Optional.of(
                exitSelection.exit()));
        return new AssembledCapital(capital, exitSelection);
    }

    private static void infillCapital(
            List<CityBuildingCandidate> catalog, PlanningIdentity identity, CityShape shape,
            Set<CityChunk> gatePlatform, Set<CityChunk> occupied,
            List<CityBuildingPlacement> placements, Set<String> selectedBuildings,
            Map<String, Integer> capGroupCounts, Map<String, Integer> categoryCounts, int rankIndex) {
        // Budget is 96% of the non-gate chunks, rounded up by adding 99 before the floor division;
        // e.g. 50 chunks with a 4-chunk gate gives (46*96+99)/100 = 4515/100 = 45.
        int budget = Math.floorDiv(
                Math.addExact(Math.multiplyExact(shape.chunks().size() - gatePlatform.size(), 96), 99), 100);
        // Starts from the area the trader and required buildings already cover, so the budget
        // counts them.
        int area = placements.stream().mapToInt(placement -> placement.footprint().size()).sum();
        Map<String, List<CityChunk>> orderedLots = new HashMap<>();
        // Only capitals that pass this id check may use buildings that are not ordinary-capital
        // eligible.
        boolean includeLargeLots = largeLotCapital(identity.cityId());
        // Largest footprints are tried first, residential before other categories at equal size,
        // then by seeded rank and finally by id for a stable order.
        for (CityBuildingCandidate candidate : catalog.stream()
                .filter(CapitalSettlementPlanner::eligibleForCapitalInfill)
                .filter(item -> includeLargeLots || eligibleForOrdinaryCapital(item))
                .filter(candidate -> !selectedBuildings.contains(candidate.buildingId()))
                .sorted(Comparator.comparingInt((CityBuildingCandidate item) -> -footprintChunks(item))
                        .thenComparingInt(item -> residential(item) ? 0 : 1)
                        .thenComparingInt(item -> rank(identity, "infill-priority:" + item.buildingId(), 0, 0))
                        .thenComparing(CityBuildingCandidate::buildingId))
                .toList()) {
            // Stops once the building limits are reached or 64 distinct buildings are chosen; each
            // building id is placed at most once.
            if (infillComplete(placements.size(), area, budget)
                    || selectedBuildings.size() >= 64) {
                return;
            }
            if (!withinCap(candidate, capGroupCounts, categoryCounts)) {
                continue;
            }
            // Ranked lots are cached per building id, so a repeated id reuses the same order
            // rather than ranking again.
            Optional<PlacedBuilding> placed = placeBuildingAlong(
                    identity, shape, gatePlatform, occupied, candidate, rankIndex,
                    orderedLots.computeIfAbsent(
                            candidate.buildingId(),
                            id -> rankedTopLefts(shape, candidate, identity, "infill-lot:repeat:" + id)));
            if (placed.isEmpty()) {
                continue;
            }
            PlacedBuilding value = placed.orElseThrow();
            placements.add(value.placement());
            occupied.addAll(value.placement().footprint());
            selectedBuildings.add(candidate.buildingId());
            capGroupCounts.merge(candidate.capGroup(), 1, Math::addExact);
            recordSelectedCap(candidate, categoryCounts);
            // Rank index and area move forward only on a successful placement, so skipped
            // candidates use no rank.
            area += value.placement().footprint().size();
            rankIndex++;
        }
    }

    /**
     * Done at 120 buildings, or once there are at least 64 and the covered area meets the budget;
     * && binds tighter than ||.
     */
    private static boolean infillComplete(int buildingCount, int occupiedArea, int budget) {
        return buildingCount >= 120 || buildingCount >= 64 && occupiedArea >= budget;
    }

    /**
     * Assigns leftover chunks to parking, plazas and parks. Paired candidates must touch a
     * reachable chunk (gate or footpath) and a building, with per-use limits that depend on the
     * biome; every other reachable leftover chunk is then assigned with no limit.
     */
    private static FunctionalInfill functionalInfill(
            PlanningIdentity identity, DtcBiomeRole role, CityShape shape, Set<CityChunk> gatePlatform,
            Set<CityChunk> footpaths, Set<CityChunk> occupied, List<CityBuildingPlacement> placements) {
        Set<CityChunk> reachable = new HashSet<>(gatePlatform);
        reachable.addAll(footpaths);
        // Maps each building chunk to its category; where footprints overlap, the later placement
        // wins.
        Map<CityChunk, Set<String>> districts = new HashMap<>();
        for (CityBuildingPlacement placement : placements) {
            for (CityChunk chunk : placement.footprint()) {
                districts.put(chunk, Set.of(placement.category()));
            }
        }
        Set<CityChunk> free = new HashSet<>(shape.chunks());
        free.removeAll(occupied);
        // Pair candidates must touch both the reachable network and at least one building chunk.
        free.removeIf(chunk -> !adjacentTo(reachable, chunk) || !adjacentTo(districts.keySet(), chunk));
        Set<CityChunk> parking = new LinkedHashSet<>();
        Set<CityChunk> plazas = new LinkedHashSet<>();
        Set<CityChunk> parks = new LinkedHashSet<>();
        // The switches cover every biome role, so each role has a fixed order in which the uses
        // claim chunks.
        List<InfillUse> priority = switch (role) {
            case PINE_FOREST, SNOW -> List.of(InfillUse.PARK, InfillUse.PLAZA, InfillUse.PARKING);
            case DESERT -> List.of(InfillUse.PLAZA, InfillUse.PARKING, InfillUse.PARK);
            case BURNT_FOREST, RADIOACTIVE_WASTELAND -> List.of(InfillUse.PARKING, InfillUse.PLAZA, InfillUse.PARK);
        };
        for (InfillUse use : priority) {
            // Caps this use's set at 6, 4 or 2 chunks; the weights total 12, matching the budget
            // check below, and since chunks are added in pairs an even weight is never exceeded.
            int weight = switch (role) {
                case PINE_FOREST -> use == InfillUse.PARK ? 6 : use == InfillUse.PLAZA ? 4 : 2;
                case SNOW -> use == InfillUse.PLAZA ? 6 : use == InfillUse.PARK ? 4 : 2;
                case DESERT -> use == InfillUse.PLAZA ? 6 : use == InfillUse.PARKING ? 4 : 2;
                case BURNT_FOREST, RADIOACTIVE_WASTELAND -> use == InfillUse.PARKING ? 6 : use == InfillUse.PLAZA ? 4 : 2;
            };
            Set<CityChunk> target = switch (use) {
                case PARKING -> parking;
                case PLAZA -> plazas;
                case PARK -> parks;
            };
            List<CityChunk> candidates = free.stream()
                    .filter(chunk -> hasDistrictNeighbor(chunk, districts, use))
                    .sorted(Comparator.comparingInt((CityChunk chunk) -> rank(
                                    identity, "functional-" + use.name(), chunk.x(), chunk.z()))
                            .thenComparing(CityChunk::compareTo))
                    .toList();
            // Pair partners come only from this use's own candidates that are still unpaired.
            Set<CityChunk> unused = new HashSet<>(candidates);
            for (CityChunk chunk : candidates) {
                if (target.size() >= weight) {
                    break;
                }
                if (!unused.contains(chunk)) {
                    continue;
                }
                // Picks the lowest-ranked unused neighbour as the partner; a chunk with none is
                // skipped, so uses are only added two adjacent chunks at a time.
                CityChunk second = orderedNeighbors(chunk).stream()
                        .filter(unused::contains)
                        .min(Comparator.comparingInt((CityChunk item) -> rank(
                                identity, "functional-pair-" + use.name(), item.x(), item.z()))
                                .thenComparing(CityChunk::compareTo))
                        .orElse(null);
                if (second == null) {
                    continue;
                }
                target.add(chunk);
                target.add(second);
                unused.remove(chunk);
                unused.remove(second);
                free.remove(chunk);
                free.remove(second);
            }
        }
        // Counts only the paired chunks; the leftover pass below runs after this check and is not
        // limited by it.
        if (parking.size() + plazas.size() + parks.size() > 12) {
            throw new IllegalStateException("Functional public infill exceeded its fixed budget");
        }

        // Leftovers include free chunks that did not touch a building and any chunk that found no
        // partner.
        Set<CityChunk> unassigned = new HashSet<>(shape.chunks());
        unassigned.removeAll(occupied);
        unassigned.removeAll(parking);
        unassigned.removeAll(plazas);
        unassigned.removeAll(parks);
        // Sorted so the assignment order is deterministic; chunks with no reachable neighbour stay
        // unassigned.
        for (CityChunk chunk : unassigned.stream().sorted().toList()) {
            if (!adjacentTo(reachable, chunk)) {
                continue;
            }
            // A chunk next to a parking district becomes parking only when its seeded rank is
            // even; odd ranks fall through to the plaza and park tests.
            if (hasDistrictNeighbor(chunk, districts, InfillUse.PARKING)
                    && Math.floorMod(rank(identity, "leftover-parking", chunk.x(), chunk.z()), 2) == 0) {
                parking.add(chunk);
            } else if (hasDistrictNeighbor(chunk, districts, InfillUse.PLAZA)) {
                plazas.add(chunk);
            } else {
                parks.add(chunk);
            }
        }
        return new FunctionalInfill(Set.copyOf(parking), Set.copyOf(plazas), Set.copyOf(parks));
    }

    /**
     * True when any neighbouring building chunk has a category that suits the use; chunks with no
     * building map to an empty set.
     */
    private static boolean hasDistrictNeighbor(
            CityChunk chunk, Map<CityChunk, Set<String>> districts, InfillUse use) {
        for (CityChunk neighbor : orderedNeighbors(chunk)) {
            for (String category : districts.getOrDefault(neighbor, Set.of())) {
                boolean accepted = switch (use) {
                    // TRADER counts for parking and plazas, so the trader's footprint attracts
                    // both.
                    case PARKING -> Set.of("COMMERCIAL", "MEDICAL", "INDUSTRIAL", "WAREHOUSE", "TRADER").contains(category);
                    case PLAZA -> Set.of("COMMERCIAL", "MEDICAL", "LANDMARK", "TRADER").contains(category);
                    case PARK -> category.startsWith("RESIDENTIAL");
                };
                if (accepted) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns an unmodifiable union without changing either input.
     */
    private static Set<CityChunk> union(Set<CityChunk> first, Set<CityChunk> second) {
        Set<CityChunk> result = new HashSet<>(first);
        result.addAll(second);
        return Set.copyOf(result);
    }

    /**
     * The three open-space uses the functional pass can assign.
     */
    private enum InfillUse {
        PARKING, PLAZA, PARK
    }

    /**
     * Functional open space merged with the public-land sets when the city is built.
     */
    private record FunctionalInfill(
            Set<CityChunk> parking, Set<CityChunk> plazas, Set<CityChunk> parks) {}
}
