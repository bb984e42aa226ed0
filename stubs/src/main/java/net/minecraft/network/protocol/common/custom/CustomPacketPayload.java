// Stand-in for Minecraft 1.21.1 (net.minecraft.network.protocol.common.custom.CustomPacketPayload): a mod's network message and its type id.
package net.minecraft.network.protocol.common.custom;

import net.minecraft.resources.ResourceLocation;

public interface CustomPacketPayload {
    Type<? extends CustomPacketPayload> type();

    record Type<T extends CustomPacketPayload>(ResourceLocation id) {
    }
}
