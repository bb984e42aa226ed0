// Stand-in for Minecraft 1.21.1 (net.minecraft.world.inventory.ChestMenu): a chest-like menu over a container of 9 x rows slots.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;

public class ChestMenu extends AbstractContainerMenu {
    private final Container container;
    private final int containerRows;

    public ChestMenu(MenuType<?> type, int containerId, Inventory playerInventory, Container container, int rows) {
        super(type, containerId);
        this.container = container;
        this.containerRows = rows;
    }

    static ChestMenu rows(MenuType<?> type, int containerId, Inventory inventory, int rows) {
        return new ChestMenu(type, containerId, inventory, new SimpleContainer(9 * rows), rows);
    }

    public Container getContainer() {
        return container;
    }

    public int getRowCount() {
        return containerRows;
    }
}
