/*
 * Client bootstrap: init() adds two listeners to the mod event bus, one binding
 * NeuContainerRenderer to the CONTAINER block-entity type and one registering the standalone part
 * models through NeuModels.
 */
package com.ixnovik.cities.deko.neu.client;

import com.ixnovik.cities.deko.neu.DekoNeu;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/** Client-Bootstrap für das Deko-Neu-Block-Entity. */
@OnlyIn(Dist.CLIENT)
public final class DekoNeuClient {
    private DekoNeuClient() {
    }

    /**
     * Must run before the bus fires its renderer and model registration events, or neither
     * listener is called.
     */
    public static void init(IEventBus modBus) {
        modBus.addListener(DekoNeuClient::renderers);
        modBus.addListener(NeuModels::register);
    }

    private static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(DekoNeu.CONTAINER.get(), NeuContainerRenderer::new);
    }
}
