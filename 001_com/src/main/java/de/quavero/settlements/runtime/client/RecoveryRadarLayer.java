/*
 * Draws a one-row HUD strip that places a small backpack icon for each recovery marker in the
 * player's dimension along a compass line, based on the player's facing, and prints the horizontal
 * distance to the nearest such marker. draw returns the height it used, or 0 when it drew nothing,
 * so the caller can stack it in a panel. Markers in other dimensions are not placed on the
 * compass; they only switch on a dimension icon at the left edge.
 */
package de.quavero.settlements.runtime.client;

import de.ixvenia.dtccore.api.RecoveryRadarApi;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

/** Compact backpack-shaped HUD strip for DTC recovery markers. */
final class RecoveryRadarLayer {
    /**
     * The background and outline cover only HEIGHT - 1 rows, so one row of the returned height
     * stays empty.
     */
    static final int HEIGHT = 13;
    // Pixel rows of the backpack icon: 1 = outline, 2 = canvas, 3 = highlight, 0 = transparent.
    static final String[] BACKPACK = {
            "000111000",
            "001000100",
            "011333110",
            "122222221",
            "123333321",
            "122111221",
            "122131221",
            "122111221",
            "012222210",
            "001111100"
    };

    static final int OUTLINE = 0xFF0D0C0B;
    static final int CANVAS = 0xFFD4CAB6;
    static final int HIGHLIGHT = 0xFFE8E2D6;

    private RecoveryRadarLayer() {}

    /**
     * Returns 0 without drawing when there are no markers or no player, and HEIGHT otherwise.
     */
    static int draw(GuiGraphics graphics, Minecraft minecraft, int left, int top, int panelWidth) {
        List<RecoveryRadarApi.Marker> markers = RecoveryRadarApi.markers();
        if (markers.isEmpty() || minecraft.player == null) {
            return 0;
        }
        graphics.fill(left, top, left + panelWidth, top + HEIGHT - 1, ClientRadarState.PANEL_DEEP);
        graphics.renderOutline(left, top, panelWidth, HEIGHT - 1, 0xFF6C675C);
        String currentDimension = minecraft.player.level().dimension().location().toString();
        // Example: panelWidth 100 gives iconX = left + 36 and radius 28, so marker offsets are
        // bounded by radius 24; the -4 later centers the 9-pixel-wide icon on that x.
        int iconX = left + (panelWidth - 28) / 2;
        int iconY = top + 1;
        int radius = (panelWidth - 28) / 2 - 8;
        double nearest = Double.POSITIVE_INFINITY;
        boolean relayDimension = false;
        for (RecoveryRadarApi.Marker marker : markers) {
            if (!currentDimension.equals(marker.dimension())) {
                relayDimension = true;
                continue;
            }
            // Adding 0.5 aims at the center of the marker's block.
            double relative = CompassMath.relativeDegrees(minecraft.player.getX(), minecraft.player.getZ(),
                    minecraft.player.getYRot(), marker.x() + 0.5, marker.z() + 0.5);
            int marker_x = iconX + CompassMath.compassOffset(relative, radius - 4) - 4;
            drawIcon(graphics, marker_x, iconY);
            // Y is ignored, so nearest is the horizontal distance only.
            double dx = minecraft.player.getX() - (marker.x() + 0.5);
            double dz = minecraft.player.getZ() - (marker.z() + 0.5);
            nearest = Math.min(nearest, Math.sqrt(dx * dx + dz * dz));
        }
        // If no marker shares the current dimension, nearest stays infinite: the label becomes
        // "--" and one icon is drawn at the compass center.
        String distance = Double.isFinite(nearest) ? Math.round(nearest) + "m" : "--";
        if (!Double.isFinite(nearest)) {
            drawIcon(graphics, iconX - 4, iconY);
        }
        if (relayDimension) {
            DtcPixelIcons.draw(graphics, DtcPixelIcons.Icon.DIMENSION, left + 3, top + 2, 1, HIGHLIGHT);
        }
        DtcTinyFont.draw(graphics, distance, left + panelWidth - DtcTinyFont.width(distance) - 3, top + 4,
                HIGHLIGHT);
        return HEIGHT;
    }

    /**
     * Each character of BACKPACK is one pixel; '0' or any other character maps to color 0 and is
     * skipped, so it stays transparent.
     */
    private static void drawIcon(GuiGraphics graphics, int left, int top) {
        for (int y = 0; y < BACKPACK.length; y++) {
            for (int x = 0; x < BACKPACK[y].length(); x++) {
                int color = switch (BACKPACK[y].charAt(x)) {
                    case '1' -> OUTLINE;
                    case '2' -> CANVAS;
                    case '3' -> HIGHLIGHT;
                    default -> 0;
                };
                if (color != 0) {
                    graphics.fill(left + x, top + y, left + x + 1, top + y + 1, color);
                }
            }
        }
    }
}
