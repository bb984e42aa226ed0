/*
 * Wraps the final step that scheduleUnload chains with thenRunAsync. When that step runs on its
 * executor, it checks whether pendingUnloads still maps the chunk key to the same holder. Only
 * then does it run the original step. Otherwise the step is dropped and a single notice is logged.
 * Because require is 1, Mixin reports an error if the thenRunAsync call cannot be found.
 */
package de.calsator.leistung.mixin.ablauf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import de.calsator.leistung.B7Leistung;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ChunkMap;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Eine veraltete Entlade-Aufgabe endet sofort.
 *
 * <p>Steht unter dem Schluessel in {@code pendingUnloads} nicht mehr derselbe Halter
 * (der Chunk wurde inzwischen wieder geladen), wird die Schlussbehandlung uebersprungen.
 */
@Mixin(ChunkMap.class)
public abstract class EntladenMixin {

    /**
     * Chunks waiting to unload, keyed by packed chunk position. The map is read inside the wrapped
     * step, so the check sees its state when the step runs, not when it was scheduled.
     */
    @Shadow
    @Final
    private Long2ObjectLinkedOpenHashMap<ChunkHolder> pendingUnloads;

    /**
     * Static, so the notice is logged once for the whole process and for all ChunkMap instances.
     * getAndSet lets only the first stale step log, even if several race.
     */
    @Unique
    private static final AtomicBoolean b7leistung$gemeldet = new AtomicBoolean();

    /**
     * Umwickelt die mit {@code thenRunAsync} angehaengte Schlussbehandlung von
     * {@code scheduleUnload} und fuehrt sie nur aus, wenn der Halter noch ansteht.
     */
    @WrapOperation(method = "scheduleUnload", at = @At(value = "INVOKE",
            target = "Ljava/util/concurrent/CompletableFuture;thenRunAsync(Ljava/lang/Runnable;Ljava/util/concurrent/Executor;)Ljava/util/concurrent/CompletableFuture;"), require = 1)
    private CompletableFuture<Void> b7leistung$nurAnstehende(CompletableFuture<?> ladevorgang, Runnable schluss,
                                                             Executor hauptspiel, Operation<CompletableFuture<Void>> operation,
                                                             @Local(argsOnly = true) long key,
                                                             @Local(argsOnly = true) ChunkHolder holder) {
        // The executor and the original future are passed through unchanged; only the Runnable is
        // replaced.
        return operation.call(ladevorgang, (Runnable) () -> {
            // This compares references, not equals. If the chunk was loaded again under a new
            // holder, or its entry was removed, the comparison fails and the unload step is
            // skipped.
            if (pendingUnloads.get(key) == holder) {
                schluss.run();
            } else if (!b7leistung$gemeldet.getAndSet(true)) {
                B7Leistung.LOGGER.info("B7LEISTUNG aktiv: veraltete Entlade-Aufgaben enden sofort "
                        + "(Chunk wieder geladen; wie 26.x, kein Kreisen beim Speichern)");
            }
        }, hauptspiel);
    }
}
