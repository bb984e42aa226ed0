package com.ixnovik.cities.compat.collision.mixin;

import com.ixnovik.cities.compat.collision.DtcEdgeCollisions;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

/** Folds an EDGE collision result to FACE for Lithium's chunk-aware collision sweeper. */
@Pseudo
@Mixin(targets = "net.caffeinemc.mods.lithium.common.entity.movement.ChunkAwareBlockCollisionSweeper")
abstract class DtcLithiumEdgeCollisionMixin {
    private static int dtcCities$edgeAsFace(int xBitHits) {
        return DtcEdgeCollisions.edgeAsFace(xBitHits);
    }
}
