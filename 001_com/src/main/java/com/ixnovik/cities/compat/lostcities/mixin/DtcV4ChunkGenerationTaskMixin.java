/*
 * Keeps the first scoped structure step failure that a chunk generation task sees among its
 * dependencies. Once the task releases its claim, that failure is handed to the step-failure
 * handler to finish the task's own target. The wrapper records and the release hook consumes the
 * same per-task field. The order is therefore: record during scheduling or waiting, then finish at
 * release.
 */
package com.ixnovik.cities.compat.lostcities.mixin;

import com.ixnovik.cities.compat.lostcities.DtcV4StructureStepFailure;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.server.level.ChunkGenerationTask;
import net.minecraft.server.level.ChunkResult;
import net.minecraft.world.level.chunk.ChunkAccess;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ChunkGenerationTask.class)
abstract class DtcV4ChunkGenerationTaskMixin {
    /**
     * Null until a scoped failure is seen; only the first is kept, because the check below skips
     * recording once this is set.
     */
    @Unique
    private ChunkResult<ChunkAccess> dtcCities$v4FailedDependency;

    @WrapOperation(
            method = {
                    "scheduleChunkInLayer(Lnet/minecraft/world/level/chunk/status/ChunkStatus;ZLnet/minecraft/server/level/GenerationChunkHolder;)Z",
                    "waitForScheduledLayer()Ljava/util/concurrent/CompletableFuture;",
            },
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/server/level/ChunkResult;isSuccess()Z"),
            require = 2,
            expect = 2,
            allow = 2)
    private boolean dtcCities$rememberV4FailedDependency(
            ChunkResult<ChunkAccess> result,
            Operation<Boolean> operation) {
        // The original result is returned unchanged, so the task's own handling of the failure
        // still runs.
        boolean success = operation.call(result);
        if (!success
                && this.dtcCities$v4FailedDependency == null
                && DtcV4StructureStepFailure.isScopedFailure(result)) {
            this.dtcCities$v4FailedDependency = result;
        }
        return success;
    }

    @Inject(method = "releaseClaim()V",
            at = @At("RETURN"),
            require = 1,
            expect = 1,
            allow = 1)
    private void dtcCities$finishV4FailedTargetAfterRelease(CallbackInfo ci) {
        ChunkResult<ChunkAccess> failure = this.dtcCities$v4FailedDependency;
        if (failure == null) {
            return;
        }
        ChunkGenerationTask task = (ChunkGenerationTask)(Object)this;
        DtcV4StructureStepFailure.completeDependentTarget(
                task.getCenter(),
                task.targetStatus,
                failure);
        // Cleared after the handler so a later release doesn't finish the target again; if the
        // handler throws, the field stays set.
        this.dtcCities$v4FailedDependency = null;
    }
}
