/*
 * Mixin accessor exposing the root paths of the built-in vanilla pack and its path lists per pack
 * type (client resources and server data), which are stored in rootPaths and pathsForType.
 */
package de.quavero.settlements.runtime.mixin.v9;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.VanillaPackResources;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(VanillaPackResources.class)
public interface V9VanillaPackResourcesAccessor {
    @Accessor("rootPaths")
    List<Path> dtcSettlements$v9RootPaths();

    @Accessor("pathsForType")
    Map<PackType, List<Path>> dtcSettlements$v9PathsForType();

}
