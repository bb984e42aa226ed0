/*
 * Shows a quest flow against the settlements API: find and reserve a fetch POI, activate a satchel
 * mission on it, then finish that mission for a player. Each entry point first requires the server
 * thread and throws otherwise. Activation and finishing each build a fresh
 * QuestSatchelMissionService.
 */
package de.quavero.settlements.runtime.api.example;

import de.quavero.settlements.runtime.api.DtcSettlementsApi;
import de.quavero.settlements.runtime.api.FetchAssignment;
import de.quavero.settlements.runtime.api.PoiRecord;
import de.quavero.settlements.runtime.api.SettlementApi;
import de.quavero.settlements.runtime.mission.QuestSatchelMissionService;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public final class QuestIntegrationExample {
    private QuestIntegrationExample() {
    }

    public static Optional<PoiRecord> reserveNearestFetchPoi(ServerLevel level, BlockPos origin, int radius, int requiredLootTier, UUID questId) {
        requireServerThread(level);
        SettlementApi api = DtcSettlementsApi.get(level.getServer());
        // Streams are lazy, so reservePoi runs only on POIs that passed the tier check and only
        // until one reservation succeeds. A POI whose reservation fails is skipped, and an empty
        // result means no POI could be reserved.
        return api.findMissionPoisAround(level, origin, radius, requiredLootTier).stream()
                .filter(poi -> poi.fetchCandidates().stream().anyMatch(candidate -> candidate.supportsTier(requiredLootTier)))
                .filter(poi -> api.reservePoi(poi.poiUuid(), questId))
                .findFirst();
    }

    public static Optional<FetchAssignment> activateFetch(ServerLevel level, PoiRecord poi, UUID questId, int requiredLootTier) {
        requireServerThread(level);
        // The candidate predicate accepts every candidate.
        return new QuestSatchelMissionService().activate(level, poi.poiUuid(), questId, requiredLootTier, candidate -> true);
    }

    public static boolean finishFetch(ServerLevel level, UUID playerId, UUID missionId) {
        requireServerThread(level);
        return new QuestSatchelMissionService().finish(level, playerId, missionId);
    }

    /**
     * Compares the calling thread with the server thread and throws IllegalStateException on a
     * mismatch, so calls from worker threads fail before any API state is touched.
     */
    private static void requireServerThread(ServerLevel level) {
        if (!level.getServer().isSameThread()) {
            throw new IllegalStateException("DTC quest integration calls must run on the server thread");
        }
    }
}
