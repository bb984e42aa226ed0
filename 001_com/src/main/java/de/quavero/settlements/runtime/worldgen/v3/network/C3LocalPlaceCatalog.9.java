package de.quavero.settlements.runtime.worldgen.v3.network;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Candidate search over partitions of a cell grid. Partition ordinals are zero-based here, but
 * every admissibility or authority callback receives ordinal + 2.
 */
public final class C3LocalPlaceCatalog {

    /**
     * Returns library indexes admissible for the ordinal, given the prefix chosen for the earlier
     * layers. The prefix is always a copy, so the callback cannot disturb the beam.
     */
    @FunctionalInterface
    interface V8CoverageBeamAdmissibility {
        List<Integer> admissible(int ordinal, int[] selectedPrefix);
    }

    /**
     * The prefix has one slot per partition, with -1 for slots not yet assigned. The returned set
     * must have no bit at or beyond that partition's size.
     */
    @FunctionalInterface
    interface V8CoverageExactAdmissibility {
        BitSet admissible(int ordinal, int[] selectedPrefix);
    }

    interface V8CoverageExactDomainAuthority {
        BitSet initialAdmissible(int ordinal, LazyCumulativeWorkBudget budget);

        BitSet conflictsFrom(int fromOrdinal, int fromCandidate, int toOrdinal, LazyCumulativeWorkBudget budget);
    }

    /**
     * The arrays are stored as given, not copied. futureResidual is the sort key for pruning:
     * lower means fewer cells are expected to stay uncovered.
     */
    private record V8CoverageBeamState(int[] candidateIndexes, long[] coveredWords, int coveredCount,
                                       int futureResidual) {
        private V8CoverageBeamState(int[] candidateIndexes, long[] coveredWords, int coveredCount, int futureResidual) {
            this.candidateIndexes = Objects.requireNonNull(candidateIndexes, "C3 v8 coverage-beam prefix");
            this.coveredWords = Objects.requireNonNull(coveredWords, "C3 v8 coverage-beam covered words");
            if (coveredCount < 0 || futureResidual < 0) {
                throw new IllegalArgumentException("negative C3 v8 coverage-beam coverage");
            }
            this.coveredCount = coveredCount;
            this.futureResidual = futureResidual;
        }
    }

    private record V8CoverageBeamExpansion(int candidateIndex, int gain) {
        private V8CoverageBeamExpansion(int candidateIndex, int gain) {
            if (candidateIndex < 0 || gain < 0) {
                throw new IllegalArgumentException("invalid C3 v8 coverage-beam expansion");
            }
            this.candidateIndex = candidateIndex;
            this.gain = gain;
        }
    }

    private record V8CoverageExactExpansion(int candidateIndex, boolean coversWitness, int gain) {
        private V8CoverageExactExpansion(int candidateIndex, boolean coversWitness, int gain) {
            if (candidateIndex < 0 || gain < 0) {
                throw new IllegalArgumentException("invalid v8 exact-coverage expansion");
            }
            this.candidateIndex = candidateIndex;
            this.coversWitness = coversWitness;
            this.gain = gain;
        }
    }

    /**
     * Buckets under which work is charged to the budget.
     */
    private enum V8CoverageExactWorkKind {
        STRUCTURE, WITNESS, UNION, EXPANSION, PROPAGATION, GEOMETRY, MEMO
    }

    /**
     * Depth-first exact cover that keeps candidateSets and remainingCounts pruned incrementally. A
     * negative entry in candidateIndexes means unassigned. On failure, every removal made here is
     * undone. On success, candidateIndexes holds the answer and the propagated removals are left
     * in place.
     */
    private static boolean v8CoverageExactIncrementalDepthFirst(V8CoverageMaskIndex index,
                                                                long[] coveredWords,
                                                                int coveredCount,
                                                                int[] candidateIndexes,
                                                                BitSet[] candidateSets,
                                                                int[] remainingCounts,
                                                                V8CoverageExactSupportState supportState,
                                                                int assignedCount,
                                                                LazyCumulativeWorkBudget workBudget,
                                                                V8CoverageExactDomainAuthority authority) {
        workBudget.record(1L, V8CoverageExactWorkKind.STRUCTURE);
        if (assignedCount == candidateIndexes.length) {
            return coveredCount == index.cellCount();
        }
        int branchOrdinal = -1;
        int branchCount = Integer.MAX_VALUE;
        for (int ordinal = 0; ordinal < candidateIndexes.length; ordinal++) {
            if (candidateIndexes[ordinal] >= 0) continue;
            workBudget.record(1L, V8CoverageExactWorkKind.STRUCTURE);
            int remaining = remainingCounts[ordinal];
            // An unassigned ordinal with no candidates left cannot be completed, so this branch
            // fails at once.
            if (remaining == 0) return false;
            if (remaining < branchCount) {
                branchOrdinal = ordinal;
                branchCount = remaining;
            }
        }
        if (branchOrdinal < 0) {
            throw new IllegalStateException("v8 incremental exact-coverage search lost an unassigned ordinal");
        }
        int rarestUncoveredCell = index.rarestUncoveredCell(coveredWords, workBudget);
        BitSet supporters = candidateSets[branchOrdinal];
        if (rarestUncoveredCell >= 0) {
            // -1 means no partition can still cover the rarest uncovered cell. Any other negative
            // value keeps the ordinal with the fewest remaining candidates.
            int soleOrdinal = supportState.soleSupportingPartition(rarestUncoveredCell, candidateIndexes, workBudget);
            if (soleOrdinal == -1) return false;
            if (!supportState.optimisticallyCovers(coveredWords, candidateIndexes, workBudget)) return false;
            // When exactly one partition can cover the cell, branching on it first with only its
            // supporters is forced and narrows the tree.
            if (soleOrdinal >= 0) {
                branchOrdinal = soleOrdinal;
                supporters = supportState.witnessSupporters(branchOrdinal, rarestUncoveredCell,
                        candidateSets[branchOrdinal], remainingCounts[branchOrdinal], workBudget);
                branchCount = supporters.cardinality();
            }
        }
        // Work is charged before the loop: one word scan plus one unit per candidate. For example,
        // 130 candidates give 3 + 130 = 133.
        long expansionBound = Math.addExact(v8CoverageExactCandidateWords(index.partitionSize(branchOrdinal)),
                branchCount);
        workBudget.record(expansionBound, V8CoverageExactWorkKind.EXPANSION);
        List<V8CoverageExactExpansion> expansions = new ArrayList<>(branchCount);
        for (int candidateIndex = supporters.nextSetBit(0);
             candidateIndex >= 0;
             candidateIndex = supporters.nextSetBit(candidateIndex + 1)) {
            expansions.add(new V8CoverageExactExpansion(candidateIndex,
                    rarestUncoveredCell >= 0
                            && index.coversCell(branchOrdinal, candidateIndex, rarestUncoveredCell),
                    index.gain(branchOrdinal, candidateIndex, coveredWords, workBudget)));
        }
        // Order: candidates covering the witness cell first, then higher gain, then lower index.
        // This keeps the search deterministic, and it matches the comparator in
        // v8CoverageExactDepthFirst.
        expansions.sort((left, right) -> {
            workBudget.record(1L, V8CoverageExactWorkKind.EXPANSION);
            if (left.coversWitness() != right.coversWitness()) return left.coversWitness() ? -1 : 1;
            int gain = Integer.compare(right.gain(), left.gain());
            if (gain != 0) return gain;
            return Integer.compare(left.candidateIndex(), right.candidateIndex());
        });
        for (V8CoverageExactExpansion expansion : expansions) {
            workBudget.record(1L, V8CoverageExactWorkKind.EXPANSION);
            int expandedCandidate = expansion.candidateIndex();
            // Removals are kept per ordinal so that they can be reverted exactly. Ordinals skipped
            // after an early break stay null.
            BitSet[] removedCandidates = new BitSet[candidateIndexes.length];
            int[] removedCounts = new int[candidateIndexes.length];
            boolean feasible = true;
            for (int ordinal = 0; ordinal < candidateIndexes.length; ordinal++) {
                if (ordinal == branchOrdinal || candidateIndexes[ordinal] >= 0) continue;
                int cardinality = index.partitionSize(ordinal);
                long pairBound = Math.multiplyExact(4L, v8CoverageExactCandidateWords(cardinality));
                workBudget.record(pairBound, V8CoverageExactWorkKind.PROPAGATION);
                BitSet conflicts = Objects.requireNonNull(authority.conflictsFrom(branchOrdinal + 2,
                        expandedCandidate, ordinal + 2, workBudget),
                        "C3 v8 incremental exact-coverage pair conflicts");
                // Conflict bits must lie inside the target partition's domain, or the counts below
                // would drift.
                if (conflicts.nextSetBit(cardinality) >= 0) {
                    throw new IllegalArgumentException("C3 v8 incremental exact-coverage conflict domain drifted");
                }
                BitSet removed = (BitSet) candidateSets[ordinal].clone();
                removed.and(conflicts);
                int removedCount = removed.cardinality();
                removedCandidates[ordinal] = removed;
                removedCounts[ordinal] = removedCount;
                if (removedCount == 0) continue;
                int replacementRemaining = Math.subtractExact(remainingCounts[ordinal], removedCount);
                // The support state is updated before candidateSets, and is restored before it
                // too, so the two stay in step.
                supportState.removeCandidates(ordinal, removed, removedCount, workBudget);
                candidateSets[ordinal].andNot(removed);
                remainingCounts[ordinal] = replacementRemaining;
                // Removals made up to this point remain recorded, so the undo loop restores them
                // even though this expansion is abandoned.
                if (replacementRemaining == 0) {
                    feasible = false;
                    break;
                }
            }
            if (feasible) {
                long[] expandedCoveredWords = index.coveredWith(branchOrdinal, expandedCandidate,
                        coveredWords, workBudget);
                candidateIndexes[branchOrdinal] = expandedCandidate;
                if (v8CoverageExactIncrementalDepthFirst(index, expandedCoveredWords,
                        Math.addExact(coveredCount, expansion.gain()), candidateIndexes,
                        candidateSets, remainingCounts, supportState,
                        Math.addExact(assignedCount, 1), workBudget, authority)) return true;
                // Reset to unassigned so that the branch-ordinal scan sees this slot as open
                // again.
                candidateIndexes[branchOrdinal] = -1;
            }
            // Undo the propagated removals before trying the next expansion.
            for (int ordinal = candidateIndexes.length - 1; ordinal >= 0; ordinal--) {
                BitSet removed = removedCandidates[ordinal];
                if (removed == null || removedCounts[ordinal] == 0) continue;
                workBudget.record(v8CoverageExactCandidateWords(index.partitionSize(ordinal)),
                        V8CoverageExactWorkKind.PROPAGATION);
                int restoredRemaining = Math.addExact(remainingCounts[ordinal], removedCounts[ordinal]);
                supportState.restoreCandidates(ordinal, removed, removedCounts[ordinal], workBudget);
                candidateSets[ordinal].or(removed);
                remainingCounts[ordinal] = restoredRemaining;
            }
        }
        return false;
    }

    /**
     * Number of 64-bit words in a candidate bitset: ceil(cardinality / 64). For example, 0 gives
     * 0, 64 gives 1 and 65 gives 2.
     */
    private static long v8CoverageExactCandidateWords(int cardinality) {
        if (cardinality < 0) {
            throw new IllegalArgumentException("negative v8 incremental exact-coverage candidate domain");
        }
        return ((long) cardinality + 63L) / 64L;
    }

    /**
     * Saturating increment: Long.MAX_VALUE stays put instead of wrapping negative.
     */
    private static long incrementV8Diagnostic(long value) {
        return value == Long.MAX_VALUE ? value : value + 1L;
    }

    /**
     * Non-incremental variant. Admissible sets are recomputed from the callback on every call, so
     * no undo is needed beyond resetting candidateIndexes.
     */
    private static boolean v8CoverageExactDepthFirst(V8CoverageMaskIndex index,
                                                     long[] coveredWords,
                                                     int coveredCount,
                                                     int[] candidateIndexes,
                                                     int assignedCount,
                                                     LazyCumulativeWorkBudget workBudget,
                                                     V8CoverageExactAdmissibility admissibility) {
        if (assignedCount == candidateIndexes.length) {
            return coveredCount == index.cellCount();
        }

        BitSet[] remainingCandidates = new BitSet[candidateIndexes.length];
        int branchOrdinal = -1;
        int branchCardinality = Integer.MAX_VALUE;
        for (int ordinal = 0; ordinal < candidateIndexes.length; ordinal++) {
            if (candidateIndexes[ordinal] >= 0) continue;
            // The returned set is cloned because it may be replaced or narrowed below, and the
            // prefix is cloned so that the callback cannot change the assignment.
            BitSet admissible = (BitSet) Objects.requireNonNull(
                    admissibility.admissible(ordinal + 2, candidateIndexes.clone()),
                    "C3 v8 exact-coverage admissible candidates").clone();
            if (admissible.nextSetBit(index.partitionSize(ordinal)) >= 0) {
                throw new IllegalArgumentException("C3 v8 exact-coverage admissible domain drifted");
            }
            int cardinality = admissible.cardinality();
            workBudget.record(cardinality);
            if (cardinality == 0) return false;
            remainingCandidates[ordinal] = admissible;
            if (cardinality < branchCardinality) {
                branchOrdinal = ordinal;
                branchCardinality = cardinality;
            }
        }
        if (branchOrdinal < 0) {
            throw new IllegalStateException("v8 exact-coverage search lost an unassigned ordinal");
        }

        int uncoveredCell = index.rarestUncoveredCell(coveredWords);
        if (uncoveredCell >= 0) {
            int witnessedPartitions = 0;
            int soleOrdinal = -1;
            BitSet soleSupportedCandidates = null;
            // Optimistic bound: the union of everything every open partition could still cover. If
            // even that leaves a cell uncovered, no completion exists.
            long[] optimisticCovered = coveredWords.clone();
            for (int ordinal = 0; ordinal < candidateIndexes.length; ordinal++) {
                BitSet candidates = remainingCandidates[ordinal];
                if (candidates == null) continue;
                BitSet supported = new BitSet(index.partitionSize(ordinal));
                index.accumulatePotentialCoverage(ordinal, candidates, uncoveredCell,
                        optimisticCovered, supported);
                if (supported.isEmpty()) continue;
                witnessedPartitions = Math.incrementExact(witnessedPartitions);
                soleOrdinal = ordinal;
                soleSupportedCandidates = supported;
            }
            // This fails if any cell stays uncovered under the optimistic union, or if no
            // partition supports the rarest uncovered cell.
            if (index.firstUncoveredCell(optimisticCovered) >= 0 || witnessedPartitions == 0) return false;
            if (witnessedPartitions == 1) {
                branchOrdinal = soleOrdinal;
                branchCardinality = Objects.requireNonNull(soleSupportedCandidates,
                        "v8 exact-coverage sole witness supporters").cardinality();
                remainingCandidates[branchOrdinal] = soleSupportedCandidates;
            }
        }

        List<V8CoverageExactExpansion> expansions = new ArrayList<>(branchCardinality);
        BitSet branchCandidates = remainingCandidates[branchOrdinal];
        for (int candidateIndex = branchCandidates.nextSetBit(0);
             candidateIndex >= 0;
             candidateIndex = branchCandidates.nextSetBit(candidateIndex + 1)) {
            expansions.add(new V8CoverageExactExpansion(candidateIndex,
                    uncoveredCell >= 0 && index.coversCell(branchOrdinal, candidateIndex, uncoveredCell),
                    index.gain(branchOrdinal, candidateIndex, coveredWords)));
        }
        // Same order as the incremental search: witness-covering first, then higher gain, then
        // lower index.
        expansions.sort(Comparator.comparing(V8CoverageExactExpansion::coversWitness).reversed()
                .thenComparing(Comparator.comparingInt(V8CoverageExactExpansion::gain).reversed())
                .thenComparingInt(V8CoverageExactExpansion::candidateIndex));

        for (V8CoverageExactExpansion expansion : expansions) {
            long[] expandedCoveredWords = index.coveredWith(branchOrdinal, expansion.candidateIndex(), coveredWords);
            candidateIndexes[branchOrdinal] = expansion.candidateIndex();
            if (v8CoverageExactDepthFirst(index, expandedCoveredWords, Math.addExact(coveredCount, expansion.gain()),
                    candidateIndexes, Math.addExact(assignedCount, 1), workBudget, admissibility)) {
                return true;
            }
            candidateIndexes[branchOrdinal] = -1;
        }
        return false;
    }

    /**
     * Beam search, one layer per partition. It returns the first full cover among the final states
     * in beam order, or empty after logging the shortfall. With zero partitions, the result is an
     * empty list only if the initial coverage is already full.
     */
    static Optional<List<Integer>> v8CoverageBeamCandidateIndexes(V8CoverageMaskIndex index,
                                                                  BitSet initialCoverage,
                                                                  int beamWidth,
                                                                  V8CoverageBeamAdmissibility admissibility) {
        Objects.requireNonNull(index, "C3 v8 coverage-beam mask index");
        BitSet initial = (BitSet) Objects.requireNonNull(initialCoverage,
                "C3 v8 coverage-beam initial coverage").clone();
        Objects.requireNonNull(admissibility, "C3 v8 coverage-beam admissibility");
        // Width must be 1..32, and the initial coverage must not set bits past the last cell.
        if (beamWidth < 1 || beamWidth > 32 || initial.nextSetBit(index.cellCount()) >= 0) {
            throw new IllegalArgumentException("invalid C3 v8 coverage-beam bounds");
        }

        long[] initialCoveredWords = index.words(initial);
        int initialCoveredCount = initial.cardinality();
        List<V8CoverageBeamState> beam = new ArrayList<>();
        beam.add(new V8CoverageBeamState(new int[0], initialCoveredWords, initialCoveredCount,
                Math.subtractExact(index.cellCount(), initialCoveredCount)));

        for (int ordinal = 0; ordinal < index.partitionCount(); ordinal++) {
            int candidateOrdinal = ordinal + 2;
            List<V8CoverageBeamState> nextStates = new ArrayList<>();
            for (V8CoverageBeamState state : beam) {
                // List.copyOf also rejects null elements from the callback.
                List<Integer> admissibleLibraryIndexes = List.copyOf(Objects.requireNonNull(
                        admissibility.admissible(candidateOrdinal, state.candidateIndexes().clone()),
                        "C3 v8 coverage-beam admissible candidates"));
                BitSet seenCandidates = new BitSet(index.partitionSize(ordinal));
                List<V8CoverageBeamExpansion> expansions = new ArrayList<>();
                for (int libraryIndex : admissibleLibraryIndexes) {
                    // Indexes must be in range and must not repeat within one state's admissible
                    // list. Either violation throws.
                    if (libraryIndex < 0
                            || libraryIndex >= index.partitionSize(ordinal)
                            || seenCandidates.get(libraryIndex)) {
                        throw new IllegalArgumentException("invalid C3 v8 coverage-beam candidate index");
                    }
                    seenCandidates.set(libraryIndex);
                    // Candidates that fail the coverage requirement at this layer are dropped
                    // before scoring.
                    if (!index.coversRequiredNow(ordinal, libraryIndex, state.coveredWords())) continue;
                    int gain = index.gain(ordinal, libraryIndex, state.coveredWords());
                    expansions.add(new V8CoverageBeamExpansion(libraryIndex, gain));
                }
                expansions.sort(Comparator.comparingInt(V8CoverageBeamExpansion::gain).reversed()
                        .thenComparingInt(V8CoverageBeamExpansion::candidateIndex));

                List<long[]> emittedCoverage = new ArrayList<>();
                int retainedExpansions = 0;
                // At most 8 children per parent state. A child whose resulting coverage equals one
                // already emitted from the same parent is skipped and does not use a slot.
                // Duplicates across different parents are kept.
                for (int expansionOrdinal = 0;
                     expansionOrdinal < expansions.size() && retainedExpansions < 8;
                     expansionOrdinal++) {
                    V8CoverageBeamExpansion expansion = expansions.get(expansionOrdinal);
                    long[] nextCoveredWords = index.coveredWith(ordinal, expansion.candidateIndex(),
                            state.coveredWords());
                    boolean duplicate = false;
                    for (long[] emitted : emittedCoverage) {
                        if (Arrays.equals(emitted, nextCoveredWords)) {
                            duplicate = true;
                            break;
                        }
                    }
                    if (duplicate) continue;

                    emittedCoverage.add(nextCoveredWords);
                    retainedExpansions++;
                    int[] nextCandidateIndexes = Arrays.copyOf(state.candidateIndexes(), ordinal + 1);
                    nextCandidateIndexes[ordinal] = expansion.candidateIndex();
                    // The count is kept by adding gains, so gain must count only newly covered
                    // cells.
                    int nextCoveredCount = Math.addExact(state.coveredCount(), expansion.gain());
                    int nextFutureResidual = Math.subtractExact(index.cellCount(), nextCoveredCount);
                    // Near the last layers, the plain residual is replaced by a lower-bound
                    // estimate. Only the second-to-last layer also passes the next layer's
                    // admissible list.
                    if (ordinal == index.partitionCount() - 2) {
                        nextFutureResidual = index.minimumResidualAfterNext(ordinal + 1, nextCoveredWords,
                                nextCoveredCount, List.copyOf(Objects.requireNonNull(
                                        admissibility.admissible(candidateOrdinal + 1, nextCandidateIndexes.clone()),
                                        "C3 v8 coverage-beam next admissible candidates")));
                    } else if (ordinal >= index.partitionCount() - 3) {
                        nextFutureResidual = index.minimumResidualAfterNext(ordinal + 1, nextCoveredWords,
                                nextCoveredCount);
                    }
                    nextStates.add(new V8CoverageBeamState(nextCandidateIndexes, nextCoveredWords,
                            nextCoveredCount, nextFutureResidual));
                }
            }
            // The beam is never empty here, because it is replaced only by a non-empty nextStates,
            // so getFirst() is well defined.
            if (nextStates.isEmpty()) {
                System.err.println("DTC_V8_COVERAGE_BEAM dead_ordinal=" + candidateOrdinal
                        + ";remaining=" + Math.subtractExact(index.cellCount(), beam.getFirst().coveredCount()));
                return Optional.empty();
            }
            // A total order: lower residual, then more covered cells, then lexicographic prefix,
            // then shorter prefix. Ties therefore never depend on insertion order.
            nextStates.sort((left, right) -> {
                int residual = Integer.compare(left.futureResidual(), right.futureResidual());
                if (residual != 0) return residual;
                int covered = Integer.compare(right.coveredCount(), left.coveredCount());
                if (covered != 0) return covered;
                for (int ordinalPrefix = 0;
                     ordinalPrefix < Math.min(left.candidateIndexes().length,
                             right.candidateIndexes().length);
                     ordinalPrefix++) {
                    int prefix = Integer.compare(left.candidateIndexes()[ordinalPrefix],
                            right.candidateIndexes()[ordinalPrefix]);
                    if (prefix != 0) return prefix;
                }
                return Integer.compare(left.candidateIndexes().length, right.candidateIndexes().length);
            });
            beam = new ArrayList<>(nextStates.subList(0, Math.min(beamWidth, nextStates.size())));
        }

        for (V8CoverageBeamState state : beam) {
            if (state.coveredCount() == index.cellCount()) {
                List<Integer> candidateIndexes = new ArrayList<>(state.candidateIndexes().length);
                for (int candidateIndex : state.candidateIndexes()) {
                    candidateIndexes.add(candidateIndex);
                }
                return Optional.of(List.copyOf(candidateIndexes));
            }
        }
        System.err.println("DTC_V8_COVERAGE_BEAM remaining="
                + Math.subtractExact(index.cellCount(), beam.getFirst().coveredCount()));
        return Optional.empty();
    }

}
