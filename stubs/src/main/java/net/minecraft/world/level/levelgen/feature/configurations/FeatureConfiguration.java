// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration).
package net.minecraft.world.level.levelgen.feature.configurations;

/**
 * Unlike vanilla, declares no getFeatures() default, which there returns an empty stream.
 */
public interface FeatureConfiguration {
    NoneFeatureConfiguration NONE = NoneFeatureConfiguration.INSTANCE;
}
