// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.block.TrapDoorBlock): a hatch of a block set.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.BlockSetType;

public class TrapDoorBlock extends Block {
    private final BlockSetType type;

    public TrapDoorBlock(BlockSetType type, Properties properties) {
        super(properties);
        this.type = type;
    }

    protected BlockSetType getType() {
        return type;
    }
}
