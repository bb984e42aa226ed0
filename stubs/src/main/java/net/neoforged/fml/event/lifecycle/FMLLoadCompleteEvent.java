// Stand-in for NeoForge 21.1 (net.neoforged.fml.event.lifecycle.FMLLoadCompleteEvent): a mod-bus lifecycle event.
package net.neoforged.fml.event.lifecycle;

import net.neoforged.fml.ModContainer;

public class FMLLoadCompleteEvent extends ParallelDispatchEvent {
    public FMLLoadCompleteEvent(ModContainer container) {
        super(container);
    }
}
