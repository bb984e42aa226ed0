// Stand-in for Minecraft 1.21.1 (net.minecraft.world.Container): slots holding item stacks.
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

public interface Container {
    int getContainerSize();

    ItemStack getItem(int slot);

    void setItem(int slot, ItemStack stack);

    void setChanged();

    default boolean isEmpty() {
        for (int slot = 0; slot < getContainerSize(); slot++) {
            if (!getItem(slot).isEmpty()) return false;
        }
        return true;
    }

    default void startOpen(net.minecraft.world.entity.player.Player player) {
    }

    default void stopOpen(net.minecraft.world.entity.player.Player player) {
    }

    /**
     * Every player stays valid in this stub, while in Minecraft stillValid is abstract and each
     * container decides.
     */
    default boolean stillValid(net.minecraft.world.entity.player.Player player) {
        return true;
    }

    default void clearContent() {
        for (int slot = 0; slot < getContainerSize(); slot++) {
            setItem(slot, ItemStack.EMPTY);
        }
    }

    default boolean canPlaceItem(int slot, ItemStack stack) {
        return true;
    }

    default boolean canTakeItem(Container target, int slot, ItemStack stack) {
        return true;
    }
}
