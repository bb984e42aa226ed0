// Stand-in for NeoForge 21.1 (net.neoforged.fml.event.lifecycle.ModLifecycleEvent): base of the lifecycle events, one post per mod.
package net.neoforged.fml.event.lifecycle;

import java.util.stream.Stream;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.InterModComms;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.event.IModBusEvent;

public abstract class ModLifecycleEvent extends Event implements IModBusEvent {
    private final ModContainer container;

    protected ModLifecycleEvent(ModContainer container) {
        this.container = container;
    }

    public final String description() {
        return getClass().getSimpleName();
    }

    public Stream<InterModComms.IMCMessage> getIMCStream() {
        return InterModComms.getMessages(container.getModId());
    }

    @Override
    public String toString() {
        return description();
    }
}
