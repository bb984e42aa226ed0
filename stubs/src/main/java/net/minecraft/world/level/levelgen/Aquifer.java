// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.levelgen.Aquifer): where generated terrain holds fluid.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public interface Aquifer {
    /** Picks the fluid of a position in the open parts of the terrain. */
    interface FluidPicker {
        FluidStatus computeFluid(int x, int y, int z);
    }

    /** A fluid surface: the fluid below fluidLevel, air from it up. */
    record FluidStatus(int fluidLevel, BlockState fluidType) {
        public BlockState at(int y) {
            return y < fluidLevel ? fluidType : Blocks.AIR.defaultBlockState();
        }
    }
}
