package de.quavero.settlements.runtime.client;

import net.minecraft.client.gui.GuiGraphics;

/**
 * The pixel icons of the trader UI and the radar. The icon art is not in the tree: every icon is
 * a blank placeholder of {@link #SIZE} pixels per side (times the scale) and draws nothing.
 */
final class DtcPixelIcons {
    static final int SIZE = 8;

    enum Icon {
        ALL, ARMOR, BUY, DIMENSION, DRINK, FOOD, FURNITURE, JOBS, LEFT, MEDICINE, MONEY, OBJECTIVE, PINE,
        RADIATION, RALLY, RETURN, RIGHT, ROUTE, SEARCH, SELL, SKULL, SMOKE, SNOWFLAKE, STOCK, SUN, TIER, TOOL,
        TRADER, WEAPON;

        /** The icon's size in art pixels, before scaling. */
        int width() {
            return SIZE;
        }

        int height() {
            return SIZE;
        }
    }

    private DtcPixelIcons() {
    }

    /** Draws the icon with its top-left corner at x, y. */
    static void draw(GuiGraphics graphics, Icon icon, int x, int y, int scale, int color) {
        // Blank placeholder art: no pixels are set.
    }

    static void drawCentered(GuiGraphics graphics, Icon icon, int centerX, int centerY, int scale, int color) {
        draw(graphics, icon, centerX - SIZE * scale / 2, centerY - SIZE * scale / 2, scale, color);
    }

    /** The detailed variant: the same footprint, drawn at the given scale. */
    static void drawDetailed(GuiGraphics graphics, Icon icon, int x, int y, int scale, int color) {
        draw(graphics, icon, x, y, scale, color);
    }

    static void drawCenteredDetailed(GuiGraphics graphics, Icon icon, int centerX, int centerY, int scale, int color) {
        drawCentered(graphics, icon, centerX, centerY, scale, color);
    }
}
