package de.quavero.settlements.runtime.mission;

import de.ixvenia.dtccore.api.mission.MissionRewardLimits;
import de.quavero.settlements.runtime.api.MissionProgress;
import de.quavero.settlements.runtime.loot.LootNodeSavedData;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * The source side of enrolling a player whose mission was already running: which running mission
 * may be carried into the reward book, and the digest of everything that was observed for it.
 * An attempt belongs to one thread; a nested attempt makes the outer one stale.
 */
final class MissionPreEnrollmentSource {
    private static final ThreadLocal<Attempt> ACTIVE = new ThreadLocal<>();

    private MissionPreEnrollmentSource() {}

    static Attempt open() {
        Attempt attempt = new Attempt();
        ACTIVE.set(attempt);
        return attempt;
    }

    /** The player's own running mission, indexed in the same POI, not yet completed or counted. */
    static boolean eligible(UUID player, TraderMissionSavedData.ActiveMission mission, MissionProgress progress,
            boolean completed, boolean counted) {
        return mission != null && progress != null && mission.playerUuid().equals(player)
                && !mission.phase().terminal() && !progress.phase().terminal()
                && progress.questUuid().equals(mission.missionUuid())
                && progress.poiUuid().equals(mission.poiUuid())
                && !completed && !counted;
    }

    /** Loot of the POI is either untouched or belongs to this very mission. */
    static boolean acceptsLoot(TraderMissionSavedData.ActiveMission mission, MissionProgress progress,
            LootNodeSavedData.MissionLootContext context) {
        return context == null || context.missionUuid().equals(mission.missionUuid())
                && context.missionType().equals(mission.type()) && context.tier() == mission.tier();
    }

    static MissionRewardLimits.Bytes observation(TraderMissionSavedData.ActiveMission mission, MissionProgress progress,
            MissionRewardLimits.Bytes proof, long progressionRevision, LootNodeSavedData.MissionLootContext context,
            String moneyDigest, String itemsDigest) {
        String observed = mission.missionUuid() + "|" + mission.phase() + "|" + mission.revision() + "|" + progress.phase()
                + "|" + progress.revision() + "|" + proof + "|" + progressionRevision + "|" + context
                + "|" + moneyDigest + "|" + itemsDigest;
        try {
            return new MissionRewardLimits.Bytes(MessageDigest.getInstance("SHA-256").digest(observed.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    static final class Attempt implements AutoCloseable {
        private boolean closed;

        /** True while this attempt is the thread's open one and every condition holds. */
        boolean verify(BooleanSupplier condition) {
            return !closed && ACTIVE.get() == this && condition.getAsBoolean();
        }

        @Override
        public void close() {
            closed = true;
            if (ACTIVE.get() == this) ACTIVE.remove();
        }
    }
}
