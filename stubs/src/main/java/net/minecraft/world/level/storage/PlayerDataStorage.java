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

    /** Writes the player's saved data (name and persistent data; the stand-in keeps no more) to {@code <uuid>.dat}. */
    public void save(net.minecraft.world.entity.player.Player player) {
        net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
        tag.putString("Name", player.getScoreboardName());
        tag.put("NeoForgeData", player.getPersistentData().copy());
        try {
            java.nio.file.Files.createDirectories(getPlayerDir());
            net.minecraft.nbt.NbtIo.writeCompressed(tag, getPlayerDir().resolve(player.getUUID() + ".dat"));
        } catch (java.io.IOException failure) {
            throw new java.io.UncheckedIOException(failure);
        }
    }
}
