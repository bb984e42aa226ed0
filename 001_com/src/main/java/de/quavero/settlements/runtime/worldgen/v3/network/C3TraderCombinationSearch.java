/*
 * Finds the best-ranked combination of one candidate per role, for one, two or three roles, that a
 * caller-supplied validator accepts, checking combinations strictly in ranked order. The entry
 * points sort and de-duplicate each role's candidates, then pass exactly one rank strategy to a
 * private search that builds bitset compatibility matrices for each pair of roles and counts the
 * compatible combinations. Ranking runs in growing batches: each batch rescans every compatible
 * combination and keeps, in a bounded max-heap, the best ones that sort after the last rejected
 * combination, so memory grows with the batch size rather than the combination count. The
 * validator is called on each batch member in order until one is accepted or all compatible
 * combinations are used up. Each outcome carries diagnostics with counts, stages, elapsed time and
 * thread allocation, and an accepted outcome also carries the selected ids and a SHA-256
 * fingerprint of them.
 */
package de.quavero.settlements.runtime.worldgen.v3.network;

import com.sun.management.ThreadMXBean;

import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Comparator;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;
import java.util.PriorityQueue;
import java.util.Set;

/** Exact ranked search over one, two or three trader roles. */
final class C3TraderCombinationSearch {
    /**
     * Rejection reason when no combination passes the pair compatibility checks, so the validator
     * is never called.
     */
    static final String NO_COMPATIBLE_TRADER_COMBINATION = "NO_COMPATIBLE_TRADER_COMBINATION";
    /**
     * Prefix of the failure reason when every compatible combination was validated and rejected;
     * the last rejection reason is appended after a colon.
     */
    static final String EXACT_TRADER_COMBINATION_EXHAUSTED = "EXACT_TRADER_COMBINATION_EXHAUSTED";
    /**
     * Rejection reason for one- and two-role searches whose compatible combination count exceeds
     * MAXIMUM_COMPLETE_COMBINATIONS.
     */
    static final String COMPLETE_TRADER_COMBINATION_SEARCH_PERFORMANCE_BLOCKER =
            "COMPLETE_TRADER_COMBINATION_SEARCH_PERFORMANCE_BLOCKER";
    /**
     * Rejection reason for three-role searches whose compatible combination count exceeds
     * MAXIMUM_COMPLETE_COMBINATIONS.
     */
    static final String COMPLETE_TRIPLE_SEARCH_PERFORMANCE_BLOCKER =
            "COMPLETE_TRIPLE_SEARCH_PERFORMANCE_BLOCKER";

    /**
     * Size of the first ranked batch and the first checkpoint from which later batch checkpoints
     * double.
     */
    private static final int INITIAL_EXACT_BATCH = 8;
    /**
     * Upper bound on how many ranked combinations one scan retains in its heap, and so on how many
     * are validated per stage.
     */
    private static final int MAXIMUM_RETAINED_EXACT_BATCH = 4_096;
    /**
     * Limit on compatible combinations a search may walk; for triples it also decides whether
     * counting happens up front or during the first ranking scan.
     */
    private static final long MAXIMUM_COMPLETE_COMBINATIONS = Integer.MAX_VALUE - 8L;
    /**
     * Shared zero-length row for pair-feature rows whose left candidate has no compatible partner;
     * such rows are never indexed.
     */
    private static final long[] EMPTY_LONGS = new long[0];
    /**
     * Orders candidates by their own rank, then by id; it sorts each role list and breaks ties
     * between combinations of equal rank, role by role.
     */
    private static final Comparator<Candidate<?>> CANDIDATE_ORDER = Comparator
            .comparing(Candidate<?>::rank)
            .thenComparing(Candidate::candidateId);

    /**
     * Holds only static search methods and nested types, so no instance is created.
     */
    private C3TraderCombinationSearch() {
    }

    /**
     * Ranks one role on its own; the adapter ignores the second and third arguments, which are
     * null for arity one, and no compatibility predicate is needed.
     */
    static <T, R> Outcome<R> searchSingle(
            List<Candidate<T>> primaryCandidates,
            SingleRanker<T> ranker,
            ExactValidator<T, R> validator
    ) {
        // Checked here because the adapter lambda would otherwise fail only when the first
        // candidate is ranked.
        Objects.requireNonNull(ranker, "single trader ranker");
        return search(
                List.of(sortedCandidates(primaryCandidates, "primary trader")),
                null,
                null,
                null,
                (first, second, third) -> ranker.rank(first),
                validator
        );
    }

    /**
     * Single-role search whose ranker writes into a reused PrimitiveRank instead of returning a
     * new StableRank per candidate.
     */
    static <T, R> Outcome<R> searchSinglePrimitive(
            List<Candidate<T>> primaryCandidates,
            SinglePrimitiveRanker<T> ranker,
            ExactValidator<T, R> validator
    ) {
        Objects.requireNonNull(ranker, "primitive single trader ranker");
        return search(
                List.of(sortedCandidates(primaryCandidates, "primary trader")),
                null,
                null,
                null,
                null,
                (first, second, third, primitive) -> ranker.rank(first, primitive),
                validator
        );
    }

    /**
     * Ranks primary/regional pairs; only pairs the predicate accepts are counted, ranked or
     * validated.
     */
    static <T, R> Outcome<R> searchPair(
            List<Candidate<T>> primaryCandidates,
            List<Candidate<T>> regionalCandidates,
            PairCompatibility<T> compatibility,
            PairRanker<T> ranker,
            ExactValidator<T, R> validator
    ) {
        Objects.requireNonNull(compatibility, "trader-pair compatibility");
        Objects.requireNonNull(ranker, "trader-pair ranker");
        return search(
                List.of(
                        sortedCandidates(primaryCandidates, "primary trader"),
                        sortedCandidates(regionalCandidates, "regional trader")
                ),
                compatibility,
                null,
                null,
                (first, second, third) -> ranker.rank(first, second),
                validator
        );
    }

    /**
     * Pair search using the primitive ranker; the compatibility predicate is still evaluated once
     * per primary/regional pair while building the matrix.
     */
    static <T, R> Outcome<R> searchPairPrimitive(
            List<Candidate<T>> primaryCandidates,
            List<Candidate<T>> regionalCandidates,
            PairCompatibility<T> compatibility,
            PairPrimitiveRanker<T> ranker,
            ExactValidator<T, R> validator
    ) {
        Objects.requireNonNull(compatibility, "trader-pair compatibility");
        Objects.requireNonNull(ranker, "primitive trader-pair ranker");
        return search(
                List.of(
                        sortedCandidates(primaryCandidates, "primary trader"),
                        sortedCandidates(regionalCandidates, "regional trader")
                ),
                compatibility,
                null,
                null,
                null,
                (first, second, third, primitive) -> ranker.rank(first, second, primitive),
                validator
        );
    }

    /**
     * Three-role search; a triple is compatible only when all three of its pairs pass their own
     * predicate.
     */
    static <T, R> Outcome<R> searchTriple(
            List<Candidate<T>> primaryCandidates,
            List<Candidate<T>> firstRegionalCandidates,
            List<Candidate<T>> secondRegionalCandidates,
            PairCompatibility<T> firstSecondCompatibility,
            PairCompatibility<T> firstThirdCompatibility,
            PairCompatibility<T> secondThirdCompatibility,
            TripleRanker<T> ranker,
            ExactValidator<T, R> validator
    ) {
        Objects.requireNonNull(firstSecondCompatibility, "first/second compatibility");
        Objects.requireNonNull(firstThirdCompatibility, "first/third compatibility");
        Objects.requireNonNull(secondThirdCompatibility, "second/third compatibility");
        Objects.requireNonNull(ranker, "trader-triple ranker");
        return search(
                List.of(
                        sortedCandidates(primaryCandidates, "primary trader"),
                        sortedCandidates(firstRegionalCandidates, "first regional trader"),
                        sortedCandidates(secondRegionalCandidates, "second regional trader")
                ),
                firstSecondCompatibility,
                firstThirdCompatibility,
                secondThirdCompatibility,
                ranker::rank,
                validator
        );
    }

    /**
     * Three-role search with the allocation-free ranker; every compatible triple is still passed
     * to the ranker on every ranking scan.
     */
    static <T, R> Outcome<R> searchTriplePrimitive(
            List<Candidate<T>> primaryCandidates,
            List<Candidate<T>> firstRegionalCandidates,
            List<Candidate<T>> secondRegionalCandidates,
            PairCompatibility<T> firstSecondCompatibility,
            PairCompatibility<T> firstThirdCompatibility,
            PairCompatibility<T> secondThirdCompatibility,
            TriplePrimitiveRanker<T> ranker,
            ExactValidator<T, R> validator
    ) {
        Objects.requireNonNull(firstSecondCompatibility, "first/second compatibility");
        Objects.requireNonNull(firstThirdCompatibility, "first/third compatibility");
        Objects.requireNonNull(secondThirdCompatibility, "second/third compatibility");
        Objects.requireNonNull(ranker, "primitive trader-triple ranker");
        return search(
                List.of(
                        sortedCandidates(primaryCandidates, "primary trader"),
                        sortedCandidates(firstRegionalCandidates, "first regional trader"),
                        sortedCandidates(secondRegionalCandidates, "second regional trader")
                ),
                firstSecondCompatibility,
                firstThirdCompatibility,
                secondThirdCompatibility,
                null,
                ranker::rank,
                validator
        );
    }

    /**
     * Three-role search where the pair-feature ranker is called once per compatible pair up front
     * and its two values per pair are handed to the triple ranker, so per-triple ranking reuses
     * them.
     */
    static <T, R> Outcome<R> searchTriplePrimitivePairCached(
            List<Candidate<T>> primaryCandidates,
            List<Candidate<T>> firstRegionalCandidates,
            List<Candidate<T>> secondRegionalCandidates,
            PairCompatibility<T> firstSecondCompatibility,
            PairCompatibility<T> firstThirdCompatibility,
            PairCompatibility<T> secondThirdCompatibility,
            PairFeaturePrimitiveRanker<T> pairFeatureRanker,
            PairCachedTriplePrimitiveRanker<T> pairCachedRanker,
            ExactValidator<T, R> validator
    ) {
        // All three predicates and both rankers must be non-null, since the search builds every
        // matrix and feature table before ranking.
        Objects.requireNonNull(firstSecondCompatibility, "first/second compatibility");
        Objects.requireNonNull(firstThirdCompatibility, "first/third compatibility");
        Objects.requireNonNull(secondThirdCompatibility, "second/third compatibility");
        Objects.requireNonNull(pairFeatureRanker, "primitive trader-pair feature ranker");
        Objects.requireNonNull(pairCachedRanker, "pair-cached primitive trader-triple ranker");
        return search(
                List.of(
                        sortedCandidates(primaryCandidates, "primary trader"),
                        sortedCandidates(firstRegionalCandidates, "first regional trader"),
                        sortedCandidates(secondRegionalCandidates, "second regional trader")
                ),
                firstSecondCompatibility,
                firstThirdCompatibility,
                secondThirdCompatibility,
                null,
                null,
                pairFeatureRanker,
                pairCachedRanker,
                validator
        );
    }

    /**
     * Delegates with no primitive rank function.
     */
    private static <T, R> Outcome<R> search(
            List<List<Candidate<T>>> candidatesByRole,
            PairCompatibility<T> firstSecondCompatibility,
            PairCompatibility<T> firstThirdCompatibility,
            PairCompatibility<T> secondThirdCompatibility,
            RankFunction<T> rankFunction,
            ExactValidator<T, R> validator
    ) {
        return search(
                candidatesByRole,
                firstSecondCompatibility,
                firstThirdCompatibility,
                secondThirdCompatibility,
                rankFunction,
                null,
                validator
        );
    }

    /**
     * Delegates with no pair-feature or pair-cached ranker.
     */
    private static <T, R> Outcome<R> search(
            List<List<Candidate<T>>> candidatesByRole,
            PairCompatibility<T> firstSecondCompatibility,
            PairCompatibility<T> firstThirdCompatibility,
            PairCompatibility<T> secondThirdCompatibility,
            RankFunction<T> rankFunction,
            PrimitiveRankFunction<T> primitiveRankFunction,
            ExactValidator<T, R> validator
    ) {
        return search(
                candidatesByRole,
                firstSecondCompatibility,
                firstThirdCompatibility,
                secondThirdCompatibility,
                rankFunction,
                primitiveRankFunction,
                null,
                null,
                validator
        );
    }

    /**
     * Core search: counts compatible combinations, rejects early when there are none or too many,
     * then validates ranked batches in order until one is accepted or all are exhausted.
     */
    private static <T, R> Outcome<R> search(
            List<List<Candidate<T>>> candidatesByRole,
            PairCompatibility<T> firstSecondCompatibility,
            PairCompatibility<T> firstThirdCompatibility,
            PairCompatibility<T> secondThirdCompatibility,
            RankFunction<T> rankFunction,
            PrimitiveRankFunction<T> primitiveRankFunction,
            PairFeaturePrimitiveRanker<T> pairFeatureRanker,
            PairCachedTriplePrimitiveRanker<T> pairCachedRanker,
            ExactValidator<T, R> validator
    ) {
        // Start time and thread allocation are captured first so every diagnostics record measures
        // the whole call.
        long startedNanos = System.nanoTime();
        long startedAllocatedBytes = currentThreadAllocatedBytes();
        Objects.requireNonNull(validator, "trader-combination exact validator");
        // Counts configured strategies; the pair-feature ranker is not counted because it only
        // supplies inputs to the pair-cached ranker.
        int rankStrategies = (rankFunction == null ? 0 : 1)
                + (primitiveRankFunction == null ? 0 : 1)
                + (pairCachedRanker == null ? 0 : 1);
        // Exactly one strategy must be present, and the pair-feature ranker is allowed only
        // together with the pair-cached ranker, e.g. two non-null rank strategies or a lone
        // pair-feature ranker both throw.
        if (rankStrategies != 1 || (pairFeatureRanker == null) != (pairCachedRanker == null)) {
            throw new IllegalArgumentException("trader-combination search requires exactly one rank function");
        }
        int arity = candidatesByRole.size();
        // Pair-cached ranking reads three pair-feature tables, which exist only when there are
        // three roles.
        if (pairCachedRanker != null && arity != 3) {
            throw new IllegalArgumentException("pair-cached trader-combination rank requires arity three");
        }
        // Role pairs that do not exist for the arity get an empty matrix with zero counts, so they
        // add nothing to the pair totals below.
        CompatibilityMatrix primaryRegional = arity >= 2
                ? compatibility(
                candidatesByRole.get(0),
                candidatesByRole.get(1),
                firstSecondCompatibility
        )
                : CompatibilityMatrix.empty();
        CompatibilityMatrix primaryExtra = arity == 3
                ? compatibility(
                candidatesByRole.get(0),
                candidatesByRole.get(2),
                firstThirdCompatibility
        )
                : CompatibilityMatrix.empty();
        CompatibilityMatrix regionalPair = arity == 3
                ? compatibility(
                candidatesByRole.get(1),
                candidatesByRole.get(2),
                secondThirdCompatibility
        )
                : CompatibilityMatrix.empty();

        // Stream.toList returns an unmodifiable list, which is passed into every diagnostics
        // record.
        List<Integer> roleSizes = candidatesByRole.stream().map(List::size).toList();
        long traderCount = roleSizes.stream().mapToLong(Integer::longValue).sum();
        // Math.addExact throws ArithmeticException on overflow rather than reporting a wrapped
        // total.
        long totalPossiblePairs = Math.addExact(
                primaryRegional.possiblePairs(),
                Math.addExact(primaryExtra.possiblePairs(), regionalPair.possiblePairs())
        );
        long totalCompatiblePairs = Math.addExact(
                primaryRegional.compatiblePairs(),
                Math.addExact(primaryExtra.compatiblePairs(), regionalPair.compatiblePairs())
        );
        // The Cartesian product of role sizes; a role with no candidates makes it zero.
        long possibleCombinations = possibleCombinations(roleSizes);
        // Triple searches whose Cartesian size fits the limit are counted while ranking the first batch;
        // all other searches count compatible combinations up front.
        boolean completeEligible = arity != 3 || possibleCombinations > MAXIMUM_COMPLETE_COMBINATIONS;
        // Minus one marks the counts as not yet known; the inline first batch fills them for
        // eligible triple searches.
        long compatibleCombinations = -1;
        long incompatibleCombinations = -1;
        if (completeEligible) {
            compatibleCombinations = switch (arity) {
                // With one role every candidate is a combination on its own, so no compatibility
                // matrix applies.
                case 1 -> candidatesByRole.get(0).size();
                case 2 -> primaryRegional.compatiblePairs();
                case 3 -> countCompatibleTriples(
                        primaryRegional.rows(),
                        primaryExtra.rows(),
                        regionalPair.rows()
                );
                default -> throw new IllegalStateException("unsupported trader arity " + arity);
            };
            // For example three primaries and four regionals with five compatible pairs give 12
            // possible and 7 incompatible combinations.
            incompatibleCombinations = possibleCombinations - compatibleCombinations;
            // Rejected before any ranking or validation, so diagnostics report zero evaluated and
            // zero cache hits.
            if (compatibleCombinations == 0) {
                return Outcome.rejected(
                        NO_COMPATIBLE_TRADER_COMBINATION,
                        diagnostics(
                                List.of(),
                                arity,
                                roleSizes,
                                traderCount,
                                totalPossiblePairs,
                                totalCompatiblePairs,
                                possibleCombinations,
                                0,
                                incompatibleCombinations,
                                0,
                                0,
                                true,
                                true,
                                NO_COMPATIBLE_TRADER_COMBINATION,
                                startedNanos,
                                startedAllocatedBytes
                        )
                );
            }
            // Only searches over the limit stop here; a triple search reaches this branch only
            // when its Cartesian size exceeded the limit, because otherwise its compatible count
            // cannot exceed the Cartesian size.
            if (compatibleCombinations > MAXIMUM_COMPLETE_COMBINATIONS) {
                String blocker = arity == 3
                        ? COMPLETE_TRIPLE_SEARCH_PERFORMANCE_BLOCKER
                        : COMPLETE_TRADER_COMBINATION_SEARCH_PERFORMANCE_BLOCKER;
                return Outcome.rejected(blocker, diagnostics(
                        List.of(),
                        arity,
                        roleSizes,
                        traderCount,
                        totalPossiblePairs,
                        totalCompatiblePairs,
                        possibleCombinations,
                        compatibleCombinations,
                        incompatibleCombinations,
                        0,
                        0,
                        true,
                        false,
                        blocker,
                        startedNanos,
                        startedAllocatedBytes
                ));
            }
        } else if (pairCachedRanker != null
                && !hasCompatibleTriple(primaryRegional.rows(), primaryExtra.rows(), regionalPair.rows())) {
            // For pair-cached triple searches an existence check runs before the pair-feature
            // tables are built, so no feature ranker calls are made when no triple can be
            // compatible; all possible combinations are then reported as incompatible.
            return Outcome.rejected(
                    NO_COMPATIBLE_TRADER_COMBINATION,
                    diagnostics(
                            List.of(),
                            arity,
                            roleSizes,
                            traderCount,
                            totalPossiblePairs,
                            totalCompatiblePairs,
                            possibleCombinations,
                            0,
                            possibleCombinations,
                            0,
                            0,
                            true,
                            true,
                            NO_COMPATIBLE_TRADER_COMBINATION,
                            startedNanos,
                            startedAllocatedBytes
                    )
            );
        }

        // Features are computed once per compatible pair in each of the three role pairs; every
        // triple later reads its six values by index instead of recomputing them.
        TriplePairFeatureMatrices pairFeatureMatrices = pairCachedRanker == null
                ? TriplePairFeatureMatrices.empty()
                : new TriplePairFeatureMatrices(
                pairFeatures(
                        candidatesByRole.get(0),
                        candidatesByRole.get(1),
                        primaryRegional,
                        0,
                        1,
                        pairFeatureRanker
                ),
                pairFeatures(
                        candidatesByRole.get(0),
                        candidatesByRole.get(2),
                        primaryExtra,
                        0,
                        2,
                        pairFeatureRanker
                ),
                pairFeatures(
                        candidatesByRole.get(1),
                        candidatesByRole.get(2),
                        regionalPair,
                        1,
                        2,
                        pairFeatureRanker
                )
        );
        RankedBatch<T> initialInlineBatch = null;
        if (!completeEligible) {
            // One scan both ranks the first batch and counts every compatible triple; its batch
            // size of eight matches the first loop iteration, whose end is at most eight.
            initialInlineBatch = nextRankedBatch(
                    candidatesByRole,
                    primaryRegional,
                    primaryExtra,
                    regionalPair,
                    pairFeatureMatrices,
                    rankFunction,
                    primitiveRankFunction,
                    pairCachedRanker,
                    null,
                    INITIAL_EXACT_BATCH
            );
            // Taken from the scan because counting was skipped up front for this case.
            compatibleCombinations = initialInlineBatch.compatibleCombinations();
            incompatibleCombinations = possibleCombinations - compatibleCombinations;
            if (compatibleCombinations == 0) {
                return Outcome.rejected(
                        NO_COMPATIBLE_TRADER_COMBINATION,
                        diagnostics(
                                List.of(),
                                arity,
                                roleSizes,
                                traderCount,
                                totalPossiblePairs,
                                totalCompatiblePairs,
                                possibleCombinations,
                                0,
                                incompatibleCombinations,
                                0,
                                0,
                                true,
                                true,
                                NO_COMPATIBLE_TRADER_COMBINATION,
                                startedNanos,
                                startedAllocatedBytes
                        )
                );
            }
        }
        // Consumed by the first loop iteration and then cleared, so later iterations rescan.
        RankedBatch<T> inlineBatch = initialInlineBatch;
        List<TraderCombinationSearchStage> stages = new ArrayList<>();
        long checked = 0;
        long exactCacheHits = 0;
        // nextBatchSize is a cumulative checkpoint, not a batch length; when
        // compatibleCombinations is below eight the first checkpoint equals it.
        long nextBatchSize = Math.min(INITIAL_EXACT_BATCH, compatibleCombinations);
        RankedCombination<T> lastRejected = null;
        String lastRejectionReason = "none";
        while (checked < compatibleCombinations) {
            // The batch ends at the checkpoint but spans at most 4,096 combinations; with a
            // checkpoint of 16,384 and 8,192 checked, the end is 12,288, then 16,384 on the next
            // pass before the checkpoint doubles.
            long batchEnd = Math.min(
                    nextBatchSize,
                    Math.addExact(
                            checked,
                            Math.min(MAXIMUM_RETAINED_EXACT_BATCH, compatibleCombinations - checked)
                    )
            );
            // The span is at most 4,096, so the conversion to int succeeds.
            int batchSize = Math.toIntExact(batchEnd - checked);
            List<RankedCombination<T>> ranked;
            if (inlineBatch != null) {
                // The first batch was already ranked while counting the compatible combinations.
                ranked = inlineBatch.combinations();
                // Cleared so the next iteration ranks a fresh batch after the last rejected
                // combination.
                inlineBatch = null;
            } else {
                // Every combination up to lastRejected in ranked order has already been rejected,
                // so this scan retains only the best batchSize combinations strictly after it.
                ranked = nextRankedBatch(
                        candidatesByRole,
                        primaryRegional,
                        primaryExtra,
                        regionalPair,
                        pairFeatureMatrices,
                        rankFunction,
                        primitiveRankFunction,
                        pairCachedRanker,
                        lastRejected,
                        batchSize
                ).combinations();
            }
            // Fewer than compatibleCombinations have been checked, so at least one combination
            // must rank after lastRejected; an empty batch means the scan and the count disagree.
            if (ranked.isEmpty()) {
                throw new IllegalStateException("complete trader graph scan lost an unchecked combination");
            }
            // Remembers where this stage started so its own evaluated count can be recorded.
            long inspected = checked;
            RankedCombination<T> acceptedCombination = null;
            R accepted = null;
            for (RankedCombination<T> ranking : ranked) {
                // The retained list has at most batchSize entries, so this stops only at the batch
                // end.
                if (checked >= batchEnd) {
                    break;
                }
                // Counted before validation, so an accepted combination is included in the
                // evaluated total.
                checked++;
                // A null Validation from the validator throws NullPointerException rather than
                // being read as a rejection.
                Validation<R> validation = Objects.requireNonNull(
                        validator.validate(ranking.asCombination()),
                        "trader-combination exact validation"
                );
                // Cache hits reported by the validator accumulate across all stages; Math.addExact
                // throws on overflow.
                exactCacheHits = Math.addExact(exactCacheHits, validation.cacheHits());
                // The first accepted combination in ranked order wins and the rest of the batch is
                // never validated.
                if (validation.accepted()) {
                    acceptedCombination = ranking;
                    accepted = validation.result();
                    break;
                }
                // Only the most recent rejection reason is kept; it becomes part of the exhausted
                // failure reason.
                lastRejectionReason = validation.rejectionReason();
                lastRejected = ranking;
            }
            // Records stage index, cumulative end position, how many were validated in this stage,
            // whether the end reached the total and whether it accepted.
            stages.add(new TraderCombinationSearchStage(
                    stages.size(),
                    batchEnd,
                    checked - inspected,
                    batchEnd == compatibleCombinations,
                    acceptedCombination != null
            ));
            // Success ends the search with the accepted result and the selected ids in role order.
            if (acceptedCombination != null) {
                TraderCombinationSearchDiagnostics diagnostics = diagnostics(
                        stages,
                        arity,
                        roleSizes,
                        traderCount,
                        totalPossiblePairs,
                        totalCompatiblePairs,
                        possibleCombinations,
                        compatibleCombinations,
                        incompatibleCombinations,
                        checked,
                        exactCacheHits,
                        true,
                        true,
                        "none",
                        startedNanos,
                        startedAllocatedBytes
                );
                return Outcome.accepted(accepted, acceptedCombination.candidateIds(), diagnostics);
            }
            // All compatible combinations are validated, so the loop ends with the exhausted
            // failure.
            if (checked == compatibleCombinations) {
                break;
            }
            // The checkpoint grows only when reached; with 100 compatible combinations it goes 8,
            // 16, 32, 64, then since 64 exceeds 50 it jumps to 100 instead of 128.
            if (checked == nextBatchSize) {
                nextBatchSize = nextBatchSize > compatibleCombinations / 2
                        ? compatibleCombinations
                        : Math.multiplyExact(nextBatchSize, 2);
            }
        }

        // For example a last rejection reason of "CAPACITY" yields
        // "EXACT_TRADER_COMBINATION_EXHAUSTED:CAPACITY"; it is "none" only if nothing was
        // rejected.
        String failure = EXACT_TRADER_COMBINATION_EXHAUSTED + ":" + lastRejectionReason;
        return Outcome.rejected(failure, diagnostics(
                stages,
                arity,
                roleSizes,
                traderCount,
                totalPossiblePairs,
                totalCompatiblePairs,
                possibleCombinations,
                compatibleCombinations,
                incompatibleCombinations,
                checked,
                exactCacheHits,
                true,
                true,
                failure,
                startedNanos,
                startedAllocatedBytes
        ));
    }

    /**
     * Scans every compatible combination for the arity, counting them and retaining the best
     * batchSize that sort after exclusiveAfter; returns them best first with the total compatible
     * count.
     */
    private static <T> RankedBatch<T> nextRankedBatch(
            List<List<Candidate<T>>> candidatesByRole,
            CompatibilityMatrix primaryRegional,
            CompatibilityMatrix primaryExtra,
            CompatibilityMatrix regionalPair,
            TriplePairFeatureMatrices pairFeatureMatrices,
            RankFunction<T> rankFunction,
            PrimitiveRankFunction<T> primitiveRankFunction,
            PairCachedTriplePrimitiveRanker<T> pairCachedRanker,
            RankedCombination<T> exclusiveAfter,
            int batchSize
    ) {
        // A max-heap keeps only the best batchSize combinations ranked after exclusiveAfter,
        // without materialising or sorting the full list of compatible combinations.
        PriorityQueue<RankedCombination<T>> greatestFirst = new PriorityQueue<>(
                batchSize,
                (left, right) -> RANKED_ORDER.compare(right, left)
        );
        // One mutable target is allocated per scan and reused for every combination; object
        // ranking needs none.
        PrimitiveRank primitiveRank = primitiveRankFunction == null && pairCachedRanker == null
                ? null
                : new PrimitiveRank();
        // Counted for every compatible combination whether or not it is retained; the caller uses
        // it only from the first scan.
        long compatibleCombinations = 0;
        // With one role every candidate counts as compatible.
        if (candidatesByRole.size() == 1) {
            for (Candidate<T> first : candidatesByRole.get(0)) {
                ++compatibleCombinations;
                rankAndRetain(
                        greatestFirst,
                        batchSize,
                        rankFunction,
                        primitiveRankFunction,
                        primitiveRank,
                        first,
                        null,
                        null,
                        1,
                        exclusiveAfter
                );
            }
        } else if (candidatesByRole.size() == 2) {
            List<Candidate<T>> primaryCandidates = candidatesByRole.get(0);
            List<Candidate<T>> regionalCandidates = candidatesByRole.get(1);
            for (int primaryIndex = 0; primaryIndex < primaryCandidates.size(); primaryIndex++) {
                Candidate<T> first = primaryCandidates.get(primaryIndex);
                // Visits only regional indices set in the primary's compatibility row.
                for (int regionalIndex = primaryRegional.rows()[primaryIndex].nextSetBit(0);
                     regionalIndex >= 0;
                     regionalIndex = primaryRegional.rows()[primaryIndex].nextSetBit(regionalIndex + 1)) {
                    ++compatibleCombinations;
                    rankAndRetain(
                            greatestFirst,
                            batchSize,
                            rankFunction,
                            primitiveRankFunction,
                            primitiveRank,
                            first,
                            regionalCandidates.get(regionalIndex),
                            null,
                            2,
                            exclusiveAfter
                    );
                }
            }
        } else {
            List<Candidate<T>> primaryCandidates = candidatesByRole.get(0);
            List<Candidate<T>> firstRegionalCandidates = candidatesByRole.get(1);
            List<Candidate<T>> secondRegionalCandidates = candidatesByRole.get(2);
            PairFeatureMatrix primarySecondaryFeatures = pairFeatureMatrices.firstSecond();
            PairFeatureMatrix primaryTertiaryFeatures = pairFeatureMatrices.firstThird();
            PairFeatureMatrix secondaryTertiaryFeatures = pairFeatureMatrices.secondThird();
            // The triple walk mirrors countCompatibleTriples, so the count here equals the
            // up-front count for the same matrices.
            for (int primaryIndex = 0; primaryIndex < primaryCandidates.size(); primaryIndex++) {
                Candidate<T> first = primaryCandidates.get(primaryIndex);
                // Row and feature-array lookups are hoisted out of the inner loops; feature arrays
                // are fetched only in pair-cached mode.
                BitSet primaryToThird = primaryExtra.rows()[primaryIndex];
                long[] primarySecondaryPrimary = pairCachedRanker == null
                        ? null
                        : primarySecondaryFeatures.first()[primaryIndex];
                long[] primarySecondarySecondary = pairCachedRanker == null
                        ? null
                        : primarySecondaryFeatures.second()[primaryIndex];
                long[] primaryTertiaryPrimary = pairCachedRanker == null
                        ? null
                        : primaryTertiaryFeatures.first()[primaryIndex];
                long[] primaryTertiarySecondary = pairCachedRanker == null
                        ? null
                        : primaryTertiaryFeatures.second()[primaryIndex];
                for (int secondaryIndex = primaryRegional.rows()[primaryIndex].nextSetBit(0);
                     secondaryIndex >= 0;
                     secondaryIndex = primaryRegional.rows()[primaryIndex].nextSetBit(secondaryIndex + 1)) {
                    Candidate<T> second = firstRegionalCandidates.get(secondaryIndex);
                    BitSet secondaryToThird = regionalPair.rows()[secondaryIndex];
                    long[] secondaryTertiaryPrimary = pairCachedRanker == null
                            ? null
                            : secondaryTertiaryFeatures.first()[secondaryIndex];
                    long[] secondaryTertiarySecondary = pairCachedRanker == null
                            ? null
                            : secondaryTertiaryFeatures.second()[secondaryIndex];
                    // Walks thirds compatible with the primary and keeps those also compatible
                    // with the secondary.
                    for (int tertiaryIndex = primaryToThird.nextSetBit(0);
                         tertiaryIndex >= 0;
                         tertiaryIndex = primaryToThird.nextSetBit(tertiaryIndex + 1)) {
                        if (!secondaryToThird.get(tertiaryIndex)) {
                            continue;
                        }
                        ++compatibleCombinations;
                        Candidate<T> third = secondRegionalCandidates.get(tertiaryIndex);
                        if (pairCachedRanker == null) {
                            rankAndRetain(
                                    greatestFirst,
                                    batchSize,
                                    rankFunction,
                                    primitiveRankFunction,
                                    primitiveRank,
                                    first,
                                    second,
                                    third,
                                    3,
                                    exclusiveAfter
                            );
                        } else {
                            // Each feature array is read only at an index whose pair bit is set,
                            // where pairFeatures stored the ranker's values; rows with no
                            // compatible partner are EMPTY_LONGS and are not reached.
                            rankAndRetainPairCached(
                                    greatestFirst,
                                    batchSize,
                                    pairCachedRanker,
                                    primitiveRank,
                                    first,
                                    second,
                                    third,
                                    primarySecondaryPrimary[secondaryIndex],
                                    primarySecondarySecondary[secondaryIndex],
                                    primaryTertiaryPrimary[tertiaryIndex],
                                    primaryTertiarySecondary[tertiaryIndex],
                                    secondaryTertiaryPrimary[tertiaryIndex],
                                    secondaryTertiarySecondary[tertiaryIndex],
                                    exclusiveAfter
                            );
                        }
                    }
                }
            }
        }
        // PriorityQueue iteration order is unspecified, so the retained entries are sorted best
        // first before being validated in order.
        List<RankedCombination<T>> ranked = new ArrayList<>(greatestFirst);
        ranked.sort(RANKED_ORDER);
        return new RankedBatch<>(List.copyOf(ranked), compatibleCombinations);
    }

    /**
     * Ranks one triple from its three candidates and six cached pair features, then offers it to
     * the heap.
     */
    private static <T> void rankAndRetainPairCached(
            PriorityQueue<RankedCombination<T>> greatestFirst,
            int batchSize,
            PairCachedTriplePrimitiveRanker<T> pairCachedRanker,
            PrimitiveRank primitiveRank,
            Candidate<T> first,
            Candidate<T> second,
            Candidate<T> third,
            long firstSecondPrimary,
            long firstSecondSecondary,
            long firstThirdPrimary,
            long firstThirdSecondary,
            long secondThirdPrimary,
            long secondThirdSecondary,
            RankedCombination<T> exclusiveAfter
    ) {
        // The target is reused, so it is reset first; without that, a ranker that never calls set
        // would pass with the previous triple's values.
        primitiveRank.reset();
        pairCachedRanker.rank(
                first,
                second,
                third,
                firstSecondPrimary,
                firstSecondSecondary,
                firstThirdPrimary,
                firstThirdSecondary,
                secondThirdPrimary,
                secondThirdSecondary,
                primitiveRank
        );
        primitiveRank.requireAssigned();
        retain(greatestFirst, batchSize, primitiveRank, first, second, third, 3, exclusiveAfter);
    }

    /**
     * Object rankers return a StableRank that is retained directly; primitive rankers fill the
     * shared target, which is compared before any allocation.
     */
    private static <T> void rankAndRetain(
            PriorityQueue<RankedCombination<T>> greatestFirst,
            int batchSize,
            RankFunction<T> rankFunction,
            PrimitiveRankFunction<T> primitiveRankFunction,
            PrimitiveRank primitiveRank,
            Candidate<T> first,
            Candidate<T> second,
            Candidate<T> third,
            int arity,
            RankedCombination<T> exclusiveAfter
    ) {
        if (primitiveRankFunction == null) {
            retain(greatestFirst, batchSize, rankFunction.rank(first, second, third),
                    first, second, third, arity, exclusiveAfter);
            return;
        }
        primitiveRank.reset();
        primitiveRankFunction.rank(first, second, third, primitiveRank);
        primitiveRank.requireAssigned();
        retain(greatestFirst, batchSize, primitiveRank, first, second, third, arity, exclusiveAfter);
    }

    /**
     * Keeps the heap at most batchSize entries of the smallest combinations strictly after
     * exclusiveAfter, e.g. with size two holding ranks 3 and 5, a 4 evicts the 5 while a 6 is
     * dropped.
     */
    private static <T> void retain(
            PriorityQueue<RankedCombination<T>> greatestFirst,
            int batchSize,
            StableRank rank,
            Candidate<T> first,
            Candidate<T> second,
            Candidate<T> third,
            int arity,
            RankedCombination<T> exclusiveAfter
    ) {
        StableRank checkedRank = Objects.requireNonNull(rank, "trader-combination rank");
        // Combinations at or before the last rejected one were already validated in earlier stages
        // and are skipped.
        if (exclusiveAfter != null
                && compare(checkedRank, first, second, third, arity, exclusiveAfter) <= 0) {
            return;
        }
        // The heap is reversed, so its head is the worst retained combination and the eviction
        // candidate.
        RankedCombination<T> worst = greatestFirst.peek();
        if (worst != null && greatestFirst.size() == batchSize
                && compare(checkedRank, first, second, third, arity, worst) >= 0) {
            return;
        }
        if (greatestFirst.size() == batchSize) {
            greatestFirst.remove();
        }
        greatestFirst.add(new RankedCombination<>(first, second, third, arity, checkedRank));
    }

    /**
     * Same retention rule for a primitive rank; the StableRank is created only when the
     * combination is actually retained.
     */
    private static <T> void retain(
            PriorityQueue<RankedCombination<T>> greatestFirst,
            int batchSize,
            PrimitiveRank rank,
            Candidate<T> first,
            Candidate<T> second,
            Candidate<T> third,
            int arity,
            RankedCombination<T> exclusiveAfter
    ) {
        if (exclusiveAfter != null
                && compare(rank, first, second, third, arity, exclusiveAfter) <= 0) {
            return;
        }
        RankedCombination<T> worst = greatestFirst.peek();
        if (worst != null && greatestFirst.size() == batchSize
                && compare(rank, first, second, third, arity, worst) >= 0) {
            return;
        }
        if (greatestFirst.size() == batchSize) {
            greatestFirst.remove();
        }
        // materialize copies the values because the PrimitiveRank is overwritten for the next
        // combination.
        greatestFirst.add(new RankedCombination<>(
                first,
                second,
                third,
                arity,
                rank.materialize()
        ));
    }

    /**
     * Total order of a candidate combination against a retained one: combined rank first, then
     * each role's candidate by CANDIDATE_ORDER, up to the arity; with unique ids per role, only
     * the same combination compares equal.
     */
    private static int compare(
            StableRank rank,
            Candidate<?> first,
            Candidate<?> second,
            Candidate<?> third,
            int arity,
            RankedCombination<?> other
    ) {
        int result = rank.compareTo(other.rank());
        if (result != 0) {
            return result;
        }
        result = CANDIDATE_ORDER.compare(first, other.first());
        if (result != 0 || arity == 1) {
            return result;
        }
        result = CANDIDATE_ORDER.compare(second, other.second());
        return result != 0 || arity == 2 ? result : CANDIDATE_ORDER.compare(third, other.third());
    }

    /**
     * Same order as the StableRank overload, comparing the primitive rank without allocating.
     */
    private static int compare(
            PrimitiveRank rank,
            Candidate<?> first,
            Candidate<?> second,
            Candidate<?> third,
            int arity,
            RankedCombination<?> other
    ) {
        int result = rank.compareTo(other.rank());
        if (result != 0) {
            return result;
        }
        result = CANDIDATE_ORDER.compare(first, other.first());
        if (result != 0 || arity == 1) {
            return result;
        }
        result = CANDIDATE_ORDER.compare(second, other.second());
        return result != 0 || arity == 2 ? result : CANDIDATE_ORDER.compare(third, other.third());
    }

    /**
     * Returns an immutable copy of one role's candidates sorted by rank then id; a null list
     * becomes empty and a repeated id throws IllegalArgumentException naming the role.
     */
    private static <T> List<Candidate<T>> sortedCandidates(
            List<Candidate<T>> candidates,
            String role
    ) {
        // List.copyOf throws NullPointerException for a null element.
        List<Candidate<T>> copy = candidates == null ? List.of() : List.copyOf(candidates);
        List<Candidate<T>> sorted = new ArrayList<>(copy);
        sorted.sort((left, right) -> CANDIDATE_ORDER.compare(left, right));
        // Ids must be unique within a role so that candidate order, and with it the combination
        // order, has no ties.
        Set<String> ids = new HashSet<>();
        for (Candidate<T> candidate : sorted) {
            if (!ids.add(candidate.candidateId())) {
                throw new IllegalArgumentException("duplicate " + role + " candidate id: " + candidate.candidateId());
            }
        }
        return List.copyOf(sorted);
    }

    /**
     * Builds one BitSet row per left candidate, with bit j set when the predicate accepts the pair
     * with right candidate j; the predicate is called left size times right size times.
     */
    private static <T> CompatibilityMatrix compatibility(
            List<Candidate<T>> left,
            List<Candidate<T>> right,
            PairCompatibility<T> predicate
    ) {
        BitSet[] rows = new BitSet[left.size()];
        long compatiblePairs = 0;
        for (int leftIndex = 0; leftIndex < left.size(); leftIndex++) {
            BitSet row = new BitSet(right.size());
            Candidate<T> candidate = left.get(leftIndex);
            for (int rightIndex = 0; rightIndex < right.size(); rightIndex++) {
                if (predicate.compatible(candidate, right.get(rightIndex))) {
                    row.set(rightIndex);
                    compatiblePairs++;
                }
            }
            rows[leftIndex] = row;
        }
        // possiblePairs is the full product, e.g. 3 by 4 gives 12, while compatiblePairs counts
        // only set bits.
        return new CompatibilityMatrix(
                rows,
                Math.multiplyExact((long) left.size(), right.size()),
                compatiblePairs
        );
    }

    /**
     * Builds two feature tables indexed by left then right position, calling the feature ranker
     * only for compatible pairs with the given role indices.
     */
    private static <T> PairFeatureMatrix pairFeatures(
            List<Candidate<T>> left,
            List<Candidate<T>> right,
            CompatibilityMatrix compatibility,
            int leftRole,
            int rightRole,
            PairFeaturePrimitiveRanker<T> featureRanker
    ) {
        long[][] first = new long[left.size()][];
        long[][] second = new long[left.size()][];
        PrimitivePairFeatures features = new PrimitivePairFeatures();
        for (int leftIndex = 0; leftIndex < left.size(); leftIndex++) {
            BitSet row = compatibility.rows()[leftIndex];
            // Rows without a compatible partner share the empty array instead of allocating
            // right-size arrays.
            if (row.isEmpty()) {
                first[leftIndex] = EMPTY_LONGS;
                second[leftIndex] = EMPTY_LONGS;
                continue;
            }
            // Entries for incompatible positions stay zero and are never read.
            long[] firstRow = new long[right.size()];
            long[] secondRow = new long[right.size()];
            Candidate<T> leftCandidate = left.get(leftIndex);
            for (int rightIndex = row.nextSetBit(0);
                 rightIndex >= 0;
                 rightIndex = row.nextSetBit(rightIndex + 1)) {
                // Reset before each pair so a ranker that does not call set is caught by
                // requireAssigned.
                features.reset();
                featureRanker.rank(
                        leftRole,
                        rightRole,
                        leftCandidate,
                        right.get(rightIndex),
                        features
                );
                features.requireAssigned();
                firstRow[rightIndex] = features.first;
                secondRow[rightIndex] = features.second;
            }
            first[leftIndex] = firstRow;
            second[leftIndex] = secondRow;
        }
        return new PairFeatureMatrix(first, second);
    }

    /**
     * Multiplies the role sizes; Math.multiplyExact throws ArithmeticException on overflow.
     */
    private static long possibleCombinations(List<Integer> roleSizes) {
        long result = 1;
        for (Integer roleSize : roleSizes) {
            result = Math.multiplyExact(result, roleSize);
        }
        return result;
    }

    /**
     * Counts triples whose three pairs are all compatible by walking compatible secondaries per
     * primary and testing each third compatible with the primary against the secondary's row.
     */
    private static long countCompatibleTriples(
            BitSet[] primaryRegional,
            BitSet[] primaryExtra,
            BitSet[] regionalPair
    ) {
        long compatible = 0;
        for (int primaryIndex = 0; primaryIndex < primaryRegional.length; primaryIndex++) {
            BitSet primaryTertiaryRow = primaryExtra[primaryIndex];
            for (int secondaryIndex = primaryRegional[primaryIndex].nextSetBit(0);
                 secondaryIndex >= 0;
                 secondaryIndex = primaryRegional[primaryIndex].nextSetBit(secondaryIndex + 1)) {
                BitSet secondaryTertiaryRow = regionalPair[secondaryIndex];
                for (int tertiaryIndex = primaryTertiaryRow.nextSetBit(0);
                     tertiaryIndex >= 0;
                     tertiaryIndex = primaryTertiaryRow.nextSetBit(tertiaryIndex + 1)) {
                    if (secondaryTertiaryRow.get(tertiaryIndex)) {
                        compatible++;
                    }
                }
            }
        }
        return compatible;
    }

    /**
     * Stops at the first primary/secondary pair whose third-role rows share any set bit, without
     * counting triples.
     */
    private static boolean hasCompatibleTriple(
            BitSet[] primaryRegional,
            BitSet[] primaryExtra,
            BitSet[] regionalPair
    ) {
        for (int primaryIndex = 0; primaryIndex < primaryRegional.length; primaryIndex++) {
            BitSet primaryTertiaryRow = primaryExtra[primaryIndex];
            for (int secondaryIndex = primaryRegional[primaryIndex].nextSetBit(0);
                 secondaryIndex >= 0;
                 secondaryIndex = primaryRegional[primaryIndex].nextSetBit(secondaryIndex + 1)) {
                if (primaryTertiaryRow.intersects(regionalPair[secondaryIndex])) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Builds a diagnostics record, measuring elapsed time and allocated bytes at the moment of the
     * call, so early rejections report only setup cost.
     */
    private static TraderCombinationSearchDiagnostics diagnostics(
            List<TraderCombinationSearchStage> stages,
            int arity,
            List<Integer> roleSizes,
            long traderCount,
            long totalPossiblePairs,
            long totalCompatiblePairs,
            long possibleCombinations,
            long compatibleCombinations,
            long incompatibleCombinations,
            long evaluated,
            long cacheHits,
            boolean exact,
            boolean complete,
            String reason,
            long startedNanos,
            long startedAllocatedBytes
    ) {
        long completedAllocatedBytes = currentThreadAllocatedBytes();
        // Minus one when either reading is unavailable; otherwise the difference is clamped to at
        // least zero.
        long allocatedBytes = startedAllocatedBytes < 0
                || completedAllocatedBytes < 0
                ? -1
                : Math.max(0, completedAllocatedBytes - startedAllocatedBytes);
        return new TraderCombinationSearchDiagnostics(
                stages,
                arity,
                roleSizes,
                traderCount,
                totalPossiblePairs,
                totalCompatiblePairs,
                possibleCombinations,
                compatibleCombinations,
                incompatibleCombinations,
                evaluated,
                cacheHits,
                exact,
                complete,
                false,
                System.nanoTime() - startedNanos,
                allocatedBytes,
                reason
        );
    }

    /**
     * Reads the cumulative bytes allocated by the calling thread through the com.sun.management
     * ThreadMXBean extension, returning minus one when that bean, the feature, or its enablement
     * is missing.
     */
    private static long currentThreadAllocatedBytes() {
        if (!(ManagementFactory.getThreadMXBean() instanceof ThreadMXBean bean)
                || !bean.isThreadAllocatedMemorySupported()
                || !bean.isThreadAllocatedMemoryEnabled()) {
            return -1;
        }
        return bean.getThreadAllocatedBytes(Thread.currentThread().threadId());
    }

    /**
     * SHA-256 over each id's UTF-8 bytes followed by a zero byte, as lowercase hex; the separator
     * keeps ["ab","c"] and ["a","bc"] distinct, and the result depends on id order.
     */
    static String selectionFingerprint(List<String> selectedCandidateIds) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (String id : selectedCandidateIds) {
                digest.update(id.getBytes(StandardCharsets.UTF_8));
                digest.update((byte) 0);
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException exception) {
            // SHA-256 is a required algorithm on Java platforms, so this is wrapped as an
            // unchecked exception.
            throw new IllegalStateException(exception);
        }
    }

    /**
     * Five-level rank compared lexicographically; lower values sort earlier and are validated
     * first.
     */
    record StableRank(
            long primary,
            long secondary,
            long tertiary,
            long quaternary,
            long quinary
    ) implements Comparable<StableRank> {
        @Override
        public int compareTo(StableRank other) {
            int result = Long.compare(primary, other.primary);
            if (result != 0) return result;
            result = Long.compare(secondary, other.secondary);
            if (result != 0) return result;
            result = Long.compare(tertiary, other.tertiary);
            if (result != 0) return result;
            result = Long.compare(quaternary, other.quaternary);
            return result != 0 ? result : Long.compare(quinary, other.quinary);
        }
    }

    /**
     * One candidate with an id, its own rank and a payload; its rank orders candidates within a
     * role and breaks ties between combinations.
     */
    record Candidate<T>(String candidateId, StableRank rank, T value) {
        /**
         * Blank ids and null rank or value are rejected at construction.
         */
        Candidate {
            if (candidateId == null || candidateId.isBlank()) {
                throw new IllegalArgumentException("trader-combination candidate id must not be blank");
            }
            Objects.requireNonNull(rank, "trader-combination candidate rank");
            Objects.requireNonNull(value, "trader-combination candidate value");
        }
    }

    /**
     * Immutable list of one to three candidates in role order, as passed to the validator.
     */
    record Combination<T>(List<Candidate<T>> candidates) {
        Combination {
            List<Candidate<T>> copy = candidates == null ? List.of() : List.copyOf(candidates);
            if (copy.isEmpty() || copy.size() > 3 || copy.stream().anyMatch(Objects::isNull)) {
                throw new IllegalArgumentException("trader combination must have arity 1..3");
            }
            candidates = copy;
        }

        int arity() {
            return candidates.size();
        }

        Candidate<T> candidate(int role) {
            return candidates.get(role);
        }
    }

    /**
     * Validator answer: a non-null result means accepted; otherwise the rejection reason explains
     * why, and cacheHits is summed into the diagnostics.
     */
    record Validation<R>(R result, String rejectionReason, long cacheHits) {
        Validation {
            // A null reason becomes "none", the same text used for accepted validations.
            rejectionReason = Objects.requireNonNullElse(rejectionReason, "none");
            if (cacheHits < 0 || (result == null && rejectionReason.isBlank())) {
                throw new IllegalArgumentException("invalid exact trader-combination validation");
            }
        }

        /**
         * Accepted validation; the result must be non-null because acceptance is read from it.
         */
        static <R> Validation<R> accepted(R result, long exactCacheHits) {
            return new Validation<>(
                    Objects.requireNonNull(result, "accepted result"),
                    "none",
                    exactCacheHits
            );
        }

        /**
         * Rejected validation; the reason must be non-blank because it may end up in the exhausted
         * failure reason.
         */
        static <R> Validation<R> rejected(String reason, long exactCacheHits) {
            if (reason == null || reason.isBlank()) {
                throw new IllegalArgumentException("rejected trader combination needs an exact reason");
            }
            return new Validation<>(null, reason, exactCacheHits);
        }

        boolean accepted() {
            return result != null;
        }
    }

    /**
     * Search result: either an accepted result with its selected ids and fingerprint, or a failure
     * reason; both carry diagnostics.
     */
    record Outcome<R>(
            R result,
            List<String> selectedCandidateIds,
            String selectionFingerprint,
            TraderCombinationSearchDiagnostics diagnostics,
            String failureReason
    ) {
        Outcome {
            selectedCandidateIds = selectedCandidateIds == null ? List.of() : List.copyOf(selectedCandidateIds);
            Objects.requireNonNull(diagnostics, "trader-combination outcome diagnostics");
            failureReason = Objects.requireNonNullElse(failureReason, "none");
            // A rejected outcome may not carry ids or a fingerprint.
            if (result == null && (!selectedCandidateIds.isEmpty() || selectionFingerprint != null)) {
                throw new IllegalArgumentException("rejected outcome cannot select candidates");
            }
            // An accepted outcome needs exactly as many ids as the arity recorded in its
            // diagnostics and a non-blank fingerprint.
            if (result != null && (selectedCandidateIds.size() != diagnostics.arity()
                    || selectionFingerprint == null
                    || selectionFingerprint.isBlank())) {
                throw new IllegalArgumentException("accepted outcome must identify its selection");
            }
        }

        /**
         * Computes the fingerprint from the ids so it always matches them.
         */
        private static <R> Outcome<R> accepted(
                R result,
                List<String> ids,
                TraderCombinationSearchDiagnostics diagnostics
        ) {
            return new Outcome<>(
                    Objects.requireNonNull(result),
                    ids,
                    C3TraderCombinationSearch.selectionFingerprint(ids),
                    diagnostics,
                    "none"
            );
        }

        private static <R> Outcome<R> rejected(
                String reason,
                TraderCombinationSearchDiagnostics diagnostics
        ) {
            return new Outcome<>(null, List.of(), null, diagnostics, reason);
        }

        boolean accepted() {
            return result != null;
        }
    }

    /**
     * Compatibility test for two candidates of two roles, evaluated once per pair when a matrix is
     * built.
     */
    @FunctionalInterface
    interface PairCompatibility<T> {
        boolean compatible(Candidate<T> first, Candidate<T> second);
    }

    /**
     * Returns the rank of one candidate; lower ranks are validated first.
     */
    @FunctionalInterface
    interface SingleRanker<T> {
        StableRank rank(Candidate<T> trader);
    }

    /**
     * Returns the rank of a primary/secondary pair; called on every ranking scan for every
     * compatible pair.
     */
    @FunctionalInterface
    interface PairRanker<T> {
        StableRank rank(Candidate<T> primary, Candidate<T> secondary);
    }

    /**
     * Returns the rank of a compatible triple; called on every ranking scan.
     */
    @FunctionalInterface
    interface TripleRanker<T> {
        StableRank rank(Candidate<T> primary, Candidate<T> firstSecondary, Candidate<T> secondSecondary);
    }

    /**
     * Primitive single-trader ranker. Lower tuple values rank first in exactly the
     * order of the corresponding {@link StableRank}; this avoids allocating one
     * object for every score in the inner exact-search loop.
     */
    @FunctionalInterface
    interface SinglePrimitiveRanker<T> {
        /**
         * Must call target.set, otherwise the search throws IllegalStateException.
         */
        void rank(Candidate<T> trader, PrimitiveRank target);
    }

    /** Primitive primary/secondary tuple ranker using the same ordering as {@link StableRank}. */
    @FunctionalInterface
    interface PairPrimitiveRanker<T> {
        /**
         * Must call target.set for each pair it is given.
         */
        void rank(Candidate<T> primary, Candidate<T> secondary, PrimitiveRank target);
    }

    /** Primitive primary/secondary/additional tuple ranker, avoiding triple score allocation. */
    @FunctionalInterface
    interface TriplePrimitiveRanker<T> {
        /**
         * Must call target.set for each triple it is given.
         */
        void rank(
                Candidate<T> primary,
                Candidate<T> firstSecondary,
                Candidate<T> secondSecondary,
                PrimitiveRank target
        );
    }

    /**
     * Reports two primitive features for one compatible pair of roles; they are precomputed once
     * and handed to the pair-cached triple ranker for every triple containing that pair.
     */
    @FunctionalInterface
    interface PairFeaturePrimitiveRanker<T> {
        /**
         * Called with role indices 0 and 1, 0 and 2, or 1 and 2, and must call target.set.
         */
        void rank(
                int primaryRole,
                int secondaryRole,
                Candidate<T> primary,
                Candidate<T> secondary,
                PrimitivePairFeatures target
        );
    }

    /**
     * Ranks a triple from its candidates plus six precomputed pair features, and must call
     * target.set.
     */
    @FunctionalInterface
    interface PairCachedTriplePrimitiveRanker<T> {
        /**
         * Values arrive in this order: first/second pair's first and second features, then
         * first/third's, then second/third's.
         */
        void rank(
                Candidate<T> primary,
                Candidate<T> firstSecondary,
                Candidate<T> secondSecondary,
                long primaryFirstSecondary,
                long secondaryFirstSecondary,
                long primarySecondSecondary,
                long secondarySecondSecondary,
                long firstSecondSecondary,
                long secondarySecondarySecondary,
                PrimitiveRank target
        );
    }

    /**
     * Checks one combination exactly; called in ranked order until one is accepted, and must not
     * return null.
     */
    @FunctionalInterface
    interface ExactValidator<T, R> {
        Validation<R> validate(Combination<T> combination);
    }

    /**
     * Internal adapter giving every object ranker three parameters; roles beyond the arity receive
     * null.
     */
    @FunctionalInterface
    private interface RankFunction<T> {
        StableRank rank(Candidate<T> primary, Candidate<T> firstSecondary, Candidate<T> secondSecondary);
    }

    /**
     * Internal adapter for primitive rankers; roles beyond the arity receive null.
     */
    @FunctionalInterface
    private interface PrimitiveRankFunction<T> {
        void rank(
                Candidate<T> primary,
                Candidate<T> firstSecondary,
                Candidate<T> secondSecondary,
                PrimitiveRank target
        );
    }

    /** Mutable comparison target for allocation-free scoring. */
    static final class PrimitiveRank {
        private long primary;
        private long secondary;
        private long tertiary;
        private long quaternary;
        private long quinary;
        /**
         * Set by set and cleared by reset, to detect a ranker that never assigned the target.
         */
        private boolean assigned;

        /**
         * Called by rankers to write the rank and mark it assigned.
         */
        void set(
                long primary,
                long secondary,
                long tertiary,
                long quaternary,
                long quinary
        ) {
            this.primary = primary;
            this.secondary = secondary;
            this.tertiary = tertiary;
            this.quaternary = quaternary;
            this.quinary = quinary;
            this.assigned = true;
        }

        private void reset() {
            assigned = false;
        }

        private void requireAssigned() {
            if (!assigned) {
                throw new IllegalStateException("primitive trader ranker did not assign its target");
            }
        }

        /**
         * Same lexicographic comparison as StableRank.compareTo, reading the mutable fields
         * directly.
         */
        private int compareTo(StableRank other) {
            int result = Long.compare(primary, other.primary());
            if (result != 0) return result;
            result = Long.compare(secondary, other.secondary());
            if (result != 0) return result;
            result = Long.compare(tertiary, other.tertiary());
            if (result != 0) return result;
            result = Long.compare(quaternary, other.quaternary());
            return result != 0 ? result : Long.compare(quinary, other.quinary());
        }

        /**
         * Copies the current values into an immutable StableRank for retention, refusing an
         * unassigned target.
         */
        private StableRank materialize() {
            requireAssigned();
            return new StableRank(
                    primary,
                    secondary,
                    tertiary,
                    quaternary,
                    quinary
            );
        }
    }

    /** Mutable scratch target for one pair-feature score; an unassigned target is rejected. */
    static final class PrimitivePairFeatures {
        /**
         * Feature values copied into the pair-feature tables after each ranker call.
         */
        private long first;
        private long second;
        private boolean assigned;

        /**
         * Called by the pair-feature ranker to store both values and mark them assigned.
         */
        void set(long first, long second) {
            this.first = first;
            this.second = second;
            assigned = true;
        }

        private void reset() {
            assigned = false;
        }

        private void requireAssigned() {
            if (!assigned) {
                throw new IllegalStateException("primitive trader-pair feature ranker did not assign its target");
            }
        }
    }

    /**
     * A retained combination with its computed rank; roles beyond the arity are null.
     */
    private record RankedCombination<T>(
            Candidate<T> first,
            Candidate<T> second,
            Candidate<T> third,
            int arity,
            StableRank rank
    ) {
        /**
         * Builds the validator's view using only the roles within the arity.
         */
        private Combination<T> asCombination() {
            return switch (arity) {
                case 1 -> new Combination<>(List.of(first));
                case 2 -> new Combination<>(List.of(first, second));
                case 3 -> new Combination<>(List.of(first, second, third));
                default -> throw new IllegalStateException("unsupported trader arity " + arity);
            };
        }

        /**
         * Ids in role order, used for the outcome and its fingerprint.
         */
        private List<String> candidateIds() {
            return asCombination().candidates().stream().map(Candidate::candidateId).toList();
        }
    }

    /**
     * Result of one scan: the retained combinations best first, and the number of compatible
     * combinations seen.
     */
    private record RankedBatch<T>(
            List<RankedCombination<T>> combinations,
            long compatibleCombinations
    ) {
    }

    /**
     * Bitset rows indexed by left position, plus the full pair count and the compatible pair
     * count.
     */
    private record CompatibilityMatrix(BitSet[] rows, long possiblePairs, long compatiblePairs) {
        /**
         * Used for role pairs absent at the current arity; zero rows and zero counts.
         */
        private static CompatibilityMatrix empty() {
            return new CompatibilityMatrix(new BitSet[0], 0, 0);
        }
    }

    /** Per-row sparse primitive score arrays keyed by the endpoint's source position. */
    private record PairFeatureMatrix(long[][] first, long[][] second) {
        /**
         * Used only through TriplePairFeatureMatrices.empty when no pair-cached ranker is set, in
         * which case no row is read.
         */
        private static PairFeatureMatrix empty() {
            return new PairFeatureMatrix(new long[0][], new long[0][]);
        }
    }

    /**
     * The three feature tables for the role pairs first/second, first/third and second/third.
     */
    private record TriplePairFeatureMatrices(
            PairFeatureMatrix firstSecond,
            PairFeatureMatrix firstThird,
            PairFeatureMatrix secondThird
    ) {
        /**
         * One empty table shared by all three slots.
         */
        private static TriplePairFeatureMatrices empty() {
            PairFeatureMatrix empty = PairFeatureMatrix.empty();
            return new TriplePairFeatureMatrices(empty, empty, empty);
        }
    }

    /**
     * Ranked order between two retained combinations, with the best first; it reverses to form the
     * max-heap and sorts each retained batch.
     */
    private static final Comparator<RankedCombination<?>> RANKED_ORDER = (left, right) -> compare(
            left.rank(),
            left.first(),
            left.second(),
            left.third(),
            left.arity(),
            right
    );
}
