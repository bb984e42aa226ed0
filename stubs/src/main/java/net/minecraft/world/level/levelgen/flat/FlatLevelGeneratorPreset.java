// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.levelgen.flat.FlatLevelGeneratorPreset): a superflat preset of the world-creation screen.
package net.minecraft.world.level.levelgen.flat;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.resources.ResourceLocation;

/** The stand-in keeps the preset's display item; it builds no superflat world, and the pack's data names no preset. */
public record FlatLevelGeneratorPreset(ResourceLocation displayItem) {
    public static final Codec<FlatLevelGeneratorPreset> DIRECT_CODEC = RecordCodecBuilder.create(instance -> instance.group(
            ResourceLocation.CODEC.fieldOf("display").forGetter(FlatLevelGeneratorPreset::displayItem)).apply(instance, FlatLevelGeneratorPreset::new));
}
