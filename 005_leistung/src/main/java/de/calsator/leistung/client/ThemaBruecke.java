package de.calsator.leistung.client;

import com.ixnovik.survival.client.DtcFrontendTypography;
import com.ixnovik.survival.client.PostApocalypticUiTheme;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Reflexion-Bruecke: Nur diese Klasse beruehrt DTCs Vokabel. Sie wird ausschliesslich nach
 * {@link Thema#da()} betreten; jeder Aufrufpunkt darum steht in einem {@code try}/{@code
 * catch (Throwable)} mit rohem Ausweich.
 */
final class ThemaBruecke {

    private ThemaBruecke() {
    }

    static Component kopf(Component roh) {
        // Any reference to a DTC class lives here, so its absence shows up as a linkage error
        // inside these calls, which the callers in Thema catch.
        return DtcFrontendTypography.heading(roh);
    }

    static Component text(Component roh) {
        return DtcFrontendTypography.body(roh);
    }

    /** Fertiges DTC-Paneel. */
    static void materialPanel(GuiGraphics graphics, int x, int y, int w, int h, boolean aktiv) {
        PostApocalypticUiTheme.drawMaterialPanel(
                graphics, x, y, w, h, aktiv);
    }

    /** DTC-Oberflaechenmaterial ueber der gegebenen Flaeche. */
    static void materialFlaeche(GuiGraphics graphics, int x, int y, int w, int h, int deckkraft) {
        PostApocalypticUiTheme.drawMaterialSurface(
                graphics, x, y, w, h, deckkraft);
    }
}
