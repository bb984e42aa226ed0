/*
 * Shows the explanation text for one Leistungswahl in a dark, clipped column that can be scrolled
 * with the mouse wheel, the arrow and page keys, Home and End, or by dragging a bar. init sets the
 * column bounds and the scroll limit max. render and the input handlers then share those fields,
 * and every change of scroll goes through a clamp to the range 0..max. Done and onClose both
 * switch back to the screen passed in.
 */
package de.calsator.leistung.client;

import de.calsator.leistung.LeistungTexte;
import de.calsator.leistung.Leistungswahl;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import org.lwjgl.glfw.GLFW;

/**
 * Schirm mit der Erklaerung zur gewaehlten Leistungswahl (sh. {@link LeistungTexte#erklaerung}),
 * mit Bildlauf per Mausrad, Tasten und Leiste.
 */
public final class LeistungErklaerung extends Screen {

    /** Zeilenhoehe in Pixeln. */
    private static final int ZEILE = 11;

    /**
     * Screen that onClose shows again.
     */
    private final Screen zurueck;
    private final Leistungswahl wahl;

    private List<FormattedCharSequence> zeilen = List.of();
    /**
     * Column bounds in pixels, the current scroll offset, and the largest offset max; all but
     * scroll are recomputed on each init.
     */
    private int links, breite, oben, unten, scroll, max;
    /** Ziehen der Leiste; der Griff wird dann weiss. */
    private boolean ziehen;

    public LeistungErklaerung(Screen zurueck, Leistungswahl wahl) {
        super(Component.translatable("b7_leistung.erklaerung.titel"));
        this.zurueck = zurueck;
        this.wahl = wahl;
    }

    @Override
    protected void init() {
        // Spaltenbreite folgt der Fenstergroesse: bis 380, am Rand mindestens 20.
        breite = Math.max(120, Math.min(380, width - 40));
        // Example: at width 427, breite is max(120, min(380, 387)) = 380 and links is (427 - 380)
        // / 2 = 23.
        links = (width - breite) / 2;
        oben = 34;
        // The viewport stays at least 40 px high even in very small windows; at height 240 it is
        // 204 - 34 = 170.
        unten = Math.max(oben + 40, height - 36);

        // Wrapping 16 px narrower than the column leaves the 4 px left inset and room for the
        // scroll bar at the right edge.
        zeilen = font.split(LeistungTexte.erklaerung(wahl), breite - 16);
        // Content height is lines times 11 plus 4 px padding above and below, minus the viewport.
        // Example: 20 lines give 228 - 170 = 58; if the text fits, max is 0 and the bar and hint
        // are not drawn.
        max = Math.max(0, zeilen.size() * ZEILE + 8 - (unten - oben));
        // init runs again after a resize, so the old offset is clamped to the new limit.
        scroll = Mth.clamp(scroll, 0, max);

        addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, b -> onClose())
                .bounds(width / 2 - 100, height - 28, 200, 20).build());
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float partial) {
        super.render(g, mx, my, partial);
        g.drawCenteredString(font, title, width / 2, 10, 0xFFFFFFFF);
        if (max > 0) {
            g.drawCenteredString(font,
                    Component.translatable("b7_leistung.erklaerung.scrollen").withStyle(ChatFormatting.GRAY),
                    width / 2, 21, 0xFFA0A0A0);
        }

        // The backdrop reaches 4 px past the column on every side, while the scissor below clips
        // text to the column itself.
        g.fill(links - 4, oben - 4, links + breite + 4, unten + 4, 0xB0000000);
        g.enableScissor(links, oben, links + breite, unten);
        int y = oben + 4 - scroll;
        for (FormattedCharSequence zeile : zeilen) {
            // Only lines that touch the viewport are drawn; the rest only advance y.
            if (y > oben - ZEILE && y < unten) {
                g.drawString(font, zeile, links + 4, y, 0xFFFFFFFF);
            }
            y += ZEILE;
        }
        g.disableScissor();

        if (max > 0) {
            int viewport = unten - oben;
            // The thumb shrinks as content grows but stays at least 16 px. Example: viewport 170
            // and max 58 give 28900 / 228 = 126.
            int griff = Math.max(16, viewport * viewport / (viewport + max));
            // The product is taken as long so it cannot overflow. At scroll = max the thumb ends
            // exactly at unten, for example 34 + 44 + 126 = 204.
            int lauf = oben + (int) ((long) (viewport - griff) * scroll / max);
            int x = links + breite - 4;
            int hell = ziehen ? 0xFFFFFFFF : 0xC0FFFFFF;
            int dunkel = 0x40FFFFFF;
            g.fill(x, oben, x + 4, unten, dunkel);
            g.fill(x, lauf, x + 4, lauf + griff, hell);
        }
    }

    private void scrollen(int um) {
        scroll = Mth.clamp(scroll + um, 0, max);
    }

    /** Setzt den Bildlauf so, dass die Mitte des Griffs unter der Maus liegt. */
    private void ziehZu(double my) {
        int viewport = unten - oben;
        int griff = Math.max(16, viewport * viewport / (viewport + Math.max(1, max)));
        double streckbar = Math.max(1, viewport - griff);
        // Inverse of the mapping in render: the cursor position, less half the thumb, is turned
        // into a fraction 0..1 of the free track and multiplied by max. Math.max(1, ...) keeps
        // both divisions away from zero.
        scroll = (int) Math.round(Mth.clamp((my - oben - griff / 2.0) / streckbar, 0.0, 1.0) * max);
    }

    /** Ob die Maus auf der Bildlaufleiste liegt. */
    private boolean aufLeiste(double mx, double my) {
        int x = links + breite;
        // The hit area is 12 px wide around the 4 px bar, and with max 0 there is no bar to hit.
        return max > 0 && mx >= x - 8 && mx <= x + 4 && my >= oben && my <= unten;
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double ax, double ay) {
        // One wheel notch moves three lines (33 px). A positive ay scrolls toward the top, and the
        // event is consumed even when nothing moves.
        scrollen((int) Math.round(-ay * ZEILE * 3));
        return true;
    }

    @Override
    public boolean keyPressed(int taste, int scan, int mod) {
        // A page is the viewport minus one line, so one line stays visible across the jump, and it
        // is at least one line.
        int seite = Math.max(ZEILE, unten - oben - ZEILE);
        switch (taste) {
            case GLFW.GLFW_KEY_DOWN -> scrollen(ZEILE);
            case GLFW.GLFW_KEY_UP -> scrollen(-ZEILE);
            case GLFW.GLFW_KEY_PAGE_UP -> scrollen(-seite);
            case GLFW.GLFW_KEY_PAGE_DOWN -> scrollen(seite);
            // Moving by the full max always lands at 0 or max after the clamp.
            case GLFW.GLFW_KEY_HOME -> scrollen(-max);
            case GLFW.GLFW_KEY_END -> scrollen(max);
            // Keys not handled here go to the base screen, and only the handled ones return true.
            default -> { return super.keyPressed(taste, scan, mod); }
        }
        return true;
    }

    @Override
    public boolean mouseClicked(double mx, double my, int knopf) {
        if (knopf == GLFW.GLFW_MOUSE_BUTTON_LEFT && aufLeiste(mx, my)) {
            ziehen = true;
            ziehZu(my);
            return true;
        }
        return super.mouseClicked(mx, my, knopf);
    }

    @Override
    public boolean mouseDragged(double mx, double my, int knopf, double dx, double dy) {
        if (ziehen) {
            ziehZu(my);
            return true;
        }
        return super.mouseDragged(mx, my, knopf, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int knopf) {
        // Any button release ends dragging, which turns the thumb back to its dimmer colour.
        ziehen = false;
        return super.mouseReleased(mx, my, knopf);
    }

    @Override
    public void onClose() {
        if (minecraft != null) {
            minecraft.setScreen(zurueck);
        }
    }
}
