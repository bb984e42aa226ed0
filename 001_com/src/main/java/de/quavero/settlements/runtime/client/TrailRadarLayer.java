/*
 * Draws a docked trail-radar strip at the given position, using the TrailRadarApi snapshot it
 * reads on each call. It returns the height it used so the caller can place whatever comes next.
 * That height is 0 with no player, a HIDDEN phase or a view from another dimension, 13 for a
 * one-line status, and 23 when tracking. In tracking mode it draws one paw per marker along a
 * horizontal compass line, then a smaller label naming the nearest species and its distance.
 */
package de.quavero.settlements.runtime.client;

import de.ixvenia.dtccore.api.TrailRadarApi;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** Docked animal-trail strip: trail paws on the compass horizon and the nearest tracked species. */
final class TrailRadarLayer {
    /**
     * Used for the paws and for all label text.
     */
    static final int COLOR = 0xff8da870;
    /**
     * A 6-by-7 bitmap in which each '1' becomes one filled pixel.
     */
    private static final String[] PAW = {
            "010010",
            "111111",
            "010010",
            "001100",
            "011110",
            "111111",
            "011110"
    };

    private TrailRadarLayer() {
    }

    /** @return docked height, or 0 when trail mode is absent */
    static int draw(GuiGraphics graphics, Minecraft minecraft, int x, int y, int width) {
        TrailRadarApi.View view = TrailRadarApi.view();
        // The view's dimension string is compared with the player's current level, so markers from
        // another dimension are not shown.
        if (minecraft.player == null
                || view.phase() == TrailRadarApi.Phase.HIDDEN
                || !view.dimension().equals(minecraft.player.level().dimension().location().toString())) {
            return 0;
        }
        boolean tracking = view.phase() == TrailRadarApi.Phase.TRACKING;
        // The box is drawn one pixel shorter than the returned height, which leaves a one-pixel
        // gap below it.
        int height = tracking ? 23 : 13;
        graphics.fill(x, y, x + width, y + height - 1, ClientRadarState.PANEL_DEEP);
        graphics.renderOutline(x, y, width, height - 1, 0xff6c675c);
        if (!tracking) {
            String status = view.phase() == TrailRadarApi.Phase.SEARCHING
                    ? Component.translatable("radar.b7_settlements.trail.searching",
                    (view.remainingTicks() + 19) / 20).getString()
                    : Component.translatable("radar.b7_settlements.trail.none").getString();
            label(graphics, minecraft, status, x + 4, y + 3, width - 8);
            return height;
        }

        int centerX = x + width / 2;
        // Paws are offset with radius-3 and then moved left by 3 to centre their six-pixel width
        // on the computed point.
        int radius = width / 2 - 8;
        double nearest = Double.POSITIVE_INFINITY;
        TrailRadarApi.Marker nearestMarker = null;
        for (TrailRadarApi.Marker marker : view.markers()) {
            double dx = marker.x() - minecraft.player.getX();
            double dz = marker.z() - minecraft.player.getZ();
            // Distance is measured on the horizontal x/z plane only; height is ignored.
            double distance = Math.sqrt(dx * dx + dz * dz);
            double angle = CompassMath.relativeDegrees(
                    minecraft.player.getX(),
                    minecraft.player.getZ(),
                    minecraft.player.getYRot(),
                    marker.x(),
                    marker.z());
            paw(graphics, centerX + CompassMath.compassOffset(angle, radius - 3) - 3, y + 2);
            // The strict comparison keeps the first marker among those at equal distance.
            if (distance < nearest) {
                nearest = distance;
                nearestMarker = marker;
            }
        }
        // The label is skipped when markers is empty, because nearestMarker stays null.
        if (nearestMarker != null) {
            String species = Component.translatable(
                    "entity." + nearestMarker.species().replace(':', '.')).getString();
            label(graphics, minecraft,
                    Component.translatable(
                            "radar.b7_settlements.trail.nearest",
                            species,
                            Math.round(nearest)).getString(),
                    x + 4,
                    y + 13,
                    width - 8);
        }
        return height;
    }

    private static void paw(GuiGraphics graphics, int x, int y) {
        for (int row = 0; row < PAW.length; row++) {
            for (int col = 0; col < PAW[row].length(); col++) {
                if (PAW[row].charAt(col) == '1') {
                    graphics.fill(x + col, y + row, x + col + 1, y + row + 1, COLOR);
                }
            }
        }
    }

    private static void label(
            GuiGraphics graphics, Minecraft minecraft, String text, int x, int y, int maxWidth) {
        float scale = 0.65f;
        // The width passed to fit is divided by the scale so the text still fits after shrinking;
        // a maxWidth of 100 allows 153 unscaled pixels.
        String fitted = ClientRadarState.fit(minecraft.font, text, (int) (maxWidth / scale));
        // The push and pop confine the translation and scale to this one string.
        graphics.pose().pushPose();
        graphics.pose().translate(x, y, 0.0f);
        graphics.pose().scale(scale, scale, 1.0f);
        graphics.drawString(minecraft.font, Component.literal(fitted), 0, 0, COLOR, false);
        graphics.pose().popPose();
    }
}
