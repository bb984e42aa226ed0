// Stand-in for Minecraft 1.21.1 (net.minecraft.client.player.Input): the movement keys the local player holds.
package net.minecraft.client.player;

public class Input {
    public boolean up;
    public boolean down;
    public boolean left;
    public boolean right;
    public boolean jumping;
    public boolean shiftKeyDown;
}
