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
 * Client-Seite der Weltvorbereitung: zeichnet {@link Oberflaeche} über den
 * {@link LevelLoadingScreen} und hält den Ladeschirm, bis die Welt mit
 * {@link #betreteJetzt} betreten wird.
 */
public final class Klient {

    /** Wurde die Welt in dieser Verbindung schon betreten? */
    static volatile boolean betreten;
    /**
     * 0 means the wait timer has not started. halten() sets it on its first undecided call, and
     * verbunden() resets it.
     */
    static long ladeStartNs;
    static boolean aktivZuletzt;

    private Klient() {}

    public static void init(IEventBus bus) {
        // Zeichnen (LOWEST: über dem Ladeschirm)
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, (final ScreenEvent.Render.Post ev) -> {
            if (ev.getScreen() instanceof LevelLoadingScreen && sichtbar()) {
                Oberflaeche.zeichne(ev.getGuiGraphics(), ev.getScreen().width, ev.getScreen().height,
                        ev.getMouseX(), ev.getMouseY(), zustand());
            }
        });

        // Klick/Tasten (HIGHEST, vor dem Ladeschirm)
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, (final ScreenEvent.MouseButtonPressed.Pre ev) -> {
            // Only the left mouse button (0) is handled.
            if (!(ev.getScreen() instanceof LevelLoadingScreen) || !sichtbar() || ev.getButton() != 0) {
                return;
            }
            var aktion = Oberflaeche.klick(ev.getScreen().width, ev.getScreen().height,
                    ev.getMouseX(), ev.getMouseY(), zustand());
            if (aktion != Oberflaeche.Aktion.NICHTS) {
                ausfuehren(aktion);
                // Canceled so the loading screen does not also receive the click.
                ev.setCanceled(true);
            }
        });
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, (final ScreenEvent.KeyPressed.Pre ev) -> {
            if (!(ev.getScreen() instanceof LevelLoadingScreen) || !sichtbar()) {
                return;
            }
            int k = ev.getKeyEvent().key();
            if ((k == 257 || k == 335) && zustand().bereit()) { // Enter / Ziffernblock-Enter
                ausfuehren(Oberflaeche.Aktion.BETRETEN);
                ev.setCanceled(true);
            }
        });

        // Vorschaubild je Bild
        NeoForge.EVENT_BUS.addListener((final RenderFrameEvent.Post ev) -> Vorschau.bild());

        // Sichtweite des Clients je Tick übernehmen
        NeoForge.EVENT_BUS.addListener((final ClientTickEvent.Post ev) -> {
            // Copied every tick so Vorbereitung sees the current client render distance.
            Vorbereitung.sichtweiteClient = Minecraft.getInstance().options.renderDistance().get();
        });

        // An- und Abmelden setzen den Zustand zurück
        NeoForge.EVENT_BUS.addListener((final ClientPlayerNetworkEvent.LoggingIn in) -> verbunden());
        // Both login and logout reset the state, so a new connection starts undecided and not yet
        // entered.
        NeoForge.EVENT_BUS.addListener((final ClientPlayerNetworkEvent.LoggingOut out) -> verbunden());

        B7Leistung.LOGGER.info("B7LEISTUNG Weltvorbereitung (Client) bereit");
    }

    static void ausfuehren(Oberflaeche.Aktion aktion) {
        switch (aktion) {
            case MIT_PROLOG -> Prolog.waehle(true);
            case OHNE_PROLOG -> Prolog.waehle(false);
            case BETRETEN -> {
                // Rechecked here because the click handler passes BETRETEN without checking
                // readiness.
                if (zustand().bereit()) {
                    betreteJetzt();
                }
            }
            default -> { }
        }
    }

    /** Die zugehörige eigene Einzelspielerwelt? (Fremdserver / Mehrspieler → vanilla.) */
    static boolean sichtbar() {
        return Vorbereitung.phase != Vorbereitung.Phase.AUS && Minecraft.getInstance().getSingleplayerServer() != null;
    }

    /** Soll der Ladeschirm weiter gehalten werden? */
    public static boolean halten(boolean zustand) {
        // Without an integrated server, or when the caller's state is false, the screen is never
        // held.
        if (!zustand || Minecraft.getInstance().getSingleplayerServer() == null) {
            return false;
        }
        if (!Vorbereitung.entschieden) {
            if (ladeStartNs == 0L) {
                ladeStartNs = System.nanoTime();
            }
            // Sicherheitshebel: höchstens 120 s warten, solange noch nicht entschieden ist
            return System.nanoTime() - ladeStartNs < 120_000_000_000L;
        }
        if (Vorbereitung.phase == Vorbereitung.Phase.AUS) {
            return false; // Fremd-/Leeraufgabe: vanilla
        }
        // Mit b7.leistung.autobetreten wird nach Abschluss ohne Prolog von selbst betreten
        if (!betreten && Boolean.getBoolean("b7.leistung.autobetreten")
                && zustand().phase() == Vorbereitung.Phase.FERTIG) {
            // Picks "without prologue" when none is chosen, so entering is not left waiting on a
            // choice.
            if (Prolog.vorhanden() && Prolog.gewaehlt() == null) {
                Prolog.waehle(false);
            }
            betreteJetzt();
        }
        return !betreten; // true, bis betreten wird
    }

    /** Beendet das Halten und meldet das Betreten an die Vorbereitung. */
    static void betreteJetzt() {
        // Runs at most once per connection, so Vorbereitung.betreten() is not repeated until
        // verbunden() resets the flag.
        if (betreten) {
            return;
        }
        betreten = true;
        Vorbereitung.betreten();
        // Seconds since Vorbereitung.startNs with one decimal, e.g. 12.3.
        B7Leistung.LOGGER.info("B7LEISTUNG Welt betreten nach {} s seit Serverstart",
                String.format(Locale.ROOT, "%.1f", (System.nanoTime() - Vorbereitung.startNs) / 1e9));
    }

    /** Übernimmt der Weltvorgang die Zeichnung? */
    public static boolean uebernimmt() {
        return Minecraft.getInstance().screen instanceof LevelLoadingScreen && sichtbar();
    }

    /** Setzt den Zustand beim An- und Abmelden zurück. */
    public static void verbunden() {
        betreten = false;
        ladeStartNs = 0L;
    }


    static Oberflaeche.Zustand zustand() {
        return Oberflaeche.Zustand.jetzt();
    }
}
