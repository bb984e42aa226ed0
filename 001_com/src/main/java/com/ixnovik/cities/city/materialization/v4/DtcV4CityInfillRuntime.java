/*
 * Classifies a chunk's biome role and tests whether any of its columns lie on reserved ground.
 * roleAt samples a single biome. anyReservedSample scans all 256 columns against the operator from
 * reservedColumns, which delegates to DtcV4NaturalGroundRuntime.
 */
package com.ixnovik.cities.city.materialization.v4;

import com.ixnovik.cities.biome.DtcBiomeRole;

import java.util.Optional;
import java.util.function.IntBinaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.biome.Biome;

/** Biome-role and reserved-ground helpers for V4 city chunks. */
final class DtcV4CityInfillRuntime {
    private DtcV4CityInfillRuntime() {
    }

    static Optional<DtcBiomeRole> roleAt(
            WorldGenRegion region,
            DtcV4CatalogTemplatePlan.ChunkKey key) {
        // Samples the chunk's centre column 8 blocks above sea level, so a chunk spanning several
        // biomes gets the role of that one point.
        Holder<Biome> biome = region.getBiome(new BlockPos(
                key.minBlockX() + 8,
                region.getSeaLevel() + 8,
                key.minBlockZ() + 8));
        // The first role in ordered() whose registry key matches wins; empty when none matches.
        for (DtcBiomeRole role : DtcBiomeRole.ordered()) {
            if (biome.is(role.registryKey())) {
                return Optional.of(role);
            }
        }
        return Optional.empty();
    }

    static IntBinaryOperator reservedColumns(WorldGenRegion region) {
        return DtcV4NaturalGroundRuntime.reservedColumns(region);
    }

    static boolean anyReservedSample(
            IntBinaryOperator reservedColumns,
            DtcV4CatalogTemplatePlan.ChunkKey key) {
        for (int offsetX = 0; offsetX < 16; offsetX++) {
            for (int offsetZ = 0; offsetZ < 16; offsetZ++) {
                // A nonzero result marks the column reserved; the scan stops at the first hit,
                // with 256 calls at most.
                if (reservedColumns.applyAsInt(
                        key.minBlockX() + offsetX,
                        key.minBlockZ() + offsetZ) != 0) {
                    return true;
                }
            }
        }
        return false;
    }
}
