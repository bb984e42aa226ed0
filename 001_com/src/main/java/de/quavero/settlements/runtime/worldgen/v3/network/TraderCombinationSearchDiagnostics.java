/*
 * Immutable result record of one trader-combination search that holds its counters, flags, timing
 * and optional failure text; only the two list components are normalised, and every other
 * component is stored exactly as passed, nulls included.
 */
package de.quavero.settlements.runtime.worldgen.v3.network;

import java.util.List;

/** What one trader-combination search looked at and spent; allocatedBytes is -1 where unmeasured. */
public record TraderCombinationSearchDiagnostics(List<TraderCombinationSearchStage> stages, int arity,
                                                 List<Integer> candidateCounts, long fullGraphCandidates,
                                                 long fullGraphPairs, long compatiblePairs, long possibleCombinations,
                                                 long compatibleCombinations, long prePrunedCombinations,
                                                 long exactCheckedCombinations, long cacheHits,
                                                 boolean completeCheapGraphBuilt, boolean searchComplete,
                                                 boolean artificialTopK, long elapsedNanos, long allocatedBytes,
                                                 String failureReason) {
    public TraderCombinationSearchDiagnostics {
        // List.copyOf turns both lists into unmodifiable snapshots that later caller changes
        // cannot reach; a null list or a null element throws NullPointerException.
        stages = List.copyOf(stages);
        candidateCounts = List.copyOf(candidateCounts);
    }
}
