/*
 * Two checks around road placement near the pine-forest capital's west gateway. ownsColumn looks
 * for a pine-forest west gateway whose western edge lies one block east of the column, then
 * consults the terrain plan and feature reservations for that column. allowsSurface decides, from
 * a block state and its neighbours in a world-generation region, whether a recognised road block
 * may sit at a position inside the region's center chunk.
 */
package com.ixnovik.cities.city.terrain.v4;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/** Checks for road surfaces placed outside the pine-forest capital's west gateway. */
public final class PineGatewayExteriorSurface {
    private PineGatewayExteriorSurface() {}

    /**
     * Whether the column directly west of a pine-forest capital's west gateway is an
     * outside, spawn-only reserved column not blocked for foreign features.
     */
    static boolean ownsColumn(
            final MandatoryCapitalRegionsV4 plan,
            final CapitalTerrainPlanV4 terrainPlan,
            final int x,
            final int z) {
        // Returns on the first pine-forest west gateway whose bounds line up with the column, and
        // no later gateway is consulted.
        for (final var anchor : plan.anchors()) {
            if (anchor.biomeRole() != MandatoryCapitalRegionsV4.BiomeRole.PINE_FOREST) continue;
            for (final var gateway : anchor.gateways()) {
                if (gateway.direction() != MandatoryCapitalRegionsV4.Direction.WEST) continue;
                final var bounds = gateway.bounds();
                // x + 1L is computed as a long, so x at Integer.MAX_VALUE cannot wrap. Example: a
                // gateway with minX 100 and Z from 40 to 50 matches only x 99 with z from 40 to
                // 50.
                if (x + 1L != bounds.minX() || z < bounds.minZ() || z > bounds.maxZ()) continue;
                final var column = terrainPlan.columnAt(x, z).orElse(null);
                // The mask must equal the spawn bit alone, so a column carrying any other
                // reservation bit is refused. The feature check looks one block further west, at x
                // - 1.
                return column != null
                        && column.zone() == CapitalTerrainPlanV4.Zone.OUTSIDE
                        && column.reservationMask() == CapitalTerrainPlanV4.Reservation.SPAWN.bit()
                        && !DtcV4FeatureReservationSession.blocksForeignFeatureAt(plan, x - 1, z);
            }
        }
        return false;
    }

    public static boolean allowsSurface(
            final WorldGenRegion region,
            final BlockPos pos,
            final BlockState state) {
        final ChunkPos center = region.getCenter();
        // blockToSectionCoord shifts right by four, so x 37 maps to chunk 2. Positions outside the
        // center chunk and states that hold fluid are refused.
        if (SectionPos.blockToSectionCoord(pos.getX()) != center.x
                || SectionPos.blockToSectionCoord(pos.getZ()) != center.z
                || !state.getFluidState().isEmpty()) {
            return false;
        }
        final int surfaceKind = surfaceKind(state);
        // Only recognised road blocks pass, and both blocks above the position must be air.
        if (surfaceKind == 0 || !region.getBlockState(pos.above()).isAir()
                || !region.getBlockState(pos.above(2)).isAir()) {
            return false;
        }
        final BlockState terrain = region.getBlockState(pos);
        final BlockState below = region.getBlockState(pos.below());
        // Slabs go into air on top of a full road block.
        if (surfaceKind == 2) {
            return terrain.isAir() && surfaceKind(below) == 1;
        }
        // A full road block may replace grass, dirt, coarse dirt or another full road block and
        // needs a sturdy top face beneath it. The heightmap gives the first Y above the highest
        // motion-blocking non-leaf block, so requiring y + 1 means no such block lies above the
        // position.
        return (terrain.is(Blocks.GRASS_BLOCK)
                || terrain.is(Blocks.DIRT)
                || terrain.is(Blocks.COARSE_DIRT)
                || surfaceKind(terrain) == 1)
                && below.isFaceSturdy(region, pos.below(), Direction.UP)
                && region.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, pos.getX(), pos.getZ()) == pos.getY() + 1;
    }

    /**
     * Returns 1 for full road blocks, 2 for their slab forms and 0 for any other block, including
     * blocks with no registry key or from another namespace.
     */
    private static int surfaceKind(final BlockState state) {
        final ResourceLocation key = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        if (key == null || !key.getNamespace().equals("b7_roads")) return 0;
        return switch (key.getPath()) {
            case "asphalt", "asphalt_marking", "sidewalk" -> 1;
            case "asphalt_slab", "asphalt_marking_slab", "sidewalk_slab" -> 2;
            default -> 0;
        };
    }
}
