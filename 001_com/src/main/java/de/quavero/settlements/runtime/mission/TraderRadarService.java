/*
 * Builds a per-player radar snapshot from the player's active trader mission, completed-mission
 * history, trader markers and any active trade route, and pushes it to the client as a
 * RadarSnapshotPayload. send builds the content through snapshot and compares it with the last
 * content sent to that player, kept in lastSent, so unchanged content produces no packet. The
 * force flag and B7Haendler.radarErneuern can override that check. snapshot falls back from a
 * mission to the responsible trader marker when the mission's route can't be confirmed, and
 * objectiveTarget picks the point the radar guides toward. clear drops cached content so the next
 * send for that player always goes out.
 */
package de.quavero.settlements.runtime.mission;

import de.quavero.settlements.runtime.DtcSettlements;
import de.quavero.settlements.runtime.api.FetchAssignment;
import de.quavero.settlements.runtime.api.WorldPoint;
import de.quavero.settlements.runtime.index.SettlementIndexSavedData;
import de.quavero.settlements.runtime.network.RadarSnapshotPayload;
import de.quavero.settlements.runtime.progression.TraderProgressionService;
import de.quavero.settlements.runtime.safezone.B7Haendler;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public final class TraderRadarService {
    /**
     * Static, so every instance shares it; each sent payload takes the next value from
     * incrementAndGet, and revisions grow across all players.
     */
    private static final AtomicLong NEXT_REVISION = new AtomicLong(System.nanoTime());
    /**
     * Last content sent per player UUID, compared by record equality to suppress duplicate
     * packets.
     */
    private final Map<UUID, SnapshotContent> lastSent = new HashMap<>();

    public void send(ServerPlayer player, boolean force) {
        send(player, force, null);
    }

    void send(ServerPlayer player, boolean force, MissionObjectiveSnapshot missionSnapshot) {
        // Returns without touching the cache when the player has no connection or the client has
        // no radar payload channel, so no packet is built for a client that cannot receive it.
        if (player.connection == null || !NetworkRegistry.hasChannel(player.connection, RadarSnapshotPayload.TYPE.id())) {
            return;
        }
        // Built before the equality check because the comparison needs the fresh content.
        SnapshotContent content = snapshot(player, missionSnapshot);
        // Skips only when not forced, B7Haendler.radarErneuern returns false, and the content
        // equals the cached entry; a missing entry compares unequal to a record, so the first send
        // always goes out.
        if (!force && !B7Haendler.radarErneuern(player) && content.equals(lastSent.get(player.getUUID()))) {
            return;
        }
        // The cache is updated before sending, so the next call compares against what is about to
        // go out.
        lastSent.put(player.getUUID(), content);
        // A revision is drawn only for packets actually sent, and the payload passes through
        // B7Haendler.radar before reaching the player.
        PacketDistributor.sendToPlayer(player, B7Haendler.radar(content.payload(NEXT_REVISION.incrementAndGet()), player));
    }

    public void clear(ServerPlayer player) {
        lastSent.remove(player.getUUID());
    }

    public void clear() {
        lastSent.clear();
    }

    public void refreshAll(MinecraftServer server) {
        // Unforced, so players whose snapshot is unchanged receive nothing.
        server.getPlayerList().getPlayers().forEach(player -> send(player, false));
    }

    int cachedSnapshotCount() {
        return lastSent.size();
    }

    private SnapshotContent snapshot(ServerPlayer player, MissionObjectiveSnapshot missionSnapshot) {
        var server = player.level().getServer();
        var missions = TraderMissionSavedData.get(server);
        TraderMissionSavedData.ActiveMission mission = missions.active(player.getUUID());
        List<TraderMissionSavedData.CompletedMission> history = missions.completedMissionHistory(player.getUUID());
        // With an active mission the marker is the one for the mission's settlement; otherwise it
        // is the responsible trader's marker.
        var marker = mission == null
                ? DtcSettlements.progression().responsibleTraderMarker(player).orElse(null)
                : DtcSettlements.progression().markerForSettlement(player, mission.settlementUuid()).orElse(null);
        if (mission != null) {
            int tier = mission.tier();
            UUID settlementUuid = mission.settlementUuid();
            UUID traderUuid = mission.traderUuid();
            // Empty when there is no macro plan chain or the chain has no trader for this tier,
            // settlement and trader UUID.
            var route = SettlementIndexSavedData.get(server).macroPlanTraderChain().flatMap(chain ->
                    chain.trader(tier, settlementUuid, traderUuid));
            // The mission is dropped from the radar unless a marker exists and the route entry
            // matches the mission's tier, trader UUID and the marker's position. The radar then
            // falls back to the responsible trader marker, as if no mission were active.
            if (marker == null || route.isEmpty()
                    || route.orElseThrow().tier() != mission.tier()
                    || !route.orElseThrow().traderEntityUuid().equals(mission.traderUuid())
                    || !route.orElseThrow().anchor().position().equals(marker.position())) {
                mission = null;
                marker = DtcSettlements.progression().responsibleTraderMarker(player).orElse(null);
            }
        }
        MarkerData traderMarker = marker == null ? null : marker(marker);
        // A mission in a terminal phase is not shown as present, but its revision still goes out
        // below.
        boolean missionPresent = mission != null && !mission.phase().terminal();
        MarkerData primaryMarker = traderMarker;
        // Defaults sent when nothing is active: empty strings, zero tier, mask and target kind,
        // and a none boundary status.
        String missionId = "";
        String missionType = "";
        int missionTier = 0;
        String missionPhase = "";
        int objectiveMask = 0;
        MissionBoundaryTracker.Status boundary = MissionBoundaryTracker.Status.none();
        int objectiveTargetKind = 0;
        // A trade route is looked up only without a live mission. When found, it replaces the
        // trader marker as primary and is reported as a TRADE_ROUTE mission keyed by the route
        // marker's target key.
        MarkerData routeMarker = missionPresent ? null
                : DtcSettlements.progression().activeRouteMarker(player).map(TraderRadarService::marker).orElse(null);
        if (routeMarker != null) {
            primaryMarker = routeMarker;
            traderMarker = null;
            missionPresent = true;
            missionId = routeMarker.targetKey();
            missionType = "TRADE_ROUTE";
            missionTier = routeMarker.tier();
            missionPhase = "TRADE_ROUTE";
        }
        // routeMarker is set only when no live mission exists, so this branch and the route branch
        // never both apply.
        if (missionPresent && mission != null && !mission.phase().terminal()) {
            missionId = mission.missionUuid().toString();
            missionType = mission.type();
            missionTier = mission.tier();
            missionPhase = mission.phase().name();
            objectiveMask = objectiveMask(mission);
            boundary = DtcSettlements.missionBoard().boundaryStatus(player, mission);
            // In TRAVEL_TO_RALLY the primary marker points at the mission's stored target
            // coordinates. Other non-terminal phases, except OBJECTIVE_ACTIVE, keep the trader
            // marker as primary.
            if (mission.phase() == TraderMissionSavedData.Phase.TRAVEL_TO_RALLY) {
                primaryMarker = new MarkerData(missionKey(mission, "rally"), mission.poiName(), "RALLY",
                        mission.tier(), new WorldPoint(mission.targetDimension(), mission.targetX(), mission.targetY(), mission.targetZ()));
            } else if (mission.phase() == TraderMissionSavedData.Phase.OBJECTIVE_ACTIVE) {
                ObjectiveTarget objectiveTarget = objectiveTarget(player, mission, missionSnapshot);
                // The target kind is part of the marker key, so a switch from sleeper hint (1) to
                // living target (2) gives the client a different key.
                primaryMarker = new MarkerData(missionKey(mission, "objective/" + objectiveTarget.kind()), mission.poiName(), "OBJECTIVE",
                        mission.tier(), objectiveTarget.position());
                objectiveTargetKind = objectiveTarget.kind();
            }
        }
        // Keeps at most the last 16 entries of the list and reverses them, so the list's final
        // entry comes first; 20 entries give subList(4, 20), sent as 19 down to 4.
        List<RadarSnapshotPayload.CompletedMissionView> completedMissions = history.subList(Math.max(0, history.size() - 16), history.size()).reversed().stream()
                .map(value -> new RadarSnapshotPayload.CompletedMissionView(value.missionUuid().toString(), value.type(),
                        value.tier(), value.poiName()))
                .toList();
        // Negative remaining seconds are clamped to 0, and the state revision is 0 whenever
        // mission is null, including when it was dropped above.
        return new SnapshotContent(traderMarker, missionPresent, missionId, missionType, missionTier, missionPhase,
                objectiveMask, boundary.state().networkId(), Math.max(0, boundary.remainingSeconds()), objectiveTargetKind,
                primaryMarker, mission == null ? 0L : mission.revision(), completedMissions);
    }

    private static MarkerData marker(TraderProgressionService.MarkerView value) {
        return new MarkerData(value.targetKey(), value.name(), value.symbol(), value.tier(), value.position());
    }

    private static String missionKey(TraderMissionSavedData.ActiveMission mission, String layer) {
        // A mission with UUID U and layer rally gives b7_settlements:mission/U/rally.
        return "b7_settlements:mission/" + mission.missionUuid() + "/" + layer;
    }

    /**
     * Bit 1 marks a pending clear, bit 2 a pending fetch and bit 4 a pending generator.
     * BURIED_SUPPLIES sets bit 2 directly and may set it again through needsFetch; OR-ing the same
     * bit twice leaves the mask unchanged.
     */
    private static int objectiveMask(TraderMissionSavedData.ActiveMission mission) {
        int mask = 0;
        if ("BURIED_SUPPLIES".equals(mission.type()) && !mission.fetchDone()) {
            mask |= 2;
        }
        if (TraderMissionBoardService.needsClear(mission.type()) && !mission.clearDone()) {
            mask |= 1;
        }
        if (TraderMissionBoardService.needsFetch(mission.type()) && !mission.fetchDone()) {
            mask |= 2;
        }
        if (mission.type().equals("GENERATOR_AND_CLEAR") && !mission.generatorDone()) {
            mask |= 4;
        }
        return mask;
    }

    /**
     * Tries targets in priority order and returns the first found: buried cache (0), nearest
     * living entity in the POI (2), nearest unactivated sleeper anchor while the hint is visible
     * (1), fetch assignment (0), generator (0), mission-bounds center (3 while a clear is pending,
     * else 0), then the mission's stored target (0).
     */
    private static ObjectiveTarget objectiveTarget(ServerPlayer player, TraderMissionSavedData.ActiveMission mission,
            MissionObjectiveSnapshot missionSnapshot) {
        if ("BURIED_SUPPLIES".equals(mission.type()) && !mission.fetchDone()) {
            var burial = BuriedMissionService.target(player, mission);
            if (burial != null) {
                return new ObjectiveTarget(burial, 0);
            }
        }
        var missionIndex = SettlementIndexSavedData.get(player.level().getServer());
        var poi = missionIndex.poi(mission.poiUuid()).orElse(null);
        MissionObjectiveSnapshot snapshot = missionSnapshot;
        // A caller-supplied snapshot is discarded unless it matches the player's level, mission
        // and POI.
        if (snapshot != null && !snapshot.matches(player.serverLevel(), mission.missionUuid(), mission.poiUuid())) {
            snapshot = null;
        }
        if (poi != null && TraderMissionBoardService.needsClear(mission.type()) && !mission.clearDone()) {
            // Living targets are scanned only when the POI lies in the player's current dimension,
            // compared as the dimension's location string.
            if (poi.dimension().equals(player.level().dimension().location().toString())) {
                if (snapshot == null) {
                    // Captured only when needed; the captured snapshot is reused below for the
                    // activated sleeper groups.
                    snapshot = MissionObjectiveSnapshot.capture(player.serverLevel(), mission.missionUuid(), poi,
                            missionIndex.activatedSleeperGroups(mission.missionUuid()));
                }
                // Picks the living entity closest to the player by squared distance; null when
                // none is found.
                var priority = snapshot.nearestLivingInProperty(target -> target.distanceToSqr(player));
                if (priority != null) {
                    var position = priority.blockPosition();
                    return new ObjectiveTarget(new WorldPoint(poi.dimension(), position.getX(), position.getY(), position.getZ()), 2);
                }
            }
            if (DtcSettlements.missionBoard().sleeperHintVisible(mission, player.level().getServer().getTickCount())) {
                // Uses the snapshot's activated groups when a snapshot exists, else reads them
                // from the index, as when the POI is in another dimension.
                var active = snapshot == null ? missionIndex.activatedSleeperGroups(mission.missionUuid())
                        : snapshot.activatedGroups();
                // Only anchors whose group hasn't been activated count, and the one with the
                // smallest squared block distance to the player wins.
                var sleeper = poi.sleeperAnchors().stream()
                        .filter(anchor -> !active.contains(anchor.groupId()))
                        .min(Comparator.comparingDouble(anchor -> anchor.blockPosition().blockPos().distSqr(player.blockPosition())))
                        .orElse(null);
                if (sleeper != null) {
                    return new ObjectiveTarget(sleeper.blockPosition(), 1);
                }
            }
        }
        // Any FETCH_ type or CLEAR_AND_FETCH points at the fetch assignment while the fetch is
        // pending; without an assignment it falls through to the later cases.
        if ((mission.type().startsWith("FETCH_") || mission.type().equals("CLEAR_AND_FETCH"))
                && !mission.fetchDone()) {
            var fetch = missionIndex.fetchAssignment(mission.missionUuid()).orElse(null);
            if (fetch != null) {
                return assignedFetchTarget(fetch);
            }
        }
        if (mission.type().equals("GENERATOR_AND_CLEAR") && !mission.generatorDone()) {
            var generator = TraderMissionBoardService.generatorPosition(poi);
            if (generator != null) {
                return new ObjectiveTarget(generator, 0);
            }
        }
        if (poi != null) {
            var bounds = poi.missionBounds().center();
            // Kind 3 marks the area center as a target whose clear is still pending.
            int target = TraderMissionBoardService.needsClear(mission.type()) && !mission.clearDone() ? 3 : 0;
            return new ObjectiveTarget(new WorldPoint(poi.dimension(), bounds.getX(), bounds.getY(), bounds.getZ()), target);
        }
        // Reached only when the index has no POI for the mission.
        return new ObjectiveTarget(new WorldPoint(mission.targetDimension(), mission.targetX(), mission.targetY(), mission.targetZ()), 0);
    }

    static ObjectiveTarget assignedFetchTarget(FetchAssignment assignment) {
        return new ObjectiveTarget(assignment.position(), 0);
    }

    /**
     * Kinds used here: 0 plain point, 1 sleeper anchor, 2 living entity, 3 area center with a
     * pending clear; sent as objectiveTargetKind.
     */
    record ObjectiveTarget(WorldPoint position, int kind) {
    }

    private record MarkerData(String targetKey, String name, String symbol, int tier, WorldPoint position) {
    }

    /**
     * send detects changes through record equality over all components, including the
     * completed-mission list; the revision is passed only to payload, so unchanged content still
     * compares equal.
     */
    private record SnapshotContent(MarkerData trader, boolean missionPresent, String missionId, String missionType,
            int missionTier, String missionPhase, int objectiveMask, int areaState, int areaSeconds,
            int objectiveTargetKind, MarkerData primary, long stateRevision,
            List<RadarSnapshotPayload.CompletedMissionView> completedMissions) {
        /**
         * Flattens both markers into scalar fields; a null marker or position becomes empty
         * strings and zeros, so no null reaches the payload.
         */
        RadarSnapshotPayload payload(long revision) {
            WorldPoint traderPosition = trader == null ? null : trader.position();
            WorldPoint missionPosition = primary == null ? null : primary.position();
            return new RadarSnapshotPayload(revision,
                    trader == null ? "" : trader.targetKey(), trader == null ? "" : trader.name(),
                    trader == null ? "" : trader.symbol(), trader == null ? 0 : trader.tier(),
                    traderPosition == null ? "" : traderPosition.dimension(),
                    traderPosition == null ? 0 : traderPosition.x(), traderPosition == null ? 0 : traderPosition.y(),
                    traderPosition == null ? 0 : traderPosition.z(), missionPresent, missionId, missionType, missionTier,
                    missionPhase, objectiveMask, areaState, areaSeconds, objectiveTargetKind,
                    primary == null ? "" : primary.targetKey(), primary == null ? "" : primary.name(),
                    primary == null ? "" : primary.symbol(), primary == null ? 0 : primary.tier(),
                    missionPosition == null ? "" : missionPosition.dimension(),
                    missionPosition == null ? 0 : missionPosition.x(), missionPosition == null ? 0 : missionPosition.y(),
                    missionPosition == null ? 0 : missionPosition.z(), completedMissions);
        }
    }
}
