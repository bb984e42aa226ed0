// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.levelgen.carver.CaveCarverConfiguration): a cave carver's radii and floor level.
package net.minecraft.world.level.levelgen.carver;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.util.valueproviders.FloatProvider;

public class CaveCarverConfiguration extends CarverConfiguration {
    public static final Codec<CaveCarverConfiguration> CODEC = RecordCodecBuilder.create(i -> i.group(
            CarverConfiguration.CODEC.forGetter((CaveCarverConfiguration c) -> c),
            FloatProvider.CODEC.fieldOf("horizontal_radius_multiplier").forGetter((CaveCarverConfiguration c) -> c.horizontalRadiusMultiplier),
            FloatProvider.CODEC.fieldOf("vertical_radius_multiplier").forGetter((CaveCarverConfiguration c) -> c.verticalRadiusMultiplier),
            FloatProvider.CODEC.fieldOf("floor_level").forGetter((CaveCarverConfiguration c) -> c.floorLevel))
            .apply(i, CaveCarverConfiguration::new));

    public final FloatProvider horizontalRadiusMultiplier;
    public final FloatProvider verticalRadiusMultiplier;
    final FloatProvider floorLevel;

    public CaveCarverConfiguration(CarverConfiguration base, FloatProvider horizontalRadiusMultiplier,
            FloatProvider verticalRadiusMultiplier, FloatProvider floorLevel) {
        super(base.probability, base.y, base.yScale, base.lavaLevel, base.debugSettings, base.replaceable);
        this.horizontalRadiusMultiplier = horizontalRadiusMultiplier;
        this.verticalRadiusMultiplier = verticalRadiusMultiplier;
        this.floorLevel = floorLevel;
    }
}
