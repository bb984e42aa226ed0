// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.block.SupportType): how much of a face must be solid to hold a block.
package net.minecraft.world.level.block;

public enum SupportType {
    FULL,
    CENTER,
    RIGID
}
