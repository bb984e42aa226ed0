// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.levelgen.placement.PlacementModifierType): only the members this pack calls.
package net.minecraft.world.level.levelgen.placement;

import com.mojang.serialization.MapCodec;

/** A registered kind of placement modifier, known by its codec. */
public interface PlacementModifierType<P extends PlacementModifier> {
    MapCodec<P> codec();
}
