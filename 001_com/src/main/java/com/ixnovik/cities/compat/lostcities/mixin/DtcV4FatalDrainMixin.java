/*
 * Gives each blockable event loop its own fatal drain state and checks it before every task poll,
 * so a structure step failure that was already reported can end the loop through the delayed
 * crash. Other code reaches the drain by casting the loop to FatalDrainAccess.
 */
package com.ixnovik.cities.compat.lostcities.mixin;

import com.ixnovik.cities.compat.lostcities.DtcV4DelayedCrash;
import com.ixnovik.cities.compat.lostcities.DtcV4StructureStepFailure;

import net.minecraft.util.thread.BlockableEventLoop;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(BlockableEventLoop.class)
abstract class DtcV4FatalDrainMixin
        implements DtcV4StructureStepFailure.FatalDrainAccess {
    @Unique
    private final DtcV4StructureStepFailure.FatalDrain dtcCities$v4FatalDrain =
            new DtcV4StructureStepFailure.FatalDrain();

    @Override
    public DtcV4StructureStepFailure.FatalDrain dtcCities$v4FatalDrain() {
        return this.dtcCities$v4FatalDrain;
    }

    @Inject(method = "pollTask()Z",
            at = @At("HEAD"),
            require = 1,
            expect = 1,
            allow = 1)
    private void dtcCities$drainAlreadyReportedV4Failure(
            CallbackInfoReturnable<Boolean> cir) {
        BlockableEventLoop loop = (BlockableEventLoop)(Object)this;
        // The crash is passed as a callback, so checkFatalForDrain decides from the loop and its
        // drain whether and when it throws.
        DtcV4StructureStepFailure.checkFatalForDrain(loop, this.dtcCities$v4FatalDrain,
                () -> DtcV4DelayedCrash.throwDelayedException(loop));
    }
}
