/*
 * Gives loot respawn its time base: the current active tick count from DtcTimeApi, clamped so it
 * is never negative, and respawn durations as whole multiples of B7Auftrag.tagTakte().
 */
package de.quavero.settlements.runtime.loot;

import de.ixvenia.dtccore.api.DtcTimeApi;
import de.quavero.settlements.runtime.mission.B7Auftrag;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

/** Runtime adapter for the DTC active-time API. */
final class LootRespawnClock {

    static final long ACTIVE_TICKS_PER_DTC_DAY = 72000L;

    private LootRespawnClock() {
    }

    static long now(ServerLevel level) {
        if (level == null) {
            throw new IllegalArgumentException("level");
        }
        return now(level.getServer());
    }

    static long now(MinecraftServer server) {
        if (server == null) {
            throw new IllegalArgumentException("server");
        }
        return Math.max(0L, DtcTimeApi.activeTicks(server));
    }

    /**
     * Rejects day counts of zero or below. multiplyExact throws ArithmeticException instead of
     * wrapping when the product leaves the long range.
     */
    static long durationForDays(int respawnDays) {
        if (respawnDays < 1) {
            throw new IllegalArgumentException("days must be positive");
        }
        return Math.multiplyExact(B7Auftrag.tagTakte(), respawnDays);
    }
}
