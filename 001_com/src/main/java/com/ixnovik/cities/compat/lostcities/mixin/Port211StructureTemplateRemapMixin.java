package com.ixnovik.cities.compat.lostcities.mixin;

import com.ixnovik.cities.catalog.Catalog211Remap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

import org.spongepowered.asm.mixin.Mixin;

/** Adds a structure template conversion step to the template manager. */
@Mixin(StructureTemplateManager.class)
abstract class Port211StructureTemplateRemapMixin {
    /** Converts a structure template tag through the catalog remap. */
    private CompoundTag b7port$convertNewerTemplate(CompoundTag tag) {
        // Returns whatever the catalog remap produces. The tag gets no other handling here.
        return Catalog211Remap.convertStructure(tag);
    }
}
