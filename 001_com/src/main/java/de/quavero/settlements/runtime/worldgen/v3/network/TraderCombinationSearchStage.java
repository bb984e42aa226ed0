package de.quavero.settlements.runtime.worldgen.v3.network;

/** One window of the trader-combination search: its cumulative end, what it validated and how it ended. */
public record TraderCombinationSearchStage(int index, long windowEnd, long validatedCombinations,
                                          boolean reachedTotal, boolean accepted) {
}
