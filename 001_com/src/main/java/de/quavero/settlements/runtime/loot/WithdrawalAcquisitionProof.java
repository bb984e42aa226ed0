/*
 * Verifies that a click which took items from the nine loot slots moved exactly those items into
 * the player's own custody. Callers capture a Snapshot before and after the click. confirmed then
 * compares the two per distinct item-and-components kind. It returns the gains only when, for
 * every kind, the amount the loot lost equals the amount custody gained; otherwise it returns
 * nothing.
 */
package de.quavero.settlements.runtime.loot;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;

/** Proves that items removed from the loot slots arrived in the player's custody. */
final class WithdrawalAcquisitionProof {
    /**
     * Counts 36 main inventory slots plus the offhand and the cursor stack; armour slots are not
     * included.
     */
    private static final int CUSTODY_SLOTS = 38;

    record Snapshot(List<ItemStack> loot, List<ItemStack> custody) { }

    record Gain(ItemStack prototype, int count) { }

    private WithdrawalAcquisitionProof() { }

    /**
     * Any PICKUP_ALL on a non-negative slot qualifies, while PICKUP and QUICK_MOVE qualify only
     * for slot indexes below 9.
     */
    static boolean isReceiptInput(ClickType click, int slot) {
        return slot >= 0 && (click == ClickType.PICKUP_ALL || slot < 9 && (click == ClickType.PICKUP
                || click == ClickType.QUICK_MOVE));
    }

    static boolean isReceiptButton(int button) {
        return button == 1 || button == 2;
    }

    static Snapshot capture(Container container, Inventory inventory, ItemStack carried) {
        var loot = new ArrayList<ItemStack>(9);
        for (int slot = 0; slot < 9; slot++) {
            loot.add(container.getItem(slot));
        }

        var custody = new ArrayList<ItemStack>(CUSTODY_SLOTS);
        // The order of these lists matters, because confirmed accepts only exactly 9 loot stacks
        // and 38 custody stacks.
        for (int slot = 0; slot < 36; slot++) {
            custody.add(inventory.getItem(slot));
        }

        // Offhand slot, then the stack carried on the cursor.
        custody.add(inventory.getItem(40));
        custody.add(carried);
        return snapshot(loot, custody);
    }

    static Snapshot snapshot(List<ItemStack> loot, List<ItemStack> custody) {
        return new Snapshot(copy(loot), copy(custody));
    }

    /**
     * Each stack is copied, so later changes to the live stacks cannot alter a snapshot.
     */
    private static List<ItemStack> copy(List<ItemStack> stacks) {
        var copied = new ArrayList<ItemStack>(stacks.size());
        for (var stack : stacks) {
            copied.add(stack.copy());
        }
        return List.copyOf(copied);
    }

    static List<Gain> confirmed(Snapshot before, Snapshot after) {
        // Mismatched or missing snapshots yield no gains instead of an error.
        if (before == null || after == null || before.loot().size() != 9
                || after.loot().size() != before.loot().size()
                || before.custody().size() != CUSTODY_SLOTS
                || after.custody().size() != before.custody().size()) {
            return List.of();
        }

        // Collects one representative per item-and-components kind seen in any of the four lists;
        // empty stacks are skipped.
        var signatures = new ArrayList<ItemStack>();
        for (var collection : List.of(before.loot(), after.loot(), before.custody(), after.custody())) {
            for (var stack : collection) {
                if (!stack.isEmpty() && signatures.stream()
                        .noneMatch(existing -> ItemStack.isSameItemSameComponents(existing, stack))) {
                    signatures.add(stack);
                }
            }
        }

        var gains = new ArrayList<Gain>();
        for (var signature : signatures) {
            long removed = count(before.loot(), signature) - count(after.loot(), signature);
            long received = count(after.custody(), signature) - count(before.custody(), signature);
            // If the loot grew, or custody gained a different amount than the loot lost, the whole
            // click is rejected. For example, apples going from 5 to 2 in loot and from 0 to 3 in
            // custody gives Gain(apple, 3); if custody reached only 2, the result is empty. A kind
            // that changed only in custody also fails, because removed is 0.
            if (removed < 0 || received != removed || removed > Integer.MAX_VALUE) {
                return List.of();
            }
            if (removed > 0) {
                // The prototype is a one-item copy, so the count lives only in the Gain.
                gains.add(new Gain(signature.copyWithCount(1), (int) removed));
            }
        }
        return List.copyOf(gains);
    }

    private static long count(List<ItemStack> stacks, ItemStack signature) {
        long count = 0;
        for (var stack : stacks) {
            if (!stack.isEmpty() && ItemStack.isSameItemSameComponents(stack, signature)) {
                count += stack.getCount();
            }
        }
        return count;
    }
}
