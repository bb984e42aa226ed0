/*
 * Mixes into Inventory to expose its item list, selected slot and change counter through
 * VendingSaleInventoryScope.Access. It also brackets every setItem call in an enter/leave scope,
 * inside which the scope may stop the list store.
 */
package de.quavero.settlements.runtime.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import de.quavero.settlements.runtime.economy.VendingSaleInventoryScope;

import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Inventory.class)
public abstract class VendingInventorySaleMixin implements VendingSaleInventoryScope.Access {
    @Shadow @Final private NonNullList<ItemStack> items;
    @Shadow private int selected;
    @Shadow private int timesChanged;

    @Override
    public NonNullList<ItemStack> dtcVendingItems() { return items; }

    @Override
    public int dtcVendingSelected() { return selected; }

    /**
     * Increments the shadowed change counter directly, for callers that record a change without
     * going through setItem.
     */
    @Override
    public void dtcVendingChanged() { timesChanged++; }

    /**
     * The finally block passes the token back even when the original throws, so each enterSetItem
     * is matched by a leaveSetItem.
     */
    @WrapMethod(method = "setItem")
    private void dtcVendingSetItemScope(int slot, ItemStack stack,
        Operation<Void> original) {
        Object token = VendingSaleInventoryScope.enterSetItem(
            (Inventory) (Object) this);
        try {
            original.call(slot, stack);
        } finally {
            VendingSaleInventoryScope.leaveSetItem(token);
        }
    }

    /**
     * Runs just before setItem writes into the item list and inside the scope opened above. When
     * deferOwnStore returns true, cancelling returns from setItem before the list is written.
     */
    @Inject(method = "setItem",
        at = @At(value = "INVOKE",
            target = "Lnet/minecraft/core/NonNullList;set(ILjava/lang/Object;)Ljava/lang/Object;"),
        cancellable = true, require = 1)
    private void dtcVendingAfterHeadNotice(int slot, ItemStack stack, CallbackInfo callback) {
        if (VendingSaleInventoryScope.deferOwnStore(
            (Inventory) (Object) this, slot, stack)) {
            callback.cancel();
        }
    }
}
