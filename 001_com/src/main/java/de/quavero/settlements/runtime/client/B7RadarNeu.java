/*
 * On each client login event, clears the radar, tier HUD and trader hatch reply state, so nothing
 * shown earlier is carried into the newly joined session.
 */
package de.quavero.settlements.runtime.client;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;

@EventBusSubscriber(modid = "b7_settlements", value = Dist.CLIENT)
public final class B7RadarNeu {
    private B7RadarNeu() {
    }

    @SubscribeEvent
    public static void betreten(ClientPlayerNetworkEvent.LoggingIn event) {
        ClientRadarState.reset();
        ClientPoiTierHudState.reset();
        ClientTraderHatchReplyState.reset();
    }
}
