// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.storage.PlayerDataStorage): where player data files live.
package net.minecraft.world.level.storage;

import java.nio.file.Path;
import java.util.function.Supplier;

public class PlayerDataStorage {
    private final Supplier<Path> playerDir;

    /** The folder is asked for when used, since the world folder is set after the server is made. */
    public PlayerDataStorage(Supplier<Path> playerDir) {
        this.playerDir = playerDir;
    }

    public Path getPlayerDir() {
        return playerDir.get();
    }
}
