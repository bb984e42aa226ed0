// Stand-in for NeoForge 21.1 (net.neoforged.neoforge.event.TagsUpdatedEvent): posted once tags are bound after a data load.
package net.neoforged.neoforge.event;

import net.minecraft.core.HolderLookup;
import net.neoforged.bus.api.Event;

public class TagsUpdatedEvent extends Event {
    private final HolderLookup.Provider registries;
    private final UpdateCause updateCause;
    private final boolean integratedServer;

    public TagsUpdatedEvent(HolderLookup.Provider registries, boolean fromClientPacket, boolean isIntegratedServer) {
        this.registries = registries;
        this.updateCause = fromClientPacket ? UpdateCause.CLIENT_PACKET_RECEIVED : UpdateCause.SERVER_DATA_LOAD;
        this.integratedServer = isIntegratedServer;
    }

    public HolderLookup.Provider getLookupProvider() {
        return registries;
    }

    /** The registries as a RegistryAccess (the host always posts one). */
    public net.minecraft.core.RegistryAccess getRegistryAccess() {
        return (net.minecraft.core.RegistryAccess) registries;
    }

    public UpdateCause getUpdateCause() {
        return updateCause;
    }

    public boolean shouldUpdateStaticData() {
        return updateCause == UpdateCause.SERVER_DATA_LOAD || !integratedServer;
    }

    public enum UpdateCause { SERVER_DATA_LOAD, CLIENT_PACKET_RECEIVED }
}
