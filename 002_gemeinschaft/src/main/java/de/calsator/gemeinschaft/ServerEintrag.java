/*
 * Adds a community server entry to the client's multiplayer server list the first time the title
 * screen opens, on one exact game version. A marker file in the game directory's config folder
 * stops the process from running again. An existing entry is detected by matching either stored
 * address, trimmed and ignoring case. Any failure is printed and ignored, so the title screen
 * still opens.
 */
package de.calsator.gemeinschaft;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.SharedConstants;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.ServerList;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Beim ersten Öffnen des Titelschirms trägt die Mod den offiziellen Server in die Serverliste
 * ein – einmal pro Spielverzeichnis (Merkdatei in {@code config/}) und nur unter Version 26.3.
 */
final class ServerEintrag {

    /** Adresse des offiziellen Servers. */
    static final String ADRESSE = "spielwelt.example";
    /** Frühere Adresse; ein Eintrag mit ihr gilt ebenfalls als vorhanden. */
    private static final String ALTE_ADRESSE = "203.0.113.10:25684";

    /**
     * Static flag limiting the attempt to one per game start, whether it succeeds, returns early
     * or fails.
     */
    private static boolean erledigt;

    private ServerEintrag() {}

    static void an() {
        NeoForge.EVENT_BUS.addListener(ServerEintrag::titel);
    }

    private static void titel(ScreenEvent.Init.Post evt) {
        if (erledigt || !(evt.getScreen() instanceof TitleScreen)) {
            return;
        }
        // Set before the try block, so an exception does not cause a retry on the next title
        // screen init.
        erledigt = true; // nur einmal pro Start versuchen
        try {
            // Nur für diese Spielversion.
            if (!"26.3".equals(SharedConstants.getCurrentVersion().getName())) {
                return;
            }
            Minecraft mc = Minecraft.getInstance();
            Path flagge = mc.gameDirectory.toPath().resolve("config").resolve("b7_gemeinschaft_server.txt");
            if (Files.exists(flagge)) {
                return;
            }
            ServerList liste = new ServerList(mc);
            liste.load();
            boolean schon = false;
            for (int i = 0; i < liste.size(); i++) {
                // A null address is treated as empty so the comparison cannot fail. The loop keeps
                // scanning after a match, but the result is the same.
                String ip = liste.get(i).ip == null ? "" : liste.get(i).ip.trim();
                if (ip.equalsIgnoreCase(ADRESSE) || ip.equalsIgnoreCase(ALTE_ADRESSE)) {
                    schon = true;
                }
            }
            if (!schon) {
                String sprache = mc.getLanguageManager().getSelected();
                // The entry name follows the selected language: codes starting with "de" get the
                // German wording, and any other code or null gets the English one.
                String name = sprache != null && sprache.startsWith("de")
                        ? "Block 7 – Community-Server" : "Block 7 – Community Server";
                liste.add(new ServerData(name, ADRESSE, ServerData.Type.OTHER), false);
                liste.save();
            }
            // The marker is written even when the entry already existed, so later starts skip
            // reading the list.
            Files.createDirectories(flagge.getParent());
            Files.writeString(flagge, "Der offizielle Block-7-Server wurde einmal in die Serverliste "
                    + "eingetragen (" + ADRESSE + ").\nThe official Block 7 server was added to the "
                    + "server list once.\n", StandardCharsets.UTF_8);
        } catch (Exception e) {
            System.err.println("[b7_gemeinschaft] Serverliste: " + e);
        }
    }
}
