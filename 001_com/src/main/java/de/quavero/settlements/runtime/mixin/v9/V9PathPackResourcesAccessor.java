/*
 * Mixin accessor giving read access to the root directory path of a PathPackResources pack.
 */
package de.quavero.settlements.runtime.mixin.v9;

import java.nio.file.Path;

import net.minecraft.server.packs.PathPackResources;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(PathPackResources.class)
public interface V9PathPackResourcesAccessor {
    @Accessor("root")
    Path dtcSettlements$v9Root();

}
