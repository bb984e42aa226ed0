/*
 * Registers the leisure blocks, items, block entity types and entities on the given mod event bus
 * and adds the network registration listener. Client-only setup runs only when the loaded
 * distribution is the client.
 */
package com.ixnovik.cities.leisure;

import com.ixnovik.cities.leisure.client.DtcLeisureClient;
import com.ixnovik.cities.leisure.network.LeisureNetwork;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.loading.FMLEnvironment;

public final class DtcLeisure {

    public static final String MOD_ID = "b7_cities";

    private DtcLeisure() {}

    public static void register(IEventBus bus) {
        LeisureBlocks.register(bus);
        LeisureItems.register(bus);
        LeisureBlockEntities.register(bus);
        LeisureEntities.register(bus);
        bus.addListener(LeisureNetwork::register);
        if (FMLEnvironment.dist.isClient()) {
            DtcLeisureClient.init(bus);
        }
    }
}
