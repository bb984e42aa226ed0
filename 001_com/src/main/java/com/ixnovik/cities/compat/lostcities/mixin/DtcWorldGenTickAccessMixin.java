/*
 * Filters ticks scheduled during world generation, passing a tick on only when both write scopes
 * allow its position; a refused tick is dropped without notice.
 */
package com.ixnovik.cities.compat.lostcities.mixin;

import com.ixnovik.cities.compat.lostcities.DtcConfiguredFeatureWriteScope;
import com.ixnovik.cities.compat.lostcities.DtcV4ConfiguredFeatureWriteScope;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.world.ticks.ScheduledTick;
import net.minecraft.world.ticks.WorldGenTickAccess;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(WorldGenTickAccess.class)
abstract class DtcWorldGenTickAccessMixin {
    private static final String SCHEDULE =
            "schedule(Lnet/minecraft/world/ticks/ScheduledTick;)V";

    @WrapMethod(method = SCHEDULE,
            require = 1,
            expect = 1,
            allow = 1)
    private void dtcCities$guardScheduledTick(
            ScheduledTick<?> tick,
            Operation<Void> operation) {
        WorldGenTickAccess access = (WorldGenTickAccess)(Object)this;
        // The side-effect check uses only the position, while the second check also receives this
        // tick access; the second check is skipped once the first refuses.
        if (!DtcV4ConfiguredFeatureWriteScope.allowsSideEffect(tick.pos())) {
            return;
        }
        if (DtcConfiguredFeatureWriteScope.allowsScheduledTick(
                access,
                tick.pos())) {
            operation.call(tick);
        }
    }
}
