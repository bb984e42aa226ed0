// Stand-in for b7_survival (com.ixnovik.survival.client.PostApocalypticUiTheme): the survival mod's panel look (nothing drawn).
package com.ixnovik.survival.client;

import net.minecraft.client.gui.GuiGraphics;

public final class PostApocalypticUiTheme {
    private PostApocalypticUiTheme() {
    }

    public static void drawMaterialPanel(GuiGraphics graphics, int x, int y, int width, int height, boolean active) {
    }

    public static void drawMaterialSurface(GuiGraphics graphics, int x, int y, int width, int height, int opacity) {
    }
}
