// Stand-in for Minecraft 1.21.1 (net.minecraft.client.DeltaTracker): the frame's partial tick.
package net.minecraft.client;

public interface DeltaTracker {
    float getGameTimeDeltaPartialTick(boolean runsNormally);
}
