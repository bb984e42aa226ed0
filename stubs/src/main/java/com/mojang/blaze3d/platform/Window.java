// Stand-in for Minecraft 1.21.1 (com.mojang.blaze3d.platform.Window): the window size and its GUI scale (no window is opened).
package com.mojang.blaze3d.platform;

/**
 * Size and scale stay fixed here; the game's window resizes and rescales.
 */
public final class Window {
    private final int screenWidth;
    private final int screenHeight;
    private final int guiScale;

    public Window(int screenWidth, int screenHeight, int guiScale) {
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.guiScale = guiScale;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public int getGuiScaledWidth() {
        return (int) Math.ceil((double) screenWidth / guiScale);
    }

    public int getGuiScaledHeight() {
        return (int) Math.ceil((double) screenHeight / guiScale);
    }
}
