/*
 * Converts between Minecraft level positions and a plain record that carries the dimension id as
 * text.
 */
package de.quavero.settlements.runtime.api;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/** A block position in a named dimension. */
public record WorldPoint(String dimension, int x, int y, int z) {
    public static WorldPoint of(Level level, BlockPos position) {
        // The dimension is stored as the resource location string of the level's key.
        return new WorldPoint(level.dimension().location().toString(), position.getX(), position.getY(), position.getZ());
    }

    public BlockPos blockPos() {
        return new BlockPos(x, y, z);
    }
}
