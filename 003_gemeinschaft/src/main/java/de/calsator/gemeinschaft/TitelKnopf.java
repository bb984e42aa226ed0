/*
 * Adds a button to the client's title screen that opens a fixed web page once the player confirms
 * the link. Calling an registers init on the NeoForge event bus. On every screen initialisation,
 * init ignores all screens but the title screen, finds the lowest visible centred button, and
 * places the new button just below it. If there is no room below, the button goes narrower into
 * the top-left corner instead.
 */
package de.calsator.gemeinschaft;

import java.net.URI;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Knopf auf dem Titelschirm, der nach Bestätigung die Seite des Hosters öffnet.
 * Nur clientseitig.
 */
final class TitelKnopf {

    /** Partnerseite des Hosters. */
    static final String LINK = "https://apexhost.gg/partner";

    private TitelKnopf() {
    }

    /**
     * Every call registers one more listener, and each listener adds its own button.
     */
    static void an() {
        NeoForge.EVENT_BUS.addListener(TitelKnopf::init);
    }

    private static void init(ScreenEvent.Init.Post ereignis) {
        if (!(ereignis.getScreen() instanceof TitleScreen schirm)) {
            return;
        }
        // Unter die unterste sichtbare, mittig stehende Schaltfläche setzen.
        int mitte = schirm.width / 2;
        // -1 means no matching widget was found.
        int unten = -1;
        for (GuiEventListener listener : ereignis.getListenersList()) {
            // Only widgets at least 18 high whose left and right edges lie within 110 of the
            // centre count; on a 400-wide screen both edges must lie between 90 and 310.
            if (listener instanceof AbstractWidget widget && widget.visible
                    && widget.getHeight() >= 18
                    && widget.getX() >= mitte - 110 && widget.getX() + widget.getWidth() <= mitte + 110) {
                unten = Math.max(unten, widget.getY() + widget.getHeight());
            }
        }
        // With no match, the fallback is a quarter of the height plus 156; otherwise the button
        // sits 4 below the lowest match.
        int y = unten < 0 ? schirm.height / 4 + 48 + 108 : unten + 4;
        int x = mitte - 100;
        int breite = 200;
        // The 20-high button moves when it would come closer than 12 to the bottom edge.
        if (y + 20 > schirm.height - 12) {
            // Kein Platz darunter: schmaler in die obere linke Ecke.
            x = 4;
            y = 4;
            breite = 150;
        }
        ereignis.addListener(Button.builder(Component.translatable("b7_gemeinschaft.title.apex"),
                        knopf -> ConfirmLinkScreen.confirmLinkNow(schirm, URI.create(LINK)))
                .bounds(x, y, breite, 20)
                .tooltip(Tooltip.create(Component.translatable("b7_gemeinschaft.title.apex.tip")))
                .build());
    }
}
