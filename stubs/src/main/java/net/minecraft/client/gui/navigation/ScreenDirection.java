// Stand-in for Minecraft 1.21.1 (net.minecraft.client.gui.navigation.ScreenDirection): the four arrow directions on a screen.
package net.minecraft.client.gui.navigation;

public enum ScreenDirection {
    UP, DOWN, LEFT, RIGHT
}
