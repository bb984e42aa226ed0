// Stand-in for NeoForge 21.1 (net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent): mod-bus event collecting the mods' key mappings.
package net.neoforged.neoforge.client.event;

import java.util.List;
import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterKeyMappingsEvent extends Event implements IModBusEvent {
    private final List<KeyMapping> keyMappings;

    public RegisterKeyMappingsEvent(List<KeyMapping> keyMappings) {
        this.keyMappings = keyMappings;
    }

    /** Adds the mapping to the options' key list; one mapping is listed once. */
    public void register(KeyMapping key) {
        if (keyMappings.contains(key)) throw new IllegalArgumentException("Key mapping registered twice: " + key);
        keyMappings.add(key);
    }
}
