/*
 * Exposes the private template of a single pool element, held as either a resource location or an
 * already built structure template, through a cast to this Mixin interface.
 */
package com.ixnovik.cities.compat.lostcities.mixin;

import com.mojang.datafixers.util.Either;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.structure.pools.SinglePoolElement;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(SinglePoolElement.class)
public interface DtcSinglePoolElementAccessor {
    @Accessor("template")
    Either<ResourceLocation, StructureTemplate> dtcCities$template();
}
