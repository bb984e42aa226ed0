// Stand-in for NeoForge 21.1 (net.neoforged.neoforge.registries.RegistryManager): the data-map types registered per registry.
package net.neoforged.neoforge.registries;

import java.util.Map;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.registries.datamaps.DataMapType;

public final class RegistryManager {
    /** Filled by data-map type registration; this pack registers none, and the stand-in host none of NeoForge's own. */
    private static final Map<ResourceKey<Registry<?>>, Map<ResourceLocation, DataMapType<?, ?>>> DATA_MAPS = new java.util.LinkedHashMap<>();
    private static final Map<ResourceKey<Registry<?>>, Map<ResourceLocation, DataMapType<?, ?>>> VIEW = java.util.Collections.unmodifiableMap(DATA_MAPS);

    private RegistryManager() {
    }

    public static Map<ResourceKey<Registry<?>>, Map<ResourceLocation, DataMapType<?, ?>>> getDataMaps() {
        return VIEW;
    }
}
