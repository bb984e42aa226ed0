// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.block.ChainBlock): a chain along an axis.
package net.minecraft.world.level.block;

public class ChainBlock extends RotatedPillarBlock {
    public ChainBlock(Properties properties) {
        super(properties);
    }
}
