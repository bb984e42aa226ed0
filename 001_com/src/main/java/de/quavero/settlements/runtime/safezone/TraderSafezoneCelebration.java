/*
 * Shows a safezone title, subtitle and two sounds to each player standing inside the given area of
 * a level. Every packet goes straight to that player's connection, so players outside the box see
 * and hear nothing. A failure for one player is logged and the loop moves on to the rest.
 */
package de.quavero.settlements.runtime.safezone;

import com.mojang.logging.LogUtils;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.AABB;

final class TraderSafezoneCelebration {
    private TraderSafezoneCelebration() {
    }

    static void send(ServerLevel level, AABB area) {
        for (ServerPlayer player : level.players()) {
            // Players without a connection are skipped, because the method sends packets directly.
            if (!area.contains(player.position()) || player.connection == null) {
                continue;
            }
            try {
                // Fade-in 10 ticks, stay 70, fade-out 25; the timing is sent before the texts it
                // applies to.
                player.connection.send(new ClientboundSetTitlesAnimationPacket(10, 70, 25));
                // The subtitle is sent before the title, because the client shows it together with
                // the title packet that follows.
                player.connection.send(new ClientboundSetSubtitleTextPacket(
                        Component.translatable("message.b7_settlements.safezone_subtitle")));
                player.connection.send(new ClientboundSetTitleTextPacket(
                        Component.translatable("message.b7_settlements.safezone_title")
                                .withStyle(ChatFormatting.GOLD)));
                // Both sounds are played at the player's own position on the master channel, with
                // the current game time as the seed.
                player.connection.send(new ClientboundSoundPacket(
                        BuiltInRegistries.SOUND_EVENT.wrapAsHolder(
                                SoundEvents.UI_TOAST_CHALLENGE_COMPLETE),
                        SoundSource.MASTER, player.getX(), player.getY(), player.getZ(),
                        0.75F, 1.0F, level.getGameTime()));
                player.connection.send(new ClientboundSoundPacket(
                        BuiltInRegistries.SOUND_EVENT.wrapAsHolder(SoundEvents.BEACON_ACTIVATE),
                        SoundSource.MASTER, player.getX(), player.getY(), player.getZ(),
                        0.35F, 0.9F, level.getGameTime()));
            } catch (RuntimeException exception) {
                // Catching per player keeps one broken connection from stopping the celebration
                // for the others.
                LogUtils.getLogger().warn(
                        "Cannot deliver safezone celebration to {}", player.getUUID(), exception);
            }
        }
    }
}
