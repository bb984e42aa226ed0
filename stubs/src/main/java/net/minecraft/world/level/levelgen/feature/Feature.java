// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.levelgen.feature.Feature): a world-gen step that writes blocks at an origin.
package net.minecraft.world.level.levelgen.feature;

import com.mojang.serialization.Codec;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;

public abstract class Feature<FC extends FeatureConfiguration> {
    private final Codec<FC> configurationCodec;

    public Feature(Codec<FC> configurationCodec) {
        this.configurationCodec = configurationCodec;
    }

    public Codec<FC> configuredCodec() {
        return configurationCodec;
    }

    public abstract boolean place(FeaturePlaceContext<FC> context);
}
