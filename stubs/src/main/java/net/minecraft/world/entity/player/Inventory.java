// Stand-in for Minecraft 1.21.1 (net.minecraft.world.entity.player.Inventory): a player's inventory.
package net.minecraft.world.entity.player;

public class Inventory {
    /** The 36 main slots (no stacking limits here). */
    public final java.util.List<net.minecraft.world.item.ItemStack> items =
            new java.util.ArrayList<>(java.util.Collections.nCopies(36, net.minecraft.world.item.ItemStack.EMPTY));
    public final Player player;

    public Inventory(Player player) {
        this.player = player;
    }

    public int getContainerSize() {
        return items.size();
    }

    public net.minecraft.world.item.ItemStack getItem(int slot) {
        return items.get(slot);
    }

    /** Puts the stack in the first free slot; false when every slot is taken. */
    public boolean add(net.minecraft.world.item.ItemStack stack) {
        int free = items.indexOf(net.minecraft.world.item.ItemStack.EMPTY);
        if (stack.isEmpty() || free < 0) {
            return false;
        }
        items.set(free, stack);
        return true;
    }
}
