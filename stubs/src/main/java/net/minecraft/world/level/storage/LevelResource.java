// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.storage.LevelResource): a named place inside the world folder.
package net.minecraft.world.level.storage;

/**
 * Only four of the game's named places appear here.
 */
public class LevelResource {
    public static final LevelResource ROOT = new LevelResource(".");
    public static final LevelResource PLAYER_DATA_DIR = new LevelResource("playerdata");
    public static final LevelResource GENERATED_DIR = new LevelResource("generated");
    public static final LevelResource DATAPACK_DIR = new LevelResource("datapacks");
    private final String id;

    public LevelResource(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
