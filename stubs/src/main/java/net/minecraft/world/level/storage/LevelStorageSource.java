// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.storage.LevelStorageSource): the saves folder and access to one world in it.
package net.minecraft.world.level.storage;

import java.nio.file.Path;

public class LevelStorageSource {
    private final Path baseDir;

    public LevelStorageSource(Path baseDir) {
        this.baseDir = baseDir;
    }

    public LevelStorageAccess createAccess(String levelId) {
        return new LevelStorageAccess(new LevelDirectory(baseDir.resolve(levelId)));
    }

    /** One world's folder. */
    public record LevelDirectory(Path path) {
        public String directoryName() {
            return path.getFileName().toString();
        }
    }

    /** Open access to one world's folder. */
    public static class LevelStorageAccess {
        private final LevelDirectory levelDirectory;

        public LevelStorageAccess(LevelDirectory levelDirectory) {
            this.levelDirectory = levelDirectory;
        }

        public LevelDirectory getLevelDirectory() {
            return levelDirectory;
        }
    }
}
