// Stand-in for NeoForge 21.1 (net.neoforged.neoforge.common.world.BiomeModifiers): NeoForge's own biome modifier types.
package net.neoforged.neoforge.common.world;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Locale;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.RegistryCodecs;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

public final class BiomeModifiers {
    private BiomeModifiers() {
    }

    /** neoforge:add_features: appends the features to the step of every biome in the set. */
    public record AddFeaturesBiomeModifier(HolderSet<Biome> biomes, HolderSet<PlacedFeature> features, GenerationStep.Decoration step)
            implements BiomeModifier {
        /**
         * A step name that is not a GenerationStep.Decoration makes valueOf throw
         * IllegalArgumentException out of the xmap, where NeoForge's codec reports a decode error
         * instead.
         */
        private static final Codec<GenerationStep.Decoration> STEP = Codec.STRING.xmap(
                name -> GenerationStep.Decoration.valueOf(name.toUpperCase(Locale.ROOT)), step -> step.name().toLowerCase(Locale.ROOT));
        public static final MapCodec<AddFeaturesBiomeModifier> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
                RegistryCodecs.homogeneousList(Registries.BIOME).fieldOf("biomes").forGetter(AddFeaturesBiomeModifier::biomes),
                RegistryCodecs.homogeneousList(Registries.PLACED_FEATURE).fieldOf("features").forGetter(AddFeaturesBiomeModifier::features),
                STEP.fieldOf("step").forGetter(AddFeaturesBiomeModifier::step)).apply(instance, AddFeaturesBiomeModifier::new));

        @Override
        public void modify(Holder<Biome> biome) {
            // NeoForge's modifier gets a phase and a builder and adds features only in the ADD
            // phase. This stub skips both and writes straight into the biome's own generation
            // settings.
            if (biomes.contains(biome)) {
                features.forEach(feature -> biome.value().getGenerationSettings().addFeature(step, feature));
            }
        }

        @Override
        public MapCodec<? extends BiomeModifier> codec() {
            return CODEC;
        }
    }
}
