/*
 * Mixin accessor exposing BlockableEventLoop's delayedCrash field, a supplier of a crash report.
 */
package com.ixnovik.cities.compat.lostcities.mixin;

import java.util.function.Supplier;

import net.minecraft.CrashReport;
import net.minecraft.util.thread.BlockableEventLoop;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(BlockableEventLoop.class)
public interface DtcV4CrashRelayAccessor {
    /**
     * Mixin replaces this body, so the AssertionError is reached only when the accessor has not
     * been applied.
     */
    @Accessor("delayedCrash")
    static Supplier<CrashReport> dtcCities$v4DelayedCrash() { throw new AssertionError("Mixin accessor"); }
}
