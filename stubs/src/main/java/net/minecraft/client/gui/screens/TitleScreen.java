// Stand-in for Minecraft 1.21.1 (net.minecraft.client.gui.screens.TitleScreen): the main menu (nothing drawn).
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class TitleScreen extends Screen {
    public TitleScreen() {
        super(Component.translatable("narrator.screen.title"));
    }
}
