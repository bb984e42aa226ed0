// Stand-in for Minecraft 1.21.1 (net.minecraft.client.gui.screens.PauseScreen): the game menu.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class PauseScreen extends Screen {
    private final boolean showPauseMenu;

    public PauseScreen(boolean showPauseMenu) {
        // In the game the title is menu.paused when the pause menu is hidden.
        super(Component.translatable("menu.game"));
        this.showPauseMenu = showPauseMenu;
    }
}
