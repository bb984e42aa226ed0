/*
 * Changes the heightmap used by the chunk and precipitation ticks when they look for the surface,
 * so it depends on the biome at the top of the column.
 */
package de.quavero.dtc.biomes.mixin;

import de.quavero.dtc.biomes.DtcCanopySnow;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.Heightmap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

@Mixin(ServerLevel.class)
public abstract class DtcPrecipitationUnderCanopyMixin {
    /** In cold biomes the motion-blocking heightmap is swapped for the one ignoring leaves,
     * so precipitation reaches the ground below the canopy. */
    @ModifyArg(method = {"tickChunk", "tickPrecipitation"}, at = @At(value = "INVOKE",
            target = "Lnet/minecraft/server/level/ServerLevel;getHeightmapPos(Lnet/minecraft/world/level/levelgen/Heightmap$Types;Lnet/minecraft/core/BlockPos;)Lnet/minecraft/core/BlockPos;"),
            index = 0)
    private Heightmap.Types dtc$snowfallBelowTheCanopy(Heightmap.Types type, BlockPos pos) {
        // Only motion-blocking lookups are candidates, and any other heightmap type passes through
        // unchanged.
        if (type != Heightmap.Types.MOTION_BLOCKING)
            return type;
        ServerLevel level = (ServerLevel) (Object) this;
        // The biome is sampled at the top of the motion-blocking column, which is canopy height
        // where leaves are present, not at the Y of pos.
        BlockPos canopy = new BlockPos(pos.getX(),
                level.getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ()), pos.getZ());
        // DtcCanopySnow.cold decides whether the biome counts as cold.
        return DtcCanopySnow.cold((Biome) level.getBiome(canopy).value())
                ? Heightmap.Types.MOTION_BLOCKING_NO_LEAVES : type;
    }
}
