// Stand-in for Minecraft 1.21.1 (net.minecraft.world.ticks.LevelTicks): the ticks scheduled in a level, by position and type.
package net.minecraft.world.ticks;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.BlockPos;

public class LevelTicks<T> {
    private final Map<BlockPos, Map<T, Long>> scheduled = new HashMap<>();

    /** Schedules {@code type} at {@code pos} for the given game time; an earlier schedule of the same pair stays. */
    public void schedule(BlockPos pos, T type, long triggerTick) {
        scheduled.computeIfAbsent(pos.immutable(), p -> new HashMap<>()).putIfAbsent(type, triggerTick);
    }

    public boolean hasScheduledTick(BlockPos pos, T type) {
        Map<T, Long> at = scheduled.get(pos);
        return at != null && at.containsKey(type);
    }

    public Set<BlockPos> positions() {
        return scheduled.keySet();
    }
}
