/*
 * Drives the server side of a buried-supplies mission. It sets up a search run and plants the
 * satchel at a target picked from the mission UUID, then draws and describes the current ring. It
 * lets the player collect the satchel, and it tears the run down on finish or during periodic
 * cleanup. Every entry point first re-checks through current() that the player and the exact
 * mission object are still live. Placed blocks are tied to a per-run lease key, so restoring by
 * that key undoes them. Settlement POIs use the plain temporary-block service. Wilderness POIs use
 * separate soil claims and block records.
 */
package de.quavero.settlements.runtime.mission;

import b7port.b7_world.B7Alt;

import de.quavero.settlements.runtime.api.PoiRecord;
import de.quavero.settlements.runtime.api.WorldPoint;
import de.quavero.settlements.runtime.index.SettlementIndexSavedData;
import de.quavero.settlements.runtime.registry.RuntimeBlocks;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

public final class BuriedMissionService {
    private static final TemporaryBlockStateService BLOCKS = new TemporaryBlockStateService();

    private BuriedMissionService() {}

    public static MissionPropertyResetService.ResetResult reset(
            ServerPlayer player,
            TraderMissionSavedData.ActiveMission mission,
            MissionPropertyResetService service,
            MissionPropertyResetService.PreparedReset prepared
    ) {
        // Other mission types reset unchanged. Buried resets run inside a soil-claim scope that is
        // closed when the reset returns.
        if (!BuriedMissionRun.TYPE.equals(mission.type()))
            return service.execute(player.serverLevel(), prepared);
        var site = BuriedSearchSite.from(prepared.poi());
        if (site == null) return new MissionPropertyResetService.ResetResult(false, 0, 0, false);
        try (var claims = BuriedSoilOrigins.begin(player, mission, prepared, site)) {
            var result = service.execute(player.serverLevel(), prepared);
            // A reset that succeeded but lost its soil claims partway is reported as failed. The
            // counts of what it did are kept.
            return result.success() && !claims.current()
                    ? new MissionPropertyResetService.ResetResult(
                    false,
                    result.clearedBlocks(),
                    result.placedParts(),
                    result.missionLootContextStarted()
            ) : result;
        }
    }

    public static boolean activate(ServerPlayer player, TraderMissionSavedData.ActiveMission mission, PoiRecord poi) {
        var site = BuriedSearchSite.from(poi);
        var level = player.serverLevel();
        if (site == null || !current(player, mission) || !poi.dimension().equals(level.dimension().location().toString()))
            return false;
        if (!SettlementIndexSavedData.get(level.getServer())
                .ownsObjectiveLease(mission.poiUuid(), mission.missionUuid())) return false;
        if (site.wilderness()) return activateWilderness(player, mission, poi, site);
        // A target qualifies only if the three blocks above it are soil claimed for this mission and player.
        var eligible = site.targets().stream()
                .filter(target -> {
                    // Checks target.above(0), above(1) and above(2), which are the target cell and
                    // the two cells over it. Each needs an origin record for this mission and
                    // player that still matches the block there.
                    for (var depth = 0; depth < 3; ++depth) {
                        var position = target.above(depth);
                        var origin = BuriedSoilOrigins.at(level, position);
                        if (origin == null
                                || !origin.missionId().equals(mission.missionUuid())
                                || !origin.ownerId().equals(player.getUUID())
                                || !origin.block().equals(BuriedSoilOrigins.block(level.getBlockState(position))))
                            return false;
                    }
                    return true;
                })
                .toList();
        if (eligible.isEmpty() || !current(player, mission)) return false;
        // A name-based UUID of the mission id gives a fixed seed, so the same mission always picks
        // the same index from an equal list. floorMod keeps the index non-negative: a seed of -7
        // with 3 targets gives 2.
        var seed = UUID.nameUUIDFromBytes(("dtc-buried-target-1:" + mission.missionUuid())
                .getBytes(StandardCharsets.UTF_8)).getLeastSignificantBits();
        var target = eligible.get(Math.floorMod(seed, eligible.size()));
        var run = new BuriedMissionRun(mission.missionUuid(), player.getUUID(), poi.poiUuid(),
                poi.dimension(), cell(site.center()), cell(target), List.of(), List.of());
        // The steps run in order and stop at the first failure. The run is recorded first, then
        // the satchel is placed under the run's lease. The player and block are then checked
        // again.
        return TraderMissionSavedData.get(level.getServer()).beginBuriedSearch(mission, run)
                && BLOCKS.place(level, target, RuntimeBlocks.QUEST_SATCHEL.get().defaultBlockState(), lease(run))
                && current(player, mission)
                && level.getBlockState(target).is(RuntimeBlocks.QUEST_SATCHEL.get());
    }

    public static boolean collect(ServerPlayer player, TraderMissionSavedData.ActiveMission mission, BlockPos position) {
        if (!current(player, mission)
                || mission.phase() != TraderMissionSavedData.Phase.OBJECTIVE_ACTIVE
                || mission.fetchDone()) return false;
        var data = TraderMissionSavedData.get(player.serverLevel().getServer());
        var run = data.buriedSearch(mission.missionUuid());
        // Only the run's exact target cell counts as the satchel position.
        if (run == null || !cell(position).equals(run.target())) return false;
        var index = SettlementIndexSavedData.get(player.serverLevel().getServer());
        // The lease's recorded block snapshot must exist and point at this position, and the block
        // must still be the satchel, before anything is restored.
        var snapshot = index.blockSnapshot(lease(run)).orElse(null);
        if (!index.ownsObjectiveLease(mission.poiUuid(), mission.missionUuid()) || snapshot == null
                || !snapshot.position().equals(WorldPoint.of(player.serverLevel(), position))
                || !player.serverLevel().getBlockState(position).is(RuntimeBlocks.QUEST_SATCHEL.get()))
            return false;
        // The fetch is marked done only after the satchel is restored and the same run object is
        // still stored.
        return BLOCKS.restore(player.serverLevel(), lease(run))
                && current(player, mission)
                && data.buriedSearch(mission.missionUuid()) == run
                && data.markFetchDone(player.getUUID(), mission.missionUuid());
    }

    public static boolean finish(ServerLevel level, TraderMissionSavedData.ActiveMission mission) {
        if (!BuriedMissionRun.TYPE.equals(mission.type())) return true;
        var data = TraderMissionSavedData.get(level.getServer());
        var run = data.buriedSearch(mission.missionUuid());
        if (run == null) return true;
        // On a failed restore, this returns false and keeps the run, so it can be cleaned up again
        // later.
        if (!restoreRun(level, run)) return false;
        data.forgetBuriedSearch(run.missionId());
        return true;
    }

    public static boolean mayStart(MinecraftServer server, UUID poiId, UUID missionId) {
        // Another mission's run on the same POI blocks a start. A run left by the same mission
        // does not.
        return TraderMissionSavedData.get(server).buriedSearches().stream().noneMatch(run ->
                run.poiId().equals(poiId) && !run.missionId().equals(missionId));
    }

    public static void retryCleanup(MinecraftServer server, TraderMissionSavedData data) {
        for (var run : data.buriedSearches()) {
            var active = data.active(run.ownerId());
            // A run is abandoned when its owner has no active mission, has a different one, or the
            // mission's phase is terminal.
            var abandoned = active == null || !active.missionUuid().equals(run.missionId())
                    || active.phase().terminal();
            var release = false;
            if (!abandoned && active.fetchDone()) {
                var poi = SettlementIndexSavedData.get(server).poi(run.poiId()).orElse(null);
                // A live mission whose fetch is done is released early only at wilderness POIs.
                release = BuriedSearchSite.wilderness(poi);
            }
            if (!abandoned && !release) continue;
            for (var level : server.getAllLevels()) {
                if (!run.dimension().equals(level.dimension().location().toString())) continue;
                // The POI lease is given back only for abandoned runs. A run is forgotten only
                // after its blocks were restored.
                if (restoreRun(level, run)) {
                    if (abandoned) SettlementIndexSavedData.get(server)
                            .release(run.poiId(), run.missionId());
                    data.forgetBuriedSearch(run.missionId());
                }
                // Only the first level whose dimension matches is tried. A failed restore waits
                // for the next call.
                break;
            }
        }
    }

    public static WorldPoint target(ServerPlayer player, TraderMissionSavedData.ActiveMission mission) {
        if (!current(player, mission)) return null;
        var run = TraderMissionSavedData.get(player.level().getServer()).buriedSearch(mission.missionUuid());
        if (run == null) return null;
        var ring = run.ring();
        // Points at the current ring center, floored to a block, one block above the center cell.
        return new WorldPoint(run.dimension(), (int) Math.floor(ring.centerX()),
                run.center().y() + 1, (int) Math.floor(ring.centerZ()));
    }

    public static void showRing(ServerPlayer player, TraderMissionSavedData.ActiveMission mission) {
        // Runs once every 20 ticks of the player and only while the objective is still open.
        if (player.tickCount % 20 != 0 || !current(player, mission)
                || mission.fetchDone()
                || mission.phase() != TraderMissionSavedData.Phase.OBJECTIVE_ACTIVE) return;
        var run = TraderMissionSavedData.get(player.serverLevel().getServer())
                .buriedSearch(mission.missionUuid());
        if (run == null) return;
        var ring = run.ring();
        if (Math.hypot(player.getX() - ring.centerX(), player.getZ() - ring.centerZ()) > 24.0) return;
        for (var index = 0; index < 24; ++index) {
            // Steps of π/12 place 24 particles 15° apart, a full circle around the ring.
            var angle = Math.PI * index / 12.0;
            B7Alt.sendParticles(player.serverLevel(), player, ParticleTypes.END_ROD, false, false,
                    ring.centerX() + Math.cos(angle) * ring.radius(), run.center().y() + 1.05,
                    ring.centerZ() + Math.sin(angle) * ring.radius(), 1, 0.0, 0.0, 0.0, 0.0);
        }
    }

    static void describe(ServerPlayer player, BuriedMissionRun run) {
        player.displayClientMessage(Component.translatable(
                "message.b7_settlements.buried_search",
                (int) run.ring().radius(), run.stageEnds().size(), BuriedMissionRun.STAGES
        ), true);
    }

    /**
     * Shared by place, snapshot and restore, so each run's blocks can be found and undone by
     * mission id.
     */
    private static String lease(BuriedMissionRun run) {
        return "buried:" + run.missionId();
    }

    private static BuriedSupplySearch.Cell cell(BlockPos p) {
        return new BuriedSupplySearch.Cell(p.getX(), p.getY(), p.getZ());
    }

    private static boolean current(ServerPlayer player, TraderMissionSavedData.ActiveMission mission) {
        var level = player.level();
        // Requires a survival or adventure player who is still the listed online player. The
        // mission must be non-legacy and in the player's current dimension, and it must be the
        // same object as the stored active mission.
        return level.getServer().isSameThread()
                && player.isAlive()
                && !player.isRemoved()
                && !player.hasDisconnected()
                && !player.isSpectator()
                && !player.getAbilities().instabuild
                && level.getServer().getPlayerList().getPlayer(player.getUUID()) == player
                && BuriedMissionRun.TYPE.equals(mission.type())
                && !mission.legacyContract()
                && mission.targetDimension().equals(level.dimension().location().toString())
                && TraderMissionSavedData.get(level.getServer()).active(player.getUUID()) == mission;
    }

    private static boolean activateWilderness(
            final ServerPlayer player,
            final TraderMissionSavedData.ActiveMission mission,
            final PoiRecord poi,
            final BuriedSearchSite site
    ) {
        var level = player.serverLevel();
        var seed = UUID.nameUUIDFromBytes(("dtc-buried-target-1:" + mission.missionUuid())
                .getBytes(StandardCharsets.UTF_8)).getLeastSignificantBits();
        // Wilderness sites skip the soil eligibility filter and pick from all targets with the
        // same seeded index.
        var target = site.targets().get(Math.floorMod(seed, site.targets().size()));
        var run = new BuriedMissionRun(mission.missionUuid(), player.getUUID(), poi.poiUuid(),
                poi.dimension(), cell(site.center()), cell(target), List.of(), List.of());
        // The soil claim runs after the run is recorded and before the satchel is placed. Its
        // supplier lets the claim test whether the site is still safe.
        return TraderMissionSavedData.get(level.getServer()).beginBuriedSearch(mission, run)
                && WildernessBuriedSoil.claim(player, mission, site,
                () -> WildernessBuriedSites.safe(level, poi))
                && BLOCKS.place(level, target, RuntimeBlocks.QUEST_SATCHEL.get().defaultBlockState(),
                lease(run))
                && current(player, mission)
                && level.getBlockState(target).is(RuntimeBlocks.QUEST_SATCHEL.get());
    }

    private static boolean restoreRun(final ServerLevel level, final BuriedMissionRun run) {
        var poi = SettlementIndexSavedData.get(level.getServer()).poi(run.poiId()).orElse(null);
        // A POI that is missing is handled like a wilderness one. In that case the wilderness soil
        // is released only after the satchel restore succeeds.
        if (poi != null && !BuriedSearchSite.wilderness(poi)) return BLOCKS.restore(level, lease(run));
        return WildernessTemporaryBlocks.restore(level, lease(run), RuntimeBlocks.QUEST_SATCHEL.get())
                && WildernessBuriedSoil.release(level, run);
    }
}
