/*
 * Registers the five custom sprite source types on the client mod bus when sprite source types are
 * registered, and stores each handle the event returns in the static TYPE field of its source
 * class. Atlas definitions can then name a source by its TYPE_ID and have it decoded through its
 * MAP_CODEC.
 */
package de.quavero.dtc.biomes.client.render;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterSpriteSourceTypesEvent;

@EventBusSubscriber(modid = "b7_biomes", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class DtcGroundTransitionEvents {

    private DtcGroundTransitionEvents() {
    }

    @SubscribeEvent
    public static void onRegisterSpriteSources(RegisterSpriteSourceTypesEvent event) {
        // These assignments are what fill the TYPE fields, so code that reads a TYPE field before
        // this handler runs sees whatever value the field held before.
        DtcGroundTransitionSource.TYPE = event.register(
                DtcGroundTransitionSource.TYPE_ID, DtcGroundTransitionSource.MAP_CODEC);
        DtcStoneSideSource.TYPE = event.register(DtcStoneSideSource.TYPE_ID, DtcStoneSideSource.MAP_CODEC);
        DtcBaseGroundSideSource.TYPE = event.register(DtcBaseGroundSideSource.TYPE_ID, DtcBaseGroundSideSource.MAP_CODEC);
        DtcWholeGroundSideSource.TYPE = event.register(DtcWholeGroundSideSource.TYPE_ID, DtcWholeGroundSideSource.MAP_CODEC);
        DtcGroundOverlaySource.TYPE = event.register(DtcGroundOverlaySource.TYPE_ID, DtcGroundOverlaySource.MAP_CODEC);
    }
}
