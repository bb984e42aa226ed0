/*
 * A fetch candidate in the world, with selection weight, group, room, inclusive tier range and
 * fallback priority.
 */
package de.quavero.settlements.runtime.api;

public record WorldFetchCandidate(String candidateId, String candidateGroup, WorldPoint position, String facing,
                                  double weight, String roomId, int minimumTier, int maximumTier,
                                  int fallbackPriority) {
    public boolean supportsTier(int tier) {
        return tier >= minimumTier && tier <= maximumTier;
    }
}
