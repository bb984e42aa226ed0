/*
 * Stages one vending sale's inventory rewrite and commits it only if nothing has moved. prepare
 * seals each main slot and the offhand and simulates the contents after the sale. notifyChanges
 * then calls setItem for each changed slot while a thread-local marks the scope active, so
 * inventory hooks can use enterSetItem, leaveSetItem and deferOwnStore to defer exactly that
 * store. originalCurrent checks by identity and seal that the inventory is still as sealed. commit
 * writes the planned stacks and needs a successful notifyChanges first. close clears the
 * thread-local and blocks any further use.
 */
package de.quavero.settlements.runtime.economy;

import de.quavero.settlements.runtime.mixin.VendingItemStackProofAccessor;
import de.quavero.settlements.runtime.mixin.VendingPatchProofAccessor;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.core.component.PatchedDataComponentMap;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/** Verified, short-lived inventory rewrite for a single vending sale. */
public final class VendingSaleInventoryScope implements AutoCloseable {
    /** Vending state exposed by the inventory Mixin. */
    public interface Access {
        /**
         * The live main-item list; its identity is compared against the list captured at
         * construction.
         */
        NonNullList<ItemStack> dtcVendingItems();
        /**
         * Selected index that originalCurrent compares with the caller's value.
         */
        int dtcVendingSelected();
        /**
         * Called once after commit writes the slots.
         */
        void dtcVendingChanged();
    }

    /**
     * At most one scope is active per thread; prepare and notifyChanges refuse while one is.
     */
    private static final ThreadLocal<VendingSaleInventoryScope> ACTIVE = new ThreadLocal<>();

    private final Inventory inventory;
    private final Access access;
    private final NonNullList<ItemStack> items;
    /**
     * One seal per main slot, in slot order, matching the planned stacks in after.
     */
    private final List<Seal> before;
    private final Seal offhand;
    private final List<ItemStack> after;
    /**
     * Seals of the planned stacks, so a later change to any of them fails originalCurrent.
     */
    private final List<Seal> preparedValues;
    private final int saleSlot;
    private final int remaining;
    private final ItemStack original;
    /**
     * Nesting depth of setItem calls; a second level marks the scope invalidated.
     */
    private int depth;
    /**
     * Slot and stack object of the single store being deferred; -1 and null outside notifyChanges.
     */
    private int intendedSlot = -1;
    private ItemStack intendedValue;
    private boolean intercepted;
    private boolean invalidated;
    private boolean notified;
    private boolean committed;
    private boolean closed;

    private VendingSaleInventoryScope(Inventory inventory, Access access, List<Seal> before,
            Seal offhand, List<ItemStack> after, int saleSlot, ItemStack original,
            int remaining) {
        this.inventory = inventory;
        this.access = access;
        items = access.dtcVendingItems();
        this.before = before;
        this.offhand = offhand;
        this.after = after;
        preparedValues = new ArrayList<>(after.size());
        for (ItemStack item : after) {
            Seal seal = Seal.capture(item);
            // Unlike prepare, a missing proof here throws instead of returning null.
            if (seal == null) throw new IllegalStateException("required prepared-value proof missing");
            preparedValues.add(seal);
        }
        this.saleSlot = saleSlot;
        this.remaining = remaining;
        this.original = original;
    }

    /** Seals every slot and the offhand and precomputes the post-sale contents; null if that is not possible. */
    static VendingSaleInventoryScope prepare(Inventory inventory, int converterSlot,
            ItemStack originalStack, int saleAmount, ItemStack deliveredItem,
            int deliveredAmount) {
        // Only an exact Inventory that exposes Access, with positive amounts and no scope already
        // active on this thread, is accepted.
        if (ACTIVE.get() != null || !(inventory instanceof Access access)
                || inventory.getClass() != Inventory.class || saleAmount <= 0
                || deliveredAmount <= 0) {
            return null;
        }
        NonNullList<ItemStack> items = access.dtcVendingItems();
        // The list must be exactly NonNullList, and the converter slot must hold the very stack
        // object passed in.
        if (items.getClass() != NonNullList.class || converterSlot < 0
                || converterSlot >= items.size()
                || items.get(converterSlot) != originalStack) {
            return null;
        }
        List<Seal> beforeSeals = new ArrayList<>(items.size());
        List<ItemStack> afterStacks = new ArrayList<>(items.size());
        for (ItemStack item : items) {
            Seal seal = Seal.capture(item);
            if (seal == null) return null;
            beforeSeals.add(seal);
            // Seal copies start as the planned contents, so untouched slots keep the copy's
            // identity.
            afterStacks.add(seal.copy);
        }
        Seal offhand = Seal.capture(inventory.getItem(Inventory.SLOT_OFFHAND));
        if (offhand == null) return null;

        // For example, a count of 10 with a sale of 3 leaves 7; a sale of 12 gives a negative
        // result and no scope.
        int remaining = beforeSeals.get(converterSlot).count - saleAmount;
        if (remaining < 0) return null;
        // A sold-out slot becomes an empty stack, so the fill pass below may reuse it.
        afterStacks.set(converterSlot, beforeSeals.get(converterSlot).copy
                .copyWithCount(remaining));
        // Simulate delivery: first top up matching stackable stacks, then fill empty slots.
        int undelivered = deliveredAmount;
        for (int pass = 0; pass < 2 && undelivered > 0; pass++) {
            for (int slot = 0; slot < afterStacks.size() && undelivered > 0; slot++) {
                ItemStack current = afterStacks.get(slot);
                boolean empty = current.isEmpty();
                boolean selected = pass == 0
                        ? !empty && ItemStack.isSameItemSameComponents(
                        current, deliveredItem) && current.isStackable()
                        : empty;
                if (!selected) continue;
                int existing = empty ? 0 : current.getCount();
                ItemStack writeBase = empty ? deliveredItem : current;
                int limit = writeBase.getMaxStackSize();
                if (limit < 1) return null;
                // For example, delivering 20 of an item that stacks to 16, with a matching stack
                // of 10: pass 0 adds 6 to reach 16, and pass 1 puts 14 into the first empty slot.
                int add = existing >= limit ? 0 : Math.min(undelivered, limit - existing);
                if (add > 0) {
                    afterStacks.set(slot, writeBase.copyWithCount(existing + add));
                    undelivered -= add;
                }
            }
        }
        // The whole delivery must fit, or no scope is created.
        if (undelivered != 0) return null;
        return new VendingSaleInventoryScope(inventory, access, beforeSeals,
                offhand, afterStacks, converterSlot, originalStack, remaining);
    }

    /** Two-phase inventory notification; intended stores are deferred only here. */
    boolean notifyChanges() {
        // Single use: it refuses once closed, once notified, or while any scope is active on this
        // thread.
        if (closed || notified || ACTIVE.get() != null) return false;
        ACTIVE.set(this);
        try {
            for (int slot = 0; slot < after.size(); slot++) {
                // Unchanged slots, matched on item, count and components, are skipped.
                if (ItemStack.matches(before.get(slot).copy, after.get(slot))) continue;
                intendedSlot = slot;
                intendedValue = after.get(slot);
                intercepted = false;
                inventory.setItem(slot, intendedValue);
                // The store must have been deferred through deferOwnStore without nesting;
                // otherwise notified stays false and commit refuses.
                if (!intercepted || invalidated) return false;
            }
            notified = true;
            return true;
        } finally {
            // Cleared even on failure, so no hook can defer a later store.
            intendedSlot = -1;
            intendedValue = null;
            ACTIVE.remove();
        }
    }

    boolean originalCurrent(int selected) {
        // Checks the list identity, selected index, size and sale-slot stack, then every slot's
        // stack identity and seal, the prepared seals and the offhand.
        if (closed || !notified || invalidated || committed
                || access.dtcVendingItems() != items
                || access.dtcVendingSelected() != selected
                || items.size() != before.size()
                || items.get(saleSlot) != original) return false;
        ItemStack currentOffhand = inventory.getItem(Inventory.SLOT_OFFHAND);
        for (int slot = 0; slot < before.size(); slot++) {
            if (items.get(slot) != before.get(slot).original || !before.get(slot).current()) {
                return false;
            }
        }
        for (Seal prepared : preparedValues) if (!prepared.current()) return false;
        return currentOffhand == offhand.original && offhand.current();
    }

    void commit() {
        if (closed || !notified || invalidated || committed) {
            throw new IllegalStateException("sale scope not ready");
        }
        // Set before any write, so a failure partway leaves the scope unable to commit again.
        committed = true;
        try {
            // Sets the original stack's planned count in place, so a sale slot with items left
            // keeps its stack object and is skipped below.
            original.setCount(remaining > 0 ? after.get(saleSlot).getCount() : remaining);
            for (int slot = 0; slot < after.size(); slot++) {
                if (slot == saleSlot && remaining > 0) continue;
                // Reference test: slots still holding the seal copy were untouched by the
                // simulation and are not written.
                if (after.get(slot) != before.get(slot).copy) {
                    items.set(slot, after.get(slot));
                }
            }
            access.dtcVendingChanged();
        } catch (RuntimeException | LinkageError failure) {
            // CountedInventoryDelivery.stop is called before the failure is rethrown.
            CountedInventoryDelivery.stop(inventory);
            throw failure;
        }
    }

    public static Object enterSetItem(Inventory inventory) {
        VendingSaleInventoryScope active = ACTIVE.get();
        // Returns null for other threads or inventories, and leaveSetItem ignores null.
        if (active == null || active.inventory != inventory) return null;
        // Each entry raises the depth; any entry while one is already open invalidates the scope.
        if (active.depth++ != 0) active.invalidated = true;
        return active;
    }

    public static void leaveSetItem(Object token) {
        if (token instanceof VendingSaleInventoryScope scope) scope.depth--;
    }

    /** Only the scope's own first store is deferred; every other slot is live. */
    public static boolean deferOwnStore(Inventory inventory, int slot, ItemStack value) {
        VendingSaleInventoryScope active = ACTIVE.get();
        // Defers only the outermost store to the intended slot with the identical stack object,
        // and records that it was deferred.
        if (active == null || active.inventory != inventory || active.depth != 1
                || active.intendedSlot != slot || active.intendedValue != value) {
            return false;
        }
        return active.intercepted = true;
    }

    /** Clears this thread's active scope if it is this one and disables further use. */
    @Override
    public void close() {
        if (ACTIVE.get() == this) ACTIVE.remove();
        closed = true;
    }

    /**
     * Records a stack object, a copy of it, its count, and the identities of its component map and
     * patch object, read through the stack accessors.
     */
    private static final class Seal {
        private final ItemStack original;
        private final ItemStack copy;
        private final int count;
        private final PatchedDataComponentMap components;
        private final Object patch;

        private Seal(ItemStack original, ItemStack copy, int count,
                PatchedDataComponentMap components, Object patch) {
            this.original = original;
            this.copy = copy;
            this.count = count;
            this.components = components;
            this.patch = patch;
        }

        static Seal capture(ItemStack item) {
            // A stack or map lacking the accessors cannot be sealed, which makes prepare return
            // null.
            if (!((Object) item instanceof VendingItemStackProofAccessor stackProof)) return null;
            ItemStack copy = item.copy();
            PatchedDataComponentMap components = stackProof.dtcVendingComponents();
            if (!((Object) components instanceof VendingPatchProofAccessor patchProof)) return null;
            components.copy();
            return new Seal(item, copy, stackProof.dtcVendingCount(), components,
                    patchProof.dtcVendingPatch());
        }

        boolean current() {
            VendingItemStackProofAccessor stack = (VendingItemStackProofAccessor) (Object) original;
            // Count is compared by value, but the component map and patch by identity, so a
            // replaced patch counts as changed even when equal.
            return stack.dtcVendingCount() == count
                    && stack.dtcVendingComponents() == components
                    && ((VendingPatchProofAccessor) (Object) components).dtcVendingPatch() == patch;
        }
    }
}
