/*
 * Holds one immutable building catalog entry. The constructor requires a non-null id and source
 * JSON and copies both lists with List.copyOf, which throws on a null list or element.
 */
package com.ixnovik.cities.catalog;

import java.util.List;
import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

public record BuildingDefinition(
        ResourceLocation id,
        int schemaVersion,
        List<String> dependencyMods,
        List<StructurePartDescriptor> structureParts,
        String sourceJson
) {
    public BuildingDefinition {
        id = Objects.requireNonNull(id, "id");
        dependencyMods = List.copyOf(dependencyMods);
        structureParts = List.copyOf(structureParts);
        sourceJson = Objects.requireNonNull(sourceJson, "sourceJson");
    }
}
