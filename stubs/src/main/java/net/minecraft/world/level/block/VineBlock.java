// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.block.VineBlock): vines on the sides and the underside of blocks (no down face).
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class VineBlock extends Block {
    public VineBlock(Properties properties) {
        super(properties);
    }

    /** The face's property; vines have none facing down. */
    public static BooleanProperty getPropertyForFace(Direction direction) {
        return direction == Direction.DOWN ? null : MultifaceBlock.getFaceProperty(direction);
    }
}
