// Stand-in for Minecraft 1.21.1 (net.minecraft.network.RegistryFriendlyByteBuf): a FriendlyByteBuf that also knows the registries.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import net.minecraft.core.RegistryAccess;

public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    private final RegistryAccess registryAccess;

    public RegistryFriendlyByteBuf(ByteBuf source, RegistryAccess registryAccess) {
        super(source);
        this.registryAccess = registryAccess;
    }

    /** Wraps plain buffers of a connection with the registries (NeoForge also passes the connection type). */
    public static java.util.function.Function<ByteBuf, RegistryFriendlyByteBuf> decorator(RegistryAccess registryAccess,
            net.neoforged.neoforge.network.connection.ConnectionType connectionType) {
        return buffer -> new RegistryFriendlyByteBuf(buffer, registryAccess);
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }
}
