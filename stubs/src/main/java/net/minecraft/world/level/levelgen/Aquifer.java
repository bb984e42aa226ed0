// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.levelgen.Aquifer): where generated terrain holds fluid.
package net.minecraft.world.level.levelgen;

public interface Aquifer {
    /** Picks the fluid of a position in the open parts of the terrain. */
    interface FluidPicker {
    }
}
