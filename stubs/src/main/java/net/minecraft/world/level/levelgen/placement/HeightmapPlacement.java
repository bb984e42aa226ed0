// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.levelgen.placement.HeightmapPlacement): moves the origin to the first free Y of a heightmap.
package net.minecraft.world.level.levelgen.placement;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.Heightmap;

/** {"type": "minecraft:heightmap", "heightmap": "MOTION_BLOCKING"}; a column with nothing in it gives no position. */
public class HeightmapPlacement extends PlacementModifier {
    private static final Codec<Heightmap.Types> TYPES = Codec.STRING.comapFlatMap(name -> {
        try {
            return DataResult.success(Heightmap.Types.valueOf(name));
        } catch (IllegalArgumentException e) {
            return DataResult.error(() -> "Unknown heightmap type: " + name);
        }
    }, Heightmap.Types::name);
    public static final MapCodec<HeightmapPlacement> CODEC = TYPES.fieldOf("heightmap").xmap(HeightmapPlacement::new, p -> p.heightmap);
    private final Heightmap.Types heightmap;

    private HeightmapPlacement(Heightmap.Types heightmap) {
        this.heightmap = heightmap;
    }

    @Override
    public Stream<BlockPos> getPositions(PlacementContext context, RandomSource random, BlockPos pos) {
        int y = context.getHeight(heightmap, pos.getX(), pos.getZ());
        return y > context.getMinBuildHeight() ? Stream.of(new BlockPos(pos.getX(), y, pos.getZ())) : Stream.empty();
    }

    @Override
    public PlacementModifierType<?> type() {
        return PlacementModifierType.HEIGHTMAP;
    }
}
