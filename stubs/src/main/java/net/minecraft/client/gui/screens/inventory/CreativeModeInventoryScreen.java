// Stand-in for Minecraft 1.21.1 (net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen): the creative inventory screen.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public class CreativeModeInventoryScreen extends Screen {
    public CreativeModeInventoryScreen(Player player) {
        // The player is ignored here; the game's screen is a container screen with item tabs.
        super(Component.empty());
    }
}
