// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.block.CandleBlock): one to four candles.
package net.minecraft.world.level.block;

public class CandleBlock extends Block {
    public CandleBlock(Properties properties) {
        super(properties);
    }
}
