/*
 * Holds a chunk generation task back before it moves from the carvers layer into the features
 * layer until a terraced plan is ready, then runs the features scheduling inside a runtime scope.
 * Both injections target the same scheduleNextLayer call in runUntilWait. The inject runs first
 * and may cancel with a wait future; only if it doesn't does the wrapped call go ahead. The inject
 * stores the task epoch returned by the barrier, and the wrapper hands that epoch to the scope, so
 * this field is the state passed between them.
 */
package com.ixnovik.cities.compat.lostcities.mixin;

import com.ixnovik.cities.city.terrace.runtime.TerracedChunkGenerationRuntime;
import com.ixnovik.cities.city.terrace.runtime.TerracedPlanReadinessGate;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.ChunkGenerationTask;
import net.minecraft.server.level.GeneratingChunkMap;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.status.ChunkStatus;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.gen.Invoker;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ChunkGenerationTask.class)
abstract class DtcChunkGenerationTaskMixin {
    private static final String RUN_UNTIL_WAIT =
            "runUntilWait()Ljava/util/concurrent/CompletableFuture;";
    private static final String SCHEDULE_NEXT_LAYER =
            "Lnet/minecraft/server/level/ChunkGenerationTask;scheduleNextLayer()V";

    @Shadow
    @Final
    private GeneratingChunkMap chunkMap;

    @Shadow
    @Final
    private ChunkPos pos;

    @Shadow
    @Nullable
    private ChunkStatus scheduledStatus;

    @Shadow
    private boolean needsGeneration;

    /**
     * Epoch for this task's features barrier, null until a barrier returns one; it is fed back
     * into each later barrier call on the same task and into the schedule scope.
     */
    @Unique
    private TerracedChunkGenerationRuntime.@Nullable TaskEpoch dtcCities$featureEpoch;

    /**
     * Exposes the task's private radius lookup; called with FEATURES and true to get the
     * neighbourhood the barrier must cover.
     */
    @Invoker("getRadiusForLayer")
    protected abstract int dtcCities$getRadiusForLayer(
            ChunkStatus status,
            boolean newProtoChunks);

    @Inject(method = RUN_UNTIL_WAIT,
            at = @At(value = "INVOKE", target = SCHEDULE_NEXT_LAYER),
            cancellable = true,
            require = 1,
            expect = 1,
            allow = 1)
    private void dtcCities$awaitTerracedPlanBeforeFeatures(
            CallbackInfoReturnable<CompletableFuture<?>> cir) {
        if (!dtcCities$isGenerationFeaturesTransition()) {
            return;
        }

        ChunkGenerationTask task = (ChunkGenerationTask)(Object)this;
        int radius = dtcCities$getRadiusForLayer(ChunkStatus.FEATURES, true);
        TerracedChunkGenerationRuntime.LayerBarrier barrier =
                TerracedChunkGenerationRuntime.INSTANCE.beforeFeatureLayer(
                        task,
                        this.chunkMap,
                        this.dtcCities$featureEpoch,
                        this.pos.x,
                        this.pos.z,
                        radius);
        // Overwritten on every pass, so an empty epoch from the barrier clears the one kept
        // before.
        this.dtcCities$featureEpoch = barrier.taskEpoch().orElse(null);
        if (barrier.decision().outcome()
                == TerracedPlanReadinessGate.LayerOutcome.WAIT) {
            // Returning the wake future cancels runUntilWait before scheduleNextLayer runs, so the
            // layer is not scheduled on this pass; a WAIT decision with no wake throws
            // NoSuchElementException.
            cir.setReturnValue(barrier.decision().wake()
                    .orElseThrow().toCompletableFuture());
        }
    }

    @WrapOperation(method = RUN_UNTIL_WAIT,
            at = @At(value = "INVOKE", target = SCHEDULE_NEXT_LAYER),
            require = 1,
            expect = 1,
            allow = 1)
    private void dtcCities$scopeGenerationFeatures(
            ChunkGenerationTask task,
            Operation<Void> operation) {
        // The scope is built from this task's chunk map and epoch, so a call on any other task is
        // refused outright.
        if (task != (Object)this) {
            throw new IllegalStateException(
                    "ChunkGenerationTask invoked scheduleNextLayer on another task identity");
        }
        if (!dtcCities$isGenerationFeaturesTransition()) {
            operation.call(task);
            return;
        }
        // Try-with-resources closes the scope even when scheduling throws.
        try (TerracedChunkGenerationRuntime.Scope scope =
                TerracedChunkGenerationRuntime.INSTANCE.enterFeatureSchedule(
                        task,
                        this.chunkMap,
                        this.dtcCities$featureEpoch)) {
            operation.call(task);
        }
    }

    /**
     * True while the task still needs generation and the layer last scheduled is CARVERS, which
     * both injections treat as the step into FEATURES.
     */
    @Unique
    private boolean dtcCities$isGenerationFeaturesTransition() {
        return this.needsGeneration
                && this.scheduledStatus == ChunkStatus.CARVERS;
    }
}
