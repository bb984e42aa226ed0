/*
 * Tracks one player's block break inside a buried-supplies search and, if the break is confirmed,
 * records the dug cell as progress on that search. destroy wraps the actual break in a per-thread
 * Frame. The block-change and harvest hooks, replaced and harvested, then report into whichever
 * Frame is active, in that order. When the wrapped break returns true, the Frame checks that both
 * hooks fired exactly as expected. It also checks that the mission, run and lease are unchanged
 * and that the block is now air. Only then does it advance the run by one dig.
 */
package de.quavero.settlements.runtime.mission;

import de.ixvenia.dtccore.api.CharacterProgressionApi;
import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;
import de.quavero.settlements.runtime.DtcSettlements;
import de.quavero.settlements.runtime.index.SettlementIndexSavedData;

import java.util.Optional;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public final class BuriedDigScope {
    /**
     * Holds the Frame of the break in progress on this thread, so the hooks called during the
     * break can find it without extra parameters.
     */
    private static final ThreadLocal<Frame> ACTIVE = new ThreadLocal<>();

    private BuriedDigScope() {}

    /**
     * Returns whatever the supplied break returns and never changes that result. Tracking only
     * decides whether a confirmed break also advances the search.
     */
    public static boolean destroy(
            ServerPlayer player,
            ServerLevel level,
            BlockPos position,
            BooleanSupplier destroy
    ) {
        var outer = ACTIVE.get();
        // A nested destroy invalidates the enclosing frame and is never tracked itself.
        if (outer != null) outer.invalid = true;
        // Only an outermost call may capture a Frame. Clearing ACTIVE while the nested break runs
        // makes the hooks ignore the nested break.
        var frame = outer == null ? capture(player, level, position) : null;
        if (frame == null) ACTIVE.remove();
        else ACTIVE.set(frame);
        try {
            var combined = destroy.getAsBoolean();
            if (combined && frame != null) frame.complete();
            return combined;
        } finally {
            // Restores the enclosing Frame, now marked invalid, rather than clearing it. The outer
            // break then finishes against its own Frame but can no longer advance the run.
            if (outer == null) ACTIVE.remove();
            else ACTIVE.set(outer);
        }
    }

    /**
     * Returns null unless the break is on the server thread and in the player's own level. The
     * player's active mission must be a non-legacy buried search in OBJECTIVE_ACTIVE with the
     * fetch not done. The soil origin at the position must belong to the same mission, owner and
     * dimension and still match the block that stands there.
     */
    private static Frame capture(ServerPlayer player, ServerLevel level, BlockPos position) {
        if (!level.getServer().isSameThread() || player.level() != level) return null;
        var data = TraderMissionSavedData.get(level.getServer());
        var mission = data.active(player.getUUID());
        if (mission == null
                || mission.legacyContract()
                || !BuriedMissionRun.TYPE.equals(mission.type())
                || mission.phase() != TraderMissionSavedData.Phase.OBJECTIVE_ACTIVE
                || mission.fetchDone()) return null;
        var run = data.buriedSearch(mission.missionUuid());
        var origin = BuriedSoilOrigins.at(level, position);
        if (run == null
                || origin == null
                || !origin.missionId().equals(run.missionId())
                || !origin.ownerId().equals(player.getUUID())
                || !run.dimension().equals(level.dimension().location().toString())
                || !origin.block().equals(BuriedSoilOrigins.block(level.getBlockState(position)))
        ) return null;
        var frame = new Frame(player, level, position.immutable(), data, mission, run,
                origin, level.getBlockState(position));
        // The Frame is checked straight away, so a player who fails the liveness or lease checks
        // gets no Frame at all.
        return frame.current() ? frame : null;
    }

    static void replaced(ServerLevel level, BlockPos position, BlockState previous, BlockState replacement) {
        var frame = ACTIVE.get();
        if (frame == null || frame.level != level || !frame.position.equals(position)) return;
        // Accepts exactly one change, from the captured state to air. A second change, a different
        // previous state or a non-air replacement poisons the Frame for good.
        if (frame.changed || previous != frame.state || !replacement.isAir()) frame.invalid = true;
        else frame.changed = true;
    }

    public static void harvested(Level level, Player player, BlockPos position, BlockState state) {
        var frame = ACTIVE.get();
        if (frame == null || frame.level != level || frame.player != player || !frame.position.equals(position)) return;
        // A harvest counts only after the block change has been seen, only once, and only for the
        // captured state. Harvest before removal or a repeated harvest invalidates the Frame.
        if (!frame.changed || frame.harvested || state != frame.state) frame.invalid = true;
        else frame.harvested = true;
    }

    private static final class Frame {
        final ServerPlayer player;
        final ServerLevel level;
        final BlockPos position;
        final TraderMissionSavedData data;
        final TraderMissionSavedData.ActiveMission mission;
        final BuriedMissionRun run;
        final BuriedSoilChunkData.Origin origin;
        final BlockState state;
        final ServerGamePacketListenerImpl connection;
        final int tick;
        boolean changed;
        boolean harvested;
        boolean invalid;

        Frame(
                ServerPlayer player,
                ServerLevel level,
                BlockPos position,
                TraderMissionSavedData data,
                TraderMissionSavedData.ActiveMission mission,
                BuriedMissionRun run,
                BuriedSoilChunkData.Origin origin,
                BlockState state
        ) {
            this.player = player;
            this.level = level;
            this.position = position;
            this.data = data;
            this.mission = mission;
            this.run = run;
            this.origin = origin;
            this.state = state;
            // The connection and tick captured here make current() fail if the player reconnected
            // or if completion runs in a later tick than the capture.
            this.connection = player.connection;
            tick = player.tickCount;
        }

        /**
         * Each check holds by identity. A mission or run that was replaced, even by an equal one,
         * makes the Frame stale.
         */
        boolean current() {
            return !invalid
                    && level.getServer().isSameThread()
                    && player.level() == level
                    && player.connection == connection
                    && player.tickCount == tick
                    && player.isAlive()
                    && !player.isRemoved()
                    && !player.hasDisconnected()
                    && !player.isSpectator()
                    && !player.getAbilities().instabuild
                    && level.getServer().getPlayerList().getPlayer(player.getUUID()) == player
                    && data.active(player.getUUID()) == mission
                    && data.buriedSearch(run.missionId()) == run
                    && SettlementIndexSavedData.get(level.getServer())
                    .ownsObjectiveLease(mission.poiUuid(), mission.missionUuid());
        }

        void complete() {
            if (!current() || !changed || !harvested || !level.getBlockState(position).isAir()) return;
            // Falls back to rank 0 when snapshots differ or the progression call throws.
            // digsPerReduction then asks for the largest number of digs, 10, per stage.
            var priorRank = 0;
            try {
                // The rank is only used if two consecutive snapshots agree.
                var before = CharacterProgressionApi.skillRanksSnapshot(level.getServer(), player.getUUID());
                // current() is checked again after each external call. A call that changes the
                // player, mission or lease state then stops the advance.
                if (!current()) return;
                var after = CharacterProgressionApi.skillRanksSnapshot(level.getServer(), player.getUUID());
                if (!current()) return;
                if (before.equals(after)) {
                    priorRank = before
                            .map(ranks -> ranks.rank(CharacterSkillRanks.Role.BURIED_CLUES))
                            .orElse(0);
                }
            } catch (final RuntimeException ignored) {
                priorRank = 0;
            }
            // The block must still be air after the rank lookup, because the dig is only confirmed
            // against the world as it is now.
            if (!current() || !level.getBlockState(position).isAir()) return;
            // afterConfirmedDig hands back the same run object when it rejects the cell. The
            // identity test below uses that to skip saving and notifying.
            var next = run.afterConfirmedDig(
                    new BuriedSupplySearch.Cell(position.getX(), position.getY(), position.getZ()),
                    priorRank
            );
            // The player is shown the new ring and gets a radar update only if the saved data
            // accepted the swap from run to next.
            if (next != run && data.advanceBuriedSearch(mission, run, next)) {
                BuriedMissionService.describe(player, next);
                DtcSettlements.radar().send(player, false);
            }
        }
    }
}
