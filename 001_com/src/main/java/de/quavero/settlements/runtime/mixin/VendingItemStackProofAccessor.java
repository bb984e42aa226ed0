/*
 * Reads an ItemStack's private count and component map fields directly through generated
 * accessors.
 */
package de.quavero.settlements.runtime.mixin;

import net.minecraft.core.component.PatchedDataComponentMap;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ItemStack.class)
public interface VendingItemStackProofAccessor {
    @Accessor("count")
    int dtcVendingCount();

    @Accessor("components")
    PatchedDataComponentMap dtcVendingComponents();
}
