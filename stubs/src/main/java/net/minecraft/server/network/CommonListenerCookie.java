// Stand-in for Minecraft 1.21.1 (net.minecraft.server.network.CommonListenerCookie): what a login hands on to the play connection.
package net.minecraft.server.network;

import com.mojang.authlib.GameProfile;
import net.minecraft.server.level.ClientInformation;
import net.neoforged.neoforge.network.connection.ConnectionType;

public record CommonListenerCookie(GameProfile gameProfile, int latency, ClientInformation clientInformation,
        boolean transferred, ConnectionType connectionType) {
    /** A fresh login: no latency measured yet, default client settings, a vanilla connection until negotiated. */
    public static CommonListenerCookie createInitial(GameProfile profile, boolean transferred) {
        return new CommonListenerCookie(profile, 0, ClientInformation.createDefault(), transferred, ConnectionType.OTHER);
    }
}
