/*
 * Mod entry point. The constructor takes the mod event bus and container, registers the client
 * config spec, then attaches the biome, stump and river-ground deferred registers to the bus.
 */
package de.quavero.dtc.biomes;

import de.quavero.dtc.biomes.api.DtcRiverGroundAttachments;
import de.quavero.dtc.biomes.client.DtcBiomesClientConfig;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;

@Mod(DtcBiomes.MOD_ID)
public final class DtcBiomes
{
    /**
     * Namespace for every key and deferred register in the mod.
     */
    public static final String MOD_ID = "b7_biomes";

    public DtcBiomes(final IEventBus bus, final ModContainer container)
    {
        container.registerConfig(ModConfig.Type.CLIENT, DtcBiomesClientConfig.SPEC);
        DtcBiomeRegistries.register(bus);
        DtcStumpRegistries.register(bus);
        DtcRiverGroundAttachments.register(bus);
    }
}
