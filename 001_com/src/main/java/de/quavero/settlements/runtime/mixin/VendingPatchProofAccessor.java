/*
 * Gives read access to PatchedDataComponentMap's private patch map, which maps each component type
 * to an Optional value.
 */
package de.quavero.settlements.runtime.mixin;

import it.unimi.dsi.fastutil.objects.Reference2ObjectMap;

import java.util.Optional;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.PatchedDataComponentMap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(PatchedDataComponentMap.class)
public interface VendingPatchProofAccessor {
    @Accessor("patch")
    Reference2ObjectMap<DataComponentType<?>, Optional<?>> dtcVendingPatch();
}
