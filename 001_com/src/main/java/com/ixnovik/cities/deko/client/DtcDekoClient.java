/*
 * Sets up the client side by pointing PaperNoteBlock's static opener at NoteScreen.open. It also
 * registers the item property predicates for the b7_cities resource during client setup.
 */
package com.ixnovik.cities.deko.client;

import com.ixnovik.cities.deko.block.PaperNoteBlock;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Haengt die Client-Enden der DTC-Deko ein: Notiz-Bildschirm und Item-Property-Praedikate.
 */
@OnlyIn(Dist.CLIENT)
public final class DtcDekoClient {
    private DtcDekoClient() { }

    public static void init(IEventBus modBus) {
        PaperNoteBlock.clientOpener = NoteScreen::open;
        modBus.addListener((FMLClientSetupEvent e) -> B7PortItemProperties.register(e, "b7_cities"));
    }
}
