// Stand-in for Minecraft 1.21.1 (net.minecraft.client.server.IntegratedServer): the server a singleplayer client runs in-process.
package net.minecraft.client.server;

import java.nio.file.Path;
import net.minecraft.server.MinecraftServer;

public class IntegratedServer extends MinecraftServer {
    public IntegratedServer(Path serverDirectory) {
        super(serverDirectory);
    }

    @Override
    public boolean isDedicatedServer() {
        return false;
    }
}
