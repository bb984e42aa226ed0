/*
 * Declares a single operation that captures terrain from a server dimension and returns the result
 * through a CompletableFuture.
 */
package com.ixnovik.cities.city.terrain.v2;

import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.ServerLevel;

/**
 * With one abstract method, a lambda can implement it.
 */
@FunctionalInterface
public interface MinecraftDetachedTerrainCapture {
    CompletableFuture<CapturedExactTerrainSource> capture(
            ServerLevel dimension,
            ExactTerrainReadClosure closure,
            ExactTerrainCellClassifier classifier
    );
}
