// Stand-in for b7_survival (com.ixnovik.survival.client.DtcSurvivalHud): the HUD's pixel glyphs, drawn one 1x1 fill per set pixel (drawGlyph is hooked by b7_leistung's DtcSurvivalHudMixin).
package com.ixnovik.survival.client;

import net.minecraft.client.gui.GuiGraphics;

public final class DtcSurvivalHud {
    private DtcSurvivalHud() {
    }

    /** Draws the glyph with its top left at x/y: each '#' of a row is one pixel of the colour. */
    public static void drawGlyph(GuiGraphics graphics, String[] rows, int x, int y, int color) {
        for (int row = 0; row < rows.length; row++) {
            for (int column = 0; column < rows[row].length(); column++) {
                if (rows[row].charAt(column) == '#') graphics.fill(x + column, y + row, x + column + 1, y + row + 1, color);
            }
        }
    }
}
