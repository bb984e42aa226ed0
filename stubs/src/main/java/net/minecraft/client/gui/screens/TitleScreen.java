// Stand-in for Minecraft 1.21.1 (net.minecraft.client.gui.screens.TitleScreen): the main menu (nothing drawn).
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class TitleScreen extends Screen {
    public TitleScreen() {
        super(Component.translatable("narrator.screen.title"));
    }

    /** The menu's buttons: three full-width rows in the middle, then options and quit side by side. */
    @Override
    protected void init() {
        int top = height / 4 + 48;
        addRenderableWidget(Button.builder(Component.translatable("menu.singleplayer"),
                button -> minecraft.setScreen(new net.minecraft.client.gui.screens.worldselection.SelectWorldScreen(this)))
                .bounds(width / 2 - 100, top, 200, 20).build());
        // Multiplayer, online and options do nothing here, whereas in the game each opens its own
        // screen.
        addRenderableWidget(Button.builder(Component.translatable("menu.multiplayer"), button -> { }).bounds(width / 2 - 100, top + 24, 200, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("menu.online"), button -> { }).bounds(width / 2 - 100, top + 48, 200, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("menu.options"), button -> { }).bounds(width / 2 - 100, top + 84, 98, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("menu.quit"), button -> minecraft.stop()).bounds(width / 2 + 2, top + 84, 98, 20).build());
    }
}
