/*
 * Checks candidate road and lot geometry for a terraced city against a surveyed surface, and
 * scores candidate terrain states as a single weighted cost. Box helpers build block-space
 * rectangles around points or around the chunk-centre segments of corridors, cut lot bounds out of
 * road boxes, and test each box against the survey bounds, blocking lots and surface facts.
 * routeGeometryValid runs two passes over a route: an exact road-width read that must pass
 * geometryClear, then a wider carrier read that has pads removed. score folds earthwork, wall,
 * corridor-hint and trader-distance terms into one total. The nested records are value keys for
 * hub, reachability, geometry and route lookups; their factories sort or copy list inputs so that
 * equal inputs give equal keys.
 */
package com.ixnovik.cities.city.terrain.v2;

import com.ixnovik.cities.city.catalog.CityBuildingMetadataAdapter;
import com.ixnovik.cities.city.terrace.model.TerracedCityPlanningBasis;
import com.ixnovik.cities.city.terrace.model.TerracedCityRequirementSet;
import com.ixnovik.cities.city.terrain.TerrainOptimizationPolicy;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.NavigableSet;
import java.util.Objects;
import java.util.TreeSet;

public final class TerracedCoarseLayoutSolver {

    /**
     * Trader site placement. The compact constructor ties insideCity to the border distance so
     * that traderPenalty can trust the flag without reading the distance.
     */
    public record TraderSite(
            String siteId,
            String buildingPadId,
            boolean insideCity,
            int distanceFromCityBorderBlocks,
            int accessX,
            int accessZ) {
        public TraderSite {
            // A site marked inside with distance 3, or outside with distance 0, fails here, so
            // outside sites always have a distance of at least 1.
            require(insideCity
                    ? distanceFromCityBorderBlocks == 0
                    : distanceFromCityBorderBlocks >= 1,
                    "Trader distance and city classification differ");
        }
    }

    /**
     * Of this record, score reads only corridors; the two masks are ordered sets of chunk cells.
     */
    private record PreliminaryNetwork(
            NavigableSet<TerracedCityRequirementSet.ChunkCell> cityMask,
            NavigableSet<TerracedCityRequirementSet.ChunkCell> workMask,
            List<CorridorHint> corridors) {
    }

    /**
     * When accessPerimeter is true, the anchor's lot bounds are first cut out of the full box, so
     * only the surrounding pieces reach addUnionBox; otherwise the whole box is added as one
     * piece.
     */
    private static void addGeometryBox(
            TreeSet<BlockRect> boxes,
            BlockRect fullBox,
            RoadAccessAnchor anchor,
            boolean accessPerimeter) {
        for (BlockRect piece : accessPerimeter ? subtract(fullBox, anchor.lotBounds()) : List.of(fullBox)) {
            addUnionBox(boxes, piece);
        }
    }

    /** Splits the part of the minuend outside the subtrahend into at most four boxes. */
    private static List<BlockRect> subtract(BlockRect minuend, BlockRect subtrahend) {
        // With no overlap, the minuend comes back whole as the only element.
        if (!intersects(minuend, subtrahend)) {
            return List.of(minuend);
        }
        // The cut is the overlap of the two boxes, clipped to the minuend.
        int cutMinX = Math.max(minuend.minX(), subtrahend.minX());
        int cutMinZ = Math.max(minuend.minZ(), subtrahend.minZ());
        int cutMaxX = Math.min(minuend.maxXExclusive(), subtrahend.maxXExclusive());
        int cutMaxZ = Math.min(minuend.maxZExclusive(), subtrahend.maxZExclusive());
        ArrayList<BlockRect> result = new ArrayList<>(4);
        // The Z-side strips span the full minuend width and the X-side strips span only the cut's
        // Z range, so no pieces overlap. Example: minuend [0,10)x[0,10) minus [4,6)x[4,6) gives
        // [0,10)x[0,4), [0,10)x[6,10), [0,4)x[4,6) and [6,10)x[4,6). A subtrahend that covers the
        // whole minuend leaves an empty list.
        addIfNonEmpty(result, minuend.minX(), minuend.minZ(), minuend.maxXExclusive(), cutMinZ);
        addIfNonEmpty(result, minuend.minX(), cutMaxZ, minuend.maxXExclusive(), minuend.maxZExclusive());
        addIfNonEmpty(result, minuend.minX(), cutMinZ, cutMinX, cutMaxZ);
        addIfNonEmpty(result, cutMaxX, cutMinZ, minuend.maxXExclusive(), cutMaxZ);
        // Sorting by BlockRect's natural order makes the piece order independent of the strip
        // order above.
        result.sort(Comparator.naturalOrder());
        return List.copyOf(result);
    }

    private static void addIfNonEmpty(
            List<BlockRect> result,
            int minX,
            int minZ,
            int maxXExclusive,
            int maxZExclusive) {
        // Drops zero-width strips, which occur when the cut touches a minuend edge, e.g.
        // subtrahend minX equal to minuend minX.
        if (minX < maxXExclusive && minZ < maxZExclusive) {
            result.add(new BlockRect(minX, minZ, maxXExclusive, maxZExclusive));
        }
    }

    /**
     * The uncached overload passes null, so corridor facts go straight to corridorFactsClear and
     * no work is counted.
     */
    private static boolean geometryClear(
            TerracedCityPlanningBasis basis,
            SurfaceMesh surface,
            CoarseSurfaceSurveyor.Bounds surfaceBounds,
            List<BlockRect> boxes,
            List<BlockRect> deferredBlockers) {
        return geometryClear(basis, surface, surfaceBounds, boxes, deferredBlockers, null);
    }

    private static boolean geometryClear(
            TerracedCityPlanningBasis basis,
            SurfaceMesh surface,
            CoarseSurfaceSurveyor.Bounds surfaceBounds,
            List<BlockRect> boxes,
            List<BlockRect> deferredBlockers,
            OpenRoadChecks cachedChecks) {
        // Work is counted only when a cache is supplied, because the counter belongs to it.
        MutableWork work = cachedChecks == null ? null : cachedChecks.work;
        // An empty box list is treated as failure rather than passing vacuously.
        if (boxes.isEmpty()) {
            return false;
        }
        for (BlockRect box : boxes) {
            if (work != null) {
                work.visit();
            }
            // Each box, grown by the feature policy's cardinal radius, must lie inside the survey
            // bounds, miss every deferred blocker and have clear corridor facts; the first box
            // that fails ends the check with false.
            if (!surfaceBounds.contains(expand(
                    box,
                    basis.featurePolicy().cardinalRadiusBlocks()))
                    || intersectsAny(box, deferredBlockers, work)
                    || !(cachedChecks == null
                    ? corridorFactsClear(basis, surface, box)
                    : cachedChecks.corridorFacts(basis, surface, box))) {
                return false;
            }
        }
        return true;
    }

    /** Aligned coarse sample points on the 8-block grid covering every read box. */
    private static List<SurfaceMesh.Point> coarseSampleClosure(List<BlockRect> passReads) {
        // The TreeSet merges points shared by overlapping reads and returns them in sorted order.
        TreeSet<SurfaceMesh.Point> points = new TreeSet<>();
        for (BlockRect read : passReads) {
            int minX = alignDown(read.minX(), 8);
            int minZ = alignDown(read.minZ(), 8);
            // Using maxExclusive - 1 aligns the last block inside the read, not the one past it; a
            // read [3,17) on the 8 grid gives x points 0, 8 and 16.
            int maxX = alignDown(read.maxXExclusive() - 1, 8);
            int maxZ = alignDown(read.maxZExclusive() - 1, 8);
            // The long counter lets the step past maxX run without int overflow near
            // Integer.MAX_VALUE.
            for (long x = minX; x <= maxX; x += 8L) {
                for (long z = minZ; z <= maxZ; z += 8L) {
                    // Grid positions with no surface point are skipped, not treated as failures.
                    SurfaceMesh.Point point = surfacePointOrNull(x, z);
                    if (point != null) {
                        points.add(point);
                    }
                }
            }
        }
        return List.copyOf(points);
    }

    /**
     * A zero-length segment gives a width-by-width box around one block.
     */
    private static BlockRect centeredBlockBox(int blockX, int blockZ, int width) {
        return blockSegmentBox(blockX, blockZ, blockX, blockZ, width);
    }

    private static BlockRect blockSegmentBox(
            int firstX,
            int firstZ,
            int secondX,
            int secondZ,
            int width) {
        require(width >= 1, "Coarse corridor read width must be positive");
        // Odd widths centre on the block and even widths put the extra block on the low side:
        // width 5 at x=10 gives [8,13), and width 4 gives [8,12).
        int lowerRadius = width / 2;
        // Exact arithmetic throws on overflow instead of producing a wrapped box.
        int upperRadius = Math.subtractExact(width, lowerRadius);
        return new BlockRect(
                Math.subtractExact(Math.min(firstX, secondX), lowerRadius),
                Math.subtractExact(Math.min(firstZ, secondZ), lowerRadius),
                Math.addExact(Math.max(firstX, secondX), upperRadius),
                Math.addExact(Math.max(firstZ, secondZ), upperRadius));
    }

    /**
     * Passing the same cell twice is accepted because the adjacency check allows a distance of 0.
     */
    private static BlockRect centeredCorridorBox(TerracedCityRequirementSet.ChunkCell cell, int width) {
        return corridorSegmentBox(cell, cell, width);
    }

    private static BlockRect corridorSegmentBox(
            TerracedCityRequirementSet.ChunkCell first,
            TerracedCityRequirementSet.ChunkCell second,
            int width) {
        require(width >= 1, "Coarse corridor read width must be positive");
        requireCardinallyAdjacent(first, second);
        // Cells map to their chunk-centre block. For chunks (2,0) to (3,0) at width 3, x runs over
        // [39,58) (centres 40 and 56) and z over [7,10).
        int firstX = chunkCenterCoordinate(first.x());
        int firstZ = chunkCenterCoordinate(first.z());
        int secondX = chunkCenterCoordinate(second.x());
        int secondZ = chunkCenterCoordinate(second.z());
        int lowerRadius = width / 2;
        int upperRadius = Math.subtractExact(width, lowerRadius);
        return new BlockRect(
                Math.subtractExact(Math.min(firstX, secondX), lowerRadius),
                Math.subtractExact(Math.min(firstZ, secondZ), lowerRadius),
                Math.addExact(Math.max(firstX, secondX), upperRadius),
                Math.addExact(Math.max(firstZ, secondZ), upperRadius));
    }

    /**
     * Chunk c has its centre at block 16c+8, e.g. chunk -1 gives -8. The call throws rather than
     * wrapping on extreme coordinates.
     */
    private static int chunkCenterCoordinate(int chunkCoordinate) {
        return Math.addExact(Math.multiplyExact(chunkCoordinate, 16), 8);
    }

    private static void requireCardinallyAdjacent(
            TerracedCityRequirementSet.ChunkCell first,
            TerracedCityRequirementSet.ChunkCell second) {
        // This passes when the Manhattan distance is at most 1, so both equal cells and one-step
        // cardinal neighbours are accepted, while diagonal steps are rejected.
        require(Math.abs(Math.subtractExact(first.x(), second.x()))
                        + Math.abs(Math.subtractExact(first.z(), second.z())) <= 1,
                "Coarse corridor segment is not cardinally adjacent");
    }

    private static Score score(
            TerracedCityPlanningBasis basis,
            State state,
            PreliminaryNetwork preliminary,
            TraderSite traderSite) {
        long cut = state.cutVolume();
        long fill = state.fillVolume();
        long card = Math.addExact(cut, fill);
        long imbalance = Math.abs(cut - fill);
        long grossForm = state.grossForm();
        long wall = state.wallArea();
        long wallLength = state.wallLength();
        long area = state.changedArea();
        long unusableRemainder = 0L;
        long length = 0L;
        long grade = 0L;
        int switchbacks = 0;
        int tunnels = 0;
        int bridges = 0;
        for (CorridorHint hint : preliminary.corridors()) {
            // Each step between consecutive path cells counts 16 blocks, so a 4-cell path adds 48;
            // a path of one cell or none adds 0.
            length = Math.addExact(length,
                    Math.multiplyExact(Math.max(0L, hint.path().size() - 1L), 16L));
            // Each hint adds its steepest step times the secondary road's grade reciprocal, so
            // steeper steps cost in proportion.
            grade = Math.addExact(grade,
                    Math.multiplyExact((long) hint.maximumStepBlocks(),
                            basis.cityPolicy().secondaryRoad().maxGradeReciprocal()));
            // Hints of any other kind still add length and grade, but count toward no crossing.
            switch (hint.kind()) {
                case SWITCHBACK -> switchbacks = Math.incrementExact(switchbacks);
                case TUNNEL_REVIEW_REQUIRED -> tunnels = Math.incrementExact(tunnels);
                case BRIDGE_REVIEW_REQUIRED -> bridges = Math.incrementExact(bridges);
                default -> {
                }
            }
        }
        int trader = traderPenalty(basis, traderSite);
        TerrainOptimizationPolicy.Weights weights =
                basis.terrainOptimizationPolicy().weights();
        long weightedExternal = 0L;
        // Each earthwork and wall measure is combined with its policy weight through addProduct
        // into one running sum.
        weightedExternal = addProduct(weightedExternal, card, weights.earthwork());
        weightedExternal = addProduct(weightedExternal, imbalance, weights.balance());
        weightedExternal = addProduct(weightedExternal, grossForm, weights.grossForm());
        weightedExternal = addProduct(weightedExternal, wall, weights.wallArea());
        weightedExternal = addProduct(weightedExternal, wallLength, weights.wallLength());
        weightedExternal = addProduct(weightedExternal, unusableRemainder, weights.unusableRemainder());
        // Every switchback, tunnel or bridge costs the main road width times 16; a width of 5 with
        // two such hints gives 160.
        long crossings = Math.multiplyExact(
                (long) basis.cityPolicy().mainRoad().roadWidth() * 16L,
                (long) switchbacks + tunnels + bridges);
        // Length, grade, crossings and the trader penalty are added without weights on top of the
        // weighted sum.
        long total = weightedExternal;
        total = Math.addExact(total, length);
        total = Math.addExact(total, grade);
        total = Math.addExact(total, crossings);
        total = Math.addExact(total, trader);
        return new Score(
                cut,
                fill,
                card,
                imbalance,
                grossForm,
                wall,
                wallLength,
                area,
                unusableRemainder,
                length,
                grade,
                crossings,
                switchbacks,
                tunnels,
                bridges,
                trader,
                total);
    }

    private static int traderPenalty(
            TerracedCityPlanningBasis basis,
            TraderSite traderSite) {
        // Sites inside the city never add a penalty.
        if (traderSite.insideCity()) {
            return 0;
        }
        int distance = traderSite.distanceFromCityBorderBlocks();
        // The penalty is the number of blocks outside the preferred band. With a band of 20 to 60,
        // a distance of 12 costs 8, a distance of 75 costs 15, and a distance of 40 costs 0.
        int tooNear = Math.max(
                0,
                basis.primaryTrader().preferredMinimumDistanceFromBorderBlocks()
                        - distance);
        int tooFar = Math.max(
                0,
                distance - basis.primaryTrader()
                        .preferredMaximumDistanceFromBorderBlocks());
        return Math.addExact(tooNear, tooFar);
    }

    /**
     * Linear scan that stops at the first placement whose bounds intersect the candidate.
     */
    private static boolean overlapsAny(BlockRect candidate, List<Placement> placements) {
        for (Placement placement : placements) {
            if (intersects(candidate, placement.bounds())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true when any other placement's bounds cross the adjacent placement's access strips,
     * or the adjacent bounds cross another placement's strips. Both directions are checked, and
     * each strip test counts one overlap check.
     */
    private static boolean blocksRequiredPadAccess(
            TerracedCityPlanningBasis basis,
            Placement adjacent,
            List<Placement> others,
            MutableWork work) {
        // The same travel-surface width sizes both the access anchor and its strips.
        int road = travelSurfaceWidth(basis);
        List<BlockRect> adjacentStrips = lotAccessStripBoxes(
                adjacent.roadAccessAnchor(road), road, false);
        for (Placement other : others) {
            for (BlockRect adjacentStrip : adjacentStrips) {
                work.overlapCheck();
                if (intersects(adjacentStrip, other.bounds())) {
                    return true;
                }
            }
            for (BlockRect otherStrip : lotAccessStripBoxes(
                    other.roadAccessAnchor(road), road, false)) {
                work.overlapCheck();
                if (intersects(otherStrip, adjacent.bounds())) {
                    return true;
                }
            }
        }
        return false;
    }

    static boolean routeGeometryValid(
            TerracedCityPlanningBasis basis,
            SurfaceMesh surface,
            CoarseSurfaceSurveyor.Bounds surfaceBounds,
            RoadAccessAnchor anchor,
            List<TerracedCityRequirementSet.ChunkCell> path,
            int roadWidth,
            int carrierWidth,
            List<BlockRect> otherReservedLots,
            BlockRect selectedLot) {
        // The anchor must belong to the selected lot exactly; any other lot rejects the route
        // before geometry is read.
        if (!anchor.lotBounds().equals(selectedLot)) {
            return false;
        }
        // The first pass reads at road width for both widths with the flag off, and it must pass
        // the full geometryClear test, including corridor facts.
        List<BlockRect> exactLotRead = routeGeometryBoxes(anchor, path, roadWidth, roadWidth, false);
        if (!geometryClear(basis, surface, surfaceBounds, exactLotRead, otherReservedLots)) {
            return false;
        }
        // The second pass reads at carrier width with the flag on, then removes pad areas against
        // the other reserved lots; if nothing remains, the route fails.
        List<BlockRect> padFreeCarrierRead = padFreeReadReserveBoxes(
                routeGeometryBoxes(anchor, path, carrierWidth, roadWidth, true),
                otherReservedLots);
        if (padFreeCarrierRead.isEmpty()) {
            return false;
        }
        // Carrier pieces are checked only for survey bounds and lot overlap; surface facts are not
        // read in this pass.
        for (BlockRect carrierRead : padFreeCarrierRead) {
            if (!surfaceBounds.contains(expand(
                    carrierRead,
                    basis.featurePolicy().cardinalRadiusBlocks()))
                    || intersectsAny(carrierRead, otherReservedLots)) {
                return false;
            }
        }
        return true;
    }

    private static boolean coarseOpenRoadSurfaceFits(
            TerracedCityPlanningBasis basis,
            SurfaceMesh surface,
            BlockRect carrierBox,
            MutableWork work) {
        int interval = 8;
        // Alignment can place grid points before the box's low edge, so the loop may sample a few
        // points just outside the carrier.
        int minX = alignDown(carrierBox.minX(), interval);
        int maxX = alignDown(carrierBox.maxXExclusive() - 1, interval);
        int minZ = alignDown(carrierBox.minZ(), interval);
        int maxZ = alignDown(carrierBox.maxZExclusive() - 1, interval);
        int minimumSurfaceY = Integer.MAX_VALUE;
        int maximumSurfaceY = Integer.MIN_VALUE;
        boolean carrierSampleFound = false;
        for (long x = minX; x <= maxX; x += interval) {
            for (long z = minZ; z <= maxZ; z += interval) {
                work.visit();
                // A missing sample or unusable facts at any grid point fails the fit, even for
                // points outside the carrier.
                SurfaceMesh.Sample sample = surface.exactSample((int) x, (int) z).orElse(null);
                if (sample == null || !usableCorridorFacts(basis, sample.facts())) {
                    return false;
                }
                // Marks whether this grid point lies in the box itself or only in the aligned
                // margin.
                boolean insideCarrier = x >= carrierBox.minX()
                        && x < carrierBox.maxXExclusive()
                        && z >= carrierBox.minZ()
                        && z < carrierBox.maxZExclusive();
                // Non-dry points fail only inside the carrier; outside points are skipped and add
                // no height.
                if (sample.facts().hydrology().requireKnown() != SurfaceFacts.Hydrology.DRY) {
                    if (insideCarrier) {
                        return false;
                    }
                    continue;
                }
                // Only dry samples inside the carrier can make the fit succeed.
                carrierSampleFound |= insideCarrier;
                // The surface height is the block just below the first free Y.
                int surfaceY = Math.subtractExact(
                        sample.facts().firstFreeY().requireKnown(), 1);
                minimumSurfaceY = Math.min(minimumSurfaceY, surfaceY);
                maximumSurfaceY = Math.max(maximumSurfaceY, surfaceY);
            }
        }
        // Refined surfaces also carry samples between the coarse grid points.
        if (surface.dimensions().refinementOnlySampleCount() > 0) {
            // Visits each block inside the carrier except grid points, which were checked above.
            // Missing samples are skipped here, unlike in the coarse loop.
            for (long x = carrierBox.minX(); x < carrierBox.maxXExclusive(); x++) {
                for (long z = carrierBox.minZ(); z < carrierBox.maxZExclusive(); z++) {
                    if (Math.floorMod(x, interval) == 0 && Math.floorMod(z, interval) == 0) {
                        continue;
                    }
                    work.visit();
                    SurfaceMesh.Sample sample = surface.exactSample((int) x, (int) z).orElse(null);
                    if (sample == null) {
                        continue;
                    }
                    if (!usableCorridorFacts(basis, sample.facts())
                            || sample.facts().hydrology().requireKnown() != SurfaceFacts.Hydrology.DRY) {
                        return false;
                    }
                    carrierSampleFound = true;
                    int surfaceY = Math.subtractExact(
                            sample.facts().firstFreeY().requireKnown(), 1);
                    minimumSurfaceY = Math.min(minimumSurfaceY, surfaceY);
                    maximumSurfaceY = Math.max(maximumSurfaceY, surfaceY);
                }
            }
        }
        // The height spread must be covered by cut depth plus fill depth. With max 70, min 64, cut
        // 4 and fill 3, 66 ≤ 67 fits. Long arithmetic keeps large policy depths from overflowing.
        return carrierSampleFound
                && (long) maximumSurfaceY
                - basis.cityPolicy().secondaryRoad().maxOpenCutDepth()
                <= (long) minimumSurfaceY
                + basis.cityPolicy().secondaryRoad().maximumSurfaceFillDepth();
    }

    private static boolean isTurn(
            TerracedCityRequirementSet.ChunkCell previous,
            TerracedCityRequirementSet.ChunkCell current,
            TerracedCityRequirementSet.ChunkCell next) {
        // True when exactly one of the two steps changes x. For cardinal steps, (0,0)→(1,0)→(1,1)
        // is a turn and (0,0)→(1,0)→(2,0) is not.
        return (previous.x() != current.x()) != (next.x() != current.x());
    }

    /**
     * Pads and anchors are sorted, so the same sets given in any order produce equal keys.
     */
    private record HorizontalHubKey(
            CoarseSurfaceSurveyor.Bounds surveyBounds,
            List<BlockRect> occupiedPads,
            List<HorizontalHubAnchor> internalAnchors) {
        private static HorizontalHubKey of(
                CoarseSurfaceSurveyor.Bounds surveyBounds,
                List<BlockRect> occupiedPads,
                List<RoadAccessAnchor> internalAnchors) {
            // Null lists, and null pads or anchors inside them, are rejected with messages naming
            // the hub input.
            Objects.requireNonNull(occupiedPads, "common-hub occupied pads");
            Objects.requireNonNull(internalAnchors, "common-hub internal anchors");
            return new HorizontalHubKey(
                    Objects.requireNonNull(surveyBounds, "common-hub survey bounds"),
                    occupiedPads.stream().map(
                            pad -> Objects.requireNonNull(pad, "common-hub occupied pad"))
                            .sorted()
                            .toList(),
                    internalAnchors.stream()
                            .map(HorizontalHubAnchor::of)
                            .sorted()
                            .toList());
        }
    }

    /**
     * Horizontal terminal identity. Vertical road elevation is deliberately outside this key.
     */
    private record HorizontalHubAnchor(
            int blockX,
            int blockZ,
            CityBuildingMetadataAdapter.Direction facing,
            BlockRect lotBounds) implements Comparable<HorizontalHubAnchor> {
        /**
         * Copies only the horizontal fields of the road access anchor.
         */
        private static HorizontalHubAnchor of(RoadAccessAnchor anchor) {
            Objects.requireNonNull(anchor, "common-hub internal anchor");
            return new HorizontalHubAnchor(
                    anchor.blockX(),
                    anchor.blockZ(),
                    anchor.facing(),
                    anchor.lotBounds());
        }

        @Override
        public int compareTo(HorizontalHubAnchor other) {
            // Compares x, then z, then facing ordinal, then lot bounds, which gives the total
            // order that the hub key's sort needs.
            int result = Integer.compare(blockX, other.blockX);
            if (result == 0) {
                result = Integer.compare(blockZ, other.blockZ);
            }
            if (result == 0) {
                result = Integer.compare(facing.ordinal(), other.facing.ordinal());
            }
            return result == 0 ? lotBounds.compareTo(other.lotBounds) : result;
        }
    }

    /**
     * Unlike the hub key, pads are copied in the given order and not sorted, so the same pads
     * listed in a different order form a different key.
     */
    private record HorizontalReachabilityKey(
            CoarseSurfaceSurveyor.Bounds surveyBounds,
            List<BlockRect> occupiedPads,
            HorizontalHubAnchor anchor) {
        private static HorizontalReachabilityKey of(
                CoarseSurfaceSurveyor.Bounds surveyBounds,
                List<BlockRect> occupiedPads,
                RoadAccessAnchor anchor) {
            return new HorizontalReachabilityKey(
                    Objects.requireNonNull(surveyBounds, "reachability survey bounds"),
                    List.copyOf(Objects.requireNonNull(occupiedPads, "reachability occupied pads")),
                    HorizontalHubAnchor.of(anchor));
        }
    }

    /**
     * Pairs one anchor's reachability context with a single target cell.
     */
    private record TargetReachabilityKey(
            HorizontalReachabilityKey reachability,
            TerracedCityRequirementSet.ChunkCell target) {
    }

    private record HorizontalGeometryKey(
            CoarseSurfaceSurveyor.Bounds surveyBounds,
            List<BlockRect> boxes) {
        /**
         * Boxes are copied in order, so box order is part of geometry key equality.
         */
        private static HorizontalGeometryKey of(
                CoarseSurfaceSurveyor.Bounds surveyBounds,
                List<BlockRect> boxes) {
            return new HorizontalGeometryKey(
                    Objects.requireNonNull(surveyBounds, "geometry survey bounds"),
                    List.copyOf(Objects.requireNonNull(boxes, "route geometry boxes")));
        }
    }

    private record RouteObservationKey(
            RoadAccessAnchor roadAccess,
            List<TerracedCityRequirementSet.ChunkCell> path,
            int travelWidth) {
        /**
         * This key holds the full access anchor rather than a horizontal projection. The path is
         * copied, so later changes to the caller's list do not change the key.
         */
        private RouteObservationKey {
            Objects.requireNonNull(roadAccess, "route-observation access");
            path = List.copyOf(Objects.requireNonNull(path, "route-observation path"));
            // Rejects widths below 1, matching the box builders' rule.
            require(travelWidth >= 1, "Route-observation width must be positive");
        }
    }

    private record BoundedRouteKey(
            CoarseSurfaceSurveyor.Bounds surveyBounds,
            CoarseSurfaceSurveyor.Bounds routeDomain,
            TerracedCityRequirementSet.ChunkCell start,
            TerracedCityRequirementSet.ChunkCell end,
            HorizontalHubAnchor roadAccess,
            int readWidth,
            int neighborOrder,
            List<BlockRect> occupiedPads) {
        /**
         * The road access is reduced to its horizontal anchor, and pads are copied in the given
         * order.
         */
        private static BoundedRouteKey of(
                CoarseSurfaceSurveyor.Bounds surveyBounds,
                CoarseSurfaceSurveyor.Bounds routeDomain,
                TerracedCityRequirementSet.ChunkCell start,
                TerracedCityRequirementSet.ChunkCell end,
                RoadAccessAnchor roadAccess,
                int readWidth,
                int neighborOrder,
                List<BlockRect> occupiedPads) {
            return new BoundedRouteKey(
                    surveyBounds,
                    routeDomain,
                    start,
                    end,
                    HorizontalHubAnchor.of(roadAccess),
                    readWidth,
                    neighborOrder,
                    List.copyOf(occupiedPads));
        }
    }

}
