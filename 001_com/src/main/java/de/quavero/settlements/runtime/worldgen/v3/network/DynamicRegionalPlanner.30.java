package de.quavero.settlements.runtime.worldgen.v3.network;
import de.quavero.settlements.runtime.worldgen.v3.plan.C3LocalPlaceTemplatePlanner;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

public final class DynamicRegionalPlanner {

    @FunctionalInterface
    interface FineCspWorkCharger {
        void reserve(long units, String phase);
    }

    public record UsableCell(
            RegionalSettlementPlan.Point point,
            int surfaceY,
            int inlandClearanceBlocks,
            int suitabilityScore
    ) {
        public UsableCell {
            RegionalSettlementPlan.Point p = Objects.requireNonNull(point, "analytical cell point");
            // Coordinates are widened before abs so that Integer.MIN_VALUE cannot stay negative
            // and slip past the ±30,000,000 border check.
            if (Math.abs((long) p.x()) > 30000000L
                    || Math.abs((long) p.z()) > 30000000L) {
                throw new IllegalArgumentException("analytical cell lies outside the world border");
            }
            if (inlandClearanceBlocks < 0 || suitabilityScore < 0) {
                throw new IllegalArgumentException("invalid analytical cell evidence");
            }
            point = p;
        }
    }

    private record C3Placement(
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
            RegionalSettlementPlan.Location location
    ) {}

    record FleetTraderEnvelope(String locationId, LocalPlaceEnvelope envelope, RegionalSettlementPlan.Point anchor) {
        FleetTraderEnvelope {
            if (locationId == null || locationId.isBlank()) {
                throw new IllegalArgumentException("fleet trader envelope needs a location id");
            }
            Objects.requireNonNull(envelope, "fleet trader local envelope");
            Objects.requireNonNull(anchor, "fleet trader envelope anchor");
        }
    }

    /**
     * The template hash is part of the key, so entries for one ordinal and point stay distinct
     * when the template differs.
     */
    private record PlacementKey(int ordinal, RegionalSettlementPlan.Point point, String templateHash) {}

    private record RoutingStampedPlacementAttempt(
            PlacementAttempt attempt,
            long routingAuthorityRevision
    ) {
        private RoutingStampedPlacementAttempt {
            Objects.requireNonNull(attempt, "routing-stamped placement attempt");
            // Revision zero is allowed; only negative values are rejected.
            if (routingAuthorityRevision < 0L) {
                throw new IllegalArgumentException("negative placement routing-authority revision");
            }
        }
    }

    /*
     * Memoizes exact separation results per template pair on a 16-block translation lattice,
     * using one "known" and one "separated" bitset per pair.
     */
    static final class FineTranslationSeparationStencil {
        private static final int STEP_BLOCKS = 16;
        private static final byte UNPREPARED = 0;
        private static final byte READY = 1;
        private static final byte EXACT_FALLBACK = 2;
        private static final long MODELED_BASE_BYTES = 2_048L;

        private final LocalPlaceEnvelope[] envelopes;
        private final int ordinalCount;
        private final long maximumModeledBytes;
        private final long[][] knownWords;
        private final long[][] separatedWords;
        private final int[] minimumDeltaXUnits;
        private final int[] minimumDeltaZUnits;
        private final int[] widths;
        private final int[] heights;
        private final int[] minimumGaps;
        private final byte[] states;
        private long retainedModeledBytes;

        FineTranslationSeparationStencil(LocalPlaceEnvelope[] envelopes, long maximumModeledBytes) {
            if (envelopes == null || envelopes.length < 1 || envelopes.length > 15) {
                throw new IllegalArgumentException("invalid C3 fine geometry-stencil template authority");
            }
            // The array is copied so that later changes to the caller's array cannot swap
            // templates under prepared pairs. The envelopes themselves are shared, not copied.
            this.envelopes = Arrays.copyOf(envelopes, envelopes.length);
            for (LocalPlaceEnvelope envelope : this.envelopes) {
                Objects.requireNonNull(envelope, "C3 fine geometry-stencil envelope");
            }
            ordinalCount = envelopes.length;
            this.maximumModeledBytes = maximumModeledBytes;
            int pairCount = Math.multiplyExact(ordinalCount, ordinalCount);
            long metadataBytes = modeledMetadataBytes(ordinalCount);
            // The budget must at least cover the fixed metadata. Per-pair bitsets are then
            // admitted lazily against whatever remains.
            if (maximumModeledBytes < metadataBytes) {
                throw new IllegalArgumentException("C3 fine geometry-stencil byte budget cannot hold metadata");
            }
            knownWords = new long[pairCount][];
            separatedWords = new long[pairCount][];
            minimumDeltaXUnits = new int[pairCount];
            minimumDeltaZUnits = new int[pairCount];
            widths = new int[pairCount];
            heights = new int[pairCount];
            minimumGaps = new int[pairCount];
            states = new byte[pairCount];
            retainedModeledBytes = metadataBytes;
        }

        boolean separatedAtLeastPure(
                int ordinal,
                LocalPlaceEnvelope envelope,
                int originX,
                int originZ,
                int otherOrdinal,
                LocalPlaceEnvelope otherEnvelope,
                int otherOriginX,
                int otherOriginZ,
                int minimumGap,
                FineCspWorkCharger charger,
                String phase
        ) {
            Objects.requireNonNull(charger, "fine geometry-stencil work authority");
            if (phase == null || phase.isBlank()) {
                throw new IllegalArgumentException("fine geometry-stencil work phase is blank");
            }
            requirePair(ordinal, envelope, otherOrdinal, otherEnvelope);
            if (minimumGap < 0) {
                throw new IllegalArgumentException("fine geometry-stencil minimum gap is negative");
            }
            TranslationRelativeSeparationCache.validatePlacedBounds(
                    envelope.bounds(), originX, originZ);
            TranslationRelativeSeparationCache.validatePlacedBounds(
                    otherEnvelope.bounds(), otherOriginX, otherOriginZ);
            // Every valid query costs one probe unit. The charge comes before the zero-gap and
            // bounding-box shortcuts, so those answers are billed too.
            charger.reserve(1L, "geometry_stencil_probe");
            // A zero gap is always satisfied, so the pair needs no stencil and no exact check.
            if (minimumGap == 0) {
                return true;
            }
            // If the bounding boxes alone already keep the gap, the answer is true without
            // touching the stencil.
            if (TranslationRelativeSeparationCache.boundsHaveMinimumGap(
                    envelope.bounds(), originX, originZ,
                    otherEnvelope.bounds(), otherOriginX, otherOriginZ,
                    minimumGap)) {
                return true;
            }
            // The delta is widened to long because subtracting two int origins can overflow.
            // Division by 16 further down is exact, since only multiples of 16 reach it.
            long deltaX = (long) otherOriginX - originX;
            long deltaZ = (long) otherOriginZ - originZ;
            // Only translations whose X and Z deltas are both multiples of 16 can hit the stencil,
            // because each bit stands for one lattice step; any other offset is answered by the
            // exact check and never cached.
            if ((Math.floorMod(deltaX, (long) STEP_BLOCKS) != 0L)
                    || (Math.floorMod(deltaZ, (long) STEP_BLOCKS) != 0L)) {
                return exact(envelope, originX, originZ, otherEnvelope,
                        otherOriginX, otherOriginZ, minimumGap, charger, phase);
            }

            int pairIndex = pairIndex(ordinal, otherOrdinal);
            if (!preparePair(pairIndex, envelope, otherEnvelope, minimumGap, charger, phase)) {
                return exact(envelope, originX, originZ, otherEnvelope,
                        otherOriginX, otherOriginZ, minimumGap, charger, phase);
            }
            // A prepared bitset is valid for only one gap per ordered pair. Asking the same pair
            // with another gap on the lattice fails loudly instead of returning stale bits.
            // Off-lattice and fallback queries do not reach this check.
            if (minimumGaps[pairIndex] != minimumGap) {
                throw new IllegalArgumentException("C3 fine geometry-stencil pair changed its minimum gap");
            }
            long unitDeltaX = deltaX / STEP_BLOCKS;
            long unitDeltaZ = deltaZ / STEP_BLOCKS;
            long offsetX = unitDeltaX - minimumDeltaXUnits[pairIndex];
            long offsetZ = unitDeltaZ - minimumDeltaZUnits[pairIndex];
            if (offsetX < 0L || offsetX >= widths[pairIndex]
                    || offsetZ < 0L || offsetZ >= heights[pairIndex]) {
                return exact(envelope, originX, originZ, otherEnvelope,
                        otherOriginX, otherOriginZ, minimumGap, charger, phase);
            }
            // Cells are stored row by row, Z major, with 64 cells per long word. The offset checks
            // above keep the index inside width times height.
            int cellIndex = Math.toIntExact(Math.addExact(
                    Math.multiplyExact(offsetZ, widths[pairIndex]), offsetX));
            int wordIndex = cellIndex >>> 6;
            long bitMask = 1L << (cellIndex & 63);
            if ((knownWords[pairIndex][wordIndex] & bitMask) == 0L) {
                boolean separated = exact(envelope, originX, originZ, otherEnvelope,
                        otherOriginX, otherOriginZ, minimumGap, charger, phase);
                if (separated) {
                    separatedWords[pairIndex][wordIndex] |= bitMask;
                }
                // The known bit is set only after the exact check returns. If that check throws,
                // the cell stays unknown and is recomputed next time, so no half-written result is
                // left behind.
                knownWords[pairIndex][wordIndex] |= bitMask;
                return separated;
            }
            return (separatedWords[pairIndex][wordIndex] & bitMask) != 0L;
        }

        long retainedModeledBytes() {
            return retainedModeledBytes;
        }

        long maximumModeledBytes() {
            return maximumModeledBytes;
        }

        int preparedPairs() {
            int count = 0;
            for (byte state : states) {
                if (state == READY) {
                    count++;
                }
            }
            return count;
        }

        private boolean preparePair(
                int pairIndex,
                LocalPlaceEnvelope envelope,
                LocalPlaceEnvelope otherEnvelope,
                int minimumGap,
                FineCspWorkCharger charger,
                String phase
        ) {
            byte state = states[pairIndex];
            if (state == READY) {
                return true;
            }
            if (state == EXACT_FALLBACK) {
                return false;
            }
            LocalPlaceEnvelope.Bounds bounds = envelope.bounds();
            LocalPlaceEnvelope.Bounds otherBounds = otherEnvelope.bounds();
            int minimumDeltaX;
            int minimumDeltaZ;
            int width;
            int height;
            int wordCount;
            long bytes;
            try {
                long lowDeltaX = Math.subtractExact(Math.subtractExact((long) bounds.minX(),
                        (long) otherBounds.maxX()), minimumGap);
                long highDeltaX = Math.addExact(Math.subtractExact((long) bounds.maxX(),
                        (long) otherBounds.minX()), minimumGap);
                long lowDeltaZ = Math.subtractExact(Math.subtractExact((long) bounds.minZ(),
                        (long) otherBounds.maxZ()), minimumGap);
                long highDeltaZ = Math.addExact(Math.subtractExact((long) bounds.maxZ(),
                        (long) otherBounds.minZ()), minimumGap);
                // The window holds only the unit deltas strictly between the low and high limits,
                // where the bounding boxes alone cannot prove the gap. For example, two boxes
                // spanning X 0..31 with gap 4 give low -35 and high 35, so units -2..2 and width
                // 5.
                minimumDeltaX = Math.toIntExact(Math.floorDiv(lowDeltaX, (long) STEP_BLOCKS) + 1L);
                int highUnitX = Math.toIntExact(Math.floorDiv(
                        highDeltaX - 1L, (long) STEP_BLOCKS));
                minimumDeltaZ = Math.toIntExact(Math.floorDiv(lowDeltaZ, (long) STEP_BLOCKS) + 1L);
                int highUnitZ = Math.toIntExact(Math.floorDiv(
                        highDeltaZ - 1L, (long) STEP_BLOCKS));
                width = Math.addExact(Math.subtractExact(highUnitX, minimumDeltaX), 1);
                height = Math.addExact(Math.subtractExact(highUnitZ, minimumDeltaZ), 1);
                // The word count rounds the cell count up to whole 64-bit words, so a 5 by 5
                // window of 25 cells needs a single word in each bitset.
                wordCount = Math.toIntExact(Math.addExact(
                        Math.multiplyExact(width, height), 63L) >>> 6);
                bytes = Math.multiplyExact(2L,
                        FinePrimaryDistanceCache.primitiveArrayBytes(wordCount, Long.BYTES));
            } catch (ArithmeticException e) {
                // EXACT_FALLBACK is sticky. A pair whose window overflows int arithmetic, or does
                // not fit the byte budget, is never tried again, and every later query for it uses
                // the exact check.
                states[pairIndex] = EXACT_FALLBACK;
                return false;
            }
            // Written as a subtraction so the comparison cannot overflow. This holds because
            // retained bytes never exceed the maximum: the constructor checks the metadata against
            // it, and each pair is admitted only when it fits.
            if (bytes > maximumModeledBytes - retainedModeledBytes) {
                states[pairIndex] = EXACT_FALLBACK;
                return false;
            }
            // The allocation is charged before any array or state changes. If the charger throws,
            // the pair stays UNPREPARED and the byte total is untouched.
            charger.reserve(Math.multiplyExact(2L, (long) wordCount),
                    "geometry_stencil_allocation");
            long[] knownWordArray = new long[wordCount];
            long[] separatedWordArray = new long[wordCount];
            minimumDeltaXUnits[pairIndex] = minimumDeltaX;
            minimumDeltaZUnits[pairIndex] = minimumDeltaZ;
            widths[pairIndex] = width;
            heights[pairIndex] = height;
            minimumGaps[pairIndex] = minimumGap;
            knownWords[pairIndex] = knownWordArray;
            separatedWords[pairIndex] = separatedWordArray;
            retainedModeledBytes = Math.addExact(retainedModeledBytes, bytes);
            states[pairIndex] = READY;
            return true;
        }

        private boolean exact(
                LocalPlaceEnvelope envelope,
                int originX,
                int originZ,
                LocalPlaceEnvelope otherEnvelope,
                int otherOriginX,
                int otherOriginZ,
                int minimumGap,
                FineCspWorkCharger charger,
                String phase
        ) {
            return envelope.hasMinimumGapAt(originX, originZ, otherEnvelope,
                    otherOriginX, otherOriginZ, minimumGap, charger, phase);
        }

        private void requirePair(
                int ordinal,
                LocalPlaceEnvelope envelope,
                int otherOrdinal,
                LocalPlaceEnvelope otherEnvelope
        ) {
            // Envelopes are compared by identity against the copy taken at construction. Callers
            // must pass the same instances, not equal ones.
            if (ordinal < 0 || ordinal >= ordinalCount
                    || otherOrdinal < 0 || otherOrdinal >= ordinalCount
                    || envelopes[ordinal] != envelope
                    || envelopes[otherOrdinal] != otherEnvelope) {
                throw new IllegalArgumentException(
                        "C3 fine geometry-stencil query escaped its frozen templates");
            }
        }

        /**
         * Pairs are ordered, so (a, b) and (b, a) get separate bitsets and windows.
         */
        private int pairIndex(int ordinal, int otherOrdinal) {
            return ordinal * ordinalCount + otherOrdinal;
        }

        /**
         * Mirrors the fields of this class: two long-sized arrays and five int-sized arrays of
         * count squared entries, one byte array of count squared, and one long-sized array of
         * count, plus a fixed base. The count is limited to 1..15, so at most 225 pairs.
         */
        static long modeledMetadataBytes(int count) {
            if (count < 1 || count > 15) {
                throw new IllegalArgumentException(
                        "invalid C3 fine geometry-stencil ordinal count");
            }
            int squared = Math.multiplyExact(count, count);
            return Math.addExact(Math.addExact(Math.addExact(Math.addExact(
                    MODELED_BASE_BYTES,
                    Math.multiplyExact(2L, FinePrimaryDistanceCache
                            .primitiveArrayBytes(squared, Long.BYTES))),
                    Math.multiplyExact(5L, FinePrimaryDistanceCache
                            .primitiveArrayBytes(squared, Integer.BYTES))),
                    FinePrimaryDistanceCache.primitiveArrayBytes(squared, Byte.BYTES)),
                    FinePrimaryDistanceCache.primitiveArrayBytes(count, Long.BYTES));
        }
    }

    private static final class PlacementContext {
        private final ZoneGrid input;
        private final RegionalGridRoutePlanner.RoutingGridView routingGrid;
        private final C3LocalPlaceCatalog catalog;
        private final GeneratorNativeRegionalGridFactory.BuildResult gridBuild;
        private List<FleetTraderEnvelope> earlierFleetTraders;
        private final Map<PlacementKey, RoutingStampedPlacementAttempt> cache = new HashMap<>();
        private final FinePlacementCache fineCache;
        private final FineNonTraderWorkBudget fineNonTraderWorkBudget;
        private final FineRowStreamWorkspace fineNonTraderWorkspace;
        private final FinePrimaryDistanceCache finePrimaryDistanceCache;
        private final FineBranchDistanceMemo fineBranchDistanceMemo;
        private FineCspProductionSearch fineCspSearch;
        private RequiredNonTraderFallbackWorkBudget requiredNonTraderFallbackWorkBudget;
        private final TranslationRelativeSeparationCache separationCache =
                new TranslationRelativeSeparationCache(16384);
        private final FineForbiddenDeltaTable fineForbiddenDeltas;
        private final Set<PlacementKey> routeRejectedAnchors = new HashSet<>();
        private final RoutePairNogoodIndex routePairNogoods;
        private final ReachabilityCutIndex routeReachabilityCuts = new ReachabilityCutIndex();
        private final FineReachabilityLabelMemo fineReachabilityLabels;
        private final Map<Integer, PlacementKey> committedSelection = new HashMap<>();
        private int sealAttempts;
        private int targetedReplans;
        private int exactDistanceChecks;
        private int acceptedSeals;
        private int exactLocationRejects;
        private int gatewayRejects;
        private int nativeEnvelopeRejects;
        private boolean pendingRouteReselection;
        private long cacheHits;
        private long fineExactEvaluations;
        private TraderCombinationSelectionEvidence traderCombinationSelectionEvidence;
        private String lastFailure = "none";

        private PlacementContext(
                ZoneGrid input,
                RegionalGridRoutePlanner.RoutingGridView routingGrid,
                C3LocalPlaceCatalog catalog,
                GeneratorNativeRegionalGridFactory.BuildResult gridBuild,
                List<FleetTraderEnvelope> fleetTraders
        ) {
            this.input = input;
            this.routingGrid = routingGrid;
            this.catalog = catalog;
            this.gridBuild = gridBuild;
            // List.copyOf rejects a null list or null elements here, unlike the replace and update
            // methods, which map null to an empty list.
            earlierFleetTraders = List.copyOf(fleetTraders);
            this.routePairNogoods = new RoutePairNogoodIndex(
                    catalog.templates().stream().map(template ->
                            template.evidence().templateHash()).toList());
            // All fine-grained helpers exist only when the catalog has a fine candidate authority.
            // Otherwise they are null and must be null-checked before use.
            fineReachabilityLabels = catalog.fineCandidateAuthority() == null
                    ? null
                    : new FineReachabilityLabelMemo(
                    catalog.templates().size(),
                    catalog.fineCandidateAuthority().candidateCount(),
                    4194304L);
            fineCache = catalog.fineCandidateAuthority() == null
                    ? null
                    : new FinePlacementCache(
                            65536,
                            Math.toIntExact(32768L));
            fineNonTraderWorkBudget = catalog.fineCandidateAuthority() == null
                    ? null
                    : new FineNonTraderWorkBudget(
                            64000000L);
            fineForbiddenDeltas = catalog.fineCandidateAuthority() == null
                    ? null
                    : new FineForbiddenDeltaTable(catalog.templates().stream()
                            .map(C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate::envelope)
                            .toArray(LocalPlaceEnvelope[]::new));
            fineNonTraderWorkspace = catalog.fineCandidateAuthority() == null
                    ? null
                    : new FineRowStreamWorkspace(Math.multiplyExact(
                            catalog.fineCandidateAuthority().rowCount(), 2));
            finePrimaryDistanceCache = catalog.fineCandidateAuthority() == null
                    ? null
                    : new FinePrimaryDistanceCache(
                            catalog.fineCandidateAuthority(),
                            8388608L);
            fineBranchDistanceMemo = catalog.fineCandidateAuthority() == null
                    ? null
                    : new FineBranchDistanceMemo(
                            catalog.fineCandidateAuthority(),
                            8388608L);
        }

        private RegionalGridRoutePlanner.RoutingGridView routingGrid() {
            return routingGrid;
        }

        /**
         * A null list counts as empty. An unchanged list is a no-op. Any change drops the search
         * state, the fine cache, committed selections and trader evidence, but keeps rejected
         * anchors and the placement cache.
         */
        private void replaceEarlierFleetTraders(List<FleetTraderEnvelope> fleetTraders) {
            List<FleetTraderEnvelope> normalized = fleetTraders == null
                    ? List.of() : List.copyOf(fleetTraders);
            if (earlierFleetTraders.equals(normalized)) {
                return;
            }
            if (fineCspSearch != null) {
                fineCspSearch.hardReset();
            }
            if (fineCache != null) {
                fineCache.clear();
            }
            committedSelection.clear();
            traderCombinationSelectionEvidence = null;
            pendingRouteReselection = false;
            earlierFleetTraders = normalized;
        }

        /**
         * Resets like replaceEarlierFleetTraders. It returns true only when some trader location
         * conflicts with the new fleet traders, not merely because the list changed. Locations are
         * indexed in parallel with catalog templates.
         */
        private boolean updateEarlierFleetTraders(
                List<FleetTraderEnvelope> fleetTraders,
                List<RegionalSettlementPlan.Location> locations
        ) {
            List<FleetTraderEnvelope> normalized = fleetTraders == null
                    ? List.of() : List.copyOf(fleetTraders);
            if (earlierFleetTraders.equals(normalized)) {
                return false;
            }
            if (fineCspSearch != null) {
                fineCspSearch.hardReset();
            }
            if (fineCache != null) {
                fineCache.clear();
            }
            committedSelection.clear();
            traderCombinationSelectionEvidence = null;
            pendingRouteReselection = false;
            earlierFleetTraders = normalized;
            boolean changed = false;
            for (int i = 0; i < locations.size(); i++) {
                RegionalSettlementPlan.Location location = locations.get(i);
                if (location.traderRole() != RegionalSettlementPlan.TraderRole.NONE
                        && !separatedFromEarlierFleetTraders(catalog.template(i), location.center())) {
                    changed = true;
                }
            }
            return changed;
        }

        private boolean rejectAcceptedAnchor(int ordinal, RegionalSettlementPlan.Point point, String reason) {
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template = catalog.template(ordinal);
            PlacementKey key = new PlacementKey(ordinal, point, template.evidence().templateHash());
            // The failure text is built before the budget check, so an exhausted budget still
            // records which anchor and template were involved.
            lastFailure = "C3_ACCEPTANCE_ANCHOR_REPLAN:seed=" + input.worldSeed()
                    + ";zone=" + input.zone().serializedName()
                    + ";location=" + template.identity().locationId()
                    + ";ordinal=" + ordinal
                    + ";anchor=" + point.x() + "," + point.z()
                    + ";reason=" + (reason == null || reason.isBlank() ? "unknown" : reason)
                    + ";attempt=" + (targetedReplans + 1)
                    + ";replan_budget=8"
                    + ";template_hash=" + template.evidence().templateHash();
            // At most 8 targeted replans are allowed. Past that, the rejection is refused and the
            // caller gets false.
            if (targetedReplans >= 8) {
                lastFailure += ";status=budget_exhausted";
                return false;
            }
            // Rejecting the same ordinal, point and template hash twice is a caller error, not a
            // retry.
            if (!routeRejectedAnchors.add(key)) {
                throw new IllegalArgumentException(
                        "C3 acceptance rejected an already rejected placement key");
            }
            if (fineCspSearch != null) {
                fineCspSearch.resumeUnaryOrdinal(ordinal);
            }
            return true;
        }

        private Optional<C3Placement> placeForCombinationSearch(
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
                UsableCell cell
        ) {
            // The attempt may carry no placement; that case becomes an empty Optional.
            return Optional.ofNullable(attemptForCombinationSearch(template, cell).placement());
        }

        private PlacementAttempt attemptForCombinationSearch(
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
                UsableCell cell
        ) {
            // A null budget marks the ordinary combination-search path. The required-nontrader
            // fallback always passes a non-null budget.
            return attemptForCombinationSearch(template, cell, null);
        }

        private PlacementAttempt attemptForRequiredNonTraderFallback(
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
                UsableCell cell,
                RequiredNonTraderFallbackWorkBudget budget
        ) {
            return attemptForCombinationSearch(template, cell,
                    Objects.requireNonNull(budget, "required nontrader fallback budget"));
        }
    }
}
