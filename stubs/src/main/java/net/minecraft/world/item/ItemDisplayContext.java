// Stand-in for Minecraft 1.21.1 (net.minecraft.world.item.ItemDisplayContext): where an item is shown.
package net.minecraft.world.item;

public enum ItemDisplayContext {
    NONE, FIXED
}
