/*
 * Casting a NoiseChunk to this interface and calling b7leistung$zustand runs that chunk's
 * getInterpolatedState and returns the resulting BlockState.
 */
package de.calsator.leistung.mixin.gen;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.NoiseChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

// Zugriff auf NoiseChunk.getInterpolatedState von aussen.
@Mixin(NoiseChunk.class)
public interface NoiseChunkZugriff {
    @Invoker("getInterpolatedState")
    BlockState b7leistung$zustand();
}
