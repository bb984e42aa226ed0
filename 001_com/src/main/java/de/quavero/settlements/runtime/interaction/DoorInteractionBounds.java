package de.quavero.settlements.runtime.interaction;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** A multi-block door that names every block position the interaction key may use to operate it. */
public interface DoorInteractionBounds {
    List<BlockPos> protectedInteractionPositions(Level level, BlockPos pos, BlockState state);
}
