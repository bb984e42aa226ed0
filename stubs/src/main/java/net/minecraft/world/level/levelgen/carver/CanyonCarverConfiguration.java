// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.levelgen.carver.CanyonCarverConfiguration): a canyon carver's rotation and shape.
package net.minecraft.world.level.levelgen.carver;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.util.valueproviders.FloatProvider;

public class CanyonCarverConfiguration extends CarverConfiguration {
    public static final Codec<CanyonCarverConfiguration> CODEC = RecordCodecBuilder.create(i -> i.group(
            CarverConfiguration.CODEC.forGetter((CanyonCarverConfiguration c) -> c),
            FloatProvider.CODEC.fieldOf("vertical_rotation").forGetter((CanyonCarverConfiguration c) -> c.verticalRotation),
            CanyonShapeConfiguration.CODEC.fieldOf("shape").forGetter((CanyonCarverConfiguration c) -> c.shape))
            .apply(i, CanyonCarverConfiguration::new));

    public final FloatProvider verticalRotation;
    public final CanyonShapeConfiguration shape;

    public CanyonCarverConfiguration(CarverConfiguration base, FloatProvider verticalRotation, CanyonShapeConfiguration shape) {
        super(base.probability, base.y, base.yScale, base.lavaLevel, base.debugSettings, base.replaceable);
        this.verticalRotation = verticalRotation;
        this.shape = shape;
    }

    public static class CanyonShapeConfiguration {
        public static final Codec<CanyonShapeConfiguration> CODEC = RecordCodecBuilder.create(i -> i.group(
                FloatProvider.CODEC.fieldOf("distance_factor").forGetter((CanyonShapeConfiguration s) -> s.distanceFactor),
                FloatProvider.CODEC.fieldOf("thickness").forGetter((CanyonShapeConfiguration s) -> s.thickness),
                Codec.intRange(0, Integer.MAX_VALUE).fieldOf("width_smoothness").forGetter((CanyonShapeConfiguration s) -> s.widthSmoothness),
                FloatProvider.CODEC.fieldOf("horizontal_radius_factor").forGetter((CanyonShapeConfiguration s) -> s.horizontalRadiusFactor),
                Codec.FLOAT.fieldOf("vertical_radius_default_factor").forGetter((CanyonShapeConfiguration s) -> s.verticalRadiusDefaultFactor),
                Codec.FLOAT.fieldOf("vertical_radius_center_factor").forGetter((CanyonShapeConfiguration s) -> s.verticalRadiusCenterFactor))
                .apply(i, CanyonShapeConfiguration::new));

        public final FloatProvider distanceFactor;
        public final FloatProvider thickness;
        public final int widthSmoothness;
        public final FloatProvider horizontalRadiusFactor;
        public final float verticalRadiusDefaultFactor;
        public final float verticalRadiusCenterFactor;

        public CanyonShapeConfiguration(FloatProvider distanceFactor, FloatProvider thickness, int widthSmoothness,
                FloatProvider horizontalRadiusFactor, float verticalRadiusDefaultFactor, float verticalRadiusCenterFactor) {
            this.distanceFactor = distanceFactor;
            this.thickness = thickness;
            this.widthSmoothness = widthSmoothness;
            this.horizontalRadiusFactor = horizontalRadiusFactor;
            this.verticalRadiusDefaultFactor = verticalRadiusDefaultFactor;
            this.verticalRadiusCenterFactor = verticalRadiusCenterFactor;
        }
    }
}
