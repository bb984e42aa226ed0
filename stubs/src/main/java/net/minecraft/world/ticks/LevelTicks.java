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

    /** Runs and removes every tick due at {@code gameTime}, earliest first. */
    public void tick(long gameTime, java.util.function.BiConsumer<BlockPos, T> runner) {
        java.util.List<Map.Entry<BlockPos, Map.Entry<T, Long>>> due = new java.util.ArrayList<>();
        scheduled.forEach((pos, at) -> at.entrySet().stream().filter(e -> e.getValue() <= gameTime)
                .forEach(e -> due.add(Map.entry(pos, Map.entry(e.getKey(), e.getValue())))));
        due.sort(java.util.Comparator.comparingLong(e -> e.getValue().getValue()));
        for (Map.Entry<BlockPos, Map.Entry<T, Long>> e : due) {
            Map<T, Long> at = scheduled.get(e.getKey());
            if (at != null && at.remove(e.getValue().getKey()) != null) {
                if (at.isEmpty()) {
                    scheduled.remove(e.getKey());
                }
                runner.accept(e.getKey(), e.getValue().getKey());
            }
        }
    }

    public Set<BlockPos> positions() {
        return scheduled.keySet();
    }
}
