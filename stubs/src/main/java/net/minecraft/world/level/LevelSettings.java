// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.LevelSettings): a world's name, data configuration and the lifecycle of its settings.
package net.minecraft.world.level;

import com.mojang.serialization.Lifecycle;

public record LevelSettings(String levelName, WorldDataConfiguration dataConfiguration, Lifecycle lifecycle) {
    public String levelName() {
        return levelName;
    }

    public WorldDataConfiguration getDataConfiguration() {
        return dataConfiguration;
    }

    public Lifecycle getLifecycle() {
        return lifecycle;
    }
}
