/*
 * Lets the generic counted insertion from CountedInventoryDelivery work on a player's main item
 * list by supplying slot access, copying, counting, stack limits and merge rules, then repackages
 * its counts as this adapter's Result.
 */
package de.quavero.settlements.runtime.economy;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/** Minecraft inventory adapter around the counted delivery algorithm. */
public final class InventoryDelivery {
    private InventoryDelivery() {}

    public static boolean available(net.minecraft.world.entity.player.Inventory inventory) {
        return CountedInventoryDelivery.available(inventory);
    }

    public static Result insert(net.minecraft.world.entity.player.Inventory inventory,
                                ItemStack stack, int requested) {
        CountedInventoryDelivery.Result delegated = CountedInventoryDelivery.insert(
                new CountedInventoryDelivery.Slots<>() {
            // Size and reads cover only inventory.items, so armor and offhand slots are never part
            // of delivery.
            @Override public int size() { return inventory.items.size(); }
            @Override public ItemStack get(int slot) { return inventory.items.get(slot); }
            @Override public void set(int slot, ItemStack value) { inventory.setItem(slot, value); }
            @Override public ItemStack copy(ItemStack source) { return source.copy(); }
            @Override public ItemStack withCount(ItemStack source, int count) {
                return source.copyWithCount(count);
            }
            @Override public int count(ItemStack source) { return source.getCount(); }
            @Override public int capacity(ItemStack source) {
                int vanilla = inventory.getMaxStackSize(source);
                // A non-stackable item is capped at one per slot even if the inventory limit is
                // higher. For example, a limit of 64 becomes 1.
                return source.isStackable() ? vanilla : Math.min(1, vanilla);
            }
            @Override public boolean canMerge(ItemStack left, ItemStack right) {
                // Merging needs both stacks to be stackable and to have the same item and
                // components.
                return left.isStackable() && right.isStackable()
                        && ItemStack.isSameItemSameComponents(left, right);
            }
            @Override public boolean same(ItemStack left, ItemStack right) {
                return ItemStack.matches(left, right);
            }
            // Marks the inventory dirty once the algorithm reports a change.
            @Override public void changed() { inventory.setChanged(); }
        }, inventory, stack, requested);
        return new Result(delegated.inserted(), delegated.remainder());
    }

    public record Result(int inserted, int remainder) {
        public Result {
            // For example, Result(-1, 0) throws, so callers can trust that both counts are zero or
            // more.
            if (inserted < 0 || remainder < 0) {
                throw new IllegalArgumentException("negative delivery result");
            }
        }
    }
}
