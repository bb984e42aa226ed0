package de.quavero.settlements.runtime.worldgen.v3.network;

import java.util.Arrays;
import java.util.Objects;
import java.util.function.BooleanSupplier;

public final class DynamicRegionalPlanner {
    public enum FailureCode {
        DENSITY_CAP_INSUFFICIENT,
        INSUFFICIENT_USABLE_SITE_CANDIDATES,
        TRADER_ENVELOPE_SEPARATION,
        LOCAL_ENVELOPE_CERTIFICATION,
        REGIONAL_GRAPH_DISCONNECTED,
        REGIONAL_ROUTE_BUDGET_EXCEEDED
    }

    /**
     * Each stage's serialized name appears in the detail() histograms, so renaming one changes the
     * diagnostic text.
     */
    enum ExactPlacementFailureStage {
        NONE("none"),
        SPATIAL_FILTER("spatial_filter"),
        PREVIOUS_ACCEPTANCE_REJECTION("previous_acceptance_rejection"),
        EXACT_LOCATION("exact_location"),
        SURFACE_PREFLIGHT("surface_preflight"),
        GATEWAY("gateway"),
        FINAL_ENVELOPE("final_envelope"),
        FLEET_TRADER("fleet_trader"),
        WORLD_COORDINATE("world_coordinate"),
        COVERAGE("coverage"),
        UNKNOWN("unknown");

        private final String serializedName;

        ExactPlacementFailureStage(String serializedName) {
            this.serializedName = serializedName;
        }

        String serializedName() {
            return serializedName;
        }
    }

    /**
     * Frozen per-ordinal summary of a nontrader scan that ran out of candidates. Every candidate
     * in the domain must be either spatially filtered or exactly attempted, so the evidence is
     * only valid after the whole domain is scanned.
     */
    static final class ExactNonTraderFailureEvidence {
        private static final ExactPlacementFailureStage[] STAGES = ExactPlacementFailureStage.values();
        private static final ExactPlacementFailureReason[] REASONS = ExactPlacementFailureReason.values();
        private final int ordinal;
        private final int domainCandidates;
        private final int spatiallyFilteredCandidates;
        private final int exactAttempts;
        private final long[] stageCounts;
        private final long[] reasonCounts;
        private final ExactFailureWitness firstCanonicalFailure;

        private ExactNonTraderFailureEvidence(
                int ordinal,
                int domainCandidates,
                int spatiallyFilteredCandidates,
                int exactAttempts,
                long[] stageTotals,
                long[] reasonTotals,
                ExactFailureWitness firstCanonicalFailure
        ) {
            this.ordinal = ordinal;
            this.domainCandidates = domainCandidates;
            this.spatiallyFilteredCandidates = spatiallyFilteredCandidates;
            this.exactAttempts = exactAttempts;
            // These are copies, so an accumulator that keeps recording after freeze() cannot
            // change evidence that has already been frozen.
            this.stageCounts = stageTotals.clone();
            this.reasonCounts = reasonTotals.clone();
            this.firstCanonicalFailure = Objects.requireNonNull(firstCanonicalFailure, "first canonical exact-nontrader failure");
            // addExact makes an overflowing sum throw rather than wrap into a false match. A NONE
            // count means a success was recorded as a failure, so it is rejected. For example,
            // domain 5 with 2 filtered and 3 attempted passes, but 2 and 2 throws.
            if (ordinal < 0
                    || domainCandidates < 1
                    || spatiallyFilteredCandidates < 0
                    || exactAttempts < 0
                    || Math.addExact(spatiallyFilteredCandidates, exactAttempts) != domainCandidates
                    || stageCounts.length != STAGES.length
                    || reasonCounts.length != REASONS.length
                    || stageCounts[ExactPlacementFailureStage.NONE.ordinal()] != 0L
                    || reasonCounts[ExactPlacementFailureReason.NONE.ordinal()] != 0L) {
                throw new IllegalArgumentException("invalid exact-nontrader failure evidence");
            }
        }

        int ordinal() {
            return ordinal;
        }

        int domainCandidates() {
            return domainCandidates;
        }

        int spatiallyFilteredCandidates() {
            return spatiallyFilteredCandidates;
        }

        int exactAttempts() {
            return exactAttempts;
        }

        long stageCount(ExactPlacementFailureStage stage) {
            return stageCounts[Objects.requireNonNull(stage, "failure stage").ordinal()];
        }

        long reasonCount(ExactPlacementFailureReason reason) {
            return reasonCounts[Objects.requireNonNull(reason, "failure reason").ordinal()];
        }

        ExactFailureWitness firstCanonicalFailure() {
            return firstCanonicalFailure;
        }

        String detail() {
            return "ordinal=" + ordinal
                    + ",domain=" + domainCandidates
                    + ",spatial_filtered=" + spatiallyFilteredCandidates
                    + ",exact_attempts=" + exactAttempts
                    + ",stage_counts=" + stageHistogram(stageCounts)
                    + ",reason_counts=" + reasonHistogram(reasonCounts)
                    + ",first={" + firstCanonicalFailure.detail() + "}";
        }

        /**
         * Output follows enum declaration order and skips zero buckets, for example
         * "spatial_filter:2|gateway:1". Reordering the enum changes the text, and all-zero counts
         * print "none".
         */
        private static String stageHistogram(long[] counts) {
            StringBuilder builder = new StringBuilder();
            for (ExactPlacementFailureStage stage : STAGES) {
                long count = counts[stage.ordinal()];
                if (count == 0L) {
                    continue;
                }
                if (!builder.isEmpty()) {
                    builder.append('|');
                }
                builder.append(stage.serializedName()).append(':').append(count);
            }
            return builder.isEmpty() ? "none" : builder.toString();
        }

        private static String reasonHistogram(long[] counts) {
            StringBuilder builder = new StringBuilder();
            for (ExactPlacementFailureReason reason : REASONS) {
                long count = counts[reason.ordinal()];
                if (count == 0L) {
                    continue;
                }
                if (!builder.isEmpty()) {
                    builder.append('|');
                }
                builder.append(reason.serializedName()).append(':').append(count);
            }
            return builder.isEmpty() ? "none" : builder.toString();
        }
    }

    /**
     * Mutable collector for one nontrader ordinal. Call freeze() only after every candidate rank
     * has been recorded exactly once, or the evidence constructor rejects the totals.
     */
    static final class ExactNonTraderFailureAccumulator {
        private final int ordinal;
        private final int domainCandidates;
        private final String templateHash;
        private final long[] stageCounts = new long[ExactPlacementFailureStage.values().length];
        private final long[] reasonCounts = new long[ExactPlacementFailureReason.values().length];
        private int spatiallyFilteredCandidates;
        private int exactAttempts;
        private ExactFailureWitness firstSpatialFailure;
        private ExactFailureWitness firstExactFailure;

        ExactNonTraderFailureAccumulator(int ordinal, int domainCandidates, String templateHash) {
            if (ordinal < 0 || domainCandidates < 1) {
                throw new IllegalArgumentException("exact-nontrader diagnostics need a non-empty candidate domain");
            }
            this.ordinal = ordinal;
            this.domainCandidates = domainCandidates;
            // A null or blank hash becomes "unknown", the same placeholder used for witnesses that
            // have no evidence.
            this.templateHash = templateHash == null || templateHash.isBlank() ? "unknown" : templateHash;
        }

        /**
         * A spatial conflict always counts as SPATIAL_FILTER with ENVELOPE_SEPARATION. Only the
         * first such candidate is kept as a witness.
         */
        void recordSpatialConflict(int rank, RegionalSettlementPlan.Point anchor) {
            validateRank(rank);
            spatiallyFilteredCandidates = Math.incrementExact(spatiallyFilteredCandidates);
            increment(stageCounts, ExactPlacementFailureStage.SPATIAL_FILTER.ordinal());
            increment(reasonCounts, ExactPlacementFailureReason.ENVELOPE_SEPARATION.ordinal());
            if (firstSpatialFailure == null) {
                // The combination ordinal stays 0L here. withCombination replaces it when the
                // evidence is merged into a trader-combination accumulator.
                firstSpatialFailure = new ExactFailureWitness(
                        0L,
                        rank,
                        ordinal,
                        Objects.requireNonNull(anchor, "spatial candidate"),
                        templateHash,
                        ExactPlacementFailureStage.SPATIAL_FILTER,
                        ExactPlacementFailureReason.ENVELOPE_SEPARATION
                );
            }
        }

        void recordExactFailure(
                int rank,
                RegionalSettlementPlan.Point anchor,
                PlacementAttempt attempt
        ) {
            validateRank(rank);
            Objects.requireNonNull(anchor, "exact candidate");
            Objects.requireNonNull(attempt, "exact placement attempt");
            if (attempt.placement() != null) {
                throw new IllegalArgumentException("successful placement is not failure evidence");
            }
            exactAttempts = Math.incrementExact(exactAttempts);
            // An attempt that reports the NONE stage or reason is counted here but makes freeze()
            // throw.
            increment(stageCounts, attempt.failureStage().ordinal());
            increment(reasonCounts, attempt.failureReason().ordinal());
            if (firstExactFailure == null) {
                firstExactFailure = new ExactFailureWitness(
                        0L,
                        rank,
                        ordinal,
                        anchor,
                        templateHash,
                        attempt.failureStage(),
                        attempt.failureReason()
                );
            }
        }

        ExactNonTraderFailureEvidence freeze() {
            // An exact-evaluation failure is preferred over a spatial-filter rejection as the witness.
            ExactFailureWitness first = firstExactFailure != null ? firstExactFailure : firstSpatialFailure;
            return new ExactNonTraderFailureEvidence(
                    ordinal,
                    domainCandidates,
                    spatiallyFilteredCandidates,
                    exactAttempts,
                    stageCounts,
                    reasonCounts,
                    Objects.requireNonNull(first, "exhausted nontrader scan has no evidence")
            );
        }

        /**
         * Ranks are zero-based positions inside the candidate domain, so valid values are 0 to
         * domainCandidates - 1.
         */
        private void validateRank(int rank) {
            if (rank < 0 || rank >= domainCandidates) {
                throw new IllegalArgumentException("exact-nontrader failure rank escaped its candidate domain");
            }
        }
    }

    /**
     * Counts rejected trader combinations. Each record call consumes exactly one combination
     * ordinal, so accountsFor() holds only when every combination was reported once.
     */
    static final class ExactTraderCombinationFailureAccumulator {
        private final long[] stageCounts = new long[ExactPlacementFailureStage.values().length];
        private final long[] reasonCounts = new long[ExactPlacementFailureReason.values().length];
        private long combinationsRejected;
        private long traderPlacementFailures;
        private long nonTraderPrefixFailures;
        private long otherFailures;
        private ExactFailureWitness firstCanonicalFailure;

        void recordTraderPlacementFailure(
                int traderRank,
                RegionalSettlementPlan.Point trader,
                String templateHash,
                PlacementAttempt attempt
        ) {
            Objects.requireNonNull(trader, "trader failure anchor");
            Objects.requireNonNull(attempt, "trader placement failure");
            if (attempt.placement() != null) {
                throw new IllegalArgumentException("accepted trader is not failure evidence");
            }
            // Combination ordinals start at 1, unlike the 0L used by nontrader witnesses before
            // they are merged.
            long ordinal = nextRejectedCombination();
            traderPlacementFailures = Math.incrementExact(traderPlacementFailures);
            increment(stageCounts, attempt.failureStage().ordinal());
            increment(reasonCounts, attempt.failureReason().ordinal());
            if (firstCanonicalFailure == null) {
                firstCanonicalFailure = new ExactFailureWitness(
                        ordinal,
                        -1,
                        traderRank,
                        trader,
                        templateHash,
                        attempt.failureStage(),
                        attempt.failureReason()
                );
            }
        }

        void recordNonTraderPrefixFailure(PlanningException failure) {
            Objects.requireNonNull(failure, "nontrader prefix failure");
            recordNonTraderPrefixFailure(failure.exactNonTraderFailureEvidence(), failure.code());
        }

        void recordNonTraderPrefixFailure(ExactNonTraderFailureEvidence evidence, FailureCode code) {
            Objects.requireNonNull(code, "nontrader prefix failure code");
            long ordinal = nextRejectedCombination();
            nonTraderPrefixFailures = Math.incrementExact(nonTraderPrefixFailures);
            // Without per-candidate evidence, only DENSITY_CAP_INSUFFICIENT has a known stage and
            // reason. Every other code falls into the UNKNOWN buckets and is also counted as an
            // "other" failure.
            if (evidence == null) {
                ExactPlacementFailureStage stage = code == FailureCode.DENSITY_CAP_INSUFFICIENT
                        ? ExactPlacementFailureStage.COVERAGE
                        : ExactPlacementFailureStage.UNKNOWN;
                ExactPlacementFailureReason reason = code == FailureCode.DENSITY_CAP_INSUFFICIENT
                        ? ExactPlacementFailureReason.DENSITY_CAP
                        : ExactPlacementFailureReason.UNKNOWN;
                increment(stageCounts, stage.ordinal());
                increment(reasonCounts, reason.ordinal());
                otherFailures = Math.incrementExact(otherFailures);
                if (firstCanonicalFailure == null) {
                    firstCanonicalFailure = new ExactFailureWitness(
                            ordinal,
                            -1,
                            -1,
                            null,
                            "unknown",
                            stage,
                            reason
                    );
                }
                return;
            }
            // The whole per-candidate histogram is added for one combination, so stage and reason
            // totals can exceed combinationsRejected. For example, evidence over a domain of 5
            // adds 5 to the stage totals.
            mergeStageCounts(stageCounts, evidence);
            mergeReasonCounts(reasonCounts, evidence);
            if (firstCanonicalFailure == null) {
                firstCanonicalFailure = evidence.firstCanonicalFailure().withCombination(ordinal);
            }
        }

        long combinationsRejected() {
            return combinationsRejected;
        }

        long traderPlacementFailures() {
            return traderPlacementFailures;
        }

        long nonTraderPrefixFailures() {
            return nonTraderPrefixFailures;
        }

        long stageCount(ExactPlacementFailureStage stage) {
            return stageCounts[Objects.requireNonNull(stage, "failure stage").ordinal()];
        }

        long reasonCount(ExactPlacementFailureReason reason) {
            return reasonCounts[Objects.requireNonNull(reason, "failure reason").ordinal()];
        }

        ExactFailureWitness firstCanonicalFailure() {
            return firstCanonicalFailure;
        }

        /**
         * A negative total never matches, because the rejected count starts at 0 and only grows.
         */
        boolean accountsFor(long totalCombinations) {
            return totalCombinations >= 0L && combinationsRejected == totalCombinations;
        }

        String detail() {
            return "combinations_rejected=" + combinationsRejected
                    + ",trader_placement_failures=" + traderPlacementFailures
                    + ",nontrader_prefix_failures=" + nonTraderPrefixFailures
                    + ",other_failures=" + otherFailures
                    + ",stage_counts=" + ExactNonTraderFailureEvidence.stageHistogram(stageCounts)
                    + ",reason_counts=" + ExactNonTraderFailureEvidence.reasonHistogram(reasonCounts)
                    + ",first={" + (firstCanonicalFailure == null ? "none" : firstCanonicalFailure.detail()) + "}";
        }

        private long nextRejectedCombination() {
            combinationsRejected = Math.incrementExact(combinationsRejected);
            return combinationsRejected;
        }
    }

    private static void increment(long[] counts, int ordinal) {
        counts[ordinal] = Math.incrementExact(counts[ordinal]);
    }

    /**
     * The length check guards the ordinal indexing below. A differently sized array would misalign
     * the buckets.
     */
    private static void mergeStageCounts(long[] counts, ExactNonTraderFailureEvidence evidence) {
        if (counts.length != ExactPlacementFailureStage.values().length) {
            throw new IllegalArgumentException("failure-stage histogram shape changed");
        }
        for (ExactPlacementFailureStage stage : ExactPlacementFailureStage.values()) {
            counts[stage.ordinal()] = Math.addExact(counts[stage.ordinal()], evidence.stageCount(stage));
        }
    }

    private static void mergeReasonCounts(long[] counts, ExactNonTraderFailureEvidence evidence) {
        if (counts.length != ExactPlacementFailureReason.values().length) {
            throw new IllegalArgumentException("failure-reason histogram shape changed");
        }
        for (ExactPlacementFailureReason reason : ExactPlacementFailureReason.values()) {
            counts[reason.ordinal()] = Math.addExact(counts[reason.ordinal()], evidence.reasonCount(reason));
        }
    }

    /**
     * Open-addressing memo of placement attempts. Key 0 marks an empty slot and is never stored.
     * Entries are never removed one at a time; only clear() empties the table.
     */
    static final class FinePlacementCache {
        private final long[] keys;
        private final PlacementAttempt[] attempts;
        private final long[] routingAuthorityRevisions;
        private final int maximumEntries;
        private int size;

        FinePlacementCache(int capacity) {
            this(capacity, capacity / 2);
        }

        FinePlacementCache(int capacity, int maximumEntries) {
            // The capacity must be a power of two so that masking with capacity - 1 wraps probes.
            // A load of at most one half leaves empty slots, which ends every probe loop. For
            // example, capacity 16 allows at most 8 entries.
            if (capacity < 2
                    || Integer.bitCount(capacity) != 1
                    || maximumEntries < 1
                    || maximumEntries > capacity / 2) {
                throw new IllegalArgumentException("fine placement cache needs a power-of-two table at <=0.5 load");
            }
            this.keys = new long[capacity];
            this.attempts = new PlacementAttempt[capacity];
            this.routingAuthorityRevisions = new long[capacity];
            this.maximumEntries = maximumEntries;
        }

        PlacementAttempt get(long key) {
            requireKey(key);
            // Probing stops at the first empty slot. This is correct only because entries are
            // never deleted individually.
            for (int slot = slot(key); keys[slot] != 0L; slot = (slot + 1) & (keys.length - 1)) {
                if (keys[slot] == key) {
                    return attempts[slot];
                }
            }
            return null;
        }

        void put(long key, PlacementAttempt attempt) {
            // Entries stored through this overload carry revision 0.
            put(key, attempt, 0L);
        }

        void put(long key, PlacementAttempt attempt, long routingAuthorityRevision) {
            requireKey(key);
            requireRevision(routingAuthorityRevision);
            // Linear probing: a zero key marks an empty slot.
            int slot = slot(key);
            while (keys[slot] != 0L && keys[slot] != key) {
                slot = (slot + 1) & (keys.length - 1);
            }
            if (keys[slot] == 0L) {
                // The limit applies only to new keys. Overwriting an existing key is still allowed
                // when the table is full.
                if (size >= maximumEntries) {
                    throw new IllegalStateException("C3 fine placement memo exceeded its exact-evaluation authority");
                }
                keys[slot] = key;
                size++;
            }
            attempts[slot] = Objects.requireNonNull(attempt, "fine placement attempt");
            routingAuthorityRevisions[slot] = routingAuthorityRevision;
        }

        long routingAuthorityRevision(long key) {
            requireKey(key);
            for (int slot = slot(key); keys[slot] != 0L; slot = (slot + 1) & (keys.length - 1)) {
                if (keys[slot] == key) {
                    return routingAuthorityRevisions[slot];
                }
            }
            throw new IllegalArgumentException("fine placement cache revision key is absent");
        }

        void restamp(long key, long routingAuthorityRevision) {
            // Unlike the other lookups, a zero key is not rejected up front. It never matches a
            // stored key, so it ends in the absent-key exception.
            requireRevision(routingAuthorityRevision);
            for (int slot = slot(key); keys[slot] != 0L; slot = (slot + 1) & (keys.length - 1)) {
                if (keys[slot] == key) {
                    routingAuthorityRevisions[slot] = routingAuthorityRevision;
                    return;
                }
            }
            throw new IllegalArgumentException("fine placement cache restamp key is absent");
        }

        void clear() {
            Arrays.fill(keys, 0L);
            Arrays.fill(attempts, null);
            Arrays.fill(routingAuthorityRevisions, 0L);
            size = 0;
        }

        int slot(long key) {
            // Only the low bits of the mixed key select the start slot.
            return (int) mix64(key) & (keys.length - 1);
        }

        int capacity() {
            return keys.length;
        }

        int size() {
            return size;
        }

        private static void requireKey(long key) {
            if (key == 0L) {
                throw new IllegalArgumentException("fine placement cache key must be non-zero");
            }
        }

        private static void requireRevision(long revision) {
            if (revision < 0L) {
                throw new IllegalArgumentException("fine placement cache routing-authority revision is negative");
            }
        }
    }

    /**
     * REUSE keeps the cached attempt as it is. RESTAMP keeps it under the current revision. REJECT
     * discards it.
     */
    enum RoutingAuthorityCacheDecision {
        REUSE,
        RESTAMP,
        REJECT
    }

    /** Reuses an entry unless it depends on edges and its revision is stale; then the recheck decides. */
    static RoutingAuthorityCacheDecision routingAuthorityCacheDecision(
            boolean containsEdges,
            long storedRevision,
            long currentRevision,
            BooleanSupplier epochValueRecheck
    ) {
        // A revision can only move forward. A current revision lower than the stored one means the
        // caller mixed up its arguments.
        if (storedRevision < 0L || currentRevision < storedRevision) {
            throw new IllegalArgumentException("routing-authority cache revisions must be monotone");
        }
        // The recheck must be non-null even when the entry will be reused without calling it.
        Objects.requireNonNull(epochValueRecheck, "routing-authority value recheck");
        // Entries that do not depend on edges are valid at any revision. The recheck runs only for
        // stale entries that do depend on edges.
        if (!containsEdges || storedRevision == currentRevision) {
            return RoutingAuthorityCacheDecision.REUSE;
        }
        return epochValueRecheck.getAsBoolean()
                ? RoutingAuthorityCacheDecision.RESTAMP
                : RoutingAuthorityCacheDecision.REJECT;
    }
}
