// Stand-in for NeoForge 21.1 (net.neoforged.fml.event.lifecycle.FMLClientSetupEvent): a mod-bus lifecycle event.
package net.neoforged.fml.event.lifecycle;

import net.neoforged.fml.ModContainer;

public class FMLClientSetupEvent extends ParallelDispatchEvent {
    public FMLClientSetupEvent(ModContainer container) {
        super(container);
    }
}
