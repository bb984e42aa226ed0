/*
 * Blocks right-clicks on trader hatch blocks whose site is locked, and answers the player with a
 * hatch reply packet and an occasional knock sound. The event handler defers to denyPlayerUse,
 * which resolves the locked site, checks that the player can interact, and applies a per-player
 * reply cooldown before calling reply. Cooldowns are measured in game ticks through the shared
 * elapsed helper, and clear drops each server's entries.
 */
package de.quavero.settlements.runtime.safezone;

import com.mojang.logging.LogUtils;

import de.quavero.settlements.runtime.mission.TraderIdentity;
import de.quavero.settlements.runtime.network.TraderHatchReplyPayload;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.slf4j.Logger;

/** Event-edge cancellation for locked trader hatch blocks. */
public final class TraderHatchInteractionService {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Last reply tick per player; weak keys let entries go once a player object is unreachable.
     */
    private static final Map<ServerPlayer, Long> LAST_REPLY = new WeakHashMap<>();
    /**
     * Per server, the last knock tick for each locked site id, shared by all players clicking that
     * site.
     */
    private static final Map<MinecraftServer, Map<UUID, Long>> LAST_KNOCK =
            new IdentityHashMap<>();
    /**
     * Last logged failure tick per server, used to log at most once every 1,200 ticks.
     */
    private static final Map<MinecraftServer, Long> LAST_FAILURE = new IdentityHashMap<>();
    /**
     * Shared cooldown in game ticks for both replies and knocks.
     */
    private static final int COOLDOWN = 60;

    private TraderHatchInteractionService() {
    }

    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !denyPlayerUse(player, event.getPos())) {
            return;
        }
        // Denying both block and item use stops the hatch's own handling and any use of the held
        // item.
        event.setUseBlock(TriState.FALSE);
        event.setUseItem(TriState.FALSE);
        // An earlier handler's cancellation and result are left as they are.
        if (!event.isCanceled()) {
            event.setCancellationResult(InteractionResult.CONSUME);
            event.setCanceled(true);
        }
    }

    /**
     * Returns true when the click must be denied. A failed site lookup also denies, so a hatch
     * whose state cannot be read stays shut.
     */
    public static boolean denyPlayerUse(ServerPlayer player, BlockPos position) {
        ServerLevel level = player.serverLevel();
        UUID siteId;
        try {
            siteId = TraderSafezoneHatchAccess.lockedSite(level, position).orElse(null);
        } catch (RuntimeException | LinkageError exception) {
            logFailure(player, exception);
            return true;
        }
        // No locked site at this position means ordinary block use goes ahead.
        if (siteId == null) {
            return false;
        }
        // Ineligible players are denied silently, without reply, sound or cooldown update.
        if (player.isRemoved() || !player.isAlive() || player.isSpectator()
                || player.connection == null || !player.canInteractWithBlock(position, 0.25)) {
            return true;
        }
        long now = level.getGameTime();
        if (!elapsed(LAST_REPLY.get(player), now, COOLDOWN)) {
            return true;
        }
        // The time is stored before reply runs, so a reply that throws still starts the cooldown
        // and cannot be retried every tick.
        LAST_REPLY.put(player, now);
        try {
            reply(player, position, siteId, now);
        } catch (RuntimeException | LinkageError exception) {
            logFailure(player, exception);
        }
        return true;
    }

    private static void reply(ServerPlayer player, BlockPos position, UUID siteId, long now) {
        // Called first, before the trader lookup and the packet.
        B7Haendler.luke(player);
        ServerLevel level = player.serverLevel();
        Entity trader = level.getEntity(TraderIdentity.entityUuid(siteId));
        // The trader's own display name is used only when the entity exists and passes the
        // identity check; otherwise a generic translated name is sent.
        Component name = trader != null && TraderIdentity.isExpected(
                trader.getUUID(), trader.getTags())
                ? trader.getDisplayName()
                : Component.translatable("entity.b7_settlements.trader");
        PacketDistributor.sendToPlayer(player, new TraderHatchReplyPayload(
                level.dimension().location(), position, name));
        Map<UUID, Long> cooldowns = LAST_KNOCK.computeIfAbsent(
                level.getServer(), ignored -> new HashMap<>());
        // The knock plays once per site per cooldown, whichever player clicks; with a null player
        // the sound goes to everyone nearby, including the clicker.
        if (elapsed(cooldowns.get(siteId), now, COOLDOWN)) {
            cooldowns.put(siteId, now);
            level.playSound(null, position.below(), SoundEvents.ZOMBIE_ATTACK_IRON_DOOR,
                    SoundSource.BLOCKS, 0.35F, 0.65F);
        }
    }

    private static void logFailure(ServerPlayer player, Throwable exception) {
        ServerLevel level = player.serverLevel();
        long now = level.getGameTime();
        if (elapsed(LAST_FAILURE.get(level.getServer()), now, 1_200)) {
            LAST_FAILURE.put(level.getServer(), now);
            LOGGER.error("Hatch lookup or reply failed; interaction remains denied", exception);
        }
    }

    /**
     * A missing entry or a clock that went backwards counts as elapsed. Example with cooldown 60:
     * previous 100 and now 150 gives false, and now 160 gives true.
     */
    static boolean elapsed(Long previous, long now, int cooldown) {
        return previous == null || now < previous || now - previous >= cooldown;
    }

    public static void clear(MinecraftServer server) {
        // Only players whose level belongs to this server are removed, leaving any other server's
        // entries intact.
        LAST_REPLY.keySet().removeIf(player -> player.level().getServer() == server);
        LAST_KNOCK.remove(server);
        LAST_FAILURE.remove(server);
    }
}
