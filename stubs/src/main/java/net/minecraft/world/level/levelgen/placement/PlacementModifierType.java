// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.levelgen.placement.PlacementModifierType): only the members this pack calls.
package net.minecraft.world.level.levelgen.placement;

import com.mojang.serialization.MapCodec;

/** A registered kind of placement modifier, known by its codec. */
public interface PlacementModifierType<P extends PlacementModifier> {
    /** The vanilla types the pack's data uses; they register when this type is first used (BuiltInRegistries.bootstrap). */
    PlacementModifierType<BiomeFilter> BIOME_FILTER = register("biome", BiomeFilter.CODEC);
    PlacementModifierType<RarityFilter> RARITY_FILTER = register("rarity_filter", RarityFilter.CODEC);
    PlacementModifierType<CountPlacement> COUNT = register("count", CountPlacement.CODEC);
    PlacementModifierType<InSquarePlacement> IN_SQUARE = register("in_square", InSquarePlacement.CODEC);
    PlacementModifierType<HeightmapPlacement> HEIGHTMAP = register("heightmap", HeightmapPlacement.CODEC);

    MapCodec<P> codec();

    private static <P extends PlacementModifier> PlacementModifierType<P> register(String name, MapCodec<P> codec) {
        return net.minecraft.core.Registry.register(net.minecraft.core.registries.BuiltInRegistries.PLACEMENT_MODIFIER_TYPE, name, () -> codec);
    }
}
