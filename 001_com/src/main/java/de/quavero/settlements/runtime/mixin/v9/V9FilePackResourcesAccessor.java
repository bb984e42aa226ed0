/*
 * Mixin accessor giving read access to the prefix field of a zip-backed FilePackResources.
 */
package de.quavero.settlements.runtime.mixin.v9;

import net.minecraft.server.packs.FilePackResources;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(FilePackResources.class)
public interface V9FilePackResourcesAccessor {
    @Accessor("prefix")
    String dtcSettlements$v9Prefix();

}
