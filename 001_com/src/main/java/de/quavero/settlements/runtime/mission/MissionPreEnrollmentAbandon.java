package de.quavero.settlements.runtime.mission;

import de.quavero.settlements.runtime.api.MissionProgress;

import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * Abandoning a mission that started before the player's reward book existed. Only a mission whose
 * objective is not finished may be dropped this way; once its reward is due it is held instead.
 * The abandon runs as guard, prepare, guard, commit inside one thread-owned attempt.
 */
final class MissionPreEnrollmentAbandon {
    private static final ThreadLocal<Attempt> ACTIVE = new ThreadLocal<>();

    private MissionPreEnrollmentAbandon() {}

    static Attempt open() {
        Attempt attempt = new Attempt();
        ACTIVE.set(attempt);
        return attempt;
    }

    /** The objective is still open: travelling to the rally point or working on it. */
    static boolean incomplete(TraderMissionSavedData.ActiveMission mission) {
        return mission != null && (mission.phase() == TraderMissionSavedData.Phase.TRAVEL_TO_RALLY
                || mission.phase() == TraderMissionSavedData.Phase.OBJECTIVE_ACTIVE);
    }

    static boolean eligible(UUID player, TraderMissionSavedData.ActiveMission mission, MissionProgress progress) {
        return mission != null && progress != null && mission.playerUuid().equals(player) && incomplete(mission)
                && progress.questUuid().equals(mission.missionUuid());
    }

    static final class Attempt implements AutoCloseable {
        private boolean closed;

        boolean current() {
            return !closed && ACTIVE.get() == this;
        }

        /** Runs prepare and commit only while the guard holds before each of them. */
        boolean complete(BooleanSupplier guard, BooleanSupplier prepare, BooleanSupplier commit) {
            return current() && guard.getAsBoolean() && prepare.getAsBoolean()
                    && current() && guard.getAsBoolean() && commit.getAsBoolean();
        }

        @Override
        public void close() {
            closed = true;
            if (ACTIVE.get() == this) ACTIVE.remove();
        }
    }
}
