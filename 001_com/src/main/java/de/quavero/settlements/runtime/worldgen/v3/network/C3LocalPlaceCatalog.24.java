package de.quavero.settlements.runtime.worldgen.v3.network;

import de.quavero.settlements.runtime.worldgen.v3.plan.C3LocalPlaceTemplatePlanner;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.Objects;

public final class C3LocalPlaceCatalog {
    private final MacroZone zone;

    /**
     * Records one unit of work per call.
     */
    interface LazyWorkRecorder {
        void record();
    }

    record BroadPlacement(
        C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
        RegionalSettlementPlan.Point anchor
    ) {
    }

    /**
     * Counts work against a fixed positive bound. Exceeding the bound throws an
     * IllegalStateException tagged C3_FINE_SUPPORT_PERFORMANCE_BLOCKER.
     */
    static final class FineSupportWorkBudget implements LazyWorkRecorder {
        private final long maximumWork;
        private long work;

        FineSupportWorkBudget(long maximumWork) {
            if (maximumWork < 1L) {
                throw new IllegalArgumentException("C3 fine support work bound must be positive");
            }
            this.maximumWork = maximumWork;
        }

        @Override
        public void record() {
            // One call through LazyWorkRecorder is one unit of work.
            record(1L);
        }

        void record(long units) {
            if (units < 0L) {
                throw new IllegalArgumentException("C3 fine support work is negative");
            }
            // Comparing against the remaining headroom keeps the check itself from overflowing,
            // because work never exceeds maximumWork. A rejected call leaves work unchanged.
            if (units > maximumWork - work) {
                throw new IllegalStateException(
                    "C3_FINE_SUPPORT_PERFORMANCE_BLOCKER:work=" + Math.addExact(work, units)
                        + ";bound=" + maximumWork
                );
            }
            work = Math.addExact(work, units);
        }

        long work() {
            return work;
        }

        /**
         * This matches on the message prefix built in record(long). Renaming that prefix silently
         * stops failures from being recognised. Route-component blockers use a different prefix
         * and never match here.
         */
        static boolean isPerformanceBlocker(IllegalStateException failure) {
            Objects.requireNonNull(failure, "C3 fine support failure");
            return failure.getMessage() != null
                && failure.getMessage().startsWith("C3_FINE_SUPPORT_PERFORMANCE_BLOCKER:");
        }

        /**
         * Ordinals 0 to 6 always return false, whatever the failure. Only a budget blocker at
         * ordinal 7 or later qualifies.
         */
        static boolean truncatesOptionalOrdinal(int ordinal, IllegalStateException failure) {
            return ordinal >= 7
                && isPerformanceBlocker(failure);
        }

    }

    /**
     * Same bound as the support budget, but each failure names a phase. Headroom can be checked
     * without recording.
     */
    static final class FineRouteComponentWorkBudget {
        private final long maximumWork;
        private long work;

        FineRouteComponentWorkBudget(long maximumWork) {
            if (maximumWork < 1L) {
                throw new IllegalArgumentException("C3 fine route-component work bound must be positive");
            }
            this.maximumWork = maximumWork;
        }

        /**
         * Checks only; work is not advanced.
         */
        void requireAdditional(long units, String phase) {
            if (units < 0L) {
                throw new IllegalArgumentException("C3 fine route-component work is negative");
            }
            if (units > maximumWork - work) {
                throw blocker(phase, Math.addExact(work, units));
            }
        }

        /**
         * A negative amount returns false here, whereas requireAdditional throws for it.
         */
        boolean canRecordAdditional(long units) {
            return units >= 0L && units <= maximumWork - work;
        }

        void record(String phase) {
            record(1L, phase);
        }

        void record(long units, String phase) {
            requireAdditional(units, phase);
            work = Math.addExact(work, units);
        }

        long work() {
            return work;
        }

        /**
         * The exception is returned, not thrown. A null or blank phase is reported as "unknown".
         */
        IllegalStateException blocker(String phase, long reachedWork) {
            return new IllegalStateException(
                "C3_FINE_ROUTE_COMPONENT_PERFORMANCE_BLOCKER:"
                    + "phase=" + (phase == null || phase.isBlank() ? "unknown" : phase)
                    + ";work=" + reachedWork + ";bound=" + maximumWork
            );
        }

    }

    record FineComponent(
        int componentId,
        int[] rawIndexes,
        int coverageOwnerCount,
        long nearestPreferredSquared,
        long firstPointKey
    ) {
        FineComponent {
            java.util.Objects.requireNonNull(rawIndexes, "C3 fine component indexes");
            // Accepted ranges are a positive id, 7 to 1286400 raw indexes, 7 to 5025 coverage
            // owners, and a non-negative squared distance.
            if (componentId <= 0 || rawIndexes.length < 7
                || rawIndexes.length > 1286400 || coverageOwnerCount < 7
                || coverageOwnerCount > 5025 || nearestPreferredSquared < 0L) {
                throw new IllegalArgumentException("invalid C3 fine component");
            }
            // Copying here means later writes to the caller's array do not reach the component.
            int[] copy = Arrays.copyOf(rawIndexes, rawIndexes.length);
            rawIndexes = copy;
        }
    }

    /**
     * Parallel arrays indexed by local point. ownerCoverageIndexes points into this domain's own
     * coverageCells, not the caller's list.
     */
    record FineComponentDomain(
        long[] pointKeys,
        int[] surfaceYs,
        int[] ownerCoverageIndexes,
        List<DynamicRegionalPlanner.UsableCell> coverageCells
    ) {
        /**
         * Re-indexes a subset of the raw domain so that points and owners are numbered densely
         * from 0. Duplicate raw indexes are copied as they stand.
         */
        private static FineComponentDomain create(
            FineRawDomain raw,
            int[] rawIndexes,
            List<DynamicRegionalPlanner.UsableCell> coverageCells
        ) {
            // Marks each coverage cell that owns at least one point of this component. Every
            // parent index must lie in [0, coverageCells.size()), or the lookups below throw.
            BitSet owners = new BitSet(coverageCells.size());
            for (int rawIndex : rawIndexes) {
                owners.set(raw.parentIndexes()[rawIndex]);
            }
            ArrayList<DynamicRegionalPlanner.UsableCell> localOwners =
                new ArrayList<>(owners.cardinality());
            int[] localIndexes = new int[coverageCells.size()];
            Arrays.fill(localIndexes, -1);
            // nextSetBit walks owners in ascending order, so local owners keep the order of
            // coverageCells. For example, parents {4, 9} among 12 cells give localIndexes[4]=0 and
            // localIndexes[9]=1. The other ten entries stay -1.
            for (int owner = owners.nextSetBit(0); owner >= 0; owner = owners.nextSetBit(owner + 1)) {
                localIndexes[owner] = localOwners.size();
                localOwners.add(coverageCells.get(owner));
            }
            long[] pointKeys = new long[rawIndexes.length];
            int[] surfaceYs = new int[rawIndexes.length];
            int[] ownerIndexes = new int[rawIndexes.length];
            for (int local = 0; local < rawIndexes.length; local++) {
                int source = rawIndexes[local];
                pointKeys[local] = raw.pointKeys()[source];
                surfaceYs[local] = raw.surfaceYs()[source];
                // This never reads a -1 entry, because every parent of a component point was set
                // in owners above.
                ownerIndexes[local] = localIndexes[raw.parentIndexes()[source]];
            }
            // The owner list is copied so the returned domain holds a list separate from the
            // working ArrayList.
            return new FineComponentDomain(pointKeys, surfaceYs, ownerIndexes, List.copyOf(localOwners));
        }

    }

    private record FineBroadResult(
        List<BroadPlacement> selected,
        FineCandidateAuthority authority,
        List<GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult> unaryReceipts
    ) {
        FineBroadResult {
            // Both lists are copied. List.copyOf throws on a null list or a null element.
            selected = List.copyOf(selected);
            Objects.requireNonNull(authority, "C3 fine candidate authority");
            unaryReceipts = List.copyOf(unaryReceipts);
            // A result needs exactly seven unary witnesses, and every one must be accepted.
            if (unaryReceipts.size() != 7
                || unaryReceipts.stream().anyMatch(result -> !result.accepted())) {
                throw new IllegalArgumentException("C3 fine broad result lacks its exact unary witnesses");
            }
        }
    }

    enum FineFailureStage {
        AUTHORITY_MISSING,
        RAW_DOMAIN_INSUFFICIENT,
        COMPONENT_PROOF_MISSING,
        COVERAGE_INSUFFICIENT,
        REQUIRED_SUPPORT_EMPTY,
        REQUIRED_TRADER_SURFACE_EMPTY,
        MINIMUM_SPATIAL_PREFIX_MISSING
    }

    record FineFailureEvidence(
        FineFailureStage stage,
        int componentRank,
        int componentId,
        int componentCandidates,
        int coverageOwners,
        int ordinal,
        int variantOrdinal,
        long supportCandidates,
        long clearCandidates,
        long spatialStates,
        SurfacePartitionEvidence surface,
        FineFailureSummary summary
    ) {
        FineFailureEvidence(
            FineFailureStage stage,
            int componentRank,
            int componentId,
            int componentCandidates,
            int coverageOwners,
            int ordinal,
            int variantOrdinal,
            long supportCandidates,
            long clearCandidates,
            long spatialStates,
            SurfacePartitionEvidence surface
        ) {
            this(
                stage,
                componentRank,
                componentId,
                componentCandidates,
                coverageOwners,
                ordinal,
                variantOrdinal,
                supportCandidates,
                clearCandidates,
                spatialStates,
                surface,
                FineFailureSummary.empty()
            );
        }

        FineFailureEvidence {
            Objects.requireNonNull(stage, "C3 fine failure stage");
            // Null surface or summary is replaced by the shared empty values, so detail never has
            // to check them.
            surface = surface == null ? SurfacePartitionEvidence.empty() : surface;
            summary = summary == null ? FineFailureSummary.empty() : summary;
            // -1 is allowed for rank, id, ordinal and variant. Ordinal stays below 15, the
            // capacity of FinePrefixSearch.selectedCells. Clear candidates may never exceed
            // support candidates.
            if (componentRank < -1 || componentId < -1 || componentCandidates < 0
                || coverageOwners < 0 || ordinal < -1 || ordinal >= 15
                || variantOrdinal < -1 || supportCandidates < 0L || clearCandidates < 0L
                || clearCandidates > supportCandidates || spatialStates < 0L) {
                throw new IllegalArgumentException("invalid C3 fine failure evidence");
            }
        }

        String detail(MacroZone zone) {
            Objects.requireNonNull(zone, "C3 fine failure zone");
            // The switch is exhaustive. A new FineFailureStage fails to compile here and in count
            // until both are extended, and FineFailureSummary needs a matching field.
            String prefix = switch (stage) {
                case AUTHORITY_MISSING -> "C3_FINE_COMPONENT_AUTHORITY_MISSING";
                case RAW_DOMAIN_INSUFFICIENT -> "C3_FINE_RAW_DOMAIN_INSUFFICIENT";
                case COMPONENT_PROOF_MISSING -> "C3_FINE_COMPONENT_PROOF_MISSING";
                case COVERAGE_INSUFFICIENT -> "C3_FINE_COVERAGE_INSUFFICIENT";
                case REQUIRED_SUPPORT_EMPTY -> "C3_FINE_REQUIRED_SUPPORT_EMPTY";
                // This prefix says EXHAUSTED, while the stage field below still carries the enum
                // name.
                case REQUIRED_TRADER_SURFACE_EMPTY -> "C3_FINE_REQUIRED_TRADER_SURFACE_EXHAUSTED";
                case MINIMUM_SPATIAL_PREFIX_MISSING -> "C3_FINE_MINIMUM_SPATIAL_PREFIX_MISSING";
            };
            StringBuilder detail = new StringBuilder(prefix)
                .append(":zone=").append(zone.serializedName())
                .append(";stage=").append(stage.name())
                .append(";component_rank=").append(componentRank)
                .append(";component_id=").append(componentId)
                .append(";component_candidates=").append(componentCandidates)
                .append(";coverage_owners=").append(coverageOwners)
                .append(";ordinal=").append(ordinal)
                .append(";variant=").append(variantOrdinal)
                .append(";support=").append(supportCandidates)
                .append(";clear=").append(clearCandidates)
                .append(";spatial_states=").append(spatialStates)
                .append(";dry_core_water=").append(surface.dryCoreWaterCandidates())
                .append(";envelope_lava=").append(surface.envelopeLavaCandidates())
                .append(";envelope_ocean=").append(surface.envelopeOceanCandidates());
            if (surface.hasBlockedWitness()) {
                detail.append(";first_blocked=")
                    .append(C3LocalPlaceCatalog.keyX(surface.firstBlockedKey()))
                    .append(',')
                    .append(C3LocalPlaceCatalog.keyZ(surface.firstBlockedKey()));
            }
            summary.appendDetail(detail);
            return detail.toString();
        }

        private FineFailureEvidence withSummary(FineFailureSummary summary) {
            return new FineFailureEvidence(
                stage,
                componentRank,
                componentId,
                componentCandidates,
                coverageOwners,
                ordinal,
                variantOrdinal,
                supportCandidates,
                clearCandidates,
                spatialStates,
                surface,
                summary
            );
        }

    }

    record FineFailureSummary(
        int componentsAttempted,
        int authorityMissing,
        int rawDomainInsufficient,
        int componentProofMissing,
        int coverageInsufficient,
        int requiredSupportEmpty,
        int requiredTraderSurfaceEmpty,
        int minimumSpatialPrefixMissing
    ) {
        private static final FineFailureSummary EMPTY = new FineFailureSummary(
            0, 0, 0, 0, 0, 0, 0, 0
        );

        /**
         * componentsAttempted must equal the sum of the seven stage counts. For example, 3
         * attempted may be 2 coverage-insufficient plus 1 proof-missing. The sums use addExact, so
         * overflow throws instead of wrapping.
         */
        FineFailureSummary {
            if (componentsAttempted < 0 || authorityMissing < 0 || rawDomainInsufficient < 0
                || componentProofMissing < 0 || coverageInsufficient < 0
                || requiredSupportEmpty < 0 || requiredTraderSurfaceEmpty < 0
                || minimumSpatialPrefixMissing < 0
                || componentsAttempted != Math.addExact(
                    Math.addExact(
                        Math.addExact(authorityMissing, rawDomainInsufficient),
                        Math.addExact(componentProofMissing, coverageInsufficient)
                    ),
                    Math.addExact(
                        Math.addExact(requiredSupportEmpty, requiredTraderSurfaceEmpty),
                        minimumSpatialPrefixMissing
                    )
                )) {
                throw new IllegalArgumentException("invalid C3 fine failure summary");
            }
        }

        private static FineFailureSummary empty() {
            return EMPTY;
        }

        int count(FineFailureStage stage) {
            Objects.requireNonNull(stage, "C3 fine failure summary stage");
            return switch (stage) {
                case AUTHORITY_MISSING -> authorityMissing;
                case RAW_DOMAIN_INSUFFICIENT -> rawDomainInsufficient;
                case COMPONENT_PROOF_MISSING -> componentProofMissing;
                case COVERAGE_INSUFFICIENT -> coverageInsufficient;
                case REQUIRED_SUPPORT_EMPTY -> requiredSupportEmpty;
                case REQUIRED_TRADER_SURFACE_EMPTY -> requiredTraderSurfaceEmpty;
                case MINIMUM_SPATIAL_PREFIX_MISSING -> minimumSpatialPrefixMissing;
            };
        }

        private void appendDetail(StringBuilder detail) {
            // An empty summary appends nothing, so evidence built without an accumulator prints no
            // counts.
            if (componentsAttempted == 0) {
                return;
            }
            detail.append(";components_attempted=").append(componentsAttempted)
                .append(";stage_counts=");
            // Counts are printed in enum declaration order.
            FineFailureStage[] stages = FineFailureStage.values();
            for (int index = 0; index < stages.length; index++) {
                if (index != 0) {
                    detail.append(',');
                }
                FineFailureStage stage = stages[index];
                detail.append(stage.name()).append('=').append(count(stage));
            }
        }

    }

    /**
     * Collects failures from several components into one primary evidence plus per-stage counts.
     */
    static final class FineFailureAccumulator {
        private final int[] stageCounts = new int[FineFailureStage.values().length];
        private FineFailureEvidence primary;
        private int componentsAttempted;

        void record(FineFailureEvidence failure) {
            Objects.requireNonNull(failure, "C3 fine component failure");
            // Only the first failure becomes primary; later ones contribute counts only.
            if (primary == null) {
                primary = failure;
            }
            // Every record, including the first, is counted both in total and per stage. This
            // keeps the sum invariant of FineFailureSummary true by construction.
            componentsAttempted = Math.addExact(componentsAttempted, 1);
            int index = failure.stage().ordinal();
            stageCounts[index] = Math.addExact(stageCounts[index], 1);
        }

        boolean isEmpty() {
            return primary == null;
        }

        /**
         * Call isEmpty first, because this throws when nothing was recorded.
         */
        FineFailureEvidence primaryEvidence() {
            if (primary == null) {
                throw new IllegalStateException("C3 fine failure summary is empty");
            }
            // The summary is rebuilt on every call from the current counts.
            return primary.withSummary(new FineFailureSummary(
                componentsAttempted,
                stageCounts[FineFailureStage.AUTHORITY_MISSING.ordinal()],
                stageCounts[FineFailureStage.RAW_DOMAIN_INSUFFICIENT.ordinal()],
                stageCounts[FineFailureStage.COMPONENT_PROOF_MISSING.ordinal()],
                stageCounts[FineFailureStage.COVERAGE_INSUFFICIENT.ordinal()],
                stageCounts[FineFailureStage.REQUIRED_SUPPORT_EMPTY.ordinal()],
                stageCounts[FineFailureStage.REQUIRED_TRADER_SURFACE_EMPTY.ordinal()],
                stageCounts[FineFailureStage.MINIMUM_SPATIAL_PREFIX_MISSING.ordinal()]
            ));
        }

    }

    static FineFailureEvidence retainFirstFineSurfaceFailure(
        FineFailureEvidence retained,
        FineFailureEvidence candidate
    ) {
        Objects.requireNonNull(candidate, "C3 fine surface failure");
        // Both arguments must be trader-surface failures (retained may be null). The earliest one
        // is kept and the candidate is dropped.
        if (candidate.stage() != FineFailureStage.REQUIRED_TRADER_SURFACE_EMPTY
            || retained != null
            && retained.stage() != FineFailureStage.REQUIRED_TRADER_SURFACE_EMPTY) {
            throw new IllegalArgumentException("invalid C3 fine surface failure stage");
        }
        return retained == null ? candidate : retained;
    }

    private record FineSelectionAttempt(
        FineBroadResult result,
        FineFailureEvidence failure
    ) {
        private FineSelectionAttempt {
            // Exactly one of result and failure is non-null.
            if ((result == null) == (failure == null)) {
                throw new IllegalArgumentException("invalid C3 fine selection attempt");
            }
        }
    }

    private record FineRefinementAttempt(
        FineBroadResult result,
        FineFailureEvidence failure
    ) {
        private FineRefinementAttempt {
            // Exactly one of result and failure is non-null.
            if ((result == null) == (failure == null)) {
                throw new IllegalArgumentException("invalid C3 fine refinement attempt");
            }
        }
    }

    /**
     * Every overload delegates to one ten-argument constructor. Unset limits default to 2000000
     * search states, 50000000 conflict checks, 20000000 rank work and 50000000 scanned points.
     * Unset masks default to null.
     */
    static final class FinePrefixSearch {
        private final DynamicRegionalPlanner.ZoneGrid grid;
        private final ArrayList<List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> variants;
        private final BitSet[][] support;
        private final FineComponentDomain domain;
        private final BitSet[][] blocked;
        private final BitSet[][] exactBlocked;
        private final int[][] availableCount;
        private final LongArrayList blockedTrail = new LongArrayList();
        private final int[] rowXs;
        private final int[] rowStarts;
        /**
         * 15 slots is the most placements one search can hold, matching the ordinal bound in
         * FineFailureEvidence.
         */
        private final int[] selectedCells = new int[15];
        private final int[] selectedVariants = new int[15];
        private final long maximumSearchStates;
        private final long maximumConflictChecks;
        private final long maximumRankWork;
        private final long maximumScannedPoints;
        private final ExactTraderSurfaceMask exactSurfaceMask;
        private final ExactLocalPlacementUnaryMask exactUnaryMask;
        private final BitSet rankedDistanceCandidates = new BitSet();
        private long[] rankedTargetDistances;
        private long[] rankedNearestDistances;
        private int selectedCount;
        private long exploredStates;
        private long conflictChecks;
        private long rankWork;
        private long scannedPoints;
        /**
         * -1 means no backjump ordinal is set.
         */
        private int exactBackjumpOrdinal = -1;

        FinePrefixSearch(
            DynamicRegionalPlanner.ZoneGrid grid,
            ArrayList<List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> variants,
            BitSet[][] support,
            FineComponentDomain domain
        ) {
            this(
                grid, variants, support, domain, 2000000L,
                50000000L, 20000000L, 50000000L, null, null
            );
        }

        FinePrefixSearch(
            DynamicRegionalPlanner.ZoneGrid grid,
            ArrayList<List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> variants,
            BitSet[][] support,
            FineComponentDomain domain,
            ExactTraderSurfaceMask exactSurfaceMask
        ) {
            this(
                grid, variants, support, domain, 2000000L,
                50000000L, 20000000L, 50000000L, exactSurfaceMask, null
            );
        }

        FinePrefixSearch(
            DynamicRegionalPlanner.ZoneGrid grid,
            ArrayList<List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> variants,
            BitSet[][] support,
            FineComponentDomain domain,
            ExactTraderSurfaceMask exactSurfaceMask,
            ExactLocalPlacementUnaryMask exactUnaryMask
        ) {
            this(
                grid, variants, support, domain, 2000000L,
                50000000L, 20000000L, 50000000L,
                exactSurfaceMask, exactUnaryMask
            );
        }

        FinePrefixSearch(
            DynamicRegionalPlanner.ZoneGrid grid,
            ArrayList<List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> variants,
            BitSet[][] support,
            FineComponentDomain domain,
            long maximumSearchStates,
            long maximumConflictChecks
        ) {
            this(
                grid, variants, support, domain, maximumSearchStates,
                maximumConflictChecks, 20000000L, 50000000L, null, null
            );
        }

        FinePrefixSearch(
            DynamicRegionalPlanner.ZoneGrid grid,
            ArrayList<List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> variants,
            BitSet[][] support,
            FineComponentDomain domain,
            long maximumSearchStates,
            long maximumConflictChecks,
            long maximumRankWork
        ) {
            this(
                grid, variants, support, domain, maximumSearchStates,
                maximumConflictChecks, maximumRankWork,
                50000000L, null, null
            );
        }

        FinePrefixSearch(
            DynamicRegionalPlanner.ZoneGrid grid,
            ArrayList<List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> variants,
            BitSet[][] support,
            FineComponentDomain domain,
            long maximumSearchStates,
            long maximumConflictChecks,
            long maximumRankWork,
            long maximumScannedPoints
        ) {
            this(
                grid, variants, support, domain, maximumSearchStates,
                maximumConflictChecks, maximumRankWork,
                maximumScannedPoints, null, null
            );
        }

    }

}
