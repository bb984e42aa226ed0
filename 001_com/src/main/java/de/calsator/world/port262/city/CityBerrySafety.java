/*
 * Keeps sweet berry bushes out of city decoration by swapping them for ferns. It also decides
 * whether contact damage at a position should be suppressed. That check applies only in the
 * overworld, under a DtcV4 generator bound to a city plan, where the reservation session blocks
 * foreign features.
 */
package de.calsator.world.port262.city;

import com.ixnovik.cities.city.terrain.v4.DtcV4FeatureReservationSession;

import de.quavero.dtc.biomes.worldgen.DtcV4ChunkGenerator;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class CityBerrySafety {
    private CityBerrySafety() {}

    public static BlockState cityDecoration(BlockState decoration) {
        return decoration.is(Blocks.SWEET_BERRY_BUSH) ? Blocks.FERN.defaultBlockState() : decoration;
    }

    public static boolean preventsContactDamage(ServerLevel level, BlockPos pos) {
        // In any other dimension or generator, or with no bound city plan, damage is never
        // suppressed.
        if (!Level.OVERWORLD.equals(level.dimension())
                || !(level.getChunkSource().getGenerator() instanceof DtcV4ChunkGenerator generator)
                || generator.boundCityPlan().isEmpty()) {
            return false;
        }
        try {
            return DtcV4FeatureReservationSession.blocksForeignFeatureAt(generator, pos.getX(), pos.getZ());
        } catch (IllegalStateException e) {
            return false;
        }
    }
}
