package de.calsator.leistung.client;

import de.calsator.leistung.B7Leistung;
import de.calsator.leistung.Vorbereitung;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.LevelLoadingScreen;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Client: zeichnet die eigene Oberflaeche ueber den Ladeschirm, nimmt dort Klicks
 * und Tasten entgegen und haelt den Ladeschirm, bis der Spieler die Welt betritt.
 */
public final class Klient {

    private Klient() {
    }

    /** Der Spieler hat die Welt betreten (je Verbindung einmalig). */
    static volatile boolean betreten;

    /** Ladebeginn der aktuellen Verbindung (fuer die Wartegrenze). */
    static long ladeStartNs;

    static boolean aktivZuletzt;

    /**
     * Drawing runs at LOWEST so it lands on top of the finished loading screen. Clicks and keys
     * run at HIGHEST so they are seen before the screen itself.
     */
    public static void init(IEventBus bus) {
        // Zeichnen nach dem Ladeschirm, Klick und Taste vor ihm.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST,
                (ScreenEvent.Render.Post ev) -> {
                    if (ev.getScreen() instanceof LevelLoadingScreen && sichtbar())
                        Oberflaeche.zeichne(
                                ev.getGuiGraphics(), ev.getScreen().width, ev.getScreen().height,
                                ev.getMouseX(), ev.getMouseY(), zustand());
                });
        // The click is cancelled only when it hit an action. Any other click still reaches the
        // loading screen.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST,
                (ScreenEvent.MouseButtonPressed.Pre ev) -> {
                    if (!(ev.getScreen() instanceof LevelLoadingScreen) || !sichtbar()) return;
                    // Nur die linke Maustaste.
                    if (ev.getButton() != 0) return;
                    Oberflaeche.Aktion aktion = Oberflaeche.klick(
                            ev.getScreen().width, ev.getScreen().height,
                            ev.getMouseX(), ev.getMouseY(), zustand());
                    if (aktion == Oberflaeche.Aktion.NICHTS) return;
                    ausfuehren(aktion);
                    ev.setCanceled(true);
                });
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST,
                (ScreenEvent.KeyPressed.Pre ev) -> {
                    if (!(ev.getScreen() instanceof LevelLoadingScreen) || !sichtbar()) return;
                    int taste = ev.getKeyCode();
                    // Enter acts only once the state is ready. Before that the key passes on
                    // uncancelled.
                    if ((taste != 257 && taste != 335) || !zustand().bereit()) return; // Enter, Ziffernblock-Enter
                    ausfuehren(Oberflaeche.Aktion.BETRETEN);
                    ev.setCanceled(true);
                });
        NeoForge.EVENT_BUS.addListener((RenderFrameEvent.Post ev) -> Vorschau.bild());
        // Sichtweite des Clients merken.
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) ->
                Vorbereitung.sichtweiteClient = Minecraft.getInstance().options.renderDistance().get());
        // Login and logout both reset, so every connection starts not entered and gets a fresh
        // wait start.
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingIn ev) -> verbunden());
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut ev) -> verbunden());
        B7Leistung.LOGGER.info("B7LEISTUNG Weltvorbereitung (Client) bereit");
    }

    /** Fuehrt die per Klick oder Taste gewaehlte Aktion aus. */
    static void ausfuehren(Oberflaeche.Aktion aktion) {
        switch (aktion) {
            case MIT_PROLOG -> Prolog.waehle(true);
            case OHNE_PROLOG -> Prolog.waehle(false);
            // Betreten nur, wenn der Zustand bereit ist.
            case BETRETEN -> { if (zustand().bereit()) betreteJetzt(); }
            default -> { }
        }
    }

    /** Sichtbar nur in einer eigenen Welt und solange die Vorbereitung nicht aus ist. */
    static boolean sichtbar() {
        return Vorbereitung.phase != Vorbereitung.Phase.AUS
                && Minecraft.getInstance().getSingleplayerServer() != null;
    }

    /**
     * Ob der Ladeschirm gehalten wird: bis zur Entscheidung (hoechstens 120 s), danach bis
     * der Spieler die Welt betritt.
     */
    public static boolean halten(boolean ladeanzeige) {
        // Holding applies only to an integrated server, and only while the loading display is
        // requested.
        if (!ladeanzeige || Minecraft.getInstance().getSingleplayerServer() == null)
            return false;
        if (!Vorbereitung.entschieden) {
            // Zero means unset. The wait is timed from the first call after connecting, not from
            // the connection itself. 120_000_000_000 ns is 120 s.
            if (ladeStartNs == 0) ladeStartNs = System.nanoTime();
            // Nach zwei Minuten ohne Entscheidung wird nicht mehr gehalten.
            return System.nanoTime() - ladeStartNs < 120_000_000_000L;
        }
        // Once decided, a switched-off preparation releases the screen at once.
        if (Vorbereitung.phase == Vorbereitung.Phase.AUS)
            return false;
        // Mit gesetzter Systemeigenschaft wird die Welt automatisch betreten, sobald sie fertig ist.
        if (!betreten && Boolean.getBoolean("b7.leistung.autobetreten")
                && zustand().phase() == Vorbereitung.Phase.FERTIG) {
            // Ohne Klicken keine Wahl: dann ohne Prolog.
            if (Prolog.vorhanden() && Prolog.gewaehlt() == null)
                Prolog.waehle(false);
            betreteJetzt();
        }
        // Auto-entry above sets betreten, so the same call already returns false.
        return !betreten;
    }

    /**
     * Single entry per connection; only verbunden() clears the flag again.
     */
    static void betreteJetzt() {
        if (betreten) return;
        betreten = true; // vor betreten() setzen, damit ein zweiter Aufruf nichts tut
        Vorbereitung.betreten();
        // Locale.ROOT forces a dot separator. For example, 12_345_000_000 ns gives "12.3".
        B7Leistung.LOGGER.info("B7LEISTUNG Welt betreten nach {} s seit Serverstart",
                String.format(Locale.ROOT, "%.1f", (System.nanoTime() - Vorbereitung.startNs) / 1e9));
    }

    /** Ob die eigene Oberflaeche den Ladeschirm gerade uebernimmt. */
    public static boolean uebernimmt() {
        return Minecraft.getInstance().screen instanceof LevelLoadingScreen && sichtbar();
    }

    /**
     * Shared reset for login and logout.
     */
    public static void verbunden() {
        betreten = false;
        ladeStartNs = 0;
    }

    /** Aktueller Zustand fuer die Oberflaeche. */
    static Oberflaeche.Zustand zustand() {
        return Oberflaeche.Zustand.jetzt();
    }

}
