package de.quavero.settlements.runtime.registry;

import net.minecraft.world.phys.shapes.VoxelShape;

/** The forest stump: solid static decor that turns with its facing. */
public final class HoneyStumpBlock extends StaticDecorBlock {
    public HoneyStumpBlock(Properties properties, VoxelShape shape) {
        super(properties, shape, true);
    }
}
