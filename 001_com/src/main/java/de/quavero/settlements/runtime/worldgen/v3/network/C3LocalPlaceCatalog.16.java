package de.quavero.settlements.runtime.worldgen.v3.network;
import de.quavero.settlements.runtime.worldgen.v3.plan.C3LocalPlaceTemplatePlanner;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;
import it.unimi.dsi.fastutil.ints.IntArrays;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public final class C3LocalPlaceCatalog {
    private final long worldSeed;
    private final MacroZone zone;
    private final String assetCatalogHash;
    private final int roleSchedulePlanVersion;

    /**
     * The list is copied as an unmodifiable list, and a domain is capped at 256 entries, one lazy
     * page.
     */
    private record PrimaryOutpostDomain(List<PrimaryOutpostDomainEntry> entries) {
        private PrimaryOutpostDomain(List<PrimaryOutpostDomainEntry> entries) {
            List<PrimaryOutpostDomainEntry> copy = List.copyOf(Objects.requireNonNull(
                    entries,
                    "primary outpost proposal domain"
            ));
            if (copy.size() > 256) {
                throw new IllegalArgumentException(
                        "primary outpost proposal domain exceeds one lazy page"
                );
            }
            this.entries = copy;
        }

        private PrimaryOutpostDomainEntry entry(int index) {
            // Out-of-range indexes, negative ones included, yield null instead of throwing.
            return index < 0 || index >= entries.size() ? null : entries.get(index);
        }
    }

    record LazySupportDiagnostics(
            long hits,
            long misses,
            long evictions,
            int entries,
            int capacity
    ) {
        /**
         * Counters may be zero but never negative. Capacity must be at least one, and entries can
         * never exceed it.
         */
        LazySupportDiagnostics {
            if (hits < 0L
                    || misses < 0L
                    || evictions < 0L
                    || entries < 0
                    || capacity <= 0
                    || entries > capacity) {
                throw new IllegalArgumentException(
                        "invalid C3 lazy support-cache diagnostics"
                );
            }
        }
    }

    interface LazyWorkRecorder {
        void record();
    }

    /**
     * For every cell, computes the smallest squared distance to any placed envelope. One work unit
     * is charged per cell and envelope pair before measuring, so a budget recorder can abort
     * mid-scan. With no envelopes every cell stays at Long.MAX_VALUE.
     */
    static long[] fullNearestDistances(
            List<DynamicRegionalPlanner.UsableCell> cells,
            LocalPlaceEnvelope.PlacedEnvelope[] envelopes,
            LazyWorkRecorder recorder
    ) {
        Objects.requireNonNull(cells, "C3 lazy nearest-distance cells");
        Objects.requireNonNull(envelopes, "C3 lazy nearest-distance envelopes");
        Objects.requireNonNull(recorder, "C3 lazy nearest-distance work");
        long[] nearest = new long[cells.size()];
        for (int i = 0; i < cells.size(); i++) {
            DynamicRegionalPlanner.UsableCell cell = cells.get(i);
            long best = Long.MAX_VALUE;
            for (LocalPlaceEnvelope.PlacedEnvelope envelope : envelopes) {
                recorder.record();
                best = Math.min(best, envelope.squaredDistanceTo(
                        cell.point().x(),
                        cell.point().z()
                ));
            }
            nearest[i] = best;
        }
        return nearest;
    }

    /**
     * Folds one more envelope into an existing nearest-distance array, costing one unit per cell
     * instead of one per cell and envelope. The previous array is only read; a new array is
     * returned.
     */
    static long[] extendNearestDistances(
            List<DynamicRegionalPlanner.UsableCell> cells,
            LocalPlaceEnvelope.PlacedEnvelope envelope,
            long[] previous,
            LazyWorkRecorder recorder
    ) {
        Objects.requireNonNull(cells, "C3 lazy extended-distance cells");
        Objects.requireNonNull(envelope, "C3 lazy extended-distance envelope");
        Objects.requireNonNull(previous, "C3 lazy previous nearest distances");
        Objects.requireNonNull(recorder, "C3 lazy extended-distance work");
        // The previous array must be indexed by the same cell list; a length mismatch means it
        // belongs to another coverage domain.
        if (previous.length != cells.size()) {
            throw new IllegalArgumentException(
                    "C3 lazy previous distances differ from coverage cells"
            );
        }
        long[] extended = new long[cells.size()];
        for (int i = 0; i < cells.size(); i++) {
            DynamicRegionalPlanner.UsableCell cell = cells.get(i);
            recorder.record();
            extended[i] = Math.min(previous[i], envelope.squaredDistanceTo(
                    cell.point().x(),
                    cell.point().z()
            ));
        }
        return extended;
    }

    // Owner ids are encoded as variant * ownerCount + spatialOwner.
    static int[] rankOwnerSubset(
            int ownerCount,
            int variantCount,
            BitSet activeSpatialOwners,
            long[] targetDistances,
            long[] nearestDistances,
            long[] stableTies
    ) {
        // Returns every owner id for every variant, limited to the active spatial owners when a
        // set is given, ordered best first. Only the spatial part of an id feeds the distance
        // keys, so all variants of one spatial owner tie until the final id comparison.
        Objects.requireNonNull(targetDistances, "C3 lazy owner target distances");
        Objects.requireNonNull(nearestDistances, "C3 lazy owner nearest distances");
        Objects.requireNonNull(stableTies, "C3 lazy owner stable ties");
        // BitSet.length() is the highest set bit plus one, so this rejects any active owner at or
        // above ownerCount. A null set means every spatial owner is active.
        if (ownerCount < 1
                || variantCount < 1
                || targetDistances.length != ownerCount
                || nearestDistances.length != ownerCount
                || stableTies.length != ownerCount
                || (activeSpatialOwners != null
                && activeSpatialOwners.length() > ownerCount)) {
            throw new IllegalArgumentException(
                    "invalid C3 lazy owner ranking domain"
            );
        }

        int spatialOwnerCount = activeSpatialOwners == null
                ? ownerCount
                : activeSpatialOwners.cardinality();
        // multiplyExact makes an oversized domain fail with ArithmeticException instead of
        // wrapping into a short array.
        int[] rankedDomain = new int[Math.multiplyExact(spatialOwnerCount, variantCount)];
        int cursor = 0;
        for (int variant = 0; variant < variantCount; variant++) {
            if (activeSpatialOwners == null) {
                for (int spatialOwner = 0; spatialOwner < ownerCount; spatialOwner++) {
                    // Example: ownerCount 4, variant 2 and spatial owner 3 give id 11;
                    // floorMod(11, 4) recovers 3 in the comparator below.
                    rankedDomain[cursor++] = Math.addExact(
                            Math.multiplyExact(variant, ownerCount),
                            spatialOwner
                    );
                }
                continue;
            }
            for (int spatialOwner = activeSpatialOwners.nextSetBit(0);
                 spatialOwner >= 0;
                 spatialOwner = activeSpatialOwners.nextSetBit(spatialOwner + 1)) {
                rankedDomain[cursor++] = Math.addExact(
                        Math.multiplyExact(variant, ownerCount),
                        spatialOwner
                );
            }
        }
        // Catches the active set changing between cardinality() and the walk.
        if (cursor != rankedDomain.length) {
            throw new IllegalStateException("C3 lazy owner subset size drifted");
        }
        // Order: smallest target distance first, then largest nearest distance, then largest
        // stable tie, and finally the smaller owner id. That last key makes the order total, so
        // equal keys always sort the same way.
        IntArrays.quickSort(rankedDomain, (leftOwner, rightOwner) -> {
            int leftSpatialOwner = Math.floorMod(leftOwner, ownerCount);
            int rightSpatialOwner = Math.floorMod(rightOwner, ownerCount);
            int byCoverage = Long.compare(
                    targetDistances[leftSpatialOwner],
                    targetDistances[rightSpatialOwner]
            );
            if (byCoverage != 0) {
                return byCoverage;
            }
            // Arguments are reversed here so larger nearest distances rank earlier. The stable-tie
            // key below is reversed the same way.
            int byNearest = Long.compare(
                    nearestDistances[rightSpatialOwner],
                    nearestDistances[leftSpatialOwner]
            );
            if (byNearest != 0) {
                return byNearest;
            }
            int byTie = Long.compare(
                    stableTies[rightSpatialOwner],
                    stableTies[leftSpatialOwner]
            );
            return byTie != 0 ? byTie : Integer.compare(leftOwner, rightOwner);
        });
        return rankedDomain;
    }

    static int terminalCoverageConflictDepth(
            List<DynamicRegionalPlanner.UsableCell> cells,
            LocalPlaceEnvelope.PlacedEnvelope[] envelopes,
            long[] prefixDistances,
            LazyWorkRecorder scanWork,
            LazyWorkRecorder geometryWork
    ) {
        // Finds whether some cell lies farther than 1500 from every envelope. With prefix
        // distances covering all but the last envelope, only the last envelope is measured per
        // cell; without them every envelope is scanned. Returns the last envelope index on the
        // first uncovered cell, or -1 when all cells are covered, including when there are no
        // cells.
        Objects.requireNonNull(cells, "C3 lazy terminal coverage cells");
        Objects.requireNonNull(envelopes, "C3 lazy terminal placed envelopes");
        Objects.requireNonNull(scanWork, "C3 lazy terminal scan work");
        Objects.requireNonNull(geometryWork, "C3 lazy terminal coverage work");
        if (envelopes.length < 1) {
            throw new IllegalArgumentException(
                    "C3 lazy terminal coverage requires at least one envelope"
            );
        }
        if (prefixDistances != null && prefixDistances.length != cells.size()) {
            throw new IllegalArgumentException(
                    "C3 lazy terminal prefix distances differ from coverage cells"
            );
        }
        // Compared against squared distances, so no square root is needed: 1500 * 1500 =
        // 2,250,000.
        long coverageLimit = 1500L * 1500L;
        int terminalDepth = envelopes.length - 1;
        for (int cellIndex = 0; cellIndex < cells.size(); cellIndex++) {
            DynamicRegionalPlanner.UsableCell cell = cells.get(cellIndex);
            long best = prefixDistances == null ? Long.MAX_VALUE : prefixDistances[cellIndex];
            int first = prefixDistances == null ? 0 : terminalDepth;
            for (int envelopeIndex = first; envelopeIndex < envelopes.length; envelopeIndex++) {
                // Both recorders are charged once per measurement, so either budget alone can stop
                // the scan.
                scanWork.record();
                geometryWork.record();
                best = Math.min(best, envelopes[envelopeIndex].squaredDistanceTo(
                        cell.point().x(),
                        cell.point().z()
                ));
            }
            if (best > coverageLimit) {
                return terminalDepth;
            }
        }
        return -1;
    }

    /**
     * Work only grows across calls. Going past the bound throws PlanningUnknownException instead
     * of returning a partial answer.
     */
    static final class LazyCumulativeWorkBudget implements LazyWorkRecorder {
        private final String reason;
        private final long maximumWork;
        private long work;
        private long[] categorizedWork;

        LazyCumulativeWorkBudget(String reason, long maximumWork) {
            this.reason = requireNonBlankLazyReason(reason);
            if (maximumWork < 1L) {
                throw new IllegalArgumentException(
                        "C3 lazy cumulative work bound must be positive"
                );
            }
            this.maximumWork = maximumWork;
        }

        @Override
        public void record() {
            record(1L);
        }

        void record(long amount) {
            if (amount < 0L) {
                throw new IllegalArgumentException(
                        "C3 lazy cumulative work is negative"
                );
            }
            // Written as a subtraction because work never exceeds maximumWork, so maximumWork -
            // work cannot overflow while work + amount could. A refused charge is never added,
            // leaving work unchanged. Example: bound 10, work 8, amount 3 fails and reports
            // work=11.
            if (amount > maximumWork - work) {
                // The reported attempt saturates at Long.MAX_VALUE instead of wrapping negative.
                long attempted = amount > Long.MAX_VALUE - work
                        ? Long.MAX_VALUE
                        : work + amount;
                throw new LazyC3CandidateSearch.PlanningUnknownException(
                        "LAZY_C3_PLANNING_UNKNOWN:reason=" + reason
                                + ";work=" + attempted
                                + ";bound=" + maximumWork
                );
            }
            work += amount;
        }

        void record(long amount, V8CoverageExactWorkKind kind) {
            Objects.requireNonNull(kind, "C3 v8 exact-work category");
            // The total is charged first, so a charge over budget is never counted in a category.
            // The category array is allocated only on first use.
            record(amount);
            if (categorizedWork == null) {
                categorizedWork = new long[V8CoverageExactWorkKind.values().length];
            }
            int ordinal = kind.ordinal();
            categorizedWork[ordinal] = Math.addExact(
                    categorizedWork[ordinal],
                    amount
            );
        }

        long categorizedWork(V8CoverageExactWorkKind kind) {
            Objects.requireNonNull(kind, "C3 v8 exact-work category");
            // A category never charged, or any category before the first categorized charge, reads
            // as zero.
            return categorizedWork == null ? 0L : categorizedWork[kind.ordinal()];
        }

        long work() {
            return work;
        }

        long maximumWork() {
            return maximumWork;
        }

        private static String requireNonBlankLazyReason(String reason) {
            Objects.requireNonNull(reason, "C3 lazy work reason");
            if (reason.isBlank()) {
                throw new IllegalArgumentException(
                        "C3 lazy work reason is blank"
                );
            }
            return reason;
        }
    }

    private enum V8CoverageExactWorkKind {
        STRUCTURE,
        WITNESS,
        UNION,
        EXPANSION,
        PROPAGATION,
        GEOMETRY,
        MEMO
    }

    /**
     * Long-lived search session over one preparation. Each selection is stamped with the
     * constraint revision it was computed under and is dropped once that revision moves. After
     * release, every method fails except diagnostics, supportDiagnostics, close and
     * releaseRoutingWorkspace.
     */
    static final class LazyContinuation implements AutoCloseable {
        private final LazyPreparation preparation;
        private final LazySessionConstraints constraints;
        private final PersistentLazyAuthority authority;
        private final LazyC3CandidateSearch<GeneratorNativeRegionalGridFactory
                .ExactLocalPlacementUnaryResult> search;
        private LazyResolvedSelection currentSelection;
        private long currentSelectionConstraintRevision = -1L;
        private C3LocalPlaceCatalog frozenCatalog;
        private int frozenTargetCount;
        private boolean released;

        private LazyContinuation(
                LazyPreparation preparation,
                LazySessionConstraints constraints
        ) {
            this.preparation = Objects.requireNonNull(
                    preparation,
                    "C3 lazy continuation preparation"
            );
            this.constraints = Objects.requireNonNull(
                    constraints,
                    "C3 lazy continuation constraints"
            );
            this.authority = new PersistentLazyAuthority(
                    preparation,
                    constraints
            );
            // The first variant of the first schedule supplies the asset hash, and getFirst throws
            // if either list is empty. The search key joins that hash, the world seed and the zone
            // name.
            String fixture = preparation.scheduledVariants()
                    .getFirst()
                    .getFirst()
                    .assetCatalogHash();
            this.search = new LazyC3CandidateSearch<>(
                    fixture
                            + ":"
                            + preparation.worldSeed()
                            + ":"
                            + preparation.grid().zone().serializedName()
                            + ":persistent",
                    authority.ownerCount(),
                    15,
                    30000000L,
                    1024L,
                    2048,
                    authority
            );
        }

        LazyResolvedSelection searchBand(int lowerTarget, int upperTarget) {
            requireOpen();
            requireCanonicalLazyBand(lowerTarget, upperTarget);
            int boundTargetCount = preparation.boundTargetCount();
            // Under PRIMARY_COARSE_READY the band must be exactly the bound target, and the search
            // below then ignores the band.
            if (preparation.trigger()
                    == C3V7Preparation.Trigger.PRIMARY_COARSE_READY
                    && (lowerTarget != boundTargetCount
                    || upperTarget != boundTargetCount)) {
                throw new IllegalArgumentException(
                        "C3 v8 lazy search must request its one immutable bound target"
                );
            }
            // Frozen templates stay frozen, so a band whose upper end lies below the frozen count
            // is refused. The lower end is raised to that count.
            if (frozenTargetCount > upperTarget) {
                throw new IllegalArgumentException(
                        "C3 lazy target band would shrink its frozen catalog"
                );
            }
            int effectiveLowerTarget = Math.max(lowerTarget, frozenTargetCount);
            // The revision is read before searching and compared after; a change means the result
            // was built against constraints that no longer hold.
            long constraintRevision = constraints.revision;
            LazyC3CandidateSearch.SearchResult result = preparation.trigger()
                    == C3V7Preparation.Trigger.PRIMARY_COARSE_READY
                    ? search.search(boundTargetCount)
                    : search.searchBand(
                            effectiveLowerTarget,
                            upperTarget
                    );
            if (constraints.revision != constraintRevision) {
                throw new IllegalStateException(
                        "C3 lazy session constraints changed during search"
                );
            }
            int[] candidateIds = result.candidateIds();
            // Templates must be frozen before freezeCatalog, which reads them back by ordinal.
            authority.freezeTemplates(candidateIds, result.targetCount());
            C3LocalPlaceCatalog catalog = freezeCatalog(result.targetCount());
            ArrayList<LazyResolvedPlacement> placements = new ArrayList<>(
                    result.targetCount()
            );
            for (int ordinal = 0; ordinal < result.targetCount(); ordinal++) {
                int candidateId = candidateIds[ordinal];
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template =
                        authority.template(ordinal, candidateId);
                GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult receipt =
                        (GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult)
                                result.receipts().get(ordinal);
                placements.add(new LazyResolvedPlacement(
                        ordinal,
                        candidateId,
                        template,
                        authority.candidate(
                                ordinal,
                                candidateId,
                                candidateIds,
                                result.targetCount(),
                                receipt
                        ),
                        receipt
                ));
            }
            LazyResolvedSelection selection = new LazyResolvedSelection(
                    result.targetCount(),
                    placements,
                    catalog,
                    authority.primaryTraderOutpostSelection(
                            candidateIds,
                            result.targetCount()
                    )
            );
            currentSelection = selection;
            // Tagged with the revision read before the search, which currentSelection and
            // rejectSelected compare against.
            currentSelectionConstraintRevision = constraintRevision;
            return selection;
        }

        LazyResolvedSelection currentSelection() {
            requireOpen();
            // Stale selections are dropped here on read, so callers get null instead of a
            // selection built on outdated constraints.
            if (currentSelection != null
                    && currentSelectionConstraintRevision
                    != constraints.revision) {
                invalidateSelection();
            }
            return currentSelection;
        }

        void rejectSelected(
                int ordinal,
                int candidateId,
                String rawProof
        ) {
            requireOpen();
            String proof = Objects.requireNonNull(
                    rawProof,
                    "C3 lazy selected-candidate reject proof"
            );
            // The reject must name the exact ordinal and candidate of the current selection,
            // computed under the current revision, and the proof must not be blank. Once
            // forwarded, the selection is dropped because it still holds the rejected candidate.
            if (proof.isBlank()
                    || currentSelection == null
                    || currentSelectionConstraintRevision
                    != constraints.revision
                    || ordinal < 0
                    || ordinal >= currentSelection.targetCount()
                    || currentSelection.placements()
                    .get(ordinal)
                    .candidateId() != candidateId) {
                throw new IllegalArgumentException(
                        "C3 lazy reject differs from the current ordinal/candidate selection"
                );
            }
            search.rejectSelected(
                    ordinal,
                    candidateId,
                    currentSelection.candidateIds(),
                    currentSelection.targetCount(),
                    proof
            );
            invalidateSelection();
        }

        void invalidateSelection() {
            requireOpen();
            currentSelection = null;
            currentSelectionConstraintRevision = -1L;
        }

        void routingAuthorityChanged() {
            invalidateSelection();
        }

        void replaceEarlierFleetTraders(
                List<DynamicRegionalPlanner.FleetTraderEnvelope> traders
        ) {
            requireOpen();
            // The selection is dropped only when the revision moved, so a replace that leaves the
            // revision unchanged keeps it.
            long before = constraints.revision;
            constraints.replaceEarlierFleetTraders(traders);
            if (constraints.revision != before) {
                invalidateSelection();
            }
        }

        void replaceRouteConstraints(
                List<LazyRoutePairNogood> routeNogoods,
                List<LazyReachabilityCut> reachabilityCuts
        ) {
            requireOpen();
            long before = constraints.revision;
            constraints.replaceRouteConstraints(
                    routeNogoods,
                    reachabilityCuts
            );
            if (constraints.revision != before) {
                invalidateSelection();
            }
        }

        boolean addRoutePairNogood(LazyRoutePairNogood nogood) {
            requireOpen();
            boolean added = constraints.addRoutePairNogood(nogood);
            if (added) {
                invalidateSelection();
            }
            return added;
        }

        boolean addReachabilityCut(LazyReachabilityCut cut) {
            requireOpen();
            boolean added = constraints.addReachabilityCut(cut);
            if (added) {
                invalidateSelection();
            }
            return added;
        }

        RegionalSettlementPlan.Point point(int ordinal) {
            requireOpen();
            return authority.point(ordinal);
        }

        C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template(
                int ordinal,
                int candidateId
        ) {
            requireOpen();
            return authority.template(ordinal, candidateId);
        }

        int logicalCandidateCount(int ordinal) {
            requireOpen();
            return authority.logicalCandidateCount(ordinal);
        }

        LazyContinuationDiagnostics diagnostics() {
            return new LazyContinuationDiagnostics(
                    search.diagnostics(),
                    authority.acceptedSeals(),
                    authority.exactLocationRejects(),
                    authority.gatewayRejects(),
                    authority.nativeEnvelopeRejects(),
                    authority.coverageDistanceChecks(),
                    authority.supportWork.work(),
                    authority.scanWork.work(),
                    authority.conflictWork.work(),
                    authority.rankWork.work(),
                    constraints.earlierFleetTraders.size(),
                    constraints.routePairNogoods.size(),
                    constraints.reachabilityCuts.size(),
                    constraints.reachabilityCutModeledBytes,
                    constraints.reachabilityCutOversizeBypasses,
                    currentSelection != null
            );
        }

        LazySupportDiagnostics supportDiagnostics() {
            return authority.supportDiagnostics();
        }

        void releaseRoutingWorkspace() {
            close();
        }

        @Override
        public void close() {
            // Repeat calls do nothing, so the preparation is released only on the first close.
            if (released) {
                return;
            }
            released = true;
            currentSelection = null;
            currentSelectionConstraintRevision = -1L;
            preparation.releaseFromContinuation();
        }

        private C3LocalPlaceCatalog freezeCatalog(int targetCount) {
            // The catalog only grows. An equal count reuses the frozen instance; a larger count
            // rebuilds it from all frozen templates.
            if (targetCount < frozenTargetCount) {
                throw new IllegalStateException(
                        "C3 lazy frozen catalog target regressed"
                );
            }
            if (targetCount == frozenTargetCount) {
                return Objects.requireNonNull(
                        frozenCatalog,
                        "C3 lazy frozen catalog"
                );
            }
            ArrayList<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate> variants =
                    new ArrayList<>(targetCount);
            for (int ordinal = 0; ordinal < targetCount; ordinal++) {
                variants.add(authority.frozenTemplate(ordinal));
            }
            String fixture = variants.getFirst().assetCatalogHash();
            frozenCatalog = new C3LocalPlaceCatalog(
                    preparation.worldSeed(),
                    preparation.grid().zone(),
                    fixture,
                    variants,
                    List.of(),
                    Set.of(),
                    null,
                    List.of(),
                    false,
                    null,
                    preparation.roleSchedulePlanVersion()
            );
            frozenTargetCount = targetCount;
            return frozenCatalog;
        }

        private void requireOpen() {
            if (released) {
                throw new IllegalStateException(
                        "C3 lazy continuation is released"
                );
            }
        }
    }

    /**
     * Search authority for the persistent session. Owner ids span the spatial owners times the
     * largest variant count across schedules. Separate budgets bound support, scan, conflict and
     * rank work.
     */
    private static final class PersistentLazyAuthority
            implements LazyC3CandidateSearch.Authority<GeneratorNativeRegionalGridFactory
            .ExactLocalPlacementUnaryResult> {
        private final LazyPreparation preparation;
        private final LazySessionConstraints constraints;
        private final int spatialOwnerCount;
        private final int maximumVariantCount;
        private final int ownerCount;
        private final boolean ownerCoverageOrderIdentical;
        private final BitSet primarySpatialOwners;
        private final LazySupportCache supportCache =
                new LazySupportCache(4096);
        private final LazyCumulativeWorkBudget supportWork =
                new LazyCumulativeWorkBudget(
                        "support-work-budget",
                        50000000L
                );
        private final LazyCumulativeWorkBudget scanWork =
                new LazyCumulativeWorkBudget(
                        "scan-work-budget",
                        50000000L
                );
        private final LazyCumulativeWorkBudget conflictWork =
                new LazyCumulativeWorkBudget(
                        "conflict-work-budget",
                        50000000L
                );
        private final LazyCumulativeWorkBudget rankWork =
                new LazyCumulativeWorkBudget(
                        "rank-work-budget",
                        20000000L
                );
        /**
         * Sized 15, the same 15 passed to LazyC3CandidateSearch; ordinals at or beyond it have no
         * slot here or in prefixRankings.
         */
        private final C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate[] frozenTemplates =
                new C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate[15];
        private final HashMap<PrimaryOutpostDomainKey, PrimaryOutpostDomain>
                primaryOutpostDomains = new HashMap<>();
        private final HashMap<
                PrimaryOutpostSelectionKey,
                LazyPrimaryTraderOutpostSelection
        > acceptedPrimaryOutposts = new HashMap<>();
        private final HashMap<PrimaryOutpostExactContext, Long>
                primaryOutpostExactContexts = new HashMap<>();
        private long nextPrimaryOutpostExactContext = -1L;
        private long acceptedSeals;
        private long exactLocationRejects;
        private long gatewayRejects;
        private long nativeEnvelopeRejects;
        private long coverageDistanceChecks;

        /**
         * Domain, selection and exact-context keys all carry the routing revision, so entries from
         * an earlier routing revision never match a later lookup.
         */
        private record PrimaryOutpostDomainKey(
                int owningCityCandidateId,
                int outpostVariant,
                long routingRevision
        ) {
        }

        private record PrimaryOutpostSelectionKey(
                int owningCityCandidateId,
                int outpostCandidateId,
                long routingRevision
        ) {
        }

        private record PrimaryOutpostExactContext(
                int owningCityCandidateId,
                long routingRevision
        ) {
        }

        private record TargetRanking(
                RegionalSettlementPlan.Point target,
                LocalPlaceEnvelope.PlacedEnvelope[] placed,
                long[] ownerNearestDistances,
                long routingRevision,
                long constraintRevision
        ) {
        }

        private record PrefixRanking(
                int[] candidateIds,
                long routingRevision,
                long constraintRevision,
                long[] nearestDistances
        ) {
            private PrefixRanking {
                Objects.requireNonNull(candidateIds, "C3 lazy prefix candidates");
                Objects.requireNonNull(nearestDistances, "C3 lazy prefix distances");
            }

            private static PrefixRanking capture(
                    int[] frozenCandidateIds,
                    int prefixSize,
                    long routingRevision,
                    long constraintRevision,
                    long[] nearestDistances
            ) {
                // Candidate ids are copied up to the prefix size. The distance array is kept as
                // given, so the caller must not change it afterwards.
                return new PrefixRanking(
                        Arrays.copyOf(frozenCandidateIds, prefixSize),
                        routingRevision,
                        constraintRevision,
                        nearestDistances
                );
            }

            private boolean matchesPrefix(
                    int[] frozenCandidateIds,
                    int prefixSize,
                    long routingRevision,
                    long constraintRevision,
                    int coverageCellCount
            ) {
                // A cached prefix applies only when its length, both revisions, the coverage cell
                // count and every candidate id agree.
                if (prefixSize != candidateIds.length
                        || frozenCandidateIds == null
                        || frozenCandidateIds.length < prefixSize
                        || this.routingRevision != routingRevision
                        || this.constraintRevision != constraintRevision
                        || nearestDistances.length != coverageCellCount) {
                    return false;
                }
                for (int ordinal = 0; ordinal < candidateIds.length; ordinal++) {
                    if (frozenCandidateIds[ordinal] != candidateIds[ordinal]) {
                        return false;
                    }
                }
                return true;
            }
        }

        private final PrefixRanking[] prefixRankings =
                new PrefixRanking[15];
        /**
         * incrementExact throws instead of wrapping if the counter would overflow.
         */
        private final LazyWorkRecorder coverageWork = () ->
                coverageDistanceChecks = Math.incrementExact(coverageDistanceChecks);

        private PersistentLazyAuthority(
                LazyPreparation preparation,
                LazySessionConstraints constraints
        ) {
            this.preparation = Objects.requireNonNull(
                    preparation,
                    "C3 persistent lazy preparation"
            );
            this.constraints = Objects.requireNonNull(
                    constraints,
                    "C3 persistent lazy constraints"
            );
            this.spatialOwnerCount = preparation.ownerCells().size();
            this.ownerCoverageOrderIdentical = preparation.ownerCells().equals(
                    preparation.coverageCells()
            );
            int maximumVariants = 0;
            for (List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate> variants : preparation.scheduledVariants()) {
                maximumVariants = Math.max(maximumVariants, variants.size());
                for (C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate catalogVariant : variants) {
                    // Every scheduled envelope is measured once up front. A malformed template
                    // then fails here, tagged with its ordinal, instead of during the search.
                    try {
                        LocalEnvelopeCertificate.measureGeometry(
                                catalogVariant.envelope(),
                                0
                        );
                    } catch (IllegalArgumentException failure) {
                        throw new IllegalStateException(
                                "C3_LAZY_TEMPLATE_ENVELOPE_INVALID:ordinal="
                                        + catalogVariant.identity().ordinal(),
                                failure
                        );
                    }
                }
            }
            this.maximumVariantCount = maximumVariants;
            // Sized by the largest variant list so one stride fits every schedule; ids are variant
            // * spatialOwnerCount + spatialOwner.
            this.ownerCount = Math.multiplyExact(
                    spatialOwnerCount,
                    maximumVariantCount
            );
            this.primarySpatialOwners = new BitSet(spatialOwnerCount);
            // Primary owners are recorded only for PRIMARY_COARSE_READY; otherwise the set stays
            // empty.
            if (preparation.trigger()
                    == C3V7Preparation.Trigger.PRIMARY_COARSE_READY) {
                for (int spatialOwner : preparation.primaryOwnerIndexes()) {
                    primarySpatialOwners.set(spatialOwner);
                }
            }
            // Rejects an empty owner domain, from no owner cells or no variants, and any domain
            // above 8388608 (2^23) before any id is encoded.
            if (ownerCount < 1
                    || ownerCount > 8388608L) {
                throw new IllegalArgumentException(
                        "C3 lazy authored owner domain exceeds candidate encoding"
                );
            }
        }

        private int ownerCount() {
            return ownerCount;
        }
    }
}
