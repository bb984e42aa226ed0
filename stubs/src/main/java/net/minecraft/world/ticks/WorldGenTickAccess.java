// Stand-in for Minecraft 1.21.1 (net.minecraft.world.ticks.WorldGenTickAccess): the ticks a world-generation region schedules, handed to the level's ticks.
package net.minecraft.world.ticks;

public class WorldGenTickAccess<T> {
    private final LevelTicks<T> target;

    public WorldGenTickAccess(LevelTicks<T> target) {
        this.target = target;
    }

    public void schedule(ScheduledTick<T> tick) {
        target.schedule(tick.pos(), tick.type(), tick.triggerTick());
    }
}
