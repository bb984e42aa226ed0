package de.quavero.settlements.runtime.mission;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Decides when the radar hints at the remaining sleepers: once the objective has run for a while
 * without a sleeper kill. Every kill restarts the wait.
 */
final class MissionSleeperHintTracker {
    static final int QUIET_TICKS = 60 * 20;
    private final Map<UUID, Integer> lastActivity = new HashMap<>();

    synchronized void start(UUID missionUuid, int tick) {
        lastActivity.put(missionUuid, tick);
    }

    synchronized void recordKill(UUID missionUuid, int tick) {
        lastActivity.computeIfPresent(missionUuid, (ignored, previous) -> Math.max(previous, tick));
    }

    synchronized boolean visible(UUID missionUuid, int tick) {
        Integer since = lastActivity.get(missionUuid);
        return since != null && tick - since >= QUIET_TICKS;
    }

    synchronized void clear(UUID missionUuid) {
        lastActivity.remove(missionUuid);
    }

    synchronized void clear() {
        lastActivity.clear();
    }
}
