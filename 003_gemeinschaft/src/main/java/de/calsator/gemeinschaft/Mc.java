/*
 * Small static wrappers around Minecraft calls used across the mod: dimension names, a player's
 * level and server, chat and action-bar output, a clickable chat button, a per-player dust
 * particle, overworld game time and a multiplayer check.
 */
package de.calsator.gemeinschaft;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import org.joml.Vector3f;

/** Kleine Helfer fuer Minecraft-Aufrufe. */
public final class Mc {

    private Mc() {}

    /** Dimension als Ressourcen-String. */
    public static String dim(Level welt) {
        // Returns the dimension key's resource location as a string, the form stored in claim
        // entries.
        return welt.dimension().location().toString();
    }

    public static ServerLevel level(ServerPlayer spieler) {
        return spieler.serverLevel();
    }

    public static MinecraftServer server(ServerPlayer spieler) {
        return spieler.serverLevel().getServer();
    }

    /** Eine Zeile mit klickbarem Knopf: Farbe rein, Befehl an den Klick, Befehl an den Hover. */
    public static MutableComponent knopf(String text, String befehl, int farbe) {
        // Clicking runs befehl as a command, and hovering shows the command text.
        return Component.translatable(text).withStyle(stil -> stil
                .withColor(farbe)
                .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, befehl))
                .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                        Component.literal(befehl))));
    }

    /** Ein buntes Partikel am Punkt, nur fuer den einen Spieler gesendet. */
    public static void partikel(ServerPlayer spieler, double x, double y, double z, int rgb) {
        // rgb is unpacked into channels from 0 to 1: 0x55FF55 gives about 0.33, 1.0 and 0.33. One
        // particle of size 1.6 is sent only to this player, forced so it shows at long range, with
        // no spread and no speed.
        spieler.serverLevel().sendParticles(spieler,
                new DustParticleOptions(new Vector3f(
                        ((rgb >> 16) & 0xFF) / 255f,
                        ((rgb >> 8) & 0xFF) / 255f,
                        (rgb & 0xFF) / 255f), 1.6f),
                true, x, y, z, 1, 0, 0, 0, 0);
    }

    public static void leiste(ServerPlayer spieler, Component text) {
        // true shows the text in the action bar above the hotbar instead of in chat.
        spieler.displayClientMessage(text, true);
    }

    public static void chat(ServerPlayer spieler, Component text) {
        spieler.sendSystemMessage(text);
    }

    /** Spielzeit der Oberwelt in Ticks. */
    public static long tick(MinecraftServer server) {
        // Overworld time serves as one clock for all dimensions.
        return server.overworld().getGameTime();
    }

    /** Dedizierter Server oder im LAN geoeffnete Welt. */
    public static boolean mehrspieler(MinecraftServer server) {
        // True for a dedicated server or for a world opened to LAN.
        return server.isDedicatedServer() || server.isPublished();
    }
}
