package com.ixnovik.cities.leisure.construction;

/**
 * Tracks whether the cabin's loot has already been rolled, so that it is
 * handed out only once. The flag can be read and restored from saved data.
 */
final class CraneCabinLootState {

    enum Step {
        NONE,
        CLAIM_EXPLICIT,
        ROLL_NATURAL
    }

    private boolean rolled;

    boolean rolled() {
        return rolled;
    }

    void restore(boolean rolled) {
        this.rolled = rolled;
    }

    /**
     * Spectators and creative players never count as looting players.
     */
    static boolean lootingPlayer(boolean hasLootingPlayer, boolean spectator, boolean creative) {
        return hasLootingPlayer && !spectator && !creative;
    }

    /**
     * Once rolled, every later call returns NONE. A pending explicit table is claimed even with no
     * player or randomizing. The flag is set before returning, so a repeated unpack yields NONE.
     */
    Step onUnpack(boolean hasPendingTable, boolean naturallyGenerated,
                  boolean canRandomize, boolean playerOpening) {
        if (rolled) {
            return Step.NONE;
        }
        if (hasPendingTable) {
            rolled = true;
            return Step.CLAIM_EXPLICIT;
        }
        if (naturallyGenerated && canRandomize && playerOpening) {
            rolled = true;
            return Step.ROLL_NATURAL;
        }
        return Step.NONE;
    }
}
