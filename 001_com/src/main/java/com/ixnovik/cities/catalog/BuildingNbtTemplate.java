/*
 * Marks a template as a building template; it adds no state and forwards all seven arguments
 * unchanged to the NbtTemplate constructor.
 */
package com.ixnovik.cities.catalog;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

public final class BuildingNbtTemplate extends NbtTemplate {
    public BuildingNbtTemplate(
            ResourceLocation id,
            CatalogOwner owner,
            ResourceLocation path,
            String sourceSha256,
            int dataVersion,
            List<Integer> size,
            byte[] gzippedSourceFile) {
        super(id, owner, path, sourceSha256, dataVersion, size, gzippedSourceFile);
    }
}
