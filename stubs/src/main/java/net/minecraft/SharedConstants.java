// Stand-in for Minecraft 1.21.1 (net.minecraft.SharedConstants): the running game version.
package net.minecraft;

public final class SharedConstants {
    /** True only in a development run from an IDE; the stand-in runs as a packaged game. */
    public static final boolean IS_RUNNING_IN_IDE = false;

    private static final WorldVersion CURRENT = new WorldVersion() {
        @Override
        public String getName() {
            return "1.21.1";
        }

        @Override
        public net.minecraft.world.level.storage.DataVersion getDataVersion() {
            return new net.minecraft.world.level.storage.DataVersion(3955);
        }
    };

    private SharedConstants() {
    }

    public static WorldVersion getCurrentVersion() {
        return CURRENT;
    }
}
