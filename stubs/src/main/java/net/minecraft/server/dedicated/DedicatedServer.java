// Stand-in for Minecraft 1.21.1 (net.minecraft.server.dedicated.DedicatedServer): the server the launcher runs.
package net.minecraft.server.dedicated;

import java.nio.file.Path;
import net.minecraft.server.MinecraftServer;

public class DedicatedServer extends MinecraftServer {
    public DedicatedServer(Path serverDirectory) {
        super(serverDirectory);
    }

    @Override
    public boolean isDedicatedServer() {
        return true;
    }
}
