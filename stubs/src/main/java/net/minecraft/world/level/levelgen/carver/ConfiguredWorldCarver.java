// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.levelgen.carver.ConfiguredWorldCarver): a carver with its configuration; the stand-in data defines none.
package net.minecraft.world.level.levelgen.carver;

public record ConfiguredWorldCarver<C extends CarverConfiguration>(WorldCarver<C> worldCarver, C config) {
    /** {"type": carver id, "config": {...}}: the carver's registered name, then its configuration. */
    public static final com.mojang.serialization.Codec<ConfiguredWorldCarver<?>> DIRECT_CODEC = com.mojang.serialization.Codec.lazyInitialized(() ->
            net.minecraft.core.registries.BuiltInRegistries.CARVER.byNameCodec()
                    .<ConfiguredWorldCarver<?>>dispatch(ConfiguredWorldCarver::worldCarver, WorldCarver::configuredCodec));
}
