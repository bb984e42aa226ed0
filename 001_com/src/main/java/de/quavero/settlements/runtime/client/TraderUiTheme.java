/*
 * Paints the dark stone-and-steel look of the trader screens using flat fills, vertical gradients
 * and outlines on a GuiGraphics. Most draw methods lay a base gradient first. They then add a
 * translucent weathered-steel crop through drawMaterialSurface, and then inner shading, borders
 * and highlight strips, so each later stroke sits on top of the earlier ones. Each draw method
 * returns early when its box is too small. The thinner inset strokes are added only once the box
 * has room for them. Colours are ARGB ints, and shades with partial alpha let the layers beneath
 * show through.
 */
package de.quavero.settlements.runtime.client;

import de.calsator.world.port211.client.GuiPort;

import net.minecraft.client.gui.GuiGraphics;

final class TraderUiTheme {
    /**
     * Package-visible ARGB palette; each *_TOP and *_BOTTOM pair is passed to fillGradient as the
     * start and end colour of a top-to-bottom gradient.
     */
    static final int SURFACE_TOP = 0xfc1e1d1b;
    static final int SURFACE_BOTTOM = 0xfc100f0e;
    static final int HEADER_TOP = 0xff34322e;
    static final int HEADER_BOTTOM = 0xff1e1d1b;
    static final int PANEL_TOP = 0xf0242320;
    static final int PANEL_BOTTOM = 0xf0131210;
    static final int PANEL_ALT_TOP = 0xf02b2926;
    static final int PANEL_ALT_BOTTOM = 0xf0161513;
    static final int SLOT_TOP = 0xff242320;
    static final int SLOT_BOTTOM = 0xff100f0e;
    static final int SLOT_DISABLED_TOP = 0xff161513;
    static final int SLOT_DISABLED_BOTTOM = 0xff0d0c0b;
    static final int OUTER_BORDER = 0xff0d0c0b;
    static final int BORDER = 0xff716c64;
    static final int PANEL_BORDER = 0xff6c675c;
    static final int SLOT_BORDER = 0xff716c64;
    static final int DISABLED_BORDER = 0xff4a4741;
    static final int FOCUS = 0xff968e7e;
    static final int FOCUS_BRIGHT = 0xffd4cab6;
    static final int TEXT = 0xffe8e2d6;
    static final int MUTED = 0xffa49e93;
    static final int DIM = 0xff716c64;
    static final int GOOD = 0xff8da870;
    static final int BAD = 0xffba5442;

    /**
     * Private edge and accent shades; the ones with 0x80 or 0xd0 alpha blend with whatever was
     * painted beneath them.
     */
    private static final int EDGE_LIGHT = 0x80968e7e;
    private static final int EDGE_SHADOW = 0xd00d0c0b;
    private static final int ACCENT_DARK = 0xff4a4741;
    private static final int ACCENT_SOFT = 0x80968e7e;

    private TraderUiTheme() {
    }

    static void drawSurface(GuiGraphics graphics, int x, int y, int width, int height) {
        if (!drawable(width, height)) {
            return;
        }
        graphics.fillGradient(x, y, x + width, y + height, SURFACE_TOP, SURFACE_BOTTOM);
        drawMaterialSurface(graphics, x + 1, y + 1, width - 2, height - 2, 96);
        // The darker well is inset 14 pixels on every side, so both sides must exceed 28 for it to
        // have any area.
        if (width > 28 && height > 28) {
            graphics.fillGradient(x + 14, y + 14, x + width - 14, y + height - 14, 0xb8161513, 0xd20d0c0b);
        }
        graphics.renderOutline(x, y, width, height, OUTER_BORDER);
        // The inner outline and the light and shadow strips sit one and two pixels in; below five
        // pixels they would overlap the outer outline.
        if (width > 4 && height > 4) {
            graphics.renderOutline(x + 1, y + 1, width - 2, height - 2, BORDER);
            graphics.fill(x + 2, y + 2, x + width - 2, y + 3, EDGE_LIGHT);
            graphics.fill(x + 2, y + height - 3, x + width - 2, y + height - 2, EDGE_SHADOW);
        }
    }

    static void drawHeader(GuiGraphics graphics, int x, int y, int width, int height) {
        if (!drawable(width, height)) {
            return;
        }
        graphics.fillGradient(x, y, x + width, y + height, HEADER_TOP, HEADER_BOTTOM);
        drawMaterialSurface(graphics, x + 1, y + 1, width - 2, height - 2, 118);
        graphics.fillGradient(x + 3, y + 3, x + width - 3, y + height - 3, 0xa82b2926, 0xc4161513);
        graphics.renderOutline(x, y, width, height, PANEL_BORDER);
        if (width > 4 && height > 4) {
            graphics.fill(x + 1, y + 1, x + width - 1, y + 2, EDGE_LIGHT);
            // The bottom accent is two pixels tall, from height-3 to height-1, while the top light
            // strip is one pixel.
            graphics.fill(x + 1, y + height - 3, x + width - 1, y + height - 1, ACCENT_DARK);
        }
    }

    static void drawPanel(GuiGraphics graphics, int x, int y, int width, int height, boolean alt) {
        if (!drawable(width, height)) {
            return;
        }
        // alt switches to the slightly lighter PANEL_ALT pair, lighter inner shading and texture
        // alpha 70 instead of 52.
        graphics.fillGradient(
                x,
                y,
                x + width,
                y + height,
                alt ? PANEL_ALT_TOP : PANEL_TOP,
                alt ? PANEL_ALT_BOTTOM : PANEL_BOTTOM);
        drawMaterialSurface(graphics, x + 1, y + 1, width - 2, height - 2, alt ? 70 : 52);
        // The inner shade is inset 4 on each side, so it is only drawn when both sides exceed 20.
        if (width > 20 && height > 20) {
            graphics.fillGradient(
                    x + 4,
                    y + 4,
                    x + width - 4,
                    y + height - 4,
                    alt ? 0xaa242320 : 0xb71e1d1b,
                    alt ? 0xcf131210 : 0xd0100f0e);
        }
        graphics.renderOutline(x, y, width, height, PANEL_BORDER);
        if (width > 4 && height > 4) {
            graphics.fill(x + 1, y + 1, x + width - 1, y + 2, EDGE_LIGHT);
            graphics.fill(x + 1, y + height - 2, x + width - 1, y + height - 1, EDGE_SHADOW);
        }
    }

    /**
     * Plain panel, the same as passing alt = false.
     */
    static void drawPanel(GuiGraphics graphics, int x, int y, int width, int height) {
        drawPanel(graphics, x, y, width, height, false);
    }

    static void drawSlot(
            GuiGraphics graphics,
            int x,
            int y,
            int width,
            int height,
            boolean hovered,
            boolean selected,
            boolean enabled) {
        if (!drawable(width, height)) {
            return;
        }
        // Disabled overrides every other state, and among enabled slots selected overrides
        // hovered. For example, enabled, selected and hovered gives HEADER_TOP to HEADER_BOTTOM
        // with a FOCUS border, then the focus overlay.
        int top = enabled
                ? selected ? HEADER_TOP : hovered ? 0xff2b2926 : SLOT_TOP
                : SLOT_DISABLED_TOP;
        // A hovered slot reuses SLOT_DISABLED_TOP as its bottom colour, so its gradient ends
        // darker than its top.
        int bottom = enabled
                ? selected ? HEADER_BOTTOM : hovered ? SLOT_DISABLED_TOP : SLOT_BOTTOM
                : SLOT_DISABLED_BOTTOM;
        int border = !enabled ? DISABLED_BORDER : selected || hovered ? FOCUS : SLOT_BORDER;
        graphics.fillGradient(x, y, x + width, y + height, top, bottom);
        graphics.renderOutline(x, y, width, height, border);
        if (width > 4 && height > 4) {
            // The top highlight is dimmer and more transparent for disabled slots.
            graphics.fill(x + 1, y + 1, x + width - 1, y + 2, enabled ? 0x70716c64 : 0x40423f3a);
            graphics.fill(x + 1, y + height - 2, x + width - 1, y + height - 1, EDGE_SHADOW);
        }
        // Selected slots also get drawFocus, which repaints the outer outline in FOCUS_BRIGHT over
        // the border chosen above.
        if (selected) {
            drawFocus(graphics, x, y, width, height);
        }
    }

    static void drawFocus(GuiGraphics graphics, int x, int y, int width, int height) {
        if (!drawable(width, height)) {
            return;
        }
        graphics.renderOutline(x, y, width, height, FOCUS_BRIGHT);
        // Once both sides exceed 5, a FOCUS inner outline and a solid three-pixel bright bar from
        // x+2 to x+5 down the left side are added.
        if (width > 5 && height > 5) {
            graphics.renderOutline(x + 1, y + 1, width - 2, height - 2, FOCUS);
            graphics.fill(x + 2, y + 2, x + 5, y + height - 2, FOCUS_BRIGHT);
        }
    }

    static void drawMetricPlate(GuiGraphics graphics, int x, int y, int width, int height, boolean accent) {
        if (width < 12 || height < 8) {
            return;
        }
        // Depth of the diagonal cut on the right-hand corners: height 12 gives 4, while height 30
        // and above gives the cap of 7.
        int cut = Math.min(7, height / 3);
        int top = accent ? HEADER_TOP : 0xff2b2926;
        int bottom = accent ? SLOT_DISABLED_TOP : 0xff131210;
        int border = accent ? FOCUS : PANEL_BORDER;
        for (int row = 0; row < height; row++) {
            // Distance to the nearer of the top and bottom rows sets this row's indent. With
            // height 12 and cut 4, row 0 gives 4, row 2 gives 2, and row 5 gives -1, which is
            // clamped to 0, so the corners slant and the middle rows run full width.
            int cutAtRow = cut - Math.min(row, height - 1 - row);
            int rowRight = x + width - Math.max(0, cutAtRow);
            // Each row is first filled across its whole span in the border colour; the interior
            // fill then overwrites all but the outer pixels, leaving one-pixel sides and solid
            // first and last rows.
            graphics.fill(x, y + row, rowRight, y + row + 1, border);
            // The interior is skipped on the first and last rows and wherever the row is too short
            // to leave a pixel inside the border.
            if (row > 0 && row + 1 < height && rowRight > x + 2) {
                graphics.fill(
                        x + 1,
                        y + row,
                        rowRight - 1,
                        y + row + 1,
                        lerpArgb(top, bottom, row, Math.max(1, height - 1)));
            }
        }
        // The texture is kept to the rectangle left of the cut, three pixels in from the edges.
        drawMaterialSurface(graphics, x + 3, y + 3, width - cut - 5, height - 6, accent ? 76 : 54);
        // A highlight strip along the top, starting at x+3 and ending before the cut, capped at
        // x+34.
        graphics.fill(x + 3, y + 2, x + Math.min(width - cut - 3, 34), y + 3, accent ? FOCUS_BRIGHT : EDGE_LIGHT);
    }

    static void drawItemShowcase(GuiGraphics graphics, int x, int y, int width, int height) {
        if (!drawable(width, height)) {
            return;
        }
        graphics.fillGradient(x, y, x + width, y + height, 0xff1e1d1b, 0xff0d0c0b);
        drawMaterialSurface(graphics, x + 2, y + 2, width - 4, height - 4, 58);
        graphics.fill(x + 5, y + 5, x + width - 5, y + height - 5, 0xb80d0c0b);
        graphics.renderOutline(x, y, width, height, BORDER);
        // Two short accents: a 10-pixel FOCUS tick at the top left and a 9-pixel dark tick down
        // the right edge near the bottom.
        graphics.fill(x + 2, y + 2, x + 12, y + 3, FOCUS);
        graphics.fill(x + width - 3, y + height - 11, x + width - 2, y + height - 2, ACCENT_DARK);
    }

    static void drawSurfaceDetail(GuiGraphics graphics, int x, int y, int width, int height) {
        if (width < 20 || height < 8) {
            return;
        }
        // Both strokes are min(width-8, 24) pixels long, a light one at the top left and a dark
        // one at the bottom right; width 20 gives 12.
        graphics.fill(x + 4, y + 3, x + Math.min(width - 4, 28), y + 4, EDGE_LIGHT);
        graphics.fill(x + width - Math.min(width - 4, 28), y + height - 4, x + width - 4, y + height - 3, ACCENT_DARK);
    }

    static void drawModernFrame(GuiGraphics graphics, int x, int y, int width, int height) {
        if (width < 12 || height < 12) {
            return;
        }
        graphics.renderOutline(x, y, width, height, OUTER_BORDER);
        // Outline only, with no fill: an outer dark outline, a lighter outline two pixels inside
        // it, and dark and shadow strips along the inner top and bottom.
        graphics.renderOutline(x + 2, y + 2, width - 4, height - 4, BORDER);
        graphics.fill(x + 4, y + 2, x + width - 4, y + 3, ACCENT_DARK);
        graphics.fill(x + 4, y + height - 3, x + width - 4, y + height - 2, EDGE_SHADOW);
    }

    static void drawDivider(GuiGraphics graphics, int x, int y, int width) {
        if (width < 2) {
            return;
        }
        // A two-pixel rule, with a lighter line above a darker one.
        graphics.fill(x, y, x + width, y + 1, PANEL_BORDER);
        graphics.fill(x, y + 1, x + width, y + 2, ACCENT_DARK);
    }

    static void drawMaterialSurface(GuiGraphics graphics, int x, int y, int width, int height, int alpha) {
        // Draws nothing when the steel texture is unavailable, when alpha is not positive or when
        // the box is empty.
        if (!drawable(width, height) || alpha <= 0 || !TraderFrontendAssets.hasWeatheredSteel()) {
            return;
        }
        int textureSize = 1254;
        // The crop is three times the box size, clamped between 64 (or 48 for height) and the full
        // texture, so the texture appears scaled down.
        int cropWidth = Math.min(textureSize, Math.max(64, width * 3));
        int cropHeight = Math.min(textureSize, Math.max(48, height * 3));
        // The crop offset comes from the box position, so differently placed boxes show different
        // parts of the steel while a fixed box stays stable. floorMod over textureSize - crop + 1
        // keeps the crop inside the texture, even for negative coordinates. For example, x=10,
        // y=20 and width 100 give cropWidth 300 and u = 323 mod 955 = 323.
        int u = Math.floorMod(x * 7 + y * 3 + 193, textureSize - cropWidth + 1);
        int v = Math.floorMod(y * 7 + x * 2 + 467, textureSize - cropHeight + 1);
        // Alpha is capped at 255 and placed in the top byte, with the colour channels set to full
        // white.
        int tint = (Math.min(255, alpha) << 24) | 0x00ffffff;
        GuiPort.blitTextured(
                graphics,
                TraderFrontendAssets.WEATHERED_STEEL,
                x,
                y,
                u,
                v,
                width,
                height,
                cropWidth,
                cropHeight,
                textureSize,
                textureSize,
                tint);
    }

    /**
     * Blends each 8-bit channel separately with integer arithmetic that truncates toward zero. For
     * red from 0x2b to 0x13 at step 6 of 11, the result is 43 + (-24*6/11) = 43 - 13 = 30.
     * Channels stay within 0..255 while step is between 0 and steps.
     */
    private static int lerpArgb(int from, int to, int step, int steps) {
        int a = channel(from, 24) + ((channel(to, 24) - channel(from, 24)) * step / steps);
        int r = channel(from, 16) + ((channel(to, 16) - channel(from, 16)) * step / steps);
        int g = channel(from, 8) + ((channel(to, 8) - channel(from, 8)) * step / steps);
        int b = channel(from, 0) + ((channel(to, 0) - channel(from, 0)) * step / steps);
        return a << 24 | r << 16 | g << 8 | b;
    }

    private static int channel(int argb, int shift) {
        // The unsigned shift stops the alpha byte from sign-extending before the mask.
        return argb >>> shift & 0xff;
    }

    private static boolean drawable(int width, int height) {
        return width > 0 && height > 0;
    }
}
