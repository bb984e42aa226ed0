/*
 * Rewrites a tracker mission entry for the safe-zone mission type using the latest radar snapshot.
 * It returns the given entry unchanged for any other type, for a null input, or when building the
 * new entry throws.
 */
package de.quavero.settlements.runtime.client;

import de.ixvenia.dtccore.api.MissionTrackerApi;
import de.quavero.settlements.runtime.network.RadarSnapshotPayload;

import java.util.Locale;

import net.minecraft.network.chat.Component;

public final class B7HaendlerKlient {
    private B7HaendlerKlient() {
    }

    public static MissionTrackerApi.ActiveMission mission(MissionTrackerApi.ActiveMission mission, RadarSnapshotPayload navigation) {
        try {
            if (mission == null || navigation == null || !"B7_SAFEZONE".equals(navigation.missionType())) {
                return mission;
            }
            var parts = navigation.primaryName().split("\\|");
            // The status body is filled only when primaryName splits on '|' into at least four
            // parts tagged B7SZ, whose next three parts become the status arguments; anything else
            // gives an empty body.
            var body = parts.length >= 4 && parts[0].equals("B7SZ") ? Component.translatable("gui.b7_settlements.b7_sz.status", parts[1], parts[2], parts[3]).getString() : "";
            return new MissionTrackerApi.ActiveMission(mission.id(), MissionTrackerApi.Kind.MISSION, "gui.b7_settlements.trader.mission.b7_safezone", "gui.b7_settlements.trader.mission_description.b7_safezone", "gui.b7_settlements.trader.mission_phase." + navigation.missionPhase().toLowerCase(Locale.ROOT), body, mission.tier(), 0, 0, 0, 0, mission.tracked());
        } catch (Throwable throwable) {
            return mission;
        }
    }
}
