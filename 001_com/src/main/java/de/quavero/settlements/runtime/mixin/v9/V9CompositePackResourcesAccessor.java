/*
 * Mixin accessor with read-only getters for the primaryPackResources and packResourcesStack fields
 * of CompositePackResources, for code that needs to look at the packs a composite pack combines.
 */
package de.quavero.settlements.runtime.mixin.v9;

import java.util.List;

import net.minecraft.server.packs.CompositePackResources;
import net.minecraft.server.packs.PackResources;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(CompositePackResources.class)
public interface V9CompositePackResourcesAccessor {
    @Accessor("primaryPackResources")
    PackResources dtcSettlements$v9PrimaryPackResources();

    @Accessor("packResourcesStack")
    List<PackResources> dtcSettlements$v9PackResourcesStack();

}
