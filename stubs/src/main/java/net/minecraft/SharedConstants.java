// Stand-in for Minecraft 1.21.1 (net.minecraft.SharedConstants): the running game version.
package net.minecraft;

public final class SharedConstants {
    /** True only in a development run from an IDE; the stand-in runs as a packaged game. */
    public static final boolean IS_RUNNING_IN_IDE = false;

    /** Debug switch of the host: generate only part of the world (off). */
    public static final boolean DEBUG_ONLY_GENERATE_HALF_THE_WORLD = false;

    private static final WorldVersion CURRENT = new WorldVersion() {
        @Override
        public String getId() {
            return "1.21.1";
        }

        @Override
        public String getName() {
            return "1.21.1";
        }

        @Override
        public int getProtocolVersion() {
            return 767;
        }

        @Override
        public boolean isStable() {
            return true;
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

    /** Whether the debug switch leaves this chunk's terrain empty. */
    public static boolean debugVoidTerrain(net.minecraft.world.level.ChunkPos pos) {
        int x = pos.getMinBlockX();
        int z = pos.getMinBlockZ();
        return DEBUG_ONLY_GENERATE_HALF_THE_WORLD && (x > 8192 || x < 0 || z > 1024 || z < 0);
    }
}
