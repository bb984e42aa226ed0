// Stand-in for Minecraft 1.21.1 (net.minecraft.client.multiplayer.MultiPlayerGameMode): the client's requests to the server about the world and open menus (the stand-in client sends none).
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;

public class MultiPlayerGameMode {
    /** Asks the server to press button {@code buttonId} of the open menu; the stand-in has no connection to send it on. */
    public void handleInventoryButtonClick(int containerId, int buttonId) {
    }

    /** A mount with its own inventory screen: the server opens the inventory for a riding player. */
    public boolean isServerControlledInventory() {
        var player = Minecraft.getInstance().player;
        return player != null && player.isPassenger();
    }
}
