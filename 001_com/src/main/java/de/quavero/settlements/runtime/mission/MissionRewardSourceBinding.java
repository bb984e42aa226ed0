package de.quavero.settlements.runtime.mission;

import de.ixvenia.dtccore.api.mission.MissionRewardLimits;
import de.ixvenia.dtccore.api.mission.MissionRewardReceipt;
import de.quavero.settlements.runtime.api.MissionProgress;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Binds a reward receipt to the trader mission it pays for: the mission id and a digest of the
 * terms the reward depends on (type, tier, trader, settlement, POI and money).
 */
final class MissionRewardSourceBinding {
    static final String NEW_MISSION = "b7_settlements:trader_mission";
    static final String PRE_ENROLLMENT = "b7_settlements:trader_mission_pre_enrollment";

    private MissionRewardSourceBinding() {}

    static MissionRewardReceipt.Binding newMission(TraderMissionSavedData.ActiveMission mission) {
        return new MissionRewardReceipt.Binding(NEW_MISSION, mission.missionUuid(), digest(mission));
    }

    static MissionRewardReceipt.Binding preEnrollment(TraderMissionSavedData.ActiveMission mission) {
        return new MissionRewardReceipt.Binding(PRE_ENROLLMENT, mission.missionUuid(), digest(mission));
    }

    static boolean matches(MissionRewardReceipt.Binding binding, TraderMissionSavedData.ActiveMission mission) {
        return binding != null && mission != null
                && (NEW_MISSION.equals(binding.source()) || PRE_ENROLLMENT.equals(binding.source()))
                && mission.missionUuid().equals(binding.mission())
                && digest(mission).equals(binding.digest());
    }

    /** True when the player has no running mission whose reward the book would have to take over. */
    static boolean noUnresolvedMission(TraderMissionSavedData.ActiveMission mission, MissionProgress progress) {
        return (mission == null || mission.phase().terminal()) && (progress == null || progress.phase().terminal());
    }

    private static MissionRewardLimits.Bytes digest(TraderMissionSavedData.ActiveMission mission) {
        String terms = mission.missionUuid() + "|" + mission.type() + "|" + mission.tier() + "|" + mission.traderUuid()
                + "|" + mission.settlementUuid() + "|" + mission.poiUuid() + "|" + mission.moneyReward();
        try {
            return new MissionRewardLimits.Bytes(MessageDigest.getInstance("SHA-256").digest(terms.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }
}
