// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.levelgen.carver.WorldCarver): a registered kind of carver and the codec of its configured form.
package net.minecraft.world.level.levelgen.carver;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

public class WorldCarver<C extends CarverConfiguration> {
    /**
     * These carvers only hold codecs and carve nothing. In Minecraft, CAVE, NETHER_CAVE and CANYON
     * are subclasses that carve terrain.
     */
    public static final WorldCarver<CaveCarverConfiguration> CAVE = register("cave", CaveCarverConfiguration.CODEC);
    public static final WorldCarver<CaveCarverConfiguration> NETHER_CAVE = register("nether_cave", CaveCarverConfiguration.CODEC);
    public static final WorldCarver<CanyonCarverConfiguration> CANYON = register("canyon", CanyonCarverConfiguration.CODEC);

    private final MapCodec<ConfiguredWorldCarver<C>> configuredCodec;

    public WorldCarver(Codec<C> codec) {
        this.configuredCodec = codec.fieldOf("config").xmap(this::configured, ConfiguredWorldCarver::config);
    }

    private static <C extends CarverConfiguration> WorldCarver<C> register(String name, Codec<C> codec) {
        return net.minecraft.core.Registry.register(net.minecraft.core.registries.BuiltInRegistries.CARVER, name, new WorldCarver<>(codec));
    }

    public ConfiguredWorldCarver<C> configured(C config) {
        return new ConfiguredWorldCarver<>(this, config);
    }

    public MapCodec<ConfiguredWorldCarver<C>> configuredCodec() {
        return configuredCodec;
    }
}
