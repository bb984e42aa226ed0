package de.quavero.settlements.runtime.mission;

import de.quavero.settlements.runtime.api.BlockBox;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.BlockPos;

/**
 * Tracks how long a player has been outside the mission property. Leaving the area starts a grace
 * countdown; once it runs out the mission is abandoned. Returning inside resets it.
 */
public final class MissionBoundaryTracker {
    private final Map<UUID, Long> outsideSince = new HashMap<>();
    private final Map<UUID, Integer> graceSeconds = new HashMap<>();

    /** Records the player's position and reports the countdown state. */
    public synchronized Status update(UUID missionUuid, String dimension, BlockBox area,
            String currentDimension, BlockPos position, int grace) {
        AreaState state = B7Auftrag.gebiet(dimension, area, currentDimension, position);
        graceSeconds.put(missionUuid, grace);
        if (state == AreaState.INSIDE) {
            outsideSince.remove(missionUuid);
            return new Status(state, grace, false);
        }
        long now = System.nanoTime();
        long since = outsideSince.computeIfAbsent(missionUuid, ignored -> now);
        int remaining = remaining(grace, since, now);
        return new Status(state, remaining, remaining <= 0);
    }

    /** The state for display, without changing the countdown. */
    public synchronized Status view(UUID missionUuid, String dimension, BlockBox area,
            String currentDimension, BlockPos position) {
        AreaState state = B7Auftrag.gebiet(dimension, area, currentDimension, position);
        int grace = graceSeconds.getOrDefault(missionUuid, 0);
        Long since = outsideSince.get(missionUuid);
        if (state == AreaState.INSIDE || since == null) return new Status(state, grace, false);
        int remaining = remaining(grace, since, System.nanoTime());
        return new Status(state, remaining, remaining <= 0);
    }

    public synchronized void clear(UUID missionUuid) {
        outsideSince.remove(missionUuid);
        graceSeconds.remove(missionUuid);
    }

    public synchronized void clear() {
        outsideSince.clear();
        graceSeconds.clear();
    }

    private static int remaining(int grace, long since, long now) {
        return grace - (int) ((now - since) / 1_000_000_000L);
    }

    /** Where the player stands relative to the area; the id is what the radar payload carries. */
    public enum AreaState {
        NONE(0),
        INSIDE(1),
        NEAR_OUTSIDE(2),
        FAR_OUTSIDE(3);

        private final int networkId;

        AreaState(int networkId) {
            this.networkId = networkId;
        }

        public int networkId() {
            return networkId;
        }
    }

    public record Status(AreaState state, int remainingSeconds, boolean shouldAbandon) {
        public static Status none() {
            return new Status(AreaState.NONE, 0, false);
        }
    }
}
