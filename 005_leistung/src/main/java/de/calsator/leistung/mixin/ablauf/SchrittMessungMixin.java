/*
 * Times each applyStep call from its invocation until its returned future completes, so waiting on
 * other work and on executors is counted too. The elapsed time is reported to AblaufMessung.ende
 * with the target status name and the packed chunk position. When AblaufMessung.AN is false, the
 * original call runs with no overhead beyond the flag check.
 */
package de.calsator.leistung.mixin.ablauf;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import de.calsator.leistung.AblaufMessung;

import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.ChunkResult;
import net.minecraft.server.level.GeneratingChunkMap;
import net.minecraft.server.level.GenerationChunkHolder;
import net.minecraft.util.StaticCache2D;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStep;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/**
 * Misst die Dauer eines Weltgen-Schritts ({@code applyStep}) bis zum Abschluss seiner
 * Zukunft, pro Zielstufe.
 *
 * <p>{@code require=0}: findet das Mixin die Methode nicht, schweigt es, statt den Start zu sprengen.
 */
@Mixin(GenerationChunkHolder.class)
public abstract class SchrittMessungMixin {

    /**
     * Position of this chunk holder, shadowed so its packed value can identify the chunk in the
     * measurement.
     */
    @Shadow
    @Final
    protected ChunkPos pos;

    @WrapMethod(method = "applyStep", require = 0)
    private CompletableFuture<ChunkResult<ChunkAccess>> b7leistung$messen(ChunkStep schritt,
                                                                          GeneratingChunkMap chunkMap,
                                                                          StaticCache2D<GenerationChunkHolder> cache,
                                                                          Operation<CompletableFuture<ChunkResult<ChunkAccess>>> original) {
        if (!AblaufMessung.AN) {
            return original.call(schritt, chunkMap, cache);
        }
        // The key and the start time are taken before the original call, so the measurement
        // includes the synchronous part of the step.
        long key = pos.toLong();
        long start = System.nanoTime();
        CompletableFuture<ChunkResult<ChunkAccess>> future = original.call(schritt, chunkMap, cache);
        // The name is read once into a local so the completion callback does not keep a reference
        // to the step.
        String zielZiel = schritt.targetStatus().getName();
        // A null future is returned without being measured.
        if (future != null) {
            // whenComplete fires on both normal and exceptional completion. The original future is
            // returned, not the callback's stage, so callers do not see errors thrown by the
            // callback.
            future.whenComplete((resultat, fehler) -> AblaufMessung.ende(zielZiel, key, start));
        }
        return future;
    }
}
