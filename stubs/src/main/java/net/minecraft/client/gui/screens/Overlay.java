// Stand-in for Minecraft 1.21.1 (net.minecraft.client.gui.screens.Overlay): a full-window overlay such as the resource-loading screen.
package net.minecraft.client.gui.screens;

public abstract class Overlay {
}
