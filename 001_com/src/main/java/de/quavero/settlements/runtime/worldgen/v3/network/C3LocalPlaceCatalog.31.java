package de.quavero.settlements.runtime.worldgen.v3.network;
import de.quavero.settlements.runtime.worldgen.v3.plan.C3LocalPlaceTemplatePlanner;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public final class C3LocalPlaceCatalog {
    private final MacroZone zone;

    interface LazyWorkRecorder {
        void record();
    }

    record UnservedPocket(
            int cellCount,
            RegionalSettlementPlan.Point witness,
            long witnessDistance) {
    }

    /// One fixed relative stencil offset and its already-compressed, placement-local candidate edges.
    record CoarseOffsetCheck(
            RegionalSettlementPlan.Point offset,
            int offsetIndex,
            List<StencilEdge> edges
    ) {
        CoarseOffsetCheck {
            Objects.requireNonNull(offset, "C3 coarse stencil offset");
            if (offsetIndex < 0) {
                throw new IllegalArgumentException("C3 coarse stencil offset index is negative");
            }
            // The edge list is copied, so later changes to the caller's list do not reach the
            // check. List.copyOf also rejects null elements.
            edges = List.copyOf(edges);
        }
    }

    private static boolean safeC3PocketEdge(RegionalGridRoutePlanner.RoutingGridView rawGrid,
                                           V8BroadRoutingAdjacency adjacency,
                                           BroadDistanceWorkspace workspace,
                                           int fromIndex,
                                           int pairIndex,
                                           int toIndex) {
        // With no raw grid there is nothing to sample, so every pocket edge counts as safe.
        if (rawGrid == null) {
            return true;
        }
        // When there is no adjacency, the check falls back to testing the two cell points
        // directly.
        return adjacency == null
                ? DynamicRegionalPlanner.safeC3CoarseEdge(rawGrid, workspace.cellAt(fromIndex).point(), workspace.cellAt(toIndex).point())
                : adjacency.safeEdge(workspace, fromIndex, pairIndex, toIndex);
    }

    private static boolean pointBefore(RegionalSettlementPlan.Point first,
                                       RegionalSettlementPlan.Point second) {
        return first.x() < second.x()
                || first.x() == second.x()
                && first.z() < second.z();
    }

    /**
     * The cell farther from its nearest point wins. Ties go to the smaller x, then the smaller z,
     * so the choice is deterministic.
     */
    private static boolean betterPocketWitness(BroadDistanceWorkspace distances,
                                               int firstIndex,
                                               int secondIndex) {
        long firstDistance = distances.distanceToNearestAt(firstIndex);
        long secondDistance = distances.distanceToNearestAt(secondIndex);
        if (firstDistance != secondDistance) {
            return firstDistance > secondDistance;
        }
        return pointBefore(distances.cellAt(firstIndex).point(), distances.cellAt(secondIndex).point());
    }

    /**
     * More cells win first, then the farther witness, then the smaller witness x and z.
     */
    private static boolean betterUnservedPocket(UnservedPocket first,
                                                UnservedPocket second) {
        if (first.cellCount() != second.cellCount()) {
            return first.cellCount() > second.cellCount();
        }
        if (first.witnessDistance() != second.witnessDistance()) {
            return first.witnessDistance() > second.witnessDistance();
        }
        if (first.witness().x() != second.witness().x()) {
            return first.witness().x() < second.witness().x();
        }
        return first.witness().z() < second.witness().z();
    }

    private static CoarseStencil coarseStencil(C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
                                               int step,
                                               int tileSize) {
        return coarseStencil(template.envelope(), step, tileSize);
    }

    static CoarseStencil coarseStencil(LocalPlaceEnvelope envelope,
                                       int step,
                                       int tileSize) {
        Objects.requireNonNull(envelope, "C3 coarse stencil envelope");
        int dilation = 384;
        // Bounds are widened by the dilation and aligned outward to the step so the lattice covers
        // every dilated point. For minX -100 and step 64, -484 aligns down to -512.
        int minZ = alignDown(Math.subtractExact(envelope.bounds().minZ(), dilation), step);
        int maxZ = alignUp(Math.addExact(envelope.bounds().maxZ(), dilation), step);
        int minX = alignDown(Math.subtractExact(envelope.bounds().minX(), dilation), step);
        int maxX = alignUp(Math.addExact(envelope.bounds().maxX(), dilation), step);

        HashSet<RegionalSettlementPlan.Point> points = new HashSet<>();
        for (int z = minZ; z <= maxZ; z = Math.addExact(z, step)) {
            for (int x = minX; x <= maxX; x = Math.addExact(x, step)) {
                if (envelope.containsWithinDilation(x, z, dilation)) {
                    points.add(new RegionalSettlementPlan.Point(x, z));
                }
            }
        }
        // The anchor itself is always checked, even when it lies outside the dilated envelope.
        points.add(new RegionalSettlementPlan.Point(0, 0));

        // Sorting by x, then z, gives the checks an order that does not depend on HashSet
        // iteration.
        List<RegionalSettlementPlan.Point> pointList = points.stream()
                .sorted(Comparator.comparingInt(RegionalSettlementPlan.Point::x)
                        .thenComparingInt(RegionalSettlementPlan.Point::z))
                .toList();
        HashMap<RegionalSettlementPlan.Point, Integer> pointIndexes = new HashMap<>();
        ArrayList<RegionalSettlementPlan.Point> compressedPoints = new ArrayList<>();
        ArrayList<CoarseOffsetCheck> checks = new ArrayList<>(pointList.size());
        for (RegionalSettlementPlan.Point point : pointList) {
            // Offsets and edge samples share one index space in first-seen order, so an offset
            // index is not its position in the check list. Edge samples that land on a lattice
            // point reuse that point's index.
            int pointIndex = routingPointIndex(point, pointIndexes, compressedPoints);
            ArrayList<StencilEdge> edges = new ArrayList<>(2);
            // Only the +x and +z neighbours are linked, so each lattice edge between two stencil
            // points is built exactly once.
            for (RegionalSettlementPlan.Point neighbor : List.of(
                    new RegionalSettlementPlan.Point(point.x() + step, point.z()),
                    new RegionalSettlementPlan.Point(point.x(), point.z() + step))) {
                if (points.contains(neighbor)) {
                    edges.add(stencilEdge(envelope, point, neighbor, tileSize, pointIndexes, compressedPoints));
                }
            }
            checks.add(new CoarseOffsetCheck(point, pointIndex, edges));
        }
        return new CoarseStencil(
                checks,
                compressedPoints,
                step,
                tileSize,
                envelope,
                false
        );
    }

    /// Builds the placement-support stencil from the dry-core and abutment samples of the envelope.
    static CoarseStencil coarseSupportStencil(LocalPlaceEnvelope envelope,
                                              int probeStep) {
        Objects.requireNonNull(envelope, "C3 support stencil envelope");
        LocalPlaceEnvelope.Bounds bounds = envelope.bounds();
        int minZ = alignDown(bounds.minZ(), probeStep);
        int maxZ = alignUp(bounds.maxZ(), probeStep);
        int minX = alignDown(bounds.minX(), probeStep);
        int maxX = alignUp(bounds.maxX(), probeStep);
        HashSet<RegionalSettlementPlan.Point> points = new HashSet<>();
        for (int z = minZ; z <= maxZ; z = Math.addExact(z, probeStep)) {
            for (int x = minX; x <= maxX; x = Math.addExact(x, probeStep)) {
                if (envelope.contains(
                        x,
                        z,
                        LocalPlaceEnvelope.Category.DRY_CORE,
                        LocalPlaceEnvelope.Category.ABUTMENT)) {
                    points.add(new RegionalSettlementPlan.Point(x, z));
                }
            }
        }
        // This handles envelopes too thin to hold any probe-lattice point. Only the first
        // qualifying row in rowSpans order contributes, and only its first 16-aligned x.
        if (points.isEmpty()) {
            // Fall back to the first 16-aligned dry/abutment sample along the row spans.
            for (LocalPlaceEnvelope.RowSpan row : envelope.rowSpans()) {
                if ((!row.hasCategory(LocalPlaceEnvelope.Category.DRY_CORE)
                        && !row.hasCategory(LocalPlaceEnvelope.Category.ABUTMENT))
                        || Math.floorMod(row.z(), 16) != 0) {
                    continue;
                }
                int x = alignUp(row.minX(), 16);
                if (x <= row.maxX()) {
                    points.add(new RegionalSettlementPlan.Point(x, row.z()));
                    break;
                }
            }
        }
        // Every support stencil therefore has at least one offset.
        if (points.isEmpty()) {
            throw new IllegalArgumentException("C3 support geometry has no 16-aligned dry/abutment sample");
        }
        List<RegionalSettlementPlan.Point> pointList = points.stream()
                .sorted(Comparator.comparingInt(RegionalSettlementPlan.Point::x)
                        .thenComparingInt(RegionalSettlementPlan.Point::z))
                .toList();
        // Support checks carry no edges, and their offset index equals their position in the
        // sorted list, which is also the point list passed on.
        ArrayList<CoarseOffsetCheck> checks = new ArrayList<>(pointList.size());
        for (int i = 0; i < pointList.size(); i++) {
            checks.add(new CoarseOffsetCheck(pointList.get(i), i, List.of()));
        }
        return new CoarseStencil(
                checks,
                pointList,
                probeStep,
                Math.min(16, probeStep),
                envelope,
                true
        );
    }

    private static StencilEdge stencilEdge(LocalPlaceEnvelope envelope,
                                           RegionalSettlementPlan.Point from,
                                           RegionalSettlementPlan.Point to,
                                           int routingTileStep,
                                           HashMap<RegionalSettlementPlan.Point, Integer> pointIndexes,
                                           ArrayList<RegionalSettlementPlan.Point> compressedPoints) {
        int dx = Integer.compare(to.x(), from.x());
        int dz = Integer.compare(to.z(), from.z());
        int samples = Math.toIntExact(Math.max(
                Math.abs((long) to.x() - from.x()),
                Math.abs((long) to.z() - from.z())));
        if (routingTileStep < 1) {
            throw new IllegalArgumentException("C3 stencil routing step must be positive");
        }
        long encodedCount = (long) samples / routingTileStep + 1L;
        if (encodedCount > Integer.MAX_VALUE) {
            throw new ArithmeticException("C3 coarse stencil edge is too large");
        }
        int[] encoded = new int[Math.toIntExact(encodedCount)];
        int encodedCountUsed = 0;
        boolean previousInside = false;
        // Samples run from the start point in steps of routingTileStep, and the loop ends after
        // the largest multiple of the step that does not pass samples. For samples 64 and step 16
        // the indices are 0, 16, 32, 48, 64, which is five entries, matching samples / step + 1.
        for (int index = 0; ; index += routingTileStep) {
            int x = Math.addExact(from.x(), Math.multiplyExact(dx, index));
            int z = Math.addExact(from.z(), Math.multiplyExact(dz, index));
            boolean inside = envelope.containsWithinDilation(x, z, 384);
            // Samples outside the dilated envelope are dropped. The next sample inside is flagged
            // as a segment start, so height and step checks never bridge the gap. The first kept
            // sample is always flagged because previousInside starts false.
            if (inside) {
                RegionalSettlementPlan.Point point = new RegionalSettlementPlan.Point(x, z);
                encoded[encodedCountUsed++] = StencilEdge.encode(
                        routingPointIndex(point, pointIndexes, compressedPoints),
                        !previousInside);
            }
            previousInside = inside;
            if (index > samples - routingTileStep) {
                // The array is trimmed only when some samples fell outside the envelope; otherwise
                // it is used as allocated.
                return new StencilEdge(encodedCountUsed == encoded.length
                        ? encoded
                        : Arrays.copyOf(encoded, encodedCountUsed));
            }
        }
    }

    private static int routingPointIndex(RegionalSettlementPlan.Point point,
                                         HashMap<RegionalSettlementPlan.Point, Integer> pointIndexes,
                                         ArrayList<RegionalSettlementPlan.Point> compressedPoints) {
        Integer existing = pointIndexes.get(point);
        if (existing != null) {
            return existing;
        }
        int index = compressedPoints.size();
        // Indices are capped at 1073741823 so they stay within the range the packed stencil sample
        // encoding accepts.
        if (index > 1073741823) {
            throw new ArithmeticException("C3 routing point index exceeds its primitive encoding");
        }
        compressedPoints.add(point);
        pointIndexes.put(point, index);
        return index;
    }

    /// Applies the stencil at the anchor: without a routing view against the active regional points,
    /// otherwise by sampling the surface and checking each stencil edge.
    static boolean supports(RegionalSettlementPlan.Point anchor,
                            CoarseStencil stencil,
                            Set<RegionalSettlementPlan.Point> activeRegionalPoints,
                            RegionalGridRoutePlanner.RoutingGridView rawGrid) {
        Objects.requireNonNull(anchor, "C3 coarse stencil anchor");
        return supports(anchor.x(), anchor.z(), stencil, activeRegionalPoints, rawGrid);
    }

    private static boolean supports(int anchorX,
                                    int anchorZ,
                                    CoarseStencil stencil,
                                    Set<RegionalSettlementPlan.Point> activeRegionalPoints,
                                    RegionalGridRoutePlanner.RoutingGridView rawGrid) {
        return supports(anchorX, anchorZ, stencil, activeRegionalPoints, rawGrid, null);
    }

    private static boolean supports(int anchorX,
                                    int anchorZ,
                                    CoarseStencil stencil,
                                    Set<RegionalSettlementPlan.Point> activeRegionalPoints,
                                    RegionalGridRoutePlanner.RoutingGridView rawGrid,
                                    LazyWorkRecorder lazyWorkRecorder) {
        // The workspace is reset at this anchor only when surface sampling will happen.
        RoutingSampleWorkspace routingWorkspace = rawGrid == null ? null : stencil.resetWorkspace(anchorX, anchorZ);
        for (CoarseOffsetCheck check : stencil.checks()) {
            RegionalSettlementPlan.Point offset = check.offset();
            // Without a raw grid, each anchor-plus-offset point must already be an active regional
            // point. The first miss rejects the anchor.
            if (rawGrid == null) {
                if (!activeRegionalPoints.contains(new RegionalSettlementPlan.Point(
                        Math.addExact(anchorX, offset.x()),
                        Math.addExact(anchorZ, offset.z())))) {
                    return false;
                }
                continue;
            }
            // The recorder is called once before each surface sample and once before each step
            // query, so it counts those units of work.
            if (lazyWorkRecorder != null) {
                lazyWorkRecorder.record();
            }
            // Long.MIN_VALUE marks a position with no usable surface, and it rejects the anchor.
            if (routingWorkspace.sampleSurfaceY(
                    rawGrid,
                    check.offsetIndex(),
                    stencil.placementSupportSurface()) == Long.MIN_VALUE) {
                return false;
            }
            for (StencilEdge edge : check.edges()) {
                if (!safeStencilEdge(rawGrid, routingWorkspace, edge, lazyWorkRecorder)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean safeStencilEdge(RegionalGridRoutePlanner.RoutingGridView rawGrid,
                                           RoutingSampleWorkspace routingWorkspace,
                                           StencilEdge edge,
                                           LazyWorkRecorder lazyWorkRecorder) {
        boolean hasPrevious = false;
        int previousX = 0;
        int previousZ = 0;
        int previousY = 0;
        for (int i = 0; i < edge.sampleCount(); i++) {
            int encoded = edge.encodedSampleAt(i);
            // A segment start clears the previous sample, so the first sample after an envelope
            // gap is not compared with the one before it.
            if (StencilEdge.startsSegment(encoded)) {
                hasPrevious = false;
            }
            int pointIndex = StencilEdge.relativePointIndex(encoded);
            int x = routingWorkspace.worldX(pointIndex);
            int z = routingWorkspace.worldZ(pointIndex);
            if (lazyWorkRecorder != null) {
                lazyWorkRecorder.record();
            }
            long sampledY = routingWorkspace.sampleSurfaceY(rawGrid, pointIndex, false);
            if (sampledY == Long.MIN_VALUE) {
                return false;
            }
            int y = Math.toIntExact(sampledY);
            if (hasPrevious) {
                // Consecutive samples in one segment may differ in height by at most 10. For
                // example, 64 then 75 fails.
                if (Math.abs((long) y - previousY) > 10L) {
                    return false;
                }
                if (lazyWorkRecorder != null) {
                    lazyWorkRecorder.record();
                }
                // Step permission is only asked for between consecutive samples of the same
                // segment.
                if (!rawGrid.allowsStep(previousX, previousZ, x, z)) {
                    return false;
                }
            }
            hasPrevious = true;
            previousX = x;
            previousZ = z;
            previousY = y;
        }
        return true;
    }

    private static int alignDown(int value,
                                 int step) {
        // floorDiv rounds toward negative infinity, so negative values align downward:
        // alignDown(-5, 16) is -16 and alignUp(-5, 16) is 0. The step must be positive.
        return Math.floorDiv(value, step) * step;
    }

    private static int alignUp(int value,
                               int step) {
        int lower = alignDown(value, step);
        return lower == value ? value : Math.addExact(lower, step);
    }

    private static long pointKey(int x,
                                 int z) {
        // The mask keeps a negative z from sign-extending into the x half. For example, (-1, -2)
        // packs to 0xFFFFFFFF_FFFFFFFE, and keyX and keyZ recover -1 and -2.
        return ((long) x << 32) | ((long) z & 0xffff_ffffL);
    }

    private static int keyX(long key) {
        // The arithmetic shift restores the sign of x.
        return (int) (key >> 32);
    }

    private static int keyZ(long key) {
        return (int) key;
    }

    /**
     * Halves are compared as signed ints. Comparing the raw longs would sort the low half as
     * unsigned and put z = -1 after z = 1.
     */
    private static int comparePointKeys(long first,
                                        long second) {
        int byX = Integer.compare(keyX(first), keyX(second));
        return byX != 0 ? byX : Integer.compare(keyZ(first), keyZ(second));
    }

    record BroadPlacement(
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
            RegionalSettlementPlan.Point anchor) {
    }

    record SurfacePartitionEvidence(long supportCandidates,
                            long clearCandidates,
                            long dryCoreWaterCandidates,
                            long envelopeLavaCandidates,
                            long envelopeOceanCandidates,
                            boolean hasBlockedWitness,
                            long firstBlockedKey) {
        SurfacePartitionEvidence {
            // The four outcome counts must add up to supportCandidates, and a blocked witness
            // exists exactly when some support candidate is not clear.
            if (supportCandidates < 0L
                    || clearCandidates < 0L
                    || dryCoreWaterCandidates < 0L
                    || envelopeLavaCandidates < 0L
                    || envelopeOceanCandidates < 0L
                    || clearCandidates + dryCoreWaterCandidates + envelopeLavaCandidates
                    + envelopeOceanCandidates != supportCandidates
                    || hasBlockedWitness != supportCandidates > clearCandidates) {
                throw new IllegalArgumentException("invalid C3 surface-partition evidence");
            }
        }

        static SurfacePartitionEvidence empty() {
            return new SurfacePartitionEvidence(0L, 0L, 0L, 0L, 0L, false, 0L);
        }

        SurfacePartitionEvidence plus(SurfacePartitionEvidence other) {
            Objects.requireNonNull(other, "C3 surface-partition evidence");
            // Sums use addExact, so an overflowing total throws instead of wrapping.
            return new SurfacePartitionEvidence(
                    Math.addExact(supportCandidates, other.supportCandidates),
                    Math.addExact(clearCandidates, other.clearCandidates),
                    Math.addExact(dryCoreWaterCandidates, other.dryCoreWaterCandidates),
                    Math.addExact(envelopeLavaCandidates, other.envelopeLavaCandidates),
                    Math.addExact(envelopeOceanCandidates, other.envelopeOceanCandidates),
                    hasBlockedWitness || other.hasBlockedWitness,
                    hasBlockedWitness ? firstBlockedKey : other.firstBlockedKey
            );
        }
    }

    /// Bounded cache of exact local-placement unary results per template and anchor.
    static final class ExactLocalPlacementUnaryMask {
        private final PrimitiveRoutingComponentAuthority authority;
        private final long maximumProbes;
        /**
         * Templates are keyed by identity, so equal but distinct template instances get separate
         * caches. Within a template, anchors are keyed by their packed coordinates.
         */
        private final IdentityHashMap<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate,
                Long2ObjectOpenHashMap<GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult>> results =
                new IdentityHashMap<>();
        private long probes;

        ExactLocalPlacementUnaryMask(PrimitiveRoutingComponentAuthority authority) {
            this(authority, 65_536L);
        }

        ExactLocalPlacementUnaryMask(PrimitiveRoutingComponentAuthority authority,
                                     long maximumProbes) {
            this.authority = Objects.requireNonNull(authority, "exact local-placement unary authority");
            if (maximumProbes < 1L) {
                throw new IllegalArgumentException("exact local-placement unary probe bound must be positive");
            }
            // The mask is only built over an authority that can answer exact unary preflights.
            if (!authority.hasExactLocalPlacementUnaryPreflightAuthority()) {
                throw new IllegalArgumentException("routing view lacks exact local-placement unary authority");
            }
            this.maximumProbes = maximumProbes;
        }

        GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult result(
                MacroZone zone,
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
                RegionalSettlementPlan.Point anchor) {
            Objects.requireNonNull(zone, "exact unary macro zone");
            Objects.requireNonNull(template, "exact unary C3 template");
            Objects.requireNonNull(anchor, "exact unary C3 anchor");
            if (template.identity().zone() != zone) {
                throw new IllegalArgumentException("exact unary C3 template belongs to another macro zone");
            }
            Long2ObjectOpenHashMap<GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult> templateResults =
                    results.get(template);
            long rawKey = pointKey(anchor.x(), anchor.z());
            GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult cached = templateResults == null
                    ? null
                    : templateResults.get(rawKey);
            long routingAuthorityRevision = authority.exactLocalPlacementUnaryAuthorityRevision();
            // Rejected results are reused at any revision. Accepted results are reused only while
            // the authority revision is unchanged.
            if (cached != null && (!cached.accepted()
                    || cached.routingAuthorityRevision() == routingAuthorityRevision)) {
                return cached;
            }
            // A stale accepted result is re-requested in place and does not count against the
            // probe bound.
            if (cached != null) {
                GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult replacement =
                        request(zone, template, anchor);
                templateResults.put(rawKey, replacement);
                return replacement;
            }
            // Only first-time probes are counted, and the counter rises before the request, so the
            // call that crosses the bound is the one that throws.
            probes++;
            if (probes > maximumProbes) {
                throw new IllegalStateException("C3_EXACT_LOCAL_PLACEMENT_UNARY_PERFORMANCE_BLOCKER:probes="
                        + probes + ";bound=" + maximumProbes);
            }
            GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult probed =
                    request(zone, template, anchor);
            if (templateResults == null) {
                templateResults = new Long2ObjectOpenHashMap<>();
                results.put(template, templateResults);
            }
            templateResults.put(rawKey, probed);
            return probed;
        }

        private GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult request(
                MacroZone zone,
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
                RegionalSettlementPlan.Point anchor) {
            C3LocalPlaceTemplatePlanner.TemplateIdentity identity = template.identity();
            GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult result =
                    Objects.requireNonNull(authority.exactLocalPlacementUnaryPreflight(
                                    zone,
                                    identity.ordinal(),
                                    template.evidence(),
                                    template.envelope(),
                                    template.gateway(),
                                    anchor),
                            "exact local-placement unary result");
            // The answer must match the zone, ordinal, template hash and anchor that were asked
            // for before it can be cached.
            if (!result.matches(zone, identity.ordinal(), template.evidence().templateHash(), anchor)) {
                throw new IllegalStateException("exact local-placement unary result escaped its request");
            }
            return result;
        }

        long probes() {
            return probes;
        }
    }

}
