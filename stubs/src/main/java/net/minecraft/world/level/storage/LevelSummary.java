// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.storage.LevelSummary): what the world list shows of a saved world.
package net.minecraft.world.level.storage;

import net.minecraft.world.level.LevelSettings;

/**
 * Unlike the game's summary, holds no folder id, saved version or icon.
 */
public class LevelSummary {
    private final LevelSettings settings;
    private final boolean locked;
    private final boolean requiresManualConversion;
    private final boolean experimental;

    public LevelSummary(LevelSettings settings, boolean locked, boolean requiresManualConversion, boolean experimental) {
        this.settings = settings;
        this.locked = locked;
        this.requiresManualConversion = requiresManualConversion;
        this.experimental = experimental;
    }

    public LevelSettings getSettings() {
        return settings;
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean requiresManualConversion() {
        return requiresManualConversion;
    }

    /** Whether the world uses experimental features. */
    public boolean isExperimental() {
        return experimental;
    }
}
