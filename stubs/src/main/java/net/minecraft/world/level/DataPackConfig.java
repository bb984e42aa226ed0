// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.DataPackConfig): the enabled and disabled data packs of a world.
package net.minecraft.world.level;

import java.util.List;

public record DataPackConfig(List<String> enabled, List<String> disabled) {
    public List<String> getEnabled() {
        return enabled;
    }

    public List<String> getDisabled() {
        return disabled;
    }
}
