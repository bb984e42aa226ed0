package de.quavero.settlements.runtime.mission;

import de.quavero.settlements.common.model.SleeperType;
import de.quavero.settlements.runtime.api.PoiRecord;
import de.quavero.settlements.runtime.api.WorldSleeperAnchor;
import de.quavero.settlements.runtime.index.SettlementIndexSavedData;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.server.MinecraftServer;

/**
 * Wakes a mission's sleeper groups once: on the first entry into a room, or when the player
 * approaches an outdoor group. A group counts as activated only when every one of its anchors has
 * spawned; each spawned anchor leaves a durable receipt in the index, so a retry finishes the
 * group without spawning an anchor twice.
 */
public final class SleeperActivationService {
    /** Indoor (untyped) and outdoor sleepers both belong to the mission objective. */
    public static boolean supportsMissionObjective(SleeperType type) {
        return type == null || type == SleeperType.OUTDOOR_SLEEPER;
    }

    /** Returns the number of anchors of the groups this call completed. */
    public int onFirstRoomEntry(MinecraftServer server, UUID poiUuid, UUID missionUuid, String roomId,
            Predicate<WorldSleeperAnchor> spawn) {
        SettlementIndexSavedData index = SettlementIndexSavedData.get(server);
        PoiRecord poi = index.poi(poiUuid).orElse(null);
        if (poi == null || roomId == null) return 0;
        List<WorldSleeperAnchor> inRoom = poi.sleeperAnchors().stream()
                .filter(anchor -> roomId.equals(anchor.roomId()) && supportsMissionObjective(anchor.sleeperType()))
                .toList();
        int activated = 0;
        for (String groupId : inRoom.stream().map(WorldSleeperAnchor::groupId).distinct().toList()) {
            activated += activate(index, poiUuid, missionUuid, groupId,
                    inRoom.stream().filter(anchor -> Objects.equals(groupId, anchor.groupId())).toList(), spawn);
        }
        return activated;
    }

    /** The guard must accept every anchor of the group, else nothing wakes and the group stays open. */
    public int onOutdoorApproach(MinecraftServer server, UUID poiUuid, UUID missionUuid, String groupId,
            Predicate<WorldSleeperAnchor> guard, Predicate<WorldSleeperAnchor> spawn) {
        SettlementIndexSavedData index = SettlementIndexSavedData.get(server);
        PoiRecord poi = index.poi(poiUuid).orElse(null);
        if (poi == null) return 0;
        List<WorldSleeperAnchor> group = poi.sleeperAnchors().stream()
                .filter(anchor -> Objects.equals(groupId, anchor.groupId())
                        && anchor.sleeperType() == SleeperType.OUTDOOR_SLEEPER)
                .toList();
        if (group.isEmpty() || !group.stream().allMatch(guard)) return 0;
        return activate(index, poiUuid, missionUuid, groupId, group, spawn);
    }

    public void finishMission(MinecraftServer server, UUID missionUuid) {
        SettlementIndexSavedData.get(server).clearMissionActivation(missionUuid);
    }

    private static int activate(SettlementIndexSavedData index, UUID poiUuid, UUID missionUuid, String groupId,
            List<WorldSleeperAnchor> anchors, Predicate<WorldSleeperAnchor> spawn) {
        if (groupId == null || groupId.isBlank() || !index.ownsObjectiveLease(poiUuid, missionUuid)
                || index.activatedSleeperGroups(missionUuid).contains(groupId)) {
            return 0;
        }
        boolean complete = true;
        for (WorldSleeperAnchor anchor : anchors) {
            if (index.hasSleeperAnchorReceipt(poiUuid, missionUuid, groupId, anchor.anchorId())) continue;
            if (spawn.test(anchor)) {
                index.recordSleeperAnchorReceipt(poiUuid, missionUuid, groupId, anchor.anchorId());
            } else {
                complete = false;
            }
        }
        if (!complete) return 0;
        index.activateSleeperGroups(missionUuid, List.of(groupId));
        return anchors.size();
    }
}
