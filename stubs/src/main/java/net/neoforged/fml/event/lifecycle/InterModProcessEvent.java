// Stand-in for NeoForge 21.1 (net.neoforged.fml.event.lifecycle.InterModProcessEvent): a mod-bus lifecycle event.
package net.neoforged.fml.event.lifecycle;

import net.neoforged.fml.ModContainer;

public class InterModProcessEvent extends ParallelDispatchEvent {
    public InterModProcessEvent(ModContainer container) {
        super(container);
    }
}
