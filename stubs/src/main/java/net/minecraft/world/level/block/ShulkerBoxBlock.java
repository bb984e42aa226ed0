// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.block.ShulkerBoxBlock): a shulker box.
package net.minecraft.world.level.block;

public class ShulkerBoxBlock extends Block {
    public ShulkerBoxBlock(Properties properties) {
        super(properties);
    }
}
