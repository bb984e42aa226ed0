package com.ixnovik.cities.signs;

import net.neoforged.bus.api.IEventBus;

/**
 * Public bootstrap for the generic sign system; registers everything in
 * {@link SignBlocks} on the given event bus.
 */
public final class DtcSigns {
    private DtcSigns() {}

    /**
     * Must run before the registry events fire, or the deferred signs never register.
     */
    public static void register(IEventBus bus) {
        SignBlocks.register(bus);
    }
}
