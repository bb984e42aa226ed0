/*
 * Gives other code read access to a jigsaw structure's private start pool and pool alias bindings.
 * Mixin implements this interface on JigsawStructure, so callers cast a structure to it.
 */
package com.ixnovik.cities.compat.lostcities.mixin;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.minecraft.world.level.levelgen.structure.pools.alias.PoolAliasBinding;
import net.minecraft.world.level.levelgen.structure.structures.JigsawStructure;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(JigsawStructure.class)
public interface DtcJigsawStructureAccessor {
    @Accessor("startPool")
    Holder<StructureTemplatePool> dtcCities$startPool();

    @Accessor("poolAliases")
    List<PoolAliasBinding> dtcCities$poolAliases();
}
