// Stand-in for Minecraft 1.21.1 (net.minecraft.world.inventory.Slot): one slot of a menu, backed by a container slot.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class Slot {
    public final Container container;
    private final int slot;
    /** The slot's index in its menu, set when the menu adds it. */
    public int index;
    public final int x;
    public final int y;

    public Slot(Container container, int slot, int x, int y) {
        this.container = container;
        this.slot = slot;
        this.x = x;
        this.y = y;
    }

    public int getContainerSlot() {
        return slot;
    }

    public ItemStack getItem() {
        return container.getItem(slot);
    }

    public boolean hasItem() {
        return !getItem().isEmpty();
    }

    public void set(ItemStack stack) {
        container.setItem(slot, stack);
        setChanged();
    }

    public void setByPlayer(ItemStack stack) {
        set(stack);
    }

    public void setChanged() {
        container.setChanged();
    }

    public boolean mayPlace(ItemStack stack) {
        return true;
    }

    public boolean mayPickup(Player player) {
        return true;
    }

    /**
     * Fixed at 99 in this stub, unlike Minecraft, where the slot returns its container's
     * getMaxStackSize.
     */
    public int getMaxStackSize() {
        return 99;
    }

    public int getMaxStackSize(ItemStack stack) {
        return Math.min(getMaxStackSize(), stack.getMaxStackSize());
    }

    /** Takes up to {@code amount} out of the slot. */
    public ItemStack remove(int amount) {
        // Splits the stack here instead of calling the container's removeItem as Minecraft does,
        // so any removal rules a container has of its own are bypassed.
        ItemStack current = getItem();
        if (current.isEmpty()) return ItemStack.EMPTY;
        int taken = Math.min(amount, current.getCount());
        ItemStack result = current.copyWithCount(taken);
        ItemStack rest = current.copyWithCount(current.getCount() - taken);
        set(rest.getCount() > 0 ? rest : ItemStack.EMPTY);
        return result;
    }

    public void onTake(Player player, ItemStack stack) {
        setChanged();
    }
}
