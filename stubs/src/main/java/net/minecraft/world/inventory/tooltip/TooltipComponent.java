// Stand-in for Minecraft 1.21.1 (net.minecraft.world.inventory.tooltip.TooltipComponent): an image part of an item tooltip (bundle contents and the like).
package net.minecraft.world.inventory.tooltip;

public interface TooltipComponent {
}
