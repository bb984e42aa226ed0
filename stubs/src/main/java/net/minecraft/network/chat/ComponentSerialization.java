// Stand-in for Minecraft 1.21.1 (net.minecraft.network.chat.ComponentSerialization): components on the wire, here as their plain text (no styles).
package net.minecraft.network.chat;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public final class ComponentSerialization {
    public static final StreamCodec<RegistryFriendlyByteBuf, Component> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public Component decode(RegistryFriendlyByteBuf buffer) {
            return Component.literal(buffer.readUtf(262144));
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buffer, Component value) {
            buffer.writeUtf(value.getString(), 262144);
        }
    };

    private ComponentSerialization() {
    }
}
