package de.quavero.settlements.runtime.worldgen.v3.network;
import de.quavero.settlements.runtime.worldgen.v3.plan.C3LocalPlaceTemplatePlanner;
import it.unimi.dsi.fastutil.ints.IntArrays;
import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;
import java.util.Arrays;
import java.util.BitSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public final class C3LocalPlaceCatalog {
    record BroadPlacement(C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
                          RegionalSettlementPlan.Point anchor) {}
    static final class ExactTraderSurfaceMask {
        private final PrimitiveRoutingComponentAuthority authority;
        private final long maximumProbes;
        private final IdentityHashMap<LocalPlaceEnvelope, Long2ByteOpenHashMap> states =
                new IdentityHashMap<>();
        private long probes;

        ExactTraderSurfaceMask(PrimitiveRoutingComponentAuthority authority) {
            this(authority, 65_536L);
        }

        ExactTraderSurfaceMask(PrimitiveRoutingComponentAuthority authority,
                               long maximumProbes) {
            this.authority = Objects.requireNonNull(authority, "exact trader-surface authority");
            // The bound is validated before the capability check, so a non-positive bound is
            // reported even when the authority also lacks the capability.
            if (maximumProbes < 1L) {
                throw new IllegalArgumentException(
                        "exact trader-surface probe bound must be positive");
            }
            this.maximumProbes = maximumProbes;
            if (!authority.hasExactLocalEnvelopeSurfacePreflightAuthority()) {
                throw new IllegalArgumentException(
                        "routing view lacks exact local-envelope surface authority");
            }
        }

        boolean hasSurvivor(
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
                List<DynamicRegionalPlanner.UsableCell> orderedStructuralCells,
                CoarseStencil stencil,
                Set<RegionalSettlementPlan.Point> coarseDryPoints,
                RegionalGridRoutePlanner.RoutingGridView routingView) {
            Objects.requireNonNull(template, "exact trader-surface template");
            Objects.requireNonNull(orderedStructuralCells, "exact trader-surface candidates");
            Objects.requireNonNull(stencil, "exact trader-surface stencil");
            Objects.requireNonNull(coarseDryPoints, "exact trader-surface dry points");
            // Templates with no trader role always report a survivor without spending any surface
            // probes.
            if (template.identity().traderRole()
                    == RegionalSettlementPlan.TraderRole.NONE) {
                return true;
            }
            for (DynamicRegionalPlanner.UsableCell cell : orderedStructuralCells) {
                RegionalSettlementPlan.Point anchor = cell.point();
                // supports is checked first, so the counted surface probe only runs for anchors
                // that already pass it. The first such clear anchor in list order ends the search.
                if (!supports(anchor, stencil, coarseDryPoints, routingView)) continue;
                if (clear(template.envelope(), anchor)) return true;
            }
            return false;
        }

        SurfacePartitionEvidence retainClear(LocalPlaceEnvelope envelope,
                                             long[] sortedKeys,
                                             BitSet support) {
            Objects.requireNonNull(envelope, "exact trader-surface envelope");
            Objects.requireNonNull(sortedKeys, "exact trader-surface points");
            Objects.requireNonNull(support, "exact trader-surface support");
            // Every set bit must index into sortedKeys. This is checked up front so a bad bit
            // fails before any probe is spent or any bit is cleared.
            if (support.nextSetBit(sortedKeys.length) >= 0) {
                throw new IllegalArgumentException(
                        "exact trader-surface support escaped its point authority");
            }
            // Counted before the loop, so the total reflects the support as passed in, not the
            // support left after blocked points are cleared.
            long supportCandidates = support.cardinality();
            long clearCandidates = 0L;
            long dryCoreWaterCandidates = 0L;
            long envelopeLavaCandidates = 0L;
            long envelopeOceanCandidates = 0L;
            boolean hasBlockedWitness = false;
            long firstBlockedKey = 0L;
            for (int index = support.nextSetBit(0);
                 index >= 0;
                 index = support.nextSetBit(index + 1)) {
                long key = sortedKeys[index];
                GeneratorNativeRegionalGridFactory.LocalSurfacePreflight preflight = preflight(
                        envelope,
                        C3LocalPlaceCatalog.keyX(key),
                        C3LocalPlaceCatalog.keyZ(key));
                switch (preflight) {
                    case CLEAR -> clearCandidates++;
                    case DRY_CORE_SURFACE_WATER -> dryCoreWaterCandidates++;
                    case ENVELOPE_SURFACE_LAVA -> envelopeLavaCandidates++;
                    case ENVELOPE_OCEAN_BIOME -> envelopeOceanCandidates++;
                    default -> {
                    }
                }
                // Any non-clear outcome removes the point from support, including outcomes with no
                // counter of their own. The witness is the blocked point with the lowest support
                // index.
                if (!preflight.clear()) {
                    if (!hasBlockedWitness) {
                        hasBlockedWitness = true;
                        firstBlockedKey = key;
                    }
                    // Clearing the current bit is safe while iterating, because nextSetBit always
                    // looks beyond the current index.
                    support.clear(index);
                }
            }
            return new SurfacePartitionEvidence(
                    supportCandidates,
                    clearCandidates,
                    dryCoreWaterCandidates,
                    envelopeLavaCandidates,
                    envelopeOceanCandidates,
                    hasBlockedWitness,
                    firstBlockedKey);
        }

        boolean clear(LocalPlaceEnvelope envelope,
                     RegionalSettlementPlan.Point anchor) {
            Objects.requireNonNull(envelope, "exact trader-surface envelope");
            Objects.requireNonNull(anchor, "exact trader-surface anchor");
            return preflight(envelope, anchor.x(), anchor.z()).clear();
        }

        private GeneratorNativeRegionalGridFactory.LocalSurfacePreflight preflight(
                LocalPlaceEnvelope envelope,
                int anchorX,
                int anchorZ) {
            // The cache is keyed by envelope identity, so two equal but distinct envelope objects
            // each get their own cache and each spend their own probes.
            Long2ByteOpenHashMap perEnvelope = states.get(envelope);
            long pointKey = C3LocalPlaceCatalog.pointKey(anchorX, anchorZ);
            // A zero byte means not cached, because stored values are always ordinal + 1 and the
            // map's default return value is 0.
            byte encoded = perEnvelope == null ? 0 : perEnvelope.get(pointKey);
            if (encoded != 0) return decodePreflight(encoded);
            probes++;
            // The probe budget counts only cache misses, and the counter rises before the
            // authority call, so a call that throws still uses up budget. Re-reading a cached
            // point never fails on the bound.
            if (probes > maximumProbes) {
                // The message prefix must stay identical to the one matched in
                // isPerformanceBlocker, or callers can no longer tell a budget stop apart from
                // other state failures.
                throw new IllegalStateException(
                        "C3_EXACT_TRADER_SURFACE_PERFORMANCE_BLOCKER:probes="
                                + probes + ";bound=" + maximumProbes);
            }
            GeneratorNativeRegionalGridFactory.LocalSurfacePreflight preflight =
                    Objects.requireNonNull(
                            authority.exactLocalEnvelopeSurfacePreflight(
                                    envelope, anchorX, anchorZ),
                            "exact local-envelope surface preflight");
            if (perEnvelope == null) {
                perEnvelope = new Long2ByteOpenHashMap();
                perEnvelope.defaultReturnValue((byte) 0);
                states.put(envelope, perEnvelope);
            }
            perEnvelope.put(pointKey, encodePreflight(preflight));
            return preflight;
        }

        static boolean isPerformanceBlocker(IllegalStateException exception) {
            Objects.requireNonNull(exception, "exact trader-surface failure");
            // A null message is treated as not a budget stop rather than failing.
            return exception.getMessage() != null
                    && exception.getMessage().startsWith(
                            "C3_EXACT_TRADER_SURFACE_PERFORMANCE_BLOCKER:");
        }

        // Cached values are stored as ordinal + 1 so that 0 means "not cached".
        private static byte encodePreflight(
                GeneratorNativeRegionalGridFactory.LocalSurfacePreflight preflight) {
            return (byte) Math.addExact(preflight.ordinal(), 1);
        }

        private static final GeneratorNativeRegionalGridFactory.LocalSurfacePreflight[] PREFLIGHT_VALUES =
                GeneratorNativeRegionalGridFactory.LocalSurfacePreflight.values();

        private static GeneratorNativeRegionalGridFactory.LocalSurfacePreflight decodePreflight(
                byte encoded) {
            // The byte is read unsigned, so ordinals 0 to 254 round-trip. Any other byte,
            // including one not written by encodePreflight, is rejected rather than mapped to a
            // wrong outcome.
            int index = Byte.toUnsignedInt(encoded) - 1;
            if (index < 0 || index >= PREFLIGHT_VALUES.length) {
                throw new IllegalStateException("invalid cached C3 surface preflight");
            }
            return PREFLIGHT_VALUES[index];
        }
    }
    static final class BroadDistanceWorkspace {
        private final DynamicRegionalPlanner.UsableCell[] cells;
        private final long[] distancesToNearest;
        private final LocalPlaceEnvelope.PlacedEnvelope[] selectedEnvelopes;
        private final long[] coordinateKeys;
        private final int[] coordinateIndexes;
        private final int[] pointOrder;

        private BroadDistanceWorkspace(
                DynamicRegionalPlanner.UsableCell[] cells,
                long[] distancesToNearest,
                LocalPlaceEnvelope.PlacedEnvelope[] selectedEnvelopes) {
            this.cells = Objects.requireNonNull(cells, "C3 broad-distance cells");
            this.distancesToNearest = Objects.requireNonNull(
                    distancesToNearest, "C3 broad-distance values");
            this.selectedEnvelopes = Objects.requireNonNull(
                    selectedEnvelopes, "C3 broad-distance selected envelopes");
            if (cells.length != distancesToNearest.length) {
                throw new IllegalArgumentException(
                        "C3 broad-distance cell/value counts differ");
            }
            int capacity = coordinateCapacity(cells.length);
            coordinateKeys = new long[capacity];
            coordinateIndexes = new int[capacity];
            pointOrder = new int[cells.length];
            for (int index = 0; index < cells.length; index++) {
                putCoordinate(cells[index].point(), index);
                pointOrder[index] = index;
            }
            // Cell indices ordered by x, then z, then original index.
            IntArrays.quickSort(pointOrder, (left, right) -> {
                RegionalSettlementPlan.Point leftPoint = cells[left].point();
                RegionalSettlementPlan.Point rightPoint = cells[right].point();
                int byX = Integer.compare(leftPoint.x(), rightPoint.x());
                if (byX != 0) {
                    return byX;
                }
                int byZ = Integer.compare(leftPoint.z(), rightPoint.z());
                // The final tie-break on original index makes the order total, so the unstable
                // quickSort still yields the same order for duplicate points.
                return byZ != 0 ? byZ : Integer.compare(left, right);
            });
        }

        private static BroadDistanceWorkspace create(
                List<DynamicRegionalPlanner.UsableCell> cells,
                List<BroadPlacement> selectedPlacements) {
            Objects.requireNonNull(
                    selectedPlacements, "C3 broad-distance selected placements");
            LocalPlaceEnvelope.PlacedEnvelope[] selected =
                    new LocalPlaceEnvelope.PlacedEnvelope[
                            selectedPlacements.size()];
            for (int index = 0; index < selectedPlacements.size(); index++) {
                BroadPlacement placement = Objects.requireNonNull(
                        selectedPlacements.get(index),
                        "C3 broad-distance selected placement");
                // Each placement is resolved to its placed envelope now, so the distances reflect
                // the anchors as they are at creation.
                selected[index] = placement.template().envelope().at(
                        placement.anchor().x(), placement.anchor().z());
            }
            return fromOwnedPlacedEnvelopes(cells, selected);
        }

        static BroadDistanceWorkspace fromPlacedEnvelopes(
                List<DynamicRegionalPlanner.UsableCell> cells,
                List<LocalPlaceEnvelope.PlacedEnvelope> selectedEnvelopes) {
            Objects.requireNonNull(
                    selectedEnvelopes, "C3 broad-distance selected envelopes");
            LocalPlaceEnvelope.PlacedEnvelope[] envelopes =
                    new LocalPlaceEnvelope.PlacedEnvelope[
                            selectedEnvelopes.size()];
            for (int index = 0; index < envelopes.length; index++) {
                envelopes[index] = Objects.requireNonNull(
                        selectedEnvelopes.get(index),
                        "C3 broad-distance selected envelope");
            }
            return fromOwnedPlacedEnvelopes(cells, envelopes);
        }

        static BroadDistanceWorkspace incremental(
                List<DynamicRegionalPlanner.UsableCell> cells,
                int maximumSelectedEnvelopes) {
            Objects.requireNonNull(cells, "C3 incremental broad-distance usable cells");
            if (maximumSelectedEnvelopes < 1) {
                throw new IllegalArgumentException(
                        "C3 incremental broad-distance capacity must be positive");
            }
            DynamicRegionalPlanner.UsableCell[] ownedCells =
                    new DynamicRegionalPlanner.UsableCell[cells.size()];
            for (int index = 0; index < ownedCells.length; index++) {
                ownedCells[index] = Objects.requireNonNull(
                        cells.get(index),
                        "C3 incremental broad-distance usable cell");
            }
            long[] distances = new long[ownedCells.length];
            // Long.MAX_VALUE marks a cell that no selected envelope has reached yet. This is the
            // same value the batch path produces when it has no envelopes.
            Arrays.fill(distances, Long.MAX_VALUE);
            return new BroadDistanceWorkspace(
                    ownedCells,
                    distances,
                    new LocalPlaceEnvelope.PlacedEnvelope[maximumSelectedEnvelopes]);
        }

        private static BroadDistanceWorkspace fromOwnedPlacedEnvelopes(
                List<DynamicRegionalPlanner.UsableCell> cells,
                LocalPlaceEnvelope.PlacedEnvelope[] placedEnvelopes) {
            Objects.requireNonNull(cells, "C3 broad-distance usable cells");
            DynamicRegionalPlanner.UsableCell[] ownedCells =
                    new DynamicRegionalPlanner.UsableCell[cells.size()];
            long[] distancesToNearest = new long[ownedCells.length];
            for (int index = 0; index < ownedCells.length; index++) {
                DynamicRegionalPlanner.UsableCell cell =
                        Objects.requireNonNull(
                                cells.get(index),
                                "C3 broad-distance usable cell");
                ownedCells[index] = cell;
                long best = Long.MAX_VALUE;
                RegionalSettlementPlan.Point point = cell.point();
                for (LocalPlaceEnvelope.PlacedEnvelope envelope : placedEnvelopes) {
                    best = Math.min(best, envelope.squaredDistanceTo(
                            point.x(), point.z()));
                }
                distancesToNearest[index] = best;
            }
            // Here the envelope array is full, so selectedEnvelopeCount equals its length and any
            // later appendPlacedEnvelope call throws.
            return new BroadDistanceWorkspace(
                    ownedCells, distancesToNearest, placedEnvelopes);
        }

        private int cellCount() { return cells.length; }

        private DynamicRegionalPlanner.UsableCell cellAt(int index) {
            return cells[index];
        }

        private long distanceToNearestAt(int index) {
            return distancesToNearest[index];
        }

        private int selectedEnvelopeCount() {
            int count = 0;
            while (count < selectedEnvelopes.length
                    && selectedEnvelopes[count] != null) {
                count++;
            }
            return count;
        }

        private LocalPlaceEnvelope.PlacedEnvelope selectedEnvelopeAt(int index) {
            // Slots past the filled prefix are null and are rejected. An index at or past the
            // array length throws ArrayIndexOutOfBoundsException instead.
            LocalPlaceEnvelope.PlacedEnvelope envelope = selectedEnvelopes[index];
            if (envelope == null) {
                throw new IndexOutOfBoundsException(
                        "C3 broad-distance selected envelope index escaped prefix");
            }
            return envelope;
        }

        void appendPlacedEnvelope(
                LocalPlaceEnvelope.PlacedEnvelope envelope,
                V8CoverageDistanceIndex exactCoverageIndex) {
            Objects.requireNonNull(
                    envelope, "C3 appended broad-distance envelope");
            Objects.requireNonNull(
                    exactCoverageIndex, "C3 appended broad-distance index");
            int selectedCount = selectedEnvelopeCount();
            // Capacity is checked before the distances are touched, so an overflowing append
            // leaves the workspace unchanged.
            if (selectedCount >= selectedEnvelopes.length) {
                throw new IllegalStateException(
                        "C3 incremental broad-distance prefix exceeded its capacity");
            }
            // Distances are updated before the envelope is recorded. If the update throws, the
            // envelope is not counted as selected.
            exactCoverageIndex.updateAndFindWitness(distancesToNearest, envelope);
            selectedEnvelopes[selectedCount] = envelope;
        }

        private boolean isLastIndexForPoint(int index) {
            RegionalSettlementPlan.Point point = cells[index].point();
            // True only for the last occurrence of a coordinate among duplicate cells, because
            // putCoordinate keeps the highest index.
            return indexAt(point.x(), point.z()) == index;
        }

        // Open-addressing lookup; slots store index + 1 so that 0 marks an empty slot.
        private int indexAt(int x, int z) {
            long key = coordinateKey(x, z);
            int mask = coordinateIndexes.length - 1;
            for (int slot = coordinateSlot(key, mask);
                 coordinateIndexes[slot] != 0;
                 slot = (slot + 1) & mask) {
                if (coordinateKeys[slot] == key) {
                    return coordinateIndexes[slot] - 1;
                }
            }
            return -1;
        }

        private int pointIndexInOrder(int position) {
            return pointOrder[position];
        }

        private void putCoordinate(RegionalSettlementPlan.Point point, int index) {
            long key = coordinateKey(point.x(), point.z());
            int mask = coordinateIndexes.length - 1;
            int slot = coordinateSlot(key, mask);
            while (coordinateIndexes[slot] != 0
                    && coordinateKeys[slot] != key) {
                slot = (slot + 1) & mask;
            }
            // A repeated point overwrites its slot with the later index, so lookups return the
            // last cell at that coordinate.
            coordinateKeys[slot] = key;
            coordinateIndexes[slot] = Math.addExact(index, 1);
        }

        private static int coordinateCapacity(int cellCount) {
            // A power-of-two table of at least twice the cell count keeps the load at or below one
            // half. An empty slot then always exists, and the probe loops end. Example: 3 cells
            // need 6, giving 8 slots; 0 cells give 1 slot.
            long required = Math.max(1L, cellCount * 2L);
            if (required > 1L << 30) {
                throw new ArithmeticException(
                        "C3 broad-distance coordinate index is too large");
            }
            int capacity = 1;
            while (capacity < required) {
                capacity <<= 1;
            }
            return capacity;
        }

        private static long coordinateKey(int x, int z) {
            // z is masked so that sign extension of a negative z cannot overwrite x's high bits.
            // Example: x = 1, z = -1 gives 0x00000001FFFFFFFF.
            return ((long) x << 32) | ((long) z & 0xFFFFFFFFL);
        }

        private static int coordinateSlot(long key, int mask) {
            // Bits are mixed before masking, because the mask keeps only low bits, which would
            // otherwise depend almost only on z.
            long mixed = key;
            mixed ^= mixed >>> 33;
            mixed *= 0xff51afd7ed558ccdL;
            mixed ^= mixed >>> 33;
            mixed *= 0xc4ceb9fe1a85ec53L;
            mixed ^= mixed >>> 33;
            return (int) mixed & mask;
        }
    }
    record UnservedPocket(int cellCount,
                          RegionalSettlementPlan.Point witness,
                          long witnessDistance) {}
    record CoarseOffsetCheck(RegionalSettlementPlan.Point offset,
                             int offsetIndex,
                             List<StencilEdge> edges) {
        CoarseOffsetCheck(RegionalSettlementPlan.Point offset, int offsetIndex,
                          List<StencilEdge> edges) {
            Objects.requireNonNull(offset, "C3 coarse stencil offset");
            if (offsetIndex < 0) {
                throw new IllegalArgumentException(
                        "C3 coarse stencil offset index is negative");
            }
            // List.copyOf rejects a null list or null edges and stores an immutable copy, so later
            // changes to the caller's list do not reach the check.
            List<StencilEdge> copiedEdges = List.copyOf(edges);
            this.offset = offset;
            this.offsetIndex = offsetIndex;
            this.edges = copiedEdges;
        }
    }
    static final class StencilEdge {
        private static final int STARTS_SEGMENT_BIT = 1;
        /**
         * Capping at MAX_VALUE >>> 1 keeps the left shift from overflowing into the sign bit, so
         * encoded samples stay non-negative.
         */
        private static final int MAXIMUM_RELATIVE_POINT_INDEX =
                Integer.MAX_VALUE >>> 1;

        private final int[] encodedSamples;

        private StencilEdge(int[] encodedSamples) {
            this.encodedSamples = Objects.requireNonNull(
                    encodedSamples, "C3 coarse stencil edge samples");
            // An edge always has at least one sample, so position 0 is always readable.
            if (encodedSamples.length == 0) {
                throw new IllegalArgumentException("C3 coarse stencil edge is empty");
            }
        }

        private static int encode(int relativeIndex, boolean startsSegment) {
            if (relativeIndex < 0 || relativeIndex > MAXIMUM_RELATIVE_POINT_INDEX) {
                throw new IllegalArgumentException(
                        "C3 routing sample index exceeds its primitive encoding");
            }
            // The index is shifted left one bit and the low bit flags a segment start. Example:
            // index 5 starting a segment encodes to 11.
            return (relativeIndex << 1) | (startsSegment ? STARTS_SEGMENT_BIT : 0);
        }

        private static int relativePointIndex(int sample) { return sample >>> 1; }

        private static boolean startsSegment(int sample) {
            return (sample & STARTS_SEGMENT_BIT) != 0;
        }

        int sampleCount() { return encodedSamples.length; }

        int relativePointIndexAt(int position) {
            return relativePointIndex(encodedSampleAt(position));
        }

        boolean startsSegmentAt(int position) {
            return startsSegment(encodedSampleAt(position));
        }

        private int encodedSampleAt(int position) {
            return encodedSamples[position];
        }
    }
    static final class CoarseStencil {
        private final List<CoarseOffsetCheck> checks;
        private final List<RegionalSettlementPlan.Point> routingPoints;
        private final int stepBlocks;
        private final int routingStepBlocks;
        private final LocalPlaceEnvelope envelope;
        private final boolean placementSupportSurface;
        private final RoutingSampleWorkspace workspace;

        private CoarseStencil(
                List<CoarseOffsetCheck> checks,
                List<RegionalSettlementPlan.Point> routingPoints,
                int stepBlocks,
                int routingStepBlocks,
                LocalPlaceEnvelope envelope,
                boolean placementSupportSurface) {
            this.checks = List.copyOf(checks);
            this.routingPoints = List.copyOf(routingPoints);
            this.stepBlocks = stepBlocks;
            this.routingStepBlocks = routingStepBlocks;
            this.envelope = Objects.requireNonNull(envelope, "C3 coarse stencil envelope");
            this.placementSupportSurface = placementSupportSurface;
            // && binds tighter than ||, so the last clause rejects only placement-support stencils
            // that carry edges.
            if (this.checks.isEmpty()
                    || this.routingPoints.isEmpty()
                    || stepBlocks < 16
                    || stepBlocks > 256
                    || routingStepBlocks < 1
                    || routingStepBlocks > stepBlocks
                    || placementSupportSurface
                    && this.checks.stream().anyMatch(check -> !check.edges().isEmpty())) {
                throw new IllegalArgumentException("invalid C3 coarse template stencil");
            }
            // The workspace is shared by every use of this stencil and holds one anchor at a time.
            this.workspace = new RoutingSampleWorkspace(this.routingPoints);
        }

        List<CoarseOffsetCheck> checks() { return checks; }

        List<RegionalSettlementPlan.Point> routingPoints() { return routingPoints; }

        int stepBlocks() { return stepBlocks; }

        int routingStepBlocks() { return routingStepBlocks; }

        LocalPlaceEnvelope envelope() { return envelope; }

        boolean placementSupportSurface() { return placementSupportSurface; }

        /**
         * Returns the preallocated coordinate workspace reset to one anchor.
         * The returned object is valid only until the next reset.
         */
        private RoutingSampleWorkspace resetWorkspace(RegionalSettlementPlan.Point anchor) {
            workspace.reset(anchor);
            return workspace;
        }

        private RoutingSampleWorkspace resetWorkspace(int anchorX, int anchorZ) {
            workspace.reset(anchorX, anchorZ);
            return workspace;
        }
    }
    private static final class RoutingSampleWorkspace {
        private final List<RegionalSettlementPlan.Point> relativePoints;
        private final int[] worldXs;
        private final int[] worldZs;
        private final int[] surfaceYs;
        // Per point: generationStamp = coordinates ready, +1 = surface sampled, +2 = no surface.
        private final int[] stamps;
        private int anchorX;
        private int anchorZ;
        private int generationStamp;

        private RoutingSampleWorkspace(
                List<RegionalSettlementPlan.Point> relativePoints) {
            this.relativePoints = Objects.requireNonNull(
                    relativePoints, "C3 stencil routing points");
            worldXs = new int[relativePoints.size()];
            worldZs = new int[relativePoints.size()];
            surfaceYs = new int[relativePoints.size()];
            stamps = new int[relativePoints.size()];
        }

        /**
         * Prepares the per-anchor coordinate workspace without sampling
         * terrain.
         */
        private void reset(RegionalSettlementPlan.Point anchor) {
            Objects.requireNonNull(anchor, "C3 stencil anchor");
            reset(anchor.x(), anchor.z());
        }

        private void reset(int anchorX, int anchorZ) {
            this.anchorX = anchorX;
            this.anchorZ = anchorZ;
            // Each anchor uses three stamp values (generationStamp, +1, +2). Stopping at MAX - 5
            // keeps generationStamp + 2 from overflowing after the next += 3. On wrap, the stamps
            // are zeroed and the generation restarts at 3, so no stale stamp can match.
            if (generationStamp >= Integer.MAX_VALUE - 5) {
                Arrays.fill(stamps, 0);
                generationStamp = 3;
                return;
            }
            // Advancing by 3 puts all three of the previous anchor's stamp states out of range, so
            // cached coordinates and surfaces are recomputed for the new anchor.
            generationStamp += 3;
        }

        /**
         * Before the first reset both generationStamp and every stamp are 0, so the zero stored
         * coordinates would be taken as ready. A reset must therefore come first.
         */
        private void ensureWorldPoint(int index) {
            int stamp = stamps[index];
            if (stamp == generationStamp
                    || stamp == generationStamp + 1
                    || stamp == generationStamp + 2) return;
            RegionalSettlementPlan.Point relative = relativePoints.get(index);
            // addExact makes an anchor plus offset that leaves the int range throw instead of
            // wrapping to a distant point.
            int worldX = Math.addExact(anchorX, relative.x());
            int worldZ = Math.addExact(anchorZ, relative.z());
            worldXs[index] = worldX;
            worldZs[index] = worldZ;
            stamps[index] = generationStamp;
        }

        private int worldX(int index) {
            ensureWorldPoint(index);
            return worldXs[index];
        }

        private int worldZ(int index) {
            ensureWorldPoint(index);
            return worldZs[index];
        }

        private long sampleSurfaceY(
                RegionalGridRoutePlanner.RoutingGridView routingView,
                int index,
                boolean placementSupportSurface) {
            ensureWorldPoint(index);
            if (stamps[index] == generationStamp) {
                // The placement-support probe is used only when the flag is set and the view
                // implements PlacementSupportSurfaceAuthority. Otherwise the ordinary surface
                // sample is used.
                long surfaceY = placementSupportSurface
                        && routingView instanceof PlacementSupportSurfaceAuthority support
                        ? support.placementSupportProbe(
                                worldXs[index], worldZs[index])
                        : routingView.sampleSurfaceY(worldXs[index], worldZs[index]);
                // Long.MIN_VALUE is the no-surface result. It is cached as +2, so a missing
                // surface is not sampled again for the same anchor.
                if (surfaceY == Long.MIN_VALUE) {
                    stamps[index] = generationStamp + 2;
                    return surfaceY;
                }
                // Any real surface height must fit in an int; otherwise toIntExact throws and the
                // point stays unsampled.
                surfaceYs[index] = Math.toIntExact(surfaceY);
                stamps[index] = generationStamp + 1;
            }
            return stamps[index] == generationStamp + 2
                    ? Long.MIN_VALUE : surfaceYs[index];
        }
    }
}
