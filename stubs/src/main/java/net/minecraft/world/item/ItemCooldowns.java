// Stand-in for Minecraft 1.21.1 (net.minecraft.world.item.ItemCooldowns): per-item cooldowns in ticks.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

public class ItemCooldowns {
    private final Map<Item, Integer> cooldowns = new HashMap<>();
    private int tickCount;

    public void addCooldown(Item item, int ticks) {
        cooldowns.put(item, tickCount + ticks);
    }

    public boolean isOnCooldown(Item item) {
        Integer end = cooldowns.get(item);
        return end != null && end > tickCount;
    }

    public void tick() {
        tickCount++;
        cooldowns.values().removeIf(end -> end <= tickCount);
    }
}
