// Stand-in for NeoForge 21.1 (net.neoforged.fml.event.lifecycle.FMLDedicatedServerSetupEvent): a mod-bus lifecycle event.
package net.neoforged.fml.event.lifecycle;

import net.neoforged.fml.ModContainer;

public class FMLDedicatedServerSetupEvent extends ParallelDispatchEvent {
    public FMLDedicatedServerSetupEvent(ModContainer container) {
        super(container);
    }
}
