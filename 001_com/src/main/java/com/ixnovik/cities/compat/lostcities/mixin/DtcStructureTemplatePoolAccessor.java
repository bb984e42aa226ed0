/*
 * Exposes a structure template pool's private raw template list, each entry pairing a pool element
 * with an integer, through a cast to this Mixin interface.
 */
package com.ixnovik.cities.compat.lostcities.mixin;

import com.mojang.datafixers.util.Pair;

import java.util.List;

import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(StructureTemplatePool.class)
public interface DtcStructureTemplatePoolAccessor {
    @Accessor("rawTemplates")
    List<Pair<StructurePoolElement, Integer>> dtcCities$rawTemplates();
}
