// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.levelgen.heightproviders.ConstantHeight): always one anchor's Y.
package net.minecraft.world.level.levelgen.heightproviders;

import com.mojang.serialization.MapCodec;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.VerticalAnchor;
import net.minecraft.world.level.levelgen.WorldGenerationContext;

/**
 * Unlike the vanilla class, this stub has no ZERO constant and no getValue() accessor.
 */
public class ConstantHeight extends HeightProvider {
    public static final MapCodec<ConstantHeight> CODEC = VerticalAnchor.CODEC.fieldOf("value").xmap(ConstantHeight::new, h -> h.value);
    private final VerticalAnchor value;

    private ConstantHeight(VerticalAnchor value) {
        this.value = value;
    }

    public static ConstantHeight of(VerticalAnchor value) {
        return new ConstantHeight(value);
    }

    @Override
    public int sample(RandomSource random, WorldGenerationContext context) {
        return value.resolveY(context);
    }

    @Override
    public HeightProviderType<?> getType() {
        return HeightProviderType.CONSTANT;
    }
}
