// Stand-in for Minecraft 1.21.1 (net.minecraft.world.entity.player.Inventory): a player's inventory.
package net.minecraft.world.entity.player;

public class Inventory implements net.minecraft.world.Container {
    /** The 36 main slots. */
    public final net.minecraft.core.NonNullList<net.minecraft.world.item.ItemStack> items =
            net.minecraft.core.NonNullList.withSize(36, net.minecraft.world.item.ItemStack.EMPTY);
    public final Player player;

    public Inventory(Player player) {
        this.player = player;
    }

    /**
     * Minecraft counts the main, armour and offhand slots here (41); this stub counts only the 36
     * main slots.
     */
    public int getContainerSize() {
        return items.size();
    }

    public net.minecraft.world.item.ItemStack getItem(int slot) {
        if (slot < items.size()) {
            return items.get(slot);
        }
        return slot < items.size() + armor.size() ? armor.get(slot - items.size()) : offhand.get(slot - items.size() - armor.size());
    }

    /**
     * Adds the stack: first onto matching stacks that have room, then into the first free slot.
     * The added part is taken out of {@code stack}; true when any of it was added.
     */
    public boolean add(net.minecraft.world.item.ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        int before = stack.getCount();
        // Minecraft first tries the selected slot and the offhand for a matching stack; this stub
        // just scans the main slots in order.
        for (int slot = 0; slot < items.size() && !stack.isEmpty(); slot++) {
            net.minecraft.world.item.ItemStack existing = items.get(slot);
            if (!existing.isEmpty() && existing.isStackable()
                    && net.minecraft.world.item.ItemStack.isSameItemSameComponents(existing, stack)) {
                int moved = Math.min(stack.getCount(), getMaxStackSize(existing) - existing.getCount());
                if (moved > 0) {
                    existing.grow(moved);
                    stack.shrink(moved);
                }
            }
        }
        for (int slot = 0; slot < items.size() && !stack.isEmpty(); slot++) {
            if (items.get(slot).isEmpty()) {
                int moved = Math.min(stack.getCount(), stack.isStackable() ? getMaxStackSize(stack) : 1);
                items.set(slot, stack.copyWithCount(moved));
                stack.shrink(moved);
            }
        }
        if (stack.getCount() != before) {
            setChanged();
        }
        return stack.getCount() < before;
    }

    /** Main slots 0-35, armour 36-39, offhand 40. */
    public static final int SLOT_OFFHAND = 40;
    public final net.minecraft.core.NonNullList<net.minecraft.world.item.ItemStack> armor =
            net.minecraft.core.NonNullList.withSize(4, net.minecraft.world.item.ItemStack.EMPTY);
    public final net.minecraft.core.NonNullList<net.minecraft.world.item.ItemStack> offhand =
            net.minecraft.core.NonNullList.withSize(1, net.minecraft.world.item.ItemStack.EMPTY);
    /** The selected hotbar slot (0-8). */
    public int selected;
    private int timesChanged;

    public void setItem(int slot, net.minecraft.world.item.ItemStack stack) {
        if (slot < items.size()) {
            items.set(slot, stack);
        } else if (slot < items.size() + armor.size()) {
            armor.set(slot - items.size(), stack);
        } else {
            offhand.set(slot - items.size() - armor.size(), stack);
        }
    }

    public int getMaxStackSize(net.minecraft.world.item.ItemStack stack) {
        return Math.min(99, stack.getMaxStackSize());
    }

    public void setChanged() {
        timesChanged++;
    }

    public int getTimesChanged() {
        return timesChanged;
    }

    public net.minecraft.world.item.ItemStack getSelected() {
        return items.get(selected);
    }

    /** Adds what fits; the stand-in drops nothing, so the rest stays in {@code stack}. */
    public void placeItemBackInInventory(net.minecraft.world.item.ItemStack stack) {
        add(stack);
    }

    /** Takes up to {@code maxCount} matching items from the slots, then from {@code craftSlots}; returns how many. */
    public int clearOrCountMatchingItems(java.util.function.Predicate<net.minecraft.world.item.ItemStack> predicate, int maxCount,
            net.minecraft.world.Container craftSlots) {
        // Unlike Minecraft, a maxCount of 0 counts nothing here rather than counting all matches
        // without taking them, and the cursor stack of the open menu is not checked.
        int count = 0;
        for (net.minecraft.world.Container container : new net.minecraft.world.Container[] {this, craftSlots}) {
            int size = container == this ? items.size() + armor.size() + offhand.size() : container.getContainerSize();
            for (int slot = 0; slot < size && count < maxCount; slot++) {
                net.minecraft.world.item.ItemStack stack = container.getItem(slot);
                if (!stack.isEmpty() && predicate.test(stack)) {
                    int taken = Math.min(maxCount - count, stack.getCount());
                    count += taken;
                    stack.shrink(taken);
                    if (stack.isEmpty()) {
                        container.setItem(slot, net.minecraft.world.item.ItemStack.EMPTY);
                    }
                }
            }
        }
        return count;
    }

    public net.minecraft.network.chat.Component getDisplayName() {
        return net.minecraft.network.chat.Component.translatable("container.inventory");
    }
}
