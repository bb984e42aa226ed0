// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.levelgen.placement.PlacementModifier): only the members this pack calls.
package net.minecraft.world.level.levelgen.placement;

import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;

/** Turns one feature origin into the positions the feature is placed at. */
public abstract class PlacementModifier {
    /** {"type": registered modifier type, ...its fields}. */
    public static final com.mojang.serialization.Codec<PlacementModifier> CODEC = com.mojang.serialization.Codec.lazyInitialized(() ->
            net.minecraft.core.registries.BuiltInRegistries.PLACEMENT_MODIFIER_TYPE.byNameCodec().dispatch(PlacementModifier::type, PlacementModifierType::codec));

    public abstract Stream<BlockPos> getPositions(PlacementContext context, RandomSource random, BlockPos pos);

    public abstract PlacementModifierType<?> type();
}
