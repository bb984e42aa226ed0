/*
 * Entry point for the deko content: register attaches each module's registers and listeners to the
 * given bus, then runs client setup only on a client distribution.
 */
package com.ixnovik.cities.deko;

import com.ixnovik.cities.deko.client.DtcDekoClient;
import com.ixnovik.cities.deko.neu.DekoNeu;
import com.ixnovik.cities.leisure.KranBlocks;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.loading.FMLEnvironment;

/**
 * Deko entry point: registers all deko registers and, on the client, the
 * client-side setup.
 */
public final class DtcDeko {
    /**
     * Namespace used for every registry name, blockstate id and translation key in these modules.
     */
    public static final String MOD_ID = "b7_cities";

    private DtcDeko() {
    }

    /**
     * Each module registers independently, so the call order here only decides which listeners are
     * added first.
     */
    public static void register(IEventBus bus) {
        DekoBlocks.register(bus);
        DekoItems.register(bus);
        CompactedBlocks.register(bus);
        DekoPosters.register(bus);
        DekoBoards.register(bus);
        DekoTraps.register(bus);
        DekoWardrobe.register(bus);
        DekoNeu.register(bus);
        KranBlocks.register(bus);
        if (FMLEnvironment.dist.isClient()) {
            DtcDekoClient.init(bus);
        }
    }
}
