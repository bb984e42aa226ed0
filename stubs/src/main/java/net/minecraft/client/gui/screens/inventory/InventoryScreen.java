// Stand-in for Minecraft 1.21.1 (net.minecraft.client.gui.screens.inventory.InventoryScreen): the player's inventory screen.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public class InventoryScreen extends Screen {
    private final Player player;

    /**
     * A plain screen here; the game's one shows the player's inventory menu.
     */
    public InventoryScreen(Player player) {
        super(Component.translatable("container.crafting"));
        this.player = player;
    }
}
