// Stand-in for Minecraft 1.21.1 (net.minecraft.world.inventory.MenuConstructor): builds a menu for a player.
package net.minecraft.world.inventory;

@FunctionalInterface
public interface MenuConstructor {
    AbstractContainerMenu createMenu(int containerId, net.minecraft.world.entity.player.Inventory inventory, net.minecraft.world.entity.player.Player player);
}
