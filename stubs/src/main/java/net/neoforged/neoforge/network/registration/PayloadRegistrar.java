// Stand-in for NeoForge 21.1 (net.neoforged.neoforge.network.registration.PayloadRegistrar): records the payload types a mod registers, with their codec, handler and direction.
package net.neoforged.neoforge.network.registration;

import java.util.Map;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public class PayloadRegistrar {
    /** One registered payload type. */
    public record Registration(String version, boolean toServer, StreamCodec<? super RegistryFriendlyByteBuf, ?> codec, IPayloadHandler<?> handler) {
    }

    private final String version;
    private final Map<ResourceLocation, Registration> registrations;

    public PayloadRegistrar(String version, Map<ResourceLocation, Registration> registrations) {
        this.version = version;
        this.registrations = registrations;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return register(type, new Registration(version, true, codec, handler));
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return register(type, new Registration(version, false, codec, handler));
    }

    private PayloadRegistrar register(CustomPacketPayload.Type<?> type, Registration registration) {
        if (registrations.putIfAbsent(type.id(), registration) != null) {
            throw new IllegalStateException("Payload type " + type.id() + " is already registered");
        }
        NetworkRegistry.registered(type.id());
        return this;
    }
}
