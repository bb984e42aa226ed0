/*
 * Decides where natural cities go in a world split into square cells: each cell yields at most one
 * candidate city, derived from the world seed and the cell coordinates alone, and the candidates
 * whose footprints reach a query rectangle are returned. plan widens the query by the largest city
 * radius into a cell range and evaluates each cell through a per-call QueryContext. It keeps a
 * candidate only if no neighboring candidate closer than the minimum spacing outranks it, first by
 * deferral and then by hashed priority. The revision picks the evaluation: a single hashed anchor,
 * seeded anchors ranked by a few terrain samples, a full footprint survey, or a search over
 * planned sites costed by an external evaluator. Revision 2, 3 and planned-site results are cached
 * on the planner across queries and dropped whenever the seed, policy, capitals, probes or
 * evaluator change.
 */
package com.ixnovik.cities.natural.planning;

import com.ixnovik.cities.biome.DtcBiomeRole;
import com.ixnovik.cities.natural.model.NaturalBounds;
import com.ixnovik.cities.natural.model.NaturalCell;
import com.ixnovik.cities.natural.model.NaturalCity;
import com.ixnovik.cities.natural.model.NaturalCityPlan;
import com.ixnovik.cities.natural.model.NaturalCitySize;
import com.ixnovik.cities.natural.model.NaturalPoint;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Supplier;
import java.util.function.ToLongFunction;

/** Deterministic cell-based planner that places at most one natural city per cell. */
public final class NaturalCityPlanner {
    /**
     * Inclusive bound on block X and Z for anchors, stencil points and survey points; supported()
     * rejects anything beyond it, so every accepted coordinate also fits an int.
     */
    private static final int SUPPORTED_HORIZONTAL_LIMIT = 29_999_984;
    /**
     * Salts XORed into a cell or site key before mixing, so anchor X, anchor Z, size, priority and
     * the alternative-site coordinates each come from a separate hash of the same key; SITE_STEP
     * times the attempt number offsets the cell key for attempts one to three.
     */
    private static final long X_SALT = 0x632be59bd9b4e019L;
    private static final long Z_SALT = 0x8cb92baa3f3d8dd7L;
    private static final long SIZE_SALT = 0x94d049bb133111ebL;
    private static final long PRIORITY_SALT = 0xdb4f0b9175ae2165L;
    private static final long SITE_X_SALT = 3141592653589793238L;
    private static final long SITE_Z_SALT = 6276407230122972305L;
    private static final long SITE_STEP = -7046029254386353131L;
    /**
     * Seeded anchors tried per cell: attempt zero uses the cell key with X_SALT and Z_SALT, so it
     * lands on the single-anchor path's point, and later attempts use SITE_STEP-derived keys with
     * the SITE salts.
     */
    static final int MAX_SITE_ALTERNATIVES = 4;
    static final int TERRAIN_WITNESSES_PER_SITE = 3;
    static final int FINALIST_WITNESSES = 2;
    /**
     * Largest allowed gap between the highest and lowest foundation in a V3 footprint survey; a
     * larger gap rejects the anchor.
     */
    static final int FOOTPRINT_RELIEF_LIMIT_BLOCKS = 12;
    /** Half-width of each surveyed road-exit corridor. */
    static final int ROAD_EXIT_HALF_WIDTH_BLOCKS = 6;
    /** Length of each surveyed road-exit corridor beyond the city radius. */
    static final int ROAD_EXIT_OUTER_LENGTH_BLOCKS = 16;
    /** Maximum distinct terrain survey points per site. */
    static final int MAX_FOOTPRINT_TERRAIN_SAMPLES_PER_SITE = 4096;
    /** Grid points per axis in the planned-site lattice. */
    static final int PLANNED_SITE_AXIS_CANDIDATES = 7;
    /**
     * Four seeded anchors plus the 7 by 7 grid, 53 in all; plannedSiteCandidates throws if its
     * deduplicated set grows past this.
     */
    static final int MAX_PLANNED_SITE_CANDIDATES =
            4 + PLANNED_SITE_AXIS_CANDIDATES * PLANNED_SITE_AXIS_CANDIDATES;

    /**
     * Coarse site oracle: coarse costs rank the candidate sites and select a short list, and exact
     * costs decide among that list. {@code Long.MAX_VALUE} as a coarse cost marks an unusable site.
     */
    public interface CoarseSiteEvaluator {
        /** Starts prefetching for the given sites; the returned handle is run once ranking is done. */
        default Runnable prefetchCoarseSites(List<NaturalCity> orderedSites) {
            // Default handle does nothing, for evaluators without prefetching.
            return () -> {};
        }

        /**
         * evaluateCoarseSite passes Long.MAX_VALUE for the first shortlisted site and the current
         * best plus one afterwards; only a strictly lower cost replaces the selection, so any
         * result at or above the bound loses the same way.
         */
        long exactSiteCost(NaturalCity site, long bestKnownCost);

        /** Returns one exact cost per site, or null to fall back to {@link #exactSiteCost}. */
        default long[] exactSiteCosts(List<NaturalCity> orderedSites) {
            // With null, evaluateCoarseSite calls exactSiteCost once per shortlisted site; a
            // non-null array must hold one entry per site, in the given order, or planning fails.
            return null;
        }
    }

    /** Site evaluator that can stop early once a site can no longer win. */
    @FunctionalInterface
    public interface BoundedSiteEvaluator extends ToLongFunction<NaturalCity> {
        /** Returns the site's cost, which only needs to be exact while it is below {@code bestKnownCost}. */
        long applyAsLong(NaturalCity site, long bestKnownCost);

        /** Returns a previously published site for the cell, if any. */
        default Optional<PublishedSite> publishedSite(NaturalCell cell) {
            // Without an override no site is ever restored, so restoreOrEvaluatePlannedSite always
            // searches the cell.
            return Optional.empty();
        }

        /** Called when a cell's candidate loses its local conflict and the cell stays empty. */
        default void publishFinalEmpty(NaturalCity city, boolean deferred) {}

        /** Unbounded form of {@link #applyAsLong(NaturalCity, long)}. */
        @Override
        default long applyAsLong(NaturalCity site) {
            // Unbounded callers get an exact cost; evaluatePlannedSite uses this form for the
            // first site it costs.
            return applyAsLong(site, Long.MAX_VALUE);
        }
    }

    /** Site already published for a cell. */
    public record PublishedSite(NaturalCity city, boolean terrainDeferred, boolean finalEmpty) {
        /**
         * Shorthand for a published site not marked final-empty.
         */
        public PublishedSite(NaturalCity city, boolean terrainDeferred) {
            this(city, terrainDeferred, false);
        }

        /**
         * Rejects a null city; both flags are copied into the EvaluatedCandidate built when the
         * site is restored.
         */
        public PublishedSite {
            Objects.requireNonNull(city, "published city");
        }
    }

    /** Cost marking a site that cannot be built. */
    public static final long UNCONSTRUCTIBLE_SITE_COST = Long.MAX_VALUE;
    /**
     * Most sites with a coarse cost below Long.MAX_VALUE that evaluateCoarseSite passes on for
     * exact costing.
     */
    public static final int COARSE_CERTIFIED_SITES = 6;
    /** Score of a site whose terrain cannot be surveyed; large enough to lose without overflowing. */
    private static final long[] UNKNOWN_COARSE_SITE_SCORE = {
            2305843009213693951L,
            0L,
            2305843009213693951L,
            2305843009213693951L,
            0L
    };

    /**
     * Plans with revision 1, no terrain probe and no site evaluator.
     */
    public NaturalCityPlan plan(NaturalCityPlanningRequest request, NaturalCityPolicy policy) {
        return plan(request, policy, 1, null);
    }

    /**
     * Form without a planned-site evaluator; it fails for revisions that use planned sites,
     * because those require one.
     */
    public NaturalCityPlan plan(NaturalCityPlanningRequest request, NaturalCityPolicy policy,
            int plannerRevision, NaturalTerrainProbe terrainProbe) {
        return plan(request, policy, plannerRevision, terrainProbe, null);
    }

    /**
     * Checks the revision against its inputs, scans the widened cell range, and sorts both result
     * lists by cell. Non-deferred winners go to the dominant list and deferred ones to the
     * deferred list. NaturalCityPlanningException is thrown when the cell range, the evaluated
     * cell count or the result count exceeds the policy limits.
     */
    public NaturalCityPlan plan(NaturalCityPlanningRequest request, NaturalCityPolicy policy,
            int plannerRevision, NaturalTerrainProbe terrainProbe,
            ToLongFunction<NaturalCity> plannedSiteEvaluator) {
        Objects.requireNonNull(request, "request");
        Objects.requireNonNull(policy, "policy");
        if (!NaturalCityPlan.supportsPlannerRevision(plannerRevision)) {
            throw new IllegalArgumentException("Unsupported natural-city planner revision");
        }
        // Revisions that need terrain must get a probe; planned-site revisions must get a site
        // evaluator and all others must not, so a mismatched call fails before any cell is
        // evaluated.
        if (NaturalCityPlan.requiresTerrainProbe(plannerRevision)) {
            Objects.requireNonNull(terrainProbe, "V2/V3/V4 natural-city terrain probe");
        }
        if (NaturalCityPlan.usesPlannedSites(plannerRevision)) {
            Objects.requireNonNull(plannedSiteEvaluator, "V4 physical-layout site evaluator");
        } else if (plannedSiteEvaluator != null) {
            throw new IllegalArgumentException("Physical-layout site evaluation belongs only to planner revision four");
        }
        // The range covers every cell whose anchor could lie within the maximum radius of the
        // bounds; queryCells also rejects a range whose evaluation, conflict ring included, would
        // exceed the policy limit.
        QueryCells queryCells = queryCells(request.bounds(), policy);
        // One context per call: its cache and counters belong to this query alone, while the
        // revision caches on this planner are shared.
        QueryContext context = new QueryContext(request, policy, plannerRevision, terrainProbe,
                plannedSiteEvaluator);
        List<NaturalCity> dominant = new ArrayList<>();
        List<NaturalCity> deferred = new ArrayList<>();
        // X outer, Z inner; the scan order affects which cell first evaluates a shared neighbor
        // but not the sorted result.
        for (int x = queryCells.queryMinX(); x <= queryCells.queryMaxX(); x++) {
            for (int z = queryCells.queryMinZ(); z <= queryCells.queryMaxZ(); z++) {
                NaturalCell cell = new NaturalCell(x, z);
                // V4 skips cells whose largest possible footprint cannot reach the query.
                if (NaturalCityPlan.usesPlannedSites(plannerRevision)
                        && !cellCanReachQuery(request.worldSeed(), cell, policy, request.bounds())) {
                    continue;
                }
                // A cell whose planned sites cannot reach the query is skipped unless a site was
                // already published for it.
                if (NaturalCityPlan.usesPlannedSites(plannerRevision)
                        && !plannedSiteCandidatesCanReachQuery(request.worldSeed(), cell, policy, request.bounds())
                        && context.missingPublishedSite(cell)) {
                    continue;
                }
                // Results are cached in the context, so a cell already evaluated as an earlier
                // cell's neighbor is not evaluated again.
                Optional<EvaluatedCandidate> evaluated = context.evaluate(cell);
                if (evaluated.isEmpty()) {
                    continue;
                }
                NaturalCity candidate = evaluated.orElseThrow().city();
                // Computed once: planned-site revisions drop misses right away, while other
                // revisions run the conflict check first and drop misses afterwards.
                boolean intersectsQuery = footprintIntersects(candidate, request.bounds());
                // V4 ignores candidates whose footprint misses the query.
                if (NaturalCityPlan.usesPlannedSites(plannerRevision) && !intersectsQuery) {
                    continue;
                }
                // Cells already marked final-empty contribute nothing.
                if (evaluated.orElseThrow().finalEmpty()) {
                    continue;
                }
                // Published sites are restored as already decided and skip the spacing check;
                // every other candidate must outrank each neighbor within the spacing.
                if (!evaluated.orElseThrow().published() && !winsLocalConflict(evaluated.orElseThrow(), context, policy)) {
                    // A V4 candidate that loses its local conflict is marked final-empty once.
                    if (NaturalCityPlan.usesPlannedSites(plannerRevision)) {
                        EvaluatedCandidate localWinner = evaluated.orElseThrow();
                        // The candidate object is shared through the planner's V4 cache, so
                        // locking it and re-reading the volatile flag lets only one query report
                        // it as final-empty.
                        synchronized (localWinner) {
                            if (localWinner.finalEmpty()) {
                                continue;
                            }
                            if (plannedSiteEvaluator instanceof BoundedSiteEvaluator bounded) {
                                bounded.publishFinalEmpty(candidate, localWinner.deferred());
                            }
                            localWinner.markFinalEmpty();
                        }
                    }
                    continue;
                }
                if (!intersectsQuery) {
                    continue;
                }
                (evaluated.orElseThrow().deferred() ? deferred : dominant).add(candidate);
                // Checked after each add in long arithmetic; the first result past the maximum
                // aborts the whole query.
                if ((long) dominant.size() + deferred.size() > policy.maximumResultsPerQuery()) {
                    throw new NaturalCityPlanningException("Natural-city query exceeds maximum result count "
                            + policy.maximumResultsPerQuery());
                }
            }
        }
        // NaturalCell's natural order makes the lists independent of the scan order.
        dominant.sort(Comparator.comparing(NaturalCity::cell));
        deferred.sort(Comparator.comparing(NaturalCity::cell));
        return new NaturalCityPlan(plannerRevision, request.worldSeed(), request.bounds(),
                context.candidateCellsEvaluated, context.biomeProbeCalls, dominant, deferred);
    }

    /**
     * Scans the square of cells within the conflict cell radius around the candidate and loses to
     * the first evaluated neighbor whose anchor is strictly closer than the minimum spacing and
     * which has higher priority. A neighbor with no candidate, or far enough away, never blocks. A
     * neighbor that a third cell would itself block still counts here.
     */
    private static boolean winsLocalConflict(
            EvaluatedCandidate candidate, QueryContext context, NaturalCityPolicy policy) {
        int radius = policy.conflictCellRadius();
        long minimumSpacingSquared = square(policy.minimumCitySpacingBlocks());
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                if (dx == 0 && dz == 0) {
                    continue;
                }
                // addExact makes a cell at the int limit fail with an exception instead of
                // wrapping to the far side.
                NaturalCell neighboringCell = new NaturalCell(
                        Math.addExact(candidate.city().cell().x(), dx),
                        Math.addExact(candidate.city().cell().z(), dz));
                // V4 skips neighbors that cannot come within spacing or cannot win on stable priority.
                if (NaturalCityPlan.usesPlannedSites(context.revision)
                        && !cellCanConflict(candidate.city().anchor(), neighboringCell, policy)) {
                    continue;
                }
                if (NaturalCityPlan.usesPlannedSites(context.revision)
                        && stablePriorityProvesV4NeighborCannotWin(context.request.worldSeed(),
                                neighboringCell, candidate.city().cell(), candidate.deferred())) {
                    continue;
                }
                // Goes through the same per-query cache, so the neighbor counts once toward the
                // cell limit and is reused when the main loop reaches it.
                Optional<EvaluatedCandidate> neighbor = context.evaluate(neighboringCell);
                if (neighbor.isEmpty()) {
                    continue;
                }
                if (candidate.city().anchor().squaredDistanceTo(neighbor.orElseThrow().city().anchor())
                        >= minimumSpacingSquared) {
                    continue;
                }
                // One outranking neighbor within spacing is enough to drop the candidate, so the
                // scan stops there.
                if (hasHigherPriority(neighbor.orElseThrow(), candidate)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Takes the per-axis gap between the cell's block square and the query rectangle, zero where
     * they overlap, and compares it with the radius of the cell's size, so a false result means no
     * anchor in the cell could reach the bounds. Example: cell size 512 and cell x 1 span 512 to
     * 1023; bounds X 0 to 256 exclusive give dx = max(0, 512 - 255, 0 - 1023) = 257, which a
     * radius of 200 cannot reach.
     */
    static boolean cellCanReachQuery(
            long worldSeed, NaturalCell cell, NaturalCityPolicy policy, NaturalBounds bounds) {
        long cellLeftX = (long) cell.x() * policy.cellSizeBlocks();
        long cellTopZ = (long) cell.z() * policy.cellSizeBlocks();
        long cellRightX = cellLeftX + policy.cellSizeBlocks() - 1L;
        long cellBottomZ = cellTopZ + policy.cellSizeBlocks() - 1L;
        long dx = Math.max(0L, Math.max(cellLeftX - (bounds.maxXExclusive() - 1L),
                bounds.minX() - cellRightX));
        long dz = Math.max(0L, Math.max(cellTopZ - (bounds.maxZExclusive() - 1L),
                bounds.minZ() - cellBottomZ));
        long cellKey = cellKey(worldSeed, cell);
        NaturalCitySize size = selectSize(policy, mix64(cellKey ^ SIZE_SALT));
        long radius = policy.sizeRadiiBlocks().get(size);
        // The per-axis tests come first, so the squares are only formed once each gap is within
        // the radius.
        return dx <= radius && dz <= radius && dx * dx + dz * dz <= radius * radius;
    }

    /** True if the footprint of any planned V4 site of the cell could reach the query. */
    static boolean plannedSiteCandidatesCanReachQuery(
            long worldSeed, NaturalCell cell, NaturalCityPolicy policy, NaturalBounds bounds) {
        long cellKey = cellKey(worldSeed, cell);
        long originX = Math.multiplyExact((long) cell.x(), policy.cellSizeBlocks());
        long originZ = Math.multiplyExact((long) cell.z(), policy.cellSizeBlocks());
        NaturalCitySize size = selectSize(policy, mix64(cellKey ^ SIZE_SALT));
        int radius = policy.sizeRadiiBlocks().get(size);
        for (NaturalPoint site : plannedSiteCandidates(
                cellKey, originX, originZ, policy.cellSizeBlocks(), radius)) {
            if (footprintIntersects(site, radius, bounds)) {
                return true;
            }
        }
        return false;
    }

    /** Whether any anchor in the neighbor cell could lie closer to the candidate than the city spacing. */
    static boolean cellCanConflict(NaturalPoint candidate, NaturalCell neighbor, NaturalCityPolicy policy) {
        long size = policy.cellSizeBlocks();
        long neighborLeftX = neighbor.x() * size;
        long neighborTopZ = neighbor.z() * size;
        long neighborRightX = neighborLeftX + size - 1L;
        long neighborBottomZ = neighborTopZ + size - 1L;
        long dx = Math.max(0L, Math.max(neighborLeftX - candidate.x(), candidate.x() - neighborRightX));
        long dz = Math.max(0L, Math.max(neighborTopZ - candidate.z(), candidate.z() - neighborBottomZ));
        long spacing = policy.minimumCitySpacingBlocks();
        return dx < spacing && dz < spacing && dx * dx + dz * dz < spacing * spacing;
    }

    /**
     * A non-deferred candidate always outranks a deferred one; between two of the same kind the
     * stable hashed priority decides.
     */
    private static boolean hasHigherPriority(EvaluatedCandidate first, EvaluatedCandidate second) {
        int constructibility = compareConflictConstructibility(
                first.deferred(), second.deferred());
        if (constructibility != 0) {
            return constructibility > 0;
        }
        return hasHigherStablePriority(first.priority(), first.city().cell(),
                second.priority(), second.city().cell());
    }

    /**
     * Priorities compare as unsigned 64-bit values; on an exact tie the smaller cell wins, so of
     * two distinct cells exactly one outranks the other.
     */
    private static boolean hasHigherStablePriority(long firstPriority, NaturalCell firstCell,
            long secondPriority, NaturalCell secondCell) {
        int byPriority = Long.compareUnsigned(firstPriority, secondPriority);
        return byPriority > 0 || byPriority == 0 && firstCell.compareTo(secondCell) < 0;
    }

    /** Positive when only the second candidate is deferred, negative when only the first is. */
    static int compareConflictConstructibility(boolean firstDeferred, boolean secondDeferred) {
        // Example: first not deferred and second deferred give Boolean.compare(true, false) = 1,
        // so the first wins.
        return Boolean.compare(secondDeferred, firstDeferred);
    }

    /** A non-deferred candidate that the neighbor does not outrank on stable priority cannot lose to it. */
    static boolean stablePriorityProvesV4NeighborCannotWin(
            long worldSeed, NaturalCell neighbor, NaturalCell candidate, boolean candidateDeferred) {
        // cellPriority equals the priority every evaluation path stores, so the neighbor can be
        // ranked without evaluating it. With a non-deferred candidate the neighbor cannot win on
        // deferral, which leaves only stable priority. A deferred candidate is never settled here,
        // because any non-deferred neighbor would beat it.
        return !candidateDeferred && !hasHigherStablePriority(
                cellPriority(worldSeed, neighbor), neighbor,
                cellPriority(worldSeed, candidate), candidate);
    }

    /**
     * Widens the bounds by the maximum radius and converts them to cells with floorDiv, so
     * negative coordinates round down. The limit counts a conflict ring of radius cells on each
     * side, which winsLocalConflict may also evaluate. Example: bounds X 0 to 256 exclusive,
     * maximum radius 128 and cell size 512 give cells floorDiv(-128, 512) = -1 to floorDiv(383,
     * 512) = 0; with conflict radius 1 each axis counts 2 + 2 = 4 cells.
     */
    private static QueryCells queryCells(NaturalBounds bounds, NaturalCityPolicy policy) {
        long maxRadius = policy.maximumRadiusBlocks();
        long size = policy.cellSizeBlocks();
        int minCellX = Math.toIntExact(Math.floorDiv(bounds.minX() - maxRadius, size));
        int minCellZ = Math.toIntExact(Math.floorDiv(bounds.minZ() - maxRadius, size));
        int maxCellX = Math.toIntExact(Math.floorDiv(
                bounds.maxXExclusive() - 1L + maxRadius, size));
        int maxCellZ = Math.toIntExact(Math.floorDiv(
                bounds.maxZExclusive() - 1L + maxRadius, size));
        int radius = policy.conflictCellRadius();
        long evaluated = Math.multiplyExact(
                Math.addExact((long) maxCellX - minCellX + 1L, 2L * radius),
                Math.addExact((long) maxCellZ - minCellZ + 1L, 2L * radius));
        if (evaluated > policy.maximumCandidateCellsPerQuery()) {
            throw new NaturalCityPlanningException("Natural-city query requires "
                    + evaluated + " candidate cells; maximum is "
                    + policy.maximumCandidateCellsPerQuery());
        }
        return new QueryCells(minCellX, minCellZ, maxCellX, maxCellZ);
    }

    /**
     * Reduces the hash to a selector below the total weight with an unsigned remainder, then walks
     * the sizes in enum order, adding each weight until the selector falls below the running sum.
     * Example: weights 3, 2 and 1 with selector 4 pass the bound 3 and stop at the second bound,
     * 5. The AssertionError is reached only when the listed weights add up to less than
     * totalSizeWeight.
     */
    private static NaturalCitySize selectSize(NaturalCityPolicy policy, long sizeHash) {
        int selector = (int) Long.remainderUnsigned(sizeHash, policy.totalSizeWeight());
        int upperBound = 0;
        for (NaturalCitySize size : NaturalCitySize.values()) {
            upperBound = Math.addExact(upperBound, policy.sizeWeights().get(size));
            if (selector < upperBound) {
                return size;
            }
        }
        throw new AssertionError("Natural-city size weights did not select a class");
    }

    /**
     * Uses the city's own anchor and radius, so each size is tested with its real footprint.
     */
    private static boolean footprintIntersects(NaturalCity city, NaturalBounds bounds) {
        return footprintIntersects(city.anchor(), city.radiusBlocks(), bounds);
    }

    /**
     * Clamps the anchor into the inclusive bounds to get the nearest block, then compares the
     * squared distance with the squared radius; an anchor inside the bounds gives zero. Example:
     * anchor (300, 50) with bounds 0 to 256 exclusive on both axes clamps to (255, 50), and 45
     * squared = 2025 exceeds radius 40 squared = 1600.
     */
    private static boolean footprintIntersects(NaturalPoint anchor, int radius, NaturalBounds bounds) {
        // Nearest point of the bounds to the anchor.
        long clampedX = Math.max(bounds.minX(),
                Math.min(bounds.maxXExclusive() - 1L, (long) anchor.x()));
        long clampedZ = Math.max(bounds.minZ(),
                Math.min(bounds.maxZExclusive() - 1L, (long) anchor.z()));
        long dx = (long) anchor.x() - clampedX;
        long dz = (long) anchor.z() - clampedZ;
        return Math.addExact(Math.multiplyExact(dx, dx), Math.multiplyExact(dz, dz))
                <= square(radius);
    }

    private static boolean supported(long value) {
        return value >= -SUPPORTED_HORIZONTAL_LIMIT && value <= SUPPORTED_HORIZONTAL_LIMIT;
    }

    /**
     * Mixes the seed with x, then folds in z rotated into the upper half and mixes again;
     * toUnsignedLong stops a negative coordinate from sign-extending across the other half.
     */
    private static long cellKey(long worldSeed, NaturalCell cell) {
        long value = mix64(worldSeed ^ Integer.toUnsignedLong(cell.x()));
        // Rotation and XOR make cell(x,z) and cell(z,x) different keys.
        return mix64(value ^ Long.rotateLeft(Integer.toUnsignedLong(cell.z()), 32));
    }

    /**
     * This is the same value every evaluation path stores as EvaluatedCandidate priority, so an
     * unevaluated neighbor can still be ranked.
     */
    static long cellPriority(long worldSeed, NaturalCell cell) {
        return mix64(cellKey(worldSeed, cell) ^ PRIORITY_SALT);
    }

    /**
     * Spreads every input bit over the result with xor-shifts and constant multipliers; every
     * anchor, size, priority and key here comes from it, so plans depend only on the seed and the
     * cell coordinates.
     */
    private static long mix64(long value) {
        value = (value ^ (value >>> 30)) * 0xbf58476d1ce4e5b9L;
        value = (value ^ (value >>> 27)) * 0x94d049bb133111ebL;
        return value ^ (value >>> 31);
    }

    /**
     * Widens before multiplying and fails on overflow.
     */
    private static long square(int value) {
        return Math.multiplyExact((long) value, value);
    }

    /**
     * Lexicographic order on wet sample count, then relief (highest minus lowest foundation), then
     * summed deviation; lower is better, and the first foundation in slot 4 is ignored. Example:
     * {0, 60, 64, 5} against {0, 62, 63, 9} ties on 0, then compares relief 4 with 1, so the
     * second is better despite its larger deviation.
     */
    private static int compareSiteScores(long[] first, long[] second) {
        long[] firstKey = {first[0], first[2] - first[1], first[3]};
        long[] secondKey = {second[0], second[2] - second[1], second[3]};
        for (int i = 0; i < firstKey.length; i++) {
            int comparison = Long.compare(firstKey[i], secondKey[i]);
            if (comparison != 0) {
                return comparison;
            }
        }
        return 0;
    }

    /**
     * Entry limit for each of the three revision caches.
     */
    private static final int MAX_CACHED_CELLS = 4096;
    /**
     * Access-ordered, so the first key in iteration order is the least recently used one, which is
     * what eviction removes.
     */
    private final Map<NaturalCell, Optional<EvaluatedCandidate>> v2Cells = new LinkedHashMap<>(256, 0.75F, true);
    /**
     * Inputs the V2 cache was filled for; any mismatch clears the map. Seed, policy and capital
     * list compare by value, probes by identity.
     */
    private long cachedSeed;
    private NaturalCityPolicy cachedPolicy;
    private List<NaturalPoint> cachedCapitals;
    private NaturalBiomeProbe cachedBiome;
    private NaturalTerrainProbe cachedTerrain;
    private final Map<NaturalCell, Optional<EvaluatedCandidate>> v3Cells = new LinkedHashMap<>(256, 0.75F, true);
    private long cachedV3Seed;
    private NaturalCityPolicy cachedV3Policy;
    private List<NaturalPoint> cachedV3Capitals;
    private NaturalBiomeProbe cachedV3Biome;
    private NaturalTerrainProbe cachedV3Terrain;
    /**
     * Futures let concurrent queries for one cell wait on a single evaluation.
     */
    private final Map<NaturalCell, CompletableFuture<Optional<EvaluatedCandidate>>> v4Cells =
            new LinkedHashMap<>(256, 0.75F, true);
    private long cachedV4Seed;
    private NaturalCityPolicy cachedV4Policy;
    private List<NaturalPoint> cachedV4Capitals;
    private NaturalBiomeProbe cachedV4Biome;
    private NaturalTerrainProbe cachedV4Terrain;
    /**
     * Part of the V4 binding, so switching evaluators clears every cached V4 decision.
     */
    private ToLongFunction<NaturalCity> cachedV4SiteEvaluator;

    /** Returns the cached V2 result for the cell, or null; rebinds the cache when the inputs changed. */
    private synchronized Optional<EvaluatedCandidate> cachedV2Cell(
            NaturalCityPlanningRequest request, NaturalCityPolicy policy,
            NaturalTerrainProbe terrainProbe, NaturalCell cell) {
        // Clears and rebinds under the lock before reading, so a lookup never returns a result
        // computed for other inputs.
        if (!sameV2Binding(request, policy, terrainProbe)) {
            v2Cells.clear();
            cachedSeed = request.worldSeed();
            cachedPolicy = policy;
            cachedCapitals = request.capitalAnchors();
            cachedBiome = request.biomeProbe();
            cachedTerrain = terrainProbe;
        }
        return v2Cells.get(cell);
    }

    /**
     * V2 evaluation runs between cachedV2Cell and this call without the lock, so two threads may
     * evaluate the same cell; the later put wins.
     */
    private synchronized void cacheV2Cell(NaturalCityPlanningRequest request,
            NaturalCityPolicy policy, NaturalTerrainProbe terrainProbe, NaturalCell cell,
            Optional<EvaluatedCandidate> evaluated) {
        if (!sameV2Binding(request, policy, terrainProbe)) {
            return; // The cache was rebound to other inputs while this cell was evaluated.
        }
        // Evicts the least recently used entry only when a new key enters a full map; replacing an
        // existing key keeps the size.
        if (!v2Cells.containsKey(cell) && v2Cells.size() == MAX_CACHED_CELLS) {
            v2Cells.remove(v2Cells.keySet().iterator().next());
        }
        v2Cells.put(cell, evaluated);
    }

    /**
     * Probes compare by identity, so a new probe object clears the cache even if it would give the
     * same answers.
     */
    private boolean sameV2Binding(NaturalCityPlanningRequest request,
            NaturalCityPolicy policy, NaturalTerrainProbe terrainProbe) {
        return cachedSeed == request.worldSeed()
                && policy.equals(cachedPolicy)
                && request.capitalAnchors().equals(cachedCapitals)
                && request.biomeProbe() == cachedBiome
                && terrainProbe == cachedTerrain;
    }

    /**
     * Entry count, read under the lock.
     */
    synchronized int cachedV2CellCount() { return v2Cells.size(); }

    /** Returns the cached V3 result for the cell, or computes and caches it under the planner's lock. */
    private synchronized Optional<EvaluatedCandidate> cachedV3CellOrCompute(
            NaturalCityPlanningRequest request, NaturalCityPolicy policy,
            NaturalTerrainProbe terrainProbe, NaturalCell cell,
            Supplier<Optional<EvaluatedCandidate>> evaluator) {
        // Unlike V2, the evaluator below runs while holding the planner's lock, so V3 evaluations
        // on one planner run one at a time and are never duplicated.
        if (!sameV3Binding(request, policy, terrainProbe)) {
            v3Cells.clear();
            cachedV3Seed = request.worldSeed();
            cachedV3Policy = policy;
            cachedV3Capitals = request.capitalAnchors();
            cachedV3Biome = request.biomeProbe();
            cachedV3Terrain = terrainProbe;
        }
        Optional<EvaluatedCandidate> cached = v3Cells.get(cell);
        if (cached != null) {
            return cached;
        }
        // A null result fails here, before anything is cached.
        Optional<EvaluatedCandidate> evaluated =
                Objects.requireNonNull(evaluator.get(), "V3 natural-city cell result");
        if (!v3Cells.containsKey(cell) && v3Cells.size() == MAX_CACHED_CELLS) {
            v3Cells.remove(v3Cells.keySet().iterator().next());
        }
        v3Cells.put(cell, evaluated);
        return evaluated;
    }

    private boolean sameV3Binding(NaturalCityPlanningRequest request,
            NaturalCityPolicy policy, NaturalTerrainProbe terrainProbe) {
        return cachedV3Seed == request.worldSeed()
                && policy.equals(cachedV3Policy)
                && request.capitalAnchors().equals(cachedV3Capitals)
                && request.biomeProbe() == cachedV3Biome
                && terrainProbe == cachedV3Terrain;
    }

    synchronized int cachedV3CellCount() { return v3Cells.size(); }

    /**
     * Single-flight V4 cache: one caller computes a cell while others wait on its future;
     * failures are rethrown to every waiter and not kept in the cache.
     */
    private Optional<EvaluatedCandidate> cachedV4CellOrCompute(
            NaturalCityPlanningRequest request, NaturalCityPolicy policy,
            NaturalTerrainProbe terrainProbe, ToLongFunction<NaturalCity> siteEvaluator,
            NaturalCell cell, Supplier<Optional<EvaluatedCandidate>> evaluator) {
        // The lock covers only rebinding and lookup; the first caller to find no future installs
        // one and becomes the owner, which evaluates outside the lock.
        CompletableFuture<Optional<EvaluatedCandidate>> future;
        boolean owner;
        synchronized (this) {
            if (!sameV4Binding(request, policy, terrainProbe, siteEvaluator)) {
                v4Cells.clear();
                cachedV4Seed = request.worldSeed();
                cachedV4Policy = policy;
                cachedV4Capitals = request.capitalAnchors();
                cachedV4Biome = request.biomeProbe();
                cachedV4Terrain = terrainProbe;
                cachedV4SiteEvaluator = siteEvaluator;
            }
            future = v4Cells.get(cell);
            owner = future == null;
            if (owner) {
                future = new CompletableFuture<>();
                v4Cells.put(cell, future);
            }
        }
        if (owner) {
            // Tracing is on when this system property is true; the log gives the cell's outcome,
            // its anchor and the elapsed milliseconds.
            boolean trace = Boolean.getBoolean("dtc.cities.traceAdditionalCityWork");
            long started = trace ? System.nanoTime() : 0L;
            try {
                Optional<EvaluatedCandidate> value =
                        Objects.requireNonNull(evaluator.get(), "V4 natural-city cell result");
                if (started != 0L) {
                    LogUtils.getLogger().info(
                            "DTC_V4_REGION_DECISION cell={} outcome={} anchor={} elapsed_ms={}",
                            cell, value.map(candidate -> candidate.published() ? "PERSISTED"
                                    : candidate.deferred() ? "DEFERRED" : "CANDIDATE")
                                    .orElse("EMPTY"),
                            value.map(candidate -> candidate.city().anchor().toString())
                                    .orElse("none"),
                            (System.nanoTime() - started) / 1_000_000L);
                }
                // Waiters are released before the eviction pass, so they do not wait on it.
                future.complete(value);
                synchronized (this) {
                    // Walks from the least recently used end and removes only completed futures,
                    // so in-flight cells stay and the map can exceed the limit while many cells
                    // are being computed.
                    var entries = v4Cells.entrySet().iterator();
                    while (v4Cells.size() > MAX_CACHED_CELLS && entries.hasNext()) {
                        if (entries.next().getValue().isDone()) {
                            entries.remove();
                        }
                    }
                }
            } catch (Throwable failure) {
                // The failure reaches every waiter, and remove(key, value) drops the entry only if
                // it still maps to this future, so a later call computes afresh and an entry made
                // after rebinding is left alone.
                future.completeExceptionally(failure);
                synchronized (this) {
                    v4Cells.remove(cell, future);
                }
            }
        }
        try {
            // join wraps failures in CompletionException; unwrapping rethrows the original runtime
            // exception or error to owner and waiters alike.
            return future.join();
        } catch (CompletionException exception) {
            if (exception.getCause() instanceof RuntimeException runtime) {
                throw runtime;
            }
            if (exception.getCause() instanceof Error error) {
                throw error;
            }
            throw exception;
        }
    }

    /**
     * The V2 and V3 binding plus the site evaluator, compared by identity.
     */
    private boolean sameV4Binding(
            NaturalCityPlanningRequest request, NaturalCityPolicy policy,
            NaturalTerrainProbe terrainProbe, ToLongFunction<NaturalCity> siteEvaluator) {
        return cachedV4Seed == request.worldSeed()
                && policy.equals(cachedV4Policy)
                && request.capitalAnchors().equals(cachedV4Capitals)
                && request.biomeProbe() == cachedV4Biome
                && terrainProbe == cachedV4Terrain
                && siteEvaluator == cachedV4SiteEvaluator;
    }

    /**
     * Counts in-flight and completed futures alike.
     */
    synchronized int cachedV4CellCount() { return v4Cells.size(); }

    /**
     * State of one plan call: its fixed inputs, a HashMap of cell results, and the two counters
     * reported in the plan. It is created and used inside that call, while the planner-level
     * caches it calls into take the planner's lock.
     */
    private final class QueryContext {
        private final NaturalCityPlanningRequest request;
        private final NaturalCityPolicy policy;
        private final int revision;
        private final NaturalTerrainProbe terrainProbe;
        private final ToLongFunction<NaturalCity> plannedSiteEvaluator;
        private final Map<NaturalCell, Optional<EvaluatedCandidate>> cache = new HashMap<>();
        private int candidateCellsEvaluated;
        private int biomeProbeCalls;

        private QueryContext(NaturalCityPlanningRequest request, NaturalCityPolicy policy,
                int revision, NaturalTerrainProbe terrainProbe,
                ToLongFunction<NaturalCity> plannedSiteEvaluator) {
            this.request = request;
            this.policy = policy;
            this.revision = revision;
            this.terrainProbe = terrainProbe;
            this.plannedSiteEvaluator = plannedSiteEvaluator;
        }

        /**
         * Empty Optionals are cached too, so a cell without a city is not evaluated again in the
         * same query.
         */
        private Optional<EvaluatedCandidate> evaluate(NaturalCell cell) {
            return cache.computeIfAbsent(cell, ignored -> evaluateUncached(cell));
        }

        /**
         * True only for a BoundedSiteEvaluator that reports no published site; any other evaluator
         * gives false, so plan never skips the cell on reach grounds.
         */
        private boolean missingPublishedSite(NaturalCell cell) {
            return plannedSiteEvaluator instanceof BoundedSiteEvaluator bounded
                    && Objects.requireNonNull(bounded.publishedSite(cell),
                            "published natural-city lookup").isEmpty();
        }

        private Optional<EvaluatedCandidate> evaluateUncached(NaturalCell cell) {
            // Counts each distinct cell this query evaluates, neighbors included, and stops at the
            // policy limit; a cell served from a planner cache still counts, because the per-query
            // cache missed.
            candidateCellsEvaluated++;
            if (candidateCellsEvaluated > policy.maximumCandidateCellsPerQuery()) {
                throw new NaturalCityPlanningException(
                        "Natural-city dependency evaluation exceeded its hard cell limit");
            }
            if (NaturalCityPlan.usesPlannedSites(revision)) {
                // Published sites first, then the planned-site search; results are shared across queries.
                return cachedV4CellOrCompute(request, policy, terrainProbe, plannedSiteEvaluator,
                        cell, () -> restoreOrEvaluatePlannedSite(cell));
            }
            if (revision == 3) {
                // V3 results depend only on the request, policy and terrain probe, so they are
                // cached across queries.
                return cachedV3CellOrCompute(request, policy, terrainProbe, cell,
                        () -> evaluateFootprintSite(cell));
            }
            if (revision == 2) {
                Optional<EvaluatedCandidate> accepted =
                        NaturalCityPlanner.this.cachedV2Cell(request, policy, terrainProbe, cell);
                if (accepted != null) {
                    return accepted;
                }
                Optional<EvaluatedCandidate> evaluated = evaluateSuitableSite(cell);
                NaturalCityPlanner.this.cacheV2Cell(request, policy, terrainProbe, cell, evaluated);
                return evaluated;
            }
            // Single-anchor path: one hashed point per cell, kept if its biome stencil is a single
            // allowed role and it is not too close to a capital; no terrain is sampled. Example:
            // cell size 512 and cell x -1 give minBlockX -512 and an anchor X from -512 to -1.
            long cellKey = cellKey(request.worldSeed(), cell);
            long minBlockX = Math.multiplyExact((long) cell.x(), policy.cellSizeBlocks());
            long minBlockZ = Math.multiplyExact((long) cell.z(), policy.cellSizeBlocks());
            long blockX = Math.addExact(minBlockX, Long.remainderUnsigned(
                    mix64(cellKey ^ X_SALT), policy.cellSizeBlocks()));
            long blockZ = Math.addExact(minBlockZ, Long.remainderUnsigned(
                    mix64(cellKey ^ Z_SALT), policy.cellSizeBlocks()));
            // An anchor outside the supported range yields no city rather than an exception.
            if (!NaturalCityPlanner.supported(blockX) || !NaturalCityPlanner.supported(blockZ)) {
                return Optional.empty();
            }
            NaturalPoint anchor = new NaturalPoint(Math.toIntExact(blockX), Math.toIntExact(blockZ));
            NaturalCitySize size = selectSize(policy, mix64(cellKey ^ SIZE_SALT));
            int radius = policy.sizeRadiiBlocks().get(size);
            Optional<DtcBiomeRole> biomeRole = requireUniformStencil(anchor, radius);
            if (biomeRole.isEmpty() || !policy.allowedBiomeRoles().contains(biomeRole.orElseThrow())) {
                return Optional.empty();
            }
            long minimumCapitalDistanceSquared = square(policy.minimumCapitalSpacingBlocks());
            // Only strictly closer than the capital spacing rejects; exactly at the spacing is
            // allowed.
            if (request.capitalAnchors().stream().anyMatch(
                    capital -> anchor.squaredDistanceTo(capital) < minimumCapitalDistanceSquared)) {
                return Optional.empty();
            }
            NaturalCity city = new NaturalCity(
                    NaturalCity.idFor(cell), cell, biomeRole.orElseThrow(), size, radius, anchor);
            // Candidates on this path are never deferred.
            return Optional.of(new EvaluatedCandidate(
                    city, mix64(cellKey ^ PRIORITY_SALT), false));
        }

        /**
         * Restores a site published for the cell after checking it against the cell and policy;
         * without one, searches the cell.
         */
        private Optional<EvaluatedCandidate> restoreOrEvaluatePlannedSite(NaturalCell cell) {
            if (Boolean.getBoolean("dtc.cities.traceAdditionalCityWork")) {
                LogUtils.getLogger().info("DTC_V4_REGION_RESOLVE cell={} query={}", cell, request.bounds());
            }
            if (plannedSiteEvaluator instanceof BoundedSiteEvaluator bounded) {
                // A null lookup result fails fast. A present site must name this cell and its id,
                // lie inside the cell, and match the size, radius and allowed roles derived from
                // the current seed and policy, or planning fails.
                Optional<PublishedSite> published = Objects.requireNonNull(
                        bounded.publishedSite(cell), "published natural-city lookup");
                if (published.isPresent()) {
                    NaturalCity city = published.orElseThrow().city();
                    long cellKey = cellKey(request.worldSeed(), cell);
                    NaturalCitySize size = selectSize(policy, mix64(cellKey ^ SIZE_SALT));
                    if (!city.cell().equals(cell)
                            || !city.id().equals(NaturalCity.idFor(cell))
                            || Math.floorDiv(city.anchor().x(), policy.cellSizeBlocks()) != cell.x()
                            || Math.floorDiv(city.anchor().z(), policy.cellSizeBlocks()) != cell.z()
                            || city.size() != size
                            || city.radiusBlocks() != policy.sizeRadiiBlocks().get(size)
                            || !policy.allowedBiomeRoles().contains(city.biomeRole())) {
                        throw new NaturalCityPlanningException(
                                "Published natural city differs from its bound density cell/policy: "
                                        + city.id());
                    }
                    // Marked published so plan skips the spacing check; the stored
                    // terrain-deferred and final-empty flags carry over.
                    return Optional.of(new EvaluatedCandidate(city,
                            mix64(cellKey ^ PRIORITY_SALT), published.orElseThrow().terrainDeferred(),
                            true,
                            published.orElseThrow().finalEmpty()));
                }
            }
            // Revision 5 ranks sites by coarse cost; other planned-site revisions cost every
            // candidate exactly.
            return revision == 5 ? evaluateCoarseSite(cell) : evaluatePlannedSite(cell);
        }

        /**
         * V2: tries up to four seeded anchors and returns the first dry, flat one; otherwise keeps
         * the two best three-sample scores and picks the better after completing both scores.
         */
        private Optional<EvaluatedCandidate> evaluateSuitableSite(NaturalCell cell) {
            long cellKey = cellKey(request.worldSeed(), cell);
            long minBlockX = Math.multiplyExact((long) cell.x(), policy.cellSizeBlocks());
            long minBlockZ = Math.multiplyExact((long) cell.z(), policy.cellSizeBlocks());
            NaturalCitySize size = selectSize(policy, mix64(cellKey ^ SIZE_SALT));
            int radius = policy.sizeRadiiBlocks().get(size);
            long minimumCapitalSpacingSquared = square(policy.minimumCapitalSpacingBlocks());
            NaturalCity bestCandidate = null;
            long[] bestScore = null;
            long[] bestExpandedScore = null;
            NaturalCity secondCandidate = null;
            long[] secondScore = null;
            long[] secondExpandedScore = null;
            // Each attempt derives its own anchor; it is skipped when out of range, too close to a
            // capital, on a mixed or disallowed biome stencil, or when a terrain sample is
            // missing.
            for (int attempt = 0; attempt < MAX_SITE_ALTERNATIVES; attempt++) {
                long siteKey = attempt == 0
                        ? cellKey : mix64(cellKey + SITE_STEP * attempt);
                long blockX = minBlockX + Long.remainderUnsigned(
                        mix64(siteKey ^ (attempt == 0 ? X_SALT : SITE_X_SALT)), policy.cellSizeBlocks());
                long blockZ = minBlockZ + Long.remainderUnsigned(
                        mix64(siteKey ^ (attempt == 0 ? Z_SALT : SITE_Z_SALT)), policy.cellSizeBlocks());
                if (!NaturalCityPlanner.supported(blockX) || !NaturalCityPlanner.supported(blockZ)) {
                    continue;
                }
                NaturalPoint anchor = new NaturalPoint(
                        Math.toIntExact(blockX), Math.toIntExact(blockZ));
                if (request.capitalAnchors().stream().anyMatch(
                        capital -> anchor.squaredDistanceTo(capital) < minimumCapitalSpacingSquared)) {
                    continue;
                }
                Optional<DtcBiomeRole> biomeRole = requireUniformStencil(anchor, radius);
                if (biomeRole.isEmpty() || !policy.allowedBiomeRoles().contains(biomeRole.orElseThrow())) {
                    continue;
                }
                long[] score = siteTerrainScore(anchor, radius);
                if (score == null) {
                    continue;
                }
                NaturalCity candidate = new NaturalCity(NaturalCity.idFor(cell), cell,
                        biomeRole.orElseThrow(), size, radius, anchor);
                long[] expandedScore = null;
                // Fast accept: no wet sample and at most 4 blocks of relief on the anchor and two
                // opposite corners, confirmed on the other two corners; the first such attempt
                // wins without surveying later ones.
                if (score[0] == 0L && score[2] - score[1] <= 4L) {
                    expandedScore = completeSiteTerrainScore(anchor, radius, score);
                    if (expandedScore != null && expandedScore[0] == 0L
                            && expandedScore[2] - expandedScore[1] <= 4L) {
                        return Optional.of(new EvaluatedCandidate(candidate,
                                mix64(cellKey ^ PRIORITY_SALT), false));
                    }
                }
                // Keeps the best and runner-up by three-sample score; a new best pushes the old
                // best, with any completed score, down to second, and ties keep the earlier
                // attempt.
                if (bestScore == null || compareSiteScores(score, bestScore) < 0) {
                    secondCandidate = bestCandidate;
                    secondScore = bestScore;
                    secondExpandedScore = bestExpandedScore;
                    bestCandidate = candidate;
                    bestScore = score;
                    bestExpandedScore = expandedScore;
                } else if (secondScore == null || compareSiteScores(score, secondScore) < 0) {
                    secondCandidate = candidate;
                    secondScore = score;
                    secondExpandedScore = expandedScore;
                }
            }
            if (bestCandidate == null) {
                return Optional.empty();
            }
            // Complete scores are computed only for the two finalists, and only when the
            // fast-accept test has not already done so.
            if (bestExpandedScore == null) {
                bestExpandedScore = completeSiteTerrainScore(bestCandidate.anchor(), radius, bestScore);
            }
            // The runner-up replaces the best only if its complete score is strictly better.
            if (secondCandidate != null) {
                if (secondExpandedScore == null) {
                    secondExpandedScore = completeSiteTerrainScore(
                            secondCandidate.anchor(), radius, secondScore);
                }
                // A best whose completion failed loses to a runner-up that completed; if neither
                // completes, the best by three-sample score stays.
                if (secondExpandedScore != null && (bestExpandedScore == null
                        || compareSiteScores(secondExpandedScore, bestExpandedScore) < 0)) {
                    bestCandidate = secondCandidate;
                }
            }
            return Optional.of(new EvaluatedCandidate(bestCandidate, mix64(cellKey ^ PRIORITY_SALT), false));
        }

        /** V3: the first seeded anchor with a uniform allowed biome and a dry footprint of limited relief. */
        private Optional<EvaluatedCandidate> evaluateFootprintSite(NaturalCell cell) {
            // Uses the same seeded anchors as V2 but returns the first that passes the capital,
            // biome and full-footprint checks; there is no ranking, and later anchors are never
            // surveyed once one passes.
            long cellKey = cellKey(request.worldSeed(), cell);
            long minBlockX = Math.multiplyExact((long) cell.x(), policy.cellSizeBlocks());
            long minBlockZ = Math.multiplyExact((long) cell.z(), policy.cellSizeBlocks());
            NaturalCitySize size = selectSize(policy, mix64(cellKey ^ SIZE_SALT));
            int radius = policy.sizeRadiiBlocks().get(size);
            long minimumCapitalSpacingSquared = square(policy.minimumCapitalSpacingBlocks());
            for (int attempt = 0; attempt < MAX_SITE_ALTERNATIVES; attempt++) {
                long siteKey = attempt == 0 ? cellKey : mix64(cellKey + SITE_STEP * attempt);
                long blockX = minBlockX + Long.remainderUnsigned(
                        mix64(siteKey ^ (attempt == 0 ? X_SALT : SITE_X_SALT)), policy.cellSizeBlocks());
                long blockZ = minBlockZ + Long.remainderUnsigned(
                        mix64(siteKey ^ (attempt == 0 ? Z_SALT : SITE_Z_SALT)), policy.cellSizeBlocks());
                if (!NaturalCityPlanner.supported(blockX) || !NaturalCityPlanner.supported(blockZ)) {
                    continue;
                }
                NaturalPoint anchor = new NaturalPoint(Math.toIntExact(blockX), Math.toIntExact(blockZ));
                if (request.capitalAnchors().stream().anyMatch(
                        capital -> anchor.squaredDistanceTo(capital) < minimumCapitalSpacingSquared)) {
                    continue;
                }
                Optional<DtcBiomeRole> biomeRole = requireUniformStencil(anchor, radius);
                // Biome checks come first, so the costlier terrain survey runs only for anchors on
                // a uniform allowed role.
                if (biomeRole.isEmpty() || !policy.allowedBiomeRoles().contains(biomeRole.orElseThrow())
                        || !footprintTerrainSuitable(anchor, radius)) {
                    continue;
                }
                NaturalCity city = new NaturalCity(NaturalCity.idFor(cell), cell,
                        biomeRole.orElseThrow(), size, radius, anchor);
                return Optional.of(new EvaluatedCandidate(city, mix64(cellKey ^ PRIORITY_SALT), false));
            }
            return Optional.empty();
        }

        /**
         * V4: evaluates the planned candidate sites in geometric order and keeps the one with the
         * lowest physical-layout cost. Without a costed site, the best terrain-scored candidate is
         * returned as deferred.
         */
        private Optional<EvaluatedCandidate> evaluatePlannedSite(NaturalCell cell) {
            long cellKey = cellKey(request.worldSeed(), cell);
            long minBlockX = Math.multiplyExact((long) cell.x(), policy.cellSizeBlocks());
            long minBlockZ = Math.multiplyExact((long) cell.z(), policy.cellSizeBlocks());
            NaturalCitySize size = selectSize(policy, mix64(cellKey ^ SIZE_SALT));
            int radius = policy.sizeRadiiBlocks().get(size);
            long minimumCapitalSpacingSquared = square(policy.minimumCapitalSpacingBlocks());
            // Terrain scores per candidate, filled lazily by plannedSiteScore only when a tie, a
            // zero cost or the fallback needs them.
            Map<NaturalCity, long[]> scores = new LinkedHashMap<>();
            List<NaturalCity> candidates = new ArrayList<>();
            List<NaturalPoint> candidatePoints = plannedSiteCandidates(
                    cellKey, minBlockX, minBlockZ, policy.cellSizeBlocks(), radius);
            // The prefetch covers the stencil points requireUniformStencil will probe, skipping
            // anchors the capital check will drop.
            Runnable prefetch = prefetchStencils(candidatePoints, radius, minimumCapitalSpacingSquared);
            try {
                for (NaturalPoint anchor : candidatePoints) {
                    if (request.capitalAnchors().stream().anyMatch(
                            capital -> anchor.squaredDistanceTo(capital) < minimumCapitalSpacingSquared)) {
                        continue;
                    }
                    Optional<DtcBiomeRole> biomeRole = requireUniformStencil(anchor, radius);
                    if (biomeRole.isEmpty() || !policy.allowedBiomeRoles().contains(biomeRole.orElseThrow())) {
                        continue;
                    }
                    candidates.add(new NaturalCity(NaturalCity.idFor(cell), cell, biomeRole.orElseThrow(),
                            size, radius, anchor));
                }
            } finally {
                // The handle runs once probing ends, also on failure.
                prefetch.run();
            }
            // Fixed geometric order keeps equal-cost choices deterministic.
            candidates.sort(Comparator.comparingInt((NaturalCity site) -> site.anchor().x())
                    .thenComparingInt(site -> site.anchor().z()));
            NaturalCity exact = null;
            long bestExactCost = Long.MAX_VALUE;
            for (NaturalCity candidate : candidates) {
                // Once a zero-cost site is known, only sites ordered before it can still win.
                if (bestExactCost == 0L
                        && comparePlannedSiteOrder(candidate, exact, scores) >= 0) {
                    continue;
                }
                // The first site is costed without a bound; later sites get the best plus one, so
                // a result of at least that loses just as a full one would. A cost of
                // Long.MAX_VALUE never becomes exact, because it is not below the starting best,
                // so bestExactCost stays below the maximum once a site is chosen and the addition
                // cannot overflow.
                long cost = exact == null || !(plannedSiteEvaluator instanceof BoundedSiteEvaluator bounded)
                        ? plannedSiteEvaluator.applyAsLong(candidate)
                        : bounded.applyAsLong(candidate, Math.addExact(bestExactCost, 1L));
                if (cost < 0L) {
                    throw new IllegalArgumentException("V4 physical-layout site cost must be non-negative");
                }
                // Equal costs go to the better terrain score, then the smaller x and z. Example:
                // two sites of cost 5 with reliefs 3 and 1 pick the relief-1 site wherever they
                // lie.
                if (cost < bestExactCost || exact != null && cost == bestExactCost
                        && comparePlannedSiteOrder(candidate, exact, scores) < 0) {
                    exact = candidate;
                    bestExactCost = cost;
                }
                if (bestExactCost == 0L) {
                    // A zero-cost site on dry, perfectly flat terrain cannot be beaten.
                    long[] bestScore = plannedSiteScore(exact, scores);
                    // That is the least possible score key, and the remaining sites come later in
                    // x-then-z order, so none can beat it.
                    if (bestScore[0] == 0L
                            && bestScore[1] == bestScore[2] && bestScore[3] == 0L) {
                        break;
                    }
                }
            }
            if (exact != null) {
                return Optional.of(new EvaluatedCandidate(exact, mix64(cellKey ^ PRIORITY_SALT), false));
            }
            // No candidate was costed: defer the best terrain-scored one.
            if (!candidates.isEmpty()) {
                // Starts from the geometrically first candidate, whose score may be
                // UNKNOWN_COARSE_SITE_SCORE, and surveys each later one bounded by the current
                // best, so a losing survey stops early and returns null.
                NaturalCity fallback = candidates.getFirst();
                long[] fallbackScore = plannedSiteScore(fallback, scores);
                for (int i = 1; i < candidates.size(); i++) {
                    NaturalCity candidate = candidates.get(i);
                    long[] candidateScore = footprintTerrainScore(candidate.anchor(), candidate.radiusBlocks(), fallbackScore);
                    if (candidateScore != null
                            && compareSiteScores(candidateScore, fallbackScore) < 0) {
                        fallback = candidate;
                        fallbackScore = candidateScore;
                    }
                }
                // Deferred: it ranks below any non-deferred neighbor in conflicts and goes to the
                // deferred list.
                return Optional.of(new EvaluatedCandidate(fallback,
                        mix64(cellKey ^ PRIORITY_SALT), true));
            }
            return Optional.empty();
        }

        /**
         * Revision 5: ranks the planned sites by coarse cost and picks the cheapest exact cost
         * among a short list of the best-ranked sites.
         */
        private Optional<EvaluatedCandidate> evaluateCoarseSite(NaturalCell cell) {
            long cellKey = cellKey(request.worldSeed(), cell);
            long minBlockX = Math.multiplyExact((long) cell.x(), policy.cellSizeBlocks());
            long minBlockZ = Math.multiplyExact((long) cell.z(), policy.cellSizeBlocks());
            NaturalCitySize size = selectSize(policy, mix64(cellKey ^ SIZE_SALT));
            int radius = policy.sizeRadiiBlocks().get(size);
            long minimumCapitalSpacingSquared = square(policy.minimumCapitalSpacingBlocks());
            // Candidates pass the same capital and biome filters as in evaluatePlannedSite while
            // the biome prefetch is active.
            List<NaturalCity> candidates = new ArrayList<>();
            List<NaturalPoint> candidatePoints = plannedSiteCandidates(
                    cellKey, minBlockX, minBlockZ, policy.cellSizeBlocks(), radius);
            Runnable prefetch = prefetchStencils(candidatePoints, radius, minimumCapitalSpacingSquared);
            try {
                for (NaturalPoint anchor : candidatePoints) {
                    if (request.capitalAnchors().stream().anyMatch(
                            capital -> anchor.squaredDistanceTo(capital) < minimumCapitalSpacingSquared)) {
                        continue;
                    }
                    Optional<DtcBiomeRole> biome = requireUniformStencil(anchor, radius);
                    if (biome.isPresent() && policy.allowedBiomeRoles().contains(biome.orElseThrow())) {
                        candidates.add(new NaturalCity(NaturalCity.idFor(cell), cell, biome.orElseThrow(),
                                size, radius, anchor));
                    }
                }
            } finally {
                prefetch.run();
            }
            if (candidates.isEmpty()) {
                return Optional.empty();
            }
            candidates.sort(Comparator.comparingInt((NaturalCity site) -> site.anchor().x())
                    .thenComparingInt(site -> site.anchor().z()));
            // An evaluator that also implements CoarseSiteEvaluator supplies prefetching and exact
            // costs; otherwise the coarse cost from applyAsLong doubles as the exact cost.
            CoarseSiteEvaluator exactEvaluator = plannedSiteEvaluator instanceof CoarseSiteEvaluator fast
                    ? fast : null;
            // The candidate list is copied before it is handed over, and the handle runs after all
            // coarse costs are computed, also on failure.
            Runnable exactPrefetch = exactEvaluator == null ? () -> {} :
                    Objects.requireNonNull(exactEvaluator.prefetchCoarseSites(List.copyOf(candidates)),
                            "coarse prefetch handle");
            long[] ranks = new long[candidates.size()];
            List<Integer> ordered = new ArrayList<>(candidates.size());
            try {
                for (int candidateIndex = 0; candidateIndex < candidates.size(); candidateIndex++) {
                    // Coarse cost for every candidate in geometric order; a negative value aborts
                    // planning.
                    long cost = plannedSiteEvaluator.applyAsLong(candidates.get(candidateIndex));
                    if (cost < 0L) {
                        throw new NaturalCityPlanningException("Negative coarse site cost");
                    }
                    ranks[candidateIndex] = cost;
                    ordered.add(candidateIndex);
                }
            } finally {
                exactPrefetch.run();
            }
            // Stable sort: equal coarse costs keep geometric order.
            ordered.sort(Comparator.comparingLong(index -> ranks[index]));

            // Shortlist up to COARSE_CERTIFIED_SITES usable sites by coarse cost.
            List<NaturalCity> certified = new ArrayList<>(COARSE_CERTIFIED_SITES);
            // The order is ascending, so the first Long.MAX_VALUE rank means every remaining site
            // is unusable too. Example: ranks 7, 3, MAX and 3 order as indices 1, 3, 0 and 2, and
            // certify sites 1, 3 and 0.
            for (int orderedIndex : ordered) {
                if (ranks[orderedIndex] == Long.MAX_VALUE || certified.size() >= COARSE_CERTIFIED_SITES) {
                    break;
                }
                certified.add(candidates.get(orderedIndex));
            }
            // Batch exact costs are requested only from a CoarseSiteEvaluator and only for a
            // non-empty shortlist.
            long[] exactCosts = exactEvaluator == null || certified.isEmpty() ? null
                    : exactEvaluator.exactSiteCosts(List.copyOf(certified));
            if (exactCosts != null && exactCosts.length != certified.size()) {
                throw new NaturalCityPlanningException(
                        "Exact site cost count differs from the certified sites");
            }
            NaturalCity selected = null;
            long selectedCost = Long.MAX_VALUE;
            for (int certifiedIndex = 0; certifiedIndex < certified.size(); certifiedIndex++) {
                NaturalCity candidate = certified.get(certifiedIndex);
                // selectedCost is below Long.MAX_VALUE whenever a site is selected, so adding one
                // cannot overflow.
                long bound = selected == null ? Long.MAX_VALUE : selectedCost + 1L;
                long cost = exactCosts != null ? exactCosts[certifiedIndex] :
                        exactEvaluator == null ? ranks[candidates.indexOf(candidate)]
                                : exactEvaluator.exactSiteCost(candidate, bound);
                // Only a strictly lower cost replaces the selection, so ties go to the better
                // coarse rank, and a site whose exact cost is Long.MAX_VALUE is never selected.
                if (cost < selectedCost) {
                    selected = candidate;
                    selectedCost = cost;
                }
            }
            if (selected != null) {
                return Optional.of(new EvaluatedCandidate(selected,
                        mix64(cellKey ^ PRIORITY_SALT), false));
            }
            // No shortlisted site has a usable cost: defer the geometrically first candidate.
            return Optional.of(new EvaluatedCandidate(candidates.getFirst(),
                    mix64(cellKey ^ PRIORITY_SALT), true));
        }

        /**
         * Terrain score first, then smaller x, then smaller z; used for cost ties and for the
         * zero-cost skip.
         */
        private int comparePlannedSiteOrder(
                NaturalCity first, NaturalCity second, Map<NaturalCity, long[]> scores) {
            int byTerrainScore = compareSiteScores(plannedSiteScore(first, scores), plannedSiteScore(second, scores));
            if (byTerrainScore != 0) {
                return byTerrainScore;
            }
            int byX = Integer.compare(first.anchor().x(), second.anchor().x());
            return byX != 0 ? byX : Integer.compare(first.anchor().z(), second.anchor().z());
        }

        /**
         * Cached per site. A failed survey gives UNKNOWN_COARSE_SITE_SCORE, whose wet count alone
         * exceeds anything a survey of at most 4096 points can reach, so every surveyed site ranks
         * ahead of it.
         */
        private long[] plannedSiteScore(NaturalCity city, Map<NaturalCity, long[]> scores) {
            return scores.computeIfAbsent(city, key -> {
                long[] score = footprintTerrainScore(key.anchor(), key.radiusBlocks());
                return score == null ? UNKNOWN_COARSE_SITE_SCORE : score;
            });
        }

        private long[] footprintTerrainScore(NaturalPoint anchor, int radius) { return footprintTerrainScore(anchor, radius, null); }

        /**
         * Projects the survey points, counts how many fall in each 16 by 16 chunk, prefetches them
         * and scores them. It returns null when the projection is empty, a sample is missing, or,
         * with a bound, once the site can no longer beat it.
         */
        private long[] footprintTerrainScore(NaturalPoint anchor, int radius, long[] bestKnownScore) { Optional<List<NaturalPoint>> projectedSurvey =
                NaturalCityPlanner.revisionThreeTerrainProjection(anchor, radius);
            if (projectedSurvey.isEmpty()) {
                return null;
            }
            Map<Long, Integer> surveyHitsPerChunk = new HashMap<>();
            for (NaturalPoint projectedPoint : projectedSurvey.orElseThrow()) {
                // Chunk X goes in the upper 32 bits and chunk Z in the lower 32, masked so a
                // negative Z does not overwrite the X half. Example: point (-1, 20) lies in chunk
                // (-1, 1).
                long chunk = ((long) Math.floorDiv(projectedPoint.x(), 16) << 32)
                        | (Math.floorDiv(projectedPoint.z(), 16) & 0xffff_ffffL);
                surveyHitsPerChunk.merge(chunk, 1, Integer::sum);
            }
            // Timing starts only with tracing on; surveyScore logs the sample counts with the
            // elapsed time.
            long survey = Boolean.getBoolean("dtc.cities.traceAdditionalCityWork") ? System.nanoTime() : 0L;
            List<NaturalPoint> projected = projectedSurvey.orElseThrow();
            int[] xs = new int[projected.size()];
            int[] zs = new int[projected.size()];
            for (int index = 0; index < projected.size(); index++) {
                xs[index] = projected.get(index).x();
                zs[index] = projected.get(index).z();
            }
            // The handle runs in finally after scoring, also when scoring returns early or throws.
            Runnable prefetch = Objects.requireNonNull(terrainProbe.prefetchSparse(xs, zs),
                    "survey prefetch handle");
            try {
                return surveyScore(anchor, projectedSurvey.orElseThrow(),
                        surveyHitsPerChunk, bestKnownScore, survey);
            } finally {
                prefetch.run();
            }
        }

        /**
         * Folds samples into a fresh score in projection order, so the anchor, which comes first,
         * supplies the reference foundation in slot 4.
         */
        private long[] surveyScore(NaturalPoint anchor, List<NaturalPoint> projectedSurvey,
                Map<Long, Integer> surveyHitsPerChunk, long[] bestKnownScore, long survey) {
            int sparseSamples = 0;
            long[] bestScore = {0, Long.MAX_VALUE, Long.MIN_VALUE, 0, Long.MIN_VALUE};
            for (NaturalPoint projectedPoint : projectedSurvey) {
                long chunk = ((long) Math.floorDiv(projectedPoint.x(), 16) << 32)
                        | (Math.floorDiv(projectedPoint.z(), 16) & 0xffff_ffffL);
                // Points alone in their chunk use the sparse sampler.
                boolean sparse = surveyHitsPerChunk.get(chunk) == 1;
                if (sparse) {
                    sparseSamples++;
                }
                // One missing sample makes the whole site unscorable.
                Optional<NaturalTerrainProbe.Sample> sample = Objects.requireNonNull(
                        sparse ? terrainProbe.sampleSparseAt(projectedPoint.x(), projectedPoint.z())
                                : terrainProbe.sampleAt(projectedPoint.x(), projectedPoint.z()),
                        "detached natural-city terrain result");
                if (sample.isEmpty()) {
                    return null;
                }
                addTerrainSample(bestScore, sample.orElseThrow());
                // Scores only grow with more samples, so stop once this site can no longer beat
                // the best known score.
                if (bestKnownScore != null && compareSiteScores(bestScore, bestKnownScore) >= 0) {
                    return null;
                }
            }
            if (survey != 0L) {
                LogUtils.getLogger().info(
                        "DTC_V4_SITE_SURVEY anchor={} samples={} sparse_samples={} elapsed_ms={}",
                        anchor, projectedSurvey.size(), sparseSamples,
                        (System.nanoTime() - survey) / 1_000_000L);
            }
            return bestScore;
        }

        /**
         * V3 acceptance: every projected point needs a dry sample, and the foundation spread must
         * stay within FOOTPRINT_RELIEF_LIMIT_BLOCKS; it stops at the first wet, missing or too
         * uneven sample. Example: foundations 64, 70 and 77 fail at the third, with a spread of 13
         * over 12.
         */
        private boolean footprintTerrainSuitable(NaturalPoint anchor, int radius) {
            Optional<List<NaturalPoint>> projectedSurvey =
                    NaturalCityPlanner.revisionThreeTerrainProjection(anchor, radius);
            if (projectedSurvey.isEmpty()) {
                return false;
            }
            long minFoundationY = Long.MAX_VALUE;
            long maxFoundationY = Long.MIN_VALUE;
            for (NaturalPoint projectedPoint : projectedSurvey.orElseThrow()) {
                Optional<NaturalTerrainProbe.Sample> sample = Objects.requireNonNull(
                        terrainProbe.sampleAt(projectedPoint.x(), projectedPoint.z()),
                        "detached natural-city terrain result");
                if (sample.isEmpty() || sample.orElseThrow().wet()) {
                    return false;
                }
                long foundationY = sample.orElseThrow().firstFreeY() - 1L;
                minFoundationY = Math.min(minFoundationY, foundationY);
                maxFoundationY = Math.max(maxFoundationY, foundationY);
                if (maxFoundationY - minFoundationY > FOOTPRINT_RELIEF_LIMIT_BLOCKS) {
                    return false;
                }
            }
            // A present projection always starts with the anchor, so reaching here means at least
            // one sample was taken.
            return minFoundationY != Long.MAX_VALUE;
        }

        /**
         * Three-sample terrain score: wet count, lowest and highest foundation, summed deviation
         * from the first sample, and the first sample's foundation.
         */
        private long[] siteTerrainScore(NaturalPoint anchor, int radius) {
            // The anchor comes first so slot 4 holds its foundation, followed by the corners at
            // minus and plus radius on both axes.
            int[][] offsets = {{0, 0}, {-radius, -radius}, {radius, radius}};
            long[] score = {0, Long.MAX_VALUE, Long.MIN_VALUE, 0, Long.MIN_VALUE};
            for (int[] offset : offsets) {
                long x = (long) anchor.x() + offset[0];
                long z = (long) anchor.z() + offset[1];
                if (!NaturalCityPlanner.supported(x) || !NaturalCityPlanner.supported(z)) {
                    return null;
                }
                Optional<NaturalTerrainProbe.Sample> sample = Objects.requireNonNull(
                        terrainProbe.sampleAt(Math.toIntExact(x), Math.toIntExact(z)),
                        "detached natural-city terrain result");
                if (sample.isEmpty()) {
                    return null;
                }
                addTerrainSample(score, sample.orElseThrow());
            }
            return score;
        }

        private long[] completeSiteTerrainScore(
                NaturalPoint anchor, int radius, long[] score) {
            // Works on a clone so the caller's three-sample score stays usable for ranking; it
            // adds the two remaining corners and returns null if either is out of range or
            // missing.
            long[] expanded = score.clone();
            for (int[] offset : new int[][] {{-radius, radius}, {radius, -radius}}) {
                long x = (long) anchor.x() + offset[0];
                long z = (long) anchor.z() + offset[1];
                if (!NaturalCityPlanner.supported(x) || !NaturalCityPlanner.supported(z)) {
                    return null;
                }
                Optional<NaturalTerrainProbe.Sample> sample = Objects.requireNonNull(
                        terrainProbe.sampleAt(Math.toIntExact(x), Math.toIntExact(z)),
                        "detached natural-city terrain result");
                if (sample.isEmpty()) {
                    return null;
                }
                addTerrainSample(expanded, sample.orElseThrow());
            }
            return expanded;
        }

        private Runnable prefetchStencils(List<NaturalPoint> anchors, int radius,
                long minimumCapitalSpacingSquared) {
            // Collects the deduplicated stencil points of every anchor not blocked by a capital,
            // in first-seen order, for the biome probe as two parallel arrays. Each point packs X
            // into the upper 32 bits and Z into the lower; an arithmetic shift and an int cast
            // restore both signs.
            LinkedHashSet<Long> points = new LinkedHashSet<>();
            for (NaturalPoint anchor : anchors) {
                if (request.capitalAnchors().stream().anyMatch(capital ->
                        anchor.squaredDistanceTo(capital) < minimumCapitalSpacingSquared)) {
                    continue;
                }
                for (int stencilX : new int[] {-radius, 0, radius}) {
                    for (int stencilZ : new int[] {-radius, 0, radius}) {
                        long x = (long) anchor.x() + stencilX;
                        long z = (long) anchor.z() + stencilZ;
                        if (NaturalCityPlanner.supported(x) && NaturalCityPlanner.supported(z)) {
                            points.add((x << 32) | (z & 0xffff_ffffL));
                        }
                    }
                }
            }
            int[] keysX = new int[points.size()];
            int[] keysZ = new int[points.size()];
            int insert = 0;
            for (long key : points) {
                keysX[insert] = (int) (key >> 32);
                keysZ[insert++] = (int) key;
            }
            return Objects.requireNonNull(request.biomeProbe().prefetchRoles(keysX, keysZ),
                    "biome prefetch handle");
        }

        /**
         * Probes the anchor and the eight points at plus or minus radius on each axis, and gives
         * the role only if all nine are supported, present and equal. It keeps probing after a
         * mismatch, so biomeProbeCalls counts every supported point.
         */
        private Optional<DtcBiomeRole> requireUniformStencil(NaturalPoint anchor, int radius) {
            DtcBiomeRole role = null;
            boolean uniform = true;
            for (int dx : new int[] {-radius, 0, radius}) {
                for (int dz : new int[] {-radius, 0, radius}) {
                    long x = (long) anchor.x() + dx;
                    long z = (long) anchor.z() + dz;
                    if (!NaturalCityPlanner.supported(x) || !NaturalCityPlanner.supported(z)) {
                        uniform = false;
                        continue;
                    }
                    biomeProbeCalls++;
                    Optional<DtcBiomeRole> probed = Objects.requireNonNull(request.biomeProbe()
                            .roleAt(Math.toIntExact(x), Math.toIntExact(z)), "biome probe result");
                    if (probed.isEmpty()) {
                        uniform = false;
                    } else if (role == null) {
                        role = probed.orElseThrow();
                    } else if (role != probed.orElseThrow()) {
                        uniform = false;
                    }
                }
            }
            return uniform ? Optional.ofNullable(role) : Optional.empty();
        }
    }

    /**
     * Slots: 0 wet count, 1 lowest foundation, 2 highest, 3 summed distance from the first
     * foundation, 4 the first foundation, where Long.MIN_VALUE means unset. Example: firstFreeY
     * 65, 70 and 63 give foundations 64, 69 and 62 and the score {0, 62, 69, 7, 64}.
     */
    private static void addTerrainSample(long[] score, NaturalTerrainProbe.Sample sample) {
        long foundationY = (long) sample.firstFreeY() - 1L;
        if (score[4] == Long.MIN_VALUE) {
            score[4] = foundationY;
        }
        score[0] += sample.wet() ? 1L : 0L;
        score[1] = Math.min(score[1], foundationY);
        score[2] = Math.max(score[2], foundationY);
        score[3] += Math.abs(foundationY - score[4]);
    }

    /**
     * Terrain survey points of a site: the anchor, the centre of every chunk whose centre lies
     * within the radius, and the four road-exit corridors. Empty when a point is outside the
     * supported range, the radius is too large, or the survey exceeds its sample limit.
     */
    static Optional<List<NaturalPoint>> revisionThreeTerrainProjection(
            NaturalPoint anchor, int radius) {
        Objects.requireNonNull(anchor, "natural-city anchor");
        if (radius < 1) {
            throw new IllegalArgumentException("Natural-city radius must be positive");
        }
        // A LinkedHashSet makes overlapping points count once toward the sample limit and keeps
        // the order anchor, chunk centres, corridors.
        LinkedHashSet<NaturalPoint> projected = new LinkedHashSet<>();
        if (!addProjectionPoint(projected, anchor.x(), anchor.z())) {
            return Optional.empty();
        }
        int anchorChunkX = Math.floorDiv(anchor.x(), 16);
        int anchorChunkZ = Math.floorDiv(anchor.z(), 16);
        // Chunk search radius: radius 64 gives floorDiv(79, 16) + 1 = 5 chunks each side, enough
        // to reach every chunk centre within the radius.
        int chunkRadius = Math.addExact(Math.floorDiv(Math.addExact(radius, 15), 16), 1);
        // Rejects large radii before any survey: (2 * floorDiv(radius, 23) + 1) squared must not
        // exceed the sample limit. Radius 735 passes with 63 squared = 3969, while 736 gives 65
        // squared = 4225 and an empty result.
        long discLatticeAxis = Math.addExact(
                Math.multiplyExact(2L, Math.floorDiv(radius, 23L)), 1L);
        if (Math.multiplyExact(discLatticeAxis, discLatticeAxis)
                > MAX_FOOTPRINT_TERRAIN_SAMPLES_PER_SITE) {
            return Optional.empty();
        }
        long radiusSquared = square(radius);
        for (int chunkOffsetX = -chunkRadius; chunkOffsetX <= chunkRadius; chunkOffsetX++) {
            // A chunk's centre is its first block plus 8; only centres within the radius of the
            // anchor are added.
            long chunkCenterX = Math.addExact(Math.multiplyExact(
                    Math.addExact((long) anchorChunkX, chunkOffsetX), 16L), 8L);
            for (int chunkOffsetZ = -chunkRadius; chunkOffsetZ <= chunkRadius; chunkOffsetZ++) {
                long chunkCenterZ = Math.addExact(Math.multiplyExact(
                        Math.addExact((long) anchorChunkZ, chunkOffsetZ), 16L), 8L);
                long deltaX = chunkCenterX - anchor.x();
                long deltaZ = chunkCenterZ - anchor.z();
                if (Math.addExact(Math.multiplyExact(deltaX, deltaX),
                        Math.multiplyExact(deltaZ, deltaZ)) > radiusSquared) {
                    continue;
                }
                if (!addProjectionPoint(projected, chunkCenterX, chunkCenterZ)) {
                    return Optional.empty();
                }
            }
        }

        // Road-exit corridors leaving the footprint to the north, east, south and west.
        for (int perpendicular = -ROAD_EXIT_HALF_WIDTH_BLOCKS;
                perpendicular <= ROAD_EXIT_HALF_WIDTH_BLOCKS;
                perpendicular++) {
            // Each corridor is 13 blocks wide and runs 17 blocks outward from the footprint edge,
            // so the four add at most 884 points; an out-of-range point, or passing the sample
            // limit, empties the whole projection.
            for (int depth = 0; depth <= ROAD_EXIT_OUTER_LENGTH_BLOCKS; depth++) {
                long northZ = (long) anchor.z() - radius - depth;
                long eastX = (long) anchor.x() + radius + depth;
                long southZ = (long) anchor.z() + radius + depth;
                long westX = (long) anchor.x() - radius - depth;
                if (!addProjectionPoint(projected, (long) anchor.x() + perpendicular, northZ)
                        || !addProjectionPoint(projected, eastX, (long) anchor.z() + perpendicular)
                        || !addProjectionPoint(projected, (long) anchor.x() + perpendicular, southZ)
                        || !addProjectionPoint(projected, westX, (long) anchor.z() + perpendicular)) {
                    return Optional.empty();
                }
            }
        }
        return Optional.of(List.copyOf(projected));
    }

    /** Seeded anchors first, then an evenly spaced grid inset by the radius plus the road-exit length. */
    private static List<NaturalPoint> plannedSiteCandidates(
            long cellKey, long minBlockX, long minBlockZ, int cellSize, int radius) {
        // Seeded anchors are derived exactly as in V2 and V3 and come first; the set drops any
        // grid point that repeats one.
        LinkedHashSet<NaturalPoint> candidates = new LinkedHashSet<>();
        for (int attempt = 0; attempt < MAX_SITE_ALTERNATIVES; attempt++) {
            long siteKey = attempt == 0 ? cellKey : mix64(cellKey + SITE_STEP * attempt);
            long blockX = minBlockX + Long.remainderUnsigned(
                    mix64(siteKey ^ (attempt == 0 ? X_SALT : SITE_X_SALT)), cellSize);
            long blockZ = minBlockZ + Long.remainderUnsigned(
                    mix64(siteKey ^ (attempt == 0 ? Z_SALT : SITE_Z_SALT)), cellSize);
            if (supported(blockX) && supported(blockZ)) {
                candidates.add(new NaturalPoint(Math.toIntExact(blockX), Math.toIntExact(blockZ)));
            }
        }
        // The inset keeps the radius plus the road-exit length inside the cell, and a cell too
        // small for that gets only the seeded anchors. Example: cell size 512 and radius 64 give
        // inset 80 and a span of 351, so grid X offsets floorDiv(351k + 3, 6) run 0, 59, 117, 176,
        // 234, 293 and 351.
        long inset = Math.addExact(radius, (long) ROAD_EXIT_OUTER_LENGTH_BLOCKS);
        long minX = Math.addExact(minBlockX, inset);
        long minZ = Math.addExact(minBlockZ, inset);
        long maxX = Math.subtractExact(Math.addExact(minBlockX, cellSize - 1L), inset);
        long maxZ = Math.subtractExact(Math.addExact(minBlockZ, cellSize - 1L), inset);
        if (minX <= maxX && minZ <= maxZ) {
            int steps = PLANNED_SITE_AXIS_CANDIDATES - 1;
            for (int xStep = 0; xStep <= steps; xStep++) {
                // Adding steps / 2 before floorDiv rounds to nearest, and the last step lands
                // exactly on maxX.
                long x = minX + Math.floorDiv((maxX - minX) * xStep + steps / 2L, steps);
                for (int zStep = 0; zStep <= steps; zStep++) {
                    long z = minZ + Math.floorDiv((maxZ - minZ) * zStep + steps / 2L, steps);
                    if (supported(x) && supported(z)) {
                        candidates.add(new NaturalPoint(Math.toIntExact(x), Math.toIntExact(z)));
                    }
                }
            }
        }
        if (candidates.size() > MAX_PLANNED_SITE_CANDIDATES) {
            throw new NaturalCityPlanningException(
                    "V4 natural-city site search exceeded its fixed in-cell bound");
        }
        return List.copyOf(candidates);
    }

    /**
     * False when the point is out of range or the set has grown past the sample limit; a duplicate
     * does not grow the set.
     */
    private static boolean addProjectionPoint(Set<NaturalPoint> projected, long x, long z) {
        if (!supported(x) || !supported(z)) {
            return false;
        }
        projected.add(new NaturalPoint(Math.toIntExact(x), Math.toIntExact(z)));
        return projected.size() <= MAX_FOOTPRINT_TERRAIN_SAMPLES_PER_SITE;
    }

    /**
     * One cell's result: the city, its stable priority and its deferred, published and final-empty
     * flags. Instances from the V4 cache are shared between queries, which is why finalEmpty is
     * volatile and is set under the instance's lock in plan.
     */
    private static final class EvaluatedCandidate {
        private final NaturalCity city;
        private final long priority;
        private final boolean deferred;
        private final boolean published;
        private volatile boolean finalEmpty;

        private EvaluatedCandidate(NaturalCity city, long priority, boolean deferred) {
            this(city, priority, deferred, false, false);
        }

        private EvaluatedCandidate(NaturalCity city, long priority, boolean deferred,
                boolean published, boolean finalEmpty) {
            this.city = Objects.requireNonNull(city, "evaluated natural city");
            this.priority = priority;
            this.deferred = deferred;
            this.published = published;
            this.finalEmpty = finalEmpty;
        }

        private NaturalCity city() {
            return city;
        }

        private long priority() {
            return priority;
        }

        private boolean deferred() {
            return deferred;
        }

        private boolean published() { return published; }

        private boolean finalEmpty() { return finalEmpty; }

        private void markFinalEmpty() { finalEmpty = true; }
    }

    /**
     * Inclusive cell range of one query, without the conflict ring.
     */
    private record QueryCells(int queryMinX, int queryMinZ, int queryMaxX, int queryMaxZ) {}
}
