package de.quavero.settlements.runtime.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

/** Small HUD text: the game font at half size, for compass labels and distances. */
final class DtcTinyFont {
    private DtcTinyFont() {
    }

    static int width(String text) {
        return (Minecraft.getInstance().font.width(text) + 1) / 2;
    }

    static void draw(GuiGraphics graphics, String text, int x, int y, int color) {
        graphics.pose().pushPose();
        graphics.pose().translate(x, y, 0.0F);
        graphics.pose().scale(0.5F, 0.5F, 1.0F);
        graphics.drawString(Minecraft.getInstance().font, text, 0, 0, color, false);
        graphics.pose().popPose();
    }
}
