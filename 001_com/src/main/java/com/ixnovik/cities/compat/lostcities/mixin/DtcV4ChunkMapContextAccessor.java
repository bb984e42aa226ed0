/*
 * Mixin accessor that lets other code read ChunkMap's private worldGenContext field.
 */
package com.ixnovik.cities.compat.lostcities.mixin;

import net.minecraft.server.level.ChunkMap;
import net.minecraft.world.level.chunk.status.WorldGenContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ChunkMap.class)
public interface DtcV4ChunkMapContextAccessor {
    /**
     * Mixin generates this getter's body, so it returns the field's current value.
     */
    @Accessor("worldGenContext")
    WorldGenContext dtcCities$v4WorldGenContext();
}
