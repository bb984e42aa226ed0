// Stand-in for NeoForge 21.1 (net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent): mods register their payload types; the host keeps them in one table.
package net.neoforged.neoforge.network.event;

import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class RegisterPayloadHandlersEvent extends Event implements IModBusEvent {
    private final Map<ResourceLocation, PayloadRegistrar.Registration> registrations;

    public RegisterPayloadHandlersEvent(Map<ResourceLocation, PayloadRegistrar.Registration> registrations) {
        this.registrations = registrations;
    }

    public PayloadRegistrar registrar(String version) {
        return new PayloadRegistrar(version, registrations);
    }
}
