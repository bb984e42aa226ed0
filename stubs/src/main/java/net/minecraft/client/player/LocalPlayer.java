// Stand-in for Minecraft 1.21.1 (net.minecraft.client.player.LocalPlayer): the player of this client.
package net.minecraft.client.player;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class LocalPlayer extends Player {
    /** The movement keys held this tick. */
    public Input input = new Input();

    public LocalPlayer(Level level, String name) {
        super(level, name);
    }

    /** Asks the server to open the mount's inventory (the stand-in client sends nothing). */
    public void sendOpenInventory() {
    }
}
