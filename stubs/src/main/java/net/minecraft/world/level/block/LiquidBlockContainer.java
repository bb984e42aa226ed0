// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.block.LiquidBlockContainer): a block that can hold a fluid.
package net.minecraft.world.level.block;

public interface LiquidBlockContainer {
}
