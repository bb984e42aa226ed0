/*
 * Wraps StructureTemplate.placeInWorld so BuriedSoilOrigins sees both the whole placement and one
 * particular block write inside it. The method-level wrapper encloses the call, so the write hook
 * runs while templateEntry is still active for the same template.
 */
package de.quavero.settlements.runtime.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import de.quavero.settlements.runtime.mission.BuriedSoilOrigins;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(StructureTemplate.class)
abstract class BuriedTemplateWriteMixin {
    /**
     * The original placement runs only through the supplier given to templateEntry, so that helper
     * decides when it runs, and its result becomes the method's return value.
     */
    @WrapMethod(method = "placeInWorld")
    private boolean dtc$exactResetPart(
            ServerLevelAccessor level, BlockPos primary, BlockPos scalePivot,
            StructurePlaceSettings settings, RandomSource random, int flags,
            Operation<Boolean> original
    ) {
        return BuriedSoilOrigins.templateEntry(
                (StructureTemplate) (Object) this,
                () -> original.call(level, primary, scalePivot, settings,
                        random, flags));
    }

    /**
     * Targets the second setBlock call in placeInWorld; require and allow of 1 make loading fail
     * unless exactly one call site matches.
     */
    @WrapOperation(
            method = "placeInWorld", require = 1, allow = 1,
            at = @At(value = "INVOKE", ordinal = 1,
                    target = "Lnet/minecraft/world/level/ServerLevelAccessor;"
                            + "setBlock(Lnet/minecraft/core/BlockPos;"
                            + "Lnet/minecraft/world/level/block/state/BlockState;I)Z"))
    private boolean dtc$originalSoil(
            ServerLevelAccessor level, BlockPos pos, BlockState state,
            int flags, Operation<Boolean> original
    ) {
        // The callback repeats the original write with the original flags, so templateWrite can
        // see the position and state before deciding to perform it.
        return BuriedSoilOrigins.templateWrite(
                (StructureTemplate) (Object) this, level, pos, state,
                () -> original.call(level, pos, state, flags));
    }
}
