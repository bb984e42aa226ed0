// Stand-in for NeoForge 21.1 (net.neoforged.fml.event.lifecycle.InterModEnqueueEvent): a mod-bus lifecycle event.
package net.neoforged.fml.event.lifecycle;

import net.neoforged.fml.ModContainer;

public class InterModEnqueueEvent extends ParallelDispatchEvent {
    public InterModEnqueueEvent(ModContainer container) {
        super(container);
    }
}
