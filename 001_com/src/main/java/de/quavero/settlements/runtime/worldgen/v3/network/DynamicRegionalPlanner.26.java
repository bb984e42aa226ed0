package de.quavero.settlements.runtime.worldgen.v3.network;

import de.quavero.settlements.runtime.worldgen.v3.plan.C3LocalPlaceTemplatePlanner;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

public final class DynamicRegionalPlanner {
    /**
     * ZoneGrid sorts its cells with this order, so cell order, and anything derived from it, does
     * not depend on the caller's list order.
     */
    private static final Comparator<UsableCell> CELL_ORDER =
            Comparator.comparing(UsableCell::point, POINT_ORDER);

    @FunctionalInterface
    interface FineCspWorkCharger {
        /**
         * Called before each unit of work it pays for, with a label naming the operation.
         */
        void reserve(long workUnits, String operation);
    }

    private static long tie(ZoneGrid grid, RegionalSettlementPlan.Point point, int salt) {
        return tie(grid, point.x(), point.z(), salt);
    }

    static long tie(ZoneGrid grid, int x, int z, int salt) {
        // Deterministic tie-break value from the world seed, zone progression, salt and point. The
        // multiplications bind before the xors, and int operands are widened to long, so products
        // wrap in 64 bits rather than 32.
        return mix64(grid.worldSeed()
                ^ grid.zone().progressionIndex() * -7046029254386353131L
                ^ salt * -3335678366873096957L
                ^ pointSalt(x, z));
    }

    private static long pointSalt(RegionalSettlementPlan.Point point) {
        return pointSalt(point.x(), point.z());
    }

    private static long pointSalt(int x, int z) {
        // x and z are widened to long before each multiply, so the products wrap in 64 bits and
        // are the same for the same point.
        return x * -7723592293110705685L ^ z * 3935559000370003845L;
    }

    private static long mix64(long value) {
        // Each xor-shift and each multiplication by an odd constant is invertible on 64 bits. So
        // mix64 maps distinct inputs to distinct outputs while spreading nearby inputs apart.
        long mixed = (value ^ value >>> 30) * -4658895280553007687L;
        mixed = (mixed ^ mixed >>> 27) * -7723592293110705685L;
        return mixed ^ mixed >>> 31;
    }

    public enum FailureCode {
        DENSITY_CAP_INSUFFICIENT,
        INSUFFICIENT_USABLE_SITE_CANDIDATES,
        TRADER_ENVELOPE_SEPARATION,
        LOCAL_ENVELOPE_CERTIFICATION,
        REGIONAL_GRAPH_DISCONNECTED,
        REGIONAL_ROUTE_BUDGET_EXCEEDED
    }

    public static final class PlanningException extends IllegalStateException {
        private final FailureCode code;
        private final int maximumUnservedDistanceBlocks;
        private final RegionalSettlementPlan.Point farthestUnservedPoint;
        private final long usableAreaBlocks;
        private final String detail;
        private final ExactNonTraderFailureEvidence exactNonTraderFailureEvidence;
        private final boolean completeOrdinaryAuthorityExhausted;
        private final boolean completeRequiredNonTraderAuthorityExhausted;

        private PlanningException(
                FailureCode code,
                int maximumUnservedDistanceBlocks,
                String detail) {
            // An area of -1 and a null point mean no coverage evidence was recorded.
            this(code, maximumUnservedDistanceBlocks, null, -1L, detail, null);
        }

        private PlanningException(
                FailureCode code,
                int maximumUnservedDistanceBlocks,
                String detail,
                ExactNonTraderFailureEvidence exactNonTraderFailureEvidence) {
            this(code, maximumUnservedDistanceBlocks, null, -1L, detail,
                    exactNonTraderFailureEvidence);
        }

        private PlanningException(
                FailureCode code,
                int maximumUnservedDistanceBlocks,
                RegionalSettlementPlan.Point farthestUnservedPoint,
                long usableAreaBlocks,
                String detail) {
            this(code, maximumUnservedDistanceBlocks, farthestUnservedPoint, usableAreaBlocks,
                    detail, null);
        }

        private PlanningException(
                FailureCode code,
                int maximumUnservedDistanceBlocks,
                RegionalSettlementPlan.Point farthestUnservedPoint,
                long usableAreaBlocks,
                String detail,
                ExactNonTraderFailureEvidence exactNonTraderFailureEvidence) {
            this(code, maximumUnservedDistanceBlocks, farthestUnservedPoint, usableAreaBlocks,
                    detail, exactNonTraderFailureEvidence, false);
        }

        PlanningException(
                FailureCode code,
                int maximumUnservedDistanceBlocks,
                RegionalSettlementPlan.Point farthestUnservedPoint,
                long usableAreaBlocks,
                String detail,
                ExactNonTraderFailureEvidence exactNonTraderFailureEvidence,
                boolean completeOrdinaryAuthorityExhausted) {
            this(code, maximumUnservedDistanceBlocks, farthestUnservedPoint, usableAreaBlocks,
                    detail, exactNonTraderFailureEvidence, completeOrdinaryAuthorityExhausted,
                    false);
        }

        PlanningException(
                FailureCode code,
                int maximumUnservedDistanceBlocks,
                RegionalSettlementPlan.Point farthestUnservedPoint,
                long usableAreaBlocks,
                String detail,
                ExactNonTraderFailureEvidence exactNonTraderFailureEvidence,
                boolean completeOrdinaryAuthorityExhausted,
                boolean completeRequiredNonTraderAuthorityExhausted) {
            // code must be non-null; the message has the form "CODE: detail".
            super(Objects.requireNonNull(code, "failure code").name() + ": " + detail);
            this.code = code;
            this.maximumUnservedDistanceBlocks = maximumUnservedDistanceBlocks;
            this.farthestUnservedPoint = farthestUnservedPoint;
            this.usableAreaBlocks = usableAreaBlocks;
            this.detail = detail;
            this.exactNonTraderFailureEvidence = exactNonTraderFailureEvidence;
            this.completeOrdinaryAuthorityExhausted = completeOrdinaryAuthorityExhausted;
            this.completeRequiredNonTraderAuthorityExhausted =
                    completeRequiredNonTraderAuthorityExhausted;
        }

        public FailureCode code() {
            return code;
        }

        public int maximumUnservedDistanceBlocks() {
            return maximumUnservedDistanceBlocks;
        }

        /**
         * Empty when the failure recorded no point.
         */
        public Optional<RegionalSettlementPlan.Point> farthestUnservedPoint() {
            return Optional.ofNullable(farthestUnservedPoint);
        }

        public long usableAreaBlocks() {
            return usableAreaBlocks;
        }

        ExactNonTraderFailureEvidence exactNonTraderFailureEvidence() {
            return exactNonTraderFailureEvidence;
        }

        boolean completeOrdinaryAuthorityExhausted() {
            return completeOrdinaryAuthorityExhausted;
        }

        boolean completeRequiredNonTraderAuthorityExhausted() {
            return completeRequiredNonTraderAuthorityExhausted;
        }

        /**
         * Returns this when the flag already matches. Otherwise it builds a new exception, which
         * records a fresh stack trace at this point and carries no cause.
         */
        private PlanningException withCompleteOrdinaryAuthorityExhausted(boolean exhausted) {
            if (completeOrdinaryAuthorityExhausted == exhausted) {
                return this;
            }
            return new PlanningException(code, maximumUnservedDistanceBlocks,
                    farthestUnservedPoint, usableAreaBlocks, detail, exactNonTraderFailureEvidence,
                    exhausted, completeRequiredNonTraderAuthorityExhausted);
        }
    }

    public record LocationSelection(
            List<RegionalSettlementPlan.Location> locations,
            long usableAreaBlocks,
            int maximumUnservedDistanceBlocks,
            int candidateCells,
            int usableConnectedCells,
            int exactLocalEnvelopeSealAttempts,
            int targetedLocalReplans,
            int exactEnvelopeDistanceChecks,
            int localPlanProposals,
            int acceptedLocalEnvelopeSeals,
            int rejectedExactLocationCandidates,
            int rejectedGatewayCandidates,
            int rejectedNativeEnvelopeCandidates) {

        public LocationSelection(
                List<RegionalSettlementPlan.Location> locations,
                long usableAreaBlocks,
                int maximumUnservedDistanceBlocks,
                int candidateCells,
                int usableConnectedCells) {
            // Zero counters pass every counter check, so this form is valid whenever the five
            // leading values are.
            this(locations, usableAreaBlocks, maximumUnservedDistanceBlocks, candidateCells,
                    usableConnectedCells, 0, 0, 0, 0, 0, 0, 0, 0);
        }

        public LocationSelection(
                List<RegionalSettlementPlan.Location> locations,
                long usableAreaBlocks,
                int maximumUnservedDistanceBlocks,
                int candidateCells,
                int usableConnectedCells,
                int exactLocalEnvelopeSealAttempts,
                int targetedLocalReplans,
                int exactEnvelopeDistanceChecks,
                int localPlanProposals,
                int acceptedLocalEnvelopeSeals,
                int rejectedExactLocationCandidates,
                int rejectedGatewayCandidates,
                int rejectedNativeEnvelopeCandidates) {
            List<RegionalSettlementPlan.Location> copied =
                    locations == null ? List.of() : List.copyOf(locations);
            // Accepts 1..15 locations and an unserved distance in 0..1500. Connected cells may not
            // exceed candidate cells, and targeted replans are at most 8 and never more than the
            // seal attempts. A null list becomes empty and is rejected.
            if (copied.isEmpty()
                    || copied.size() > 15
                    || usableAreaBlocks < 1L
                    || maximumUnservedDistanceBlocks < 0
                    || maximumUnservedDistanceBlocks > 1500
                    || candidateCells < 1
                    || usableConnectedCells < 1
                    || usableConnectedCells > candidateCells
                    || exactLocalEnvelopeSealAttempts < 0
                    || targetedLocalReplans < 0
                    || targetedLocalReplans > 8
                    || exactEnvelopeDistanceChecks < 0
                    || exactLocalEnvelopeSealAttempts < targetedLocalReplans
                    || localPlanProposals < 0
                    || acceptedLocalEnvelopeSeals < 0
                    || rejectedExactLocationCandidates < 0
                    || rejectedGatewayCandidates < 0
                    || rejectedNativeEnvelopeCandidates < 0) {
                throw new IllegalArgumentException("invalid regional location selection");
            }
            this.locations = copied;
            this.usableAreaBlocks = usableAreaBlocks;
            this.maximumUnservedDistanceBlocks = maximumUnservedDistanceBlocks;
            this.candidateCells = candidateCells;
            this.usableConnectedCells = usableConnectedCells;
            this.exactLocalEnvelopeSealAttempts = exactLocalEnvelopeSealAttempts;
            this.targetedLocalReplans = targetedLocalReplans;
            this.exactEnvelopeDistanceChecks = exactEnvelopeDistanceChecks;
            this.localPlanProposals = localPlanProposals;
            this.acceptedLocalEnvelopeSeals = acceptedLocalEnvelopeSeals;
            this.rejectedExactLocationCandidates = rejectedExactLocationCandidates;
            this.rejectedGatewayCandidates = rejectedGatewayCandidates;
            this.rejectedNativeEnvelopeCandidates = rejectedNativeEnvelopeCandidates;
        }
    }

    public record UsableCell(
            RegionalSettlementPlan.Point point,
            int surfaceY,
            int inlandClearanceBlocks,
            int suitabilityScore) {

        public UsableCell(
                RegionalSettlementPlan.Point point,
                int surfaceY,
                int inlandClearanceBlocks,
                int suitabilityScore) {
            point = Objects.requireNonNull(point, "analytical cell point");
            // Coordinates are widened to long first because Math.abs(Integer.MIN_VALUE) is still
            // negative and would slip past the bound.
            if (Math.abs((long) point.x()) > 30_000_000L
                    || Math.abs((long) point.z()) > 30_000_000L) {
                throw new IllegalArgumentException("analytical cell lies outside the world border");
            }
            // surfaceY is not checked and may be negative.
            if (inlandClearanceBlocks < 0 || suitabilityScore < 0) {
                throw new IllegalArgumentException("invalid analytical cell evidence");
            }
            this.point = point;
            this.surfaceY = surfaceY;
            this.inlandClearanceBlocks = inlandClearanceBlocks;
            this.suitabilityScore = suitabilityScore;
        }
    }

    public record ZoneGrid(
            long worldSeed,
            MacroZone zone,
            int gridStepBlocks,
            List<UsableCell> cells,
            RegionalSettlementPlan.Point preferredCapital) {

        public ZoneGrid(
                long worldSeed,
                MacroZone zone,
                int gridStepBlocks,
                List<UsableCell> cells,
                RegionalSettlementPlan.Point preferredCapital) {
            zone = Objects.requireNonNull(zone, "macro zone");
            preferredCapital = Objects.requireNonNull(preferredCapital, "preferred capital");
            if (gridStepBlocks < 16 || gridStepBlocks > 512) {
                throw new IllegalArgumentException("analytical grid step must be in [16,512]");
            }
            List<UsableCell> copied = cells == null
                    ? List.of()
                    : cells.stream().sorted(CELL_ORDER).toList();
            if (copied.isEmpty()) {
                throw new IllegalArgumentException("analytical grid is empty");
            }
            HashSet<RegionalSettlementPlan.Point> points = new HashSet<>();
            for (UsableCell cell : copied) {
                // Duplicates are detected by point alone, even when the other cell fields differ.
                if (!points.add(cell.point())) {
                    throw new IllegalArgumentException("duplicate analytical grid cell");
                }
            }
            this.worldSeed = worldSeed;
            this.zone = zone;
            this.gridStepBlocks = gridStepBlocks;
            this.cells = copied;
            this.preferredCapital = preferredCapital;
        }
    }

    private record Component(
            List<UsableCell> cells,
            long nearestAnchorSquared,
            RegionalSettlementPlan.Point firstPoint) {
    }

    record C3ConnectedComponentSelection(
            List<UsableCell> cells,
            boolean certifiedRoutingFallback,
            boolean exhaustive) {

        C3ConnectedComponentSelection {
            cells = cells == null ? List.of() : List.copyOf(cells);
            // Needs at least 7 cells and at least one of the two flags set; a null list becomes
            // empty and fails.
            if (cells.size() < 7 || (!certifiedRoutingFallback && !exhaustive)) {
                throw new IllegalArgumentException(
                        "invalid C3 connected-component selection evidence");
            }
        }
    }

    private record Coverage(
            int maximumDistanceBlocks,
            RegionalSettlementPlan.Point farthest) {}

    record C3Coverage(
            int maximumDistanceBlocks,
            RegionalSettlementPlan.Point farthest) {}

    private record C3Placement(
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
            RegionalSettlementPlan.Location location) {}

    private record C3BandPlacement(
            List<C3Placement> ordered,
            C3Coverage coverage) {

        private C3BandPlacement {
            ordered = List.copyOf(ordered);
            coverage = Objects.requireNonNull(coverage, "C3 band coverage");
            // Allows 7..15 placements, matching the catalog bounds of RoutePairNogoodIndex.
            if (ordered.size() < 7 || ordered.size() > 15) {
                throw new IllegalArgumentException(
                        "invalid complete C3 band placement");
            }
        }
    }

    record FleetTraderEnvelope(
            String locationId,
            LocalPlaceEnvelope envelope,
            RegionalSettlementPlan.Point anchor) {

        FleetTraderEnvelope {
            if (locationId == null || locationId.isBlank()) {
                throw new IllegalArgumentException("fleet trader envelope needs a location id");
            }
            envelope = Objects.requireNonNull(envelope, "fleet trader local envelope");
            anchor = Objects.requireNonNull(anchor, "fleet trader envelope anchor");
        }
    }

    private record RoutingStampedPlacementAttempt(
            PlacementAttempt attempt,
            long routingAuthorityRevision) {

        private RoutingStampedPlacementAttempt {
            Objects.requireNonNull(attempt, "routing-stamped placement attempt");
            // Zero is a valid revision; only negatives are rejected.
            if (routingAuthorityRevision < 0L) {
                throw new IllegalArgumentException("negative placement routing-authority revision");
            }
        }
    }

    private record PlacementKey(
            int ordinal,
            RegionalSettlementPlan.Point point,
            String templateHash) {}

    /** Records conflicting point pairs per pair of catalog ordinals, within a modeled byte budget. */
    static final class RoutePairNogoodIndex {
        /**
         * Modeled bytes are a budget estimate, not measured memory. They are a fixed base, a
         * per-scope overhead and a per-slot cost, all charged against maximumModeledBytes.
         */
        private static final long MODELED_BASE_BYTES = 2_048L;
        private static final long MODELED_SCOPE_BYTES = 256L;
        private static final long MODELED_SLOT_BYTES = 24L;
        private static final int INITIAL_SCOPE_CAPACITY = 4;

        private final long maximumModeledBytes;
        private final String[] templateHashes;
        private final LongPairSet[] conflictsByScope;
        private long retainedModeledBytes = MODELED_BASE_BYTES;
        private int activeScopes;
        /**
         * size counts distinct pairs across all scopes. activeScopes counts scopes created so far,
         * which are never dropped.
         */
        private int size;

        RoutePairNogoodIndex(List<String> currentTemplateHashes) {
            this(currentTemplateHashes, 8L * 1_024L * 1_024L);
        }

        RoutePairNogoodIndex(List<String> currentTemplateHashes, long maximumModeledBytes) {
            Objects.requireNonNull(currentTemplateHashes,
                    "regional route template hashes");
            // 7..15 catalog templates give 21..105 ordinal-pair scopes, the same 7..15 bounds that
            // C3BandPlacement enforces.
            if (currentTemplateHashes.size() < 7 || currentTemplateHashes.size() > 15) {
                throw new IllegalArgumentException(
                        "regional route pair-nogood index needs 7..15 catalog templates");
            }
            // The smallest accepted budget is 2048 + 256 + 24 * 4 = 2400 modeled bytes: the base
            // plus one freshly created scope. The one-argument constructor uses 8 MiB.
            if (maximumModeledBytes < MODELED_BASE_BYTES + MODELED_SCOPE_BYTES
                    + MODELED_SLOT_BYTES * INITIAL_SCOPE_CAPACITY) {
                throw new IllegalArgumentException(
                        "regional route pair-nogood byte budget cannot hold one scope");
            }
            // The hashes are copied into an array here, so the frozen catalog does not follow
            // later changes to the caller's list.
            this.templateHashes = currentTemplateHashes.toArray(String[]::new);
            for (int index = 0; index < this.templateHashes.length; index++) {
                String hash = this.templateHashes[index];
                if (hash == null || hash.isBlank()) {
                    throw new IllegalArgumentException(
                            "regional route pair-nogood index needs frozen template hashes");
                }
            }
            this.maximumModeledBytes = maximumModeledBytes;
            this.conflictsByScope =
                    new LongPairSet[triangularScopeCount(this.templateHashes.length)];
        }

        boolean add(int ordinal, RegionalSettlementPlan.Point point, String templateHash,
                int otherOrdinal, RegionalSettlementPlan.Point otherPoint,
                String otherTemplateHash) {
            requireFrozenTemplate(ordinal, templateHash);
            requireFrozenTemplate(otherOrdinal, otherTemplateHash);
            return add(ordinal, point, otherOrdinal, otherPoint);
        }

        boolean add(int firstOrdinal, RegionalSettlementPlan.Point firstPoint,
                int secondOrdinal, RegionalSettlementPlan.Point secondPoint) {
            requirePair(firstOrdinal, firstPoint, secondOrdinal, secondPoint);
            int lowerOrdinal = Math.min(firstOrdinal, secondOrdinal);
            int upperOrdinal = Math.max(firstOrdinal, secondOrdinal);
            int scopeIndex = scopeIndex(lowerOrdinal, upperOrdinal);
            LongPairSet existing = conflictsByScope[scopeIndex];
            // The point of the lower ordinal always comes first in the stored pair.
            long first = pointKey(firstOrdinal < secondOrdinal ? firstPoint : secondPoint);
            long second = pointKey(firstOrdinal < secondOrdinal ? secondPoint : firstPoint);
            // A repeated pair returns false before any allocation. Duplicates therefore neither
            // grow a table nor consume budget, and size counts distinct pairs only.
            if (existing != null && existing.contains(first, second)) {
                return false;
            }
            if (existing == null) {
                long allocation = MODELED_SCOPE_BYTES
                        + MODELED_SLOT_BYTES * INITIAL_SCOPE_CAPACITY;
                // The budget is checked before anything changes, so a
                // REGIONAL_ROUTE_BUDGET_EXCEEDED failure leaves the index exactly as it was. A new
                // scope costs 256 + 24 * 4 = 352 modeled bytes.
                requireAllocation(allocation, retainedModeledBytes + allocation,
                        activeScopes + 1);
                existing = new LongPairSet(INITIAL_SCOPE_CAPACITY);
                conflictsByScope[scopeIndex] = existing;
                retainedModeledBytes += allocation;
                activeScopes++;
            } else if (existing.needsGrowth()) {
                int oldCapacity = existing.capacity();
                int newCapacity = Math.multiplyExact(oldCapacity, 2);
                // The budget check charges the full new array, because old and new arrays coexist
                // during the rehash. Only the difference is kept afterwards: growing 4 to 8 must
                // fit retained + 192 bytes, and then retained rises by 96.
                long allocation = MODELED_SLOT_BYTES * newCapacity;
                requireAllocation(allocation, retainedModeledBytes + allocation, activeScopes);
                existing.grow(newCapacity);
                retainedModeledBytes = Math.addExact(retainedModeledBytes,
                        MODELED_SLOT_BYTES * (long) (newCapacity - oldCapacity));
            }
            existing.add(first, second);
            size++;
            return true;
        }

        boolean allows(int firstOrdinal, RegionalSettlementPlan.Point firstPoint,
                String firstTemplateHash, int secondOrdinal,
                RegionalSettlementPlan.Point secondPoint, String secondTemplateHash) {
            requireFrozenTemplate(firstOrdinal, firstTemplateHash);
            requireFrozenTemplate(secondOrdinal, secondTemplateHash);
            return allows(firstOrdinal, firstPoint, secondOrdinal, secondPoint);
        }

        boolean allows(int firstOrdinal, RegionalSettlementPlan.Point firstPoint,
                int secondOrdinal, RegionalSettlementPlan.Point secondPoint) {
            requirePair(firstOrdinal, firstPoint, secondOrdinal, secondPoint);
            int lower = Math.min(firstOrdinal, secondOrdinal);
            int upper = Math.max(firstOrdinal, secondOrdinal);
            LongPairSet scope = conflictsByScope[scopeIndex(lower, upper)];
            if (scope == null) {
                return true;
            }
            // Uses the same lower-ordinal-first ordering as add, so the argument order of the two
            // locations does not matter.
            long first = pointKey(firstOrdinal < secondOrdinal ? firstPoint : secondPoint);
            long second = pointKey(firstOrdinal < secondOrdinal ? secondPoint : firstPoint);
            return !scope.contains(first, second);
        }

        /** Coordinate-only check; template hashes are not verified here, and each probe is charged. */
        boolean allowsPure(int firstOrdinal, int firstX, int firstZ,
                int secondOrdinal, int secondX, int secondZ,
                FineCspWorkCharger workBudget) {
            Objects.requireNonNull(workBudget, "regional route pair work authority");
            // This is checked before the range checks, so an equal pair fails with the
            // distinct-ordinals message even when the ordinal is out of range.
            if (firstOrdinal == secondOrdinal) {
                throw new IllegalArgumentException(
                        "regional route nogood needs two distinct location ordinals");
            }
            requireOrdinal(firstOrdinal);
            requireOrdinal(secondOrdinal);
            int lower = Math.min(firstOrdinal, secondOrdinal);
            int upper = Math.max(firstOrdinal, secondOrdinal);
            LongPairSet scope = conflictsByScope[scopeIndex(lower, upper)];
            // A scope with no recorded conflicts is answered without charging the work budget. An
            // active scope costs one unit plus one per probed slot.
            if (scope == null) {
                return true;
            }
            workBudget.reserve(1L, "pair_nogood_active_scope_probe");
            long first = pointKey(firstOrdinal < secondOrdinal ? firstX : secondX,
                    firstOrdinal < secondOrdinal ? firstZ : secondZ);
            long second = pointKey(firstOrdinal < secondOrdinal ? secondX : firstX,
                    firstOrdinal < secondOrdinal ? secondZ : firstZ);
            return !scope.contains(first, second, workBudget);
        }

        int size() {
            return size;
        }

        int activeScopes() {
            return activeScopes;
        }

        long retainedModeledBytes() {
            return retainedModeledBytes;
        }

        long maximumModeledBytes() {
            return maximumModeledBytes;
        }

        static int pairSlotForTest(RegionalSettlementPlan.Point first,
                RegionalSettlementPlan.Point second, int capacity) {
            if (capacity < 2 || Integer.bitCount(capacity) != 1) {
                throw new IllegalArgumentException(
                        "test route pair table capacity must be a power of two");
            }
            // Uses the same slot function as the tables, so probe start positions can be checked;
            // the capacity guard mirrors their power-of-two sizes.
            return LongPairSet.slot(
                    pointKey(Objects.requireNonNull(first, "test first point")),
                    pointKey(Objects.requireNonNull(second, "test second point")),
                    capacity);
        }

        private void requirePair(int firstOrdinal, RegionalSettlementPlan.Point firstPoint,
                int secondOrdinal, RegionalSettlementPlan.Point secondPoint) {
            if (firstOrdinal == secondOrdinal) {
                throw new IllegalArgumentException(
                        "regional route nogood needs two distinct location ordinals");
            }
            Objects.requireNonNull(firstPoint, "first route-nogood point");
            Objects.requireNonNull(secondPoint, "second route-nogood point");
            requireOrdinal(firstOrdinal);
            requireOrdinal(secondOrdinal);
        }

        private void requireOrdinal(int ordinal) {
            if (ordinal < 0 || ordinal >= templateHashes.length) {
                throw new IllegalArgumentException(
                        "regional route pair-nogood ordinal is outside its catalog");
            }
        }

        private void requireFrozenTemplate(int ordinal, String templateHash) {
            requireOrdinal(ordinal);
            // This also rejects a null hash, since equals on the stored non-blank hash returns
            // false for null.
            if (!templateHashes[ordinal].equals(templateHash)) {
                throw new IllegalArgumentException(
                        "regional route pair-nogood scope changed its catalog template");
            }
        }

        private void requireAllocation(long allocationBytes, long requestedRetainedBytes,
                int requestedActiveScopes) {
            if (requestedRetainedBytes <= maximumModeledBytes) {
                return;
            }
            // A distance of -1 marks that no unserved distance applies. entries reports size + 1,
            // the count the rejected add would have reached.
            throw new PlanningException(FailureCode.REGIONAL_ROUTE_BUDGET_EXCEEDED,
                    -1, "C3_ROUTE_PAIR_NOGOOD_PERFORMANCE_BLOCKER:entries=" + (size + 1L)
                    + ";active_scopes=" + activeScopes
                    + ";requested_active_scopes=" + requestedActiveScopes
                    + ";retained_bytes=" + retainedModeledBytes
                    + ";allocation_bytes=" + allocationBytes
                    + ";requested_peak_bytes=" + requestedRetainedBytes
                    + ";budget_bytes=" + maximumModeledBytes);
        }

        private int scopeIndex(int lowerOrdinal, int upperOrdinal) {
            int count = templateHashes.length;
            // Triangular index of the unordered ordinal pair, counted row by row for lower = 0, 1,
            // .... The product lower * (2n - lower - 1) is always even, so the division is exact
            // and must stay after the multiplication. With n = 7: (0,1) -> 0, (0,6) -> 5, (1,2) ->
            // 6 and (5,6) -> 20, the last of the 21 slots from triangularScopeCount.
            return lowerOrdinal * (2 * count - lowerOrdinal - 1) / 2
                    + upperOrdinal - lowerOrdinal - 1;
        }

        private static int triangularScopeCount(int count) {
            return count * (count - 1) / 2;
        }

        private static long pointKey(RegionalSettlementPlan.Point point) {
            return pointKey(point.x(), point.z());
        }

        private static long pointKey(int x, int z) {
            // Packs x into the high 32 bits and z into the low 32 bits. The mask stops a negative
            // z from sign-extending over x. For x = 1, z = -1 this gives 0x00000001FFFFFFFF;
            // without the mask the result would be -1 for every x.
            return ((long) x << 32) | (z & 0xFFFFFFFFL);
        }

        private static final class LongPairSet {
            private long[] firstKeys;
            private long[] secondKeys;
            private byte[] states;
            private int size;

            private LongPairSet(int capacity) {
                firstKeys = new long[capacity];
                secondKeys = new long[capacity];
                states = new byte[capacity];
            }

            private boolean contains(long first, long second) {
                int slot = slot(first, second, firstKeys.length);
                while (true) {
                    if (states[slot] == 0) {
                        return false;
                    }
                    if (firstKeys[slot] == first && secondKeys[slot] == second) {
                        return true;
                    }
                    // Linear probing; the mask wraps past the end only because capacity is a power
                    // of two.
                    slot = (slot + 1) & (firstKeys.length - 1);
                }
            }

            private boolean contains(long first, long second,
                    FineCspWorkCharger workBudget) {
                int slot = slot(first, second, firstKeys.length);
                while (true) {
                    // States are 0 empty, 1 occupied.
                    workBudget.reserve(1L, "pair_nogood_hash_probe");
                    if (states[slot] == 0) {
                        return false;
                    }
                    if (firstKeys[slot] == first && secondKeys[slot] == second) {
                        return true;
                    }
                    slot = (slot + 1) & (firstKeys.length - 1);
                }
            }

            private void add(long first, long second) {
                int slot = slot(first, second, firstKeys.length);
                while (true) {
                    if (states[slot] == 0) {
                        states[slot] = 1;
                        firstKeys[slot] = first;
                        secondKeys[slot] = second;
                        size++;
                        return;
                    }
                    if (firstKeys[slot] == first && secondKeys[slot] == second) {
                        return;
                    }
                    slot = (slot + 1) & (firstKeys.length - 1);
                }
            }

            private boolean needsGrowth() {
                // Growth happens at half full, before the next insert, so the load stays at or
                // below one half and every probe loop always reaches an empty slot. With capacity
                // 4, the third distinct pair triggers growth to 8. Entries are never removed, so
                // an empty slot reliably ends a search.
                return size >= firstKeys.length / 2;
            }

            private int capacity() {
                return firstKeys.length;
            }

            private void grow(int newCapacity) {
                long[] oldFirst = firstKeys;
                long[] oldSecond = secondKeys;
                byte[] oldStates = states;
                firstKeys = new long[newCapacity];
                secondKeys = new long[newCapacity];
                states = new byte[newCapacity];
                // size restarts at zero because add counts each reinserted entry again. Every
                // entry must be reinserted, since its slot depends on the table length.
                size = 0;
                for (int i = 0; i < oldStates.length; i++) {
                    if (oldStates[i] != 0) {
                        add(oldFirst[i], oldSecond[i]);
                    }
                }
            }

            private static int slot(long first, long second, int length) {
                // Rotating the second key keeps (a, b) and (b, a) apart and stops equal keys from
                // cancelling to zero before mixing. Only the low bits survive the mask, so
                // capacity must be a power of two, which doubling from 4 ensures.
                long hash = mix64(first ^ Long.rotateLeft(second, 29));
                return (int) hash & (length - 1);
            }
        }
    }

}
