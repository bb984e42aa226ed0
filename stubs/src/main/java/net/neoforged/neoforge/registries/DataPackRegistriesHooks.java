// Stand-in for NeoForge 21.1 (net.neoforged.neoforge.registries.DataPackRegistriesHooks): the registries that data packs fill.
package net.neoforged.neoforge.registries;

import java.util.stream.Stream;
import net.minecraft.resources.RegistryDataLoader;

public final class DataPackRegistriesHooks {
    private DataPackRegistriesHooks() {
    }

    /** The data-driven registries the host reads, the dimensions last. */
    public static Stream<RegistryDataLoader.RegistryData<?>> getDataPackRegistriesWithDimensions() {
        return Stream.concat(RegistryDataLoader.WORLDGEN_REGISTRIES.stream(), RegistryDataLoader.DIMENSION_REGISTRIES.stream());
    }
}
