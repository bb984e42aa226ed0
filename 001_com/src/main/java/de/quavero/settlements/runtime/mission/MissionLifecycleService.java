/*
 * Moves a mission's stored progress along a fixed chain of phases: offered, started, rally active,
 * objective active, return required, then completed. It can also end a mission early as failed or
 * abandoned. Every phase change goes through the saved index's transitionMission with an expected
 * phase and a target phase, so each public step names the one phase it starts from. Completing,
 * failing and abandoning first restore the blocks held under the mission's lease ids.
 */
package de.quavero.settlements.runtime.mission;

import de.quavero.settlements.runtime.api.MissionPhase;
import de.quavero.settlements.runtime.api.MissionProgress;
import de.quavero.settlements.runtime.index.SettlementIndexSavedData;
import de.quavero.settlements.runtime.registry.RuntimeBlocks;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;

public final class MissionLifecycleService {

    /**
     * Restores ordinary temporary blocks by lease id; the no-argument constructor makes its own
     * instance.
     */
    private final TemporaryBlockStateService temporaryBlocks;

    public MissionLifecycleService() {
        this(new TemporaryBlockStateService());
    }

    public MissionLifecycleService(TemporaryBlockStateService temporaryBlocks) {
        this.temporaryBlocks = temporaryBlocks;
    }

    /**
     * The result comes straight from the saved index; no checks are added here.
     */
    public Optional<MissionProgress> offer(ServerLevel level, UUID missionStateUuid, UUID poiUuid, String missionType) {
        return SettlementIndexSavedData.get(level.getServer())
                .offerMission(missionStateUuid, poiUuid, missionType);
    }

    public boolean start(ServerLevel level, UUID missionStateUuid) {
        return transition(level, missionStateUuid, MissionPhase.OFFERED, MissionPhase.STARTED);
    }

    public boolean activateRally(ServerLevel level, UUID missionStateUuid) {
        return transition(level, missionStateUuid, MissionPhase.STARTED, MissionPhase.RALLY_ACTIVE);
    }

    public boolean beginObjective(ServerLevel level, UUID missionStateUuid) {
        return transition(level, missionStateUuid, MissionPhase.RALLY_ACTIVE, MissionPhase.OBJECTIVE_ACTIVE);
    }

    public boolean completeObjective(ServerLevel level, UUID missionStateUuid) {
        return transition(level, missionStateUuid, MissionPhase.OBJECTIVE_ACTIVE, MissionPhase.RETURN_REQUIRED);
    }

    public boolean claimCompletion(ServerLevel level, UUID missionStateUuid) {
        return finish(level, missionStateUuid, MissionPhase.RETURN_REQUIRED, MissionPhase.COMPLETED);
    }

    public boolean fail(ServerLevel level, UUID missionStateUuid) {
        return terminate(level, missionStateUuid, MissionPhase.FAILED);
    }

    public boolean abandon(ServerLevel level, UUID missionStateUuid) {
        return terminate(level, missionStateUuid, MissionPhase.ABANDONED);
    }

    /**
     * Restores the mission's blocks without changing its phase. Returns false off the server
     * thread, for null, and once the phase is RETURN_REQUIRED or COMPLETED. The == compares
     * references, so an equal copy or a newer stored record returns false without touching blocks.
     */
    boolean preparePreEnrollmentAbandon(ServerLevel level, MissionProgress expected) {
        if (!level.getServer().isSameThread()
                || expected == null
                || expected.phase() == MissionPhase.RETURN_REQUIRED
                || expected.phase() == MissionPhase.COMPLETED) {
            return false;
        }
        var data = SettlementIndexSavedData.get(level.getServer());
        var current = data.missionProgress(expected.questUuid()).orElse(null);
        return current == expected && cleanup(level, expected.questUuid());
    }

    public Optional<MissionProgress> progress(ServerLevel level, UUID missionStateUuid) {
        return SettlementIndexSavedData.get(level.getServer()).missionProgress(missionStateUuid);
    }

    private boolean transition(
            ServerLevel level,
            UUID missionStateUuid,
            MissionPhase expected,
            MissionPhase target) {
        return SettlementIndexSavedData.get(level.getServer())
                .transitionMission(missionStateUuid, expected, target);
    }

    private boolean finish(
            ServerLevel level,
            UUID missionStateUuid,
            MissionPhase expected,
            MissionPhase target) {
        // Blocks are restored only once the stored phase matches. If restoring fails, the
        // transition is not attempted and the phase stays as it was.
        var progress = SettlementIndexSavedData.get(level.getServer())
                .missionProgress(missionStateUuid).orElse(null);
        // For a mission still in OBJECTIVE_ACTIVE, for example, the phase check fails, so nothing
        // is restored and false is returned.
        return progress != null
                && progress.phase() == expected
                && cleanup(level, missionStateUuid)
                && transition(level, missionStateUuid, expected, target);
    }

    /**
     * Accepts any non-terminal phase and passes the phase just read as the expected phase of the
     * transition. A terminal mission returns false before any cleanup.
     */
    private boolean terminate(ServerLevel level, UUID missionStateUuid, MissionPhase target) {
        var data = SettlementIndexSavedData.get(level.getServer());
        var progress = data.missionProgress(missionStateUuid).orElse(null);
        return progress != null
                && !progress.phase().terminal()
                && cleanup(level, missionStateUuid)
                && data.transitionMission(missionStateUuid, progress.phase(), target);
    }

    private boolean cleanup(ServerLevel level, UUID missionStateUuid) {
        var data = SettlementIndexSavedData.get(level.getServer());
        // When the progress or its POI cannot be found, poi is null and is handed to the
        // wilderness check as is.
        var poi = data.missionProgress(missionStateUuid)
                .flatMap(progress -> data.poi(progress.poiUuid()))
                .orElse(null);
        // Wilderness sites restore only the rally sign lease, naming the rally sign block; the
        // satchel lease is left alone on this path.
        if (BuriedSearchSite.wilderness(poi)) {
            return WildernessTemporaryBlocks.restore(
                    level,
                    RallySignMissionService.leaseId(missionStateUuid),
                    RuntimeBlocks.RALLY_SIGN.get());
        }
        // Because of the short-circuit, the satchel lease is restored only after the rally sign
        // lease restored successfully; otherwise cleanup returns false with the satchel blocks
        // still in place.
        return temporaryBlocks.restore(level, RallySignMissionService.leaseId(missionStateUuid))
                && temporaryBlocks.restore(level, QuestSatchelMissionService.leaseId(missionStateUuid));
    }
}
