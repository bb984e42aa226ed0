// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.block.LevelEvent): ids of client-side level effects.
package net.minecraft.world.level.block;

public final class LevelEvent {
    public static final int PARTICLES_DESTROY_BLOCK = 2001;

    private LevelEvent() {
    }
}
