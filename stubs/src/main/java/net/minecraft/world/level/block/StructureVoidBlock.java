// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.block.StructureVoidBlock): the block a structure template leaves out.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;

public class StructureVoidBlock extends Block {
    public static final MapCodec<StructureVoidBlock> CODEC = simpleCodec(StructureVoidBlock::new);

    public StructureVoidBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends StructureVoidBlock> codec() {
        return CODEC;
    }
}
