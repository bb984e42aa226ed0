// Stand-in for Minecraft 1.21.1 (net.minecraft.util.profiling.ProfilerFiller): only the members this pack calls; profiles nothing.
package net.minecraft.util.profiling;

public interface ProfilerFiller {
    ProfilerFiller EMPTY = new ProfilerFiller() {};

    default void startTick() {}
    default void endTick() {}
    default void push(String name) {}
    default void pop() {}
    default void popPush(String name) {}
}
