// Stand-in for Minecraft 1.21.1 (net.minecraft.client.gui.screens.LevelLoadingScreen): the screen shown while the world loads.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class LevelLoadingScreen extends Screen {
    public LevelLoadingScreen() {
        super(Component.empty());
    }
}
