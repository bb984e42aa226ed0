// Stand-in for Minecraft 1.21.1 (net.minecraft.world.inventory.InventoryMenu): the player's own inventory screen, open whenever no other menu is.
package net.minecraft.world.inventory;

public class InventoryMenu extends AbstractContainerMenu {
    public InventoryMenu(net.minecraft.world.entity.player.Inventory inventory, boolean active, net.minecraft.world.entity.player.Player owner) {
        super(null, 0);
    }

    /** The 2x2 crafting grid. */
    private final net.minecraft.world.Container craftSlots = new net.minecraft.world.SimpleContainer(4);

    public net.minecraft.world.Container getCraftSlots() {
        return craftSlots;
    }
}
