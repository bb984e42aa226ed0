/*
 * Wraps another fluid tint source and gives an opaque colour from PoolWater.GREEN wherever
 * PoolWater.isPoolWater reports a pool at the queried position. Only the two colorInWorld
 * overloads look at the position; every other colour query and relevantProperties go straight to
 * the wrapped source. Both overloads check through pool, which turns any runtime exception into a
 * normal non-pool answer.
 */
package com.ixnovik.cities.b7;

import java.util.Set;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.neoforged.neoforge.client.fluid.FluidTintSource;
import net.neoforged.neoforge.fluids.FluidStack;

import org.slf4j.LoggerFactory;

/**
 * Wasser-Tint, der in Becken ({@link PoolWater}) gruen liefert und sonst an
 * den Vanilla-Tint weitergibt. Reine Client-Optik.
 */
public final class PoolWaterTint implements FluidTintSource {

    private final FluidTintSource vanilla;
    /**
     * Static, so it is shared by every instance: only the first failed pool check in the run is
     * logged, and later failures fall back silently.
     */
    private static boolean failureLogged;

    public PoolWaterTint(FluidTintSource vanilla) {
        this.vanilla = vanilla;
    }

    @Override
    public int color(FluidState fluid) {
        return vanilla.color(fluid);
    }

    @Override
    public int color(BlockState block) {
        return vanilla.color(block);
    }

    @Override
    public int colorInWorld(FluidState fluid, BlockState block, BlockAndTintGetter level, BlockPos pos) {
        // ORing with 0xFF000000 sets the top (alpha) byte to 0xFF and keeps the lower 24 bits of
        // GREEN, so the tint is fully opaque whatever GREEN's top byte holds.
        return pool(level, pos) ? 0xFF000000 | PoolWater.GREEN : vanilla.colorInWorld(fluid, block, level, pos);
    }

    @Override
    public int colorInWorld(BlockState block, BlockAndTintGetter level, BlockPos pos) {
        return pool(level, pos) ? 0xFF000000 | PoolWater.GREEN : vanilla.colorInWorld(block, level, pos);
    }

    @Override
    public int colorAsTerrainParticle(BlockState block, BlockAndTintGetter level, BlockPos pos) {
        return vanilla.colorAsTerrainParticle(block, level, pos);
    }

    @Override
    public int colorAsStack(FluidStack stack) {
        return vanilla.colorAsStack(stack);
    }

    @Override
    public Set<Property<?>> relevantProperties() {
        return vanilla.relevantProperties();
    }

    /**
     * Used by both colorInWorld overloads, so a check that throws there yields the wrapped
     * source's colour instead of an error.
     */
    private static boolean pool(BlockAndTintGetter level, BlockPos pos) {
        try {
            return PoolWater.isPoolWater(level, pos);
        } catch (RuntimeException e) {
            // Faellt der Entscheid aus, bleibt es bei der Biom-Farbe.
            if (!failureLogged) {
                failureLogged = true;
                LoggerFactory.getLogger(PoolWaterTint.class)
                        .error("POOLWASSER_GRUEN_01: pool check failed, biome colour used", e);
            }
            return false;
        }
    }
}
