/*
 * Filters which positions a proto chunk marks for postprocessing, passing a mark through only when
 * both configured feature write scopes allow it.
 */
package com.ixnovik.cities.compat.lostcities.mixin;

import com.ixnovik.cities.compat.lostcities.DtcConfiguredFeatureWriteScope;
import com.ixnovik.cities.compat.lostcities.DtcV4ConfiguredFeatureWriteScope;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.chunk.ProtoChunk;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(ProtoChunk.class)
abstract class DtcProtoChunkMixin {
    private static final String MARK_POS_FOR_POSTPROCESSING =
            "markPosForPostprocessing(Lnet/minecraft/core/BlockPos;)V";

    @WrapMethod(method = MARK_POS_FOR_POSTPROCESSING,
            require = 1,
            expect = 1,
            allow = 1)
    private void dtcCities$guardPostprocessingMark(
            BlockPos pos,
            Operation<Void> operation) {
        ProtoChunk chunk = (ProtoChunk)(Object)this;
        // The side-effect check runs first. A refusal from either check drops the mark silently,
        // and after a first refusal the chunk scope is not consulted.
        if (!DtcV4ConfiguredFeatureWriteScope.allowsSideEffect(pos)) {
            return;
        }
        if (DtcConfiguredFeatureWriteScope.allowsPostprocessingMark(chunk, pos)) {
            operation.call(pos);
        }
    }
}
