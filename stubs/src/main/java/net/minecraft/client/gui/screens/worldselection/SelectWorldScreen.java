// Stand-in for Minecraft 1.21.1 (net.minecraft.client.gui.screens.worldselection.SelectWorldScreen): the world list screen.
package net.minecraft.client.gui.screens.worldselection;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class SelectWorldScreen extends Screen {
    private final Screen lastScreen;

    public SelectWorldScreen(Screen lastScreen) {
        // Builds no world list or buttons, unlike the game's screen.
        super(Component.translatable("selectWorld.title"));
        this.lastScreen = lastScreen;
    }
}
