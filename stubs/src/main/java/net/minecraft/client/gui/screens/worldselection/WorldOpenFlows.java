// Stand-in for Minecraft 1.21.1 (net.minecraft.client.gui.screens.worldselection.WorldOpenFlows): the steps of creating and opening a world (the stand-in client opens none).
package net.minecraft.client.gui.screens.worldselection;

public class WorldOpenFlows {
}
