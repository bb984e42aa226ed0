/*
 * Chooses and scores coarse terrain options for a terraced city layout. It samples the surface
 * mesh on an 8-block grid to decide whether a rectangular pad can be levelled, then picks
 * candidate surface heights around an area-weighted median and ranks them by weighted earthwork
 * cost. It also thins ranked origin and option lists down to a limit: candidates are split into
 * standalone-safe and risky lanes, the safe lane gets the larger half of the slots, and picks are
 * spread by Manhattan distance or round-robin across origins. Every sampling routine reports
 * visits, evaluations and rejection reasons to the shared MutableWork counter and stops at the
 * first rejected sample.
 */
package com.ixnovik.cities.city.terrain.v2;
import com.ixnovik.cities.city.materialization.TerracedFootprintReadEnvelope;
import com.ixnovik.cities.city.terrace.model.TerracedCatalogDemandReceipt;
import com.ixnovik.cities.city.terrace.model.TerracedCityPlanningBasis;
import com.ixnovik.cities.city.terrace.model.TerracedCityRequirementSet;
import com.ixnovik.cities.city.terrain.TerrainOptimizationPolicy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToLongFunction;

public final class TerracedCoarseLayoutSolver {
    /**
     * Cost of levelling one pad to surfaceY: cut and fill volumes in blocks, squared-depth form,
     * retaining-wall measures, the area whose height changes, and the combined weighted score used
     * for ranking.
     */
    private record TerrainAssessment(int surfaceY, long cutVolume, long fillVolume, long grossForm,
                                      long wallArea, long wallLength, long changedArea, long weightedScore) {
    }

    /**
     * The part of one 8-block sample cell that lies inside a pad, with the sampled height applied
     * to the whole part; width and depth never exceed 8 because the part is clipped to the cell.
     */
    private record HeightCell(int height, int width, int depth) {
        private HeightCell {
            require(width >= 1 && width <= 8 && depth >= 1 && depth <= 8,
                    "Coarse height-cell dimensions are invalid");
        }

        private long area() {
            return Math.multiplyExact((long) width, depth);
        }
    }

    /**
     * Groups a task with its origin shape, chosen terrain assessment, pad access and access box;
     * the origin's bounds serve as the round-robin key when these options are thinned.
     */
    private record UnboundTraderCandidate(Task task, OriginShape origin, TerrainAssessment terrain,
                                          PadAccess access, BlockRect accessBox) {
    }

    /**
     * Carries a full layout result together with its score, a numeric tieBreaker and work
     * counters, so that candidates can be compared once they have all been built.
     */
    private record UnrankedReceipt(String candidateId, long tieBreaker, List<BuildingPad> buildingPads,
                                   List<PublicSpacePad> publicSpaces, List<ZoneCluster> zoneClusters,
                                   List<TerracedCityRequirementSet.ChunkCell> cityMask,
                                   List<TerracedCityRequirementSet.ChunkCell> workMask,
                                   List<CorridorHint> corridorHints,
                                   Optional<PublicCityExitHint> publicCityExitHint,
                                   TraderSite primaryTrader,
                                   java.util.List<ExactTerrainDerivationIntent.CandidateZone> exactCandidateZones,
                                   Score score,
                                   WorkCounters workCounters) {
    }

    /**
     * Farthest-point sampling: the first pick is the top-ranked origin, and each later pick is the
     * unused origin whose Manhattan distance to its nearest picked origin is largest. For example,
     * after (0,0) is picked, a candidate at (0,16) beats one at (8,0).
     */
    private static <T> List<T> selectDiverseOrigins(List<T> rankedOrigins, int limit,
                                                    ToLongFunction<T> xCoordinate,
                                                    ToLongFunction<T> yCoordinate) {
        Objects.requireNonNull(rankedOrigins, "ranked coarse origins");
        require(limit >= 1, "Coarse origin-selection limit must be positive");
        // Duplicates are dropped, each keeping its first and best-ranked position.
        List<T> candidates = List.copyOf(new LinkedHashSet<>(rankedOrigins));
        if (candidates.size() <= limit) {
            return candidates;
        }
        ArrayList<T> selected = new ArrayList<>(limit);
        boolean[] used = new boolean[candidates.size()];
        // nearest[i] holds candidate i's distance to the closest selected origin and is lowered
        // after each pick, so each round needs only one pass over the list.
        long[] nearest = new long[candidates.size()];
        Arrays.fill(nearest, Long.MAX_VALUE);
        int next = 0;
        while (selected.size() < limit) {
            T chosen = candidates.get(next);
            selected.add(chosen);
            used[next] = true;
            // Stopping here skips a distance pass whose result would never be used.
            if (selected.size() == limit) {
                break;
            }
            // Starting below zero ensures that some unused candidate becomes next even when every
            // remaining distance is zero.
            long farthest = -1L;
            for (int index = 0; index < candidates.size(); index++) {
                if (used[index]) {
                    continue;
                }
                T candidate = candidates.get(index);
                long distance = Math.abs(xCoordinate.applyAsLong(candidate) - xCoordinate.applyAsLong(chosen))
                        + Math.abs(yCoordinate.applyAsLong(candidate) - yCoordinate.applyAsLong(chosen));
                nearest[index] = Math.min(nearest[index], distance);
                // A strict comparison keeps the earliest, better-ranked index when distances tie.
                if (nearest[index] > farthest) {
                    farthest = nearest[index];
                    next = index;
                }
            }
        }
        return List.copyOf(selected);
    }

    /**
     * Thins ranked external chunk origins to limit while keeping both standalone-safe and risky
     * origins represented, with each lane spread out by distance.
     */
    static List<TerracedCityRequirementSet.ChunkCell> selectMaterialBoundExternalOrigins(
            List<TerracedCityRequirementSet.ChunkCell> rankedExternalOrigins,
            Set<TerracedCityRequirementSet.ChunkCell> standaloneSafeOrigins,
            int limit) {
        Objects.requireNonNull(rankedExternalOrigins, "ranked material-bound external origins");
        Set<TerracedCityRequirementSet.ChunkCell> standaloneSafe =
                Set.copyOf(Objects.requireNonNull(standaloneSafeOrigins, "standalone-safe external origins"));
        require(limit >= 1, "Material-bound external origin-selection limit must be positive");
        List<TerracedCityRequirementSet.ChunkCell> candidates =
                List.copyOf(new LinkedHashSet<>(rankedExternalOrigins));
        // Every safe origin must also appear in the ranking, or it could never be selected.
        require(candidates.containsAll(standaloneSafe),
                "Standalone-safe origin is absent from ranked external origins");
        if (candidates.size() <= limit) {
            return candidates;
        }
        List<TerracedCityRequirementSet.ChunkCell> safeLane = candidates.stream()
                .filter(standaloneSafe::contains)
                .toList();
        List<TerracedCityRequirementSet.ChunkCell> riskLane = candidates.stream()
                .filter(origin -> !standaloneSafe.contains(origin))
                .toList();
        // With one lane empty or a single slot, no split is made: all candidates are spread when
        // none is safe, and otherwise only safe origins are used, so a single slot never goes to a
        // risky origin.
        if (safeLane.isEmpty() || riskLane.isEmpty() || limit == 1) {
            return safeLane.isEmpty()
                    ? selectDiverseOrigins(candidates, limit)
                    : selectDiverseOrigins(safeLane, limit);
        }
        // The safe lane gets the rounded-up half: limit 5 gives 3 safe and 2 risky slots, and
        // limit 2 gives 1 and 1.
        int safeQuota = Math.addExact(limit, 1) / 2;
        int riskQuota = limit - safeQuota;
        ArrayList<TerracedCityRequirementSet.ChunkCell> selected = new ArrayList<>(limit);
        selected.addAll(selectDiverseOrigins(safeLane, Math.min(safeQuota, safeLane.size())));
        selected.addAll(selectDiverseOrigins(riskLane, Math.min(riskQuota, riskLane.size())));
        // When a lane was shorter than its quota, the remaining slots are filled from any origin
        // not yet chosen.
        appendDiverseRemainder(candidates, selected, limit);
        return List.copyOf(selected);
    }

    /**
     * Adds unchosen candidates one at a time until limit is reached, each time taking the one
     * farthest, by Manhattan distance over x and z, from its nearest selected origin; ties keep
     * rank order.
     */
    private static void appendDiverseRemainder(List<TerracedCityRequirementSet.ChunkCell> candidates,
                                               List<TerracedCityRequirementSet.ChunkCell> selected,
                                               int limit) {
        ArrayList<TerracedCityRequirementSet.ChunkCell> remainder =
                new ArrayList<>(candidates.stream().filter(origin -> !selected.contains(origin)).toList());
        while (selected.size() < limit && !remainder.isEmpty()) {
            TerracedCityRequirementSet.ChunkCell next = remainder.getFirst();
            // With nothing selected, every distance is Long.MAX_VALUE, which never exceeds this
            // start, so the first remaining candidate is taken.
            long bestDistance = selected.isEmpty() ? Long.MAX_VALUE : -1L;
            for (TerracedCityRequirementSet.ChunkCell candidate : remainder) {
                // Widening to long keeps the coordinate differences from overflowing int.
                long distance = selected.stream().mapToLong(chosen ->
                        Math.abs((long) candidate.x() - chosen.x())
                                + Math.abs((long) candidate.z() - chosen.z())).min()
                        .orElse(Long.MAX_VALUE);
                if (distance > bestDistance) {
                    next = candidate;
                    bestDistance = distance;
                }
            }
            selected.add(next);
            remainder.remove(next);
        }
    }

    /**
     * Options that share the same origin bounds share a round-robin lane.
     */
    private static List<UnboundTraderCandidate> selectMaterialBoundExternalOptions(
            List<UnboundTraderCandidate> rankedOptions,
            Predicate<UnboundTraderCandidate> standaloneSafe,
            int limit) {
        return selectBoundedExternalOptionLanes(
                rankedOptions,
                standaloneSafe,
                candidate -> candidate.origin().bounds(),
                limit);
    }

    /**
     * Uses the same safe/risky split as for chunk origins, but without deduplication and with
     * round-robin across origin keys instead of distance. This way distinct origins are covered
     * before a second option from the same origin.
     */
    static <T, K> List<T> selectBoundedExternalOptionLanes(List<T> rankedOptions,
                                                            Predicate<T> standaloneSafe,
                                                            Function<T, K> originKey,
                                                            int limit) {
        Objects.requireNonNull(rankedOptions, "ranked material-bound external options");
        Objects.requireNonNull(standaloneSafe, "standalone material-fit classifier");
        Objects.requireNonNull(originKey, "material-bound external option origin key");
        require(limit >= 1, "Material-bound external option limit must be positive");
        // A list that already fits is returned unchanged, in rank order.
        if (rankedOptions.size() <= limit) {
            return List.copyOf(rankedOptions);
        }
        ArrayList<T> safeLane = new ArrayList<>();
        ArrayList<T> riskLane = new ArrayList<>();
        for (T candidate : rankedOptions) {
            (standaloneSafe.test(candidate) ? safeLane : riskLane).add(candidate);
        }
        if (limit == 1 && !safeLane.isEmpty()) {
            // A single slot always goes to the best standalone-safe option.
            return List.of(safeLane.getFirst());
        }
        // This branch also handles limit 1 when nothing is safe, taking the top risky option.
        if (safeLane.isEmpty() || riskLane.isEmpty()) {
            return roundRobinExternalOptions(safeLane.isEmpty() ? riskLane : safeLane, originKey, limit);
        }

        // Same rounded-up split as for chunk origins: limit 4 gives 2 safe and 2 risky slots.
        int safeQuota = Math.addExact(limit, 1) / 2;
        int riskQuota = limit - safeQuota;
        ArrayList<T> selected = new ArrayList<>(limit);
        selected.addAll(roundRobinExternalOptions(safeLane, originKey, Math.min(safeQuota, safeLane.size())));
        selected.addAll(roundRobinExternalOptions(riskLane, originKey, Math.min(riskQuota, riskLane.size())));
        // Any shortfall from a thin lane is filled with the best-ranked options not yet chosen,
        // whether safe or not.
        for (T candidate : rankedOptions) {
            if (selected.size() >= limit) {
                break;
            }
            if (!selected.contains(candidate)) {
                selected.add(candidate);
            }
        }
        return List.copyOf(selected);
    }

    /**
     * Groups options by origin key in the order each key first appears, then takes the depth-th
     * option of every group in turn. Ranked keys A, A, B with limit 3 give A's first, B's first,
     * then A's second.
     */
    private static <T, K> List<T> roundRobinExternalOptions(List<T> rankedOptions,
                                                             Function<T, K> originKey,
                                                             int limit) {
        // A zero quota yields nothing, without any grouping work.
        if (limit == 0) {
            return List.of();
        }
        LinkedHashMap<K, ArrayList<T>> lanes = new LinkedHashMap<>();
        for (T candidate : rankedOptions) {
            lanes.computeIfAbsent(originKey.apply(candidate), ignored -> new ArrayList<>()).add(candidate);
        }
        ArrayList<T> selected = new ArrayList<>(limit);
        int depth = 0;
        while (selected.size() < limit) {
            boolean selectedFromDepth = false;
            for (List<T> lane : lanes.values()) {
                if (depth >= lane.size()) {
                    continue;
                }
                selected.add(lane.get(depth));
                selectedFromDepth = true;
                if (selected.size() == limit) {
                    break;
                }
            }
            // A full pass that adds nothing means limit exceeds the number of options; callers cap
            // the limit at the lane size.
            require(selectedFromDepth, "Material-bound external option lane exhausted before its bounded quota");
            depth++;
        }
        return List.copyOf(selected);
    }

    /**
     * True when every coarse sample under the pad is present, fully known, of the basis biome,
     * unprotected and dry.
     */
    static boolean coarsePadFactsUsable(TerracedCityPlanningBasis basis, SurfaceMesh mesh, BlockRect bounds,
                                        MutableWork work) {
        return coarsePadHeightSpan(basis, mesh, bounds, work) >= 0L;
    }

    /**
     * Returns the difference between the highest and lowest sampled first free Y under the pad, or
     * -1 after recording the first rejection. The checks run in a fixed order, so a sample that is
     * both protected and wet is reported as protected.
     */
    static long coarsePadHeightSpan(TerracedCityPlanningBasis basis, SurfaceMesh mesh, BlockRect bounds,
                                    MutableWork work) {
        int step = 8;
        int minHeight = Integer.MAX_VALUE;
        int maxHeight = Integer.MIN_VALUE;
        // Both loops run from the aligned start to the aligned cell that holds the last block, so
        // a pad edge falling mid-cell still gets that cell's sample.
        for (long x = alignDown(bounds.minX(), step); x <= alignDown(bounds.maxXExclusive() - 1, step); x += step) {
            for (long z = alignDown(bounds.minZ(), step); z <= alignDown(bounds.maxZExclusive() - 1, step); z += step) {
                work.visit();
                SurfaceMesh.Sample sample = mesh.exactSample((int) x, (int) z).orElse(null);
                RejectionReason rejection = null;
                if (sample == null) {
                    rejection = RejectionReason.MISSING_COARSE_SAMPLE;
                } else {
                    SurfaceFacts facts = sample.facts();
                    if (!facts.firstFreeY().isKnown() || !facts.biomeId().isKnown()
                            || !facts.hydrology().isKnown() || !facts.protection().isKnown()) {
                        rejection = RejectionReason.UNKNOWN_TERRAIN_FACT;
                    } else if (!basis.biomeId().equals(facts.biomeId().requireKnown())) {
                        rejection = RejectionReason.BIOME_MISMATCH;
                    } else if (facts.protection().requireKnown() != SurfaceFacts.Protection.CLEAR) {
                        rejection = RejectionReason.PROTECTED_TERRAIN;
                    } else if (facts.hydrology().requireKnown() != SurfaceFacts.Hydrology.DRY) {
                        rejection = RejectionReason.WET_PAD;
                    }
                }
                if (rejection != null) {
                    work.reject(rejection);
                    return -1L;
                }
                // Reached only for a non-null sample, because every null sample sets a rejection
                // and returns.
                int height = sample.facts().firstFreeY().requireKnown();
                minHeight = Math.min(minHeight, height);
                maxHeight = Math.max(maxHeight, height);
            }
        }
        return Math.subtractExact((long) maxHeight, minHeight);
    }

    /**
     * Returns candidate levelling heights for the pad, cheapest first, or an empty list once a
     * sample, the rim or the height range is rejected; each rejection is recorded in work. Heights
     * come from a range limited by the cut and fill caps and by wall height against the rim,
     * starting at the area-weighted median.
     */
    private static List<TerrainAssessment> assess(TerracedCityPlanningBasis basis, SurfaceMesh mesh,
                                                  BlockRect bounds, MutableWork work) {
        ArrayList<HeightCell> cells = new ArrayList<>();
        long firstCellX = alignDown(bounds.minX(), 8);
        long firstCellZ = alignDown(bounds.minZ(), 8);
        long lastCellX = alignDown(bounds.maxXExclusive() - 1, 8);
        long lastCellZ = alignDown(bounds.maxZExclusive() - 1, 8);
        for (long x = firstCellX; x <= lastCellX; x += 8L) {
            for (long z = firstCellZ; z <= lastCellZ; z += 8L) {
                work.visit();
                SurfaceMesh.Sample sample = mesh.exactSample((int) x, (int) z).orElse(null);
                if (sample == null) {
                    work.reject(RejectionReason.MISSING_COARSE_SAMPLE);
                    return List.of();
                }
                SurfaceFacts facts = sample.facts();
                if (!facts.firstFreeY().isKnown() || !facts.biomeId().isKnown()
                        || !facts.hydrology().isKnown() || !facts.protection().isKnown()) {
                    work.reject(RejectionReason.UNKNOWN_TERRAIN_FACT);
                    return List.of();
                }
                if (!basis.biomeId().equals(facts.biomeId().requireKnown())) {
                    work.reject(RejectionReason.BIOME_MISMATCH);
                    return List.of();
                }
                if (facts.protection().requireKnown() != SurfaceFacts.Protection.CLEAR) {
                    work.reject(RejectionReason.PROTECTED_TERRAIN);
                    return List.of();
                }
                if (facts.hydrology().requireKnown() != SurfaceFacts.Hydrology.DRY) {
                    work.reject(RejectionReason.WET_PAD);
                    return List.of();
                }
                // The cell footprint is clipped to the pad, so edge cells that are only partly
                // covered count only their overlapping blocks.
                int cellMaxX = Math.addExact((int) x, 8);
                int cellMaxZ = Math.addExact((int) z, 8);
                int widthBlocks = Math.subtractExact(Math.min(bounds.maxXExclusive(), cellMaxX),
                        Math.max(bounds.minX(), (int) x));
                int depthBlocks = Math.subtractExact(Math.min(bounds.maxZExclusive(), cellMaxZ),
                        Math.max(bounds.minZ(), (int) z));
                require(widthBlocks > 0 && depthBlocks > 0, "Coarse sample cell does not intersect its assessed pad");
                cells.add(new HeightCell(facts.firstFreeY().requireKnown(), widthBlocks, depthBlocks));
            }
        }
        require(!cells.isEmpty(), "Coarse pad assessment has no sampled terrain");
        List<Integer> rimHeights = coarseRimHeights(mesh, bounds, work);
        if (rimHeights == null) {
            return List.of();
        }
        cells.sort(Comparator.comparingInt(HeightCell::height));
        long cellArea = 0L;
        for (HeightCell cell : cells) {
            cellArea = Math.addExact(cellArea, cell.area());
        }
        // The clipped cells must tile the pad exactly, because the weighted median and the volumes
        // rely on that.
        require(cellArea == Math.multiplyExact((long) bounds.widthBlocks(), bounds.depthBlocks()),
                "Coarse sample-cell area does not close over the pad");
        // Area-weighted median: walking cells in height order, it is the first cell whose running
        // area reaches half the total, rounded up. Areas 64, 64 and 32 at heights 10, 12 and 15
        // give a target of 80, which is reached at the second cell, so the median is 12.
        long weightedCenter = (cellArea + 1L) / 2L;
        long seen = 0L;
        int median = cells.getLast().height();
        for (HeightCell cell : cells) {
            seen = Math.addExact(seen, cell.area());
            if (seen >= weightedCenter) {
                median = cell.height();
                break;
            }
        }
        TerrainOptimizationPolicy.Limits terrain = basis.terrainOptimizationPolicy().limits();
        int lowerCap = Math.min(terrain.maxCutDepth(), basis.cityPolicy().terrain().maxCutDepth());
        int upperCap = Math.min(terrain.maxFillDepth(), basis.cityPolicy().terrain().maxFillDepth());
        int retainingHeight = terrain.maxWallHeight();
        // The lowest height that keeps the highest cell within the cut cap, and the highest that
        // keeps the lowest cell within the fill cap; cells from 10 to 15 with both caps at 3 give
        // 12 to 13.
        long minimumHeight = (long) cells.getLast().height() - lowerCap;
        long maximumHeight = (long) cells.getFirst().height() + upperCap;
        // The surface must also stay within one wall height of every rim sample: no lower than the
        // highest rim minus the wall, and no higher than the lowest rim plus the wall.
        long rimMinimum = (long) rimHeights.getLast() - retainingHeight;
        long rimMaximum = (long) rimHeights.getFirst() + retainingHeight;
        long feasibleMinimum = Math.max(minimumHeight, rimMinimum);
        long feasibleMaximum = Math.min(maximumHeight, rimMaximum);
        if (feasibleMinimum > feasibleMaximum) {
            // An empty cut/fill range is reported as such; otherwise it was the rim that emptied
            // the range.
            work.reject(minimumHeight > maximumHeight
                    ? RejectionReason.CUT_FILL_LIMIT
                    : RejectionReason.UNSTAGGERED_COARSE_PAD_RIM);
            return List.of();
        }
        // Clamps the median into the feasible range.
        int right = Math.toIntExact(Math.max(feasibleMinimum, Math.min(feasibleMaximum, median)));
        LinkedHashSet<Integer> candidates = new LinkedHashSet<>();
        candidates.add(right);
        int distance = 1;
        // Adds heights outward from the clamped median, lower before upper at each distance, until
        // the per-origin count is reached or both ends are passed. A median of 12 in the range 10
        // to 15 with a count of 4 gives 12, 11, 13, 10.
        while (candidates.size() < terrain.maxHeightsPerOrigin()
                && ((long) right - distance >= feasibleMinimum || (long) right + distance <= feasibleMaximum)) {
            long lower = (long) right - distance;
            if (lower >= feasibleMinimum) {
                candidates.add(Math.toIntExact(lower));
            }
            long upper = (long) right + distance;
            if (candidates.size() < terrain.maxHeightsPerOrigin() && upper <= feasibleMaximum) {
                candidates.add(Math.toIntExact(upper));
            }
            distance++;
        }

        ArrayList<TerrainAssessment> assessments = new ArrayList<>();
        for (int candidate : candidates) {
            work.evaluate();
            TerrainAssessment assessment = scoreTerrain(basis, cells, candidate);
            if (assessment == null) {
                // A height inside the per-cell caps can still exceed the total cut, fill or
                // gross-form limits.
                work.reject(RejectionReason.CUT_FILL_LIMIT);
            } else {
                assessments.add(assessment);
            }
        }
        // Equal scores prefer the lower surface.
        assessments.sort(Comparator.comparingLong(TerrainAssessment::weightedScore)
                .thenComparingInt(TerrainAssessment::surfaceY));
        return List.copyOf(assessments);
    }

    /**
     * Samples the grid points one cell beyond each pad edge, next to each sampled row and column,
     * and returns the lowest and highest first free Y among them, or null after recording a
     * rejection. Only the height must be known here; biome, water and protection are not checked
     * on the rim.
     */
    private static List<Integer> coarseRimHeights(SurfaceMesh mesh, BlockRect bounds, MutableWork work) {
        int step = 8;
        int firstX = alignDown(bounds.minX(), step);
        int lastX = alignDown(bounds.maxXExclusive() - 1, step);
        int firstZ = alignDown(bounds.minZ(), step);
        int lastZ = alignDown(bounds.maxZExclusive() - 1, step);
        // Subtracting one before aligning picks the cell just outside the west edge even when minX
        // lies on a cell boundary, whereas maxXExclusive already lies outside.
        int outsideWest = alignDown(Math.subtractExact(bounds.minX(), 1), step);
        int outsideEast = alignDown(bounds.maxXExclusive(), step);
        int outsideNorth = alignDown(Math.subtractExact(bounds.minZ(), 1), step);
        int outsideSouth = alignDown(bounds.maxZExclusive(), step);
        // Points are sampled in the TreeSet's sort order; the corner points diagonal to the pad
        // are never added.
        TreeSet<SurfaceMesh.Point> rimPoints = new TreeSet<>();
        for (long z = firstZ; z <= lastZ; z += step) {
            // Each rim point is counted as a visit once when collected and again when sampled.
            work.visit();
            rimPoints.add(new SurfaceMesh.Point(outsideWest, (int) z));
            work.visit();
            rimPoints.add(new SurfaceMesh.Point(outsideEast, (int) z));
        }
        for (long x = firstX; x <= lastX; x += step) {
            work.visit();
            rimPoints.add(new SurfaceMesh.Point((int) x, outsideNorth));
            work.visit();
            rimPoints.add(new SurfaceMesh.Point((int) x, outsideSouth));
        }
        int minimumHeight = Integer.MAX_VALUE;
        int maximumHeight = Integer.MIN_VALUE;
        for (SurfaceMesh.Point point : rimPoints) {
            work.visit();
            SurfaceMesh.Sample sample = mesh.exactSample(point.x(), point.z()).orElse(null);
            if (sample == null) {
                work.reject(RejectionReason.MISSING_COARSE_SAMPLE);
                return null;
            }
            if (!sample.facts().firstFreeY().isKnown()) {
                work.reject(RejectionReason.UNKNOWN_TERRAIN_FACT);
                return null;
            }
            int height = sample.facts().firstFreeY().requireKnown();
            minimumHeight = Math.min(minimumHeight, height);
            maximumHeight = Math.max(maximumHeight, height);
        }
        // Lowest and highest rim height, in that order.
        return List.of(minimumHeight, maximumHeight);
    }

    /**
     * Scores levelling the given cells to proposedHeight, or returns null when any cell exceeds
     * its cut or fill cap or the totals exceed the policy limits.
     */
    private static TerrainAssessment scoreTerrain(TerracedCityPlanningBasis basis,
                                                  List<HeightCell> cells,
                                                  int proposedHeight) {
        TerrainOptimizationPolicy.Limits limits = basis.terrainOptimizationPolicy().limits();
        int lowerCap = Math.min(limits.maxCutDepth(), basis.cityPolicy().terrain().maxCutDepth());
        int upperCap = Math.min(limits.maxFillDepth(), basis.cityPolicy().terrain().maxFillDepth());
        long cut = 0L;
        long fill = 0L;
        long grossForm = 0L;
        long wallArea = 0L;
        long wallLength = 0L;
        long changed = 0L;
        for (HeightCell cell : cells) {
            // A positive delta means ground above the surface is cut; a negative delta means fill.
            int delta = cell.height() - proposedHeight;
            if (delta > lowerCap) {
                return null;
            }
            if (-delta > upperCap) {
                return null;
            }
            long volume = Math.multiplyExact(Math.abs((long) delta), cell.area());
            if (delta > 0) {
                cut = Math.addExact(cut, volume);
            }
            if (delta < 0) {
                fill = Math.addExact(fill, volume);
            }
            // Squared depth times area, so deep changes weigh more than wide, shallow ones.
            grossForm = Math.addExact(grossForm, Math.multiplyExact(Math.multiplyExact((long) delta, delta), cell.area()));
            if (delta != 0) {
                changed = Math.addExact(changed, cell.area());
                // A full 8 by 8 cell counts 8 here; such a cell 2 above the surface adds 16 to
                // wall area, 8 to wall length, 128 to cut and 256 to gross form.
                int perimeter = (cell.width() + cell.depth()) / 2;
                wallArea = Math.addExact(wallArea, Math.multiplyExact(Math.abs((long) delta), perimeter));
                wallLength = Math.addExact(wallLength, perimeter);
            }
        }
        if (cut > limits.maxTotalCut() || fill > limits.maxTotalFill() || grossForm > limits.maxGrossForm()) {
            return null;
        }
        long earthwork = Math.addExact(cut, fill);
        // balance measures how far cut and fill fail to offset each other.
        long balance = Math.abs(cut - fill);
        TerrainOptimizationPolicy.Weights weights = basis.terrainOptimizationPolicy().weights();
        // The score is the weighted sum of earthwork, imbalance, gross form and the two wall
        // measures.
        long score = addProduct(0L, earthwork, weights.earthwork());
        score = addProduct(score, balance, weights.balance());
        score = addProduct(score, grossForm, weights.grossForm());
        score = addProduct(score, wallArea, weights.wallArea());
        score = addProduct(score, wallLength, weights.wallLength());
        return new TerrainAssessment(proposedHeight, cut, fill, grossForm, wallArea, wallLength, changed, score);
    }

    /**
     * Applies the same total cut, fill and gross-form limits used for a single pad to the
     * accumulated state.
     */
    private static boolean withinGlobalEarthworkLimits(State state, TerrainOptimizationPolicy.Limits limits) {
        return state.cutVolume() <= limits.maxTotalCut()
                && state.fillVolume() <= limits.maxTotalFill()
                && state.grossForm() <= limits.maxGrossForm();
    }

    /**
     * Builds the preliminary road network from the state's placements and passes it, with the same
     * open-road checks, to the overload that finalizes with a network.
     */
    private static UnrankedReceipt finalizeState(TerracedCityPlanningBasis basis,
                                                 TerracedCatalogDemandReceipt catalogDemand,
                                                 CoarseSurfaceSurveyor.Result surveyorResult,
                                                 Optional<TerracedFootprintReadEnvelope> readEnvelope,
                                                 State state, MutableWork work,
                                                 OpenRoadChecks openRoadChecks) {
        return finalizeState(basis, catalogDemand, surveyorResult, readEnvelope, state, work,
                preliminaryNetwork(basis, surveyorResult, state.placements(), openRoadChecks), openRoadChecks);
    }
}
