/*
 * Shows the UI on a screen filled with fixed sample values, and can save a screenshot a set number
 * of frames after a screen is opened. ausfuehren() runs on the client thread through
 * Minecraft.execute, opens the requested screen, and may arm a capture by setting the static name,
 * countdown and retry counter. bild() counts that capture down each frame, reopens the screen from
 * aufnahmeBildschirm if it was closed, and writes the image when the countdown ends. The static
 * fields are the only link between the two methods.
 */
package de.calsator.leistung.client;

import com.mojang.blaze3d.platform.NativeImage;

import de.calsator.leistung.B7Leistung;
import de.calsator.leistung.Vorbereitung;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;

/**
 * Vorschau-Bildschirm der Oberflaeche mit festen Beispielwerten; kann ausserdem Bildschirmfotos
 * als Vorschau-Bilder speichern.
 */
public final class Vorschau extends Screen {
    /**
     * Fixed sample state handed to Oberflaeche.zeichne on every render.
     */
    private final Oberflaeche.Zustand zustand;
    /**
     * Pending capture: null means nothing is armed. aufnahmeIn is the number of frames left,
     * wiederOeffnen counts reopen attempts, and aufnahmeBildschirm rebuilds the last opened
     * screen.
     */
    private static String aufnahme;
    private static int aufnahmeIn;
    private static int wiederOeffnen;
    private static Supplier<Screen> aufnahmeBildschirm;

    Vorschau(Oberflaeche.Zustand zustand) {
        super(Component.literal("Vorschau"));
        this.zustand = zustand;
    }

    @Override
    public void render(GuiGraphics graphics, int mausX, int mausY, float deltaTicks) {
        Oberflaeche.zeichne(graphics, width, height, mausX, mausY, zustand);
    }

    /**
     * Left empty so the default screen background is not drawn; render shows only what
     * Oberflaeche.zeichne draws.
     */
    @Override
    public void renderBackground(GuiGraphics graphics, int mausX, int mausY, float deltaTicks) {
    }

    /**
     * Returning false keeps a singleplayer game running while this screen is open.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Pro Bild aufgerufen: oeffnet den vorgemerkten Bildschirm bei Bedarf erneut und speichert
     * nach Ablauf der Wartebilder die vorgemerkte Aufnahme.
     */
    static void bild() {
        if (aufnahme == null) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        // Reopens the screen at most 5 times if it was closed before the capture. Each reopen
        // ensures at least 6 more frames, so the new screen is drawn before the shot.
        if (mc.screen == null && aufnahmeBildschirm != null && wiederOeffnen < 5) {
            wiederOeffnen++;
            mc.setScreen(aufnahmeBildschirm.get());
            aufnahmeIn = Math.max(aufnahmeIn, 6);
            return;
        }
        // Pre-decrement: after ausfuehren sets 12, the capture happens on the 12th call.
        if (--aufnahmeIn > 0) {
            return;
        }
        // State is cleared before writing, so a failed write is logged once and not retried.
        String name = aufnahme;
        aufnahme = null;
        aufnahmeBildschirm = null;
        // The target folder comes from the b7.shots.out system property, otherwise the game's
        // screenshots folder; the file name is the capture name plus .png.
        Path ordner = System.getProperty("b7.shots.out") != null
                ? Path.of(System.getProperty("b7.shots.out"))
                : mc.gameDirectory.toPath().resolve("screenshots");
        NativeImage bild = Screenshot.takeScreenshot(mc.getMainRenderTarget());
        // try-with-resources closes the native image, and any exception, including one from
        // creating the folder, is logged as a warning.
        try (bild) {
            Files.createDirectories(ordner);
            bild.writeToFile(ordner.resolve(name + ".png"));
            B7Leistung.LOGGER.info("B7LEISTUNG Vorschau-Bild {} ({}x{})", name, bild.getWidth(), bild.getHeight());
        } catch (Exception e) {
            B7Leistung.LOGGER.warn("B7LEISTUNG Vorschau-Bild {}: {}", name, e.toString());
        }
    }

    /**
     * Oeffnet auf dem Hauptthread den gewuenschten Bildschirm, setzt auf Wunsch die GUI-Skala
     * und merkt auf Wunsch eine Aufnahme vor.
     */
    public static void ausfuehren(String ziel, String phase, int stufe, int anzahl, String modus, int guiSkalaAnwenden, String aufnahme) {
        Minecraft mc = Minecraft.getInstance();
        mc.execute(() -> {
            // The parameter shadows the static field, hence the class qualifier. A null or empty
            // name keeps any capture already armed.
            if (aufnahme != null && !aufnahme.isEmpty()) {
                Vorschau.aufnahme = aufnahme;
                Vorschau.aufnahmeIn = 12;
                Vorschau.wiederOeffnen = 0;
            }
            // Negative values leave the GUI scale untouched; resizeDisplay applies a new value at
            // once.
            if (guiSkalaAnwenden >= 0) {
                mc.options.guiScale().set(guiSkalaAnwenden);
                mc.resizeDisplay();
            }
            // Closing clears the supplier, so bild() has nothing to reopen.
            if (ziel.equals("zu")) {
                aufnahmeBildschirm = null;
                mc.setScreen(null);
                return;
            }
            if (ziel.equals("inventar")) {
                // The supplier is stored even without a player, but the screen is opened only when
                // one exists.
                aufnahmeBildschirm = () -> new InventoryScreen(mc.player);
                if (mc.player != null) {
                    mc.setScreen(aufnahmeBildschirm.get());
                }
                return;
            }
            if (ziel.equals("menue")) {
                aufnahmeBildschirm = () -> new PauseScreen(true);
                mc.setScreen(aufnahmeBildschirm.get());
                return;
            }
            // Any other target builds a sample screen. Phase names match case-insensitively
            // through upper-casing, and an unknown name makes valueOf throw inside the task.
            Vorbereitung.Phase p = Vorbereitung.Phase.valueOf(phase.toUpperCase(Locale.ROOT));
            // modus "mit" gives TRUE, "ohne" gives FALSE, and anything else gives null; "keiner"
            // also sets the eighth constructor argument to false.
            Boolean blitz = modus.equals("mit") ? Boolean.TRUE : modus.equals("ohne") ? Boolean.FALSE : null;
            // Sample number per phase: 68.4 for ANLEGEN, 41.2 for ERZEUGEN, 0.0 for any other
            // phase.
            double text = p == Vorbereitung.Phase.ANLEGEN ? 68.4 : p == Vorbereitung.Phase.ERZEUGEN ? 41.2 : 0.0;
            // The seventh argument is true only for ERZEUGEN with stufe above 20.
            Oberflaeche.Zustand zustand = new Oberflaeche.Zustand(
                    p, anzahl, stufe, 11, p == Vorbereitung.Phase.FERTIG ? 62.3 : 21.6, text,
                    p == Vorbereitung.Phase.ERZEUGEN && stufe > 20, !modus.equals("keiner"), blitz);
            aufnahmeBildschirm = () -> new Vorschau(zustand);
            mc.setScreen(aufnahmeBildschirm.get());
        });
    }
}
