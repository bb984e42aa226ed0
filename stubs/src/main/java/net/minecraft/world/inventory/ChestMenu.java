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
        for (int slot = 0; slot < 9 * rows; slot++) {
            addSlot(new Slot(container, slot, 8 + slot % 9 * 18, 18 + slot / 9 * 18));
        }
        // Minecraft adds inventory slots 9-35 before the hotbar 0-8; here menu slot 9 x rows + i
        // is inventory slot i, so a reverse shift-click fills slot 35 first.
        for (int slot = 0; playerInventory != null && slot < 36; slot++) {
            addSlot(new Slot(playerInventory, slot, 8 + slot % 9 * 18, 30 + rows * 18 + (slot < 9 ? 58 : slot / 9 * 18 - 18)));
        }
    }

    /** Shift-click: from the container into the player's slots (last first), or from the player's into the container. */
    @Override
    public net.minecraft.world.item.ItemStack quickMoveStack(net.minecraft.world.entity.player.Player player, int index) {
        Slot slot = slots.get(index);
        net.minecraft.world.item.ItemStack stack = slot.getItem();
        if (stack.isEmpty()) return net.minecraft.world.item.ItemStack.EMPTY;
        net.minecraft.world.item.ItemStack before = stack.copy();
        boolean moved = index < 9 * containerRows ? moveItemStackTo(stack, 9 * containerRows, slots.size(), true)
                : moveItemStackTo(stack, 0, 9 * containerRows, false);
        if (!moved) return net.minecraft.world.item.ItemStack.EMPTY;
        slot.set(stack.isEmpty() ? net.minecraft.world.item.ItemStack.EMPTY : stack);
        return before;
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
