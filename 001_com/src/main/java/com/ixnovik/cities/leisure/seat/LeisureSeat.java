package com.ixnovik.cities.leisure.seat;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A block that declares its own seat geometry. Blocks that aren't a
 * {@code LeisureSeat} resolve through {@link Sittables}.
 */
public interface LeisureSeat {
    /** Seat geometry for this state. */
    SeatSpec seatSpec(BlockState state);

    /** Extra conditions for sitting down. Default: always allowed. */
    default boolean canSitDown(BlockState state, BlockPos pos, Player player) {
        // Sittables never calls this hook; it only reads seatSpec, and a null spec there makes the
        // state unsittable.
        return true;
    }
}
